package obvatia.dal.billing;

import obvatia.bl.session.ServerSessionMgr;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Repository;

import obvatia.exceptions.ServerArchipelException;

/**
 * Bulk packing status of a route control per plant department (ROUTECONTROLBPPACKDEPT), used when bulk packing is done by
 * department. The statuses are the route's ones: 1 not started, 2 in progress, 3 completed, 4 completed short.
 */
@Repository
public class PDRouteControlBPPackDept {

	private static final int NOT_STARTED = 1;
	private static final int IN_PROGRESS = 2;
	private static final int COMPLETED = 3;
	private static final int COMPLETED_SHORT = 4;

	/**
	 * Both tables carry ROUTECONTROL_ID and PLANTDEPARTMENT_ID, which every query using this
	 * relies on.
	 */
	private static String packingTable(boolean packByStop) {
		return packByStop ? "ROUTECONTROLBULKPACKSTOP" : "ROUTECONTROLBULKPACKING";
	}

	/**
	 * Needs a current server session. The same ID is written as the changing user and as the
	 * packing user.
	 */
	private long currentUserID() {
		return ServerSessionMgr.getCurrentSession().getSysUserProfile().getID();
	}

	/** Adds a not started row for each plant department with packing notes on the route control that has none yet. */
	public void insertRouteControlBPPackDept(long routeControlID) throws ServerArchipelException {
		// distinct gives one row per department however many notes it has. The not exists check
		// makes a repeated call add only the missing departments, and existing rows keep their
		// status. Notes without a department are skipped.
		BillingSql.update("insert into ROUTECONTROLBPPACKDEPT (ROUTECONTROL_ID, PLANTDEPARTMENT_ID, BULKPACKINGSTATUS, SYSTEMUSER_ID, TIMESTAMP) "
				+ "select distinct PN.ROUTECONTROL_ID, PN.PLANTDEPARTMENT_ID, ?, ?, ? from PACKINGNOTE PN where PN.ROUTECONTROL_ID = ? "
				+ "and PN.PLANTDEPARTMENT_ID is not null and not exists (select 1 from ROUTECONTROLBPPACKDEPT D where D.ROUTECONTROL_ID = PN.ROUTECONTROL_ID "
				+ "and D.PLANTDEPARTMENT_ID = PN.PLANTDEPARTMENT_ID)", NOT_STARTED, currentUserID(), Timestamp.valueOf(LocalDateTime.now()), routeControlID);
	}

	/** Removes the department's row when the department has nothing left to pack on the route control and packing did not start. */
	public void deleteForInactiveRows(long routeControlID, long plantDepartmentID, boolean packByStop) throws ServerArchipelException {
		// Only not started rows are removed; a department whose packing began keeps its row even
		// with nothing left.
		BillingSql.update("delete from ROUTECONTROLBPPACKDEPT where ROUTECONTROL_ID = ? and PLANTDEPARTMENT_ID = ? and BULKPACKINGSTATUS = ? "
				+ "and not exists (select 1 from " + packingTable(packByStop) + " P where P.ROUTECONTROL_ID = ? and P.PLANTDEPARTMENT_ID = ?)", routeControlID,
				plantDepartmentID, NOT_STARTED, routeControlID, plantDepartmentID);
	}

	/** A completed department goes back to in progress when something of it is still short to pack. */
	public void updateBulkPackingStatus(long routeControlID, long plantDepartmentID, boolean packByStop) throws ServerArchipelException {
		BillingSql.update("update ROUTECONTROLBPPACKDEPT set BULKPACKINGSTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTECONTROL_ID = ? "
				+ "and PLANTDEPARTMENT_ID = ? and BULKPACKINGSTATUS = ? and (select sum(P.QUANTITYTOBEPACKED - least(nvl(P.QUANTITYPACKED, 0), P.QUANTITYTOBEPACKED)) "
				+ "from " + packingTable(packByStop) + " P where P.ROUTECONTROL_ID = ? and P.PLANTDEPARTMENT_ID = ?) > 0", IN_PROGRESS, currentUserID(),
				Timestamp.valueOf(LocalDateTime.now()), routeControlID, plantDepartmentID, COMPLETED, routeControlID, plantDepartmentID);
	}

	/** Packing a line of the bulk packing row (or stop row) puts its department in progress when it was not started or completed short. */
	public void updatePackingStatusInProgress(long routeControlBulkPackID, long plantDepartmentID, boolean packByStop) throws ServerArchipelException {
		String idColumn = packByStop ? "ROUTECONTROLBULKPACKSTOP_ID" : "ROUTECONTROLBULKPACKING_ID";
		// The route control comes from the packing row. An unknown row ID matches nothing, and
		// departments in progress or completed are left as they are.
		BillingSql.update("update ROUTECONTROLBPPACKDEPT set BULKPACKINGSTATUS = ?, BULKPACKEDSYSTEMUSER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where PLANTDEPARTMENT_ID = ? and BULKPACKINGSTATUS in (?, ?) and ROUTECONTROL_ID = (select P.ROUTECONTROL_ID from "
				+ packingTable(packByStop) + " P where P." + idColumn + " = ?)", IN_PROGRESS, currentUserID(), currentUserID(),
				Timestamp.valueOf(LocalDateTime.now()), plantDepartmentID, NOT_STARTED, COMPLETED_SHORT, routeControlBulkPackID);
	}

	/** Ends the department's packing in progress: completed, or completed short. */
	public void completePacking(long routeControlID, long plantDepartmentID, boolean completedShort) throws ServerArchipelException {
		// Only a row currently in progress changes.
		BillingSql.update("update ROUTECONTROLBPPACKDEPT set BULKPACKINGSTATUS = ?, BULKPACKEDSYSTEMUSER_ID = ? where ROUTECONTROL_ID = ? "
				+ "and PLANTDEPARTMENT_ID = ? and BULKPACKINGSTATUS = ?", completedShort ? COMPLETED_SHORT : COMPLETED, currentUserID(), routeControlID,
				plantDepartmentID, IN_PROGRESS);
	}

	/**
	 * @return the status of the route control over all its departments: the lowest while one is not completed, else 4 when one was
	 *         completed short and 3 otherwise; 0 without departments
	 */
	public int getAllPlantDepartmentsPackStatus(long routeControlID) throws ServerArchipelException {
		List<Integer> statuses = BillingSql.list("select BULKPACKINGSTATUS from ROUTECONTROLBPPACKDEPT where ROUTECONTROL_ID = ?", rs -> rs.getInt(1),
				routeControlID);
		if (statuses.isEmpty()) {
			return 0;
		}
		// Example: statuses 2, 3, 4 give 2; statuses 3, 4 give 4; statuses 3, 3 give 3.
		int lowest = statuses.stream().min(Integer::compare).get();
		if (lowest < COMPLETED) {
			return lowest;
		}
		return statuses.contains(COMPLETED_SHORT) ? COMPLETED_SHORT : COMPLETED;
	}

	/** @return the department's bulk packing status on the route control, 0 without a row */
	public int getBulkPackingStatus(long routeControlID, long plantDepartmentID) throws ServerArchipelException {
		return (int) BillingSql.longValue("select BULKPACKINGSTATUS from ROUTECONTROLBPPACKDEPT where ROUTECONTROL_ID = ? and PLANTDEPARTMENT_ID = ?",
				routeControlID, plantDepartmentID);
	}

	/** @return per department of the route control its ID and bulk packing status */
	public List<Object[]> getAllBulkPackingStatusForRouteControl(long routeControlID) throws ServerArchipelException {
		return BillingSql.list("select PLANTDEPARTMENT_ID, BULKPACKINGSTATUS from ROUTECONTROLBPPACKDEPT where ROUTECONTROL_ID = ? order by PLANTDEPARTMENT_ID",
				rs -> new Object[] { rs.getLong(1), rs.getInt(2) }, routeControlID);
	}

	/** @return whether packing started (in progress or completed) for a department of the route control */
	public boolean bulkPackingStarted(long routeControlID) throws ServerArchipelException {
		// Completed short (4) counts as started too, since the test is status 2 or higher.
		return BillingSql.exists("select 1 from ROUTECONTROLBPPACKDEPT where ROUTECONTROL_ID = ? and BULKPACKINGSTATUS >= ?", routeControlID, IN_PROGRESS);
	}
}
