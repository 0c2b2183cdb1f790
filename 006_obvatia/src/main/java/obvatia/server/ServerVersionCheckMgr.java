package obvatia.server;

import obvatia.bl.Version;
import obvatia.bl.VersionDto;
import obvatia.bl.VersionEnum;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSServerConfigurationManager;

import java.sql.SQLException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

/**
 * The versions of the server (from its jar or class path, with its patch) and of its database
 * (ABSSOLUTEDBVERSION), which clients and the database tool check theirs against.
 */
@Service
public class ServerVersionCheckMgr implements IServerVersionCheckMgr, IABSServerConfigurationManager {

	/** The first "major.minor" of the product version, e.g. 19.0 of "Oracle Database 19c ... Release 19.0.0.0.0". */
	private static final Pattern MAJOR_MINOR = Pattern.compile("(\\d+)\\.(\\d+)");

	private VersionDto serverVer;
	private VersionDto patchServerVer;
	private VersionDto dbVersion;

	private ServerSessionMgr serverSessionMgr;

	/**
	 * Reads the server's versions and, once the server session exists, the database's again.
	 */
	public synchronized void retrieveVersions() throws ServerArchipelException {
		List<VersionDto> versions = Version.getInstance().fillServerVersion(ExceptionHandlerBase.getErrorLog(), VersionEnum.SERVER_IMPL);
		// The first version is the server's own. A second one, if present, is its patch.
		serverVer = versions.get(0);
		patchServerVer = versions.size() > 1 ? versions.get(1) : null;
		// Before the server session exists, dbVersion keeps its old value, which is null at first.
		// getDbVersion then returns null and tries again on its next call.
		if (serverSessionMgr.getServerSession() != null) {
			dbVersion = serverSessionMgr.callInServerSession(mgr -> mgr.fillDatabaseVersion());
		}
	}

	@Override
	public synchronized VersionDto getServerVer() throws ServerArchipelException {
		// Read lazily. Because the method is synchronized, only one thread runs retrieveVersions
		// at a time.
		if (serverVer == null) {
			retrieveVersions();
		}
		return serverVer;
	}

	@Override
	public synchronized VersionDto getPatchServerVer() throws ServerArchipelException {
		// Makes sure the versions have been read. The patch version stays null when there is no
		// second entry.
		getServerVer();
		return patchServerVer;
	}

	public synchronized VersionDto getDbVersion() throws ServerArchipelException {
		if (dbVersion == null) {
			retrieveVersions();
		}
		return dbVersion;
	}

	@Override
	public String getServerVersion() {
		return getServerVersion(true, true);
	}

	public String getServerVersion(boolean withRelease, boolean withHash) {
		try {
			return getServerVer().toString(withRelease, withHash);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Reading the server version");
			// Empty text when the version cannot be read. The failure is only logged.
			return "";
		}
	}

	/**
	 * Whether the database product version is at least major.minor; false (logged) when the version
	 * cannot be read, so the callers building SQL fall back to the older form.
	 */
	public boolean isOracleVersionGreaterOrEqualWith(int major, int minor) {
		TransactionManager manager = TransactionManager.getInstance();
		// With no TransactionManager instance, the answer is false.
		if (manager == null) {
			return false;
		}
		try {
			// find takes the first match. For "Release 19.0.0.0.0" that gives major 19 and minor
			// 0.
			Matcher version = MAJOR_MINOR.matcher(manager.getDatabaseProductVersion());
			if (!version.find()) {
				return false;
			}
			int dbMajor = Integer.parseInt(version.group(1));
			int dbMinor = Integer.parseInt(version.group(2));
			// Example: a database at 19.0 against 12.2 gives true (19 > 12). Against 19.1 it gives
			// false (same major, 0 < 1).
			return dbMajor > major || (dbMajor == major && dbMinor >= minor);
		} catch (SQLException | ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Reading the database version");
			return false;
		}
	}
}
