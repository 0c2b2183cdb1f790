/*
 * Persists ContractsPerCustomer rows. Each row ties a customer to a contract code, a span from
 * DATEACTIVE to DATEINACTIVE, an optional sales employee and a purchase order number. create,
 * store and the readers share one column order through bind and readDataIntoObject. The query
 * methods find the contract running on a given date. updateLost rewrites every running contract of
 * a customer with lost data, with or without a new inactive date, and one method updates the
 * CONTRACT table instead of this one.
 */
package obvatia.dal.contract;

import obvatia.dal.billing.BillingSql;
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractsPerCustomer extends PersistenceDelegate<ContractsPerCustomer> {

	public PDContractsPerCustomer() {
		// There are nine columns. bind writes the eight after the id in this order, and STORE
		// lists them the same way with the id last.
		TABLE_FIELDS = "CONTRACTSPERCUSTOMER_ID, CUSTOMER_ID, CODE, DATEACTIVE, DATEINACTIVE, SALESEMPLOYEE_ID, PURCHASEORDER, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CONTRACTSPERCUSTOMER where CONTRACTSPERCUSTOMER_ID = ?";
		CREATE = "insert into CONTRACTSPERCUSTOMER (" + TABLE_FIELDS + ") values (" + getParams(9) + ")";
		STORE = "update CONTRACTSPERCUSTOMER set CUSTOMER_ID = ?, CODE = ?, DATEACTIVE = ?, DATEINACTIVE = ?, SALESEMPLOYEE_ID = ?, PURCHASEORDER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTSPERCUSTOMER_ID = ?";
		REMOVE = "delete from CONTRACTSPERCUSTOMER where CONTRACTSPERCUSTOMER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTSPERCUSTOMER where CONTRACTSPERCUSTOMER_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ContractsPerCustomer obj, long sysUserID) throws Exception {
		// The new id goes on the object and into parameter 1, and bind fills parameters 2 to 9.
		long id = getTableNextID(Transaction.getConnection(), "CONTRACTSPERCUSTOMER");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContractsPerCustomer obj, long sysUserID) throws Exception {
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// A zero row count means no row has this id, and it is reported as an SQLException with
		// vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Starting from 1, bind fills parameters 1 to 8 and returns 9, the place of the id in STORE's
	 * where clause.
	 */
	private int bind(PreparedStatement stmt, ContractsPerCustomer obj, long sysUserID, int idx) throws SQLException {
		stmt.setLong(idx++, obj.getCustomerID());
		stmt.setString(idx++, obj.getCode());
		stmt.setDate(idx++, obj.getDateActive());
		stmt.setDate(idx++, obj.getDateInactive());
		// A contract without a sales person is written with a NUMERIC NULL in SALESEMPLOYEE_ID.
		if (obj.getSalesPerson() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getSalesPerson().getID());
		}
		stmt.setString(idx++, obj.getPurchaseOrder());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractsPerCustomer obj) throws Exception {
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
	public int readDataIntoObject(ResultSet rs, ContractsPerCustomer obj, int idx) throws SQLException {
		obj.setCustomerID(rs.getLong(idx++));
		obj.setCode(rs.getString(idx++));
		obj.setDateActive(rs.getDate(idx++));
		obj.setDateInactive(rs.getDate(idx++));
		// wasNull, checked right after getLong, tells a missing sales person apart from id 0. Only
		// the id is restored on the new Employee.
		long salesPersonID = rs.getLong(idx++);
		obj.setSalesPerson(rs.wasNull() ? null : new Employee(salesPersonID));
		obj.setPurchaseOrder(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is CONTRACTSPERCUSTOMER_ID.
	 */
	private ContractsPerCustomer readRow(ResultSet rs) throws SQLException {
		ContractsPerCustomer obj = new ContractsPerCustomer(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	/**
	 * The contract of the customer running on the date, or null.
	 */
	public ContractsPerCustomer getActiveContract(long customerID, Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// A contract is running when it started on or before the date and either has no end or
			// ends on or after it, so both bounds count as inclusive. Sorting by descending
			// DATEACTIVE makes the latest start win when several contracts overlap: with starts on
			// day 10 and day 20 and no ends, a date of day 25 picks the day 20 contract.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from CONTRACTSPERCUSTOMER where CUSTOMER_ID = ? and DATEACTIVE <= ? "
					+ " and (DATEINACTIVE is null or DATEINACTIVE >= ?) order by DATEACTIVE desc");
			stmt.setLong(1, customerID);
			stmt.setDate(2, date);
			stmt.setDate(3, date);
			rs = stmt.executeQuery();
			// Only the first row is read, and the method falls through to null when no contract is
			// running.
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

	/**
	 * Id and purchase order number of the contract of the customer running on the date, or null.
	 */
	public DTOCode getActiveContractInfoForCustomerId(long customerID, Date date) throws ServerArchipelException {
		ContractsPerCustomer contract = getActiveContract(customerID, date);
		return contract == null ? null : new DTOCode(contract.getID(), contract.getPurchaseOrder());
	}

	/**
	 * Marks the running contracts of the lost customer with the lost reason and competitor; their
	 * inactive dates stay as they are.
	 */
	public void setContractsPerCustomerLost(ProxyCallbackProgressListener proxyPL, Customer customer, GainLostReason lostReason, Competitor competitor) throws ServerArchipelException {
		updateLost(proxyPL, customer, null, lostReason, competitor);
	}

	/**
	 * Ends the running contracts of the lost customer at the inactive date and records the lost
	 * reason and competitor.
	 */
	public void setContractsPerCustomerInactive(ProxyCallbackProgressListener proxyPL, Customer customer, Date inactiveDate, GainLostReason lostReason,
			Competitor competitor) throws ServerArchipelException {
		updateLost(proxyPL, customer, inactiveDate, lostReason, competitor);
	}

	private void updateLost(ProxyCallbackProgressListener proxyPL, Customer customer, Date inactiveDate, GainLostReason lostReason, Competitor competitor) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Today becomes the cutoff when no inactive date is given.
			Date today = new Date(System.currentTimeMillis());
			// The DATEINACTIVE assignment is added only when there is an inactive date, which
			// shifts every later parameter index by one.
			stmt = con.prepareStatement("update CONTRACTSPERCUSTOMER set " + (inactiveDate != null ? "DATEINACTIVE = ?, " : "")
					+ " LOSTREASON_ID = ?, COMPETITOR_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ " where CUSTOMER_ID = ? and (DATEINACTIVE is null or DATEINACTIVE >= ?)");
			// With an inactive date, the parameters are: date 1, lost reason 2, competitor 3, user
			// 4, timestamp 5, customer 6, cutoff 7. Without one, the same list runs from lost
			// reason at 1 to cutoff at 6.
			int idx = 1;
			if (inactiveDate != null) {
				stmt.setDate(idx++, inactiveDate);
			}
			// setObject with a null value and Types.NUMERIC writes SQL NULL when the lost reason
			// or competitor is missing.
			stmt.setObject(idx++, lostReason == null ? null : lostReason.getID(), Types.NUMERIC);
			stmt.setObject(idx++, competitor == null ? null : competitor.getID(), Types.NUMERIC);
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, customer.getID());
			// The cutoff picks the customer's contracts that have no end or end on or after it.
			// With an inactive date, those rows are all set to end on that date. Without one, the
			// rows still running today get only the lost reason and competitor.
			stmt.setDate(idx, inactiveDate != null ? inactiveDate : today);
			int rows = stmt.executeUpdate();
			// The listener is optional. When present, it is told how many rows were updated.
			if (proxyPL != null) {
				proxyPL.setMessage("Contracts of customer " + customer.getNumber() + " updated: " + rows);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** Hands the contracts of a contact person who was replaced to the new contact person. */
	public void updateContractsPerCustForReplacedPerson(long replacedContactPersonID, long newContactPersonID) throws ServerArchipelException {
		// This updates CONTRACT, not CONTRACTSPERCUSTOMER: every contract that points to the
		// replaced contact person is moved to the new one. The arguments follow the placeholder
		// order, with the new id first.
		BillingSql.update("update CONTRACT set CONTACTPERSON_ID = ? where CONTACTPERSON_ID = ?", newContactPersonID, replacedContactPersonID);
	}
}
