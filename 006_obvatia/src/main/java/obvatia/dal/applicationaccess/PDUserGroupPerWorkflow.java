/*
 * Removes the permission of one user group for one workflow by deleting its USERGROUPPERWORKFLOW
 * row. The deleted row count is not checked, so an absent link passes without error.
 */
package obvatia.dal.applicationaccess;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * The user groups that may use a workflow.
 */
@Repository
public class PDUserGroupPerWorkflow implements IPersistenceDelegateBasic {

	public void removeUserGroupPerWorkflow(long workflowID, long userGroupID) throws ServerArchipelException {
		SqlRunner.update("delete from USERGROUPPERWORKFLOW where WORKFLOW_ID = ? and USERGROUP_ID = ?", workflowID, userGroupID);
	}
}
