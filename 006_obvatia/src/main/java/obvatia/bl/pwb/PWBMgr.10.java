package obvatia.bl.pwb;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.scan.ResidentialRepair;
import obvatia.bl.scan.ScanProcedures;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.product.PDProductFinishingMethod;
import obvatia.dal.pwb.PDBatch;
import obvatia.dal.pwb.PDBatchFinishingMethod;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteSpecCharge;
import obvatia.dal.pwb.PDClientFinishingMethod;
import obvatia.dal.pwb.PDClientInvoiceCategory;
import obvatia.dal.pwb.PDClientInvoiceCategoryCharge;
import obvatia.dal.pwb.PDClientProdFinishingMethod;
import obvatia.dal.pwb.PDClientRentAdjustment;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dal.pwb.PDReserveBoxesInBatch;
import obvatia.dal.pwb.PDResidentialItemScan;
import obvatia.dal.pwb.PDResidentialRent;
import obvatia.dal.pwb.PDSortingCabinetBox;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItemFlag;
import obvatia.dal.scan.PDResidentialRepair;
import obvatia.dto.pwb.DTOCustomerSpecialScansOnBatch;
import obvatia.dto.pwb.DTODelayedBatch;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@SuppressWarnings("unchecked")
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class PWBMgr extends GenericManager implements IPWBMgr   {

	private PDClient pdClient;
	
	private PDUniqueResidentialItem pdUniqueResidentialItem;

	private PDCustomerResidentialSettings pdCustomerResidentialSettings;

	private PDClientFinishingMethod pdClientFinishingMethod;

	private PDCustomer pdCustomer;
	
	private PDResidentialItemScan pdResidentialItemScan;
	
	private PDUniqueResidentialItemFlag pdUniqueResidentialItemFlag;
	
	private PDClientDeliveryNote pdClientDeliveryNote;
	
	private PDBatch pdBatch;
	
	private PDClientInvoiceCategory pdClientInvoiceCategory;
	
	private PDClientInvoiceCategoryCharge pdClientInvoiceCategoryCharge;
	
	private PDClientDeliveryNoteSpecCharge pdClientDeliveryNoteSpecCharge;
	
	private PDProductListPerCustomer pdProductListPerCustomer;
	
	private PDResidentialRent pdResidentialRent;
	
	private PDClientRentAdjustment pdClientRentAdjustment;
	
	private PDReserveBoxesInBatch pdReserveBoxesInBatch;
	
	private PDClientProdFinishingMethod pdClientProdFinishingMethod;
	
	private PDProductFinishingMethod pdProductFinishingMethod;
	
	private PDSortingCabinetBox pdSortingCabinetBox;
	private PDBatchFinishingMethod pdBatchFinishingMethod;
	private PDResidentialRepair pdResidentialRepair;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	@Override
	public int getNumberOfReservedBoxesPerBatch(long batchID, int screenSource) throws ServerArchipelException {
		 int noBoxes=0;
		 // screen source 0: batch closing
		 if(screenSource == 0)
		 {
			 // On batch closing the total is the delivery notes that have no reservation plus the
			 // reserved boxes, so a batch with 3 unreserved notes and 5 reserved boxes gives 8.
			 noBoxes = pdReserveBoxesInBatch.getNumberOfCDNsInBatchWithoutReservations(batchID)+pdReserveBoxesInBatch.getNumberOfReservedBoxesPerBatch(batchID);
		 }
		 else
		 {
			 // The -1 is passed through unchanged as the second argument of the delivery-note
			 // count.
			 noBoxes = pdClientDeliveryNote.getNumberOfClientDelNotesInBatch(batchID, -1);
		 }
		 return noBoxes;
	}

	@Override
	public boolean existsResidentialSpecialScansForBatch(long batchID) throws ServerArchipelException {
		return pdUniqueResidentialItem.existsResidentialSpecialScansForBatch(batchID);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void createClientDeliveryNotesForSpecialScans(long batchID, ArrayList<DTOCustomerSpecialScansOnBatch> dtoToProcess) throws ServerArchipelException
	{
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		Batch batch = new Batch(batchID);
		// The batch info is loaded once, before the loop, because every note created below belongs
		// to this same batch.
		pdBatch.loadInfo(batch);
		
		for(DTOCustomerSpecialScansOnBatch dtoCustomerSpecialScansOnBatch: dtoToProcess)
		{
			if(dtoCustomerSpecialScansOnBatch.getNeededBoxes()>0)
			{
				// create the client delivery notes
				Customer customer = new Customer(dtoCustomerSpecialScansOnBatch.getID());
				pdCustomer.loadInfo(customer);
				// Delivery days and residential settings are loaded onto the customer before any
				// note is built, since the presort flag passed to createClientDeliveryNote comes
				// from these settings.
				customer.setPwbDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 5));
				customer.setCustomerResidentialSettings(new CustomerResidentialSettings(customer.getID()));
				pdCustomerResidentialSettings.loadInfo(customer.getCustomerResidentialSettings());
				
				for(Long clientID: dtoCustomerSpecialScansOnBatch.getClientsSpecialScans())
				{
					Client client = pdClient.getClientByID(clientID);
					// The client is linked to the customer loaded above, so the note is built with
					// the customer's delivery days and settings.
					client.setCustomer(customer);
					// The note is created with type 4 for the current business unit; most of the
					// optional references are passed as null.
					ClientDeliveryNote cdn = pwbProcedures.createClientDeliveryNote(batch, client, null, null, null, null, 0, 0, 0, null, null, null, 4,customer.getCustomerResidentialSettings().isPresortCustomer(), 
							false, false, getSession().getCurrentBusinessUnit(), false);
					// Box number 0 is set on each note before it is stored.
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
		
		int ssMissingProductsClientMove = systemSettingsAndModulesMgr.getIntSettingValue("MISSINGPRODUCTSCLIENTMOVE");
		if(ssMissingProductsClientMove == 0)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		ABSResourceBundle res = getResourceBundle("PWB_Res");
		// A client carrying the destination customer is built so each product is checked against
		// where the client is moving to, not where it is now.
		Client cr = new Client(clientID);
		Customer cu = new Customer(destinationCustomerID, destinationCustomerNumber);
		cr.setCustomer(cu);
		
		// The list can hold CustomerProdSizeFM or UniqueResidentialItemProduct entries; any other
		// type is ignored, and so is an entry that has no product.
		for(Object obj: products)
		{
			UniqueResidentialItemProduct urip = null;
			if(obj instanceof CustomerProdSizeFM)
			{
				// Copies product, size and finishing method into a UniqueResidentialItemProduct so
				// that both input types go through the same validation.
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
					// The setting value is passed through and the messages are appended to sb.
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
		// The finishing-method filter is preferred; the product-finishing-method result is
		// returned only when the first result is 0 or less.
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
	 * Each call gets ScanProcedures from Main.getBean and initializes it with null before the
	 * flags for dialog 20 are read.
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
    	
    	// Builds a flag object holding only the flag ID and the item ID, and hands it to the
    	// remove call.
    	UniqueResidentialItemFlag urif = new UniqueResidentialItemFlag(flagID);
    	urif.setUniqueResidentialItemID(uniqueResidentialItemID);
        pdUniqueResidentialItemFlag.remove(urif);
    }
    
    @Override
	public Integer getBoxNumber(long workstationID, long customerID) throws ServerArchipelException {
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
		// Stays -1 when no log job is created or when the creation returns null; that value is
		// passed on to the service unchanged.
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

	@Override
	@AbsTransactional(doCommit = false)
	public void ragInBatchResidentialTestRun(CallbackObject progress, RagInBatchResidentialSelectionDTO dto) throws ServerArchipelException {
		RagInBatchResidentialService ragInBatchService = Main.getBean(RagInBatchResidentialService.class);
		// Test run: the transaction does not commit, and -1 is passed for both the log destination
		// and the log job ID, so no log job is created here.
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
		// The cast assumes getClient returns a Client for this ID. The client's customer must be
		// set already, because its ID is used to reload the full customer info.
		Client client = (Client) getClient(id);
		
		client.setCustomer(customerService.getCustomerInfo(client.getCustomer().getID(), true));
		
		return client;
	}

	@Override
	public boolean isAnotherClientActive(long clientID, long departmentID, long departmentRoomID, int clientType) throws ServerArchipelException {

		return pdClient.isAnotherClientActive(clientID, departmentID, departmentRoomID, clientType);
	}
	
}
