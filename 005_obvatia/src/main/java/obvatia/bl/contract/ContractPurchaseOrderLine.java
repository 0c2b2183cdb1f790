package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractPurchaseOrderLine extends PersistentObject {

	public ContractPurchaseOrderLine() {
		this(-1);
	}

	public ContractPurchaseOrderLine(long id) {
		super(id);
	}

	private String price;
	private String quantity;
	private int lineNumber;

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}
}
