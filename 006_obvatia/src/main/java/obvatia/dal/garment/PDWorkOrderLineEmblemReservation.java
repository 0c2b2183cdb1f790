package obvatia.dal.garment;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** Stock reserved for the emblems of work order lines (WORKORDERLINEEMBLEMRESERVATION). */
@Repository
public class PDWorkOrderLineEmblemReservation implements IPersistenceDelegateBasic {

	/** Called for each ID of a list: a failed delete is only logged and does not stop the others. */
	public void deleteWorkOrderLineEmblemReservationForStockReservationPerGradeId(Long stockReservationPerGradeID) {
		try {
			// Removes the emblem reservations of every line that are on this stock reservation.
			BillingSql.update("delete from WORKORDERLINEEMBLEMRESERVATION where STOCKRESERVATIONPERGRADE_ID = ?", stockReservationPerGradeID);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
	}
}
