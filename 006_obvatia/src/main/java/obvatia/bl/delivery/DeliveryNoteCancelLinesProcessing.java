package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.MethodObject;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The lines of a cancelled delivery note: invoiced check, OR pack (ORS) quantities and the bulk
 * note the note was part of.
 */
@Service
@Scope("prototype")
public class DeliveryNoteCancelLinesProcessing implements MethodObject {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/** Whether one of the lines is already on an invoice. */
	public boolean existsAnyPackingNoteLineInvoiced(List lines) throws ServerArchipelException {
		for (Object o : lines) {
			PackingNoteLine line = (PackingNoteLine) o;
			// The in-memory header and the database are both checked, so a line invoiced after it
			// was loaded still counts.
			if (line.getInvoiceHeader() != null && line.getInvoiceHeader().getID() > 0
					|| BillingSql.exists("select 1 from PACKINGNOTELINE where PACKINGNOTELINE_ID = ? and INVOICEHEADER_ID is not null", line.getID())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * With OR sets (ORS), the OR pack lines of the cancelled note count no assembled or delivered
	 * packs anymore. Failures are only logged: the cancel itself has been done.
	 */
	public void tryUpdateQuantityForPNLinesForORS(List lines) {
		if (!systemSettingsAndModulesMgr.hasModule(ABSModules.ORS)) {
			return;
		}
		for (Object o : lines) {
			PackingNoteLine line = (PackingNoteLine) o;
			try {
				// The exists clause limits the reset to OR pack products; the other lines are left
				// as they are.
				BillingSql.update("update PACKINGNOTELINE set ASSEMBLEDQUANTITY = 0, DELIVEREDAMOUNT = 0, TIMESTAMP = ? where PACKINGNOTELINE_ID = ?"
						+ " and exists (select 1 from PRODUCTORPACK P where P.PRODUCT_ID = PACKINGNOTELINE.PRODUCT_ID)", PDRowSupport.now(), line.getID());
			} catch (ServerArchipelException e) {
				// A failing line is logged, and the loop goes on with the next one.
				ExceptionHandlerServer.handleWithLogOnly(e, "OR pack quantities of packing note line " + line.getID());
			}
		}
	}

	/**
	 * The bulk note loses the quantities of the removed lines (same product, size and finishing
	 * method); bulk lines left without any quantity are removed.
	 */
	public void synchronizeBulkPackingNoteLineRemove(long bulkPackingNoteID, List lines) throws ServerArchipelException {
		// An ID of 0 or less means the note was not part of a bulk note.
		if (bulkPackingNoteID <= 0) {
			return;
		}
		for (Object o : lines) {
			PackingNoteLine line = (PackingNoteLine) o;
			// Quantities are floored at zero: 5 delivered minus 8 removed leaves 0, not -3. A null
			// finishing method is matched as -1 on both sides.
			BillingSql.update("update PACKINGNOTELINE set DELIVEREDAMOUNT = greatest(DELIVEREDAMOUNT - ?, 0),"
					+ " TOBEDELIVEREDAMOUNT = greatest(TOBEDELIVEREDAMOUNT - ?, 0), TIMESTAMP = ? where PACKINGNOTE_ID = ? and PRODUCT_ID = ?"
					+ " and SIZEDEFINITION_ID = ? and nvl(FINISHINGMETHOD_ID, -1) = ?", line.getDeliveredAmount(), line.getToBeDeliveredAmount(),
					PDRowSupport.now(), bulkPackingNoteID, line.getProduct().getID(), line.getSizeDefinition().getID(),
					line.getFinishingMethod() == null ? -1L : line.getFinishingMethod().getID());
		}
		// This runs once after all the updates. It also removes zero lines already present, but
		// keeps invoiced lines.
		BillingSql.update("delete from PACKINGNOTELINE where PACKINGNOTE_ID = ? and DELIVEREDAMOUNT = 0 and TOBEDELIVEREDAMOUNT = 0 and INVOICEHEADER_ID is null",
				bulkPackingNoteID);
	}
}
