/*
 * Persistent record of a quantity picked from one stock room location. It holds only that int
 * count and the StockRoomLocation reference.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class PickListLineLocation extends PersistentObject {

    /**
     * Starts at 0 and is not tied to PickListLine.qtyPicked here.
     */
    private int qtyPicked;
    private StockRoomLocation stockRoomLocation;

    public PickListLineLocation() {
        this(-1);
    }

    public PickListLineLocation(long id) {
        super(id);
    }

    public int getQtyPicked() {
        return qtyPicked;
    }

    public void setQtyPicked(int qtyPicked) {
        this.qtyPicked = qtyPicked;
    }

    public StockRoomLocation getStockRoomLocation() {
        return stockRoomLocation;
    }

    public void setStockRoomLocation(StockRoomLocation stockRoomLocation) {
        this.stockRoomLocation = stockRoomLocation;
    }
}
