package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;

public class StockCountScheduleDist extends PersistentObject {

	private DistributionPoint distributionPoint;
	private StockCountSchedule stockCountSchedule;

	public StockCountScheduleDist() {
		this(-1);
	}

	public StockCountScheduleDist(long id) {
		super(id);
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public StockCountSchedule getStockCountSchedule() {
		return stockCountSchedule;
	}

	public void setStockCountSchedule(StockCountSchedule stockCountSchedule) {
		this.stockCountSchedule = stockCountSchedule;
	}
}
