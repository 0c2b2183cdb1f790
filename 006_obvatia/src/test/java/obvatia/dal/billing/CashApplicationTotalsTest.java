/*
 * Every test runs in its own server transaction on a shared in-memory database. It has a currency,
 * a business unit and two AR transactions, debit 73 and credit 74, each with amount 100 and
 * nothing applied yet. All of this is rolled back after each test.
 */
package obvatia.dal.billing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.CashApplication;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.OracleUCPTransactionManager;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.DatabaseLogging;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.spring.ABSInjector;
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
 * Applying cash to an AR transaction, in the shipped schema (H2 in Oracle mode) through the server's
 * own transaction manager: a new application adds its amount to the debit's applied total and leaves
 * it open while not fully paid; a stored change replaces the old amount and closes the debit once the
 * applied total reaches its amount.
 */
class CashApplicationTotalsTest {

	/**
	 * True only when this class set up the transaction manager. Only then are its connections
	 * closed, and a manager from other tests is left open.
	 */
	private static boolean ownManager;

	private Transaction transaction;

	@BeforeAll
	static void connect() throws Exception {
		GenericApplicationContext context = new GenericApplicationContext();
		// Only a bare Spring context is used, so every bean the cash application code reaches
		// through Main is registered here. The refresh must come before the beans can be fetched.
		context.registerBean(ABSInjector.class);
		context.registerBean(DatabaseLogging.class);
		context.registerBean(DescriptionObjectPDHelper.class);
		context.registerBean(PDBusinessUnit.class);
		context.registerBean(PDCurrency.class);
		context.registerBean(PDARTransaction.class);
		context.registerBean(PDCashApplication.class);
		context.refresh();
		Main.setContext(context);
		if (TransactionManager.getInstance() == null) {
			PropertiesChecked settings = new PropertiesChecked(null);
			settings.setProperty("DBConnectionFactory", "org.h2.jdbcx.JdbcDataSource");
			// Used only when no transaction manager exists yet. DB_CLOSE_DELAY=-1 keeps the
			// in-memory database between connections, and INIT loads the schema.
			settings.setProperty("DBUrl", "jdbc:h2:mem:cashapplication;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;NON_KEYWORDS=VALUE,DAY,YEAR,MONTH,ROW;"
					+ "INIT=RUNSCRIPT FROM 'classpath:db/schema/init.sql'");
			OracleUCPTransactionManager.setUpTransactionManagers("cashapplication", settings);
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
		ServerSessionMgr.startSession(new Session(1, new SysUserProfile(5), false, new Workstation(1), "localhost", 0));
		transaction = TransactionManager.getInstance().getTransaction(5, getClass().getSimpleName(), "test");
		// The transaction is pushed before the inserts so that Transaction.getConnection and the
		// delegates work in it.
		ServerSessionMgr.pushTransaction(transaction);
		execute("insert into CURRENCY (CURRENCY_ID, CODE, DECIMALS, INVOICEAMOUNTDECIMALS) values (71, 'EUR', 2, 2)");
		execute("insert into BUSINESSUNIT (BUSINESSUNIT_ID, CODE, DESCRIPTION) values (72, 'BU', 'Unit')");
		// Each row is completed by the shared values: business unit 72, linked IDs 75 and 76,
		// currency 71, amount 100, process business unit 72, applied total 0 and open flag 'Y'.
		// Only the ID and the debit/credit flag differ.
		for (String row : new String[] { "73, 'D'", "74, 'C'" }) {
			execute("insert into ARTRANSACTION (ARTRANSACTION_ID, DEBITCREDIT, BUSINESSUNIT_ID, BILLTOCUSTOMER_LINK_ID, ARTRANSACTIONTYPE_ID,"
					+ " CURRENCY_ID, AMOUNT, PROCESSBUSINESSUNIT_ID, TOTALAPPLIEDAMOUNT, ISOPEN_YN) values (" + row + ", 72, 75, 76, 71, 100, 72, 0, 'Y')");
		}
	}

	@AfterEach
	@SuppressWarnings("deprecation")
	void closeTransaction() throws Exception {
		Transaction.rollback();
		ServerSessionMgr.popTransaction();
		TransactionManager.getInstance().releaseTransaction(transaction);
		ServerSessionMgr.endSession();
	}

	private static void execute(String sql) throws Exception {
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(sql)) {
			stmt.executeUpdate();
		}
	}

	/**
	 * Reads debit 73 only. The 0.0001 tolerance covers the double comparison of the applied total.
	 */
	private static void assertDebit(double applied, String open) throws Exception {
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(
				"select TOTALAPPLIEDAMOUNT, ISOPEN_YN from ARTRANSACTION where ARTRANSACTION_ID = 73");
				ResultSet rs = stmt.executeQuery()) {
			rs.next();
			assertEquals(applied, rs.getDouble(1), 0.0001);
			assertEquals(open, rs.getString(2));
		}
	}

	@Test
	void debitStaysOpenWhilePartlyAppliedAndClosesWhenAStoredChangeCoversIt() throws Exception {
		PDCashApplication pdCashApplication = Main.getBean(PDCashApplication.class);
		CashApplication application = new CashApplication();
		application.setDebitARTransaction(new ARTransaction(73));
		application.setCreditARTransaction(new ARTransaction(74));
		application.setAmount(60.25);
		application.setApplyTimestamp(Timestamp.valueOf("2024-03-01 10:00:00"));
		application.setApplySystemUserID(5);

		// Creating the application adds 60.25 to the applied total of 0. The result, 60.25, is
		// below the amount of 100, so the debit stays open with 'Y'.
		pdCashApplication.create(application);
		assertDebit(60.25, "Y");

		// A fresh object filled by loadInfo carries the stored application. The store then
		// replaces the old 60.25 with 100, giving 60.25 - 60.25 + 100 = 100 rather than 160.25,
		// which reaches the amount and sets the open flag to 'N'.
		CashApplication changed = new CashApplication(application.getID());
		pdCashApplication.loadInfo(changed);
		changed.setAmount(100);
		pdCashApplication.store(changed);
		assertDebit(100, "N");
	}
}
