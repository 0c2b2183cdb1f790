package obvatia.bl.invgen.line.rent;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineAddition;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PLPCDistribPointNoBudget;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.invgen.comparator.InvoiceLineDSC_WEEKSComparator;
import obvatia.bl.invgen.costcenter.CostCenterInvoiceLineProcess;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import obvatia.dal.customer.PDDeliveryScheme;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSServerUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineRentSdl extends AbstractInvoiceLineGenerator {

	InvoiceLineRentSdl(int invoiceLineType, int invoiceLineSubType) {
		super(invoiceLineType, invoiceLineSubType);
	}

	InvoiceLineRentSdl()
	{
		this(1, 0);
	}
	
	// -------------------------------------------------------------------
	// Create RENT invoice lines from the standard delivery line for price
	// FREQUENCY
	// -------------------------------------------------------------------
	private void createRENTInvoiceLinesFromSDL_PriceFrequency(
			InvoiceHeader invoiceHeader, ArrayList<Date> helperDates, ProductListPerCustomer plpc,
			ArrayList<StandardDeliveryLine> standardDeliveryLines, double discount,
			HashMap<Double, HashMap<DeliveryScheme, Integer>> deliveredAmtPerDelSchemePerPrice,
			HashMap<Double, HashMap<CostCenter, Integer>> deliveredAmtIncludingNoChargePerPrice)
					throws ServerArchipelException {

		// Group the rent standard delivery lines per frequency per price
		HashMap<Double, ArrayList<?>> sdlPerPrice = null;
		HashMap<Integer, HashMap<Double, ArrayList<?>>> sdlPerPricePerFrequency = new HashMap<>();
		int frequency = -1;

		ArrayList standardDeliveryLinesAndDates = null;
		Iterator<Date> itHelperDates = helperDates.iterator();
		while (itHelperDates.hasNext()) {

			Date date = itHelperDates.next();
			frequency = -1; // Initialize frequency
			boolean matchForInvoicing = false;
			boolean sdlChangedInSameInvoicingPeriod = false;
			
			Iterator<StandardDeliveryLine> itSDL = standardDeliveryLines.iterator();
			while (itSDL.hasNext()) {
				StandardDeliveryLine sdl = itSDL.next();
				// Process SDL with delivery schemes
				if (sdl.getDeliveryScheme() != null) {

					// Should bill Rent per day or week
					if (invoiceLineRentUtilityBean.shouldBillRentFromSDL(custInvGen, sdl, date, matchForInvoicing, sdlChangedInSameInvoicingPeriod)) {

						// Get the sdl for frequency
						if (frequency == -1 || frequency != sdl.getDeliveryScheme().getFrequency()) {

							// Change of frequency | First frequency
							frequency = sdl.getDeliveryScheme().getFrequency();

							// Get the sdl for current price | change of frequency
							if (sdlPerPricePerFrequency.get(frequency) == null) {

								// New frequency
								sdlPerPrice = new HashMap<>();
								sdlPerPricePerFrequency.put(frequency, sdlPerPrice);

							} else {

								// Reuse existing frequency
								sdlPerPrice = sdlPerPricePerFrequency.get(frequency);
							}

							boolean hasUnderUse = settingsAndModules.hasModule(ABSModules.UNDERUSE);
							GenericPrice gPrice = pdPrices.findChangesPerWeekPrice(
									plpc.getRentType(hasUnderUse), frequency,
									invoiceHeader.getCustomer().getID(), sdl.getProductListPerDistrPoint().getProduct().getID(),
									sdl.getProductListPerDistrPoint().getSizeDefinition().getID(),
									sdl.getProductListPerDistrPoint().getFinishingMethod().getID(),
									settingsAndModules.getInvoicePriceDeterminationMethod() == 0 ? invoiceHeader.getEndDate() : date, false, false, false);
							// -999 marks a missing price throughout this class. Code further on
							// skips the amount and net price calculations and shows the frequency
							// in a remark when it sees this value.
							Double price = gPrice == null ? -999 : gPrice.getPrice();

							String txtPrice = ", Price=" + price;
							// For frequency 115 the weekly price is turned into a monthly one with
							// a factor of 4.33 weeks per month. createRENTInvoiceLineFromSDL then
							// treats this price as already multiplied, unless BM2EXCESS is active
							// or the coefficient calculation setting is not 0.
							if (invoiceHeader.getInvoiceFrequency().getID() == 115) {
								price = transformInMonthlyPrice(price, invoiceHeader, 4.33,
										settingsAndModules.hasModule(ABSModules.BM2EXCESS), settingsAndModules.getCoefficientCalculationSS());
								txtPrice = ", Price/month=" + price;
							} else if (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())) {
								txtPrice = ", Price/month=" + price;
							}

							// Get the sdl for current date | change of date & frequency
							standardDeliveryLinesAndDates = sdlPerPrice.get(price);
							if (standardDeliveryLinesAndDates == null)
								standardDeliveryLinesAndDates = new ArrayList<>();
							// The bucket is put back even when it already existed. This keeps a
							// newly created list registered under its price.
							sdlPerPrice.put(price, standardDeliveryLinesAndDates);

							custInvGen.writeDebugMessage(4, "Frequency=" + frequency + ", date=" + date + txtPrice);

						}
						// The list alternates an SDL and the date it is billed on.
						// createRENTInvoiceLineFromSDL reads it back two elements at a time, so
						// both adds must always stay paired and in this order.
						standardDeliveryLinesAndDates.add(sdl);
						standardDeliveryLinesAndDates.add(date);

					}
				}
			}
		}

		// Create the RENT invoice lines for the standard delivery line for price FREQUENCY
		Set<Integer> enumFreqIter = sdlPerPricePerFrequency.keySet();
		for (Integer freqKey : enumFreqIter) {

			sdlPerPrice = sdlPerPricePerFrequency.get(freqKey);

			Set<Double> enumIter = sdlPerPrice.keySet();
			for (Double price : enumIter) {

				// Without precomputed amounts per price, the delivered amounts including no-charge
				// items are worked out per cost center from this price's SDLs.
				if (deliveredAmtIncludingNoChargePerPrice == null) {

					HashMap<DeliveryScheme, Integer> delAmountsPerScheme = null;
					if (deliveredAmtPerDelSchemePerPrice != null)
						delAmountsPerScheme = deliveredAmtPerDelSchemePerPrice.get(price);
										
					HashMap<CostCenter, Integer> deliveredAmtIncludingNoChargeCC =
							invoiceLineRentUtilityBean.calculateCCDeliveredAmount(
									(ArrayList<StandardDeliveryLine>)sdlPerPrice.get(price), delAmountsPerScheme, true);
										
					createRENTInvoiceLineFromSDL(invoiceHeader, plpc, sdlPerPrice.get(price), price, discount,
							deliveredAmtIncludingNoChargeCC);

				} else {

					createRENTInvoiceLineFromSDL(invoiceHeader,
							plpc, sdlPerPrice.get(price), price, discount, deliveredAmtIncludingNoChargePerPrice.get(price));
				}
			}
			// The inner map is cleared after its lines are created. Each frequency's map is used
			// only once.
			sdlPerPrice.clear();
			sdlPerPrice = null;
		}
	}

	// -------------------------------------------------------------------
	// Create RENT invoice lines from the standard delivery line for price
	// NO FREQUENCY
	// -------------------------------------------------------------------
	private void createRENTInvoiceLinesFromSDL_PriceNoFrequency(InvoiceHeader invoiceHeader, ArrayList helperDates,
			ProductListPerCustomer plpc, ArrayList<StandardDeliveryLine> standardDeliveryLines,
			double discount, HashMap<Double, HashMap<?, ?>> deliveredAmtIncludingNoChargePerPrice, HashMap<Date, Double> allActiveRENTPricesPerDate) throws ServerArchipelException {

		// Group the rent standard delivery lines per price
		HashMap<Double, ArrayList<?>> sdlPerPrice = new HashMap<>();

		Double dPrice;
		double price;

		ArrayList standardDeliveryLinesAndDates = null;

		// Group the standard delivery lines per price
		Iterator<Date> itHelperDates = helperDates.iterator();
		while (itHelperDates.hasNext()) {

			Date date = itHelperDates.next();
			boolean matchForInvoicing = false;
			boolean sdlChangedInSameInvoicingPeriod = false;

			dPrice = allActiveRENTPricesPerDate.get(date);
			// A date without an active price falls into the -999 bucket, so those SDLs still
			// produce a line that has no price.
			price = (dPrice != null) ? dPrice.doubleValue() : -999;

			String txtPrice = ", Price=" + price;
			if (invoiceHeader.getInvoiceFrequency().getID() == 115
				|| invoiceHeader.getInvoiceFrequency().getID() == 112
				|| isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())) {
				txtPrice = ", Price/month=" + price;
			}
			
			Iterator<StandardDeliveryLine> itSDL = standardDeliveryLines.iterator();
			while (itSDL.hasNext()) {
				StandardDeliveryLine sdl = itSDL.next();

				// Process every SDL that should be billed on this date
				if (invoiceLineRentUtilityBean.shouldBillRentFromSDL(custInvGen, sdl, date, matchForInvoicing, sdlChangedInSameInvoicingPeriod)) {

					// Buckets are keyed by price only. SDLs on different dates with the same price
					// end up on one invoice line.
					standardDeliveryLinesAndDates = (ArrayList) sdlPerPrice.get(price);
					if (standardDeliveryLinesAndDates == null)
						standardDeliveryLinesAndDates = new ArrayList();
					// The SDL and its date are added as a pair. createRENTInvoiceLineFromSDL
					// consumes the list in SDL, date order.
					standardDeliveryLinesAndDates.add(sdl);
					standardDeliveryLinesAndDates.add(date);
					
					sdlPerPrice.put(price, standardDeliveryLinesAndDates);
					custInvGen.writeDebugMessage(6, "StDelLineID="+sdl.getID()+",Date=" + date + txtPrice);
				}
			}
		}

		// Create the RENT invoice lines per price (no frequency)
		Set<Double> enumIter = sdlPerPrice.keySet();
		for (Double obj : enumIter) {
			// Skips a null key. Prices are stored as autoboxed doubles, so this check is only
			// defensive.
			if (obj == null) continue;
			price = obj.doubleValue();
			createRENTInvoiceLineFromSDL(invoiceHeader,
					plpc, sdlPerPrice.get(price), price, discount, deliveredAmtIncludingNoChargePerPrice != null ? deliveredAmtIncludingNoChargePerPrice.get(price) : null);
		}

		sdlPerPrice.clear();
		sdlPerPrice = null;
		standardDeliveryLinesAndDates = null;
	}

	// -------------------------------------------------------------------
	// RENT in Advance lines for the next period and the corrections for
	// the previous RENT in advance invoices
	// -------------------------------------------------------------------
	public void createRENTInAdvanceInvoiceLinesFromSDL(InvoiceHeader invoiceHeader,
			ProductListPerCustomer plpc, Date startDateCorrections, Date endDateCorrections,
			int startYearCorrections, int startWeekCorrections, int endYearCorrections, int endWeekCorrections,
			List<PriceListPerCustomer> priceLists, InvoiceLineRentInvoiceEntities iLR_InvoiceEntities)
					throws ServerArchipelException {

		// startDate moves one week later only under the BDE weekend rule below. When
		// doNotProcessInArrearPeriod is set, it becomes the lower bound for the delivery weeks.
		Date startDate = invoiceHeader.getNextPeriodStartDate();

		InvoiceHeader previousIH = invoiceEntities.getPreviousIH();

		// Previous in advance invoices which might need to be corrected
		ArrayList previousIHsInAdvanceToCorrect = iLR_InvoiceEntities.getPreviousIHsInAdvanceToCorrect(
				invoiceHeader.getCustomer(), invoiceHeader.getInvoiceBusinessUnit(), previousIH);

		boolean hasBDE = settingsAndModules.hasModule(ABSModules.BDE);
		boolean doNotProcessInArrearPeriod =
				invoiceEntities.isDoNotProcessInArrearPeriod();

		// Generate the in advance invoice lines for the next period
		if (invoiceHeader.isShouldGetInAdvanceLines()) {


			boolean hasModuleCorrectionsInvoicesInAdvance = settingsAndModules.hasModule(ABSModules.CORRECTIONSINVOICESINADVANCE);

			// With the corrections in advance module, the SDLs are taken from the invoice end date
			// when it lies after the next period start date
			ArrayList standardDeliveryLines = pdStandardDeliveryLine.getSDLToInvoice(plpc.getID(),
					((hasModuleCorrectionsInvoicesInAdvance &&
					ABSDateUtils.compareSQLDates(invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getEndDate()) < 0)
							? invoiceHeader.getEndDate() : invoiceHeader.getNextPeriodStartDate()),
									invoiceHeader.getNextPeriodEndDate(), true, 0);

			// Nothing to generate, if no standardDelivery Lines (SDL) are found
			if (standardDeliveryLines != null && !standardDeliveryLines.isEmpty()) {

				// If the previous invoice ended on Friday, Saturday or Sunday in the same week
				// as the next period start, start one week later
				if (hasBDE && invoiceHeader.getNextPeriodStartDate() != null && previousIH != null
						&& previousIH.getNextPeriodStartDate() == null
						&& ABSDateUtils.getABSDayOfWeek(previousIH.getEndDate()) >= ABSDateUtils.fromJavaToABSDayOfWeek(5)
						&&
						// Week number are the same
						ABSDateUtils.getWeekNumber(invoiceHeader.getNextPeriodStartDate()) == ABSDateUtils.getWeekNumber(previousIH.getEndDate())) {
					// With BDE, a previous final invoice that ended on a Friday, Saturday or
					// Sunday already covered that week. The in advance period therefore starts 7
					// days later to avoid billing the week twice.
					startDate = ABSDateUtils.getDatePlusDays(invoiceHeader.getNextPeriodStartDate(), 7);
				}

				Date startDateForProcessInArrearPeriod = ((hasModuleCorrectionsInvoicesInAdvance &&
						ABSDateUtils.compareSQLDates(invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getEndDate()) < 0) ?
								invoiceHeader.getEndDate() : invoiceHeader.getNextPeriodStartDate());

				// When doNotProcessInArrearPeriod is set, the BDE-adjusted startDate is used.
				// Otherwise the corrections-module start date is used, and the BDE shift does not
				// apply.
				fillDeliveryWeeksPerYear(standardDeliveryLines, (doNotProcessInArrearPeriod ? startDate : startDateForProcessInArrearPeriod) , invoiceHeader.getNextPeriodEndDate());
				custInvGen.writeDebugMessage(3, "Create RENT in Advance line, process SDL between "
						+ ((hasModuleCorrectionsInvoicesInAdvance &&
								ABSDateUtils.compareSQLDates(invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getEndDate()) < 0) ?
										invoiceHeader.getEndDate() : invoiceHeader.getNextPeriodStartDate()) + " and "
										+ invoiceHeader.getNextPeriodEndDate());

				// Check if price per period (RENT price no frequency) or price per SDL-DS-weeks (RENT Price frequency)
				if (plpc.isRentPriceFrequency()) {

					custInvGen.writeDebugMessage(3, "Rent price frequency");
					createRENTInAdvanceInvoiceLinesFromSDL(invoiceHeader, plpc, standardDeliveryLines, priceLists);

				} else {

					custInvGen.writeDebugMessage(3, "Rent price no frequency");

					// Invoicing by size definition
					if (plpc.getSizeDefinition().getCode().equals("*")) {

						ArrayList dummyPLPCs = getDummyPLPCLinesFromSDL_NeglectPricesAndDates(
								invoiceHeader, plpc, standardDeliveryLines);

						if (dummyPLPCs != null) {
							Iterator itDummy = dummyPLPCs.iterator();
							ProductListPerCustomer dummyPLPC;
							while (itDummy.hasNext()) {
								dummyPLPC = (ProductListPerCustomer) itDummy.next();
								createRENTInAdvanceInvoiceLinesFromSDL(invoiceHeader, dummyPLPC,
										standardDeliveryLines, priceLists);
							}
						}
					} else {

						createRENTInAdvanceInvoiceLinesFromSDL(invoiceHeader, plpc, standardDeliveryLines, priceLists);

					}
				}
			}
		}

		// Corrections for the previous in advance invoices

		// Nothing to correct if the correction period is a single day equal to the previous invoice end date
		if (doNotProcessInArrearPeriod && previousIH != null && ABSDateUtils.compareSQLDates(previousIH.getEndDate(), startDateCorrections) == 0 &&
				ABSDateUtils.compareSQLDates(startDateCorrections, endDateCorrections) == 0 ) {
			return;
		}

		ArrayList standardDeliveryLines = pdStandardDeliveryLine.getSDLToInvoice(plpc.getID(),
				startDateCorrections, endDateCorrections, true, 0);

		// Nothing to generate, if no standardDelivery Lines (SDL) are found
		if (standardDeliveryLines == null) return;

		// Only additions are corrected when the customer's rent period is 1
		boolean justAdditions = (invoiceHeader.getCustomer().getRentPeriod() == 1);

		// If the previous invoice ended on Friday, Saturday or Sunday in the same week
		// as the correction start, start the corrections one week later
		if (hasBDE && invoiceHeader.getNextPeriodStartDate() != null && previousIH != null
				&& previousIH.getNextPeriodStartDate() == null) {

			// Put the startDateCorrections on the next week, according to the rule above
			if (ABSDateUtils.getABSDayOfWeek(previousIH.getEndDate()) >= ABSDateUtils.fromJavaToABSDayOfWeek(5)
					&&
					// Weeks numbers are the same
					ABSDateUtils.getWeekNumber(startDateCorrections) == ABSDateUtils.getWeekNumber(previousIH.getEndDate())) {
				// The correction window moves 7 days later, and its year and week are recomputed
				// from the shifted date. Year-weeks must be derived from the date again, because
				// week 52 plus one can fall in the next year.
				startDateCorrections = ABSDateUtils.getDatePlusDays(startDateCorrections, 7);
				startYearCorrections = ABSDateUtils.getYearNumberOfWeek(startDateCorrections);
				startWeekCorrections = ABSDateUtils.getWeekNumber(startDateCorrections);
			}
		} else {

			InvoiceHeader beforePreviousIH;
			InvoiceHeader ihToCorrect = null;
			// Apply the same rule based on the final invoice before the first in advance invoice to correct
			if (previousIHsInAdvanceToCorrect != null && !previousIHsInAdvanceToCorrect.isEmpty() && previousIHsInAdvanceToCorrect.get(0) != null) {

				Date nextInAdvanceStartDate = ((InvoiceHeader) previousIHsInAdvanceToCorrect.get(0)).getNextPeriodStartDate();

				// When the previous invoice is itself in advance, the weekend rule is checked
				// against the final invoice before the first in advance invoice to correct.
				beforePreviousIH = pdInvoiceHeader.getPreviousFinalInvoice(invoiceHeader.getCustomer().getID(),
						nextInAdvanceStartDate,
						((InvoiceHeader) previousIHsInAdvanceToCorrect.get(0)).getID());

				if (hasBDE && invoiceHeader.getNextPeriodStartDate() != null && beforePreviousIH != null
						&& beforePreviousIH.getNextPeriodStartDate() == null
						&& ABSDateUtils.getABSDayOfWeek(beforePreviousIH.getEndDate()) >= ABSDateUtils.fromJavaToABSDayOfWeek(5)
						&&
						// Weeks numbers are the same
						ABSDateUtils.getWeekNumber(nextInAdvanceStartDate) == ABSDateUtils.getWeekNumber(beforePreviousIH.getEndDate())) {
					startDateCorrections = ABSDateUtils.getDatePlusDays(startDateCorrections, 7);
					startYearCorrections = ABSDateUtils.getYearNumberOfWeek(startDateCorrections);
					startWeekCorrections = ABSDateUtils.getWeekNumber(startDateCorrections);
				}
			}
		}

		// The correction range is cut off at the PLPC inactive date when that date comes first.
		fillDeliveryWeeksPerYear(standardDeliveryLines, startDateCorrections, ((ABSDateUtils.compareSQLDates(plpc.getDateInactive(), endDateCorrections) <= 0) ? plpc.getDateInactive() : endDateCorrections));
		custInvGen.writeDebugMessage(3,
				"Create Corrections for the previous RENT in Advance, process SDL between "
						+ startDateCorrections
						+ " and " + endDateCorrections);

		// Invoicing by size definition
		if (plpc.getSizeDefinition().getCode().equals("*")) {

			ArrayList dummyPLPCs = getDummyPLPCLinesFromSDL_NeglectPricesAndDates(
					invoiceHeader, plpc, standardDeliveryLines);

			if (dummyPLPCs != null) {
				Iterator itDummy = dummyPLPCs.iterator();
				ProductListPerCustomer dummyPLPC;
				while (itDummy.hasNext()) {
					dummyPLPC = (ProductListPerCustomer) itDummy.next();
					createRENTInAdvanceCorrectionInvoiceLinesFromSDL(
							invoiceHeader, dummyPLPC, standardDeliveryLines, justAdditions, null,
							startYearCorrections, startWeekCorrections, endYearCorrections,
							endWeekCorrections, previousIHsInAdvanceToCorrect);
				}
			}
		} else {

			createRENTInAdvanceCorrectionInvoiceLinesFromSDL(
					invoiceHeader, plpc, standardDeliveryLines, justAdditions, null, startYearCorrections, startWeekCorrections,
					endYearCorrections, endWeekCorrections, previousIHsInAdvanceToCorrect);
		}
	}

	/*
	 * Fill for each SDL the year weeks (YYYYWW) on which rent is delivered between
	 * the start date and the end date. SDLs without any week in the range are removed.
	 */
	public void fillDeliveryWeeksPerYear(ArrayList stdDelLines, Date startDate, Date endDate) throws ServerArchipelException {

		if (stdDelLines == null || stdDelLines.isEmpty()) {
			return;
		}

		try {

			// Check when each standard delivery line was / should be taken into account
			Iterator it = stdDelLines.iterator();
			while (it.hasNext()) {

				StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();

				// The effective range is the overlap of the requested range and the SDL's active
				// period. A null SDL date means the SDL is unbounded on that side.
				Date minDate = ABSDateUtils.getMaxDate(startDate,
						(sdl.getDateActive() != null ? sdl.getDateActive() : ABSDateUtils.getABSMinDate()));
				// The range end is moved back to the end of the previous week before that date. A
				// partial last week therefore never counts as delivered.
				Date maxDate = ABSDateUtils.getPrevEndOfWeekBeforeDate(
						ABSServerUtils.getMinDate(endDate,
								(sdl.getDateInactive() != null ? sdl.getDateInactive() : ABSDateUtils.getABSMaxDate())));

				// An SDL whose window is empty after clipping is removed from the caller's list.
				// Later steps see only SDLs that have delivery weeks.
				if (ABSDateUtils.compareSQLDates(minDate, maxDate) > 0) {
					// It should NOT be taken into account, remove from list
					it.remove();
					continue;
				}

				// Now handle the case of several weeks (in the same year or in different years)
				int startYear = ABSDateUtils.getYearNumberOfWeek(minDate);
				int startWeek = ABSDateUtils.getWeekNumber(minDate);
				int endYear = ABSDateUtils.getYearNumberOfWeek(maxDate);
				int endWeek = ABSDateUtils.getWeekNumber(maxDate);

				ArrayList deliveryYears = new ArrayList();
				if (startYear == endYear) {
					deliveryYears.addAll(sdl.getDeliveryRentWeeksInRange(startYear, startWeek, endWeek));

				} else {

					// A range that spans years is split into the start year to its last week, any
					// full years in between, and week 1 to the end week of the final year. For
					// example, 2010-W50 to 2012-W02 gives 2010 weeks 50 to 52 (or 53), all of
					// 2011, and 2012 weeks 1 to 2.
					deliveryYears.addAll(sdl.getDeliveryRentWeeksInRange(startYear, startWeek, ABSDateUtils.getWeeksInYear(startYear)));
					for (int crtYear = startYear + 1; crtYear <= endYear - 1; crtYear++) {
						deliveryYears.addAll(sdl.getDeliveryRentWeeksInRange(crtYear, 1, ABSDateUtils.getWeeksInYear(crtYear)));
					}
					deliveryYears.addAll(sdl.getDeliveryRentWeeksInRange(endYear, 1, endWeek));
				}

				// Fill the weeksPerYear information into the SDL example: [201009, 201010, 201011, 201020]
				sdl.setAllDeliveryWeeksPerYear(deliveryYears);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Create RENT invoice lines from the standard delivery line, no correction,
	 * for price frequency and no frequency
	 */
	public void createRENTInvoiceLinesFromSDL(InvoiceHeader invoiceHeader, ArrayList helperDates, ProductListPerCustomer plpc,
			HashMap<Date, Double> allActiveRENTPricesPerDate,
			HashMap deliveredAmtIncludingNoChargePerPrice,
			HashMap deliveredAmtPerDelSchemePerPrice) throws ServerArchipelException {

		if (helperDates == null || helperDates.isEmpty()) {
			return;
		}

		Date startDate = (Date) helperDates.get(0);
		Date endDate = (Date) helperDates.get(helperDates.size()-1);
		// endWeekends is an alias of helperDates, not a copy. Removing or adding dates here
		// changes the caller's list.
		ArrayList endWeekends = helperDates;

		boolean hasBDE = settingsAndModules.hasModule(ABSModules.BDE);

		// Get the previous invoice
		InvoiceHeader previousIH = invoiceEntities.getPreviousIH();

		// BDE adjustments apply to a final invoice (no next period) that follows another invoice.
		if (hasBDE && invoiceHeader.getNextPeriodStartDate() == null && previousIH != null
				&& previousIH.getEndDate() != null) {

			// If previousIH.endDate is Friday, Saturday or Sunday and it overlaps with the first day
			// of the current invoice then we need to get rid of that day
			if (ABSDateUtils.getABSDayOfWeek(previousIH.getEndDate()) >= ABSDateUtils.fromJavaToABSDayOfWeek(5) && // Friday
					ABSDateUtils.getWeekNumber(startDate) == ABSDateUtils.getWeekNumber(previousIH.getEndDate()) &&
					endWeekends.contains(startDate)) {

				// The first helper date falls in a week that the previous invoice, ending on a
				// weekend day, already billed. It is dropped so the week is not billed twice.
				endWeekends.remove(0);
			}

			// If the invoice end date is on Friday, Saturday or Sunday and the last helper date is not
			// the last day of its week, add the invoice end date
			if (ABSDateUtils.compareSQLDates(
					ABSDateUtils.getDateABSLastDayOfWeek(invoiceHeader.getEndDate()), endDate) != 0 &&
					// Friday, Saturday or Sunday
					ABSDateUtils.getABSDayOfWeek(invoiceHeader.getEndDate()) >= ABSDateUtils.fromJavaToABSDayOfWeek(5)) {

				// Add the current invoice end date to the helperDates
				endWeekends.add(invoiceHeader.getEndDate());
			}

		}

		// Add the invoice end date if it is on Friday, Saturday or Sunday and not yet in the helper dates
		else if (hasBDE && !ABSServerUtils.containsDate(endWeekends, invoiceHeader.getEndDate())
				&& ABSDateUtils.getABSDayOfWeek(invoiceHeader.getEndDate()) >= ABSDateUtils.fromJavaToABSDayOfWeek(5)// Friday, Saturday or Sunday
				&& ABSDateUtils.getWeekNumber(invoiceHeader.getNextPeriodStartDate()) != ABSDateUtils.getWeekNumber(invoiceHeader.getEndDate())) {
			endWeekends.add(invoiceHeader.getEndDate());
		}

		// Get rid of first date if the previous invoice ended on Friday, Saturday or Sunday
		// in the same week (same week numbers)
		if (hasBDE && invoiceHeader.getNextPeriodStartDate() != null && previousIH != null
				&& previousIH.getNextPeriodStartDate() == null
				&& ABSDateUtils.getABSDayOfWeek(previousIH.getEndDate()) >= ABSDateUtils.fromJavaToABSDayOfWeek(5)
				&&
				// Week numbers are the same
				ABSDateUtils.getWeekNumber(startDate) == ABSDateUtils.getWeekNumber(previousIH.getEndDate()) &&
				// Weekend dates contains first date (!!!)
				endWeekends.contains(startDate)) {
				// This repeats the removal for an invoice with a next period that follows a final
				// invoice. Only the first date can be in the overlapping week.
				endWeekends.remove(0);
		}

		// Monthly frequencies: only the end date is processed
		if (invoiceHeader.getInvoiceFrequency().getID() == 115 || invoiceHeader.getInvoiceFrequency().getID() == 112
				|| isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())) {
			startDate = endDate;
			// A new list replaces the alias here, so the caller's helperDates are not affected by
			// the monthly handling.
			endWeekends = new ArrayList();

			// In the BDE final-invoice case, the end date is added only when it falls on a weekend
			// day that is not the end of the week. Otherwise the list stays empty and no rent is
			// grouped.
			if (hasBDE && invoiceHeader.getNextPeriodStartDate() == null && previousIH != null
					&& previousIH.getEndDate() != null) {
				if (ABSDateUtils.compareSQLDates(ABSDateUtils.getDateABSLastDayOfWeek(invoiceHeader.getEndDate()), endDate) != 0
						&&
						// Friday, Saturday or Sunday
						ABSDateUtils.getABSDayOfWeek(invoiceHeader.getEndDate()) >= ABSDateUtils.fromJavaToABSDayOfWeek(5)) {

					// Add the current invoice end date to the helperDates
					endWeekends.add(invoiceHeader.getEndDate());
				}
			} else {
				// Add only the last helper date
				endWeekends.add(endDate);
			}
		}

		custInvGen.writeDebugMessage(3, "process SDL: start date=" + startDate + ", end date=" + endDate);


		ArrayList<StandardDeliveryLine> standardDeliveryLines = pdStandardDeliveryLine.getSDLToInvoice(
				plpc.getID(), startDate, endDate, false, settingsAndModules.getInvoiceInactiveCPLProducts());

		// Nothing to generate, if no standardDelivery Lines (SDL) are found
		if (standardDeliveryLines == null || standardDeliveryLines.isEmpty())
			return;

		// Do not invoice FixedRentQty zero
		Iterator<StandardDeliveryLine> it = standardDeliveryLines.iterator();
		while (it.hasNext()) {
			StandardDeliveryLine sdl = it.next();
			// SDLs with a fixed rent quantity of zero are dropped before grouping, so they produce
			// no empty lines.
			if (sdl.getFixedRentQuantity() == 0)
				it.remove();
		}

		double discount = plpc.getCurrentDiscountValue(2);

		// Check if price per period (RENT price no frequency) or price per SDL-DS-weeks (RENT Price frequency)
		if (plpc.isRentPriceFrequency()) {

			custInvGen.writeDebugMessage(3, "Rent price frequency");
			createRENTInvoiceLinesFromSDL_PriceFrequency(invoiceHeader, endWeekends, plpc, standardDeliveryLines, discount, deliveredAmtPerDelSchemePerPrice,
					plpc.isStraightEvenExchange() ? null : deliveredAmtIncludingNoChargePerPrice);

		} else {

			custInvGen.writeDebugMessage(3, "Rent price no frequency");

			// Invoicing by size definition
			if (plpc.getSizeDefinition().getCode().equals("*")) {

				ArrayList<ProductListPerCustomer> dummyPLPCs = invoiceLineRentUtilityBean.getDummyPLPCLinesFromSDLNeglectPrices(custInvGen,
						invoiceHeader, plpc, standardDeliveryLines, endWeekends);

				if (dummyPLPCs != null) {
					Iterator<ProductListPerCustomer> itDummy = dummyPLPCs.iterator();
					ProductListPerCustomer dummyPLPC;
					while (itDummy.hasNext()) {
						dummyPLPC = itDummy.next();
						createRENTInvoiceLinesFromSDL_PriceNoFrequency(invoiceHeader, endWeekends, dummyPLPC, standardDeliveryLines,
								dummyPLPC.getCurrentDiscountValue(2), deliveredAmtIncludingNoChargePerPrice, allActiveRENTPricesPerDate);
					}
				}
			} else {
				createRENTInvoiceLinesFromSDL_PriceNoFrequency(invoiceHeader, endWeekends, plpc, standardDeliveryLines,
						discount, deliveredAmtIncludingNoChargePerPrice, allActiveRENTPricesPerDate);
			}
		}
	}

	// -------------------------------------------------------------------
	// Create RENT invoice lines from the standard delivery line
	// -------------------------------------------------------------------
	private void createRENTInvoiceLineFromSDL(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
			ArrayList standardDeliveryLinesAndDates, double price, double discount,
			HashMap<?, ?> hashMap) throws ServerArchipelException {

		CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
		CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);

		Iterator<?> it = standardDeliveryLinesAndDates.iterator();
		StandardDeliveryLine sdl;
		Date date;
		int frequency = -1;
		int year;
		int week;
		String frequencies = "";
		DeliveryScheme delSchemeWithMinFrequency = null;
		// The costcenterreport & costcenterinvoice lines are grouped per budget code
		HashMap costCenterInvoiceLinesPerBudget = new HashMap();
		HashMap costCenterReportLinesPerBudget = new HashMap();

		// Fill the cost center information per budget code
		while (it.hasNext()) {
			// The list holds SDL, date pairs. The second next() call relies on every SDL being
			// followed by its date.
			sdl = (StandardDeliveryLine) it.next();
			date = (Date) it.next();

			// Determine least frequent delivery scheme, because of display in headline
			if (sdl.getDeliveryScheme() != null
					&& (delSchemeWithMinFrequency == null ||
					delSchemeWithMinFrequency.getFrequency() > sdl.getDeliveryScheme().getFrequency()))
				delSchemeWithMinFrequency = sdl.getDeliveryScheme();

			year = ABSDateUtils.getYearNumberOfWeek(date);
			week = ABSDateUtils.getWeekNumber(date);

			boolean useBudget = false;

			// Check if a budget is used
			if (plpc.getBudgetUsage() == 2 && plpc.getCustomerBudegetDef() != null) {
				CustomerBudgetDefinition budget = plpc.getCustomerBudegetDef();
				// Budget is valid at the invoice end date
				if (ABSDateUtils.compareSQLDates(budget.getStartDate(), invoiceHeader.getEndDate()) <= 0
						&& ABSDateUtils.compareSQLDates(budget.getEndDate(), invoiceHeader.getEndDate()) >= 0)
					if (budget.isUsedForInvoicing())
						useBudget = true;
			}

			String budgetCode = "";

			if (useBudget)
				// No budget when returns to stock are allowed
				if (sdl.getProductListPerCustomer().getAllowReturnToStock() > 0)
					budgetCode = "";
				else {
					budgetCode = plpc.getCustomerBudegetDef().getCode();
					if (!"".equals(budgetCode)) {

						// Distribution points excluded from the budget get no budget code
						List<PLPCDistribPointNoBudget> list = plpc.getAllPLPCDistribPointNoBudget();
						if (list != null) {
							for (PLPCDistribPointNoBudget plpcDistribPointNoBudget : list) {
								// An SDL at a distribution point excluded from the budget gets the
								// empty budget code, so its quantities go to a separate invoice
								// line.
								if (sdl.getProductListPerDistrPoint().getDistributionPoint()
										.equals(plpcDistribPointNoBudget.getDistributionPoint())) {
									budgetCode = "";
									break;
								}
							}
						}
					}
				}

			// Fill the information of this standard delivery line into the CCIL + CCRL
			ccil.insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesPerBudget,
					sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter(),
					sdl.getFixedRentQuantity(), false, budgetCode);
			ccrp.insertOrUpdateCostCenterReportBudget(costCenterReportLinesPerBudget,
					sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter(),
					year, week, sdl.getFixedRentQuantity(), budgetCode);
			custInvGen.writeDebugMessage(6, "StdDelLineID="+sdl.getID()+", FixedRentQty=" + sdl.getFixedRentQuantity() + ", date=" + date + ", costCenterID=" + 
					sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter().getID());

			// Without a price, the distinct frequencies are collected for the remark. A frequency
			// is only appended when it differs from the previous SDL's, so repeats can appear when
			// frequencies alternate.
			if (plpc.isRentPriceFrequency() && price == -999) {
				if (sdl.getDeliveryScheme() != null && sdl.getDeliveryScheme().getFrequency() != frequency) {
					frequency = sdl.getDeliveryScheme().getFrequency();
					frequencies = frequencies + "," + frequency;
				}
			}
		}

		// Create the invoice lines using the costcenterinvoices and costcenterreportlines for each
		// budgetcode
		if (costCenterReportLinesPerBudget == null || costCenterReportLinesPerBudget.isEmpty())
			return;

		Iterator itCostCenterReportLinesPerBudget = costCenterReportLinesPerBudget.keySet().iterator();
		double basePrice = price;
		double baseDiscount = discount;
		while (itCostCenterReportLinesPerBudget.hasNext()) {

			String budget = (String) itCostCenterReportLinesPerBudget.next();
			price = basePrice;
			discount = baseDiscount;

			ArrayList<CostCenterReport> costCenterReportLines = (ArrayList<CostCenterReport>) costCenterReportLinesPerBudget.get(budget);
			ArrayList<CostCenterInvoiceLine> costCenterInvoiceLines = (ArrayList<CostCenterInvoiceLine>) costCenterInvoiceLinesPerBudget.get(budget);

			// For frequency 115 the price was already turned into a monthly price in the frequency
			// path, so the coefficient stays 1 here. This holds only without BM2EXCESS and with
			// coefficient setting 0.
			boolean priceAlreadyMultiplied = !settingsAndModules.hasModule(
					ABSModules.BM2EXCESS) && invoiceHeader.getInvoiceFrequency().getID() == 115 && settingsAndModules.getCoefficientCalculationSS() == InvoiceLineRentUtilityBean.COEFFICIENT_APPLIED_ON_PRICE;

			double coef = priceAlreadyMultiplied ? 1 : invoiceLineUtilityBean.getCoefficientCalculationForRent(invoiceHeader, plpc);

			// A monthly price is scaled by the number of months in the period. With coefficient
			// setting 0 the price itself is multiplied; otherwise the count becomes the
			// coefficient, so it is never applied twice.
			if (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && price != -999) {
				// Monthly price: multiply by the number of months of this invoice period
				if (settingsAndModules.getCoefficientCalculationSS() == InvoiceLineRentUtilityBean.COEFFICIENT_APPLIED_ON_PRICE)
					price *= invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
				else coef = invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
			}

			// Display price = net price
			if (settingsAndModules.isNETPRICEONINVOICE() && price != -999) {
				// Mind the price can also be -999 => calculation makes no sense in this case!
				price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
				// Once the price is net, the discount is zeroed so that it is not subtracted a
				// second time in the amount calculations.
				discount = 0;
			}
			
			double quantity = ccrp.processCostCenterReport(costCenterReportLines, price, discount,
					invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, true,
					plpc.getFinishingMethod().getPriceFactor(), coef);
			int deliveredAmtIncludingNoCharge = invoiceLineRentUtilityBean.processCCDelAmounts(hashMap, costCenterInvoiceLines);
			double notRoundedAmount = 0d;
			// A missing price (-999) leaves the amount at 0 rather than computing with the marker
			// value.
			if (price != -999)
				notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLines, price, discount,
						invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
						plpc.getFinishingMethod().getPriceFactor(), coef);

			// Apply the contract coefficient to the price
			if (settingsAndModules.getCoefficientCalculationSS() == InvoiceLineRentUtilityBean.COEFFICIENT_APPLIED_ON_PRICE && invoiceHeader.getInvoiceFrequency().getID() == 112 && price != -999)
				price *= coef;
			
			// Create the invoice line
			InvoiceLine invLine = createProductInvoiceLine(invoiceHeader, plpc.getProduct(),
					plpc.getSizeDefinition(), plpc.getFinishingMethod(),
					plpc.getCustomCode(), plpc.getCustomDescription(),
					plpc.getBillingMethod(), plpc.getSoilCountMethod(),
					price, discount, quantity, deliveredAmtIncludingNoCharge, 0L, notRoundedAmount,
					plpc.getProcessBU_ID(), 0, budget, plpc, 0, 0d);

			// Show frequency
			if (plpc.isRentPriceFrequency() && price == -999)
				invLine.setRemark(res.getString(" invLine_Remark") + " " + frequencies.substring(1));

			// Set delivery scheme code for table
			if (delSchemeWithMinFrequency != null)
				((InvoiceLineProduct) invLine).setDeliverySchemeCode(delSchemeWithMinFrequency.getCode());

			// And pass all cost center info to each line
			invLine.setAllCostCenterReportLines(costCenterReportLines);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);

			// Flag for contract K coefficient
			if (invoiceHeader.getInvoiceFrequency().getID() == 112)
				invLine.setContractCoefficient(coef);
		}
	}

	// Create a copy of the PLPC for each distinct size definition of the standard delivery lines
	public ArrayList getDummyPLPCLinesFromSDL_NeglectPricesAndDates(
			InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList stdDelLines) throws ServerArchipelException {

		ProductListPerCustomer dummyPLPC;
		// Get the distinct product + size definition lines
		ArrayList dummyPLPCs = new ArrayList();
		ArrayList sizeDefinitions = new ArrayList();

		Iterator it = stdDelLines.iterator();
		StandardDeliveryLine stdDelLine;
		while (it.hasNext()) {
			stdDelLine = (StandardDeliveryLine) it.next();
			// Size definitions are compared with contains, that is with equals. The first SDL of
			// each size definition decides which copy is made.
			if (!sizeDefinitions.contains(stdDelLine.getProductListPerDistrPoint().getSizeDefinition())) {
				sizeDefinitions.add(stdDelLine.getProductListPerDistrPoint().getSizeDefinition());

				dummyPLPC = (ProductListPerCustomer) plpc.makeCopy();
				dummyPLPC.setSizeDefinition(stdDelLine.getProductListPerDistrPoint().getSizeDefinition());
				// Each copy gets its process business unit from the customer and product, not from
				// the original PLPC.
				dummyPLPC.setProcessBU_ID(pdCustomerActivities.getProcessBUForProduct(
						invoiceHeader.getCustomer().getID(), plpc.getProduct().getID()));

				// Fill in the translations, information needed for GUI
				invoiceLineUtilityBean.loadSizeDefinitionFromList(dummyPLPC.getSizeDefinition());
				invoiceLineUtilityBean.updateStrDescription(dummyPLPC.getSizeDefinition(),
						invoiceHeader.getCustomer().getLanguage(), invoiceEntities);
				
				dummyPLPCs.add(dummyPLPC);
			}
		}
		return dummyPLPCs;
	}

	// ------------------------------------------------------------------
	// Create RENT in advance corrections for the previous period
	// ------------------------------------------------------------------
	public void createRENTInAdvanceCorrectionInvoiceLinesFromSDL(
			InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
			ArrayList stdDelLines, boolean justAdditions, HashMap allActiveRENTPriceListsPerDate,
			int startYearCorrections, int startWeekCorrections,
			int endYearCorrections, int endWeekCorrections,
			ArrayList previousIHsInAdvanceToCorrect) throws ServerArchipelException {

		// Get lines from the Standard Delivery Lines which should have been invoiced in the previous period
		ArrayList invLinesThatShouldHaveBeenInvoiced = getDummyRENTInAdvanceInvoiceLinesFromSDL(
				invoiceHeader, plpc, stdDelLines);

		// Initialize corrected invoice lines
		ArrayList correctedInvoiceLines = invLinesThatShouldHaveBeenInvoiced;
		// The result of this call is discarded.
		settingsAndModules.hasModule(ABSModules.BDE);

		// Get the previous invoice
		InvoiceHeader previousIH = invoiceEntities.getPreviousIH();

		// If the previous invoice has in advance information, subtract the already invoiced lines
		if (previousIH != null && previousIH.getNextPeriodStartDate() != null) {

			// Correction invoice (type 6) to correct for a customer that becomes inactive before the next period end
			boolean existsCorrectionInvoiceForInactiveCustomer =
					previousIHsInAdvanceToCorrect != null && !previousIHsInAdvanceToCorrect.isEmpty() &&
					((InvoiceHeader) previousIHsInAdvanceToCorrect.get(0)).getInvoiceType() == 6 &&
					ABSDateUtils.compareSQLDates(invoiceHeader.getCustomer().getDateInactive(), invoiceHeader.getNextPeriodEndDate()) < 0;

			ArrayList invLinesThatHaveBeenInvoiced = getAlreadyInvoicedLines(
					plpc, startYearCorrections, startWeekCorrections, endYearCorrections,
					endWeekCorrections,	previousIHsInAdvanceToCorrect);

			// Subtract the invoiced quantities from the quantities which need to be invoiced
			correctedInvoiceLines = subtractInvoiceQuantities(
					(justAdditions && !existsCorrectionInvoiceForInactiveCustomer), invLinesThatShouldHaveBeenInvoiced, invLinesThatHaveBeenInvoiced,
					false, stdDelLines);
		}

		// Create the invoice lines based on the remaining corrected lines
		if (correctedInvoiceLines == null || correctedInvoiceLines.isEmpty()) {
			return;
		}

		compressAndCreateInvoiceLines(invoiceHeader, plpc, correctedInvoiceLines, allActiveRENTPriceListsPerDate);
	}

	// ----------------------------------------------------------------------
	// Get the already invoiced RENT lines of the previous in advance invoices,
	// one line per cost center report (week) within the correction range
	// ----------------------------------------------------------------------
	protected ArrayList getAlreadyInvoicedLines(ProductListPerCustomer plpc,
			int startYearCorrections,
			int startWeekCorrections,
			int endYearCorrections,
			int endWeekCorrections,
			ArrayList previousIHsInAdvanceToCorrect) throws ServerArchipelException {

		ArrayList invLines = new ArrayList();

		if (previousIHsInAdvanceToCorrect == null || previousIHsInAdvanceToCorrect.isEmpty()) {

			return invLines;
		}

		InvoiceHeader ih;
		Iterator itH = previousIHsInAdvanceToCorrect.iterator();
		while (itH.hasNext()) {
			ih = (InvoiceHeader) itH.next();

			if (ih.getInvoiceLines() == null) continue;

			InvoiceLine crtIl;
			Iterator itL = ih.getInvoiceLines().iterator();
			while (itL.hasNext()) {
				crtIl = (InvoiceLine) itL.next();

				// Subtypes 7 and 8 are the in advance lines and their corrections. Only lines for
				// the same product, size and finishing as this PLPC are considered.
				if ((crtIl.getInvoiceLineSubType() == 7L
						|| crtIl.getInvoiceLineSubType() == 8L) &&
						crtIl instanceof InvoiceLineProduct &&
						((InvoiceLineProduct) crtIl).getProduct().equals(plpc.getProduct()) &&
						((InvoiceLineProduct) crtIl).getSizeDefinition().equals(plpc.getSizeDefinition()) &&
						((InvoiceLineProduct) crtIl).getFinishingMethod().equals(plpc.getFinishingMethod())) {

					// Load the cost center report lines
					ArrayList allccrLines = pdInvoiceLine.getCostCenterReportLines(crtIl.getID());
					crtIl.setAllCostCenterReportLines(allccrLines);

					// Should be a different invoice line for each costcenterreport (week)
					CostCenterReport ccr;
					Iterator itCC = crtIl.getAllCostCenterReportLines().iterator();
					while (itCC.hasNext()) {

						ccr = (CostCenterReport) itCC.next();

						// Only the lines in the correction year week range AND
						// from the PLPC active date onwards
						if (ABSServerUtils.compareYearWeeks(startYearCorrections, startWeekCorrections,
								ccr.getYear(), ccr.getWeek()) <= 0 &&
								ABSServerUtils.compareYearWeeks(ccr.getYear(), ccr.getWeek(),
										endYearCorrections, endWeekCorrections) <= 0 &&
										ABSServerUtils.compareYearWeeks(ccr.getYear(), ccr.getWeek(),
												ABSDateUtils.getYearNumberOfWeek(plpc.getDateActive()),
												ABSDateUtils.getWeekNumber(plpc.getDateActive())) >= 0 &&
												// Should be before the utilization correction date, if any
												(plpc.getDateUtilCorrection() != null && ABSServerUtils.compareYearWeeks
												(ABSDateUtils.getYearNumberOfWeek(plpc.getDateUtilCorrection()),
														ABSDateUtils.getWeekNumber(plpc.getDateUtilCorrection()), ccr.getYear(), ccr.getWeek()) > 0
												|| plpc.getDateUtilCorrection() == null)) {

							// Copy the invoice line with just this costcenterreport
							InvoiceLineProduct line = (InvoiceLineProduct) crtIl.makeCopy();
							line.setAllCostCenterReportLines(new ArrayList<>());
							line.getAllCostCenterReportLines().add(ccr);

							invLines.add(line);
						}
					}
				}
			}
		}

		return invLines;
	}


	// --------------------------------------------------------------
	// Get the RENT in advance lines which should have been invoiced,
	// one line per cost center per week
	// --------------------------------------------------------------
	protected ArrayList getDummyRENTInAdvanceInvoiceLinesFromSDL(
			InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
			ArrayList stdDelLines) {

		InvoiceLineProduct line;
		InvoiceLineProduct ilpAlreadyInArray;
		ArrayList invLines = new ArrayList();

		custInvGen.writeDebugMessage(5, "Calculate what should have been invoiced between " +
				invoiceHeader.getStartDate() + " and " + invoiceHeader.getEndDate());

		int year;
		int week;
		CostCenterReport ccr;
		StandardDeliveryLine sdl;
		Iterator itSDL = stdDelLines.iterator();
		while (itSDL.hasNext()) {
			sdl = (StandardDeliveryLine) itSDL.next();

			custInvGen.writeDebugMessage(4,
					"StdDelLineID=" + sdl.getID() + ", delScheme=" + ((sdl.getDeliveryScheme() != null) ? sdl.getDeliveryScheme().getCode() : "null") +
					((sdl.getDeliveryScheme() != null) ?
							", frequency=" + sdl.getDeliveryScheme().getFrequency() : "") +
							", costCenterID= " + sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter().getID() +
							", fixedRentQty=" + sdl.getFixedRentQuantity() +
							", delivery weeks/year (YYYYWW)=" + sdl.getAllDeliveryWeeksPerYear());

			// Populate the invoice line
			Iterator itYW = sdl.getAllDeliveryWeeksPerYear().iterator();
			while (itYW.hasNext()) {
				int deliveryYearWeek = (Integer) itYW.next();

				// Extract the year and week from the year-week
				year = deliveryYearWeek / 100;
				// A year-week such as 201009 gives year 201009 / 100 = 2010 and week 201009 -
				// 201000 = 9.
				week = deliveryYearWeek - (year * 100);

				// Populate the information for the costcenter report + invoice line
				if (sdl.getDeliveryScheme() != null &&
						invoiceLineRentUtilityBean.shouldBillRentFromSDL(
								custInvGen, sdl, ABSDateUtils.getLastWeekDate(year, week), false, false)) {

					line = new InvoiceLineProduct();

					// Pass the information of the product + size + finishing + delivery scheme
					line.getInvoiceLineType().setType(1);

					line.setProduct(plpc.getProduct());
					line.setSizeDefinition(plpc.getSizeDefinition());
					line.setFinishingMethod(plpc.getFinishingMethod());
					line.setDeliverySchemeCode((sdl.getDeliveryScheme() != null ? sdl.getDeliveryScheme().getCode() : null));
					line.setDeliverySchemeFrequency((sdl.getDeliveryScheme() != null ? sdl.getDeliveryScheme().getFrequency() : 0));

					// Now populate the cost center report for this week
					ccr = new CostCenterReport();
					ccr.setCostCenter(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
					ccr.setYear(year);
					ccr.setWeek(week);
					ccr.setQuantity(sdl.getFixedRentQuantity());

					line.setAllCostCenterReportLines(new ArrayList<>());
					line.getAllCostCenterReportLines().add(ccr);

					// The price -999 is a placeholder. compressAndCreateInvoiceLines looks the
					// price up again when no previously invoiced price has replaced it.
					line.setPrice(-999); // Initialize rent in advance lines

					// Check if we didn't already add such invoice line for invoice to the list
					ilpAlreadyInArray = getInvoiceLineFromArray(line, invLines);
					if (ilpAlreadyInArray != null) {
						// Lines with the same variant, scheme, cost center and week are combined
						// by adding their quantities. For example, SDLs of 10 and 5 in one week
						// give a single line of 15.
						CostCenterReport ccrAlreadyInArray = ilpAlreadyInArray.getAllCostCenterReportLines().get(0);
						ccrAlreadyInArray.setQuantity(ccrAlreadyInArray.getQuantity() + sdl.getFixedRentQuantity());
						ilpAlreadyInArray.setAllCostCenterReportLines(new ArrayList<>());
						ilpAlreadyInArray.getAllCostCenterReportLines().add(ccrAlreadyInArray);
						continue;
					}
					invLines.add(line);
				}
			}
		}
		return invLines;
	}


	// --------------------------------------------------------------
	// Create RENT in advance invoice lines from the standard delivery line
	// --------------------------------------------------------------
	protected void createRENTInAdvanceInvoiceLinesFromSDL(
			InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
			ArrayList stdDelLines, List<PriceListPerCustomer> priceLists) throws ServerArchipelException {

		double priceNoFreq = plpc.getCurrentPriceValue(2);
		double discount = plpc.getCurrentDiscountValue(2);

		StandardDeliveryLine sdl;
		// Initialize the costcenterreport information where all the standard delivery amounts are divided into
		DeliveryScheme previousDeliveryScheme = null;
		ArrayList costCenterReportLines = new ArrayList();
		ArrayList costCenterInvoiceLines = new ArrayList();
		ArrayList weeksPerYear = new ArrayList();
		ArrayList invoiceLineAdditions = new ArrayList();

		int year;
		int week;
		long fixedQty = 0;
		Iterator itSDL = stdDelLines.iterator();
		while (itSDL.hasNext()) {
			sdl = (StandardDeliveryLine) itSDL.next();

			custInvGen.writeDebugMessage(5, "StdDelLineID=" + sdl.getID() + ", delScheme="
					+ ((sdl.getDeliveryScheme() != null) ? sdl.getDeliveryScheme().getCode() : "null") +
					((sdl.getDeliveryScheme() != null) ?
							", frequency=" + sdl.getDeliveryScheme().getFrequency() : "") + ", costCenterID= "
							+ sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter().getID()
							+ ", fixedRentQty=" + sdl.getFixedRentQuantity()
							+ ", delivery weeks/year (YYYYWW)=" + sdl.getAllDeliveryWeeksPerYear());

			// Start a new invoice line if the delivery scheme changes or the weeks can't be compressed
			if (!costCenterReportLines.isEmpty()
					&& ((previousDeliveryScheme == null && sdl.getDeliveryScheme() != null)
							|| (previousDeliveryScheme != null && sdl.getDeliveryScheme() != null && !previousDeliveryScheme.getCode().equals(sdl.getDeliveryScheme().getCode()))
							|| (previousDeliveryScheme != null && sdl.getDeliveryScheme() != null && previousDeliveryScheme.getCode().equals(sdl.getDeliveryScheme().getCode())
									&& !canCompressSdls(weeksPerYear,  sdl.getAllDeliveryWeeksPerYear())))
									) {

						// Create the invoice line from the previous standard delivery lines & reinit the cost center
						if (fixedQty != 0) {

							createOrUpdateRENTInAdvanceInvoiceLineFromSDL(invoiceHeader, costCenterReportLines,
									costCenterInvoiceLines, invoiceLineAdditions,
									priceNoFreq, discount, plpc, weeksPerYear,
									previousDeliveryScheme, priceLists);
							fixedQty = 0;
						}

						costCenterReportLines = new ArrayList();
						costCenterInvoiceLines = new ArrayList();
						invoiceLineAdditions = new ArrayList();
						weeksPerYear = new ArrayList();
			}

			// Populate the information for the costcenterreport
			int previousYear = 0;
			int previousWeek = 0;

			Iterator itYW = sdl.getAllDeliveryWeeksPerYear().iterator();
			while (itYW.hasNext()) {
				int deliveryYearWeek = (Integer) itYW.next();

				// Extract the year and week from the year-week
				year = deliveryYearWeek / 100;
				// A year-week such as 201011 gives year 2010 and week 11, the same YYYYWW split
				// used when the weeks were filled.
				week = deliveryYearWeek - (year * 100);

				// A gap within one SDL's weeks closes the current line. The first week always
				// fails the consecutiveness check against 0/0, but the check only acts when
				// fixedQty is nonzero, which means SDLs before it have already added to the group.
				if (!ABSServerUtils.areWeeksConsecutive(previousYear, previousWeek, year, week) && fixedQty != 0) {

					createOrUpdateRENTInAdvanceInvoiceLineFromSDL(invoiceHeader, costCenterReportLines,
							costCenterInvoiceLines, invoiceLineAdditions,
							priceNoFreq, discount, plpc, weeksPerYear,
							sdl.getDeliveryScheme(), priceLists);

					// Reinit the costcenterreport + costcenterinvoice
					fixedQty = 0;
					costCenterReportLines = new ArrayList();
					costCenterInvoiceLines = new ArrayList();
					invoiceLineAdditions = new ArrayList();
					weeksPerYear = new ArrayList();
				}

				if (!weeksPerYear.contains(deliveryYearWeek))
					weeksPerYear.add(deliveryYearWeek);

				// Create a cost center report line just for this week
				// The same will be done for the invoice line addition
				if (sdl.getFixedRentQuantity() != 0) {

					invoiceLineRentUtilityBean.insertOrUpdateInvoiceLineAddition(
									invoiceLineAdditions, null, year, week, sdl.getFixedRentQuantity(), 1, true);
					ccrp.insertOrUpdateCostCenterReport(costCenterReportLines,
									sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter(),
									year, week, sdl.getFixedRentQuantity(), true);
					ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines,
									sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter(),
									sdl.getFixedRentQuantity(), 0, false, true);
				}
				previousYear = year;
				previousWeek = week;
			}

			previousDeliveryScheme = sdl.getDeliveryScheme();
			// fixedQty is counted once per SDL, not once per week. It only serves to tell whether
			// the group holds any quantity.
			fixedQty += sdl.getFixedRentQuantity();
		}

		// Create the invoice line for the last costcenterreport
		if (fixedQty != 0d) {
			createOrUpdateRENTInAdvanceInvoiceLineFromSDL(invoiceHeader, costCenterReportLines,
					costCenterInvoiceLines, invoiceLineAdditions,
					priceNoFreq, discount, plpc, weeksPerYear, previousDeliveryScheme, priceLists);
		}
	}


	/**
	 * Two week groups can share one in advance line when they touch at either end: the first SDL
	 * week directly follows the last collected week, or the last SDL week directly precedes the
	 * first collected week. Returns false when either list is null or empty, so an empty group is
	 * never treated as compressible.
	 */
	private boolean canCompressSdls(ArrayList weeksPerYear, ArrayList sdlDeliveryWeeks) {

		if (weeksPerYear == null || weeksPerYear.isEmpty())
			return false;

		if (sdlDeliveryWeeks == null || sdlDeliveryWeeks.isEmpty())
			return false;

		int deliveryYearWeek = ((Integer) sdlDeliveryWeeks.get(0)).intValue();
		int year = deliveryYearWeek / 100;
		int week = deliveryYearWeek - (year * 100);

		// Check if the first SDL week and the last collected week are consecutive
		deliveryYearWeek = ((Integer) weeksPerYear.get(weeksPerYear.size() - 1)).intValue();
		// Year-weeks are stored as YYYYWW, so 201052 splits into year 2010 and week 52 by integer
		// division and remainder by 100.
		boolean b = ABSServerUtils.areWeeksConsecutive(year, week, deliveryYearWeek/100, deliveryYearWeek - (deliveryYearWeek/100 * 100));
		if (b)
			return true;

		// Check if the last SDL week and the first collected week are consecutive
		deliveryYearWeek = ((Integer) sdlDeliveryWeeks.get(sdlDeliveryWeeks.size()-1)).intValue();
		year = deliveryYearWeek / 100;
		week = deliveryYearWeek - (year * 100);

		deliveryYearWeek = ((Integer) weeksPerYear.get(0)).intValue();
		b = ABSServerUtils.areWeeksConsecutive(year, week, deliveryYearWeek/100, deliveryYearWeek - (deliveryYearWeek/100 * 100));
		if (b)
			return true;

		return false;
	}

	/**
	 * Subtract the previously invoiced quantities per cost center per week per product variant
	 * from the lines to be invoiced.
	 *
	 * justAdditions: negative quantities are set to zero
	 *
	 * fromCorrections: the already invoiced quantities are added instead of subtracted
	 */
	protected ArrayList subtractInvoiceQuantities(boolean justAdditions, ArrayList invLinesToBeInvoiced,
			ArrayList invLinesAlreadyInvoiced, boolean fromCorrections, ArrayList standardDeliveryLines) {

		// This method empties invLinesAlreadyInvoiced and removes matched lines from
		// invLinesToBeInvoiced. It also changes the quantities of the cost center reports it
		// keeps. Callers must not reuse these lists.
		ArrayList invLinesCorrected = new ArrayList();
		CostCenterReport ccrAlreadyInvoiced;
		CostCenterReport ccrToBeInvoiced;
		double newQty;

		Iterator itAlreadyInvoiced = invLinesAlreadyInvoiced.iterator();
		while (itAlreadyInvoiced.hasNext()) {

			InvoiceLineProduct ilpAlreadyInvoiced = (InvoiceLineProduct) itAlreadyInvoiced.next();
			ccrAlreadyInvoiced = ilpAlreadyInvoiced.getAllCostCenterReportLines().get(0);

			// Looping through all the to be invoice lines
			boolean foundInToBeInvoiced = false;
			int index = 0;
			int indexForDeleting = -1;
			Iterator itToBeInvoiced = invLinesToBeInvoiced.iterator();
			while (!foundInToBeInvoiced && itToBeInvoiced.hasNext()) {

				InvoiceLineProduct ilpToBeInvoiced = (InvoiceLineProduct) itToBeInvoiced.next();
				ccrToBeInvoiced = ilpToBeInvoiced.getAllCostCenterReportLines().get(0);
				// A match needs the same variant, cost center and week, and either the same scheme
				// code, two null codes, or billing method 3, for which the scheme is ignored.
				if (ilpToBeInvoiced.getProduct().equals(ilpAlreadyInvoiced.getProduct()) &&
						ilpToBeInvoiced.getSizeDefinition().equals(ilpAlreadyInvoiced.getSizeDefinition()) &&
						ilpToBeInvoiced.getFinishingMethod().equals(ilpAlreadyInvoiced.getFinishingMethod()) &&
						((ilpToBeInvoiced.getDeliverySchemeCode() == null && ilpAlreadyInvoiced.getDeliverySchemeCode() == null) ||
								(ilpToBeInvoiced.getDeliverySchemeCode() != null && ilpAlreadyInvoiced.getDeliverySchemeCode() != null
										&&
										ilpToBeInvoiced.getDeliverySchemeCode().equals(ilpAlreadyInvoiced.getDeliverySchemeCode())) ||
										ilpToBeInvoiced.getBillingMethod() == 3) &&
										ccrAlreadyInvoiced.getCostCenter().equals(ccrToBeInvoiced.getCostCenter()) &&
										ccrAlreadyInvoiced.getYear() == ccrToBeInvoiced.getYear() &&
										ccrAlreadyInvoiced.getWeek() == ccrToBeInvoiced.getWeek()) {

					foundInToBeInvoiced = true;
					newQty = 0;
					if (fromCorrections)
						newQty = ccrToBeInvoiced.getQuantity() +
						ccrAlreadyInvoiced.getQuantity();
					else
						newQty = ccrToBeInvoiced.getQuantity() -
								ccrAlreadyInvoiced.getQuantity();
					if (justAdditions && newQty < 0)
						newQty = 0;

					if (newQty != 0) {
						ccrToBeInvoiced.setQuantity(newQty);

						// Use the old price of the already invoiced lines
						ilpToBeInvoiced.setPrice(ilpAlreadyInvoiced.getPrice());

						// Also use the old discount
						ilpToBeInvoiced.setDiscountPercentage(ilpAlreadyInvoiced.getDiscountPercentage());
						ilpToBeInvoiced.setAllCostCenterReportLines(new ArrayList<>());
						ilpToBeInvoiced.getAllCostCenterReportLines().add(ccrToBeInvoiced);
						invLinesCorrected.add(ilpToBeInvoiced);
					}

					// Remove this line from the to be invoiced lines array
					itToBeInvoiced.remove();

				} else if (ilpToBeInvoiced.getProduct().equals(ilpAlreadyInvoiced.getProduct()) &&
						ilpToBeInvoiced.getSizeDefinition().equals(ilpAlreadyInvoiced.getSizeDefinition()) &&
						ilpToBeInvoiced.getFinishingMethod().equals(ilpAlreadyInvoiced.getFinishingMethod()) &&
						ccrAlreadyInvoiced.getCostCenter().equals(ccrToBeInvoiced.getCostCenter()) &&
						ccrAlreadyInvoiced.getYear() == ccrToBeInvoiced.getYear() &&
						ccrAlreadyInvoiced.getWeek() == ccrToBeInvoiced.getWeek()) {

					// Same product, cost center and week but a different delivery scheme
					indexForDeleting = index;
				}
				index++;
			}

			// The current ilpAlreadyInvoiced doesn't exist in the to be invoiced lines:
			// a credit line with the previously invoiced quantity has to be generated.
			if (!foundInToBeInvoiced) {
				// No correction if an active SDL only changed its delivery scheme to one with the same
				// frequency and the same quantity
				boolean lineShouldNotBeCorrected = false;
				if (standardDeliveryLines != null && !standardDeliveryLines.isEmpty()) {

					StandardDeliveryLine sdl;
					Iterator it = standardDeliveryLines.iterator();

					while (!lineShouldNotBeCorrected && it.hasNext() &&
							ilpAlreadyInvoiced.getAllCostCenterReportLines() != null &&
							ilpAlreadyInvoiced.getAllCostCenterReportLines().get(0) != null) {

						sdl = (StandardDeliveryLine) it.next();
						// A scheme change to one with the same frequency and the same quantity for
						// an SDL active that week is not a real change. Both the old line and the
						// new one are dropped, so nothing is credited or billed.
						if (sdl.getDeliveryScheme() != null &&
								sdl.isActive(ABSDateUtils.getLastWeekDate(
										ilpAlreadyInvoiced.getAllCostCenterReportLines().get(0).getYear(),
										ilpAlreadyInvoiced.getAllCostCenterReportLines().get(0).getWeek()))
								&& sdl.getDeliveryScheme().getFrequency() == ilpAlreadyInvoiced.getDeliverySchemeFrequency()
								&& !sdl.getDeliveryScheme().getCode().equals(ilpAlreadyInvoiced.getDeliverySchemeCode())
								&& sdl.getFixedRentQuantity() == ilpAlreadyInvoiced.getAllCostCenterReportLines().get(0).getQuantity()) {
							lineShouldNotBeCorrected = true;
						}
					}
				}

				if (lineShouldNotBeCorrected) {
					itAlreadyInvoiced.remove();
					// Also remove the matching to be invoiced line with the other delivery scheme
					if (!invLinesToBeInvoiced.isEmpty() && indexForDeleting >= 0)
						invLinesToBeInvoiced.remove(indexForDeleting);
					continue;
				}

				// The previously invoiced week is no longer due, so a credit is made for the full
				// quantity. For example, 10 invoiced becomes -10, unless justAdditions clips it to
				// 0.
				newQty = 0 - ccrAlreadyInvoiced.getQuantity();

				if (justAdditions && newQty < 0)
					newQty = 0;

				if (newQty != 0) {
					ccrAlreadyInvoiced.setQuantity(newQty);
					ilpAlreadyInvoiced.setAllCostCenterReportLines(new ArrayList<>());
					ilpAlreadyInvoiced.getAllCostCenterReportLines().add(ccrAlreadyInvoiced);
					invLinesCorrected.add(ilpAlreadyInvoiced);
				}
			}
			// Remove the already invoiced line -> it has been dealt with in the previous steps
			itAlreadyInvoiced.remove();
		}

		// Add all the remaining lines (new added lines)
		invLinesCorrected.addAll(invLinesToBeInvoiced);

		return invLinesCorrected;
	}

	// -------------------------------------------------------------
	// Compresses the lines into invoice lines of consecutive weeks
	// with the same delivery scheme
	// -------------------------------------------------------------
	protected void compressAndCreateInvoiceLines(InvoiceHeader invoiceHeader,
			ProductListPerCustomer plpc, ArrayList invoiceLines, HashMap allActiveRENTPriceListsPerDate) throws ServerArchipelException {

		// First sort the invoice lines
		Collections.sort(invoiceLines, new InvoiceLineDSC_WEEKSComparator());
		CostCenterReport ccr;
		InvoiceLineProduct ilp;
		String previousDeliverySchemeCode = null;
		int previousFrequency = 0;
		ArrayList costCenterReportLines = new ArrayList();

		double price = 0;
		double discount = 0;
		boolean hasUnderUse = settingsAndModules.hasUnderUseModule();
		boolean isNETPRICEONINVOICE = settingsAndModules.isNETPRICEONINVOICE();

		Iterator it = invoiceLines.iterator();
		while (it.hasNext()) {

			ilp = (InvoiceLineProduct) it.next();
			ccr = ilp.getAllCostCenterReportLines().get(0);

			// Create a separate invoice line for every different delivery scheme
			if (!costCenterReportLines.isEmpty() &&
					((previousDeliverySchemeCode == null && ilp.getDeliverySchemeCode() != null) ||
							(previousDeliverySchemeCode != null && ilp.getDeliverySchemeCode() != null
							&& !previousDeliverySchemeCode.equals(ilp.getDeliverySchemeCode())))) {

				// Create the invoice line from all the previous consecutive added costcenterreport lines
				if (price == -999) {
					if (plpc.isRentPriceFrequency()) {
						GenericPrice gPrice = pdPrices.findChangesPerWeekPrice(
								plpc.getRentType(hasUnderUse), previousFrequency,
								invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(),
								plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
								invoiceHeader.getEndDate(), false, false, false);
						price = (gPrice == null ? -999 : gPrice.getPrice());

					} else {
						HashMap allActiveRENTPricesPerDate = new HashMap();
						if (allActiveRENTPriceListsPerDate != null)
							invoiceLineUtilityBean.buildPricesPerDate(settingsAndModules, invoiceHeader.getInvoiceFrequency().getID(),
									plpc, invoiceHeader, 2,
									allActiveRENTPriceListsPerDate, allActiveRENTPricesPerDate, custInvGen.getInvoiceEntities().isDirectInvoiceAllServices());
						// The price comes from the PLPC's current price. The prices-per-date map
						// is built and then discarded.
						price = plpc.getCurrentPriceValue(2);
						allActiveRENTPricesPerDate.clear();
						allActiveRENTPricesPerDate = null;
					}

					// Display price = net price
					if (isNETPRICEONINVOICE && price != -999) {
						// Mind the price can also be -999 => calculation makes no sense in this case!
						price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
						discount = 0;
					}
				}

				createInvoiceLineConsecutiveWeeks(invoiceHeader, costCenterReportLines, price, discount,
						plpc, previousDeliverySchemeCode, 8);
				costCenterReportLines = new ArrayList();
			}

			// Take the price and discount of the current line
			price = ilp.getPrice();
			discount = ilp.getDiscountPercentage();

			// Only lines with a quantity are added to the costcenterreport
			if (ccr.getQuantity() != 0) {

				ccrp.insertOrUpdateCostCenterReport(costCenterReportLines, ccr.getCostCenter(), ccr.getYear(), ccr.getWeek(),
						ccr.getQuantity(), true);
			}
			previousDeliverySchemeCode = ilp.getDeliverySchemeCode();
			previousFrequency = ilp.getDeliverySchemeFrequency();
		}

		// Create the invoice line for the last costcenterreports
		if (!costCenterReportLines.isEmpty()) {

			if (price == -999) {

				if (plpc.isRentPriceFrequency()) {
					GenericPrice gPrice = pdPrices.findChangesPerWeekPrice(
							plpc.getRentType(hasUnderUse), previousFrequency, invoiceHeader.getCustomer().getID(),
							plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),
							plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate(), false, false, false);
					price = (gPrice == null ? -999 : gPrice.getPrice());

				} else {
					HashMap allActiveRENTPricesPerDate = new HashMap();
					if (allActiveRENTPriceListsPerDate != null)
						invoiceLineUtilityBean.buildPricesPerDate(settingsAndModules, invoiceHeader.getInvoiceFrequency().getID(),
								plpc, invoiceHeader, 2,
								allActiveRENTPriceListsPerDate, allActiveRENTPricesPerDate, custInvGen.getInvoiceEntities().isDirectInvoiceAllServices());
					price = plpc.getCurrentPriceValue(2);
					allActiveRENTPricesPerDate.clear();
					allActiveRENTPricesPerDate = null;
				}

				// Display price = net price
				if (isNETPRICEONINVOICE && price != -999) {
					// Mind the price can also be -999 => calculation makes no sense in this case!
					price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
					discount = 0;
				}
			}

			createInvoiceLineConsecutiveWeeks(invoiceHeader, costCenterReportLines,
					price, discount,
					plpc, previousDeliverySchemeCode, 8);
		}
	}

	// ----------------------------------------------------------------------
	// Find an invoice line with the same product, size definition, finishing
	// method, delivery scheme, cost center, year and week
	// ----------------------------------------------------------------------
	protected InvoiceLineProduct getInvoiceLineFromArray(InvoiceLineProduct ilp, ArrayList invLines) {

		InvoiceLineProduct ilpx;
		CostCenterReport ccr;
		CostCenterReport ccrx;
		ccr = ilp.getAllCostCenterReportLines().get(0);

		Iterator it = invLines.iterator();
		while (it.hasNext()) {
			ilpx = (InvoiceLineProduct) it.next();
			ccrx = ilpx.getAllCostCenterReportLines().get(0);

			if (ilpx.getProduct().equals(ilp.getProduct()) &&
					ilpx.getSizeDefinition().equals(ilp.getSizeDefinition()) &&
					ilpx.getFinishingMethod().equals(ilp.getFinishingMethod()) &&
					((ilpx.getDeliverySchemeCode() == null && ilp.getDeliverySchemeCode() == null) ||
							(ilpx.getDeliverySchemeCode() != null &&
							ilp.getDeliverySchemeCode() != null &&
							ilpx.getDeliverySchemeCode().equals(ilp.getDeliverySchemeCode()))) &&
							ccr.getCostCenter().equals(ccrx.getCostCenter()) &&
							ccr.getYear() == ccrx.getYear() && ccr.getWeek() == ccrx.getWeek()) {

				return ilpx;
			}
		}
		return null;
	}

	// ----------------------------------------------------------------------
	// Rent in Advance invoice line: merge into an existing in advance line
	// with the same product, delivery scheme, weeks and price, or create a
	// new one
	// ----------------------------------------------------------------------
	protected void createOrUpdateRENTInAdvanceInvoiceLineFromSDL(InvoiceHeader invoiceHeader,
			ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines, ArrayList additionInvoiceLines,
			double priceNoMatterFrequency, double discount, ProductListPerCustomer plpc, ArrayList weeksPerYear,
			DeliveryScheme previousDeliveryScheme, List<PriceListPerCustomer> priceLists) throws ServerArchipelException {

		double price;
		// The code starts as "" rather than null when there is no scheme, so the null-code branch
		// of the merge check below never matches such lines.
		String previousDeliverySchemeCode = "";
		int frequency = 0;

		if (previousDeliveryScheme != null) {
			previousDeliverySchemeCode = previousDeliveryScheme.getCode();
			frequency = previousDeliveryScheme.getFrequency();
		}

		price = priceNoMatterFrequency;
		boolean hasUnderUse = settingsAndModules.hasUnderUseModule();

		if (plpc.isRentPriceFrequency()) {

			// Get the price for the delivery scheme frequency
			GenericPrice gPrice = pdPrices.findChangesPerWeekPrice(
					plpc.getRentType(hasUnderUse), frequency, invoiceHeader.getCustomer().getID(),
					plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
					// If the product variant becomes active after the invoice end date,
					// use the next period end date to fetch the price.
					(plpc.getDateActive() != null && ABSDateUtils.compareSQLDates(plpc.getDateActive(), invoiceHeader.getEndDate()) > 0 ?
							invoiceHeader.getNextPeriodEndDate() : invoiceHeader.getEndDate()),
					false, false, false);

			price = gPrice == null ? -999 : gPrice.getPrice();
			custInvGen.writeDebugMessage(4, "Frequency=" + frequency + ", date=" + invoiceHeader.getEndDate() + ", Price=" + price);
		}

		// Take the price from the first price list which has one
		int inAdvancePriceDate = settingsAndModules.getInAdvancePriceDate();
		// With in advance price date setting 1, price lists are tried one by one. The first one
		// that gives a price wins, and the earlier price is kept if none does.
		if (inAdvancePriceDate == 1) {
			for (PriceListPerCustomer pr : priceLists) {
				ArrayList ar = new ArrayList();
				ar.add(pr);
				double priceInAdv = getRentPriceAtDate(plpc, invoiceHeader, ar, frequency);
				if (priceInAdv != -999) {
					price = priceInAdv;
					break;
				}
			}
		} else if (settingsAndModules.isInvoiceFuturePrice()) {
			// Otherwise, with future prices enabled, the future price replaces the price found
			// above and may be -999.
			price = getRentPriceInFuture(plpc, invoiceHeader, priceLists, frequency);
		}

		// Display price = net price
		boolean isNETPRICEONINVOICE = settingsAndModules.isNETPRICEONINVOICE();
		if (isNETPRICEONINVOICE && price != -999) {
			// Mind the price can also be -999 => calculation makes no sense in this case!
			price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
			discount = 0;
		}

		double coef = invoiceLineUtilityBean.getCoefficientCalculationForRent(invoiceHeader, plpc);

		// If an in advance invoice line (subtype 7) already exists for the same product + sizeDefinition +
		// finishingMethod + delivery scheme + weeks + price, the cost center overviews are merged
		// and the quantity + amount are adjusted
		if (invoiceHeader.getInvoiceLines() != null) {
			InvoiceLine crtInvLine;
			Iterator it = invoiceHeader.getInvoiceLines().iterator();
			while (it.hasNext()) {
				crtInvLine = (InvoiceLine) it.next();
				if (crtInvLine.getInvoiceLineType().getType() == 1 &&
						crtInvLine.getInvoiceLineSubType() == 7L &&
						((InvoiceLineProduct) crtInvLine).getProduct().equals(plpc.getProduct()) &&
						((InvoiceLineProduct) crtInvLine).getSizeDefinition().equals(plpc.getSizeDefinition()) &&
						((InvoiceLineProduct) crtInvLine).getFinishingMethod().equals(plpc.getFinishingMethod()) &&
						((((InvoiceLineProduct) crtInvLine).getDeliverySchemeCode() == null && previousDeliverySchemeCode == null)
						|| (((InvoiceLineProduct) crtInvLine).getDeliverySchemeCode() != null && previousDeliverySchemeCode != null &&
						((InvoiceLineProduct) crtInvLine).getDeliverySchemeCode().equals(previousDeliverySchemeCode))) &&
						((InvoiceLineProduct) crtInvLine).getWeeksOfYear().containsAll(weeksPerYear) &&
						weeksPerYear.containsAll(((InvoiceLineProduct) crtInvLine).getWeeksOfYear()) &&
						// Only merge lines with the same price
						crtInvLine.getPrice() == price) {

					// Merge the costcenterinvoice lines, costcenterreport lines and invoice line additions
					mergeCostCenterInvoiceLines(crtInvLine.getAllCostCenterInvoiceLines(), costCenterInvoiceLines);
					mergeCostCenterReportLines(crtInvLine.getAllCostCenterReportLines(), costCenterReportLines);

					mergeInvoiceLineAdditions(crtInvLine.getAllInvoiceLineAdditions(), additionInvoiceLines);

					// After the merge, the quantity and amount are recalculated from the combined
					// cost center data, not added up.
					double quantity = ccrp.processCostCenterReport(crtInvLine.getAllCostCenterReportLines(), price, discount,
							invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, true, plpc.getFinishingMethod().getPriceFactor(), coef);

					double amount = ccil.processCostCenterInvoice(crtInvLine.getAllCostCenterInvoiceLines(), price, discount,
							invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), coef);

					crtInvLine.setBilledQty(quantity);
					crtInvLine.setAmount(amount);
					if (invoiceHeader.getInvoiceFrequency().getID() == 112)
						crtInvLine.setContractCoefficient(coef);

					// Only merge with ONE
					return;
				}
			}
		}

		InvoiceLine invLine = createInvoiceLine(invoiceHeader, costCenterReportLines, costCenterInvoiceLines, additionInvoiceLines, price,
				discount, plpc, previousDeliverySchemeCode, 7);
		if (invLine != null) {
			((InvoiceLineProduct) invLine).setWeeksOfYear(weeksPerYear);
			if (invoiceHeader.getInvoiceFrequency().getID() == 112)
				invLine.setContractCoefficient(coef);
		}
	}

	// -------------------------------------------------------------
	// Create the invoice lines from the costcenterreport
	// -------------------------------------------------------------
	protected void createInvoiceLineConsecutiveWeeks(InvoiceHeader invoiceHeader,
			ArrayList costCenterReportLines, double price, double discount,
			ProductListPerCustomer plpc, String deliverySchemeCode, int subType) throws ServerArchipelException {

		if (costCenterReportLines == null || costCenterReportLines.isEmpty()) {

			return;
		}

		int year;
		int week;
		int previousYear = 0;
		int previousWeek = 0;

		CostCenterReport costReportInfo;

		ArrayList costCenterReportLinesCW = new ArrayList();
		ArrayList costCenterInvoiceLinesCW = new ArrayList();
		ArrayList additionInvoiceLinesCW = new ArrayList();

		// Create a new invoice line for nonconsecutive weeks
		Iterator it = costCenterReportLines.iterator();
		// A new line is started at each gap in the week sequence. This relies on the reports being
		// in week order, which the sort in compressAndCreateInvoiceLines ensures.
		while (it.hasNext()) {

			costReportInfo = (CostCenterReport) it.next();
			year = costReportInfo.getYear();
			week = costReportInfo.getWeek();

			// Week not consecutive => create the invoice line for the previous weeks
			if (!ABSServerUtils.areWeeksConsecutive(previousYear, previousWeek, year, week)) {

				if (!costCenterReportLinesCW.isEmpty()) {

					createInvoiceLine(invoiceHeader, costCenterReportLinesCW,
							costCenterInvoiceLinesCW, additionInvoiceLinesCW, price, discount, plpc,
							deliverySchemeCode, subType);
				}

				costCenterReportLinesCW = new ArrayList();
				costCenterInvoiceLinesCW = new ArrayList();
				additionInvoiceLinesCW = new ArrayList();
			}

			costCenterReportLinesCW.add(costReportInfo);

			// Update also the costcenterinvoice information
			ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLinesCW, costReportInfo.getCostCenter(),
					costReportInfo.getQuantity(), costReportInfo.getAmount());

			invoiceLineRentUtilityBean.insertOrUpdateInvoiceLineAddition(
					additionInvoiceLinesCW, null, year, week, costReportInfo.getQuantity(), 1, false);
			previousYear = year;
			previousWeek = week;
		}

		// Create invoice line for the last consecutive weeks
		if (!costCenterReportLinesCW.isEmpty()) {

			createInvoiceLine(invoiceHeader, costCenterReportLinesCW, costCenterInvoiceLinesCW,
					additionInvoiceLinesCW, price, discount, plpc, deliverySchemeCode, subType);
		}
	}

	protected void mergeCostCenterReportLines(List costCenterReportLines_To, List costCenterReportLines_From) {

		Iterator it = costCenterReportLines_From.iterator();
		CostCenterReport ccr;
		while (it.hasNext()) {
			ccr = (CostCenterReport) it.next();
			ccrp.insertOrUpdateCostCenterReport(costCenterReportLines_To, ccr.getCostCenter(),
					ccr.getYear(), ccr.getWeek(), ccr.getQuantity(), ccr.getAmount());
		}
	}

	protected void mergeCostCenterInvoiceLines(List costCenterInvoiceLines_To, List costCenterInvoiceLines_From) {

		Iterator it = costCenterInvoiceLines_From.iterator();
		CostCenterInvoiceLine cciline;
		while (it.hasNext()) {

			cciline = (CostCenterInvoiceLine) it.next();
			ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines_To, cciline.getCostCenter(),
					cciline.getQuantity(), cciline.getAmount(), 0, false);
		}
	}

	protected void mergeInvoiceLineAdditions(List invoiceLineAdditions_To, List invoiceLineAdditions_From) {

		Iterator it = invoiceLineAdditions_From.iterator();
		InvoiceLineAddition ila;
		while (it.hasNext()) {
			ila = (InvoiceLineAddition) it.next();
			invoiceLineRentUtilityBean.insertOrUpdateInvoiceLineAddition(invoiceLineAdditions_To, ila.getWearerEmployment(),
					ila.getYear(), ila.getWeek(), ila.getQuantity(), ila.getSequenceNumber(), false);
		}
	}

	protected InvoiceLine createInvoiceLine(InvoiceHeader invoiceHeader, ArrayList costCenterReportLines,
			ArrayList costCenterInvoiceLines, ArrayList additionInvoiceLines, double price, double discount,
			ProductListPerCustomer plpc, String deliverySchemeCode, int subType) throws ServerArchipelException {

		if (costCenterReportLines == null || costCenterReportLines.isEmpty()) {

			return null;
		}

		// Create the invoice line
		double quantity = ccrp.processCostCenterReport(
				costCenterReportLines, price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
				plpc.getFinishingMethod().getPriceFactor());
		double notRoundedAmount = 0d;
		if (price != -999) {

			notRoundedAmount = ccil.processCostCenterInvoice(costCenterInvoiceLines, price, discount,
					invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
					plpc.getFinishingMethod().getPriceFactor(), 1);
		}

		InvoiceLine invLine = createProductInvoiceLine(invoiceHeader, plpc.getProduct(),
				plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(),
				plpc.getBillingMethod(), plpc.getSoilCountMethod(),
				price, discount, quantity, 0, 0L, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc, 0, 0d);

		// Show frequency
		if (plpc.isRentPriceFrequency() && price == -999) {
			PDDeliveryScheme pdDeliveryScheme = Main.getBean(PDDeliveryScheme.class);
			int frequency = pdDeliveryScheme.getDeliverySchemeFrequencyForCode(deliverySchemeCode);
			// Without a price, the remark shows the frequency of the scheme so the line can be
			// explained.
			invLine.setRemark(res.getString(" proxyPL_Message4") + ": " + frequency);
		}

		invLine.setInvoiceLineSubType(subType);
		((InvoiceLineProduct) invLine).setDeliverySchemeCode(deliverySchemeCode);
		invLine.setAllCostCenterReportLines(costCenterReportLines);
		invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
		invLine.setAllInvoiceLineAdditions(additionInvoiceLines);

		return invLine;
	}

}
