/*
 * One quantity with instructions for a given day and item number of a standard delivery line;
 * StandardDeliveryLine.getAllAmountsDetails(int) selects entries by their dayID.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class StandardDeliveryAmntDetails extends PersistentObject {

	public StandardDeliveryAmntDetails() {
		this(-1);
	}

	public StandardDeliveryAmntDetails(long id) {
		super(id);
	}

	private StandardDeliveryLine standardDeliveryLine;
	/**
	 * A long, so the int day given to getAllAmountsDetails is widened before the comparison.
	 */
	private long dayID;
	private int quantity;
	private int itemNumber;
	private String instructions;

	public void setStandardDeliveryLine(StandardDeliveryLine standardDeliveryLine) {
		this.standardDeliveryLine = standardDeliveryLine;
	}

	public long getDayID() {
		return dayID;
	}

	public void setDayID(long dayID) {
		this.dayID = dayID;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getItemNumber() {
		return itemNumber;
	}

	public String getInstructions() {
		return instructions;
	}

	public void setInstructions(String instructions) {
		this.instructions = instructions;
	}

	public StandardDeliveryAmntDetails(long dayID, int itemNumber) {
		// Calls the no-argument constructor first, so the id is -1, then stores day and item;
		// quantity, instructions and the line are left to the setters.
		this();
		this.dayID = dayID;
		this.itemNumber = itemNumber;
	}

	public StandardDeliveryLine getStandardDeliveryLine() {
		return standardDeliveryLine;
	}

	public void setItemNumber(int itemNumber) {
		this.itemNumber = itemNumber;
	}
}
