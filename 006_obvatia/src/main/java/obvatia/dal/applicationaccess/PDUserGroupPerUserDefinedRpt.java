/*
 * Keeps the link rows in USERGROUPPERUSERDEFINEDRPT that say which user groups may run a user
 * defined report. Groups are read with their names through a join on USERGROUP. The whole set is
 * replaced by a delete followed by one insert per group, and single links can be removed. Each
 * statement runs through SqlRunner with positional parameters.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The user groups that may run a user defined report.
 */
@Repository
public class PDUserGroupPerUserDefinedRpt implements IPersistenceDelegateBasic {

	/**
	 * Only the ID and group name of each group are filled in, sorted by group name.
	 */
	public List<UserGroup> loadAll(long userDefinedReportID) throws ServerArchipelException {
		return SqlRunner.list("select G.USERGROUP_ID, G.GROUPNAME from USERGROUPPERUSERDEFINEDRPT R "
				+ "join USERGROUP G on G.USERGROUP_ID = R.USERGROUP_ID where R.USERDEFINEDREPORT_ID = ? order by G.GROUPNAME", rs -> {
					UserGroup group = new UserGroup(rs.getLong(1));
					group.setGroupName(rs.getString(2));
					return group;
				}, userDefinedReportID);
	}

	/**
	 * The report gets exactly the given user groups.
	 */
	public void storeAll(long userDefinedReportID, List<? extends PersistentObject> userGroups) throws ServerArchipelException {
		// Deleting first leaves the table holding exactly the passed groups afterwards; an empty
		// list leaves the report with no groups.
		SqlRunner.update("delete from USERGROUPPERUSERDEFINEDRPT where USERDEFINEDREPORT_ID = ?", userDefinedReportID);
		for (PersistentObject group : userGroups) {
			// Each row takes its system user ID from the group object itself and its timestamp
			// from the current server time.
			SqlRunner.update("insert into USERGROUPPERUSERDEFINEDRPT (USERDEFINEDREPORT_ID, USERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) "
					+ "values (?, ?, ?, ?)", userDefinedReportID, group.getID(), group.getSystemUserID(), Timestamp.valueOf(LocalDateTime.now()));
		}
	}

	public void removeUserGroupPerUserDefinedRpt(long userDefinedReportID, long userGroupID) throws ServerArchipelException {
		SqlRunner.update("delete from USERGROUPPERUSERDEFINEDRPT where USERDEFINEDREPORT_ID = ? and USERGROUP_ID = ?", userDefinedReportID,
				userGroupID);
	}
}
