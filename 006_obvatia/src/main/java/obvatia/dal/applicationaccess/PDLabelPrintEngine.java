/*
 * Maps LABELPRINTENGINE rows to LabelPrintEngine objects and back for the inherited persistence
 * framework, which runs the CREATE, STORE, LOAD and REMOVE statements set in the constructor.
 * loadInfo and query both read rows through read, because both use the SELECT column list. create
 * and store both write through bind, each starting at a different parameter index. The SPARK flag
 * is stored as 'Y' or 'N' text and the plant as a nullable ID, so a missing plant round-trips as
 * SQL NULL. Beyond plain CRUD, lookups either filter the code-ordered collection in memory or
 * count rows in SQL.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.LabelPrintEngine;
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
 * The engines that print labels (a plain printer driver or a Spark label engine) per plant.
 */
@Repository
public class PDLabelPrintEngine extends PersistenceDelegate<LabelPrintEngine> {

	/**
	 * The column order fixes the indexes in read: column 1 is the ID, which the caller reads, and
	 * the fields follow from column 2.
	 */
	private static final String SELECT = "select LABELPRINTENGINE_ID, CODE, DESCRIPTION, SPARK, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP from LABELPRINTENGINE";

	public PDLabelPrintEngine() {
		// Placeholder order must match bind: the ID first, then the six columns bind fills from
		// index 2.
		CREATE = "insert into LABELPRINTENGINE (LABELPRINTENGINE_ID, CODE, DESCRIPTION, SPARK, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update LABELPRINTENGINE set CODE = ?, DESCRIPTION = ?, SPARK = ?, PLANT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LABELPRINTENGINE_ID = ?";
		LOAD = SELECT + " where LABELPRINTENGINE_ID = ?";
		REMOVE = "delete from LABELPRINTENGINE where LABELPRINTENGINE_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LabelPrintEngine obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// An ID with no row ends in an SQLException rather than leaving the object unfilled.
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
	static void read(ResultSet rs, LabelPrintEngine obj) throws SQLException {
		// Starts at 2 because column 1, the ID, is already on the object.
		int index = 2;
		obj.setCode(rs.getString(index++));
		obj.setDescription(rs.getString(index++));
		// Any value other than 'Y', including NULL, reads as false.
		obj.setSpark("Y".equals(rs.getString(index++)));
		// readID turns SQL NULL into -1, so a NULL or non-positive PLANT_ID gives no plant; index
		// - 1 re-reads the column the increment just passed.
		obj.setPlant(readID(rs, index++) > 0 ? new Plant(rs.getLong(index - 1)) : null);
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	private static long readID(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		// getLong returns 0 for NULL, so wasNull is needed to tell a NULL from a stored 0.
		return rs.wasNull() ? -1 : id;
	}

	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		// IDs of 0 or below, which bind passes for a missing reference, are written as SQL NULL.
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public void loadDetails(LabelPrintEngine obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, LabelPrintEngine obj, long sysUserID) throws Exception {
		// The ID is taken before the insert and put on the object, because executeUpdate only
		// returns a row count.
		long id = getTableNextID(Transaction.getConnection(), "LABELPRINTENGINE");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, LabelPrintEngine obj, long sysUserID) throws Exception {
		// bind fills the six SET columns from index 1 and returns 7, the index of the where
		// clause's ID placeholder.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		// An update that touches no row means the ID does not exist; this is reported the same way
		// loadInfo reports a missing row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, LabelPrintEngine obj, long sysUserID, int index) throws SQLException {
		stmt.setString(index++, obj.getCode());
		stmt.setString(index++, obj.getDescription());
		stmt.setString(index++, obj.isSpark() ? "Y" : "N");
		// A missing plant becomes -1 so that setID writes NULL.
		setID(stmt, index++, obj.getPlant() == null ? -1 : obj.getPlant().getID());
		stmt.setLong(index++, sysUserID);
		// The stored timestamp is always the time of writing; the object's own timestamp is
		// neither read nor changed here.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public ArrayList<LabelPrintEngine> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return query(sc, "CODE");
	}

	/**
	 * The rows of the criteria (all rows without criteria) in the given order.
	 */
	private ArrayList<LabelPrintEngine> query(SelectionCriteria sc, String orderBy) throws ServerArchipelException {
		ArrayList<LabelPrintEngine> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String where = getSQLWhere(sc);
			// orderBy is concatenated into the statement text, not bound, so only column
			// expressions such as CODE fit here.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " where " + where) + " order by " + orderBy);
			// Variables are bound only when the criteria produced a where clause, so the bound
			// values match the placeholders in the text.
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				LabelPrintEngine obj = new LabelPrintEngine(rs.getLong(1));
				read(rs, obj);
				list.add(obj);
			}
		} catch (Exception e) {
			// Any failure goes to the shared handler; the finally block still closes the result
			// set and statement.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * The engines of the criteria; without hasSpark the Spark engines are left out.
	 */
	public ArrayList<LabelPrintEngine> getLabelPrinterEngines(SelectionCriteria sc, boolean hasSpark) throws ServerArchipelException {
		ArrayList<LabelPrintEngine> engines = getCollection(sc);
		if (!hasSpark) {
			// Filtering runs on the list already fetched, so the SQL and its ordering by code are
			// the same with or without Spark engines.
			engines.removeIf(LabelPrintEngine::isSpark);
		}
		return engines;
	}

	public int countSparkPrinterEngines(long plantID) throws ServerArchipelException {
		// Counts only rows flagged 'Y' in the plant; 0 is the fallback passed to firstLong.
		return (int) SqlRunner.firstLong("select count(*) from LABELPRINTENGINE where SPARK = 'Y' and PLANT_ID = ?", 0, plantID);
	}

}
