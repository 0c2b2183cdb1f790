package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerCustomer;

public class PLPCTreatmentCheckScheme extends PersistentObject {

	private int factor;
	private ProductListPerCustomer productListPerCustomer;

	public PLPCTreatmentCheckScheme() {
		this(-1);
	}

	public PLPCTreatmentCheckScheme(long id) {
		super(id);
	}

	public int getFactor() {
		return factor;
	}

	public void setFactor(int factor) {
		this.factor = factor;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
		this.productListPerCustomer = productListPerCustomer;
	}

	public ProductListPerCustomer getProductListPerCustomer() {
		return productListPerCustomer;
	}
}
