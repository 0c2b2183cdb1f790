/*
 * Holds one numbered detail entry of a packing note line: an item number, free-text instructions,
 * a quantity and a back-reference to the owning PackingNoteLine. Each accessor only stores or
 * returns its field, and setPackingNoteLine does not add the entry to that line's details list.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class PackingNoteLineDetails extends PersistentObject {

	private int itemNumber;
	private String instructions;
	private int quantity;
	private PackingNoteLine packingNoteLine;

	public PackingNoteLineDetails() {
		this(-1);
	}

	public PackingNoteLineDetails(long id) {
		super(id);
	}

	public int getItemNumber() {
		return itemNumber;
	}

	public void setInstructions(String instructions) {
		this.instructions = instructions;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setPackingNoteLine(PackingNoteLine packingNoteLine) {
		this.packingNoteLine = packingNoteLine;
	}

	public void setItemNumber(int itemNumber) {
		this.itemNumber = itemNumber;
	}

	public String getInstructions() {
		return instructions;
	}

	public int getQuantity() {
		return quantity;
	}

	public PackingNoteLine getPackingNoteLine() {
		return packingNoteLine;
	}
}
