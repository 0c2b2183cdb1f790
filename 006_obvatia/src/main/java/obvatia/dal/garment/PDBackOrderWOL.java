package obvatia.dal.garment;

import obvatia.bl.garment.BackOrderWOL;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Back orders of work order lines (BACKORDERWOL): executed (BACKORDEREXECUTIONWOL) by purchase
 * requisitions (BACKORDERREQUISITIONWOL) or purchase orders (BACKORDERPURCHASEORDERWOL) and allocated
 * to stock (BACKORDERALLOCATIONWOL).
 */
@Repository
public class PDBackOrderWOL implements IPersistenceDelegateBasic {

	/**
	 * Takes one parameter, the work order line ID.
	 */
	private static final String EXECUTIONS = "select BACKORDEREXECUTIONWOL_ID from BACKORDEREXECUTIONWOL where BACKORDERWOL_ID in"
			+ " (select BACKORDERWOL_ID from BACKORDERWOL where WORKORDERLINE_ID = ?)";

	/** The back order of the work order line, or null. */
	public BackOrderWOL getBackOrderWOL(long workOrderLineID) throws ServerArchipelException {
		// Only the ID is read; the other fields of the back order stay unset.
		return BillingSql.first("select BACKORDERWOL_ID from BACKORDERWOL where WORKORDERLINE_ID = ?", rs -> new BackOrderWOL(rs.getLong(1)), workOrderLineID);
	}

	/**
	 * True when any execution of this back order is on a requisition.
	 */
	public boolean isBOWOLLinkedToPurchaseRequisition(long backOrderWOLID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from BACKORDEREXECUTIONWOL BOE join BACKORDERREQUISITIONWOL BOR on BOR.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID"
				+ " where BOE.BACKORDERWOL_ID = ?", backOrderWOLID);
	}

	/** Removes the back order of the work order line with its executions and allocations. */
	public void deleteBackOrderWOLForWOL(long workOrderLineID) throws ServerArchipelException {
		// Children go first: the link rows are found through the executions, and the executions
		// through the back order, so each delete needs its parent rows still present.
		BillingSql.update("delete from BACKORDERREQUISITIONWOL where BACKORDEREXECUTIONWOL_ID in (" + EXECUTIONS + ")", workOrderLineID);
		BillingSql.update("delete from BACKORDERPURCHASEORDERWOL where BACKORDEREXECUTIONWOL_ID in (" + EXECUTIONS + ")", workOrderLineID);
		BillingSql.update("delete from BACKORDEREXECUTIONWOL where BACKORDERWOL_ID in (select BACKORDERWOL_ID from BACKORDERWOL where WORKORDERLINE_ID = ?)",
				workOrderLineID);
		BillingSql.update("delete from BACKORDERALLOCATIONWOL where BACKORDERWOL_ID in (select BACKORDERWOL_ID from BACKORDERWOL where WORKORDERLINE_ID = ?)",
				workOrderLineID);
		BillingSql.update("delete from BACKORDERWOL where WORKORDERLINE_ID = ?", workOrderLineID);
	}

	/** Called for each ID of a list: a failed delete is only logged and does not stop the others. */
	public void deleteBackOrderWOLForStockReservationPerGradeId(Long stockReservationPerGradeID) {
		try {
			// Removes only the back order rows; their executions and allocations are left as they
			// are.
			BillingSql.update("delete from BACKORDERWOL where STOCKRESERVATIONPERGRADE_ID = ?", stockReservationPerGradeID);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
	}
}
