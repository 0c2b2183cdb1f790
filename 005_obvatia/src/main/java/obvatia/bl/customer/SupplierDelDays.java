/*
 * Adds nothing to PersistentObject; the no-argument constructor passes id -1 up.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class SupplierDelDays extends PersistentObject {

	public SupplierDelDays() {
		this(-1);
	}

	public SupplierDelDays(long id) {
		super(id);
	}
}
