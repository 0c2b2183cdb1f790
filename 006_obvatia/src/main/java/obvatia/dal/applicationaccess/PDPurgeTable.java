/*
 * Maps purge tables, each a table name with a description, to rows of PURGETABLE. It also lists
 * the tables a plant has not yet configured in PURGEPLANTCONFIG. read and bind share the column
 * order TABLENAME through TIMESTAMP; create binds the new ID before these columns and store binds
 * it after them. getAvailableTablesForPlant either counts or lists the same set of tables, chosen
 * by one shared not-exists condition.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.PurgeTable;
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
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The tables the purge process may clean up.
 */
@Repository
public class PDPurgeTable extends PersistenceDelegate<PurgeTable> {

	/**
	 * The ID must stay in column 1, because read starts at column 2.
	 */
	private static final String SELECT = "select PURGETABLE_ID, TABLENAME, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from PURGETABLE";

	public PDPurgeTable() {
		// There are five placeholders: the ID, plus the four values bind writes at positions 2 to
		// 5.
		CREATE = "insert into PURGETABLE (PURGETABLE_ID, TABLENAME, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update PURGETABLE set TABLENAME = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PURGETABLE_ID = ?";
		LOAD = SELECT + " where PURGETABLE_ID = ?";
		REMOVE = "delete from PURGETABLE where PURGETABLE_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PurgeTable obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// A missing row raises an SQLException.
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
	static void read(ResultSet rs, PurgeTable obj) throws SQLException {
		// Column 1, the ID, is already on the object.
		int index = 2;
		obj.setTableName(rs.getString(index++));
		obj.setDescription(rs.getString(index++));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public void loadDetails(PurgeTable obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, PurgeTable obj, long sysUserID) throws Exception {
		// The ID is set on the object before executeUpdate runs.
		long id = getTableNextID(Transaction.getConnection(), "PURGETABLE");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PurgeTable obj, long sysUserID) throws Exception {
		// Starting at 1, bind fills four values and returns 5, the where clause's position.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		// No row updated means the ID is gone, and it is reported like a missing row in loadInfo.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, PurgeTable obj, long sysUserID, int index) throws SQLException {
		stmt.setString(index++, obj.getTableName());
		stmt.setString(index++, obj.getDescription());
		stmt.setLong(index++, sysUserID);
		// Always the current time, whatever timestamp the object carries.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public ArrayList<PurgeTable> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The rows come back ordered alphabetically by table name.
		return query(sc, "TABLENAME");
	}

	/**
	 * The rows of the criteria (all rows without criteria) in the given order.
	 */
	private ArrayList<PurgeTable> query(SelectionCriteria sc, String orderBy) throws ServerArchipelException {
		ArrayList<PurgeTable> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// A null where text means no criteria: no where clause, no binding, and all rows are
			// read.
			String where = getSQLWhere(sc);
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " where " + where) + " order by " + orderBy);
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PurgeTable obj = new PurgeTable(rs.getLong(1));
				read(rs, obj);
				list.add(obj);
			}
		} catch (Exception e) {
			// The list is returned only if the handler returns normally.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * The tables the plant has no purge configuration for yet; with onlyCount just their number
	 * (as the only element).
	 */
	public ArrayList getAvailableTablesForPlant(long plantID, boolean onlyCount) throws ServerArchipelException {
		// The subquery refers to the outer table as PURGETABLE. This works only because both
		// queries below select from it without an alias.
		String notConfigured = " where not exists (select 1 from PURGEPLANTCONFIG C where C.PURGETABLE_ID = PURGETABLE.PURGETABLE_ID "
				+ "and C.PLANT_ID = ?)";
		// In this case the raw list holds one Long, and otherwise it holds PurgeTable objects, so
		// callers must cast according to the flag they passed.
		if (onlyCount) {
			ArrayList<Long> count = new ArrayList<>();
			// 0 is the fallback if the count query yields no row.
			count.add(SqlRunner.firstLong("select count(*) from PURGETABLE" + notConfigured, 0, plantID));
			return count;
		}
		// The same condition is used here, with the rows read in full and sorted by table name.
		return new ArrayList<>(SqlRunner.list(SELECT + notConfigured + " order by TABLENAME", rs -> {
			PurgeTable table = new PurgeTable(rs.getLong(1));
			read(rs, table);
			return table;
		}, plantID));
	}

}
