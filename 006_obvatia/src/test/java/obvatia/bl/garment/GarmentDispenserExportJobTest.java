/*
 * Tests the garment dispenser export and the listing of dispenser customers through the client.
 * The export test points the plant's GDEXPORTPATH at a fresh temporary folder. It sets up customer
 * 9741 with a configuration and dispenser WC1 on interface 6, sequence 1, and two transactions in
 * status GD/10. It runs plant process 20 and checks three things: the file written under the
 * customer's DOWNLOAD folder, the export dates, and the configuration's counters. The listing test
 * checks that a customer-number criterion alone decides which dispenser customer is returned.
 */
package obvatia.bl.garment;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.billing.BillingJobData;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerJobTest;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.garment.PDCustomerGarmentDispenser;
import obvatia.util.SelectionCriteria;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The garment dispenser export (plant process 20 started by hand; the factory's Walk-n-Closet exporter, none for the
 * interface 4 the process adds): two new transactions of a customer of the plant are written to the dispenser's file
 * in the customer's DOWNLOAD folder and marked exported.
 */
class GarmentDispenserExportJobTest {

	@Test
	void newTransactionsAreWrittenForTheDispenser() throws Exception {
		JobServer server = JobServer.get();
		// A new temporary folder per run, so the file found afterwards can only come from this
		// export.
		Path folder = Files.createTempDirectory("gdexport");
		// The returned business unit's plant has GDEXPORTPATH set to the temporary folder.
		BusinessUnit unit = GarmentJobData.plant("PWC", "GDEXPORTPATH", folder.toString());
		long[] ids = server.inServerTransaction(mgr -> {
			BillingJobData.statuses(mgr, "GD", "10", "20");
			Customer customer = mgr.genericLoad(CustomerJobTest.customer(mgr, server, 9741, 3).getID(), Customer.class);
			customer.setDefaultBU(unit);
			customer.setUsesGarmentDispenser(true);
			mgr.genericUpdate(customer);
			CustomerGarmentDispenser configuration = new CustomerGarmentDispenser(customer.getID());
			configuration.setCustomer(customer);
			// Configuration and dispenser share interface 6 and sequence 1, the same key the
			// configuration is loaded by at the end.
			configuration.setInterfaceI(6);
			configuration.setSequenceNumber(1);
			mgr.genericCreate(configuration);
			GarmentDispenser dispenser = new GarmentDispenser();
			dispenser.setCustomer(customer);
			dispenser.setCode("WC1");
			// The dispenser's delivery point is taken from the customer's first distribution
			// point, with −1 as the department argument.
			dispenser.setDeliveryPoint(((DistributionPoint) server.bean(PDDistributionPoint.class)
					.getAllDistrPontsForCustomerAndDepartment(customer.getID(), -1).get(0)).getDeliveryPoint());
			dispenser.setInterfaceI(6);
			dispenser.setSequenceNumber(1);
			mgr.genericCreate(dispenser);
			// Both transactions start in status GD/10, one of the statuses created above.
			long statusNew = server.bean(AppServerCache.class).getStatusID("GD", "10", null);
			long[] made = new long[2];
			for (int i = 0; i < 2; i++) {
				GDTransaction transaction = new GDTransaction();
				transaction.setCustomer(customer);
				transaction.setBusinessUnit(unit);
				transaction.setGdTransactionType(12);
				transaction.setGarmentDispenserCode("WC1");
				transaction.setWearerNumber(50 + i);
				transaction.setStatus(new Status(statusNew));
				// Creation times 1 ms apart give the two transactions distinct times, matching the
				// asserted line order ids[0], then ids[1].
				transaction.setCreationDate(new Timestamp(System.currentTimeMillis() + i));
				made[i] = mgr.genericCreate(transaction);
			}
			return made;
		});

		server.runProcess(unit.getPlant(), 20);

		// The export folder is <export path>/<customer number>/DOWNLOAD, and the file name starts
		// with Exp2WNC_ and the dispenser code.
		try (Stream<Path> files = Files.list(folder.resolve("9741").resolve("DOWNLOAD"))) {
			List<String> lines = Files.readAllLines(files.filter(f -> f.getFileName().toString().startsWith("Exp2WNC_WC1_")).findFirst().orElseThrow());
			// One line per transaction, carrying its ID, customer number 9741 and wearer number 50
			// or 51.
			assertThat(lines).containsExactly("31;" + ids[0] + ";9741;50", "31;" + ids[1] + ";9741;51");
		}
		for (long id : ids) {
			// Each exported transaction must have an export date after the run.
			assertThat(server.inServerSession(mgr -> mgr.genericLoad(id, GDTransaction.class)).getExportDate()).isNotNull();
		}
		CustomerGarmentDispenser configuration = server.inServerTransaction(mgr -> mgr.getBean(PDCustomerGarmentDispenser.class)
				.load(mgr.genericLoad(ids[0], GDTransaction.class).getCustomer().getID(), 6, 1));
		// The configuration counts both exported transactions and no errors.
		assertThat(configuration.getNumberTransExported()).isEqualTo(2);
		assertThat(configuration.getNumberErrors()).isZero();
	}

	@Test
	void dispenserCustomersAreListedForTheCriteriaOnly() throws Exception {
		JobServer server = JobServer.get();
		// Creates customers 9742 and 9743, both using dispensers. Only 9742 gets a configuration
		// row, so the listing must find 9743 without one.
		long[] customers = server.inServerTransaction(mgr -> {
			long[] made = new long[2];
			for (int i = 0; i < 2; i++) {
				Customer customer = mgr.genericLoad(CustomerJobTest.customer(mgr, server, 9742 + i, 3).getID(), Customer.class);
				customer.setUsesGarmentDispenser(true);
				mgr.genericUpdate(customer);
				made[i] = customer.getID();
			}
			CustomerGarmentDispenser configuration = new CustomerGarmentDispenser(made[0]);
			configuration.setCustomer(new Customer(made[0]));
			configuration.setInterfaceI(6);
			configuration.setSequenceNumber(1);
			mgr.genericCreate(configuration);
			return made;
		});
		SelectionCriteria sc = new SelectionCriteria();
		// Only customer number 9743 matches, so 9742 is left out even though it has a
		// configuration.
		sc.addEqualCondition("CUSTOMERNUMBER", 9743);

		List<CustomerGarmentDispenser> listed = server.client().getGarmentMgr(null).genericGetAll(sc, CustomerGarmentDispenser.class);

		assertThat(listed).extracting(CustomerGarmentDispenser::getID).containsExactly(customers[1]);
	}
}
