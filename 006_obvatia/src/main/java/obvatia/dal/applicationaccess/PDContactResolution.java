/*
 * Maps contact resolutions in CONTACTRESOLUTION to ContactResolution objects for the
 * PersistenceDelegate base. The constructor fills the CREATE, STORE, LOAD and REMOVE statements.
 * read turns each row into an object, and bind writes the fields together with the acting user and
 * the current time. query serves criteria lookups ordered by CODE, and getDefaultContactResolution
 * returns the row flagged as default.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ContactResolution;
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
 * The resolutions a contact can be completed with.
 */
@Repository
public class PDContactResolution extends PersistenceDelegate<ContactResolution> {

	/**
	 * Column 1 is the ID, and read depends on this column order from column 2 on.
	 */
	private static final String SELECT = "select CONTACTRESOLUTION_ID, CODE, DESCRIPTION, DEFAULTRESOLUTION, SYSTEMUSER_ID, TIMESTAMP from CONTACTRESOLUTION";

	public PDContactResolution() {
		CREATE = "insert into CONTACTRESOLUTION (CONTACTRESOLUTION_ID, CODE, DESCRIPTION, DEFAULTRESOLUTION, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update CONTACTRESOLUTION set CODE = ?, DESCRIPTION = ?, DEFAULTRESOLUTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTACTRESOLUTION_ID = ?";
		LOAD = SELECT + " where CONTACTRESOLUTION_ID = ?";
		REMOVE = "delete from CONTACTRESOLUTION where CONTACTRESOLUTION_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContactResolution obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// No row for the ID raises the same SQLException, code 1403, that store throws
				// when it updates nothing.
				throw new SQLException("", "", 1403);
			}
			read(rs, obj);
		} finally {
			// In finally, so both result set and statement go to DbUtils.close even when no row is
			// found.
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Reads a row of SELECT into the object.
	 */
	static void read(ResultSet rs, ContactResolution obj) throws SQLException {
		// Starts at 2 because the ID is already on the object, set by the caller or by query's
		// constructor call.
		int index = 2;
		obj.setCode(rs.getString(index++));
		obj.setDescription(rs.getString(index++));
		// Only an exact "Y" is true; NULL or any other text reads as false.
		obj.setDefaultResolution("Y".equals(rs.getString(index++)));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	/**
	 * Empty: a resolution has no dependent data to load.
	 */
	@Override
	public void loadDetails(ContactResolution obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, ContactResolution obj, long sysUserID) throws Exception {
		// The ID from getTableNextID is set on the object before the insert and returned to the
		// caller.
		long id = getTableNextID(Transaction.getConnection(), "CONTACTRESOLUTION");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContactResolution obj, long sysUserID) throws Exception {
		// bind fills parameters 1 to 5 and returns 6, the where placeholder for the ID.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, ContactResolution obj, long sysUserID, int index) throws SQLException {
		stmt.setString(index++, obj.getCode());
		stmt.setString(index++, obj.getDescription());
		// Written as "Y" or "N", the form that read and getDefaultContactResolution test for.
		stmt.setString(index++, obj.isDefaultResolution() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public ArrayList<ContactResolution> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return query(sc, "CODE");
	}

	/**
	 * The rows of the criteria (all rows without criteria) in the given order.
	 */
	private ArrayList<ContactResolution> query(SelectionCriteria sc, String orderBy) throws ServerArchipelException {
		ArrayList<ContactResolution> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String where = getSQLWhere(sc);
			// When getSQLWhere gives null, the where clause is left out and no variables are
			// bound.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " where " + where) + " order by " + orderBy);
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ContactResolution obj = new ContactResolution(rs.getLong(1));
				read(rs, obj);
				list.add(obj);
			}
		} catch (Exception e) {
			// If handle does not throw, the rows read before the failure are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * The default resolution, null when there is none.
	 */
	public ContactResolution getDefaultContactResolution() throws ServerArchipelException {
		// Takes the first row with DEFAULTRESOLUTION = 'Y'. There is no order by, so if several
		// rows are flagged, the database decides which one comes back.
		return SqlRunner.first(SELECT + " where DEFAULTRESOLUTION = 'Y'", rs -> {
			ContactResolution resolution = new ContactResolution(rs.getLong(1));
			read(rs, resolution);
			return resolution;
		});
	}

}
