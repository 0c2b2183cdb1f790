/*
 * Persistent garment batch. It holds its number, a status code, a delivery day, the id of its
 * workstation and the GarmentBatchSort currently in effect, all as plain fields without checks.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class GarmentBatch extends PersistentObject {

    /**
     * A plain int; no status constants are defined in this class.
     */
    private int batchStatus;
    /**
     * Held as an object reference and replaced whole by its setter; changes made to that sort
     * object show through here.
     */
    private GarmentBatchSort currentGarmentBatchSort;
    private Date deliveryDate;
    private int garmentBatchNumber;
    /**
     * Only the workstation's id is kept, not the object.
     */
    private long workstationID;

    public GarmentBatch() {
        this(-1);
    }

    public GarmentBatch(long id) {
        super(id);
    }

    public int getBatchStatus() {
        return batchStatus;
    }

    public void setBatchStatus(int batchStatus) {
        this.batchStatus = batchStatus;
    }

    public GarmentBatchSort getCurrentGarmentBatchSort() {
        return currentGarmentBatchSort;
    }

    public void setCurrentGarmentBatchSort(GarmentBatchSort currentGarmentBatchSort) {
        this.currentGarmentBatchSort = currentGarmentBatchSort;
    }

    public Date getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public int getGarmentBatchNumber() {
        return garmentBatchNumber;
    }

    public void setGarmentBatchNumber(int garmentBatchNumber) {
        this.garmentBatchNumber = garmentBatchNumber;
    }

    public long getWorkstationID() {
        return workstationID;
    }

    public void setWorkstationID(long workstationID) {
        this.workstationID = workstationID;
    }
}
