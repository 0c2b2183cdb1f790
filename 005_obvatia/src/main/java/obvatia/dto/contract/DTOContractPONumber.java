/*
 * Carries a purchase order number and a remaining value as a double beside the PersistentObject
 * id; both are stored and returned unchanged, and the value reads 0.0 until its setter runs.
 */
package obvatia.dto.contract;

import obvatia.bl.PersistentObject;

public class DTOContractPONumber extends PersistentObject {

	private String purchaseOrderNumber;

	public DTOContractPONumber() {
		this(-1);
	}

	public DTOContractPONumber(long id) {
		super(id);
	}

	private double remainedValue;

	public double getRemainedValue() {
		return remainedValue;
	}

	public void setRemainedValue(double remainedValue) {
		this.remainedValue = remainedValue;
	}

	public String getPurchaseOrderNumber() {
		return purchaseOrderNumber;
	}

	public void setPurchaseOrderNumber(String purchaseOrderNumber) {
		this.purchaseOrderNumber = purchaseOrderNumber;
	}
}
