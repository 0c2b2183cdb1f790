/*
 * Reads and writes CUSTOMERREISSUEPRICE rows as CustomerReissuePrice objects through the
 * PersistenceDelegate base, whose SQL texts the constructor sets. create and store both go through
 * bind, which writes the parent id, price, dates and creation data from the object and stamps the
 * caller and the current time. create puts the new id first, and store puts it last for the where
 * clause. loadInfo fills an object from its id, and getActualPrice picks the price of a parent
 * line in force on a date.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerReissuePrice;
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
public class PDCustomerReissuePrice extends PersistenceDelegate<CustomerReissuePrice> {

	public PDCustomerReissuePrice() {
		TABLE_FIELDS = "CUSTOMERREISSUEPRICE_ID, PRODUCTLISTPERCUSTOMER_ID, PRICE, STARTDATE, CREATIONUSER_ID, CREATIONTIMESTAMP, RATIFICATIONSTARTDATE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CUSTOMERREISSUEPRICE where CUSTOMERREISSUEPRICE_ID = ?";
		// Nine placeholders for the nine TABLE_FIELDS columns; bind supplies the eight that follow
		// the id.
		CREATE = "insert into CUSTOMERREISSUEPRICE (" + TABLE_FIELDS + ") values (" + getParams(9) + ")";
		STORE = "update CUSTOMERREISSUEPRICE set PRODUCTLISTPERCUSTOMER_ID = ?, PRICE = ?, STARTDATE = ?, CREATIONUSER_ID = ?, CREATIONTIMESTAMP = ?, RATIFICATIONSTARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERREISSUEPRICE_ID = ?";
		REMOVE = "delete from CUSTOMERREISSUEPRICE where CUSTOMERREISSUEPRICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERREISSUEPRICE where CUSTOMERREISSUEPRICE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerReissuePrice obj, long sysUserID) throws Exception {
		// obj receives the new id before the insert runs, so it keeps that id even if
		// executeUpdate fails.
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERREISSUEPRICE");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerReissuePrice obj, long sysUserID) throws Exception {
		// bind fills indexes 1 to 8 and returns 9, the id placeholder of STORE's where clause.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// Zero updated rows means the id is not in the table, and it is raised as an SQLException
		// with vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, CustomerReissuePrice obj, long sysUserID, int idx) throws SQLException {
		// The parent id fills PRODUCTLISTPERCUSTOMER_ID and is always bound as a number, never as
		// NULL.
		stmt.setLong(idx++, obj.getParentID());
		stmt.setDouble(idx++, obj.getPrice());
		stmt.setDate(idx++, obj.getStartDate());
		// Creation user and timestamp are bound from obj on store as well, so an update rewrites
		// them with whatever obj holds.
		stmt.setLong(idx++, obj.getCreationUserID());
		stmt.setTimestamp(idx++, obj.getCreationTimestamp());
		stmt.setDate(idx++, obj.getRatificationStartDate());
		// The last-writer columns take sysUserID and the current time, not the values held in obj.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerReissuePrice obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 of LOAD is the id, so reading starts at column 2.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CustomerReissuePrice obj, int idx) throws SQLException {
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
	public CustomerReissuePrice getActualPrice(long parentID, Date date) throws ServerArchipelException {
		// The mapper reads only id, price and start date, so the returned object has no parent id
		// or creation data set.
		return PricePDSupport.getActualPrice("CUSTOMERREISSUEPRICE", "PRICE, STARTDATE", "PRODUCTLISTPERCUSTOMER_ID", parentID, date, null, 0, rs -> {
			CustomerReissuePrice price = new CustomerReissuePrice(rs.getLong(1));
			price.setPrice(rs.getDouble(2));
			price.setStartDate(rs.getDate(3));
			return price;
		});
	}
}
