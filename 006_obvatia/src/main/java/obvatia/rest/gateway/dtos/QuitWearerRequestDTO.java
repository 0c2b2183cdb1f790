/*
 * Extends GatewayRequestDTO with a wearer number, a date value and two optional Boolean flags,
 * each stored and returned unchanged.
 */
package obvatia.rest.gateway.dtos;

public class QuitWearerRequestDTO extends GatewayRequestDTO {

    /**
     * Both numbers are primitive long, so an unset date or wearer reads as 0 rather than null.
     */
    private long dateInactive;
    private long wearerNumber;
    private Boolean cancelWorkOrders;
    private Boolean releaseLocker;

    public long getDateInactive() {

        return dateInactive;
    } //method closure

    public void setDateInactive(final long dateInactive) {

        this.dateInactive = dateInactive;
    } //method closure

    public long getWearerNumber() {

        return wearerNumber;
    } //method closure

    public void setWearerNumber(final long wearerNumber) {

        this.wearerNumber = wearerNumber;
    } //method closure

    /**
     * Returns the Boolean itself, so the result is null when the flag was never set and must be
     * checked before unboxing.
     */
    public Boolean isCancelWorkOrders() {

        return cancelWorkOrders;
    } //method closure

    public void setCancelWorkOrders(final Boolean cancelWorkOrders) {

        this.cancelWorkOrders = cancelWorkOrders;
    } //method closure

    public Boolean isReleaseLocker() {

        return releaseLocker;
    } //method closure

    public void setReleaseLocker(final Boolean releaseLocker) {

        this.releaseLocker = releaseLocker;
    } //method closure
}//class closure
