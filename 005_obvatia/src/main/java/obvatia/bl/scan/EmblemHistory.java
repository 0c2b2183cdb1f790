package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.GarmentSalesHistory;

public class EmblemHistory extends PersistentObject {

	private DistributionPoint distributionPoint;
	private GarmentSalesHistory garmentSalesHistory;

	public EmblemHistory() {
		this(-1);
	}

	public EmblemHistory(long id) {
		super(id);
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setGarmentSalesHistory(GarmentSalesHistory garmentSalesHistory) {
		this.garmentSalesHistory = garmentSalesHistory;
	}
}
