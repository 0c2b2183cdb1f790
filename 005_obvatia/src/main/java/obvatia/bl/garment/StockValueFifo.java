package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class StockValueFifo extends PersistentObject {

    private int origin;
    private double pieceValue;
    private int purchaseOrderNumber;
    private int qtyActualStock;
    private int quantity;
    private StockReservationPerGrade stockReservationPerGrade;
    private Date transactionDate;
    private int transactionType;

    public StockValueFifo() {
        this(-1);
    }

    public StockValueFifo(long id) {
        super(id);
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public double getPieceValue() {
        return pieceValue;
    }

    public void setPieceValue(double pieceValue) {
        this.pieceValue = pieceValue;
    }

    public int getPurchaseOrderNumber() {
        return purchaseOrderNumber;
    }

    public int getQtyActualStock() {
        return qtyActualStock;
    }

    public void setQtyActualStock(int qtyActualStock) {
        this.qtyActualStock = qtyActualStock;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
        this.stockReservationPerGrade = stockReservationPerGrade;
    }

    public void setTransactionDate(Date transactionDate) {
        this.transactionDate = transactionDate;
    }

    public void setTransactionType(int transactionType) {
        this.transactionType = transactionType;
    }
}
