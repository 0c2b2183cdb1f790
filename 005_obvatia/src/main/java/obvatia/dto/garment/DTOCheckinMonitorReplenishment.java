package obvatia.dto.garment;

import java.io.Serializable;

public class DTOCheckinMonitorReplenishment implements Serializable {

    private int replenishmentQty;

    public int getReplenishmentQty() {
        return replenishmentQty;
    }

    public void setReplenishmentQty(int replenishmentQty) {
        this.replenishmentQty = replenishmentQty;
    }
}
