package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.garment.PDRowSupport;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Facility service (trade): the sales order (sales note) delivered with a delivery note is
 * filled with the delivered quantities of the note's lines, which are completed today, and its
 * status follows (completed when all its lines are).
 */
@Service
@Scope("prototype")
public class FacilityServicePNProcessor implements MethodObject {

	private PDWorkOrder pdWorkOrder;
	private PDWorkOrderLine pdWorkOrderLine;
	private PDPackingNoteLine pdPackingNoteLine;

	/**
	 * The sales note comes from the delivery note object, otherwise from the table; -1 there means
	 * no sales note, and nothing is changed.
	 */
	public void processPackingNote(PackingNote packingNote, ProxyCallbackProgressListenerWithLogger progress) throws ServerArchipelException {
		long salesNoteID = packingNote.getSalesNote() != null ? packingNote.getSalesNote().getID()
				: BillingSql.longValue("select nvl(SALESNOTE_ID, -1) from PACKINGNOTE where PACKINGNOTE_ID = ?", packingNote.getID());
		if (salesNoteID <= 0) {
			return;
		}
		int lines = 0;
		// Each line is matched on product, size and finishing method; lines without a matching
		// sales line are skipped.
		for (PackingNoteLine line : (List<PackingNoteLine>) pdPackingNoteLine.loadAll(packingNote.getID())) {
			WorkOrderLine salesLine = pdWorkOrderLine.getWorkOrderLineForFacilityServices(salesNoteID, line.getProduct().getID(), line.getSizeDefinition().getID(),
					line.getFinishingMethod().getID());
			if (salesLine != null) {
				// The completion date is today, whatever the delivery date of the note.
				pdWorkOrderLine.updateQuantityFilledAndCompletionDateForFacilityServices(salesLine.getID(), line.getDeliveredAmount(), Date.valueOf(LocalDate.now()));
				lines++;
			}
		}
		// The sales order status is updated even when no line matched.
		pdWorkOrder.updateWorkOrderStatusForFacilityServices(salesNoteID, false);
		// Progress is optional; without it nothing is reported.
		if (progress != null) {
			progress.setMessage(lines + " sales order lines filled from delivery note " + packingNote.getNoteNumber());
		}
	}

	/**
	 * A sales line packed by the bulk packing assistant: the packed quantity is recorded on the
	 * stop; a shorted line keeps its sales order in progress (it is filled with what the delivery
	 * note delivers).
	 */
	public void processForBPA(PackingNoteLine line, long routeControlBulkPackStopID, int quantityPacked, boolean shorted) throws ServerArchipelException {
		// The packed quantity is recorded whether or not the line is shorted; a negative quantity
		// is stored as 0.
		BillingSql.update("update ROUTECONTROLBULKPACKSTOP set QUANTITYPACKED = ?, TIMESTAMP = ? where ROUTECONTROLBULKPACKSTOP_ID = ?", Math.max(0, quantityPacked),
				PDRowSupport.now(), routeControlBulkPackStopID);
		if (!shorted) {
			return;
		}
		// The sales note is found through the delivery note of the line; -1 means none and the
		// status is left alone.
		long salesNoteID = BillingSql.longValue("select nvl(PN.SALESNOTE_ID, -1) from PACKINGNOTE PN, PACKINGNOTELINE PNL where PNL.PACKINGNOTELINE_ID = ?"
				+ " and PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID", line.getID());
		if (salesNoteID > 0) {
			pdWorkOrder.updateWorkOrderStatusForFacilityServices(salesNoteID, true);
		}
	}
}
