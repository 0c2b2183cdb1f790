package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class ActiveStockLocationAdjacnt extends PersistentObject {

	public ActiveStockLocationAdjacnt() {
		this(-1);
	}

	public ActiveStockLocationAdjacnt(long id) {
		super(id);
	}
}
