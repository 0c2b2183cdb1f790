package obvatia.bl.invgen.line.rent;

import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorPeriodical;
import obvatia.dal.garment.PDStatusQuoHeader;
import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.line.InvoiceLineUtilityBean;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/** What the rent line generators of one customer invoice share: the last stock-quantity runs and the correction period. */
@Service
@Scope("prototype")
public class InvoiceLineRentInvoiceEntities {
	private HashMap<String, Integer> delAmountsPerScheme;
	private int lastWeekSQMats;
	private int lastYearSQMats;
	private boolean useReferenceSQItems;
	private int lastYearSQItemsInCirculation;
	private int lastWeekSQItemsInCirculation;
	private ArrayList sqSubTypesReferenceOrCombined;
	private ArrayList sqSubTypesRegularOrCombined;
	private int lastWeekSQSets;
	private int lastYearSQSets;
	private int startYearCorrections;
	private int startWeekCorrections;
	private int endYearCorrections;
	private int endWeekCorrections;
	private Date startDateCorrections;
	private Date endDateCorrections;
	/**
	 * The sizes are kept for as long as this prototype bean lives, so they gather over every
	 * product list line handled with it.
	 */
	private final HashMap<String, ArrayList<SizeDefinition>> sizesInvoicedPerCPFM = new HashMap<>();

	/** Takes over the correction period worked out for the invoice. */
	public void setCorrectionsInfo(InvoiceEntities invoiceEntities) {
		// Copies the correction period from the entities. Until this is called, the dates stay
		// null and the weeks stay 0.
		startYearCorrections = invoiceEntities.getStartYearCorrections();
		startWeekCorrections = invoiceEntities.getStartWeekCorrections();
		endYearCorrections = invoiceEntities.getEndYearCorrections();
		endWeekCorrections = invoiceEntities.getEndWeekCorrections();
		startDateCorrections = invoiceEntities.getStartDateCorrections();
		endDateCorrections = invoiceEntities.getEndDateCorrections();
	}

	public ArrayList<InvoiceHeader> getPreviousIHsInAdvanceToCorrect(Customer customer, BusinessUnit invoiceBU, InvoiceHeader previousIH) throws ServerArchipelException {
		return Main.getBean(InvoiceLineRentUtilityBean.class).getPreviousIHsInAdvanceToCorrect(customer, invoiceBU, previousIH);
	}

	/**
	 * @return the last day already invoiced for the plpc: the cut-off date of its activity when the
	 *         customer is invoiced per activity, else the day before the invoice period
	 */
	public Date getCutOffDate(ProductListPerCustomer plpc, AbstractCustomerInvoiceGenerator<?> custInvGen, InvoiceHeader invoiceHeader) {
		Date cutOffDate = null;
		// A per-activity cut-off applies only when the setting and the customer both ask for
		// invoices per activity.
		if (custInvGen.getSettingOrModule().isInvoicePerActivity() && invoiceHeader.getCustomer().isSplitInvoicesPerActivity()) {
			cutOffDate = Main.getBean(InvoiceLineRentUtilityBean.class).retrieveCutOffDatePerPLPCActivity(plpc, custInvGen, invoiceHeader);
		}
		// Without an activity cut-off date, the cut-off is the day before the invoice start.
		return cutOffDate != null ? cutOffDate : ABSDateUtils.getDatePlusDays(invoiceHeader.getStartDate(), -1);
	}

	/**
	 * @return the rent price of the plpc at each week end of the correction period, from the rent
	 *         price lists active on that date (-999 where no price is found)
	 */
	public HashMap<Date, Double> getAllActiveRENTPricesPerDate(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, AbstractCustomerInvoiceGenerator<?> custInvGen)
			throws ServerArchipelException {
		HashMap<Date, List<?>> priceListsPerDate = new HashMap<>();
		// Without correction dates, the invoice period is used instead.
		Date from = startDateCorrections != null ? startDateCorrections : invoiceHeader.getStartDate();
		Date to = endDateCorrections != null ? endDateCorrections : invoiceHeader.getEndDate();
		PricesPDHelper prices = Main.getBean(PricesPDHelper.class);
		// Steps from the last day of the start's week through each following week end up to the
		// end date. Each date gets the price lists active on it for line type 2.
		for (Date date = ABSDateUtils.getDateLastDayOfWeek(from); date != null && !date.after(to); date = ABSDateUtils.getDatePlusDays(date, 7)) {
			priceListsPerDate.put(date, prices.getAllActivePriceLists(invoiceHeader.getCustomer(), 2, date, PriceListPerCustomer.class));
		}
		HashMap<Date, Double> pricesPerDate = new HashMap<>();
		Main.getBean(InvoiceLineUtilityBean.class).buildPricesPerDate(custInvGen.getSettingOrModule(), invoiceHeader.getInvoiceFrequency().getID(), plpc, invoiceHeader, 2,
				priceListsPerDate, pricesPerDate, custInvGen.getInvoiceEntities().isDirectInvoiceAllServices());
		return pricesPerDate;
	}

	/**
	 * Adds the plpc's size to the sizes invoiced for its customer, product and finishing method in
	 * this run and returns them; a "*" size is not added.
	 */
	public ArrayList<SizeDefinition> retriveSizesInvoicedPerCPFM(ProductListPerCustomer plpc) {
		// The key is the customer, product and finishing method IDs, for example "12/345/6".
		String key = plpc.getCustomer().getID() + "/" + plpc.getProduct().getID() + "/" + plpc.getFinishingMethod().getID();
		ArrayList<SizeDefinition> sizes = sizesInvoicedPerCPFM.get(key);
		// Sizes are appended without a duplicate check. When only "*" sizes have been seen for a
		// key, the result is null.
		if (!"*".equals(plpc.getSizeDefinition().getCode())) {
			if (sizes == null) {
				sizes = new ArrayList<>();
				sizesInvoicedPerCPFM.put(key, sizes);
			}
			sizes.add(plpc.getSizeDefinition());
		}
		return sizes;
	}

	public HashMap<String, Integer> getDelAmountsPerScheme() {
		return delAmountsPerScheme;
	}

	public void setDelAmountsPerScheme(HashMap<String, Integer> delAmountsPerScheme) {
		this.delAmountsPerScheme = delAmountsPerScheme;
	}

	public int getLastWeekSQMats() {
		return lastWeekSQMats;
	}

	public void setLastWeekSQMats(int lastWeekSQMats) {
		this.lastWeekSQMats = lastWeekSQMats;
	}

	public int getLastYearSQMats() {
		return lastYearSQMats;
	}

	public void setLastYearSQMats(int lastYearSQMats) {
		this.lastYearSQMats = lastYearSQMats;
	}

	public boolean isUseReferenceSQItems() {
		return useReferenceSQItems;
	}

	public void setUseReferenceSQItems(boolean useReferenceSQItems) {
		this.useReferenceSQItems = useReferenceSQItems;
	}

	public int getLastYearSQItemsInCirculation() {
		return lastYearSQItemsInCirculation;
	}

	public void setLastYearSQItemsInCirculation(int lastYearSQItemsInCirculation) {
		this.lastYearSQItemsInCirculation = lastYearSQItemsInCirculation;
	}

	public int getLastWeekSQItemsInCirculation() {
		return lastWeekSQItemsInCirculation;
	}

	public void setLastWeekSQItemsInCirculation(int lastWeekSQItemsInCirculation) {
		this.lastWeekSQItemsInCirculation = lastWeekSQItemsInCirculation;
	}

	public ArrayList getSqSubTypesReferenceOrCombined() {
		return sqSubTypesReferenceOrCombined;
	}

	public void setSqSubTypesReferenceOrCombined(ArrayList sqSubTypesReferenceOrCombined) {
		this.sqSubTypesReferenceOrCombined = sqSubTypesReferenceOrCombined;
	}

	public ArrayList getSqSubTypesRegularOrCombined() {
		return sqSubTypesRegularOrCombined;
	}

	public void setSqSubTypesRegularOrCombined(ArrayList sqSubTypesRegularOrCombined) {
		this.sqSubTypesRegularOrCombined = sqSubTypesRegularOrCombined;
	}

	public int getLastWeekSQSets() {
		return lastWeekSQSets;
	}

	public void setLastWeekSQSets(int lastWeekSQSets) {
		this.lastWeekSQSets = lastWeekSQSets;
	}

	public int getLastYearSQSets() {
		return lastYearSQSets;
	}

	public void setLastYearSQSets(int lastYearSQSets) {
		this.lastYearSQSets = lastYearSQSets;
	}

	public int getStartYearCorrections() {
		return startYearCorrections;
	}

	public int getStartWeekCorrections() {
		return startWeekCorrections;
	}

	public int getEndYearCorrections() {
		return endYearCorrections;
	}

	public int getEndWeekCorrections() {
		return endWeekCorrections;
	}

	/**
	 * Sets the year and week of the last status quo of sets (type 2) of the invoice business unit (-1 for all) in the period; with
	 * usePrevSQ the last one before the period when there is none in it.
	 */
	public void determineLastRunSQSet(CustomerInvoiceGeneratorPeriodical cig, long invoiceBusinessUnitID, Date startDate, Date endDate, boolean usePrevSQ)
			throws ServerArchipelException {
		PDStatusQuoHeader pdStatusQuoHeader = Main.getBean(PDStatusQuoHeader.class);
		// Only status quos of sub types 0 and 2 are considered.
		List<Integer> subTypes = List.of(0, 2);
		StatusQuoHeader last = pdStatusQuoHeader.getLastSQForSQType(2, invoiceBusinessUnitID, startDate, endDate, subTypes);
		if (last == null && usePrevSQ) {
			// The fallback searches from the earliest date up to the period start.
			last = pdStatusQuoHeader.getLastSQForSQType(2, invoiceBusinessUnitID, ABSDateUtils.getABSMinDate(), startDate, subTypes);
		}
		// When no status quo is found at all, the year and week become 0.
		lastYearSQSets = last == null ? 0 : last.getYear();
		lastWeekSQSets = last == null ? 0 : last.getWeek();
		cig.writeDebugMessage(2, "Last SQ sets " + startDate + "..." + endDate + ": year/week " + lastYearSQSets + "/" + lastWeekSQSets);
	}

	/**
	 * Decides whether the status quo of items (type 1) the rent uses is a reference one: the last status quo of the invoice
	 * business unit with a reference or combined sub type in the period (with usePrevSQ the last one before when there is
	 * none in it). Its year and week become the ones of the items in circulation to invoice.
	 */
	public boolean isUseReferenceSQItems(CustomerInvoiceGeneratorPeriodical cig, BusinessUnit invoiceBusinessUnit, Date startDate, Date endDate,
			boolean usePrevSQ, InvoiceFrequency invoiceFrequency) throws ServerArchipelException {
		PDStatusQuoHeader pdStatusQuoHeader = Main.getBean(PDStatusQuoHeader.class);
		// Sub types 1 and 2 are the default when none are set or the set list is empty.
		List<?> subTypes = sqSubTypesReferenceOrCombined != null && !sqSubTypesReferenceOrCombined.isEmpty() ? sqSubTypesReferenceOrCombined
				: List.of(1, 2);
		// A null business unit searches with -1.
		long businessUnitID = invoiceBusinessUnit == null ? -1 : invoiceBusinessUnit.getID();
		StatusQuoHeader reference = pdStatusQuoHeader.getLastSQForSQType(1, businessUnitID, startDate, endDate, subTypes);
		if (reference == null && usePrevSQ) {
			reference = pdStatusQuoHeader.getLastSQForSQType(1, businessUnitID, ABSDateUtils.getABSMinDate(), startDate, subTypes);
		}
		// The field and the return value always match after this call.
		useReferenceSQItems = reference != null;
		// Without a reference status quo, the year and week of the items in circulation keep their
		// earlier values.
		if (reference != null) {
			lastYearSQItemsInCirculation = reference.getYear();
			lastWeekSQItemsInCirculation = reference.getWeek();
		}
		cig.writeDebugMessage(2, "Reference SQ items " + startDate + "..." + endDate + " (frequency "
				+ (invoiceFrequency == null ? "-" : String.valueOf(invoiceFrequency.getInvoiceFrequencyNumber())) + "): " + useReferenceSQItems);
		return useReferenceSQItems;
	}
}
