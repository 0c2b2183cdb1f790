/*
 * Carries one contact person's details as nine independent properties, on top of whatever
 * GatewayRequestDTO declares. Every field is a reference type, so any field that is never set
 * stays null. That lets a reader tell an omitted value from a false or zero one. The setters store
 * what they get without checks, so any validation of codes, numbers or addresses happens outside
 * this class.
 */
package obvatia.rest.gateway.dtos;

public class ContactPersonContactPersonTypeDTO extends GatewayRequestDTO {

    /**
     * Boolean rather than boolean, so the flag has three states: null when not supplied, true or
     * false.
     */
    private Boolean active;
    private String contactPersonFunctionCode;
    /**
     * Boxed Long, so it is null when no contact person number was given.
     */
    private Long contactPersonNumber;
    private String email;
    private String fax;
    /**
     * Three states, as with active: null when omitted, otherwise true or false.
     */
    private Boolean invoiceContactPerson;
    private String mobilePhone;
    private String name;
    private String phone;

    public Boolean getActive() {

        return active;
    } //method closure

    public void setActive(final Boolean active) {

        this.active = active;
    } //method closure

    public String getContactPersonFunctionCode() {

        return contactPersonFunctionCode;
    } //method closure

    public void setContactPersonFunctionCode(final String contactPersonFunctionCode) {

        this.contactPersonFunctionCode = contactPersonFunctionCode;
    } //method closure

    public Long getContactPersonNumber() {

        return contactPersonNumber;
    } //method closure

    public void setContactPersonNumber(final Long contactPersonNumber) {

        this.contactPersonNumber = contactPersonNumber;
    } //method closure

    public String getEmail() {

        return email;
    } //method closure

    public void setEmail(final String email) {

        this.email = email;
    } //method closure

    public String getFax() {

        return fax;
    } //method closure

    public void setFax(final String fax) {

        this.fax = fax;
    } //method closure

    public Boolean getInvoiceContactPerson() {

        return invoiceContactPerson;
    } //method closure

    public void setInvoiceContactPerson(final Boolean invoiceContactPerson) {

        this.invoiceContactPerson = invoiceContactPerson;
    } //method closure

    public String getMobilePhone() {

        return mobilePhone;
    } //method closure

    public void setMobilePhone(final String mobilePhone) {

        this.mobilePhone = mobilePhone;
    } //method closure

    public String getName() {

        return name;
    } //method closure

    public void setName(final String name) {

        this.name = name;
    } //method closure

    public String getPhone() {

        return phone;
    } //method closure

    public void setPhone(final String phone) {

        this.phone = phone;
    } //method closure
}//class closure
