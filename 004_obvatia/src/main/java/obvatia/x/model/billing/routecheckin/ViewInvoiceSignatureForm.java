package obvatia.x.model.billing.routecheckin;

import obvatia.bl.applicationaccess.webX.IWebDialog;
import obvatia.x.helper.OverviewTableObject;
import obvatia.x.menu.WebXDialog;
import obvatia.x.model.GenericForm;

import jakarta.faces.view.ViewScoped;
import jakarta.inject.Named;

/**
 * The view-invoice-signature dialog of a stop.
 */
@Named
@ViewScoped
public class ViewInvoiceSignatureForm extends GenericForm<OverviewTableObject> {

	private static final long serialVersionUID = 1L;

	/**
	 * Takes the stop put in the conversation by the stops tab.
	 */
	public void initForm() {
		Object current = conversationBean.get(ViewInvoiceSignatureForm.class, "currentObject");
		// Anything other than an OverviewTableObject, including nothing stored, leaves the form
		// without a stop instead of failing on a cast.
		setCurrentObject(current instanceof OverviewTableObject ? (OverviewTableObject) current : null);
	}

	@Override
	public IWebDialog getLicenseDialogCode() {
		return WebXDialog.ROUTE_CHECK_IN;
	}
}
