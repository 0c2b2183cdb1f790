/*
 * Holds two customer codes, for invoice coupling and for price concern, as independent plain
 * strings. Both are set and read without checks and stay null until set.
 */
package obvatia.rest.gateway.dtos.customer;

public class CustomerSpecialInfo {

    private String invoiceCouplingCode;
    private String priceConcernCode;

    public String getInvoiceCouplingCode() {

        return invoiceCouplingCode;
    } //method closure

    public void setInvoiceCouplingCode(final String invoiceCouplingCode) {

        this.invoiceCouplingCode = invoiceCouplingCode;
    } //method closure

    public String getPriceConcernCode() {

        return priceConcernCode;
    } //method closure

    public void setPriceConcernCode(final String priceConcernCode) {

        this.priceConcernCode = priceConcernCode;
    } //method closure
}//class closure
