/*
 * Backs the add/modify dialog for an adjustment route transaction on an invoice line. initForm
 * loads the transaction from the conversation bean. It then seeds the adjusted quantity, amount
 * and delivered quantity: zero in ADD mode, or NumberValue1, DoubleValue1 and NumberValue2 in
 * MODIFY mode. Each "new" total is the pre-bill value plus the adjustment. The pre-bill value
 * comes from the parent route transaction when one is set and the current one is not linked to an
 * existing invoice line, and from the invoice line otherwise. The change handlers validate and
 * recompute these values; the prev* snapshots let them detect real edits, so mode must be set
 * before initForm.
 */
package obvatia.x.model.billing.routecheckin;

import obvatia.bl.ABSModules;
import obvatia.bl.applicationaccess.webX.IWebDialog;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSStringUtils;
import obvatia.x.controller.billing.routecheckin.RouteCheckInUtils;
import obvatia.x.menu.WebXDialog;
import obvatia.x.model.GenericTableForm;
import obvatia.x.util.UtilResources;
import obvatia.x.util.Utils;
import obvatia.x.util.UtilsBilling;
import obvatia.x.util.UtilsLocale;

import jakarta.annotation.PostConstruct;
import jakarta.faces.view.ViewScoped;
import jakarta.inject.Named;

import java.text.MessageFormat;
import java.util.Map;

/**
 * This class is used to perform operations for the add/modify adjustment dialog.
 *
 */

@Named
@ViewScoped
public class AddModifyInvoiceAdjustmentsForm extends GenericTableForm<RouteTransaction> {

	/**
	 * Quantity bounds shown in the range warning; setValuesChangedIfValid enforces the upper one,
	 * while the lower limit it checks is -preBilledQty from getMinAdjustedQty.
	 */
	public static final int MIN_VALUE_ADJUSTED_QTY = -9999999;

	public static final int MAX_VALUE_ADJUSTED_QTY = 9999999;
	
	public static final double MIN_VALUE_ADJUSTED_AMOUNT = - Double.MAX_VALUE;

	public static final double MAX_VALUE_ADJUSTED_AMOUNT = Double.MAX_VALUE;

	/**
	 * initAdjustedQty, initAdjustedAmount and initAdjustedDeliveredQty all branch on this, so it
	 * has to be set before initForm runs.
	 */
	public enum Mode {
		ADD, MODIFY
	}

	private Mode mode = Mode.MODIFY;

	private RouteTransaction currentRouteTransaction;

	private RouteTransaction parentRouteTransaction;

	/**
	 * The prev* values are snapshots of the last accepted values; setValuesChangedIfValid,
	 * updateRouteTransactionType and updateRebill compare against them to act only on a real
	 * change.
	 */
	private double prevAdjustedAmount;
	private long prevReasonCodeID;
	private long adjustedQty;
	private long prevAdjustedQty;
	private long newBilledQty;
	// adjusted amount can be negative
	private double adjustedAmount;
	private long adjustedDeliveredQty;
	private double newAmount;
	private long newDeliveredQty;

	/**
	 * Keyed by route transaction type ID; only 701 and 702 are looked up here.
	 */
	private Map<Integer, RouteTransactionType> routeTransactionTypes;
	
	/*
	 * The dialog needs to hide UI for some columns if the UNFCUSTOM module is not set.
	 */
	private boolean hasUNFCustom;

	@Override
	@PostConstruct
	public void postConstruct() throws ServerArchipelException {
		routeTransactionTypes = Utils.getProxy().getBillingMgr().getRTTypesForAddModifyDialog();
	}
	
	@Override
	public IWebDialog getLicenseDialogCode() {
		return WebXDialog.ROUTE_CHECK_IN;
	}
	
	@Override
	public void initForm() {

		hasUNFCustom = Utils.getProxy().hasModule(ABSModules.UNFCUSTOM);
		setValuesChanged(false);
		resetUIComponent("idAddModifyInvoiceAdjustmentsDialog");

		// With no object in the conversation, a blank transaction with reason code -1 is used, so
		// the getters below always have a non-null transaction.
		currentRouteTransaction = (RouteTransaction) conversationBean
				.get(AddModifyInvoiceAdjustmentsForm.class, "currentObject");
		if (currentRouteTransaction == null) {
			currentRouteTransaction = new RouteTransaction();
			currentRouteTransaction.setReasonCode(new ReasonCode((long) -1));
		}
		// A new adjustment starts at amount 0, which isNegativeAdjustment counts as negative, so
		// type 701 matches the starting amount.
		if (mode == Mode.ADD) {
			if(hasUNFCustom ){
				currentRouteTransaction.setRebill(RouteCheckInUtils.isInvoiceLineTypeRebillAdjustment(currentRouteTransaction));
				
			}
			// negative adjustment type
			currentRouteTransaction.setRouteTransactionType(routeTransactionTypes.get(701));
		}
		// Order matters: each snapshot is taken right after its init, so untouched values are not
		// later flagged as changed, and the compute* calls need the adjusted values set first.
		initAdjustedQty();
		prevAdjustedQty = adjustedQty; 
		computeNewBilledQty();
		initAdjustedAmount();
		computeNewAmount();
		prevAdjustedAmount = adjustedAmount; 
		initAdjustedDeliveredQty();
		computeNewDeliveredQty();
		// -1 stands in for "no reason code", matching the blank transaction created above.
		prevReasonCodeID = currentRouteTransaction.getReasonCode() != null
				? currentRouteTransaction.getReasonCode().getID() : -1;
	}

	public RouteTransaction getParentRouteTransaction() {
		return parentRouteTransaction;
	}

	public void setParentRouteTransaction(RouteTransaction parentRouteTransaction) {
		this.parentRouteTransaction = parentRouteTransaction;
	}
	
	@Override
	public String getTableFormTitle() {
		return UtilResources.translate("WebClientX_RouteCheckIn_Res", "invoiceAdjustments.idAddModifyDialog.sectionHeaderTitle");
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public RouteTransaction getCurrentRouteTransaction() {
		return currentRouteTransaction;
	}

	public long getAdjustedQty() {
		return adjustedQty;
	}

	public void setAdjustedQty(long adjustedQty) {
		this.adjustedQty = adjustedQty;
	}

	public double getNewBilledQty() {
		return newBilledQty;
	}

	public void setNewBilledQty(long newBilledQty) {
		this.newBilledQty = newBilledQty;
	}

	public double getNewAmount() {
		return newAmount;
	}

	public void setNewAmount(double newAmount) {
		this.newAmount = newAmount;
	}

	public long getNewDeliveredQty() {
		return newDeliveredQty;
	}

	public void setNewDeliveredQty(long newDeliveredQty) {
		this.newDeliveredQty = newDeliveredQty;
	}

	public double getAdjustedAmount() {
		return adjustedAmount;
	}

	public void setAdjustedAmount(double adjustedAmount) {
		this.adjustedAmount = adjustedAmount;
	}
	
	public String getAdjustmentType() {
		return currentRouteTransaction.getRouteTransactionType() != null ? currentRouteTransaction.getRouteTransactionType().getDescription(): "";
	}

	public long getAdjustedDeliveredQty() {
		return adjustedDeliveredQty;
	}

	public void setAdjustedDeliveredQty(long adjustedDeliveredQty) {
		this.adjustedDeliveredQty = adjustedDeliveredQty;
	}
	
	/**
	 * The original adjusted amount is kept in DoubleValue11 of the transaction, separate from the
	 * editable amount in DoubleValue1.
	 */
	public double getOrigAdjustedAmount() {
		return currentRouteTransaction.getDoubleValue11();
	}

	public long getPrevReasonCodeID() {
		return prevReasonCodeID;
	}

	/**
	 * Only product lines that have a wearer employment show a wearer, as "number fullName"; every
	 * other case gives an empty string.
	 */
	public String getWearer() {
		if (currentRouteTransaction.getInvoiceLine() instanceof InvoiceLineProduct
				&& ((InvoiceLineProduct) currentRouteTransaction.getInvoiceLine())
						.getWearerEmployment() != null) {
			Wearer wearer = ((InvoiceLineProduct) currentRouteTransaction.getInvoiceLine()).getWearerEmployment()
					.getWearer(); 
			return RouteCheckInUtils.formatLongInScreen(wearer.getWearerNumber()) + " " +RouteCheckInUtils.formatStringInScreen(wearer.getFullName());
		}
		return "";
	}

	/**
	 * Gives "type - subType" when a subtype is present, else just the type; e.g. "A" and "B" give
	 * "A - B".
	 */
	public String getInvoiceLineTypeDescription() {
		if (currentRouteTransaction.getInvoiceLine() == null) {
			return "";
		}
		String type = currentRouteTransaction.getInvoiceLine().getInvoiceLineType().getDescription();
		String subType = currentRouteTransaction.getInvoiceLine().getInvoicelineSubTypeDescription();
		return !ABSStringUtils.isEmpty(subType) ? type + " - " + subType : type;
	}

	/**
	 * If we added a new adjustment for a RT without existing invoice line, addedQty is stored in the route transaction as NumberValue2
	 * 
	 */
	public long getPreBillDeliveredQty() {
		// Non-product lines report 0 delivered, so changeAdjustedDeliveredQty then clamps any
		// negative adjustment to 0.
		if (!(currentRouteTransaction.getInvoiceLine() instanceof InvoiceLineProduct)) {
			return 0;
		}
		return parentRouteTransaction != null && !currentRouteTransaction.isRouteTransactionLinkedToExistingInvoiceLine()
				? parentRouteTransaction.getNumberValue2()
				: (long) ((InvoiceLineProduct) currentRouteTransaction.getInvoiceLine()).getDeliveredQty();
	}

	public void initAdjustedQty() {
		switch (mode) {
		case ADD:
			adjustedQty = 0;
			break;
		case MODIFY:
			adjustedQty = currentRouteTransaction.getNumberValue1();
			break;
		default:
			throw new IllegalArgumentException("Unexpected value: " + mode);
		}
	}

	/**
	 * Example: pre-billed 10 and adjusted -3 give a new billed quantity of 7.
	 */
	public void computeNewBilledQty() {
		newBilledQty = getPreBilledQty() + adjustedQty;
	}

	/**
	 * If we added a new adjustment for a RT without existing invoice line, preBilledQty is stored in the route transaction as NumberValue1
	 * 
	 */
	public long getPreBilledQty() {
		InvoiceLine invoiceLine = currentRouteTransaction.getInvoiceLine();
		long invoiceLineBilledQty = invoiceLine != null ? (long) invoiceLine.getBilledQty() : 0;
		// Same source rule as getPrebillAmount and getPreBillDeliveredQty, so all three pre-bill
		// values come from one place.
		return parentRouteTransaction != null
				&& !currentRouteTransaction.isRouteTransactionLinkedToExistingInvoiceLine() ? parentRouteTransaction
						.getNumberValue1() : invoiceLineBilledQty;
	}

	/**
	 * Quantity edits drive the amount: with a positive unit price, amount = qty × price, each
	 * rounded to plant decimals. E.g. price 2.5 and qty -4 give -10.0. With price 0 the amount is
	 * left as entered.
	 */
	public void changeAdjustedQty() {

		if (!setValuesChangedIfValid()) {
			return;
		}

		computeNewBilledQty();
		InvoiceLine invoiceLine = currentRouteTransaction.getInvoiceLine();
		double price = getPriceByInvoiceLine(invoiceLine);
		if (price > 0) {
			price = ABSNumberUtils.round(price, new UtilsBilling().getCurrentPlantCurrencyDecimals());
			adjustedAmount = ABSNumberUtils.round(adjustedQty * price, new UtilsBilling().getCurrentPlantInvoiceAmountDecimals());
			actionsWhenAdjustedAmountChanged();
		}
		changeAdjustedDeliveredQty();
		prevAdjustedQty = adjustedQty;
	}

	/**
	 * If the line has no price, a unit price is derived as prebill amount / pre-billed qty. E.g.
	 * 50.0 / 20 gives 2.5; it stays 0 when either is 0.
	 */
	private double getPriceByInvoiceLine(InvoiceLine invoiceLine) {
		double price = 0;
		if (invoiceLine != null) {			
			price = invoiceLine.getPrice();
			if (price == 0 && getPreBilledQty() != 0 && getPrebillAmount() != 0) {
				// derive the unit price from the pre-billed amount
				price = getPrebillAmount() / getPreBilledQty();
			}
		}
		return price;
	}

	/**
	 * The type and rebill updates compare prevAdjustedAmount with the new amount, so the snapshot
	 * must be refreshed last.
	 */
	private void actionsWhenAdjustedAmountChanged() {
		computeNewAmount();
		updateRouteTransactionType();
		updateRebill();
		prevAdjustedAmount = adjustedAmount;
	}

	/**
	 * Positive adjustments copy straight over; negative ones are clamped so delivered never drops
	 * below 0. E.g. pre-bill delivered 5 and adjusted -8 give -5, so the new delivered quantity is
	 * 0.
	 */
	public void changeAdjustedDeliveredQty() {

		if (!setValuesChangedIfValid()) {
			return;
		}

		if (adjustedQty >= 0) {
			adjustedDeliveredQty = adjustedQty;
		} else {
			long possibleValue = getPreBillDeliveredQty() + adjustedQty;
			adjustedDeliveredQty = possibleValue >= 0 ? adjustedQty : -getPreBillDeliveredQty();

		}
		computeNewDeliveredQty();
	}

	public void computeNewDeliveredQty() {
		newDeliveredQty = getPreBillDeliveredQty() + adjustedDeliveredQty;
	}

	/**
	 * Once set, the changed flag stays true. Out-of-range values are reset to 0 after the change
	 * check. The handlers do nothing until some value differs from its snapshot. E.g. pre-billed
	 * 10 with adjusted -12 becomes 0.
	 */
	public boolean setValuesChangedIfValid() {
		if (!isValuesChanged() && (prevAdjustedQty != adjustedQty || prevAdjustedAmount != adjustedAmount)) {
			setValuesChanged(true);
		}
		if (adjustedQty < getMinAdjustedQty() || adjustedQty > MAX_VALUE_ADJUSTED_QTY) {
			adjustedQty = 0;
		}
		if (adjustedAmount < getMinAdjustedAmount() || adjustedAmount > Double.MAX_VALUE) {
			adjustedAmount = 0;
		}
		return isValuesChanged();
	}

	/**
	 * Keeps the new billed quantity at 0 or above.
	 */
	public long getMinAdjustedQty() {
		return - getPreBilledQty();
	}
	
	/**
	 * Keeps the new amount at 0 or above.
	 */
	public double getMinAdjustedAmount() {
		return - getPrebillAmount();
	}

	public void initAdjustedAmount() {
		switch (mode) {
		case ADD:
			adjustedAmount = 0;
			break;
		case MODIFY:
			adjustedAmount = currentRouteTransaction.getDoubleValue1();
			break;
		default:
			throw new IllegalArgumentException("Unexpected value: " + mode);
		}
	}

	public void computeNewAmount() {
		newAmount = getPrebillAmount() + adjustedAmount;
	}

	public double getPrebillAmount() {
		InvoiceLine invoiceLine = currentRouteTransaction.getInvoiceLine();
		double invoiceLineAmount = invoiceLine != null ? invoiceLine.getAmount() : 0;
		return parentRouteTransaction != null
				&& !currentRouteTransaction.isRouteTransactionLinkedToExistingInvoiceLine()
						? parentRouteTransaction.getDoubleValue1() : invoiceLineAmount;
	}

	/**
	 * Validates the input, then recomputes the total and, if needed, the type and rebill flag.
	 */
	public void changeAdjustedAmount() {
		if (!setValuesChangedIfValid()) {
			return;
		}
		actionsWhenAdjustedAmountChanged();
	}

	/**
	 * Update rebill of route transaction if needed
	 * 
	 */
	private void updateRebill() {
		// Crossing from ≤0 to a positive amount clears rebill. Crossing back to ≤0 restores the
		// default from RouteCheckInUtils. Other changes leave rebill as is.
		if (hasUNFCustom && prevAdjustedAmount != adjustedAmount) {
			if (prevAdjustedAmount <= 0 && adjustedAmount > 0) {
				currentRouteTransaction.setRebill(false);
			} else if (prevAdjustedAmount > 0 && adjustedAmount <= 0) {
				currentRouteTransaction.setRebill(RouteCheckInUtils.isInvoiceLineTypeRebillAdjustment(currentRouteTransaction));
			}
		}
	}
	
	/** 
	 * Change RouteTransactionType depending on adjustment amount
	 * (701 = negative adjustment, 702 = positive adjustment)
	 */
	private void updateRouteTransactionType() {
		// In ADD mode the type always follows the sign of the amount. In MODIFY mode only
		// transactions already typed 701 or 702 are retyped, so other types are kept. An amount of
		// 0 gives 701.
		if (prevAdjustedAmount != adjustedAmount) {
			if (mode != AddModifyInvoiceAdjustmentsForm.Mode.MODIFY 
					|| currentRouteTransaction.getRouteTransactionType().getID() == 701
					|| currentRouteTransaction.getRouteTransactionType().getID() == 702) {
					if (isNegativeAdjustment()) {
						currentRouteTransaction.setRouteTransactionType(routeTransactionTypes.get(701));
					} else {
						currentRouteTransaction.setRouteTransactionType(routeTransactionTypes.get(702));
					}
			}
		}
	}

	public void initAdjustedDeliveredQty() {
		switch (mode) {
		case ADD:
			adjustedDeliveredQty = 0;
			break;
		case MODIFY:
			adjustedDeliveredQty = currentRouteTransaction.getNumberValue2();
			break;
		default:
			throw new IllegalArgumentException("Unexpected value: " + mode);
		}
	}

	public boolean isRebillDisabled() {
		return RouteCheckInUtils.isRebillDisabled(currentRouteTransaction);
	}

	private boolean isNegativeAdjustment() {
		return adjustedAmount <= 0;
	}

	public String getLineNumber(InvoiceLine invoiceLine) {
		return invoiceLine != null && invoiceLine.getLineNumber() > 0 ? String.valueOf(invoiceLine.getLineNumber()) : "";
	}

	public boolean hasUNFCustom() {
		return hasUNFCustom;
	}
	
	/**
	 * An added adjustment has no mobile device yet, so null is passed; null is returned only if
	 * mode is null.
	 */
	public String getAdjustmentSource() {
		if (mode == Mode.MODIFY) {
			return RouteCheckInUtils.getStringAdjustmentSource(currentRouteTransaction.getMobileDevice());
		} else if (mode == Mode.ADD) {
			return RouteCheckInUtils.getStringAdjustmentSource(null);
		}
		return null;
	}
	
	/**
	 * Required by message: addModifyDialog.warningValueRangeQty
	 */
	public String getMessageWarningValueRangeQty() {
		// The resource message is filled with the quantity bounds; the result is then formatted
		// again with getMinAdjustedAmount as argument {0}.
		String message = UtilResources.getMessageResourceString("WebClientX_General_Res",
				"invoiceAdjustments.addModifyDialog.warningValueRangeQty", new Object[] {MIN_VALUE_ADJUSTED_QTY, MAX_VALUE_ADJUSTED_QTY}, UtilsLocale.getLocale());
		return MessageFormat.format(message, getMinAdjustedAmount());
	}
	
	/**
	 * When blocked, rebill is cleared and an error is attached to idAdjustedAmountError, without
	 * marking the form changed; otherwise the form is marked changed.
	 */
	public void checkAndUpdateRebill(InvoiceLine invoiceLine) {
		if (blockRebillSalesNote(invoiceLine)) {
			currentRouteTransaction.setRebill(false);
			Utils.addErrorMessage("WebClientX_General_Res", "invoiceAdjustments.rebillSalesNoteNoQtyErrorMsg", "idAdjustedAmountError");
			return;
		}
		setValuesChanged(true);
	}
	
	public boolean blockRebillSalesNote(InvoiceLine invoiceLine) {
		// invoiceLine must be non-null; blocking applies only to line type ID 5 when the adjusted
		// quantity is 0.
		return invoiceLine.getInvoiceLineType().getID() == 5 && getAdjustedQty() == 0;
	}
}
