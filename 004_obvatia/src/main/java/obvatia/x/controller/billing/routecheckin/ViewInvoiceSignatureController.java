/*
 * Prepares the view-invoice-signature dialog's form when asked, not when the bean is constructed.
 */
package obvatia.x.controller.billing.routecheckin;

import obvatia.x.controller.AbstractController;
import obvatia.x.helper.OverviewTableObject;
import obvatia.x.model.billing.routecheckin.ViewInvoiceSignatureForm;

import jakarta.faces.view.ViewScoped;
import jakarta.inject.Inject;
import jakarta.inject.Named;

/**
 * The view-invoice-signature dialog opened from the stops tab.
 */
@Named
@ViewScoped
public class ViewInvoiceSignatureController extends AbstractController<OverviewTableObject, ViewInvoiceSignatureForm> {

	private static final long serialVersionUID = 1L;

	@Inject
	private ViewInvoiceSignatureForm form;

	public void initController() {
		super.init();
		form.initForm();
	}

	@Override
	public ViewInvoiceSignatureForm getForm() {
		return form;
	}

	@Override
	public void setForm(ViewInvoiceSignatureForm form) {
		this.form = form;
	}
}
