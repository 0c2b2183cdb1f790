/*
 * Collects the fields of a wearer work-order request: wearer number, reason, reference, remark and
 * delivery settings. Because it extends GatewayRequestDTO, the customer number set there travels
 * in the same object. Every setter stores its argument as given, with no validation.
 */
package obvatia.rest.gateway.dtos;

public class GenerateWearerWOrkOrderDTO extends GatewayRequestDTO {

    /**
     * Kept as a String, not a boolean, so any text passes through unchanged; nothing here limits
     * it to a fixed set of values.
     */
    private String allowPhaseDelivery;
    /**
     * A primitive long with no unit or format imposed by this class; an unset date reads 0.
     */
    private long dateNeeded;
    private int deliverFrom;
    private String reasonCode;
    private String referenceNumber;
    private String remark;
    private long wearerNumber;
    /**
     * Primitive fields such as this one and deliverFrom default to false and 0, so a request
     * cannot tell an omitted value from an explicit one.
     */
    private boolean customerOwned;

    public String getAllowPhaseDelivery() {

        return allowPhaseDelivery;
    } //method closure

    public void setAllowPhaseDelivery(final String allowPhaseDelivery) {

        this.allowPhaseDelivery = allowPhaseDelivery;
    } //method closure

    public long getDateNeeded() {

        return dateNeeded;
    } //method closure

    public void setDateNeeded(final long dateNeeded) {

        this.dateNeeded = dateNeeded;
    } //method closure

    public int getDeliverFrom() {

        return deliverFrom;
    } //method closure

    public void setDeliverFrom(final int deliverFrom) {

        this.deliverFrom = deliverFrom;
    } //method closure

    public String getReasonCode() {

        return reasonCode;
    } //method closure

    public void setReasonCode(final String reasonCode) {

        this.reasonCode = reasonCode;
    } //method closure

    public String getReferenceNumber() {

        return referenceNumber;
    } //method closure

    public void setReferenceNumber(final String referenceNumber) {

        this.referenceNumber = referenceNumber;
    } //method closure

    public String getRemark() {

        return remark;
    } //method closure

    public void setRemark(final String remark) {

        this.remark = remark;
    } //method closure

    public long getWearerNumber() {

        return wearerNumber;
    } //method closure

    public void setWearerNumber(final long wearerNumber) {

        this.wearerNumber = wearerNumber;
    } //method closure

    public boolean isCustomerOwned() {

        return customerOwned;
    } //method closure

    public void setCustomerOwned(final boolean customerOwned) {

        this.customerOwned = customerOwned;
    } //method closure
}//class closure
