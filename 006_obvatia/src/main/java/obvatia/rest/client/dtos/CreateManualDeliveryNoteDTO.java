/*
 * Holds five long values (customer, delivery date, delivery point, department and distribution
 * point) plus a nested PackingNoteDeliveryInfoDTO, with plain accessors and no checks. The
 * primitive fields read 0 when never set, so a missing ID cannot be told apart from an explicit 0
 * here; only noteDeliveryInfo can be null.
 */
package obvatia.rest.client.dtos;

public class CreateManualDeliveryNoteDTO {

    private long customerID;
    /**
     * The date is a plain long, and this class attaches no unit or time zone to it.
     */
    private long deliveryDate;
    private long deliveryPointID;
    private long departmentID;
    private long distributionPointID;
    private PackingNoteDeliveryInfoDTO noteDeliveryInfo;

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public long getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(long deliveryDate) {
        this.deliveryDate = deliveryDate;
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

    public PackingNoteDeliveryInfoDTO getNoteDeliveryInfo() {
        return noteDeliveryInfo;
    }

    /**
     * The nested object is kept by reference, so edits made to it after this call are visible
     * through getNoteDeliveryInfo.
     */
    public void setNoteDeliveryInfo(PackingNoteDeliveryInfoDTO noteDeliveryInfo) {
        this.noteDeliveryInfo = noteDeliveryInfo;
    }
}
