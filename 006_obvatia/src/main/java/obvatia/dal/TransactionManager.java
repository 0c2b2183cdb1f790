package obvatia.dal;

import obvatia.bl.Main;
import obvatia.dal.applicationaccess.DatabaseLogging;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SingletonException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The one transaction manager of the server: hands out transactions over pooled connections and
 * takes them back. The first manager built becomes the instance; building another while one
 * exists fails.
 */
public abstract class TransactionManager {

	/**
	 * Set only in the constructor, under the class lock.
	 */
	protected static TransactionManager transactionManager = null;
	protected static volatile boolean serverShutDown = false;

	protected ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
	protected int maxConnectionDB = 0;
	protected DatabaseLogging databaseLogging;

	/** Open transactions by ID, kept in debug working mode only. */
	private final Map<String, Transaction> openTransactions = new ConcurrentHashMap<>();

	protected TransactionManager() throws SingletonException {
		// The lock keeps two managers being built at once from both passing the check.
		synchronized (TransactionManager.class) {
			if (transactionManager != null) {
				throw new SingletonException();
			}
			// The logging bean is looked up before the instance is published.
			databaseLogging = Main.getBean(DatabaseLogging.class);
			transactionManager = this;
		}
	}

	public static TransactionManager getInstance() {
		return transactionManager;
	}

	public static boolean isServerShutDown() {
		return serverShutDown;
	}

	public int getMaxConnectionDB() {
		return maxConnectionDB;
	}

	public abstract void closeAllConnections() throws Exception;

	public abstract Transaction getTransaction(long sysUserID, String callerClassName, String callerMethodName) throws ServerArchipelException;

	public abstract boolean isValidConnection(Connection conn) throws SQLException;

	public abstract void invalidateConnection(Connection con) throws SQLException;

	public abstract void closeTransaction(Transaction trans, boolean abort);

	public abstract String getDriverInfo() throws SQLException;

	public abstract Connection createConnection(Properties label) throws SQLException;

	public abstract void setServerShutDown(boolean shutDown);

	/**
	 * The transaction for the database log: its updates are kept whatever the business
	 * transactions do, so it runs in auto-commit mode.
	 */
	public Transaction getTransactionForDBLogging(long sysUserID, String callerClassName, String callerMethodName) throws ServerArchipelException {
		Transaction trans = getTransaction(sysUserID, callerClassName, callerMethodName);
		try {
			// If auto-commit cannot be set, the transaction is closed before the error is handled,
			// so its connection goes back.
			trans.getInternalConnection().setAutoCommit(true);
		} catch (SQLException e) {
			closeTransaction(trans, false);
			ExceptionHandlerServer.handle(e);
		}
		return trans;
	}

	/**
	 * Gives the transaction back: warns about uncommitted updates, then closes it (rolling back
	 * what was not committed).
	 */
	public void releaseTransaction(Transaction trans) {
		// Accepting null lets finally blocks release a transaction that was never obtained.
		if (trans == null) {
			return;
		}
		// The check has to come before closing, because closing rolls the uncommitted updates
		// back.
		trans.checkMissingCommitOrRollback();
		closeTransaction(trans, false);
		trans.logCloseOperation();
	}

	/**
	 * The version the database reports for itself.
	 */
	public String getDatabaseProductVersion() throws ServerArchipelException, SQLException {
		// System user 0 stands for the server itself here.
		Transaction trans = getTransaction(0, getClass().getSimpleName(), "getDatabaseProductVersion");
		try {
			return trans.getInternalConnection().getMetaData().getDatabaseProductVersion();
		} finally {
			releaseTransaction(trans);
		}
	}

	/**
	 * @param operation 0 when the transaction is opened, 1 when it is closed
	 */
	protected void maintainOpenTransactions(Transaction trans, int operation) {
		// Any value other than 0 counts as closing.
		if (operation == 0) {
			openTransactions.put(trans.getUniqueID(), trans);
		} else {
			openTransactions.remove(trans.getUniqueID());
		}
	}

	public int getNumberOfOpenTransactions() {
		return openTransactions.size();
	}
}
