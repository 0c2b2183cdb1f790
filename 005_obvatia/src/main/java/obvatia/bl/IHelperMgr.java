package obvatia.bl;

import obvatia.bl.session.SessionLockedException;
import obvatia.bl.session.UserSession;
import obvatia.exceptions.ServerArchipelException;

/**
 * Helper operations of the application server that belong to no business area.
 */
public interface IHelperMgr extends IGenericManager {

	/**
	 * Reads one column of the row of tableName whose column fieldName holds value.
	 *
	 * @return the value of column idFieldName as a number, -1 when no row matches
	 */
	long getIDByCode(String tableName, String fieldName, String idFieldName, Object value) throws ServerArchipelException;

	/**
	 * Takes over the client's changes of its session (business unit, language ...) into the
	 * server's session and returns the session as the server holds it.
	 */
	UserSession updateUserSession(UserSession session) throws SessionLockedException;
}
