/*
 * Maps CUSTOMERRENTDISCOUNT rows to CustomerRentDiscount objects for the PersistenceDelegate base,
 * with the SQL texts set in the constructor. bind writes the columns after the id in TABLE_FIELDS
 * order for both create and store. create puts the new id first, and store puts it last for the
 * where clause. The product line is written as its id or NULL and read back as a
 * ProductListPerCustomer built from that id, or null. copyCustomerRentDiscount duplicates the
 * discount rows of one product line under another.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerRentDiscount;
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
public class PDCustomerRentDiscount extends PersistenceDelegate<CustomerRentDiscount> {

	public PDCustomerRentDiscount() {
		TABLE_FIELDS = "CUSTOMERRENTDISCOUNT_ID, PRODUCTLISTPERCUSTOMER_ID, TYPEOFRENT, DISCOUNT, STARTDATE, CREATIONUSER_ID, CREATIONTIMESTAMP, RATIFICATIONSTARTDATE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CUSTOMERRENTDISCOUNT where CUSTOMERRENTDISCOUNT_ID = ?";
		// Ten placeholders for the ten columns; bind supplies the nine after the id.
		CREATE = "insert into CUSTOMERRENTDISCOUNT (" + TABLE_FIELDS + ") values (" + getParams(10) + ")";
		STORE = "update CUSTOMERRENTDISCOUNT set PRODUCTLISTPERCUSTOMER_ID = ?, TYPEOFRENT = ?, DISCOUNT = ?, STARTDATE = ?, CREATIONUSER_ID = ?, CREATIONTIMESTAMP = ?, RATIFICATIONSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERRENTDISCOUNT_ID = ?";
		REMOVE = "delete from CUSTOMERRENTDISCOUNT where CUSTOMERRENTDISCOUNT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERRENTDISCOUNT where CUSTOMERRENTDISCOUNT_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerRentDiscount obj, long sysUserID) throws Exception {
		// obj receives the new id before the insert, so it holds that id even if executeUpdate
		// fails.
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERRENTDISCOUNT");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerRentDiscount obj, long sysUserID) throws Exception {
		// bind fills indexes 1 to 9 and returns 10, the placeholder for the id in STORE's where
		// clause.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// No updated row means the id does not exist, and it is raised as an SQLException with
		// vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, CustomerRentDiscount obj, long sysUserID, int idx) throws SQLException {
		// A missing product line is written as NULL, which keeps getID from being called on null.
		if (obj.getProductListPerCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getProductListPerCustomer().getID());
		}
		// Type of rent is bound as a byte and read back with getByte, so its values must fit in
		// -128 to 127.
		stmt.setByte(idx++, obj.getTypeOfRent());
		stmt.setDouble(idx++, obj.getDiscount());
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setLong(idx++, obj.getCreationUserID());
		stmt.setTimestamp(idx++, obj.getCreationTimestamp());
		stmt.setDate(idx++, obj.getRatificationStartDate());
		// The last-writer columns take the sysUserID argument and the current time, not obj's
		// values.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerRentDiscount obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Reading skips column 1 of LOAD, the id, and starts at column 2.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CustomerRentDiscount obj, int idx) throws SQLException {
		long productListPerCustomerID = rs.getLong(idx++);
		// wasNull refers to the column read just before it, so this pair must stay together. A
		// NULL column yields null, not a reference with id 0.
		obj.setProductListPerCustomer(rs.wasNull() ? null : new ProductListPerCustomer(productListPerCustomerID));
		obj.setTypeOfRent(rs.getByte(idx++));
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
	 * Copies all rent discounts of one customer product line to another.
	 */
	public void copyCustomerRentDiscount(long fromPlpcID, long toPlpcID) throws ServerArchipelException {
		// Only discount, start date and type of rent are named as columns to carry over, so
		// creation, ratification and last-writer columns are not in the list.
		PricePDSupport.copyRows("CUSTOMERRENTDISCOUNT", "PRODUCTLISTPERCUSTOMER_ID", "DISCOUNT, STARTDATE, TYPEOFRENT", fromPlpcID, toPlpcID);
	}
}
