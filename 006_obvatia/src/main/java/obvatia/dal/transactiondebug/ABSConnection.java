/*
 * Wraps the JDBC connection of one transaction for transaction debugging. Every Connection method
 * forwards to the wrapped connection. Commit, both rollbacks, close, setAutoCommit, setSavepoint
 * and releaseSavepoint first write their name with the transaction to the TransactionDebugLogger
 * singleton. Statements and other objects come straight from the wrapped connection, so SQL run
 * through them leaves no entry. Each entry is written before the call it names, so a call that
 * then throws still appears in the log.
 */
package obvatia.dal.transactiondebug;

import obvatia.dal.Transaction;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The connection of a transaction while transaction debugging is on: every call goes to the
 * wrapped connection, and commits, rollbacks and closes are written to the transaction debug log.
 */
public class ABSConnection implements Connection {

	/**
	 * Only passed to the logger with each entry; no method of it is called here.
	 */
	private final Transaction transaction;
	private final Connection con;
	/**
	 * Taken from the singleton once per wrapper, when it is built.
	 */
	private final TransactionDebugLogger logger = TransactionDebugLogger.getInstance();

	public ABSConnection(Transaction transaction, Connection con) {
		this.transaction = transaction;
		this.con = con;
	}

	/**
	 * Calls made on the returned connection bypass the debug log.
	 */
	public Connection getInternalConnection() {
		return con;
	}

	/**
	 * Whether the wrapped connection is open and answers within five seconds.
	 */
	public boolean isValid() throws SQLException {
		// Checks isClosed first, so a closed connection gives false without calling isValid.
		return !con.isClosed() && con.isValid(5);
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		// Abort is not logged, although it ends the connection.
		con.abort(executor);
	}

	@Override
	public void clearWarnings() throws SQLException {
		con.clearWarnings();
	}

	@Override
	public void close() throws SQLException {
		// The entry is written before closing, so it appears even when close throws.
		logger.log(transaction, "close");
		con.close();
	}

	@Override
	public void commit() throws SQLException {
		// The entry does not show whether the commit that follows succeeded.
		logger.log(transaction, "commit");
		con.commit();
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return con.createArrayOf(typeName, elements);
	}

	@Override
	public Blob createBlob() throws SQLException {
		return con.createBlob();
	}

	@Override
	public Clob createClob() throws SQLException {
		return con.createClob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return con.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return con.createSQLXML();
	}

	@Override
	public Statement createStatement() throws SQLException {
		// Statements come unwrapped from the driver, so the SQL run through them is not logged.
		return con.createStatement();
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return con.createStatement(resultSetType, resultSetConcurrency);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return con.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return con.createStruct(typeName, attributes);
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		return con.getAutoCommit();
	}

	@Override
	public String getCatalog() throws SQLException {
		return con.getCatalog();
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		return con.getClientInfo();
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		return con.getClientInfo(name);
	}

	@Override
	public int getHoldability() throws SQLException {
		return con.getHoldability();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return con.getMetaData();
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return con.getNetworkTimeout();
	}

	@Override
	public String getSchema() throws SQLException {
		return con.getSchema();
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return con.getTransactionIsolation();
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return con.getTypeMap();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return con.getWarnings();
	}

	@Override
	public boolean isClosed() throws SQLException {
		return con.isClosed();
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return con.isReadOnly();
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		// The caller's timeout passes through unchanged, unlike the no-argument isValid above.
		return con.isValid(timeout);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return con.isWrapperFor(iface);
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		return con.nativeSQL(sql);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		// Callable statements are not wrapped either, so stored procedure calls leave no entry.
		return con.prepareCall(sql);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return con.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return con.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return con.prepareStatement(sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return con.prepareStatement(sql, columnNames);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		return con.prepareStatement(sql, autoGeneratedKeys);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return con.prepareStatement(sql, columnIndexes);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return con.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return con.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		// Logged under its own name, while both rollback variants share the entry rollback.
		logger.log(transaction, "releaseSavepoint");
		con.releaseSavepoint(savepoint);
	}

	@Override
	public void rollback() throws SQLException {
		logger.log(transaction, "rollback");
		con.rollback();
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		// Writes the same entry as the full rollback, so the log does not tell a savepoint
		// rollback from a full one.
		logger.log(transaction, "rollback");
		con.rollback(savepoint);
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		// The entry does not record whether auto-commit was switched on or off.
		logger.log(transaction, "setAutoCommit");
		con.setAutoCommit(autoCommit);
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		con.setCatalog(catalog);
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		// These throw SQLClientInfoException, as the Connection interface declares for the client
		// info setters.
		con.setClientInfo(properties);
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		con.setClientInfo(name, value);
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		con.setHoldability(holdability);
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		con.setNetworkTimeout(executor, milliseconds);
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		// Read-only, catalog, schema, holdability and isolation changes pass through without a log
		// entry.
		con.setReadOnly(readOnly);
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		logger.log(transaction, "setSavepoint");
		// Both setSavepoint variants write the same entry.
		return con.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		logger.log(transaction, "setSavepoint");
		// The savepoint name is not written to the log.
		return con.setSavepoint(name);
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		con.setSchema(schema);
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		con.setTransactionIsolation(level);
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		con.setTypeMap(map);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// To reach the wrapped connection itself, getInternalConnection is the direct way; here
		// the wrapped connection answers for its own interfaces.
		return con.unwrap(iface);
	}
}
