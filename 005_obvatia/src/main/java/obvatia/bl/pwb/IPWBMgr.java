/*
 * Declares the server-side contract for residential items that carry their own ID codes. It covers
 * looking these items up and processing them at inscan, presort, outscan, sort-device and load
 * scans. It also covers keeping clients and their delivery notes, building, sorting and closing
 * batches and presort batches, printing and reprinting labels, and managing rent adjustments and
 * invoice category charges. Scan lookups turn a scanned code string into a URIScanInfo, and the
 * matching process methods take a numeric item id plus a flag list. Every method declares
 * ServerArchipelException, and many results are raw ArrayList or PersistentObject values that
 * callers must cast.
 */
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
 * Extends IGenericManager, so any implementing class must also supply that interface's methods. It
 * declares no fields, constants, static or default methods, and every member is implicitly public
 * and abstract.
 */
public interface IPWBMgr extends IGenericManager {
	// **** Client ****
	void modifyProduct(long uiID, long productID, long sizeDefinitionID,
			long finMethID, long wpID, long colorID,
			long cdnID, boolean outscan)
				throws ServerArchipelException;

	/**
	 * Takes the same first six ids as modifyProduct, in the same order, but has no delivery-note
	 * id or outscan flag. All six are longs, so swapping the size and finishing-method ids still
	 * compiles; keep the order productID, sizeDefinitionID, finMethID, wpID, colorID.
	 */
	void assignProduct(long uiID, long productID, long sizeDefinitionID,
			long finMethID, long wpID, long colorID)
				throws ServerArchipelException;

	// **** End Client ****

	// Labels

	IDCodeAndPrintQueue generateLabel(UniqueResidentialItemDTO item,
			long labelPrinterID, boolean shouldInvoiceLabels, int dialogType)
			throws ServerArchipelException;

	// ******** URI functions ********

	URIScanInfo getURIforINSCAN(String idCode, long batchID, boolean bulkScan, boolean shouldTriggerUnknownIDException) throws ServerArchipelException;

	/**
	 * Takes only the scanned code, unlike the INSCAN variant, which also takes a batch and bulk-scan
	 * and unknown-id flags.
	 */
	URIScanInfo getURIforPRESORT(String idCode) throws ServerArchipelException;

	/**
	 * Positional parameters of the same primitive type (several longs, a double grossWeight and a double
	 * tareWeight) are easy to transpose without a compile error, so keep call sites in this exact
	 * order.
	 */
	ClientDeliveryNote processSelectClient(long batchID, long customerID,
			long clientID, String name, Address address, String remark, long weighingCategoryID, double grossWeight, double tareWeight, int weightDecimals, String weightSequenceNr, Timestamp weightTimestamp, long routeStopID, long cdNoteID, int originCDN)
				throws ServerArchipelException;

	/**
	 * Both INSCAN process forms start with uriID and end with scanFlags, updateLabel and
	 * newClientID. This bulk form also carries batch, customer, route and delivery-note ids.
	 * scanFlags is a raw ArrayList, so the compiler checks nothing about its elements, and a wrong
	 * element type can only show up at runtime.
	 */
	void processURIforINSCANBulk(long uriID, long batchID, long customerID,
			long routeID, long cdnID, ArrayList scanFlags, boolean updateLabel, long newClientID) throws ServerArchipelException;

	/**
	 * Unlike the bulk form, this signature has no batchID, customerID or routeID. Whatever the
	 * implementation needs of those has to be reached through cdnID or stored data.
	 */
	void processURIforINSCANClient(long uriID, long cdnID, ArrayList scanFlags, boolean updateLabel, long newClientID) throws ServerArchipelException;

	/**
	 * Takes only the item id and the flag list, matching getURIforPRESORT, which takes only the
	 * scanned code.
	 */
	void processURIforPRESORT(long uriID, ArrayList scanFlags) throws ServerArchipelException;

	/**
	 * Three longs in the order client, master batch, route; a transposition compiles and silently
	 * looks up a different note.
	 */
	ClientDeliveryNote getClientDeliveryNoteForBulk(long clientID, long masterBatchID, long routeID) throws ServerArchipelException;

	/**
	 * year and week are adjacent ints, so passing them reversed compiles and asks for a number in
	 * a different period.
	 */
	long getNextAvailableBatchNumber(int year, int week) throws ServerArchipelException;

	/**
	 * getMinClient and getMaxClient share a single customer id parameter and return
	 * PersistentObject. Callers cast the result to the class they expect, and a wrong cast fails
	 * with ClassCastException at runtime.
	 */
	PersistentObject getMinClient(long customer_id) throws ServerArchipelException;

	PersistentObject getMaxClient(long customer_id) throws ServerArchipelException;

	/**
	 * Returns PersistentObject while updateClient takes a Client, so a read-change-write round
	 * trip needs a cast in between.
	 */
	PersistentObject getClient(long id) throws ServerArchipelException;

	void updateClient(Client client) throws ServerArchipelException;

	void deleteClient(long id) throws ServerArchipelException;

	/**
	 * The result is a bare long, not an object, so the case where no single client qualifies has
	 * to be encoded as a long value chosen by the implementation. The delivery date is also passed
	 * as a plain long.
	 */
	long getActiveClientNumberIfOnlyOne(long customerID,
			long delDateL, boolean onlyResidentsWithNoStops)
				throws ServerArchipelException;

	/**
	 * Has the same parameters as getAllClientPrivatePersons. The ActiveOnDelivDate variants of
	 * both add a trailing deliveryDate.
	 */
	ArrayList getAllClientResidents(SelectionCriteria sc, boolean onlyActive)
			throws ServerArchipelException;

	ArrayList getAllClientPrivatePersons(SelectionCriteria sc, boolean onlyActive)
			throws ServerArchipelException;

	ArrayList getClientCollectionForCombo(SelectionCriteria criteria)
				throws ServerArchipelException;

	/**
	 * Nine parameters, seven of them longs. toDepartmentRoomID, toClientInvoiceCategoryID,
	 * toClientNumber and toFlagID sit side by side, so a transposition compiles. moveClientOnWeb
	 * shares the first six parameters in the same order.
	 */
	String moveClient(long fromClientID, long toCustomerID, long toDepartmentRoomID,
			long toClientInvoiceCategoryID, long toClientNumber, long toFlagID, boolean bMoveContactPersons,
			long reasonCodeForRent, int presortNumber) throws ServerArchipelException;

	long getNextClientNumber(long customerId) throws ServerArchipelException;

	/**
	 * Takes customerID and a client number, not a client id. Passing a client's database id here
	 * compiles but asks about a different value.
	 */
	long getClientNumberToMove(long customerID, long clientNumber)
			throws ServerArchipelException;

	/**
	 * One of the few list methods here with a typed element, so callers read CustomerProdSizeFM
	 * entries without casts.
	 */
	ArrayList<CustomerProdSizeFM> getProductsInfoPerClient(
		long clientID, WebLanguagesDTO languages, boolean fromDesktopClient)
		throws ServerArchipelException;

	/**
	 * customerID and excludeClientID are adjacent longs that are easy to swap; presortNumber is an
	 * int and comes first.
	 */
	int getPresortSize(int presortNumber, long customerID, long excludeClientID)
			throws ServerArchipelException;

	int getDefaultPresortNumber(long customerID, int limit) throws ServerArchipelException;

	/**
	 * fromDate is a plain long, so its unit and origin are fixed by the implementation, not by the
	 * type.
	 */
	ArrayList getWashHistoryPerClient(long clientID, long fromDate, boolean onlyNotInvoiced) throws ServerArchipelException;

	ArrayList getDelayedProductsPerClient(long clientID, boolean onlyOutstanding) throws ServerArchipelException;

	List getAllDepartmentRooms(long departmentID) throws ServerArchipelException;

	List getAllActiveDepartmentRooms(long departmentID) throws ServerArchipelException;

	/**
	 * One of three getUniqueResidentialItem overloads: this one looks up by numeric id, and the
	 * other two look up by id code, with or without a business unit. The argument's static type decides
	 * which overload is called.
	 */
	PersistentObject getUniqueResidentialItem(long uniqueItemID) throws ServerArchipelException;

	/**
	 * Takes one bare id whose kind is given only by the method name; the compiler cannot tell it
	 * from any other long.
	 */
	ArrayList getAllClientCategoriesPerInvenotryCategory(long id) throws ServerArchipelException;

	boolean hasInventoriesLinked(long clientCategoryID) throws ServerArchipelException;

	CustomerResidentialSettings getCustomerResidentialSettings(long customerID) throws ServerArchipelException;

	boolean isResidentialCustomer(long customerID) throws ServerArchipelException;

	List getAllInventoryCategoryProducts(long inventoryCategoryID) throws ServerArchipelException;

	ArrayList getAllAvailableProductsPerInventoryCategory(long customerID ,long inventoryCategoryID ,long taxGroupID ,int useForInvoicing) throws ServerArchipelException;

	List getAllClientContactPersons(long clientID) throws ServerArchipelException;

	long getNextCPNumber(long clientID) throws ServerArchipelException;

	List getAllClientFinishingMethods(long clientID) throws ServerArchipelException;

	void updateAllClientFinishingMethods(long clientID, List data)
			throws ServerArchipelException;

	void deleteClientFinishingMethod(long clientID, long finishingMethodID)
			throws ServerArchipelException;

	/**
	 * An int or long argument selects the numeric-id overload. Only a String argument reaches this
	 * form or the one with a business unit.
	 */
	PersistentObject getUniqueResidentialItem(String idCodeStr) throws ServerArchipelException;

	PersistentObject getUniqueResidentialItem(String idCodeStr, long businessUnitID) throws ServerArchipelException;

	ArrayList getAllProductsPerCustomerForResidentialItems(long customerID) throws ServerArchipelException;

	/**
	 * times is an int count of items to create. The web variant,
	 * createUniqueResidentialItemsForWeb, takes labelPrinterID and stationNumber and has neither
	 * of the two user flags.
	 */
	ArrayList createUniqueResidentialItems(UniqueResidentialItemProduct product,
			int times, boolean createClientDeliveryNote, long labelLayoutID, boolean userSaysToInvoice, boolean userSaysToChargePatching)
			throws ServerArchipelException;

	/**
	 * Typed as PersistentObject, so any persistent object compiles here even if it is not a
	 * residential item.
	 */
	void updateResidentialItem(PersistentObject item) throws ServerArchipelException;

	/**
	 * The three ids follow the order product, size definition, client, and all are longs.
	 */
	ArrayList getAllFinishingMethods(long product_ID, long sizeDefinition_ID, long client_ID) throws ServerArchipelException;

	ArrayList getAllUniqueResidentialItemFlags(long uniqueResidentialItemID, boolean justActive) throws ServerArchipelException;

	boolean areFlagsForWebAvailable() throws ServerArchipelException;

	void storeAllUniqueResidentialItemFlags(long uniqueResidentialItemID, List list)
			throws ServerArchipelException;

	LabelLayout getCodeLabelLayoutForResidentialItem(long residentialItemID, boolean isRag)
			throws ServerArchipelException;

	/**
	 * Returns a typed List, while getAllUniqueResidentialItems below returns a raw ArrayList for
	 * the same client id.
	 */
	List<UniqueResidentialItemProduct> getAllUniqueResidentialItemProducts(long client_ID, long product_ID)
			throws ServerArchipelException;

	ArrayList getAllUniqueResidentialItems(long client_ID) throws ServerArchipelException;

	/**
	 * Overloaded with the (String, boolean) form below. The single-argument form always checks the
	 * business unit, and the two-argument form takes a flag that says whether to check it.
	 */
	long getUniqueResidentialItemID(String idCodeStr) throws ServerArchipelException;
	
	/**
	 * Passing a String alone resolves to the single-argument form. Adding a boolean selects this
	 * one.
	 */
	long getUniqueResidentialItemID(String idCodeStr, boolean checkBU) throws ServerArchipelException;

	/**
	 * isPrimary and isGenerate are adjacent booleans, so swapping them compiles. The result is a
	 * String whose content the signature does not define.
	 */
	String changeIDCode(UniqueResidentialItem uniqueResidentialItem, String newIdCode,
			boolean isPrimary, boolean isGenerate)
				throws ServerArchipelException;

	String getPrimaryOrSecondaryID(long id, boolean primary) throws ServerArchipelException;
	
	/**
	 * Same shape as changeIDCode without the isPrimary flag.
	 */
	void addSecondaryID(UniqueResidentialItem uniqueResidentialItem, String newIdCode,
			boolean isGenerate) throws ServerArchipelException;

	/**
	 * Both the input list of items and the result are raw ArrayLists, so element types rest on
	 * convention between caller and implementation.
	 */
	ArrayList reprintLabels(ArrayList uris, long workstation_ID, long labelLayoutID)
			throws ServerArchipelException;

	int getMaxPageNumber(int app)
			throws ServerArchipelException;

	/**
	 * Remarks are keyed by the pair of customer id and ldate, both for reading and for deleting.
	 */
	CustomerClientDelNoteRemark getCustomerClientDelNoteRemark(long custID, long ldate)
			throws ServerArchipelException;

	/**
	 * Add and update take PersistentObject, not CustomerClientDelNoteRemark, so any persistent
	 * type compiles here. Only add returns a long.
	 */
	long addCustomerClientDelNoteRemark(PersistentObject remark)
			throws ServerArchipelException;

	void updateCustomerClientDelNoteRemark(PersistentObject remark)
			throws ServerArchipelException;

	void deleteCustomerClientDelNoteRemark(long custID, long ldate)
			throws ServerArchipelException;

	ArrayList getAllCustomerClientDelNoteRemarks(SelectionCriteria criteria)
			throws ServerArchipelException;

	/**
	 * Takes the whole item object. takeUniqueResidentialItemOutOfCirculationForWeb takes an id and
	 * a station code instead.
	 */
	void rewashUniqueResidentialItem(UniqueResidentialItem uniqueResidentialItem) throws ServerArchipelException;

	void takeUniqueResidentialItemOutOfCirculation(UniqueResidentialItem uniqueResidentialItem) throws ServerArchipelException;

	/**
	 * The last parameter is the test-run flag: a test run takes nothing out of circulation.
	 */
	void takeOutOfCirculationResidential(CallbackObject progress, SelectionCriteria sc, boolean testRun) throws ServerArchipelException;

	/**
	 * year, week and absDayOfWeek are three adjacent ints, so their order matters.
	 * possibleStatuses is a list of status codes that filters the batches.
	 */
	List<Batch> getAllBatchesForTS(long businessUnitID, int year, int week, int absDayOfWeek,
			List<Integer> possibleStatuses, SelectionCriteria criteria)
				throws ServerArchipelException;

	/**
	 * cdnOrigin is an int, like the originCDN argument of processSelectClient.
	 */
	int getNumberOfClientDelNotesInBatch(long batchID, int cdnOrigin) throws ServerArchipelException;

	/**
	 * Keyed by client and batch. getAnyClientDelNoteIDInBatch takes a customer id in the first
	 * position instead, and both are longs, so calling the wrong one compiles.
	 */
	long getClientDelNoteIDInBatch(long clientID, long batchID) throws ServerArchipelException;

	void updateClientDeliveryNote(ClientDeliveryNote cdn)
			throws ServerArchipelException;

	List<DTOProductInBatch> getProductsInBatch(long batchID) throws ServerArchipelException;

	/**
	 * Two closeBatch overloads exist. This one returns nothing. The other returns an ArrayList and
	 * adds a presort number and print flags. Both begin with the same six parameters, so the
	 * remaining arguments decide which overload is called.
	 */
	void closeBatch(CallbackObject progress, ArrayList batches,
			long employeeID, boolean extraHandling, long lSpecificDelDate, boolean generateRDN) 
			throws ServerArchipelException;

	/**
	 * The returning overload of closeBatch. It adds a presort number and printCDN and printRDN flags,
	 * which the void overload lacks.
	 */
	ArrayList closeBatch(CallbackObject progress, ArrayList batches,
			long employeeID, boolean extraHandling, long lSpecificDelDate, boolean generateRDN,
			int presortNumber, boolean printCDN, boolean printRDN)
				throws ServerArchipelException;

	/**
	 * Takes one batch id but returns a list of batches.
	 */
	ArrayList<Batch> updateBatchesForPrintBatchCards(long batchID)
			throws ServerArchipelException;

	BatchColor getNextBatchColor(SelectionCriteria criteria) throws ServerArchipelException;

	/**
	 * Mixes an int mode with two booleans and a SelectionCriteria; the two booleans are adjacent
	 * and easy to swap.
	 */
	ArrayList getAllTouchScreenButtonsSettings(long customerID, int mode, boolean excludeSales, boolean allProductsSetting, SelectionCriteria sc)
			throws ServerArchipelException;

	ArrayList<TouchScreenPage> getAllTouchScreenPagesForBagTagSoilCount(long customerID, long distributionPointID)
			throws ServerArchipelException;

	/**
	 * Receives an existing note and returns a ClientDeliveryNote. The returned note need not be
	 * the same instance that was passed in, so callers should go on with the return value.
	 */
	ClientDeliveryNote addCountingsPerClientDeliveryNote(
			ClientDeliveryNote existingCdn, Batch batch, long customerID, long clientID,
			boolean in, ArrayList list) throws ServerArchipelException;

	/**
	 * presortCustomer and outscanInBulk are booleans separated by the int presortNumber, and
	 * sortOrder is a further int at the end.
	 */
	void sortBatch(Batch batch, long customerID, long routeID, boolean presortCustomer, int presortNumber, boolean outscanInBulk, int sortOrder)
			throws ServerArchipelException;

	/**
	 * Here the unknown-id flag is the last parameter, named throwUnknownIDException. In
	 * getURIforINSCAN it is named shouldTriggerUnknownIDException, and late and presortNumber sit
	 * between it and bulkScan.
	 */
	URIScanInfo getURIforOUTSCAN(String idCode, long batchID, boolean bulkScan, boolean late, int presortNumber, boolean throwUnknownIDException)
			throws ServerArchipelException;

	/**
	 * Four of the eight parameters are booleans. Unlike the INSCAN process methods, which return
	 * void, this one returns a ClientDeliveryNote.
	 */
	ClientDeliveryNote processURIForOUTSCAN(long uriID, long batchID,
			boolean accept, ArrayList scanFlags, boolean late,
			boolean updateLabel, boolean reopenPresortBatch, long clientIDToMove)
				throws ServerArchipelException;

	/**
	 * Same leading five parameters as getURIforOUTSCAN, but a sortSessionID long replaces the
	 * unknown-id flag.
	 */
	URIScanInfo getURIforOUTSCANSORTDEVICE (String idCode, long batchID, boolean bulkScan, boolean late, int presortNumber, long sortSessionID) throws ServerArchipelException;

	/**
	 * The desktop form names a label printer, a delivery note and a new client by id.
	 * reprintLabelWEB names only the item and a station number string.
	 */
	PrintQueueResidentialItem reprintLabel(long uriID, long labelPrinterID,
			long cdnID, long newClientID)
				throws ServerArchipelException;

	PrintQueueResidentialItem reprintLabelWEB(long uriID, String stationNumber)
			throws ServerArchipelException;

	List getAllClientDeliveryNoteLines(long clientDeliveryNoteID)
			throws ServerArchipelException;

	/**
	 * Both batch and presort number are needed, so the answer can differ between presort numbers
	 * of one batch.
	 */
	boolean canCloseBatch(long batchID, int presortNumber) throws ServerArchipelException;

	BusinessUnit getInvoiceBusinessUnit(WeighingCategory wc)
			throws ServerArchipelException;

	/**
	 * The boolean picks between two sets of line items for the same note-line id.
	 */
	List<ClientDeliveryNoteLineDelItems> getClientDeliveryNoteLineDelItems(
			long clientDelNoteLineID, boolean delayed)
				throws ServerArchipelException;

	ClientResident getClientByName(long customerId, String name)
			throws ServerArchipelException;

	long getCLientDeliveryPointForDeliveryNote(long clientID)
			throws ServerArchipelException;

	/**
	 * Fourteen parameters: twelve longs and two ints. Each range is given as min then max:
	 * departments, clients, batch numbers, notes, then dates. year and week come between the
	 * client and batch ranges. A misplaced argument compiles and only narrows or widens the
	 * report.
	 */
	ArrayList printClientDeliveryNoteReport(long buID, long customerID,
			long minDepartment, long maxDepartment, long minClient, long maxClient,
			int year, int week, long minBatchnr, long maxBatchnr, long minNote, long maxNote,
			long lminDate, long lmaxDate) throws ServerArchipelException;

	/**
	 * The four-argument form, which passes bInscan as true. The five-argument overload adds the
	 * bInscan flag, and callers that need it false must use that overload.
	 */
	List<ClientDeliveryNote> getClientDelNotesInBatchForPrint(long batchID, int customerFilter, int presortNumber, ArrayList clientDelNotes)
			throws ServerArchipelException;

	/**
	 * The extra trailing boolean is what makes a call resolve to this overload instead of the
	 * four-argument one.
	 */
	List<ClientDeliveryNote> getClientDelNotesInBatchForPrint(long batchID, int customerFilter, int presortNumber, ArrayList clientDelNotes, boolean bInscan) throws ServerArchipelException;

	ArrayList getAllAvailableProductsPerClientInvoiceCategory(long customerID, long clientInvoiceCategoryID)
			throws ServerArchipelException;

	ArrayList getAllClientsPerClientInvoiceCategory(long customerID, long clientInvoiceCategoryID)
			throws ServerArchipelException;

	/**
	 * Deletion keys a charge by category id and special-charge id. getClientInvoiceCategoryCharge
	 * takes the same pair as parentID and specialcharge_id.
	 */
	void deleteClientInvoiceCategoryCharge(long clientInvoiceCategoryID, long specialChargeID)
			throws ServerArchipelException;

	PersistentObject getClientInvoiceCategoryCharge(long parentID, long specialcharge_id)
			throws ServerArchipelException;

	/**
	 * Add returns a long, while update returns nothing.
	 */
	long addClientInvoiceCategoryCharge(ClientInvoiceCategoryCharge obj)
			throws ServerArchipelException;

	void updateClientInvoiceCategoryCharge(ClientInvoiceCategoryCharge obj)
			throws ServerArchipelException;

	List getAllClientDeliveryNoteSpecCharges(long clientDeliveryNoteID) throws ServerArchipelException;

	/**
	 * Takes the parent note id and the full raw list of charges for that note together.
	 */
	void updateClientDeliveryNoteSpecCharge(long parentID, List allChargesPerClientDeliveryNote)
			throws ServerArchipelException;

	void deleteClientDeliveryNoteSpecCharge(long clientDeliveryNoteSpecChargeID)
			throws ServerArchipelException;

	/**
	 * reprint is an int, not a boolean, so its meaning depends on the values the implementation
	 * checks.
	 */
	void recalculatePrices(CallbackObject progress,
			ArrayList batches, int reprint)
				throws ServerArchipelException;

	int getCountDelNote(long batchID) throws ServerArchipelException;

	boolean existsDeliveryHistory(long invoiceLine) throws ServerArchipelException;

	long getAnyClientDelNoteIDInBatch(long customerID, long batchID) throws ServerArchipelException;

	/**
	 * Takes no argument, so its result can only come from state held by the implementation or its
	 * environment. The overload with a Batch argument and setAddedBatch work on the same kind of
	 * value.
	 */
	Batch getAddedBatch() throws ServerArchipelException;

	/**
	 * Two Batch parameters of the same type, so swapping the batch and the master batch compiles.
	 */
	void setAddedBatch(Batch b, Batch mb)
			throws ServerArchipelException;

	/**
	 * Forms a lock pair with setBatchAddLocked, both keyed by the master batch object.
	 */
	boolean isAddBatchLocked(Batch masterBatch) throws ServerArchipelException;

	void setBatchAddLocked(Batch masterBatch, boolean lock)
			throws ServerArchipelException;

	ArrayList addUniqueResidentialItemForPrintingLabels(
			UniqueResidentialItemProduct urip, boolean generateClientDeliveryNote,
			long labelLayoutID) throws ServerArchipelException;

	/**
	 * Carries the note's time twice in different forms: a Timestamp and a long deliveryDate.
	 */
	ArrayList addClientDeliveryNoteLinesForCounting(long customerID,
			long clientId, long clientDeliveryNoteID, Timestamp cdnTimestamp, long deliveryDate)
				throws ServerArchipelException;

	/**
	 * The result is a byte code whose values are defined by the implementation; callers compare it
	 * against those values, not against a boolean.
	 */
	byte checkExportPathForLCTSort(String path)
			throws ServerArchipelException;

	/**
	 * charset is passed as a String name, not a Charset object.
	 */
	void exportLCTSort(URIScanInfo uri, String path, String charset)
			throws ServerArchipelException;

	void deleteOldLCTFiles(File parent) throws ServerArchipelException;

	boolean getChangeDelDateInBatch(long batchID) throws ServerArchipelException;

	/**
	 * selCDNIDs narrows the update to chosen delivery notes within the batch. The new date is a
	 * plain long.
	 */
	void updateDelDateInBatch(long batchID, long date,
			ArrayList<Long> selCDNIDs) throws ServerArchipelException;

	long getMinDeliveryDateInBatch(long batchID) throws ServerArchipelException;

	/**
	 * Per-client counterpart of getAllProductsPerCustomerForResidentialItems, which takes a
	 * customer id; both parameters are longs.
	 */
	ArrayList getAllProductsPerClientForResidentialItems(long clientID)
			throws ServerArchipelException;

	Batch getAddedBatch(Batch batch) throws ServerArchipelException;

	boolean existsTouchScreenPageForApplication(int application_id)
			throws ServerArchipelException;

	/**
	 * Named like a test but returns an int, so callers read a count or code rather than true or
	 * false.
	 */
	int existsURIForCustomerScreenOutscan(long customer_id, int mode) throws ServerArchipelException;

	/**
	 * Eight parameters, with fromBU and toBU next to the client ids. Products travel as a raw
	 * ArrayList, and the result is raw too.
	 */
	ArrayList moveClientItemsAndReprintLabels(long fromClientID, long toClientID, long fromBU, long toBU, long toFlagID, String remark, ArrayList products, boolean reprintLabels)
			throws ServerArchipelException;

	boolean existsFreeChargeLabels(long clientID) throws ServerArchipelException;

	long getClientSameShortCountCode(long customerID, long clientID, String shortCountCode)
			throws ServerArchipelException;

	/**
	 * The return type is the same ArrayList whether countOnly is set or not, so callers decide by
	 * that flag how to read the result.
	 */
	ArrayList getAllResidentsForWeb(SelectionCriteria sc, ArrayList filters, boolean countOnly, WebLanguagesDTO webLanguages)
			throws ServerArchipelException;

	ArrayList<ClientInvoiceCategory> getAllClientInvoiceCategoryForWeb(long customerID, boolean onlyDefault)
			throws ServerArchipelException;

	/**
	 * Returns one DTO for an exact code match. getAllClientsForShortCode returns a list for
	 * partial matching of the same customer and code.
	 */
	DTOSelectClient getClientForExactMatchingShortCode(long customerID, String code)
			throws ServerArchipelException;

	ArrayList getAllClientsForShortCode(long customerID, String code, boolean showParticipantsOnly) throws ServerArchipelException;

	/**
	 * Same single-versus-list split as the client short-code lookups, here for product, size and
	 * finishing method.
	 */
	DTOSelectProductSizeFinMethod getPSFMForExactMatchingShortCode(long customerID, String shortCode)
			throws ServerArchipelException;

	ArrayList getAllPSFMForShortCode(long customerID, String shortCode) throws ServerArchipelException;

	ArrayList getCommandForMovingDevice(long workstationID)
			throws ServerArchipelException;

	ArrayList getGarmentsPerClient(long clientID, boolean delayedProducts,
			WebLanguagesDTO languages) throws ServerArchipelException;

	ArrayList<DTOClientDeliveryNoteForWeb> getClientDeliveryNotes(long clientID,
			WebLanguagesDTO webLanguages) throws ServerArchipelException;

	boolean clientHasInvoices(long clientID) throws ServerArchipelException;

    ArrayList getClientInvoices(long clientID) throws ServerArchipelException;

	ArrayList getCustomersForNewSortSession(SelectionCriteria selectionCriteria)
			throws ServerArchipelException;

	/**
	 * Returns a boolean for whether a session was created. It needs a batch id, a full Customer
	 * object and a workstation id.
	 */
	boolean createNewSessionForSortDeviceScan(long batchID,
			Customer customer, long workStationID) throws ServerArchipelException;

	List<Batch> getAllBatchesForSortDeviceScan(long customerID)
			throws ServerArchipelException;

	/**
	 * The departments parameter is a String, which the existing note says is comma-separated. The
	 * List form below takes department ids directly.
	 */
	ArrayList<Client> getAllClientsForWebReporting(long customerID,
			String departments) throws ServerArchipelException;

	/**
	 * Overloaded with the (long, String) form above. The second parameter's type (a comma-separated
	 * string versus a list of department ids) selects the variant, and the first long is a customer
	 * id in both.
	 */
	ArrayList<Client> getAllClientsForWebReporting(long customerId,
			List<Long> departmentIds) throws ServerArchipelException;

	Client getClientInfoForUniqueResidentialItem(long uniqueResidentialItemId)
			throws ServerArchipelException;

	/**
	 * This long-returning form has six parameters and a UniqueIdConfiguration. The DTO-returning
	 * overload takes only code, customer, seqOne and plant. Java picks between them by the
	 * argument list, not by return type.
	 */
	long existsUniqueResidentialItemForIDcode (String IDCODE, long webUserPlantID, long clientID, 
			boolean seqOne, long customerID, UniqueIdConfiguration foundConfiguration) throws ServerArchipelException;

	/**
	 * Four parameters returning a long. The secondary-code overload with three parameters returns
	 * a DTO.
	 */
	long existsSecondaryUniqueResidentialItemForIDcode (String IDCODE, long webUserPlantID, long clientID, 
			long customerID) throws ServerArchipelException;

	ArrayList createUniqueResidentialItemsForWeb(UniqueResidentialItemProduct product, 
			int times, boolean createClientDeliveryNote, long labelPrinterID, long labelLayoutID, 
			String stationNumber) throws ServerArchipelException;

	/**
	 * Takes the item object plus batch, client, sort session and sorting station ids, all longs
	 * after the first argument.
	 */
	void processURIforSortDeviceScan(UniqueResidentialItem uri,
			long batchID, long clientID, long ltxSortSessionID, long ltxSortingStationID)
				throws ServerArchipelException;

	void cancelSortDeviceScan(long uriID)
			throws ServerArchipelException;

	/**
	 * Station, customer and workstation are three adjacent longs.
	 */
	DTOSortBatchQuantities getQuantitiesForSortDeviceScan(long ltxSortingStationID,
			long customerID, long workStationID) throws ServerArchipelException;

	/**
	 * The sort-device methods share ltxSortSessionID as their key, so pass the id returned for the
	 * session in use.
	 */
	void releaseUnusedForSortDeviceScan(long ltxSortSessionID)
			throws ServerArchipelException;

	DTOCode getBatchLockedInfo() throws ServerArchipelException;

	ArrayList<UniqueResidentialItemFlag> loadResidentialFlagsForWeb(
			long parentID, WebLanguagesDTO languages)
				throws ServerArchipelException;

	ArrayList getAllSortingStationLocationsForDeviceScanInfo(
			long sortSessionID) throws ServerArchipelException;

	ArrayList<DTOResidentialItemScan> getScansForUniqueItem(long residentialItemID,
			long languageID) throws ServerArchipelException;

	ArrayList offLoadSessionForSortDeviceScan(long batchID,
			long ltxSortSessionID) throws ServerArchipelException;

	ArrayList<LTXSortSessionLocContents> offLoadGetLocationsForSortDeviceScan(
			long ltxSortSessionID) throws ServerArchipelException;

	/**
	 * Takes a raw list of location ids but returns a single location content object.
	 */
	LTXSortSessionLocContents offLoadDeleteLocationForSortDeviceScan(
			ArrayList ltxSortSessionLocationIDList) throws ServerArchipelException;

	/**
	 * messagetype is an int and actionList a raw ArrayList. getCommandForMovingDevice takes only
	 * the workstation id.
	 */
	ArrayList getCommandsForDevice(long workstationID, int messagetype,
			ArrayList actionList)
				throws ServerArchipelException;

	/**
	 * Compares two note ids and returns an int code rather than a boolean; the correction note id
	 * comes first.
	 */
	int verifyCorrectedNote(long correctionNoteId, long correctedNoteId)
			throws ServerArchipelException;

	DTOUniqueResidentialItemWeb existsUniqueResidentialItemForIDcode(
			String idCode, long customerID, boolean seqOne,
			long webUserPlantID) throws ServerArchipelException;

	DTOUniqueResidentialItemWeb existsSecondaryUniqueResidentialItemForIDcode(
			String idCode, long customerID, long webUserPlantID)
				throws ServerArchipelException;

	/**
	 * The plant-only lookups drop the customer id that the other DTO forms take.
	 */
	DTOUniqueResidentialItemWeb existsUniqueResidentialItemForIDcodeAndPlant(
			String idCode, long webUserPlantID, boolean seqOne)
				throws ServerArchipelException;

	DTOUniqueResidentialItemWeb existsSecondaryUniqueResidentialItemForIDcodeAndPlant(
			String idCode, long webUserPlantID) throws ServerArchipelException;

	/**
	 * Returns a long even though it is named as a test. primaryID selects which of the item's
	 * codes is matched.
	 */
	long existsRaggedItemForIDcode(String idCode, long webUserPlantID, boolean primaryID)
			throws ServerArchipelException;

	void takeUniqueResidentialItemOutOfCirculationForWeb(long uniqueResidentialItemID,
			String stationCode) throws ServerArchipelException;

	DTOUniqueResidentialItemWeb loadUniqueResidentialItemForWeb(
			long itemID, WebLanguagesDTO webLanguages)
				throws ServerArchipelException;

	/**
	 * Add and both update forms take and return a ClientResident, so callers should keep the
	 * returned object, which may carry values set on the server.
	 */
	ClientResident addClientResidentForWeb(ClientResident c)
			throws ServerArchipelException;

	ClientResident updateClientResidentForWeb(ClientResident c)
			throws ServerArchipelException;

	ClientResident updateClientResidentInfoForWeb(ClientResident c)
			throws ServerArchipelException;

	boolean isBatchClosed(long batchID) throws ServerArchipelException;

	/**
	 * Takes a URIScanInfo and returns one, so the result may carry updated counts; use the
	 * returned object.
	 */
	URIScanInfo getURIforOUTSCANSORTDEVICEProcessCount (URIScanInfo scanInfo, long ltxsortsessionID) throws ServerArchipelException;

	ArrayList getPrintQueueResidentialItemsPerClient(long clientID, long fromDate)
			throws ServerArchipelException;

	/**
	 * clientIDs is a raw list, and one charge flag applies to all of them.
	 */
	void updateAllPrintQueueResidentialItem(ArrayList clientIDs,
			boolean charge) throws ServerArchipelException;

	/**
	 * Despite its name, printCDN is a list of integer codes, not a flag.
	 */
	boolean existsCustomersInBatchForDeliveryNotePrinting(long batchID, List<Integer> printCDN)
			throws ServerArchipelException;

	ArrayList getCollectionForSwitchBoard(SelectionCriteria criteria)
			throws ServerArchipelException;

	/**
	 * pl is the progress callback. The two inventory category ids are adjacent longs and easy to
	 * swap.
	 */
	void copyProductsFromInventoryCategory(CallbackObject pl, long fromInventoryCategoryID,
			long toInventoryCategoryID, long toCustomerID, boolean eraseProducts, int useForInvoicing)
				throws ServerArchipelException;
	
	boolean existsInventoryCategoryForProduct (long productID) throws ServerArchipelException;
	
	/**
	 * Returns boxed Booleans, so entries may be null, and unboxing a null entry throws
	 * NullPointerException.
	 */
	Boolean[] getAllUsedForOptionSelected(long inventoryCategoryID, long customerID) throws ServerArchipelException;

	ArrayList<ClientRentAdjustmentView> loadAllForClientScreen(long clientID) throws ServerArchipelException;

	/**
	 * Adds a deliveryDate to the parameters of getAllClientResidents; the private-person form
	 * below does the same.
	 */
	ArrayList getAllClientResidentsActiveOnDelivDate(SelectionCriteria sc, boolean onlyActive, long deliveryDate) throws ServerArchipelException;

	ArrayList getAllClientPrivatePersonsActiveOnDelivDate(SelectionCriteria sc, boolean onlyActive, long deliveryDate) throws ServerArchipelException;

	void closeCorrectionClientDeliveryNote(ClientDeliveryNote cdn, boolean createSpecialCharges) throws ServerArchipelException;

	void cancelClientDeliveryNote(long cdnID) throws ServerArchipelException;

	/**
	 * The object is typed as PersistentObject. The boolean marks a correction note, and the result
	 * is a long.
	 */
	long addClientDeliveryNoteWithLines(PersistentObject obj, boolean isForCorrection) throws ServerArchipelException;

	void addClientDeliveryNoteSpecChargesList(List clientDeliveryNoteSpecChargesList, ClientDeliveryNote deliveryNote) throws ServerArchipelException;

	// Residential rent
	ArrayList<ClientRentAdjustment> loadAllForClientRentAdjustmentsScreen(long clientID, long productID, long sizeID, long finMethID)
			throws ServerArchipelException;

	boolean existsClientRentAdjustment(long customerID, long productID, long sizeID, long finMethodID) throws ServerArchipelException;

	ArrayList<ClientRentAdjustmentView> loadResidentialRentForNewClient(long customerID, long dateActive)
		throws ServerArchipelException;

	ArrayList loadResidentialRentProducts(long customerID, long dateActive) throws ServerArchipelException;

	ClientRentAdjustmentView loadClientRentAdjustmentView(long id) throws ServerArchipelException;

	ArrayList loadResidentialRentSizeDefinitionsForProduct(long customerID, long dateActive, long productID) throws ServerArchipelException;

	ArrayList loadResidentialRentFinMethodsForProductAndSize(long customerID, long dateActive, long productID, long sizeID) throws ServerArchipelException;

	/**
	 * qty is an int, while all ids and the date are longs, in the order client, product, size,
	 * finishing method, date, adjustment.
	 */
	boolean verifyNegativeRent(long clientID, long productID, long sizeID, long finMethodID, long dateActive, long clientRentAdjID, int qty) 
			throws ServerArchipelException;

	ClientRentAdjustment loadClientRentAdjustment(long id) throws ServerArchipelException;

	/**
	 * getPriceForClientRentAdjustmentView takes the same four ids in the same order and also
	 * returns a double.
	 */
	double findPriceForClientRentAdjustment(long productID, long sizeID, long finishMethID, long customerID) throws ServerArchipelException;

	long getCustomerForEndUserPriceListDefined(long invoiceNumber) throws ServerArchipelException;

	void processURIforSpecialScan(long uriID, ArrayList scanFlags,
			SpecialScan specialScan) throws ServerArchipelException;
	
	ArrayList<NoBudgetClient> getAllNoBudgetClient(long clientID, long parentID,
			long departmentID) throws ServerArchipelException;

	/**
	 * Returns the pick-up date as a plain long.
	 */
	long determinePickUpDateForBPU(long cdnbatchID, long cdncustomerlinkID) throws ServerArchipelException; 
	
	ArrayList loadCustomerDeliveryDays(long customerID, int typeOfMerchandise) throws ServerArchipelException;
	
	ArrayList determineDayDescriptionsForBPU(long bpulanguageID) throws ServerArchipelException;

	/**
	 * createBPU and storeBPU both take a BatchPickUp and return nothing, so any generated values
	 * can only reach the caller through that object.
	 */
	void createBPU(BatchPickUp batchPickUp) throws ServerArchipelException;
	
	void storeBPU(BatchPickUp batchPickUp) throws ServerArchipelException;

	/**
	 * This two-list form has no removeExisting flag. The three-argument overload adds it.
	 */
	void storeFlagsOfAllUniqueResidentialItem(List uniqueResidentialItems, List flags)
			throws ServerArchipelException;

	List<Batch> getAllBatchesMinInfo(SelectionCriteria criteria) throws ServerArchipelException;

	ArrayList getDataForCompletnessCheckOutscanSort(long batchID, long clientID, int presortNumber) throws ServerArchipelException;

	ClientDeliveryNote getClientDelNoteForEmptyBox(long clientID, long batchID) throws ServerArchipelException;

	void updateEmptiedClientDeliveryNote(long id) throws ServerArchipelException;

	boolean existsCustomersInBatchForCustomerStickersPrinting(long batchID) throws ServerArchipelException;

	/**
	 * Three-argument form. The seven-argument overload adds a delivery date and close-batch and
	 * print flags.
	 */
	List<PackingNote> generateResidentialDeliveryNotesForBatch(
			CallbackObject progress, Batch batch, int presortNumber) throws ServerArchipelException;

	/**
	 * The longer overload adds a specific delivery date and three booleans, closeBatchNow,
	 * printCDN and printRDN, which are easy to swap.
	 */
	List<PackingNote> generateResidentialDeliveryNotesForBatch(CallbackObject progress, Batch batch, 
			int presortNumber, long lSpecificDelDate, boolean closeBatchNow, boolean printCDN, boolean printRDN) 
					throws ServerArchipelException;

	/**
	 * Uses the same batch, presort number and delivery date inputs as generating notes, but
	 * returns nothing.
	 */
	void updateClientDeliveryNotesForBatch(Batch batch, int presortNumber, long lSpecificDelDate)
			throws ServerArchipelException;

	// PRESORT
	PresortBatch getPresortBatch(long batchID, int presortNumber) throws ServerArchipelException;

	/**
	 * Presort state is keyed by batch id plus int presort number throughout this group.
	 */
	boolean isPresortBatchClosed(long batchID, int presortNumber) throws ServerArchipelException;

	boolean isPresortDefinedForCustomer(long customerID, int presortNumber) throws ServerArchipelException;

	boolean existPresortBatchesNotClosed(long batchID, int presortNumber) throws ServerArchipelException;

	/**
	 * Takes only the code and a flag, unlike the other scan lookups, which also take batch ids.
	 */
	URIScanInfo getURIForScanID(String idCode, boolean loadInscanBatch) throws ServerArchipelException;
	
	/**
	 * Takes a URIScanInfo and the same year, week, day and status filters as getAllBatchesForTS.
	 */
	List<Batch> getBatchesForScanID(URIScanInfo scan, int year, int week, int absDayOfWeek, List<Integer> possibleStatuses, boolean forSoilScanID)
			throws ServerArchipelException;

	ArrayList<PackingNote> getResidentialDeliveryNotesForBatch(long batchID, int presortNumber)
			throws ServerArchipelException;
	
	long getDeliveryDateForClosedPresortBatch(long batchID) throws ServerArchipelException;

	ArrayList<String> getOutscanWorkstationsCodes(long clientDelNoteID) throws ServerArchipelException;
	
	Batch getBatchExtraInfo(long batchID) throws ServerArchipelException;

	/**
	 * Needs full Customer and Batch objects, not ids.
	 */
	long getNextDeliveryDateAtOutscan(Customer customer, Batch batch)
			throws ServerArchipelException;

	Batch updateRouteForBatch(long batchID, long customerID)
			throws ServerArchipelException;

	ClientDeliveryNote getClientDeliveryNoteForCorrection(long cdnID) throws ServerArchipelException;

	void reopenPresortBatch(long batchID, int presortNumber) throws ServerArchipelException;

	ArrayList getPresortBatchDetails(long batchID) throws ServerArchipelException;
	
	long getUniquePresortBatch(long batchID, int presortNumber) throws ServerArchipelException;
	
	/**
	 * Takes an item id and the late flag, which also appears on the outscan lookup and process
	 * methods.
	 */
	Client getClientToMove(long uriID, boolean late) throws ServerArchipelException;

	/**
	 * Returns an IPrintQueue, not a concrete print-queue class. The flag list is typed, unlike
	 * most flag lists here.
	 */
	IPrintQueue moveUniqueResidentialItemFromWeb(long clientID, long uniqueResidentialItemID, long flagID, ArrayList<UniqueResidentialItemFlag> flags, String webUserName, boolean reprintLabel) throws ServerArchipelException;

	/**
	 * The map is keyed by Integer; lookups with an int box it automatically.
	 */
	HashMap<Integer, WorkstationBoxPosition> getWorkstationBoxPosition(long workstationID, int boxNumber) throws ServerArchipelException;

	// *** WEBCENTER ***
    ArrayList processURIScanFromWebAndGetURIAndFlags(long clientID, String scannedID, WebLanguagesDTO languages, String webUser) throws ServerArchipelException;

	/**
	 * Returns the new item's id as a long.
	 */
	long addUniqueResidentialItem(UniqueResidentialItem uniqueResidentialItem) throws ServerArchipelException;

	boolean existMultipleDeliveryDatesInBatch(long batchID) throws ServerArchipelException;

	/**
	 * Takes a typed list of delivery-note ids and answers for the whole set.
	 */
	boolean clientsHaveSameDepartment(ArrayList<Long> cdnIDs) throws ServerArchipelException;

	String getFMColor(long fmID) throws ServerArchipelException;
	// *** WEBCENTER ***

	boolean shouldPrintCustomerStickersForClientDeliveryNote(long batchID, List<Long> deliveryNoteIDs) throws ServerArchipelException;

	/**
	 * The outscan flag picks which scans of the batch are returned.
	 */
	List<DTOCustomerSpecialScansOnBatch> getAllResidentialSpecialScansForBatch(long batchID, boolean outscan) throws ServerArchipelException;

	int getNumberOfReservedBoxesPerBatch(long batchID, int screenSource) throws ServerArchipelException;

	ClientContactPerson getContactPersonForType(long clientID) throws ServerArchipelException;

	boolean existsResidentialSpecialScansForBatch(long batchID) throws ServerArchipelException;

	/**
	 * Takes the DTOs, usually those returned by the special-scan query for the same batch, and
	 * returns nothing.
	 */
	void createClientDeliveryNotesForSpecialScans(long batchID, ArrayList<DTOCustomerSpecialScansOnBatch> dtoToProcess) throws ServerArchipelException;
	
	/**
	 * The public modifier is redundant in an interface. The customer number follows the
	 * destination customer id, and both are longs.
	 */
	public String validateClientMove(long ClientID, long sourceCustomer, long destinationCustomerID, long destinationCustomerNumber) 
			throws ServerArchipelException;
	
	/**
	 * products is a List of Object, so any element type compiles.
	 */
	public String validateClientItemsMove(long clientID, List<Object> products, long destinationCustomerID, long destinationCustomerNumber)
			throws ServerArchipelException;


	/**
	 * Shares batch, customer, route, presort number and sort order with sortBatch, but takes ids
	 * rather than a Batch object.
	 */
	void sortClientDelNotesSortDevice(long batchID, long customerID,
			long routeID, int presortNumber, int sortOrder) 
					throws ServerArchipelException;

	List<ResidentialItemScan> getResidentialItemScansForClient(SelectionCriteria sc, long clientID)
            throws ServerArchipelException;

	/**
	 * Returns a single long for a customer. What that value means when no client has filters is up
	 * to the implementation.
	 */
	long getClientWithFilters(long customerID) throws ServerArchipelException;

	int getClientFilterAssignProduct(long clientId) throws ServerArchipelException;

	List<ProductListPerCustomer> getProductsForClientFilterOnProductAndFM(long clientID)
			throws ServerArchipelException;

	List<ProductFinishingMethod> getAvailableProductFMPerCustomer(long customerID)
			throws ServerArchipelException;

	List<Client> getClientsWithProductFinishingMethodForCustomer(long customerID, long clientID)
			throws ServerArchipelException;

	void copyProductsFMFromClient(long fromClient, long toClient)
			throws ServerArchipelException;

	/**
	 * Three adjacent longs: customer, product, finishing method.
	 */
	int getNumberOfClientProductFinishingMethodsForPLPC(long customerID,long productID, long finishingMethodID)
			throws ServerArchipelException;

	ArrayList<Client> getAllClientsForCustomer(long cust_id) throws ServerArchipelException;
	
	int getNoOfProductsInBatch(long batchID) throws ServerArchipelException;
	
	List<Customer> getAllCustomerForMoveClientOnWeb(long excludedCustomerId, long webUserId) throws ServerArchipelException;

	boolean existsClientNoForCustomer(long customerID, long clientNo)
			throws ServerArchipelException;

	/**
	 * Same parameters in the same order as validateClientMove; only the name selects the web
	 * variant.
	 */
	String validateClientMoveOnWeb(long clientID, long sourceCustomer,
			long destinationCustomerID, long destinationCustomerNumber) throws ServerArchipelException;

	/**
	 * Same first six parameters as moveClient, followed by a String adminNo.
	 */
	String moveClientOnWeb(long fromClientID, long toCustomerID, long toDepartmentRoomID, long toClientInvoiceCategoryID, long toClientNumber, long toFlagID, String adminNo) throws ServerArchipelException;

	/**
	 * The trailing boolean chooses whether existing flags are removed. Omitting it resolves to the
	 * two-argument overload.
	 */
	void storeFlagsOfAllUniqueResidentialItem(List uniqueResidentialItems,
			List flags, boolean removeExisting) throws ServerArchipelException;

	BusinessUnit calculateBusinessUnitForPrintingLabels(Customer customer, Product product) throws ServerArchipelException;

	/**
	 * Looks up by ID code string with full Customer and Product objects, unlike reprintLabelWEB,
	 * which takes a numeric id.
	 */
	PrintQueueResidentialItem reprintLabelForUniqueResidentialItemWEB(String idCodeStr, Customer customer, Product product, String stationNumber) throws ServerArchipelException;

	boolean exitsResidentialRent(long customerID, long productID,	long sizeID, long fmID) throws ServerArchipelException;

	Collection<ClientRentAdjustmentView> loadAllRentAdjForProductSizeFM(long prodID, long sizeID, long fmID)throws ServerArchipelException;

	void takeURIOutOfCirculationAndUpdPQ(UniqueResidentialItem uri) throws ServerArchipelException;

	URIScanInfo getURIForLoadScan(String idCode)throws ServerArchipelException;

	/**
	 * scanFlags is ArrayList of wildcard, so any ArrayList compiles here, though the method body
	 * cannot add elements to it without casts.
	 */
	void processURIForLoadScan(long uriID, boolean accept,
			ArrayList<?> scanFlags, SortingCabinetBox sortingCabinetBox) throws ServerArchipelException;

	void updateSortingCabinetBoxForUniqueResidentialItemID(long uriID)
			throws ServerArchipelException;

	/**
	 * One int status covers a whole list of batches.
	 */
	int getOutscanStatusForBatches(List<Long> batchesIDs)
			throws ServerArchipelException;

	void createAssignedByCustomerFlag(long uniqueResidentialItemID)
			throws ServerArchipelException;

	boolean isBatchClosedForThisWorkstation(long batchID, long workstationID)
			throws ServerArchipelException;

	/**
	 * Returns an int and takes a presort boolean, not a presort number.
	 */
	int processURIForExtraBox(URIScanInfo uriScanInfo, long batchID, boolean presort)
			throws ServerArchipelException;

	void markAllFinishingMethodsAsCompleted(long batchID)
			throws ServerArchipelException;

	void detachFlagFromUniqueItem(long flagID,
			long uniqueResidentialItemID) throws ServerArchipelException;

	/**
	 * Returns a boxed Integer. If it returns null, assigning it to an int throws
	 * NullPointerException.
	 */
	Integer getBoxNumber(long workstationID, long customerID)
			throws ServerArchipelException;

	SortingCabinetBox getSortingCabinetBox(long workstationID, long customerID)
			throws ServerArchipelException;

	boolean existClientInvoiceCategoryChargerForClientID(
			long clientID, List<Long> productIDList)
			throws ServerArchipelException;

	/**
	 * Takes frequency as an int code.
	 */
	boolean hasFrequncyForClientInvoiceCategoryChargeDifferentThanForClientID(
			long clientID, int frequency) throws ServerArchipelException;

	List<ClientInvoiceCategoryCharge> getClientInvoiceCategoryCharges(
			long clientID) throws ServerArchipelException;

	List<ClientInvoiceCategoryCharge> getClientInvoiceCategoryChargesForCorrectionCDN(
			long clientDeliveryNoteID) throws ServerArchipelException;

	ClientDeliveryNoteSpecCharge getClientDeliveryNoteSpecialCharge(long clientDeliveryNoteID, long specialChargeID)
			throws ServerArchipelException;

	boolean hasDefaultCategory(long customerID) throws ServerArchipelException;

	List<DTODelayedBatch> getDelayedPiecesForBatch(long batchID) throws ServerArchipelException;

	boolean existsCDNForBatch(long batchID) throws ServerArchipelException;

	boolean existsUriForClient(long clientID) throws ServerArchipelException;

	/**
	 * The test-run counterpart is a separate method without the dialogCode argument, rather than a
	 * flag as in takeOutOfCirculationResidential.
	 */
	void ragInBatchResidential(CallbackObject progress, RagInBatchResidentialSelectionDTO dto, String dialogCode) throws ServerArchipelException;

	void ragInBatchResidentialTestRun(CallbackObject progress, RagInBatchResidentialSelectionDTO dto) throws ServerArchipelException;

	List<ResidentialRepair> getResidentialRepairDetails(SelectionCriteria criteria) throws ServerArchipelException;

	/**
	 * isRewash selects rewash versus repair, and the item is passed as an object with a batch id.
	 */
	void processURIForRewashOrRepair(UniqueResidentialItem item, long batchID, boolean isRewash) throws ServerArchipelException;

	double getPriceForClientRentAdjustmentView(long productID, long sizeDefinitionID, long finishingMethodID, long customerID) throws ServerArchipelException;

	Client getClientForTS(long id) throws ServerArchipelException;
	
	/**
	 * Same parameter and return type as getCustomerResidentialSettings; only the method name tells
	 * them apart, not an overload.
	 */
	public CustomerResidentialSettings getCustomerResidentialSettingsNoLogNoDataFoundException(long customerID) throws ServerArchipelException;

	/**
	 * clienttype is an int code between the department id and the onlyActive flag.
	 */
	List<DepartmentRoom> getAllDepartmentRoomsForClientType(long departmentID, int clienttype, boolean onlyActive)throws ServerArchipelException;

	/**
	 * The only method here that also declares ScanException, so its callers handle two exception
	 * types.
	 */
	void processLinenPoolItems(URIScanInfo uri) throws ServerArchipelException, ScanException;

	boolean validateDateActiveForDummyClient(long uriID, long batchID, long clientRealID) throws ServerArchipelException;

	/**
	 * Three adjacent longs (client, department, room) followed by an int client type.
	 */
	boolean isAnotherClientActive(long clientID, long departmentID, long departmentRoomID, int clientType) throws ServerArchipelException;

}
