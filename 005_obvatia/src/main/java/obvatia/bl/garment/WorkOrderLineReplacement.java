/*
 * Records a replacement on a work order line by pairing two unique item links with the work order
 * line they belong to. One link is held as uniqueItemLink and the other as
 * replacementUniqueitemLink. The class has plain getters and setters and no checks.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.scan.UniqueItemLink;

public class WorkOrderLineReplacement extends PersistentObject {

    /**
     * A field distinct from uniqueItemLink. Nothing here stops both fields from pointing at the
     * same link object, and either may be null.
     */
    private UniqueItemLink replacementUniqueitemLink;
    private WorkOrderLine workOrderLine;
    private UniqueItemLink uniqueItemLink;

    public WorkOrderLineReplacement() {
        this(-1);
    }

    public WorkOrderLineReplacement(long id) {
        super(id);
    }

    public UniqueItemLink getReplacementUniqueitemLink() {
        return replacementUniqueitemLink;
    }

    public void setReplacementUniqueitemLink(UniqueItemLink replacementUniqueitemLink) {
        this.replacementUniqueitemLink = replacementUniqueitemLink;
    }

    public WorkOrderLine getWorkOrderLine() {
        return workOrderLine;
    }

    public void setWorkOrderLine(WorkOrderLine workOrderLine) {
        this.workOrderLine = workOrderLine;
    }

    public UniqueItemLink getUniqueItemLink() {
        return uniqueItemLink;
    }

    public void setUniqueItemLink(UniqueItemLink uniqueItemLink) {
        this.uniqueItemLink = uniqueItemLink;
    }
}
