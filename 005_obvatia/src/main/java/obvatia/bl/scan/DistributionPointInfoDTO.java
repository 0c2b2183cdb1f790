package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class DistributionPointInfoDTO extends PersistentObject {

	private long customerID;
	private long deliveryPointID;

	public DistributionPointInfoDTO() {
		this(-1);
	}

	public DistributionPointInfoDTO(long id) {
		super(id);
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public void setDeliveryPointID(long deliveryPointID) {
		this.deliveryPointID = deliveryPointID;
	}
}
