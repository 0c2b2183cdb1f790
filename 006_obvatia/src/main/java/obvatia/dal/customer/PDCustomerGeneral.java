/*
 * Maps the single CUSTOMERGENERAL row of a customer, keyed by CUSTOMER_ID, to CustomerGeneral
 * objects for the PersistenceDelegate base. The row holds two yes/no flags for non-garment items,
 * stored as "Y" or "N" text. Unlike delegates that draw ids from getTableNextID, create reuses the
 * id the object already carries as the customer id. The bulk update method sets both flags to one
 * value without loading the row first.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerGeneral;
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
public class PDCustomerGeneral extends PersistenceDelegate<CustomerGeneral> {

	public PDCustomerGeneral() {
		TABLE_FIELDS = "CUSTOMER_ID, NONGARMENTCHARGELOSSCHARGE, NONGARMENTCHARGERESIDUALVALUE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CUSTOMERGENERAL where CUSTOMER_ID = ?";
		CREATE = "insert into CUSTOMERGENERAL (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		STORE = "update CUSTOMERGENERAL set NONGARMENTCHARGELOSSCHARGE = ?, NONGARMENTCHARGERESIDUALVALUE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?";
		REMOVE = "delete from CUSTOMERGENERAL where CUSTOMER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERGENERAL where CUSTOMER_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerGeneral obj, long sysUserID) throws Exception {
		// The key is the customer id already on the object; no new id is drawn.
		long id = obj.getID();
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerGeneral obj, long sysUserID) throws Exception {
		// bind fills parameters 1 to 4 and returns 5, the CUSTOMER_ID of the where clause.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, CustomerGeneral obj, long sysUserID, int idx) throws SQLException {
		// Flags are written as "Y" or "N"; readDataIntoObject treats anything but "Y", including
		// NULL, as false.
		stmt.setString(idx++, obj.isNonGarmentChargeLossCharge() ? "Y" : "N");
		stmt.setString(idx++, obj.isNonGarmentChargeResidualValue() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerGeneral obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is CUSTOMER_ID, already on the object, so reading starts at 2.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CustomerGeneral obj, int idx) throws SQLException {
		obj.setNonGarmentChargeLossCharge("Y".equals(rs.getString(idx++)));
		obj.setNonGarmentChargeResidualValue("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Turns loss charge and residual value charging of the customer's non-garment items on or off (bill assure).
	 */
	public void updateChargeNonGarmentLossAndResidualValueForBillAssure(boolean enable, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Both flag columns receive the same value. When the customer has no CUSTOMERGENERAL
			// row, no row is updated, and the unchecked update count raises no error here.
			stmt = con.prepareStatement("update CUSTOMERGENERAL set NONGARMENTCHARGELOSSCHARGE = ?, NONGARMENTCHARGERESIDUALVALUE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?");
			stmt.setString(1, enable ? "Y" : "N");
			stmt.setString(2, enable ? "Y" : "N");
			stmt.setLong(3, getSysUserID());
			stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(5, customerID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
