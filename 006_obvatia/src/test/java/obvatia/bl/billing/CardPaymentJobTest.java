package obvatia.bl.billing;

import static obvatia.bl.billing.BillingJobData.arTransaction;
import static obvatia.bl.billing.BillingJobData.arType;
import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.PlantPaymentCredentials;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A web portal card payment of two open invoices through the CardConnect gateway, whose stand-in declines: the
 * payment answers declined with nothing paid and the invoices stay open.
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
}
