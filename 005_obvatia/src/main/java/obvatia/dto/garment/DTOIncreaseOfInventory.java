/*
 * Records an inventory increase for one wearer inventory on one work order line, keeping previous
 * and next values side by side. Changes per week and maximum inventory each come as a previous and
 * next pair, while circulating inventory has only a previous value.
 */
package obvatia.dto.garment;

import java.io.Serializable;

public class DTOIncreaseOfInventory implements Serializable {

    /**
     * Both values of each pair are stored and no difference is computed; for previous 10 and next
     * 14 the increase of 4 is left to the caller.
     */
    private int nextChangesPerWeek;
    private int nextMaxInventory;
    private int previousChangesPerWeek;
    private int previousCircInventory;
    private int previousMaxInventory;
    /**
     * These two long ids tie the record to its wearer inventory and work order line; both are zero
     * until set.
     */
    private long wearerInventoryID;
    private long workOrderLineID;

    public int getNextChangesPerWeek() {
        return nextChangesPerWeek;
    }

    public void setNextChangesPerWeek(int nextChangesPerWeek) {
        this.nextChangesPerWeek = nextChangesPerWeek;
    }

    public int getNextMaxInventory() {
        return nextMaxInventory;
    }

    public void setNextMaxInventory(int nextMaxInventory) {
        this.nextMaxInventory = nextMaxInventory;
    }

    public int getPreviousChangesPerWeek() {
        return previousChangesPerWeek;
    }

    public void setPreviousChangesPerWeek(int previousChangesPerWeek) {
        this.previousChangesPerWeek = previousChangesPerWeek;
    }

    public int getPreviousCircInventory() {
        return previousCircInventory;
    }

    public void setPreviousCircInventory(int previousCircInventory) {
        this.previousCircInventory = previousCircInventory;
    }

    public int getPreviousMaxInventory() {
        return previousMaxInventory;
    }

    public void setPreviousMaxInventory(int previousMaxInventory) {
        this.previousMaxInventory = previousMaxInventory;
    }

    public long getWearerInventoryID() {
        return wearerInventoryID;
    }

    public void setWearerInventoryID(long wearerInventoryID) {
        this.wearerInventoryID = wearerInventoryID;
    }

    public long getWorkOrderLineID() {
        return workOrderLineID;
    }

    public void setWorkOrderLineID(long workOrderLineID) {
        this.workOrderLineID = workOrderLineID;
    }
}
