package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class StockTransferUniqueItem extends PersistentObject {

    private StockTransferHeader stockTransferHeader;
    private StockTransferLine stockTransferLine;

    public StockTransferUniqueItem() {
        this(-1);
    }

    public StockTransferUniqueItem(long id) {
        super(id);
    }

    public void setStockTransferHeader(StockTransferHeader stockTransferHeader) {
        this.stockTransferHeader = stockTransferHeader;
    }

    public void setStockTransferLine(StockTransferLine stockTransferLine) {
        this.stockTransferLine = stockTransferLine;
    }
}
