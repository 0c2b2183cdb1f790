package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class ProductSizePerSupProduct extends PersistentObject implements IPOChild {

    private char dbFlag = 'X';

    public ProductSizePerSupProduct() {
        this(-1);
    }

    public ProductSizePerSupProduct(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
