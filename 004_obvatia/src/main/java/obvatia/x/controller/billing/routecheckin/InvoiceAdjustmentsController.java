/*
 * Backs a view-scoped page that lists the invoice-adjustment route transactions of the route
 * control held in the conversation bean. Users can filter the list by customer, approve or reject
 * rows, modify a row and mark the tab reviewed. At creation it reads module and system settings,
 * fetches adjustments from the billing manager with criteria built from the form's flags, turns
 * them into grid rows and then builds the customer dropdown from those rows. The injected form
 * holds the shared state: the full list, the grid rows, the selection, the changed rows and the
 * approve/reject changes. Saving sends the changes to the server, then reloads this grid and the
 * invoice list adjustments controller. Modify hands the selected transaction to the add/modify
 * controller through the conversation bean and opens its dialog.
 */
package obvatia.x.controller.billing.routecheckin;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.garment.WearerInventory;
import obvatia.dto.billing.DTOCustomerInvoiceAdjustments;
import obvatia.dto.delivery.DTORouteCheckInReviewStatus;
import obvatia.dto.ra.RouteTransactionForCountDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.SelectionCriteria;
import obvatia.x.controller.AbstractController;
import obvatia.x.helper.InvoiceAdjustmentsTableObject;
import obvatia.x.helper.RouteCheckinTableObject;
import obvatia.x.model.billing.RouteCheckInForm;
import obvatia.x.model.billing.routecheckin.AddModifyInvoiceAdjustmentsForm;
import obvatia.x.model.billing.routecheckin.InvoiceAdjustmentsForm;
import obvatia.x.util.ExceptionHandler;
import obvatia.x.util.UtilResources;
import obvatia.x.util.Utils;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.primefaces.PrimeFaces;

/**
 * View-scoped, so the loaded lists and cached settings persist across requests of the same view.
 * Settings are read only in postConstruct, so a changed system setting shows only in a new view.
 */
@Named
@ViewScoped
public class InvoiceAdjustmentsController extends AbstractController<InvoiceAdjustmentsTableObject, InvoiceAdjustmentsForm> {

    /**
     * Component key passed with each warning and error message this controller adds.
     */
    public static final String GROWL_COMPONENT = "btnModify";

    /**
     * Exposed only through its getter and setter; no logic in this class reads it.
     */
    private RouteTransaction selectedAdjustmentTransaction;

    @Inject
    private InvoiceAdjustmentsForm form;

    @Inject
    private AddModifyInvoiceAdjustmentsController addModifyInvoiceAdjustmentsController;

    @Inject
    private RouteCheckInDetailsController routeCheckInDetailsController;

    @Inject
    private InvoiceListAdjustmentsController invoiceListAdjustmentsController;

    /**
     * Module flag and system settings cached by loadModulesAndSystemSettings; every visibility and
     * disable rule below reads these fields instead of the proxy.
     */
    private boolean hasUNFCustom;
    private boolean ssUSEROUTECHECKINSCREEN;
    private int ssINVOICELINEADJAPPROVERULE;
    private int ssINVOICELINEADJVALUERULE;
    private int ssINVOICELINEADJMODIFYRULE;
    private int ssINVOICELINEADJADDRULE;
    private int ssINVOICELINEADJNORARULE;
    /**
     * Set on each loadTableRecords; isAddDisable uses it to block adding on routes that did not
     * come from a device unless the NORA rule is 1.
     */
    private boolean routeImportedFromRA;
    /**
     * Stays null until a review with approve/reject enabled fetches it; the two count getters
     * return 0 until then.
     */
    private Map<RouteTransactionForCountDTO.Type, Long> countsForInvoiceAdjustmentRT;
    /**
     * Last computed tab count: all rows, or only rows with approval status 0 when approve/reject
     * is allowed. markInvoiceAdjustmentsReviewed reuses it when the tab is un-reviewed.
     */
    private int tabCount;

    @PostConstruct
    public void postConstruct() {
        // Settings must load first: updateTabCount calls isAllowedApprovedRejected, and the
        // reason-code map depends on hasUNFCustom.
        loadModulesAndSystemSettings();
        loadTableRecords();
        // Runs after loading because the dropdown is built from the grid rows that
        // loadTableRecords stores.
        initCustomerCmbList();
    }

    public void initCustomerCmbList() {
        // Takes only rows whose stop and customer are present, and keeps the first row seen for
        // each label. Because it reads objectsList, a customer filter already applied narrows the
        // dropdown too.
        List<DTOCustomerInvoiceAdjustments> customerList = form.getObjectsList().stream()
                .filter(invoiceAdj -> invoiceAdj.getRt().getStop() != null && invoiceAdj.getRt().getStop().getCustomer() != null)
                .map(invoiceAdj -> new DTOCustomerInvoiceAdjustments(invoiceAdj.getRt().getStop().getCustomer().getID(), invoiceAdj.getRt().getStop().getStopNumber(), invoiceAdj.getRt().getStop().getCustomer().getName(), invoiceAdj.getRt().getStop().getCustomer().getNumber()))
                .filter(Utils.distinctByKey(c -> c.getLabel()))
                .collect(Collectors.toList());

        // Example: customer A at stop 3 and customer B at stop 1 give the order [B, A].
        customerList.sort(Comparator.comparing(DTOCustomerInvoiceAdjustments::getStopNb));

        //default select customer if only one
        form.setCustomerList(customerList);
        // -1 means no filter, since getAdjustmentsFilterByCustomer filters only on IDs above 0.
        form.setSelectedCustomerId(customerList.size() == 1 ? customerList.get(0).getId() : -1L);
    }

    private void loadModulesAndSystemSettings() {
        hasUNFCustom = Utils.getProxy().hasModule(ABSModules.UNFCUSTOM);
        ssUSEROUTECHECKINSCREEN = Utils.getProxy().getBooleanSettingValue("USEROUTECHECKINSCREEN");
        ssINVOICELINEADJAPPROVERULE = Utils.getProxy().getIntegerSettingValue("INVOICELINEADJAPPROVERULE");
        ssINVOICELINEADJVALUERULE = Utils.getProxy().getIntegerSettingValue("INVOICELINEADJVALUERULE");
        ssINVOICELINEADJMODIFYRULE = Utils.getProxy().getIntegerSettingValue("INVOICELINEADJMODIFYRULE");
        ssINVOICELINEADJADDRULE = Utils.getProxy().getIntegerSettingValue("INVOICELINEADJADDRULE");
        ssINVOICELINEADJNORARULE = Utils.getProxy().getIntegerSettingValue("INVOICELINEADJNORARULE");
    }

    @Override
    public InvoiceAdjustmentsForm getForm() {
        return form;
    }

    @Override
    public void setForm(InvoiceAdjustmentsForm form) {
        this.form = form;
    }

    public boolean hasUNFCustom() {
        return hasUNFCustom;
    }

    /**
     * Returns without touching the form when the conversation holds no route control. On a server
     * error the handler reports it and the form keeps its previous lists.
     */
    public void loadTableRecords() {
        RouteControl rc = getCurrentRouteControl();

        if (rc == null) {
            return;
        }

        // Must be set before updateTabCount, which reads form.isReviewed.
        form.setReviewed(rc.getRouteControlExtraInfo().isInvoiceAdjustmentReview());
        // True only when the driver and the driver's mobile device are present and pocketPCStatus
        // equals 2.
        routeImportedFromRA = rc.getDriver() != null && rc.getDriver().getMobileDevice() != null && rc.getPocketPCStatus() == 2;

        try {
            List<RouteTransaction> data = getAllAdjustments(rc);
            // Stored before filtering because getAdjustmentsFilterByCustomer reads the full list
            // from the form.
            form.setAllAdjustments(data);
            // Built from the unfiltered data, so reason codes exist for every transaction
            // regardless of the customer chosen.
            form.setRouteTransTypeIdReasonCodeMap(RouteCheckInUtils.getReasonCodesByTransTypeMap(data, hasUNFCustom()));
            // Counts the unfiltered data, so the tab badge does not change with the customer
            // filter.
            updateTabCount(data);
            List<InvoiceAdjustmentsTableObject> gridData = getAdjustmentsFilterByCustomer();
            form.setObjectsList(gridData);

        } catch (ServerArchipelException ex) {
            ExceptionHandler.handleException(ex.getMessage(), ex);
        }
    }

    public List<InvoiceAdjustmentsTableObject> getAdjustmentsFilterByCustomer() {
        // Copies the list so that filtering never changes the form's full adjustment list.
        List<RouteTransaction> filteredByCustomer = new ArrayList<>(form.getAllAdjustments());
        // Filters only when a real customer is chosen and the dropdown offers more than one. With
        // a single customer the filter would change nothing.
        if (form.getSelectedCustomerId() > 0 && form.getCustomerList().size() > 1) {
            filteredByCustomer = filteredByCustomer.stream().filter(rt -> rt.getStop() != null && rt.getStop().getCustomer() != null && rt.getStop().getCustomer().getID() == form.getSelectedCustomerId()).collect(Collectors.toList());
        }

        List<InvoiceAdjustmentsTableObject> gridData = new ArrayList<>();
        // for duplicate keys (nbValue9) keep the transaction with the lowest ID
        Map<Long, RouteTransaction> nbValue9RtMap = filteredByCustomer.stream()
                .filter(rt -> rt.getNumberValue9() > 0)
                .collect(Collectors.toMap(RouteTransaction::getNumberValue9, rt -> rt,
                        (rt1, rt2) -> rt1.getID() < rt2.getID() ? rt1 : rt2));
        // Each filtered transaction becomes one row, in list order, and the row builder gets the
        // map along with it. Example: IDs 12 and 15 both carrying numberValue9 40 give a map entry
        // 40 to 12. Transactions whose numberValue9 is 0 or less are not in the map.
        filteredByCustomer.forEach(e -> fillInvoiceAdjustmentsTabObjectList(gridData, e, nbValue9RtMap));
        // Stores the rows in the form as well as returning them, so callers from the page refresh
        // the grid by calling this alone.
        form.setObjectsList(gridData);
        return gridData;
    }

    /**
     * Server round trip; the filtering flags are fixed by buildSelectionCriteria at call time.
     */
    public List<RouteTransaction> getAllAdjustments(RouteControl rc) throws ServerArchipelException {
        SelectionCriteria conditions = buildSelectionCriteria(rc);
        return Utils.getProxy().getBillingMgr().getInvoiceAdjustmentsTransactionsForCheckInScreen(conditions);
    }

    private static void fillInvoiceAdjustmentsTabObjectList(List<InvoiceAdjustmentsTableObject> gridData, RouteTransaction e, Map<Long, RouteTransaction> nbValue9RtMap) {
        InvoiceAdjustmentsTableObject obj = RouteCheckInUtils.createInvoiceAdjustmentTableObject(e, nbValue9RtMap);
        gridData.add(obj);
    }

    /**
     * Three display flags from the form plus the route control ID. A flag changed on the page
     * takes effect only at the next loadTableRecords.
     */
    private SelectionCriteria buildSelectionCriteria(RouteControl rc) {
        SelectionCriteria conditions = new SelectionCriteria();
        conditions.addCondition("showAdjustedSpecialChargeLines", 1, form.isShowAdjustedSpecialChargeLines(), 9);
        conditions.addCondition("showAdjustedTaxLines", 1, form.isShowAdjustedTaxLines(), 9);
        conditions.addCondition("showPendingAdjustmentsOnly", 1, form.isShowPendingAdjustmentsOnly(), 9);
        conditions.addCondition("ROUTECONTROL_ID", 1, rc.getID(), 9);
        return conditions;
    }

    /**
     * Reads the object stored under RouteCheckInForm as currentObject. Anything other than a
     * RouteCheckinTableObject, null included, yields null.
     */
    private RouteControl getCurrentRouteControl() {
        Object currentObject = getConversationBean().get(RouteCheckInForm.class, "currentObject");
        return (currentObject instanceof RouteCheckinTableObject) ? ((RouteCheckinTableObject) currentObject).getRc() : null;
    }

    public void markInvoiceAdjustmentsReviewed() throws ServerArchipelException {
        RouteControl routeControl = getCurrentRouteControl();
        // Does nothing without a route control, or once settlement has started for it.
        if (routeControl == null || !RouteCheckInUtils.isSettlementNotStarted(routeControl.getID(), null)) {
            return;
        }
        // Toggles the current state: a reviewed tab becomes un-reviewed and the other way round.
        boolean reviewedStatus = !form.isReviewed();
        // When marking reviewed with approve/reject on, the counts are fetched before the dialog
        // is shown, so its count getters return fresh values.
        if (isAllowedApprovedRejected() && reviewedStatus) {
            computeCountsForInvoiceAdjustmentRT(routeControl.getID());
            PrimeFaces.current().executeScript("PF('reviewedDialog').show();");
        }
        // update tab count
        if (!isAllowedApprovedRejected() && reviewedStatus) {
            // Example: approve/reject off and 5 rows. Marking reviewed shows 0, and un-marking
            // shows tabCount, which is 5.
            RouteCheckInUtils.updateTabCount(conversationBean, 0, 2);
        } else {
            RouteCheckInUtils.updateTabCount(conversationBean, tabCount, 2);
        }
        // The form, the server and the local route control all get the same value, so a later
        // loadTableRecords reads it back unchanged at the reviewed-flag step.
        form.setReviewed(reviewedStatus);
        // mark on server
        Utils.getProxy().getBillingMgr().markRouteControlExtraInfoFieldReviewed(DTORouteCheckInReviewStatus.ReviewCategory.INVOICEADJUSTMENTREVIEW, routeControl.getID(), reviewedStatus);

        // update routecontrol locally
        routeControl.getRouteControlExtraInfo().setInvoiceAdjustmentReview(reviewedStatus);
    }

    private void computeCountsForInvoiceAdjustmentRT(long routeControlId) throws ServerArchipelException {
        // Replaces any earlier counts; the map is keyed by count type.
        countsForInvoiceAdjustmentRT = Utils.getProxy().getBillingMgr().getCountsForReviewedDialog(routeControlId);
    }

    /**
     * Resets the table state and the changed flag and sets the apply-to-all status back to 0. It
     * then refetches from the server, so in-memory edits to transaction objects are replaced.
     */
    public void discardChanges() {
        form.resetDataTable();
        form.setValuesChanged(false);
        form.setStatusApprovedForAll(0);
        loadTableRecords();
    }

    /**
     * Does nothing without a route control, or once settlement has started.
     */
    public void saveAction() {
        RouteControl routeControl = getCurrentRouteControl();
        if (routeControl == null || !RouteCheckInUtils.isSettlementNotStarted(routeControl.getID(), null)) {
            return;
        }

        List<RouteTransaction> linesChanged = new ArrayList<>();
        // Transactions of the rows edited in the grid; they are sent as the changed lines.
        List<RouteTransaction> objectList = form.getChangedRowObjectSet().stream().map(e -> e.getRt()).collect(Collectors.toList());
        objectList.forEach(linesChanged::add);
        // Copied so the checks below work on a fixed snapshot of the approve/reject changes.
        List<RouteTransaction> approveRejectRTChanged = new ArrayList<>(form.getApproveRejectRTChanged());

        // pending or approved adjustments of type 704 (status 0 = pending, 1 = approved, 2 = rejected)
        List<RouteTransaction> pendingOrApprovedReturnedAdjustments = approveRejectRTChanged.stream()
                .filter(rt -> rt.getRouteTransactionType().getID() == 704L
                        && (rt.getApprovalStatus() == 0 || rt.getApprovalStatus() == 1))
                .collect(Collectors.toList());
        // A one-element array lets the lambda set the flag, since lambdas cannot assign local
        // variables.
        boolean[] showMsg = {false};
        pendingOrApprovedReturnedAdjustments.forEach(
                rt -> {
                    // Warns when a pending or approved 704 row with positive numberValue9 shares
                    // that value with a rejected row, among the changes or the current grid rows.
                    // Example: an approved 704 row and a rejected row both carrying 40 trigger the
                    // warning.
                    if (rt.getNumberValue9() > 0 && (approveRejectRTChanged.stream()
                            .anyMatch(rt1 -> rt1.getNumberValue9() == rt.getNumberValue9() && rt1.getApprovalStatus() == 2)
                            || form.getObjectsList().stream()
                            .anyMatch(i -> i.getRt().getNumberValue9() == rt.getNumberValue9() && i.getRt().getApprovalStatus() == 2))) {
                        showMsg[0] = true;
                    }
                }
        );
        // On a warning nothing is sent, and the edits stay in the form for correction.
        if (showMsg[0]) {
            Utils.addWarningMessage("WebClientX_RouteCheckIn_Res", "invoiceAdjustments.DerivedTransaction.Should.Not.Be.Approved", GROWL_COMPONENT);
        } else {
            try {
                // On success discardChanges clears and reloads this grid, and the invoice list
                // adjustments tab is then reloaded. On failure the edits remain.
                Utils.getProxy().getBillingMgr().updateRouteTransactionsFromWebX(linesChanged, approveRejectRTChanged);
                discardChanges();
                invoiceListAdjustmentsController.loadTableRecords();
            } catch (ServerArchipelException ex) {
                ExceptionHandler.handleException(ex.getMessage(), ex);
            }
        }
    }

    private void updateTabCount(List<RouteTransaction> data) {
        // Example: 6 rows, 2 of them pending. The tab shows 2 with approve/reject on; otherwise it
        // shows 6, or 0 once reviewed.
        tabCount = data.size();
        if (isAllowedApprovedRejected()) {
            tabCount = (int) data.stream().filter(e -> e.getApprovalStatus() == 0).count();
            RouteCheckInUtils.updateTabCount(conversationBean, tabCount, 2);
        } else {
            if (form.isReviewed()) {
                RouteCheckInUtils.updateTabCount(conversationBean, 0, 2);
            } else {
                RouteCheckInUtils.updateTabCount(conversationBean, tabCount, 2);
            }
        }
    }

    public boolean isAllowedApprovedRejected() {
        // Both the route check-in screen setting and approve rule 1 are required.
        return ssUSEROUTECHECKINSCREEN && ssINVOICELINEADJAPPROVERULE == 1;
    }

    public String getColumnApproveRejectSatusTitle() {
        return UtilResources.translate("WebClientX_RouteCheckIn_Res", "invoiceAdjustments.column.approved");
    }

    public boolean isColumnApproveRejectSatusDisabled() {
        RouteControl routeControl = getCurrentRouteControl();
        // Disabled without a route control or rows, once the route is settled, or when the UNF
        // custom module is on and the tab is reviewed.
        return (routeControl == null) || (ABSCollectionsUtils.isEmpty(form.getObjectsList())) || RouteCheckInUtils.isRouteSettled(conversationBean)
                || (hasUNFCustom && form.isReviewed());
    }

    /**
     * Rows are checked one by one in list order. A row set to status 2 here can disable a later
     * row linked by numberValue9, because isApproveRejectSatusDisabled inspects the linked row's
     * status.
     */
    public void changeStatusForAll() {
        int statusApprovedForAll = form.getStatusApprovedForAll();
        form.getObjectsList().stream().filter(Predicate.not(this::isApproveRejectSatusDisabled)).forEach(e -> {
            e.getRt().setApprovalStatus(statusApprovedForAll);
            form.updateApproveReject(e);
        });
    }

    /**
     * Disabled when any one of the following holds: the column is off, the type is not approved
     * manually, the header carries an adjustment reason, or isCreatedOnRADecrease is true. It is
     * also disabled for line types 18 and 17, for type 16 without UNF custom, when the linked row
     * is rejected or has processStatus other than 0, or when numberValue10 is 707.
     */
    public boolean isApproveRejectSatusDisabled(InvoiceAdjustmentsTableObject invAdjObj) {
        RouteTransaction selectedRT = invAdjObj.getRt();
        InvoiceLine invoiceLine = selectedRT.getInvoiceLine();
        InvoiceLineType invoiceLineType = invoiceLine != null ? invoiceLine.getInvoiceLineType() : null;
        RouteTransaction adjustedRT = getAdditionalAdjustmentRT(selectedRT, true);
        return isColumnApproveRejectSatusDisabled()
                || !selectedRT.getRouteTransactionType().isApproveManually_YN()
                || selectedRT.getInvoiceHeader().getAdjustmentReason() != null
                || isCreatedOnRADecrease(invAdjObj)
                || (invoiceLineType != null && invoiceLineType.getID() == 18L)
                || (invoiceLineType != null && invoiceLineType.getID() == 17L)
                || (invoiceLineType != null && invoiceLineType.getID() == 16L && !hasUNFCustom)
                || (adjustedRT != null && adjustedRT.getApprovalStatus() == 2)
                || (adjustedRT != null && adjustedRT.getProcessStatus() != 0)
                || (selectedRT.getNumberValue10() == 707);
    }

    /**
     * Returns the first other grid row with the same positive numberValue9. With
     * onlyPlusOrMinusAdj true it searches only when the type ID is 702 or less, so a 703 row then
     * gets null. Only the customer-filtered grid rows are searched.
     */
    private RouteTransaction getAdditionalAdjustmentRT(RouteTransaction selectedRT, boolean onlyPlusOrMinusAdj) {
        long routeTransNrValue9 = selectedRT.getNumberValue9();
        long routeTransTypeID = selectedRT.getRouteTransactionType().getID();
        RouteTransaction adjustedRT = null;
        List<InvoiceAdjustmentsTableObject> initialObjectList = form.getObjectsList();
        if (routeTransNrValue9 > 0 && (!onlyPlusOrMinusAdj || routeTransTypeID <= 702)) {
            adjustedRT = initialObjectList.stream().filter(ia -> ia.getRt().getNumberValue9() == routeTransNrValue9 && ia.getRt().getID() != selectedRT.getID()).map(ia -> ia.getRt()).findFirst().orElse(null);
        }
        return adjustedRT;
    }

    private boolean isCreatedOnRADecrease(InvoiceAdjustmentsTableObject invAdjObj) {
        // True only with value rule 1, a mobile device on the transaction, and type 701 or 704.
        return (ssINVOICELINEADJVALUERULE == 1 && (invAdjObj.getRt().getMobileDevice() != null)
                && (invAdjObj.getRt().getRouteTransactionType().getID() == 701L
                || invAdjObj.getRt().getRouteTransactionType().getID() == 704L));
    }

    public boolean isBtnReviewedDisabled() {
        // Also disabled while approve/reject is on and the count stored for this tab in the
        // conversation is above 0.
        return (isAllowedApprovedRejected() && RouteCheckInUtils.getCountForInvoiceAdjustmentsTab(conversationBean) > 0)
                || RouteCheckInUtils.isRouteSettled(conversationBean);
    }

    public boolean isAdjustmentReasonDisabled() {
        return (hasUNFCustom() && getForm().isReviewed()
        )
                || RouteCheckInUtils.isRouteSettled(conversationBean);
    }

    public long getCountOfAddedOnRAAndRejectedOnWeb() {
        // 0 until the counts are fetched, or when the server returned no entry for this type.
        return countsForInvoiceAdjustmentRT != null && countsForInvoiceAdjustmentRT.containsKey(RouteTransactionForCountDTO.Type.ADDED_ON_RA_AND_REJECTED_ON_WEB) ? countsForInvoiceAdjustmentRT.get(RouteTransactionForCountDTO.Type.ADDED_ON_RA_AND_REJECTED_ON_WEB) : 0;
    }


    public long getCountOfTransactionsAddedOnWeb() {
        return countsForInvoiceAdjustmentRT != null && countsForInvoiceAdjustmentRT.containsKey(RouteTransactionForCountDTO.Type.ADDED_ON_WEB) ? countsForInvoiceAdjustmentRT.get(RouteTransactionForCountDTO.Type.ADDED_ON_WEB) : 0;
    }

    public boolean isAddVisible() {
        // The screen setting, the add rule and the approve rule must all be on.
        return ssUSEROUTECHECKINSCREEN && ssINVOICELINEADJADDRULE == 1 && ssINVOICELINEADJAPPROVERULE == 1;
    }

    public boolean isAddDisable() {
        // Example: a route not imported from a device with the NORA rule at 0 keeps Add disabled.
        return (hasUNFCustom && form.isReviewed()) || RouteCheckInUtils.isRouteSettled(conversationBean) || (!routeImportedFromRA && ssINVOICELINEADJNORARULE != 1);
    }

    public boolean isBtnModifyVisible() {
        // Needs approve rule 1 and any positive modify rule; rule 2 further limits rows in
        // isBtnModifyDisabled.
        return ssINVOICELINEADJAPPROVERULE == 1 && ssINVOICELINEADJMODIFYRULE > 0;
    }

    public boolean isBtnModifyDisabled() {
        if (!isSelectedOne() || (hasUNFCustom && form.isReviewed()) || RouteCheckInUtils.isRouteSettled(conversationBean)) {
            return true;
        }
        final InvoiceAdjustmentsTableObject selectedObject = form.getSelectedObjects().get(0);
        RouteTransaction rt = selectedObject.getRt();
        // Without an invoice line only pending types 703, 705 and 706 can be modified (ADD mode).
        if (rt.getInvoiceLine() == null) {
            long rtTypeId = rt.getRouteTransactionType().getID();
            return rt.getApprovalStatus() != 0 || rt.isLockAndAutoSettleOnRA() || !(rtTypeId == 703 || rtTypeId == 705 || rtTypeId == 706)
                    || (ssINVOICELINEADJMODIFYRULE == 2 && rt.getMobileDevice() != null);
        }
        // Rows with an invoice line must be pending, extendable and not locked on the device. Line
        // types 18, 17 and 33 are blocked, as is 16 without UNF custom. Modify rule 2 blocks
        // device-created rows, and with UNF custom so does a negative pre-billed amount together
        // with a negative line amount.
        return (rt.getApprovalStatus() != 0 || !rt.getInvoiceLine().isExtend() || rt.isLockAndAutoSettleOnRA() || rt.getInvoiceLine().getInvoiceLineType().getID() == 18L
                || rt.getInvoiceLine().getInvoiceLineType().getID() == 17L || (rt.getInvoiceLine().getInvoiceLineType().getID() == 16L && (!hasUNFCustom)
                || rt.getInvoiceLine().getInvoiceLineType().getID() == 33L || (ssINVOICELINEADJMODIFYRULE == 2 && rt.getMobileDevice() != null) || (hasUNFCustom && rt.getInvoiceHeader().getPreBilledAmount() < 0 && rt.getInvoiceLine().getAmount() < 0)));
    }

    public void modify() {
        if (!isSelectedOne()) {
            return;  // this should not happen, but to be on the safe side
        }
        final InvoiceAdjustmentsTableObject selectedObject = form.getSelectedObjects().get(0);

        RouteTransaction selectedRouteTransaction = selectedObject.getRt();
        long rtTypeId = selectedRouteTransaction.getRouteTransactionType().getID();
        // A line with ID -1 counts as having no invoice line, as well as null.
        boolean noInvoiceLine = (selectedRouteTransaction.getInvoiceLine() == null) || (selectedRouteTransaction.getInvoiceLine().getID() == -1);
        // Searched without the type limit, so any row sharing numberValue9 counts as linked.
        RouteTransaction linkedRT = getAdditionalAdjustmentRT(selectedRouteTransaction, false);
        boolean isNoLinkedInvoiceLineCreateInvoiceLine = noInvoiceLine && (rtTypeId == 703 || rtTypeId == 705 || rtTypeId == 706);
        // An ADD-mode row that already has a linked row gets an error and does not open the
        // dialog.
        if (isNoLinkedInvoiceLineCreateInvoiceLine && linkedRT != null) {
            Utils.addErrorMessage("WebClientX_General_Res", "invoiceAdjustments.modifyExistAdjustedRTErrorMsg", GROWL_COMPONENT);
            return;
        }
        RouteControl routeControl = getCurrentRouteControl();
        // Only a warning; the dialog still opens.
        if (routeControl != null && routeControl.getPocketPCStatus() != 2) {
            Utils.addWarningMessage("WebClientX_RouteCheckIn_Res", "routeCheckIn.Route.SettledNotCompleted", GROWL_COMPONENT);
        }
        // The handoff values go into the conversation before the add/modify controller is
        // initialised.
        conversationBean.set(AddModifyInvoiceAdjustmentsForm.class, "currentObject", selectedRouteTransaction);
        conversationBean.set(AddModifyInvoiceAdjustmentsForm.class, "tabIndexID", routeCheckInDetailsController.getTabIndex());
        // ADD mode fills the transaction from its invoice line and uses it as its own parent.
        if ((isNoLinkedInvoiceLineCreateInvoiceLine)) {
            populateMissingFieldsWhenAddAdj(selectedRouteTransaction);
            addModifyInvoiceAdjustmentsController.setMode(AddModifyInvoiceAdjustmentsForm.Mode.ADD);
            addModifyInvoiceAdjustmentsController.setParentRouteTransaction(selectedRouteTransaction);
        } else {
            addModifyInvoiceAdjustmentsController.setMode(AddModifyInvoiceAdjustmentsForm.Mode.MODIFY);
            // Example: selected ID 20 with linked ID 12 gets parent 12; a linked ID of 25 gives
            // null.
            addModifyInvoiceAdjustmentsController.setParentRouteTransaction(linkedRT != null && linkedRT.getID() < selectedRouteTransaction.getID() ? linkedRT : null); // if the linked route transaction is contained in the list and it is older than the current one
        }
        addModifyInvoiceAdjustmentsController.setRouteTransTypeIdReasonCodeMap(form.getRouteTransTypeIdReasonCodeMap());
        addModifyInvoiceAdjustmentsController.initController();
        PrimeFaces.current().executeScript("PF('idAddModifyInvoiceAdjustmentsDialog').show();");
    }

    /**
     * Changes the selected transaction in place. Only product lines copy wearer, item and price
     * data, but numberValue10 is set for every type.
     */
    private void populateMissingFieldsWhenAddAdj(RouteTransaction selectedRouteTransaction) {
        selectedRouteTransaction.setRouteControl(getCurrentRouteControl());
        if (selectedRouteTransaction.getInvoiceLine() instanceof InvoiceLineProduct) {
            InvoiceLineProduct ilp = (InvoiceLineProduct) selectedRouteTransaction.getInvoiceLine();
            // Uses the wearer from the employment when present, and the sales wearer name
            // otherwise.
            selectedRouteTransaction.setStringValue3(ilp.getWearerEmployment() == null ? ilp.getSalesWearerName() : ilp.getWearerEmployment().getWearer().getFullName());
            selectedRouteTransaction.setStringValue2(ilp.getDescription());
            selectedRouteTransaction.setStringValue1(ilp.getCode());
            selectedRouteTransaction.setDoubleValue3(ilp.getPrice()); // selling price
            selectedRouteTransaction.setWearer(ilp.getWearerEmployment() == null ? null : ilp.getWearerEmployment().getWearer());
            WearerInventory wi = selectedRouteTransaction.getWearerInventory();
            // Inventory details are copied only when the transaction already has a wearer
            // inventory.
            if (wi != null) {
                wi.setWearerEmployment(ilp.getWearerEmployment());
                wi.setProduct(ilp.getProduct());
                wi.setSizeDefinition(ilp.getSizeDefinition());
                wi.setFinishingMethod(ilp.getFinishingMethod());
            }
        }
        // Type 705 gets 10; 703 and 706 get 9.
        selectedRouteTransaction.setNumberValue10(selectedRouteTransaction.getRouteTransactionType().getID() == 705 ? 10 : 9);
    }

    private boolean isSelectedOne() {
        // True only for exactly one selected row; a null selection counts as none.
        return form.getSelectedObjects() != null && !form.getSelectedObjects().isEmpty() && form.getSelectedObjects().size() == 1;
    }

    public boolean isRebillDisabled(RouteTransaction currentRouteTransaction) {
        RouteControl routeControl = getCurrentRouteControl();
        // Changes the passed transaction by attaching the current route control, which may be
        // null, before the check.
        currentRouteTransaction.setRouteControl(routeControl);
        return RouteCheckInUtils.isRebillDisabled(currentRouteTransaction);
    }

    public RouteTransaction getSelectedAdjustmentTransaction() {
        return selectedAdjustmentTransaction;
    }

    public void setSelectedAdjustmentTransaction(RouteTransaction selectedAdjustmentTransaction) {
        this.selectedAdjustmentTransaction = selectedAdjustmentTransaction;
    }

    public String getTruncatedText(String text, int maxNumberOfCharacters) {
        return RouteCheckInUtils.getTruncatedText(text, maxNumberOfCharacters);
    }

}
