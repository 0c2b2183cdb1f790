package obvatia.bl.session;

import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSServerConfigurationManager;

import org.springframework.stereotype.Service;

/**
 * Keeps in the database how many users of each licence kind this server has connected, for the
 * licence counted over all servers (ServerConfig.isLicenseCummulative).
 */
@Service
public class UserLicenseManager implements IABSServerConfigurationManager {

	private ServerSessionMgr serverSessionMgr;

	/**
	 * @param singleTaskUsers connected users of single-task licences
	 * @param fullTaskUsers   connected users of full licences
	 */
	public void storeUsers(long singleTaskUsers, long fullTaskUsers) throws ServerArchipelException {
		// The write runs in the server session, whatever session the caller is in.
		serverSessionMgr.runInServerSession(mgr -> mgr.storeUsers(singleTaskUsers, fullTaskUsers));
	}
}
