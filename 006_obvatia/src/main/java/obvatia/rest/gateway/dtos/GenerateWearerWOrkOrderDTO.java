package obvatia.rest.gateway.dtos;

public class GenerateWearerWOrkOrderDTO {

    private String allowPhaseDelivery;
    private long customerNumber;
    private long dateNeeded;
    private int deliverFrom;
    private String reasonCode;
    private Object referenceNumber;
    private Object remark;
    private long wearerNumber;
    private boolean customerOwned;

    public String getAllowPhaseDelivery() {

        return allowPhaseDelivery;
    } //method closure

    public void setAllowPhaseDelivery(final String allowPhaseDelivery) {

        this.allowPhaseDelivery = allowPhaseDelivery;
    } //method closure

    public long getCustomerNumber() {

        return customerNumber;
    } //method closure

    public void setCustomerNumber(final long customerNumber) {

        this.customerNumber = customerNumber;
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

    public Object getReferenceNumber() {

        return referenceNumber;
    } //method closure

    public void setReferenceNumber(final Object referenceNumber) {

        this.referenceNumber = referenceNumber;
    } //method closure

    public Object getRemark() {

        return remark;
    } //method closure

    public void setRemark(final Object remark) {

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
