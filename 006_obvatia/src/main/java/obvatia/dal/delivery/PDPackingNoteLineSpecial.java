/*
 * Reads and writes PACKINGNOTELINESPECIAL rows, which hold four quantity figures for one packing
 * note line. The constructor sets the four statement texts of PersistenceDelegate. The create,
 * store and loadInfo methods work on statements laid out like those texts, and bindRow and readRow
 * walk COLUMNS in order. getCollection adds an optional SelectionCriteria filter to a query
 * ordered by key.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNoteLineSpecial;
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
public class PDPackingNoteLineSpecial extends PersistenceDelegate<PackingNoteLineSpecial> {

	/**
	 * The four quantities come first, then the line, user and timestamp. STORE, bindRow and
	 * readRow must keep this same order.
	 */
	private static final String COLUMNS = "QTYNEWITEM, QTYRAGGINGNEEDEDCOG, QTYREPAIRNEEDEDCOG, QTYREWASHNEEDEDCOG, PACKINGNOTELINE_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDPackingNoteLineSpecial() {
		// The count 8 is the key plus the seven COLUMNS entries.
		CREATE = "insert into PACKINGNOTELINESPECIAL (PACKINGNOTELINESPECIAL_ID, " + COLUMNS + ") values (" + getParams(8) + ")";
		// bindRow fills indexes 1 to 7, so the key is bound at index 8.
		STORE = "update PACKINGNOTELINESPECIAL set QTYNEWITEM = ?, QTYRAGGINGNEEDEDCOG = ?, QTYREPAIRNEEDEDCOG = ?, QTYREWASHNEEDEDCOG = ?, PACKINGNOTELINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTELINESPECIAL_ID = ?";
		LOAD = "select " + COLUMNS + " from PACKINGNOTELINESPECIAL where PACKINGNOTELINESPECIAL_ID = ?";
		REMOVE = "delete from PACKINGNOTELINESPECIAL where PACKINGNOTELINESPECIAL_ID = ?";
	}

	@Override
	public ArrayList<PackingNoteLineSpecial> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PackingNoteLineSpecial> list = new ArrayList<>();
		try {
			// The 0 = 0 term lets an optional clause follow with " and ".
			String sqlStatement = "select PACKINGNOTELINESPECIAL_ID, " + COLUMNS + " from PACKINGNOTELINESPECIAL where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by PACKINGNOTELINESPECIAL_ID");
			// Binding happens only when a clause added placeholders.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The key is in column 1, and the quantities start at 2.
				PackingNoteLineSpecial obj = new PackingNoteLineSpecial(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, a partial list is returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// The key column carries the table name; other properties map to upper case, for example
		// "qtyNewItem" becomes QTYNEWITEM.
		if ("id".equals(property)) {
			return "PACKINGNOTELINESPECIAL_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PackingNoteLineSpecial obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row is raised with vendor code 1403.
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			// The statement belongs to the caller and is not closed here.
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, PackingNoteLineSpecial obj, int idx) throws SQLException {
		obj.setQtyNewItem(rs.getInt(idx++));
		obj.setQtyRaggingNeededCOG(rs.getInt(idx++));
		obj.setQtyRepairNeededCOG(rs.getInt(idx++));
		obj.setQtyRewashNeededCOG(rs.getInt(idx++));
		// Unlike the other delegates, this stores the raw line id rather than a PackingNoteLine
		// object; SQL NULL reads as 0.
		obj.setPackingNoteLineID(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Returns 9 when reading starts at 2, after the seven columns.
		return idx;
	}

	/**
	 * Binds the seven COLUMNS values from idx onward, using sysUserID and the current time for the
	 * last two.
	 */
	private int bindRow(PreparedStatement stmt, PackingNoteLineSpecial obj, long sysUserID, int idx) throws SQLException {
		stmt.setInt(idx++, obj.getQtyNewItem());
		stmt.setInt(idx++, obj.getQtyRaggingNeededCOG());
		stmt.setInt(idx++, obj.getQtyRepairNeededCOG());
		stmt.setInt(idx++, obj.getQtyRewashNeededCOG());
		// The line id goes through setLong rather than the NULL-capable setObject used for
		// references elsewhere.
		stmt.setLong(idx++, obj.getPackingNoteLineID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, PackingNoteLineSpecial obj, long sysUserID) throws Exception {
		// The new key comes from getTableNextID, is bound at 1, and is returned.
		long id = getTableNextID(Transaction.getConnection(), "PACKINGNOTELINESPECIAL");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PackingNoteLineSpecial obj, long sysUserID) throws Exception {
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// Zero updated rows means the key has no row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}
}
