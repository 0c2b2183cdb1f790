/*
 * Records a quantity taken out of service against one StockReservationPerGrade, with a ReasonCode
 * that gives the reason.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.ReasonCode;

public class OutOfServiceProduct extends PersistentObject {
    private StockReservationPerGrade stockReservationPerGrade;
    /**
     * A plain int with no check, so zero or negative values are stored as given; it defaults to 0.
     */
    private int quantity;
    /**
     * Null until set; nothing here requires a reason before the quantity is recorded.
     */
    private ReasonCode reasonCode;

    public OutOfServiceProduct() {
        this(-1);
    }

    public OutOfServiceProduct(long id) {
        super(id);
    }

    public StockReservationPerGrade getStockReservationPerGrade() {
        return stockReservationPerGrade;
    }

    public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
        this.stockReservationPerGrade = stockReservationPerGrade;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public ReasonCode getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(ReasonCode reasonCode) {
        this.reasonCode = reasonCode;
    }
}
