package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class StockCountScheduleMobileDevice extends PersistentObject {

	public StockCountScheduleMobileDevice() {
		this(-1);
	}

	public StockCountScheduleMobileDevice(long id) {
		super(id);
	}
}
