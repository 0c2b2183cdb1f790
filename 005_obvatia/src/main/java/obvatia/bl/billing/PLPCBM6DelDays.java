/*
 * Adds a link to a ProductListPerCustomer record on top of the shared BM6 delivery-days base. The
 * reset clears the base fields first and then the link, so a new instance has no link.
 */
package obvatia.bl.billing;

import obvatia.bl.billing.bm6.BasicPersistentObjectBM6DelDays;
import obvatia.bl.customer.ProductListPerCustomer;

public class PLPCBM6DelDays extends BasicPersistentObjectBM6DelDays {
    private ProductListPerCustomer productListPerCustomer;

    public PLPCBM6DelDays() {
        this(-1);
    }

    public PLPCBM6DelDays(long id) {
        super(id);
        fillDefaultValues();
    }

    public ProductListPerCustomer getProductListPerCustomer() {
        return productListPerCustomer;
    }

    public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
        this.productListPerCustomer = productListPerCustomer;
    }

    public void fillDefaultValues() {
        super.fillDefaultValues();
        productListPerCustomer = null;
    }
}
