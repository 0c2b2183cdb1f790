/*
 * Ties a reservation record to a single StockReservationPerGrade reference, which stays null until
 * setStockReservationPerGrade is called. The no-argument constructor passes -1 as the id.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class WorkOrderLineReservation extends PersistentObject {

    private StockReservationPerGrade stockReservationPerGrade;

    public WorkOrderLineReservation() {
        this(-1);
    }

    public WorkOrderLineReservation(long id) {
        super(id);
    }

    public StockReservationPerGrade getStockReservationPerGrade() {
        return stockReservationPerGrade;
    }

    public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
        this.stockReservationPerGrade = stockReservationPerGrade;
    }
}
