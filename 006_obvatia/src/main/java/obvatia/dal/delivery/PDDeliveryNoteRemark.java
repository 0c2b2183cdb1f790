/*
 * Maps dated remark texts per plant to the DELIVERYNOTEREMARK table through the SQL templates that
 * the base persistence delegate runs. Listing, loading, inserting and updating all share readRow
 * and bindRow, so COLUMNS, the templates and those two methods must keep one column order. The
 * BillingSql queries keep a plant's remark periods consistent. They find the remark in force on a
 * date, end the other open remarks and detect overlapping periods.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.DeliveryNoteRemark;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;
import obvatia.dal.billing.BillingSql;

@Repository
public class PDDeliveryNoteRemark extends PersistenceDelegate<DeliveryNoteRemark> {

	/**
	 * readRow, bindRow and STORE walk these columns in exactly this order.
	 */
	private static final String COLUMNS = "PLANT_ID, DATEACTIVE, DATEINACTIVE, REMARK, SYSTEMUSER_ID, TIMESTAMP";

	public PDDeliveryNoteRemark() {
		// Seven placeholders: the id followed by the six columns of COLUMNS.
		CREATE = "insert into DELIVERYNOTEREMARK (DELIVERYNOTEREMARK_ID, " + COLUMNS + ") values (" + getParams(7) + ")";
		STORE = "update DELIVERYNOTEREMARK set PLANT_ID = ?, DATEACTIVE = ?, DATEINACTIVE = ?, REMARK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DELIVERYNOTEREMARK_ID = ?";
		LOAD = "select " + COLUMNS + " from DELIVERYNOTEREMARK where DELIVERYNOTEREMARK_ID = ?";
		REMOVE = "delete from DELIVERYNOTEREMARK where DELIVERYNOTEREMARK_ID = ?";
	}

	@Override
	public ArrayList<DeliveryNoteRemark> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DeliveryNoteRemark> list = new ArrayList<>();
		try {
			// The always-true 0 = 0 lets optional criteria be appended with a plain " and ".
			String sqlStatement = "select DELIVERYNOTEREMARK_ID, " + COLUMNS + " from DELIVERYNOTEREMARK where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by DELIVERYNOTEREMARK_ID");
			// Values are bound only when criteria produced a where fragment above.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				DeliveryNoteRemark obj = new DeliveryNoteRemark(rs.getLong(1));
				// Column 1 holds the id, so the remaining fields start at index 2.
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only the exact property id maps to the key column; any other plain name is upper-cased,
		// for example dateActive to DATEACTIVE.
		if ("id".equals(property)) {
			return "DELIVERYNOTEREMARK_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DeliveryNoteRemark obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// LOAD selects only COLUMNS, so reading starts at column 1.
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, DeliveryNoteRemark obj, int idx) throws SQLException {
		// A NULL PLANT_ID reads as 0 through getLong, giving a Plant with id 0 rather than no
		// plant.
		obj.setPlant(new Plant(rs.getLong(idx++)));
		obj.setDateActive(rs.getDate(idx++));
		obj.setDateInactive(rs.getDate(idx++));
		obj.setRemark(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	private int bindRow(PreparedStatement stmt, DeliveryNoteRemark obj, long sysUserID, int idx) throws SQLException {
		// A missing plant binds SQL NULL typed NUMERIC; otherwise only the plant's id is written.
		stmt.setObject(idx++, obj.getPlant() != null ? (Object) obj.getPlant().getID() : null, Types.NUMERIC);
		stmt.setDate(idx++, obj.getDateActive());
		stmt.setDate(idx++, obj.getDateInactive());
		stmt.setString(idx++, obj.getRemark());
		// The acting user argument and the current time are written, not the values held by obj.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, DeliveryNoteRemark obj, long sysUserID) throws Exception {
		// The new key comes from getTableNextID before the insert and is returned to the caller.
		long id = getTableNextID(Transaction.getConnection(), "DELIVERYNOTEREMARK");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, DeliveryNoteRemark obj, long sysUserID) throws Exception {
		int idx = bindRow(stmt, obj, sysUserID, 1);
		// bindRow returns 7 after the six columns, the position of the id in STORE's where clause.
		stmt.setLong(idx, obj.getID());
		// An update that touches no row, such as for an id no longer present, is raised as an
		// SQLException.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** The remark of the plant active on the delivery date, -1 when there is none. */
	public long getActiveDeliveryNoteRemarkForPlantAndDeliveryDate(long plantID, Date deliveryDate) throws ServerArchipelException {
		// Both bounds are inclusive and an empty DATEINACTIVE means open-ended; when several
		// remarks cover the date, the one with the latest DATEACTIVE wins.
		Long id = BillingSql.first("select DELIVERYNOTEREMARK_ID from DELIVERYNOTEREMARK where PLANT_ID = ? and DATEACTIVE <= ? and (DATEINACTIVE is null or DATEINACTIVE >= ?)"
				+ " order by DATEACTIVE desc", rs -> rs.getLong(1), plantID, deliveryDate, deliveryDate);
		// No match comes back as null and becomes -1.
		return id != null ? id : -1;
	}

	public boolean existsPackingNoteLinkedToDeliveryNoteRemark(long deliveryNoteRemarkID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from PACKINGNOTE where DELIVERYNOTEREMARK_ID = ?", deliveryNoteRemarkID);
	}

	/** Ends the other remarks of the plant that are still open at the date. */
	public void inactivateAllOtherDeliveryNoteRemarks(long plantID, Date dateInactive, long deliveryNoteRemarkID) throws ServerArchipelException {
		// Other remarks of the plant that are open or end after dateInactive take it as their end
		// date. Remarks that already end on or before it stay as they are. Each changed row is
		// stamped with getSysUserID and the current time.
		BillingSql.update("update DELIVERYNOTEREMARK set DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANT_ID = ? and DELIVERYNOTEREMARK_ID <> ?"
				+ " and (DATEINACTIVE is null or DATEINACTIVE > ?)", dateInactive, getSysUserID(), new Timestamp(System.currentTimeMillis()), plantID, deliveryNoteRemarkID, dateInactive);
	}

	/** True when another remark of the plant is active in the period (an open end date runs forever). */
	public boolean existsOverlappingDeliveryNoteRemark(long plantID, Date dateActive, Date dateInactive, long deliveryNoteRemarkID) throws ServerArchipelException {
		// Periods overlap when the other remark ends on or after dateActive, or never ends, and,
		// unless dateInactive is null, starts on or before dateInactive. Example: a new period
		// from day 5 with no end, against one from day 1 to day 3, fails 3 >= 5, so there is no
		// overlap.
		return BillingSql.exists("select 1 from DELIVERYNOTEREMARK where PLANT_ID = ? and DELIVERYNOTEREMARK_ID <> ? and (DATEINACTIVE is null or DATEINACTIVE >= ?)"
				+ " and (cast(? as date) is null or DATEACTIVE <= ?)", plantID, deliveryNoteRemarkID, dateActive, dateInactive, dateInactive);
	}
}
