package obvatia.rest.client.entities;

import obvatia.entities.billing.SoilCountLineNonConf;

/**
 * Client-side data holder for a SoilCountLineNonConf: a quantity rejected for one reject reason.
 */
public class SoilCountLineNonConfResource extends PersistentResource<SoilCountLineNonConf> {

	/**
	 * The reject reason is held by ID only, and quantity has no lower bound here.
	 */
	private int quantity;
	private long rejectReasonID;

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public long getRejectReasonID() {
		return rejectReasonID;
	}

	public void setRejectReasonID(long rejectReasonID) {
		this.rejectReasonID = rejectReasonID;
	}
}
