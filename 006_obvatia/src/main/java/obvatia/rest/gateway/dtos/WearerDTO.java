package obvatia.rest.gateway.dtos;

import java.util.List;

public class WearerDTO {

    private String customerEmployeeNumber;
    private Object customerNumber;
    private Object dateActive;
    private Object dateInactive;
    private Object emblemName;
    private Object firstName;
    private Object fullName;
    private String gender;
    private String myGender;
    private Object remark;
    private Object searchName;
    private List<WearerEmploymentDTO> wearerEmployments;
    private Object wearerNumber;
    private boolean dummyForPool;

    public String getCustomerEmployeeNumber() {

        return customerEmployeeNumber;
    } //method closure

    public void setCustomerEmployeeNumber(final String customerEmployeeNumber) {

        this.customerEmployeeNumber = customerEmployeeNumber;
    } //method closure

    public Object getCustomerNumber() {

        return customerNumber;
    } //method closure

    public void setCustomerNumber(final Object customerNumber) {

        this.customerNumber = customerNumber;
    } //method closure

    public Object getDateActive() {

        return dateActive;
    } //method closure

    public void setDateActive(final Object dateActive) {

        this.dateActive = dateActive;
    } //method closure

    public Object getDateInactive() {

        return dateInactive;
    } //method closure

    public void setDateInactive(final Object dateInactive) {

        this.dateInactive = dateInactive;
    } //method closure

    public Object getEmblemName() {

        return emblemName;
    } //method closure

    public void setEmblemName(final Object emblemName) {

        this.emblemName = emblemName;
    } //method closure

    public Object getFirstName() {

        return firstName;
    } //method closure

    public void setFirstName(final Object firstName) {

        this.firstName = firstName;
    } //method closure

    public Object getFullName() {

        return fullName;
    } //method closure

    public void setFullName(final Object fullName) {

        this.fullName = fullName;
    } //method closure

    public String getGender() {

        return gender;
    } //method closure

    public void setGender(final String gender) {

        this.gender = gender;
    } //method closure

    public String getMyGender() {

        return myGender;
    } //method closure

    public void setMyGender(final String myGender) {

        this.myGender = myGender;
    } //method closure

    public Object getRemark() {

        return remark;
    } //method closure

    public void setRemark(final Object remark) {

        this.remark = remark;
    } //method closure

    public Object getSearchName() {

        return searchName;
    } //method closure

    public void setSearchName(final Object searchName) {

        this.searchName = searchName;
    } //method closure

    public List<WearerEmploymentDTO> getWearerEmployments() {

        return wearerEmployments;
    } //method closure

    public void setWearerEmployments(final List<WearerEmploymentDTO> wearerEmployments) {

        this.wearerEmployments = wearerEmployments;
    } //method closure

    public Object getWearerNumber() {

        return wearerNumber;
    } //method closure

    public void setWearerNumber(final Object wearerNumber) {

        this.wearerNumber = wearerNumber;
    } //method closure

    public boolean isDummyForPool() {

        return dummyForPool;
    } //method closure

    public void setDummyForPool(final boolean dummyForPool) {

        this.dummyForPool = dummyForPool;
    } //method closure
}//class closure
