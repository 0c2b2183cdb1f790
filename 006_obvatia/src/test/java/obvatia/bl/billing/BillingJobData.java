package obvatia.bl.billing;

import obvatia.JobServer;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/** Data of the billing job tests, made through the managers in the server's session. */
public final class BillingJobData {

	private BillingJobData() {
	}

	/**
	 * Runs the call in a session of the job server's plant (speaking its language) and business unit inside one transaction that is committed,
	 * as the server's processes run the billing services.
	 */
	public static <R> R committed(ServerSessionMgr.ServerSessionCall<R> call) throws Exception {
		JobServer server = JobServer.get();
		return server.inServerSession(mgr -> {
			Session session = server.bean(ServerSessionMgr.class).createDummySession(server.plant);
			session.setBusinessUnit(server.businessUnit);
			ServerSessionMgr.startNestedSession(session);
			Transaction transaction = TransactionManager.getInstance().getTransaction(0, "BillingJobData", "committed");
			ServerSessionMgr.pushTransaction(transaction);
			try {
				// Commit happens only when the call returns normally. On an exception the
				// transaction is released without commit.
				R result = call.call(mgr);
				// Committing here makes the data visible to later sessions and to client calls in
				// the tests.
				Transaction.commit();
				return result;
			} finally {
				// Teardown runs in reverse order of setup, so the nested session ends only after
				// its transaction is popped and released.
				ServerSessionMgr.popTransaction();
				TransactionManager.getInstance().releaseTransaction(transaction);
				ServerSessionMgr.endNestedSession();
			}
		});
	}

	/**
	 * Codes already handled by this JVM, keyed as type followed by code. The set is shared by all
	 * tests, hence the synchronized method.
	 */
	private static final Set<String> STATUSES = new HashSet<>();

	/** Statuses of the type with the codes (e.g. invoices IN 1 to 4), made once per server when missing and put in its cache. */
	public static synchronized void statuses(ApplicationAccessMgr mgr, String type, String... codes) throws Exception {
		// Statuses already in the database, keyed as "type/code".
		Set<String> present = new HashSet<>();
		for (Status status : mgr.genericGetAll(null, Status.class)) {
			present.add(status.getStatusType() + "/" + status.getCode());
		}
		for (String code : codes) {
			// A code is created only when this JVM has not handled it yet and the database lacks
			// it, so repeated calls never duplicate a status.
			if (STATUSES.add(type + code) && !present.contains(type + "/" + code)) {
				Status status = new Status();
				status.setStatusType(type);
				status.setCode(code);
				status.setDescription(type + " " + code);
				mgr.genericCreate(status);
			}
		}
		// The statuses list is rebuilt even when nothing was created, so the cache matches the
		// database.
		mgr.createOrUpdateStatusesList();
	}

	static Customer customer(ApplicationAccessMgr mgr, int number) throws Exception {
		Customer customer = new Customer();
		customer.setNumber(number);
		customer.setName("Customer " + number);
		customer.setActive(true);
		// The active range covers the 2026 dates used by the invoices and transactions.
		customer.setDateActive(Date.valueOf("2020-01-01"));
		customer.setDateInactive(Date.valueOf("2099-12-31"));
		customer.setDefaultBU(JobServer.get().businessUnit);
		mgr.genericCreate(customer);
		return customer;
	}

	/**
	 * A customer billed in the currency who is its own debtor, with its country, address, payment terms and billing info (statements
	 * sent), loaded
	 * as the clients load it.
	 */
	static Customer billedCustomer(ApplicationAccessMgr mgr, int number, Currency currency) throws Exception {
		Address address = new Address();
		address.setStreet("Main street " + number);
		address.setCity("Springfield");
		mgr.genericCreate(address);
		Country country = new Country();
		// Codes carry the customer number, so customers made by different tests never clash.
		country.setCode("C" + number);
		country.setDescription("Country " + number);
		mgr.genericCreate(country);
		Customer customer = new Customer();
		customer.setCountry(country);
		customer.setInvoiceAddress(address);
		customer.setVisitAddress(address);
		customer.setCurrency(currency);
		customer.setNumber(number);
		customer.setName("Customer " + number);
		customer.setActive(true);
		customer.setDateActive(Date.valueOf("2020-01-01"));
		customer.setDateInactive(Date.valueOf("2099-12-31"));
		customer.setDefaultBU(JobServer.get().businessUnit);
		customer.setDefaultInvoiceBU(JobServer.get().businessUnit);
		// The customer is reloaded after creation so that it carries its ID before being made its
		// own debtor.
		customer = mgr.genericLoad(mgr.genericCreate(customer), Customer.class);
		// The debtor's ID is the customer's ID, so the customer bills itself.
		customer.setDebtor(new Debtor(customer.getID()));
		mgr.genericUpdate(customer);
		PaymentTerms terms = new PaymentTerms();
		terms.setCode("NET" + number);
		terms.setNetPaymentDays(30);
		mgr.genericCreate(terms);
		CustomerBillingInfo billingInfo = new CustomerBillingInfo(customer.getID());
		billingInfo.setInvoiceAddress(new Address());
		billingInfo.getInvoiceAddress().setCity("Springfield");
		billingInfo.setPaymentTerms(terms);
		billingInfo.setSendStatement(1);
		billingInfo.setStatementLayout(new FormLayout(-1));
		mgr.genericCreate(billingInfo);
		// The customer is reloaded so it reflects the debtor update and the billing info created
		// above.
		customer = mgr.genericLoad(customer.getID(), Customer.class);
		// The debtor gets a billing info holding only the customer's ID.
		customer.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(customer.getID()));
		return customer;
	}

	/** The customer's cost center with a department and a distribution point (returned) at a delivery point of its own, as a stop's customer has them. */
	static DistributionPoint distributionPoint(ApplicationAccessMgr mgr, Customer customer) throws Exception {
		CostCenter costCenter = new CostCenter();
		// Codes carry the customer number for the same reason as above.
		costCenter.setCode("CC" + customer.getNumber());
		costCenter.setCustomer(customer);
		mgr.genericCreate(costCenter);
		Department department = new Department();
		department.setCostCenter(costCenter);
		department.setNumber(1);
		department.setCustomer(customer);
		department.setActive(true);
		mgr.genericCreate(department);
		DeliveryPoint deliveryPoint = new DeliveryPoint();
		deliveryPoint.setCode("DP" + customer.getNumber());
		deliveryPoint.setCustomer(customer);
		mgr.genericCreate(deliveryPoint);
		DistributionPoint point = new DistributionPoint();
		point.setDeliveryPoint(deliveryPoint);
		point.setDistributionPointNumber(1);
		point.setDepartment(department);
		point.setActive(true);
		point.setCostCenter(costCenter);
		mgr.genericCreate(point);
		return point;
	}

	/** A manual invoice of the customer dated 2 March 2026 with a miscellaneous line of each amount, as the invoice maintenance makes it. */
	static long manualInvoice(Customer customer, Currency currency, InvoiceLineType type, double... amounts) throws Exception {
		return manualInvoice(customer, currency, type, null, amounts);
	}

	/** The same with the lines billed to the cost center. */
	static long manualInvoice(Customer customer, Currency currency, InvoiceLineType type, CostCenter costCenter, double... amounts) throws Exception {
		JobServer server = JobServer.get();
		InvoiceHeader invoice = new InvoiceHeader();
		invoice.setCustomer(customer);
		invoice.setCurrency(currency);
		invoice.setDocumentType(1);
		invoice.setInvoiceDate(Date.valueOf("2026-03-02"));
		// The list must exist before the lines are added below.
		invoice.setInvoiceLines(new ArrayList<>());
		for (double amount : amounts) {
			InvoiceLineVarious line = new InvoiceLineVarious();
			line.setInvoiceHeader(invoice);
			line.setInvoiceLineType(type);
			line.setDescription("Line " + amount);
			// With quantity 1, each line's amount equals its price.
			line.setBilledQty(1);
			line.setPrice(amount);
			line.setAmount(amount);
			line.setCostCenter(costCenter);
			invoice.getInvoiceLines().add(line);
		}
		// The first element of the result is the new invoice's ID.
		return (Long) server.bean(ManualInvoiceService.class).addManualInvoiceHeader(invoice, false, false, server.businessUnit).get(0);
	}

	static Currency currency(ApplicationAccessMgr mgr, String code) throws Exception {
		Currency currency = new Currency();
		currency.setCode(code);
		currency.setDescription(code);
		// Two decimals and an exchange rate of 1 mean amounts need no conversion.
		currency.setDecimals(2);
		currency.setInvoiceAmountDecimals(2);
		currency.setExchangeRate(1);
		mgr.genericCreate(currency);
		return currency;
	}

	static ARTransactionType arType(ApplicationAccessMgr mgr, String code, int typeNumber) throws Exception {
		ARTransactionType type = new ARTransactionType();
		type.setCode(code);
		type.setDescription(code);
		type.setTypeNumber(typeNumber);
		mgr.genericCreate(type);
		return type;
	}

	/** An open AR transaction of the customer in the business unit of the job server. */
	static ARTransaction arTransaction(ApplicationAccessMgr mgr, Customer customer, Currency currency, ARTransactionType type, String debitCredit,
			double amount) throws Exception {
		ARTransaction transaction = new ARTransaction();
		transaction.setDebitCredit(debitCredit);
		transaction.setARTransactionType(type);
		transaction.setBillToCustomerLinK(new CustomerLink(customer.getID()));
		transaction.setBusinessUnit(JobServer.get().businessUnit);
		transaction.setProcessBusinessUnit(JobServer.get().businessUnit);
		transaction.setCurrency(currency);
		transaction.setArtransactionDate(Date.valueOf("2026-03-02"));
		transaction.setAmount(amount);
		// The transaction must be open so that payments can be applied to it.
		transaction.setIsOpen_YN(true);
		mgr.genericCreate(transaction);
		return transaction;
	}
}
