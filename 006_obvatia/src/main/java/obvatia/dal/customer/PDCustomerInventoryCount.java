/*
 * Maps CUSTOMERINVENTORYCOUNT rows, each a product quantity counted at a customer on a date, to
 * CustomerInventoryCount objects through the PersistenceDelegate base, with ids drawn from
 * getTableNextID. Beyond single-row access it serves a counting workflow.
 * getLast6BagTagsDatesForCustomer finds recent bag tag delivery dates, and
 * getCustomerInventoryCountForDates loads the counts on the count date and on those dates.
 * saveCustomerInventoryCount replaces one date's counts by deleting them and creating each new
 * one. All queries run on the transaction's connection.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerInventoryCount;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerInventoryCount extends PersistenceDelegate<CustomerInventoryCount> {

	public PDCustomerInventoryCount() {
		// TABLE_FIELDS order is shared by create, readDataIntoObject and readRow, and by the
		// select in getCustomerInventoryCountForDates.
		TABLE_FIELDS = "CUSTOMERINVENTORYCOUNT_ID, CUSTOMER_ID, COUNTDATE, PRODUCT_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CUSTOMERINVENTORYCOUNT where CUSTOMERINVENTORYCOUNT_ID = ?";
		CREATE = "insert into CUSTOMERINVENTORYCOUNT (" + TABLE_FIELDS + ") values (" + getParams(7) + ")";
		STORE = "update CUSTOMERINVENTORYCOUNT set CUSTOMER_ID = ?, COUNTDATE = ?, PRODUCT_ID = ?, QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERINVENTORYCOUNT_ID = ?";
		REMOVE = "delete from CUSTOMERINVENTORYCOUNT where CUSTOMERINVENTORYCOUNT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERINVENTORYCOUNT where CUSTOMERINVENTORYCOUNT_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerInventoryCount obj, long sysUserID) throws Exception {
		// The id is generated and set on the object before binding.
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERINVENTORYCOUNT");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerInventoryCount obj, long sysUserID) throws Exception {
		// Parameters 1 to 6 are the data and audit columns; the returned 7 binds the id in the
		// where clause.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, CustomerInventoryCount obj, long sysUserID, int idx) throws SQLException {
		stmt.setLong(idx++, obj.getCustomerID());
		stmt.setDate(idx++, obj.getCountDate());
		// A count without a product stores NULL in PRODUCT_ID; readDataIntoObject turns it back
		// into a null product.
		if (obj.getProduct() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getProduct().getID());
		}
		stmt.setInt(idx++, obj.getQuantity());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerInventoryCount obj) throws Exception {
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
	public int readDataIntoObject(ResultSet rs, CustomerInventoryCount obj, int idx) throws SQLException {
		obj.setCustomerID(rs.getLong(idx++));
		obj.setCountDate(rs.getDate(idx++));
		long productID = rs.getLong(idx++);
		// wasNull is needed because getLong returns 0 for NULL.
		obj.setProduct(rs.wasNull() ? null : new Product(productID));
		obj.setQuantity(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is CUSTOMERINVENTORYCOUNT_ID.
	 */
	private CustomerInventoryCount readRow(ResultSet rs) throws SQLException {
		CustomerInventoryCount obj = new CustomerInventoryCount(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	/**
	 * The last six delivery dates before the count date on which bag tags were delivered to the
	 * customer, newest first.
	 */
	public List<Date> getLast6BagTagsDatesForCustomer(long customerID, Date countDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Date> result = new ArrayList<>();
		try {
			// distinct keeps one entry per delivery date even when several bag tags or packing
			// notes share it. Only strictly earlier dates match, so a delivery on the count date
			// itself is left out.
			stmt = con.prepareStatement("select distinct PN.DELIVERYDATE from BAGTAG BT join PACKINGNOTE PN on PN.PACKINGNOTE_ID = BT.PACKINGNOTE_ID "
					+ " join DELIVERYPOINT DP on DP.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID where DP.CUSTOMER_ID = ? and PN.DELIVERYDATE < ? "
					+ " order by PN.DELIVERYDATE desc");
			stmt.setLong(1, customerID);
			stmt.setDate(2, countDate);
			rs = stmt.executeQuery();
			// Collection stops after six dates; with fewer matching dates the list is shorter, and
			// it is empty when none match.
			while (rs.next() && result.size() < 6) {
				result.add(rs.getDate(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The inventory counts of the customer on the count date and on each of the dates.
	 */
	public List<CustomerInventoryCount> getCustomerInventoryCountForDates(List<Date> dates, long customerID, Date countDate) throws ServerArchipelException {
		// The count date goes first and repeated dates are dropped, so no date is queried twice;
		// for dates [d1, d2, d1] and count date d0 the loop queries d0, d1 and d2.
		List<Date> all = new ArrayList<>();
		all.add(countDate);
		for (Date date : dates) {
			if (!all.contains(date)) {
				all.add(date);
			}
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<CustomerInventoryCount> result = new ArrayList<>();
		try {
			// One statement is prepared and re-executed per date, so results come grouped by date
			// in that order, each group sorted by PRODUCT_ID.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from CUSTOMERINVENTORYCOUNT where CUSTOMER_ID = ? and COUNTDATE = ? order by PRODUCT_ID");
			for (Date date : all) {
				stmt.setLong(1, customerID);
				stmt.setDate(2, date);
				rs = stmt.executeQuery();
				while (rs.next()) {
					result.add(readRow(rs));
				}
				// Each date's result set is closed before the next execute; the finally block
				// covers the one left open if a read fails.
				DbUtils.close(rs);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Replaces the inventory counts of the customer on the count date by the given ones.
	 */
	public void saveCustomerInventoryCount(long customerID, Date countDate, List<CustomerInventoryCount> counts) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// All existing counts for the customer and date are deleted first, so an empty list
			// leaves none for that date.
			stmt = con.prepareStatement("delete from CUSTOMERINVENTORYCOUNT where CUSTOMER_ID = ? and COUNTDATE = ?");
			stmt.setLong(1, customerID);
			stmt.setDate(2, countDate);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		// Each count is stamped with the customer and date, then inserted one by one through the
		// inherited create.
		for (CustomerInventoryCount count : counts) {
			count.setCustomerID(customerID);
			count.setCountDate(countDate);
			create(count);
		}
	}
}
