/*
 * Holds a driving date, plant code, route number and web service log ID as plain stored values,
 * with no base class.
 */
package obvatia.rest.gateway.dtos;

public class RouteDocumentGeneratorRequestDTO {

    /**
     * The date is a primitive long here, while RouteRequestParamDTO holds the same-named field as
     * java.sql.Date, so moving between them needs a conversion whose unit must match on both
     * sides.
     */
    private long drivingDate;
    private String plantCode;
    private int routeNumber;
    private long webServiceLogID;

    public long getDrivingDate() {

        return drivingDate;
    } //method closure

    public void setDrivingDate(final long drivingDate) {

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

    public long getWebServiceLogID() {

        return webServiceLogID;
    } //method closure

    public void setWebServiceLogID(final long webServiceLogID) {

        this.webServiceLogID = webServiceLogID;
    } //method closure
}//class closure
