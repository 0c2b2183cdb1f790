/*
 * Reports the result of generating work orders: the resulting ids, a sent flag and a message, all
 * set by the constructor and changeable through setters.
 */
package obvatia.dto.garment;

import java.io.Serializable;
import java.util.List;

public class DTOWorkOrderGenerationInfoForWeb implements Serializable {

    private List<Long> workOrderIDs;
    private boolean sent;
    private String message;

    public DTOWorkOrderGenerationInfoForWeb(List<Long> workOrderIDs, boolean sent, String message) {
        // Keeps the caller's list itself, not a copy, so later changes to that list show through
        // getWorkOrderIDs; a null list is stored as null.
        this.workOrderIDs = workOrderIDs;
        this.sent = sent;
        this.message = message;
    }

    public List<Long> getWorkOrderIDs() {
        return workOrderIDs;
    }

    public void setWorkOrderIDs(List<Long> workOrderIDs) {
        this.workOrderIDs = workOrderIDs;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
