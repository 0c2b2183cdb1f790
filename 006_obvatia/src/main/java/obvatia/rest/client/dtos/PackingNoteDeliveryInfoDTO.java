package obvatia.rest.client.dtos;

public class PackingNoteDeliveryInfoDTO {

    private Object plannedOutDate;
    private int plannedOutRouteControlID;
    private int plannedOutRouteID;
    private int plannedOutRouteStopNumber;
    private int plannedOutStopID;
    private boolean regularDeliveryDay;

    public Object getPlannedOutDate() {
        return plannedOutDate;
    }

    public void setPlannedOutDate(Object plannedOutDate) {
        this.plannedOutDate = plannedOutDate;
    }

    public int getPlannedOutRouteControlID() {
        return plannedOutRouteControlID;
    }

    public void setPlannedOutRouteControlID(int plannedOutRouteControlID) {
        this.plannedOutRouteControlID = plannedOutRouteControlID;
    }

    public int getPlannedOutRouteID() {
        return plannedOutRouteID;
    }

    public void setPlannedOutRouteID(int plannedOutRouteID) {
        this.plannedOutRouteID = plannedOutRouteID;
    }

    public int getPlannedOutRouteStopNumber() {
        return plannedOutRouteStopNumber;
    }

    public void setPlannedOutRouteStopNumber(int plannedOutRouteStopNumber) {
        this.plannedOutRouteStopNumber = plannedOutRouteStopNumber;
    }

    public int getPlannedOutStopID() {
        return plannedOutStopID;
    }

    public void setPlannedOutStopID(int plannedOutStopID) {
        this.plannedOutStopID = plannedOutStopID;
    }

    public boolean isRegularDeliveryDay() {
        return regularDeliveryDay;
    }

    public void setRegularDeliveryDay(boolean regularDeliveryDay) {
        this.regularDeliveryDay = regularDeliveryDay;
    }
}
