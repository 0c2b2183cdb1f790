/*
 * Contract-scoped subtype of DefaultWearerPrice that adds nothing but id-forwarding constructors.
 */
package obvatia.bl.contract;

import obvatia.bl.garment.DefaultWearerPrice;

public class ContractDefWearerPrice extends DefaultWearerPrice {

	public ContractDefWearerPrice() {
		this(-1);
	}

	public ContractDefWearerPrice(long id) {
		super(id);
	}
}
