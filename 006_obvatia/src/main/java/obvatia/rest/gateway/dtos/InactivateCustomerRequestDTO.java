/*
 * Carries two nullable dates and a primitive flag for a customer inactivation request. Unlike
 * IncreaseWearerInventoryRequestDTO, it does not extend GatewayRequestDTO, so it carries no
 * customer number.
 */
package obvatia.rest.gateway.dtos;

public class InactivateCustomerRequestDTO {

    /**
     * Both dates are boxed Longs and may be null, while flagItems is a primitive and reads false
     * until set.
     */
    private Long dateInactive;
    private Long flagStartDate;
    private boolean flagItems;

    public Long getDateInactive() {

        return dateInactive;
    } //method closure

    public void setDateInactive(final Long dateInactive) {

        this.dateInactive = dateInactive;
    } //method closure

    public Long getFlagStartDate() {

        return flagStartDate;
    } //method closure

    public void setFlagStartDate(final Long flagStartDate) {

        this.flagStartDate = flagStartDate;
    } //method closure

    public boolean isFlagItems() {

        return flagItems;
    } //method closure

    public void setFlagItems(final boolean flagItems) {

        this.flagItems = flagItems;
    } //method closure
}//class closure
