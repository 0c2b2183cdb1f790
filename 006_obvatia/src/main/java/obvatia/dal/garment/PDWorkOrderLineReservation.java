package obvatia.dal.garment;

import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.WorkOrderLineReservation;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Stock reserved for work order lines (WORKORDERLINERESERVATION): quantities per stock reservation
 * of a grade, of non-unique (STOCKTYPE 1) or unique (2) stock.
 */
@Repository
public class PDWorkOrderLineReservation implements IPersistenceDelegateBasic {

	/** Whether a line of the work order has a reservation with a quantity. */
	public boolean existWorkOrderlineReservationWithQty(long workOrderID) throws ServerArchipelException {
		// Only reservations with a positive quantity count. existsWorkOrderlineReservation counts
		// any row, including rows with zero quantity.
		return BillingSql.exists("select 1 from WORKORDERLINERESERVATION WOLR join WORKORDERLINE WOL on WOL.WORKORDERLINE_ID = WOLR.WORKORDERLINE_ID"
				+ " where WOL.WORKORDER_ID = ? and WOLR.QUANTITY > 0", workOrderID);
	}

	public boolean existsWorkOrderlineReservation(long workOrderLineID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from WORKORDERLINERESERVATION where WORKORDERLINE_ID = ?", workOrderLineID);
	}

	/** The reservations of the line (with their stock reservation), locked for update; waits for the lock unless noWait. */
	public ArrayList<WorkOrderLineReservation> lockAllWorkOrderlineReservation(long workOrderLineID, boolean noWait) throws ServerArchipelException {
		// The rows stay locked until the transaction ends. With nowait the database fails at once
		// instead of waiting when another transaction holds one of the rows.
		return BillingSql.list("select WORKORDERLINERESERVATION_ID, STOCKRESERVATIONPERGRADE_ID from WORKORDERLINERESERVATION where WORKORDERLINE_ID = ?"
				+ " for update" + (noWait ? " nowait" : ""), rs -> {
					WorkOrderLineReservation wolr = new WorkOrderLineReservation(rs.getLong(1));
					wolr.setStockReservationPerGrade(new StockReservationPerGrade(rs.getLong(2)));
					return wolr;
				}, workOrderLineID);
	}

	/** The grades (ID and code) of the stock reserved for the line. */
	public ArrayList<QualityGrade> getWorkOrderlineReservationsGrade(long workOrderLineID) throws ServerArchipelException {
		// distinct gives each grade once, however many reservations of the line are on it.
		return BillingSql.list("select distinct QG.QUALITYGRADE_ID, QG.CODE from WORKORDERLINERESERVATION WOLR"
				+ " join STOCKRESERVATIONPERGRADE SRG on SRG.STOCKRESERVATIONPERGRADE_ID = WOLR.STOCKRESERVATIONPERGRADE_ID"
				+ " join QUALITYGRADE QG on QG.QUALITYGRADE_ID = SRG.QUALITYGRADE_ID where WOLR.WORKORDERLINE_ID = ? order by QG.CODE", rs -> {
					QualityGrade qg = new QualityGrade(rs.getLong(1));
					qg.setCode(rs.getString(2));
					return qg;
				}, workOrderLineID);
	}

	public int getQuantityReservedPerWOL(long workOrderLineID) throws ServerArchipelException {
		// coalesce gives 0 for a line with no reservation.
		return (int) BillingSql.longValue("select coalesce(sum(QUANTITY), 0) from WORKORDERLINERESERVATION where WORKORDERLINE_ID = ?", workOrderLineID);
	}

	/** Called for each ID of a list: a failed delete is only logged and does not stop the others. */
	public void deleteWorkOrderLineReservationForStockReservationPerGradeId(Long stockReservationPerGradeID) {
		try {
			// Removes the reservations of every line that are on this stock reservation.
			BillingSql.update("delete from WORKORDERLINERESERVATION where STOCKRESERVATIONPERGRADE_ID = ?", stockReservationPerGradeID);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
	}
}
