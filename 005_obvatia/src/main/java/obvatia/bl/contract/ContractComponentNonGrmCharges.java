/*
 * Persistent object with residual-value and loss-charge flags for non-garment charges.
 * ContractComponentGrmCharges has flags with the same names; both start false and are stored
 * independently of that class.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractComponentNonGrmCharges extends PersistentObject {

	public ContractComponentNonGrmCharges() {
		this(-1);
	}

	public ContractComponentNonGrmCharges(long id) {
		super(id);
	}

	private boolean chargeResidualValue;
	private boolean chargeLossCharge;

	public void setChargeResidualValue(boolean chargeResidualValue) {
		this.chargeResidualValue = chargeResidualValue;
	}

	public void setChargeLossCharge(boolean chargeLossCharge) {
		this.chargeLossCharge = chargeLossCharge;
	}

	public boolean isChargeResidualValue() {
		return chargeResidualValue;
	}

	public boolean isChargeLossCharge() {
		return chargeLossCharge;
	}
}
