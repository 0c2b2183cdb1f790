/*
 * Maps contact causes in CONTACTCAUSE to ContactCause objects for the PersistenceDelegate base.
 * The constructor fills the base's CREATE, STORE, LOAD and REMOVE statements, and the overrides
 * bind parameters into them and run them. Every query reads its rows through read, and every
 * insert or update writes through bind, which stamps the acting user and the current server time.
 * query serves criteria lookups ordered by CODE, and getContactCauseByDescriptionOrMinCause picks
 * one cause by a ranked sort order.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ContactCause;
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
 * The causes a contact can be recorded with.
 */
@Repository
public class PDContactCause extends PersistenceDelegate<ContactCause> {

	/**
	 * Column 1 is the ID, and read depends on this column order from column 2 on.
	 */
	private static final String SELECT = "select CONTACTCAUSE_ID, CODE, DESCRIPTION, DEFAULTCAUSE, SYSTEMUSER_ID, TIMESTAMP from CONTACTCAUSE";

	public PDContactCause() {
		CREATE = "insert into CONTACTCAUSE (CONTACTCAUSE_ID, CODE, DESCRIPTION, DEFAULTCAUSE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update CONTACTCAUSE set CODE = ?, DESCRIPTION = ?, DEFAULTCAUSE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTACTCAUSE_ID = ?";
		LOAD = SELECT + " where CONTACTCAUSE_ID = ?";
		REMOVE = "delete from CONTACTCAUSE where CONTACTCAUSE_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContactCause obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// A missing row is reported with the same SQLException, empty texts and code 1403,
			// that store throws when it updates nothing.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, obj);
		} finally {
			// Runs in finally, so the result set and statement go to DbUtils.close even when no
			// row is found.
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Reads a row of SELECT into the object.
	 */
	static void read(ResultSet rs, ContactCause obj) throws SQLException {
		// Starts at 2 because the ID in column 1 is already on the object: loadInfo loads by it,
		// and query passes it to the constructor.
		int index = 2;
		obj.setCode(rs.getString(index++));
		obj.setDescription(rs.getString(index++));
		// Only an exact "Y" counts as true; "N", any other text, or NULL reads as false.
		obj.setDefaultCause("Y".equals(rs.getString(index++)));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	/**
	 * Empty: a cause has no dependent data to load.
	 */
	@Override
	public void loadDetails(ContactCause obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, ContactCause obj, long sysUserID) throws Exception {
		// The new ID comes from getTableNextID on the transaction's connection and is set on the
		// object before the insert runs.
		long id = getTableNextID(Transaction.getConnection(), "CONTACTCAUSE");
		obj.setID(id);
		stmt.setLong(1, id);
		// Fills parameters 2 to 6, after the ID in parameter 1, in the column order of CREATE.
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContactCause obj, long sysUserID) throws Exception {
		// bind fills parameters 1 to 5 and returns 6, which is the where placeholder that takes
		// the ID.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		// Zero updated rows means no row has this ID; it is reported the same way as a missing row
		// in loadInfo.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, ContactCause obj, long sysUserID, int index) throws SQLException {
		stmt.setString(index++, obj.getCode());
		stmt.setString(index++, obj.getDescription());
		stmt.setString(index++, obj.isDefaultCause() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		// The stored timestamp is the server's time of this write, not the timestamp held on the
		// object.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public ArrayList<ContactCause> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return query(sc, "CODE");
	}

	/**
	 * The rows of the criteria (all rows without criteria) in the given order.
	 */
	private ArrayList<ContactCause> query(SelectionCriteria sc, String orderBy) throws ServerArchipelException {
		ArrayList<ContactCause> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String where = getSQLWhere(sc);
			// Without criteria (getSQLWhere gives null) the where clause is left out and nothing
			// is bound.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " where " + where) + " order by " + orderBy);
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ContactCause obj = new ContactCause(rs.getLong(1));
				read(rs, obj);
				list.add(obj);
			}
		} catch (Exception e) {
			// If handle returns instead of throwing, the rows read before the failure are
			// returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * The cause with this description, else the default cause, else the one with the lowest ID;
	 * null when there is none.
	 */
	public ContactCause getContactCauseByDescriptionOrMinCause(String description) throws ServerArchipelException {
		// Ranks an exact description match 0, a default cause 1 and any other row 2, breaks ties
		// by ID, and takes the first row. Example: rows 3 "Phone", 5 (default) and 7 "Visit":
		// "Visit" gives 7, "Email" gives 5, and with no default it would give 3. A null
		// description matches no row, because DESCRIPTION = NULL is never true in SQL.
		return SqlRunner.first(SELECT + " order by case when DESCRIPTION = ? then 0 when DEFAULTCAUSE = 'Y' then 1 else 2 end, CONTACTCAUSE_ID", rs -> {
			ContactCause cause = new ContactCause(rs.getLong(1));
			read(rs, cause);
			return cause;
		}, description);
	}

}
