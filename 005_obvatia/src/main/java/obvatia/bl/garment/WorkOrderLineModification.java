package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObjectDesc;

public class WorkOrderLineModification extends PersistentObjectDesc implements IPOChild {

    private String code;
    private Date dateInactive;
    private int executedBy;
    private short sequenceNumber;
    private boolean stockWithStandardSize;
    private char dbFlag = 'X';

    public WorkOrderLineModification() {
        this(-1);
    }

    public WorkOrderLineModification(long id) {
        super(id);
    }

    public WorkOrderLineModification(WearerInventoryModification wim, short sequenceNumber) {
        this(wim.getID());
        this.code = wim.getCode();
        this.sequenceNumber = sequenceNumber;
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

    public void setDateInactive(Date dateInactive) {
        this.dateInactive = dateInactive;
    }

    public int getExecutedBy() {
        return executedBy;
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

    public boolean isStockWithStandardSize() {
        return stockWithStandardSize;
    }

    public void setStockWithStandardSize(boolean stockWithStandardSize) {
        this.stockWithStandardSize = stockWithStandardSize;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
