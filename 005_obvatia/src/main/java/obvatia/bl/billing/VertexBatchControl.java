/*
 * Persistent record of a batch run: batch ID, integer status, plant ID, a distribution switch and
 * the invoice ID kept under faillingInvoiceID. Construction applies fillDefaultValues, so a new
 * record has every field zero or false.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class VertexBatchControl extends PersistentObject {
    private long batchID;
    private int batchStatus;
    private boolean distributionBatch;
    private long faillingInvoiceID;
    private long plantID;

    public VertexBatchControl() {
        this(-1);
    }

    public VertexBatchControl(long id) {
        super(id);
        fillDefaultValues();
    }

    public long getBatchID() {
        return batchID;
    }

    public void setBatchID(long batchID) {
        this.batchID = batchID;
    }

    public int getBatchStatus() {
        return batchStatus;
    }

    public void setBatchStatus(int batchStatus) {
        this.batchStatus = batchStatus;
    }

    public boolean isDistributionBatch() {
        return distributionBatch;
    }

    public void setDistributionBatch(boolean distributionBatch) {
        this.distributionBatch = distributionBatch;
    }

    public long getFaillingInvoiceID() {
        return faillingInvoiceID;
    }

    public void setFaillingInvoiceID(long faillingInvoiceID) {
        this.faillingInvoiceID = faillingInvoiceID;
    }

    public long getPlantID() {
        return plantID;
    }

    public void setPlantID(long plantID) {
        this.plantID = plantID;
    }

    /**
     * Touches only the fields declared here and calls no superclass method. Calling it later also
     * zeroes batchID and plantID, so the record no longer points at its batch or plant.
     */
    public void fillDefaultValues() {
        batchID = 0;
        batchStatus = 0;
        distributionBatch = false;
        faillingInvoiceID = 0;
        plantID = 0;
    }
}
