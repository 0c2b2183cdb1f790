package obvatia.bl.delivery;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.ors.CRBCustomerStatus;
import obvatia.bl.ors.DTOCleanroomInfo;
import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDTransportArticle;
import obvatia.dal.delivery.PDContainerType;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDPickedUpContainers;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.ors.CleanroomBatchPDHelper;
import obvatia.dal.ors.PDCleanroomBatch;
import obvatia.dal.ors.PDCleanroomBatchCustomer;
import obvatia.dal.ors.PDUniqueORPack;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dto.ors.DTOPackingNoteForCleanroomBatch;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class DeliveryService extends GenericService
{
	
	private PDPackingNote pdPackingNote;
	private PDPackingNoteLine pdPackingNoteLine;
	private PDCustomer pdCustomer;
	private PDDepartment pdDepartment;
	private PDDistributionPoint pdDistributionPoint;
	private PDStop pdStop;
	private PDRouteControl pdRouteControl;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDDeliveryScan pdDeliveryScan; 
	private PDTransportArticle pdTransportArticle; 
	private PDPickedUpContainers pdPickedUpContainers; 
	private PDContainerType pdContainerType;
	private PDUniqueItem pdUniqueItem;
	private PDReasonCode pdReasonCode;
	private PDUniqueORPack pdUniqueORPack;
	private PDCleanroomBatch pdCleanroomBatch;
	private PDCleanroomBatchCustomer pdCleanroomBatchCustomer;
	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	public boolean hasScanProductsOnPackingNoteLines(PackingNote pn) throws ServerArchipelException
	{
		List<PackingNoteLine> pnlList = pdPackingNoteLine.loadAll(pn.getID());
		// A null line list means no uniquely coded product, so false is returned.
		if( pnlList != null )
		{
			for( PackingNoteLine pnl: pnlList)
			{
				// Uses today's product list entry, not the packing note's delivery date.
				ProductListPerCustomer plPC = pdProductListPerCustomer.getProductListPerCustomer(Date.valueOf(LocalDate.now()), pn.getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), -1, false, true);
				if( plPC != null && plPC.isCodeUniquely() )
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Updates the bulkpackingnote id to null for all pakingNotes given
	 * @param packingNotes
	 * @throws ServerArchipelException
	 */
	public void updateAllPakingNotesWithBulkPackingNoteNull(List<PackingNote> packingNotes) throws ServerArchipelException
	 {
		for(PackingNote pn : packingNotes)
		{
			pdPackingNote.updatePackingNoteWithBulkPackingNoteNull(pn);
		}
	 }
	
	 /**
	  * Returns the customers of the stops of the given {@link RouteControl} that are neither moved out nor cancelled, with their info loaded.
	  * @param routeControl
	  * @throws ServerArchipelException
	  */
	public List<Customer> findAllCustomersForRouteControl(RouteControl routeControl) throws ServerArchipelException {
		// A null route control is rejected before any database call.
		if(routeControl == null)
			throw new IllegalArgumentException();
		
		List<Customer> customers = pdRouteControl.getAllCustomerForNonMovedOutOrCancelledStopsForRouteControl(routeControl);
		for(Customer c : customers){
			pdCustomer.loadInfo(c);
		}
		return customers;
	}
	
	/**
	 * This methods filteres all pickedUpContainers for given {@link RouteControl} and {@link Customer} from database
	 * @param routeControl
	 * @param customer
	 * @throws ServerArchipelException
	 */
	public List<PickedUpContainers> findPickedUpContainersForCustomer(RouteControl routeControl, Customer customer) throws ServerArchipelException
	{
		
		List<PickedUpContainers> pickedUpContainers = pdPickedUpContainers.findContainersForCustomer(routeControl, customer);
		pickedUpContainers  = loadDetailsOnPickedUpContainers(pickedUpContainers);
		
		return pickedUpContainers;
	}
	public List<PickedUpContainers> findPickedUpContainersForRouteControl(RouteControl routeControl) throws ServerArchipelException
	{
		List<PickedUpContainers> pickedUpContainers = pdPickedUpContainers.findContainersForRouteControl(routeControl);
		pickedUpContainers  = loadDetailsOnPickedUpContainers(pickedUpContainers);
		
		return pickedUpContainers;
	}

	public List<PickedUpContainers> loadDetailsOnPickedUpContainers(List<PickedUpContainers> pickedUpContainers) throws ServerArchipelException {
		// Each container needs its distribution point, and that point needs its department, before
		// loading; a null one throws.
		for(PickedUpContainers c : pickedUpContainers)
		{
			pdStop.load(c.getStop());
			pdContainerType.loadInfo(c.getContainerType());
			pdDistributionPoint.loadInfo(c.getDistributionPoint());
			pdDepartment.loadInfo(c.getDistributionPoint().getDepartment());
		}
		return pickedUpContainers;
	}
	
	/**
	 * In case the route control has no picked up containers yet, this method creates the ones to add to it
	 * @param routeControl
	 * @throws ServerArchipelException
	 */
	public void addContainerPickedUpsIfNeededAtInitialization(RouteControl routeControl) throws ServerArchipelException
	{
		List<PickedUpContainers> pickedUpContainers = findPickedUpContainersForRouteControl(routeControl);
		// Containers are only generated when none exist yet, so calling this again does not
		// duplicate them.
		if(pickedUpContainers == null || pickedUpContainers.isEmpty())
		{
			pickedUpContainers = pdPickedUpContainers.findContainerPickupToAddToRouteControl(routeControl);
			for(PickedUpContainers p : pickedUpContainers)
			{
				pdPickedUpContainers.create(p);
			}
		}
	}
	
	/**
	 * This method will disconnect the given OR pack and its content, or cancel the pack. Disconnecting does the following steps: <br>
	 * - correct the delivered quantities at packing note line
	 * - create a cancelled transaction for each unique item
	 * - set the unique item status to previous
	 * 
	 * @param undoMode   1-cancel orPack ; any other value-disconnect orPack  
	 * @throws ServerArchipelException 
	 */
	public void disconnectORPack(PackingNoteLine pnl, Long uniqueItemID, int undoMode, String chargeNumber) throws ServerArchipelException
	{
		UniqueItem uniqueItem = (UniqueItem)scanService.getUniqueItemOnTrans(uniqueItemID);
		// Any undoMode other than 1 disconnects; 1 cancels the pack with the reason code for
		// cancelled OR packs and the session's employee.
		if(undoMode != 1){
			// correct the delivered quantities at packing note line
			pdPackingNoteLine.updateDeliveredQty(true, -1, pnl.getID(), true);
			disconnectORItem(pnl, uniqueItem);
			
			//go through all uniqueItems of the OR pack content and disconnect them
			List<UniqueItemNonPool> uiListPackContent = pdUniqueItem.getAllUniqueItemForORPackContent(uniqueItem.getID());
			for(UniqueItemNonPool uiPackContent : uiListPackContent)
			{
				// Content items are loaded before use because disconnectORItem needs their full
				// state.
				pdUniqueItem.load(uiPackContent);
				disconnectORItem(pnl, uiPackContent);
			}
		}else{
			// Throws if the session profile has no employee, unlike the cleanroom path which falls
			// back to -1.
			long employeeID =  getSession().getSysUserProfile().getEmployee().getID();
			long reasonCodeID = pdReasonCode.getReasonCodeForCancelORPacksForDN(false).getID();
			pdUniqueORPack.cancelPack(uniqueItem.getID(), reasonCodeID, employeeID, chargeNumber, 0);
		}
	}
	
	public void disconnectORItem(PackingNoteLine pnl, UniqueItem uniqueItem) throws ServerArchipelException
	{
		//restore the previous status of the uniqueItem and detach it from the OR pack
			pdUniqueItem.updateUniqueItemPreviousStatusAndStay(uniqueItem);
			pdUniqueItem.updateUniqueItemORPack(uniqueItem.getID());
			scanService.createNewTransactionWithStatusCancelled(uniqueItem, null);
			//delete all deliveryScans connected to uniqueItemOnTrans and packingnote id
			pdDeliveryScan.deleteAllDeliveryScansConectedToUniqueItem(uniqueItem.getID(), pnl.getPackingNote().getID());
	
	}
	/**
	 * This method returns true if all packing notes with the given ids are prepacking notes, false if at least one is not a prepacking 
	 * @param packingNoteIDs
	 * @throws ServerArchipelException
	 */
	public boolean arePrePackingNotes(List<Long> packingNoteIDs) throws ServerArchipelException
	{
		
		// Returns true for an empty ID list; stops at the first note that is not a prepacking
		// note. A null element throws on unboxing.
		for(long pn : packingNoteIDs)
		{
			boolean isPrePacking = pdPackingNote.isPrePackingNote(pn);
			
			if(!isPrePacking)
				return false;
		}
		return true;
	}
	
	/**
	 * This method will undo outscan for given line and uniqueItem
	 * @throws ServerArchipelException 
	 */
	public void undoOutscan(PackingNoteLine pnl, Long uniqueItemID) throws ServerArchipelException
	{
		UniqueItem uniqueItem = (UniqueItem)scanService.getUniqueItemOnTrans(uniqueItemID);
		// The packing note is reloaded so its delivery date and customer are available for the COG
		// check below.
		pnl.setPackingNote(pdPackingNote.loadInfoForErrorMessage(pnl.getPackingNote().getID()));
		
		//set the uniqueItem on trans status to previous
		if(uniqueItem.getPoolItem()==1)
		{
			//if uniqueItem is pool, update last distributionPoint
			pdUniqueItem.updateUniqueItemLastDistributionPoint(uniqueItem);
		}
		// Pool items and products with pack type 2 get their previous state restored; other items
		// keep their current state and only receive the cancelled transaction.
		if (uniqueItem.getPoolItem()==1 || (pnl.getProduct() != null && pnl.getProduct().getPackType()== 2))
		{
			//pool item or product with pack type 2
			pdUniqueItem.updateUniqueItemPreviousState(uniqueItem);
		}
		scanService.createNewTransactionWithStatusCancelled(uniqueItem, null);
		boolean decreaseCOG = uniqueItem.isCustomerOwned() && pdProductListPerCustomer.isProductChargeWashOnlyForCog(pnl.getPackingNote().getDeliveryDate(), pnl.getPackingNote().getCustomer().getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
		//subtract the quantities on the packingNoteLine
		if(pnl.getScannedQty() > 0)
			pdPackingNoteLine.updateByAddingToColumn("PACKINGNOTELINE","PACKINGNOTELINE_ID",pnl.getID(),"SCANNEDQTY",-1);
		// Runs after the cancelled transaction is created; the returned count drives the
		// delivered-quantity correction below.
		int numberOfUpdatedDeliveryScans = restoreDeliveryScans(pnl.getPackingNote().getID(), uniqueItem);
		// Delivered quantity drops by the number of delivery scans restoreDeliveryScans reports: 1
		// when the scans were simply deleted, otherwise the count restored for the wearer
		// employment. The first argument is false only for a customer-owned item whose product is
		// charged wash-only for COG.
		pdPackingNoteLine.updateDeliveredQty(!decreaseCOG,-numberOfUpdatedDeliveryScans, pnl.getID(), true);
	}
	
	/**
	 * This method will decrease the washes total for the uniqueItem on trans
	 * @param uniqueItemID
	 * @throws ServerArchipelException 
	 */
	public void updateUniqueItemWashes(long uniqueItemID) throws ServerArchipelException
	{
		UniqueItem uniqueItem = (UniqueItem)scanService.getUniqueItemOnTrans(uniqueItemID);
		//setting telling where the washes are counted
		char countWashesAt =  systemSettingsAndModulesMgr.getStringSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "COUNTWASHESAT").charAt(0);
		long stayID = appServerCache.getStayID(1, 20, getSession().getLocale());
		
		// With 'O' a wash is always taken back; with 'I' only when the item's previous stay is the
		// one looked up for (1, 20). Any other setting value leaves the total untouched.
		if((countWashesAt=='O') ||(countWashesAt=='I' && uniqueItem.getPrevStay().getID() == stayID)){
			// Never lets the washes total go below zero.
			if(uniqueItem.getWashesTotal() > 0){
				pdUniqueItem.updateUniqueItemWashesTotal(uniqueItem.getID(), uniqueItem.getWashesTotal() - 1);
			}
		}
	}
	
	public void updateNoChargeQuantitiesOnPackingNoteLine(long packingNoteID, long uniqueItemID, PackingNoteLine packingNoteLine ) throws ServerArchipelException
	{
		UniqueItem uniqueItem = (UniqueItem)scanService.getUniqueItemOnTrans(uniqueItemID);
		ProductListPerCustomer productListPerCustomer = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(Date.valueOf(LocalDate.now()), uniqueItem);
		DeliveryScan deliveryScan = pdDeliveryScan.getDeliveryScanForPackingNoteAndUniqueItem(packingNoteID, uniqueItemID);
		pdPackingNoteLine.load(packingNoteLine);
		// Charge-wash-only for COG values 0, 1 and 3 count as wash-only here; any other value, or
		// no product list entry, routes the decrement to the first-issue counter.
		boolean chargWashesOnly = productListPerCustomer!=null && (( productListPerCustomer.getChargeWashesOnlyForCOG()==0)||(productListPerCustomer.getChargeWashesOnlyForCOG()==1)|| (productListPerCustomer.getChargeWashesOnlyForCOG()==3));
		Date pnDeliveryDate = pdPackingNote.getDeliveryDate(packingNoteID);
		// The season counter is reduced only when the product is not in an active charged-washings
		// season for the delivery week of the packing note.
		boolean decreaseNoChargeSeason = productListPerCustomer!= null  && !pdProductListPerCustomer.isProductInActiveSeasonChargedWashings(pnDeliveryDate, productListPerCustomer.getCustomer().getID(), productListPerCustomer.getProduct().getID(), productListPerCustomer.getSizeDefinition().getID(), productListPerCustomer.getFinishingMethod().getID(), ABSDateUtils.getWeekNumber(pnDeliveryDate));
		// Without a delivery scan for this note and item nothing changes, but the line is still
		// stored as it was loaded.
		if(deliveryScan != null  )
		{
			// Non-charged washes are given back on a first-issue counter, charged washes on the
			// active-season counter. Every counter is only decremented while positive.
			if( deliveryScan.isChargeWashing()==false){
				if(uniqueItem.isCustomerOwned() && chargWashesOnly ){
					if(packingNoteLine.getNoChargeFirstIssueCog() > 0)
						packingNoteLine.setNoChargeFirstIssueCog(packingNoteLine.getNoChargeFirstIssueCog() - 1);
						
				}else{
					if(packingNoteLine.getNoChargeFirstIssue() > 0)
						packingNoteLine.setNoChargeFirstIssue(packingNoteLine.getNoChargeFirstIssue() - 1);
				}
			}else{
				if(decreaseNoChargeSeason && packingNoteLine.getNoChargeActiveSeason() > 0)
				{
					packingNoteLine.setNoChargeActiveSeason(packingNoteLine.getNoChargeActiveSeason() - 1);
				}	
			}
	
		}
		pdPackingNoteLine.store(packingNoteLine);
	}
	/**
	 * This method restore deliveryScans for cancel Packing Note and returns the number updated deliveryScans 
	 * @param packingNoteID
	 * @param uniqueItem
	 * @throws ServerArchipelException
	 */
	public int restoreDeliveryScans(long packingNoteID, UniqueItem uniqueItem) throws ServerArchipelException
	{
		boolean existsWearerEmploymentForDeliveryScan = pdDeliveryScan.existsWearerEmploymentForDeliveryScan(uniqueItem.getID(), packingNoteID);
		// Defaults to 1 because the delete branch always counts as one delivery scan being undone.
		int numberOfUpdatedDeliveryScans = 1;
		if(existsWearerEmploymentForDeliveryScan)
		{
			// Duplicates are removed first so the restore counts each delivery scan once.
			pdDeliveryScan.deleteDeliveryscanDuplicates(packingNoteID, uniqueItem.getID());
			numberOfUpdatedDeliveryScans = pdDeliveryScan.restoreAllForCancelPackingNote(packingNoteID,uniqueItem.getID());
		}
		else
			pdDeliveryScan.deleteAllDeliveryScansConectedToUniqueItem(uniqueItem.getID(), packingNoteID);
		return numberOfUpdatedDeliveryScans;
	}
	
	public List<PackingNote> generateDeliveryNoteForCleanroomBatch(ProxyCallbackProgressListener proxyPL, DTOCleanroomInfo dto) throws ServerArchipelException
	{
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(null);
		// All generated delivery notes share one status, transport article and placeholder batch
		// job content with ID -1.
		Status status = new Status(appServerCache.getStatusID("PN",  "20", getSession().getLocale()));
		TransportArticle ta = pdTransportArticle.getDefaultTransportArticle();
		// -1 stands for a session without an employee.
		long employeeID = getSession().getSysUserProfile().getEmployee() != null ? getSession().getSysUserProfile().getEmployee().getID() : -1L;
		BatchJobContent dummyBatchJobContent = new BatchJobContent(-1L);
		ArrayList<PackingNote> deliveryNotes = new ArrayList<>();
		// 0 is used when the CRBDELIVERYNOTEPERBATCH setting cannot be read; the error is only
		// logged.
		int crbDeliveryNotePerBatchSS = 0;
		{
			try
			{
				crbDeliveryNotePerBatchSS = systemSettingsAndModulesMgr.getIntSettingValue("CRBDELIVERYNOTEPERBATCH");
			}
			catch(Exception e)
			{
				ExceptionHandlerServer.handleWithLogOnly(e, "");
				crbDeliveryNotePerBatchSS = 0;
			}
		}
	
		List<DTOPackingNoteForCleanroomBatch> deliveryAndRoutesforCleanroomBatchList = null;
		// Per-batch scanning works on one batch; otherwise all batch customers for the
		// distribution point and delivery date are collected.
		if(dto.isScanPerBatch())
			deliveryAndRoutesforCleanroomBatchList = pdCleanroomBatchCustomer.getDeliveryDateAndRouteForCleanroomBatch(dto.getBatchID());
		else
			deliveryAndRoutesforCleanroomBatchList = pdCleanroomBatchCustomer.getDeliveryDateAndRouteForCleanroomBatchList(dto.getDistribPointID(), dto.getDeliveryDate());

		ArrayList errors = new ArrayList<>();
		boolean canCloseBatch = true;
		for(DTOPackingNoteForCleanroomBatch deliveryAndRouteForCleanroomBatch: deliveryAndRoutesforCleanroomBatchList)
		{
			long cleanroomBatchCustomerID = deliveryAndRouteForCleanroomBatch.getCleanroomBatchCustomer().getID();
			if(dto.isScanPerBatch())
				createPackingNoteForDeliveryDateAndRouteControl(proxyPL, dto.getBatchID(), dto.getBatchNumber(), status, ta, employeeID, dummyBatchJobContent, deliveryNotes, errors, deliveryAndRouteForCleanroomBatch, crbDeliveryNotePerBatchSS, scanProcedures, cleanroomBatchCustomerID);
			else
				createPackingNoteForDeliveryDateAndRouteControl(proxyPL, deliveryAndRouteForCleanroomBatch.getCleanroomBatchCustomer().getCleanroomBatch().getID(), deliveryAndRouteForCleanroomBatch.getCleanroomBatchCustomer().getCleanroomBatch().getCleanRoomBatchNumber(), status, ta, employeeID, dummyBatchJobContent, deliveryNotes, errors, deliveryAndRouteForCleanroomBatch, crbDeliveryNotePerBatchSS, scanProcedures, cleanroomBatchCustomerID);
			
			// The errors list accumulates across iterations, so once any String error appears
			// every later iteration also sees it and the batch is never closed. Errors of other
			// types do not block closing.
			boolean generatedWithErrors = errors.stream().anyMatch(err -> err instanceof String); 
			if(generatedWithErrors)
				canCloseBatch = false;
		}		
		// Closing happens only after every batch customer was processed without a String error.
		if(canCloseBatch)
		{
			updateCRBStatusToClosed(deliveryAndRoutesforCleanroomBatchList);
			List<Long> cleanroomBatchIDList = new ArrayList<Long>();
			if(dto.isScanPerBatch())
				cleanroomBatchIDList.add(dto.getBatchID());
			else
				cleanroomBatchIDList = getListForBatchPerCustomer(deliveryAndRoutesforCleanroomBatchList);
			// An empty list is passed through when no batch has all customers closed.
			pdCleanroomBatch.updateCleanroomBatchStatusToCompleted(cleanroomBatchIDList);
		}
		return deliveryNotes;
	}

	private List<Long> getListForBatchPerCustomer(List<DTOPackingNoteForCleanroomBatch> deliveryAndRoutesforCleanroomBatchList)
	{
		CleanroomBatchPDHelper helper = Main.getBean(CleanroomBatchPDHelper.class);
		List<Long> cleanroomBatchIDList = new ArrayList<Long>();
		// A batch shared by several entries may be added more than once.
		deliveryAndRoutesforCleanroomBatchList.forEach(p -> 
		{
			boolean hasAllCBCClosed = false;
			try
			{
				// A failing check is handled and counts as not closed, so that batch is left out
				// rather than aborting the rest.
				hasAllCBCClosed = helper.hasAllCRBCClosed(p.getCleanroomBatchCustomer().getCleanroomBatch().getID());
			}
			catch(ServerArchipelException e)
			{
				ExceptionHandler.handle(e);
			}
			if(hasAllCBCClosed)
				cleanroomBatchIDList.add(p.getCleanroomBatchCustomer().getCleanroomBatch().getID());
		});
		return cleanroomBatchIDList;
	}

	private void updateCRBStatusToClosed(List<DTOPackingNoteForCleanroomBatch> deliveryAndRoutesforCleanroomBatchList) throws ServerArchipelException
	{
		 for(DTOPackingNoteForCleanroomBatch dto: deliveryAndRoutesforCleanroomBatchList) 
		 {
			 try 
			 {
				 // Each customer is closed separately; a failure is handled and the loop continues
				 // with the next one.
				 pdCleanroomBatchCustomer.updateColumn("CLEANROOMBATCHCUSTOMER", "CRBCUSTOMERSTATUS", dto.getCleanroomBatchCustomer().getID(), CRBCustomerStatus.CLOSED.get());
			 } 
			 catch (ServerArchipelException e) 
			 {
				 ExceptionHandlerServer.handle(e);
			}
		 }	 	
	}
}
