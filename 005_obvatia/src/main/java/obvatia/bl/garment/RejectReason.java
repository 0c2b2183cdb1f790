/*
 * Holds one reject reason as a mutable bean: a code, a description, a numeric action and type, a
 * sequence number, a web visibility flag, the creating user and timestamp, and a one-character
 * flag. Each value is read and written through a plain getter and setter with no checks.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObjectDesc;

import java.sql.Timestamp;

public class RejectReason extends PersistentObjectDesc implements IPOChild {
    /**
     * Starts as 'X' for every new instance. The other fields keep Java defaults (0, false or null)
     * until a setter runs, and the setter accepts any char.
     */
    private char dbFlag = 'X';

    private int action;
    private String code;
    private int creationSystemUserID;
    private Timestamp creationTimestamp;
    private String description;
    private int rejectReasonType;
    /**
     * Declared as a short, so a value taken from a wider integer must be cast and must fit in
     * -32768 to 32767.
     */
    private short sequenceNumber;
    private boolean showOnWeb;

    /**
     * Delegates to the id constructor with -1, so a no-argument instance passes that id to the
     * superclass.
     */
    public RejectReason() {
        this(-1);
    }

    public RejectReason(long id) {
        super(id);
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getCreationSystemUserID() {
        return creationSystemUserID;
    }

    public void setCreationSystemUserID(int creationSystemUserID) {
        this.creationSystemUserID = creationSystemUserID;
    }

    public Timestamp getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(Timestamp creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getRejectReasonType() {
        return rejectReasonType;
    }

    public void setRejectReasonType(int rejectReasonType) {
        this.rejectReasonType = rejectReasonType;
    }

    public short getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(short sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public boolean isShowOnWeb() {
        return showOnWeb;
    }

    public void setShowOnWeb(boolean showOnWeb) {
        this.showOnWeb = showOnWeb;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
