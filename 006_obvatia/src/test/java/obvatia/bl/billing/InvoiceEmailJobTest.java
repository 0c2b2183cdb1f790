/*
 * Runs the invoice e-mail process 21 and the export process 52 on the shared JobServer against
 * real local servers. A Java RMI registry on a free port has the report export server bound under
 * its binding name, and PrintingEngineManager is pointed at that port. A GreenMail SMTP server
 * takes the mails. Setup writes the plant's folder, mail and size settings as SystemSetting rows,
 * adds an e-mail setting for document type 1, and makes two final invoices, each with an invoice
 * contact person. The finally block stops the mail server, sets the RMI port back and unexports
 * both remote objects, so later tests can bind again.
 */
package obvatia.bl.billing;

import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.TaskSystemSetting;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.ContactPersonFunction;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.delivery.Status;
import obvatia.newprintingengine.IReportExportServer;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.reportserver.ReportExportServer;
import obvatia.util.SelectionCriteria;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;

/**
 * Final invoices whose debtors get them by e-mail: the e-mail process (plant process 21, started by the process runner) has their PDFs
 * made on the report server and mails each to the invoice's contact person through the plant's SMTP server, marking it sent
 * (a second run sends nothing); the
 * Docuware export (process 52) has their PDFs made in its folder. The report server's export (ReportExportServer of 007) is
 * bound by the test on this machine, as the report server binds it; the SMTP server is a small one of the test.
 */
class InvoiceEmailJobTest {

	/**
	 * Port 0 lets the system choose a free port; the socket is closed before returning, so the
	 * port is only likely, not certain, to be free when used.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	void finalInvoicesAreMailedAndExportedToDocuware() throws Exception {
		JobServer server = JobServer.get();
		Path folder = Files.createTempDirectory("invmail");
		int rmiPort = freePort();
		Registry registry = LocateRegistry.createRegistry(rmiPort);
		ReportExportServer reportServer = new ReportExportServer();
		// The server object is exported on an anonymous port and bound under
		// IReportExportServer.BINDING_NAME in the registry made just before.
		registry.rebind(IReportExportServer.BINDING_NAME, UnicastRemoteObject.exportObject(reportServer, 0));
		// Points PDF making at the local registry's port; finally sets it back to 2004.
		PrintingEngineManager.getInstance().setReportServerRMIport(rmiPort);
		// A second free port is taken for SMTP, and the mail user matches the MAILUSERNAME and
		// MAILUSERPASSWORD settings below.
		GreenMail mail = new GreenMail(new ServerSetup(freePort(), "localhost", ServerSetup.PROTOCOL_SMTP));
		mail.setUser("billing@localhost", "billing", "secret");
		mail.start();
		try {
			long[] invoices = BillingJobData.committed(mgr -> {
				BillingJobData.statuses(mgr, "IN", "1", "2", "3", "4");
				// Map.of gives no fixed order, which does not matter here because each entry
				// becomes its own setting row.
				Map<String, String> settings = Map.of("PDFEXPORTPATH", folder.toString(), "EXPDIRDOCUWARE", folder.resolve("docuware").toString(),
						"EMAILPDFMAXIMUMSIZE", "5", "SMTPSERVERNAME", "localhost", "MAILPORT", String.valueOf(mail.getSmtp().getPort()),
						"MAILUSERNAME", "billing", "MAILUSERPASSWORD", "secret");
				for (Map.Entry<String, String> entry : settings.entrySet()) {
					SystemSetting setting = new SystemSetting();
					setting.setName(entry.getKey());
					setting.setValue(entry.getValue());
					setting.setPlant(server.plant);
					mgr.genericCreate(setting);
				}
				EmailSetting emailSetting = new EmailSetting();
				emailSetting.setPlant(server.plant);
				emailSetting.setDocumentType(1);
				emailSetting.setFromAccount("billing@localhost");
				// The #N in the subject is replaced by the invoice number, so invoice 790100 gets
				// the subject Invoice 790100, as asserted below.
				emailSetting.setSubject("Invoice #N");
				emailSetting.setBody("Your invoice");
				mgr.genericCreate(emailSetting);
				Currency euro = BillingJobData.currency(mgr, "E79");
				InvoiceLineType type = new InvoiceLineType();
				type.setDescription("Miscellaneous 79");
				type.setType(13);
				mgr.genericCreate(type);
				InvoiceFrequency monthly = new InvoiceFrequency();
				monthly.setInvoiceFrequencyNumber(179);
				monthly.setDescription("Monthly 79");
				mgr.genericCreate(monthly);
				// Picks the IN status with code 2, made by the statuses call, for both invoices.
				SelectionCriteria finalStatus = new SelectionCriteria();
				finalStatus.addEqualCondition("statusType", "IN");
				finalStatus.addEqualCondition("code", "2");
				Status status = mgr.genericGetAll(finalStatus, Status.class).get(0);
				ContactPersonFunction function = new ContactPersonFunction();
				function.setCode("CP79");
				mgr.genericCreate(function);
				long[] ids = new long[2];
				for (int i = 0; i < 2; i++) {
					Customer customer = BillingJobData.billedCustomer(mgr, 7901 + i, euro);
					// Each customer gets the language of the server's user.
					customer.setLanguage(server.user.getLanguage());
					mgr.genericUpdate(customer);
					CustomerBillingInfo billingInfo = mgr.genericLoad(customer.getID(), CustomerBillingInfo.class);
					// Each customer is flagged in its billing info to receive invoices by e-mail,
					// and its contact person is flagged as the invoice contact.
					billingInfo.setSendInvoiceByEmail(true);
					mgr.genericUpdate(billingInfo);
					ContactPerson contact = new ContactPerson();
					contact.setCustomer(customer);
					contact.setContactPersonFunction(function);
					contact.setName("Contact 79" + i);
					contact.setEMail("customer79" + i + "@localhost");
					contact.setInvoiceContactPerson(true);
					mgr.genericCreate(contact);
					// Customer 7901 + i gets invoice 790100 + i for 20 + i, with the monthly
					// frequency, invoice type 1 and the contact person set.
					InvoiceHeader invoice = mgr.genericLoad(BillingJobData.manualInvoice(customer, euro, type, 20 + i), InvoiceHeader.class);
					invoice.setStatus(status);
					invoice.setInvoiceNumber(790100 + i);
					invoice.setInvoiceFrequency(monthly);
					invoice.setInvoiceType(1);
					invoice.setContactPerson(contact);
					mgr.genericUpdate(invoice);
					ids[i] = invoice.getID();
				}
				return ids;
			});
			// Runs after all settings are created, before the processes read them.
			new TaskSystemSetting(List.of(server.plant), new ConcurrentHashMap<>(), new CountDownLatch(1)).run();

			PlantProcess email = server.runProcess(server.plant, 21);
			MimeMessage[] sent = mail.getReceivedMessages();
			// Both messages are read by index, with index i expected to go to
			// customer79i@localhost.
			assertThat(sent).hasSize(2);
			for (int i = 0; i < 2; i++) {
				assertThat(sent[i].getAllRecipients()[0].toString()).isEqualTo("customer79" + i + "@localhost");
				assertThat(sent[i].getSubject()).isEqualTo("Invoice " + (790100 + i));
				// Body part 1 of the multipart message is the attached PDF, named after the
				// invoice number.
				assertThat(((MimeMultipart) sent[i].getContent()).getBodyPart(1).getFileName()).isEqualTo("Invoice_" + (790100 + i) + ".pdf");
				InvoiceHeader invoice = server.client().getBillingMgr(null).genericLoad(invoices[i], InvoiceHeader.class);
				// The stored invoice must have e-mail status 2 and the address the mail went to.
				assertThat(invoice.getEmailStatus()).isEqualTo(2);
				assertThat(invoice.getEmailAddress()).isEqualTo("customer79" + i + "@localhost");
			}

			// run again: the invoices mailed are not sent again
			server.runNow(email);
			assertThat(mail.getReceivedMessages()).hasSize(2);

			// Process 52 writes into the docuware subfolder named by the EXPDIRDOCUWARE setting,
			// one PDF per invoice number.
			server.runProcess(server.plant, 52);
			for (int i = 0; i < 2; i++) {
				assertThat(folder.resolve("docuware").resolve("Invoice_" + (790100 + i) + ".pdf")).exists();
			}
		} finally {
			// Cleanup runs whether or not the assertions passed.
			mail.stop();
			PrintingEngineManager.getInstance().setReportServerRMIport(2004);
			// Forced unexport ends the report server object and the registry even if calls are
			// still pending, freeing the registry's port.
			UnicastRemoteObject.unexportObject(reportServer, true);
			UnicastRemoteObject.unexportObject(registry, true);
		}
	}
}
