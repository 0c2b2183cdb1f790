package obvatia.dal.applicationaccess;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dto.ra.ContactFollowUpNoteDTO;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Which contact follow-up notes the route assistant of a route (on a mobile device) has received
 * (CONTACTFOLLOWUPNOTERASYNC).
 */
@Repository
public class PDContactFollowUpNoteRASync implements IPersistenceDelegateBasic {

	/**
	 * Records that the device of the route received the follow-up notes (once per note).
	 */
	public void addNewContactFollowUpNotesRASync(List<ContactFollowUpNoteDTO> followUpNotes, long routeControlID, long mobileDeviceID)
			throws ServerArchipelException {
		// A null list does nothing, like an empty one.
		if (followUpNotes == null) {
			return;
		}
		// Every row written by one call gets the same timestamp.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		for (ContactFollowUpNoteDTO note : followUpNotes) {
			// The existence check keeps at most one row per note, route control and device.
			if (!SqlRunner.exists("select 1 from CONTACTFOLLOWUPNOTERASYNC where CONTACTFOLLOWUPNOTE_ID = ? and ROUTECONTROL_ID = ? "
					+ "and MOBILEDEVICE_ID = ?", note.getContactFollowUpNoteID(), routeControlID, mobileDeviceID)) {
				SqlRunner.update("insert into CONTACTFOLLOWUPNOTERASYNC (CONTACTFOLLOWUPNOTE_ID, ROUTECONTROL_ID, MOBILEDEVICE_ID, TIMESTAMP) "
						+ "values (?, ?, ?, ?)", note.getContactFollowUpNoteID(), routeControlID, mobileDeviceID, now);
			}
		}
	}
}
