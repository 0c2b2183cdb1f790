package obvatia.rest.gateway.dtos;

/**
 * Filter of the wearer list: the customer, and optionally one wearer of it.
 */
public class WearerInfoRequestDTO {

    /**
     * Same shape as WearerEmploymentInfoRequestDTO: customerNumber reads 0 when unset,
     * wearerNumber null.
     */
    private long customerNumber;
    private Long wearerNumber;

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
}//class closure
