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
}
