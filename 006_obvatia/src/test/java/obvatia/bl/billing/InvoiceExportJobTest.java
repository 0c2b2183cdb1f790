package obvatia.bl.billing;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.TaskSystemSetting;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.delivery.Status;
import obvatia.util.SelectionCriteria;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Date;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

/**
 * Final invoices exported by the plant processes, started by the process runner: to the financial system (59,
 * PosFinancialInterface, invoices) and to the print house (55, ExportInvoicesToStralfors); both invoices of the test are
 * written to each export file of the plant's export folder. Invoices printed externally are exported to SMG (113); the
 * EDIFakt export (57).
 */
class InvoiceExportJobTest {

	/**
	 * Shared by all tests of the class, so the folder settings are made once.
	 */
	private static Path folder;

	@Test
	void finalInvoicesAreExportedToTheFinancialSystemAndThePrintHouse() throws Exception {
		JobServer server = JobServer.get();
		// This local shadows the static field.
		Path folder = exportFolder(server);
		BillingJobData.committed(mgr -> {
			BillingJobData.statuses(mgr, "IN", "1", "2", "3", "4");
			Currency euro = BillingJobData.currency(mgr, "E77");
			InvoiceLineType type = new InvoiceLineType();
			type.setDescription("Miscellaneous 77");
			type.setType(13);
			mgr.genericCreate(type);
			for (int i = 0; i < 2; i++) {
				Customer customer = BillingJobData.billedCustomer(mgr, 7701 + i, euro);
				InvoiceHeader invoice = mgr.genericLoad(BillingJobData.manualInvoice(customer, euro, type, 10 + i), InvoiceHeader.class);
				invoice.setStatus(finalStatus(mgr));
				invoice.setInvoiceNumber(770100 + i);
				mgr.genericUpdate(invoice);
			}
			return null;
		});
		// Both exports write into the same folder. The regular-file filter keeps the "smg"
		// subfolder of the SMG test out of the count of 2.
		server.runProcess(server.plant, 59);
		server.runProcess(server.plant, 55);
		try (var files = Files.list(folder)) {
			List<Path> exports = files.filter(Files::isRegularFile).toList();
			assertThat(exports).hasSize(2).allSatisfy(file -> assertThat(Files.readString(file, StandardCharsets.ISO_8859_1)).contains("770100", "770101"));
			Path financial = exports.stream().filter(file -> file.getFileName().toString().startsWith("posarbinv")).findFirst().orElseThrow();
			// The financial file holds the customer numbers zero-padded to 7 digits: 7701 becomes
			// 0007701.
			assertThat(Files.readString(financial)).contains(";0007701;", ";0007702;");
		}
	}

	/**
	 * The SMG export (plant process 113, started by the process runner) writes the final invoices of customers whose invoices are
	 * printed externally (print invoice 2) and not exported yet, one line each, to the "smg" folder of the plant's financial export
	 * folder, and stamps each with today's print date.
	 */
	@Test
	void externallyPrintedInvoicesAreExportedToSmgAndStamped() throws Exception {
		JobServer server = JobServer.get();
		Path folder = exportFolder(server).resolve("smg");
		long[] ids = BillingJobData.committed(mgr -> {
			BillingJobData.statuses(mgr, "IN", "1", "2", "3", "4");
			Currency euro = BillingJobData.currency(mgr, "E78");
			InvoiceLineType type = new InvoiceLineType();
			type.setDescription("Miscellaneous 78");
			type.setType(13);
			mgr.genericCreate(type);
			long[] made = new long[2];
			for (int i = 0; i < 2; i++) {
				Customer customer = BillingJobData.billedCustomer(mgr, 7811 + i, euro);
				customer.setLanguage(server.user.getLanguage());
				mgr.genericUpdate(customer);
				CustomerBillingInfo billingInfo = mgr.genericLoad(customer.getID(), CustomerBillingInfo.class);
				// Print invoice 2 is the external printing that the SMG export selects.
				billingInfo.setPrintInvoice(2);
				mgr.genericUpdate(billingInfo);
				InvoiceHeader invoice = mgr.genericLoad(BillingJobData.manualInvoice(customer, euro, type, 20 + i), InvoiceHeader.class);
				invoice.setStatus(finalStatus(mgr));
				invoice.setInvoiceNumber(781100 + i);
				mgr.genericUpdate(invoice);
				made[i] = invoice.getID();
			}
			return made;
		});

		server.runProcess(server.plant, 113);

		try (var files = Files.list(folder)) {
			// Reads only the first file in the "smg" folder; the lines are separated by
			// semicolons, beginning with the invoice number.
			List<String> lines = Files.readAllLines(files.findFirst().orElseThrow());
			assertThat(lines).anySatisfy(line -> assertThat(line).startsWith("781100;2026-03-02;7811;Customer 7811;7811;"));
			assertThat(lines).anySatisfy(line -> assertThat(line).startsWith("781101;2026-03-02;7812;Customer 7812;7812;"));
		}
		for (long id : ids) {
			// The stamp is today's date, so it is compared with LocalDate.now().
			assertThat(server.client().getBillingMgr(null).genericLoad(id, InvoiceHeader.class).getExternalPrintDate()).isEqualTo(Date.valueOf(LocalDate.now()));
		}
	}

	/**
	 * The EDIFakt export (plant process 57, started by the process runner) selects the invoices whose EDI information is not sent
	 * yet, with their customers' EDI information (CUSTOMEREDIINFO, which nothing in the server writes): none here, and it ends done.
	 */
	@Test
	void ediFaktExportEndsDone() throws Exception {
		JobServer server = JobServer.get();
		// No data is set up: the export finds nothing to send and must still end with status 2.
		PlantProcess export = server.runProcess(server.plant, 57);
		assertThat(server.inServerSession(mgr -> mgr.genericLoad(export.getID(), PlantProcess.class)).getStatus()).isEqualTo(2);
	}

	/** The plant's financial export folder (FINEXPORTDIRECTORY, and EXPDIREXTINVOICE of the print house), made once for the tests. */
	private static synchronized Path exportFolder(JobServer server) throws Exception {
		if (folder == null) {
			Path made = Files.createTempDirectory("invexp");
			BillingJobData.committed(mgr -> {
				for (String name : new String[] { "FINEXPORTDIRECTORY", "EXPDIREXTINVOICE" }) {
					SystemSetting setting = new SystemSetting();
					setting.setName(name);
					setting.setValue(made.toString());
					setting.setPlant(server.plant);
					mgr.genericCreate(setting);
				}
				return null;
			});
			// Reruns the settings task so the plant processes see both directories.
			new TaskSystemSetting(List.of(server.plant), new ConcurrentHashMap<>(), new CountDownLatch(1)).run();
			// Assigned only after the settings are stored, so no caller gets a folder without
			// settings.
			folder = made;
		}
		return folder;
	}

	/**
	 * get(0) throws unless the IN statuses were created first.
	 */
	private static Status finalStatus(ApplicationAccessMgr mgr) throws Exception {
		SelectionCriteria finalStatus = new SelectionCriteria();
		finalStatus.addEqualCondition("statusType", "IN");
		finalStatus.addEqualCondition("code", "2");
		return mgr.genericGetAll(finalStatus, Status.class).get(0);
	}
}
