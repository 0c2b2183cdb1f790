/*
 * Builds rent invoice lines and their day-by-day detail lines for one ProductListPerCustomer
 * (plpc), from RQA quantities, standard delivery lines and cost center reports. The day-based
 * createRENTInvoiceLinesFromRQA turns prices, discounts, quantities and rent-stop flags into
 * parallel per-day lists. In a correction it compares them with the history snapshot stored for an
 * earlier invoice. createInvoiceLineDetail cuts these lists into InvoiceLineDetail spans, and
 * createInvoiceLines groups the spans into invoice lines with weekly cost center report lines. The
 * in-advance entry points call the day-based path for the next period, for gap periods and for
 * corrections of an earlier in-advance invoice, each time with its own origin value; a cost-center
 * path aggregates weekly RQA quantities per budget code and price instead. The invoice header is
 * the shared state: history snapshots accumulate on it across calls, and the corrected lines are
 * added to it.
 */
package obvatia.bl.invgen.line.rent;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.billing.CostCenterHistInvData;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceCorrectionType;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineDetail;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.KeyStructure;
import obvatia.bl.billing.PlantInvoiceFrequency;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.DTORentAmountPLPCCustomerInput;
import obvatia.bl.customer.DiscountListPerCustomer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.PLPCDistribPointNoBudget;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.invgen.costcenter.CostCenterInvoiceLineProcess;
import obvatia.bl.invgen.costcenter.CostCenterReportProcess;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator;
import obvatia.dal.billing.PDCostCenterHistInvData;
import obvatia.dal.billing.PDPlantInvoiceFrequency;
import obvatia.dal.customer.PDNonBusinessDay;
import obvatia.dal.customer.PDTemporaryRentStop;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSServerUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Generate Rent invoice line details starting from RQA or CPL and CostCenterReport.
 */
@Service
@Scope("prototype")
public class InvoiceLineRentRqa extends AbstractInvoiceLineGenerator {

    /**
     * Source of the closed-day count that shortens the week count of each BM2 correction line in
     * createRENTInAdvanceInvoiceLinesFromRQAforBM2.
     */
    private PDNonBusinessDay pdNonBusinessDay;

    /**
     * Supplies the rent-stop dates that, together with temporary delivery stops, mark each day of
     * a distribution point as stopped (1) or not stopped (0) in the day-based path.
     */
    private PDTemporaryRentStop pdTemporaryRentStop;

    /**
     * Loads the plant-specific record of an invoice frequency, whose correction date can move the
     * start of gap and correction periods.
     */
    private PDPlantInvoiceFrequency pdPlantInvoiceFrequency;

    /**
     * Reads the stored history snapshots of earlier invoices, which the correction paths compare
     * against the freshly collected day lists.
     */
    private PDCostCenterHistInvData pdCostCenterHistInvData;


    /**
     * Constructor.
     *
     * @param invoiceLineType The invoice line type (eg. 1 for Rent)
     * @param invoiceLineSubType The invoice line sub-type
     */
    InvoiceLineRentRqa(final int invoiceLineType, final int invoiceLineSubType) {
        // Type and sub-type are handed unchanged to the abstract generator.
        super(invoiceLineType, invoiceLineSubType);
    }

    /**
     * Alternative constructor that takes no arguments.
     */
    InvoiceLineRentRqa() {
        // The no-argument form fixes the line type to 1 and the sub-type to 0.
        this(1, 0);
    }

    /**
     * Get a slice of an array
     *
     * @param srcArrayList
     *      The _src arraylist
     * @param fromIndex
     *      The from index
     * @param toIndex
     *      The to index
     * @param destArrayList
     *     the destination arraylist
     *
     * @return the destination ArrayList with the elements of the _src ArrayList from fromIndex to toIndex appended
     *
     */
    private static ArrayList getRangeFromArrayList(ArrayList srcArrayList, int fromIndex, int toIndex, ArrayList destArrayList) {
        // subList is only a view of the source, but addAll copies its elements into the
        // destination, so the returned list no longer tracks the source. fromIndex must lie
        // between 0 and toIndex, and toIndex must be at most the source size, otherwise subList
        // throws IndexOutOfBoundsException. Example: a 31-entry source with fromIndex 10 and
        // toIndex 31 appends the last 21 entries.
        List newActualPrice = srcArrayList.subList(fromIndex, toIndex);
        destArrayList.addAll(newActualPrice);

        // Returning the destination lets each caller replace a per-day list in one assignment.
        return destArrayList;
    }


    /**
     * Creates RENT invoice lines from RQA, compared to previous historical data when it is a correction.
     *
     * @param invoiceHeader The InvoiceHeader.
     * @param plpc The ProductListPerCustomer.
     * @param allDatesInInvoicePeriod
     * @param startDate The period start date
     * @param endDate The period end date
     * @param allDipForCustAndPLPC
     * @param correction
     * @param allCCHIDperDipHT
     *
     * @throws ServerArchipelException
     */
    public void createRENTInvoiceLinesFromRQA(
        final InvoiceHeader invoiceHeader,
        final ProductListPerCustomer plpc,
        final ArrayList allDatesInInvoicePeriod,
        final Date startDate,
        final Date endDate,
        final ArrayList allDipForCustAndPLPC,
        final boolean correction,
        final HashMap<?, ?> allCCHIDperDipHT,
        final HashMap allInvoiceCorrectionTypesCodePerID,
        final boolean inAdvance,
        final int origin,
        boolean isGAPCorrectionDate,
        final Date standardStartDate
    ) throws ServerArchipelException {
        // Currency decimals of the customer, used only to round the per-day calculated price;
        // detail amounts are rounded with the invoice amount decimals instead.
        final int decimals = invoiceHeader.getCustomer().getCurrency().getDecimals();

        // actualPrice, actualDiscount and calcPrice are parallel per-day lists: index 0 is
        // startDate, index i is startDate plus i days, and each list ends up with
        // noOfDaysInBetween entries. They are built once, before the distribution point loop, and
        // are shared by all distribution points.
        ArrayList actualPrice = new ArrayList();
        ArrayList actualDiscount = new ArrayList();

        ArrayList calcPrice = new ArrayList();

        // -999.0 marks "no price"; amount calculations further on are skipped while a price still
        // holds this value.
        Double price = -999.0;
        Double discount = 0.0;

        // Inclusive day count of the period. Example: startDate on the 1st and endDate on the 7th
        // give 6 days in between plus 1, so 7 daily entries.
        int noOfDaysInBetween = ABSDateUtils.getNoDaysInBetween(endDate, startDate) + 1;

        //should not happen
        if (noOfDaysInBetween > allDatesInInvoicePeriod.size()) {
            // Keeps every per-day loop within the date list passed by the caller, and that list is
            // also what the quantity queries receive.
            noOfDaysInBetween = allDatesInInvoicePeriod.size();
        }

        //load all price lists
        ArrayList changingDaysForPriceLists = new ArrayList();
        // The end date is appended so that the loop below probes the last day of the period as
        // well as the day before each price list change.
        changingDaysForPriceLists.addAll(pdPrices.getAllChangingDaysForPriceLists(plpc.getCustomer(), startDate, endDate, true));
        changingDaysForPriceLists.add(endDate);

        ArrayList allRentPrices = new ArrayList();

        //find and set active prices
        if ((changingDaysForPriceLists != null) && (!changingDaysForPriceLists.isEmpty())) {
            custInvGen.writeDebugMessage(3, "PriceLists load in days: ");

            for (int i = 0; i < changingDaysForPriceLists.size(); i++) {
                // Each change day is probed one day early, so the price list valid just before the
                // change is read; the appended end date, as the last entry, is probed as it is.
                // Example: a change on the 10th and an end date on the 31st give probes on the 9th
                // and the 31st.
                Date changingDateForPriceLists = ABSDateUtils.getDatePlusDays((Date) changingDaysForPriceLists.get(i), -1);

                if (i == changingDaysForPriceLists.size() - 1) {
                   changingDateForPriceLists = (Date) changingDaysForPriceLists.get(i);
                }

                custInvGen.writeDebugMessage(3, changingDateForPriceLists.toString());

                final List<PriceListPerCustomer> priceLists = pdPrices.getAllActivePriceLists(
                    plpc.getCustomer(), 2, changingDateForPriceLists, PriceListPerCustomer.class
                );

                // Results of all probes are pooled, so one price can appear several times; the
                // per-date map below settles these duplicates.
                final List rentPrices = pdPrices.findInvFreqRelatedPrice(priceLists, plpc, changingDateForPriceLists, endDate, invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber(), !correction, true, correction, inAdvance, startDate);

                if ((rentPrices != null) && (!rentPrices.isEmpty())) {
                    allRentPrices.addAll(rentPrices);
                }
            }

            // Maps a start date, in its toString form, to the price that takes effect on that day.
            HashMap allPricesPerDateHT = new HashMap();

            if ((!allRentPrices.isEmpty())) {
                Iterator it = allRentPrices.iterator();

                while (it.hasNext()) {
                    // Reset for each element so a null entry cannot carry the previous element's
                    // price.
                    price = -999.0;

                    GenericRentPrice genericPrice = (GenericRentPrice) it.next();

                    if (genericPrice != null) {
                        price = genericPrice.getPrice();

                        // A price that began before the period is moved to startDate, so the
                        // per-day loop picks it up on day 0; this changes the GenericRentPrice
                        // object returned by the query.
                        if (ABSDateUtils.compareSQLDates(genericPrice.getStartDate(), startDate) < 0) {
                            genericPrice.setStartDate(startDate);
                        }

                        //in case of a correction a later price for the same date overwrites the earlier one
                        if (correction || !allPricesPerDateHT.containsKey(genericPrice.getStartDate().toString())) {
                            // Outside a correction, the first price found for a date is kept and
                            // later ones for that date are ignored.
                            allPricesPerDateHT.put(genericPrice.getStartDate().toString(), price);
                        }
                    }
                }
            } else {
                price = -999.0;

            }

            // Price and calculated price carried into the day loop until the first dated price;
            // they stay -999.0 only when no price was found at all.
            double calcprice = -999.0;

            if ((!allRentPrices.isEmpty())) {
                //set value if a price is found but to 0 (hidden information for user)
                price = 0.0;
                calcprice = 0.0;

            }

            StringBuilder builder = new StringBuilder();
            String msg = "Price change in days : ";
            ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[] {msg});

            // Each day takes the price keyed on its date or carries the last one forward. Example:
            // prices keyed on day 0 (10.0) and day 5 (12.0) give 10.0 for days 0 to 4 and 12.0
            // from day 5 on, with calcPrice following the same steps.
            for (int i = 0; i < noOfDaysInBetween; i++) {
                Date changingDateForPrice = ABSDateUtils.getDatePlusDays(startDate, i);

                if (allPricesPerDateHT.containsKey(changingDateForPrice.toString())) {
                    price = (Double) allPricesPerDateHT.get(changingDateForPrice.toString());

                    //calc price depending of the invoice Frequency: if invoiced for one month price has to be multiplied
                    calcprice = invoiceHeader.getInvoiceFrequency().calculatePrice(price);

                    calcprice = ABSNumberUtils.round(calcprice, decimals);

                    ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[] {" date = " + changingDateForPrice.toString() + ", price = " + price + ", calcPrice = " + calcprice + ";"});
                }

                //store calculated price per date
                actualPrice.add(price);
                // One entry is added for every day, keyed or not, so each list length stays equal
                // to noOfDaysInBetween.
                calcPrice.add(calcprice);
            }

            msg = builder.toString();
            custInvGen.writeDebugMessage(3, msg);
        } else {
            //HIDE all prices
            for (int i = 0; i < noOfDaysInBetween; i++) {
                actualPrice.add(price);
                calcPrice.add(price); // this value is for invoice details not for Invoice Lines
            }
        }

        //load all discount lists
        ArrayList changingDaysForDiscountLists = pdPrices.getAllChangingDaysForPriceLists(plpc.getCustomer(), startDate, endDate, false);

        // Discount lists are found through the same change-day lookup with the last argument
        // false; a null result is replaced so the end date can still be appended.
        if (changingDaysForDiscountLists == null) {
            changingDaysForDiscountLists = new ArrayList();
        }

        changingDaysForDiscountLists.add(endDate);

        ArrayList allRentDiscounts = new ArrayList();

        if ((changingDaysForDiscountLists != null) && (!changingDaysForDiscountLists.isEmpty())) {
            custInvGen.writeDebugMessage(3, "DiscountLists change in days: ");

            for (int i = 0; i < changingDaysForDiscountLists.size(); i++) {
                // Same probing rule as for price lists: one day before each change day, and the
                // end date itself for the last entry.
                Date changingDateForDiscountLists = ABSDateUtils.getDatePlusDays((Date) changingDaysForDiscountLists.get(i), -1);

                if (i == changingDaysForDiscountLists.size() - 1) {
                    changingDateForDiscountLists = (Date) changingDaysForDiscountLists.get(i);
                }

                custInvGen.writeDebugMessage(3, changingDateForDiscountLists.toString());

                final List<DiscountListPerCustomer> discountLists = pdPrices.getAllActivePriceLists(
                    plpc.getCustomer(), 2, changingDateForDiscountLists, DiscountListPerCustomer.class
                );

                // The sixth argument is true only for the first probe and only outside a
                // correction; the other arguments match the price lookup except the seventh, which
                // is false.
                final List rentDiscounts = pdPrices.findInvFreqRelatedPrice(discountLists, plpc, changingDateForDiscountLists, endDate, invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber(), !correction && (i == 0), false, correction, inAdvance, startDate);

                if ((rentDiscounts != null) && (!rentDiscounts.isEmpty())) {
                    allRentDiscounts.addAll(rentDiscounts);
                }
            }

            HashMap allDiscountsPerDateHT = new HashMap();
            //get discount for every day.

            if ((allRentDiscounts != null) && (!allRentDiscounts.isEmpty())) {
                Iterator it = allRentDiscounts.iterator();

                while (it.hasNext()) {
                    // Reset for each element so a null entry does not reuse the previous discount.
                    discount = 0.0;

                    GenericDiscount genericDiscount = (GenericDiscount) it.next();

                    if (genericDiscount != null) {
                        discount = genericDiscount.getDiscount();

                        if (ABSDateUtils.compareSQLDates(genericDiscount.getStartDate(), startDate) < 0) {
                            genericDiscount.setStartDate(startDate);
                        }

                        // Unlike prices, a later discount for the same start date always replaces
                        // the earlier one, whether or not this is a correction.
                        allDiscountsPerDateHT.put(genericDiscount.getStartDate().toString(), discount);
                    }
                }
            }

            // Days before the first dated discount get a discount of 0.
            discount = 0.0;

            StringBuilder builder = new StringBuilder();
            String msg = "Discount change in days : ";
            ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[] {msg});

            // Same carry-forward as for prices. Example: discounts keyed on day 0 (5.0) and day 20
            // (10.0) give 5.0 for days 0 to 19 and 10.0 afterwards.
            for (int i = 0; i < noOfDaysInBetween; i++) {
                Date changingDateForDiscount = ABSDateUtils.getDatePlusDays(startDate, i);

                if (allDiscountsPerDateHT.containsKey(changingDateForDiscount.toString())) {
                    discount = (Double) allDiscountsPerDateHT.get(changingDateForDiscount.toString());
                    ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[] {" date = " + changingDateForDiscount.toString() + ", discount = " + discount + ";"});
                }
                actualDiscount.add(discount);
            }
            msg = builder.toString();
            custInvGen.writeDebugMessage(3, msg);
        } else {
            //HIDE all discounts
            for (int i = 0; i < noOfDaysInBetween; i++) {
                actualDiscount.add(discount);
            }
        }

        // Details from every distribution point are collected here and grouped into invoice lines
        // only once, after the loop.
        ArrayList allInvoiceLineDetails = new ArrayList();
        ArrayList allCostCenterHistInvData = new ArrayList();

        //take for every place of delivery the quantity, prices and discounts and compare it with previous made invoice lines.
        Iterator itDipForCustAndPLPC = allDipForCustAndPLPC.iterator();
        // Holds the header of the last old snapshot found in the correction path; it is handed to
        // createInvoiceLines as the corrected invoice header.
        InvoiceHeader correctedIH = null;

        while (itDipForCustAndPLPC.hasNext()) {
            // Per-day flags for this distribution point: 1 when the day is a temporary delivery
            // stop or a temporary rent stop, otherwise 0.
            ArrayList rentStop = new ArrayList();
            DistributionPoint distributionPoint = (DistributionPoint) itDipForCustAndPLPC.next();

            //check for temporary stops
            List<String> allDatesForTemporaryStop = new ArrayList<String>();

            // Both stop sources return dates as strings, and these are matched below against
            // java.sql.Date.toString, which has the yyyy-mm-dd form, so the strings must use that
            // same form.
            List<String> allDatesTemporaryDeliveryStops = pdTemporaryDeliveryStop.allDatesForTemporaryDeliveryStopForRent(
                plpc.getCustomerID(),
                plpc.getProduct().getID(),
                plpc.getSizeDefinition().getID(),
                plpc.getFinishingMethod().getID(),
                distributionPoint.getID(),
                startDate,
                endDate
            );

            List<String> allDatesTemporaryRentStops = pdTemporaryRentStop.allDatesFortemporaryRentStopForRent(
                plpc.getCustomerID(),
                plpc.getProduct().getID(),
                plpc.getSizeDefinition().getID(),
                plpc.getFinishingMethod().getID(),
                distributionPoint.getID(),
                startDate,
                endDate
            );
            allDatesForTemporaryStop.addAll(allDatesTemporaryDeliveryStops);
            allDatesForTemporaryStop.addAll(allDatesTemporaryRentStops);

            // After sorting and removing duplicates only containment is tested, so a day stopped
            // by both sources still counts as a single stopped day.
            Collections.sort(allDatesForTemporaryStop);

            if (!allDatesForTemporaryStop.isEmpty()) {
                custInvGen.writeDebugMessage(3, "TemporaryStop in period : " + startDate + " - " +  endDate + " , distribution  = " + distributionPoint.getID());
            }

            allDatesForTemporaryStop = ABSCollectionsUtils.removeDuplicates(allDatesForTemporaryStop);

            for (int i = 0; i < noOfDaysInBetween; i++) {
                // Example: a stop on the third day of the period gives rentStop entries 0, 0, 1, 0
                // and so on.
                rentStop.add(allDatesForTemporaryStop.contains(ABSDateUtils.getDatePlusDays(startDate, i).toString()) ? 1 : 0);
            }

            //predefine a costcenterhistinvdata object with some values
            CostCenterHistInvData costcenterhistinvdata = new CostCenterHistInvData();

            // This snapshot records what the current run sees for the distribution point. The
            // correction paths read such snapshots back per distribution point and compare them
            // list by list with new data.
            costcenterhistinvdata.setInvoiceHeader(invoiceHeader);
            costcenterhistinvdata.setDistributionPoint(distributionPoint);
            costcenterhistinvdata.setProduct(plpc.getProduct());
            costcenterhistinvdata.setSizedefinition(plpc.getSizeDefinition());
            costcenterhistinvdata.setFinishingMethod(plpc.getFinishingMethod());
            costcenterhistinvdata.setDeliveryScheme(null); //no DS for Rental
            costcenterhistinvdata.setCostCenter(distributionPoint.getCostCenter());
            costcenterhistinvdata.setStartdate(startDate);
            costcenterhistinvdata.setDaysInPeriod(noOfDaysInBetween);

            // The gap runs from the day after the header's next period end to the day before its
            // next period start.
            Date firstDayOfGapPeriod = ABSDateUtils.getDatePlusDays(invoiceHeader.getNextPeriodEndDate(), 1);
            Date lastDayOfGapPeriod = ABSDateUtils.getDatePlusDays(invoiceHeader.getNextPeriodStartDate(), -1);
            Date standardStartDateForGap = null;

            // The plant record is read again for each distribution point, using the current
            // business unit's plant and the header's invoice frequency.
            PlantInvoiceFrequency plantInvoiceFrequency = new PlantInvoiceFrequency();
            plantInvoiceFrequency.setPlant(
                session.getCurrentBusinessUnit().getPlant()
            );
            plantInvoiceFrequency.setInvoiceFrequency(
                new InvoiceFrequency(
                    invoiceHeader.getInvoiceFrequency().getID()
                )
            );
            pdPlantInvoiceFrequency.load(plantInvoiceFrequency);

            // A correction date equal to the maximum date is handled the same as no correction
            // date.
            if (
                plantInvoiceFrequency.getCorrectionDate() != null &&
                ABSDateUtils.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(), ABSDateUtils.getABSMaxDate()) != 0
            ) {
                // A flag passed in as true is kept. Otherwise the flag is true when the correction
                // date is on or after the gap start and before the gap end.
                isGAPCorrectionDate = isGAPCorrectionDate || (
                    ABSDateUtils.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(), lastDayOfGapPeriod) < 0 &&
                    ABSDateUtils.compareSQLDates(firstDayOfGapPeriod, plantInvoiceFrequency.getCorrectionDate()) <= 0
                );

                if (isGAPCorrectionDate) {
                    firstDayOfGapPeriod = ABSDateUtils.getDatePlusDays(plantInvoiceFrequency.getCorrectionDate(), 1);
                }
            }

            //collect actual data
            ArrayList actualQuantity = pdRentalQuantityAdjustment.getRQAtoInvoicePerDip(
                plpc.getCustomerID(),
                plpc.getProduct().getID(),
                plpc.getSizeDefinition().getID(),
                plpc.getFinishingMethod().getID(),
                distributionPoint.getID(),
                allDatesInInvoicePeriod,
                false,
                isGAPCorrectionDate,
                plpc.getID()
            );
            // Quantities per day for this distribution point. The boolean false here selects
            // regular quantities and true below selects sample quantities. The GAP correction flag
            // worked out above is passed to both queries.
            costcenterhistinvdata.setCc_actualquantity(actualQuantity);

            //collect actual sample data
            ArrayList actualSampleQuantity = pdRentalQuantityAdjustment.getRQAtoInvoicePerDip(
                plpc.getCustomerID(),
                plpc.getProduct().getID(),
                plpc.getSizeDefinition().getID(),
                plpc.getFinishingMethod().getID(),
                distributionPoint.getID(),
                allDatesInInvoicePeriod,
                true,
                isGAPCorrectionDate,
                plpc.getID()
            );
            costcenterhistinvdata.setCc_actualsampleqty(actualSampleQuantity);

            //set all values for the period
             costcenterhistinvdata.setCc_actualprice(actualPrice);
             // The lists set here are the shared day lists built before the loop, so every
             // snapshot of this call refers to the same price, discount and calculated-price list
             // objects.
             costcenterhistinvdata.setCc_actualdiscount(actualDiscount);
             costcenterhistinvdata.setCc_rentstop(rentStop);
             costcenterhistinvdata.setCc_calcprice(calcPrice);
             costcenterhistinvdata.setOrigin(origin);

            // The header's list is reused when present, so snapshots accumulate on the header
            // across distribution points and across calls.
            if (invoiceHeader.getAllCostCenterHistInvData() != null) {
                allCostCenterHistInvData = invoiceHeader.getAllCostCenterHistInvData();
            }

            allCostCenterHistInvData.add(costcenterhistinvdata);
            invoiceHeader.setAllCostCenterHistInvData(allCostCenterHistInvData);

            // In a correction, the new data is compared with the snapshot stored for the same
            // distribution point, looked up with the DistributionPoint object as key.
            if (correction && (allCCHIDperDipHT != null)) { //find and compare to older invoice lines the actual historical data
                CostCenterHistInvData oldCCHID = (CostCenterHistInvData) allCCHIDperDipHT.get(distributionPoint);

                if (oldCCHID != null) {
                    ArrayList oldActualPrice = oldCCHID.getCc_actualprice();
                    ArrayList oldActualDiscount = oldCCHID.getCc_actualdiscount();
                    ArrayList oldActualQuantity = oldCCHID.getCc_actualquantity();
                    ArrayList oldActualSampleQuantity = oldCCHID.getCc_actualsampleqty();
                    ArrayList oldRentStop = oldCCHID.getCc_rentstop();
                    ArrayList oldCalcPrice = oldCCHID.getCc_calcprice();

                    correctedIH = oldCCHID.getInvoiceHeader();

                    //for rent in advance if it is entered on CutOffDate then we have to correct only the next period
                    if (
                        invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 110
                        || (
                            invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 40
                            && invoiceHeader.getInvoiceFrequency().getPriceFrequencyNumber() == 40
                        )
                    ) {
                        // For these frequency settings, an old snapshot of origin 2 can start
                        // before this period. Its lists are cut so that they start at startDate
                        // and line up index by index with the current lists. Example: an old start
                        // 10 days before startDate drops the first 10 entries of each old list.
                        if (oldCCHID.getOrigin() == 2) {
                            // The day count must lie between 0 and each old list's size, as
                            // subList requires.
                            int noDaysBeforeCutOffDate = ABSDateUtils.getNoDaysInBetween(oldCCHID.getStartdate(), startDate);
                            oldActualPrice = getRangeFromArrayList(oldActualPrice, noDaysBeforeCutOffDate, oldActualPrice.size(), new ArrayList());
                            oldActualDiscount = getRangeFromArrayList(oldActualDiscount, noDaysBeforeCutOffDate, oldActualDiscount.size(), new ArrayList());
                            oldActualQuantity = getRangeFromArrayList(oldActualQuantity, noDaysBeforeCutOffDate, oldActualQuantity.size(), new ArrayList());
                            oldActualSampleQuantity = getRangeFromArrayList(oldActualSampleQuantity, noDaysBeforeCutOffDate, oldActualSampleQuantity.size(), new ArrayList());
                            oldRentStop = getRangeFromArrayList(oldRentStop, noDaysBeforeCutOffDate, oldRentStop.size(), new ArrayList());
                            oldCalcPrice = getRangeFromArrayList(oldCalcPrice, noDaysBeforeCutOffDate, oldCalcPrice.size(), new ArrayList());
                        }
                    }

                    if (
                        invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 110
                        || (
                            invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 40
                            && invoiceHeader.getInvoiceFrequency().getPriceFrequencyNumber() == 40
                        )
                    ) {
                        // For an origin 3 snapshot that is shorter than this period, the current
                        // lists are cut instead, and the day count drops to the old length.
                        // Example: a 31-day period compared with a 21-day snapshot sets
                        // noOfDaysInBetween to 21. The leading current entries that fall before
                        // the snapshot's start are dropped.
                        if (oldCCHID.getOrigin() == 3
                        && noOfDaysInBetween > oldActualPrice.size()) {
                            int noOfDaysInCCHID = ABSDateUtils.getNoDaysInBetween(startDate, oldCCHID.getStartdate());
                            noOfDaysInBetween = oldActualPrice.size();
                            // The trimmed lists are new objects, so the snapshot stored on the
                            // header above keeps the untrimmed lists.
                            actualPrice = getRangeFromArrayList(actualPrice, noOfDaysInCCHID, actualPrice.size(), new ArrayList());
                            actualDiscount = getRangeFromArrayList(actualDiscount, noOfDaysInCCHID, actualDiscount.size(), new ArrayList());
                            actualQuantity = getRangeFromArrayList(actualQuantity, noOfDaysInCCHID, actualQuantity.size(), new ArrayList());
                            actualSampleQuantity = getRangeFromArrayList(actualSampleQuantity, noOfDaysInCCHID, actualSampleQuantity.size(), new ArrayList());
                            rentStop = getRangeFromArrayList(rentStop, noOfDaysInCCHID, rentStop.size(), new ArrayList());
                            calcPrice = getRangeFromArrayList(calcPrice, noOfDaysInCCHID, calcPrice.size(), new ArrayList());
                        }
                    }

                    // Total quantity over all days; each element is parsed from its string form,
                    // so every entry must print as a whole number.
                    int actualQuantityIntValue = 0;
                    if (actualQuantity != null && !actualQuantity.isEmpty()) {
                        actualQuantityIntValue = actualQuantity.stream().mapToInt(t-> Integer.valueOf("" + t)).sum();
                    }

                    //if actual quantity is 0, skip so no data will be generated
                    if (actualQuantityIntValue == 0) {
                        // The skip comes after the snapshot has been stored on the header and
                        // before any comparison with old data, so no correction detail is produced
                        // for this distribution point when its current total is 0.
                        continue;
                    }

                    // List.equals compares element by element, so lists of different lengths
                    // always count as changed.
                    if (!oldActualQuantity.equals(actualQuantity)) {
                        custInvGen.writeDebugMessage(3, "Quantity change");
                        ArrayList qtyDifference = new ArrayList();

                        int qtyDiff = 0;

                        // The daily difference is current minus old, except on days stopped in
                        // both old and new data, where it is 0. Example: old 5 and new 7 give 2;
                        // old 7 and new 1 give -6.
                        for (int i = 0; i < noOfDaysInBetween; i++) {
                            if (
                                (
                                ABSNumberUtils.toInt(oldRentStop.get(i), 0)
                                == ABSNumberUtils.toInt(rentStop.get(i), 0))
                                && ABSNumberUtils.toInt(oldRentStop.get(i), 0) == 1
                            ) {
                                // qty during rent stop is 0
                                qtyDiff = 0;
                            } else {
                                qtyDiff = ((Integer) actualQuantity.get(i)) - ((Integer) oldActualQuantity.get(i));
                            }

                            qtyDifference.add(qtyDiff);
                        }

                        // Quantity correction (102): the daily differences act as the quantity,
                        // and the old rent stops serve both as the rent-stop list and as the old
                        // one.
                        allInvoiceLineDetails.addAll(
                            createInvoiceLineDetail(
                                invoiceHeader,
                                plpc,
                                distributionPoint,
                                noOfDaysInBetween,
                                actualPrice,
                                actualDiscount,
                                qtyDifference,
                                calcPrice,
                                oldRentStop,
                                0,
                                startDate,
                                endDate,
                                102,
                                allInvoiceCorrectionTypesCodePerID,
                                oldActualPrice,
                                oldActualDiscount,
                                oldCalcPrice,
                                oldRentStop,
                                oldActualQuantity,
                                standardStartDate
                            )
                        );
                    }

                    // Price correction (104): the current discount and quantity are also passed as
                    // the old ones, so only prices and calculated prices differ between the new
                    // and old arguments.
                    if (!oldActualPrice.equals(actualPrice)) {
                        custInvGen.writeDebugMessage(3, "Price change");
                        allInvoiceLineDetails.addAll(
                            createInvoiceLineDetail(
                                invoiceHeader,
                                plpc,
                                distributionPoint,
                                noOfDaysInBetween,
                                actualPrice,
                                actualDiscount,
                                actualQuantity,
                                calcPrice,
                                oldRentStop,
                                0,
                                startDate,
                                endDate,
                                104,
                                allInvoiceCorrectionTypesCodePerID,
                                oldActualPrice,
                                actualDiscount,
                                oldCalcPrice,
                                oldRentStop,
                                actualQuantity,
                                standardStartDate
                            )
                        );
                    }

                    // Discount correction (106): the current prices and calculated prices are also
                    // passed as the old ones, so only the discount differs.
                    if (!oldActualDiscount.equals(actualDiscount)) {
                        custInvGen.writeDebugMessage(3, "Discount change");
                        allInvoiceLineDetails.addAll(
                            createInvoiceLineDetail(
                                invoiceHeader,
                                plpc,
                                distributionPoint,
                                noOfDaysInBetween,
                                actualPrice,
                                actualDiscount,
                                actualQuantity,
                                calcPrice,
                                oldRentStop,
                                0,
                                startDate,
                                endDate,
                                106,
                                allInvoiceCorrectionTypesCodePerID,
                                actualPrice,
                                oldActualDiscount,
                                calcPrice,
                                oldRentStop,
                                actualQuantity,
                                standardStartDate
                            )
                        );
                    }

                    // A rent-stop change yields two detail sets from the same data, one with type
                    // 110 and one with type 109, both using the new rent stops.
                    if (!oldRentStop.equals(rentStop)) {
                        custInvGen.writeDebugMessage(3, "RentStop change");
                        allInvoiceLineDetails.addAll(
                            createInvoiceLineDetail(
                                invoiceHeader,
                                plpc,
                                distributionPoint,
                                noOfDaysInBetween,
                                actualPrice,
                                actualDiscount,
                                actualQuantity,
                                calcPrice,
                                rentStop,
                                0,
                                startDate,
                                endDate,
                                110,
                                allInvoiceCorrectionTypesCodePerID,
                                oldActualPrice,
                                oldActualDiscount,
                                oldCalcPrice,
                                oldRentStop,
                                oldActualQuantity,
                                standardStartDate
                            )
                        );

                        allInvoiceLineDetails.addAll(
                            createInvoiceLineDetail(
                                invoiceHeader,
                                plpc,
                                distributionPoint,
                                noOfDaysInBetween,
                                actualPrice,
                                actualDiscount,
                                actualQuantity,
                                calcPrice,
                                rentStop,
                                0,
                                startDate,
                                endDate,
                                109,
                                allInvoiceCorrectionTypesCodePerID,
                                oldActualPrice,
                                oldActualDiscount,
                                oldCalcPrice,
                                oldRentStop,
                                oldActualQuantity,
                                standardStartDate
                            )
                        );
                    }
                } else {
                    // Without an old snapshot, all current data is invoiced as a quantity
                    // correction (102), with the current lists standing in for the old ones.
                    custInvGen.writeDebugMessage(3, "PLPC not invoiced at all on previous invoice");

                    allInvoiceLineDetails.addAll(
                        createInvoiceLineDetail(
                            invoiceHeader,
                            plpc,
                            distributionPoint,
                            noOfDaysInBetween,
                            actualPrice,
                            actualDiscount,
                            actualQuantity,
                            calcPrice,
                            rentStop,
                            0,
                            startDate,
                            endDate,
                            102,
                            allInvoiceCorrectionTypesCodePerID,
                            actualPrice,
                            actualDiscount,
                            calcPrice,
                            rentStop,
                            actualQuantity,
                            standardStartDate
                        )
                    );
                }
            } else { //is not a correction process using the RQA in between only directly the values at the last day of the period
                // The same total as in the correction path; here it gates the total and rent
                // details, but not the sample detail.
                int actualQuantityIntValue = 0;
                if (actualQuantity != null && !actualQuantity.isEmpty()) {
                    actualQuantityIntValue = actualQuantity.stream().mapToInt(t-> Integer.valueOf("" + t)).sum();
                }
                //create Invoice Line Detail Total
                if ((actualQuantity != null) && (actualQuantityIntValue != 0)) {
                    // Line type 0 gives the total detail, which has positive amounts over all
                    // days.
                    allInvoiceLineDetails.addAll(
                        createInvoiceLineDetail(
                            invoiceHeader,
                            plpc,
                            distributionPoint,
                            noOfDaysInBetween,
                            actualPrice,
                            actualDiscount,
                            actualQuantity,
                            calcPrice,
                            rentStop,
                            0,
                            startDate,
                            endDate,
                            0,
                            allInvoiceCorrectionTypesCodePerID,
                            null,
                            null,
                            null,
                            null,
                            null,
                            standardStartDate
                        )
                    );
                }

                //create Invoice Line Detail Sample
                if (actualSampleQuantity != null) {
                    // A sample detail is made only when at least one day has a non-zero sample
                    // quantity; each entry must be an Integer.
                    Iterator it1 = actualSampleQuantity.iterator();

                    boolean hasSamples = false;

                    while (it1.hasNext()) {
                        int quant = ((Integer) it1.next());

                        if (quant != 0) {
                            hasSamples = true;
                            break;
                        }
                    }

                    if (hasSamples) {
                        // Line type 2 details always carry an amount of 0.
                        allInvoiceLineDetails.addAll(
                            createInvoiceLineDetail(
                                invoiceHeader,
                                plpc,
                                distributionPoint,
                                noOfDaysInBetween,
                                actualPrice,
                                actualDiscount,
                                actualSampleQuantity,
                                calcPrice,
                                rentStop,
                                2,
                                startDate,
                                endDate,
                                0,
                                allInvoiceCorrectionTypesCodePerID,
                                null,
                                null,
                                null,
                                null,
                                null,
                                standardStartDate
                            )
                        );
                    }
                }

                //create Invoice Line Detail Rent
                if ((actualQuantity != null) && (actualQuantityIntValue != 0)) {
                    // Line type 1 produces details only on rent-stop days, and with negative
                    // amounts (see createInvoiceLineDetail), so these details deduct the stopped
                    // days from the total detail.
                    allInvoiceLineDetails.addAll(
                        createInvoiceLineDetail(
                            invoiceHeader,
                            plpc,
                            distributionPoint,
                            noOfDaysInBetween,
                            actualPrice,
                            actualDiscount,
                            actualQuantity,
                            calcPrice,
                            rentStop,
                            1,
                            startDate,
                            endDate,
                            0,
                            allInvoiceCorrectionTypesCodePerID,
                            null,
                            null,
                            null,
                            null,
                            null,
                            standardStartDate
                        )
                    );
                }
            }
        }

        //create Invoice Line and details
        createInvoiceLines(invoiceHeader, plpc, allInvoiceLineDetails, correctedIH, origin == 1 || origin == 0);
    }


    /**
     * Create RENT invoice lines for RQA
     *
     * @param invoiceHeader   The InvoiceHeader
     * @param plpc            The ProductListPerCustomer
     * @param deliveredAmtIncludingNoChargePerPrice delivered amounts including no charge per price
     * @param allActiveRENTPricesPerDate all active RENT prices per date
     * @param startDate the period start date
     * @param endDate the period end date
     * @param inAdvanceFromCall whether the caller invoices in advance
     *
     * @throws ServerArchipelException
     */
    public void createRENTInvoiceLinesFromRQA(
    		InvoiceHeader invoiceHeader,
    		ProductListPerCustomer plpc,
    		HashMap deliveredAmtIncludingNoChargePerPrice,
    		HashMap<Date, Double> allActiveRENTPricesPerDate,
    		Date startDate,
    		Date endDate,
    		boolean inAdvanceFromCall
    		) throws ServerArchipelException {
    	
    	// helper dates collected in InvoiceEntities from the RQA dates that should be invoiced
    	ArrayList<Date> helperDates = invoiceEntities.getHelperDates();
    	// Both process beans are fetched through Main.getBean on every call.
    	CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
    	CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);
    	// Without helper dates nothing is invoiced.
    	if (helperDates != null && !helperDates.isEmpty()) {
    		custInvGen.writeDebugMessage(3, "process RQA");
    		// One discount for the whole call, taken as the current discount value with argument
    		// 2.
    		double discount = plpc.getCurrentDiscountValue(2);
    		// By default every helper date is used as a week end for the RQA query.
    		ArrayList endWeekends = helperDates;
    		// if month or week rent then we need only 1 date
 		    if (invoiceHeader.getInvoiceFrequency().getID() == 115L 
 		    		|| invoiceHeader.getInvoiceFrequency().getID() == 112L 
 		    		|| isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())) {
 		    	// For frequency IDs 115 and 112, or when isMonthlyPrice1 holds, only the last
 		    	// helper date is kept. Example: helper dates on the 7th, 14th, 21st and 28th leave
 		    	// only the 28th.
 		    	endWeekends = new ArrayList();
 		    	if (!helperDates.isEmpty()) {
 		    		endWeekends.add(helperDates.get(helperDates.size() - 1));
 		    	}
 		    }
    		// determine if PLPC has budget and if yes then invoice based on budget code
    		boolean useBudget = false;
    		// Budget invoicing applies only when budget usage is 2, a budget definition exists,
    		// endDate lies within the budget's start and end (both included) and the budget is
    		// marked as used for invoicing.
    		if (plpc.getBudgetUsage() == 2 && plpc.getCustomerBudegetDef() != null) {
    			//if budget and budget not expired get current budget
    			CustomerBudgetDefinition budget = plpc.getCustomerBudegetDef();
    			if (ABSDateUtils.compareSQLDates(budget.getStartDate(), endDate) <= 0 && ABSDateUtils.compareSQLDates(budget.getEndDate(), endDate) >= 0 ) {
    				if (budget.isUsedForInvoicing()) {
    					useBudget = true;
    				}
    			}
    		}
    		// Read once per call and passed on to the delivery line query.
    		int invoiceInactiveCPLProducts = settingsAndModules.getIntSystemSetting("INVOICEINACTIVECPLPRODUCT");
    	   
    		// search for all SDL to invoice in the period
    		ArrayList<StandardDeliveryLine> standardDeliveryLines = pdStandardDeliveryLine.getSDLToInvoice(plpc.getID(), ABSDateUtils.getDateLastDayOfWeek(startDate), endDate,false, invoiceInactiveCPLProducts);
    		// Delivery lines are searched from the last day of the week containing startDate up to
    		// endDate; if there are none, the method ends without lines.
    		if (standardDeliveryLines == null || standardDeliveryLines.isEmpty()) {
    			return;
    		} else {
    			// Removes lines whose dates are covered by another line of the same distribution
    			// point product, before any quantity is read.
    			removeSDLwhenMoreForSamePLPD(standardDeliveryLines);
   		    	Iterator itSdl = standardDeliveryLines.iterator();	
   		    	
   		    	//init hashtables for rent
   		    	HashMap costCenterReportLinesPerBudgetPrice = new HashMap();
   		    	HashMap costCenterInvoiceLinesPerBudgetPrice = new HashMap();
   		    	
   		    	// A contract coefficient of 0 is replaced by 1 so it cannot zero the amounts; any
   		    	// other value, such as 4.33, is kept.
   		    	double coef = invoiceHeader.getCustomer().getContractCoefficient() == 0 ? 1 : invoiceHeader.getCustomer().getContractCoefficient(); 
   		    	// In-advance handling needs both the caller's flag and a next period end date on
   		    	// the header.
   		    	boolean inAdvance = invoiceHeader.getNextPeriodEndDate() != null && inAdvanceFromCall;
   		    	while (itSdl.hasNext()) {
   		    		StandardDeliveryLine sdl = (StandardDeliveryLine) itSdl.next();

   		    		// RQA quantities per cost center for this delivery line, limited to the
   		    		// selected week ends.
   		    		ArrayList costCenterReportLinesRQA = pdRentalQuantityAdjustment.getRQAtoInvoicePerCostCenter(invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),plpc.getFinishingMethod().getID(),endWeekends, sdl.getID(), null);
	    	    	    		
	    	    	    if(costCenterReportLinesRQA != null && !costCenterReportLinesRQA.isEmpty()) {
	    	    	    // An empty budget code means this delivery line is not grouped by budget.
	    	    	    String budgetCode = "";
		    	    	    if (useBudget) {
		    	    	    	// Lines that allow return to stock never use the budget code.
		    	    	    	if (sdl.getProductListPerCustomer().getAllowReturnToStock() > 0) {
		    	    	    		budgetCode  = "";
		    	    	    	} else {
			    	    	    	//if active and budget, budgetCode is set as empty when a PLPCDistribPointNoBudget exists for the distribution point
			    	    	    	budgetCode = plpc.getCustomerBudegetDef().getCode();
			    	    	    	if (! "".equals(budgetCode)) {
			    	    	    		List<PLPCDistribPointNoBudget> list = plpc.getAllPLPCDistribPointNoBudget();
			    	    	    		if (list != null) {
			    	    	    			Iterator iterator = list.iterator();
			    	    	    			while(iterator.hasNext()) {
			    	    	    				PLPCDistribPointNoBudget plpcDistribPointNoBudget = (PLPCDistribPointNoBudget) iterator.next();
			    	    	    				if (sdl.getProductListPerDistrPoint().getDistributionPoint().equals(plpcDistribPointNoBudget.getDistributionPoint())) {
			    	    	    					budgetCode  = "";
			    	    	    					break;
			    	    	    				}
			    	    	    			}
			    	    	    		}
			    	    	    	}
		    	    	    	}
		    	    	    }

   		    			Iterator it = costCenterReportLinesRQA.iterator();
   		    		
   		    			while(it.hasNext()) {
   		    				CostCenterReport ccri =  (CostCenterReport) it.next();
	   		    			// The week end is derived from the report line's year and week,
	   		    			// starting from the calendar's first day of the week.
	   		    			Date endOfWeek = ABSDateUtils.getDateLastDayOfWeek(ABSDateUtils.getDateFromYearWeekDayClear(ccri.getYear(), ccri.getWeek(), ABSCalendar.getInstance().getFirstDayOfWeek()));
	   		    			// Only weeks that the utility bean accepts for this delivery line are
	   		    			// added to the maps.
	   		    			if (invoiceLineRentUtilityBean.shouldBillRentFromSDL(custInvGen, sdl, endOfWeek, false, false)) {
		   		    			// The price in force at that week end, taken from the map of
		   		    			// active prices per date.
		   		    			double price = invoiceLineRentUtilityBean.getPriceAtWeekend(endOfWeek, allActiveRENTPricesPerDate, false);
		  
		   		    			if (invoiceHeader.getInvoiceFrequency().getID() == 112L) {
		   		    				// For frequency 112, a CustomerRentPrice with a positive
		   		    				// coefficient replaces the contract coefficient. The replaced
		   		    				// value stays in coef for the rest of the call, including
		   		    				// later delivery lines and the amount calculation.
		   		    				GenericPrice rentPriceFromPLPC = plpc.getCurrentPrice(2);
		   		    				if (rentPriceFromPLPC instanceof CustomerRentPrice) {		   		    					
		   		    					if (((CustomerRentPrice) rentPriceFromPLPC).getCoefficient() > 0) { 
		   		    						//coefficient from price has priority to contract  
		   		    						coef = ((CustomerRentPrice) rentPriceFromPLPC).getCoefficient(); 
		   		    					} 
		   		    				}
		  

		   		    				// The price is converted with the coefficient now in force and
		   		    				// the coefficient calculation setting.
		   		    				price = transformInMonthlyPrice(
		   		    						price, 
		   		    						invoiceHeader, 
		   		    						coef, 
		   		    						false, 
		   		    						settingsAndModules.getCoefficientCalculationSS()
		   		    				);
		   		    			}
		  
		   		    			// With in-advance invoicing, a missing price (-999.0) falls back
		   		    			// to the plpc's current price value.
		   		    			if (inAdvance && price == -999.0) {
		   		    				price = plpc.getCurrentPriceValue(2);
		   		    			}

		   		    			// Quantities are added per cost center and week end into the
		   		    			// report map, and per cost center into the invoice map, both keyed
		   		    			// by price and budget code.
		   		    			ccrp.insertOrUpdateCostCenterReportHTBudgetPrice(costCenterReportLinesPerBudgetPrice, ccri.getCostCenter(), endOfWeek, ccri.getQuantity(), price, budgetCode, "");
		   		    			ccil.insertOrUpdateCostCenterInvoiceHTBudget(costCenterInvoiceLinesPerBudgetPrice, ccri.getCostCenter(), ccri.getQuantity(), price, ccri.getQuantity(), false, false, 0.0, budgetCode, "");
	   		    			}
   		    			} // loop costCenterReportLinesRQA
   		    		}
   		    	}// loop SDL
   		    	// One invoice line is made for each key of price and budget code.
   		    	if (costCenterReportLinesPerBudgetPrice != null && !costCenterReportLinesPerBudgetPrice.isEmpty()) {
		    		Iterator itCostCenterReportLinesPerPrice = costCenterReportLinesPerBudgetPrice.keySet().iterator();
		    		while (itCostCenterReportLinesPerPrice.hasNext()) {
		    			KeyStructure key = (KeyStructure) itCostCenterReportLinesPerPrice.next();
		    			ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerBudgetPrice.get(key);
		    			ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerBudgetPrice.get(key);
	    	    		double price = key.getPrice();
	    	    		String budget = key.getBudget();
	    	    		// A local copy, so the net-price conversion for one key does not change
	    	    		// the discount used for the next key.
	    	    		double discount1 = discount;

		    	        // When net prices are shown on the invoice, the discount is folded into
		    	        // the price and then set to 0; the missing-price marker is left as it is.
		    	        if (settingsAndModules.isNETPRICEONINVOICE() && price != -999.0) {
		    	            price = this.getNETPrice(price, discount1, invoiceHeader.getCustomer().getCurrency().getDecimals());
		    	            discount1 = 0.0;	
		    	        }
		    	        // The lookup uses the key's original price, because the map of delivered
		    	        // amounts is keyed by the price before the net conversion.
		    	        int deliveredAmtIncludingNoCharge = invoiceLineRentUtilityBean.getDeliveredAmtIncludingNoChargefromHTHT(key.getPrice(), deliveredAmtIncludingNoChargePerPrice);
		        				    		
			    	    // The quantity is processed with two extra decimals of precision, the
			    	    // finishing method's price factor and a coefficient derived from a system
			    	    // setting.
			    	    double quantity = ccrp.processCostCenterReport(costCenterReportLines, price, discount1 ,invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, true, plpc.getFinishingMethod().getPriceFactor(), invoiceLineRentUtilityBean.getCoefficientBasedOnSS(custInvGen, coef));

		    	        
		    	        	double notRoundedAmount = 0;
		    	        	boolean justAdditions = invoiceHeader.getCustomer().getRentPeriod() == 1;
		    	        	// For customers with rent period 1, an in-advance key whose quantity
		    	        	// is not above 0 produces no line.
		    	        	if (inAdvance && justAdditions && !(quantity > 0)) {
		    	        		continue;
		    	        	}
		        				    		
			    	    	// Without a price the amount stays 0.
			    	    	if (price != -999.0) {
			    	    		notRoundedAmount = processCostCenterInvoiceFillDelQty(costCenterInvoiceLines, price, discount1, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, deliveredAmtIncludingNoChargePerPrice, plpc.getFinishingMethod().getPriceFactor(), coef);
			    	    	}
			    	       
			    	    	InvoiceLine invLine = createProductInvoiceLine(
			    	    			invoiceHeader	, 
			    	    			plpc.getProduct() ,
			    	    			plpc.getSizeDefinition(),
			    	    			plpc.getFinishingMethod(),
			    	    			plpc.getCustomCode(),
			    	    			plpc.getCustomDescription(),
			    	    			plpc.getBillingMethod(),
			    	    			plpc.getSoilCountMethod(), 
			    	    			price, 
			    	    			discount1, 
			    	    			quantity, 
			    	    			deliveredAmtIncludingNoCharge, 
			    	    			0L, 
			    	    			notRoundedAmount, 
			    	    			plpc.getRentBusinessUnit().getID(),
			    	    			0,
			    	    			budget,
			    	    			plpc,
			    	    			0,
			    	    			0.0
			    	    		);
			    	    	
			    	        // Sub-type 7 marks in-advance lines.
			    	        if (inAdvance) {
			    	        	invLine.setInvoiceLineSubType(7L);
				    		}
			    	        // For frequency 112, the coefficient actually used is stored on the
			    	        // line.
			    	        if (invoiceHeader.getInvoiceFrequency().getID() == 112L) {
			    	        	invLine.setContractCoefficient(coef);
			    	        }
			    	        invLine.setAllCostCenterReportLines(costCenterReportLines);
			    	        invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
		    		}
		    	}
		    	costCenterReportLinesPerBudgetPrice.clear();
		    	costCenterInvoiceLinesPerBudgetPrice.clear();		    		
		    	costCenterReportLinesPerBudgetPrice = null;
		    	costCenterInvoiceLinesPerBudgetPrice = null;
   		    }   		    	  
  		}
    }
    
	/**
	 * Removes a delivery line that has a delivery scheme when another line of the same
	 * distribution point product, with a different scheme or none, overlaps it and fully contains
	 * its date range. Lines are checked in list order and removed at once. Of two lines with equal
	 * ranges and different schemes, the first is dropped; the second no longer sees the first and
	 * stays.
	 */
	private void removeSDLwhenMoreForSamePLPD(ArrayList<StandardDeliveryLine> standardDeliveryLines) {
		// remove by delivery scheme
		if (standardDeliveryLines.size() == 1) {
			// A single line is never removed.
			return;
		}
		
		Iterator<StandardDeliveryLine> it = standardDeliveryLines.iterator();
		while (it.hasNext()) {
			StandardDeliveryLine sdl = it.next();
			// Lines without a delivery scheme are never removed themselves, but they can cause
			// other lines to be removed.
			if (sdl.getDeliveryScheme() == null) {
				continue;
			}
			//remove the SDL when another SDL for the same PLPD covers its dates
			boolean moreSDLforSamePLPD = standardDeliveryLines.stream()
				.filter((t) ->
				t.getID() != sdl.getID() &&
				(t.getDeliveryScheme() == null || t.getDeliveryScheme().getID() != sdl.getDeliveryScheme().getID()) &&
				sdl.hasOverLap(t.getDateActive(), t.getDateInactive()) &&
				ABSDateUtils.compareSQLDates(sdl.getDateActive(), t.getDateActive()) >= 0 &&
				ABSDateUtils.compareSQLDates(sdl.getDateInactive(), t.getDateInactive()) <= 0
			)
			.anyMatch((t) -> sdl.getProductListPerDistrPoint().getID() == t.getProductListPerDistrPoint().getID());
			if (moreSDLforSamePLPD) {
				// Removal goes through the iterator; removing from the list directly while
				// iterating would throw ConcurrentModificationException on the next call to
				// next().
				it.remove();
			}
		}
	}

    /**
     * Creates INVOICE CORRECTION invoice lines in Advance.
     *
     * @param invoiceHeader The InvoiceHeader.
     * @param plpc The ProductListPerCustomer.
     * @param deliveredAmtIncludingNoChargePerPrice delivered amounts including no charge per price
     * @param allActiveRENTPricesPerDate all active prices
     *
     * @throws ServerArchipelException Depending the case.
     */
    public void createRENTInAdvanceCorrectionFromRQAbm3RentBasedOnRQA(final InvoiceHeader invoiceHeader, final ProductListPerCustomer plpc , final HashMap deliveredAmtIncludingNoChargePerPrice, final HashMap<Date, Double> allActiveRENTPricesPerDate) throws ServerArchipelException {
    	CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
    	// Works on a copy with an empty line list, so the freshly computed lines can be read from
    	// ih2 and compared with the previous invoice before anything is added to the real header.
    	InvoiceHeader ih2 = (InvoiceHeader) invoiceHeader.makeCopy();
    	ih2.setInvoiceLines(new ArrayList());
    	boolean justAdditions = invoiceHeader.getCustomer().getRentPeriod() == 1;

    	// A full recalculation of the current period, with the in-advance flag off.
    	createRENTInvoiceLinesFromRQA(ih2, plpc, deliveredAmtIncludingNoChargePerPrice, allActiveRENTPricesPerDate, invoiceHeader.getStartDate(), invoiceHeader.getEndDate(), false);
    	//based on ih2 (from normal process) and previous ih (already invoiced)
    	//create an invoiceline for each delivery object, which difference between them and then use them as the corrections
    	InvoiceHeader previousIH = invoiceEntities.getPreviousIH();

    	// Without a previous header that has a next period start, the fresh lines are used as they
    	// are.
    	if (previousIH != null && previousIH.getNextPeriodStartDate() != null) {
    		SelectionCriteria sc1 = new SelectionCriteria();
    		sc1.addCondition("invoiceHeader", 1, Long.valueOf(previousIH.getID()), 9);
    		previousIH.setInvoiceLines(pdInvoiceLine.getCollection(sc1,true,true,false,true));
    		if (previousIH.getInvoiceLines() == null || previousIH.getInvoiceLines().isEmpty()) {
    			// If the previous invoice has no lines, nothing is added at all.
    			return;
    		}
    		//remove all invoice lines not having the same product, size, finishing method, rent type and "rent in advance" sub-type

    		Iterator linesIt = previousIH.getInvoiceLines().iterator();
    		while ( linesIt.hasNext()) {
    			Object il = linesIt.next();
    			if (!(il instanceof InvoiceLineProduct)) {
    				//skip lines without product
    				linesIt.remove();
    				continue;
    			}
    			InvoiceLineProduct ilp = (InvoiceLineProduct) il;
    			// Only lines with the line type stored under key 1 and sub-type 7, for the same
    			// product, size and finishing method, are kept.
    			if (
    				ilp.getProduct().getID() == plpc.getProduct().getID() &&
    				ilp.getSizeDefinition().getID() == plpc.getSizeDefinition().getID() &&
    				ilp.getFinishingMethod().getID() == plpc.getFinishingMethod().getID()  &&
    				ilp.getInvoiceLineType().getID() == invoiceEntities.getInvoiceLineTypes().get(Integer.valueOf(1)).getID() &&
    				ilp.getInvoiceLineSubType() == 7L) {
    					//set the amount negative because the in advance days are already invoiced
    				ilp.setBilledQty(ilp.getBilledQty() * -1);
    				ilp.setAmount(ilp.getAmount() * -1);
    				//no need to get InvoiceLineDetail
    				ArrayList allccrLines = pdInvoiceLine.getCostCenterReportLines(ilp.getID());
    				// Cost center report lines are loaded for each kept line so their quantities
    				// can be subtracted week by week.
    				ilp.setAllCostCenterReportLines(allccrLines);
    			} else {
    				linesIt.remove();
    			}
    		}
    	}

    	List correctedInvoiceLines = ih2.getInvoiceLines();
    	if (previousIH != null && previousIH.getInvoiceLines() != null && ih2.getInvoiceLines() != null) {
    		// Previous quantities are subtracted per cost center and week; with justAdditions,
    		// negative results become 0.
    		correctedInvoiceLines = subtractInvoiceQuantities(justAdditions, ih2.getInvoiceLines(), previousIH.getInvoiceLines());
    	}
    	//mark the corrected invoice lines and recalculate quantity and amount from their cost center reports
    	if (correctedInvoiceLines != null && !correctedInvoiceLines.isEmpty()) {
    		Iterator linesIt = correctedInvoiceLines.iterator();

    		while (linesIt.hasNext()) {
    			InvoiceLineProduct ilp = (InvoiceLineProduct) linesIt.next();
    			ilp.setInvoiceLineSubType(8L);
    			ilp.setInvoiceHeader(invoiceHeader);
    			// The billed quantity is recalculated from the adjusted report lines, with the
    			// line's price and discount and 0 as the last argument.
    			ilp.setBilledQty(ccrp.processCostCenterReport(ilp.getAllCostCenterReportLines(), ilp.getPrice(), ilp.getDiscountPercentage(),0));
    			if (justAdditions && ilp.getBilledQty() < 0) {
    				//if just additions then qty will be 0
    				ilp.setBilledQty(0);
    			}
    			// The amount is billed quantity times price, rounded to the invoice amount
    			// decimals.
    			ilp.setAmount(ABSNumberUtils.round(ilp.getBilledQty() * ilp.getPrice(), invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
    		}
    		// Corrected lines reach the real header only here.
    		invoiceHeader.getInvoiceLines().addAll(correctedInvoiceLines);
    	}
    }


    /**
     * Creates BM2 RENT invoice lines in Advance and the corrections for the previous period.
     *
     * @param invoiceHeader The InvoiceHeader.
     * @param plpc The ProductListPerCustomer.
     * @param rentStopFactor The rent stop factor.
     * @param priceLists All price lists
     *
     * @throws ServerArchipelException Depending the case.
     */
    public void createRENTInAdvanceInvoiceLinesFromRQAforBM2 (final InvoiceHeader invoiceHeader, final ProductListPerCustomer plpc , final Double rentStopFactor, final List<PriceListPerCustomer> priceLists) throws ServerArchipelException {
    	final CostCenterReportProcess ccrp = Main.getBean(CostCenterReportProcess.class);
    	final CostCenterInvoiceLineProcess ccil = Main.getBean(CostCenterInvoiceLineProcess.class);

    	custInvGen.writeDebugMessage(3, "Create BM2 Rent in Advance line From RQA");

        // A plpc that ends before the next period gets neither an in-advance line nor a correction
        // from this call.
        if (ABSDateUtils.compareSQLDates(plpc.getDateInactive(), invoiceHeader.getNextPeriodStartDate()) < 0)  {
        	custInvGen.writeDebugMessage(3, "Skip PLPC and use it for correction because ");
        	custInvGen.writeDebugMessage(3, "Plpc.DateInactive = " + plpc.getDateInactive() +" and InvoiceHeader.NextPeriodStartDate = " + invoiceHeader.getNextPeriodStartDate());
        	return;
        }

        if (ABSDateUtils.compareSQLDates(plpc.getDateActive(), invoiceHeader.getNextPeriodStartDate()) > 0)  {
        	custInvGen.writeDebugMessage(3, "Skip PLPC and use it on next month's invoice as a correction because ");
        	custInvGen.writeDebugMessage(3, "Plpc.DateActive = " + plpc.getDateActive() +" and InvoiceHeader.NextPeriodStartDate = " + invoiceHeader.getNextPeriodStartDate());
        	return;
        }

        // True only when the header's rent stop covers exactly the next period. In that case no
        // in-advance line is made, but corrections still are.
        final boolean inAdvancePeriodIsRentStop = invoiceHeader.getRentStopStartDate() != null &&
        		invoiceHeader.getRentStopEndDate() != null &&
        		ABSDateUtils.compareSQLDates(invoiceHeader.getRentStopStartDate(), invoiceHeader.getNextPeriodStartDate()) == 0 &&
        		ABSDateUtils.compareSQLDates(invoiceHeader.getRentStopEndDate(), invoiceHeader.getNextPeriodEndDate()) == 0;

        int quantity = plpc.getMinimumQuantity();

        //if minimum quantity is not set in CPL, calculate it
        if (quantity == 0) {
        	// See calculateMinQuantity for a worked example.
        	quantity = calculateMinQuantity(invoiceHeader, plpc);
        }

        double rentPrice = -999.0;
        // Price at the start of the next period, taken from the given price lists.
        GenericPrice gPrice = pdPrices.findPriceForPriceLists(2, priceLists, plpc, invoiceHeader.getNextPeriodStartDate(), false);
        // Stays 1 when no list price is found.
        double coeff = 1;
        boolean hasBM2Excess = settingsAndModules.hasModule(ABSModules.BM2EXCESS);

        final boolean forCompanyLLG = settingsAndModules.isForCompanyLLG();

        if (gPrice != null) {
        	rentPrice = gPrice.getPrice();

        	if (invoiceHeader.getInvoiceFrequency().getID() == 115L) {
        		// For frequency 115, the price is converted with 4.33 and the BM2EXCESS module
        		// flag.
        		rentPrice = transformInMonthlyPrice(rentPrice, invoiceHeader, 4.33, hasBM2Excess, settingsAndModules.getCoefficientCalculationSS());
        	}

        	// Coefficient: 4.333 with the company setting, 4.33 when the coefficient calculation
        	// setting is 1, and otherwise 1.
        	if (forCompanyLLG) {
    			coeff = 4.333;
    	 	} else {
                if (settingsAndModules.getCoefficientCalculationSS() == 1) {
                    coeff = 4.33;
                }
    	 	}
        }

        // Falls back to the plpc's current price value when no list price is found.
        if (rentPrice == -999.0) {
        	rentPrice = plpc.getCurrentPriceValue(2);
        }

        double discount = plpc.getCurrentDiscountValue(2);
        double notRoundAmount = 0;
        // All quantities of this method go to the customer's default cost center.
        CostCenter defaultCostCenter = invoiceEntities.getDefaultCostCenter(invoiceHeader.getCustomer().getID());

		if (!inAdvancePeriodIsRentStop) {
			if (invoiceHeader.getInvoiceFrequency().getID() == 115L) {
				if (rentPrice != -999.0) {
					// Example: quantity 10, price 2.0, coefficient 4.33, rent stop factor 1.0 and
					// discount 10 give 10 × 2.0 × 4.33 × 1.0 × 90 / 100 = 77.94.
					notRoundAmount = quantity * rentPrice * coeff * rentStopFactor * (100.0 - discount) / 100.0;
				}
			}
	    	final ArrayList costCenterReportLines = new ArrayList();
	        final ArrayList costCenterInvoiceLines = new ArrayList();

	    	// One report line dated on the next period start, and one cost center invoice line
	    	// with the rounded amount.
	    	ccrp.insertOrUpdateCostCenterReport(costCenterReportLines, defaultCostCenter, invoiceHeader.getNextPeriodStartDate(), quantity);
	        ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, defaultCostCenter, quantity, ABSNumberUtils.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), false);

	        if (invoiceHeader.getInvoiceFrequency().getID() != 115L) {
	        	// For other frequencies, the amount comes from processing the cost center invoice
	        	// line with price, discount, price factor and coefficient.
	        	notRoundAmount = ccil.processCostCenterInvoice(costCenterInvoiceLines, rentPrice, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), plpc.getFinishingMethod().getPriceFactor(), coeff);
	        }

	    	final InvoiceLineProduct invLineAdvance =  createProductInvoiceLine(
	    			invoiceHeader,
	    			plpc.getProduct() ,
	    			plpc.getSizeDefinition(),
	    			plpc.getFinishingMethod(),
	    			plpc.getCustomCode(),
	    			plpc.getCustomDescription(),
	    			plpc.getBillingMethod(),
	    			plpc.getSoilCountMethod(),
	    			rentPrice,
	    			discount,
	    			quantity,
	    			0,
	    			0L,
	    			notRoundAmount,
	    			plpc.getProcessBU_ID(),
	    			0,
	    			null,
	    			plpc,
	    			0,
	    			0.0
	    		);
	    	// Sub-type 7 marks the in-advance line.
	    	invLineAdvance.setInvoiceLineSubType(7L);
	    	invLineAdvance.setAllCostCenterReportLines(costCenterReportLines);
	    	invLineAdvance.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
		}

        //Correction
        Date firstDayOfCorrectionPeriod = invoiceHeader.getStartDate();

        // Corrections cover the current invoice period, and each RQA found in it becomes one
        // correction line.
        Date lastDayOfCorrectionPeriod = invoiceHeader.getEndDate();

    	ArrayList rqaForCorrection = pdRentalQuantityAdjustment.getRQAPerPLPC(invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), firstDayOfCorrectionPeriod, lastDayOfCorrectionPeriod);
    	if (rqaForCorrection != null && !rqaForCorrection.isEmpty()) {
    		custInvGen.writeDebugMessage(3, "Create Corrections for the previous RENT in Advance between " + firstDayOfCorrectionPeriod + " and " + lastDayOfCorrectionPeriod);
    		int numberOfWeeks = 0;
    		int minimumQuantity = plpc.getMinimumQuantity();
    		double minimumTurnAround = plpc.getMinimumTurnAround();
    		//try to find the old plpc
    		int oldPLPC_dateInactive_DayOfMonth = 0;
    		ProductListPerCustomer oldPLPC = pdProductListPerCustomer.getProductListPerCustomer(
    			firstDayOfCorrectionPeriod,
        		invoiceHeader.getCustomer().getID(),
        		plpc.getProduct().getID(),
        		plpc.getSizeDefinition().getID(),
        		plpc.getFinishingMethod().getID(),
        		plpc.getBillingMethod(),
        		true,
        		false,
        		false,
        		false
    		);

    		// An old plpc valid on the first correction day is used only if it is a different
    		// entry whose minimum quantity or minimum turnaround differs. Its minimum quantity,
    		// inactive day of month and current price then replace the current ones; its
    		// turnaround replaces the current one only when its minimum quantity is 0.
    		if (oldPLPC != null && oldPLPC.getID() != plpc.getID() && (oldPLPC.getMinimumQuantity() != plpc.getMinimumQuantity() || oldPLPC.getMinimumTurnAround() != plpc.getMinimumTurnAround())) {
    			minimumQuantity = oldPLPC.getMinimumQuantity();
    			oldPLPC_dateInactive_DayOfMonth = ABSDateUtils.getDayOfMonth(oldPLPC.getDateInactive());
    			if (minimumQuantity == 0) {
    				minimumTurnAround = oldPLPC.getMinimumTurnAround();
    				custInvGen.writeDebugMessage(4, "MinimumTurnAround for Correction=" + minimumTurnAround);
    			} else {
    				custInvGen.writeDebugMessage(4, "MinimumQuantity for Correction=" + minimumQuantity);
    			}
    			rentPrice = oldPLPC.getCurrentPriceValue(2);
    		} else {
        		// Otherwise the price is taken at the invoice start date, and the earlier price is
        		// kept when none is found.
        		gPrice = pdPrices.findPriceForPriceLists(2, priceLists, plpc, invoiceHeader.getStartDate(), false);
        		if (gPrice != null) {
        			rentPrice = gPrice.getPrice();
        		}
    		}
    		quantity = 0;
    		Iterator itRQA = rqaForCorrection.iterator();
    		while(itRQA.hasNext()) {
    			RentalQuantityAdjustment rqa = (RentalQuantityAdjustment) itRQA.next();
    			
    			int closedDaysNumber = 0;
    			/*check if we have non business days between rqa date and invoice end date*/
    			ArrayList nonBusinessDaysInfo = pdNonBusinessDay.getClosedDayForCustomerToInvoice(invoiceHeader.getCustomer().getID(), rqa.getAdjustmentDate(), invoiceHeader.getEndDate(), 4);
    			
    			// Closed days from the adjustment date to the invoice end date; the count is read
    			// from index 2 of the returned list.
    			if (!nonBusinessDaysInfo.isEmpty()) {
    				closedDaysNumber = (Integer) nonBusinessDaysInfo.get(2);
    			}

    			
    			int rqaDayOfMonth = ABSDateUtils.getDayOfMonth(rqa.getAdjustmentDate());
    			// Adding 6 before the integer division by 7 counts a started week as a full one.
    			// Example: an adjustment on the 10th with 2 closed days gives (30 - 10 - 2 + 6) /
    			// 7 = 3. With an old inactive day of 20, an adjustment on the 5th and no closed
    			// days gives (20 - 5 + 6) / 7 = 3. Without an old plpc the inactive day stays 0,
    			// so the first branch is always taken.
    			if (rqaDayOfMonth > oldPLPC_dateInactive_DayOfMonth) {
    				numberOfWeeks = (30 - rqaDayOfMonth - closedDaysNumber + 6) / 7;
    			} else {
    				numberOfWeeks = (oldPLPC_dateInactive_DayOfMonth - rqaDayOfMonth - closedDaysNumber + 6) / 7;
    			}

    			if (minimumQuantity == 0) {
    				// Example: 50 pieces, a turnaround of 20 and 3 weeks give round(50 × 20 × 3 /
    				// 100) = 30; a minimum quantity of 8 would give 8 × 3 = 24 instead.
    				quantity = (int) Math.round(rqa.getQuantity() * minimumTurnAround * numberOfWeeks / 100.0);
    			} else {
    				quantity = minimumQuantity * numberOfWeeks;
    			}

				custInvGen.writeDebugMessage(4,"numberOfWeeks=" + numberOfWeeks + ",rqa AdjustmentDate=" + rqa.getAdjustmentDate());

    			final ArrayList costCenterReportLinesCorrection = new ArrayList();
    			final ArrayList costCenterInvoiceLinesCorrection = new ArrayList();
    			if (invoiceHeader.getInvoiceFrequency().getID() == 115L) {
    				// For frequency 115 the amount is quantity times price, without discount.
    				if (rentPrice != -999.0) {
    					notRoundAmount = quantity * rentPrice;
    				}
    			}
    			// The report line is dated on the adjustment date.
    			ccrp.insertOrUpdateCostCenterReport(costCenterReportLinesCorrection, defaultCostCenter, rqa.getAdjustmentDate(), quantity);
    			ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLinesCorrection, defaultCostCenter, quantity, ABSNumberUtils.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), false);
    			final InvoiceLineProduct invLine = createProductInvoiceLine(
		    			invoiceHeader,
		    			plpc.getProduct() ,
		    			plpc.getSizeDefinition(),
		    			plpc.getFinishingMethod(),
		    			plpc.getCustomCode(),
		    			plpc.getCustomDescription(),
		    			plpc.getBillingMethod(),
		    			plpc.getSoilCountMethod(),
		    			rentPrice,
		    			discount,
		    			quantity,
		    			0,
		    			0L,
		    			0.0,
		    			plpc.getProcessBU_ID(),
		    			0,
		    			null,
		    			plpc,
		    			0,
		    			0.0
		    		);
		    	// Sub-type 8 marks a correction line; inventory quantity, turnaround, week count
		    	// and start date are kept for it.
		    	invLine.setInvoiceLineSubType(8L);
		    	invLine.setInventoryQty(rqa.getQuantity());
		    	invLine.setMinPercentage(minimumTurnAround);
		    	invLine.setNumberOfWeeks(numberOfWeeks);
		    	invLine.setStartdate(rqa.getAdjustmentDate());
		    	invLine.setAllCostCenterReportLines(costCenterReportLinesCorrection);
		    	invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesCorrection);

    		}
    	}
    }


	/**
	 * Calculate minimum quantity.
	 * @param invoiceHeader
	 * @param plpc
	 * @return the minimum quantity based on the minimum turn around and the rent amount
	 * @throws ServerArchipelException
	 */
	private int calculateMinQuantity(final InvoiceHeader invoiceHeader, final ProductListPerCustomer plpc) throws ServerArchipelException {
		final DTORentAmountPLPCCustomerInput dtoRentAmountPLPCCustomerInput = new DTORentAmountPLPCCustomerInput();
		dtoRentAmountPLPCCustomerInput.setCustomerID(invoiceHeader.getCustomer().getID());
		dtoRentAmountPLPCCustomerInput.setProductID(plpc.getProduct().getID());
		dtoRentAmountPLPCCustomerInput.setSizeDefinitionID(plpc.getSizeDefinition().getID());
		dtoRentAmountPLPCCustomerInput.setFinishingMethodID(plpc.getFinishingMethod().getID());
		// The rent quantity is taken at the invoice end date.
		dtoRentAmountPLPCCustomerInput.setDate(invoiceHeader.getEndDate());
		dtoRentAmountPLPCCustomerInput.setDistributionPointID(-1L);
		dtoRentAmountPLPCCustomerInput.setOrigin(-1);
		dtoRentAmountPLPCCustomerInput.setNoLoan(true);
		dtoRentAmountPLPCCustomerInput.setCheckSampleItem(true);
		dtoRentAmountPLPCCustomerInput.setCalculateMaterialMaintenance(false);

		final int rqaQuantity = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(dtoRentAmountPLPCCustomerInput);
		// Example: a turnaround of 25 and 38 pieces give 9.5, which Math.round turns into 10.
		final int quantity = (int) Math.round(plpc.getMinimumTurnAround() * rqaQuantity / 100.0);

		custInvGen.writeDebugMessage(
			4,
			"MinimumTurnAround=" + plpc.getMinimumTurnAround() + ", rqaQuantity=" + rqaQuantity + ", Min quantity= " + quantity
		);

		return quantity;
	}

    /**
     * Creates RENT invoice lines in Advance.
     *
     * @param invoiceHeader The InvoiceHeader.
     * @param plpc The ProductListPerCustomer.
     * @param allDatesInInvoicePeriod allDatesInInvoicePeriod
     * @param allInvoiceCorrectionTypesCodePerID allInvoiceCorrectionTypesCodePerID
     * @param standardStartDate standardStartDate
     * @param iLrInvoiceEntities iLrInvoiceEntities
     *
     * @throws ServerArchipelException
     */
    public void createRENTInAdvanceInvoiceLinesFromRQA (final InvoiceHeader invoiceHeader, final ProductListPerCustomer plpc, final ArrayList allDatesInInvoicePeriod, final HashMap allInvoiceCorrectionTypesCodePerID, Date standardStartDate, InvoiceLineRentInvoiceEntities iLrInvoiceEntities) throws ServerArchipelException {
    	custInvGen.writeDebugMessage(3, "Create RENT in Advance line From RQA between " + invoiceHeader.getNextPeriodStartDate() + " and " + invoiceHeader.getNextPeriodEndDate());

    	//load invoice frequency to read price and billing frequency
	    pdInvoiceFrequency.loadInfo(invoiceHeader.getInvoiceFrequency());

        // Plant record for the correction date, loaded once for the whole method.
        PlantInvoiceFrequency plantInvoiceFrequency = new PlantInvoiceFrequency();
        plantInvoiceFrequency.setPlant(
            session.getCurrentBusinessUnit().getPlant()
        );
        plantInvoiceFrequency.setInvoiceFrequency(
            new InvoiceFrequency(
                invoiceHeader.getInvoiceFrequency().getID()
            )
        );
        pdPlantInvoiceFrequency.load(plantInvoiceFrequency);

	    // All distribution points of the plpc, passed to every day-based call below.
	    ArrayList allDipForCustAndPLPC = pdDistributionPoint.getAllDistrPointsForPLPC(plpc);

		if (ABSDateUtils.compareSQLDates(plpc.getDateInactive(), invoiceHeader.getNextPeriodStartDate()) < 0) {
			custInvGen.writeDebugMessage(3, "in Advance line is not generated because ");
			custInvGen.writeDebugMessage(3, "Plpc.DateInactive = " + plpc.getDateInactive() +" and InvoiceHeader.NextPeriodStartDate = " + invoiceHeader.getNextPeriodStartDate());
		} else {
    		// The next period is invoiced with origin 0, in advance, without correction and with
    		// the caller's date list.
    		createRENTInvoiceLinesFromRQA(
    			invoiceHeader,
    			plpc,
    			allDatesInInvoicePeriod,
    			invoiceHeader.getNextPeriodStartDate(),
    			invoiceHeader.getNextPeriodEndDate(),
    			allDipForCustAndPLPC,
    			false,
    			null,
    			allInvoiceCorrectionTypesCodePerID,
    			true,
    			0,
    			false,
    			standardStartDate
    		);
		}

        ArrayList allDatesInArrearPeriod = new ArrayList();
        InvoiceHeader ihToCorrect = null;
        // Earlier in-advance headers that may need correction for this customer and invoice
        // business unit.
        ArrayList <InvoiceHeader> previousIHsInAdvanceToCorrect = iLrInvoiceEntities.getPreviousIHsInAdvanceToCorrect(invoiceHeader.getCustomer(), invoiceHeader.getInvoiceBusinessUnit(), invoiceEntities.getPreviousIH());

        if (previousIHsInAdvanceToCorrect != null && !previousIHsInAdvanceToCorrect.isEmpty()) {
            //take only the first invoice of the list
            Iterator itm = previousIHsInAdvanceToCorrect.iterator();
            // Only the first header of the list is corrected.
            InvoiceHeader ih = (InvoiceHeader) itm.next();
            boolean isGAP = false;
            boolean isGAPCorrectionDate = false;

            // The gap runs from the day after the previous header's next period to the day before
            // this header's next period.
            Date firstDayOfGapPeriod = ABSDateUtils.getDatePlusDays(ih.getNextPeriodEndDate(), 1);
            Date lastDayOfGapPeriod = ABSDateUtils.getDatePlusDays(invoiceHeader.getNextPeriodStartDate(), -1);
            Date standardStartDateForGap = null;

            if (plantInvoiceFrequency.getCorrectionDate() != null
    			&& ABSDateUtils.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(), ABSDateUtils.getABSMaxDate()) != 0
    		) {
				// The correction date lies in the gap when it is on or after the gap start and
				// before the gap's last day; the gap then starts the day after it.
				isGAPCorrectionDate = (
						ABSDateUtils.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(), lastDayOfGapPeriod) < 0
					&& ABSDateUtils.compareSQLDates(firstDayOfGapPeriod, plantInvoiceFrequency.getCorrectionDate()) <= 0
				);

				if (isGAPCorrectionDate) {
					firstDayOfGapPeriod = ABSDateUtils.getDatePlusDays(plantInvoiceFrequency.getCorrectionDate(), 1);
				}
    		}

            if (
            	invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 110
            	||
            	(
            		invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 40
            		&&
            		invoiceHeader.getInvoiceFrequency().getPriceFrequencyNumber() == 40
            	)
            ) {
            	// For these frequency settings, a gap exists when its start is before the next
            	// period start. Its standard start date is taken from the frequency one step back
            	// from the gap end.
            	isGAP = ABSDateUtils.compareSQLDates(firstDayOfGapPeriod, invoiceHeader.getNextPeriodStartDate()) < 0;
            	standardStartDateForGap = invoiceHeader.getInvoiceFrequency().getNextDateForFrequency(lastDayOfGapPeriod, -1);
            } else {
                // Otherwise a gap is assumed when this header's period differs, in start or end,
                // from the previous header's next period.
                isGAP = (
                    ABSDateUtils.compareSQLDates(invoiceHeader.getStartDate(), ih.getNextPeriodStartDate()) != 0 ||
                    ABSDateUtils.compareSQLDates(invoiceHeader.getEndDate(), ih.getNextPeriodEndDate()) != 0
                );
            }

			if (isGAP) {
            	custInvGen.writeDebugMessage(3, "There is a GAP period between " + firstDayOfGapPeriod + " and " + lastDayOfGapPeriod);
            	// Gap lines use origin 3 and, when one was computed, the gap's standard start
            	// date.
            	allDatesInArrearPeriod = ABSServerUtils.calculateAllDatesInPeriod(firstDayOfGapPeriod, lastDayOfGapPeriod);
		        //if there is a gap between the current and the previous invoiced month, then the current plpc was not invoiced yet in some days
		        //create invoice lines from the RQA
		        createRENTInvoiceLinesFromRQA(invoiceHeader, plpc, allDatesInArrearPeriod, firstDayOfGapPeriod, lastDayOfGapPeriod, allDipForCustAndPLPC, false, null, allInvoiceCorrectionTypesCodePerID, true, 3, isGAPCorrectionDate, standardStartDateForGap == null ? standardStartDate : standardStartDateForGap);
            }

            SelectionCriteria sc1 = new SelectionCriteria();
            // A previous header with history status 2 gets no correction; only an error is logged.
            if (ih.getCostCenterHistInvDataStatus() == 2) {
                custInvGen.writeErrorLOG(res.getString("Customer1") + " " + invoiceHeader.getDebtor().getNumber() + " " + res.getString("msgNo_corrections1") + ih.getInvoiceNumber() + " " + res.getString("msgNo_corrections2"));
            } else {
	            sc1.addCondition("invoiceHeader", 1, Long.valueOf(ih.getID()), 9);
	            sc1.addCondition("product", 1, Long.valueOf(plpc.getProduct().getID()), 9);
	            sc1.addCondition("sizedefinition", 1, Long.valueOf(plpc.getSizeDefinition().getID()), 9);
	            sc1.addCondition("finishingMethod", 1, Long.valueOf(plpc.getFinishingMethod().getID()), 9);
	    		// Snapshots of origin 1 are read for invoice type 6, and snapshots of origin 0
	    		// otherwise.
	    		if (ih.getInvoiceType() == 6) {
	    			sc1.addCondition("origin", 1, Integer.valueOf(1), 9);
	    		} else {
	    			sc1.addCondition("origin", 1, Integer.valueOf(0), 9);
	    		}

           		// Corrects the previous header's next period against the snapshots selected by
           		// sc1.
           		createRENTInAdvanceCorrectionInvoiceLinesFromRQA(sc1, invoiceHeader, plpc, ih, allInvoiceCorrectionTypesCodePerID, allDipForCustAndPLPC, standardStartDate);
            }

            /// For the current month of the previous invoice
            if (
                (
                    invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 110
                    ||
                    (
                        invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 40
                        &&
                        invoiceHeader.getInvoiceFrequency().getPriceFrequencyNumber() == 40
                    )
                ) && ih.getInvoiceFrequency().getID() == invoiceHeader.getInvoiceFrequency().getID()
            ) {
                // Runs only for these frequency settings and when the previous header has the same
                // frequency; it corrects the days before the previous header's next period.
                ArrayList allOldCCHID;
                // The origin condition is swapped to 2, then 3, then 1, until a query returns
                // snapshots.
                sc1.removeCondition("origin", 1, Integer.valueOf(ih.getInvoiceType() == 6 ? 1 : 0), 9);
                sc1.addCondition("origin", 1, Integer.valueOf(2), 9);

                allOldCCHID = pdCostCenterHistInvData.getCollection(sc1);

                Iterator it = allOldCCHID.iterator();

                //if not found then try the next origin
                if (!it.hasNext()) {
                sc1.removeCondition("origin", 1, Integer.valueOf(2), 9);
                sc1.addCondition("origin", 1, Integer.valueOf(3), 9);

                allOldCCHID = pdCostCenterHistInvData.getCollection(sc1);

                it = allOldCCHID.iterator();

                //if not found then try the next origin
                if (!it.hasNext()) {
                sc1.removeCondition("origin", 1, Integer.valueOf(3), 9);
                sc1.addCondition("origin", 1, Integer.valueOf(1), 9);

                allOldCCHID = pdCostCenterHistInvData.getCollection(sc1);

                it = allOldCCHID.iterator();
                }

                }
                // One snapshot per distribution point; a later one for the same point replaces an
                // earlier one.
                HashMap allCCHIDperDipHT = new HashMap();

                //get all the existing CCHID for one product
                while (it.hasNext()) {
                    CostCenterHistInvData oldCCHID = (CostCenterHistInvData) it.next();
                    allCCHIDperDipHT.put(oldCCHID.getDistributionPoint(), oldCCHID);
                }

                // The last day before the previous header's next period.
                Date lastDayOfMonthPrevious = ABSDateUtils.getDatePlusDays(ih.getNextPeriodStartDate(), -1);
                Date firstDayOfCorrectionPeriod = invoiceHeader.getStartDate();

                if (
                    plantInvoiceFrequency.getCorrectionDate() != null &&
                    ABSDateUtils.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(), ABSDateUtils.getABSMaxDate()) != 0
                ) {
                    // The correction date counts when it lies within the correction period, both
                    // ends included. Unless it is the last day, the period then starts on the day
                    // after it.
                    isGAPCorrectionDate = (
                        ABSDateUtils.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(), lastDayOfMonthPrevious) <= 0 &&
                        ABSDateUtils.compareSQLDates(firstDayOfCorrectionPeriod, plantInvoiceFrequency.getCorrectionDate()) <= 0
                    );

                    if (
                        isGAPCorrectionDate &&
                        ABSDateUtils.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(), lastDayOfMonthPrevious) != 0
                    ) {
                        firstDayOfCorrectionPeriod = ABSDateUtils.getDatePlusDays(plantInvoiceFrequency.getCorrectionDate(), 1);
                    }
                }

                isGAP = ABSDateUtils.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(), lastDayOfMonthPrevious) < 0;

                // Corrections are built only when the period start is before its last day.
                if (isGAP && ABSDateUtils.compareSQLDates(firstDayOfCorrectionPeriod, lastDayOfMonthPrevious) < 0) {
                    if (ih.getCostCenterHistInvDataStatus() == 2) {
                        custInvGen.writeErrorLOG(res.getString("Customer1") + " " + invoiceHeader.getDebtor().getNumber() + " " + res.getString("msgNo_corrections1") + ih.getInvoiceNumber() + " " + res.getString("msgNo_corrections2"));
                    } else {
                        custInvGen.writeDebugMessage(3, "Create Corrections for current month of the previous invoice, process RQA between " + firstDayOfCorrectionPeriod + " and " + lastDayOfMonthPrevious);
                        allDatesInArrearPeriod = ABSServerUtils.calculateAllDatesInPeriod(firstDayOfCorrectionPeriod, lastDayOfMonthPrevious);
                        // Correction run with origin 9 against the snapshots found above.
                        createRENTInvoiceLinesFromRQA(invoiceHeader, plpc, allDatesInArrearPeriod, firstDayOfCorrectionPeriod, lastDayOfMonthPrevious, allDipForCustAndPLPC, true, allCCHIDperDipHT, allInvoiceCorrectionTypesCodePerID, true, 9, isGAPCorrectionDate, standardStartDate);
                    }
                }

            }
        }
        else {
            //first check if there is some rent amounts for current PLPC before this invoice that were not invoiced
            //GAP
            boolean isGAP = false;
            boolean isGAPCorrectionDate = false ;

            // Without a previous header, the gap starts the day after the plpc's cut-off date and
            // ends the day before the next period.
            Date firstDayOfGapPeriod = ABSDateUtils.getDatePlusDays(iLrInvoiceEntities.getCutOffDate(plpc, custInvGen, invoiceHeader), 1);
            Date lastDayOfGapPeriod = ABSDateUtils.getDatePlusDays(invoiceHeader.getNextPeriodStartDate(), -1);
            Date standardStartDateForGap = null;

            if (
                (
                    invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 110 ||
                    (
                        invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 40 &&
                        invoiceHeader.getInvoiceFrequency().getPriceFrequencyNumber() == 40
                    )
                )
            ) {
                // For these frequency settings, a correction date on or after the gap start moves
                // the gap start past it, and the standard start is taken one frequency step back
                // from the gap end.
                if (
                    plantInvoiceFrequency.getCorrectionDate() != null &&
                    ABSDateUtils.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(), ABSDateUtils.getABSMaxDate()) != 0 &&
                    ABSDateUtils.compareSQLDates(firstDayOfGapPeriod, plantInvoiceFrequency.getCorrectionDate()) <= 0
                ) {
                    firstDayOfGapPeriod = ABSDateUtils.getDatePlusDays(plantInvoiceFrequency.getCorrectionDate(), 1);
                }

                standardStartDateForGap = invoiceHeader.getInvoiceFrequency().getNextDateForFrequency(lastDayOfGapPeriod, -1);
            }

            if (plantInvoiceFrequency.getCorrectionDate() != null
	    			&& ABSDateUtils.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(), ABSDateUtils.getABSMaxDate()) != 0) {
					// The correction date is checked again against the possibly moved gap start.
					// Unless it is the gap's last day, the start moves to the day after it.
					// Example: a gap from the 1st to the 20th with a correction date on the 10th
					// becomes the 11th to the 20th.
					isGAPCorrectionDate = (
						ABSDateUtils.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(), lastDayOfGapPeriod) <= 0
						&& ABSDateUtils.compareSQLDates(firstDayOfGapPeriod, plantInvoiceFrequency.getCorrectionDate()) <= 0
						);

					if (isGAPCorrectionDate && ABSDateUtils.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(), lastDayOfGapPeriod) != 0) {
						firstDayOfGapPeriod = ABSDateUtils.getDatePlusDays(plantInvoiceFrequency.getCorrectionDate(), 1);
					}
	    		}

			// A gap needs a start strictly before its end, so a single-day span is not invoiced
			// here.
			isGAP = ABSDateUtils.compareSQLDates(firstDayOfGapPeriod, lastDayOfGapPeriod) < 0;
			if (isGAP) {
            	custInvGen.writeDebugMessage(3, "There is a GAP period between " + firstDayOfGapPeriod + " and " + lastDayOfGapPeriod);
            	// Gap lines without a previous header use origin 2.
            	allDatesInArrearPeriod = ABSServerUtils.calculateAllDatesInPeriod(firstDayOfGapPeriod, lastDayOfGapPeriod);
		        //if there is a gap between the current and the previous invoiced month, then the current plpc was not invoiced yet in some days
		        //create invoice lines from the RQA
		        createRENTInvoiceLinesFromRQA(invoiceHeader, plpc, allDatesInArrearPeriod, firstDayOfGapPeriod, lastDayOfGapPeriod, allDipForCustAndPLPC, false, null, allInvoiceCorrectionTypesCodePerID, true, 2, isGAPCorrectionDate, standardStartDateForGap == null ? standardStartDate : standardStartDateForGap);
            }
        }
    }

    /**
     * Creates invoice line detail.
     *
     * @param invoiceHeader invoiceHeader
     * @param plpc plpc
     * @param distributionPoint distributionPoint
     * @param noOfDaysInBetween noOfDaysInBetween
     * @param actualPrice actualPrice
     * @param actualDiscount actualDiscount
     * @param actualQuantity actualQuantity
     * @param calcPrice calcPrice
     * @param rentStops rentStops
     * @param lineType lineType
     * @param startDate startDate
     * @param endDate endDate
     * @param correctionType correctionType
     * @param allInvoiceCorrectionTypesCodePerID allInvoiceCorrectionTypesCodePerID
     * @param oldPrice oldPrice
     * @param oldDiscount oldDiscount
     * @param oldCalcPrice oldCalcPrice
     * @param oldRentStop oldRentStop
     * @param oldQuantity oldQuantity
     * @param standardStartDate standard period start date
     *
     * @return invoice line detail
     */
    private ArrayList createInvoiceLineDetail(final InvoiceHeader invoiceHeader, final ProductListPerCustomer plpc, final DistributionPoint distributionPoint, final int noOfDaysInBetween, final ArrayList actualPrice, final ArrayList actualDiscount, final ArrayList actualQuantity, final ArrayList calcPrice, final ArrayList rentStops, final int lineType, final Date startDate, final Date endDate, final int correctionType, final HashMap allInvoiceCorrectionTypesCodePerID, final ArrayList oldPrice, final ArrayList oldDiscount, final ArrayList oldCalcPrice, final ArrayList oldRentStop, final ArrayList oldQuantity, Date standardStartDate) {
        // The -999 starting values differ from the first eligible day's values, so that day
        // normally opens the first detail.
        double prevPrice = -999.0;
        double prevDiscount = -999.0;
        long prevQty = -999;
        // Amounts are rounded to the invoice amount decimals plus 2.
        final int decimals = invoiceHeader.getCustomer().getCurrency().getInvoiceAmountDecimals();
        boolean inAdvancePriceDate = false;

        //check dates to set rentPeriodPriceType
        if (invoiceHeader.getNextPeriodStartDate() != null && (ABSDateUtils.compareSQLDates(invoiceHeader.getNextPeriodStartDate(), startDate) == 0) && (ABSDateUtils.compareSQLDates(invoiceHeader.getNextPeriodEndDate(), endDate) == 0)) {
            inAdvancePriceDate = true;
        }

        if (!inAdvancePriceDate) {
            // Otherwise the standard start date is adjusted before use: monthly frequencies first
            // pass through getLastMonthDate, and then one day is added.
            if (invoiceHeader.getInvoiceFrequency().isMonthly()) {
                standardStartDate = ABSDateUtils.getLastMonthDate(standardStartDate);
            }

            standardStartDate = ABSDateUtils.getDatePlusDays(standardStartDate, 1);
        }

        // Placeholder until the first detail is created.
        InvoiceLineDetail ild = new InvoiceLineDetail();

        int rentStop = 0;

        final ArrayList invoiceLineDetails = new ArrayList();
        final ArrayList ildCreditLines = new ArrayList();
        // For types 104 and 106, each detail gets a credit detail holding the old values, and
        // these are kept in ildCreditLines.
        InvoiceLineDetail invoiceLineDetailCredit = ild;

        double prevOldPrice = -999.0;
        double prevOldDiscount = -999.0;
        long prevOldQty = -999;

        // Tells whether the last detail in the list can still be closed by a day that ends its
        // span; it is cleared after closing and set again when a new detail opens.
        boolean openRent = true;
        int idInvoiceCorrectionType = -1;
        int idInvoiceCreditType = -1;

        //get proper correction type id
        switch (correctionType) {
            // Ids are resolved from correction codes: 104 and 106 also get the credit ids of codes
            // 103 and 105, and 109 gets its own. The map must hold Long values for these codes,
            // because a missing entry fails with a NullPointerException on unboxing.
            case 104:
                idInvoiceCorrectionType = ((Long) allInvoiceCorrectionTypesCodePerID.get("104")).intValue();
                idInvoiceCreditType = ((Long) allInvoiceCorrectionTypesCodePerID.get("103")).intValue();

                break;

            case 106:
                idInvoiceCorrectionType = ((Long) allInvoiceCorrectionTypesCodePerID.get("106")).intValue();
                idInvoiceCreditType = ((Long) allInvoiceCorrectionTypesCodePerID.get("105")).intValue();

                break;

            case 109:
                idInvoiceCorrectionType = ((Long) allInvoiceCorrectionTypesCodePerID.get("109")).intValue();

                break;

            default:

                break;
        }

        for (int i = 0; i < noOfDaysInBetween; i++) {
            // Each rent-stop entry must be an Integer, and every list must hold at least
            // noOfDaysInBetween entries. Price corrections (104) act only on days whose price
            // changed, and discount corrections (106) only on days whose discount changed; days
            // that fail this test neither open nor close a detail.
            rentStop = ((Integer) rentStops.get(i)).intValue();

            //close the open detail line for a rent line when there is no rentstop
            if (lineType == 1 && rentStop == 0) {
                // For line type 1, a day without a rent stop only closes the open detail; no
                // detail is ever opened on such a day.
                if (!invoiceLineDetails.isEmpty() && openRent) { //modify ild of previous because it ends the day before
                    ild = (InvoiceLineDetail) invoiceLineDetails.get(invoiceLineDetails.size() - 1);
                    // The closed detail ends the day before the current day, and its amount is
                    // recalculated over its real length. Example: opened on day 3 and closed on
                    // day 6 it covers 3 days; a calculated price of 2.0, quantity 10 and no
                    // discount give 2.0 × 3 × 10 × 100 / -100 = -60.0.
                    ild.setEnddate(ABSDateUtils.getDatePlusDays(startDate, i - 1));
                    setRentPeriodPriceType(ild, inAdvancePriceDate ? invoiceHeader.getNextPeriodStartDate() : standardStartDate, inAdvancePriceDate ? invoiceHeader.getNextPeriodEndDate() : endDate, plpc);
                    int noOfDaysInPeriod = ABSDateUtils.getNoDaysInBetween(ild.getEnddate(), ild.getStartdate()) + 1;

                    if (prevPrice != -999.0) {
                        ild.setInvCalcAmount(
                                ABSNumberUtils.round(ild.getInvCalcPrice() * noOfDaysInPeriod * prevQty * (100 - prevDiscount) / -100, decimals + 2)
                        );
                    }

                    //update element for invoiceLineDetail in the array
                    invoiceLineDetails.remove(invoiceLineDetails.size() - 1);
                    invoiceLineDetails.add(invoiceLineDetails.size(), ild);
                    openRent = false;
                }
            }
            //creates invoice lines depending on the correction type
            else if (((correctionType != 104)
                      ||
                      (((Double) actualPrice.get(i)).doubleValue() != ((Double) oldPrice.get(i)).doubleValue()))
                    &&
                    ((correctionType != 106)
                     ||
                     (((Double) actualDiscount.get(i)).doubleValue() != ((Double) oldDiscount.get(i)).doubleValue()))) {
                // For type 110, a day without an old rent stop closes the open detail, and here
                // the amount is positive.
                if (correctionType == 110 && ((Integer) oldRentStop.get(i)).intValue() == 0) {
                    if (!invoiceLineDetails.isEmpty() && openRent) { //modify ild of previous because it ends the day before
                        ild = (InvoiceLineDetail) invoiceLineDetails.get(invoiceLineDetails.size() - 1);

                        ild.setEnddate(ABSDateUtils.getDatePlusDays(startDate, i - 1));
                        setRentPeriodPriceType(ild, inAdvancePriceDate ? invoiceHeader.getNextPeriodStartDate() : standardStartDate, inAdvancePriceDate ? invoiceHeader.getNextPeriodEndDate() : endDate, plpc);
                        int noOfDaysInPeriod = ABSDateUtils.getNoDaysInBetween(ild.getEnddate(), ild.getStartdate()) + 1;

                        if (prevPrice != -999.0) {
                            ild.setInvCalcAmount(
                                ABSNumberUtils.round(ild.getInvCalcPrice() * noOfDaysInPeriod * prevQty * (100 - prevDiscount) / 100, decimals + 2)
                            );
                        }

                        //update element for invoiceLineDetail in the array
                        invoiceLineDetails.remove(invoiceLineDetails.size() - 1);
                        invoiceLineDetails.add(invoiceLineDetails.size(), ild);
                        openRent = false;
                    }
                }
                else if (correctionType == 109 && ((Integer) rentStops.get(i)).intValue() == 0) {
                    // For type 109, a day without a new rent stop closes the open detail with a
                    // negative amount.
                    if (!invoiceLineDetails.isEmpty() && openRent) { //modify ild of previous because it ends the day before
                        ild = (InvoiceLineDetail) invoiceLineDetails.get(invoiceLineDetails.size() - 1);
                        ild.setEnddate(ABSDateUtils.getDatePlusDays(startDate, i - 1));
                        // In week 53 of startDate, with frequency number 40 and price frequency
                        // number 40, the price type is always 0; otherwise it is computed.
                        if(
                            ABSDateUtils.getWeekNumber(startDate) == 53
                            && invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 40
                            && invoiceHeader.getInvoiceFrequency().getPriceFrequencyNumber() == 40
                        ) {
                            ild.setRentPeriodPriceType(0);
                        } else {
                            setRentPeriodPriceType(ild, inAdvancePriceDate ? invoiceHeader.getNextPeriodStartDate() : standardStartDate, inAdvancePriceDate ? invoiceHeader.getNextPeriodEndDate() : endDate, plpc);
                        }
                        int noOfDaysInPeriod = ABSDateUtils.getNoDaysInBetween(ild.getEnddate(), ild.getStartdate()) + 1 ;

                        if (prevPrice != -999.0) {
                            ild.setInvCalcAmount(
                                ABSNumberUtils.round(ild.getInvCalcPrice() * noOfDaysInPeriod * prevQty * (100 - prevDiscount) / -100, decimals + 2)
                            );
                        }

                        //update element for invoiceLineDetail in the array
                        invoiceLineDetails.remove(invoiceLineDetails.size() - 1);
                        invoiceLineDetails.add(invoiceLineDetails.size(), ild);
                        openRent = false;
                    }
                }
                else { //create a new invoiceLineDetailLine except begin and end date and qty
                    //test if data has changed, in order to modify enddate of previous ild and create a new one with different data
                    boolean test = (
                            (prevPrice != ((Double) actualPrice.get(i)).doubleValue())
                            || (prevDiscount != ((Double) actualDiscount.get(i)).doubleValue())
                            || (prevQty != ((Integer) actualQuantity.get(i)).intValue())
                        );
                    // By default a new detail starts when price, discount or quantity differs from
                    // the values of the current detail. modify says whether that current detail
                    // must be closed first.
                    boolean modify = true;

                    // for a quantity correction only a quantity change needs a new detail line
                    if (correctionType == 102) {
                        test = (prevQty != ((Integer) actualQuantity.get(i)).intValue());
                    }

                    // Price corrections split only on price changes, and discount corrections only
                    // on discount changes.
                    if (correctionType == 104) {
                        test = (prevPrice != ((Double) actualPrice.get(i)).doubleValue());
                    }

                    if (correctionType == 106) {
                        test = (prevDiscount != ((Double) actualDiscount.get(i)).doubleValue());
                    }

                    // For 110, the current detail's values are compared with the old price,
                    // discount and quantity of the day.
                    if (correctionType == 110) {
                        test = (
                                (prevPrice != ((Double) oldPrice.get(i)).doubleValue())
                                || (prevDiscount != ((Double) oldDiscount.get(i)).doubleValue())
                                || (prevQty != ((Integer) oldQuantity.get(i)).intValue())
                        );
                    }

                    // A rent-stop day right after a day without a stop opens a new detail even
                    // when no value changed, because the earlier detail was already closed. modify
                    // is false so that closed detail is not touched again. Example: stops on days
                    // 2-3 and 6-7 with equal values give two details.
                    if (!test && lineType == 1 && rentStop == 1 && i > 0 && ((Integer) rentStops.get((i - 1))).intValue() == 0) {
                        test = true;
                        modify = false;
                    }

                    //creates new ild line
                    if (test) {
                        // The previous detail ends the day before the current day, and its amount
                        // is recalculated over its real length; the amount is negative for line
                        // type 1 and for type 109.
                        if (!invoiceLineDetails.isEmpty() && modify) { //modify ild of previous because it ends the day before
                            ild = (InvoiceLineDetail) invoiceLineDetails.get(invoiceLineDetails.size() - 1);
                            ild.setEnddate(
                                ABSDateUtils.getDatePlusDays(startDate, i - 1)
                            );
                            if(
                                ABSDateUtils.getWeekNumber(startDate) == 53
                                && invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 40
                                && invoiceHeader.getInvoiceFrequency().getPriceFrequencyNumber() == 40
                            ) {
                                ild.setRentPeriodPriceType(0);
                            } else {
                                setRentPeriodPriceType(ild, inAdvancePriceDate ? invoiceHeader.getNextPeriodStartDate() : standardStartDate, inAdvancePriceDate ? invoiceHeader.getNextPeriodEndDate() : endDate, plpc);
                            }
                            int noOfDaysInPeriod = ABSDateUtils.getNoDaysInBetween(ild.getEnddate(), ild.getStartdate()) + 1;

                            if (lineType == 2) {
                                ild.setInvCalcAmount(0);
                            } else if (prevPrice != -999.0) { //amount is negative for rent lines and rentstop removal corrections
                                ild.setInvCalcAmount(
                                    ABSNumberUtils.round(
                                        ild.getInvCalcPrice() * noOfDaysInPeriod * prevQty * (100 - prevDiscount) /
                                        (lineType == 1 || correctionType == 109 ? -100 : 100),
                                            decimals + 2)
                                );
                            }

                            //update element for invoiceLineDetail in the array
                            invoiceLineDetails.remove(invoiceLineDetails.size() - 1);
                            invoiceLineDetails.add(invoiceLineDetails.size(), ild);

                            if (
                                correctionType == 104 ||
                                correctionType == 106
                            ) { //update  invoiceLineDetailCredit
                                // ildCreditLines gets one entry per detail of types 104 and 106,
                                // so it is not empty whenever invoiceLineDetails is not.
                                invoiceLineDetailCredit = (InvoiceLineDetail) ildCreditLines.get(ildCreditLines.size() - 1);
                                invoiceLineDetailCredit.setEnddate(ABSDateUtils.getDatePlusDays(startDate, i - 1));
                                invoiceLineDetailCredit.setCorrectionType(new InvoiceCorrectionType(idInvoiceCreditType));
                            }

                            //re-calculate credit
                            switch (correctionType) {
                                case 104:
                                case 106:
                                    if (prevOldPrice != -999.0) {
                                        // The credit amount uses the length of the detail just
                                        // closed and the old price, discount and quantity, with a
                                        // negative sign.
                                        invoiceLineDetailCredit.setInvCalcAmount(ABSNumberUtils.round(invoiceLineDetailCredit.getInvCalcPrice() * (ABSDateUtils.getNoDaysInBetween(ild.getEnddate(), ild.getStartdate()) + 1) * prevOldQty * (100 - prevOldDiscount) / -100, decimals + 2));
                                    }

                                    break;

                                default:

                                    break;
                            }

                            //for price and discount correction update ildCreditLines with new element
                            if (
                                correctionType == 104 ||
                                correctionType == 106
                            ) {
                                // The updated credit replaces the last entry of the credit list.
                                ildCreditLines.remove(ildCreditLines.size() - 1);
                                ildCreditLines.add(invoiceLineDetailCredit);
                            }
                        }

                        //create new element for invoiceLineDetail in the array
                        openRent = true;
                        ild = new InvoiceLineDetail();
                        ild.setInvoiceHeader(invoiceHeader);
                        ild.setInvoiceLine(null);
                        ild.setDistributionPoint(distributionPoint);
                        ild.setProduct(plpc.getProduct());
                        ild.setSizedefinition(plpc.getSizeDefinition());
                        ild.setFinishingMethod(plpc.getFinishingMethod());
                        ild.setDeliveryScheme(null); //no DS for Rental
                        ild.setCostCenter(distributionPoint.getCostCenter());
                        // A new detail first runs to endDate; a later change closes it earlier.
                        ild.setStartdate(ABSDateUtils.getDatePlusDays(startDate, i));
                        ild.setEnddate(endDate);
                        if(
                            ABSDateUtils.getWeekNumber(startDate) == 53
                            && invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 40
                            && invoiceHeader.getInvoiceFrequency().getPriceFrequencyNumber() == 40
                        ) {
                            ild.setRentPeriodPriceType(0);
                        } else {
                            setRentPeriodPriceType(ild, inAdvancePriceDate ? invoiceHeader.getNextPeriodStartDate() : standardStartDate, inAdvancePriceDate ? invoiceHeader.getNextPeriodEndDate() : endDate, plpc);
                        }
                        ild.setDetailLineType(lineType);

                        // For 110, on days where the stop was removed or unchanged, the detail
                        // takes the old price, discount and quantity; otherwise it takes the
                        // current ones.
                        if (correctionType == 110 && ((Integer) rentStops.get(i)).intValue() <= ((Integer) oldRentStop.get(i)).intValue()) {
                            prevPrice = ((Double) oldPrice.get(i)).doubleValue();
                            prevDiscount = ((Double) oldDiscount.get(i)).doubleValue();
                            prevQty = ((Integer) oldQuantity.get(i)).intValue();
                        }
                        else {
                            prevPrice = ((Double) actualPrice.get(i)).doubleValue();
                            prevDiscount = ((Double) actualDiscount.get(i)).doubleValue();
                            prevQty = ((Integer) actualQuantity.get(i)).intValue();
                        }

                        ild.setInvPeriodPrice(prevPrice);
                        ild.setInvPeriodDiscount(prevDiscount);
                        ild.setInvQty(prevQty);

                        // The calculated price comes from the old list only for 110 on days where
                        // the stop was removed (new below old). With equal stops, the values are
                        // old but the calculated price is current.
                        if (
                            correctionType != 110 ||
                            ((Integer) rentStops.get(i)).intValue() >= ((Integer) oldRentStop.get(i)).intValue()
                        ) {
                            ild.setInvCalcPrice(((Double) calcPrice.get(i)).doubleValue());
                        } else {
                            ild.setInvCalcPrice(((Double) oldCalcPrice.get(i)).doubleValue());
                        }

                        // Sample details (line type 2) always carry an amount of 0.
                        if (lineType == 2) {
                            ild.setInvCalcAmount(0);
                        } else if (prevPrice != -999.0) {
                            // The first detail with price type 1 is priced by periods: the period
                            // price times the number of weeks or months in the invoice period.
                            if (
                                invoiceLineDetails.isEmpty() &&
                                ild.getRentPeriodPriceType() == 1
                            ) {
                                ild.setInvCalcAmount(
                                    ABSNumberUtils.round(
                                        ild.getInvPeriodPrice() *
                                        invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod() *
                                        prevQty * (100 - prevDiscount) /
                                        (lineType == 1 || correctionType == 109 ? -100 : 100),
                                            decimals + 2
                                    )
                                );
                            } else {
                                // Otherwise the amount is the calculated price times the days up
                                // to endDate, times quantity, times the remaining percentage.
                                // Example: price 1.5, 10 days, quantity 4 and discount 25 give 1.5
                                // × 10 × 4 × 75 / 100 = 45.0, or -45.0 for line type 1.
                                ild.setInvCalcAmount(
                                    ABSNumberUtils.round(
                                        ild.getInvCalcPrice() * (ABSDateUtils.getNoDaysInBetween(ild.getEnddate(), ild.getStartdate()) + 1) * prevQty * (100 - prevDiscount) /
                                        (lineType == 1 || correctionType == 109 ? -100 : 100),
                                            decimals + 2
                                    )
                                );
                            }

                         }

                        if (
                            correctionType == 104 ||
                            correctionType == 106
                        ) { //create invoiceLineDetailCredit
                            // The credit starts as a copy of the new detail and then gets the old
                            // values.
                            invoiceLineDetailCredit = (InvoiceLineDetail) ild.makeCopy();
                        }

                        //set proper calculation for amount
                        switch (correctionType) { //set Correction type
                            // Example: a quantity going from 7 to 1 gives a difference of -6 and
                            // code 101; a rise gives code 102.
                            case 102:
                                // When qty of the PLPC reduced from 7 to 1 then we have to add the negative qty too and not just the positive qty.
                                idInvoiceCorrectionType = (prevQty < 0) ? ((Long) allInvoiceCorrectionTypesCodePerID.get("101")).intValue() : ((Long) allInvoiceCorrectionTypesCodePerID.get("102")).intValue();

                                break;

                            case 104:
                            case 106:
                                invoiceLineDetailCredit.setCorrectionType(new InvoiceCorrectionType(idInvoiceCreditType));
                                prevOldPrice = ((Double) oldPrice.get(i)).doubleValue();
                                prevOldDiscount = ((Double) oldDiscount.get(i)).doubleValue();
                                prevOldQty = ((Integer) oldQuantity.get(i)).intValue();
                                invoiceLineDetailCredit.setInvPeriodPrice(prevOldPrice);
                                invoiceLineDetailCredit.setInvPeriodDiscount(prevOldDiscount);
                                invoiceLineDetailCredit.setInvQty(prevOldQty);

                                if (
                                    prevOldPrice != -999.0
                                ) {
                                    invoiceLineDetailCredit.setInvCalcPrice(((Double) oldCalcPrice.get(i)).doubleValue());

                                    // The copy still ends on endDate when this runs, so the
                                    // period-based amount applies to the first credit whenever it
                                    // starts on startDate; other credits use the day count of the
                                    // new detail.
                                    if (
                                        ildCreditLines.isEmpty() &&
                                        invoiceLineDetailCredit.getEnddate().equals(endDate) &&
                                        invoiceLineDetailCredit.getStartdate().equals(startDate)
                                    ) {
                                        invoiceLineDetailCredit.setInvCalcAmount(
                                            ABSNumberUtils.round(
                                                invoiceLineDetailCredit.getInvPeriodPrice() *
                                                invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod() *
                                                prevOldQty * (100 - prevOldDiscount) / -100,
                                                    decimals + 2
                                            )
                                        );
                                    }
                                    else {
                                        invoiceLineDetailCredit.setInvCalcAmount(
                                            ABSNumberUtils.round(
                                                invoiceLineDetailCredit.getInvCalcPrice() * (ABSDateUtils.getNoDaysInBetween(ild.getEnddate(), ild.getStartdate()) + 1) * prevOldQty * (100 - prevOldDiscount) / -100,
                                                    decimals + 2
                                            )
                                        );
                                    }
                                }

                                break;

                            case 110: //create an invoice for an rentstart/end add
                                // Code 110 when the stop was removed that day (new below old),
                                // code 109 otherwise.
                                idInvoiceCorrectionType = (((Integer) rentStops.get(i)).intValue() < ((Integer) oldRentStop.get(i)).intValue()) ? ((Long) allInvoiceCorrectionTypesCodePerID.get("110")).intValue() : ((Long) allInvoiceCorrectionTypesCodePerID.get("109")).intValue();

                                break;

                            default:

                                break;
                        }

                        // Type 0 details get no correction type.
                        if (correctionType >= 101) {
                            ild.setCorrectionType(new InvoiceCorrectionType(idInvoiceCorrectionType));
                        }

                        if (
                            correctionType == 104 ||
                            correctionType == 106
                        ) {
                            invoiceLineDetailCredit.setCorrectionType(new InvoiceCorrectionType(idInvoiceCreditType));
                            custInvGen.writeDebugMessage(3, "create invoiceLineDetailCredit with  price: " + invoiceLineDetailCredit.getInvPeriodPrice() + ", discount: " + invoiceLineDetailCredit.getInvPeriodDiscount() +", calcPrice: " + invoiceLineDetailCredit.getInvCalcPrice() + ", amount: " + invoiceLineDetailCredit.getInvCalcAmount() + ", qty: " + invoiceLineDetailCredit.getInvQty() + ", for period: " + invoiceLineDetailCredit.getStartdate()+ "  to : " + invoiceLineDetailCredit.getEnddate());
                            ildCreditLines.add(invoiceLineDetailCredit);
                        }

                        custInvGen.writeDebugMessage(3, "create invoiceLineDetail with  price: " + ild.getInvPeriodPrice() + ", discount: " + ild.getInvPeriodDiscount() + ", calcPrice: " + ild.getInvCalcPrice() + ", amount: " + ild.getInvCalcAmount() + ", qty: " + ild.getInvQty()+ ", for period: " + ild.getStartdate()+ "  to : " + ild.getEnddate());
                        invoiceLineDetails.add(ild);
                    }
                }
            }
         }

         //merge both arrayList of detail lines in a single one
         if (!ildCreditLines.isEmpty()) {
             // Credit details follow all regular details in the returned list.
             invoiceLineDetails.addAll(ildCreditLines);
         }

         return invoiceLineDetails;
     }

    /**
     * Sets the rent period price type of the detail line: 1 when the detail line, limited to the PLPC
     * active dates, covers exactly the given period, otherwise 0.
     *
     * @param ild the invoice line detail
     * @param startDate the period start date
     * @param endDate the period end date
     * @param plpc the ProductListPerCustomer
     */
    protected void setRentPeriodPriceType(
    	InvoiceLineDetail ild,
    	Date startDate,
    	Date endDate,
    	ProductListPerCustomer plpc
    ) {
    	Date startDateP;
    	Date endDateP;
    	try {
    		// Clamps the detail to the plpc's active dates before comparing. Example: a plpc
    		// inactive from the 20th and a detail and period both running from the 1st to the 31st
    		// give an end of the 20th, not the 31st, so the type is 0.
    		startDateP = ABSDateUtils.getMaxDate(ild.getStartdate(), plpc.getDateActive());
    		endDateP = ABSServerUtils.getMinDate(ild.getEnddate(), plpc.getDateInactive());
    	} catch(Exception e) {
    		// Any exception from the date helpers falls back to the detail's own dates.
    		startDateP = ild.getStartdate();
    		endDateP = ild.getEnddate();
    	}
    	ild.setRentPeriodPriceType(ABSDateUtils.compareSQLDates(startDateP, startDate) == 0 && ABSDateUtils.compareSQLDates(endDateP, endDate) == 0 ? 1 : 0);
    }

    /**
     * Create Invoice Line
     *
     * @param invoiceHeader invoiceHeader
     * @param plpc plpc
     * @param invoiceLineDetails invoiceLineDetails
     * @param correctedIH correctedIH
     * @param inAdvance inAdvance
     *
     * @throws ServerArchipelException serverArchipelException
     */
    public void createInvoiceLines(
    	final InvoiceHeader invoiceHeader,
    	final ProductListPerCustomer plpc,
    	ArrayList invoiceLineDetails,
    	InvoiceHeader correctedIH,
    	boolean inAdvance
    ) throws ServerArchipelException {
    	long sumInvQty = 0;
    	double sumInvCalcAmount = 0;
    	InvoiceLineDetail ild = new InvoiceLineDetail();

        Hashtable allInvoiceLineDetailsPerInvoiceLine = new Hashtable();

        //group the invoice line details per invoice line
        String keyInvoiceLine = "";
        Iterator it = invoiceLineDetails.iterator();

        while (it.hasNext()) {
            ild = (InvoiceLineDetail) it.next();

            if (ild.getCorrectionType() != null) {
                // Loads the correction type so that its code is available for the grouping key.
                pdInvoiceCorrectionType.loadInfo(ild.getCorrectionType());
            }

            // Details with the same line type, correction code ("000" without one), start, end,
            // period price and period discount share one invoice line. The key is their plain
            // string concatenation.
            keyInvoiceLine =
                ild.getDetailLineType() + (ild.getCorrectionType() == null ? "000" : ild.getCorrectionType().getCode()) +
                String.valueOf(ild.getStartdate()) + String.valueOf(ild.getEnddate()) +
                ild.getInvPeriodPrice() + ild.getInvPeriodDiscount();

            //get array list of invoice line details
            if (allInvoiceLineDetailsPerInvoiceLine.containsKey(keyInvoiceLine)) {
                // Reassigning the parameter only reuses the variable; the iterator still walks the
                // caller's original list.
                invoiceLineDetails = (ArrayList) allInvoiceLineDetailsPerInvoiceLine.get(keyInvoiceLine);
            } else {
                invoiceLineDetails = new ArrayList();
            }

            invoiceLineDetails.add(ild);
            allInvoiceLineDetailsPerInvoiceLine.put(keyInvoiceLine, invoiceLineDetails);
        }

        InvoiceLineProduct ilp;

        //create a invoice line for an invoice line detail collection
        Enumeration allInvoiceLine = allInvoiceLineDetailsPerInvoiceLine.keys();

        // Hashtable enumeration has no defined order, so the lines are created in no fixed order.
        while (allInvoiceLine.hasMoreElements()) {
            sumInvQty = 0;
            keyInvoiceLine = (String) allInvoiceLine.nextElement();
            sumInvCalcAmount = 0;

            final Hashtable allCostCenterInvoiceLinesHT = new Hashtable();

            ArrayList invoiceLineDetailsPerInvoiceLine = (ArrayList) allInvoiceLineDetailsPerInvoiceLine.get(keyInvoiceLine);

            Iterator iter = invoiceLineDetailsPerInvoiceLine.iterator();

            //calculate amount and qty for the detail lines
            while (iter.hasNext()) {
                ild = (InvoiceLineDetail) iter.next();
                // Quantity and amount are summed over all details of the group.
                sumInvQty += ild.getInvQty();
                sumInvCalcAmount += ild.getInvCalcAmount();

                //calculate costCenterInvoiceLine
                 if (ild.getDetailLineType() != 2) {
                     // Sample details add to the line totals but not to the cost center lines.
                     // Hashtable keys must not be null, so a detail without a cost center fails
                     // here.
                     if (allCostCenterInvoiceLinesHT.containsKey(ild.getCostCenter())) {
                         CostCenterInvoiceLine ccil = (CostCenterInvoiceLine) allCostCenterInvoiceLinesHT.get(
                                 ild.getCostCenter());

                         ccil.setQuantity(ccil.getQuantity() + ild.getInvQty());
                         ccil.setAmount(ccil.getAmount() + ild.getInvCalcAmount());
                         allCostCenterInvoiceLinesHT.put(ild.getCostCenter(), ccil);
                     } else {
                         CostCenterInvoiceLine ccil = new CostCenterInvoiceLine();

                         ccil.setCostCenter(ild.getCostCenter());
                         ccil.setQuantity(ild.getInvQty());
                         ccil.setAmount(ild.getInvCalcAmount());
                         allCostCenterInvoiceLinesHT.put(ild.getCostCenter(), ccil);
                     }
                 }
            }

            // When the group's amount is 0, the utility bean's amount calculation is switched off
            // for this line and switched on again at the end of the group.
            if (sumInvCalcAmount == 0) {
                invoiceLineRentUtilityBean.setCalculateAmount(false);
            }

            //create invoice line
            ilp = createProductInvoiceLine(
    			invoiceHeader,
    			plpc.getProduct() ,
    			plpc.getSizeDefinition(),
    			plpc.getFinishingMethod(),
    			plpc.getCustomCode(),
    			plpc.getCustomDescription(),
    			plpc.getBillingMethod(),
    			plpc.getSoilCountMethod(),
    			ild.getInvCalcPrice(),
    			ild.getInvPeriodDiscount(),
    			sumInvQty,
    			0,
    			0L,
    			sumInvCalcAmount,
    			plpc.getProcessBU_ID(),
    			0,
    			null,
    			plpc,
    			0,
    			0.0
    		);

            // Price, discount and dates come from the last detail of the group. The key guarantees
            // equal dates, period price and discount within the group, but not an equal calculated
            // price.
            ilp.setStartdate(ild.getStartdate());
            ilp.setEnddate(ild.getEnddate());
            ilp.setBasePrice(ild.getInvPeriodPrice());
            ilp.setInvoiceCorrectionType(ild.getCorrectionType()); //use the correction type of the last detail line in the group
            ilp.setCorrectedInvoiceHeader(correctedIH);
            // Sample groups are not marked as extended.
            ilp.setExtend(ild.getDetailLineType() != 2);

            if (inAdvance) {
                if (ild.getCorrectionType() != null) {
                    ilp.setInvoiceLineSubType(8L);
                } else {
                    ilp.setInvoiceLineSubType(
                        ild.getDetailLineType() == 2 ? 40L : 7L
                    );
                }
            } else {
                ilp.setInvoiceLineSubType(0L);
            }

            ArrayList allCostCenterInvoiceLines = new ArrayList();            

            Enumeration allCostCenter = allCostCenterInvoiceLinesHT.keys();
            while (allCostCenter.hasMoreElements()) {
            	allCostCenterInvoiceLines.add(allCostCenterInvoiceLinesHT.get(allCostCenter.nextElement()));
            }
            ilp.setAllCostCenterInvoiceLines(allCostCenterInvoiceLines);
            Iterator ite = allCostCenterInvoiceLines.iterator();


            Date startDate = ild.getStartdate();
            Date endDate = ild.getEnddate();

            // The week numbers of the group's start and end decide how many weekly report lines
            // each cost center gets.
            int minWeek = ABSDateUtils.getWeekNumber(startDate);
            int maxWeek = ABSDateUtils.getWeekNumber(endDate);

            Date firstDateStartWeek = ABSDateUtils.getDateFromYearWeekDay(ABSDateUtils.getYearNumber(startDate), minWeek, ABSCalendar.getInstance().getFirstDayOfWeek());
            Date lastDateEndWeek = ABSDateUtils.getDateFromYearWeekDay(ABSDateUtils.getYearNumber(endDate), maxWeek, (ABSDateUtils.getLastDayOfWeek()));

            //calculate costCenterReportLine lines
            //all weeks between two dates
            ArrayList allCostCenterReportLines = new ArrayList();
            // When start and end fall in the same year, there is one report line per cost center
            // and week.
            if(minWeek <= maxWeek) { // period within one year
            	while(ite.hasNext()) {

            		CostCenterInvoiceLine costCenterInvLine = (CostCenterInvoiceLine) ite.next();

            		for( int wk = minWeek; wk<= maxWeek; wk++) {
            			CostCenterReport cri = new CostCenterReport();
            			cri.setCostCenter(costCenterInvLine.getCostCenter());
            			cri.setYear(ABSDateUtils.getYearNumber(startDate));
            			cri.setWeek(wk);

            			if(wk == minWeek && ABSDateUtils.compareSQLDates(firstDateStartWeek, startDate) < 0) {

            				// A partial first week scales the quantity by the days it covers.
            				// Example: noDays 2 and quantity 14 give 14 × 5 / 7 = 10.0. Only the
            				// quantity is scaled; each week's line carries the whole cost center
            				// amount.
            				int noDays = ABSDateUtils.getNoDaysInBetween(firstDateStartWeek, startDate);
            				cri.setQuantity(costCenterInvLine.getQuantity() * (7-noDays)/7.0);
            				cri.setAmount(costCenterInvLine.getAmount());

            			} else if (wk == maxWeek && ABSDateUtils.compareSQLDates(endDate, lastDateEndWeek) < 0) {
                			// A partial last week is scaled the same way; when the first and last
                			// week are one week, only the first-week rule applies.
                			int noDays = ABSDateUtils.getNoDaysInBetween(endDate, lastDateEndWeek);
                			cri.setQuantity(costCenterInvLine.getQuantity() * (7-noDays)/7.0);
                			cri.setAmount(costCenterInvLine.getAmount());
            			}
            			else
            			{
            				cri.setQuantity(costCenterInvLine.getQuantity());
            				cri.setAmount(costCenterInvLine.getAmount());
            			}


            			allCostCenterReportLines.add(cri);

            		}
            	}

            }
            else {
            	// At a year change: weeks from minWeek to the last week of the start year, then
            	// weeks 1 to maxWeek of the end year.
            	while(ite.hasNext()) {

            		CostCenterInvoiceLine costCenterInvLine = (CostCenterInvoiceLine) ite.next();

            		//start
            			for( int wk = minWeek; wk<= ABSDateUtils.getWeeksInYear(startDate); wk++) {

                            CostCenterReport cri = new CostCenterReport();

                            cri.setCostCenter(costCenterInvLine.getCostCenter());
                            cri.setYear(ABSDateUtils.getYearNumber(startDate));
                            cri.setWeek(wk);

                            if (wk == minWeek && ABSDateUtils.compareSQLDates(firstDateStartWeek, startDate) < 0 ) {
                                int noDays = ABSDateUtils.getNoDaysInBetween(firstDateStartWeek, startDate);
                                cri.setQuantity(costCenterInvLine.getQuantity() * (7-noDays)/7.0);
                                cri.setAmount(costCenterInvLine.getAmount());
                            } else {
                                cri.setQuantity(costCenterInvLine.getQuantity());
                                cri.setAmount(costCenterInvLine.getAmount());
            	            }

                            allCostCenterReportLines.add(cri);
                        }

                        //end date
                        for(int wk=1 ; wk<=maxWeek; wk ++ ) {
                            CostCenterReport cri = new CostCenterReport();
                            cri.setCostCenter(costCenterInvLine.getCostCenter());
                            cri.setYear(ABSDateUtils.getYearNumber(endDate));
                            cri.setWeek(wk);

                            // Same partial-week scaling for the last week of the end year.
                            if (wk == maxWeek && ABSDateUtils.compareSQLDates(endDate, lastDateEndWeek) < 0) {
                                int noDays = ABSDateUtils.getNoDaysInBetween(endDate, lastDateEndWeek);
                                cri.setQuantity(costCenterInvLine.getQuantity() * (7-noDays)/7.0);
                                cri.setAmount(costCenterInvLine.getAmount());
                            }
                            else
                            {
                           	    cri.setQuantity(costCenterInvLine.getQuantity());
                         	    cri.setAmount(costCenterInvLine.getAmount());
                          	}

            	            allCostCenterReportLines.add(cri);
            		    }
            	}

            }

            ilp.setAllCostCenterReportLines(allCostCenterReportLines);
            ilp.setAllInvoiceLineDetails(invoiceLineDetailsPerInvoiceLine);

            // Restores amount calculation for the next group.
            invoiceLineRentUtilityBean.setCalculateAmount(true);
        }
     }


    /**
     *
     * @param justAdditions - when true a correction can not create a subtraction
     * @param invLinesToBeInvoiced - the new invoice lines to be invoiced
     * @param invLinesAlreadyInvoiced - invoice lines already invoiced that should be subtracted from the new ones
     * @return the new invoicelines to be correct by subtracting the credit
     */
    @SuppressWarnings("unchecked")
    protected List subtractInvoiceQuantities(final boolean justAdditions, final List invLinesToBeInvoiced , final List invLinesAlreadyInvoiced) {
    	ArrayList invLinesCorrected = new ArrayList();
        Iterator itAlreadyInvoiced = invLinesAlreadyInvoiced.iterator();
        boolean foundInToBeInvoiced; // if the particular CCR from the already invoiced is not found in the CCRs to be invoiced, the new qty of the CCR should be set to 0

        if(!itAlreadyInvoiced.hasNext()) {
    		// With nothing invoiced before, the new lines are returned unchanged.
    		return invLinesToBeInvoiced;
    	}
    	else {
    		InvoiceLineProduct ilpAlreadyInvoiced;
    		InvoiceLineProduct ilpToBeInvoiced;
    		CostCenterReport ccrAlreadyInvoiced;
    		CostCenterReport ccrToBeInvoiced;
    		while(itAlreadyInvoiced.hasNext()) {
    			ilpAlreadyInvoiced = (InvoiceLineProduct) itAlreadyInvoiced.next();

    			// Each report line invoiced before is looked up in the new lines by product, size,
    			// finishing method, delivery scheme code, cost center, year and week.
    			for(int i = 0; ilpAlreadyInvoiced.getAllCostCenterReportLines().size() > i ; i++) {
    				ccrAlreadyInvoiced = ilpAlreadyInvoiced.getAllCostCenterReportLines().get(i);
    				foundInToBeInvoiced = false;

    				Iterator itToBeInvoiced = invLinesToBeInvoiced.iterator();
    				while(itToBeInvoiced.hasNext()) {
    					ilpToBeInvoiced = (InvoiceLineProduct) itToBeInvoiced.next();

    					for(int j = 0; ilpToBeInvoiced.getAllCostCenterReportLines().size() > j; j++) {
    						ccrToBeInvoiced = ilpToBeInvoiced.getAllCostCenterReportLines().get(j);

    						// Delivery scheme codes match when both are null or both are equal; a
    						// new line with billing method 3 matches any code.
    						if(
                                ilpToBeInvoiced.getProduct().equals(ilpAlreadyInvoiced.getProduct()) &&
                                ilpToBeInvoiced.getSizeDefinition().equals(ilpAlreadyInvoiced.getSizeDefinition()) &&
                                ilpToBeInvoiced.getFinishingMethod().equals(ilpAlreadyInvoiced.getFinishingMethod()) &&
                                (
                                    (
                                        ilpToBeInvoiced.getDeliverySchemeCode() == null &&
                                        ilpAlreadyInvoiced.getDeliverySchemeCode() == null
                                    ) ||
                                    (
                                        ilpToBeInvoiced.getDeliverySchemeCode() != null &&
                                        ilpAlreadyInvoiced.getDeliverySchemeCode() != null &&
                                        ilpToBeInvoiced.getDeliverySchemeCode().equals(ilpAlreadyInvoiced.getDeliverySchemeCode())
                                    ) ||
                                    ilpToBeInvoiced.getBillingMethod() == 3
                                ) &&
                                ccrAlreadyInvoiced.getCostCenter().equals(ccrToBeInvoiced.getCostCenter()) &&
                                ccrAlreadyInvoiced.getYear() == ccrToBeInvoiced.getYear() &&
                                ccrAlreadyInvoiced.getWeek() == ccrToBeInvoiced.getWeek()
                            ) {
    							foundInToBeInvoiced = true;
                                double newQty = 0;

                                // The new report keeps only the difference. Example: new 12 and
                                // old 10 give 2; new 8 and old 10 give -2, or 0 with
                                // justAdditions.
                                newQty = ccrToBeInvoiced.getQuantity() - ccrAlreadyInvoiced.getQuantity();

                                // if just additions => a correction can not create a subtraction
                                if (justAdditions && newQty < 0) {
                                    newQty = 0;
                                }

                                ccrToBeInvoiced.setQuantity(newQty);

    							// The new line takes over the old price and discount, so the
    							// difference is valued at the old terms.
    							ilpToBeInvoiced.setPrice(ilpAlreadyInvoiced.getPrice());
    							ilpToBeInvoiced.setDiscountPercentage(ilpAlreadyInvoiced.getDiscountPercentage());

    							// break ends only the scan of this new line's report lines; the
    							// other new lines are still searched, and a match there is
    							// adjusted as well.
    							break;
    						}
    					}
    				}
    				if(!foundInToBeInvoiced) {

                        // An old report with no counterpart is reversed: 10 pieces become -10.
                        // With justAdditions this becomes 0, and the old line is then not added.
                        double newQty = 0 - ccrAlreadyInvoiced.getQuantity();

                        if (justAdditions && newQty < 0) {
                            newQty = 0;
                        }

                        if (newQty != 0) {
                            // contains keeps an old line from being added twice when several of
                            // its reports are reversed.
                            ccrAlreadyInvoiced.setQuantity(newQty);
                            //the costcenterreport should be created, to subtract the amount specified in it.
                            if (!invLinesCorrected.contains(ilpAlreadyInvoiced)) {
                                invLinesCorrected.add(ilpAlreadyInvoiced);
                            }
                        }
    				}
    			}
    		}
    	}

    	// Reversed old lines come first, followed by all new lines.
    	invLinesCorrected.addAll(invLinesToBeInvoiced);

        return invLinesCorrected;

    }

    /**
     * Creates the invoice lines from RQA for INVOICE CORRECTION.
     *
     * @param sc1                              The SelectionCriteria
     * @param invoiceHeader                    The InvoiceHeader
     * @param plpc                             The ProductListPerCustomer
     * @param ih                               The previous InvoiceHeader
     * @param allInvoiceCorrectionTypesCodePerID The HashMap with all InvoiceCorrectionTypes Code per ID
     * @param allDipForCustAndPLPC             allDipForCustAndPLPC
     * @param standardStartDate standardStartDate
     *
     * @throws ServerArchipelException Generic exception
     */
    public void createRENTInAdvanceCorrectionInvoiceLinesFromRQA(final SelectionCriteria sc1, final InvoiceHeader invoiceHeader, final ProductListPerCustomer plpc, final InvoiceHeader ih, final HashMap allInvoiceCorrectionTypesCodePerID, final ArrayList allDipForCustAndPLPC, Date standardStartDate) throws ServerArchipelException {
        final ArrayList allOldCCHID;
        // Snapshots matching the caller's criteria, with one kept per distribution point; a later
        // one for the same point replaces an earlier one.
        allOldCCHID = pdCostCenterHistInvData.getCollection(sc1);

        Iterator it = allOldCCHID.iterator();
        HashMap allCCHIDperDipHT = new HashMap();

        //get all the existing CCHID for one product
        while (it.hasNext()) {
            CostCenterHistInvData oldCCHID = (CostCenterHistInvData) it.next();
            allCCHIDperDipHT.put(oldCCHID.getDistributionPoint(), oldCCHID);
        }

        // The dates of the previous header's next period, which is the period that was invoiced in
        // advance.
        custInvGen.writeDebugMessage(3, "Create Corrections for the previous RENT in Advance, process RQA between " + ih.getNextPeriodStartDate() + " and " + ih.getNextPeriodEndDate() );
        //collect the dates for the delivery period
        final ArrayList allDatesInArrearPeriod = ABSServerUtils.calculateAllDatesInPeriod(ih.getNextPeriodStartDate(), ih.getNextPeriodEndDate());
        //isInvoicingInAdvance true!
        createRENTInvoiceLinesFromRQA(invoiceHeader, plpc, allDatesInArrearPeriod, ih.getNextPeriodStartDate(), ih.getNextPeriodEndDate(), allDipForCustAndPLPC, true, allCCHIDperDipHT, allInvoiceCorrectionTypesCodePerID, true, 1, false, standardStartDate);
    }

}
