package obvatia.bl.pwb;
import obvatia.bl.MethodObject;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.FlagOptions;
import obvatia.bl.product.Color;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.bl.scan.ScanFlag;
import obvatia.bl.scan.ScanFlagVO;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.garment.PDStay;
import obvatia.dal.product.PDProduct;
import obvatia.dal.pwb.PDBatch;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteLine;
import obvatia.dal.pwb.PDClientDeliveryNoteLineScan;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dal.pwb.PDResidentialItemScan;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItemFlag;
import obvatia.dal.pwb.PDUniqueResidentialItemProduct;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.MyFlagComparator;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value="prototype")
public class PWBProcedures implements IPWBProcedures, MethodObject {
	private Session session = ServerSessionMgr.getCurrentSession();
	
	private PDBatch pdBatch;
	private PDClient pdClient;
	private PDClientDeliveryNote pdClientDeliveryNote;
	private PDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	private PDClientDeliveryNoteLineScan pdClientDeliveryNoteLineScan;
	private PDCustomer pdCustomer;
	private PDCustomerResidentialSettings pdCustomerResidentialSettings;
	private PDProduct pdProduct;
	private PDStay pdStay;
	private PDResidentialItemScan pdResidentialItemScan;
	private PDUniqueResidentialItemFlag pdUniqueResidentialItemFlag;
	private PDUniqueResidentialItem pdUniqueResidentialItem;
	private PDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
	private PDAutomaticFlag pdAutomaticFlag;
	
	private int ssSimulateInscan;

	protected void updateClientDNLScanForOutscan(UniqueResidentialItem uri, ClientDeliveryNote cdn,
			ClientDeliveryNoteLine cdnl, ClientDeliveryNoteLineScan cdnls) throws ServerArchipelException {

		cdnls.setOutscanClientDeliveryNoteLine(cdnl);
		cdnls.setOutscanTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		// Stay numbers 60 and 70 mark the scan as delayed; 40 and 50 below map to delivery
		// exceptions 4 and 2.
		cdnls.setDelayed(uri.getStay().getStayNr() == 60 || uri.getStay().getStayNr() == 70);
		cdnls.setBoxLoad(cdn.getEmptied());
		// exception situation after scanning the garment out
		if (cdnls.getInscanClientDeliveryNoteLine() != null && cdnls.getOutscanClientDeliveryNoteLine() != null
				&& cdnls.getInscanClientDeliveryNoteLine().getID() == cdnls.getOutscanClientDeliveryNoteLine()
						.getID()) {
			cdnls.setDeliveryException(0);
		} else if (uri.getStay().getStayNr() == 40) {
			cdnls.setDeliveryException(4);
		} else if (uri.getStay().getStayNr() == 50) {
			cdnls.setDeliveryException(2);
		} else {
			cdnls.setDeliveryException(0);
		}
		pdClientDeliveryNoteLineScan.store(cdnls);
	}

	protected void updateClientDeliveryNoteLineForOutscan(ClientDeliveryNoteLine cdnl,
			UniqueResidentialItemProduct urip, boolean isSimulateInscan) throws ServerArchipelException {
		cdnl.setQtyScannedOut(cdnl.getQtyScannedOut() + 1);
		// Quantity scanned in is only raised alongside the outscan when simulation is on, the item
		// has the stay returned for (5, 20), and the batch origin is below 4.
		if(isSimulateInscan && urip.getStay().getID() == pdStay.getStayID(5,20)
				&& cdnl.getClientDeliveryNote().getBatch().getOrigin() < 4) {
			cdnl.setQtyScannedIn(cdnl.getQtyScannedIn()+1);
		}
		pdClientDeliveryNoteLine.store(cdnl);
	}

	protected ClientDeliveryNoteLine createClientDeliveryNoteLineForOutscan(ClientDeliveryNote cdn,
			UniqueResidentialItemProduct urip, boolean isSimulateInscan) throws ServerArchipelException {
		ClientDeliveryNoteLine cdnl = new ClientDeliveryNoteLine();
		cdnl.setClientDeliveryNote(cdn);
		// Lines created during outscan are marked with origin 4.
		cdnl.setOrigin(4);
		cdnl.setProduct(urip.getProduct());
		cdnl.setSizeDefinition(urip.getSizeDefinition());
		cdnl.setFinishingMethod(urip.getFinishingMethod());
		if(isSimulateInscan && urip.getStay().getID() == pdStay.getStayID(5, 20)
				&& cdn.getBatch().getOrigin() < 4) {
			cdnl.setQtyScannedIn(1);
		}
		cdnl.setQtyScannedOut(1);
		cdnl.setInvoiceBusinessUnit(
				pdProduct.getInvoiceBusinessUnit(urip.getClient().getCustomer().getID(), urip.getProduct().getID()));
		updateSelfPaymentOnClientDeliveryNoteLine(cdnl, urip.getClient().getCustomer().getID(),
				urip.getClient().getID());
		// The line only gets its ID after the create call, and that ID is what later scans point
		// to.
		cdnl.setID(pdClientDeliveryNoteLine.create(cdnl));
		return cdnl;
	}
	
	protected ClientDeliveryNoteLine createUpdateClientDeliveryNoteLineForOutscan(ClientDeliveryNote cdn, ClientDeliveryNoteLine cdnl,
			UniqueResidentialItemProduct urip) throws ServerArchipelException {
		return createUpdateClientDeliveryNoteLineForOutscan(cdn, cdnl, urip, isSimulateInscan());
	}
	
	private ClientDeliveryNoteLine createUpdateClientDeliveryNoteLineForOutscan(ClientDeliveryNote cdn, ClientDeliveryNoteLine cdnl,
			UniqueResidentialItemProduct urip, boolean isSimulateInscan) throws ServerArchipelException {
		
		// Batch info is loaded first because the outscan update reads the batch origin.
		pdBatch.loadInfo(cdn.getBatch());
		if (cdnl == null) {
			// Reuses the line with the same product, size and finishing method on this note when
			// one exists, so one note never gets two lines for the same combination.
			long cdnlID = pdClientDeliveryNoteLine.getUniqueClientDeliveryNoteLine(cdn.getID(),
					urip.getProduct().getID(), urip.getSizeDefinition().getID(), urip.getFinishingMethod().getID());
			if (cdnlID > 0L) {
				cdnl = new ClientDeliveryNoteLine(cdnlID);
				pdClientDeliveryNoteLine.loadInfo(cdnl);
				cdnl.setClientDeliveryNote(cdn);
				updateClientDeliveryNoteLineForOutscan(cdnl, urip, isSimulateInscan);
			} else {
				cdnl = createClientDeliveryNoteLineForOutscan(cdn, urip, isSimulateInscan);
			}
		} else {
			cdnl.setClientDeliveryNote(cdn);
			updateClientDeliveryNoteLineForOutscan(cdnl, urip, isSimulateInscan);
		}
		return cdnl;
	}

	
	public Client getClientToMove(long uriID, boolean late) throws ServerArchipelException {
		// Tries the product form of the item first and falls back to the plain item when no
		// product data is found.
		UniqueResidentialItem uri = new UniqueResidentialItemProduct(uriID);
		try {
			pdUniqueResidentialItemProduct.loadInfo((UniqueResidentialItemProduct)uri);
		}catch(NoDataFoundException ndfe) {
			uri = new UniqueResidentialItem(uriID);
		}
		pdUniqueResidentialItem.loadInfo(uri);
		
		Client client = pdClient.getClientByID(uri.getClient().getID());
		pdCustomer.loadInfo(client.getCustomer());
		uri.setClient(client);
		
		CustomerResidentialSettings crs = new CustomerResidentialSettings(client.getCustomer().getID());
		pdCustomerResidentialSettings.loadInfo(crs);
		client.getCustomer().setCustomerResidentialSettings(crs);
		// Only when late is false and the resident's deceased date is before today does this
		// return a client; every other path returns null.
		if(!late) {
			pdStay.loadInfo(uri.getStay());
			if((uri.getClient() instanceof ClientResident) &&  
						((ClientResident)uri.getClient()).getDeceseadDate() != null && 
						((ClientResident)uri.getClient()).getDeceseadDate().before(Date.valueOf(LocalDate.now()))){
				ArrayList clients = new ArrayList();
				try{
					
					SelectionCriteria sc = new SelectionCriteria();
					// Looks for clients of the same customer with client type 1 that are active
					// today.
					sc.addCondition("customer", 1, uri.getClient().getCustomer().getID(), 9);
					sc.addCondition("clientType", 1, 1, 9);

					sc.addCondition("dateInactive", 3, Date.valueOf(LocalDate.now()), 9);
					sc.addCondition("dateActive", 6, Date.valueOf(LocalDate.now()), 9);

					clients = pdClient.getCollectionForCombo(sc);
				}
				catch(Exception ex) {
					ExceptionHandler.handle(ex);
				}
				// If the lookup failed or found nothing, a client with ID -1 is returned so
				// callers can tell this apart from null.
				if( !clients.isEmpty()) {
					return (Client) clients.get(0);
				}else {
					return new Client(-1L);
				}
			}
		}
		return null;
	}
	
	void makeResidentialItemScan(UniqueResidentialItem uri, ClientDeliveryNote cdn, ClientDeliveryNoteLine cdnl, Batch batch, long transactionTypeID,
			ArrayList scanFlags) throws ServerArchipelException {
		ResidentialItemScan ris = new ResidentialItemScan();
		ris.setScanTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		ris.setUniqueResidentialItem(uri);
		ris.setBusinessUnit(uri.getBusinessunit());
			ris.setPrimaryID(uri.getPrimaryid());
			ris.setCustomer(uri.getClient().getCustomer());
		
		ris.setClient(uri.getClient());
		if(uri.getClient() instanceof ClientResident) {
			ris.setDepartmentRoom(((ClientResident)uri.getClient()).getDepartmentRoom());
		}
		if(uri instanceof UniqueResidentialItemProduct) {
			UniqueResidentialItemProduct urip = (UniqueResidentialItemProduct)uri;
			ris.setProduct(urip.getProduct());
			ris.setSizeDefinition(urip.getSizeDefinition());
			ris.setFinishingMethod(urip.getFinishingMethod());
		
			}
		ris.setStatus(uri.getStatus());
		ris.setStay(uri.getStay());
		ris.setScanStation(session.getWorkstationCode());
		if(cdn != null) {
			ris.setRoute(cdn.getRoute());
		}
		ris.setYear(ABSDateUtils.getYearNumber(Date.valueOf(LocalDate.now())));
		ris.setWeek(ABSDateUtils.getWeekNumber(Date.valueOf(LocalDate.now())));
		ris.setDayNo(ABSDateUtils.getABSDayOfWeek(Date.valueOf(LocalDate.now())));
		ris.setTransactionType(new TransactionType(transactionTypeID));

		ris.setBatch(batch);
		if(batch != null) {
			ris.setBatchNumber(batch.getBatchNumber());
		}
		if(cdn != null) {
			ris.setClientDeliveryNoteNumber(cdn.getNoteNumber());
		}
		ris.setClientDeliveryNoteLine(cdnl);
		
		ris.setAllFlags(scanFlags);
		// Must run after the normal fields are set, as it may overwrite the scan timestamp and
		// station.
		simulateResidentialItemScan(uri, cdn, batch, transactionTypeID, ris);

		pdResidentialItemScan.create(ris);
	}

	private void simulateResidentialItemScan(UniqueResidentialItem uri, ClientDeliveryNote cdn, Batch batch,
			long transactionTypeID, ResidentialItemScan ris) throws ServerArchipelException {
		String workstationCode = getSimulateInscanWorkstation();
		// Simulation only applies to transaction type 1, to batches whose origin is not 4, when a
		// workstation code is configured, and only to items whose stay is the one returned for (5,
		// 10).
		if(ssSimulateInscan > 0 && !workstationCode.isEmpty() 
				&& cdn != null && batch != null && batch.getOrigin() != 4
				&& transactionTypeID == 1L
				&& uri.getStay().getID() == pdStay.getStayID(5, 10)) {
			Timestamp timestamp = pdClientDeliveryNoteLineScan.getLastInscanTimestamp(uri.getID());
			// An inscan time already recorded for this item wins over a made-up one, so repeated
			// scans keep the same simulated moment.
			ris.setScanTimestamp(timestamp != null ? timestamp : getSimulatedTimestamp(cdn));
			ris.setScanStation(workstationCode);
			// The delivery note's start of inscan is only moved earlier, never later, so it stays
			// the earliest inscan time seen.
			if(cdn.getStartInscan() == null ||
					cdn.getStartInscan().getTime() > ris.getScanTimestamp().getTime()) {
				cdn.setStartInscan(new Timestamp(ris.getScanTimestamp().getTime()));
				pdClientDeliveryNote.storeInfo(cdn);
			}
		}
	}

	private Timestamp getSimulatedTimestamp(ClientDeliveryNote cdn) {
		Timestamp inscanSimulatedTimeStamp = null;
		if(cdn != null) {
			// With setting 1 the simulated inscan is one second after the delivery note was
			// created; any other positive value gives a random time after batch creation.
			if(ssSimulateInscan == 1) {
				inscanSimulatedTimeStamp = Timestamp.valueOf(cdn.getCreationDate().toLocalDateTime().plusSeconds(1L));
				
			}else {
				// random moment within three hours after the batch was created
				inscanSimulatedTimeStamp = generateRandomTimestamp(cdn.getBatch());
				
			}
		} else {
			// Without a delivery note the current time is used, but it still goes through the
			// weekend shift below.
			inscanSimulatedTimeStamp = Timestamp.valueOf(LocalDateTime.now());
		}
		inscanSimulatedTimeStamp  = changeSimulatedDateInCaseOfSaturdayOrSunday(inscanSimulatedTimeStamp);
		return inscanSimulatedTimeStamp; 
	}

	private Timestamp changeSimulatedDateInCaseOfSaturdayOrSunday(Timestamp simulatedTimestamp) {
		int dayOfWeek = ABSDateUtils.getABSDayOfWeek(new Date(simulatedTimestamp.getTime()));
		LocalDateTime simulatedDateTime = simulatedTimestamp.toLocalDateTime();
		// ABS day 6 is moved back one day and day 7 back two days, so a simulated inscan that
		// falls on either of them lands on the day before day 6; the time of day is kept.
		if (dayOfWeek == 6)
			simulatedDateTime = simulatedDateTime.minusDays(1);
		if (dayOfWeek == 7)
			simulatedDateTime = simulatedDateTime.minusDays(2);
		return Timestamp.valueOf(simulatedDateTime);
	}

	private Timestamp generateRandomTimestamp(Batch batch) {
		if(batch.getCreationTimestamp() == null) {
			try {
				pdBatch.loadInfo(batch);
			} catch (ServerArchipelException e) {
				ExceptionHandler.handle(e);
			}
		}
		// If loading the batch failed above, the exception was only handled, so the creation
		// timestamp can still be null here and this line then throws.
		long start = batch.getCreationTimestamp().getTime();
		long end = start + 3 * 60 * 60 * 1000;

		long offset = (end - start) + 1;
	
		// Picks a moment between the batch creation time and three hours later, both ends
		// included: offset is 3*60*60*1000 + 1 = 10,800,001 ms, and Math.random() is below 1, so
		// the added amount is at most 10,800,000 ms.
		return new Timestamp(start + (long) (Math.random() * offset));
	}

	public ArrayList getFlagsList(long uniqueItemID, ArrayList allowedFlags) throws ServerArchipelException {
		ArrayList allFlags = pdUniqueResidentialItemFlag.loadAll(uniqueItemID, true);
		if(allFlags == null){
			allFlags = new ArrayList();
		}
		 Iterator it = allFlags.iterator();
	        while (it.hasNext()) {
	        	Flag flag = (Flag) it.next();
	        	flag.setAttachedAutoFlag((AutomaticFlag)pdAutomaticFlag.getAutomaticFlagForFlagID(flag.getID()));
	        	 // A null allowed list keeps every flag; a non-null list keeps only flags that
	        	 // appear in it.
	        	 if(allowedFlags != null && !allowedFlags.contains(flag)){
		        	it.remove();
		        }
	        }
	        Collections.sort(allFlags, new MyFlagComparator(allowedFlags));
		return allFlags;
	}
	
	public void updateFlagsList(long uiID, ArrayList scanFlags, ArrayList allowedFlags) throws ServerArchipelException {
		// A null allowed list is replaced by an empty one, so getFlagsList drops every flag and
		// nothing is stored.
		if(allowedFlags ==  null) {
			allowedFlags = new ArrayList();
		}
		ArrayList uiFlags = getFlagsList(uiID, allowedFlags);
		if(uiFlags != null && !uiFlags.isEmpty()) {
			Iterator it = uiFlags.iterator();
			while(it.hasNext()) {
				Flag flag = (Flag)it.next();
				// Flags tied to automatic flag 41 are never stored back from here.
				if(flag.getAttachedAutoFlag()!= null && flag.getAttachedAutoFlag().getID() == 41l) {
					it.remove();
					continue;
				}
				
				int index = allowedFlags.indexOf(flag);
				if(index != -1) {
					FlagOptions fo = (FlagOptions)allowedFlags.get(allowedFlags.indexOf(flag));
					//transfer to the scanFlags
					if(!fo.isConfirm()){
						if(scanFlags == null) {
							scanFlags = new ArrayList();
						}
						if(!scanFlags.contains(flag)) {
							scanFlags.add(new ScanFlag(flag, null));
						}
					}
					
					if((Object) flag instanceof UniqueResidentialItemFlag uiFlag) {
						if(fo.isRemove()) {
							// Removable flags are marked 'D' straight away when no confirmation is
							// needed; otherwise only when the matching scan flag's response is
							// "Y".
							if(!fo.isConfirm()) {
								uiFlag.setDbFlag('D');
							} else {
								if(scanFlags != null){
									int sIndex = scanFlags.indexOf(flag);
									if(sIndex != -1) {
										ScanFlagVO sFlag = ScanFlagVO.extractVO(scanFlags.get(sIndex));
										if("Y".equals(sFlag.getFlagResponse())) {
											uiFlag.setDbFlag('D');
										}
									}
								}
							}
						}
						
					}
					else {
						// Flags that are not unique residential item flags are left out of what
						// gets stored.
						it.remove();
					}
				} else {
					it.remove();
				}		
			}
			pdUniqueResidentialItemFlag.storeAll(uiID, uiFlags);
		}
		
	}
	
	public void modifyProduct(long uiID, long productID, long sizeDefinitionID, long finMethID, long wpID, long colorID, long cdnID, boolean outscan)
			throws ServerArchipelException {
		UniqueResidentialItemProduct urip  = new UniqueResidentialItemProduct(uiID);
		pdUniqueResidentialItem.loadInfo(urip);
		pdUniqueResidentialItemProduct.loadInfo(urip);
		// Locks the item before changing it, so concurrent changes to the same item wait for this
		// one.
		pdUniqueResidentialItem.lockAndGetUpdateInfo(urip);
		urip.setClient(pdClient.getClientByID(urip.getClient().getID()));
		
		boolean productChange = urip.getProduct().getID() != productID;
		boolean sizeChange = urip.getSizeDefinition().getID() != sizeDefinitionID;
		boolean fmChange = urip.getFinishingMethod().getID() != finMethID;
		
		urip.setProduct(new Product(productID));
		urip.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
		urip.setFinishingMethod(new FinishingMethod(finMethID));
		// -1 means no specific washing process or colour, and clears any existing one.
		if(wpID != -1L) {
			urip.setSpecificWashingProcess(new WashingProcess(wpID));
		} else  {
			urip.setSpecificWashingProcess(null);
		}
		if(colorID != -1L) {
			urip.setSpecificColor(new Color(colorID));
		}else {
			urip.setSpecificColor(null);
		}
		pdUniqueResidentialItemProduct.storeInfo(urip);
		
		ClientDeliveryNote cdn = null;
		if(cdnID != -1L ) {
			cdn = new ClientDeliveryNote(cdnID);
			pdClientDeliveryNote.loadInfo(cdn);
			pdBatch.load(cdn.getBatch());
		}
		
		ClientDeliveryNoteLine cdnl = null;
		if(productChange || sizeChange || fmChange) {
			 cdnl = updateProductionInfoForResidentialItem(urip.getID(), urip.getProduct(), urip.getSizeDefinition(), urip.getFinishingMethod(), outscan);
			// Without a given delivery note, the note of the line returned by the production
			// update is used so the scan still records route and batch.
			if(cdnl != null && cdn == null) {
				pdClientDeliveryNoteLine.loadInfo(cdnl);
				cdn = cdnl.getClientDeliveryNote();
				pdClientDeliveryNote.loadInfo(cdn);
				pdBatch.load(cdn.getBatch());
			}
		}
		
		// Transaction 81 marks a product change, 82 a size change only, and 80 any other change; a
		// product change wins over a size change.
		long transType = 80L;
		if(productChange) {
			transType = 81L;
		} else if (sizeChange) {
			transType = 82L;
		}
			
		ResidentialItemScan ris = new ResidentialItemScan(session.toUserSession(), urip, cdn == null ? null: cdn.getRoute(), new TransactionType(transType));
		ris.setBatchNumber(cdn == null ? null: cdn.getBatch().getBatchNumber());
		ris.setBatch(cdn == null ? null: cdn.getBatch());
		ris.setClientDeliveryNoteNumber(cdn == null? null : cdn.getNoteNumber());
		ris.setClientDeliveryNoteLine(cdnl);
		pdResidentialItemScan.create(ris);
	}
}
