/*
 * Records one delivered item by a string primaryID, with the times it was scanned in and out, and
 * holds no reference to a delivery note line. The timestamps are mutable java.sql.Timestamp
 * objects, and the getters return the stored instances, so changing a returned value changes this
 * record.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import java.sql.Timestamp;

public class ClientDeliveryNoteLineDelItems extends PersistentObject {
    private String primaryID;
    private Timestamp inscanTimestamp;
    private Timestamp outscanTimestamp;

    public ClientDeliveryNoteLineDelItems() {
        this(-1);
    }

    public ClientDeliveryNoteLineDelItems(long id) {
        super(id);
    }

    public String getPrimaryID() {
        return primaryID;
    }

    public void setPrimaryID(String primaryID) {
        this.primaryID = primaryID;
    }

    public Timestamp getInscanTimestamp() {
        return inscanTimestamp;
    }

    public void setInscanTimestamp(Timestamp inscanTimestamp) {
        this.inscanTimestamp = inscanTimestamp;
    }

    public Timestamp getOutscanTimestamp() {
        return outscanTimestamp;
    }

    public void setOutscanTimestamp(Timestamp outscanTimestamp) {
        this.outscanTimestamp = outscanTimestamp;
    }
}
