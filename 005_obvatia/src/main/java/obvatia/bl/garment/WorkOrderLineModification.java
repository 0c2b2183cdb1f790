package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObjectDesc;

public class WorkOrderLineModification extends PersistentObjectDesc {

    private String code;
    private Date dateInactive;
    private char dbFlag;
    private int executedBy;
    private short sequenceNumber;

    public WorkOrderLineModification() {
        this(-1);
    }

    public WorkOrderLineModification(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Date getDateInactive() {
        return dateInactive;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public void setExecutedBy(int executedBy) {
        this.executedBy = executedBy;
    }

    public short getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(short sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }
}
