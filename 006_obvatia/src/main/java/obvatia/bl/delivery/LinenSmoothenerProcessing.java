/*
 * Each entered product and size gets an amount to reduce, and that amount is taken from the
 * matching lines of the notes in the order the IDs are given. Every reduced line is stored at
 * once, and the IDs of the changed notes are collected. After all entries are done, each changed
 * note is loaded and its bulk note, if any, is updated once. The returned list holds each changed
 * note once, in the order of its first change.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.callback.CallbackObject;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dto.delivery.DTOLinenSmoothenerQuantities;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Linen smoothener: the quantities to deliver of the selected notes are reduced per product and
 * size to the entered quantity (never below what cannot be reduced); the reduction is taken from
 * the notes in their order. The bulk notes follow. Returns the notes that were changed.
 */
@Service
@Scope("prototype")
public class LinenSmoothenerProcessing implements MethodObject {

	private PDPackingNote pdPackingNote;
	private PDPackingNoteLine pdPackingNoteLine;

	public List<Long> reduceQuantitiesForLinenSmoothener(CallbackObject callback, List<Long> packingNoteIDs, List<DTOLinenSmoothenerQuantities> enteredQuantities,
			String dialogCode) throws ServerArchipelException {
		// The dialog code and the process name "LinenSmoothener" go to the logging progress
		// listener, which is ended in the finally block.
		ProxyCallbackProgressListenerWithLogger progress = new ProxyCallbackProgressListenerWithLogger(callback, dialogCode, "LinenSmoothener",
				obvatia.bl.session.ServerSessionMgr.getCurrentSession(), true);
		progress.startProcess();
		List<Long> changed = new ArrayList<>();
		List<Long> bulkNotes = new ArrayList<>();
		try {
			for (DTOLinenSmoothenerQuantities entered : enteredQuantities) {
				// Whichever is larger, the quantity to deliver or the part that cannot be reduced,
				// stays. E.g. ordered 100, to deliver 70, not reducible 80 gives 100 - 80 = 20.
				// When the larger value is over the ordered total, the result is negative and
				// nothing is reduced.
				int toReduce = entered.getTotalOrderedQty() - Math.max(entered.getQtyToDeliver(), entered.getQtyNotReducible());
				for (Long packingNoteID : packingNoteIDs) {
					if (toReduce <= 0) {
						break;
					}
					// toReduce is checked again inside the loop because it can reach zero partway
					// through a note's lines.
					for (Object o : pdPackingNoteLine.loadAll(packingNoteID)) {
						PackingNoteLine line = (PackingNoteLine) o;
						if (toReduce <= 0 || line.getProduct().getID() != entered.getProductID() || line.getSizeDefinition().getID() != entered.getSizeID()) {
							continue;
						}
						// A line gives up at most what it still has to deliver. E.g. with 20 to
						// reduce and 15 on the line, 15 is taken here and the other 5 come from
						// later lines or notes.
						int reduce = Math.min(toReduce, line.getToBeDeliveredAmount());
						if (reduce <= 0) {
							continue;
						}
						// The reduction is added to any quantity already reduced, and the same
						// amount leaves the to-be-delivered quantity, so the line's total stays
						// the same.
						line.setReduceQuantity(line.getReduceQuantity() + reduce);
						line.setToBeDeliveredAmount(line.getToBeDeliveredAmount() - reduce);
						pdPackingNoteLine.updatePNLForLinenSmoothener(line);
						toReduce -= reduce;
						if (!changed.contains(packingNoteID)) {
							changed.add(packingNoteID);
						}
					}
				}
			}
			// Bulk notes are updated only after all reductions, so each one is worked out from the
			// final state of its notes.
			for (Long packingNoteID : changed) {
				PackingNote note = new PackingNote(packingNoteID);
				pdPackingNote.load(note);
				// A value of zero or less means the note has no bulk note. bulkNotes makes sure a
				// bulk note shared by several changed notes is updated only once.
				if (note.getBulkPackingNoteID() > 0 && !bulkNotes.contains(note.getBulkPackingNoteID())) {
					bulkNotes.add(note.getBulkPackingNoteID());
					pdPackingNoteLine.updateBulkPNLForLinenSmoothener(note.getBulkPackingNoteID());
				}
			}
			progress.setMessage(changed.size() + " delivery notes reduced");
		} finally {
			progress.endProcess();
		}
		return changed;
	}
}
