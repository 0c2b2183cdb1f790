/*
 * Backs the Stops tab of a route check-in page: it loads the stops of the route control held in
 * the conversation into grid rows, tracks the selected row, and decides which row actions are
 * enabled. Module flags and integer settings are read once, at bean construction, and drive most
 * later decisions. Settling runs a chain of checks first, covering settlement status, upload
 * state, per-tab pending counts, tax state, undeliverable stops and missing purchase orders. Only
 * when all of them pass does it ask the server to settle and show the settlement log. Other
 * dialogs and pages get their data through keys in the shared conversation bean, such as
 * currentObject and previewObject, which are set before those dialogs open or before navigating.
 */
package obvatia.x.controller.billing.routecheckin;

import obvatia.bl.ABSModules;
import obvatia.bl.applicationaccess.AbsLogProcessJobLine;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlAD;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.billing.Stop;
import obvatia.dto.DTONumber;
import obvatia.dto.delivery.DTORouteCheckInReviewStatus;
import obvatia.dto.delivery.DTOUndeliverableInfo;
import obvatia.exceptions.ExceptionTypeEnum;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.SettlementNeedRefreshPageException;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;
import obvatia.x.controller.AbstractBasicController;
import obvatia.x.helper.OverviewTableObject;
import obvatia.x.helper.RouteCheckinTableObject;
import obvatia.x.menu.WebXPage;
import obvatia.x.model.billing.RouteCheckInForm;
import obvatia.x.model.billing.routecheckin.ChangePurchaseOrderForm;
import obvatia.x.model.billing.routecheckin.ChangeVisitStatusForm;
import obvatia.x.model.billing.routecheckin.MoveInvoiceForm;
import obvatia.x.model.billing.routecheckin.StopsForm;
import obvatia.x.model.billing.routecheckin.ViewInvoiceSignatureForm;
import obvatia.x.util.ExceptionHandler;
import obvatia.x.util.UtilNavigation;
import obvatia.x.util.UtilResources;
import obvatia.x.util.Utils;

import jakarta.annotation.PostConstruct;
import jakarta.faces.application.FacesMessage;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.primefaces.PrimeFaces;

/**
 * Controller for Stops Tab of Route Check-In Details page.
 */
@Named
@ViewScoped
public class StopsController extends AbstractBasicController {

    /**
     * Starting value of the pending-actions text; arePendingActions appends one tab name per
     * pending area, so a result equal to this constant means nothing is pending.
     */
    private static final String NO_PENDING_ACTIONS = "";

    public static final Integer GRIDROWS = 50;

    @Inject
    private StopsForm form;
    @Inject
    private ViewInvoiceSignatureController viewInvoiceSignatureController;
    @Inject
    private ChangeVisitStatusController changeVisitStatusController;
    @Inject
    private StartMyDayTabController startMyDayTabController;

    /**
     * Module flags and integer settings, filled only by initSystemSettings and not re-read for the
     * life of the view.
     */
    private boolean hasROUTESORTING;
    private boolean hasUNFCUSTOM;
    private boolean hasWEBRCINEXTROUTEPREVIEW;
    private boolean hasWebRCISoilCount;
    private boolean hasWebRCIARDebt;
    private boolean hasWebRCIContacts;
    private boolean hasWebRCIWebOrderApproval;
    private int ssROUTECODECHECK;
    /**
     * Starts true so settling is not diverted to the next-route preview unless initValues finds an
     * unreviewed next delivery route.
     */
    private boolean nextRouteReviewed = true;
    /**
     * Set only when INVOICELINEADJNORARULE is 1 and the current route control's PocketPC status is
     * anything other than 2.
     */
    private boolean routeNotUploadedFromPDA;
    private boolean hasVertexTax;
    private boolean hasContractPO;
    private int ssINVOICELINEADJAPPROVERULE;
    private int ssINVOICELINEADJNORARULE;
    private int ssMAXROUTEDAYSTOMOVEINVOICE;
    private int ssSIMPLEINVOICEPO;
    /**
     * Both set true once a settlement log is shown; while log is true the settle button starts
     * disabled.
     */
    private boolean log;
    private boolean buttonCloseLog;

    /**
     * Runs once per view, before the page is rendered.
     */
    @PostConstruct
    public void postConstruct() {
        // Must come first, because initValues and loadTableRecords both branch on the flags and
        // settings loaded here.
        initSystemSettings();
        // Restores the show-undeliverable-stops choice kept in the session, so the filter is in
        // place before the grid is queried.
        if (FacesContext.getCurrentInstance().getExternalContext().getSessionMap().get("showUndeliverableStops") != null) {
            form.setShowUndeliverableStops((boolean) FacesContext.getCurrentInstance().getExternalContext().getSessionMap().get("showUndeliverableStops"));
        }

        initValues();
        this.loadTableRecords();
        // The settle button starts enabled only when no settlement log is being shown and the
        // route is not already settled.
        this.form.setSettleButtonEnabled(!this.isLog() && !this.isRouteSettled());
        this.form.setStartMyDayReviewed(this.isStartMyDayReviewed());
        this.form.setStartMyDaySameUser(startMyDayTabController.getForm().isStartMyDaySameUser());
    }

    /**
     * Clears any earlier list of categories with errors and works out the two route-level flags
     * that gate settling and editing.
     */
    private void initValues() {
        this.form.setRouteTransCategWithCustNumbersWithErrors(null);
        // The next-route check needs both modules; a next route exists when the server finds a
        // route control with the same route code after this driving date.
        if (this.hasUNFCUSTOM && this.hasWEBRCINEXTROUTEPREVIEW) {
            Object currentObject = getConversationBean().get(RouteCheckInForm.class, "currentObject");
            RouteControl rc = currentObject instanceof RouteCheckinTableObject ?
                    ((RouteCheckinTableObject) currentObject).getRc() : null;
            if (rc != null) {
                boolean existsNextDeliveryRoute = false;
                try {
                    existsNextDeliveryRoute = Utils.getProxy().getBillingMgr().existsNextRouteControl(
                            rc.getRoute().getRouteCode(), ABSDateUtils.fromDateToLong(rc.getDrivingDate()));
                } catch (ServerArchipelException e) {
                    // On a lookup failure existsNextDeliveryRoute stays false, so the route counts
                    // as reviewed.
                    ExceptionHandler.handleException(e);
                }
                // Reviewed when there is no next route, or when the current route's extra info
                // already has the next-route preview flag set.
                this.nextRouteReviewed = !existsNextDeliveryRoute || rc.getRouteControlExtraInfo().isNextRoutePreview();
            }
        }

        if (this.ssINVOICELINEADJNORARULE == 1) {
            RouteControl rc = RouteCheckInUtils.getCurrentRouteControl(this.conversationBean);
            this.routeNotUploadedFromPDA = rc != null && rc.getPocketPCStatus() != 2;
        }
    }

    public boolean isRouteNotUploadedFromPDA() {
        return routeNotUploadedFromPDA;
    }

    public StopsForm getForm() {
        return form;
    }

    public void setForm(StopsForm form) {
        this.form = form;
    }

    /**
     * Each flag is a module check and each ss field an integer system setting, read through the
     * same proxy.
     */
    private void initSystemSettings() {
        this.hasROUTESORTING = Utils.getProxy().hasModule(ABSModules.ROUTESORTING);
        this.hasUNFCUSTOM = Utils.getProxy().hasModule(ABSModules.UNFCUSTOM);
        this.hasWEBRCINEXTROUTEPREVIEW = Utils.getProxy().hasModule(ABSModules.WEBRCINEXTROUTEPREVIEW);
        this.hasWebRCISoilCount = Utils.getProxy().hasModule(ABSModules.WEBRCISOILCOUNT);
        this.hasWebRCIARDebt = Utils.getProxy().hasModule(ABSModules.WEBRCIARDEBT);
        this.hasWebRCIContacts = Utils.getProxy().hasModule(ABSModules.WEBRCICONTACTS);
        this.hasWebRCIWebOrderApproval = Utils.getProxy().hasModule(ABSModules.WEBRCIWEBORDERAPPROVAL);
        this.hasVertexTax = Utils.getProxy().hasModule(ABSModules.VERTEXTAX);
        this.hasContractPO = Utils.getProxy().hasModule(ABSModules.CONTRACTPO);
        this.ssROUTECODECHECK = Utils.getProxy().getIntegerSettingValue("ROUTECODECHECK");
        this.ssINVOICELINEADJAPPROVERULE = Utils.getProxy().getIntegerSettingValue("INVOICELINEADJAPPROVERULE");
        this.ssINVOICELINEADJNORARULE = Utils.getProxy().getIntegerSettingValue("INVOICELINEADJNORARULE");
        this.ssMAXROUTEDAYSTOMOVEINVOICE = Utils.getProxy().getIntegerSettingValue("MAXROUTEDAYSTOMOVEINVOICE");
        this.ssSIMPLEINVOICEPO = Utils.getProxy().getIntegerSettingValue("SIMPLEINVOICEPO");
    }

    /**
     * Rebuilds the grid from the server for the current route control; with no route control in
     * the conversation it leaves the grid as it was.
     */
    public void loadTableRecords() {
        RouteControl rc = RouteCheckInUtils.getCurrentRouteControl(this.conversationBean);
        if (rc == null) {
            return;
        }

        SelectionCriteria conditions = new SelectionCriteria();
        // Filters stops by the current route control ID; the undeliverable filter is added only
        // when the user asked to see undeliverable stops.
        conditions.addCondition("routeControl", 1, rc.getID(), 9);

        if (this.form.isShowUndeliverableStops()) {
            conditions.addCondition("showUndeliverableStopsFilter", 1, "Y", 9);
        }
        try {
            List<Stop> data = Utils.getProxy().getBillingMgr().getStopsPerRouteForCheckInScreen(conditions);
            // Undeliverable stops are picked out from the same result, using the form's own rule,
            // which also depends on the UNFCUSTOM module.
            List<Stop> undeliverableStops = data.stream()
                    .filter(e -> this.form.isUndeliverableStop(e, this.hasUNFCUSTOM))
                    .collect(Collectors.toList());
            List<OverviewTableObject> gridData = new ArrayList<>();
            data.forEach(e -> this.fillStopsTableObject(gridData, e));

            this.form.setUndeliverableStops(undeliverableStops);
            // Counts the undeliverable stops for which isNewRouteButtonEnabledAndSomethingSelected
            // is false; for example 5 undeliverable stops, 2 of them passing that check, gives 3,
            // the count later sent as this tab's badge.
            this.form.setCountOfUndeliverableStopsNotMoved(undeliverableStops.stream()
                    .filter(e -> !this.form.isNewRouteButtonEnabledAndSomethingSelected(e, this.hasUNFCUSTOM)).count());
            this.form.loadTableRecords(gridData);

            // Keeps the selected row in step with the freshly loaded data.
            this.updateOverviewTableObjSelected(gridData);

            // A move-invoice action can leave a one-time flag in the conversation; the warning is
            // shown once and the flag is reset to false so it does not repeat on the next reload.
            Object isShowMessageDeliveryReprint =
                    getConversationBean().get(MoveInvoiceForm.class, "showMessageDeliveryReprint");
            if (isShowMessageDeliveryReprint != null &&
                    ((Boolean) isShowMessageDeliveryReprint).booleanValue()) {
                FacesMessage message = UtilResources.getMessageFromResourceFile(
                        "WebClientX_RouteCheckIn_Res",
                        "moveInvoiceDialog.NewRoute.warningMessage", null);
                message.setSeverity(FacesMessage.SEVERITY_WARN);
                FacesContext.getCurrentInstance().addMessage(null, message);
                this.conversationBean.set(MoveInvoiceForm.class, "showMessageDeliveryReprint", false);
            }
        } catch (Exception ex) {
            // Any failure in loading or building the grid is reported through the handler, and the
            // form keeps whatever it held before.
            ExceptionHandler.handleException(ex.getMessage(), ex);
        }
    }

    /**
     * Finds the grid row whose stop has the same ID as the selected row and copies its
     * recalculated display values and its new Stop into the selected object, so the selection
     * refers to current data. Nothing changes when nothing is selected or the stop is no longer in
     * the grid.
     */
    public void updateOverviewTableObjSelected(List<OverviewTableObject> gridData) {
        OverviewTableObject selectedObject = this.getSelectedObject();
        if (selectedObject == null) {
            return;
        }
        gridData.stream()
                .filter(overviewTableObj -> overviewTableObj.getSt().getID() == selectedObject.getSt().getID())
                .findFirst()
                .ifPresent(overviewTableObj -> {
                    this.fillOverviewTableObj(overviewTableObj.getSt(), selectedObject);
                    selectedObject.setSt(overviewTableObj.getSt());
                });
    }

    /**
     * A signature can be viewed only for a stop with status 0 or 3, no reason code and at least
     * one invoice.
     */
    public boolean canViewInvoiceSignature(OverviewTableObject overviewTableObj) {
        return (overviewTableObj.getSt().getStatus() == 0
                || overviewTableObj.getSt().getStatus() == 3)
                && overviewTableObj.getReasonCode() == null
                && overviewTableObj.getSt().getNoOfInvoices() >= 1;
    }

    /**
     * Only the first selected row counts; returns null when the selection is empty.
     */
    private OverviewTableObject getSelectedObject() {
        OverviewTableObject selectedObj = null;
        List<OverviewTableObject> selectedObjects = this.form.getSelectedObjects();
        if (ABSCollectionsUtils.isNotEmpty(selectedObjects)) {
            selectedObj = selectedObjects.get(0);
        }
        return selectedObj;
    }

    private Stop getSelectedStop() {
        OverviewTableObject selectedObj = getSelectedObject();
        return selectedObj != null ? selectedObj.getSt() : null;
    }

    private void fillStopsTableObject(List<OverviewTableObject> gridData, Stop e) {
        OverviewTableObject obj = new OverviewTableObject(e);
        this.fillOverviewTableObj(e, obj);
        gridData.add(obj);
    }

    /**
     * Derives the grid's display values from a stop. Amounts add the COD and charge parts, e.g. a
     * prebilled COD of 40 plus charge of 60 shows 100, and adjustments are plus minus minus, e.g.
     * 25 - 10 = 15.
     */
    private void fillOverviewTableObj(Stop e, OverviewTableObject obj) {
        obj.setVisitStatus(this.form.getStopVisitStatus(e));
        obj.setPreBillAmount(e.getPrebilledAmountCOD() + e.getPrebilledAmountCharge());
        obj.setTotalAdjustments(e.getTotalPlusAdjustments() - e.getTotalMinusAdjustments());
        obj.setTotalAmount(e.getTotalAmountCOD() + e.getTotalAmountCharge());

        // Reason code, delivery point and visit address are optional on a stop, so their columns
        // stay unset when the value is missing.
        if (e.getReasonCode() != null) {
            obj.setReasonCode(e.getReasonCode().getDescription());
        }

        if (e.getDeliveryPoint() != null) {
            obj.setDeliveryPointCode(e.getDeliveryPoint().getCode());
            obj.setDeliveryPointDesc(e.getDeliveryPoint().getDescription());
        }

        obj.setStopType(this.form.getStopType(e.getStopType()));
        obj.setPaymentMethod(this.form.getPaymentMethod(e.getCustomer().getPaymentMethod()));
        obj.setContractEndDate(e.getCustomer().getContractEndDate());
        obj.setStopStatus(this.form.getStopStatus(e.getStatus()));
        obj.setChargeDeliveryFee(this.form.getChargeDeliveryFee(e.getDeliveryFee()));

        if (e.getCustomer().getVisitAddress() != null) {
            obj.setVisitAddressStreet(e.getCustomer().getVisitAddress().getStreet());
            obj.setVisitAddressStreet2(e.getCustomer().getVisitAddress().getStreet2());
            obj.setVisitAddressCity(e.getCustomer().getVisitAddress().getCity());
            obj.setVisitAddressZipCode(e.getCustomer().getVisitAddress().getZipCode());
            obj.setVisitAddressState(e.getCustomer().getVisitAddress().getState());
        }

        obj.setTotalAmountUndelivered(e.getTotalAmountUndeliveredCOD() + e.getTotalAmountUndeliveredCharge());
        obj.setPurchaseOrder(this.form.getStopPurchaseOrder(e));
    }

    /**
     * Settling is allowed only from settlement status 1, 2 or 5; any other status stops it.
     */
    private static boolean checkSettlementStatus(RouteControl currentRouteControl) {
        return currentRouteControl.getSettlementstatus() == 1 ||
                currentRouteControl.getSettlementstatus() == 2 ||
                currentRouteControl.getSettlementstatus() == 5;
    }

    /**
     * The route counts as uploaded when its PocketPC status is 2, or regardless of that status
     * when INVOICELINEADJNORARULE is 1.
     */
    private boolean isRAUploaded(RouteControl currentRouteControl) {
        return currentRouteControl.getPocketPCStatus() == 2 ||
                this.ssINVOICELINEADJNORARULE == 1;
    }

    /**
     * Without the tax module this check always passes. Otherwise the extra info is reloaded from
     * the server when it is missing or its batch distribution status is 0. A reload failure fails
     * the check.
     */
    private boolean isPossibleToCompleteTheRouteForVertex(RouteControl currentRouteControl) {
        if (!this.hasVertexTax) {
            return true;
        }
        if (currentRouteControl.getRouteControlExtraInfo() == null
                || currentRouteControl.getRouteControlExtraInfo().getBatchControlForDistributionStatus() == 0) {
            RouteControlExtraInfo rci = new RouteControlExtraInfo();
            try {
                rci = (RouteControlExtraInfo) Utils.getProxy().getBillingMgr()
                        .genericLoad(currentRouteControl.getID(), rci.getClass());
            } catch (ServerArchipelException e) {
                return false;
            }
            currentRouteControl.setRouteControlExtraInfo(rci);
        }

        // Passes only when the tax status is not 5, the batch distribution status is 0, the
        // PocketPC status is not 1, and the server reports no invoices with failed tax.
        return currentRouteControl.getRouteControlExtraInfo() != null &&
                currentRouteControl.getRouteControlExtraInfo().getTaxStatus() != 5 &&
                currentRouteControl.getRouteControlExtraInfo().getBatchControlForDistributionStatus() == 0 &&
                currentRouteControl.getPocketPCStatus() != 1 &&
                !areThereAnyInvoicesWithFailedTax(currentRouteControl);
    }

    /**
     * Wraps the single route control in a list for the server call; if the call fails the error is
     * reported and the result is false, which counts as no failed tax.
     */
    private static boolean areThereAnyInvoicesWithFailedTax(RouteControl currentRouteControl) {
        List<RouteControl> routeControls = new ArrayList<>();
        routeControls.add(currentRouteControl);
        try {
            return Utils.getProxy().getBillingMgr().areThereAnyInvoicesForRouteControlsWithFailedTax(routeControls);
        } catch (ServerArchipelException e) {
            ExceptionHandler.handleException("", e);
        }
        return false;
    }

    /**
     * Refreshing the tab counts and making sure the extra info is loaded must come before
     * arePendingActions, which reads both.
     */
    private String checkPendingActionsBeforeSettle(RouteControl currentRouteControl) {
        RouteCheckInUtils.refreshCounts(this.conversationBean);
        // update route control extra info
        updateRouteControlExtraInfo(currentRouteControl);

        // check pending actions, if any, return the areas
        return arePendingActions(currentRouteControl);
    }

    /**
     * Returns false when it finds a tab marked reviewed that still has pending items. In that case
     * it clears the flag, both on the local extra info and in the database, so the user has to
     * review that tab again.
     */
    private boolean checkAndEnableReviewButtonIfCountExists(RouteControl currentRouteControl) {
        boolean noCount = true;

        try {
            // if there are pending actions but the tab is marked as reviewed then reset the review flag in the database
            if (this.hasUNFCUSTOM && this.ssINVOICELINEADJAPPROVERULE != 0 &&
                    RouteCheckInUtils.getCountForInvoiceAdjustmentsTab(this.conversationBean) > 0
                    && currentRouteControl.getRouteControlExtraInfo().isInvoiceAdjustmentReview()) {
                noCount = false;
                currentRouteControl.getRouteControlExtraInfo().setInvoiceAdjustmentReview(false);
                Utils.getProxy().getBillingMgr().markRouteControlExtraInfoFieldReviewed(
                        DTORouteCheckInReviewStatus.ReviewCategory.INVOICEADJUSTMENTREVIEW,
                        currentRouteControl.getID(), false);
            }
            if (this.hasUNFCUSTOM &&
                    RouteCheckInUtils.getCountForOrdersTab(this.conversationBean) > 0
                    && currentRouteControl.getRouteControlExtraInfo().isWearerMaintenanceReview()) {
                noCount = false;
                currentRouteControl.getRouteControlExtraInfo().setWearerMaintenanceReview(false);
                Utils.getProxy().getBillingMgr().markRouteControlExtraInfoFieldReviewed(
                        DTORouteCheckInReviewStatus.ReviewCategory.WEARERMAINTENANCEREVIEW,
                        currentRouteControl.getID(), false);
            }
        } catch (ServerArchipelException ex) {
            // After a server failure the method still returns whatever it had found so far, so a
            // reset done before the failure still blocks settling.
            ExceptionHandler.handleException("", ex);
        }
        return noCount;
    }

    /**
     * Has the server check, and update, undeliverable stops whose chosen new route is wrong. The
     * matching grid rows lose their manual route choice so the grid matches. Returns null when the
     * server call fails, which canSettleRoute treats as no such stops.
     */
    private List<DTOUndeliverableInfo> checkAndUpdateUndeliverableStopsWithWrongNewRoute(RouteControl currentRouteControl) {
        List<DTOUndeliverableInfo> undeliverableWithWrongNewRoute = null;

        try {
            undeliverableWithWrongNewRoute = Utils.getProxy().getBillingMgr()
                    .checkAndUpdateUndeliverableStopsWithWrongNewRoute(currentRouteControl.getID());

            if (ABSCollectionsUtils.isNotEmpty(undeliverableWithWrongNewRoute)) {
                List<Long> idsWithWrongNewRoute =
                        DTOUndeliverableInfo.extractStopIdsWithWrongNewRoute(undeliverableWithWrongNewRoute);

                List<OverviewTableObject> objectsList = this.form.getObjectsList();
                objectsList.stream()
                        .filter(tableObj -> idsWithWrongNewRoute.contains(tableObj.getSt().getID()))
                        .forEach(tableObj ->
                                tableObj.getSt().setManualRouteSelectedInRouteCheckInForUndeliveredStop(null));
            }
        } catch (ServerArchipelException ex) {
            ExceptionHandler.handleException("", ex);
        }

        return undeliverableWithWrongNewRoute;
    }

    /**
     * Lists the tabs that still need work as one string. The Start My Day part opens with a line
     * break and each other tab is joined with " - ". For example, an unreviewed Start My Day plus
     * pending soil counts gives a line break, the Start My Day title, " - " and the Soil Counts
     * title.
     */
    private String arePendingActions(RouteControl currentRouteControl) {
        String response = StopsController.NO_PENDING_ACTIONS;

        try {
            if (this.hasUNFCUSTOM && !RouteCheckInUtils.isStartMyDayReviewed(this.conversationBean)) {
                response += "\n" + UtilResources.translate("WebClientX_RouteCheckIn_Res",
                        "routeCheckInDetails.tab.StartMyDay");
            }
            boolean hasInvoiceAdjustmentsPending;
            // With approve rule 0, invoice adjustments are pending only under UNFCUSTOM with a
            // positive count. With any other rule, a positive count is enough, and under UNFCUSTOM
            // an unreviewed tab also counts.
            if (this.ssINVOICELINEADJAPPROVERULE == 0) {
                hasInvoiceAdjustmentsPending = this.hasUNFCUSTOM &&
                        RouteCheckInUtils.getCountForInvoiceAdjustmentsTab(this.conversationBean) > 0;
            } else {
                hasInvoiceAdjustmentsPending =
                        RouteCheckInUtils.getCountForInvoiceAdjustmentsTab(this.conversationBean) > 0
                                || (this.hasUNFCUSTOM &&
                                !currentRouteControl.getRouteControlExtraInfo().isInvoiceAdjustmentReview());
            }
            if (hasInvoiceAdjustmentsPending) {
                response += " - " +
                        UtilResources.translate("WebClientX_RouteCheckIn_Res", "routeCheckInDetails.tab.InvoiceAdjustments");
            }
            if (this.hasUNFCUSTOM && hasWebRCISoilCount &&
                    RouteCheckInUtils.getCountForSoilCountsTab(this.conversationBean) > 0) {
                response += " - " +
                        UtilResources.translate("WebClientX_RouteCheckIn_Res", "routeCheckInDetails.tab.SoilCounts");
            }
            if (this.hasUNFCUSTOM && hasWebRCIARDebt &&
                    RouteCheckInUtils.getCountForAccountsReceivable(this.conversationBean) > 0) {
                response += " - " +
                        UtilResources.translate("WebClientX_RouteCheckIn_Res", "routeCheckInDetails.tab.AccountsReceivable");
            }
            // Wearer maintenance is pending on a positive orders count, whatever the modules, or
            // under UNFCUSTOM when the tab is not marked reviewed.
            if (RouteCheckInUtils.getCountForOrdersTab(this.conversationBean) > 0
                    || (this.hasUNFCUSTOM
                    && !currentRouteControl.getRouteControlExtraInfo().isWearerMaintenanceReview())) {
                response += " - " +
                        UtilResources.translate("WebClientX_RouteCheckIn_Res", "routeCheckInDetails.tab.WearerMaintenance");
            }
            if (RouteCheckInUtils.getCountForContractAdjustmentsTab(this.conversationBean) > 0) {
                response += " - " +
                        UtilResources.translate("WebClientX_RouteCheckIn_Res", "routeCheckInDetails.tab.ContractAdjustments");
            }
            if (this.hasUNFCUSTOM && hasWebRCIContacts &&
                    !currentRouteControl.getRouteControlExtraInfo().isContactsReview()) {
                response += " - " + UtilResources.translate("WebClientX_RouteCheckIn_Res", "contactsTab.title");
            }
            if (this.hasUNFCUSTOM && hasWebRCIWebOrderApproval &&
                    RouteCheckInUtils.getCountForWebOrdersTab(this.conversationBean) > 0) {
                response += " - " + UtilResources.translate("WebClientX_RouteCheckIn_Res", "webOrdersTab.title");
            }
            if (RouteCheckInUtils.getCountForServiceTab(this.conversationBean) > 0) {
                // The service tab title key depends on the AUSCUSTOM module.
                String msgKey = Utils.getProxy().hasModule(ABSModules.AUSCUSTOM) ?
                        "serviceTab.titleAUS" : "serviceTab.title";
                response += " - " + UtilResources.translate("WebClientX_RouteCheckIn_Res", msgKey);
            }
            if (RouteCheckInUtils.getCountForOverviewTab(this.conversationBean) > 0) {
                response += " - " + UtilResources.translate("WebClientX_RouteCheckIn_Res", "routeCheckInDetails.tab.Overview");
            }
        } catch (Exception ex) {
            /**
             * Cannot show pending actions.
             */
            ExceptionHandler.handleException("", ex);
        }

        // After an exception the text holds only the tabs added before the failure.
        return response;
    }

    /**
     * Turns a log line into a PrimeFaces logger script: priority 1 info, 2 warn, 3 error. Any
     * other priority yields an empty script, so that line is not shown.
     */
    public String getLogPriority(int priority, String message) {
        String result = "";
        // escape characters that would break out of the JavaScript string literal
        String msg = message.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\r", " ").replace("\n", " ")
                .replaceAll("\\(", " ").replaceAll("\\)", " ");
        switch (priority) {
            case 1:
                result = "PrimeFaces.info('" + msg + "');";
                break;
            case 2:
                result = "PrimeFaces.warn('" + msg + "');";
                break;
            case 3:
                result = "PrimeFaces.error('" + msg + "');";
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Called with beforeConfirmationMsg true, it only runs the checks, which add their messages,
     * and settles nothing. Called with false, it settles once the checks pass and the next-route
     * preview condition is met.
     */
    public void settleRoute(boolean beforeConfirmationMsg) {
        if (!this.canSettleRoute()) {
            return;
        }

        // When both next-route modules are on and the next route is not yet reviewed, the user is
        // sent to preview it instead of settling.
        if (!this.hasUNFCUSTOM || !this.hasWEBRCINEXTROUTEPREVIEW ||
                this.nextRouteReviewed) {
            RouteControl rc = RouteCheckInUtils.getCurrentRouteControl(this.conversationBean);
            if (rc != null && !beforeConfirmationMsg) {
                try {
                    // complete settlement and display settlement log
                    List<AbsLogProcessJobLine> absLogProcessJobLines = this.completeSettlementAndDisplayLog(rc);

                    // An empty log is not taken as success. With the tax module, a tax status
                    // other than 5 and a batch status of 0 end the method silently. Otherwise a
                    // settle-in-progress error is added and validation is marked failed.
                    if (absLogProcessJobLines.isEmpty()) {
                        if (this.hasVertexTax) {
                            updateRouteControlExtraInfo(rc);
                            if (rc.getRouteControlExtraInfo().getTaxStatus() != 5
                                    && rc.getRouteControlExtraInfo().getBatchControlForDistributionStatus() == 0) {
                                return;
                            }
                        }

                        Utils.addGeneralErrorMessage("WebClientX_RouteCheckIn_Res",
                                "routeCheckIn.Route.Settle.In.Progress");
                        FacesContext.getCurrentInstance().validationFailed();
                    }

                    // check again settlement status
                    int setSettlementstatus =
                            Utils.getProxy().getBillingMgr().getRouteControlSettlementstatus(rc.getID());


                    // Statuses 3 and 4 mean settled. The form then gets the per-category error
                    // summary, the local route control is updated, the button is disabled and the
                    // grid reloaded.
                    if (isRouteSettled(setSettlementstatus)) {
                        this.form.setRouteTransCategWithCustNumbersWithErrors(
                                this.getRouteTransCategWithCustomerNumbersStrings(rc.getID())
                        );


                        rc.setSettlementstatus(setSettlementstatus);
                        this.form.setSettleButtonEnabled(false);
                        this.loadTableRecords();
                    }
                } catch (ServerArchipelException e) {
                    // This exception subtype means the page data is out of date, so the grid and
                    // tab counts are reloaded before the error message is added.
                    if (e instanceof SettlementNeedRefreshPageException) {
                        this.loadTableRecords();
                        RouteCheckInUtils.refreshCounts(this.conversationBean);
                    }
                    this.handleServerArchipelException(rc, e);
                } catch (Exception e) {
                    handleSettlementErrorMsg("routeCheckIn.Route.Failed.To.Settle");
                    ExceptionHandler.handleException(e.getMessage(), e);
                }
            }
        } else {
            // go to Overview of next delivery route
            this.goToPreviewRoute();
        }
    }

    /**
     * Builds one line per route transaction category, such as the Invoice Adjustments title, ": "
     * and the customer numbers formatted by getStringForInClause. Returns null when the server
     * reports no categories.
     */
    private List<String> getRouteTransCategWithCustomerNumbersStrings(long rcId)
            throws ServerArchipelException {
        Map<Integer, List<Long>> custNbByRtCateg = Utils.getProxy().getBillingMgr()
                .getCustomerNumbersByRouteTransactionCategory(rcId);
        if (ABSCollectionsUtils.isEmpty(custNbByRtCateg)) {
            return null;
        }

        List<String> customerNumbersByRouteTransactionCategory = new ArrayList<>();
        custNbByRtCateg.forEach(
                (rtCateg, custNbs) ->
                        customerNumbersByRouteTransactionCategory.add(
                                getTabNameByRtCategId(rtCateg) +
                                        ": " +
                                        ABSStringUtils.getStringForInClause(custNbs)
                        )
        );
        return customerNumbersByRouteTransactionCategory;
    }

    /**
     * Only categories 1, 2 and 4 map to a tab title; any other ID gives an empty name, so its line
     * starts with ": ".
     */
    private String getTabNameByRtCategId(int rtCategId) {
        switch (rtCategId) {
            case 1:
                return UtilResources.translate("WebClientX_RouteCheckIn_Res",
                        "routeCheckInDetails.tab.InvoiceAdjustments");

            case 2:
                return UtilResources.translate("WebClientX_RouteCheckIn_Res",
                        "routeCheckInDetails.tab.WearerMaintenance");

            case 4:
                return UtilResources.translate("WebClientX_RouteCheckIn_Res",
                        "routeCheckInDetails.tab.ContractAdjustments");

            default:
                return "";
        }
    }

    /**
     * A server message equal to the ROUTE_CONTROL_SETTLED type means someone else already settled
     * the route. The local status becomes 3, which isRouteSettled(int) treats as settled, and the
     * button is disabled.
     */
    private void handleServerArchipelException(RouteControl rc, ServerArchipelException e) {
        if (ExceptionTypeEnum.ROUTE_CONTROL_SETTLED.getType().equals(e.getMessage())) {
            handleSettlementErrorMsg("routeCheckIn.RouteControl.Settle.Completed");
            rc.setSettlementstatus(3);
            this.form.setSettleButtonEnabled(false);
        } else {
            handleSettlementErrorMsg("routeCheckIn.Route.Failed.To.Settle");
        }
    }

    /**
     * Queries customers and invoices that lack a purchase order, but only blocks settling when the
     * tax module is on. One entry names both the customer and the invoice. Several entries list
     * only the customers, e.g. customers 101 and 205 become "101, 205".
     */
    private boolean checksPONeeded(RouteControl rc) throws ServerArchipelException {
        List<DTONumber> customersAndInvoicesPORequired = Utils.getProxy().getBillingMgr()
                .getInvoiceNumberLinkedToCustomerForMissingPO(rc);

        if (customersAndInvoicesPORequired.isEmpty() || !this.hasVertexTax) {
            return false;
        }

        if (customersAndInvoicesPORequired.size() == 1) {
            long customerNumber = customersAndInvoicesPORequired.get(0).getID();
            long invoiceNumber = customersAndInvoicesPORequired.get(0).getNumber();
            Utils.addFormattedErrorMessage("WebClientX_RouteCheckIn_Res",
                    "routeCheckIn.Route.Settle.PONeeded", null,
                    Long.toString(customerNumber), Long.toString(invoiceNumber)
            );
        } else {
            String customers = customersAndInvoicesPORequired.stream().
                    map(entry -> Long.toString(entry.getID())).
                    collect(Collectors.joining(", "));
            Utils.addFormattedErrorMessage("WebClientX_RouteCheckIn_Res",
                    "routeCheckIn.Route.Settle.PONeeded.multiple", null, customers
            );
        }

        FacesContext.getCurrentInstance().validationFailed();
        return true;
    }

    /**
     * Runs every check even after one fails, so the user sees all blocking messages at once. Each
     * failing check adds its own message and marks validation failed. Returns false when there is
     * no current route control.
     */
    public boolean canSettleRoute() {
        RouteControl rc = RouteCheckInUtils.getCurrentRouteControl(this.conversationBean);
        if (rc == null) {
            return false;
        }
        boolean isOkToSettle = true;

        if (!checkSettlementStatus(rc)) {
            isOkToSettle = handleSettlementErrorMsg("routeCheckIn.Route.Settled");
        }

        if (!this.isRAUploaded(rc)) {
            isOkToSettle = handleSettlementErrorMsg("routeCheckIn.Route.SettledNotUploaded");
        }

        // pending actions refers to tab pending calculation
        String msgPendingAction = checkPendingActionsBeforeSettle(rc);
        if (!StopsController.NO_PENDING_ACTIONS.equals(msgPendingAction)) {
            Utils.addErrorMessage("WebClientX_RouteCheckIn_Res",
                    "routeCheckIn.Route.PendingActions.ErrorTabs", null, msgPendingAction);
            FacesContext.getCurrentInstance().validationFailed();
            isOkToSettle = false;
        }

        // refresh route in case counts exists
        if (!this.checkAndEnableReviewButtonIfCountExists(rc)) {
            isOkToSettle = handleSettlementErrorMsg("routeCheckIn.Route.PendingActions.RefreshRoute");
        }

        if (!this.isPossibleToCompleteTheRouteForVertex(rc)) {
            isOkToSettle = handleSettlementErrorMsg("routeCheckIn.Route.failedTax");
        }

        List<DTOUndeliverableInfo> undeliverableStopsWithWrongNewRoute =
                this.checkAndUpdateUndeliverableStopsWithWrongNewRoute(rc);
        if (ABSCollectionsUtils.isNotEmpty(undeliverableStopsWithWrongNewRoute)) {
            Utils.addErrorMessage("WebClientX_RouteCheckIn_Res",
                    "routeCheckIn.Route.UndeliverableStopsWithWrongNewRoute", null,
                    DTOUndeliverableInfo.getUndeliverableStopNbForErrorMsg(undeliverableStopsWithWrongNewRoute));
            FacesContext.getCurrentInstance().validationFailed();
            isOkToSettle = false;
        }

        try {
            if (checksPONeeded(rc)) {
                isOkToSettle = false;
            }
        } catch (ServerArchipelException e) {
            // A purchase-order lookup failure is reported like a settlement failure and blocks
            // settling.
            handleServerArchipelException(rc, e);

            isOkToSettle = false;
        }
        return isOkToSettle;
    }

    /**
     * Always returns false, so callers can assign its result straight to the settle flag.
     */
    private static boolean handleSettlementErrorMsg(String messageKey) {
        Utils.addGeneralErrorMessage("WebClientX_RouteCheckIn_Res", messageKey);
        FacesContext.getCurrentInstance().validationFailed();
        return false;
    }

    private List<AbsLogProcessJobLine> completeSettlementAndDisplayLog(RouteControl rc)
            throws ServerArchipelException {
        // Asks the server to settle this route control under the "Settlement" label and shows the
        // returned log lines right away.
        List<AbsLogProcessJobLine> absLogProcessJobLines = Utils.getProxy().getBillingMgr().completeSettlementForWebX(
                rc.getID(), "Settlement");
        this.displaySettlementLog(absLogProcessJobLines);
        return absLogProcessJobLines;
    }

    /**
     * Marks the log as shown, opens the PrimeFaces client logger and sends each line as its own
     * script. An empty list shows a single warning instead.
     */
    private void displaySettlementLog(List<AbsLogProcessJobLine> absLogProcessJobLines) {
        this.setLog(true);
        this.setButtonCloseLog(true);
        PrimeFaces.current().executeScript("PrimeFaces.logger.show();");
        if (!absLogProcessJobLines.isEmpty()) {
            absLogProcessJobLines.forEach(absLogProcessJobLine ->
                    PrimeFaces.current().executeScript(
                            this.getLogPriority(absLogProcessJobLine.getPriority(), absLogProcessJobLine.getMessage())
                    )
            );
        } else {
            String message = "There was a problem retrieving the log!";
            PrimeFaces.current().executeScript("PrimeFaces.warn('" + message + "');");
        }
    }

    /**
     * Loads the extra info only when the route control has none. If the load fails, an error is
     * added and the route control is still given the freshly built, unloaded instance.
     */
    private static void updateRouteControlExtraInfo(RouteControl rc) {
        if (rc.getRouteControlExtraInfo() != null) {
            return;
        }
        RouteControlExtraInfo rci = new RouteControlExtraInfo();
        try {
            rci = (RouteControlExtraInfo) Utils.getProxy().getBillingMgr().genericLoad(
                    rc.getID(), rci.getClass());
        } catch (ServerArchipelException e) {
            Utils.addGeneralErrorMessage("WebClientX_RouteCheckIn_Res",
                    "routeCheckIn.Route.Settle.In.Progress");
        }
        rc.setRouteControlExtraInfo(rci);
    }

    /**
     * Finds the route control that follows this one for the same route code and stores it as
     * previewObject. It then redirects to the preview overview on tab index 1 while keeping the
     * conversation. When no next route exists, nothing happens.
     */
    private void goToPreviewRoute() {
        RouteControl currenctRc = RouteCheckInUtils.getCurrentRouteControl(this.conversationBean);
        RouteControl nextDeliveryRoute = null;
        try {
            nextDeliveryRoute = getNextDeliveryRoute(currenctRc);

            if (nextDeliveryRoute != null) {
                this.conversationBean.set(RouteCheckInForm.class,
                        "previewObject", new RouteCheckinTableObject(nextDeliveryRoute));
                Map<String, String> params = new HashMap<>();
                params.put("tabIndexID", String.valueOf(1));
                UtilNavigation.navigateToPageRedirectWithCIDAndParams(
                        WebXPage.ROUTE_CHECK_IN_DETAILS_OVERVIEW_PREVIEW.getNameRedirect(),
                        this.conversationBean.getConversation().getId(), params);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    private static RouteControl getNextDeliveryRoute(RouteControl currenctRc) throws ServerArchipelException {
        return Utils.getProxy().getBillingMgr().getNextRouteControlByCode(
                currenctRc.getRoute().getRouteCode(),
                ABSDateUtils.fromDateToLong(currenctRc.getDrivingDate()));
    }

    /**
     * Leaves the next-route preview: clears previewObject and records the next route as reviewed,
     * both on the server and on the local extra info. It then replaces currentObject and refreshes
     * the Start My Day review flag.
     */
    public void previousRoute() {
        this.conversationBean.set(RouteCheckInForm.class, "previewObject", null);

        RouteControl rc = ((RouteCheckinTableObject)
                this.conversationBean.get(RouteCheckInForm.class,
                        "currentObject")).getRc();
        try {
            Utils.getProxy().getBillingMgr().markRouteControlExtraInfoFieldReviewed(
                    DTORouteCheckInReviewStatus.ReviewCategory.NEXTROUTEREVIEW,
                    rc.getID(), true);
            rc.getRouteControlExtraInfo().setNextRoutePreview(true);
            this.conversationBean.set(RouteCheckInForm.class,
                    "currentObject", new RouteCheckinTableObject(rc));

            RouteControlAD dto = RouteCheckInUtils.getRouteControlADDTO(rc);
            RouteCheckInUtils.setStartMyDayReviewed(this.conversationBean, dto.isReview());

        } catch (ServerArchipelException e) {
            ExceptionHandler.handleException(e);
        }

        // Navigation back to the overview happens even when marking the review failed.
        Map<String, String> params = new HashMap<>();
        params.put("tabIndexID", String.valueOf(1));
        UtilNavigation.navigateToPageRedirectWithCIDAndParams(
                WebXPage.ROUTE_CHECK_IN_DETAILS_OVERVIEW.getNameRedirect(),
                this.conversationBean.getConversation().getId(), params);
    }

    public void redirectToRouteCheckIn() {
        UtilNavigation.navigateToPageRedirect(WebXPage.ROUTE_CHECK_IN);
    }

    public boolean hasContractPOModule() {
        return this.hasContractPO;
    }

    public boolean hasVertexTax() {
        return this.hasVertexTax;
    }

    /**
     * Route code columns show only with the ROUTESORTING module and ROUTECODECHECK set to 2.
     */
    public boolean isRouteCodeAndRouteStopCodeColumnsVisible() {
        return this.hasROUTESORTING && this.ssROUTECODECHECK == 2;
    }

    /**
     * True only with the contract PO module and SIMPLEINVOICEPO set to 0.
     */
    public boolean hasContractAndPurchaseOrderContractLevel() {
        return this.hasContractPO && this.ssSIMPLEINVOICEPO == 0;
    }

    /**
     * Selects the given row and passes its Stop to the move-invoice form through the conversation.
     */
    public void setConversationForChangeInvoice(OverviewTableObject stop) {
        List<OverviewTableObject> selectedStops = new ArrayList<>();
        selectedStops.add(stop);

        this.form.setSelectedObject(stop);

        if (!selectedStops.isEmpty()) {
            conversationBean.set(MoveInvoiceForm.class,
                    "currentObject", selectedStops.get(0).getSt());
        }
    }

    /**
     * Each time it is evaluated, it also stores the selected stop as the change-purchase-order
     * form's current object. Enabled only for contract purchase order types 0 and 3.
     */
    public boolean isChangePurchaseOrderBtnEnabled() {
        Stop currentStop = this.getSelectedStop();
        if (currentStop == null) {
            return false;
        }
        this.conversationBean.set(ChangePurchaseOrderForm.class,
                "currentObject", currentStop);
        return (currentStop.getCustomer().getContractPurchaseOrderType() == 0 ||
                currentStop.getCustomer().getContractPurchaseOrderType() == 3);
    }

    /**
     * Disabled once the route is settled; otherwise the selected stop must have status 0 or 3 and
     * pass the UNFCUSTOM rules.
     */
    public boolean isChangeVisitStatusBtnEnabled() {
        RouteControl rc = RouteCheckInUtils.getCurrentRouteControl(this.conversationBean);
        if (isRouteSettled(rc.getSettlementstatus())) {
            return false;
        }
        Stop currentStop = this.getSelectedStop();
        if (currentStop != null && (currentStop.getStatus() == 0 ||
                currentStop.getStatus() == 3)) {
            return extraRulesForUNFCUSTOM(currentStop);
        }
        return false;
    }

    /**
     * Without UNFCUSTOM nothing extra is required. With it, the approve rule must be 1 and the
     * stop must have an arrival time and no reason code. Every invoice must also be fully
     * credited: 3 invoices with 3 full credits passes, 3 with 2 does not.
     */
    private boolean extraRulesForUNFCUSTOM(Stop currentStop) {
        return !this.hasUNFCUSTOM || (this.ssINVOICELINEADJAPPROVERULE == 1
                && currentStop.getArrivalTime() != null
                && currentStop.getReasonCode() == null
                && currentStop.getNoOfInvoices() > 0
                && currentStop.getNoOfFullCreditTransactions() == currentStop.getNoOfInvoices());
    }

    /**
     * Prepares the dialog's controller before the script opens the dialog, so it shows the
     * selected stop. A blocked stop stops the dialog from opening.
     */
    public void openChangeVisitStatusDialog() {
        Stop currentStop = this.getSelectedStop();

        if (shouldBlockUndeliverable(currentStop)) return;

        this.conversationBean.set(ChangeVisitStatusForm.class,
                "currentObject", currentStop);
        this.changeVisitStatusController.initController();

        PrimeFaces.current().executeScript("PF('idChangeVisitStatusDialog').show();");
    }

    /**
     * Applies only with UNFCUSTOM and a positive MAXROUTEDAYSTOMOVEINVOICE. The server decides
     * using the route's driving date and the current plant. A failed call is reported and the stop
     * is left unblocked.
     */
    private boolean shouldBlockUndeliverable(Stop currentStop) {
        if (this.hasUNFCUSTOM && this.ssMAXROUTEDAYSTOMOVEINVOICE > 0) {
            RouteControl rc = RouteCheckInUtils.getCurrentRouteControl(this.conversationBean);
            boolean blockUndeliverable = false;
            try {
                blockUndeliverable = Utils.getProxy().getDeliveryMgr()
                        .shouldBlockUndeliverable(
                                currentStop, ABSDateUtils.fromDateToLong(rc.getDrivingDate()),
                                Utils.getCurrentPlantId()
                        );
            } catch (ServerArchipelException e) {
                ExceptionHandler.handleException(e);
            }
            if (blockUndeliverable) {
                // The message includes the configured day limit.
                Utils.addFormattedErrorMessage("WebClientX_RouteCheckIn_Res",
                        "changeVisitStatus.notAllowedDays", null, this.ssMAXROUTEDAYSTOMOVEINVOICE);
                FacesContext.getCurrentInstance().validationFailed();
                return true;
            }
        }
        return false;
    }

    public boolean isViewInvoiceSignatureBtnEnabled() {
        OverviewTableObject selectedObj = null;
        if (ABSCollectionsUtils.isNotEmpty(this.form.getSelectedObjects())) {
            selectedObj = this.form.getSelectedObjects().get(0);
        }
        if (selectedObj == null) {
            return false;
        }

        return canViewInvoiceSignature(selectedObj);
    }

    public void openViewInvoiceSignatureDialog() {
        OverviewTableObject selectedObj = this.getSelectedObject();
        this.conversationBean.set(ViewInvoiceSignatureForm.class,
                "currentObject", selectedObj);
        this.viewInvoiceSignatureController.initController();
    }

    /**
     * Stores the row's position in the signature list for the dialog's navigation; List.indexOf
     * gives -1 when the row is not in that list.
     */
    public void updateCurrentObjectForInvoiceSignature(OverviewTableObject selectedObj) {
        this.form.setSelectedObject(selectedObj);
        this.form.setCurrentObject(selectedObj);

        this.conversationBean.set(ViewInvoiceSignatureForm.class,
                "indexOfCurrentObject", this.form.getInvoiceWithSignatureList().indexOf(selectedObj));
        this.conversationBean.set(ViewInvoiceSignatureForm.class,
                "currentObject", selectedObj);
    }

    /**
     * Sends this tab's count, the undeliverable stops not yet moved, as the badge for tab index 1.
     */
    public void updateTabCount() {
        RouteCheckInUtils.updateTabCount(this.conversationBean, this.getTabCount(), 1);
    }

    private int getTabCount() {
        return (int) this.form.getCountOfUndeliverableStopsNotMoved();
    }

    public boolean isNextRouteReviewed() {
        return nextRouteReviewed;
    }

    public void setNextRouteReviewed(boolean nextRouteReviewed) {
        this.nextRouteReviewed = nextRouteReviewed;
    }

    public boolean isLog() {
        return log;
    }

    public void setLog(boolean log) {
        this.log = log;
    }

    public boolean isButtonCloseLogPresent() {
        return buttonCloseLog;
    }

    /**
     * Flips the close-log button's visibility each time it is called.
     */
    public void changeButtonCloseStatus() {
        this.buttonCloseLog = !this.buttonCloseLog;
    }

    public void setButtonCloseLog(boolean buttonCloseLog) {
        this.buttonCloseLog = buttonCloseLog;
    }

    public boolean isRouteSettled() {
        return RouteCheckInUtils.isRouteSettled(this.conversationBean);
    }

    /**
     * Settlement statuses 3 and 4 mean settled; checkSettlementStatus allows settling only from 1,
     * 2 or 5.
     */
    public boolean isRouteSettled(int settlementStatus) {
        return settlementStatus == 3
                || settlementStatus == 4;
    }

    /**
     * Always false without the UNFCUSTOM module.
     */
    public boolean isStartMyDayReviewed() {
        return this.hasUNFCUSTOM && RouteCheckInUtils.isStartMyDayReviewed(this.conversationBean);
    }
}
