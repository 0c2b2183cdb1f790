/*
 * Persistent type that holds only the ID kept by its PersistentObject base.
 */
package obvatia.bl.customer.rentbm1cpwmax;

import obvatia.bl.PersistentObject;

public class SQWearerInventoryForInvoiceDTO extends PersistentObject {

	public SQWearerInventoryForInvoiceDTO() {
		this(-1);
	}

	public SQWearerInventoryForInvoiceDTO(long id) {
		super(id);
	}
}
