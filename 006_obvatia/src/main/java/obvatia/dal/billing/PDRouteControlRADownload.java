/*
 * Persists download records of a route control, holding an attempt count and start and end stamps
 * under a generated ID of their own. loadInfo and readDataIntoObject read, and createOrStore
 * binds, the columns in TABLE_FIELDS order, so the SQL strings and the index steps must change
 * together.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.RouteControlRADownload;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteControlRADownload extends PersistenceDelegate<RouteControlRADownload> {

	/**
	 * STORE repeats TABLE_FIELDS without the ID, which it binds last for the WHERE clause.
	 */
	public PDRouteControlRADownload() {
		TABLE_FIELDS = "ROUTECONTROLRADOWNLOAD_ID, ROUTECONTROL_ID, ATTEMPTSDOWNLOAD, STARTDOWNLOADTIMESTAMP, ENDDOWNLOADTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "ROUTECONTROLRADOWNLOAD";
		TABLENAME_ID = "ROUTECONTROLRADOWNLOAD_ID";
		LOAD = "select " + TABLE_FIELDS + " from ROUTECONTROLRADOWNLOAD where ROUTECONTROLRADOWNLOAD_ID = ?";
		CREATE = "insert into ROUTECONTROLRADOWNLOAD (" + TABLE_FIELDS + ") values (" + getParams(7) + ")";
		STORE = "update ROUTECONTROLRADOWNLOAD set ROUTECONTROL_ID = ?, ATTEMPTSDOWNLOAD = ?, STARTDOWNLOADTIMESTAMP = ?, ENDDOWNLOADTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTECONTROLRADOWNLOAD_ID = ?";
		REMOVE = "delete from ROUTECONTROLRADOWNLOAD where ROUTECONTROLRADOWNLOAD_ID = ?";
		// no lock statement: the route assistant's download stores its end stamp on the row it created,
		// whose timestamp the object does not carry
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RouteControlRADownload po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the bound ID, so the fields are read from column 2.
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, RouteControlRADownload po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, RouteControlRADownload po, int idx) throws SQLException {
		po.setRouteControlId(rs.getLong(idx++));
		// The attempt count is read and written as a byte, so it holds -128 to 127, and getByte
		// gives 0 for NULL.
		po.setAttemptsDownload(rs.getByte(idx++));
		po.setStartDownloadTimestamp(rs.getTimestamp(idx++));
		po.setEndDownloadTimestamp(rs.getTimestamp(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		// Starting at 2 this reads columns 2 to 7 and returns 8.
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, RouteControlRADownload po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// The new ID comes from getTableNextID on the transaction's connection and is set on
			// the object before the insert runs, giving 7 parameters with the ID first.
			id = getTableNextID(Transaction.getConnection(), "ROUTECONTROLRADOWNLOAD");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		stmt.setLong(idx++, po.getRouteControlId());
		stmt.setByte(idx++, po.getAttemptsDownload());
		// Start and end stamps are bound as the object holds them, while the TIMESTAMP column gets
		// the server's current time below.
		stmt.setTimestamp(idx++, po.getStartDownloadTimestamp());
		stmt.setTimestamp(idx++, po.getEndDownloadTimestamp());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// A store that matched no row fails with the 1403 SQLException; a create ignores the count
		// and returns the new ID.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps the four data properties to columns; the ID, user and timestamp give null.
		switch (property) {
		case "routeControlId":
			return "ROUTECONTROL_ID";
		case "attemptsDownload":
			return "ATTEMPTSDOWNLOAD";
		case "startDownloadTimestamp":
			return "STARTDOWNLOADTIMESTAMP";
		case "endDownloadTimestamp":
			return "ENDDOWNLOADTIMESTAMP";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, RouteControlRADownload po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, RouteControlRADownload po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}
}
