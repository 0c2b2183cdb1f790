package obvatia.bl.pwb;

import obvatia.bl.IGenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.IPrintQueue;
import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.ResidentialRepair;
import obvatia.bl.scan.ScanException;
import obvatia.bl.scan.SpecialScan;
import obvatia.callback.CallbackObject;
import obvatia.dto.DTOCode;
import obvatia.dto.DTOSortBatchQuantities;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.pwb.DTOClientDeliveryNoteForWeb;
import obvatia.dto.pwb.DTOCustomerSpecialScansOnBatch;
import obvatia.dto.pwb.DTODelayedBatch;
import obvatia.dto.pwb.DTOProductInBatch;
import obvatia.dto.pwb.DTOResidentialItemScan;
import obvatia.dto.pwb.DTOUniqueResidentialItemWeb;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Business manager contract for the pwb package. Every method declares ServerArchipelException, so
 * callers must catch or propagate it on every call. Methods returning raw ArrayList, List or
 * Collection do not fix their element type, so callers cast each element to the type they expect.
 */
public interface IPWBMgr extends IGenericManager {
	// **** Client ****
	void modifyProduct(long clientID, long productID, long sizeID,
			long finishingID, long newProductID, long newSizeID,
			long newFinishingID, boolean markAll)
				throws ServerArchipelException;

	void assignProduct(long clientID, long productID, long sizeID,
			long finishingID, long plantID, long userID)
				throws ServerArchipelException;

	// **** End Client ****

	// Labels

	IDCodeAndPrintQueue generateLabel(UniqueResidentialItemDTO item,
			long batchID, boolean checkOnly, int count)
			throws ServerArchipelException;

	// ******** URI functions ********

	URIScanInfo getURIforINSCAN(String uri, long plantID, boolean print, boolean includeLock) throws ServerArchipelException;

	/**
	 * Takes only the scanned code, unlike the INSCAN variant, which also takes a plant and print
	 * and lock flags.
	 */
	URIScanInfo getURIforPRESORT(String uri) throws ServerArchipelException;

	/**
	 * Positional parameters of the same primitive type (several longs, a double count and a double
	 * weight) are easy to transpose without a compile error, so keep call sites in this exact
	 * order.
	 */
	ClientDeliveryNote processSelectClient(long workstationID, long pdaID,
			long batchID, String uri, Address address, String clientName, long clientCP, double count, double weight, int pieces, String cpRemark, Timestamp beginDate, long userID, long clientID, int clientType)
				throws ServerArchipelException;

	void processURIforINSCANBulk(long workstationID, long pdaID, long batchID,
			long bagID, long loadID, ArrayList args, boolean print, long secondaryBatchID) throws ServerArchipelException;

	void processURIforINSCANClient(long batchID, long clientID, ArrayList args, boolean print, long secondaryBatchID) throws ServerArchipelException;

	void processURIforPRESORT(long batchID, ArrayList args) throws ServerArchipelException;

	ClientDeliveryNote getClientDeliveryNoteForBulk(long batchID, long clientID, long workstationID) throws ServerArchipelException;

	/**
	 * The week is an int, while most ids in this interface are longs.
	 */
	long getNextAvailableBatchNumber(int type, int week) throws ServerArchipelException;

	PersistentObject getMinClient(long customerID) throws ServerArchipelException;

	PersistentObject getMaxClient(long customerID) throws ServerArchipelException;

	PersistentObject getClient(long id) throws ServerArchipelException;

	void updateClient(Client client) throws ServerArchipelException;

	void deleteClient(long id) throws ServerArchipelException;

	long getActiveClientNumberIfOnlyOne(long customerID,
			long departmentID, boolean activeOnlyForCombo)
				throws ServerArchipelException;

	ArrayList getAllClientResidents(SelectionCriteria costumerSelection, boolean onlyActiveForCombo)
			throws ServerArchipelException;

	ArrayList getAllClientPrivatePersons(SelectionCriteria costumerSelection, boolean onlyActiveForCombo)
			throws ServerArchipelException;

	ArrayList getClientCollectionForCombo(SelectionCriteria criteria)
				throws ServerArchipelException;

	String moveClient(long clientID, long customerIDFrom, long customerIDTo,
			long plantIDTo, long departmentRoomID, long clientNo, boolean washInternal,
			long userID, int clientType) throws ServerArchipelException;

	long getNextClientNumber(long customerId) throws ServerArchipelException;

	long getClientNumberToMove(long clientId, long customerID)
			throws ServerArchipelException;

	ArrayList<CustomerProdSizeFM> getProductsInfoPerClient(
		long clientID, WebLanguagesDTO languageInfo, boolean activeOnly)
		throws ServerArchipelException;

	/**
	 * customerID is an int here, though most other methods take a long customer id. Callers
	 * holding a long must narrow it, and values outside the int range change when cast.
	 */
	int getPresortSize(int customerID, long productID, long sizeID)
			throws ServerArchipelException;

	int getDefaultPresortNumber(long customerID, int plantID) throws ServerArchipelException;

	ArrayList getWashHistoryPerClient(long clientID, long inventoryID, boolean includeSummary) throws ServerArchipelException;

	ArrayList getDelayedProductsPerClient(long clientID, boolean activeOnly) throws ServerArchipelException;

	List getAllDepartmentRooms(long departmentID) throws ServerArchipelException;

	List getAllActiveDepartmentRooms(long departmentID) throws ServerArchipelException;

	/**
	 * One of three getUniqueResidentialItem overloads: this one looks up by numeric id, and the
	 * other two look up by id code, with or without a plant. The argument's static type decides
	 * which overload is called.
	 */
	PersistentObject getUniqueResidentialItem(long uniqueItemID) throws ServerArchipelException;

	ArrayList getAllClientCategoriesPerInvenotryCategory(long inventoryID) throws ServerArchipelException;

	boolean hasInventoriesLinked(long customerID) throws ServerArchipelException;

	CustomerResidentialSettings getCustomerResidentialSettings(long customerID) throws ServerArchipelException;

	boolean isResidentialCustomer(long customerID) throws ServerArchipelException;

	List getAllInventoryCategoryProducts(long inventoryID) throws ServerArchipelException;

	ArrayList getAllAvailableProductsPerInventoryCategory(long inventoryID ,long customerID ,long clientID ,int year) throws ServerArchipelException;

	List getAllClientContactPersons(long clientID) throws ServerArchipelException;

	long getNextCPNumber(long clientID) throws ServerArchipelException;

	List getAllClientFinishingMethods(long clientID) throws ServerArchipelException;

	void updateAllClientFinishingMethods(long mode, List rows)
			throws ServerArchipelException;

	void deleteClientFinishingMethod(long clientID, long productID)
			throws ServerArchipelException;

	/**
	 * A String argument selects this overload rather than the numeric-id one above.
	 */
	PersistentObject getUniqueResidentialItem(String idCode) throws ServerArchipelException;

	PersistentObject getUniqueResidentialItem(String idCode, long plantID) throws ServerArchipelException;

	ArrayList getAllProductsPerCustomerForResidentialItems(long customerID) throws ServerArchipelException;

	ArrayList createUniqueResidentialItems(UniqueResidentialItemProduct product,
			int remainingPieceCount, boolean allowDuplicates, long clientID, boolean manualIdCodes, boolean assignByIdCode)
			throws ServerArchipelException;

	void updateResidentialItem(PersistentObject item) throws ServerArchipelException;

	ArrayList getAllFinishingMethods(long size, long product, long idCode) throws ServerArchipelException;

	ArrayList getAllUniqueResidentialItemFlags(long uniqueItemID, boolean useWeb) throws ServerArchipelException;

	boolean areFlagsForWebAvailable() throws ServerArchipelException;

	void storeAllUniqueResidentialItemFlags(long selected, List list)
			throws ServerArchipelException;

	LabelLayout getCodeLabelLayoutForResidentialItem(long custID, boolean flag)
			throws ServerArchipelException;

	List<UniqueResidentialItemProduct> getAllUniqueResidentialItemProducts(long customerID, long batchID)
			throws ServerArchipelException;

	ArrayList getAllUniqueResidentialItems(long productID) throws ServerArchipelException;

	/**
	 * Overloaded with the (String, boolean) form below. The single-argument form takes a label
	 * code, and the two-argument form takes an id code plus a flag that selects the secondary id.
	 */
	long getUniqueResidentialItemID(String labelCode) throws ServerArchipelException;
	
	long getUniqueResidentialItemID(String idCode, boolean secondaryIDCode) throws ServerArchipelException;

	String changeIDCode(UniqueResidentialItem uri, String newIdCode,
			boolean checkDigit, boolean optoOnly)
				throws ServerArchipelException;

	String getPrimaryOrSecondaryID(long uniqueItemID, boolean stringType) throws ServerArchipelException;
	
	void addSecondaryID(UniqueResidentialItem uri, String newIdCode,
			boolean checkDigit) throws ServerArchipelException;

	ArrayList reprintLabels(ArrayList reprintList, long plantID, long batchID)
			throws ServerArchipelException;

	int getMaxPageNumber(int clientDelNote)
			throws ServerArchipelException;

	CustomerClientDelNoteRemark getCustomerClientDelNoteRemark(long customerID, long clientID)
			throws ServerArchipelException;

	long addCustomerClientDelNoteRemark(PersistentObject remark)
			throws ServerArchipelException;

	void updateCustomerClientDelNoteRemark(PersistentObject remark)
			throws ServerArchipelException;

	void deleteCustomerClientDelNoteRemark(long customerID, long clientID)
			throws ServerArchipelException;

	ArrayList getAllCustomerClientDelNoteRemarks(SelectionCriteria criteria)
			throws ServerArchipelException;

	void rewashUniqueResidentialItem(UniqueResidentialItem uri) throws ServerArchipelException;

	void takeUniqueResidentialItemOutOfCirculation(UniqueResidentialItem uri) throws ServerArchipelException;

	/**
	 * The last parameter is an unnamed boolean, so call sites show nothing about what it means.
	 */
	void takeOutOfCirculationResidential(CallbackObject cb, SelectionCriteria sc, boolean b) throws ServerArchipelException;

	List<Batch> getAllBatchesForTS(long customerID, int reportType, int week, int year,
			List<Integer> batchTypes, SelectionCriteria criteria)
				throws ServerArchipelException;

	int getNumberOfClientDelNotesInBatch(long batchID, int clientID) throws ServerArchipelException;

	long getClientDelNoteIDInBatch(long inventoryID, long residentID) throws ServerArchipelException;

	void updateClientDeliveryNote(ClientDeliveryNote delNote)
			throws ServerArchipelException;

	List<DTOProductInBatch> getProductsInBatch(long batchID) throws ServerArchipelException;

	/**
	 * Two closeBatch overloads exist. This one returns nothing and takes a selection list plus a
	 * force flag. The other returns an ArrayList and takes an explicit batch id. Both begin with a
	 * CallbackObject and an ArrayList, so the remaining arguments decide which overload is called.
	 */
	void closeBatch(CallbackObject cb, ArrayList selectedArr,
			long affectedUnits, boolean countPages, long currentUser, boolean forceClose) 
			throws ServerArchipelException;

	/**
	 * The returning overload of closeBatch. It has a checkOnly flag, which the void overload
	 * lacks.
	 */
	ArrayList closeBatch(CallbackObject cb, ArrayList selectionItems,
			long batchID, boolean checkOnly, long userId, boolean countProducts,
			int clientDelNoteType, boolean isAutomatic, boolean closeSecondaryBatch)
				throws ServerArchipelException;

	ArrayList<Batch> updateBatchesForPrintBatchCards(long plantID)
			throws ServerArchipelException;

	BatchColor getNextBatchColor(SelectionCriteria criteria) throws ServerArchipelException;

	ArrayList getAllTouchScreenButtonsSettings(long selectedCustomerId, int selectedTS, boolean appendEmptyRow, boolean activeOnly, SelectionCriteria sc)
			throws ServerArchipelException;

	ArrayList<TouchScreenPage> getAllTouchScreenPagesForBagTagSoilCount(long clientDeliveryNoteID, long batchID)
			throws ServerArchipelException;

	ClientDeliveryNote addCountingsPerClientDeliveryNote(
			ClientDeliveryNote delNote, Batch batch, long unitID, long mode,
			boolean flag, ArrayList list) throws ServerArchipelException;

	void sortBatch(Batch batch, long customerID, long machineID, boolean isManualWeight, int reason, boolean partnerBatchExists, int workstationId)
			throws ServerArchipelException;

	URIScanInfo getURIforOUTSCAN(String uri, long batchID, boolean isAutomatic, boolean useWeb, int outPort, boolean useTestMode)
			throws ServerArchipelException;

	ClientDeliveryNote processURIForOUTSCAN(long batchID, long customerID,
			boolean countPieces, ArrayList selectedList, boolean checkWeighing,
			boolean modeTotal, boolean kiloterm, long workstationID)
				throws ServerArchipelException;

	URIScanInfo getURIforOUTSCANSORTDEVICE (String uri, long plantID, boolean useTestMode, boolean printLabels, int workstationID, long batchID) throws ServerArchipelException;

	PrintQueueResidentialItem reprintLabel(long customerID, long uniqueItemID,
			long clientDeliveryNoteID, long batchID)
				throws ServerArchipelException;

	PrintQueueResidentialItem reprintLabelWEB(long customerID, String idCode)
			throws ServerArchipelException;

	List getAllClientDeliveryNoteLines(long clientDeliveryNoteID)
			throws ServerArchipelException;

	boolean canCloseBatch(long customerID, int plantID) throws ServerArchipelException;

	BusinessUnit getInvoiceBusinessUnit(WeighingCategory cat)
			throws ServerArchipelException;

	List<ClientDeliveryNoteLineDelItems> getClientDeliveryNoteLineDelItems(
			long clientDeliveryNoteID, boolean washInternal)
				throws ServerArchipelException;

	ClientResident getClientByName(long batchID, String selectedResident)
			throws ServerArchipelException;

	long getCLientDeliveryPointForDeliveryNote(long clientDeliveryNoteID)
			throws ServerArchipelException;

	ArrayList printClientDeliveryNoteReport(long departmentRoomId, long customerID,
			long plantID, long deliveryNum, long washCode, long type,
			int majorReport, int minReport, long filterType, long testRun, long delivDate, long processedDate,
			long secondaryDeliveryNumber, long userID) throws ServerArchipelException;

	/**
	 * The four-argument form. The five-argument overload adds a removePrintedNotes flag, and
	 * callers that need that behaviour must use it explicitly.
	 */
	List<ClientDeliveryNote> getClientDelNotesInBatchForPrint(long selectedClientID, int selectedClientDelNoteType, int selectedClientDelNoteMemo, ArrayList excludedClientIds)
			throws ServerArchipelException;

	List<ClientDeliveryNote> getClientDelNotesInBatchForPrint(long selectedClientID, int selectedClientDelNoteType, int selectedClientDelNoteMemo, ArrayList excludedClientIds, boolean removePrintedNotes) throws ServerArchipelException;

	ArrayList getAllAvailableProductsPerClientInvoiceCategory(long unitID, long custID)
			throws ServerArchipelException;

	ArrayList getAllClientsPerClientInvoiceCategory(long inventoryID, long clientID)
			throws ServerArchipelException;

	void deleteClientInvoiceCategoryCharge(long clientID, long invoiceCategoryID)
			throws ServerArchipelException;

	PersistentObject getClientInvoiceCategoryCharge(long clientID, long invoiceCategoryID)
			throws ServerArchipelException;

	long addClientInvoiceCategoryCharge(ClientInvoiceCategoryCharge list)
			throws ServerArchipelException;

	void updateClientInvoiceCategoryCharge(ClientInvoiceCategoryCharge list)
			throws ServerArchipelException;

	List getAllClientDeliveryNoteSpecCharges(long customerID) throws ServerArchipelException;

	void updateClientDeliveryNoteSpecCharge(long clientID, List specialCharge)
			throws ServerArchipelException;

	void deleteClientDeliveryNoteSpecCharge(long specialChargeID)
			throws ServerArchipelException;

	void recalculatePrices(CallbackObject cb,
			ArrayList selectionItems, int mode)
				throws ServerArchipelException;

	int getCountDelNote(long customerID) throws ServerArchipelException;

	boolean existsDeliveryHistory(long batchID) throws ServerArchipelException;

	long getAnyClientDelNoteIDInBatch(long selectedInventory, long selectedResident) throws ServerArchipelException;

	/**
	 * Overloaded with getAddedBatch(Batch) further down. The no-argument form takes no batch to
	 * identify its result.
	 */
	Batch getAddedBatch() throws ServerArchipelException;

	void setAddedBatch(Batch selectedBatch, Batch currentAddBatch)
			throws ServerArchipelException;

	boolean isAddBatchLocked(Batch selectedBatch) throws ServerArchipelException;

	void setBatchAddLocked(Batch selectedBatch, boolean selected)
			throws ServerArchipelException;

	ArrayList addUniqueResidentialItemForPrintingLabels(
			UniqueResidentialItemProduct uriProduct, boolean allowPDAtoInspect,
			long selectedBatchID) throws ServerArchipelException;

	ArrayList addClientDeliveryNoteLinesForCounting(long customerID,
			long batchID, long uniqueID, Timestamp countedOn, long clientDeliveryNoteID)
				throws ServerArchipelException;

	byte checkExportPathForLCTSort(String path)
			throws ServerArchipelException;

	void exportLCTSort(URIScanInfo uri, String path, String filename)
			throws ServerArchipelException;

	void deleteOldLCTFiles(File dir) throws ServerArchipelException;

	boolean getChangeDelDateInBatch(long batchID) throws ServerArchipelException;

	void updateDelDateInBatch(long batchID, long customerID,
			ArrayList<Long> changedDelDateNotes) throws ServerArchipelException;

	long getMinDeliveryDateInBatch(long batchID) throws ServerArchipelException;

	ArrayList getAllProductsPerClientForResidentialItems(long clientID)
			throws ServerArchipelException;

	/**
	 * Batch-taking overload of getAddedBatch. Passing null needs a cast to Batch only if another
	 * reference-typed overload is added.
	 */
	Batch getAddedBatch(Batch batch) throws ServerArchipelException;

	/**
	 * The parameter is named i and is an int. Its meaning is not stated by this signature.
	 */
	boolean existsTouchScreenPageForApplication(int i)
			throws ServerArchipelException;

	int existsURIForCustomerScreenOutscan(long customerID, int type) throws ServerArchipelException;

	ArrayList moveClientItemsAndReprintLabels(long batchID, long customerIDFrom, long customerIDTo, long plantIDTo, long clientID, String clientNo, ArrayList uniqueList, boolean printLabels)
			throws ServerArchipelException;

	boolean existsFreeChargeLabels(long batchID) throws ServerArchipelException;

	long getClientSameShortCountCode(long customerID, long clientID, String ShortTermCountCode)
			throws ServerArchipelException;

	ArrayList getAllResidentsForWeb(SelectionCriteria residentSelection, ArrayList plantSecurity, boolean onlyActiveForCombo, WebLanguagesDTO languageInfo)
			throws ServerArchipelException;

	ArrayList<ClientInvoiceCategory> getAllClientInvoiceCategoryForWeb(long clientID, boolean activeOnly)
			throws ServerArchipelException;

	DTOSelectClient getClientForExactMatchingShortCode(long departmentRoomID, String ShortTermCountCode)
			throws ServerArchipelException;

	ArrayList getAllClientsForShortCode(long departmentRoomID, String ShortTermCountCode, boolean limitSelect) throws ServerArchipelException;

	DTOSelectProductSizeFinMethod getPSFMForExactMatchingShortCode(long clientID, String ShortTermCountCode)
			throws ServerArchipelException;

	ArrayList getAllPSFMForShortCode(long clientID, String ShortTermCountCode) throws ServerArchipelException;

	ArrayList getCommandForMovingDevice(long movingDeviceID)
			throws ServerArchipelException;

	ArrayList getGarmentsPerClient(long clientID, boolean activeOnly,
			WebLanguagesDTO languageInfo) throws ServerArchipelException;

	ArrayList<DTOClientDeliveryNoteForWeb> getClientDeliveryNotes(long clientID,
			WebLanguagesDTO languageInfo) throws ServerArchipelException;

	boolean clientHasInvoices(long clientID) throws ServerArchipelException;

    ArrayList getClientInvoices(long clientID) throws ServerArchipelException;

	ArrayList getCustomersForNewSortSession(SelectionCriteria selectionCriteria)
			throws ServerArchipelException;

	boolean createNewSessionForSortDeviceScan(long sortingDeviceID,
			Customer customer, long batchID) throws ServerArchipelException;

	List<Batch> getAllBatchesForSortDeviceScan(long plantIDCode)
			throws ServerArchipelException;

	ArrayList<Client> getAllClientsForWebReporting(long customerID,
			String clientName) throws ServerArchipelException;

	/**
	 * Overloaded with the (long, String) form above. The second parameter's type (a name versus a
	 * list of client ids) selects the variant, and the first long is a customer id in one and a
	 * plant id in the other.
	 */
	ArrayList<Client> getAllClientsForWebReporting(long plantID,
			List<Long> alActiveClientIDs) throws ServerArchipelException;

	Client getClientInfoForUniqueResidentialItem(long uniqueItemID)
			throws ServerArchipelException;

	/**
	 * Returns a long, while the four-argument overload with the same name returns a
	 * DTOUniqueResidentialItemWeb. Pick the overload by its parameter list, not by the expected
	 * result type.
	 */
	long existsUniqueResidentialItemForIDcode (String code, long plantID, long selectedDepartmentForCheckDigit, 
			boolean sameDepartment, long customerID, UniqueIdConfiguration config) throws ServerArchipelException;

	long existsSecondaryUniqueResidentialItemForIDcode (String code, long plantID, long selectedDepartmentForCheckDigit, 
			long keepOnPlant) throws ServerArchipelException;

	ArrayList createUniqueResidentialItemsForWeb(UniqueResidentialItemProduct product, 
			int remainingPieceCount, boolean allowForOtherCompany, long customerID, long clientID, 
			String secondaryIdCode) throws ServerArchipelException;

	void processURIforSortDeviceScan(UniqueResidentialItem uri,
			long sortingDeviceID, long batchID, long customerID, long userID)
				throws ServerArchipelException;

	void cancelSortDeviceScan(long sortingDeviceID)
			throws ServerArchipelException;

	DTOSortBatchQuantities getQuantitiesForSortDeviceScan(long sortingDeviceID,
			long customerID, long batchID) throws ServerArchipelException;

	void releaseUnusedForSortDeviceScan(long sortingDeviceID)
			throws ServerArchipelException;

	DTOCode getBatchLockedInfo() throws ServerArchipelException;

	ArrayList<UniqueResidentialItemFlag> loadResidentialFlagsForWeb(
			long customerID, WebLanguagesDTO languageInfo)
				throws ServerArchipelException;

	ArrayList getAllSortingStationLocationsForDeviceScanInfo(
			long uniqueItemID) throws ServerArchipelException;

	ArrayList<DTOResidentialItemScan> getScansForUniqueItem(long sortingDeviceID,
			long uniqueItemID) throws ServerArchipelException;

	ArrayList offLoadSessionForSortDeviceScan(long locationId,
			long sortingDeviceID) throws ServerArchipelException;

	ArrayList<LTXSortSessionLocContents> offLoadGetLocationsForSortDeviceScan(
			long sortingDeviceID) throws ServerArchipelException;

	LTXSortSessionLocContents offLoadDeleteLocationForSortDeviceScan(
			ArrayList sortingDeviceSessionId) throws ServerArchipelException;

	ArrayList getCommandsForDevice(long locationId, int sortingDeviceID,
			ArrayList lastProcessedProductionScanID)
				throws ServerArchipelException;

	int verifyCorrectedNote(long clientDeliveryNoteID, long customerID)
			throws ServerArchipelException;

	/**
	 * Web overload of the same name as the long-returning method above. It is distinguished only
	 * by its parameter list, because Java does not overload on return type.
	 */
	DTOUniqueResidentialItemWeb existsUniqueResidentialItemForIDcode(
			String idCode, long clientID, boolean checkCheckDigit,
			long companyId) throws ServerArchipelException;

	DTOUniqueResidentialItemWeb existsSecondaryUniqueResidentialItemForIDcode(
			String idCode, long clientID, long companyId)
				throws ServerArchipelException;

	DTOUniqueResidentialItemWeb existsUniqueResidentialItemForIDcodeAndPlant(
			String idCode, long plantID, boolean checkCheckDigit)
				throws ServerArchipelException;

	DTOUniqueResidentialItemWeb existsSecondaryUniqueResidentialItemForIDcodeAndPlant(
			String idCode, long plantID) throws ServerArchipelException;

	long existsRaggedItemForIDcode(String idCode, long plantID, boolean hasOtherOwner)
			throws ServerArchipelException;

	void takeUniqueResidentialItemOutOfCirculationForWeb(long customerID,
			String uniqueItemID) throws ServerArchipelException;

	DTOUniqueResidentialItemWeb loadUniqueResidentialItemForWeb(
			long currentUniqueItemID, WebLanguagesDTO languageInfo)
				throws ServerArchipelException;

	ClientResident addClientResidentForWeb(ClientResident newClient)
			throws ServerArchipelException;

	ClientResident updateClientResidentForWeb(ClientResident newClient)
			throws ServerArchipelException;

	ClientResident updateClientResidentInfoForWeb(ClientResident newClient)
			throws ServerArchipelException;

	boolean isBatchClosed(long batchID) throws ServerArchipelException;

	URIScanInfo getURIforOUTSCANSORTDEVICEProcessCount (URIScanInfo scanInfo, long customerID) throws ServerArchipelException;

	ArrayList getPrintQueueResidentialItemsPerClient(long customerID, long clientID)
			throws ServerArchipelException;

	void updateAllPrintQueueResidentialItem(ArrayList tempPrintQueues,
			boolean ignore) throws ServerArchipelException;

	boolean existsCustomersInBatchForDeliveryNotePrinting(long batchID, List<Integer> notes)
			throws ServerArchipelException;

	ArrayList getCollectionForSwitchBoard(SelectionCriteria criteria)
			throws ServerArchipelException;

	void copyProductsFromInventoryCategory(CallbackObject cb, long invCatID,
			long clientID, long customerID, boolean overwriteExisting, int selected)
				throws ServerArchipelException;
	
	boolean existsInventoryCategoryForProduct (long productID) throws ServerArchipelException;
	
	/**
	 * The result is an array of boxed Booleans, so each element can hold null. Unboxing an element
	 * directly throws NullPointerException if it does.
	 */
	Boolean[] getAllUsedForOptionSelected(long selectedOption, long productID) throws ServerArchipelException;

	ArrayList<ClientRentAdjustmentView> loadAllForClientScreen(long customerID) throws ServerArchipelException;

	ArrayList getAllClientResidentsActiveOnDelivDate(SelectionCriteria costumerSelection, boolean onlyActiveForCombo, long delivDate) throws ServerArchipelException;

	ArrayList getAllClientPrivatePersonsActiveOnDelivDate(SelectionCriteria costumerSelection, boolean onlyActiveForCombo, long delivDate) throws ServerArchipelException;

	void closeCorrectionClientDeliveryNote(ClientDeliveryNote clientDelNote, boolean saveProducts) throws ServerArchipelException;

	void cancelClientDeliveryNote(long clientDelNoteID) throws ServerArchipelException;

	long addClientDeliveryNoteWithLines(PersistentObject firstClientDelNote, boolean closeBatch) throws ServerArchipelException;

	void addClientDeliveryNoteSpecChargesList(List list1, ClientDeliveryNote deliveryNote) throws ServerArchipelException;

	// Residential rent
	ArrayList<ClientRentAdjustment> loadAllForClientRentAdjustmentsScreen(long customerID, long clientID, long productID, long sizeID)
			throws ServerArchipelException;

	boolean existsClientRentAdjustment(long customerID, long clientID, long productID, long sizeID) throws ServerArchipelException;

	ArrayList<ClientRentAdjustmentView> loadResidentialRentForNewClient(long residentID, long departmentID)
		throws ServerArchipelException;

	ArrayList loadResidentialRentProducts(long clientID, long customerID) throws ServerArchipelException;

	ClientRentAdjustmentView loadClientRentAdjustmentView(long selectedClientRentAdjustmentID) throws ServerArchipelException;

	ArrayList loadResidentialRentSizeDefinitionsForProduct(long clientID, long customerID, long selectedClientRentAdjustmentID) throws ServerArchipelException;

	ArrayList loadResidentialRentFinMethodsForProductAndSize(long clientID, long customerID, long clientRentAdjustmentViewProduct2, long clientRentAdjustmentViewSize2) throws ServerArchipelException;

	/**
	 * newPrice is an int, while findPriceForClientRentAdjustment returns a double. Passing a
	 * computed price here needs an explicit narrowing that drops the fraction.
	 */
	boolean verifyNegativeRent(long TaxRentUnit, long vatChargeUnit, long clientID, long customerID, long productID, long sizeID, int newPrice) 
			throws ServerArchipelException;

	ClientRentAdjustment loadClientRentAdjustment(long selectedClientRentAdjustmentID) throws ServerArchipelException;

	double findPriceForClientRentAdjustment(long customerID, long productID, long sizeDefinition, long finMethod) throws ServerArchipelException;

	long getCustomerForEndUserPriceListDefined(long customerID) throws ServerArchipelException;

	void processURIforSpecialScan(long customerID, ArrayList selectionItems,
			SpecialScan sp) throws ServerArchipelException;
	
	ArrayList<NoBudgetClient> getAllNoBudgetClient(long sscID, long customerID,
			long clientID) throws ServerArchipelException;

	long determinePickUpDateForBPU(long customerID, long departmentID) throws ServerArchipelException; 
	
	ArrayList loadCustomerDeliveryDays(long id, int week) throws ServerArchipelException;
	
	ArrayList determineDayDescriptionsForBPU(long customerID) throws ServerArchipelException;

	void createBPU(BatchPickUp newBPU) throws ServerArchipelException;
	
	void storeBPU(BatchPickUp bpu) throws ServerArchipelException;

	/**
	 * Overloaded with a three-argument form that adds a boolean flag. Both take raw Lists, so the
	 * element types are not checked at compile time.
	 */
	void storeFlagsOfAllUniqueResidentialItem(List list1, List flags)
			throws ServerArchipelException;

	List<Batch> getAllBatchesMinInfo(SelectionCriteria criteria) throws ServerArchipelException;

	ArrayList getDataForCompletnessCheckOutscanSort(long plantID, long sortingStationID, int batchID) throws ServerArchipelException;

	ClientDeliveryNote getClientDelNoteForEmptyBox(long batchID, long boxID) throws ServerArchipelException;

	void updateEmptiedClientDeliveryNote(long clientDelNoteID) throws ServerArchipelException;

	boolean existsCustomersInBatchForCustomerStickersPrinting(long batchID) throws ServerArchipelException;

	/**
	 * Three-argument form. The seven-argument overload adds a plant id and staging, label and
	 * rack-quantity flags.
	 */
	List<PackingNote> generateResidentialDeliveryNotesForBatch(
			CallbackObject cb, Batch batch, int notePrintOption) throws ServerArchipelException;

	List<PackingNote> generateResidentialDeliveryNotesForBatch(CallbackObject cb, Batch batch, 
			int notePrintOption, long plantID, boolean useStaging, boolean createLabelsVirtualItems, boolean updRackQuantities) 
					throws ServerArchipelException;

	void updateClientDeliveryNotesForBatch(Batch batch, int year, long plantID)
			throws ServerArchipelException;

	// PRESORT
	PresortBatch getPresortBatch(long customerID, int plantID) throws ServerArchipelException;

	boolean isPresortBatchClosed(long customerID, int plantID) throws ServerArchipelException;

	boolean isPresortDefinedForCustomer(long customerID, int plantID) throws ServerArchipelException;

	boolean existPresortBatchesNotClosed(long customerID, int plantID) throws ServerArchipelException;

	URIScanInfo getURIForScanID(String scanID, boolean useWeb) throws ServerArchipelException;
	
	List<Batch> getBatchesForScanID(URIScanInfo scan, int ignoreCustomer, int biStations, int plantID, List<Integer> batchTypes, boolean overriding)
			throws ServerArchipelException;

	ArrayList<PackingNote> getResidentialDeliveryNotesForBatch(long deliveryPlanningID, int processingDate)
			throws ServerArchipelException;
	
	long getDeliveryDateForClosedPresortBatch(long deliveryNotesList) throws ServerArchipelException;

	ArrayList<String> getOutscanWorkstationsCodes(long loc) throws ServerArchipelException;
	
	Batch getBatchExtraInfo(long manualDate) throws ServerArchipelException;

	long getNextDeliveryDateAtOutscan(Customer customer, Batch batch)
			throws ServerArchipelException;

	Batch updateRouteForBatch(long nextDeliveryDate, long currentOrderBatchID)
			throws ServerArchipelException;

	ClientDeliveryNote getClientDeliveryNoteForCorrection(long selectedClientDelNoteID) throws ServerArchipelException;

	void reopenPresortBatch(long customerID, int plantID) throws ServerArchipelException;

	ArrayList getPresortBatchDetails(long i) throws ServerArchipelException;
	
	long getUniquePresortBatch(long customerID, int plant) throws ServerArchipelException;
	
	Client getClientToMove(long customerID, boolean useWeb) throws ServerArchipelException;

	IPrintQueue moveUniqueResidentialItemFromWeb(long uniqueID, long departmentId, long clientNumber, ArrayList<UniqueResidentialItemFlag> tagList, String description, boolean allowPrinting) throws ServerArchipelException;

	HashMap<Integer, WorkstationBoxPosition> getWorkstationBoxPosition(long customerID, int clientNumber) throws ServerArchipelException;

	// *** WEBCENTER ***
    ArrayList processURIScanFromWebAndGetURIAndFlags(long uniqueID, String description, WebLanguagesDTO languageInfo, String id) throws ServerArchipelException;

	long addUniqueResidentialItem(UniqueResidentialItem uniqueResidentialItem) throws ServerArchipelException;

	boolean existMultipleDeliveryDatesInBatch(long batchID) throws ServerArchipelException;

	boolean clientsHaveSameDepartment(ArrayList<Long> clientIds) throws ServerArchipelException;

	String getFMColor(long finishingMethod) throws ServerArchipelException;
	// *** WEBCENTER ***

	boolean shouldPrintCustomerStickersForClientDeliveryNote(long clientDelNoteID, List<Long> validPages) throws ServerArchipelException;

	List<DTOCustomerSpecialScansOnBatch> getAllResidentialSpecialScansForBatch(long batchID, boolean checkOnly) throws ServerArchipelException;

	int getNumberOfReservedBoxesPerBatch(long batchID, int customerID) throws ServerArchipelException;

	ClientContactPerson getContactPersonForType(long contactPersonTypeID) throws ServerArchipelException;

	boolean existsResidentialSpecialScansForBatch(long batchID) throws ServerArchipelException;

	void createClientDeliveryNotesForSpecialScans(long batchID, ArrayList<DTOCustomerSpecialScansOnBatch> scansList) throws ServerArchipelException;
	
	/**
	 * The explicit public modifier is redundant, because interface methods are implicitly public.
	 */
	public String validateClientMove(long ClientID, long customerID, long selectedCustomerID, long departmentRoomID) 
			throws ServerArchipelException;
	
	public String validateClientItemsMove(long batchID, List<Object> tagList, long customerID, long clientID)
			throws ServerArchipelException;


	void sortClientDelNotesSortDevice(long plantID, long batchID,
			long customerID, int correctionDelNoteType, int code) 
					throws ServerArchipelException;

	List<ResidentialItemScan> getResidentialItemScansForClient(SelectionCriteria scanSelection, long residentID)
            throws ServerArchipelException;

	long getClientWithFilters(long customerID) throws ServerArchipelException;

	int getClientFilterAssignProduct(long customerID) throws ServerArchipelException;

	List<ProductListPerCustomer> getProductsForClientFilterOnProductAndFM(long clientID)
			throws ServerArchipelException;

	List<ProductFinishingMethod> getAvailableProductFMPerCustomer(long customerID)
			throws ServerArchipelException;

	List<Client> getClientsWithProductFinishingMethodForCustomer(long productID, long customerID)
			throws ServerArchipelException;

	void copyProductsFMFromClient(long selectedClientID, long managedID)
			throws ServerArchipelException;

	int getNumberOfClientProductFinishingMethodsForPLPC(long customerID,long customerID2, long departmentRoomID)
			throws ServerArchipelException;

	ArrayList<Client> getAllClientsForCustomer(long customerID) throws ServerArchipelException;
	
	int getNoOfProductsInBatch(long batchID) throws ServerArchipelException;
	
	List<Customer> getAllCustomerForMoveClientOnWeb(long customerID, long clientID) throws ServerArchipelException;

	boolean existsClientNoForCustomer(long customerID, long clientNo)
			throws ServerArchipelException;

	String validateClientMoveOnWeb(long clientID, long customerIDFrom,
			long customerIDTo, long departmentRoomID) throws ServerArchipelException;

	String moveClientOnWeb(long clientID, long customerIDFrom, long customerIDTo, long departmentRoomID, long clientNumber, long clientNo, String billingCode) throws ServerArchipelException;

	void storeFlagsOfAllUniqueResidentialItem(List allUsedResult,
			List allWebResult2, boolean flag) throws ServerArchipelException;

	BusinessUnit calculateBusinessUnitForPrintingLabels(Customer customer, Product product) throws ServerArchipelException;

	PrintQueueResidentialItem reprintLabelForUniqueResidentialItemWEB(String customerID, Customer cust, Product prod, String quantity) throws ServerArchipelException;

	boolean exitsResidentialRent(long productID, long residentID,	long productSizeID, long finishingMethodID) throws ServerArchipelException;

	Collection<ClientRentAdjustmentView> loadAllRentAdjForProductSizeFM(long productID, long sizeDefinitionID, long finishingMethodID)throws ServerArchipelException;

	void takeURIOutOfCirculationAndUpdPQ(UniqueResidentialItem uri) throws ServerArchipelException;

	URIScanInfo getURIForLoadScan(String encodedMessage)throws ServerArchipelException;

	void processURIForLoadScan(long plantID, boolean checkOnly,
			ArrayList<?> uriList, SortingCabinetBox sortingCabinetBox) throws ServerArchipelException;

	void updateSortingCabinetBoxForUniqueResidentialItemID(long scanID)
			throws ServerArchipelException;

	int getOutscanStatusForBatches(List<Long> batchIds)
			throws ServerArchipelException;

	void createAssignedByCustomerFlag(long customerID)
			throws ServerArchipelException;

	boolean isBatchClosedForThisWorkstation(long plantID, long batchID)
			throws ServerArchipelException;

	int processURIForExtraBox(URIScanInfo uriInfoFromMessage, long customerID, boolean printLabels)
			throws ServerArchipelException;

	void markAllFinishingMethodsAsCompleted(long uniqueResidentialItemID)
			throws ServerArchipelException;

	void detachFlagFromUniqueItem(long uniqueResidentialItemID,
			long residentialItemFlagID) throws ServerArchipelException;

	/**
	 * Returns a boxed Integer rather than an int, so callers that unbox it must allow for null.
	 */
	Integer getBoxNumber(long customerID, long plantID)
			throws ServerArchipelException;

	SortingCabinetBox getSortingCabinetBox(long customerID, long plantID)
			throws ServerArchipelException;

	boolean existClientInvoiceCategoryChargerForClientID(
			long selectedClientID, List<Long> oldSelectedChargerForClient)
			throws ServerArchipelException;

	boolean hasFrequncyForClientInvoiceCategoryChargeDifferentThanForClientID(
			long invoiceCategoryID, int interval) throws ServerArchipelException;

	List<ClientInvoiceCategoryCharge> getClientInvoiceCategoryCharges(
			long clientID) throws ServerArchipelException;

	List<ClientInvoiceCategoryCharge> getClientInvoiceCategoryChargesForCorrectionCDN(
			long clientDeliveryNoteID) throws ServerArchipelException;

	ClientDeliveryNoteSpecCharge getClientDeliveryNoteSpecialCharge(long clientDeliveryNoteLineID, long invoiceCharge)
			throws ServerArchipelException;

	boolean hasDefaultCategory(long customerID) throws ServerArchipelException;

	List<DTODelayedBatch> getDelayedPiecesForBatch(long batchID) throws ServerArchipelException;

	boolean existsCDNForBatch(long batchID) throws ServerArchipelException;

	boolean existsUriForClient(long clientID) throws ServerArchipelException;

	void ragInBatchResidential(CallbackObject cb, RagInBatchResidentialSelectionDTO system, String username) throws ServerArchipelException;

	void ragInBatchResidentialTestRun(CallbackObject cb, RagInBatchResidentialSelectionDTO transferSelection) throws ServerArchipelException;

	List<ResidentialRepair> getResidentialRepairDetails(SelectionCriteria criteria) throws ServerArchipelException;

	void processURIForRewashOrRepair(UniqueResidentialItem item, long batchID, boolean rewash) throws ServerArchipelException;

	double getPriceForClientRentAdjustmentView(long productID, long residentID, long departmentID, long sizeDefinitionID) throws ServerArchipelException;

	Client getClientForTS(long customerID) throws ServerArchipelException;
	
	public CustomerResidentialSettings getCustomerResidentialSettingsNoLogNoDataFoundException(long customerID) throws ServerArchipelException;

	List<DepartmentRoom> getAllDepartmentRoomsForClientType(long id, int isPrivatePerson, boolean limitSelect)throws ServerArchipelException;

	/**
	 * The only method here that also declares ScanException, so callers must handle that checked
	 * exception in addition to ServerArchipelException.
	 */
	void processLinenPoolItems(URIScanInfo uri) throws ServerArchipelException, ScanException;

	boolean validateDateActiveForDummyClient(long ctlClientID2, long ctlCustomerID2, long plantIDTo) throws ServerArchipelException;

	boolean isAnotherClientActive(long ctlClientID2, long ctlCustomerID2, long plantIDTo, int year) throws ServerArchipelException;

}
