/*
 * Backs the orders tab of route check-in as a view-scoped JSF controller. On construction it reads
 * a module flag and a system setting, loads reason codes, and then fetches the current route's
 * order transactions, wrapping each one as a table row with localized descriptions, gender, locker
 * and user names. Edits collect in the form's changed-row set. Saving sends those transactions to
 * the billing manager, refreshes the tab badge count, then discards local state and reloads from
 * the server. The route control comes from the conversation bean, and both save and the review
 * toggle only proceed while settlement has not started.
 */
package obvatia.x.controller.billing.routecheckin;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.garment.WearerEmployment;
import obvatia.dto.delivery.DTORouteCheckInReviewStatus;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import obvatia.x.controller.AbstractController;
import obvatia.x.helper.OrdersTableObject;
import obvatia.x.helper.RouteCheckinTableObject;
import obvatia.x.model.billing.RouteCheckInForm;
import obvatia.x.model.billing.routecheckin.ContractAdjustmentsHelper;
import obvatia.x.model.billing.routecheckin.OrdersTabForm;
import obvatia.x.util.ExceptionHandler;
import obvatia.x.util.UtilResources;
import obvatia.x.util.Utils;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Named and view-scoped, so the view resolves this bean by name and one instance, with its loaded
 * rows and cached flags, lives while the user stays on the view.
 */
@Named
@ViewScoped
public class OrdersTabController extends AbstractController<OrdersTableObject, OrdersTabForm> {

    /**
     * Holds the row list, the changed-row set, the reviewed flag and the bulk approval status that
     * the methods below read and reset.
     */
    @Inject
    private OrdersTabForm form;

    @Inject
    private ContractAdjustmentsHelper contractAdjustmentsHelper;

    /**
     * Read once at construction; only the value 1 lets isQuantityEditable return true.
     */
    private int ssALLOWGARMNTQTYCHANGEINRCI;
    /**
     * Only read and written through its getter and setter here.
     */
    private RouteTransaction selectedOrder;
    /**
     * Cached module flag; loadTableRecords uses it to decide whether to copy the reviewed flag
     * into the form.
     */
    private boolean hasUNFCustom;

    /**
     * Order matters: the module flag must be loaded before loadTableRecords, which checks
     * hasUNFCustom.
     */
    @PostConstruct
    public void postConstruct() {
        // load modules and system settings
        loadModulesAndSystemSettings();

        // load reason codes list
        loadReasonCodesList();

        // create and fill table list
        loadTableRecords();
    }

    public void loadTableRecords() {
        RouteControl rc = RouteCheckInUtils.getCurrentRouteControl(conversationBean);
        // Without a current route the method returns and leaves the form's existing rows
        // untouched.
        if (rc == null) {
            return;
        }

        // The reviewed flag is copied from the route's extra info only when the module is present.
        if (hasUNFCustom()) {
            form.setReviewed(rc.getRouteControlExtraInfo().isWearerMaintenanceReview());
        }

        SelectionCriteria conditions = buildSelectionCriteria(rc);
        try {
            // Any failure here or while building rows is logged, and the form keeps its previous
            // list, because setObjectsList is never reached.
            ArrayList<RouteTransaction> data = Utils.getProxy().getBillingMgr().getOrderTransactionsForCheckInScreen(conditions);
            List<OrdersTableObject> gridData = new ArrayList<>();
            // Rows are built in the order the server returns the transactions.
            data.forEach(e -> fillOrdersTabObjectList(gridData, e));
            form.setObjectsList(gridData);
        } catch (Exception ex) {
            logger.error(ex);
        }
    }

    /**
     * Each localized lookup is called twice, once to check for null and once to read it; a missing
     * translation gives an empty string rather than null. The wearer fields read the first
     * employment, so every transaction needs a wearer with at least one employment, otherwise the
     * exception reaches the catch in loadTableRecords.
     */
    private void fillOrdersTabObjectList(List<OrdersTableObject> gridData, RouteTransaction e) {
        OrdersTableObject obj = new OrdersTableObject(e);
        String routeTransDesc = "";
        if (e.getRouteTransactionType().getDescription(Utils.getProxy().getUserSession().getCurrentLanguage()) != null) {
            routeTransDesc = e.getRouteTransactionType().getDescription(Utils.getProxy().getUserSession().getCurrentLanguage()).getDescription();
        }
        obj.setTransactionTypeDesc(routeTransDesc);
        String productDesc = "";
        if (e.getPlpc().getProduct().getDescription(Utils.getProxy().getUserSession().getCurrentLanguage()) != null) {
            productDesc = e.getPlpc().getProduct().getDescription(Utils.getProxy().getUserSession().getCurrentLanguage()).getDescription();
        }
        obj.setProductCodeDesc(productDesc);
        String sizeDesc = "";
        if (e.getPlpc().getSizeDefinition().getDescription(Utils.getProxy().getUserSession().getCurrentLanguage()) != null) {
            sizeDesc = e.getPlpc().getSizeDefinition().getDescription(Utils.getProxy().getUserSession().getCurrentLanguage()).getDescription();
        }
        obj.setSizeDescription(sizeDesc);
        // The deviant grade shows only for a positive value, so 0.0 gives a blank cell while 1.5
        // shows the grade description.
        obj.setDeviantGrade(e.getDoubleValue3() > 0.0 ? e.getQualityGradeDesc() : "");
        // Delivery point code and description stay unset when the stop or its delivery point is
        // missing.
        if (e.getStop() != null && e.getStop().getDeliveryPoint() != null) {
            obj.setDelPointCode(e.getStop().getDeliveryPoint().getCode());
            obj.setDelPointDescription(e.getStop().getDeliveryPoint().getDescription());
        }

        String finMethDesc = "";
        if (e.getPlpc().getFinishingMethod().getDescription(Utils.getProxy().getUserSession().getCurrentLanguage()) != null) {
            finMethDesc = e.getPlpc().getFinishingMethod().getDescription(Utils.getProxy().getUserSession().getCurrentLanguage()).getDescription();
        }
        obj.setFinMethodDesc(finMethDesc);
        obj.setWearerGender(getGenderFromRouteTransaction(e));
        obj.setWearerBank(e.getWearer().getWearerEmployments().get(0).getLocker().getBank());
        obj.setWearerLocker(e.getWearer().getWearerEmployments().get(0).getLocker().getLocker());
        obj.setWearerInventoryRemark(form.getWearerInventoryRemark(e));
        // The emblem template is optional; without one, both emblem fields stay unset.
        if (e.getWearerInventory().getEmblemTemplate() != null) {
            obj.setEmblemTemplateCode(e.getWearerInventory().getEmblemTemplate().getCode());
            obj.setEmblemTemplateDesc(e.getWearerInventory().getEmblemTemplate().getDescription());
        }
        // Creation, approval and processing user IDs are each resolved to a name through the
        // proxy, one call per row.
        obj.setCreationSU(Utils.getProxy().getSysUserName(e.getCreationSystemUserID()));
        obj.setApprovalSU(Utils.getProxy().getSysUserName(e.getApprovedBySystemUserID()));
        obj.setProcessedSU(Utils.getProxy().getSysUserName(e.getProcessedBySystemUserID()));
        obj.setTransfer(form.getTransferValue(e));
        obj.setWearerFunctionDesc(e.getWearer().getWearerEmployments().get(0).getWearerFunction().getDescription());
        obj.setProcessStatusDesc(RouteCheckInUtils.getProcessStatus(obj.getRt()));
        gridData.add(obj);
    }

    private void loadReasonCodesList() {
        try {
            List<RouteTransactionType> data = Utils.getProxy().getBillingMgr().loadReasonCodesListForRouteTransactionOrdersAndGarmentScans();
            // An empty result leaves whatever list the form already holds.
            if (!data.isEmpty()) {
                form.setRouteTransactionTypeList(data);
            }
        } catch (Exception ex) {
            logger.error(ex);
        }
    }

    private void loadModulesAndSystemSettings() {
        // get if ABSModules.UNFCUSTOM is present
        hasUNFCustom = Utils.getProxy().hasModule(ABSModules.UNFCUSTOM);
        ssALLOWGARMNTQTYCHANGEINRCI = Utils.getProxy().getIntegerSettingValue("ALLOWGARMNTQTYCHANGEINRCI");
    }

    private SelectionCriteria buildSelectionCriteria(RouteControl rc) {
        SelectionCriteria conditions = new SelectionCriteria();
        // Filters by the current route's ID and passes false for calculatePLPCPrices; the 1 and 9
        // arguments are passed as they stand.
        conditions.addCondition("ROUTECONTROL_ID", 1, rc.getID(), 9);
        conditions.addCondition("calculatePLPCPrices", 1, false, 9);
        return conditions;
    }

    /**
     * GETTERS AND SETTERS
     */
    @Override
    public OrdersTabForm getForm() {
        return form;
    }

    @Override
    public void setForm(OrdersTabForm form) {
        this.form = form;
    }

    /**
     * A null transaction gives an empty string. A wearer with a positive ID uses the wearer's sex
     * letter; otherwise the numeric code on the transaction is used. For example, with no wearer
     * and code 2, the result is the NonBinary label.
     */
    public String getGenderFromRouteTransaction(RouteTransaction rt) {

        if (rt == null)
            return "";

        if (rt.getWearer() != null && rt.getWearer().getID() > 0) {
            return getGenderFromWearer(rt);
        } else {
            return getGenderFromRT(rt);
        }

    }

    private String getGenderFromRT(RouteTransaction rt) {

        // Codes 0 to 6 map to labels; any other value yields an empty string.
        if (rt.getNumberValue9() == 1) {
            return UtilResources.translate("WebClientX_General_Res", "Male");
        } else if (rt.getNumberValue9() == 0) {
            return UtilResources.translate("WebClientX_General_Res", "Female");
        } else if (rt.getNumberValue9() == 2) {
            return UtilResources.translate("WebClientX_General_Res", "NonBinary");
        } else if (rt.getNumberValue9() == 3) {
            return UtilResources.translate("WebClientX_General_Res", "Transgender");
        } else if (rt.getNumberValue9() == 4) {
            return UtilResources.translate("WebClientX_General_Res", "Intersex");
        } else if (rt.getNumberValue9() == 5) {
            return UtilResources.translate("WebClientX_General_Res", "LetMeSpecify");
        } else if (rt.getNumberValue9() == 6) {
            return UtilResources.translate("WebClientX_General_Res", "IPreferNotToSay");
        }

        return "";
    }

    private String getGenderFromWearer(RouteTransaction rt) {
        // Letters are matched exactly. 'S' returns the wearer's own gender text untranslated, and
        // any unlisted letter yields an empty string.
        if (rt.getWearer().getSex() == 'M') {
            return UtilResources.translate("WebClientX_General_Res", "Male");
        } else if (rt.getWearer().getSex() == 'F') {
            return UtilResources.translate("WebClientX_General_Res", "Female");
        } else if (rt.getWearer().getSex() == 'X') {
            return UtilResources.translate("WebClientX_General_Res", "NonBinary");
        } else if (rt.getWearer().getSex() == 'T') {
            return UtilResources.translate("WebClientX_General_Res", "Transgender");
        } else if (rt.getWearer().getSex() == 'I') {
            return UtilResources.translate("WebClientX_General_Res", "Intersex");
        } else if (rt.getWearer().getSex() == 'U') {
            return UtilResources.translate("WebClientX_General_Res", "IPreferNotToSay");
        } else if (rt.getWearer().getSex() == 'S') {
            return rt.getWearer().getMyGender();
        }
        return "";
    }

    /**
     * Clears the table and the changed flag and sets the bulk status back to 0, then reloads from
     * the server so the rows show stored state rather than unsaved edits.
     */
    public void discardChanges() {
        //reset and reload datatable
        form.resetDataTable();
        //reset values
        form.setValuesChanged(false);
        form.setStatusApprovedForAll(0);
        //reload table records from DB
        loadTableRecords();
    }

    public void saveRouteTransactions() {

        // validate route status
        RouteControl routeControl = this.getCurrentRouteControl();
        // The save stops silently when there is no current route or settlement has already
        // started.
        if (routeControl == null || !RouteCheckInUtils.isSettlementNotStarted(routeControl.getID(), null)) {
            return;
        }

        // Fetch current changes from form
        Set<OrdersTableObject> list = form.getChangedRowObjectSet();
        @SuppressWarnings("unchecked")
        ArrayList<RouteTransaction> routeTransactionsList = (ArrayList<RouteTransaction>) list.stream().map(p -> p.getRt()).collect(Collectors.toList());
        try {
            // send the new RT data to server
            Utils.getProxy().getBillingMgr().storeAllRouteTransactions(routeTransactionsList);
        } catch (ServerArchipelException ex) {
            // The error is reported, but execution goes on to refresh the count and discard
            // changes, so unsaved edits are dropped after a failed save too.
            ExceptionHandler.handleException(ex.getMessage(), ex);
        }
        // Update tab Count
        updateTabCount();

        // Discard all mutations done to form
        discardChanges();
    }

    public void updateTabCount() {
        // A null row list counts as 0; the constant 3 is passed through as given.
        RouteCheckInUtils.updateTabCount(conversationBean, form.getObjectsList() != null ? this.getTabCount() : 0, 3);
    }

    private int getTabCount() {
        // Counts rows whose approval status is 0; for example, five rows with two at status 0 give
        // a badge of 2.
        return (int) form.getObjectsList().stream().filter(rt -> rt.getRt().getApprovalStatus() == 0).count();
    }

    /**
     * Marks the form changed, then applies the chosen status only to rows whose type allows manual
     * approval and whose route is not processed; other rows keep their status and are not added to
     * the changed set.
     */
    public void statusChangedForAll() {
        form.setValuesChanged(true);
        int status = form.getStatusApprovedForAll();
        List<OrdersTableObject> list = getForm().getObjectsList();
        for (OrdersTableObject ordersObj : list) {
            // Check if transaction is allowed for manual approval and not yet processed.
            if (ordersObj.getRt().getRouteTransactionType().isApproveManually_YN() && !contractAdjustmentsHelper.isRouteProcessed(ordersObj.getRt())) {
                ordersObj.getRt().setApprovalStatus(status);
                // Add to changed objects
                form.updateChangedRowObjects(ordersObj);
            }
        }
    }

    /**
     * Checks if the quantity value can be edited. Checks: 1.ssALLOWGARMNTQTYCHANGEINRCI value, 2.the RouteTransaction type allows quantity
     * edit, 3.the RouteTransaction is not processed and 4.it is not yet approved
     *
     * @param routeTransaction
     * @return boolean value if can be editable or not
     */
    public boolean isQuantityEditable(RouteTransaction routeTransaction) {
        // A null transaction gives false. With the setting at 1, type 350 still gives false, and
        // an already approved row (status not 0) gives false.
        return ssALLOWGARMNTQTYCHANGEINRCI == 1 && routeTransaction != null && doesTransactionAllowQuantityEdit(routeTransaction.getRouteTransactionType().getID())
                && !contractAdjustmentsHelper.isRouteProcessed(routeTransaction) && routeTransaction.getApprovalStatus() == 0;
    }

    /**
     * Checks if the RouteTransaction type ID is the Wearer Transfer route transaction reason.
     *
     * @param routeTransactionType
     * @return boolean
     */
    public boolean isRouteTransactionTypeWearerTransfer(long routeTransactionType) {
        return routeTransactionType == 350;
    }

    /**
     * Checks if the RouteTransaction type ID allows quantity edit; wearer transfers do not.
     *
     * @param routeTransactionTypeID
     * @return boolean
     */
    public boolean doesTransactionAllowQuantityEdit(long routeTransactionTypeID) {
        // This is the negation of isRouteTransactionTypeWearerTransfer, so both methods depend on
        // the same ID.
        return routeTransactionTypeID != 350;
    }

    /**
     * Checks if the RouteTransaction type ID is the One Off Order
     *
     * @param routeTransactionType
     * @return boolean
     */
    public boolean isRouteTransactionTypeOneOffOrder(long routeTransactionType) {
        return routeTransactionType == 360L;
    }

    public RouteTransaction getSelectedOrder() {
        return selectedOrder;
    }

    public void setSelectedOrder(RouteTransaction selectedOrder) {
        this.selectedOrder = selectedOrder;
    }

    public boolean hasUNFCustom() {
        return hasUNFCustom;
    }

    public boolean isBtnReviewedDisabled() {
        // The button stays disabled while the orders tab count is above zero or the route is
        // settled.
        return RouteCheckInUtils.getCountForOrdersTab(conversationBean) > 0 || RouteCheckInUtils.isRouteSettled(conversationBean);
    }

    private RouteControl getCurrentRouteControl() {
        Object currentObject = getConversationBean().get(RouteCheckInForm.class, "currentObject");
        // A missing current object, or one that is not a route check-in row, gives null, which
        // save and review treat as no route.
        return (currentObject instanceof RouteCheckinTableObject) ? ((RouteCheckinTableObject) currentObject).getRc() : null;
    }

    public void markWearerMaintenanceReviewed() throws ServerArchipelException {
        // validate route status
        RouteControl routeControl = this.getCurrentRouteControl();
        if (routeControl == null || !RouteCheckInUtils.isSettlementNotStarted(routeControl.getID(), null)) {
            return;
        }

        // The form flag is flipped before the server call, and the in-memory route info is updated
        // only after the call returns; an exception from the server propagates to the caller.
        boolean reviewedStatus = !form.isReviewed();
        form.setReviewed(reviewedStatus);
        // Update route info
        Utils.getProxy().getBillingMgr().markRouteControlExtraInfoFieldReviewed(DTORouteCheckInReviewStatus.ReviewCategory.WEARERMAINTENANCEREVIEW, routeControl.getID(), reviewedStatus);
        routeControl.getRouteControlExtraInfo().setWearerMaintenanceReview(reviewedStatus);
    }

    public String getTruncatedText(String text, int maxNumberOfCharacters) {
        // Delegates to the shared route check-in helper so the view can call it through this bean.
        return RouteCheckInUtils.getTruncatedText(text, maxNumberOfCharacters);
    }

}
