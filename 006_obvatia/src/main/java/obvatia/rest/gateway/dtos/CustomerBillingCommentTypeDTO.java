package obvatia.rest.gateway.dtos;

public class CustomerBillingCommentTypeDTO {

    private long customerNumber;

    public long getCustomerNumber() {

        return customerNumber;
    } //method closure

    public void setCustomerNumber(final long customerNumber) {

        this.customerNumber = customerNumber;
    } //method closure
}//class closure
