/*
 * Persists CreditCardChargeSchedule rows, each a type plus three day fields, and manages two link
 * tables that attach a schedule to an owner. CUSTOMERCCCHARGESCHEDULE is keyed by CUSTOMER_ID and
 * CONTRACTCOMPCCCHARGESCHEDULE by CONTRACT_ID. Each link table has a create method that inserts a
 * link, a store method that repoints the owner's existing row, and an exists method that tells
 * which of the two applies. getCreditCardChargeScheduleID looks up a stored schedule equal in all
 * four values, and getCustomerCCChargeSchedule reads the schedule linked to a customer.
 */
package obvatia.dal.contract;

import obvatia.bl.billing.CreditCardChargeSchedule;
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
public class PDCreditCardChargeSchedule extends PersistenceDelegate<CreditCardChargeSchedule> {

	public PDCreditCardChargeSchedule() {
		// bind writes the six columns after the id in this order, and STORE lists them the same
		// way with the id last.
		TABLE_FIELDS = "CREDITCARDCHARGESCHEDULE_ID, TYPE, DAYOFMONTH, DAYOFWEEK, DAYOFWEEKINMONTH, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CREDITCARDCHARGESCHEDULE where CREDITCARDCHARGESCHEDULE_ID = ?";
		CREATE = "insert into CREDITCARDCHARGESCHEDULE (" + TABLE_FIELDS + ") values (" + getParams(7) + ")";
		STORE = "update CREDITCARDCHARGESCHEDULE set TYPE = ?, DAYOFMONTH = ?, DAYOFWEEK = ?, DAYOFWEEKINMONTH = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CREDITCARDCHARGESCHEDULE_ID = ?";
		REMOVE = "delete from CREDITCARDCHARGESCHEDULE where CREDITCARDCHARGESCHEDULE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CREDITCARDCHARGESCHEDULE where CREDITCARDCHARGESCHEDULE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, CreditCardChargeSchedule obj, long sysUserID) throws Exception {
		// The new id goes on the object and into parameter 1, and bind fills parameters 2 to 7.
		long id = getTableNextID(Transaction.getConnection(), "CREDITCARDCHARGESCHEDULE");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CreditCardChargeSchedule obj, long sysUserID) throws Exception {
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// A zero row count means no row has this id, and it is reported as an SQLException with
		// vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Starting from 1, bind fills parameters 1 to 6 and returns 7, the place of the id in STORE's
	 * where clause.
	 */
	private int bind(PreparedStatement stmt, CreditCardChargeSchedule obj, long sysUserID, int idx) throws SQLException {
		// All four schedule values are bound with setInt, so these columns always receive a number
		// and never NULL.
		stmt.setInt(idx++, obj.getType());
		stmt.setInt(idx++, obj.getDayOfMonth());
		stmt.setInt(idx++, obj.getDayOfWeek());
		stmt.setInt(idx++, obj.getDayOfWeekInMonth());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CreditCardChargeSchedule obj) throws Exception {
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
	public int readDataIntoObject(ResultSet rs, CreditCardChargeSchedule obj, int idx) throws SQLException {
		// getInt returns 0 for SQL NULL, so a NULL day column loads as 0.
		obj.setType(rs.getInt(idx++));
		obj.setDayOfMonth(rs.getInt(idx++));
		obj.setDayOfWeek(rs.getInt(idx++));
		obj.setDayOfWeekInMonth(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is CREDITCARDCHARGESCHEDULE_ID.
	 */
	private CreditCardChargeSchedule readRow(ResultSet rs) throws SQLException {
		CreditCardChargeSchedule obj = new CreditCardChargeSchedule(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	/**
	 * Links the owner (CUSTOMER_ID) to the charge schedule.
	 */
	public void createCustomerCCChargeScheduleLink(long ownerID, long creditCardChargeScheduleID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// The insert runs with no check for an existing link. existsCustomerCCChargeSchedule
			// reports whether the customer already has a link row.
			stmt = con.prepareStatement("insert into CUSTOMERCCCHARGESCHEDULE (CUSTOMER_ID, CREDITCARDCHARGESCHEDULE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)");
			stmt.setLong(1, ownerID);
			stmt.setLong(2, creditCardChargeScheduleID);
			// The current user and the current time fill SYSTEMUSER_ID and TIMESTAMP, the same way
			// bind fills them.
			stmt.setLong(3, getSysUserID());
			stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Points the existing link of the owner (CUSTOMER_ID) to the charge schedule.
	 */
	public void storeCustomerCCChargeScheduleLink(long ownerID, long creditCardChargeScheduleID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Every link row of the customer is repointed. The row count is not checked, so a
			// customer without a link row is left without one.
			stmt = con.prepareStatement("update CUSTOMERCCCHARGESCHEDULE set CREDITCARDCHARGESCHEDULE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?");
			stmt.setLong(1, creditCardChargeScheduleID);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, ownerID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Links the owner (CONTRACT_ID) to the charge schedule.
	 */
	public void createContractComponentCCChargeSchLink(long ownerID, long creditCardChargeScheduleID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// This mirrors the customer link, but here the owner id is a CONTRACT_ID and the row
			// goes into CONTRACTCOMPCCCHARGESCHEDULE.
			stmt = con.prepareStatement("insert into CONTRACTCOMPCCCHARGESCHEDULE (CONTRACT_ID, CREDITCARDCHARGESCHEDULE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)");
			stmt.setLong(1, ownerID);
			stmt.setLong(2, creditCardChargeScheduleID);
			stmt.setLong(3, getSysUserID());
			stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Points the existing link of the owner (CONTRACT_ID) to the charge schedule.
	 */
	public void storeContractComponentCCChargeSchLink(long ownerID, long creditCardChargeScheduleID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// As with the customer link, the row count is not checked, so a contract without a
			// link row is left unchanged.
			stmt = con.prepareStatement("update CONTRACTCOMPCCCHARGESCHEDULE set CREDITCARDCHARGESCHEDULE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ?");
			stmt.setLong(1, creditCardChargeScheduleID);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, ownerID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public boolean existsCustomerCCChargeSchedule(long ownerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Only whether a row exists matters, so the method returns true as soon as there is a
			// first row.
			stmt = con.prepareStatement("select 1 from CUSTOMERCCCHARGESCHEDULE where CUSTOMER_ID = ?");
			stmt.setLong(1, ownerID);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	public boolean existsContractCCCChargeSchedule(long ownerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// This is the same existence test, run against the contract link table by CONTRACT_ID.
			stmt = con.prepareStatement("select 1 from CONTRACTCOMPCCCHARGESCHEDULE where CONTRACT_ID = ?");
			stmt.setLong(1, ownerID);
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * The id of a stored schedule with the same type and days, or -1 when there is none.
	 */
	public long getCreditCardChargeScheduleID(CreditCardChargeSchedule schedule) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// All four values must match exactly. If several stored schedules are equal, the query
			// has no order by, so which id comes first is not fixed.
			stmt = con.prepareStatement("select CREDITCARDCHARGESCHEDULE_ID from CREDITCARDCHARGESCHEDULE where TYPE = ? and DAYOFMONTH = ? and DAYOFWEEK = ? and DAYOFWEEKINMONTH = ?");
			stmt.setInt(1, schedule.getType());
			stmt.setInt(2, schedule.getDayOfMonth());
			stmt.setInt(3, schedule.getDayOfWeek());
			stmt.setInt(4, schedule.getDayOfWeekInMonth());
			rs = stmt.executeQuery();
			// Only the first match is returned. The method falls through to -1 when nothing
			// matches.
			if (rs.next()) {
				return rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	/**
	 * The charge schedule linked to the customer, or null.
	 */
	public CreditCardChargeSchedule getCustomerCCChargeSchedule(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The select list comes from getTableFields with the alias S. readRow reads it as the
			// id in column 1, followed by the TABLE_FIELDS columns.
			stmt = con.prepareStatement("select " + getTableFields("S") + " from CREDITCARDCHARGESCHEDULE S join CUSTOMERCCCHARGESCHEDULE L "
					+ " on L.CREDITCARDCHARGESCHEDULE_ID = S.CREDITCARDCHARGESCHEDULE_ID where L.CUSTOMER_ID = ?");
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			// If the customer has more than one link row, only the first joined row is read.
			if (rs.next()) {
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
