/*
 * Carries the details for a return to stock: age in weeks, the product list entry of the customer
 * and a unique flag; it has setters only.
 */
package obvatia.dto.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerCustomer;

public class DTODetailsForReturnToStock extends PersistentObject {

	private int ageInWeeks;
	private ProductListPerCustomer plpc;
	private boolean uniqueOR;

	public DTODetailsForReturnToStock() {
		this(-1);
	}

	public DTODetailsForReturnToStock(long id) {
		super(id);
	}

	public void setAgeInWeeks(int ageInWeeks) {
		this.ageInWeeks = ageInWeeks;
	}

	public void setPlpc(ProductListPerCustomer plpc) {
		this.plpc = plpc;
	}

	public void setUniqueOR(boolean uniqueOR) {
		this.uniqueOR = uniqueOR;
	}
}
