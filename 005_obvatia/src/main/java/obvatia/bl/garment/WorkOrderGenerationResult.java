/*
 * Holds what a work-order generation run yields: an error message and a list of work orders, kept
 * as two independent fields that stay null until set. Nothing here checks that one excludes the
 * other.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

import java.util.List;

public class WorkOrderGenerationResult extends PersistentObject {

    private String errorMessage;
    private List<WorkOrder> workOrderList;

    public WorkOrderGenerationResult() {
        this(-1);
    }

    public WorkOrderGenerationResult(long id) {
        super(id);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public List<WorkOrder> getWorkOrderList() {
        return workOrderList;
    }

    public void setWorkOrderList(List<WorkOrder> workOrderList) {
        this.workOrderList = workOrderList;
    }
}
