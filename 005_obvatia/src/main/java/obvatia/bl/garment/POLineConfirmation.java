/*
 * Persistent purchase order line confirmation that carries only a one-character flag.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class POLineConfirmation extends PersistentObject implements IPOChild {

    /**
     * Starts as 'X' on every new instance until setDbFlag replaces it.
     */
    private char dbFlag = 'X';

    public POLineConfirmation() {
        this(-1);
    }

    public POLineConfirmation(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
