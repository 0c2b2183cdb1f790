/*
 * Links two WorkOrder references under the roles parent and child. Both start null, and nothing
 * here checks that they differ or that either one is set.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class WorkOrderSplit extends PersistentObject {

    private WorkOrder childWorkOrder;
    private WorkOrder parentWorkOrder;

    public WorkOrderSplit() {
        this(-1);
    }

    public WorkOrderSplit(long id) {
        super(id);
    }

    public WorkOrder getChildWorkOrder() {
        return childWorkOrder;
    }

    public void setChildWorkOrder(WorkOrder childWorkOrder) {
        this.childWorkOrder = childWorkOrder;
    }

    public WorkOrder getParentWorkOrder() {
        return parentWorkOrder;
    }

    public void setParentWorkOrder(WorkOrder parentWorkOrder) {
        this.parentWorkOrder = parentWorkOrder;
    }
}
