package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class ProductModificationGroup extends PersistentObject {

    private String code;
    private long productID;
    private short sequenceNumber;

    public ProductModificationGroup() {
        this(-1);
    }

    public ProductModificationGroup(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public long getProductID() {
        return productID;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public short getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(short sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }
}
