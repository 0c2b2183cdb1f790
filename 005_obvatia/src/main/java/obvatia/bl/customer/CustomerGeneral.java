/*
 * Persistent holder of two boolean switches for non-garment charges, one for loss charges and one
 * for residual value. Each switch has a getter and a setter, and both are false until set.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerGeneral extends PersistentObject {

	public CustomerGeneral() {
		this(-1);
	}

	public CustomerGeneral(long id) {
		super(id);
	}

	/**
	 * The two flags are independent, and nothing here stops both from being true at once.
	 */
	private boolean nonGarmentChargeLossCharge;
	private boolean nonGarmentChargeResidualValue;

	public boolean isNonGarmentChargeLossCharge() {
		return nonGarmentChargeLossCharge;
	}

	public void setNonGarmentChargeLossCharge(boolean nonGarmentChargeLossCharge) {
		this.nonGarmentChargeLossCharge = nonGarmentChargeLossCharge;
	}

	public void setNonGarmentChargeResidualValue(boolean nonGarmentChargeResidualValue) {
		this.nonGarmentChargeResidualValue = nonGarmentChargeResidualValue;
	}

	public boolean isNonGarmentChargeResidualValue() {
		return nonGarmentChargeResidualValue;
	}
}
