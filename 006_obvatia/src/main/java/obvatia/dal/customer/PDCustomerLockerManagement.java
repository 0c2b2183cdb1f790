/*
 * Maps the single CUSTOMERLOCKERMANAGEMENT row of a customer, keyed by CUSTOMER_ID, to
 * CustomerLockerManagement objects for the PersistenceDelegate base. USELOCKEROBLIGATED is a
 * "Y"/"N" flag, while the rent, fixed number bank and service columns are stored as the strings
 * the object holds. create takes the key from the object. loadIfExists returns null instead of
 * failing when the customer has no row.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerLockerManagement;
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
public class PDCustomerLockerManagement extends PersistenceDelegate<CustomerLockerManagement> {

	public PDCustomerLockerManagement() {
		// Seven columns; getParams(7) and the STORE order must match TABLE_FIELDS.
		TABLE_FIELDS = "CUSTOMER_ID, USELOCKEROBLIGATED, CHARGERENT, FIXEDNUMBERBANK, CHARGESERVICE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CUSTOMERLOCKERMANAGEMENT where CUSTOMER_ID = ?";
		CREATE = "insert into CUSTOMERLOCKERMANAGEMENT (" + TABLE_FIELDS + ") values (" + getParams(7) + ")";
		STORE = "update CUSTOMERLOCKERMANAGEMENT set USELOCKEROBLIGATED = ?, CHARGERENT = ?, FIXEDNUMBERBANK = ?, CHARGESERVICE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?";
		REMOVE = "delete from CUSTOMERLOCKERMANAGEMENT where CUSTOMER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERLOCKERMANAGEMENT where CUSTOMER_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerLockerManagement obj, long sysUserID) throws Exception {
		// The key is the customer id already on the object; no id is generated.
		long id = obj.getID();
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerLockerManagement obj, long sysUserID) throws Exception {
		// bind fills parameters 1 to 6 and returns 7 for the CUSTOMER_ID of the where clause.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, CustomerLockerManagement obj, long sysUserID, int idx) throws SQLException {
		stmt.setString(idx++, obj.isUseLockerObligated() ? "Y" : "N");
		// These three strings are passed through unchanged, so a null value is written as SQL
		// NULL.
		stmt.setString(idx++, obj.getChargeRent());
		stmt.setString(idx++, obj.getFixedNumberBank());
		stmt.setString(idx++, obj.getChargeService());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerLockerManagement obj) throws Exception {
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
	public int readDataIntoObject(ResultSet rs, CustomerLockerManagement obj, int idx) throws SQLException {
		obj.setUseLockerObligated("Y".equals(rs.getString(idx++)));
		obj.setChargeRent(rs.getString(idx++));
		obj.setFixedNumberBank(rs.getString(idx++));
		obj.setChargeService(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is CUSTOMER_ID.
	 */
	private CustomerLockerManagement readRow(ResultSet rs) throws SQLException {
		CustomerLockerManagement obj = new CustomerLockerManagement(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	/**
	 * The locker management settings of the customer, or null when it has none.
	 */
	public CustomerLockerManagement loadIfExists(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Selects the same columns as LOAD, but a missing row ends in null rather than an
			// exception.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from CUSTOMERLOCKERMANAGEMENT where CUSTOMER_ID = ?");
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Returning from inside try still runs the finally block, which closes the result
				// set and the statement.
				return readRow(rs);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
}
