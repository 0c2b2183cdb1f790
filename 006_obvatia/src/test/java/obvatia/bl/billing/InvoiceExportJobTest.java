package obvatia.bl.billing;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.TaskSystemSetting;
import obvatia.bl.customer.Currency;
import obvatia.bl.delivery.Status;
import obvatia.util.SelectionCriteria;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Final invoices exported to the financial system as plant process 59 does (PosFinancialInterface, invoices, in a session
 * of the plant): the lines of both invoices of the test are written to the export file of the plant's export folder.
 */
class InvoiceExportJobTest {

	@Test
	void finalInvoicesAreExportedToTheFinancialSystem() throws Exception {
		JobServer server = JobServer.get();
		Path folder = Files.createTempDirectory("invexp");
		BillingJobData.committed(mgr -> {
			BillingJobData.statuses(mgr, "IN", "1", "2", "3", "4");
			SystemSetting setting = new SystemSetting();
			setting.setName("FINEXPORTDIRECTORY");
			setting.setValue(folder.toString());
			setting.setPlant(server.plant);
			mgr.genericCreate(setting);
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
				InvoiceHeader invoice = mgr.genericLoad(BillingJobData.manualInvoice(BillingJobData.billedCustomer(mgr, 7701 + i, euro), euro, type, 10 + i),
						InvoiceHeader.class);
				invoice.setStatus(status);
				invoice.setInvoiceNumber(770100 + i);
				mgr.genericUpdate(invoice);
			}
			return null;
		});
		new TaskSystemSetting(List.of(server.plant), new ConcurrentHashMap<>(), new CountDownLatch(1)).run();
		BillingJobData.committed(mgr -> {
			server.bean(PosFinancialInterface.class).export(2, server.plant);
			return null;
		});
		try (var files = Files.list(folder)) {
			String export = files.map(file -> {
				try {
					return Files.readString(file);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}).collect(Collectors.joining());
			assertThat(export).contains("770100", "770101");
		}
	}
}
