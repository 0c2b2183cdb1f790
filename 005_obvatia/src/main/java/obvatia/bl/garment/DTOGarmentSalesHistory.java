package obvatia.bl.garment;

import java.io.Serializable;

public class DTOGarmentSalesHistory implements Serializable {

    private long costCenterID;
    private long ID;
    private long workOrderLineEmblemId;

    public long getCostCenterID() {
        return costCenterID;
    }

    public long getID() {
        return ID;
    }

    public long getWorkOrderLineEmblemId() {
        return workOrderLineEmblemId;
    }

    public void setWorkOrderLineEmblemId(long workOrderLineEmblemId) {
        this.workOrderLineEmblemId = workOrderLineEmblemId;
    }
}
