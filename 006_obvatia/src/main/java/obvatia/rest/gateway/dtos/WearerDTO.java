/*
 * Carries one wearer with its names, gender fields, active and inactive dates, remark, a
 * pool-dummy flag and the list of its employments, and extends GatewayRequestDTO. Setters only
 * assign and getters only return. Nothing here derives fullName or searchName from firstName, and
 * nothing keeps the wearerNumber of the listed employments equal to this wearer's.
 */
package obvatia.rest.gateway.dtos;

import java.util.List;

public class WearerDTO extends GatewayRequestDTO {

    private String customerEmployeeNumber;
    /**
     * dateActive and dateInactive are primitive long, so an unset date reads as 0 rather than null
     * and cannot be told apart from an explicit zero.
     */
    private long dateActive;
    private long dateInactive;
    private String emblemName;
    private String firstName;
    private String fullName;
    /**
     * gender and myGender are two separate fields with no link in this class; setting one leaves
     * the other unchanged.
     */
    private String gender;
    private String myGender;
    private String remark;
    private String searchName;
    /**
     * The employment list is stored and returned by reference, and null stays null.
     */
    private List<WearerEmploymentDTO> wearerEmployments;
    /**
     * Primitive long, so it reads as 0 when never set.
     */
    private long wearerNumber;
    /**
     * Primitive boolean that defaults to false; its accessor is isDummyForPool rather than
     * getDummyForPool, following the bean naming for boolean.
     */
    private boolean dummyForPool;

    public String getCustomerEmployeeNumber() {

        return customerEmployeeNumber;
    } //method closure

    public void setCustomerEmployeeNumber(final String customerEmployeeNumber) {

        this.customerEmployeeNumber = customerEmployeeNumber;
    } //method closure

    public long getDateActive() {

        return dateActive;
    } //method closure

    public void setDateActive(final long dateActive) {

        this.dateActive = dateActive;
    } //method closure

    public long getDateInactive() {

        return dateInactive;
    } //method closure

    public void setDateInactive(final long dateInactive) {

        this.dateInactive = dateInactive;
    } //method closure

    public String getEmblemName() {

        return emblemName;
    } //method closure

    public void setEmblemName(final String emblemName) {

        this.emblemName = emblemName;
    } //method closure

    public String getFirstName() {

        return firstName;
    } //method closure

    public void setFirstName(final String firstName) {

        this.firstName = firstName;
    } //method closure

    public String getFullName() {

        return fullName;
    } //method closure

    public void setFullName(final String fullName) {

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

    public String getRemark() {

        return remark;
    } //method closure

    public void setRemark(final String remark) {

        this.remark = remark;
    } //method closure

    public String getSearchName() {

        return searchName;
    } //method closure

    public void setSearchName(final String searchName) {

        this.searchName = searchName;
    } //method closure

    public List<WearerEmploymentDTO> getWearerEmployments() {

        return wearerEmployments;
    } //method closure

    /**
     * Replaces the list reference without copying it, so the caller and this wearer share any
     * later changes.
     */
    public void setWearerEmployments(final List<WearerEmploymentDTO> wearerEmployments) {

        this.wearerEmployments = wearerEmployments;
    } //method closure

    public long getWearerNumber() {

        return wearerNumber;
    } //method closure

    public void setWearerNumber(final long wearerNumber) {

        this.wearerNumber = wearerNumber;
    } //method closure

    public boolean isDummyForPool() {

        return dummyForPool;
    } //method closure

    public void setDummyForPool(final boolean dummyForPool) {

        this.dummyForPool = dummyForPool;
    } //method closure
}//class closure
