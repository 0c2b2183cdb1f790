/*
 * Keeps the garment stock bookkeeping in step with what happens to items. The stock position is a
 * chain of three records: a stock definition per stockroom, product, size and customer; a
 * reservation per quality grade under it; and a quantity per stockroom location under that. Most
 * write paths climb that chain with createOrGetStockDefinitionPerItem, then
 * createOrGetStockReservationPerGrade, then createOrStoreStockQuantity or its non-unique variant,
 * and log each change through createOrStoreStockTransaction and receive or out-of-stock history.
 * When the FIFOVALUATION module is on, StockValueFifo records are added or consumed alongside. The
 * ADVANCEDPURCHASING module switches supplier choice to supply-chain rules and adds back-order
 * handling when work order lines are created.
 */
package obvatia.bl.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteStockTransaction;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.SupplierProduct;
import obvatia.bl.scan.OutOfStockHistory;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFabricCharge;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.scan.UniqueItemLoadService;
import obvatia.bl.scan.UniqueItemModification;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.applicationaccess.PDUniqueIdConfiguration;
import obvatia.dal.customer.PDCountry;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDCurrencyExchangeRate;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDPackingNoteStockTransaction;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.garment.BackOrderProcessing;
import obvatia.dal.garment.PDBackOrderAllocationWOL;
import obvatia.dal.garment.PDPickList;
import obvatia.dal.garment.PDPurchaseOrderStockTransaction;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDReceiveInStockHistory;
import obvatia.dal.garment.PDStandardLocationPerProduct;
import obvatia.dal.garment.PDStockDefinitionPerItem;
import obvatia.dal.garment.PDStockQuantity;
import obvatia.dal.garment.PDStockReservationPerGrade;
import obvatia.dal.garment.PDStockRoom;
import obvatia.dal.garment.PDStockRoomLocation;
import obvatia.dal.garment.PDStockRoomServicingBU;
import obvatia.dal.garment.PDStockTransaction;
import obvatia.dal.garment.PDStockValueFifo;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.garment.PDWorkOrderLineEmblem;
import obvatia.dal.garment.PDWorkOrderStockTransaction;
import obvatia.dal.garment.ReserveProductSizeGradeOnStock;
import obvatia.dal.product.PDModification;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDSupplier;
import obvatia.dal.product.PDSupplierProduct;
import obvatia.dal.scan.PDIssueHistory;
import obvatia.dal.scan.PDOutOfStockHistory;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFabricCharge;
import obvatia.dal.scan.PDUniqueItemFixedInfo;
import obvatia.dto.DTOCodeDouble;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Spring-managed service. getSession, logger, getResourceBundle and the services it calls without
 * declaring them here, such as scanService, garmentService, applicationAccessService and
 * stockRoomService, come from GenericService.
 */
@Service
public class StockRoomService extends GenericService {

	/**
	 * Data-access and lookup collaborators shared by every method below. The service keeps no
	 * state of its own beyond these references; per-call context such as business unit, locale and
	 * workstation comes from getSession().
	 */
	private PDStockRoom pdStockRoom;
	private PDStockRoomServicingBU pdStockRoomServicingBU;
	private PDStockRoomLocation pdStockRoomLocation;
	private PDStockDefinitionPerItem pdStockDefinitionPerItem;
	private PDStockQuantity pdStockQuantity;
	private PDStockReservationPerGrade pdStockReservationPerGrade;
	private PDProduct pdProduct;
	private PDWorkOrderLine pdWorkOrderLine;
	private PDWorkOrderLineEmblem pdWorkOrderLineEmblem;
	private PDUniqueItem pdUniqueItem;
	private PDUniqueItemFixedInfo pdUniqueItemFixedInfo;
	private PDScan pdScan;
	private PDReceiveInStockHistory pdReceiveInStockHistory;
	private PDQualityGrade pdQualityGrade;
	private PDOutOfStockHistory pdOutOfStockHistory;
	private PDStockValueFifo pdStockValueFifo;
	private PDCurrency pdCurrency;
	private PDCountry pdCountry;
	private PDSupplier pdSupplier;
	private PDStockTransaction pdStockTransaction;
	private PDPurchaseOrderStockTransaction pdPurchaseOrderStockTransaction;
	private PDWorkOrderStockTransaction pdWorkOrderStockTransaction;
	private PDReasonCode pdReasonCode;
	private PDPickList pdPickList;
	private PDWorkOrder pdWorkOrder;
	private PDPackingNoteStockTransaction pdPackingNoteStockTransaction;
	private PDModification pdModification;
	private PDStatus pdStatus;
	private PDSupplierProduct pdSupplierProduct;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDCurrencyExchangeRate pdCurrencyExchangeRate;
	private PDUniqueItemFabricCharge pdUniqueItemFabricCharge;
	private PDBackOrderAllocationWOL pdBackOrderAllocationWOL;
	private PDStandardLocationPerProduct pdStandardLocationPerProduct;
	private PDUniqueIdConfiguration pdUniqueIdConfiguration;
	private UniqueItemLoadService uniqueItemLoadService;
	private PDCustomerActivities pdCustomerActivities;
	private PDIssueHistory pdIssueHistory;
	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	/**
	 * Creates or stores a unique item with its fixed info and modifications, and
	 * records the scan and the receive in stock history for it.
	 * 
	 * @param primaryID             received primary ID of the item
	 * @param uniqueItemID          in case it was found, the value deduced by
	 *                              primaryID
	 * @param purchaseOrderLineID   purchase order line linked to the item if &gt; 0
	 * @param purchasePrice         the purchase price of the unique item which will
	 *                              be stored in UniqueItemFixedInfo
	 * @return print queue record holding the unique item
	 * @throws ServerArchipelException
	 */
	public PrintQueue createOrStoreUniqueItem(String primaryID, long uniqueItemID, long productID,
			long sizeDefinitionID, long qualityGradeID, int ageInWeeks, int noOfWashes, long reasonCodeID,
			boolean customerOwned, long customerID, StockRoomLocation stockRoomLocation, Status status, Stay stay,
			Supplier supplier, long currencyID, boolean isTemporaryID, Modification modification1,
			Modification modification2, Modification modification3, long stockRoomID, LabelLayout labelLayout,
			long poNumber, double purchasePrice, long transactionTypeID, boolean checkBusinessUnit,
			long purchaseOrderLineID, String supplierDelNoteNumber, long[] fabricCharges) throws ServerArchipelException {
		// Starts as an empty print queue record so that a result exists even when no label is
		// queued. The unique item is attached to it just before the return.
		PrintQueue pq = new PrintQueue();
		// Both flags must be true to take the secondary-ID path. The AUJCUSTOM module must be
		// installed, and primaryID must match a configured non-generated ID code range.
		boolean hasAUJCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.AUJCUSTOM);
		boolean hasMatchInSecondaryId = pdUniqueIdConfiguration
				.hasMatchingNonGenerateIDCodeRangeConfiguration(primaryID, false);
		// The time is read once, so that the status, stay, scan and purchase dates written below
		// all carry the same moment.
		Timestamp todayTimestamp = Timestamp.valueOf(LocalDateTime.now());
		java.sql.Date todayDate = java.sql.Date.valueOf(LocalDate.now());
		// ID of the item already registered under primaryID, or -1 when there is none. The later
		// create-or-store choice depends on this.
		long itemID = pdUniqueItem.getUniqueItemID(primaryID, checkBusinessUnit);
		// The transfer status is looked up from the cache with the locale of the session. It is
		// used to decide whether days in stock are reset, and it becomes the previous status when
		// an existing item is stored.
		Status statusTransferStock = new Status(
				appServerCache.getStatusID("UI", "35", getSession().getLocale()));
		// When the caller gives no ID, these stay fresh objects and currentUniqueItemStatusId
		// stays -1. With a positive ID, both records and the current status are loaded from
		// storage first.
		UniqueItem uniqueItem = new UniqueItemPool(uniqueItemID);
		UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo(uniqueItemID);
		long currentUniqueItemStatusId = -1;
		if (uniqueItemID > 0) {
			pdUniqueItem.loadInfo(uniqueItem);
			pdUniqueItemFixedInfo.loadInfo(uniqueItemFixedInfo);
			currentUniqueItemStatusId = uniqueItem.getStatus().getID();
		}
		// The item found by primaryID replaces the caller's item only when the caller gave no ID
		// or the same ID. For example, uniqueItemID 0 and itemID 57 loads 57, while uniqueItemID
		// 60 and itemID 57 keeps 60. The fixed info is taken from the loaded item only when it has
		// one.
		if (itemID != -1 && (uniqueItemID <= 0 || (uniqueItemID > 0 && uniqueItemID == itemID))) {
			uniqueItem = uniqueItemLoadService.getUniqueItem(itemID);
			if (uniqueItem != null && uniqueItem.getUniqueItemFixedInfo() != null) {
				uniqueItemFixedInfo = uniqueItem.getUniqueItemFixedInfo();
			}
		}

		uniqueItem.setBusinessUnit(getSession().getCurrentBusinessUnit());
		// When primaryID already is this item's secondary ID, the stored primary ID is kept.
		// Otherwise a newly generated code becomes the primary ID, or primaryID itself when
		// generation returns an empty code. In both cases primaryID is registered as a secondary
		// ID after saving.
		if (hasAUJCUSTOM && hasMatchInSecondaryId) {
			if (uniqueItem.getSecondaryID() != null && primaryID.equals(uniqueItem.getSecondaryID())) {
				logger.debug("receive in stock, found secondaryID for " + primaryID);
			} else {
				String primaryIdCode = scanService.generateIdCode(1);
				uniqueItem.setPrimaryID(primaryIdCode.isEmpty() ? primaryID : primaryIdCode);
			}
		} else {
			uniqueItem.setPrimaryID(primaryID);
		}
		// Fields are reset as for a fresh receipt: sequence 1, status and stay from the arguments
		// dated now, no last in-scan date, no finishing method, not a pool item, and not delivered
		// from stock.
		uniqueItem.setIdCodeSequenceNumber(1);
		uniqueItem.setStatus(status);
		uniqueItem.setStatusChangeDate(todayTimestamp);
		uniqueItem.setStay(stay);
		uniqueItem.setStayChangeDate(todayTimestamp);
		uniqueItem.setLastInScanDate(null);
		uniqueItem.setLastScanDate(todayTimestamp);
		uniqueItem.setItemInfoUpdateDate(todayDate);
		uniqueItem.setWashesTotal(noOfWashes);
		uniqueItem.setProduct(new Product(productID));
		// The type of merchandise is loaded onto the product stub, because the scan and history
		// records built from this item later read it from there.
		uniqueItem.getProduct().setTypeOfMerchandise(pdProduct.getTypeOfMerchandise(productID));
		uniqueItem.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
		uniqueItem.setFinishingMethod(null);
		uniqueItem.setPoolItem(0);
		uniqueItem.setCustomerOwned(customerOwned);
		// Any value other than -1 links a customer, including 0. The purchase order header built
		// for the history further down links one only when customerID is at least 0.
		if (customerID != -1L) {
			uniqueItem.setRelatedCustomer(new Customer(customerID));
		}
		uniqueItem.setDeliveryFromStock(false);
		uniqueItem.setStartRentFrom(0);
		// The four listed transaction types keep the issue count and days in circulation that were
		// loaded with the item. Every other type resets the count to 0 and sets the days from
		// ageInWeeks; for example, 3 weeks becomes 21 days.
		ArrayList<Long> excludedTransactions = new ArrayList<>();
		excludedTransactions.addAll(Arrays.asList(411L, 400L, 401L, 402L));
		if (!excludedTransactions.contains(transactionTypeID)) {
			uniqueItemFixedInfo.setNumberOfIssues(0);
			uniqueItemFixedInfo.setDaysInCircPrevIssue(ageInWeeks * 7);
		}
		uniqueItemFixedInfo.setPurchaseDate(todayDate);
		uniqueItemFixedInfo.setEndDateFullRent(ABSDateUtils.getABSMaxDate());
		// The grade is fully loaded, so that the supply-chain lookup below and later readers of
		// the fixed info see its properties and not just its ID.
		uniqueItemFixedInfo.setQualityGrade(new QualityGrade(qualityGradeID));
		pdQualityGrade.load(uniqueItemFixedInfo.getQualityGrade());
		boolean hasADVANCEDPURCHASING = systemSettingsAndModulesMgr
				.hasModule(ABSModules.ADVANCEDPURCHASING);
		// With advanced purchasing, the caller's supplier is ignored and replaced by the preferred
		// supplier from the supply-chain rule. That result can be null when no rule names a
		// supplier.
		if (hasADVANCEDPURCHASING) {
			supplier = getUniqueItemFixedInfoSupplierForAdvancePurchasing(stockRoomID, productID, sizeDefinitionID,
					customerOwned, customerID, uniqueItemFixedInfo.getQualityGrade());
		}
		uniqueItemFixedInfo.setSupplier(supplier);
		uniqueItemFixedInfo.setCurrency(new Currency(currencyID));
		uniqueItemFixedInfo.setReasonCode(new ReasonCode(reasonCodeID));
		uniqueItemFixedInfo.setTemporaryID(isTemporaryID);
		uniqueItemFixedInfo.setStockRoomLocation(stockRoomLocation);
		uniqueItemFixedInfo.setLastOnStockDate(todayDate);
		// Days in stock are reset only for an item passed in by ID whose current status is not the
		// transfer status. Such a transferred item keeps the days it has already gathered.
		if (uniqueItemID > 0 && currentUniqueItemStatusId != statusTransferStock.getID()) {
			uniqueItemFixedInfo.setDaysInStockPrevious(0);
		}
		uniqueItemFixedInfo.setPurchasePrice(purchasePrice);
		// The purchase order line is linked only for positive IDs. With 0 or a negative ID, any
		// line already on the loaded fixed info is left in place.
		if (purchaseOrderLineID > 0) {
			uniqueItemFixedInfo.setPurchaseOrderLine(new PurchaseOrderLine(purchaseOrderLineID));
		}
		uniqueItemFixedInfo.setSupplierDelNoteNumber(supplierDelNoteNumber);
		uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);
		ArrayList<UniqueItemModification> uiModifications = new ArrayList<>();
		UniqueItemModification uim = null;
		// Each modification keeps the sequence number of its slot. A null modification1 with a
		// non-null modification2 therefore gives one entry numbered 2, not 1.
		if (modification1 != null) {
			uim = new UniqueItemModification(modification1.getID());
			uim.setSequenceNumber((short) 1);
			uiModifications.add(uim);
		}
		if (modification2 != null) {
			uim = new UniqueItemModification(modification2.getID());
			uim.setSequenceNumber((short) 2);
			uiModifications.add(uim);
		}
		if (modification3 != null) {
			uim = new UniqueItemModification(modification3.getID());
			uim.setSequenceNumber((short) 3);
			uiModifications.add(uim);
		}
		uniqueItem.setAllUniqueItemModifications(uiModifications);
		// A new item is created only when neither primaryID nor the caller identified one.
		// Otherwise the item is stored, with the transfer status and the stay from the cache
		// recorded as its previous status and stay.
		if (itemID == -1 && uniqueItemID <= 0) {
			pdUniqueItem.create(uniqueItem);
		} else {
			Stay stayTransferStock = new Stay(
					appServerCache.getStayID(1, 26, getSession().getLocale()));
			uniqueItem.setPrevStatus(statusTransferStock);
			uniqueItem.setPrevStay(stayTransferStock);
			pdUniqueItem.store(uniqueItem);
		}
		// This runs after create or store, so a newly created item already has its ID when the
		// secondary ID row is added.
		if (hasAUJCUSTOM && hasMatchInSecondaryId && uniqueItem.getID() > 0) {
			pdUniqueItem.addSecondaryID(uniqueItem.getID(), primaryID, null);
		}
		// The scan is built from the item as just saved, for the given transaction type. Issue
		// date and distribution point are cleared before it is persisted.
		Scan scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);
		scan.setIssueDate(null);
		scan.setDistributionPointLink(null);
		pdScan.create(scan);
		// After this removal, type 401 reports ageInWeeks in the history, while 400, 402 and 411
		// derive weeks from days in circulation, rounded up. For example, 10 days gives 10 / 7.0 =
		// 1.43, which becomes 2 weeks. The reset at the top still treated 401 like the others.
		excludedTransactions.removeIf(x -> x == 401L);
		// A purchase order line and a header with ID -1 are built only to carry the PO number,
		// stockroom and customer into makeReceiveInStockHistory.
		PurchaseOrderLine polForRSH = new PurchaseOrderLine(purchaseOrderLineID);
		polForRSH.setPurchaseOrderHeader(new PurchaseOrderHeader(-1));
		polForRSH.getPurchaseOrderHeader().setPurchaseOrderNumber(poNumber);
		polForRSH.getPurchaseOrderHeader().setStockRoom(new StockRoom(stockRoomID));
		if (customerID >= 0L) {
			polForRSH.getPurchaseOrderHeader().setCustomer(new Customer(customerID));
		}
		ReceiveInStockHistory receiveInStockHistory = uniqueItem.makeReceiveInStockHistory(
				getSession().toUserSession(), polForRSH,
				!excludedTransactions.contains(transactionTypeID) ?
						ageInWeeks :
						(int) ABSNumberUtils.roundUp(uniqueItemFixedInfo.getDaysInCircPrevIssue() / 7.0), null);
		// Row, location and area codes are copied only when the item was put into a location.
		if(stockRoomLocation != null) {
			receiveInStockHistory.setRowCode(stockRoomLocation.getRowCode());
			receiveInStockHistory.setLocationCode(stockRoomLocation.getLocationCode());
			receiveInStockHistory.setAreaCode(stockRoomLocation.getAreaCode());	
		}		
		receiveInStockHistory.setSupplierDelNoteNumber(supplierDelNoteNumber);
		pdReceiveInStockHistory.create(receiveInStockHistory);
		// Fabric charges need the item ID, so they are written only after create or store has set
		// it.
		createUniqueItemFabricCharges(fabricCharges, uniqueItem.getID());
		// A label failure is logged with the item's primary ID and is not rethrown, so the item,
		// scan and history written above remain. With no layout, or with the printer ID -1, the
		// empty print queue record is returned.
		try {
			if (labelLayout != null) {// labels for specific layout
				long codeLabelPrinterID = scanService.getConfiguredLabelPrinterID(labelLayout.getID());
				if (codeLabelPrinterID != -1) {
					pq = applicationAccessService.createPrinterQueueRecord(uniqueItem, 1, codeLabelPrinterID,
							labelLayout.getID(), 1, todayDate, 0, false);
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer
					.handleWithLogOnly(ex, getResourceBundle().getString("msgStockRoom1") + " " + uniqueItem.getPrimaryID());
		}
		pq.setUniqueItem(uniqueItem);
		return pq;
	}
	
	/**
	 * Stores one fabric charge row per positive entry, numbered by its position in the array. For
	 * example, {5, 0, 9} gives charge 5 with sequence 1 and charge 9 with sequence 3. A null array
	 * writes nothing.
	 */
	public void createUniqueItemFabricCharges(long[] fabricCharges, long uniqueItemID) throws ServerArchipelException {

		if (fabricCharges != null) {
			for (int j = 0; j < fabricCharges.length; j++) {// Store extra charges
				if (fabricCharges[j] > 0) {// skip empty charge slots
					UniqueItemFabricCharge uifc = new UniqueItemFabricCharge(fabricCharges[j]);
					uifc.setUniqueItemLink(new UniqueItemLink(uniqueItemID));
					uifc.setSequenceNumber((short) (j + 1));
					pdUniqueItemFabricCharge.create(uifc);
				}
			}
		}
	}


	/**
	 * Passes supplierID -1, so a newly created definition gets no fallback supplier when no
	 * default supplier is found.
	 */
	public long createOrGetStockDefinitionPerItem(long stockRoomID, long productID, long sizeDefinitionID,
			long customerID, boolean customerOwned, boolean createIfNotExists) throws ServerArchipelException {
		return createOrGetStockDefinitionPerItem(stockRoomID, productID, sizeDefinitionID, customerID, customerOwned,
				createIfNotExists, -1);
	}

	/**
	 * Method retrieving or creating StockDefinitionPerItem based on supplied
	 * parameters. One of StockDefintionPerItemID is Stock Register ID or
	 * CusomterStock - this is determined, based on CustomerID>0 and CustomerOwned
	 * properties.
	 * 
	 * @param stockRoomID             id of StockRoom
	 * @param productID               ID of Product
	 * @param sizeDefinitionID        ID of SizeDefinition
	 * @param customerID              -1 for stock register, otherwise the actual
	 *                                customerID
	 * @param customerOwned           if false - related customer stock, otherwise
	 *                                custom owned one
	 * @param createIfNotExists       true or false
	 * @param supplierID              Supplier used as default supplier when none is
	 *                                found and the AdvancedPurchasing module is not
	 *                                installed
	 * @return long value - in case ===0, stock not found, in case <0 could not be
	 *         created
	 * @throws ServerArchipelException
	 */
	public long createOrGetStockDefinitionPerItem(long stockRoomID, long productID, long sizeDefinitionID,
			long customerID, boolean customerOwned, boolean createIfNotExists, long supplierID)
			throws ServerArchipelException {
		try {
			// A customerID of 0 or below is matched as a null CUSTOMER_ID, so -1 and 0 both
			// address the stock register definition.
			Long myCustomerID = null;
			if (customerID > 0L) {
				myCustomerID = customerID;
			}

			StockDefinitionPerItem stockDefinitionPerItem = new StockDefinitionPerItem();
			// The lookup matches all five columns, with customerOwned stored as "Y" or "N", and
			// yields the definition ID.
			String[] fieldNames = new String[] { "STOCKROOM_ID", "PRODUCT_ID", "SIZEDEFINITION_ID", "CUSTOMER_ID",
					"CUSTOMEROWNED" };
			Object[] values = new Object[] { stockRoomID, productID, sizeDefinitionID, myCustomerID,
					customerOwned ? "Y" : "N" };
			long stockDefPerItemID = 0;
			try {
				stockDefPerItemID = HelperService.getIDByCode("STOCKDEFINITIONPERITEM", "STOCKDEFINITIONPERITEM_ID",
						5, fieldNames, values);
			} catch (ExhaustedResultSetException erse) {
				stockDefPerItemID = 0;
			}
			// A new definition is created only on request and only when the lookup found nothing.
			// It starts with minimum 0 and maximum 999 for both new and used quantities.
			if (createIfNotExists && stockDefPerItemID <= 0) {
				stockDefinitionPerItem = new StockDefinitionPerItem();
				stockDefinitionPerItem.setStockRoom(new StockRoom(stockRoomID));
				stockDefinitionPerItem.setProduct(new Product(productID));
				stockDefinitionPerItem.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
				stockDefinitionPerItem.setCustomer(customerID > 0L ? new Customer(customerID) : null);
				stockDefinitionPerItem.setCustomerOwned(customerOwned);
				stockDefinitionPerItem.setMinQtyNew(0L);
				stockDefinitionPerItem.setMinQtyUsed(0L);
				stockDefinitionPerItem.setMaxQtyNew(999L);
				stockDefinitionPerItem.setMaxQtyUsed(999L);
				// Without advanced purchasing, the default supplier comes from
				// pdStockDefinitionPerItem. supplierID is used only when that lookup gives null
				// and supplierID is not -1.
				if (!hasModuleAdvancedPurchasing()) {
					Supplier supplier = pdStockDefinitionPerItem.getDefaultSupplier(stockRoomID, productID,
							customerOwned, customerID);
					stockDefinitionPerItem.setDefaultSupplier(supplier);
					if (supplier == null && supplierID != -1) {
						stockDefinitionPerItem.setDefaultSupplier(new Supplier(supplierID));// Set default supplier
					}
				}
				return pdStockDefinitionPerItem.create(stockDefinitionPerItem);
			} else {
				return stockDefPerItemID;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		return -1L;
	}

	/**
	 * Method retrieving or creating StockReservationPerGrade based on supplied
	 * parameters. If there is no StockReservationPerGrad for specified parameters,
	 * it creates one
	 * 
	 * @param stockDefinitionPerItemID ID of StockDefnitionPerItem, it is utilized
	 *                                 together with GradeID to uniquely identify
	 *                                 StockReservatinPerGrade record
	 * @param qualityGradeID           ID of QualityGrade
	 * @param createIfNotExists        boolean value indicating if new
	 *                                 StockReservationPerGrade should be created if
	 *                                 there is no corresponding one
	 * @return long value - in case &lt;=0, not found, otherwise ID of
	 *         StockREservationPerGrad
	 * @throws ServerArchipelException
	 */
	public long createOrGetStockReservationPerGrade(long stockDefinitionPerItemID, long qualityGradeID,
			boolean createIfNotExists) throws ServerArchipelException {
		// Any lookup failure counts as not found, a broader rule than the one for definitions,
		// which only treats an exhausted result set that way.
		long dummyID = 0;
		// get ID of StockReservationPerGrade for StockDefPerItem and Grade
		try {
			dummyID = HelperService.getIDByCode("STOCKRESERVATIONPERGRADE", "STOCKRESERVATIONPERGRADE_ID",
					"STOCKDEFINITIONPERITEM_ID", stockDefinitionPerItemID, "QUALITYGRADE_ID", qualityGradeID);
		} catch (Exception e) {
			dummyID = 0;
		}
		// no StockReservationPerGrade, needs to be created
		if (createIfNotExists && dummyID <= 0) {
			StockReservationPerGrade stockReservationPerGrade = new StockReservationPerGrade();
			stockReservationPerGrade.setStockDefinitionPerItem(new StockDefinitionPerItem(stockDefinitionPerItemID));
			stockReservationPerGrade.setQualityGrade(new QualityGrade(qualityGradeID));
			// The new reservation holds only the definition and grade links, and the ID returned
			// by create is the result.
			return pdStockReservationPerGrade.create(stockReservationPerGrade);
		} else {
			return dummyID;
		}
	}

	/**
	 * Method creating or storing StockQuantity on given parameters
	 * 
	 * @param stockReservationPerGradeID ID of StockREservationPerGrade
	 * @param stockRoomLocationID        ID of StockRoomLocation, utilized together
	 *                                   with stockReservationPerGrade, to uniquely
	 *                                   identify StockQuantity record
	 * @param quantity                   quantity to add, negative to decrease
	 * @param storeWithStandardSize      boolean value indicating if given quantity
	 *                                   has or has not standard size
	 * @return long value - in case &lt;=0, could not be created or updated,
	 *         otherwise ID of affected STOCKQUANTITY record
	 * @throws ServerArchipelException
	 */
	public long createOrStoreStockQuantity(long stockReservationPerGradeID, long stockRoomLocationID, int quantity,
			boolean storeWithStandardSize) throws ServerArchipelException {
		/*
		 * A zero quantity on an existing record changes nothing; without a record,
		 * one is created.
		 */

		long stockQuantityID = 0;
		// The record is identified by the pair of reservation and location. A failed lookup leads
		// to a new record being created below.
		try {
			stockQuantityID = HelperService.getIDByCode("STOCKQUANTITY", "STOCKRESERVATIONPERGRADE_ID",
					"STOCKRESERVATIONPERGRADE_ID", stockReservationPerGradeID, "STOCKROOMLOCATION_ID",
					stockRoomLocationID);
		} catch (Exception ex) {
			stockQuantityID = 0;
		}
		if (stockQuantityID > 0 && quantity == 0L) {
			return stockQuantityID;
		}
		// An existing record is loaded first, so that the adjustment adds to its stored counts. A
		// new record starts from the object's initial counts.
		StockQuantity stockQuantity = new StockQuantity(stockQuantityID);
		stockQuantity.setStockReservationPerGrade(new StockReservationPerGrade(stockReservationPerGradeID));
		stockQuantity.setStockRoomLocation(new StockRoomLocation(stockRoomLocationID));
		if (stockQuantityID > 0)
			pdStockQuantity.loadInfo(stockQuantity, true, false);
		// Only one of the two unique counters changes, chosen by the standard-size flag. The
		// non-unique quantity is never touched here.
		if (storeWithStandardSize)
			stockQuantity.setQtyUnique(stockQuantity.getQtyUnique() + quantity);
		else
			stockQuantity.setQtyUniqueWithModifications(stockQuantity.getQtyUniqueWithModifications() + quantity);
		// Both counters are held at 0 or above. Decrementing a counter of 0 by 1 stores 0, and
		// decrementing where no record exists creates one holding 0.
		if (stockQuantity.getQtyUnique() < 0L)
			stockQuantity.setQtyUnique(0);
		if (stockQuantity.getQtyUniqueWithModifications() < 0L)
			stockQuantity.setQtyUniqueWithModifications(0);
		if (stockQuantityID <= 0L)
			return pdStockQuantity.create(stockQuantity);
		else {
			// The timestamp of the locked row is copied onto the object before store. When the
			// lock returns no info, the timestamp loaded earlier stays.
			POUpdateInfo poUI = pdStockQuantity.lockAndGetUpdateInfo(stockQuantity);
			if (poUI != null)
				stockQuantity.setTimestamp(poUI.getTimestamp());
			pdStockQuantity.store(stockQuantity);
		}
		// For updates the found ID is returned. The create branch above returns the new ID
		// directly.
		return stockQuantityID;
	}

	/**
	 * Method creating stockTransaction record on given parameters.
	 * 
	 * @param stockReservationPerGradeID ID of StockReservationPerGrade
	 * @param reasonCodeID               ID of ReasonCode
	 * @param quantity                   quantity
	 * @param unique                     boolean value indicating if transaction is
	 *                                   unique or not
	 * @param transactionTypeID          ID of TRansactionType
	 * @return long value - in case &lt;=0 transaction was not executed, in case
	 *         &gt;0 ID of transaction
	 * @throws ServerArchipelException
	 */
	public long createOrStoreStockTransaction(long stockReservationPerGradeID, long reasonCodeID, long quantity,
			boolean unique, long transactionTypeID) throws ServerArchipelException {
		// Records the given quantity as it is, because useZeroQuantity is passed as false.
		return createOrStoreStockTransaction(stockReservationPerGradeID, reasonCodeID, quantity, unique,
				transactionTypeID, false);
	}

	/**
	 * Method calling the next createOrStoreStockTransaction variant with the
	 * current time as transaction date and timestamp.
	 * 
	 * @param stockReservationPerGradeID ID of StockReservationPerGrad
	 * @param reasonCodeID               ID of ReasonCode
	 * @param quantity                   quantity
	 * @param unique                     boolean value indicating if transaction is
	 *                                   unique
	 * @param transactionTypeID          ID of TRansactionType
	 * @return if &lt;=0, transaction was not created, if &gt;0 ID of created
	 *         transaction
	 * @throws ServerArchipelException
	 */
	public long createOrStoreStockTransaction(long stockReservationPerGradeID, long reasonCodeID, long quantity,
			boolean unique, long transactionTypeID, boolean useZeroQuantity) throws ServerArchipelException {
		// A single millisecond value feeds both the date and the timestamp, so the two always
		// agree.
		long time = System.currentTimeMillis();
		return createOrStoreStockTransaction(stockReservationPerGradeID, reasonCodeID, quantity, unique,
				transactionTypeID, useZeroQuantity, new java.sql.Date(time), new Timestamp(time));
	}

	/**
	 * Method calling the next createOrStoreStockTransaction variant with
	 * FromStockRoomLocationID, ToStockRoomLocationID default values.
	 * 
	 * @param stockReservationPerGradeID ID of StockReservationPerGrad
	 * @param reasonCodeID               ID of ReasonCode
	 * @param quantity                   quantity
	 * @param unique                     boolean value indicating if transaction is
	 *                                   unique
	 * @param transactionTypeID          ID of TRansactionType
	 * @return if &lt;=0, transaction was not created, if &gt;0 ID of created
	 *         transaction
	 * @throws ServerArchipelException
	 */
	public long createOrStoreStockTransaction(long stockReservationPerGradeID, long reasonCodeID, long quantity,
			boolean unique, long transactionTypeID, boolean useZeroQuantity, java.sql.Date transDate,
			Timestamp transTimeStamp) throws ServerArchipelException {
		// Uses -1 for both locations and for the returning customer, and an empty remark, which
		// means none of them is stored.
		return createOrStoreStockTransaction(stockReservationPerGradeID, reasonCodeID, quantity, unique,
				transactionTypeID, useZeroQuantity, transDate, transTimeStamp, -1, -1, -1L, "");
	}

	/**
	 * Method calling the full createOrStoreStockTransaction variant with default
	 * documentType, documentNumber, documentNumberPrefix and
	 * stockValuationMethod value.
	 * 
	 * @param stockReservationPerGradeID ID of StockReservationPerGrade
	 * @param reasonCodeID               ID of ReasonCode
	 * @param quantity                   quantity
	 * @param unique                     is transaction unique
	 * @param transactionTypeID          ID of TransactionType
	 * @param useZeroQuantity            boolean value indicating if quantity should
	 *                                   be used
	 * @param transDate                  transaction date
	 * @param transTimeStamp             transaction timestamp
	 * @param fromStockRoomLocationID    ID of StockRoomLocation from where
	 *                                   transaction was initiated
	 * @param toStockRoomLocationID      ID of StockRoomLocation where transaction
	 *                                   ended
	 * @param returnedCustomer           customer link ID of the returning customer,
	 *                                   used if &gt; 0
	 * @param remark                     remark, used if not empty
	 * @return ID of the created transaction
	 * @throws ServerArchipelException
	 */
	public long createOrStoreStockTransaction(long stockReservationPerGradeID, long reasonCodeID, long quantity,
			boolean unique, long transactionTypeID, boolean useZeroQuantity, java.sql.Date transDate,
			Timestamp transTimeStamp, long fromStockRoomLocationID, long toStockRoomLocationID, long returnedCustomer,
			String remark) throws ServerArchipelException {
		// Fills the document fields with 0 or null, the valuation method and calculation price
		// with 0, and the unique item link with -1, which means no link.
		return createOrStoreStockTransaction(stockReservationPerGradeID, reasonCodeID, quantity, unique,
				transactionTypeID, useZeroQuantity, transDate, transTimeStamp, fromStockRoomLocationID,
				toStockRoomLocationID, 0, 0, null, 0, 0, -1L, returnedCustomer, remark);
	}

	/**
	 * Method storing or creating record in StockTransaction table.
	 * 
	 * @param stockReservationPerGradeID ID of StockReservationPerGrade
	 * @param reasonCodeID               ReasonCodeID
	 * @param quantity                   quantity
	 * @param unique                     boolean value indicating is transaction
	 *                                   unique or not
	 * @param transactionTypeID          ID of TransactionType
	 * @param useZeroQuantity            boolean value indicating if quantity should
	 *                                   be utilized
	 * @param transDate                  transaction date
	 * @param transTimeStamp             transaction timestamp
	 * @param fromStockRoomLocationID    ID of StockRoomLocation from where
	 *                                   transaction was started
	 * @param toStockRoomLocationID      ID of StockRoomLocation where transaction
	 *                                   ends
	 * @param uniqueItemLinkID           linked unique item, used if &gt; -1
	 * @param returnedCustomer           customer link ID of the returning customer,
	 *                                   used if &gt; 0
	 * @param remark                     remark, used if not empty
	 * @return ID of the created transaction
	 * @throws ServerArchipelException
	 */
	public long createOrStoreStockTransaction(long stockReservationPerGradeID, long reasonCodeID, long quantity,
			boolean unique, long transactionTypeID, boolean useZeroQuantity, java.sql.Date transDate,
			Timestamp transTimeStamp, long fromStockRoomLocationID, long toStockRoomLocationID, int documentType,
			long documentNumber, String documentNumberPrefix, int stockValuationMethod, double calculationPrice,
			long uniqueItemLinkID, long returnedCustomer, String remark) throws ServerArchipelException {
		// With useZeroQuantity the quantity is stored as 0 whatever was passed in. Any unique item
		// link ID above -1, including 0, is linked.
		StockTransaction stockTransaction = new StockTransaction(stockReservationPerGradeID, transDate, reasonCodeID,
				transactionTypeID, unique, transTimeStamp, fromStockRoomLocationID, toStockRoomLocationID, documentType,
				documentNumber, documentNumberPrefix, stockValuationMethod, calculationPrice,
				uniqueItemLinkID > -1L ? new UniqueItemLink(uniqueItemLinkID) : null, useZeroQuantity ? 0L : quantity);
		if (returnedCustomer > 0L)
			stockTransaction.setReturnCustomerLink(new CustomerLink(returnedCustomer));
		if (remark != null && !remark.isEmpty())
			stockTransaction.setRemark(remark);
		// A new row is created on every call; nothing here updates an existing transaction.
		return pdStockTransaction.create(stockTransaction);
	}

	/**
	 * Method storing or creating PurcahseOrderStockTransaction record.
	 * 
	 * @param stockTransactionID           ID of StockTransaction
	 * @param purchaseOrderLineID          ID of PurchaseOrderLine
	 * @param quantity                     quantity
	 * @param supplierDelNoteNumber        delivery note number of the supplier
	 * @throws ServerArchipelException
	 */
	public void createOrStorePurchaseOrderStockTransaction(long stockTransactionID, long purchaseOrderLineID,
			long quantity, String supplierDelNoteNumber) throws ServerArchipelException {
		// check if there is POL PO Stocktrans record
		String[] fieldNames = new String[] { "STOCKTRANSACTION_ID", "PURCHASEORDERLINE_ID" };
		// The lookup returns STOCKTRANSACTION_ID, so a positive value only confirms that the pair
		// of transaction and purchase order line already exists.
		Object[] values = new Object[] { stockTransactionID, purchaseOrderLineID };
		long polStockTransactionID = 0;
		try {
			polStockTransactionID = HelperService.getIDByCode("PURCHASEORDERSTOCKTRANSACTION", "STOCKTRANSACTION_ID",
					2, fieldNames, values);
		} catch (Exception ex) {
			polStockTransactionID = 0;
		}
		// An existing pair gets the quantity added and the delivery note number replaced; for
		// example, a stored 4 with quantity -1 becomes 3. A quantity of 0 leaves the record as it
		// is, including its old note number.
		if (polStockTransactionID > 0) {
			if (quantity != 0) {
				PurchaseOrderStockTransaction purchaseOrderStockTransaction = new PurchaseOrderStockTransaction(
						new StockTransaction(stockTransactionID), new PurchaseOrderLine(purchaseOrderLineID));
				pdPurchaseOrderStockTransaction.loadInfo(purchaseOrderStockTransaction);
				purchaseOrderStockTransaction.setQuantity(purchaseOrderStockTransaction.getQuantity() + quantity);
				purchaseOrderStockTransaction.setSupplierDelNoteNumber(supplierDelNoteNumber);
				pdPurchaseOrderStockTransaction.storeInfo(purchaseOrderStockTransaction);
			}
		} else {
			// A missing pair is always created, even with quantity 0.
			PurchaseOrderStockTransaction purchaseOrderStockTransaction = new PurchaseOrderStockTransaction(
					new StockTransaction(stockTransactionID), new PurchaseOrderLine(purchaseOrderLineID));
			purchaseOrderStockTransaction.setQuantity(quantity);
			purchaseOrderStockTransaction.setSupplierDelNoteNumber(supplierDelNoteNumber);
			pdPurchaseOrderStockTransaction.create(purchaseOrderStockTransaction);
		}
	}

	/**
	 * Method creating or storing WorkOrderStockTransaction record.
	 * 
	 * @param stockTransactionID StockTransactionID
	 * @param workOrderLineID    ID of WorkOrderLine
	 * @param quantity           quantity
	 * @throws ServerArchipelException
	 */
	public void createOrStoreWorkOrderStockTransaction(long stockTransactionID, long workOrderLineID, long quantity)
			throws ServerArchipelException {
		// check if there is WOL Stocktrans record
		String[] fieldNames = new String[] { "STOCKTRANSACTION_ID", "WORKORDERLINE_ID" };
		// As with purchase orders, a positive lookup result only shows that the pair of
		// transaction and work order line exists.
		Object[] values = new Object[] { stockTransactionID, workOrderLineID };
		long wolStockTransactionID = 0;
		try {
			wolStockTransactionID = HelperService.getIDByCode("WORKORDERSTOCKTRANSACTION", "STOCKTRANSACTION_ID", 2,
					fieldNames, values);
		} catch (Exception ex) {
			wolStockTransactionID = 0;
		}
		if (wolStockTransactionID > 0) {
			// check is quantity =0 , if yes, no need for this
			if (quantity != 0) {
				WorkOrderStockTransaction workOrderStockTransaction = new WorkOrderStockTransaction(
						new StockTransaction(stockTransactionID), new WorkOrderLine(workOrderLineID));
				pdWorkOrderStockTransaction.loadInfo(workOrderStockTransaction);
				// The quantity is added to the stored one; for example, a stored 2 with quantity 3
				// becomes 5.
				workOrderStockTransaction.setQuantity(workOrderStockTransaction.getQuantity() + quantity);

				pdWorkOrderStockTransaction.storeInfo(workOrderStockTransaction);
			}
		} else {
			WorkOrderStockTransaction workOrderStockTransaction = new WorkOrderStockTransaction(
					new StockTransaction(stockTransactionID), new WorkOrderLine(workOrderLineID));
			// A missing pair is created with the quantity as given, including 0.
			workOrderStockTransaction.setQuantity(quantity);
			pdWorkOrderStockTransaction.create(workOrderStockTransaction);
		}
	}

	/**
	 * Method storing or creating StockValueFifo record for FIFO stock valuation.
	 * 
	 * @param stockValueFifo StockValueFifo object
	 * @return ID of the record, -1 on error
	 * @throws ServerArchipelException
	 */
	public long createOrStoreStockValueFifo(StockValueFifo stockValueFifo) throws ServerArchipelException {
		try {
			// getUnique looks for a record that matches the incoming one. A positive ID means the
			// incoming quantities are merged into that record rather than written as a new row.
			long svfID = pdStockValueFifo.getUnique(stockValueFifo);
			if (svfID > 0L) {// existing record I need to add quantity and actual stock
				StockValueFifo existingStockValueFifo = new StockValueFifo(svfID);
				pdStockValueFifo.loadInfo(existingStockValueFifo);
				// Both the quantity and the actual stock are added to the stored values. The
				// passed object itself is not changed, and it does not receive the ID in this
				// branch.
				existingStockValueFifo.setQuantity(existingStockValueFifo.getQuantity() + stockValueFifo.getQuantity());
				existingStockValueFifo
						.setQtyActualStock(existingStockValueFifo.getQtyActualStock() + stockValueFifo.getQtyActualStock());
				POUpdateInfo poUI = pdStockValueFifo.lockAndGetUpdateInfo(existingStockValueFifo);
				if (poUI != null) {
					existingStockValueFifo.setTimestamp(poUI.getTimestamp());
				}
				pdStockValueFifo.store(existingStockValueFifo);
			} else {
				svfID = pdStockValueFifo.create(stockValueFifo);
			}
			return svfID;
		} catch (Exception e) {
			// If the handler returns after an exception, -1 is reported, and callers that ignore
			// the result go on without a FIFO record.
			ExceptionHandlerServer.handle(e);
			return -1L;
		}
	}

	/**
	 * Method retrieving current price for given StockDefPerItem.
	 * 
	 * @param sdpi StockDefinitionPerItem
	 * @return double value
	 * @throws ServerArchipelException
	 */
	public double getPieceValue(StockDefinitionPerItem sdpi) throws ServerArchipelException {
		// The price is that of the supplier product for the definition's default supplier, product
		// and size. The definition must therefore have all three loaded. With no supplier product
		// or no actual price, the value is 0.
		SupplierProduct supplierProduct = Main.getBean(PurchaseRequestGenerator.class).getSupplierProduct(
				sdpi.getDefaultSupplier().getID(), sdpi.getProduct().getID(), sdpi.getSizeDefinition().getID());

		if (supplierProduct != null && supplierProduct.getActualPrice() != null) {
			return supplierProduct.getActualPrice().getPrice();
		}
		return 0;
	}

	/**
	 * Method used for quantity decrease at FIFO stock valuation.
	 * 
	 * @param stockReservationPerGrade StockReservationPerGrade object
	 * @param qtyToDecrease            quantity to decrease
	 * @param origin                   origin of value change
	 * @param pnNumber                 number of packing note
	 * @param workOrderNumber          number of work order
	 * @throws ServerArchipelException
	 */
	public void decreaseStockValueFifo(StockReservationPerGrade stockReservationPerGrade, long qtyToDecrease,
			int origin, Long workOrderNumber, Long pnNumber) throws ServerArchipelException {
		// Passes no piece value, so the records are not filtered by price.
		decreaseStockValueFifo(stockReservationPerGrade, qtyToDecrease, origin, workOrderNumber, pnNumber, null);
	}

	public void decreaseStockValueFifo(StockReservationPerGrade stockReservationPerGrade, long qtyToDecrease,
			int origin, Long workOrderNumber, Long pnNumber, Double pieceValue) throws ServerArchipelException {
		try {
			// Zero or negative quantities do nothing, which lets callers pass a negated signed
			// quantity without checking its sign first.
			if (qtyToDecrease <= 0L) {
				return;
			}
			// ascending order by puroOrderNUmber
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("stockReservationPerGrade", 1, stockReservationPerGrade.getID(), 9);
			sc.addCondition("qtyActualStock", 3, 0L, 9);
			sc.addCondition("transactionType", 2, 2, 9);
			sc.addCondition("purchaseOrderNumberOrderBy", 1, true, 9);
			// With a piece value, the records at that price are tried first. If none match, the
			// price condition is dropped and the query repeated. Without a piece value, an empty
			// result ends the call.
			if (pieceValue != null) {
				sc.addCondition("pieceValue", 1, pieceValue, 9);
			}
			ArrayList stockValueFifos = pdStockValueFifo.getCollection(sc);
			if (stockValueFifos == null || stockValueFifos.isEmpty()) {
				if (pieceValue == null) {
					return;
				}
				sc.removeCondition("pieceValue", 1, pieceValue, 9);
				stockValueFifos = pdStockValueFifo.getCollection(sc);
				if (stockValueFifos == null || stockValueFifos.isEmpty()) {
					return;
				}
			}
			// Records are consumed in the order returned, each giving up to its actual stock. For
			// example, a decrease of 5 over records holding 3 and then 4 writes consumption rows
			// of 3 and 2, leaving those records at 0 and 2.
			long remainedQty = qtyToDecrease;
			for (Iterator it = stockValueFifos.iterator(); it.hasNext() && remainedQty > 0L;) {
				StockValueFifo stockValueFifo = (StockValueFifo) it.next();
				// Each consumption is written as a new record with transaction type 2, quantity
				// taken and actual stock 0. It keeps the source record's piece value and purchase
				// order number, so the value leaves stock at purchase price.
				StockValueFifo stockValueFifoNew = new StockValueFifo(stockReservationPerGrade,
						2, origin, stockValueFifo.getPieceValue(),
						Math.min(remainedQty, stockValueFifo.getQtyActualStock()), 0,
						stockValueFifo.getPurchaseOrderNumber(), workOrderNumber, pnNumber);
				createOrStoreStockValueFifo(stockValueFifoNew);
				// When the records hold less than was asked for, the loop ends with remainedQty
				// still positive and nothing further is written.
				if (remainedQty > stockValueFifo.getQtyActualStock()) {
					remainedQty -= stockValueFifo.getQtyActualStock();
					stockValueFifo.setQtyActualStock(0);
				} else {
					stockValueFifo.setQtyActualStock(stockValueFifo.getQtyActualStock() - remainedQty);
					remainedQty = 0;
				}
				pdStockValueFifo.store(stockValueFifo);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Works like the variant above but has no price filter and no ordering condition, and stamps
	 * correctionDate on each consumption record.
	 */
	public void decreaseStockValueFifo(StockReservationPerGrade stockReservationPerGrade, long qtyToDecrease,
			int origin, Long workOrderNumber, Long pnNumber, long correctionDate) throws ServerArchipelException {
		try {
			if (qtyToDecrease <= 0L) {
				return;
			}
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("stockReservationPerGrade", 1, stockReservationPerGrade.getID(), 9);
			sc.addCondition("qtyActualStock", 3, 0L, 9);
			sc.addCondition("transactionType", 2, 2, 9);
			ArrayList stockValueFifos = pdStockValueFifo.getCollection(sc);
			if (stockValueFifos == null || stockValueFifos.isEmpty()) {
				return;
			}
			long remainedQty = qtyToDecrease;
			for (Iterator it = stockValueFifos.iterator(); it.hasNext() && remainedQty > 0L;) {
				StockValueFifo stockValueFifo = (StockValueFifo) it.next();
				StockValueFifo stockValueFifoNew = new StockValueFifo(stockReservationPerGrade,
						2, origin, stockValueFifo.getPieceValue(),
						Math.min(remainedQty, stockValueFifo.getQtyActualStock()), 0,
						stockValueFifo.getPurchaseOrderNumber(), workOrderNumber, pnNumber, correctionDate);
				createOrStoreStockValueFifo(stockValueFifoNew);
				if (remainedQty > stockValueFifo.getQtyActualStock()) {
					remainedQty -= stockValueFifo.getQtyActualStock();
					stockValueFifo.setQtyActualStock(0);
				} else {
					stockValueFifo.setQtyActualStock(stockValueFifo.getQtyActualStock() - remainedQty);
					remainedQty = 0;
				}
				pdStockValueFifo.store(stockValueFifo);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Method converting currency to the plant currency for FIFO stock valuation if
	 * it necessary.
	 * 
	 * @param price    price based on given currency
	 * @param currency Currency object
	 * @return double value
	 * @throws ServerArchipelException
	 */
	public double convertToPlantCurrency(double price, Currency currency) throws ServerArchipelException {
		// The target currency is the default currency of the country of the session business
		// unit's plant.
		Country plantCountry = new Country(getSession().getCurrentBusinessUnit().getPlant().getCountry().getID());
		pdCountry.loadInfo(plantCountry);
		Currency plantCurrency = plantCountry.getDefaultCurrency();
		// An amount already in the plant currency is returned unchanged, and no rates are loaded.
		if (currency.equals(plantCurrency))
			return price;
		pdCurrency.loadInfo(plantCurrency);
		pdCurrency.loadInfo(currency);
		// Only the rate of the source currency is applied; the plant currency is loaded for its
		// number of decimals. For example, a price of 20 at rate 1.2345 with 2 decimals gives
		// 24.69.
		return ABSNumberUtils.round(price * currency.getExchangeRate(), plantCurrency.getDecimals());
	}

	/**
	 * Method used on every transaction on UniqueItem with location change. It
	 * decreases quantity on old StockRoomLocation, increase quantity on new
	 * StockRoomLocation, it also makes stockTransactions.
	 * 
	 * @param oldUniqueItem        UniqueItem object
	 * @param uniqueItem           UniqueItem object
	 * @param transactionTypeID    transaction type
	 * @param reason               reason
	 * @param forStockCorrection   correction
	 * @return long id
	 * @see StockRoomService#createOrStoreStockQuantity(long, long, int, boolean)
	 * @see StockRoomService#createOrStoreStockTransaction(long, long, long,
	 *      boolean, long)
	 * @see StockRoomService#createOrGetStockReservationPerGrade(long, long,
	 *      boolean) StockRoomService#createOrGetStockReservationPerGrade(long, long,
	 *      boolean)
	 * @see StockRoomService#createOrGetStockDefinitionPerItem(long, long, long,
	 *      long, boolean, boolean) StockRoomService#createOrGetStockDefinitionPerItem(long, long, long, long, boolean, boolean)
	 * @throws ServerArchipelException
	 */
	public long updateStockInfoForUniqueItem(UniqueItem oldUniqueItem, UniqueItem uniqueItem, long transactionTypeID,
			ReasonCode reason, boolean forStockCorrection) throws ServerArchipelException {
		// -1 is returned when nothing relevant changed or neither location could be written.
		long stockQuantityID = -1;
		long time = System.currentTimeMillis();
		// The reason code stored on the item is used unless an explicit reason is passed.
		long reasonCodeID = uniqueItem.getUniqueItemFixedInfo().getReasonCode().getID();
		if (reason != null)
			reasonCodeID = reason.getID();
		boolean productChanged = !uniqueItem.getProduct().equals(oldUniqueItem.getProduct());
		boolean sizeChanged = !uniqueItem.getSizeDefinition().equals(oldUniqueItem.getSizeDefinition());
		// Only losing the related customer counts as a change here. Gaining a customer, or
		// changing from one customer to another, does not set this flag.
		boolean relatedCustomerChanged = oldUniqueItem.getRelatedCustomer() != null
				&& uniqueItem.getRelatedCustomer() == null;
		boolean itemPropertiesChanged = !uniqueItem.getUniqueItemFixedInfo().getQualityGrade()
				.equals(oldUniqueItem.getUniqueItemFixedInfo().getQualityGrade()) || relatedCustomerChanged;
		StockRoomLocation oldStockRoomLocation = oldUniqueItem.getUniqueItemFixedInfo().getStockRoomLocation();
		StockRoomLocation stockRoomLocation = uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation();
		// For stock corrections with the passive truck stock setting on, a location of type 8
		// switches the transaction type to 444 on the side that leaves stock and to 414 on the
		// side that enters it.
		boolean isRecordPassiveStock = systemSettingsAndModulesMgr.getBooleanSettingValue("RECORDPASSIVETRUCKSTOCK");
		long locationTypeID = stockRoomLocation != null
				? pdStockRoomLocation.getLocationTypeFromStockRoomLocation(stockRoomLocation.getID()) : -1L;
		if (uniqueItem.getAllUniqueItemModifications() != null) {
			// load the details of every modification of the item
			Iterator itMod = uniqueItem.getAllUniqueItemModifications().iterator();
			// The list is rebuilt with each element cast to Modification, and entries with ID 0 or
			// below are kept without being loaded.
			ArrayList uiModifications = new ArrayList();
			while (itMod.hasNext()) {
				Modification modif = (Modification) itMod.next();
				if (modif.getID() > 0) {
					pdModification.loadInfo(modif);
				}
				uiModifications.add(modif);
			}
			uniqueItem.setAllUniqueItemModifications(uiModifications);
		}
		// The update is skipped only when product, size, grade, customer and standard-size flag
		// are all unchanged and both locations are set and equal. If either location is null, the
		// rest of the method still runs.
		if (!productChanged && !sizeChanged && !itemPropertiesChanged && oldStockRoomLocation != null
				&& stockRoomLocation != null && oldStockRoomLocation.equals(stockRoomLocation)
				&& oldUniqueItem.isStockWithStandardSize() == uniqueItem.isStockWithStandardSize())
			return stockQuantityID;
		// Lookup/Store old StockRoomLocation
		if (oldStockRoomLocation != null) {
			long oldCustomerID = -1L;
			if (oldUniqueItem.getRelatedCustomer() != null)
				oldCustomerID = oldUniqueItem.getRelatedCustomer().getID();
			// The old location is loaded so that its stockroom and location type are known for the
			// lookup and for the check on type 8.
			pdStockRoomLocation.load(oldStockRoomLocation);
			// The old side is only looked up, never created. If the old definition or reservation
			// is missing, no decrement or transaction is written for it.
			long oldStockDefinitionPerItemID = createOrGetStockDefinitionPerItem(
					oldStockRoomLocation.getStockRoom().getID(), oldUniqueItem.getProduct().getID(),
					oldUniqueItem.getSizeDefinition().getID(), oldCustomerID, oldUniqueItem.isCustomerOwned(), false);
			long oldStockReservationPerGradeID = createOrGetStockReservationPerGrade(oldStockDefinitionPerItemID,
					oldUniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID(), false);
			if (oldStockReservationPerGradeID > 0L) {
				// One unit is removed from the old location's counter, the one chosen by the old
				// item's standard-size flag.
				stockQuantityID = createOrStoreStockQuantity(oldStockReservationPerGradeID, oldStockRoomLocation.getID(),
						-1, oldUniqueItem.isStockWithStandardSize());
				long transID = transactionTypeID;
				if (forStockCorrection && isRecordPassiveStock
						&& oldStockRoomLocation.getLocationType().getID() == 8L) {
					transID = 444L;
				}
				// The -1 transaction is linked to the unique item and runs from the old location
				// to the new one, or to -1 when the item leaves all locations.
				long stockTransactionID = createOrStoreStockTransaction(oldStockReservationPerGradeID, reasonCodeID, -1,
						true, transID, false, new java.sql.Date(time), new Timestamp(time), oldStockRoomLocation.getID(),
						stockRoomLocation != null ? stockRoomLocation.getID() : -1L, 0, 0, null, 0, 0,
						uniqueItem.getID(), -1, "");
				pdStockTransaction.updateStockTransaction(stockTransactionID, transID, oldStockReservationPerGradeID);
			}
			// A FIFO unit is consumed only when the item itself changed, not on a plain location
			// move, and only for a new-garment grade. Origin 4 marks a dropped customer and origin
			// 5 any other change.
			if (hasModuleFifoValuation()) {
				if ((productChanged || sizeChanged || itemPropertiesChanged) && oldStockReservationPerGradeID > 0
						&& oldUniqueItem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment())
					decreaseStockValueFifo(new StockReservationPerGrade(oldStockReservationPerGradeID), 1,
							relatedCustomerChanged ? 4 : 5,
							null, null);
			}
		}
		// Lookup/Create new StockRoomLocation
		if (stockRoomLocation != null && stockRoomLocation.getStockRoom() != null) {
			long customerID = -1L;
			if (uniqueItem.getRelatedCustomer() != null)
				customerID = uniqueItem.getRelatedCustomer().getID();
			long stockDefinitionPerItemID = createOrGetStockDefinitionPerItem(stockRoomLocation.getStockRoom().getID(),
					uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), customerID,
					uniqueItem.isCustomerOwned(), true);
			long stockReservationPerGradeID = createOrGetStockReservationPerGrade(stockDefinitionPerItemID,
					uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID(), true);
			long transID = transactionTypeID;
			if (forStockCorrection && isRecordPassiveStock && locationTypeID == 8L) {
				transID = 414L;
			}
			// The +1 transaction records the source location, or -1 when the item had none, and
			// the new location as its target.
			long stockTransactionID = createOrStoreStockTransaction(stockReservationPerGradeID, reasonCodeID, 1, true,
					transID, false, new java.sql.Date(time), new Timestamp(time),
					oldStockRoomLocation != null ? oldStockRoomLocation.getID() : -1, stockRoomLocation.getID(), 0, 0, null,
					0, 0, uniqueItem.getID(), -1, "");
			pdStockTransaction.updateStockTransaction(stockTransactionID, transID, stockReservationPerGradeID);
			long sqID = createOrStoreStockQuantity(stockReservationPerGradeID, stockRoomLocation.getID(), 1,
					uniqueItem.isStockWithStandardSize());
			// When the old side was written, its quantity record ID is returned; otherwise the ID
			// of the new one. A move between two locations therefore reports the old record.
			stockQuantityID = stockQuantityID == -1 ? sqID : stockQuantityID;
			if (hasModuleFifoValuation()) {
				// A FIFO unit is added on the new side under the same conditions as the
				// consumption on the old side. This revalues the item when its product, size,
				// grade or customer changes.
				if ((productChanged || sizeChanged || itemPropertiesChanged) && stockReservationPerGradeID > 0
						&& uniqueItem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment()) {
					StockDefinitionPerItem sdi = new StockDefinitionPerItem(stockDefinitionPerItemID);
					pdStockDefinitionPerItem.loadInfo(sdi);
					pdSupplier.loadInfo(sdi.getDefaultSupplier());
					StockValueFifo svf = new StockValueFifo();
					svf.setStockReservationPerGrade(new StockReservationPerGrade(stockReservationPerGradeID));
					svf.setTransactionDate(java.sql.Date.valueOf(LocalDate.now()));
					svf.setTransactionType(1);
					svf.setOrigin(relatedCustomerChanged ? 4 : 5);
					// Without advanced purchasing and with a purchase price of 0, the fixed info
					// is first given purchase information. This comes through the issuing work
					// order when there is one, and from the default supplier otherwise, and the
					// piece value is then read from it.
					if (!systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING)
							&& uniqueItem.getUniqueItemFixedInfo().getPurchasePrice() == 0.0) {
						if (uniqueItem.getUniqueItemFixedInfo().getIssuedByWorkOrder() != null) {
							pdUniqueItemFixedInfo.getFIFOPurchaseInfoViaWO(uniqueItem.getUniqueItemFixedInfo(),
									sdi.getStockRoom().getID(), uniqueItem.getUniqueItemFixedInfo().getIssuedByWorkOrder().getID(),
									uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
									uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID(),
									java.sql.Date.valueOf(LocalDate.now()));
						} else {
							pdUniqueItemFixedInfo.getDefaultSupplierPurchaseInfo(uniqueItem.getUniqueItemFixedInfo(),
									sdi.getStockRoom().getID(), uniqueItem.getProduct().getID(),
									uniqueItem.getSizeDefinition().getID(), java.sql.Date.valueOf(LocalDate.now()));
						}
					}
					double svfPieceValue = uniqueItem.getUniqueItemFixedInfo().getPurchasePrice();
					Country plantCountry = new Country(getSession().getCurrentBusinessUnit().getPlant().getCountry().getID());
					pdCountry.loadInfo(plantCountry);
					Currency plantCurrency = plantCountry.getDefaultCurrency();
					// The price is converted only when it is in a currency other than the plant's,
					// with the rounding of convertToPlantCurrency.
					if (!uniqueItem.getUniqueItemFixedInfo().getCurrency().equals(plantCurrency)) {
						svfPieceValue = convertToPlantCurrency(uniqueItem.getUniqueItemFixedInfo().getPurchasePrice(),
								uniqueItem.getUniqueItemFixedInfo().getCurrency());
					}
					svf.setPieceValue(svfPieceValue);
					svf.setQuantity(1);
					svf.setQtyActualStock(1);
					createOrStoreStockValueFifo(svf);
				}
			}
			return stockQuantityID;
		}
		return stockQuantityID;
	}

	/**
	 * Method returning StockRoom with highest priority.
	 * 
	 * @return StockRoom object
	 * @throws ServerArchipelException
	 */
	public StockRoom getStockRoomHighestPriority() throws ServerArchipelException {
		// Returns the first servicing entry that loadAll gives for the session's business unit, so
		// the priority order is set by that query. The entry is a StockRoomServicingBU returned as
		// a StockRoom, and null is returned when there is none.
		ArrayList allSRServicingBU = pdStockRoomServicingBU.loadAll(getSession().getCurrentBusinessUnit().getID(), true);
		if (allSRServicingBU != null && !allSRServicingBU.isEmpty()) {
			return (StockRoomServicingBU) allSRServicingBU.get(0);
		}
		return null;
	}

	/**
	 * Creates or stores the non unique quantity of a StockQuantity record. A
	 * resulting negative quantity is stored as 0.
	 * 
	 * @param stockReservationPerGradeID stockReservationPerGrade
	 * @param stockRoomLocationID        stockRoomLocation
	 * @param quantity                   quantiy
	 * @param addToExistingQuantity      wether or not to add to existing quantity,
	 *                                   or overwritting
	 * @return ID of the StockQuantity record and the previous non unique quantity
	 * @throws ServerArchipelException
	 */
	public DTONumber createOrStoreStockQuantityNonUnique(long stockReservationPerGradeID, long stockRoomLocationID,
			long quantity, boolean addToExistingQuantity) throws ServerArchipelException {
		long prevNUQty = 0L;
		// A location ID of 0 or below returns an empty DTONumber without reading or writing
		// anything.
		if (stockRoomLocationID <= 0) {
			return new DTONumber();
		}
		long stockQuantityID = 0;
		try {
			stockQuantityID = HelperService.getIDByCode("STOCKQUANTITY", "STOCKRESERVATIONPERGRADE_ID",
					"STOCKRESERVATIONPERGRADE_ID", stockReservationPerGradeID, "STOCKROOMLOCATION_ID",
					stockRoomLocationID);
		} catch (Exception ex) {
			stockQuantityID = 0;
		}
		StockQuantity stockQuantity = new StockQuantity(stockQuantityID);
		stockQuantity.setStockReservationPerGrade(new StockReservationPerGrade(stockReservationPerGradeID));
		stockQuantity.setStockRoomLocation(new StockRoomLocation(stockRoomLocationID));
		// An existing record is loaded so that the previous non-unique quantity can be reported
		// and added to.
		if (stockQuantityID > 0) {
			pdStockQuantity.load(stockQuantity);
		}
		// The previous quantity is taken before the change and returned as the second number,
		// beside the record ID.
		prevNUQty = stockQuantity.getQtyNonUnique();
		// In add mode the quantity is added to the stored one; otherwise it replaces it. For
		// example, stored 10 with -4 gives 6 when adding, while a plain -4 is held at 0.
		stockQuantity.setQtyNonUnique(
				addToExistingQuantity ? stockQuantity.getQtyNonUnique() + quantity : (quantity));
		if (stockQuantity.getQtyNonUnique() < 0)
			stockQuantity.setQtyNonUnique(0);
		// A missing record is created even for a quantity of 0. An update is stored without the
		// lock and timestamp step used for unique quantities.
		if (stockQuantityID <= 0) {
			long sqid = pdStockQuantity.create(stockQuantity);
			return new DTONumber(sqid, prevNUQty);
		} else {
			pdStockQuantity.store(stockQuantity);
		}
		return new DTONumber(stockQuantityID, prevNUQty);
	}

	public void createPackingNoteStockTrans(long stockTransID, PackingNoteLine pnl, int amount)
			throws ServerArchipelException {
		// The stock transaction ID is passed to the constructor, so the link record is keyed by
		// that transaction.
		PackingNoteStockTransaction pnst = new PackingNoteStockTransaction(stockTransID);
		pnst.setPackingNoteLine(pnl);
		pnst.setQuantity(amount);
		pdPackingNoteStockTransaction.create(pnst);
	}

	/**
	 * Returns a StockReservationPerGrade that is found based on the passed input
	 * parameters.
	 * 
	 * @param stockRoomID       StockRoom ID of the StockRoom from which to pick. If
	 *                          no such info, use '-1'.
	 * @param productID         ProductID of the Product for which to find Stock.
	 * @param sizeDefinitionID  SizeDefinitionID of the Size that has to be picked.
	 * @param reqGradeID        The QualityGrade wanted, &lt;=0 for the new grade.
	 * @param firstPrioSDI      boolean value - if true, results are ordered by
	 *                          StockDefinitionPerItem and priority
	 * @return the first StockReservationPerGrade found, otherwise null
	 * @throws ServerArchipelException
	 */
	public StockReservationPerGrade findStockReservationPerGrade(long stockRoomID, long productID, long sizeDefinitionID,
			long reqGradeID, boolean firstPrioSDI) throws ServerArchipelException {
		// Only the stock register definition is searched, with customer -1 and not customer owned,
		// and nothing is created. A missing definition gives null.
		long stockDefinitionPerItemID = createOrGetStockDefinitionPerItem(stockRoomID, productID, sizeDefinitionID, -1,
				false, false);
		if (stockDefinitionPerItemID <= 0) {
			return null;
		}
		SelectionCriteria sc = new SelectionCriteria();
		// A grade ID of 0 or below asks for the new-garment grade; otherwise that exact grade is
		// required.
		if (reqGradeID <= 0) {
			sc.addCondition("qualityNewGrade", 1, "Y", 9);
		} else {
			sc.addCondition("QUALITYGRADEID", 1, reqGradeID, 9);
		}
		sc.addCondition("stockDefinitionPerItem", 1, stockDefinitionPerItemID, 9);
		if (firstPrioSDI)
			sc.addCondition("orderBySdiAndPriority", 1, "", 9);
		ArrayList allSRPGs = pdStockReservationPerGrade.getCollection(sc, true);
		if (allSRPGs != null && !allSRPGs.isEmpty()) {
			return (StockReservationPerGrade) allSRPGs.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Method changing the non unique quantity on stock for the new grade.
	 * 
	 * @param stockRoomID         stockroom
	 * @param productID           product
	 * @param sizeDefinitionID    size
	 * @param qty                 quantity
	 * @param pnNumber            packingnote number
	 * @param pnlForCreatePNST    packing note line to link the stock transaction
	 *                            to, may be null
	 * @throws ServerArchipelException
	 * @see StockRoomService#findStockReservationPerGrade(long, long, long, long, boolean)
	 *      StockRoomService#findStockReservationPerGrade(long, long, long, long, boolean)
	 */
	public void updateNonUniqueStockForNEW(long stockRoomID, long productID, long sizeDefinitionID, int qty,
			long pnNumber, PackingNoteLine pnlForCreatePNST) throws ServerArchipelException {
		// Passing -1 as the grade selects the new-garment reservation of the stock register.
		StockReservationPerGrade srpg = findStockReservationPerGrade(stockRoomID, productID, sizeDefinitionID, -1, false);
		if (srpg == null) {
			return;
		}
		// The non-unique quantity of the reservation is set to its loaded value plus qty, but
		// never below 0. For example, 3 with qty -5 stores 0.
		pdStockReservationPerGrade.updateQtyNONUnique(srpg.getID(), (int) Math.max(srpg.getQtyNonUnique() + qty, 0L));
		if (hasModuleFifoValuation()) {
			// The FIFO decrease is -qty, so only a negative qty consumes value; for example, qty
			// -4 consumes 4. A positive qty makes the call return at once.
			decreaseStockValueFifo(srpg, -(long) qty, 6, null, pnNumber, -1L);
		}
		ReasonCode rc = pdReasonCode.getReasonCodeForDeliveryNote();
		if (rc != null) {
			// The type 50 non-unique transaction is written only when a delivery note reason code
			// exists. The packing note link records the negated delivered amount of the line, not
			// qty.
			long stID = createOrStoreStockTransaction(srpg.getID(), rc.getID(), qty, false, 50L);
			if (pnlForCreatePNST != null) {
				createPackingNoteStockTrans(stID, pnlForCreatePNST, -pnlForCreatePNST.getDeliveredAmount());
			}
		}
	}	

	/**
	 * Sets the given supplier on all given stock definitions. If list passed is
	 * empty, nothing happens.
	 * @param supplierID Supplier
	 * @param stockDefinitionItems List of long stockDefnitionPerItems
	 * @throws ServerArchipelException
	 */
	public void updateStockDefinitionItems(long supplierID, List<Long> stockDefinitionItems)
			throws ServerArchipelException {

		if (stockDefinitionItems != null && !stockDefinitionItems.isEmpty()) {
			for (Long sdiID : stockDefinitionItems) {
				// Each definition is updated on its own with the same supplier. Nothing here
				// checks that a definition ID exists.
				pdStockDefinitionPerItem.updateSupplier(sdiID, supplierID);
			}
		}
	}	

	/**
	 * Creates the given StockDefinitionPerItems, each with a
	 * StockReservationPerGrade for the quality grade of priority 1.
	 * 
	 * @param stockdefinitions - List of StockDefinitionPerItems
	 * @return List of IDs of the created StockDefinitionPerItems
	 * @throws ServerArchipelException
	 */
	public List<Long> insertStockDefinitionPerItems(List<StockDefinitionPerItem> stockdefinitions)
			throws ServerArchipelException {
		ArrayList<Long> stockDefinitionIDList = new ArrayList<>();
		if (stockdefinitions != null && !stockdefinitions.isEmpty()) {
			// retrieve the quality grade with priority 1 for the new reservations
			SelectionCriteria sc = new SelectionCriteria();
			// The quality grade with priority 1 becomes the grade of every new reservation. If no
			// such grade exists, the reservations are created with a null grade.
			sc.addCondition("priority", 1, 1, 9);
			ArrayList grades = pdQualityGrade.getCollection(sc);
			QualityGrade gradeNew = null;
			if (grades != null && !grades.isEmpty())
				gradeNew = (QualityGrade) grades.get(0);
			for (StockDefinitionPerItem sdi : stockdefinitions) {
				// The created IDs are written back onto the caller's objects as well as collected
				// into the returned list.
				sdi.setID(pdStockDefinitionPerItem.create(sdi));
				stockDefinitionIDList.add(sdi.getID());
				StockReservationPerGrade srg = new StockReservationPerGrade();
				srg.setStockDefinitionPerItem(sdi);
				srg.setQualityGrade(gradeNew);
				pdStockReservationPerGrade.create(srg);
			}
		}
		return stockDefinitionIDList;
	}

	public boolean moveUIFromCustomerRelatedStockToCustomerOwnedStock(UniqueItem uniqueItem, long customerID)
			throws Exception {
		// The item is reloaded when its fixed info is missing or belongs to another ID, because
		// the grade, reason code and location used below come from it.
		if (uniqueItem.getUniqueItemFixedInfo() == null
				|| uniqueItem.getUniqueItemFixedInfo().getID() != uniqueItem.getID()) {
			pdUniqueItem.loadInfo(uniqueItem);
			pdUniqueItem.loadAllModifications(uniqueItem.getID());
			uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
			pdUniqueItemFixedInfo.loadInfo(uniqueItem.getUniqueItemFixedInfo());
		}
		// An item without a location is not in stock, so there is nothing to move and the result
		// is false.
		if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() == null) {
			return false;
		}
		StockRoomLocation stockRoomLocation = uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation();
		if (stockRoomLocation.getStockRoom() == null) {
			pdStockRoomLocation.loadInfo(stockRoomLocation);
		}
		// The unit leaves the customer-related stock (customerOwned false) as a type 85
		// transaction of -1. That definition is only looked up, not created.
		long stockDefinitionPerItemID = createOrGetStockDefinitionPerItem(stockRoomLocation.getStockRoom().getID(),
				uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), customerID, false, false);
		long stockReservationPerGradeID = createOrGetStockReservationPerGrade(stockDefinitionPerItemID,
				uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID(), false);
		long transactionTypeCustomerOwnedID = 85L;
		long stockTransactionID = createOrStoreStockTransaction(stockReservationPerGradeID,
				uniqueItem.getUniqueItemFixedInfo().getReasonCode().getID(), -1, true, transactionTypeCustomerOwnedID);
		pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeCustomerOwnedID,
				stockReservationPerGradeID);
		createOrStoreStockQuantity(stockReservationPerGradeID, stockRoomLocation.getID(), -1,
				uniqueItem.isStockWithStandardSize());
		// The unit enters the customer-owned stock, whose definition and reservation are created
		// when missing, with a matching type 85 transaction of +1.
		stockDefinitionPerItemID = createOrGetStockDefinitionPerItem(stockRoomLocation.getStockRoom().getID(),
				uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), customerID, true, true);
		stockReservationPerGradeID = createOrGetStockReservationPerGrade(stockDefinitionPerItemID,
				uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID(), true);
		stockTransactionID = createOrStoreStockTransaction(stockReservationPerGradeID,
				uniqueItem.getUniqueItemFixedInfo().getReasonCode().getID(), 1, true, transactionTypeCustomerOwnedID);
		// This update uses the ID from the second create with the new reservation.
		pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeCustomerOwnedID,
				stockReservationPerGradeID);
		createOrStoreStockQuantity(stockReservationPerGradeID, stockRoomLocation.getID(), 1,
				uniqueItem.isStockWithStandardSize());
		return true;
	}

		/**
	 * Method obtaining StockReservationPerGrade on given parameters.
	 * 
	 * @param stockRoomID stockroomID
	 * @param productID product
	 * @param sizeDefinitionID size
	 * @param customerID customerID
	 * @param customerOwned boolean value indicating if owned or not
	 * @param qualityGradeID quality grade
	 * @return StockReservationPerGrade object
	 * @throws ServerArchipelException
	 */
	public StockReservationPerGrade getStockReservationPerGrade(long stockRoomID, long productID, long sizeDefinitionID,
			long customerID, boolean customerOwned, long qualityGradeID) throws ServerArchipelException {
		// Both levels are only looked up. A missing definition or reservation gives null rather
		// than a new record.
		long stockDefPerItemID = createOrGetStockDefinitionPerItem(stockRoomID, productID, sizeDefinitionID, customerID,
				customerOwned, false);
		if (stockDefPerItemID <= 0) {
			return null;
		}
		long stockResPerGradeID = createOrGetStockReservationPerGrade(stockDefPerItemID, qualityGradeID, false);
		if (stockResPerGradeID <= 0) {
			return null;
		}
		StockReservationPerGrade stockReservationPerGrade = new StockReservationPerGrade(stockResPerGradeID);
		pdStockReservationPerGrade.loadInfo(stockReservationPerGrade);
		return stockReservationPerGrade;
	}

	public long getSumQtyNonUnique(long stockReservationPerGradeID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("stockReservationPerGrade", 1, stockReservationPerGradeID, 9);
		// Sums the non-unique quantity over all locations of the reservation; the cast to long
		// drops any fraction.
		return (long) pdStockQuantity.getSumAmount("A.QTYNONUNIQUE", "STOCKQUANTITY A", sc);
	}

		/**
	 * Method for StockRegister correction or other activities related to non unique items.
	 * 
	 * @param srpg StockReservationPerGrade
	 * @param qty quantity
	 * @param reasonCode reason code
	 * @param stockRoomLocationID stockroomlocation
	 * @param addToExistingQuantity boolean value indicating if to add or overwrite quantity
	 * @throws ServerArchipelException
	 */
	public void correctStockReservation(StockReservationPerGrade srpg, int qty, ReasonCode reasonCode,
			long stockRoomLocationID, boolean addToExistingQuantity) throws ServerArchipelException {
		// Any ID from 0 up passes this check, but the non-unique helper does nothing for 0. So
		// only positive locations get their quantity record adjusted.
		if (stockRoomLocationID > -1L) {
			createOrStoreStockQuantityNonUnique(srpg.getID(), stockRoomLocationID, qty, addToExistingQuantity);
		}
		java.sql.Date currentDate = java.sql.Date.valueOf(LocalDate.now());
		boolean isRecordPassiveStock = systemSettingsAndModulesMgr.getBooleanSettingValue("RECORDPASSIVETRUCKSTOCK");
		long locationTypeID = pdStockRoomLocation.getLocationTypeFromStockRoomLocation(stockRoomLocationID);
		// 84 is the default type. With the passive truck stock setting and a location of type 8, a
		// positive qty uses 414 and a zero or negative qty uses 444.
		long transactionID = 84L;
		if (isRecordPassiveStock && locationTypeID == 8L) {
			if (qty > 0)
				transactionID = 414L;
			else
				transactionID = 444L;

		}
		StockTransaction st = null;
		// The non-unique transaction has the same location as source and target, and keeps qty
		// with its sign.
		st = new StockTransaction(srpg.getID(), currentDate, reasonCode.getID(), transactionID, false,
				Timestamp.valueOf(LocalDateTime.now()), stockRoomLocationID, stockRoomLocationID, qty);
		if (st != null) {
			pdStockTransaction.create(st);
			pdStockTransaction.updateStockTransaction(st.getID(), transactionID, srpg.getID());
		}
		// A positive qty writes receive history. With FIFO valuation, a stock that is not customer
		// owned, a new-garment grade and valuation method 1, it also adds FIFO value at the
		// default supplier price converted from that supplier's currency.
		if (qty > 0) {
			ReceiveInStockHistory receiveInStockHistory = new ReceiveInStockHistory(
					getSession().getCurrentBusinessUnit(), srpg.getStockDefinitionPerItem().getStockRoom(),
					reasonCode, srpg.getStockDefinitionPerItem().getCustomer(), srpg.getStockDefinitionPerItem().getProduct(),
					srpg.getStockDefinitionPerItem().getSizeDefinition(), srpg.getQualityGrade(),
					srpg.getStockDefinitionPerItem().isCustomerOwned(), 0, 0, qty, 0L);
			receiveInStockHistory.setWorkstationCode(getSession().getWorkstationCode());
			pdReceiveInStockHistory.create(receiveInStockHistory);
			if (hasModuleFifoValuation() && !srpg.getStockDefinitionPerItem().isCustomerOwned()
					&& srpg.getQualityGrade().isNewGarment() && srpg.getQualityGrade().getStockValuationMethod() == 1) {
				StockValueFifo svf = new StockValueFifo();
				svf.setStockReservationPerGrade(srpg);
				svf.setTransactionDate(java.sql.Date.valueOf(LocalDate.now()));
				svf.setTransactionType(1);
				svf.setOrigin(4);
				pdStockDefinitionPerItem.loadInfo(srpg.getStockDefinitionPerItem());
				pdSupplier.loadInfo(srpg.getStockDefinitionPerItem().getDefaultSupplier());
				svf.setPieceValue(convertToPlantCurrency(getPieceValue(srpg.getStockDefinitionPerItem()),
						srpg.getStockDefinitionPerItem().getDefaultSupplier().getCurrency()));
				svf.setQuantity(qty);
				svf.setQtyActualStock(qty);
				createOrStoreStockValueFifo(svf);
			}
		} else if (qty < 0) {
			OutOfStockHistory outOfStockHistory = new OutOfStockHistory(
					getSession().getCurrentBusinessUnit(),
					srpg.getStockDefinitionPerItem().getStockRoom(), reasonCode,
					srpg.getStockDefinitionPerItem().getCustomer(), srpg.getStockDefinitionPerItem().getProduct(),
					srpg.getStockDefinitionPerItem().getSizeDefinition(), srpg.getQualityGrade(),
					srpg.getStockDefinitionPerItem().isCustomerOwned(), -qty);
			pdOutOfStockHistory.create(outOfStockHistory);
			if (hasModuleFifoValuation() && !srpg.getStockDefinitionPerItem().isCustomerOwned()
					&& srpg.getQualityGrade().isNewGarment() && srpg.getQualityGrade().getStockValuationMethod() == 1) {

				decreaseStockValueFifo(srpg, -qty, 4, null, null);
			}
		}
	}

	/**
	 * Method retrieving quantity on stock available for non-unique items.
	 * 
	 * @param customerID customer
	 * @param priority priority
	 * @param onlyNonUnique boolean value indicating if only non unique items should be obtained
	 * @param addModif boolean value indicating if modified items should also be counted
	 * @param loadAlsoGeneralQuantities only logged
	 * @return long value indicating available quantity
	 * @throws ServerArchipelException
	 */
	public long getAvailableStock(long customerID, boolean customerOwned, long productID, long sizeDefinitionID,
			int priority, boolean onlyNonUnique, boolean addModif, boolean loadAlsoGeneralQuantities,
			boolean isBillToCustomer, long prefferedStockroomID, int originWO, boolean woForWearers) throws ServerArchipelException {
		logger.debug("loadAlsoGeneralQuantities: " + loadAlsoGeneralQuantities);
		// All filters are passed through in order; loadAlsoGeneralQuantities is not passed on.
		long qtyAvailable = pdStockRoom.getAvailableStock(customerID, customerOwned, productID, sizeDefinitionID,
				priority, onlyNonUnique, addModif, isBillToCustomer, prefferedStockroomID, originWO, woForWearers);
		return qtyAvailable;
	}

	public boolean moveUIFromCustomerOwnedStockToCustomerRelatedStock(UniqueItem uniqueItem, long customerID)
			throws ServerArchipelException {
		if (uniqueItem.getUniqueItemFixedInfo() == null
				|| uniqueItem.getUniqueItemFixedInfo().getID() != uniqueItem.getID()) {
			pdUniqueItem.loadInfo(uniqueItem);
			pdUniqueItem.loadAllModifications(uniqueItem.getID());
			uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
			pdUniqueItemFixedInfo.loadInfo(uniqueItem.getUniqueItemFixedInfo());
		}
		if (uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation() == null) {
			return false;
		}
		StockRoomLocation stockRoomLocation = uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation();
		if (stockRoomLocation.getStockRoom() == null) {
			pdStockRoomLocation.loadInfo(stockRoomLocation);
		}
		// The reverse of the move to customer-owned stock. The unit leaves the customer-owned
		// definition, which is only looked up, and enters the customer-related one, created when
		// missing, with type 84 transactions of -1 and +1.
		long stockDefinitionPerItemID = createOrGetStockDefinitionPerItem(stockRoomLocation.getStockRoom().getID(),
				uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), customerID, true, false);
		long stockReservationPerGradeID = createOrGetStockReservationPerGrade(stockDefinitionPerItemID,
				uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID(), false);
		long transactionTypeID = 84L;
		createOrStoreStockTransaction(stockReservationPerGradeID,
				uniqueItem.getUniqueItemFixedInfo().getReasonCode().getID(), -1, true, transactionTypeID);
		createOrStoreStockQuantity(stockReservationPerGradeID, stockRoomLocation.getID(), -1,
				uniqueItem.isStockWithStandardSize());
		stockDefinitionPerItemID = createOrGetStockDefinitionPerItem(stockRoomLocation.getStockRoom().getID(),
				uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), customerID, false, true);
		stockReservationPerGradeID = createOrGetStockReservationPerGrade(stockDefinitionPerItemID,
				uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID(), true);
		createOrStoreStockTransaction(stockReservationPerGradeID,
				uniqueItem.getUniqueItemFixedInfo().getReasonCode().getID(), 1, true, transactionTypeID);

		createOrStoreStockQuantity(stockReservationPerGradeID, stockRoomLocation.getID(), 1,
				uniqueItem.isStockWithStandardSize());
		return true;
	}

	public WorkOrderLine retrieveWOL(String[] fieldNames, Object[] values) throws ServerArchipelException {
		long wolID = 0;
		WorkOrderLine wol = null;
		try {
			// The number of fields is taken from fieldNames, so values must list one entry per
			// name in the same order. A failed or empty lookup gives null.
			wolID = HelperService.getIDByCode("WORKORDERLINE", "WORKORDERLINE_ID", fieldNames.length, fieldNames,
					values);
		} catch (Exception ex) {
			wolID = 0;
		}
		if (wolID > 0) {
			wol = new WorkOrderLine(wolID);
			pdWorkOrderLine.loadInfo(wol);
		}
		return wol;
	}
	

	public void correctStockReservation(StockReservationPerGrade srpg, int qty, ReasonCode reasonCode,
			long stockRoomLocationID, boolean addToExistingQuantity, long correctionDate) throws ServerArchipelException {
		// The work orders of the reservation are read before the correction, so the same set is
		// recalculated afterwards.
		ArrayList woList = pdWorkOrder.getWorkOrdersForSRG(srpg.getID());
		if (stockRoomLocationID > -1L) {
			createOrStoreStockQuantityNonUnique(srpg.getID(), stockRoomLocationID, qty, addToExistingQuantity);
		}		
		// The correction date becomes the transaction date and is stamped on the history rows,
		// while the transaction timestamp is still the current time.
		java.sql.Date currentDate = ABSDateUtils.fromLongToDate(correctionDate);
		boolean isRecordPassiveStock = systemSettingsAndModulesMgr.getBooleanSettingValue("RECORDPASSIVETRUCKSTOCK");
		long locationTypeID = pdStockRoomLocation.getLocationTypeFromStockRoomLocation(stockRoomLocationID);
		long transactionID = 84L;
		if (isRecordPassiveStock && locationTypeID == 8L) {
			if (qty > 0)
				transactionID = 414L;
			else
				transactionID = 444L;
		}
		StockTransaction st = null;
		st = new StockTransaction(srpg.getID(), currentDate, reasonCode.getID(), transactionID, false,
				Timestamp.valueOf(LocalDateTime.now()), stockRoomLocationID, stockRoomLocationID, qty);
		if (st != null) {
			pdStockTransaction.create(st);
			pdStockTransaction.updateStockTransaction(st.getID(), transactionID, srpg.getID());
		}
		// With setting RECALCSTOCKRESERVAFTERRAG at 1, and when the reservation is not used for
		// stock register picking, the negated reserved quantity is passed to
		// updateQtyNONUniqueReserved and the work orders are recalculated. Failures are only
		// logged, so the correction already written stays.
		try {// recalculate the reservations of the affected work orders after the correction
			int settingRECALCSTOCKRESERVAFTERRAG = 0;
			settingRECALCSTOCKRESERVAFTERRAG = systemSettingsAndModulesMgr
					.getIntSettingValue("RECALCSTOCKRESERVAFTERRAG");
			if (settingRECALCSTOCKRESERVAFTERRAG == 1) {
				if (!pdStockRoom.isStockRegisterPicking(srpg.getID())) {
					pdStockReservationPerGrade.updateQtyNONUniqueReserved(srpg.getID(), -srpg.getQtyNonUniqueReserved(),
							0);
					garmentService.recalculateReservations(null, woList, null);
				}
			}
		} catch (Exception exc) {
			ExceptionHandlerServer.addToLog(ABSStringUtils.getPrintStackTrace(0, -1) + exc.getMessage());
		}
		if (qty > 0) {
			ReceiveInStockHistory receiveInStockHistory = new ReceiveInStockHistory(
					getSession().getCurrentBusinessUnit(), srpg.getStockDefinitionPerItem().getStockRoom(),
					reasonCode, srpg.getStockDefinitionPerItem().getCustomer(), srpg.getStockDefinitionPerItem().getProduct(),
					srpg.getStockDefinitionPerItem().getSizeDefinition(), srpg.getQualityGrade(),
					srpg.getStockDefinitionPerItem().isCustomerOwned(), 0, 0, qty, 0L, correctionDate);
			receiveInStockHistory.setWorkstationCode(getSession().getWorkstationCode());
			pdReceiveInStockHistory.create(receiveInStockHistory);
			if (hasModuleFifoValuation() && !srpg.getStockDefinitionPerItem().isCustomerOwned()
					&& srpg.getQualityGrade().isNewGarment() && srpg.getQualityGrade().getStockValuationMethod() == 1) {
				StockValueFifo svf = new StockValueFifo();
				svf.setStockReservationPerGrade(srpg);
				// The FIFO receipt is dated today, not with the correction date carried by the
				// history row above.
				svf.setTransactionDate(java.sql.Date.valueOf(LocalDate.now()));
				svf.setTransactionType(1);
				svf.setOrigin(4);
				pdStockDefinitionPerItem.loadInfo(srpg.getStockDefinitionPerItem());
				pdSupplier.loadInfo(srpg.getStockDefinitionPerItem().getDefaultSupplier());
				svf.setPieceValue(convertToPlantCurrency(getPieceValue(srpg.getStockDefinitionPerItem()),
						srpg.getStockDefinitionPerItem().getDefaultSupplier().getCurrency()));
				svf.setQuantity(qty);
				svf.setQtyActualStock(qty);
				createOrStoreStockValueFifo(svf);
			}
		} else if (qty < 0) {
			OutOfStockHistory outOfStockHistory = new OutOfStockHistory(
					getSession().getCurrentBusinessUnit(),
					srpg.getStockDefinitionPerItem().getStockRoom(), reasonCode,
					srpg.getStockDefinitionPerItem().getCustomer(), srpg.getStockDefinitionPerItem().getProduct(),
					srpg.getStockDefinitionPerItem().getSizeDefinition(), srpg.getQualityGrade(),
					srpg.getStockDefinitionPerItem().isCustomerOwned(), -qty, correctionDate);
			pdOutOfStockHistory.create(outOfStockHistory);
			if (hasModuleFifoValuation() && !srpg.getStockDefinitionPerItem().isCustomerOwned()
					&& srpg.getQualityGrade().isNewGarment() && srpg.getQualityGrade().getStockValuationMethod() == 1) {
				// The consumption uses the variant that stamps correctionDate and does not filter
				// by price.
				decreaseStockValueFifo(srpg, -qty, 4, null, null, correctionDate);
			}
		}
	}
	
	public boolean hasModuleFifoValuation() {
		// The module flag is asked for on every call; nothing is cached here.
		return systemSettingsAndModulesMgr.hasModule(ABSModules.FIFOVALUATION);
	}

	public boolean hasModuleAdvancedPurchasing() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING);
	}

	public StockRoom getStockRoomHighestPriorityForBU(long buID) throws ServerArchipelException {
		// Same as getStockRoomHighestPriority, but for the given business unit instead of the
		// session's.
		ArrayList allSRServicingBU = pdStockRoomServicingBU.loadAll(buID, true);
		if (allSRServicingBU != null && !allSRServicingBU.isEmpty()) {
			return (StockRoomServicingBU) allSRServicingBU.get(0);
		}
		return null;
	}

	public long addWorkOrderLine(PersistentObject obj) throws ServerArchipelException {
		// The object must be a WorkOrderLine, because the cast fails for any other type.
		WorkOrderLine wol = (WorkOrderLine) obj;
		// The line is created first, so that its ID exists for the reservation and the emblem
		// lookup.
		wol.setID(pdWorkOrderLine.create(wol));
		// The reservation helper must be initialized with the plant before it reserves stock for
		// the line.
		ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);

		reserve.initialize(getSession().getCurrentBusinessUnit().getPlant());

		reserve.makeWorkOrderLineReservation(wol, wol.getWorkOrder());

		// Errors in the emblem reservations are only logged, so the line and its own reservation
		// remain.
		try{
			// make reservations for emblems in case we have emblems!
			List<WorkOrderLineEmblem> workOrderLineEmblems = pdWorkOrderLineEmblem.loadAll(wol.getID());
			Iterator iterator = workOrderLineEmblems.iterator();
			while (iterator.hasNext()) {
				WorkOrderLineEmblem workOrderLineEmblem = (WorkOrderLineEmblem)iterator.next();
				reserve.makeWorkOrderLineEmblemReservation(workOrderLineEmblem);
			}
		} catch( Exception exception ){
			ExceptionHandlerServer.addToLogOnly("An exception has occurred: " + exception.getMessage() );
		}

		// Back-order handling runs only with advanced purchasing and when the work order delivers
		// from 1.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING)
				&& wol.getWorkOrder().getDeliverFrom() == 1L) {
			// The work order's business unit is used when it is set, otherwise the session's.
			long buID = -1L;
			if (wol.getWorkOrder() != null && wol.getWorkOrder().getBusinessUnit() != null) {
				buID = wol.getWorkOrder().getBusinessUnit().getID();
			} else {
				buID = getSession().getCurrentBusinessUnit().getID();
			}
			// Stockroom priority comes from the plant setting but is turned off for work order
			// origins 8 and 9.
			boolean useStockRoomPriority = systemSettingsAndModulesMgr
					.getBooleanSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "USESTOCKROOMPRIORITY");
			if (wol.getWorkOrder().getOrigin() == 8
					|| wol.getWorkOrder().getOrigin() == 9) {
				useStockRoomPriority = false;
			}
			
			ArrayList<StockRoom> stockrooms = reserve.getStockroomsForReservations(wol.getWorkOrder(), wol);
			// The purchase stockroom is chosen from the candidate stockrooms, using the work
			// order's processing stockroom or -1 when none is set.
			StockRoom purchaseStockroom = reserve.getPurchaseStockroomForReservation(stockrooms, false,
					wol.getWorkOrder().getProcessingStockRoom() != null ? wol.getWorkOrder().getProcessingStockRoom().getID() : -1L,
					useStockRoomPriority, buID);
			StockReservationPerGrade srg = reserve.getSRGForReservation(purchaseStockroom.getID(),
					wol.getProduct().getID(), wol.getSizeDefinition().getID(), false, -1L,
					wol.getRequestedGrade().getID());

			BackOrderProcessing backOrderProcessing = Main.getBean(BackOrderProcessing.class);
			// The open quantity is ordered minus cancelled; for example, 10 ordered with 2
			// cancelled processes 8.
			backOrderProcessing.processBackOrderWOL(wol.isCodeUniquely(), wol.getID(), srg,
					wol.getQuantityOrdered() - wol.getQuantityCancelled(), wol.getRequestedGrade());
		}
		return wol.getID();
	}

			/**
	 * Removes the work order line. For passive stock products on a work order
	 * delivered from 2 and not in status 05, the reserved quantity is released
	 * first.
	 * 
	 * @param id ID of the work order line
	 * @throws ServerArchipelException
	 */
	public void deleteWorkOrderLine(long id) throws ServerArchipelException {
		WorkOrderLine wol = new WorkOrderLine(id);
		pdWorkOrderLine.load(wol);
		WorkOrder wo = new WorkOrder(wol.getWorkOrder().getID());
		pdWorkOrder.loadInfo(wo);
		// The status is loaded so that its code can be compared with "05".
		pdStatus.loadInfo(wo.getStatus());
		if (wo.getDeliverFrom() == 2L && wol.getProduct().isRecordPassiveStock()
				&& !wo.getStatus().getCode().equals("05")) {
			ReserveProductSizeGradeOnStock reserve = Main.getBean(ReserveProductSizeGradeOnStock.class);
			reserve.initialize(getSession().getCurrentBusinessUnit().getPlant());
			// The release amount is ordered minus cancelled, for example 6 - 1 = 5. The line is
			// removed afterwards in every case.
			reserve.decreaseQuantityReserved(id, wol.getQuantityOrdered() - wol.getQuantityCancelled());
		}
		pdWorkOrderLine.remove(id);
	}

	public String getInternalSupplyChainStockroomsAsString(StockReservationPerGrade srg)
			throws ServerArchipelException {
		BackOrderProcessing backorderProcessing = Main.getBean(BackOrderProcessing.class);
		StringBuilder stockroomIDsBuilder = null;
		String stockroomIDs = "";
		long supplyingStockroomID = -1L;
		ArrayList<Long> internalSuppliersIDs = backorderProcessing.getInternalSupplyChainStockrooms(srg);
		if (internalSuppliersIDs != null && !internalSuppliersIDs.isEmpty()) {
			stockroomIDsBuilder = new StringBuilder();
			// One entry is added for each internal supplier, in order and including repeats, with
			// whatever value the supplier lookup returns.
			for (Long internalSupplierID : internalSuppliersIDs) {
				supplyingStockroomID = pdSupplier.getSupplyingStockroomForSupplier(internalSupplierID);
				stockroomIDsBuilder.append(supplyingStockroomID + ",");
			}
			// The trailing comma is removed; for example, stockrooms 12 and 40 give "12,40". With
			// no internal suppliers the result is an empty string.
			if (stockroomIDsBuilder.length() > 0) {
				stockroomIDsBuilder.deleteCharAt(stockroomIDsBuilder.length() - 1);
				stockroomIDs = stockroomIDsBuilder.toString();
			}
		}
		return stockroomIDs;
	}

	public Supplier getUniqueItemFixedInfoSupplierForAdvancePurchasing(long stockRoomID, long productID, long sizeID,
			boolean customerOwned, long customerID, QualityGrade qualityGrade) throws ServerArchipelException {
		BackOrderProcessing backOrderProcessing = Main.getBean(BackOrderProcessing.class);
		DTOSupplyChainRules supplyChainRule = null;
		Supplier supplier = null;
		StockDefinitionPerItem sdi = (StockDefinitionPerItem) pdStockDefinitionPerItem
				.getStockDefinitionPerItem(stockRoomID, productID, sizeID, customerOwned, customerID);
		// A rule for the stock definition takes precedence. The stockroom's rule, read with its
		// supply-chain-per-grade category, is used only when none is found.
		if (sdi != null) {
			supplyChainRule = backOrderProcessing.getSupplyChainRuleForSDI(qualityGrade, sdi);
		}
		if (supplyChainRule == null) {// get it for the stockroom itself
			StockRoom stockroom = new StockRoom(stockRoomID);
			stockroom.setSupplyChainPerGradeCategory(pdStockRoom.getSupplyChainPerGradeCategory(stockRoomID));
			supplyChainRule = backOrderProcessing.getSupplyChainRuleForStockroom(qualityGrade, stockroom);

		}
		// A preferred external supplier wins over an internal one. When neither ID is positive,
		// the result is null.
		if (supplyChainRule != null) {
			if (supplyChainRule.getPreferredExternalSupplierID() > 0L) {
				supplier = new Supplier(supplyChainRule.getPreferredExternalSupplierID());
			} else if (supplyChainRule.getPreferredInternalSupplierID() > 0L) {
				supplier = new Supplier(supplyChainRule.getPreferredInternalSupplierID());
			}
		}
		if (supplier != null) {
			pdSupplier.loadInfo(supplier);
		}
		return supplier;
	}

	public Supplier getProductDefaultSupplierForAdvancePurchasing(long businessUnitID) throws ServerArchipelException {
		// The stockroom with the highest priority for the business unit is passed on, and its
		// new-garment supply-chain rule decides the supplier.
		StockRoom stockroom = pdStockRoom.getStockRoomWithHighestPriorityForBusinessUnit(businessUnitID);
		return getProductDefaultSupplierForStockroomForAdvancePurchasing(stockroom);
	}

	public DTOCodeDouble getPurchasePrice(long productID, long sizeDefinitionID, long finishingMethodID,
										  long stockRoomID, long customerID, long currencyID) throws ServerArchipelException {
		Supplier supplier = null;
		// Suppliers are tried in order: the stockroom's stock register default supplier when a
		// stockroom is given, then today's customer product list entry, then the product's own
		// supplier.
		if (stockRoomID > 0L) {
			supplier = pdStockDefinitionPerItem.getDefaultSupplier(stockRoomID, productID, false, -1L);
			if (supplier != null) {
				return computeSupplierPrice(productID, sizeDefinitionID, currencyID, supplier);
			}
		}

		ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(java.sql.Date.valueOf(LocalDate.now()),
				customerID, productID, sizeDefinitionID, finishingMethodID);
		if (plpc != null && plpc.getDefaultSupplier() != null) {
			return computeSupplierPrice(productID, sizeDefinitionID, currencyID, plpc.getDefaultSupplier());
		}

		supplier = pdProduct.getSupplierInfo(productID);
		if (supplier != null) {
			return computeSupplierPrice(productID, sizeDefinitionID, currencyID, supplier);
		} else {
			// With no supplier at all, number2 is -1.0 and the other fields keep their defaults.
			DTOCodeDouble dto = new DTOCodeDouble();
			dto.setNumber2(-1.0);
			return dto;
		}
	}

	private DTOCodeDouble computeSupplierPrice(long productID, long sizeDefinitionID, long currencyID, Supplier supplier)
			throws ServerArchipelException {
		// The setting chooses where a foreign rate comes from. With 0 the supplier currency's own
		// rate is used; any other value uses the dated rate table.
		int exchangeRateDetermination = systemSettingsAndModulesMgr
				.getIntSettingValue("EXCHANGERATEDETERMINATION");
		double price = 0;
		double exchangeRate = 0;
		supplier = pdSupplier.getSupplierMinimalInfo(supplier.getID());
		Currency supplierCurrency = pdCurrency.getCurrencyMinimalInfo(supplier.getCurrency().getID());

		SupplierProduct supplierProduct = pdSupplierProduct.getSupplierProductForPurchasing(supplier.getID(),
				productID, sizeDefinitionID);
		if (supplierProduct != null && supplierProduct.getActualPrice() != null) {
			price = supplierProduct.getActualPrice().getPrice();
		}
		// A price of 0 is returned as 0 without conversion. A positive price is multiplied by the
		// rate; for example, 15 at 0.9 gives 13.5.
		if (price > 0) {
			if (supplierCurrency.getID() == currencyID) {
				exchangeRate = 1;
			} else if (exchangeRateDetermination == 0) {
				exchangeRate = supplierCurrency.getExchangeRate();
			} else {
				// Only the first value from the table is used. An empty result leaves the rate at
				// 0, which gives the price -2.
				ArrayList exchangeRateValues = pdCurrencyExchangeRate.getExchangeRateForCurrenciesAndDate(currencyID,
						supplierCurrency.getID(), java.sql.Date.valueOf(LocalDate.now()));
				if (exchangeRateValues.isEmpty() == false) {
					exchangeRate = (double) exchangeRateValues.get(0);
				}
			}
			if (exchangeRate != 0) {
				price *= exchangeRate;
			} else {// no exchange rate for price is converted into negative value
				price = -2;
			}
		}

		// The currency code in the result is the supplier's, even when the price has been
		// converted.
		return new DTOCodeDouble(-1, supplier.getName(), supplierCurrency.getCode(), price);
	}

	public long findTransactionType(boolean undoPickAndReturnToStock, QualityGrade quality) {
		// A new non-defect grade keeps type 10. A grade that is neither new nor defect gives 401,
		// and a defect grade gives 402. An undo of picking overrides all of these with 412.
		long transType = 10L;
		if (!quality.isNewGarment() && !quality.isDefectItem()) {
			transType = 401L;
		} else if (quality.isDefectItem())
			transType = 402L;
		if (undoPickAndReturnToStock)
			transType = 412L;
		return transType;
	}

	public long getQuantityPickableForWOL(long wolID, long customerID, boolean customerOwned, long productID,
			long sizeDefinitionID, int priority, boolean onlyNonUnique, boolean addModif, long debtorOrMasterAccountID,
			boolean isBillToCustomer, long prefferedStockroomID, int originWO, boolean woForWearers) throws ServerArchipelException {
		long availableStock = 0L;
		// The customer's own available stock is counted with general quantities included.
		availableStock = stockRoomService.getAvailableStock(customerID, customerOwned, productID, sizeDefinitionID,
				priority, onlyNonUnique, addModif, true, isBillToCustomer, prefferedStockroomID, originWO, woForWearers);
		// When a different debtor or master account is given, its stock is added, counted without
		// general quantities.
		if (customerID > 0 && debtorOrMasterAccountID > 0 && customerID != debtorOrMasterAccountID)
			availableStock += stockRoomService.getAvailableStock(debtorOrMasterAccountID, customerOwned, productID,
					sizeDefinitionID, priority, onlyNonUnique, addModif, false, isBillToCustomer, prefferedStockroomID,
					originWO, woForWearers);
		// In case of AdvancePurchasing
		boolean hasADVANCEDPURCHASING = systemSettingsAndModulesMgr.hasModule(ABSModules.ADVANCEDPURCHASING);
		if (hasADVANCEDPURCHASING) {
			ArrayList<Long> allocatedQuantities = pdBackOrderAllocationWOL.getAllocatedQuantityForWOL(wolID,
					onlyNonUnique);
			if (allocatedQuantities != null && !allocatedQuantities.isEmpty()) {
				// With advanced purchasing, the first two allocated quantities for the line are
				// subtracted, so the result can be negative. For example, 10 + 5 - (3 + 4) gives
				// 8.
				availableStock -= (allocatedQuantities.get(0) + allocatedQuantities.get(1));
			}
		}
		return availableStock;
	}

	public String getStockType(long stockRoomLocationID) throws ServerArchipelException {
		List<StandardLocationPerProduct> standardLocPerProduct = pdStandardLocationPerProduct.loadAll(stockRoomLocationID);
		// Only the first standard location for the product decides. If it has no customer, an
		// empty string is returned and the stockroom query is not asked.
		if (standardLocPerProduct != null && !standardLocPerProduct.isEmpty()) {
			return getStandardLocationPerProductStockType(standardLocPerProduct.get(0));
		}
		return pdStockRoom.getStockType(stockRoomLocationID);
	}

	public String getStandardLocationPerProductStockType(StandardLocationPerProduct stdLocPerProd) {
		if (stdLocPerProd.getCustomer() != null) {
			// The stock type is "Y" or "N" for customer owned, followed by the customer ID; for
			// example, an owned stock of customer 123 gives "Y123".
			return (stdLocPerProd.isCustomerOwned() ? "Y" : "N") + String.valueOf(stdLocPerProd.getCustomer().getID());
		}
		return "";
	}	


	/* Completes the picking of the given pick list as empty picking.
	 * @param pickListID PickList
	 * @throws ServerArchipelException
	 */
	public void processCompletePickingEmpty(long pickListID) throws ServerArchipelException {
		pdPickList.processCompletePickingEmpty(pickListID);
	}

	public boolean isStockRoomServicingBu(long stockRoomID, long customerID, long productID)
			throws ServerArchipelException {
		// The business unit that processes the product for the customer decides whether the
		// stockroom services it.
		long businessUnitID = pdCustomerActivities.getProcessBUForProduct(customerID, productID);
		boolean isStockroomServicingBu = pdStockRoomServicingBU.existsStockRoomServicingBU(stockRoomID, businessUnitID);
		// The method never returns false. A stockroom that does not service the business unit
		// raises an exception whose message carries both codes.
		if(!isStockroomServicingBu) {
			String stockRoomCode = HelperService.getObjectByCode("STOCKROOM", "CODE", 1, new String[] {"STOCKROOM_ID"}, new Object [] {stockRoomID}, String.class);
			String businessUnitCode = HelperService.getObjectByCode("BUSINESSUNIT", "CODE", 1, new String[] {"BUSINESSUNIT_ID"}, new Object [] {businessUnitID}, String.class);
			ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res", getSession().getLocale());
			throw new ServerArchipelException(MessageFormat.format(res.getString("msgStockRoomNotServicingBu"), stockRoomCode, businessUnitCode));
		}
		return true;
	}

	public Supplier getProductDefaultSupplierForStockroomForAdvancePurchasing(StockRoom stockroom)
			throws ServerArchipelException {
		BackOrderProcessing backOrderProcessing = Main.getBean(BackOrderProcessing.class);
		Supplier supplier = null;
		// The supply-chain category is written onto the stockroom passed in, so the caller's
		// object is changed.
		stockroom.setSupplyChainPerGradeCategory(pdStockRoom.getSupplyChainPerGradeCategory(stockroom.getID()));
		// look up the supply chain rule for the new garment quality grade
		QualityGrade qualityGrade = new QualityGrade();
		qualityGrade.setNewGarment(true);

		DTOSupplyChainRules supplyChainRule = backOrderProcessing.getSupplyChainRuleForStockroom(qualityGrade,
				stockroom);
		if (supplyChainRule != null) {
			if (supplyChainRule.getPreferredExternalSupplierID() > 0L) {
				supplier = new Supplier(supplyChainRule.getPreferredExternalSupplierID());
			} else if (supplyChainRule.getPreferredInternalSupplierID() > 0L) {
				supplier = new Supplier(supplyChainRule.getPreferredInternalSupplierID());
			}
		}
		if (supplier != null) {
			pdSupplier.loadInfo(supplier);
		}
		return supplier;
	}

	public void doMassCorrectionForNonUniqueStock(long stockroomID, ReasonCode reasonCode, long correctionDate) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// Selects the quantity records of the stockroom with the counted, correction-wizard and
		// difference conditions.
		sc.addCondition("stockRoom", 1, stockroomID, 9);
		sc.addCondition("qtyCounted", 14, null, 9);
		sc.addCondition("nonUniqueCorrectionWizard", 14, null, 9);
		sc.addCondition("differencesOnStock", 14, null, 9);
		List<StockQuantity> stockQuantityForCorrectionList = pdStockQuantity.getCollectionForCorrection(sc);

		for (StockQuantity stockQuantity : stockQuantityForCorrectionList) {

			// A record is corrected only when it was counted on or after the last change of its
			// reservation. A count older than the last movement is skipped.
			if (stockQuantity.getDateCounted() != null && ABSDateUtils.compareSQLDates(stockQuantity.getDateCounted(),	getLastChangedDate(stockQuantity.getStockReservationPerGrade())) >= 0) {
				// The difference is counted minus all three stock counters. For example, counted
				// 20 with 12 non-unique, 5 unique and 1 with modifications gives +2.
				Long quantity = stockQuantity.getQtyCounted() - stockQuantity.getQtyNonUnique() - stockQuantity.getQtyUnique() - stockQuantity.getQtyUniqueWithModifications();
				// The correction adds the difference, then the stock difference on the record is
				// updated by the negated amount.
				correctStockReservation( stockQuantity.getStockReservationPerGrade(), quantity.intValue(), reasonCode, stockQuantity.getStockRoomLocation().getID(), true, correctionDate);
				pdStockQuantity.updateStockDifference(stockQuantity, -quantity);
			} 
		}		
	}

	public Date getLastChangedDate(StockReservationPerGrade stockReservationPerGrade) throws ServerArchipelException {	
		Date maxReceiveDate = pdReceiveInStockHistory.getMaxReceiveDate(stockReservationPerGrade);
		Date maxAssignDate = pdIssueHistory.getMaxAssignDate(stockReservationPerGrade);
		Date maxOutOfStockDate = pdOutOfStockHistory.getMaxOutOfStockDate(stockReservationPerGrade);

		// Returns the latest of the receive, assign and out-of-stock dates. On a tie the
		// later-checked date wins. For example, receive on day 5, assign on day 9 and out of stock
		// on day 7 gives the assign date.
		if (ABSDateUtils.compareSQLDates(maxReceiveDate, maxAssignDate) <= 0) {
			if (ABSDateUtils.compareSQLDates(maxAssignDate, maxOutOfStockDate) <= 0) {
				return maxOutOfStockDate;
			} else {
				return maxAssignDate;
			} 
		} else {
			if (ABSDateUtils.compareSQLDates(maxReceiveDate, maxOutOfStockDate) <= 0) {
				return maxOutOfStockDate;
			} else {
				return maxReceiveDate;
			}
		}
	}
	
	public List<Long> blockNotInvoicedWorkOrderListAtWorkstation(List<Long> workorderIDs) throws ServerArchipelException {
		
		if(workorderIDs != null && !workorderIDs.isEmpty()) {
			// Every listed work order is first updated with false, then only the invoiced ones are
			// set back to true.
			pdWorkOrder.updateWorkOrderListAtWorkstation(workorderIDs, false);
			List<DTONumber> invoicedWoList = pdWorkOrder.getInvoicedWorkOrderList(workorderIDs);
			pdWorkOrder.updateWorkOrderListAtWorkstation(invoicedWoList
					.stream()
					.map(PersistentObject::getID)
					.collect(Collectors.toList()), true);
			// Returns the number field of each invoiced entry. A null or empty input gives an
			// empty list and writes nothing.
			return invoicedWoList
					.stream()
					.map(DTONumber::getNumber)
					.collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

}
