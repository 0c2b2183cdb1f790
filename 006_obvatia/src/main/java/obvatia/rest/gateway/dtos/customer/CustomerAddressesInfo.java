/*
 * Groups three AddressInfo references under separate accessors. Each setter stores the reference
 * it is given, null included, and each getter returns that same object, so changes made through a
 * returned object show up here as well.
 */
package obvatia.rest.gateway.dtos.customer;

public class CustomerAddressesInfo {

    /**
     * All three references start null and stay null until their setter runs.
     */
    private AddressInfo invoiceAddress;
    private AddressInfo mailAddress;
    private AddressInfo visitAddress;

    public AddressInfo getInvoiceAddress() {

        return invoiceAddress;
    } //method closure

    public void setInvoiceAddress(final AddressInfo invoiceAddress) {

        this.invoiceAddress = invoiceAddress;
    } //method closure

    public AddressInfo getMailAddress() {

        return mailAddress;
    } //method closure

    public void setMailAddress(final AddressInfo mailAddress) {

        this.mailAddress = mailAddress;
    } //method closure

    public AddressInfo getVisitAddress() {

        return visitAddress;
    } //method closure

    public void setVisitAddress(final AddressInfo visitAddress) {

        this.visitAddress = visitAddress;
    } //method closure
}//class closure
