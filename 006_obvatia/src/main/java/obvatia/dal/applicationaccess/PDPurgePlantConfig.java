/*
 * Maps purge configurations to rows of PURGEPLANTCONFIG and answers the lookups the purge setup
 * needs. Each row holds one plant's weeks-to-keep for one purge table. read and bind share the
 * column order PLANT_ID through TIMESTAMP; create binds the ID first and store binds it last.
 * getCollection relies on getDBColumnByProperty, which turns criteria on the plant or table
 * property into conditions on PLANT_ID or PURGETABLE_ID inside query. getWeeksToKeep finds a table
 * by name through a join with PURGETABLE.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.PurgePlantConfig;
import obvatia.bl.applicationaccess.PurgeTable;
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
 * How many weeks a plant keeps the rows of a table before the purge process removes them.
 */
@Repository
public class PDPurgePlantConfig extends PersistenceDelegate<PurgePlantConfig> {

	/**
	 * read relies on this column order, with the ID in column 1.
	 */
	private static final String SELECT = "select PURGEPLANTCONFIG_ID, PLANT_ID, PURGETABLE_ID, NUMBEROFWEEKSTOKEEP, SYSTEMUSER_ID, TIMESTAMP from PURGEPLANTCONFIG";

	public PDPurgePlantConfig() {
		// There are six placeholders: the ID, plus the five values bind writes at positions 2 to
		// 6.
		CREATE = "insert into PURGEPLANTCONFIG (PURGEPLANTCONFIG_ID, PLANT_ID, PURGETABLE_ID, NUMBEROFWEEKSTOKEEP, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update PURGEPLANTCONFIG set PLANT_ID = ?, PURGETABLE_ID = ?, NUMBEROFWEEKSTOKEEP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PURGEPLANTCONFIG_ID = ?";
		LOAD = SELECT + " where PURGEPLANTCONFIG_ID = ?";
		REMOVE = "delete from PURGEPLANTCONFIG where PURGEPLANTCONFIG_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PurgePlantConfig obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// No row for the ID raises an SQLException.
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
	static void read(ResultSet rs, PurgePlantConfig obj) throws SQLException {
		int index = 2;
		// A NULL or non-positive plant or table ID leaves the reference null; index - 1 re-reads
		// the column readID has just consumed.
		obj.setPlant(readID(rs, index++) > 0 ? new Plant(rs.getLong(index - 1)) : null);
		obj.setPurgeTable(readID(rs, index++) > 0 ? new PurgeTable(rs.getLong(index - 1)) : null);
		// A NULL week count reads as 0.
		obj.setNumberOfWeeksToKeep(rs.getInt(index++));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	private static long readID(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		// -1 marks SQL NULL, since getLong alone would return 0.
		return rs.wasNull() ? -1 : id;
	}

	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		// Non-positive IDs, among them the -1 that bind uses for a missing plant or table, are
		// stored as NULL.
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public void loadDetails(PurgePlantConfig obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, PurgePlantConfig obj, long sysUserID) throws Exception {
		// The object receives its new ID before the insert runs.
		long id = getTableNextID(Transaction.getConnection(), "PURGEPLANTCONFIG");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PurgePlantConfig obj, long sysUserID) throws Exception {
		// Starting at 1, bind fills five values and returns 6, the position of the where clause's
		// ID.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		// Zero rows updated means the ID no longer exists; this is reported with the same
		// not-found exception.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * The system user and the current time are bound in place of the object's own audit values.
	 */
	private static int bind(PreparedStatement stmt, PurgePlantConfig obj, long sysUserID, int index) throws SQLException {
		setID(stmt, index++, obj.getPlant() == null ? -1 : obj.getPlant().getID());
		setID(stmt, index++, obj.getPurgeTable() == null ? -1 : obj.getPurgeTable().getID());
		stmt.setInt(index++, obj.getNumberOfWeeksToKeep());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public ArrayList<PurgePlantConfig> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The rows come back ordered by ID.
		return query(sc, "PURGEPLANTCONFIG_ID");
	}

	/**
	 * The rows of the criteria (all rows without criteria) in the given order.
	 */
	private ArrayList<PurgePlantConfig> query(SelectionCriteria sc, String orderBy) throws ServerArchipelException {
		ArrayList<PurgePlantConfig> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// With no criteria the where text is null, so the where clause and the binding are
			// both skipped and every row is read.
			String where = getSQLWhere(sc);
			// orderBy is pasted into the SQL text; the only caller passes a fixed column name.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " where " + where) + " order by " + orderBy);
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PurgePlantConfig obj = new PurgePlantConfig(rs.getLong(1));
				read(rs, obj);
				list.add(obj);
			}
		} catch (Exception e) {
			// Failures go to ExceptionHandlerServer.handle, and the list is returned only if that
			// call returns.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// The qualified and the bare property name map to the same column; any other property
		// gives null.
		if ("purgePlantConfig.plant".equals(property) || "plant".equals(property)) {
			return "PLANT_ID";
		}
		if ("purgePlantConfig.purgeTable".equals(property) || "purgeTable".equals(property)) {
			return "PURGETABLE_ID";
		}
		return null;
	}

	/**
	 * The plants (other than the given one) that have a purge configuration to copy.
	 */
	public ArrayList<Plant> getAllPlantsForCopyPurgeConfiguration(long plantIdToBeExcluded) throws ServerArchipelException {
		// Lists only plants other than the excluded one that have at least one configuration row,
		// ordered by code. Only the ID, code and name are filled in.
		return new ArrayList<>(SqlRunner.list("select P.PLANT_ID, P.CODE, P.NAME from PLANT P where P.PLANT_ID <> ? and exists "
				+ "(select 1 from PURGEPLANTCONFIG C where C.PLANT_ID = P.PLANT_ID) order by P.CODE", rs -> {
					Plant plant = new Plant(rs.getLong(1));
					plant.setCode(rs.getString(2));
					plant.setName(rs.getString(3));
					return plant;
				}, plantIdToBeExcluded));
	}

	public void deleteAllConfigurationsForPlant(long plantID) throws ServerArchipelException {
		// Removes every configuration of the plant, for all of its tables.
		SqlRunner.update("delete from PURGEPLANTCONFIG where PLANT_ID = ?", plantID);
	}

	/**
	 * The configuration of the table for the plant, null when there is none.
	 */
	public PurgePlantConfig getUnique(long plantID, long purgeTableID) throws ServerArchipelException {
		// Both the plant and the table must match, and the row is read with read like every other
		// row.
		return SqlRunner.first(SELECT + " where PLANT_ID = ? and PURGETABLE_ID = ?", rs -> {
			PurgePlantConfig config = new PurgePlantConfig(rs.getLong(1));
			read(rs, config);
			return config;
		}, plantID, purgeTableID);
	}

	/**
	 * The number of weeks the plant keeps the rows of the named table; -1 when it is not configured.
	 */
	public long getWeeksToKeep(long plantID, String tableName) throws ServerArchipelException {
		// Both sides are upper-cased, so the match ignores case: "Abc" finds a row named "ABC" or
		// "abc". A null tableName throws a NullPointerException before the query runs.
		return SqlRunner.firstLong("select C.NUMBEROFWEEKSTOKEEP from PURGEPLANTCONFIG C join PURGETABLE T on T.PURGETABLE_ID = C.PURGETABLE_ID "
				+ "where C.PLANT_ID = ? and upper(T.TABLENAME) = ?", -1, plantID, tableName.toUpperCase());
	}

}
