/*
 * Drives the dialog that changes a stop's visit status, including an unable-to-deliver flag and a
 * reason code. Reason codes are loaded once when the view bean is built. With the UNF custom flag,
 * save first goes through the route transaction cancel dialog. Otherwise it calls the billing
 * manager, reloads the adjustment and stop tables and tab counts, and redirects to the overview
 * tab.
 */
package obvatia.x.controller.billing.routecheckin;

import obvatia.bl.garment.ReasonCode;
import obvatia.util.SelectionCriteria;
import obvatia.x.controller.AbstractController;
import obvatia.x.helper.OverviewTableObject;
import obvatia.x.menu.WebXPage;
import obvatia.x.model.billing.routecheckin.ChangeVisitStatusForm;
import obvatia.x.util.ExceptionHandler;
import obvatia.x.util.Utils;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.List;

@Named
@ViewScoped
public class ChangeVisitStatusController extends AbstractController<OverviewTableObject, ChangeVisitStatusForm> {

    @Inject
    ChangeVisitStatusForm form;

    @Inject
    private InvoiceAdjustmentsController invoiceAdjustmentsController;

    @Inject
    private OrdersTabController ordersTabController;

    @Inject
    private StopsController stopsController;

    @Inject
    private RouteCheckInDetailsController routeCheckInDetailsController;

    @Inject
    private RouteTransactionCancelController routeTransactionCancelController;

    @PostConstruct
    public void postConstruct() {
        loadReasonCodes();
    }

    public void initController() {
        // Base init runs here rather than at construction, so this must be called before the form
        // is used.
        super.init();
        form.initForm();
    }

    @Override
    public ChangeVisitStatusForm getForm() {
        return form;
    }

    @Override
    public void setForm(ChangeVisitStatusForm form) {
        this.form = form;
    }

    public void loadReasonCodes() {
        try {
            SelectionCriteria sc = new SelectionCriteria();
            // The query limits reason codes by their invoiceAdjustment property; each description
            // is replaced with its text in the current user language.
            sc.addCondition("invoiceAdjustment", 1, 1, 9);

            List<ReasonCode> reasonCodeList = Utils.getProxy().getBillingMgr().genericGetAll(sc, ReasonCode.class);
            reasonCodeList.forEach(rc -> rc.setDescription(rc.getDescription(Utils.getProxy().getUserSession().getCurrentLanguage()).getDescription()));
            form.setLstReasonCodesVisitStatus(reasonCodeList);
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex.getMessage(), ex);
        }
    }

    public String save() {
        if (hasUNFCustom()) {
            openRTCancelDialog();
            // Returning an empty string keeps the page in place while the cancel dialog decides.
            return "";
        }
        return changeVisitStatusForStopProcess(false);
    }

    public void openRTCancelDialog() {
        // When the form shows no cancel dialog, the status change runs at once without rejecting
        // wearer maintenance.
        if (!form.showRouteTransactionCancelDialog()) {
            changeVisitStatusForStopProcess(false);
        }
    }

    /**
     * The flag goes to the server and, with UNF custom, triggers the orders tab count refresh. On
     * any exception the error is handled and an empty outcome keeps the page.
     */
    public String changeVisitStatusForStopProcess(boolean rejectRTWearerMaintenance) {
        try {
            Utils.getProxy().getBillingMgr().changeVisitStatusForStop(form.getCurrentStop(),
                    form.isUnableToDeliver(), form.getReasonCode(), form.getCurrentStop().getRouteControl().getID(),
                    rejectRTWearerMaintenance);
            invoiceAdjustmentsController.loadTableRecords();
            stopsController.loadTableRecords();
            if (hasUNFCustom() && rejectRTWearerMaintenance) {
                ordersTabController.updateTabCount();
            }
            stopsController.updateTabCount();
            return goToOverviewTab();
        } catch (Exception e) {
            ExceptionHandler.handleException(e.getMessage(), e);
        }
        return "";
    }

    private boolean hasUNFCustom() {
        return invoiceAdjustmentsController.hasUNFCustom();
    }

    protected String goToOverviewTab() {
        // The tab index is added to the redirect so the overview reopens on the current tab.
        return WebXPage.ROUTE_CHECK_IN_DETAILS_OVERVIEW.getNameRedirect()
                + "&tabIndexID=" + routeCheckInDetailsController.getTabIndex();
    }

    public void discard() {
        form.initForm();
    }

    public List<ReasonCode> getReasonCodeList() {
        return form.getLstReasonCodesVisitStatus();
    }
}
