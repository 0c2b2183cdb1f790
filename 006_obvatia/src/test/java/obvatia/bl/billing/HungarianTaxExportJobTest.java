/*
 * Runs the Hungarian tax export process 150 twice on the shared JobServer. Setup points
 * FINEXPORTDIRECTORY at a temporary folder and makes two final invoices for two customers whose
 * country is Hungary. The first run happens with the plant's country cleared, and the second with
 * the plant set to Hungary. The plant's former country and the setting are restored in finally,
 * and TaskSystemSetting is run after each settings change.
 */
package obvatia.bl.billing;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.TaskSystemSetting;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.Plant;
import obvatia.dal.applicationaccess.PDAbsLogProcessJobPart;
import obvatia.util.SelectionCriteria;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

/**
 * Hungarian tax export (plant process 150, started by the process runner): the final invoices of the customers in the
 * plant's country are written as invoice data files into the "taxhu" folder of the plant's FINEXPORTDIRECTORY; a plant
 * without a country ends with status 3 and says so in its log.
 */
class HungarianTaxExportJobTest {

	@Test
	void finalInvoicesOfThePlantsCountryAreWrittenAsInvoiceDataFiles() throws Exception {
		JobServer server = JobServer.get();
		// The folder is new for each run, so the missing taxhu subfolder after the first run can
		// only mean that run wrote nothing.
		Path folder = Files.createTempDirectory("taxhu");
		Country hungary = new Country();
		SystemSetting setting = new SystemSetting();
		BillingJobData.committed(mgr -> {
			BillingJobData.statuses(mgr, "IN", "1", "2", "3", "4");
			setting.setName("FINEXPORTDIRECTORY");
			setting.setValue(folder.toString());
			setting.setPlant(server.plant);
			mgr.genericCreate(setting);
			hungary.setCode("HU");
			hungary.setDescription("Hungary");
			mgr.genericCreate(hungary);
			Currency forint = BillingJobData.currency(mgr, "H78");
			InvoiceLineType type = new InvoiceLineType();
			type.setDescription("Miscellaneous 78");
			type.setType(13);
			mgr.genericCreate(type);
			// Picks the invoice status of type IN with code 2, made by the statuses call above;
			// get(0) throws if none exists.
			SelectionCriteria finalStatus = new SelectionCriteria();
			finalStatus.addEqualCondition("statusType", "IN");
			finalStatus.addEqualCondition("code", "2");
			Status status = mgr.genericGetAll(finalStatus, Status.class).get(0);
			// Customers 7801 and 7802 get invoices 780100 and 780101 for 10 and 11.
			for (int i = 0; i < 2; i++) {
				Customer customer = BillingJobData.billedCustomer(mgr, 7801 + i, forint);
				customer.setCountry(hungary);
				mgr.genericUpdate(customer);
				InvoiceHeader invoice = mgr.genericLoad(BillingJobData.manualInvoice(customer, forint, type, 10 + i), InvoiceHeader.class);
				invoice.setStatus(status);
				invoice.setInvoiceNumber(780100 + i);
				mgr.genericUpdate(invoice);
			}
			return null;
		});
		new TaskSystemSetting(List.of(server.plant), new ConcurrentHashMap<>(), new CountDownLatch(1)).run();
		// Clearing the plant's country here also returns the country it had, which finally puts
		// back.
		Country before = plantCountry(server, null);
		try {
			PlantProcess withoutCountry = server.runProcess(server.plant, 150);
			assertThat(status(server, withoutCountry)).isEqualTo(3);
			// The log holds the sub-process name HungarianTaxExportXML for the failed run.
			List<String> log = server.inServerTransaction(mgr -> mgr.getBean(PDAbsLogProcessJobPart.class).getSubProcessNameForLog(withoutCountry.getID(),
					null, null, null));
			assertThat(log).containsExactly("HungarianTaxExportXML");
			assertThat(folder.resolve("taxhu")).doesNotExist();

			// Gives the plant the Hungary row made above, matching the customers' country.
			plantCountry(server, hungary);
			PlantProcess run = server.runProcess(server.plant, 150);

			assertThat(status(server, run)).isEqualTo(2);
			for (int i = 0; i < 2; i++) {
				// Each invoice has its own file named by invoice number; for example invoice
				// 780101 must show a net amount of 11.00.
				assertThat(Files.readString(folder.resolve("taxhu").resolve("INVOICE_" + (780100 + i) + ".xml"))).contains(
						"<invoiceNumber>" + (780100 + i) + "</invoiceNumber>", "<countryCode>HU</countryCode>",
						"<invoiceNetAmount>" + (10 + i) + ".00</invoiceNetAmount>");
			}
		} finally {
			plantCountry(server, before);
			server.inServerSession(mgr -> {
				mgr.genericDelete(setting.getID(), SystemSetting.class);
				return null;
			});
			new TaskSystemSetting(List.of(server.plant), new ConcurrentHashMap<>(), new CountDownLatch(1)).run();
		}
	}

	/**
	 * Reloads the process row in a new session to read the status the run stored.
	 */
	private static int status(JobServer server, PlantProcess run) throws Exception {
		return server.inServerSession(mgr -> mgr.genericLoad(run.getID(), PlantProcess.class)).getStatus();
	}

	/** Gives the plant the country (none for null); answers the country it had. */
	private static Country plantCountry(JobServer server, Country country) throws Exception {
		// Loads the plant fresh, so only the country changes, and saves it in the same session.
		return server.inServerSession(mgr -> {
			Plant plant = mgr.genericLoad(server.plant.getID(), Plant.class);
			Country before = plant.getCountry();
			plant.setCountry(country);
			mgr.genericUpdate(plant);
			return before;
		});
	}
}
