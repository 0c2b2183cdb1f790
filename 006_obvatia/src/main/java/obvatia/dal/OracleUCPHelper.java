package obvatia.dal;

import obvatia.util.MessageQueueThread;
import obvatia.util.PropertiesChecked;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;

import oracle.ucp.ConnectionLabelingCallback;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;
import oracle.ucp.jdbc.LabelableConnection;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;
import oracle.ucp.jdbc.ValidConnection;

/**
 * The Oracle UCP connection pool of the server. Its settings come from the server properties:
 * DBUrl (the JDBC URL), DBUser, DBPassword, DBConnectionFactory (the driver or data source class,
 * oracle.jdbc.pool.OracleDataSource unless set), DBMinPoolSize and DBMaxPoolSize.
 */
public class OracleUCPHelper implements IAbsConnectionHelper {

	/**
	 * Label key whose value is a java.sql.Connection isolation constant as a decimal string, e.g.
	 * "2" for TRANSACTION_READ_COMMITTED.
	 */
	private static final String TRANSACTION_ISOLATION = "TRANSACTION_ISOLATION";

	private final MessageQueueThread errorLog;
	private final String poolName;
	private final PoolDataSource pds;

	public OracleUCPHelper(MessageQueueThread errorLog, String source, PropertiesChecked prop) throws SQLException {
		this.errorLog = errorLog;
		this.poolName = source;
		pds = PoolDataSourceFactory.getPoolDataSource();
		pds.setConnectionPoolName(source);
		// Defaults: the named factory class and a pool of 1 to 50 connections. A non-numeric size
		// throws NumberFormatException here.
		pds.setConnectionFactoryClassName(prop.getProperty("DBConnectionFactory", "oracle.jdbc.pool.OracleDataSource"));
		pds.setURL(prop.getProperty("DBUrl"));
		pds.setUser(prop.getProperty("DBUser"));
		pds.setPassword(prop.getProperty("DBPassword"));
		pds.setMinPoolSize(Integer.parseInt(prop.getProperty("DBMinPoolSize", "1")));
		pds.setMaxPoolSize(Integer.parseInt(prop.getProperty("DBMaxPoolSize", "50")));
		// Each borrowed connection is checked first, so one the database has dropped is not handed
		// out.
		pds.setValidateConnectionOnBorrow(true);
		// A new connection of the H2 stand-in first runs the schema script (INIT), which takes
		// longer than UCP's default wait of 3 seconds on a fresh database.
		pds.setConnectionWaitDuration(Duration.ofSeconds(30));
		// UCP refuses labelled borrows without a labeling callback. Any pooled connection serves
		// any label, since openCon applies the labels and the isolation level itself.
		pds.registerConnectionLabelingCallback(new ConnectionLabelingCallback() {
			@Override
			public int cost(Properties requestedLabels, Properties currentLabels) {
				// Cost 0 for an exact label match and 1 otherwise. UCP prefers a connection that
				// already carries the labels but takes any other.
				return requestedLabels.equals(currentLabels) ? 0 : 1;
			}

			@Override
			public boolean configure(Properties requestedLabels, Object connection) {
				return true;
			}
		});
	}

	/**
	 * A pooled connection carrying the given labels, its isolation level taken from the label
	 * TRANSACTION_ISOLATION.
	 */
	@Override
	public Connection openCon(Properties label) throws SQLException {
		Connection con = pds.getConnection(label);
		// Label keys and values are cast to String, so a non-String entry throws
		// ClassCastException. The applied labels are the currentLabels of later cost calls.
		LabelableConnection labelable = (LabelableConnection) con;
		for (Map.Entry<Object, Object> entry : label.entrySet()) {
			labelable.applyConnectionLabel((String) entry.getKey(), (String) entry.getValue());
		}
		String isolation = label.getProperty(TRANSACTION_ISOLATION);
		if (isolation != null) {
			con.setTransactionIsolation(Integer.parseInt(isolation));
		}
		// Auto-commit is off on every borrow, so commit and rollback are left to the transaction
		// code.
		con.setAutoCommit(false);
		return con;
	}

	@Override
	public Connection openTestConnection(boolean withLabel) throws SQLException {
		if (withLabel) {
			Properties label = new Properties();
			// A labelled test connection goes through openCon and so has auto-commit off. An
			// unlabelled one comes straight from the pool with its settings unchanged.
			label.setProperty("scope", "test");
			return openCon(label);
		}
		return pds.getConnection();
	}

	/**
	 * Gives the connection back to the pool; an aborted one is marked invalid first, so the pool
	 * drops it instead of handing it out again.
	 */
	@Override
	public void closeConn(Connection con, boolean abort) throws SQLException {
		// A null or already closed connection is ignored, so closing twice does nothing.
		if (con == null || con.isClosed()) {
			return;
		}
		if (abort) {
			invalidateConnection(con);
		}
		con.close();
	}

	@Override
	public boolean isValidConnection(Connection con) throws SQLException {
		if (con instanceof ValidConnection) {
			return ((ValidConnection) con).isValid();
		}
		// Connections that are not ValidConnection are checked with a 5 second timeout.
		return con.isValid(5);
	}

	@Override
	public void invalidateConnection(Connection con) throws SQLException {
		if (con instanceof ValidConnection) {
			((ValidConnection) con).setInvalid();
		} else if (con.isWrapperFor(ValidConnection.class)) {
			// A connection wrapping a ValidConnection is marked through unwrap. Any other
			// connection is left unmarked.
			con.unwrap(ValidConnection.class).setInvalid();
		}
	}

	@Override
	public void destroyConnectionPool() throws UniversalConnectionPoolException {
		UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager().destroyConnectionPool(poolName);
		errorLog.add("Connection pool " + poolName + " destroyed");
	}

	@Override
	public int getNumberOfUsedConnections() {
		try {
			return pds.getBorrowedConnectionsCount();
		} catch (SQLException e) {
			// A failing count reads as 0 instead of throwing.
			return 0;
		}
	}

	@Override
	public int getMaxNumberOfConnectionsInPool() {
		return pds.getMaxPoolSize();
	}

	@Override
	public String getDatabaseName() {
		// Returns the JDBC URL, not a database name.
		return pds.getURL();
	}
}
