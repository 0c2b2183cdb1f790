/*
 * Carries the choices and objects of one credit flow in a single Serializable bean: the original
 * and credit invoice headers, the credit reason code, a route control and several flags. It starts
 * empty from the no-argument constructor, with every flag false and every object null, and is
 * filled through setters.
 */
package obvatia.dto.invgen;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.garment.ReasonCode;

import java.io.Serializable;

public class CreditFlowDTO implements Serializable {
    /**
     * Fixed at 1L, so adding or removing fields does not by itself change the serialized version.
     * Streams written before such a change still deserialize, with unknown fields ignored and
     * missing ones left at their defaults.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Independent of openCashApplication; setting one never changes the other, so callers keep the
     * two consistent themselves.
     */
    private boolean applyOrOpenCashApplicationSelected;
    private boolean cancelAction;
    /**
     * Both this and originalInvoiceHeader are InvoiceHeader, so mixing up their setters compiles
     * without error.
     */
    private InvoiceHeader creditInvoiceHeader;
    private ReasonCode creditReasonCode;
    private boolean lockAndAutoSettleOnRA;
    private boolean openCashApplication;
    private InvoiceHeader originalInvoiceHeader;
    private boolean routeBasedManualInvoice;
    /**
     * Null unless set; callers reading it must allow for that.
     */
    private RouteControl routeControl;
    private boolean settleNow;

    /**
     * Sets nothing, so all boolean fields start false and the four object references start null.
     */
    public CreditFlowDTO() {
    }

    public boolean isApplyOrOpenCashApplicationSelected() {
        return applyOrOpenCashApplicationSelected;
    }

    public void setApplyOrOpenCashApplicationSelected(boolean applyOrOpenCashApplicationSelected) {
        this.applyOrOpenCashApplicationSelected = applyOrOpenCashApplicationSelected;
    }

    public boolean isCancelAction() {
        return cancelAction;
    }

    public void setCancelAction(boolean cancelAction) {
        this.cancelAction = cancelAction;
    }

    public InvoiceHeader getCreditInvoiceHeader() {
        return creditInvoiceHeader;
    }

    public void setCreditInvoiceHeader(InvoiceHeader creditInvoiceHeader) {
        this.creditInvoiceHeader = creditInvoiceHeader;
    }

    public ReasonCode getCreditReasonCode() {
        return creditReasonCode;
    }

    public void setCreditReasonCode(ReasonCode creditReasonCode) {
        this.creditReasonCode = creditReasonCode;
    }

    public boolean isLockAndAutoSettleOnRA() {
        return lockAndAutoSettleOnRA;
    }

    public void setLockAndAutoSettleOnRA(boolean lockAndAutoSettleOnRA) {
        this.lockAndAutoSettleOnRA = lockAndAutoSettleOnRA;
    }

    public boolean isOpenCashApplication() {
        return openCashApplication;
    }

    public void setOpenCashApplication(boolean openCashApplication) {
        this.openCashApplication = openCashApplication;
    }

    public InvoiceHeader getOriginalInvoiceHeader() {
        return originalInvoiceHeader;
    }

    public void setOriginalInvoiceHeader(InvoiceHeader originalInvoiceHeader) {
        this.originalInvoiceHeader = originalInvoiceHeader;
    }

    public boolean isRouteBasedManualInvoice() {
        return routeBasedManualInvoice;
    }

    public void setRouteBasedManualInvoice(boolean routeBasedManualInvoice) {
        this.routeBasedManualInvoice = routeBasedManualInvoice;
    }

    public RouteControl getRouteControl() {
        return routeControl;
    }

    public void setRouteControl(RouteControl routeControl) {
        this.routeControl = routeControl;
    }

    public boolean isSettleNow() {
        return settleNow;
    }

    public void setSettleNow(boolean settleNow) {
        this.settleNow = settleNow;
    }
}
