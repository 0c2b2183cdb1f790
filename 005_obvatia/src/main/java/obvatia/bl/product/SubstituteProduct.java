/*
 * Pairs a product with an optional stock quantity in one persistent record.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class SubstituteProduct extends PersistentObject {

    private Product product;
    /**
     * Boxed Long, so it stays null until set; unboxing a null value into a long throws
     * NullPointerException.
     */
    private Long qtyOnStock;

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

    public Long getQtyOnStock() {
        return qtyOnStock;
    }

    public void setQtyOnStock(Long qtyOnStock) {
        this.qtyOnStock = qtyOnStock;
    }
}
