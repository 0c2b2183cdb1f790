/*
 * Backs the dialog that moves an undelivered stop's invoice to another route during route
 * check-in. initController loads the candidate routes for the stop held in the conversation and
 * its driving date, puts routes sharing the stop's route code first and preselects the first one.
 * On approve, the candidate list is fetched again before the stop's transactions are moved to the
 * selected route control. After that, it redirects to the next record or to the overview tab.
 */
package obvatia.x.controller.billing.routecheckin;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.dto.delivery.DTORoute;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.x.controller.AbstractController;
import obvatia.x.helper.RouteCheckinTableObject;
import obvatia.x.menu.WebXPage;
import obvatia.x.model.billing.RouteCheckInForm;
import obvatia.x.model.billing.routecheckin.MoveInvoiceForm;
import obvatia.x.util.ExceptionHandler;
import obvatia.x.util.UtilResources;
import obvatia.x.util.Utils;

import jakarta.faces.application.FacesMessage;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.primefaces.PrimeFaces;

@Named
@ViewScoped
public class MoveInvoiceController extends AbstractController<DTORoute, MoveInvoiceForm> {

	@Inject
	private MoveInvoiceForm form;

	/**
	 * This is not a lifecycle callback, so the page must call it before the route list is used.
	 */
	public void initController() {
		super.init();
		form.initForm();
		loadNewRouteList();
	}

	private RouteControl getCurrentRouteControl() {
		Object currentObject = getConversationBean().get(RouteCheckInForm.class, "currentObject");
		// Returns null when the conversation's current object is not a check-in row, and
		// approveRejectAction then stays on the page.
		return currentObject instanceof RouteCheckinTableObject ? ((RouteCheckinTableObject) currentObject).getRc() : null;
	}

	public String approveRejectAction(boolean approve) {
		RouteControl routeControl = getCurrentRouteControl();
		// Approving also requires that settlement has not started. Rejecting does no server work
		// and only navigates.
		if (routeControl == null || approve && !RouteCheckInUtils.isSettlementNotStarted(routeControl.getID(), null))
			return null;
		try {
			if (approve) {
				List<DTORoute> newRouteList = Utils.getProxy().getDeliveryMgr().getNewRoutesForMovingInvoiceInRouteCheckIn(
						getCurrentStop().getID(),
						ABSDateUtils.fromDateToLong(getCurrentStop().getRouteControl().getDrivingDate()));
				// The list is fetched again so that a selected route no longer offered is caught;
				// the error dialog is then shown, the list refreshed and the page kept.
				if (!newRouteList.stream().anyMatch(r -> r.getRouteControlId() == form.getRouteSelected().getRouteControlId())) {
					FacesMessage message = UtilResources.getMessageFromResourceFile("WebClientX_RouteCheckIn_Res",
							"moveInvoiceDialog.NewRoute.warningMessageRouteTransferred", null);
					displayError(message.getSummary());
					updateNewRouteList(newRouteList);
					return null;
				}
				conversationBean.set(MoveInvoiceForm.class, "showMessageDeliveryReprint",
						getCurrentStop().getRouteControl().getRoute().getRouteNumber() != form.getRouteSelected().getNumber());
				getCurrentStop().setManualRouteSelectedInRouteCheckInForUndeliveredStop(form.getRouteSelected());
				Utils.getProxy().getBillingMgr().updateRouteTransactionWithNewRouteControlForUndeliverableStop(
						getCurrentStop().getID(), form.getRouteSelected().getRouteControlId());
				RouteCheckInUtils.refreshCounts(conversationBean);
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
		if (form.hasNext()) {
			return form.next();
		}
		return WebXPage.ROUTE_CHECK_IN_DETAILS_OVERVIEW.getNameRedirect() + "&tabIndexID=1";
	}

	@Override
	public MoveInvoiceForm getForm() {
		return this.form;
	}

	@Override
	public void setForm(MoveInvoiceForm form) {
		this.form = form;
	}

	public void loadNewRouteList() {
		try {
			List<DTORoute> newRouteList = Utils.getProxy().getDeliveryMgr().getNewRoutesForMovingInvoiceInRouteCheckIn(
					getCurrentStop().getID(),
					ABSDateUtils.fromDateToLong(getCurrentStop().getRouteControl().getDrivingDate()));
			updateNewRouteList(newRouteList);
		} catch (ServerArchipelException e) {
			ExceptionHandler.handleException(e);
		}
	}

	private void updateNewRouteList(List<DTORoute> newRouteList) {
		// routes with the stop's route code first, then the rest
		List<List<DTORoute>> subSets = new ArrayList<>(
				newRouteList.stream().collect(Collectors.partitioningBy(this::isRouteStopCodeEqualToRouteCode)).values());
		// Index 1 is the true partition, the routes matching the stop's route code, and the
		// non-matching routes are appended after it.
		List<DTORoute> sortedList = subSets.get(1);
		sortedList.addAll(subSets.get(0));
		if (!sortedList.isEmpty()) {
			form.setValuesChanged(true);
			form.setNewRouteList(sortedList);
			form.setRouteSelected(sortedList.get(0));
		} else {
			// With no candidates the list becomes null and the previous selection is left as it
			// was.
			form.setNewRouteList(null);
		}
	}

	private boolean isRouteStopCodeEqualToRouteCode(DTORoute r) {
		return getCurrentStop().getRouteControl().getRoute().getRouteCode().equals(r.getRouteCode());
	}

	public Stop getCurrentStop() {
		// The stop is stored under the MoveInvoiceForm key, separate from the check-in row under
		// RouteCheckInForm.
		return (Stop) conversationBean.get(MoveInvoiceForm.class, "currentObject");
	}

	public List<DTORoute> getDtoRouteList() {
		return form.getNewRouteList();
	}

	public void displayError(String message) {
		form.setMessage(message);
		// Opens the client-side widget named errorDlg, which shows the message set on the form.
		PrimeFaces.current().executeScript("PF('errorDlg').show()");
	}

}
