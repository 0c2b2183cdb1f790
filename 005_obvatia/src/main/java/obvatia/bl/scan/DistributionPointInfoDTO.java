/*
 * Holds the persistent id inherited from PersistentObject plus three long ids for a customer, a
 * delivery point and a distribution point. The no-argument constructor passes -1 as that id, and
 * each long field reads 0 until set.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class DistributionPointInfoDTO extends PersistentObject {

	private long customerID;
	private long deliveryPointID;
	private long distributionPointID;

	public DistributionPointInfoDTO() {
		this(-1);
	}

	public DistributionPointInfoDTO(long id) {
		super(id);
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public void setDeliveryPointID(long deliveryPointID) {
		this.deliveryPointID = deliveryPointID;
	}

	public long getDistributionPointID() {
		return distributionPointID;
	}

	public void setDistributionPointID(long distributionPointID) {
		this.distributionPointID = distributionPointID;
	}
}
