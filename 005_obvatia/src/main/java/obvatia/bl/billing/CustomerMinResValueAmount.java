/*
 * A GenericPrice subtype that adds a link to a ProductListPerCustomer record, which is null after
 * construction.
 */
package obvatia.bl.billing;

import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;

public class CustomerMinResValueAmount extends GenericPrice {
    private ProductListPerCustomer productListPerCustomer;

    public CustomerMinResValueAmount() {
        this(-1);
    }

    public CustomerMinResValueAmount(long id) {
        super(id);
        fillDefaultValues();
    }

    public ProductListPerCustomer getProductListPerCustomer() {
        return productListPerCustomer;
    }

    public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
        this.productListPerCustomer = productListPerCustomer;
    }

    /**
     * Resets the inherited price fields through the parent first, then clears the link, so both
     * layers start from defaults.
     */
    public void fillDefaultValues() {
        super.fillDefaultValues();
        productListPerCustomer = null;
    }
}
