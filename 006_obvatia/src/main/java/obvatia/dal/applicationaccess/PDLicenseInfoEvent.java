/*
 * Keeps LICENSEINFOEVENT rows, each linking a licence to an application server with an activation
 * time and a sequence number. read and bind turn the two references into nullable ID columns and
 * back into objects holding only the ID. Loading, inserting and updating share these two methods.
 * Two lookups answer, per server, which licence it activated last and the highest sequence number
 * for a licence. The sequence number written on insert is taken from the object as given, not
 * computed here.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.LicenseInfo;
import obvatia.bl.applicationaccess.LicenseInfoEvent;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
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

import org.springframework.stereotype.Repository;

/**
 * Which licence each application server activated and when, numbered per licence and server.
 */
@Repository
public class PDLicenseInfoEvent extends PersistenceDelegate<LicenseInfoEvent> {

	/**
	 * Column 1 is the ID; read consumes the remaining six columns from index 2 in this order.
	 */
	private static final String SELECT = "select LICENSEINFOEVENT_ID, LICENSEINFO_ID, APPLICATIONSERVER_ID, ACTIVATIONTIMESTAMP, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP from LICENSEINFOEVENT";

	public PDLicenseInfoEvent() {
		// Seven placeholders: the ID, then the six columns bind fills from index 2.
		CREATE = "insert into LICENSEINFOEVENT (LICENSEINFOEVENT_ID, LICENSEINFO_ID, APPLICATIONSERVER_ID, ACTIVATIONTIMESTAMP, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update LICENSEINFOEVENT set LICENSEINFO_ID = ?, APPLICATIONSERVER_ID = ?, ACTIVATIONTIMESTAMP = ?, SEQUENCENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LICENSEINFOEVENT_ID = ?";
		LOAD = SELECT + " where LICENSEINFOEVENT_ID = ?";
		REMOVE = "delete from LICENSEINFOEVENT where LICENSEINFOEVENT_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LicenseInfoEvent obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// An unknown ID raises an SQLException.
				throw new SQLException("", "", 1403);
			}
			read(rs, obj);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Reads a row of SELECT into the object.
	 */
	static void read(ResultSet rs, LicenseInfoEvent obj) throws SQLException {
		// Column 1, the ID, is already on the object.
		int index = 2;
		// A NULL or non-positive licence or server ID gives a null reference; otherwise an object
		// carrying only the ID.
		obj.setLicenseInfo(readID(rs, index++) > 0 ? new LicenseInfo(rs.getLong(index - 1)) : null);
		obj.setApplicationServer(readID(rs, index++) > 0 ? new ApplicationServer(rs.getLong(index - 1)) : null);
		// A NULL activation time stays null; a NULL sequence number below reads as 0.
		obj.setActivationTimestamp(rs.getTimestamp(index++));
		obj.setSequenceNumber(rs.getLong(index++));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	private static long readID(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		// wasNull is what distinguishes NULL, which becomes -1, from a stored 0.
		return rs.wasNull() ? -1 : id;
	}

	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		// Missing references arrive as -1 and are written as NULL.
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public void loadDetails(LicenseInfoEvent obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, LicenseInfoEvent obj, long sysUserID) throws Exception {
		// The new ID is put on the object before the insert runs.
		long id = getTableNextID(Transaction.getConnection(), "LICENSEINFOEVENT");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, LicenseInfoEvent obj, long sysUserID) throws Exception {
		// bind fills six columns from index 1 and returns 7, the where clause's ID placeholder.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			// No updated row means no event has this ID.
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, LicenseInfoEvent obj, long sysUserID, int index) throws SQLException {
		setID(stmt, index++, obj.getLicenseInfo() == null ? -1 : obj.getLicenseInfo().getID());
		setID(stmt, index++, obj.getApplicationServer() == null ? -1 : obj.getApplicationServer().getID());
		// The activation time is copied into a java.sql.Timestamp by its millisecond value; null
		// becomes NULL.
		stmt.setTimestamp(index++, obj.getActivationTimestamp() == null ? null : new Timestamp(obj.getActivationTimestamp().getTime()));
		stmt.setLong(index++, obj.getSequenceNumber());
		stmt.setLong(index++, sysUserID);
		// TIMESTAMP is the write time, separate from the activation time.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	/**
	 * The highest sequence number of the licence on the server, 0 when there is none.
	 */
	public long getSequenceNumberForLicenseInfoAndApplicationServer(long licenseInfoID, long applicationServerID) throws ServerArchipelException {
		// Example: events with sequences 1 and 3 for licence 4 on server 2 give 3. With no events,
		// max yields NULL, and 0 is the fallback passed to firstLong.
		return SqlRunner.firstLong("select max(SEQUENCENUMBER) from LICENSEINFOEVENT where LICENSEINFO_ID = ? and APPLICATIONSERVER_ID = ?", 0,
				licenseInfoID, applicationServerID);
	}

	/**
	 * The licence the server activated last, -1 when there is none.
	 */
	public long getLatestLicenseInfoID(long applicationServerID) throws ServerArchipelException {
		// The newest activation comes first, with ties broken by the higher event ID; only that
		// row's LICENSEINFO_ID is used, and -1 is the fallback.
		return SqlRunner.firstLong("select LICENSEINFO_ID from LICENSEINFOEVENT where APPLICATIONSERVER_ID = ? "
				+ "order by ACTIVATIONTIMESTAMP desc, LICENSEINFOEVENT_ID desc", -1, applicationServerID);
	}

}
