/*
 * Holds planned outbound delivery data: a date, route control, route and stop IDs, a stop number,
 * and a regular-delivery-day flag. Each value is set independently with plain accessors.
 */
package obvatia.rest.client.dtos;

public class PackingNoteDeliveryInfoDTO {

    /**
     * The date and ID fields read 0 when unset, and this class does not tell that apart from a
     * real 0.
     */
    private long plannedOutDate;
    private long plannedOutRouteControlID;
    private long plannedOutRouteID;
    /**
     * The stop number is an int while plannedOutStopID is a long ID, and the two are not linked
     * here.
     */
    private int plannedOutRouteStopNumber;
    private long plannedOutStopID;
    /**
     * Defaults to false, so it reads as not a regular delivery day until
     * setRegularDeliveryDay(true) is called.
     */
    private boolean regularDeliveryDay;

    public long getPlannedOutDate() {
        return plannedOutDate;
    }

    public void setPlannedOutDate(long plannedOutDate) {
        this.plannedOutDate = plannedOutDate;
    }

    public long getPlannedOutRouteControlID() {
        return plannedOutRouteControlID;
    }

    public void setPlannedOutRouteControlID(long plannedOutRouteControlID) {
        this.plannedOutRouteControlID = plannedOutRouteControlID;
    }

    public long getPlannedOutRouteID() {
        return plannedOutRouteID;
    }

    public void setPlannedOutRouteID(long plannedOutRouteID) {
        this.plannedOutRouteID = plannedOutRouteID;
    }

    public int getPlannedOutRouteStopNumber() {
        return plannedOutRouteStopNumber;
    }

    public void setPlannedOutRouteStopNumber(int plannedOutRouteStopNumber) {
        this.plannedOutRouteStopNumber = plannedOutRouteStopNumber;
    }

    public long getPlannedOutStopID() {
        return plannedOutStopID;
    }

    public void setPlannedOutStopID(long plannedOutStopID) {
        this.plannedOutStopID = plannedOutStopID;
    }

    public boolean isRegularDeliveryDay() {
        return regularDeliveryDay;
    }

    public void setRegularDeliveryDay(boolean regularDeliveryDay) {
        this.regularDeliveryDay = regularDeliveryDay;
    }
}
