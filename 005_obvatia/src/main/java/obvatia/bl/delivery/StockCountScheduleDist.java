/*
 * Links a distribution point to a StockCountSchedule as an IPOChild row, whose dbFlag is stored
 * and returned as set.
 */
package obvatia.bl.delivery;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;

public class StockCountScheduleDist extends PersistentObject implements IPOChild {

	private DistributionPoint distributionPoint;
	/**
	 * This back-reference is set only through setStockCountSchedule, and adding the row to the
	 * schedule's list does not set it.
	 */
	private StockCountSchedule stockCountSchedule;
	private char dbFlag;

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

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}
}
