/*
 * Reads and writes LICENSEINFO rows, each holding a licence file as raw bytes, with its file name,
 * creation time and remark. Loading, inserting and updating share one read and bind pair, and the
 * creation timestamp is kept nullable. The queries choose a licence in three ways. One takes the
 * licence created last. Another takes the licence whose activation in LICENSEINFOEVENT is newest,
 * falling back to the one created last. The third takes a licence another application server
 * activated after a given licence and sequence number. All three map rows through readLicense.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.LicenseInfo;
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
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The licence files uploaded to the database; each server records which one it runs with (LICENSEINFOEVENT).
 */
@Repository
public class PDLicenseInfo extends PersistenceDelegate<LicenseInfo> {

	/**
	 * Column 1 is the ID; read takes the other six columns from index 2 in this order.
	 */
	private static final String SELECT = "select LICENSEINFO_ID, LICENSE, LICENSEFILENAME, CREATIONTIMESTAMP, REMARK, SYSTEMUSER_ID, TIMESTAMP from LICENSEINFO";

	public PDLicenseInfo() {
		// Seven placeholders: the ID, then the six columns bind fills from index 2.
		CREATE = "insert into LICENSEINFO (LICENSEINFO_ID, LICENSE, LICENSEFILENAME, CREATIONTIMESTAMP, REMARK, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update LICENSEINFO set LICENSE = ?, LICENSEFILENAME = ?, CREATIONTIMESTAMP = ?, REMARK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LICENSEINFO_ID = ?";
		LOAD = SELECT + " where LICENSEINFO_ID = ?";
		REMOVE = "delete from LICENSEINFO where LICENSEINFO_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LicenseInfo obj) throws Exception {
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
	static void read(ResultSet rs, LicenseInfo obj) throws SQLException {
		// Starts at 2 because the ID is already on the object.
		int index = 2;
		obj.setLicense(rs.getBytes(index++));
		obj.setLicenseFilename(rs.getString(index++));
		// A NULL creation time stays null on the object.
		obj.setCreationTimestamp(rs.getTimestamp(index++));
		obj.setRemark(rs.getString(index++));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public void loadDetails(LicenseInfo obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, LicenseInfo obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "LICENSEINFO");
		// The ID is set on the object before the insert so the caller can use it.
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, LicenseInfo obj, long sysUserID) throws Exception {
		// bind fills six SET columns from index 1 and returns 7, the where clause's ID
		// placeholder.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			// No updated row means no licence has this ID.
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, LicenseInfo obj, long sysUserID, int index) throws SQLException {
		stmt.setBytes(index++, obj.getLicense());
		stmt.setString(index++, obj.getLicenseFilename());
		// The creation time is converted to a java.sql.Timestamp through its millisecond value;
		// null is written as NULL.
		stmt.setTimestamp(index++, obj.getCreationTimestamp() == null ? null : new Timestamp(obj.getCreationTimestamp().getTime()));
		stmt.setString(index++, obj.getRemark());
		stmt.setLong(index++, sysUserID);
		// TIMESTAMP records the write time and is independent of CREATIONTIMESTAMP.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	private LicenseInfo readLicense(ResultSet rs) throws SQLException {
		// Row mapper shared by the queries below: the ID comes from column 1 and the rest from
		// read.
		LicenseInfo info = new LicenseInfo(rs.getLong(1));
		read(rs, info);
		return info;
	}

	public boolean isLicenseInfoStoredIntoDatabase() throws ServerArchipelException {
		// True as soon as any licence row exists.
		return SqlRunner.exists("select 1 from LICENSEINFO");
	}

	/**
	 * The licence uploaded last, null when there is none.
	 */
	public LicenseInfo getLatestAddedLicense() throws ServerArchipelException {
		// Licences with the same creation time are ordered by the higher ID first; only the first
		// row is used.
		return SqlRunner.first(SELECT + " order by CREATIONTIMESTAMP desc, LICENSEINFO_ID desc", this::readLicense);
	}

	/**
	 * The licence activated last on any server (by event), else the one uploaded last.
	 */
	public LicenseInfo getLatestLicense() throws ServerArchipelException {
		// The inner query finds the newest activation time across all servers, and the outer query
		// takes that event's licence. With no events, no row comes back.
		LicenseInfo latest = SqlRunner.first(SELECT + " L where L.LICENSEINFO_ID = (select E.LICENSEINFO_ID from LICENSEINFOEVENT E "
				+ "where E.ACTIVATIONTIMESTAMP = (select max(ACTIVATIONTIMESTAMP) from LICENSEINFOEVENT))", this::readLicense);
		// Falls back to the licence created last when no activation exists.
		return latest != null ? latest : getLatestAddedLicense();
	}

	/**
	 * A licence another server activated after the given licence and sequence of this one, null
	 * when there is none.
	 */
	public LicenseInfo getLatestLicenseOnOtherApplicationServers(long licenseInfoID, long sequenceNumber, long applicationServerID)
			throws ServerArchipelException {
		// Example: the caller is server 1 on licence 4, sequence 2. Events from server 2 for
		// (licence 4, sequence 3) and (licence 5, sequence 1) both qualify, and the maximum
		// licence ID is 5, so licence 5 is returned. If server 2 only has (licence 4, sequence 2),
		// nothing qualifies, the subquery gives NULL and no row matches. Arguments follow the four
		// placeholders in order.
		return SqlRunner.first(SELECT + " L where L.LICENSEINFO_ID = (select max(E.LICENSEINFO_ID) from LICENSEINFOEVENT E "
				+ "where E.APPLICATIONSERVER_ID <> ? and (E.LICENSEINFO_ID > ? or (E.LICENSEINFO_ID = ? and E.SEQUENCENUMBER > ?)))",
				this::readLicense, applicationServerID, licenseInfoID, licenseInfoID, sequenceNumber);
	}

}
