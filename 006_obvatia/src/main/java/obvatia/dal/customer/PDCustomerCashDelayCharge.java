/*
 * Stores cash delay charges of customers in CUSTOMERCASHDELAYCHARGE, each a price with a start
 * date. Single rows go through create, store and loadInfo, which share bind and readDataIntoObject
 * in TABLE_FIELDS order. Lookups across rows go through PricePDSupport: loadAllByCustomerIds
 * groups the charges of many customers by customer id, and getActualPrice picks the charge in
 * force for one customer on a date.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerCashDelayCharge;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerCashDelayCharge extends PersistenceDelegate<CustomerCashDelayCharge> {

	public PDCustomerCashDelayCharge() {
		// There are six columns with the id first; getParams(6) and the five columns walked by
		// bind and readDataIntoObject must match them.
		TABLE_FIELDS = "CUSTOMERCASHDELAYCHARGE_ID, CUSTOMER_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CUSTOMERCASHDELAYCHARGE where CUSTOMERCASHDELAYCHARGE_ID = ?";
		CREATE = "insert into CUSTOMERCASHDELAYCHARGE (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		STORE = "update CUSTOMERCASHDELAYCHARGE set CUSTOMER_ID = ?, PRICE = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERCASHDELAYCHARGE_ID = ?";
		REMOVE = "delete from CUSTOMERCASHDELAYCHARGE where CUSTOMERCASHDELAYCHARGE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERCASHDELAYCHARGE where CUSTOMERCASHDELAYCHARGE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerCashDelayCharge obj, long sysUserID) throws Exception {
		// The id from getTableNextID is set on obj before the insert runs.
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERCASHDELAYCHARGE");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerCashDelayCharge obj, long sysUserID) throws Exception {
		// bind fills parameters 1 to 5 and returns 6, the id placeholder of the where clause. If
		// no row is updated, an SQLException with code 1403 is thrown.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, CustomerCashDelayCharge obj, long sysUserID, int idx) throws SQLException {
		stmt.setLong(idx++, obj.getCustomerID());
		stmt.setDouble(idx++, obj.getPrice());
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setLong(idx++, sysUserID);
		// Each write stamps the row with the given sysUserID and the current time, not with the
		// values held by obj.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerCashDelayCharge obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the id already held by obj, so reading starts at column 2.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CustomerCashDelayCharge obj, int idx) throws SQLException {
		obj.setCustomerID(rs.getLong(idx++));
		obj.setPrice(rs.getDouble(idx++));
		obj.setStartDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * The charge rows of each of the customers, newest first, by customer id.
	 */
	public static Map<Long, List<CustomerCashDelayCharge>> loadAllByCustomerIds(List<Long> customerIDs) throws ServerArchipelException {
		// This method is static, so it is called without the bean. The mapper reads four columns
		// in order: the id, the customer id, the price and the start date.
		return PricePDSupport.loadAllByParentIds("CUSTOMERCASHDELAYCHARGE", "PRICE, STARTDATE", "CUSTOMER_ID", customerIDs, rs -> {
			CustomerCashDelayCharge charge = new CustomerCashDelayCharge(rs.getLong(1));
			charge.setCustomerID(rs.getLong(2));
			charge.setPrice(rs.getDouble(3));
			charge.setStartDate(rs.getDate(4));
			return charge;
		});
	}

	/**
	 * The charge of the customer in force on the date.
	 */
	public CustomerCashDelayCharge getActualPrice(long customerID, Date date) throws ServerArchipelException {
		// Here CUSTOMER_ID is named in the column list, and the mapper reads columns 1 to 4 the
		// same way as in loadAllByCustomerIds, so each charge carries its customer id.
		return PricePDSupport.getActualPrice("CUSTOMERCASHDELAYCHARGE", "CUSTOMER_ID, PRICE, STARTDATE", "CUSTOMER_ID", customerID, date, null, 0, rs -> {
			CustomerCashDelayCharge charge = new CustomerCashDelayCharge(rs.getLong(1));
			charge.setCustomerID(rs.getLong(2));
			charge.setPrice(rs.getDouble(3));
			charge.setStartDate(rs.getDate(4));
			return charge;
		});
	}
}
