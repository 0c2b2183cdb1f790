package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class WearerInventoryModification extends PersistentObject {

    private String code;
    private char dbFlag;
    private String legacyModificationCode;
    private short sequenceNumber;
    private boolean stockWithStandardSize;

    public WearerInventoryModification() {
        this(-1);
    }

    public WearerInventoryModification(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public String getLegacyModificationCode() {
        return legacyModificationCode;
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
}
