/*
 * Persists phase-out links in PHASEOUTCPL. Each row is keyed by the phased-out distribution point
 * line and holds an optional phase-in line and an optional product conversion. The constructor
 * sets the inherited SQL. bind and readDataIntoObject turn the two references into nullable
 * numeric IDs in TABLE_FIELDS order and back. existsPhaseOutCPL checks whether a key has a row.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.PhaseOutCPL;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductListPerDistributionPoint;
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
public class PDPhaseOutCPL extends PersistenceDelegate<PhaseOutCPL> {

	public PDPhaseOutCPL() {
		TABLE_FIELDS = "PHASEOUTPLDP_ID, PHASEINPLDP_ID, PRODUCTCONVERSION_ID, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from PHASEOUTCPL where PHASEOUTPLDP_ID = ?";
		CREATE = "insert into PHASEOUTCPL (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		STORE = "update PHASEOUTCPL set PHASEINPLDP_ID = ?, PRODUCTCONVERSION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PHASEOUTPLDP_ID = ?";
		REMOVE = "delete from PHASEOUTCPL where PHASEOUTPLDP_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PHASEOUTCPL where PHASEOUTPLDP_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, PhaseOutCPL obj, long sysUserID) throws Exception {
		// The key is the phased-out line's ID already set on obj; no ID is generated.
		long id = obj.getID();
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PhaseOutCPL obj, long sysUserID) throws Exception {
		// bind fills parameters 1 to 4 and returns 5 for the key in STORE's where clause.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			// Zero updated rows means no link for that key; this raises vendor code 1403.
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, PhaseOutCPL obj, long sysUserID, int idx) throws SQLException {
		// An absent reference is written as SQL NULL rather than 0, so readDataIntoObject can tell
		// it apart from a real ID.
		if (obj.getPhaseInPLDP() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getPhaseInPLDP().getID());
		}
		if (obj.getProductConversion() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getProductConversion().getID());
		}
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PhaseOutCPL obj) throws Exception {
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
	public int readDataIntoObject(ResultSet rs, PhaseOutCPL obj, int idx) throws SQLException {
		// getLong returns 0 for NULL, so wasNull, checked right after each read, decides between
		// null and a stub that holds only the ID.
		long phaseInPLDPID = rs.getLong(idx++);
		obj.setPhaseInPLDP(rs.wasNull() ? null : new ProductListPerDistributionPoint(phaseInPLDPID));
		long productConversionID = rs.getLong(idx++);
		obj.setProductConversion(rs.wasNull() ? null : new ProductConversion(productConversionID));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * True when the distribution point line is phased out into another one.
	 */
	public boolean existsPhaseOutCPL(long phaseOutPLDPID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Only the presence of a row matters, so a constant is selected instead of columns.
			stmt = con.prepareStatement("select 1 from PHASEOUTCPL where PHASEOUTPLDP_ID = ?");
			stmt.setLong(1, phaseOutPLDPID);
			rs = stmt.executeQuery();
			// Returns true when at least one row exists; finally still closes the result set and
			// statement after this return.
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the exception handler returns without throwing.
		return false;
	}
}
