package obvatia.bl.pwb;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;

public class ClientDeliveryNoteLineScan extends PersistentObject {

    private boolean delayed;
    private int deliveryException;
    private ClientDeliveryNoteLine inscanClientDeliveryNoteLine;
    private Timestamp inscanTimestamp;
    private ClientDeliveryNoteLine outscanClientDeliveryNoteLine;
    private Timestamp outscanTimestamp;
    private UniqueResidentialItem uniqueResidentialItem;

    public ClientDeliveryNoteLineScan() {
        this(-1);
    }

    public ClientDeliveryNoteLineScan(long id) {
        super(id);
    }

    public void setDelayed(boolean delayed) {
        this.delayed = delayed;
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

    public void setInscanTimestamp(Timestamp inscanTimestamp) {
        this.inscanTimestamp = inscanTimestamp;
    }

    public ClientDeliveryNoteLine getOutscanClientDeliveryNoteLine() {
        return outscanClientDeliveryNoteLine;
    }

    public void setOutscanClientDeliveryNoteLine(ClientDeliveryNoteLine outscanClientDeliveryNoteLine) {
        this.outscanClientDeliveryNoteLine = outscanClientDeliveryNoteLine;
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
}
