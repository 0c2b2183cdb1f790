package obvatia.bl.product;

public class ProductModificationGroup extends ModificationGroup {

    /**
     * Holds the product only as a raw long id, not as a Product reference, so nothing here checks
     * that the id exists.
     */
    private long productID;
    /**
     * A short, so values range from -32768 to 32767.
     */
    private short sequenceNumber;

    public ProductModificationGroup() {
        this(-1);
    }

    public ProductModificationGroup(long id) {
        super(id);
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
