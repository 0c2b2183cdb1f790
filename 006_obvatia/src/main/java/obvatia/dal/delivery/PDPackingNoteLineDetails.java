/*
 * Reads and writes PACKINGNOTELINEDETAILS rows as PackingNoteLineDetails objects. The constructor
 * fills the CREATE, STORE, LOAD and REMOVE texts of PersistenceDelegate. The create, store and
 * loadInfo methods take a statement whose placeholders are laid out like those texts, and bind or
 * read values through bindRow and readRow, which both follow the order of COLUMNS. getCollection
 * builds its own filtered query from SelectionCriteria, and getQuantity totals the quantity of one
 * line's details.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteLineDetails;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public class PDPackingNoteLineDetails extends PersistenceDelegate<PackingNoteLineDetails> {

	/**
	 * readRow, bindRow, LOAD and the select in getCollection all depend on this order, and STORE
	 * spells out the same order by hand. Changing one of them without the others puts values into
	 * the wrong columns.
	 */
	private static final String COLUMNS = "ITEMNUMBER, INSTRUCTIONS, QUANTITY, PACKINGNOTELINE_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDPackingNoteLineDetails() {
		// The count 7 is the id column plus the six COLUMNS entries. create binds the id at 1, and
		// bindRow fills 2 to 7.
		CREATE = "insert into PACKINGNOTELINEDETAILS (PACKINGNOTELINEDETAILS_ID, " + COLUMNS + ") values (" + getParams(7) + ")";
		// bindRow fills the six set values at 1 to 6, so store binds the key at index 7.
		STORE = "update PACKINGNOTELINEDETAILS set ITEMNUMBER = ?, INSTRUCTIONS = ?, QUANTITY = ?, PACKINGNOTELINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTELINEDETAILS_ID = ?";
		LOAD = "select " + COLUMNS + " from PACKINGNOTELINEDETAILS where PACKINGNOTELINEDETAILS_ID = ?";
		REMOVE = "delete from PACKINGNOTELINEDETAILS where PACKINGNOTELINEDETAILS_ID = ?";
	}

	@Override
	public ArrayList<PackingNoteLineDetails> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PackingNoteLineDetails> list = new ArrayList<>();
		try {
			// The always-true 0 = 0 lets an optional criteria clause be appended with " and "
			// without a special case for the first clause.
			String sqlStatement = "select PACKINGNOTELINEDETAILS_ID, " + COLUMNS + " from PACKINGNOTELINEDETAILS where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by PACKINGNOTELINEDETAILS_ID");
			// Values are bound only when a clause was appended, because without one the statement
			// has no placeholders.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the key, so the COLUMNS values start at index 2.
				PackingNoteLineDetails obj = new PackingNoteLineDetails(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			// Errors are passed to ExceptionHandlerServer. If that call returns instead of
			// throwing, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// The table's own key is not named after the property, so "id" is handled first. Other
		// names map directly: for example, "quantity" becomes QUANTITY and "packingNoteLine.id"
		// becomes PACKINGNOTELINE_ID.
		if ("id".equals(property)) {
			return "PACKINGNOTELINEDETAILS_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PackingNoteLineDetails obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row for the id is raised as an SQLException with vendor code 1403, so
				// obj is never left silently unfilled.
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			// Only the result set is closed here; the statement was passed in and stays open.
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, PackingNoteLineDetails obj, int idx) throws SQLException {
		obj.setItemNumber(rs.getInt(idx++));
		obj.setInstructions(rs.getString(idx++));
		obj.setQuantity(rs.getInt(idx++));
		// Only the id is wrapped in a new PackingNoteLine. getLong reads SQL NULL as 0, so a
		// missing reference becomes a line with id 0, not null.
		obj.setPackingNoteLine(new PackingNoteLine(rs.getLong(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Returns the next unread index: 8 when reading starts at 2, and 7 when it starts at 1.
		return idx;
	}

	/**
	 * Binds the six COLUMNS values from idx onward and returns the next free index. The user
	 * column takes sysUserID, and the timestamp is the current time, so the object's own user id
	 * and timestamp are not written.
	 */
	private int bindRow(PreparedStatement stmt, PackingNoteLineDetails obj, long sysUserID, int idx) throws SQLException {
		stmt.setInt(idx++, obj.getItemNumber());
		stmt.setString(idx++, obj.getInstructions());
		stmt.setInt(idx++, obj.getQuantity());
		// A missing packing note line binds SQL NULL typed as NUMERIC.
		stmt.setObject(idx++, obj.getPackingNoteLine() != null ? (Object) obj.getPackingNoteLine().getID() : null, Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, PackingNoteLineDetails obj, long sysUserID) throws Exception {
		// The key is fetched through getTableNextID before anything is bound, and the caller
		// receives it as the new object's id.
		long id = getTableNextID(Transaction.getConnection(), "PACKINGNOTELINEDETAILS");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PackingNoteLineDetails obj, long sysUserID) throws Exception {
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// If no row matched the key, the error is the same one loadInfo raises for a missing row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** The quantity of the line's details. */
	public int getQuantity(long packingNoteLineID) throws ServerArchipelException {
		// Sums QUANTITY over every detail row of the line, and coalesce turns "no rows" into 0.
		// For example, rows of 3 and 4 give 7. The long total is then narrowed to int.
		return (int) obvatia.dal.billing.BillingSql.longValue("select coalesce(sum(QUANTITY), 0) from PACKINGNOTELINEDETAILS where PACKINGNOTELINE_ID = ?", packingNoteLineID);
	}
}
