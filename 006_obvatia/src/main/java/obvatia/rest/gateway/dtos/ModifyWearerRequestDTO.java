/*
 * Carries the values of a request to change a wearer, on top of what GatewayRequestDTO holds,
 * through accessors that store and return values without checks. Most fields are references and
 * may be null. dateActive and wearerNumber are primitive longs, so they read 0 until set and
 * cannot carry null, which makes an unset value look the same as an explicit 0.
 */
package obvatia.rest.gateway.dtos;

public class ModifyWearerRequestDTO extends GatewayRequestDTO {

    private String customerEmployeeNumber;
    /**
     * Primitive long: a request that never sets it reads 0 here.
     */
    private long dateActive;
    private Boolean dummyForPool;
    private String emblemName;
    private String firstName;
    private String fullName;
    /**
     * gender is one Character and myGender a String; the two are held separately and nothing in
     * this class keeps them in step.
     */
    private Character gender;
    private String myGender;
    private String remark;
    private String searchName;
    /**
     * Primitive, so it defaults to 0 when never set.
     */
    private long wearerNumber;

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

    /**
     * Returns the wrapper as stored, which is null when never set.
     */
    public Boolean getDummyForPool() {

        return dummyForPool;
    } //method closure

    public void setDummyForPool(final Boolean dummyForPool) {

        this.dummyForPool = dummyForPool;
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

    /**
     * Returns null when never set; unboxing that to char throws a NullPointerException.
     */
    public Character getGender() {

        return gender;
    } //method closure

    public void setGender(final Character gender) {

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

    public long getWearerNumber() {

        return wearerNumber;
    } //method closure

    public void setWearerNumber(final long wearerNumber) {

        this.wearerNumber = wearerNumber;
    } //method closure
}//class closure
