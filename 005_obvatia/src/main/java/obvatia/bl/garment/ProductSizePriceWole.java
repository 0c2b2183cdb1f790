package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class ProductSizePriceWole extends PersistentObject {

    private double price;
    private long productId;
    private long sizeDefinitionId;
    private long woleId;

    public ProductSizePriceWole() {
        this(-1);
    }

    public ProductSizePriceWole(long id) {
        super(id);
    }

    public double getPrice() {
        return price;
    }

    public long getProductId() {
        return productId;
    }

    public long getSizeDefinitionId() {
        return sizeDefinitionId;
    }

    public long getWoleId() {
        return woleId;
    }
}
