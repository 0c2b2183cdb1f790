/*
 * Holds one work order: its id, number, customer, status, reason code and wearer, plus its lines.
 * Only the id and the line list have getters; the other fields are set from Java and reach JSON
 * through Jackson's field access.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class WorkOrderDTO implements Serializable {

    private long id;
    private long workOrderNumber;
    private long customerID;
    private long statusID;
    private long reasonCodeID;
    private long wearerID;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setWorkOrderNumber(long workOrderNumber) {
        this.workOrderNumber = workOrderNumber;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public void setStatusID(long statusID) {
        this.statusID = statusID;
    }

    public void setReasonCodeID(long reasonCodeID) {
        this.reasonCodeID = reasonCodeID;
    }

    public void setWearerID(long wearerID) {
        this.wearerID = wearerID;
    }

    /**
     * Final and created empty with the order, so it is never null; the getter returns the live
     * list, and callers add the lines through it.
     */
    private final List<WorkOrderLineDTO> workOrderLineList = new ArrayList<>();

    public List<WorkOrderLineDTO> getWorkOrderLineList() {
        return workOrderLineList;
    }
}
