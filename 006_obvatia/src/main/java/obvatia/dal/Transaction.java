/*
 * Wraps a JDBC connection in a dynamic proxy, and in a debug wrapper when transaction debug
 * logging is on, and records the stack that created it. Commit, rollback and connection access
 * check the inUse and aborted flags before touching the connection. Each update reported through
 * updateExecuted marks the transaction as having pending changes and keeps the stack of the first
 * such update, so checkMissingCommitOrRollback can report a release without commit or rollback. A
 * lazily created CacheManager and a list of WHEN_CALL values hold the per-transaction cache state.
 * The static methods act on whatever transaction ServerSessionMgr returns as current for the
 * session.
 */
package obvatia.dal;

import obvatia.bl.ServerConfig;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.cache.CacheManager;
import obvatia.dal.transactiondebug.ABSConnection;
import obvatia.dal.transactiondebug.TransactionDebugLogger;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import oracle.jdbc.replay.ReplayableConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wraps a JDBC connection (through a proxy) bound to the current session, tracks pending
 * updates and manages the per-transaction cache.
 */
public class Transaction implements IUpdateNotifier {
	


	/**
	 * Methods whose presence in the stack trace suppresses the commit/rollback debug log.
	 */
	private enum MethodsNotUsefulEnum {

		/**
		 * Writes the async process log to the DB; not logged.
		 */
		WRITE_LOG_TO_DB("writeAbsProcessLogLineToDB"),

		/**
		 * Commit/rollback triggered from updateExecuted; not logged.
		 */
		UPDATE_EXECUTED("updateExecuted")
		;

		/**
		 * Matched as a plain substring against the flattened stack trace.
		 */
		private String methodName;

		private MethodsNotUsefulEnum(String methodName) {
			this.methodName = methodName;
		}

		public String getMethodName() {
			return methodName;
		}

		/**
		 * Empty content gives false; otherwise true when any constant's method name occurs
		 * anywhere in it, e.g. a trace containing "updateExecuted" gives true.
		 */
		public static boolean containsNotUsefulMethodName(String content) {
			if (ABSStringUtils.isEmpty(content)) {
				return false;
			}
			return Stream.of(MethodsNotUsefulEnum.values()).anyMatch(m -> content.contains(m.getMethodName()));
		}
	}



	private static final Logger logger = LogManager.getLogger();

	/**
	 * Starts at 1 and uniqueID uses incrementAndGet, so the first transaction gets TRANS2.
	 */
	private static AtomicInteger counter = new AtomicInteger(1);
	ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
	private Connection con = null;
	private long sysUserID = 0;
	private boolean inUse = false;
	private String printStack = null;
	private boolean aborted = false;
	private boolean isOwnerOfConnection = false;
	private boolean cacheInUse = false;
	private CacheManager cacheManager;
	/**
	 * Set at field initialisation, before any constructor body runs, from the shared counter plus
	 * the creation time.
	 */
	private final String uniqueID = "TRANS" + counter.incrementAndGet() + " - " + Timestamp.valueOf(LocalDateTime.now());
	
	// update notifier flags...
	private boolean mustCommitOrRollbackBeforeRelease = false;
	private String stackForFirstUpdateStatement = null;

	/**
	 * Null until startCaching is called with a WHEN_CALL; isCaching(List) treats null as not
	 * caching.
	 */
	private List<CacheManager.WHEN_CALL> whenCalls;

	/**
	 * Leaves inUse false and autocommit off; isOwnerOfConnection stays false, so finalize never
	 * reports this connection.
	 */
	Transaction(Connection con) throws SQLException {
		this.initialize(con, false);
	}

	/**
	 * The connection comes from TransactionManager, so this transaction owns it and finalize
	 * reports it if it is still open when collected.
	 */
	Transaction(Properties label) throws SQLException {
		this(TransactionManager.getInstance().createConnection(label));
		isOwnerOfConnection = true;
	}

	public Transaction(Connection con, boolean inUse) throws SQLException {
		this(con, inUse, false);
	}

	/**
	 * inUse is set before initialize, which never reads it.
	 */
	public Transaction(Connection con, boolean inUse, boolean autoCommit) throws SQLException {
		this.inUse = inUse;
		this.initialize(con, autoCommit);
	}

	private void initialize(Connection connection, boolean autoCommit) throws SQLException {
		Connection proxyConnection;
		// The handler receives this transaction and the real connection; the proxy only exposes
		// the listed interfaces.
		AbsConnectionInvocationHandler invocationHandler = new AbsConnectionInvocationHandler(this);
		invocationHandler.setConnection(connection);
		// Also exposing ReplayableConnection keeps instanceof checks on the proxy true for
		// replayable connections.
		if (connection instanceof ReplayableConnection) {
			proxyConnection = (Connection) Proxy.newProxyInstance(connection.getClass().getClassLoader(),
					new Class[] { Connection.class, ReplayableConnection.class }, invocationHandler);
		} else {
			proxyConnection = (Connection) Proxy.newProxyInstance(connection.getClass().getClassLoader(),
					new Class[] { Connection.class }, invocationHandler);
		}
		if (TransactionDebugLogger.getInstance().isEnabled()) {
			this.con = new ABSConnection(this, proxyConnection);
		} else {
			this.con = proxyConnection;
		}
		// The captured stack is reused by getStackTrace, toString and the finalize message.
		printStack = ABSStringUtils.getPrintStackTrace(7, -1);
		// Goes through the wrapped connection, not the raw one.
		this.con.setAutoCommit(autoCommit);
		logger.debug(
				"Transaction@" + System.identityHashCode(this) + (autoCommit ? " AUTOCOMMIT" : "") + " - created from "
						+ ABSStringUtils.replaceLineBreaksTabs(printStack, " | "));
	}

	public String getUniqueID() {
		return uniqueID;
	}

	/**
	 * @return the printStack
	 */
	public String getStackTrace() {
		return printStack;
	}

	@Override
	@Deprecated(since = "9")
	protected void finalize() throws Throwable {
		try {
			try {
				// Failures here are only logged so the ownership check below still runs.
				if (ServerSessionMgr.getTransactionsNumber() > 0) {
					stopCaching();
				}
			} catch (Exception e) {
				ExceptionHandlerServer.addToLogOnly(e.getMessage());
			}
			// Only an owned connection that is still open produces the message, which includes the
			// creation stack.
			if (this.con != null && this.isOwnerOfConnection && !this.con.isClosed()) {
				ExceptionHandlerServer
						.addToLogOnly(this.printStack + " -  The transaction " + this.toString() + " created here is released through garbage collector...");
			}
		} catch (Exception e) {
			ExceptionHandlerServer.addToLogOnly(e.getMessage());
		} finally {
			super.finalize();
		}
	}

	private void internalCommit() throws ServerArchipelException {
		try {
			// The aborted check comes first, so an aborted transaction reports the aborted message
			// even when it is also not in use.
			if (this.aborted)
				throw new UnsupportedOperationException(res.getString("msgTransactionAborted"));
			if (!this.inUse)
				throw new UnsupportedOperationException(res.getString("msgIt_seems_that_the"));
			
			// we are committing so we change the flag...
			setMustCommitOrRollbackBeforeRelease(false,false);
			
			// In no-commit mode nothing reaches the database; only a log line with the caller's
			// stack is written.
			if (ServerConfig.isNoCommit()) {
				ExceptionHandlerServer.addToLogOnly("Transaction not committed (intended for test purpose only)!!!"
						+ ABSStringUtils.getPrintStackTrace(1, -1));
			} else {
				
				// commit on a connection in autocommit mode is not allowed by JDBC, so autocommit
				// is switched off first.
				this.setConnectionAutoCommitOnFalse();

				this.con.commit();

				// replayable connections start a new request after each commit
				if (this.con instanceof ReplayableConnection) {
					((ReplayableConnection) con).beginRequest();
				}

			}
		} catch (SQLException e) {
			// SQL errors go to the handler; the UnsupportedOperationException thrown above
			// propagates unchanged.
			ExceptionHandlerServer.handle(e, " ");
		}
	}

	void internalRollback() throws ServerArchipelException {
		try {
			// Unlike commit, rollback is allowed on an aborted transaction; it is rejected only
			// when the transaction is neither in use nor aborted.
			if (!this.inUse && !this.aborted)
				throw new UnsupportedOperationException(res.getString("msgIt_seems_that_the1"));
			
			// we are rolling back so we change the flag...
			setMustCommitOrRollbackBeforeRelease(false,true);
			
			this.setConnectionAutoCommitOnFalse();
			this.con.rollback();
		} catch (SQLException e) {
			// An SQLException with vendor code 31 is swallowed only for aborted transactions; any
			// other goes to the handler.
			if (this.aborted && e.getErrorCode() == 31) {
				// ignored for aborted transactions
			} else {
				ExceptionHandlerServer.handle(e, " ");
			}
		}
	}

	/**
	 * Any error while reading or changing autocommit is swallowed so callers carry on.
	 */
	private void setConnectionAutoCommitOnFalse() {
		try {
			if (this.con.getAutoCommit()) {
				this.con.setAutoCommit(false);
			}
		} catch (Exception e) {
			// ignored
		}
	}

	/**
	 * Resolves the session's current transaction, so it throws the same way getInternalConnection
	 * does.
	 */
	public static Connection getConnection() {
		return ServerSessionMgr.getCurrentTransaction().getInternalConnection();
	}

	Connection getInternalConnection() {
		// When aborted or not in use, an open connection is invalidated in TransactionManager and
		// closed before the exception, so a second call skips the close but still throws.
		if (this.aborted || !this.inUse) {
			try {
				if (con != null && !con.isClosed()) {
					TransactionManager.getInstance().invalidateConnection(con);
					con.close();
					ExceptionHandlerServer.addToLogOnly("\n Connection closed for not in use Transaction ID: "+getUniqueID());
				}
			} catch (SQLException e) {
				ExceptionHandlerServer.addToLogOnly("\n Error closing connection for not in use Transaction ID: "+getUniqueID()+"\n Error: "+e.getMessage());
			}
				// The aborted message takes precedence over the not-in-use message.
				if (this.aborted) {
					throw new UnsupportedOperationException(res.getString("msgTransactionAborted"));
				} else if (!this.inUse) {
					throw new UnsupportedOperationException(res.getString("msgIt_seems_that_the2"));
				}
			}
		return con;
	}

	public long getSysUserID() {
		return sysUserID;
	}

	public void setSysUserID(long sysUserID) {
		this.sysUserID = sysUserID;
	}

	/**
	 * Setting the value it already has throws, so acquire and release calls must alternate.
	 */
	synchronized void setInUse(boolean inUse) {
		if (this.inUse == inUse) {
			throw new UnsupportedOperationException(res.getString("msgTransaction_is") + inUse);
		} else {
			this.inUse = inUse;
		}
	}

	synchronized boolean isInUse() {
		return inUse;
	}

	/**
	 * Aborting clears the pending-change flag, so checkMissingCommitOrRollback stays quiet for it.
	 */
	synchronized void setAborted() {
		this.aborted = true;
		
		// an aborted transaction is released without commit/rollback, so no pending-changes warning
		setMustCommitOrRollbackBeforeRelease(false,false);
		this.setConnectionAutoCommitOnFalse();
		
	}

	synchronized boolean isAborted() {
		return aborted;
	}

	@Override
	public String toString() {
		// The id followed by the creation stack with line breaks and tabs removed.
		return "[ " + this.getUniqueID() + " ] " + ABSStringUtils.replaceLineBreaksTabs(printStack, "");
	}

	/**
	 * internalStopCaching nulls the manager, so the next call after it creates a fresh, empty one.
	 */
	public CacheManager getCacheManager() {
		if (cacheManager == null) {
			cacheManager = new CacheManager();
		}
		return cacheManager;
	}

	private void internalStartCaching(List<Class<?>> cacheableObjects) {
		cacheInUse = true;
		getCacheManager().setCacheableObjects(cacheableObjects);
		getCacheManager().setEnabled(cacheInUse);
	}

	/**
	 * whenCalls is left as it is, but isCaching returns false while cacheInUse is false.
	 */
	void internalStopCaching() {
		if (cacheManager != null) {
			getCacheManager().setEnabled(false);
			cacheManager.clear();
			cacheManager = null;
		}
		cacheInUse = false;
	}

	/**
	 * Creates a manager for the current transaction when none exists yet.
	 */
	public static void stopCachingForObjects(List<Class<?>> cacheableObjectsToBeStopped) {
		ServerSessionMgr.getCurrentTransaction().getCacheManager()
				.removeCacheableObjects(cacheableObjectsToBeStopped);
	}

	boolean isCachingInternal() {
		return cacheInUse;
	}

	/*
	 * Static methods...
	 */

	@Deprecated
	public static void commit() throws ServerArchipelException {
		ServerSessionMgr.getCurrentTransaction().internalCommit();
	}

	@Deprecated
	public static void rollback() throws ServerArchipelException {
		ServerSessionMgr.getCurrentTransaction().internalRollback();
	}

	public static void startCaching(List<Class<?>> cacheableObjects) {
		ServerSessionMgr.getCurrentTransaction().internalStartCaching(cacheableObjects);
	}

	/**
	 * Values are appended to an ArrayList, so registering the same WHEN_CALL twice stores it
	 * twice.
	 */
	public static void startCaching(List<Class<?>> cacheableObjects, CacheManager.WHEN_CALL newWhenCall) {
		startCaching(cacheableObjects);
		if (ServerSessionMgr.getCurrentTransaction().getWhenCallsInternal() == null) {
			ServerSessionMgr.getCurrentTransaction().setWhenCallsInternal(new ArrayList<CacheManager.WHEN_CALL>());
		}
		ServerSessionMgr.getCurrentTransaction().getWhenCallsInternal().add(newWhenCall);
	}

	/**
	 * True only when caching is on, a list exists and it holds at least one given value, e.g.
	 * registered [A] and checked [B, A] gives true; an empty check list gives false.
	 */
	public static boolean isCaching(List<CacheManager.WHEN_CALL> whenCallsToCheck) {
		if (!ServerSessionMgr.getCurrentTransaction().isCachingInternal())
			return false;
		if (ServerSessionMgr.getCurrentTransaction().getWhenCallsInternal() == null)
			return false;
		for (CacheManager.WHEN_CALL whenCalltoCheck : whenCallsToCheck) {
			if (ServerSessionMgr.getCurrentTransaction().getWhenCallsInternal().contains(whenCalltoCheck)) {
				return true;
			}
		}
		return false;
	}

	List<CacheManager.WHEN_CALL> getWhenCallsInternal() {
		return whenCalls;
	}

	void setWhenCallsInternal(List<CacheManager.WHEN_CALL> whenCalls) {
		this.whenCalls = whenCalls;
	}

	public static void stopCaching() {
		ServerSessionMgr.getCurrentTransaction().internalStopCaching();
	}

	public static boolean isCaching() {
		return ServerSessionMgr.getCurrentTransaction().isCachingInternal();
	}

	/**************************************************************
	 * UPDATE NOTIFIER IMPL
	 **************************************************************/

	@Override
	public void updateExecuted() {
		try {
			// Reads autocommit through the static getConnection, i.e. the session's current
			// transaction; in autocommit mode the change is already committed, so nothing is
			// marked pending.
			if (getConnection().getAutoCommit()) {
				return;
			}
		} catch (SQLException e) {
			// ignored
		}
		setMustCommitOrRollbackBeforeRelease(true, false);
	}

	/**
	 * With true, only the first update records its stack, so for update, update, commit the
	 * message names the first update and the commit then clears it; with false, the commit or
	 * rollback is logged and the stack is reset.
	 */
	private void setMustCommitOrRollbackBeforeRelease(boolean b, boolean fromRollback) {
		mustCommitOrRollbackBeforeRelease = b;
		if (mustCommitOrRollbackBeforeRelease && stackForFirstUpdateStatement == null) {
			// this is the first update executed so we keep the stacktrace to track it
			stackForFirstUpdateStatement = ABSStringUtils.getPrintStackTrace(8, 8);
			if (stackForFirstUpdateStatement != null) {
				// remove the surrounding whitespace
				stackForFirstUpdateStatement = stackForFirstUpdateStatement.trim();
			}
			logger.debug("Transaction@{}  - UPDATE executed by {}", System.identityHashCode(this),
					stackForFirstUpdateStatement);
		}
		if (!mustCommitOrRollbackBeforeRelease) {
			// committed or rolled back: reset the tracking of the first update
			logCommitRollbackStackTrace(fromRollback);
			if (stackForFirstUpdateStatement != null) {
				stackForFirstUpdateStatement = null;
			}
		}
	}
	
	/**
	 * Logs only at debug level and skips traces that contain any MethodsNotUsefulEnum name.
	 */
	private void logCommitRollbackStackTrace(boolean fromRollback) {
		if(!logger.isDebugEnabled()) {
			return;
		}
		String stackTrace = ABSStringUtils.getPrintStackTrace(0, -1);
		stackTrace = ABSStringUtils.replaceLineBreaksTabs(stackTrace, " | ");
		if(MethodsNotUsefulEnum.containsNotUsefulMethodName(stackTrace)) {
			return;
		}
		logger.debug("Transaction@{} - {} executed. Stack trace : {}",
				System.identityHashCode(this),
				fromRollback ? "Rollback" : "Commit",
				stackTrace);
	}
	
	/**
	 * Reports a still-pending change both to the fatal log and to the server log, naming the first
	 * update's stack.
	 */
	void checkMissingCommitOrRollback() {
		if (mustCommitOrRollbackBeforeRelease) {
			String message = "Transaction@" + System.identityHashCode(this)
					+ " - will be released with pending changes!!! No commit/rollback was issued by the developer: "
					+ stackForFirstUpdateStatement;
			logger.fatal(message);
			ExceptionHandlerServer.addToLogOnly(message, 5);
		}
	}

	void logCloseOperation() {
		logger.debug("Transaction@" + System.identityHashCode(this) + " - closed.");
	}

}
