/*
 * Persists the rows that name, per market segment and product group, a residual value scheme and
 * whether it is the default. The constructor builds the SQL for the inherited create, load, store
 * and remove flow. create and store bind through one helper, and readDataIntoObject reads the same
 * columns back, so all three must follow the order of TABLE_FIELDS. getDefaultResidualValueScheme
 * runs its own query and builds its result through readRow.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.DefResidualValueScheme;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

@Repository
public class PDDefResidualValueScheme extends PersistenceDelegate<DefResidualValueScheme> {

	public PDDefResidualValueScheme() {
		TABLE_FIELDS = "DEFRESIDUALVALUESCHEME_ID, MARKETSEGMENT_ID, PRODUCTGROUP_ID, RESIDUALVALUESCHEME_ID, USEASDEFAULT, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from DEFRESIDUALVALUESCHEME where DEFRESIDUALVALUESCHEME_ID = ?";
		CREATE = "insert into DEFRESIDUALVALUESCHEME (" + TABLE_FIELDS + ") values (" + getParams(7) + ")";
		STORE = "update DEFRESIDUALVALUESCHEME set MARKETSEGMENT_ID = ?, PRODUCTGROUP_ID = ?, RESIDUALVALUESCHEME_ID = ?, USEASDEFAULT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DEFRESIDUALVALUESCHEME_ID = ?";
		REMOVE = "delete from DEFRESIDUALVALUESCHEME where DEFRESIDUALVALUESCHEME_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from DEFRESIDUALVALUESCHEME where DEFRESIDUALVALUESCHEME_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, DefResidualValueScheme obj, long sysUserID) throws Exception {
		// The new id comes from getTableNextID and is set on obj before the insert, so the
		// returned id and obj agree.
		long id = getTableNextID(Transaction.getConnection(), "DEFRESIDUALVALUESCHEME");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, DefResidualValueScheme obj, long sysUserID) throws Exception {
		// In STORE the id is the where parameter, so bind fills parameters 1 to 6 and returns 7
		// for it.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, DefResidualValueScheme obj, long sysUserID, int idx) throws SQLException {
		stmt.setLong(idx++, obj.getMarketSegmentID());
		stmt.setLong(idx++, obj.getProductGroupID());
		// A missing scheme is written as SQL NULL of type NUMERIC instead of an id;
		// readDataIntoObject turns it back into null.
		if (obj.getResidualValueScheme() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getResidualValueScheme().getID());
		}
		// Booleans are kept as 'Y' or 'N'; on reading, anything other than 'Y', including NULL,
		// becomes false.
		stmt.setString(idx++, obj.isUseAsDefault() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DefResidualValueScheme obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, DefResidualValueScheme obj, int idx) throws SQLException {
		obj.setMarketSegmentID(rs.getLong(idx++));
		obj.setProductGroupID(rs.getLong(idx++));
		// getLong returns 0 for a NULL column, so wasNull is what tells a missing scheme from id
		// 0; the ResidualValueScheme built here carries only its id.
		long residualValueSchemeID = rs.getLong(idx++);
		obj.setResidualValueScheme(rs.wasNull() ? null : new ResidualValueScheme(residualValueSchemeID));
		obj.setUseAsDefault("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is DEFRESIDUALVALUESCHEME_ID.
	 */
	private DefResidualValueScheme readRow(ResultSet rs) throws SQLException {
		DefResidualValueScheme obj = new DefResidualValueScheme(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	/**
	 * The default residual value scheme for the market segment and product group, or null.
	 */
	public DefResidualValueScheme getDefaultResidualValueScheme(long marketSegmentID, long productGroupID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// There is no order by, so when several rows for the pair are flagged 'Y', only the
			// first one the database returns is used.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from DEFRESIDUALVALUESCHEME where MARKETSEGMENT_ID = ? and PRODUCTGROUP_ID = ? and USEASDEFAULT = 'Y'");
			stmt.setLong(1, marketSegmentID);
			stmt.setLong(2, productGroupID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return readRow(rs);
			}
		} catch (Exception e) {
			// Any failure goes to ExceptionHandlerServer.handle, and the statement and result set
			// are closed in finally either way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
}
