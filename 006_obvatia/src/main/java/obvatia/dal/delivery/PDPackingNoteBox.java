/*
 * Maps rows of PACKINGNOTEBOX, the numbered boxes of a packing note, to PackingNoteBox objects and
 * back. The constructor builds the insert, update, load and delete statements from COLUMNS.
 * create, store, loadInfo and getCollection then bind or read those same columns through bindRow
 * and readRow, so the statements and both helpers must keep one column order. Beside this mapping
 * it runs box queries for a note through BillingSql and hands out box label numbers, reusing the
 * highest open box or taking the next free number.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteBox;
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
import obvatia.dal.billing.BillingSql;

@Repository
public class PDPackingNoteBox extends PersistenceDelegate<PackingNoteBox> {

	/**
	 * Shared column list without the ID, so each query can put the ID first or leave it out;
	 * readRow and bindRow walk it in this order.
	 */
	private static final String COLUMNS = "BOXNUMBER, CONTAINER_ID, PACKINGNOTE_ID, COMPLETED, SYSTEMUSER_ID, TIMESTAMP";

	public PDPackingNoteBox() {
		// Seven placeholders: the ID, then the six COLUMNS, in the order create binds them.
		CREATE = "insert into PACKINGNOTEBOX (PACKINGNOTEBOX_ID, " + COLUMNS + ") values (" + getParams(7) + ")";
		// Six column placeholders, then the ID; store binds the columns from position 1 and the ID
		// at 7.
		STORE = "update PACKINGNOTEBOX set BOXNUMBER = ?, CONTAINER_ID = ?, PACKINGNOTE_ID = ?, COMPLETED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTEBOX_ID = ?";
		LOAD = "select " + COLUMNS + " from PACKINGNOTEBOX where PACKINGNOTEBOX_ID = ?";
		REMOVE = "delete from PACKINGNOTEBOX where PACKINGNOTEBOX_ID = ?";
	}

	@Override
	public ArrayList<PackingNoteBox> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PackingNoteBox> list = new ArrayList<>();
		try {
			// 0 = 0 lets criteria be appended with " and " whether or not there are any.
			String sqlStatement = "select PACKINGNOTEBOX_ID, " + COLUMNS + " from PACKINGNOTEBOX where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by PACKINGNOTEBOX_ID");
			// Criteria values are bound only when they produced a where part.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PackingNoteBox obj = new PackingNoteBox(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only the plain id maps to the key column; any other property is upper-cased, so
		// boxNumber gives BOXNUMBER and container.id gives CONTAINER_ID.
		if ("id".equals(property)) {
			return "PACKINGNOTEBOX_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PackingNoteBox obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// An ID with no row ends in an SQLException with vendor code 1403 instead of leaving
			// obj unfilled.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, PackingNoteBox obj, int idx) throws SQLException {
		obj.setBoxNumber(rs.getInt(idx++));
		// Container and note are built from their IDs alone; a NULL column reads as 0 through
		// getLong.
		obj.setContainer(new Container(rs.getLong(idx++)));
		obj.setPackingNote(new PackingNote(rs.getLong(idx++)));
		// Completed is stored as Y or N; any other value, NULL included, reads as false.
		obj.setCompleted("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Returns the next column index, so a caller can go on reading further columns.
		return idx;
	}

	private int bindRow(PreparedStatement stmt, PackingNoteBox obj, long sysUserID, int idx) throws SQLException {
		stmt.setInt(idx++, obj.getBoxNumber());
		// A missing reference is bound as SQL NULL, typed NUMERIC.
		stmt.setObject(idx++, obj.getContainer() != null ? (Object) obj.getContainer().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getPackingNote() != null ? (Object) obj.getPackingNote().getID() : null, Types.NUMERIC);
		stmt.setString(idx++, obj.isCompleted() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		// The row is stamped with the current time and the given user, not with the object's own
		// values.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, PackingNoteBox obj, long sysUserID) throws Exception {
		// The new key comes from getTableNextID before binding, so the returned ID is the one
		// written.
		long id = getTableNextID(Transaction.getConnection(), "PACKINGNOTEBOX");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PackingNoteBox obj, long sysUserID) throws Exception {
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// Zero updated rows means the ID is not in the table, which raises the same 1403
		// SQLException as loadInfo.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	public boolean existsPackingNoteBox(long packingNoteID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from PACKINGNOTEBOX where PACKINGNOTE_ID = ?", packingNoteID);
	}

	public boolean existsPackingNoteBoxForContainer(long packingNoteID, long containerID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from PACKINGNOTEBOX where PACKINGNOTE_ID = ? and CONTAINER_ID = ?", packingNoteID, containerID);
	}

	public int getNextAvailableBoxNrForPackingNote(long packingNoteID) throws ServerArchipelException {
		// Highest box number of the note plus one: boxes 1, 2 and 3 give 4, and a note with no
		// boxes gives 0 + 1 = 1.
		return (int) BillingSql.longValue("select coalesce(max(BOXNUMBER), 0) + 1 from PACKINGNOTEBOX where PACKINGNOTE_ID = ?", packingNoteID);
	}

	/**
	 * The number of the box being filled for the note: the last one when it is not completed,
	 * else a new one; completed marks that box as the last one of the note.
	 */
	public int getNextBoxLabelNumber(long packingNoteID, boolean completed) throws ServerArchipelException {
		PackingNoteBox open = BillingSql.first("select PACKINGNOTEBOX_ID, " + COLUMNS + " from PACKINGNOTEBOX where PACKINGNOTE_ID = ? and COMPLETED = 'N' order by BOXNUMBER desc",
				this::readWithID, packingNoteID);
		// Example: box 1 is completed and box 2 is open, so the query finds box 2 and 2 is
		// returned. With completed set, box 2 is closed, so the next call finds no open box and
		// returns 3.
		int boxNumber = open != null ? open.getBoxNumber() : getNextAvailableBoxNrForPackingNote(packingNoteID);
		if (completed && open != null) {
			// Only an open box is closed; when none is open, the new number is returned and no row
			// is written.
			BillingSql.update("update PACKINGNOTEBOX set COMPLETED = 'Y', SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTEBOX_ID = ?", getSysUserID(),
					new Timestamp(System.currentTimeMillis()), open.getID());
		}
		return boxNumber;
	}

	/**
	 * Reads a row whose first column is the ID and whose COLUMNS follow from column 2.
	 */
	private PackingNoteBox readWithID(ResultSet rs) throws SQLException {
		PackingNoteBox box = new PackingNoteBox(rs.getLong(1));
		readRow(rs, box, 2);
		return box;
	}

	/** The box of the note with the number, or null. */
	public PackingNoteBox loadBoxLabelWithNumber(long packingNoteID, int boxNumber) throws ServerArchipelException {
		return BillingSql.first("select PACKINGNOTEBOX_ID, " + COLUMNS + " from PACKINGNOTEBOX where PACKINGNOTE_ID = ? and BOXNUMBER = ?", this::readWithID, packingNoteID, boxNumber);
	}
}
