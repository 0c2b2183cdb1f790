/*
 * Maps SYSTEMSETTING rows to and from SystemSetting objects: a name, a text value, an integer data
 * type code, a default flag and an optional plant. The constructor gives PersistenceDelegate its
 * statements, and read and bind fix their column order. getCollection reads rows by criteria
 * sorted by name. getDistinctPlantList lists the plants having settings, and
 * getSystemSettingMinMapForPlant loads one plant's settings into a map keyed by name.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.SystemSettingMin;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerBase;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * The system settings per plant.
 */
@Repository
public class PDSystemSetting extends PersistenceDelegate<SystemSetting> {

	/**
	 * read depends on this order: the ID first, then plant, name, value, type, default flag, user
	 * and time in columns 2 to 8.
	 */
	private static final String SELECT = "select SYSTEMSETTING_ID, PLANT_ID, NAME, VALUE, DATATYPE, USEDASDEFAULT, SYSTEMUSER_ID, TIMESTAMP from SYSTEMSETTING";

	public PDSystemSetting() {
		// The ID comes first and bind fills the other seven from index 2.
		CREATE = "insert into SYSTEMSETTING (SYSTEMSETTING_ID, PLANT_ID, NAME, VALUE, DATATYPE, USEDASDEFAULT, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		STORE = "update SYSTEMSETTING set PLANT_ID = ?, NAME = ?, VALUE = ?, DATATYPE = ?, USEDASDEFAULT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SYSTEMSETTING_ID = ?";
		LOAD = SELECT + " where SYSTEMSETTING_ID = ?";
		REMOVE = "delete from SYSTEMSETTING where SYSTEMSETTING_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SystemSetting obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// No row for the ID becomes an SQLException with vendor code 1403.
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
	static void read(ResultSet rs, SystemSetting obj) throws SQLException {
		// The ID in column 1 is already known to the caller, so reading starts at column 2.
		int index = 2;
		// A NULL PLANT_ID reads as -1 and gives a null plant; index - 1 re-reads the column readID
		// just consumed.
		obj.setPlant(readID(rs, index++) > 0 ? new Plant(rs.getLong(index - 1)) : null);
		obj.setName(rs.getString(index++));
		obj.setValue(rs.getString(index++));
		obj.setDataType(rs.getInt(index++));
		// Only "Y" gives true; "N", any other text and NULL give false.
		obj.setUsedAsDefault("Y".equals(rs.getString(index++)));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	private static long readID(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		return rs.wasNull() ? -1 : id;
	}

	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		// IDs of 0 or less, such as the -1 bind uses for no plant, are written as NULL.
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public void loadDetails(SystemSetting obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, SystemSetting obj, long sysUserID) throws Exception {
		// The new ID is set on obj before the insert so the caller can use it.
		long id = getTableNextID(Transaction.getConnection(), "SYSTEMSETTING");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SystemSetting obj, long sysUserID) throws Exception {
		// bind fills indexes 1 to 7 and returns 8, the ID placeholder in STORE.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		// No row updated is reported as the same 1403 error as a missing row in loadInfo.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, SystemSetting obj, long sysUserID, int index) throws SQLException {
		setID(stmt, index++, obj.getPlant() == null ? -1 : obj.getPlant().getID());
		stmt.setString(index++, obj.getName());
		stmt.setString(index++, obj.getValue());
		stmt.setInt(index++, obj.getDataType());
		// Written as "Y" or "N", the two values read tells apart.
		stmt.setString(index++, obj.isUsedAsDefault() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		// The stored time is always the time of writing.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public ArrayList<SystemSetting> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Settings come back sorted by name.
		return query(sc, "NAME");
	}

	/**
	 * The rows of the criteria (all rows without criteria) in the given order.
	 */
	private ArrayList<SystemSetting> query(SelectionCriteria sc, String orderBy) throws ServerArchipelException {
		ArrayList<SystemSetting> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// A null where means no criteria: no clause, no bound variables, all rows.
			String where = getSQLWhere(sc);
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " where " + where) + " order by " + orderBy);
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The ID goes to the constructor and read fills the rest.
				SystemSetting obj = new SystemSetting(rs.getLong(1));
				read(rs, obj);
				list.add(obj);
			}
		} catch (Exception e) {
			// Any failure is passed to ExceptionHandlerServer.handle.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * The plants that have system settings.
	 */
	public List<Plant> getDistinctPlantList() throws ServerArchipelException {
		// Each plant appears once, even with many settings, sorted by code.
		return SqlRunner.list("select P.PLANT_ID, P.CODE, P.NAME from PLANT P where exists (select 1 from SYSTEMSETTING S "
				+ "where S.PLANT_ID = P.PLANT_ID) order by P.CODE", rs -> {
					Plant plant = new Plant(rs.getLong(1));
					plant.setCode(rs.getString(2));
					plant.setName(rs.getString(3));
					return plant;
				});
	}

	/**
	 * The settings of the plant by name, their values converted to their data types.
	 */
	public Map<String, SystemSettingMin> getSystemSettingMinMapForPlant(Plant plant) throws ServerArchipelException {
		Map<String, SystemSettingMin> settings = new HashMap<>();
		// The list SqlRunner returns is dropped; the map is filled inside the row callback.
		SqlRunner.list(SELECT + " where PLANT_ID = ?", rs -> {
			SystemSetting setting = new SystemSetting(rs.getLong(1));
			read(rs, setting);
			// With two rows of the same name, the one read later replaces the earlier, and with no
			// order by, which one wins is not fixed.
			return settings.put(setting.getName(), new SystemSettingMin(ExceptionHandlerBase.getErrorLog(), setting));
		}, plant.getID());
		return settings;
	}

}
