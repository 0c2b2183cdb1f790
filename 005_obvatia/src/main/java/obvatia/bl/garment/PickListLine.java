package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class PickListLine extends PersistentObject {

    private boolean confirmedCompletely;
    private int qtyPicked;
    private int qtyToPick;
    private StockReservationPerGrade stockReservationPerGrade;

    public PickListLine() {
        this(-1);
    }

    public PickListLine(long id) {
        super(id);
    }

    public void setConfirmedCompletely(boolean confirmedCompletely) {
        this.confirmedCompletely = confirmedCompletely;
    }

    public int getQtyPicked() {
        return qtyPicked;
    }

    public int getQtyToPick() {
        return qtyToPick;
    }

    public StockReservationPerGrade getStockReservationPerGrade() {
        return stockReservationPerGrade;
    }
}
