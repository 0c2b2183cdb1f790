package obvatia.dal.delivery;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.ConsignmentNote;
import obvatia.bl.delivery.PackingNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for packing notes. Each method takes its connection from Transaction and
 * closes only its own statement and result set, never the connection.
 */
@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {

	private PDPackingNoteContainer pdPackingNoteContainer;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Counts this customer's packing notes in the given department, other than pnID, that are not
	 * in status "30" or "40". The setting-driven filters must be appended and bound in the same
	 * order. Returns -1 when the query fails or yields no row.
	 */
	public int getRemainingPNNotesForNotConsignment(long customerID, long departmentID, long pnID, Date toDate, boolean excludeCorrections, long minDepartmentNr, long maxDepartmentNr, String minDelPoint, String maxDelPoint, int consNoteLevel, boolean onDeliveryDateOnly, long deliveryPointID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		// Each setting falls back to a default when it cannot be read. CONSNOTEPERBU and
		// BULKONCONSIGNMENTNOTE default to 0, and CONSIGNMENTNOTEPROCEDURE defaults to 1.
		int consNotePerBU, bulkOnConsNote, consNoteProcedure;
		try {
			consNotePerBU = systemSettingsAndModulesMgr.getIntSettingValue("CONSNOTEPERBU");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
			consNotePerBU = 0;
		}
		try {
			bulkOnConsNote = systemSettingsAndModulesMgr.getIntSettingValue("BULKONCONSIGNMENTNOTE");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
			bulkOnConsNote = 0;
		}
		try {
			consNoteProcedure = systemSettingsAndModulesMgr.getIntSettingValue("CONSIGNMENTNOTEPROCEDURE");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
			consNoteProcedure = 1;
		}
		try {
			sqlStatement = "select count(PN.PACKINGNOTE_ID) from PACKINGNOTE PN , DISTRIBUTIONPOINT DIP, DEPARTMENT DEP, DELIVERYPOINT DP " + "where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " + "and PN.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID "
					+ "AND DEP.CUSTOMER_ID = ? and PN.STATUS_ID NOT IN (?, ?) " + " and DIP.DEPARTMENT_ID = ? and pn.packingnote_id != ? and ";
			// Procedure 2 or an explicit onDeliveryDateOnly matches the exact date. Procedure 1
			// otherwise takes everything up to and including toDate.
			if ((onDeliveryDateOnly) || (consNoteProcedure == 2)) {
				sqlStatement += "PN.DELIVERYDATE = ? ";
			} else if ((!onDeliveryDateOnly) && (consNoteProcedure == 1)) {
				sqlStatement += "PN.DELIVERYDATE <= ? ";
			}
			sqlStatement += excludeCorrections ? " AND PN.ORIGIN <> 3" : "";
			// A minDepartmentNr of -1 turns the department range off. The max value is only bound
			// when the min is set.
			if (minDepartmentNr != -1) {
				sqlStatement += " AND DEP.DEPARTMENTNUMBER >= ? AND DEP.DEPARTMENTNUMBER <= ? ";
			}
			// A null minDelPoint turns the delivery point code range off, whatever maxDelPoint
			// holds.
			if (minDelPoint != null) {
				sqlStatement += " AND DP.CODE >= ? AND DP.CODE <= ? ";
			}
			// Settings 1 and 2 both restrict the count to the session's current business unit.
			if (consNotePerBU == 1 || consNotePerBU == 2) {
				sqlStatement += " AND PN.PROCESSBUSINESSUNIT_ID = ? ";
			}
			if (deliveryPointID != -1) {
				sqlStatement += " AND PN.DELIVERYPOINT_ID = ? ";
			}
			// With bulk notes off the consignment note, notes linked to a bulk packing note are
			// left out. A null link counts as unlinked through nvl.
			if (bulkOnConsNote == 0) {
				sqlStatement += "AND nvl(PN.BULKPACKINGNOTE_ID, 0) = 0 ";
			}
			// Consignment note level 3 sorts by delivery point code first.
			sqlStatement += " order by " + (consNoteLevel == 3 ? " DP.CODE, " : "") + " DEP.DEPARTMENTNUMBER, DIP.DISTRIBUTIONPOINTNUMBER, PN.NOTENUMBER";
			stmt = con.prepareStatement(sqlStatement);
			// Binding follows the clause order above: customer, the two excluded statuses,
			// department, excluded note, date, then the optional ranges, business unit and
			// delivery point.
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, appServerCache.getStatusID("PN", "30", getSession().getLocale()));
			stmt.setLong(idx++, appServerCache.getStatusID("PN", "40", getSession().getLocale()));
			stmt.setLong(idx++, departmentID);
			stmt.setLong(idx++, pnID);
			if (onDeliveryDateOnly || consNoteProcedure == 2 || consNoteProcedure == 1) {
				stmt.setDate(idx++, toDate);
			}
			if (minDepartmentNr != -1) {
				stmt.setLong(idx++, minDepartmentNr);
				stmt.setLong(idx++, maxDepartmentNr);
			}
			if (minDelPoint != null) {
				stmt.setString(idx++, minDelPoint);
				stmt.setString(idx++, maxDelPoint);
			}
			if (consNotePerBU == 1 || consNotePerBU == 2) {
				stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getID());
			}
			if (deliveryPointID != -1) {
				stmt.setLong(idx++, deliveryPointID);
			}

			// Stays -1 only if the count query returns no row. Otherwise the last row's count is
			// returned.
			int noOfRowsFound = -1;
			rs = stmt.executeQuery();
			while (rs.next()) {
				noOfRowsFound = rs.getInt(1);
			}
			return noOfRowsFound;

		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Links all given notes to one consignment note and stamps the user and time. A null or empty
	 * list does nothing.
	 */
	public void setNotesForConsignment(List<PackingNote> notes, long consignmentNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			if (notes == null || notes.isEmpty()) return;
			// The helper builds the ID condition with one placeholder per note. Those are bound
			// after the three SET values, in list order.
			sqlStatement = "update PACKINGNOTE PN\n" + "   set PN.CONSIGNMENTNOTE_ID = ?, PN.SYSTEMUSER_ID = ?, PN.TIMESTAMP = ?\n" + " where " + prepareConditionsForSqlInSplitted("PN.PACKINGNOTE_ID", notes.size());
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, consignmentNoteID);
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			for (PackingNote pn : notes) {
				stmt.setLong(index++, pn.getID());
			}
			stmt.executeUpdate();

		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		}
		finally {
			DbUtils.close(stmt);
		}
	}

	public boolean arePackingNotesForCustomerRouteDate(long customerID, long routeID, Date deliveryDate) throws ServerArchipelException {
		return arePackingNotesForCustomerRouteDate(customerID, routeID, deliveryDate, false, 0);
	}

	/**
	 * True if a matching packing note or unprocessed delivery variation exists. The status codes
	 * bound below are "10", "20", "30" and "60".
	 */
	public boolean arePackingNotesForCustomerRouteDate(long customerID, long routeID, Date deliveryDate, boolean checkOnlyPackingNote, long deliveryPointID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		try {
			sqlStatement = "select count(*) from PACKINGNOTE A, DISTRIBUTIONPOINT B," + "DEPARTMENT C, STATUS S " + "where A.DELIVERYDATE = ? and A.DISTRIBUTIONPOINT_ID = B.DISTRIBUTIONPOINT_ID " +

					"and B.DEPARTMENT_ID = C.DEPARTMENT_ID and C.CUSTOMER_ID = ? and A.STATUS_ID = S.STATUS_ID " + "and A.ROUTE_ID = ? " + "and (S.CODE = ? or S.CODE = ? or S.CODE = ? or S.CODE = ?) " + (checkOnlyPackingNote ? "" : "and nvl(A.STOP_ID, 0) = 0 "
					+

					"union all " + "select count(*) from DELIVERYVARIATIONS DV, DISTRIBUTIONPOINT DIP, DEPARTMENT DEPT " + "where DV.DELIVERYDATE <= ? and DV.PROCESSED = 'N' and DV.AMOUNT > 0 and " + "DV.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and " + "DIP.DEPARTMENT_ID = DEPT.DEPARTMENT_ID and "
					+ "DEPT.CUSTOMER_ID = ? and nvl ( dip.deliverypoint_id, 0) = ? ");

			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setDate(i++, deliveryDate);
			stmt.setLong(i++, customerID);
			stmt.setLong(i++, routeID);
			stmt.setString(i++, "10");
			stmt.setString(i++, "20");
			stmt.setString(i++, "30");
			stmt.setString(i++, "60");

			// The three extra parameters exist only when the UNION ALL part was added. Binding
			// them otherwise would exceed the placeholder count.
			if (!checkOnlyPackingNote) {
				stmt.setDate(i++, deliveryDate);
				stmt.setLong(i++, customerID);
				stmt.setLong(i++, deliveryPointID);
			}

			rs = stmt.executeQuery();
			int counter = 0;
			// Any row with a positive count is enough. For example, rows (0, 2) give true.
			while (rs.next()) {
				counter = rs.getInt(1);
				if (counter > 0) return true;
			}

		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return false;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Assigns stop, route control and stop number to this customer's unassigned notes on the route
	 * for that date. Returns the number of rows updated, or 0 on SQL error.
	 */
	public int updatePackingNotesForCustomerRouteDate(long customerID, long routeID, Date deliveryDate, long stopID, long routeControlID, int stopnr, long deliveryPointID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		int result = 0;
		try {
			// Also closes the IN subselect's parenthesis. The delivery point filter is included
			// only when deliveryPointID is not -1.
			String join = deliveryPointID != -1 ? "and a.deliverypoint_id = ?)" : ")";
			sqlStatement = "update packingnote set " + "stop_id = ?," + "systemuser_id = ?," + "timestamp = ?," + "routecontrol_id = ?," + "stopnumber = ? " + "where packingnote_id in " +
					"(select a.packingnote_id from packingnote a, distributionpoint b," + "department c, status s " + "where a.deliverydate = ? and a.distributionpoint_id = b.distributionpoint_id "
					+

					"and b.department_id = c.department_id and c.customer_id = ? and a.status_id = s.status_id " + "and a.route_id = ? " + "and (s.code = ? or s.code = ? or s.code = ? or s.code = ?) " + "and nvl(a.stop_id, 0) = 0 " + join;

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, stopID);
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, routeControlID);
			stmt.setInt(idx++, stopnr);
			stmt.setDate(idx++, deliveryDate);
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++, routeID);
			stmt.setString(idx++, "10");
			stmt.setString(idx++, "20");
			stmt.setString(idx++, "30");
			stmt.setString(idx++, "60");

			if (deliveryPointID != -1) {
				stmt.setLong(idx++, deliveryPointID);
			}

			result = stmt.executeUpdate();

		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
		return result;
	}

	public ArrayList getDetailsCollection(SelectionCriteria sc, boolean bulk) throws ServerArchipelException {
		// An empty column specification is passed on, as in the existing comment.
		return getDetailsCollection("", sc, bulk); // visible columns specification is not prepared when not requested by the client
	}

	public ArrayList getDetailsCollection(String visibleColumnsSpecification, SelectionCriteria c, boolean bulk) throws ServerArchipelException {
		return new PackingNotePDHelper().getDetailsCollection(visibleColumnsSpecification, c, bulk, getSession(), this, pdPackingNoteContainer);
	}

	/**
	 * True if the note has at least one line that matches the put-up rule in the query.
	 */
	public boolean hasLinesWithPutup(long packingNoteID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			con = Transaction.getConnection();
			String sqlStatement = "select PACKINGNOTELINE_ID\n" + "  from PACKINGNOTELINE PNL\n" + "  join PACKINGNOTE PN\n" + "    on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID\n" + "  join DISTRIBUTIONPOINT DP\n" + "    on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID\n" + "  join DEPARTMENT D\n"
					+ "    on D.DEPARTMENT_ID = DP.DEPARTMENT_ID\n" + "  join CUSTOMER C\n" + "    on C.CUSTOMER_ID = D.CUSTOMER_ID\n" + " where PNL.PACKINGNOTE_ID = ?\n" + "   and (((C.DELNOTEFORBULKPUTUPITEMS > 0 and PNL.PUTUPTYPE <= ?) or\n"
					+ "       (C.DELNOTEFORBULKPUTUPITEMS = 0 and PNL.PUTUPTYPE <= ?)) or\n" + "       PNL.PUTUPTYPE = ?)";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, packingNoteID);
			stmt.setInt(index++, 2);
			stmt.setInt(index++, 1);
			stmt.setInt(index++, 3);

			rs = stmt.executeQuery();
			if (rs.next()) result = true;
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	public boolean hasAnyLinesNotBulk(long idPackingNote) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			con = Transaction.getConnection();
			// Put-up types 2 and 4 count as bulk here. A null PUTUPTYPE does not satisfy NOT(...),
			// so such a line is not reported.
			String sqlStatement = "SELECT PACKINGNOTELINE_ID FROM PACKINGNOTELINE WHERE PACKINGNOTE_ID = ? AND NOT(PUTUPTYPE = 2 OR PUTUPTYPE = 4)";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, idPackingNote);

			rs = stmt.executeQuery();
			if (rs.next()) result = true;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	public long getInvoiceNumber(long invoiceHeaderID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = Transaction.getConnection();
			String sqlStatement = "SELECT INVOICENUMBER FROM INVOICEHEADER WHERE INVOICEHEADER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiceHeaderID);
			rs = stmt.executeQuery();
			// An unknown invoice header gives 0, the same as a failed query.
			if (!rs.next()) { return 0; }
			return rs.getLong(1);
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	public ConsignmentNote getConsignmentNoteNumberAndEmailStatus(long consignmentNoteID) throws ServerArchipelException {
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ConsignmentNote cn = null;
		try {
			con = Transaction.getConnection();
			String sqlStatement = "SELECT CONSIGNMENTNOTE_ID, CONSIGNMENTNOTENUMBER, EMAILSTATUS FROM CONSIGNMENTNOTE WHERE CONSIGNMENTNOTE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, consignmentNoteID);
			rs = stmt.executeQuery();
			// Returns null when the consignment note does not exist or the query fails.
			if (!rs.next()) { return cn; }
			int idx = 1;
			cn = new ConsignmentNote(rs.getLong(idx++));
			cn.setNoteNumber(rs.getLong(idx++));
			cn.setEmailStatus(rs.getInt(idx++));
			return cn;
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return cn;
		}
		finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Same as the five-argument form, but leaves DELIVERYDATE unchanged.
	 */
	public void updatePackingNotesForMoveStop(long oldStopID, long newStopID, RouteControl rc, int stopnr) throws ServerArchipelException {
		updatePackingNotesForMoveStop(oldStopID, newStopID, rc, stopnr, null);
	}

	/**
	 * Moves every note on oldStopID to newStopID. The route, route control, stop number and
	 * deadline all come from rc.
	 */
	public void updatePackingNotesForMoveStop(long oldStopID, long newStopID, RouteControl rc, int stopnr, Date newDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			sqlStatement = "update PACKINGNOTE\r\n" + "   set STOP_ID         = ?,\r\n" + "       ROUTECONTROL_ID = ?,\r\n" + "       STOPNUMBER      = ?,\r\n" + "       ROUTE_ID        = ?,\r\n" + "       DEADLINE        = ?,\r\n" + "       SYSTEMUSER_ID   = ?,\r\n"
					+ "       TIMESTAMP       = ? ";
			// DELIVERYDATE is set only for a non-null newDate. Its placeholder sits before the
			// WHERE stop ID, so it is bound in that position.
			if (newDate != null) sqlStatement += ", DELIVERYDATE = ? ";
			sqlStatement += " where STOP_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, newStopID);
			stmt.setLong(idx++, rc.getID());
			stmt.setLong(idx++, stopnr);
			stmt.setLong(idx++, rc.getRoute().getID());
			// A missing packing deadline is written as SQL NULL rather than passed to setTime.
			if (rc.getPackingDeadline() == null)
				stmt.setNull(idx++, java.sql.Types.TIME);
			else
				stmt.setTime(idx++, rc.getPackingDeadline());
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			if (newDate != null) stmt.setDate(idx++, newDate);
			stmt.setLong(idx++, oldStopID);

			stmt.executeUpdate();

		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Wraps one stop ID in a Stop so the list version does the work.
	 */
	public void updatePackingNotesForCancelStop(long stopID) throws ServerArchipelException {
		ArrayList stopList = new ArrayList();
		stopList.add(new Stop(stopID));
		updatePackingNotesForCancelStop(stopList);
	}

	public void updatePackingNotesForCancelStop(ArrayList stopList) throws ServerArchipelException {
		// Returns before taking a connection, so an empty list never produces "in ()".
		if (stopList == null || stopList.isEmpty()) return;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			sqlStatement = "update packingnote set " + "stop_id = null," + "routecontrol_id = null," + "stopnumber = 0," + "route_id = null," + "systemuser_id = ?," + "timestamp = ? " + "where stop_id in (" + getParams(stopList.size()) + ")";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));

			for (int i = 0; i < stopList.size(); i++) {
				// Stop IDs start at parameter 3 because 1 and 2 are the user and timestamp. For
				// example, three stops take parameters 3, 4 and 5.
				stmt.setLong(i + 3, ((Stop) stopList.get(i)).getID());
			}

			stmt.executeUpdate();

		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);

		}
		finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Renumbers every note on the stop. It touches no other columns except the user and timestamp.
	 */
	public void updatePackingNotesForStopNumber(long stopID, int stopnr) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			sqlStatement = "update packingnote set " + "stopnumber = ?," + "systemuser_id = ?," + "timestamp = ? " + "where stop_id = ? ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setInt(1, stopnr);
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(4, stopID);

			stmt.executeUpdate();

		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);

		}
		finally {
			DbUtils.close(stmt);
		}
	}

	public ArrayList<PackingNote> getNotAssignedDelNotes(RouteControl routeControl, int tabNumber) throws ServerArchipelException {
		return getNotAssignedDelNotes(routeControl, tabNumber, false);
	}
}
