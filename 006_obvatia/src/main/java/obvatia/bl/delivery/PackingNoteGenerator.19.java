package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Calculates delivered amounts and loan corrections for packing notes, writes
 * selection summaries to the progress listener and builds customer route stop lists.
 */
@Service
@Scope("prototype")
public class PackingNoteGenerator implements MethodObject {

    private ABSResourceBundle res;

    // persistent classes
    private PDCustomer pdCustomer;
    private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    private PDDeliveryVariations pdDeliveryVariations;
    private PDPackingNoteLine pdPackingNoteLine;
    private PDRoute pdRoute;
    private boolean hasLINENDELIVERYSTABILIZER;
    private boolean hasBM2Excess;
    private boolean hasFixedDeliveryAdjustCirc;
    private boolean hasRelatedLoanBilling;
    private boolean isCustomerLLG;
    private boolean generatePrePackingNotes;

    /**
     * Sums the amounts of processed variations whose reason code has inventory trigger 11 and
     * ignores the rest. Variations without a reason code never count. A null or empty list gives
     * 0.
     */
    private int calculateAmountForLoanCorrection(ArrayList<DeliveryVariations> processedDelVars) {
        if (processedDelVars == null || processedDelVars.isEmpty()) {
            return 0;
        }
        int soilAmount = 0;
        for (DeliveryVariations delVar : processedDelVars) {
            if (delVar.getReasonCode() != null && delVar.getReasonCode().getInventoryTrigger() == 11) {
                soilAmount += delVar.getAmount();
            }
        }
        return soilAmount;
    }

    /**
     * Works out the delivered amount of one packing note line from the pending delivery
     * variations. Matching variations are removed from toProcessDelVars through its iterator, so
     * the caller's list shrinks. The variations that were consumed are returned. Without a match
     * the line keeps its standard amount and an empty list comes back.
     */
    private ArrayList<DeliveryVariations> calculateDeliveredAmount(PackingNote packNote,
                                                                   PackingNoteLine packNoteLine,
                                                                   ArrayList<DeliveryVariations> toProcessDelVars,
                                                                   ProductListPerCustomer plpc)
            throws ServerArchipelException {
        ArrayList<DeliveryVariations> processedDelVars = new ArrayList<>();
        Product product = packNoteLine.getProduct();
        SizeDefinition sdf = packNoteLine.getSizeDefinition();
        FinishingMethod finishingMethod = packNoteLine.getFinishingMethod();
        boolean delAmountFixedDelAdjustCirc = false;
        if (hasFixedDeliveryAdjustCirc) {
            ProductListPerDistributionPoint plpd = pdProductListPerDistributionPoint
                    .getPLPD(packNote.getDistributionPoint().getID(), product.getID(),
                            sdf.getID(), finishingMethod.getID());
            delAmountFixedDelAdjustCirc = plpd != null && plpd.getAdjustCircInventory() == 1;
        }
        if (toProcessDelVars != null && !toProcessDelVars.isEmpty()) {
            // Both sorts are stable, so the list ends up ordered by delivery date and keeps the
            // amount order within one date. Swapping the two calls would make amount the main key.
            Collections.sort(toProcessDelVars,
                    new MyAmountDeliveryVariationsComparator(isCustomerLLG));
            Collections.sort(toProcessDelVars, new DeliveryDateDeliveryVariationsComparator());
        }
        int varAmount = 0;
        int manualAmount = 0;
        ReasonCode reasonCode = null;
        String reference = null;
        int loanAmount = 0;
        boolean hasManualDV = false;
        DeliveryVariations delVar = null;
        boolean found = false;
        Iterator it = null;
        if (toProcessDelVars != null && !toProcessDelVars.isEmpty()) {
            it = toProcessDelVars.iterator();
            // Origin 7 variations are skipped and can never start a line. The loop stops at the
            // first one that matches product, size definition and finishing method, and it leaves
            // the iterator just past it.
            while (it.hasNext() && !found) {
                delVar = (DeliveryVariations) it.next();
                if (delVar.getOrigin() == 7) {
                    continue;
                }
                found = delVar.getProduct().equals(product)
                        && delVar.getSizeDefinition().equals(sdf)
                        && delVar.getFinishingMethod().equals(finishingMethod);
            }
        }
        if (!found) {
            //no deliveryVariations found for the product
            packNoteLine.setDeliveredAmount(packNoteLine.getStandardAmount());
            return processedDelVars;
        }
        int stockCountQty = 0;
        int normStockLevel = 0;
        int prevDeliveredQty = 0;
        int prevStandardQty = 0;
        boolean customerFreeOfCharge = plpc != null && pdCustomer.isCustomerReturnCleanPerPLPC(plpc.getID());
        boolean fixedAmount = delVar.isFixedAmount();
        // A fixed amount replaces the standard amount, so the standard is zeroed. From here on the
        // delivered amount is varAmount alone and not varAmount plus standard.
        if (fixedAmount) {
            packNoteLine.setStandardAmount(0);
        }
        boolean toBeSold = delVar.getReasonCode() != null && delVar.getReasonCode().getInventoryTrigger() == 9;
        // Removes the first matching variation through the iterator. The loop further down goes on
        // from this position, so it only sees variations that come after the first match.
        it.remove();
        // Holds {previous standard qty, previous delivered qty}. It is reset to zeros when the
        // lookup returns null, so the stabilizer adjustment then falls back to the plain amount.
        int[] prevAmounts = new int[2];
        java.sql.Date prevLinenOrderingMethodDate = null;
        // The linen delivery stabilizer path is taken only for ordering method 1 with a non-fixed
        // variation that has a stock count date. The previous amounts are looked up for that date.
        if (hasLINENDELIVERYSTABILIZER && packNote.getCustomer().getLinenOrderingMethod() == 1
                && !delVar.isFixedAmount() && delVar.getStockCountDate() != null) {
            prevAmounts = pdPackingNoteLine.computePrevStdAndNormAmounts(packNote
                    .getDistributionPoint().getID(), product.getID(), sdf.getID(), 
                    finishingMethod.getID(), delVar.getStockCountDate());
            if (prevAmounts == null) {
                prevAmounts = new int[2];
            }
            prevLinenOrderingMethodDate = delVar.getStockCountDate();
            // Keeps the reason code and reference of a variation that makes the running total
            // negative. Here varAmount is still 0, so this means the variation amount is itself
            // negative.
            if (delVar.getReasonCode() != null && (delVar.getAmount() + varAmount < 0)
                    && delVar.getAmount() < varAmount) {
                reasonCode = delVar.getReasonCode();
                reference = delVar.getReference();
            }
            prevStandardQty = prevAmounts[0];
            prevDeliveredQty = prevAmounts[1];
            if (prevStandardQty == 0 || prevDeliveredQty == 0) { // No Previous Stock count data available
                varAmount += delVar.getAmount(); // Package Standard is left unchanged
            } else {
                varAmount = (varAmount + delVar.getAmount())
                        + (prevStandardQty - prevDeliveredQty);
                // Adjust Package Standard:
                // old standard + amount + (last Std. amt. - last Del. qty.)
            }

            stockCountQty += delVar.getStockCountQty();
            normStockLevel = delVar.getNormStockLevel();
        } else {
            if (delVar.getReasonCode() != null && (delVar.getAmount() + varAmount < 0)
                    && delVar.getAmount() < varAmount) {
                reasonCode = delVar.getReasonCode();
                reference = delVar.getReference();
            }
            // Outside the stabilizer path the first matching variation sets varAmount directly
            // instead of adding to it.
            varAmount = delVar.getAmount();
            // The excess charge exclusion only counts positive amounts, and only when the list has
            // a non-zero charge excess. Either the reason code excludes excess charge, or it is an
            // origin 1, subtype 5 variation for a customer who gets clean returns per list.
            if (hasBM2Excess && (delVar.getAmount() > 0 && plpc != null && plpc.getChargeExcess() != 0
                    && (delVar.getReasonCode() != null && delVar.getReasonCode().isExcludeExcessCharge()
                    || delVar.getOrigin() == 1
                    && delVar.getSoilCountSubType() == 5 && customerFreeOfCharge))) {
                packNoteLine.setDeliveredExclExcessQty(packNoteLine.getDeliveredExclExcessQty() + delVar.getAmount());
            }
            if (delVar.getOrigin() == 1
                    && delVar.getSoilCountSubType() == 4) {
                packNoteLine.setHeavySoilQty(packNoteLine.getHeavySoilQty() + delVar.getAmount());
            }
            if (delVar.getOrigin() == 3 && (delVar.getAmount() > 0)
                    && (delVar.getReasonCode() != null && delVar.getReasonCode().getInventoryTrigger()
                    != 11 || delVar.getReasonCode() == null)) {
                manualAmount += delVar.getAmount();
                hasManualDV = true;
            }
            // Any trigger other than 11 passes this test, so the check on trigger 3 adds nothing.
            // Unlike the manual amount above, negative amounts count here, but a reason code is
            // required. The running loan total is written as the extra delivery.
            if (delVar.getOrigin() == 3 && (delVar.getAmount() != 0)
                    && delVar.getReasonCode() != null
                    && (delVar.getReasonCode().getInventoryTrigger() == 3
                    || delVar.getReasonCode().getInventoryTrigger() != 11)) {
                loanAmount += delVar.getAmount();
                packNoteLine.setExtraDelivery(loanAmount);
            }
        }
        packNoteLine.setReasonCode(reasonCode);
        packNoteLine.setReference(reference);
        delVar.setPackingNote(packNote);
        delVar.setProcessed(true);
        processedDelVars.add(delVar);
        boolean finish = false;
        // The loop goes on only while the amount is above zero. A variation that brings the total
        // to zero or below stops all later matching variations for this line.
        int amount = (fixedAmount ? varAmount : (varAmount + packNoteLine.getStandardAmount()));
        // The loop ends at the first variation for a different product. This depends on the sort
        // keeping variations of one product next to each other.
        while ((it.hasNext() && !finish) && amount > 0) {
            delVar = (DeliveryVariations) it.next();
            if (delVar.getProduct().equals(product) && delVar.getSizeDefinition().equals(sdf)
                    && delVar.getFinishingMethod().equals(finishingMethod)) {
                if (delVar.getOrigin() != 7) {
                    // Fixed variations continue here only when they come from origin 3 or 6. Other
                    // fixed variations are marked processed and stored, and they do not change the
                    // amount.
                    if (!delVar.isFixedAmount() || delVar.getOrigin() == 3
                            || delVar.getOrigin() == 6) {
                        delVar.setProcessed(true);
                        if (hasLINENDELIVERYSTABILIZER && (packNote.getCustomer().getLinenOrderingMethod()
                                == 1) && !delVar.isFixedAmount()
                                && delVar.getStockCountDate() != null) {
                            // Previous amounts are fetched again only when the stock count date
                            // differs from the last one fetched. Variations that share a date
                            // reuse the cached pair.
                            if (ABSDateUtils.compareSQLDates(prevLinenOrderingMethodDate,
                                    delVar.getStockCountDate()) != 0) {
                                prevAmounts = pdPackingNoteLine.computePrevStdAndNormAmounts(
                                        packNote.getDistributionPoint().getID(),
                                        product.getID(), sdf.getID(), finishingMethod.getID(), 
                                        delVar.getStockCountDate());
                                if (prevAmounts == null) {
                                    prevAmounts = new int[2];
                                }
                                prevLinenOrderingMethodDate = delVar.getStockCountDate();
                            }
                            prevStandardQty = prevAmounts[0];
                            prevDeliveredQty = prevAmounts[1];
                            if (delVar.getReasonCode() != null && (delVar.getAmount() + varAmount) < 0
                                        && delVar.getAmount() < varAmount) {
                                reasonCode = delVar.getReasonCode();
                                reference = delVar.getReference();
                            }
                            // Each stabilized variation adds its own previous standard minus
                            // delivered gap. Two variations with the same date therefore add the
                            // same gap twice.
                            varAmount = varAmount + delVar.getAmount() + ((prevStandardQty == 0 || prevDeliveredQty == 0)
                                    ? 0 : (prevStandardQty - prevDeliveredQty));
                            stockCountQty += delVar.getStockCountQty();
                            normStockLevel = delVar.getNormStockLevel();
                            delVar.setPackingNote(packNote);
                            processedDelVars.add(delVar);
                        } else {
                            // This is the amount the line would be delivered with after this
                            // variation. It is used only to decide whether this variation's reason
                            // code should mark the line.
                            int newVariationAmount = delVar.getAmount() + varAmount;
                            int calculatedDeliveredAmount = 0;
                            int deliveredAmount;
                            deliveredAmount = fixedAmount ? newVariationAmount : (newVariationAmount
                                    + packNoteLine.getStandardAmount());

                            if (hasRelatedLoanBilling && manualAmount != 0 && deliveredAmount
                                    < packNoteLine.getStandardAmount() + manualAmount) {
                                // With related loan billing and manual additions, the delivered
                                // amount that falls short of standard plus manual is reduced by
                                // the loan extra delivery. Example: delivered 8, extra 3 gives 5.
                                calculatedDeliveredAmount = deliveredAmount - packNoteLine.getExtraDelivery();
                            }
                            if (delAmountFixedDelAdjustCirc) {
                                // For adjust-circulation lines the value becomes relative to the
                                // standard. A negative result marks the line with this reason
                                // code.
                                calculatedDeliveredAmount = (calculatedDeliveredAmount == 0)
                                        ? deliveredAmount - packNoteLine.getStandardAmount()
                                        : (calculatedDeliveredAmount - packNoteLine.getStandardAmount());
                            }
                            if (delVar.getReasonCode() != null && ((delVar.getAmount() + varAmount < 0)
                                    && delVar.getAmount() < varAmount
                                    || delAmountFixedDelAdjustCirc && calculatedDeliveredAmount < 0)) {
                                reasonCode = delVar.getReasonCode();
                                reference = delVar.getReference();
                            }
                            delVar.setPackingNote(packNote);
                            varAmount = varAmount + delVar.getAmount();
                            processedDelVars.add(delVar);
                            if (hasBM2Excess && (delVar.getAmount() > 0
                                    && plpc != null && plpc.getChargeExcess() != 0
                                    && (delVar.getReasonCode() != null
                                    && delVar.getReasonCode().isExcludeExcessCharge()
                                    || delVar.getOrigin() == 1
                                    && delVar.getSoilCountSubType() == 5 && customerFreeOfCharge))) {
                                packNoteLine.setDeliveredExclExcessQty(
                                        packNoteLine.getDeliveredExclExcessQty() + delVar.getAmount());
                            }
                            if (delVar.getOrigin() == 1
                                    && delVar.getSoilCountSubType() == 4) {
                                packNoteLine.setHeavySoilQty(packNoteLine.getHeavySoilQty() + delVar.getAmount());
                            }
                            if (delVar.getOrigin() == 3 && (delVar.getAmount() > 0)
                                    && ((delVar.getReasonCode() != null && delVar.getReasonCode().getInventoryTrigger()
                                    != 11 || delVar.getReasonCode() == null))) {
                                manualAmount += delVar.getAmount();
                                hasManualDV = true;
                            }
                            if (delVar.getOrigin() == 3 && (delVar.getAmount() != 0)
                                    && delVar.getReasonCode() != null
                                    && (delVar.getReasonCode().getInventoryTrigger() == 3
                                    || delVar.getReasonCode().getInventoryTrigger() != 11)) {
                                loanAmount += delVar.getAmount();
                                packNoteLine.setExtraDelivery(loanAmount);
                            }
                        }
                    } else { //fixed delivery variation
                        try {
                            delVar.setProcessed(true);
                            // A failure to store is only logged. The variation is still removed
                            // from the list below and does not count toward the amount.
                            pdDeliveryVariations.store(delVar);
                        } catch (ServerArchipelException e) {
                            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                        }

                    }
                    packNoteLine.setReasonCode(reasonCode);
                    packNoteLine.setReference(reference);
                    // Removes every consumed matching variation from the caller's list, the fixed
                    // ones included. Origin 7 variations stay in the list.
                    it.remove();
                } //else origin 7: the delivery variation is ignored
            } else {//delVar belongs to another product
                finish = true;
            }
            // The amount is recomputed after every step, including after fixed variations that did
            // not change it.
            amount = (fixedAmount ? varAmount : (varAmount + packNoteLine.getStandardAmount()));
        }
        if (hasRelatedLoanBilling && hasManualDV) {
            packNoteLine.setManualAmount(manualAmount);
        }
        //overrule amount in case of replaceNoDelQty
        amount -= packNoteLine.getReplaceNoDelQty();
        //set delivered amount
        packNoteLine.setDeliveredAmount(amount);
        // The quantity sold equals the delivered amount only for a trigger 9 first variation or
        // merchandise type 3. Otherwise it is 0.
        packNoteLine.setQtySold(!toBeSold
                && packNoteLine.getProduct().getTypeOfMerchandise() != 3
                ? 0 : packNoteLine.getDeliveredAmount());
        packNoteLine.setStockCountQty(stockCountQty);
        packNoteLine.setNormStockLevel(normStockLevel);
        packNoteLine.setPrevDeliveredQty(prevDeliveredQty);
        packNoteLine.setPrevStandardQty(prevStandardQty);
        // Without a charge excess the whole delivered amount counts as excluded from excess. This
        // overwrites the totals built up above.
        if (hasBM2Excess && (plpc != null && plpc.getChargeExcess() == 0)) {
            packNoteLine.setDeliveredExclExcessQty(amount);
        }
        return processedDelVars;
    }

    /**
     * Writes a summary of the packing note selection parameters to the progress listener, one
     * message per line. Selection or sorting types outside 1 to 3 produce no message for that
     * part.
     */
    public void writePNSelections(ProxyCallbackProgressListener pl,
                                  int selectionType, int sortingType,
                                  java.sql.Date deliveryDate,
                                  boolean skipDepartments, boolean stdDelOnly,
                                  String minDepotCode, String maxDepotCode,
                                  int minRouteNumber, int maxRouteNumber,
                                  long minCustomerNumber, long maxCustomerNumber,
                                  long minDepartmentCode, long maxDepartmentCode,
                                  long minDistributionPointNo, long maxDistributionPointNo,
                                  String minPackingDepartmentCode, String maxPackingDepartmentCode,
                                  java.sql.Date productionDate, java.sql.Time packDeadlineDate
    ) {
        switch (selectionType) {
            case 1:
                pl.setMessage(res.getString("Selection_on_Date"));
                break;
            case 2:
                pl.setMessage(res.getString("Selection_on_Route"));
                break;
            case 3:
                pl.setMessage(res.getString("Selection_on_Customer"));
                break;
        }
        switch (sortingType) {
            case 1:
                pl.setMessage(res.getString("Sort_Notes_on_Route"));
                break;
            case 2:
                pl.setMessage(res.getString("Sort_Notes_on"));
                break;
            case 3:
                pl.setMessage(res.getString("Sort_Notes_on1"));
                break;
        }
        pl.setMessage(res.getString("Delivery_date") + "\t" + DateFormat.getDateInstance(DateFormat.MEDIUM).format(deliveryDate)
                + " " + new SimpleDateFormat("EEEEE 'week' ww").format(deliveryDate));
        if (skipDepartments) {
            pl.setMessage(res.getString("Skip_departments_if"));
        }
        if (stdDelOnly) {
            pl.setMessage(res.getString("Process_Standard"));
        }
        switch (selectionType) {
            case 2:
                pl.setMessage(res.getString("From_depot") + "\t" + minDepotCode + "\t to \t" + maxDepotCode);
                // The route range is shown only when the depot range is a single depot. A null
                // minimum depot also gets there.
                if (minDepotCode != null && !minDepotCode.equals(maxDepotCode)) {
                    break;
                }
                pl.setMessage(res.getString("From_route") + "\t" + minRouteNumber + "\t to \t" + maxRouteNumber);
                break;
            case 3:
                pl.setMessage(res.getString("From_customer") + "\t" + minCustomerNumber + "\t to \t" + maxCustomerNumber);
                // Department and distribution point ranges are shown only when they narrow down a
                // single customer, and distribution points only for a single department.
                if (minCustomerNumber == maxCustomerNumber) {
                    pl.setMessage(res.getString("From_department") + "\t" + minDepartmentCode + "\t to \t" + maxDepartmentCode);
                    if (minDepartmentCode == maxDepartmentCode) {
                        pl.setMessage(res.getString("From_distribution") + "\t" + minDistributionPointNo + "\t to \t" + maxDistributionPointNo);
                    }
                }
                break;
        }
        pl.setMessage(res.getString("From_packing") + "\t" + minPackingDepartmentCode + "\t to \t" + maxPackingDepartmentCode);
        pl.setMessage(res.getString("Production_date") + "\t" + DateFormat.getDateInstance(DateFormat.MEDIUM).format(productionDate)
                + " " + new SimpleDateFormat("EEEEE 'week' ww").format(productionDate));
        pl.setMessage(res.getString("Packing_deadline") + "\t" + packDeadlineDate);

        if (generatePrePackingNotes) {
            pl.setMessage(res.getString("GeneratePrePackingNotes"));
        }
    }

    /**
     * Collects the route stops to deliver for the selection type. Types 2 and 3 add placeholder
     * stops for selected customers who have none. Any other type returns null.
     */
    private List<RouteStop> buildCustomerRouteStopMap(ProxyCallbackProgressListener pl,
                                                      int selectionType,
                                                      java.sql.Date deliveryDate,
                                                      long plantID,
                                                      long businessUnitID,
                                                      String minDepotCode, String maxDepotCode,
                                                      int minRouteNumber, int maxRouteNumber,
                                                      long minCustomerNumber, long maxCustomerNumber,
                                                      long minDistributionPointNo, long maxDistributionPointNo,
                                                      long minDepartmentCode, long maxDepartmentCode) throws ServerArchipelException {
        List<RouteStop> customerRouteStopMap = null;
        pl.setMessage(res.getString("Find_customers"));
        ArrayList<Customer> customers = null;
        switch (selectionType) {
            case 1:
                customerRouteStopMap = pdRoute.getCustomerRouteStopsToDeliver(deliveryDate,
                        plantID, businessUnitID, null, null, -1, -1);
                break;
            case 2:
                customers = pdCustomer.getAllActiveCustomersProcessedByBUHavingDVAndNotHavingRSID(deliveryDate,
                        plantID, businessUnitID,
                        minDepotCode, maxDepotCode, minRouteNumber, maxRouteNumber);
                customerRouteStopMap = pdRoute.getCustomerRouteStopsToDeliver(deliveryDate,
                        plantID, businessUnitID, minDepotCode, maxDepotCode, minRouteNumber, maxRouteNumber);
                customerRouteStopMap = addCustomersWithoutRouteStop(customerRouteStopMap, customers);
                break;
            case 3:
                customers = pdCustomer.getAllActiveCustomersProcessedByBU(deliveryDate, businessUnitID,
                        minCustomerNumber, maxCustomerNumber, plantID);
                customerRouteStopMap = pdRoute.getCustomerRouteStopsToDeliver(deliveryDate,
                        plantID, businessUnitID, minCustomerNumber, maxCustomerNumber,
                        minDistributionPointNo, maxDistributionPointNo, minDepartmentCode,
                        maxDepartmentCode);
                customerRouteStopMap = addCustomersWithoutRouteStop(customerRouteStopMap, customers);
                break;
        }
        return customerRouteStopMap;
    }

    private List<RouteStop> addCustomersWithoutRouteStop(List<RouteStop> customerRouteStopMap, ArrayList<Customer> customers) {
        if (customers == null) return customerRouteStopMap;  // nothing to do

        if (customerRouteStopMap == null) { // nothing in current route stop map
            customerRouteStopMap = new ArrayList<>();
        }
        for (Customer customer : customers) {
            if (!isCustomerContained(customer, customerRouteStopMap)) { 
                // Create a dummy route stop
                RouteStop dummyRS = new RouteStop(-customer.getID()); //use negative customerID as rs id
                dummyRS.setCustomer(customer);
                customerRouteStopMap.add(dummyRS);
            }
        }
        return customerRouteStopMap;
    }

    private boolean isCustomerContained(Customer customer, List<RouteStop> customerRouteStopMap) {
        // Every route stop needs a non-null customer here. The match is by ID and is linear, so
        // adding n customers costs O(n·m).
        return customerRouteStopMap.stream().anyMatch(rs -> rs.getCustomer().getID() == customer.getID());
    }

    /**
     * Checks the days before this one in the same week. Day numbers run from 1 to 7, so day 1
     * always counts as first.
     */
    private boolean isFirstDeliveryOfWeek(java.sql.Date deliveryDate, Department department) throws ServerArchipelException {
        // true if deliveryDate is the first delivery day in this week for
        // the given department
        int currDayNo = ABSDateUtils.getABSDayOfWeek(deliveryDate);

        for (int i = 1; i < currDayNo; i++) {
            java.sql.Date prevDate = ABSDateUtils.getDatePlusDays(deliveryDate, i - currDayNo);

            if (isDelivery(prevDate, department)) {
                return false;
            }
        }
        return true;
    }

    private boolean isLastDeliveryOfWeek(java.sql.Date deliveryDate, Department department) throws ServerArchipelException {
        // true if deliveryDate is the last delivery day in this week for
        // the given department
        int currDayNo = ABSDateUtils.getABSDayOfWeek(deliveryDate);

        for (int i = currDayNo + 1; i <= 7; i++) {
            // Looks forward over the rest of the week. Despite its name, prevDate holds a later
            // date. Day 7 always counts as last.
            java.sql.Date prevDate = ABSDateUtils.getDatePlusDays(deliveryDate, i - currDayNo);

            if (isDelivery(prevDate, department)) {
                return false;
            }
        }
        return true;
    }

}
