package obvatia.bl.scan;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.garment.PDEmblemTemplate;
import obvatia.dal.garment.PDEmblemTemplateLine;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDStockQuantity;
import obvatia.dal.garment.PDStockReservationPerGrade;
import obvatia.dal.garment.PDStockRoomServicingBU;
import obvatia.dal.garment.PDStockTransaction;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.garment.PDWorkOrderLineEmblem;
import obvatia.dal.garment.ReserveProductSizeGradeOnStock;
import obvatia.dal.product.PDSupplier;
import obvatia.dal.scan.PDUniqueItemEmblem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GenericScanProcedures implements MethodObject {

	// Resource bundle
	protected ABSResourceBundle res;

	protected StockRoomService stockRoomService;
	protected PDUniqueItemFlag pdUniqueItemFlag;
	protected PDQualityGrade pdQualityGrade;
	protected PDStockReservationPerGrade pdStockReservationPerGrade;
	protected PDSupplier pdSupplier;
	protected PDStockRoomServicingBU pdStockRoomServicingBU;
	protected PDUniqueItemEmblem pdUniqueItemEmblem;
	protected PDWorkOrderLineEmblem pdWorkOrderLineEmblem;
	protected PDWorkOrderLine pdWorkOrderLine;
	protected PDStockQuantity pdStockQuantity;
	protected PDStockTransaction pdStockTransaction;
	protected PDEmblemTemplate pdEmblemTemplate;
	protected PDEmblemTemplateLine pdEmblemTemplateLine;
	protected PlantProcess plantProcess;
	private AppServerCache appServerCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public UniqueItem createUniqueItemFromRagged(Timestamp ragTS, Date currentDate, RaggedItem rag) throws ServerArchipelException {
		UniqueItem ui;
		if( rag.getPoolItem() != 2)
			ui = new UniqueItemPool(-1L);
		else 
			ui = new UniqueItemNonPool();
		ui.setBusinessUnit(rag.getBusinessUnit());
		ui.setPrimaryID(rag.getPrimaryID());
		ui.setIdCodeSequenceNumber(1);
		ui.setStatus(new Status(appServerCache.getStatusID("UI", "20", getSession().getLocale())));
		ui.setPrevStatus(new Status(appServerCache.getStatusID("UI", "40", getSession().getLocale())));
		ui.setStatusChangeDate(ragTS);
		ui.setStay(new Stay(appServerCache.getStayID(1, 30, getSession().getLocale())));
		ui.setPrevStay(new Stay(appServerCache.getStayID(1, 20, getSession().getLocale())));
		ui.setStayChangeDate(ragTS);
		ui.setPlannedDeliveryDate(null);
		ui.setLastInScanDate(ragTS);
		ui.setLastScanDate(ragTS);
		ui.setItemInfoUpdateDate(currentDate);
		ui.setProduct(new Product(rag.getProductLink().getID()));
		ui.setSizeDefinition(new SizeDefinition(rag.getSizeDefinitionLink().getID()));
		ui.setFinishingMethod(rag.getFinishingMethod());
		ui.setPoolItem(2);			
		ui.setWashesTotal(rag.getWashesTotal());
		ui.setRepairsTotal(rag.getRepairsTotal());
		ui.setRewashTotal(rag.getRewashTotal());			
		ui.setLastWearerEmpLink(rag.getLastWearerEmpLink());				
		return ui;
	}
	
	public UniqueItemFixedInfo createUniqueItemFixedInfoFromRagged(Date today, RaggedItem rag) throws ServerArchipelException {
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo();
		uif.setPurchaseDate(rag.getPurchaseDate());
		uif.setLastOnStockDate(rag.getLastOnStockDate());
		uif.setFirstIssueDate(rag.getFirstIssueDate());
		uif.setLastIssueDate(rag.getLastIssueDate());
		uif.setNumberOfIssues(rag.getNumberOfIssues());
		uif.setEndDateFullRent(today);
		uif.setQualityGrade(rag.getQualityGrade());
		uif.setDaysInCircPrevIssue(rag.getDaysInCirculation() -
				ABSDateUtils.getDaysBetween(rag.getLastIssueDate(), new Date(rag.getRagTimestamp().getTime())));
		if( uif.getDaysInCircPrevIssue() < 0 ) uif.setDaysInCircPrevIssue(0);
		uif.setDaysInStockPrevious(rag.getDaysInStock());

		pdSupplier.loadInfo(rag.getSupplier());
		uif.setSupplier(rag.getSupplier());

		uif.setPurchasePrice(rag.getPurchasePrice());
		uif.setCurrency(rag.getCurrency());
		uif.setReasonCode(rag.getReasonCode());
		uif.setPurchaseOrderLine(rag.getPurchaseOrderLine());	
		uif.setSupplierDelNoteNumber(rag.getSupplierDelNoteNumber());

		uif.setHistReplacementPriceFirstUse(rag.getHistReplacementPriceFirstUse());
		uif.setHistReplacementPriceLastUse(rag.getHistReplacementPriceLastUse());
		return uif;
	}
	
	protected int getAllowRepairScan() throws ServerArchipelException {
		try {
			return systemSettingsAndModulesMgr.getIntSettingValue(plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "ALLOWREPAIRSCAN");
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, res.getString("Scanning"),
					res.getString("Error_getting1") + " ALLOWREPAIRSCAN " + res.getString("systemsetting_"), false, true);
		}
		return 0;
	}
	
	public void updateUIEmblems(List uniqueItemEmblems, UniqueItem uniqueItem,
			Product wearerReqProduct, IssueHistory issueHistory,
			Customer customer, DistributionPoint distPoint,
			WearerEmployment empLastWearer, ReasonCode reasonCode,
			int emblemHistoryStatus, int qtyIssued, long woLineID) throws ServerArchipelException {
		
		updateUIEmblems(uniqueItemEmblems, uniqueItem, wearerReqProduct, issueHistory, customer,
						distPoint, empLastWearer, reasonCode, emblemHistoryStatus, qtyIssued, woLineID, false) ;
	}
	
	public int computeEmblemHistoryStatus(boolean freeOfChargeItem, Customer customer) {
		return (freeOfChargeItem || (customer != null && !customer.isChargePreCharge())) ? 1 : 0;
	}
	
	
	/** 
	 * For all the emblems: update, create or delete as they're updated according to the final state in the app. 
	 * Also, create emblem history if required. 
	 *  
	 * @param wearerReqProduct Because Uniqueitem is null sometimes it must be given here if still needed
	 * @param fromIssueSalesItem If true means that the updateUIEmblems is called from IssueSalesItems process.
	 */
	public void updateUIEmblems(List uniqueItemEmblems, UniqueItem uniqueItem,
			Product wearerReqProduct, IssueHistory issueHistory,
			Customer customer, DistributionPoint distPoint,
			WearerEmployment empLastWearer, ReasonCode reasonCode,
			int emblemHistoryStatus, int qtyIssued, long woLineID, boolean fromIssueSalesItem) throws ServerArchipelException {
		// update, create or delete as they're updated according to the final state in the app. 
		

		if(uniqueItemEmblems == null) return;
		
		long stockTransactionID = 22;
		boolean workOrder = (woLineID > 0);
		if(!workOrder) {
			stockTransactionID = 23;
		}
		if(fromIssueSalesItem && woLineID > 0) {
		    stockTransactionID = 50L;
		}

		ReserveProductSizeGradeOnStock reservePSGOnStock = Main.getBean(ReserveProductSizeGradeOnStock.class);
		reservePSGOnStock.initialize(plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant());
		
		boolean allDone = true;
		Iterator it = uniqueItemEmblems.iterator();
		while(it.hasNext()) {
			UniqueItemEmblem uie = (UniqueItemEmblem)it.next();
			EmblemHistory embHistory = null;

			if(uniqueItem != null) {
				uie.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
				if(uie.getEmblemTemplateLine() != null) {
					pdEmblemTemplateLine.loadInfo(uie.getEmblemTemplateLine());
					if(uie.getEmblemTemplateLine().getPlacement() != null) {
						uie.setPlacement(uie.getEmblemTemplateLine().getPlacement());
					}
				}
			}
			if(uie.getRequestedQty() > uie.getQuantity() + uie.getAttachedBeforeQty()){
				allDone = false;
			}
			long qty = uie.getQuantity();

			//-------------------------------------------------------------------------------------------------------
			// Sort of overriding the quantity to what it 'should be'
			if (uniqueItem instanceof UniqueItemNonPool) {
				int qtyDefault = -1;
				List<EmblemTemplateLine> listEmblemTemplateLines = null;
				if (((UniqueItemNonPool)uniqueItem).getWearerInventory() != null
					&& ((UniqueItemNonPool)uniqueItem).getWearerInventory().getEmblemTemplate() != null) {
					listEmblemTemplateLines = ((UniqueItemNonPool)uniqueItem).getWearerInventory().getEmblemTemplate().getAllEmblems();
				}
				if (ABSCollectionsUtils.isEmpty(listEmblemTemplateLines) && ((UniqueItemNonPool)uniqueItem).getWearerInventory() != null) {
					pdEmblemTemplate.loadInfo(((UniqueItemNonPool)uniqueItem).getWearerInventory().getEmblemTemplate());
					pdEmblemTemplate.loadDetails(((UniqueItemNonPool)uniqueItem).getWearerInventory().getEmblemTemplate());
					if(((UniqueItemNonPool)uniqueItem).getWearerInventory().getEmblemTemplate() != null) {
						listEmblemTemplateLines = ((UniqueItemNonPool)uniqueItem).getWearerInventory().getEmblemTemplate().getAllEmblems();	
					}
				}
				if (listEmblemTemplateLines != null) {
					for(EmblemTemplateLine e : listEmblemTemplateLines){
						if ( e.getID() == uie.getEmblemTemplateLineID() && e.getEmblemType() == uie.getEmblemType()){
							qtyDefault = e.getQtyPerGarment();
							break;
						}
					} 
				}
				if ( qty > qtyDefault && qtyDefault > -1){
					qty = qtyDefault;
				}
			}
			//-------------------------------------------------------------------------------------------------------
			

			// Create per UniqueItemEmblem one unique item emblem for each qty
			if(uie.getProduct() == null){
				for(int i =0; i < qty; i++){
					if(uie.getID() == -1L){
						uie.setQuantity(qty);// Because it may be changed in the iteration
						initializerEmbroideryLettering(uie, uie.getEmblemTemplateLine());
						pdUniqueItemEmblem.create(uie);
					}else{
						pdUniqueItemEmblem.loadInfo(uie);
						initializerEmbroideryLettering(uie, uie.getEmblemTemplateLine());
						uie.setQuantity(uie.getAttachedBeforeQty() + qty);
						if(uie.getQuantity() == 0){
							pdUniqueItemEmblem.remove(uie.getID());
						}else{
							pdUniqueItemEmblem.storeInfo(uie);
						}
					}
				}
			}else{
				for(int i = 0; i < qty; i++){
					uie.setQuantity(1);
					if(uie.getID() == -1L){
						initializerEmbroideryLettering(uie, uie.getEmblemTemplateLine());
						pdUniqueItemEmblem.create(uie);
						uie.setID(-1L); // Needed for next iteration.
					}else{
						initializerEmbroideryLettering(uie, uie.getEmblemTemplateLine());
						pdUniqueItemEmblem.storeInfo(uie);
					}
				}
			}
			uie.setQuantity(qty); //revert back as we had changed it
			
			if(uie.getReturnStockRoom() == null && uie.getStockRoomLocation() == null) uie.setFromStock(false);
				
			if(uie.getProduct() != null && uie.getProduct().isRecordPassiveStock() && uie.isFromStock()) {
				ArrayList stockRooms = new ArrayList();
				if(uie.getReturnStockRoom() != null) {
					stockRooms.add(uie.getReturnStockRoom());
				} else {
					stockRooms = pdStockRoomServicingBU.loadAllForEmblems(getSession().getCurrentBusinessUnit().getID());
				}

				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("priority", 1, 1L, 9);
				ArrayList qualityGrades = pdQualityGrade.getCollection(sc);

				long qualityGradeID = -1;

				if (qualityGrades == null || qualityGrades.isEmpty()) {
					throw new ServerArchipelException("No quality grade with priority 1 !!!");
				}
				
				qualityGradeID = ((QualityGrade)(qualityGrades.get(0))).getID();
				
				if(stockRooms == null || stockRooms.isEmpty()) {
					String msg = res.getString("msgIssueNoEmblems") + " " + uie.getProduct().getCode() + " " + res.getString("msgIssueInStock");
					throw new ServerArchipelException(msg);
				}
				long rest = uie.getQuantity();
				Iterator itSR = stockRooms.iterator();
				while(rest > 0) {
					if(itSR.hasNext()) {
						StockRoom stockRoom = (StockRoom)itSR.next();
						StockReservationPerGrade srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(stockRoom.getID(), uie.getProduct().getID(), uie.getSizeDefinition().getID(), false, -1, qualityGradeID);
						long qtyNonUnique = srg.getQtyNonUnique();
						StockQuantity sq = new StockQuantity();
						sq.setStockReservationPerGrade(srg);
						if(uie.getStockRoomLocation() != null) {
							sq.setStockRoomLocation(uie.getStockRoomLocation());
							pdStockQuantity.loadInfo(sq);
							qtyNonUnique = sq.getQtyNonUnique();
						}					
						long stockTransactionId = -1;
						
						if(rest > qtyNonUnique) {
							embHistory = createEmblemHistory(uniqueItem, customer, distPoint,
									empLastWearer, uie, wearerReqProduct,
									(fromIssueSalesItem ? null : issueHistory), 
									emblemHistoryStatus, qtyNonUnique, stockRoom, reasonCode);	
							rest -= qtyNonUnique;
							StockRoomLocation srl = uie.getStockRoomLocation();
							pdStockQuantity.getOrCreateStockQuantityPerLocation(srl.getID(), srg.getID());
							pdStockQuantity.updateQtyNONUniqueSQ(srg.getID(), 0, srl.getID(), false);
							stockTransactionId = stockRoomService.createOrStoreStockTransaction(
																srg.getID(), // sReservationPerGradeID
																reasonCode.getID(), // reasonCodeID
																-1 * qtyNonUnique, // quantity
																false, // manualOrTransfereCall
																stockTransactionID);// documentNumberID
							if(workOrder) {
								stockRoomService.createOrStoreWorkOrderStockTransaction(stockTransactionId, woLineID, -1 * qtyNonUnique );
							}
						} else {
							embHistory = createEmblemHistory(uniqueItem, customer, distPoint,
									empLastWearer, uie, wearerReqProduct,
									(fromIssueSalesItem ? null : issueHistory),
									emblemHistoryStatus, rest, stockRoom, reasonCode);
							StockRoomLocation srl = uie.getStockRoomLocation();
							pdStockQuantity.getOrCreateStockQuantityPerLocation(srl.getID(), srg.getID());
							pdStockQuantity.updateQtyNONUniqueSQ(srg.getID(), (int)(qtyNonUnique - rest), srl.getID(), false);
							long time1 = System.currentTimeMillis();
			                stockTransactionId = stockRoomService.createOrStoreStockTransaction(
			                		srg.getID(), reasonCode.getID(),
			                		-rest,
									false,
									stockTransactionID,
									false,
									new java.sql.Date(time1),
									new Timestamp(time1),
									uie.getStockRoomLocation().getID(),
									-1,
									-1,
									"");


							if(workOrder) {
								stockRoomService.createOrStoreWorkOrderStockTransaction(stockTransactionId , woLineID, -1 * rest);
							}
							rest = 0;
						}
						pdStockTransaction.updateStockTransaction(stockTransactionId,
											workOrder? ABSNumberUtils.toLong(100122L,-1):stockTransactionID,
											srg.getID(),
											workOrder? pdWorkOrderLine.getParentWONumber(woLineID): -999,3);						
					} else {
						if(rest > 0) {
							String msg = res.getString("msgIssueNoEmblems") + " "  + uie.getProduct().getCode() + " " + res.getString("msgIssueInStock");
							throw new ServerArchipelException(msg);
						}						
					}
				}
			} else {
				embHistory = createEmblemHistory(uniqueItem, customer, distPoint,
						empLastWearer, uie, wearerReqProduct, (fromIssueSalesItem ? null : issueHistory),
						emblemHistoryStatus, uie.getQuantity(), null, reasonCode);
			}

			if(uie.getWOEmblemLineID() != -999) {
				WorkOrderLineEmblem wole = new WorkOrderLineEmblem(uie.getWOEmblemLineID());
				pdWorkOrderLineEmblem.loadInfo(wole);

				int qtyToIssueEmbl = wole.getQtyRequested() - wole.getQtyIssued();
				// reset reservation (for work order line emblem) for this act.
				if(uie.getProduct() != null && uie.getProduct().isRecordPassiveStock()){
					reservePSGOnStock.decreaseWorkOrderLineEmblemReservation(uie.getWOEmblemLineID(), qtyToIssueEmbl, qtyIssued);
				}
				wole.setQtyIssued(wole.getQtyIssued() + (int)uie.getQuantity());
				pdWorkOrderLineEmblem.storeInfo(wole);
			}
			
			createGarmentSalesHistoryForIssuedEmblem(uniqueItem, issueHistory, customer, reasonCode, uie, embHistory, woLineID);
			
			// all requested emblems attached so far: drop the missing-emblem flag
			if(allDone && uniqueItem != null) {
				Flag missingEmblemFlag = null;
				try {
					 missingEmblemFlag = appServerCache.getAutoFlag(11);
				} catch(Exception e) {
					ExceptionHandlerServer.handle(e);
				}
				if(missingEmblemFlag != null) {
		    		UniqueItemFlag uif = pdUniqueItemFlag.getUniqueItemFlag(uniqueItem.getID(), missingEmblemFlag.getID());
		    		if(uif != null) {
		    			pdUniqueItemFlag.removeUniqueItemFlag(uniqueItem.getID(), uif.getID());
		    		}
				}
			}
		}
	}
}
