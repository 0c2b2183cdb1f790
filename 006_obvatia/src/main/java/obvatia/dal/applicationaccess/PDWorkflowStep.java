/*
 * Reads the steps of one workflow in step order, each with the ID and code of its dialog.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.WorkflowStep;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The steps of a workflow: the dialogs in the order the wizard shows them.
 */
@Repository
public class PDWorkflowStep implements IPersistenceDelegateBasic {

	public List<WorkflowStep> loadAll(long workflowID) throws ServerArchipelException {
		// The inner join leaves out any step whose dialog is not found in DIALOGS.
		return SqlRunner.list("select S.WORKFLOWSTEP_ID, S.STEPSEQUENCE, D.DIALOG_ID, D.CODE from WORKFLOWSTEP S "
				+ "join DIALOGS D on D.DIALOG_ID = S.DIALOG_ID where S.WORKFLOW_ID = ? order by S.STEPSEQUENCE", rs -> {
					WorkflowStep step = new WorkflowStep();
					step.setID(rs.getLong(1));
					// The workflow ID is not selected; each step gets the one passed in.
					step.setWorkflowID(workflowID);
					step.setStepSequence(rs.getInt(2));
					// The dialog carries only its ID and code.
					Dialogs dialog = new Dialogs(rs.getLong(3));
					dialog.setCode(rs.getString(4));
					step.setDialog(dialog);
					return step;
				}, workflowID);
	}
}
