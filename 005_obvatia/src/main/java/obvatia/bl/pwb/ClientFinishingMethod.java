package obvatia.bl.pwb;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class ClientFinishingMethod extends PersistentObject implements IPOChild {

    private char dbFlag = 'X';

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
}
