package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.scan.UniqueItemLoadService;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.garment.PDRowSupport;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Cancels one delivery (packing) note: the note is locked, its items get their previous stay (and
 * status) back, their delivery scans are undone (those of a wearer restored, the others removed),
 * its containers are released, the delivery variations it processed are reopened when asked and
 * the note gets the cancelled status.
 */
@Service
@Scope("prototype")
public class DeliveryNoteCanceller implements MethodObject {

	private PDPackingNote pdPackingNote;
	private PDPackingNoteContainer pdPackingNoteContainer;
	private PDUniqueItem pdUniqueItem;
	private PDScan pdScan;
	private PDDeliveryScan pdDeliveryScan;
	private DeliveryService deliveryService;
	private UniqueItemLoadService uniqueItemLoadService;

	public void cancel(ProxyCallbackProgressListener progress, PackingNote packingNote, long cancelledStatusID, boolean restoreDeliveryVariations)
			throws ServerArchipelException {
		// The lock comes first, so every step below works on the note as locked here.
		pdPackingNote.lockAndGetUpdateInfo(packingNote);
		long businessUnitID = packingNote.getProcessBU().getID();
		pdUniqueItem.updateUniqueItemsForCancelPackingNote(packingNote.getNoteNumber(), businessUnitID);
		pdUniqueItem.updateUniqueORPacksForCancelPackingNote(packingNote.getNoteNumber(), businessUnitID);
		pdScan.updateScansORPacksForCancelPackingNote(packingNote.getNoteNumber(), businessUnitID);
		pdScan.updateScansForCancelPackingNote(packingNote.getNoteNumber(), businessUnitID);
		// Only delivery scans with both a unique item and a wearer employment are restored. The
		// distinct keeps it to one restore per item, even when the item was scanned several times
		// on the note. This query must run before the delivery scans are deleted further down.
		List<Long> items = BillingSql.list("select distinct UNIQUEITEM_LINK_ID from DELIVERYSCAN where PACKINGNOTE_ID = ? and UNIQUEITEM_LINK_ID is not null"
				+ " and WEAREREMPLOYMENT_LINK_ID is not null", rs -> rs.getLong(1), packingNote.getID());
		for (Long itemID : items) {
			deliveryService.restoreDeliveryScans(packingNote.getID(), uniqueItemLoadService.getUniqueItem(itemID));
		}
		// These updates are keyed on the note ID and run before the delivery scans of the note are
		// deleted at the end of this block.
		pdUniqueItem.updateUIforDeleteDeliveryScansForCancelPackingNote(packingNote.getID());
		pdUniqueItem.updateUniqueORPacksforDeleteDeliveryScansForCancelPackingNote(packingNote.getID());
		pdPackingNoteContainer.deletePNContainerDSForCancelPackingNote(packingNote.getID());
		pdScan.updateScansforDeleteDeliveryScansForCancelPackingNote(packingNote.getID());
		pdDeliveryScan.deleteDeliveryScansForCancelPackingNote(packingNote.getID());
		// Reopening the variations is optional. When false, they stay linked to the cancelled
		// note.
		if (restoreDeliveryVariations) {
			restoreDeliveryVariations(progress, packingNote);
		}
		// The status is set last, so the note only shows as cancelled once every step above has
		// run.
		pdPackingNote.updateStatus("PACKINGNOTE", packingNote.getID(), cancelledStatusID);
	}

	/** The delivery variations the note processed are open again (to go on a next note). */
	public void restoreDeliveryVariations(ProxyCallbackProgressListener progress, PackingNote packingNote) throws ServerArchipelException {
		// This returns the number of rows changed, which is 0 when the note processed no
		// variations.
		int restored = BillingSql.update("update DELIVERYVARIATIONS set PACKINGNOTE_ID = null, PROCESSED = 'N', TIMESTAMP = ? where PACKINGNOTE_ID = ?",
				PDRowSupport.now(), packingNote.getID());
		// The listener may be null. No message is shown when nothing was reopened.
		if (progress != null && restored > 0) {
			progress.setMessage(restored + " delivery variations of note " + packingNote.getNoteNumber() + " restored");
		}
	}
}
