package obvatia.bl.scan;

import obvatia.bl.plant.Plant;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SessionCache;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.EnumMap;

import org.springframework.stereotype.Service;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dto.plant.CollectionForPlantDeptValidation;
import obvatia.bl.delivery.Container;
import obvatia.dto.scan.DTOUniqueItemDuplicateIDs;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.applicationaccess.PDLabelPrinter;
import obvatia.dal.scan.PDMultiReadScanBatchContents;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.applicationaccess.PDUniqueIdConfiguration;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.product.Product;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SortingColor;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.garment.WorkOrder;
import obvatia.callback.CallbackObject;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchContent;
import java.util.Collections;
import obvatia.dto.scan.DTOItemWithFlag;
import obvatia.dto.scan.DTOMissingUniqueItem;
import obvatia.bl.garment.Flag;
import java.util.Map;
import obvatia.forms.scan.OutOfCirculationHistoryPerCustomer;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.dal.ors.PDCleanroomBatch;
import obvatia.dal.ors.PDCleanroomBatchContent;
import obvatia.dal.scan.PDOutOfCirculationHistory;
import obvatia.dal.delivery.PDPackingNoteBoxQuantity;
import obvatia.dal.garment.PDRowSupport;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.tubsorting.PDSortingRuleComponent;
import obvatia.dal.scan.PDTreatmentScan;
import obvatia.dal.product.PDTreatmentType;
import obvatia.bl.delivery.PackingNoteBoxQuantity;
import obvatia.bl.plant.PlantDepartment;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import obvatia.bl.scan.tubsorting.SortTubContentUniqueItemInfoDTO;
import obvatia.bl.scan.tubsorting.SortingRule;
import java.sql.Timestamp;
import obvatia.bl.product.TreatmentType;
import obvatia.dal.scan.UniqueItemProcessor;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.delivery.ContainerScan;
import obvatia.bl.customer.Customer;
import obvatia.dto.scan.DTOUniqueItemReturnToStock;
import obvatia.rest.client.dtos.MultireadProcedureResultDTO;
import obvatia.dal.scan.PDActiveStockDelivery;
import obvatia.dal.delivery.PDContainerScan;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.scan.PDMultiReadScanBatch;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.scan.PDRaggedItem;
import obvatia.dal.garment.PDStockQuantity;
import obvatia.dal.garment.PDStockReservationPerGrade;
import obvatia.dal.scan.PDUniqueItemEmblem;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.bl.garment.Placement;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.dto.ResidualValueAmtPerc;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.dto.uhf.UniqueItemDTO;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.dto.DTONumber2;
import obvatia.bl.garment.EmblemTemplateLine;
import java.util.HashMap;
import java.util.LinkedHashMap;
import obvatia.dal.scan.PDRepairHistory;
import obvatia.dal.scan.PDRepairType;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockTransferHeader;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.product.SubstituteSize;

/**
 * Scan facade used by the scan manager, the delivery and garment services and some delegates.
 * Most work is handed to the session's {@link ScanProcedures}, to the unique item load service or
 * to the persistence delegates; what none of them offers is done here.
 */
@Service
public class ScanService extends GenericService {

	/** Package type of unique items in the ID code configuration. */
	private static final int PACKAGETYPE_UNIQUEITEM = 1;

	private AppServerCache appServerCache;
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private UniqueItemLoadService uniqueItemLoadService;

	private PDUniqueItem pdUniqueItem;
	private PDUniqueItemFlag pdUniqueItemFlag;
	private PDUniqueIdConfiguration pdUniqueIdConfiguration;
	private PDBusinessUnit pdBusinessUnit;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDDistributionPoint pdDistributionPoint;
	private PDLabelPrinter pdLabelPrinter;
	private PDMultiReadScanBatchContents pdMultiReadScanBatchContents;
	private PDWorkOrder pdWorkOrder;

	// ------------------------------------------------------------------ procedures and modules

	/**
	 * The scan procedures of the calling session. They keep per-session caches (items and packing
	 * notes being scanned), so one initialized instance is kept in the session and reused.
	 */
	public ScanProcedures getScanProcedures() {
		// One instance per session is kept, because the procedures hold per-session caches. A
		// failed initialization is only logged, and the instance is still stored and returned on
		// every later call of the session.
		ScanProcedures procedures = SessionCache.getSessionVariable(ScanService.class, "scanProcedures", null);
		if (procedures == null) {
			procedures = getBean(ScanProcedures.class);
			try {
				procedures.initialize(SessionCache.getSessionVariable(ScanMgr.class, "plantProcess", null));
			} catch (ServerArchipelException e) {
				logger.error("scan procedures could not be initialized", e);
			}
			SessionCache.setSessionVariable(ScanService.class, "scanProcedures", procedures);
		}
		return procedures;
	}

	public boolean hasAdvancedPurchasing() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING);
	}

	public boolean hasModuleNoDeliveryReasons() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.NODELIVERYREASONS);
	}

	// ------------------------------------------------------------------ ID codes and numbers

	/** A new ID code of the package type in the session's business unit. */
	public String generateIdCode(int packageType) throws ServerArchipelException {
		BusinessUnit bu = getSession().getCurrentBusinessUnit();
		return generateIdCodeBU(packageType, bu.getID(), bu.getCode());
	}

	/** A new ID code of the package type in the business unit with the given code. */
	public String generateIdCode(int packageType, String businessUnitCode) throws ServerArchipelException {
		long businessUnitID = BillingSql.longValue("select BUSINESSUNIT_ID from BUSINESSUNIT where CODE = ?", businessUnitCode);
		return generateIdCodeBU(packageType, businessUnitID, businessUnitCode);
	}

	/**
	 * A new ID code from the sequence SEQ_UNIQUEITEM_&lt;business unit code&gt;_&lt;package type&gt;,
	 * left-padded with zeros to the length of the generating configuration of the business unit.
	 */
	public String generateIdCodeBU(int packageType, long businessUnitID, String businessUnitCode) throws ServerArchipelException {
		// The generating configuration of the business unit is used first, with the general one of
		// the package type as the fallback.
		UniqueIdConfiguration configuration = pdUniqueIdConfiguration.getGenerateConfigurationBU(packageType, businessUnitID);
		if (configuration == null) {
			configuration = pdUniqueIdConfiguration.getGenerateConfiguration(packageType);
		}
		// The sequence is per business unit code and package type, e.g. code "01" with type 1
		// reads SEQ_UNIQUEITEM_01_1.
		return nextIdCode("SEQ_UNIQUEITEM_" + businessUnitCode + "_" + packageType, configuration);
	}

	/**
	 * A new ID code from the database wide sequence of the package type (SEQ_UNIQUEITEM_&lt;type&gt;),
	 * used for codes that must be unique over all business units such as bag labels.
	 */
	public String generateIdCodeDatabase(int packageType) throws ServerArchipelException {
		return nextIdCode("SEQ_UNIQUEITEM_" + packageType, pdUniqueIdConfiguration.getGenerateConfiguration(packageType));
	}

	public String generateContainerIdCode(int packageType) throws ServerArchipelException {
		return generateIdCode(packageType);
	}

	public List<String> generateContainerIdCodeArray(int packageType, int noOfContainers) throws ServerArchipelException {
		List<String> codes = new ArrayList<>();
		for (int i = 0; i < noOfContainers; i++) {
			codes.add(generateContainerIdCode(packageType));
		}
		return codes;
	}

	private String nextIdCode(String sequenceName, UniqueIdConfiguration configuration) throws ServerArchipelException {
		// Without a configuration the message goes to the handler and "" is returned, and the
		// sequence is not touched.
		if (configuration == null) {
			ExceptionHandlerServer.handle(new ScanException(getResourceBundle("PWB_Res").getString("msgConfigurationNotExist")));
			return "";
		}
		String code = String.valueOf(pdUniqueItem.getSequenceNextVal(sequenceName));
		// The code is checked before padding, so a sequence value with more digits than the
		// configured length is refused with a message and "" is returned. The sequence value is
		// used up even then. With length 8, value 4711 becomes "00004711".
		if (code.length() > configuration.getLength()) {
			ExceptionHandlerServer.handle(new ScanException(getResourceBundle("PWB_Res").getString("msgMaxCodeReached")));
			return "";
		}
		return ABSStringUtils.LeftPad(code, configuration.getLength(), '0');
	}

	/** The next cleanroom batch number of the session's business unit (its own sequence). */
	public long getNextCleanroomBatchNumber() throws ServerArchipelException {
		return pdBusinessUnit.getSequenceNextVal("SEQ_CLEANROOMBATCHNR_" + getSession().getCurrentBusinessUnit().getCode());
	}

	/** The garment sequence number the next item of the wearer inventory gets. */
	public int getNextSequenceWI(long wearerInventoryID) throws ServerArchipelException {
		// This is max + 1, not the first free number. With sequence numbers 1, 2 and 5 in use the
		// next is 6, and an empty inventory starts at 1.
		return (int) BillingSql.longValue("select nvl(max(GARMENTSEQUENCENUMBER), 0) + 1 from UNIQUEITEMNONPOOL where WEARERINVENTORY_ID = ?",
				wearerInventoryID);
	}

	/**
	 * Whether the scanned primary ID lies in a secondary-ID range of the business unit, in which
	 * case the code is also stored as the item's secondary ID.
	 */
	public boolean isAssignIDCodeToSecondary(long businessUnitID, int packageType, String idCode) throws ServerArchipelException {
		if (idCode == null || idCode.isEmpty()) {
			return false;
		}
		UniqueIdConfiguration configuration = pdUniqueIdConfiguration.getMatchedConfigurationForIDCode(businessUnitID, packageType, idCode);
		// No matching range, or a range marked as primary, both leave the code as primary only.
		return configuration != null && !configuration.isPrimaryId();
	}

	/** As above; a code prefixed with the plant code is matched without that prefix. */
	public boolean isAssignIDCodeToSecondary(long businessUnitID, int packageType, String idCode, String plantCode) throws ServerArchipelException {
		// For example, with plant code "P1" the code "P1000123" is first matched as "000123". When
		// that does not match a secondary range, the full code is tried.
		if (idCode != null && plantCode != null && !plantCode.isEmpty() && idCode.startsWith(plantCode)
				&& isAssignIDCodeToSecondary(businessUnitID, packageType, idCode.substring(plantCode.length()))) {
			return true;
		}
		return isAssignIDCodeToSecondary(businessUnitID, packageType, idCode);
	}

	// ------------------------------------------------------------------ unique item lookups

	public boolean uniqueItemExists(String idCode, long businessUnitID, boolean considerOverAllDBSetting) throws ServerArchipelException {
		return pdUniqueItem.uniqueItemExists(idCode, businessUnitID, considerOverAllDBSetting);
	}

	public String getBusinessUnitInformationForUniqueItem(String idCode) throws ServerArchipelException {
		return pdUniqueItem.getBusinessUnitInformationForUniqueItem(idCode);
	}

	public PersistentObject getUniqueItemOnTrans(long uniqueItemID) throws ServerArchipelException {
		return uniqueItemLoadService.getUniqueItem(uniqueItemID);
	}

	public PersistentObject getUniqueItemOnTrans(Long uniqueItemID) throws ServerArchipelException {
		return uniqueItemID == null ? null : getUniqueItemOnTrans(uniqueItemID.longValue());
	}

	public PersistentObject getUniqueItem(String idCode, boolean isAmm, boolean internalBU, boolean loadAll) throws ServerArchipelException {
		return getUniqueItem(idCode, isAmm, internalBU, loadAll, true, false);
	}

	/**
	 * The item with the ID code (primary, secondary or temporary), null when there is none.
	 *
	 * @param isAmm     look in all business units instead of the session's one only
	 * @param checkRag  also find ragged items by their ID
	 * @param forBatchJobAndInternalCalc check that the item's plant departments belong to the
	 *                  session's plant (batch job and internal calculation)
	 */
	public PersistentObject getUniqueItem(String idCode, boolean isAmm, boolean internalBU, boolean loadAll, boolean checkRag,
			boolean forBatchJobAndInternalCalc) throws ServerArchipelException {
		if (idCode == null || idCode.trim().isEmpty()) {
			return null;
		}
		// The lookup is limited to the session's business unit, unless all business units are
		// searched or the database setting makes garment IDs unique over all of them.
		boolean checkBusinessUnit = !isAmm && !databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID();
		long itemID = pdUniqueItem.getUniqueItemID(idCode.trim(), checkBusinessUnit, true, true, true,
				getSession().getCurrentBusinessUnit().getID(), false, internalBU, checkRag);
		if (itemID <= 0) {
			return null;
		}
		UniqueItem uniqueItem = uniqueItemLoadService.getUniqueItem(itemID, loadAll);
		// The check only runs for items with a customer. It reads the item's product group and
		// business unit, so these must be loaded.
		if (forBatchJobAndInternalCalc && uniqueItem != null && uniqueItem.getCustomer() != null) {
			// the item must be handled by a plant department of the session's plant
			CollectionForPlantDeptValidation validationIDs = new CollectionForPlantDeptValidation();
			validationIDs.setPlantDepartmentID(getSession().getCurrentPlantDepartmentID());
			validationIDs.setCustomerID(uniqueItem.getCustomer().getID());
			validationIDs.setDepartmentID(-1);
			validationIDs.setActivityID(HelperService.getIDByCode("PRODUCTGROUP", "PRODUCTGROUP_ID", "ACTIVITY_ID",
					Long.valueOf(uniqueItem.getProduct().getProductGroup().getID())));
			validationIDs.setProcessingBuID(uniqueItem.getBusinessUnit().getID());
			validationIDs.setInternalBuID(getSession().getCurrentBusinessUnit().getID());
			getScanProcedures().validatePlantDeptForBatchJobAndInternalCalc(validationIDs);
		}
		return uniqueItem;
	}

	/** The item for the tub sorting scan. */
	public PersistentObject getUniqueItemForTS(String idCode, boolean loadAll, boolean forBatchJobAndInternalCalc) throws ServerArchipelException {
		return getUniqueItem(idCode, false, false, loadAll, false, forBatchJobAndInternalCalc);
	}

	/** The stock item to issue; the ID code must belong to the session's business unit. */
	public PersistentObject getUniqueItemForIssue(String idCode) throws ServerArchipelException {
		long itemID = pdUniqueItem.getUniqueItemID(idCode, true, true, true, true);
		return itemID <= 0 ? null : uniqueItemLoadService.getUniqueItem(itemID, true);
	}

	/** The item and the other items carrying the same ID code, for the unique item form. */
	public DTOUniqueItemDuplicateIDs getUniqueItemForUniqueItemForm(String idCode, boolean isAmm) throws ServerArchipelException {
		DTOUniqueItemDuplicateIDs dto = new DTOUniqueItemDuplicateIDs();
		PersistentObject item = getUniqueItem(idCode, isAmm, false, true, true, false);
		dto.setObj(item);
		dto.setUiList(getUniqueItemDuplicatesList(idCode, item));
		return dto;
	}

	/** The other items (any business unit) whose primary ID equals the code. */
	public List<UniqueItem> getUniqueItemDuplicatesList(String idCode, PersistentObject found) throws ServerArchipelException {
		// With no item found, -1 is passed, so all items with the code are listed.
		long foundID = found == null ? -1 : found.getID();
		List<Long> ids = BillingSql.list("select UNIQUEITEM_ID from UNIQUEITEM where PRIMARYID = ? and UNIQUEITEM_ID <> ? order by UNIQUEITEM_ID",
				rs -> rs.getLong(1), idCode, foundID);
		List<UniqueItem> duplicates = new ArrayList<>();
		for (Long id : ids) {
			duplicates.add(uniqueItemLoadService.getUniqueItem(id, false));
		}
		return duplicates;
	}

	public DistributionPoint getDistributionPointForPrimaryOrSecondaryID(String idCode) throws ServerArchipelException {
		return pdDistributionPoint.getDistributionPointForPrimaryOrSecondaryID(idCode);
	}

	/**
	 * The push order (stock delivery work order) the item is on. The item must be on an open push
	 * order, and on the given one when an ID is passed.
	 */
	public WorkOrder checkPushOrder(long uniqueItemID, long workOrderID) throws ServerArchipelException {
		WorkOrder workOrder = pdWorkOrder.checkPushOrder(uniqueItemID);
		if (workOrder == null) {
			throw new ScanException("The item is not on an open push order.");
		}
		// With no work order ID (0 or less), any open push order of the item is accepted.
		if (workOrderID > 0 && workOrder.getID() != workOrderID) {
			throw new ScanException("The item belongs to push order " + workOrder.getWorkOrderNumber() + ".");
		}
		return workOrder;
	}

	// ------------------------------------------------------------------ product list, printers

	public ProductListPerCustomer getProductListPerCustomer(long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
			long ldate) throws ServerArchipelException {
		return pdProductListPerCustomer.getProductListPerCustomer(ABSDateUtils.fromLongToDate(ldate), customerID, productID,
				sizeDefinitionID, finishingMethodID);
	}

	/** The product list line used for a customer process list: loaded with its info. */
	public ProductListPerCustomer getProductListPerCustomerForCPL(long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
			long ldate) throws ServerArchipelException {
		return pdProductListPerCustomer.getProductListPerCustomerLoadInfo(ABSDateUtils.fromLongToDate(ldate), customerID, productID,
				sizeDefinitionID, finishingMethodID);
	}

	public int getBillingMethod(long plpcID) throws ServerArchipelException {
		return (int) BillingSql.longValue("select BILLINGMETHOD from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", plpcID);
	}

	public double determinePriceForResValueWearerReport(long customerID, Product product, SizeDefinition sizeDefinition,
			FinishingMethod finishingMethod, long lresValueDate, boolean useGeneralPriceList) throws ServerArchipelException {
		return pdProductListPerCustomer.determinePriceForResValueWearerReport(customerID, product, sizeDefinition, finishingMethod,
				lresValueDate, useGeneralPriceList);
	}

	public void createOrUpdateUniqueItemFlagForPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
			Date flagStartDate) throws ServerArchipelException {
		pdUniqueItemFlag.createOrUpdateUniqueItemFlagForPLPC(customerID, productID, sizeDefinitionID, finishingMethodID, flagStartDate);
	}

	public void removeUniqueItemFlagForPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException {
		pdUniqueItemFlag.removeUniqueItemFlagForPLPC(customerID, productID, sizeDefinitionID, finishingMethodID);
	}

	public void createOrUpdateUniqueItemServiceFlagForPLPC(long customerID, long productID, long finishingMethodID, long sizeDefinitionID,
			Date flagStartDate) throws ServerArchipelException {
		pdUniqueItemFlag.createOrUpdateUniqueItemServiceFlagForPLPC(customerID, productID, finishingMethodID, sizeDefinitionID, flagStartDate);
	}

	public void removeUniqueItemServiceFlagForPLPC(long customerID, long productID, long finishingMethodID, long sizeDefinitionID)
			throws ServerArchipelException {
		pdUniqueItemFlag.removeUniqueItemServiceFlagForPLPC(customerID, productID, finishingMethodID, sizeDefinitionID);
	}

	public LabelPrinter getConfiguredLabelPrinter(long labelLayoutID, long workstationID) throws ServerArchipelException {
		return pdLabelPrinter.getConfiguredLabelPrinter(labelLayoutID, workstationID);
	}

	/** The printer configured for the layout on the session's workstation, -1 when there is none. */
	public long getConfiguredLabelPrinterID(long labelLayoutID) throws ServerArchipelException {
		LabelPrinter printer = getConfiguredLabelPrinter(labelLayoutID, getSession().getWorkstationID());
		return printer == null ? -1 : printer.getID();
	}

	// ------------------------------------------------------------------ multiread stack check

	public MultiReadStackCheckStackGroupedContents getBatchContentsForStackCheck(long multiScanBatchID, int subBatchNumber, boolean grouped)
			throws ServerArchipelException {
		MultiReadStackCheckStackGroupedContents contents = new MultiReadStackCheckStackGroupedContents();
		// The grouped contents cover the whole batch, and subBatchNumber is ignored.
		contents.setContents(grouped ? pdMultiReadScanBatchContents.getBatchContentsForStackCheckGrouped(multiScanBatchID)
				: pdMultiReadScanBatchContents.getBatchContentsForStackCheck(multiScanBatchID, subBatchNumber));
		return contents;
	}

	// ------------------------------------------------------------------ delegated scan procedures

	public void createEnhancedCleanroomPackingDeliveryScan(PackingNote packingNote, String batchNo, UniqueItem uniqueItem, long customerID)
			throws ServerArchipelException {
		getScanProcedures().createEnhancedCleanroomPackingDeliveryScan(packingNote, batchNo, uniqueItem, customerID);
	}

	public void processContainerInScan(long transactionTypeID, double tareWeight, Container container) throws ServerArchipelException {
		getScanProcedures().processContainerInScan(transactionTypeID, tareWeight, container);
	}

	public int undoOutscanSortBatch(String idCode, int outScanNoDelivery) throws ServerArchipelException {
		return getScanProcedures().undoOutscanSortBatch(idCode, outScanNoDelivery);
	}

	public int undoOutscanSortBatch(String idCode, int outScanNoDelivery, DTOUniqueItemForUndoOutScan dtoUniqueItem) throws ServerArchipelException {
		return getScanProcedures().undoOutscanSortBatch(idCode, null, databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID(),
				outScanNoDelivery, false, -1, dtoUniqueItem);
	}

	/** Creates the batch job content and process list of the department; returns the sorting color it got. */
	public SortingColor createBatchJobContentAndCpl(Department department, Date date) throws ServerArchipelException {
		ScanProcedures procedures = getScanProcedures();
		// The color is read after the creation from the same session instance, which holds the
		// last color per department.
		procedures.createBatchJobContentAndCpl(department, date);
		return procedures.getLastSortingColor(department);
	}

	// ------------------------------------------------------------------ cleanroom batches

	/** Batch status of an open cleanroom batch. */
	private static final int BATCH_OPEN = 2;
	/** Batch status of a rejected cleanroom batch (its items go into a clone). */
	private static final int BATCH_REJECTED = 7;

	private PDCleanroomBatch pdCleanroomBatch;
	private PDCleanroomBatchContent pdCleanroomBatchContent;
	private PDTreatmentScan pdTreatmentScan;
	private PDTreatmentType pdTreatmentType;

	public void closeCleanroomBatch(CleanroomBatch batch, int status, long timestamp) throws ServerArchipelException {
		// The object is changed only after the row update, so a failed update leaves it unchanged.
		BillingSql.update("update CLEANROOMBATCH set BATCHSTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLEANROOMBATCH_ID = ?", status,
				sysUserID(), new Timestamp(timestamp), batch.getID());
		batch.setBatchStatus(status);
	}

	/** Stores the wash cycle of the batch and completes it. */
	public void completeCleanroomBatch(long batchID, String washCycleNumber) throws ServerArchipelException {
		// The wash cycle is stored before the status change to completed.
		pdCleanroomBatch.storeWashCycleNumber(batchID, washCycleNumber);
		pdCleanroomBatch.updateCleanroomBatchStatusToCompleted(Collections.singletonList(batchID));
	}

	public void rejectCleanroomBatch(CleanroomBatch batch) throws ServerArchipelException {
		// The status is set on the object first, because the status change is written from the
		// batch object.
		batch.setBatchStatus(BATCH_REJECTED);
		pdCleanroomBatch.changeCleanroomBatchStatus(batch);
	}

	/** A new open batch for the treatment scan; without a number the next one of the business unit is taken. */
	public CleanroomBatch createNewCleanroomBatchForTreatmentScan(PlantDepartment plantDepartment, Workstation creationWorkstation, String remark,
			TreatmentType treatmentType, long cleanroomBatchNumber) throws ServerArchipelException {
		CleanroomBatch batch = new CleanroomBatch();
		batch.setBatchStatus(BATCH_OPEN);
		batch.setTreatmentType(treatmentType);
		// A number of 0 or less draws the next value from the business unit's sequence.
		batch.setCleanRoomBatchNumber(cleanroomBatchNumber > 0 ? cleanroomBatchNumber : getNextCleanroomBatchNumber());
		batch.setID(pdCleanroomBatch.create(batch));
		// The business unit is set in a separate update after the create, taken from the session.
		BillingSql.update("update CLEANROOMBATCH set BUSINESSUNIT_ID = ? where CLEANROOMBATCH_ID = ?", getSession().getCurrentBusinessUnit().getID(),
				batch.getID());
		// Plant department, workstation and remark are only logged, not stored on the batch.
		logger.debug("cleanroom batch " + batch.getCleanRoomBatchNumber() + " created for plant department "
				+ (plantDepartment == null ? "-" : plantDepartment.getID()) + " on workstation "
				+ (creationWorkstation == null ? "-" : creationWorkstation.getID()) + ": " + remark);
		return batch;
	}

	/**
	 * A copy of the batch (same number and treatment, open) holding the same items, used when a
	 * batch has to be processed again.
	 */
	public void cloneBatch(CleanroomBatch batch) throws ServerArchipelException {
		// The origin is loaded first, so the clone gets the stored treatment type and number, not
		// what the caller's object holds.
		pdCleanroomBatch.load(batch);
		CleanroomBatch clone = new CleanroomBatch();
		clone.setTreatmentType(batch.getTreatmentType());
		cloneCleanroomBatchFromRejected(batch, clone);
	}

	/** Creates the clone (number of the origin unless set, open) with the items of the origin; returns its ID. */
	public long cloneCleanroomBatchFromRejected(CleanroomBatch rejected, CleanroomBatch clone) throws ServerArchipelException {
		if (clone.getCleanRoomBatchNumber() <= 0) {
			clone.setCleanRoomBatchNumber(rejected.getCleanRoomBatchNumber());
		}
		if (clone.getTreatmentType() == null) {
			clone.setTreatmentType(rejected.getTreatmentType());
		}
		clone.setBatchStatus(BATCH_OPEN);
		clone.setID(pdCleanroomBatch.create(clone));
		// The clone takes the business unit of the origin, not the session's one.
		BillingSql.update("update CLEANROOMBATCH set BUSINESSUNIT_ID = (select BUSINESSUNIT_ID from CLEANROOMBATCH where CLEANROOMBATCH_ID = ?)"
				+ " where CLEANROOMBATCH_ID = ?", rejected.getID(), clone.getID());
		// Only rows with a unique item are copied, and rows of ragged items stay with the origin.
		// The copies get new sequence IDs and the current user and time.
		BillingSql.update("insert into CLEANROOMBATCHCONTENT (CLEANROOMBATCHCONTENT_ID, CLEANROOMBATCH_ID, UNIQUEITEM_ID, CLEANROOMBATCHCUSTOMER_ID,"
				+ " CUSTOMERCONTAINER, PRODUCTWEIGHT, REQUIREDSTERILIZATIONDATE, SYSTEMUSER_ID, TIMESTAMP)"
				+ " select SEQ_CLEANROOMBATCHCONTENT.nextval, ?, UNIQUEITEM_ID, CLEANROOMBATCHCUSTOMER_ID, CUSTOMERCONTAINER, PRODUCTWEIGHT,"
				+ " REQUIREDSTERILIZATIONDATE, ?, ? from CLEANROOMBATCHCONTENT where CLEANROOMBATCH_ID = ? and UNIQUEITEM_ID is not null",
				clone.getID(), sysUserID(), PDRowSupport.now(), rejected.getID());
		return clone.getID();
	}

	/** Whether a later batch carries the same number in the same business unit (a clone of it). */
	public boolean hasClone(CleanroomBatch batch) throws ServerArchipelException {
		// A clone is a batch with a higher ID, the same number, and the same business unit. When
		// the origin has no business unit, any business unit matches.
		return BillingSql.exists("select 1 from CLEANROOMBATCH C, CLEANROOMBATCH O where O.CLEANROOMBATCH_ID = ?"
				+ " and C.CLEANROOMBATCHNUMBER = O.CLEANROOMBATCHNUMBER and C.CLEANROOMBATCH_ID > O.CLEANROOMBATCH_ID"
				+ " and (C.BUSINESSUNIT_ID = O.BUSINESSUNIT_ID or O.BUSINESSUNIT_ID is null)", batch.getID());
	}

	/**
	 * The batches of the criteria; the criteria may hold the fields batchStatus,
	 * cleanRoomBatchNumber and treatmentType (equal to the value), the batches of the session's
	 * business unit are listed, latest first.
	 */
	public ArrayList<CleanroomBatch> getAllCleanroomBatches(SelectionCriteria sc) throws ServerArchipelException {
		StringBuilder sql = new StringBuilder("select ").append(pdCleanroomBatch.getTableFields())
				.append(" from CLEANROOMBATCH where (BUSINESSUNIT_ID = ? or BUSINESSUNIT_ID is null)");
		List<Object> values = new ArrayList<>();
		values.add(getSession().getCurrentBusinessUnit().getID());
		// Each condition adds an equality on a column fixed by the switch. Values are bound, never
		// put into the SQL text, and a PersistentObject value is bound by its ID.
		if (sc != null) {
			for (SelectionCriteria.ConditionObject condition : sc.getConditions()) {
				String column;
				switch (condition.getField()) {
				case "batchStatus":
					column = "BATCHSTATUS";
					break;
				case "cleanRoomBatchNumber":
					column = "CLEANROOMBATCHNUMBER";
					break;
				case "treatmentType":
					column = "TREATMENTTYPE_ID";
					break;
				default:
					// Any other field is refused rather than ignored, so a caller cannot get an
					// unfiltered list by mistake.
					throw new ServerArchipelException("Unknown selection on cleanroom batches: " + condition.getField());
				}
				sql.append(" and ").append(column).append(" = ?");
				Object value = condition.getValue();
				values.add(value instanceof PersistentObject ? ((PersistentObject) value).getID() : value);
			}
		}
		sql.append(" order by CLEANROOMBATCH_ID desc");
		return BillingSql.list(sql.toString(), rs -> {
			CleanroomBatch batch = new CleanroomBatch();
			pdCleanroomBatch.readDataIntoObject(rs, batch, 1);
			return batch;
		}, values.toArray());
	}

	public List<CleanroomBatchContent> getCleanroomBatchContents(SelectionCriteria sc) throws ServerArchipelException {
		return pdCleanroomBatchContent.getCollection(sc);
	}

	/** The content rows of the ragged item now belong to the unique item made from it. */
	public void updateCleanroomBatchContentForRaggedItem(long uniqueItemID, RaggedItem raggedItem) throws ServerArchipelException {
		BillingSql.update("update CLEANROOMBATCHCONTENT set UNIQUEITEM_ID = ?, RAGGEDITEM_ID = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RAGGEDITEM_ID = ?",
				uniqueItemID, sysUserID(), PDRowSupport.now(), raggedItem.getID());
	}

	/** The treatment types the session's business unit can use on a batch. */
	public List<TreatmentType> getActiveTreatmentTypesForBatch() throws ServerArchipelException {
		List<TreatmentType> active = new ArrayList<>();
		for (TreatmentType type : pdTreatmentType.getCollection(new SelectionCriteria())) {
			if (pdTreatmentType.isTreatmentTypeConnectedToBU(type.getID())) {
				active.add(type);
			}
		}
		return active;
	}

	/** The latest treatment scan made on an item of the batch, null when there is none. */
	public TreatmentScan findTreatmentScanForCleanroomBatch(CleanroomBatch batch) throws ServerArchipelException {
		// The latest scan is by treatment date, with the scan ID deciding ties. first gives null
		// when the batch has no treatment scan.
		Long id = BillingSql.first("select TS.TREATMENTSCAN_ID from TREATMENTSCAN TS join SCAN S on S.SCAN_ID = TS.SCAN_ID"
				+ " join CLEANROOMBATCHCONTENT C on C.UNIQUEITEM_ID = S.UNIQUEITEM_ID where C.CLEANROOMBATCH_ID = ?"
				+ " order by TS.TREATMENTDATE desc, TS.TREATMENTSCAN_ID desc", rs -> rs.getLong(1), batch.getID());
		if (id == null) {
			return null;
		}
		TreatmentScan treatmentScan = new TreatmentScan(id);
		pdTreatmentScan.load(treatmentScan);
		return treatmentScan;
	}

	/**
	 * Gives the batch the treatment of the scans and, when asked, stores the treatment scans (with
	 * today as treatment date when they have none).
	 */
	public void addTreatmentScanAndCharacteristics(CleanroomBatch batch, ArrayList<TreatmentScan> treatments, boolean storeCharacteristics)
			throws ServerArchipelException {
		// With no scans the batch is left as it is.
		if (treatments == null || treatments.isEmpty()) {
			return;
		}
		for (TreatmentScan treatmentScan : treatments) {
			if (treatmentScan.getTreatmentType() == null) {
				treatmentScan.setTreatmentType(batch.getTreatmentType());
			}
			if (treatmentScan.getTreatmentDate() == null) {
				treatmentScan.setTreatmentDate(Date.valueOf(LocalDate.now()));
			}
			// Without storeCharacteristics the scans are only completed in memory.
			if (storeCharacteristics) {
				treatmentScan.setID(pdTreatmentScan.create(treatmentScan));
			}
		}
		// The batch is loaded before the store so the other stored fields are written back
		// unchanged. It takes the type of the first scan, which may itself be the batch's null
		// type.
		if (batch.getTreatmentType() == null) {
			pdCleanroomBatch.load(batch);
			batch.setTreatmentType(treatments.get(0).getTreatmentType());
			pdCleanroomBatch.store(batch);
		}
	}

	// ------------------------------------------------------------------ flags

	private PDAutomaticFlag pdAutomaticFlag;

	/** Puts the flag on the items, or on the items of the batch when no items are given. */
	public void processAssignFlag(Flag flag, String freeText, List<UniqueItem> uniqueItems, CleanroomBatch batch) throws ServerArchipelException {
		List<Long> itemIDs = new ArrayList<>();
		// Given items win. The batch's items are used only when the list is null or empty, and
		// with neither nothing happens.
		if (uniqueItems != null && !uniqueItems.isEmpty()) {
			for (UniqueItem item : uniqueItems) {
				itemIDs.add(item.getID());
			}
		} else if (batch != null) {
			itemIDs.addAll(BillingSql.list("select distinct UNIQUEITEM_ID from CLEANROOMBATCHCONTENT where CLEANROOMBATCH_ID = ? and UNIQUEITEM_ID is not null",
					rs -> rs.getLong(1), batch.getID()));
		}
		Date today = Date.valueOf(LocalDate.now());
		// Items already carrying the flag are skipped, so a flag is never added twice. The flag
		// date is today.
		for (Long itemID : itemIDs) {
			if (!pdUniqueItemFlag.existsFlagForUniqueItem(flag.getID(), itemID)) {
				pdUniqueItemFlag.addUniqueItemFlagRA(itemID, flag.getID(), today, freeText);
			}
		}
	}

	public void putOrRemoveFlagForUniqueItemsPerFabricCharge(List<UniqueItemPool> uniqueItems, long flagID, String freeText, boolean putFlag)
			throws ServerArchipelException {
		if (!putFlag) {
			pdUniqueItemFlag.removeFlagForUniqueItemsPerFabricCharge(uniqueItems, flagID);
			return;
		}
		Date today = Date.valueOf(LocalDate.now());
		for (UniqueItemPool item : uniqueItems) {
			if (!pdUniqueItemFlag.existsFlagForUniqueItem(flagID, item.getID())) {
				pdUniqueItemFlag.addUniqueItemFlagRA(item.getID(), flagID, today, freeText);
			}
		}
	}

	/**
	 * Checks the automatic flag before it is stored: 1 when its flag is already linked to another
	 * automatic flag, 2 when items still carry the flag it was linked to before, else 0.
	 */
	public int validateAutomaticFlag(AutomaticFlag automaticFlag) throws ServerArchipelException {
		long newFlagID = automaticFlag.getFlag() == null ? -1 : automaticFlag.getFlag().getID();
		// Check 1 is made before check 2, so an automatic flag failing both returns 1. With no
		// flag (-1) only check 2 applies.
		if (newFlagID > 0) {
			Flag other = pdAutomaticFlag.getAutomaticFlagForFlagID(newFlagID);
			if (other != null && other.getID() != automaticFlag.getID()) {
				return 1;
			}
		}
		long previousFlagID = pdAutomaticFlag.getFlagID_LinkedToAutomaticFlag(automaticFlag.getID());
		if (previousFlagID > 0 && previousFlagID != newFlagID && pdAutomaticFlag.existsItemsLinkedToFlag(previousFlagID)) {
			return 2;
		}
		return 0;
	}

	/** The flag is no longer linked to any automatic flag. */
	public void unlinkFlagIDFromAutomaticFlags(long flagID) throws ServerArchipelException {
		BillingSql.update("update AUTOMATICFLAG set FLAG_ID = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? where FLAG_ID = ?", sysUserID(), PDRowSupport.now(),
				flagID);
	}

	/** Per kind of flag (replacement, decrease) the number of items of the wearer inventory carrying it. */
	public Map<DTOItemWithFlag.ItemFlagType, Integer> countItemsWithFlags(long wearerInventoryID) throws ServerArchipelException {
		// Both kinds start at 0, so get never returns null and kinds without items still appear.
		Map<DTOItemWithFlag.ItemFlagType, Integer> counts = new EnumMap<>(DTOItemWithFlag.ItemFlagType.class);
		counts.put(DTOItemWithFlag.ItemFlagType.REPLACEMENT, 0);
		counts.put(DTOItemWithFlag.ItemFlagType.DECREASE, 0);
		Flag replacementFlag = appServerCache.getAutoFlag(4);
		long replacementFlagID = replacementFlag == null ? -1 : replacementFlag.getID();
		// Only items flagged with the cached automatic flag 4 count as replacement, and every
		// other flag counts as decrease. Without that flag in the cache, all count as decrease.
		for (DTOItemWithFlag item : pdScan.getItemsWithFlags(wearerInventoryID)) {
			DTOItemWithFlag.ItemFlagType type = item.getFlagID() == replacementFlagID ? DTOItemWithFlag.ItemFlagType.REPLACEMENT
					: DTOItemWithFlag.ItemFlagType.DECREASE;
			counts.put(type, counts.get(type) + 1);
		}
		return counts;
	}

	// ------------------------------------------------------------------ sorting rules and tubs

	private PDSortingRuleComponent pdSortingRuleComponent;

	/**
	 * Copies the sorting rules (with their components and priorities) of the plant to the
	 * session's plant.
	 */
	public void copySortingRulesFromPlant(long sourcePlantID) throws ServerArchipelException {
		long targetPlantID = getSession().getCurrentPlantID();
		// Rules are copied in priority order with their priority values unchanged. Existing rules
		// of the target plant are kept, so copying twice gives every rule twice.
		List<Long> ruleIDs = BillingSql.list("select SORTINGRULE_ID from SORTINGRULE where PLANT_ID = ? order by PRIORITY", rs -> rs.getLong(1),
				sourcePlantID);
		for (Long ruleID : ruleIDs) {
			long newID = pdSortingRuleComponent.getTableNextID("SORTINGRULE");
			BillingSql.update("insert into SORTINGRULE (SORTINGRULE_ID, PLANT_ID, PRIORITY, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)"
					+ " select ?, ?, PRIORITY, DESCRIPTION, ?, ? from SORTINGRULE where SORTINGRULE_ID = ?", newID, targetPlantID, sysUserID(),
					PDRowSupport.now(), ruleID);
			BillingSql.update("insert into SORTINGRULECOMPONENT (SORTINGRULE_ID, SORTFIELD, REFERENCEID, SYSTEMUSER_ID, TIMESTAMP)"
					+ " select ?, SORTFIELD, REFERENCEID, ?, ? from SORTINGRULECOMPONENT where SORTINGRULE_ID = ?", newID, sysUserID(),
					PDRowSupport.now(), ruleID);
		}
	}

	public void swapSortingRulePriority(SortingRule source, SortingRule destination) throws ServerArchipelException {
		// Both priorities are read before either is written, so the second update does not read
		// the first one's result. Swapping a rule with itself changes nothing.
		long sourcePriority = BillingSql.longValue("select PRIORITY from SORTINGRULE where SORTINGRULE_ID = ?", source.getID());
		long destinationPriority = BillingSql.longValue("select PRIORITY from SORTINGRULE where SORTINGRULE_ID = ?", destination.getID());
		BillingSql.update("update SORTINGRULE set PRIORITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SORTINGRULE_ID = ?", destinationPriority,
				sysUserID(), PDRowSupport.now(), source.getID());
		BillingSql.update("update SORTINGRULE set PRIORITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SORTINGRULE_ID = ?", sourcePriority,
				sysUserID(), PDRowSupport.now(), destination.getID());
	}

	/** The items in the tub with their weight. */
	public List<SortTubContentUniqueItemInfoDTO> getSortTubContentUniqueItemInfoDTOListForSortTubID(long sortTubID) throws ServerArchipelException {
		// The inner join leaves out contents without a unique item row. The list is sorted by
		// primary ID.
		return BillingSql.list("select C.UNIQUEITEM_ID, UI.PRIMARYID, C.WEIGHT from SORTTUBCONTENTS C join UNIQUEITEM UI on UI.UNIQUEITEM_ID = C.UNIQUEITEM_ID"
				+ " where C.SORTTUB_ID = ? order by UI.PRIMARYID", rs -> {
					SortTubContentUniqueItemInfoDTO dto = new SortTubContentUniqueItemInfoDTO(rs.getLong(1));
					dto.setPrimaryID(rs.getString(2));
					dto.setWeight(rs.getDouble(3));
					return dto;
				}, sortTubID);
	}

	/**
	 * Releases the tub: the release is recorded (items, weight, remark, machine compartment and
	 * washing process), the items get the sterilization date of today on their open cleanroom
	 * batch content and the tub is emptied.
	 */
	public void processReleaseSortTubWithSterilizationDate(List<SortTubContentUniqueItemInfoDTO> contents, long sortTubID, String remark,
			long machineCompartmentID, long washingProcessID) throws ServerArchipelException {
		Date today = Date.valueOf(LocalDate.now());
		double weight = 0;
		// The weight is summed from the passed contents, not read from the tub. Only open content
		// rows (not out-scanned) get today as sterilization date.
		for (SortTubContentUniqueItemInfoDTO content : contents) {
			weight += content.getWeight();
			BillingSql.update("update CLEANROOMBATCHCONTENT set REQUIREDSTERILIZATIONDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ?"
					+ " and OUTSCANRECORD_ID is null", today, sysUserID(), PDRowSupport.now(), content.getID());
		}
		// Tub number and workstation are copied from the tub row, which is kept. IDs of 0 or less
		// are stored as null, and an empty list still records a release with 0 items and weight 0.
		BillingSql.update("insert into SORTTUBRELEASED (SORTTUBRELEASED_ID, TUBNUMBER, WORKSTATION_ID, RELEASETIMESTAMP, NUMBEROFITEMS, WEIGHT, REMARK,"
				+ " MACHINECOMPARTMENT_ID, WASHINGPROCESS_ID, SYSTEMUSER_ID, TIMESTAMP) select SEQ_SORTTUBRELEASED.nextval, TUBNUMBER, WORKSTATION_ID, ?, ?, ?, ?,"
				+ " ?, ?, ?, ? from SORTTUB where SORTTUB_ID = ?", PDRowSupport.now(), contents.size(), weight, remark,
				machineCompartmentID > 0 ? machineCompartmentID : null, washingProcessID > 0 ? washingProcessID : null, sysUserID(), PDRowSupport.now(),
				sortTubID);
		// The contents are removed only after the release row has been written from them.
		BillingSql.update("delete from SORTTUBCONTENTS where SORTTUB_ID = ?", sortTubID);
		BillingSql.update("update SORTTUB set WEIGHT = 0, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SORTTUB_ID = ?", sysUserID(), PDRowSupport.now(), sortTubID);
	}

	// ------------------------------------------------------------------ boxes, out of circulation

	private PDOutOfCirculationHistory pdOutOfCirculationHistory;
	private PDPackingNoteBoxQuantity pdPackingNoteBoxQuantity;

	/** Stores the delivered quantities of the box labels; a quantity of 0 removes the line from the box. */
	public void saveNewQuantitiesForBoxLabels(List<PackingNoteBoxQuantity> quantities) throws ServerArchipelException {
		for (PackingNoteBoxQuantity quantity : quantities) {
			// An existing line with quantity 0 or less is removed and an existing line with a
			// quantity is stored. A new line is created only with a quantity, so a new line with 0
			// is ignored.
			if (quantity.getDeliveredQuantity() <= 0 && quantity.getID() > 0) {
				pdPackingNoteBoxQuantity.remove(quantity.getID());
			} else if (quantity.getID() > 0) {
				pdPackingNoteBoxQuantity.store(quantity);
			} else if (quantity.getDeliveredQuantity() > 0) {
				quantity.setID(pdPackingNoteBoxQuantity.create(quantity));
			}
		}
	}

	/** Stores the charge type, percentage and amount changed on the out-of-circulation lines. */
	public void updateOutOfCirculationHistoryPerCustomer(List<OutOfCirculationHistoryPerCustomer> lines) throws ServerArchipelException {
		for (OutOfCirculationHistoryPerCustomer line : lines) {
			// Invoiced lines (with an invoice header) are left unchanged without notice.
			BillingSql.update("update OUTOFCIRCULATIONHISTORY set CHARGETYPE = ?, TOBECHARGEDPERCENTAGE = ?, AMOUNT = ?, STATUS = ?, SYSTEMUSER_ID = ?,"
					+ " TIMESTAMP = ? where OUTOFCIRCULATIONHISTORY_ID = ? and INVOICEHEADER_ID is null", line.getChargeType(),
					line.getToBeChargePercentage(), line.getAmount(), line.getStatus(), sysUserID(), PDRowSupport.now(), line.getID());
		}
	}

	/** The residual value charge of the (not yet invoiced) lines is forgiven: nothing is charged. */
	public void forgiveResValCharge(List<OutOfCirculationHistoryPerCustomer> lines) {
		try {
			for (OutOfCirculationHistoryPerCustomer line : lines) {
				// The in-memory line is zeroed even when its row is invoiced and not updated. A
				// failure is only logged and stops the lines after it.
				line.setToBeChargePercentage(0d);
				line.setAmount(0d);
				BillingSql.update("update OUTOFCIRCULATIONHISTORY set TOBECHARGEDPERCENTAGE = 0, AMOUNT = 0, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
						+ " where OUTOFCIRCULATIONHISTORY_ID = ? and INVOICEHEADER_ID is null", sysUserID(), PDRowSupport.now(), line.getID());
			}
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "forgiveResValCharge");
		}
	}

	// ------------------------------------------------------------------ reports, buy out

	private UniqueItemProcessor uniqueItemProcessor;
	private PDScan pdScan;

	public List<DTOMissingUniqueItem> calculateUniqueItemsForReportMissingItems(DTOMissingItemsParameters parameters, CallbackObject progressBar)
			throws ServerArchipelException {
		ProxyCallbackProgressListener progress = new ProxyCallbackProgressListener(progressBar);
		List<UniqueItem> items = pdUniqueItem.getUniqueItemsForReportMissingItems(parameters);
		List<DTOMissingUniqueItem> missing = new ArrayList<>();
		progress.setNoOfUnitsBar(items.size());
		for (UniqueItem item : items) {
			DTOMissingUniqueItem dto = new DTOMissingUniqueItem(item.getID());
			dto.setUniqueItem(item);
			missing.add(dto);
			progress.incrementBar();
		}
		return missing;
	}

	/**
	 * Buy out: the items of the wearer inventory, or of all wearer inventories of the product list
	 * line, become customer owned.
	 */
	public void buyOut(ProxyCallbackProgressListener progress, ProductListPerCustomer plpc, WearerInventory wearerInventory) throws ServerArchipelException {
		List<Long> wearerInventoryIDs = new ArrayList<>();
		// A wearer inventory wins over the product list line. With the line, only inventories
		// active today (no inactive date, or a later one) are taken. With neither, an empty list
		// is passed.
		if (wearerInventory != null) {
			wearerInventoryIDs.add(wearerInventory.getID());
		} else if (plpc != null) {
			wearerInventoryIDs.addAll(BillingSql.list("select WI.WEARERINVENTORY_ID from WEARERINVENTORY WI"
					+ " join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID join WEARER W on W.WEARER_ID = WE.WEARER_ID"
					+ " where W.CUSTOMER_ID = ? and WI.PRODUCT_ID = ? and WI.SIZEDEFINITION_ID = ? and (WI.DATEINACTIVE is null or WI.DATEINACTIVE > ?)",
					rs -> rs.getLong(1), plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),
					Date.valueOf(LocalDate.now())));
		}
		uniqueItemProcessor.makeCOGFromCompleteSettlement(wearerInventoryIDs, null);
		// The progress bar moves once per call, not per inventory.
		if (progress != null) {
			progress.incrementBar();
		}
	}

	private long sysUserID() {
		return getSession().getSysUserProfile().getID();
	}

	// ------------------------------------------------------------------ transactions, emblems

	private PDPackingNote pdPackingNote;
	private PDUniqueItemEmblem pdUniqueItemEmblem;
	private PDStockReservationPerGrade pdStockReservationPerGrade;
	private PDStockQuantity pdStockQuantity;
	private PDRaggedItem pdRaggedItem;
	private PDContainerScan pdContainerScan;
	private PDActiveStockDelivery pdActiveStockDelivery;
	private PDMultiReadScanBatch pdMultiReadScanBatch;
	private PDWorkOrderLine pdWorkOrderLine;
	private PDCustomer pdCustomer;
	private PDWearerEmployment pdWearerEmployment;

	/** Transaction type of a scan that was not accepted or is undone. */
	private static final long TRANSACTIONTYPE_CANCELLED = 0L;
	/** Transaction type of a container checkpoint scan (next to 511 inscan and 512 inscan with tare). */
	private static final long TRANSACTIONTYPE_CONTAINER_CHECKPOINT = 513L;

	/** Records a cancelled transaction (scan) with the item's current state, at the given time or now. */
	public void createNewTransactionWithStatusCancelled(UniqueItem uniqueItem, Timestamp scanTime) throws ServerArchipelException {
		Scan scan = uniqueItem.makeScan(getSession().toUserSession(), TRANSACTIONTYPE_CANCELLED);
		// Without a time the scan is stamped now.
		scan.setScanTimestamp(scanTime != null ? scanTime : PDRowSupport.now());
		pdScan.create(scan);
	}

	/**
	 * The emblem leaves the item. An emblem marked to return to stock goes back (non unique) to its
	 * return stock room; the emblem is then removed from the item. With a rag reason the emblem
	 * is ragged together with the item and never returns to stock.
	 */
	public void detachUniqueEmblem(UniqueItem uniqueItem, UniqueItemEmblem emblem, RagReason ragReason) throws ServerArchipelException {
		// Only an emblem that returns to stock, has a product and a return stock room, and is not
		// ragged goes back to stock. Its quantity counts as at least 1, and location 0 stands for
		// no location.
		if (ragReason == null && emblem.isReturnToStock() && emblem.getProduct() != null && emblem.getReturnStockRoom() != null) {
			StockReservationPerGrade srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(
					emblem.getReturnStockRoom().getID(), emblem.getProduct().getID(),
					emblem.getSizeDefinition() == null ? -1 : emblem.getSizeDefinition().getID(), false, -1, -1);
			if (srg != null) {
				long locationID = emblem.getStockRoomLocation() == null ? 0 : emblem.getStockRoomLocation().getID();
				pdStockQuantity.updateQtyNONUniqueSQ(srg.getID(), (int) Math.max(1, emblem.getQuantity()), locationID, true);
			}
		}
		// The emblem is removed from the item in every case, also when no stock reservation was
		// found.
		pdUniqueItemEmblem.remove(emblem.getID());
		logger.debug("emblem " + emblem.getID() + " detached from item " + uniqueItem.getPrimaryID()
				+ (ragReason != null ? " (ragged with reason " + ragReason.getID() + ")" : ""));
	}

	/** The emblems of the work order line that are not attached to the item yet, as emblems to attach. */
	public ArrayList getUniqueIemEmblemsToAttachWOL(long workOrderLineID, long uniqueItemID) throws ServerArchipelException {
		// Only work order emblems not yet on the item (by work order emblem line) are listed.
		return BillingSql.list("select WOLE.WORKORDERLINEEMBLEM_ID, WOLE.PRODUCT_ID, WOLE.SIZEDEFINITION_ID, WOLE.EMBLEMTEMPLATELINE_ID,"
				+ " WOLE.QTYREQUESTED, WOLE.PLACEMENT_ID, WOLE.EMBROIDERYLETTERING, WOLE.EMBROIDERYLETTERINGLINE1, WOLE.EMBROIDERYLETTERINGLINE2,"
				+ " WOLE.EMBROIDERYLETTERINGLINE3 from WORKORDERLINEEMBLEM WOLE where WOLE.WORKORDERLINE_ID = ?"
				+ " and not exists (select 1 from UNIQUEITEMEMBLEM UIE where UIE.UNIQUEITEM_ID = ? and UIE.WOEMBLEMLINE_ID = WOLE.WORKORDERLINEEMBLEM_ID)"
				+ " order by WOLE.WORKORDERLINEEMBLEM_ID", rs -> {
					UniqueItemEmblem emblem = new UniqueItemEmblem();
					emblem.setWOEmblemLineID(rs.getInt(1));
					emblem.setProduct(new Product(rs.getLong(2)));
					long sizeID = rs.getLong(3);
					// wasNull tells a null column from 0, so a missing size or placement stays
					// null. A missing template line becomes -999.
					emblem.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeID));
					long templateLineID = rs.getLong(4);
					emblem.setEmblemTemplateLineID(rs.wasNull() ? -999 : templateLineID);
					// Requested and attached quantity both start at the requested quantity of the
					// work order line.
					emblem.setRequestedQty(rs.getInt(5));
					emblem.setQuantity(rs.getInt(5));
					long placementID = rs.getLong(6);
					emblem.setPlacement(rs.wasNull() ? null : new Placement(placementID));
					emblem.setEmbroideryLettering("Y".equals(rs.getString(7)));
					emblem.setEmbroideryLetteringLine1(rs.getString(8));
					emblem.setEmbroideryLetteringLine2(rs.getString(9));
					emblem.setEmbroideryLetteringLine3(rs.getString(10));
					emblem.setAttachDate(Date.valueOf(LocalDate.now()));
					return emblem;
				}, workOrderLineID, uniqueItemID);
	}

	// ------------------------------------------------------------------ return to stock, rag

	/** The return/rag data of an item whose residual value was already worked out. */
	public ReturnToStockUIPO fillReturnToStockUiPo(ReasonCode reasonCode, int normLifeTime, double calculatedPercentage,
			boolean createWearerGarmentBudgetTransaction, UniqueItem uniqueItem, SizeDefinition size, QualityGrade qualityGrade) {
		ReturnToStockUIPO dto = new ReturnToStockUIPO();
		dto.setUniqueItem(uniqueItem);
		dto.setSize(size);
		dto.setReasonCode(reasonCode);
		dto.setNormLifeTime(normLifeTime);
		dto.setCalculatedPercentage(calculatedPercentage);
		// The entered percentage starts as the calculated one.
		dto.setEnteredPercentage(new ResidualValueAmtPerc(calculatedPercentage));
		dto.setQualityGrade(qualityGrade);
		dto.setCreateWearerGarmBudgetTrans(createWearerGarmentBudgetTransaction);
		return dto;
	}

	public ReturnToStockUIPO fillReturnToStockUiPoFromDTO(DTOUniqueItemReturnToStock returnDTO, int replacementWorkOrderID, int transactionType,
			boolean createWearerGarmentBudgetTransaction) throws ServerArchipelException {
		return fillReturnToStockUiPoFromDTO(returnDTO, (long) replacementWorkOrderID, transactionType, createWearerGarmentBudgetTransaction);
	}

	/**
	 * The return/rag data of the item of the DTO: its residual value (non-pool items) as of today,
	 * the product list line of the DTO or the residual value calculation, the action of the DTO.
	 *
	 * @param transactionType 2 return to stock, 3 rag of an item in circulation, 4 rag of another item
	 */
	public ReturnToStockUIPO fillReturnToStockUiPoFromDTO(DTOUniqueItemReturnToStock returnDTO, long replacementWorkOrderID, int transactionType,
			boolean createWearerGarmentBudgetTransaction) throws ServerArchipelException {
		UniqueItem uniqueItem = returnDTO.getUniqueItem();
		ArrayList normAndResidual = new ArrayList();
		// Only non-pool items get a residual value calculation. Pool items, and a result with
		// fewer than two entries, fall back to [0 norm life time, 0.0 percentage], so the minimal
		// fill below always finds both entries.
		if (uniqueItem instanceof UniqueItemNonPool) {
			normAndResidual = getScanProcedures().determineResidualValue(uniqueItem, Date.valueOf(LocalDate.now()));
		}
		if (normAndResidual == null || normAndResidual.size() < 2) {
			normAndResidual = new ArrayList();
			normAndResidual.add(Integer.valueOf(0));
			normAndResidual.add(Double.valueOf(0d));
		}
		ReturnToStockUIPO dto = getScanProcedures().fillReturntoStockUIPoMinimal(uniqueItem, normAndResidual);
		dto.setReplacementWorkOrderID(replacementWorkOrderID);
		dto.setTransactionType(transactionType);
		dto.setAction(returnDTO.getReturnAction());
		dto.setCreateWearerGarmBudgetTrans(createWearerGarmentBudgetTransaction);
		if (uniqueItem.getUniqueItemFixedInfo() != null) {
			dto.setReasonCode(uniqueItem.getUniqueItemFixedInfo().getReasonCode());
		}
		// A product list line given in the DTO wins over one found by the residual value
		// calculation, which is only ever at index 2.
		if (returnDTO.getResidualPlpc() != null) {
			dto.setPLPC(returnDTO.getResidualPlpc());
		} else if (normAndResidual.size() > 2 && normAndResidual.get(2) instanceof ProductListPerCustomer) {
			dto.setPLPC((ProductListPerCustomer) normAndResidual.get(2));
		}
		return dto;
	}

	/** Rags the item within the running transaction. */
	public void ragUniqueItemOnTrans(ReturnToStockUIPO dto, RagReason ragReason) throws ServerArchipelException {
		getScanProcedures().ragUniqueItem(false, false, dto, ragReason, -1L, false, null);
	}

	/** A ragged item is ragged again with another reason (e.g. when found to be beyond repair). */
	public void ragRaggedItem(RaggedItem raggedItem, RagReason ragReason) throws ServerArchipelException {
		pdRaggedItem.load(raggedItem);
		raggedItem.setRagReason(ragReason);
		pdRaggedItem.store(raggedItem);
	}

	/**
	 * Returns the item (or the ragged item) of the route return to stock. The route transaction is
	 * updated by the caller through the billing manager.
	 */
	public void toStockFromRouteReturns(UniqueItemNonPool uniqueItem, RaggedItem raggedItem, long routeTransactionID) throws ServerArchipelException {
		if (uniqueItem != null) {
			ScanProcedures procedures = getScanProcedures();
			ArrayList normAndResidual = procedures.determineResidualValue(uniqueItem, Date.valueOf(LocalDate.now()));
			ReturnToStockUIPO dto = procedures.fillReturntoStockUIPoMinimal(uniqueItem, normAndResidual);
			// Transaction type 2 is a return to stock.
			dto.setTransactionType(2);
			if (normAndResidual.size() > 2 && normAndResidual.get(2) instanceof ProductListPerCustomer) {
				dto.setPLPC((ProductListPerCustomer) normAndResidual.get(2));
			}
			procedures.returnToStockUniqueItem(dto);
		} else if (raggedItem != null) {
			getBean(ScanMgr.class).putRagItemBackOnStock(raggedItem, raggedItem.getQualityGrade(), raggedItem.getReasonCode(), null);
		}
		logger.debug("route return to stock, route transaction " + routeTransactionID);
	}

	/** The residual value of a unique item made from a ragged item is taken over from the rag. */
	public void makeResidualValueForUniqueItem(UniqueItemPool uniqueItem, RaggedItem raggedItem) throws ServerArchipelException {
		ScanProcedures procedures = getScanProcedures();
		double replacementPrice = procedures.determineReplacementPriceForRaggedItem(raggedItem);
		boolean hasHistory = BillingSql.exists("select 1 from RESIDUALVALUEHISTORY where UNIQUEITEM_LINK_ID = ?", raggedItem.getID());
		procedures.setResidualValueOnUniqueItemCreatedFromRagged(hasHistory, 0, raggedItem, uniqueItem, raggedItem.getCustomer(), replacementPrice);
	}

	/** The contents of a ragged OR pack now belong to the unique item made from it. */
	public void transferUniqueORPackRagContentToUniqueContent(long raggedItemID, long uniqueItemID) throws ServerArchipelException {
		// The rows keep their rag content IDs as their new IDs. The insert comes before the
		// delete, so the contents are never missing in between.
		BillingSql.update("insert into UNIQUEORPACKUNIQUECONTENTS (UNIQUEORPACKUNIQUECONTENTS_ID, UNIQUEORPACKCONTENTS_ID, UNIQUEITEM_ID, SYSTEMUSER_ID, TIMESTAMP)"
				+ " select UNIQUEORPACKRAGCONTENTS_ID, UNIQUEORPACKCONTENTS_ID, ?, ?, ? from UNIQUEORPACKRAGCONTENTS where RAGGEDITEM_ID = ?", uniqueItemID,
				sysUserID(), PDRowSupport.now(), raggedItemID);
		BillingSql.update("delete from UNIQUEORPACKRAGCONTENTS where RAGGEDITEM_ID = ?", raggedItemID);
	}

	public void undoRagResidualValueHistory(UniqueItem uniqueItem, ProductListPerCustomer plpc, OutOfCirculationHistory history, int transactionType,
			ResidualValueAmtPerc entered, double calculatedPercentage) throws ServerArchipelException {
		undoRagResidualValueHistory(uniqueItem, plpc, history, transactionType, entered, calculatedPercentage, 0);
	}

	/**
	 * Records the residual value of the item at the rag (transaction type 3 or 4) or at the undo of
	 * a rag (7) in the residual value history. For an undo of a rag whose residual value was
	 * charged (resValueCharged 1) the amount is recorded as a credit (negative).
	 */
	public void undoRagResidualValueHistory(UniqueItem uniqueItem, ProductListPerCustomer plpc, OutOfCirculationHistory history, int transactionType,
			ResidualValueAmtPerc entered, double calculatedPercentage, int resValueCharged) throws ServerArchipelException {
		// An entered percentage counts only when above 0, otherwise the calculated one is used.
		// For the amount, a custom entered amount wins, then the residual value of the
		// out-of-circulation record, then the item's own amount.
		double percentage = entered != null && entered.getEnteredPercentage() > 0 ? entered.getEnteredPercentage() : calculatedPercentage;
		double amount = entered != null && entered.isCustomAmount() ? entered.getAmount()
				: history != null ? history.getResidualValue() : uniqueItem.getResidualValueAmount();
		// Only an undo of a rag whose residual value was charged is recorded as a credit. -abs
		// keeps an amount that is already negative negative: 25.00 and -25.00 both give -25.00.
		if (transactionType == 7 && resValueCharged == 1) {
			amount = -Math.abs(amount);
		}
		double replacementPrice = uniqueItem.getReplacementPrice();
		BillingSql.update("insert into RESIDUALVALUEHISTORY (RESIDUALVALUEHISTORY_ID, UNIQUEITEM_LINK_ID, CALCULATIONDATE, TRANSACTIONTYPE, REPLACEMENTPRICE,"
				+ " RESIDUALVALUEPERCENTAGE, RESIDUALVALUEAMOUNT, SYSTEMUSER_ID, TIMESTAMP) values (SEQ_RESIDUALVALUEHISTORY.nextval, ?, ?, ?, ?, ?, ?, ?, ?)",
				uniqueItem.getID(), Date.valueOf(LocalDate.now()), transactionType, replacementPrice, percentage, amount, sysUserID(), PDRowSupport.now());
		logger.debug("residual value history of " + uniqueItem.getPrimaryID() + " for transaction " + transactionType
				+ (plpc != null ? " (product list line " + plpc.getID() + ")" : ""));
	}

	/**
	 * The residual value (whole currency units) of the item on the date, depreciated linearly from
	 * its replacement price over its norm life time.
	 */
	public long getResidualValueWithLinearDepreciation(UniqueItem uniqueItem, Date referenceDate) {
		try {
			ScanProcedures procedures = getScanProcedures();
			ArrayList normAndResidual = procedures.determineResidualValue(uniqueItem, referenceDate);
			double percentage = normAndResidual.size() > 1 ? ((Double) normAndResidual.get(1)).doubleValue() : 0d;
			double replacementPrice = procedures.getReplacementPriceForUI(uniqueItem, referenceDate);
			// The result is rounded to whole units, e.g. 80.00 * 37.5 / 100 = 30 and 80.00 * 33.3
			// / 100 = 26.64, which gives 27. Index 1 of the list is the percentage, and a list
			// shorter than two gives 0.
			return Math.round(replacementPrice * percentage / 100d);
		} catch (ServerArchipelException e) {
			// A failure is only logged and reads as a residual value of 0.
			ExceptionHandlerServer.handleWithLogOnly(e, "getResidualValueWithLinearDepreciation");
			return 0;
		}
	}

	/** Stores the item with its fixed info (e.g. made customer owned) and its stock reservation. */
	public void updateUniqueItemAndStockInfo(UniqueItem uniqueItem) throws ServerArchipelException {
		// The store comes first, and the customer owned flag and related customer are then written
		// explicitly over the row.
		pdUniqueItem.store(uniqueItem);
		BillingSql.update("update UNIQUEITEM set CUSTOMEROWNED = ?, RELATEDCUSTOMER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ?",
				uniqueItem.isCustomerOwned(), uniqueItem.getRelatedCustomer() == null ? null : uniqueItem.getRelatedCustomer().getID(), sysUserID(),
				PDRowSupport.now(), uniqueItem.getID());
	}

	public void updateUniqueItemAndStockInfo(UniqueItemNonPool uniqueItem) throws ServerArchipelException {
		updateUniqueItemAndStockInfo((UniqueItem) uniqueItem);
	}

	public void marryChipCodeToUniqueItem(UniqueItem uniqueItem, String newChipCode) throws ServerArchipelException {
		ScanProcedures procedures = getScanProcedures();
		// The item goes into the procedures' item cache first, because the chip code is assigned
		// by item ID only.
		procedures.addUI(uniqueItem);
		procedures.assignChipCodeToUniqueItem(uniqueItem.getID(), newChipCode, 1);
	}

	// ------------------------------------------------------------------ scans

	public ArrayList processScanWithinTrans(long uniqueItemID, ArrayList scanFlags, int scanType, boolean accept, String cleanroomBatchNumber,
			long inscanDate, long qualityTestTypeID, long pickListID, long outscanDate, long outgoingRouteID, long outgoingRouteDate,
			long outgoingStopID, CleanroomBatch cleanroomBatch, String container, double productWeight, long sterilizationDate, long dpForPool,
			long deliveryLoadID) throws ServerArchipelException {
		// A user without an employee scans as employee -1.
		long employeeID = getSession().getSysUserProfile().getEmployee() != null ? getSession().getSysUserProfile().getEmployee().getID() : -1L;
		return getScanProcedures().processScan(uniqueItemID, scanFlags, scanType, accept, cleanroomBatchNumber,
				ABSDateUtils.fromLongToDate(inscanDate), qualityTestTypeID, pickListID, employeeID, -1L, ABSDateUtils.fromLongToDate(outscanDate),
				outgoingRouteID, ABSDateUtils.fromLongToDate(outgoingRouteDate), outgoingStopID, cleanroomBatch, container, productWeight,
				sterilizationDate, dpForPool, deliveryLoadID);
	}

	public void processCleanroomPackoutScanWithinTrans(UniqueItem uniqueItem, ArrayList scanFlags, boolean accept, String batchNumber)
			throws ServerArchipelException {
		getScanProcedures().processCleanroomPackoutScan(uniqueItem, scanFlags, accept, batchNumber);
	}

	/** Records a checkpoint scan of the container (its state does not change). */
	public void processContainerCheckpointScan(Container container) throws ServerArchipelException {
		ContainerScan scan = container.makeScan(getSession().toUserSession(), TRANSACTIONTYPE_CONTAINER_CHECKPOINT);
		pdContainerScan.create(scan);
	}

	/** A stock room action on the item: it gets the new stay and status, and a scan records it. */
	public void processStockroomActionForUniqueItem(long uniqueItemID, long stayID, long statusID) throws ServerArchipelException {
		// Stay and status are updated before the item is loaded, so the scan records the new
		// state. The scan is written with transaction type 0.
		pdUniqueItem.updateStayAndStatusForUniqueItem(uniqueItemID, stayID, statusID);
		UniqueItem uniqueItem = uniqueItemLoadService.getUniqueItem(uniqueItemID);
		Scan scan = uniqueItem.makeScan(getSession().toUserSession(), TRANSACTIONTYPE_CANCELLED);
		scan.setScanTimestamp(PDRowSupport.now());
		pdScan.create(scan);
	}

	/**
	 * Registers the item for shipping on the work order: it must match a line of the order still
	 * to be shipped at this workstation. Returns the work order line.
	 */
	public long processStockroomShippingScan(UniqueItem uniqueItem, Workstation workstation, long workOrderID) throws ServerArchipelException {
		WorkOrderLine line = pdWorkOrderLine.getWorkOrderLineForStockroomShippingScan(workOrderID, uniqueItem.getProduct().getID(),
				uniqueItem.getSizeDefinition().getID(), workstation.getID());
		// Nothing is written when no open line matches.
		if (line == null) {
			throw new ScanException("The item " + uniqueItem.getPrimaryID() + " does not match an open line of the work order.");
		}
		BillingSql.update("insert into STOCKROOMSHIPPINGSCAN (WORKSTATION_ID, WORKORDERLINE_ID, UNIQUEITEM_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)",
				workstation.getID(), line.getID(), uniqueItem.getID(), sysUserID(), PDRowSupport.now());
		BillingSql.update("update UNIQUEITEMFIXEDINFO set ISSUEDBYWORKORDER_ID = ? where UNIQUEITEM_ID = ?", workOrderID, uniqueItem.getID());
		return line.getID();
	}

	/** Out-scans the items registered for shipping on the work order (still in stock). */
	public void registerOutscanForStockroomShippingScan(long workOrderID, long businessUnitID) throws ServerArchipelException {
		ScanProcedures procedures = getScanProcedures();
		for (String primaryID : pdUniqueItem.getAllUniqueItemsForOutscanStockroomShipping(workOrderID)) {
			UniqueItem uniqueItem = procedures.getUniqueItemByIDCode(businessUnitID, primaryID, false);
			// Primary IDs whose item is not found are skipped.
			if (uniqueItem != null) {
				procedures.processOutScan(uniqueItem, new ArrayList(), true, true, procedures.getTransactionTypeIdForOutscan(), -1);
			}
		}
	}

	/** Creates the delivery scans of the items out-scanned for their work orders on the delivery date. */
	public ArrayList generateDeliveryScanForOutScanWorkOrdersInBatch(ProxyCallbackProgressListener progress, ArrayList items, Date deliveryDate)
			throws ServerArchipelException {
		ArrayList deliveryScans = new ArrayList();
		ScanProcedures procedures = getScanProcedures();
		progress.setNoOfUnitsBar(items.size());
		for (Object item : items) {
			UniqueItem uniqueItem = (UniqueItem) item;
			// The item is put in the procedures' cache before its out-scan. Out-scans without a
			// delivery scan are not returned.
			procedures.addUI(uniqueItem);
			DeliveryScan deliveryScan = procedures.processOutScan(uniqueItem, new ArrayList(), true, true, procedures.getTransactionTypeIdForOutscan(),
					null, -1, -1L, deliveryDate, -1L, null, 0d, -1L);
			if (deliveryScan != null) {
				deliveryScans.add(deliveryScan);
			}
			progress.incrementBar();
		}
		return deliveryScans;
	}

	public ArrayList generateDeliveryScanForOutScanWorkOrdersInBatch(ProxyCallbackProgressListenerWithLogger progress, ArrayList items,
			Date deliveryDate) throws ServerArchipelException {
		// The cast selects the overload above, and the progress is counted there.
		return generateDeliveryScanForOutScanWorkOrdersInBatch((ProxyCallbackProgressListener) progress, items, deliveryDate);
	}

	// ------------------------------------------------------------------ delivery notes

	/** The item of the ID code for a delivery note; it must belong to the customer (or its debtor / master account as configured). */
	public UniqueItemScanInfo validateDeliveryNote_UniqueItemWithinTrans(String idCode, long customerID, long debtorID, long masterAccountID,
			int customerRelatedTo, long packingNoteID, int scanType) throws ServerArchipelException {
		UniqueItemScanInfo info = getScanProcedures().getUniqueItemInfoForScan(idCode, scanType, -1L, customerID);
		// Without a customer (0 or less), or when the item's customer is the one on the note, the
		// item is accepted without further checks.
		if (info == null || customerID <= 0 || info.getCustomerID() == customerID) {
			return info;
		}
		boolean related = false;
		// 1 links via the debtor and 2 via the master account. Any other value, or a missing ID,
		// refuses the item.
		if (customerRelatedTo == 1 && debtorID > 0) {
			related = BillingSql.exists("select 1 from CUSTOMER where CUSTOMER_ID = ? and DEBTOR_ID = ?", info.getCustomerID(), debtorID);
		} else if (customerRelatedTo == 2 && masterAccountID > 0) {
			related = BillingSql.exists("select 1 from CUSTOMER where CUSTOMER_ID = ? and MASTERACCOUNT_ID = ?", info.getCustomerID(), masterAccountID);
		}
		if (!related) {
			throw new ScanException("The item " + idCode + " does not belong to the customer of delivery note " + packingNoteID + ".");
		}
		return info;
	}

	/**
	 * Checks the scanned item against the delivery note: [0] the item belongs to the customer, [1]
	 * the note has a line for its product and size (and finishing method when asked).
	 */
	public ArrayList<Boolean> validateDeliveryNote(UniqueItemScanInfo info, Customer customer, PackingNote packingNote, boolean useFinishingMethod)
			throws ServerArchipelException {
		ArrayList<Boolean> result = new ArrayList<>();
		// Index 0 is true without a customer, or when the item's customer or related customer is
		// the given one. Index 1 is true when the note has a matching line.
		result.add(customer == null || info.getCustomerID() == customer.getID() || info.getRelatedCustomerID() == customer.getID());
		result.add(BillingSql.exists("select 1 from PACKINGNOTELINE where PACKINGNOTE_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ?"
				+ (useFinishingMethod ? " and FINISHINGMETHOD_ID = ?" : " and ? = ?"), packingNote.getID(), info.getProductID(), info.getSizeID(),
				useFinishingMethod ? info.getFinishingMethodID() : 0L, useFinishingMethod ? null : 0L));
		return result;
	}

	/** All packing notes in the bulk packing note that the note with the number belongs to. */
	public List<PackingNote> findChildPackingNotesForBulkKnowingAChildPackingNoteInBulk(long childPackingNoteNumber) throws ServerArchipelException {
		// When the number occurs on several notes, rownum = 1 takes one bulk ID. A note outside a
		// bulk gives an empty list.
		List<Long> ids = BillingSql.list("select PN.PACKINGNOTE_ID from PACKINGNOTE PN where PN.BULKPACKINGNOTE_ID ="
				+ " (select C.BULKPACKINGNOTE_ID from PACKINGNOTE C where C.NOTENUMBER = ? and C.BULKPACKINGNOTE_ID is not null and rownum = 1)"
				+ " order by PN.NOTENUMBER", rs -> rs.getLong(1), childPackingNoteNumber);
		List<PackingNote> notes = new ArrayList<>();
		for (Long id : ids) {
			PackingNote note = new PackingNote(id);
			pdPackingNote.load(note);
			notes.add(note);
		}
		return notes;
	}

	/** The active stock deliveries of the route; when regenerated the requested quantities are built again from the packing notes. */
	public ArrayList generateActiveStockDelivery(long routeControlID, boolean regenerate) throws ServerArchipelException {
		// Zero quantities are removed last, after the requested quantities are rebuilt and the
		// lines added.
		if (regenerate) {
			pdActiveStockDelivery.updateQuantityRequested(routeControlID);
			pdActiveStockDelivery.addPackingNoteLinesToActiveStockDelivery(routeControlID);
			pdActiveStockDelivery.removeAllZeroQuantitiesPerRoute(routeControlID);
		}
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("routeControl.id", 1, Long.valueOf(routeControlID), 9);
		return pdActiveStockDelivery.getCollection(sc);
	}

	// ------------------------------------------------------------------ multiread

	/** Adds the container code to the sub batch; false when the batch holds it already. */
	public boolean createMultiReadScanBatchContentKnt(long multiReadScanBatchID, int subBatchNumber, String idCode) {
		try {
			// A code already in the batch is refused whatever its sub batch. Errors are only
			// logged and read as false.
			if (pdMultiReadScanBatchContents.alreadyExistsScanBatchContent(multiReadScanBatchID, idCode)) {
				return false;
			}
			pdMultiReadScanBatchContents.create(newBatchContents(multiReadScanBatchID, subBatchNumber, idCode));
			return true;
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "createMultiReadScanBatchContentKnt " + idCode);
			return false;
		}
	}

	/** Adds the bundle code read inside the container (its primary ID as secondary ID); false when the batch holds it already. */
	public boolean createMultiReadScanBatchContentsForNonVirtualBundles(long multiReadScanBatchID, int subBatchNumber, String idCode,
			String containerPrimaryID) throws ServerArchipelException {
		// Unlike the container variant, errors here reach the caller.
		if (pdMultiReadScanBatchContents.alreadyExistsScanBatchContent(multiReadScanBatchID, idCode)) {
			return false;
		}
		MultiReadScanBatchContents contents = newBatchContents(multiReadScanBatchID, subBatchNumber, idCode);
		contents.setSecondaryID(containerPrimaryID);
		pdMultiReadScanBatchContents.create(contents);
		return true;
	}

	/** Adds the code of a virtual bundle (an existing row becomes a real read). */
	public boolean createMultiReadScanBatchContentsForVirtualBundles(long multiReadScanBatchID, int subBatchNumber, String idCode)
			throws ServerArchipelException {
		try {
			pdMultiReadScanBatchContents.createOrUpdateContentsForVirtualBundles(newBatchContents(multiReadScanBatchID, subBatchNumber, idCode));
			return true;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		}
	}

	/** Adds an item read by a UHF concentrator (no operator) with its read time. */
	public void createMultiReadScanBatchUnattended(long multiReadScanBatchID, int subBatchNumber, UniqueItemDTO item) {
		try {
			// An item already in the batch is ignored, keeping its first read time.
			if (!pdMultiReadScanBatchContents.alreadyExistsScanBatchContent(multiReadScanBatchID, item.getIdCode())) {
				MultiReadScanBatchContents contents = newBatchContents(multiReadScanBatchID, subBatchNumber, item.getIdCode());
				contents.setLastScanTimestamp(item.getTimestampObj());
				pdMultiReadScanBatchContents.create(contents);
			}
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "createMultiReadScanBatchUnattended " + item.getIdCode());
		}
	}

	private static MultiReadScanBatchContents newBatchContents(long multiReadScanBatchID, int subBatchNumber, String idCode) {
		MultiReadScanBatchContents contents = new MultiReadScanBatchContents();
		contents.setMultiReadScanBatch(new MultiReadScanBatch(multiReadScanBatchID));
		contents.setSubBatchNumber(subBatchNumber);
		contents.setIDCode(idCode);
		return contents;
	}

	/**
	 * The results of the in-scan procedure stay on the batch contents (read by the screens); the
	 * result object only carries the procedure's code, which the caller sets.
	 */
	public MultireadProcedureResultDTO extractMultireadInscanProcedureResults(long multireadScanBatchID, int subBatchNumber) {
		logger.debug("multiread in-scan procedure done for batch " + multireadScanBatchID + " sub batch " + subBatchNumber);
		return new MultireadProcedureResultDTO();
	}

	public int doStackCheckAfterPackingNoteError(long multiReadScanBatchID, int stackSize, long packingNoteID) throws ServerArchipelException {
		return pdMultiReadScanBatch.doStackCheckAfterPackingNoteError(multiReadScanBatchID, stackSize, packingNoteID);
	}

	// ------------------------------------------------------------------ wearer budget

	/**
	 * The garment budget value of the product list line when the wearer's budget applies; the
	 * wearer must have enough budget left for the quantity. -1 when no budget applies.
	 */
	public int validateWearerGarmentBudget(long wearerEmploymentID, long customerID, long plpcID, int quantity) throws ServerArchipelException {
		// -1 means no budget check: the module is missing, or the customer has no garment budget.
		if (!systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERGARMENTSBUDGET)) {
			return -1;
		}
		Customer customer = pdCustomer.getCustomerMinimalInfo(customerID);
		if (customer == null || !customer.isWearerGarmentsBudget()) {
			return -1;
		}
		int value = (int) BillingSql.longValue("select WEARERGARMENTSBUDGETVALUE from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", plpcID);
		Date today = Date.valueOf(LocalDate.now());
		// budget, used, reserved and adjustment of the wearer
		long[] budget = pdWearerEmployment.getWearerActualBudget(wearerEmploymentID, today, today);
		// The wearer has budget + adjustment - used - reserved left. For example, 500 + 50 - 300 -
		// 100 = 150 is left, and a value of 40 for 4 pieces needs 160, so the issue is refused.
		// The product is taken in long so value * quantity cannot overflow int. A value of 0 or
		// less is never checked and is returned as it is.
		if (value > 0 && budget != null && budget[0] + budget[3] - budget[1] - budget[2] < (long) value * quantity) {
			throw new ScanException("The garment budget of the wearer is not sufficient for this issue.");
		}
		return value;
	}

	// ------------------------------------------------------------------ variable services, repairs

	private PDRepairType pdRepairType;
	private PDRepairHistory pdRepairHistory;

	/** Repair history charge status: 0 charged (variable services and a charging reason), else 1 free. */
	public int computeRepairHistoryStatus(int variableServices, ReasonCode reasonCode) {
		// Without variable services (0) the repair is always free (1). With them it is charged (0)
		// unless a reason code is given that does not charge modifications.
		return variableServices != 0 && (reasonCode == null || reasonCode.isChargeModification()) ? 0 : 1;
	}

	/**
	 * Records the variable services of a return to stock (repair types default for 1) or a rag
	 * (default for 2) of the out-of-circulation record as repair history.
	 */
	public void createRepairHistoryForVariableServices(boolean forRag, OutOfCirculationHistory history, boolean customerOwned)
			throws ServerArchipelException {
		// Returns to stock use repair types with default 1 and rags those with default 2. Each
		// matching type gets one history row of quantity 1 with the type's default minutes.
		int defaultFor = forRag ? 2 : 1;
		Timestamp now = PDRowSupport.now();
		Date today = Date.valueOf(LocalDate.now());
		// A record without customer has no variable services, so all its rows are free.
		int variableServices = history.getCustomer() == null ? 0 : history.getCustomer().getVariableServices();
		for (RepairType repairType : pdRepairType.getAllRepairTypesDefaultFor()) {
			if (repairType.getDefaultFor() != defaultFor) {
				continue;
			}
			RepairHistory repairHistory = new RepairHistory();
			repairHistory.setRepairType(repairType);
			repairHistory.setCustomer(history.getCustomer());
			repairHistory.setDistributionPoint(history.getDistributionPoint());
			repairHistory.setWearerEmployment(history.getWearerEmployment());
			repairHistory.setProduct(history.getProduct());
			repairHistory.setUniqueItem(history.getUniqueItem());
			repairHistory.setPrimaryID(history.getPrimaryID());
			repairHistory.setRepairDate(now);
			repairHistory.setYear(ABSDateUtils.getYearNumber(today));
			repairHistory.setWeek(ABSDateUtils.getWeekNumber(today));
			repairHistory.setDay(ABSDateUtils.getDayOfMonth(today));
			repairHistory.setBusinessUnit(getSession().getCurrentBusinessUnit());
			repairHistory.setQuantity(1);
			repairHistory.setMinutes(repairType.getDefaultTime());
			repairHistory.setCustomerOwned(customerOwned);
			repairHistory.setStatus(computeRepairHistoryStatus(variableServices, history.getReasonCode()));
			pdRepairHistory.create(repairHistory);
		}
	}

	/** The emblem of returned non-unique items goes back to the non-unique stock of the stock room (not when ragged). */
	public void detachNonUniqueEmblem(EmblemTemplateLine emblem, ReturnToStockNonUIPO dto, RagReason ragReason) throws ServerArchipelException {
		// Nothing goes back for a rag, an emblem without product, or a dto without stock room.
		if (ragReason != null || emblem.getProduct() == null || dto.getStockroomID() <= 0) {
			return;
		}
		StockReservationPerGrade srg = stockRoomService.getStockReservationPerGrade(dto.getStockroomID(), emblem.getProduct().getID(),
				emblem.getSizeDefinition() == null ? -1 : emblem.getSizeDefinition().getID(), -1, false, -1);
		if (srg != null) {
			// For example, 2 per garment for 5 returned items gives 10. 0 per garment counts as 1.
			long quantity = (long) Math.max(1, emblem.getQtyPerGarment()) * dto.getQuantity();
			stockRoomService.createOrStoreStockQuantityNonUnique(srg.getID(), 0, quantity, true);
		}
	}

	// ------------------------------------------------------------------ batch job, routes


	/** Creates (ID -1) or reactivates the batch job content of the department for the outscan sort batch, with its process list. */
	public void createBatchJobContentAndCplFromOutscanSortBatch(BatchJobContent batchJobContent, long departmentID, Date plannedDeliveryDate)
			throws ServerArchipelException {
		getScanProcedures().createBatchJobContentAndCplFromOutscanPool(batchJobContent, departmentID, plannedDeliveryDate);
	}

	/** The delivery date with the route of the item's distribution point in the cleanroom batch; null when the batch has none. */
	public Map<Date, Long> getRouteAndDateForUniqueItemOutscan(long cleanroomBatchID, UniqueItem uniqueItem) throws ServerArchipelException {
		// The earliest delivery date wins. The route is the delivery route, else the route, else
		// -1, and the map holds one entry. first returns null when no row matches.
		return BillingSql.first("select DELIVERYDATE, coalesce(DELIVERYROUTE_ID, ROUTE_ID, -1) from CLEANROOMBATCHCUSTOMER where CLEANROOMBATCH_ID = ?"
				+ " and DISTRIBUTIONPOINT_ID = ? and DELIVERYDATE is not null order by DELIVERYDATE", rs -> {
					Map<Date, Long> routeAndDate = new HashMap<>();
					routeAndDate.put(rs.getDate(1), rs.getLong(2));
					return routeAndDate;
				}, cleanroomBatchID, uniqueItem.getDistributionPointID());
	}

	public List<WorkOrderLine> getAllWorkOrderLineForIssueSDO(SelectionCriteria sc) throws ServerArchipelException {
		return pdWorkOrderLine.getCollection(sc);
	}

	public StockRoom getDefaultStockroomBasedOnPriority() throws ServerArchipelException {
		return stockRoomService.getStockRoomHighestPriority();
	}
	// ------------------------------------------------------------------ stock transfers

	/** Whether the item is on the stock transfer (received = accepted, or still to receive). */
	public boolean isCreatedStockTransferUniqueItem(long stockTransferHeaderID, String idCode, boolean accepted) throws ServerArchipelException {
		return BillingSql.exists("select 1 from STOCKTRANSFERUNIQUEITEM where STOCKTRANSFERHEADER_ID = ? and PRIMARYID = ? and ACCEPTED = ?",
				stockTransferHeaderID, idCode, accepted);
	}

	/** The scanned code must be on the transfer and not received yet; the outcome goes on the contents. */
	public void validateIDCodeForTransferStock(long stockTransferHeaderID, String primaryID, MultiReadDirectIssuePoolBatchContents contents)
			throws ServerArchipelException {
		contents.setIDCode(primaryID);
		// An already received code is reported first, then a code not on the transfer.
		if (isCreatedStockTransferUniqueItem(stockTransferHeaderID, primaryID, true)) {
			contents.setValidatedOK(false);
			contents.setErrorMessage("msgIDCodeAlreadyReceived");
		} else if (!isCreatedStockTransferUniqueItem(stockTransferHeaderID, primaryID, false)) {
			contents.setValidatedOK(false);
			contents.setErrorMessage("msgIDCodeNotOnStockTransfer");
		} else {
			contents.setValidatedOK(true);
		}
	}

	/**
	 * A code received into stock must not belong to a living item of the business unit and must
	 * lie in an ID range of the business unit (or a range the server does not generate in).
	 */
	public void validateIDCodeForReceiveItemsInStock(long stockRoomID, long businessUnitID, String primaryID,
			MultiReadDirectIssuePoolBatchContents contents, ArrayList<UniqueItem> existingItems) throws ServerArchipelException {
		contents.setIDCode(primaryID);
		// Only a living item of the same business unit refuses the code, and items of other
		// business units do not. A null list skips this check.
		if (existingItems != null) {
			for (UniqueItem item : existingItems) {
				if (item.getBusinessUnit() != null && item.getBusinessUnit().getID() == businessUnitID) {
					contents.setValidatedOK(false);
					contents.setErrorMessage("msgIDCodeAlreadyExists");
					return;
				}
			}
		}
		// The code must lie in a unique item range of the business unit or in a range the server
		// does not generate in.
		if (pdUniqueIdConfiguration.getMatchedConfigurationForIDCode(businessUnitID, PACKAGETYPE_UNIQUEITEM, primaryID) == null
				&& !pdUniqueIdConfiguration.hasMatchingNonGenerateIDCodeRangeConfiguration(primaryID, true)) {
			contents.setValidatedOK(false);
			contents.setErrorMessage("msgIDCodeNotInRange");
			return;
		}
		contents.setValidatedOK(true);
		logger.debug("code " + primaryID + " can be received in stock room " + stockRoomID);
	}

	/** The item must be in stock, of the product and size of the work order line and (if customer owned) of the customer. */
	public MultiReadDirectIssuePoolBatchContents validateUniqueItemForIssueFromStock(long workOrderLineID, long workOrderID, String idCode,
			UniqueItem uniqueItem, Customer customer) throws ServerArchipelException {
		MultiReadDirectIssuePoolBatchContents contents = new MultiReadDirectIssuePoolBatchContents();
		contents.setIDCode(idCode);
		contents.setValidatedOK(false);
		if (uniqueItem == null) {
			contents.setErrorMessage("msgIDCodeNotFound");
			return contents;
		}
		long inStock = appServerCache.getStayID(1, 10, getSession().getLocale());
		WorkOrderLine line = new WorkOrderLine(workOrderLineID);
		pdWorkOrderLine.loadInfo(line);
		// The checks run in order and the first failure gives the message. The stay must be the
		// one the cache returns for (1, 10).
		if (uniqueItem.getStay() == null || uniqueItem.getStay().getID() != inStock) {
			contents.setErrorMessage("msgItemNotInStock");
		} else if (line.getProduct() != null && uniqueItem.getProduct().getID() != line.getProduct().getID()
				|| line.getSizeDefinition() != null && uniqueItem.getSizeDefinition().getID() != line.getSizeDefinition().getID()) {
			contents.setErrorMessage("msgItemDoesNotMatchWorkOrderLine");
		} else if (uniqueItem.isCustomerOwned() && customer != null && uniqueItem.getRelatedCustomer() != null
				&& uniqueItem.getRelatedCustomer().getID() != customer.getID()) {
			contents.setErrorMessage("msgItemOwnedByOtherCustomer");
		} else {
			contents.setValidatedOK(true);
		}
		logger.debug("issue from stock of " + idCode + " on work order " + workOrderID + ": " + contents.isValidatedOK());
		return contents;
	}

	// ------------------------------------------------------------------ stock bookings of issues

	/** Stock transaction type of an issue from stock without work order. */
	private long issueTransactionType() {
		return getScanProcedures().getTransactionTypeID(false, true, "10");
	}

	public void updateNonUniqueStockNoWO(List reservations, boolean customerOwned, long reasonCodeID, boolean isSales) throws ServerArchipelException {
		updateNonUniqueStockNoWO(reservations, customerOwned, reasonCodeID, isSales, null);
	}

	/**
	 * Takes the reserved non-unique quantities of the reservations out of stock and books the stock
	 * transactions (remark: sales issue and wearer inventory when given).
	 */
	public void updateNonUniqueStockNoWO(List reservations, boolean customerOwned, long reasonCodeID, boolean isSales, WearerInventory wearerInventory)
			throws ServerArchipelException {
		// A null list books nothing.
		if (reservations == null) {
			return;
		}
		Date today = Date.valueOf(LocalDate.now());
		// For example, a sales issue of customer-owned stock for inventory 42 gets the remark
		// "sales issue customer owned wearer inventory 42".
		String remark = (isSales ? "sales issue" : "issue") + (customerOwned ? " customer owned" : "")
				+ (wearerInventory != null ? " wearer inventory " + wearerInventory.getID() : "");
		for (Object o : reservations) {
			StockReservationPerGrade srg = (StockReservationPerGrade) o;
			long quantity = srg.getQtyNonUniqueReserved();
			// Reservations without a reserved quantity are skipped. The quantity is booked
			// negative, as taken out of stock, on the first location or 0.
			if (quantity <= 0) {
				continue;
			}
			long locationID = srg.getFirstLocation() == null ? 0 : srg.getFirstLocation().getID();
			stockRoomService.createOrStoreStockQuantityNonUnique(srg.getID(), locationID, -quantity, true);
			stockRoomService.createOrStoreStockTransaction(srg.getID(), reasonCodeID, -quantity, false, issueTransactionType(), false, today,
					PDRowSupport.now(), locationID, -1L, -1L, remark);
		}
	}

	/** The unique item left its stock location: the unique quantity of the stock it came from goes down by one. */
	public void updateUniqueStockNoWO(UniqueItemNonPool uniqueItem, SizeDefinition unfinishedSize, boolean fromModifiedStock, long oldQualityGradeID,
			boolean oldCustomerOwned, Customer oldCustomerRelated, long reasonCodeID, Product oldProduct, boolean isSales)
			throws ServerArchipelException {
		StockRoomLocation location = uniqueItem.getUniqueItemFixedInfo() == null ? null : uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation();
		// An item without a stock location books nothing.
		if (location == null || location.getID() <= 0) {
			return;
		}
		long stockRoomID = BillingSql.longValue("select STOCKROOM_ID from STOCKROOMLOCATION where STOCKROOMLOCATION_ID = ?", location.getID());
		// The stock looked up is the one the item came from: the old product and unfinished size
		// when given, with the old grade, ownership and customer.
		Product product = oldProduct != null ? oldProduct : uniqueItem.getProduct();
		SizeDefinition size = unfinishedSize != null ? unfinishedSize : uniqueItem.getSizeDefinition();
		StockReservationPerGrade srg = stockRoomService.getStockReservationPerGrade(stockRoomID, product.getID(), size.getID(),
				oldCustomerRelated == null ? -1 : oldCustomerRelated.getID(), oldCustomerOwned, oldQualityGradeID);
		if (srg == null) {
			return;
		}
		// Exactly one unit leaves the location, and the last flag is false for stock that came
		// from modified stock.
		stockRoomService.createOrStoreStockQuantity(srg.getID(), location.getID(), -1, !fromModifiedStock);
		stockRoomService.createOrStoreStockTransaction(srg.getID(), reasonCodeID, -1, true, issueTransactionType(), false, Date.valueOf(LocalDate.now()),
				PDRowSupport.now(), location.getID(), -1L, -1L, isSales ? "sales issue " + uniqueItem.getPrimaryID() : uniqueItem.getPrimaryID());
	}

	/** The stock of the item as it was is corrected to the item as it is now (product, size, grade...). */
	public void updateStockWhenChangingUniqueItem(UniqueItemNonPool uniqueItem, UniqueItemNonPool oldUniqueItem) throws ServerArchipelException {
		stockRoomService.updateStockInfoForUniqueItem(oldUniqueItem, uniqueItem, issueTransactionType(), null, false);
	}

	/**
	 * Items received from a purchase order are issued at once: the line's purchase order line gets
	 * the received quantity and the receipt is booked on the stock of the requested grade.
	 */
	public void updateStockAndPurchaseOrderInfo(boolean received, WorkOrderLine workOrderLine, int quantity, long requestedQualityGradeID)
			throws ServerArchipelException {
		long purchaseOrderLineID = workOrderLine.getPurchaseOrderLine().getID();
		BillingSql.update("update PURCHASEORDERLINE set QUANTITYRECEIVED = QUANTITYRECEIVED + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PURCHASEORDERLINE_ID = ?",
				received ? quantity : -quantity, sysUserID(), PDRowSupport.now(), purchaseOrderLineID);
		long stockRoomID = workOrderLine.getWorkOrder() == null || workOrderLine.getWorkOrder().getProcessingStockRoom() == null ? -1
				: workOrderLine.getWorkOrder().getProcessingStockRoom().getID();
		// Stock is only booked when the work order has a processing stock room. The stock
		// transaction carries quantity 0 and the purchase order transaction carries the quantity.
		if (stockRoomID > 0) {
			StockReservationPerGrade srg = stockRoomService.findStockReservationPerGrade(stockRoomID, workOrderLine.getProduct().getID(),
					workOrderLine.getSizeDefinition().getID(), requestedQualityGradeID, true);
			if (srg != null) {
				long transactionID = stockRoomService.createOrStoreStockTransaction(srg.getID(),
						workOrderLine.getReasonCode() == null ? -1 : workOrderLine.getReasonCode().getID(), 0, false, issueTransactionType(), true);
				stockRoomService.createOrStorePurchaseOrderStockTransaction(transactionID, purchaseOrderLineID, quantity, null);
			}
		}
	}

	/**
	 * The buy-out (MBYO) rows of the items of the inventory the work order line replaces, not yet
	 * invoiced, are charged from the request date of the work order on.
	 */
	public void updateMbyoChargeAfterDate(long workOrderID, WorkOrderLine workOrderLine) throws ServerArchipelException {
		// The charge starts at the work order's request date, else today. Invoiced rows are not
		// changed.
		Date requestDate = workOrderLine.getWorkOrder() != null && workOrderLine.getWorkOrder().getRequestDate() != null
				? new Date(workOrderLine.getWorkOrder().getRequestDate().getTime()) : Date.valueOf(LocalDate.now());
		BillingSql.update("update UNIQUEITEMMBYO set CHARGEAFTERDATE = ?, TIMESTAMP = ? where INVOICELINE_ID is null and UNIQUEITEM_LINK_ID in"
				+ " (select UINP.UNIQUEITEM_ID from UNIQUEITEMNONPOOL UINP, WORKORDERLINE WOL where WOL.WORKORDERLINE_ID = ? and WOL.WORKORDER_ID = ?"
				+ " and UINP.WEARERINVENTORY_ID = WOL.OLDWEARERINVENTORY_ID)", requestDate, PDRowSupport.now(), workOrderLine.getID(), workOrderID);
	}

	// ------------------------------------------------------------------ issues

	/**
	 * Direct issue of non-pool items to a wearer inventory: the issue from stock with the items
	 * created directly (fromUniqueStock only for a substitution taken from stock).
	 *
	 * @param quantityDirect a quantity issued directly that overrides quantity when positive
	 */
	public ArrayList issueNonPoolItemDirect(int quantityDirect, Date deliveryDate, long routeID, long wearerInventoryID, long processBusinessUnitID,
			boolean issueUnique, long reasonCodeID, long reqQualityGradeID, long qualityGradeID, int startRentFrom, Date startDateFullRent,
			Date endDateFullRent, Date flagStartDate, boolean itemFreeOfCharge, boolean itemWillBeSold, boolean customerRelated, boolean outscanDelivery,
			String idCode, int quantity, List modifications, List emblems, long codeLabelLayoutID, long nameLabelLayoutID, boolean issueAsLeaseItem,
			double replacementPrice, boolean putMissingFlag, Date missingFlagDate, String missingFlagRemark, SubstituteProduct substProduct,
			SubstituteSize substSize, List reservations, List uiFlagMissingModifications, long wearerEmploymentID, long customerID, long plpcID,
			String secondaryIDCode, long stopID, DTONumber2 dtoPhaseInQty) throws ServerArchipelException {
		return getBean(ScanMgr.class).issueNonPoolItemFromStock(ABSDateUtils.fromDateToLong(deliveryDate), routeID, wearerInventoryID,
				processBusinessUnitID, issueUnique, reasonCodeID, reqQualityGradeID, qualityGradeID, startRentFrom,
				ABSDateUtils.fromDateToLong(startDateFullRent), ABSDateUtils.fromDateToLong(endDateFullRent), ABSDateUtils.fromDateToLong(flagStartDate),
				itemFreeOfCharge, itemWillBeSold, customerRelated, outscanDelivery, false, null, idCode, quantityDirect > 0 ? quantityDirect : quantity,
				modifications, emblems, codeLabelLayoutID, nameLabelLayoutID, reservations, issueAsLeaseItem, replacementPrice, putMissingFlag,
				ABSDateUtils.fromDateToLong(missingFlagDate), missingFlagRemark, substProduct, substSize, false, true, uiFlagMissingModifications,
				wearerEmploymentID, customerID, plpcID, stopID, dtoPhaseInQty, secondaryIDCode);
	}

	/**
	 * Issue of non-pool items on a work order line: done by the work order issue, taking the item
	 * scanned from unique stock when issued from stock.
	 */
	public ArrayList issueNonPoolItemFromStockWO(long ldeliveryDate, long routeID, long wearerInventoryID, long workOrderLineID, long workOrderID,
			long wearerEmploymentID, long processBusinessUnitID, boolean issueUnique, long reasonCodeID, long reqQualityGradeID, long qualityGradeID,
			int startRentFrom, long lstartDateFullRent, long lendDateFullRent, long lflagStartDate, boolean itemFreeOfCharge, boolean itemWillBeSold,
			boolean customerRelated, boolean outscanDelivery, boolean fromUniqueStock, List typeOfStock, String idCode, int quantity, List modifications,
			List emblems, long codeLabelLayoutID, long nameLabelLayoutID, boolean calledFromReceiveItemsFromPO, boolean issueAsLeaseItem,
			double replacementPrice, boolean putMissingFlag, long lmissingFlagDate, String missingFlagRemark, SubstituteProduct substProduct,
			SubstituteSize substSize, List reservations, boolean updateUniqueItemsProductSize, boolean calledFromDirectIssue, int quantDirect,
			long uniqueItemToBeReplacedID, List uiFlagMissingModifications, int optionSelected, long pickListID, long pickListLineOriginID,
			DTONumber2 dtoPhaseInQty, String secondaryIDCode, long stopID, boolean isWorkOrderLineLinkedToPickList, long purchaseOrderLineID,
			PickListLine pickListLine, int reference, String referenceImmediateIssue) throws ServerArchipelException {
		// The issue counts as from stock when asked, or when a stock type and an ID code are both
		// given.
		boolean fromStock = fromUniqueStock || (typeOfStock != null && !typeOfStock.isEmpty() && idCode != null && !idCode.isEmpty());
		return getBean(ScanMgr.class).issueNonPoolItemDirectWO(ldeliveryDate, routeID, wearerInventoryID, workOrderLineID, workOrderID,
				wearerEmploymentID, processBusinessUnitID, issueUnique, reasonCodeID, reqQualityGradeID, qualityGradeID, startRentFrom, lstartDateFullRent,
				lendDateFullRent, lflagStartDate, itemFreeOfCharge, itemWillBeSold, customerRelated, outscanDelivery, idCode,
				quantDirect > 0 ? quantDirect : quantity, modifications, emblems, codeLabelLayoutID, nameLabelLayoutID, calledFromReceiveItemsFromPO,
				issueAsLeaseItem, replacementPrice, putMissingFlag, lmissingFlagDate, missingFlagRemark, substProduct, substSize, reservations, fromStock,
				uniqueItemToBeReplacedID, uiFlagMissingModifications, optionSelected, pickListID, pickListLineOriginID, secondaryIDCode, stopID,
				dtoPhaseInQty, referenceImmediateIssue);
	}

	/**
	 * Issues pool items: per unit one item (the given code, or a generated one when several are
	 * issued without code) through the scan procedures.
	 *
	 * @param printLabels false when issued from a multiread (no labels printed)
	 */
	public ArrayList issuePoolItem(boolean printLabels, boolean isUniqueItem, boolean isDirectIssue, boolean isGenerate, int quantity, long workOrderID,
			long workOrderLineID, long customerID, long productID, long sizeDefID, long finMethodID, long reasonCodeID, long requestedQualityGradeID,
			long issuedQualityGradeID, String primaryID, long codeLabelLayoutID, ArrayList emblemTemplateLines, long lendDateFullRent,
			boolean isCustomerOwnedStock, boolean isCustomerRelatedStock, long uniqueItemID, boolean calledFromReceiveItemsFromPO,
			boolean issueAsLeaseItem, double replacementPrice, boolean putMissingFlag, long lmissingFlagDate, String missingFlagRemark,
			boolean itemWillBeSold, ArrayList reservations, int quantDirect, boolean fromUniqueStock, WorkOrder workOrder, WorkOrderLine workOrderLine,
			long pickListID, long pickListLineOriginID, boolean isWorkOrderLineLinkedToPickList, PickListLine pickListLine, int reference,
			long purchaseOrderLineID, String secondaryID, String referenceImmediateIssue, long[] fabricCharges) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		WorkOrderLine line = workOrderLine;
		if (line == null && workOrderLineID > 0) {
			line = new WorkOrderLine(workOrderLineID);
			pdWorkOrderLine.loadInfo(line);
		}
		PurchaseOrderLine purchaseOrderLine = purchaseOrderLineID > 0 ? new PurchaseOrderLine(purchaseOrderLineID) : null;
		// The code label printer is looked up only when labels are printed, and -1 is passed
		// otherwise.
		long codeLabelPrinterID = printLabels && codeLabelLayoutID > 0 ? getConfiguredLabelPrinterID(codeLabelLayoutID) : -1;
		boolean withCode = primaryID != null && !primaryID.isEmpty();
		// Only a unique item issued without a code and without an item ID is issued per unit,
		// taking quantDirect when positive, else quantity, and at least 1. For example, quantity 3
		// with isGenerate gives three generated codes and quantity 0 gives one item. Every other
		// case issues exactly one item.
		int units = !isUniqueItem || withCode || uniqueItemID > 0 ? 1 : Math.max(1, quantDirect > 0 ? quantDirect : quantity);
		try {
			for (int i = 0; i < units; i++) {
				// Without a code and without generation, primaryID (null or empty) is passed for
				// every unit.
				String code = withCode ? primaryID : isGenerate ? generateIdCode(PACKAGETYPE_UNIQUEITEM) : primaryID;
				ArrayList issued = getScanProcedures().issuePoolItem(isDirectIssue, workOrderID, customerID, productID, sizeDefID, finMethodID,
						reasonCodeID, requestedQualityGradeID, issuedQualityGradeID, code, codeLabelLayoutID, emblemTemplateLines,
						ABSDateUtils.fromLongToDate(lendDateFullRent), isCustomerOwnedStock, isCustomerRelatedStock, getSession().getCurrentBusinessUnit(),
						null, codeLabelPrinterID, uniqueItemID, calledFromReceiveItemsFromPO, purchaseOrderLine, issueAsLeaseItem, replacementPrice,
						putMissingFlag, ABSDateUtils.fromLongToDate(lmissingFlagDate), missingFlagRemark, line, null, itemWillBeSold, secondaryID,
						fabricCharges);
				if (issued != null) {
					result.addAll(issued);
				}
			}
		} catch (ServerArchipelException e) {
			throw e;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		if (line != null) {
			fillWorkOrderLine(line.getID(), units, false);
		}
		return result;
	}

	/**
	 * Fills the quantity on the work order line (completed once nothing is left open; a substitute
	 * counts as substituted too); returns the work order's status afterwards.
	 */
	private long fillWorkOrderLine(long workOrderLineID, int quantity, boolean substitute) throws ServerArchipelException {
		// The line is filled, and substitutes counted, before the work order's status is worked
		// out again from its lines.
		pdWorkOrderLine.updateQuantityFilledAndCompletionDate(workOrderLineID, quantity);
		if (substitute) {
			BillingSql.update("update WORKORDERLINE set QUANTITYSUBSTITUTE = QUANTITYSUBSTITUTE + ? where WORKORDERLINE_ID = ?", quantity, workOrderLineID);
		}
		long workOrderID = BillingSql.longValue("select WORKORDER_ID from WORKORDERLINE where WORKORDERLINE_ID = ?", workOrderLineID);
		return pdWorkOrder.updateWorkOrderStatus(workOrderID);
	}

	/**
	 * Takes the item (code) or the reserved quantity out of stock for the work order line: the
	 * unique item is marked as issued by the work order and scanned; returns the new status of the
	 * work order.
	 */
	private long issueFromStockOnWorkOrderLine(long workOrderLineID, long workOrderID, long reasonCodeID, String idCode, int quantity,
			boolean substitute, List reservations, boolean sales) throws ServerArchipelException {
		boolean unique = idCode != null && !idCode.isEmpty();
		if (unique) {
			// The item is looked up in the procedures' cache first, then in stock.
			UniqueItem uniqueItem = getScanProcedures().getCurrentUniqueItem(idCode);
			if (uniqueItem == null) {
				uniqueItem = (UniqueItem) getUniqueItemForIssue(idCode);
			}
			if (uniqueItem == null) {
				throw new ScanException("The ID code " + idCode + " is not known in stock.");
			}
			// Only non-pool items book their unique stock here.
			if (uniqueItem instanceof UniqueItemNonPool) {
				UniqueItemNonPool nonPool = (UniqueItemNonPool) uniqueItem;
				updateUniqueStockNoWO(nonPool, null, false, nonPool.getUniqueItemFixedInfo().getQualityGrade() == null ? -1
						: nonPool.getUniqueItemFixedInfo().getQualityGrade().getID(), nonPool.isCustomerOwned(), nonPool.getRelatedCustomer(), reasonCodeID,
						null, sales);
			}
			BillingSql.update("update UNIQUEITEMFIXEDINFO set ISSUEDBYWORKORDER_ID = ? where UNIQUEITEM_ID = ?", workOrderID, uniqueItem.getID());
			Scan scan = uniqueItem.makeScan(getSession().toUserSession(), getScanProcedures().getTransactionTypeID(false, false,
					uniqueItem.getStatus() == null ? "10" : uniqueItem.getStatus().getCode()));
			scan.setScanTimestamp(PDRowSupport.now());
			pdScan.create(scan);
		} else {
			updateNonUniqueStockNoWO(reservations, false, reasonCodeID, sales);
		}
		// A unique issue always fills 1, whatever the quantity.
		return fillWorkOrderLine(workOrderLineID, unique ? 1 : quantity, substitute);
	}

	public long issueStockDelivery(long workOrderLineID, long workOrderID, long reasonCodeID, long qualityGradeID, String idCode, int quantity,
			boolean calledFromReceiveItemsFromPO, SubstituteProduct substProduct, ArrayList reservations, boolean isGeneratedQty, long pickListID,
			long pickListLineOriginID, PickListLine pickListLine, int reference, String referenceImmediateIssue) throws ServerArchipelException {
		return issueStockDelivery(workOrderLineID, workOrderID, reasonCodeID, qualityGradeID, idCode, quantity, calledFromReceiveItemsFromPO,
				substProduct, reservations, isGeneratedQty, pickListID, pickListLineOriginID, pickListLine, reference, referenceImmediateIssue, false);
	}

	/** Issue on a stock delivery order (to another stock room); returns the work order's new status. */
	public long issueStockDelivery(long workOrderLineID, long workOrderID, long reasonCodeID, long qualityGradeID, String idCode, int quantity,
			boolean calledFromReceiveItemsFromPO, SubstituteProduct substProduct, ArrayList reservations, boolean isGeneratedQty, long pickListID,
			long pickListLineOriginID, PickListLine pickListLine, int reference, String referenceImmediateIssue, boolean issueFromBackOrders)
			throws ServerArchipelException {
		logger.debug("stock delivery issue on work order " + workOrderID + (issueFromBackOrders ? " from back orders" : "")
				+ (referenceImmediateIssue != null ? " reference " + referenceImmediateIssue : ""));
		return issueFromStockOnWorkOrderLine(workOrderLineID, workOrderID, reasonCodeID, idCode, quantity, substProduct != null, reservations, false);
	}

	/** Issue of a sales item on the work order line; a sold unique item is ragged with the sales rag reason. Returns the work order's new status. */
	public long issueSalesItem(long workOrderLineID, long processBusinessUnitID, String idCode, int quantity, long ragReasonID, List reservations,
			List emblems, boolean putMissingFlag, long missingFlagDate, String missingFlagRemark, boolean calledFromReceiveItemsFromPO,
			int quantityDirect, long pickListID, long pickListLineOriginID, long purchaseOrderLineID, String referenceImmediateIssue)
			throws ServerArchipelException {
		long workOrderID = BillingSql.longValue("select WORKORDER_ID from WORKORDERLINE where WORKORDERLINE_ID = ?", workOrderLineID);
		// A line without reason code books with -1.
		long reasonCodeID = BillingSql.longValue("select nvl(REASONCODE_ID, -1) from WORKORDERLINE where WORKORDERLINE_ID = ?", workOrderLineID);
		long status = issueFromStockOnWorkOrderLine(workOrderLineID, workOrderID, reasonCodeID, idCode, quantityDirect > 0 ? quantityDirect : quantity,
				false, reservations, true);
		// A sold unique item is ragged as another item (type 4) after the issue, and is looked up
		// again for that.
		if (idCode != null && !idCode.isEmpty() && ragReasonID > 0) {
			UniqueItem sold = getScanProcedures().getCurrentUniqueItem(idCode);
			if (sold == null) {
				sold = (UniqueItem) getUniqueItemForIssue(idCode);
			}
			ReturnToStockUIPO dto = fillReturnToStockUiPo(null, 0, 0d, false, sold, sold.getSizeDefinition(),
					sold.getUniqueItemFixedInfo() == null ? null : sold.getUniqueItemFixedInfo().getQualityGrade());
			dto.setTransactionType(4);
			ragUniqueItemOnTrans(dto, new RagReason(ragReasonID));
		}
		return status;
	}

	/**
	 * Push order: the scanned items are shipped to the target business unit of the order. Per
	 * product, size and grade the order gets (or extends) a line; each item is put on the stock
	 * transfer to be received there and leaves its stock.
	 */
	public void issuePushOrderProcessing(List scannedItems, WorkOrder workOrder, StockTransferHeader stockTransferHeader, boolean complete)
			throws ServerArchipelException {
		// A LinkedHashMap keeps the groups in the order their first item was scanned. Every code
		// is resolved here before anything is written, so one unknown code aborts the whole push
		// order with nothing booked.
		Map<String, List<UniqueItem>> groups = new LinkedHashMap<>();
		for (Object scanned : scannedItems) {
			UniqueItem item = scanned instanceof UniqueItem ? (UniqueItem) scanned : getScanProcedures().getCurrentUniqueItem(String.valueOf(scanned));
			if (item == null) {
				item = (UniqueItem) getUniqueItemForIssue(String.valueOf(scanned));
			}
			if (item == null) {
				throw new ScanException("The ID code " + scanned + " is not known in stock.");
			}
			long gradeID = item.getUniqueItemFixedInfo() == null || item.getUniqueItemFixedInfo().getQualityGrade() == null ? -1
					: item.getUniqueItemFixedInfo().getQualityGrade().getID();
			// The group key is product/size/grade/finishing method, with -1 for a missing grade or
			// method, e.g. "12/5/-1/3".
			String key = item.getProduct().getID() + "/" + item.getSizeDefinition().getID() + "/" + gradeID + "/"
					+ (item.getFinishingMethod() == null ? -1 : item.getFinishingMethod().getID());
			groups.computeIfAbsent(key, k -> new ArrayList<>()).add(item);
		}
		for (List<UniqueItem> items : groups.values()) {
			UniqueItem first = items.get(0);
			long gradeID = first.getUniqueItemFixedInfo() == null || first.getUniqueItemFixedInfo().getQualityGrade() == null ? -1
					: first.getUniqueItemFixedInfo().getQualityGrade().getID();
			pdWorkOrderLine.createOrUpdateWOLForPushOrder(workOrder, items.size(), first.getProduct().getID(), first.getSizeDefinition().getID(),
					first.getFinishingMethod() == null ? -1 : first.getFinishingMethod().getID(), gradeID, true, -1);
			long transferLineID = pdScan.getTableNextID("STOCKTRANSFERLINE");
			// The transfer line carries product, size and grade but no finishing method. Two
			// groups differing only in finishing method therefore give two transfer lines with the
			// same product, size and grade.
			BillingSql.update("insert into STOCKTRANSFERLINE (STOCKTRANSFERLINE_ID, STOCKTRANSFERHEADER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID,"
					+ " QUALITYGRADE_ID, QTYSHIPPED, QTYACCEPTED, QTYREJECTED, UNIQUELYCODED, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, 0, 0, 'Y', ?, ?)",
					transferLineID, stockTransferHeader.getID(), first.getProduct().getID(), first.getSizeDefinition().getID(), gradeID > 0 ? gradeID : null,
					items.size(), sysUserID(), PDRowSupport.now());
			for (UniqueItem item : items) {
				// ACCEPTED 'N' is what isCreatedStockTransferUniqueItem(..., false) looks for, so
				// the code counts as "to receive" until the receiving side accepts it.
				BillingSql.update("insert into STOCKTRANSFERUNIQUEITEM (STOCKTRANSFERUNIQUEITEM_ID, STOCKTRANSFERHEADER_ID, STOCKTRANSFERLINE_ID,"
						+ " UNIQUEITEM_LINK_ID, PRIMARYID, ACCEPTED, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, 'N', ?, ?)",
						pdScan.getTableNextID("STOCKTRANSFERUNIQUEITEM"), stockTransferHeader.getID(), transferLineID, item.getID(), item.getPrimaryID(),
						sysUserID(), PDRowSupport.now());
				BillingSql.update("update UNIQUEITEMFIXEDINFO set ISSUEDBYWORKORDER_ID = ? where UNIQUEITEM_ID = ?", workOrder.getID(), item.getID());
				if (item instanceof UniqueItemNonPool) {
					UniqueItemNonPool nonPool = (UniqueItemNonPool) item;
					updateUniqueStockNoWO(nonPool, null, false, gradeID, nonPool.isCustomerOwned(), nonPool.getRelatedCustomer(), -1, null, false);
				}
			}
		}
		if (complete) {
			pdWorkOrder.updateWorkOrderStatus(workOrder.getID());
		}
	}

	/**
	 * Moves the items of a wearer inventory to another customer / employment / inventory: each item
	 * is moved (with a move scan), the inventories' maximum quantities are adjusted, the source
	 * inventory closed, the items made customer owned and flagged as asked, and the pending work
	 * orders of the source inventory follow the items.
	 */
	public boolean moveUniqueItems(CallbackObject callback, ArrayList uniqueItems, long sourceWearerInventoryID, long destCustomerID,
			long destEmploymentID, long destFinMethodID, long destWearerInventoryID, boolean increaseDestMaxInventory,
			boolean decreaseSourceMaxInventory, boolean makeSourceInventoryInactive, boolean makeCustomerOwned, long reasonCodeID, long flagID,
			ArrayList pendingWorkorders) throws ServerArchipelException {
		ProxyCallbackProgressListener progress = new ProxyCallbackProgressListener(callback);
		progress.setNoOfUnitsBar(uniqueItems.size());
		Date today = Date.valueOf(LocalDate.now());
		ScanProcedures procedures = getScanProcedures();
		for (Object o : uniqueItems) {
			UniqueItem item = (UniqueItem) o;
			procedures.addUI(item);
			procedures.moveGarmentToAnotherCustomer(item.getID(), destCustomerID, false);
			BillingSql.update("update UNIQUEITEMNONPOOL set WEARERINVENTORY_ID = ?, WEAREREMPLOYMENT_ID = ?, ORIGINALWEARERINVENTORY_ID = ?, MOVEDDATE = ?,"
					+ " SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ?", destWearerInventoryID, destEmploymentID, sourceWearerInventoryID, today,
					sysUserID(), PDRowSupport.now(), item.getID());
			// Customer ownership is only set here, never cleared. The reason code is stored only
			// together with it.
			BillingSql.update("update UNIQUEITEM set FINISHINGMETHOD_ID = ?, CUSTOMEROWNED = case when ? = 'Y' then 'Y' else CUSTOMEROWNED end,"
					+ " SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ?", destFinMethodID, makeCustomerOwned, sysUserID(), PDRowSupport.now(),
					item.getID());
			if (makeCustomerOwned && reasonCodeID > 0) {
				BillingSql.update("update UNIQUEITEMFIXEDINFO set REASONCODE_ID = ? where UNIQUEITEM_ID = ?", reasonCodeID, item.getID());
			}
			// The flag is added only when missing, dated today.
			if (flagID > 0 && !pdUniqueItemFlag.existsFlagForUniqueItem(flagID, item.getID())) {
				pdUniqueItemFlag.addUniqueItemFlagRA(item.getID(), flagID, today, null);
			}
			progress.incrementBar();
		}
		// The inventory counts change by the number of items passed.
		int moved = uniqueItems.size();
		if (increaseDestMaxInventory) {
			BillingSql.update("update WEARERINVENTORY set MAXINVENTORY = MAXINVENTORY + ?, CIRCINVENTORY = CIRCINVENTORY + ?, TIMESTAMP = ? where WEARERINVENTORY_ID = ?",
					moved, moved, PDRowSupport.now(), destWearerInventoryID);
		} else {
			BillingSql.update("update WEARERINVENTORY set CIRCINVENTORY = CIRCINVENTORY + ?, TIMESTAMP = ? where WEARERINVENTORY_ID = ?", moved,
					PDRowSupport.now(), destWearerInventoryID);
		}
		// The placeholder count is the same in every variant, so one argument list serves all
		// four. "MAXINVENTORY + 0 * ?" takes up the unused count, and coalesce(null, DATEINACTIVE)
		// keeps the current date when the inventory stays active. greatest clamps at 0: with
		// CIRCINVENTORY 3 and 5 items moved, the result is 0, not -2.
		BillingSql.update("update WEARERINVENTORY set CIRCINVENTORY = greatest(CIRCINVENTORY - ?, 0)"
				+ (decreaseSourceMaxInventory ? ", MAXINVENTORY = greatest(MAXINVENTORY - ?, 0)" : ", MAXINVENTORY = MAXINVENTORY + 0 * ?")
				+ (makeSourceInventoryInactive ? ", DATEINACTIVE = ?" : ", DATEINACTIVE = coalesce(?, DATEINACTIVE)") + ", TIMESTAMP = ? where WEARERINVENTORY_ID = ?",
				moved, moved, makeSourceInventoryInactive ? today : null, PDRowSupport.now(), sourceWearerInventoryID);
		if (pendingWorkorders != null) {
			for (Object o : pendingWorkorders) {
				// A pending work order may come as an object or as a number (its ID).
				long workOrderID = o instanceof PersistentObject ? ((PersistentObject) o).getID() : ((Number) o).longValue();
				BillingSql.update("update WORKORDERLINE set OLDWEARERINVENTORY_ID = ?, TIMESTAMP = ? where WORKORDER_ID = ? and OLDWEARERINVENTORY_ID = ?",
						destWearerInventoryID, PDRowSupport.now(), workOrderID, sourceWearerInventoryID);
			}
		}
		// The result is always true; failures throw.
		return true;
	}

	/**
	 * Books the garments a Route Assistant scanned at the customer's site (each entry: ID code,
	 * device time) as picked up at the stop; an error is written to the log and the stop goes on.
	 *
	 * @return true when at least one garment was booked
	 */
	public boolean processOnSiteScans(RALogFile log, ArrayList soilScans, long stopID, String mobileDeviceCode, double raVersion) throws ServerArchipelException {
		ScanProcesses scanProcesses = getBean(ScanProcesses.class);
		// Each call uses a fresh, uninitialized process bean.
		scanProcesses.initialize(null);
		return scanProcesses.processOnSiteSoilScan(log, soilScans, stopID, mobileDeviceCode, raVersion);
	}

	/**
	 * Exports (and mails, by the plant's email settings) the list of the on-site scans of each
	 * stop: scan type 1 soil scans, 2 deliveries, 3 both.
	 */
	public void exportOnSiteScansPDFAndSendMail(RALogFile log, Map<Long, Integer> scanTypePerStop) throws ServerArchipelException {
		ScanProcesses scanProcesses = getBean(ScanProcesses.class);
		scanProcesses.initialize(null);
		Plant plant = getSession().getCurrentBusinessUnit().getPlant();
		for (Map.Entry<Long, Integer> entry : scanTypePerStop.entrySet()) {
			boolean exported = scanProcesses.onsiteScanListPDF(plant, entry.getKey(), entry.getValue());
			if (log != null) {
				// Log level 1 marks an exported list, 2 one that was not exported.
				log.write("On site scan list for stopID " + entry.getKey() + (exported ? " exported" : " not exported"), exported ? 1 : 2);
			}
		}
	}
}
