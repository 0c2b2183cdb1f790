package obvatia.bl.pwb;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.PDWorkstationExtraInfo;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.garment.PDStay;
import obvatia.dal.pwb.PDBatch;
import obvatia.dal.pwb.PDBatchFinishingMethod;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteLineScan;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dal.pwb.PDPresortBatch;
import obvatia.dal.pwb.PDSortingCabinetBox;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItemFlag;
import obvatia.dal.pwb.PDUniqueResidentialItemProduct;
import obvatia.dal.scan.PDResidentialRepair;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PWBProcedures implements IPWBProcedures, MethodObject {

	private ApplicationAccessService applicationAccessService;
	private PwbService pwbService;
	private HelperService helperService;

	private Session session = ServerSessionMgr.getCurrentSession();
	private PDBatch pdBatch;
	private PDPresortBatch pdPresortBatch;
	private PDClient pdClient;
	private PDClientDeliveryNote pdClientDeliveryNote;
	private PDClientDeliveryNoteLineScan pdClientDeliveryNoteLineScan;
	private PDCustomer pdCustomer;
	private PDCustomerActivities pdCustomerActivities;
	private PDCustomerResidentialSettings pdCustomerResidentialSettings;
	private PDStay pdStay;
	private PDUniqueResidentialItemFlag pdUniqueResidentialItemFlag;
	private PDUniqueResidentialItem pdUniqueResidentialItem;
	private PDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
	private PDBatchFinishingMethod pdBatchFinishingMethod;
	private PDResidentialRepair pdResidentialRepair;
	private PDWorkstationExtraInfo pdWorkstationExtraInfo;
	boolean hasRESIDENTDELNOTE;
	boolean hasINTERNALCALC;
	private int ssSimulateInscan;
	private int ssUseFMPerBatch; 
	private PDSortingCabinetBox pdSortingCabinetBox;

	private AppServerCache appServerCache;

	public ClientDeliveryNote processURIForOUTSCAN(long uriID, long batchID,
			boolean accept, ArrayList scanFlags, boolean late,
			boolean updateLabel, ArrayList allowedFlags, long cdnIDToUse,
			boolean reopenPresortBatch, long moveToClientID)
			throws ServerArchipelException {
		UniqueResidentialItem uri = new UniqueResidentialItemProduct(uriID);
		try {
			pdUniqueResidentialItemProduct.loadInfo((UniqueResidentialItemProduct) uri);
		} catch (NoDataFoundException ndfe) {
			uri = new UniqueResidentialItem(uriID);
		}
		Batch batch = null;
		if (batchID > 0) {
			batch = new Batch(batchID);
			pdBatch.load(batch);
			// Finishing methods per batch are handled only when a batch is given and the setting
			// is above 0. They are created if missing before being set to in progress for this
			// workstation.
			if (ssUseFMPerBatch > 0) {
				pdBatchFinishingMethod.createBatchFinishingMethodsIfNotExists(batchID, session.getWorkstationID());
				pdBatchFinishingMethod.setCurrentFinishingMethodsToInProgress(batchID, session.getWorkstationID(),((UniqueResidentialItemProduct) uri).getFinishingMethod().getID(), 1);
			}
		}
		pdUniqueResidentialItem.loadInfo(uri);
		Client client = determineClientPerURI(uri, batch);
		pdCustomer.loadInfo(client.getCustomer());
		uri.setClient(client);
		CustomerResidentialSettings crs = new CustomerResidentialSettings(client.getCustomer().getID());
		pdCustomerResidentialSettings.loadInfo(crs);
		client.getCustomer().setCustomerResidentialSettings(crs);
		ClientDeliveryNote cdn = null;
		ClientDeliveryNoteLine cdnl = null;
		ClientDeliveryNoteLineScan cdnls = null;
		boolean isSimulateInscan = isSimulateInscan();
		// A late scan creates no delivery note. cdn stays null, so the label and route steps below
		// are skipped and null is returned.
		if (!late) {
			pdStay.loadInfo(uri.getStay());
			if (cdnIDToUse != -1) {
				cdn = new ClientDeliveryNote(cdnIDToUse);
				pdClientDeliveryNote.loadInfo(cdn);
			} 
			else {
				// The result holds up to three entries: note, line and line scan. Any of them may
				// be null, so each one is assigned only when present.
				Object[] cdnObjects = computeClientDeliveryNote(uri, batchID);
				if (cdnObjects[0] != null) 
					cdn = (ClientDeliveryNote) cdnObjects[0];
				if (cdnObjects[1] != null) 
					cdnl = (ClientDeliveryNoteLine) cdnObjects[1];
				if (cdnObjects[2] != null) 
					cdnls = (ClientDeliveryNoteLineScan) cdnObjects[2];
			}
			// No existing or computed note was found, so a new one is created. When moveToClientID
			// is given and the resident's deceased date is strictly before today, the note goes to
			// that client instead. The original customer and its residential settings are moved
			// onto the new client.
			if (cdn == null) {
				// a deceased resident's item goes to the given client
				if (moveToClientID > -1 && 
						uri.getClient() instanceof ClientResident && 
						((ClientResident) uri.getClient()).getDeceseadDate() != null && 
						((ClientResident) uri.getClient()).getDeceseadDate().before(Date.valueOf(LocalDate.now())) && 
						uri.getClient().getCustomer() != null &&
						crs != null) {
					Customer cs = uri.getClient().getCustomer();
					cs.setCustomerResidentialSettings(crs);
					client = pdClient.getClientByID(moveToClientID);
					pdClient.loadClientExtraInfoForInvoicing(client);
					client.setCustomer(cs);
					uri.setClient(client);
				}
				else {
					pdClient.loadClientExtraInfoForInvoicing(uri.getClient());
				}
				cdn = createClientDeliveryNote(batch, uri.getClient(), "", null, "", null, 
						0.0, 0.0, 0, "", null, null, 4, true, uri.getClient().getCustomer().getCustomerResidentialSettings().isOutscanBulk(), 
						uri.getClient().getCustomer().getCustomerResidentialSettings().isPresortCustomer());
			} else {
				boolean somethingChanged = false;
				// The start of outscan is set only on the first scan for this note. The note is
				// stored only if this or the box number actually changed.
				somethingChanged = updateCDNStartOutscanDate(cdn);
				if (!uri.getClient().getCustomer().getCustomerResidentialSettings().isOutscanBulk()) {
					if (cdn.getBoxNumber() == 0) {
						// The box number is assigned only once, while it is still 0, and only for
						// non-bulk outscan. It is one past the highest box number in the batch.
						// For presort customers the lookup is scoped to the client's presort
						// number, otherwise to 0. For example, if the highest is 7, this note gets
						// box 8.
						cdn.setBoxNumber(pdClientDeliveryNote.getHighestBoxNumberInBatch(batch.getID(), uri.getClient().getCustomer().getCustomerResidentialSettings().isPresortCustomer() ? client.getPresortNumber() : 0) + 1);
						somethingChanged = true;
					}
				}
				if(somethingChanged) {
					pdClientDeliveryNote.store(cdn);
				}
			}
			UniqueResidentialItemProduct urip = (UniqueResidentialItemProduct) uri;
			if (hasINTERNALCALC) {
				BusinessUnit bu  = pdCustomerActivities.getInternalBUForProduct(urip.getClient().getCustomer().getID(), urip.getProduct().getID());
				cdn.setInternalProcessingBU(bu);
			}

			// The presort number is touched only when the client has one above 0. Otherwise the
			// note keeps whatever presort number it already had.
			if (urip.getClient().getPresortNumber() > 0) {
				if (hasRESIDENTDELNOTE && urip.getClient().getCustomer() != null
						&& urip.getClient().getCustomer().getCustomerResidentialSettings().isPresortCustomer()) {
					cdn.setPresortNumber(urip.getClient().getPresortNumber());
				} else {
					cdn.setPresortNumber(null);
				}
			}
			pdClientDeliveryNote.storeInfo(cdn);
			if (hasRESIDENTDELNOTE && batch.getCustomer() != null) {
				if (client.getCustomer().getCustomerResidentialSettings().isPresortCustomer()
						&& client.getPresortNumber() > 0) {
					long pbID = pdPresortBatch.getUniquePresortBatch(batch.getID(), client.getPresortNumber());
					// A result of 0 means no presort batch exists for this batch and presort
					// number, so an open one is created. An existing one is reopened only when the
					// caller asks for it.
					if (pbID == 0) {
						PresortBatch pb = new PresortBatch();
						pb.setBatch(batch);
						pb.setClosed(false);
						pb.setDeliveryDate(cdn.getDeliveryDate());
						pb.setPresortNumber(client.getPresortNumber());
						pdPresortBatch.create(pb);
					} else if (reopenPresortBatch) {
						PresortBatch pb = new PresortBatch(pbID);
						pdPresortBatch.loadInfo(pb);
						pb.setClosed(false);
						pb.setDeliveryDate(cdn.getDeliveryDate());
						pdPresortBatch.store(pb);
					}
				}
			}
			cdnl = createUpdateClientDeliveryNoteLineForOutscan(cdn, cdnl, urip,
					isSimulateInscan);
			createUpdateClientDNLScanForOutscan(uri, cdn, cdnl, cdnls, isSimulateInscan);
			// This must run before updateResidentialItemAtOutscan. simulateInscan compares the
			// item's current stay, and the outscan update replaces that stay, which would change
			// whether the simulated inscan is recorded.
			simulateInscan(uri, cdn, cdnl, batch, scanFlags, isSimulateInscan);
			updateResidentialItemAtOutscan(uri);
			updateFlagsList(uri.getID(), scanFlags, allowedFlags);
			pdUniqueResidentialItemFlag.removeFlags(uri.getID(), Date.valueOf(LocalDate.now()), 20L);
			// A rejected scan, where accept is false, is recorded with transaction type 0 instead.
			long transactionTypeID = accept ? 2L : 0L;
			if (accept)
				linkResidentialItemRepairs(uri.getID(), cdn.getID(), true);
			makeResidentialItemScan(uri, cdn, cdnl, batch, transactionTypeID, scanFlags);
		} else {
			updateURIStay(uri);
			long transactionTypeID = accept ? 5L : 0L;
			updateFlagsList(uri.getID(), scanFlags, allowedFlags);
			pdUniqueResidentialItemFlag.removeFlags(uri.getID(), Date.valueOf(LocalDate.now()), 20L);
			simulateInscan(uri, null, null, null, scanFlags, isSimulateInscan);
			makeResidentialItemScan(uri, null, null, null, transactionTypeID, scanFlags);
		}
		if (updateLabel && cdn != null) {
			try {
				// A failure to update the printer queue is ignored, so the outscan already stored
				// stands.
				applicationAccessService.updateCDNResidentialPrinterQueueRecord(uriID, cdn.getID());
			} catch (ServerArchipelException archipelException) {
			}
		}
		if (cdn != null && cdn.getRoute() != null) {
			try {
				// If the route number cannot be looked up, the error is handled and the route
				// number is set to -1 rather than failing the outscan.
				long nr = HelperService.getIDByCode("ROUTE", "ROUTE_ID", "ROUTENUMBER", Long.valueOf(cdn.getRoute().getID()));
				cdn.getRoute().setRouteNumber((int)nr);
			}catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
				cdn.getRoute().setRouteNumber(-1);
			}
		}
		return cdn;
	}

	public void simulateInscan(UniqueResidentialItem uri, ClientDeliveryNote cdn, ClientDeliveryNoteLine cdnl,
			Batch batch, ArrayList scanFlags) throws ServerArchipelException {
		this.simulateInscan(uri, cdn, cdnl, batch, scanFlags, isSimulateInscan());
	}

	private void simulateInscan(UniqueResidentialItem uri,
			ClientDeliveryNote cdn, ClientDeliveryNoteLine cdnl, Batch batch,
			ArrayList scanFlags, boolean isSimulateInscan) throws ServerArchipelException {
		// Only when simulation is on, the item is in the stay from getStayID(5, 20) and the batch
		// origin is not 4. The item's stay is swapped to the inscan stay just long enough to
		// record a scan with transaction type 1. The last inscan date is then read back and the
		// original stay is restored, so the caller sees the stay it passed in.
		if (isSimulateInscan && uri.getStay().getID() == pdStay.getStayID(5, 20) && batch.getOrigin() != 4) {
			Stay stayOutscan = uri.getStay();
			long inscanStayID = pdStay.getStayID(5, 10);
			uri.setStay(new Stay(inscanStayID));
			makeResidentialItemScan(uri, cdn, cdnl, batch, 1L, scanFlags);
			uri.setLastInScanDate(pdClientDeliveryNoteLineScan.getLastInscanTimestamp(uri.getID()));
			uri.setStay(stayOutscan);
		}
	}

	private boolean isSimulateInscan() throws ServerArchipelException {
		// Simulation requires both the setting to be above 0 and a simulate-inscan workstation
		// code configured for the current plant.
		return ssSimulateInscan > 0 && !getSimulateInscanWorkstation().isEmpty();
	}

	private String getSimulateInscanWorkstation() throws ServerArchipelException {
		return pdWorkstationExtraInfo.getWorkstationCodeForSimulateInscanForPlant(
						session.getCurrentBusinessUnit().getPlant().getID(), false);
	}

	public void linkResidentialItemRepairs(long uniqueResidentialItemID, long clientDeliveryNoteID, boolean shouldLink) throws ServerArchipelException {
		pdResidentialRepair.linkOrUnlinkResidentialItemRepairs(uniqueResidentialItemID, clientDeliveryNoteID, shouldLink);
	}

	protected void processURIForLoad(long uriID, boolean accept,
			ArrayList<?> scanFlags, ArrayList<?> allowedFlags, SortingCabinetBox sbc) throws ServerArchipelException {
		UniqueResidentialItem uri = new UniqueResidentialItemProduct(uriID);
		try {
			pdUniqueResidentialItemProduct.loadInfo((UniqueResidentialItemProduct) uri);
		} catch (NoDataFoundException ndfe) {
			uri = new UniqueResidentialItem(uriID);
		}
		pdUniqueResidentialItem.loadInfo(uri);
		Client client = pdClient.getClientByID(uri.getClient().getID());
		pdCustomer.loadInfo(client.getCustomer());
		uri.setClient(client);

		updateURIStay(uri);
		linkURIToSortingCabinetBox(uri, sbc);
		
		long transactionTypeID = accept ? 7L : 0L;
		makeResidentialItemScan(uri, null, null, null, transactionTypeID, scanFlags);
		updateFlagsList(uri.getID(), scanFlags, allowedFlags);
	}
	
	private void linkURIToSortingCabinetBox(UniqueResidentialItem uri,SortingCabinetBox sbc) throws ServerArchipelException {
		// -1 is used as the customer ID when the item has no client or customer.
		long custID = (uri != null && uri.getClient() != null
			&& uri.getClient().getCustomer() != null) ? uri.getClient().getCustomer().getID() : -1;

		SortingCabinetBox sortingCabinetBox = pdSortingCabinetBox.getSortingCabinetBox(session.getWorkstationID(), custID);
		
		// When this workstation has no box for the customer, the caller's box is created with
		// quantity 1, so sbc must not be null here. Otherwise the quantity is raised by one and
		// the last-in timestamp is updated.
		if (sortingCabinetBox == null) {
			sortingCabinetBox = sbc;
			sortingCabinetBox.setQuantity(1);
			pdSortingCabinetBox.create(sortingCabinetBox);
		} else {
			HashMap<String, Object> updatableFields = new HashMap<>();
			updatableFields.put("QUANTITY", sortingCabinetBox.getQuantity() + 1);
			updatableFields.put("LASTINTIMESTAMP", Timestamp.valueOf(LocalDateTime.now()));
			helperService.updateColumns("SORTINGCABINETBOX", "SORTINGCABINETBOX_ID", sortingCabinetBox.getID(),
					updatableFields);
		}
		SortingCabinetBoxContents scbc = new SortingCabinetBoxContents();
		scbc.setSortingCabinetBox(sortingCabinetBox);
		scbc.setUri(uri);
		try {
			pwbService.genericCreate(scbc);
		} catch (UniqueConstrainedException e) {			
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		
	}
	/**
	 * The current stay is kept as the last stay before the stay is replaced, so both are stored
	 * together.
	 */
	private void updateURIStay(UniqueResidentialItem uri) throws ServerArchipelException {
		long stayID = appServerCache.getStayID(5, 70, session.getLocale());
		uri.setLastStay(uri.getStay());
		uri.setStay(new Stay(stayID));
		uri.setLastStayDate(Timestamp.valueOf(LocalDateTime.now()));
		pdUniqueResidentialItem.store(uri);
	}

	public boolean updateCDNStartOutscanDate(ClientDeliveryNote cdn) {
		if (cdn.getStartOutscan() == null) {
			cdn.setStartOutscan(Timestamp.valueOf(LocalDateTime.now()));
			return true;
		}

		return false;
	}

	protected void updateResidentialItemAtOutscan(UniqueResidentialItem uri)
			throws ServerArchipelException {
		long stayID = appServerCache.getStayID(5,
				20, session.getLocale());
		uri.setLastStay(uri.getStay());
		uri.setStay(new Stay(stayID));
		uri.setLastStayDate(Timestamp.valueOf(LocalDateTime.now()));
		uri.setLastOutScanDate(Timestamp.valueOf(LocalDateTime.now()));
		// Every outscan counts as one more wash.
		uri.setNumberOfWashes(uri.getNumberOfWashes() + 1);
		pdUniqueResidentialItem.store(uri);
	}

	protected void createUpdateClientDNLScanForOutscan(UniqueResidentialItem uri,
			ClientDeliveryNote cdn, ClientDeliveryNoteLine cdnl,
			ClientDeliveryNoteLineScan cdnls) throws ServerArchipelException {
		this.createUpdateClientDNLScanForOutscan(uri, cdn, cdnl, cdnls, isSimulateInscan());
	}

	private void createUpdateClientDNLScanForOutscan(
			UniqueResidentialItem uri, ClientDeliveryNote cdn,
			ClientDeliveryNoteLine cdnl, ClientDeliveryNoteLineScan cdnls,
			boolean isSimulateInscan) throws ServerArchipelException {
		cdnls = getClientDNLScanForOutscan(uri, cdnls);
		if (cdnls == null)
			createClientDNLScanForOutscan(uri, cdn, cdnl, isSimulateInscan);
		else
			updateClientDNLScanForOutscan(uri, cdn, cdnl, cdnls);
	}

	protected ClientDeliveryNoteLineScan getClientDNLScanForOutscan(
			UniqueResidentialItem uri, ClientDeliveryNoteLineScan cdnls)
			throws ServerArchipelException {
		// An existing line scan is looked up only when none was passed in and the item's stay
		// number is neither 10 nor 20. In those two cases a new line scan is always created.
		if (cdnls == null && uri.getStay().getStayNr() != 10 && uri.getStay().getStayNr() != 20) {
			cdnls = pdClientDeliveryNoteLineScan.getClientDeliveryNoteLineScan(uri.getID());
		}
		return cdnls;
	}

	protected void createClientDNLScanForOutscan(UniqueResidentialItem uri,
			ClientDeliveryNote cdn, ClientDeliveryNoteLine cdnl,
			boolean isSimulateInscan) throws ServerArchipelException {
		ClientDeliveryNoteLineScan cdnls = new ClientDeliveryNoteLineScan();
		cdnls.setUniqueResidentialItem(uri);
		cdnls.setOutscanClientDeliveryNoteLine(cdnl);
		cdnls.setOutscanTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		// Items in stay number 60 or 70 are marked as delayed.
		if (uri.getStay().getStayNr() == 60 || uri.getStay().getStayNr() == 70)
			cdnls.setDelayed(true);
		else
			cdnls.setDelayed(false);
		// Unlike simulateInscan, which excludes only origin 4, this requires a batch origin below
		// 4. The inscan side is then filled from the same line, with a simulated timestamp.
		if (isSimulateInscan && cdn.getBatch().getOrigin() < 4) {
			cdnls.setInscanClientDeliveryNoteLine(cdnl);
			cdnls.setInscanTimestamp(getSimulatedTimestamp(cdn));
		}
		// The box-load value is copied from whether the delivery note is emptied.
		cdnls.setBoxLoad(cdn.getEmptied());
		cdnls.setDeliveryException(0);

		pdClientDeliveryNoteLineScan.create(cdnls);
	}

}
