/*
 * Adds nothing to PersistentObject beyond constructors that pass an id, -1 by default.
 */
package obvatia.dto.contract;

import obvatia.bl.PersistentObject;

public class DTOEDI_I_ContractPOHeader extends PersistentObject {

	public DTOEDI_I_ContractPOHeader() {
		this(-1);
	}

	public DTOEDI_I_ContractPOHeader(long id) {
		super(id);
	}
}
