package obvatia.x.model.billing.routecheckin;

import obvatia.bl.applicationaccess.webX.IWebDialog;
import obvatia.bl.PersistentObject;
import obvatia.x.menu.WebXDialog;
import obvatia.x.model.GenericForm;

import jakarta.faces.view.ViewScoped;
import jakarta.inject.Named;

/**
 * The route check-in details page (its tabs); the open tab is kept in the conversation under
 * this class.
 */
@Named
@ViewScoped
public class RouteCheckInDetailsForm extends GenericForm<PersistentObject> {

	private static final long serialVersionUID = 1L;

	/**
	 * Uses the same dialog code as the tab forms of this page.
	 */
	@Override
	public IWebDialog getLicenseDialogCode() {
		return WebXDialog.ROUTE_CHECK_IN;
	}
}
