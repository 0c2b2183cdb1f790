/*
 * Gathers the keys of one export row as raw long IDs rather than objects: customer, delivery
 * scheme, finishing method, product and size. It also holds a packing sequence number.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class ExportInfoVO extends PersistentObject {

	/**
	 * All ID fields start at 0 until set, and the setters accept any long.
	 */
	private long customerID;
	private long deliverySchemeID;
	private long finMethodID;
	private int packingSequence;
	private long productID;
	private long sizeID;

	public ExportInfoVO() {
		this(-1);
	}

	public ExportInfoVO(long id) {
		super(id);
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public void setDeliverySchemeID(long deliverySchemeID) {
		this.deliverySchemeID = deliverySchemeID;
	}

	public void setFinMethodID(long finMethodID) {
		this.finMethodID = finMethodID;
	}

	public void setPackingSequence(int packingSequence) {
		this.packingSequence = packingSequence;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public void setSizeID(long sizeID) {
		this.sizeID = sizeID;
	}
}
