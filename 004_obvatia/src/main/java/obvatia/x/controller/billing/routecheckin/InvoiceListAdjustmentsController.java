/*
 * Backs the list of adjustable invoices. After base initialisation it asks the billing manager for
 * the invoice headers of the conversation's current route control and hands them to the form's
 * table unchanged. Opening an invoice returns the redirect to the invoice details page.
 */
package obvatia.x.controller.billing.routecheckin;

import obvatia.bl.billing.RouteControl;
import obvatia.dto.billing.DTOInvoiceHeaderForInvoiceAdj;
import obvatia.exceptions.ServerArchipelException;
import obvatia.x.controller.AbstractController;
import obvatia.x.menu.WebXPage;
import obvatia.x.model.billing.routecheckin.InvoiceListAdjustmentsForm;
import obvatia.x.util.ExceptionHandler;
import obvatia.x.util.Utils;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

/**
 * The invoices of the current route that can be adjusted.
 */
@Named
@ViewScoped
public class InvoiceListAdjustmentsController extends AbstractController<DTOInvoiceHeaderForInvoiceAdj, InvoiceListAdjustmentsForm> {

	private static final long serialVersionUID = 1L;

	@Inject
	private InvoiceListAdjustmentsForm form;

	@PostConstruct
	public void postConstruct() {
		super.init();
		// Loaded once when the view bean is created; a later refresh needs another call to
		// loadTableRecords.
		loadTableRecords();
	}

	/**
	 * Reads the invoices of the route again from the server; nothing without a current route.
	 */
	public void loadTableRecords() {
		RouteControl rc = RouteCheckInUtils.getCurrentRouteControl(conversationBean);
		if (rc == null) {
			// Without a current route the table is left as it is and no error is shown.
			return;
		}
		try {
			form.loadTableRecords(Utils.getProxy().getBillingMgr().getInvoiceHeaderForInvoiceAdjustmentsFromWebX(rc.getID()));
		} catch (ServerArchipelException ex) {
			// On a server error the table keeps its previous rows and ExceptionHandler reports the
			// message.
			ExceptionHandler.handleException(ex.getMessage(), ex);
		}
	}

	@Override
	public String modifyAction(DTOInvoiceHeaderForInvoiceAdj selectedObject) {
		// The selected header is not used here; only the redirect outcome is returned.
		return WebXPage.ROUTE_CHECK_IN_INVOICE_DETAILS.getNameRedirect();
	}

	@Override
	public InvoiceListAdjustmentsForm getForm() {
		return form;
	}

	@Override
	public void setForm(InvoiceListAdjustmentsForm form) {
		this.form = form;
	}
}
