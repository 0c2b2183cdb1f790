/*
 * Maps ROUTEDOCUMENTGENERATIONQ rows to and from RouteDocumentGenerationQ objects through the
 * statements the constructor hands to PersistenceDelegate, with read and bind fixing the column
 * order. Unlike plain tables it also sets LOCK_AND_GET_UPD_INFO, a select for update that holds
 * the row's lock until the transaction ends. getCollection reads rows filtered by
 * SelectionCriteria in ID order. getDBColumnByProperty gives the column that a criteria property
 * names.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.RouteDocumentGenerationQ;
import obvatia.bl.billing.RouteControl;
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
 * The routes waiting for their documents to be generated; a row is locked while it is processed.
 */
@Repository
public class PDRouteDocumentGenerationQ extends PersistenceDelegate<RouteDocumentGenerationQ> {

	private static final String SELECT = "select ROUTEDOCUMENTGENERATIONQ_ID, ROUTECONTROL_ID, SYSTEMUSER_ID, TIMESTAMP from ROUTEDOCUMENTGENERATIONQ";

	public PDRouteDocumentGenerationQ() {
		CREATE = "insert into ROUTEDOCUMENTGENERATIONQ (ROUTEDOCUMENTGENERATIONQ_ID, ROUTECONTROL_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
		STORE = "update ROUTEDOCUMENTGENERATIONQ set ROUTECONTROL_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTEDOCUMENTGENERATIONQ_ID = ?";
		LOAD = SELECT + " where ROUTEDOCUMENTGENERATIONQ_ID = ?";
		REMOVE = "delete from ROUTEDOCUMENTGENERATIONQ where ROUTEDOCUMENTGENERATIONQ_ID = ?";
		// Reads the user and time columns of one row and locks that row for the rest of the
		// current transaction.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from ROUTEDOCUMENTGENERATIONQ where ROUTEDOCUMENTGENERATIONQ_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RouteDocumentGenerationQ obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// No row for the ID is reported as an SQLException with vendor code 1403.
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
	static void read(ResultSet rs, RouteDocumentGenerationQ obj) throws SQLException {
		// Column 1, the ID, is already on obj or given to its constructor by query.
		int index = 2;
		// index - 1 re-reads the column readID just read; a NULL ROUTECONTROL_ID gives -1 and so a
		// null route control.
		obj.setRouteControl(readID(rs, index++) > 0 ? new RouteControl(rs.getLong(index - 1)) : null);
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	private static long readID(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		return rs.wasNull() ? -1 : id;
	}

	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public void loadDetails(RouteDocumentGenerationQ obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, RouteDocumentGenerationQ obj, long sysUserID) throws Exception {
		// The ID is drawn before the insert and set on obj, so the caller sees it.
		long id = getTableNextID(Transaction.getConnection(), "ROUTEDOCUMENTGENERATIONQ");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, RouteDocumentGenerationQ obj, long sysUserID) throws Exception {
		// bind fills indexes 1 to 3 and returns 4, the placeholder of the ID in STORE.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, RouteDocumentGenerationQ obj, long sysUserID, int index) throws SQLException {
		// A missing route control is passed as -1, which setID writes as NULL.
		setID(stmt, index++, obj.getRouteControl() == null ? -1 : obj.getRouteControl().getID());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public ArrayList<RouteDocumentGenerationQ> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Rows come back sorted by queue ID.
		return query(sc, "ROUTEDOCUMENTGENERATIONQ_ID");
	}

	/**
	 * The rows of the criteria (all rows without criteria) in the given order.
	 */
	private ArrayList<RouteDocumentGenerationQ> query(SelectionCriteria sc, String orderBy) throws ServerArchipelException {
		ArrayList<RouteDocumentGenerationQ> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// A null where means no criteria, so no where clause is added and every row is read.
			String where = getSQLWhere(sc);
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " where " + where) + " order by " + orderBy);
			if (where != null) {
				// Variables are bound only when a where clause exists, so placeholders and values
				// stay in step.
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The ID goes to the constructor and read fills the remaining columns.
				RouteDocumentGenerationQ obj = new RouteDocumentGenerationQ(rs.getLong(1));
				read(rs, obj);
				list.add(obj);
			}
		} catch (Exception e) {
			// Any failure, whether preparing, binding or reading, is passed to
			// ExceptionHandlerServer.handle.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only routeControl is mapped; any other property name gives null.
		if ("routeControl".equals(property)) {
			return "ROUTECONTROL_ID";
		}
		return null;
	}

}
