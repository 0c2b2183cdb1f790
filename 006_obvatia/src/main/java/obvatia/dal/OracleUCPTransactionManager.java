/*
 * Supplies database transactions from an Oracle UCP connection pool reached through a helper
 * object. The constructor builds the helper, reads the pool size and a connection wait timeout,
 * and proves connectivity with a test connection that it closes again. getTransaction builds a
 * labelled Transaction, registers it in the shared transaction pool and raises a no-database
 * exception when it has no connection; closeTransaction rolls back, returns the connection to the
 * helper and deregisters the transaction. createConnection lets one thread at a time open a
 * connection and records the driver metadata that later decides how aborted connections are
 * closed.
 */
package obvatia.dal;

import obvatia.dal.transactiondebug.ABSConnection;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDatabaseConnectionException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import obvatia.util.MessageQueueThread;
import obvatia.util.PropertiesChecked;
import obvatia.util.SingletonException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import oracle.ucp.jdbc.LabelableConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Transaction manager backed by the Oracle UCP connection pool.
 * Pool handling is delegated to OracleUCPHelper.
 **/
public class OracleUCPTransactionManager extends TransactionManager {
	private static final Logger logger = LogManager.getLogger();

	private IAbsConnectionHelper helper = null;
	/**
	 * Metadata of the most recently opened connection, replaced on every createConnection call; it
	 * stays null until one succeeds, and getDriverInfo then returns null.
	 */
	private DatabaseMetaData meta = null;
	/**
	 * One permit shared by all instances, so createConnection opens at most one connection at a
	 * time and other callers wait for it.
	 */
	private static Semaphore lock = new Semaphore(1);

	/**
	 * Static and in seconds, so the last constructed manager sets it for all;
	 * DBConnectionWaitTimeout defaults to "30", and a non-numeric value makes parseInt throw out
	 * of the constructor.
	 */
	private static int connectionWaitTimeout;


	/**
	 * Main constructor. Creates the pool helper and opens a test connection.
	 * @param source data source name
	 * @param prop server properties
	 * @throws SingletonException
	 * @throws SQLException if the test connection cannot be opened
	 */
	public OracleUCPTransactionManager(String source, PropertiesChecked prop) throws SingletonException, SQLException {
		Connection con = null;
		try {
			helper = new OracleUCPHelper(ExceptionHandlerBase.getErrorLog(), source, prop);
			maxConnectionDB = helper.getMaxNumberOfConnectionsInPool();
			connectionWaitTimeout = Integer.parseInt(prop.getProperty("DBConnectionWaitTimeout", "30"));

			// test db connection
			con = helper.openTestConnection(false);
			logger.info("...Test connection successfull. DB version: {}. Driver version: {} jdbc driver {}", con.getMetaData().getDatabaseProductVersion(), con.getMetaData().getDriverName(), con.getMetaData().getDriverVersion());
			
		} catch (SQLException sqle) {
			throw sqle;
		} finally {
			// con is still null if the helper or the open call failed, so only a test connection
			// that was really opened is handed back, with false as the second argument.
			if (con != null)
				helper.closeConn(con, false);
		}
	}

	@Override
	public void closeAllConnections() throws Exception {
		// The transaction registry is cleared before the pool is destroyed, and helper stays
		// null-safe when construction failed before it was assigned.
		ConnectionPoolUtils.clearTransPool();
		if (helper!=null){
			helper.destroyConnectionPool();
		}
		transactionManager = null;
	}

	@Override
	public Transaction getTransaction(long sysUserID, String callerClassName, String callerMethodName) throws ServerArchipelException {

		if(helper == null){
			throw new ServerArchipelException(res.getString("msgServer_not_connected"),"");
		}

		Transaction trans = null;

		try {
			// Labels ask for READ_COMMITTED isolation, scope "general" and a caller such as
			// "OrderService.save"; createConnection later logs scope and caller from the
			// connection's labels.
			Properties label = new Properties();
			label.setProperty("TRANSACTION_ISOLATION", Integer.toString(Connection.TRANSACTION_READ_COMMITTED));
			label.setProperty("scope", "general");
			label.setProperty("caller", callerClassName + "." + callerMethodName);
			trans = new Transaction(label);
			trans.setSysUserID(sysUserID);
			trans.setInUse(true);
			ConnectionPoolUtils.addInTransPool(trans.getUniqueID(), trans);
			if (ExceptionHandlerBase.isDebugWorkingMode())
				maintainOpenTransactions(trans, 0);

			// An empty SQLException sends the missing-connection case through the same logging
			// path as driver errors, so both end as NoDatabaseConnectionException.
			if (trans.getInternalConnection()==null)
				throw new SQLException();
			return trans;
		} catch (SQLException e) {
			MessageQueueThread logFile = ExceptionHandlerBase.getErrorLog();
			logFile.add("\n============== SQLException INFO ==============");
			logFile.add("ErrorCode " + e.getErrorCode());
			logFile.add(e.getMessage());
			// The captured stack trace is flattened onto one log line, with line breaks and tabs
			// replaced by " | ".
			String stackTrace = ABSStringUtils.replaceLineBreaksTabs(ABSStringUtils.getPrintStackTrace(7, -1), " | ");
			if (trans != null) {
				logFile.add("Transaction@" + trans.hashCode() + " - created from " + stackTrace);
				logFile.add(trans.getInternalConnection() == null ? "connection is null" : "");
			} else
				logFile.add("Transaction is null  - created from " + stackTrace);
			logFile.add("============== SQLException INFO end ==============\n");
			throw new NoDatabaseConnectionException(res.getString("msgNo_database"), e.getMessage());
		}
	}

	@Override
	public boolean isValidConnection(Connection conn) throws  SQLException {
        // Debug-wrapped connections check themselves; every other connection is checked by the
        // pool helper.
        if (conn instanceof  ABSConnection)
		    return ((ABSConnection)conn).isValid();
        return helper.isValidConnection(conn);
	}

	@Override
	public void invalidateConnection(Connection con) throws  SQLException {
		helper.invalidateConnection(con);		
	}

	@Override
	public void closeTransaction(Transaction trans, boolean abort) {

		// A null, released or already aborted transaction is ignored, so calling this twice does
		// nothing the second time.
		if (trans != null && trans.isInUse() && !trans.isAborted()) {

			Connection intConn = trans.getInternalConnection();

			try {
				if (trans.isCachingInternal())
					trans.internalStopCaching();

				// On a normal close, pending work is rolled back before the connection goes back
				// to the pool; on abort, no rollback is attempted.
				if (!abort && !intConn.isClosed()) {
					trans.internalRollback();

					// Session logging info is cleaned only when settings exist, session logging is
					// enabled and the connection still validates.
					if (databaseLogging.getDatabaseSettingsLoggingInfo() != null){
						if (databaseLogging.getDatabaseSettingsLoggingInfo().isLogDBSessionAppServer() && isValidConnection(intConn)){
							databaseLogging.cleanConnectionInfo(intConn);
						}
					}
				}
			} catch (Exception sae) {
				ExceptionHandlerServer.handleWithLogOnly(sae, res.getString("msgTransaction_cannot"));
			} finally {
				// The flags, connection release and deregistration run even when the rollback
				// above failed.
				try {
					if (abort)
						trans.setAborted();
					else
						trans.setInUse(false);
					if (intConn != null)
						helper.closeConn(intConn, abort && isDBVersion12());
					ConnectionPoolUtils.removeFromTransPool(trans.getUniqueID());
					if (ExceptionHandlerBase.isDebugWorkingMode())
						maintainOpenTransactions(trans, 1);
				} catch (SQLException sae) {
					ExceptionHandlerServer.handleWithLogOnly(sae, "Error closing DB connection/removing from connection pool!       Transaction ID: " + trans.getUniqueID());
				}
			}

		}
	}

	private boolean isDBVersion12() throws SQLException {
		if ("12".compareTo(getDriverInfo()) < 0)
			return true;
		return false;
	}

	@Override
	public String getDriverInfo() throws SQLException {
		if (meta == null)
			return null;
		else
			return meta.getDriverVersion();
	}

	@Override
	public Connection createConnection(Properties label) throws SQLException {

		Connection c = null;
		String mess = "";

		boolean permit = false;
		try {
			// Waits up to connectionWaitTimeout seconds for the single permit; timing out raises
			// the no-database SQLException.
			permit = lock.tryAcquire(connectionWaitTimeout, TimeUnit.SECONDS);
			if (!permit) {
				throw new SQLException(res.getString("msgNo_database"));
			}

			c = helper.openCon(label);

			meta = c.getMetaData();

			// The cast requires the helper to return a LabelableConnection; labels are logged only
			// when present.
			if (((LabelableConnection)c).getConnectionLabels() != null){
				mess = ((LabelableConnection)c).getConnectionLabels().getProperty("scope")
						+ "  -  " + ((LabelableConnection)c).getConnectionLabels().getProperty("caller");
				logToLogger(mess);
			}

		} catch (InterruptedException e) {
			// Restores the interrupt flag; c stays null, so the method ends in the
			// UnsupportedOperationException below.
			Thread.currentThread().interrupt();
		} finally {
			// only give back a permit that was actually acquired
			if (permit)
				lock.release();
		}

		if (c == null) {
			throw new UnsupportedOperationException("Connection is null!");
		}
		return c;
	}

	/**
	 * Return 0 or "N/A" when the helper was never created.
	 */
	public int getNumberOfUsedConnections() {
		return helper != null ? helper.getNumberOfUsedConnections() : 0;
	}

	public int getMaxNumberOfConnectionsInPool() {
		return helper != null ? helper.getMaxNumberOfConnectionsInPool() : 0;
	}

	public String getDBName() {
		return helper != null ? helper.getDatabaseName() : "N/A";
	}

	public static void setUpTransactionManagers(String source, PropertiesChecked prop) throws SQLException, SingletonException {
		// The instance is discarded; only its constructor effects remain, such as the static wait
		// timeout and the test connection.
		new OracleUCPTransactionManager(source, prop);
	}

    /**
     * Sets the server shut down (true) / up (false) flag.
     */
    @Override
    public void setServerShutDown(boolean shutDown) {
        TransactionManager.serverShutDown = shutDown;
    }

	/**
	 * Written at debug level, so connection labels appear only when debug logging is enabled for
	 * this class.
	 */
	private void logToLogger(String message) {
		logger.debug(message);
	}
}
