package obvatia.rest.gateway.dtos;

public class DeleteContactPersonTypeDTO {

    private Long contactPersonNumber;
    private long customerNumber;

    public Long getContactPersonNumber() {

        return contactPersonNumber;
    } //method closure

    public void setContactPersonNumber(final Long contactPersonNumber) {

        this.contactPersonNumber = contactPersonNumber;
    } //method closure

    public long getCustomerNumber() {

        return customerNumber;
    } //method closure

    public void setCustomerNumber(final long customerNumber) {

        this.customerNumber = customerNumber;
    } //method closure
}//class closure
