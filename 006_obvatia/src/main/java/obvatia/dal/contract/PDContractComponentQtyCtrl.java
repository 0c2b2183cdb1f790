/*
 * Maps the quantity control settings of one contract to and from its CONTRACTCOMPONENTQTYCTRL row,
 * keyed by CONTRACT_ID. create and store share bind, and loadInfo and the lookup method read
 * through readDataIntoObject in the same column order. Unlike loadInfo, which raises an error for
 * a missing row, the lookup returns an object from the two-argument constructor when no row
 * exists.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractComponentQtyCtrl;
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

import org.springframework.stereotype.Repository;

@Repository
public class PDContractComponentQtyCtrl extends PersistenceDelegate<ContractComponentQtyCtrl> {

	public PDContractComponentQtyCtrl() {
		// Five columns with the key first. getParams(5) and the read start at column 2 rely on
		// this.
		TABLE_FIELDS = "CONTRACT_ID, WEARERQTYCONTROL, CPLQTYCONTROL, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CONTRACTCOMPONENTQTYCTRL where CONTRACT_ID = ?";
		CREATE = "insert into CONTRACTCOMPONENTQTYCTRL (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		STORE = "update CONTRACTCOMPONENTQTYCTRL set WEARERQTYCONTROL = ?, CPLQTYCONTROL = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ?";
		REMOVE = "delete from CONTRACTCOMPONENTQTYCTRL where CONTRACT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTCOMPONENTQTYCTRL where CONTRACT_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ContractComponentQtyCtrl obj, long sysUserID) throws Exception {
		// No ID is generated; the contract ID on the object is the key.
		long id = obj.getID();
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContractComponentQtyCtrl obj, long sysUserID) throws Exception {
		// bind fills slots 1 to 4 and returns 5, the key's slot at the end of STORE.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			// Zero updated rows raises an SQLException with vendor code 1403.
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, ContractComponentQtyCtrl obj, long sysUserID, int idx) throws SQLException {
		// Both flags are written as Y or N, followed by the audit user and the current time.
		stmt.setString(idx++, obj.isWearerQtyControl() ? "Y" : "N");
		stmt.setString(idx++, obj.isCplQtyControl() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractComponentQtyCtrl obj) throws Exception {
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
	public int readDataIntoObject(ResultSet rs, ContractComponentQtyCtrl obj, int idx) throws SQLException {
		// A flag reads as true only for exactly Y.
		obj.setWearerQtyControl("Y".equals(rs.getString(idx++)));
		obj.setCplQtyControl("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is CONTRACT_ID.
	 */
	private ContractComponentQtyCtrl readRow(ResultSet rs) throws SQLException {
		// The key comes from column 1 here, because this path has no object yet.
		ContractComponentQtyCtrl obj = new ContractComponentQtyCtrl(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	/**
	 * The quantity control component of the contract; one with the default values when it has none.
	 */
	public ContractComponentQtyCtrl getContractComponentQtyControl(long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Same text as LOAD; keep the two in step.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from CONTRACTCOMPONENTQTYCTRL where CONTRACT_ID = ?");
			stmt.setLong(1, contractID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// The finally block still closes the result set and statement on this early
				// return.
				return readRow(rs);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// This is reached when no row matches, built with the contract ID and true.
		return new ContractComponentQtyCtrl(contractID, true);
	}
}
