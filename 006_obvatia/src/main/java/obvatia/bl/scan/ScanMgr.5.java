package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WorkOrderLineReservation;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.garment.PDStockReservationPerGrade;
import obvatia.dal.garment.PDStockRoomLocation;
import obvatia.dal.garment.PDWorkOrderLineReservation;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.dal.scan.PDIssueHistory;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDOutOfCirculationHistory;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dal.scan.PDUniqueItemMBYO;
import obvatia.dto.DTONumber2;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.scan.OutOfCirculationHistoryPerCustomer;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Class that contains all methods related to business processes concerning the scanning of items
 * and workflows processes involved in the circulation of the items between the customers
 * and the stores of the laundry.
 * 
 */
@Service
@Scope(proxyMode= ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr {

	private PDUniqueItem pdUniqueItem;
	private PDCustomer pdCustomer;
	private PDScan pdScan;
	private PDNonUniqueItem pdNonUniqueItem;
	private PDUniqueItemFlag pdUniqueItemFlag;
	private PDAutomaticFlag pdAutomaticFlag;
	private PDIssueHistory pdIssueHistory;
	private PDWorkOrderLineReservation pdWorkOrderLineReservation;
	private PDOutOfCirculationHistory pdOutOfCirculationHistory;
	private PDStockReservationPerGrade pdStockReservationPerGrade;
	private PDStockRoomLocation pdStockRoomLocation;
	private PDUniqueItemMBYO pdUniqueItemMBYO;
	
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
		@AbsTransactional(doCommit = true)
		public void ragUniqueItemForOutscanSortBatch(long uniqueitemID, RagReason ragReason, ReasonCode reasonCode) throws ServerArchipelException {
			
			int normLifeTime = 0;
			double calculatedPercentage = 0.0;
			boolean createGarmentBugetTrans = false;
			
			UniqueItem uniqueItem = (UniqueItem) scanService.getUniqueItemOnTrans (uniqueitemID);
			ProductListPerCustomer plpc = null;
			SizeDefinition size = uniqueItem.getSizeDefinition();

			QualityGrade prevQuality = uniqueItem.getUniqueItemFixedInfo().getQualityGrade();
			
			// Only non-pool items get a residual value. For pool items the norm life time stays 0,
			// the percentage stays 0.0 and plpc stays null.
			if (uniqueItem instanceof UniqueItemNonPool)  { // UniquePooldItems have no residual value.
				ArrayList normValueAndResValue = 
									getScanProcedures().determineResidualValue(uniqueItem,reasonCode, new Date(System.currentTimeMillis()));
				
				// The list is read by position: index 0 holds the norm life time as an Integer,
				// index 1 the percentage as a Double, and index 2 the ProductListPerCustomer.
				normLifeTime = ((Integer)normValueAndResValue.get(0)).intValue(); //Norm life time.
				calculatedPercentage = ((Double)normValueAndResValue.get(1)).doubleValue(); //This is the calculated residual value percentage
				plpc = (ProductListPerCustomer)normValueAndResValue.get(2);
			}
			
			// A separate Customer is loaded by ID only to read the wearer garments budget flag.
			// Items without a customer never create a garment budget transaction.
			if(uniqueItem.getCustomer()!=null){
				Customer customer = new Customer();
				customer.setID(uniqueItem.getCustomer().getID());
				pdCustomer.loadInfo(customer);
				createGarmentBugetTrans =customer.isWearerGarmentsBudget();
			}
			
			ReturnToStockUIPO dto= scanService.fillReturnToStockUiPo(reasonCode, normLifeTime, calculatedPercentage, createGarmentBugetTrans, 
																							uniqueItem, size, prevQuality);
			// The plpc is set after the dto is built, so it is null for pool items.
			dto.setPLPC(plpc);
			scanService.ragUniqueItemOnTrans(dto,ragReason); //now rag the item.
		}
		
		/*
		 * Rags the item in a new transaction. */ 
		@AbsTransactional(doCommit = true, propagation=AbsPropagation.REQUIRES_NEW)
		public void ragUniqueItem(ReturnToStockUIPO dto, RagReason ragReason) throws ServerArchipelException {
			scanService.ragUniqueItemOnTrans(dto,ragReason);
		}
		
		/*
		 * Rags the item and removes the duplicate flag in one transaction for batch rag. */ 
		@AbsTransactional(doCommit = true, propagation=AbsPropagation.REQUIRES_NEW)
		public void ragUniqueItemInBatchRemoveDuplicateFlag(ReturnToStockUIPO dto, RagReason ragReason, long flagIDForDuplicate) 
		throws ServerArchipelException {
			// Order matters. The item is ragged first, then its duplicate flag is removed, and
			// only then are the sequence numbers recalculated for the items sharing the same
			// primary ID in the current business unit. All three commit together.
			scanService.ragUniqueItemOnTrans(dto,ragReason);
			pdUniqueItemFlag.removeFlagDuplicate(dto.getUniqueItem().getPrimaryID(), getSession().getCurrentBusinessUnit().getID(), flagIDForDuplicate);
			pdUniqueItem.recalculateSequenceNbForDuplicateId(dto.getUniqueItem().getPrimaryID(), getSession().getCurrentBusinessUnit().getID());
		}
	
		/*Rag Merchandise and Buyout
		 * Check the Merchandise and buyout module,if set then on rag update the unique item 
		 * with reason code belongs to Merchandise and Buyout */ 
		@AbsTransactional(doCommit = true)
		public void ragUniqueItemMBYOCheck(ReturnToStockUIPO dto, RagReason ragReason) 
		throws ServerArchipelException {
			
			scanService.ragUniqueItemOnTrans(dto,ragReason);			
			// The merchandise and buyout record takes the reason code only when that module is
			// licensed. The reason code is read from the item after ragging.
			if(systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE)){
				long raggedItemId=dto.getUniqueItem().getID();
				long reasonCodeId=dto.getUniqueItem().getUniqueItemFixedInfo().getReasonCode().getID();
				pdUniqueItemMBYO.updateReasonCode(raggedItemId,reasonCodeId);
			}
			//remove duplicate flag if event type item rag
			long flagIDForDuplicate=pdAutomaticFlag.getFlagIDForEventType(43);
			// Flag removal and the sequence recalculation run whether or not the module is
			// present, and they share this method's transaction with the rag.
			pdUniqueItemFlag.removeFlagDuplicate(dto.getUniqueItem().getPrimaryID(), getSession().getCurrentBusinessUnit().getID(),
			flagIDForDuplicate);
			pdUniqueItem.recalculateSequenceNbForDuplicateId(dto.getUniqueItem().getPrimaryID(), 
			getSession().getCurrentBusinessUnit().getID());
		}
		
		@AbsTransactional(doCommit=true, propagation = AbsPropagation.REQUIRES_NEW) //Creating a new transaction
		public void actionRagForRaggedItem(RaggedItem raggedItem, RagReason ragReason) throws ServerArchipelException {
			
			// REQUIRES_NEW keeps this rag committed even if the calling transaction is rolled
			// back.
			scanService.ragRaggedItem(raggedItem, ragReason);/*Forcing a new subtransaction since this action should never be rolled back.*/
		}
		
		@AbsTransactional(doCommit=true)
		public void updateTransactionTypeForLastScan(PersistentObject obj, long oldTransactionTypeID, long newTransactionTypeID ) throws ServerArchipelException{
			// A null object, or any object that is not a UniqueItem, is silently ignored.
			if (obj==null) return;
			if (obj instanceof UniqueItem){
				// An item without a stay is passed with a stay ID of -1.
				pdScan.updateTransactionForLastScan(
												((UniqueItem)obj).getID(), 
												((UniqueItem)obj).getStay() != null ? 
												((UniqueItem)obj).getStay().getID() : -1,  
												oldTransactionTypeID, 
												newTransactionTypeID
													);
			}
		}
		
		/**
		 * Builds the object from its ID and fills it through the persistence layer.
		 */
		public PersistentObject getIssueHistory(long id) throws ServerArchipelException {
			IssueHistory ih = new IssueHistory(id);
			pdIssueHistory.load(ih);
			return ih;
		}
		
		@AbsTransactional(doCommit = true)
		public ArrayList issuePoolItem(
										boolean isUniqueItem, 
										boolean isDirectIssue, 
										boolean isGenerate, 
										int quantity, 
										long workOrderID, 
										long workOrderLineID, 
										long customerID, 
										long productID, 
										long sizeDefID, 
										long finMethodID, 
										long reasonCodeID, 
										long requestedQualityGradeID,
										long issuedQualityGradeID, 
										String primaryID, 
										long codeLabelLayoutID, 
										ArrayList emblemTemplateLines, 
										long lendDateFullRent,
										boolean isCustomerOwnedStock, 
										boolean isCustomerRelatedStock, 
										long uniqueItemID,
										boolean calledFromReceiveItemsFromPO,
										boolean issueAsLeaseItem,
										double replacementPrice,
										boolean putMissingFlag,
										long lmissingFlagDate,
										String missingFlagRemark,
										boolean itemWillBeSold,
										ArrayList reservations,
										int quantDirect,
										boolean fromUniqueStock,
										long pickListId,
										long pickListLineOriginId,
										boolean isWorkOrderLineLinkedToPickList,
										PickListLine pll,
										int reference,
										long purchaseOrderLineId,
										String secondaryID,
										String referenceImmediateIssue, int chipItems,long[] fabricCharges)
		throws ServerArchipelException {
			
			// The leading true and the two nulls are fixed arguments of the scan service call.
			// Every other parameter is forwarded unchanged.
			return scanService.issuePoolItem(true,
												isUniqueItem, isDirectIssue, isGenerate, quantity, workOrderID, workOrderLineID, 
												customerID, productID, sizeDefID, finMethodID, reasonCodeID, requestedQualityGradeID,
												issuedQualityGradeID, primaryID, codeLabelLayoutID, emblemTemplateLines, 
												lendDateFullRent, isCustomerOwnedStock, isCustomerRelatedStock, uniqueItemID, 
												calledFromReceiveItemsFromPO, 
												issueAsLeaseItem,
												replacementPrice,
												putMissingFlag, 
												lmissingFlagDate, 
												missingFlagRemark,
												itemWillBeSold,
												reservations,
												quantDirect,
												fromUniqueStock,
												null,//used in overloaded procedure - ignore here.
												null, //ditto.
												pickListId,
												pickListLineOriginId,
												isWorkOrderLineLinkedToPickList,
												pll, reference,
												purchaseOrderLineId,
												secondaryID,
												referenceImmediateIssue,fabricCharges
											);
		}
		
		public UniqueItem getUniqueItemForIssue(String IDCode) throws ServerArchipelException{
			return getUniqueItemForIssue(IDCode, false);
		}
			
		public UniqueItem getUniqueItemForIssue(String IDCode, boolean fromReceiveItemsPO) throws ServerArchipelException{
			// Lookup is independent of the business unit when the setting is on or when called
			// from receiving items from a purchase order. In that branch an ID of -1 means no
			// match, and the method falls through and returns null.
			if (databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID() || fromReceiveItemsPO){ //BU independent unique item IDs
				long itemID = pdUniqueItem.getUniqueItemID(IDCode, false);
				if (itemID != -1){
					UniqueItem ui = null;
					// Item IDs are unique across the whole database here, so an item that is not
					// non-pool is taken to be pool.
					if (pdUniqueItem.uniqueItemNonPoolExists(itemID)) //IDs are db wide unique, either it is pool or non pool
						ui = new UniqueItemNonPool(itemID);
					else
						ui = new UniqueItemPool(itemID);
					pdUniqueItem.load(ui);
					// The loaded item is registered with the scan procedures so later lookups in
					// the same screen find this instance.
					getScanProcedures().addUI(ui);
					return ui;
				}
			} else {
				/*
				 * Note that the normal mechanism for getting stuff from the database does not apply here, so 
				 * the line below is not just a code beauty issue.
				 * The instantiation MUST be carried out through the scanprocedures, since each unique item in the outscan screen
				 * must be unique -> don't change this unless you know what you are doing. 
				 */
				UniqueItem ui = getScanProcedures().getUniqueItemByIDCode(getSession().getCurrentBusinessUnit().getID(), IDCode, true);	
				if (ui!=null) {
					// The item found this way already comes from the scan procedures. Only the
					// issue-specific info is loaded on top of it.
					pdUniqueItem.loadInfoForIssue(ui);
					return ui;
				}
			}
			return null;
		}
		
		public boolean existsWorkOrderlineReservation(long workOrderLineID) throws ServerArchipelException{
			return pdWorkOrderLineReservation.existsWorkOrderlineReservation(workOrderLineID);
		}
		
	    /*
	     * This method determines whether the scanned unique item can be used on 
	     * the selected wo. line
		 */
		public boolean isUniqueItemReservationOK(long uiID,long workOrderLineID) throws ServerArchipelException{
			
			// The item must already be registered with the scan procedures under this ID, for
			// example through getUniqueItemForIssue.
			UniqueItem uniqueItem = getScanProcedures().getCurrentUniqueItem(uiID);	
			
			StockRoomLocation srl = uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation();
			// An item without a stock room location cannot match any reservation.
			if(srl == null){
				return false;
			}
			pdStockRoomLocation.loadInfo(srl);
			// The related customer is passed as -1 when there is none. The reservation is looked
			// up per stock room, product, size, ownership, related customer and quality grade.
			StockReservationPerGrade srg = (StockReservationPerGrade)pdStockReservationPerGrade.getStockReservationPerGrade(srl.getStockRoom().getID(), uniqueItem.getProduct().getID(), 
			uniqueItem.getSizeDefinition().getID(), uniqueItem.isCustomerOwned(), 
			uniqueItem.getRelatedCustomer()==null? -1 : uniqueItem.getRelatedCustomer().getID(), 
			uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID());
			
			// There is no stock reservation for that combination, so no work order line
			// reservation can match.
			if(srg == null ){
				return false;
			}
			
			// get reservations from database
			ArrayList woReservations = pdWorkOrderLineReservation.lockAllWorkOrderlineReservation(workOrderLineID, false);		
			
			// if there is no reservations
			if(woReservations != null && woReservations.isEmpty()){
				return false;
			}
			
			// check that ui is matched reservation param from screen
			if(woReservations != null){
				Iterator it = woReservations.iterator();
				while(it.hasNext()){
					WorkOrderLineReservation wolr = (WorkOrderLineReservation)it.next();
					// IDs are compared as primitives. The item is usable only if one of the line's
					// reservations points to the same reservation per grade.
					if(wolr.getStockReservationPerGrade().getID() == srg.getID()){
						return true;
					}
				}
			}
			
			return false;	
		}
		
		public int getNextSequenceWI(long wearerInventoryID)  throws ServerArchipelException{
			return scanService.getNextSequenceWI(wearerInventoryID);
		}

		
		@AbsTransactional(doCommit = true)
		public void returnToStockNonUniqueItem(ReturnToStockNonUIPO dto)
		throws ServerArchipelException {
			getScanProcedures().returnToStockNonUniqueItem(dto);
		}
		
		@AbsTransactional(doCommit = true)
		public void returnToStockNonUniqueItemNoWait(ReturnToStockNonUIPO dto) throws ServerArchipelException {
			// The call goes through the proxy, not plain "this", so that the REQUIRES_NEW
			// transaction on the inner method takes effect. The inner work commits before the
			// exception below is thrown, so items that could be locked stay returned to stock even
			// when others are reported as busy.
			String notProcessedNUI = runThroughProxy(this).returnToStockNonUniqueItemNoWaitWithCommit(dto);
			// The inner method returns "" when every item was locked. Otherwise the string starts
			// with ", ", which substring(2) strips: ", 12, 15" becomes "12, 15".
			if (!"".equals(notProcessedNUI)) {
				throw new ServerArchipelException("", "Non unique item(s) id = " +notProcessedNUI.substring(2)+ " are locked by another process and can not be returned to stock.");
			}		
		}
		
		/**
		 * Runs in its own transaction and commits the items it could lock. Each item is locked
		 * with NOWAIT, so an item held by another process raises ResourceBusyException right away
		 * instead of blocking. That item is skipped and logged, and the rest are still processed.
		 */
		@AbsTransactional(doCommit = true, propagation=AbsPropagation.REQUIRES_NEW)
		public String returnToStockNonUniqueItemNoWaitWithCommit(ReturnToStockNonUIPO dto) throws ServerArchipelException {
			ArrayList<NonUniqueItem> nonUniqueItems = new ArrayList<NonUniqueItem>();
			NonUniqueItem nui;
			String notProcessedNUI = "";	
			Iterator<NonUniqueItem> itNui = dto.getNonUniqueItems().iterator();
			while(itNui.hasNext()) {
				nui =itNui.next();
				try {
					pdNonUniqueItem.lockAndGetUpdateInfo(nui, "NOWAIT");
					nonUniqueItems.add(nui);	
					}
				catch(ResourceBusyException ex){
					// Collects sequence numbers as ", n" pieces. The caller relies on this leading
					// separator when it strips the first two characters.
					notProcessedNUI = notProcessedNUI.concat(", "+nui.getSequenceNumber());
					ExceptionHandlerServer.addToLogOnly("ResourceBusyException - non unique item id = " + nui.getID() + " can not be returned to stock now. It is locked by another process.");
				}
			}
			// The dto is narrowed to the locked items, and its quantity is reset to match, so
			// stock is moved only for those items. Example: 5 items sent and 2 busy gives a
			// quantity of 3. This step also runs when no item was locked, leaving an empty list
			// and a quantity of 0.
			dto.setNonUniqueItems(nonUniqueItems);
			dto.setQuantity(nonUniqueItems.size());
			// Goes through the proxy so the transactional settings on returnToStockNonUniqueItem
			// apply to this call as well.
			runThroughProxy(this).returnToStockNonUniqueItem(dto);
			return notProcessedNUI;
		}
		
		@AbsTransactional(doCommit = true)
		public void returnNonUniqueFromCustomerToStock(ReturnToStockNonUIPO dto, long customerId, String remark, long plpdId)
		throws ServerArchipelException {
			// The return is recorded with the fixed transaction type value 18L together with the
			// customer, remark and plpd ID.
			getScanProcedures().updateStockQuantityForReturnToStockNonUnique(dto, 18L, customerId, remark, plpdId);
		}
		
		@AbsTransactional(doCommit = true)
		public void ragNonUniqueItemNoWait(ReturnToStockNonUIPO dto, RagReason ragreason) throws ServerArchipelException {
			// Same pattern as returnToStockNonUniqueItemNoWait: locked items are ragged and
			// committed in a separate transaction first, and only then is the failure for the busy
			// ones thrown.
			String notProcessedNUI = runThroughProxy(this).ragNonUniqueItemNoWaitWithCommit(dto, ragreason);
			if (!"".equals(notProcessedNUI)) {
				throw new ServerArchipelException("", "Non unique item(s) id = " +notProcessedNUI.substring(2)+ " are locked by another process and can not be ragged.");
			}
		}	

		@AbsTransactional(doCommit = true, propagation=AbsPropagation.REQUIRES_NEW)
		public String ragNonUniqueItemNoWaitWithCommit(ReturnToStockNonUIPO dto, RagReason ragreason) throws ServerArchipelException {
			ArrayList<NonUniqueItem> nonUniqueItems = new ArrayList<NonUniqueItem>();
			NonUniqueItem nui;			
			String notProcessedNUI = "";	
			Iterator<NonUniqueItem> itNui = dto.getNonUniqueItems().iterator();
			while(itNui.hasNext()) {
				nui =itNui.next();
				try {
					pdNonUniqueItem.lockAndGetUpdateInfo(nui, "NOWAIT");
					nonUniqueItems.add(nui);	
					}
				catch(ResourceBusyException ex){
					notProcessedNUI = notProcessedNUI.concat(", "+nui.getSequenceNumber());
					ExceptionHandlerServer.addToLogOnly("ResourceBusyException - non unique item id = " + nui.getID() + " can not be ragged now. It is locked by another process.");
				}
			}
			// Unlike the return-to-stock variant, nothing is ragged when no item could be locked.
			if (!nonUniqueItems.isEmpty()){
				dto.setNonUniqueItems(nonUniqueItems);
				dto.setQuantity(nonUniqueItems.size());
				runThroughProxy(this).ragNonUniqueItem(dto, ragreason);
			}
			return notProcessedNUI;
		}
		
		@AbsTransactional(doCommit = true)
		public void ragNonUniqueItem(ReturnToStockNonUIPO dto, RagReason ragreason) throws ServerArchipelException {
			getScanProcedures().ragNonUniqueItem(dto, ragreason, false);
		}
		
		public ArrayList getDetailsRestocking(SelectionCriteria sc) throws ServerArchipelException{
			return pdOutOfCirculationHistory.getRestockingCollectionPerf(sc);
		}
		
		@AbsTransactional(doCommit = true)
		public void updateOutOfCirculationHistory(OutOfCirculationHistory obj) throws ServerArchipelException{
			pdOutOfCirculationHistory.store(obj);
		}
		
		@AbsTransactional(doCommit = true)
		public void updateOutOfCirculationHistoryPerCustomer( List<OutOfCirculationHistoryPerCustomer> list ) throws ServerArchipelException{
			scanService.updateOutOfCirculationHistoryPerCustomer(list);
		}

		public List<OutOfCirculationHistoryPerCustomer> dynamicGetCollectionForCustomer(SelectionCriteria sc ) throws ServerArchipelException{
			return pdOutOfCirculationHistory.dynamicGetCollectionForCustomer(sc);
		}
		
		public long countOutOfCirculationHistoryPerCustomer( SelectionCriteria sc ) throws ServerArchipelException{
			return pdOutOfCirculationHistory.countOutOfCirculationHistoryPerCustomer(sc);
		}
		
		/**
		 * Builds the object from its ID and fills it through the persistence layer, the same way
		 * as getIssueHistory.
		 */
		public PersistentObject getOutOfCirculationHistory(long id) throws ServerArchipelException{
			OutOfCirculationHistory ih = new OutOfCirculationHistory(id);
			pdOutOfCirculationHistory.load(ih);
			return ih;
		}
		
		@AbsTransactional(doCommit = true)
		public ArrayList issueNonPoolItemDirect(
													long ldeliveryDate,						//delivery date
													long routeID,	 						// value in route name combo
													long wearerInventoryID,
													long processBusinessUnitID,
													boolean issueUnique,
													long reasonCodeID, 						//id in reason code combo
													long reqQualityGradeID, 				//id in requested quality grade combo
													long qualityGradeID,
													int startRentFrom,							//start rent from arrived date wireless item 
													long lstartDateFullRent, 						//start date full rent
													long lendDateFullRent, 						//end date full rent
													long lflagStartDate, 						//flag start date
													boolean itemFreeOfCharge,				//free of charge
													boolean itemWillBeSold,					//item will be sold
												    boolean customerRelated,				//rent/lease checkbox
													boolean outscanDelivery,				//delivery wireless check box
													String IDCode,							//garment code
													int quantity, 							//quantity
													List modifications,						//modifications array
													List emblems, 							//emblem array list
													long codeLabelLayoutID, 				//print code layout combo id
													long nameLabelLayoutID,					//print name label layout combo id
													boolean issueAsLeaseItem,		
													double replacementPrice,
													boolean putMissingFlag,
													long lmissingFlagDate,
													String missingFlagRemark,
													SubstituteProduct substProduct,
													SubstituteSize substSize,
													List reservations,
													boolean issueSubstitutionFromStock,
													List uiFlagMissingModifications,
													long wearerEmploymentID,
													long customerID,
													long plpcID,
													String secondaryIDCode,
													long stopID,
													DTONumber2 dtoPhaseInQty ) throws ServerArchipelException {
			// transfer Long into Date
			Date deliveryDate =  ABSDateUtils.fromLongToDate(ldeliveryDate);
			// The long date values are converted before the call because the scan service takes
			// java.sql.Date values.
			Date startDateFullRent =  ABSDateUtils.fromLongToDate(lstartDateFullRent);
			Date endDateFullRent =  ABSDateUtils.fromLongToDate(lendDateFullRent);
			Date flagStartDate =  ABSDateUtils.fromLongToDate(lflagStartDate);
			Date missingFlagDate = ABSDateUtils.fromLongToDate(lmissingFlagDate);
			// The leading 0 is a fixed first argument of the scan service. All other values are
			// forwarded in their original order, with the dates converted.
			return scanService.issueNonPoolItemDirect(	0,
														deliveryDate,
														routeID,
														wearerInventoryID,
														processBusinessUnitID,
														issueUnique,
														reasonCodeID,
														reqQualityGradeID,
														qualityGradeID,
														startRentFrom,
														startDateFullRent,
														endDateFullRent,
														flagStartDate,
														itemFreeOfCharge,
														itemWillBeSold,
														customerRelated,
														outscanDelivery,
														IDCode,
														quantity,
														modifications,
														emblems,
														codeLabelLayoutID,
														nameLabelLayoutID,
														issueAsLeaseItem,
														replacementPrice,
														putMissingFlag,
														missingFlagDate,
														missingFlagRemark,
														substProduct,
														substSize,
														reservations,
														uiFlagMissingModifications, 
														wearerEmploymentID,
														customerID,
														plpcID,
														secondaryIDCode,
														stopID,
														dtoPhaseInQty
													 );			
		}

}
