package obvatia.bl.pwb;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.Customer;
import obvatia.bl.scan.ScanProcedures;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.product.PDProduct;
import obvatia.dal.pwb.PDBatch;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteLine;
import obvatia.dal.pwb.PDClientInvoiceCategory;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dal.pwb.PDLTXSortSession;
import obvatia.dal.pwb.PDLTXSortSessionLocContents;
import obvatia.dal.pwb.PDLTXSortSessionLocation;
import obvatia.dal.pwb.PDLTXSortingDeviceMessage;
import obvatia.dal.pwb.PDLTXSortingStationLocation;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dto.DTOSortBatchQuantities;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.pwb.DTOClientDeliveryNoteForWeb;
import obvatia.dto.pwb.DTOSortingLocations;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class PWBMgr extends GenericManager implements IPWBMgr {

	private PDClient pdClient;
	private PDUniqueResidentialItem pdUniqueResidentialItem;
	private PDCustomerResidentialSettings pdCustomerResidentialSettings;
	private PDCustomer pdCustomer;
	private PDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	private PDClientDeliveryNote pdClientDeliveryNote;
	private PDBatch pdBatch;
	private PDProduct pdProduct;
	private PDClientInvoiceCategory pdClientInvoiceCategory;
	private PDLTXSortingDeviceMessage pdLTXSortingDeviceMessage;
	private PDLTXSortingStationLocation pdLTXSortingStationLocation;
	private PDLTXSortSession pdLTXSortSession;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDLTXSortSessionLocation pdLTXSortSessionLocation;
	private PDLTXSortSessionLocContents pdLTXSortSessionLocContents;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	
	public boolean existsFreeChargeLabels(long clientID) throws ServerArchipelException{
		boolean hasModuleFakt = systemSettingsAndModulesMgr.hasModule(ABSModules.FAKT);

		// Without the FAKT module, free-of-charge labels are never reported.
		if (!hasModuleFakt) return false;

		Client client = pdClient.getClientByID(clientID);
		// A client that is missing or has no billing info counts as having no free labels.
		if (client == null || client.getBillingInfo() == null) return false;
		pdClient.loadDetails(client);
		// True only when the free-of-charge label count is positive, so zero or negative counts
		// return false.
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

  @AbsTransactional(doCommit=true)
  public boolean createNewSessionForSortDeviceScan(long batchID, Customer customer, long workStationID) throws ServerArchipelException{
	  Batch batch = new Batch(batchID);
	  
	  // A batchID of -1 means a new batch is created for the customer. Any other value reloads an
	  // existing batch. In both cases the batch is set to status 3 before the session is attached.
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
			
	  String sqlString = " SELECT MIN(T.LTXSORTINGSTATION_ID) FROM LTXSORTINGSTATION T, WORKSTATION W" +
	  					 " WHERE T.WORKSTATION_ID = W.WORKSTATION_ID " +
	  					 " ";
      SelectionCriteria sc = new SelectionCriteria();
      sc.addCondition("W.WORKSTATION_ID",1,workStationID,9);
			
  	  // Takes the lowest sorting station on the workstation. Without one, the ID is -1 and the
  	  // session points at station -1.
  	  sortingStationID = ABSNumberUtils.toLong(pdBatch.selectOneColumnGeneric(sqlString, sc),-1);

  	  sortSession.setLtxSortingStation(new LTXSortingStation(sortingStationID));
		  
      sqlString = " SELECT LSM.SORTTYPE FROM LTXSORTINGMETHOD LSM WHERE 1 = 1 " +
      		" ";
      sc = new SelectionCriteria();
      sc.addCondition("LSM.LTXSORTINGMETHOD_ID", 1, customer.getCustomerResidentialSettings().getLtxSortingMethod().getID(), 9);
  	
      // If no sorting method row is found, the sort type falls back to 0.
      int sortType  = ABSNumberUtils.toInt(pdBatch.selectOneColumnGeneric(sqlString, sc),0);
  	  sortSession.setSortType(sortType);

  	  sortSession.setBatch(batch);
  	  sortSession.setCustomer(new Customer(customer.getID()));
  	  
  	  pdLTXSortSession.create(sortSession);
  	  
  	  if (sortType == 0){
    	  // Clients are attached to locations in advance only when the sort type is 0. Note that
    	  // the original batchID is passed here, so for a newly created batch the value is -1, not
    	  // the new batch's ID.
    	  pwbService.attachClientsToLocations(customer, batchID, sortingStationID, sortSession.getID());  		  
  	  }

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
	  // The scan procedures are only initialised here so that outscan can read the flags for
	  // dialog 20.
	  ScanProcedures scanProcedures = (ScanProcedures)Main.getBean(ScanProcedures.class);
	  scanProcedures.initialize(null);
	  
	  String sqlString = " SELECT DECODE (CR.LAUNDRYSERVICESPARTICIPANT, 'Y', 1, 0 ) FROM CLIENT CL, CLIENTRESIDENT CR WHERE CL.CLIENT_ID = CR.CLIENT_ID ";
      SelectionCriteria sc = new SelectionCriteria();
      sc.addCondition("CL.CLIENT_ID",1,clientID,9);
      // The DECODE maps the participant flag 'Y' to 1 and anything else to 0. A missing row gives
      // -1 through the default, so it also counts as not a participant.
      boolean isLaundryServicesParticipant = ABSNumberUtils.toLong(pdClient.selectOneColumnGeneric(sqlString, sc),-1) == 1;
	  
	  PWBProcedures pwbProcedures = (PWBProcedures) Main.getBean(PWBProcedures.class);	  
	  	  
	  LTXSortSessionLocation ltxSortSessionLocation = null;
	  Client client = null;
	  DTOSortingLocations dto = null;

	  ArrayList sortSessionLocationList = pdLTXSortSessionLocation.getCollectionForProcessSortDeviceScan(ltxSortSessionID,
			  																							 clientID,
			  																							 isLaundryServicesParticipant);
	  if (sortSessionLocationList != null && !sortSessionLocationList.isEmpty()){
		  ltxSortSessionLocation = (LTXSortSessionLocation)sortSessionLocationList.get(0);
		  int itemsInLocation = ltxSortSessionLocation.getItemsInLocation();
		  // Increments the existing item count on the location already assigned to this client in
		  // the session. The count is read earlier and written back, so two concurrent scans can
		  // both write the same value.
		  pdLTXSortSessionLocation.updateColumn("LTXSORTSESSIONLOCATION", "ITEMSINLOCATION", ltxSortSessionLocation.getID(), itemsInLocation+1);
		  client = pdClient.getClientByID(clientID);
		  pdClient.loadDetails(client);
	  }
	  else{
		  ArrayList dtoVSortingLocationList =  pdLTXSortingStationLocation.getSortingstationLocationForSortDeviceScan(ltxSortingStationID);
		  if (dtoVSortingLocationList != null && !dtoVSortingLocationList.isEmpty()){
			  dto = (DTOSortingLocations)dtoVSortingLocationList.get(0);
			  
			  ArrayList clientList = new ArrayList();
			  clientList = pdClient.getClientsInBatchForSortDeviceScan(-1, -1, clientID);
			  if (clientList != null && !clientList.isEmpty()){
				  client = (Client)clientList.get(0);
				  
				  ltxSortSessionLocation = pwbService.makeLTXSortSessionLocation(ltxSortSessionID, dto, client.getLegacyCode());
				  
				  if (!isLaundryServicesParticipant){
					  // For non-participants the sort string is 80 'Z' characters, so the location
					  // sorts after any participant's real sort string.
					  ltxSortSessionLocation.setSortString(ABSStringUtils.LeftPad("", 80, 'Z'));					  
				  }
				  
				  // A newly created location starts at 1 because it already holds the item being
				  // scanned now.
				  ltxSortSessionLocation.setItemsInLocation(1);
				  pdLTXSortSessionLocation.create(ltxSortSessionLocation);
			  }
		  }
	  }
	  
	  // Depends on one of the two branches above having set both client and
	  // ltxSortSessionLocation. If no session location exists and no station location or client is
	  // found, both stay null and this line throws.
	  LTXSortSessionLocContents ltxSortSessionLocContents = pwbService.makeLTXSortSessionLocContents(client, ltxSortSessionLocation.getID(), client.getCustomer().getName());
	  
	  long ltxSortSessionLocContentsID = -1;
	  // When the lookup fails, the error is only logged and the ID stays -1. That value makes the
	  // code below create a new contents record instead of updating one.
	  try {
		  ltxSortSessionLocContentsID = HelperService.getIDByCode("LTXSORTSESSIONLOCCONTENTS",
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
	  
	  if (ltxSortSessionLocContentsID != -1){
		  ltxSortSessionLocContents.setID(ltxSortSessionLocContentsID);		  
		  pdLTXSortSessionLocContents.loadInfo(ltxSortSessionLocContents);		  
	  }
	  ClientDeliveryNote cdn = null;
	  
	  // A delivery note is created only when a client was resolved and the client has no contents
	  // record for this location yet, or has one without a delivery note. An existing note is
	  // reused, so repeated scans of the same client do not create duplicates.
	  if (client != null &&	//is there a client found?
		  (ltxSortSessionLocContentsID ==  -1			//we found no LTXSORTSESSIONLOCCONTENTS for the record 
			  ||			//	OR
			(ltxSortSessionLocContentsID != -1 && ltxSortSessionLocContents.getClientDeliveryNote() == null)		  //we found a record but there is no CDN attached 
		  )														
		 ){
		  Customer customer = client.getCustomer();
		  pdCustomer.loadInfo(customer);
		  // The customer, delivery days and residential settings are loaded before the delivery
		  // note is built from the client. They are set on the client's own customer object.
		  customer.setPwbDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 5));
		  customer.setCustomerResidentialSettings(new CustomerResidentialSettings(customer.getID()));
		  pdCustomerResidentialSettings.loadInfo(customer.getCustomerResidentialSettings());		  
		  
		  
		  Batch batch = new Batch(batchID);
		  pdBatch.loadInfo(batch);
		  double numberOfKgs = 0.00;
		  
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
		  
		  // Box number is row*10 + position. Example: row 3, position 4 gives box 34. It comes
		  // from the station location when a new session location was made in this call. Otherwise
		  // it comes from the session location's row and position codes, each falling back to 1 if
		  // they are not numeric, so box 11 is the default.
		  cdn.setBoxNumber(ABSNumberUtils.toInt((ltxSortingStationLocation != null ? ltxSortingStationLocation.getRow()*10 + ltxSortingStationLocation.getPosition() : ABSNumberUtils.toInt(ltxSortSessionLocation.getRowCode(),1)*10 + ABSNumberUtils.toInt(ltxSortSessionLocation.getPositionCode(),1)), 0));
		  cdn.setRoomNumber(ltxSortSessionLocContents.getRoom());
		  
		  pdClientDeliveryNote.create(cdn);
		  
		  ltxSortSessionLocContents.setClientDeliveryNote(cdn);
		  ltxSortSessionLocContents.setCustomerName(customer.getName());
		  
		  if (ltxSortSessionLocContentsID == -1){
			  pdLTXSortSessionLocContents.create(ltxSortSessionLocContents);			  
		  }
		  else{
			  pdLTXSortSessionLocContents.store(ltxSortSessionLocContents);
		  }
	  }

	  if (uri != null) {
	  	  // A URI with a real ID is an existing item and goes through the outscan procedure. An
	  	  // item built during the scan carries an ID of -1 or lower and falls to the next branch.
	  	  if (uri.getID() > -1) { //OUTSCAN
	  		  pwbProcedures = (PWBProcedures) Main.getBean(PWBProcedures.class);
	  		  pwbProcedures.processURIForOUTSCAN(uri.getID(),
			  							         batchID,
			  							         true,
			  							         null,
			  							         false,
			  							         false,
			  							         scanProcedures.getShowFlagsPerDialog(20),
			  							         false);
		  }
	  	  else if (uri instanceof UniqueResidentialItemProduct){ //this is a new residentialitem (created on-the-fly)
	  		  ClientDeliveryNoteLine cdnl = null;
	  		  UniqueResidentialItemProduct urip = (UniqueResidentialItemProduct)uri;
	  	  	  // Uses the note created in this call if there is one; otherwise it uses the note
	  	  	  // already attached to the contents record. The matching line is looked up by
	  	  	  // product, size and finishing method, so each combination gets one line per note
	  	  	  // whose count is increased.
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
     // Every note is first moved up by 10000 so the renumbering pass below cannot collide with a
     // sequence number still held by another note. This assumes existing numbers stay below 10000;
     // larger values could still overlap.
     pdClientDeliveryNote.updateColumn("CLIENTDELIVERYNOTE", "CLIENTDELIVERYNOTE_ID" , cdn.getID() , "SEQUENCENUMBER" , cdn.getSequenceNumber()+10000, 2);
    }
   }
   // Second pass: numbers the notes 1, 2, 3... in the order returned by getCollectionForSort. For
   // example, three notes get 1, 2 and 3, whatever their old values were.
   int sequencenumber = 0;
   if (notes != null)
   {
    Iterator it = notes.iterator();
    while (it.hasNext())
    {
     ClientDeliveryNote cdn = (ClientDeliveryNote)it.next();
     sequencenumber++;
     pdClientDeliveryNote.updateColumn("CLIENTDELIVERYNOTE", "CLIENTDELIVERYNOTE_ID" , cdn.getID() , "SEQUENCENUMBER" , (sequencenumber), 2);
    }
   }
  }


  @AbsTransactional(doCommit=true)
  public void cancelSortDeviceScan(long uriID) throws ServerArchipelException{
	  PWBProcedures pwbProcedures = (PWBProcedures) Main.getBean(PWBProcedures.class);		  
	  pwbProcedures.cancelSortDeviceScan(uriID);
  }
  
  public DTOSortBatchQuantities getQuantitiesForSortDeviceScan(long ltxSortingStationID, long customerID, long workStationID) throws ServerArchipelException{
	  return pdClient.getQuantitiesForSortDeviceScan(ltxSortingStationID, customerID, workStationID);
  }
  
  @AbsTransactional(doCommit=true)
  public void releaseUnusedForSortDeviceScan(long ltxSortSessionID) throws ServerArchipelException{
	  pdLTXSortSessionLocation.releaseUnusedForSortDeviceScan(ltxSortSessionID);
  }

}
