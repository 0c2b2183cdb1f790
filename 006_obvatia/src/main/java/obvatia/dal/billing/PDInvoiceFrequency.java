/*
 * Maps InvoiceFrequency rows, which hold invoice and price frequency numbers and two descriptions,
 * to the INVOICEFREQUENCY table, and answers two billing questions about frequencies. Row access
 * follows the usual pattern: constructor SQL, loadInfo into readDataIntoObject, and createOrStore
 * behind create and store. getInvoiceFrequencyForProduct resolves a frequency ID from the activity
 * first and the customer second, then loads that row to return its number.
 * getInvoiceHeaderStatementFreq builds an InvoiceHeader in memory that only describes a statement
 * period and is not stored here.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

@Repository
public class PDInvoiceFrequency extends PersistenceDelegate<InvoiceFrequency> {

	public PDInvoiceFrequency() {
		TABLE_FIELDS = "INVOICEFREQUENCY_ID, INVOICEFREQUENCYNUMBER, PRICEFREQUENCYNUMBER, DESCRIPTION, FACTORYDESCRIPTION, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "INVOICEFREQUENCY";
		TABLENAME_ID = "INVOICEFREQUENCY_ID";
		LOAD = "select " + TABLE_FIELDS + " from INVOICEFREQUENCY where INVOICEFREQUENCY_ID = ?";
		// Seven placeholders for the seven columns of TABLE_FIELDS.
		CREATE = "insert into INVOICEFREQUENCY (" + TABLE_FIELDS + ") values (" + getParams(7) + ")";
		STORE = "update INVOICEFREQUENCY set INVOICEFREQUENCYNUMBER = ?, PRICEFREQUENCYNUMBER = ?, DESCRIPTION = ?, FACTORYDESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEFREQUENCY_ID = ?";
		REMOVE = "delete from INVOICEFREQUENCY where INVOICEFREQUENCY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICEFREQUENCY where INVOICEFREQUENCY_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceFrequency po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceFrequency po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceFrequency po, int idx) throws SQLException {
		// Both frequency numbers are read with getInt, so a NULL in either becomes 0.
		po.setInvoiceFrequencyNumber(rs.getInt(idx++));
		po.setPriceFrequencyNumber(rs.getInt(idx++));
		po.setDescription(rs.getString(idx++));
		po.setFactoryDescription(rs.getString(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, InvoiceFrequency po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			id = getTableNextID(Transaction.getConnection(), "INVOICEFREQUENCY");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		// After the optional ID the binds follow TABLE_FIELDS. For an update the timestamp lands
		// at position 6 and the ID at 7.
		stmt.setInt(idx++, po.getInvoiceFrequencyNumber());
		stmt.setInt(idx++, po.getPriceFrequencyNumber());
		stmt.setString(idx++, po.getDescription());
		stmt.setString(idx++, po.getFactoryDescription());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
		case "invoiceFrequencyNumber":
			return "INVOICEFREQUENCYNUMBER";
		case "priceFrequencyNumber":
			return "PRICEFREQUENCYNUMBER";
		case "description":
			return "DESCRIPTION";
		case "factoryDescription":
			return "FACTORYDESCRIPTION";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceFrequency po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceFrequency po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * @return the number (INVOICEFREQUENCYNUMBER) of the invoice frequency the customer is invoiced with for
	 *         the product: the one of the product's activity when the customer has one, else (when asked) the
	 *         customer's own; -1 when there is none
	 */
	public int getInvoiceFrequencyForProduct(long customerID, long productID, boolean useCustomerFrequency) throws ServerArchipelException {
		// The join goes from product to product group to activity to find the customer's activity
		// entry for this product. Entries without a frequency are filtered out in SQL, so a null
		// id means there is no usable activity frequency.
		Long id = BillingSql.first("select CA.INVOICEFREQUENCY_ID from CUSTOMERACTIVITIES CA join PRODUCTGROUP PG on PG.ACTIVITY_ID = CA.ACTIVITY_ID "
				+ "join PRODUCT P on P.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID where CA.CUSTOMER_ID = ? and P.PRODUCT_ID = ? and CA.INVOICEFREQUENCY_ID is not null",
				rs -> rs.getLong(1), customerID, productID);
		// The customer's billing frequency is a fallback only when the caller asks for it;
		// otherwise a product without an activity frequency yields -1.
		if (id == null && useCustomerFrequency) {
			id = BillingSql.first("select INVOICEFREQUENCY_ID from CUSTOMERBILLINGINFO where CUSTOMER_ID = ? and INVOICEFREQUENCY_ID is not null",
					rs -> rs.getLong(1), customerID);
		}
		if (id == null) {
			return -1;
		}
		InvoiceFrequency frequency = new InvoiceFrequency(id);
		// The full row is loaded because the method returns INVOICEFREQUENCYNUMBER, a separate
		// column from the ID. For example, with no activity entry, useCustomerFrequency true and a
		// billing row holding frequency ID 12, frequency 12 is loaded and its number is returned.
		loadInfo(frequency);
		return frequency.getInvoiceFrequencyNumber();
	}

	/**
	 * @return the period of the customer's statement frequency that the statement date closes (from the first day of its
	 *         month to the date), with the frequency, or null when the customer has no statement frequency
	 */
	public InvoiceHeader getInvoiceHeaderStatementFreq(long customerID, Date date, BusinessUnit businessUnit) throws ServerArchipelException {
		// Only STATEMENTFREQUENCY_ID is used here, not the invoice frequency; a customer without
		// one gets null and no header.
		Long frequencyID = BillingSql.first("select STATEMENTFREQUENCY_ID from CUSTOMERBILLINGINFO where CUSTOMER_ID = ? and STATEMENTFREQUENCY_ID is not null",
				rs -> rs.getLong(1), customerID);
		if (frequencyID == null) {
			return null;
		}
		InvoiceHeader ih = new InvoiceHeader();
		// The frequency carries only its ID and is not loaded.
		ih.setInvoiceFrequency(new InvoiceFrequency(frequencyID));
		// The period runs from the first day of the date's month to the date itself, so a date on
		// the 20th gives a 20-day span. The year, month and week numbers of both ends come from
		// ABSDateUtils.
		ih.setStartDate(ABSDateUtils.getDateFirstDayOfMonth(date));
		ih.setEndDate(date);
		ih.setStartYear(ABSDateUtils.getYearNumber(ih.getStartDate()));
		ih.setEndYear(ABSDateUtils.getYearNumber(date));
		ih.setStartMonth(ABSDateUtils.getMonthNumber(ih.getStartDate()));
		ih.setEndMonth(ABSDateUtils.getMonthNumber(date));
		ih.setStartWeek(ABSDateUtils.getWeekNumber(ih.getStartDate()));
		ih.setEndWeek(ABSDateUtils.getWeekNumber(date));
		return ih;
	}
}
