package obvatia.bl;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.bl.session.SessionLockedException;
import obvatia.bl.session.UserSession;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * The helper operations of IHelperMgr, as clients reach them.
 */
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
@Service
public class HelperMgr extends GenericManager implements IHelperMgr {

	/**
	 * Runs in the caller's transaction when there is one and needs none of its own.
	 */
	@Override
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public long getIDByCode(String tableName, String fieldName, String idFieldName, Object value) throws ServerArchipelException {
		return HelperService.getIDByCode(tableName, fieldName, idFieldName, value);
	}

	/**
	 * Takes the business unit and the language the client chose into the server session of the
	 * current call.
	 */
	@Override
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public UserSession updateUserSession(UserSession userSession) throws SessionLockedException {
		// Works on the server session of the calling thread. Only the business unit and the
		// language are taken from the argument; every other field of userSession is ignored.
		Session session = ServerSessionMgr.getCurrentSession();
		session.setBusinessUnit(userSession.getBusinessUnit());
		session.setCurrentLanguage(userSession.getCurrentLanguage());
		// Returns the server's view of the session, so the client sees what was actually set.
		return session.toUserSession();
	}
}
