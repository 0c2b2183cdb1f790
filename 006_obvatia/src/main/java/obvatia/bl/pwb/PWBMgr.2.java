package obvatia.bl.pwb;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.IPrintQueue;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.AppServerCache;
import obvatia.cache.CacheManager;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.pwb.ClientPDHelper;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientCategoryInventory;
import obvatia.dal.pwb.PDClientContactPerson;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteLine;
import obvatia.dal.pwb.PDClientFinishingMethod;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dal.pwb.PDDepartmentRoom;
import obvatia.dal.pwb.PDInventoryCategoryProduct;
import obvatia.dal.pwb.PDResidentialItemScan;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItemFlag;
import obvatia.dal.pwb.PDUniqueResidentialItemProduct;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class PWBMgr extends GenericManager implements IPWBMgr {
	// Data Access
	private PDClient pdClient;
	private PDDepartmentRoom pdDepartmentRoom;
	private PDUniqueResidentialItem pdUniqueResidentialItem;
	private PDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
	private PDClientCategoryInventory pdClientCategoryInventory;
	private PDCustomerResidentialSettings pdCustomerResidentialSettings;
	private PDInventoryCategoryProduct pdInventoryCategoryProduct;
	private PDClientContactPerson pdClientContactPerson;
	private PDClientFinishingMethod pdClientFinishingMethod;
	private PDCustomer pdCustomer;
	private PDBusinessUnit pdBusinessUnit;
	private PDResidentialItemScan pdResidentialItemScan;
	private PDUniqueResidentialItemFlag pdUniqueResidentialItemFlag;
	private PDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	private PDClientDeliveryNote pdClientDeliveryNote;
	private PDCustomerActivities pdCustomerActivities;
	private AppServerCache appServerCache;    
	
	public boolean existsUriForClient(long clientID) throws ServerArchipelException {
		return Main.getBean(ClientPDHelper.class).existsUriForClient(clientID);
	}

	public ArrayList getAllClientResidents(SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException {
		return pdClient.getCollectionResidents(sc, onlyActive);
	}
	
	public ArrayList getAllResidentsForWeb(SelectionCriteria sc, ArrayList filters, boolean countOnly, WebLanguagesDTO webLanguages) throws ServerArchipelException {
		return pdClient.getAllResidentsForWeb(sc, filters, countOnly, webLanguages);
	}
	
	public List<Customer> getAllCustomerForMoveClientOnWeb(long excludedCustomerId, long webUserId) throws ServerArchipelException {
		return pdCustomer.getCustomersForMoveClientOnWeb(excludedCustomerId, webUserId);
	}

	@Override
	public boolean existsClientNoForCustomer(long customerId, long clientNo) throws ServerArchipelException {
		return pdClient.existsClientNoForCustomer(customerId, clientNo);
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public IPrintQueue moveUniqueResidentialItemFromWeb(long clientID, long uniqueResidentialItemID, long flagID, ArrayList<UniqueResidentialItemFlag> flags, String webUserName, boolean reprintLabel) throws ServerArchipelException {
		try {
			Client clientResident = new Client(clientID);
			// This replaces the Client built on the line above; only the loaded object is used.
			// Its room is copied to the scan only when it is a ClientResident.
			clientResident = pdClient.getClientByID(clientID);
			UniqueResidentialItem uniqueResidentialItem = new UniqueResidentialItem(uniqueResidentialItemID);
			// The item is moved first and loaded after, so the scan below records the item's new
			// client, business unit, status and stay.
			pdUniqueResidentialItem.moveToClient(clientID, -1, uniqueResidentialItem, true);
			pdUniqueResidentialItem.load(uniqueResidentialItem);

			UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(uniqueResidentialItemID);
			pdUniqueResidentialItemProduct.load(urip);
			Date today = Date.valueOf(LocalDate.now());
			// adding the flag
			UniqueResidentialItemFlag urif = pdUniqueResidentialItemFlag.getUniqueItemFlag(uniqueResidentialItemID, flagID);
			// Flags are written only when a flag ID or a flag list is given. An existing flag is
			// changed only to bring a future start date back to today; a flag that already started
			// is left alone.
			if (flagID != 0 || !flags.isEmpty()) {
				if (urif != null) {
					if (ABSDateUtils.compareSQLDates(urif.getStartDate(), today) > 0) {
						urif.setUniqueResidentialItemID(uniqueResidentialItemID);
						urif.setStartDate(today);
						urif.setDbFlag('U');
						ArrayList<UniqueResidentialItemFlag> flagsToStore = new ArrayList<UniqueResidentialItemFlag>();
						flagsToStore.add(urif);
						pdUniqueResidentialItemFlag.storeAll(uniqueResidentialItemID, flagsToStore);
					}
				} else {
					// Every flag in the list gets the requested flag ID before it is stored, so
					// any IDs it already carried are overwritten.
					for (UniqueResidentialItemFlag flag : flags) {
						flag.setID(flagID);
					}
					pdUniqueResidentialItemFlag.storeAll(uniqueResidentialItemID, flags);
				}
			}

			// create scan
			ResidentialItemScan ris = new ResidentialItemScan();
			ris.setScanTimestamp(Timestamp.valueOf(LocalDateTime.now()));
			ris.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
			ris.setUniqueResidentialItem(uniqueResidentialItem);
			ris.setBusinessUnit(uniqueResidentialItem.getBusinessunit());
			ris.setPrimaryID(uniqueResidentialItem.getPrimaryid());
			ris.setCustomer(uniqueResidentialItem.getClient().getCustomer());
			ris.setClient(uniqueResidentialItem.getClient());
			if (clientResident instanceof ClientResident) {
				ris.setDepartmentRoom(((ClientResident) clientResident).getDepartmentRoom());
			}
			ris.setStatus(uniqueResidentialItem.getStatus());
			ris.setStay(uniqueResidentialItem.getStay());
			ris.setProduct(urip.getProduct());
			ris.setSizeDefinition(urip.getSizeDefinition());
			ris.setFinishingMethod(urip.getFinishingMethod());
			// Web user names longer than 10 characters become their first 11 characters. For
			// example, a 15-character name keeps 11. Shorter names are kept whole.
			ris.setScanStation(webUserName.length() > 10 ? webUserName.substring(0, 11) : webUserName);
			ris.setRoute(null);
			ris.setYear(ABSDateUtils.getYearNumber(today));
			ris.setWeek(ABSDateUtils.getWeekNumber(today));
			ris.setDayNo(ABSDateUtils.getABSDayOfWeek(today));
			ris.setEmployeeNumber(0);
			// Each scan gets transaction type 83, employee number 0 and no route. Year, week and
			// day are taken from today's date.
			ris.setTransactionType(new TransactionType(83));
			pdResidentialItemScan.create(ris);

			// Without a reprint the caller gets null. The same null comes back when the move
			// fails, because the error is only logged here.
			if (!reprintLabel) {
				return null;
			} else {
				return reprintLabelWEB(uniqueResidentialItem.getID(), webUserName.length() > 10 ? webUserName.substring(0, 11) : webUserName);
			}

		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error at move Unique Residential Item from web!");
			return null;
		}
	}
	
	public long getActiveClientNumberIfOnlyOne(long customerID, long delDateL, boolean onlyResidentsWithNoStops) throws ServerArchipelException {
		Date delDate = ABSDateUtils.fromLongToDate(delDateL);
		return pdClient.getActiveClientNumberIfOnlyOne(customerID, delDate, onlyResidentsWithNoStops);
	}

	public ArrayList getAllClientPrivatePersons(SelectionCriteria sc, boolean onlyActive) throws ServerArchipelException {
		return pdClient.getCollectionPrivatePersons(sc, onlyActive);
	}
	
	public ArrayList getClientCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException {
		return pdClient.getCollectionForCombo(sc);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public String moveClient(long fromClientID, long toCustomerID, long toDepartmentRoomID, long toClientInvoiceCategoryID, long toClientNumber, long toFlagID, boolean bMoveContactPersons, long reasonCodeForRent,
			int presortNumber) throws ServerArchipelException {
		return pwbService.moveClient(fromClientID, toCustomerID, toDepartmentRoomID, toClientInvoiceCategoryID, toClientNumber, toFlagID, bMoveContactPersons, reasonCodeForRent, presortNumber, "", false);
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public String moveClientOnWeb(long fromClientID, long toCustomerID, long toDepartmentRoomID, long toClientInvoiceCategoryID, long toClientNumber, long toFlagID, String adminNo) throws ServerArchipelException {
		return pwbService.moveClientOnWeb(fromClientID, toCustomerID, toDepartmentRoomID, toClientInvoiceCategoryID, toClientNumber, toFlagID, adminNo);
	}

	@SuppressWarnings("unchecked")
	@Override
	@AbsTransactional(doCommit = true)
	public ArrayList moveClientItemsAndReprintLabels(long fromClientID, long toClientID, long fromBU, long toBU, long toFlagID, String remark, ArrayList products, boolean reprintLabels)
			throws ServerArchipelException {
		ArrayList uniqueItems = new ArrayList();
		// Products given as CustomerProdSizeFM are expanded into the client's items. With a
		// product, the items for that product are fetched. Without one, the client's items in
		// status "UR"/"20" are fetched. Items passed directly are added as they are.
		for (int i = 0; i < products.size(); i++) {
			Object prodObj = products.get(i);
			List uriProd = null;
			if (prodObj instanceof CustomerProdSizeFM) {
				CustomerProdSizeFM prod = (CustomerProdSizeFM) prodObj;
				if (prod.getProduct() != null) {
					uriProd = pdUniqueResidentialItemProduct.getAllUniqueResidentialItemProducts(fromClientID, prod.getProduct().getID());
				} else {
					long unassignedStatusID = appServerCache.getStatusID("UR", "20", getSession().getLocale());
					SelectionCriteria sc = new SelectionCriteria();
					sc.addCondition("client", 1, Long.valueOf(fromClientID), 9);
					sc.addCondition("status", 1, Long.valueOf(unassignedStatusID), 9);
					uriProd = pdUniqueResidentialItem.getCollection(sc);
				}
				uniqueItems.addAll(uriProd);
			} else if (prodObj instanceof UniqueResidentialItemProduct) {
				UniqueResidentialItemProduct uniqueResidentialItemProduct = (UniqueResidentialItemProduct) prodObj;
				uniqueItems.add(uniqueResidentialItemProduct);
			}

		}

		// When nothing matches, this returns null before any destination data is loaded.
		if (uniqueItems.isEmpty()) {
			return null;
		}
		Date today = Date.valueOf(LocalDate.now());
		Client toClient = pdClient.getClientByID(toClientID);
		BusinessUnit custDestBu = new BusinessUnit(toBU);
		pdBusinessUnit.loadInfo(custDestBu);

		long plpcProcesBuID = pdCustomerActivities.getProcessBUForPWBProduct(toClient.getCustomer().getID());
		BusinessUnit plpcBu = custDestBu;
		// When the customer has no process business unit (zero or below), the destination business
		// unit is used in its place.
		if (plpcProcesBuID <= 0) {
			plpcProcesBuID = custDestBu.getID();
		} else {
			plpcBu = new BusinessUnit(plpcProcesBuID);
			pdBusinessUnit.loadInfo(plpcBu);
		}
		// These maps are shared across the loop so moveUniqueResidentialItem can reuse lookups per
		// product and per business unit.
		HashMap<Long, BusinessUnit> buPerProduct = new HashMap<>();
		HashMap<Long, ArrayList<UniqueIdConfiguration>> uiConfsPerBu = new HashMap<>();
		Iterator it = uniqueItems.iterator();
		while (it.hasNext()) {
			UniqueResidentialItem uri = (UniqueResidentialItem) it.next();
			BusinessUnit destinationBusinessUnit = pwbService.moveUniqueResidentialItem(plpcBu, toClient.getCustomer(), toClient, uri, buPerProduct, uiConfsPerBu, false);

			uri.setClient(toClient);
			uri.setBusinessunit(destinationBusinessUnit);

			// A flag ID of -1 means no flag is set. A new flag starts today with the remark. An
			// existing flag is stored again only if its start date moves back to today or a
			// non-blank remark replaces its text.
			if (toFlagID != -1) {
				boolean update = false;
				UniqueResidentialItemFlag urif = pdUniqueResidentialItemFlag.getUniqueItemFlag(uri.getID(), toFlagID);
				if (urif == null) {
					urif = new UniqueResidentialItemFlag(toFlagID);
					urif.setDbFlag('I');
					urif.setStartDate(today);
					urif.setFreeText(remark);
					ArrayList list = new ArrayList();
					list.add(urif);
					pdUniqueResidentialItemFlag.storeAll(uri.getID(), list);
				} else {
					urif.setDbFlag('U');
					// The start date only moves earlier, never later.
					if (ABSDateUtils.compareSQLDates(today, urif.getStartDate()) < 0) {
						urif.setStartDate(today);
						update = true;
					}
					if (remark != null && remark.trim().length() > 0) {
						urif.setFreeText(remark);
						update = true;
					}
					if (update) {
						ArrayList list = new ArrayList();
						list.add(urif);
						pdUniqueResidentialItemFlag.storeAll(uri.getID(), list);
					}
				}
			}
			pwbService.createScanForMoveURI(uri, toClient);
		}

		if (buPerProduct != null) {
			buPerProduct.clear();
		}
		buPerProduct = null;
		
		if (uiConfsPerBu != null) {
			uiConfsPerBu.clear();
		}
		uiConfsPerBu = null;
		ArrayList labels = null;
		// Labels go to the session's workstation. Without a reprint, the result is null.
		if (reprintLabels) {
			labels = pwbService.reprintLabels(uniqueItems, getSession().getWorkstation().getID(), -1, -1);
		}
		return labels;
	}

	@Override
	public long getNextClientNumber(long customerID) throws ServerArchipelException {
		// The next number is the current maximum plus one. For example, a maximum of 41 gives 42.
		// Two callers reading at the same time get the same number.
		return pdClient.getMaxClientNumber(customerID) + 1;
	}

	/**
	 * Returns -1 when the number is free for this customer. When it is taken, the next free number
	 * (maximum plus one) is returned instead.
	 */
	public long getClientNumberToMove(long customerID, long clientNumber) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addEqualCondition("customer", customerID);
		sc.addEqualCondition("clientNumber", clientNumber);
		// Object caching is switched on for the current transaction before the lookup.
		Transaction.startCaching(CacheManager.OBJECTS);
		ArrayList result = pdClient.getCollection(sc);
		if (result == null || result.isEmpty()) {
			return -1;
		} else {
			return getNextClientNumber(customerID);
		}
	}

	public ArrayList<CustomerProdSizeFM> getProductsInfoPerClient(long clientID,  WebLanguagesDTO languages, boolean fromDesktopClient) throws ServerArchipelException {
		return pdUniqueResidentialItemProduct.getProductsInfoPerClient(clientID, languages, fromDesktopClient);
	}

	public ArrayList getWashHistoryPerClient(long clientID, long fromDate, boolean onlyNotInvoiced) throws ServerArchipelException {
		return pdClientDeliveryNote.getCollectionForClient(clientID, ABSDateUtils.fromLongToDate(fromDate), onlyNotInvoiced);
	}

	public ArrayList getDelayedProductsPerClient(long clientID, boolean onlyOutstanding) throws ServerArchipelException {
		ArrayList result = pdUniqueResidentialItemProduct.getDelayedProducts(clientID);
		ArrayList delayedLines = pdClientDeliveryNoteLine.getDelayedProducts(clientID, onlyOutstanding);
		// Item delays come first, then delivery-note delays. When either source gives null, the
		// other is returned alone, and that may also be null.
		if (result == null) {
			result = delayedLines;
		} else {
			if (delayedLines != null) {
				result.addAll(delayedLines);
			}
		}
		return result;
	}

	public int getPresortSize(int presortNumber, long customerID, long excludeClientID) throws ServerArchipelException {
		return pdClient.getPresortSize(presortNumber, customerID, excludeClientID);
	}

	public int getDefaultPresortNumber(long customerID, int limit) throws ServerArchipelException {
		return pdClient.getDefaultPresortNumber(customerID, limit);
	}

	public List<DepartmentRoom> getAllDepartmentRoomsForClientType(long departmentID, int clienttype, boolean onlyActive) throws ServerArchipelException {
		return pdDepartmentRoom.loadAllDepartmentRoomsForClientType(departmentID, clienttype, onlyActive);
	}

	public List getAllDepartmentRooms(long departmentID) throws ServerArchipelException {
		return pdDepartmentRoom.loadAll(departmentID);
	}

	/**
	 * Inactive rooms are removed from the loaded list in place. When nothing is loaded, null is
	 * returned.
	 */
	public List getAllActiveDepartmentRooms(long departmentID) throws ServerArchipelException {
		List result = pdDepartmentRoom.loadAll(departmentID);
		if (result == null) {
			return result;
		}
		Iterator it = result.iterator();
		while (it.hasNext()) {
			DepartmentRoom dr = (DepartmentRoom) it.next();
			if (!dr.isActive()) {
				it.remove();
			}
		}
		return result;
	}

	public PersistentObject getUniqueResidentialItem(long id) throws ServerArchipelException {
		UniqueResidentialItem uniqueResidentialItem = new UniqueResidentialItem();
		uniqueResidentialItem.setID(id);
		pdUniqueResidentialItem.load(uniqueResidentialItem);
		return uniqueResidentialItem;
	}

	public ArrayList getAllClientCategoriesPerInvenotryCategory(long id) throws ServerArchipelException {
		return pdClientCategoryInventory.getAllClientCategoriesPerInvenotryCategory(id);
	}

	public boolean hasInventoriesLinked(long clientCategoryID) throws ServerArchipelException {
		return pdClientCategoryInventory.hasInventoriesLinked(clientCategoryID);
	}

	public CustomerResidentialSettings getCustomerResidentialSettings(long id) throws ServerArchipelException {
		CustomerResidentialSettings crs = new CustomerResidentialSettings(id);
		pdCustomerResidentialSettings.loadInfo(crs, false);
		return crs;
	}
	
	/**
	 * Returns null instead of throwing when no settings exist for the ID.
	 */
	public CustomerResidentialSettings getCustomerResidentialSettingsNoLogNoDataFoundException(long id) throws ServerArchipelException {
		CustomerResidentialSettings crs = new CustomerResidentialSettings(id);
		try {
			pdCustomerResidentialSettings.loadInfo(crs, false);
		} catch (NoDataFoundException nfe) {
			crs = null;
		}
		return crs;
	}
	
	/**
	 * Any error is passed to the handler and false is returned, so a failed check looks the same
	 * as a non-residential customer.
	 */
	public boolean isResidentialCustomer(long id) throws ServerArchipelException {
		boolean returnValue = false;
		try {
			returnValue = pdCustomerResidentialSettings.isResidentialCustomer(id);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return returnValue;
	}

	public List getAllInventoryCategoryProducts(long inventoryCategoryID) throws ServerArchipelException {
		return pdInventoryCategoryProduct.loadAll(inventoryCategoryID);
	}

	public ArrayList getAllAvailableProductsPerInventoryCategory(long customerID, long inventoryCategoryID, long taxGroupID, int useForInvoicing) throws ServerArchipelException {
		return pdInventoryCategoryProduct.getAllAvailableProductsPerInventoryCategory(customerID, inventoryCategoryID, taxGroupID, useForInvoicing);
	}

	public List getAllClientContactPersons(long clientID) throws ServerArchipelException {
		return pdClientContactPerson.loadAll(clientID);
	}

	public long getNextCPNumber(long clientID) throws ServerArchipelException {
		// The next contact-person number is the highest plus one, with the same concurrency limit
		// as getNextClientNumber.
		return pdClientContactPerson.getMaxCPNumber(clientID) + 1;
	}

	public List getAllClientFinishingMethods(long clientID) throws ServerArchipelException {
		return pdClientFinishingMethod.loadAll(clientID);
	}

	@AbsTransactional(doCommit = true)
	public void updateAllClientFinishingMethods(long clientID, List data) throws ServerArchipelException {
		pdClientFinishingMethod.storeAll(clientID, data);
	}

	@AbsTransactional(doCommit = true)
	public void deleteClientFinishingMethod(long clientID, long finishingMethodID) throws ServerArchipelException {
		pdClientFinishingMethod.removeClientFinishingMethod(clientID, finishingMethodID);
	}

	public BusinessUnit calculateBusinessUnitForPrintingLabels(Customer customer, Product product) throws ServerArchipelException {
		return pwbService.calculateBusinessUnitForPrintingLabels(customer, product);
	}
}
