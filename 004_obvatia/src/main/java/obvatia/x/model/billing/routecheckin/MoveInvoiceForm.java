/*
 * Holds the move-invoice dialog's state as a view-scoped form: the candidate routes, the route
 * picked and a message text. initForm clears all three together with the changed flag.
 */
package obvatia.x.model.billing.routecheckin;

import obvatia.bl.applicationaccess.webX.IWebDialog;
import obvatia.dto.delivery.DTORoute;
import obvatia.x.menu.WebXDialog;
import obvatia.x.model.GenericForm;

import jakarta.faces.view.ViewScoped;
import jakarta.inject.Named;

import java.util.List;

/**
 * The move-invoice dialog of an undelivered stop: the routes the invoice can move to and the one
 * chosen.
 */
@Named
@ViewScoped
public class MoveInvoiceForm extends GenericForm<DTORoute> {

	private static final long serialVersionUID = 1L;

	private List<DTORoute> newRouteList;
	private DTORoute routeSelected;
	private String message;

	/**
	 * Call before each opening so that a route or message from the last use does not carry over.
	 * The route list is null, not empty, until it is set.
	 */
	public void initForm() {
		newRouteList = null;
		routeSelected = null;
		message = null;
		// Clearing the flag keeps a freshly opened dialog from counting as edited.
		setValuesChanged(false);
	}

	public List<DTORoute> getNewRouteList() {
		return newRouteList;
	}

	public void setNewRouteList(List<DTORoute> newRouteList) {
		this.newRouteList = newRouteList;
	}

	public DTORoute getRouteSelected() {
		return routeSelected;
	}

	public void setRouteSelected(DTORoute routeSelected) {
		this.routeSelected = routeSelected;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public IWebDialog getLicenseDialogCode() {
		return WebXDialog.ROUTE_CHECK_IN;
	}
}
