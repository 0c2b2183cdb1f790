package obvatia.x.model.billing.routecheckin;

import obvatia.bl.applicationaccess.webX.IWebDialog;
import obvatia.bl.billing.Stop;
import obvatia.bl.garment.ReasonCode;
import obvatia.x.helper.OverviewTableObject;
import obvatia.x.menu.WebXDialog;
import obvatia.x.model.GenericForm;

import jakarta.faces.view.ViewScoped;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.List;

import org.primefaces.PrimeFaces;

/**
 * The change-visit-status dialog of a stop: whether it could be delivered and, if not, why.
 */
@Named
@ViewScoped
public class ChangeVisitStatusForm extends GenericForm<OverviewTableObject> {

	private static final long serialVersionUID = 1L;

	private Stop currentStop;
	private boolean unableToDeliver;
	private ReasonCode reasonCode;
	/**
	 * Starts empty, so the page can read a list before one is set.
	 */
	private List<ReasonCode> lstReasonCodesVisitStatus = new ArrayList<>();

	/**
	 * Takes the stop put in the conversation by the stops tab; the stop's current reason code
	 * preselects "unable to deliver".
	 */
	public void initForm() {
		// Null when the stops tab put no stop here. In that case there is no reason code and the
		// stop is not marked undeliverable.
		currentStop = (Stop) conversationBean.get(ChangeVisitStatusForm.class, "currentObject");
		reasonCode = currentStop != null ? currentStop.getReasonCode() : null;
		// Derived from the reason code only, so a stop that already has one opens as
		// undeliverable.
		unableToDeliver = reasonCode != null;
	}

	/**
	 * Making a stop undeliverable asks first whether its pending transactions are to be rejected;
	 * false when no question is needed.
	 */
	public boolean showRouteTransactionCancelDialog() {
		if (!unableToDeliver) {
			return false;
		}
		// The widget name must match the dialog's widgetVar on the page. True tells the caller
		// that the answer comes from that dialog, not from this call.
		PrimeFaces.current().executeScript("PF('idRouteTransactionCancelDialog').show();");
		return true;
	}

	public Stop getCurrentStop() {
		return currentStop;
	}

	public boolean isUnableToDeliver() {
		return unableToDeliver;
	}

	public void setUnableToDeliver(boolean unableToDeliver) {
		this.unableToDeliver = unableToDeliver;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public List<ReasonCode> getLstReasonCodesVisitStatus() {
		return lstReasonCodesVisitStatus;
	}

	public void setLstReasonCodesVisitStatus(List<ReasonCode> lstReasonCodesVisitStatus) {
		this.lstReasonCodesVisitStatus = lstReasonCodesVisitStatus;
	}

	@Override
	public IWebDialog getLicenseDialogCode() {
		return WebXDialog.ROUTE_CHECK_IN;
	}
}
