/*
 * Pairs a distribution point with a billing Stop, storing both references as given with no checks.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;

public class ContainersPerStop extends PersistentObject {

	private DistributionPoint distributionPoint;
	private Stop stop;

	public ContainersPerStop() {
		// Passes -1 as the id to PersistentObject.
		this(-1);
	}

	public ContainersPerStop(long id) {
		super(id);
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public Stop getStop() {
		return stop;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}
}
