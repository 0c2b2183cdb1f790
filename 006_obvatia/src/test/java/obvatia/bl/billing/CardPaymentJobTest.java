package obvatia.bl.billing;

import static obvatia.bl.billing.BillingJobData.arTransaction;
import static obvatia.bl.billing.BillingJobData.arType;
import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.TaskSystemSetting;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCreditCard;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.plant.PlantCreditCardEBC;
import obvatia.bl.plant.PlantPaymentCredentials;
import obvatia.dto.DTONumber;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

/**
 * A web portal card payment of two open invoices through the CardConnect gateway, whose stand-in declines: the
 * payment answers declined with nothing paid and the invoices stay open. The USAePay (eBizCharge) web form of two
 * invoices returns to the portal's declined page, and no payment is found for it. The electronic payments (plant process
 * 157) of two invoices of a customer paying by card go to the FreedomPay gateway, whose stand-in declines them.
 */
class CardPaymentJobTest {

	@Test
	void declinedCardPaymentLeavesTheInvoicesOpen() throws Exception {
		JobServer server = JobServer.get();
		DTOCardPaymentRequest request = new DTOCardPaymentRequest();
		DTOPaymentInfo info = BillingJobData.committed(mgr -> {
			Customer customer = BillingJobData.customer(mgr, 7601);
			Currency dollar = BillingJobData.currency(mgr, "D76");
			customer.setCurrency(dollar);
			ARTransactionType invoice = arType(mgr, "INV76", 1);
			PlantPaymentCredentials credentials = new PlantPaymentCredentials(server.plant.getID());
			credentials.setUrl("http://localhost/cardconnect");
			mgr.genericCreate(credentials);
			request.setArTransactions(List.of(arTransaction(mgr, customer, dollar, invoice, "D", 80.00),
					arTransaction(mgr, customer, dollar, invoice, "D", 20.00)));
			request.setCustomerID(customer.getID());
			request.setWebUserID(1);
			request.setPaidAmount(100.00);
			request.setPayByType("12");
			return server.bean(ProcessPaymentFromWebForCardConnect.class).proceedToPayment(request, customer);
		});
		assertThat(info.getStatus()).isNotEqualTo(1);
		assertThat(info.getTotalPaidAmount()).isZero();
		for (ARTransaction debit : request.getArTransactions()) {
			ARTransaction read = server.client().getBillingMgr(null).genericLoad(debit.getID(), ARTransaction.class);
			assertThat(read.isIsOpen_YN()).isTrue();
			assertThat(read.getTotalAppliedAmount()).isZero();
		}
	}

	@Test
	void usaePayWebFormReturnsToTheDeclinedPageAndFindsNoPayment() throws Exception {
		JobServer server = JobServer.get();
		ProcessCreditCardTransactionUSAEPayWeb usaePay = server.bean(ProcessCreditCardTransactionUSAEPayWeb.class);
		DTOCardPaymentRequest request = new DTOCardPaymentRequest();
		Customer customer = BillingJobData.committed(mgr -> {
			BillingJobData.statuses(mgr, "IN", "1", "2", "3", "4");
			Currency dollar = BillingJobData.currency(mgr, "D77");
			Customer payer = BillingJobData.billedCustomer(mgr, 7602, dollar);
			mgr.genericCreate(new PlantCreditCardEBC(server.plant.getID()));
			ARTransactionType invoiceType = arType(mgr, "INV77", 1);
			List<ARTransaction> debits = new ArrayList<>();
			for (double amount : new double[] { 30.00, 12.50 }) {
				InvoiceHeader invoice = new InvoiceHeader();
				invoice.setCustomer(payer);
				invoice.setCurrency(dollar);
				invoice.setInvoiceDate(Date.valueOf("2026-03-02"));
				long invoiceID = (Long) server.bean(ManualInvoiceService.class).addManualInvoiceHeader(invoice, false, false, server.businessUnit).get(0);
				ARTransaction debit = arTransaction(mgr, payer, dollar, invoiceType, "D", amount);
				debit.setInvoiceNumber(mgr.genericLoad(invoiceID, InvoiceHeader.class).getInvoiceNumber());
				debits.add(debit);
			}
			request.setArTransactions(debits);
			request.setCustomerID(payer.getID());
			request.setWebUserID(2);
			request.setPaidAmount(42.50);
			request.setWebPortalAppContextPath("http://localhost/portal");
			return payer;
		});
		DTONumber form = BillingJobData.committed(mgr -> usaePay.getEbizWebFormURL(request));
		assertThat(form.getName()).startsWith("http://localhost/portal").endsWith(String.valueOf(form.getNumber()));
		assertThat(BillingJobData.<DTOPaymentInfo>committed(mgr -> usaePay.processEBIZPayment(customer, form.getNumber(), 2))).isNull();
	}

	@Test
	void freedomPayProcessHasTheCardPaymentsDeclined() throws Exception {
		JobServer server = JobServer.get();
		SystemSetting gateway = new SystemSetting();
		List<Long> ccts = BillingJobData.committed(mgr -> {
			BillingJobData.statuses(mgr, "IN", "1", "2", "3", "4");
			gateway.setName("CREDITCARDGATEWAY");
			gateway.setValue("2");
			gateway.setPlant(server.plant);
			mgr.genericCreate(gateway);
			Currency dollar = BillingJobData.currency(mgr, "D78");
			Customer customer = BillingJobData.billedCustomer(mgr, 7603, dollar);
			customer.setPaymentType(2);
			mgr.genericUpdate(customer);
			CustomerCreditCard card = new CustomerCreditCard(customer.getID());
			card.setToken("TOKEN7603");
			card.setMaskedCardNumber("411111XXXXXX1111");
			card.setCardExpiryMonth(12);
			card.setCardExpiryYear(LocalDate.now().getYear() - 1999);
			mgr.genericCreate(card);
			InvoiceLineType type = new InvoiceLineType();
			type.setDescription("Miscellaneous 78");
			type.setType(13);
			mgr.genericCreate(type);
			ARTransactionType invoiceType = arType(mgr, "INV78", 1);
			List<Long> made = new ArrayList<>();
			for (double amount : new double[] { 30.00, 12.50 }) {
				InvoiceHeader invoice = new InvoiceHeader(BillingJobData.manualInvoice(customer, dollar, type, amount));
				ARTransaction debit = arTransaction(mgr, customer, dollar, invoiceType, "D", amount);
				debit.setInvoiceHeader(invoice);
				mgr.genericUpdate(debit);
				CreditCardTransaction cct = new CreditCardTransaction();
				cct.setInvoiceHeader(invoice);
				cct.setCustomer(customer);
				cct.setBillToCustomerLink(new CustomerLink(customer.getID()));
				cct.setBusinessUnit(server.businessUnit);
				cct.setAmount(amount);
				cct.setCreationDate(Date.valueOf(LocalDate.now()));
				made.add(mgr.genericCreate(cct));
			}
			return made;
		});
		try {
			new TaskSystemSetting(List.of(server.plant), new ConcurrentHashMap<>(), new CountDownLatch(1)).run();
			server.runProcess(server.plant, 157);
			for (long id : ccts) {
				CreditCardTransaction cct = server.client().getBillingMgr(null).genericLoad(id, CreditCardTransaction.class);
				assertThat(cct.getStatus()).isEqualTo(3);
				assertThat(cct.getProcStatusMessage()).startsWith("Decision: REJECT");
			}
		} finally {
			server.inServerSession(mgr -> {
				mgr.genericDelete(gateway.getID(), SystemSetting.class);
				return null;
			});
			new TaskSystemSetting(List.of(server.plant), new ConcurrentHashMap<>(), new CountDownLatch(1)).run();
		}
	}
}
