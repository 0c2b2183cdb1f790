package obvatia.bl.pwb;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.garment.PDStay;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductGroup;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.pwb.PDBatch;
import obvatia.dal.pwb.PDBatchFinishingMethod;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteLineScan;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dal.pwb.PDLTXSortingStation;
import obvatia.dal.pwb.PDPresortBatch;
import obvatia.dal.pwb.PDRaggedResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItemProduct;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UnknownIDCodeException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import java.sql.Date;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@Service
public class PWBProcedures implements IPWBProcedures, MethodObject {

	private HelperService helperService;

	//====================================================================
	// state
	//====================================================================

	// session - thread local
	private Session session = ServerSessionMgr.getCurrentSession();

	// PD classes

	private PDBatch pdBatch;
	private PDPresortBatch pdPresortBatch;
	private PDClient pdClient;
	private PDClientDeliveryNote pdClientDeliveryNote;
	private PDClientDeliveryNoteLineScan pdClientDeliveryNoteLineScan;
	private PDCustomer pdCustomer;
	private PDCustomerResidentialSettings pdCustomerResidentialSettings;
	private PDProduct pdProduct;

	private PDSizeDefinition pdSizeDefinition;
	private PDStay pdStay;
	private PDFinishingMethod pdFinishingMethod;

	private PDRaggedResidentialItem pdRaggedResidentialItem;
	private PDUniqueResidentialItem pdUniqueResidentialItem;
	private PDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;

	private PDProductGroup pdProductGroup;

	private PDLTXSortingStation pdLTXSortingStation;

	private PDBatchFinishingMethod pdBatchFinishingMethod;

	/**
	 * Turns on the lookup of the client's next delivery route during outscanning.
	 */
	private boolean pwbScanByRoute = false;

	// get from SystemSettings the max # of washes per Unique Item
	private int batchMaxWashes = 1000;
	// get from Session the batchUsage
	private int batchUsage;
	/**
	 * Hours after an outscan during which a rescan of the same item is refused; 0 turns the check
	 * off.
	 */
	private int outscanHours;

	// get if RESIDENTRDELNOTE is available
	boolean hasRESIDENTDELNOTE;

	private ABSResourceBundle res;

	private int ssUseFMPerBatch;
	//this will add the rule to not allow a new customer in a batch if it is not in the batch
	int ssCHECKONNEWCUSTOMERINBATCH;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Override
	public URIScanInfo getURIforLOAD(String idCode, ArrayList allowedFlags, boolean throwUnknownIDException) throws ServerArchipelException {

		// -1 means no unique item in this business unit; a ragged item with that code was already
		// taken out. Otherwise an unknown code either raises UnknownIDCodeException (when the
		// caller allows it and ADDUNKNOWNIDCODE is 2) or is looked up across all business units to
		// name the owning one.
		long id = pdUniqueResidentialItem.getUniqueResidentialItemID(idCode);
		if (id == -1) {
			id = pdRaggedResidentialItem.getRaggedResidentialItemID(idCode);
			if (id != -1) {
				// throw RaggedResidentialItem Already Treated exception
				throw new ServerArchipelException(res.getString("ItemIsTakenOut"));
			} else {

				// The setting is read per plant of the current business unit on every call.
				int addUnknownUniqueItem = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ADDUNKNOWNIDCODE");
				if (throwUnknownIDException && addUnknownUniqueItem == 2) {
					throw new UnknownIDCodeException(MessageFormat.format(res.getString("IDCodeNotFound"), idCode));
				} else {
					id = pdUniqueResidentialItem.getUniqueResidentialItemID(idCode, false);
					if (id > 0) {
						// IDCode belongs to another Business Unit
						String bu = pdUniqueResidentialItem.getBusinessUnit(id);
						String msg = res.getString("ItemBelongsToBusiness") + " " + bu;
						throw new ServerArchipelException(MessageFormat.format(msg, idCode));
					} else {
						// IDCode not found
						throw new ServerArchipelException(MessageFormat.format(res.getString("IDCodeNotFound"), idCode));
					}
				}
			}
		}

		// The item is first tried as a product item; when no product row exists it falls back to a
		// plain item, and later steps branch on the resulting type.
		UniqueResidentialItem uri = new UniqueResidentialItemProduct(id);
		try {
			pdUniqueResidentialItemProduct.loadInfo((UniqueResidentialItemProduct) uri, false);
		} catch (NoDataFoundException ndfe) {
			uri = new UniqueResidentialItem(id);
		}
		pdUniqueResidentialItem.loadInfo(uri);

		Client client = pdClient.getClientByID(uri.getClient().getID());
		uri.setClient(client);

		CustomerResidentialSettings crs = new CustomerResidentialSettings(client.getCustomer().getID());
		pdCustomerResidentialSettings.loadInfo(crs);
		client.getCustomer().setCustomerResidentialSettings(crs);

		if (uri instanceof UniqueResidentialItemProduct) {
			UniqueResidentialItemProduct urip = (UniqueResidentialItemProduct) uri;

			pdProduct.loadInfo(urip.getProduct());
			if (urip.getProduct().getProductGroup() != null) {
				pdProductGroup.loadInfo(urip.getProduct().getProductGroup());
			}
			pdSizeDefinition.loadInfo(urip.getSizeDefinition());
			pdFinishingMethod.loadInfo(urip.getFinishingMethod());
		}
		pdStay.loadInfo(uri.getStay());
		try {
			pdUniqueResidentialItem.loadInfoForOUTSCAN(uri);
		} catch (Exception e) {
			throw new ServerArchipelException(res.getString("CouldNotLoadINFO"), e);
		}
		return fillScanInfoForLoadScan(uri, allowedFlags, null);
	}

	@Override
	public URIScanInfo getURIforOUTSCAN(String idCode, long batchID, boolean late, int presortNumber, ArrayList allowedFlags, boolean throwUnknownIDException) throws ServerArchipelException {

		// Same lookup order as in load scanning: unique item, then ragged item, then other
		// business units.
		long id = pdUniqueResidentialItem.getUniqueResidentialItemID(idCode);
		if (id == -1) {
			id = pdRaggedResidentialItem.getRaggedResidentialItemID(idCode);
			if (id != -1) {
				// throw RaggedResidentialItem Already Treated exception
				throw new ServerArchipelException(res.getString("ItemIsTakenOut"));
			} else {

				int addUnknownUniqueItem = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ADDUNKNOWNIDCODE");
				if (throwUnknownIDException && addUnknownUniqueItem == 2) {
					throw new UnknownIDCodeException(MessageFormat.format(res.getString("IDCodeNotFound"), idCode));
				} else {
					id = pdUniqueResidentialItem.getUniqueResidentialItemID(idCode, false);
					if (id > 0) {
						// IDCode belongs to another Business Unit
						String bu = pdUniqueResidentialItem.getBusinessUnit(id);
						String msg = res.getString("ItemBelongsToBusiness") + " " + bu;
						throw new ServerArchipelException(MessageFormat.format(msg, idCode));
					} else {
						// IDCode not found
						throw new ServerArchipelException(MessageFormat.format(res.getString("IDCodeNotFound"), idCode));
					}
				}
			}
		}

		// Same product-first fallback as in load scanning; the instanceof checks below depend on
		// it.
		UniqueResidentialItem uri = new UniqueResidentialItemProduct(id);
		try {
			pdUniqueResidentialItemProduct.loadInfo((UniqueResidentialItemProduct) uri, false);
		} catch (NoDataFoundException ndfe) {
			uri = new UniqueResidentialItem(id);
		}
		pdUniqueResidentialItem.loadInfo(uri);

		Batch batch = new Batch(batchID);
		// this should always return a batch
		pdBatch.load(batch);

		Client client = determineClientPerURI(uri, batch);
		uri.setClient(client);

		CustomerResidentialSettings crs = new CustomerResidentialSettings(client.getCustomer().getID());
		pdCustomerResidentialSettings.loadInfo(crs);
		client.getCustomer().setCustomerResidentialSettings(crs);

		if (uri instanceof UniqueResidentialItemProduct) {
			UniqueResidentialItemProduct urip = (UniqueResidentialItemProduct) uri;

			pdProduct.loadInfo(urip.getProduct());
			if (urip.getProduct().getProductGroup() != null) {
				pdProductGroup.loadInfo(urip.getProduct().getProductGroup());
			}
			pdSizeDefinition.loadInfo(urip.getSizeDefinition());
			pdFinishingMethod.loadInfo(urip.getFinishingMethod());
			// Max Washes
			if (urip.getProduct().getMaxWashes() > 0 && urip.getNumberOfWashes() > urip.getProduct().getMaxWashes()) {
				throw new ServerArchipelException(res.getString("ItemHasReachedMaximum"));
			}
			// Finishing Method Per Batch if setting is on
			if (ssUseFMPerBatch == 2) {
				if (!pdBatchFinishingMethod.isFinishingMethodAllowedOnCurrentPlantDepartment(urip.getFinishingMethod().getID(), session.getWorkstationID())) {
					throw new ServerArchipelException(res.getString("msgFinishingMethodNotExpected"));
				}
			}
		}
		pdStay.loadInfo(uri.getStay());

		long idCDN = 0;

		boolean loadScanInfo = false;
		boolean askReopenPresortBatch = false;
		// All batch and presort checks apply only to normal scans; late scans skip them and only
		// require the item not to be in stay type 5 unless its stay nr is 60.
		if (!late) {
			idCDN = pdClientDeliveryNote.getClientDelNoteIDInBatch(uri.getClient().getID(), batch.getID(), -1);

			// check if customer can be added to the batch
			if (!shouldAllowThisCustomerInBatch(uri.getClient().getCustomer().getID(), batch.getID())) {
				pdCustomer.loadCustomerShortInfo(uri.getClient().getCustomer());
				throw new ServerArchipelException(MessageFormat.format(res.getString("notAllowedToAddThisCust"), String.valueOf(uri.getClient().getCustomer().getNumber()), uri.getClient().getCustomer().getName()));
			}

			Batch inscanBatch = pdClientDeliveryNoteLineScan.getInscanBatch(uri.getID());
			if (inscanBatch != null) {
				// load additional info...
				pdBatch.load(inscanBatch);
			}

			// no scan twice
			if (uri.getStay().getStayType() == 5 && uri.getStay().getStayNr() == 10) {
				// Stay type 5 nr 10: an item inscanned into another batch must be handled there
				// first, unless that batch has status 4.
				if (inscanBatch != null && inscanBatch.getID() != batchID && inscanBatch.getStatus() != 4) {
					throw new ServerArchipelException(res.getString("ItemMustBeScanned") + " " + inscanBatch.getBatchProductionCode(batchUsage));
				}
			} else if (uri.getStay().getStayType() == 5 && uri.getStay().getStayNr() == 20) {
				// it's not allowed to scan out the same item into the same batch again
				if (inscanBatch != null && inscanBatch.getID() == batchID) {
					// The exception carries the full scan info so the caller can show the item
					// although the scan is refused; loadScanInfo is set so the later load is not
					// repeated.
					PWBException ex = new PWBException(MessageFormat.format(res.getString("ItemHasAlreadyBeen"), uri.getPrimaryid()));
					ex.setItemAlreadyScannedOut(true);
					try {
						pdUniqueResidentialItem.loadInfoForOUTSCAN(uri);
						loadScanInfo = true;
					} catch (Exception e) {
						throw new ServerArchipelException(res.getString("CouldNotLoadINFO"), e);
					}

					URIScanInfo uisi = fillScanInfoForOutscan(uri, late, idCDN, batch, allowedFlags, null, true, true);
					ex.setURIScanInfo(uisi);
					throw ex;
				} else if (crs.getInscanBulkAllowed() != 0 && inscanBatch != null && inscanBatch.getStatus() != 4) {
					throw new ServerArchipelException(res.getString("PleaseSortViaBatch") + " " + inscanBatch.getBatchProductionCode(batchUsage));
				}
			}

			// don't allow mix of customers per batch
			if (batch.getCustomer() != null && batch.getCustomer().getID() != uri.getClient().getCustomer().getID()) {
				throw new ServerArchipelException(res.getString("ItemBelongsToDifferent"));
			}
			if (crs.getOutRegistration() == 1) {
				throw new ServerArchipelException(res.getString("notRegisteredOut"));
			}
			//generic batch - only customers defined as presorted
			if (batch.getCustomer() == null && crs.isOutscanBulk()) {
				throw new ServerArchipelException(res.getString("CustomerIsScannedOut"));
			}
			//presorted per customer - customers may only be on the assigned presort
			if (batch.getCustomer() == null && crs.isPresortCustomer()) {
				throw new ServerArchipelException(res.getString("CustomerIsPresortedMust"));
			}
			//client belongs to a different presort!
			if (crs.isPresortCustomer() && client.getPresortNumber() != presortNumber) {
				boolean error = true;
				//When deceased resident anyway! => for deceased residents pdClientDeliverynote does not consider presort so you allow the presort when it can find a new scan for the same idcodr with inscanbatchid = null
				if (hasRESIDENTDELNOTE && batch.getCustomer() != null && crs.isPresortCustomer() && client instanceof ClientResident && ((ClientResident) client).getDeceseadDate() != null) {
					//If it can find a new one to scan out for the same idcode and inscanbatchid=null then you can allow this that is just when old one has not yet been scanned out!
					Object[] cdnObjects = computeClientDeliveryNote(uri, batchID);
					if (cdnObjects[0] != null) {
						ClientDeliveryNote cdn = (ClientDeliveryNote) cdnObjects[0];
						if (cdn != null && cdn.getPresortNumber().intValue() != presortNumber) {
							throw new ServerArchipelException(res.getString("ClientBelongsToPresort") + " " + cdn.getPresortNumber());
						} else if (cdn != null && cdn.getPresortNumber().intValue() == presortNumber) {
							error = false;
						}
					}
				}
				// Any presort mismatch not cleared above is reported with the client's own presort
				// number.
				if (error) {
					throw new ServerArchipelException(res.getString("ClientBelongsToPresort") + " " + client.getPresortNumber());
				}
			}
			// flag Done already scanned outscan
			if (uri.getStay().getID() == pdStay.getStayID(5, 20) && outscanHours > 0) { // it means if outscanHours is 0 then we never throw and exception
				// The rescan window is open while last outscan plus outscanHours is still in the
				// future; with outscanHours 4 and a last outscan at 08:00, a scan before 12:00 is
				// rejected and one at 12:01 passes.
				if (uri.getLastOutScanDate() != null && uri.getLastOutScanDate().toLocalDateTime().plusHours(outscanHours).isAfter(LocalDateTime.now())) {
					PWBException ex = new PWBException(res.getString("ItemWasScannedLess") + " " + outscanHours + " " + res.getString("HoursAgo"));
					ex.setItemAlreadyScannedOut(true);
					try {
						pdUniqueResidentialItem.loadInfoForOUTSCAN(uri);
						loadScanInfo = true;
					} catch (Exception e) {
						throw new ServerArchipelException(res.getString("CouldNotLoadINFO"), e);
					}

					URIScanInfo uisi = null;

					// check if item is related to this batch - this causes the scan info to be loaded
					ClientDeliveryNoteLineScan cdnls = pdUniqueResidentialItem.getProductionInformation(uri.getID());

					// Only an outscan line whose delivery note sits in this same batch counts as a
					// rescan into this batch; any missing link in the chain falls through to the
					// other branch.
					if (cdnls != null && cdnls.getOutscanClientDeliveryNoteLine() != null && cdnls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote() != null && cdnls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().getBatch() != null && cdnls.getOutscanClientDeliveryNoteLine().getClientDeliveryNote().getBatch().getID() == batchID) {
						// This means that the item has already been scanned out in this same batch AND has to be deactivated
						uisi = fillScanInfoForOutscan(uri, late, idCDN, batch, allowedFlags, null, true, true);
					} else {
						// This means that the scan was in another batch or scanned out previously but after that it was brought back
						// IT IS VERY IMPORTANT TO MENTION THAT THE info USED FOR OUTSCANNING HAS BEEN USED BELOW!!!  uri does not contain any information regarding outscanning!!!
						uisi = fillScanInfoForOutscan(uri, late, idCDN, batch, allowedFlags, true);
					}

					ex.setURIScanInfo(uisi);
					throw ex;
				}
			}

			// A full batch still takes the item when the client already has a delivery note in it
			// (idCDN != -1), or when the item was inscanned into this very batch and the customer
			// accepts other clients.
			if (!batch.isBatchFull(batchMaxWashes) || idCDN != -1 || (inscanBatch != null && inscanBatch.getID() == batchID && crs.getAcceptOtherClients() == 1)) {
				// the batch may take the item
			} else {
				throw new ServerArchipelException(res.getString("BatchIsFullIt"));
			}
			if (hasRESIDENTDELNOTE && batch.getCustomer() != null && crs.isPresortCustomer()) {
				//verstuur een flag presort bad=1
				// load pb
				long idPb = pdPresortBatch.getUniquePresortBatch(batchID, presortNumber);
				if (idPb > 0) {
					PresortBatch pb = new PresortBatch(idPb);
					pdPresortBatch.loadInfo(pb);
					// A closed presort batch whose rdn was created (value 2) refuses the item; one
					// closed without it only marks the result with a warning so the caller can ask
					// to reopen.
					if (pb.isClosed() && pb.getRdnCreated() == 2) {
						//trying to scan in batch for a presonr for which z_rdn already happened
						throw new ServerArchipelException(res.getString("BatchClosedForPresort") + " " + presortNumber + ". " + res.getString("ItemNotAccepted"));
					} else if (pb.isClosed() && pb.getRdnCreated() != 2) {
						askReopenPresortBatch = true;
					}
				}

			}

		}
		if (late) {
			// A late scan without a positive batch id carries no batch into the scan info.
			batch = batchID > 0 ? new Batch(batchID) : null;
			if (uri.getStay().getStayType() == 5 && uri.getStay().getStayNr() != 60) {
				throw new ServerArchipelException(res.getString("ItemIs") + " " + uri.getStay().getDescription(session.getCurrentLanguage()));
			}
		}

		// route of the next delivery for the client
		Route routeInfo = null;
		// The next route stop from today is looked up only when scanning by route; no stop leaves
		// routeInfo null.
		if (pwbScanByRoute) {
			DeliveryPoint delp = pdClient.getClientDeliveryPoint(client.getID());
			RouteStop rs = null;
			Date dateD = Date.valueOf(LocalDate.now());
			DeliverySchemeProcedures delSchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
			rs = delSchemeProcedures.getNextRouteStopForCustomer(dateD, client.getCustomer().getID(), -1, 5, false, delp == null ? -1 : delp.getID());

			if (rs != null) {
				routeInfo = rs.getRoute();
			}
		}
		// Outscan info may already be loaded by a path that then threw; on the normal path it is
		// loaded here once.
		if (!loadScanInfo) {
			try {
				pdUniqueResidentialItem.loadInfoForOUTSCAN(uri);
			} catch (Exception e) {
				throw new ServerArchipelException(res.getString("CouldNotLoadINFO"), e);
			}
		}
		URIScanInfo uisi = fillScanInfoForOutscan(uri, late, idCDN, batch, allowedFlags, routeInfo);

		// Warning "1" signals that the presort batch is closed and may be reopened.
		if (uisi != null && askReopenPresortBatch) {
			uisi.setWarning(String.valueOf(1));
		}
		return uisi;
	}

	/**
	 * A batch customer wins over the item's client; without one, the customer id is looked up from
	 * the item's client.
	 */
	private Client determineClientPerURI(UniqueResidentialItem uri, Batch batch) throws ServerArchipelException {

		//customer from batch is always more important than from uri
		long customerID = batch.getCustomer() != null ? batch.getCustomer().getID() : 0L;
		if (customerID <= 0) {
			//this will populate on client when customerID  is found and if we have dummy room and several clients for dummy room
			customerID = helperService.getIdByCode("CLIENT", "CLIENT_ID", "CUSTOMER_ID", uri.getClient().getID());
		}

		long clientID = uri.getClient().getID();

		return determineClient(clientID, customerID);
	}

	/**
	 * For linen per client 1 and a dummy room resident, the real resident of that room replaces
	 * the dummy when found.
	 */
	protected Client determineClient(long clientID, long customerID) throws ServerArchipelException {
		int linenPerClient = pdCustomer.getLinenPerClient(customerID);
		Client client = pdClient.getClientByID(clientID);

		//when you have a client connected to a customer with LinenPerClient=BATCH and that client if dummy room then you have to search the actual clients because dummy room is not corect to use
		if (linenPerClient == 1 && client.getClientType() == 4 && client instanceof ClientResident) {
			ClientResident c2 = pdClient.getClientForDummyRoom(client.getID());
			if (c2 != null) {
				Date currentDate = Date.valueOf(LocalDate.now());
				// Active means activated on or before today and deactivated after today; deceased
				// means a decease date on or before today.
				boolean clientActive = ABSDateUtils.compareSQLDates(c2.getDateActive(), currentDate) <= 0 && ABSDateUtils.compareSQLDates(c2.getDateInactive(), currentDate) > 0;
				boolean clientDeceased = c2.getDeceseadDate() != null && ABSDateUtils.compareSQLDates(c2.getDeceseadDate(), currentDate) <= 0;
				// The dummy is kept only for a resident who is inactive and already deceased.
				if (clientActive || !clientActive && !clientDeceased) {
					client = c2;
				}
			}
		}
		return client;
	}

	/**
	 * With the rule on, an empty batch takes any customer; otherwise the customer needs a delivery
	 * note already in the batch.
	 */
	private boolean shouldAllowThisCustomerInBatch(long customerID, long batchID) throws ServerArchipelException {
		//check if customer can be added to the batch
		if (ssCHECKONNEWCUSTOMERINBATCH != 1) {
			//rule not needed
			return true;
		}

		boolean exists = pdClientDeliveryNote.existsCDNForBatch(batchID);
		if (!exists) { //is batch empty? => add customer
			return true;
		}
		//if any clientDeliveryNote found with the batch and the calling customer then alowed get the first one found
		long idCDN2 = pdClientDeliveryNote.getAnyClientDelNoteIDInBatch(customerID, batchID, -1);
		return idCDN2 > 0;
	}

	@Override
	public URIScanInfo getURIforOUTSCANSORTDEVICE(String idCode, long batchID, boolean late, int presortNumber, ArrayList allowedFlags, long sortSessionID) throws ServerArchipelException {

		// Sort devices never get UnknownIDCodeException; the sort session must also accept the
		// item's client before row and position codes are filled in.
		URIScanInfo usi = getURIforOUTSCAN(idCode, batchID, late, presortNumber, allowedFlags, false);
		pdLTXSortingStation.checkSortSessionLocationForClient(sortSessionID, usi.getClientID());

		pdLTXSortingStation.loadRowCodeAndPositionCode(usi, sortSessionID);
		return usi;
	}

	private URIScanInfo fillScanInfoForOutscan(UniqueResidentialItem uri, boolean late, long idCDN, Batch batch, ArrayList allowedFlags, boolean isRescanned) throws ServerArchipelException {
		// same as the overload with route info, without a route
		return fillScanInfoForOutscan(uri, late, idCDN, batch, allowedFlags, null, isRescanned);
	}

}
