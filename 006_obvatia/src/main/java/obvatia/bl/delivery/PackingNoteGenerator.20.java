package obvatia.bl.delivery;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.NonBusinessDay;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.PackContents;
import obvatia.dal.customer.PDCustomerWashPrice;
import obvatia.dal.customer.PDNonBusinessDay;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.product.PDPackContents;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Generates packing notes.
 */
@Service
@Scope("prototype")
public class PackingNoteGenerator implements MethodObject {
    private ABSResourceBundle res;
    private PDNonBusinessDay pdNonBusinessDay;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDDeliveryVariations pdDeliveryVariations;
    private PDPackingNoteLine pdPackingNoteLine;
    private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
    private PDCustomerWashPrice pdCustomerWashPrice;
    private PDPackContents pdPackContent;

    /**
     * checks if a product can be delivered based on the deliveryDate and the department.
     */
    private boolean isDelivery(Date date, Department department)
            throws ServerArchipelException {
        int depCloseStatus = pdNonBusinessDay.getCloseStatusForDepartment(department.getID(),
                date);
        // The customer-level close status is consulted only when the department has none of its
        // own (status 0).
        if (depCloseStatus == 0) {
            depCloseStatus = pdNonBusinessDay.getCloseStatusForCustomer(department.getCustomer()
                    .getID(),
                    date);
        }
        // For customers with standard quantity definition 2, a date that a non-business day has
        // moved a delivery onto also counts, even if it is not a regular delivery day. All other
        // customers need a regular delivery day.
        if (department.getCustomer().getStandardQtyDefinition() == 2) {
            if (isDeptOpenned(depCloseStatus) &&
                (department.isDeliveredOn(ABSDateUtils.getABSDayOfWeek(date)) ||
                 pdNonBusinessDay.isDateAMovedDeliveryDate(department,
                                                           date))) { //check if the delivery is done on the current date
                return true;
            }
        } else {
            return department.isDeliveredOn(ABSDateUtils.getABSDayOfWeek(date)) &&
                   isDeptOpenned(depCloseStatus);
        }
        return false;
    }

    /**
     * get the next date for the department's deliveryDay and checks if the dept. is closed.
     * if the date is closed it will add another one until it finds an open date.
     */
    public static ArrayList<HelperDay> buildHelperDatesPerDepartment(Date deliveryDate,
                                                                     Department department,
                                                                     NonBusinessDay nbd,
                                                                     PDNonBusinessDay pdNonBusinessDay) throws ServerArchipelException {
        ArrayList<HelperDay> helperDates = new ArrayList<>();
        if (department == null || department.getAllDeliveryDays() == null ||
            department.getAllDeliveryDays().isEmpty()) {
            return helperDates;
        }
        Date nextDate = deliveryDate;
        // With no non-business day given, the start date is treated as open (status 0).
        int depCloseStatus = nbd == null ? 0 : nbd.getCloseStatus();

        // A non-zero moveDays shifts the start by that many days. The close status is then taken
        // from the non-business day of the shifted date, not from the original one.
        if (nbd != null && nbd.getMoveDays() != 0) {
            nextDate = ABSDateUtils.getDatePlusDays(deliveryDate, nbd.getMoveDays());
            nbd = pdNonBusinessDay.getDepartmentNonBusinessDay(department,
                                                               nextDate);
            depCloseStatus = nbd == null ? 0 : nbd.getCloseStatus();
        }
        boolean nextDelDayFound = false;
        // The start date is always added, whatever its status. The loop then adds each following
        // day until one is found that is open and is either a regular delivery day or a moved
        // delivery date. That found day is not added to the list. The early return above ensures
        // delivery days exist, but the loop only ends once such a day is reached.
        while (!nextDelDayFound) {
            helperDates.add(new HelperDay(nextDate, depCloseStatus));

            nextDate = ABSDateUtils.getDatePlusDays(nextDate, 1);
            int dayNo = ABSDateUtils.getABSDayOfWeek(nextDate);
            NonBusinessDay nbd1 = pdNonBusinessDay.getDepartmentNonBusinessDay(department,
                                                                               nextDate);
            depCloseStatus = nbd1 == null ? 0 : nbd1.getCloseStatus();
            nextDelDayFound =
                    department.isDeliveredOn(dayNo) && isDeptOpenned(depCloseStatus);
            // Only an open day that is not a regular delivery day is checked for a moved delivery.
            // A closed day never ends the search.
            if (!department.isDeliveredOn(dayNo) && isDeptOpenned(depCloseStatus)) {
                nextDelDayFound =
                        pdNonBusinessDay.isDateAMovedDeliveryDate(department, nextDate);
            }
        }
        return helperDates;
    }

    /**
     * Close statuses 1, 2 and 4 mean closed. Every other value, including 0 for "no entry", counts
     * as open.
     */
    private static boolean isDeptOpenned(final int depCloseStatus) {
        return !(depCloseStatus == 1 ||
                 depCloseStatus == 2 ||
                 depCloseStatus == 4);
    }

    public void checkCOGandSetDelCOGQty(PackingNoteLine pnl,
                                        ProductListPerCustomer plpc) throws ServerArchipelException {
        // The COG quantity is copied from the delivered amount only for merchandise types 1 and 2,
        // and only when the billing rules below apply. Otherwise it is left unchanged.
        if (plpc != null &&
            (pnl.getProduct().getTypeOfMerchandise() == 1 ||
             pnl.getProduct().getTypeOfMerchandise() == 2) &&
            shouldSetDeliveredCOGQty(plpc)) {
            // The delivered amount is used as it stands at call time, so this must run after that
            // amount is final.
            pnl.setDeliveredCogQty(pnl.getDeliveredAmount());
        }
    }

    private boolean shouldSetDeliveredCOGQty(ProductListPerCustomer plpc) throws ServerArchipelException {
        // Two cases apply. Billing method 4 with charge-washes-only-for-COG 3 always qualifies.
        // Billing method 3 with price usage 3 and flag 1 qualifies only if the customer's wash
        // price for this product, size and finishing applies to COG only.
        return (plpc.getBillingMethod() == 4 &&
                plpc.getChargeWashesOnlyForCOG() == 3) ||
               (plpc.getBillingMethod() == 3 &&
                plpc.getPriceUsage() == 3 &&
                plpc.getChargeWashesOnlyForCOG() == 1 &&
                pdCustomerWashPrice.isOnlyCOGWashPrice(plpc.getID(),
                                                           plpc.getProduct().getID(),
                                                           plpc.getSizeDefinition().getID(),
                                                           plpc.getFinishingMethod().getID()));
    }

    /**
     * helper class used to get next valid date and if the department is closed or not.
     */
    public static class HelperDay {

        private Date date;
        private int closeStatus;

        HelperDay(Date date, int closeStatus) {
            this.date = date;
            this.closeStatus = closeStatus;
        }

        public Date getDate() {
            return date;
        }

        public int getCloseStatus() {
            return closeStatus;
        }
    }

    /**
     * Orders route stops by route, stop number and customer number.
     */
    private static class MyCustomerComparatorOnRoute implements Comparator<RouteStop> {
        private int selectionType;

        MyCustomerComparatorOnRoute(int selectionType) {
            this.selectionType = selectionType;
        }

        @Override
        public int compare(RouteStop o1, RouteStop o2) {
            int compValue = compareObjectsAsc(o1, o2);
            // In descending mode (selectionType 2) only the ±1 results are flipped. The ±2 results
            // for null stops or stops without a route stop keep their sign, so those entries stay
            // at the end of the list in both directions.
            if (selectionType == 2 && compValue != 2 && compValue != -2) {
                compValue *= -1;
            }
            return compValue;
        }

        private int compareObjectsAsc(RouteStop rs1, RouteStop rs2) {
            if (rs1 == null && rs2 == null) {
                return 0;
            } else if (rs1 == null && rs2 != null) {
                return 2;
            } else if (rs1 != null && rs2 == null) {
                return -2;
            }

            Customer cust1 = rs1.getCustomer();
            Customer cust2 = rs2.getCustomer();

            // A route stop whose ID equals the negated customer ID counts as "no route stop" for
            // this customer. From here on it is treated like a null entry.
            if (rs1.getID() == -cust1.getID()) {
                rs1 = null;
            }

            if (rs2.getID() == -cust2.getID()) {
                rs2 = null;
            }

            // Selection type 3 orders by customer number only and ignores routes and stops.
            if (selectionType == 3) {
                return compareNumbers(cust1.getNumber(), cust2.getNumber());
            }

            // customers with a routestop are placed at the top of the list
            if (rs1 == null && rs2 != null) {
                return 2;
            } else if (rs1 != null && rs2 == null) {
                return -2;
            } else if (rs1 == null && rs2 == null) {
                return compareNumbers(cust1.getNumber(), cust2.getNumber());
            }

            // compare routes
            int compValue = 0;
            // A stop without a route sorts before a stop with a route. Two stops without routes
            // tie here and fall through to stop number and then customer number.
            if ((rs1 != null && rs1.getRoute() == null) && (rs2 != null && rs2.getRoute() != null)) {
                compValue = -1;
            } else if (rs1.getRoute() != null && rs2.getRoute() == null) {
                compValue = 1;
            } else if ((rs1 != null && rs1.getRoute() == null) && (rs2 != null && rs2.getRoute() == null)) {
                compValue = 0;
            } else {
                compValue = ((rs1 != null && rs1.getRoute() != null) && (rs2 != null && rs2.getRoute() != null)) ? compareNumbers(rs1.getRoute().getRouteNumber(), rs2.getRoute().getRouteNumber()) : 0;
            }

            if (compValue != 0) {
                return compValue;
            }
            // compare stops
            compValue = compareNumbers(rs1.getStopNumber(), rs2.getStopNumber());
            if (compValue != 0) {
                return compValue;
            }
            // compare customers
            return compareNumbers(cust1.getNumber(), cust2.getNumber());
        }
    }

    /**
     * helper class for sorting the PackNot
     */
    private static class Old_MySequenceComparator implements Comparator<PackingNoteLine>, Serializable {
        @Override
        public int compare(PackingNoteLine pnl1, PackingNoteLine pnl2) {
            int val = compareNumbers(pnl1.getPackingSequence(), pnl2.getPackingSequence());
            if (val != 0) {
                return val;
            }
            // Example: 30 to deliver with maxCartQty 40 gives round(3000 / 40) = 75. The minus
            // sign puts higher percentages first.
            int perc1 = (int)Math.round((double)(pnl1.getToBeDeliveredAmount() * 100) / pnl1.getProduct().getMaxCartQty());
            int perc2 = (int)Math.round((double)(pnl2.getToBeDeliveredAmount() * 100) / pnl2.getProduct().getMaxCartQty());
            return -compareNumbers(perc1, perc2); // should order desc
        }
    }

    /**
     * Compare the packingLine in the given TA (with correct rotation by packingProductType)
     *   This rotation will calculate the percent of fill on the TA
     *   The value returned by this comparator will influence the order in which the packingLines will be added to the TA
     */
    private static class MySequenceComparator implements Comparator<PackingNoteLine>, Serializable {
        private PackingNote packNoteGroup;

        MySequenceComparator(PackingNote packNoteGroup) {
            this.packNoteGroup = packNoteGroup;
        }

        @Override
        public int compare(PackingNoteLine pnl1, PackingNoteLine pnl2) {
            // Packing product type is the primary key and packing sequence the secondary key. The
            // fill percentage only breaks ties within the same type and sequence.
            int val = compareNumbers(pnl1.getProduct().getPackingProductType(), pnl2.getProduct().getPackingProductType());
            if (val != 0) {
                return val;
            }
            val = compareNumbers(pnl1.getPackingSequence(), pnl2.getPackingSequence());
            if (val != 0) {
                return val;
            }

            boolean baseProduct = (pnl1.getProduct().getPackingProductType() == 1); //Base 1

            // Lines flagged to ignore the transport article use a volume factor of 1.0. Non-base
            // products ignore both factors, because fillPerc is then 1.0.
            double volumeFactor1 = pnl1.isIgnoreVolumeFactorFromTransportArticle() ? 1.0 : packNoteGroup.getTransportArticle().getVolumeFactor();
            double volumeFactor2 = pnl2.isIgnoreVolumeFactorFromTransportArticle() ? 1.0 : packNoteGroup.getTransportArticle().getVolumeFactor();

            double fillPerc1 = (baseProduct ? (volumeFactor1 * packNoteGroup.getTransportArticle().getMaxFillPercentage() / 100.0) : 1.0);
            double fillPerc2 = (baseProduct ? (volumeFactor2 * packNoteGroup.getTransportArticle().getMaxFillPercentage() / 100.0) : 1.0);

            // Fill percentage is bundles to deliver as a share of cart capacity. For base products
            // (packing type 1), capacity is scaled by the volume factor and the max fill
            // percentage. Example: 120 pieces in bundles of 10 give 12 bundles. With maxCartQty
            // 20, volume factor 1.0 and max fill 80, capacity is 16, so 12 * 100 / 16 = 75. Fuller
            // lines sort first.
            int perc1 = (int)Math.round(((double)pnl1.getToBeDeliveredAmount() / (double)pnl1.getBundleQty() * (double)100.0) / (pnl1.getProduct().getMaxCartQty() * fillPerc1));
            int perc2 = (int)Math.round(((double)pnl2.getToBeDeliveredAmount() / (double)pnl2.getBundleQty() * (double)100.0) / (pnl2.getProduct().getMaxCartQty() * fillPerc2));

            return -compareNumbers(perc1, perc2); // should order desc
        }
    }

    private static class MyPNSequenceComparator implements Comparator<PackingNote>, Serializable {
        @Override
        public int compare(PackingNote pn1, PackingNote pn2) {
            // Each packing note is assumed to hold at least one line. Notes are ordered by the
            // packing sequence of their first line only.
            PackingNoteLine pnl1 = (PackingNoteLine)pn1.getAllPackingNoteLines().get(0);
            PackingNoteLine pnl2 = (PackingNoteLine)pn2.getAllPackingNoteLines().get(0);

            return compareNumbers(pnl1.getPackingSequence(), pnl2.getPackingSequence());
        }
    }

    /**
     * Returns only -1, 0 or 1. The ±2 markers in the route comparator therefore never come from
     * this method.
     */
    private static int compareNumbers(long n1, long n2) {
        if (n1 == n2) {
            return 0;
        } else {
            return n1 < n2 ? -1 : 1;
        }
    }

    /**
     * Add delivery variations to PackingNote. Returns a list with the updated or newly created packing note lines
     * @param pn PackingNote
     * @param delVarID ArrayList of IDs of DeliveryVariations
     * @param isToBeDeliveredForAddToPN selects which quantity must be updated. True = toBeDeliv, false = delivered
     * @param fromExchangeCart true if method was invoked when adding a product from the exchange cart
     * @return ArrayList of PackingNoteLine
     * @throws ServerArchipelException in case of errors
     */
    public ArrayList addToDeliveryNote(PackingNote pn, ArrayList delVarID, boolean isToBeDeliveredForAddToPN,
                                       boolean fromExchangeCart) throws ServerArchipelException {
        ArrayList<PackingNoteLine> delVarReturned = new ArrayList<>();
        if (pn == null || delVarID == null || delVarID.isEmpty()) {
            return delVarReturned;
        }
        Iterator itDelVar = delVarID.iterator();
        ArrayList<DeliveryVariations> verifDelVar = new ArrayList<>();
        try {
            while (itDelVar.hasNext()) {
                long idDV = (Long)(itDelVar.next());
                DeliveryVariations delVars = new DeliveryVariations(idDV);
                pdDeliveryVariations.loadInfo(delVars);
                ArrayList pns = new ArrayList();

                pns.add(pn);

                PackingNoteLine pnl = getMatchingPackingNoteLine(
                        delVars, pns);
                long pnlID = 0;
                // A line not found among the note's loaded lines is looked up in the database.
                // This happens only when the note is already stored (ID > 0). A failed lookup is
                // only logged, and processing continues as if no line existed.
                if (pnl == null && pn.getID() > 0) {
                    try {
                        pnlID = pdPackingNoteLine.getPackingNoteLine(pn.getID(), delVars.getProduct().getID(), //selects ID of a packNoteLine
                                                                     delVars.getSizeDefinition().getID(),
                                                                     delVars.getFinishingMethod().getID());
                        if (pnlID > 0) {
                            pnl = new PackingNoteLine(pnlID);
                            pnl.setProduct(delVars.getProduct());
                            pnl.setSizeDefinition(delVars.getSizeDefinition());
                            pnl.setFinishingMethod(delVars.getFinishingMethod());
                            pnl.setID(pnlID);
                            pdPackingNoteLine.loadInfo(pnl);
                        }
                    } catch (Exception ex) {
                        ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
                    }
                }
                if (pnl != null) {
                    pnl.setProduct(delVars.getProduct());
                    pnl.setSizeDefinition(delVars.getSizeDefinition());
                    pnl.setFinishingMethod(delVars.getFinishingMethod());
                    if (pnlID > 0) {
                        pnl.setID(pnlID);
                    }
                    pdPackingNoteLine.loadInfo(pnl);
                    // The flag selects which quantity the variation adds to. The variation amount
                    // is raised in both cases.
                    if (isToBeDeliveredForAddToPN) {
                        pnl.setToBeDeliveredAmount(pnl.getToBeDeliveredAmount() +
                                                   delVars.getAmount());
                        createPackingNoteLinePackContents(pn, delVars, pnl);
                    } else {
                        pnl.setDeliveredAmount(pnl.getDeliveredAmount() +
                                               delVars.getAmount());
                    }
                    pnl.setVariationAmount(pnl.getVariationAmount() +
                                           delVars.getAmount());
                    // A variation either raises the rent-update quantity or sets the adjustment
                    // reason, never both.
                    if (delVars.isUpdateRentQty()) {
                        pnl.setUpdateRentQty(pnl.getUpdateRentQty() +
                                             delVars.getAmount());
                    } else {
                        pnl.setAdjustmentReason(delVars.getAdjustmentReason());
                    }
                    pnl.setPackingNote(pn);

                    pdPackingNoteLine.store(pnl);

                    // The same line can be matched by several variations. It is returned once but
                    // stored after each one.
                    if (!delVarReturned.contains(pnl)) {
                        delVarReturned.add(pnl);
                    }
                } else {
                    // A negative variation cannot create a new line; it may only reduce an
                    // existing one.
                    if (delVars.getAmount() < 0) {
                        throw new ServerArchipelException(res.getString("msgAddToExistingMinusDV"));
                    }
                    // Within one call, a second variation for the same distribution point,
                    // product, size and finishing does not create another line. It is still marked
                    // processed below.
                    Iterator<DeliveryVariations> itList = verifDelVar.iterator();
                    boolean foundDelVar = false;
                    while (itList.hasNext() && !foundDelVar) {
                        DeliveryVariations delVarList = (DeliveryVariations)itList.next();
                        if (delVarList.getDistributionPoint().getID() ==
                            delVars.getDistributionPoint().getID() &&
                            delVarList.getProduct().getID() ==
                            delVars.getProduct().getID() &&
                            delVarList.getSizeDefinition().getID() ==
                            delVars.getSizeDefinition().getID() &&
                            delVarList.getFinishingMethod().getID() ==
                            delVars.getFinishingMethod().getID()) {
                            foundDelVar = true;
                        }
                    }

                    if (!foundDelVar) {
                        int amount = delVars.getAmount();
                        int minQty = 0, newRentalQuantity;
                        ProductListPerCustomer plpc = pdProductListPerCustomer.getPLPCForPNGeneration(pn.getDeliveryDate(),
                                pn.getDistributionPoint().getDepartment().getCustomer().getID(),
                                delVars.getProduct().getID(),
                                delVars.getSizeDefinition().getID(),
                                delVars.getFinishingMethod().getID());
                        // Only billing method 2 imposes a minimum. An explicit minimum quantity
                        // wins. Otherwise the minimum is the turnaround percentage of the current
                        // rental quantity, rounded up. Example: 30 % of 17 gives 5.1, which
                        // becomes 6.
                        if (plpc != null
                            &&
                            plpc.getBillingMethod() == 2) {
                            if (plpc.getMinimumQuantity() > 0) {
                                minQty = plpc.getMinimumQuantity();
                            } else {
                                newRentalQuantity = pdRentalQuantityAdjustment.getRentAmountForCustomerAndProduct(delVars.getDistributionPoint().getDepartment().getCustomer().getID(),
                                        delVars.getProduct().getID(),
                                        delVars.getSizeDefinition().getID(),
                                        delVars.getFinishingMethod().getID(),
                                        pn.getDeliveryDate());

                                minQty = (int)(ABSNumberUtils.roundUp((plpc.getMinimumTurnAround() *
                                                                       newRentalQuantity) /
                                                                      100.0));
                            }
                        }
                        // The minimum only raises the amount and never lowers it.
                        if (minQty != 0 && minQty > amount) {
                            amount = minQty;
                        }
                        PackingNoteLine packNoteLine = new PackingNoteLine();
                        packNoteLine.setDetPlantProductSettings(false);
                        packNoteLine.setProduct(delVars.getProduct());
                        packNoteLine.setSizeDefinition(delVars.getSizeDefinition());
                        packNoteLine.setFinishingMethod(delVars.getFinishingMethod());
                        packNoteLine.setLocation(null); // we'll get from prod plant settings
                        packNoteLine.setRemarkForPackingInstructions(null); // we'll get from prod plant settings
                        packNoteLine.setPackingNote(new PackingNote(pn.getID()));
                        packNoteLine = pdPackingNoteLine.getProductPlantSettings(packNoteLine,	pn.getDistributionPoint().getID());
                        setMaxCartQty(packNoteLine, pn, fromExchangeCart);

                        int stdPackAmount = packNoteLine.getBundleQty();
                        // Rounding to bundle quantity applies only for bundles larger than 1 and
                        // departments using standard pack amounts.
                        if (stdPackAmount > 1
                            && pn.getDistributionPoint().getDepartment().isStandardPackAmount()) {
                            amount = calculateDelAmountBasedOnBundleQty(amount,
                                                                        stdPackAmount);
                        }
                        if (isToBeDeliveredForAddToPN) {
                            packNoteLine.setToBeDeliveredAmount(amount +
                                                                packNoteLine.getToBeDeliveredAmount());
                        } else {
                            packNoteLine.setDeliveredAmount(amount +
                                                            packNoteLine.getDeliveredAmount());
                        }
                        packNoteLine.setVariationAmount(amount +
                                                        packNoteLine.getVariationAmount());
                        if (!delVarReturned.contains(packNoteLine)) {
                            delVarReturned.add(packNoteLine);
                        }
                        // The line must be created first, because the pack-content rows below are
                        // keyed by its new ID.
                        packNoteLine.setID(pdPackingNoteLine.create(packNoteLine));
                        createPackingNoteLineForPackContentList(pn, isToBeDeliveredForAddToPN, packNoteLine);
                        verifDelVar.add(delVars);
                    }
                }
                try {
                    if (pn.getID() > 0) {
                        delVars.setPackingNote(pn);
                    }
                    delVars.setProcessed(true);
                    // The copy is what gets stored and totalled, so the fields of delVars can be
                    // reset afterwards without affecting it.
                    DeliveryVariations delVarsExist = (DeliveryVariations)delVars.makeCopy();
                    int dvAmount = 0;
                    pdDeliveryVariations.updateOtherDVAmountAndDeleteDVORStoreDV(delVarsExist,
                                                                                 true);
                    try {
                        dvAmount =
                                pdDeliveryVariations.getExistenDeliveryVariationsTotalAmount(delVarsExist);
                    } catch (Exception ex) {
                        ExceptionHandlerServer.addToLogOnly(ex.getMessage());
                    }
                    // If the existing variations for this item total less than zero, the remainder
                    // is re-created as a new unprocessed variation for the next day. It has origin
                    // 4, ID -1 and no reference, and records this note as its cause. A failure
                    // while totalling leaves dvAmount at 0, so nothing is carried over.
                    if (dvAmount < 0) {
                        delVars.setProcessed(false);
                        delVars.setCauseNote(delVars.getPackingNote());
                        delVars.setDeliveryDate(ABSDateUtils.getDatePlusDays(
                                delVars.getPackingNote().getDeliveryDate(),
                                1));
                        delVars.setPackingNote(null);
                        delVars.setAmount(dvAmount);
                        delVars.setOrigin(4);
                        delVars.setReference(null);
                        delVars.setID(-1L);
                        pdDeliveryVariations.createOrStoreDV(delVars, true);
                    }
                } catch (Exception ex) {
                    // Every variation is stored as it is processed. If a later one fails, the
                    // handler receives the error, and the earlier changes have already been
                    // written.
                    throw new Exception(ex.getMessage(), ex);
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        return delVarReturned;
    }

    private void createPackingNoteLineForPackContentList(PackingNote pn, boolean isToBeDeliveredForAddToPN, PackingNoteLine packNoteLine) throws ServerArchipelException {
        // Pack contents are created only for to-be-delivered additions. Existing content rows are
        // not duplicated.
        ArrayList<PackContents> contents = isToBeDeliveredForAddToPN ? pdPackContent.getAggregateContent(packNoteLine.getProduct().getID(), pn.getDeliveryDate()) : null;
        if (contents != null) {
            packNoteLine.getProduct().setAllPackContents(contents);
            packNoteLine.getProduct().setPack(true);
            for (PackContents packContent : contents) {
                if (!pdPackingNoteLine.existsPackingNoteLineContentForPNL(packNoteLine.getID(), packContent.getProduct().getID(), packContent.getSizeDefinition().getID(), packContent.getFinishingMethod().getID())) {
                    pdPackingNoteLine.createPackingNoteLineContents(packNoteLine, packContent.getProduct().getID(), packContent.getSizeDefinition().getID(), packContent.getFinishingMethod().getID(), packContent.getAmount());
                }
            }
        }
    }

    /**
     * Creates the missing pack content lines of a packing note line for the
     * packed product of a DeliveryVariations(DV)
     * @param pn PackingNote
     * @param delVars DeliveryVariations
     * @param pnl PackingNoteLine
     * @throws ServerArchipelException in case of errors
     */
    private void createPackingNoteLinePackContents(PackingNote pn, DeliveryVariations delVars, PackingNoteLine pnl) throws ServerArchipelException {
        ArrayList contents = pdPackContent.getAggregateContent(pnl.getProduct().getID(), pn.getDeliveryDate());
        if (contents != null) {
            pnl.getProduct().setAllPackContents(contents);
            pnl.getProduct().setPack(true);
            Iterator it = contents.iterator();
            while (it.hasNext()) {
                PackContents packContent = (PackContents)it.next();
                if (!pdPackingNoteLine.existsPackingNoteLineContentForPNL(pnl.getID(), packContent.getProduct().getID(), packContent.getSizeDefinition().getID(), packContent.getFinishingMethod().getID())) {
                    // A new content row gets the pack's own amount plus the variation amount. Rows
                    // that already exist are left untouched.
                    pdPackingNoteLine.createPackingNoteLineContents(pnl, packContent.getProduct().getID(), packContent.getSizeDefinition().getID(), packContent.getFinishingMethod().getID(), (packContent.getAmount() + delVars.getAmount()));
                }
            }
        }
    }
}
