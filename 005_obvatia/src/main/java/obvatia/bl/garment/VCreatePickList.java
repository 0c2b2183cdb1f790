/*
 * Pairs a StockReservationPerGrade with an int stockType; both are stored as given, null and 0
 * until set, and the class attaches no meaning to stockType values.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class VCreatePickList extends PersistentObject {

    private StockReservationPerGrade stockReservationPerGrade;
    private int stockType;

    public VCreatePickList() {
        this(-1);
    }

    public VCreatePickList(long id) {
        super(id);
    }

    public StockReservationPerGrade getStockReservationPerGrade() {
        return stockReservationPerGrade;
    }

    public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
        this.stockReservationPerGrade = stockReservationPerGrade;
    }

    public int getStockType() {
        return stockType;
    }

    public void setStockType(int stockType) {
        this.stockType = stockType;
    }
}
