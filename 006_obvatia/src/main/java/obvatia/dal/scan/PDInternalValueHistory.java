/*
 * Maps rows of INTERNALVALUEHISTORY to InternalValueHistory objects and back through JDBC,
 * supplying the create, store, load and remove SQL that the constructor sets on the
 * PersistenceDelegate base. readRow and bindRow walk the same five columns in COLUMNS order and
 * each returns the next free index, so create can put the new ID first while store puts it last.
 * getCollection filters by SelectionCriteria, whose properties go through getDBColumnByProperty,
 * and sorts by ID, which getLastInternalValueHistory relies on.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.InternalValueHistory;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;

@Repository
public class PDInternalValueHistory extends PersistenceDelegate<InternalValueHistory> {

	private static final String COLUMNS = "UNIQUEITEM_LINK_ID, INTERNALVALUE, CALCULATIONDATE, SYSTEMUSER_ID, TIMESTAMP";

	public PDInternalValueHistory() {
		// The insert has six placeholders, the ID plus the five columns of COLUMNS, so a change to
		// COLUMNS must also change this count and the STORE statement.
		CREATE = "insert into INTERNALVALUEHISTORY (INTERNALVALUEHISTORY_ID, " + COLUMNS + ") values (" + getParams(6) + ")";
		STORE = "update INTERNALVALUEHISTORY set UNIQUEITEM_LINK_ID = ?, INTERNALVALUE = ?, CALCULATIONDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INTERNALVALUEHISTORY_ID = ?";
		LOAD = "select " + COLUMNS + " from INTERNALVALUEHISTORY where INTERNALVALUEHISTORY_ID = ?";
		REMOVE = "delete from INTERNALVALUEHISTORY where INTERNALVALUEHISTORY_ID = ?";
	}

	@Override
	public ArrayList<InternalValueHistory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<InternalValueHistory> list = new ArrayList<>();
		try {
			// The "0 = 0" condition lets optional criteria always be added with " and " without a
			// separate case for an empty filter.
			String sqlStatement = "select INTERNALVALUEHISTORY_ID, " + COLUMNS + " from INTERNALVALUEHISTORY where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by INTERNALVALUEHISTORY_ID");
			// Variables are bound only when the criteria produced a where clause, so placeholders
			// and bound values both come from the same criteria.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the ID, so the row's fields are read from column 2 on.
				InternalValueHistory obj = new InternalValueHistory(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if ("id".equals(property)) {
			return "INTERNALVALUEHISTORY_ID";
		}
		// The unique item reference lives in a link column that the generic rule below would get
		// wrong (it would give UNIQUEITEM_ID); other plain properties are just uppercased, e.g.
		// "internalValue" becomes INTERNALVALUE.
		if ("uniqueItem.id".equals(property)) {
			return "UNIQUEITEM_LINK_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InternalValueHistory obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A missing row raises an SQLException with vendor code 1403 instead of leaving obj
			// unfilled.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// LOAD selects no ID column, so reading starts at column 1.
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, InternalValueHistory obj, int idx) throws SQLException {
		// A SQL NULL link reads as 0 through getLong, so after loading the unique item is never
		// null but may carry ID 0.
		obj.setUniqueItem(new UniqueItemNonPool(rs.getLong(idx++)));
		obj.setInternalValue(rs.getDouble(idx++));
		obj.setCalculationDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// The returned index is one past the last column read, e.g. starting at 2 reads columns 2
		// to 6 and returns 7.
		return idx;
	}

	private int bindRow(PreparedStatement stmt, InternalValueHistory obj, long sysUserID, int idx) throws SQLException {
		// Binds SQL NULL when no unique item is set rather than failing on a missing ID.
		stmt.setObject(idx++, obj.getUniqueItem() != null ? (Object) obj.getUniqueItem().getID() : null, Types.NUMERIC);
		stmt.setDouble(idx++, obj.getInternalValue());
		stmt.setDate(idx++, obj.getCalculationDate());
		// The stored user and timestamp are the caller's ID and the current time, not the values
		// held on obj.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, InternalValueHistory obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "INTERNALVALUEHISTORY");
		stmt.setLong(1, id);
		// Starting at 2 fills placeholders 2 to 6 after the ID at placeholder 1.
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, InternalValueHistory obj, long sysUserID) throws Exception {
		// Starting at 1 fills placeholders 1 to 5; the returned 6 is the placeholder of the where
		// clause's ID.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// When no row has this ID, nothing is updated and the same 1403 SQLException is raised.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** The newest history row matching the criteria, or null. */
	public InternalValueHistory getLastInternalValueHistory(SelectionCriteria sc) throws ServerArchipelException {
		// Loads every matching row; the last one has the highest ID because getCollection sorts
		// ascending, and an empty result gives null.
		ArrayList<InternalValueHistory> all = getCollection(sc);
		return all.isEmpty() ? null : all.get(all.size() - 1);
	}
}
