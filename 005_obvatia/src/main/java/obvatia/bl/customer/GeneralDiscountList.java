/*
 * Persistent discount list whose only own field is an active flag, false until set;
 * GenericDiscount entries point to it through their generalDiscountList field.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class GeneralDiscountList extends PersistentObject {

	public GeneralDiscountList() {
		this(-1);
	}

	public GeneralDiscountList(long id) {
		super(id);
	}

	private boolean active;

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
