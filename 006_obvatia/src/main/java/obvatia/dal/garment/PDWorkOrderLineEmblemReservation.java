package obvatia.dal.garment;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** Stock reserved for the emblems of work order lines (WORKORDERLINEEMBLEMRESERVATION). */
@Repository
public class PDWorkOrderLineEmblemReservation implements IPersistenceDelegateBasic {

	public void deleteWorkOrderLineEmblemReservationForStockReservationPerGradeId(Long stockReservationPerGradeID) throws ServerArchipelException {
		BillingSql.update("delete from WORKORDERLINEEMBLEMRESERVATION where STOCKRESERVATIONPERGRADE_ID = ?", stockReservationPerGradeID);
	}
}
