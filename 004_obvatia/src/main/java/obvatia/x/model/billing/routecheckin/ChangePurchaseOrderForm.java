package obvatia.x.model.billing.routecheckin;

import obvatia.bl.applicationaccess.webX.IWebDialog;
import obvatia.bl.billing.Stop;
import obvatia.x.menu.WebXDialog;
import obvatia.x.model.GenericForm;

import jakarta.faces.view.ViewScoped;
import jakarta.inject.Named;

/**
 * The change-purchase-order dialog of a stop; the stops tab puts the stop in the conversation
 * under this class.
 */
@Named
@ViewScoped
public class ChangePurchaseOrderForm extends GenericForm<Stop> {

	private static final long serialVersionUID = 1L;

	@Override
	public IWebDialog getLicenseDialogCode() {
		// Licensed under the route check-in dialog like the page's other forms, so access to it
		// follows that license.
		return WebXDialog.ROUTE_CHECK_IN;
	}
}
