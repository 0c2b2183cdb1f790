/*
 * Maps mat carry units to the MATCARRYUNIT table, keyed by CONTAINER_ID, and adds queries about
 * their mats and about loading them on route controls. The constructor fills the base class's
 * CREATE, STORE, LOAD and REMOVE statements. The create, store and loadInfo methods bind and read
 * those statements through bindRow and readRow, which share the column order of COLUMNS. The other
 * methods run single statements through BillingSql against MATCARRYUNIT, MATCARRYUNITCONTENTS,
 * CONTAINER and ROUTECONTROLCONTAINER. Inserts and updates stamp SYSTEMUSER_ID and the current
 * time.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.MatCarryUnit;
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
import obvatia.dto.ra.MatCarryUnitDTO;
import java.util.List;

@Repository
public class PDMatCarryUnit extends PersistenceDelegate<MatCarryUnit> {

	/**
	 * Sets the column order shared by LOAD, CREATE, the literal STORE, readRow and bindRow, so a
	 * column added here must be added at the same position in all of them.
	 */
	private static final String COLUMNS = "USAGE, USEDBYAPP, SYSTEMUSER_ID, TIMESTAMP";

	public PDMatCarryUnit() {
		// getParams must yield one marker per inserted column: five here, for CONTAINER_ID plus
		// the four COLUMNS.
		CREATE = "insert into MATCARRYUNIT (CONTAINER_ID, " + COLUMNS + ") values (" + getParams(5) + ")";
		STORE = "update MATCARRYUNIT set USAGE = ?, USEDBYAPP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTAINER_ID = ?";
		LOAD = "select " + COLUMNS + " from MATCARRYUNIT where CONTAINER_ID = ?";
		REMOVE = "delete from MATCARRYUNIT where CONTAINER_ID = ?";
	}

	@Override
	public ArrayList<MatCarryUnit> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<MatCarryUnit> list = new ArrayList<>();
		try {
			// The where 0 = 0 lets the optional criteria be appended with a plain " and ", whether
			// or not any are given.
			String sqlStatement = "select CONTAINER_ID, " + COLUMNS + " from MATCARRYUNIT where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by CONTAINER_ID");
			// Variables are bound only when the criteria produced a where clause; without one the
			// statement has no markers to fill.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the key, so readRow starts at index 2.
				MatCarryUnit obj = new MatCarryUnit(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the units read before the failure are
			// still returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Besides "id", plain properties map to their upper-cased name, so "usedByApp" gives
		// USEDBYAPP.
		if ("id".equals(property)) {
			return "CONTAINER_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MatCarryUnit obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// When no row has the ID, an SQLException with vendor code 1403 is thrown, so obj
				// is never left half filled.
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, MatCarryUnit obj, int idx) throws SQLException {
		obj.setUsage(rs.getInt(idx++));
		obj.setUsedByApp(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Returns the index after the last column read (6 when started at 2), so a caller could
		// read further columns.
		return idx;
	}

	/**
	 * Binds the four COLUMNS from idx and returns the next index; the stamp is the caller's
	 * sysUserID and the current time, not the values held in obj.
	 */
	private int bindRow(PreparedStatement stmt, MatCarryUnit obj, long sysUserID, int idx) throws SQLException {
		stmt.setInt(idx++, obj.getUsage());
		stmt.setInt(idx++, obj.getUsedByApp());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, MatCarryUnit obj, long sysUserID) throws Exception {
		// The key is the container's own ID taken from obj rather than a generated one, so the
		// caller must set it before create.
		long id = obj.getID();
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, MatCarryUnit obj, long sysUserID) throws Exception {
		// STORE lists the four columns before the key, so bindRow fills markers 1 to 4 and returns
		// 5 for CONTAINER_ID.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// Zero updated rows means no unit has this ID, and this is reported the same way as a
		// failed load.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	public boolean existsMatCarryUnitForContainerID(long containerID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from MATCARRYUNIT where CONTAINER_ID = ?", containerID);
	}

	public MatCarryUnit getMatCarryUnitBasedOnContainerID(long containerID) throws ServerArchipelException {
		return BillingSql.first("select CONTAINER_ID, " + COLUMNS + " from MATCARRYUNIT where CONTAINER_ID = ?", rs -> {
			MatCarryUnit mcu = new MatCarryUnit(rs.getLong(1));
			readRow(rs, mcu, 2);
			return mcu;
		}, containerID);
	}

	public void removeMatCarryUnitForContainerID(long containerID) throws ServerArchipelException {
		// Contents are deleted first so that no MATCARRYUNITCONTENTS row is left pointing at the
		// deleted unit.
		BillingSql.update("delete from MATCARRYUNITCONTENTS where CONTAINER_ID = ?", containerID);
		BillingSql.update("delete from MATCARRYUNIT where CONTAINER_ID = ?", containerID);
	}

	/** Once the unit holds no mats any more it gets the given usage and is no longer used by an app. */
	public void changeUsageAndUsedByAppWhenEmpty(long containerID, int usage, int usedByApp) throws ServerArchipelException {
		// The not exists condition makes the emptiness check and the update one statement: while
		// any contents row exists for the unit, no row changes.
		BillingSql.update("update MATCARRYUNIT set USAGE = ?, USEDBYAPP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTAINER_ID = ?"
				+ " and not exists (select 1 from MATCARRYUNITCONTENTS C where C.CONTAINER_ID = MATCARRYUNIT.CONTAINER_ID)",
				usage, usedByApp, getSysUserID(), new Timestamp(System.currentTimeMillis()), containerID);
	}

	/** True when the unit is loaded on a route control (a pallet on the truck). */
	public boolean isPalletLoaded(long containerID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from ROUTECONTROLCONTAINER where CONTAINER_ID = ?", containerID);
	}

	/** The mat carry units loaded on the route controls, with their mats, for the route assistant. */
	public List<MatCarryUnitDTO> getMatCarryUnitListDetails(List<Long> routeControlIDs) throws ServerArchipelException {
		List<MatCarryUnitDTO> units = new ArrayList<>();
		// Null or empty input returns an empty list without running the query, which would
		// otherwise end in an empty "in ()".
		if (routeControlIDs == null || routeControlIDs.isEmpty()) {
			return units;
		}
		// BillingSql.marks gives one marker per route control ID, and the array binds them. A unit
		// on several of the listed route controls appears once per route control.
		units.addAll(BillingSql.list("select C.CONTAINER_ID, C.CONTAINERTYPE_ID, RCC.ROUTECONTROL_ID, M.USAGE from MATCARRYUNIT M, CONTAINER C, ROUTECONTROLCONTAINER RCC"
				+ " where C.CONTAINER_ID = M.CONTAINER_ID and RCC.CONTAINER_ID = M.CONTAINER_ID and RCC.ROUTECONTROL_ID in (" + BillingSql.marks(routeControlIDs) + ")", rs -> {
					MatCarryUnitDTO dto = new MatCarryUnitDTO();
					dto.setContainerID(rs.getLong(1));
					dto.setContainerTypeID(rs.getLong(2));
					dto.setRouteID(rs.getLong(3));
					dto.setUsage(rs.getInt(4));
					dto.setStatus(2);
					return dto;
				}, routeControlIDs.toArray()));
		for (MatCarryUnitDTO dto : units) {
			// A second query per unit joins its mat ID codes in sorted order, for example A1,B2; a
			// unit without contents gets an empty string.
			dto.setMatCarryUnitContentList(String.join(",", BillingSql.list("select MATIDCODE from MATCARRYUNITCONTENTS where CONTAINER_ID = ? order by MATIDCODE",
					rs -> rs.getString(1), dto.getContainerID())));
		}
		return units;
	}

	/** The mats (unique items) out at the customers of the route controls' stops. */
	public List<Long> getAllMatsThatAreAtCustomer(List<Long> routeControlIDs) throws ServerArchipelException {
		if (routeControlIDs == null || routeControlIDs.isEmpty()) {
			return new ArrayList<>();
		}
		// Distinct lists a mat only once, even if it is in several contents rows of these stops.
		return BillingSql.list("select distinct C.UNIQUEITEM_LINK_ID from MATCARRYUNITCONTENTS C, STOP S where S.STOP_ID = C.STOP_ID and S.ROUTECONTROL_ID in ("
				+ BillingSql.marks(routeControlIDs) + ")", rs -> rs.getLong(1), routeControlIDs.toArray());
	}
}
