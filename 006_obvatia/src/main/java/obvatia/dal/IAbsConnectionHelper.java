/*
 * Declares the pool operations the data layer relies on: borrowing labelled or test connections,
 * returning, validating or invalidating them, destroying the pool, and reporting its usage,
 * maximum size and database.
 */
package obvatia.dal;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * A pool of database connections as the transaction manager uses it.
 */
public interface IAbsConnectionHelper {

	Connection openCon(Properties label) throws SQLException;

	Connection openTestConnection(boolean withLabel) throws SQLException;

	/**
	 * In OracleUCPHelper, abort marks the connection invalid before closing it, so the pool drops
	 * it.
	 */
	void closeConn(Connection con, boolean abort) throws SQLException;

	boolean isValidConnection(Connection con) throws SQLException;

	void invalidateConnection(Connection con) throws SQLException;

	void destroyConnectionPool() throws Exception;

	int getNumberOfUsedConnections();

	int getMaxNumberOfConnectionsInPool();

	String getDatabaseName();
}
