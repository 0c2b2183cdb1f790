/*
 * Holds one confirmation record for a purchase order header: when it was confirmed, the confirmed
 * delivery date, and the ids of the confirming user and of the header. Each field is a plain value
 * that is set and read through accessors, with no checks and no derived values.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class POHeaderConfirmation extends PersistentObject {

    private Date confirmationTimestamp;
    private Date confirmedDeliveryDate;
    /**
     * Both ids are primitive longs, so an unset one reads as 0 rather than null.
     */
    private long confirmationUserID;
    private long purchaseOrderHeaderID;

    public POHeaderConfirmation() {
        this(-1);
    }

    public POHeaderConfirmation(long id) {
        super(id);
    }

    public Date getConfirmationTimestamp() {
        return confirmationTimestamp;
    }

    public void setConfirmationTimestamp(Date confirmationTimestamp) {
        this.confirmationTimestamp = confirmationTimestamp;
    }

    public Date getConfirmedDeliveryDate() {
        return confirmedDeliveryDate;
    }

    public void setConfirmedDeliveryDate(Date confirmedDeliveryDate) {
        this.confirmedDeliveryDate = confirmedDeliveryDate;
    }

    public long getConfirmationUserID() {
        return confirmationUserID;
    }

    public void setConfirmationUserID(long confirmationUserID) {
        this.confirmationUserID = confirmationUserID;
    }

    public long getPurchaseOrderHeaderID() {
        return purchaseOrderHeaderID;
    }

    public void setPurchaseOrderHeaderID(long purchaseOrderHeaderID) {
        this.purchaseOrderHeaderID = purchaseOrderHeaderID;
    }
}
