/*
 * Runs card payment flows end to end on the shared JobServer, with the data built through
 * BillingJobData. Each test checks the outcome after a decline: the web payment leaves its debits
 * open, and the web form flow finds no payment for the form number it handed out. In the third
 * test, a settled route's card payments end as rejected card transactions. The third test also
 * swaps in a license with the card interface module and adds a gateway setting. It puts both back
 * in a finally block, so other tests on the same server see the earlier state.
 */
package obvatia.bl.billing;

import static obvatia.bl.billing.BillingJobData.arTransaction;
import static obvatia.bl.billing.BillingJobData.arType;
import static org.assertj.core.api.Assertions.assertThat;

import obvatia.JobServer;
import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Module;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.TaskSystemSetting;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerCreditCard;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.DistrictPlant;
import obvatia.bl.plant.PlantCreditCardEBC;
import obvatia.bl.plant.PlantPaymentCredentials;
import obvatia.dto.DTONumber;
import obvatia.license.LicInfo;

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
 * invoices returns to the portal's declined page, and no payment is found for it. The card payments that the settlement of a
 * route from the route check-in makes for two invoices of a customer paying by card are sent by the electronic payments
 * (plant process 157) to the FreedomPay gateway, for the customer's number, and its stand-in declines them.
 */
class CardPaymentJobTest {

	@Test
	void declinedCardPaymentLeavesTheInvoicesOpen() throws Exception {
		// JobServer.get() gives the shared server, so every record is made with new numbers and
		// codes such as 7601 and D76 to avoid clashing with other tests.
		JobServer server = JobServer.get();
		DTOCardPaymentRequest request = new DTOCardPaymentRequest();
		// Setup and the proceedToPayment call run in one committed block, and the returned payment
		// info is read after it.
		DTOPaymentInfo info = BillingJobData.committed(mgr -> {
			Customer customer = BillingJobData.customer(mgr, 7601);
			Currency dollar = BillingJobData.currency(mgr, "D76");
			customer.setCurrency(dollar);
			ARTransactionType invoice = arType(mgr, "INV76", 1);
			// The credentials row belongs to the server's plant and points at a local URL.
			PlantPaymentCredentials credentials = new PlantPaymentCredentials(server.plant.getID());
			credentials.setUrl("http://localhost/cardconnect");
			mgr.genericCreate(credentials);
			request.setArTransactions(List.of(arTransaction(mgr, customer, dollar, invoice, "D", 80.00),
					arTransaction(mgr, customer, dollar, invoice, "D", 20.00)));
			request.setCustomerID(customer.getID());
			request.setWebUserID(1);
			// The paid amount matches the two debits, 80.00 + 20.00 = 100.00.
			request.setPaidAmount(100.00);
			request.setPayByType("12");
			return server.bean(ProcessPaymentFromWebForCardConnect.class).proceedToPayment(request, customer);
		});
		assertThat(info.getStatus()).isNotEqualTo(1);
		assertThat(info.getTotalPaidAmount()).isZero();
		// Each debit is reloaded through the client's billing manager, so the assertions see
		// stored values rather than the objects held by the request.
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
		// The customer is carried out of the block as its return value for the later
		// processEBIZPayment call.
		Customer customer = BillingJobData.committed(mgr -> {
			BillingJobData.statuses(mgr, "IN", "1", "2", "3", "4");
			Currency dollar = BillingJobData.currency(mgr, "D77");
			Customer payer = BillingJobData.billedCustomer(mgr, 7602, dollar);
			// Gives the plant its PlantCreditCardEBC row before the form URL is asked for.
			mgr.genericCreate(new PlantCreditCardEBC(server.plant.getID()));
			ARTransactionType invoiceType = arType(mgr, "INV77", 1);
			List<ARTransaction> debits = new ArrayList<>();
			// Makes one manual invoice per amount and gives each debit that invoice's number; the
			// paid amount is 30.00 + 12.50 = 42.50.
			for (double amount : new double[] { 30.00, 12.50 }) {
				InvoiceHeader invoice = new InvoiceHeader();
				invoice.setCustomer(payer);
				invoice.setCurrency(dollar);
				invoice.setInvoiceDate(Date.valueOf("2026-03-02"));
				// addManualInvoiceHeader answers a list whose first element is the new header id,
				// cast here to Long.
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
		// The form comes back as a DTONumber whose name is the URL and whose number identifies the
		// form.
		DTONumber form = BillingJobData.committed(mgr -> usaePay.getEbizWebFormURL(request));
		// The URL must start with the portal context path set on the request and end with the form
		// number.
		assertThat(form.getName()).startsWith("http://localhost/portal").endsWith(String.valueOf(form.getNumber()));
		// The explicit type witness is needed because a null answer gives the generic call nothing
		// to infer from.
		assertThat(BillingJobData.<DTOPaymentInfo>committed(mgr -> usaePay.processEBIZPayment(customer, form.getNumber(), 2))).isNull();
	}

	@Test
	void freedomPayProcessHasTheSettledCardPaymentsDeclined() throws Exception {
		JobServer server = JobServer.get();
		SystemSetting gateway = new SystemSetting();
		// Lambdas capture only effectively final locals, so a one-element array carries the
		// customer out of the block.
		Customer[] payer = new Customer[1];
		// The block answers the route control id at index 0 and the two invoice ids at indexes 1
		// and 2.
		long[] ids = BillingJobData.committed(mgr -> {
			BillingJobData.statuses(mgr, "IN", "1", "2", "3", "4");
			BillingJobData.statuses(mgr, "PN", "10", "20", "30", "40", "50", "60");
			BillingJobData.statuses(mgr, "WO", "3");
			// The gateway is picked by the CREDITCARDGATEWAY setting of the plant; the row is
			// deleted again in finally.
			gateway.setName("CREDITCARDGATEWAY");
			gateway.setValue("2");
			gateway.setPlant(server.plant);
			mgr.genericCreate(gateway);
			arType(mgr, "INV78", 1);
			ARTransactionType payment = new ARTransactionType();
			payment.setCode("PAY78");
			payment.setTypeNumber(5);
			payment.setDebitCredit("C");
			mgr.genericCreate(payment);
			Currency dollar = BillingJobData.currency(mgr, "D78");
			Customer customer = payer[0] = BillingJobData.billedCustomer(mgr, 7603, dollar);
			// The customer's payment type and the generatePayment flag of its billing info are
			// changed and saved before any invoice is made.
			customer.setPaymentType(2);
			mgr.genericUpdate(customer);
			CustomerBillingInfo billingInfo = mgr.genericLoad(customer.getID(), CustomerBillingInfo.class);
			billingInfo.setGeneratePayment(1);
			billingInfo.setSendStatement(0);
			mgr.genericUpdate(billingInfo);
			CustomerCreditCard card = new CustomerCreditCard(customer.getID());
			card.setToken("TOKEN7603");
			card.setMaskedCardNumber("411111XXXXXX1111");
			card.setCardExpiryMonth(12);
			// LocalDate.now().getYear() - 1999 gives a two-digit year one ahead of the current
			// one, for example 26 when the year ends in 25, so the card has not expired.
			card.setCardExpiryYear(LocalDate.now().getYear() - 1999);
			mgr.genericCreate(card);
			BillingJobData.distributionPoint(mgr, customer);
			InvoiceLineType type = new InvoiceLineType();
			type.setDescription("Miscellaneous 78");
			type.setType(13);
			mgr.genericCreate(type);
			Day monday = new Day();
			monday.setDayNumber((byte) 1);
			mgr.genericCreate(monday);
			DeliveryScheme scheme = new DeliveryScheme();
			scheme.setCode("CP78");
			scheme.setFrequency(1);
			mgr.genericCreate(scheme);
			DistrictPlant district = new DistrictPlant();
			district.setPlant(server.plant);
			district.setCode("CP78");
			mgr.genericCreate(district);
			// The route needs a delivery scheme, a district plant and a driving and packing day,
			// all made just above.
			Route route = new Route();
			route.setDeliveryScheme(scheme);
			route.setDistrictPlant(district);
			route.setDrivingDay(monday);
			route.setPackingDay(monday);
			route.setRouteNumber(7800);
			route.setRouteCode("R7800");
			route.setPlant(server.plant);
			route.setActive(true);
			mgr.genericCreate(route);
			// The route control is created with settlement status 1 before
			// completeSettlementForWebX is called on its id.
			RouteControl rc = new RouteControl();
			rc.setRoute(route);
			rc.setPlant(server.plant);
			rc.setDrivingDate(Date.valueOf("2026-03-02"));
			rc.setSettlementstatus(1);
			mgr.genericCreate(rc);
			// The stop links the customer to the route control; both invoices are then tied to
			// this stop and route control.
			Stop stop = new Stop();
			stop.setRouteControl(rc);
			stop.setStopNumber(1);
			stop.setCustomer(customer);
			mgr.genericCreate(stop);
			long[] made = { rc.getID(), 0, 0 };
			for (int i = 1; i <= 2; i++) {
				// Invoice i is for 12.5 * i, so the two invoices are 12.50 and 25.00.
				InvoiceHeader invoice = mgr.genericLoad(BillingJobData.manualInvoice(customer, dollar, type, 12.5 * i), InvoiceHeader.class);
				invoice.setRouteControl(rc);
				invoice.setStop(stop);
				mgr.genericUpdate(invoice);
				made[i] = invoice.getID();
			}
			return made;
		});
		ServerMgr serverMgr = server.bean(ServerMgr.class);
		// The license in force is kept here and put back in finally, whatever the test's outcome.
		LicInfo licensed = serverMgr.getLatestLicInfo();
		// A plant entry with the CREDITCARDINTERFACE module set to Y, given the plant's own id,
		// forms the license added under the latest key.
		PlantInfo withModule = new PlantInfo("P1", server.plant.getName(), List.of(new Module(ABSModules.CREDITCARDINTERFACE.name(), "Y", List.of())));
		withModule.setID(server.plant.getID());
		LicInfo cards = new LicInfo();
		cards.getPlants().add(withModule);
		serverMgr.addLicense(serverMgr.getLatestLicInfoKey(), cards);
		try {
			// Run once the gateway setting and the license are in place, and again in finally once
			// the setting is gone.
			new TaskSystemSetting(List.of(server.plant), new ConcurrentHashMap<>(), new CountDownLatch(1)).run();
			IBillingMgr billingMgr = server.client().getBillingMgr(null);
			// Settles the route control made above; process 157 is then run for the plant.
			billingMgr.completeSettlementForWebX(ids[0], "Settlement");
			server.runProcess(server.plant, 157);
			for (int i = 1; i <= 2; i++) {
				long invoiceID = ids[i];
				// Finds the card transaction by its INVOICEHEADER_ID column; invoiceID is copied
				// into a local so the lambda can capture it.
				long cctID = BillingJobData.committed(mgr -> HelperService.getIDByCode("CREDITCARDTRANSACTION", "INVOICEHEADER_ID", "CREDITCARDTRANSACTION_ID", invoiceID));
				CreditCardTransaction cct = billingMgr.genericLoad(cctID, CreditCardTransaction.class);
				assertThat(cct.getStatus()).isEqualTo(3);
				assertThat(cct.getProcStatusMessage()).startsWith("Decision: REJECT");
				// The bill-to customer on the transaction must be the payer, compared by customer
				// number.
				assertThat(cct.getBillToCustomerLink().getCustomerNumber()).isEqualTo(payer[0].getNumber());
			}
		} finally {
			// Restoring the license comes first, so a failed assertion still leaves the server
			// with its earlier license.
			serverMgr.addLicense(serverMgr.getLatestLicInfoKey(), licensed);
			server.inServerSession(mgr -> {
				mgr.genericDelete(gateway.getID(), SystemSetting.class);
				return null;
			});
			new TaskSystemSetting(List.of(server.plant), new ConcurrentHashMap<>(), new CountDownLatch(1)).run();
		}
	}
}
