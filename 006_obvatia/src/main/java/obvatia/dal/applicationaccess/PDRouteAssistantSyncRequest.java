/*
 * Maps ROUTEASSISTANTSYNCREQUEST rows to and from RouteAssistantSyncRequest objects through the
 * statements the constructor hands to PersistenceDelegate, and adds the queries of the
 * notify-then-sync cycle. loadInfo, create and store share read and bind, which fix the column
 * order of SELECT, CREATE and STORE. A request is open until SENTTIMESTAMP and then SYNCTIMESTAMP
 * are stamped by the update methods. Neither column is in SELECT, so read never loads them.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.RouteAssistantSyncRequest;
import obvatia.bl.billing.RouteControl;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOFirebaseToken;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Requests to the route assistant of a route to synchronise its contacts: the device is notified (sent) and
 * then synchronises (sync).
 */
@Repository
public class PDRouteAssistantSyncRequest extends PersistenceDelegate<RouteAssistantSyncRequest> {

	/**
	 * The column order is what read relies on: the ID in column 1, then route control, user and
	 * time in columns 2 to 4.
	 */
	private static final String SELECT = "select ROUTEASSISTANTSYNCREQUEST_ID, ROUTECONTROL_ID, SYSTEMUSER_ID, TIMESTAMP from ROUTEASSISTANTSYNCREQUEST";

	public PDRouteAssistantSyncRequest() {
		// The ID comes first and bind fills the other three from index 2; the count given to
		// getParams must equal the listed columns.
		CREATE = "insert into ROUTEASSISTANTSYNCREQUEST (ROUTEASSISTANTSYNCREQUEST_ID, ROUTECONTROL_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
		// The ID placeholder is last, so store binds columns 1 to 3 and then puts the ID at index
		// 4, the value bind returns.
		STORE = "update ROUTEASSISTANTSYNCREQUEST set ROUTECONTROL_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTEASSISTANTSYNCREQUEST_ID = ?";
		LOAD = SELECT + " where ROUTEASSISTANTSYNCREQUEST_ID = ?";
		REMOVE = "delete from ROUTEASSISTANTSYNCREQUEST where ROUTEASSISTANTSYNCREQUEST_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RouteAssistantSyncRequest obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// An empty result becomes an SQLException with vendor code 1403 instead of leaving obj
			// unfilled.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, obj);
		} finally {
			// Runs on success and on failure, so both the result set and the statement are
			// released.
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Reads a row of SELECT into the object.
	 */
	static void read(ResultSet rs, RouteAssistantSyncRequest obj) throws SQLException {
		// Starts at column 2 because the ID is already on obj in loadInfo.
		int index = 2;
		// readID advances index, so index - 1 re-reads the same column: readID reads column 2,
		// index becomes 3, getLong(2) builds the RouteControl. A NULL column gives -1 and a null
		// route control.
		obj.setRouteControl(readID(rs, index++) > 0 ? new RouteControl(rs.getLong(index - 1)) : null);
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	private static long readID(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		// getLong returns 0 for SQL NULL, so wasNull, checked right after it, tells a NULL apart
		// from a real 0.
		return rs.wasNull() ? -1 : id;
	}

	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		// Any ID of 0 or less, including the -1 bind passes for a missing route control, is
		// written as NULL.
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public void loadDetails(RouteAssistantSyncRequest obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, RouteAssistantSyncRequest obj, long sysUserID) throws Exception {
		// The new ID is drawn on the transaction's connection and put on obj before the insert
		// runs.
		long id = getTableNextID(Transaction.getConnection(), "ROUTEASSISTANTSYNCREQUEST");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, RouteAssistantSyncRequest obj, long sysUserID) throws Exception {
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		// No row updated means the ID is not in the table, reported with the same code 1403 as
		// loadInfo.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, RouteAssistantSyncRequest obj, long sysUserID, int index) throws SQLException {
		setID(stmt, index++, obj.getRouteControl() == null ? -1 : obj.getRouteControl().getID());
		stmt.setLong(index++, sysUserID);
		// TIMESTAMP is always the time of writing, never the value held by obj.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	/**
	 * The push tokens of the routes with a request not sent yet; the ID is the request's.
	 */
	public List<DTOFirebaseToken> getTokensFromRouteControls() throws ServerArchipelException {
		// Gives one DTO per unsent request whose route has a token; the DTO carries the request ID
		// so the caller can pass it to updateSentTimeStamp.
		return SqlRunner.list("select S.ROUTEASSISTANTSYNCREQUEST_ID, E.TOKEN from ROUTEASSISTANTSYNCREQUEST S "
				+ "join ROUTECONTROLEXTRAINFO E on E.ROUTECONTROL_ID = S.ROUTECONTROL_ID where S.SENTTIMESTAMP is null and E.TOKEN is not null "
				+ "order by S.ROUTEASSISTANTSYNCREQUEST_ID", rs -> {
					DTOFirebaseToken token = new DTOFirebaseToken();
					token.setID(rs.getLong(1));
					token.setToken(rs.getString(2));
					return token;
				});
	}

	public void updateSentTimeStamp(long routeAssistantSyncRequestID) throws ServerArchipelException {
		SqlRunner.update("update ROUTEASSISTANTSYNCREQUEST set SENTTIMESTAMP = ? where ROUTEASSISTANTSYNCREQUEST_ID = ?",
				Timestamp.valueOf(LocalDateTime.now()), routeAssistantSyncRequestID);
	}

	public void updateSentTimeStampForRouteControl(long routeControlID) throws ServerArchipelException {
		// Only requests not yet sent are stamped, so a sent time already recorded is kept.
		SqlRunner.update("update ROUTEASSISTANTSYNCREQUEST set SENTTIMESTAMP = ? where ROUTECONTROL_ID = ? and SENTTIMESTAMP is null",
				Timestamp.valueOf(LocalDateTime.now()), routeControlID);
	}

	public void updateSyncTimestamp(long routeControlID) throws ServerArchipelException {
		// Only requests still waiting are stamped, so an earlier sync time is kept.
		SqlRunner.update("update ROUTEASSISTANTSYNCREQUEST set SYNCTIMESTAMP = ? where ROUTECONTROL_ID = ? and SYNCTIMESTAMP is null",
				Timestamp.valueOf(LocalDateTime.now()), routeControlID);
	}

	/**
	 * The routes of the stops of the contacts that have no open request yet, in order.
	 */
	public List<Long> getRouteControlsThatWereNotSync(List<Long> contactIDs) throws ServerArchipelException {
		// Returns at once, so no condition with zero placeholders is built.
		if (contactIDs.isEmpty()) {
			return new ArrayList<>();
		}
		// The IN condition gets one placeholder per contact, bound in list order from toArray. A
		// route that has any request with no SYNCTIMESTAMP is left out, and each remaining route
		// appears once, sorted by ID.
		return SqlRunner.list("select distinct ST.ROUTECONTROL_ID from CONTACT C join STOP ST on ST.STOP_ID = C.STOP_ID where "
				+ prepareConditionsForSqlInSplitted("C.CONTACT_ID", contactIDs.size()) + " and not exists (select 1 from "
				+ "ROUTEASSISTANTSYNCREQUEST R where R.ROUTECONTROL_ID = ST.ROUTECONTROL_ID and R.SYNCTIMESTAMP is null) order by 1",
				rs -> rs.getLong(1), contactIDs.toArray());
	}

}
