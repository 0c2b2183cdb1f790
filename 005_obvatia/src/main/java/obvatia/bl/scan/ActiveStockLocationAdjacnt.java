/*
 * Links a stock location to one adjacent location as a single directed pair; nothing here adds the
 * reverse pair or stops a location being paired with itself.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class ActiveStockLocationAdjacnt extends PersistentObject {

	private ActiveStockLocation activeStockLocation;
	private ActiveStockLocation adjacentLocation;

	public ActiveStockLocationAdjacnt() {
		this(-1);
	}

	public ActiveStockLocationAdjacnt(long id) {
		super(id);
	}

	public ActiveStockLocation getActiveStockLocation() {
		return activeStockLocation;
	}

	public void setActiveStockLocation(ActiveStockLocation activeStockLocation) {
		this.activeStockLocation = activeStockLocation;
	}

	public ActiveStockLocation getAdjacentLocation() {
		return adjacentLocation;
	}

	public void setAdjacentLocation(ActiveStockLocation adjacentLocation) {
		this.adjacentLocation = adjacentLocation;
	}
}
