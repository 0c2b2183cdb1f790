/*
 * Adds a ProductListPerCustomer link to the generic price record. fillDefaultValues resets the
 * inherited price fields first and then clears the link, so a new price belongs to no list until
 * setProductListPerCustomer is called.
 */
package obvatia.bl.billing;

import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;

public class PLPCInsurancePrice extends GenericPrice {
    private ProductListPerCustomer productListPerCustomer;

    public PLPCInsurancePrice() {
        this(-1);
    }

    public PLPCInsurancePrice(long id) {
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
