package obvatia.bl.delivery;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class StockCountScheduleMobileDevice extends PersistentObject implements IPOChild {

	private char dbFlag;

	public StockCountScheduleMobileDevice() {
		this(-1);
	}

	public StockCountScheduleMobileDevice(long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
