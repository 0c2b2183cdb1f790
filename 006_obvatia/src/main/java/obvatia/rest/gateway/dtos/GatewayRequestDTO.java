package obvatia.rest.gateway.dtos;

/**
 * Base of gateway requests; the customer number is logged with the request.
 */
public class GatewayRequestDTO {

    /**
     * Primitive long, so a request built without a customer number carries 0.
     */
    private long customerNumber;

    public long getCustomerNumber() {

        return customerNumber;
    } //method closure

    public void setCustomerNumber(final long customerNumber) {

        this.customerNumber = customerNumber;
    } //method closure
}//class closure
