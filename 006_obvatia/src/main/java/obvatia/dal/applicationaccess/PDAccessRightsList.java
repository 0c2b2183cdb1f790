package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.UserAccessRightsList;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The access rights that can be given (ACCESSRIGHTSLIST): controls of dialogs.
 */
@Repository
public class PDAccessRightsList implements IPersistenceDelegateBasic {

	/**
	 * Every access right with the level the user group has for it (0 when the group does not
	 * have it); the ID is the group's right, -1 when it has none.
	 */
	public ArrayList<UserAccessRightsList> getAllForUserGroup(long userGroupID) throws ServerArchipelException {
		// The group condition sits in the join, not in a where, so rights the group lacks still
		// come back with NULL columns. getInt turns a NULL level into 0.
		return new ArrayList<>(SqlRunner.list("select G.USERGROUPACCESSRIGHTSLIST_ID, A.ACCESSRIGHTSLIST_ID, A.CONTROLNAME, G.ACCESSLEVEL "
				+ "from ACCESSRIGHTSLIST A left outer join USERGROUPACCESSRIGHTSLIST G "
				+ "on G.ACCESSRIGHTSLIST_ID = A.ACCESSRIGHTSLIST_ID and G.USERGROUP_ID = ? order by A.CONTROLNAME", rs -> {
					// wasNull must follow getLong(1) directly to tell a missing group right from
					// ID 0.
					long id = rs.getLong(1);
					UserAccessRightsList right = new UserAccessRightsList(rs.wasNull() ? -1 : id);
					right.setParentID(userGroupID);
					right.setAccessRightsListID(rs.getLong(2));
					right.setControlName(rs.getString(3));
					right.setAccessLevel(rs.getInt(4));
					return right;
				}, userGroupID));
	}
}
