/*
 * Every test runs in its own server transaction on a shared in-memory database, against one
 * inserted APPSERVERCLUSTER row with ID 41. That row, and every store made to it, is rolled back
 * after each test.
 */
package obvatia.dal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.DatabaseLogging;
import obvatia.dal.applicationaccess.PDAppServerCluster;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.RecordChangedException;
import obvatia.util.PropertiesChecked;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Optimistic locking of the data layer, in the shipped schema (H2 in Oracle mode) through the
 * server's own transaction manager: a copy read before another user's store is refused with the
 * row's current update info and changes nothing; removing a missing row reports no data found.
 */
class PersistenceDelegateLockingTest {

	/**
	 * True only when this class set up the transaction manager itself. Only then are its
	 * connections closed at the end, and a manager set up by other tests is left open.
	 */
	private static boolean ownManager;

	private final PDAppServerCluster pdAppServerCluster = new PDAppServerCluster();

	private Transaction transaction;

	@BeforeAll
	static void connect() throws Exception {
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBean(DatabaseLogging.class);
		context.refresh();
		Main.setContext(context);
		// An existing transaction manager is reused, so the database URL below applies only when
		// this class runs first.
		if (TransactionManager.getInstance() == null) {
			PropertiesChecked settings = new PropertiesChecked(null);
			settings.setProperty("DBConnectionFactory", "org.h2.jdbcx.JdbcDataSource");
			// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, and INIT
			// runs the schema script on connect.
			settings.setProperty("DBUrl", "jdbc:h2:mem:locking;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;NON_KEYWORDS=VALUE,DAY,YEAR,MONTH,ROW;"
					+ "INIT=RUNSCRIPT FROM 'classpath:db/schema/init.sql'");
			OracleUCPTransactionManager.setUpTransactionManagers("locking", settings);
			ownManager = true;
		}
	}

	@AfterAll
	static void disconnect() throws Exception {
		if (ownManager) {
			TransactionManager.getInstance().closeAllConnections();
		}
	}

	@BeforeEach
	void openTransaction() throws Exception {
		// The session and the transaction are both opened for user 5. The row is inserted with
		// user 3, so the user 5 that the refused store reports can only come from the first store.
		ServerSessionMgr.startSession(new Session(1, new SysUserProfile(5), false, new Workstation(1), "localhost", 0));
		transaction = TransactionManager.getInstance().getTransaction(5, getClass().getSimpleName(), "test");
		// The transaction is pushed before the insert so that Transaction.getConnection and the
		// delegate calls below work in it.
		ServerSessionMgr.pushTransaction(transaction);
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(
				"insert into APPSERVERCLUSTER (APPSERVERCLUSTER_ID, CODE, SYSTEMUSER_ID, TIMESTAMP) values (41, 'A', 3, ?)")) {
			// This fixed timestamp is the row version that both loads in the first test read.
			stmt.setTimestamp(1, Timestamp.valueOf("2024-01-01 00:00:00"));
			stmt.executeUpdate();
		}
	}

	@AfterEach
	@SuppressWarnings("deprecation")
	void closeTransaction() throws Exception {
		// The teardown runs in the reverse order of the setup. The rollback comes first and undoes
		// the insert and every store, so the next test starts from the same row.
		Transaction.rollback();
		ServerSessionMgr.popTransaction();
		TransactionManager.getInstance().releaseTransaction(transaction);
		ServerSessionMgr.endSession();
	}

	/**
	 * A fresh object is built on each call, so two calls give independent copies that carry the
	 * same version.
	 */
	private AppServerCluster load() throws Exception {
		AppServerCluster cluster = new AppServerCluster(41);
		pdAppServerCluster.load(cluster);
		return cluster;
	}

	private static String storedCode() throws Exception {
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement("select CODE from APPSERVERCLUSTER where APPSERVERCLUSTER_ID = 41");
				ResultSet rs = stmt.executeQuery()) {
			rs.next();
			return rs.getString(1);
		}
	}

	@Test
	void copyReadBeforeAnotherStoreIsRefused() throws Exception {
		AppServerCluster first = load();
		// Both copies are read before any store. The store of first changes the row's version, so
		// stale still holds the old one and is refused.
		AppServerCluster stale = load();
		first.setCode("B");
		pdAppServerCluster.store(first);

		stale.setCode("C");
		RecordChangedException refused = assertThrows(RecordChangedException.class, () -> pdAppServerCluster.store(stale));

		assertEquals(5, refused.getPOUpdateInfo().getSystemUserID());
		// The refused store changed nothing, so the code written by the first store remains.
		assertEquals("B", storedCode());
	}

	@Test
	void removingAMissingRowReportsNoDataFound() {
		// Row 42 is never inserted.
		assertThrows(NoDataFoundException.class, () -> pdAppServerCluster.remove(42, false));
	}
}
