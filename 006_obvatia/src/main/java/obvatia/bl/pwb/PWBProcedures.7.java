package obvatia.bl.pwb;
import obvatia.bl.DescriptionObject;
import obvatia.bl.MethodObject;
import obvatia.bl.delivery.Route;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.ClientDeliveryNoteLineScan;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.bl.pwb.UniqueResidentialItemProduct;
import obvatia.bl.pwb.URIScanInfo;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.garment.PDFlag;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteLine;
import obvatia.dal.pwb.PDClientDeliveryNoteLineScan;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.MyFlagComparator;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PWBProcedures implements IPWBProcedures, MethodObject {

	/**
	 * The session is read when the prototype bean is created, so each instance keeps the session
	 * current at that moment.
	 */
	private Session session = ServerSessionMgr.getCurrentSession();
	private PDClient pdClient;
	private PDClientDeliveryNote pdClientDeliveryNote;
	private PDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	private PDClientDeliveryNoteLineScan pdClientDeliveryNoteLineScan;
	private PDCustomer pdCustomer;
	private PDCustomerResidentialSettings pdCustomerResidentialSettings;
	private PDFlag pdFlag;
	private PDStatus pdStatus;
	private boolean emptyBoxAllowed;
	private URIScanInfo fillScanInfoForOutscan(UniqueResidentialItem uri, boolean late, long idCDN, Batch batch, ArrayList allowedFlags, Route routeInfo) throws ServerArchipelException {
		return fillScanInfoForOutscan(uri, late, idCDN, batch, allowedFlags, routeInfo, false);
	}

	

	private URIScanInfo fillScanInfoForOutscan(UniqueResidentialItem uri, boolean late, long idCDN, Batch batch, ArrayList allowedFlags, Route routeInfo, boolean isRescanned) throws ServerArchipelException {
		return fillScanInfoForOutscan(uri, late, idCDN, batch, allowedFlags, routeInfo, isRescanned, false);
	}

	private URIScanInfo fillScanInfoForOutscan(UniqueResidentialItem uri, boolean late, long idCDN, Batch batch, ArrayList allowedFlags, Route routeInfo, boolean isRescanned, boolean rescannedInInscanBatch) throws ServerArchipelException {
		URIScanInfo uisi = new URIScanInfo();

		pdStatus.loadInfo(uri.getStatus());


		uisi.setId(uri.getID());
		uisi.setUriPrimaryID(uri.getPrimaryid());
		uisi.setCustomerAddressCity(uri.getClient().getCustomer().getVisitAddress().getCity());
		uisi.setCustomerAddressStreet(uri.getClient().getCustomer().getVisitAddress().getStreet());
		uisi.setCustomerAddressZIP(uri.getClient().getCustomer().getVisitAddress().getZipCode() != null ? uri.getClient().getCustomer().getVisitAddress().getZipCode() : "");
		uisi.setDepartmentNo(uri.getDepNumber());
		uisi.setDepartmentDescription(uri.getDepDescription());
		uisi.setRoomNo(uri.getDepRoomNumber());

		DescriptionObject dObj;

		pdCustomer.loadInfo(uri.getClient().getCustomer());
		pdCustomerResidentialSettings.loadInfo(uri.getClient().getCustomer().getCustomerResidentialSettings());
		uisi.setCustomerID(uri.getClient().getCustomer().getID());
		uisi.setCustomerNumber(uri.getClient().getCustomer().getNumber());
		uisi.setCustomerName(uri.getClient().getCustomer().getName());
		uisi.setClientID(uri.getClient().getID());
		uisi.setClientNumber(uri.getClient().getClientNumber());
		uisi.setClientName((uri.getClient().getFirstName() == null) ? uri.getClient().getName() : uri.getClient().getName() + ", " + uri.getClient().getFirstName());
		if (uri instanceof UniqueResidentialItemProduct) {
			// The warning fires when this wash will be the last allowed one, e.g. 49 washes done
			// with a maximum of 50. It only matches that exact count, so items already past the
			// maximum get no warning.
			if (((UniqueResidentialItemProduct) uri).getNumberOfWashes() + 1 == ((UniqueResidentialItemProduct) uri).getProduct().getMaxWashes()) {
				uisi.setWarning("Item has reached maximum washings.");
				//todo This has to be changed to some nice red text with a different command to click to continue or something like that.
			}
			UniqueResidentialItemProduct urip = (UniqueResidentialItemProduct) uri;
			uisi.setProductID(urip.getProduct().getID());
			uisi.setProductCode(urip.getProduct().getCode());
			dObj = urip.getProduct().getDescription(session.getCurrentLanguage());
			uisi.setProductDescription((dObj == null) ? null : dObj.getDescription());
			uisi.setSizeID(urip.getSizeDefinition().getID());
			uisi.setSizeCode(urip.getSizeDefinition().getCode());
			dObj = urip.getSizeDefinition().getDescription(session.getCurrentLanguage());
			uisi.setSizeDescription((dObj == null) ? null : dObj.getDescription());
			if (urip.getProduct().getProductGroup() != null) {
				uisi.setProductGroupCode(urip.getProduct().getProductGroup().getCode());
				dObj = urip.getProduct().getProductGroup().getDescription(session.getCurrentLanguage());
				uisi.setProductGroupDescription((dObj == null) ? null : dObj.getDescription());
			}
			uisi.setFinishingMethodID(urip.getFinishingMethod().getID());
			uisi.setFinishingMethodCode(urip.getFinishingMethod().getCode());
			dObj = urip.getFinishingMethod().getDescription(session.getCurrentLanguage());
			uisi.setFinishingMethodDescr((dObj == null) ? null : dObj.getDescription());
			uisi.setFinishingMethodPrintStickerAtOutscan(urip.getFinishingMethod().isPrintStickerAtOutscan());
		} else {
			// Items without a product get -1 ids and null codes so the client can tell "no
			// product" apart from a real product id.
			uisi.setProductID(-1);
			uisi.setProductCode(null);
			uisi.setProductDescription(null);
			uisi.setSizeID(-1);
			uisi.setSizeCode(null);
			uisi.setSizeDescription(null);
			uisi.setFinishingMethodID(-1);
			uisi.setFinishingMethodCode(null);
			uisi.setFinishingMethodDescr(null);
			uisi.setFinishingMethodPrintStickerAtOutscan(false);
		}
		dObj = uri.getStatus().getDescription(session.getCurrentLanguage());
		uisi.setStatusDescription((dObj == null) ? null : dObj.getDescription());
		uisi.setStayNr(uri.getStay().getStayNr());
		dObj = uri.getStay().getDescription(session.getCurrentLanguage());
		uisi.setStayDescription((dObj == null) ? null : dObj.getDescription());
		uisi.setStayChangeDate(uri.getLastStayDate());
		// Status code "20" is the only one that counts as unassigned; every other status is
		// reported as assigned.
		uisi.setAssigned(uri.getStatus().getCode().equals("20") ? false : true);

		// The bulk-inscan check only runs for on-time scans that have no delivery note id yet.
		if (!late && idCDN <= 0) {
			if (uri.getClient().getCustomer().getCustomerResidentialSettings().getInscanBulkAllowed() != 0) {
				// Batches with origin 4 skip the check for a delivery note in the batch.
				if (batch != null && batch.getOrigin() == 4) {
					//OK, this is fine..
				} else {
					// A batch id of 0 is passed when there is no batch, so the lookup covers the
					// customer without a batch.
					long idCDN2 = pdClientDeliveryNote.getAnyClientDelNoteIDInBatch(uri.getClient().getCustomer().getID(), batch == null ? 0 : batch.getID(), -1L);
					if (idCDN2 <= 0) {
						// getWarning may still be null here, in which case string concatenation
						// yields the text "null" followed by the suffix.
						uisi.setWarning(uisi.getWarning() + "xxx");//todo make this nicer
					}
				}
			}
		}

		ArrayList flags = getFlagsList(uri.getID(), allowedFlags);

		if (uri.getClient().getFlag() != null) {
			// The client flag is applied only once its start date is today or earlier.
			if (ABSDateUtils.compareSQLDates(uri.getClient().getFlagStartDate(), Date.valueOf(LocalDate.now())) <= 0) { //If comes after start date
				pdFlag.loadInfo(uri.getClient().getFlag());
				// This marks the shared flag object on the client itself, not a copy, so the mark
				// persists beyond this scan info.
				uri.getClient().getFlag().setClientFlag(true);
				if (!flags.contains(uri.getClient().getFlag())) {
					// The client flag goes in front and is added only if the item's own flags
					// don't already contain it, so it never appears twice.
					flags.add(0, uri.getClient().getFlag());
				}
			}
			// Sorting happens whenever the client has a flag, even if it is not yet active, so the
			// list order can differ from getFlagsList's order.
			Collections.sort(flags, new MyFlagComparator(allowedFlags));
		}

		uisi.setFlags(flags);
		// Without route info the route number is 0 and the description null.
		uisi.setRouteNumber(routeInfo != null ? routeInfo.getRouteNumber() : 0);
		uisi.setRouteDescription(routeInfo != null ? routeInfo.getDescription() : null);

		// Sorting info must come after the flags and route are set; with a rescan it may also look
		// up or compute the box number.
		fillSortingInfoForOutscan(uri, uisi, (batch == null ? 0 : batch.getID()), isRescanned);
		// Only rescans done inside an inscan batch are reported as rescanned; a rescan alone is
		// not enough.
		uisi.setRescanned(isRescanned && rescannedInInscanBatch);

		return uisi;
	}
	
	/**
	 * Load scan builds the same item, customer, status and flag data as the outscan version but
	 * skips the wash warning, the bulk-inscan check and all sorting and box information.
	 */
	private URIScanInfo fillScanInfoForLoadScan(UniqueResidentialItem uri, ArrayList allowedFlags, Route routeInfo) throws ServerArchipelException {
		URIScanInfo uisi = new URIScanInfo();

		// Defaults are set first so non-product items keep -1 ids; product items overwrite them
		// below.
		uisi.setProductID(-1);
		uisi.setSizeID(-1);
		uisi.setFinishingMethodID(-1);
		uisi.setFinishingMethodPrintStickerAtOutscan(false);

		pdStatus.loadInfo(uri.getStatus());
		
		uisi.setId(uri.getID());
		uisi.setUriPrimaryID(uri.getPrimaryid());
		uisi.setCustomerAddressCity(uri.getClient().getCustomer().getVisitAddress().getCity());
		uisi.setCustomerAddressStreet(uri.getClient().getCustomer().getVisitAddress().getStreet());
		uisi.setCustomerAddressZIP(uri.getClient().getCustomer().getVisitAddress().getZipCode() != null ? uri.getClient().getCustomer().getVisitAddress().getZipCode() : "");
		uisi.setDepartmentNo(uri.getDepNumber());
		uisi.setDepartmentDescription(uri.getDepDescription());
		uisi.setRoomNo(uri.getDepRoomNumber());

		DescriptionObject dObj;

		pdCustomer.loadInfo(uri.getClient().getCustomer());
		pdCustomerResidentialSettings.loadInfo(uri.getClient().getCustomer().getCustomerResidentialSettings());
		uisi.setCustomerID(uri.getClient().getCustomer().getID());
		uisi.setCustomerNumber(uri.getClient().getCustomer().getNumber());
		uisi.setCustomerName(uri.getClient().getCustomer().getName());
		uisi.setClientID(uri.getClient().getID());
		uisi.setClientNumber(uri.getClient().getClientNumber());
		uisi.setClientName((uri.getClient().getFirstName() == null) ? uri.getClient().getName() : uri.getClient().getName() + ", " + uri.getClient().getFirstName());
		if (uri instanceof UniqueResidentialItemProduct) {
			UniqueResidentialItemProduct urip = (UniqueResidentialItemProduct) uri;
			uisi.setProductID(urip.getProduct().getID());
			uisi.setProductCode(urip.getProduct().getCode());
			dObj = urip.getProduct().getDescription(session.getCurrentLanguage());
			uisi.setProductDescription((dObj == null) ? null : dObj.getDescription());
			uisi.setSizeID(urip.getSizeDefinition().getID());
			uisi.setSizeCode(urip.getSizeDefinition().getCode());
			dObj = urip.getSizeDefinition().getDescription(session.getCurrentLanguage());
			uisi.setSizeDescription((dObj == null) ? null : dObj.getDescription());
			if (urip.getProduct().getProductGroup() != null) {
				uisi.setProductGroupCode(urip.getProduct().getProductGroup().getCode());
				dObj = urip.getProduct().getProductGroup().getDescription(session.getCurrentLanguage());
				uisi.setProductGroupDescription((dObj == null) ? null : dObj.getDescription());
			}
			uisi.setFinishingMethodID(urip.getFinishingMethod().getID());
			uisi.setFinishingMethodCode(urip.getFinishingMethod().getCode());
			dObj = urip.getFinishingMethod().getDescription(session.getCurrentLanguage());
			uisi.setFinishingMethodDescr((dObj == null) ? null : dObj.getDescription());
			uisi.setFinishingMethodPrintStickerAtOutscan(urip.getFinishingMethod().isPrintStickerAtOutscan());
		}

		dObj = uri.getStatus().getDescription(session.getCurrentLanguage());
		uisi.setStatusDescription((dObj == null) ? null : dObj.getDescription());
		uisi.setStayNr(uri.getStay().getStayNr());
		dObj = uri.getStay().getDescription(session.getCurrentLanguage());
		uisi.setStayDescription((dObj == null) ? null : dObj.getDescription());
		uisi.setStayChangeDate(uri.getLastStayDate());
		uisi.setAssigned(uri.getStatus().getCode().equals("20") ? false : true);

		ArrayList flags = getFlagsList(uri.getID(), allowedFlags);

		if (uri.getClient().getFlag() != null) {
			if (ABSDateUtils.compareSQLDates(uri.getClient().getFlagStartDate(), Date.valueOf(LocalDate.now())) <= 0) { //If comes after start date
				pdFlag.loadInfo(uri.getClient().getFlag());
				uri.getClient().getFlag().setClientFlag(true);
				if (!flags.contains(uri.getClient().getFlag())) {
					flags.add(0, uri.getClient().getFlag());
				}
			}
			Collections.sort(flags, new MyFlagComparator(allowedFlags));
		}

		uisi.setFlags(flags);
		uisi.setRouteNumber(routeInfo != null ? routeInfo.getRouteNumber() : 0);
		uisi.setRouteDescription(routeInfo != null ? routeInfo.getDescription() : null);

		return uisi;
	}

	private void fillSortingInfoForOutscan(UniqueResidentialItem uri, URIScanInfo uisi, long batchID, boolean isRescanned) throws ServerArchipelException {
		int outScanSortBatchInfoType = uri.getClient().getCustomer().getCustomerResidentialSettings().getOutScanSort();
		Client client = uri.getClient();
		uisi.setSortingInfo(outScanSortBatchInfoType);
		//Private persons only get sorting info for sort types 3 to 6
		if (client instanceof ClientPrivatePerson) {
			// For a private person only sort types 3 to 6 continue; every other type returns here
			// with sorting info 1 and 2 and the box number left unset.
			if (outScanSortBatchInfoType != 6 && outScanSortBatchInfoType != 5 && outScanSortBatchInfoType != 4 && outScanSortBatchInfoType != 3) {
				return;
			}
		}
		String str1 = null;
		String str2 = null;
		// Types 1, 2, 4 and 5 fill sorting info 1 from the client; type 7 fills sorting info 2
		// instead; type 6 uses the client number as text; type 3 and unknown types leave both
		// null.
		switch (outScanSortBatchInfoType) {
			case 1:
			case 2:
			case 4:
			case 5:
				str1 = pdClient.getClientSortingInfo(outScanSortBatchInfoType, client.getID(), client instanceof ClientPrivatePerson);
				str2 = null;
				break;
			case 3:
				str1 = null;
				str2 = null;
				break;
			case 7:
				str1 = null;
				str2 = pdClient.getClientSortingInfo(outScanSortBatchInfoType, client.getID(), client instanceof ClientPrivatePerson);
				break;
			case 6:
				str1 = "" + client.getClientNumber();
				str2 = null;
				break;
			default:
				break;
		}
		// Without a rescan the box number on the scan info is left untouched.
		if (isRescanned) {//We can only really change box number if we have rescanned stuff.
			ClientDeliveryNote cdn = null;
			int boxNumber = 0;
			Object[] cdnObjects = computeClientDeliveryNote(uri, batchID);
			if (cdnObjects[0] != null) {
				cdn = (ClientDeliveryNote) cdnObjects[0];
				boxNumber = cdn.getBoxNumber();//We use this info.
			} else {//No delivery note yet: take the next box number in the batch.
				boolean presort = uri.getClient().getCustomer().getCustomerResidentialSettings().isPresortCustomer();
				// Box numbers continue from the highest one in the batch, e.g. highest 7 gives box
				// 8. For presort customers the search is limited to the client's presort number;
				// otherwise 0 is passed.
				boxNumber = pdClientDeliveryNote.getHighestBoxNumberInBatch(batchID, presort ? client.getPresortNumber() : 0) + 1;
			}
			uisi.setBoxNumber(boxNumber);
		}
		uisi.setSortingInfo1(str1);
		uisi.setSortingInfo2(str2);
	}

	public Object[] computeClientDeliveryNote(UniqueResidentialItem uri, long batchID) throws ServerArchipelException {
		ClientDeliveryNote cdn = null;
		ClientDeliveryNoteLine cdnl = null;
		ClientDeliveryNoteLineScan cdnls = null;
		// Only items whose stay number is 10 or 15 can reuse the delivery note from their inscan
		// line scan; any other stay goes straight to the batch lookup.
		if (uri.getStay().getStayNr() == 10 || uri.getStay().getStayNr() == 15) {
			cdnls = pdClientDeliveryNoteLineScan.getClientDeliveryNoteLineScan(uri.getID());
			// When empty boxes are allowed, the inscan scan record is ignored and the note is
			// always resolved from the batch, even if a scan exists.
			if (cdnls != null && !emptyBoxAllowed) {
				cdnl = cdnls.getInscanClientDeliveryNoteLine();
				pdClientDeliveryNoteLine.loadInfo(cdnl);
				cdn = cdnl.getClientDeliveryNote();
				pdClientDeliveryNote.loadInfo(cdn);
				// The inscan note is kept only while it is still open (no closing date) and
				// belongs to the same client, or the customer accepts other clients (setting equal
				// to 1). Otherwise it is discarded and the batch lookup decides.
				if ((cdn.getClient().getID() == uri.getClient().getID() || uri.getClient().getCustomer().getCustomerResidentialSettings().getAcceptOtherClients() == 1) && cdn.getClosingDate() == null) {//Same client (or other clients accepted) and still open, so we keep this one.
				} else {
					// The line is cleared together with the note so the returned array never pairs
					// a batch-derived note with an inscan line from a different note. The scan
					// record stays in the result.
					cdn = null;
					cdnl = null;
					cdn = getClientDeliveryNoteFromIdBatch(uri, batchID);
				}
			} else {
				cdn = getClientDeliveryNoteFromIdBatch(uri, batchID);
			}
		} else {
			cdn = getClientDeliveryNoteFromIdBatch(uri, batchID);
		}
		// Result layout is fixed: index 0 is the note, 1 the line, 2 the line scan. Any of them
		// may be null, so callers must check each slot.
		return new Object[]{cdn, cdnl, cdnls};
	}

	private ClientDeliveryNote getClientDeliveryNoteFromIdBatch(UniqueResidentialItem uri, long batchID) throws ServerArchipelException {
		ClientDeliveryNote cdn = null;
		long idCDN = -1;
		// A note already tied to this item by an earlier outscan in the batch wins; the
		// client-level lookup is only the fallback when this returns a negative id.
		idCDN = pdClientDeliveryNote.getClientDelNoteIDInBatchFromOutscan(batchID, uri.getID());
		if (idCDN < 0) {
			idCDN = pdClientDeliveryNote.getClientDelNoteIDInBatch(uri.getClient().getID(), batchID, -1, true);
		}
		// An id of 0 is treated like "not found", just as a negative one, so the method returns
		// null in both cases.
		if (idCDN > 0) {
			cdn = new ClientDeliveryNote(idCDN);
			pdClientDeliveryNote.loadInfo(cdn);
		}
		return cdn;
	}

	public ClientDeliveryNote processURIForOUTSCAN(long uriID, long batchID, boolean accept, ArrayList scanFlags, boolean late, boolean updateLabel, ArrayList allowedFlags) throws ServerArchipelException {
		return processURIForOUTSCAN(uriID, batchID, accept, scanFlags, late, updateLabel, allowedFlags, false);
	}

	public ClientDeliveryNote processURIForOUTSCAN(long uriID, long batchID, boolean accept, ArrayList scanFlags, boolean late, boolean updateLabel, ArrayList allowedFlags, boolean reopenPresortBatch) throws ServerArchipelException {
		// Both shorter overloads pass -1 for the two extra long arguments and, from the shorter
		// one, false for reopening a presort batch.
		return processURIForOUTSCAN(uriID, batchID, accept, scanFlags, late, updateLabel, allowedFlags, -1L, reopenPresortBatch, -1L);
	}


}
