/*
 * Adds nothing to PersistentObject beyond constructors that pass an id, -1 by default.
 */
package obvatia.dto.contract;

import obvatia.bl.PersistentObject;

public class DTOContractPriceList extends PersistentObject {

	public DTOContractPriceList() {
		this(-1);
	}

	public DTOContractPriceList(long id) {
		super(id);
	}
}
