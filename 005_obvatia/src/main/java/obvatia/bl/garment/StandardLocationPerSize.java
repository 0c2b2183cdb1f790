/*
 * A persistent child record whose only state of its own is dbFlag, which starts at 'X' and can be
 * replaced through setDbFlag.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class StandardLocationPerSize extends PersistentObject implements IPOChild {

    private char dbFlag = 'X';

    public StandardLocationPerSize() {
        this(-1);
    }

    public StandardLocationPerSize(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
