package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The number of colli of a delivery note: its containers, or the containers printed for its
 * stop and distribution point when there are more of those (at least one).
 */
@Service
@Scope("prototype")
public class PackingNoteOperations implements MethodObject {

	private PDPackingNoteContainer pdPackingNoteContainer;

	/** After the note is created: its colli from its containers and the containers of its stop. */
	public void updateColliAndLinkContainerToPN(PackingNote packingNote) throws ServerArchipelException {
		// The note's own container count; the containers printed for its stop can only raise it,
		// never lower it.
		int colli = pdPackingNoteContainer.getNumberOfContainersPerDeliveryNoteWithDefault_1(packingNote.getID());
		if (packingNote.getStop() != null && packingNote.getDistributionPoint() != null) {
			// A note without a stop or a distribution point keeps its own container count.
			colli = Math.max(colli, containersPerStop(packingNote.getStop().getID(), packingNote.getDistributionPoint().getID()));
		}
		storeColli(packingNote, colli);
	}

	/**
	 * A container was printed for the stop and distribution point of the note: the note counts it
	 * (one more colli when adding, else the containers of the stop).
	 */
	public void updateColliAndLinkContainerToPN(PackingNote packingNote, ContainersPerStop containersPerStop, boolean add) throws ServerArchipelException {
		int printed = containersPerStop(containersPerStop.getStop().getID(), containersPerStop.getDistributionPoint().getID());
		// Adding raises the stored colli by one unless the stop already has more printed (stored
		// 3, printed 2 gives 4; printed 5 gives 5). Otherwise colli becomes the printed count,
		// even when lower or 0.
		long colli = add ? Math.max(packingNote.getNumberOfColli() + 1, printed) : printed;
		storeColli(packingNote, colli);
	}

	private static int containersPerStop(long stopID, long distributionPointID) throws ServerArchipelException {
		// count(*) always returns one row, 0 when the stop has no containers.
		return (int) BillingSql.longValue("select count(*) from CONTAINERSPERSTOP where STOP_ID = ? and DISTRIBUTIONPOINT_ID = ?", stopID, distributionPointID);
	}

	private static void storeColli(PackingNote packingNote, long colli) throws ServerArchipelException {
		// Both the object and its row get the new value, so callers holding the note see it
		// without reloading.
		packingNote.setNumberOfColli(colli);
		BillingSql.update("update PACKINGNOTE set NUMBEROFCOLLI = ?, TIMESTAMP = ? where PACKINGNOTE_ID = ?", colli, PDRowSupport.now(), packingNote.getID());
	}
}
