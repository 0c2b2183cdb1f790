/*
 * General service-event price that adds an int type code and a last-active-defined flag to
 * GenericPrice.
 */
package obvatia.bl.customer.serviceevent;

import obvatia.bl.customer.GenericPrice;

public class GeneralServiceEventPrice extends GenericPrice {

	public GeneralServiceEventPrice() {
		this(-1);
	}

	public GeneralServiceEventPrice(long id) {
		super(id);
	}

	private int type;
	/**
	 * A plain flag; nothing here keeps it true for only one price.
	 */
	private boolean lastActiveDefinedPrice;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isLastActiveDefinedPrice() {
		return lastActiveDefinedPrice;
	}

	public void setLastActiveDefinedPrice(boolean lastActiveDefinedPrice) {
		this.lastActiveDefinedPrice = lastActiveDefinedPrice;
	}
}
