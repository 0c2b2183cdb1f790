/*
 * Serializable carrier that groups a garment-charges object and a non-garment-charges object, both
 * typed only as PersistentObject, behind two getters.
 */
package obvatia.bl.contract;

import java.io.Serializable;
import obvatia.bl.PersistentObject;

public class ContractComponentProductSettingsChargesDTO implements Serializable {

	private PersistentObject garmentCharges;
	private PersistentObject nonGarmentCharges;

	public PersistentObject getGarmentCharges() {
		return garmentCharges;
	}

	public PersistentObject getNonGarmentCharges() {
		return nonGarmentCharges;
	}
}
