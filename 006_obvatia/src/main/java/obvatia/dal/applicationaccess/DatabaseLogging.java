package obvatia.dal.applicationaccess;

import obvatia.bl.session.DatabaseSettingsLoggingInfo;
import obvatia.exceptions.ExceptionHandlerServer;

import java.sql.Connection;
import java.sql.SQLClientInfoException;
import java.util.Properties;

import org.springframework.stereotype.Component;

/**
 * The database logging settings the server works with, and the session information it leaves on
 * the database connections (module, action and client of the Oracle session) when the settings
 * ask for the application server's sessions to be logged.
 */
@Component
public class DatabaseLogging {

	/**
	 * Volatile, so new settings become visible to all threads without locking.
	 */
	private volatile DatabaseSettingsLoggingInfo databaseSettingsLoggingInfo;

	public DatabaseSettingsLoggingInfo getDatabaseSettingsLoggingInfo() {
		return databaseSettingsLoggingInfo;
	}

	public void setDatabaseSettingsLoggingInfo(DatabaseSettingsLoggingInfo databaseSettingsLoggingInfo) {
		this.databaseSettingsLoggingInfo = databaseSettingsLoggingInfo;
	}

	/**
	 * Clears the session information of a connection before it goes back to the pool, so the next
	 * user of the connection does not show up under the previous one.
	 */
	public void cleanConnectionInfo(Connection connection) {
		// The OCSID keys are the Oracle JDBC session keys for module, action and client ID; empty
		// strings clear them.
		Properties cleared = new Properties();
		cleared.setProperty("OCSID.MODULE", "");
		cleared.setProperty("OCSID.ACTION", "");
		cleared.setProperty("OCSID.CLIENTID", "");
		try {
			connection.setClientInfo(cleared);
		} catch (SQLClientInfoException e) {
			// A failure is only logged, so returning the connection goes on.
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot clear the session information of a database connection");
		}
	}
}
