/*
 * Caches, for one customer, the wash and sales price lists, the lists found per date, the sold
 * quantities per price, and the flags and notes the line generators set. The price lists are
 * loaded lazily from the prices helper at the invoice end date, or per date after
 * initializeSalesWashPriceDates. The wash and sales resets clear the state of one product line.
 * resetAllPriceListFor_PLPC drops every list, so the next customer reloads them. Getters hand out
 * the live maps, so changes one generator makes are seen by the others.
 */
package obvatia.bl.invgen.line.wash;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.DiscountListPerCustomer;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.invgen.cust.InvoiceSettingAndModulesReader;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

/** What the wash and sales line generators of one customer share while its product lines are processed. */
public class InvoiceEntitiesWash {
	/**
	 * Raw maps filled by callers; they are emptied together with the sales prices on each sales
	 * reset.
	 */
	private HashMap costCenterReportLinesSoldPerPrice = new HashMap();
	private HashMap costCenterInvoiceLinesSoldPerPrice = new HashMap();
	private HashMap invoicelineActivitiesPerProcBU_SoldPerPrice = new HashMap();
	private long processBU_ID;
	private ArrayList cdnLines = new ArrayList();
	private boolean checkFreeOfCharge;
	private ArrayList deliveryNotes = new ArrayList();
	private ArrayList allOveruseHistory = new ArrayList();
	private boolean checkDeliveryDate;
	private boolean invoiceLineBasedOnSoil;
	private boolean invoiceLineCreated;
	/**
	 * Keyed by date; the list maps are filled by initializeSalesWashPriceDates, the price maps by
	 * callers.
	 */
	private HashMap<Date, List<?>> allActiveWASHPriceListsPerDate = new HashMap<>();
	private HashMap<Date, Double> allActiveWASHPricesPerDate = new HashMap<>();
	private HashMap<Date, List<?>> allActiveSALESPriceListsPerDate = new HashMap<>();
	private HashMap<Date, Double> allActiveSALESPricesPerDate = new HashMap<>();
	/**
	 * Null until first asked for; a null value is what makes the getter query again.
	 */
	private List<PriceListPerCustomer> washPriceLists;
	private List<PriceListPerCustomer> salesPriceLists;
	private List<DiscountListPerCustomer> washDiscountLists;

	/** Price list type 1 is wash, type 4 sales; both are taken at the invoice end date. */
	public List<PriceListPerCustomer> getWashPriceList(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Loaded once with the customer and end date of the header passed first; later calls
		// return the cached list whatever header they pass, until resetAllPriceListFor_PLPC.
		if (washPriceLists == null) {
			washPriceLists = Main.getBean(PricesPDHelper.class).getAllActivePriceLists(invoiceHeader.getCustomer(), 1, invoiceHeader.getEndDate(), PriceListPerCustomer.class);
		}
		return washPriceLists;
	}

	public List<PriceListPerCustomer> getSalesPriceList(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (salesPriceLists == null) {
			salesPriceLists = Main.getBean(PricesPDHelper.class).getAllActivePriceLists(invoiceHeader.getCustomer(), 4, invoiceHeader.getEndDate(), PriceListPerCustomer.class);
		}
		return salesPriceLists;
	}

	public List<DiscountListPerCustomer> getWashDiscountPriceList(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (washDiscountLists == null) {
			// Discount lists are asked for with the same type 1 as wash prices and told apart by
			// the result class.
			washDiscountLists = Main.getBean(PricesPDHelper.class).getAllActivePriceLists(invoiceHeader.getCustomer(), 1, invoiceHeader.getEndDate(), DiscountListPerCustomer.class);
		}
		return washDiscountLists;
	}

	/**
	 * Collects the wash and sales price lists active at each date prices are needed for: every
	 * delivery date of the delivery notes and of the client delivery note lines, and the invoice end
	 * date. With price determination method 0 only the end date counts.
	 */
	public void initializeSalesWashPriceDates(List<ProductListPerCustomer> plpcs, InvoiceSettingAndModulesReader settingsAndModules, InvoiceHeader invoiceHeader,
			ArrayList deliveryNotes, ArrayList clientDeliveryNoteLines, boolean directInvoiceAllServices) throws ServerArchipelException {
		// A TreeSet drops duplicate dates and orders them, so a date shared by several notes is
		// looked up once.
		TreeSet<Date> dates = new TreeSet<>();
		// The end date is always included, so the maps have at least one entry even when there are
		// no notes.
		dates.add(invoiceHeader.getEndDate());
		if (settingsAndModules.getInvoicePriceDeterminationMethod() != 0) {
			if (deliveryNotes != null) {
				for (Object note : deliveryNotes) {
					// Notes and note headers without a delivery date add nothing.
					if (((PackingNote) note).getDeliveryDate() != null) {
						dates.add(((PackingNote) note).getDeliveryDate());
					}
				}
			}
			if (clientDeliveryNoteLines != null) {
				for (Object line : clientDeliveryNoteLines) {
					ClientDeliveryNote cdn = ((ClientDeliveryNoteLine) line).getClientDeliveryNote();
					if (cdn != null && cdn.getDeliveryDate() != null) {
						dates.add(cdn.getDeliveryDate());
					}
				}
			}
		}
		PricesPDHelper prices = Main.getBean(PricesPDHelper.class);
		// Cleared first so dates from a previous call do not remain; the price maps per date are
		// left as they are.
		allActiveWASHPriceListsPerDate.clear();
		allActiveSALESPriceListsPerDate.clear();
		// Two lookups per date: an end date plus two distinct delivery dates give three dates and
		// six queries.
		for (Date date : dates) {
			allActiveWASHPriceListsPerDate.put(date, prices.getAllActivePriceLists(invoiceHeader.getCustomer(), 1, date, PriceListPerCustomer.class));
			allActiveSALESPriceListsPerDate.put(date, prices.getAllActivePriceLists(invoiceHeader.getCustomer(), 4, date, PriceListPerCustomer.class));
		}
	}

	/** Forgets the wash prices built for the previous customer product line. */
	public void resetInvoiceEntitiesWASHFor_PLPC() {
		allActiveWASHPricesPerDate.clear();
	}

	/** Forgets the sales prices and the sold quantities gathered for the previous customer product line. */
	public void resetInvoiceEntitiesSALESFor_PLPC() {
		allActiveSALESPricesPerDate.clear();
		costCenterReportLinesSoldPerPrice.clear();
		costCenterInvoiceLinesSoldPerPrice.clear();
		invoicelineActivitiesPerProcBU_SoldPerPrice.clear();
	}

	/** Forgets the price lists, once all product lines of the customer are done. */
	public void resetAllPriceListFor_PLPC() {
		// Nulls make the lazy getters query again for the next customer.
		washPriceLists = null;
		salesPriceLists = null;
		washDiscountLists = null;
		allActiveWASHPriceListsPerDate.clear();
		allActiveSALESPriceListsPerDate.clear();
	}

	/**
	 * The live map is returned, not a copy, so callers' additions are what the reset clears.
	 */
	public HashMap getCostCenterReportLinesSoldPerPrice() {
		return costCenterReportLinesSoldPerPrice;
	}

	public HashMap getCostCenterInvoiceLinesSoldPerPrice() {
		return costCenterInvoiceLinesSoldPerPrice;
	}

	public HashMap getInvoicelineActivitiesPerProcBU_SoldPerPrice() {
		return invoicelineActivitiesPerProcBU_SoldPerPrice;
	}

	public long getProcessBU_ID() {
		return processBU_ID;
	}

	/**
	 * Setters keep the passed list itself; a caller that changes it later changes what this object
	 * holds.
	 */
	public void setCdnLines(ArrayList cdnLines) {
		this.cdnLines = cdnLines;
	}

	public void setCheckFreeOfCharge(boolean checkFreeOfCharge) {
		this.checkFreeOfCharge = checkFreeOfCharge;
	}

	public void setDeliveryNotes(ArrayList deliveryNotes) {
		this.deliveryNotes = deliveryNotes;
	}

	public void setAllOveruseHistory(ArrayList allOveruseHistory) {
		this.allOveruseHistory = allOveruseHistory;
	}

	public void setCheckDeliveryDate(boolean checkDeliveryDate) {
		this.checkDeliveryDate = checkDeliveryDate;
	}

	public void setInvoiceLineBasedOnSoil(boolean invoiceLineBasedOnSoil) {
		this.invoiceLineBasedOnSoil = invoiceLineBasedOnSoil;
	}

	public void setInvoiceLineCreated(boolean invoiceLineCreated) {
		this.invoiceLineCreated = invoiceLineCreated;
	}

	public HashMap<Date, List<?>> getAllActiveWASHPriceListsPerDate() {
		return allActiveWASHPriceListsPerDate;
	}

	public HashMap<Date, Double> getAllActiveWASHPricesPerDate() {
		return allActiveWASHPricesPerDate;
	}

	public HashMap<Date, List<?>> getAllActiveSALESPriceListsPerDate() {
		return allActiveSALESPriceListsPerDate;
	}

	public HashMap<Date, Double> getAllActiveSALESPricesPerDate() {
		return allActiveSALESPricesPerDate;
	}

	public ArrayList getDeliveryNotes() {
		return deliveryNotes;
	}

	public boolean isInvoiceLineCreated() {
		return invoiceLineCreated;
	}
}
