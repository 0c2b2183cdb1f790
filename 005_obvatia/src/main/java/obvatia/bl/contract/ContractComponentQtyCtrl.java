/*
 * Persistent pair of quantity-control flags, wearer and cpl, with a constructor that can reset
 * both through fillDefaultValues.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractComponentQtyCtrl extends PersistentObject {

	public ContractComponentQtyCtrl() {
		this(-1);
	}

	public ContractComponentQtyCtrl(long id) {
		super(id);
	}

	private boolean wearerQtyControl;
	private boolean cplQtyControl;

	public boolean isWearerQtyControl() {
		return wearerQtyControl;
	}

	public boolean isCplQtyControl() {
		return cplQtyControl;
	}

	/**
	 * @param fillDefaults true to reset the fields to their defaults, false to leave them unset
	 */
	public ContractComponentQtyCtrl(long contractID, boolean fillDefaults) {
		super(contractID);
		if (fillDefaults) {
			fillDefaultValues();
		}
	}

	@Override
	public void fillDefaultValues() {
		wearerQtyControl = false;
		cplQtyControl = false;
	}

	public void setWearerQtyControl(boolean wearerQtyControl) {
		this.wearerQtyControl = wearerQtyControl;
	}

	public void setCplQtyControl(boolean cplQtyControl) {
		this.cplQtyControl = cplQtyControl;
	}
}
