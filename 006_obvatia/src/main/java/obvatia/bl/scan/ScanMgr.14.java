package obvatia.bl.scan;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.cache.UniqueItemScanInfoMultiReadCache;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.garment.PDStockRoomLocation;
import obvatia.dal.garment.PDStockTransferUniqueItem;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLineReservation;
import obvatia.dal.product.PDModification;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.dal.scan.PDMultiReadScanBatch;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDRepairHistory;
import obvatia.dal.scan.PDRepairType;
import obvatia.dal.scan.PDRepairTypesPerBU;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDUniqueBundle;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.SelectionCriteria;
import obvatia.util.SessionCache;
import java.util.ArrayList;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

//Containerklasse voor de ScanProcedureklasse
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr
{
	private static final Logger loggerScanMgr = org.apache.logging.log4j.LogManager.getLogger();
	private PDUniqueItem pdUniqueItem;
	private PDCustomer pdCustomer;
	private PDScan pdScan;
	private PDNonUniqueItem pdNonUniqueItem;
	private PDUniqueItemFlag pdUniqueItemFlag;
	private PDAutomaticFlag pdAutomaticFlag;
	private PDRepairHistory pdRepairHistory;
	private PDRepairType pdRepairType;
	private PDRepairTypesPerBU pdRepairTypesPerBU;
	private PDWorkOrder pdWorkOrder;
	private PDWorkOrderLineReservation pdWorkOrderLineReservation;
	private PDStockRoomLocation pdStockRoomLocation;
	private PDCurrency pdCurrency;
	private PDUniqueBundle pdUniqueBundle;
	private PDRoute pdRoute;
	private PDStockTransferUniqueItem pdStockTransferUniqueItem;
	private PDModification pdModification;
	private PDMultiReadScanBatch pdMultiReadScanBatch;
	private UniqueItemLoadService uniqueItemLoadService;
	private ServerSessionMgr serverSessionMgr;
	private AppServerCache appServerCache;
	private MultiReadScanBatchProcessing multiReadScanBatchProcessing;

	public int doUpPhaseProcessing(long multiReadScanBatchID) throws ServerArchipelException
	{
		return multiReadScanBatchProcessing.doUpPhaseProcessing(multiReadScanBatchID);
	}

	@AbsTransactional(doCommit=true)
	public int doMultiReadProcedure(int screenType,long multiReadScanBatchID,int operationOnIDCodes, Map<String,String> params) throws ServerArchipelException
	{
		serverSessionMgr.logMessage(loggerScanMgr, "doMultiReadProcedure - screenType: " + screenType + " multiReadScanBatchID: " + multiReadScanBatchID + " operationOnIDCodes: " + operationOnIDCodes);
		return pdMultiReadScanBatch.doMultiReadProcedure(screenType,multiReadScanBatchID,0,operationOnIDCodes, params);
	}

	public void clearUniqueItemScanInfoMultiReadCache()
	{
		// Fetches the per-session cache under the key "uismrCache", creating an empty one on first
		// use, so clearing affects only the current session's entries.
		UniqueItemScanInfoMultiReadCache uismrCache = SessionCache.getSessionVariable(ScanMgr.class,"uismrCache",new UniqueItemScanInfoMultiReadCache());
		uismrCache.clear();
	}

	public ArrayList<Boolean> validateDeliveryNote(UniqueItemScanInfo uisi, Customer cust, PackingNote pn, boolean useFM) throws ServerArchipelException
	{
		return scanService.validateDeliveryNote(uisi,cust,pn, useFM);
	}

	public long getFlagID_LinkedToAutomaticFlag(long automatFlagID) throws ServerArchipelException
	{
		return pdAutomaticFlag.getFlagID_LinkedToAutomaticFlag(automatFlagID);
	}

	@AbsTransactional(doCommit=true)
	public void unlinkFlag_idFromAutomaticFlags(long flagID) throws ServerArchipelException
	{
		scanService.unlinkFlagIDFromAutomaticFlags(flagID);
	}

	/**
	 * The start date travels as a long and is converted to a Date before it reaches the flag data
	 * layer.
	 */
	public void createOrUpdateUniqueItemFlag(long customerID, long flagStartDate) throws ServerArchipelException
	{
		pdUniqueItemFlag.createOrUpdateUniqueItemFlag(customerID, ABSDateUtils.fromLongToDate(flagStartDate));
	}

	/**
	 * Removes the customer's unique-item flag and then sets the non-unique item flag to null for
	 * the same customer, both in one committed transaction, so the two stay consistent.
	 */
	@AbsTransactional(doCommit=true)
	public void removeUniqueItemFlag(long customerID) throws ServerArchipelException
	{
		pdUniqueItemFlag.removeUniqueItemFlag(customerID);
		pdNonUniqueItem.updateNonUniqueItemFlagForCustomerID(customerID,null);
	}

	/**
	 * Thin committing pass-through for stock issue; every argument is forwarded unchanged in the
	 * same order.
	 */
	@AbsTransactional(doCommit=true)
	public long issueStockDelivery(long workOrderLineID, long workOrderID, long reasonCodeID, long qualityGradeID, String IDCode, int quantity, boolean calledFromReceiveItemsFromPO, SubstituteProduct substProduct, ArrayList<StockReservationPerGrade> reservations, boolean isGeneratedQty, long pickListId, long pickListLineOriginId, PickListLine pll, int reference, String referenceImmediateIssue) throws ServerArchipelException
	{
		return scanService.issueStockDelivery(workOrderLineID, workOrderID, reasonCodeID, qualityGradeID, IDCode, quantity, calledFromReceiveItemsFromPO, substProduct, reservations, isGeneratedQty, pickListId, pickListLineOriginId, pll,reference,referenceImmediateIssue);
	}

	/**
	 * This overload accepts issueFromBackOrders and issueFromReservations, but only
	 * issueFromBackOrders is forwarded; issueFromReservations has no effect on the call made here.
	 */
	@AbsTransactional(doCommit=true)
	public long issueStockDelivery(long workOrderLineID, long workOrderID, long reasonCodeID, long qualityGradeID, String IDCode, int quantity, boolean calledFromReceiveItemsFromPO, SubstituteProduct substProduct, ArrayList<StockReservationPerGrade> reservations, boolean isGeneratedQty, long pickListId, long pickListLineOriginId, PickListLine pll, int reference, String referenceImmediateIssue, boolean issueFromBackOrders, boolean issueFromReservations) throws ServerArchipelException
	{
		return scanService.issueStockDelivery(workOrderLineID, workOrderID, reasonCodeID, qualityGradeID, IDCode, quantity, calledFromReceiveItemsFromPO, substProduct, reservations, isGeneratedQty, pickListId, pickListLineOriginId, pll,reference,referenceImmediateIssue,issueFromBackOrders);
	}

	/**
	 * ScanException is passed through to the caller rather than being wrapped, so scan screens can
	 * react to it; the transaction still commits on success.
	 */
	@AbsTransactional(doCommit=true, throwToCaller = ScanException.class)
	public UniqueItem getUniqueItemForPickingScan(long businessUnitID,String idCode,long pickListID) throws ServerArchipelException,ScanException
	{
		return getScanProcedures().getUniqueItemForPickingScan(businessUnitID,idCode,pickListID);
	}

	@AbsTransactional(throwToCaller = ScanException.class)
	public boolean isCreatedStockTransferUniqueItem(long stockTransferHeaderId, String IDCode, boolean accepted) throws ServerArchipelException,ScanException
	{
		return scanService.isCreatedStockTransferUniqueItem(stockTransferHeaderId,IDCode,accepted);
	}

	@AbsTransactional(doCommit=true)
	public String getWOFromStockTransferUniqueItem(String IDCode) throws ServerArchipelException
	{
		return pdStockTransferUniqueItem.getWOFromStockTransferUniqueItem(IDCode);
	}

	@AbsTransactional(doCommit=true)
	public PersistentObject getCustomerForDistributionPoint(long id) throws ServerArchipelException
	{
		return pdCustomer.getCustomerForDistributionPoint(id);
	}

	@AbsTransactional(doCommit=true)
	public ImportShuttleDataDTO parseAndProcessShuttleImportLine(long businessUnitID, String importLine) throws ServerArchipelException
	{
		return Main.getBean(ImportShuttleProcessServer.class).parseAndProcessShuttleImportLine(businessUnitID,importLine);
	}

	/**
	 * A test run calls the non-committing variant directly on this instance. A real run goes
	 * through the proxy so that the REQUIRES_NEW committing transaction of
	 * recalculateEndDateWithCommit takes effect; a plain self-call would bypass the proxy and its
	 * annotation.
	 */
	public void recalculateEndDateForRent(CallbackObject pl, long minCustomer, long maxCustomer, String minProduct, String maxProduct, String minSize, String maxSize, long minDate, long maxDate, boolean isTestRun) throws ServerArchipelException
	{
		try
		{
			if( isTestRun )
				this.recalculateEndDateWithoutCommit(pl, minCustomer, maxCustomer, minProduct, maxProduct, minSize, maxSize, isTestRun, minDate, maxDate);
			else
				runThroughProxy(this).recalculateEndDateWithCommit(pl, minCustomer, maxCustomer, minProduct, maxProduct, minSize, maxSize, isTestRun, minDate, maxDate);
		}
		catch(ProcessCancelledException pce)
		{
			ExceptionHandlerServer.addToLog("Process RecalculateEndDateForRent cancelled by user!");
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Runs in its own new transaction that commits independently of the caller. The date bounds
	 * are boxed Longs converted to Dates, and -1L is always passed as the last argument.
	 */
	@AbsTransactional(doCommit=true, propagation = AbsPropagation.REQUIRES_NEW)
	public void recalculateEndDateWithCommit(CallbackObject pl, long minCustomer, long maxCustomer, String minProduct, String maxProduct, String minSize, String maxSize, boolean isTestRun, Long minimumDate, Long maximumDate) throws ServerArchipelException
	{
		RecalculateEndDateForRentProcedures r = Main.getBean(RecalculateEndDateForRentProcedures.class);
		r.doRecalculate(pl, minCustomer, maxCustomer, minProduct, maxProduct, minSize, maxSize, ABSDateUtils.fromLongToDate(minimumDate), ABSDateUtils.fromLongToDate(maximumDate), isTestRun, -1L);
	}

	/**
	 * Same recalculation as the committing variant but with no transaction annotation, so a test
	 * run stays inside whatever transaction the caller has.
	 */
	public void recalculateEndDateWithoutCommit(CallbackObject pl, long minCustomer, long maxCustomer, String minProduct, String maxProduct, String minSize, String maxSize, boolean isTestRun, Long minimumDate, Long maximumDate) throws ServerArchipelException
	{
		RecalculateEndDateForRentProcedures r = Main.getBean(RecalculateEndDateForRentProcedures.class);
		r.doRecalculate(pl, minCustomer, maxCustomer, minProduct, maxProduct, minSize, maxSize, ABSDateUtils.fromLongToDate(minimumDate), ABSDateUtils.fromLongToDate(maximumDate), isTestRun, -1L);
	}

	/**
	 * Uses SUPPORTS so this method does not open a transaction of its own. Each step below goes
	 * through the proxy so that each one commits separately: the workstation flag is set to false,
	 * then the items are received, and the flag is reset to true in the finally block even if
	 * receiving failed.
	 */
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public void receiveItemsFromDismountingOrderUnique(UniqueItem uniqueitem, int normLifeTime, WorkOrder workOrder, long wolID, long qualityGradeID, boolean isCustomerRelated) throws ServerArchipelException
	{
        try
        {
        	runThroughProxy(this).updateIssueAtWorkstation(workOrder);
        	runThroughProxy(this).receiveItemsFromDismountingOrderUniqueInner(uniqueitem,normLifeTime,workOrder,wolID,qualityGradeID,isCustomerRelated);
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
        	// Reset step; it runs after either success or failure so the work order is not left
        	// flagged as being at the workstation.
        	runThroughProxy(this).updateIssueAtWkst(workOrder);
        }
	}

	@AbsTransactional(doCommit=true)
	public void updateIssueAtWkst(WorkOrder workOrder) throws ServerArchipelException
	{
		// Passes true, the counterpart of updateIssueAtWorkstation, which passes false.
		pdWorkOrder.updateIssueAtWorkstation(workOrder,true);
	}

	@AbsTransactional(doCommit=true)
	public void receiveItemsFromDismountingOrderUniqueInner(UniqueItem uniqueitem, int normLifeTime, WorkOrder workOrder, long wolID, long qualityGradeID, boolean isCustomerRelated) throws ServerArchipelException
	{
		getScanProcedures().receiveItemsFromDismountingOrderUnique(uniqueitem,normLifeTime,workOrder,wolID,qualityGradeID,isCustomerRelated);
	}

	@AbsTransactional(doCommit=true)
	public void updateIssueAtWorkstation(WorkOrder workOrder) throws ServerArchipelException
	{
		pdWorkOrder.updateIssueAtWorkstation(workOrder,false);
	}

	/**
	 * Unlike the unique variant, this method is itself committing, and its finally block calls the
	 * data layer directly instead of going through the proxy, so the reset joins this method's
	 * transaction rather than committing separately.
	 */
	@AbsTransactional(doCommit=true)
	public void receiveItemsFromDismountingOrderNonUnique(WorkOrder workOrder, WorkOrderLine workOrderLine, int normLifeTime, boolean customerRelated, ReasonCode reasonCode, long qualityGradeID, ArrayList stockRoomLocations, int quantity) throws ServerArchipelException
	{
        try
        {
        	runThroughProxy(this).updateIssueAtWorkstation(workOrder);
        	runThroughProxy(this).receiveItemsFromDismpountingOrderNonUniqueInner(workOrder,workOrderLine,normLifeTime,customerRelated,reasonCode,qualityGradeID,stockRoomLocations,quantity);
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
        	pdWorkOrder.updateIssueAtWorkstation(workOrder,true);
        }
	}

	@AbsTransactional(doCommit=true)
	public void receiveItemsFromDismpountingOrderNonUniqueInner(WorkOrder workOrder, WorkOrderLine workOrderLine, int normLifeTime, boolean customerRelated, ReasonCode reasonCode, long qualityGradeID, ArrayList stockRoomLocations, int quantity) throws ServerArchipelException
	{
		getScanProcedures().receiveItemsFromDismountingOrderNonUnique(workOrder,workOrderLine,normLifeTime,customerRelated,reasonCode,qualityGradeID,stockRoomLocations,quantity);
	}

	public long getNumberOfChipsToBeAssignedForWorkOrder(long workOrderID) throws ServerArchipelException
	{
		return pdUniqueItem.getNumberOfChipsToBeAssignedForWorkOrder(workOrderID);
	}

	/**
	 * Failures are handled and swallowed here, so the caller sees a normal return even when the
	 * assignment failed.
	 */
	@AbsTransactional(doCommit=true)
	public void assignChipCodeToUniqueItem(long uniqueItemID, String newChipCode, int mode) throws ServerArchipelException
	{
		try
		{
			getScanProcedures().assignChipCodeToUniqueItem(uniqueItemID,newChipCode,mode);
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
	}

	public boolean validateChipCodeForAssignChipCodeScan(String IDCode) throws ServerArchipelException
	{
		// Validation is scoped to the session's current business unit.
		return pdUniqueItem.validateChipCodeForAssignChipCodeScan(getSession().getCurrentBusinessUnit().getID(),IDCode);
	}

	public String getSortAdressForUniqueItem(long uniqueItemId) throws ServerArchipelException
	{
		return pdUniqueItem.getSortAdressForUniqueItem(uniqueItemId);
	}

	public ArrayList getAllDrivenDaysForRouteNoAndPlant(int routeNumber,long plantID) throws ServerArchipelException
	{
		return pdRoute.getAllDrivenDaysForRouteNoAndPlant(routeNumber,plantID);
	}

	public ArrayList getWorkOrderlineReservationsGrade(long workOrderLineID) throws ServerArchipelException
	{
		return pdWorkOrderLineReservation.getWorkOrderlineReservationsGrade(workOrderLineID);
	}

	public ArrayList getUniqueGarmentsFlagsPerWearer(long wearer_id,short emplSeqNr,WearerInventory wi,long id) throws ServerArchipelException
	{
		return pdUniqueItem.getUniqueGarmentsFlagsPerWearer(wearer_id,emplSeqNr,wi,id);
	}

	public PersistentObject getAutomaticFlagForFlagID(long flagID) throws ServerArchipelException
	{
		return pdAutomaticFlag.getAutomaticFlagForFlagID(flagID);
	}

	@AbsTransactional(doCommit=true)
	public void deleteUniqueItemFlag(long parentId,long flagID) throws ServerArchipelException
	{
		pdUniqueItemFlag.removeUniqueItemFlagForFlag(parentId,flagID);
	}

	@AbsTransactional(doCommit=true)
	public int treatmentCheckNeeded(int dialogType,UniqueItemScanInfo uisi) throws ServerArchipelException
	{
		return getScanProcedures().treatmentCheckNeeded(dialogType,uisi);
	}

	public TreatmentScan getTreatmentScanInfo(long scanID) throws ServerArchipelException
	{
		return pdScan.getTreatmentScanInfo(scanID);
	}

	public ArrayList getTreatmentScanCharacteristics(long treatmentScanID) throws ServerArchipelException
	{
		return pdScan.getTreatmentScanCharacteristics(treatmentScanID);
	}

	public Flag getAutoFlag(int type) throws ServerArchipelException
	{
		// ret is never read; the result comes from the application server cache.
		@SuppressWarnings("unused")
		int ret = -1;
		return appServerCache.getAutoFlag(type);
	}

	public ArrayList getScanHistory(long uniqueItemID, int rowCount) throws ServerArchipelException
	{
		return pdScan.getScanHistory(uniqueItemID,rowCount);
	}

	public ArrayList getAllTreatmentTypesForUniqueItem(long uniqueItemID) throws ServerArchipelException
	{
		return pdUniqueItemFlag.getAllTreatmentTypesForUniqueItem(uniqueItemID);
	}

	@AbsTransactional(throwToCaller = ScanException.class)
	public UniqueItemScanInfo getUniqueItemInfoForScanQuickAssembleORS(String IDCode,UniqueItemScanInfo uniqueItemScanInfoFirst,int scanType,boolean sameIDCode) throws ServerArchipelException,ScanException
	{
		return getScanProcedures().getUniqueItemInfoForScanQuickAssembleORS(IDCode,uniqueItemScanInfoFirst,scanType,sameIDCode);
	}

	public ArrayList getRepairTypesForCombo(int categ) throws ServerArchipelException
	{
		return pdRepairType.getCollectionForCombo(categ);
	}

	public ArrayList getModChargesForCombo(int selection) throws ServerArchipelException
	{
		// Always queries repair types for category 3, using the selection as the extra filter.
		return pdRepairType.getCollectionForCombo(3,Integer.valueOf(selection));
	}

	public ArrayList getAllVarServHistoryForUniqueItem(long uID) throws ServerArchipelException
	{
		return pdRepairHistory.getAllVarServHistoryForUniqueItem(uID);
	}

	/**
	 * Looks up the unique item by ID code and eagerly loads its stock-room location (filtered by
	 * location and, when present, product), its currency and its bundle before returning it. Each
	 * of these is loaded only when it is non-null.
	 */
	public PersistentObject getUniqueItemORPackContents(String idCodeStr) throws ServerArchipelException
	{
		long itemID = -1;

		// -1 means no item matched the code; that case ends in the exception below.
		itemID = pdUniqueItem.getUniqueItemID(idCodeStr,false,false,true,true,-1,true);

		if(itemID != -1)
		{
			UniqueItem uniqueItem = uniqueItemLoadService.getUniqueItem(itemID);
			if(uniqueItem.getUniqueItemFixedInfo() != null)
			{
				if(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() != null)
				{
					SelectionCriteria sc = new SelectionCriteria();
					sc.addCondition("stockRoomLocation", 1,Long.valueOf(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getID()), 9);
					if(uniqueItem.getProduct() != null)
					{
						sc.addCondition("product", 1,Long.valueOf(uniqueItem.getProduct().getID()), 9);
					}
					pdStockRoomLocation.loadStockRoomLocation(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation(),sc);
				}
				if(uniqueItem.getUniqueItemFixedInfo().getCurrency() != null)
				{
					pdCurrency.loadInfo(uniqueItem.getUniqueItemFixedInfo().getCurrency());
				}
			}
			if(uniqueItem.getUniqueBundle() != null)
			{
				pdUniqueBundle.loadInfo(uniqueItem.getUniqueBundle());
			}

			return(PersistentObject)uniqueItem;
		}
		else
        	throw new ServerArchipelException(getResourceBundle().getString("ID_Code") + " " + idCodeStr + " " + getResourceBundle().getString("msghas_not_been_found_"),"");
	}

	public ArrayList loadRepairTypes(boolean customerOwned, long customerID) throws ServerArchipelException
	{
		return pdRepairTypesPerBU.loadRepairTypes(customerOwned, customerID);
	}

	@AbsTransactional(doCommit=true)
	public int withdrawalFromOutscanSortBatch(String idCode) throws ServerArchipelException
	{
		// Undo is called with the fixed mode 5; the returned int is passed back unchanged.
		return getScanProcedures().undoOutscanSortBatch(idCode, 5);
	}

	public ArrayList getModificationFlag(ArrayList modifications) throws ServerArchipelException
	{
		return pdModification.getModificationFlag(modifications);
	}

	@AbsTransactional(doCommit=true)
	public void updateNoChargeLoss(long wearerInventoryID) throws ServerArchipelException
	{
		pdUniqueItem.updateNoChargeLoss(wearerInventoryID);
	}

	public long validateChipCodeForIssuebagContentsScan(String idCode) throws ServerArchipelException
	{
		// The result is a long that is passed back to the caller as is, and validation is scoped
		// to the current business unit.
		return pdUniqueItem.validateChipCodeForIssuebagContentsScan(getSession().getCurrentBusinessUnit().getID(),idCode);
	}

	@AbsTransactional(doCommit=true)
	public void processChipCodeForIssuebagContentsScan(long uniqueItemID,String idCode,WearerInventory wi) throws ServerArchipelException
	{
		// uniqueItemID is accepted but not forwarded; only the ID code and the wearer inventory
		// reach the processing.
		getScanProcedures().processChipCodeForIssuebagContentsScan(idCode,wi);
	}

}
