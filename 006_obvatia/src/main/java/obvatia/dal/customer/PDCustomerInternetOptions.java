/*
 * Maps the single CUSTOMERINTERNETOPTIONS row of a customer, keyed by CUSTOMER_ID, to
 * CustomerInternetOptions objects for the PersistenceDelegate base. Most columns are web ordering
 * flags stored as "Y" or "N"; MAXORDERQTYWEB and AUTOAPPROVEWEBWORKORDER are integers. create
 * reuses the object's customer id as the key. The bind helper and readDataIntoObject must keep the
 * same column order as TABLE_FIELDS.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerInternetOptions extends PersistenceDelegate<CustomerInternetOptions> {

	/**
	 * Twelve columns: the key, nine data columns, the user and the timestamp; getParams(12) must
	 * match that count.
	 */
	public PDCustomerInternetOptions() {
		TABLE_FIELDS = "CUSTOMER_ID, ORDERSALESITEMS, ORDERGARMENTS, ORDERLINEN, MAINTAINSTOCKLEVELS, MAINTAINSTDDEL, GARMENTSUSEFUNCTIONS, MAXORDERQTYWEB, WORKORDERSUPAPPROVALREQ, AUTOAPPROVEWEBWORKORDER, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CUSTOMERINTERNETOPTIONS where CUSTOMER_ID = ?";
		CREATE = "insert into CUSTOMERINTERNETOPTIONS (" + TABLE_FIELDS + ") values (" + getParams(12) + ")";
		STORE = "update CUSTOMERINTERNETOPTIONS set ORDERSALESITEMS = ?, ORDERGARMENTS = ?, ORDERLINEN = ?, MAINTAINSTOCKLEVELS = ?, MAINTAINSTDDEL = ?, GARMENTSUSEFUNCTIONS = ?, MAXORDERQTYWEB = ?, WORKORDERSUPAPPROVALREQ = ?, AUTOAPPROVEWEBWORKORDER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?";
		REMOVE = "delete from CUSTOMERINTERNETOPTIONS where CUSTOMER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERINTERNETOPTIONS where CUSTOMER_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerInternetOptions obj, long sysUserID) throws Exception {
		// No id is generated; the customer id on the object is the key.
		long id = obj.getID();
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerInternetOptions obj, long sysUserID) throws Exception {
		// Parameters 1 to 11 are the data and audit columns; the returned 12 binds the customer id
		// in the where clause.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, CustomerInternetOptions obj, long sysUserID, int idx) throws SQLException {
		stmt.setString(idx++, obj.isOrderSalesItems() ? "Y" : "N");
		stmt.setString(idx++, obj.isOrderGarments() ? "Y" : "N");
		stmt.setString(idx++, obj.isOrderLinen() ? "Y" : "N");
		stmt.setString(idx++, obj.isMaintainStockLevels() ? "Y" : "N");
		stmt.setString(idx++, obj.isMaintainStdDeliv() ? "Y" : "N");
		stmt.setString(idx++, obj.isGarmentsUseFunctions() ? "Y" : "N");
		// The two integer columns sit between flags, at the same positions as in STORE and
		// TABLE_FIELDS; moving one shifts every later parameter.
		stmt.setInt(idx++, obj.getMaxOrderQtyWeb());
		stmt.setString(idx++, obj.isWorkOrderSupApprovalReq() ? "Y" : "N");
		stmt.setInt(idx++, obj.getAutoApproveWebWorkOrder());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerInternetOptions obj) throws Exception {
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
	public int readDataIntoObject(ResultSet rs, CustomerInternetOptions obj, int idx) throws SQLException {
		// Reading starts at column 2, after CUSTOMER_ID; a flag is true only for "Y", so NULL
		// reads as false.
		obj.setOrderSalesItems("Y".equals(rs.getString(idx++)));
		obj.setOrderGarments("Y".equals(rs.getString(idx++)));
		obj.setOrderLinen("Y".equals(rs.getString(idx++)));
		obj.setMaintainStockLevels("Y".equals(rs.getString(idx++)));
		obj.setMaintainStdDeliv("Y".equals(rs.getString(idx++)));
		obj.setGarmentsUseFunctions("Y".equals(rs.getString(idx++)));
		// getInt gives 0 for a NULL integer column, so a missing quantity and a stored 0 load the
		// same way.
		obj.setMaxOrderQtyWeb(rs.getInt(idx++));
		obj.setWorkOrderSupApprovalReq("Y".equals(rs.getString(idx++)));
		obj.setAutoApproveWebWorkOrder(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}
