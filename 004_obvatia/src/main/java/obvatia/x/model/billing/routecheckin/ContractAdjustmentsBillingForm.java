/*
 * Backs the billing grid of contract adjustments as a view-scoped table form of adjustment rows.
 * It sets fixed export names, takes a translated title and stores one status value chosen for all
 * rows at once.
 */
package obvatia.x.model.billing.routecheckin;

import obvatia.bl.applicationaccess.webX.IWebDialog;
import obvatia.x.helper.ContractAdjustmentsTableObject;
import obvatia.x.menu.WebXDialog;
import obvatia.x.model.GenericTableForm;
import obvatia.x.util.UtilResources;

import jakarta.faces.view.ViewScoped;
import jakarta.inject.Named;

/**
 * The billing grid of the contract adjustments tab of route check-in, with the approval status
 * chosen for all of its rows.
 */
@Named
@ViewScoped
public class ContractAdjustmentsBillingForm extends GenericTableForm<ContractAdjustmentsTableObject> {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts at 0. This class only stores the value and changes no row itself.
	 */
	private int statusApprovedForAll;

	@Override
	public void initForm() {
		// The export names are fixed texts, unlike the title, which follows the user's language.
		setExportFileName("RouteCheckInContractAdjustmentsBilling");
		setExportFileTitle("ContractAdjustmentsBilling");
	}

	@Override
	public String getTableFormTitle() {
		// Read from the route check-in resource bundle on each call.
		return UtilResources.translate("WebClientX_RouteCheckIn_Res", "contractAdjustments.billing.title");
	}

	public int getStatusApprovedForAll() {
		return statusApprovedForAll;
	}

	public void setStatusApprovedForAll(int statusApprovedForAll) {
		this.statusApprovedForAll = statusApprovedForAll;
	}

	@Override
	public IWebDialog getLicenseDialogCode() {
		return WebXDialog.ROUTE_CHECK_IN;
	}
}
