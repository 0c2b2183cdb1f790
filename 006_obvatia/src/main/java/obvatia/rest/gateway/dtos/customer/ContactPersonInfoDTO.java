/*
 * Holds one contact person's details as a mutable bean. Each private field is read through a get
 * or is accessor and replaced through a matching set method that stores the argument unchanged,
 * with no checks, conversions or links between fields. No constructor is declared, so the implicit
 * no-argument one leaves the booleans false, the two numbers 0 and the strings null until a setter
 * runs.
 */
package obvatia.rest.gateway.dtos.customer;

public class ContactPersonInfoDTO {

    /**
     * Starts false and stays false until setActive(true) is called, so a freshly created object
     * reads as inactive.
     */
    private boolean active;
    private String contactPersonFunctionCode;
    /**
     * Held as a long, so values above 2147483647 fit. It reads 0 until set, so a caller cannot
     * tell an unset number from a real 0.
     */
    private long contactPersonNumber;
    /**
     * The email, fax, phone and name strings are stored as given; an empty string or null is kept
     * without any format check.
     */
    private String email;
    private String fax;
    /**
     * This flag and statementContactPerson are set separately, so both, either or neither can be
     * true at once.
     */
    private boolean invoiceContactPerson;
    private String mobilePhone;
    private String name;
    private String phone;
    private boolean statementContactPerson;
    /**
     * Stored with no check against contactPersonNumber; the two numbers are independent values.
     */
    private long customerNumber;

    public boolean isActive() {

        return active;
    } //method closure

    public void setActive(final boolean active) {

        this.active = active;
    } //method closure

    public String getContactPersonFunctionCode() {

        return contactPersonFunctionCode;
    } //method closure

    public void setContactPersonFunctionCode(final String contactPersonFunctionCode) {

        this.contactPersonFunctionCode = contactPersonFunctionCode;
    } //method closure

    public long getContactPersonNumber() {

        return contactPersonNumber;
    } //method closure

    public void setContactPersonNumber(final long contactPersonNumber) {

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

    public boolean isInvoiceContactPerson() {

        return invoiceContactPerson;
    } //method closure

    public void setInvoiceContactPerson(final boolean invoiceContactPerson) {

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

    public boolean isStatementContactPerson() {

        return statementContactPerson;
    } //method closure

    public void setStatementContactPerson(final boolean statementContactPerson) {

        this.statementContactPerson = statementContactPerson;
    } //method closure

    public long getCustomerNumber() {

        return customerNumber;
    } //method closure

    public void setCustomerNumber(final long customerNumber) {

        this.customerNumber = customerNumber;
    } //method closure
}//class closure
