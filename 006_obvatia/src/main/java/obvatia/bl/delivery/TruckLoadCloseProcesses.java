package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.truckload.TruckLoadCloseResponseDTO;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Closes the truck load of a route control: the consignment notes of its delivery notes (not
 * cancelled) are generated and the truck load status becomes closed (4). The response lists the
 * consignment notes; closing a truck that is closed already reports TRUCKLOADALREADYCLOSED.
 */
@Service
@Scope("prototype")
public class TruckLoadCloseProcesses implements MethodObject {

	static final int TRUCKLOAD_CLOSED = 4;

	private PDPackingNote pdPackingNote;

	public TruckLoadCloseResponseDTO closeTruckLoad(long routeControlID) throws ServerArchipelException {
		if (BillingSql.exists("select 1 from ROUTECONTROLEXTRAINFO where ROUTECONTROL_ID = ? and TRUCKLOADSTATUS = ?", routeControlID, TRUCKLOAD_CLOSED)) {
			TruckLoadCloseResponseDTO response = new TruckLoadCloseResponseDTO();
			response.setConsNoteNumberList(new ArrayList<>());
			response.setErrorCode("TRUCKLOADALREADYCLOSED");
			return response;
		}
		return close(routeControlID);
	}

	/** For the truck load assistant: a closed truck is closed again (its consignment notes are listed). */
	public TruckLoadCloseResponseDTO closeTruckLoadForTLA(long routeControlID) throws ServerArchipelException {
		return close(routeControlID);
	}

	private TruckLoadCloseResponseDTO close(long routeControlID) throws ServerArchipelException {
		List<Long> noteIDs = BillingSql.list("select PN.PACKINGNOTE_ID from PACKINGNOTE PN join STATUS S on S.STATUS_ID = PN.STATUS_ID where PN.ROUTECONTROL_ID = ?"
				+ " and S.CODE <> '40' order by PN.STOPNUMBER, PN.NOTENUMBER", rs -> rs.getLong(1), routeControlID);
		List<ConsignmentNote> consignmentNotes = new ArrayList<>();
		PackingNoteGenerator generator = getBean(PackingNoteGenerator.class);
		for (Long noteID : noteIDs) {
			PackingNote note = new PackingNote(noteID);
			pdPackingNote.load(note);
			if (note.getConsignmentNoteID() <= 0) {
				generator.generateConsignmentNotes(null, note, note, consignmentNotes);
			}
		}
		List<Long> consignmentNoteIDs = new ArrayList<>(BillingSql.list("select distinct CONSIGNMENTNOTE_ID from PACKINGNOTE where ROUTECONTROL_ID = ?"
				+ " and CONSIGNMENTNOTE_ID is not null order by CONSIGNMENTNOTE_ID", rs -> rs.getLong(1), routeControlID));
		int updated = BillingSql.update("update ROUTECONTROLEXTRAINFO set TRUCKLOADSTATUS = ? where ROUTECONTROL_ID = ?", TRUCKLOAD_CLOSED, routeControlID);
		if (updated == 0) {
			BillingSql.update("insert into ROUTECONTROLEXTRAINFO (ROUTECONTROL_ID, TRUCKLOADSTATUS) values (?, ?)", routeControlID, TRUCKLOAD_CLOSED);
		}
		TruckLoadCloseResponseDTO response = new TruckLoadCloseResponseDTO();
		response.setConsNoteNumberList(consignmentNoteIDs);
		return response;
	}
}
