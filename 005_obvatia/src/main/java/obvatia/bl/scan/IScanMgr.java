/*
 * Declares the remote scanning operations the clients call. They cover packing-note out-scans,
 * clean-room box locations, bundles, ID code changes, stock corrections, multi-read batches,
 * garment batches, sort tubs, emblems and route returns. All but two methods declare
 * ServerArchipelException, and some also declare ScanException, so callers must handle both. Most
 * arguments are plain long ids rather than loaded objects, and many results are raw ArrayList
 * values whose element type the signature does not fix. Several operations come as overloads that
 * differ only by extra parameters.
 */
package obvatia.bl.scan;

import obvatia.bl.IGenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentBatch;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockTransferHeader;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.peripheralagent.LinkedWorkstationDTO;
import obvatia.bl.product.BundleProduct;
import obvatia.bl.product.Modification;
import obvatia.bl.scan.tubsorting.SortTub;
import obvatia.bl.scan.tubsorting.SortTubContentDetailsDTO;
import obvatia.bl.scan.tubsorting.SortTubContentUniqueItemInfoDTO;
import obvatia.bl.scan.tubsorting.SortTubDetailsDTO;
import obvatia.bl.scan.tubsorting.SortTubReleasedDetailsDTO;
import obvatia.bl.scan.tubsorting.SortTubResponseDTO;
import obvatia.bl.scan.tubsorting.SortingRule;
import obvatia.bl.scan.tubsorting.SortingRuleComponent;
import obvatia.bl.scan.tubsorting.UniqueItemTubSortingInfo;
import obvatia.callback.CallbackObject;
import obvatia.dto.delivery.DTODeliveryScan;
import obvatia.dto.multiread.MultiReadDTO;
import obvatia.dto.scan.DTOGeneralPoolStacksPerCustomerInfo;
import obvatia.dto.scan.DTOItemWithFlag;
import obvatia.dto.scan.DTOMissingUniqueItem;
import obvatia.dto.scan.DTOUniqueItemDuplicateIDs;
import obvatia.dto.scan.DTOUniqueItemReturnToStock;
import obvatia.dto.uhf.UniqueItemDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.scan.OutOfCirculationHistoryPerCustomer;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scan manager as seen by the clients; implemented by the application server's ScanMgr.
 */
public interface IScanMgr extends IGenericManager {

	/**
	 * Identifies the batch by its number string, as deleteEnhancedCleanroomBatchDeliveryScan and
	 * getlastScanForUniqueItemInCleanroomBatch also do, not by a batch id.
	 */
	void createCancelPackoutScan(UniqueItem uniqueItem, String batchNumber) throws ServerArchipelException;

	/**
	 * Takes and returns a UniqueItemScanInfo, so callers should use the returned object rather
	 * than assume the argument itself was filled in.
	 */
	UniqueItemScanInfo getRouteInfo(UniqueItemScanInfo uisi) throws ServerArchipelException;

	/**
	 * The three out-scan calls share one core argument list: item id, raw list of scan flags,
	 * accept decision, customer id, packing note line, status-changed marker and packing note id.
	 * The two clean-room variants add a CleanRoomBoxLocation and return a long. The third adds
	 * setPutUpType and returns print queues grouped under long keys.
	 */
	long processGarmentScanForCRBL(CleanRoomBoxLocation crbl, long uiID, ArrayList scanFlags, boolean accept, long customerID, PackingNoteLine pnl, boolean statusChanged, long pnID) throws ServerArchipelException, ScanException;

	long processOutScanOnDeliveryNoteForCRBLORPack(CleanRoomBoxLocation crbl, long uiID, ArrayList scanFlags, boolean accept, long customerID, PackingNoteLine pnl, boolean statusChanged, long pnID) throws ServerArchipelException, ScanException;

	HashMap<Long, ArrayList<PrintQueue>> processOutScanOnDeliveryNote(long uiID, ArrayList scanFlags, boolean accept, long customerID, PackingNoteLine pnl, boolean statusChanged, long pnID, boolean setPutUpType) throws ServerArchipelException, ScanException;

	/**
	 * Both dialog lookups take an int scan type and return a raw ArrayList, so callers must know
	 * and cast the element type.
	 */
	ArrayList getShowFlagsPerDialog(int scanType) throws ServerArchipelException;

	ArrayList getFlagSoundsForDialog(int scantype) throws ServerArchipelException;

	boolean isSecondaryIdCodeConfigured(int packageType, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Takes the item, the new code and two flags, isPrimary and isGenerate, and returns a String.
	 * changeIDCodeForDuplicate has the same shape without isPrimary.
	 */
	String changeIDCode(UniqueItem uniqueItem, String newIDCode, boolean isPrimary, boolean isGenerate) throws ServerArchipelException;

	/**
	 * Filters come in groups of a boolean all-marker followed by a min and max bound, for
	 * department, wearer, employment, function, product, finishing method and flag. Department and
	 * wearer bounds are longs, employment bounds are ints and the rest are strings. The result is
	 * a single long.
	 */
	long getReportParamsForLeaseBuyOutReport(long customerID, boolean all, long minDepartment, long maxDepartment, boolean all2, long minWearer, long maxWearer, boolean all3, int minEmp, int maxEmp, boolean bAllFunctions, String minFunction, String maxFunction, boolean bAllProducts, String minProductShort, String maxProductShort, boolean bAllFinishingMethods, String minFinishingMethod, String maxFinishingMethod, boolean allFlags, String minFlag, String maxFlag) throws ServerArchipelException;

	/**
	 * Takes a CallbackObject next to the work, the same parameter type moveUniqueItems and
	 * calculateUniqueItemsForReportMissingItems take; wearerinventories is a raw list.
	 */
	void buyOut(CallbackObject pl, ProductListPerCustomer plpc, ArrayList wearerinventories) throws ServerArchipelException;

	/**
	 * Checks a code against the item's current product, size, quality grade and location ids plus
	 * an int display kind, and reports the outcome as a CheckUniqueItemValue.
	 */
	CheckUniqueItemValue checkIDCodeForCorrectionUnique( String IDCode, long currentProductID, long currentSizeID, long currentQualityGradeID, int displKind, long currentLocationID) throws ServerArchipelException;

	/**
	 * Has no throws clause, unlike nearly every other method here, so an implementation cannot
	 * throw a checked exception from it.
	 */
	StockRoomLocation getCurrentStockRoomLocation();

	/**
	 * The item is named by a long id, while the corrected quantity is an int next to a
	 * StockQuantity and a stock boolean.
	 */
	void processStockCorrectionUnique(long id, boolean stock, ReasonCode reason, StockQuantity sq, int qty) throws ServerArchipelException;

	void ragUniqueItemFromStockCorrection(String idCode, RagReason ragReason, ReasonCode reason) throws ServerArchipelException;

	void processUniqueBundle(long uniqueItemID, ArrayList scanFlagIDs, boolean setout, int amountUniqueBundleItemLinks, long customerID) throws ServerArchipelException;

	/**
	 * createBundle returns one bundle code as a String. createBundles makes numberOfBundles at
	 * once for a product, size and finishing method, with per-page barcode and document counts,
	 * and returns a raw list.
	 */
	String createBundle(String bundleCode, boolean generateBundleCode, int bundleLenght) throws ServerArchipelException;

	/**
	 * Declared to return the general PersistentObject type, so callers must check and cast to the
	 * concrete bundle type.
	 */
	PersistentObject getUnfinishedBundle() throws ServerArchipelException;

	void setCurrentUniqueBundle(UniqueBundle ub) throws ServerArchipelException;

	ArrayList<BundleProduct> getAllBundleProducts(long customerID, long prodSizeID, boolean onlyAvailableForScan, String description) throws ServerArchipelException;

	ArrayList createBundles(String bundleCode, boolean generateBundleCode, int numberOfBundles , long customerID, long productShortID, long sizeID, long finishingMethodID, int barcodesPerPage, int docNoPerPage, ArrayList<BundleSortBoxContents> bsbcList) throws ServerArchipelException;

	ArrayList getAllUniqueBundleItemLinks(SelectionCriteria sc) throws ServerArchipelException;

	void deleteUniqueBundleItemLink(long ID) throws ServerArchipelException;

	void deleteUniqueBundles(ArrayList uniqueBundles) throws ServerArchipelException;

	/**
	 * Both flag calls take the same int scan type as the dialog lookups and also declare
	 * ScanException; one answers with a boolean, the other with a typed list of UniqueItemFlag.
	 */
	boolean attachMaxXXWashesFlag(long uniqueItemID, int scanType) throws ServerArchipelException, ScanException;

	List<UniqueItemFlag> getAndRefreshUniqueItemFlagsPerDialog(long uniqueItemID, int scanType) throws ServerArchipelException, ScanException;

	void updateUniqueItemDepositStockLocation(long uiID, String depositStickerCode) throws ServerArchipelException, ScanException;

	/**
	 * Both look a bundle up by ID code and customer id and can throw ScanException. The second, by
	 * its name, adds a buffer-zone check.
	 */
	UniqueBundle getUniqueBundleForPoolOutScan(String IDCode, long customerID) throws ServerArchipelException, ScanException;

	UniqueBundle getUniqueBundleForPoolOutScanCheckingBufferZone(String idCode, long customerID) throws ServerArchipelException, ScanException;

	/**
	 * The overload with uniqueBundleID names the bundle explicitly; the shorter one has no bundle
	 * argument. Both take waitForCommit and return a raw list.
	 */
	ArrayList processOutScanBundleOnDeliveryNote(long customerID, PackingNoteLine pnl, boolean waitForCommit) throws ServerArchipelException, ScanException;

	ArrayList processOutScanBundleOnDeliveryNote(long customerID, PackingNoteLine pnl, boolean waitForCommit, long uniqueBundleID) throws ServerArchipelException, ScanException;

	void updateMaxQuantityUniqueBundle(int quantity) throws ServerArchipelException;

	void createUniqueItemFromRag() throws ServerArchipelException;

	/**
	 * Both emblem listings are driven only by SelectionCriteria and return raw lists.
	 */
	ArrayList getUniqueItemEmblems(SelectionCriteria sc) throws ServerArchipelException;

	ArrayList getAllUniqueItemEmblems(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Emblems to attach are found either by ETID with an onlyNotAttached filter or by work order
	 * line id, each together with the item id.
	 */
	ArrayList getUniqueIemEmblemsToAttachET(long ETID, long uItemID , boolean onlyNotAttached) throws ServerArchipelException;

	ArrayList getUniqueIemEmblemsToAttachWOL(long woLineID, long uItemID) throws ServerArchipelException;

	void processUniqueItemEmblems(long uiID, ReasonCode reason, ArrayList uniqueItemEmblems) throws ServerArchipelException;

	boolean hasAutoFlagDefined(long uItemID, int autoFlag) throws ServerArchipelException;

	/**
	 * Returns the general PersistentObject type, as getUniqueItemForLossCharge and
	 * getTreatmentScanDeatils also do, so callers cast the result.
	 */
	PersistentObject getRouteItemInformation(long uniqueID) throws ServerArchipelException;

	/**
	 * Counts scans for a business unit, workstation code and batch number string, returning a
	 * long.
	 */
	long getNoOfScansPerCleanroomBatch(long businessUnitID, String workstationCode, String cleanroomBatchNumber) throws ServerArchipelException;

	long getNoOfItemsForReplacementFlag(long wiID) throws ServerArchipelException;

	long getNoOfUniqueItemNonPool_ChargedForLoss(long wiID) throws ServerArchipelException;

	PersistentObject getUniqueItemForLossCharge(long wiID) throws ServerArchipelException;

	String existsCustomerOwnedOrLeaseItemsInCirculation(long wearerInventoryID) throws ServerArchipelException;

	boolean checkRelatedCustomerForMoveUniqueItems( ArrayList uniqueItemsIDs, long destinationCustomerID) throws ServerArchipelException;

	ArrayList getAllWorkOrdersForMoveUniqueItems( long sourceWearerInventoryID, long destEmploymentID, long destFinMethodID) throws ServerArchipelException;

	/**
	 * Boolean switches steer the move: raise the destination maximum inventory, lower the source
	 * one, make the source inventory inactive and make the items customer owned. A reason code id,
	 * a flag id and a raw list of pending work orders (see getAllWorkOrdersForMoveUniqueItems) go
	 * with them.
	 */
	boolean moveUniqueItems(CallbackObject pl, ArrayList uniqueItems, long sourceWearerInventoryID, long destCustomerID, long destEmploymentID, long destFinMethodID, long destWearerInventoryID, boolean increaseDestMaxInventory, boolean decreaseSourceMaxInventory, boolean makeSourceInventoryInactive, boolean makeCustomerOwned, long reasonCodeID, long flagID, ArrayList pendingWorkorders) throws ServerArchipelException;

	/**
	 * Takes an int record limit alongside the selection criteria.
	 */
	ArrayList getAllTreatmentScansForMaintainTreatmentScan(SelectionCriteria sc, int maxNoOfRecords) throws ServerArchipelException;

	PersistentObject getTreatmentScanDeatils(long id) throws ServerArchipelException;

	List getAllRepairTypesPerBU(long businessUnitID) throws ServerArchipelException;

	void updateRepairTypesPerBU(long businessUnitID, List allRepairTypesPerBU) throws ServerArchipelException;

	void deleteRepairTypesPerBU(long businessUnitID, long repairTypeID) throws ServerArchipelException;

	boolean hasUniqueItemNonPoolForReplacementWorkOrderLine(long workOrderLineID) throws ServerArchipelException;

	/**
	 * An int type selects the kind of validation, and the scan information comes back as a
	 * UniqueItemScanInfo.
	 */
	UniqueItemScanInfo validateDeliveryNote_UniqueItem(String IDCode, Customer cust, PackingNote pn, int type) throws ServerArchipelException;

	/**
	 * Tags are registered through three overloads, each returning an int. One takes its values in
	 * a MultiReadDTO. The other two take the ID codes, batch id, sub-batch number, an int
	 * operation, a string map of parameters, a container flag and a reader configuration id; the
	 * last adds useVirtualBundles.
	 */
	int registerScannedTagsForMultiRead(int screenType, int operationOnIDCodes, MultiReadDTO params) throws ServerArchipelException;

	int registerScannedTagsForMultiRead(int screenType, List<String> IDCodes, long multiReadScanBatchID, int subBatchNumber, int operationOnIDCodes, Map<String, String> params, boolean isContainer, long uhfReaderConfigurationId) throws ServerArchipelException;

	int registerScannedTagsForMultiRead(int screenType, List<String> IDCodes, long multiReadScanBatchID, int subBatchNumber, int operationOnIDCodes, Map<String, String> params, boolean isContainer, boolean useVirtualBundles, long uhfReaderConfigurationId) throws ServerArchipelException;

	/**
	 * Takes the same batch id, sub-batch number, operation code and parameter map as tag
	 * registration, so the batch is named by ids rather than passed in.
	 */
	int doMultiReadProcedure(int screenType, long multiReadScanBatchID, int subBatchNumber, int operationOnIDCodes, Map<String, String> params) throws ServerArchipelException;

	boolean createMultiReadScanBatchBundles(List<String> idCodes, long multiReadScanBatchID, int subBatchNumber, boolean isContainer, boolean useVirtualBundles, Map<String, String> params) throws ServerArchipelException;

	/**
	 * Takes the batch id with int stack size and result values and returns a long.
	 */
	long doStackCheckProcessing(long multiReadScanBatchID, int stackSize, int result) throws ServerArchipelException;

	/**
	 * The outscan and receive completions take only the batch id and return an int.
	 */
	int doCompleteBundleOutscan(long multiReadScanBatchID) throws ServerArchipelException;

	int doCompleteBundleReceiveScan(long multiReadScanBatchID) throws ServerArchipelException;

	List<MultiReadOutscanPoolBatchContents> getPNLForOutscanPool(long packingNoteId) throws ServerArchipelException;

	String getRouteNumberAndDescriptioForScanDisplay(long routeID, long stopID) throws ServerArchipelException;

	int getNumberOfBoxesInBatch(long batchID) throws ServerArchipelException;

	/**
	 * Garment batch calls all key on a long batch id. The next id comes from
	 * getGarmentBatchNextId, and active and closed-and-sorted batches load as typed lists.
	 */
	long getGarmentBatchNextId() throws ServerArchipelException;

	ArrayList<GarmentBatch> loadAllActiveGarmentBatches() throws ServerArchipelException;

	void closeGarmentBatch(long batchID) throws ServerArchipelException;

	void releaseWorkstationForGarmentBatch(long batchID) throws ServerArchipelException;

	ArrayList<GarmentBatch> loadAllClosedAndSortedGarmentBatches() throws ServerArchipelException;

	void sortBoxesForBatch(long batchID) throws ServerArchipelException;

	/**
	 * Both packing-note builders start from a UniqueItemScanInfo and a plant department id; the
	 * OR-pack variant also takes the customer and distribution point objects.
	 */
	PackingNote createPackingNoteForCRBL(UniqueItemScanInfo uisi, long plantDepID) throws ServerArchipelException;

	PackingNoteLine createPackingNoteLineForCRBL(long uiID, PackingNote pn) throws ServerArchipelException;

	PackingNote getPackingNoteForORPackCRBL(long plantDepID, long distributionPointID) throws ServerArchipelException;

	ArrayList getSizeAndFinishingMethodCodes(long uniqueItemID) throws ServerArchipelException;

	PackingNote createPackingNoteForORPackCRBL(UniqueItemScanInfo uisi, long plantDepID, Customer customer, DistributionPoint distributionPoint) throws ServerArchipelException;

	long getNoOfExistingModifications(long uniqueItemId) throws ServerArchipelException;

	void addCleanRoomContainer(CleanRoomBoxLocation crbl) throws ServerArchipelException;

	int getProductLocationForCleanRoom(CleanRoomBoxLocation crbl) throws ServerArchipelException;

	/**
	 * The source is a CleanRoomBoxLocation but the target is an int location, the same int type
	 * getProductLocationForCleanRoom returns.
	 */
	boolean moveContainerForCleanRoom(CleanRoomBoxLocation fromLocationCRB, int toLocation) throws ServerArchipelException;

	boolean releaseLocationForCleanRoom(CleanRoomBoxLocation crbl) throws ServerArchipelException;

	void updateCleanRoomBoxLocation(CleanRoomBoxLocation crbl) throws ServerArchipelException;

	ArrayList getCRBLsForPackingNoteAndWorkstation(long workstationID, long packingNoteID) throws ServerArchipelException;

	/**
	 * Takes the box location, the scan info, a packing note id and an int dialog type together.
	 */
	void updateBoxQuantityForCleanRoom(CleanRoomBoxLocation crbl, UniqueItemScanInfo uisi, long pnID, int dialogType) throws ServerArchipelException;

	boolean existsCRBLForOtherPN(long containerID) throws ServerArchipelException;

	PackingNote getPNForCRBLWorkstationPlantDep(long noteNumber, long wsPlantDepID) throws ServerArchipelException;

	void processPackingNoteForCRBL(String idCode, long wsPlantDepID) throws ServerArchipelException;

	ArrayList<IUniqueItem> getReplacedItemsForWorkOrder(long workOrderID) throws ServerArchipelException;

	ArrayList<IssueHistory> getIssuedItemsForWorkOrder(long workOrderID) throws ServerArchipelException;

	/**
	 * The status type is passed as a String, not an int code.
	 */
	void updateCartStatusForScan(long cartID, long sterilizationRunID, String statusType) throws ServerArchipelException;

	/**
	 * Takes the parameters as a typed DTO and a CallbackObject named progressBar, and returns a
	 * typed list.
	 */
	List<DTOMissingUniqueItem> calculateUniqueItemsForReportMissingItems(DTOMissingItemsParameters parameters, CallbackObject progressBar) throws ServerArchipelException;

	/**
	 * Takes both the rejected batch and the object for the clone, and returns a long.
	 */
	long cloneCleanroomBatchFromRejected(CleanroomBatch rejectedCleanroomBatch, CleanroomBatch clonedCleanroomBatch) throws ServerArchipelException;

	boolean existsOverallPrimaryOrSecondary(String IDCode) throws ServerArchipelException;

	StockTransferHeader getStockTransferHeader(long stockTransferHeaderId) throws ServerArchipelException;

	DistributionPoint getDistributionPointForPrimaryOrSecondaryID(String idCode) throws ServerArchipelException;

	List<MultiReadOutscanPoolScanAndCountBatchContents> getBatchContentsForOutscanPoolScanAndCount(long multiScanBatchID) throws ServerArchipelException;

	/**
	 * The four-argument overload adds checkRag and checkForOrBU switches; the two-argument one
	 * takes only the business unit id and code.
	 */
	UniqueItem getUniqueItemByIDCode(long buID, String IDCode, boolean checkRag, boolean checkForOrBU) throws ServerArchipelException;

	UniqueItem getUniqueItemByIDCode(long buID, String idCode) throws ServerArchipelException;

	/**
	 * The delivery date is passed as a long, not as a Date object.
	 */
	int getNumberOfNewBatches(long delDate, long depID) throws ServerArchipelException;

	/**
	 * Stockroom shipping scans an item against a workstation and work order id, and processing a
	 * work order returns a list of PackingNote.
	 */
	long processStockroomShippingScan(UniqueItem uniqueItem, Workstation workstation, long workOrderID) throws ServerArchipelException;

	List<PackingNote> processWOForStockroomShipping(WorkOrder workOrder, long businessUnitID, long employeeID) throws ServerArchipelException;

	void marryChipCodeToUniqueItem(UniqueItem uniqueItem, String newChipCode) throws ServerArchipelException;

	int getStockroomShippingQtyExpectedForWO(long workOrderID) throws ServerArchipelException;

	List<WorkOrderLine> getAllWorkOrderLineForIssueSDO(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Takes five separate customer-related ids plus rag, sales and back-order switches and an int
	 * work order origin, and can throw ScanException.
	 */
	UniqueItemNonPool getUniqueItemFromUniqueStock(String idCode, long customerID, long billToCustomerID, long masterAccountID, long commonCustomerID, long otherCustomerID, boolean checkRag, boolean isSales, int workOrderOrigin, boolean issueForBackOrder) throws ServerArchipelException, ScanException;

	List<MultiReadExchangeCartCleanReturn> getMultiReadExchangeCartCleanReturnCollection(long multiReadBatchId) throws ServerArchipelException;

	List<MultiReadExchangeCartSoilInscans> getMultiReadExchangeCartSoilInscansCollection(long multiReadBatchId) throws ServerArchipelException;

	int getQuantityPreparedNotIssued(boolean forWOL, long id) throws ServerArchipelException;

	boolean isAllowedToRepair(long uniqueItemID, long custId) throws ServerArchipelException;

	/**
	 * Takes up to three Modification objects as separate parameters and stock room locations as an
	 * ArrayList of Long, and returns typed batch contents.
	 */
	ArrayList<MultiReadDirectIssuePoolBatchContents> receiveItemIntoStockMultiRead(List<String> primaryIDList, long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, int ageInWeeks, int noOfWashes, long reasonCodeID, boolean customerOwned, long customerRelatedID, ArrayList<Long> stockRoomLocations, boolean isTemporaryID, Modification modification1, Modification modification2, Modification modification3, LabelLayout labelLayout, long stockTransferHeaderID, boolean isUpdatingTransferStock, String lotNumber, boolean undoPickAndReturnToStock, boolean isOverAllUniqueID, boolean validate, long businessUnitID) throws ServerArchipelException;

	UniqueORPack getUniqueORPackForDepositQuickScan(String idCode) throws ServerArchipelException, ScanException;

	boolean existsOutscanRecordForCurrentBatch(long cleanroomBatchID, long uniqueItemID) throws ServerArchipelException;

	int getIDCodeConfigurationTypeForProduct(String IDCode, long businessUnitID) throws ServerArchipelException;

	boolean existsDeliveryScanForChildCustomerPackingNotes(long customerPackingNoteID, int scanLevel) throws ServerArchipelException;

	boolean existsDeliveryScanForLinkedCustomerPackingNoteAndUniqueItem(long packingNoteID, String idCode) throws ServerArchipelException;

	ArrayList<UniqueItemPool> getUniqueItemsPerFabricCharge(long fabricChargeID) throws ServerArchipelException;

	ArrayList<RaggedItem> getRaggedItemsPerFabricCharge(long fabricChargeID) throws ServerArchipelException;

	/**
	 * Returns a plain long array rather than a list.
	 */
	long[] checkFabricChargesForIssue(long productID, long stockroomID) throws ServerArchipelException;

	/**
	 * A single call covers putting and removing, chosen by the putFlag boolean, with a flag id and
	 * free text applied to the given list.
	 */
	void putOrRemoveFlagForUniqueItemsPerFabricCharge(List<UniqueItemPool> uniqueItems, long flagID, String freeText, boolean putFlag) throws ServerArchipelException;

	boolean hasAutoFlagForRepairWEB(long unqiueID) throws ServerArchipelException;

	boolean existsAutoFlagForRepairWEB() throws ServerArchipelException;

	void storeAutoFlagForRepairWEB(long uniqueID, String remark) throws ServerArchipelException;

	/**
	 * Both not-processed listings take an int table or tab selector plus SelectionCriteria and
	 * return typed DTODeliveryScan lists.
	 */
	ArrayList<DTODeliveryScan> getAllNotProcessedDeliveryScans(int tableType, SelectionCriteria sc) throws ServerArchipelException;

	ArrayList<DTODeliveryScan> getAllNotProcessedProducts(int tabNumber, SelectionCriteria sc) throws ServerArchipelException;

	void processAssignFlag(Flag flag, String freeText, List<UniqueItem> uniqueItemsToBeFlagged, CleanroomBatch cleanroomBatch) throws ServerArchipelException;

	void deleteDuplicateNotProcessedDeliveryScans(long businessUnitId) throws ServerArchipelException;

	void updateUniqueItemModifications(UniqueItem ui) throws ServerArchipelException;

	void clearUniqueItemModifications(List<UniqueItem> uiList) throws ServerArchipelException;

	/**
	 * The date is passed as a long, and several booleans control loading, size matching,
	 * start-date matching, future-active checks and delivery days.
	 */
	ProductListPerCustomer getProductListPerCustomer(long dateL, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int billingMethod, boolean bLoadInfo, boolean useSizeStar, boolean exactMatchOnStartDate, boolean checkFutureActive, boolean loadDeliveryDays) throws ServerArchipelException;

	/**
	 * The second overload adds an explicit unique item id; both can throw ScanException.
	 */
	DTOUniqueItemReturnToStock getUniqueItemForReturnToStockInBatch(long stockroomID, String idCodeStr, boolean returnToStock) throws ServerArchipelException, ScanException;

	DTOUniqueItemReturnToStock getUniqueItemForReturnToStockInBatch(long stockroomID, String idCodeStr, long uniqueItemId, boolean returnToStock) throws ServerArchipelException, ScanException;

	boolean checkIfExistsDuplicateUniqueItemInStock(String primaryId) throws ServerArchipelException, ScanException;

	boolean hasMatchingPrimaryNonGenerateIDCodeRangeConfiguration(String idCode) throws ServerArchipelException;

	List<DTOUniqueItemService> getUniqueItemServiceReferences(long customerID, long productID) throws ServerArchipelException;

	int countUniqueItemsServicePerPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethedID) throws ServerArchipelException;

	List<DTOGeneralPoolStacksPerCustomerInfo> getInfoForGeneralPoolStacksBelongingToDifferentNote( long multiScanBatchID) throws ServerArchipelException;

	/**
	 * Has no throws clause, like getCurrentStockRoomLocation, so an implementation cannot throw a
	 * checked exception from it.
	 */
	void forgiveResValCharge(List<OutOfCirculationHistoryPerCustomer> selectedLines);

	List<RepairType> getRepairTypesForComboByRepairUsage(int repairsUsage) throws ServerArchipelException;

	/**
	 * Identifies the scan info, stay and status each by a long id.
	 */
	void processStockroomActionForUniqueItem(long uniqueItemScanInfoID, long stayID, long statusID) throws ServerArchipelException;

	UniqueItemDTO getSystemUserAndTimestampUniqueItem(long uniqueItemId) throws ServerArchipelException;

	String getStatusForUniqueItem(long uniqueItemId) throws ServerArchipelException;

	void toStockFromRouteReturns(UniqueItemNonPool ui, RaggedItem raggedItem, long routeTransactionID) throws ServerArchipelException;

	Scan getlastScanForUniqueItemInCleanroomBatch(long uniqueItemId, String batchNumber) throws ServerArchipelException;

	/**
	 * Two int selectors and a primaryId boolean together choose which configuration is checked,
	 * per business unit.
	 */
	boolean existConfigurationForPrimaryIdChipCode(long businessUnitID, int packageType, int type, boolean primaryId) throws ServerArchipelException;

	/**
	 * Enhanced cleanroom delivery scans are created with a packing note and batch number string
	 * and deleted by item id and the same batch number string.
	 */
	void createEnhancedCleanroomPackingDeliveryScan(PackingNote packingNote, String batchNo, UniqueItem uniqueItem, long customerID) throws ServerArchipelException;

	void deleteEnhancedCleanroomBatchDeliveryScan(long uniqueItemId, String batchNo) throws ServerArchipelException;

	/**
	 * The forMerge boolean switches which tubs are offered for the current workstation.
	 */
	List<SortTub> getAvailableTubsForContentsMove(long currentWorkstationID, boolean forMerge) throws ServerArchipelException;

	void copySortingRulesFromPlant(long sourcePlantID) throws ServerArchipelException;

	List<SortTub> getExistingSortTubsForCurrentWorkstation(long currentWorkStationID) throws ServerArchipelException;

	SortTubDetailsDTO loadSortTubDetails(long sortTubID) throws ServerArchipelException;

	SortTubReleasedDetailsDTO loadSortTubReleasedDetails(long sortTubReleasedID) throws ServerArchipelException;

	void swapSortingRulePriority(SortingRule sourceSortingRule, SortingRule destinationSortingRule) throws ServerArchipelException;

	boolean existsOpenSortTubForWorkstationAndTubNumber(long workstationID, int tubNumber) throws ServerArchipelException;

	/**
	 * Tub contents can move to a new tub given by number, to an existing SortTub object, or be
	 * merged by two tub ids.
	 */
	void moveSortTubContentsToNewTub(SortTubDetailsDTO originalSortTub, int newSortTubNumber) throws ServerArchipelException;

	void moveSortTubContentsToExistingTub(SortTubDetailsDTO originalSortTub, SortTub newSortTub) throws ServerArchipelException;

	void mergeSortTubContents(long originalSortTubID, long newSortTubID) throws ServerArchipelException;

	void clearSortTubContents(long sortTubID) throws ServerArchipelException;

	SortTubContentDetailsDTO loadSortTubContentDetails(long sortTubID) throws ServerArchipelException;

	/**
	 * Takes the item's sorting info and a plant id and answers with a SortTubResponseDTO.
	 */
	SortTubResponseDTO determineSortingTubInUseForUniqueItem(UniqueItemTubSortingInfo uiTubSortingInfo, long plantID) throws ServerArchipelException;

	void updateStatusAndRuleForSortTub(long sortTubID, int status, long sortingRuleID) throws ServerArchipelException;

	/**
	 * The old sort field value is passed next to the component, so the previous field can be
	 * matched.
	 */
	void updateSortingRuleComponent(int oldSortField, SortingRuleComponent sortingRuleComponent) throws ServerArchipelException;

	void removeSortingRuleComponent(int oldSortField,SortingRuleComponent sortingRuleComponent) throws ServerArchipelException;

	List<SortTub> getAllActiveSortTubsForWorkstation(long currentWorkStationID) throws ServerArchipelException;

	boolean existsSortTubLinkedToSortingRule(long sortingRuleID) throws ServerArchipelException;

	SortTub getSortTubForIDCode(String primaryIDCode) throws ServerArchipelException;

	/**
	 * Tub numbers to leave out are passed as a list of Integer, together with the workstation id.
	 */
	List<SortTub> getLatestInfoOnTubsReleasedWithNumbersNotIn(List<Integer> tubsToBeExcluded, long workstationID) throws ServerArchipelException;

	List<SortTubContentUniqueItemInfoDTO> getSortTubContentUniqueItemInfoDTOListForSortTubID(long sortTubID) throws ServerArchipelException;

	/**
	 * Release takes the item list, the tub id, a remark and machine compartment and washing
	 * process ids.
	 */
	void processReleaseSortTubWithSterilizationDate(List<SortTubContentUniqueItemInfoDTO> sortTubContentUniqueItemInfoDTOs, long sortTubID, String remark, long machineCompartmentID, long washingProcessID) throws ServerArchipelException;

	/**
	 * Returns an Integer per DTOItemWithFlag.ItemFlagType for one wearer inventory.
	 */
	Map<DTOItemWithFlag.ItemFlagType, Integer> getNoOfItemsWithFlags(long wearerInventoryID) throws ServerArchipelException;

	String changeIDCodeForDuplicate(UniqueItem currentUniqueItem, String newIDCode, boolean isGenerate) throws ServerArchipelException;

	/**
	 * The batch variant adds a stockroom id and a returnToStock switch; both can throw
	 * ScanException.
	 */
	DTOUniqueItemDuplicateIDs getUniqueItemAndDuplicatesListForReturnToStock(String idCodeStr) throws ServerArchipelException, ScanException;

	DTOUniqueItemDuplicateIDs getUniqueItemAndDuplicatesListForReturnToStockInBatch(long stockroomID, String idCodeStr, boolean returnToStock) throws ServerArchipelException, ScanException;

	List<LinkedWorkstationDTO> getWorkstationsInUseByPeripheralAgent(long peripheralAgentID) throws ServerArchipelException;

	void actionRagForRaggedItem(RaggedItem raggedItem, RagReason ragReason) throws ServerArchipelException;

	/**
	 * Route-return calls take and return RouteReturnsPO and identify the route by a long
	 * routeControlId and the date by a long routeDate rather than a Date object. This replace-scan
	 * lookup takes only the ID code.
	 */
	RouteReturnsPO getAndValidateSmartBarcodeForReplaceScan(String idCode) throws ServerArchipelException;

	RouteReturnsPO getAndValidateSmartBarcodeForRouteReturnsScan(String idCode, long routeControlId, long routeDate) throws ServerArchipelException;

	RouteReturnsPO getAndValidateUniqueItemForRouteReturnsScan(String idCode, long routeControlId, long routeDate) throws ServerArchipelException;

	LabelPrinter getConfiguredLabelPrinter(long labelLayoutID, long workStationID) throws ServerArchipelException;

	void processRouteComplete(long routeControlId) throws ServerArchipelException;

	RouteReturnsPO processUniqueItemForReplaceSmartBarcodeScan(RouteReturnsPO rrPO) throws ServerArchipelException;

	/**
	 * A returnable boolean is passed with the route control id.
	 */
	RouteReturnsPO processUniqueItemForRouteReturnsScan(RouteReturnsPO rrPO, long routeControlId, boolean returnable) throws ServerArchipelException;

	/**
	 * Two overloads accept the item either as a ReturnToStockUIPO or as a
	 * DTOUniqueItemReturnToStock, each with a RagReason.
	 */
	void ragUniqueItem(ReturnToStockUIPO dto, RagReason ragReason) throws ServerArchipelException;

	void ragUniqueItem(DTOUniqueItemReturnToStock uniqueitemDTO, RagReason ragReason) throws ServerArchipelException;

	/**
	 * Each build step exists in a plain and a ForReplace form with the same route control id and
	 * long route date parameters.
	 */
	RouteReturnsPO selectWearerInventoryProductAndBuildUIFromSmartBarcode(String idCode, RouteReturnsPO rrPO, long routeControlId, long routeDate) throws ServerArchipelException;

	RouteReturnsPO selectWearerInventoryProductAndBuildUIFromSmartBarcodeForReplace(String idCode, RouteReturnsPO rrPO, long routeControlId, long routeDate) throws ServerArchipelException;

	RouteReturnsPO selectWearerInventorySizeAndBuildUIFromSmartBarcode(RouteReturnsPO rrPO, long routeControlId, long routeDate) throws ServerArchipelException;

	RouteReturnsPO selectWearerInventorySizeAndBuildUIFromSmartBarcodeForReplace(RouteReturnsPO rrPO, long routeControlId, long routeDate) throws ServerArchipelException;

	void updateRouteControlReturnStatus(long routeControlID) throws ServerArchipelException;

	RouteReturnsPO validateAndBuildUIFromSmartBarcode(RouteReturnsPO rrPO, long routeControlId, long routeDate) throws ServerArchipelException;

	RouteReturnsPO validateAndBuildUIFromSmartBarcodeForReplace(RouteReturnsPO rrPO, long routeControlId, long routeDate) throws ServerArchipelException;
}
