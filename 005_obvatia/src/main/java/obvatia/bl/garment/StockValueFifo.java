/*
 * Records one FIFO stock value entry for a reservation line: its origin, piece value, quantities,
 * purchase order number, optional work order and pn numbers, transaction type and date. Two
 * convenience constructors fill every field at once; the shorter one stamps the current time and
 * hands off to the longer one, which builds the record through the id constructor with -1.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class StockValueFifo extends PersistentObject {

    /**
     * origin and transactionType are bare ints; the class defines no constants for them.
     */
    private int origin;
    private double pieceValue;
    private int purchaseOrderNumber;
    /**
     * qtyActualStock and quantity are stored separately, so nothing here reduces qtyActualStock
     * when quantity changes.
     */
    private long qtyActualStock;
    private long quantity;
    private StockReservationPerGrade stockReservationPerGrade;
    private Date transactionDate;
    private int transactionType;
    /**
     * Long wrappers, so null means no number was given, unlike purchaseOrderNumber, a primitive
     * int that defaults to 0.
     */
    private Long workOrderNumber;
    private Long pnNumber;

    public StockValueFifo() {
        this(-1);
    }

    public StockValueFifo(long id) {
        super(id);
    }

    public int getOrigin() {
        return origin;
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

    public void setPurchaseOrderNumber(int purchaseOrderNumber) {
        this.purchaseOrderNumber = purchaseOrderNumber;
    }

    public long getQtyActualStock() {
        return qtyActualStock;
    }

    public void setQtyActualStock(long qtyActualStock) {
        this.qtyActualStock = qtyActualStock;
    }

    public long getQuantity() {
        return quantity;
    }

    public void setQuantity(long quantity) {
        this.quantity = quantity;
    }

    public StockReservationPerGrade getStockReservationPerGrade() {
        return stockReservationPerGrade;
    }

    public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
        this.stockReservationPerGrade = stockReservationPerGrade;
    }

    public Date getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(Date transactionDate) {
        this.transactionDate = transactionDate;
    }

    public int getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(int transactionType) {
        this.transactionType = transactionType;
    }

    public Long getWorkOrderNumber() {
        return workOrderNumber;
    }

    public void setWorkOrderNumber(Long workOrderNumber) {
        this.workOrderNumber = workOrderNumber;
    }

    public Long getPnNumber() {
        return pnNumber;
    }

    public void setPnNumber(Long pnNumber) {
        this.pnNumber = pnNumber;
    }

    /**
     * A FIFO stock value record of the given transaction type (2 for a decrease), dated today.
     */
    public StockValueFifo(StockReservationPerGrade stockReservationPerGrade, int transactionType, int origin, double pieceValue,
            long quantity, int qtyActualStock, int purchaseOrderNumber, Long workOrderNumber, Long pnNumber) {
        // Passes System.currentTimeMillis() as the last argument, so the date comes from the clock
        // at the moment of construction.
        this(stockReservationPerGrade, transactionType, origin, pieceValue, quantity, qtyActualStock, purchaseOrderNumber,
                workOrderNumber, pnNumber, System.currentTimeMillis());
    }

    /**
     * As above, dated transactionDate (milliseconds).
     */
    public StockValueFifo(StockReservationPerGrade stockReservationPerGrade, int transactionType, int origin, double pieceValue,
            long quantity, int qtyActualStock, int purchaseOrderNumber, Long workOrderNumber, Long pnNumber, long transactionDate) {
        // Starts from the id constructor so PersistentObject receives -1 before the fields are
        // set.
        this(-1);
        this.stockReservationPerGrade = stockReservationPerGrade;
        this.transactionType = transactionType;
        this.origin = origin;
        this.pieceValue = pieceValue;
        this.quantity = (int) quantity;
        // The int argument widens to the long field without loss.
        this.qtyActualStock = qtyActualStock;
        this.purchaseOrderNumber = purchaseOrderNumber;
        this.workOrderNumber = workOrderNumber;
        this.pnNumber = pnNumber;
        // java.sql.Date keeps the given millisecond value, so the clock value passed by the
        // shorter constructor becomes the transaction date.
        this.transactionDate = new Date(transactionDate);
    }
}
