/*
 * Backs a view-scoped table of invoice headers open to adjustment. Its export file name and title
 * are set once after construction, and its page title comes from the route check-in resource
 * bundle.
 */
package obvatia.x.model.billing.routecheckin;

import obvatia.bl.applicationaccess.webX.IWebDialog;
import obvatia.dto.billing.DTOInvoiceHeaderForInvoiceAdj;
import obvatia.x.menu.WebXDialog;
import obvatia.x.model.GenericTableForm;
import obvatia.x.util.UtilResources;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Named;

/**
 * The invoices of the route that can be adjusted in route check-in.
 */
@Named
@ViewScoped
public class InvoiceListAdjustmentsForm extends GenericTableForm<DTOInvoiceHeaderForInvoiceAdj> {

	private static final long serialVersionUID = 1L;

	@Override
	@PostConstruct
	public void postConstruct() {
		// Calling initForm here puts the export names in place before the table is first used.
		initForm();
	}

	@Override
	public void initForm() {
		setExportFileName("RouteCheckInInvoices");
		setExportFileTitle("Invoices");
	}

	@Override
	public String getTableFormTitle() {
		return UtilResources.translate("WebClientX_RouteCheckIn_Res", "invoiceList.title");
	}

	@Override
	public IWebDialog getLicenseDialogCode() {
		return WebXDialog.ROUTE_CHECK_IN;
	}
}
