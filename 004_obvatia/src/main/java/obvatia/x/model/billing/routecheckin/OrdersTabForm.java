package obvatia.x.model.billing.routecheckin;

import obvatia.bl.applicationaccess.webX.IWebDialog;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.x.helper.OrdersTableObject;
import obvatia.x.menu.WebXDialog;
import obvatia.x.model.GenericTableForm;
import obvatia.x.util.UtilResources;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.List;

/**
 * The orders tab of route check-in: the order (wearer maintenance) transactions of the route,
 * whether they were reviewed and the approval status chosen for all of them.
 */
@Named
@ViewScoped
public class OrdersTabForm extends GenericTableForm<OrdersTableObject> {

	private static final long serialVersionUID = 1L;

	/** Route transaction type of a wearer transfer. */
	private static final long WEARER_TRANSFER = 350L;

	private boolean reviewed;
	/**
	 * Holds 0 until the user chooses one.
	 */
	private int statusApprovedForAll;
	/**
	 * Starts as an empty list, not null.
	 */
	private List<RouteTransactionType> routeTransactionTypeList = new ArrayList<>();

	@Override
	@PostConstruct
	public void postConstruct() {
		initForm();
	}

	@Override
	public void initForm() {
		setExportFileName("RouteCheckInOrders");
		setExportFileTitle("Orders");
	}

	@Override
	public String getTableFormTitle() {
		return UtilResources.translate("WebClientX_RouteCheckIn_Res", "orders.title");
	}

	/**
	 * The remark of the transaction's wearer inventory, empty without one.
	 */
	public String getWearerInventoryRemark(RouteTransaction rt) {
		// Both the wearer inventory and its remark may be null. The grid then gets an empty string
		// instead of null.
		return rt.getWearerInventory() != null && rt.getWearerInventory().getRemark() != null ? rt.getWearerInventory().getRemark() : "";
	}

	/**
	 * "Yes" for a wearer transfer, empty for other orders.
	 */
	public String getTransferValue(RouteTransaction rt) {
		// A transaction without a type is never a transfer.
		return rt.getRouteTransactionType() != null && rt.getRouteTransactionType().getID() == WEARER_TRANSFER
				? UtilResources.translate("WebClientX_General_Res", "txtYes") : "";
	}

	public boolean isReviewed() {
		return reviewed;
	}

	public void setReviewed(boolean reviewed) {
		this.reviewed = reviewed;
	}

	public int getStatusApprovedForAll() {
		return statusApprovedForAll;
	}

	public void setStatusApprovedForAll(int statusApprovedForAll) {
		this.statusApprovedForAll = statusApprovedForAll;
	}

	public List<RouteTransactionType> getRouteTransactionTypeList() {
		return routeTransactionTypeList;
	}

	public void setRouteTransactionTypeList(List<RouteTransactionType> routeTransactionTypeList) {
		this.routeTransactionTypeList = routeTransactionTypeList;
	}

	@Override
	public IWebDialog getLicenseDialogCode() {
		return WebXDialog.ROUTE_CHECK_IN;
	}
}
