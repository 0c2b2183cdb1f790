package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Cancels a stop of a route control: it becomes cancelled (stop status 1) and, when asked, its
 * delivery notes are released from it (no route control, stop or route any more).
 */
@Service
@Scope("prototype")
public class StopProcessor implements MethodObject {

	/** Stop status of a cancelled stop. */
	static final int STOP_CANCELLED = 1;

	private PDPackingNote pdPackingNote;

	/**
	 * Notes are released before the status changes, so if releasing them throws, the stop status
	 * is not updated.
	 */
	public void cancelStop(long stopID, boolean releasePackingNotes) throws ServerArchipelException {
		if (releasePackingNotes) {
			pdPackingNote.updatePackingNotesForCancelStop(stopID);
		}
		// Any current status is overwritten, including a stop already cancelled, and the row is
		// stamped with the current user and time. An unknown stopID updates no row.
		BillingSql.update("update STOP set STATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOP_ID = ?", STOP_CANCELLED, getCurrentSystemUser().getID(),
				PDRowSupport.now(), stopID);
	}
}
