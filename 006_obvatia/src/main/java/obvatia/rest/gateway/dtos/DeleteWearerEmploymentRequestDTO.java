package obvatia.rest.gateway.dtos;

public class DeleteWearerEmploymentRequestDTO {

    private long customerNumber;
    private Object sequenceNumber;
    private long wearerNumber;

    public long getCustomerNumber() {

        return customerNumber;
    } //method closure

    public void setCustomerNumber(final long customerNumber) {

        this.customerNumber = customerNumber;
    } //method closure

    public Object getSequenceNumber() {

        return sequenceNumber;
    } //method closure

    public void setSequenceNumber(final Object sequenceNumber) {

        this.sequenceNumber = sequenceNumber;
    } //method closure

    public long getWearerNumber() {

        return wearerNumber;
    } //method closure

    public void setWearerNumber(final long wearerNumber) {

        this.wearerNumber = wearerNumber;
    } //method closure
}//class closure
