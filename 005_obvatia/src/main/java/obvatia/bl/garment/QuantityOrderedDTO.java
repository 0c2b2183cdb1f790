package obvatia.bl.garment;

import java.io.Serializable;

/**
 * Unlike the other classes here it has no id, and starts with all three counts at 0.
 */
public class QuantityOrderedDTO implements Serializable {

    private int quantityInCirculation;
    private int maxInventory;
    private int quantityOrdered;

    public int getQuantityInCirculation() {
        return quantityInCirculation;
    }

    public void setQuantityInCirculation(int quantityInCirculation) {
        this.quantityInCirculation = quantityInCirculation;
    }

    public int getMaxInventory() {
        return maxInventory;
    }

    public void setMaxInventory(int maxInventory) {
        this.maxInventory = maxInventory;
    }

    public int getQuantityOrdered() {
        return quantityOrdered;
    }

    public void setQuantityOrdered(int quantityOrdered) {
        this.quantityOrdered = quantityOrdered;
    }

    /**
     * True while the open ordered quantity stays below the limit: the maximum inventory when the
     * inventory is increased or the plant makes circulation equal to the maximum
     * (MAKECIRC=MAXONCHANGEMAX = 1), otherwise the quantity in circulation. With ignoreOrdered the
     * open orders are not counted.
     */
    public boolean canBeOrdered(boolean increase, int makeCircEqualToMaxOnChangeMax, boolean ignoreOrdered) {
        int limit = (increase || makeCircEqualToMaxOnChangeMax == 1) ? maxInventory : quantityInCirculation;
        // With ignoreOrdered the test becomes 0 < limit. It then fails only when the limit is zero
        // or negative.
        int ordered = ignoreOrdered ? 0 : quantityOrdered;
        // Example: max 10, circulation 8, ordered 8. With increase true this gives 8 < 10, true;
        // otherwise 8 < 8, false.
        return ordered < limit;
    }
}
