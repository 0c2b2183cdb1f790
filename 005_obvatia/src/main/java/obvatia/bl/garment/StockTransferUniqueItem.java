/*
 * Ties one individually identified item, by its primaryId string, to a transfer header and a
 * transfer line. Since StockTransferLine has no header field, this object is the only one shown
 * that relates a line to its header, and the two references are set independently, so they match
 * only if the caller makes them match.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class StockTransferUniqueItem extends PersistentObject {

    private StockTransferHeader stockTransferHeader;
    private StockTransferLine stockTransferLine;
    private String primaryId;

    public StockTransferUniqueItem() {
        this(-1);
    }

    public StockTransferUniqueItem(long id) {
        super(id);
    }

    public StockTransferHeader getStockTransferHeader() {
        return stockTransferHeader;
    }

    public void setStockTransferHeader(StockTransferHeader stockTransferHeader) {
        this.stockTransferHeader = stockTransferHeader;
    }

    public StockTransferLine getStockTransferLine() {
        return stockTransferLine;
    }

    public void setStockTransferLine(StockTransferLine stockTransferLine) {
        this.stockTransferLine = stockTransferLine;
    }

    public String getPrimaryId() {
        return primaryId;
    }

    public void setPrimaryId(String primaryId) {
        this.primaryId = primaryId;
    }
}
