/*
 * Records one non-conformity under a SoilCountLineWS entry: a quantity, a reject reason, who
 * created it and when, and a dbFlag character. Both constructors end in fillDefaultValues. A new
 * object therefore has zero numbers, null references and dbFlag 'I'.
 */
package obvatia.entities.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.RejectReason;

import java.sql.Timestamp;

public class SoilCountLineNonConf extends PersistentObject implements IPOChild {
    private Timestamp creationTimestamp;
    private long creationUserID;
    private int quantity;
    private RejectReason rejectReason;
    /**
     * Back-reference to the owning SoilCountLineWS. Its list setter does not fill this field, so
     * callers must set both sides themselves.
     */
    private SoilCountLineWS soilCountLineWS;
    private char dbFlag;

    public SoilCountLineNonConf() {
        this(-1);
    }

    public SoilCountLineNonConf(long id) {
        super(id);
        fillDefaultValues();
    }

    public Timestamp getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(Timestamp creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public long getCreationUserID() {
        return creationUserID;
    }

    public void setCreationUserID(long creationUserID) {
        this.creationUserID = creationUserID;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public RejectReason getRejectReason() {
        return rejectReason;
    }

    public void setRejectReason(RejectReason rejectReason) {
        this.rejectReason = rejectReason;
    }

    public SoilCountLineWS getSoilCountLineWS() {
        return soilCountLineWS;
    }

    public void setSoilCountLineWS(SoilCountLineWS soilCountLineWS) {
        this.soilCountLineWS = soilCountLineWS;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    /**
     * Public, so it can also reset an existing object. It overwrites every field of this class but
     * does not touch the id held by the superclass.
     */
    public void fillDefaultValues() {
        creationTimestamp = null;
        creationUserID = 0;
        quantity = 0;
        rejectReason = null;
        soilCountLineWS = null;
        dbFlag = 'I';
    }
}
