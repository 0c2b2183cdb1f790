package obvatia.bl.scan;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.GarmentBatch;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDStop;
import obvatia.dal.delivery.PDBagTag;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.garment.PDGarmentBatch;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDReceiveInStockHistory;
import obvatia.dal.garment.PDStockQuantity;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.scan.PDMultiReadExceptionReason;
import obvatia.dal.scan.PDMultiReadScanBatch;
import obvatia.dal.scan.PDMultiReadScanBatchContKnt;
import obvatia.dal.scan.PDMultiReadScanBatchContents;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDRaggedItem;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dal.scan.PDWorkstationSpecialScans;
import obvatia.dal.uhf.PDUHFTagFilter;
import obvatia.dto.DTONumber;
import obvatia.dto.multiread.VariableServiceShortcutDetails;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr {
	private static final Logger loggerScanMgr = LogManager.getLogger();

	// *** DATA ACCESS OBJECTS ***
	private PDUniqueItem pdUniqueItem;
	private PDRaggedItem pdRaggedItem;
	private PDScan pdScan;
	private PDNonUniqueItem pdNonUniqueItem;
	private PDUniqueItemFlag pdUniqueItemFlag;
	private PDDeliveryVariations pdDeliveryVariations;
	private PDQualityGrade pdQualityGrade;
	private PDReceiveInStockHistory pdReceiveInStockHistory;
	private PDStop pdStop;
	private PDPackingNoteContainer pdPackingNoteContainer;
	private PDWorkstationSpecialScans pdWorkstationSpecialScans;
	private PDRoute pdRoute;
	
	private PDMultiReadExceptionReason pdMultiReadExceptionReason;
	private PDStockQuantity pdStockQuantity;
	
	private PDBusinessUnit pdBusinessUnit;
	private PDBagTag pdBagTag;
	
	private PDMultiReadScanBatchContents pdMultiReadScanBatchContents;
	private PDUHFTagFilter pdUHFTagFilter;
	private PDMultiReadScanBatchContKnt pdMultiReadScanBatchContKnt;
	private PDMultiReadScanBatch pdMultiReadScanBatch;

	private PDGarmentBatch pdGarmentBatch;
	// *** INNER OBJECTS ***

	private UniqueItemLoadService uniqueItemLoadService;
	private AppServerCache appServerCache;
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/*
	 * This method returns the UniqueItem based on the IDCode.
	 * A check is performed to see that this Item is indeed on Stock (10)
	 * and was received with the given purchase order.
	 */
	public UniqueItem getUniqueItemForUndoStockReception(String IDCode, String purchaseOrderNumber,
														 long receiveInStockHistoryIDArgument) throws ServerArchipelException {
		// These sentinels use -1 for "not found", the same convention the lookups below return.
		long managingBU = -1, targetStockroom = -1, workOrderID = -1, itemID = -1;

		// The setting decides which lookup flags are used. With it on, the ID is searched across
		// business units. With it off, only items in the current business unit's context are
		// searched.
		if (databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID()) {
			itemID = pdUniqueItem.getUniqueItemID(IDCode, false, false, true, true, getSession().getCurrentBusinessUnit().getID(), false, true);
		}
		else {
			// search only context dependent items without PushOrder filter
			itemID = pdUniqueItem.getUniqueItemID(IDCode, true, false, true, true, getSession().getCurrentBusinessUnit().getID(), false, false);

			// give an error if the item is not pushed and not managed by the context BU but by another BU
			long anotherItemID = -1;
			// Another business unit is only checked when the managing unit is known and differs
			// from the session's unit.
			if ((managingBU > 0) && (managingBU != getSession().getCurrentBusinessUnit().getID())) {
				anotherItemID = pdUniqueItem.getUniqueItemID(IDCode, true, false, true, true, managingBU, false, false);
			}
			// This throws only when the ID resolves both here and under the managing unit. The
			// message then names the managing unit so the user knows where the item lives.
			if ((itemID > 0) && (managingBU > 0) && (managingBU != getSession().getCurrentBusinessUnit().getID()) && (anotherItemID > 0)) {
				// not pushed item existing in another BU
				BusinessUnit bu = pdBusinessUnit.getBusinessUnitCodeAndDesc(managingBU);
				// If the managing unit cannot be loaded, no error is raised and processing
				// continues with the item found in context.
				if (bu != null) {
					String msg = getResourceBundle().getString("msgDuplicateIDPushOrder1") + " " + bu.getDescription() + ". " + getResourceBundle().getString("msgDuplicateIDPushOrder2");
					throw new ServerArchipelException(msg, msg);
				}
			}
		}

		// -1 from the unique item lookup means no active item matched. The ragged lookup only
		// chooses which error message is shown, because both paths throw.
		if (itemID == -1) {
			// No item found: this can be either a non existing ID or a ragged ID
			itemID = pdRaggedItem.getUniqueItemID(IDCode);
			if (itemID != -1) {
				throw new ServerArchipelException(getResourceBundle().getString("msgUniqueItem1") + " " + IDCode + " " + getResourceBundle().getString("msgUniqueItemRagged"), getResourceBundle().getString("msgUniqueItemRagged"));
			} else {
				throw new ServerArchipelException(getResourceBundle().getString("msgIDCodeNotFound") + " (" + IDCode + ")", getResourceBundle().getString("msgIDCodeNotFound") + " (" + IDCode + ")");
			}
		}

		// Item found
		long statusStockID = appServerCache.getStatusID("UI", "10", getSession().getLocale());
		UniqueItem ui = uniqueItemLoadService.getUniqueItem(itemID);

		// Only items currently on stock can have their reception undone. The message includes the
		// item's actual status.
		if (ui.getStatus().getID() != statusStockID) {
			throw new ServerArchipelException(getResourceBundle().getString("msgUniqueItem1") + " " + IDCode + " "+
					getResourceBundle().getString("msgNotOnStock") + " " +
					getResourceBundle().getString("msgStatusIs") + " " + ui.getStatus().getFactoryDescription(),
					getResourceBundle().getString("msgUniqueItem1") + " " + IDCode + " "+
							getResourceBundle().getString("msgNotOnStock") + " " +
							getResourceBundle().getString("msgStatusIs") + " " + ui.getStatus().getFactoryDescription());
		}
		// get StockRoom_ID for StockRoomLocation_ID
		// check also product & size definition
		SelectionCriteria sc = new SelectionCriteria();
		// The stock room is derived from the item's own stock room location, so the history must
		// match the room the item actually sits in.
		long stockRoomID =  HelperService.getIDByCode("StockRoomLocation", "StockRoomLocation_ID", "StockRoom_ID", ui.getUniqueItemFixedInfo().getStockRoomLocation().getID());
		// All five conditions must match. A reception of the same ID under another purchase order,
		// product, size or room is not accepted.
		sc.addCondition("stockRoom", 1, stockRoomID, 9);
		sc.addCondition("purchaseordernumber", 1, purchaseOrderNumber, 9);
		sc.addCondition("product", 1, ui.getProduct().getID(), 9);
		sc.addCondition("sizeDefinition", 1, ui.getSizeDefinition().getID(), 9);
		sc.addCondition("primaryId", 1, IDCode, 9);

		ArrayList<ReceiveInStockHistory> list = pdReceiveInStockHistory.getCollection(sc);
		// No matching history, whether the result is null or empty, means the item was not
		// received with this purchase order.
		if (list==null||list.isEmpty()){
			throw new ServerArchipelException(getResourceBundle().getString("msgUniqueItem1") + " " + IDCode + " "+
					getResourceBundle().getString("msgNotReceivedWithPO"),
					getResourceBundle().getString("msgNotReceivedWithPO"));
		}
		// When several history records match, only the first one returned is used for the row
		// location check.
		long receiveInStockHistoryID=list.get(0).getID();

		// check scanned row location for undo stock reception
		if (receiveInStockHistoryID != -1 && ui.getUniqueItemFixedInfo() != null
				&& ui.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
			// This only runs when the item has a stock room location. Otherwise the row location
			// check is skipped and the item is returned.
			boolean checkRowLoc = pdReceiveInStockHistory.checkRowLocation(ui
					.getUniqueItemFixedInfo().getStockRoomLocation().getID(), receiveInStockHistoryID);
			// The error shows the row location message, while the second text is the
			// purchase-order message.
			if (!checkRowLoc) {
				throw new ServerArchipelException(getResourceBundle().getString("msgRowLocation1"),
						getResourceBundle().getString("msgNotReceivedWithPO"));
			}
		}
		return ui;
	}

	/*
	 * Reverses the stock reception of every given ReceiveInStockHistory record,
	 * unique items and non unique items alike, in one single transaction.
	 */
	@AbsTransactional(doCommit=true)
	public void undoStockReception (long stockRoomID, ArrayList<ReceiveInStockHistory> receiveInStockHistoryList,
									PurchaseOrderLine purchaseOrderLine,
									long stockTransferHeaderID, long stockTransferLineID ) throws ServerArchipelException {
		// A single ScanProcedures instance serves every record in the list.
		ScanProcedures scanProcedures = getScanProcedures ();
		boolean forUnique;
		int quantity;
		UniqueItem uniqueitem;

		// All records run in one committed transaction. An exception on any record stops the loop
		// and propagates, so the remaining records are not processed.
		for(ReceiveInStockHistory receiveInStockHistory:receiveInStockHistoryList ){
			// A record with a primary ID is a unique item. A record without one is treated as a
			// non unique quantity.
			forUnique = receiveInStockHistory.getPrimaryId() != null;

			loggerScanMgr.debug ("---undoStockReception CMU, receiveInStockHistoryID = " + receiveInStockHistory.getID() + ", forUnique = " + forUnique + ", scanProcedures=" + scanProcedures);

			if (forUnique) {
				// The purchase order number is turned into a String by concatenation. The item
				// must still pass every check in getUniqueItemForUndoStockReception before it is
				// reversed.
				uniqueitem = getUniqueItemForUndoStockReception(receiveInStockHistory.getPrimaryId(),"" + receiveInStockHistory.getPurchaseOrderNumber(),-1);
				scanProcedures.undoStockReceptionUnique(uniqueitem, receiveInStockHistory, purchaseOrderLine);
			} else {
				// The history quantity is narrowed to int. Any fractional part, or any value
				// beyond the int range, does not survive the cast.
				quantity = (int)receiveInStockHistory.getQuantity();
				// Non unique reversals also carry the stock transfer header and line IDs, so the
				// transfer they belong to can be adjusted.
				scanProcedures.undoStockReceptionNonUnique(receiveInStockHistory, purchaseOrderLine, stockTransferHeaderID, stockTransferLineID, quantity);
			}
		}
	}

	/*
	 * This method returns the basic info for a bag tag with information from a receive scan
	 * at the given pickup date.
	 */
	@AbsTransactional(throwToCaller = ScanException.class)
	public BagTagScanInfo getBagTagInfoForReceiveScan(String IDCode, long pickUpDateL, Route pickUpRoute) throws ServerArchipelException, ScanException{
		// The pickup date arrives as a long and is converted to a java.sql.Date before the lookup.
		java.sql.Date pickUpDate = ABSDateUtils.fromLongToDate(pickUpDateL);
		return getScanProcedures().getBagTagInfoForScan(IDCode, pickUpDate, pickUpRoute);
	}

	/*
	 * This method will process a bag tag scan for receive.
	 */
	@AbsTransactional(doCommit = true)
	public void processBagTagReceiveScan(BagTagScanInfo bagTag) throws ServerArchipelException{
		getScanProcedures().processReceiveScanBagTag(bagTag);
	}

	/**
	 * ScanException is passed through to the caller unchanged, so the client can react to
	 * scan-specific failures.
	 */
	@AbsTransactional(throwToCaller = ScanException.class)
	public UniqueItem getUniqueItemForStockInventory(long businessUnitID, String idCode, long stockRoomLocationID) throws ServerArchipelException, ScanException{
		return getScanProcedures().getUniqueItemForStockInventory(businessUnitID, idCode, stockRoomLocationID);
	}

	@AbsTransactional(doCommit = true)
	public void processUniqueItemForStockInventory(UniqueItem ui, long srlID) throws ServerArchipelException{
		// Any exception is routed through the server exception handler instead of being thrown
		// as-is from here.
		try{
			getScanProcedures().processUniqueItemForStockInventory(ui, srlID);
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
	}

	public boolean isStockInventoryAlreadyScanned(String IDCode) throws ServerArchipelException{
		return pdScan.isStockInventoryAlreadyScanned(IDCode);
	}

	@AbsTransactional(doCommit=true)
	public void activateReplacementFlagForAllOldItems(long workOrderID, int startRentFrom, long startRentDate) throws ServerArchipelException{
		// If the setting cannot be read, -1 is kept. That is treated the same as any value other
		// than 1.
		int detStartRentNotAtMomentOfGenWO = -1;
		try {
			detStartRentNotAtMomentOfGenWO = systemSettingsAndModulesMgr.getIntSettingValue("DETERMINESTARTRENT");
		} catch (Exception e) {
			// A failure to read the setting is only logged and does not stop the flag update.
			ExceptionHandlerServer.handleWithLogOnly(e,  "");
		}
		// The start-rent argument passed here is true unless DETERMINESTARTRENT is exactly 1.
		pdUniqueItemFlag.updateUniqueItemFlagWhenReplaced(-1,workOrderID,-1,false, startRentFrom, ABSDateUtils.fromLongToDate(startRentDate), detStartRentNotAtMomentOfGenWO != 1, true);
		// Unique item flags are updated first, then non unique item flags, for the same work
		// order.
		pdNonUniqueItem.updateNonUniqueItemFlagWhenReplaced(-1,workOrderID,-1);
	}

	public BagTagScanInfo getBagTagScanInfo(String IDCode) throws ServerArchipelException {
		BagTagScanInfo bagTagScanInfo = this.pdBagTag.getBagTagScanInfo(IDCode);
		// Everything before index 10 of the date-time string is dropped. For a value like
		// "yyyy-MM-dd HH:mm:ss", only the space and the time part remain.
		String time = ABSDateUtils.getDateTime().substring(10);
		bagTagScanInfo.setScanTime(time);
		return bagTagScanInfo;
	}


	/**
	 * The updated info is returned, so the caller sees the state after processing.
	 */
	@AbsTransactional(doCommit = true)
	public BagTagScanInfo processScanBagTag(BagTagScanInfo bagTagScanInfo) throws ServerArchipelException {
		this.pdBagTag.processScanBagTag(bagTagScanInfo);
		// The bag tag is reloaded after processing rather than returning the object that was
		// passed in, so the result reflects the stored data.
		return this.pdBagTag.getBagTagScanInfo(bagTagScanInfo.getBagTagIDCode());
	}


	@AbsTransactional(doCommit = true)
	public void quitScanBagTag(long pickUpDateL, long workstationID) throws ServerArchipelException {
		java.sql.Date pickUpDate = ABSDateUtils.fromLongToDate(pickUpDateL);
		// The pickup date arrives as a long and is converted to a java.sql.Date first.
		pdStop.quitScanBagTag(pickUpDate, workstationID);
	}
	
	public int getNumberOfScannedBags(long workstationID, long lastScanDateL) throws ServerArchipelException {
		// The last scan date arrives as a long and is converted before counting.
		java.sql.Date lastScanDate = ABSDateUtils.fromLongToDate(lastScanDateL);
		return this.pdBagTag.getNumberOfScannedBags(workstationID,lastScanDate);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ArrayList getAllMultiReadExceptionReasons(SelectionCriteria sc) throws ServerArchipelException {
		return pdMultiReadExceptionReason.getCollection(sc);
	}

	public List<MultiReadInscanBatchContents> getAllContentsForBatch(long multiScanBatchID, boolean groupBySize) throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getBatchContentsForInscan(multiScanBatchID, groupBySize);
	}


	public List<MultiReadFlagScanBatchContents> getBatchContentsForFlagScan(long multiScanBatchID) throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getBatchContentsForFlagScan(multiScanBatchID);
	}


	public List<MultiReadOutscanPoolBatchContents> getBatchContentsForOutscanPool(long multiScanBatchID) throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getBatchContentsForOutscanPool(multiScanBatchID);
	}

	@Override
	public List<MultiReadOutscanPoolBatchContents> getPNLForOutscanPool(long packingNoteId)
			throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getPNLForOutscanPool(packingNoteId);
	}

	public List<MultiReadOutscanPoolBatchContents> getContainerBatchContentsForOutscanPool(long multiScanBatchID) throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getContainerBatchContentsForOutscanPool(multiScanBatchID);
	}

	public DTONumber getNoOfContainersScannedInOutscanPool(long multiScanBatchID) throws ServerArchipelException {
		return pdMultiReadScanBatchContKnt.getNoOfContainersScannedInOutscanPool(multiScanBatchID);
	}

	public MultiReadStackCheckStackGroupedContents getBatchContentsForStackCheck (long multiScanBatchID, int subBatchNumber, boolean grouped) throws ServerArchipelException {
		return scanService.getBatchContentsForStackCheck(multiScanBatchID,subBatchNumber,grouped);
	}

	public List<MultiReadInscanContinuousBatchContents> getBatchContentsForInscanContinuous(long multiScanBatchID) throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getBatchContentsForInscanContinuous(multiScanBatchID);
	}

	public List<VariableServiceShortcutDetails> getBatchContentsForVariableCharges(long multiScanBatchID) throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getBatchContentsForVariableCharges(multiScanBatchID);
	}
	
	public boolean existsUHFTagForContainers() throws ServerArchipelException {
		return this.pdUHFTagFilter.existsUHFTagForContainers();
	}

	public List<MultiReadInscanContinuousBatchContents> getBatchContentsForRewashContinuous(long multiScanBatchID) throws ServerArchipelException {
		return pdMultiReadScanBatchContents.getBatchContentsForRewashContinuous(multiScanBatchID);
	}
	public List<MultiReadOutscanBatchContentsLine> getBatchContentsForOutscan(long multiScanBatchID, boolean scanByRoute) throws ServerArchipelException{
		return pdMultiReadScanBatchContents.getBatchContentsForOutscan(multiScanBatchID, scanByRoute);
	}

	public List<MultiReadExceptionReasonInfo> getAllRejectReasonsForBatch(long multiReadScanBatchID) throws ServerArchipelException {
		return pdMultiReadExceptionReason.getAllRejectReasonsForBatch(multiReadScanBatchID);
	}
  
	// get all rejected items of a specific batch
	public List<MultiReadExceptionReasonInfo> getAllRejectReasonsForBatchWithBundle(long multiReadScanBatchID) throws ServerArchipelException{
		return pdMultiReadExceptionReason.getAllRejectReasonsForBatchWithBundle(multiReadScanBatchID);
	}
	
	public ArrayList<SpecialScan> getAllAvailableTransaction() throws ServerArchipelException {
		return pdWorkstationSpecialScans.getAllAvailableTransaction();
	}

	public ArrayList<SpecialScan> getAllTransactionsForWorkstation(long workstationId) throws ServerArchipelException {
		return pdWorkstationSpecialScans.getAllTransactionsForWorkstation(workstationId);
	}


	public ArrayList<RepairPointerInfo> getAllRepairPointers(SelectionCriteria selections) throws ServerArchipelException {
		return pdUniqueItemFlag.getAllRepairPointers(selections);
	}

	/**
	 * Only stock in the quality grade with priority 1 is counted.
	 */
	public long getNoOfAvailableEmblemsOnStockroomLocation(long productID,long sizeDefinitionID, long stockroomID,long stockRoomLocationID) throws ServerArchipelException{
		long qty = 0;

		SelectionCriteria sc = new SelectionCriteria();
		// The priority is passed as a long so that it matches the type of the stored value.
		sc.addCondition("priority",1,(long)1,9);
		ArrayList qualityGrades = pdQualityGrade.getCollection(sc);

		long qualityGradeID = -1;
		// When several grades have priority 1, only the first one returned is used. When there are
		// none, an exception is thrown instead of returning 0.
		if(qualityGrades != null && !qualityGrades.isEmpty()){
			qualityGradeID = ((QualityGrade)qualityGrades.get(0)).getID();
			StockQuantity sq = pdStockQuantity.getStockQuantityPerFields(stockRoomLocationID,productID,sizeDefinitionID,qualityGradeID,false,-1,stockroomID);
			// A missing stock quantity, or one that is zero or negative, gives 0.
			if (sq != null && sq.getQtyNonUnique() > 0){
				qty = sq.getQtyNonUnique();
			}
		}else{
			throw new ServerArchipelException("No quality grade with priority 1 !!!");
		}
		return qty;
	}
	
	/*
	 * Deletes the multi-read batches connected to the given workstation.
	 */
	@AbsTransactional(doCommit = true)
	public int deleteMultiReadBatchesConnectedTo(long workstationID) throws ServerArchipelException {	
		return pdMultiReadScanBatch.deleteMultiReadBatchesConnectedTo(workstationID);
	}
	
	public boolean areProcessedSoilForBagTag(long distributionPointID, long bagTagPlannedDeliveryDateL) throws ServerArchipelException {
		// The planned delivery date arrives as a long and is converted before the check.
		java.sql.Date bagTagPlannedDeliveryDate = ABSDateUtils.fromLongToDate(bagTagPlannedDeliveryDateL);
		return pdDeliveryVariations.areProcessedSoilForBagTag(distributionPointID, bagTagPlannedDeliveryDate);
	}

	/**
	 * Check if the container is processed in one or more packing notes
	 */
	public boolean existsProcessedPackingNoteContainer(long containerID) throws ServerArchipelException{
		return pdPackingNoteContainer.existsProcessedPackingNoteContainer(containerID);
	}

	/**
	 * Get the packing notes where this container is scanned
	 */
	public ArrayList<PackingNote> getScannedPackingNoteForContainer(long containerID) throws ServerArchipelException{
		return pdPackingNoteContainer.getScannedPackingNoteForContainer(containerID);
	}

	@Override
	public String getRouteNumberAndDescriptioForScanDisplay(long routeID, long stopID)
			throws ServerArchipelException {
		return pdRoute.getRouteNumberAndDescriptioForScanDisplay(routeID, stopID);
	}

	@Override
	public int getNumberOfBoxesInBatch(long batchID) throws ServerArchipelException{
		return pdGarmentBatch.getNumberOfBoxesInBatch(batchID);
	}

	@Override
	public long getGarmentBatchNextId() throws ServerArchipelException{
		return pdGarmentBatch.getGarmentBatchNextId();
	}

	@Override
	public ArrayList<GarmentBatch> loadAllActiveGarmentBatches() throws ServerArchipelException{
		return pdGarmentBatch.loadAllActiveGarmentBatches();
	}

	/**
	 * Each garment batch change below commits its own transaction.
	 */
	@AbsTransactional(doCommit=true)
	@Override
	public void closeGarmentBatch(long batchID) throws ServerArchipelException{
		pdGarmentBatch.closeGarmentBatch(batchID);
	}

	@AbsTransactional(doCommit=true)
	@Override
	public void releaseWorkstationForGarmentBatch(long batchID) throws ServerArchipelException{
		pdGarmentBatch.releaseWorkstationForGarmentBatch(batchID);
	}

	@Override
	public ArrayList<GarmentBatch> loadAllClosedAndSortedGarmentBatches() throws ServerArchipelException{
		return pdGarmentBatch.loadAllClosedAndSortedGarmentBatches();
	}

	@AbsTransactional(doCommit=true)
	@Override
	public void sortBoxesForBatch(long batchID) throws ServerArchipelException{
		pdGarmentBatch.sortBoxesForBatch(batchID);
	}

}
