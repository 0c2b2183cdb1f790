/*
 * Helps build rent invoice lines. It decides whether a standard delivery line bills rent in a
 * given week, builds the sorted week-end dates at which rent and replacement price lists are
 * looked up, and groups delivered packing-note quantities by week-end price, cost center and
 * delivery scheme. It also finds the last status quo weeks, works out the correction period and
 * merges quantities into invoice line additions. Callers fill caller-owned per-date price list
 * maps through constructPriceListsAndDiscountsAtWeekEnds, then call constructPricesPerPLPC to turn
 * those lists into per-date prices, which getPriceAtWeekend reads. Per-instance state is the two
 * delivered-amount maps, which getDeliveredAmtIncludingNoCharge adds to across calls, and
 * useReferenceSQItems, which determineLastRunSQDates sets.
 */
package obvatia.bl.invgen.line.rent;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CostCenterHistInvData;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineAddition;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DiscountListPerCustomer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.SeasonWeek;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteLinePerDelScheme;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.bl.garment.SQMatInCirculation;
import obvatia.bl.garment.SQSetInCirculation;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.invgen.InvoiceEntities;
import obvatia.bl.invgen.InvoiceGenerationException;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.cust.InvoiceSettingAndModulesReader;
import obvatia.bl.invgen.line.InvoiceLineUtilityBean;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.dal.billing.PDCostCenterHistInvData;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDNonBusinessDay;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.garment.PDStatusQuoHeader;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes the Spring container create a new instance for each request for this bean,
 * so the accumulated maps and flags below belong to that one instance rather than to a shared
 * singleton.
 */
@Service
@Scope("prototype")
public class InvoiceLineRentUtilityBean {

    /**
     * getCoefficientBasedOnSS compares the coefficient calculation setting against this value;
     * when they are equal it returns COEFFICIENT_1 instead of the coefficient it was given.
     */
    public static final int COEFFICIENT_APPLIED_ON_PRICE = 0;
    public static final int COEFFICIENT_1 = 1;
    public static final double COEFFICIENT_MONTHLY = 4.33;

    /**
     * Data access object for delivery variations, read only by getDeliveryVariationForBillingLoan,
     * which passes it the collected packing note line ids.
     */
    private PDDeliveryVariations pdDeliveryVariation;

    /**
     * Invoice line access, used by retrieveAlreadyBilledQtyPerWeek to read cumulated invoice line
     * info for the customer up to the invoice date.
     */
    private PDInvoiceLine pdInvoiceLine;
    /**
     * Invoice header access, used by getPreviousIHsInAdvanceToCorrect to fetch invoices already
     * generated for the previous header's next period.
     */
    private PDInvoiceHeader pdInvoiceHeader;

    /**
     * Status quo header access, queried by determineLastRunSQDates and determineLastRunSQSet for
     * the last status quo of a given type within a date range.
     */
    private PDStatusQuoHeader pdStatusQuoHeader;

    /**
     * Plant process access; determineLastRunSQDates asks it whether a process is defined for the
     * invoice business unit's plant on monthly invoices.
     */
    private PDPlantProcess pdPlantProcess;

    private PDCostCenterHistInvData pdCostCenterHistInvData;

    /**
     * Delivery scheme access; calculateDeliveries loads all of the customer's schemes through it
     * and treats each element as a CustomerDeliverySchemePerWeek.
     */
    private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;

    /**
     * Non-business day access, shared by completeNonBusinessDays, retrieveRetFactor,
     * calculateDeliveries and the gap check in calculateStartEndDateCorrection.
     */
    private PDNonBusinessDay pdNonBusinessDay;

    /**
     * Package-visible flag that stays false until determineLastRunSQDates runs, which sets it on
     * every call from the monthly-frequency plant process check; isUseReferenceSQItems exposes it.
     */
    boolean useReferenceSQItems;

    /**
     * When false, getPreviousIHsInAdvanceToCorrect passes -1 instead of the invoice business unit
     * id, so the business unit is not used to narrow the search.
     */
    private boolean checkInvoicedBU;

    // This hashtable contains for each price (Double) a map of
    // cost center to the amount delivered (including No Charge) for the specific price;
    // (HashMap<Double, HashMap<CostCenter, delivered amount including No Charge>>
    protected HashMap deliveredAmtIncludingNoChargePerPrice;

    // This hashtable contains per price an additional hashtable that contains the delivered amount including no charge per delivery scheme
    //  ( <Double, HashMap<DeliveryScheme, deliveredAmtIncludingNoCharge>
    protected HashMap deliveredAmtPerDelSchemePerPrice;

    /**
     * Exposed only through isCalculateAmount and setCalculateAmount; no method shown here reads
     * it, and it starts as true.
     */
    boolean calculateAmount = true;

    /**
     * Returns true only when every gate passes in order: the SDL is active on the date or the
     * invoiceInactiveCPLProducts setting is non-zero; when checkDeliveryScheme is set, the SDL has
     * a scheme that is active on the date; none of its week, year-week or date stops is flagged as
     * a rent stop; and, when checkSeason is set and a season exists, the date's week number is one
     * of the season's weeks. For example, with checkSeason on, a date in week 23 and season weeks
     * 22 and 23 return true, while season week 24 alone returns false.
     */
    protected boolean shouldBillRentFromSDL(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, final StandardDeliveryLine sdl, Date date, boolean checkDeliveryScheme, boolean checkSeason) {
        if (sdl.isActive(date) || customerInvoiceGenerator.getSettingOrModule().getInvoiceInactiveCPLProducts() != 0) {
            if (!checkDeliveryScheme || (sdl.getDeliveryScheme() != null && Main.getBean(DeliverySchemeProcedures.class).isDeliverySchemeActive(sdl.getDeliveryScheme(), date))) {
                // A stop record that exists but is not flagged as a rent stop does not block
                // billing; only the rent-stop flag of each stop kind matters.
                TemporaryDeliveryStop tdsWeek = sdl.getWeekStop(date);
                if (tdsWeek == null || !tdsWeek.isTempRentStopWeek()) {
                    TemporaryDeliveryStop tdsYearWeek = sdl.getYearWeekStop(date);
                    if (tdsYearWeek == null || !tdsYearWeek.isTempRentStopYearWeek()) {
                        TemporaryDeliveryStop tdsDateStop = sdl.getDateStop(date);
                        if (tdsDateStop == null || !tdsDateStop.isTempStopRentForDate()) {
                            // A missing season, or checkSeason off, means billable every week;
                            // checking stops first ensures that a season match never overrides a
                            // rent stop.
                            if (!checkSeason || sdl.getSeason() == null) {
                                return true;
                            }
                            // A season that exists but lists no weeks is treated as never
                            // billable, which is the opposite of having no season at all.
                            if (sdl.getSeason().getAllWeeks() == null || sdl.getSeason().getAllWeeks().isEmpty()) {
                                return false;
                            }
                            // Only the week number is compared, not the year, so a season week
                            // matches the same week number in any year.
                            int week = ABSDateUtils.getWeekNumber(date);
                            Iterator<?> it = sdl.getSeason().getAllWeeks().iterator();
                            SeasonWeek sw = null;
                            while (it.hasNext()) {
                                sw = (SeasonWeek)it.next();
                                if (sw.getWeekNumber() == week) {
                                    return true;
                                }
                            }
                            return false;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sums the delivered amounts looked up for each SDL's delivery scheme and distribution point.
     * The map is keyed by the string "schemeId*distributionPointId", so scheme 12 at distribution
     * point 7 reads the key "12*7". SDLs without a scheme, or with no entry in the map, add
     * nothing, and null or empty inputs give 0. With skipDate set, the element after each read one
     * is consumed unread, so only positions 0, 2, 4 and so on are cast to StandardDeliveryLine and
     * counted.
     */
    protected int calculateDeliveredAmount(ArrayList<?> sdlLines, HashMap<?, ?> delAmountsPerScheme, boolean skipDate) {
        if (sdlLines == null || sdlLines.isEmpty() || delAmountsPerScheme == null || delAmountsPerScheme.isEmpty()) {
            return 0;
        }
        int amount = 0;
        Iterator<?> it = sdlLines.iterator();
        while (it.hasNext()) {
            StandardDeliveryLine sdl = (StandardDeliveryLine)it.next();
            // Without skipDate every element must be a StandardDeliveryLine because each one is
            // cast. With skipDate the odd positions are skipped without being cast.
            if (skipDate && it.hasNext()) {
                it.next();
            }
            if (sdl.getDeliveryScheme() != null) {
                Integer val = (Integer)delAmountsPerScheme.get(sdl.getDeliveryScheme().getID() + "*" + sdl.getProductListPerDistrPoint().getDistributionPoint().getID());
                if (val != null) {
                    amount += val.intValue();
                }
            }
        }
        return amount;
    }

    // Sums the fixed rent quantity of all SDLs that should be billed for rent on the given date
    public int calculateRentQtyFromSDL(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, Date date, ArrayList<?> sdlines) {
        // Passes checkDeliveryScheme true and checkSeason false to shouldBillRentFromSDL, so an
        // SDL without a delivery scheme never counts, and seasons are ignored. For example, SDLs
        // with fixed rent 5, 3 and 2, where the second has a rent stop that week, give 7.
        if (sdlines == null || sdlines.isEmpty()) {
            return 0;
        }
        Iterator<?> it = sdlines.iterator();
        int qty = 0;
        while (it.hasNext()) {
            StandardDeliveryLine sdl = (StandardDeliveryLine)it.next();
            if (shouldBillRentFromSDL(customerInvoiceGenerator, sdl, date, true, false)) {
                qty += sdl.getFixedRentQuantity();
            }
        }
        return qty;
    }

    /**
     * Returns the delivery scheme code of the first SDL, in list order, that is active on the date
     * and has a scheme, or null. Unlike isDelivered, it does not check whether that scheme itself
     * is active on the date.
     */
    protected String calculateDelSchemeFromSDL(Date date, ArrayList<?> sdlines) {
        if (sdlines == null || sdlines.isEmpty()) {
            return null;
        }
        Iterator<?> it = sdlines.iterator();
        while (it.hasNext()) {
            StandardDeliveryLine sdl = (StandardDeliveryLine)it.next();
            if (sdl.isActive(date)) {
                if (sdl.getDeliveryScheme() != null) {
                    return sdl.getDeliveryScheme().getCode();
                }
            }
        }
        return null;
    }

    /**
     * True as soon as one SDL is active on the date and either has no delivery scheme or has a
     * scheme active on that date. An active SDL whose scheme is inactive is passed over and the
     * search goes on.
     */
    protected boolean isDelivered(Date date, ArrayList<?> sdlines) {
        if (sdlines == null || sdlines.isEmpty()) {
            return false;
        }
        Iterator<?> it = sdlines.iterator();
        while (it.hasNext()) {
            StandardDeliveryLine sdl = (StandardDeliveryLine)it.next();
            if (sdl.isActive(date) && sdl.getDeliveryScheme() != null && Main.getBean(DeliverySchemeProcedures.class).isDeliverySchemeActive(sdl.getDeliveryScheme(), date)) {
                return true;
            } else if (sdl.isActive(date) && sdl.getDeliveryScheme() == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * First builds the sorted week-end dates from the subscriptions flag, toDate, helper dates,
     * delivery notes and PLPC activation dates. It then fills the two caller-owned maps with the
     * price lists active at each of those dates. No discount handling happens here;
     * getDiscountLists provides those lists separately.
     */
    public void constructPriceListsAndDiscountsAtWeekEnds(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities, boolean forCompanyLLG, ArrayList<Date> helperDates, ArrayList<ProductListPerCustomer> plpcLines, Date toDate,
                                                                                                                                                                                                                                     boolean directInvoiceAllServices, HashMap<Date, List<?>> allActiveRENTPriceListsPerDate, HashMap<Date, List<?>> allActiveREPLACEPriceListsPerDate, ArrayList<?> deliveryNotes, boolean rentInvoiceSubscriptions,
                                                                                                                                                                                                                                     List<PriceListPerCustomer> replacementPriceLists, List<PriceListPerCustomer> priceLists) throws ServerArchipelException {
        ArrayList<Date> weekEndsForPriceDetermination = retrieveWeekEndsForPriceDetermination(rentInvoiceSubscriptions, toDate, helperDates, deliveryNotes, invoiceHeader, directInvoiceAllServices, forCompanyLLG, plpcLines);
        getAllActiveRentReplacementPRicesForRent(customerInvoiceGenerator, invoiceHeader, invoiceEntities, directInvoiceAllServices, priceLists, replacementPriceLists, weekEndsForPriceDetermination, allActiveRENTPriceListsPerDate, allActiveREPLACEPriceListsPerDate,
            deliveryNotes);
    }

    /**
     * Discount lists for the customer active on the invoice end date, asked for with list kind 2,
     * the same kind used below for rent prices.
     */
    public List<DiscountListPerCustomer> getDiscountLists(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        return Main.getBean(PricesPDHelper.class).getAllActivePriceLists(invoiceHeader.getCustomer(), 2, invoiceHeader.getEndDate(), DiscountListPerCustomer.class);
    }

    /**
     * Uses the next period end date when the header has one, so the lists also cover the next
     * period; otherwise it falls back to the invoice end date.
     */
    public List<PriceListPerCustomer> getPriceLists(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        return Main.getBean(PricesPDHelper.class).getAllActivePriceLists(invoiceHeader.getCustomer(), 2, invoiceHeader.getNextPeriodEndDate() != null ? invoiceHeader.getNextPeriodEndDate() : invoiceHeader.getEndDate(), PriceListPerCustomer.class);
    }

    /**
     * Returns null when the frequency id is 0 (the code's direct invoicing without frequency) and
     * not all services are invoiced directly, so callers must accept a null list. Otherwise it
     * returns the kind 3 lists active on the end date, the kind used below for replacement prices.
     */
    public List<PriceListPerCustomer> getReplacementPriceLists(InvoiceHeader invoiceHeader, boolean directInvoiceAllServices) throws ServerArchipelException {
        if (invoiceHeader.getInvoiceFrequency().getID() == 0 && !directInvoiceAllServices) {
            return null;
        } else {
            return Main.getBean(PricesPDHelper.class).getAllActivePriceLists(invoiceHeader.getCustomer(), 3, invoiceHeader.getEndDate(), PriceListPerCustomer.class);
        }
    }

    /**
     * Returns the helper dates strictly after the correction cutoff, and as a side effect stores
     * that cutoff in invoiceEntities. Nothing is computed, and an empty list is returned, unless
     * the header has a next period start date. If the cutoff is not before the header end date, no
     * dates are kept either.
     */
    public ArrayList<Date> constructCorrectionHelperDates(InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities, ArrayList currHelperDates) {
        ArrayList<Date> corrHelperDates = new ArrayList<Date>();
        // correction cutoffdate
        if (invoiceHeader.getNextPeriodStartDate() != null) {
            // A previous header without a next period supplies its end date as the cutoff. A first
            // invoice ends up with the current header's end date. A previous header that has a
            // next period leaves any cutoff already held in invoiceEntities unchanged.
            InvoiceHeader previousIH = invoiceEntities.getPreviousIH();
            // end date previous IH is cut off date for correction lines //
            if (previousIH != null && previousIH.getNextPeriodStartDate() == null) {
                invoiceEntities.setEndDateCorrections(previousIH.getEndDate());

            }

            // first invoice //
            if (previousIH == null) {
                invoiceEntities.setEndDateCorrections(invoiceHeader.getStartDate());
            }
            if (previousIH == null && invoiceHeader.getNextPeriodStartDate() != null) {
                invoiceEntities.setEndDateCorrections(invoiceHeader.getEndDate());

            }
            // Example in day numbers: cutoff day 10, end day 28, helper days 5, 12 and 19 give 12
            // and 19. With a cutoff equal to the end date the result stays empty.
            if (ABSDateUtils.compareSQLDates(invoiceEntities.getEndDateCorrections(), invoiceHeader.getEndDate()) < 0) {
                if (currHelperDates != null) {
                    Iterator itcurrhd = currHelperDates.iterator();
                    Date cDate = null;
                    while (itcurrhd.hasNext()) {
                        cDate = (java.sql.Date)itcurrhd.next();
                        if (ABSDateUtils.compareSQLDates(invoiceEntities.getEndDateCorrections(), cDate) < 0) {

                            corrHelperDates.add(cDate);
                        }
                    }
                }
            }
        }
        return corrHelperDates;
    }

    /**
     * Keeps, in their original order, the helper dates strictly later than cutOffDate, for example
     * cutoff day 10 with helper days 3, 10 and 17 gives only 17. Returns null rather than an empty
     * list when nothing qualifies, when the helper list is null or empty, or when the frequency id
     * is 0 without directInvoiceAllServices.
     */
    public ArrayList<Date> obtainFromHelperDatesOnlyDatesBiggerThanCutOffDate(InvoiceHeader invoiceHeader, boolean directInvoiceAllServices, Date cutOffDate, ArrayList helperDates) {
        ArrayList<Date> currHelperDates = null;
        if ((invoiceHeader.getInvoiceFrequency().getID() != 0 || directInvoiceAllServices) && helperDates != null && !helperDates.isEmpty()) {

            // Keep only the helper dates after the cut off date //
            Iterator itHelperDates = helperDates.iterator();
            while (itHelperDates.hasNext()) {
                Date myDate = (Date)itHelperDates.next();
                if (ABSDateUtils.compareSQLDates(cutOffDate, myDate) < 0) {
                    if (currHelperDates == null) {
                        currHelperDates = new ArrayList<Date>();
                    }
                    currHelperDates.add(myDate);
                }
            }
        }
        return currHelperDates;
    }

    /**
     * Passes the per-date price list maps to InvoiceLineUtilityBean.buildPricesPerDate, together
     * with the matching per-date price map it is to fill, using kind 3 for replacement and kind 2
     * for rent. A PLPC with merchandise type 2, billing method 1 and changes per week gets no
     * price building here. Only its discount is set.
     */
    public void constructPricesPerPLPC(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, final ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, boolean directInvoiceAllServices, List<DiscountListPerCustomer> discountLists, HashMap<Date, List<?>> allActiveRENTPriceListsPerDate,
                                                                                                                                                                               HashMap<Date, List<?>> allActiveREPLACEPriceListsPerDate, HashMap<Date, Double> allActiveRENTPricesPerDate, HashMap<Date, Double> allActiveREPLACEMENTPricesPerDate, boolean hasBDE) throws ServerArchipelException {
        InvoiceLineUtilityBean invoiceLineUtilityBean = Main.getBean(InvoiceLineUtilityBean.class);
        if (plpc.getProduct().getTypeOfMerchandise() != 2 || plpc.getBillingMethod() != 1 || !plpc.isChangesPerWeek()) {
            // Replacement prices are skipped for source method 5 and for frequency id 0 without
            // directInvoiceAllServices. The directInvoiceAllServices flag passed on comes from the
            // generator's invoice entities, not from this method's parameter.
            if (plpc.getSrcMethod() != 5 //
                && (invoiceHeader.getInvoiceFrequency().getID() != 0 || directInvoiceAllServices)) {
                // Get all REPLACEMENT prices from Price Lists
                invoiceLineUtilityBean.buildPricesPerDate(customerInvoiceGenerator.getSettingOrModule(), invoiceHeader.getInvoiceFrequency().getID(), plpc, invoiceHeader, 3, allActiveREPLACEPriceListsPerDate, allActiveREPLACEMENTPricesPerDate,
                    customerInvoiceGenerator.getInvoiceEntities().isDirectInvoiceAllServices());
            }
            // Rent prices are built under the same frequency rule, and also when the BDE module is
            // present even if the frequency id is 0.
            if (invoiceHeader.getInvoiceFrequency().getID() != 0 || directInvoiceAllServices || hasBDE) {
                // Get all RENT prices from Price Lists
                invoiceLineUtilityBean.buildPricesPerDate(customerInvoiceGenerator.getSettingOrModule(), invoiceHeader.getInvoiceFrequency().getID(), plpc, invoiceHeader, 2, allActiveRENTPriceListsPerDate, allActiveRENTPricesPerDate,
                    customerInvoiceGenerator.getInvoiceEntities().isDirectInvoiceAllServices());
            }
        }
        // Find discount for the endDate //
        plpc.setCurrentDiscount(2, Main.getBean(PricesPDHelper.class).findDiscount(2, discountLists, plpc, invoiceHeader.getEndDate()));
    }

    /**
     * Collects the delivery variations of the packing note lines that match
     * loan goods PLPCs billed with billing method 2 or 4.
     */
    public HashMap<String, List<DeliveryVariations>> getDeliveryVariationForBillingLoan(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, InvoiceHeader invoiceHeader, List<ProductListPerCustomer> plpcLines, List<PackingNote> deliveryNotes) throws ServerArchipelException {
        // Null delivery notes give null. Null is also returned when the RELATEDLOANBILLING module
        // is absent, when the invoice type is not 1, or when no packing note line matches.
        if (deliveryNotes == null) {
            return null;
        }

        HashMap<String, List<DeliveryVariations>> deliveryVariations = null;
        if (customerInvoiceGenerator.getSettingOrModule().hasModule(ABSModules.RELATEDLOANBILLING) //
            && invoiceHeader.getInvoiceType() == 1) {

            ArrayList<Long> packingNoteLines = new ArrayList<>();
            final List<ProductListPerCustomer> plpcLinesToProcess = plpcLines.stream() //
                .filter(plpc -> plpc.getProduct().getTypeOfMerchandise() == 1 //
                    && (plpc.getBillingMethod() == 2 || plpc.getBillingMethod() == 4)//
                ) //
                .collect(Collectors.toList());

            for (ProductListPerCustomer plpc : plpcLinesToProcess) {
                // Side effect: each selected PLPC gets its current price of kind 104, found for
                // the invoice end date, before its packing note lines are matched.
                plpc.setCurrentPrice(104, Main.getBean(PricesPDHelper.class).findPrice(104, plpc, invoiceHeader.getEndDate(), false));
                List<PackingNote> deliveryNotesToProcess = deliveryNotes.stream() //
                    .filter(pn -> pn.getAllPackingNoteLines() != null)//
                    .collect(Collectors.toList());

                for (PackingNote packingNote : deliveryNotesToProcess) {
                    // Packing notes delivered on a date when this PLPC is not active add no lines
                    // for it.
                    if (!plpc.isActive(packingNote.getDeliveryDate())) {
                        continue;
                    }

                    // Product, size and finishing method must all match exactly here, with no "*"
                    // size wildcard. A line matched by more than one PLPC has its id added once
                    // per match.
                    packingNoteLines.addAll(packingNote.getAllPackingNoteLines().stream() //
                        .filter(pnLine -> plpc.getProduct().getID() == pnLine.getProduct().getID() //
                            && plpc.getSizeDefinition().getID() == pnLine.getSizeDefinition().getID() //
                            && plpc.getFinishingMethod().getID() == pnLine.getFinishingMethod().getID()) //
                        .map(pnLine -> pnLine.getID()) //
                        .collect(Collectors.toList()) //
                    );
                }
            }

            // The delivery variations are loaded in one call for all collected line ids, and the
            // result is keyed by a String that the access object chooses.
            if (!packingNoteLines.isEmpty()) {
                deliveryVariations = pdDeliveryVariation.getAllForPackingNoteLine(packingNoteLines);
            }
        }
        return deliveryVariations;
    }

    /**
     * For one PLPC, sums the delivered amounts of matching packing note lines per cost center and
     * returns that map, or null when deliveryNotes is null. It also adds the same amounts into the
     * two instance maps, keyed by the rent price of each note's week end, so repeated calls for
     * several PLPCs build running totals. For example, two notes in a week priced 10.0 with
     * matching lines of 4 and 6 for cost center A return A→10 and add A→10 under key 10.0.
     */
    protected HashMap getDeliveredAmtIncludingNoCharge(ProductListPerCustomer plpc, ArrayList deliveryNotes, boolean checkDeliveryDate, HashMap<?, ?> allActiveRENTPricesPerDate, boolean forCompanyLLG) {
        if (deliveryNotes == null) {
            return null;
        }
        HashMap deliveredAmtIncludingNoChargeCC = new HashMap();
        // Get number of delivered items (Including No Charge Reason !)
        Iterator it = deliveryNotes.iterator();
        while (it.hasNext()) {
            PackingNote packingNote = (PackingNote)it.next();
            // Notes with a free-of-charge reason are skipped and their lines are cleared on the
            // note object itself. Any later reader of the same notes, including later calls for
            // other PLPCs, sees no lines on them.
            if (packingNote.getFreeOfChargeReason() != null) {
                packingNote.setAllPackingNoteLines(null);
                continue;
            }
            if (checkDeliveryDate && !plpc.isActive(packingNote.getDeliveryDate())) { // If packingnote dated before date active-of plpc //
                continue;
            }
            // Get all delivered quantities including no charge reason//
            if (packingNote.getAllPackingNoteLines() != null) {

                // Notes delivered in the same week share one price key. Weeks with no price get
                // -999.0, so all unpriced weeks fall into the same key of the per-scheme map.
                Double price = getPriceAtWeekend(packingNote.getDeliveryDate(), allActiveRENTPricesPerDate, forCompanyLLG);

                // Get hashtable containing all delivery schemes for this price
                HashMap delivAmtPerDelScheme = null;
                // Starts from the existing per-scheme map for this price so that amounts from
                // earlier notes and earlier calls are added to, not replaced.
                if (deliveredAmtPerDelSchemePerPrice != null) {
                    delivAmtPerDelScheme = (HashMap)deliveredAmtPerDelSchemePerPrice.get(price);
                }
                if (delivAmtPerDelScheme == null) {
                    delivAmtPerDelScheme = new HashMap();
                }

                // get all lines where plpc and packing note line match //
                Iterator itLines = packingNote.getAllPackingNoteLines().iterator();
                while (itLines.hasNext()) {
                    PackingNoteLine pnLine = (PackingNoteLine)itLines.next();
                    // A PLPC with size code "*" matches every size of the product and finishing
                    // method, which differs from the exact size match used for loan billing.
                    if (plpc.getProduct().getID() == pnLine.getProduct().getID() //
                        && (plpc.getSizeDefinition().getID() == pnLine.getSizeDefinition().getID() || plpc.getSizeDefinition().getCode().equals("*")) && plpc.getFinishingMethod().getID() == pnLine.getFinishingMethod().getID()) {
                        //
                        // Get the delivered amount for the cost center
                        Integer amount = (Integer)deliveredAmtIncludingNoChargeCC.get(packingNote.getDistributionPoint().getCostCenter());
                        int delAmt = amount == null ? 0 : amount.intValue();
                        delAmt += pnLine.getDeliveredAmount();
                        deliveredAmtIncludingNoChargeCC.put(packingNote.getDistributionPoint().getCostCenter(), delAmt);
                        // Get the delivered amount including No Charge per price
                        // Get hashtable containing cost center + delivered amount for this cost center for this specific price
                        HashMap ht1 = null;
                        if (deliveredAmtIncludingNoChargePerPrice == null || price == Double.valueOf(-999.0) || deliveredAmtIncludingNoChargePerPrice.get(price) == null) {
                            ht1 = new HashMap();
                        } else {
                            ht1 = (HashMap)deliveredAmtIncludingNoChargePerPrice.get(price);
                        }
                        // put new delivered amount in the hashtable
                        amount = (Integer)ht1.get(packingNote.getDistributionPoint().getCostCenter());
                        delAmt = amount == null ? 0 : amount.intValue();
                        delAmt += pnLine.getDeliveredAmount();
                        ht1.put(packingNote.getDistributionPoint().getCostCenter(), delAmt);
                        // put ht1 per price
                        if (deliveredAmtIncludingNoChargePerPrice == null) {
                            deliveredAmtIncludingNoChargePerPrice = new HashMap();
                        }
                        // The per-price cost center map is put back after every matched line.
                        // Replacing the entry is harmless because it holds the same map instance
                        // that was just updated.
                        deliveredAmtIncludingNoChargePerPrice.put(price, ht1);
                        // get all delivery schemes for this deliverynote line = amounts per delivery scheme
                        if (pnLine.getAllDeliverySchemes() != null) {
                            Iterator itSchemes = pnLine.getAllDeliverySchemes().iterator();
                            while (itSchemes.hasNext()) {
                                PackingNoteLinePerDelScheme pnlds = (PackingNoteLinePerDelScheme)itSchemes.next();
                                if (delivAmtPerDelScheme.containsKey(pnlds.getDeliveryScheme())) {
                                    Integer amount1 = (Integer)delivAmtPerDelScheme.get(pnlds.getDeliveryScheme());
                                    delivAmtPerDelScheme.put(pnlds.getDeliveryScheme(), amount1.intValue() + pnlds.getDeliveredQty());
                                } else {
                                    delivAmtPerDelScheme.put(pnlds.getDeliveryScheme(), pnlds.getDeliveredQty());
                                }
                            }
                        }
                    }
                }
                // put delivery scheme hashtable in main hashtable //
                if (deliveredAmtPerDelSchemePerPrice == null) {
                    deliveredAmtPerDelSchemePerPrice = new HashMap();
                }
                // The per-scheme map is stored for this price even when no line of the note
                // matched, which leaves an empty map under a new price key.
                deliveredAmtPerDelSchemePerPrice.put(price, delivAmtPerDelScheme);
            }
        }
        return deliveredAmtIncludingNoChargeCC;
    }

    /**
     * The key is the last day of the date's week. For LLG it is moved one day earlier, the same
     * shift that retrieveWeekEndsForPriceDetermination applies to packing note week ends, so that
     * both sides use the same map keys. A date whose key has no price gets -999.0.
     */
    public double getPriceAtWeekend(Date date, HashMap<?, ?> allActiveRENTPricesPerDate, boolean forCompanyLLG) {
        Date lastDayOfWeek = ABSDateUtils.getDateLastDayOfWeek(date);
        if (forCompanyLLG) {
            lastDayOfWeek = ABSDateUtils.getDatePlusDays(lastDayOfWeek, -1);
        }
        Double dPrice = (Double)allActiveRENTPricesPerDate.get(lastDayOfWeek);
        // -999.0 means no price found
        return dPrice != null ? dPrice.doubleValue() : -999.0;
    }

    public boolean checkIfEndOfWeeksExistsInInvoicePeriod(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, ArrayList<Date> helperDates, boolean hasInvoiceSubscriptions, boolean isInvoicePerActivity, boolean forCompanyLLG, boolean forCompanySGS) {

        // True when there is at least one helper date or when any of the other triggers holds:
        // subscriptions, invoicing per activity, the bm3RentBasedOnRQA setting equal to 1, or
        // either company flag.
        int bm3RentBasedOnRQA = customerInvoiceGenerator.getSettingOrModule().getBm3RentBasedOnRQA();
        return (helperDates != null && !helperDates.isEmpty()) || hasInvoiceSubscriptions || isInvoicePerActivity || bm3RentBasedOnRQA == 1 || forCompanyLLG || forCompanySGS;
    }

    public boolean checkIfRentShouldBeCreated(final ProductListPerCustomer plpc, AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, InvoiceHeader invoiceHeader, boolean rentInAdvanceSubscriptions, boolean directInvoiceAllServices) {
        // The message is built before any check and reused by every rejection branch. It is
        // written at debug level 3, naming the product, size and finishing method codes.
        String message = "Billingmethod not ok for rent: PLPC " + plpc.getProduct().getCode() + ", " + plpc.getSizeDefinition().getCode() + ", " + plpc.getFinishingMethod().getCode();
        // plpcs added through subscriptions should be either
        // rent in advance and bm1, or invoice per activity and bm3 with invoice frequency related rent price
        if (rentInAdvanceSubscriptions //
            && (plpc.getProduct().getTypeOfMerchandise() != 1 || plpc.getBillingMethod() != 1 || plpc.isChangesPerWeek())//
            && (!customerInvoiceGenerator.getSettingOrModule().hasModule(ABSModules.INVOICEPERACTIVITY) || plpc.getProduct().getTypeOfMerchandise() != 1 || plpc.getBillingMethod() != 3 || !plpc.isInvoiceFreqRelatedRentPrice())) {

            customerInvoiceGenerator.writeDebugMessage(3, message);

            return false;
        }

        // With an invoice frequency, or when all services are invoiced directly, the general
        // shouldInvoice check decides with the module flags. Frequency id 0 without that flag uses
        // the direct check instead.
        if (invoiceHeader.getInvoiceFrequency().getID() != 0 || directInvoiceAllServices) {
            // billing method controls for rent
            boolean hasUnderUse = customerInvoiceGenerator.getSettingOrModule().hasModule(ABSModules.UNDERUSE);
            boolean ssCogEnabled = customerInvoiceGenerator.getSettingOrModule().isSsCogEnabled();
            boolean hasRELATEDLOANBILLING = customerInvoiceGenerator.getSettingOrModule().hasModule(ABSModules.RELATEDLOANBILLING);
            if (!plpc.shouldInvoice(1, -1, hasUnderUse, ssCogEnabled, hasRELATEDLOANBILLING, false, false)) {
                customerInvoiceGenerator.writeDebugMessage(3, message);
                return false;
            }
        } else {
            // Direct invoicing without invoice frequency //
            if (!plpc.shouldInvoiceDirectEU(1)) {
                customerInvoiceGenerator.writeDebugMessage(3, message);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the cut-off date of the first customer activity whose activity id equals the PLPC's
     * product group activity id and whose cut-off date is set. A matching activity with a null
     * cut-off date does not stop the scan. The debug message is written only when the activity
     * list exists, so a null list returns null silently.
     */
    public Date retrieveCutOffDatePerPLPCActivity(ProductListPerCustomer plpc, AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, InvoiceHeader invoiceHeader) {
        ArrayList<CustomerActivities> customerActivities = invoiceHeader.getCustomer().getAllCustomerActivities();
        Date cutOffDate = null;
        if (customerActivities != null) {
            Iterator<?> itCustActivities = customerActivities.iterator();
            while (itCustActivities.hasNext() && cutOffDate == null) {
                CustomerActivities custActivity = (CustomerActivities)itCustActivities.next();
                if (custActivity.getActivity().getID() == plpc.getProduct().getProductGroup().getActivity().getID()) {
                    cutOffDate = custActivity.getCutOffDate();
                }
            }
            if (cutOffDate == null) {
                customerInvoiceGenerator.writeDebugMessage(3, "Customer Activity not found !!!");
            }
        }
        return cutOffDate;
    }

    /**
     * Three paths. With BDE, direct invoiced deliveries and no customer activities, the invoice
     * business unit is always set, overwriting any earlier value. Without a processing business
     * unit table the customer's default business unit is always set. Otherwise a business unit is
     * assigned only when the PLPC has none yet, and a PLPC whose activity has no processing
     * business units keeps its null value.
     */
    public void setRentBU(final ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities, boolean hasBDE, boolean defaultBUisProcessBU) {
        ArrayList allProcessingBU = null;
        if (hasBDE && invoiceHeader.getCustomer().isDirectInvDeliveries() && invoiceEntities.getCustomerActivities() == null) {
            plpc.setRentBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
        } else {
            Hashtable allProcessingBUPerActivity = invoiceEntities.getAllProcessingBUPerActivity();
            if (allProcessingBUPerActivity == null) {
                plpc.setRentBusinessUnit(invoiceHeader.getCustomer().getDefaultBU());
                return;
            }
            allProcessingBU = (ArrayList)allProcessingBUPerActivity.get(plpc.getProduct().getProductGroup().getActivity());
            if (plpc.getRentBusinessUnit() == null) {
                if (allProcessingBU != null) {
                    // With several processing units, defaultBUisProcessBU picks the customer
                    // default over the first listed unit. A single processing unit is used
                    // whatever that flag says.
                    if (allProcessingBU.size() > 1) {
                        plpc.setRentBusinessUnit(//
                            defaultBUisProcessBU//
                                ? invoiceHeader.getCustomer().getDefaultBU()//
                                : (BusinessUnit)allProcessingBU.get(0));//
                    } else if (allProcessingBU.size() == 1) {
                        plpc.setRentBusinessUnit((BusinessUnit)allProcessingBU.get(0));
                    }
                }
            }
        }
    }

    /**
     * Collects the dates at which price lists must be looked up and returns them sorted ascending.
     * Duplicates are kept; callers store them as map keys, so a repeated date only overwrites the
     * same key.
     */
    public ArrayList<Date> retrieveWeekEndsForPriceDetermination(boolean rentInAdvanceSubscriptions, Date toDate, ArrayList<Date> helperDates, ArrayList<?> deliveryNotes, InvoiceHeader invoiceHeader, boolean directInvoiceAllServices, boolean forCompanyLLG, ArrayList<ProductListPerCustomer> plpcLines) {

        ArrayList<Date> weekEndsForPriceDetermination = new ArrayList<Date>();

        // Last week of packingNotes prior to first helper dates
        Date firstWeekend = null;
        if (!rentInAdvanceSubscriptions && toDate != null) {
            // When not invoicing rent in advance and toDate is set, helperDates must hold at least
            // one date, because the first one becomes the limit for the earlier packing note
            // weeks.
            firstWeekend = helperDates.get(0);
        }
        if (deliveryNotes != null && !deliveryNotes.isEmpty()) {
            // add the week ends of packing notes before the first week end //
            Iterator<PackingNote> itD = (Iterator<PackingNote>)deliveryNotes.iterator();
            while (itD.hasNext()) {
                PackingNote pn = itD.next();

                Date endWeekOfPackingNoteDate = ABSDateUtils.getDateLastDayOfWeek(pn.getDeliveryDate());

                if (forCompanyLLG) {
                    endWeekOfPackingNoteDate = ABSDateUtils.getDatePlusDays(endWeekOfPackingNoteDate, -1);
                }
                // Only packing note weeks that end strictly before the first helper date are
                // added, for example a note whose week ends 7 days before it. Notes in later weeks
                // are already covered by the helper dates.
                if (ABSDateUtils.compareSQLDates(endWeekOfPackingNoteDate, firstWeekend) < 0) {
                    weekEndsForPriceDetermination.add(endWeekOfPackingNoteDate);
                }
            }
        }

        weekEndsForPriceDetermination.addAll(helperDates);

        // Adds the date seven days after toDate so that a price is also known for the week
        // following the period.
        if ((invoiceHeader.getInvoiceFrequency().getID() != 0 || directInvoiceAllServices) && !rentInAdvanceSubscriptions && toDate != null) {
            // the week after toDate //
            weekEndsForPriceDetermination.add(ABSDateUtils.getDatePlusDays(toDate, 7));
        }

        // For rent in advance, adds the last week end before the next period starts.
        if ((invoiceHeader.getInvoiceFrequency().getID() != 0 || directInvoiceAllServices) && rentInAdvanceSubscriptions && invoiceHeader.getNextPeriodStartDate() != null) {
            // the weekend prior to starting date of next period
            weekEndsForPriceDetermination.add(ABSDateUtils.getPrevEndOfWeekBeforeDate(invoiceHeader.getNextPeriodStartDate()));
        }

        // Rent in advance: add the week ends of plpcs that become active after the invoice end date
        if (rentInAdvanceSubscriptions && invoiceHeader.getNextPeriodEndDate() != null) {
            // PLPCs that become active after the invoice end date add their own activation week
            // end, so their price is looked up on the date they start.
            Iterator<ProductListPerCustomer> itplpc = plpcLines.iterator();
            Date dateActive = null;
            while (itplpc.hasNext()) {
                dateActive = itplpc.next().getDateActive();
                if (ABSDateUtils.compareSQLDates(dateActive, invoiceHeader.getEndDate()) > 0) {
                    weekEndsForPriceDetermination.add(ABSDateUtils.getDateLastDayOfWeek(dateActive));
                }
            }
        }
        Collections.sort(weekEndsForPriceDetermination);
        return weekEndsForPriceDetermination;

    }

    /**
     * Fills the two caller-owned maps with the price lists per week end. The lists are looked up
     * per date when a price determination method is set and the frequency id is not 115, not one
     * of the monthly price ids and not 0, or when all services are invoiced directly. Otherwise
     * the same rent and replacement lists are stored under every week end. Both paths then add the
     * extra keys needed by BDE, by the previous-week SQ option and by the no-in-arrear option.
     */
    public void getAllActiveRentReplacementPRicesForRent(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, InvoiceHeader invoiceHeader, InvoiceEntities invoiceEntities, boolean directInvoiceAllServices, List<PriceListPerCustomer> priceLists, List<PriceListPerCustomer> replacementPriceLists,
                                                                                        ArrayList<Date> weekEndsForPriceDetermination, HashMap<Date, List<?>> allActiveRENTPriceListsPerDate, HashMap<Date, List<?>> allActiveREPLACEPriceListsPerDate, ArrayList deliveryNotes) throws ServerArchipelException {
        // get active price lists on last day of every involved week //
        boolean hasBDE = customerInvoiceGenerator.hasModule(ABSModules.BDE);
        boolean useSQItemFromPreviousWeek = invoiceEntities.isUseSQItemFromPreviousWeek();
        boolean doNotProcessInArrearPeriod = invoiceEntities.isDoNotProcessInArrearPeriod();

        if ((customerInvoiceGenerator.getSettingOrModule().getInvoicePriceDeterminationMethod() != 0 //
            && invoiceHeader.getInvoiceFrequency().getID() != 115 && !isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()//
        ) //
            && invoiceHeader.getInvoiceFrequency().getID() != 0) || directInvoiceAllServices) {  //
            if (weekEndsForPriceDetermination != null) {

                Iterator itHelperDates = weekEndsForPriceDetermination.iterator();
                while (itHelperDates.hasNext()) {
                    Date lastDayOfWeek = (Date)itHelperDates.next();

                    // Get all active rent price lists at this date
                    List<PriceListPerCustomer> activePriceLists = Main.getBean(PricesPDHelper.class).getAllActivePriceLists(invoiceHeader.getCustomer(), 2, lastDayOfWeek, PriceListPerCustomer.class);
                    // Rent lists use kind 2. A null lookup leaves the date without an entry, so
                    // readers find no rent lists for that week.
                    if (activePriceLists != null) {
                        allActiveRENTPriceListsPerDate.put(lastDayOfWeek, activePriceLists);
                    }

                    // Get all active replacement price lists at this date
                    if (deliveryNotes != null && !deliveryNotes.isEmpty()) {
                        List<PriceListPerCustomer> activeRPriceLists = Main.getBean(PricesPDHelper.class).getAllActivePriceLists(invoiceHeader.getCustomer(), 3, lastDayOfWeek, PriceListPerCustomer.class);
                        if (activeRPriceLists != null) {
                            allActiveREPLACEPriceListsPerDate.put(lastDayOfWeek, activeRPriceLists);
                        }
                    }
                } // while

                // Adds the invoice end date with the period's rent lists when BDE is present,
                // there is no next period and that date is not already a key. Existing per-date
                // results are not replaced.
                if (hasBDE && invoiceHeader.getNextPeriodStartDate() == null // correction period is not in advance AND invoice direct works with BDE //
                    && !allActiveRENTPriceListsPerDate.containsKey(invoiceHeader.getEndDate())) {
                    // Rent BDE Max SQ needs prices on the end date
                    allActiveRENTPriceListsPerDate.put(invoiceHeader.getEndDate(), priceLists);
                }
                // Price lists for the week before the start date, used when SQ items from the previous week are used
                if (useSQItemFromPreviousWeek && //
                    !allActiveRENTPriceListsPerDate.containsKey(ABSDateUtils.getDatePlusWeeks(invoiceHeader.getStartDate(), -1))) {
                    allActiveRENTPriceListsPerDate.put(ABSDateUtils.getDatePlusWeeks(invoiceHeader.getStartDate(), -1), priceLists);
                }

            } // if not null
            // The last day of the end date's week always gets the period's rent lists, replacing
            // any lists found per date for that key. This assignment sits outside the null check
            // on the week end list, so it also happens when that list is null.
            if (doNotProcessInArrearPeriod) {
                allActiveRENTPriceListsPerDate.put(ABSDateUtils.getDateLastDayOfWeek(invoiceHeader.getEndDate()), priceLists);
            }
        } else {
            // use the same price lists for every week end
            if (weekEndsForPriceDetermination != null) {
                Iterator itHelperDates = weekEndsForPriceDetermination.iterator();
                while (itHelperDates.hasNext()) {
                    Date lastDayOfWeek = (Date)itHelperDates.next();
                    allActiveRENTPriceListsPerDate.put(lastDayOfWeek, priceLists);

                    // Replacement lists are stored per week end only when there is a frequency or
                    // all services are invoiced directly; for frequency id 0 without that flag
                    // they may be null.
                    if (invoiceHeader.getInvoiceFrequency().getID() != 0 || directInvoiceAllServices) {
                        allActiveREPLACEPriceListsPerDate.put(lastDayOfWeek, replacementPriceLists);
                    }
                }

                if (hasBDE && invoiceHeader.getNextPeriodStartDate() == null // correction period is not in advance AND invoice direct works with BDE //
                    && !allActiveRENTPriceListsPerDate.containsKey(invoiceHeader.getEndDate())) {
                    // Rent BDE Max SQ needs prices on the end date
                    allActiveRENTPriceListsPerDate.put(invoiceHeader.getEndDate(), priceLists);
                }
                // Price lists for the week before the start date, used when SQ items from the previous week are used
                if (useSQItemFromPreviousWeek && //
                    !allActiveRENTPriceListsPerDate.containsKey(ABSDateUtils.getDatePlusWeeks(invoiceHeader.getStartDate(), -1))) {
                    allActiveRENTPriceListsPerDate.put(ABSDateUtils.getDatePlusWeeks(invoiceHeader.getStartDate(), -1), priceLists);
                }
            }
            if (doNotProcessInArrearPeriod) {
                allActiveRENTPriceListsPerDate.put(ABSDateUtils.getDateLastDayOfWeek(invoiceHeader.getEndDate()), priceLists);
            }
        }

    }

    /**
     * @param invoiceFrequencyNumber the ID of the invoice frequency
     * @return true if the invoice frequency is one of the monthly price frequencies.
     */
    public boolean isMonthlyPrice1(long invoiceFrequencyNumber) {
        return invoiceFrequencyNumber == 111//
                || invoiceFrequencyNumber == 121//
                || invoiceFrequencyNumber == 131//
                || invoiceFrequencyNumber == 141//
                || invoiceFrequencyNumber == 161//
                || invoiceFrequencyNumber == 171;
    }

    /**
     * Loads the closed days for the invoice period with argument 4 when none are passed in. The
     * caller must use the returned list, since the parameter reassignment is not seen outside. The
     * log message takes the first and last list entries as the range, so it depends on the order
     * the list is in.
     */
    public ArrayList<?> completeNonBusinessDays(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, InvoiceHeader invoiceHeader, ArrayList<?> nonBusinessDaysInArrear) throws ServerArchipelException {
        if (nonBusinessDaysInArrear == null) {
            nonBusinessDaysInArrear = pdNonBusinessDay.getAllClosedDaysForCustomer(invoiceHeader.getCustomer().getID(), invoiceHeader.getStartDate(), invoiceHeader.getEndDate(), 4);
        }
        if (!nonBusinessDaysInArrear.isEmpty()) {
            customerInvoiceGenerator.writeMessageLOG("Customer has NonBusinessDay from : " + nonBusinessDaysInArrear.get(0) + " to " + nonBusinessDaysInArrear.get(nonBusinessDaysInArrear.size() - 1) + " including Rent Stop.");
        }
        return nonBusinessDaysInArrear;
    }

    /**
     * Gives the share of the next period that is billed. The passed or loaded list is used only to
     * tell whether any closed days exist. Entry 2 of the detail list is the closed-day count, and
     * entries 0 and 1 are the rent stop start and end dates. A count of 0 is treated as 1. The
     * factor is 0 when the count equals the number of days in the month of the next period end or
     * reaches 30, and otherwise (30 - count) / 30. For example, 6 closed days give 24 / 30 = 0.8.
     */
    public double retrieveRetFactor(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, InvoiceHeader invoiceHeader, ArrayList<?> nonBusinessDaysInArrear) throws ServerArchipelException {
        double rentStopFactor = 1.0;
        if (nonBusinessDaysInArrear == null) {
            nonBusinessDaysInArrear = pdNonBusinessDay.getAllClosedDaysForCustomer(invoiceHeader.getCustomer().getID(), invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getNextPeriodEndDate(),
                4);
        }
        if (!nonBusinessDaysInArrear.isEmpty()) {
            ArrayList nonBusinessDaysInfo = pdNonBusinessDay.getClosedDayForCustomerToInvoice(invoiceHeader.getCustomer().getID(), invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getNextPeriodEndDate(), 4);

            if (!nonBusinessDaysInfo.isEmpty()) {
                int closedDaysNumber = (Integer)nonBusinessDaysInfo.get(2);

                if (closedDaysNumber == 0) {
                    closedDaysNumber++;
                }
                // if rent stop is all month or if rent stop is equal to or higher than 30 the total amount is not invoiced
                if (ABSDateUtils.getNoOfDaysOfMonth(invoiceHeader.getNextPeriodEndDate()) == closedDaysNumber || closedDaysNumber >= 30) {
                    rentStopFactor = 0;
                } else { // Normal days in month is 30 //
                    rentStopFactor = Math.min(30 - closedDaysNumber, 30) / 30.0;
                }
                customerInvoiceGenerator.writeDebugMessage(3, "rentStopFactor = " + rentStopFactor);
                if (rentStopFactor < 1) {
                    customerInvoiceGenerator.writeDebugMessage(3, "rentStopStartDate = " + nonBusinessDaysInfo.get(0) + " and rentStopEndDate = " + nonBusinessDaysInfo.get(1));

                }
                // The header's rent stop dates are set whenever the detail list is non-empty,
                // together with the factor that was just logged.
                invoiceHeader.setRentStopStartDate((java.sql.Date)nonBusinessDaysInfo.get(0));
                invoiceHeader.setRentStopEndDate((java.sql.Date)nonBusinessDaysInfo.get(1));
            }
        }
        return rentStopFactor;
    }

    /**
     * Cumulated invoice line info is read only when BDE max-SQ billing of additions is set, the
     * BDE module is present, the customer has direct invoiced deliveries, invoice line type 1 is
     * defined and SQ max lines exist. Otherwise it returns null.
     */
    public ArrayList retrieveAlreadyBilledQtyPerWeek(InvoiceHeader invoiceHeader, AbstractCustomerInvoiceGenerator<?> custInvGen) throws ServerArchipelException {
        ArrayList<?> sqMaxItemLines = custInvGen.getInitialCollection(CustomerCollection.SQMAX);
        boolean isRentDirectBDE = custInvGen.getInvoiceEntities().isBillJustAdditionsForBDEMaxSQ() //
            && custInvGen.hasModule(ABSModules.BDE) //
            && invoiceHeader.getCustomer().isDirectInvDeliveries() //
            && custInvGen.isInvoiceLineTypeDefined(1) && sqMaxItemLines != null && !sqMaxItemLines.isEmpty();

        if (isRentDirectBDE) {
            return pdInvoiceLine.getCummulatedInvoiceLineInfo(invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceDate());
        }
        return null;
    }

    /**
     * Keeps, per customer, product and finishing method, the sizes already invoiced, and appends
     * this PLPC's size unless its code is "*". The size is appended on every call, so a repeated
     * PLPC adds its size again. A null map is replaced by a local one that the caller never sees.
     * For a "*" PLPC with nothing stored yet, the result is null.
     */
    ArrayList<SizeDefinition> retriveSizesInvoicedPerCPFM(final ProductListPerCustomer plpc, HashMap<KeyFrom3Longs, ArrayList<?>> plpcInvoicedCPFM) {
        if (plpcInvoicedCPFM == null) {
            plpcInvoicedCPFM = new HashMap<>();
        }
        KeyFrom3Longs key = new KeyFrom3Longs(plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getFinishingMethod().getID());
        ArrayList<SizeDefinition> sizesInvoicedPerCPFM = (ArrayList<SizeDefinition>)plpcInvoicedCPFM.get(key);
        if (!"*".equals(plpc.getSizeDefinition().getCode())) {
            if (sizesInvoicedPerCPFM == null) {
                sizesInvoicedPerCPFM = new ArrayList<>();
            }
            sizesInvoicedPerCPFM.add(plpc.getSizeDefinition());
            plpcInvoicedCPFM.put(key, sizesInvoicedPerCPFM);
        }
        return sizesInvoicedPerCPFM;
    }

    /**
     * Works like calculateDeliveredAmount, but the map is keyed by DeliveryScheme objects and the
     * result is totalled per cost center of each SDL's distribution point. Null or empty SDLs, or
     * a null map, give null rather than an empty map. An empty amounts map gives an empty result.
     * skipDate skips every second element in the same way.
     */
    public HashMap<CostCenter, Integer> calculateCCDeliveredAmount(ArrayList<StandardDeliveryLine> sdlLines, HashMap<DeliveryScheme, Integer> delAmountsPerScheme, boolean skipDate) {
        if (sdlLines == null || sdlLines.isEmpty() || delAmountsPerScheme == null) {
            return null;
        }
        HashMap<CostCenter, Integer> ccamount = new HashMap<>();
        Iterator<StandardDeliveryLine> it = sdlLines.iterator();
        while (it.hasNext()) {
            StandardDeliveryLine sdl = it.next();
            if (skipDate && it.hasNext()) {
                it.next();
            }
            if (sdl.getDeliveryScheme() != null) {
                Integer val = delAmountsPerScheme.get(sdl.getDeliveryScheme());
                if (val != null) {
                    Integer amount = ccamount.get(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
                    int amt = amount == null ? 0 : amount.intValue();
                    amt += val.intValue();
                    ccamount.put(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter(), amt);
                }
            }
        }
        return ccamount;
    }

    /**
     * Creates one copy of the PLPC for each distinct size among SDLs that share its product and
     * finishing method and are active on at least one helper date. Each copy's size is registered
     * with the invoice entities and given a description in the customer's language. Prices on the
     * copies are not set here. Null is returned when no size qualifies.
     */
    protected ArrayList<ProductListPerCustomer> getDummyPLPCLinesFromSDLNeglectPrices(AbstractCustomerInvoiceGenerator<?> custInvGen, InvoiceHeader invoiceHeader, final ProductListPerCustomer plpc, ArrayList stdDelLines, ArrayList<Date> helperDates) throws ServerArchipelException {
        /** sizes of the active delivery lines having the product/finishing method of plpc */
        ArrayList<SizeDefinition> sizeDefinitions = new ArrayList<>();
        Iterator<?> it = stdDelLines.iterator();
        while (it.hasNext()) {
            StandardDeliveryLine stdDelLine = (StandardDeliveryLine)it.next();
            Iterator<Date> itHelperDates = helperDates.iterator();
            while (itHelperDates.hasNext()) {
                final Date date = itHelperDates.next();
                // Distinct sizes are kept in the order they are first found, so the returned
                // copies follow the SDL order and then the helper date order.
                if (stdDelLine.isActive(date) && // if it is active on any of the helper dates
                    plpc.getProduct().getID() == stdDelLine.getProductListPerDistrPoint().getProduct().getID() && //
                    plpc.getFinishingMethod().getID() == stdDelLine.getProductListPerDistrPoint().getFinishingMethod().getID() && //
                    !sizeDefinitions.contains(stdDelLine.getProductListPerDistrPoint().getSizeDefinition()) //
                ) {
                    sizeDefinitions.add(stdDelLine.getProductListPerDistrPoint().getSizeDefinition());
                }
            }
        }
        if (sizeDefinitions.isEmpty()) {
            return null;
        }
        ArrayList<ProductListPerCustomer> dummyPLPCs = new ArrayList<>();
        it = sizeDefinitions.iterator();
        while (it.hasNext()) {
            SizeDefinition sDef = (SizeDefinition)it.next();
            ProductListPerCustomer dummyPLPC = (ProductListPerCustomer)plpc.makeCopy();
            dummyPLPC.setSizeDefinition(sDef);
            custInvGen.getInvoiceEntities().getSizeDefinitionFromList(dummyPLPC.getSizeDefinition());
            custInvGen.getInvoiceEntities().updateStrDescription(dummyPLPC.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage());
            dummyPLPCs.add(dummyPLPC);
        }
        return dummyPLPCs;
    }

    /**
     * Sets each cost center line's delivered quantity from the map, with 0 for cost centers
     * missing from it or when the map is null, and returns the sum. For example, a map {A→4, B→6}
     * over lines for A, B and C sets 4, 6 and 0 and returns 10.
     */
    public int processCCDelAmounts(HashMap<?, ?> amountsPerCostCenter, ArrayList<CostCenterInvoiceLine> costCenterInvoiceLines) {
        int amount = 0;
        Iterator<CostCenterInvoiceLine> it = costCenterInvoiceLines.iterator();
        while (it.hasNext()) {
            CostCenterInvoiceLine costReportInfo = it.next();
            costReportInfo.setDeliveredQuantity(getCCAmount(costReportInfo.getCostCenter(), amountsPerCostCenter));
            amount += costReportInfo.getDeliveredQuantity();
        }
        return amount;
    }

    protected int getCCAmount(CostCenter cc, HashMap<?, ?> amountsPerCostCenter) {
        if (amountsPerCostCenter == null) {
            return 0;
        }
        Integer amount = (Integer)amountsPerCostCenter.get(cc);
        return amount == null ? 0 : amount.intValue();
    }

    /**
     * Returns the distinct distribution points of SQ item or SQ mat lines that match the PLPC by
     * product, by size or a "*" PLPC size, and by finishing method, with matching done by equals.
     * Any other kind of line makes the whole call return null, and so do null or empty lines.
     */
    protected ArrayList getAllDistributionPoints(final ProductListPerCustomer plpc, ArrayList sqLines) {
        ArrayList allDIPs = new ArrayList();
        DistributionPoint dip = null;
        PersistentObject po = null;
        if (sqLines != null && !sqLines.isEmpty()) {
            Iterator it = sqLines.iterator();
            boolean recordOK = false;
            while (it.hasNext()) {
                po = (PersistentObject)it.next();
                if (po instanceof SQItemInCirculation) {
                    dip = ((SQItemInCirculation)po).getDistributionPoint();
                    recordOK = //
                    ((SQItemInCirculation)po).getProduct().equals(plpc.getProduct()) && //
                    (((SQItemInCirculation)po).getSizeDefinition().equals(plpc.getSizeDefinition()) || "*".equals(plpc.getSizeDefinition().getCode())) && //
                    ((SQItemInCirculation)po).getFinishingMethod().equals(plpc.getFinishingMethod());
                } else if (po instanceof SQMatInCirculation) {
                    dip = ((SQMatInCirculation)po).getDistributionPoint();
                    recordOK = //
                    ((SQMatInCirculation)po).getProduct().equals(plpc.getProduct()) && //
                    (((SQMatInCirculation)po).getSizeDefinition().equals(plpc.getSizeDefinition()) //
                    || "*".equals(plpc.getSizeDefinition().getCode())) && ((SQMatInCirculation)po).getFinishingMethod().equals(plpc.getFinishingMethod());
                } else {
                    return null;
                }
                if (recordOK && !allDIPs.contains(dip)) {
                    allDIPs.add(dip);
                }
            }
            return allDIPs;
        }
        return null;
    }

    /**
     * For a monthly frequency, asks whether process 71 is defined for the invoice business unit's
     * plant. That sets useReferenceSQItems, which selects subtypes 1 and 2 instead of 0 and 2 for
     * both lookups. Mats use status quo type 7 and items use type 1. Each looks for the last
     * status quo in the start to end range and, when usePrevSQ is set and none is found, the last
     * one before the start. Year and week stay 0 when nothing is found.
     */
    protected void determineLastRunSQDates(AbstractCustomerInvoiceGenerator<?> custInvGen, final InvoiceLineRentInvoiceEntities iLRInvoiceEntities, BusinessUnit invoiceBU, Date startDate, Date endDate, boolean detMats, boolean detItems, boolean usePrevSQ, final InvoiceFrequency invoiceFrequency) throws ServerArchipelException {
        // check monthly invoices only //

        if (invoiceFrequency != null && invoiceFrequency.isMonthly()) {
            useReferenceSQItems = pdPlantProcess.isProcessDefinedPerPlant(71L, invoiceBU.getPlant().getID());
            if (useReferenceSQItems) {
                custInvGen.writeMessageLOG("Process \" Reference SQ items in circulation \" is defined per plant. \n In advance lines were be calculated for SQItemInCirculation having subtypes 1 or 2");
            }
        } else {
            useReferenceSQItems = false;
        }

        // Reference and Combined subtypes
        ArrayList sqSubTypesReferenceOrCombined = new ArrayList();
        sqSubTypesReferenceOrCombined.add(Integer.valueOf(1));

        sqSubTypesReferenceOrCombined.add(Integer.valueOf(2));
        // Regular and Combined subtypes
        ArrayList sqSubTypesRegularOrCombined = new ArrayList();

        sqSubTypesRegularOrCombined.add(Integer.valueOf(0));

        sqSubTypesRegularOrCombined.add(Integer.valueOf(2));

        int lastYearSQMats = 0;
        int lastWeekSQMats = 0;
        int lastYearSQItemsInCirculation = 0;
        int lastWeekSQItemsInCirculation = 0;
        // When the checkInvoicedBU setting is off, -1 is passed in place of the business unit id
        // in every lookup below.
        boolean checkInvoicedBusinessUnit = custInvGen.getSettingOrModule().isCheckInvoicedBU();

        // SQ Mats
        if (detMats) {
            StatusQuoHeader lastStatusQuoHeaderMats = //
            pdStatusQuoHeader.getLastSQForSQType(//
                7, //
                checkInvoicedBusinessUnit ? invoiceBU.getID() : -1, //
                startDate, endDate, //
                (useReferenceSQItems ? sqSubTypesReferenceOrCombined : sqSubTypesRegularOrCombined));
            if (lastStatusQuoHeaderMats != null) {
                lastYearSQMats = lastStatusQuoHeaderMats.getYear();
                lastWeekSQMats = lastStatusQuoHeaderMats.getWeek();
                custInvGen.writeDebugMessage(2, "Last Regular/Combined SQ Mats in period " + startDate + "..." + endDate + " was found on year/week " + lastYearSQMats + "/" + lastWeekSQMats);
            } else {
                custInvGen.writeDebugMessage(2, "No Regular/Combined SQ Mats found in period " + startDate + "..." + endDate + " !");
                // Use the last SQ before the start date
                 if (usePrevSQ) {
                 lastStatusQuoHeaderMats = //
                 pdStatusQuoHeader.getLastSQForSQType(//
                 7, //
                 checkInvoicedBusinessUnit ? invoiceBU.getID() : -1, //
                 ABSDateUtils.getABSMinDate(), startDate, //
                 (useReferenceSQItems ? sqSubTypesReferenceOrCombined : sqSubTypesRegularOrCombined));
                 if (lastStatusQuoHeaderMats != null) {
                 lastYearSQMats = lastStatusQuoHeaderMats.getYear();
                 lastWeekSQMats = lastStatusQuoHeaderMats.getWeek();
                 custInvGen.writeDebugMessage(2, "Use previous SQ Mats ");
                 custInvGen.writeDebugMessage(2, "Last Regular/Combined SQ Mats was found on year/week " + lastYearSQMats + "/" + lastWeekSQMats);
                 }
                 }
            }
            // Mats results are stored only when detMats is set, so without it the entities keep
            // whatever mats values they already had.
            iLRInvoiceEntities.setLastWeekSQMats(lastWeekSQMats);
            iLRInvoiceEntities.setLastYearSQMats(lastYearSQMats);
        }
        // SQ Pieces In Circulation
        if (detItems) {
            StatusQuoHeader lastStatusQuoHeaderItemsInCirc = //
            pdStatusQuoHeader.getLastSQForSQType(//
                1, //
                checkInvoicedBusinessUnit ? invoiceBU.getID() : -1, //
                startDate, endDate, //
                (useReferenceSQItems ? sqSubTypesReferenceOrCombined : sqSubTypesRegularOrCombined));
            if (lastStatusQuoHeaderItemsInCirc != null) {
                lastYearSQItemsInCirculation = lastStatusQuoHeaderItemsInCirc.getYear();
                lastWeekSQItemsInCirculation = lastStatusQuoHeaderItemsInCirc.getWeek();

                custInvGen.writeDebugMessage(2, //
                    "Last " + (useReferenceSQItems ? "Reference" : "Regular") + "/Combined SQ Pieces In Circulation in period " + startDate + "..." + endDate + " was found on year/week " + lastYearSQItemsInCirculation + "/" + lastWeekSQItemsInCirculation);
            } else {
                custInvGen.writeDebugMessage(2, "No " + (useReferenceSQItems ? "Reference" : "Regular") + "/Combined SQ Pieces In Circulation found in period " + startDate + "..." + endDate + " !");
                // Use the last SQ before the start date
                if (usePrevSQ) {
                    lastStatusQuoHeaderItemsInCirc = pdStatusQuoHeader.getLastSQForSQType(//
                        1, //
                        checkInvoicedBusinessUnit ? invoiceBU.getID() : -1, //
                        ABSDateUtils.getABSMinDate(), startDate, //
                        (useReferenceSQItems ? sqSubTypesReferenceOrCombined : sqSubTypesRegularOrCombined));

                    if (lastStatusQuoHeaderItemsInCirc != null) {
                        lastYearSQItemsInCirculation = lastStatusQuoHeaderItemsInCirc.getYear();
                        lastWeekSQItemsInCirculation = lastStatusQuoHeaderItemsInCirc.getWeek();
                        custInvGen.writeDebugMessage(2, "Use previous SQ Pieces In Circulation ");
                        custInvGen.writeDebugMessage(2, "Last " + (useReferenceSQItems ? "Reference" : "Regular") + "/Combined SQ Pieces In Circulation was found on year/week " + lastYearSQItemsInCirculation + "/" + lastWeekSQItemsInCirculation);
                    }
                }
            }
            // The reference flag is copied into the entities only on the items path; the subtype
            // lists below are stored on every call.
            iLRInvoiceEntities.setUseReferenceSQItems(useReferenceSQItems);
            iLRInvoiceEntities.setLastYearSQItemsInCirculation(lastYearSQItemsInCirculation);
            iLRInvoiceEntities.setLastWeekSQItemsInCirculation(lastWeekSQItemsInCirculation);
        }
        iLRInvoiceEntities.setSqSubTypesReferenceOrCombined(sqSubTypesReferenceOrCombined);
        iLRInvoiceEntities.setSqSubTypesRegularOrCombined(sqSubTypesRegularOrCombined);
    }

    /**
     * Same search as for mats and items, but for status quo type 2 with no subtype filter, and the
     * business unit id is passed as given. The fallback to the last set before the start date is
     * used only with usePrevSQ. Year and week are 0 when nothing is found.
     */
    public void determineLastRunSQSet(AbstractCustomerInvoiceGenerator<?> custInvGen, final InvoiceLineRentInvoiceEntities iLRInvoiceEntities, long invoiceBUid, Date startDate, Date endDate, boolean usePrevSQ) throws ServerArchipelException {
        int lastYearSQSets = 0;
        int lastWeekSQSets = 0;

        StatusQuoHeader lastStatusQuoHeaderSets = pdStatusQuoHeader.getLastSQForSQType(2, invoiceBUid, startDate, endDate, null);

        if (lastStatusQuoHeaderSets != null) {
            lastYearSQSets = lastStatusQuoHeaderSets.getYear();
            lastWeekSQSets = lastStatusQuoHeaderSets.getWeek();
            custInvGen.writeDebugMessage(2, "Last SQ Sets in period " + startDate + "..." + endDate + " was found on year/week " + lastYearSQSets + "/" + lastWeekSQSets);
        } else {
            custInvGen.writeDebugMessage(2, "No SQ Sets found in period " + startDate + "..." + endDate + " !");
            if (usePrevSQ) {
                lastStatusQuoHeaderSets = pdStatusQuoHeader.getLastSQForSQType(2, invoiceBUid, ABSDateUtils.getABSMinDate(), startDate, null);
                if (lastStatusQuoHeaderSets != null) {
                    lastYearSQSets = lastStatusQuoHeaderSets.getYear();
                    lastWeekSQSets = lastStatusQuoHeaderSets.getWeek();
                    custInvGen.writeDebugMessage(2, "Use previous SQ Sets ");
                    custInvGen.writeDebugMessage(2, "Last SQ Sets was found on year/week " + lastYearSQSets + "/" + lastWeekSQSets
                    );
                }
            }
        }
        iLRInvoiceEntities.setLastWeekSQSets(lastWeekSQSets);
        iLRInvoiceEntities.setLastYearSQSets(lastYearSQSets);
    }

    public boolean isUseReferenceSQItems() {
        return useReferenceSQItems;
    }

    /**
     * Value key over customer, product and finishing method ids for the sizes-invoiced map. The
     * hash comes from the ids written one after another as decimal text, so (1, 23, 4) and (12, 3,
     * 4) share a hash. equals still tells them apart, so map lookups stay correct.
     */
    public static class KeyFrom3Longs {

        long customerId;
        long productId;
        long finishingMethodId;

        public KeyFrom3Longs(long customerId, long productId, long finishingMethodId) {
            this.customerId = customerId;
            this.productId = productId;
            this.finishingMethodId = finishingMethodId;
        }

        @Override
        public boolean equals(Object obj) {
            // Null and objects of another class, subclasses included, are never equal. The
            // identity shortcut comes after that class check.
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            if (this == obj) {
                return true;
            }
            KeyFrom3Longs key = (KeyFrom3Longs)obj;
            return key.customerId == customerId && key.productId == productId && key.finishingMethodId == finishingMethodId;
        }

        @Override
        public int hashCode() {
            return //
            ("" + customerId + productId + finishingMethodId).hashCode();
        }
    }

    /**
     * Returns the in-advance invoices generated for the next period of the previous invoice.
     */
    public ArrayList<InvoiceHeader> getPreviousIHsInAdvanceToCorrect(Customer customer, BusinessUnit invoiceBU, InvoiceHeader previousIH) throws ServerArchipelException {
        // Without a previous header there is nothing to correct, and null is returned rather than
        // an empty list.
        if (previousIH == null) {
            return null;
        }
        // The search covers exactly the previous header's next period dates. The last argument is
        // passed as null.
        return pdInvoiceHeader.getGeneratedInvoicesInAdvance(customer.getID(), checkInvoicedBU ? invoiceBU.getID() : -1, previousIH.getNextPeriodStartDate(), previousIH.getNextPeriodEndDate(), null);
    }

    /**
     * Expects sc1 to hold an origin = 2 condition. If nothing is found it switches that condition
     * to origin 3, and then to origin 1, querying again each time. sc1 is changed in place and
     * keeps the last origin tried.
     */
    public void getAllCCHIDperDIPHT(SelectionCriteria sc1) throws ServerArchipelException {
        ArrayList allOldCCHID = pdCostCenterHistInvData.getCollection(sc1);
        Iterator it = allOldCCHID.iterator();
        if (!it.hasNext()) {
            // Nothing found for origin 2, try origin 3
            sc1.removeCondition("origin", 1, Integer.valueOf(2), 9);
            sc1.addCondition("origin", 1, Integer.valueOf(3), 9);
            allOldCCHID = pdCostCenterHistInvData.getCollection(sc1);
            it = allOldCCHID.iterator();
        }

        if (!it.hasNext()) {
            // Nothing found for origin 3, try origin 1
            sc1.removeCondition("origin", 1, Integer.valueOf(3), 9);
            sc1.addCondition("origin", 1, Integer.valueOf(1), 9);
            allOldCCHID = pdCostCenterHistInvData.getCollection(sc1);
            it = allOldCCHID.iterator();
        }
        // Hashtable containing the objects per DIP
        Hashtable allCCHIDperDipHT = new Hashtable();
        while (it.hasNext()) {
            CostCenterHistInvData oldCCHID = (CostCenterHistInvData)it.next();
            allCCHIDperDipHT.put(oldCCHID.getDistributionPoint(), oldCCHID);
        }
    }

    /**
     * Overload for SQ set lines: a line matches by product, by size or a "*" PLPC size, and by an
     * exact changes-per-week count. The finishing method is not compared. Any line that is not an
     * SQ set makes the call return null, and so do null or empty lines.
     */
    protected ArrayList getAllDistributionPoints(final ProductListPerCustomer plpc, ArrayList sqLines, int changesPerWeek) {
        if (sqLines == null || sqLines.isEmpty()) {
            return null;
        }
        ArrayList allDIPs = new ArrayList();
        DistributionPoint dip = null;
        PersistentObject po = null;
        Iterator it = sqLines.iterator();
        boolean recordOK = false;
        while (it.hasNext()) {
            po = (PersistentObject)it.next();
            if (po instanceof SQSetInCirculation) {
                dip = ((SQSetInCirculation)po).getDistributionPoint();
                recordOK = //
                ((SQSetInCirculation)po).getProduct().equals(plpc.getProduct()) && //
                (((SQSetInCirculation)po).getSizeDefinition().equals(plpc.getSizeDefinition()) || "*".equals(plpc.getSizeDefinition().getCode())) && //
                ((SQSetInCirculation)po).getChangesPerWeek() == changesPerWeek;
            } else {
                return null;
            }
            if (recordOK && !allDIPs.contains(dip)) {
                allDIPs.add(dip);
            }
        }
        return allDIPs;
    }

    /**
     * Returns the distinct non-null wearer employments of matching SQ set lines, using the same
     * matching as the set overload of getAllDistributionPoints. Null elements are skipped, but any
     * other kind of line makes the whole call return null.
     */
    protected ArrayList getAllWearerEmployments(final ProductListPerCustomer plpc, ArrayList sqLines, int changesPerWeek) {
        if (sqLines == null || sqLines.isEmpty()) {
            return null;
        }
        ArrayList allWearerEmployments = new ArrayList();
        WearerEmployment we = null;
        PersistentObject po = null;
        boolean recordOK = false;
        Iterator it = sqLines.iterator();
        while (it.hasNext()) {
            po = (PersistentObject)it.next();
            if (po == null) {
                continue;
            }
            if (po instanceof SQSetInCirculation) {
                we = ((SQSetInCirculation)po).getWearerEmployment();
                recordOK = 
                    //
                    ((SQSetInCirculation)po).getProduct().equals(plpc.getProduct()) && //
                            (((SQSetInCirculation)po).getSizeDefinition().equals(plpc.getSizeDefinition()) //
                                    || "*" //
                                            .equals(plpc.getSizeDefinition().getCode())) && //
                            ((SQSetInCirculation)po).getChangesPerWeek() == changesPerWeek;
            } else {
                return null;
            }
            if (recordOK && we != null && !allWearerEmployments.contains(we)) {
                allWearerEmployments.add(we);
            }
        }
        return allWearerEmployments;
    }

    /**
     * Maps each distribution point id to the distinct wearer employment ids of matching SQ set
     * lines, with each list created on first use by compute. Matching and the null results follow
     * getAllWearerEmployments, except that null elements are not skipped here.
     */
    protected HashMap<Long, ArrayList<Long>> getAllWearerEmploymentsPerDistributionPoints(final ProductListPerCustomer plpc, ArrayList sqLines, int changesPerWeek) {
        if (sqLines == null || sqLines.isEmpty()) {
            return null;
        }
        // {dipId, List<wempId>}
        HashMap<Long, ArrayList<Long>> allWempPerDp = new HashMap<>();
        Long dipId = null;
        Long wempId = null;
        PersistentObject po = null;
        Iterator<?> it = sqLines.iterator();
        boolean recordOK = false;
        while (it.hasNext()) {
            po = (PersistentObject)it.next();
            if (po instanceof SQSetInCirculation) {
                dipId = ((SQSetInCirculation)po).getDistributionPoint().getID();
                wempId = ((SQSetInCirculation)po).getWearerEmployment().getID();
                recordOK = 
                    //
                    ((SQSetInCirculation)po).getProduct().equals(plpc.getProduct()) && //
                            (((SQSetInCirculation)po).getSizeDefinition().equals(plpc.getSizeDefinition())
                                    || "*" //
                                            .equals(plpc.getSizeDefinition().getCode())) && //
                            ((SQSetInCirculation)po).getChangesPerWeek() == changesPerWeek;
            } else {
                return null;
            }
            // The id is added only if that distribution point's list does not already hold it, so
            // every list stays free of duplicates.
            if (recordOK && (!allWempPerDp.containsKey(dipId) || !allWempPerDp.get(dipId).contains(wempId))) {
                allWempPerDp.compute(dipId, (key, val) -> val != null ? val : new ArrayList<>()).add(wempId);
            }
        }
        return allWempPerDp;
    }

    /**
     * Walks each day from startDate to endDate inclusive and keeps the days that are not closed
     * days and fall on a weekday of some delivery scheme active on that day. Each day is added at
     * most once, because the search stops at the first matching scheme day. A customer with no
     * delivery schemes gives null.
     */
    protected ArrayList calculateDeliveries(AbstractCustomerInvoiceGenerator<?> custInvGen, Customer customer, Date startDate, Date endDate) throws ServerArchipelException {
        ArrayList deliverySchemes = pdCustomerDeliveryScheme.loadAllInfo(customer.getID());
        if (deliverySchemes != null && !deliverySchemes.isEmpty()) {
            ArrayList nonDeliveryDays = pdNonBusinessDay.getClosedDaysForCustomer(customer.getID(), startDate, endDate);
            // Sorting lets the walk compare each day only with the head of the list and remove
            // that head once reached, which needs the closed days in ascending order.
            Collections.sort(nonDeliveryDays);
            ArrayList deliveryDates = new ArrayList();
            // Determine all dates when a delivery took place between startdate and enddate
            for (Date date = startDate; ABSDateUtils.compareSQLDates(date, endDate) <= 0; date = ABSDateUtils.getDatePlusDays(date, 1)) {
                boolean bOk = true;
                if (nonDeliveryDays != null && !nonDeliveryDays.isEmpty()) {
                    Date firstNDD = (Date)nonDeliveryDays.get(0);
                    if (ABSDateUtils.compareSQLDates(date, firstNDD) == 0) {
                        custInvGen.writeDebugMessage(5, "Non Business Day: " + date);
                        nonDeliveryDays.remove(0);
                        bOk = false;
                    }
                }
                if (bOk) {
                    // check if this date is a day of an active delivery scheme
                    boolean found = false;
                    Iterator it = deliverySchemes.iterator();
                    while (it.hasNext() && !found) {
                        CustomerDeliverySchemePerWeek cdsw = (CustomerDeliverySchemePerWeek)it.next();
                        if (Main.getBean(DeliverySchemeProcedures.class).isDeliverySchemeActive(cdsw, date)) {
                            if (cdsw.getAllDays() != null) {
                                Iterator itDays = cdsw.getAllDays().iterator();
                                while (itDays.hasNext() && !found) {
                                    Day day = (Day)itDays.next();
                                    // The scheme's Day ids are compared directly with the ABS
                                    // day-of-week number of the date.
                                    if (ABSDateUtils.getABSDayOfWeek(date) == day.getID()) {
                                        // this is a delivery date
                                        found = true;
                                        deliveryDates.add(date);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return deliveryDates;
        }
        return null;
    }

    /**
     * Chargeable delivery dates only: notes with a free-of-charge reason are ignored. Null is
     * returned rather than an empty set when no chargeable note exists.
     */
    protected HashSet getDistinctDeliveryDates(ArrayList deliveryNotes) {
        HashSet deliveryDates = null;
        if (deliveryNotes != null && !deliveryNotes.isEmpty()) {
            Iterator itDNotes = deliveryNotes.iterator();
            while (itDNotes.hasNext()) {
                PackingNote pn = (PackingNote)itDNotes.next();
                if (pn.getFreeOfChargeReason() == null) {
                    if (deliveryDates == null) {
                        deliveryDates = new HashSet();
                    }
                    deliveryDates.add(pn.getDeliveryDate());
                }
            }
        }
        return deliveryDates;
    }

    /**
     * Reads the map passed as the parameter, not the field of the same name, and adds up every
     * cost center amount stored for that price. For example, {A→4, B→6} under 10.0 gives 10. An
     * unknown price gives 0.
     */
    protected int getDeliveredAmtIncludingNoChargefromHTHT(Double dPrice, HashMap deliveredAmtIncludingNoChargePerPrice) {
        int deliveredAmtIncludingNoCharge = 0;
        if (deliveredAmtIncludingNoChargePerPrice != null && deliveredAmtIncludingNoChargePerPrice.get(dPrice) != null) {
            HashMap ht = (HashMap)deliveredAmtIncludingNoChargePerPrice.get(dPrice);
            Iterator e = ht.values().iterator();
            while (e.hasNext()) {
                Integer val = (Integer)e.next();
                deliveredAmtIncludingNoCharge += val.intValue();
            }
        }
        return deliveredAmtIncludingNoCharge;
    }

    /**
     * Works out the correction period as start and end dates plus ISO-style year and week pairs,
     * writes them into invoiceEntities and passes that to the rent entities. Without a next period
     * end date on the header, zeros and nulls are stored.
     */
    public void calculateStartEndDateCorrection(AbstractCustomerInvoiceGenerator<?> custInvGen, Date startDate, Date endDate, InvoiceHeader invoiceHeader, InvoiceLineRentInvoiceEntities iLRInvoiceEntities) throws ServerArchipelException {

        Date startDateCorrections = null;
        Date endDateCorrections = null;

        InvoiceSettingAndModulesReader settingsAndModules = custInvGen.getSettingOrModule();
        InvoiceEntities invoiceEntities = custInvGen.getInvoiceEntities();
        boolean doNotProcessInArrearPeriod = invoiceEntities.isDoNotProcessInArrearPeriod();

        // Unless in-arrear processing is switched off, the period ends at the last week end before
        // endDate, so an unfinished final week is left out.
        Date lastDateFromWeekBeforeEndDate = 
            doNotProcessInArrearPeriod 
                ? endDate 
                : ABSDateUtils.getPrevEndOfWeekBeforeDate(endDate);
        int endYear = ABSDateUtils.getYearNumberOfWeek(lastDateFromWeekBeforeEndDate);
        int endWeek = ABSDateUtils.getWeekNumber(lastDateFromWeekBeforeEndDate);
        int startYear = ABSDateUtils.getYearNumberOfWeek(startDate);
        int startWeek = ABSDateUtils.getWeekNumber(startDate);
        int endYearCorrections = 0;
        int endWeekCorrections = 0;
        int startYearCorrections = 0;
        int startWeekCorrections = 0;

        // end week still in the previous year: use the start week
        if (startYear > endYear) {
            if (endWeek > 50) {
                endYear = startYear;
                endWeek = startWeek;
            }
        }

        InvoiceHeader previousIH = invoiceEntities.getPreviousIH();
        if (invoiceHeader.getNextPeriodEndDate() != null) {
            if (previousIH != null && previousIH.getNextPeriodEndDate() != null) {

                // With BM2EXCESS, the previous header's next period must be exactly this start to
                // end range. A different range is accepted only when the non-business day count
                // (entry 2) equals every day of the range inclusive, for example 7 closed days
                // over a 7-day range. Otherwise generation fails with an exception.
                if (settingsAndModules.hasModule(ABSModules.BM2EXCESS)) {
                    if (ABSDateUtils.compareSQLDates(previousIH.getNextPeriodStartDate(), startDate) != 0 || ABSDateUtils.compareSQLDates(previousIH.getNextPeriodEndDate(), endDate) != 0) {

                        List nonBusinessDaysInfo = pdNonBusinessDay.getClosedDayForCustomerToInvoice(invoiceHeader.getCustomer().getID(), startDate, endDate, 4);

                        // gaps consisting only of non business days are allowed
                        boolean doesGapContainBusinessDays = nonBusinessDaysInfo.isEmpty() || //
                                ((Integer)nonBusinessDaysInfo.get(2)) != //
                                        (ABSDateUtils.getDaysBetween(startDate, endDate) + 1);
                        if (doesGapContainBusinessDays) {
                            throw new InvoiceGenerationException("There is a gap between the in-advance period of the previous invoice and ");
                        }
                    }
                }
                // With in-advance corrections, the correction runs from this period's start either
                // to the last week end before the end date, when the header takes in-advance
                // lines, or to the next period end.
                if (settingsAndModules.hasModule(ABSModules.CORRECTIONSINVOICESINADVANCE)) {

                    startYearCorrections = startYear;
                    startWeekCorrections = startWeek;
                    startDateCorrections = startDate;

                    if (invoiceHeader.isShouldGetInAdvanceLines()) {
                        endDateCorrections = lastDateFromWeekBeforeEndDate;
                        endYearCorrections = endYear;
                        endWeekCorrections = endWeek;
                    } else {
                        Date toDateInAdvanceGeneral = invoiceHeader.getNextPeriodEndDate();
                        endDateCorrections = toDateInAdvanceGeneral;
                        endYearCorrections = ABSDateUtils.getYearNumberOfWeek(toDateInAdvanceGeneral);
                        endWeekCorrections = ABSDateUtils.getWeekNumber(toDateInAdvanceGeneral);
                    }

                } else if (invoiceEntities.isInvoiceCustomer()) {
                    // period taken from previous invoice
                    startDateCorrections = previousIH.getNextPeriodStartDate();
                    endDateCorrections = previousIH.getNextPeriodEndDate();
                    //
                    Date lastDateFromWeekBeforeNextPeriodEndDate = //
                            ABSDateUtils.getPrevEndOfWeekBeforeDate(previousIH.getNextPeriodEndDate());

                    startYearCorrections = //
                            ABSDateUtils.getYearNumberOfWeek(previousIH.getNextPeriodStartDate());
                    startWeekCorrections = ABSDateUtils.getWeekNumber(previousIH.getNextPeriodStartDate());
                    endYearCorrections = ABSDateUtils.getYearNumberOfWeek(lastDateFromWeekBeforeNextPeriodEndDate);
                    endWeekCorrections = ABSDateUtils.getWeekNumber(lastDateFromWeekBeforeNextPeriodEndDate);

                    // end week still in the previous year: use the start week
                    if (startYearCorrections > endYearCorrections) {
                        if (endWeekCorrections > 50) {
                            endYearCorrections = startYearCorrections;
                            endWeekCorrections = startWeekCorrections;
                        }
                    }
                }
            } else {
                // Without a previous in-advance period, the current period is corrected. One week
                // fewer is used when in-arrear processing is switched off, because in that case
                // the end date itself was not moved back to the previous week end.
                startYearCorrections = startYear;
                startWeekCorrections = startWeek;
                endYearCorrections = endYear;
                //period of the correction = period current invoice
                endWeekCorrections = doNotProcessInArrearPeriod ? endWeek - 1 : endWeek;
                startDateCorrections = startDate;
                endDateCorrections = lastDateFromWeekBeforeEndDate;

            }
            // first invoice //
            if (previousIH == null && invoiceHeader.getNextPeriodStartDate() != null) {
                endDateCorrections = invoiceHeader.getEndDate();
            }
        }

        invoiceEntities.setEndYearCorrections(endYearCorrections);
        invoiceEntities.setEndWeekCorrections(endWeekCorrections);
        invoiceEntities.setStartYearCorrections(startYearCorrections);
        invoiceEntities.setStartWeekCorrections(startWeekCorrections);
        invoiceEntities.setEndDateCorrections(endDateCorrections);
        invoiceEntities.setStartDateCorrections(startDateCorrections);
        iLRInvoiceEntities.setCorrectionsInfo(invoiceEntities);

    }

    /**
     * Convenience overload that keeps lines whose quantity becomes zero.
     */
    protected void insertOrUpdateInvoiceLineAddition(List invoiceLineAdditions, WearerEmployment wEmp, int year, int week, double quantity, int sequence) {
        insertOrUpdateInvoiceLineAddition(invoiceLineAdditions, wEmp, year, week, quantity, sequence, false);
    }

    /**
     * Adds the quantity to the matching invoice line addition or creates a new one.
     *
     * @param removeZeroQtyLine removes the line if the resulting quantity is zero.
     */
    public void insertOrUpdateInvoiceLineAddition(List invoiceLineAdditions, WearerEmployment wEmp, int year, int week, double quantity, int sequence, boolean removeZeroQtyLine) {

        // Only the first matching line is updated, and the method then returns. A line matches
        // when both wearer employments are null or their ids are equal, and the year, week and
        // sequence number are equal. For example, adding -3 to a line holding 3 with
        // removeZeroQtyLine set removes the line, because the check is an exact comparison with 0.
        Iterator it = invoiceLineAdditions.iterator();

        while (it.hasNext()) {
            InvoiceLineAddition ila = (InvoiceLineAddition)it.next();
            if ((ila.getWearerEmployment() == null && wEmp == null || ila.getWearerEmployment() != null && wEmp != null && ila.getWearerEmployment().getID() == wEmp.getID()) && ila.getYear() == year && ila.getWeek() == week && ila.getSequenceNumber() == sequence) {
                ila.setQuantity(ila.getQuantity() + quantity);
                if (removeZeroQtyLine && ila.getQuantity() == 0) {
                    it.remove();
                }
                return;
            }
        }
        // create the record //
        InvoiceLineAddition ila = new InvoiceLineAddition();
        ila.setYear(year);
        ila.setWeek(week);
        ila.setWearerEmployment(wEmp);
        ila.setQuantity(quantity);
        ila.setSequenceNumber(sequence);
        invoiceLineAdditions.add(ila);
    }

    public double getCoefficientBasedOnSS(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator, double coef) {
        // When the SS coefficient setting equals COEFFICIENT_APPLIED_ON_PRICE, the neutral value 1
        // is returned. Otherwise the given coefficient passes through unchanged, for example 1.5
        // stays 1.5 unless the setting is 0.
        return (customerInvoiceGenerator.getSettingOrModule().getCoefficientCalculationSS() == COEFFICIENT_APPLIED_ON_PRICE) ? COEFFICIENT_1 : coef;
    }

    /**
     * @param deliveredAmtIncludingNoChargePerPrice the deliveredAmtIncludingNoChargePerPrice to set
     */
    public void setDeliveredAmtIncludingNoChargePerPrice(HashMap deliveredAmtIncludingNoChargePerPrice) {
        // Replacing this map changes what getDeliveredAmtIncludingNoCharge adds to; setting null
        // makes its next matched line start a new map.
        this.deliveredAmtIncludingNoChargePerPrice = deliveredAmtIncludingNoChargePerPrice;
    }

    /**
     * @return the deliveredAmtIncludingNoChargePerPrice
     */
    public HashMap getDeliveredAmtIncludingNoChargePerPrice() {
        return deliveredAmtIncludingNoChargePerPrice;
    }

    /**
     * @return the hashtable containing the delivery schemes and delivered amounts
     */
    public HashMap getDeliveredAmtPerDelSchemePerPrice() {
        return deliveredAmtPerDelSchemePerPrice;
    }

    /**
     * @param deliveredAmtPerDelSchemePerPrice the hashtable containing the delivery schemes and delivered amounts to set
     */
    public void setDeliveredAmtPerDelSchemePerPrice(HashMap deliveredAmtPerDelSchemePerPrice) {
        // Same rule for the per-scheme map: null lets the next call to
        // getDeliveredAmtIncludingNoCharge create a new map, while any other map is added to from
        // then on.
        this.deliveredAmtPerDelSchemePerPrice = deliveredAmtPerDelSchemePerPrice;
    }

    public boolean isCalculateAmount() {
        return calculateAmount;
    }

    public void setCalculateAmount(boolean calculateAmount) {
        this.calculateAmount = calculateAmount;
    }
}
