/*
 * Mutable holder of a customer's EDI details: an accounting string, the EDI contact person's name
 * and number, and a requisition number, each read and written through its own getter and setter.
 * The contact person field has only a getter.
 */
package obvatia.rest.gateway.dtos.customer;

import obvatia.bl.customer.ContactPerson;
public class CustomerEDIInfo {

    private String accountingString;
    private String ediContactPersonName;
    /**
     * A primitive, so it reads 0 until it is set and is never null.
     */
    private long ediContactPersonNumber;
    private String requisitionNumber;

    private ContactPerson contactPerson;
    public String getAccountingString() {

        return accountingString;
    } //method closure

    public void setAccountingString(final String accountingString) {

        this.accountingString = accountingString;
    } //method closure

    public String getEdiContactPersonName() {

        return ediContactPersonName;
    } //method closure

    public void setEdiContactPersonName(final String ediContactPersonName) {

        this.ediContactPersonName = ediContactPersonName;
    } //method closure

    public long getEdiContactPersonNumber() {

        return ediContactPersonNumber;
    } //method closure

    public void setEdiContactPersonNumber(final long ediContactPersonNumber) {

        this.ediContactPersonNumber = ediContactPersonNumber;
    } //method closure

    public String getRequisitionNumber() {

        return requisitionNumber;
    } //method closure

    public void setRequisitionNumber(final String requisitionNumber) {

        this.requisitionNumber = requisitionNumber;
    } //method closure

    public ContactPerson getContactPerson() {
        return contactPerson;
    }
}
