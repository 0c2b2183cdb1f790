/*
 * Backs the delivery grid of contract adjustments as a view-scoped table form of adjustment rows.
 * It has its own export names and translated title, and stores one status value chosen for all
 * rows.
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
 * The delivery grid of the contract adjustments tab of route check-in, with the approval status
 * chosen for all of its rows.
 */
@Named
@ViewScoped
public class ContractAdjustmentsDeliveryForm extends GenericTableForm<ContractAdjustmentsTableObject> {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts at 0, and is separate from the billing grid's value of the same name, so each grid
	 * keeps its own choice.
	 */
	private int statusApprovedForAll;

	@Override
	public void initForm() {
		// The export names differ from the billing grid's, so the two exports get different file
		// names.
		setExportFileName("RouteCheckInContractAdjustmentsDelivery");
		setExportFileTitle("ContractAdjustmentsDelivery");
	}

	@Override
	public String getTableFormTitle() {
		return UtilResources.translate("WebClientX_RouteCheckIn_Res", "contractAdjustments.delivery.title");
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
