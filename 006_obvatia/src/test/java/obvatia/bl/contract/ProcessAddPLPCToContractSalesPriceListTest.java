/*
 * Runs ProcessAddPLPCToContract against an in-memory H2 database that loads the schema script when
 * connecting. A small Spring context holds the process and the data-layer beans it needs. Each
 * test works in one transaction opened under a freshly started session and seeded with contract
 * 61, general sales list 62 and its contract link 63. closeTransaction rolls that transaction
 * back, so seeded and written rows do not carry over to the next test. addSalesPrice builds the
 * process and a price and returns the status text. Each test compares that text, then checks rows
 * with plain SQL.
 */
package obvatia.bl.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.OracleUCPTransactionManager;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.DatabaseLogging;
import obvatia.dal.contract.PDContractPriceList;
import obvatia.dal.customer.PDGeneralPriceList;
import obvatia.dal.customer.PDGeneralSalesPrice;
import obvatia.spring.ABSInjector;
import obvatia.util.PropertiesChecked;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Adding a general sales price of a customer's product to a contract, in the shipped schema (H2 in
 * Oracle mode) through the server's own transaction manager: the price goes onto the contract's own
 * sales list, which is reactivated up to the contract's end when it has ended; when the contract has
 * no list of its own but the price's own general list is already linked as a sales list, nothing is
 * written and the status says so.
 */
class ProcessAddPLPCToContractSalesPriceListTest {

	/**
	 * Set only when this class created the transaction managers. disconnect then closes
	 * connections only for a manager it made, leaving a manager set up elsewhere open.
	 */
	private static boolean ownManager;

	private Transaction transaction;

	@BeforeAll
	static void connect() throws Exception {
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBean(ABSInjector.class);
		context.registerBean(DatabaseLogging.class);
		context.registerBean(PDContractPriceList.class);
		context.registerBean(PDGeneralPriceList.class);
		context.registerBean(PDGeneralSalesPrice.class);
		// Prototype scope gives each Main.getBean call in addSalesPrice a fresh process rather
		// than one already initialized by an earlier test.
		context.registerBean(ProcessAddPLPCToContract.class, definition -> definition.setScope(BeanDefinition.SCOPE_PROTOTYPE));
		context.refresh();
		// Makes these beans reachable through Main.getBean, which addSalesPrice uses.
		Main.setContext(context);
		// When a TransactionManager already exists in this JVM it is reused, and this H2 database
		// is not configured.
		if (TransactionManager.getInstance() == null) {
			PropertiesChecked settings = new PropertiesChecked(null);
			settings.setProperty("DBConnectionFactory", "org.h2.jdbcx.JdbcDataSource");
			// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections.
			// MODE=Oracle and NON_KEYWORDS let the Oracle-style schema and column names such as
			// VALUE or DAY parse. INIT runs the schema script on connecting.
			settings.setProperty("DBUrl", "jdbc:h2:mem:contractpl;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;NON_KEYWORDS=VALUE,DAY,YEAR,MONTH,ROW;"
					+ "INIT=RUNSCRIPT FROM 'classpath:db/schema/init.sql'");
			OracleUCPTransactionManager.setUpTransactionManagers("contractpl", settings);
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
		// The session is started before the transaction is pushed onto it. The seed inserts and
		// the later checks go through Transaction.getConnection alongside the process.
		ServerSessionMgr.startSession(new Session(1, new SysUserProfile(5), false, new Workstation(1), "localhost", 0));
		transaction = TransactionManager.getInstance().getTransaction(5, getClass().getSimpleName(), "test");
		ServerSessionMgr.pushTransaction(transaction);
		// Contract 61 runs to 2099-12-31. List 62 (SALES-A, price type 4) is linked to it as
		// contract price list 63 ending 2098-12-31. List 62 is also the general list of the price
		// built in addSalesPrice, which the second test relies on.
		execute("insert into CONTRACT (CONTRACT_ID, CODE, STARTDATE, ENDDATE) values (61, 'K61', date '2024-01-01', date '2099-12-31')");
		execute("insert into GENERALPRICELIST (GENERALPRICELIST_ID, CODE, PRICETYPE, ACTIVE) values (62, 'SALES-A', 4, 'Y')");
		execute("insert into CONTRACTPRICELIST (CONTRACTPRICELIST_ID, CONTRACT_ID, GENERALPRICELIST_ID, STARTDATE, ENDDATE, AGREED, PRIORITY, PRICETYPE)"
				+ " values (63, 61, 62, date '2024-01-01', date '2098-12-31', 'Y', 1, 4)");
	}

	@AfterEach
	@SuppressWarnings("deprecation")
	void closeTransaction() throws Exception {
		// Undoes the setup in reverse order: rollback first, then pop and release the transaction,
		// then end the session.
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
	 * Returns the first column of the first row. The queries used here are counts or keyed
	 * single-row selects.
	 */
	private static Object single(String sql) throws Exception {
		try (PreparedStatement stmt = Transaction.getConnection().prepareStatement(sql);
				ResultSet rs = stmt.executeQuery()) {
			rs.next();
			return rs.getObject(1);
		}
	}

	private static String addSalesPrice() throws Exception {
		Contract contract = new Contract(61);
		contract.setCode("K61");
		ProcessAddPLPCToContract process = Main.getBean(ProcessAddPLPCToContract.class);
		// Initialized with contract 61; the remaining arguments true, 0 and null are the ones this
		// sales-price path is exercised with.
		process.initialize(null, contract, true, 0, null);
		// Price 64 is for product 7 and size definition 8, starting 2024-01-01. It sits on its own
		// general list 62, coded SALES-A, which setup already links to the contract as 63.
		GeneralSalesPrice price = new GeneralSalesPrice(64);
		GeneralPriceList ownList = new GeneralPriceList(62);
		ownList.setCode("SALES-A");
		price.setGeneralPriceList(ownList);
		price.setProduct(new Product(7));
		price.setSizeDefinition(new SizeDefinition(8));
		price.setStartDate(Date.valueOf("2024-01-01"));
		// An empty product list line goes along with the price, and the returned string is the
		// status the tests compare.
		return process.createGeneralPriceListAndContractPriceListForSales(new ProductListPerCustomer(), price);
	}

	@Test
	void priceGoesOntoTheContractsEndedSalesListWhichIsReactivated() throws Exception {
		// Gives the contract a sales list of its own: list 65, coded like the contract as K61. It
		// is linked as 66 with priority 2 and already ended on 2024-06-30.
		execute("insert into GENERALPRICELIST (GENERALPRICELIST_ID, CODE, PRICETYPE, ACTIVE) values (65, 'K61', 4, 'Y')");
		execute("insert into CONTRACTPRICELIST (CONTRACTPRICELIST_ID, CONTRACT_ID, GENERALPRICELIST_ID, STARTDATE, ENDDATE, AGREED, PRIORITY, PRICETYPE)"
				+ " values (66, 61, 65, date '2024-01-01', date '2024-06-30', 'Y', 2, 4)");

		assertEquals("Activated", addSalesPrice());

		// The price is written onto list 65, not onto its own list 62. Link 66 now ends on the
		// contract's end date 2099-12-31, while link 63 keeps 2098-12-31.
		assertEquals(65L, ((Number) single("select GENERALPRICELIST_ID from GENERALSALESPRICE")).longValue());
		assertEquals(Date.valueOf("2099-12-31"), single("select ENDDATE from CONTRACTPRICELIST where CONTRACTPRICELIST_ID = 66"));
		assertEquals(Date.valueOf("2098-12-31"), single("select ENDDATE from CONTRACTPRICELIST where CONTRACTPRICELIST_ID = 63"));
	}

	@Test
	void salesPriceOfAListAlreadyLinkedAsSalesListIsNotLinkedAgain() throws Exception {
		// Only the seeded list 62 and link 63 exist here, so the contract has no own list. After
		// the call the counts stay at one list, one link and no sales price.
		assertEquals("Already exists", addSalesPrice());

		assertEquals(1L, ((Number) single("select count(*) from GENERALPRICELIST")).longValue());
		assertEquals(1L, ((Number) single("select count(*) from CONTRACTPRICELIST")).longValue());
		assertEquals(0L, ((Number) single("select count(*) from GENERALSALESPRICE")).longValue());
	}
}
