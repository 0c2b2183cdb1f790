/*
 * Pairs a product with a washing process in one persistent record that also keeps a dbFlag
 * character, starting at 'X'.
 */
package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class ProductWashingProcess extends PersistentObject implements IPOChild {

    /**
     * Each instance begins with 'X'; callers change it only through setDbFlag.
     */
    private char dbFlag = 'X';
    private Product product;
    private WashingProcess washingProcess;

    /**
     * Delegates to the id constructor with -1; product and washingProcess stay null until set.
     */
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

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public WashingProcess getWashingProcess() {
        return washingProcess;
    }

    public void setWashingProcess(WashingProcess washingProcess) {
        this.washingProcess = washingProcess;
    }
}
