/*
 * Persistent record whose only own field is the one-character database flag. Construction sets the
 * flag to 'I' through fillDefaultValues, and setDbFlag accepts any character.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class WCPCSpecialCharge extends PersistentObject implements IPOChild {
    private char dbFlag;

    public WCPCSpecialCharge() {
        this(-1);
    }

    public WCPCSpecialCharge(long id) {
        super(id);
        fillDefaultValues();
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public void fillDefaultValues() {
        dbFlag = 'I';
    }
}
