/*
 * Maps CUSTOMERPREPCHARGE rows to CustomerPrepCharge objects and back on top of the
 * PersistenceDelegate base, whose SQL texts the constructor fills in. create and store share bind,
 * which writes the data columns in TABLE_FIELDS order and stamps the calling user and the current
 * time. create adds the new id in front of those columns, and store appends it for the where
 * clause. loadInfo and readDataIntoObject read the same columns back, turning a NULL emblem
 * template into 0. Two lookups read charges by customer: all of them for a list of customers, or
 * the one in force on a date.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerPrepCharge;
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
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerPrepCharge extends PersistenceDelegate<CustomerPrepCharge> {

	public PDCustomerPrepCharge() {
		TABLE_FIELDS = "CUSTOMERPREPCHARGE_ID, CUSTOMER_ID, EMBLEMTEMPLATE_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CUSTOMERPREPCHARGE where CUSTOMERPREPCHARGE_ID = ?";
		// The 7 passed to getParams matches the seven TABLE_FIELDS columns; adding a column means
		// changing this count, bind and readDataIntoObject together.
		CREATE = "insert into CUSTOMERPREPCHARGE (" + TABLE_FIELDS + ") values (" + getParams(7) + ")";
		STORE = "update CUSTOMERPREPCHARGE set CUSTOMER_ID = ?, EMBLEMTEMPLATE_ID = ?, PRICE = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERPREPCHARGE_ID = ?";
		REMOVE = "delete from CUSTOMERPREPCHARGE where CUSTOMERPREPCHARGE_ID = ?";
		// Locks the row with for update and reads the last-writer user and time, which bind
		// rewrites on every create and store.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERPREPCHARGE where CUSTOMERPREPCHARGE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerPrepCharge obj, long sysUserID) throws Exception {
		// The id comes from getTableNextID on the transaction's connection and is set on obj
		// before the insert runs, so obj holds the new id even if executeUpdate then fails.
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERPREPCHARGE");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		// bind starts at index 2, after the id, and fills indexes 2 to 7, matching the seven
		// CREATE placeholders.
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerPrepCharge obj, long sysUserID) throws Exception {
		// Here bind fills indexes 1 to 6 and returns 7, the placeholder for the id in STORE's
		// where clause.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// An update count of 0 means no row has this id, and it is raised as an SQLException with
		// vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, CustomerPrepCharge obj, long sysUserID, int idx) throws SQLException {
		stmt.setLong(idx++, obj.getCustomerID());
		// An id of 0 or below is written as NULL, so a charge without an emblem template stores
		// NULL, which getActualPrice matches through nvl(..., -999).
		if (obj.getEmblemTemplateID() > 0) {
			stmt.setLong(idx++, obj.getEmblemTemplateID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setDouble(idx++, obj.getPrice());
		stmt.setDate(idx++, obj.getStartDate());
		// SYSTEMUSER_ID and TIMESTAMP come from the sysUserID argument and the clock, not from
		// obj, and obj's own values are left unchanged.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerPrepCharge obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Reading starts at column 2 because column 1 of LOAD is the id, which obj already
			// holds.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CustomerPrepCharge obj, int idx) throws SQLException {
		obj.setCustomerID(rs.getLong(idx++));
		// getLong returns 0 for SQL NULL, so a charge stored without an emblem template reads back
		// with 0.
		obj.setEmblemTemplateID(rs.getLong(idx++));
		obj.setPrice(rs.getDouble(idx++));
		obj.setStartDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * The charge rows of each of the customers, newest first, by customer id.
	 */
	public Map<Long, List<CustomerPrepCharge>> loadAllByCustomerIds(List<Long> customerIDs) throws ServerArchipelException {
		// The mapper expects id, customer id, price and start date in columns 1 to 4. The emblem
		// template id is not read, so the charges built here have none set.
		return PricePDSupport.loadAllByParentIds("CUSTOMERPREPCHARGE", "PRICE, STARTDATE", "CUSTOMER_ID", customerIDs, rs -> {
			CustomerPrepCharge charge = new CustomerPrepCharge(rs.getLong(1));
			charge.setCustomerID(rs.getLong(2));
			charge.setPrice(rs.getDouble(3));
			charge.setStartDate(rs.getDate(4));
			return charge;
		});
	}

	/**
	 * The prep charge of the customer in force on the date for the emblem template; -999 asks
	 * for the charge of the customer itself (no emblem template).
	 */
	public CustomerPrepCharge getActualPrice(long customerID, Date date, long emblemTemplateID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select CUSTOMERPREPCHARGE_ID, PRICE, STARTDATE from CUSTOMERPREPCHARGE where CUSTOMER_ID = ? "
					+ " and nvl(EMBLEMTEMPLATE_ID, -999) = ? and STARTDATE <= ? order by STARTDATE desc");
			stmt.setLong(1, customerID);
			stmt.setLong(2, emblemTemplateID);
			stmt.setDate(3, date);
			rs = stmt.executeQuery();
			if (rs.next()) {
				CustomerPrepCharge charge = new CustomerPrepCharge(rs.getLong(1));
				charge.setCustomerID(customerID);
				// The emblem template id is copied from the argument, so a lookup with -999
				// returns a charge holding -999, where readDataIntoObject would give 0 for the
				// same row.
				charge.setEmblemTemplateID(emblemTemplateID);
				charge.setPrice(rs.getDouble(2));
				charge.setStartDate(rs.getDate(3));
				return charge;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached when no charge of this customer and emblem template starts on or before date.
		return null;
	}
}
