/*
 * Billing method 6 factors at product level, adding nothing to the base.
 */
package obvatia.bl.billing.bm6;

public class ProductBM6 extends BasicPersistentObjectBM6 {
    public ProductBM6() {
        this(-1);
    }

    public ProductBM6(long id) {
        super(id);
        fillDefaultValues();
    }
}
