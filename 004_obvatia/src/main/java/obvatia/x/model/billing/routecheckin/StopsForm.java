package obvatia.x.model.billing.routecheckin;

import obvatia.bl.ABSModules;
import obvatia.bl.applicationaccess.webX.IWebDialog;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.Stop;
import obvatia.util.ABSCollectionsUtils;
import obvatia.x.annotations.SaveProperty;
import obvatia.x.helper.OverviewTableObject;
import obvatia.x.menu.WebXDialog;
import obvatia.x.model.GenericTableForm;
import obvatia.x.util.UtilResources;
import obvatia.x.util.Utils;

import jakarta.annotation.PostConstruct;
import jakarta.faces.context.FacesContext;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Named;

import java.util.List;

@Named
@ViewScoped
public class StopsForm extends GenericTableForm<OverviewTableObject> {

    @SaveProperty
    private boolean showUndeliverableStops = false;

    private List<Stop> undeliverableStops;
    private String newRoute;
    private long countOfUndeliverableStopsNotMoved;
    boolean hasUNFCUSTOM;
    private boolean settleButtonEnabled;
    private List<OverviewTableObject> invoiceWithSignatureList;
    private boolean startMyDayReviewed;
    private boolean startMyDaySameUser;
    private List<String> routeTransCategWithCustNumbersWithErrors;

    /**
     * Post construct.
     */
    @PostConstruct
    public void postConstruct() {
        initForm();
    }

    /**
     * Init form.
     */
    @Override
    public void initForm() {
        // Evaluated once per view; the one-argument visibility checks reuse this cached flag.
        hasUNFCUSTOM = Utils.getProxy().hasModule(ABSModules.UNFCUSTOM);
        setExportFileName("RouteCheckInStops");
        setExportFileTitle("Route CheckIn Stops");
    }
    
    @Override
	public String getTableFormTitle() {
		// Getting the title clears the selection, so each render of the grid starts with nothing
		// selected.
		setSelectedObjects(null);
		return UtilResources.translate("WebClientX_RouteCheckIn_Res", "routeCheckIn.stops.grid.title");
	}
    
    public boolean isShowUndeliverableStops() {
        return showUndeliverableStops;
    }
    
    public void setShowUndeliverableStops(boolean showUndeliverableStops) {
        // The flag is also stored in the session map under a fixed key, so it is visible outside
        // this view-scoped bean; the field alone would last only for the view.
        FacesContext.getCurrentInstance().getExternalContext().getSessionMap()
                .put("showUndeliverableStops", showUndeliverableStops);
        this.showUndeliverableStops = showUndeliverableStops;
    }
    
    public String getNewRoute() {
        return newRoute;
    }
    
    public void setNewRoute(String newRoute) {
        this.newRoute = newRoute;
    }
    
    /**
     * Get stop visit status
     *
     * @param stop Stop
     * @return Stop visit status
     */
    public String getStopVisitStatus(Stop stop) {
        // Statuses 0 and 3 share one rule: a reason code wins over arrival time, so an
        // undeliverable stop with an arrival time still reads as undeliverable. Without a reason
        // code, a missing arrival time means not yet visited.
        switch (stop.getStatus()) {
        case 0:
        case 3:
            if (stop.getReasonCode() != null) {
                return UtilResources.translate("WebClientX_RouteCheckIn_Res", "routeCheckIn.stops.statusStopUndeliverable");
            }
            if (stop.getArrivalTime() == null) {
                return UtilResources.translate("WebClientX_RouteCheckIn_Res", "routeCheckIn.stops.statusStopToBeVisited");
            }
            return UtilResources.translate("WebClientX_RouteCheckIn_Res", "routeCheckIn.stops.statusStopVisited");
            
        case 1:
            return UtilResources.translate("WebClientX_RouteCheckIn_Res", "routeCheckIn.stops.stopStatusCancelled");
            
        case 2:
            // A moved-out stop with a reason code gets both labels joined by " / ".
            if (stop.getReasonCode() != null) {
                return UtilResources.translate("WebClientX_RouteCheckIn_Res", "routeCheckIn.stops.statusStopUndeliverable") + " / "
                        + UtilResources.translate("WebClientX_RouteCheckIn_Res", "routeCheckIn.stops.stopStatusMovedOut");
            }
            return UtilResources.translate("WebClientX_RouteCheckIn_Res", "routeCheckIn.stops.stopStatusMovedOut");
            
        case 4:
            return UtilResources.translate("WebClientX_RouteCheckIn_Res", "routeCheckIn.stops.stopStatusInactive");
            
        default:
            // Unknown statuses render as an empty string here, whereas getStopStatus falls back to
            // a "not implemented" label.
            return "";
        }
    }
    
    /**
     * Get stop type
     *
     * @param stopType Stop type
     * @return Stop type
     */
    public String getStopType(int stopType) {
        switch (stopType) {
        case 1:
            return UtilResources.translate("WebClientX_RouteCheckIn_Res", "routeCheckIn.stops.stopTypeDeliver");
        case 2:
            return UtilResources.translate("WebClientX_RouteCheckIn_Res", "routeCheckIn.stops.stopTypeCollect");
        case 3:
            return UtilResources.translate("WebClientX_RouteCheckIn_Res", "routeCheckIn.stops.stopTypeMixed");
        case 4:
            return UtilResources.translate("WebClientX_RouteCheckIn_Res", "routeCheckIn.stops.stopTypeIncidental");
        default:
            return UtilResources.translate("WebClientX_General_Res", "grid.notImplemented");
        }
    }
    
    /**
     * Get payment method
     *
     * @param paymentMethod Payment method
     * @return Payment method
     */
    public String getPaymentMethod(int paymentMethod) {
        switch (paymentMethod) {
        case 1:
            return UtilResources.translate("WebClientX_RouteCheckIn_Res", "routeCheckIn.stops.paymMthdCOD");
        case 2:
            return UtilResources.translate("WebClientX_RouteCheckIn_Res", "routeCheckIn.stops.paymMthdCHARGE");
        default:
            return UtilResources.translate("WebClientX_General_Res", "grid.notImplemented");
        }
    }
    
    /**
     * Get stop status
     *
     * @param stopStatus Stop status
     * @return Stop status
     */
    public String getStopStatus(int stopStatus) {
        switch (stopStatus) {
        case 0:
            return UtilResources.translate("WebClientX_RouteCheckIn_Res", "routeCheckIn.stops.stopStatusNormal");
        case 1:
            return UtilResources.translate("WebClientX_RouteCheckIn_Res", "routeCheckIn.stops.stopStatusCancelled");
        case 2:
            return UtilResources.translate("WebClientX_RouteCheckIn_Res", "routeCheckIn.stops.stopStatusMovedOut");
        case 3:
            return UtilResources.translate("WebClientX_RouteCheckIn_Res", "routeCheckIn.stops.stopStatusMovedIn");
        case 4:
            return UtilResources.translate("WebClientX_RouteCheckIn_Res", "routeCheckIn.stops.stopStatusInactive");
        default:
            return UtilResources.translate("WebClientX_General_Res", "grid.notImplemented");
        }
    }
    
    /**
     * Get stop status color
     *
     * @param stopStatus Stop status
     * @return Stop status color
     */
    public String getStopStatusColor(int stopStatus) {
        // Status 0 and any unknown status fall through to black.
        switch (stopStatus) {
        case 1:
            return "gray";
        case 2:
            return "red";
        case 3:
            return "green";
        case 4:
            return "blue";
        default:
            return "black";
        }
    }
    
    /**
     * Get charge delivery fee
     *
     * @param chargeDeliveryFee Charge delivery fee
     * @return Charge delivery fee
     */
    public String getChargeDeliveryFee(int chargeDeliveryFee) {
        switch (chargeDeliveryFee) {
        case 0:
            return UtilResources.translate("WebClientX_RouteCheckIn_Res", "routeCheckIn.stops.deliveryFeeNoCharge");
        case 1:
            return UtilResources.translate("WebClientX_RouteCheckIn_Res", "routeCheckIn.stops.deliveryFeeNormalDeliveryCharge");
        case 2:
            return UtilResources.translate("WebClientX_RouteCheckIn_Res", "routeCheckIn.stops.deliveryFeeSpecialDeliveryCharge");
        default:
            return UtilResources.translate("WebClientX_General_Res", "grid.notImplemented");
        }
    }
    
    /**
     * Get stop purchase order
     *
     * @param stop Stop
     * @return Stop purchase order
     */
    public String getStopPurchaseOrder(Stop stop) {
        // Stays empty when the stop has no invoice headers, null or empty list alike, so the
        // column renders blank rather than failing.
        String purchaseOrder = "";
        if (stop.getInvoiceHeaders() != null && !stop.getInvoiceHeaders().isEmpty()) {
            // Streams each invoice's dummy purchase order, drops duplicates and stops after two
            // distinct values, so the count is 0, 1 or 2 whatever the invoice count. A count of at
            // most 1 means every invoice carries the same value (null counts as one distinct
            // value), and that shared value is shown.
            boolean allInvoicesHaveSamePONumber = stop.getInvoiceHeaders().stream().map(InvoiceHeader::getDummyPurchaseOrder).distinct().limit(2).count() <= 1;
            if (allInvoicesHaveSamePONumber) {
                purchaseOrder = stop.getInvoiceHeaders().get(0).getDummyPurchaseOrder();
            } else {
                // Two or more distinct purchase orders collapse into one translated "multiple"
                // label instead of listing them.
                purchaseOrder = UtilResources.translate("WebClientX_RouteCheckIn_Res", "routeCheckIn.stops.stopPurchaseOrderMultiple");
            }
        }
        return purchaseOrder;
    }
    
    @Override
	public IWebDialog getLicenseDialogCode() {

		return WebXDialog.ROUTE_CHECK_IN;
	}
    
    /**
     * Is column NewRoute visible in datatable Stops
     * 
     * @param stop Stop
     */
    public boolean isVisibleColumnNewRoute(Stop stop) {
        // Delegates with the module flag cached when the form was initialised.
        return isVisibleColumnNewRoute(stop, hasUNFCUSTOM);
    }
    
    public boolean isUndeliverableStop(Stop stop, boolean hasUNFCUSTOM) {
    	// All three conditions must hold: the module flag, a reason code whose cancel-invoice
    	// value is 4, and at least one invoice header on the stop.
    	return hasUNFCUSTOM && hasCancelInvoiceReasonCode(stop) && !ABSCollectionsUtils.isEmpty(stop.getInvoiceHeaders());
    }
    
    public boolean hasCancelInvoiceReasonCode(Stop stop) {
    	// Null-safe for both the stop and its reason code; only a cancel-invoice value of exactly
    	// 4 counts.
    	return stop != null && stop.getReasonCode() != null && stop.getReasonCode().getCancelInvoice() == 4;
    }
    
    /**
     * Is column NewRoute visible in datatable Stops
     * 
     * @param stop Stop
     * @param hasUNFCUSTOM
     */
    public boolean isVisibleColumnNewRoute(Stop stop, boolean hasUNFCUSTOM) {
    	// Unlike isUndeliverableStop, a stop with no invoice headers still shows the column while
    	// the settle button is disabled; once settling is enabled, only stops that still have
    	// invoices qualify.
    	return hasUNFCUSTOM && hasCancelInvoiceReasonCode(stop) && (!isSettleButtonEnabled() || !ABSCollectionsUtils.isEmpty(stop.getInvoiceHeaders()));
    }
    
    /**
     * Is new route list button enabled and something is selected
     * 
     * @param stop Stop
     */
    public boolean isNewRouteButtonEnabledAndSomethingSelected(Stop stop) {
    	// Delegates with the module flag cached when the form was initialised.
    	return isNewRouteButtonEnabledAndSomethingSelected(stop, hasUNFCUSTOM);
    }

    /**
     * Is new route list button enabled and something is selected
     * 
     * @param stop Stop
     * @param hasUNFCUSTOM
     */
    public boolean isNewRouteButtonEnabledAndSomethingSelected(Stop stop, boolean hasUNFCUSTOM) {
    	// Null stop, missing reason code or a false module flag short-circuit to false before the
    	// reason code is dereferenced.
    	if (stop == null || stop.getReasonCode() == null || !hasUNFCUSTOM) {
    		return false;
    	}
    	
    	// A manual route must already be chosen for the undelivered stop and invoices must remain,
    	// otherwise there is nothing to move.
    	return stop.getReasonCode().getCancelInvoice() == 4
        		&& stop.getManualRouteSelectedInRouteCheckInForUndeliveredStop() != null
        		&& (stop.getInvoiceHeaders() != null && !stop.getInvoiceHeaders().isEmpty());
    }
    
    /**
     * Is move invoice dialog button visible
     * 
     * @param stop Stop
     */
    public boolean isVisibleMoveInvoiceDialogBtn(Stop stop) {
        // Shown only when the new-route column applies, the start-of-day review has happened, and
        // the reviewer is not the same user.
        return isVisibleColumnNewRoute(stop) 
                && isStartMyDayReviewed()
                && !isStartMyDaySameUser();
    }
    
    public long getCountOfUndeliverableStopsNotMoved() {
        return countOfUndeliverableStopsNotMoved;
    }
    
    public void setCountOfUndeliverableStopsNotMoved(long countOfUndeliverableStopsNotMoved) {
        this.countOfUndeliverableStopsNotMoved = countOfUndeliverableStopsNotMoved;
    }
    
    public List<Stop> getUndeliverableStops() {
        return undeliverableStops;
    }
    
    public void setUndeliverableStops(List<Stop> undeliverableStops) {
        this.undeliverableStops = undeliverableStops;
    }

    /**
     * Calculate sum of TransactionForApproval amount from all stops.
     * 
     * @return sum of TransactionForApproval amount from all stops.
     */
    public int sumOfTransactionsForApproval() {
        // Sums over the current object list, while sumOfPreBillAmounts and sumOfTotalAmount sum
        // over the full object list, so these totals may cover different rows.
        return getCurrentObjectsList()
                .stream()
                .map(st -> st.getSt().getNoOfTransactionsForApproval())
                .reduce(0, Integer::sum);
    }
    
    /**
     * Calculate sum of prebill amount from all stops.
     * 
     * @return sum of prebill amount from all stops.
     */
    public double sumOfPreBillAmounts() {
        // Uses the full object list, not the current one; each row adds its COD and charge
        // prebilled amounts, for example 10.0 + 5.5 gives 15.5 for that row.
        return getObjectsList()
                .stream()
                .map(st -> st.getSt().getPrebilledAmountCOD() + st.getSt().getPrebilledAmountCharge())
                .reduce(0.0, Double::sum);
    }
    
    /**
     * Calculate sum of lossAndRuinAmnt from all stops.
     * 
     * @return sum of lossAndRuinAmnt from all stops. 
     */
    public double sumOfLossAndRuinAmnt() {
        return getCurrentObjectsList()
                .stream()
                .map(st -> st.getSt().getLossAndRuinAmnt())
                .reduce(0.0, Double::sum);
    }

    public double sumOfAdjustments() {
        // Net adjustment per stop is plus minus minus, for example 20.0 - 7.5 gives 12.5; an empty
        // list sums to 0.0.
        return getCurrentObjectsList()
                .stream()
                .map(st -> st.getSt().getTotalPlusAdjustments() - st.getSt().getTotalMinusAdjustments())
                .reduce(0.0, Double::sum);
    }

    /**
     * Calculate sum of totalAmount from all stops.
     * 
     * @return sum of totalAmount from all stops.
     */
    public double sumOfTotalAmount() {
        // Uses the full object list; each row adds its charge and COD totals.
        return getObjectsList()
                .stream()
                .map(st -> st.getSt().getTotalAmountCharge() + st.getSt().getTotalAmountCOD())
                .reduce(0.0, Double::sum);
    }

    /**
     * Calculate sum of cashCollected from all stops.
     * 
     * @return sum of cashCollected from all stops.
     */
    public double sumOfCashCollected() {
        return getCurrentObjectsList()
                .stream()
                .map(st -> st.getSt().getCashCollected())
                .reduce(0.0, Double::sum);
    }
    
    /**
     * Calculate sum of NoOfOrderTransactions from all stops.
     * 
     * @return sum of NoOfOrderTransactions from all stops.
     */
    public int sumOfNoOfOrderTransactions() {
        return getCurrentObjectsList()
                .stream()
                .map(st -> st.getSt().getNoOfOrderTransactions())
                .reduce(0, Integer::sum);
    }

    /**
     * Calculate sum of PrebilledAmountCOD from all stops.
     * 
     * @return sum of PrebilledAmountCOD from all stops.
     */
    public double sumOfPrebilledAmountCOD() {
        return getCurrentObjectsList()
                .stream()
                .map(st -> st.getSt().getPrebilledAmountCOD())
                .reduce(0.0, Double::sum);
    }
    
    /**
     * Calculate sum of PrebilledAmountCharge from all stops.
     * 
     * @return sum of PrebilledAmountCharge from all stops.
     */
    public double sumOfPrebilledAmountCharge() {
        return getCurrentObjectsList()
                .stream()
                .map(st -> st.getSt().getPrebilledAmountCharge())
                .reduce(0.0, Double::sum);
    }

    public double sumOfTotalPlusAdjustments() {
        return getCurrentObjectsList()
                .stream()
                .map(st -> st.getSt().getTotalPlusAdjustments())
                .reduce(0.0, Double::sum);
    }

    public double sumOfTotalMinusAdjustments() {
        return getCurrentObjectsList()
                .stream()
                .map(st -> st.getSt().getTotalMinusAdjustments())
                .reduce(0.0, Double::sum);
    }

    /**
     * Calculate sum of TotalAmountCOD from all stops.
     * 
     * @return sum of TotalAmountCOD from all stops.
     */
    public double sumOfTotalAmountCOD() {
        return getCurrentObjectsList()
                .stream()
                .map(st -> st.getSt().getTotalAmountCOD())
                .reduce(0.0, Double::sum);
    }
    
    /**
     * Calculate sum of TotalAmountCharge from all stops.
     * 
     * @return sum of TotalAmountCharge from all stops.
     */
    public double sumOfTotalAmountCharge() {
        return getCurrentObjectsList()
                .stream()
                .map(st -> st.getSt().getTotalAmountCharge())
                .reduce(0.0, Double::sum);
    }
    
    /**
     * Calculate sum of TotalAmountUndeliveredCOD+TotalAmountUndeliveredCharge from all stops.
     * 
     * @return sum of TotalAmountUndeliveredCOD+TotalAmountUndeliveredCharge from all stops.
     */
    public double sumOfTotalAmountUndelivered() {
        // Per stop, undelivered COD and undelivered charge are added before summing, so this
        // equals the sum of the two separate undelivered totals below, up to floating-point
        // rounding.
        return getCurrentObjectsList()
                .stream()
                .map(st -> st.getSt().getTotalAmountUndeliveredCOD() + st.getSt().getTotalAmountUndeliveredCharge() )
                .reduce(0.0, Double::sum);
    }
    
    /**
     * Calculate sum of TotalAmountUndeliveredCOD from all stops.
     * 
     * @return sum of TotalAmountUndeliveredCOD from all stops.
     */
    public double sumOfTotalAmountUndeliveredCOD() {
        return getCurrentObjectsList()
                .stream()
                .map(st -> st.getSt().getTotalAmountUndeliveredCOD())
                .reduce(0.0, Double::sum);
    }
    
    /**
     * Calculate sum of TotalAmountUndeliveredCharge from all stops.
     * 
     * @return sum of TotalAmountUndeliveredCharge from all stops.
     */
    public double sumOfTotalAmountUndeliveredCharge() {
        return getCurrentObjectsList()
                .stream()
                .map(st -> st.getSt().getTotalAmountUndeliveredCharge())
                .reduce(0.0, Double::sum);
    }
    
    public boolean isSettleButtonEnabled() {
        return settleButtonEnabled;
    }
    
    public void setSettleButtonEnabled(boolean settleButtonEnabled) {
        this.settleButtonEnabled = settleButtonEnabled;
    }
    
    /*
     *  To set red color fore row if pending lines exist 
     *  
     */
    public String getColor(Stop stop) {
    	// Any pending invoice line transaction, even one, turns the row red.
    	return stop.getCountPendingInvoiceLineTransactions() > 0 ? "red" : "black";
    }

    public List<OverviewTableObject> getInvoiceWithSignatureList() {
        return this.invoiceWithSignatureList;
    }
    
    public void setInvoiceWithSignatureList(List<OverviewTableObject> invoiceWithSignatureList) {
        this.invoiceWithSignatureList = invoiceWithSignatureList;
    }
    
    public boolean isStartMyDayReviewed() {
        return startMyDayReviewed;
    }
    
    public void setStartMyDayReviewed(boolean startMyDayReviewed) {
        this.startMyDayReviewed = startMyDayReviewed;
    }
    
    public boolean isStartMyDaySameUser() {
        return startMyDaySameUser;
    }
    
    public void setStartMyDaySameUser(boolean startMyDaySameUser) {
        this.startMyDaySameUser = startMyDaySameUser;
    }
    
    public List<String> getRouteTransCategWithCustNumbersWithErrors() {
        return routeTransCategWithCustNumbersWithErrors;
    }
    
    public void setRouteTransCategWithCustNumbersWithErrors(List<String> routeTransCategWithCustNumbersWithErrors) {
        this.routeTransCategWithCustNumbersWithErrors = routeTransCategWithCustNumbersWithErrors;
    }
    
    public boolean isVisibleRtErrorMsg() {
        // True only for a non-empty error list; the utility is used for the check, so a null list
        // reads as no errors.
        return ABSCollectionsUtils.isNotEmpty(this.routeTransCategWithCustNumbersWithErrors);
    }
}
