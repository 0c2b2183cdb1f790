/*
 * Holds one route entry for truck load management: route ID, route control ID and route number,
 * description, driving date with day name, and needed capacity against truck capacity. Values are
 * only stored and returned.
 */
package obvatia.rest.client.dtos.truckload;

public class TruckLoadManagerRouteInfo {

    private String dayName;
    /**
     * A primitive long rather than a date type, and dayName is set on its own, so nothing keeps
     * the two in agreement.
     */
    private long drivingDate;
    /**
     * Stored apart from truckCapacity; nothing here compares them or flags an overload.
     */
    private int neededCapacity;
    /**
     * A separate long from routeID; both must be set on their own.
     */
    private long routeControlID;
    private String routeDescription;
    private long routeID;
    private long routeNumber;
    private int truckCapacity;

    public String getDayName() {
        return dayName;
    }

    public void setDayName(String dayName) {
        this.dayName = dayName;
    }

    public long getDrivingDate() {
        return drivingDate;
    }

    public void setDrivingDate(long drivingDate) {
        this.drivingDate = drivingDate;
    }

    public int getNeededCapacity() {
        return neededCapacity;
    }

    public void setNeededCapacity(int neededCapacity) {
        this.neededCapacity = neededCapacity;
    }

    public long getRouteControlID() {
        return routeControlID;
    }

    public void setRouteControlID(long routeControlID) {
        this.routeControlID = routeControlID;
    }

    public String getRouteDescription() {
        return routeDescription;
    }

    public void setRouteDescription(String routeDescription) {
        this.routeDescription = routeDescription;
    }

    public long getRouteID() {
        return routeID;
    }

    public void setRouteID(long routeID) {
        this.routeID = routeID;
    }

    public long getRouteNumber() {
        return routeNumber;
    }

    public void setRouteNumber(long routeNumber) {
        this.routeNumber = routeNumber;
    }

    public int getTruckCapacity() {
        return truckCapacity;
    }

    public void setTruckCapacity(int truckCapacity) {
        this.truckCapacity = truckCapacity;
    }
}
