/*
 * Pairs a replenishment quantity with the stock room location it applies to, through plain getters
 * and setters.
 */
package obvatia.dto.garment;

import java.io.Serializable;

public class DTOCheckinMonitorReplenishment implements Serializable {

    /**
     * An int with no range check, so zero or negative values are stored as given.
     */
    private int replenishmentQty;
    private long stockRoomLocationID;

    public int getReplenishmentQty() {
        return replenishmentQty;
    }

    public void setReplenishmentQty(int replenishmentQty) {
        this.replenishmentQty = replenishmentQty;
    }

    public long getStockRoomLocationID() {
        return stockRoomLocationID;
    }

    public void setStockRoomLocationID(long stockRoomLocationID) {
        this.stockRoomLocationID = stockRoomLocationID;
    }
}
