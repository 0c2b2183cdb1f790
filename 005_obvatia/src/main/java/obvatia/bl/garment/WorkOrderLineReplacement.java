package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.scan.UniqueItemLink;

public class WorkOrderLineReplacement extends PersistentObject {

    private UniqueItemLink replacementUniqueitemLink;
    private WorkOrderLine workOrderLine;

    public WorkOrderLineReplacement() {
        this(-1);
    }

    public WorkOrderLineReplacement(long id) {
        super(id);
    }

    public void setReplacementUniqueitemLink(UniqueItemLink replacementUniqueitemLink) {
        this.replacementUniqueitemLink = replacementUniqueitemLink;
    }

    public void setWorkOrderLine(WorkOrderLine workOrderLine) {
        this.workOrderLine = workOrderLine;
    }
}
