/*
 * Checks that packing note line non-conformities are stored under their line and read back in
 * reject reason sequence order, and that reject reasons are loaded by type. The database is an
 * in-memory H2 database in Oracle mode. A one-time setup registers a Spring context holding
 * DatabaseLogging and builds the transaction managers only when none exist yet. Each test runs in
 * a session whose pushed transaction receives two seeded reject reasons and is rolled back
 * afterwards, so one test's rows are not seen by the next.
 */
package obvatia.bl.delivery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.RejectReason;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.OracleUCPTransactionManager;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.DatabaseLogging;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.delivery.PDPackingNoteLineNonConf;
import obvatia.dal.garment.PDRejectReason;
import obvatia.util.PropertiesChecked;

import java.sql.PreparedStatement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The non-conformities of a rejected-items line, as packing note processing copies them onto the
 * follow-up line and reads them back in reject reason priority, stored in the shipped schema (H2
 * in Oracle mode) through the server's own transaction manager.
 */
class PackingNoteLineNonConfStoreTest {

	/**
	 * Set only when this class built the transaction managers, so disconnect closes connections it
	 * opened and leaves a manager that already existed alone.
	 */
	private static boolean ownManager;

	private final PDPackingNoteLineNonConf pdPackingNoteLineNonConf = new PDPackingNoteLineNonConf();

	private Transaction transaction;

	@BeforeAll
	static void connect() throws Exception {
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBean(DatabaseLogging.class);
		context.refresh();
		Main.setContext(context);
		// A manager already set up in this JVM is reused as is, and the H2 settings below are then
		// not applied.
		if (TransactionManager.getInstance() == null) {
			PropertiesChecked settings = new PropertiesChecked(null);
			settings.setProperty("DBConnectionFactory", "org.h2.jdbcx.JdbcDataSource");
			// DB_CLOSE_DELAY=-1 keeps the in-memory database between connections,
			// DEFAULT_NULL_ORDERING=HIGH sorts nulls as Oracle does, NON_KEYWORDS lets those words
			// serve as column names, and INIT runs the schema script when a connection opens.
			settings.setProperty("DBUrl", "jdbc:h2:mem:nonconf;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;NON_KEYWORDS=VALUE,DAY,YEAR,MONTH,ROW;"
					+ "INIT=RUNSCRIPT FROM 'classpath:db/schema/init.sql'");
			OracleUCPTransactionManager.setUpTransactionManagers("nonconf", settings);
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
		// The session's user profile 5 matches the user passed to getTransaction, and the first
		// test expects 5 as the system user of the stored rows.
		ServerSessionMgr.startSession(new Session(1, new SysUserProfile(5), false, new Workstation(1), "localhost", 0));
		transaction = TransactionManager.getInstance().getTransaction(5, getClass().getSimpleName(), "test");
		// The statements below and the PD classes take their connection from
		// Transaction.getConnection() rather than from this object, so the transaction is pushed
		// first.
		ServerSessionMgr.pushTransaction(transaction);
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(
				"insert into REJECTREASON (REJECTREASON_ID, CODE, SEQUENCENUMBER) values (?, ?, ?)")) {
			// Pairs of {REJECTREASON_ID, SEQUENCENUMBER}: reason 31 has sequence 2 and reason 32
			// has sequence 1, so priority order puts 32 first. The codes become R31 and R32.
			for (long[] reason : new long[][] { { 31, 2 }, { 32, 1 } }) {
				stmt.setLong(1, reason[0]);
				stmt.setString(2, "R" + reason[0]);
				stmt.setLong(3, reason[1]);
				stmt.executeUpdate();
			}
		}
	}

	@AfterEach
	@SuppressWarnings("deprecation")
	void closeTransaction() throws Exception {
		// The rollback runs while the transaction is still pushed, so it undoes this test's
		// inserts. Only then is the transaction popped, released to the manager and the session
		// ended.
		Transaction.rollback();
		ServerSessionMgr.popTransaction();
		TransactionManager.getInstance().releaseTransaction(transaction);
		ServerSessionMgr.endSession();
	}

	/**
	 * The constructor argument is the line ID, and it is what getID returns on the loaded rows.
	 */
	private void createNonConformity(long lineID, long rejectReasonID, int quantity) throws Exception {
		PackingNoteLineNonConf nonConf = new PackingNoteLineNonConf(lineID);
		nonConf.setRejectReason(new RejectReason(rejectReasonID));
		nonConf.setQuantity(quantity);
		pdPackingNoteLineNonConf.create(nonConf, false);
	}

	@Test
	void nonConformitiesAreStoredUnderTheirLineAndReadInRejectReasonPriority() throws Exception {
		createNonConformity(7, 31, 3);
		createNonConformity(7, 32, 4);
		createNonConformity(8, 31, 9);

		List<PackingNoteLineNonConf> loaded = pdPackingNoteLineNonConf.loadAllByRejectReasonPriority(7);

		// 32 comes before 31 because its sequence number 1 is lower than 2. The quantities follow
		// that order (4, then 3), and both rows carry line ID 7.
		assertEquals(List.of(32L, 31L), loaded.stream().map(nonConf -> nonConf.getRejectReason().getID()).toList());
		assertEquals(List.of(4, 3), loaded.stream().map(PackingNoteLineNonConf::getQuantity).toList());
		assertEquals(List.of(7L, 7L), loaded.stream().map(PackingNoteLineNonConf::getID).toList());
		assertEquals(5L, loaded.get(0).getSystemUserID());
	}

	@Test
	void rejectReasonsAreLoadedForTheirType() throws Exception {
		// ID minus 30 gives reason 31 type 1 and reason 32 type 2, so loadAll(2) must return only
		// 32.
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(
				"update REJECTREASON set REJECTREASONTYPE = REJECTREASON_ID - 30, CREATIONSYSTEMUSER_ID = 0")) {
			stmt.executeUpdate();
		}
		PDRejectReason pdRejectReason = new PDRejectReason(new DescriptionObjectPDHelper());
		// initialize is called before the first load.
		pdRejectReason.initialize();

		assertEquals(List.of(32L), pdRejectReason.loadAll(2).stream().map(RejectReason::getID).toList());
	}
}
