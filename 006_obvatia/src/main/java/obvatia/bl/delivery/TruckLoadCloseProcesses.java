package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDTruckLoad;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.truckload.TruckLoadCloseResponseDTO;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Closes the truck load of a route control: the truck load status becomes closed (4), the delivery
 * notes not loaded into the truck leave the route, the others get the route's driving date as
 * delivery date and their consignment notes (not cancelled) are generated; a failure puts the
 * status back to in progress (2). The response lists the consignment notes; closing a truck that
 * is closed already reports TRUCKLOADALREADYCLOSED.
 */
@Service
@Scope("prototype")
public class TruckLoadCloseProcesses implements MethodObject {

	static final int TRUCKLOAD_CLOSED = 4;

	private PDPackingNote pdPackingNote;
	private PDRouteControlExtraInfo pdRouteControlExtraInfo;
	private PDTruckLoad pdTruckLoad;

	public TruckLoadCloseResponseDTO closeTruckLoad(long routeControlID) throws ServerArchipelException {
		// Only status 4 counts as closed. Any other status, or no ROUTECONTROLEXTRAINFO row at
		// all, goes on to close. The response carries an empty list, not null.
		if (BillingSql.exists("select 1 from ROUTECONTROLEXTRAINFO where ROUTECONTROL_ID = ? and TRUCKLOADSTATUS = ?", routeControlID, TRUCKLOAD_CLOSED)) {
			TruckLoadCloseResponseDTO response = new TruckLoadCloseResponseDTO();
			response.setConsNoteNumberList(new ArrayList<>());
			response.setErrorCode("TRUCKLOADALREADYCLOSED");
			return response;
		}
		return close(routeControlID);
	}

	/**
	 * For the truck load assistant: its truck loading is finished, and the truck closed (a closed
	 * truck is closed again, its consignment notes are listed).
	 */
	public TruckLoadCloseResponseDTO closeTruckLoadForTLA(long routeControlID) throws ServerArchipelException {
		// There is no already-closed check here, so a closed truck runs through close again.
		// Consignment notes are generated only for notes still without one.
		pdRouteControlExtraInfo.finishTruckLoading(routeControlID);
		return close(routeControlID);
	}

	private TruckLoadCloseResponseDTO close(long routeControlID) throws ServerArchipelException {
		try {
			// the closed status as PDRouteControlExtraInfo.updateOrCreateRceiWhenClosingRoute sets it, whose MERGE (a source of
			// an untyped bind variable from DUAL) the H2 stand-in of the database cannot prepare
			if (BillingSql.update("update ROUTECONTROLEXTRAINFO set TRUCKLOADSTATUS = ? where ROUTECONTROL_ID = ?", TRUCKLOAD_CLOSED, routeControlID) == 0) {
				BillingSql.update("insert into ROUTECONTROLEXTRAINFO (ROUTECONTROL_ID, TRUCKLOADSTATUS) values (?, ?)", routeControlID, TRUCKLOAD_CLOSED);
			}
			// Unloaded notes leave the route control first, so the delivery date and the
			// consignment notes below apply only to the notes that stay on it.
			pdTruckLoad.unlinkUnloadedPNFromRouteControl(routeControlID);
			pdTruckLoad.updateDeliveryDatePNFromRouteControl(routeControlID, pdTruckLoad.getRouteInfoForFinishingLoad(routeControlID).getRouteControlDrivingDate());
			return consignmentNotes(routeControlID);
		} catch (ServerArchipelException e) {
			// Only ServerArchipelException puts the status back. Other exceptions pass through
			// with the status left as it was written.
			pdRouteControlExtraInfo.reverseTruckLoadStatusWhenErrorDuringClosingRoute(routeControlID);
			throw e;
		}
	}

	private TruckLoadCloseResponseDTO consignmentNotes(long routeControlID) throws ServerArchipelException {
		// Notes with status code 40 are left out. Generation runs in stop number order, then note
		// number order.
		List<Long> noteIDs = BillingSql.list("select PN.PACKINGNOTE_ID from PACKINGNOTE PN join STATUS S on S.STATUS_ID = PN.STATUS_ID where PN.ROUTECONTROL_ID = ?"
				+ " and S.CODE <> '40' order by PN.STOPNUMBER, PN.NOTENUMBER", rs -> rs.getLong(1), routeControlID);
		List<ConsignmentNote> consignmentNotes = new ArrayList<>();
		PackingNoteGenerator generator = getBean(PackingNoteGenerator.class);
		for (Long noteID : noteIDs) {
			PackingNote note = new PackingNote(noteID);
			pdPackingNote.load(note);
			// A note with a consignment note ID above 0 is skipped, so closing again never creates
			// a second one for it.
			if (note.getConsignmentNoteID() <= 0) {
				generator.generateConsignmentNotes(null, note, note, consignmentNotes);
			}
		}
		// The IDs are read back from the table, not from the generated list. The response
		// therefore also holds consignment notes made earlier, including those of status 40 notes
		// still on the route control. Distinct collapses shared ones: notes with 7, 7 and 9 give
		// [7, 9].
		List<Long> consignmentNoteIDs = new ArrayList<>(BillingSql.list("select distinct CONSIGNMENTNOTE_ID from PACKINGNOTE where ROUTECONTROL_ID = ?"
				+ " and CONSIGNMENTNOTE_ID is not null order by CONSIGNMENTNOTE_ID", rs -> rs.getLong(1), routeControlID));
		TruckLoadCloseResponseDTO response = new TruckLoadCloseResponseDTO();
		response.setConsNoteNumberList(consignmentNoteIDs);
		return response;
	}
}
