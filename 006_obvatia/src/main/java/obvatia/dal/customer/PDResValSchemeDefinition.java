/*
 * Maps rows of RESVALSCHEMEDEFINITION to ResValSchemeDefinition objects through the generic
 * persistence delegate, which runs the SQL texts set in the constructor and passes each prepared
 * statement to create, store or loadInfo. One private bind method fills the non-id columns for
 * both insert and update. readDataIntoObject reads them back in the same TABLE_FIELDS order, so
 * these must change together. loadAllForResidualValueScheme returns every definition of one scheme
 * sorted by range start, and the scheme delegate uses it to fill a scheme's definitions.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.ResValSchemeDefinition;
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
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDResValSchemeDefinition extends PersistenceDelegate<ResValSchemeDefinition> {

	public PDResValSchemeDefinition() {
		// The column order here fixes the parameter order of CREATE and the read order of
		// readDataIntoObject. STORE repeats the same columns without the id, which it binds last
		// in its where clause.
		TABLE_FIELDS = "RESVALSCHEMEDEFINITION_ID, RESIDUALVALUESCHEME_ID, DEFINITIONTYPE, RANGESTART, RANGEEND, FIXEDPERCENTAGE, STARTPERCENTAGE, ENDPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from RESVALSCHEMEDEFINITION where RESVALSCHEMEDEFINITION_ID = ?";
		CREATE = "insert into RESVALSCHEMEDEFINITION (" + TABLE_FIELDS + ") values (" + getParams(10) + ")";
		STORE = "update RESVALSCHEMEDEFINITION set RESIDUALVALUESCHEME_ID = ?, DEFINITIONTYPE = ?, RANGESTART = ?, RANGEEND = ?, FIXEDPERCENTAGE = ?, STARTPERCENTAGE = ?, ENDPERCENTAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RESVALSCHEMEDEFINITION_ID = ?";
		REMOVE = "delete from RESVALSCHEMEDEFINITION where RESVALSCHEMEDEFINITION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from RESVALSCHEMEDEFINITION where RESVALSCHEMEDEFINITION_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ResValSchemeDefinition obj, long sysUserID) throws Exception {
		// The new id is taken on the transaction's connection and set on the object before the
		// insert, so the caller's object carries it as well as the return value.
		long id = getTableNextID(Transaction.getConnection(), "RESVALSCHEMEDEFINITION");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		// The id takes parameter 1, so bind fills parameters 2 to 10 of the ten in CREATE.
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ResValSchemeDefinition obj, long sysUserID) throws Exception {
		// bind starts at 1, binds nine values and returns 10, the position of the id placeholder
		// in STORE's where clause.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// No updated row means no row has this id, and that is raised as an SQLException with
		// vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the nine non-id columns from idx onward and returns the next free index. The timestamp
	 * written is the current clock, not the one held by the object.
	 */
	private int bind(PreparedStatement stmt, ResValSchemeDefinition obj, long sysUserID, int idx) throws SQLException {
		// A definition without a scheme is written as SQL NULL in RESIDUALVALUESCHEME_ID.
		if (obj.getResidualValueScheme() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getResidualValueScheme().getID());
		}
		stmt.setInt(idx++, obj.getDefinitionType());
		stmt.setInt(idx++, obj.getRangeStart());
		stmt.setInt(idx++, obj.getRangeEnd());
		stmt.setDouble(idx++, obj.getFixedPercentage());
		stmt.setDouble(idx++, obj.getStartPercentage());
		stmt.setDouble(idx++, obj.getEndPercentage());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ResValSchemeDefinition obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the id already on the object, so reading starts at column 2.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ResValSchemeDefinition obj, int idx) throws SQLException {
		// getLong yields 0 for NULL, so wasNull is what tells a missing scheme apart. A present
		// scheme becomes a ResidualValueScheme built from its id alone.
		long residualValueSchemeID = rs.getLong(idx++);
		obj.setResidualValueScheme(rs.wasNull() ? null : new ResidualValueScheme(residualValueSchemeID));
		obj.setDefinitionType(rs.getInt(idx++));
		obj.setRangeStart(rs.getInt(idx++));
		obj.setRangeEnd(rs.getInt(idx++));
		obj.setFixedPercentage(rs.getDouble(idx++));
		obj.setStartPercentage(rs.getDouble(idx++));
		obj.setEndPercentage(rs.getDouble(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is RESVALSCHEMEDEFINITION_ID.
	 */
	private ResValSchemeDefinition readRow(ResultSet rs) throws SQLException {
		ResValSchemeDefinition obj = new ResValSchemeDefinition(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	/**
	 * Removes all definitions of the residual value scheme.
	 */
	public void deleteAllForResidualValueScheme(ResidualValueScheme scheme) throws ServerArchipelException {
		removeRecords("RESVALSCHEMEDEFINITION", "RESIDUALVALUESCHEME_ID", scheme.getID());
	}

	/**
	 * The definitions of the residual value scheme, in range order.
	 */
	List<ResValSchemeDefinition> loadAllForResidualValueScheme(long schemeID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ResValSchemeDefinition> result = new ArrayList<>();
		try {
			// Ordering by RANGESTART gives the definitions in range order, and a scheme with none
			// yields an empty list.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from RESVALSCHEMEDEFINITION where RESIDUALVALUESCHEME_ID = ? order by RANGESTART");
			stmt.setLong(1, schemeID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(readRow(rs));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
