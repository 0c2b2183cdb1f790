/*
 * Keeps per-cost-center billing quantities broken down by week-based year and week, and adjusts
 * them while an invoice is generated. The insertOrUpdate methods add a quantity to the line whose
 * cost center ID, year and week match, or append a new line. The map variants first choose the
 * list by price, KeyStructure, ProductSizePriceWole or budget code, then store it back in the map.
 * processCostCenterReport rounds the quantities, prices them and totals them. The remove methods
 * take free-of-charge quantities off report lines, off the CostCenterInvoiceLine of the same cost
 * center under the same key, and off InvoiceLineActivity billed quantities. The class has no
 * fields, so every change lands in the lists and maps the caller passes in.
 */
package obvatia.bl.invgen.costcenter;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.CostCenterInvoiceLine;
import obvatia.bl.billing.CostCenterReport;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.billing.KeyStructure;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.ProductSizePriceWole;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSServerUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring hand out a new instance for each lookup or injection; since the
 * class holds no state, the instances behave the same.
 */
@Service
@Scope("prototype")
public class CostCenterReportProcess implements MethodObject {

    /**
     * Package-private, so code outside this package cannot call new on it and gets instances from
     * the Spring container.
     */
    CostCenterReportProcess() {
        super();
    }

    public double insertOrUpdateCostCenterReport(List<CostCenterReport> costCenterReportLines, CostCenter costCenter, Date date, double quantity) {
        // The year comes from getYearNumberOfWeek rather than the calendar year, so a date near
        // New Year is filed under the year its week belongs to, the same way the other Date-based
        // methods here file it.
        int year = ABSDateUtils.getYearNumberOfWeek(date);
        int week = ABSDateUtils.getWeekNumber(date);
        return insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity);
    }

    public double insertOrUpdateCostCenterReport(List<CostCenterReport> costCenterReportLines, CostCenter costCenter, int year, int week, double quantity) {
        // Passes removeZeroQtyLine as false, so a line whose total falls to zero stays in the
        // list.
        return insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity, false);
    }

    /**
     * Matches on getID() of the cost center plus year and week, so equal IDs on distinct
     * CostCenter objects still merge. At most one line is updated, the first match, and the method
     * returns the line's new total.
     */
    public double insertOrUpdateCostCenterReport(List<CostCenterReport> costCenterReportLines, CostCenter costCenter, int year, int week, double quantity, boolean removeZeroQtyLine) {
        CostCenterReport costReportInfo;
        for (Iterator<CostCenterReport> it = costCenterReportLines.iterator(); it.hasNext();) {
            costReportInfo = it.next();
            if ((costReportInfo.getCostCenter().getID() == costCenter.getID()) && (costReportInfo.getYear() == year)
                    && (costReportInfo.getWeek() == week)) {
                // The quantity may be negative, so a call can lower a total: an existing 5 plus -5
                // leaves 0.
                costReportInfo.setQuantity(costReportInfo.getQuantity() + quantity);
                // This is an exact double comparison, so only a sum that is exactly 0.0 drops the
                // line. Removal goes through the iterator, which is the only way to remove while
                // iterating without a ConcurrentModificationException.
                if (removeZeroQtyLine && costReportInfo.getQuantity() == 0.0) {
                    it.remove();
                }
                // Returns the new total even when the line has just been removed, which gives 0.0
                // in that case.
                return costReportInfo.getQuantity();
            }
        }
        // No line matched, so a new one is appended. The zero check above applies only to existing
        // lines, so a zero quantity still creates a line here.
        costReportInfo = new CostCenterReport();
        costReportInfo.setCostCenter(costCenter);
        costReportInfo.setYear(year);
        costReportInfo.setWeek(week);
        costReportInfo.setQuantity(quantity);
        costCenterReportLines.add(costReportInfo);
        return costReportInfo.getQuantity();
    }

    public double processCostCenterReport(List<CostCenterReport> costCenterLines, double price, double discount, int decimals) {
        // With updateAmounts false, price and discount are ignored; the call only rounds each
        // quantity to decimals and returns their sum.
        return processCostCenterReport(costCenterLines, price, discount, decimals, false, 1, false, false, 1);
    }

    public double processCostCenterReport(List<CostCenterReport> costCenterLines, double price, double discount, int decimals,
            int priceFactor) {
        // Turns on amount updates with coeff 1, so amounts are price divided by priceFactor, times
        // quantity, less the discount.
        return processCostCenterReport(costCenterLines, price, discount, decimals, true, priceFactor, 1);
    }

    public double processCostCenterReport(List<CostCenterReport> costCenterLines, double price, double discount, int decimals,
            boolean updateAmounts, int priceFactor, double coeff) {
        // Same as the full form with both isSpecialChargePercentage and useRound5 off.
        return processCostCenterReport(costCenterLines, price, discount, decimals, updateAmounts, priceFactor, false, false, coeff);
    }

    public double processCostCenterReport(List<CostCenterReport> costCenterLines, double price, double discount, int decimals,
            boolean updateAmounts, int priceFactor, boolean isSpecialChargePercentage) {
        // Same as the full form with coeff 1 and useRound5 off.
        return processCostCenterReport(costCenterLines, price, discount, decimals, updateAmounts, priceFactor, isSpecialChargePercentage, false, 1);
    }

    public double processCostCenterReport(List<CostCenterReport> costCenterLines, double price, double discount, int decimals,
            boolean updateAmounts, int priceFactor, boolean isSpecialChargePercentage, boolean useRound5, double coeff) {
        // Rounds, prices and sums every line in place. The return value is the sum of the rounded
        // quantities, taken before any line is zeroed for a special-charge percentage.
        CostCenterReport costReportInfo;
        double quantity = 0;
        double amount;
        // A zero or negative priceFactor becomes 1, so the division below never divides by zero or
        // flips the sign of the amount.
        if (priceFactor <= 0) {
            priceFactor = 1;
        }
        // A null or empty list returns 0 and changes nothing.
        if (costCenterLines == null || costCenterLines.isEmpty()) {
            return quantity;
        }

        for (Iterator<CostCenterReport> it = costCenterLines.iterator(); it.hasNext();) {
            costReportInfo = it.next();
            // Rounding comes first, so the amount and the returned sum both use the stored,
            // rounded quantity, and the returned total equals the sum of the lines.
            costReportInfo.setQuantity(ABSNumberUtils.round(costReportInfo.getQuantity(), decimals));
            // A price of exactly -999 skips the amount step and leaves each line's existing amount
            // as it was; quantities are still rounded and summed.
            if (updateAmounts && price != -999) {
                // The discount is a percentage. Example: price 12, coeff 1, priceFactor 4,
                // quantity 10, discount 25 and decimals 2 give 12/4 = 3, 3 × 10 = 30, 30 × 75 /
                // 100 = 22.5, stored as 22.50.
                amount = ABSNumberUtils.round(((((price * coeff) / priceFactor * costReportInfo.getQuantity()) * (100 - discount)) / 100)
                        , decimals);
                if (useRound5) {
                    // useRound5 rounds the amount a second time, to zero decimals, after the
                    // decimals rounding above.
                    amount = ABSNumberUtils.round(amount, 0);
                }
                costReportInfo.setAmount(amount);
            }
            // The quantity joins the total before the special-charge step below, so a line zeroed
            // there still counts in the returned sum.
            quantity += costReportInfo.getQuantity();
            if (isSpecialChargePercentage) {
                // The line keeps the amount just computed from its quantity, but its quantity is
                // cleared.
                costReportInfo.setQuantity(0);
            }
        }
        return quantity;
    }

    /**
     * Like the quantity-only overload, but it also adds the amount to the matched line. It never
     * removes lines and returns nothing.
     */
    public void insertOrUpdateCostCenterReport(List<CostCenterReport> costCenterReportLines, CostCenter costCenter, int year, int week, double quantity, double amount) {
        CostCenterReport costReportInfo;
        for (Iterator<CostCenterReport> it = costCenterReportLines.iterator(); it.hasNext();) {
            costReportInfo = it.next();
            if ((costReportInfo.getCostCenter().getID() == costCenter.getID()) && (costReportInfo.getYear() == year)
                    && (costReportInfo.getWeek() == week)) {
                costReportInfo.setQuantity(costReportInfo.getQuantity() + quantity);
                costReportInfo.setAmount(costReportInfo.getAmount() + amount);
                return;
            }
        }
        costReportInfo = new CostCenterReport();
        costReportInfo.setCostCenter(costCenter);
        costReportInfo.setYear(year);
        costReportInfo.setWeek(week);
        costReportInfo.setQuantity(quantity);
        costReportInfo.setAmount(amount);
        costCenterReportLines.add(costReportInfo);
    }

    public void insertOrUpdateCostCenterReportHT(HashMap<ProductSizePriceWole, List<CostCenterReport>> costCenterReportLinesPerProductSizePrice, CostCenter costCenter, int year, int week, double quantity, double amount, double price,
            long productID, long sizeID, long woleId) {
        // The key is built fresh on every call, so an existing list is found only through the
        // equals and hashCode of ProductSizePriceWole over these four values.
        ProductSizePriceWole psp = new ProductSizePriceWole(productID, sizeID, price, woleId);
        List<CostCenterReport> costCenterReportLines = costCenterReportLinesPerProductSizePrice.get(psp);
        if (costCenterReportLines == null) {
            costCenterReportLines = new ArrayList<>();
        }
        insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity, amount);
        // The put is needed when the list was just created; for a list that was found it stores
        // the same list again.
        costCenterReportLinesPerProductSizePrice.put(psp, costCenterReportLines);
    }

    /**
     * Returns a new list holding the same CostCenterReport objects whose cost center ID equals
     * costCenterID, so changes made through the result reach the source lines. Null or empty input
     * gives a new empty list.
     */
    public List<CostCenterReport> extractCostCenterReport(List<CostCenterReport> ar, long costCenterID) {
        if (ar != null && !ar.isEmpty()) {
            CostCenterReport costReportInfo;
            List<CostCenterReport> result = new ArrayList<>();
            for (Iterator<CostCenterReport> it = ar.iterator(); it.hasNext();) {
                costReportInfo = it.next();
                if (costReportInfo.getCostCenter().getID() == costCenterID) {
                    result.add(costReportInfo);
                }
            }
            return result;
        } else {
            return new ArrayList<>();
        }
    }


    /**
     * Sums the amounts as stored, with no rounding. The caller must pass a non-null list; an empty
     * one gives 0.
     */
    public double getTotalAmountCostCenterReport(List<CostCenterReport> costCenterLines) {
        CostCenterReport costReportInfo;
        double amount = 0;
        for (Iterator<CostCenterReport> it = costCenterLines.iterator(); it.hasNext();) {
            costReportInfo = it.next();
            amount += costReportInfo.getAmount();
        }
        return amount;
    }

    /**
     * Sums the quantities as stored, with no rounding. The list must be non-null; an empty one
     * gives 0.
     */
    public double getTotalQuantityCostCenterReport(List<CostCenterReport> costCenterLines) {
        CostCenterReport costReportInfo;
        double quantity = 0;
        for (Iterator<CostCenterReport> it = costCenterLines.iterator(); it.hasNext();) {
            costReportInfo = it.next();
            quantity += costReportInfo.getQuantity();
        }
        return quantity;
    }

    /**
     * The raw map is keyed by budget code and each value must be an ArrayList, because of the cast
     * below. Updates go through the int year/week overload, so lines that reach zero are kept.
     */
    public void insertOrUpdateCostCenterReportBudget(HashMap costCenterReportLinesPerBudget, CostCenter costCenter, int year, int week, double quantity, String budgetCode) {
        ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerBudget.get(budgetCode);
        if (costCenterReportLines == null) {
            costCenterReportLines = new ArrayList();
        }
        insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity);
        costCenterReportLinesPerBudget.put(budgetCode, costCenterReportLines);
    }

    public void createDefaultCostCenterRecords(final InvoiceLine invoiceLine, final CostCenter costCenter, int year, int week) {
        // Only when both year and week are 0 are they taken from the invoice header's end date; a
        // single zero is used as given. This runs before the null check below, so the invoice line
        // and its header must exist even when costCenter is null.
        if (year == 0 && week == 0) {
            year = ABSDateUtils.getYearNumberOfWeek(invoiceLine.getInvoiceHeader().getEndDate());
            week = ABSDateUtils.getWeekNumber(invoiceLine.getInvoiceHeader().getEndDate());
        }

        // With no cost center, the invoice line is left untouched.
        if (costCenter == null) return;

        // Builds a one-element report list that puts the whole billed quantity and amount of the
        // invoice line on this cost center for the chosen week, and hands it to the invoice line.
        ArrayList costCenterReportLines = new ArrayList();
        CostCenterReport costReportInfo = new CostCenterReport();
        costReportInfo.setCostCenter(costCenter);
        costReportInfo.setYear(year);
        costReportInfo.setWeek(week);
        costReportInfo.setQuantity(invoiceLine.getBilledQty());
        costReportInfo.setAmount(invoiceLine.getAmount());
        costCenterReportLines.add(costReportInfo);
        invoiceLine.setAllCostCenterReportLines(costCenterReportLines);

        // The matching cost center invoice line carries the same quantity and amount but no week,
        // mirroring the report line above.
        ArrayList costCenterInvoiceLines = new ArrayList();
        CostCenterInvoiceLine costCenterInvoiceLine = new CostCenterInvoiceLine();
        costCenterInvoiceLine.setCostCenter(costCenter);
        costCenterInvoiceLine.setQuantity(invoiceLine.getBilledQty());
        costCenterInvoiceLine.setAmount(invoiceLine.getAmount());
        costCenterInvoiceLines.add(costCenterInvoiceLine);
        invoiceLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);

    }

    /**
     * Adds one unit per stop to the cost center records of the week of its driving date.
     */

    public long processPerStopInvLines(ArrayList stops, CostCenter costCenter, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines,
                                       CostCenterInvoiceLineProcess ccil) {
        // Returns the number of stops. Each stop adds 1.0 to its week's report line and 1.0 to the
        // cost center invoice line, so both totals grow together. Every stop needs a route control
        // with a driving date.
        long qty = 0;
        for (Iterator it = stops.iterator(); it.hasNext(); ) {
            Stop stop = (Stop) it.next();
            int year = ABSDateUtils.getYearNumberOfWeek(stop.getRouteControl().getDrivingDate());
            int week = ABSDateUtils.getWeekNumber(stop.getRouteControl().getDrivingDate());
            insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, 1.0);
            ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, 1.0);
            qty++;
        }
        return qty;
    }

    /**
     * Each visit date counts as one unit in the report line for its week and one unit in the cost
     * center invoice line; repeated dates count again. Example: a Monday and a Tuesday of the same
     * week give one report line of 2 and a return value of 2. A null list returns 0.
     */
    public long splitDaysPerWeek(ArrayList<Date> visitDates, CostCenter defaultCostCenter, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines, CostCenterInvoiceLineProcess ccil) {
        long qty = 0;
        int year;
        int week;
        if (visitDates == null)
            return 0;
        for (Iterator it = visitDates.iterator(); it.hasNext(); ) {
            final Date visitDate = (Date) it.next();
            year = ABSDateUtils.getYearNumberOfWeek(visitDate);
            week = ABSDateUtils.getWeekNumber(visitDate);
            insertOrUpdateCostCenterReport(costCenterReportLines, defaultCostCenter, year, week, 1.0);
            ccil.insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, defaultCostCenter, 1.0);
            qty++;
        }
        return qty;
    }

    /**
     * On a match, quantity, minimum quantity and delivered quantity are each added to the existing
     * values rather than replaced; a new line starts from the values passed in.
     */
    public void insertOrUpdateCostCenterReport_UnderuseWeekly(List<CostCenterReport> costCenterReportLines, CostCenter costCenter, int year, int week, double quantity, double minimumQty, double deliveredQty) {
        CostCenterReport costReportInfo;
        for (Iterator<CostCenterReport> it = costCenterReportLines.iterator(); it.hasNext();) {
            costReportInfo = it.next();
            if ((costReportInfo.getCostCenter().getID() == costCenter.getID()) && (costReportInfo.getYear() == year)
                    && (costReportInfo.getWeek() == week)) {
                costReportInfo.setQuantity(costReportInfo.getQuantity()  + quantity);
                costReportInfo.setMinimumQty(costReportInfo.getMinimumQty() + minimumQty);
                costReportInfo.setDeliveredQty(costReportInfo.getDeliveredQty() + deliveredQty);
                return;
            }
        }
        costReportInfo = new CostCenterReport();
        costReportInfo.setCostCenter(costCenter);
        costReportInfo.setYear(year);
        costReportInfo.setWeek(week);
        costReportInfo.setQuantity(quantity);
        costReportInfo.setMinimumQty(minimumQty);
        costReportInfo.setDeliveredQty(deliveredQty);
        costCenterReportLines.add(costReportInfo);
    }

    public void insertOrUpdateCostCenterReportHTBudgetPrice(HashMap costCenterReportLinesPerPrice, CostCenter costCenter, Date date, double quantity, double price, String budget, String pnReference) {
        // The key combines budget, price and pnReference, so lines with the same budget and price
        // but a different reference go into separate lists.
        KeyStructure key = new KeyStructure(budget, price, pnReference);
        ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
        if (costCenterReportLines == null)
            costCenterReportLines = new ArrayList();
        // Uses the Date overload, so year and week are derived from the date and lines reaching
        // zero are kept.
        insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, date, quantity);
        costCenterReportLinesPerPrice.put(key, costCenterReportLines);

    }
    
    /**
     * First gathers every distinct year and week that appears in any report list, then lets
     * extractQuantities take the full quantity off each of those weeks.
     */
    public void removeQuantityPerWeek(HashMap costCenterReportLinesPerPrice, HashMap costCenterInvoiceLinesPerPrice, HashMap invoicelineActivitiesPerProcBU_PerPrice, int quantity) {
        KeyStructure key;
        ArrayList costCenterReportLines;
        CostCenterReport costReportInfo;
        ArrayList yws = new ArrayList();
        for (Iterator itx = costCenterReportLinesPerPrice.keySet().iterator(); itx.hasNext(); ) {
            key = (KeyStructure) itx.next();
            costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
            for (Iterator it = costCenterReportLines.iterator(); it.hasNext(); ) {
                costReportInfo = (CostCenterReport) it.next();
                YearWeek yw = new YearWeek(costReportInfo.getYear(), costReportInfo.getWeek());
                // contains relies on YearWeek.equals, so a week seen under several keys is listed
                // once, in the order it is first met.
                if (!yws.contains(yw))
                    yws.add(yw);
            }
        }
        Iterator itYWs = yws.iterator();
        extractQuantities(costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice, invoicelineActivitiesPerProcBU_PerPrice, quantity, itYWs);
    }

    /**
     * Runs week by week. For each week, up to quantity units are taken from report lines of that
     * week, moving through the keys in map order, and then up to quantity units again from
     * invoice-line activities of that week.
     */
    public void extractQuantities(HashMap costCenterReportLinesPerPrice, HashMap costCenterInvoiceLinesPerPrice, HashMap invoicelineActivitiesPerProcBU_PerPrice, int quantity, Iterator itYWs) {
        KeyStructure key;
        ArrayList costCenterReportLines, costCenterInvoiceLines;
        CostCenterReport costReportInfo;

        while (itYWs.hasNext()) {
            YearWeek yw = (YearWeek) itYWs.next();
            Iterator itLines, it1, ity;
            // Reset for every week, so each week gets the full quantity, while within a week the
            // remainder carries over from one key's list to the next.
            int qtyToRemove = quantity;
            for (Iterator itx = costCenterReportLinesPerPrice.keySet().iterator(); itx.hasNext();) {
                key = (KeyStructure) itx.next();
                costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
                costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);
                // The scan stops as soon as nothing is left to remove. Lines of other weeks are
                // still visited, rounded and looked up until then.
                for (itLines = costCenterReportLines.iterator(); itLines.hasNext() && qtyToRemove > 0; ) {
                    costReportInfo = (CostCenterReport) itLines.next();
                    // Quantities are rounded to whole units here because the remainder is tracked
                    // as an int and decreased by casting the line quantity.
                    costReportInfo.setQuantity(ABSNumberUtils.round(costReportInfo.getQuantity(), 0));
                    CostCenterInvoiceLine ccil = null;
                    CostCenterInvoiceLine ccil1;
                    // Finds the first cost center invoice line under the same key with the same
                    // cost center ID. costCenterInvoiceLinesPerPrice must therefore hold a list
                    // for every key of the report map.
                    for (it1 = costCenterInvoiceLines.iterator(); it1.hasNext() && ccil == null;
                    ) {
                        ccil1 = (CostCenterInvoiceLine) it1.next();
                        if (ccil1.getCostCenter().getID() == costReportInfo.getCostCenter().getID())
                            ccil = ccil1;
                    }
                    if (costReportInfo.getYear() == yw.year && costReportInfo.getWeek() == yw.week) {
                        // Example: with 5 to remove, a line of 3 drops to 0 and 2 remain; a next
                        // line of 4 drops to 2 and the remainder becomes 0. The invoice line loses
                        // the same 3 and then 2.
                        if (costReportInfo.getQuantity() >= qtyToRemove) {
                            costReportInfo.setQuantity(costReportInfo.getQuantity() - qtyToRemove);
                            ccil.setQuantity(ccil.getQuantity() - qtyToRemove);
                            qtyToRemove = 0;
                        } else {
                            // The cast is exact because the quantity was rounded to a whole number
                            // above.
                            qtyToRemove -= (int) costReportInfo.getQuantity();
                            ccil.setQuantity(ccil.getQuantity() - costReportInfo.getQuantity());
                            costReportInfo.setQuantity(0);
                        }
                    }
                }

            }
            // A null activity map skips only the activity pass; continue moves on to the next
            // week.
            if (invoicelineActivitiesPerProcBU_PerPrice == null)
                continue;
            ity = invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator();
            // Reset to the full quantity, so the activities are reduced independently of what the
            // report lines absorbed.
            qtyToRemove = quantity;
            while (ity.hasNext()) {
                key = (KeyStructure) ity.next();
                ArrayList invoicelineActivitiesPerProcBU = (ArrayList) invoicelineActivitiesPerProcBU_PerPrice.get
                    (key);
                InvoiceLineActivity ilA;
                for (itLines = invoicelineActivitiesPerProcBU.iterator();
                     itLines.hasNext() && qtyToRemove > 0; ) {
                    ilA = (InvoiceLineActivity) itLines.next();
                    ilA.setBilledQty(ABSNumberUtils.round(ilA.getBilledQty(), 0));
                    if (ilA.getYear() == yw.year && ilA.getWeek() == yw.week) {
                        if (ilA.getBilledQty() >= qtyToRemove) {
                            ilA.setBilledQty(ilA.getBilledQty() - qtyToRemove);
                            qtyToRemove = 0;
                        } else {
                            qtyToRemove -= (int) ilA.getBilledQty();
                            ilA.setBilledQty(0);
                        }
                    }
                }

            }
        }
    }
    
    /**
     * Takes one total quantity off the report lines in map and list order, without any week
     * filter, and mirrors each reduction on the cost center invoice line with the same cost center
     * ID.
     */
    public void removeQuantityPerInvoice(HashMap costCenterReportLinesPerPrice, HashMap costCenterInvoiceLinesPerPrice, HashMap invoicelineActivitiesPerProcBU_PerPrice, int quantity) {
        KeyStructure key;
        ArrayList costCenterReportLines, costCenterInvoiceLines;
        CostCenterReport costReportInfo;
        Iterator itLines, it1;
        // One remainder is shared by all keys, so once it reaches 0 the later lists are left as
        // they are.
        int qtyToRemove = quantity;
        for (Iterator itx = costCenterReportLinesPerPrice.keySet().iterator(); itx.hasNext();) {
            key = (KeyStructure) itx.next();
            costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
            costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);

            for (itLines = costCenterReportLines.iterator(); itLines.hasNext() && qtyToRemove > 0;) {
                costReportInfo = (CostCenterReport) itLines.next();
                costReportInfo.setQuantity(ABSNumberUtils.round(costReportInfo.getQuantity(), 0));
                CostCenterInvoiceLine ccil1;
                CostCenterInvoiceLine ccil = null;
                for (it1 = costCenterInvoiceLines.iterator(); it1.hasNext() && ccil == null;) {
                    ccil1 = (CostCenterInvoiceLine) it1.next();
                    if (ccil1.getCostCenter().getID() == costReportInfo.getCostCenter().getID())
                        ccil = ccil1;
                }
                if (costReportInfo.getQuantity() >= qtyToRemove) {
                    costReportInfo.setQuantity(costReportInfo.getQuantity() - qtyToRemove);
                    ccil.setQuantity(ccil.getQuantity() - qtyToRemove);
                    qtyToRemove = 0;
                } else {
                    qtyToRemove -= (int) costReportInfo.getQuantity();
                    ccil.setQuantity(ccil.getQuantity() -  costReportInfo.getQuantity());
                    costReportInfo.setQuantity(0);
                }

            }
        }

        // The activities get the full quantity again, independently of the report lines, and are
        // skipped entirely when the activity map is null.
        qtyToRemove = quantity;
        if (invoicelineActivitiesPerProcBU_PerPrice == null)
            return;
        for (Iterator itx = invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator
                (); itx.hasNext();) {
            key = (KeyStructure) itx.next();
            ArrayList invoicelineActivitiesPerProcBU = (ArrayList) invoicelineActivitiesPerProcBU_PerPrice.get
                (key);
            InvoiceLineActivity ilA;
            for (itLines = invoicelineActivitiesPerProcBU.iterator();
                 itLines.hasNext() && qtyToRemove > 0; ) {
                ilA = (InvoiceLineActivity) itLines.next();
                ilA.setBilledQty(ABSNumberUtils.round(ilA.getBilledQty(), 0));
                if (ilA.getBilledQty() >= qtyToRemove) {
                    ilA.setBilledQty(ilA.getBilledQty() - qtyToRemove);
                    qtyToRemove = 0;
                } else {
                    qtyToRemove -= (int) ilA.getBilledQty();
                    ilA.setBilledQty(0);
                }
            }

        }
    }
    
    /**
     * Works only on lines of the cost center attached to the delivery line's distribution point.
     * For every week in which that cost center has a report line, the week's free-of-charge
     * quantity is taken off its lines, latest week first, and the same amount off its cost center
     * invoice line.
     */
    public void removeQuantityPerWeekAndCostCenter(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, HashMap costCenterReportLinesPerPrice, HashMap costCenterInvoiceLinesPerPrice, StandardDeliveryLine sdl) {        
        // The setting decides where the free quantity comes from: per-week adjustments of the
        // product list when true, otherwise the delivery line's fixed free quantity, applied again
        // for every collected week.
        boolean freeOfChargeInCplPerDate = customerInvoiceGenerator.getSettingOrModule().isFreeOfChargeInCplPerDate();
        KeyStructure key;
        ArrayList costCenterReportLines;
        ArrayList costCenterInvoiceLines;
        CostCenterReport costReportInfo;
        CostCenterInvoiceLine ccil;
        Iterator itLines, it, it1;
        ArrayList yws = new ArrayList();
        for (Iterator itx = costCenterReportLinesPerPrice.keySet().iterator(); itx.hasNext();) {
            key = (KeyStructure) itx.next();
            costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
            costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);
            // Keys whose report list is null contribute no weeks.
            if (costCenterReportLines == null)
                continue;
            for (Iterator itLines1 = costCenterReportLines.iterator(); itLines1.hasNext();) {
                costReportInfo = (CostCenterReport) itLines1.next();
                YearWeek yw = new YearWeek(costReportInfo.getYear(), costReportInfo.getWeek());
                // Cost centers are matched here with CostCenter.equals, whereas the invoice-line
                // lookup further down matches by getID().
                if (costReportInfo.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter())

                        && !yws.contains(yw))
                    yws.add(yw);
            }
        }

        for (it = yws.iterator(); it.hasNext();) {
            YearWeek yw = (YearWeek) it.next();
            int qtyToRemove;
            if(freeOfChargeInCplPerDate)
                qtyToRemove = sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerWeeks(yw.year, yw.week,1);
            else 
                qtyToRemove = sdl.getQtyFreeOfCharge();
            // The debug line at level 4 is written only in the per-date mode.
            if(freeOfChargeInCplPerDate)
               customerInvoiceGenerator.writeDebugMessage(4,"For week : " + yw.week + " , year : "  + yw.year + " , quantity free of charge = " + qtyToRemove);
            // The remainder is reset for each week and shared across the keys within that week;
            // nothing carries over to the next week.
            int qtyToRemove_forCC = qtyToRemove;
            for (Iterator itx = costCenterReportLinesPerPrice.keySet().iterator(); itx.hasNext();) {
                key = (KeyStructure) itx.next();
                costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
                costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);
                if (qtyToRemove_forCC > 0) {
                    // reorder sorts the caller's list in place, so after this call the list keeps
                    // its new, latest-week-first order.
                    reorder(costCenterReportLines);
                }
                for (itLines = costCenterReportLines.iterator(); itLines.hasNext() && qtyToRemove_forCC > 0;) {
                    costReportInfo = (CostCenterReport) itLines.next();
                    boolean sdlOK = false;
                    sdlOK = costReportInfo.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());

                    // Lines of other cost centers are skipped without being rounded or counted.
                    if (!sdlOK)
                        continue;
                    costReportInfo.setQuantity(ABSNumberUtils.round(costReportInfo.getQuantity(), 0));
                    ccil = null;
                    for (it1 = costCenterInvoiceLines.iterator(); it1.hasNext() && ccil == null;) {
                        CostCenterInvoiceLine ccil1 = (CostCenterInvoiceLine) it1.next();
                        if (ccil1.getCostCenter().getID() == costReportInfo.getCostCenter().getID())
                            ccil = ccil1;
                    }
                    if (costReportInfo.getYear() <= yw.year && costReportInfo.getWeek() <= yw.week) {
                        // A line smaller than the remainder is emptied and the rest moves on to
                        // the next eligible line. Example: 4 to remove against lines of 3 and 6
                        // leaves 0 and 5, and the invoice line loses 4 in total.
                        if (costReportInfo.getQuantity() >= qtyToRemove_forCC) {
                            costReportInfo.setQuantity(costReportInfo.getQuantity() - qtyToRemove_forCC);
                            ccil.setQuantity(ccil.getQuantity() - qtyToRemove_forCC);
                            qtyToRemove_forCC = 0;
                        } else {
                            qtyToRemove_forCC -= (int) costReportInfo.getQuantity();
                            ccil.setQuantity(ccil.getQuantity() - costReportInfo.getQuantity());
                            costReportInfo.setQuantity(0);
                        }
                    }

                }
            }
        }
    }

    /**
     * Same week-by-week removal as removeQuantityPerWeekAndCostCenter, applied to invoice-line
     * activity billed quantities instead of report lines and invoice lines.
     */
    public void removeQuantityPerWeekAndCostCenter_fromILA(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, HashMap invoicelineActivitiesPerProcBU_PerPrice, StandardDeliveryLine sdl) {
        boolean freeOfChargeInCplPerDate = customerInvoiceGenerator.getSettingOrModule().isFreeOfChargeInCplPerDate();
        KeyStructure key;
        Iterator itLines, it;
        ArrayList yws = new ArrayList();
        for (Iterator itx = invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator(); itx.hasNext();) {
            key = (KeyStructure) itx.next();
            ArrayList invoicelineActivitiesPerProcBU = (ArrayList) invoicelineActivitiesPerProcBU_PerPrice.get(key);
            InvoiceLineActivity ilA;
            for (it = invoicelineActivitiesPerProcBU.iterator(); it.hasNext();) {
                ilA = (InvoiceLineActivity) it.next();
                YearWeek yw = new YearWeek(ilA.getYear(), ilA.getWeek());
                // The call is made on the distribution point's cost center, so an activity with a
                // null cost center is simply not matched when the weeks are gathered.
                if (sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter().equals(ilA.getCostCenter())
                        && !yws.contains(yw))
                    yws.add(yw);

            }
        }
        for (it = yws.iterator(); it.hasNext();) {
            YearWeek yw = (YearWeek) it.next();
            int qtyToRemove;
            if(freeOfChargeInCplPerDate)
                qtyToRemove = sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerWeeks(yw.year, yw.week,1);
            else 
                qtyToRemove = sdl.getQtyFreeOfCharge();
            if(freeOfChargeInCplPerDate)
               customerInvoiceGenerator.writeDebugMessage(4,"For InvoiceLineActivities: For week : " + yw.week + " , year : "  + yw.year + " , quantity free of charge = " + qtyToRemove);

            for (Iterator itx = invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator(); itx.hasNext();) {
                key = (KeyStructure) itx.next();
                ArrayList invoicelineActivitiesPerProcBU = (ArrayList) invoicelineActivitiesPerProcBU_PerPrice.get(key);
                // Each key's list is reordered only while something remains to be removed for the
                // current week.
                if (qtyToRemove > 0) {
                    reorderILA(invoicelineActivitiesPerProcBU);
                }
                for (itLines = invoicelineActivitiesPerProcBU.iterator(); itLines.hasNext() && qtyToRemove > 0;) {
                    InvoiceLineActivity ilA = (InvoiceLineActivity) itLines.next();
                    boolean sdlOK = false;
                    sdlOK = ilA.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());

                    if (!sdlOK)
                        continue;
                    ilA.setBilledQty(ABSNumberUtils.round(ilA.getBilledQty(), 0));
                    // The remainder is reset per week and shared across keys within it, like the
                    // report-line version.
                    if (ilA.getYear() <= yw.year && ilA.getWeek() <= yw.week) {
                        if (ilA.getBilledQty() >= qtyToRemove) {
                            ilA.setBilledQty(ilA.getBilledQty() - qtyToRemove);
                            qtyToRemove = 0;
                        } else {
                            qtyToRemove -= (int) ilA.getBilledQty();
                            ilA.setBilledQty(0);
                        }
                    }
                }
            }
        }
    }

    
    /**
     * Removes a single free-of-charge quantity for the invoice, with no week filter, from the
     * report lines of the distribution point's cost center, latest week first, and from that cost
     * center's invoice line.
     */
    public void removeQuantityPerInvoiceAndCostCenter(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, HashMap costCenterReportLinesPerPrice, HashMap costCenterInvoiceLinesPerPrice, StandardDeliveryLine sdl, Date date) {
        boolean freeOfChargeInCplPerDate = customerInvoiceGenerator.getSettingOrModule().isFreeOfChargeInCplPerDate();
        KeyStructure key;
        ArrayList costCenterReportLines;
        ArrayList costCenterInvoiceLines;
        CostCenterReport costReportInfo;
        CostCenterInvoiceLine ccil;
        Iterator itLines;
        int qtyToRemove;
        // In the per-date mode the quantity comes from the product list's adjustments for the
        // given date; otherwise it is the delivery line's fixed free quantity.
        if(freeOfChargeInCplPerDate)
            qtyToRemove = sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerWeeks(date);
        else 
            qtyToRemove = sdl.getQtyFreeOfCharge();
        // The debug line is written only in the per-date mode and only for a non-negative
        // quantity.
        if(freeOfChargeInCplPerDate && qtyToRemove >=0)
           customerInvoiceGenerator.writeDebugMessage(4,", freeOfChargeQty= " + qtyToRemove);
        for (Iterator itx = costCenterReportLinesPerPrice.keySet().iterator(); itx.hasNext();) {
           key = (KeyStructure) itx.next();
           costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
           costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);
           // One remainder runs across all keys, so later price lists are reduced only by what
           // earlier ones could not absorb.
           if (qtyToRemove > 0) {
               reorder(costCenterReportLines);
           }
           for (itLines = costCenterReportLines.iterator(); itLines.hasNext() && qtyToRemove > 0;) {
               costReportInfo = (CostCenterReport) itLines.next();
               boolean sdlOK = false;
               sdlOK = costReportInfo.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());

               if (!sdlOK)
                   continue;
               costReportInfo.setQuantity(ABSNumberUtils.round(costReportInfo.getQuantity(), 0));
               ccil = null;
               for (Iterator it1 = costCenterInvoiceLines.iterator(); it1.hasNext() && ccil == null;) {
                   CostCenterInvoiceLine ccil1 = (CostCenterInvoiceLine) it1.next();
                   if (ccil1.getCostCenter().getID() == costReportInfo.getCostCenter().getID())
                       ccil = ccil1;
               }
               // Example: 7 to remove against lines of 5 and 4 leaves 0 and 2, and the invoice
               // line loses 7 in total.
               if (costReportInfo.getQuantity() >= qtyToRemove) {
                   costReportInfo.setQuantity(costReportInfo.getQuantity() - qtyToRemove);
                   ccil.setQuantity(ccil.getQuantity() - qtyToRemove);
                   qtyToRemove = 0;
               } else {
                   qtyToRemove -= (int) costReportInfo.getQuantity();
                   ccil.setQuantity(ccil.getQuantity() - costReportInfo.getQuantity());
                   costReportInfo.setQuantity(0);
               }
           }
        }
    }

    
    /**
     * Invoice-level counterpart for invoice-line activities; one free quantity for the date is
     * spread over matching activities, latest week first, across keys in map order.
     */
    public void removeQuantityPerInvoiceAndCostCenter_fromILA(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, HashMap invoicelineActivitiesPerProcBU_PerPrice, StandardDeliveryLine sdl, Date date) {
        boolean freeOfChargeInCplPerDate = customerInvoiceGenerator.getSettingOrModule().isFreeOfChargeInCplPerDate();
        KeyStructure key;
        Iterator itLines;
        int qtyToRemove;
        if(freeOfChargeInCplPerDate)
            qtyToRemove = sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerWeeks(date);
        else 
            qtyToRemove = sdl.getQtyFreeOfCharge();
        if(freeOfChargeInCplPerDate && qtyToRemove >=0)
            customerInvoiceGenerator.writeDebugMessage(4,",(for InvoiceLineActivities:) freeOfChargeQty= " + qtyToRemove);
        for (Iterator itx = invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator(); itx.hasNext();) {
            key = (KeyStructure) itx.next();
            ArrayList invoicelineActivitiesPerProcBU = (ArrayList) invoicelineActivitiesPerProcBU_PerPrice.get(key);
            if (qtyToRemove > 0) {
                reorderILA(invoicelineActivitiesPerProcBU);
            }
            for (itLines = invoicelineActivitiesPerProcBU.iterator(); itLines.hasNext() && qtyToRemove > 0;) {
                InvoiceLineActivity iLA = (InvoiceLineActivity) itLines.next();
                boolean sdlOK = false;
                // Activities without a cost center count as belonging to the delivery line's cost
                // center here, so they can absorb free quantity as well.
                sdlOK = iLA.getCostCenter() == null || iLA.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());

                if (!sdlOK)
                    continue;
                iLA.setBilledQty(ABSNumberUtils.round(iLA.getBilledQty(), 0));
                // Billed quantities were rounded first, so the int remainder drops by whole units.
                // Example: 3 to remove against 2 and 5 leaves 0 and 4.
                if (iLA.getBilledQty() >= qtyToRemove) {
                    iLA.setBilledQty(iLA.getBilledQty() - qtyToRemove);
                    qtyToRemove = 0;
                } else {
                    qtyToRemove -= (int) iLA.getBilledQty();
                    iLA.setBilledQty(0);
                }

            }
        }
    }
    
    

    /**
     * A year and week pair with value equality, used to collect distinct weeks in plain ArrayLists
     * through contains.
     */
    protected static class YearWeek {

        /**
         * Package-private fields that the outer class reads directly as yw.year and yw.week.
         */
        int year;
        int week;

        YearWeek(Date date) {
            // Takes element 0 of getYearWeekNumber as the year and element 1 as the week.
            this(ABSDateUtils.getYearWeekNumber(date)[0], ABSDateUtils.getYearWeekNumber(date)[1]);
        }

        YearWeek(int year, int week) {
            this.year = year;
            this.week = week;
        }

        @Override
        public boolean equals(Object obj) {

            // instanceof is false for null, so equals(null) returns false without a separate
            // check.
            if (!(obj instanceof YearWeek)) {
                return false;
            }

            YearWeek yw = (YearWeek) obj;
            return (this.year == yw.year) && (this.week == yw.week);

        }

        @Override
        public int hashCode() {
            // Consistent with equals: equal pairs give equal hashes. Example: year 2024 and week 7
            // give 202407, and weeks from 0 to 99 never collide within a year.
            return this.year * 100 + this.week;
        }
    }

    // Repeatedly swaps entries so that later weeks move towards the front of the list.
    private void reorderILA(ArrayList ilA_s) {
        // Passes repeat until one makes no swap. Entries are re-read from the list at each
        // comparison, so a swap is seen at once. Example: weeks 3, 7, 5 in one year become 7, 3,
        // 5, then 7, 5, 3, and the next pass changes nothing.
        boolean isnotdoneyet = true;
        int size = ilA_s.size();
        while (isnotdoneyet) {
            isnotdoneyet = false;
            for (int i = 0; i < size - 1; i++) {
                for (int j = i + 1; j < size; j++) {
                    InvoiceLineActivity ilA = (InvoiceLineActivity) ilA_s.get(i);
                    int year = ilA.getYear();
                    int week = ilA.getWeek();
                    InvoiceLineActivity ilA_ForComparation = (InvoiceLineActivity) ilA_s.get(j);
                    int yearForComparation = ilA_ForComparation.getYear();
                    int weekForComparation = ilA_ForComparation.getWeek();
                    // A pair is swapped only when the earlier entry has a strictly smaller week
                    // and a year no greater than the later one; equal weeks are never swapped.
                    if (!(week < weekForComparation) || !(year <= yearForComparation))
                        continue;
                    ilA_s.set(i, ilA_ForComparation);
                    ilA_s.set(j, ilA);
                    isnotdoneyet = true;
                }

            }

        }

    }

    // Repeatedly swaps entries so that later weeks move towards the front of the list.
    private void reorder(ArrayList cc) {
        // Same pass-until-stable swapping as reorderILA, applied to report lines. The caller's
        // list is sorted in place.
        boolean isnotdoneyet = true;
        int size = cc.size();
        while (isnotdoneyet) {
            isnotdoneyet = false;
            for (int i = 0; i < size - 1; i++) {
                for (int j = i + 1; j < size; j++) {
                    CostCenterReport costReportInfo = (CostCenterReport) cc.get(i);
                    int year = costReportInfo.getYear();
                    int week = costReportInfo.getWeek();
                    CostCenterReport costReportInfoForComparation = (CostCenterReport) cc.get(j);
                    int yearForComparation = costReportInfoForComparation.getYear();
                    int weekForComparation = costReportInfoForComparation.getWeek();
                    // Swaps when position i has a strictly smaller week and a year not above
                    // position j, so report lines with equal weeks keep their relative order.
                    if (!(week < weekForComparation) || !(year <= yearForComparation))
                        continue;
                    cc.set(i, costReportInfoForComparation);
                    cc.set(j, costReportInfo);
                    isnotdoneyet = true;
                }

            }

        }

    }

    /**
     * Reduces quantities from costCenters for the 4-weekly ranges relative to
     * (year and week)
     * 
     * @param customerInvoiceGenerator
     * @param costCenterReportLinesPerPrice
     * @param costCenterInvoiceLinesPerPrice
     * @param sdl
     * @param year
     * @param week
     */

    public void removeQuantityPer4WeeklyAndCostCenter(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, HashMap costCenterReportLinesPerPrice, HashMap costCenterInvoiceLinesPerPrice, StandardDeliveryLine sdl, int year, int week) {
        // The per-date setting selects the free quantity per range, from product-list adjustments
        // or from the delivery line's fixed amount.
        boolean freeOfChargeInCplPerDate = customerInvoiceGenerator.getSettingOrModule().isFreeOfChargeInCplPerDate();
        YearWeek yw;
        KeyStructure key;
        ArrayList costCenterReportLines, costCenterInvoiceLines;
        CostCenterReport costReportInfo;
        CostCenterInvoiceLine ccil;
        Iterator itLines, it;
        ArrayList yws = new ArrayList();
        for (Iterator itx = costCenterReportLinesPerPrice.keySet().iterator(); itx.hasNext();) {
            key = (KeyStructure) itx.next();
            costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
            costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);

            it = costCenterReportLines.iterator();
            // The given year and week is always the first range end collected, provided the map
            // has at least one key. An empty map leaves the list empty and nothing is removed.
            yw = new YearWeek(year, week);
            if (!yws.contains(yw))
                yws.add(yw);
            while (it.hasNext()) {
                costReportInfo = (CostCenterReport) it.next();
                yw = new YearWeek(costReportInfo.getYear(), costReportInfo.getWeek());
                // Only lines of the distribution point's cost center can add further range ends.
                if (!costReportInfo.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter()))

                    continue;
                // A line's week becomes a range end when calculateRest of its distance to week,
                // with 4, returns 0. In the same year the distance is week minus the line's week,
                // for example 12 − 8 = 4. For another year it is week plus the weeks left in that
                // year: with 52 weeks, week 50 gives 12 + 2 = 14.
                if ((!yws.contains(yw))
                        && ((costReportInfo.getYear() == year && ABSServerUtils.calculateRest(week - costReportInfo.getWeek(), 4) == 0) || ((costReportInfo.getYear() != year) && (ABSServerUtils.calculateRest(week + (ABSDateUtils.getWeeksInYear(costReportInfo
                                .getYear()) - costReportInfo.getWeek()), 4) == 0)))) {
                    yws.add(yw);
                }
            }
        }
        // Declared outside the range loop, so whatever a range cannot absorb is added to the next
        // range's free quantity. Example: 10 free with only 6 removable leaves 4, and a next range
        // with 10 free starts at 14.
        int qtyToRemove = 0;

        for (it = yws.iterator(); it.hasNext();) {
            yw = (YearWeek) it.next();
            if(freeOfChargeInCplPerDate)
            qtyToRemove += sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerWeeks(yw.year, yw.week, 4); 
            else 
              qtyToRemove += sdl.getQtyFreeOfCharge();
            if(freeOfChargeInCplPerDate && qtyToRemove >=0)
               customerInvoiceGenerator.writeDebugMessage(4,"For week : " + yw.week + " , year : "  + yw.year + " ,quantity free of charge = " + qtyToRemove);
            for (Iterator itx = costCenterReportLinesPerPrice.keySet().iterator(); itx.hasNext();) {
                key = (KeyStructure) itx.next();
                costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
                costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);
                boolean sdlOK;
                if (qtyToRemove > 0) {
                    reorder(costCenterReportLines);
                }
                for (itLines = costCenterReportLines.iterator(); itLines.hasNext() && qtyToRemove > 0;) {
                    costReportInfo = (CostCenterReport) itLines.next();
                    sdlOK = costReportInfo.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());

                    if (!sdlOK)
                        continue;
                    costReportInfo.setQuantity(ABSNumberUtils.round(costReportInfo.getQuantity(), 0));

                    Iterator it1;
                    ccil = null;
                    for (it1 = costCenterInvoiceLines.iterator(); it1.hasNext() && ccil == null;) {
                        CostCenterInvoiceLine ccil1 = (CostCenterInvoiceLine) it1.next();
                        if (ccil1.getCostCenter().getID() == costReportInfo.getCostCenter().getID())
                            ccil = ccil1;
                    }
                    // Years are compared before weeks, so any line from an earlier year counts
                    // toward the range end, and in the same year only weeks up to the range end
                    // count.
                    if (costReportInfo.getYear() < yw.year || (costReportInfo.getYear() == yw.year && costReportInfo.getWeek() <= yw.week)) {
                        if (costReportInfo.getQuantity() >= qtyToRemove) {
                            costReportInfo.setQuantity(costReportInfo.getQuantity() - qtyToRemove);
                            ccil.setQuantity(ccil.getQuantity() - qtyToRemove);
                            qtyToRemove = 0;
                        } else {
                            qtyToRemove -= (int) costReportInfo.getQuantity();
                            ccil.setQuantity(ccil.getQuantity() - costReportInfo.getQuantity());
                            costReportInfo.setQuantity(0);
                        }
                    }
                }
            }
            // Reports the quantity carried into the next range, once per range.
            if(qtyToRemove > 0)
               customerInvoiceGenerator.writeDebugMessage(4, "Quantity : " + qtyToRemove + " is not substarcted from quantities delivered this range, will be reported to next range inside this invoice period.");  

        }
    }
    
    /**
     * Four-weekly removal for invoice-line activities. Range ends are collected and the remainder
     * carried over exactly as in the report-line version, except that activities with a null cost
     * center are treated as matching.
     */
    public void removeQuantityPer4WeeklyAndCostCenter_fromILA(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, HashMap invoicelineActivitiesPerProcBU_PerPrice,  StandardDeliveryLine sdl, int year, int week) {
        boolean freeOfChargeInCplPerDate = customerInvoiceGenerator.getSettingOrModule().isFreeOfChargeInCplPerDate();
        YearWeek yw;
        KeyStructure key;
        ArrayList invoicelineActivitiesPerProcBU;
        Iterator itLines, it;
        InvoiceLineActivity iLA;
        ArrayList yws = new ArrayList();
        for (Iterator itx = invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator(); itx.hasNext();) {
            key = (KeyStructure) itx.next();
            invoicelineActivitiesPerProcBU = (ArrayList) invoicelineActivitiesPerProcBU_PerPrice.get(key);
            it = invoicelineActivitiesPerProcBU.iterator();
            yw = new YearWeek(year, week);
            if (!yws.contains(yw))
                yws.add(yw);
            while (it.hasNext()) {
                iLA = (InvoiceLineActivity) it.next();
                yw = new YearWeek(iLA.getYear(), iLA.getWeek());
                if ((iLA.getCostCenter() == null || iLA.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter())) && (!yws.contains(yw))
                        && ((iLA.getYear() == year && ABSServerUtils.calculateRest(week - iLA.getWeek(), 4) == 0) || (iLA.getYear() != year && ABSServerUtils.calculateRest(week + (ABSDateUtils.getWeeksInYear(iLA.getYear()) - iLA.getWeek()), 4) == 0)))
                    yws.add(yw);
            }
        }
        // Accumulates across ranges, so an amount not absorbed in one range is added to the next.
        int qtyToRemove = 0;
        for (it = yws.iterator(); it.hasNext();) {
            yw = (YearWeek) it.next();
            if(freeOfChargeInCplPerDate)
            qtyToRemove += sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerWeeks(yw.year, yw.week, 4); 
            else 
              qtyToRemove += sdl.getQtyFreeOfCharge();
            if(freeOfChargeInCplPerDate && qtyToRemove >=0)
               customerInvoiceGenerator.writeDebugMessage(4,"For InvoiceLineActivities: For week : " + yw.week + " , year : "  + yw.year + " ,quantity free of charge = " + qtyToRemove);
            for (Iterator itx = invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator(); itx.hasNext();) {
                key = (KeyStructure) itx.next();
                invoicelineActivitiesPerProcBU = (ArrayList) invoicelineActivitiesPerProcBU_PerPrice.get(key);
                if (qtyToRemove > 0) {
                    reorderILA(invoicelineActivitiesPerProcBU);
                }
                for (itLines = invoicelineActivitiesPerProcBU.iterator(); itLines.hasNext() && qtyToRemove > 0;) {
                    iLA = (InvoiceLineActivity) itLines.next();
                    boolean sdlOK = iLA.getCostCenter() == null || iLA.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
                    if (!sdlOK)
                        continue;
                    iLA.setBilledQty(ABSNumberUtils.round(iLA.getBilledQty(), 0));
                    // As in the cost-center report version, years are compared first, so a
                    // December activity counts as earlier than a January range end.
                    if (iLA.getYear() < yw.year || (iLA.getYear() == yw.year && iLA.getWeek() <= yw.week)) {
                        if (iLA.getBilledQty() >= qtyToRemove) {
                            iLA.setBilledQty(iLA.getBilledQty() - qtyToRemove);
                            qtyToRemove = 0;
                        } else {
                            qtyToRemove -= (int) iLA.getBilledQty();
                            iLA.setBilledQty(0);
                        }
                    }
                }
            }
            if(qtyToRemove > 0)
               customerInvoiceGenerator.writeDebugMessage(4, "For InvoiceLineActivities :Quantity : " + qtyToRemove + " is not substarcted from quantities delivered this range, will be reported to next range inside this invoice period.");  

        }
    }
    
    
    /**
     * Reduces quantities from costCenters for all months from startDate to endDate
     * 
     * @param customerInvoiceGenerator
     * @param costCenterReportLinesPerPrice
     * @param costCenterInvoiceLinesPerPrice
     * @param sdl
     * @param startDate
     * @param endDate
     */
    public void removeQuantityPerMonthlyAndCostCenter(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, HashMap costCenterReportLinesPerPrice, HashMap costCenterInvoiceLinesPerPrice, StandardDeliveryLine sdl, Date startDate, Date endDate) {
        // Each month-end date from getYWS defines a cut-off week, and that month's free quantity
        // is taken off report lines of the distribution point's cost center that fall up to that
        // week. Anything left over is carried into the next month.
        boolean freeOfChargeInCplPerDate = customerInvoiceGenerator.getSettingOrModule().isFreeOfChargeInCplPerDate();
        KeyStructure key;
        ArrayList costCenterReportLines, costCenterInvoiceLines;
        CostCenterReport costReportInfo;
        CostCenterInvoiceLine ccil;
        Iterator itLines;
        int year, week;
        int qtyToRemove = 0;
        int qtyToRemoveCalculated = 0;
        ArrayList yws = getYWS(startDate, endDate);
        Iterator it;
        for (it = yws.iterator(), itLines = null; it.hasNext();) {
            Date date = (Date) it.next();
            year = ABSDateUtils.getYearNumber(date);
            week = ABSDateUtils.getWeekNumber(date);
            // When a December date lies in week 1, that week belongs to the next year, so the year
            // is raised. Example: a 31 December in week 1 is treated as week 1 of the following
            // year.
            if (week == 1 && ABSDateUtils.getMonthNumber(date) == 12)
                year++;
            if(freeOfChargeInCplPerDate)
            qtyToRemoveCalculated = sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerMonth(date);
            else 
            qtyToRemoveCalculated = sdl.getQtyFreeOfCharge();
            // Added to any remainder from earlier months rather than replacing it.
            qtyToRemove+=qtyToRemoveCalculated; 
            // The log shows this month's own free quantity; the running total, including
            // carry-over, is what gets removed.
            if(freeOfChargeInCplPerDate && qtyToRemove >=0)
               customerInvoiceGenerator.writeDebugMessage(4,"For month : " + ABSDateUtils.getMonthNumber(date) + " , year : "  + year + " , date : " + date + " ,quantity free of charge = " + qtyToRemoveCalculated);
            for (Iterator itx = costCenterReportLinesPerPrice.keySet().iterator(); itx.hasNext();) {
                key = (KeyStructure) itx.next();
                costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
                costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerPrice.get(key);
                if (qtyToRemove > 0) {
                    reorder(costCenterReportLines);
                }
                for (itLines = costCenterReportLines.iterator(); itLines.hasNext() && qtyToRemove > 0;) {
                    costReportInfo = (CostCenterReport) itLines.next();
                    boolean sdlOK = false;
                    sdlOK = costReportInfo.getCostCenter().equals(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());

                    if (!sdlOK)
                        continue;
                    costReportInfo.setQuantity(ABSNumberUtils.round(costReportInfo.getQuantity(), 0));

                    Iterator it1;
                    ccil = null;
                    for (it1 = costCenterInvoiceLines.iterator(); it1.hasNext() && ccil == null;) {
                        CostCenterInvoiceLine ccil1 = (CostCenterInvoiceLine) it1.next();
                        if (ccil1.getCostCenter().getID() == costReportInfo.getCostCenter().getID())
                            ccil = ccil1;
                    }
                    // Lines from any earlier year, or from the same year up to the cut-off week,
                    // are eligible. A line of a later month can only be reached in that month's
                    // own pass.
                    if (costReportInfo.getYear() < year || (costReportInfo.getYear() == year && costReportInfo.getWeek() <= week)) {
                        if (costReportInfo.getQuantity() >= qtyToRemove) {
                            costReportInfo.setQuantity(costReportInfo.getQuantity() - qtyToRemove);
                            ccil.setQuantity(ccil.getQuantity() - qtyToRemove);
                            qtyToRemove = 0;
                        } else {
                            qtyToRemove -= (int) costReportInfo.getQuantity();
                            ccil.setQuantity(ccil.getQuantity() - costReportInfo.getQuantity());
                            costReportInfo.setQuantity(0);
                        }
                    }
                }

                // Sits inside the key loop, so the carry-over message can be written once for each
                // key of the same month.
                if (qtyToRemove > 0)
                    customerInvoiceGenerator.writeDebugMessage(4, "Quantity : " + qtyToRemove
                            + " is not substracted from quantities delivered this month, will be reported to next month inside this invoice period.");
            }
        }

    }

    /**
     * Monthly counterpart for invoice-line activities, with the same month-end cut-offs, December
     * week-1 adjustment and carry-over between months.
     */
    public void removeQuantityPerMonthlyAndCostCenter_fromILA(AbstractCustomerInvoiceGenerator customerInvoiceGenerator, HashMap invoicelineActivitiesPerProcBU_PerPrice, StandardDeliveryLine sdl, Date startDate, Date endDate) {
        boolean freeOfChargeInCplPerDate = customerInvoiceGenerator.getSettingOrModule().isFreeOfChargeInCplPerDate();
        KeyStructure key;
        ArrayList invoicelineActivitiesPerProcBU;
        Iterator itLines;
        int year, week;
        int qtyToRemove = 0;
        int qtyToRemoveCalculated = 0;
        ArrayList yws = getYWS(startDate, endDate);
        Iterator it;
        for (it = yws.iterator(), itLines = null; it.hasNext();) {
            Date date = (Date) it.next();
            year = ABSDateUtils.getYearNumber(date);
            week = ABSDateUtils.getWeekNumber(date);
            if (week == 1 && ABSDateUtils.getMonthNumber(date) == 12)
                year++;
            if(freeOfChargeInCplPerDate)
            qtyToRemoveCalculated = sdl.getProductListPerDistrPoint().getAllFreeOfChargeAdjustmentsPerMonth(date);
            else 
            qtyToRemoveCalculated = sdl.getQtyFreeOfCharge(); 
            qtyToRemove+=qtyToRemoveCalculated; 
            if(freeOfChargeInCplPerDate && qtyToRemove >=0)
               customerInvoiceGenerator.writeDebugMessage(4,"For InvoiceLineActivities: For month : " + ABSDateUtils.getMonthNumber(date) + " , year : "  + year + " , date : " + date + " ,quantity free of charge = " + qtyToRemoveCalculated);
            for (Iterator itx = invoicelineActivitiesPerProcBU_PerPrice.keySet().iterator(); itx.hasNext();) {
                key = (KeyStructure) itx.next();
                invoicelineActivitiesPerProcBU = (ArrayList) invoicelineActivitiesPerProcBU_PerPrice.get(key);
                InvoiceLineActivity iLA;
                if (qtyToRemove > 0) {
                    reorderILA(invoicelineActivitiesPerProcBU);
                }
                for (itLines = invoicelineActivitiesPerProcBU.iterator(); itLines.hasNext() && qtyToRemove > 0;) {
                    iLA = (InvoiceLineActivity) itLines.next();
                    boolean sdlOK = false;
                    // The call is made on the distribution point's cost center, so an activity
                    // whose cost center is null does not match and is skipped.
                    sdlOK = (sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter()).equals(iLA.getCostCenter());

                    if (!sdlOK)
                        continue;
                    iLA.setBilledQty(ABSNumberUtils.round(iLA.getBilledQty(), 0));
                    // Activities from an earlier year, or from the same year up to the cut-off
                    // week, can absorb the remaining free quantity.
                    if (iLA.getYear() < year || (iLA.getYear() == year && iLA.getWeek() <= week)) {
                        if (iLA.getBilledQty() >= qtyToRemove) {
                            iLA.setBilledQty(iLA.getBilledQty() - qtyToRemove);
                            qtyToRemove = 0;
                        } else {
                            qtyToRemove -= (int) iLA.getBilledQty();
                            iLA.setBilledQty(0);
                        }
                    }
                }

                if (qtyToRemove > 0)
                    customerInvoiceGenerator.writeDebugMessage(4, "For InvoiceLineActivities: Quantity : " + qtyToRemove
                            + " is not substracted from quantities delivered this month, will be reported to next month inside this invoice period.");
            }

        }

    }
   
    /**
     * Returns the last day of each month from the month of startDate through the month of endDate.
     * It does not return year and week pairs, despite the name.
     */
    public ArrayList getYWS(Date startDate, Date endDate) {
        ArrayList yws;

        int monthStart;
        int monthEnd;
        int yearStart;
        int yearEnd;
        Date dateIterator;

        yws = new ArrayList();
        monthStart = ABSDateUtils.getMonthNumber(startDate);
        monthEnd = ABSDateUtils.getMonthNumber(endDate);
        yearStart = ABSDateUtils.getYearNumber(startDate);
        yearEnd = ABSDateUtils.getYearNumber(endDate);

        int i = 0;
        dateIterator = startDate;
        if (yearStart == yearEnd) {
            // Within one year the loop makes monthEnd − monthStart + 1 entries: March through May
            // gives 3.
            for (i = 0; i <= monthEnd - monthStart; i++) {
                // Jumping to the month's last day and then adding one day lands on the first of
                // the next month. Example: 15 March gives 31 March, then 1 April, then 30 April.
                dateIterator = ABSDateUtils.getDateLastDayOfMonth(dateIterator);
                yws.add(dateIterator);
                dateIterator = ABSDateUtils.getDatePlusDays(dateIterator, 1);
            }
        } else {
            // Across a year boundary the count is monthEnd + 12 − monthStart + 1, which covers an
            // end date in the year after startDate. November through February gives 2 + 12 − 11 +
            // 1 = 4 entries.
            for (i = 0; i <= monthEnd + (12 - monthStart); i++) {
                dateIterator = ABSDateUtils.getDateLastDayOfMonth(dateIterator);
                yws.add(dateIterator);
                dateIterator = ABSDateUtils.getDatePlusDays(dateIterator, 1);
            }

        }
        return yws;
    }
    
    public void insertOrUpdateCostCenterReportHTBudget(HashMap costCenterReportLinesPerPrice, CostCenter costCenter, int year, int week, double quantity, double amount, double price, String budget, String pnReference) {
        // Lines are grouped by budget, price and pnReference, and each group accumulates both
        // quantity and amount.
        KeyStructure key = new KeyStructure(budget, price, pnReference);
        ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
        if (costCenterReportLines == null)
            costCenterReportLines = new ArrayList();
        insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity, amount);
        costCenterReportLinesPerPrice.put(key, costCenterReportLines);
    }

    public void insertOrUpdateCostCenterReportHTBudget(HashMap costCenterReportLinesPerPrice, CostCenter costCenter, int year, int week, double quantity, double price, String budget) {
        KeyStructure key = new KeyStructure(budget, price, "");
        ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(key);
        if (costCenterReportLines == null)
            costCenterReportLines = new ArrayList();
        // Uses the quantity-only overload, so the amounts of the grouped lines are not touched.
        insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity);
        costCenterReportLinesPerPrice.put(key, costCenterReportLines);

    }

    public void insertOrUpdateCostCenterReportHT(HashMap costCenterReportLinesPerPrice, CostCenter costCenter, int year, int week, double quantity, double price) {
        // The price is autoboxed to a Double key, so prices with equal Double values share one
        // list. Double.equals treats 0.0 and -0.0 as different keys.
        ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(price);
        if (costCenterReportLines == null) {
            costCenterReportLines = new ArrayList();
        }
        insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity);
        costCenterReportLinesPerPrice.put(price, costCenterReportLines);
    }

    public void insertOrUpdateCostCenterReportHT(HashMap costCenterReportLinesPerPrice, CostCenter costCenter, int year, int week, double quantity, double amount, double price) {
        ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(price);
        if (costCenterReportLines == null) {
            costCenterReportLines = new ArrayList();
        }
        // Same per-price grouping as the overload above, but both quantity and amount are
        // accumulated.
        insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, year, week, quantity, amount);
        costCenterReportLinesPerPrice.put(price, costCenterReportLines);
    }

    public void insertOrUpdateCostCenterReportHT(HashMap costCenterReportLinesPerPrice, CostCenter costCenter, Date date, double quantity, double price) {
        // Plain per-price accumulation with no cap; the minimum quantity is not used when
        // chargeExcess is false.
        insertOrUpdateCostCenterReportHT(costCenterReportLinesPerPrice, costCenter, date, quantity, price, false, 0);
    }

    public double insertOrUpdateCostCenterReportHT(HashMap costCenterReportLinesPerPrice, CostCenter costCenter, Date date, double quantity, double price, boolean chargeExcess, double minimumQty) {
        ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerPrice.get(price);
        if (costCenterReportLines == null) {
            costCenterReportLines = new ArrayList();
        }
        double qty = 0;
        // With chargeExcess, the stored quantity is capped at minimumQty; otherwise it is added
        // normally. Either way the line's resulting quantity is returned.
        if (chargeExcess) {
            qty = insertOrUpdateCostCenterReport_Excess(costCenterReportLines, costCenter, date, quantity, minimumQty);
        } else {
            qty = insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, date, quantity);
        }
        costCenterReportLinesPerPrice.put(price, costCenterReportLines);
        return qty;
    }

    /**
     * Each week's total is held at or below minimumQty, and a negative total is also replaced by
     * minimumQty. Example with a minimum of 10 and an existing 7: adding 2 gives 9, adding 5 gives
     * 10 instead of 12, and adding −9 gives 10 instead of −2.
     */
    protected double insertOrUpdateCostCenterReport_Excess(ArrayList costCenterReportLines, CostCenter costCenter, Date date, double quantity, double minimumQty) {
        int year = ABSDateUtils.getYearNumberOfWeek(date);
        int week = ABSDateUtils.getWeekNumber(date);
        CostCenterReport costReportInfo;
        for (Iterator it = costCenterReportLines.iterator(); it.hasNext();) {
            costReportInfo = (CostCenterReport) it.next();
            if ((costReportInfo.getCostCenter().getID() == costCenter.getID()) && (costReportInfo.getYear() == year)
                    && (costReportInfo.getWeek() == week)) {
                costReportInfo.setQuantity(
                    ((costReportInfo.getQuantity() + quantity) > minimumQty || (costReportInfo.getQuantity() + quantity < 0)) ? minimumQty
                            : (costReportInfo.getQuantity() + quantity));
                return costReportInfo.getQuantity();
            }
        }
        costReportInfo = new CostCenterReport();
        costReportInfo.setCostCenter(costCenter);
        costReportInfo.setYear(year);
        costReportInfo.setWeek(week);
        // A new line follows the same rule: for example 15 or −1 is stored as minimumQty, while 4
        // stays 4 when the minimum is 10.
        costReportInfo.setQuantity((quantity > minimumQty || quantity < 0) ? minimumQty : quantity);
        costCenterReportLines.add(costReportInfo);
        return costReportInfo.getQuantity();
    }

    public void createDefaultCostCenterRecords(final InvoiceLine invoiceLine, final CostCenter costCenter) {
        // Computes the week of the invoice header's end date itself. This gives the same result as
        // passing year and week as 0 to the four-argument form.
        this.createDefaultCostCenterRecords(invoiceLine, costCenter, ABSDateUtils.getYearNumberOfWeek(invoiceLine.getInvoiceHeader().getEndDate()),
                ABSDateUtils.getWeekNumber(invoiceLine.getInvoiceHeader().getEndDate()));
    }

    /**
     * The parameters are in week, year order. Only lines of exactly that week and year are summed,
     * with no rounding, and a week with no lines gives 0.
     */
    public double processCostCenterReportPerWeek(ArrayList costCenterLines, int week, int year) {
        CostCenterReport costReportInfo;
        double quantity = 0;
        for (Iterator it = costCenterLines.iterator(); it.hasNext();) {
            costReportInfo = (CostCenterReport) it.next();
            if (costReportInfo.getWeek() == week && costReportInfo.getYear() == year)
                quantity += costReportInfo.getQuantity();
        }
        return quantity;
    }

    /**
     * Records a quantity for the client on every existing line of the date's week and cost center.
     * If no line matches, nothing is created and the quantity is dropped.
     */
    public void insertOrUpdatePatchesPerClient(ArrayList<CostCenterReport> costCenterReportLines, CostCenter costCenter, long clientID, Date date, double quantity) {
        int year = ABSDateUtils.getYearNumberOfWeek(date);
        int week = ABSDateUtils.getWeekNumber(date);
        CostCenterReport costReportInfo;
        for (Iterator<CostCenterReport> it = costCenterReportLines.iterator(); it.hasNext();) {
            costReportInfo = it.next();
            if ((costReportInfo.getCostCenter().getID() == costCenter.getID()) && (costReportInfo.getYear() == year)
                    && (costReportInfo.getWeek() == week)) {
                // There is no return after a match, so every matching line receives the patch, not
                // only the first.
                costReportInfo.addPatchPerClient(clientID, quantity);
            }
        }
    }
}
