package obvatia.dal.garment;

import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Stock allocated to back orders of work order lines (BACKORDERALLOCATIONWOL), unique and non-unique. */
@Repository
public class PDBackOrderAllocationWOL implements IPersistenceDelegateBasic {

	/** The unique and the non-unique quantity allocated to the line's back order (the unique one 0 when onlyNonUnique). */
	public ArrayList<Long> getAllocatedQuantityForWOL(long workOrderLineID, boolean onlyNonUnique) throws ServerArchipelException {
		// Coalesce makes the sums 0 when the line has no back order or no allocations, so one row
		// always comes back.
		long[] sums = BillingSql.first("select coalesce(sum(BOA.QTYUNIQUE), 0), coalesce(sum(BOA.QTYNONUNIQUE), 0) from BACKORDERALLOCATIONWOL BOA"
				+ " join BACKORDERWOL BO on BO.BACKORDERWOL_ID = BOA.BACKORDERWOL_ID where BO.WORKORDERLINE_ID = ?",
				rs -> new long[] { rs.getLong(1), rs.getLong(2) }, workOrderLineID);
		// Index 0 holds the unique quantity, index 1 the non-unique one.
		return new ArrayList<>(List.of(onlyNonUnique ? 0L : sums[0], sums[1]));
	}

	/** Called for each ID of a list: a failed delete is only logged and does not stop the others. */
	public void deleteBackOrderAllocationWOLForStockReservationPerGradeId(Long stockReservationPerGradeID) {
		try {
			BillingSql.update("delete from BACKORDERALLOCATIONWOL where STOCKRESERVATIONPERGRADE_ID = ?", stockReservationPerGradeID);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
	}
}
