package obvatia.dal.garment;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** Stock allocated to back orders of work order line emblems (BACKORDERALLOCATIONWOLE). */
@Repository
public class PDBackOrderAllocationWOLE implements IPersistenceDelegateBasic {

	public void deleteBackOrderAllocationWOLEForStockReservationPerGradeId(Long stockReservationPerGradeID) throws ServerArchipelException {
		BillingSql.update("delete from BACKORDERALLOCATIONWOLE where STOCKRESERVATIONPERGRADE_ID = ?", stockReservationPerGradeID);
	}
}
