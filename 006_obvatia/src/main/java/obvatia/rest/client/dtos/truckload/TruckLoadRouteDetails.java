/*
 * Holds the state of one route for truck loading. It covers route and route-control IDs, route
 * number and description, truck and driver, delivery date and day name, start times, weights,
 * capacities, notes to pack, and status values. The status is held both as a TruckLoadRouteStatus
 * and as raw int packing and truck-load statuses, each set separately. No method derives or checks
 * one field from another.
 */
package obvatia.rest.client.dtos.truckload;

import obvatia.bl.truckload.TruckLoadRouteStatus;

public class TruckLoadRouteDetails {

    /**
     * An int status code; nothing here maps it to TruckLoadRouteStatus or to truckLoadStatus.
     */
    private int packingStatus;
    /**
     * Both start times are primitive longs, so an unset time reads 0.
     */
    private long routeControlStartTime;
    private long routeStartTime;
    /**
     * Null until set, unlike the int statuses, which read 0.
     */
    private TruckLoadRouteStatus status;
    private int truckLoadStatus;
    /**
     * actualWeight and maxWeight are doubles stored apart; nothing here checks actualWeight
     * against maxWeight.
     */
    private double actualWeight;
    private String dayName;
    /**
     * A long like the start times, and it is set separately from dayName, so the two are not kept
     * in agreement.
     */
    private long deliveryDate;
    private String driver;
    private double maxWeight;
    /**
     * neededCapacity and truckCapacity are ints with no check between them.
     */
    private int neededCapacity;
    private int notesToPack;
    private long routeControlID;
    private String routeDescription;
    private long routeID;
    /**
     * An int here, while TruckLoadManagerRouteInfo holds routeNumber as a long, so copying from
     * that class into this one needs a narrowing cast.
     */
    private int routeNumber;
    private int truckCapacity;
    private String truckCode;
    private String truckDescription;

    public int getPackingStatus() {
        return packingStatus;
    }

    public void setPackingStatus(int packingStatus) {
        this.packingStatus = packingStatus;
    }

    public long getRouteControlStartTime() {
        return routeControlStartTime;
    }

    public void setRouteControlStartTime(long routeControlStartTime) {
        this.routeControlStartTime = routeControlStartTime;
    }

    public long getRouteStartTime() {
        return routeStartTime;
    }

    public void setRouteStartTime(long routeStartTime) {
        this.routeStartTime = routeStartTime;
    }

    public TruckLoadRouteStatus getStatus() {
        return status;
    }

    public void setStatus(TruckLoadRouteStatus status) {
        this.status = status;
    }

    public int getTruckLoadStatus() {
        return truckLoadStatus;
    }

    public void setTruckLoadStatus(int truckLoadStatus) {
        this.truckLoadStatus = truckLoadStatus;
    }

    public double getActualWeight() {
        return actualWeight;
    }

    public void setActualWeight(double actualWeight) {
        this.actualWeight = actualWeight;
    }

    public String getDayName() {
        return dayName;
    }

    public void setDayName(String dayName) {
        this.dayName = dayName;
    }

    public long getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(long deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public double getMaxWeight() {
        return maxWeight;
    }

    public void setMaxWeight(double maxWeight) {
        this.maxWeight = maxWeight;
    }

    public int getNeededCapacity() {
        return neededCapacity;
    }

    public void setNeededCapacity(int neededCapacity) {
        this.neededCapacity = neededCapacity;
    }

    public int getNotesToPack() {
        return notesToPack;
    }

    public void setNotesToPack(int notesToPack) {
        this.notesToPack = notesToPack;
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

    public int getRouteNumber() {
        return routeNumber;
    }

    public void setRouteNumber(int routeNumber) {
        this.routeNumber = routeNumber;
    }

    public int getTruckCapacity() {
        return truckCapacity;
    }

    public void setTruckCapacity(int truckCapacity) {
        this.truckCapacity = truckCapacity;
    }

    public String getTruckCode() {
        return truckCode;
    }

    public void setTruckCode(String truckCode) {
        this.truckCode = truckCode;
    }

    public String getTruckDescription() {
        return truckDescription;
    }

    public void setTruckDescription(String truckDescription) {
        this.truckDescription = truckDescription;
    }
}
