/*
 * GenericPrice variant that adds an integer volume, zero by default, alongside the inherited
 * price, dates and product fields.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
public class GeneralSalesPrice extends GenericPrice implements IPOChild {

	public GeneralSalesPrice() {
		this(-1);
	}

	public GeneralSalesPrice(long id) {
		super(id);
	}

	private int volume;

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public int getVolume() {
		return volume;
	}
}
