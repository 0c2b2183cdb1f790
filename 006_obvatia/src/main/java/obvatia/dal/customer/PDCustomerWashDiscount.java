/*
 * Maps customer wash discounts to and from CUSTOMERWASHDISCOUNT for the generic
 * PersistenceDelegate machinery. The constructor sets the SQL, create and store bind values
 * through the shared bind, and loadInfo reads a row back through readDataIntoObject. The column
 * order in TABLE_FIELDS, STORE, bind and readDataIntoObject must match. Discounts can also be
 * copied in bulk from one customer product line to another.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerWashDiscount;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerWashDiscount extends PersistenceDelegate<CustomerWashDiscount> {

	public PDCustomerWashDiscount() {
		TABLE_FIELDS = "CUSTOMERWASHDISCOUNT_ID, PRODUCTLISTPERCUSTOMER_ID, DISCOUNT, STARTDATE, CREATIONUSER_ID, CREATIONTIMESTAMP, RATIFICATIONSTARTDATE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CUSTOMERWASHDISCOUNT where CUSTOMERWASHDISCOUNT_ID = ?";
		// Nine placeholders, one per column of TABLE_FIELDS.
		CREATE = "insert into CUSTOMERWASHDISCOUNT (" + TABLE_FIELDS + ") values (" + getParams(9) + ")";
		STORE = "update CUSTOMERWASHDISCOUNT set PRODUCTLISTPERCUSTOMER_ID = ?, DISCOUNT = ?, STARTDATE = ?, CREATIONUSER_ID = ?, CREATIONTIMESTAMP = ?, RATIFICATIONSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERWASHDISCOUNT_ID = ?";
		REMOVE = "delete from CUSTOMERWASHDISCOUNT where CUSTOMERWASHDISCOUNT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERWASHDISCOUNT where CUSTOMERWASHDISCOUNT_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerWashDiscount obj, long sysUserID) throws Exception {
		// The ID takes placeholder 1, and bind fills 2 to 9.
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERWASHDISCOUNT");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerWashDiscount obj, long sysUserID) throws Exception {
		// bind fills 1 to 8 and returns 9, the where-clause ID placeholder, and an update that
		// touches no row raises an SQLException.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Writes the eight non-ID columns from idx and returns the next index; a null product line
	 * becomes SQL NULL, and the audit columns get sysUserID and the current time rather than the
	 * object's fields.
	 */
	private int bind(PreparedStatement stmt, CustomerWashDiscount obj, long sysUserID, int idx) throws SQLException {
		if (obj.getProductListPerCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getProductListPerCustomer().getID());
		}
		stmt.setDouble(idx++, obj.getDiscount());
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setLong(idx++, obj.getCreationUserID());
		stmt.setTimestamp(idx++, obj.getCreationTimestamp());
		stmt.setDate(idx++, obj.getRatificationStartDate());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerWashDiscount obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 of LOAD is the ID, so reading starts at 2.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CustomerWashDiscount obj, int idx) throws SQLException {
		long productListPerCustomerID = rs.getLong(idx++);
		// wasNull turns a NULL link into a null reference instead of a ProductListPerCustomer with
		// ID 0.
		obj.setProductListPerCustomer(rs.wasNull() ? null : new ProductListPerCustomer(productListPerCustomerID));
		obj.setDiscount(rs.getDouble(idx++));
		obj.setStartDate(rs.getDate(idx++));
		obj.setCreationUserID(rs.getLong(idx++));
		obj.setCreationTimestamp(rs.getTimestamp(idx++));
		obj.setRatificationStartDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Copies all wash discounts of one customer product line to another.
	 */
	public void copyCustomerWashDiscount(long fromPlpcID, long toPlpcID) throws ServerArchipelException {
		// Only DISCOUNT and STARTDATE are named as value columns to copy, besides the product line
		// key.
		PricePDSupport.copyRows("CUSTOMERWASHDISCOUNT", "PRODUCTLISTPERCUSTOMER_ID", "DISCOUNT, STARTDATE", fromPlpcID, toPlpcID);
	}
}
