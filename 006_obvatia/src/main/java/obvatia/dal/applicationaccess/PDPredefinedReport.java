/*
 * Saves PREDEFINEDREPORT rows, each holding a report file name, three descriptions and an optional
 * dialog. The constructor sets the insert, update, load and delete statements. loadInfo and query
 * both read rows of SELECT through read, which depends on its column order. readID and setID map a
 * missing dialog to SQL NULL and back. getCollection lists the rows that match the selection
 * criteria, sorted by file name.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.PredefinedReport;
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
 * The reports that come with the dialogs.
 */
@Repository
public class PDPredefinedReport extends PersistenceDelegate<PredefinedReport> {

	/**
	 * The ID is column 1, and read takes columns 2 to 8 in this order.
	 */
	private static final String SELECT = "select PREDEFINEDREPORT_ID, DIALOG_ID, RPTFILENAME, NLDESCRIPTION, ENDESCRIPTION, GEDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from PREDEFINEDREPORT";

	public PDPredefinedReport() {
		CREATE = "insert into PREDEFINEDREPORT (PREDEFINEDREPORT_ID, DIALOG_ID, RPTFILENAME, NLDESCRIPTION, ENDESCRIPTION, GEDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		STORE = "update PREDEFINEDREPORT set DIALOG_ID = ?, RPTFILENAME = ?, NLDESCRIPTION = ?, ENDESCRIPTION = ?, GEDESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PREDEFINEDREPORT_ID = ?";
		LOAD = SELECT + " where PREDEFINEDREPORT_ID = ?";
		REMOVE = "delete from PREDEFINEDREPORT where PREDEFINEDREPORT_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PredefinedReport obj) throws Exception {
		// Binds the ID on the LOAD statement, throws a 1403 SQLException when no row comes back,
		// and closes the statement with its result set.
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
	static void read(ResultSet rs, PredefinedReport obj) throws SQLException {
		int index = 2;
		// A NULL or non-positive DIALOG_ID gives a null dialog; otherwise the column is read again
		// at index - 1.
		obj.setDialogs(readID(rs, index++) > 0 ? new Dialogs(rs.getLong(index - 1)) : null);
		obj.setRptFileName(rs.getString(index++));
		obj.setNlDescription(rs.getString(index++));
		obj.setEnDescription(rs.getString(index++));
		obj.setGeDescription(rs.getString(index++));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	/**
	 * NULL is returned as -1, because getLong alone would give 0.
	 */
	private static long readID(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		return rs.wasNull() ? -1 : id;
	}

	/**
	 * An ID of 0 or below is written as NULL.
	 */
	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public void loadDetails(PredefinedReport obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, PredefinedReport obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "PREDEFINEDREPORT");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PredefinedReport obj, long sysUserID) throws Exception {
		// bind starts at 1 and returns 8, the placeholder for the WHERE ID.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, PredefinedReport obj, long sysUserID, int index) throws SQLException {
		// A report without a dialog gets NULL in DIALOG_ID.
		setID(stmt, index++, obj.getDialogs() == null ? -1 : obj.getDialogs().getID());
		stmt.setString(index++, obj.getRptFileName());
		stmt.setString(index++, obj.getNlDescription());
		stmt.setString(index++, obj.getEnDescription());
		stmt.setString(index++, obj.getGeDescription());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public ArrayList<PredefinedReport> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return query(sc, "RPTFILENAME");
	}

	/**
	 * The rows of the criteria (all rows without criteria) in the given order.
	 */
	private ArrayList<PredefinedReport> query(SelectionCriteria sc, String orderBy) throws ServerArchipelException {
		ArrayList<PredefinedReport> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// A null WHERE means no criteria, and then no variables are bound and every row is
			// returned.
			String where = getSQLWhere(sc);
			// orderBy is joined into the SQL text itself, so it must be a column expression;
			// getCollection passes RPTFILENAME.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " where " + where) + " order by " + orderBy);
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PredefinedReport obj = new PredefinedReport(rs.getLong(1));
				read(rs, obj);
				list.add(obj);
			}
		} catch (Exception e) {
			// Any failure goes to the exception handler, and the finally block closes the
			// statement and result set in every case.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

}
