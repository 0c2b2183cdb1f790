package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class StockroomsPerReasonCode extends PersistentObject {

    private StockRoom defaultStockRoom;
    private boolean fixedStockRoom;

    public StockroomsPerReasonCode() {
        this(-1);
    }

    public StockroomsPerReasonCode(long id) {
        super(id);
    }

    public StockRoom getDefaultStockRoom() {
        return defaultStockRoom;
    }

    public void setDefaultStockRoom(StockRoom defaultStockRoom) {
        this.defaultStockRoom = defaultStockRoom;
    }

    public boolean isFixedStockRoom() {
        return fixedStockRoom;
    }

    public void setFixedStockRoom(boolean fixedStockRoom) {
        this.fixedStockRoom = fixedStockRoom;
    }
}
