/*
 * Persists the loss and SR charge percentages of a customer product line in PLPCCHARGEPERCENTAGE,
 * one row keyed by PRODUCTLISTPERCUSTOMER_ID. The constructor sets the inherited SQL. create,
 * store and loadInfo share bind and readDataIntoObject, so parameters and columns follow
 * TABLE_FIELDS order.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.PLPCChargePercentage;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

@Repository
public class PDPLPCChargePercentage extends PersistenceDelegate<PLPCChargePercentage> {

	public PDPLPCChargePercentage() {
		TABLE_FIELDS = "PRODUCTLISTPERCUSTOMER_ID, LOSSCHARGEPERCENTAGE, SRCHARGEPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from PLPCCHARGEPERCENTAGE where PRODUCTLISTPERCUSTOMER_ID = ?";
		CREATE = "insert into PLPCCHARGEPERCENTAGE (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		STORE = "update PLPCCHARGEPERCENTAGE set LOSSCHARGEPERCENTAGE = ?, SRCHARGEPERCENTAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTLISTPERCUSTOMER_ID = ?";
		REMOVE = "delete from PLPCCHARGEPERCENTAGE where PRODUCTLISTPERCUSTOMER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PLPCCHARGEPERCENTAGE where PRODUCTLISTPERCUSTOMER_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, PLPCChargePercentage obj, long sysUserID) throws Exception {
		// The key is the product line's own ID taken from obj; no ID is generated here.
		long id = obj.getID();
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PLPCChargePercentage obj, long sysUserID) throws Exception {
		// bind fills parameters 1 to 4 and returns 5, the key's placeholder in STORE's where
		// clause.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// When no row is updated, this raises an SQLException with vendor code 1403, the same code
		// loadInfo raises for a missing row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the two percentages, the user and the current clock time from idx onward, and returns
	 * the next index. create starts at 2 to leave slot 1 for the key.
	 */
	private int bind(PreparedStatement stmt, PLPCChargePercentage obj, long sysUserID, int idx) throws SQLException {
		stmt.setDouble(idx++, obj.getLossChargePercentage());
		stmt.setDouble(idx++, obj.getSrChargePercentage());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PLPCChargePercentage obj) throws Exception {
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
	public int readDataIntoObject(ResultSet rs, PLPCChargePercentage obj, int idx) throws SQLException {
		obj.setLossChargePercentage(rs.getDouble(idx++));
		obj.setSrChargePercentage(rs.getDouble(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}
