/*
 * Describes a contract customer for quantity control: the customer ID, number and name, a brand
 * code and description, and two quantity-control flags. Only the two flags can be read back. The
 * class extends PersistentObject, and its no-argument constructor passes -1 as the ID.
 */
package obvatia.dto.contract;

import obvatia.bl.PersistentObject;

public class DTOContractCustomerForQuantityControl extends PersistentObject {

	public DTOContractCustomerForQuantityControl() {
		this(-1);
	}

	public DTOContractCustomerForQuantityControl(long id) {
		super(id);
	}

	private long customerID;
	private long customerNumber;
	private String customerName;
	/**
	 * Both flags start false, so a customer for which neither setter has been called has wearer
	 * and cpl quantity control off.
	 */
	private boolean wearerQtyControl;
	private boolean cplQtyControl;
	private String brandCode;
	private String brandDescription;

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public boolean isWearerQtyControl() {
		return wearerQtyControl;
	}

	public void setWearerQtyControl(boolean wearerQtyControl) {
		this.wearerQtyControl = wearerQtyControl;
	}

	public boolean isCplQtyControl() {
		return cplQtyControl;
	}

	public void setCplQtyControl(boolean cplQtyControl) {
		this.cplQtyControl = cplQtyControl;
	}

	public void setBrandCode(String brandCode) {
		this.brandCode = brandCode;
	}

	public void setBrandDescription(String brandDescription) {
		this.brandDescription = brandDescription;
	}
}
