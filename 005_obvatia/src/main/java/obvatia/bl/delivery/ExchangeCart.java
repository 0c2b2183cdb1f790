/*
 * Ties a cart record to one distribution point. The cycle, delivery stop, replacement and schedule
 * records in this package point back to it through their exchangeCart field.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;

public class ExchangeCart extends PersistentObject {

	private DistributionPoint distributionPoint;

	public ExchangeCart() {
		this(-1);
	}

	public ExchangeCart(long id) {
		super(id);
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}
}
