/*
 * Holds one sales-history record that carries the id it inherits from PersistentObject. Through
 * plain accessors it links a cost center id, a work-order line emblem id, a sales wearer id and an
 * InvoiceLine object.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLine;

public class DTOGarmentSalesHistory extends PersistentObject {

    private long costCenterID;
    private long workOrderLineEmblemId;
    /**
     * Unlike the numeric ids, which read 0 until set, the invoice line is an object reference and
     * stays null until setInvLine runs.
     */
    private InvoiceLine invLine;
    private long salesWearerId;

    /**
     * The no-argument constructor forwards -1 to the id constructor, so both constructors end in
     * the single super(id) call.
     */
    public DTOGarmentSalesHistory() {
        this(-1);
    }

    public DTOGarmentSalesHistory(long id) {
        super(id);
    }

    public long getCostCenterID() {
        return costCenterID;
    }

    public void setCostCenterID(long costCenterID) {
        this.costCenterID = costCenterID;
    }

    public long getWorkOrderLineEmblemId() {
        return workOrderLineEmblemId;
    }

    public void setWorkOrderLineEmblemId(long workOrderLineEmblemId) {
        this.workOrderLineEmblemId = workOrderLineEmblemId;
    }

    public InvoiceLine getInvLine() {
        return invLine;
    }

    public void setInvLine(InvoiceLine invLine) {
        this.invLine = invLine;
    }

    public long getSalesWearerId() {
        return salesWearerId;
    }

    public void setSalesWearerId(long salesWearerId) {
        this.salesWearerId = salesWearerId;
    }
}
