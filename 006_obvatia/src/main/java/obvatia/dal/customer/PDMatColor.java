/*
 * Persists the colors of a mat in MATCOLOR as children of a customer product line whose id sits in
 * PRODUCTLISTPERCUSTOMER_ID. As a PDPOChild it gets its insert, update and delete SQL through the
 * constructor. It takes each object's parent id from getParentID, which uses the product line's id
 * or, without one, the object's mat ordering info id. readDataIntoObject skips the parent column,
 * so a color read here carries no parent unless a caller such as getUnique sets one.
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.MatColor;
import obvatia.bl.product.Color;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDMatColor extends PDPOChild<MatColor> {

	private static final String FIELDS = "MATCOLOR_ID, PRODUCTLISTPERCUSTOMER_ID, MATCOLORTYPE, SEQUENCENUMBER, COLOR_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDMatColor() {
		super("insert into MATCOLOR (" + FIELDS + ") values (" + getParams(7) + ")",
				"update MATCOLOR set PRODUCTLISTPERCUSTOMER_ID = ?, MATCOLORTYPE = ?, SEQUENCENUMBER = ?, COLOR_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MATCOLOR_ID = ?",
				"delete from MATCOLOR where MATCOLOR_ID = ?");
		// FIELDS fixes the column order that create, bind and readDataIntoObject follow: id,
		// parent, type, sequence, color, user, timestamp.
		TABLE_FIELDS = FIELDS;
		LOAD = "select " + FIELDS + " from MATCOLOR where MATCOLOR_ID = ?";
		REMOVE_ALL = "delete from MATCOLOR where PRODUCTLISTPERCUSTOMER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from MATCOLOR where MATCOLOR_ID = ? for update";
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, MatColor obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "MATCOLOR");
		int idx = 1;
		// Parameters 1 and 2 are the new id and the parent id; bind fills 3 to 7.
		stmt.setLong(idx++, id);
		stmt.setLong(idx++, parentID);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, MatColor obj, long sysUserID) throws Exception {
		// The update sets the parent too, so storing under another parent id moves the color
		// there; bind then fills 2 to 6 and returns 7 for MATCOLOR_ID.
		stmt.setLong(1, parentID);
		int idx = bind(stmt, obj, sysUserID, 2);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, MatColor obj, long sysUserID, int idx) throws SQLException {
		stmt.setInt(idx++, obj.getMatColorType());
		stmt.setInt(idx++, obj.getSequenceNumber());
		// An entry without a color is stored as NULL and read back as a null color through
		// wasNull.
		if (obj.getColor() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getColor().getID());
		}
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void load(MatColor obj) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(LOAD);
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the id the object already has; index 2 is the parent column, which
			// readDataIntoObject skips.
			readDataIntoObject(rs, obj, 2);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public ArrayList<MatColor> loadAll(long parentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<MatColor> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement("select " + FIELDS + " from MATCOLOR where PRODUCTLISTPERCUSTOMER_ID = ? order by MATCOLORTYPE, SEQUENCENUMBER");
			stmt.setLong(1, parentID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(readRow(rs));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, MatColor obj, int idx) throws SQLException {
		// Skips the parent id column, which the caller's idx points at, 2 in a full row; a full
		// row read returns 8.
		idx++;
		obj.setMatColorType(rs.getInt(idx++));
		obj.setSequenceNumber(rs.getInt(idx++));
		long colorID = rs.getLong(idx++);
		obj.setColor(rs.wasNull() ? null : new Color(colorID));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is MATCOLOR_ID and second the parent id.
	 */
	private MatColor readRow(ResultSet rs) throws SQLException {
		MatColor obj = new MatColor(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	@Override
	protected long getParentID(PersistentObject po) {
		MatColor obj = (MatColor) po;
		return obj.getProductListPerCustomer() == null ? obj.getMatOrderingInfoID() : obj.getProductListPerCustomer().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return po.toString();
	}

	/**
	 * The color of the type at the sequence number on the mat (mat ordering info id = customer
	 * product line id), or null.
	 */
	public MatColor getUnique(long matOrderingInfoID, int matColorType, int sequenceNumber) throws ServerArchipelException {
		// Reads every color of the line, sorted by type and then sequence, and returns the first
		// that matches both, or null when none does.
		for (MatColor color : loadAll(matOrderingInfoID)) {
			if (color.getMatColorType() == matColorType && color.getSequenceNumber() == sequenceNumber) {
				// readDataIntoObject sets no product line, so the id stored here is what
				// getParentID falls back on when this color is stored again.
				color.setMatOrderingInfoID(matOrderingInfoID);
				return color;
			}
		}
		return null;
	}
}
