package obvatia.bl.pwb;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDPrintQueueResidentialItem;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.pwb.PDBatch;
import obvatia.dal.pwb.PDBatchPickUp;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteSpecCharge;
import obvatia.dal.pwb.PDClientRentAdjustment;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dal.pwb.PDDepartmentRoom;
import obvatia.dal.pwb.PDInventoryCategory;
import obvatia.dal.pwb.PDInventoryCategoryProduct;
import obvatia.dal.pwb.PDLTXSortSessionLocContents;
import obvatia.dal.pwb.PDLTXSortSessionLocation;
import obvatia.dal.pwb.PDLTXSortingDeviceMessage;
import obvatia.dal.pwb.PDLTXSortingStation;
import obvatia.dal.pwb.PDLTXSortingStationLocation;
import obvatia.dal.pwb.PDNoBudgetClient;
import obvatia.dal.pwb.PDRaggedResidentialItem;
import obvatia.dal.pwb.PDResidentialItemScan;
import obvatia.dal.pwb.PDResidentialRent;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItemFlag;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.pwb.DTOResidentialItemScan;
import obvatia.dto.pwb.DTOUniqueResidentialItemWeb;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Manager class of the BL.IPWBMgr
 */

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class PWBMgr extends GenericManager implements IPWBMgr {

	private PDClient pdClient;
	private PDDepartmentRoom pdDepartmentRoom;
	private PDUniqueResidentialItem pdUniqueResidentialItem;
	private PDInventoryCategory pdInventoryCategory;
	private PDCustomerResidentialSettings pdCustomerResidentialSettings;
	private PDInventoryCategoryProduct pdInventoryCategoryProduct;
	private PDCustomer pdCustomer;
	private PDRaggedResidentialItem pdRaggedResidentialItem;
	private PDResidentialItemScan pdResidentialItemScan;
	private PDUniqueResidentialItemFlag pdUniqueResidentialItemFlag;
	private PDClientDeliveryNote pdClientDeliveryNote;
	private PDBatch pdBatch;
	private PDClientDeliveryNoteSpecCharge pdClientDeliveryNoteSpecCharge;
	private PDLTXSortingDeviceMessage pdLTXSortingDeviceMessage;
	private PDLTXSortingStationLocation pdLTXSortingStationLocation;
	private PDLTXSortSessionLocation pdLTXSortSessionLocation;
	private PDLTXSortSessionLocContents pdLTXSortSessionLocContents;
	private PDLTXSortingStation pdLTXSortingStation;
	private PDPrintQueueResidentialItem pdPrintQueueResidentialItem;
	private PDResidentialRent pdResidentialRent;
	private PDClientRentAdjustment pdClientRentAdjustment;
	private PDNoBudgetClient pdNoBudgetClient;
	private PDBatchPickUp pdBatchPickUp;

	public ArrayList<UniqueResidentialItemFlag> loadResidentialFlagsForWeb(long parentID, WebLanguagesDTO languages)
			throws ServerArchipelException {
		return pdUniqueResidentialItemFlag.loadResidentialFlagsForWeb(parentID, languages);
	}

	public ArrayList getAllSortingStationLocationsForDeviceScanInfo(long sortSessionID) throws ServerArchipelException {
		return pdLTXSortingStationLocation.getAllSortingStationLocationsForDeviceScanInfo(sortSessionID);
	}

	public ArrayList<DTOResidentialItemScan> getScansForUniqueItem(long residentialItemID, long languageID)
			throws ServerArchipelException {
		return pdResidentialItemScan.getScansForUniqueItem(residentialItemID, languageID);
	}

	/**
	 * Reads the batch status, closes the batch if it is not yet closed, then updates the client
	 * delivery notes for the sort session. Commits on success.
	 */
	@AbsTransactional(doCommit = true)
	public ArrayList offLoadSessionForSortDeviceScan(long batchID, long ltxSortSessionID) throws ServerArchipelException {

		// Starts at -1 so that a batch whose status cannot be read is treated as not closed and is
		// closed below.
		long batchStatus = -1;

		// "0 = 0" lets the SelectionCriteria append its conditions as further AND clauses to a
		// WHERE clause that already exists.
		String sqlString = " SELECT B.STATUS FROM BATCH B WHERE 0 = 0 ";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("B.BATCH_ID", 1, batchID, 9);

		// If the query gives nothing usable as a number, the fallback -1 is used, which again
		// means the batch gets closed.
		batchStatus = ABSNumberUtils.toLong(pdBatch.selectOneColumnGeneric(sqlString, sc), -1);

		// batch status 4 means closed
		boolean isBatchAlreadyClosed = batchStatus == 4;

		// The batch must be closed before the delivery notes are updated for the sort session, so
		// the update sees the closed batch. A batch already in status 4 is not closed a second
		// time.
		if (!isBatchAlreadyClosed) {
			ArrayList batchList = new ArrayList();
			batchList.add(new Batch(batchID));
			// Closes only this one batch, passing the fixed argument values shown here, with a
			// fresh callback object that no caller sees.
			closeBatch(new CallbackObject(), batchList, -1L, false, -999L, false);
		}

		return pdClientDeliveryNote.updateCDNForSortDeviceScan(batchID, ltxSortSessionID);

	}

	public ArrayList<LTXSortSessionLocContents> offLoadGetLocationsForSortDeviceScan(long ltxSortSessionID) throws ServerArchipelException {
		return pdLTXSortSessionLocContents.offLoadGetLocationsForSortDeviceScan(ltxSortSessionID);
	}

	/**
	 * The list must hold LTXSortSessionLocContents objects, despite the parameter name. For each
	 * one, the linked sort session location is removed by its ID. A null or empty list removes
	 * nothing.
	 */
	@AbsTransactional(doCommit = true)
	public LTXSortSessionLocContents offLoadDeleteLocationForSortDeviceScan(ArrayList ltxSortSessionLocationIDList) throws ServerArchipelException {

		if (ltxSortSessionLocationIDList != null && !ltxSortSessionLocationIDList.isEmpty()) {
			// The unchecked cast means a list of any other element type fails with a
			// ClassCastException while it is being iterated.
			for (LTXSortSessionLocContents ltxSortSessionLocContents : (ArrayList<LTXSortSessionLocContents>) ltxSortSessionLocationIDList) {
				pdLTXSortSessionLocation.remove(ltxSortSessionLocContents.getLtxSortSessionLocation().getID());
			}
		}
		return null;
	}

	public ArrayList getCommandsForDevice(long workstationID, int messagetype, ArrayList actionList)
			throws ServerArchipelException {
		return pdLTXSortingDeviceMessage.getCommandsForDevice(workstationID, messagetype, actionList);
	}

	/**
	 * Returns -1 if the corrected note is already invoiced, -2 if it was already corrected by this
	 * correction note, and 0 otherwise. The invoice check runs first, so a note that is both
	 * invoiced and already corrected gives -1.
	 */
	public int verifyCorrectedNote(long correctionNoteId, long correctedNoteId) throws ServerArchipelException {
		boolean isInvoiced = pdClientDeliveryNote.isNoteInvoiced(correctedNoteId);
		if (isInvoiced)
			return -1;

		boolean isAlreadyCorrected = pdClientDeliveryNote.isNoteAlreadyCorrected(correctedNoteId, correctionNoteId);
		if (isAlreadyCorrected)
			return -2;

		return 0;
	}

	public DTOUniqueResidentialItemWeb existsUniqueResidentialItemForIDcode(String idCode, long customerID,
			boolean seqOne, long webUserPlantID) throws ServerArchipelException {
		return pdUniqueResidentialItem.existsUniqueResidentialItemForIDcode(idCode, customerID, seqOne, webUserPlantID);
	}

	public DTOUniqueResidentialItemWeb existsSecondaryUniqueResidentialItemForIDcode(String idCode, long customerID, long webUserPlantID)
			throws ServerArchipelException {
		return pdUniqueResidentialItem.existsSecondaryUniqueResidentialItemForIDcode(idCode, customerID, webUserPlantID);
	}

	public DTOUniqueResidentialItemWeb existsUniqueResidentialItemForIDcodeAndPlant(String idCode,
			long webUserPlantID, boolean seqOne) throws ServerArchipelException {
		return pdUniqueResidentialItem.existsUniqueResidentialItemForIDcodeAndPlant(idCode, webUserPlantID, seqOne);
	}

	public DTOUniqueResidentialItemWeb existsSecondaryUniqueResidentialItemForIDcodeAndPlant(String idCode, long webUserPlantID)
			throws ServerArchipelException {
		return pdUniqueResidentialItem.existsSecondaryUniqueResidentialItemForIDcodeAndPlant(idCode, webUserPlantID);
	}

	public long existsRaggedItemForIDcode(String idCode, long webUserPlantID, boolean primaryID) throws ServerArchipelException {
		return pdRaggedResidentialItem.existsRaggedItemForIDcode(idCode, webUserPlantID, primaryID);
	}

	public DTOUniqueResidentialItemWeb loadUniqueResidentialItemForWeb(long itemID, WebLanguagesDTO webLanguages)
			throws ServerArchipelException {
		return pdUniqueResidentialItem.loadUniqueResidentialItemForWeb(itemID, webLanguages);
	}

	/**
	 * Creates the client and commits.
	 */
	@AbsTransactional(doCommit = true)
	public ClientResident addClientResidentForWeb(ClientResident c) throws ServerArchipelException {
		// The same object is returned, after create has applied its changes to it.
		pdClient.create(c);
		return c;
	}

	/**
	 * Stores the client, then replaces its department room with freshly loaded details. The client
	 * must already have a department room with an ID.
	 */
	@AbsTransactional(doCommit = true)
	public ClientResident updateClientResidentForWeb(ClientResident c) throws ServerArchipelException {
		pdClient.store(c);
		c.setDepartmentRoom(pdDepartmentRoom.getDepartmentRoomDetails(c.getDepartmentRoom().getID()));
		return c;
	}

	@AbsTransactional(doCommit = true)
	public ClientResident updateClientResidentInfoForWeb(ClientResident c) throws ServerArchipelException {
		pdClient.storeInfo(c);
		return c;
	}

	public boolean isBatchClosed(long batchId) throws ServerArchipelException {
		return pdBatch.isBatchClosed(batchId);
	}

	/**
	 * Fills the row and position codes into the given scan info for the sort session, and returns
	 * that same object.
	 */
	public URIScanInfo getURIforOUTSCANSORTDEVICEProcessCount(URIScanInfo usi, long ltxsortsessionID)
			throws ServerArchipelException {

		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		pdLTXSortingStation.loadRowCodeAndPositionCode(usi, ltxsortsessionID);

		return usi;
	}

	/**
	 * fromDate is the numeric date form that ABSDateUtils turns into a Date. The other long
	 * dateActive and deliveryDate parameters in this class follow the same rule.
	 */
	public ArrayList getPrintQueueResidentialItemsPerClient(long clientID, long fromDate)
			throws ServerArchipelException {
		return pdPrintQueueResidentialItem.getPrintQueueResidentialItemsPerClient(clientID,
				ABSDateUtils.fromLongToDate(fromDate));
	}

	/**
	 * Sets the charge flag on the print queue items of all the given clients, and commits.
	 */
	@AbsTransactional(doCommit = true)
	public void updateAllPrintQueueResidentialItem(ArrayList clientIDs, boolean charge) throws ServerArchipelException {
		pdPrintQueueResidentialItem.updateAllPrintQueueResidentialItem(clientIDs, charge);
	}

	public boolean existsCustomersInBatchForDeliveryNotePrinting(long batchID, List<Integer> printCDN)
			throws ServerArchipelException {
		return pdBatch.existsCustomersInBatchForDeliveryNotePrinting(batchID, printCDN);
	}

	@SuppressWarnings("unchecked")
	public ArrayList getCollectionForSwitchBoard(SelectionCriteria sc) throws ServerArchipelException {
		return pdClient.getCollectionForSwitchBoard(sc);
	}

	/**
	 * Copies products from one inventory category into another for the target customer.
	 * eraseProducts and useForInvoicing are passed on unchanged, and the copy commits as a single
	 * unit.
	 */
	@AbsTransactional(doCommit = true)
	public void copyProductsFromInventoryCategory(CallbackObject pl, long fromInventoryCategoryID,
			long toInventoryCategoryID, long toCustomerID, boolean eraseProducts, int useForInvoicing)
			throws ServerArchipelException {
		pdInventoryCategoryProduct.copyProductsFromInventoryCategory(pl, fromInventoryCategoryID,
				toInventoryCategoryID, toCustomerID, eraseProducts, useForInvoicing);
	}

	public boolean existsInventoryCategoryForProduct(long productID) throws ServerArchipelException {
		return pdInventoryCategoryProduct.existsInventoryCategoryForProduct(productID);
	}

	public Boolean[] getAllUsedForOptionSelected(long inventoryCategoryID, long customerID)
			throws ServerArchipelException {
		return pdInventoryCategory.getAllUsedForOptionSelected(inventoryCategoryID, customerID);
	}

	public ArrayList<ClientRentAdjustmentView> loadAllForClientScreen(long clientID) throws ServerArchipelException {
		return pdClientRentAdjustment.loadAllForClientScreen(clientID);
	}

	/**
	 * onlyActive and the delivery date restrict the residents that are returned. The private
	 * persons query below works the same way.
	 */
	public ArrayList getAllClientResidentsActiveOnDelivDate(SelectionCriteria sc, boolean onlyActive, long deliveryDate)
			throws ServerArchipelException {
		return pdClient.getCollectionResidents(sc, onlyActive, ABSDateUtils.fromLongToDate(deliveryDate));
	}

	public ArrayList getAllClientPrivatePersonsActiveOnDelivDate(SelectionCriteria sc, boolean onlyActive,
			long deliveryDate) throws ServerArchipelException {
		return pdClient.getCollectionPrivatePersons(sc, onlyActive, ABSDateUtils.fromLongToDate(deliveryDate));
	}

	@AbsTransactional(doCommit = true)
	public void closeCorrectionClientDeliveryNote(ClientDeliveryNote cdn, boolean createSpecialCharges)
			throws ServerArchipelException {

		// Closes the note using the note's own batch and delivery date. The fixed flags passed
		// here are what make this a correction close, and only createSpecialCharges is left to the
		// caller.
		Main.getBean(ClientDeliveryNoteProcessing.class).closeClientDeliveryNote(cdn, null, cdn.getBatch(),
				cdn.getDeliveryDate(), null, false, false, true, createSpecialCharges);
	}

	/**
	 * Cancels the note and commits.
	 */
	@AbsTransactional(doCommit = true)
	public void cancelClientDeliveryNote(long cdnID) throws ServerArchipelException {
		pdClientDeliveryNote.cancelClientDeliveryNote(cdnID);
	}

	/**
	 * Links every spec charge to the given note before creating it. Nothing is created if the list
	 * is null or empty, or if cdn is null. Every element must be a ClientDeliveryNoteSpecCharge,
	 * or the cast fails partway through, after earlier elements were already created.
	 */
	@Override
	@AbsTransactional(doCommit = true)
	public void addClientDeliveryNoteSpecChargesList(List clientDeliveryNoteSpecChargesList, ClientDeliveryNote cdn)
			throws ServerArchipelException {

		if (clientDeliveryNoteSpecChargesList != null && !clientDeliveryNoteSpecChargesList.isEmpty() && cdn != null) {
			Iterator it = clientDeliveryNoteSpecChargesList.iterator();
			while (it.hasNext()) {
				ClientDeliveryNoteSpecCharge cdnsp = (ClientDeliveryNoteSpecCharge) it.next();
				cdnsp.setClientDeliveryNote(cdn);
				pdClientDeliveryNoteSpecCharge.create(cdnsp);
			}
		}
	}

	@Override
	public ArrayList<ClientRentAdjustment> loadAllForClientRentAdjustmentsScreen(long clientID, long productID,
			long sizeID, long finMethID) throws ServerArchipelException {
		return pdClientRentAdjustment.loadAllForClientRentAdjustmentsScreen(clientID, productID, sizeID, finMethID);
	}

	@Override
	public boolean existsClientRentAdjustment(long customerID, long productID, long sizeID, long finMethodID)
			throws ServerArchipelException {
		return pdClientRentAdjustment.existsClientRentAdjustment(customerID, productID, sizeID, finMethodID);
	}

	@Override
	public ArrayList<ClientRentAdjustmentView> loadResidentialRentForNewClient(long customerID, long dateActive)
			throws ServerArchipelException {
		return pdResidentialRent.loadResidentialRentForNewClient(customerID, ABSDateUtils.fromLongToDate(dateActive));
	}

	public ArrayList loadResidentialRentProducts(long customerID, long dateActive) throws ServerArchipelException {
		return pdResidentialRent.loadResidentialRentProducts(customerID, ABSDateUtils.fromLongToDate(dateActive));
	}

	public ClientRentAdjustmentView loadClientRentAdjustmentView(long id) throws ServerArchipelException {
		return pdClientRentAdjustment.loadClientRentAdjustmentView(id);
	}

	@Override
	public ArrayList loadResidentialRentSizeDefinitionsForProduct(long customerID, long dateActive, long productID)
			throws ServerArchipelException {
		return pdResidentialRent.loadResidentialRentSizeDefinitionsForProduct(customerID,
				ABSDateUtils.fromLongToDate(dateActive), productID);
	}

	public ArrayList loadResidentialRentFinMethodsForProductAndSize(long customerID, long dateActive, long productID,
			long sizeID) throws ServerArchipelException {
		return pdResidentialRent.loadResidentialRentFinMethodsForProductAndSize(customerID,
				ABSDateUtils.fromLongToDate(dateActive), productID, sizeID);
	}

	/**
	 * Checks the rent for this client, product, size and finish method on the given date, with qty
	 * and the adjustment ID passed on. The result comes straight from the data layer.
	 */
	public boolean verifyNegativeRent(long clientID, long productID, long sizeID, long finMethodID, long dateActive,
			long clientRentAdjID, int qty) throws ServerArchipelException {
		return pdClientRentAdjustment.verifyNegativeRent(clientID, productID, sizeID, finMethodID,
				ABSDateUtils.fromLongToDate(dateActive), clientRentAdjID, qty);
	}

	public ClientRentAdjustment loadClientRentAdjustment(long id) throws ServerArchipelException {
		return pdClientRentAdjustment.loadClientRentAdjustment(id);
	}

	public double findPriceForClientRentAdjustment(long productID, long sizeID, long finishMethID, long customerID)
			throws ServerArchipelException {
		return pdClientRentAdjustment.findPriceForClientRentAdjustment(productID, sizeID, finishMethID, customerID);
	}

	public long getCustomerForEndUserPriceListDefined(long invoiceNumber) throws ServerArchipelException {
		return pdCustomerResidentialSettings.getCustomerForEndUserPriceListDefined(invoiceNumber);
	}

	public ArrayList<NoBudgetClient> getAllNoBudgetClient(long clientID, long parentID, long departmentID)
			throws ServerArchipelException {
		return pdNoBudgetClient.getAllNoBudgetClient(clientID, parentID, departmentID);
	}

	/**
	 * The pick-up date is returned in the numeric date form produced by
	 * ABSDateUtils.fromDateToLong.
	 */
	public long determinePickUpDateForBPU(long cdnbatchID, long cdncustomerlinkID) throws ServerArchipelException {
		return ABSDateUtils.fromDateToLong(pdBatchPickUp.determinePickUpDateForBPU(cdnbatchID, cdncustomerlinkID));
	}

	public ArrayList loadCustomerDeliveryDays(long customerID, int typeOfMerchandise) throws ServerArchipelException {
		return pdCustomer.loadDeliveryDays(customerID, typeOfMerchandise);
	}

	public ArrayList determineDayDescriptionsForBPU(long bpulanguageID) throws ServerArchipelException {
		return pdBatchPickUp.determineDayDescriptionsForBPU(bpulanguageID);
	}

	/**
	 * Creates the pick-up and commits.
	 */
	@AbsTransactional(doCommit = true)
	public void createBPU(BatchPickUp batchPickUp) throws ServerArchipelException {
		pdBatchPickUp.create(batchPickUp);
	}

	/**
	 * Stores the pick-up and commits.
	 */
	@AbsTransactional(doCommit = true)
	public void storeBPU(BatchPickUp batchPickUp) throws ServerArchipelException {
		pdBatchPickUp.store(batchPickUp);
	}

	/**
	 * This overload drops flags that already exist, so existing flags are never restored.
	 */
	@AbsTransactional(doCommit = true)
	public void storeFlagsOfAllUniqueResidentialItem(List uniqueResidentialItems, List flags)
			throws ServerArchipelException {
		storeFlagsOfAllUniqueResidentialItem(uniqueResidentialItems, flags, true);
	}

	/**
	 * For each item, stores the given flags except the ones the item already has. If
	 * removeExisting is true, flags the item already carries, matched by ID, are dropped from that
	 * item's store list. Otherwise they are kept and marked 'U' so they are stored as updates. For
	 * example, if an item has flags {1,2} and the input is {2,3}, only 3 is stored when
	 * removeExisting is true, and 2 and 3 are stored, with 2 marked 'U', when it is false.
	 */
	@AbsTransactional(doCommit = true)
	public void storeFlagsOfAllUniqueResidentialItem(List uniqueResidentialItems, List flags, boolean removeExisting)
			throws ServerArchipelException {
		// check if selected flag already exist and drop it or mark it for update
		Iterator it = uniqueResidentialItems.iterator();
		while (it.hasNext()) {
			UniqueResidentialItem ui = (UniqueResidentialItem) it.next();
			List uifList = ui.getAllUniqueResidentialItemFlags();
			// A fresh copy is made for each item, so removals made for one item do not shrink the
			// list used for the next one. The copy is shallow: setDbFlag('U') changes the shared
			// flag objects, so a 'U' mark set for one item stays on that flag when later items are
			// processed.
			ArrayList flagCopy = new ArrayList(flags.size());
			flagCopy.addAll(flags);
			Iterator itUIFlags = uifList.iterator();
			while (itUIFlags.hasNext()) {
				UniqueResidentialItemFlag uif = (UniqueResidentialItemFlag) itUIFlags.next();
				Iterator itFlags = flagCopy.iterator();
				while (itFlags.hasNext()) {
					UniqueResidentialItemFlag uif1 = (UniqueResidentialItemFlag) itFlags.next();
					if (uif.getID() == uif1.getID()) {
						if (removeExisting)
							itFlags.remove();
						else
							uif1.setDbFlag('U');
					}
				}
			}
			// An item whose flags were all already present gets no storeAll call.
			if (flagCopy != null && flagCopy.size() >= 1)
				pdUniqueResidentialItemFlag.storeAll(ui.getID(), flagCopy);
		}
	}

	public List<Batch> getAllBatchesMinInfo(SelectionCriteria sc) throws ServerArchipelException {
		return pdBatch.getAllBatchesMinInfo(sc);
	}

	public ClientDeliveryNote getClientDelNoteForEmptyBox(long clientID, long batchID) throws ServerArchipelException {
		return pdClientDeliveryNote.getClientDelNoteForEmptyBox(clientID, batchID);
	}

}
