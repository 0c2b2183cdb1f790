package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class ProductWashingProcess extends PersistentObject implements IPOChild {

    private char dbFlag = 'X';

    public ProductWashingProcess() {
        this(-1);
    }

    public ProductWashingProcess(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
