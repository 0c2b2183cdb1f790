/*
 * Builds invoice headers for customer and client invoices from the customer's debtor, billing
 * info, address and currency, then saves headers with their lines. Each new header takes the date
 * given to setInvoiceDate, or today when none was set, so that call has to come before the create
 * methods to have any effect. The customer and client create methods start from one shared header
 * builder and then apply their own type, frequency and period. The EU and US save paths return
 * null without writing anything when a header has no lines. Both end in one routine that fills
 * header totals from the non-tax lines and numbers the lines from 1.
 */
package obvatia.bl.invgen.cust;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.garment.PDGarmentSalesHistory;
import obvatia.dal.garment.PDSQLease;
import obvatia.dal.garment.PDSQStockCharge;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.scan.PDEmblemHistory;
import obvatia.dal.scan.PDIssueHistory;
import obvatia.dal.scan.PDRepairHistory;
import obvatia.dal.customer.PDOveruseHistory;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDWeighingTicket;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.scan.PDOutOfCirculationHistory;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceHeaderClient;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceParametersForClientDTO;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.line.InvoiceLineTaxes;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.session.Session;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDMiscellaneousCharge;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;

/**
 * Builds invoice headers from the customer's billing data (debtor, pay-by customer, address, currency, payment terms) and saves
 * headers with their lines.
 */
@Service
@Primary
@Scope("prototype")
public class InvoiceHeaderCreator implements MethodObject {

	/**
	 * Taken from the server session when the instance is created, so it carries the session of the
	 * thread that built the bean; the resource bundle below uses that session's language code.
	 */
	protected Session session = ServerSessionMgr.getCurrentSession();
	protected ABSResourceBundle res = ABSResourceBundle.getBundle("InvoiceGenerator_Res",
			ABSStringUtils.getLocale(session.getCurrentLanguage().getCode()));

	/**
	 * Read by getIntSystemSetting and getBooleanSystemSetting; the data access fields below are
	 * used by the save methods.
	 */
	protected SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	protected PDInvoiceHeader pdInvoiceHeader;
	protected PDInvoiceLine pdInvoiceLine;
	protected PDPackingNote pdPackingNote;
	protected PDWeighingTicket pdWeighingTicket;
	protected PDGarmentSalesHistory pdGarmentSalesHistory;
	protected PDRepairHistory pdRepairHistory;
	protected PDOutOfCirculationHistory pdOutOfCirculationHistory;
	protected PDIssueHistory pdIssueHistory;
	protected PDEmblemHistory pdEmblemHistory;
	protected PDMiscellaneousCharge pdMiscellaneousCharge;
	protected PDOveruseHistory pdOveruseHistory;
	protected PDSQLease pdSQLease;
	protected PDWearerInventory pdWearerInventory;
	protected PDSQStockCharge pdSQStockCharge;
	protected PDClientDeliveryNote pdClientDeliveryNote;

	/**
	 * Null until setInvoiceDate is called; newHeader then uses the current date. Setting it later
	 * does not change headers already built.
	 */
	private Date invoiceDate;

	protected int getIntSystemSetting(String name) throws ServerArchipelException {
		return systemSettingsAndModulesMgr.getIntSettingValue(name);
	}

	protected boolean getBooleanSystemSetting(String name) throws ServerArchipelException {
		return systemSettingsAndModulesMgr.getBooleanSettingValue(name);
	}

	public void setInvoiceDate(Date invoiceDate) {
		this.invoiceDate = invoiceDate;
	}

	/**
	 * @return a new header of the customer on the invoice date set: debtor and pay-by customer, invoice business unit, currency,
	 *         frequency and period of the parameters, address, contact and payment terms of the debtor
	 */
	public InvoiceHeader createInvoiceHeaderObject(AbstractCustomerInvoiceGenerator<?> cig, Customer customer, InvoiceParametersForCustomerDTO parameters,
			InvoiceFrequency invoiceFrequency) throws ServerArchipelException {
		// The parameters' invoice business unit wins; without one, the session's current business
		// unit is used.
		InvoiceHeader ih = newHeader(customer, parameters.getInvoiceBU() != null ? parameters.getInvoiceBU() : session.getCurrentBusinessUnit());
		// A type of 0 or less becomes 1; for example, 0 gives 1 and 3 stays 3.
		ih.setInvoiceType(parameters.getInvoiceType() > 0 ? parameters.getInvoiceType() : 1);
		// A null frequency argument falls back to the run's direct invoice frequency.
		ih.setInvoiceFrequency(invoiceFrequency != null ? invoiceFrequency : cig.getInvoiceEntities().getDirectInvoiceFrequency());
		// Without a period in the parameters, start and end both become the invoice date, a
		// one-day period.
		ih.setStartDate(parameters.getStartDate() != null ? parameters.getStartDate() : ih.getInvoiceDate());
		ih.setEndDate(parameters.getEndDate() != null ? parameters.getEndDate() : ih.getInvoiceDate());
		ih.setRouteControl(parameters.getRouteControl());
		ih.setStop(parameters.getStop());
		ih.setCostCenter(parameters.getDefaultCostCenter());
		return ih;
	}

	/** @return a new periodical header of the customer for the client invoice (period of the parameters) */
	public InvoiceHeader createClientInvoiceHeader(AbstractCustomerInvoiceGenerator<?> cig, Customer customer, InvoiceParametersForClientDTO parameters,
			InvoiceFrequency invoiceFrequency) throws ServerArchipelException {
		InvoiceHeader ih = newHeader(customer, parameters.getInvoiceBU() != null ? parameters.getInvoiceBU() : session.getCurrentBusinessUnit());
		// A client invoice always has type 1, and its document type 3 replaces the 1 that
		// newHeader set.
		ih.setInvoiceType(1);
		ih.setDocumentType(3);
		ih.setInvoiceFrequency(invoiceFrequency);
		// The dates are copied as given and may be null; fillClientInvoiceHeaderInfo fills a null
		// end date from the latest client delivery note.
		ih.setStartDate(parameters.getStartDate());
		ih.setEndDate(parameters.getEndDate());
		return ih;
	}

	private InvoiceHeader newHeader(Customer customer, obvatia.bl.plant.BusinessUnit invoiceBU) {
		InvoiceHeader ih = new InvoiceHeader();
		Date date = invoiceDate != null ? invoiceDate : new Date(System.currentTimeMillis());
		ih.setInvoiceDate(date);
		// Document type 1 is the default; createClientInvoiceHeader overrides it.
		ih.setDocumentType(1);
		ih.setCustomer(customer);
		// Without a debtor, a Debtor is built from the customer's own ID, so the customer bills
		// itself. The bill-to customer is built from the debtor's ID.
		Debtor debtor = customer.getDebtor() != null ? customer.getDebtor() : new Debtor(customer.getID());
		ih.setDebtor(debtor);
		ih.setBillToCustomer(new Customer(debtor.getID()));
		ih.setInvoiceBusinessUnit(invoiceBU);
		// The invoice currency is preferred; the customer's currency is used only when there is
		// none.
		ih.setCurrency(customer.getInvoiceCurrency() != null ? customer.getInvoiceCurrency() : customer.getCurrency());
		// The real and the original collection type both start as the customer's payment method.
		ih.setRealCollectionType(customer.getPaymentMethod());
		ih.setOriginalCollectionType(customer.getPaymentMethod());
		// A fresh empty list, so generators can add lines, and the save methods can tell a header
		// with no lines from one with lines.
		ih.setInvoiceLines(new ArrayList<>());
		// The debtor's billing info and invoice address win over the customer's. With no address
		// at all, the address fields stay unset.
		CustomerBillingInfo billingInfo = debtor.getCustomerBillingInfo() != null ? debtor.getCustomerBillingInfo() : customer.getCustomerBillingInfo();
		Address address = debtor.getInvoiceAddress() != null ? debtor.getInvoiceAddress() : customer.getMailAddress();
		if (address != null) {
			ih.setStreet1(address.getStreet());
			ih.setStreet2(address.getStreet2());
			ih.setHouseNumber(address.getHouseNr());
			ih.setZipCode(address.getZipCode());
			ih.setCity(address.getCity());
		}
		// Without billing info, applyPaymentTerms is not called, so the pay-by customer, contact
		// and payment due date stay unset.
		if (billingInfo != null) {
			ih.setPayByCustomer(billingInfo.getPayByCustomer());
			ih.setContactPerson(billingInfo.getContactPerson());
			ih.setSendInvoiceBy(billingInfo.getSendInvoiceBy());
			applyPaymentTerms(ih, billingInfo.getPaymentTerms());
		}
		return ih;
	}

	private static void applyPaymentTerms(InvoiceHeader ih, PaymentTerms terms) {
		if (terms == null) {
			// With no payment terms, payment is due on the invoice date.
			ih.setPaymentTermsDueDate(ih.getInvoiceDate());
			return;
		}
		ih.setNetPaymentDays(terms.getNetPaymentDays());
		ih.setPaymentDiscount(terms.getPaymentDiscount());
		ih.setPaymentDiscountDays(terms.getDiscountDays());
		ih.setPaymentTermsType(terms.getPaymentTermType());
		ih.setPaymentTermsDescription(terms.getCode());
		// The due date is computed from the invoice date with getDatePlusDays and the terms' net
		// payment days.
		ih.setPaymentTermsDueDate(ABSDateUtils.getDatePlusDays(ih.getInvoiceDate(), terms.getNetPaymentDays()));
	}

	/** Fills the client's part of a client invoice: its client, room and where the invoice goes, with the latest delivery's period end. */
	public void fillClientInvoiceHeaderInfo(InvoiceHeader ih, ClientDeliveryNote latestClientDeliveryNote, Client client, Customer customer,
			ClientContactPerson clientContactPerson) {
		// A new client part is built on every call and replaces any the header already had.
		InvoiceHeaderClient headerClient = new InvoiceHeaderClient();
		headerClient.setClient(client);
		headerClient.setClientType(client.getClientType());
		if (latestClientDeliveryNote != null) {
			headerClient.setRoomNumber(latestClientDeliveryNote.getRoomNumber());
			// Only an empty end date is filled, so a period end that came from the parameters is
			// kept.
			if (ih.getEndDate() == null) {
				ih.setEndDate(latestClientDeliveryNote.getDeliveryDate());
			}
		}
		// The contact person's email and address override the debtor or customer address that
		// newHeader set. Without a contact person, the header keeps that address.
		if (clientContactPerson != null) {
			headerClient.setSendInvoiceTo(clientContactPerson.getSendInvoiceBy());
			ih.setEmailAddress(clientContactPerson.getEmail());
			Address address = clientContactPerson.getAddress();
			if (address != null) {
				ih.setStreet1(address.getStreet());
				ih.setStreet2(address.getStreet2());
				ih.setHouseNumber(address.getHouseNr());
				ih.setZipCode(address.getZipCode());
				ih.setCity(address.getCity());
			}
		}
		ih.setInvoiceHeaderClient(headerClient);
		// The customer is set only when the header has none yet.
		if (ih.getCustomer() == null) {
			ih.setCustomer(customer);
		}
	}

	/**
	 * Saves the header (with its split-up code, when given) and its lines numbered in order.
	 *
	 * @return the saved header, or null when it has no lines
	 */
	public InvoiceHeader createInvoiceHeaderAndLinesEU(InvoiceHeader ih, InvoiceEntities invoiceEntities, AbstractCustomerInvoiceGenerator<?> cig,
			String splitUpCode) throws ServerArchipelException {
		// Callers must handle null: nothing is saved for a header whose line list is null or
		// empty.
		if (ih.getInvoiceLines() == null || ih.getInvoiceLines().isEmpty()) {
			return null;
		}
		// A null split-up code leaves whatever code the header already had.
		if (splitUpCode != null) {
			ih.setSplitUpCode(splitUpCode);
		}
		return saveHeaderAndLines(ih);
	}

	/** Saves the US invoice (header, tax authorities and lines); null when it has no lines. */
	public InvoiceHeader createInvoiceUS(InvoiceHeader ih, InvoiceEntities invoiceEntities) throws ServerArchipelException {
		if (ih.getInvoiceLines() == null || ih.getInvoiceLines().isEmpty()) {
			return null;
		}
		saveHeaderAndLines(ih);
		pdInvoiceHeader.storeUS(ih);
		return ih;
	}

	/** Saves the loss credit invoice of the route control run with its numbered lines; null when it has no lines. */
	public InvoiceHeader createCreditInvoiceRouteControlUS(InvoiceEntities invoiceEntities, InvoiceHeader creditHeader,
			InvoiceParametersForCustomerDTO parameters, ProcessedCustomerCollections processedCollections) throws ServerArchipelException {
		// The ID is set to -1 before the header goes through createInvoiceUS, which still returns
		// null without saving when there are no lines.
		creditHeader.setID(-1);
		return createInvoiceUS(creditHeader, invoiceEntities);
	}

	/** Saves the credit invoice with its lines. */
	public InvoiceHeader createCreditInvoiceHeader(InvoiceHeader creditHeader) throws ServerArchipelException {
		// Unlike the create methods above, there is no check for missing lines here, so the
		// header's line list must not be null.
		return saveHeaderAndLines(creditHeader);
	}

	/** Creates the header, then its lines numbered from 1 in their order, and sums their amounts into the header's totals. */
	protected InvoiceHeader saveHeaderAndLines(InvoiceHeader ih) throws ServerArchipelException {
		// Sums every line except tax lines; lines without a line type count too. For example,
		// lines of 100 and 50 plus a tax line of 12 give a total of 150.
		double total = 0;
		for (InvoiceLine line : ih.getInvoiceLines()) {
			if (line.getInvoiceLineType() == null || line.getInvoiceLineType().getType() != InvoiceLineTaxes.TAX_LINE_TYPE) {
				total += line.getAmount();
			}
		}
		// The totals are filled only while they are still 0, so amounts a generator set earlier
		// are kept.
		if (ih.getTotalAmountExclVAT() == 0) {
			ih.setTotalAmountExclVAT(total);
		}
		// When the pre-billed amount is still 0, both it and the amount to pay become the total.
		// When it is already set, the amount to pay is left as it is.
		if (ih.getPreBilledAmount() == 0) {
			ih.setPreBilledAmount(total);
			ih.setPayThisAmount(total);
		}
		// The header is created before its lines, and each line is linked to it before that line
		// is saved.
		pdInvoiceHeader.create(ih);
		// Numbering restarts at 1 for each header and follows the list order, tax lines included.
		int lineNumber = 1;
		List<InvoiceLine> lines = ih.getInvoiceLines();
		for (InvoiceLine line : lines) {
			line.setInvoiceHeader(ih);
			line.setLineNumber(lineNumber++);
			pdInvoiceLine.create(line);
		}
		return ih;
	}
}
