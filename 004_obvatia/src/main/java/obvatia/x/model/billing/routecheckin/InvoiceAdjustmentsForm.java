/*
 * Backs the invoice adjustments tab as a view-scoped table form. It holds the route's adjustment
 * transactions, the customers to filter by, the reason codes per transaction type id and the
 * display filters. Each approval change on a row goes through updateApproveReject, which collects
 * the row's transaction in an ordered set and marks the form changed, so a save can read just the
 * changed transactions. resetDataTable empties that set along with the table, so pending changes
 * are dropped whenever the table is reset.
 */
package obvatia.x.model.billing.routecheckin;

import obvatia.bl.applicationaccess.webX.IWebDialog;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.garment.ReasonCode;
import obvatia.dto.billing.DTOCustomerInvoiceAdjustments;
import obvatia.x.helper.InvoiceAdjustmentsTableObject;
import obvatia.x.menu.WebXDialog;
import obvatia.x.model.GenericTableForm;
import obvatia.x.util.UtilResources;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The invoice adjustments tab of route check-in: the adjustments of the route (filtered by
 * customer), their filters and the approval statuses the user changed.
 */
@Named
@ViewScoped
public class InvoiceAdjustmentsForm extends GenericTableForm<InvoiceAdjustmentsTableObject> {

	private static final long serialVersionUID = 1L;

	private boolean reviewed;
	private boolean showAdjustedSpecialChargeLines;
	private boolean showAdjustedTaxLines;
	private boolean showPendingAdjustmentsOnly;

	private List<RouteTransaction> allAdjustments = new ArrayList<>();
	/**
	 * Keyed by route transaction type id. It starts empty, so a lookup before it is filled returns
	 * null instead of failing on a null map.
	 */
	private Map<Long, List<ReasonCode>> routeTransTypeIdReasonCodeMap = new HashMap<>();
	private List<DTOCustomerInvoiceAdjustments> customerList = new ArrayList<>();
	/**
	 * Starts at -1 until a customer is chosen through the setter.
	 */
	private long selectedCustomerId = -1L;
	private int statusApprovedForAll;

	/** Transactions whose approval status the user changed, each once (the latest copy). */
	private final Set<RouteTransaction> approveRejectRTChanged = new LinkedHashSet<>();

	@Override
	@PostConstruct
	public void postConstruct() {
		// Only the export names are set after construction; unlike the billing details form, no
		// parent form is registered.
		initForm();
	}

	@Override
	public void initForm() {
		setExportFileName("RouteCheckInInvoiceAdjustments");
		setExportFileTitle("InvoiceAdjustments");
	}

	@Override
	public String getTableFormTitle() {
		return UtilResources.translate("WebClientX_RouteCheckIn_Res", "invoiceAdjustments.title");
	}

	/**
	 * Records the row's new approval status for the next save.
	 */
	public void updateApproveReject(InvoiceAdjustmentsTableObject row) {
		// Removing first makes the set keep the newest object and moves it to the end of the
		// insertion order, because add alone keeps the old element when equals matches. Example:
		// changing row A, then B, then A again leaves the order B, A, with A's latest object.
		approveRejectRTChanged.remove(row.getRt());
		approveRejectRTChanged.add(row.getRt());
		// The form is flagged as changed on every call, even when the status is set back to its
		// earlier value.
		setValuesChanged(true);
	}

	public Set<RouteTransaction> getApproveRejectRTChanged() {
		// Returns the set itself, not a copy, so changes a caller makes to it show up here.
		return approveRejectRTChanged;
	}

	@Override
	public void resetDataTable() {
		// The base reset runs first, then the pending approval changes are dropped, so no change
		// made before the reset can be saved after it.
		super.resetDataTable();
		approveRejectRTChanged.clear();
	}

	public boolean isReviewed() {
		return reviewed;
	}

	public void setReviewed(boolean reviewed) {
		this.reviewed = reviewed;
	}

	public boolean isShowAdjustedSpecialChargeLines() {
		return showAdjustedSpecialChargeLines;
	}

	public void setShowAdjustedSpecialChargeLines(boolean showAdjustedSpecialChargeLines) {
		this.showAdjustedSpecialChargeLines = showAdjustedSpecialChargeLines;
	}

	public boolean isShowAdjustedTaxLines() {
		return showAdjustedTaxLines;
	}

	public void setShowAdjustedTaxLines(boolean showAdjustedTaxLines) {
		this.showAdjustedTaxLines = showAdjustedTaxLines;
	}

	public boolean isShowPendingAdjustmentsOnly() {
		return showPendingAdjustmentsOnly;
	}

	public void setShowPendingAdjustmentsOnly(boolean showPendingAdjustmentsOnly) {
		this.showPendingAdjustmentsOnly = showPendingAdjustmentsOnly;
	}

	public List<RouteTransaction> getAllAdjustments() {
		return allAdjustments;
	}

	public void setAllAdjustments(List<RouteTransaction> allAdjustments) {
		this.allAdjustments = allAdjustments;
	}

	public Map<Long, List<ReasonCode>> getRouteTransTypeIdReasonCodeMap() {
		return routeTransTypeIdReasonCodeMap;
	}

	public void setRouteTransTypeIdReasonCodeMap(Map<Long, List<ReasonCode>> routeTransTypeIdReasonCodeMap) {
		this.routeTransTypeIdReasonCodeMap = routeTransTypeIdReasonCodeMap;
	}

	public List<DTOCustomerInvoiceAdjustments> getCustomerList() {
		return customerList;
	}

	public void setCustomerList(List<DTOCustomerInvoiceAdjustments> customerList) {
		this.customerList = customerList;
	}

	public long getSelectedCustomerId() {
		return selectedCustomerId;
	}

	public void setSelectedCustomerId(long selectedCustomerId) {
		this.selectedCustomerId = selectedCustomerId;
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
