package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Workflow;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Workflows: series of dialogs a user goes through as a wizard, shown in the toolbar in their
 * display order, for a business unit (or all) and the user groups allowed to use them.
 */
@Repository
public class PDWorkflow implements IPersistenceDelegateBasic {

	private static final String SELECT = "select W.WORKFLOW_ID, W.CODE, W.DESCRIPTION, W.DISPLAYSEQUENCE from WORKFLOW W ";

	private PDWorkflowStep pdWorkflowStep;

	private static Workflow read(ResultSet rs) throws SQLException {
		Workflow workflow = new Workflow();
		workflow.setID(rs.getLong(1));
		workflow.setCode(rs.getString(2));
		workflow.setDescription(rs.getString(3));
		workflow.setDisplaySequence(rs.getInt(4));
		return workflow;
	}

	public int getMaxDisplaySequenceForWorkflow() throws ServerArchipelException {
		return (int) SqlRunner.firstLong("select max(DISPLAYSEQUENCE) from WORKFLOW", 0);
	}

	/**
	 * The workflow with its steps, null when there is none.
	 */
	public Workflow getWorkflowForWizardMenu(long workflowID) throws ServerArchipelException {
		Workflow workflow = SqlRunner.first(SELECT + "where W.WORKFLOW_ID = ?", PDWorkflow::read, workflowID);
		if (workflow != null) {
			workflow.setSteps(pdWorkflowStep.loadAll(workflowID));
		}
		return workflow;
	}

	/**
	 * The workflows of the business unit (and those for every unit) that the user group may use.
	 */
	public ArrayList<Workflow> getAllWorkflowsForToolbar(long businessUnitID, long userGroupID) throws ServerArchipelException {
		return new ArrayList<>(SqlRunner.list(SELECT + "where (W.BUSINESSUNIT_ID is null or W.BUSINESSUNIT_ID = ?) and exists "
				+ "(select 1 from USERGROUPPERWORKFLOW G where G.WORKFLOW_ID = W.WORKFLOW_ID and G.USERGROUP_ID = ?) order by W.DISPLAYSEQUENCE",
				PDWorkflow::read, businessUnitID, userGroupID));
	}
}
