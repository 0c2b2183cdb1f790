/*
 * Places one Dialogs entry at a numbered step of a workflow and points back to the workflow by its
 * long id instead of a reference, so serializing a step does not pull in the Workflow.
 */
package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class WorkflowStep implements Serializable {
    private long iD;
    private long workflowID;
    private int stepSequence;
    private Dialogs dialog;

    public long getID() {
        return iD;
    }

    public void setID(long iD) {
        this.iD = iD;
    }

    public long getWorkflowID() {
        return workflowID;
    }

    public void setWorkflowID(long workflowID) {
        this.workflowID = workflowID;
    }

    public int getStepSequence() {
        return stepSequence;
    }

    public void setStepSequence(int stepSequence) {
        this.stepSequence = stepSequence;
    }

    public Dialogs getDialog() {
        return dialog;
    }

    public void setDialog(Dialogs dialog) {
        this.dialog = dialog;
    }
}
