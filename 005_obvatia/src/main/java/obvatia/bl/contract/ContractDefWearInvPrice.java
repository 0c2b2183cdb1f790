/*
 * Contract-scoped subtype of DefaultWearerInvPrice that adds only constructors passing the id
 * through.
 */
package obvatia.bl.contract;

import obvatia.bl.garment.DefaultWearerInvPrice;

public class ContractDefWearInvPrice extends DefaultWearerInvPrice {

	public ContractDefWearInvPrice() {
		this(-1);
	}

	public ContractDefWearInvPrice(long id) {
		super(id);
	}
}
