package obvatia.rest.gateway.dtos;

/**
 * Filter of the wearer inventory list: the customer, optionally one wearer and one of its employments.
 */
public class WearerInventoryInfoRequestDTO {

    /**
     * Primitive, so a request without a customer number reads as 0, not null.
     */
    private long customerNumber;
    /**
     * Boxed, unlike customerNumber, so null means "not given". Unboxing a null result into a long
     * throws NullPointerException.
     */
    private Long wearerNumber;
    private Long sequenceNumber;

    public long getCustomerNumber() {

        return customerNumber;
    } //method closure

    public void setCustomerNumber(final long customerNumber) {

        this.customerNumber = customerNumber;
    } //method closure

    public Long getWearerNumber() {

        return wearerNumber;
    } //method closure

    public void setWearerNumber(final Long wearerNumber) {

        this.wearerNumber = wearerNumber;
    } //method closure

    public Long getSequenceNumber() {

        return sequenceNumber;
    } //method closure

    public void setSequenceNumber(final Long sequenceNumber) {

        this.sequenceNumber = sequenceNumber;
    } //method closure
}//class closure
