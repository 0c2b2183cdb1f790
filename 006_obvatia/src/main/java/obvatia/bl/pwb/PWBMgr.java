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
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Service
@AbsTransactional
public class PWBMgr extends GenericManager implements IPWBMgr {
	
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
	
	private ServerSessionMgr serverSessionMgr;
	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@AbsTransactional(doCommit = true)
	public void modifyProduct(long uiID, long productID, long sizeDefinitionID, 
			long finMethID, long wpID, long colorID, long cdnID, boolean outscan)
			throws ServerArchipelException 
			{
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		pwbProcedures.modifyProduct(uiID, productID, sizeDefinitionID, finMethID, wpID, colorID, cdnID, outscan);
	}

	@AbsTransactional(doCommit = true)
	public void assignProduct(long uiID, long productID, long sizeDefinitionID, 
			long finMethID, long wpID, long colorID) throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		pwbProcedures.assignProduct(uiID, productID, sizeDefinitionID, finMethID, wpID, colorID);
	}
	
	@AbsTransactional(doCommit = true)
	public IDCodeAndPrintQueue generateLabel(UniqueResidentialItemDTO uniqueResItem, long labelPrinterID,
			boolean shouldInvoiceLabels, int dialogType) throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		return pwbProcedures.generateLabel(uniqueResItem, labelPrinterID, shouldInvoiceLabels, dialogType);
	}
	
	@AbsTransactional(doCommit = true)
	public void processURIforINSCANBulk(long uriID, long batchID, long customerID,
			long routeID, long cdnID, ArrayList scanFlags, boolean updateLabel, long newClientID)
			throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		// ScanProcedures has to be initialized before getShowFlagsPerDialog is called. Dialog 19
		// is the flag set used for INSCAN, as in getURIforINSCAN; PRESORT and special scans use
		// 21, and sort-device outscan uses 20.
		scanProcedures.initialize(null); 
		// customerID is accepted but not passed on to the bulk INSCAN procedure.
		pwbProcedures.processURIforINSCANBulk(uriID, batchID, routeID, cdnID, scanFlags
				, scanProcedures.getShowFlagsPerDialog(19), updateLabel, newClientID);
	}
	@AbsTransactional(doCommit = true)
	public void processURIforINSCANClient(long uriID, long cdnID, ArrayList scanFlags,
			boolean updateLabel, long newClientID) throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(null); 
		pwbProcedures.processURIforINSCANClient(uriID, cdnID,  scanFlags, scanProcedures.getShowFlagsPerDialog(19),
				updateLabel, newClientID);
	}
	
	
	@AbsTransactional(doCommit = true)
	public void processLinenPoolItems(URIScanInfo uri) throws ServerArchipelException, ScanException {
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(null);
		// The unique item is resolved in the session's current business unit with mode 1, the same
		// value passed to setScanMode below. When nothing matches, the method returns without
		// scanning and without touching the client pool.
		UniqueItem currentUniqueItem = scanProcedures.getUniqueItemForScan(uri.getUriPrimaryID()
				, getSession().getCurrentBusinessUnit().getID(), 1);
		if (currentUniqueItem == null)
			return;
		scanProcedures.setScanMode(1, uri.getBatchCode(), null);
		scanProcedures.processInScan(currentUniqueItem, null, true, null, 
				null, false, null, null, 0.00d);
		// The item is taken out of the client pool only after processInScan returns. If the
		// in-scan throws, the pool entry stays as it was.
		pdUniqueItem.removeUniqueItemClientPool(currentUniqueItem.getID());
	}
	
	
	
	public boolean validateDateActiveForDummyClient(long uriID, long batchID, long clientRealID) throws ServerArchipelException {
		boolean ret = false;
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		ret = pwbProcedures.validateDateActiveForDummyClient(uriID, batchID, clientRealID);
		return ret;
		
	}
	
	@AbsTransactional(doCommit = true)
	public void processURIforPRESORT(long uriID, ArrayList scanFlags)
			throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(null); 
		pwbProcedures.processURIforPRESORT(uriID, scanFlags , scanProcedures.getShowFlagsPerDialog(21));
	}
	
	@AbsTransactional(doCommit = true)
	public void processURIforSpecialScan(long uriID, ArrayList scanFlags, SpecialScan specialScan)
			throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(null); 
		pwbProcedures.processURIforSpecialScan(uriID, scanFlags, 
				scanProcedures.getShowFlagsPerDialog(21), specialScan);
	}
	
	@AbsTransactional(doCommit = true)
	public ClientDeliveryNote getClientDeliveryNoteForBulk(long clientID, long masterBatchID, long routeID)
			throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		ClientDeliveryNote cdn = pwbProcedures.getClientDeliveryNoteForBulk(clientID, masterBatchID, routeID);
		return cdn;
	}

	public URIScanInfo getURIforPRESORT(String idCode) throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(null); 
		return pwbProcedures.getURIforPRESORT(idCode, scanProcedures.getShowFlagsPerDialog(21));
		
	}
	public URIScanInfo getURIforINSCAN(String idCode, long batchID, boolean bulkScan, boolean shouldTriggerUnknownIDException)
			throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(null); 
		URIScanInfo uri = pwbProcedures.getURIforINSCAN(idCode, batchID, bulkScan
				, scanProcedures.getShowFlagsPerDialog(19)
				, shouldTriggerUnknownIDException);
		
		// The image count is filled in only when the IMAGEVIEWER module is licensed; otherwise the
		// field keeps whatever getURIforINSCAN set. This step assumes the returned uri is not
		// null.
		if(systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGEVIEWER)) {
			uri.setNoOfImages(pdUniqueResidItemImage.getNumberOfImages(uri.getId()));
		}
		return uri;
	}
	public URIScanInfo getURIforOUTSCANSORTDEVICE(String idCode, long batchID
			, boolean bulkScan, boolean late, int presortNumber, long sortSessionID) throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(null); 
		return pwbProcedures.getURIforOUTSCANSORTDEVICE(idCode, batchID, late, 
				presortNumber, scanProcedures.getShowFlagsPerDialog(20), sortSessionID);
		
	}
	
	@AbsTransactional(doCommit = true)
	public ClientDeliveryNote processSelectClient(long batchID, long customerID, long clientID, String name
			, Address address, String remark, long weighingCategoryID, double grossWeight, double tareWeight
			, int weightDecimals, String weightSequenceNr, Timestamp weightTimestamp, long routeStopID
			, long cdNoteID, int originCDN) throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		Batch batch = new Batch(batchID);
		pdBatch.load(batch);
		// The batch is locked right after it is loaded, so two workstations selecting a client in
		// the same batch are serialized. This matters for the status change from 0 to 1 and for
		// the route assignment further down.
		pdBatch.lockAndGetUpdateInfo(batch);
		
		Client client = pdClient.getClientByID(clientID);
		pdClient.loadClientExtraInfoForInvoicing(client);
		Customer customer = client.getCustomer();
		
		pdCustomer.loadInfo(customer);
		
		// Delivery days are loaded here with the argument 5 and stored on the customer before the
		// copy is made, so the copy carries them too.
		customer.setPwbDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 5));
		
		customer.setCustomerResidentialSettings(new CustomerResidentialSettings
				(customer.getID()));
		pdCustomerResidentialSettings.loadInfo
				(customer.getCustomerResidentialSettings());
		// This snapshot is taken before the pool-client swap below, so that the pool client can be
		// given the same customer state that was loaded for the original client.
		Customer savCustomer = (Customer)customer.makeCopy();
		
		// an inactive client is replaced by the pool client when the customer allows it
		if(ABSDateUtils.compareSQLDates(client.getDateInactive(), Date.valueOf(LocalDate.now())) < 1 
				&& customer.getCustomerResidentialSettings().getAllowInactiveClients() == 2) {
			client = pdClient.getPoolClient(customer.getCustomerResidentialSettings(), client);	
			// The pool client comes back with its own customer reference, so the copy is set here
			// to keep it tied to this customer's loaded settings.
			client.setCustomer(savCustomer);
			
			// A caller-supplied delivery note id (anything other than -1) is kept. Only when none
			// was given is the pool client's existing note in this batch looked up, so items from
			// an inactive client end up on the pool client's note.
			if(cdNoteID == -1 ) {
				cdNoteID = getClientDelNoteIDInBatch(client.getID(), batchID);
			}
		}
				
		
		// The client is resolved again by id here, so any later use relies on the object returned
		// by determineClient, not on the one loaded above. The full customer is reattached on the
		// next line.
		client = pwbProcedures.determineClient(client.getID(), customer.getID());
			
		client.setCustomer(customer);
		// -1 is the "none" value for the weighing category and the route stop. A null is then
		// passed on to createClientDeliveryNote instead of a loaded object.
		WeighingCategory wc = (weighingCategoryID == -1)?null:new WeighingCategory(weighingCategoryID);
		if(wc!=null)
			pdWeighingCategory.loadInfo(wc);
		
		RouteStop rs = (routeStopID == -1)?null:new RouteStop(routeStopID);
		if(rs!=null)
			pdRouteStop.loadInfo(rs);
		
		ClientDeliveryNote cdn = null;
		
		
		// -1 means "no existing note". In that case a new delivery note is created from the
		// weighing and address data; otherwise those arguments are ignored and the stored note is
		// loaded.
		if(cdNoteID != -1) {
			cdn = new ClientDeliveryNote(cdNoteID);
			pdClientDeliveryNote.loadInfo(cdn);
		} else {
			cdn = pwbProcedures.createClientDeliveryNote(batch, client
					, name, address, remark, wc, grossWeight, tareWeight
					, weightDecimals, weightSequenceNr, weightTimestamp
					, rs, originCDN, false,false, false);
		}
		
		// Only a batch still at status 0 is claimed here. It moves to status 1 and gets its
		// customer and route once, so later client selections in the same batch leave them
		// untouched.
		if(batch.getStatus() == 0) {
			batch.setStatus(1);
			CustomerResidentialSettings crs = client.getCustomer().getCustomerResidentialSettings(); 
			// The customer is attached to the batch only when a customer id was passed and the
			// customer presorts or uses bulk outscan. For every other case the batch stays without
			// a customer.
			if(customerID != -1 
				&& (crs.isPresortCustomer() || crs.isOutscanBulk())) {
				batch.setCustomer(customer);
			}
			// A route from the route stop always takes priority. A computed route is used only
			// when the batch has none yet and the same presort or bulk-outscan condition holds.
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

	public PersistentObject getClient(long id) throws ServerArchipelException { 
		
		// Details are loaded on top of the basic client record, so callers get the fuller object
		// here, unlike getMinClient and getMaxClient.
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
		// The old delivery point is read before the store call, because afterwards the database
		// copy no longer refers to it.
		if(obj instanceof ClientPrivatePerson){
			ClientPrivatePerson cpp = (ClientPrivatePerson) obj;
			if(cpp.getDeliveryPoint() == null){
				ClientPrivatePerson oldCpp =
					(ClientPrivatePerson) pdClient.getClientByID(obj.getID());
				dp = oldCpp.getDeliveryPoint();
			}
		}
		// The client is stored first, and only then are the delivery point and its address
		// removed, so that no reference to the point remains when it is deleted.
		pdClient.store(obj);
		if(dp != null){
			// The point is loaded before it is removed, because its delivery address id is needed
			// for the second delete.
			pdDeliveryPoint.loadInfo(dp);
			pdDeliveryPoint.remove(dp.getID()); 
			pdAddress.remove(dp.getDeliveryAddress().getID());
		}
}
	@AbsTransactional(doCommit = true)
	public void deleteClient(long id) throws ServerArchipelException {
		
		pwbService.deleteClient(id);
		
	}
	
	
}
