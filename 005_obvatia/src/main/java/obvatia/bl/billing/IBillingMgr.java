/*
 * Declares billing calls that are mostly keyed by a route control id. They read stops, route
 * transactions, adjustments, reason codes and counts for check-in screens, change a stop's visit
 * status, create, store or update route transactions, mark reviews, and report or complete
 * settlement. Screen queries take a SelectionCriteria, while single-record calls take plain ids or
 * objects. Every method declares ServerArchipelException, so each call site must handle it.
 */
package obvatia.bl.billing;

import obvatia.bl.IGenericManager;
import obvatia.bl.applicationaccess.AbsLogProcessJobLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.dto.DTONumber;
import obvatia.dto.billing.DTOInvoiceHeaderForInvoiceAdj;
import obvatia.dto.delivery.DTORouteCheckInCounts;
import obvatia.dto.delivery.DTORouteCheckInReviewStatus;
import obvatia.dto.delivery.DTOUndeliverableInfo;
import obvatia.dto.ra.RouteTransactionForCountDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Billing operations the clients call on the application server: route check-in (stops, route
 * transactions, adjustments, reviews) and settlement. Implemented by the server's BillingMgr.
 */
public interface IBillingMgr extends IGenericManager {

    /**
     * Takes the route controls themselves rather than ids, and returns one boolean for the whole
     * list.
     */
    boolean areThereAnyInvoicesForRouteControlsWithFailedTax(List<RouteControl> routeControls) throws ServerArchipelException;

    /**
     * The stop is passed as an object and its route control by id. unableToDeliver, reasonCode and
     * rejectRTWearerMaintenance are separate arguments.
     */
    void changeVisitStatusForStop(Stop stop, boolean unableToDeliver, ReasonCode reasonCode, long routeControlID,
            boolean rejectRTWearerMaintenance) throws ServerArchipelException;

    List<DTOUndeliverableInfo> checkAndUpdateUndeliverableStopsWithWrongNewRoute(long routeControlID) throws ServerArchipelException;

    /**
     * Returns a list of AbsLogProcessJobLine entries; dialogCode is passed as a string beside the
     * route control id.
     */
    List<AbsLogProcessJobLine> completeSettlementForWebX(long routeControlID, String dialogCode) throws ServerArchipelException;

    /**
     * The parent route transaction is given by id, not as an object.
     */
    void createRouteTransactionFromWebX(RouteTransaction routeTransaction, long parentRouteTransactionID) throws ServerArchipelException;

    /**
     * Takes a route code and a driving date as a long, and answers only yes or no.
     * getNextRouteControlByCode takes the same pair and returns the RouteControl itself.
     */
    boolean existsNextRouteControl(String routeCode, long drivingDate) throws ServerArchipelException;

    /**
     * Declared to return ArrayList rather than List, so implementations must return that concrete
     * type. getContractAdjustmentsTransactionsForCheckInScreen and
     * getOrderTransactionsForCheckInScreen follow the same rule.
     */
    ArrayList<ReasonCode> getBillingAdjustmentReasonCodes() throws ServerArchipelException;

    RouteTransaction getContractAdjustmentsTransaction(long routeControlID, long routeTransactionID) throws ServerArchipelException;

    ArrayList<RouteTransaction> getContractAdjustmentsTransactionsForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException;

    /**
     * The map's int key is a route transaction category, and each value lists customer numbers as
     * Long.
     */
    Map<Integer, List<Long>> getCustomerNumbersByRouteTransactionCategory(long routeControlID) throws ServerArchipelException;

    List<String> getDisplayedToScanProductsForRouteReturns(long routeControlID) throws ServerArchipelException;

    /**
     * Counts are keyed by the RouteTransactionForCountDTO.Type enum and returned as Long.
     */
    Map<RouteTransactionForCountDTO.Type, Long> getCountsForReviewedDialog(long routeControlId) throws ServerArchipelException;

    List<RouteTransaction> getInvoiceAdjustmentsTransactionsForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException;

    List<DTOInvoiceHeaderForInvoiceAdj> getInvoiceHeaderForInvoiceAdjustmentsFromWebX(long routeControlID) throws ServerArchipelException;

    double getInvoiceHeaderPayThisAmount(long invoiceHeaderId) throws ServerArchipelException;

    List<DTONumber> getInvoiceNumberLinkedToCustomerForMissingPO(RouteControl routeControl) throws ServerArchipelException;

    RouteControl getNextRouteControlByCode(String routeCode, long currentDrivingDate) throws ServerArchipelException;

    int getNumberOfItemsProcessedForRouteReturns(long routeControlID) throws ServerArchipelException;

    int getNumberOfItemsScannedForReturn(long routeControlID) throws ServerArchipelException;

    ArrayList<RouteTransaction> getOrderTransactionsForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException;

    Map<Integer, RouteTransactionType> getRTTypesForAddModifyDialog() throws ServerArchipelException;

    /**
     * Takes a list of route transaction type ids; the result maps each id to its reason codes.
     */
    Map<Long, List<ReasonCode>> getReasonCodesForSpecificRouteTransactionTypes(List<Long> routeTransactionTypeIDList) throws ServerArchipelException;

    /**
     * Returns the settlement status as a bare int.
     */
    int getRouteControlSettlementstatus(long routeControlID) throws ServerArchipelException;

    List<Stop> getStopsPerRouteForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException;

    DTORouteCheckInCounts getTabsCountsForRouteCheckInScreen(long routeControlID, String routeCode) throws ServerArchipelException;

    boolean isSettlementNotStarted(long routeControlID) throws ServerArchipelException;

    List<RouteTransactionType> loadReasonCodesListForRouteTransactionOrdersAndGarmentScans() throws ServerArchipelException;

    /**
     * The review category enum selects which field is marked, and isReviewed carries the value to
     * store, true or false.
     */
    void markRouteControlExtraInfoFieldReviewed(DTORouteCheckInReviewStatus.ReviewCategory reviewCategory, long routeControlID,
            boolean isReviewed) throws ServerArchipelException;

    void saveApprovalStatusForRouteTransactions(List<RouteTransaction> routeTransactions) throws ServerArchipelException;

    void storeAllRouteTransactions(List<RouteTransaction> routeTransactions) throws ServerArchipelException;

    void storeRouteTransactionFromWebX(RouteTransaction routeTransaction, long parentRouteTransactionID) throws ServerArchipelException;

    void updateRouteTransactionForRouteReturns(long routeTransactionID, int status) throws ServerArchipelException;

    void updateRouteTransactionWithNewRouteControlForUndeliverableStop(long stopID, long newRouteControlID) throws ServerArchipelException;

    /**
     * Takes two lists of the same element type, changed transactions first and approve/reject
     * changes second; swapping them still compiles.
     */
    void updateRouteTransactionsFromWebX(List<RouteTransaction> changedRouteTransactions,
            List<RouteTransaction> approveRejectChangedRouteTransactions) throws ServerArchipelException;
}
