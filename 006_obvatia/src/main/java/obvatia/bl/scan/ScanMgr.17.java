package obvatia.bl.scan;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.DTOBusinessUnitForDeliveryNoteGeneration;
import obvatia.bl.delivery.DeliveryNoteForDeliveryNoteGeneration;
import obvatia.bl.delivery.DeliveryNoteGenerator;
import obvatia.bl.delivery.PackingNoteBox;
import obvatia.bl.delivery.PackingNoteBoxQuantity;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteLineForDeliveryNoteGeneration;
import obvatia.bl.garment.GarmentBatchCustDep;
import obvatia.bl.garment.ShipmentProcedures;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.delivery.PDPackingNoteBox;
import obvatia.dal.delivery.PDPackingNoteBoxQuantity;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.garment.PDGarmentBatch;
import obvatia.dal.garment.PDGarmentBatchSort;
import obvatia.dal.garment.PDShipmentListLine;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.scan.PDActiveStockDelivery;
import obvatia.dal.scan.PDIssueHistory;
import obvatia.dal.scan.PDUniqueItemNonPool;
import obvatia.dto.DTONumber;
import obvatia.dto.garment.DTOShipmentListLineORPack;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.PropertiesChecked;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr
{

	private PDUniqueItemNonPool pdUniqueItemNonPool;

	private PDIssueHistory pdIssueHistory;
	
	private PDWorkOrderLine pdWorkOrderLine;

	private PDActiveStockDelivery pdActiveStockDelivery;

	private PDRouteControl pdRouteControl;

	private PDRoute pdRoute;

	private PDGarmentBatch pdGarmentBatch;

	private PDGarmentBatchSort pdGarmentBatchSort;

	private PDPackingNoteBox pdPackingNoteBox;

	private PDPackingNoteBoxQuantity pdPackingNoteBoxQuantity;
	
	private PDShipmentListLine pdShipmentListLine;
	
	public boolean isCustomerScannedInBatch(long batchID, long customerID) throws ServerArchipelException{
		return pdGarmentBatchSort.isCustomerScannedInBatch(batchID, customerID);
	}

	public int getBoxNumberInBatchForId(long batchID, long itemID)
			throws ServerArchipelException {

		return pdGarmentBatchSort.getBoxNumberInBatchForId(batchID, itemID);

	}

	public ArrayList getCollectionForGarmentBatchCompletnessCheck(long batchId, SelectionCriteria sc)  throws ServerArchipelException {
		return pdGarmentBatch.getCollectionForGarmentBatchCompletnessCheck(batchId, sc);
				
	}

	public ArrayList<GarmentBatchCustDep> loadGarmentBatchDetailsForDeliveryNote(
			long batchID) throws ServerArchipelException {
		return pdGarmentBatch.loadGarmentBatchDetailsForDeliveryNote(batchID);
	}

	@AbsTransactional(doCommit = true)
	public void setToCompletedGarmentBatch(long batchID)
			throws ServerArchipelException {
		pdGarmentBatch.setToCompletedGarmentBatch(batchID);
	}

	@AbsTransactional(doCommit = true, throwToCaller = { ScanException.class })
	public long processOutScanOnDeliveryNoteBoxLabels(long uiID,
			ArrayList scanFlags, boolean accept, long customerID,
			PackingNoteLine pnl, boolean statusChanged, long pnID,
			boolean setPutUpType, int boxNumber) throws ServerArchipelException,
			ScanException {
		long pnlID = -1;
		// The map returned by processOutScanOnDeliveryNote is keyed by packing note line ID; with
		// no entries pnlID stays -1 and the box quantity is still updated for pnl.
		HashMap<Long, ArrayList<PrintQueue>> hm = getScanProcedures()
				.processOutScanOnDeliveryNote(uiID, scanFlags, accept,
						customerID, pnl, statusChanged,
						2L, true, null,
						null, null, null, pnID, setPutUpType);
		// the packing note line ID is taken from the last entry of the result
		Iterator iter = hm.entrySet().iterator();
		// Only the key of the last entry survives this loop, so with a HashMap and several keys
		// the chosen ID depends on hash order, not insertion order.
		while (iter.hasNext()) {
			@SuppressWarnings("unchecked")
			Map.Entry<Long, ArrayList> entry = (Map.Entry<Long, ArrayList>) iter.next();
			pnlID = entry.getKey();
		}
		// Boxes are found by packing note ID plus box number; the first scan into a box number
		// creates the box, later scans reuse it.
		PackingNoteBox box = pdPackingNoteBox.loadBoxLabelWithNumber(pnl
				.getPackingNote().getID(), boxNumber);
		if (box == null) {
			box = new PackingNoteBox();
			box.setPackingNote(pnl.getPackingNote());
			box.setBoxNumber(boxNumber);
			box.setID(pdPackingNoteBox.create(box));
		}
		// One quantity row per packing note line and box; each scan counts as exactly one piece,
		// so a first scan creates the row with 1 and each later scan adds 1 (e.g. three scans of
		// the same line into box 2 give quantity 3).
		PackingNoteBoxQuantity boxQuantity = pdPackingNoteBoxQuantity
				.loadBoxLabelWithNumber(pnl.getID(), box.getID());
		if (boxQuantity == null) {
			boxQuantity = new PackingNoteBoxQuantity();
			boxQuantity.setPackingNoteBox(box);
			boxQuantity.setPackingNoteLine(pnl);
			boxQuantity.setDeliveredQuantity(1);
			boxQuantity.setID(pdPackingNoteBoxQuantity.create(boxQuantity));
		} else {
			boxQuantity.setDeliveredQuantity(boxQuantity
					.getDeliveredQuantity() + 1);
			pdPackingNoteBoxQuantity.store(boxQuantity);
		}
		return pnlID;
	}

	@AbsTransactional(doCommit = true)
	public ArrayList processOutScanBundleOnDeliveryNoteBoxLabels(
			long customerID, PackingNoteLine pnl, boolean statusChanged,
			int boxNumber) throws ServerArchipelException, ScanException {
		// The scan is processed before the box rows are touched, so a ScanException thrown here
		// leaves box and quantity unchanged.
		ArrayList list = getScanProcedures()
				.processOutScanBundleOnDeliveryNote(customerID, pnl,
						statusChanged);
		PackingNoteBox box = pdPackingNoteBox.loadBoxLabelWithNumber(pnl
				.getPackingNote().getID(), boxNumber);
		if (box == null) {
			box = new PackingNoteBox();
			box.setPackingNote(pnl.getPackingNote());
			box.setBoxNumber(boxNumber);
			box.setID(pdPackingNoteBox.create(box));
		}
		// A bundle scan adds 1 to the box quantity just like a single item, not the number of
		// items in the bundle.
		PackingNoteBoxQuantity boxQuantity = pdPackingNoteBoxQuantity
				.loadBoxLabelWithNumber(pnl.getID(), box.getID());
		if (boxQuantity == null) {
			boxQuantity = new PackingNoteBoxQuantity();
			boxQuantity.setPackingNoteBox(box);
			boxQuantity.setPackingNoteLine(pnl);
			boxQuantity.setDeliveredQuantity(1);
			boxQuantity.setID(pdPackingNoteBoxQuantity.create(boxQuantity));
		} else {
			boxQuantity.setDeliveredQuantity(boxQuantity
					.getDeliveredQuantity() + 1);
			pdPackingNoteBoxQuantity.store(boxQuantity);
		}
		return list;
	}

	@AbsTransactional(doCommit = true)
	public void saveNewQuantitiesForBoxLabels(List<PackingNoteBoxQuantity> list)
			throws ServerArchipelException {
		scanService.saveNewQuantitiesForBoxLabels(list);

	}

	/**
	 * BULK PUT UP PER ROUTE
	 */
	public ArrayList getAllForOutscanBulkByRoute(SelectionCriteria sc)
			throws ServerArchipelException {
		return pdActiveStockDelivery.getAllForOutscanBulkByRoute(sc);
	}

	@AbsTransactional(doCommit = true)
	public ArrayList<BulkPutUpRouteView> addRoutesInOutscanBulkByRoute(
			ArrayList<Long> routeList) throws ServerArchipelException {
		// Missing active stock delivery rows must exist before loading, otherwise routes without
		// them would not appear in the loaded views.
		pdActiveStockDelivery
				.addMissingActiveStockDeliveryForOutscanBulk(routeList);
		ArrayList<BulkPutUpRouteView> loadedRoutes = pdActiveStockDelivery
				.loadRoutesForOutscanBulkByRoute(routeList);
		// Null or empty results are returned as they are, and no route control counters are
		// changed.
		if (loadedRoutes == null || loadedRoutes.isEmpty()) {
			return loadedRoutes;
		}
		// The loaded routes are counted as taken into bulk put up by increasing their route
		// controls.
		pdRouteControl.updateAllRouteControlsForOutscanBulk(
				loadedRoutes, true);
		return loadedRoutes;
	}

	public ArrayList<BulkPutUpRouteView> loadRoutesForOutscanBulkByRoute(
			ArrayList<Long> routeList) throws ServerArchipelException {
		return pdActiveStockDelivery.loadRoutesForOutscanBulkByRoute(routeList);
	}

	/**
	 * increase chooses whether the route control counters go up or down for the given routes.
	 */
	@AbsTransactional(doCommit = true)
	public void updateAllRouteControlsForOutscanBulk(ArrayList routeList,
			boolean increase) throws ServerArchipelException {
		pdRouteControl.updateAllRouteControlsForOutscanBulk(routeList, increase);
	}

	@AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
	public void completeRouteForOutscanBulk(long routeControlID)
			throws ServerArchipelException, ScanException {
		// The route control is loaded by ID; its route is only loaded when it is needed for the
		// error text.
		RouteControl rc = new RouteControl(routeControlID);
		pdRouteControl.load(rc);
		// Status 2 blocks completion; the caller gets a ScanException whose message names the
		// route number, description and driving date and asks to try again later.
		if (rc.getInvoicesGenStatus() == 2) {
			pdRoute.load(rc.getRoute());
			throw new ScanException(getResourceBundle().getString(
					"errorInvoiceGeneration")
					+ rc.getRoute().getRouteNumber()
					+ " "
					+ rc.getRoute().getDescription()
					+ " - "
					+ rc.getDrivingDate().toString()
					+ ". "
					+ getResourceBundle().getString("errorTryAgainLater"));
		} else {
			pdRouteControl.completeRouteForOutscanBulk(routeControlID);
		}
	}

	// BEGINEN GETUNIQUEIEMINFOFORSCAN
	@AbsTransactional(throwToCaller = ScanException.class)
	public UniqueItemScanInfo getUniqueItemInfoForScan(String idCode,
			int scanType, long inscanlDate, long pickListID, long customerID,
			ArrayList routeControlID) throws ServerArchipelException,
			ScanException {
		// Delegates with substitute mode switched off.
		return getUniqueItemInfoForScan(idCode, scanType, inscanlDate,
				pickListID, customerID, routeControlID, false);
	}

	@AbsTransactional(throwToCaller = ScanException.class)
	public UniqueItemScanInfo getUniqueItemInfoForScan(String IDCode,
			int scanType, long inscanlDate, long customerID, long distributionPointID)
			throws ServerArchipelException, ScanException {
		// The inscan date is set on the shared ScanProcedures only for this lookup and reset to
		// the current time afterwards; if the lookup throws, the reset does not run and the given
		// date stays set.
		Date inscanDate = ABSDateUtils.fromLongToDate(inscanlDate);
		ScanProcedures sp = getScanProcedures();
		sp.setInscanDate(inscanDate);
		// Pick list ID, route controls and the last two arguments are passed as -1 or null because
		// this variant looks up by customer and distribution point only.
		UniqueItemScanInfo uisi = sp.getUniqueItemInfoForScan(IDCode, scanType,
				-1, customerID, null, false, distributionPointID, -1, -1);
		sp.setInscanDate(new Date(System.currentTimeMillis()));
		return uisi;
	}

	@AbsTransactional(throwToCaller = ScanException.class)
	public UniqueItem getUniqueItemForFlagScan(String idCode)
			throws ServerArchipelException, ScanException {
		return getScanProcedures().getUniqueItemForFlagScan(idCode);
	}

	public ArrayList loadProductsForOutscanBulkByRoute(long routeControlID)
			throws ServerArchipelException {
		return pdActiveStockDelivery.loadProductsForOutscanBulkByRoute(routeControlID);
	}

	@AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
	public void cancelOutscanBulkPutUpByRoute(long activeStockDeliveryID,
			String primaryID, long uniqueItemID) throws ServerArchipelException,
			ScanException {
		getScanProcedures().cancelOutscanBulkPutUpByRoute(
				activeStockDeliveryID, primaryID, uniqueItemID);
	}

	public BulkPutUpRouteView loadRouteForOutscanBulkByRoute(long routeControlID) throws ServerArchipelException 
	{
		return pdActiveStockDelivery.loadRouteForOutscanBulkByRoute(routeControlID);
	}
	// END ROUTE BULK PUTUP

	public ArrayList loadAllRoutesForFullLoadStatusControl(long fromDate,
			long toDate, int status) throws ServerArchipelException {
		return pdActiveStockDelivery.loadAllRoutesForFullLoadStatusControl(
				ABSDateUtils.fromLongToDate(fromDate), ABSDateUtils
						.fromLongToDate(toDate), status);
	}

	public ArrayList loadAllProductGroupsForFullLoadStatusControl(long fromDate,
			long toDate, SelectionCriteria sc) throws ServerArchipelException {
		return pdActiveStockDelivery
				.loadAllProductGroupsForFullLoadStatusControl(ABSDateUtils
						.fromLongToDate(fromDate), ABSDateUtils
						.fromLongToDate(toDate), sc);
	}

	public ArrayList loadAllProductsForFullLoadStatusControl(long fromDate,
			long toDate, SelectionCriteria sc) throws ServerArchipelException {
		return pdActiveStockDelivery.loadAllProductsForFullLoadStatusControl(ABSDateUtils
						.fromLongToDate(fromDate), ABSDateUtils
						.fromLongToDate(toDate), sc);
	}

	public ArrayList loadAllRouteProductsForFullLoadStatusControl(long routeControlID, SelectionCriteria sc) throws ServerArchipelException {
		return pdActiveStockDelivery.loadAllRouteProductsForFullLoadStatusControl(routeControlID, sc);
	}

	public boolean isWorkOrderLineLinkedToPickList(
			long workOrderLineID, ArrayList possibleStatuses) throws ServerArchipelException {
		return pdWorkOrderLine.isWorkOrderLineLinkedToPickList(workOrderLineID, possibleStatuses);
	}

	// //////////////////////
	// Shipment List WO
	// /////////////////////

	@AbsTransactional(doCommit = true)
	public ArrayList processWOScanForShipmentList(String idCode,
			long shipmentListId, long shipToBUId, long supplyingStockRoomId,
			int transportUnitNo) throws ServerArchipelException {
		// Shipment procedures are fetched from the container on each call rather than held as a
		// field.
		ShipmentProcedures shipmentProcedures = (ShipmentProcedures) Main
				.getBean(ShipmentProcedures.class);
		return shipmentProcedures.scanWOForShipmentList(idCode,
				shipmentListId, shipToBUId, supplyingStockRoomId, transportUnitNo);
	}

	// //////////////////////
	// Shipment List OR
	// /////////////////////

	@AbsTransactional(doCommit = true)
	public long processORPackScanForAddToShipmentList(String idCode,
			long shipmentListId, long shipToBUId, long shipByBUId, int transportUnitNo)
			throws ServerArchipelException {
		ShipmentProcedures shipmentProcedures = (ShipmentProcedures) Main
				.getBean(ShipmentProcedures.class);
		return shipmentProcedures.scanORPackForAddToShipmentList(
				idCode, shipmentListId, shipToBUId, shipByBUId, transportUnitNo);
	}

	@AbsTransactional(doCommit = true)
	public boolean processORPackScanForReceiveShipmentList(String idCode, long shipmentListId, long shipByBUId)
			throws ServerArchipelException {
		ShipmentProcedures shipmentProcedures = (ShipmentProcedures) Main
				.getBean(ShipmentProcedures.class);
		return shipmentProcedures.scanORPackForReceiveShipmentList(idCode, shipmentListId, shipByBUId);
	}

	public ArrayList<IssueHistory> getItemsOnShipmentList(ArrayList<DTONumber> sllIds) throws ServerArchipelException {
		return pdIssueHistory.getItemsOnShipmentList(sllIds);
	}

	/**
	 * uniqueItemId is accepted but not passed on; removal goes by issue history and shipment list
	 * line only.
	 */
	@AbsTransactional(doCommit = true)
	public void deleteItemFromShipmentList(long issueHistoryId, long shipmentListLineId, long uniqueItemId) throws ServerArchipelException{
		ShipmentProcedures shipmentProcedures = (ShipmentProcedures) Main.getBean(ShipmentProcedures.class);
		shipmentProcedures.deleteItemFromShipmentList(issueHistoryId, shipmentListLineId);
	}
	
	@AbsTransactional(doCommit = true)
	public void deleteItemFromShipmentListOR(DTOShipmentListLineORPack shipmentListLineORPack, String shipmentListNoAndTransportUnitNo) throws ServerArchipelException{
		ShipmentProcedures shipmentProcedures = (ShipmentProcedures) Main.getBean(ShipmentProcedures.class);
		shipmentProcedures.deleteItemFromShipmentListOR(shipmentListLineORPack, shipmentListNoAndTransportUnitNo);
	}
	
	@AbsTransactional(doCommit = true)
	public void cancelItemFromShipmentListOR(List<DTOShipmentListLineORPack> shipmentListLineORPacks) throws ServerArchipelException{
		ShipmentProcedures shipmentProcedures = (ShipmentProcedures) Main.getBean(ShipmentProcedures.class);
		shipmentProcedures.cancelItemFromShipmentListOR(shipmentListLineORPacks);
	}

	// BEGINEN GETUNIQUEIEMINFOFORSCAN
	@AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
	public UniqueItemScanInfo getUniqueItemInfoForScan(String idCode,
			int scanType, long inscanlDate, long pickListID, long customerID,
			ArrayList routeControlID, boolean isSubstituteMode)
			throws ServerArchipelException, ScanException {
		// Same date handling as the distribution point variant: the inscan date is applied for
		// this lookup only and reset to now once it returns normally.
		Date inscanDate = ABSDateUtils.fromLongToDate(inscanlDate);
		ScanProcedures sp = getScanProcedures();
		UniqueItemScanInfo uisi;
		sp.setInscanDate(inscanDate);
		// The distribution point and the last two arguments are -1 here, so the lookup runs by
		// pick list, customer and route controls.
		uisi = sp.getUniqueItemInfoForScan(idCode, scanType, pickListID,
				customerID, routeControlID, isSubstituteMode, -1, -1, -1);
		sp.setInscanDate(new Date(System.currentTimeMillis()));

		return uisi;
	}
	// END getUniqueItemInfoForScan

	@AbsTransactional(doCommit = true)
	public ArrayList generatePackingNoteFromShipmentList(CallbackObject progress, long employeeID,
			List<RouteControl> routeControls, List<CustomerLink> customers,
			List<DepartmentLink> departments,
			List<DistributionPointLink> distributionPoints, long ldeliveryDate,
			long plantDepartmentID, ArrayList deliveryScans, BatchJobContent bjc,
			String dialogCode, long processingBusinessUnitId, long internalBusinessUnitId,
			long internalPlantDepartmentId,
			HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed,
			int deliveryDateSelectionMode, boolean finalizePackingNotes,
			int plantDepartmentSelection, long deliveryScansReferenceDateL,
			HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId, 
			ArrayList workOrderIDs, ArrayList shipmentListIDs) 	throws ServerArchipelException {
		
		// Progress and errors of the whole generation are reported through this listener, which is
		// always ended in the finally block.
		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(progress,"ShipmentList", "GeneratePackingNoteFromShipmentList", getSession());
		try {
			// Items are selected only by work order and shipment list IDs; the other filters are
			// -1 or null.
			ArrayList items = pdUniqueItemNonPool.getUniqueItemsForOutscanWorkOrdersInBatch(-1, -1, -1, -1, -1, workOrderIDs, shipmentListIDs, null, null);

			// Delivery scans are created for these items first, because packing notes below are
			// generated from delivery scans.
			scanService.generateDeliveryScanForOutScanWorkOrdersInBatch(proxyPL, items, ABSDateUtils.fromLongToDate(ldeliveryDate));
			
			proxyPL.setMessage(getResourceBundle().getString("msgPackingNotes"));
			DeliveryNoteGenerator dnp = (DeliveryNoteGenerator) Main.getBean(DeliveryNoteGenerator.class);
			// The generator is set up with the shipment list status control dialog code, not the
			// dialogCode parameter.
			PropertiesChecked dnpProp = new PropertiesChecked(null);
			dnpProp.setProperty("dialogCode", "ShipmentListStatusControl");
			dnp.initialize(dnpProp);
			DTOBusinessUnitForDeliveryNoteGeneration buDto = new DTOBusinessUnitForDeliveryNoteGeneration();
			buDto.setProcessingBusinessUnitID(processingBusinessUnitId).setInternalBusinessUnitId(internalBusinessUnitId);
			
			PackingNoteLineForDeliveryNoteGeneration pnlpo = new PackingNoteLineForDeliveryNoteGeneration();
			pnlpo.setProcessingPlantDepartmentID(plantDepartmentID).setInternalPlantDepartmentId(internalPlantDepartmentId).setBjc(bjc).setBuDto(buDto);
			DeliveryNoteForDeliveryNoteGeneration po = new DeliveryNoteForDeliveryNoteGeneration();
			po.setEmployeeID(employeeID).setDeliveryDate(ABSDateUtils.fromLongToDate(ldeliveryDate)).setBuDto(buDto);
			// Generation is limited to the given shipment lists; lines are only marked as delivery
			// note generated after it returns without an exception.
			dnp.generateFromDeliveryScans(proxyPL, routeControls, customers, departments, distributionPoints, null,
					deliveryDateSelectionMode, finalizePackingNotes, plantDepartmentSelection, null, null, -1, shipmentListIDs, null, po, pnlpo);
			pdShipmentListLine.updateShipmentListLineDNGenerated(shipmentListIDs);
		} catch (Exception e) {
			proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.handle(e);
		} finally {
			proxyPL.endProcess(getSession());
		}
		// The result is always a new empty list; the outcome is reported only through the progress
		// listener.
		return new ArrayList<Object>();
	}

}
