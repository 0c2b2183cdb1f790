/*
 * Maps the contents of mat carry units, one row per mat placed in a unit, to MATCARRYUNITCONTENTS
 * with a generated MATCARRYUNITCONTENTS_ID key. The constructor sets the base class statements,
 * and create, store and loadInfo bind and read them through bindRow and readRow in the order of
 * COLUMNS. The unit, bulk pack stop, stop and unique item references may each be NULL. The other
 * methods query or delete rows through BillingSql, by unit (CONTAINER_ID), by mat
 * (UNIQUEITEM_LINK_ID), or by ID code and bulk pack stop.
 */
package obvatia.dal.delivery;

import obvatia.bl.billing.RouteControlBulkPackStop;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.MatCarryUnit;
import obvatia.bl.delivery.MatCarryUnitContents;
import obvatia.bl.scan.UniqueItemLink;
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
import obvatia.bl.delivery.Container;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.billing.BillingSql;

@Repository
public class PDMatCarryUnitContents extends PersistenceDelegate<MatCarryUnitContents> {

	/**
	 * Sets the column order used by LOAD, CREATE, the literal STORE, readRow and bindRow, so all
	 * of them must change together.
	 */
	private static final String COLUMNS = "CONTAINER_ID, MATIDCODE, ROUTECONTROLBULKPACKSTOP_ID, STOP_ID, UNIQUEITEM_LINK_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDMatCarryUnitContents() {
		// The eight markers cover the key plus the seven COLUMNS.
		CREATE = "insert into MATCARRYUNITCONTENTS (MATCARRYUNITCONTENTS_ID, " + COLUMNS + ") values (" + getParams(8) + ")";
		STORE = "update MATCARRYUNITCONTENTS set CONTAINER_ID = ?, MATIDCODE = ?, ROUTECONTROLBULKPACKSTOP_ID = ?, STOP_ID = ?, UNIQUEITEM_LINK_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MATCARRYUNITCONTENTS_ID = ?";
		LOAD = "select " + COLUMNS + " from MATCARRYUNITCONTENTS where MATCARRYUNITCONTENTS_ID = ?";
		REMOVE = "delete from MATCARRYUNITCONTENTS where MATCARRYUNITCONTENTS_ID = ?";
	}

	@Override
	public ArrayList<MatCarryUnitContents> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<MatCarryUnitContents> list = new ArrayList<>();
		try {
			// Starting from where 0 = 0 lets any criteria clause be joined with " and ".
			String sqlStatement = "select MATCARRYUNITCONTENTS_ID, " + COLUMNS + " from MATCARRYUNITCONTENTS where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by MATCARRYUNITCONTENTS_ID");
			if (sqlWhere != null) {
				// Markers exist only when criteria were given, so binding is skipped otherwise.
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				MatCarryUnitContents obj = new MatCarryUnitContents(rs.getLong(1));
				// readRow reads from index 2 because column 1 holds the key just used for the
				// object.
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			// If the handler does not throw, the list holds the rows read before the failure.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if ("id".equals(property)) {
			// Other properties follow the same rule, so "stop.id" gives STOP_ID and "matIdCode"
			// gives MATIDCODE.
			return "MATCARRYUNITCONTENTS_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MatCarryUnitContents obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row raises an SQLException with vendor code 1403 rather than leaving
				// obj unfilled.
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, MatCarryUnitContents obj, int idx) throws SQLException {
		long ref = rs.getLong(idx++);
		// Calling wasNull right after getLong tells a NULL reference apart from ID 0, and a NULL
		// leaves the reference null instead of creating an object with ID 0.
		obj.setMatCarryUnit(rs.wasNull() ? null : new MatCarryUnit(ref));
		obj.setMatIdCode(rs.getString(idx++));
		ref = rs.getLong(idx++);
		obj.setRouteControlBulkPackStop(rs.wasNull() ? null : new RouteControlBulkPackStop(ref));
		ref = rs.getLong(idx++);
		obj.setStop(rs.wasNull() ? null : new Stop(ref));
		ref = rs.getLong(idx++);
		obj.setUniqueItemLink(rs.wasNull() ? null : new UniqueItemLink(ref));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Returns the next free index, which is 9 when reading started at 2.
		return idx;
	}

	private int bindRow(PreparedStatement stmt, MatCarryUnitContents obj, long sysUserID, int idx) throws SQLException {
		// A missing reference is written as an SQL NULL typed NUMERIC, which is the counterpart of
		// the wasNull checks in readRow.
		stmt.setObject(idx++, obj.getMatCarryUnit() != null ? (Object) obj.getMatCarryUnit().getID() : null, Types.NUMERIC);
		stmt.setString(idx++, obj.getMatIdCode());
		stmt.setObject(idx++, obj.getRouteControlBulkPackStop() != null ? (Object) obj.getRouteControlBulkPackStop().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getStop() != null ? (Object) obj.getStop().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getUniqueItemLink() != null ? (Object) obj.getUniqueItemLink().getID() : null, Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		// The stamp is always the current time, whatever timestamp obj carries.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, MatCarryUnitContents obj, long sysUserID) throws Exception {
		// The key comes from getTableNextID on the transaction's connection; obj's own ID is not
		// used, and the caller gets the new one back.
		long id = getTableNextID(Transaction.getConnection(), "MATCARRYUNITCONTENTS");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, MatCarryUnitContents obj, long sysUserID) throws Exception {
		// bindRow fills markers 1 to 7, and the key goes to marker 8 of STORE.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// Updating no row means the ID does not exist, and this is reported like a failed load.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	public boolean existsContentsForMatCarryUnit(long containerID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from MATCARRYUNITCONTENTS where CONTAINER_ID = ?", containerID);
	}

	public boolean existsMatCarryUnitContentsForUniqueItemID(long uniqueItemID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from MATCARRYUNITCONTENTS where UNIQUEITEM_LINK_ID = ?", uniqueItemID);
	}

	/** The ID codes of the mats in the unit, comma separated. */
	public String getMatCarryUnitContentForContainer(long containerID) throws ServerArchipelException {
		// Returns an empty string when the unit holds no mats; the codes are sorted, so A2 comes
		// before B1.
		return String.join(",", BillingSql.list("select MATIDCODE from MATCARRYUNITCONTENTS where CONTAINER_ID = ? order by MATIDCODE", rs -> rs.getString(1), containerID));
	}

	/** The unit (container) holding the mat, or null. */
	public Container getMatCarryUnitForUniqueItemID(long uniqueItemID) throws ServerArchipelException {
		// The Container returned holds only the ID and is not loaded; the result is null when the
		// mat is in no unit.
		return BillingSql.first("select CONTAINER_ID from MATCARRYUNITCONTENTS where UNIQUEITEM_LINK_ID = ?", rs -> new Container(rs.getLong(1)), uniqueItemID);
	}

	/** The mat with the ID code already put in a unit for the bulk packing line, or null. */
	public UniqueItem getUniqueItemForBPALine(String idCode, long routeControlBulkPackStopID) throws ServerArchipelException {
		// The UniqueItemPool returned holds only the linked ID; the result is null when no
		// contents row has the code on that bulk pack stop.
		return BillingSql.first("select UNIQUEITEM_LINK_ID from MATCARRYUNITCONTENTS where MATIDCODE = ? and ROUTECONTROLBULKPACKSTOP_ID = ?", rs -> new UniqueItemPool(rs.getLong(1)),
				idCode, routeControlBulkPackStopID);
	}

	public void removeMatFromMatCarryUnit(long containerID, long uniqueItemID) throws ServerArchipelException {
		// Deletes only the row tying this mat to this unit; rows of the same mat under other units
		// stay.
		BillingSql.update("delete from MATCARRYUNITCONTENTS where CONTAINER_ID = ? and UNIQUEITEM_LINK_ID = ?", containerID, uniqueItemID);
	}
}
