/*
 * Persistent type that holds one RentalQuantityAdjustment, given through its setter.
 */
package obvatia.bl.customer.serviceevent;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.RentalQuantityAdjustment;

public class SECRentalQtyAdjustment extends PersistentObject {

	public SECRentalQtyAdjustment() {
		this(-1);
	}

	public SECRentalQtyAdjustment(long id) {
		super(id);
	}

	private RentalQuantityAdjustment rentalQuantityAdjustment;

	public void setRentalQuantityAdjustment(RentalQuantityAdjustment rentalQuantityAdjustment) {
		this.rentalQuantityAdjustment = rentalQuantityAdjustment;
	}
}
