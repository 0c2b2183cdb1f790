/*
 * Persistent line of a pick list: how many units of a grade reservation to pick, how many were
 * picked, and whether the line is confirmed completely. It points to its PickList and its
 * StockReservationPerGrade, and PickListStockTransaction in turn points to a line.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class PickListLine extends PersistentObject {

    /**
     * Not derived from the quantities: qtyPicked equal to qtyToPick does not set it, so callers
     * must keep it in step.
     */
    private boolean confirmedCompletely;
    private int qtyPicked;
    /**
     * The quantities are ints with no bounds check, so a negative or over-picked value is stored
     * as given.
     */
    private int qtyToPick;
    private StockReservationPerGrade stockReservationPerGrade;
    private PickList pickList;
    private int stockType;

    public PickListLine() {
        this(-1);
    }

    public PickListLine(long id) {
        super(id);
    }

    public boolean isConfirmedCompletely() {
        return confirmedCompletely;
    }

    public void setConfirmedCompletely(boolean confirmedCompletely) {
        this.confirmedCompletely = confirmedCompletely;
    }

    public int getQtyPicked() {
        return qtyPicked;
    }

    public void setQtyPicked(int qtyPicked) {
        this.qtyPicked = qtyPicked;
    }

    public int getQtyToPick() {
        return qtyToPick;
    }

    public void setQtyToPick(int qtyToPick) {
        this.qtyToPick = qtyToPick;
    }

    public StockReservationPerGrade getStockReservationPerGrade() {
        return stockReservationPerGrade;
    }

    public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
        this.stockReservationPerGrade = stockReservationPerGrade;
    }

    public PickList getPickList() {
        return pickList;
    }

    public void setPickList(PickList pickList) {
        this.pickList = pickList;
    }

    public int getStockType() {
        return stockType;
    }

    public void setStockType(int stockType) {
        this.stockType = stockType;
    }
}
