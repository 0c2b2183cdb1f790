package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.garment.PDPickListLineOrigin;
import obvatia.dal.garment.PDPurchaseOrderHeader;
import obvatia.dal.garment.PDPurchaseOrderLine;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDReceiveInStockHistory;
import obvatia.dal.garment.PDWearerBudgetTransaction;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.garment.PDWorkOrderLineReplacement;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.product.PDProduct;
import obvatia.dal.scan.PDIssueHistory;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dto.DTONumber2;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr {
	private PDWearerEmployment pdWearerEmployment;
	private PDWearerInventory pdWearerInventory;
	private PDCustomer pdCustomer;
	private PDNonUniqueItem pdNonUniqueItem;
	private PDUniqueItemFlag pdUniqueItemFlag;
	private PDIssueHistory pdIssueHistory;
	private PDProduct pdProduct;
	private PDWorkOrder pdWorkOrder;
	private PDWorkOrderLine pdWorkOrderLine;
	private PDReasonCode pdReasonCode;
	private PDQualityGrade pdQualityGrade;
	private PDPurchaseOrderLine pdPurchaseOrderLine;
	private PDPurchaseOrderHeader pdPurchaseOrderHeader;
	private PDReceiveInStockHistory pdReceiveInStockHistory;
	private PDWearerBudgetTransaction pdWearerBudgetTransaction;
	private PDWorkOrderLineReplacement pdWorkOrderLineReplacement;
	private PDPickListLineOrigin pdPickListLineOrigin;
	private PDCustomerActivities pdCustomerActivities;
	private PDPlant pdPlant;
	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	

	@AbsTransactional(doCommit=true)
	public ArrayList issueNonPoolItemDirectWO(
		long ldeliveryDate, long routeID, long wearerInventoryID,
    long workOrderLineID, long workOrderID, long wearerEmploymentID, 
    long processBusinessUnitID, 
    boolean issueUnique, long reasonCodeID, long reqQualityGradeID, 
    long qualityGradeID, int startRentFrom, long lstartDateFullRent, 
    long lendDateFullRent, long lflagStartDate, 
    boolean itemFreeOfCharge, boolean itemWillBeSold, boolean customerRelated, 
    boolean outscanDelivery, String idCode, int quantity, List modifications,
    List emblems, long codeLabelLayoutID, long nameLabelLayoutID,
    boolean calledFromReceiveItemsFromPO, boolean issueAsLeaseItem, double replacementPrice, 
    boolean putMissingFlag, long lmissingFlagDate, String missingFlagRemark,
    SubstituteProduct substProduct, 
    SubstituteSize substSize, 
    List reservations, boolean issueSubstitutionFromStock, long uniqueItemToBeReplacedId, List uiFlagMissingModifications,
    int optionSelected, long pickListId, long pickListLineOriginId, String secondaryIDCode,
    long stopID, DTONumber2 dtoPhaseInQty, String referenceImmediateIssue)
    	throws ServerArchipelException 
  {
  	// Returns the new work order status ID first, followed by the values of the issued items.
  	ArrayList valuesToReturn = new ArrayList();
	Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		Date startDateFullRent = ABSDateUtils.fromLongToDate(lstartDateFullRent);
		Date endDateFullRent = ABSDateUtils.fromLongToDate(lendDateFullRent);
		Date flagStartDate = ABSDateUtils.fromLongToDate(lflagStartDate);
		Date missingFlagDate = ABSDateUtils.fromLongToDate(lmissingFlagDate);
		UniqueItemNonPool uniqueItem = null;
		boolean fromPLBasedIssue = pickListId > 0 && pickListLineOriginId > 0;
		WorkOrder workOrder = new WorkOrder(workOrderID);
		pdWorkOrder.loadInfo(workOrder);
		long statusID = workOrder.getStatus().getID();
		// Work orders with status code 40 or 30 reject any further issue, and this check runs
		// before anything is locked or written.
		if(statusID == appServerCache.getStatusID("WO", "40", getSession().getLocale())) {
			throw new ServerArchipelException("Work order was set to cancelled!", "Work order was set to cancelled!");
		}
		if(statusID == appServerCache.getStatusID("WO", "30", getSession().getLocale())) {
			throw new ServerArchipelException("Work order was set to completed!", "Work order was set to completed!");
		}
		WearerInventory wearerInventory = new WearerInventory(wearerInventoryID);
		WorkOrderLine workOrderLine = new WorkOrderLine(workOrderLineID);
		WearerEmployment wearerEmployment = new WearerEmployment(wearerEmploymentID);
		// The wearer inventory and work order line rows are locked before their data is loaded.
		// The quantities read here are rewritten later in the same transaction, so concurrent
		// issues cannot interleave.
		pdWearerInventory.lockAndGetUpdateInfo(wearerInventory);
		pdWearerInventory.loadInfo(wearerInventory);
		pdWorkOrderLine.lockAndGetUpdateInfo(workOrderLine);
		pdWorkOrderLine.loadInfo(workOrderLine);
		workOrderLine.setWorkOrder(workOrder);			
		pdWearerEmployment.loadRelatedInfo(wearerEmployment);
		scanService.updateMbyoChargeAfterDate(workOrderID, workOrderLine);
		if(calledFromReceiveItemsFromPO && workOrderLine.getPurchaseOrderLine() != null) {
			pdPurchaseOrderLine.loadInfo(workOrderLine.getPurchaseOrderLine());
			pdPurchaseOrderHeader.loadInfo(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader());
			pdPurchaseOrderLine.lockAndGetUpdateInfo(workOrderLine.getPurchaseOrderLine());
			pdPurchaseOrderHeader.lockAndGetUpdateInfo(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader());
		}
		Supplier supplier = null;
		if(scanService.hasAdvancedPurchasing())
			supplier = stockRoomService.getProductDefaultSupplierForAdvancePurchasing(processBusinessUnitID);
		
		if(supplier == null)
			supplier = pdProduct.getSupplierInfo(workOrderLine.getProduct().getID());
		BusinessUnit processBusinessUnit = new BusinessUnit(processBusinessUnitID);
		Route route = null;
		if(routeID != -1)
			route = new Route(routeID);
		ReasonCode reasonCode = new ReasonCode(reasonCodeID);
		pdReasonCode.loadInfo(reasonCode);
		Customer relatedCustomer = null;
		if(customerRelated)
			relatedCustomer = wearerEmployment.getWearer().getCustomer().getRelatedCustomer();
		QualityGrade qualityGrade = new QualityGrade(qualityGradeID);
		QualityGrade requestedGrade = new QualityGrade(reqQualityGradeID);

		List cachedQG = new ArrayList();
		Date today = new Date(System.currentTimeMillis());
		
		boolean hasBatchJob = systemSettingsAndModulesMgr.hasModule(ABSModules.BATCHJOB);
		int determineStartRent = 0; 
		// An unreadable DETERMINESTARTRENT setting is logged and treated as 0. A value of 1
		// switches the flag update at the end and skips storing start rent on the work order.
		// Values 0 and 2 store it.
		try {
			determineStartRent = systemSettingsAndModulesMgr.getIntSettingValue("DETERMINESTARTRENT");
		}catch(Exception e) {
			// fall back to 0 when the setting cannot be read
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			determineStartRent = 0; 
		}
		long codeLabelPrinterID = scanService.getConfiguredLabelPrinterID(codeLabelLayoutID);
		long nameLabelPrinterID = scanService.getConfiguredLabelPrinterID(nameLabelLayoutID);
		// The immediate-issue reference is kept only when the purchase order header has order type
		// 0. Any other order type, or a missing line or header, blanks it before it reaches the
		// receive-in-stock history.
		if(workOrderLine.getPurchaseOrderLine() == null || 
				workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader() == null ||
				workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getOrdertype() != 0)
			referenceImmediateIssue = null;
		
		// An explicit idCode identifies exactly one item, so the quantity is forced to 1.
		// Everything after this point, including the totals added to the work order line, the
		// budget and the pick list, uses this value.
		if(idCode != null && !"".equals(idCode)) {
			// disregard quantity when idCode is provided
			quantity = 1;
		}
		
  	BusinessUnit processBU = null;
  	// A process business unit for customer and product is looked up only when IDs have to be
  	// generated, meaning no idCode was given and the work order has a customer.
  	if((idCode == null || "".equals(idCode)) && workOrder.getCustomer() != null) {
  		processBU = pdCustomerActivities.getProcessBUInfoForCustomerAndProduct(workOrder.getCustomer().getID(), wearerInventory.getProduct().getID());
  	}
  	
  	String plantCode = pdPlant.getPlantCodeForBusinessUnit(processBusinessUnitID);
  	
		pdQualityGrade.loadInfo(qualityGrade);
		cachedQG.add(qualityGrade);

		// Product list settings are fetched once for the wearer's customer, product, size and
		// finishing at the delivery date. They are shared by every item in the loop and by the
		// swing-suit check afterwards.
		ProductListPerCustomer plpc = scanService.getProductListPerCustomer(
				wearerEmployment.getWearer().getCustomer().getID(), 
				workOrderLine.getProduct().getID(), 
				workOrderLine.getSizeDefinition().getID(), 
				workOrderLine.getFinishingMethod().getID(),
				ABSDateUtils.fromDateToLong(deliveryDate));

		ScanProcedures scanProcedures = getScanProcedures(); 

		for(int i=0; i < quantity; i++) {
			// A new garment sequence number is drawn for every unit, unique or not.
			int garmSeqNo = scanService.getNextSequenceWI(wearerInventoryID);
			if(issueUnique) {
				// create Unique Item
				if(issueSubstitutionFromStock) {
					// Substitution from stock reuses the unique item already scanned under idCode.
					// A temporary ID is replaced by idCode and marked permanent. Otherwise a new
					// item is created.
					uniqueItem = (UniqueItemNonPool) scanProcedures.getCurrentUniqueItem(idCode);
					if(uniqueItem.getUniqueItemFixedInfo().isTemporaryID()) {
						uniqueItem.setPrimaryID(idCode);
						uniqueItem.getUniqueItemFixedInfo().setTemporaryID(false);
					}
					
				}
				else {
					uniqueItem = new UniqueItemNonPool();				
				}
				if(idCode != null && !"".equals(idCode)) {
					uniqueItem.setPrimaryID(idCode);
				}
				else {
					if(workOrder.getCustomer() != null) {
						if(processBU != null) { // generate the ID for the product's process business unit
							uniqueItem.setPrimaryID(scanService.generateIdCodeBU(1, processBU.getID(), processBU.getCode()));
						}
						else {
							uniqueItem.setPrimaryID(scanService.generateIdCode(1));							
						}
					}
					else {
						uniqueItem.setPrimaryID(scanService.generateIdCode(1));
					}
				}
				
				if(secondaryIDCode != null) {
					uniqueItem.setSecondaryID(secondaryIDCode);
				}
				
				// When this check passes, the secondary ID is set to the primary ID, which
				// overrides any secondaryIDCode supplied just above.
				if(scanService.isAssignIDCodeToSecondary(processBusinessUnitID, 1, uniqueItem.getPrimaryID(), plantCode)) {
					uniqueItem.setSecondaryID(uniqueItem.getPrimaryID());
				}
				
				 List processedEmblems = new ArrayList();
				if(emblems != null) {
					Iterator ite = emblems.iterator();
					while(ite.hasNext()) {
						UniqueItemEmblem uie = (UniqueItemEmblem) ite.next();
						UniqueItemEmblem uie1 = (UniqueItemEmblem) uie.makeCopy();
						// Emblem quantities arrive as totals for the whole issue and are split
						// evenly per item using integer division. For example, 5 emblems over a
						// quantity of 2 gives 2 per item, and the remainder is dropped. When
						// idCode is set, quantity is 1 and the full count goes to the single item.
						uie1.setQuantity(uie.getQuantity()/quantity); 
						processedEmblems.add(uie1);
					}
				}

				if(substProduct != null)
					uniqueItem.setSubstituteWorkOrderLine(workOrderLine);
				
				
				// Customer-owned and sold items are tied to the wearer's own customer when no
				// related customer was requested. Because relatedCustomer is not reset, this
				// choice carries over to the later loop iterations and to the issue history.
				boolean issueCustomerOwned = itemWillBeSold || uniqueItem.isCustomerOwned();
				if(issueCustomerOwned && relatedCustomer == null) {
					relatedCustomer = wearerEmployment.getWearer().getCustomer();					
				}
				valuesToReturn.addAll(scanProcedures.issueNonPoolUniqueItem(true, wearerInventory, 
						workOrderLine.getProduct(), 
						workOrderLine.getSizeDefinition(), workOrderLine.getFinishingMethod(), 
						wearerEmployment, workOrderID, processBusinessUnit, deliveryDate, 
						route, startRentFrom, startDateFullRent, endDateFullRent, 
						reasonCode, flagStartDate, 
						supplier, supplier != null ? supplier.getCurrency(): null, relatedCustomer, itemWillBeSold, 
						itemFreeOfCharge, qualityGrade, requestedGrade, garmSeqNo, 
						false, uniqueItem, modifications,
	          processedEmblems, codeLabelLayoutID, nameLabelLayoutID, codeLabelPrinterID, nameLabelPrinterID,
	          true, calledFromReceiveItemsFromPO, workOrderLine.getPurchaseOrderLine(),
	          issueAsLeaseItem, replacementPrice, 
	          putMissingFlag, missingFlagDate, missingFlagRemark,
	          substProduct, substSize,  
	          workOrderLine,
	          issueCustomerOwned, 
	          false, false, uiFlagMissingModifications,
	          optionSelected, stopID, dtoPhaseInQty, plpc, cachedQG));
				
				// When the issue is not an outscan delivery, each item is out-scanned immediately.
				// Its flags are cleared, and the last-out route and date are set to this delivery
				// before processOutScan runs.
				if(!outscanDelivery) {
					getSession().setCurrentBatchJob(null);
					
					uniqueItem.setAllUniqueItemFlags(null);
					if(uniqueItem.getUniqueItemRoute() != null) {
						uniqueItem.getUniqueItemRoute().setLastOutRoute(route); 
						uniqueItem.getUniqueItemRoute().setLastOutDate(deliveryDate);
					} 
					scanProcedures.processOutScan(uniqueItem, null, true, true, null, null, 
						-1, true, 0, null, false, null, 
						reasonCodeID, -1);
				}
				if(calledFromReceiveItemsFromPO) {
					ReceiveInStockHistory receiveInStockHistory = uniqueItem.makeReceiveInStockHistory(
							getSession().toUserSession(),
							workOrderLine.getPurchaseOrderLine(),
							0, referenceImmediateIssue);
					pdReceiveInStockHistory.create(receiveInStockHistory);
				}
				if(scanService.hasModuleNoDeliveryReasons() && hasBatchJob) {
					// Only the first item in the loop is linked to the unique item being replaced.
					// Later iterations pass -1, so with a quantity of 3 only item 0 carries
					// uniqueItemToBeReplacedId.
					pdWorkOrderLineReplacement.updateWorkOrderLineReplacementForIssue(workOrderLineID, 
							i == 0 ? uniqueItemToBeReplacedId : -1, 
							uniqueItem.getID(), wearerInventory.getID());
				}
			}
			else {
				// create Non Unique Item
				wearerInventory.setWearerEmployment(wearerEmployment);
				
				// Non-unique issue works one unit at a time inside the loop. The history records,
				// the receive-in-stock entry and any sales entry for it are written once after the
				// loop, using the full quantity.
				valuesToReturn.addAll(scanProcedures.issueNonPoolNonUniqueItem(wearerInventory, wearerEmployment, 
					startDateFullRent, flagStartDate, reasonCode, itemFreeOfCharge, garmSeqNo, 
					codeLabelLayoutID, nameLabelLayoutID, codeLabelPrinterID, nameLabelPrinterID,
			    putMissingFlag, missingFlagDate, substProduct, substSize, workOrderLineID));
			}
		}
		boolean detStartRentNotAtMomentOfGenWO = determineStartRent == 1;
		// Replacement flags are cleared first on unique items, and whatever quantity they could
		// not absorb goes on to non-unique items. For example, with a quantity of 3 and 1 unique
		// flag updated, 2 are passed on to non-unique items.
		int qtyUpdated = detStartRentNotAtMomentOfGenWO ? pdUniqueItemFlag.updateUniqueItemFlagWhenReplaced(workOrderLineID, -1, quantity):
				pdUniqueItemFlag.updateUniqueItemFlagWhenReplaced(workOrderLineID, -1, quantity, true, startRentFrom, startDateFullRent, true, true);
		if(qtyUpdated < quantity) {
			pdNonUniqueItem.updateNonUniqueItemFlagWhenReplaced(workOrderLineID, -1, quantity-qtyUpdated);
		}
		
		if(substProduct == null && workOrderLine.getQuantitySubstitute() > 0) {
			int qtyUpdated2 = pdUniqueItemFlag.updateUniqueItemFlagWhenSubstitute(workOrderLineID, quantity);
			if(qtyUpdated2 < quantity) {
				pdNonUniqueItem.updateNonUniqueItemFlagWhenSubstitute(workOrderLineID, quantity-qtyUpdated2);
			}
		}
		
		if(!issueUnique) {
			if(calledFromReceiveItemsFromPO) {
				ReceiveInStockHistory receiveInStockHistory = new ReceiveInStockHistory(
						getSession().getCurrentBusinessUnit(), 
						workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getStockRoom(),
						reasonCode, workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getCustomer(),
				  	workOrderLine.getProduct(), workOrderLine.getSizeDefinition(), requestedGrade, 
				  	(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getCustomer() != null), 
				  	0, 0, quantity, 
				  	workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getPurchaseOrderNumber(),
				  	getSession().getWorkstationCode()
					);
				receiveInStockHistory.setSupplierDelNoteNumber(referenceImmediateIssue);
				receiveInStockHistory.setPurchaseOrderLine(workOrderLine.getPurchaseOrderLine());
				pdReceiveInStockHistory.create(receiveInStockHistory);
			}
			// When startRentFrom is 1 the issue date is today. Any other value uses the delivery
			// date.
			IssueHistory issueHistory = NonUniqueItem.makeIssueHistory(getSession().toUserSession(), 
				processBusinessUnit,
		    wearerEmployment.getWearer().getCustomer(), relatedCustomer, 
		    startRentFrom == 1 ? new Date(System.currentTimeMillis()) : deliveryDate, 
		    itemFreeOfCharge, itemWillBeSold, 
		    qualityGrade, requestedGrade, reasonCode, workOrderLine.getProduct(), 
		    workOrderLine.getSizeDefinition(), wearerEmployment);
			issueHistory.setQuantity(quantity);
			
			// For a substitute issue, the history records the substitute product and size as the
			// issued item. The ordered product and size are kept as the substitute reference.
			if (substProduct != null) {
				issueHistory.setProduct(substProduct.getProduct());
				issueHistory.setSizeDefinition(substSize.getSize());
				if(substSize.getQualityGrade() != null)
					issueHistory.setIssueGrade(substSize.getQualityGrade());
				issueHistory.setSubstituteProduct(workOrderLine.getProduct());
				issueHistory.setSubstituteSizeDefinition(wearerInventory.getSizeDefinition());
			}
			
			if(calledFromReceiveItemsFromPO && workOrderLine.getPurchaseOrderLine() != null) {
				issueHistory.setStockRoom(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getStockRoom());
			}			
			getScanProcedures().postIssueHistoryStatusToFreeOfCharge(issueHistory, processBusinessUnit, null, 
				wearerInventory.getWearerEmployment(), quantity);
			issueHistory.setWorkOrder(workOrder);
			getScanProcedures().setIssueHistoryExchangeChargeStatus(issueHistory, workOrder.getID(), wearerEmployment);
			
			pdIssueHistory.create(issueHistory);
			Customer customerForEmblems = wearerEmployment.getWearer().getCustomer(); 
			scanProcedures.updateUIEmblems(emblems, null, workOrderLine.getProduct(), 
				issueHistory, customerForEmblems, wearerEmployment.getDistributionPoint(),
				wearerEmployment, reasonCode,
				getScanProcedures().computeEmblemHistoryStatus(itemFreeOfCharge, customerForEmblems),
				quantity, workOrderLine.getID());
			
			if (itemWillBeSold) {
				Customer customer = wearerInventory.getWearerEmployment().getWearer().getCustomer();
				StockRoom stockRoom = null;
				if(calledFromReceiveItemsFromPO && workOrderLine.getPurchaseOrderLine() != null)
					stockRoom = workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getStockRoom();
				scanProcedures.createGarmentSalesHistory(null, customer,
		      wearerEmployment.getDistributionPoint().getDepartment(), 
		      wearerEmployment.getDistributionPoint(), wearerEmployment,
		      workOrderLine.getProduct(), workOrderLine.getSizeDefinition(), 
		      requestedGrade, 
		      customerRelated, quantity, 0, stockRoom, workOrderLine, 0, reasonCode);
			}			
		}

		// update WorkOrderLine
		boolean isWorkorderLineCompleted = false;
		// A substitute issue counts against the substitute quantity rather than the filled
		// quantity. The line is complete when the counter it incremented equals the quantity
		// ordered.
		if(substProduct == null) {
			workOrderLine.setQuantityFilled(workOrderLine.getQuantityFilled() + quantity);
			isWorkorderLineCompleted = workOrderLine.getQuantityOrdered() == workOrderLine.getQuantityFilled();
		}
		else {
			workOrderLine.setQuantitySubstitute(workOrderLine.getQuantitySubstitute() + quantity);
			isWorkorderLineCompleted = workOrderLine.getQuantityOrdered() == workOrderLine.getQuantitySubstitute();
		}
		
		// The completion date is set whenever nothing remains to do, even if the counter checked
		// above does not equal the ordered quantity.
		if(workOrderLine.getQuantityTODO() <= 0)
			workOrderLine.setCompletionDate(new Date(System.currentTimeMillis()));
		
		// Replace option 1 with an old inventory record lowers how many old garments are still
		// expected back, by the quantity issued.
		if(workOrderLine.getReplaceOption() == 1 &&
				workOrderLine.getOldWearerInventory() != null) {
			pdWearerInventory.updateQtyToBeReturnedDecreaseMaxForOldWI(
				workOrderLine.getOldWearerInventory().getID(), workOrderLine, quantity);
		}
		
		if(determineStartRent == 0 || determineStartRent == 2) {
			workOrderLine.setStartRentDate(startDateFullRent);
			workOrder.setStartRentFrom(startRentFrom);
			workOrder.setStartRentDate(startDateFullRent);
			pdWorkOrder.storeInfo(workOrder);
		}
		pdWorkOrderLine.storeInfo(workOrderLine);
		long newWorkOrderStatusID = pdWorkOrder.updateWorkOrderStatus(workOrderID);
		// A swing-suit delivery needs both the customer flag and billing method 1 on the product
		// list entry for the delivery date.
		boolean isSwingSuit = wearerEmployment.getWearer().getCustomer().isSwingSuitDelivery() && plpc.getBillingMethod() == 1;
		pdWearerInventory.updateWearerInventoryForIssueWO(wearerInventoryID, quantity, 
			itemFreeOfCharge, isSwingSuit, workOrderLine.getID(), workOrderLine.getWorkOrder().getRequestDate(), false, true, isWorkorderLineCompleted);
		
		if(calledFromReceiveItemsFromPO && workOrderLine.getPurchaseOrderLine() != null) {
			scanService.updateStockAndPurchaseOrderInfo(true, workOrderLine,
				quantity, reqQualityGradeID);		
		}
		if(substProduct != null && substProduct.getProduct().isRecordPassiveStock()) {
			scanService.updateNonUniqueStockNoWO(reservations, false, reasonCodeID, 
				pdWearerInventory.isSales(reasonCodeID, wearerInventory.getID()));
		}
		
		if(systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERGARMENTSBUDGET)) {
			pdWorkOrder.loadInfo(workOrderLine.getWorkOrder());
			Customer c = pdCustomer.getCustomerMinimalInfo(workOrderLine.getWorkOrder().getCustomer().getID());
			if(c.isWearerGarmentsBudget()) {
	  		// The returned budget array is read at indexes 1 and 2 only, and both are narrowed to
	  		// int for the budget update.
	  		long[] wearerActBudget = pdWearerEmployment.getWearerActualBudget(wearerEmploymentID, today, today);
				pdWearerBudgetTransaction.updateBudgetForIssue(workOrderLine.getWorkOrder().getWearerEmployment().getID(), 
							workOrderLine.getProduct().getID(), 
							workOrderLine.getWorkOrder().getWorkOrderNumber(),
							workOrderLine.getWearerGarmentBudgetValue(),
							(int)wearerActBudget[1], (int)wearerActBudget[2],
							quantity, issueUnique);
			}
		}

		// Counts towards the pick list line only when both pickListId and pickListLineOriginId are
		// positive. A plain work order issue leaves pick lists untouched.
		if (fromPLBasedIssue){ // update the issued quantity of the pick list line origin
			pdPickListLineOrigin.updatePLIssuedQuantityFromPLBasedIssue(quantity,pickListId,pickListLineOriginId,workOrderID);
		}
		
		// Status goes in at index 0 after every per-item value has been appended. Callers read
		// element 0 as the new work order status and the rest as issued item values, so keep this
		// insert last.
		valuesToReturn.add(0, newWorkOrderStatusID);
		return valuesToReturn;
	}
	
}
