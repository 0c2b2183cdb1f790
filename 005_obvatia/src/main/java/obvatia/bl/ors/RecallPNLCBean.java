/*
 * Carries the numeric ids of a product, a size, an fm and a pnl, together with an amount and a
 * system user value. All are primitives with plain getters and setters.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;

public class RecallPNLCBean extends PersistentObject {

	/**
	 * Primitive fields start at 0, so an unset amount or id reads as 0 rather than null.
	 */
	private int amount;
	private long fmID;
	private long pnlID;
	private long productID;
	private long sizeID;
	/**
	 * Held as a long value rather than as an object reference.
	 */
	private long systemUser;

	public RecallPNLCBean() {
		this(-1);
	}

	public RecallPNLCBean(long id) {
		super(id);
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public long getFmID() {
		return fmID;
	}

	public void setFmID(long fmID) {
		this.fmID = fmID;
	}

	public long getPnlID() {
		return pnlID;
	}

	public void setPnlID(long pnlID) {
		this.pnlID = pnlID;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public long getSizeID() {
		return sizeID;
	}

	public void setSizeID(long sizeID) {
		this.sizeID = sizeID;
	}

	public long getSystemUser() {
		return systemUser;
	}

	public void setSystemUser(long systemUser) {
		this.systemUser = systemUser;
	}
}
