/*
 * Persistent detail record under a purchase order line that holds only a one-character flag.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class PurchaseOrderLineDetail extends PersistentObject implements IPOChild {

    /**
     * 'X' on every new detail until setDbFlag changes it.
     */
    private char dbFlag = 'X';

    public PurchaseOrderLineDetail() {
        this(-1);
    }

    public PurchaseOrderLineDetail(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
