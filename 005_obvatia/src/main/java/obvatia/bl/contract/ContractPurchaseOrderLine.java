/*
 * Line of a purchase order holding its price, quantity, line number and a reference back to its
 * ContractPurchaseOrder.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractPurchaseOrderLine extends PersistentObject {

	/**
	 * Back reference, null until set; ContractPurchaseOrder keeps no list of its lines, so the
	 * link runs one way only.
	 */
	private ContractPurchaseOrder contractPurchaseOrder;

	public ContractPurchaseOrderLine() {
		this(-1);
	}

	public ContractPurchaseOrderLine(long id) {
		super(id);
	}

	/**
	 * price is a double and quantity an int; no line total is computed here.
	 */
	private double price;
	private int quantity;
	private int lineNumber;

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}

	public ContractPurchaseOrder getContractPurchaseOrder() {
		return contractPurchaseOrder;
	}

	public void setContractPurchaseOrder(ContractPurchaseOrder contractPurchaseOrder) {
		this.contractPurchaseOrder = contractPurchaseOrder;
	}
}
