/*
 * Persistent child record whose only data beyond its id is a dbFlag, which starts as 'X' and
 * changes only through setDbFlag.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class EmbroideryColor extends PersistentObject implements IPOChild {

    private char dbFlag = 'X';

    public EmbroideryColor() {
        this(-1);
    }

    public EmbroideryColor(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
