/*
 * Holds one product and size, referenced by raw ids rather than objects, together with a packing
 * note line quantity.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class TruckReplenishmentProduct extends PersistentObject {

	/**
	 * The ids and the quantity start at 0 and 0 is not rejected, so an unset row cannot be told
	 * apart from one whose quantity is 0.
	 */
	private int packingNoteLineQty;
	private long productID;
	private long sizeDefinitionID;

	public TruckReplenishmentProduct() {
		this(-1);
	}

	public TruckReplenishmentProduct(long id) {
		super(id);
	}

	public int getPackingNoteLineQty() {
		return packingNoteLineQty;
	}

	public long getProductID() {
		return productID;
	}

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public void setPackingNoteLineQty(int packingNoteLineQty) {
		this.packingNoteLineQty = packingNoteLineQty;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public void setSizeDefinitionID(long sizeDefinitionID) {
		this.sizeDefinitionID = sizeDefinitionID;
	}
}
