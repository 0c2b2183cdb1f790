/*
 * Persists FINANCECHARGE rows for the generic persistence base class and adds queries over the
 * charges still to be processed, those whose DATEPROCESSED is NULL. A charge leaves that set when
 * setDateProcessed stamps a date on it. The OUTSTANDING fragment is shared by the earliest-cut-off
 * query, the delete and the per customer list, so all three agree on what counts as outstanding.
 * As in the other delegates, reading and binding walk TABLE_FIELDS in order.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.FinanceCharge;
import obvatia.bl.customer.CustomerLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDFinanceCharge extends PersistenceDelegate<FinanceCharge> {

	public PDFinanceCharge() {
		// Eight columns give CREATE eight placeholders; STORE sets the seven others and places the
		// ID last.
		TABLE_FIELDS = "FINANCECHARGE_ID, CUSTOMER_LINK_ID, AMOUNTDUE, CUTOFFDATE, DATEPROCESSED, PERCENTAGE, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "FINANCECHARGE";
		TABLENAME_ID = "FINANCECHARGE_ID";
		LOAD = "select " + TABLE_FIELDS + " from FINANCECHARGE where FINANCECHARGE_ID = ?";
		CREATE = "insert into FINANCECHARGE (" + TABLE_FIELDS + ") values (" + getParams(8) + ")";
		STORE = "update FINANCECHARGE set CUSTOMER_LINK_ID = ?, AMOUNTDUE = ?, CUTOFFDATE = ?, DATEPROCESSED = ?, PERCENTAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where FINANCECHARGE_ID = ?";
		REMOVE = "delete from FINANCECHARGE where FINANCECHARGE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from FINANCECHARGE where FINANCECHARGE_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, FinanceCharge po) throws Exception {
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
	public int readDataIntoObject(ResultSet rs, FinanceCharge po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, FinanceCharge po, int idx) throws SQLException {
		// getLong returns 0 for NULL, so wasNull decides between a null customer link and a stub
		// holding only the ID.
		long customerLinkID = rs.getLong(idx++);
		po.setCustomerLink(rs.wasNull() ? null : new CustomerLink(customerLinkID));
		// A NULL amount or percentage reads as 0.0. NULL dates stay null, and a null DATEPROCESSED
		// is what marks the charge as outstanding.
		po.setAmountDue(rs.getDouble(idx++));
		po.setCutOffDate(rs.getDate(idx++));
		po.setDateProcessed(rs.getDate(idx++));
		po.setPercentage(rs.getDouble(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, FinanceCharge po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// The next ID is set on the object before the insert and is bound first, as CREATE
			// lists it first.
			id = getTableNextID(Transaction.getConnection(), "FINANCECHARGE");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		if (po.getCustomerLink() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getCustomerLink().getID());
		}
		stmt.setDouble(idx++, po.getAmountDue());
		stmt.setDate(idx++, po.getCutOffDate());
		stmt.setDate(idx++, po.getDateProcessed());
		stmt.setDouble(idx++, po.getPercentage());
		stmt.setLong(idx++, sysUserID);
		// The row gets the user argument and the current time, not the audit values on the object.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// Store with zero updated rows means the ID is gone and raises code 1403; create returns
		// the new ID and store returns 0.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
		case "customerLink":
			return "CUSTOMER_LINK_ID";
		case "amountDue":
			return "AMOUNTDUE";
		case "cutOffDate":
			return "CUTOFFDATE";
		case "dateProcessed":
			return "DATEPROCESSED";
		case "percentage":
			return "PERCENTAGE";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, FinanceCharge po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, FinanceCharge po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Begins with a space and has no trailing space, so it can follow a select list or delete and
	 * be extended with a leading " and ...".
	 */
	private static final String OUTSTANDING = " from FINANCECHARGE where DATEPROCESSED is null";

	/** @return the earliest cut-off date of the finance charges not processed yet, or null when there are none */
	public Date existOutstandingFinanceChargesForCustomer() throws ServerArchipelException {
		// An aggregate always yields one row, so when nothing is outstanding min gives NULL and
		// the method returns null.
		return BillingSql.first("select min(CUTOFFDATE)" + OUTSTANDING, rs -> rs.getDate(1));
	}

	/** Removes the finance charges no statement or invoice has processed. */
	public void removeFinanceChargesForCustomer() throws ServerArchipelException {
		// Deletes every row whose DATEPROCESSED is NULL; processed charges stay.
		BillingSql.update("delete" + OUTSTANDING);
	}

	/** @return the latest cut-off date a finance charge of the customer was calculated for, or null */
	public Date getMaxCutOffDateForCustomer(long customerID) throws ServerArchipelException {
		// max over no rows is NULL, so a customer without charges gets null.
		return BillingSql.first("select max(CUTOFFDATE) from FINANCECHARGE where CUSTOMER_LINK_ID = ?", rs -> rs.getDate(1), customerID);
	}

	/**
	 * @return the unprocessed finance charges of the customer and, unless statements are made per
	 *         customer, of the customers it pays for
	 */
	public List<FinanceCharge> getOutstandingFinanceChargesForCustomer(long customerID, boolean statementPerCustomer) throws ServerArchipelException {
		// The first placeholder takes the customer. The second compares the flag with 'N', so a
		// false flag also admits the charges of customers whose billing info names this customer
		// as payer; the third feeds that subquery. Results come oldest cut-off date first.
		return BillingSql.list("select " + TABLE_FIELDS + OUTSTANDING + " and (CUSTOMER_LINK_ID = ? or (? = 'N' and CUSTOMER_LINK_ID in "
				+ "(select CUSTOMER_ID from CUSTOMERBILLINGINFO where PAYBYCUSTOMER_LINK_ID = ?))) order by CUTOFFDATE", rs -> {
					FinanceCharge fc = new FinanceCharge(rs.getLong(1));
					readDataIntoObject(rs, fc, 2);
					return fc;
				}, customerID, statementPerCustomer, customerID);
	}

	public void setDateProcessed(List<FinanceCharge> financeCharges, Date dateProcessed) throws ServerArchipelException {
		// Issues one update per charge and updates the object alongside. An empty list writes
		// nothing, and a null date makes the charges outstanding again.
		for (FinanceCharge fc : financeCharges) {
			fc.setDateProcessed(dateProcessed);
			BillingSql.update("update FINANCECHARGE set DATEPROCESSED = ? where FINANCECHARGE_ID = ?", dateProcessed, fc.getID());
		}
	}
}
