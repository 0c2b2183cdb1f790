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

	private final Transaction transaction;
	private final Connection con;
	private final TransactionDebugLogger logger = TransactionDebugLogger.getInstance();

	public ABSConnection(Transaction transaction, Connection con) {
		this.transaction = transaction;
		this.con = con;
	}

	public Connection getInternalConnection() {
		return con;
	}

	/**
	 * Whether the wrapped connection is open and answers within five seconds.
	 */
	public boolean isValid() throws SQLException {
		return !con.isClosed() && con.isValid(5);
	}

	@Override
	public void abort(Executor a0) throws SQLException {
		con.abort(a0);
	}

	@Override
	public void clearWarnings() throws SQLException {
		con.clearWarnings();
	}

	@Override
	public void close() throws SQLException {
		logger.log(transaction, "close");
		con.close();
	}

	@Override
	public void commit() throws SQLException {
		logger.log(transaction, "commit");
		con.commit();
	}

	@Override
	public Array createArrayOf(String a0, Object[] a1) throws SQLException {
		return con.createArrayOf(a0, a1);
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
		return con.createStatement();
	}

	@Override
	public Statement createStatement(int a0, int a1) throws SQLException {
		return con.createStatement(a0, a1);
	}

	@Override
	public Statement createStatement(int a0, int a1, int a2) throws SQLException {
		return con.createStatement(a0, a1, a2);
	}

	@Override
	public Struct createStruct(String a0, Object[] a1) throws SQLException {
		return con.createStruct(a0, a1);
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
	public String getClientInfo(String a0) throws SQLException {
		return con.getClientInfo(a0);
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
	public boolean isValid(int a0) throws SQLException {
		return con.isValid(a0);
	}

	@Override
	public boolean isWrapperFor(Class<?> a0) throws SQLException {
		return con.isWrapperFor(a0);
	}

	@Override
	public String nativeSQL(String a0) throws SQLException {
		return con.nativeSQL(a0);
	}

	@Override
	public CallableStatement prepareCall(String a0) throws SQLException {
		return con.prepareCall(a0);
	}

	@Override
	public CallableStatement prepareCall(String a0, int a1, int a2) throws SQLException {
		return con.prepareCall(a0, a1, a2);
	}

	@Override
	public CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws SQLException {
		return con.prepareCall(a0, a1, a2, a3);
	}

	@Override
	public PreparedStatement prepareStatement(String a0) throws SQLException {
		return con.prepareStatement(a0);
	}

	@Override
	public PreparedStatement prepareStatement(String a0, String[] a1) throws SQLException {
		return con.prepareStatement(a0, a1);
	}

	@Override
	public PreparedStatement prepareStatement(String a0, int a1) throws SQLException {
		return con.prepareStatement(a0, a1);
	}

	@Override
	public PreparedStatement prepareStatement(String a0, int[] a1) throws SQLException {
		return con.prepareStatement(a0, a1);
	}

	@Override
	public PreparedStatement prepareStatement(String a0, int a1, int a2) throws SQLException {
		return con.prepareStatement(a0, a1, a2);
	}

	@Override
	public PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws SQLException {
		return con.prepareStatement(a0, a1, a2, a3);
	}

	@Override
	public void releaseSavepoint(Savepoint a0) throws SQLException {
		logger.log(transaction, "releaseSavepoint");
		con.releaseSavepoint(a0);
	}

	@Override
	public void rollback() throws SQLException {
		logger.log(transaction, "rollback");
		con.rollback();
	}

	@Override
	public void rollback(Savepoint a0) throws SQLException {
		logger.log(transaction, "rollback");
		con.rollback(a0);
	}

	@Override
	public void setAutoCommit(boolean a0) throws SQLException {
		logger.log(transaction, "setAutoCommit");
		con.setAutoCommit(a0);
	}

	@Override
	public void setCatalog(String a0) throws SQLException {
		con.setCatalog(a0);
	}

	@Override
	public void setClientInfo(Properties a0) throws SQLClientInfoException {
		con.setClientInfo(a0);
	}

	@Override
	public void setClientInfo(String a0, String a1) throws SQLClientInfoException {
		con.setClientInfo(a0, a1);
	}

	@Override
	public void setHoldability(int a0) throws SQLException {
		con.setHoldability(a0);
	}

	@Override
	public void setNetworkTimeout(Executor a0, int a1) throws SQLException {
		con.setNetworkTimeout(a0, a1);
	}

	@Override
	public void setReadOnly(boolean a0) throws SQLException {
		con.setReadOnly(a0);
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		logger.log(transaction, "setSavepoint");
		return con.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String a0) throws SQLException {
		logger.log(transaction, "setSavepoint");
		return con.setSavepoint(a0);
	}

	@Override
	public void setSchema(String a0) throws SQLException {
		con.setSchema(a0);
	}

	@Override
	public void setTransactionIsolation(int a0) throws SQLException {
		con.setTransactionIsolation(a0);
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> a0) throws SQLException {
		con.setTypeMap(a0);
	}

	@Override
	public <T> T unwrap(Class<T> a0) throws SQLException {
		return con.unwrap(a0);
	}
}
