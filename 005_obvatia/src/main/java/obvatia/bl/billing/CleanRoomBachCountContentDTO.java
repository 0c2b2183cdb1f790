/*
 * Carries one clean-room batch count row between layers: the batch id, the customer container, a
 * DeliveryVariations entry for the soil count, the soil quantity, the date sterilization is
 * required by, and the route. It sets no defaults of its own, so a new object has null references
 * and 0 numbers until the setters run.
 */
package obvatia.bl.billing;

import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.Route;

import java.io.Serializable;
import java.sql.Date;

/**
 * Because the class is Serializable, an instance writes out its DeliveryVariations and Route as
 * well, so those must be serializable too or writing fails with NotSerializableException.
 */
public class CleanRoomBachCountContentDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private long cleanroomBatchID;
    private String customerContainer;
    private DeliveryVariations dvSoilCount;
    private int qtySoil;
    private Date requiredSterilizationDate;
    private Route route;

    public CleanRoomBachCountContentDTO() {
    }

    public long getCleanroomBatchID() {
        return cleanroomBatchID;
    }

    public void setCleanroomBatchID(long cleanroomBatchID) {
        this.cleanroomBatchID = cleanroomBatchID;
    }

    public String getCustomerContainer() {
        return customerContainer;
    }

    public void setCustomerContainer(String customerContainer) {
        this.customerContainer = customerContainer;
    }

    public DeliveryVariations getDvSoilCount() {
        return dvSoilCount;
    }

    public void setDvSoilCount(DeliveryVariations dvSoilCount) {
        this.dvSoilCount = dvSoilCount;
    }

    public int getQtySoil() {
        return qtySoil;
    }

    public void setQtySoil(int qtySoil) {
        this.qtySoil = qtySoil;
    }

    public Date getRequiredSterilizationDate() {
        return requiredSterilizationDate;
    }

    public void setRequiredSterilizationDate(Date requiredSterilizationDate) {
        this.requiredSterilizationDate = requiredSterilizationDate;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }
}
