package obvatia.x.model.billing;

import obvatia.bl.applicationaccess.webX.IWebDialog;
import obvatia.x.helper.RouteCheckinTableObject;
import obvatia.x.menu.WebXDialog;
import obvatia.x.model.GenericTableForm;

import jakarta.faces.view.ViewScoped;
import jakarta.inject.Named;

/**
 * The route check-in page: the route chosen ("currentObject"), the next route previewed
 * ("previewObject") and the tab counts are kept in the conversation under this class.
 */
@Named
@ViewScoped
public class RouteCheckInForm extends GenericTableForm<RouteCheckinTableObject> {

	private static final long serialVersionUID = 1L;

	@Override
	public void initForm() {
	}

	@Override
	public String getTableFormTitle() {
		return "";
	}

	@Override
	public IWebDialog getLicenseDialogCode() {
		return WebXDialog.ROUTE_CHECK_IN;
	}
}
