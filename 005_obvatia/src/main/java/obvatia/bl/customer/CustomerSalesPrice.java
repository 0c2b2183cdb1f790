/*
 * Sales price built on GenericPrice and marked IPOChild. It adds an int volume with no range check
 * that is 0 until set.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
public class CustomerSalesPrice extends GenericPrice implements IPOChild {

	public CustomerSalesPrice() {
		this(-1);
	}

	public CustomerSalesPrice(long id) {
		super(id);
	}

	private int volume;

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}
}
