/*
 * Persists ContractPurchaseOrder rows of CONTRACTPURCHASEORDER and keeps their dates and invoiced
 * amounts in step with contract events. create draws a new key from the inherited getTableNextID
 * and writes it into the object; store, loadInfo and readDataIntoObject follow the shared column
 * order of TABLE_FIELDS. Most list queries go through select, which appends a where fragment to
 * the full column list and maps each row with readRow, while the date-changing methods write
 * through updateDates. INVOICEDAMOUNT may be NULL and is kept as null in the object rather than 0,
 * while the SQL treats it as 0 with nvl when adding or subtracting.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractDTO;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOContractPONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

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
public class PDContractPurchaseOrder extends PersistenceDelegate<ContractPurchaseOrder> {

	public PDContractPurchaseOrder() {
		// Order of columns here is the order bind writes and readDataIntoObject reads; the key is
		// first.
		TABLE_FIELDS = "CONTRACTPURCHASEORDER_ID, CONTRACT_ID, PURCHASEORDERNUMBER, STARTDATE, EXPIRATIONDATE, VALUE, INVOICEDAMOUNT, CLOSEACTION, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CONTRACTPURCHASEORDER where CONTRACTPURCHASEORDER_ID = ?";
		CREATE = "insert into CONTRACTPURCHASEORDER (" + TABLE_FIELDS + ") values (" + getParams(11) + ")";
		// Ten set values come from bind, then the key as parameter 11.
		STORE = "update CONTRACTPURCHASEORDER set CONTRACT_ID = ?, PURCHASEORDERNUMBER = ?, STARTDATE = ?, EXPIRATIONDATE = ?, VALUE = ?, INVOICEDAMOUNT = ?, CLOSEACTION = ?, BUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPURCHASEORDER_ID = ?";
		REMOVE = "delete from CONTRACTPURCHASEORDER where CONTRACTPURCHASEORDER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPURCHASEORDER where CONTRACTPURCHASEORDER_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ContractPurchaseOrder obj, long sysUserID) throws Exception {
		// The key is generated here and set on the object before binding, so the caller sees the
		// new ID both in the object and in the return value.
		long id = getTableNextID(Transaction.getConnection(), "CONTRACTPURCHASEORDER");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		// bind fills parameters 2 to 11.
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContractPurchaseOrder obj, long sysUserID) throws Exception {
		// bind returns 11, the index of the where-clause key.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			// No updated row is raised as an SQLException with error code 1403.
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the ten non-key columns from idx and returns the next index; a missing contract or
	 * invoiced amount becomes NULL, and the writer and current time close the list.
	 */
	private int bind(PreparedStatement stmt, ContractPurchaseOrder obj, long sysUserID, int idx) throws SQLException {
		if (obj.getContract() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getContract().getID());
		}
		stmt.setString(idx++, obj.getPurchaseOrderNumber());
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setDate(idx++, obj.getExpirationDate());
		stmt.setInt(idx++, obj.getValue());
		// NULL rather than 0 when nothing is recorded, so readDataIntoObject can restore null.
		if (obj.getInvoicedAmount() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setDouble(idx++, obj.getInvoicedAmount());
		}
		stmt.setInt(idx++, obj.getCloseAction());
		stmt.setLong(idx++, obj.getBusinessUnitID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractPurchaseOrder obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the key the object already holds.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Reads the ten columns after the key and returns the next index; wasNull after getLong and
	 * getDouble restores null for a missing contract or invoiced amount, since those getters
	 * return 0 for NULL.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, ContractPurchaseOrder obj, int idx) throws SQLException {
		long contractID = rs.getLong(idx++);
		obj.setContract(rs.wasNull() ? null : new Contract(contractID));
		obj.setPurchaseOrderNumber(rs.getString(idx++));
		obj.setStartDate(rs.getDate(idx++));
		obj.setExpirationDate(rs.getDate(idx++));
		obj.setValue(rs.getInt(idx++));
		double invoicedAmount = rs.getDouble(idx++);
		obj.setInvoicedAmount(rs.wasNull() ? null : invoicedAmount);
		obj.setCloseAction(rs.getInt(idx++));
		obj.setBusinessUnitID(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is CONTRACTPURCHASEORDER_ID.
	 */
	private ContractPurchaseOrder readRow(ResultSet rs) throws SQLException {
		// Builds from column 1 and fills from column 2; the result set must follow TABLE_FIELDS
		// order.
		ContractPurchaseOrder obj = new ContractPurchaseOrder(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	/**
	 * Runs a query over the full column list with the given where fragment. The fragment is
	 * inserted into the SQL as is and each value is bound with setObject in order, so the number
	 * of placeholders in the fragment must equal the number of values. Rows come back by
	 * STARTDATE, then ID; the list is empty when nothing matches or handle returns after an
	 * exception.
	 */
	private ArrayList<ContractPurchaseOrder> select(String where, Object... values) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractPurchaseOrder> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from CONTRACTPURCHASEORDER where " + where + " order by STARTDATE, CONTRACTPURCHASEORDER_ID");
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(readRow(rs));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The purchase orders of the contract valid in the period that are not bound to a business
	 * unit or bound to one of the given business units.
	 */
	public ArrayList<ContractPurchaseOrder> getAvailableContractPurchaseOrders(long contractID, Date startDate, Date endDate, List<Long> businessUnitIDs) throws ServerArchipelException {
		ArrayList<ContractPurchaseOrder> result = new ArrayList<>();
		// An order overlaps the period when it starts no later than the period ends and expires no
		// earlier than it starts, so endDate is bound first and startDate second; a period of days
		// 10 to 20 takes an order running days 5 to 12, but not one running days 21 to 30.
		for (ContractPurchaseOrder cpo : select("CONTRACT_ID = ? and STARTDATE <= ? and EXPIRATIONDATE >= ?", contractID, endDate, startDate)) {
			// A business unit ID of 0 or below means the order is bound to no unit and passes;
			// otherwise the ID must be in the given list.
			if (cpo.getBusinessUnitID() <= 0 || businessUnitIDs.contains(cpo.getBusinessUnitID())) {
				result.add(cpo);
			}
		}
		return result;
	}

	/**
	 * The purchase orders of the contract that run beyond the termination date.
	 */
	public ArrayList<ContractPurchaseOrder> getContractPurchaseOrderForContractIDAndTerminationDate(long contractID, long terminationDateLong) throws ServerArchipelException {
		// Strictly after: an order expiring on the termination date is not returned.
		return select("CONTRACT_ID = ? and EXPIRATIONDATE > ?", contractID, ABSDateUtils.fromLongToDate(terminationDateLong));
	}

	/**
	 * Ends the purchase order at the termination date, but not before its start date.
	 */
	public void updateContractPurchaseOrderForTerminatedContract(ContractPurchaseOrder cpo, long terminationDateLong) throws ServerArchipelException {
		Date terminationDate = ABSDateUtils.fromLongToDate(terminationDateLong);
		// Takes the later of the termination date and the start date: a start on day 15 with
		// termination on day 10 gives expiry day 15, while termination on day 20 gives day 20. A
		// null start date leaves the termination date.
		Date expiration = cpo.getStartDate() != null && ABSDateUtils.compareSQLDates(terminationDate, cpo.getStartDate()) < 0 ? cpo.getStartDate() : terminationDate;
		updateDates(cpo.getID(), cpo.getStartDate(), expiration);
		// The object is updated too, so it matches the row just written.
		cpo.setExpirationDate(expiration);
	}

	/**
	 * Lets the purchase orders of the reactivated contract run to its new end date.
	 */
	public void updatePurchaseOrdersOnReactivatedContract(Contract contract, long newContractEndDate) throws ServerArchipelException {
		// Every order of the contract gets the new end date whatever its old expiry; start dates
		// are written back unchanged.
		for (ContractPurchaseOrder cpo : select("CONTRACT_ID = ?", contract.getID())) {
			updateDates(cpo.getID(), cpo.getStartDate(), ABSDateUtils.fromLongToDate(newContractEndDate));
		}
	}

	/**
	 * Moves the purchase orders of the contract to start at the first invoice date, keeping the
	 * number of days each one runs.
	 */
	public void updateContractPurchaseOrdersStartDateEndDate(ContractDTO contract, long firstInvoiceDateLong) throws ServerArchipelException {
		Date newStart = ABSDateUtils.fromLongToDate(firstInvoiceDateLong);
		for (ContractPurchaseOrder cpo : select("CONTRACT_ID = ?", contract.getID())) {
			Date expiration = cpo.getExpirationDate();
			// When either date is missing the expiry is kept as it was, but the start still moves.
			if (cpo.getStartDate() != null && expiration != null) {
				// The day count from getDaysBetween on the old dates is added to the new start; if
				// it reports 30 days, the new expiry is the new start plus 30 days.
				expiration = ABSDateUtils.getDatePlusDays(newStart, ABSDateUtils.getDaysBetween(cpo.getStartDate(), expiration));
			}
			updateDates(cpo.getID(), newStart, expiration);
		}
	}

	/**
	 * Shared by the date-changing methods; writes both dates on one order and stamps the writer
	 * and current time.
	 */
	private void updateDates(long cpoID, Date startDate, Date expirationDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement("update CONTRACTPURCHASEORDER set STARTDATE = ?, EXPIRATIONDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPURCHASEORDER_ID = ?");
			stmt.setDate(1, startDate);
			stmt.setDate(2, expirationDate);
			stmt.setLong(3, getSysUserID());
			stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(5, cpoID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Adds the amount to what has been invoiced on the purchase order.
	 */
	public void updateInvoicedAmount(long cpoID, double amount) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// The addition happens in SQL, and nvl makes a NULL amount count as 0: a first amount
			// of 120 gives 120, then 30 more gives 150. A negative amount lowers the total.
			stmt = con.prepareStatement("update CONTRACTPURCHASEORDER set INVOICEDAMOUNT = nvl(INVOICEDAMOUNT, 0) + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPURCHASEORDER_ID = ?");
			stmt.setDouble(1, amount);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, cpoID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Number, value and invoiced amount of the purchase order.
	 */
	public void loadMinimalInfo(ContractPurchaseOrder cpo) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select PURCHASEORDERNUMBER, VALUE, INVOICEDAMOUNT from CONTRACTPURCHASEORDER where CONTRACTPURCHASEORDER_ID = ?");
			stmt.setLong(1, cpo.getID());
			rs = stmt.executeQuery();
			// With no row the object is left unchanged.
			if (rs.next()) {
				cpo.setPurchaseOrderNumber(rs.getString(1));
				cpo.setValue(rs.getInt(2));
				double invoiced = rs.getDouble(3);
				// wasNull restores null for an unset amount instead of 0.
				cpo.setInvoicedAmount(rs.wasNull() ? null : invoiced);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * The purchase order number the invoice carries, or null.
	 */
	public String getPurchaseOrderForInvoice(long invoiceHeaderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Reads the invoice header table, not CONTRACTPURCHASEORDER.
			stmt = con.prepareStatement("select PURCHASEORDER from INVOICEHEADER where INVOICEHEADER_ID = ?");
			stmt.setLong(1, invoiceHeaderID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getString(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * The purchase orders valid on the date for the customer's contracts, with the value not yet
	 * invoiced.
	 */
	public List<DTOContractPONumber> getListDtoContractPOWithRemainedValues(long customerID, Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOContractPONumber> result = new ArrayList<>();
		try {
			// Remaining value is VALUE minus the invoiced amount, with NULL invoiced counted as 0:
			// value 1000 and invoiced 250 give 750. Orders reach the customer through
			// CONTRACTCUSTOMER and must be valid on the date, both bounds inclusive.
			stmt = con.prepareStatement("select CPO.CONTRACTPURCHASEORDER_ID, CPO.PURCHASEORDERNUMBER, CPO.VALUE - nvl(CPO.INVOICEDAMOUNT, 0) "
					+ " from CONTRACTPURCHASEORDER CPO join CONTRACTCUSTOMER CC on CC.CONTRACT_ID = CPO.CONTRACT_ID "
					+ " where CC.CUSTOMER_LINK_ID = ? and CPO.STARTDATE <= ? and CPO.EXPIRATIONDATE >= ? order by CPO.PURCHASEORDERNUMBER");
			stmt.setLong(1, customerID);
			stmt.setDate(2, date);
			// The same date is bound twice, once for the start check and once for the expiry
			// check.
			stmt.setDate(3, date);
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTOContractPONumber dto = new DTOContractPONumber(rs.getLong(1));
				dto.setPurchaseOrderNumber(rs.getString(2));
				dto.setRemainedValue(rs.getDouble(3));
				result.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Empty when nothing matches or when handle returns after an exception.
		return result;
	}
}
