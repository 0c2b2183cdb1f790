package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Facility service (trade): the sales order (sales note) delivered with a delivery note is
 * filled with the quantities of the note's lines, and its status follows.
 */
@Service
@Scope("prototype")
public class FacilityServicePNProcessor implements MethodObject {

	private PDWorkOrder pdWorkOrder;

	public void processPackingNote(PackingNote packingNote, ProxyCallbackProgressListenerWithLogger progress) throws ServerArchipelException {
		long salesNoteID = packingNote.getSalesNote() != null ? packingNote.getSalesNote().getID()
				: BillingSql.longValue("select nvl(SALESNOTE_ID, -1) from PACKINGNOTE where PACKINGNOTE_ID = ?", packingNote.getID());
		if (salesNoteID <= 0) {
			return;
		}
		int lines = BillingSql.update("update WORKORDERLINE WOL set QUANTITYFILLED = least(WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED,"
				+ " (select nvl(sum(PNL.DELIVEREDAMOUNT), 0) from PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID = ? and PNL.PRODUCT_ID = WOL.PRODUCT_LINK_ID"
				+ " and PNL.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID)), TIMESTAMP = ? where WOL.WORKORDER_ID = ?", packingNote.getID(), PDRowSupport.now(),
				salesNoteID);
		pdWorkOrder.updateWorkOrderStatus(salesNoteID);
		if (progress != null) {
			progress.setMessage(lines + " sales order lines filled from delivery note " + packingNote.getNoteNumber());
		}
	}

	/**
	 * A sales line packed by the bulk packing assistant: the packed quantity is recorded on the
	 * stop; a shorted line fills its sales order line with only that quantity.
	 */
	public void processForBPA(PackingNoteLine line, long routeControlBulkPackStopID, int quantityPacked, boolean shorted) throws ServerArchipelException {
		BillingSql.update("update ROUTECONTROLBULKPACKSTOP set QUANTITYPACKED = ?, TIMESTAMP = ? where ROUTECONTROLBULKPACKSTOP_ID = ?", Math.max(0, quantityPacked),
				PDRowSupport.now(), routeControlBulkPackStopID);
		if (!shorted) {
			return;
		}
		long salesNoteID = BillingSql.longValue("select nvl(PN.SALESNOTE_ID, -1) from PACKINGNOTE PN, PACKINGNOTELINE PNL where PNL.PACKINGNOTELINE_ID = ?"
				+ " and PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID", line.getID());
		if (salesNoteID > 0) {
			BillingSql.update("update WORKORDERLINE set QUANTITYFILLED = least(QUANTITYFILLED, ?), TIMESTAMP = ? where WORKORDER_ID = ? and PRODUCT_LINK_ID = ?"
					+ " and SIZEDEFINITION_LINK_ID = ?", Math.max(0, quantityPacked), PDRowSupport.now(), salesNoteID, line.getProduct().getID(),
					line.getSizeDefinition().getID());
			pdWorkOrder.updateWorkOrderStatus(salesNoteID);
		}
	}
}
