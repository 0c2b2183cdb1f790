/*
 * Bundles the facts about one packing note for a route control record: status code, driving date,
 * container count, who loaded the truck, customer name, delivery point and a load timestamp. Every
 * field has both a getter and a setter. The object can therefore be filled from one source and
 * read back field by field, as well as serialized by Jackson through field visibility.
 */
package obvatia.dto.tla;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.Date;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class TLAPackingNoteDTO implements Serializable {

    private long routeControlID;
    private String statusCode;
    /**
     * Uses java.sql.Date, the date-only subclass of java.util.Date that a JDBC ResultSet returns
     * from getDate. A value read from the database can therefore be stored without conversion.
     */
    private java.sql.Date drivingDate;
    /**
     * Primitive int, so a note whose count is never set reports 0 containers.
     */
    private int numberOfContainers;
    private String truckLoadedBy;
    private String customerName;
    private String deliveryPointDesc;

    /**
     * Held as a raw long, not a Date. It stays 0 until the setter is called, and no unit is
     * enforced here.
     */
    private long truckLoadTimestamp;
    public long getRouteControlID() {
        return routeControlID;
    }

    public void setRouteControlID(long routeControlID) {
        this.routeControlID = routeControlID;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public java.sql.Date getDrivingDate() {
        return drivingDate;
    }

    public void setDrivingDate(java.sql.Date drivingDate) {
        this.drivingDate = drivingDate;
    }

    public int getNumberOfContainers() {
        return numberOfContainers;
    }

    public void setNumberOfContainers(int numberOfContainers) {
        this.numberOfContainers = numberOfContainers;
    }

    public String getTruckLoadedBy() {
        return truckLoadedBy;
    }

    public void setTruckLoadedBy(String truckLoadedBy) {
        this.truckLoadedBy = truckLoadedBy;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getDeliveryPointDesc() {
        return deliveryPointDesc;
    }

    public void setDeliveryPointDesc(String deliveryPointDesc) {
        this.deliveryPointDesc = deliveryPointDesc;
    }

    public void setTruckLoadTimestamp(long truckLoadTimestamp) {
        this.truckLoadTimestamp = truckLoadTimestamp;
    }

    public long getTruckLoadTimestamp() {
        return truckLoadTimestamp;
    }
}
