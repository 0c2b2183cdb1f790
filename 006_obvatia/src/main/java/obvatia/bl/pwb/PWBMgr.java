/*
 * Server-side manager for residential items (unique items tied to a client), clients, client
 * delivery notes, batches, presort batches, flags and sort-device sessions. Most public methods
 * hand the work to one of the persistence helper fields, to pwbService, or to a PWBProcedures,
 * ScanProcedures or ClientDeliveryNoteProcessing bean that Main.getBean fetches inside the method.
 * Write methods carry @AbsTransactional(doCommit = true), and the per-session batch-adding methods
 * use SUPPORTS propagation. The scan entry points all follow one order: fetch ScanProcedures, call
 * initialize(null), then pass getShowFlagsPerDialog for a dialog number to PWBProcedures. The
 * session from getSession() supplies business unit, workstation, locale and user for scans and
 * labels, and some lookups switch to a nested dummy session to work in another business unit.
 */
package obvatia.bl.pwb;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.ScanException;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.SpecialScan;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDLabelPrinter;
import obvatia.dal.applicationaccess.PDPrintQueueResidentialItem;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDAddress;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDDay;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDDeliveryHistory;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDWeighingHistory;
import obvatia.dal.garment.PDFlag;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductFinishingMethod;
import obvatia.dal.product.PDWeighingCategory;
import obvatia.dal.pwb.PDBatch;
import obvatia.dal.pwb.PDBatchColor;
import obvatia.dal.pwb.PDBatchFinishingMethod;
import obvatia.dal.pwb.PDBatchPickUp;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientCategoryInventory;
import obvatia.dal.pwb.PDClientContactPerson;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteLine;
import obvatia.dal.pwb.PDClientDeliveryNoteLineScan;
import obvatia.dal.pwb.PDClientDeliveryNoteSpecCharge;
import obvatia.dal.pwb.PDClientFinishingMethod;
import obvatia.dal.pwb.PDClientInvoiceCategory;
import obvatia.dal.pwb.PDClientInvoiceCategoryCharge;
import obvatia.dal.pwb.PDClientInvoiceCategoryProduct;
import obvatia.dal.pwb.PDClientProdFinishingMethod;
import obvatia.dal.pwb.PDClientRentAdjustment;
import obvatia.dal.pwb.PDCustomerClientDelNoteRemark;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dal.pwb.PDDepartmentRoom;
import obvatia.dal.pwb.PDInventoryCategory;
import obvatia.dal.pwb.PDInventoryCategoryProduct;
import obvatia.dal.pwb.PDLTXSortSession;
import obvatia.dal.pwb.PDLTXSortSessionLocContents;
import obvatia.dal.pwb.PDLTXSortSessionLocation;
import obvatia.dal.pwb.PDLTXSortingDeviceMessage;
import obvatia.dal.pwb.PDLTXSortingStation;
import obvatia.dal.pwb.PDLTXSortingStationLocation;
import obvatia.dal.pwb.PDNoBudgetClient;
import obvatia.dal.pwb.PDPresortBatch;
import obvatia.dal.pwb.PDRaggedResidentialItem;
import obvatia.dal.pwb.PDReserveBoxesInBatch;
import obvatia.dal.pwb.PDResidentialItemScan;
import obvatia.dal.pwb.PDResidentialRent;
import obvatia.dal.pwb.PDSortingCabinetBox;
import obvatia.dal.pwb.PDTouchScreenPage;
import obvatia.dal.pwb.PDUniqueResidItemImage;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItemFlag;
import obvatia.dal.pwb.PDUniqueResidentialItemProduct;
import obvatia.dal.scan.PDResidentialRepair;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import obvatia.bl.applicationaccess.IPrintQueue;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.scan.TransactionType;
import obvatia.cache.CacheManager;
import obvatia.dal.Transaction;
import obvatia.dal.pwb.ClientPDHelper;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.util.SelectionCriteria;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.session.Session;
import obvatia.exceptions.InvalidWorkstationException;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.bl.garment.Stay;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.util.ABSStringUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.bl.HelperService;
import obvatia.dto.pwb.DTOProductInBatch;
import java.util.Map;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.DeliveryHistory;
import obvatia.bl.delivery.WeighingHistory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.WeighingCategoryLink;
import obvatia.dto.pwb.DTOClientDeliveryNote;
import obvatia.exceptions.RecordChangedException;
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import obvatia.dto.DTOSortBatchQuantities;
import obvatia.dto.pwb.DTOClientDeliveryNoteForWeb;
import obvatia.dto.pwb.DTOSortingLocations;
import obvatia.util.ABSNumberUtils;
import obvatia.dto.pwb.DTOResidentialItemScan;
import obvatia.dto.pwb.DTOUniqueResidentialItemWeb;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.product.Color;
import obvatia.bl.product.WashingProcess;
import obvatia.dto.DTOCode;
import obvatia.dto.pwb.DTOCustomerSpecialScansOnBatch;
import obvatia.util.ProcessCancelledException;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.scan.ResidentialRepair;
import obvatia.dto.pwb.DTODelayedBatch;
import obvatia.util.ABSResourceBundle;
import java.util.Collection;

/**
 * A class-based proxy is created for this bean, so calls from other beans go through a generated
 * subclass. A call on this from inside the class skips that proxy, which is why the committing
 * out-of-circulation run is made through runThroughProxy.
 */
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Service
@AbsTransactional
public class PWBMgr extends GenericManager implements IPWBMgr {
	
	/**
	 * Persistence helpers, one per entity family. Each method picks the helper for the rows it
	 * reads or writes, and several methods combine helpers in one call; processSelectClient, for
	 * example, uses the batch, client, customer, settings, weighing category, route stop and note
	 * helpers.
	 */
	private PDAddress pdAddress;
	private PDDeliveryPoint pdDeliveryPoint;
	private PDClient pdClient;
	private PDDepartmentRoom pdDepartmentRoom;
	private PDUniqueResidentialItem pdUniqueResidentialItem;
	private PDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
	private PDInventoryCategory pdInventoryCategory;
	private PDClientCategoryInventory pdClientCategoryInventory;
	private PDCustomerResidentialSettings pdCustomerResidentialSettings;
	private PDInventoryCategoryProduct pdInventoryCategoryProduct;
	private PDClientContactPerson pdClientContactPerson;
	private PDClientFinishingMethod pdClientFinishingMethod;
	private PDCustomer pdCustomer;
	private PDBusinessUnit pdBusinessUnit;
	private PDRaggedResidentialItem pdRaggedResidentialItem;
	private PDUniqueResidItemImage pdUniqueResidItemImage;
	private PDResidentialItemScan pdResidentialItemScan;
	private PDUniqueResidentialItemFlag pdUniqueResidentialItemFlag;
	private PDWorkstation pdWorkstation;
	private PDBatchColor pdBatchColor;
	private PDTouchScreenPage pdTouchScreenPage;
	private PDCustomerClientDelNoteRemark pdCustomerClientDelNoteRemark;
	private PDClientDeliveryNoteLineScan pdClientDeliveryNoteLineScan;
	private PDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	private PDClientDeliveryNote pdClientDeliveryNote;
	private PDBatch pdBatch;
	private PDProduct pdProduct;
	private PDRouteStop pdRouteStop;
	private PDRouteControl pdRouteControl;
	private PDWeighingCategory pdWeighingCategory;
	private PDClientInvoiceCategory pdClientInvoiceCategory;
	private PDClientInvoiceCategoryProduct pdClientInvoiceCategoryProduct;
	private PDClientInvoiceCategoryCharge pdClientInvoiceCategoryCharge;
	private PDClientDeliveryNoteSpecCharge pdClientDeliveryNoteSpecCharge;
	private PDLabelPrinter pdLabelPrinter;
	private PDLabelLayout pdLabelLayout;
	private PDLTXSortingDeviceMessage pdLTXSortingDeviceMessage;
	private PDLTXSortingStationLocation pdLTXSortingStationLocation;
	private PDLTXSortSession pdLTXSortSession;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDLTXSortSessionLocation pdLTXSortSessionLocation;
	private PDLTXSortSessionLocContents pdLTXSortSessionLocContents;
	private PDLTXSortingStation pdLTXSortingStation;
	private PDCustomerActivities pdCustomerActivities;
	private PDPresortBatch pdPresortBatch;
	private PDPrintQueueResidentialItem pdPrintQueueResidentialItem;
	private PDResidentialRent pdResidentialRent;
	private PDClientRentAdjustment pdClientRentAdjustment;
	private PDNoBudgetClient pdNoBudgetClient;
	private PDDeliveryHistory pdDeliveryHistory;
	private PDWeighingHistory pdWeighingHistory;
	private PDBatchPickUp pdBatchPickUp;
	private PDDay pdDay;
	private PDStop pdStop;
	private PDFinishingMethod pdFinishingMethod;
	private PDFlag pdFlag;
	private PDReserveBoxesInBatch pdReserveBoxesInBatch;
	private PDClientProdFinishingMethod pdClientProdFinishingMethod;
	private PDProductFinishingMethod pdProductFinishingMethod;
	private PDSortingCabinetBox pdSortingCabinetBox;
	private PDBatchFinishingMethod pdBatchFinishingMethod;
	private PDResidentialRepair pdResidentialRepair;
	private PDUniqueItem pdUniqueItem;
	
	/**
	 * serverSessionMgr creates the nested dummy sessions used for lookups in another business unit
	 * and holds the per-session batch-adding state. appServerCache turns category and code pairs
	 * into status and stay IDs for the session locale. systemSettingsAndModulesMgr answers module
	 * checks and integer or boolean settings.
	 */
	private ServerSessionMgr serverSessionMgr;
	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * The whole product change, including the outscan variant chosen by the flag, is done by a
	 * PWBProcedures bean fetched for this call; nothing happens here before or after.
	 */
	@AbsTransactional(doCommit = true)
	public void modifyProduct(long uiID, long productID, long sizeDefinitionID, 
			long finMethID, long wpID, long colorID, long cdnID, boolean outscan)
			throws ServerArchipelException 
			{
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		pwbProcedures.modifyProduct(uiID, productID, sizeDefinitionID, finMethID, wpID, colorID, cdnID, outscan);
	}

	/**
	 * The first product assignment is also done entirely by PWBProcedures, with the same IDs minus
	 * the delivery note and outscan choice.
	 */
	@AbsTransactional(doCommit = true)
	public void assignProduct(long uiID, long productID, long sizeDefinitionID, 
			long finMethID, long wpID, long colorID) throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		pwbProcedures.assignProduct(uiID, productID, sizeDefinitionID, finMethID, wpID, colorID);
	}
	
	/**
	 * Label generation is left to PWBProcedures; the returned object pairs the ID code with the
	 * print queue record that was created.
	 */
	@AbsTransactional(doCommit = true)
	public IDCodeAndPrintQueue generateLabel(UniqueResidentialItemDTO uniqueResItem, long labelPrinterID,
			boolean shouldInvoiceLabels, int dialogType) throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		return pwbProcedures.generateLabel(uniqueResItem, labelPrinterID, shouldInvoiceLabels, dialogType);
	}
	
	/**
	 * Inscan of one item into a bulk batch. ScanProcedures must be initialized before
	 * getShowFlagsPerDialog is read, so initialize(null) runs first. Dialog number 19 selects the
	 * flag set passed on; the other inscan methods use the same number.
	 */
	@AbsTransactional(doCommit = true)
	public void processURIforINSCANBulk(long uriID, long batchID, long customerID,
			long routeID, long cdnID, ArrayList scanFlags, boolean updateLabel, long newClientID)
			throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(null); 
		pwbProcedures.processURIforINSCANBulk(uriID, batchID, routeID, cdnID, scanFlags
				, scanProcedures.getShowFlagsPerDialog(19), updateLabel, newClientID);
	}
	/**
	 * Client-level inscan, in the same order as the bulk variant: initialize the scan procedures,
	 * read the dialog 19 flag set, then hand both the scanned flags and that set to PWBProcedures
	 * together with the label and new-client choices.
	 */
	@AbsTransactional(doCommit = true)
	public void processURIforINSCANClient(long uriID, long cdnID, ArrayList scanFlags,
			boolean updateLabel, long newClientID) throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(null); 
		pwbProcedures.processURIforINSCANClient(uriID, cdnID,  scanFlags, scanProcedures.getShowFlagsPerDialog(19),
				updateLabel, newClientID);
	}
	
	
	/**
	 * Runs a linen pool item through the ordinary inscan of ScanProcedures and then drops its
	 * client pool link.
	 */
	@AbsTransactional(doCommit = true)
	public void processLinenPoolItems(URIScanInfo uri) throws ServerArchipelException, ScanException {
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(null);
		// The item is looked up for the current business unit of the session. A null result means
		// there is nothing to scan, and the method returns without changing anything.
		UniqueItem currentUniqueItem = scanProcedures.getUniqueItemForScan(uri.getUriPrimaryID()
				, getSession().getCurrentBusinessUnit().getID(), 1);
		if (currentUniqueItem == null)
			return;
		// Scan mode 1, with the batch code from the scan info, must be set before processInScan,
		// which then runs with fixed arguments and a weight of zero.
		scanProcedures.setScanMode(1, uri.getBatchCode(), null);
		scanProcedures.processInScan(currentUniqueItem, null, true, null, 
				null, false, null, null, 0.00d);
		// The pool link is removed only after processInScan has returned, so a scan that throws
		// leaves the item still in the client pool.
		pdUniqueItem.removeUniqueItemClientPool(currentUniqueItem.getID());
	}
	
	
	
	/**
	 * Read-only check with no transaction annotation; the answer comes back from PWBProcedures
	 * unchanged.
	 */
	public boolean validateDateActiveForDummyClient(long uriID, long batchID, long clientRealID) throws ServerArchipelException {
		boolean ret = false;
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		ret = pwbProcedures.validateDateActiveForDummyClient(uriID, batchID, clientRealID);
		return ret;
		
	}
	
	/**
	 * Presort scan. The flag set for dialog 21 is read after initialize(null) and passed along
	 * with the scanned flags.
	 */
	@AbsTransactional(doCommit = true)
	public void processURIforPRESORT(long uriID, ArrayList scanFlags)
			throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(null); 
		pwbProcedures.processURIforPRESORT(uriID, scanFlags , scanProcedures.getShowFlagsPerDialog(21));
	}
	
	/**
	 * Special scans use the same dialog 21 flag set and also pass the SpecialScan object to
	 * PWBProcedures.
	 */
	@AbsTransactional(doCommit = true)
	public void processURIforSpecialScan(long uriID, ArrayList scanFlags, SpecialScan specialScan)
			throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(null); 
		pwbProcedures.processURIforSpecialScan(uriID, scanFlags, 
				scanProcedures.getShowFlagsPerDialog(21), specialScan);
	}
	
	/**
	 * Annotated to commit, so whatever PWBProcedures writes while finding the bulk note for
	 * client, master batch and route is kept.
	 */
	@AbsTransactional(doCommit = true)
	public ClientDeliveryNote getClientDeliveryNoteForBulk(long clientID, long masterBatchID, long routeID)
			throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		return pwbProcedures.getClientDeliveryNoteForBulk(clientID, masterBatchID, routeID);
	}

	/**
	 * Presort lookup of an item by its ID code, with the dialog 21 flag set supplied for the flags
	 * to show.
	 */
	public URIScanInfo getURIforPRESORT(String idCode) throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(null); 
		return pwbProcedures.getURIforPRESORT(idCode, scanProcedures.getShowFlagsPerDialog(21));
		
	}
	/**
	 * Inscan lookup by ID code. The unknown-ID flag is passed through, so the caller decides
	 * whether an unknown code raises an exception inside the procedure.
	 */
	public URIScanInfo getURIforINSCAN(String idCode, long batchID, boolean bulkScan, boolean shouldTriggerUnknownIDException)
			throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(null); 
		URIScanInfo uri = pwbProcedures.getURIforINSCAN(idCode, batchID, bulkScan
				, scanProcedures.getShowFlagsPerDialog(19)
				, shouldTriggerUnknownIDException);
		
		// The image count is filled in only when the image viewer module is licensed; otherwise
		// the scan info keeps whatever count PWBProcedures set.
		if(systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGEVIEWER)) {
			uri.setNoOfImages(pdUniqueResidItemImage.getNumberOfImages(uri.getId()));
		}
		return uri;
	}
	/**
	 * Outscan lookup for the sort device. The dialog 20 flag set is read the same way as for the
	 * ordinary outscan, and the sort session ID is passed on with the presort number.
	 */
	public URIScanInfo getURIforOUTSCANSORTDEVICE(String idCode, long batchID
			, boolean bulkScan, boolean late, int presortNumber, long sortSessionID) throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(null); 
		return pwbProcedures.getURIforOUTSCANSORTDEVICE(idCode, batchID, late, 
				presortNumber, scanProcedures.getShowFlagsPerDialog(20), sortSessionID);
		
	}
	
	/**
	 * Selects a client for a batch and returns that client's delivery note, creating one when no
	 * note ID is given. A batch still at status 0 is moved to status 1.
	 */
	@AbsTransactional(doCommit = true)
	public ClientDeliveryNote processSelectClient(long batchID, long customerID, long clientID, String name
			, Address address, String remark, long weighingCategoryID, double grossWeight, double tareWeight
			, int weightDecimals, String weightSequenceNr, Timestamp weightTimestamp, long routeStopID
			, long cdNoteID, int originCDN) throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		Batch batch = new Batch(batchID);
		// The batch is loaded and passed to lockAndGetUpdateInfo before any client or note work,
		// so whatever that call holds also covers the status update stored at the end of this
		// method.
		pdBatch.load(batch);
		pdBatch.lockAndGetUpdateInfo(batch);
		
		// The client is read with its invoicing extras. Its customer then gets full info, the
		// delivery days for merchandise type 5 and freshly loaded residential settings, because
		// the pool-client rule and the batch rules below read those settings.
		Client client = pdClient.getClientByID(clientID);
		pdClient.loadClientExtraInfoForInvoicing(client);
		Customer customer = client.getCustomer();
		
		pdCustomer.loadInfo(customer);
		
		customer.setPwbDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 5));
		
		customer.setCustomerResidentialSettings(new CustomerResidentialSettings
				(customer.getID()));
		pdCustomerResidentialSettings.loadInfo
				(customer.getCustomerResidentialSettings());
		// A makeCopy of the fully loaded customer is kept, so a pool client returned by
		// getPoolClient can be given a customer object of its own.
		Customer savCustomer = (Customer)customer.makeCopy();
		
		// an inactive client is replaced by the pool client when the customer allows it
		if(ABSDateUtils.compareSQLDates(client.getDateInactive(), Date.valueOf(LocalDate.now())) < 1 
				&& customer.getCustomerResidentialSettings().getAllowInactiveClients() == 2) {
			client = pdClient.getPoolClient(customer.getCustomerResidentialSettings(), client);	
			client.setCustomer(savCustomer);
			
			// When the caller gave no note (-1), an existing note of the pool client in this batch
			// is looked up so that note is reused. The lookup may still return -1, and then a note
			// is created below.
			if(cdNoteID == -1 ) {
				cdNoteID = getClientDelNoteIDInBatch(client.getID(), batchID);
			}
		}
				
		
		// determineClient resolves the client again from the current client ID (the pool client's
		// after a swap) and the customer ID, so the object used from here on may differ from both
		// earlier ones.
		client = pwbProcedures.determineClient(client.getID(), customer.getID());
			
		// The resolved client is given the fully loaded customer, whose residential settings the
		// status-0 branch reads.
		client.setCustomer(customer);
		// -1 marks "no value" for both the weighing category and the route stop. Only given IDs
		// are loaded; otherwise null is passed on.
		WeighingCategory wc = (weighingCategoryID == -1)?null:new WeighingCategory(weighingCategoryID);
		if(wc!=null)
			pdWeighingCategory.loadInfo(wc);
		
		RouteStop rs = (routeStopID == -1)?null:new RouteStop(routeStopID);
		if(rs!=null)
			pdRouteStop.loadInfo(rs);
		
		ClientDeliveryNote cdn = null;
		
		
		// With a note ID, the existing note is loaded and returned as it is. Without one,
		// createClientDeliveryNote builds a note from the caller's name, address, remark, weights,
		// weighing timestamp, route stop and originCDN.
		if(cdNoteID != -1) {
			cdn = new ClientDeliveryNote(cdNoteID);
			pdClientDeliveryNote.loadInfo(cdn);
		} else {
			cdn = pwbProcedures.createClientDeliveryNote(batch, client
					, name, address, remark, wc, grossWeight, tareWeight
					, weightDecimals, weightSequenceNr, weightTimestamp
					, rs, originCDN, false,false, false);
		}
		
		// Only a batch still at status 0 is changed and stored; a batch already past it keeps its
		// status, customer and route. Example: status 0, customerID 12, a presort customer, no
		// route stop and no route on the batch give status 1, the customer set and the route from
		// getRouteForBatch.
		if(batch.getStatus() == 0) {
			batch.setStatus(1);
			CustomerResidentialSettings crs = client.getCustomer().getCustomerResidentialSettings(); 
			if(customerID != -1 
				&& (crs.isPresortCustomer() || crs.isOutscanBulk())) {
				batch.setCustomer(customer);
			}
			// A route stop decides the route directly. Otherwise a route is computed only when the
			// batch has none and the presort or outscan-in-bulk condition holds.
			if(rs!=null)
				batch.setRoute(rs.getRoute());
			else if(batch.getRoute() == null && customerID != -1 && 
				(crs.isPresortCustomer() || crs.isOutscanBulk())) 
			{
				batch.setRoute
					(pwbService.getRouteForBatch(batch));
			}
				pdBatch.storeInfo(batch);
		}
		
		return cdn;
	}
	
public PersistentObject getMinClient(long customer_id) throws ServerArchipelException { 
		
		// get the min and return a client object
		return pdClient.getMinClient(customer_id);
		
		
	}
	
	public PersistentObject getMaxClient(long customer_id) throws ServerArchipelException { 
		
		// get the max and return a client object
		return pdClient.getMaxClient(customer_id);
		
		
	}

	/**
	 * Returns the client with its details loaded, which getClientByID alone does not do.
	 */
	public PersistentObject getClient(long id) throws ServerArchipelException { 
		
		Client client = pdClient.getClientByID(id);
		
		pdClient.loadDetails(client);  
		
		return client;
		
	}
	@AbsTransactional(doCommit = true)
	public void updateClient(Client obj) throws ServerArchipelException {
		/*
		 * If a ClientPrivatePerson no longer has a Delivery Point, its old
		 * Delivery Point and that Delivery Address are deleted.
		 */
		DeliveryPoint dp = null;
		if(obj instanceof ClientPrivatePerson){
			ClientPrivatePerson cpp = (ClientPrivatePerson) obj;
			if(cpp.getDeliveryPoint() == null){
				// The previous delivery point is read from the stored client rather than from obj,
				// because obj no longer has one.
				ClientPrivatePerson oldCpp =
					(ClientPrivatePerson) pdClient.getClientByID(obj.getID());
				dp = oldCpp.getDeliveryPoint();
			}
		}
		// The client is stored before the old delivery point and address are removed, so the
		// client row no longer refers to them when they go. The point is loaded first so its
		// address ID is known, and the point is removed before its address.
		pdClient.store(obj);
		if(dp != null){
			pdDeliveryPoint.loadInfo(dp);
			pdDeliveryPoint.remove(dp.getID()); 
			pdAddress.remove(dp.getDeliveryAddress().getID());
		}
}
	@AbsTransactional(doCommit = true)
	public void deleteClient(long id) throws ServerArchipelException {
		
		pwbService.deleteClient(id);
		
	}    
	
	/**
	 * The check is made by a ClientPDHelper bean fetched for this call rather than by a field.
	 */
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
	
	/**
	 * Moves one residential item to a client from the web, optionally sets a flag, records a scan
	 * and can reprint the label.
	 */
	@Override
	@AbsTransactional(doCommit = true)
	public IPrintQueue moveUniqueResidentialItemFromWeb(long clientID, long uniqueResidentialItemID, long flagID, ArrayList<UniqueResidentialItemFlag> flags, String webUserName, boolean reprintLabel) throws ServerArchipelException {
		try {
			Client clientResident = new Client(clientID);
			// The Client built on the line above is replaced by the looked-up one. Its runtime
			// type later decides whether a department room is put on the scan.
			clientResident = pdClient.getClientByID(clientID);
			UniqueResidentialItem uniqueResidentialItem = new UniqueResidentialItem(uniqueResidentialItemID);
			// The item is moved first and then loaded, so the scan built below reads the client,
			// business unit, status and stay the item has after the move.
			pdUniqueResidentialItem.moveToClient(clientID, -1, uniqueResidentialItem, true);
			pdUniqueResidentialItem.load(uniqueResidentialItem);

			// Product, size and finishing method come from the item's product row, which is loaded
			// separately from the item itself.
			UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(uniqueResidentialItemID);
			pdUniqueResidentialItemProduct.load(urip);
			Date today = Date.valueOf(LocalDate.now());
			// adding the flag
			UniqueResidentialItemFlag urif = pdUniqueResidentialItemFlag.getUniqueItemFlag(uniqueResidentialItemID, flagID);
			// Flag work runs when a flag ID is given or the flags list has entries. An existing
			// flag starting after today is moved back to today and stored as an update; one
			// starting today or earlier is left alone. Without an existing flag, every entry of
			// flags gets flagID as its ID and all are stored; for example, flagID 7 with two
			// entries stores two rows with ID 7.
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
					for (UniqueResidentialItemFlag flag : flags) {
						flag.setID(flagID);
					}
					pdUniqueResidentialItemFlag.storeAll(uniqueResidentialItemID, flags);
				}
			}

			// create scan
			ResidentialItemScan ris = new ResidentialItemScan();
			// The scan and record timestamps are both taken from the clock at this point.
			ris.setScanTimestamp(Timestamp.valueOf(LocalDateTime.now()));
			ris.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
			ris.setUniqueResidentialItem(uniqueResidentialItem);
			ris.setBusinessUnit(uniqueResidentialItem.getBusinessunit());
			ris.setPrimaryID(uniqueResidentialItem.getPrimaryid());
			ris.setCustomer(uniqueResidentialItem.getClient().getCustomer());
			ris.setClient(uniqueResidentialItem.getClient());
			// A department room is set only when the looked-up client is a ClientResident.
			if (clientResident instanceof ClientResident) {
				ris.setDepartmentRoom(((ClientResident) clientResident).getDepartmentRoom());
			}
			ris.setStatus(uniqueResidentialItem.getStatus());
			ris.setStay(uniqueResidentialItem.getStay());
			ris.setProduct(urip.getProduct());
			ris.setSizeDefinition(urip.getSizeDefinition());
			ris.setFinishingMethod(urip.getFinishingMethod());
			// A web user name longer than 10 characters is cut with substring(0, 11), so the
			// station holds at most 11 characters. A 15-character name keeps its first 11; a
			// 10-character name stays whole.
			ris.setScanStation(webUserName.length() > 10 ? webUserName.substring(0, 11) : webUserName);
			ris.setRoute(null);
			// Year, week and day of week are derived from today with ABSDateUtils, so the scan is
			// filed under the current calendar week.
			ris.setYear(ABSDateUtils.getYearNumber(today));
			ris.setWeek(ABSDateUtils.getWeekNumber(today));
			ris.setDayNo(ABSDateUtils.getABSDayOfWeek(today));
			ris.setEmployeeNumber(0);
			ris.setTransactionType(new TransactionType(83));
			pdResidentialItemScan.create(ris);

			// Without a reprint the caller gets null. A failed move is logged and thrown, so the
			// transaction is rolled back and the caller is told.
			if (!reprintLabel) {
				return null;
			} else {
				// The reprint uses the same truncated station value as the scan.
				return reprintLabelWEB(uniqueResidentialItem.getID(), webUserName.length() > 10 ? webUserName.substring(0, 11) : webUserName);
			}

		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e, "Error at move Unique Residential Item from web!");
			return null;
		}
	}
	
	/**
	 * The delivery date arrives as a long and is turned into a SQL date before the query.
	 */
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

	/**
	 * Desktop move. The service gets an empty string and false as its last two arguments; the web
	 * path goes through moveClientOnWeb with an admin number instead.
	 */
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

	/**
	 * Collects the items selected for a move, moves each to the target client and business unit,
	 * applies an optional flag, records a move scan for each item and optionally reprints the
	 * labels.
	 */
	@SuppressWarnings("unchecked")
	@Override
	@AbsTransactional(doCommit = true)
	public ArrayList moveClientItemsAndReprintLabels(long fromClientID, long toClientID, long fromBU, long toBU, long toFlagID, String remark, ArrayList products, boolean reprintLabels)
			throws ServerArchipelException {
		ArrayList uniqueItems = new ArrayList();
		for (int i = 0; i < products.size(); i++) {
			// A CustomerProdSizeFM entry stands for all of the source client's items with that
			// product. An entry with no product stands for the source client's items whose status
			// is the one cached for code 20 of category UR. A UniqueResidentialItemProduct entry
			// is taken as it is, and entries of any other type are ignored.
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

		// If nothing was selected, nothing is moved and null is returned, with no labels.
		if (uniqueItems.isEmpty()) {
			return null;
		}
		Date today = Date.valueOf(LocalDate.now());
		Client toClient = pdClient.getClientByID(toClientID);
		BusinessUnit custDestBu = new BusinessUnit(toBU);
		pdBusinessUnit.loadInfo(custDestBu);

		// The business unit given to the move is the customer's process unit for residential
		// products when one is set (an ID above 0), and the destination unit otherwise. For
		// example, a result of 0 falls back to toBU, while a result of 42 loads unit 42.
		long plpcProcesBuID = pdCustomerActivities.getProcessBUForPWBProduct(toClient.getCustomer().getID());
		BusinessUnit plpcBu = custDestBu;
		if (plpcProcesBuID <= 0) {
			plpcProcesBuID = custDestBu.getID();
		} else {
			plpcBu = new BusinessUnit(plpcProcesBuID);
			pdBusinessUnit.loadInfo(plpcBu);
		}
		// Both maps are passed to every moveUniqueResidentialItem call in this loop, so whatever
		// that call records in them for one item is seen by the later items.
		HashMap<Long, BusinessUnit> buPerProduct = new HashMap<>();
		HashMap<Long, ArrayList<UniqueIdConfiguration>> uiConfsPerBu = new HashMap<>();
		Iterator it = uniqueItems.iterator();
		while (it.hasNext()) {
			// Every collected entry is cast to UniqueResidentialItem here, so each list the
			// helpers return must hold such items.
			UniqueResidentialItem uri = (UniqueResidentialItem) it.next();
			BusinessUnit destinationBusinessUnit = pwbService.moveUniqueResidentialItem(plpcBu, toClient.getCustomer(), toClient, uri, buPerProduct, uiConfsPerBu, false);

			// The in-memory item takes the new client and the business unit returned by the move,
			// so the move scan and the label reprint use them.
			uri.setClient(toClient);
			uri.setBusinessunit(destinationBusinessUnit);

			// -1 means no flag. A missing flag is inserted with today as start date and the
			// remark. An existing flag gets today as start date only if it starts in the future,
			// and the remark only if the remark is not blank; it is stored only when one of these
			// changed.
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
			// One move scan is written for each item, after its flag handling.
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
		// Labels are reprinted for all moved items on the session's workstation, with -1 for both
		// note and layout. Without reprinting, the result is null.
		if (reprintLabels) {
			labels = pwbService.reprintLabels(uniqueItems, getSession().getWorkstation().getID(), -1, -1);
		}
		return labels;
	}

	@Override
	public long getNextClientNumber(long customerID) throws ServerArchipelException {
		return pdClient.getMaxClientNumber(customerID) + 1;
	}

	/**
	 * Returns -1 when the number is free for this customer, and the next number when it is taken.
	 * With clients 1 to 57, asking for 12 gives 58 and asking for 90 gives -1.
	 */
	public long getClientNumberToMove(long customerID, long clientNumber) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addEqualCondition("customer", customerID);
		sc.addEqualCondition("clientNumber", clientNumber);
		// Object caching is switched on before the collection is read.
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

	/**
	 * Product-level delays and note-line delays are merged into one list. The first non-null list
	 * is returned, with the second appended when both exist, so the result is null only when both
	 * queries return null.
	 */
	public ArrayList getDelayedProductsPerClient(long clientID, boolean onlyOutstanding) throws ServerArchipelException {
		ArrayList result = pdUniqueResidentialItemProduct.getDelayedProducts(clientID);
		ArrayList delayedLines = pdClientDeliveryNoteLine.getDelayedProducts(clientID, onlyOutstanding);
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
	 * Inactive rooms are removed from the list that loadAll returned. The removal goes through the
	 * iterator so it does not break the iteration; a null list is passed back as null.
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

	/**
	 * Missing settings propagate as an exception here; the variant below turns
	 * NoDataFoundException into a null result.
	 */
	public CustomerResidentialSettings getCustomerResidentialSettings(long id) throws ServerArchipelException {
		CustomerResidentialSettings crs = new CustomerResidentialSettings(id);
		pdCustomerResidentialSettings.loadInfo(crs, false);
		return crs;
	}
	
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
	 * Any exception is handed to ExceptionHandlerServer.handle, and the method then answers false
	 * unless handle itself throws.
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

	/**
	 * The client's highest contact person number plus one.
	 */
	public long getNextCPNumber(long clientID) throws ServerArchipelException {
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

	/**
	 * Finds an item by ID code in the business unit chosen for the customer and product, then
	 * queues its web label reprint.
	 */
	public PrintQueueResidentialItem reprintLabelForUniqueResidentialItemWEB(String idCodeStr, Customer customer,
			Product product, String stationNumber) throws ServerArchipelException {
		BusinessUnit businessUnit = calculateBusinessUnitForPrintingLabels(customer, product);
		UniqueResidentialItemProduct urip = null;
		// A dummy session for that unit's plant is nested in, with the unit set on it, so the ID
		// code lookup runs in that unit. The finally block ends the nested session even when the
		// lookup fails.
		Session dummySession = serverSessionMgr.createDummySession(businessUnit.getPlant());
		try {
			ServerSessionMgr.startNestedSession(dummySession);
			dummySession.setBusinessUnit(businessUnit);
			urip = (UniqueResidentialItemProduct) getUniqueResidentialItem(idCodeStr);
		} catch (Exception e) {
			// Any failure, including a failed cast, is handled and leaves urip null, which turns
			// into the not-found exception below.
			ExceptionHandlerServer.handle(e);
		} finally {
			ServerSessionMgr.endNestedSession();
		}
		if (urip == null)
			throw new ServerArchipelException(getResourceBundle("PWB_Res").getString("ID_Code") + " " + idCodeStr
					+ " " + getResourceBundle("PWB_Res").getString("msghas_not_been_found_"), "");
		return reprintLabelWEB(urip.getID(), stationNumber);
	}

	public PersistentObject getUniqueResidentialItem(String idCodeStr) throws ServerArchipelException {
		return pwbService.getUniqueResidentialItem(idCodeStr);
	}

	/**
	 * Same nested-session pattern as the web reprint, but the unit is loaded from its ID, and any
	 * failure is handled and gives a null result instead of an exception.
	 */
	public PersistentObject getUniqueResidentialItem(String idCodeStr, long businessUnitID)
			throws ServerArchipelException {
		PersistentObject uri = null;
		BusinessUnit businessUnit = new BusinessUnit(businessUnitID);
		pdBusinessUnit.loadInfo(businessUnit);
		Session dummySession = serverSessionMgr.createDummySession(businessUnit.getPlant());
		try {
			ServerSessionMgr.startNestedSession(dummySession);
			dummySession.setBusinessUnit(businessUnit);
			uri = getUniqueResidentialItem(idCodeStr);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			ServerSessionMgr.endNestedSession();
		}
		return uri;
	}

	public ArrayList getAllProductsPerCustomerForResidentialItems(long customerID) throws ServerArchipelException {
		return pdProduct.getAllProductsPerCustomerForResidentialItems(customerID);
	}

	public ArrayList getAllProductsPerClientForResidentialItems(long clientID) throws ServerArchipelException {
		return pdUniqueResidentialItem.getAllProductsPerClientForResidentialItems(clientID);
	}

	/**
	 * Creates a number of new residential items from one template and queues a label for each. It
	 * records a scan for each item that has a product, optionally inside a batch and client
	 * delivery note made for labels.
	 */
	@AbsTransactional(doCommit = true)
	public ArrayList createUniqueResidentialItems(UniqueResidentialItemProduct urip, int times,
			boolean createClientDeliveryNote, long labelLayoutID, boolean userSaysToInvoice,
			boolean userSaysToChargePatching) throws ServerArchipelException {
		ArrayList posToPrint = new ArrayList();
		ArrayList al = new ArrayList();
		try {
			long clientDeliveryNoteID = -1;
			ClientDeliveryNote cdn = null;
			Batch batch = null;
			// When a note is requested, the next label batch of the item's business unit is taken,
			// and a note for client, unit and product is found or made there. A null batch raises
			// an exception with the cannotGenerateBatch text, which the catch below handles.
			if (createClientDeliveryNote) {
				batch = pwbService.getNextBatchForLabels(urip.getBusinessunit().getID());
				if (batch == null) {
					throw new Exception(getResourceBundle("PWB_Res").getString("cannotGenerateBatch"));
				}
				cdn = pwbService.getClientDeliveryNoteForLabels(batch, urip.getClient(), urip.getBusinessunit(),
						urip.getProduct());
				clientDeliveryNoteID = cdn.getID();
			}
			LabelLayout codeLabelLayout = null;
			LabelPrinter codeLabelPrinter = null;
			// A given layout is loaded once, and its printer is the one configured for that layout
			// on the session's workstation. Without a workstation, an InvalidWorkstationException
			// is raised.
			if (labelLayoutID > 0) {
				codeLabelLayout = new LabelLayout(labelLayoutID);
				pdLabelLayout.loadInfo(codeLabelLayout);
				if (getSession().getWorkstation() == null) {
					throw new InvalidWorkstationException();
				}
				codeLabelPrinter = pdLabelPrinter.getConfiguredLabelPrinter(codeLabelLayout.getID(),
						getSession().getWorkstation().getID());
			}
			// The same urip object is reused for every copy. Each time, the business unit is
			// reloaded as code and description, a new primary ID is generated, and the ID is reset
			// to -1 so create inserts a fresh row and returns its ID. For example, times 3 creates
			// three rows with three primary IDs.
			for (int i = 0; i < times; i++) {
				// Setting selected BU to the unique residential item itself
				urip.setBusinessunit(pdBusinessUnit.getBusinessUnitCodeAndDesc(urip.getBusinessunit().getID()));

				String primaryID = scanService.generateIdCodeBU(5, urip.getBusinessunit().getID(),
						urip.getBusinessunit().getCode());
				urip.setPrimaryid(primaryID);
				urip.setID(-1);
				urip.setID(pdUniqueResidentialItem.create(urip));
				// The 1st item in al is always the item directly created by the
				// user.
				al.clear();
				al.add(urip);
				// al is cleared and refilled with one item each round, so this inner loop runs
				// once per created item.
				for (int j = 0; j < al.size(); j++) {
					UniqueResidentialItem uniqueItem = (UniqueResidentialItem) al.get(j);
					// Without a given layout, the code label layout configured for this item is
					// looked up, along with the printer configured for it on the session's
					// workstation.
					if (labelLayoutID <= 0) {
						codeLabelLayout = pdCustomerResidentialSettings
								.getCodeLabelLayoutForResidentialItem(uniqueItem.getID(), false);
						codeLabelPrinter = pdLabelPrinter.getConfiguredLabelPrinter(codeLabelLayout.getID(),
								getSession().getWorkstation().getID());
					}
					// The print queue record carries the note ID (-1 when no note was made) and
					// the user's invoicing and patching choices.
					posToPrint.add(applicationAccessService.createResidentialPrinterQueueRecord(uniqueItem,
							codeLabelPrinter.getID(), codeLabelLayout.getID(), clientDeliveryNoteID, 1, false,
							userSaysToInvoice, userSaysToChargePatching));
					if (urip.getProduct() != null) {// Register scan action only
													// when product is assigned.
						ResidentialItemScan ris = new ResidentialItemScan(getSession().toUserSession(), urip,
								cdn != null ? cdn.getRoute() : null, new TransactionType(34));
						// With a note, the scan also carries the label batch, its batch number and
						// the note number. The scan's route comes from the note, or is null
						// without one.
						if (createClientDeliveryNote) {
							ris.setBatch(batch);
							ris.setBatchNumber(batch.getBatchNumber());
							ris.setClientDeliveryNoteNumber(cdn.getNoteNumber());
						}
						pdResidentialItemScan.create(ris);
					}
				}
			}
		} catch (Exception e) {
			// Failures go to ExceptionHandlerServer.handle; the records gathered so far are still
			// returned if handle does not throw.
			ExceptionHandlerServer.handle(e);
		}
		return posToPrint;
	}

	/**
	 * Web counterpart of createUniqueResidentialItems. The printer is given, the business unit
	 * code is read once before the loop, and each item also gets the assigned-by-customer flag.
	 */
	@AbsTransactional(doCommit = true)
	public ArrayList createUniqueResidentialItemsForWeb(UniqueResidentialItemProduct urip, int times,
			boolean createClientDeliveryNote, long labelPrinterID, long labelLayoutID, String stationNumber)
			throws ServerArchipelException {
		ArrayList posToPrint = null;
		try {
			String BUCODE = (urip.getBusinessunit().getCode());
			posToPrint = new ArrayList();
			long clientDeliveryNoteID = -1;
			ClientDeliveryNote cdn = null;
			Batch batch = null;
			if (createClientDeliveryNote) {
				batch = pwbService.getNextBatchForLabels(urip.getBusinessunit().getID());
				if (batch == null) {
					throw new Exception(getResourceBundle("PWB_Res").getString("cannotGenerateBatch"));
				}
				cdn = pwbService.getClientDeliveryNoteForLabels(batch, urip.getClient(), urip.getBusinessunit(),
						urip.getProduct());
				clientDeliveryNoteID = cdn.getID();
			}
			LabelLayout codeLabelLayout = null;
			// The printer is loaded from the given ID and used for every item.
			LabelPrinter labelPrinter = new LabelPrinter(labelPrinterID);
			pdLabelPrinter.load(labelPrinter);

			for (int i = 0; i < times; i++) {

				// Get Primary ID for each item
				String primaryID = scanService.generateIdCodeBU(5, urip.getBusinessunit().getID(), BUCODE);
				urip.setPrimaryid(primaryID);
				urip.setID(-1);
				urip.setID(pdUniqueResidentialItem.create(urip));
				UniqueResidentialItem uniqueItem = urip;
				// Only the first item looks up its configured layout. labelLayoutID is then
				// overwritten, so later items reuse that layout; times 3 with -1 does a single
				// layout lookup.
				if (labelLayoutID == -1) {// No layout given: use the configured
											// code label layout
					codeLabelLayout = pdCustomerResidentialSettings
							.getCodeLabelLayoutForResidentialItem(uniqueItem.getID(), false);
					labelLayoutID = codeLabelLayout.getID();
				}
				// The station number is written on each print queue record.
				posToPrint.add(applicationAccessService.createResidentialPrinterQueueRecordFromWeb(uniqueItem,
						labelPrinter.getID(), labelLayoutID, clientDeliveryNoteID, 1, stationNumber));
				if (urip.getProduct() != null) {// Register scan action only
												// when product is assigned.
					ResidentialItemScan ris = new ResidentialItemScan(getSession().toUserSession(), urip,
							cdn != null ? cdn.getRoute() : null, new TransactionType(34));
					if (createClientDeliveryNote) {
						ris.setBatch(batch);
						ris.setBatchNumber(batch.getBatchNumber());
						ris.setClientDeliveryNoteNumber(cdn.getNoteNumber());
					}
					pdResidentialItemScan.create(ris);
				}
				// The assigned-by-customer flag is created for every item, with or without a
				// product.
				pwbService.createAssignedByCustomerFlag(urip.getID());
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return posToPrint;
	}

	/**
	 * Saves product, size and finishing method of a residential item, updates its status and
	 * production line when needed, and records a change scan.
	 */
	@AbsTransactional(doCommit = true)
	public void updateResidentialItem(PersistentObject obj) throws ServerArchipelException {
		Date today = Date.valueOf(LocalDate.now());
		// obj must be a UniqueResidentialItemProduct; the cast fails for a plain item.
		UniqueResidentialItemProduct uri = (UniqueResidentialItemProduct) obj;
		UniqueResidentialItemProduct oldurip = new UniqueResidentialItemProduct(obj.getID());// The
																							// old
																							// entry
																							// (for
																							// UniqueResidentialItemProduct).
		try {
			// Any failure to load the stored product row, not only a missing row, leaves oldurip
			// null, so the call is treated as a first assignment.
			pdUniqueResidentialItemProduct.loadInfo(oldurip, false);
		} catch (Exception ex) {// For the case where there is no residential
								// product.
			oldurip = null;
		}
		boolean productChanged = false;
		boolean sizeChanged = false;// holds the decision if the size definition
									// for the product is changed.
		if (oldurip == null) {// In this case we have an addition of product to
								// the residential item.
			if (uri.getProduct() == null) {// Must not be posible, but to ensure
											// data consistency.
				productChanged = false;
			} else {
				productChanged = true;
			}
			if (uri.getSizeDefinition() == null) {
				sizeChanged = false;
			} else {
				sizeChanged = true;
			}
		} else {// In this case we have setup a product for the unique
				// residential item. There might a finishing method set, but no
				// product.
			if (uri.getProduct() == null) {// If it was set, it is deleted.
				productChanged = true;
			} else {
				// Product and size changes are judged by ID. Example: stored 5/2/3 and new 5/2/4
				// give no product or size change, a line update because the finishing method
				// differs, and scan 80. New 6/2/3 gives a product change, a line update and scan
				// 81.
				productChanged = oldurip.getProduct().getID() != uri.getProduct().getID();
			}
			if (uri.getSizeDefinition() == null) {
				sizeChanged = true;
			} else {
				sizeChanged = oldurip.getSizeDefinition().getID() != uri.getSizeDefinition().getID();
			}
		}

		// Note: the finishing method is not always inserted.
		boolean updateClientDeliveryNoteLine = false;// In this case we shoud
														// update also a client
														// delivery note line.
		if (uri.getProduct() != null && uri.getSizeDefinition() != null && uri.getFinishingMethod() != null) {// Only
																												// in
																												// this
																												// case
																												// we
																												// have
																												// to
																												// update
																												// the
																												// cdn
																												// line.
			if (productChanged || sizeChanged) {// In this case we have to make a
												// new call to find a cdn line.
				updateClientDeliveryNoteLine = true;
			} else {// Same product and size - we have to compare the value for
					// the finishing method. If we have different values, we
					// have to update the cdn line.
				if (oldurip != null) {
					updateClientDeliveryNoteLine = (oldurip.getFinishingMethod() != null
							? (uri.getFinishingMethod().getID() != oldurip.getFinishingMethod().getID()) : true);
				} else {
					updateClientDeliveryNoteLine = true;// For creation we need
														// also the
														// updateProductionInfo
														// to be invoked.
				}
			}
		}

		if (uri.getProduct() != null) {// corresponds to the insertion of a
										// product for the residential item,
										// regardless of an insertion of a finish
										// method...
			if (oldurip == null) {// For insertion we have to do the create
									// instead of store.
				uri.setAssignDate(today);
				pdUniqueResidentialItemProduct.create(uri);
			} else {// The product has been assigned already to the residential
					// item...
				pdUniqueResidentialItemProduct.store(uri);
			}
		}

		// Set the last change date to today.
		uri.setLastChangeDate(today);

		// Moreover, if status of product is 'in stock' and product information
		// is being changed, we must change the status to 'in circulation'.
		if (uri.getStatus().getCode().equals("20")
				&& (uri.getProduct() != null || uri.getSizeDefinition() != null || uri.getFinishingMethod() != null)) {
			// The in-circulation status ID is looked up by category UR and code 10 for the session
			// locale. The previous status is kept as last status, and the change is stamped with
			// the current time.
			Status statusInCirc = new Status(appServerCache.getStatusID("UR", "10", getSession().getLocale()));
			uri.setLastStatus(uri.getStatus());
			uri.setStatus(statusInCirc);
			uri.setStatusChangeDate(Timestamp.valueOf(LocalDateTime.now()));
		}

		// The item is stored after the status change, so the new status is saved with it.
		pdUniqueResidentialItem.store(uri);

		ClientDeliveryNoteLine cdnl = null;
		// The production update returns the note line the item is now on, and that line supplies
		// the batch and note data for the scan.
		if (updateClientDeliveryNoteLine) {
			PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
			cdnl = pwbProcedures.updateProductionInfoForResidentialItem(uri.getID(), uri.getProduct(),
					uri.getSizeDefinition(), uri.getFinishingMethod());
		}

		// Here we create a scan of type 80 or 81 or 82, for registering a
		// product-size-and/or-finish-method change.
		if (uri.getProduct() != null && uri.getSizeDefinition() != null) {
			long transactionTypeID = -1;
			if (productChanged) {
				transactionTypeID = 81;// Product assigned
			} else if (sizeChanged) {
				transactionTypeID = 82;// Size changed
			} else {
				transactionTypeID = 80;// Only finish method changed
			}
			ResidentialItemScan scan = uri.makeScan(getSession().toUserSession(), new TransactionType(transactionTypeID));
			// With a line, the scan takes batch number, note number, batch and line from it;
			// without one, all four are cleared explicitly.
			if (cdnl != null) {
				scan.setBatchNumber(cdnl.getClientDeliveryNote().getBatch().getBatchNumber());
				scan.setClientDeliveryNoteNumber(cdnl.getClientDeliveryNote() != null
						? Long.valueOf(cdnl.getClientDeliveryNote().getNoteNumber()) : null);
				scan.setBatch(cdnl.getClientDeliveryNote().getBatch());
				scan.setClientDeliveryNoteLine(cdnl);
			} else {
				scan.setBatchNumber(null);
				scan.setClientDeliveryNoteNumber(null);
				scan.setBatch(null);
				scan.setClientDeliveryNoteLine(null);
			}
			pdResidentialItemScan.create(scan);
		}
	}

	public ArrayList getAllFinishingMethods(long product_ID, long sizeDefinition_ID, long client_ID)
			throws ServerArchipelException {
		return pdUniqueResidentialItem.getAllFinishingMethods(product_ID, sizeDefinition_ID, client_ID);
	}

	public ArrayList getAllUniqueResidentialItemFlags(long uniqueResidentialItemID, boolean justActive)
			throws ServerArchipelException {
		return pdUniqueResidentialItemFlag.loadAll(uniqueResidentialItemID, justActive);
	}

	public boolean areFlagsForWebAvailable() throws ServerArchipelException {
		return pdFlag.areFlagsForWebAvailable();
	}

	@AbsTransactional(doCommit = true)
	public void storeAllUniqueResidentialItemFlags(long uniqueResidentialItemID, List flags)
			throws ServerArchipelException {
		pdUniqueResidentialItemFlag.storeAll(uniqueResidentialItemID, flags);
	}

	public LabelLayout getCodeLabelLayoutForResidentialItem(long residentialItemID, boolean isRag)
			throws ServerArchipelException {
		return pdCustomerResidentialSettings.getCodeLabelLayoutForResidentialItem(residentialItemID, isRag);
	}

	public List<UniqueResidentialItemProduct> getAllUniqueResidentialItemProducts(long client_ID, long product_ID)
			throws ServerArchipelException {
		return pdUniqueResidentialItemProduct.getAllUniqueResidentialItemProducts(client_ID, product_ID);
	}

	public ArrayList getAllUniqueResidentialItems(long client_ID) throws ServerArchipelException {
		return pdUniqueResidentialItemProduct.getAllUniqueResidentialItems(client_ID);
	}

	public long getUniqueResidentialItemID(String idCodeStr) throws ServerArchipelException {
		return pdUniqueResidentialItem.getUniqueResidentialItemID(idCodeStr);
	}

	public long getUniqueResidentialItemID(String idCodeStr, boolean checkBU) throws ServerArchipelException {
		return pdUniqueResidentialItem.getUniqueResidentialItemID(idCodeStr, checkBU);
	}

	/**
	 * Replaces the primary or secondary ID code of an item and returns the code actually used.
	 */
	@AbsTransactional(doCommit = true)
	public String changeIDCode(UniqueResidentialItem uniqueResidentialItem, String newIDCode, boolean isPrimary,
			boolean isGenerate) throws ServerArchipelException {
		// With isGenerate, the passed code is ignored and a new one is generated.
		if (isGenerate) {
			newIDCode = pwbService.generateIdCode(5);
		}
		pdUniqueResidentialItem.changeUniqueItemIDCode(uniqueResidentialItem.getID(), newIDCode, isPrimary);
		UniqueResidentialItemProduct p = null;
		if (uniqueResidentialItem instanceof UniqueResidentialItemProduct) {
			p = (UniqueResidentialItemProduct) uniqueResidentialItem;
		}
		// The type 90 scan is made before the new code is put on the object, so it is built from
		// the item as it was. The type 91 scan is made afterwards and stamped one second later, so
		// the two scans sort old code first, then new. Both scans need a product item with both
		// product and size.
		if (p != null) {
			if (p.getProduct() != null) {
				if (p.getSizeDefinition() != null) {
					ResidentialItemScan scan = p.makeScan(getSession().toUserSession(), new TransactionType(90));
					pdResidentialItemScan.create(scan);
				}
			}
		}
		if (isPrimary) {
			uniqueResidentialItem.setPrimaryid(newIDCode);
		} else {
			uniqueResidentialItem.setSecondaryid(newIDCode);
		}
		UniqueResidentialItemProduct p1 = null;
		if (uniqueResidentialItem instanceof UniqueResidentialItemProduct) {
			p1 = (UniqueResidentialItemProduct) uniqueResidentialItem;
		}
		if (p1 != null) {
			if (p1.getProduct() != null) {
				if (p1.getSizeDefinition() != null) {
					// Also scan with type 91 must be created.
					ResidentialItemScan newScan = p1.makeScan(getSession().toUserSession(), new TransactionType(91));
					newScan.setScanTimestamp(new Timestamp(System.currentTimeMillis() + 1000l));
					// A scan with date one second after has to be added
					// too.
					pdResidentialItemScan.create(newScan);
				}
			}
		}
		return newIDCode;
	}

	public String getPrimaryOrSecondaryID(long id, boolean primary) throws ServerArchipelException {
		return pdUniqueResidentialItem.getPrimaryOrSecondaryID(id, primary);
	}

	@AbsTransactional(doCommit = true)
	public void addSecondaryID(UniqueResidentialItem uniqueResidentialItem, String newIDCode, boolean isGenerate)
			throws ServerArchipelException {
		// With isGenerate, the passed code is replaced by a generated one before it is added.
		if (isGenerate) {
			newIDCode = pwbService.generateIdCode(5);
		}
		pdUniqueResidentialItem.addSecondaryID(uniqueResidentialItem.getID(), newIDCode);
	}

	/**
	 * -1 is passed for the client delivery note, so the reprinted labels are not tied to a note.
	 */
	@AbsTransactional(doCommit = true)
	public ArrayList reprintLabels(ArrayList uris, long workstation_ID, long labelLayoutID)
			throws ServerArchipelException {
		return pwbService.reprintLabels(uris, workstation_ID, -1, labelLayoutID);
	}

	public int getMaxPageNumber(int app) throws ServerArchipelException {
		return pdTouchScreenPage.getMaxPageNumber(app);
	}

	/**
	 * The remark is keyed by customer and start date, and both are set before load.
	 */
	public CustomerClientDelNoteRemark getCustomerClientDelNoteRemark(long custID, long ldate)
			throws ServerArchipelException {
		CustomerClientDelNoteRemark cd = new CustomerClientDelNoteRemark();
		Date startDate = ABSDateUtils.fromLongToDate(ldate);
		cd.setCustomerID(custID);
		cd.setStartDate(startDate);
		pdCustomerClientDelNoteRemark.load(cd);
		return cd;
	}

	@AbsTransactional(doCommit = true)
	@Override
	public long addCustomerClientDelNoteRemark(PersistentObject obj) throws ServerArchipelException{
		return pdCustomerClientDelNoteRemark.create((CustomerClientDelNoteRemark)obj);
	}
	
	@AbsTransactional(doCommit = true)
	@Override
	public void updateCustomerClientDelNoteRemark(PersistentObject obj) throws ServerArchipelException{
		pdCustomerClientDelNoteRemark.store((CustomerClientDelNoteRemark)obj);
	}
	
	@AbsTransactional(doCommit = true)
	@Override
	public void deleteCustomerClientDelNoteRemark(long custID,long ldate) throws ServerArchipelException{
		Date startdate = ABSDateUtils.fromLongToDate(ldate);
		pdCustomerClientDelNoteRemark.deleteCustomerClientDelNoteForOneCustomer(custID,startdate);
	}
	
	@Override
	public ArrayList getAllCustomerClientDelNoteRemarks(SelectionCriteria sc) throws ServerArchipelException{
		Transaction.startCaching(CacheManager.OBJECTS);
		return pdCustomerClientDelNoteRemark.getCollection(sc);
	}
	/**
	 * Marks an item for rewash. The current stay becomes the last stay, the stay becomes the one
	 * cached for (5, 50), and both the wash and the rewash count go up by one; for example, 12
	 * washes and 2 rewashes become 13 and 3.
	 */
	@AbsTransactional(doCommit = true)
	@Override
	public void rewashUniqueResidentialItem(UniqueResidentialItem uniqueResidentialItem) throws ServerArchipelException{
		
		uniqueResidentialItem.setLastStay(uniqueResidentialItem.getStay());
		uniqueResidentialItem.setStay(new Stay(appServerCache.getStayID(5,50, getSession().getLocale())));
		uniqueResidentialItem.setLastStayDate(Timestamp.valueOf(LocalDateTime.now()));
		uniqueResidentialItem.setNumberOfWashes(uniqueResidentialItem.getNumberOfWashes()+1);
		uniqueResidentialItem.setNumberOfRewashes(uniqueResidentialItem.getNumberOfRewashes()+1);
		
		pdUniqueResidentialItem.store(uniqueResidentialItem);
		
		// Only a product item with both product and size gets a scan, of transaction type 4, with
		// its batch and note data cleared.
		if ((uniqueResidentialItem instanceof UniqueResidentialItemProduct) && (((UniqueResidentialItemProduct)uniqueResidentialItem).getProduct() != null)) {
			if (((UniqueResidentialItemProduct)uniqueResidentialItem).getSizeDefinition() != null) {
				ResidentialItemScan scan = ((UniqueResidentialItemProduct)uniqueResidentialItem).makeScan(getSession().toUserSession(),new TransactionType(4L));
				scan.setBatchNumber(null);
				scan.setClientDeliveryNoteNumber(null);
				scan.setBatch(null);
				scan.setClientDeliveryNoteLine(null);
				pdResidentialItemScan.create(scan);
			}
		}
		
	}
	/**
	 * The item is loaded first and then its product info. A missing product is only logged, and
	 * the item goes out of circulation without one.
	 */
	@AbsTransactional(doCommit = true)
	@Override
	public void takeUniqueResidentialItemOutOfCirculationForWeb(long uniqueResidentialItemID, String stationCode) throws ServerArchipelException{
		UniqueResidentialItemProduct uniqueItem = new UniqueResidentialItemProduct(uniqueResidentialItemID);
		pdUniqueResidentialItem.load(uniqueItem);
		try {
			pdUniqueResidentialItemProduct.loadInfo(uniqueItem,false);// get Info : Product
		}catch(NoDataFoundException ndf) {
			ExceptionHandlerServer.handleWithLogOnly(ndf,"takeUniqueResidentialItemOutOfCirculationForWeb : No product assigned to this residential item.");
		}
		pwbService.takeUniqueResidentialItemOutOfCirculation(uniqueItem,false,stationCode);
	}
	
	@AbsTransactional(doCommit = true)
	@Override
	public void takeUniqueResidentialItemOutOfCirculation(UniqueResidentialItem uniqueResidentialItem) throws ServerArchipelException{
		pwbService.takeUniqueResidentialItemOutOfCirculation(uniqueResidentialItem,false,null);
	}
	
	@AbsTransactional(doCommit = true)
	@Override
	public void takeURIOutOfCirculationAndUpdPQ(UniqueResidentialItem uri) throws ServerArchipelException{
		pwbService.takeURIOutOfCirculationAndUpdPQ(uri);
	}
	
	/**
	 * A test run goes through a plain call and works in the caller's transaction. A definitive run
	 * goes through the proxy so that the REQUIRES_NEW committing annotation on the target method
	 * is applied.
	 */
	@Override
	public void takeOutOfCirculationResidential(CallbackObject progress,SelectionCriteria sc, boolean testRun) throws ServerArchipelException{
		
		if (testRun) {
			takeOutOfCirculationResidentialWithoutCommit(progress, sc, testRun);
		}else {
			runThroughProxy(this).takeOutOfCirculationResidentialWithCommit(progress, sc, testRun);
		}
		
	}
	/**
	 * Runs the shared logic in a new transaction that is committed on its own.
	 */
	@AbsTransactional(doCommit = true,propagation=AbsPropagation.REQUIRES_NEW)
	public void takeOutOfCirculationResidentialWithCommit(CallbackObject progress,SelectionCriteria sc, boolean testRun) throws ServerArchipelException{
		
		innerTakeOutOfCirculationResidential(progress, sc, testRun);
	}
	
	public void  takeOutOfCirculationResidentialWithoutCommit(CallbackObject progress,SelectionCriteria sc, boolean testRun) throws ServerArchipelException{
		
		innerTakeOutOfCirculationResidential(progress, sc, testRun);
	}
	
	/**
	 * Walks the items matching the criteria and decides for each whether it is skipped, taken out
	 * of circulation or deleted. It applies that decision unless this is a test run, and writes a
	 * fixed-width report through the progress listener.
	 */
	public void  innerTakeOutOfCirculationResidential(CallbackObject progress,SelectionCriteria sc, boolean testRun) throws ServerArchipelException{
		String uniqueItemProductCode="";
		String uniqueItemSizeCode="";
		String uniqueItemFmCode="";
		
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);

		long stay20, stay60, stay90;
		try{
			// The three stay IDs for (5, 20), (5, 60) and (5, 90) are resolved once per run with
			// the session locale and compared with each item's stay.
			stay20 = appServerCache.getStayID(5,20, getSession().getLocale());
			stay60 = appServerCache.getStayID(5,60, getSession().getLocale());
			stay90 = appServerCache.getStayID(5,90, getSession().getLocale());
			// The process is started and its header lines written before the query, so even an
			// empty result produces a report; the finally block ends the process on every path.
			proxyPL.startProcess();
			proxyPL.setMessage(getResourceBundle("PWB_Res").getString("msgTakeItemsOutOfCirculation"));
			proxyPL.setMessage(getResourceBundle("PWB_Res").getString("msgSPDateTime")+" : "+Timestamp.valueOf(LocalDateTime.now()));
			proxyPL.setMessage(getResourceBundle("PWB_Res").getString("msgSPUser")+" : "+getSession().getSysUserProfile().getFullName());
			proxyPL.setMessage((testRun)?getResourceBundle("PWB_Res").getString("Test_Run"):getResourceBundle("PWB_Res").getString("Definitive_Run"));
			proxyPL.setMessage("");
			
			ArrayList items = pdUniqueResidentialItem.getCollection(sc);
			
			if(items==null || items.isEmpty()){
				proxyPL.setMessage(getResourceBundle("PWB_Res").getString("NoItems"));
				return;
			}
			
			// Column widths 25, 15, 15, 12, 10, 10, 20 and 10 add up to 117, the width of the
			// dashed rule. The second header line pads 77 spaces, the sum of the first five
			// widths, so its text sits under the Fin column.
			proxyPL.setMessage(ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("ID_Code"),25,' ') +
					ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("Customer"),15,' ') +
					ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("Client"),15,' ') +
					ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("Product_Code"),12,' ') +
					ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("msgSPSize"),10,' ') +
					ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("Fin"),10,' ') +
					ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("Stay"),20,' ')+
					ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("Action"),10,' '));
			proxyPL.setMessage(ABSStringUtils.rightPad("",77,' ') + ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("Method1"),10,' '));
			proxyPL.setMessage(ABSStringUtils.rightPad("",117,'-'));
			
			int nrTakenOut=0,deleted=0;
			
			String action = "";
			for(Iterator it = items.iterator();it.hasNext();){
				UniqueResidentialItemProduct uri = (UniqueResidentialItemProduct) it.next();
				
				// Status 10 with a stay other than the three resolved ones is skipped. Status 10
				// with stay 20 or 60 is taken out of circulation. Any other status, or stay 90, is
				// deleted. For example, status 10 with stay 60 is taken out, and status 10 with
				// stay 90 is deleted.
				if(uri.getStatus().getCode().equals("10") && (uri.getStay().getID()!=stay20) && (uri.getStay().getID()!=stay60) && (uri.getStay().getID()!=stay90)){
					action = getResourceBundle("PWB_Res").getString("Skipped");
				}else{
					if(uri.getStatus().getCode().equals("10") && (uri.getStay().getID()!=stay90)){
						action = getResourceBundle("PWB_Res").getString("TakenOutOfCirculation");
						nrTakenOut++;
					}else{
						action = getResourceBundle("PWB_Res").getString("Deleted");
						deleted++;
					}
					// A test run only counts and reports; data is changed only on a definitive
					// run.
					if(!testRun){
						// The branch is chosen by comparing the localized action text with the
						// resource text, so both must come from the same bundle lookup.
						if(action.equals(getResourceBundle("PWB_Res").getString("TakenOutOfCirculation"))){
								// The codes held on the item are saved before loadInfo and put
								// back afterwards, so the reload does not change the codes shown
								// in the report.
								uniqueItemProductCode = uri.getProduct().getCode();
								uniqueItemSizeCode = uri.getSizeDefinition().getCode();
								uniqueItemFmCode = uri.getFinishingMethod().getCode();
								pdUniqueResidentialItemProduct.loadInfo(uri);// get Info : Product
								uri.getProduct().setCode(uniqueItemProductCode);
								uri.getSizeDefinition().setCode(uniqueItemSizeCode);
								uri.getFinishingMethod().setCode(uniqueItemFmCode);
						}
						
						pwbService.takeUniqueResidentialItemOutOfCirculation(uri, true,null);
					}
				}

				// Every item gets a report line, skipped ones included. A missing product, size,
				// finishing method or stay description prints as an empty column.
				proxyPL.setMessage(	ABSStringUtils.rightPad(uri.getPrimaryid(), 25,' ')+
						ABSStringUtils.rightPad(uri.getClient().getCustomer().getNumber() + "", 15,' ')+
						ABSStringUtils.rightPad(uri.getClient().getClientNumber() + "", 15,' ')+
						ABSStringUtils.rightPad(uri.getProduct()==null?"":uri.getProduct().getCode(), 12,' ')+
						ABSStringUtils.rightPad(uri.getSizeDefinition()==null?"":uri.getSizeDefinition().getCode(), 10,' ')+
						ABSStringUtils.rightPad(uri.getFinishingMethod()==null?"":uri.getFinishingMethod().getCode(), 10,' ')+
						ABSStringUtils.rightPad(uri.getStay().getDescription(getSession().getCurrentLanguage())==null?"":uri.getStay().getDescription(getSession().getCurrentLanguage()).getDescription(), 20,' ')+
						ABSStringUtils.rightPad(action, 10,' '));
			}
			proxyPL.setMessage(ABSStringUtils.rightPad("",117,'-'));			
			// The totals cover taken-out and deleted items only; skipped items are not counted.
			proxyPL.setMessage(ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("TotalNrItemsTakenOutOfCirculation"),70,' ') + " : "+nrTakenOut);
			proxyPL.setMessage(ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("TotalNrItemsDeleted"),70,' ') + " : "+deleted);
			
		}finally{
			proxyPL.endProcess(getSession());
		}
		
	}
	
	@Override
	public List<Batch> getAllBatchesForTS(long businessUnitID, int year, int week, int absDayOfWeek, List<Integer> possibleStatuses, SelectionCriteria sc) throws ServerArchipelException{
		return pdBatch.getAllBatchesForTS(businessUnitID, year, week, absDayOfWeek, possibleStatuses, sc);
	}
	
	@Override
	public int getNumberOfClientDelNotesInBatch(long batchID, int cdnOrigin) throws ServerArchipelException{
		return pdClientDeliveryNote.getNumberOfClientDelNotesInBatch(batchID, cdnOrigin);
	}
	
	@Override
	public long getClientDelNoteIDInBatch(long clientID,long batchID) throws ServerArchipelException{
		return pdClientDeliveryNote.getClientDelNoteIDInBatch(clientID, batchID, -1);
	}

	/**
	 * Creates a client delivery note with its lines. Note number, sequence number, presort number,
	 * route, route control and stop are filled in when missing.
	 */
	@AbsTransactional(doCommit = true)
	@Override
	public long addClientDeliveryNoteWithLines(PersistentObject obj, boolean isForCorrection) throws ServerArchipelException {
		// Route controls are looked up or created only when PWBROUTECONTROLCREATION is 1.
		boolean pwbRouteControlCreation = systemSettingsAndModulesMgr.getIntSettingValue("PWBROUTECONTROLCREATION") == 1;
		
		long id = 0;
		long noteNumber;
		ClientDeliveryNote clientdeliverynote = (ClientDeliveryNote)obj;
		
		if(clientdeliverynote.getNoteNumber()<=0) { //No delivery note number given: take the next one
			// The process business unit is loaded first, because the next note number is drawn by
			// its code.
			pdBusinessUnit.loadInfo(clientdeliverynote.getProcessBU());
			noteNumber = pdClientDeliveryNote.getNoteNumber(clientdeliverynote.getProcessBU().getCode());
			clientdeliverynote.setNoteNumber(noteNumber);
		}
		if(clientdeliverynote.getSequenceNumber()<=0) { //No sequence number given: next one in the batch
			int seqNr = 0;
			if(clientdeliverynote.getBatch() != null) {
				seqNr = pdClientDeliveryNote.getHighestSequenceNumberInBatch(clientdeliverynote.getBatch().getID());
			}
			// Example: a highest sequence of 7 in the batch gives 8; a note without a batch gets
			// 1.
			clientdeliverynote.setSequenceNumber(seqNr + 1);
		}
		
		// PRESORT NR : CREATE PRESORT BATCH
		boolean hasRESIDENTDELNOTE = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDENTDELNOTE);
		Batch batch = clientdeliverynote.getBatch();
		Integer presortNumber = null;
		// A presort number is taken from the client only when the resident delivery note module is
		// present and the client belongs to a presort customer; otherwise null is stored on the
		// note.
		if(hasRESIDENTDELNOTE) {
			if(pdCustomerResidentialSettings.clientHasPresortCustomer(clientdeliverynote.getClient().getID())) {
				Client client = pdClient.getClientByID(clientdeliverynote.getClient().getID());
				presortNumber = client.getPresortNumber();
			}
		}
		clientdeliverynote.setPresortNumber(presortNumber);

		// RESET PACKINGNOTE
		clientdeliverynote.setPackingNote(null);

		// CHECK CORRECTION
		if(isForCorrection) {
			// For a correction, the corrected note is loaded. When both delivery dates print the
			// same through toString (yyyy-mm-dd for java.sql.Date), route, stop number, route
			// control and stop are copied from it.
			if(clientdeliverynote.getCorrectionClientDelNote() != null) {

				pdClientDeliveryNote.loadInfo(clientdeliverynote.getCorrectionClientDelNote());
				
				if(clientdeliverynote.getCorrectionClientDelNote().getDeliveryDate().toString().compareTo(clientdeliverynote.getDeliveryDate().toString()) == 0) {
					clientdeliverynote.setRoute(clientdeliverynote.getCorrectionClientDelNote().getRoute());
					clientdeliverynote.setStopNumber(clientdeliverynote.getCorrectionClientDelNote().getStopNumber());
					clientdeliverynote.setRouteControl(clientdeliverynote.getCorrectionClientDelNote().getRouteControl());
					clientdeliverynote.setStop(clientdeliverynote.getCorrectionClientDelNote().getStop());
				}
				// Without a route, the first route stop found for the customer, the day of week of
				// the delivery date, the plant, the client's delivery point and the date supplies
				// route and stop number. An empty or null list leaves the route unset.
				if(clientdeliverynote.getRoute() == null) {
					ArrayList al = pdRouteStop.getAllRouteStopsForCustomerForDay(clientdeliverynote.getCustomer().getID(),
							ABSDateUtils.getABSDayOfWeek(clientdeliverynote.getDeliveryDate()),
							clientdeliverynote.getProcessBU().getPlant().getID(),
							pwbService.getCLientDeliveryPointForDeliveryNote(clientdeliverynote.getClient().getID()),
							clientdeliverynote.getDeliveryDate());
					if(al != null) {
						if(!al.isEmpty()) {
							RouteStop rst = (RouteStop)al.get(0);
							clientdeliverynote.setRoute(rst.getRoute());
							clientdeliverynote.setStopNumber(rst.getStopNumber());
						}
					}
				}
			}
		}
		// ROUTE CONTROL & STOP
		if(pwbRouteControlCreation && (clientdeliverynote.getRoute() != null)) {
			RouteControl rc = pdRouteControl.getRouteControlForRouteAndDate(clientdeliverynote.getRoute().getID(), clientdeliverynote.getDeliveryDate());
			// A route control that is missing for the route and date is created through
			// PackingNoteGenerator, so the stop lookup below has one to work with.
			if(rc == null) { //AUTO CREATE ROUTE CONTROL
				PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
				rc = packingNoteGenerator.createNewRouteControl(clientdeliverynote.getRoute(), clientdeliverynote.getDeliveryDate(), null, 2, false);
			}
			clientdeliverynote.setRouteControl(rc);
		}
		// A stop is determined only when the note has no stop with an ID of 1 or more and has both
		// a route control and a route. A failure is only logged, and the note is still created
		// without a stop.
		if((!(clientdeliverynote.getStop() != null && clientdeliverynote.getStop().getID() >= 1)) && (clientdeliverynote.getRouteControl() != null) && clientdeliverynote.getRoute() != null) { //Determine stop
			Stop stop = null;
			try {
				stop = deliveryService.determineStop(clientdeliverynote,clientdeliverynote.getRouteControl(), false);
				pdStop.load(stop);
				clientdeliverynote.setStop(stop);
				// The stop number is taken from the stop only when the note has none or has a
				// negative one.
				if(!(clientdeliverynote.getStopNumber() != null && clientdeliverynote.getStopNumber() >= 0)) { //SET STOPNUMBER IF NOT YET SET
					clientdeliverynote.setStopNumber(stop.getStopNumber());
				}
			}catch(Exception ex) {
				ExceptionHandler.handleWithLogOnly(ex, "Could not determine stop");
			}
		}
		
		// create deliverynote
		id = pdClientDeliveryNote.create(clientdeliverynote);
		
		// PWB PART OF PRESORT
		if(hasRESIDENTDELNOTE && batch != null && presortNumber != null && !isForCorrection) {
			//PRESORTING
			Main.getBean(PWBProcedures.class).createPresortBatchIfNotExists(batch.getID(),presortNumber,clientdeliverynote.getDeliveryDate());
		}
		
		// create deliverynotelines if any
		List lines = clientdeliverynote.getClientDeliveryNoteLines();
		// For a correction, each line is pointed at the new note ID before it is created; other
		// lines keep the note reference they came with. The presort batch above is made only for
		// non-correction notes that have both a batch and a presort number.
		if(lines!=null && !lines.isEmpty()){
			for(Iterator it = lines.iterator();it.hasNext();){
				ClientDeliveryNoteLine cdl = (ClientDeliveryNoteLine) it.next();
				if(isForCorrection)
					cdl.getClientDeliveryNote().setID(id);
				pdClientDeliveryNoteLine.create(cdl);
			}
		}
		return id;
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void updateClientDeliveryNote(ClientDeliveryNote cdn) throws ServerArchipelException {
		// The header is stored first, then storeAll writes the note's lines under its ID.
		pdClientDeliveryNote.store(cdn);
		pdClientDeliveryNoteLine.storeAll(cdn.getID(), cdn.getClientDeliveryNoteLines());
	}

    public List<DTOProductInBatch> getProductsInBatch(long batchID) throws ServerArchipelException {
        return pdBatch.getProductsInBatch(batchID);
    }

    @AbsTransactional(doCommit = true)
    public void closeBatch(CallbackObject progress,ArrayList batches, long employeeID, boolean extraHandling,
                           long lSpecificDelDate, boolean generateRDN) throws ServerArchipelException {
        // The specific delivery date arrives as a long and is converted before the processing bean
        // closes the batches.
        Date specificDelDate =  ABSDateUtils.fromLongToDate(lSpecificDelDate);
        Main.getBean(ClientDeliveryNoteProcessing.class)
                .closeBatch(progress, batches, employeeID, extraHandling, specificDelDate, generateRDN);
    }

    @AbsTransactional(doCommit = true)
    public ArrayList closeBatch(CallbackObject progress,ArrayList batches, long employeeID, boolean extraHandling,
                                long lSpecificDelDate, boolean generateRDN, int presortNumber, boolean printCDN, boolean printRDN) throws ServerArchipelException{
        Date specificDelDate =  ABSDateUtils.fromLongToDate(lSpecificDelDate);
        return Main.getBean(ClientDeliveryNoteProcessing.class)
                .closeBatch(progress, batches, employeeID, extraHandling, specificDelDate, generateRDN, presortNumber, printCDN, printRDN);
    }


    
    /**
     * Numbering is per week when BATCHNUMBERING is 0. Any number above 9999 wraps to 1; for
     * example, 10000 gives 1.
     */
    public long getNextAvailableBatchNumber(int year, int week) throws ServerArchipelException {
        boolean perWeek = systemSettingsAndModulesMgr.getIntSettingValue("BATCHNUMBERING") == 0;
        long batchnr = pdBatch.getNextAvailableBatchNumber(perWeek, year, week);
        if (batchnr > 9999){
            return 1;
        }
        return batchnr;
    }

    @AbsTransactional(doCommit = true)
    public ArrayList<Batch> updateBatchesForPrintBatchCards(long batchID) throws ServerArchipelException {
        return pdBatch.updateBatchesForPrintBatchCards(batchID);
    }


    
    public BatchColor getNextBatchColor(SelectionCriteria sc) throws ServerArchipelException {
        return pdBatchColor.getNextBatchColor(sc);
    }

    
    
    public ArrayList getAllTouchScreenButtonsSettings(long customerID, int mode, boolean excludeSales, boolean allProductsSetting, SelectionCriteria sc) throws ServerArchipelException {
        return pdTouchScreenPage.getPagesAndTSB(sc, customerID, excludeSales, allProductsSetting, mode);
    }

    
    
    public ArrayList<TouchScreenPage> getAllTouchScreenPagesForBagTagSoilCount(long customerID, long distributionPointID) throws ServerArchipelException {
        return pdTouchScreenPage.getAllForBagTagSoilCount(customerID, distributionPointID);
    }





    /**
     * Books touch-screen counts on a client delivery note. Counts are spread over extra notes when
     * the finishing method limits how many pieces one note may hold.
     */
    @AbsTransactional(doCommit = true)
    public ClientDeliveryNote addCountingsPerClientDeliveryNote(ClientDeliveryNote existingCdn, Batch batch, long customerID, long clientID, boolean in, ArrayList countButtons) throws ServerArchipelException {
        boolean fillDefaultCountedOut = systemSettingsAndModulesMgr.getBooleanSettingValue("FILLDEFAULTCOUNTEDOUT");
        ClientDeliveryNote mainClientDeliveryNote = existingCdn;
        if (batch != null) {
            // A status 0 batch becomes status 2, acts as its own bulk master, and gets the
            // customer when that customer presorts or outscans in bulk. It is stored only in that
            // case.
            pdBatch.loadInfo(batch);
            if (batch.getStatus() == 0) {
                batch.setStatus(2);
                batch.setBulkMasterBatch(batch);

                CustomerResidentialSettings crs = new CustomerResidentialSettings(customerID);
                pdCustomerResidentialSettings.loadInfo(crs);
                if (crs.isPresortCustomer() || crs.isOutscanBulk()) {
                    batch.setCustomer(new Customer(customerID));
                }
                pdBatch.store(batch);
            }
            // Without a given note, the client's bulk note in the batch is used, with -1 for the
            // route.
            if (mainClientDeliveryNote == null) {
                PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
                mainClientDeliveryNote = pwbProcedures.getClientDeliveryNoteForBulk(clientID, batch.getID(), -1);
            }
        }
        if (mainClientDeliveryNote == null) {
            throw new ServerArchipelException(getResourceBundle("PWB_Res").getString("msgClientDeliveryNoteNotFound"));
        }

        Iterator it = countButtons.iterator();
        while (it.hasNext()) {
            TouchScreenButton tsb = (TouchScreenButton) it.next();
            long toCountPerItem = tsb.getCount();
            // The finishing method's maxsort value is the per-note limit. A value of 0 or less
            // means no limit, and the whole count goes on the main note.
            long finishingMethodMaxSort = HelperService.getIDByCode("finishingmethod", "finishingmethod_id", "maxsort", tsb.getFinishingMethod().getID());
            if (finishingMethodMaxSort > 0) {
                HashMap<ClientDeliveryNote, Long> noteToCount = null;
                // Only the first not-full note found is filled, up to the limit minus what it
                // already holds; the rest goes to duplicated notes, each taking up to the limit.
                // Example: limit 20, count 45 and a not-full note holding 12 give 8 on that note,
                // then 20 and 17 on two duplicates, leaving -3, which ends the loop.
                noteToCount = pdClientDeliveryNote.getNotFullCDN(mainClientDeliveryNote.getID(), tsb.getFinishingMethod().getID(), finishingMethodMaxSort);
                if (noteToCount != null) {
                    Iterator<Map.Entry<ClientDeliveryNote, Long>> entries = noteToCount.entrySet().iterator();
                    ClientDeliveryNote notFullClientDeliveryNote;
                    long countInOnNote;
                    if (entries.hasNext()) {
                        Map.Entry<ClientDeliveryNote, Long> entry = entries.next();
                        notFullClientDeliveryNote = entry.getKey();
                        notFullClientDeliveryNote.setCustomer(mainClientDeliveryNote.getCustomer());
                        countInOnNote = entry.getValue();
                        pwbService.processProductCountOnNote(in, fillDefaultCountedOut, notFullClientDeliveryNote, tsb, Math.min((finishingMethodMaxSort - countInOnNote), toCountPerItem));
                        toCountPerItem -= Math.min((finishingMethodMaxSort - countInOnNote), toCountPerItem);
                    }
                }
                while (toCountPerItem > 0) {
                    // Each duplicate is made from the main note within its batch and is given the
                    // main note's customer before counting.
                    long additionalClientDeliveryNoteID = pdClientDeliveryNote.duplicateClientDeliveryNote(mainClientDeliveryNote.getID(), mainClientDeliveryNote.getBatch().getID());
                    ClientDeliveryNote additionalClientDeliveryNote = new ClientDeliveryNote(additionalClientDeliveryNoteID);
                    additionalClientDeliveryNote.setCustomer(mainClientDeliveryNote.getCustomer());
                    pwbService.processProductCountOnNote(in, fillDefaultCountedOut, additionalClientDeliveryNote, tsb, Math.min(finishingMethodMaxSort, toCountPerItem));
                    toCountPerItem -= finishingMethodMaxSort;
                }
            } else {
                pwbService.processProductCountOnNote(in, fillDefaultCountedOut, mainClientDeliveryNote, tsb, tsb.getCount());
            }
        }
        // The main note is reloaded so the caller sees it as stored after all counts.
        pdClientDeliveryNote.load(mainClientDeliveryNote);
        return mainClientDeliveryNote;
    }


    /**
     * Numbers the boxes of a batch's notes in sort order and moves the batch to status 3.
     */
    @AbsTransactional(doCommit = true)
    public void sortBatch(Batch batch, long customerID, long routeID, boolean presortCustomer,
                          int presortNumber, boolean outscanInBulk, int sortOrder) throws ServerArchipelException {
        pdBatch.loadInfo(batch);
        // A batch already at status 3 is left untouched when its box numbers may not be updated.
        // Status 4 is refused with an exception.
        if (batch.getStatus() == 3) {
            if (!pwbService.checkIfCanUpdateBoxNumbers(batch.getID(), customerID, presortCustomer, presortNumber)) {
                return;
            }
        }
        if (batch.getStatus() == 4) {
            throw new ServerArchipelException(getResourceBundle("PWB_Res").getString("msgBatchAlreadyClosed"));
        }

        // Boxes are renumbered when a presort customer is given, or when not outscanning in bulk.
        // Notes in the requested sort order get 1, 2, 3 and so on, written straight to BOXNUMBER.
        if ((customerID > 0 && presortCustomer) || (!outscanInBulk)) {
            ArrayList notes = pdClientDeliveryNote.getCollectionForSort(batch.getID(), customerID, routeID, presortNumber, sortOrder);
            int boxnumber = 0;
            if (notes != null) {
                Iterator it = notes.iterator();
                while (it.hasNext()) {
                    ClientDeliveryNote cdn = (ClientDeliveryNote) it.next();
                    boxnumber++;
                    pdClientDeliveryNote.updateColumn("CLIENTDELIVERYNOTE", "CLIENTDELIVERYNOTE_ID", cdn.getID(), "BOXNUMBER", boxnumber, Types.NUMERIC);
                }
            }
        }
        if (batch.getStatus() == 0) {
            if (customerID > 0) batch.setCustomer(new Customer(customerID));
        }
        // The batch is stored only when its status changes to 3.
        if (batch.getStatus() != 3) {
            batch.setStatus(3);
            pdBatch.store(batch);
        }
    }

    /**
     * Outscan lookup with the dialog 20 flag set. Annotated to commit, so any writes the procedure
     * makes during the lookup are kept.
     */
    @AbsTransactional(doCommit = true)
    public URIScanInfo getURIforOUTSCAN(String idCode, long batchID, boolean bulkScan, boolean late,
                                        int presortNumber, boolean throwUnknownIDException) throws ServerArchipelException {

        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
        ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);

        scanProcedures.initialize(null);
        URIScanInfo po = pwbProcedures.getURIforOUTSCAN(idCode, batchID, late, presortNumber,
                scanProcedures.getShowFlagsPerDialog(20), throwUnknownIDException);
        return po;
    }

    /**
     * Outscan of one item through PWBProcedures. The caller's accept, late, label, presort-reopen
     * and client-move choices are passed as given, with -1 inserted before the reopen flag.
     */
    @AbsTransactional(doCommit = true)
    public ClientDeliveryNote processURIForOUTSCAN(long uriID, long batchID, boolean accept, ArrayList scanFlags,
            boolean late, boolean updateLabel, boolean reopenPresortBatch, long clientIDToMove) throws ServerArchipelException {

        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
        ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);

        scanProcedures.initialize(null);
        ClientDeliveryNote cdn = pwbProcedures.processURIForOUTSCAN(
                uriID, batchID, accept, scanFlags, late, updateLabel, scanProcedures.getShowFlagsPerDialog(20),
                -1, reopenPresortBatch, clientIDToMove);
        return cdn;
    }

    public Client getClientToMove(long uriID, boolean late) throws ServerArchipelException {
        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
        return pwbProcedures.getClientToMove(uriID, late);

    }

    /**
     * Queues a label reprint for an item, resolving the client the label is printed for and the
     * client delivery note it belongs to.
     */
    @AbsTransactional(doCommit = true)
    public PrintQueueResidentialItem reprintLabel(long uriID, long labelPrinterID, long cdnID, long newClientID) throws ServerArchipelException {
        UniqueResidentialItem uri;
        // The product subtype is tried first; an item without a product row is reloaded as a plain
        // item. The base fields are loaded afterwards for either type.
        uri = new UniqueResidentialItemProduct(uriID);
        try {
            pdUniqueResidentialItemProduct.loadInfo((UniqueResidentialItemProduct) uri);
        }
        catch (NoDataFoundException ndfe) {
            uri = new UniqueResidentialItem(uriID);
        }
        pdUniqueResidentialItem.loadInfo(uri);

        ClientDeliveryNote cdn = new ClientDeliveryNote(cdnID);
        long id = -1L;
        // With a note ID, the client's note in that note's batch is looked up (third argument 6)
        // and preferred for the label.
        if (cdnID > 0L){
            pdClientDeliveryNote.loadInfo(cdn);
            id = pdClientDeliveryNote.getClientDelNoteIDInBatch(uri.getClient().getID(), cdn.getBatch().getID(), 6);
        }

        // A new client ID, when given, replaces the ID on the item's client object before the
        // client is read.
        if (newClientID > -1L) {
            uri.getClient().setID(newClientID);
        }
        Client client = pdClient.getClientByID(uri.getClient().getID());

        CustomerResidentialSettings crs = new CustomerResidentialSettings(client.getCustomer().getID());
        pdCustomerResidentialSettings.loadInfo(crs);


        // A client not active today is replaced when the customer allows inactive clients: setting
        // 2 gives the pool client, setting 1 the note's client. Other values keep the client.
        if (!ABSDateUtils.isActive(client.getDateActive(), client.getDateInactive())) {
            if (crs.getAllowInactiveClients() == 2) {
                client = pdClient.getPoolClient(crs, client);
            } else if (crs.getAllowInactiveClients() == 1) {
                client = cdn.getClient();
            }
        }

        uri.setClient(client);

        // check customer
        if (cdn.getCustomer() != null && (uri.getClient().getCustomer() != null && uri.getClient().getCustomer().getID() != cdn.getCustomer().getID())) {
            throw new ServerArchipelException(getResourceBundle("PWB_Res").getString("msgDifferentCustomer"));
        }
        client.getCustomer().setCustomerResidentialSettings(crs);
        PrintQueueResidentialItem pq = null;
        // The note ID on the record is the found ID when above 0, else the given cdnID when above
        // 0, else -1. For example, a found 0 and a cdnID of 55 give 55.
        pq = applicationAccessService.createResidentialPrinterQueueRecord(uri, labelPrinterID, crs.getLabelLayout().getID(), id > 0L ? id : cdnID > 0L ? cdnID : -1L, 1, true, false, true);

        return pq;
    }

    /**
     * Web reprint. Printer and layout come from the customer's residential settings, with -1 when
     * unset, and no note is attached.
     */
    @AbsTransactional(doCommit = true)
    public PrintQueueResidentialItem reprintLabelWEB(long uriID, String stationNumber) throws ServerArchipelException {
        UniqueResidentialItem uri;
        uri = new UniqueResidentialItemProduct(uriID);
        try {
            pdUniqueResidentialItemProduct.loadInfo((UniqueResidentialItemProduct) uri);
        }
        catch (NoDataFoundException ndfe) {
            uri = new UniqueResidentialItem(uriID);
        }
        pdUniqueResidentialItem.loadInfo(uri);

        Client client = pdClient.getClientByID(uri.getClient().getID());

        CustomerResidentialSettings crs = new CustomerResidentialSettings(client.getCustomer().getID());
        pdCustomerResidentialSettings.loadInfo(crs);
        client.getCustomer().setCustomerResidentialSettings(crs);

        PrintQueueResidentialItem pq = null;
        pq = applicationAccessService.createResidentialPrinterQueueRecordFromWeb(uri, crs.getLabelPrinter() != null ? crs.getLabelPrinter().getID() : -1L, crs.getLabelLayout() != null ? crs.getLabelLayout().getID() : -1L, -1L, 1, stationNumber);
        return pq;
    }

    


    /**
     * For all clients (-1) the result has three entries: missing products, incomplete notes, and
     * special-scan customers or null. For one client it has two: missing products, and
     * special-scan info or null. The special-scan entries are filled only with the
     * SPECIALRESIDENTIALSCANS module.
     */
    public ArrayList getDataForCompletnessCheckOutscanSort(long batchID, long clientID, int presortNumber) throws ServerArchipelException {
        ArrayList first = null, second = null, third = null;

        boolean hasSpecialResidentialScan = systemSettingsAndModulesMgr.hasModule(ABSModules.SPECIALRESIDENTIALSCANS);
        if (clientID == -1L) {
            first = pdClientDeliveryNoteLine.getMissingProducts(batchID, -1L, presortNumber);
            second = pdClientDeliveryNoteLine.getIncompleteDeliveryNotes(batchID, presortNumber);
            third = null;
            if (hasSpecialResidentialScan) {
                third = pdCustomer.getCustomersWithSpecialScanInfo(batchID, -1L, presortNumber);
            }
        } else {
            first = pdClientDeliveryNoteLine.getMissingProducts(batchID, clientID, presortNumber);
            if (hasSpecialResidentialScan) {
                second = pdCustomer.getCustomersWithSpecialScanInfo(batchID, clientID, presortNumber);
            }
        }
        ArrayList result = new ArrayList();
        result.add(first);
        result.add(second);
        if (clientID == -1L) {
            result.add(third);
        }
        return result;
    }

    
    
    public List getAllClientDeliveryNoteLines(long clientDeliveryNoteID) throws ServerArchipelException {
        return pdClientDeliveryNoteLine.loadAll(clientDeliveryNoteID);
    }

    
    /**
     * A batch can close only when no item is still scanned in and no note line remains not counted
     * out.
     */
    public boolean canCloseBatch(long batchID, int presortNumber) throws ServerArchipelException {
        int items = pdUniqueResidentialItem.countItemsScannedInForBatch(batchID, presortNumber);
        if (items > 0) return false;
        return (pdClientDeliveryNoteLine.countDeliveryNoteLineNotCountedOut(batchID, presortNumber)) == 0;
    }

    public BusinessUnit getInvoiceBusinessUnit(WeighingCategory wc) throws ServerArchipelException {
        return pwbService.getInvoiceBusinessUnit(wc);
    }

    
    
    public List<ClientDeliveryNoteLineDelItems> getClientDeliveryNoteLineDelItems(long clientDelNoteLineID, boolean delayed) throws ServerArchipelException {
        return pdClientDeliveryNoteLineScan.getClientDeliveryNoteLineDelItems(clientDelNoteLineID, delayed);
    }

    
    
    public ClientResident getClientByName(long customerId, String name) throws ServerArchipelException {
        return pdClient.getClientByName(customerId, name);
    }

    
    public long getCLientDeliveryPointForDeliveryNote(long clientID) throws ServerArchipelException {
        return pwbService.getCLientDeliveryPointForDeliveryNote(clientID);
    }

    

    /**
     * Defaults bInscan to true.
     */
    public List<ClientDeliveryNote> getClientDelNotesInBatchForPrint(long batchID, int customerFilter, int presortNumber, ArrayList clientDelNotes) throws ServerArchipelException {
        return pdClientDeliveryNote.getClientDelNotesInBatchForPrint(batchID, customerFilter, presortNumber, clientDelNotes, true);
    }

    public List<ClientDeliveryNote> getClientDelNotesInBatchForPrint(long batchID, int customerFilter, int presortNumber, ArrayList clientDelNotes, boolean bInscan) throws ServerArchipelException {
        return pdClientDeliveryNote.getClientDelNotesInBatchForPrint(batchID, customerFilter, presortNumber, clientDelNotes, bInscan);
    }

    
    
    public ArrayList getAllAvailableProductsPerClientInvoiceCategory(long customerID, long clientInvoiceCategoryID) throws ServerArchipelException {
        return pdClientInvoiceCategoryProduct.getAllAvailableProductsPerClientInvoiceCategory(customerID, clientInvoiceCategoryID);

    }


    
    
    public ArrayList getAllClientsPerClientInvoiceCategory(long customerID, long clientInvoiceCategoryID) throws ServerArchipelException {
        return pdClientInvoiceCategory.getAllClientsPerClientInvoiceCategory(customerID, clientInvoiceCategoryID);
    }

	@Override
	public PersistentObject getClientInvoiceCategoryCharge(long parentID, long specialcharge_id) throws ServerArchipelException {
		// The charge is keyed by its invoice category and special charge ID, both set before load.
		ClientInvoiceCategoryCharge obj = new ClientInvoiceCategoryCharge();
		obj.setClientInvoiceCategory(new ClientInvoiceCategory(parentID));
		obj.setID(specialcharge_id);
		pdClientInvoiceCategoryCharge.load(obj);
		return obj;
	}

	@Override
	public ArrayList printClientDeliveryNoteReport(long buID, long customerID, long minDepartment, long maxDepartment,
            long minClient, long maxClient, int year, int week, long minBatchnr, long maxBatchnr,
            long minNote, long maxNote, long lminDate, long lmaxDate) throws ServerArchipelException {
		java.sql.Date minDate = ABSDateUtils.fromLongToDate(lminDate);
		java.sql.Date maxDate = ABSDateUtils.fromLongToDate(lmaxDate);	
		return pdClientDeliveryNote.getCollectionForClientDeliveryNoteReport(buID, customerID, minDepartment, maxDepartment,
	            minClient, maxClient, year, week, minBatchnr, maxBatchnr,
	            minNote, maxNote, minDate, maxDate);
	}
	
	@AbsTransactional(doCommit=true)
	@Override
	public void deleteClientInvoiceCategoryCharge(long clientInvoiceCategoryID, long specialChargeID) throws ServerArchipelException {
		pdClientInvoiceCategoryCharge.removeClientInvoiceCategoryCharge(clientInvoiceCategoryID, specialChargeID);
	}

	@AbsTransactional(doCommit=true)
	@Override
	public long addClientInvoiceCategoryCharge(ClientInvoiceCategoryCharge obj) throws ServerArchipelException {
		return pdClientInvoiceCategoryCharge.create(obj);
	}

	@AbsTransactional(doCommit=true)
	@Override
	public void updateClientInvoiceCategoryCharge(ClientInvoiceCategoryCharge obj) throws ServerArchipelException {
		pdClientInvoiceCategoryCharge.store(obj);
	}

	@Override	
	public List getAllClientDeliveryNoteSpecCharges(long clientDeliveryNoteID) throws ServerArchipelException {
		return pdClientDeliveryNoteSpecCharge.loadAll(clientDeliveryNoteID);
	}

	@AbsTransactional(doCommit=true)
	@Override
	public void updateClientDeliveryNoteSpecCharge(long parentID, List allChargesPerClientDeliveryNote) throws ServerArchipelException {
		pdClientDeliveryNoteSpecCharge.storeAll(parentID, allChargesPerClientDeliveryNote);		
	}

	@AbsTransactional(doCommit=true)
	@Override
	public void deleteClientDeliveryNoteSpecCharge(long clientDeliveryNoteSpecChargeID) throws ServerArchipelException {
		pdClientDeliveryNoteSpecCharge.remove(clientDeliveryNoteSpecChargeID);
	}
	
	@AbsTransactional(doCommit=true)
	@Override
	public void recalculatePrices(CallbackObject progress, ArrayList batches, int reprint) throws ServerArchipelException {
			Main.getBean(ClientDeliveryNoteProcessing.class).recalculatePrices(progress,batches,reprint);
	}
	
	@Override
    public int getCountDelNote(long batchID) throws ServerArchipelException{
        return pdBatch.getCountDelNote(batchID);
    }
	
	@Override
	public boolean existsDeliveryHistory(long invoiceLine) throws ServerArchipelException{
		return pdClientDeliveryNote.existsDeliveryHistory(invoiceLine);
	}
	
	@Override
	public long getAnyClientDelNoteIDInBatch(long customerID, long batchID) throws ServerArchipelException {
		return pdClientDeliveryNote.getAnyClientDelNoteIDInBatch(customerID, batchID, -1);		
	}

	/**
	 * Batch-adding state is kept per session by serverSessionMgr; these methods run without
	 * requiring a transaction.
	 */
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	@Override	
	public Batch getAddedBatch() throws ServerArchipelException{
		return serverSessionMgr.getAddedBatchByAnotherSession(getSession());
	}
	
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	@Override	
	public Batch getAddedBatch(Batch forBulkMaster) throws ServerArchipelException{
		return serverSessionMgr.getAddedBatchByAnotherSession(getSession(),forBulkMaster);
	}
	
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	@Override	
	public void setAddedBatch(Batch b, Batch mb) throws ServerArchipelException{
		serverSessionMgr.setAddedBatch(getSession(), b, mb);
	}
	
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	@Override	
	public boolean isAddBatchLocked(Batch masterBatch) throws ServerArchipelException{
		return serverSessionMgr.isBatchAddLocked(getSession());
	}

	
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	@Override	
	public void setBatchAddLocked(Batch masterBatch, boolean lock) throws ServerArchipelException{
		serverSessionMgr.setBatchAddLocked(getSession(), masterBatch, lock);
	}

	
	/**
	 * Makes an optional label note in the next label batch, then reprints the label for this
	 * single item on the session's workstation with that note and layout.
	 */
	@AbsTransactional(doCommit=true)		
	@Override	
	public ArrayList addUniqueResidentialItemForPrintingLabels(UniqueResidentialItemProduct urip, boolean generateClientDeliveryNote, long labelLayoutID) throws ServerArchipelException{
		long clientDeliveryNoteID = -1;
		if (generateClientDeliveryNote){
			Batch batch = pwbService.getNextBatchForLabels(urip.getBusinessunit().getID());
			if (batch == null)
				throw new ServerArchipelException(getResourceBundle("PWB_Res").getString("cannotGenerateBatch"));
			ClientDeliveryNote cdn = pwbService.getClientDeliveryNoteForLabels(batch, urip.getClient(), urip.getBusinessunit(), urip.getProduct());
			clientDeliveryNoteID = cdn.getID();
		}	
		ArrayList al = new ArrayList();
		al.add(urip);
		return pwbService.reprintLabels(al, getSession().getWorkstation().getID(), clientDeliveryNoteID, labelLayoutID);
	}
	
	/**
	 * When a note is given, its stored timestamp is checked against the caller's. A
	 * RecordChangedException is rethrown with the ClientDeliveryNote_is_locked text, keeping the
	 * update info and the cause.
	 */
	@AbsTransactional(doCommit=true)	
	@Override
	public ArrayList addClientDeliveryNoteLinesForCounting(long customerID, long clientId, long clientDeliveryNoteID,
			Timestamp cdnTimestamp, long deliveryDate) throws ServerArchipelException {
		ArrayList data = null;
		if (clientDeliveryNoteID > 0) {
			try {	
				ClientDeliveryNote cn = new ClientDeliveryNote(clientDeliveryNoteID);
				cn.setTimestamp(cdnTimestamp);
				pdClientDeliveryNote.checkTimestamp(cn);
			} catch (RecordChangedException ex){
				throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle("PWB_Res").getString("ClientDeliveryNote_is_locked"), ex);
			} 
		}
		// Lines are then added for the counting, using the delivery date converted from its long
		// form.
		data = pdClientDeliveryNoteLine.addClientDeliveryNoteLinesForCounting(customerID, clientId, clientDeliveryNoteID, ABSDateUtils.fromLongToDate(deliveryDate));
		return data;
	}

	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	@Override
	public byte checkExportPathForLCTSort(String path) throws ServerArchipelException{
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		return pwbProcedures.checkExportPathForLCTSort(path);
	}
	
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	@Override
	public void exportLCTSort(URIScanInfo po, String path, String charset) throws ServerArchipelException{
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		pwbProcedures.exportLCTSort(po, path, charset);
	}
	
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	@Override
	public void deleteOldLCTFiles(File parent) throws ServerArchipelException{
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		pwbProcedures.deleteFiles(parent);
	}
		
	@Override
	public boolean getChangeDelDateInBatch(long batchId) throws ServerArchipelException{
		return pdClientDeliveryNote.getChangeDelDateInBatch(batchId);		
	}
	
	/**
	 * Moves the delivery date of a batch's notes and rebuilds the delivery and weighing history of
	 * closed notes under the new date.
	 */
	@AbsTransactional(doCommit=true)	
	@Override
	public void updateDelDateInBatch(long batchID, long date, ArrayList<Long> selCDNIDs) throws ServerArchipelException{
		ArrayList<DTOClientDeliveryNote> list = pdClientDeliveryNote.getClientDelNotesInBatch(batchID);
		
		int isResidentOrPrivatePerson = 0;
		Customer cust = null;
		DeliveryHistory dh;
		Date dhDate = null;
		ClientDeliveryNoteLine line;
		Date newDate = ABSDateUtils.fromLongToDate(date);
		// With CLIENTINVOICEDBASEDON 0, history is dated by the delivery date and the delivered
		// quantity is scanned out plus counted out. Otherwise the batch date is used, with scanned
		// in plus counted in.
		int clientInvoicedBasedOn = systemSettingsAndModulesMgr.getIntSettingValue("CLIENTINVOICEDBASEDON");
		boolean pwbScanByRoute = systemSettingsAndModulesMgr.getBooleanSettingValue("PWBSCANBYROUTE");
		
		ClientDeliveryNoteProcessing clientDeliveryNoteProcessing = null;
		// The processing bean is needed only when notes are updated route by route.
		if (pwbScanByRoute){
			clientDeliveryNoteProcessing = Main.getBean(ClientDeliveryNoteProcessing.class);
		}
		
		if (list != null) {
			// rdnSet is shared by all notes of the batch and handed to every route update call.
			Set<Long> rdnSet = new HashSet<Long>();
			for (int i = 0; i < list.size(); i++) {
				DTOClientDeliveryNote note = list.get(i);
				cust = new Customer(note.getCustomerID());
				pdCustomer.loadInfo(cust);
				
				// Only closed notes, those with a closing date, have history to move.
				if (note.getClosingDate() != null){
					if (clientInvoicedBasedOn == 0){
						dhDate = note.getDeliveryDate();	
					} else {
						dhDate = note.getBatchDate();
					}
					// A value of 1 moves resident history and 2 moves private-person history from
					// the old date to the new one. Weighing history is moved too when the note has
					// a weighing category and a non-zero gross weight. Other values move nothing.
					isResidentOrPrivatePerson = pdClient.isClientResidentOrPrivatePerson(note.getClientID());
					if (isResidentOrPrivatePerson == 1) {
						pdDeliveryHistory.updateForClientDeliveryNotesClientResident(note.getClientID(), note.getID(), note.getCustomerID(), dhDate, newDate);
						if (note.getWeighingCategoryID() > 0 && note.getGrossWeight() != 0.0)
							pdWeighingHistory.updateWeighingHistoryForClientResident(note.getClientID(), note.getID(), note.getCustomerID(), note.getWeighingCategoryID(), dhDate, newDate);
					} else if (isResidentOrPrivatePerson == 2) {
						pdDeliveryHistory.updateForClientDeliveryNotesClientPrivatePerson(note.getClientID(), note.getID(), note.getCustomerID(), dhDate, newDate);
						if (note.getWeighingCategoryID() > 0 && note.getGrossWeight() != 0.0)
							pdWeighingHistory.updateWeighingHistoryForClientPrivatePerson(note.getClientID(), note.getID(), note.getCustomerID(), note.getWeighingCategoryID(), dhDate, newDate);
					}
					
					DistributionPoint dp = pdClientDeliveryNote.getDistributionPoint(note.getID());
					
					dh = null;
					for (int j = 0; j < note.getNoteLines().size(); j++) {
						line = (ClientDeliveryNoteLine) note.getNoteLines().get(j);
						pdProduct.loadInfo(line.getProduct());
						
						// The history row for the new date is keyed by customer, department,
						// distribution point, product, size, finishing method, date, process unit,
						// and pack indication 3 for a pack or 1 otherwise. A found row gets this
						// line's amount added; for example, 10 plus 4 scanned out and 2 counted
						// out gives 16 with setting 0. Otherwise a new row is created with 0
						// ordered.
						dh = (DeliveryHistory) pdDeliveryHistory.getUnique(note.getCustomerID(), dp.getDepartment().getID(), dp.getID(), line.getProduct().getID(), line.getSizeDefinition().getID(),
								line.getFinishingMethod().getID(), newDate, note.getProcessBussinesUnitID(), line.getProduct().getID(), line.getProduct().isPack()? (short) 3: (short) 1); 		
						if (dh == null) {
							long parentID = pdProduct.getParentProductId(line.getProduct().getID());
							dh = new DeliveryHistory();
							dh.setCustomerLink(new CustomerLink(note.getCustomerID()));
							dh.setDepartmentLink(new DepartmentLink(dp.getDepartment().getID()));
							dh.setDistributionPointLink(new DistributionPointLink(dp.getID()));
							dh.setProductLink(new ProductLink(line.getProduct().getID()));
							dh.setParentPackProductID(line.getProduct().getID());
							dh.setParentProductID(parentID);
							dh.setSizeDefinitionLink(new SizeDefinitionLink(line.getSizeDefinition().getID()));
							dh.setFinishingMethod(new FinishingMethod(line.getFinishingMethod().getID()));
							dh.setCurrency(new Currency(cust.getCurrency().getID()));
							dh.setDeliveryDate(newDate);
							dh.setDayNumber(ABSDateUtils.getABSDayOfWeek(dh.getDeliveryDate()));
							dh.setWeek(ABSDateUtils.getWeekNumber(dh.getDeliveryDate()));
							dh.setYear(ABSDateUtils.getYearNumberOfWeek(dh.getDeliveryDate()));
							dh.setAmountOrdered(0);	
							if (clientInvoicedBasedOn == 0)
								dh.setAmountDelivered(line.getQtyScannedOut() + line.getQtyCountedOut());
							else 
								dh.setAmountDelivered(line.getQtyScannedIn() + line.getQtyCountedIn());
							if (line.getProduct().isPack())
								dh.setPackIndication((short) 3);
							else
								dh.setPackIndication((short) 1);
							dh.setProcessBusinessUnit(new BusinessUnit(note.getProcessBussinesUnitID()));
							// The invoice unit is the note's own when its ID is above 0, else the
							// customer's invoice unit for the product.
							if (note.getInvoiceBussinesUnitID() > 0)
								dh.setInvoiceBusinessUnit(new BusinessUnit(note.getInvoiceBussinesUnitID()));
							else
								dh.setInvoiceBusinessUnit(pdProduct.getInvoiceBusinessUnit(note.getCustomerID(), line.getProduct().getID()));
							pdDeliveryHistory.create(dh);
						} else {						
							if (clientInvoicedBasedOn == 0)
								dh.setAmountDelivered(dh.getAmountDelivered() + line.getQtyScannedOut() + line.getQtyCountedOut());
							else
								dh.setAmountDelivered(dh.getAmountDelivered() + line.getQtyScannedIn() + line.getQtyCountedIn());
							pdDeliveryHistory.store(dh);
						}
						// The note's net weight is booked into the weighing history once, with its
						// first line, however many lines the note has.
						if (j == 0 && note.getWeighingCategoryID() > 0 && note.getGrossWeight() != 0.0) {
							
							// Soil weight is gross minus tare; for example, 52.5 and 2.5 give 50.
							// It is added to a found row or stored in a new one, whose clean
							// weight is 0 and whose invoice unit falls back to the process unit.
							WeighingHistory wh = (WeighingHistory)pdWeighingHistory.getUnique(note.getCustomerID(), dp.getDepartment().getID(), dp.getID(), note.getWeighingCategoryID(),
									 newDate, note.getProcessBussinesUnitID());
							if (wh == null) {
								wh = new WeighingHistory();
								wh.setCustomerLink(new CustomerLink(note.getCustomerID()));
								wh.setDepartmentLink(new DepartmentLink(dp.getDepartment().getID()));
								wh.setDistributionPointLink(new DistributionPointLink(dp.getID()));
								wh.setWeighingCategoryLink(new WeighingCategoryLink(note.getWeighingCategoryID()));
								wh.setWeighingDate(newDate);
								wh.setDayNumber(ABSDateUtils.getABSDayOfWeek(wh.getWeighingDate()));
								wh.setWeek(ABSDateUtils.getWeekNumber(wh.getWeighingDate()));
								wh.setYear(ABSDateUtils.getYearNumberOfWeek(wh.getWeighingDate()));	
								wh.setSoilWeight(note.getGrossWeight() - note.getTareWeight());
								wh.setCleanWeight(0.0);
								wh.setProcessBusinessUnit(new BusinessUnit(note.getProcessBussinesUnitID()));
								wh.setInvoiceBusinessUnit(new BusinessUnit(note.getInvoiceBussinesUnitID() <=0? note.getProcessBussinesUnitID(): note.getInvoiceBussinesUnitID()));
								pdWeighingHistory.create(wh);
							} else {						
									wh.setSoilWeight(wh.getSoilWeight() + note.getGrossWeight() - note.getTareWeight());
									pdWeighingHistory.store(wh);
							}
						}
					}
				}
				
				// In route mode, every selected note, or every note when selCDNIDs is null, gets
				// its date and route info updated, whether the note is closed or not.
				if ((pwbScanByRoute) && (selCDNIDs == null || selCDNIDs.contains(note.getID()))){
					clientDeliveryNoteProcessing.updateDeliveryDateAndRouteInfoOnCDN(note.getID(), newDate, cust.getID(), note.getClientID(), note.getProcessBussinesUnitID(), note.getPackingNoteID(), rdnSet, false, true, null);
				}
			}
		}
		// Without route mode, one batch-wide update moves the date of all notes.
		if (!pwbScanByRoute) {
			pdClientDeliveryNote.updateDelDateInBatch(batchID, newDate);
		}
	}

	@Override
	public long getMinDeliveryDateInBatch(long batchID)throws ServerArchipelException{
		return ABSDateUtils.fromDateToLong(pdClientDeliveryNote.getMinDeliveryDateInBatch(batchID));        			
	}

	@Override
	public boolean existsTouchScreenPageForApplication(int application_id) throws ServerArchipelException{		
		return pdTouchScreenPage.existsTouchScreenPageForApplication(application_id);
	}

	@Override
	public int existsURIForCustomerScreenOutscan(long customer_id, int mode) throws ServerArchipelException{
		return pdUniqueResidentialItem.existsURIForCustomerScreenOutscan(customer_id, mode);
	}

	
	/**
	 * Without the FAKT module, or without client or billing info, the answer is false. Details are
	 * loaded before the count of free labels is read.
	 */
	public boolean existsFreeChargeLabels(long clientID) throws ServerArchipelException{
		boolean hasModuleFakt = systemSettingsAndModulesMgr.hasModule(ABSModules.FAKT);

		if (!hasModuleFakt) return false;

		Client client = pdClient.getClientByID(clientID);
		if (client == null || client.getBillingInfo() == null) return false;
		pdClient.loadDetails(client);
		return client.getBillingInfo().getLabelsFreeOfCharge() > 0;
	}
	
	public long getClientSameShortCountCode(long customerID, long clientID, String shortCountCode) throws ServerArchipelException {
		return pdClient.getClientSameShortCountCode(customerID, clientID, shortCountCode);
	}

	public ArrayList<ClientInvoiceCategory> getAllClientInvoiceCategoryForWeb(long customerID, boolean onlyDefault) throws ServerArchipelException
	{
		return pdClientInvoiceCategory.getAllClientInvoiceCategoryForWeb(customerID,onlyDefault);
	}
	
	public DTOSelectClient getClientForExactMatchingShortCode(long customerID, String code) throws ServerArchipelException{
		return pdClient.getClientForExactMatchingShortCode(customerID, code);
	}
	
	public ArrayList getAllClientsForShortCode(long customerID, String code, boolean showParticipantsOnly) throws ServerArchipelException{
		return pdClient.getAllClientsForShortCode(customerID, code, showParticipantsOnly);
	}

	public DTOSelectProductSizeFinMethod getPSFMForExactMatchingShortCode(long customerID,String shortCode) throws ServerArchipelException{
		return pdProductListPerCustomer.getPSFMForExactMatchingShortCode(customerID,shortCode);
	}

	public ArrayList getAllPSFMForShortCode(long customerID, String shortCode) throws ServerArchipelException{
		return pdProductListPerCustomer.getAllPSFMForShortCode(customerID,shortCode);
	}

  public ArrayList getCommandForMovingDevice(long workstationID) throws ServerArchipelException{
    return pdLTXSortingDeviceMessage.getCommandForMovingDevice(workstationID);
  }
  // --- START FOR WEB MODULE ---
  public ArrayList getGarmentsPerClient(long clientID,boolean delayedProducts, WebLanguagesDTO languages) throws ServerArchipelException{
	  return pdUniqueResidentialItem.getGarmentsPerClient(clientID,delayedProducts,languages);	  
  }
  
  public ArrayList<DTOClientDeliveryNoteForWeb> getClientDeliveryNotes(long clientID, WebLanguagesDTO webLanguages) throws ServerArchipelException{
	  return pdClientDeliveryNote.getClientDeliveryNotes(clientID,webLanguages);	  
  }
  
  public boolean clientHasInvoices(long clientID) throws ServerArchipelException
  {
	  return pdUniqueResidentialItem.clientHasInvoices(clientID);
  }

  public ArrayList getClientInvoices(long clientID) throws ServerArchipelException
  {
	  return pdUniqueResidentialItem.getClientInvoices(clientID);
  }

  public ArrayList getCustomersForNewSortSession(SelectionCriteria sc) throws ServerArchipelException{
	  return pdCustomer.getCustomersForNewSortSession(sc);
  }

  /**
   * Opens a sort-device session on an existing or new batch for a customer, and attaches clients
   * to locations when the sort type is 0.
   */
  @AbsTransactional(doCommit=true)
  public boolean createNewSessionForSortDeviceScan(long batchID, Customer customer, long workStationID) throws ServerArchipelException{
	  Batch batch = new Batch(batchID);
	  
	  // An existing batch is set to status 3. A batchID of -1 makes a new batch for the customer
	  // with origin 7 and status 3.
	  if (batchID != -1){
		  pdBatch.loadInfo(batch);		  
		  batch.setStatus(3);
		  pdBatch.storeInfo(batch);
	  }
	  else{
		  batch = pwbService.makeBatch(customer.getID());
		  batch.setOrigin(7);
		  batch.setStatus(3);
		  pdBatch.create(batch);
	  }
	  
	  LTXSortSession sortSession = new LTXSortSession();
      long sortingStationID = -1;
			
	  // The session's sorting station is the lowest station ID linked to the workstation. The
	  // criteria are added to the SQL by selectOneColumnGeneric, and a missing value gives -1.
	  String sqlString = " SELECT MIN(T.LTXSORTINGSTATION_ID) FROM LTXSORTINGSTATION T, WORKSTATION W" +
	  					 " WHERE T.WORKSTATION_ID = W.WORKSTATION_ID " +
	  					 " ";
      SelectionCriteria sc = new SelectionCriteria();
      sc.addCondition("W.WORKSTATION_ID",1,workStationID,9);
			
  	  sortingStationID = ABSNumberUtils.toLong(pdBatch.selectOneColumnGeneric(sqlString, sc),-1);

  	  sortSession.setLtxSortingStation(new LTXSortingStation(sortingStationID));
		  
      // The sort type comes from the sorting method in the customer's residential settings,
      // defaulting to 0.
      sqlString = " SELECT LSM.SORTTYPE FROM LTXSORTINGMETHOD LSM WHERE 1 = 1 " +
      		" ";
      sc = new SelectionCriteria();
      sc.addCondition("LSM.LTXSORTINGMETHOD_ID", 1, customer.getCustomerResidentialSettings().getLtxSortingMethod().getID(), 9);
  	
      int sortType  = ABSNumberUtils.toInt(pdBatch.selectOneColumnGeneric(sqlString, sc),0);
  	  sortSession.setSortType(sortType);

  	  sortSession.setBatch(batch);
  	  sortSession.setCustomer(new Customer(customer.getID()));
  	  
  	  pdLTXSortSession.create(sortSession);
  	  
  	  // Clients are attached to locations only for sort type 0, using batchID as it was passed in.
  	  if (sortType == 0){
    	  pwbService.attachClientsToLocations(customer, batchID, sortingStationID, sortSession.getID());  		  
  	  }

	  // The result is true on every path that returns.
	  return true;
  }

  public List<Batch> getAllBatchesForSortDeviceScan(long customerID)  throws ServerArchipelException{
	  return pdBatch.getAllBatchesForSortDeviceScan(customerID);
  }
  
  public ArrayList<Client> getAllClientsForWebReporting(long customerId , String departments) throws ServerArchipelException{
	  return pdClient.getAllClientsForWebReporting(customerId, departments);
  }
  
  public ArrayList<Client> getAllClientsForWebReporting(long customerId ,List<Long> departmentIds) throws ServerArchipelException{
	  return pdClient.getAllClientsForWebReporting(customerId, departmentIds);
  }  
  
  public Client getClientInfoForUniqueResidentialItem(long uniqueResidentialItemId) throws ServerArchipelException{
	  return pdUniqueResidentialItem.getClientInfoForUniqueResidentialItem(uniqueResidentialItemId);
  }
  
  /**
   * 
   * @param IDCODE the IDCODE of the uri to be searched
   * @param clientID the client to which the uri we search is assigned
   * @param seqOne take first UniqueResidentialItem in the sequence (SEQUENCENUMBER = 1)
   */
  
  public long existsUniqueResidentialItemForIDcode(String IDCODE, long webUserPlantID, long clientID, boolean seqOne, long customerID, UniqueIdConfiguration foundConfiguration) throws ServerArchipelException{
	  return pdUniqueResidentialItem.existsUniqueResidentialItemForIDcode(IDCODE, webUserPlantID, clientID, seqOne, customerID, foundConfiguration);
  }

  public long existsSecondaryUniqueResidentialItemForIDcode(String IDCODE, long webUserPlantID, long clientID, long customerID) throws ServerArchipelException{
	  return pdUniqueResidentialItem.existsSecondaryUniqueResidentialItemForIDcode(IDCODE,webUserPlantID,clientID,customerID);
  }
  
  /**
   * 
   * @param uri could be null
   */
  @SuppressWarnings("unchecked")
@AbsTransactional(doCommit=true)  
  public void processURIforSortDeviceScan(UniqueResidentialItem uri , long batchID, long clientID, long ltxSortSessionID, long ltxSortingStationID) throws ServerArchipelException{
	  ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
	  scanProcedures.initialize(null);
	  
	  // Participation is read from the resident row, where 'Y' gives 1; no row gives -1 and so
	  // false.
	  String sqlString = " SELECT DECODE (CR.LAUNDRYSERVICESPARTICIPANT, 'Y', 1, 0 ) FROM CLIENT CL, CLIENTRESIDENT CR WHERE CL.CLIENT_ID = CR.CLIENT_ID ";
      SelectionCriteria sc = new SelectionCriteria();
      sc.addCondition("CL.CLIENT_ID",1,clientID,9);
      boolean isLaundryServicesParticipant = ABSNumberUtils.toLong(pdClient.selectOneColumnGeneric(sqlString, sc),-1) == 1;
	  
	  PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);	  
	  	  
	  LTXSortSessionLocation ltxSortSessionLocation = null;
	  Client client = null;
	  DTOSortingLocations dto = null;

	  ArrayList sortSessionLocationList = pdLTXSortSessionLocation.getCollectionForProcessSortDeviceScan(ltxSortSessionID,
			  																							 clientID,
			  																							 isLaundryServicesParticipant);
	  // An existing location for the client in this session takes the item, and its item count
	  // goes up by one. The client is then loaded with details.
	  if (sortSessionLocationList != null && !sortSessionLocationList.isEmpty()){
		  ltxSortSessionLocation = (LTXSortSessionLocation)sortSessionLocationList.get(0);
		  int itemsInLocation = ltxSortSessionLocation.getItemsInLocation();
		  pdLTXSortSessionLocation.updateColumn("LTXSORTSESSIONLOCATION", "ITEMSINLOCATION", ltxSortSessionLocation.getID(), itemsInLocation+1);
		  client = pdClient.getClientByID(clientID);
		  pdClient.loadDetails(client);
	  }
	  else{
		  // Otherwise, the first station location and the first matching client make a new session
		  // location holding one item. A non-participant gets a sort string of 80 'Z' characters.
		  ArrayList dtoVSortingLocationList =  pdLTXSortingStationLocation.getSortingstationLocationForSortDeviceScan(ltxSortingStationID);
		  if (dtoVSortingLocationList != null && !dtoVSortingLocationList.isEmpty()){
			  dto = (DTOSortingLocations)dtoVSortingLocationList.get(0);
			  
			  ArrayList clientList = new ArrayList();
			  clientList = pdClient.getClientsInBatchForSortDeviceScan(-1, -1, clientID);
			  if (clientList != null && !clientList.isEmpty()){
				  client = (Client)clientList.get(0);
				  
				  ltxSortSessionLocation = pwbService.makeLTXSortSessionLocation(ltxSortSessionID, dto, client.getLegacyCode());
				  
				  if (!isLaundryServicesParticipant){
					  ltxSortSessionLocation.setSortString(ABSStringUtils.LeftPad("", 80, 'Z'));					  
				  }
				  
				  ltxSortSessionLocation.setItemsInLocation(1);
				  pdLTXSortSessionLocation.create(ltxSortSessionLocation);
			  }
		  }
	  }
	  
	  // One of the two branches above sets both client and ltxSortSessionLocation. If no session
	  // location exists and no station location or client is found, both stay null: there are no
	  // location contents then, and the scan makes no delivery note or note line (an existing item
	  // is still outscanned).
	  LTXSortSessionLocContents ltxSortSessionLocContents = client == null ? null : pwbService.makeLTXSortSessionLocContents(client, ltxSortSessionLocation.getID(), client.getCustomer().getName());
	  
	  long ltxSortSessionLocContentsID = -1;
	  try {
		  // Lookup by session location and client. A failure is only logged and leaves -1, which
		  // means a contents row is created below.
		  ltxSortSessionLocContentsID = client == null ? -1 : HelperService.getIDByCode("LTXSORTSESSIONLOCCONTENTS",
                  																			  "LTXSORTSESSIONLOCCONTENTS_ID",
                  																			  "LTXSORTSESSIONLOCATION_ID",
																								ltxSortSessionLocation.getID(),
																								"CLIENT_ID",
																								client.getID());
	} catch (ServerArchipelException sae) {
		ExceptionHandlerServer.handleWithLogOnly(sae, "LTXSORTSESSIONLOCCONTENTS not found for "+
                                         "LTXSORTSESSIONLOCATION_ID="+ltxSortSessionLocation.getID()+
                                         " AND "+
                                         "CLIENT_ID="+client.getID()+
                                         ". will create it");
	}
	  
	  // A found contents row is loaded over the object made above, bringing in its stored note
	  // link.
	  if (ltxSortSessionLocContentsID != -1){
		  ltxSortSessionLocContents.setID(ltxSortSessionLocContentsID);		  
		  pdLTXSortSessionLocContents.loadInfo(ltxSortSessionLocContents);		  
	  }
	  ClientDeliveryNote cdn = null;
	  
	  // A note is made when a client was found and its contents row is either new or has no note
	  // yet.
	  if (client != null &&	//is there a client found?
		  (ltxSortSessionLocContentsID ==  -1			//we found no LTXSORTSESSIONLOCCONTENTS for the record 
			  ||			//	OR
			(ltxSortSessionLocContentsID != -1 && ltxSortSessionLocContents.getClientDeliveryNote() == null)		  //we found a record but there is no CDN attached 
		  )														
		 ){
		  Customer customer = client.getCustomer();
		  pdCustomer.loadInfo(customer);
		  customer.setPwbDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 5));
		  customer.setCustomerResidentialSettings(new CustomerResidentialSettings(customer.getID()));
		  pdCustomerResidentialSettings.loadInfo(customer.getCustomerResidentialSettings());		  
		  
		  
		  Batch batch = new Batch(batchID);
		  pdBatch.loadInfo(batch);
		  double numberOfKgs = 0.00;
		  
		  // The note gets origin 4, zero weights and the session's business unit; the remaining
		  // positional flags are passed as given.
		  cdn = pwbProcedures.createClientDeliveryNote(batch,
  													   client,
  													   null,
  													   null,
  													   null,
  													   null,
  													   numberOfKgs,
  													   0.0d,
  													   0,
  													   null,
  													   null,
  													   null,
  													   4,
  													   true,
  													   false,
  													   false,
  													   getSession().getCurrentBusinessUnit(),
  													   false);
		  
		  LTXSortingStationLocation ltxSortingStationLocation = dto != null ? new LTXSortingStationLocation(dto.getSortingStationLocationID()) : null;
		  if (ltxSortingStationLocation != null){
			  pdLTXSortingStationLocation.loadInfo(ltxSortingStationLocation);
		  }
		  
		  // The box number is row * 10 + position from the station location, or else from the row
		  // and position codes of the session location, with 1 passed as the default for each
		  // code. For example, row 3 and position 4 give 34.
		  cdn.setBoxNumber(ABSNumberUtils.toInt((ltxSortingStationLocation != null ? ltxSortingStationLocation.getRow()*10 + ltxSortingStationLocation.getPosition() : ABSNumberUtils.toInt(ltxSortSessionLocation.getRowCode(),1)*10 + ABSNumberUtils.toInt(ltxSortSessionLocation.getPositionCode(),1)), 0));
		  cdn.setRoomNumber(ltxSortSessionLocContents.getRoom());
		  
		  pdClientDeliveryNote.create(cdn);
		  
		  ltxSortSessionLocContents.setClientDeliveryNote(cdn);
		  ltxSortSessionLocContents.setCustomerName(customer.getName());
		  
		  // The contents row, now linked to the note, is created when none existed and stored
		  // otherwise.
		  if (ltxSortSessionLocContentsID == -1){
			  pdLTXSortSessionLocContents.create(ltxSortSessionLocContents);			  
		  }
		  else{
			  pdLTXSortSessionLocContents.store(ltxSortSessionLocContents);
		  }
	  }

	  if (uri != null) {
	  	  // An item with a stored ID (above -1) is outscanned and accepted on the batch with the
	  	  // dialog 20 flag set.
	  	  if (uri.getID() > -1) { //OUTSCAN
	  		  pwbProcedures = Main.getBean(PWBProcedures.class);
	  		  pwbProcedures.processURIForOUTSCAN(uri.getID(),
			  							         batchID,
			  							         true,
			  							         null,
			  							         false,
			  							         false,
			  							         scanProcedures.getShowFlagsPerDialog(20),
			  							         false);
		  }
	  	  else if (client != null && uri instanceof UniqueResidentialItemProduct){ //this is a new residentialitem (created on-the-fly)
	  		  // A new item is counted on the note just made, or on the contents row's note. Its
	  		  // line for the same product, size and finishing method gets one more counted out; if
	  		  // there is no such line, a new line of origin 4 with 1 counted out is created.
	  		  ClientDeliveryNoteLine cdnl = null;
	  		  UniqueResidentialItemProduct urip = (UniqueResidentialItemProduct)uri;
	  	  	  long cdnlID = pdClientDeliveryNoteLine.getUniqueClientDeliveryNoteLine(cdn == null ? ltxSortSessionLocContents.getClientDeliveryNote().getID() : cdn.getID(), 
	  																					urip.getProduct().getID(), 
	  																					urip.getSizeDefinition().getID(), 
	  																					urip.getFinishingMethod().getID());
	  	  	  
	  	  	  if (cdnlID > 0){
	  	  		  cdnl = new ClientDeliveryNoteLine(cdnlID);
	  	  		  pdClientDeliveryNoteLine.loadInfo(cdnl);
	  	  		  cdnl.setQtyCountedOut(cdnl.getQtyCountedOut()+1);
	  	  		  pdClientDeliveryNoteLine.store(cdnl);
	  	  	  }
	  	  	  else{
		  	  	  	cdnl = new ClientDeliveryNoteLine();
		  	  	  	cdnl.setClientDeliveryNote(cdn == null ? ltxSortSessionLocContents.getClientDeliveryNote() : cdn);
		  	  	  	cdnl.setOrigin(4);
		  	  	  	
		  	  	  	cdnl.setProduct(urip.getProduct());
		  	  	  	cdnl.setSizeDefinition(urip.getSizeDefinition());
		  	  	  	cdnl.setFinishingMethod(urip.getFinishingMethod());
		  	  	  	
		  	  	  	cdnl.setQtyCountedOut(1);
		  	  	  	cdnl.setInvoiceBusinessUnit(pdProduct.getInvoiceBusinessUnit(client.getCustomer().getID(), urip.getProduct().getID()));
		  	  	  	
		  	  	  	pdClientDeliveryNoteLine.create(cdnl);		  	  		  
	  	  	  }
	  	  }
	  }
  }

  /**
   * Renumbers the sequence of the sorted notes 1..n in two passes: first every number is raised by
   * 10000, then numbers are set in sort order. While the old numbers are below 10000, no two
   * listed notes share a number during renumbering. Example: sorted notes holding 2 and 1 become
   * 10002 and 10001, then 1 and 2.
   */
  @SuppressWarnings("unchecked")
@AbsTransactional(doCommit=true)  
  public void sortClientDelNotesSortDevice(long batchID , long customerID , long routeID , int presortNumber , int sortOrder )
   throws ServerArchipelException
  {
   ArrayList notes = pdClientDeliveryNote.getCollectionForSort(batchID , customerID , routeID , presortNumber , sortOrder);
   if (notes != null)
   {
    Iterator it = notes.iterator();
    while (it.hasNext())
    {
     ClientDeliveryNote cdn = (ClientDeliveryNote)it.next();
     pdClientDeliveryNote.updateColumn("CLIENTDELIVERYNOTE", "CLIENTDELIVERYNOTE_ID" , cdn.getID() , "SEQUENCENUMBER" , cdn.getSequenceNumber()+10000, Types.NUMERIC);
    }
   }
   int sequencenumber = 0;
   if (notes != null)
   {
    Iterator it = notes.iterator();
    while (it.hasNext())
    {
     ClientDeliveryNote cdn = (ClientDeliveryNote)it.next();
     sequencenumber++;
     pdClientDeliveryNote.updateColumn("CLIENTDELIVERYNOTE", "CLIENTDELIVERYNOTE_ID" , cdn.getID() , "SEQUENCENUMBER" , (sequencenumber), Types.NUMERIC);
    }
   }
  }


  @AbsTransactional(doCommit=true)
  public void cancelSortDeviceScan(long uriID) throws ServerArchipelException{
	  PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);		  
	  pwbProcedures.cancelSortDeviceScan(uriID);
  }
  
  public DTOSortBatchQuantities getQuantitiesForSortDeviceScan(long ltxSortingStationID, long customerID, long workStationID) throws ServerArchipelException{
	  return pdClient.getQuantitiesForSortDeviceScan(ltxSortingStationID, customerID, workStationID);
  }
  
  @AbsTransactional(doCommit=true)
  public void releaseUnusedForSortDeviceScan(long ltxSortSessionID) throws ServerArchipelException{
	  pdLTXSortSessionLocation.releaseUnusedForSortDeviceScan(ltxSortSessionID);
  }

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
	 * Closes the batch unless it is already closed (status 4), then updates its notes for the sort
	 * session.
	 */
	@AbsTransactional(doCommit = true)
	public ArrayList offLoadSessionForSortDeviceScan(long batchID, long ltxSortSessionID) throws ServerArchipelException {

		long batchStatus = -1;

		String sqlString = " SELECT B.STATUS FROM BATCH B WHERE 0 = 0 ";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("B.BATCH_ID", 1, batchID, 9);

		batchStatus = ABSNumberUtils.toLong(pdBatch.selectOneColumnGeneric(sqlString, sc), -1);

		// batch status 4 means closed
		boolean isBatchAlreadyClosed = batchStatus == 4;

		if (!isBatchAlreadyClosed) {
			ArrayList batchList = new ArrayList();
			batchList.add(new Batch(batchID));
			// The close runs with a fresh progress object, employee -1, no extra handling, -999 as
			// the date and no residential notes.
			closeBatch(new CallbackObject(), batchList, -1L, false, -999L, false);
		}

		return pdClientDeliveryNote.updateCDNForSortDeviceScan(batchID, ltxSortSessionID);

	}

	public ArrayList<LTXSortSessionLocContents> offLoadGetLocationsForSortDeviceScan(long ltxSortSessionID) throws ServerArchipelException {
		return pdLTXSortSessionLocContents.offLoadGetLocationsForSortDeviceScan(ltxSortSessionID);
	}

	/**
	 * Removes the session location of each entry in the list; null is returned in every case.
	 */
	@AbsTransactional(doCommit = true)
	public LTXSortSessionLocContents offLoadDeleteLocationForSortDeviceScan(ArrayList ltxSortSessionLocationIDList) throws ServerArchipelException {

		if (ltxSortSessionLocationIDList != null && !ltxSortSessionLocationIDList.isEmpty()) {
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
	 * The invoiced check comes first. The result is -1 for an invoiced note, -2 for a note already
	 * corrected, and 0 when the note is free to correct.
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

	@AbsTransactional(doCommit = true)
	public ClientResident addClientResidentForWeb(ClientResident c) throws ServerArchipelException {
		pdClient.create(c);
		return c;
	}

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
	 * Row and position codes for the sort session are loaded into the given scan info, which is
	 * then returned.
	 */
	public URIScanInfo getURIforOUTSCANSORTDEVICEProcessCount(URIScanInfo usi, long ltxsortsessionID)
			throws ServerArchipelException {

		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		pdLTXSortingStation.loadRowCodeAndPositionCode(usi, ltxsortsessionID);

		return usi;
	}

	public ArrayList getPrintQueueResidentialItemsPerClient(long clientID, long fromDate)
			throws ServerArchipelException {
		return pdPrintQueueResidentialItem.getPrintQueueResidentialItemsPerClient(clientID,
				ABSDateUtils.fromLongToDate(fromDate));
	}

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

	public ArrayList getAllClientResidentsActiveOnDelivDate(SelectionCriteria sc, boolean onlyActive, long deliveryDate)
			throws ServerArchipelException {
		return pdClient.getCollectionResidents(sc, onlyActive, ABSDateUtils.fromLongToDate(deliveryDate));
	}

	public ArrayList getAllClientPrivatePersonsActiveOnDelivDate(SelectionCriteria sc, boolean onlyActive,
			long deliveryDate) throws ServerArchipelException {
		return pdClient.getCollectionPrivatePersons(sc, onlyActive, ABSDateUtils.fromLongToDate(deliveryDate));
	}

	/**
	 * Closes the correction note within its own batch and delivery date; special charges are
	 * created only when asked for.
	 */
	@AbsTransactional(doCommit = true)
	public void closeCorrectionClientDeliveryNote(ClientDeliveryNote cdn, boolean createSpecialCharges)
			throws ServerArchipelException {

		Main.getBean(ClientDeliveryNoteProcessing.class).closeClientDeliveryNote(cdn, null, cdn.getBatch(),
				cdn.getDeliveryDate(), null, false, false, true, createSpecialCharges);
	}

	@AbsTransactional(doCommit = true)
	public void cancelClientDeliveryNote(long cdnID) throws ServerArchipelException {
		pdClientDeliveryNote.cancelClientDeliveryNote(cdnID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void addClientDeliveryNoteSpecChargesList(List clientDeliveryNoteSpecChargesList, ClientDeliveryNote cdn)
			throws ServerArchipelException {

		// Nothing is stored without a non-empty list and a note. Each charge is linked to the note
		// before it is created.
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

	public long determinePickUpDateForBPU(long cdnbatchID, long cdncustomerlinkID) throws ServerArchipelException {
		return ABSDateUtils.fromDateToLong(pdBatchPickUp.determinePickUpDateForBPU(cdnbatchID, cdncustomerlinkID));
	}

	public ArrayList loadCustomerDeliveryDays(long customerID, int typeOfMerchandise) throws ServerArchipelException {
		return pdCustomer.loadDeliveryDays(customerID, typeOfMerchandise);
	}

	public ArrayList determineDayDescriptionsForBPU(long bpulanguageID) throws ServerArchipelException {
		return pdBatchPickUp.determineDayDescriptionsForBPU(bpulanguageID);
	}

	@AbsTransactional(doCommit = true)
	public void createBPU(BatchPickUp batchPickUp) throws ServerArchipelException {
		pdBatchPickUp.create(batchPickUp);
	}

	@AbsTransactional(doCommit = true)
	public void storeBPU(BatchPickUp batchPickUp) throws ServerArchipelException {
		pdBatchPickUp.store(batchPickUp);
	}

	/**
	 * By default, flags an item already has are removed from what is stored for it.
	 */
	@AbsTransactional(doCommit = true)
	public void storeFlagsOfAllUniqueResidentialItem(List uniqueResidentialItems, List flags)
			throws ServerArchipelException {
		storeFlagsOfAllUniqueResidentialItem(uniqueResidentialItems, flags, true);
	}

	@AbsTransactional(doCommit = true)
	public void storeFlagsOfAllUniqueResidentialItem(List uniqueResidentialItems, List flags, boolean removeExisting)
			throws ServerArchipelException {
		// check if selected flag already exist and drop it or mark it for update
		char[] dbFlags = new char[flags.size()];
		// The marks given on the flags are captured once, before any item changes them, so each
		// item starts from them.
		for (int i = 0; i < dbFlags.length; i++)
			dbFlags[i] = ((UniqueResidentialItemFlag) flags.get(i)).getDbFlag();
		Iterator it = uniqueResidentialItems.iterator();
		while (it.hasNext()) {
			UniqueResidentialItem ui = (UniqueResidentialItem) it.next();
			List uifList = ui.getAllUniqueResidentialItemFlags();
			// A fresh copy is made for each item, so removals made for one item do not shrink the
			// list used for the next one. The copy is shallow: setDbFlag('U') changes the shared
			// flag objects, so each flag gets its given mark back first, and a 'U' set for one item
			// does not make the flag an update for a later item that lacks it.
			ArrayList flagCopy = new ArrayList(flags.size());
			flagCopy.addAll(flags);
			for (int i = 0; i < dbFlags.length; i++)
				((UniqueResidentialItemFlag) flags.get(i)).setDbFlag(dbFlags[i]);
			Iterator itUIFlags = uifList.iterator();
			while (itUIFlags.hasNext()) {
				UniqueResidentialItemFlag uif = (UniqueResidentialItemFlag) itUIFlags.next();
				Iterator itFlags = flagCopy.iterator();
				while (itFlags.hasNext()) {
					UniqueResidentialItemFlag uif1 = (UniqueResidentialItemFlag) itFlags.next();
					// Example: with flags A and B and an item that already has A, removeExisting
					// stores only B; without it, A is stored as an update and B as given.
					if (uif.getID() == uif1.getID()) {
						if (removeExisting)
							itFlags.remove();
						else
							uif1.setDbFlag('U');
					}
				}
			}
			// An item is written only when at least one flag is left for it.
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

    /**
     * Adds 1 to the EMPTIED column of the note.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void updateEmptiedClientDeliveryNote(long id) throws ServerArchipelException {
        pdClientDeliveryNote.updateByAddingToColumn("CLIENTDELIVERYNOTE",
                "CLIENTDELIVERYNOTE_ID", id,
                "EMPTIED", 1);
    }

    @Override
    public boolean existsCustomersInBatchForCustomerStickersPrinting(long batchID) throws ServerArchipelException {
        return pdBatch.existsCustomersInBatchForCustomerStickersPrinting(batchID);
    }

    /**
     * Updates the notes of the batch and then generates its residential delivery notes; progress
     * reporting is optional.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public List<PackingNote> generateResidentialDeliveryNotesForBatch(CallbackObject progress, Batch batch, int presortNumber) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = null;
        if (progress != null) {
            proxyPL = new ProxyCallbackProgressListener(progress);
        }
        List<PackingNote> rdns = null;
        try {
            if (proxyPL != null) {
                proxyPL.startProcess();
            }
            if (proxyPL != null) {
                proxyPL.setNoOfUnitsBar(1); //1 loops over the batch
            }
            ClientDeliveryNoteProcessing clientDeliveryNoteProcessing = Main.getBean(ClientDeliveryNoteProcessing.class);

            clientDeliveryNoteProcessing.updateClientDeliveryNotesForBatch(batch, presortNumber, null);

            rdns = clientDeliveryNoteProcessing.generateResidentialDeliveryNotesForBatch(proxyPL, batch, presortNumber);
            if (proxyPL != null) {
                proxyPL.incrementBar();
            }

        } catch (ProcessCancelledException e) {
        } catch (Exception e) {
            // A cancellation is swallowed and other failures are handled, so the caller gets null
            // when generation did not finish. The process is ended whenever a listener exists.
            ExceptionHandlerServer.handle(e);
        } finally {
            if (proxyPL != null) {
                proxyPL.endProcess(getSession());
            }
        }
        return rdns;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public List<PackingNote> generateResidentialDeliveryNotesForBatch(CallbackObject progress, Batch batch,
            int presortNumber, long lSpecificDelDate, boolean closeBatchNow, boolean printCDN, boolean printRDN) throws ServerArchipelException {
        // Same as above, but the notes are updated with a specific delivery date, and the close
        // and print choices are passed on.
        java.sql.Date specificDelDate = ABSDateUtils.fromLongToDate(lSpecificDelDate);

        ProxyCallbackProgressListener proxyPL = null;
        if (progress != null) {
            proxyPL = new ProxyCallbackProgressListener(progress);
        }
        List<PackingNote> rdns = null;
        try {
            if (proxyPL != null) {
                proxyPL.startProcess();
            }
            ClientDeliveryNoteProcessing clientDeliveryNoteProcessing = Main.getBean(ClientDeliveryNoteProcessing.class);

            clientDeliveryNoteProcessing.updateClientDeliveryNotesForBatch(batch, presortNumber, specificDelDate);
            rdns = clientDeliveryNoteProcessing.generateResidentialDeliveryNotesForBatch(proxyPL, batch,
                    closeBatchNow, printCDN, printRDN, presortNumber, specificDelDate);

        } catch (ProcessCancelledException e) {
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (proxyPL != null) {
                proxyPL.endProcess(getSession());
            }
        }
        return rdns;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateClientDeliveryNotesForBatch(Batch batch, int presortNumber, long lSpecificDelDate) throws ServerArchipelException {
        java.sql.Date specificDelDate = ABSDateUtils.fromLongToDate(lSpecificDelDate);

        try {
            ClientDeliveryNoteProcessing clientDeliveryNoteProcessing = Main.getBean(ClientDeliveryNoteProcessing.class);
            clientDeliveryNoteProcessing.updateClientDeliveryNotesForBatch(batch, presortNumber, specificDelDate);

        } catch (ProcessCancelledException e) {
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    @Override
    public PresortBatch getPresortBatch(long batchID, int presortNumber) throws ServerArchipelException {
        long id = pdPresortBatch.getUniquePresortBatch(batchID, presortNumber);
        // An ID of 0 or less means no presort batch exists.
        if (id <= 0) {
            return null; //not found
        }
        PresortBatch pb = new PresortBatch(id);
        pdPresortBatch.loadInfo(pb);
        return pb;
    }

    @Override
    public boolean isPresortBatchClosed(long batchID, int presortNumber) throws ServerArchipelException {
        return pdPresortBatch.isPresortBatchClosed(batchID, presortNumber);
    }

    @Override
    public boolean isPresortDefinedForCustomer(long customerId, int presortNumber) throws ServerArchipelException {
        return pdPresortBatch.isPresortDefinedForCustomer(customerId, presortNumber);
    }

    @Override
    public boolean existPresortBatchesNotClosed(long batchID, int presortNumber) throws ServerArchipelException {
        return pdPresortBatch.existPresortBatchesNotClosed(batchID, presortNumber);
    }

    @Override
    public URIScanInfo getURIForScanID(String idCode, boolean loadInscanBatch) throws ServerArchipelException {
        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);

        URIScanInfo uisi = pwbProcedures.getURIforINSCAN(idCode);
        // The inscan batch ID is added only when asked for and found.
        if (loadInscanBatch) {
            Batch inscanBatch = pdClientDeliveryNoteLineScan.getInscanBatch(uisi.getId());
            if (inscanBatch != null) {
                uisi.setInscanBatchID(inscanBatch.getID());
            }

        }
        return uisi;
    }

    @Override
    public List<Batch> getBatchesForScanID(URIScanInfo uisi, int year, int week, int absDayOfWeek, List<Integer> possibleStatuses, boolean forSoilScanID) throws ServerArchipelException {
        // Returns batches of the current business unit for the scanned item's customer; no extra
        // criteria are passed.
        return pdBatch.getAllBatchesForTS(getSession().getCurrentBusinessUnit().getID(),
                year, week, absDayOfWeek, possibleStatuses, null, uisi.getCustomerID(), forSoilScanID);
    }

    @Override
    public ArrayList<PackingNote> getResidentialDeliveryNotesForBatch(long batchID, int presortNumber) throws ServerArchipelException {
        return pdClientDeliveryNote.getResidentialDeliveryNotesForBatch(batchID, presortNumber);
    }

    @Override
    public long getDeliveryDateForClosedPresortBatch(long batchID) throws ServerArchipelException {
        return ABSDateUtils.fromDateToLong(pdPresortBatch.getDeliveryDateForClosedPresortBatch(batchID));
    }

    @Override
    public ArrayList<String> getOutscanWorkstationsCodes(long clientDelNoteID) throws ServerArchipelException {
        return pdResidentialItemScan.getOutscanWorkstationsCodes(clientDelNoteID);
    }

    @Override
    public Batch getBatchExtraInfo(long batchID) throws ServerArchipelException {
        Batch batch = new Batch(batchID);
        pdBatch.load(batch);
        pdBatch.loadExtraInfo(batch);
        return batch;
    }

    @Override
    public long getNextDeliveryDateAtOutscan(Customer customer, Batch batch) throws ServerArchipelException {
        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
        return ABSDateUtils.fromDateToLong(pwbProcedures.getNextDeliveryDateAtOutscan(customer, batch, null));
    }

    @Override
    public Batch updateRouteForBatch(long batchID, long customerID) throws ServerArchipelException {
        // The route is set on the returned batch only; nothing here stores it.
        Batch b = new Batch(batchID);
        pdBatch.load(b);
        Customer cust = new Customer(customerID);
        pdCustomer.load(cust);
        b.setCustomer(cust);
        Route r = this.pwbService.getRouteForBatch(b);
        b.setRoute(r);
        return b;
    }

    @Override
    public ClientDeliveryNote getClientDeliveryNoteForCorrection(long cdnID) throws ServerArchipelException {
        ClientDeliveryNote cdn = new ClientDeliveryNote(cdnID);
        pdClientDeliveryNote.load(cdn);
        // Batch color and day are loaded only for a note that has a batch, and the lines are
        // attached before return.
        if (cdn.getBatch() != null) {
            pdBatchColor.load(cdn.getBatch().getBatchColor());
            pdDay.load(cdn.getBatch().getDay());
        }
        cdn.setClientDeliveryNoteLines(getAllClientDeliveryNoteLines(cdn.getID()));

        return cdn;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void reopenPresortBatch(long batchID, int presortNumber) throws ServerArchipelException {
        pdPresortBatch.closePresortBatch(batchID, presortNumber, true);
    }

    @Override
    public ArrayList getPresortBatchDetails(long batchID) throws ServerArchipelException {
        return pdPresortBatch.getPresortBatchDetails(batchID);
    }

    @Override
    public long getUniquePresortBatch(long batchID, int presortNumber) throws ServerArchipelException {
        return pdPresortBatch.getUniquePresortBatch(batchID, presortNumber);
    }

    @Override
    public HashMap<Integer, WorkstationBoxPosition> getWorkstationBoxPosition(long workstationID, int boxNumber) throws ServerArchipelException {
        return pdWorkstation.getWorkstationBoxPosition(workstationID, boxNumber);
    }

    /**
     * Web scan of an item. It moves the item to the stay for (5, 30), records a scan, and returns
     * a list holding a web DTO and the item's flags.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public ArrayList processURIScanFromWebAndGetURIAndFlags(long clientID, String scannedID, WebLanguagesDTO languages, String webUser) throws ServerArchipelException {
        java.sql.Date today = java.sql.Date.valueOf(LocalDate.now());
        // The item ID comes from the scanned code with false as the second argument, and the flags
        // are loaded before the item.
        long uniqueResidentialItemID = pdUniqueResidentialItem.getUniqueResidentialItemID(scannedID, false);
        long currentStayID = appServerCache.getStayID(5, 30, getSession().getLocale());
        ArrayList<UniqueResidentialItemFlag> flagList = this.loadResidentialFlagsForWeb(uniqueResidentialItemID, languages);
        ResidentialItemScan residentialItemScan = null;

        UniqueResidentialItem urip = null;
        try {
            // The product subtype is tried first; an item without a product row is reloaded as a
            // plain item.
            urip = new UniqueResidentialItemProduct(uniqueResidentialItemID);
            try {
                pdUniqueResidentialItemProduct.load((UniqueResidentialItemProduct) urip, false);
            } catch (NoDataFoundException ndfe) {
                urip = new UniqueResidentialItem(uniqueResidentialItemID);
            }
            try {
                pdUniqueResidentialItem.load(urip);
                //update stay information
                urip.setLastStay(urip.getStay());
                urip.setStay(new Stay(currentStayID));
                // The last stay date is today at midnight, since it is built from a date without
                // time.
                urip.setLastStayDate(new Timestamp(today.getTime()));
                // Only a product item gets a scan of type 6, with its station cut to 12
                // characters, and is stored; a plain item's new stay stays in memory only.
                if (urip instanceof UniqueResidentialItemProduct) {
                    residentialItemScan = ((UniqueResidentialItemProduct) urip).makeScan(getSession().toUserSession(), new TransactionType(6L));
                    residentialItemScan.setScanStation(webUser.length() > 12 ? webUser.substring(0, 12) : webUser);
                    residentialItemScan.setID(pdResidentialItemScan.create(residentialItemScan));
                    pdUniqueResidentialItem.store(urip);
                }

            } catch (NoDataFoundException ndfe) {
                ExceptionHandlerServer.handleWithLogOnly(ndfe, "");
            }
            pdCustomer.load(urip.getClient().getCustomer());

        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        ArrayList uniqueResidentialItemAndFlags = new ArrayList();
        DTOUniqueResidentialItemWeb dto = new DTOUniqueResidentialItemWeb(urip.getID());
        dto.setPrimaryID(urip.getPrimaryid());
        // One flag shows its code and description, more than one shows the Multiple text, and none
        // gives a null code.
        int flagCount = flagList.size();
        if (flagCount == 1) {

            dto.setFlagCode(flagList.get(0).getCode());
            dto.setFlagDesc(flagList.get(0).getDescription());
        } else if (flagCount > 1) {
            dto.setFlagCode(getResourceBundle().getString("Multiple"));
        } else {
            dto.setFlagCode(null);
        }
        dto.setStayDesc(urip.getStay().getDescription());
        dto.setLastInScanDate(urip.getLastInScanDate());
        dto.setLastOutScanDate(urip.getLastOutScanDate());
        dto.setNumberOfWashes(urip.getNumberOfWashes());
        dto.setPrice(urip.getPrice());
        dto.setCurrency(urip.getClient().getCustomer().getCurrency().getCode());
        Language webUserLanguage = new Language(languages.getWebUserLanguageID());
        Language plantLanguage = new Language(languages.getWebUserPlantLanguageID());
        //only if UniqueResidentialItemProduct
        if (urip instanceof UniqueResidentialItemProduct) {
            if (((UniqueResidentialItemProduct) urip).getProduct() != null) {
                Product product = ((UniqueResidentialItemProduct) urip).getProduct();
                Color specificColor = ((UniqueResidentialItemProduct) urip).getSpecificColor();
                String colorDescription = "";
                if (specificColor != null) {
                    // Color text comes from the item's own color in the web user's language, then
                    // in the plant's. If it is still empty and the product has a color, the
                    // product color is tried in the same two languages.
                    DescriptionObject specificColorDescObj = specificColor.getDescription(webUserLanguage);
                    if (specificColorDescObj == null) {
                        specificColorDescObj = specificColor.getDescription(plantLanguage);
                    }
                    if (specificColorDescObj != null) {
                        colorDescription = specificColorDescObj.getDescription();
                    }
                }

                if (colorDescription != null && colorDescription.isEmpty() && product.getColor() != null) {
                    colorDescription = product.getColor().getDescription(webUserLanguage).getDescription();
                    if (colorDescription == null || colorDescription.isEmpty()) {
                        colorDescription = product.getColor().getDescription(plantLanguage).getDescription();
                    }
                }
                dto.setColorDesc(colorDescription);
                dto.setProductCode(product.getCode());
                dto.setProductDesc(product.getDescription());
                // The washing process text follows the same fallback order as the color.
                WashingProcess specificWashingProcess = ((UniqueResidentialItemProduct) urip).getSpecificWashingProcess();
                String washingProcessDesc = "";
                if (specificWashingProcess != null) {
                    DescriptionObject specificWashProcessDescObj = specificWashingProcess.getDescription(webUserLanguage);
                    if (specificWashProcessDescObj == null) {
                        specificWashProcessDescObj = specificWashingProcess.getDescription(plantLanguage);
                    }
                    if (specificWashProcessDescObj != null) {
                        washingProcessDesc = specificWashProcessDescObj.getDescription();
                    }
                }

                if (washingProcessDesc != null && washingProcessDesc.isEmpty() && product.getWashingProcess() != null) {
                    washingProcessDesc = product.getWashingProcess().getDescription(webUserLanguage).getDescription();
                    if (washingProcessDesc == null || washingProcessDesc.isEmpty()) {
                        washingProcessDesc = product.getWashingProcess().getDescription(plantLanguage).getDescription();
                    }
                }

                dto.setWashingProcessDesc(washingProcessDesc);

                dto.setAssignDate(((UniqueResidentialItemProduct) urip).getAssignDate());
            }
            if (((UniqueResidentialItemProduct) urip).getSizeDefinition() != null) {
                dto.setSizeDefinitionDesc(((UniqueResidentialItemProduct) urip).getSizeDefinition().getDescription());
            }

            if (((UniqueResidentialItemProduct) urip).getFinishingMethod() != null) {
                dto.setFinishingMethodDesc(((UniqueResidentialItemProduct) urip).getFinishingMethod().getDescription());
            }
        }

        dto.setClientName(urip.getClient().getName());
        dto.setRoomNumber(urip.getDepRoomNumber());
        dto.setNumberOfRewashes(urip.getNumberOfRewashes());
        if (residentialItemScan != null) {
            dto.setScanDate(residentialItemScan.getScanTimestamp());
            dto.setStayID(residentialItemScan.getStay().getID());
        }
        dto.setClientNumber(urip.getClient().getClientNumber());
        dto.setRemark(urip.getRemark());
        // Weeks in use are the days between today and the assign date divided by 7 with integer
        // division; for example, 20 days give 2.
        dto.setWeeksInUse(ABSDateUtils.getDaysBetween(java.sql.Date.valueOf(LocalDate.now()), dto.getAssignDate()) / 7);

        // The DTO comes first and the flag list second.
        uniqueResidentialItemAndFlags.add(dto);
        uniqueResidentialItemAndFlags.add(flagList);
        return uniqueResidentialItemAndFlags;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public long addUniqueResidentialItem(UniqueResidentialItem uri) throws ServerArchipelException {
        return pdUniqueResidentialItem.create(uri);
    }

    @Override
    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public DTOCode getBatchLockedInfo() throws ServerArchipelException {
        return serverSessionMgr.getBatchLockedInfo(getSession());

    }

    @Override
    public boolean existMultipleDeliveryDatesInBatch(long batchID) throws ServerArchipelException {
        return pdClientDeliveryNote.existMultipleDeliveryDatesInBatch(batchID);
    }

    @Override
    public boolean clientsHaveSameDepartment(ArrayList<Long> cdnIDs) throws ServerArchipelException {
        return pdClient.clientsHaveSameDepartment(cdnIDs);
    }

    @Override
    public String getFMColor(long fmID) throws ServerArchipelException {
        return pdFinishingMethod.getFMColor(fmID);
    }

    @Override
    public boolean shouldPrintCustomerStickersForClientDeliveryNote(long batchID, List<Long> deliveryNoteIDs) throws ServerArchipelException {
        return pdBatch.shouldPrintCustomerStickersForClientDeliveryNote(batchID, deliveryNoteIDs);
    }

    @Override
    public List<DTOCustomerSpecialScansOnBatch> getAllResidentialSpecialScansForBatch(long batchID, boolean outscan) throws ServerArchipelException {
        return pdUniqueResidentialItem.getAllResidentialSpecialScansForBatch(batchID, outscan);
    }

    @Override
    public ClientContactPerson getContactPersonForType(long clientID) throws ServerArchipelException {
        return pdClientContactPerson.getContactPersonForType(clientID, -1);
    }
	
	@Override
	public int getNumberOfReservedBoxesPerBatch(long batchID, int screenSource) throws ServerArchipelException {
		 int noBoxes=0;
		 // screen source 0: batch closing
		 if(screenSource == 0)
		 {
			 // For batch closing, the count is notes without reservations plus reserved boxes; any
			 // other source counts all notes of the batch.
			 noBoxes = pdReserveBoxesInBatch.getNumberOfCDNsInBatchWithoutReservations(batchID)+pdReserveBoxesInBatch.getNumberOfReservedBoxesPerBatch(batchID);
		 }
		 else
		 {
			 noBoxes = pdClientDeliveryNote.getNumberOfClientDelNotesInBatch(batchID, -1);
		 }
		 return noBoxes;
	}

	@Override
	public boolean existsResidentialSpecialScansForBatch(long batchID) throws ServerArchipelException {
		return pdUniqueResidentialItem.existsResidentialSpecialScansForBatch(batchID);
	}

	/**
	 * For each customer that needs boxes, the customer is loaded once with delivery days and
	 * settings. Then one note is made per client with a special scan, with origin 4 and box number
	 * 0.
	 */
	@AbsTransactional(doCommit = true)
	@Override
	public void createClientDeliveryNotesForSpecialScans(long batchID, ArrayList<DTOCustomerSpecialScansOnBatch> dtoToProcess) throws ServerArchipelException
	{
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		Batch batch = new Batch(batchID);
		pdBatch.loadInfo(batch);
		
		for(DTOCustomerSpecialScansOnBatch dtoCustomerSpecialScansOnBatch: dtoToProcess)
		{
			if(dtoCustomerSpecialScansOnBatch.getNeededBoxes()>0)
			{
				// create the client delivery notes
				Customer customer = new Customer(dtoCustomerSpecialScansOnBatch.getID());
				pdCustomer.loadInfo(customer);
				customer.setPwbDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 5));
				customer.setCustomerResidentialSettings(new CustomerResidentialSettings(customer.getID()));
				pdCustomerResidentialSettings.loadInfo(customer.getCustomerResidentialSettings());
				
				for(Long clientID: dtoCustomerSpecialScansOnBatch.getClientsSpecialScans())
				{
					Client client = pdClient.getClientByID(clientID);
					client.setCustomer(customer);
					ClientDeliveryNote cdn = pwbProcedures.createClientDeliveryNote(batch, client, null, null, null, null, 0, 0, 0, null, null, null, 4,customer.getCustomerResidentialSettings().isPresortCustomer(), 
							false, false, getSession().getCurrentBusinessUnit(), false);
					cdn.setBoxNumber(0);
					pdClientDeliveryNote.create(cdn);
				}
			}
		}
	}
	
	@Override
	public String validateClientMove(long clientID,
			long sourceCustomer,
			long destinationCustomerID,
			long destinationCustomerNumber) throws ServerArchipelException {
		
		return pwbService.validateClientMove(clientID, sourceCustomer, destinationCustomerID, destinationCustomerNumber);
		
	}
	
	@Override
	public String validateClientMoveOnWeb(long clientID,
			long sourceCustomer,
			long destinationCustomerID,
			long destinationCustomerNumber) throws ServerArchipelException {
		
		return pwbService.validateClientMoveOnWeb(clientID, sourceCustomer, destinationCustomerID, destinationCustomerNumber);
		
	}

	@Override
	public String validateClientItemsMove(long clientID,
			List<Object> products, 
			long destinationCustomerID,
			long destinationCustomerNumber) throws ServerArchipelException {
		
		// Setting 0 disables the check and gives null. Otherwise every entry with a product is
		// checked for a client under the destination customer, and the messages are joined; an
		// empty string means no problem was found.
		int ssMissingProductsClientMove = systemSettingsAndModulesMgr.getIntSettingValue("MISSINGPRODUCTSCLIENTMOVE");
		if(ssMissingProductsClientMove == 0)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		ABSResourceBundle res = getResourceBundle("PWB_Res");
		Client cr = new Client(clientID);
		Customer cu = new Customer(destinationCustomerID, destinationCustomerNumber);
		cr.setCustomer(cu);
		
		for(Object obj: products)
		{
			UniqueResidentialItemProduct urip = null;
			if(obj instanceof CustomerProdSizeFM)
			{
				CustomerProdSizeFM dataObject = (CustomerProdSizeFM) obj;
				urip = new UniqueResidentialItemProduct();
				urip.setProduct(dataObject.getProduct());
				urip.setSizeDefinition(dataObject.getSizeDefinition());
				urip.setFinishingMethod(dataObject.getFinishingMethod());
			}
			else if(obj instanceof UniqueResidentialItemProduct)
			{
				urip = (UniqueResidentialItemProduct) obj;
			}
			if(urip != null)
			{
				if(urip.getProduct() != null)
				{
					pwbService.validateProductSizeFM(ssMissingProductsClientMove, sb, res, cr, urip);
				}
			}
		}
		return sb.toString();
	}

	@Override
	public List<ResidentialItemScan> getResidentialItemScansForClient(SelectionCriteria sc, long clientID) throws ServerArchipelException {
		return pdResidentialItemScan.getResidentialItemScansForClient(sc, clientID);
	}

	@Override
	public long getClientWithFilters(long customerID) throws ServerArchipelException {
		long clientNumberForFMFilter = pdClientFinishingMethod.getClientWithFinishingMethodFilter(customerID);
		long clientNumberForProductFMFilter = pdClientProdFinishingMethod.getClientWithProductFinishingMethodFilter(customerID);
		// The finishing-method filter client is returned when above 0; otherwise the
		// product-finishing-method result is returned.
		return clientNumberForFMFilter>0 ? clientNumberForFMFilter : clientNumberForProductFMFilter;
	}
	
	@Override
	public int getClientFilterAssignProduct(long clientId) throws ServerArchipelException {
		return  pdCustomerResidentialSettings.getClientFilterAssignProduct(clientId);
	}

	@Override
	public List<ProductListPerCustomer> getProductsForClientFilterOnProductAndFM(long clientID) throws ServerArchipelException {
		return  pdProductListPerCustomer.getProductsForClientFilterOnProductAndFM(clientID);
	}
	
	@Override
	public List<ProductFinishingMethod> getAvailableProductFMPerCustomer(long customerID) throws ServerArchipelException {
		return pdProductFinishingMethod.getAvailableProductFMPerCustomer(customerID);
	}

	
	@Override
	public List<Client> getClientsWithProductFinishingMethodForCustomer(long customerID, long clientID) throws ServerArchipelException {
		return pdClientProdFinishingMethod.getClientsWithProductFinishingMethodForCustomer(customerID, clientID);
	}
		
	@Override
	@AbsTransactional(doCommit = true)
	public void copyProductsFMFromClient(long fromClient, long toClient) throws ServerArchipelException {
		pwbService.copyProductsFMFromClient(fromClient, toClient);
	}
	
	@Override
	public int getNumberOfClientProductFinishingMethodsForPLPC(long customerID, long productID, long finishingMethodID) throws ServerArchipelException {
		return pdClientProdFinishingMethod.getNumberOfClientProductFinishingMethodsForPLPC(customerID, productID, finishingMethodID);
	}	
		
	@Override
	public ArrayList<Client> getAllClientsForCustomer(long cust_id) throws ServerArchipelException {
		
		return pdClient.getAllClientsForCustomer(cust_id);
	}
	
	@Override
	public int getNoOfProductsInBatch(long batchID)	throws ServerArchipelException {
		
		return pwbService.getNoOfProductsInBatch(batchID);
	}

	@Override
	public boolean exitsResidentialRent(long customerID, long productID, long sizeID, long fmID) throws ServerArchipelException {
		return pdResidentialRent.hasResidentialRent(customerID, productID, sizeID, fmID, false);
	}

	@Override
	public Collection<ClientRentAdjustmentView> loadAllRentAdjForProductSizeFM(long prodID, long sizeID, long fmID) throws ServerArchipelException {
		
		return pdClientRentAdjustment.loadAllForProductSizeFM(prodID, sizeID, fmID);
	}
	
	/**
	 * Load scan lookup with the dialog 20 flag set.
	 */
	public URIScanInfo getURIForLoadScan(String idCode) throws ServerArchipelException
	{
		// define context
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(null);
		return pwbProcedures.getURIforLoadScan(idCode, scanProcedures.getShowFlagsPerDialog(20));
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public void updateSortingCabinetBoxForUniqueResidentialItemID(long uriID) throws ServerArchipelException	
	{
		pdSortingCabinetBox.updateSortingCabinetBoxForUniqueResidentialItemID(uriID);
		
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public void processURIForLoadScan(long uriID, boolean accept, ArrayList<?> scanFlags, SortingCabinetBox sbc) throws ServerArchipelException
	{
		// define context
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(null);
		
		pwbProcedures.processURIForLoad(uriID, accept, scanFlags, scanProcedures.getShowFlagsPerDialog(20), sbc);
	}

	@Override
    @AbsTransactional(doCommit = true)
	public void createAssignedByCustomerFlag(long uniqueResidentialItemID) throws ServerArchipelException {
		pwbService.createAssignedByCustomerFlag(uniqueResidentialItemID);
	}
	
	@Override
	public int getOutscanStatusForBatches(List<Long> batchesIDs) throws ServerArchipelException {
		return pdBatchFinishingMethod.getOutscanStatusForBatches(batchesIDs);
	}
	
	@Override
	public boolean isBatchClosedForThisWorkstation(long batchID, long workstationID) throws ServerArchipelException {
		return pdBatchFinishingMethod.isBatchClosedForThisWorkstation(batchID, workstationID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public int processURIForExtraBox(URIScanInfo uriScanInfo, long batchID, boolean presort)
			throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		pwbProcedures.processURIForExtraBox(uriScanInfo, batchID, presort);
		// at the end the box number will be set on the uriScanInfo
		return uriScanInfo.getBoxNumber();
	}
	
	
	@Override
	@AbsTransactional(doCommit = true)
	public void markAllFinishingMethodsAsCompleted(long batchID) throws ServerArchipelException {
		pdBatchFinishingMethod.markAllFinishingMethodsAsCompleted(batchID);
	}

    @Override
	@AbsTransactional(doCommit = true)
    public void detachFlagFromUniqueItem(long flagID, long uniqueResidentialItemID) throws ServerArchipelException {
    	
    	// The flag to remove is identified by flag ID and item ID together.
    	UniqueResidentialItemFlag urif = new UniqueResidentialItemFlag(flagID);
    	urif.setUniqueResidentialItemID(uniqueResidentialItemID);
        pdUniqueResidentialItemFlag.remove(urif);
    }
    
    @Override
	public Integer getBoxNumber(long workstationID, long customerID) throws ServerArchipelException {
    	// The box number for the workstation and customer is worked out by PWBProcedures.
    	PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		return pwbProcedures.getBoxNumber(workstationID, customerID);
	}
    
    @Override
	public SortingCabinetBox getSortingCabinetBox(long workstationID, long customerID) throws ServerArchipelException {
    	return pdSortingCabinetBox.getSortingCabinetBox(workstationID, customerID);
	}

	@Override
	public boolean existClientInvoiceCategoryChargerForClientID(long clientID,List<Long> productIDList) throws ServerArchipelException {
		return pdClientInvoiceCategoryCharge.existClientInvoiceCategoryChargerForClientID(clientID, productIDList);
	}

	@Override
	public boolean hasFrequncyForClientInvoiceCategoryChargeDifferentThanForClientID(long clientID,int frequency) throws ServerArchipelException {
		return pdClientInvoiceCategoryCharge.hasFrequncyForClientInvoiceCategoryChargeDifferentThanForClientID(clientID, frequency);
	}
	
	@Override
	public List<ClientInvoiceCategoryCharge> getClientInvoiceCategoryCharges(long clientID) throws ServerArchipelException {
		return pdClientInvoiceCategoryCharge.getClientInvoiceCategoryCharges(clientID);
	}

	@Override
	public List<ClientInvoiceCategoryCharge> getClientInvoiceCategoryChargesForCorrectionCDN(long clientDeliveryNoteID)throws ServerArchipelException {
		return pdClientInvoiceCategoryCharge.getClientInvoiceCategoryChargesForCorrectionCDN(clientDeliveryNoteID);
	}
	
	@Override
	public ClientDeliveryNoteSpecCharge getClientDeliveryNoteSpecialCharge(long clientDeliveryNoteID,long specialChargeID) throws ServerArchipelException {
		return pdClientDeliveryNoteSpecCharge.getClientDeliveryNoteSpecialCharge(clientDeliveryNoteID, specialChargeID);
	}

	@Override
	public boolean hasDefaultCategory(long customerID) throws ServerArchipelException {
	    return pdClientInvoiceCategory.hasDefaultCategory(customerID);
	}
	
	@Override
	@AbsTransactional(doCommit = true)
	public void ragInBatchResidential(CallbackObject progress, RagInBatchResidentialSelectionDTO dto, String dialogCode) throws ServerArchipelException {
		// A process log job is made only when the plant's log destination setting is above -1 and
		// not 1. Otherwise the job ID stays -1, and it is passed to the service either way.
		long absLogProcessJobID = -1;
		// Get the setting
		int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
		if(settingLogDestination > -1 && settingLogDestination != 1)
		{
			AbsLogProcessJob absLogProcessJob;
			LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
			ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(dialogCode);
			absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
			if(absLogProcessJob != null)
			{
				absLogProcessJobID = absLogProcessJob.getID();
			}
		}

		RagInBatchResidentialService ragInBatchService = Main.getBean(RagInBatchResidentialService.class);
		ragInBatchService.ragInBatchResidential(progress, dto, settingLogDestination, absLogProcessJobID);
	}

	/**
	 * Test run: no commit, and -1 for both the log destination and the job.
	 */
	@Override
	@AbsTransactional(doCommit = false)
	public void ragInBatchResidentialTestRun(CallbackObject progress, RagInBatchResidentialSelectionDTO dto) throws ServerArchipelException {
		RagInBatchResidentialService ragInBatchService = Main.getBean(RagInBatchResidentialService.class);
		ragInBatchService.ragInBatchResidential(progress, dto, -1, -1);
	}

	@Override
	public List<DTODelayedBatch> getDelayedPiecesForBatch(long batchID) throws ServerArchipelException {
		return pdBatch.getDelayedPiecesForBatch(batchID);
	}

	@Override
	public boolean existsCDNForBatch(long batchID) throws ServerArchipelException {
		return pdClientDeliveryNote.existsCDNForBatch(batchID);
	}

	@Override
	public List<ResidentialRepair> getResidentialRepairDetails(SelectionCriteria sc) throws ServerArchipelException {
		return pdResidentialRepair.getResidentialRepairDetails(sc);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void processURIForRewashOrRepair(
			UniqueResidentialItem uniqueResidentialItem, long batchID, boolean isRewash) throws ServerArchipelException {
		
		pwbService.processURIForRewashOrRepair(uniqueResidentialItem, batchID, isRewash);						
	}

	@Override
    public double getPriceForClientRentAdjustmentView(long productID,long sizeDefinitionID, long finishingMethodID, long customerID) throws ServerArchipelException {
		return pdClientRentAdjustment.getPriceForClientRentAdjustmentView(productID, sizeDefinitionID, finishingMethodID, customerID);
	}
	
	
	@Override
	public Client getClientForTS(long id) throws ServerArchipelException {
		// The client is loaded with details and then given the full customer info.
		Client client = (Client) getClient(id);
		
		client.setCustomer(customerService.getCustomerInfo(client.getCustomer().getID(), true));
		
		return client;
	}

	@Override
	public boolean isAnotherClientActive(long clientID, long departmentID, long departmentRoomID, int clientType) throws ServerArchipelException {

		return pdClient.isAnotherClientActive(clientID, departmentID, departmentRoomID, clientType);
	}
	
	
}
