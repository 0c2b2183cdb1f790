/*
 * Holds a driving date, plant code and route number; the date is a java.sql.Date reference stored
 * without copying, so later changes to that object show here.
 */
package obvatia.rest.gateway.dtos;

import java.sql.Date;

public class RouteRequestParamDTO {

    private Date drivingDate;
    private String plantCode;
    /**
     * routeNumber is a primitive int and reads as 0 when never set.
     */
    private int routeNumber;

    public Date getDrivingDate() {

        return drivingDate;
    } //method closure

    public void setDrivingDate(final Date drivingDate) {

        this.drivingDate = drivingDate;
    } //method closure

    public String getPlantCode() {

        return plantCode;
    } //method closure

    public void setPlantCode(final String plantCode) {

        this.plantCode = plantCode;
    } //method closure

    public int getRouteNumber() {

        return routeNumber;
    } //method closure

    public void setRouteNumber(final int routeNumber) {

        this.routeNumber = routeNumber;
    } //method closure
}//class closure
