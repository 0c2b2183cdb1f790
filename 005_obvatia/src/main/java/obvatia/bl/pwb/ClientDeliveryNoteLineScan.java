/*
 * Ties the scan of one unique residential item to delivery note lines. The in-scan and the
 * out-scan each carry their own line reference and timestamp, set independently, so a record can
 * have an in-scan side while the out-scan side is still null. A delayed flag, an int delivery
 * exception value and an int box load sit alongside them. All members are plain accessors with no
 * checks.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

import java.sql.Timestamp;

public class ClientDeliveryNoteLineScan extends PersistentObject {

    private boolean delayed;
    private int deliveryException;
    /**
     * May point to a different line than outscanClientDeliveryNoteLine, and the two are not
     * compared or kept in step anywhere in this class.
     */
    private ClientDeliveryNoteLine inscanClientDeliveryNoteLine;
    private Timestamp inscanTimestamp;
    private ClientDeliveryNoteLine outscanClientDeliveryNoteLine;
    private Timestamp outscanTimestamp;
    private UniqueResidentialItem uniqueResidentialItem;
    private int boxLoad;

    /**
     * Delegates with id -1 to the long constructor. Until they are set, delayed is false and the
     * int fields are 0.
     */
    public ClientDeliveryNoteLineScan() {
        this(-1);
    }

    public ClientDeliveryNoteLineScan(long id) {
        super(id);
    }

    public boolean isDelayed() {
        return delayed;
    }

    public void setDelayed(boolean delayed) {
        this.delayed = delayed;
    }

    public int getDeliveryException() {
        return deliveryException;
    }

    public void setDeliveryException(int deliveryException) {
        this.deliveryException = deliveryException;
    }

    public ClientDeliveryNoteLine getInscanClientDeliveryNoteLine() {
        return inscanClientDeliveryNoteLine;
    }

    public void setInscanClientDeliveryNoteLine(ClientDeliveryNoteLine inscanClientDeliveryNoteLine) {
        this.inscanClientDeliveryNoteLine = inscanClientDeliveryNoteLine;
    }

    /**
     * Returns the stored Timestamp itself rather than a copy, so mutating the result alters this
     * scan's recorded time.
     */
    public Timestamp getInscanTimestamp() {
        return inscanTimestamp;
    }

    public void setInscanTimestamp(Timestamp inscanTimestamp) {
        this.inscanTimestamp = inscanTimestamp;
    }

    public ClientDeliveryNoteLine getOutscanClientDeliveryNoteLine() {
        return outscanClientDeliveryNoteLine;
    }

    public void setOutscanClientDeliveryNoteLine(ClientDeliveryNoteLine outscanClientDeliveryNoteLine) {
        this.outscanClientDeliveryNoteLine = outscanClientDeliveryNoteLine;
    }

    public Timestamp getOutscanTimestamp() {
        return outscanTimestamp;
    }

    public void setOutscanTimestamp(Timestamp outscanTimestamp) {
        this.outscanTimestamp = outscanTimestamp;
    }

    public UniqueResidentialItem getUniqueResidentialItem() {
        return uniqueResidentialItem;
    }

    public void setUniqueResidentialItem(UniqueResidentialItem uniqueResidentialItem) {
        this.uniqueResidentialItem = uniqueResidentialItem;
    }

    public int getBoxLoad() {
        return boxLoad;
    }

    public void setBoxLoad(int boxLoad) {
        this.boxLoad = boxLoad;
    }
}
