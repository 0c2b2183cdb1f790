/*
 * Extends Modification with the person who executed it, a sequence number and a database flag, and
 * can be built from a WearerInventoryModification.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.product.Modification;

public class WorkOrderLineModification extends Modification implements IPOChild {

    private int executedBy;
    private short sequenceNumber;
    private char dbFlag = 'X';

    public WorkOrderLineModification() {
        this(-1);
    }

    public WorkOrderLineModification(long id) {
        super(id);
    }

    /**
     * Takes the source's id as its own id and copies its code through setCode. executedBy stays 0
     * and dbFlag stays 'X'. Passing null for wim throws NullPointerException at the getID call.
     */
    public WorkOrderLineModification(WearerInventoryModification wim, short sequenceNumber) {
        this(wim.getID());
        setCode(wim.getCode());
        this.sequenceNumber = sequenceNumber;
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

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
