package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.ClientDeliveryNoteLineScan;
import obvatia.bl.pwb.ClientDeliveryNoteProcessing;
import obvatia.bl.pwb.ClientLink;
import obvatia.bl.pwb.ResidentialItemScan;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.bl.pwb.UniqueResidentialItemFlag;
import obvatia.bl.pwb.UniqueResidentialItemProduct;
import obvatia.bl.scan.TransactionType;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDTemporaryDeliveryStop;
import obvatia.dal.delivery.PDDeliveryHistory;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.garment.PDGarmentSalesHistory;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteLine;
import obvatia.dal.pwb.PDClientDeliveryNoteLineScan;
import obvatia.dal.pwb.PDResidentialItemScan;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItemFlag;
import obvatia.dal.pwb.PDUniqueResidentialItemProduct;
import obvatia.dto.DTONumber;
import obvatia.dto.delivery.DTOLinenSmoothenerQuantities;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Service
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

	private PDPackingNote pdPackingNote;
	private PDPackingNoteLine pdPackingNoteLine;
	private PDDeliveryVariations pdDeliveryVariations;
	private PDDeliveryHistory pdDeliveryHistory;
	
	private PDCustomer pdCustomer;
	
	private PDStop pdStop;
	private PDRouteControl pdRouteControl;
	
	private PDProductListPerCustomer pdProductListPerCustomer;
	
	private PDPackingNoteContainer pdPackingNoteContainer;
	
	private PDWorkOrder pdWorkOrder;
	
	//PWB
	private PDClientDeliveryNoteLineScan pdClientDeliveryNoteLineScan;
	private PDUniqueResidentialItem pdUniqueResidentialItem;
	private PDResidentialItemScan pdResidentialItemScan;
	private PDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
	private PDUniqueResidentialItemFlag pdUniqueResidentialItemFlag;
	private PDClientDeliveryNote pdClientDeliveryNote;
	private PDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	
	private PDGarmentSalesHistory pdGarmentSalesHistory;
	
	private PDTemporaryDeliveryStop pdTemporaryDeliveryStop;
	
	/**
	 * <p>Moves CDN to different client. All RIs inside this CDN will be moved to the specified client
	 * and an option to put a flag on those RIs is available.
	 * 
	 * @param clientDeliveryNote
	 * @param toClientID
	 * @param flagID could be -1 if flag is not used
	 * @param workstationCode
	 * @throws ServerArchipelException
	 */

	@AbsTransactional(doCommit = true)
	public void moveClientDeliveryNote(ClientDeliveryNote clientDeliveryNote, long toClientID, long flagID, String workstationCode) throws ServerArchipelException{
		Timestamp today;
		Date curretDate;
		// Both the scan timestamp and the moved date are taken once, so every scan and history
		// written by this call carries the same moment.
		today = Timestamp.valueOf(LocalDateTime.now());
		curretDate = Date.valueOf(LocalDate.now());
		
		SelectionCriteria sc = new SelectionCriteria();
		// Loads every line scan belonging to this CDN; each one yields a residential item to move.
		sc.addCondition("FILTER_FOR_CLIENT_DELIVERY_NOTE", 1, clientDeliveryNote.getID(), 9);
		ArrayList scans = pdClientDeliveryNoteLineScan.getCollection(sc);
		Client fromClient = null;
		if(scans != null) {
		    Iterator scanIterator = scans.iterator();
			while(scanIterator.hasNext()) {

				ClientDeliveryNoteLineScan cdnls = (ClientDeliveryNoteLineScan)scanIterator.next();
				UniqueResidentialItem uri = cdnls.getUniqueResidentialItem();
				pdUniqueResidentialItem.loadInfo(uri);
				// Overwritten on each pass, so the source client ends up as that of the last
				// scanned item.
				fromClient = uri.getClient();
				
				uri.setClient(new Client(toClientID));
				pdUniqueResidentialItem.store(uri);
				
				//scan of this RI
                ResidentialItemScan ris = new ResidentialItemScan();
                ris.setScanTimestamp(today);
                ris.setUniqueResidentialItem(uri);
                
                ris.setBusinessUnit(uri.getBusinessunit());
                ris.setPrimaryID(uri.getPrimaryid());
                ris.setCustomer(clientDeliveryNote.getCustomer());
                
                ris.setClient(new Client(toClientID));
                ris.setDepartmentRoom(ris.getDepartmentRoom());
                UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(uri.getID());
                // An item without a product record is still moved; the scan then gets whatever
                // product, size and finishing method the empty object holds.
                try {
				    pdUniqueResidentialItemProduct.loadInfo(urip);
				}
				catch(NoDataFoundException e) {
				}
                ris.setProduct(urip.getProduct());
                ris.setSizeDefinition(urip.getSizeDefinition());
                ris.setFinishingMethod(urip.getFinishingMethod());
                
                ris.setStatus(uri.getStatus());
                ris.setStay(uri.getStay());
                ris.setScanStation(workstationCode);
                ris.setRoute(clientDeliveryNote.getRoute());
                ris.setYear(ABSDateUtils.getYearNumber(today));
                ris.setWeek(ABSDateUtils.getWeekNumber(today));
                ris.setDayNo(ABSDateUtils.getABSDayOfWeek(today));
                
                ris.setEmployeeNumber(0L);
                // Every scan written here uses transaction type 83 and employee number 0.
                ris.setTransactionType(new TransactionType(83L));
                ris.setBatch(clientDeliveryNote.getBatch());
                // The batch number is null when the note has no batch.
                ris.setBatchNumber(clientDeliveryNote.getBatch() != null ? clientDeliveryNote.getBatch().getBatchNumber() : null);
                ris.setClientDeliveryNoteNumber(clientDeliveryNote.getNoteNumber());
                
                ClientDeliveryNoteLine cdl;
                // The outscan line is taken only when it belongs to this same CDN; otherwise the
                // scan is attributed to the inscan line. A copy is stored on the scan so the scan
                // record does not share the line object.
                if( cdnls.getOutscanClientDeliveryNoteLine() != null && cdnls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().getID() == clientDeliveryNote.getID() ) {
                	cdl = (ClientDeliveryNoteLine)cdnls.getOutscanClientDeliveryNoteLine().makeCopy();
                }
                else {
                	cdl = (ClientDeliveryNoteLine)cdnls.getInscanClientDeliveryNoteLine().makeCopy();
                }
                ris.setClientDeliveryNoteLine(cdl);
                
				pdResidentialItemScan.create(ris);
				
				//if flag is defined then put it on residential item
				if(flagID > -1) {
					
					UniqueResidentialItemFlag urif = new UniqueResidentialItemFlag(flagID);
					urif.setStartDate(Date.valueOf(LocalDate.now()));
					urif.setFreeText(null);
					urif.setDbFlag('I');
					
					@SuppressWarnings({ "rawtypes", "unchecked" })
					ArrayList list = new ArrayList();
					list.add(urif);
					// A failed flag is only logged, so the move and its scan still go through.
					try {
					    pdUniqueResidentialItemFlag.storeAll(uri.getID(), list);
					}
					catch(Exception ex) {
						ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot put flag on moved residential item !");
					}
				}
			}
			// When the CDN has no scans, or the loop never set a client, the current client of the
			// note is treated as the source client for the rules below.
			if(fromClient == null) {
				fromClient = clientDeliveryNote.getClient();
			}
			
			//If 'fromClient' is of type 1 and the CDN has no invoice line, check if any of its lines is linked to an invoice line
			boolean exists = false;
			// A type 1 source client with no invoice line on the note can still be blocked by any
			// single line linked to an invoice line; the loop stops at the first one found.
			if(fromClient.getClientType() == 1
				&& clientDeliveryNote.getInvoiceLine() == null) {
				
				ArrayList<ClientDeliveryNoteLine> cdlList = pdClientDeliveryNoteLine.loadAll(clientDeliveryNote.getID(), false);
				for (ClientDeliveryNoteLine cdl: cdlList) {
					if( cdl.getInvoiceLine() != null ) {
						exists = true;
						break;
					}
				}
			}
			
			String clientName = "";
			// If the name lookup fails the error is handled and the name stays empty; it is only
			// used when the note already has a name.
			try {
				Object obj = HelperService.getObjectByCode("CLIENT","NAME", 1, new String[]{"CLIENT_ID"}, new Long[]{toClientID});
				clientName = obj.toString();
			}
			catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
			
			//if 'fromClient' is not of type 1 and CDN is open, then just move CDN to new client
			if(fromClient.getClientType() != 1 &&  clientDeliveryNote.getClosingDate() == null) {
				clientDeliveryNote.setMovedFromClient(new ClientLink(clientDeliveryNote.getClient().getID()));
				// Only a note that already has a name is renamed after the target client.
				if(clientDeliveryNote.getName() != null)
					clientDeliveryNote.setName(clientName);
				clientDeliveryNote.setClient(new Client(toClientID));
				clientDeliveryNote.setMovedDate(curretDate);
				pdClientDeliveryNote.store(clientDeliveryNote);
			} 
			else if(fromClient.getClientType() == 1 && clientDeliveryNote.getInvoiceLine() == null && !exists) {
				
				// For a closed note, histories are first written against the old client (last
				// argument true) before the client is changed, then written again for the new
				// client after the store (last argument false). The store must stay between the
				// two passes so each pass sees the right client.
				if(clientDeliveryNote.getClosingDate() != null) {
					ClientDeliveryNoteProcessing cdnp = (ClientDeliveryNoteProcessing)Main.getBean(ClientDeliveryNoteProcessing.class);
				    long idCust = clientDeliveryNote.getCustomer().getID();
					DistributionPoint dp = pdClientDeliveryNote.getDistributionPoint(clientDeliveryNote.getID());
				    long idDept = dp.getDepartment().getID();
					long idDP = dp.getID();
					
					ClientDeliveryNoteLine cdnl;
					List lines = pdClientDeliveryNoteLine.loadAll(clientDeliveryNote.getID());
					//create histories before moving to another client
					if(lines != null && !lines.isEmpty()) {
						pdCustomer.loadInfo(clientDeliveryNote.getCustomer());
						Iterator lineIterator = lines.iterator();
						while(lineIterator.hasNext()) {
							cdnl = (ClientDeliveryNoteLine)lineIterator.next();
							cdnp.createDeliveryHistory(clientDeliveryNote, null, clientDeliveryNote.getBatch(), cdnl, idCust, idDept, idDP,ABSDateUtils.fromTimestampToDate(today), true);
						}
					}
					cdnp.createWeighigHistory(clientDeliveryNote, clientDeliveryNote.getBatch(), idCust, idDept, idDP );
				}
				
				clientDeliveryNote.setMovedFromClient(new ClientLink(clientDeliveryNote.getClient().getID()));
				if(clientDeliveryNote.getName() != null)
					clientDeliveryNote.setName(clientName);
				clientDeliveryNote.setClient(new Client(toClientID));
				clientDeliveryNote.setMovedDate(curretDate);
				pdClientDeliveryNote.store(clientDeliveryNote);

				
				//now create histories on new client
				if(clientDeliveryNote.getClosingDate() != null) {
					ClientDeliveryNoteProcessing cdnp = (ClientDeliveryNoteProcessing)Main.getBean(ClientDeliveryNoteProcessing.class);
				    long idCust = clientDeliveryNote.getCustomer().getID();
					DistributionPoint dp = pdClientDeliveryNote.getDistributionPoint(clientDeliveryNote.getID());
				    long idDept = dp.getDepartment().getID();
					long idDP = dp.getID();

					ClientDeliveryNoteLine cdnl;
					List lines = pdClientDeliveryNoteLine.loadAll(clientDeliveryNote.getID());
					if(lines != null && !lines.isEmpty()) {
						pdCustomer.loadInfo(clientDeliveryNote.getCustomer());
						Iterator lineIterator = lines.iterator();
						while(lineIterator.hasNext()) {
							cdnl = (ClientDeliveryNoteLine)lineIterator.next();
							cdnp.createDeliveryHistory(clientDeliveryNote, null, clientDeliveryNote.getBatch(), cdnl, idCust, idDept, idDP,ABSDateUtils.fromTimestampToDate(today), false);
						}
					}
					cdnp.createWeighigHistory(clientDeliveryNote, clientDeliveryNote.getBatch(), idCust, idDept, idDP );
				}
			}
			else {
				clientDeliveryNote.setMovedDate(curretDate);
				pdClientDeliveryNote.store(clientDeliveryNote);
			}
		}
	}

	public boolean isNegativeDeliveryVariationLinkedToPN(long packingNoteID) throws ServerArchipelException {
		return pdDeliveryVariations.isNegativeDeliveryVariationLinkedToPN(packingNoteID);
	}

	@AbsTransactional(doCommit = true)
	public void updateRouteControlWorkstationLock(long rcID, boolean unlock) throws ServerArchipelException {
		pdRouteControl.updateRouteControlWorkstationLock(rcID, unlock);
	}
	
	/**
	 * <p>Returns CDNs not assigned to the given route control.
	 * 
	 * @param rc - RouteControl to which not assigned CDNs are searched for
	 * @return ArrayList<ClientDeliveryNote>
	 */
	public ArrayList<ClientDeliveryNote> getNotAssignedCDNs(RouteControl rc) throws ServerArchipelException {
		return this.pdClientDeliveryNote.getNotAssignedCDNs(rc);
	}

	@AbsTransactional(doCommit = true)
	public void assignClientDeliveryNotesToRC(RouteControl rc, List<ClientDeliveryNote> allCDNs) throws ServerArchipelException {
		// Each CDN is linked to the route control together with the stop found for it on that
		// route control.
		Iterator<ClientDeliveryNote> it = allCDNs.iterator();
		ClientDeliveryNote cdn;
		Stop stop;
		while (it.hasNext()) {
			cdn = it.next();
			stop = pdStop.getStopForCDN(rc, cdn);
			pdClientDeliveryNote.linkCNDToRC(rc, cdn, stop);
		}
	}

	public boolean existsGarmentSalesHistory(long woId) throws ServerArchipelException {
		return pdGarmentSalesHistory.existsGarmentSalesHistory(woId);
	}
	
	public boolean existsPLPCWithDeeSchemeDelivery(long customerID, long deliverySchemeID) throws ServerArchipelException {
		return pdProductListPerCustomer.existsPLPCWithDeeSchemeDelivery(customerID, deliverySchemeID);
	}
	
	@AbsTransactional(doCommit = true)
	public POUpdateInfo updateWorkOrderInvoiceBusinessUnit(long invoiceBusinessUnitID, long woID) throws ServerArchipelException {
		pdWorkOrder.updateWorkOrderInvoiceBusinessUnit(invoiceBusinessUnitID, woID);
		return pdWorkOrder.getPOUpdateInfo(woID);
	}
	/**
	 * <p> Checks whether delivery history exists for the given finishing method.
	 * @param finMethodID
	 * @return
	 * @throws ServerArchipelException
	 */
	public boolean existsDHForFinMethod(long finMethodID) throws ServerArchipelException {
		return pdDeliveryHistory.existsDHForFinMethod(finMethodID);
	}
	
	public ArrayList<PackingNote> getAllLinkedNotes(long noteID) throws ServerArchipelException {
        return pdPackingNote.getAllLinkedNotes(noteID);
    }


	/**
	 * <p> Call to server "end processing" workflow for customer delivery notes.
	 * @param packingNote
	 * @param plant 
	 * @param correctionTicket True if correction ticket is selected 
	 * @param onSiteInventory True if processed inventory transaction is selected 
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public void processCustomerDeliveryNote(PackingNote packingNote, Plant plant, boolean correctionTicket, boolean onSiteInventory) throws ServerArchipelException {
		this.deliveryService.processCustomerDeliveryNote(packingNote, plant, correctionTicket, onSiteInventory);
	}
	
	public List getAllPackingNoteContainers(long packingnoteID) throws ServerArchipelException {
		return pdPackingNoteContainer.loadAll(packingnoteID);
	}


	/**
	 * <p>Returns the PackingNote referenced in DeliveryVariations for the given keys.
	 * 
	 * @param distributionPointID
	 * @param productID
	 * @param sizeDefinitionID
	 * @param finishingMethodID
	 * @param deliveryDate
	 * @param processed
	 * @return PackingNote loaded by the found ID.
	 */
	public PackingNote getPackingNoteFromDeliveryVariations(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, long deliveryDate, String processed) throws ServerArchipelException{
		// Field names and values are matched by position, so both arrays must keep the same order
		// and length of six.
		String[] fields = {"DISTRIBUTIONPOINT_ID", "PRODUCT_ID", "SIZEDEFINITION_ID", "FINISHINGMETHOD_ID", "DELIVERYDATE", "PROCESSED" };
		Object[]  values = {distributionPointID, productID, sizeDefinitionID, finishingMethodID, ABSDateUtils.fromLongToDate(deliveryDate), processed};
		PackingNote packingNote = new PackingNote();
		long id = -1;
		// The packing note ID is read from the delivery variation row matching all six keys.
		id = HelperService.getIDByCode("DELIVERYVARIATIONS", "PACKINGNOTE_ID", 6, fields, values);
		
		packingNote.setID(id);
		pdPackingNote.load(packingNote);
		
		return packingNote;
	}
	
	/**
	 * <p>Returns pre packing notes for the linen smoothener matching the selection criteria.
	 * 
	 * @param sc - Selection criteria
	 * @return Collection of packing notes
	 * @throws ServerArchipelException
	 */
	public ArrayList<DTOPackingNote> getPrePackingNotesForLinenSmoothener(SelectionCriteria sc) throws ServerArchipelException {
		return pdPackingNote.getPrePackingNotesForLinenSmoothener(sc);
	}
	
	/**
	 * This method retrieves reduce quantities for passed packing notes
	 * 
	 * @param packingNotesIDs
	 * @param sc
	 * @return collection of reduce quantities 
	 */
	public ArrayList<DTOLinenSmoothenerQuantities> getReduceQuantitiesForLinenSmoothener( ArrayList<Long> packingNotesIDs, SelectionCriteria sc) throws ServerArchipelException {
		return pdPackingNote.getReduceQuantitiesForLinenSmoothener(packingNotesIDs,sc);
	}


	public long processSendIncidentalInventory(long fromCustomerNo, long toCustomerNo, Employee emailReceiver, int sortOrder, boolean exportToFolder) throws ServerArchipelException {
		// Stays -1 if no log job object is created; that value is still passed on and returned.
		long absLogProcessJobID = -1;
		LogProcessJob logProcessJob = (LogProcessJob)Main.getBean(LogProcessJob.class);
		ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("SendIncidentalInventory");
		AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
		if (absLogProcessJob != null) {  
			absLogProcessJobID = absLogProcessJob.getID();
		}
		// SQL errors are passed to the server exception handler; the log job ID is returned either
		// way.
		try {
			pdPackingNoteLine.sendIncidentalInventory(fromCustomerNo, toCustomerNo, emailReceiver.getID(), sortOrder, absLogProcessJobID, exportToFolder);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} 
		return absLogProcessJobID;
	}
	
	@AbsTransactional(doCommit = true)
	public List<Long> reduceQuantitiesForLinenSmoothener(CallbackObject callback, List<Long> packingNotesIDs,
			List<DTOLinenSmoothenerQuantities> enteredQuantities, String dialogCode) throws ServerArchipelException {
		LinenSmoothenerProcessing linenSmoothener = (LinenSmoothenerProcessing)Main.getBean(LinenSmoothenerProcessing.class);
		return linenSmoothener.reduceQuantitiesForLinenSmoothener(callback, packingNotesIDs, enteredQuantities, dialogCode);
	}

	@AbsTransactional(doCommit = true)
	public void processPackingNotesForLinenSmoothener(List<Long> packingNotesIDs) throws ServerArchipelException {
		// Copy of the given IDs so bulk note IDs can be added without changing the caller's list.
		ArrayList<Long> pnIDs = new ArrayList<>();
		pnIDs.addAll(packingNotesIDs);
		
		pdPackingNote.updatePrePackingNotes(packingNotesIDs);
		List<DTONumber> bulkNotes = pdPackingNote.getBulkPackingNotes(packingNotesIDs);
		// Bulk notes linked to the given notes get the same pre packing note update, and their IDs
		// join the list used to refresh packing status.
		if( !bulkNotes.isEmpty() ) {
			//update all packing notes if there are bulk packing notes
			ArrayList<Long> bulkNotesIDs = new ArrayList<>(bulkNotes.size());
			for(DTONumber bulkPN: bulkNotes) {
				bulkNotesIDs.add(bulkPN.getID());
			}
			pdPackingNote.updatePrePackingNotes(bulkNotesIDs);
			pnIDs.addAll(bulkNotesIDs);
		}
		// Packing status is refreshed for the original notes plus any bulk notes found above.
		pdRouteControl.updatePackingStatusAfterPNReduce(pnIDs);
	}
	
	public long processReceiveIncidentalInventory(String fileContents, long customerID, long lInventoryDate, int factor, int testRun) throws ServerArchipelException {
		long absLogProcessJobID = -1;
		// The inventory date arrives as a long and is converted once before use.
		Date inventoryDate = ABSDateUtils.fromLongToDate(lInventoryDate);
		LogProcessJob logProcessJob = (LogProcessJob)Main.getBean(LogProcessJob.class);
		ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("ReceiveIncidentalInventory");
		AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
		if (absLogProcessJob != null) {  
			absLogProcessJobID = absLogProcessJob.getID();
		}
		// The import runs under the current session's business unit and is tied to the log job ID,
		// which may be -1.
		pdTemporaryDeliveryStop.processReceiveIncidentalInventory(fileContents, customerID, inventoryDate, factor, testRun, absLogProcessJobID, this.getSession().getCurrentBusinessUnit().getID());
		return absLogProcessJobID;
	}

	public List<Long> getChildNotesForBulkPackingNotes(List<Long> bulkNotesForSelectedRows) throws ServerArchipelException {
		return pdPackingNote.getChildNotesForBulkPackingNotes(bulkNotesForSelectedRows);
	}

	@AbsTransactional(doCommit = true)
	public PackingNote createBulkPakingNoteForOutscanMultiReadShipment(List<PackingNote> selectedNotes) throws ServerArchipelException {
		return this.deliveryService.createBulkPackingNoteForMultiReadOutscanShipment(selectedNotes);
	}

	@AbsTransactional(doCommit = true)
	public void processPackingNotesLinkedToBulkDeliveryNote(PackingNote bulkPackingNote, boolean copyContainer) throws ServerArchipelException {
		this.deliveryService.processPackingNotesLinkedToBulkDeliveryNote(bulkPackingNote, copyContainer);
	}

	@AbsTransactional(doCommit = true)
	public void refreshLinesOnBulkPackingNote(PackingNote bulkPackingNote, List<PackingNote> linkedNotes) throws ServerArchipelException {
		this.deliveryService.refreshLinesOnBulkPackingNote(bulkPackingNote, linkedNotes);
	}

}
