/*
 * Backs the view-scoped add/modify dialog for invoice adjustments during route check-in, where
 * each adjustment is a route transaction. init reads two integer settings and takes the reviewed
 * flag from the route control found in the conversation bean. A caller sets the parent route
 * transaction and the reason-code map, then calls initController. save runs hasErrors, copies the
 * adjusted values onto the form's current transaction and fills in a default reason code. It then
 * stores or creates the transaction through the billing manager and refreshes the invoice header
 * held in the conversation bean.
 */
package obvatia.x.controller.billing.routecheckin;

import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.garment.ReasonCode;
import obvatia.dto.billing.DTOInvoiceHeaderForInvoiceAdj;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
import obvatia.x.controller.AbstractController;
import obvatia.x.helper.RouteCheckinTableObject;
import obvatia.x.model.billing.RouteCheckInForm;
import obvatia.x.model.billing.routecheckin.AddModifyInvoiceAdjustmentsForm;
import obvatia.x.model.billing.routecheckin.InvoiceListAdjustmentsForm;
import obvatia.x.util.ExceptionHandler;
import obvatia.x.util.Utils;

import jakarta.annotation.PostConstruct;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.primefaces.PrimeFaces;

/**
 * Add/Modify dialog action
 */
@Named
@ViewScoped
public class AddModifyInvoiceAdjustmentsController extends AbstractController<RouteTransaction, AddModifyInvoiceAdjustmentsForm> {
    @Inject
    private AddModifyInvoiceAdjustmentsForm form;

    /**
     * Reason codes keyed by route transaction type ID; key 0 holds the fallback list used when a
     * type has no entry.
     */
    private Map<Long, List<ReasonCode>> routeTransTypeIdReasonCodeMap;
    private boolean reviewed;
    /**
     * A value of 1 turns on the no-increase check in hasErrors; a value of 2 for the modify rule
     * lets isDisabledAdjustment lock fields.
     */
    private int ssINVOICELINEADJVALUERULE;
    private int ssINVOICELINEADJMODIFYRULE;

    private RouteTransaction parentRouteTransaction;

    @PostConstruct
    @Override
    public void init() {
        super.init();
        form.initForm();
        this.ssINVOICELINEADJVALUERULE = Utils.getProxy().getIntegerSettingValue("INVOICELINEADJVALUERULE");
        this.ssINVOICELINEADJMODIFYRULE = Utils.getProxy().getIntegerSettingValue("INVOICELINEADJMODIFYRULE");
        RouteControl rc = getCurrentRouteControl();
        if (rc != null && rc.getRouteControlExtraInfo() != null) {
            // reviewed stays false when there is no route control or no extra info.
            setReviewed(rc.getRouteControlExtraInfo().isInvoiceAdjustmentReview());
        }
    }

    public void initController() {
        // The parent goes to the form before it is re-initialized; the parent's ID is also sent
        // with every create and store, as -1 when none is set.
        form.setParentRouteTransaction(parentRouteTransaction);
        form.initForm();
    }

    public boolean isReviewed() {
        return reviewed;
    }

    public void setReviewed(boolean reviewed) {
        this.reviewed = reviewed;
    }

    @Override
    public AddModifyInvoiceAdjustmentsForm getForm() {
        return form;
    }

    @Override
    public void setForm(AddModifyInvoiceAdjustmentsForm form) {
        this.form = form;
    }

    public void setMode(AddModifyInvoiceAdjustmentsForm.Mode mode) {
        form.setMode(mode);
    }

    public RouteTransaction getParentRouteTransaction() {
        return parentRouteTransaction;
    }

    public void setParentRouteTransaction(RouteTransaction parentRouteTransaction) {
        this.parentRouteTransaction = parentRouteTransaction;
    }

    public void setRouteTransTypeIdReasonCodeMap(Map<Long, List<ReasonCode>> routeTransTypeIdReasonCodeMap) {
        this.routeTransTypeIdReasonCodeMap = routeTransTypeIdReasonCodeMap;
    }

    /**
     * Lookup order is the type's own ID, then key 0, then a new empty list; for example, a type
     * with ID 7 that is absent from the map gets the list under 0. A null map returns an immutable
     * empty list.
     */
    public List<ReasonCode> getReasonCodeByRouteTransType(RouteTransactionType transactionType) {
        if (routeTransTypeIdReasonCodeMap == null) {
            return Collections.emptyList();
        }
        List<ReasonCode> reasonCodeList = null;
        if (transactionType != null) {
            reasonCodeList = routeTransTypeIdReasonCodeMap.get(transactionType.getID());
        }
        if (reasonCodeList == null) {
            reasonCodeList = routeTransTypeIdReasonCodeMap.get(0L);
        }
        return reasonCodeList != null ? reasonCodeList : new ArrayList<>();
    }

    public void save() {
        if (hasErrors()) {
            FacesContext.getCurrentInstance().validationFailed();
            return;
        }

        RouteTransaction rt = form.getCurrentRouteTransaction();
        rt.setNumberValue1(form.getAdjustedQty());
        rt.setNumberValue2(form.getAdjustedDeliveredQty());

        rt.setDoubleValue1(form.getAdjustedAmount());
        // Every saved adjustment, in either mode, is given approval status 1.
        rt.setApprovalStatus(1);

        // An ID of -1 counts as no reason chosen; the first code for the transaction type is used,
        // or null when that list is empty.
        if (rt.getReasonCode() == null || rt.getReasonCode().getID() == -1) {
            List<ReasonCode> reasonCodeByRouteTransType = getReasonCodeByRouteTransType(rt.getRouteTransactionType());
            rt.setReasonCode(ABSCollectionsUtils.isEmpty(reasonCodeByRouteTransType) ? null : reasonCodeByRouteTransType.get(0));
        }

        // An invoice line that is not linked to an existing line is removed for the billing call
        // and restored afterwards, so the form still holds it.
        InvoiceLine il = rt.getInvoiceLine();
        if (!rt.isRouteTransactionLinkedToExistingInvoiceLine()) {
            rt.setInvoiceLine(null);
        }

        if (form.getMode() == AddModifyInvoiceAdjustmentsForm.Mode.MODIFY) {
            storeAction(rt);
        }

        if (form.getMode() == AddModifyInvoiceAdjustmentsForm.Mode.ADD) {
            createAction(rt);
            // Only ADD reloads the header list afterwards, to pick up the new state of the invoice
            // header.
            reloadInvoiceHeader(rt);
        }

        rt.setInvoiceLine(il);
        // The grid is refreshed even if the server call failed, since createAction and storeAction
        // handle their own exceptions.
        PrimeFaces.current().ajax().update("detailForm:gridInvoiceAdjustments");
    }

    /**
     * Checks run in order and stop at the first failure, which adds a message and returns true;
     * false means save may proceed.
     */
    public boolean hasErrors() {
        if (form.getAdjustedQty() == 0 && form.getAdjustedAmount() == 0.0) {
            Utils.addErrorMessage("WebClientX_General_Res",
                    "invoiceAdjustments.addModifyDialog.invalidValue", "idAdjustedAmountError");
            return true;
        }

        if (form.getAdjustedQty() < form.getMinAdjustedQty()) {
            Utils.addErrorMessage("WebClientX_General_Res",
                    "invoiceAdjustments.addModifyDialog.invalidNegativeQty", "idAdjustedAmountError", form.getMinAdjustedQty());
            return true;
        }

        if (form.getAdjustedAmount() < form.getMinAdjustedAmount()) {
            Utils.addErrorMessage("WebClientX_General_Res",
                    "invoiceAdjustments.addModifyDialog.invalidNegativeAmount", "idAdjustedAmountError", form.getMinAdjustedAmount());
            return true;
        }

        RouteTransaction rt = form.getCurrentRouteTransaction();

        if (rt.isRebill() && form.blockRebillSalesNote(rt.getInvoiceLine())) {
            // The rebill flag is cleared before the error is reported, so the transaction no
            // longer asks for a rebill.
            rt.setRebill(false);

            Utils.addErrorMessage("WebClientX_General_Res",
                    "invoiceAdjustments.rebillSalesNoteNoQtyErrorMsg", "idAdjustedAmountError");
            return true;
        }

        RouteControl routeControl = getCurrentRouteControl();
        // A missing route control or a started settlement rejects the save without adding any
        // message.
        if (routeControl == null || !RouteCheckInUtils.isSettlementNotStarted(routeControl.getID(), null)) {
            // if the Route is being settled, adjustments cannot be applied
            return true;
        }

        // Under rule 1, ADD rejects any positive amount. MODIFY compares against 0 for
        // transactions with no mobile device and against the original amount otherwise. For
        // example, a mobile transaction with original -5.0 is rejected at -3.0, while a web one at
        // -3.0 passes.
        if (ssINVOICELINEADJVALUERULE == 1) {

            double currentAdjustedAmount = form.getAdjustedAmount();
            boolean isFromWebX = rt.getMobileDevice() == null;
            double compareToAmount = isFromWebX ? 0.0 : form.getOrigAdjustedAmount();

            if ((form.getMode() == AddModifyInvoiceAdjustmentsForm.Mode.ADD
                    && currentAdjustedAmount > 0.0)
                    || (form.getMode() == AddModifyInvoiceAdjustmentsForm.Mode.MODIFY
                    && currentAdjustedAmount > compareToAmount)) {

                Utils.addErrorMessage("WebClientX_General_Res",
                        "invoiceAdjustments.addModifyDialog.invalidIncreaseInvoiceAmount", "idAdjustedAmountError");
                return true;
            }
        }

        // Adding is allowed only for transaction types flagged for manual approval; the type's
        // factory description is shown in the error.
        if (form.getMode() == AddModifyInvoiceAdjustmentsForm.Mode.ADD
                && !rt.getRouteTransactionType().isApproveManually_YN()) {

            String descr = rt.getRouteTransactionType().getFactoryDescription();
            Utils.addErrorMessage("WebClientX_General_Res",
                    "invoiceAdjustments.idAddModifyDialog.addInvoiceAmountError",
                    "idAdjustedAmountError", descr);
            return true;
        }

        return false;
    }

    private void refreshInvoiceHeaderAmount(double payThisAmount) {
        // Nothing changes unless the invoice list's current object is an invoice-header DTO.
        Object currentObject = getConversationBean().get(InvoiceListAdjustmentsForm.class, "currentObject");
        DTOInvoiceHeaderForInvoiceAdj invoiceHeaderAdjDTO =
                currentObject instanceof DTOInvoiceHeaderForInvoiceAdj ? (DTOInvoiceHeaderForInvoiceAdj) currentObject : null;
        if (invoiceHeaderAdjDTO != null) {
            invoiceHeaderAdjDTO.setPayThisAmount(payThisAmount);

            conversationBean.set(InvoiceListAdjustmentsForm.class, "currentObject", invoiceHeaderAdjDTO);
        }
    }

    private void createAction(RouteTransaction rt) {
        // The reason code may still be null; save leaves it null when no reason codes are found.
        if (rt.getReasonCode() != null && form.getPrevReasonCodeID() != rt.getReasonCode().getID()) {
            // keep the previous reason code ID when the reason code was changed
            rt.setStringValue9(String.valueOf(form.getPrevReasonCodeID()));
        }

        try {
            Utils.getProxy().getBillingMgr().createRouteTransactionFromWebX(rt,
                    (parentRouteTransaction != null ? parentRouteTransaction.getID() : -1));

            // Pay-this amount is re-read from the server only for a header with a positive ID,
            // then written into the conversation's DTO and its panel.
            if (rt.getInvoiceHeader() != null && rt.getInvoiceHeader().getID() > 0) {
                double payThisAmount =
                        Utils.getProxy().getBillingMgr().getInvoiceHeaderPayThisAmount(rt.getInvoiceHeader().getID());
                refreshInvoiceHeaderAmount(payThisAmount);
                PrimeFaces.current().ajax().update("invoiceDetailsForm:idPanelShowInvAdjTopInfo");
            }
        } catch (ServerArchipelException e) {
            ExceptionHandler.handleException(e.getMessage(), e);
        }
    }

    private void storeAction(RouteTransaction rt) {
        // The route control from the conversation is attached before storing and may be null.
        rt.setRouteControl(getCurrentRouteControl());

        try {
            Utils.getProxy().getBillingMgr().storeRouteTransactionFromWebX(rt,
                    (parentRouteTransaction != null ? parentRouteTransaction.getID() : -1));
        } catch (ServerArchipelException e) {
            ExceptionHandler.handleException(e.getMessage(), e);
        }
    }

    public void discard() {
        form.initForm();
    }

    private RouteControl getCurrentRouteControl() {
        Object currentObject = getConversationBean().get(RouteCheckInForm.class, "currentObject");
        // Null when the route check-in form's current object is not a table row.
        return currentObject instanceof RouteCheckinTableObject ? ((RouteCheckinTableObject) currentObject).getRc() : null;
    }

    // used to lock changing the adjustment Reason code after the Route has been settled and reviewed.
    public boolean isDisabledAdjReason() {
        return reviewed && RouteCheckInUtils.isRouteSettled(conversationBean);
    }

    public boolean isDisabledAdjustmentBilledQty() {
        // Billed quantity locks under the general rule, or when the invoice line type ID is 16.
        return isDisabledAdjustment() || checkInvoiceLineType(16L);
    }

    public boolean isDisabledAdjustmentAmount() {
        // Amount locks under the general rule, or when the invoice line type ID is 9.
        return isDisabledAdjustment() || checkInvoiceLineType(9L);
    }

    private boolean isDisabledAdjustment() {
        // All three must hold: modify rule 2, the form's UNF custom flag, and a transaction that
        // came from a mobile device.
        return ssINVOICELINEADJMODIFYRULE == 2
                && form.hasUNFCustom()
                && form.getCurrentRouteTransaction().getMobileDevice() != null;
    }

    private boolean checkInvoiceLineType(long invoiceLineTypeId) {
        RouteTransaction currentRouteTransaction = form.getCurrentRouteTransaction();
        // Any missing link in the chain gives false.
        return currentRouteTransaction != null
                && currentRouteTransaction.getInvoiceLine() != null
                && currentRouteTransaction.getInvoiceLine().getInvoiceLineType() != null
                && currentRouteTransaction.getInvoiceLine().getInvoiceLineType().getID() == invoiceLineTypeId;
    }

    private void reloadInvoiceHeader(RouteTransaction rt) {
        try {
            List<DTOInvoiceHeaderForInvoiceAdj> invoiceHeaderList = Utils.getProxy().getBillingMgr()
                    .getInvoiceHeaderForInvoiceAdjustmentsFromWebX(rt.getRouteControl().getID());

            // When the transaction has no invoice header, the fetched list is ignored.
            if (rt.getInvoiceHeader() == null) {
                return;
            }
            // The header whose ID matches becomes the invoice list's current object; without a
            // match it stays unchanged.
            invoiceHeaderList.stream()
                    .filter(ih -> ih.getID() == rt.getInvoiceHeader().getID()).findFirst()
                    .ifPresent(ih -> conversationBean.set(InvoiceListAdjustmentsForm.class, "currentObject", ih));

        } catch (ServerArchipelException ex) {
            ExceptionHandler.handleException(ex.getMessage(), ex);
        }
    }
}
