package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.ServerMgr;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.session.AppServerCache;
import obvatia.dto.DTONumber;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ScanProcedures extends ScanProcesses {
	private ServerMgr serverMgr;
	private AppServerCache appServerCache;
    /**
     * Handles the receiving of non-unique garments from a dismounting order.
     *
     * @param workOrder  the workOrder record
     * @param workOrderLine the workOrderLine record
     * @param normLifeTime  the lifetime of the receiving item.
     * @param customerRelated indicates whether it concerns a customer related
     *                   or general purpose garment
     * @param reasonCode the reasoncode element to put in the outofcirculationhistory records
     * @param qualityGradeID the grade ID
     * @param stockRoomLocations  the stockroom-location entries (if any); the first one is used
     * @param quantity   the number of garments to receive
     * @throws ServerArchipelException in case of an exception
     */
    public void receiveItemsFromDismountingOrderNonUnique(WorkOrder workOrder, WorkOrderLine workOrderLine,
    		int normLifeTime, boolean customerRelated, ReasonCode reasonCode, long qualityGradeID,
    		ArrayList stockRoomLocations, int quantity)
    throws ServerArchipelException {
        OutOfCirculationHistory history = null;
        StockRoomLocation srl = null;
        // Status code 30 of the MO group counts as completed. It decides below whether the stock
        // transaction is delayed and whether the work order moves to in progress.
        long statusMOCompleted = appServerCache.getStatusID("MO", "30", getSession().getLocale());

        // create out-of-circulationhistory records
        if (stockRoomLocations != null && !stockRoomLocations.isEmpty())
            srl = (StockRoomLocation)stockRoomLocations.get(0);
        // Only the first stockroom location is used for the history. With no locations, srl stays
        // null and the stock update below is skipped.
        history = fillOutOfCirculationHistoryForDismountingNU(workOrder, workOrderLine,
                                                normLifeTime, reasonCode, qualityGradeID,
                                                srl, quantity);
        if (history != null) {
            pdOutOfCirculationHistory.create(history);
            history.setChargeType(2);
            // The restocking fee is only charged when both the reason code and the customer ask
            // for it. Status 0 marks the record as charged, 1 as not charged.
            boolean chargeCustomer = pdCustomer.isCustomerChargeRestockingFee(history.getCustomer().getID());
            if (history.getReasonCode().isChargeRestockingFee() && chargeCustomer) {
                history.setStatus(0);
            } else {
                history.setStatus(1);
            }
            pdOutOfCirculationHistory.create(history);
        }

        // if stockroom module is in place then also update the stockquantity
        int value = serverMgr.checkForModuleAvailability(getSession().getCurrentBusinessUnit().getPlant().getCode(), ABSModules.MAG);
        // The stock update needs the MAG module. A value of 1 means an expired licence, which is
        // only logged and does not stop the receive. Other values skip the update silently.
        if (value == 0) { //valid
	        if (pdProduct.isRecordPassiveStock(workOrderLine.getProduct().getID())) {
	    		if (srl != null && srl.getStockRoom() != null) {
	                // the quantity-returned of the work order line must be updated
	            	pdWorkOrderLine.loadInfo(workOrderLine);
	                workOrderLine.setQuantityReturned(workOrderLine.getQuantityReturned() + quantity);
	                pdWorkOrderLine.store(workOrderLine);

	    			// While the work order is not completed, the stock transaction is delayed.
	    			boolean stockTransactionDelayed = (statusMOCompleted != workOrder.getStatus().getID());
	                // update the stock as a return to stock
	                ReturnToStockNonUIPO dto = fillReturnToStockPo(quantity, srl.getStockRoom().getID(),
	                	customerRelated, qualityGradeID, workOrder.getCustomer().getID(), workOrderLine, reasonCode);
	    			dto.setStockroomLocations(stockRoomLocations);
	                updateStockQuantityForReturnToStockNonUnique(dto, -1L, 15L, Boolean.valueOf(stockTransactionDelayed), -1L, "", -1L);
	    		}
	        }
        } else if (value == 1) {
            ExceptionHandlerServer.handleWithLogOnly(new Exception("Licence for stockroom has expired !"), "Licence stockroom");
        }

        // if the status of the workorder is not set to completed then also set the status of the workorder to in-progress
        pdWorkOrder.loadInfo(workOrder);
        if (workOrder.getStatus().getID() != statusMOCompleted) {
            long statusMoInProgress = appServerCache.getStatusID("MO", "20", getSession().getLocale());
            workOrder.setStatus(new Status(statusMoInProgress));
            pdWorkOrder.store(workOrder);
        }
    }

    public int undoOutscanSortBatch(String idCode) throws ServerArchipelException {
        // Shorter overloads default to no scan time (now minus one second), no delivery number 0,
        // an outscan sort batch source, scan type -1 and no cleanroom item.
        return undoOutscanSortBatch(idCode, null, 0);
    }
    public int undoOutscanSortBatch(String idCode, Timestamp scanTime, boolean isOverAllUniqueGarmentID) throws ServerArchipelException {
        return undoOutscanSortBatch(idCode, scanTime, isOverAllUniqueGarmentID, 0);
    }
    public int undoOutscanSortBatch(String idCode, int outScanNoDelivery) throws ServerArchipelException {
        return undoOutscanSortBatch(idCode, null, outScanNoDelivery);
    }
    public int undoOutscanSortBatch(String idCode, Timestamp scanTime, int outScanNoDelivery) throws ServerArchipelException {
        return undoOutscanSortBatch(idCode, scanTime, false, outScanNoDelivery);
    }
    public int undoOutscanSortBatch(String idCode, Timestamp scanTime, boolean isOverAllUniqueGarmentID, int outScanNoDelivery) throws ServerArchipelException {
    	return undoOutscanSortBatch(idCode, scanTime, isOverAllUniqueGarmentID, outScanNoDelivery, true);
    }

    public int undoOutscanSortBatch(String idCode, Timestamp scanTime, boolean isOverAllUniqueGarmentID, int outScanNoDelivery, boolean fromOSB) throws ServerArchipelException {
        return undoOutscanSortBatch(idCode, scanTime, isOverAllUniqueGarmentID, outScanNoDelivery, fromOSB, -1, null);
    }

    /**
     * Undoes the outscan of an item.
     *
     * @param idCode the id-code of the item
     * @param dtoUniqueItem the item whose cleanroom batch content is to be cleaned up (may be null)
     * @see #undoOutscanSortBatch(String)
     * @throws ServerArchipelException in case of an exception
     * @return error code if applicable else 0
     */
    public int undoOutscanSortBatch(String idCode, Timestamp scanTime, boolean isOverAllUniqueGarmentID, int outScanNoDelivery, boolean fromOSB, int scanType, DTOUniqueItemForUndoOutScan dtoUniqueItem) throws ServerArchipelException {

        // The cleanroom batch content is cleaned up first, before any check below, so it is done
        // even when the method later returns 1, 0 or 2 without undoing the outscan.
        if (dtoUniqueItem != null) {
            DTONumber dtoNo = pdCleanroomBatchContent.getInfoForUndoOutscanPerCust(dtoUniqueItem);
            if (dtoNo != null) {
                // A number of -1 means the content record is deleted outright; any other number
                // keeps the record and only clears its OUTSCANRECORD_ID column.
                if (dtoNo.getNumber() == -1l) {
                    // remove the cleanroom-batch-content-record of the item
                    pdCleanroomBatchContent.deleteCleanroomBatchContentForUniqueItem(dtoUniqueItem.getID(), dtoUniqueItem.getPackingNoteLine().getID());
                } else {
                    // clear the outscan record of the cleanroom-batch-content-record
                    pdCleanroomBatchContent.updateColumn("CLEANROOMBATCHCONTENT", "OUTSCANRECORD_ID", dtoUniqueItem.getID(), null, 2);
                }
            }
        }

        UniqueItem currentUniqueItem = getCurrentUniqueItem(idCode);
        int retVal = 0;
        // When the item is not already current, it is looked up by id-code. Without a current
        // business unit the lookup uses -1 and searches over all unique garment ids, whatever
        // isOverAllUniqueGarmentID says.
        if (currentUniqueItem == null) {
            if (getSession().getCurrentBusinessUnit() != null) {
        		currentUniqueItem = getUniqueItemByIDCode(getSession().getCurrentBusinessUnit().getID(), idCode, true, isOverAllUniqueGarmentID);
            } else {
        		currentUniqueItem = getUniqueItemByIDCode(-1, idCode, true, true);
            }
        }

        /**
         * Fill UniqueItemFixedInfo
         */
        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(currentUniqueItem.getID());
        pdUniqueItemFixedInfo.loadInfo(uif);
        currentUniqueItem.setUniqueItemFixedInfo(uif);
        // Route info is only loaded when no plantProcess is set.
        boolean scanByRoute = plantProcess == null ? isScanByRoute() : false;

        if (scanByRoute) {
        	UniqueItemRoute uir = new UniqueItemRoute(currentUniqueItem.getID());
	    	try {
                pdUniqueItemRoute.loadInfo(uir, false);
	            currentUniqueItem.setUniqueItemRoute(uir);
	        } catch (Exception e) {
                // A failed route load is not an error; the item gets a route with ID 0 instead.
                currentUniqueItem.setUniqueItemRoute(new UniqueItemRoute(0));
	        }
        }

        if (currentUniqueItem instanceof UniqueItemNonPool) {
            if (((UniqueItemNonPool)currentUniqueItem).getWearerEmployment() != null) {
                pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool)currentUniqueItem).getWearerEmployment());
            }
        }

        long stayID = getStayIdForOutscanGarment();

        // only an item in the outscan stay can be undone
        if (currentUniqueItem.getStay().getID() != stayID) {
    	    return 1;
        }

        Date today = Date.valueOf(LocalDate.now());
        Date deliveryDate = pdDeliveryScan.getDeliveryDateForDeliveryNoteOnDeliveryScans(currentUniqueItem.getID(), currentUniqueItem.getBusinessUnit().getID());
        if (deliveryDate != null) {
            // An item whose delivery note date is before today returns 0 untouched, so an already
            // delivered outscan is silently kept.
            if (ABSDateUtils.compareSQLDates(deliveryDate, today) < 0) { // delivery date lies in the past
                return 0;
            }

            // For a delivery date of today or later, the scan type only picks the wording of the
            // error message. Types 3, 4 and 25 have their own text; every other type, including
            // -1, reads as a replacement.
            String scanAction = null;
            switch (scanType) {
	            case 3: scanAction = res.getString("msgTypeRepair"); break; 
	            case 4: scanAction = res.getString("msgTypeRewash"); break;
	            case 25: scanAction = res.getString("msgTypeTreatment"); break;
	            default: scanAction = res.getString("msgTypeReplacement");
            }

            // For this customer code, the undo is refused with return code 2 instead of an
            // exception.
            if (CustomerCode.BNL.getCode().equalsIgnoreCase(companyName)) {
                return 2;
            } else {
                throw new ServerArchipelException(res.getString("msgOutscanItemOnPackingNote1") + " " + scanAction + " " + res.getString("msgOutscanItemOnPackingNote2"));
            }
        }

        // Delivery scans are removed or updated before the item is stored, and this also sets the
        // delivery-from-stock flag on the item.
        deleteOrUpdateDeliveryScansOutscanSortBatch(scanTime, outScanNoDelivery, fromOSB, scanType, currentUniqueItem);

        pdProduct.loadInfo(currentUniqueItem.getProduct());
        createOptimaHistory(currentUniqueItem.getProduct(), 1.0, false);

        // The item goes back to its previous stay. Without one it gets the stay the cache returns
        // for 1 and 30.
        currentUniqueItem.setStay(currentUniqueItem.getPrevStay() != null ? currentUniqueItem.getPrevStay() : new Stay(appServerCache.getStayID(1, 30, getSession().getLocale())));
        currentUniqueItem.setLastOutScanDate(lastOutscanDate == null ? currentUniqueItem.getLastOutScanDate() : lastOutscanDate);
        currentUniqueItem.setPlannedDeliveryDate(plannedDeliveryDate);

        if (increaseWashes) {
            // This reverses the wash counted by the outscan: both the total and the per-issue
            // washes go down by one. The cast requires a non-pool item whenever increaseWashes is
            // set.
            currentUniqueItem.setWashesTotal(currentUniqueItem.getWashesTotal() - 1);
            ((UniqueItemNonPool)currentUniqueItem).setWashesThisIssue(((UniqueItemNonPool)currentUniqueItem).getWashesThisIssue() - 1);
        }
        pdUniqueItem.storeInfo(currentUniqueItem);

        // The item is reloaded after storing, so processOutScan works on the stored state.
        pdUniqueItem.load(currentUniqueItem);
        if (increaseWashes) {
            pdUniqueItemNonPool.storeInfo((UniqueItemNonPool)currentUniqueItem);
        }

            try {
            if (scanTime == null) {
                // Without a scan time, the time is set one second before now. For example, at
                // 12:00:00.500 it is 11:59:59.500.
                processOutScan(currentUniqueItem, null, false, true, null, new Timestamp(System.currentTimeMillis() - 1000), 0L, 22);
            } else {
                processOutScan(currentUniqueItem, null, false, true, null, scanTime, 0L, 22);
            }
        } catch (NoDataFoundException ndfe) {
        	// no data found for the outscan
            return 1;
        }

        addUI(currentUniqueItem);

        if (retVal != 0) return retVal;
        return 0;
    }

    private void deleteOrUpdateDeliveryScansOutscanSortBatch(Timestamp scanTime, int outScanNoDelivery, boolean fromOSB, int scanType, UniqueItem currentUniqueItem) throws ServerArchipelException {

    	// determine whether the item was delivered from stock
        boolean isFromStock = pdDeliveryScan.isFromStock(currentUniqueItem.getID());
        // The scans to clear depend on where the undo comes from: the outscan sort batch, matched
        // on scan time, or a repair or treatment scan, matched on business unit.
        if (fromOSB) {
            pdDeliveryScan.deleteOrUpdateDeliveryScansFromOutscanSortBatch(currentUniqueItem.getID(), scanTime, outScanNoDelivery);
        } else {
            pdDeliveryScan.deleteOrUpdateDeliveryScansFromRepairOrTreatmentScan(currentUniqueItem.getID(), outScanNoDelivery, currentUniqueItem.getBusinessUnit().getID());
        }
        // The stock flag is only set for scan types 3, 4, 6 and -1. -1 is the default passed by
        // the shorter overloads.
        if ((scanType == 4 || scanType == 3 || scanType == 6 || scanType == -1) && isFromStock) {
            currentUniqueItem.setDeliveryFromStock(true);
        }
    }

    public void clearActiveStockLocationsAlternativeProcedure(long routeControlID) throws ServerArchipelException {

    	ArrayList aSDDForAlternativeProcedures = pdActiveStockDelivery.getAllForActiveOutscanAlternativeProcedure(routeControlID);
    	// With nothing to process, the route control is not marked as active-stock completed.
    	if (aSDDForAlternativeProcedures == null || aSDDForAlternativeProcedures.isEmpty()) {
    		return;
    	}

    	Iterator it = aSDDForAlternativeProcedures.iterator();
    	while (it.hasNext()) {
	    	ActiveStockDeliveryDetail asdd = (ActiveStockDeliveryDetail) it.next();
	    	pdActiveStockDelivery.load(asdd.getActiveStockDelivery());
	        // Each detail is outscanned on its own, with status, stay, fixed info and route loaded
	        // first. The cast below requires every item to be a pool item.
	        UniqueItem uniqueItem = getUniqueItemByIDCode(getSession().getCurrentBusinessUnit().getID(), asdd.getUniqueID(), true);
	
	    	/**
	    	 * Fill UniqueItemFixedInfo
	    	 */
	        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
	        pdUniqueItemFixedInfo.loadInfo(uif);
	        uniqueItem.setUniqueItemFixedInfo(uif);
	    	// - load status and stay
	        pdStatus.loadInfo(uniqueItem.getStatus());
	        pdStay.loadInfo(uniqueItem.getStay());
	        // - load the route info of the item
	        UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
	        try {
		        pdUniqueItemRoute.loadInfo(uir, false);
		        uniqueItem.setUniqueItemRoute(uir);
	        } catch (Exception e) {
	        	uniqueItem.setUniqueItemRoute(null);
	        }
	        // A failed or empty route load leaves a route with ID 0, never null.
	        if (uniqueItem.getUniqueItemRoute() == null) {
	        	uir = new UniqueItemRoute(0);
	            uniqueItem.setUniqueItemRoute(uir);
	        }
	        setActiveStockOutscanDelivery(asdd.getActiveStockDelivery(), null, null);
	        processActiveStockOutScan((UniqueItemPool)uniqueItem, null, true, true, true);
    	}

		// The route control is marked completed only after every detail has been processed. An
		// exception part way through leaves it unmarked.
		pdRouteControl.updateColumn("ROUTECONTROL", "ROUTECONTROL_ID", Long.valueOf(routeControlID), "ACTIVESTOCKCOMPLETED", "Y", 12);
    }

    public void undoStockReceptionUnique(UniqueItem uniqueitem, ReceiveInStockHistory receiveInStockHistory, PurchaseOrderLine purchaseOrderLine) throws ServerArchipelException {
	    long purchaseOrderLineID = purchaseOrderLine.getID();
        long time = System.currentTimeMillis();
        long ragReasonDefaultID = -1;
        long rcDefaultID = -1;

        try {
            // Both default reasons are looked up before anything is changed, so a missing
            // configuration aborts without partial updates.
            ragReasonDefaultID = HelperService.getIDByCode("RAGREASON", "DEFAULTREASONUNDORECEIVEPO", "RAGREASON_ID", "Y");
        } catch (Exception sae) {
            throw new ServerArchipelException(res.getString("msgDefaultRagReasonStockReceptionNotFound"), sae);
        }
        try {
            rcDefaultID = HelperService.getIDByCode("REASONCODE", "DEFAULTREASONUNDORECEIVEPO", "REASONCODE_ID", "Y");
        } catch (Exception re) {
            throw new ServerArchipelException(res.getString("msgDefaultReasonStockReceptionNotFound"), re);
        }

        long stockRoomID = HelperService.getIDByCode("PURCHASEORDERHEADER", "PURCHASEORDERHEADER_ID", "STOCKROOM_ID", Long.valueOf(purchaseOrderLine.getPurchaseOrderHeader().getID()));
        RaggedItem rag = uniqueitem.makeRaggedItem(new RagReason(ragReasonDefaultID));
        rag.setReasonCode(new ReasonCode(rcDefaultID));
    	long transactionTypeID = 102L;
        Scan scan = uniqueitem.makeScan(getSession().toUserSession(), transactionTypeID);

        // The unique item is removed and replaced by a ragged item. The scan is created after the
        // rag, because it links to the rag's generated ID.
        pdUniqueItem.remove(uniqueitem.getID());
        pdRaggedItem.create(rag);

        scan.setUniqueItemLink(new UniqueItemLink(rag.getID()));
        scan.setTransactionType(new TransactionType(transactionTypeID));
        scan.setStatus(new Status(appServerCache.getStatusID("UI", "40", getSession().getLocale())));
        scan.setReasonCode(rag.getReasonCode());
        pdScan.create(scan);

        OutOfStockHistory history = null;
        StockReservationPerGrade srg = null;
        long srlID = -1;

        // The stock location comes from the item's fixed info. If the item has none, it is looked
        // up from the stockroom, row and location code of the receive history.
        if (uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation() != null) {
            srlID = uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getID();
        } else {
            String[] fieldNames = {"STOCKROOM_ID", "ROWCODE", "LOCATIONCODE"};
            Object[] values = {receiveInStockHistory.getStockRoom().getID(), receiveInStockHistory.getRowCode(), receiveInStockHistory.getLocationCode()};
            srlID = HelperService.getIDByCode("STOCKROOMLOCATION", "STOCKROOMLOCATION_ID", fieldNames.length, fieldNames, values);
            StockRoomLocation srl = new StockRoomLocation(srlID);
            pdStockRoomLocation.loadInfo(srl);
        }

        history = uniqueitem.makeOutOfStockHistory(getSession().getCurrentBusinessUnit(), rag.getRagReason());
        history.setReasoncode(uniqueitem.getUniqueItemFixedInfo().getReasonCode());
        history.setReasoncode(rag.getReasonCode());
        history.setStockroom(new StockRoom(stockRoomID));
        // The stock definition and grade reservation are created when missing, so the negative
        // quantity and transaction below always have a target.
        long sdiID = stockRoomService.createOrGetStockDefinitionPerItem(stockRoomID, uniqueitem.getProduct().getID(), uniqueitem.getSizeDefinition().getID(), uniqueitem.getRelatedCustomer() == null ? -1 : uniqueitem.getRelatedCustomer().getID(), uniqueitem.isCustomerOwned(), true);
        long srgID = stockRoomService.createOrGetStockReservationPerGrade(sdiID, uniqueitem.getUniqueItemFixedInfo().getQualityGrade().getID(), true);
        srg = new StockReservationPerGrade(srgID);
        long stockQuantityID = -1;
        long stockTransactionID = -1;

        // stockquantity
        stockRoomService.createOrStoreStockQuantity(srg.getID(), srlID, -1, true);

        // stocktransaction
        stockTransactionID = stockRoomService.createOrStoreStockTransaction(srg.getID(), rag.getReasonCode().getID(), -1, true, transactionTypeID, false, new Date(time), new Timestamp(time), srlID, -1, 0, 0, null, 0, 0.0, rag.getID(), -1, "");
        // Purchase order type 0 is recorded as 2, and every other type as 1.
        pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID, srg.getID(), purchaseOrderLine.getPurchaseOrderHeader().getPurchaseOrderNumber(), (purchaseOrderLine.getPurchaseOrderHeader().getPurchaseorderType() == 0 ? 2 : 1));

        // remaining quantity of the purchase order line
        long mpolRemainingQty = (long)purchaseOrderLine.getQuantityOrdered() - purchaseOrderLine.getQuantityReceived() - purchaseOrderLine.getQuantityCancelled();
        try {
            mpolRemainingQty = HelperService.getIDByCode("PURCHASEORDERLINE", "PURCHASEORDERLINE_ID", "QUANTITYORDERED - QUANTITYRECEIVED", Long.valueOf(purchaseOrderLineID));
        } catch (ExhaustedResultSetException ndfe) { // occurs when a record is not found
            ExceptionHandlerServer.addToLog("ScanProcedures.undoStockReceptionUnique, purchaseOrderLineID=" + purchaseOrderLineID + ", stacktrace:\n" + ABSStringUtils.getPrintStackTrace(0, -1));
            mpolRemainingQty = 0;
        }

        // link between stocktransactiontable and purchaseorderline
        if (purchaseOrderLineID > 0 && stockTransactionID != -1) {
            stockRoomService.createOrStorePurchaseOrderStockTransaction(stockTransactionID, purchaseOrderLineID, -1, (String) HelperService.getObjectByCode("receiveInStockHistory", "supplierdelnotenumber", 1, new String[] {"receiveInStockHistory_id"}, new Object[] {Long.valueOf(receiveInStockHistory.getID())}));
            pdPurchaseOrderLine.updateQuantity(purchaseOrderLineID, "quantityReceived", -1);
        }

        // The FIFO stock value is only lowered for items the company owns in a grade marked as
        // new, and only when the FIFO valuation module is present.
        if (stockRoomService.hasModuleFifoValuation() && !uniqueitem.isCustomerOwned() && uniqueitem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment()) {
            stockRoomService.decreaseStockValueFifo(srg, 1, 3, null, null, null);
        }
        // The ordered quantity of the reservation is lowered only when the remaining quantity is
        // zero or more. The line's UNIQUEITEM flag decides which ordered count is lowered.
        if (mpolRemainingQty >= 0) {
            boolean polUnique = "Y".equals(HelperService.getObjectByCode("PURCHASEORDERLINE", "UNIQUEITEM", 1, new String[]{"PURCHASEORDERLINE_ID"}, new Object[]{Long.valueOf(purchaseOrderLineID)}));
            pdStockReservationPerGrade.updateQtyOrdered(srg.getID(), -1, polUnique);
        }

        // outofstockhistoryrecord
        pdOutOfStockHistory.create(history);

        // The receive history is removed last, after its supplier delivery note number has been
        // read for the order-line link.
        pdReceiveInStockHistory.remove(receiveInStockHistory.getID());
	}
}
