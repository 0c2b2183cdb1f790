/*
 * Drives the contract flow end to end through the job server, in several separate server
 * transactions. The first transaction creates a contract product and two customers. The second
 * runs the add-customer process over both customers. Later calls read the product list lines back
 * through the client's contract manager. A quit route transaction is then created in a server
 * session, approved through the client, and processed for route control 9402. Finally the lines
 * are read again for the day after the quit date. The made array carries the created objects
 * between these transactions in fixed positions.
 */
package obvatia.bl.contract;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.CustomerJobTest;
import obvatia.bl.customer.PriceIndex;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomerJobTest;
import obvatia.bl.delivery.Status;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Two customers added to a contract with one product by the add-customer process: each gets its contract
 * customer and a product list line of the contract product, whose contract the client's contract manager
 * names; a quit billing adjustment of the first customer, approved in the route check-in, ends its line
 * when the route's contract transactions are processed.
 */
class ContractJobTest {

	@Test
	void customersAddedToAContractGetItsProducts() throws Exception {
		JobServer server = JobServer.get();
		CustomerJobTest.days(server);
		Object[] made = server.inServerTransaction(mgr -> {
			ContractProduct product = contractProduct(mgr, 9400);
			// Index 0 is the contract, 1 the contract product, and 2 and 3 the customers numbered
			// 9400 and 9401. Every later cast of made relies on this order.
			return new Object[] { product.getContract(), product, CustomerJobTest.customer(mgr, server, 9400, 1), CustomerJobTest.customer(mgr, server, 9401, 2) };
		});
		Contract contract = (Contract) made[0];
		List<ContractCustomer> contractCustomers = new ArrayList<>();
		// Walks positions 2 and 3 of made, the two customers, and builds an unsaved contract
		// customer for each. The contract ID is set alongside the contract object itself.
		for (int i = 2; i < 4; i++) {
			ContractCustomer contractCustomer = new ContractCustomer();
			contractCustomer.setCustomer((Customer) made[i]);
			contractCustomer.setContract(contract);
			contractCustomer.setContractID(contract.getID());
			contractCustomers.add(contractCustomer);
		}
		Date start = Date.valueOf("2024-02-01");
		server.inServerTransaction(mgr -> {
			ProcessAddCustomerToContract process = server.bean(ProcessAddCustomerToContract.class);
			// Both dates are passed as longs from ABSDateUtils.fromDateToLong, for the start and
			// for ProductListPerCustomerJobTest.END. Of the copy options only the third is
			// COPY_ALL; the others are COPY_NONE with a null companion.
			process.initialize(null, contract, contractCustomers, null, ABSDateUtils.fromDateToLong(start),
					ABSDateUtils.fromDateToLong(ProductListPerCustomerJobTest.END), ProcessAddCustomerToContract.COPY_NONE, null,
					ProcessAddCustomerToContract.COPY_NONE, null, ProcessAddCustomerToContract.COPY_ALL, null, ProcessAddCustomerToContract.COPY_NONE, null,
					ProcessAddCustomerToContract.COPY_NONE, null, ProcessAddCustomerToContract.COPY_NONE, null, false);
			// initialize only configures the process; doProcess does the work inside this server
			// transaction.
			process.doProcess();
			return null;
		});

		// The contract manager is asked by contract product ID here and by product list line ID
		// below. Both lookups must give the description set in contractProduct, "Contract 9400".
		IContractMgr contracts = server.client().getContractMgr(null);
		assertThat(contracts.getContractDescriptionFromProductContractID(((ContractProduct) made[1]).getID())).isEqualTo("Contract 9400");
		PDProductListPerCustomer productLists = server.bean(PDProductListPerCustomer.class);
		// Keeps each customer's single line ID so the quit transaction can point at the first
		// customer's line.
		long[] lineIDs = new long[2];
		for (int i = 0; i < 2; i++) {
			// Reads the lines active today: exactly one is expected per customer.
			List<?> lines = activeLines(server, productLists, ((Customer) made[i + 2]).getID(), LocalDate.now());
			assertThat(lines).hasSize(1);
			lineIDs[i] = ((ProductListPerCustomer) lines.get(0)).getID();
			assertThat(contracts.getContractDescriptionFromProductPLPC_ID(lineIDs[i])).isEqualTo("Contract 9400");
		}

		// the route check-in approves the quitting of the first customer's line, the settlement processes it
		LocalDate quit = LocalDate.now().plusDays(7);
		// NumberValue1 carries the line ID to quit and DateValue1 the quit date at midnight. Route
		// control 9402 ties this transaction to the processing call below.
		RouteTransaction quitBilling = server.inServerSession(mgr -> {
			RouteTransaction rt = new RouteTransaction();
			rt.setRouteTransactionType(new RouteTransactionType(501));
			rt.setRouteControl(new RouteControl(9402));
			rt.setCustomerLink(new CustomerLink(((Customer) made[2]).getID()));
			rt.setNumberValue1(lineIDs[0]);
			rt.setDateValue1(quit.atStartOfDay());
			mgr.genericCreate(rt);
			return rt;
		});
		// Approval goes through the client's contract manager and happens before processing.
		contracts.approveRouteTransactions(List.of(quitBilling));
		server.inServerTransaction(mgr -> {
			// Processing is limited to route control 9402. The progress listener gets a null first
			// argument and the current server session.
			server.bean(RouteContractTransactionProcessing.class).processRouteContractTransactions(
					new ProxyCallbackProgressListenerWithLogger(null, "CompleteSettlement", "contracts", ServerSessionMgr.getCurrentSession(), false),
					new RouteControl(9402));
			return null;
		});
		// Read on the day after the quit date, eight days from today. The first customer has no
		// active line left, while the second still has its one line.
		assertThat(activeLines(server, productLists, ((Customer) made[2]).getID(), quit.plusDays(1))).isEmpty();
		assertThat(activeLines(server, productLists, ((Customer) made[3]).getID(), quit.plusDays(1))).hasSize(1);
	}

	/** The contract products listed without a contract condition, as the desktop client's list asks them, read each column in place. */
	@Test
	void contractProductsListedWithoutAContractAreRead() throws Exception {
		JobServer server = JobServer.get();
		// Contract number 9410 and product P9410 keep this row apart from the rows the other test
		// creates.
		ContractProduct made = server.inServerTransaction(mgr -> contractProduct(mgr, 9410));
		SelectionCriteria all = new SelectionCriteria();
		// Starting at row 1 with no other criteria lists every contract product. The created one
		// is then picked out by ID, so other rows in the list do not affect the check.
		all.setBeginRow(1);
		List<ContractProduct> listed = server.client().getContractMgr(null).genericGetAll(all, ContractProduct.class);
		assertThat(listed).filteredOn(p -> p.getID() == made.getID()).singleElement()
				.satisfies(p -> assertThat(p.getProduct().getCode()).isEqualTo("P9410"));
	}

	/** A released contract product of the contract K<number>, on the product P<number> of a new product list line. */
	private static ContractProduct contractProduct(ApplicationAccessMgr mgr, int number) throws Exception {
		// The template line supplies the product, size definition and finishing method. The
		// contract and its product reuse the START and END dates of ProductListPerCustomerJobTest.
		ProductListPerCustomer template = ProductListPerCustomerJobTest.line(mgr, "P" + number);
		Contract contract = new Contract();
		contract.setCode("K" + number);
		contract.setDescription("Contract " + number);
		// Type, agreed price index and status are referenced by ID 1 only.
		contract.setContractType(new ContractType(1));
		contract.setAgreedPriceIndex(new PriceIndex(1));
		contract.setStatus(new Status(1));
		contract.setStartDate(ProductListPerCustomerJobTest.START);
		contract.setEndDate(ProductListPerCustomerJobTest.END);
		// The contract is created first so that the contract product can reference it.
		mgr.genericCreate(contract);
		ContractProduct product = new ContractProduct();
		product.setContract(contract);
		product.setProduct(template.getProduct());
		product.setSizeDefinition(template.getSizeDefinition());
		product.setFinishingMethod(template.getFinishingMethod());
		product.setStartDate(ProductListPerCustomerJobTest.START);
		product.setEndDate(ProductListPerCustomerJobTest.END);
		product.setReleased(true);
		mgr.genericCreate(product);
		return product;
	}

	/**
	 * Reads a customer's product list lines in their own server transaction, for the given day
	 * converted to java.sql.Date. The four flags are fixed here as true, false, false, false for
	 * every lookup.
	 */
	private static List<?> activeLines(JobServer server, PDProductListPerCustomer productLists, long customerID, LocalDate day) throws Exception {
		return server.inServerTransaction(mgr -> productLists.getCollection(new SelectionCriteria(), customerID, true, false, false, false, Date.valueOf(day)));
	}
}
