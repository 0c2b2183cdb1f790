/*
 * Gathers the values for one dv write: customer, department, distribution point, delivery point
 * and plant ids, a dv date and a last visit date, the last route, a reference, a size id, and a
 * delivery scheme id to filter on. It uses only the no-arg constructor and setters. Unset ids read
 * 0, while the dates, route and reference read null.
 */
package obvatia.bl.billing;

import obvatia.bl.delivery.Route;

import java.io.Serializable;
import java.sql.Date;

public class DataForWriteDvDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private long customerID;
    private long deliveryPointID;
    private long departmentID;
    private long distributionPointID;
    /**
     * dvDate and lastVisitDate share the type java.sql.Date, so the compiler cannot catch a mix-up
     * between their setters.
     */
    private Date dvDate;
    /**
     * A single long id that reads 0 when unset.
     */
    private long filterOnDeliverySchemeIdFromCpl;
    /**
     * Held by reference. If the bean is serialized while this Route is not serializable, Java
     * throws NotSerializableException.
     */
    private Route lastInRoute;
    private Date lastVisitDate;
    private long plantID;
    private String reference;
    private long sizeStarID;

    public DataForWriteDvDTO() {
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public long getDeliveryPointID() {
        return deliveryPointID;
    }

    public void setDeliveryPointID(long deliveryPointID) {
        this.deliveryPointID = deliveryPointID;
    }

    public long getDepartmentID() {
        return departmentID;
    }

    public void setDepartmentID(long departmentID) {
        this.departmentID = departmentID;
    }

    public long getDistributionPointID() {
        return distributionPointID;
    }

    public void setDistributionPointID(long distributionPointID) {
        this.distributionPointID = distributionPointID;
    }

    public Date getDvDate() {
        return dvDate;
    }

    public void setDvDate(Date dvDate) {
        this.dvDate = dvDate;
    }

    public long getFilterOnDeliverySchemeIdFromCpl() {
        return filterOnDeliverySchemeIdFromCpl;
    }

    public void setFilterOnDeliverySchemeIdFromCpl(long filterOnDeliverySchemeIdFromCpl) {
        this.filterOnDeliverySchemeIdFromCpl = filterOnDeliverySchemeIdFromCpl;
    }

    public Route getLastInRoute() {
        return lastInRoute;
    }

    public void setLastInRoute(Route lastInRoute) {
        this.lastInRoute = lastInRoute;
    }

    public Date getLastVisitDate() {
        return lastVisitDate;
    }

    public void setLastVisitDate(Date lastVisitDate) {
        this.lastVisitDate = lastVisitDate;
    }

    public long getPlantID() {
        return plantID;
    }

    public void setPlantID(long plantID) {
        this.plantID = plantID;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public long getSizeStarID() {
        return sizeStarID;
    }

    public void setSizeStarID(long sizeStarID) {
        this.sizeStarID = sizeStarID;
    }
}
