package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class ActiveStockLocationContent extends PersistentObject {

	public ActiveStockLocationContent() {
		this(-1);
	}

	public ActiveStockLocationContent(long id) {
		super(id);
	}
}
