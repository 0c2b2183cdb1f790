/*
 * Pairs two long counts, physical stock and reserved stock, behind getters and setters. No
 * difference or available figure is computed, and both counts read 0 until set.
 */
package obvatia.bl.garment;

import java.io.Serializable;

public class DTOPhysicalStockAndReservedStock implements Serializable {

    private long physicalStock;
    private long reservedStock;

    public long getPhysicalStock() {
        return physicalStock;
    }

    public void setPhysicalStock(long physicalStock) {
        this.physicalStock = physicalStock;
    }

    public long getReservedStock() {
        return reservedStock;
    }

    public void setReservedStock(long reservedStock) {
        this.reservedStock = reservedStock;
    }
}
