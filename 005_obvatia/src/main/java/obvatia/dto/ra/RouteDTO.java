/*
 * Gathers one route into a single object: header codes and names, the stop, safety and
 * wearer-accountability lists, money totals, expense amounts and stop counts. Only the route id,
 * driving date, code, description and number have getters; the other fields are written by setters
 * and read back only by Jackson, which the annotation lets use private fields, or by Java
 * serialization. Java serialization also writes the nested lists and their elements, so each
 * element type must itself be serializable.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class RouteDTO implements Serializable {

    private long originalRouteID;
    /**
     * Dates are held as long values rather than Date objects, and this class does no conversion,
     * so the writer and the reader must agree on the unit.
     */
    private long drivingDate;
    /**
     * Set separately from drivingDate and never compared with it here, so the two values can
     * differ.
     */
    private long originalDrivingDate;
    private String routeCode;
    private String routeDescription;
    private String routeManName;
    private String truckCode;
    private String truckDescription;
    /**
     * Kept as its own number: nothing here counts stopList, so totalStops, settledStops and
     * undeliveredStops match the list only if the caller sets them to match.
     */
    private int totalStops;
    private List<StopDTO> stopList;
    private List<SafetyDTO> safetyList;
    private List<DeliveryDateDTO> wearerAccountabilityList;
    private int routeNumber;
    private long routeManNumber;
    /**
     * No money total is computed from another in this class; payThisAmount, for example, is taken
     * as given and not derived from preBillAmount and totalAdjustments.
     */
    private double preBillAmount;
    private double totalAdjustments;
    private double totalUndelivered;
    private double payThisAmount;
    private double totalCollectionsCharge;
    private double voucherAmount;
    /**
     * The expense amounts are separate fields with no sum kept here, so a total of parking, tolls,
     * fuel, repair, food and lodging must be added up by the reader.
     */
    private double parking;
    private double tolls;
    private double fuel;
    private double repair;
    private double food;
    private double lodging;
    private int paymentCollectionConf;
    private double startMileage;
    private int settledStops;
    private int undeliveredStops;

    public long getOriginalRouteID() {
        return originalRouteID;
    }

    public void setOriginalRouteID(long originalRouteID) {
        this.originalRouteID = originalRouteID;
    }

    public long getDrivingDate() {
        return drivingDate;
    }

    public void setDrivingDate(long drivingDate) {
        this.drivingDate = drivingDate;
    }

    public void setOriginalDrivingDate(long originalDrivingDate) {
        this.originalDrivingDate = originalDrivingDate;
    }

    public String getRouteCode() {
        return routeCode;
    }

    public void setRouteCode(String routeCode) {
        this.routeCode = routeCode;
    }

    public String getRouteDescription() {
        return routeDescription;
    }

    public void setRouteDescription(String routeDescription) {
        this.routeDescription = routeDescription;
    }

    public void setRouteManName(String routeManName) {
        this.routeManName = routeManName;
    }

    public void setTruckCode(String truckCode) {
        this.truckCode = truckCode;
    }

    public void setTruckDescription(String truckDescription) {
        this.truckDescription = truckDescription;
    }

    public void setTotalStops(int totalStops) {
        this.totalStops = totalStops;
    }

    /**
     * Stores the caller's list reference, not a copy, so later changes to that list show up in
     * this route; null is stored as null.
     */
    public void setStopList(List<StopDTO> stopList) {
        this.stopList = stopList;
    }

    public void setSafetyList(List<SafetyDTO> safetyList) {
        this.safetyList = safetyList;
    }

    public void setWearerAccountabilityList(List<DeliveryDateDTO> wearerAccountabilityList) {
        this.wearerAccountabilityList = wearerAccountabilityList;
    }

    public int getRouteNumber() {
        return routeNumber;
    }

    public void setRouteNumber(int routeNumber) {
        this.routeNumber = routeNumber;
    }

    public void setRouteManNumber(long routeManNumber) {
        this.routeManNumber = routeManNumber;
    }

    public void setPreBillAmount(double preBillAmount) {
        this.preBillAmount = preBillAmount;
    }

    public void setTotalAdjustments(double totalAdjustments) {
        this.totalAdjustments = totalAdjustments;
    }

    public void setTotalUndelivered(double totalUndelivered) {
        this.totalUndelivered = totalUndelivered;
    }

    public void setPayThisAmount(double payThisAmount) {
        this.payThisAmount = payThisAmount;
    }

    public void setTotalCollectionsCharge(double totalCollectionsCharge) {
        this.totalCollectionsCharge = totalCollectionsCharge;
    }

    public void setVoucherAmount(double voucherAmount) {
        this.voucherAmount = voucherAmount;
    }

    public void setParking(double parking) {
        this.parking = parking;
    }

    public void setTolls(double tolls) {
        this.tolls = tolls;
    }

    public void setFuel(double fuel) {
        this.fuel = fuel;
    }

    public void setRepair(double repair) {
        this.repair = repair;
    }

    public void setFood(double food) {
        this.food = food;
    }

    public void setLodging(double lodging) {
        this.lodging = lodging;
    }

    public void setPaymentCollectionConf(int paymentCollectionConf) {
        this.paymentCollectionConf = paymentCollectionConf;
    }

    public void setStartMileage(double startMileage) {
        this.startMileage = startMileage;
    }

    public void setSettledStops(int settledStops) {
        this.settledStops = settledStops;
    }

    public void setUndeliveredStops(int undeliveredStops) {
        this.undeliveredStops = undeliveredStops;
    }
}
