/*
 * Adds one integer price component to GenericPrice; the price, dates, product links and everything
 * else are inherited.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
public class GeneralBgProtectionPrice extends GenericPrice implements IPOChild {

	public GeneralBgProtectionPrice() {
		this(-1);
	}

	public GeneralBgProtectionPrice(long id) {
		super(id);
	}

	private int priceComponent;

	public void setPriceComponent(int priceComponent) {
		this.priceComponent = priceComponent;
	}

	public int getPriceComponent() {
		return priceComponent;
	}
}
