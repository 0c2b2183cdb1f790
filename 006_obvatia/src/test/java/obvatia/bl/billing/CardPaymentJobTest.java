package obvatia.bl.billing;

import static obvatia.bl.billing.BillingJobData.arTransaction;
import static obvatia.bl.billing.BillingJobData.arType;
import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.PlantCreditCardEBC;
import obvatia.bl.plant.PlantPaymentCredentials;
import obvatia.dto.DTONumber;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A web portal card payment of two open invoices through the CardConnect gateway, whose stand-in declines: the
 * payment answers declined with nothing paid and the invoices stay open. The USAePay (eBizCharge) web form of two
 * invoices returns to the portal's declined page, and no payment is found for it.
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
}
