/*
 * Links a product list per customer to a double factor, each set and read through plain accessors.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerCustomer;

public class PLPCTreatmentCheckScheme extends PersistentObject {

	/**
	 * A primitive double with no range check, so it reads 0.0 until setFactor is called and
	 * accepts negative values.
	 */
	private double factor;
	private ProductListPerCustomer productListPerCustomer;

	public PLPCTreatmentCheckScheme() {
		this(-1);
	}

	public PLPCTreatmentCheckScheme(long id) {
		super(id);
	}

	public double getFactor() {
		return factor;
	}

	public void setFactor(double factor) {
		this.factor = factor;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
		this.productListPerCustomer = productListPerCustomer;
	}

	public ProductListPerCustomer getProductListPerCustomer() {
		return productListPerCustomer;
	}
}
