/*
 * Extends GenericPrice with one int price component and marks it an IPOChild; both constructors
 * reach GenericPrice through the id form.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
public class CustomerBgProtectionPrice extends GenericPrice implements IPOChild {

	public CustomerBgProtectionPrice() {
		this(-1);
	}

	public CustomerBgProtectionPrice(long id) {
		super(id);
	}

	private int priceComponent;

	public int getPriceComponent() {
		return priceComponent;
	}

	public void setPriceComponent(int priceComponent) {
		this.priceComponent = priceComponent;
	}
}
