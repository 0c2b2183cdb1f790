/*
 * Maps CleanRoomBoxLocation objects to rows of CLEANROOMBOXLOCATION. Each row places a container
 * and a product quantity at a numbered location of a workstation for a packing note. The
 * constructor fills the SQL templates inherited from PersistenceDelegate, and create, store and
 * loadInfo bind their placeholders. readRow and bindRow hold the column order of COLUMNS in one
 * place for reading and for writing. Further methods pick a location for a product, move a row to
 * another location and free a location, all running their statements through BillingSql.
 */
package obvatia.dal.scan;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.product.Product;
import obvatia.bl.scan.CleanRoomBoxLocation;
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
public class PDCleanRoomBoxLocation extends PersistenceDelegate<CleanRoomBoxLocation> {

	/**
	 * Column order shared by every statement below. readRow and bindRow walk it by index, so
	 * adding or moving a column means changing both methods and the placeholder counts together.
	 */
	private static final String COLUMNS = "CONTAINER_ID, LOCATION, PRODUCT_ID, QUANTITY, WORKSTATION_ID, PACKINGNOTE_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDCleanRoomBoxLocation() {
		// Nine placeholders: the new row's ID first, then the eight COLUMNS. STORE instead puts
		// the ID last, after the columns.
		CREATE = "insert into CLEANROOMBOXLOCATION (CLEANROOMBOXLOCATION_ID, " + COLUMNS + ") values (" + getParams(9) + ")";
		STORE = "update CLEANROOMBOXLOCATION set CONTAINER_ID = ?, LOCATION = ?, PRODUCT_ID = ?, QUANTITY = ?, WORKSTATION_ID = ?, PACKINGNOTE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLEANROOMBOXLOCATION_ID = ?";
		LOAD = "select " + COLUMNS + " from CLEANROOMBOXLOCATION where CLEANROOMBOXLOCATION_ID = ?";
		REMOVE = "delete from CLEANROOMBOXLOCATION where CLEANROOMBOXLOCATION_ID = ?";
	}

	@Override
	public ArrayList<CleanRoomBoxLocation> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<CleanRoomBoxLocation> list = new ArrayList<>();
		try {
			// The always-true 0 = 0 lets the criteria be appended with a plain and, whether or not
			// any criteria follow.
			String sqlStatement = "select CLEANROOMBOXLOCATION_ID, " + COLUMNS + " from CLEANROOMBOXLOCATION where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by CLEANROOMBOXLOCATION_ID");
			// Criteria values are bound only when getSQLWhere produced a clause; without one the
			// statement has no placeholders.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The ID is column 1 here, so the other columns start at 2. loadInfo reads them
				// from 1 because LOAD selects no ID.
				CleanRoomBoxLocation obj = new CleanRoomBoxLocation(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the caller gets the rows read before the
			// failure. Only the result set and statement are closed; the connection comes from
			// Transaction and stays open.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Example: id gives the key column CLEANROOMBOXLOCATION_ID, and quantity gives QUANTITY.
		if ("id".equals(property)) {
			return "CLEANROOMBOXLOCATION_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CleanRoomBoxLocation obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row is raised as an SQLException with vendor code 1403, the same code
				// store uses when nothing is updated.
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, CleanRoomBoxLocation obj, int idx) throws SQLException {
		// Each reference column is read with getLong and then checked with wasNull, so a SQL NULL
		// becomes a null reference rather than an object with ID 0. LOCATION and QUANTITY are read
		// with getInt and come back as 0 when NULL.
		long containerID = rs.getLong(idx++);
		obj.setContainer(rs.wasNull() ? null : new Container(containerID));
		obj.setLocation(rs.getInt(idx++));
		long productID = rs.getLong(idx++);
		obj.setProduct(rs.wasNull() ? null : new Product(productID));
		obj.setQuantity(rs.getInt(idx++));
		long workstationID = rs.getLong(idx++);
		obj.setWorkstation(rs.wasNull() ? null : new Workstation(workstationID));
		long packingNoteID = rs.getLong(idx++);
		obj.setPackingNote(rs.wasNull() ? null : new PackingNote(packingNoteID));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// The returned value is idx + 8, the index after the last column.
		return idx;
	}

	/**
	 * Binds the eight COLUMNS from idx and returns the next index, so store can place the ID after
	 * them. A null reference is written as SQL NULL through setObject with Types.NUMERIC.
	 * SYSTEMUSER_ID takes the passed user, and TIMESTAMP is always the current time, so the
	 * object's own timestamp is never written.
	 */
	private int bindRow(PreparedStatement stmt, CleanRoomBoxLocation obj, long sysUserID, int idx) throws SQLException {
		stmt.setObject(idx++, obj.getContainer() != null ? (Object) obj.getContainer().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getLocation());
		stmt.setObject(idx++, obj.getProduct() != null ? (Object) obj.getProduct().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getQuantity());
		stmt.setObject(idx++, obj.getWorkstation() != null ? (Object) obj.getWorkstation().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getPackingNote() != null ? (Object) obj.getPackingNote().getID() : null, Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, CleanRoomBoxLocation obj, long sysUserID) throws Exception {
		// The ID is fetched before binding because it fills placeholder 1, and the columns follow
		// from 2.
		long id = getTableNextID(Transaction.getConnection(), "CLEANROOMBOXLOCATION");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CleanRoomBoxLocation obj, long sysUserID) throws Exception {
		// bindRow fills placeholders 1 to 8 and returns 9, the position of the ID in the where
		// clause of STORE. An update of zero rows means the ID no longer exists and is raised with
		// vendor code 1403.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * The location already holding boxes of the product for the packing note at the workstation,
	 * else the first location number not in use there.
	 */
	public int getProductLocationForCleanRoom(CleanRoomBoxLocation crbl) throws ServerArchipelException {
		// Without a workstation, -1 is bound, so both queries match only rows stored with that ID.
		long workstationID = crbl.getWorkstation() != null ? crbl.getWorkstation().getID() : -1;
		// The having clause makes an aggregate over no matching rows return no row at all instead
		// of one holding NULL, so location stays null when the product has no place yet.
		Integer location = BillingSql.first("select min(LOCATION) from CLEANROOMBOXLOCATION where PRODUCT_ID = ? and WORKSTATION_ID = ? and PACKINGNOTE_ID = ? having count(*) > 0",
				rs -> rs.getInt(1), crbl.getProduct() != null ? crbl.getProduct().getID() : -1, workstationID, crbl.getPackingNote() != null ? crbl.getPackingNote().getID() : -1);
		if (location != null) {
			return location;
		}
		// Walks the used locations in ascending order to find the lowest gap from 1 upward. With
		// 1, 2 and 4 used, free goes 1, 2, 3 and stops at 4, giving 3. With 2 and 3 used it stops
		// at once and gives 1, and with none used it gives 1.
		int free = 1;
		for (Long used : BillingSql.list("select distinct LOCATION from CLEANROOMBOXLOCATION where WORKSTATION_ID = ? order by LOCATION", rs -> rs.getLong(1), workstationID)) {
			// Comparing a Long with an int unboxes the Long, so values are compared, not
			// references.
			if (used == free) {
				free++;
			} else if (used > free) {
				break;
			}
		}
		return free;
	}

	/** Moves the container's row to the location when no other container stands there; true when moved. */
	public boolean moveContainer(CleanRoomBoxLocation crbl, int toLocation) throws ServerArchipelException {
		long workstationID = crbl.getWorkstation() != null ? crbl.getWorkstation().getID() : -1;
		// The row's own ID is excluded, so moving a container to the location it already holds is
		// not refused.
		if (BillingSql.exists("select 1 from CLEANROOMBOXLOCATION where WORKSTATION_ID = ? and LOCATION = ? and CLEANROOMBOXLOCATION_ID <> ?", workstationID, toLocation, crbl.getID())) {
			return false;
		}
		// Stamps the move with the current user and time. The result is true only when the row
		// still existed to be updated.
		return BillingSql.update("update CLEANROOMBOXLOCATION set LOCATION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLEANROOMBOXLOCATION_ID = ?",
				toLocation, getSysUserID(), new Timestamp(System.currentTimeMillis()), crbl.getID()) > 0;
	}

	/** Frees the location by removing its row; true when a row was removed. */
	public boolean releaseLocation(CleanRoomBoxLocation crbl) throws ServerArchipelException {
		return BillingSql.update("delete from CLEANROOMBOXLOCATION where CLEANROOMBOXLOCATION_ID = ?", crbl.getID()) > 0;
	}

	/** True when the container stands at a location for a packing note. */
	public boolean existsCRBLForOtherPN(long containerID) throws ServerArchipelException {
		// Any packing note counts; the container's rows without a packing note are not matched.
		return BillingSql.exists("select 1 from CLEANROOMBOXLOCATION where CONTAINER_ID = ? and PACKINGNOTE_ID is not null", containerID);
	}
}
