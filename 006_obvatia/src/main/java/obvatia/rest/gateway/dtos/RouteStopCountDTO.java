/*
 * Holds a route stop ID, delivery point ID, a count and an active and inactive date, each stored
 * and returned as given.
 */
package obvatia.rest.gateway.dtos;

import java.sql.Date;

public class RouteStopCountDTO {

    /**
     * The two dates are java.sql.Date references kept without copying and null until set; nothing
     * checks that the inactive date falls after the active one.
     */
    private Date activeDate;
    /**
     * Primitive int and long fields read as 0 when never set.
     */
    private int countRouteStop;
    private long deliveryPointID;
    private Date inactiveDate;
    private long routeStopID;

    public Date getActiveDate() {

        return activeDate;
    } //method closure

    public void setActiveDate(final Date activeDate) {

        this.activeDate = activeDate;
    } //method closure

    public int getCountRouteStop() {

        return countRouteStop;
    } //method closure

    public void setCountRouteStop(final int countRouteStop) {

        this.countRouteStop = countRouteStop;
    } //method closure

    public long getDeliveryPointID() {

        return deliveryPointID;
    } //method closure

    public void setDeliveryPointID(final long deliveryPointID) {

        this.deliveryPointID = deliveryPointID;
    } //method closure

    public Date getInactiveDate() {

        return inactiveDate;
    } //method closure

    public void setInactiveDate(final Date inactiveDate) {

        this.inactiveDate = inactiveDate;
    } //method closure

    public long getRouteStopID() {

        return routeStopID;
    } //method closure

    public void setRouteStopID(final long routeStopID) {

        this.routeStopID = routeStopID;
    } //method closure
}//class closure
