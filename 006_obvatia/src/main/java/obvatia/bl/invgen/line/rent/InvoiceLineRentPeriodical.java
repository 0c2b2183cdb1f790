/*
 * Builds the rent invoice lines of a periodical invoice one product list line at a time. It first
 * gathers invoice-wide inputs: delivery notes, price and discount lists per date, the correction
 * period and the rent stop factor. It then sends each line to one branch of specialised
 * generators. Shared state is held in the inherited fields (plpcs, custInvGen, invoiceEntities,
 * deliveryNotes). It is also held in one InvoiceLineRentInvoiceEntities that is stored on the
 * customer's invoice parameters, so later users of those parameters see the same correction
 * period. The branch order is significant: the checks run in sequence and the first match wins.
 */
package obvatia.bl.invgen.line.rent;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceCorrectionType;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.DiscountListPerCustomer;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.SQSetInCirculation;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.line.AbstractInvoiceLineRentGenerator;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSServerUtils;
import obvatia.util.SelectionCriteria;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Rent lines (line type 1) of the periodical invoice, made per product list line by the rent generator of its rent: sets
 * changed per week from the sets in circulation (InvoiceLineRentSQSet); rent priced by the invoice frequency in advance,
 * billing method 2 in advance and billing method 3 based on the rental quantity adjustments (setting BM3RENTBASEDONRQA)
 * from the rental quantity adjustments (InvoiceLineRentRqa); billing method 1 from the standard delivery lines
 * (InvoiceLineRentSdl), in arrear on the week ends after the line's cut-off date not yet corrected, in advance for the next
 * period with the corrections of the previous one. Lines none of them rents are rented by the rule of the rent generator.
 */
@Service
@Scope("prototype")
public class InvoiceLineRentPeriodical extends AbstractInvoiceLineRentGenerator {

	/**
	 * Line type 1, sub type 0, the same values the other rent generators pass to their base class.
	 */
	protected InvoiceLineRentPeriodical() {
		super(1, 0);
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void doGeneratePeriodicalLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Cleared at the start of each call, so a list left from an earlier invoice handled by
		// this same prototype instance is dropped.
		plpcs = null;
		// The cheap line type check comes first, so no setup is done for invoices without rent
		// lines; a false result from the main data setup also ends the run.
		if (!isInvoiceLineTypeDefined(1) || !initializePeriodicalMainData(invoiceHeader)) {
			return;
		}
		InvoiceParametersForCustomerDTO param = custInvGen.getParam();
		// Created lazily and stored on the parameters of custInvGen, so later calls that get the
		// same parameters object reuse this instance instead of making a new prototype bean.
		InvoiceLineRentInvoiceEntities iLRInvoiceEntities = param.getInvoiceLineRentInvoiceEntities();
		if (iLRInvoiceEntities == null) {
			iLRInvoiceEntities = Main.getBean(InvoiceLineRentInvoiceEntities.class);
			param.setInvoiceLineRentInvoiceEntities(iLRInvoiceEntities);
		}
		boolean directInvoiceAllServices = invoiceEntities.isDirectInvoiceAllServices();
		boolean hasBDE = settingsAndModules.hasModule(ABSModules.BDE);
		boolean forCompanyLLG = settingsAndModules.isForCompanyLLG();
		// The invoice counts as in advance exactly when it has a next period start; every
		// in-advance branch below depends on this one flag.
		boolean inAdvance = invoiceHeader.getNextPeriodStartDate() != null;
		// Requires the in-advance flag plus either the BDE module or the in-advance corrections
		// module; for example, an in-advance invoice with neither module gives false.
		boolean rentInAdvanceSubscriptions = inAdvance && (hasBDE || settingsAndModules.hasModule(ABSModules.CORRECTIONSINVOICESINADVANCE));
		// Null helper dates become an empty list, which in turn makes the price list construction
		// receive a null end date instead of the invoice end date.
		ArrayList<Date> helperDates = invoiceEntities.getHelperDates() == null ? new ArrayList<>() : invoiceEntities.getHelperDates();
		// The whole run stops with no rent line when the end-of-weeks check of the utility bean
		// fails for these flags.
		if (!ivlRentUtilityBean.checkIfEndOfWeeksExistsInInvoicePeriod(custInvGen, helperDates, rentInAdvanceSubscriptions, settingsAndModules.isInvoicePerActivity(),
				forCompanyLLG, false)) {
			return;
		}
		custInvGen.writeDebugMessage(1, "Create " + getInvoiceLineGeneratorName() + " Invoice Lines");
		deliveryNotes = (ArrayList<PackingNote>) custInvGen.getInitialCollection(CustomerCollection.DELIVERYNOTE);
		List<PriceListPerCustomer> priceLists = ivlRentUtilityBean.getPriceLists(invoiceHeader);
		List<DiscountListPerCustomer> discountLists = ivlRentUtilityBean.getDiscountLists(invoiceHeader);
		// Both maps start empty and are filled by the utility bean, keyed by date, once per
		// invoice; each product list line then reads them when its own prices are built.
		HashMap<Date, List<?>> rentPriceListsPerDate = new HashMap<>();
		HashMap<Date, List<?>> replacementPriceListsPerDate = new HashMap<>();
		ivlRentUtilityBean.constructPriceListsAndDiscountsAtWeekEnds(custInvGen, invoiceHeader, invoiceEntities, forCompanyLLG, helperDates, plpcs,
				helperDates.isEmpty() ? null : invoiceHeader.getEndDate(), directInvoiceAllServices, rentPriceListsPerDate, replacementPriceListsPerDate,
				deliveryNotes, rentInAdvanceSubscriptions, ivlRentUtilityBean.getReplacementPriceLists(invoiceHeader, directInvoiceAllServices), priceLists);
		// Stays 1 unless the invoice is in advance; only the billing method 2 in-advance branch
		// reads it.
		double rentStopFactor = 1;
		Date startDateCorrections = null;
		Date endDateCorrections = null;
		if (inAdvance) {
			// Must run before the correction dates are read back from invoiceEntities; for
			// invoices not in advance both dates stay null.
			ivlRentUtilityBean.calculateStartEndDateCorrection(custInvGen, invoiceHeader.getStartDate(), invoiceHeader.getEndDate(), invoiceHeader, iLRInvoiceEntities);
			startDateCorrections = invoiceEntities.getStartDateCorrections();
			endDateCorrections = invoiceEntities.getEndDateCorrections();
			rentStopFactor = ivlRentUtilityBean.retrieveRetFactor(custInvGen, invoiceHeader, null);
		}
		// One SDL and one RQA generator serve all lines of this invoice, while a sets generator is
		// fetched per line that changes per week.
		InvoiceLineRentSdl rentSdl = Main.getBean(InvoiceLineRentSdl.class);
		InvoiceLineRentRqa rentRqa = Main.getBean(InvoiceLineRentRqa.class);
		// Filled on first need by the invoice-frequency branch, so invoices without such a line
		// never load the correction types.
		HashMap<String, Long> correctionTypesPerCode = null;
		// Iterates over a copy, so changes made to plpcs while lines are generated do not disturb
		// the loop.
		for (ProductListPerCustomer plpc : new ArrayList<>(plpcs)) {
			if (!ivlRentUtilityBean.checkIfRentShouldBeCreated(plpc, custInvGen, invoiceHeader, rentInAdvanceSubscriptions, directInvoiceAllServices)) {
				continue;
			}
			loggingPLPCDetails(plpc);
			ivlRentUtilityBean.setRentBU(plpc, invoiceHeader, invoiceEntities, hasBDE, false);
			HashMap<Date, Double> rentPricesPerDate = new HashMap<>();
			ivlRentUtilityBean.constructPricesPerPLPC(custInvGen, plpc, invoiceHeader, directInvoiceAllServices, discountLists, rentPriceListsPerDate,
					replacementPriceListsPerDate, rentPricesPerDate, new HashMap<>(), hasBDE);
			// Reset so that the per-price maps read back after the delivered amounts call belong
			// to this line only, never to the previous one.
			ivlRentUtilityBean.setDeliveredAmtIncludingNoChargePerPrice(null);
			ivlRentUtilityBean.setDeliveredAmtPerDelSchemePerPrice(null);
			HashMap<?, ?> deliveredAmtIncludingNoChargeCC = ivlRentUtilityBean.getDeliveredAmtIncludingNoCharge(plpc, deliveryNotes, true, rentPricesPerDate,
					forCompanyLLG);
			// Read back after the delivered amounts call; before that call it holds the null set
			// by the reset.
			HashMap deliveredAmtIncludingNoChargePerPrice = ivlRentUtilityBean.getDeliveredAmtIncludingNoChargePerPrice();
			Date cutOffDate = iLRInvoiceEntities.getCutOffDate(plpc, custInvGen, invoiceHeader);
			// First match wins: an in-advance billing method 2 line that also changes per week
			// goes to the sets branch, never to the billing method 2 branch.
			if (plpc.isChangesPerWeek()) {
				InvoiceLineRentSQSet rentSQSet = Main.getBean(InvoiceLineRentSQSet.class);
				// One sets run per distinct changes-per-week value, in ascending order; when no
				// set matches the product, the loop does nothing and this line gets no rent.
				for (int changesPerWeek : changesPerWeekOfSets(plpc)) {
					rentSQSet.createRENTInvoiceLinesFromSQSet(invoiceHeader, changesPerWeek, deliveredAmtIncludingNoChargeCC, deliveredAmtIncludingNoChargePerPrice,
							priceLists, plpc, iLRInvoiceEntities);
				}
			} else if (inAdvance && plpc.isInvoiceFreqRelatedRentPrice()) {
				if (correctionTypesPerCode == null) {
					correctionTypesPerCode = new HashMap<>();
					// Keyed by code; if two correction types share a code, the later one in the
					// collection wins.
					for (InvoiceCorrectionType type : pdInvoiceCorrectionType.getCollection(new SelectionCriteria())) {
						correctionTypesPerCode.put(type.getCode(), type.getID());
					}
				}
				// The dates of the next period are passed as the days to bill in advance.
				rentRqa.createRENTInAdvanceInvoiceLinesFromRQA(invoiceHeader, plpc,
						ABSServerUtils.calculateAllDatesInPeriod(invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getNextPeriodEndDate()), correctionTypesPerCode,
						cutOffDate, iLRInvoiceEntities);
			} else if (inAdvance && plpc.getBillingMethod() == 2) {
				rentRqa.createRENTInAdvanceInvoiceLinesFromRQAforBM2(invoiceHeader, plpc, rentStopFactor, priceLists);
			} else if (plpc.getBillingMethod() == 3 && settingsAndModules.getBm3RentBasedOnRQA() == 1) {
				rentRqa.createRENTInAdvanceCorrectionFromRQAbm3RentBasedOnRQA(invoiceHeader, plpc, deliveredAmtIncludingNoChargePerPrice, rentPricesPerDate);
			} else if (plpc.getBillingMethod() == 1) {
				// Only helper dates after the line's cut-off date are billed in arrear, so days up
				// to the last invoiced one are left out.
				ArrayList<Date> datesInArrear = ivlRentUtilityBean.obtainFromHelperDatesOnlyDatesBiggerThanCutOffDate(invoiceHeader, directInvoiceAllServices, cutOffDate,
						helperDates);
				if (inAdvance) {
					// For invoices in advance, the arrear dates are replaced by the correction
					// helper dates built from them.
					datesInArrear = ivlRentUtilityBean.constructCorrectionHelperDates(invoiceHeader, invoiceEntities, datesInArrear);
				}
				rentSdl.createRENTInvoiceLinesFromSDL(invoiceHeader, datesInArrear, plpc, rentPricesPerDate, deliveredAmtIncludingNoChargePerPrice,
						ivlRentUtilityBean.getDeliveredAmtPerDelSchemePerPrice());
				if (inAdvance) {
					// After the arrear or correction lines, in-advance invoices also get the
					// in-advance SDL lines, using the correction dates and the correction year and
					// week pairs held by the shared rent entities.
					rentSdl.createRENTInAdvanceInvoiceLinesFromSDL(invoiceHeader, plpc, startDateCorrections, endDateCorrections,
							iLRInvoiceEntities.getStartYearCorrections(), iLRInvoiceEntities.getStartWeekCorrections(), iLRInvoiceEntities.getEndYearCorrections(),
							iLRInvoiceEntities.getEndWeekCorrections(), priceLists, iLRInvoiceEntities);
				}
			} else {
				// A line that no branch above claims is rented by the direct-line rule of the base
				// generator.
				doGenerateDirectLines(plpc, invoiceHeader);
			}
		}
	}

	/** @return the numbers of changes per week of the customer's sets in circulation of the line's product */
	private TreeSet<Integer> changesPerWeekOfSets(ProductListPerCustomer plpc) throws ServerArchipelException {
		// The TreeSet drops duplicate counts and keeps them ascending; for example, sets with 2, 3
		// and 2 changes give {2, 3}.
		TreeSet<Integer> changesPerWeek = new TreeSet<>();
		List<?> sqSets = (List<?>) custInvGen.getInitialCollection(CustomerCollection.SQSETS);
		// A missing sets collection gives an empty result, so the caller makes no sets lines.
		if (sqSets != null) {
			for (Object sqSet : sqSets) {
				// Sets are matched by product equality alone.
				if (((SQSetInCirculation) sqSet).getProduct().equals(plpc.getProduct())) {
					changesPerWeek.add(((SQSetInCirculation) sqSet).getChangesPerWeek());
				}
			}
		}
		return changesPerWeek;
	}
}
