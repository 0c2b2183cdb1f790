package obvatia.bl.billing;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.offset;

import obvatia.JobServer;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.TaskSystemSetting;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.util.ABSFolders;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

/**
 * The statement process (plant process 147, as the process runner runs it in a session of the plant: finance charges, then
 * statements) makes one statement per customer with a statement frequency and open AR items; it is read back by customer. The
 * statement process 106 prints them to a text file when the plant prints statements in ASCII.
 */
class StatementJobTest {

	@Test
	void statementProcessMakesAStatementPerCustomerWithOpenItems() throws Exception {
		JobServer server = JobServer.get();
		long[] customers = BillingJobData.committed(mgr -> {
			BillingJobData.statuses(mgr, "ST", "2");
			// Statement numbers are drawn from this business unit sequence, from 1 to 999999999.
			server.bean(PDBusinessUnit.class).createSequence("SEQ_STATEMENT", server.businessUnit.getCode(), 1, 999999999);
			Currency euro = BillingJobData.currency(mgr, "E75");
			InvoiceFrequency monthly = new InvoiceFrequency();
			monthly.setInvoiceFrequencyNumber(110);
			monthly.setDescription("Monthly 75");
			mgr.genericCreate(monthly);
			PlantInvoiceFrequency plantFrequency = new PlantInvoiceFrequency();
			plantFrequency.setPlant(server.plant);
			plantFrequency.setInvoiceFrequency(monthly);
			// Document type 2 is the same type the statements are read back by below.
			plantFrequency.setDocumentType(2);
			mgr.genericCreate(plantFrequency);
			ARTransactionType invoice = BillingJobData.arType(mgr, "INV75", 1);
			ARTransactionType payment = new ARTransactionType();
			payment.setCode("PAY75");
			payment.setTypeNumber(5);
			payment.setDebitCredit("C");
			mgr.genericCreate(payment);
			long[] ids = new long[2];
			for (int i = 0; i < 2; i++) {
				Customer customer = BillingJobData.billedCustomer(mgr, 7501 + i, euro);
				CustomerBillingInfo billingInfo = mgr.genericLoad(customer.getID(), CustomerBillingInfo.class);
				billingInfo.setStatementFrequency(monthly);
				mgr.genericUpdate(billingInfo);
				// One open debit per customer, 100 and 101, expected back as each statement's
				// pre-billed amount.
				BillingJobData.arTransaction(mgr, customer, euro, invoice, "D", 100 + i);
				ids[i] = customer.getID();
			}
			return ids;
		});
		server.runProcess(server.plant, 147);

		for (int i = 0; i < 2; i++) {
			SelectionCriteria statementsOfCustomer = new SelectionCriteria();
			statementsOfCustomer.addCondition("billToCustomer", 1, customers[i], 9);
			statementsOfCustomer.addCondition("documentType", 1, 2, 9);
			List<InvoiceHeader> statements = server.client().getBillingMgr(null).genericGetAll(statementsOfCustomer, InvoiceHeader.class);
			assertThat(statements).hasSize(1);
			assertThat(statements.get(0).getPreBilledAmount()).isCloseTo(100 + i, offset(1e-9));
		}

		// with ASCIIPRINTSTATEMENT on, the statement process 106 prints them to a text file of the plant's print jobs folder for its
		// first workstation
		BillingJobData.committed(mgr -> {
			SystemSetting setting = new SystemSetting();
			setting.setName("ASCIIPRINTSTATEMENT");
			setting.setValue("1");
			setting.setPlant(server.plant);
			return mgr.genericCreate(setting);
		});
		// Reloads the settings so ASCIIPRINTSTATEMENT is on before process 106 runs.
		new TaskSystemSetting(List.of(server.plant), new ConcurrentHashMap<>(), new CountDownLatch(1)).run();
		File printJobs = new File(ABSFolders.getInstance().getPrintJobsFolder(server.plant.getCode()));
		// Without the folder, list() returns null and List.of would throw.
		printJobs.mkdirs();
		// The files already there are excluded, so only the file made by this run is counted.
		List<String> before = List.of(printJobs.list());
		server.runProcess(server.plant, 106);
		File[] printed = printJobs.listFiles((folder, name) -> name.startsWith("STATEMENT_WS1_") && name.endsWith(".TXT") && !before.contains(name));
		assertThat(printed).hasSize(1);
		// The text must hold both customer numbers, 7501 and 7502.
		assertThat(Files.readString(printed[0].toPath(), StandardCharsets.ISO_8859_1)).contains("7501", "7502");
		printed[0].delete();
	}
}
