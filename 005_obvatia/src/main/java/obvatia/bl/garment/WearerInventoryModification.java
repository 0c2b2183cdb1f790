/*
 * Stores one modification entry for a wearer inventory item: a code, a second code under the
 * legacy name, a sequence number and a standard-size stock flag. It implements IPOChild and
 * carries a one-character dbFlag that starts as 'X' and changes only through setDbFlag.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class WearerInventoryModification extends PersistentObject implements IPOChild {

    private String code;
    private String legacyModificationCode;
    /**
     * A short, so it holds -32768 to 32767; casting a larger int such as 40000 into it wraps to a
     * negative number without error.
     */
    private short sequenceNumber;
    private boolean stockWithStandardSize;
    private char dbFlag = 'X';

    public WearerInventoryModification() {
        this(-1);
    }

    public WearerInventoryModification(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLegacyModificationCode() {
        return legacyModificationCode;
    }

    public void setLegacyModificationCode(String legacyModificationCode) {
        this.legacyModificationCode = legacyModificationCode;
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
