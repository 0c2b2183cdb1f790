package obvatia.bl.billing;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.TaskSystemSetting;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.util.SelectionCriteria;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

/**
 * Final invoices exported by the plant processes, started by the process runner: to the financial system (59,
 * PosFinancialInterface, invoices) and to the print house (55, ExportInvoicesToStralfors); both invoices of the test are
 * written to each export file of the plant's export folder.
 */
class InvoiceExportJobTest {

	@Test
	void finalInvoicesAreExportedToTheFinancialSystemAndThePrintHouse() throws Exception {
		JobServer server = JobServer.get();
		Path folder = Files.createTempDirectory("invexp");
		BillingJobData.committed(mgr -> {
			BillingJobData.statuses(mgr, "IN", "1", "2", "3", "4");
			for (String name : new String[] { "FINEXPORTDIRECTORY", "EXPDIREXTINVOICE" }) {
				SystemSetting setting = new SystemSetting();
				setting.setName(name);
				setting.setValue(folder.toString());
				setting.setPlant(server.plant);
				mgr.genericCreate(setting);
			}
			Currency euro = BillingJobData.currency(mgr, "E77");
			InvoiceLineType type = new InvoiceLineType();
			type.setDescription("Miscellaneous 77");
			type.setType(13);
			mgr.genericCreate(type);
			SelectionCriteria finalStatus = new SelectionCriteria();
			finalStatus.addEqualCondition("statusType", "IN");
			finalStatus.addEqualCondition("code", "2");
			Status status = mgr.genericGetAll(finalStatus, Status.class).get(0);
			for (int i = 0; i < 2; i++) {
				Customer customer = BillingJobData.billedCustomer(mgr, 7701 + i, euro);
				InvoiceHeader invoice = mgr.genericLoad(BillingJobData.manualInvoice(customer, euro, type, 10 + i), InvoiceHeader.class);
				invoice.setStatus(status);
				invoice.setInvoiceNumber(770100 + i);
				mgr.genericUpdate(invoice);
			}
			return null;
		});
		new TaskSystemSetting(List.of(server.plant), new ConcurrentHashMap<>(), new CountDownLatch(1)).run();
		server.runProcess(server.plant, 59);
		server.runProcess(server.plant, 55);
		try (var files = Files.list(folder)) {
			List<Path> exports = files.toList();
			assertThat(exports).hasSize(2).allSatisfy(file -> assertThat(Files.readString(file, StandardCharsets.ISO_8859_1)).contains("770100", "770101"));
			Path financial = exports.stream().filter(file -> file.getFileName().toString().startsWith("posarbinv")).findFirst().orElseThrow();
			assertThat(Files.readString(financial)).contains(";0007701;", ";0007702;");
		}
	}
}
