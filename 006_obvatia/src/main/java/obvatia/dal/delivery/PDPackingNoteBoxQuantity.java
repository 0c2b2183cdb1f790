/*
 * Maps rows of PACKINGNOTEBOXQUANTITY, the quantity of one packing note line held in one box, to
 * PackingNoteBoxQuantity objects and back. The constructor's statements, readRow and bindRow all
 * share the COLUMNS order. create draws a new key and binds it first, store binds the key last,
 * and loadInfo and getCollection read rows back through readRow. Further queries join to
 * PACKINGNOTEBOX to list a note's box quantities, sum what a line already has in boxes, and raise
 * or lower a quantity by one piece for a product and size in a container's box.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.PackingNoteBox;
import obvatia.bl.delivery.PackingNoteBoxQuantity;
import obvatia.bl.delivery.PackingNoteLine;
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
public class PDPackingNoteBoxQuantity extends PersistenceDelegate<PackingNoteBoxQuantity> {

	/**
	 * Column order shared by the statements, readRow and bindRow; the ID is left out so each query
	 * can place it.
	 */
	private static final String COLUMNS = "DELIVEREDQUANTITY, PACKINGNOTEBOX_ID, PACKINGNOTELINE_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDPackingNoteBoxQuantity() {
		// Six placeholders: the ID, then the five COLUMNS.
		CREATE = "insert into PACKINGNOTEBOXQUANTITY (PACKINGNOTEBOXQUANTITY_ID, " + COLUMNS + ") values (" + getParams(6) + ")";
		// Five column placeholders, then the ID, which store binds at position 6.
		STORE = "update PACKINGNOTEBOXQUANTITY set DELIVEREDQUANTITY = ?, PACKINGNOTEBOX_ID = ?, PACKINGNOTELINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTEBOXQUANTITY_ID = ?";
		LOAD = "select " + COLUMNS + " from PACKINGNOTEBOXQUANTITY where PACKINGNOTEBOXQUANTITY_ID = ?";
		REMOVE = "delete from PACKINGNOTEBOXQUANTITY where PACKINGNOTEBOXQUANTITY_ID = ?";
	}

	@Override
	public ArrayList<PackingNoteBoxQuantity> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PackingNoteBoxQuantity> list = new ArrayList<>();
		try {
			// 0 = 0 keeps the statement valid whether or not criteria add an " and " part.
			String sqlStatement = "select PACKINGNOTEBOXQUANTITY_ID, " + COLUMNS + " from PACKINGNOTEBOXQUANTITY where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by PACKINGNOTEBOXQUANTITY_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PackingNoteBoxQuantity obj = new PackingNoteBoxQuantity(rs.getLong(1));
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
		// Only id maps to the key column; packingNoteLine.id gives PACKINGNOTELINE_ID and
		// deliveredQuantity gives DELIVEREDQUANTITY.
		if ("id".equals(property)) {
			return "PACKINGNOTEBOXQUANTITY_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PackingNoteBoxQuantity obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A missing ID raises an SQLException with vendor code 1403.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, PackingNoteBoxQuantity obj, int idx) throws SQLException {
		obj.setDeliveredQuantity(rs.getInt(idx++));
		// Box and line are built from their IDs only; a NULL column reads as 0 through getLong.
		obj.setPackingNoteBox(new PackingNoteBox(rs.getLong(idx++)));
		obj.setPackingNoteLine(new PackingNoteLine(rs.getLong(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	private int bindRow(PreparedStatement stmt, PackingNoteBoxQuantity obj, long sysUserID, int idx) throws SQLException {
		stmt.setInt(idx++, obj.getDeliveredQuantity());
		// A missing box or line is bound as a NUMERIC SQL NULL.
		stmt.setObject(idx++, obj.getPackingNoteBox() != null ? (Object) obj.getPackingNoteBox().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getPackingNoteLine() != null ? (Object) obj.getPackingNoteLine().getID() : null, Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		// The current time and the caller's user ID replace the object's stored values.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, PackingNoteBoxQuantity obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "PACKINGNOTEBOXQUANTITY");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PackingNoteBoxQuantity obj, long sysUserID) throws Exception {
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// No updated row means the ID was not found, reported as the 1403 SQLException.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Expects the ID in column 1 and COLUMNS from column 2, as every query of this class selects
	 * them.
	 */
	private PackingNoteBoxQuantity readWithID(ResultSet rs) throws SQLException {
		PackingNoteBoxQuantity q = new PackingNoteBoxQuantity(rs.getLong(1));
		readRow(rs, q, 2);
		return q;
	}

	/** The quantity row of the line in the box, or null. */
	public PackingNoteBoxQuantity loadBoxLabelWithNumber(long packingNoteLineID, long packingNoteBoxID) throws ServerArchipelException {
		// Matches on both the line ID and the box ID and returns the first row found, or null.
		return BillingSql.first("select PACKINGNOTEBOXQUANTITY_ID, " + COLUMNS + " from PACKINGNOTEBOXQUANTITY where PACKINGNOTELINE_ID = ? and PACKINGNOTEBOX_ID = ?",
				this::readWithID, packingNoteLineID, packingNoteBoxID);
	}

	/** The quantity of the line already put in boxes. */
	public double getPackingNoteBoxQuantitySum(long packingNoteLineID) throws ServerArchipelException {
		// coalesce turns a sum over no rows into 0, so a line with nothing in boxes gives 0.0.
		return BillingSql.doubleValue("select coalesce(sum(DELIVEREDQUANTITY), 0) from PACKINGNOTEBOXQUANTITY where PACKINGNOTELINE_ID = ?", packingNoteLineID);
	}

	/**
	 * The box quantities of the note, of one box when boxNumber > 0, matching the criteria; with
	 * box label usage 1 only the boxes of completed labels.
	 */
	public ArrayList<PackingNoteBoxQuantity> loadAllDeliveryBoxesForDeliveryNote(long packingNoteID, int boxNumber, SelectionCriteria sc, int boxLabelsUsage) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PackingNoteBoxQuantity> list = new ArrayList<>();
		try {
			// replace puts Q. before each column after the first, and the literal Q. covers the
			// first. So "DELIVEREDQUANTITY, PACKINGNOTEBOX_ID, …" becomes "Q.DELIVEREDQUANTITY,
			// Q.PACKINGNOTEBOX_ID, …", which keeps the join from naming PACKINGNOTEBOX_ID of both
			// tables.
			String sqlStatement = "select Q.PACKINGNOTEBOXQUANTITY_ID, Q." + COLUMNS.replace(", ", ", Q.") + " from PACKINGNOTEBOXQUANTITY Q, PACKINGNOTEBOX B"
					+ " where B.PACKINGNOTEBOX_ID = Q.PACKINGNOTEBOX_ID and B.PACKINGNOTE_ID = ? and (? <= 0 or B.BOXNUMBER = ?)" + (boxLabelsUsage == 1 ? " and B.COMPLETED = 'Y'" : "");
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			// Rows come box by box, and by line ID within each box.
			stmt = con.prepareStatement(sqlStatement + " order by B.BOXNUMBER, Q.PACKINGNOTELINE_ID");
			stmt.setLong(1, packingNoteID);
			// The box number fills both placeholders of (? <= 0 or B.BOXNUMBER = ?): 0 or less
			// keeps every box of the note, and 3 keeps only box 3.
			stmt.setInt(2, boxNumber);
			stmt.setInt(3, boxNumber);
			if (sqlWhere != null) {
				// Criteria values start at position 4, after the note ID and the two box number
				// placeholders.
				doBindVariables(4, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is Q.PACKINGNOTEBOXQUANTITY_ID, so readWithID reads the same layout as
				// the other queries.
				list.add(readWithID(rs));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Adds one piece (or takes one off with remove) to the quantity of the note's line for the
	 * product and size in the box of the container.
	 */
	public void updateBoxQuantityForPNLAndPNB(long packingNoteID, long productID, long sizeDefinitionID, long containerID, boolean remove) throws ServerArchipelException {
		// Changes every row whose box belongs to the note and container and whose line belongs to
		// the note, product and size; when none match, nothing is written. The boolean only picks
		// + or -, so a quantity of 5 becomes 6, or 4 with remove, and each changed row is
		// restamped with the current user and time.
		BillingSql.update("update PACKINGNOTEBOXQUANTITY set DELIVEREDQUANTITY = DELIVEREDQUANTITY " + (remove ? "-" : "+") + " 1, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
				+ " where PACKINGNOTEBOX_ID in (select B.PACKINGNOTEBOX_ID from PACKINGNOTEBOX B where B.PACKINGNOTE_ID = ? and B.CONTAINER_ID = ?)"
				+ " and PACKINGNOTELINE_ID in (select L.PACKINGNOTELINE_ID from PACKINGNOTELINE L where L.PACKINGNOTE_ID = ? and L.PRODUCT_ID = ? and L.SIZEDEFINITION_ID = ?)",
				getSysUserID(), new Timestamp(System.currentTimeMillis()), packingNoteID, containerID, packingNoteID, productID, sizeDefinitionID);
	}
}
