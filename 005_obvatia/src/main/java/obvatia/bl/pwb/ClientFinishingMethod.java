/*
 * Pairs a finishing method with a char flag as an IPOChild entity and holds no client reference of
 * its own.
 */
package obvatia.bl.pwb;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;

public class ClientFinishingMethod extends PersistentObject implements IPOChild {

    /**
     * Every new instance starts at 'X', including one built with an explicit id, because field
     * initialisers run after super(id) returns.
     */
    private char dbFlag = 'X';
    private FinishingMethod finishingMethod;

    public ClientFinishingMethod() {
        this(-1);
    }

    public ClientFinishingMethod(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }
}
