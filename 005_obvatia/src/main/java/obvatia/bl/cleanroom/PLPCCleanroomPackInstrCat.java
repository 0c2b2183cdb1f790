/*
 * Persistent child record holding only a database flag, which starts at 'X' from its initializer;
 * no fillDefaultValues call runs at construction.
 */
package obvatia.bl.cleanroom;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class PLPCCleanroomPackInstrCat extends PersistentObject implements IPOChild {

    private char dbFlag = 'X';

    public PLPCCleanroomPackInstrCat() {
        this(-1);
    }

    public PLPCCleanroomPackInstrCat(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
