/*
 * Describes a workflow by id, code, description and display sequence, and holds its WorkflowSteps
 * as a list. Unlike the PersistentObject types here, it keeps its own id field, which starts at 0
 * rather than -1.
 */
package obvatia.bl.applicationaccess;

import java.io.Serializable;
import java.util.List;

public class Workflow implements Serializable {
    private long iD;
    private String code;
    private String description;
    private int displaySequence;
    /**
     * Serializing a Workflow succeeds only when this list and every WorkflowStep in it, including
     * each step's Dialogs, are serializable.
     */
    private List<WorkflowStep> steps;

    public long getID() {
        return iD;
    }

    public void setID(long iD) {
        this.iD = iD;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getDisplaySequence() {
        return displaySequence;
    }

    public void setDisplaySequence(int displaySequence) {
        this.displaySequence = displaySequence;
    }

    public List<WorkflowStep> getSteps() {
        return steps;
    }

    public void setSteps(List<WorkflowStep> steps) {
        this.steps = steps;
    }
}
