package obvatia.dal.delivery;
import obvatia.bl.delivery.PackingNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.pa.PAPackingNoteDTO;
import obvatia.dto.pa.PARouteControlDTO;
import obvatia.dto.pa.PASystemUserDTO;
import obvatia.dto.stackcheck.DTOPackingNoteStackCheck;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {

	/**
	 * Returns the next packing note of the selected route control, picked by rules 1 to 3.
	 */
	public PAPackingNoteDTO getNextPackingNoteNoQuestion(PARouteControlDTO selectedRouteControl,
														 PASystemUserDTO currentSystemUser,
														 int packOrderSetting) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		PAPackingNoteDTO packingNoteResponse = null;
		List<PAPackingNoteDTO> packingNoteResponseList = new ArrayList<PAPackingNoteDTO>();
		// Status IDs are resolved from the codes 10, 20 and 30 through the cache for the session
		// locale on every call.
		long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
		long statusNew = appServerCache.getStatusID("PN", "10", getSession().getLocale());
		long statusCompleted = appServerCache.getStatusID("PN", "30", getSession().getLocale());

		String sqlStatementCase13 = null;

		try {
			// A non-numeric entry in the rejected list throws NumberFormatException. That
			// exception is not caught by the SQLException handler below.
			List<Long> rejectedNoteNumbers = parseNoteNumbers(selectedRouteControl.getPackingNoteNumbersRejected());
			// packOrderSetting 0 sorts stops ascending; any other value sorts them descending.
			sqlStatementCase13 = "select NEXTPACKINGNOTE.RULE,\r\n" +
					"\t\t\t\tNEXTPACKINGNOTE.PACKINGNOTE_ID,\r\n" +
					"       NEXTPACKINGNOTE.STOP_ID,\r\n" +
					"       NEXTPACKINGNOTE.NOTENUMBER,\r\n" +
					"       NEXTPACKINGNOTE.ROUTECONTROL_ID,\r\n" +
					"\t\t\t\tNEXTPACKINGNOTE.PLANTDEPARTMENT_ID\r\n" +
					"  from (\r\n" +
					"        -- case 1 this employee and not parked\r\n" +
					"        select 1 RULE, PN.PACKINGNOTE_ID, PN.STOP_ID, PN.NOTENUMBER, PN.ROUTECONTROL_ID, PN.PLANTDEPARTMENT_ID\r\n" +
					"          from PACKINGNOTE PN\r\n" +
					"         where PN.STATUS_ID = ? \r\n" +
					"           and PN.SYSTEMUSER_ID = ? \r\n" +
					"           and PN.PARKEDBYEMPLOYEE_ID is null\r\n" +
					"        union\r\n" +
					"        -- case 2 one already packed for the customer by this employee\r\n" +
					"        select 2 RULE, PN.PACKINGNOTE_ID, PN.STOP_ID, PN.NOTENUMBER, PN.ROUTECONTROL_ID, PN.PLANTDEPARTMENT_ID\r\n" +
					"          from PACKINGNOTE PN\r\n" +
					"         where PN.STATUS_ID = ? \r\n" +
					"           and exists (select PP.PACKINGNOTE_ID\r\n" +
					"                  from PACKINGNOTE PP\r\n" +
					"                 where PP.SYSTEMUSER_ID = ? \r\n" +
					"                   and (PP.STATUS_ID = ? \r\n" +
					" \t\t\t\t\t\t\t\t\t\t\tor PP.PARKEDBYEMPLOYEE_ID =\r\n" +
					"                       (select S.EMPLOYEE_ID\r\n" +
					"                           from SYSTEMUSER S\r\n" +
					"                          where S.SYSTEMUSER_ID = PP.SYSTEMUSER_ID))\r\n" +
					"                   and PP.STOP_ID = PN.STOP_ID)\r\n" +
					"        union\r\n" +
					"        --case 3 new customer, no one has started it yet\r\n" +
					"        select 3 RULE, PN.PACKINGNOTE_ID, PN.STOP_ID, PN.NOTENUMBER, PN.ROUTECONTROL_ID, PN.PLANTDEPARTMENT_ID\r\n" +
					"          from PACKINGNOTE PN\r\n" +
					"         where PN.STATUS_ID = ? \r\n" +
					"           and not exists (select PP.PACKINGNOTE_ID\r\n" +
					"                  from PACKINGNOTE PP\r\n" +
					"                 where PP.STATUS_ID != ? \r\n" +
					"                   and PP.STOP_ID = PN.STOP_ID)) NEXTPACKINGNOTE,\r\n" +
					"       STOP S\r\n" +
					" where NEXTPACKINGNOTE.ROUTECONTROL_ID = ?\r\n" +
					"   and NEXTPACKINGNOTE.STOP_ID = S.STOP_ID\r\n" +
					"\t\tand S.STATUS not in (?, ?)\r\n" +
					" \tand NEXTPACKINGNOTE.PLANTDEPARTMENT_ID = ?\r\n" +
					(!rejectedNoteNumbers.isEmpty() ?
							"and NEXTPACKINGNOTE.NOTENUMBER not in (" + placeholders(rejectedNoteNumbers.size()) + ") " : "") +
					"\r\n   and ROWNUM <= 2 \r\n order by NEXTPACKINGNOTE.RULE asc, S.STOPNUMBER " +
					(packOrderSetting == 0 ? "asc" : "desc") +
					"\r\n";
			stmt = con.prepareStatement(sqlStatementCase13);
			// Bind order must follow the placeholders in the SQL text: seven for the rule
			// subqueries, then route control, two stop statuses, plant department, and finally one
			// per rejected note number. With three rejected numbers that makes 14 parameters.
			int index = 1;
			// case 1
			stmt.setLong(index++, statusInProgress);
			// case 1
			stmt.setLong(index++, currentSystemUser.getId());
			// case 2
			stmt.setLong(index++, statusNew);
			// case 2 - check first inner join
			stmt.setLong(index++, currentSystemUser.getId());
			// case 2 - check second inner join
			stmt.setLong(index++, statusCompleted);
			// case 3
			stmt.setLong(index++, statusNew);
			// case 3
			stmt.setLong(index++, statusNew);
			stmt.setLong(index++, selectedRouteControl.getRouteControlId());
			// PNs of stops with status 2 or 4 are excluded
			stmt.setInt(index++, 2);
			stmt.setInt(index++, 4);
			// PLANT DEPT
			stmt.setLong(index++, selectedRouteControl.getPlantDepartmentId());
			// Rejected note numbers are bound last because their NOT IN clause is the last
			// placeholder group appended to the statement.
			for (Long noteNumber : rejectedNoteNumbers) {
				stmt.setLong(index++, noteNumber);
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				// Reading starts at column 2 because column 1 is RULE. PLANTDEPARTMENT_ID is
				// selected but never read.
				index = 2;
				packingNoteResponse = new PAPackingNoteDTO();
				packingNoteResponse.setId(rs.getLong(index++));
				packingNoteResponse.setStopID(rs.getLong(index++));
				packingNoteResponse.setNoteNumber(rs.getLong(index++));
				packingNoteResponse.setRouteControlId(rs.getLong(index));
				packingNoteResponseList.add(packingNoteResponse);
			}

			// Set response list to next packing note in chosen route control
			if (packingNoteResponseList.size() > 1) {
				// The first row is the best match: lowest rule, then stop number in the direction
				// chosen by packOrderSetting. Only the second row's stop is compared, so that row
				// exists only to decide whether the chosen note is the last one for its stop.
				packingNoteResponse = packingNoteResponseList.get(0);
				// Check if two pack-notes have the same stop id which needs to be excluded
				if (packingNoteResponse.getStopID() != packingNoteResponseList.get(1).getStopID()){
					// Set isLastPNforStop check to true to indicate that this is the last packing note on the selected stop
					packingNoteResponse.setLastPNforStop(true);
				}
			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// With no rows this returns null. With exactly one row it returns that row's DTO, set by
		// the loop, and LastPNforStop is never set because the size check needs at least two rows.
		return packingNoteResponse;
	}

	/**
	 * Get next packing note to process, picked by rules 4 to 7.
	 */
	public PAPackingNoteDTO getNextPackingNoteWithQuestion(PARouteControlDTO selectedRouteControl,
														   PASystemUserDTO currentSystemUser,
														   int packOrderSetting) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The DTO is created up front, so this method never returns null. When no note matches,
		// the caller gets a DTO with no fields set.
		PAPackingNoteDTO packingNoteResponse = new PAPackingNoteDTO();

		long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
		long statusNew = appServerCache.getStatusID("PN", "10", getSession().getLocale());
		long statusCompleted = appServerCache.getStatusID("PN", "30", getSession().getLocale());

		String sqlStatement = null;
		int index = 2;
		// case 4 - packing note in progress prev. started by different user
		// case 5 - packing note previous started by a different user and left open for 30 minutes
		// Case 6 - parked notes for this user
		// Case 7 - parked notes for a different user
		try {
			List<Long> rejectedNoteNumbers = parseNoteNumbers(selectedRouteControl.getPackingNoteNumbersRejected());
			// Sort direction works as in the method above. Ties within a stop go to the oldest
			// TIMESTAMP.
			sqlStatement = "select NEXTPACKINGNOTE.RULE,\r\n" +
					"       NEXTPACKINGNOTE.PACKINGNOTE_ID,\r\n" +
					"       NEXTPACKINGNOTE.STOP_ID,\r\n" +
					"       NEXTPACKINGNOTE.NOTENUMBER,\r\n" +
					"       NEXTPACKINGNOTE.ROUTECONTROL_ID,\r\n" +
					"\t\t\t\tNEXTPACKINGNOTE.EMPLOYEENAME,\r\n" +
					"       NEXTPACKINGNOTE.TIMESTAMP,\r\n" +
					"\t\t\t\tNEXTPACKINGNOTE.PLANTDEPARTMENT_ID\r\n" +
					"  from (\r\n" +
					"        -- case 4 packing note in progress prev. started by different user\r\n" +
					"        select 4 RULE,\r\n" +
					"                PN.PACKINGNOTE_ID,\r\n" +
					"                PN.STOP_ID,\r\n" +
					"                PN.NOTENUMBER,\r\n" +
					"                PN.ROUTECONTROL_ID,\r\n" +
					"\t\t\t\t\t\t\t\t (select NVL(E.NAME, SU.USERNAME)\r\n" +
					"                   from SYSTEMUSER SU\r\n" +
					"                   left join EMPLOYEE E\r\n" +
					"                     on SU.EMPLOYEE_ID = E.EMPLOYEE_ID\r\n" +
					"                  where SU.SYSTEMUSER_ID = PN.SYSTEMUSER_ID) EMPLOYEENAME,\r\n" +
					"                PN.TIMESTAMP,\r\n" +
					"\t\t\t\t\t\t\t\t PN.PLANTDEPARTMENT_ID\r\n" +
					"          from PACKINGNOTE PN\r\n" +
					"         where PN.STATUS_ID = ?\r\n" +
					"           and exists (select PP.PACKINGNOTE_ID\r\n" +
					"                  from PACKINGNOTE PP\r\n" +
					"                 where PP.SYSTEMUSER_ID != ?\r\n" +
					"                   and PP.STATUS_ID = ?\r\n" +
					"                   and PP.STOP_ID = PN.STOP_ID)\r\n" +
					"        union\r\n" +
					"        -- case 5 packing note previous started by a different user and left open for 30 minutes\r\n" +
					"        select 5 RULE,\r\n" +
					"                PN.PACKINGNOTE_ID,\r\n" +
					"                PN.STOP_ID,\r\n" +
					"                PN.NOTENUMBER,\r\n" +
					"                PN.ROUTECONTROL_ID,\r\n" +
					"\t\t\t\t\t\t\t\t (select NVL(E.NAME, SU.USERNAME)\r\n" +
					"                   from SYSTEMUSER SU\r\n" +
					"                   left join EMPLOYEE E\r\n" +
					"                     on SU.EMPLOYEE_ID = E.EMPLOYEE_ID\r\n" +
					"                  where SU.SYSTEMUSER_ID = PN.SYSTEMUSER_ID) EMPLOYEENAME,\r\n" +
					"                PN.TIMESTAMP,\r\n" +
					"\t\t\t\t\t\t\t\t PN.PLANTDEPARTMENT_ID\r\n" +
					"          from PACKINGNOTE PN\r\n" +
					"         where PN.STATUS_ID = ?\r\n" +
					"           and PN.SYSTEMUSER_ID != ? \r\n" +
					"           and PN.PARKEDBYEMPLOYEE_ID is null\r\n" +
					"           and ROUND((sysdate - PN.TIMESTAMP) * (60 * 24), 0) > 30\r\n" +
					"        union\r\n" +
					"        --case 6 parked notes for this user\r\n" +
					"        select 6 RULE,\r\n" +
					"                PN.PACKINGNOTE_ID,\r\n" +
					"                PN.STOP_ID,\r\n" +
					"                PN.NOTENUMBER,\r\n" +
					"                PN.ROUTECONTROL_ID,\r\n" +
					"\t\t\t\t\t\t\t\t E.NAME,\r\n" +
					"                PN.TIMESTAMP,\r\n" +
					"\t\t\t\t\t\t\t\t PN.PLANTDEPARTMENT_ID\r\n" +
					"          from PACKINGNOTE PN\r\n" +
					"\t\t\t\t\t left outer join EMPLOYEE E\r\n" +
					"            on E.EMPLOYEE_ID = PN.EMPLOYEE_ID\r\n" +
					"         where PN.PARKEDBYEMPLOYEE_ID = ?\r\n" +
					"\t\t\t\t\t\tand PN.STATUS_ID = ?\r\n" +
					"        union\r\n" +
					"        -- case 7 parked notes for a diff user\r\n" +
					"        select 7 RULE,\r\n" +
					"                PN.PACKINGNOTE_ID,\r\n" +
					"                PN.STOP_ID,\r\n" +
					"                PN.NOTENUMBER,\r\n" +
					"                PN.ROUTECONTROL_ID,\r\n" +
					"\t\t\t\t\t\t\t\t '',\r\n" +
					"                PN.TIMESTAMP,\r\n" +
					"\t\t\t\t\t\t\t\t PN.PLANTDEPARTMENT_ID\r\n" +
					"          from PACKINGNOTE PN\r\n" +
					"         where PN.PARKEDBYEMPLOYEE_ID != ?" +
					"\t\t\t\t\t\tand PN.STATUS_ID = ?) NEXTPACKINGNOTE,\r\n" +
					"       STOP S\r\n" +
					" where NEXTPACKINGNOTE.ROUTECONTROL_ID = ?\r\n" +
					"   and NEXTPACKINGNOTE.STOP_ID = S.STOP_ID\r\n" +
					"\t\tand S.STATUS not in (?, ?)\r\n" +
					" \tand NEXTPACKINGNOTE.PLANTDEPARTMENT_ID = ?\r\n" +
					(!rejectedNoteNumbers.isEmpty() ?
							"and NEXTPACKINGNOTE.NOTENUMBER not in (" + placeholders(rejectedNoteNumbers.size()) + ") " : "") +
					"\r\n   and ROWNUM = 1\r\n" +
					" order by NEXTPACKINGNOTE.RULE      asc,\r\n" +
					"          S.STOPNUMBER              " +
					(packOrderSetting == 0 ? "asc" : "desc") + ",\r\n" +
					"          NEXTPACKINGNOTE.TIMESTAMP asc\r\n";
			stmt = con.prepareStatement(sqlStatement);
			// case 4
			stmt.setLong(1, statusNew);
			// case 4
			stmt.setLong(2, currentSystemUser.getId());
			// case 4
			stmt.setLong(3, statusCompleted);
			// case 5
			stmt.setLong(4, statusInProgress);
			// case 5
			stmt.setLong(5, currentSystemUser.getId());
			// case 6
			stmt.setLong(6, currentSystemUser.getEmployeeID());
			// case 6
			stmt.setLong(7, statusInProgress);
			// case 7
			stmt.setLong(8, currentSystemUser.getEmployeeID());
			// case 7
			stmt.setLong(9, statusInProgress);
			stmt.setLong(10, selectedRouteControl.getRouteControlId());
			// PNs of stops with status 2 or 4 are excluded
			stmt.setInt(11, 2);
			stmt.setInt(12, 4);
			// PLANT DEPT
			stmt.setLong(13, selectedRouteControl.getPlantDepartmentId());
			// Thirteen fixed parameters come first, so rejected note numbers start at index 14.
			index = 14;
			for (Long noteNumber : rejectedNoteNumbers) {
				stmt.setLong(index++, noteNumber);
			}

			rs = stmt.executeQuery();

			// Column map: 2 id, 3 stop id (skipped), 4 note number, 5 route control, 6 employee
			// name. TIMESTAMP and PLANTDEPARTMENT_ID are not read.
			index = 2;
			if (rs.next()) {
				packingNoteResponse.setId(rs.getLong(index++));
				// skip next column
				index++;
				packingNoteResponse.setNoteNumber(rs.getLong(index++));
				packingNoteResponse.setRouteControlId(rs.getLong(index++));
				packingNoteResponse.setPackingEmployee(rs.getString(index++));
			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return packingNoteResponse;
	}



	/**
	 * Splits a comma-separated list, trims each part and drops empty parts. For example " 12, ,34"
	 * gives [12, 34]. Null or an empty string gives an empty list.
	 */
	private static List<Long> parseNoteNumbers(String noteNumbers) {
		List<Long> result = new ArrayList<Long>();
		if (noteNumbers != null) {
			for (String part : noteNumbers.split(",")) {
				String trimmed = part.trim();
				if (!trimmed.isEmpty()) {
					result.add(Long.valueOf(trimmed));
				}
			}
		}
		return result;
	}

	/**
	 * Builds a placeholder list such as "?, ?, ?" for count 3, and an empty string for 0. Callers
	 * append it only when the list is non-empty, since "not in ()" is not valid SQL.
	 */
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append(i == 0 ? "?" : ", ?");
		}
		return sb.toString();
	}

	/**
	 * Returns 0 when no packing note has this ID, and also when the SQL error is handled without
	 * rethrowing.
	 */
	public long getPackingNoteStatus(long packingNoteID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long status = 0;
		String sqlStatement = null;
		try {
			sqlStatement = "select PN.STATUS_ID from PACKINGNOTE PN where PN.PACKINGNOTE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, packingNoteID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				status = rs.getLong(1);
			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return status;
	}

	/**
	 * This method will return a list with all packing notes in status new or in progress.
	 *
	 * @param sc                -- search criteria obj
	 * @param searchName        -- search name criteria
	 * @param customerId
	 * @param productID
	 * @param sizeId
	 * @return List<DTOPackingNoteStackCheck>
	 * @throws ServerArchipelException
	 */
	public List<DTOPackingNoteStackCheck> getPackingNotesForStackCheck(SelectionCriteria sc, String searchName, long customerId, long productID, long sizeId)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		List<DTOPackingNoteStackCheck> pnList = new ArrayList<DTOPackingNoteStackCheck>();
		boolean loadLast10PNOnly = false;
		// Only the presence of a LAST10 condition switches the mode; its value is ignored.
		SelectionCriteria.ConditionObject co = sc.getConditionForField("LAST10");
		if (co != null) {
			loadLast10PNOnly = true;
		}
		try {
			// In LAST10 mode the first branch keeps notes from the last 5 production days that
			// have no UHFBUNDLE rows. It is unioned with a second branch of notes with bundles
			// scanned in the last 5 days.
			sqlStatement = prepareSelectForPackingNotesStackCheck(searchName, customerId, productID, false);
			if (loadLast10PNOnly) {
				sqlStatement = sqlStatement + " and not exists (select 1 from UHFBUNDLE U where U.PACKINGNOTE_ID = PN.PACKINGNOTE_ID) ";
				sqlStatement += " and PN.PRODUCTIONDATE >= sysdate - 5 ";
				sqlStatement += " union " + prepareSelectForPackingNotesStackCheck(searchName, customerId, productID, true);
			}
			// Column 9 is the max bundle timestamp, null in the first branch. Sorting it
			// descending with nulls last puts the most recently scanned notes first.
			sqlStatement += "  order by 9 desc nulls last, PRODUCTIONDATE, CREATIONTIMESTAMP desc ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
			long statusNew = appServerCache.getStatusID("PN", "10", getSession().getLocale());

			// Bind order mirrors the clause order in prepareSelectForPackingNotesStackCheck:
			// business unit, two statuses, then the optional name, customer, and product with
			// size. The same sequence repeats for the union branch.
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(index++, statusNew);
			stmt.setLong(index++, statusInProgress);

			if (searchName != null && !searchName.isEmpty()) {
				// The trailing % makes the search name a prefix match.
				stmt.setString(index++, searchName + "%");
			}

			if (customerId > 0) {
				stmt.setLong(index++, customerId);
			}

			// sizeId is bound only together with productID, so a size without a product is
			// ignored.
			if (productID > 0) {
				stmt.setLong(index++, productID);
				stmt.setLong(index++, sizeId);
			}

			if (loadLast10PNOnly) {
				stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
				stmt.setLong(index++, statusNew);
				stmt.setLong(index++, statusInProgress);

				if (searchName != null && !searchName.isEmpty()) {
					stmt.setString(index++, searchName + "%");
				}

				if (customerId > 0) {
					stmt.setLong(index++, customerId);
				}

				if (productID > 0) {
					stmt.setLong(index++, productID);
					stmt.setLong(index++, sizeId);
				}

			}

			rs = stmt.executeQuery();
			DTOPackingNoteStackCheck dtoPackingNoteStackCheck = null;
			// In LAST10 mode the 11th row ends the loop, so at most 10 notes are returned.
			// Otherwise every row is returned.
			long nrRows = 0;
			while (rs.next()) {
				index = 1;
				dtoPackingNoteStackCheck = new DTOPackingNoteStackCheck();
				dtoPackingNoteStackCheck.setCustomerNumber(rs.getLong(index++));
				dtoPackingNoteStackCheck.setCustomerSearchName(rs.getString(index++));
				dtoPackingNoteStackCheck.setCustomerName(rs.getString(index++));
				dtoPackingNoteStackCheck.setID(rs.getLong(index++));
				dtoPackingNoteStackCheck.setNoteNumber(rs.getLong(index++));
				dtoPackingNoteStackCheck.setProductionDate(rs.getDate(index++));
				dtoPackingNoteStackCheck.setPackingNoteRemark(rs.getString(index++));

				nrRows++;
				if (loadLast10PNOnly && nrRows > 10) {
					return pnList;
				}
				pnList.add(dtoPackingNoteStackCheck);
			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return pnList;
	}

	/**
	 * Builds one branch of the stack-check query. The flag adds the UHFBUNDLE join, the max
	 * timestamp column and a 5-day filter. Which optional clauses appear must match the bind logic
	 * in the caller.
	 */
	private String prepareSelectForPackingNotesStackCheck(String searchName, long customerId, long productID, boolean loadLast10PNOnly) {
		String sqlStatement = "select C.CUSTOMERNUMBER,\n" +
				"       C.SEARCHNAME,\n" +
				"       C.NAME,\n" +
				"       PN.PACKINGNOTE_ID,\n" +
				"       PN.NOTENUMBER,\n" +
				"       PN.PRODUCTIONDATE,\n" +
				"       PN.PNREMARK,       PN.CREATIONTIMESTAMP ,\n" +
				(loadLast10PNOnly ? " max(U.TIMESTAMP) " : " null ") + "  from CUSTOMER          C,\n" +
				"       DEPARTMENT        D,\n" +
				"       DISTRIBUTIONPOINT DP,\n" +
				"       PACKINGNOTE       PN\n" +
				(loadLast10PNOnly ? " left outer join UHFBUNDLE u on U.PACKINGNOTE_ID = PN.PACKINGNOTE_ID " : " ") +
				" where D.CUSTOMER_ID = C.CUSTOMER_ID\n" +
				"   and DP.DEPARTMENT_ID = D.DEPARTMENT_ID\n" +
				"   and PN.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID\n" +
				"   and PN.PROCESSBUSINESSUNIT_ID = ?\n" +
				"   and PN.STATUS_ID in (?, ?)\n" +
				(searchName != null && !searchName.isEmpty() ? "\t\tand C.SEARCHNAME like ?\n" : "") +
				(customerId > 0 ? "   and C.CUSTOMER_ID = ?\n" : "") + (productID > 0 ? "\t\tand exists (select 1\n" +
				"          from PACKINGNOTELINE PNL\n" +
				"         where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\n" +
				"           and PNL.PRODUCT_ID = ?" +
				"            and PNL.SIZEDEFINITION_ID = ?)\n" : "") + (loadLast10PNOnly ? " and trunc(U.TIMESTAMP) >= trunc(sysdate) -5 and rownum <= 10 " : " ");
		// The group by is needed because the select list contains the max(U.TIMESTAMP) aggregate.
		if (loadLast10PNOnly) {
			sqlStatement += "  group by C.CUSTOMERNUMBER,          C.SEARCHNAME,          C.NAME,          PN.PACKINGNOTE_ID,          PN.NOTENUMBER,          PN.PRODUCTIONDATE,          PN.PNREMARK,           PN.CREATIONTIMESTAMP ";
		}
		return sqlStatement;
	}

	/**
	 * Returns distinct reference numbers of notes not yet on a consignment note for this customer,
	 * delivery date and current business unit. The list is empty when nothing matches.
	 */
	public List<String> getPNReferenceListForCustomerAndDate(long customerID, Date deliveryDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<String> pnReferencesList = new ArrayList<String>();
		// Only notes in the status with code 30 are listed here.
		long statusProcessed = appServerCache.getStatusID("PN", "30", getSession().getLocale());
		String sqlStatement = null;
		try {
			sqlStatement = "select distinct PN.REFERENCENUMBER" +
					"  from PACKINGNOTE PN, DISTRIBUTIONPOINT DP, DEPARTMENT DEP" +
					" where DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID" +
					"   and DEP.DEPARTMENT_ID = DP.DEPARTMENT_ID" +
					"   and DEP.CUSTOMER_ID = ?" +
					"   and PN.DELIVERYDATE = ?" +
					"   and PN.STATUS_ID = ?" +
					"   and PN.PROCESSBUSINESSUNIT_ID = ?" +
					"   and PN.CONSIGNMENTNOTE_ID is null" +
					"   and (not exists (select 1" +
					"                      from PACKINGNOTE CN" +
					"                     where CN.CORRECTIONFORNOTE_ID = PN.PACKINGNOTE_ID" +
					"                       and CN.CORRECTCONSIGNMENTNOTE = ?) or" +
					"        PN.CORRECTCONSIGNMENTNOTE = ?)";

			stmt = con.prepareStatement(sqlStatement);
			int i = 1;
			stmt.setLong(i++, customerID);
			stmt.setDate(i++, deliveryDate);
			stmt.setLong(i++, statusProcessed);
			stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
			// The first value binds the correction-note flag inside NOT EXISTS and the second
			// binds the flag on the note itself. A note is excluded when a correction note flagged
			// 1 exists for it, unless its own flag is 0.
			stmt.setInt(i++, 1);
			stmt.setInt(i++, 0);

			rs = stmt.executeQuery();

			while (rs.next()) {
				pnReferencesList.add(rs.getString(1));
			}
		} catch (SQLException sqle) {
			ExceptionHandlerServer.handle(sqle);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return pnReferencesList;
	}
}
