package obvatia.bl.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.IssueHistory;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.ScanException;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.garment.PDGDTransaction;
import obvatia.dal.garment.PDGarmentBatch;
import obvatia.dal.garment.PDGarmentBatchSort;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSupplier;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dto.garment.DTOUniqueCustomerOwnedItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;

import org.springframework.stereotype.Service;

/**
 * Spring service that builds a customer-owned unique item for a wearer, together with its wearer
 * inventory, scan, issue history, optional batch box, garment dispenser transaction and in/out
 * scans.
 */
@Service
public class GarmentService extends GenericService {		
	private PDQualityGrade pdQualityGrade;
	private PDWearer pdWearer;
	private PDWearerEmployment pdWearerEmployment;
	private PDWearerInventory pdWearerInventory;
	private PDCustomer pdCustomer;
	private PDUniqueItem pdUniqueItem;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDProductSize pdProductSize;
	private PDProduct pdProduct;
	private PDScan pdScan;
	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDDeliveryPoint pdDeliveryPoint;
	private PDSupplier pdSupplier;
	private PDCustomerActivities pdCustomerActivities;
	private PDGarmentBatch pdGarmentBatch;
	private PDGarmentBatchSort pdGarmentBatchSort;
	private PDGDTransaction pdGDTransaction;
	
	
/**
 * <p>creates Unique Customer owned item</p>
 */
public UniqueItemNonPool makeUniqueCustomerOwnedItem(DTOUniqueCustomerOwnedItem dtoUniqueItem,boolean makeInAndOutscanForBatchItem,long inscanDate,boolean makeOnlyOutScan,long garmentBatchSort,long reasonCodeID) throws ServerArchipelException, ScanException{
	// Stays 0 when the setting cannot be read, so changes per week are then never recalculated
	// when the max inventory grows.
	int intCHANGESWEEKRELATEDTOMAX=0;
	try {
		intCHANGESWEEKRELATEDTOMAX = systemSettingsAndModulesMgr.getIntSettingValue("CHANGESWEEKRELATEDTOMAX");
	} catch (Exception e1) {
		ExceptionHandlerServer.handle(e1, "Cannot find systemsetting CHANGESWEEKRELATEDTOMAX");
	}
	//1 - load everything we need from dto
	SizeDefinition sizeDef;
	// Without an explicit size, the first size returned for the product is used; no sizes at all
	// is an error rather than a default.
	if(dtoUniqueItem.getSizeDefinitionID()>0){
		sizeDef = new SizeDefinition(dtoUniqueItem.getSizeDefinitionID());
	}else{
		ArrayList allSizes = pdProductSize.loadAll(dtoUniqueItem.getProductID(),-1, -1, true, true);
		if(allSizes==null || allSizes.isEmpty()){
			throw new ServerArchipelException(getResourceBundle().getString("msgNoSizeDiffThanStar"));
		}
		sizeDef = (SizeDefinition) allSizes.get(0);
	}
	WearerEmployment wearerEmployment = new WearerEmployment(dtoUniqueItem.getWearerEmploymentID());
	pdWearerEmployment.load(wearerEmployment);
	pdWearer.loadInfo(wearerEmployment.getWearer());
	pdDeliveryPoint.load(wearerEmployment.getDistributionPoint().getDeliveryPoint());
	Date todayDate = java.sql.Date.valueOf(LocalDate.now());

	// 2 - get or create wearer inventory
	WearerInventory wi = null;
	// An existing inventory line for product, size and employment is reused and its circulating
	// count raised by one; the ExhaustedResultSetException branch creates a new line instead.
	try {
		long wiID = HelperService.getIDByCode("WEARERINVENTORY","WEARERINVENTORY_ID","PRODUCT_ID",dtoUniqueItem.getProductID(),"SIZEDEFINITION_ID",sizeDef.getID(),"WEAREREMPLOYMENT_ID",dtoUniqueItem.getWearerEmploymentID());
		wi = new WearerInventory(wiID);
		pdWearerInventory.loadInfo(wi);
		wi.setCircInventory(wi.getCircInventory() + 1);
		// Max inventory follows circulation upward one at a time. With setting 1 and a new max of
		// 5, changes per week becomes 5/2+1 = 3 by integer division; with setting 2 it becomes 5;
		// any other value leaves it unchanged.
		if (wi.getCircInventory() > wi.getMaxInventory()) {
			wi.setMaxInventory(wi.getMaxInventory() + 1);
			if (intCHANGESWEEKRELATEDTOMAX == 1) {
				wi.setChangesPerWeek((wi .getMaxInventory() / 2) + 1);
			} else if (intCHANGESWEEKRELATEDTOMAX == 2) {
				wi.setChangesPerWeek(wi.getMaxInventory());
			}
		}
		pdWearerInventory.store(wi);
	}catch(ExhaustedResultSetException erse){
		ExceptionHandlerServer.handleWithLogOnly(erse,"");
		FinishingMethod finMethod;
		// The finishing method comes from the DTO when given, otherwise from the customer's
		// product list for this product and size; a failed lookup is treated the same as a missing
		// entry and aborts the creation.
		if(dtoUniqueItem.getFinishingMethodID()>0){
			finMethod = new FinishingMethod(dtoUniqueItem.getFinishingMethodID());
		}else{
			ProductListPerCustomer plpc =null;
			try{
				plpc = pdProductListPerCustomer.getPLPCWithFirstFinishingMethod(dtoUniqueItem.getCustomerID(),dtoUniqueItem.getProductID(),sizeDef.getID());
			}catch(Exception e){
				ExceptionHandlerServer.handle(e);
				plpc=null;
			}
			if(plpc==null){
				throw new ServerArchipelException(getResourceBundle().getString("msgPLPCNotDef")+" "+sizeDef.getCode());
			}
			finMethod = plpc.getFinishingMethod();
		}
		// A new inventory line starts with one item in circulation and a max of one, active from
		// today until the system max date; it counts as personalized unless the wearer is the pool
		// dummy.
		wi = new WearerInventory();
		wi.setProduct(new Product(dtoUniqueItem.getProductID()));
		wi.setSizeDefinition(sizeDef);
		wi.setFinishingMethod(finMethod);
		wi.setWearerEmployment(new WearerEmployment(dtoUniqueItem.getWearerEmploymentID()));
		wi.setMaxFreeOfCharge(0);
		wi.setChangesPerWeek(1);
		wi.setCircInventory(1);
		wi.setMaxInventory(1);
		wi.setDateActive(todayDate);
		wi.setDateInActive(ABSDateUtils.getABSMaxDate());
		wi.setSeason(null);
		wi.setPersonalizedGarment(!wearerEmployment.getWearer().isDummyForPool());
		long newWIID = pdWearerInventory.createInfo(wi);
		wi.setID(newWIID);
		
	}
	
	//3 - prepare unique item info by loading and setting objects
	Status statusInCirc = new Status(appServerCache.getStatusID("UI", "20", getSession().getLocale()));
	Stay stayInscan = new Stay(appServerCache.getStayID(1, 30, getSession().getLocale()));

	UniqueItemNonPool uniqueItemNonPool = new UniqueItemNonPool();
	BusinessUnit buOfUniqueItem = getSession().getCurrentBusinessUnit();
	// With the internal calculation module and a processing BU in the DTO, that BU wins; otherwise
	// the BU from the customer activities is used, falling back to the session's current BU.
	if (systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC)&&(dtoUniqueItem.getProcessingBU()!=null)) {		
		buOfUniqueItem = dtoUniqueItem.getProcessingBU();
	}else{
		BusinessUnit buOfCustActivities =pdProduct.getProcessBusinessUnit(dtoUniqueItem.getCustomerID(),dtoUniqueItem.getProductID());
		if((buOfCustActivities!=null)){
			buOfUniqueItem = buOfCustActivities;
		}			
	}
	uniqueItemNonPool.setBusinessUnit(buOfUniqueItem);	
	String primaryID=dtoUniqueItem.getPrimaryID();
	// Only an empty primary ID triggers generation; a null one is passed on unchanged.
	if("".equals(primaryID)){
		primaryID=scanService.generateIdCodeBU(1, buOfUniqueItem.getID(), buOfUniqueItem.getCode());		
	}
	uniqueItemNonPool.setPrimaryID(primaryID);
	uniqueItemNonPool.setIdCodeSequenceNumber(1);
	uniqueItemNonPool.setStatus(statusInCirc);
	// Status and stay change dates are the inscan date truncated to whole seconds, using the zone
	// offset valid now rather than on the inscan date itself.
	uniqueItemNonPool.setStatusChangeDate(Timestamp.valueOf(LocalDateTime.ofEpochSecond(ABSDateUtils.fromLongToDate(inscanDate).getTime() / 1000, 0, ZoneId.systemDefault().getRules().getOffset(LocalDateTime.now()))));
	uniqueItemNonPool.setStay(stayInscan);
	uniqueItemNonPool.setStayChangeDate(Timestamp.valueOf(LocalDateTime.ofEpochSecond(ABSDateUtils.fromLongToDate(inscanDate).getTime() / 1000, 0, ZoneId.systemDefault().getRules().getOffset(LocalDateTime.now()))));
	uniqueItemNonPool.setLastScanDate(Timestamp.valueOf(LocalDateTime.now()));
	uniqueItemNonPool.setProduct(wi.getProduct());
	uniqueItemNonPool.setSizeDefinition(wi.getSizeDefinition());
	uniqueItemNonPool.setFinishingMethod(wi.getFinishingMethod());
	uniqueItemNonPool.setPoolItem(2);
	uniqueItemNonPool.setCustomerOwned(true);
	uniqueItemNonPool.setPlannedDeliveryDate(null);
	uniqueItemNonPool.setDeliveryFromStock(false);
	uniqueItemNonPool.setStartRentFrom(0);
	Customer customer = new Customer(dtoUniqueItem.getCustomerID());
	pdCustomer.loadInfo(customer);
	wearerEmployment.getWearer().setCustomer(customer);
	// The related customer defaults to the customer itself when none is set.
	uniqueItemNonPool.setRelatedCustomer(customer.getRelatedCustomer());
	if(uniqueItemNonPool.getRelatedCustomer()==null){
		uniqueItemNonPool.setRelatedCustomer(customer);
	}
	pdProduct.loadInfo(wi.getProduct());
	// With advanced purchasing the product's supplier is replaced by the stock room default for
	// the item's BU, and that supplier then also sets the currency of the fixed info.
	if(garmentService.hasAdvancedPurchasing()){
		wi.getProduct().setSupplier(stockRoomService.getProductDefaultSupplierForAdvancePurchasing(buOfUniqueItem.getID()));
	}
	pdSupplier.loadInfo(wi.getProduct().getSupplier());
	uniqueItemNonPool.setItemInfoUpdateDate(todayDate);
	uniqueItemNonPool.setFreeExtraGarment(false);
	uniqueItemNonPool.setWearerInventory(wi);
	uniqueItemNonPool.setWearerEmployment(wearerEmployment);
	uniqueItemNonPool.setGarmentSequenceNumber(scanService.getNextSequenceWI(wi.getID()));
	UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo();
	uniqueItemFixedInfo.setPurchaseDate(ABSDateUtils.getABSMaxDate());
	uniqueItemFixedInfo.setFirstIssueDate(ABSDateUtils.fromLongToDate(inscanDate));
	uniqueItemFixedInfo.setLastIssueDate(ABSDateUtils.fromLongToDate(inscanDate));
	uniqueItemFixedInfo.setNumberOfIssues(1);
	uniqueItemFixedInfo.setEndDateFullRent(ABSDateUtils.getABSMaxDate());
	long defaultQualityGradeId = pdQualityGrade.getDefaultQualityGradeID();
	long highestPrioQGId = pdQualityGrade.getQualityGradeIDWithHighestPriority();
	// The default quality grade is used when one exists (ID > 0), otherwise the one with the
	// highest priority.
	uniqueItemFixedInfo.setQualityGrade(genericLoad(defaultQualityGradeId > 0 ? defaultQualityGradeId : highestPrioQGId, QualityGrade.class));
	uniqueItemFixedInfo.setSupplier(wi.getProduct().getSupplier());
	uniqueItemFixedInfo.setCurrency(wi.getProduct().getSupplier().getCurrency());
	uniqueItemFixedInfo.setReasonCode(new ReasonCode(reasonCodeID));
	uniqueItemNonPool.setUniqueItemFixedInfo(uniqueItemFixedInfo);

	// The item must be persisted first, because the scan, issue history and dispenser transaction
	// below are built from it and take its ID.
	uniqueItemNonPool.setID(pdUniqueItem.create(uniqueItemNonPool));

	// 4 - create transactions 

	//f1a - prepare scan
	Scan scan = null;
	scan = uniqueItemNonPool.makeScan(getSession().toUserSession(), 29);
	// The scan is stamped 1 ms before now so it sorts before the in/out scans created later in
	// this method.
	scan.setScanTimestamp(Timestamp.valueOf(LocalDateTime.now().minusNanos(1000000)));
	pdScan.create(scan);

	//f2a - inscan
	ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
	scanProcedures.initialize(null);
	scanProcedures.setInscanDate(ABSDateUtils.fromLongToDate(inscanDate));
	scanProcedures.buildFlagListForInscan(uniqueItemNonPool);

	//f3a - calculate delivery date
	try {
		if(scanProcedures.isScanByRoute()){
			if (uniqueItemNonPool.getCustomer() != null) {
				pdCustomer.loadInfo(uniqueItemNonPool.getCustomer());
				ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerLoadInfo(
						java.sql.Date.valueOf(LocalDate.now()),
							uniqueItemNonPool.getCustomer().getID(), 
							uniqueItemNonPool.getProduct().getID(),
							uniqueItemNonPool.getSizeDefinition().getID(),
							uniqueItemNonPool.getFinishingMethod().getID());
				// A non-zero delayed even exchange from the product list overrides the customer's
				// return garments for route filling.
				if (plpc!=null && plpc.getDelayedEvenExchange()!=0) {
					uniqueItemNonPool.getCustomer().setReturnGarments(plpc.getDelayedEvenExchange());
				}
			}
			scanProcedures.fillInRouteAndPlannedOutRoute(uniqueItemNonPool);
		}else{
			scanProcedures.fillPlannedDeliveryDate(uniqueItemNonPool);
		}
	} catch (ServerArchipelException ex) {
		ExceptionHandlerServer.handleWithLogOnly(ex,"");
	}

	//f4a -  transaction fbo customer owned item

	QualityGrade qGrade = pdQualityGrade.getQualityGradeForHighPriority(true,false);

	IssueHistory issueHistory = uniqueItemNonPool.makeIssueHistory(getSession().toUserSession(), todayDate,customer,qGrade.getID(), false);
	issueHistory.setWearerEmployment(wearerEmployment);
	issueHistory.setDistributionPoint(wearerEmployment.getDistributionPoint());
	issueHistory.setIssueGrade(qGrade);
	// The issue carries no stock room, invoice, charge or substitute, since the garment is owned
	// by the customer.
	issueHistory.setStockRoom(null); // no interaction with stock	
	issueHistory.setInvoiceHeaderID(0);
	issueHistory.setPrepCharge(0);
	issueHistory.setCurrency(null);
	issueHistory.setSubstituteProduct(null);
	issueHistory.setSubstituteSizeDefinition(null);
	issueHistory.setWorkOrder(null);
	issueHistory.setInvoicedBusinessUnit(new BusinessUnit(pdCustomerActivities.getInvoiceBUForProduct(customer.getID(), dtoUniqueItem.getProductID())));
	scanProcedures.postIssueHistoryStatusToFreeOfChargeForPrepOrEmblemChargeOnFirstWearerInvoice(issueHistory, issueHistory.getProcessBusinessUnit(), uniqueItemNonPool, wearerEmployment);
	issueHistory.setID(scanProcedures.createIssueHistory(issueHistory));
	
	// For a garment batch, the item goes into the existing box with the same batch, customer and
	// sort string; a new box is only prepared, not stored here, and refused once the batch holds
	// MAXGARMENTBATCHSORT boxes. When that setting cannot be read it is 0, which blocks every new
	// box.
	if (garmentBatchSort>0) {
		GarmentBatch currentGarmentBatch = new GarmentBatch(garmentBatchSort);
		pdGarmentBatch.load(currentGarmentBatch);
		scanProcedures.setScanMode(2, String.valueOf(currentGarmentBatch.getGarmentBatchNumber()),currentGarmentBatch);
		String sortingString = scanProcedures.getSortStringForUI(uniqueItemNonPool);			
		if(sortingString!=null){
			SelectionCriteria sc2 = new SelectionCriteria();
			sc2.addCondition("garmentbatch",1,Long.valueOf(currentGarmentBatch.getID()),9);
			sc2.addCondition("customer",1,Long.valueOf(uniqueItemNonPool.getCustomer().getID()),9);
			sc2.addCondition("sortString",1,sortingString,9);
			ArrayList boxes=pdGarmentBatchSort.getCollection(sc2);
			if(boxes.isEmpty()){					
				int noOfBoxes = pdGarmentBatch.getNumberOfBoxesInBatch(currentGarmentBatch.getID());
				int maxGarmentBatchSort = 0;
				try{
					maxGarmentBatchSort = systemSettingsAndModulesMgr.getIntSettingValue("MAXGARMENTBATCHSORT");					
				}catch(Exception ex){
					ExceptionHandlerServer.handleWithLogOnly(ex, "Error SystemSetting MAXGARMENTBATCHSORT");
					maxGarmentBatchSort = 0;
				}
				if(noOfBoxes>=maxGarmentBatchSort){	
					throw new ScanException(getResourceBundle()	.getString("msgMaxNumberOfBoxesReached"));

				}
				GarmentBatchSort gbs = new GarmentBatchSort(-1);
				gbs.setGarmentBatch(currentGarmentBatch);
				gbs.setCustomerLink(new CustomerLink(uniqueItemNonPool.getCustomer().getID()));
				gbs.setSortString(sortingString);
				gbs.setGarmentBatchSorting(uniqueItemNonPool.getCustomer().getGarmentBatchSorting());						
				currentGarmentBatch.setCurrentGarmentBatchSort(gbs);							
			}else{
				currentGarmentBatch.setCurrentGarmentBatchSort((GarmentBatchSort) boxes.get(0));
			}
		}											
	}		
	
	if (wearerEmployment.getGarmentDispenser() != null) {
		long gdTransactionStatusID = appServerCache.getStatusID("GD", "10", getSession().getLocale());
		GDTransaction gdTransaction = uniqueItemNonPool.makeGDTransactionForIssue(gdTransactionStatusID);
		gdTransaction.setPersonalizedItem(wi.isPersonalizedGarment());
		gdTransaction.setDummyForPool(wearerEmployment.getWearer().isDummyForPool());
		
		gdTransaction.setSecondaryID(uniqueItemNonPool.getSecondaryID());
		gdTransaction.setAdminNr(wearerEmployment.getWearer().getCustomerEmployeeNumber());
		gdTransaction.setWearerNumber(wearerEmployment.getWearer().getWearerNumber());
		gdTransaction.setWearerName(wearerEmployment.getWearer().getFullName());
		gdTransaction.setCustomerOwned(uniqueItemNonPool.isCustomerOwned());
		gdTransaction.setCostCenterCode(wearerEmployment.getDistributionPoint().getDepartment().getCostCenter().getCode());
		
		// fill in the size code, loading the size definition when its code is missing
		if(gdTransaction.getSizeCode() == null || gdTransaction.getSizeCode().isEmpty()) {
			SizeDefinition uniqueItemSizeDefinition = new SizeDefinition();
			if (uniqueItemNonPool.getSizeDefinition() != null && uniqueItemNonPool.getSizeDefinition().getID() > 0 && (uniqueItemNonPool.getSizeDefinition().getCode() == null || uniqueItemNonPool.getSizeDefinition().getCode().isEmpty())) {
				uniqueItemSizeDefinition = genericLoad(uniqueItemNonPool.getSizeDefinition().getID(), SizeDefinition.class);
			}
			gdTransaction.setSizeCode(uniqueItemNonPool.getSizeDefinition().getCode() != null 
					? uniqueItemNonPool.getSizeDefinition().getCode() : uniqueItemSizeDefinition.getCode());
		}
		pdGDTransaction.create(gdTransaction);		
	}
	
	// Inscan runs unless only an outscan is asked for; the batch flag forces both scans.
	if(!makeOnlyOutScan || makeInAndOutscanForBatchItem){
		scanProcedures.processInScan(uniqueItemNonPool, null, true, null, null, 0);//f5a - inscan
	}
	if(makeOnlyOutScan || makeInAndOutscanForBatchItem) {
		DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
		// The outscan uses the next delivery date from today for the department; without a route
		// stop, route and stop are passed as -1.
		java.sql.Date firstDeliveryDate = deliverySchemesProcedures.getNextDeliveryDate(
				java.sql.Date.valueOf(LocalDate.now()),
				uniqueItemNonPool.getCustomer().getID(), 
				wearerEmployment.getDistributionPoint().getDepartment().getID(), 
				2,
				true,false);
		RouteStop rs = deliverySchemesProcedures.getRouteStopForCustomer(firstDeliveryDate,uniqueItemNonPool.getCustomer().getID(),wearerEmployment.getDeliveryPoint()!=null?wearerEmployment.getDeliveryPoint().getID():-1);
			scanProcedures.processOutScan(uniqueItemNonPool, null, true, false, null, Timestamp.valueOf(LocalDateTime.now()), -1, true, 0, null, false, null, -1, -1, rs!=null?rs.getRoute().getID():-1L, firstDeliveryDate, rs!=null?rs.getStopID():-1L,true,null,0,-1);
	}

	// 5 - store unique item and return uniqueItem	
	
	pdUniqueItem.storeInfo(uniqueItemNonPool);
	
	return uniqueItemNonPool;
}
}
