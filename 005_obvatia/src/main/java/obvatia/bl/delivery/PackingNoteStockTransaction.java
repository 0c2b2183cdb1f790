/*
 * Pairs a quantity with the packing note line it belongs to, holding the line by object reference;
 * both are set and read through plain accessors that do no validation.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class PackingNoteStockTransaction extends PersistentObject {

	private PackingNoteLine packingNoteLine;
	private int quantity;

	public PackingNoteStockTransaction() {
		this(-1);
	}

	public PackingNoteStockTransaction(long id) {
		super(id);
	}

	public void setPackingNoteLine(PackingNoteLine packingNoteLine) {
		this.packingNoteLine = packingNoteLine;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public PackingNoteLine getPackingNoteLine() {
		return packingNoteLine;
	}

	public int getQuantity() {
		return quantity;
	}
}
