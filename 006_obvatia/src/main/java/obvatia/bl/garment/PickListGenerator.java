package obvatia.bl.garment;

import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Confirmation of the non-unique garments picked for a pick list (PICKLIST, lines in PICKLISTLINE
 * per stock of a grade, locations to pick from in PICKLISTLINELOCATION, orders picked for in
 * PICKLISTLINEORIGIN): the quantity picked is booked on the location, the line and, oldest first,
 * on the work order lines it was picked for.
 */
@Service
public class PickListGenerator {

	/**
	 * The work order lines of the pick list line (a mounting order) take the picked quantity out of
	 * their reservation: it is picked now, no longer only reserved on stock.
	 */
	public void updateWorkOrderLineReservationsForMountingOrder(long pickListID, int quantity, boolean pickedWithDifferences, long pickListLineID)
			throws ServerArchipelException {
		// The reservations of the work order lines this line picks for, on the same stock of the
		// grade. They are ordered by ID, so the oldest reservation gives up its quantity first.
		List<long[]> reservations = BillingSql.list("select WOLR.WORKORDERLINERESERVATION_ID, WOLR.QUANTITY, WOLR.STOCKTYPE, WOLR.STOCKRESERVATIONPERGRADE_ID"
				+ " from WORKORDERLINERESERVATION WOLR join PICKLISTLINEORIGIN PLO on PLO.BASELINETABLE_LINK_ID = WOLR.WORKORDERLINE_ID and PLO.BASELINETABLE = 'WORKORDERLINE'"
				+ " join PICKLISTLINE PLL on PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID and PLL.STOCKRESERVATIONPERGRADE_ID = WOLR.STOCKRESERVATIONPERGRADE_ID"
				+ " where PLL.PICKLISTLINE_ID = ? and PLL.PICKLIST_ID = ? order by WOLR.WORKORDERLINERESERVATION_ID",
				rs -> new long[] { rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4) }, pickListLineID, pickListID);
		// The quantity still to take out of reservations. A quantity of zero or less changes
		// nothing.
		long rest = quantity;
		for (long[] r : reservations) {
			if (rest <= 0) {
				break;
			}
			// Example: 5 picked over reservations of 3 and 4 takes 3, which deletes that row, then
			// 2, which leaves 2 on the second.
			long taken = Math.min(rest, r[1]);
			// The stock type chooses the reserved column on the stock of the grade: 2 is unique, 1
			// is non-unique, and any other type uses the third column.
			String column = r[2] == 2 ? "QTYUNIQUERESERVED" : r[2] == 1 ? "QTYNONUNIQUERESERVED" : "QTYUNIQUEWIITHMODIFRESERVED";
			BillingSql.update("update STOCKRESERVATIONPERGRADE set " + column + " = " + column + " - ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKRESERVATIONPERGRADE_ID = ?",
					taken, PDRowSupport.sysUserID(), PDRowSupport.now(), r[3]);
			// A reservation taken in full is deleted; a partly taken one keeps the remainder.
			if (taken == r[1]) {
				BillingSql.update("delete from WORKORDERLINERESERVATION where WORKORDERLINERESERVATION_ID = ?", r[0]);
			} else {
				BillingSql.update("update WORKORDERLINERESERVATION set QUANTITY = QUANTITY - ? where WORKORDERLINERESERVATION_ID = ?", taken, r[0]);
			}
			rest -= taken;
		}
	}

	/**
	 * Confirms the quantity picked from the location of the pick list line: the location and the
	 * line count it as picked; the line is confirmed completely when all is picked, or when picked
	 * with differences, or when the picking is completed.
	 */
	public void processConfirmPickingNonUniqueAll(boolean pickedWithDifferences, int quantity, long pickListID, long pickListLineID, long pickListLineLocationID,
			boolean calledFromCompletePicking) throws ServerArchipelException {
		BillingSql.update("update PICKLISTLINELOCATION set QTYPICKED = QTYPICKED + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKLISTLINELOCATION_ID = ?", quantity,
				PDRowSupport.sysUserID(), PDRowSupport.now(), pickListLineLocationID);
		// QTYPICKED on the right of the set refers to the value before this update, so the
		// quantity is added again in the test. Example: 3 of 5 picked plus 2 gives 5 >= 5, so the
		// line is confirmed. A line already 'Y' stays 'Y'.
		BillingSql.update("update PICKLISTLINE set QTYPICKED = QTYPICKED + ?, CONFIRMEDCOMPLETELY = case when QTYPICKED + ? >= QTYTOPICK or ? = 'Y' then 'Y'"
				+ " else CONFIRMEDCOMPLETELY end, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKLISTLINE_ID = ? and PICKLIST_ID = ?", quantity, quantity,
				pickedWithDifferences || calledFromCompletePicking, PDRowSupport.sysUserID(), PDRowSupport.now(), pickListLineID, pickListID);
	}

	/** Spreads the quantity picked over the work order lines the pick list line picks for, the one with most still to pick first. */
	public void updatePickedQtysForOriginatingWOLines(long pickListID, long pickListLineID, long pickListLineLocationID, int quantity) throws ServerArchipelException {
		// Only origins still short are read, the one with most left to pick first. The second
		// value is the quantity still to pick.
		List<long[]> origins = BillingSql.list("select PLO.PICKLISTLINEORIGIN_ID, PLO.QTYTOPICK - PLO.QTYPICKED from PICKLISTLINEORIGIN PLO join PICKLISTLINE PLL"
				+ " on PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID where PLO.PICKLISTLINE_ID = ? and PLL.PICKLIST_ID = ? and PLO.QTYTOPICK > PLO.QTYPICKED"
				+ " order by PLO.QTYTOPICK - PLO.QTYPICKED desc", rs -> new long[] { rs.getLong(1), rs.getLong(2) }, pickListLineID, pickListID);
		long rest = quantity;
		for (long[] origin : origins) {
			if (rest <= 0) {
				break;
			}
			// Example: 4 picked over origins short by 3 and 2 books 3 and then 1. Any quantity
			// beyond what all origins lack is booked on no origin.
			long picked = Math.min(rest, origin[1]);
			BillingSql.update("update PICKLISTLINEORIGIN set QTYPICKED = QTYPICKED + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKLISTLINEORIGIN_ID = ?", picked,
					PDRowSupport.sysUserID(), PDRowSupport.now(), origin[0]);
			rest -= picked;
		}
	}
}
