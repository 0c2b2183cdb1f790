/*
 * Holds the data of one route returns scan: the scanned item, kept either as a UniqueItemNonPool
 * or as a RaggedItem, plus the smart barcode, the customer id found for it, a stop id, a route
 * transaction id and two flags. currentSelectionStep records a SmartBarcodeUtils.SelectionSteps
 * value next to two choice lists, selectionList and smartBarcodeSelectionList. All these fields
 * are independent: setting the step does not change either list, so a caller that changes the step
 * must also replace the list that goes with it.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.dto.DTOCodeDouble;
import obvatia.dto.scan.DTOSmartBarcodeInfoRouteReturns;
import obvatia.util.SmartBarcodeUtils;

import java.util.List;

public class RouteReturnsPO extends PersistentObject {

	/**
	 * currentSelectionStep is null until set, which the constructors never do.
	 */
	private SmartBarcodeUtils.SelectionSteps currentSelectionStep;
	/**
	 * customerIdForSmartBarcode, stopIdForAddingItemToRoute and routeTransactionId are raw long
	 * ids that read 0 until set.
	 */
	private long customerIdForSmartBarcode;
	private int flag;
	/**
	 * raggedItem has no setter; only the IUniqueItem constructor assigns it, so an object built
	 * from an id keeps it null.
	 */
	private RaggedItem raggedItem;
	private List<DTOCodeDouble> selectionList;
	private long stopIdForAddingItemToRoute;
	private UniqueItemNonPool uniqueItemNonPool;
	/**
	 * garmentNotScannedOnRoute and scannedInRA both start false.
	 */
	private boolean garmentNotScannedOnRoute;
	private boolean scannedInRA;
	private long routeTransactionId;
	private List<DTOSmartBarcodeInfoRouteReturns> smartBarcodeSelectionList;
	private String smartBarcode;

	public RouteReturnsPO() {
		this(-1);
	}

	public RouteReturnsPO(long id) {
		super(id);
	}

	/**
	 * The scanned item: a garment of a wearer or a ragged item.
	 */
	public RouteReturnsPO(IUniqueItem item) {
		this(-1);
		// instanceof is false for null, so a null item, or one of any other IUniqueItem type,
		// leaves both uniqueItemNonPool and raggedItem null, with the id still -1.
		if (item instanceof UniqueItemNonPool) {
			this.uniqueItemNonPool = (UniqueItemNonPool) item;
		} else if (item instanceof RaggedItem) {
			this.raggedItem = (RaggedItem) item;
		}
	}

	public SmartBarcodeUtils.SelectionSteps getCurrentSelectionStep() {
		return currentSelectionStep;
	}

	public void setCurrentSelectionStep(SmartBarcodeUtils.SelectionSteps currentSelectionStep) {
		this.currentSelectionStep = currentSelectionStep;
	}

	public long getCustomerIdForSmartBarcode() {
		return customerIdForSmartBarcode;
	}

	public void setCustomerIdForSmartBarcode(long customerIdForSmartBarcode) {
		this.customerIdForSmartBarcode = customerIdForSmartBarcode;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public RaggedItem getRaggedItem() {
		return raggedItem;
	}

	public List<DTOCodeDouble> getSelectionList() {
		return selectionList;
	}

	/**
	 * @param selectionList the choices for the current selection step; null when nothing is left to choose
	 */
	public void setSelectionList(List<DTOCodeDouble> selectionList) {
		this.selectionList = selectionList;
	}

	public long getStopIdForAddingItemToRoute() {
		return stopIdForAddingItemToRoute;
	}

	public void setStopIdForAddingItemToRoute(long stopIdForAddingItemToRoute) {
		this.stopIdForAddingItemToRoute = stopIdForAddingItemToRoute;
	}

	public UniqueItemNonPool getUniqueItemNonPool() {
		return uniqueItemNonPool;
	}

	public void setUniqueItemNonPool(UniqueItemNonPool uniqueItemNonPool) {
		this.uniqueItemNonPool = uniqueItemNonPool;
	}

	public boolean isGarmentNotScannedOnRoute() {
		return garmentNotScannedOnRoute;
	}

	public void setGarmentNotScannedOnRoute(boolean garmentNotScannedOnRoute) {
		this.garmentNotScannedOnRoute = garmentNotScannedOnRoute;
	}

	public boolean isScannedInRA() {
		return scannedInRA;
	}

	public void setScannedInRA(boolean scannedInRA) {
		this.scannedInRA = scannedInRA;
	}

	public long getRouteTransactionId() {
		return routeTransactionId;
	}

	public void setRouteTransactionId(long routeTransactionId) {
		this.routeTransactionId = routeTransactionId;
	}

	/**
	 * @return the routes and customers among which the user picks the one meant by a smart barcode found more than once
	 */
	public List<DTOSmartBarcodeInfoRouteReturns> getSmartBarcodeSelectionList() {
		return smartBarcodeSelectionList;
	}

	public void setSmartBarcodeSelectionList(List<DTOSmartBarcodeInfoRouteReturns> smartBarcodeSelectionList) {
		this.smartBarcodeSelectionList = smartBarcodeSelectionList;
	}

	public String getSmartBarcode() {
		return smartBarcode;
	}

	public void setSmartBarcode(String smartBarcode) {
		this.smartBarcode = smartBarcode;
	}
}
