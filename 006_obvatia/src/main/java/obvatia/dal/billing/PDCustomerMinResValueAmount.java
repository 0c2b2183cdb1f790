/*
 * Persists CUSTOMERMINRESVALUEAMOUNT rows, each an amount with a start date linked to one
 * ProductListPerCustomer, for the generic persistence base class that runs the constructor's SQL
 * and calls loadInfo, create and store. Reading and binding both follow TABLE_FIELDS order, so the
 * column list, the SQL texts, readDataIntoObject and createOrStore must be changed together. The
 * object's price property carries the AMOUNT column.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.CustomerMinResValueAmount;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerMinResValueAmount extends PersistenceDelegate<CustomerMinResValueAmount> {

	public PDCustomerMinResValueAmount() {
		// The six columns fix CREATE's six placeholders; STORE sets the five other columns and
		// places the ID last.
		TABLE_FIELDS = "CUSTOMERMINRESVALUEAMOUNT_ID, PRODUCTLISTPERCUSTOMER_ID, AMOUNT, STARTDATE, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "CUSTOMERMINRESVALUEAMOUNT";
		TABLENAME_ID = "CUSTOMERMINRESVALUEAMOUNT_ID";
		LOAD = "select " + TABLE_FIELDS + " from CUSTOMERMINRESVALUEAMOUNT where CUSTOMERMINRESVALUEAMOUNT_ID = ?";
		CREATE = "insert into CUSTOMERMINRESVALUEAMOUNT (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		STORE = "update CUSTOMERMINRESVALUEAMOUNT set PRODUCTLISTPERCUSTOMER_ID = ?, AMOUNT = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERMINRESVALUEAMOUNT_ID = ?";
		REMOVE = "delete from CUSTOMERMINRESVALUEAMOUNT where CUSTOMERMINRESVALUEAMOUNT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERMINRESVALUEAMOUNT where CUSTOMERMINRESVALUEAMOUNT_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerMinResValueAmount po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// No row for the ID raises an SQLException with vendor code 1403.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CustomerMinResValueAmount po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, CustomerMinResValueAmount po, int idx) throws SQLException {
		// getLong gives 0 for a NULL link, so wasNull decides whether the object gets a null
		// reference or a stub holding only the ID.
		long productListPerCustomerID = rs.getLong(idx++);
		po.setProductListPerCustomer(rs.wasNull() ? null : new ProductListPerCustomer(productListPerCustomerID));
		// AMOUNT is read into the price property, and getDBColumnByProperty maps price back to
		// AMOUNT; a NULL amount reads as 0.0.
		po.setPrice(rs.getDouble(idx++));
		po.setStartDate(rs.getDate(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, CustomerMinResValueAmount po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// On create the next table ID is set on the object before the insert, and bound first
			// to match CREATE.
			id = getTableNextID(Transaction.getConnection(), "CUSTOMERMINRESVALUEAMOUNT");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		if (po.getProductListPerCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getProductListPerCustomer().getID());
		}
		stmt.setDouble(idx++, po.getPrice());
		stmt.setDate(idx++, po.getStartDate());
		// The user argument and the current time are stored, not the audit values held by the
		// object.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// Zero updated rows on store means the ID is gone, raised as code 1403; create returns the
		// new ID and store returns 0.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Property names map to columns, price to AMOUNT; the audit fields and unknown names give
		// null.
		switch (property) {
		case "productListPerCustomer":
			return "PRODUCTLISTPERCUSTOMER_ID";
		case "price":
			return "AMOUNT";
		case "startDate":
			return "STARTDATE";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, CustomerMinResValueAmount po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, CustomerMinResValueAmount po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}
}
