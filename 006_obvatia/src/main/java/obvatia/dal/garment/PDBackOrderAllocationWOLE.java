package obvatia.dal.garment;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** Stock allocated to back orders of work order line emblems (BACKORDERALLOCATIONWOLE). */
@Repository
public class PDBackOrderAllocationWOLE implements IPersistenceDelegateBasic {

	/** Called for each ID of a list: a failed delete is only logged and does not stop the others. */
	public void deleteBackOrderAllocationWOLEForStockReservationPerGradeId(Long stockReservationPerGradeID) {
		// An ID with no rows deletes nothing and is not an error; only ServerArchipelException is
		// caught.
		try {
			BillingSql.update("delete from BACKORDERALLOCATIONWOLE where STOCKRESERVATIONPERGRADE_ID = ?", stockReservationPerGradeID);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
	}
}
