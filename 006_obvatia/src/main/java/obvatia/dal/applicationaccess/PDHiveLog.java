/*
 * Maps HIVELOG rows to HiveLog objects; each entry links an optional route, storing user, shorted
 * customer and plant, together with the date it was logged. read and bind translate the four
 * references through readID and setID, where SQL NULL and -1 stand for a missing reference. bind
 * serves both create and store. loadDetails is empty, so a loaded entry holds only the fields of
 * its row.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.HiveLog;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.delivery.Route;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Plant;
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
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * What happened at the hive (the active stock locations of bulk packing): shortages and who stored the items.
 */
@Repository
public class PDHiveLog extends PersistenceDelegate<HiveLog> {

	private static final String SELECT = "select HIVELOG_ID, ROUTE_ID, STOREDBYUSER_ID, SHORTEDCUSTOMER_ID, PLANT_ID, LOGGEDDATE, SYSTEMUSER_ID, TIMESTAMP from HIVELOG";

	public PDHiveLog() {
		CREATE = "insert into HIVELOG (HIVELOG_ID, ROUTE_ID, STOREDBYUSER_ID, SHORTEDCUSTOMER_ID, PLANT_ID, LOGGEDDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		STORE = "update HIVELOG set ROUTE_ID = ?, STOREDBYUSER_ID = ?, SHORTEDCUSTOMER_ID = ?, PLANT_ID = ?, LOGGEDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where HIVELOG_ID = ?";
		LOAD = SELECT + " where HIVELOG_ID = ?";
		REMOVE = "delete from HIVELOG where HIVELOG_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, HiveLog obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, obj);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Reads a row of SELECT into the object.
	 */
	static void read(ResultSet rs, HiveLog obj) throws SQLException {
		// Column 1, the ID, is skipped because loadInfo and callers of read set it before reading.
		int index = 2;
		// Each readID moves index past its column, so getLong(index - 1) reads it again: route at
		// 2, user at 3, customer at 4, plant at 5. A NULL or an ID of 0 or less gives null.
		obj.setRoute(readID(rs, index++) > 0 ? new Route(rs.getLong(index - 1)) : null);
		obj.setStoredByUser(readID(rs, index++) > 0 ? new SysUserProfile(rs.getLong(index - 1)) : null);
		obj.setShortedCustomer(readID(rs, index++) > 0 ? new Customer(rs.getLong(index - 1)) : null);
		obj.setPlant(readID(rs, index++) > 0 ? new Plant(rs.getLong(index - 1)) : null);
		obj.setLoggedDate(rs.getTimestamp(index++));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	private static long readID(ResultSet rs, int index) throws SQLException {
		// getLong returns 0 for NULL, so wasNull right after it tells the two apart.
		long id = rs.getLong(index);
		return rs.wasNull() ? -1 : id;
	}

	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		// IDs of 0 or less, including the -1 of a missing reference, are written as SQL NULL.
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public void loadDetails(HiveLog obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, HiveLog obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "HIVELOG");
		obj.setID(id);
		stmt.setLong(1, id);
		// The ID is at 1, and bind fills from 2: route 2, user 3, customer 4, plant 5, logged date
		// 6, system user 7, timestamp 8.
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, HiveLog obj, long sysUserID) throws Exception {
		// bind fills 1 to 7 and returns 8, the placeholder of HIVELOG_ID; when no row is updated,
		// an SQLException follows.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, HiveLog obj, long sysUserID, int index) throws SQLException {
		setID(stmt, index++, obj.getRoute() == null ? -1 : obj.getRoute().getID());
		setID(stmt, index++, obj.getStoredByUser() == null ? -1 : obj.getStoredByUser().getID());
		setID(stmt, index++, obj.getShortedCustomer() == null ? -1 : obj.getShortedCustomer().getID());
		setID(stmt, index++, obj.getPlant() == null ? -1 : obj.getPlant().getID());
		// The logged date is copied into a new Timestamp from its milliseconds; without a date,
		// null is bound.
		stmt.setTimestamp(index++, obj.getLoggedDate() == null ? null : new Timestamp(obj.getLoggedDate().getTime()));
		stmt.setLong(index++, sysUserID);
		// TIMESTAMP is always the current server time, while LOGGEDDATE keeps the date taken from
		// the object.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

}
