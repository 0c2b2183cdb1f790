package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class SubstituteProduct extends PersistentObject {

    private Product product;
    private long qtyOnStock;

    public SubstituteProduct() {
        this(-1);
    }

    public SubstituteProduct(long id) {
        super(id);
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public long getQtyOnStock() {
        return qtyOnStock;
    }

    public void setQtyOnStock(long qtyOnStock) {
        this.qtyOnStock = qtyOnStock;
    }
}
