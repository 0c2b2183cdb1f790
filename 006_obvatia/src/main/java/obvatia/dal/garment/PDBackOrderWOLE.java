package obvatia.dal.garment;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** Back orders of the emblems of work order lines (BACKORDERWOLE). */
@Repository
public class PDBackOrderWOLE implements IPersistenceDelegateBasic {

	/** Removes the back order of the emblem line with its executions. */
	public void deleteBackOrderWOLEmblemForWOLE(long workOrderLineEmblemID) throws ServerArchipelException {
		// Takes one parameter, the emblem line ID; it must run before the executions it selects
		// are deleted.
		String executions = "select BACKORDEREXECUTIONWOLE_ID from BACKORDEREXECUTIONWOLE where BACKORDERWOLE_ID in"
				+ " (select BACKORDERWOLE_ID from BACKORDERWOLE where WORKORDERLINEEMBLEM_ID = ?)";
		// Purchase order links go before the executions, and the executions before the back order,
		// since each subquery needs the parent rows.
		BillingSql.update("delete from BACKORDERPURCHASEORDERWOLE where BACKORDEREXECUTIONWOLE_ID in (" + executions + ")", workOrderLineEmblemID);
		BillingSql.update("delete from BACKORDEREXECUTIONWOLE where BACKORDERWOLE_ID in (select BACKORDERWOLE_ID from BACKORDERWOLE where WORKORDERLINEEMBLEM_ID = ?)",
				workOrderLineEmblemID);
		BillingSql.update("delete from BACKORDERWOLE where WORKORDERLINEEMBLEM_ID = ?", workOrderLineEmblemID);
	}

	/** Called for each ID of a list: a failed delete is only logged and does not stop the others. */
	public void deleteBackOrderWOLEForStockReservationPerGradeId(Long stockReservationPerGradeID) {
		try {
			// Removes only the back order rows, not their executions.
			BillingSql.update("delete from BACKORDERWOLE where STOCKRESERVATIONPERGRADE_ID = ?", stockReservationPerGradeID);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
	}
}
