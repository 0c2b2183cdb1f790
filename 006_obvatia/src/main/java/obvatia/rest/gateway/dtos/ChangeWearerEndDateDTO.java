/*
 * A request to change a wearer's end date, extending GatewayRequestDTO. Both fields are primitive
 * longs, so an absent value reads as 0 rather than null.
 */
package obvatia.rest.gateway.dtos;

public class ChangeWearerEndDateDTO extends GatewayRequestDTO {

    private long endDateChange;
    private long wearerNumber;

    public long getEndDateChange() {

        return endDateChange;
    } //method closure

    public void setEndDateChange(final long endDateChange) {

        this.endDateChange = endDateChange;
    } //method closure

    public long getWearerNumber() {

        return wearerNumber;
    } //method closure

    public void setWearerNumber(final long wearerNumber) {

        this.wearerNumber = wearerNumber;
    } //method closure
}//class closure
