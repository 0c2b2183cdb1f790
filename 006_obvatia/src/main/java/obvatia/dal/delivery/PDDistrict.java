/*
 * Persists districts, each a code with the acting user and change time, to the DISTRICT table
 * through the base delegate's CREATE, STORE, LOAD and REMOVE templates. Listing, loading,
 * inserting and updating all go through readRow and bindRow, so their column order must match
 * COLUMNS and STORE.
 */
package obvatia.dal.delivery;

import obvatia.bl.delivery.District;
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

@Repository
public class PDDistrict extends PersistenceDelegate<District> {

	private static final String COLUMNS = "CODE, SYSTEMUSER_ID, TIMESTAMP";

	public PDDistrict() {
		// Four placeholders: DISTRICT_ID then the three columns.
		CREATE = "insert into DISTRICT (DISTRICT_ID, " + COLUMNS + ") values (" + getParams(4) + ")";
		STORE = "update DISTRICT set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DISTRICT_ID = ?";
		LOAD = "select " + COLUMNS + " from DISTRICT where DISTRICT_ID = ?";
		REMOVE = "delete from DISTRICT where DISTRICT_ID = ?";
	}

	@Override
	public ArrayList<District> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<District> list = new ArrayList<>();
		try {
			String sqlStatement = "select DISTRICT_ID, " + COLUMNS + " from DISTRICT where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			// Sorting by DISTRICT_ID keeps the list order stable between calls.
			stmt = con.prepareStatement(sqlStatement + " order by DISTRICT_ID");
			if (sqlWhere != null) {
				// Values are bound only when a criteria fragment was appended.
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				District obj = new District(rs.getLong(1));
				// Index 2 skips the id in column 1.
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
		// Any other plain property is upper-cased, for example code to CODE.
		if ("id".equals(property)) {
			return "DISTRICT_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, District obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// No row for the id is raised as an SQLException instead of leaving obj unfilled.
				throw new SQLException("", "", 1403);
			}
			// LOAD has no id column, so reading starts at 1.
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, District obj, int idx) throws SQLException {
		obj.setCode(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	private int bindRow(PreparedStatement stmt, District obj, long sysUserID, int idx) throws SQLException {
		stmt.setString(idx++, obj.getCode());
		stmt.setLong(idx++, sysUserID);
		// Each write stamps the current time, not obj's timestamp.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, District obj, long sysUserID) throws Exception {
		// The new id is fetched before the insert, bound first, then returned.
		long id = getTableNextID(Transaction.getConnection(), "DISTRICT");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, District obj, long sysUserID) throws Exception {
		int idx = bindRow(stmt, obj, sysUserID, 1);
		// bindRow returns 4, the position of the id in STORE's where clause.
		stmt.setLong(idx, obj.getID());
		// Zero updated rows means no district has that id, and this is raised as an SQLException.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}
}
