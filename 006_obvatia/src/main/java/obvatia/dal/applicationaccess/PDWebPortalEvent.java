package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.WebUserSession;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * What happens on the web portal: the sessions of the web users who are logged in.
 */
@Repository
public class PDWebPortalEvent implements IPersistenceDelegateBasic {

	/**
	 * The open web sessions; with onlyCurrentPlant those of the web users of the session's plant.
	 */
	public ArrayList<WebUserSession> getActiveWebUserSessions(boolean onlyCurrentPlant) throws ServerArchipelException {
		String sql = "select S.WEBUSERSESSION_ID, S.WEBSESSION_ID, S.CUSTOMER_ID, S.WEBUSER_ID, W.LOGINNAME from WEBUSERSESSION S "
				+ "join WEBUSER W on W.WEBUSER_ID = S.WEBUSER_ID";
		Object[] values = {};
		if (onlyCurrentPlant) {
			sql += " where W.PLANT_ID = ?";
			values = new Object[] { ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID() };
		}
		return new ArrayList<>(SqlRunner.list(sql + " order by W.LOGINNAME", rs -> {
			WebUserSession session = new WebUserSession(rs.getLong(1));
			session.setWebSessionID(rs.getString(2));
			session.setCustomer(new Customer(rs.getLong(3)));
			WEBUser webUser = new WEBUser(rs.getLong(4));
			webUser.setLoginName(rs.getString(5));
			session.setWebUser(webUser);
			return session;
		}, values));
	}
}
