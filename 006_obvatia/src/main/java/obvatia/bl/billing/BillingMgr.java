/*
 * Serves route check-in, route returns and settlement calls for the clients. Most methods pass
 * straight to a data-access object or to `BillingService`, and a few chain several calls.
 * Creating, storing and updating methods carry `@AbsTransactional(doCommit = true)`, while read
 * methods rely only on the class-level annotation. The web check-in changes share one follow-up
 * step: once a route transaction is stored and tied to an invoice, `BillingService` recalculates
 * special charges, minimum invoice value, taxes and amounts.
 */
package obvatia.bl.billing;

import obvatia.bl.GenericManager;
import obvatia.bl.applicationaccess.AbsLogProcessJobLine;
import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.billing.PDRouteTransTypeReasonCode;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.billing.PDStop;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dto.DTONumber;
import obvatia.dto.billing.DTOInvoiceHeaderForInvoiceAdj;
import obvatia.dto.delivery.DTORouteCheckInCounts;
import obvatia.dto.delivery.DTORouteCheckInReviewStatus;
import obvatia.dto.delivery.DTOUndeliverableInfo;
import obvatia.dto.ra.RouteTransactionForCountDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Billing manager of the application server: route check-in (stops, route transactions, adjustments, reviews), route
 * returns and settlement calls of the clients.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class BillingMgr extends GenericManager implements IBillingMgr {

    /** route transaction category of the orders */
    private static final long RT_CATEGORY_ORDERS = 2L;

    /** route transaction types of the garment scans (soil, return, delivery) */
    private static final List<Long> RT_TYPES_GARMENT_SCANS = Arrays.asList(803L, 804L, 808L);

    /** approval status of a rejected route transaction */
    private static final int APPROVAL_REJECTED = 2;

    /** settlement status of a route control whose settlement has not started */
    private static final int SETTLEMENT_NOT_STARTED = 1;

    private PDStop pdStop;

    private PDRouteTransaction pdRouteTransaction;

    private PDRouteControl pdRouteControl;

    private PDRouteControlExtraInfo pdRouteControlExtraInfo;

    private PDInvoiceHeader pdInvoiceHeader;

    private PDReasonCode pdReasonCode;

    private PDRouteTransTypeReasonCode pdRouteTransTypeReasonCode;

    private ApplicationAccessService applicationAccessService;

    /**
     * Holds the billing logic behind the visit status, settlement, adjustment and recalculation
     * calls; this class only orders those calls.
     */
    private BillingService billingService;

    public boolean areThereAnyInvoicesForRouteControlsWithFailedTax(List<RouteControl> routeControls) throws ServerArchipelException {
        // A null or empty list returns false without querying the invoices.
        return !ABSCollectionsUtils.isEmpty(routeControls) && pdInvoiceHeader.existsInvoiceNotSuccessfullyTaxed(routeControls);
    }

    @AbsTransactional(doCommit = true)
    public void changeVisitStatusForStop(Stop stop, boolean unableToDeliver, ReasonCode reasonCode, long routeControlID,
            boolean rejectRTWearerMaintenance) throws ServerArchipelException {
        billingService.changeVisitStatusForStop(stop, unableToDeliver, reasonCode, routeControlID, rejectRTWearerMaintenance);
    }

    /**
     * Undeliverable stops whose move transaction points to a route that is no longer valid get their new route reset; the
     * stops found are returned (empty when nothing was changed).
     */
    @AbsTransactional(doCommit = true)
    public List<DTOUndeliverableInfo> checkAndUpdateUndeliverableStopsWithWrongNewRoute(long routeControlID) throws ServerArchipelException {
        // The same list is returned after the reset, so the caller can show which stops were
        // changed. The reset itself works on the route transaction IDs taken from those stops.
        List<DTOUndeliverableInfo> undeliverable = pdStop.getUndeliverableWithWrongNewRoute(routeControlID);
        if (ABSCollectionsUtils.isNotEmpty(undeliverable)) {
            billingService.updateNewRouteForUndeliverableStop(DTOUndeliverableInfo.extractRTIds(undeliverable));
        }
        return undeliverable;
    }

    /** Completes the settlement and returns the lines of its process log. */
    @AbsTransactional(doCommit = true)
    public List<AbsLogProcessJobLine> completeSettlementForWebX(long routeControlID, String dialogCode) throws ServerArchipelException {
        long logID = billingService.completeSettlementForWebX(routeControlID, dialogCode);
        // A log ID of zero or less means no process log was written, and the result is then an
        // empty list. Otherwise, only the lines of the first log part are returned.
        return logID > 0 ? applicationAccessService.getLinesOfFirstLogPart(logID) : new ArrayList<>();
    }

    /**
     * Creates a route transaction entered in the route check-in; a derived transaction is linked to its parent through
     * NUMBERVALUE9. Special charges, minimum invoice value, taxes and invoice amounts are recalculated afterwards.
     */
    @AbsTransactional(doCommit = true)
    public void createRouteTransactionFromWebX(RouteTransaction routeTransaction, long parentRouteTransactionID) throws ServerArchipelException {
        // A parent ID of zero or less leaves NumberValue9 as it was on the transaction.
        if (parentRouteTransactionID > 0) {
            routeTransaction.setNumberValue9(parentRouteTransactionID);
        }
        long id = pdRouteTransaction.create(routeTransaction);
        // The generated ID is set on the object before recalculating, so the follow-up works on
        // the stored row.
        routeTransaction.setID(id);
        recalculateAfterWebXChange(routeTransaction);
    }

    @AbsTransactional(doCommit = true)
    public void storeRouteTransactionFromWebX(RouteTransaction routeTransaction, long parentRouteTransactionID) throws ServerArchipelException {
        // Uses the same parent link as `createRouteTransactionFromWebX`, so an edit can also
        // attach a transaction to a parent.
        if (parentRouteTransactionID > 0) {
            routeTransaction.setNumberValue9(parentRouteTransactionID);
        }
        pdRouteTransaction.store(routeTransaction);
        // The percentage special-charge adjustment applies only to transactions already on an
        // invoice line; new ones are created without it.
        if (routeTransaction.getInvoiceLine() != null) {
            billingService.processAdjustmentOnPercentageSpecialCharge(routeTransaction);
        }
        recalculateAfterWebXChange(routeTransaction);
    }

    private void recalculateAfterWebXChange(RouteTransaction routeTransaction) throws ServerArchipelException {
        // Recalculation needs a stored invoice header, so a transaction not yet invoiced is saved
        // without it. The single transaction goes in a one-element ArrayList with flag false,
        // while the approve/reject path passes true.
        if (routeTransaction.getInvoiceHeader() != null && routeTransaction.getInvoiceHeader().getID() > 0) {
            billingService.updateRouteTransactionAdditionalFromWebX(new ArrayList<>(Collections.singletonList(routeTransaction)), false);
        }
    }

    public boolean existsNextRouteControl(String routeCode, long drivingDate) throws ServerArchipelException {
        // Checks existence with the same lookup as `getNextRouteControlByCode`, but without
        // loading the record.
        return pdRouteControl.getNextRouteControlByCode(routeCode, ABSDateUtils.fromLongToDate(drivingDate)) != null;
    }

    public ArrayList<ReasonCode> getBillingAdjustmentReasonCodes() throws ServerArchipelException {
        return pdReasonCode.getBillingAdjustmentReasonCodes();
    }

    public RouteTransaction getContractAdjustmentsTransaction(long routeControlID, long routeTransactionID) throws ServerArchipelException {
        // Filters on both the route control and the transaction ID. The list query is then reused,
        // and its first row, or null when none matches, is returned.
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("ROUTECONTROL_ID", 1, Long.valueOf(routeControlID), 9);
        sc.addCondition("route_transaction_ID", 1, Long.valueOf(routeTransactionID), 9);
        ArrayList<RouteTransaction> list = pdRouteTransaction.getContractAdjustmentsTransactionsForCheckInScreen(sc);
        return ABSCollectionsUtils.isEmpty(list) ? null : list.get(0);
    }

    public ArrayList<RouteTransaction> getContractAdjustmentsTransactionsForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException {
        return pdRouteTransaction.getContractAdjustmentsTransactionsForCheckInScreen(conditions);
    }

    public Map<Integer, List<Long>> getCustomerNumbersByRouteTransactionCategory(long routeControlID) throws ServerArchipelException {
        return pdRouteTransaction.getCustomerNumbersByRouteTransactionCategory(routeControlID);
    }

    public List<String> getDisplayedToScanProductsForRouteReturns(long routeControlID) throws ServerArchipelException {
        return pdRouteTransaction.getDisplayedToScanProductsForRouteReturns(routeControlID);
    }

    /**
     * Counts the invoice adjustments of the route control added on the web (no mobile device) and those added on the route
     * assistant and rejected on the web.
     */
    public Map<RouteTransactionForCountDTO.Type, Long> getCountsForReviewedDialog(long routeControlId) throws ServerArchipelException {
        Map<RouteTransactionForCountDTO.Type, Long> counts = new EnumMap<>(RouteTransactionForCountDTO.Type.class);
        // A transaction with no mobile device counts as ADDED_ON_WEB whatever its approval. One
        // from a device counts only if rejected, and the rest are not counted. Example: three web
        // entries, one rejected and one approved device entry give {ADDED_ON_WEB=3,
        // ADDED_ON_RA_AND_REJECTED_ON_WEB=1}. A type with no match is absent from the map, not 0.
        for (RouteTransactionForCountDTO rt : pdRouteTransaction.getCountsForReviewedDialog(routeControlId)) {
            RouteTransactionForCountDTO.Type type = null;
            if (rt.getMobileDeviceID() <= 0) {
                type = RouteTransactionForCountDTO.Type.ADDED_ON_WEB;
            } else if (rt.getAprovalStatus() == APPROVAL_REJECTED) {
                type = RouteTransactionForCountDTO.Type.ADDED_ON_RA_AND_REJECTED_ON_WEB;
            }
            if (type != null) {
                counts.merge(type, 1L, Long::sum);
            }
        }
        return counts;
    }

    public List<RouteTransaction> getInvoiceAdjustmentsTransactionsForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException {
        return pdRouteTransaction.getInvoiceAdjustmentsTransactionsForCheckInScreen(conditions);
    }

    public List<DTOInvoiceHeaderForInvoiceAdj> getInvoiceHeaderForInvoiceAdjustmentsFromWebX(long routeControlID) throws ServerArchipelException {
        return pdInvoiceHeader.getInvoiceHeaderForInvoiceAdjustementsFromWebX(routeControlID);
    }

    public double getInvoiceHeaderPayThisAmount(long invoiceHeaderId) throws ServerArchipelException {
        return billingService.getInvoiceHeaderPayThisAmount(invoiceHeaderId);
    }

    public List<DTONumber> getInvoiceNumberLinkedToCustomerForMissingPO(RouteControl routeControl) throws ServerArchipelException {
        // Two queries: first the invoice IDs of the route control, then the customer and invoice
        // numbers among them that lack a purchase order.
        return pdInvoiceHeader.getCustomerAndInvoiceNumberForMissingPO(pdInvoiceHeader.getInvoiceIDsForRouteControl(routeControl.getID()));
    }

    /**
     * The next route control of the route, loaded with its extra information as the next-route preview
     * shows it; null when there is none.
     */
    public RouteControl getNextRouteControlByCode(String routeCode, long currentDrivingDate) throws ServerArchipelException {
        RouteControl next = pdRouteControl.getNextRouteControlByCode(routeCode, ABSDateUtils.fromLongToDate(currentDrivingDate));
        // The lookup result supplies only the ID. The route control is reloaded in full, and its
        // extra information is loaded under that same ID.
        if (next != null) {
            next = genericLoad(next.getID(), RouteControl.class);
            next.setRouteControlExtraInfo(genericLoad(next.getID(), RouteControlExtraInfo.class));
        }
        return next;
    }

    public int getNumberOfItemsProcessedForRouteReturns(long routeControlID) throws ServerArchipelException {
        return pdRouteTransaction.getNumberOfItemsProcessedForRouteReturns(routeControlID);
    }

    public int getNumberOfItemsScannedForReturn(long routeControlID) throws ServerArchipelException {
        return pdRouteTransaction.getNumberOfItemsScannedForReturn(routeControlID);
    }

    public ArrayList<RouteTransaction> getOrderTransactionsForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException {
        return pdRouteTransaction.getOrderTransactionsForCheckInScreen(conditions);
    }

    public Map<Integer, RouteTransactionType> getRTTypesForAddModifyDialog() throws ServerArchipelException {
        return pdRouteTransaction.getRTTypesForAddModifyDialog();
    }

    public Map<Long, List<ReasonCode>> getReasonCodesForSpecificRouteTransactionTypes(List<Long> routeTransactionTypeIDList) throws ServerArchipelException {
        if (ABSCollectionsUtils.isEmpty(routeTransactionTypeIDList)) {
            // Skips the query for a null or empty list and returns a new, modifiable map.
            return new java.util.HashMap<>();
        }
        return pdReasonCode.getReasonCodesForSpecificRouteTransactionTypes(routeTransactionTypeIDList);
    }

    public int getRouteControlSettlementstatus(long routeControlID) throws ServerArchipelException {
        // Returns the stored settlement status as a number; `isSettlementNotStarted` compares the
        // same value with 1.
        return pdRouteControl.getUpdatedSettlementStatus(routeControlID);
    }

    public List<Stop> getStopsPerRouteForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException {
        return pdStop.getStopsPerRouteForCheckInScreen(conditions);
    }

    /** Tab counts of the route check-in screen, with the open debit AR transactions of the route control. */
    public DTORouteCheckInCounts getTabsCountsForRouteCheckInScreen(long routeControlID, String routeCode) throws ServerArchipelException {
        DTORouteCheckInCounts counts = pdRouteTransaction.getTabsCountsForRouteCheckInScreen(routeControlID);
        // A null count row is replaced by an empty one, so the open debit AR count can still be
        // set on it.
        if (counts == null) {
            counts = new DTORouteCheckInCounts();
        }
        counts.setNoOfAccountsReceivables(billingService.getOpenDebitARTransactionsCount(routeControlID));
        return counts;
    }

    public boolean isSettlementNotStarted(long routeControlID) throws ServerArchipelException {
        return pdRouteControl.getUpdatedSettlementStatus(routeControlID) == SETTLEMENT_NOT_STARTED;
    }

    public List<RouteTransactionType> loadReasonCodesListForRouteTransactionOrdersAndGarmentScans() throws ServerArchipelException {
        // Loads the transaction types of the order category (2) and of the three garment scan
        // types, with reason codes in the session's current language.
        return pdRouteTransTypeReasonCode.getRouteTransactionTypesWithReasonCodes(Arrays.asList(RT_CATEGORY_ORDERS), RT_TYPES_GARMENT_SCANS,
                getSession().getCurrentLanguage().getID());
    }

    @AbsTransactional(doCommit = true)
    public void markRouteControlExtraInfoFieldReviewed(DTORouteCheckInReviewStatus.ReviewCategory reviewCategory, long routeControlID,
            boolean isReviewed) throws ServerArchipelException {
        pdRouteControlExtraInfo.markRouteControlExtraInfoFieldReviewed(reviewCategory, routeControlID, isReviewed);
    }

    /** Stores the approval status of the transactions, one update per status. */
    @AbsTransactional(doCommit = true)
    public void saveApprovalStatusForRouteTransactions(List<RouteTransaction> routeTransactions) throws ServerArchipelException {
        // Nothing is written for a null or empty list.
        if (ABSCollectionsUtils.isEmpty(routeTransactions)) {
            return;
        }
        // Groups by approval status, so there is one update per distinct status. For example, five
        // transactions with statuses 1, 1, 2, 2, 2 give two updates.
        Map<Integer, List<RouteTransaction>> byStatus = routeTransactions.stream().collect(Collectors.groupingBy(RouteTransaction::getApprovalStatus));
        for (Map.Entry<Integer, List<RouteTransaction>> entry : byStatus.entrySet()) {
            pdRouteTransaction.updateRouteTransactionsApprovalStatus(entry.getValue(), entry.getKey());
        }
    }

    @AbsTransactional(doCommit = true)
    public void storeAllRouteTransactions(List<RouteTransaction> routeTransactions) throws ServerArchipelException {
        // A null list does nothing; otherwise, each transaction is stored with its own call, in
        // list order.
        if (routeTransactions == null) {
            return;
        }
        for (RouteTransaction routeTransaction : routeTransactions) {
            pdRouteTransaction.store(routeTransaction);
        }
    }

    @AbsTransactional(doCommit = true)
    public void updateRouteTransactionForRouteReturns(long routeTransactionID, int status) throws ServerArchipelException {
        pdRouteTransaction.updateRouteTransactionForRouteReturns(routeTransactionID, status);
    }

    /** Points the move transaction (type 202) of the undeliverable stop to the route control chosen in the check-in. */
    @AbsTransactional(doCommit = true)
    public void updateRouteTransactionWithNewRouteControlForUndeliverableStop(long stopID, long newRouteControlID) throws ServerArchipelException {
        // A result of zero or less means the stop has no such move transaction, and nothing is
        // updated.
        long routeTransactionID = pdRouteTransaction.getRouteTransactionWithNewRouteControlForUndeliverableStop(stopID);
        if (routeTransactionID > 0) {
            pdRouteTransaction.updateNewRouteControlOfRouteTransaction(routeTransactionID, newRouteControlID);
        }
    }

    /**
     * Stores reason code / rebill changes and approval changes of invoice adjustments, then recalculates special charges,
     * minimum invoice value, taxes and invoice amounts of the approved or rejected transactions.
     */
    @AbsTransactional(doCommit = true)
    public void updateRouteTransactionsFromWebX(List<RouteTransaction> changedRouteTransactions,
            List<RouteTransaction> approveRejectChangedRouteTransactions) throws ServerArchipelException {
        // The order matters: reason code and rebill changes are stored first, then approvals. The
        // recalculation with flag true runs only when approvals changed, so edits of reason code
        // or rebill alone do not trigger it.
        billingService.updateRouteTransactionsFromWebXReasonCodeAndRebill(changedRouteTransactions);
        billingService.updateRouteTransactionsFromWebXApproveReject(approveRejectChangedRouteTransactions);
        if (ABSCollectionsUtils.isNotEmpty(approveRejectChangedRouteTransactions)) {
            billingService.updateRouteTransactionAdditionalFromWebX(approveRejectChangedRouteTransactions, true);
        }
    }

    // ---------------------------------------------------------------- server-side callers

    @AbsTransactional(doCommit = true)
    public void updateRoutesReadyForMarkedTransfer(List<RouteControl> routes, int option, boolean packingNoteObligated) throws ServerArchipelException {
        // Passes the routes, the option and the packing-note flag to `BillingService` unchanged,
        // in one committed call.
        billingService.updateRoutesReadyForMarkedTransfer(routes, option, packingNoteObligated);
    }

    public List<StopVO> getStopsForRCList(SelectionCriteria sc, List<Long> routeControlIDs) throws ServerArchipelException {
        return billingService.getStopsForRCList(sc, routeControlIDs);
    }

    public boolean existsInvoice(SelectionCriteria sc) throws ServerArchipelException {
        // Answers with an existence query on the invoice headers that match the criteria.
        return pdInvoiceHeader.existsInvoice(sc);
    }
}
