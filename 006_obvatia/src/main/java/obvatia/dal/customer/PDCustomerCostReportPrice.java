/*
 * Stores cost report prices in CUSTOMERCOSTREPORTPRICE. Each is a price with a start date,
 * creation data and a ratification start date, tied to a customer product line through
 * PRODUCTLISTPERCUSTOMER_ID, which the object keeps as its parent id. create, store and loadInfo
 * share bind and readDataIntoObject in TABLE_FIELDS order. getActualPrice finds the price in force
 * for a product line on a date through PricePDSupport.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerCostReportPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerCostReportPrice extends PersistenceDelegate<CustomerCostReportPrice> {

	public PDCustomerCostReportPrice() {
		// There are nine columns with the id first; getParams(9), bind and readDataIntoObject must
		// follow them.
		TABLE_FIELDS = "CUSTOMERCOSTREPORTPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, PRICE, STARTDATE, CREATIONUSER_ID, CREATIONTIMESTAMP, RATIFICATIONSTARTDATE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CUSTOMERCOSTREPORTPRICE where CUSTOMERCOSTREPORTPRICE_ID = ?";
		CREATE = "insert into CUSTOMERCOSTREPORTPRICE (" + TABLE_FIELDS + ") values (" + getParams(9) + ")";
		STORE = "update CUSTOMERCOSTREPORTPRICE set PRODUCTLISTPERCUSTOMER_ID = ?, PRICE = ?, STARTDATE = ?, CREATIONUSER_ID = ?, CREATIONTIMESTAMP = ?, RATIFICATIONSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERCOSTREPORTPRICE_ID = ?";
		REMOVE = "delete from CUSTOMERCOSTREPORTPRICE where CUSTOMERCOSTREPORTPRICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERCOSTREPORTPRICE where CUSTOMERCOSTREPORTPRICE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerCostReportPrice obj, long sysUserID) throws Exception {
		// The new id is taken and set on obj before the insert runs.
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERCOSTREPORTPRICE");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerCostReportPrice obj, long sysUserID) throws Exception {
		// bind fills parameters 1 to 8 and returns 9, the id placeholder of the where clause. If
		// no row is updated, an SQLException with code 1403 is thrown.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, CustomerCostReportPrice obj, long sysUserID, int idx) throws SQLException {
		// PRODUCTLISTPERCUSTOMER_ID is written from getParentID and read back with setParentID.
		stmt.setLong(idx++, obj.getParentID());
		stmt.setDouble(idx++, obj.getPrice());
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setLong(idx++, obj.getCreationUserID());
		// CREATIONUSER_ID and CREATIONTIMESTAMP are copied from obj on every write, while
		// SYSTEMUSER_ID and TIMESTAMP come from sysUserID and the current time.
		stmt.setTimestamp(idx++, obj.getCreationTimestamp());
		stmt.setDate(idx++, obj.getRatificationStartDate());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerCostReportPrice obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the id already held by obj, so reading starts at column 2; a missing row
			// raises an SQLException with code 1403.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CustomerCostReportPrice obj, int idx) throws SQLException {
		obj.setParentID(rs.getLong(idx++));
		obj.setPrice(rs.getDouble(idx++));
		obj.setStartDate(rs.getDate(idx++));
		obj.setCreationUserID(rs.getLong(idx++));
		obj.setCreationTimestamp(rs.getTimestamp(idx++));
		obj.setRatificationStartDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * The price of the customer product line in force on the date.
	 */
	public CustomerCostReportPrice getActualPrice(long parentID, Date date) throws ServerArchipelException {
		// The mapper reads the id at column 1 and PRICE and STARTDATE at columns 2 and 3. The
		// parent id, creation and ratification fields are not read, so the returned object carries
		// only these three values.
		return PricePDSupport.getActualPrice("CUSTOMERCOSTREPORTPRICE", "PRICE, STARTDATE", "PRODUCTLISTPERCUSTOMER_ID", parentID, date, null, 0, rs -> {
			CustomerCostReportPrice price = new CustomerCostReportPrice(rs.getLong(1));
			price.setPrice(rs.getDouble(2));
			price.setStartDate(rs.getDate(3));
			return price;
		});
	}
}
