/*
 * Reads and writes CUSTOMERINVOICEAPPENDIX rows, each holding one appendix type, for the generic
 * persistence base class, which runs the SQL built in the constructor and calls loadInfo, create
 * and store. readDataIntoObject and createOrStore walk the columns in TABLE_FIELDS order, so the
 * column list, the SQL texts and both methods must change together. One extra query lists the
 * appendix types kept for a customer.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.CustomerInvoiceAppendix;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerInvoiceAppendix extends PersistenceDelegate<CustomerInvoiceAppendix> {

	public PDCustomerInvoiceAppendix() {
		TABLE_FIELDS = "CUSTOMERINVOICEAPPENDIX_ID, INVOICEAPPENDIXTYPE, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "CUSTOMERINVOICEAPPENDIX";
		TABLENAME_ID = "CUSTOMERINVOICEAPPENDIX_ID";
		LOAD = "select " + TABLE_FIELDS + " from CUSTOMERINVOICEAPPENDIX where CUSTOMERINVOICEAPPENDIX_ID = ?";
		CREATE = "insert into CUSTOMERINVOICEAPPENDIX (" + TABLE_FIELDS + ") values (" + getParams(4) + ")";
		STORE = "update CUSTOMERINVOICEAPPENDIX set INVOICEAPPENDIXTYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERINVOICEAPPENDIX_ID = ?";
		REMOVE = "delete from CUSTOMERINVOICEAPPENDIX where CUSTOMERINVOICEAPPENDIX_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERINVOICEAPPENDIX where CUSTOMERINVOICEAPPENDIX_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerInvoiceAppendix po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			// No row for the ID raises an SQLException with vendor code 1403, as store does for an
			// update that hits nothing.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the ID; the type, user and timestamp follow from column 2.
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CustomerInvoiceAppendix po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, CustomerInvoiceAppendix po, int idx) throws SQLException {
		// A NULL type reads as 0, since getInt returns 0 for SQL NULL.
		po.setInvoiceAppendixType(rs.getInt(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, CustomerInvoiceAppendix po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		// Create takes the next ID of the table, sets it on the object and binds it first,
		// matching CREATE's column list. Store binds the ID last, for STORE's WHERE clause.
		if (createOperation) {
			id = getTableNextID(Transaction.getConnection(), "CUSTOMERINVOICEAPPENDIX");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		stmt.setInt(idx++, po.getInvoiceAppendixType());
		// The user argument and the current time are written, not the audit values held by the
		// object.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that hits no row means the ID is gone and raises code 1403. Create returns the
		// new ID; store returns 0.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only the type property has a column here; the ID, the audit fields and unknown names
		// give null.
		switch (property) {
		case "invoiceAppendixType":
			return "INVOICEAPPENDIXTYPE";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, CustomerInvoiceAppendix po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, CustomerInvoiceAppendix po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/** @return the appendix types the customer wants with its invoices */
	public ArrayList<CustomerInvoiceAppendix> getAllAppendixesForStralforsExport(long customerID) throws ServerArchipelException {
		// Results come in ascending type order, and a customer without rows gives an empty list.
		return BillingSql.list("select " + TABLE_FIELDS + " from CUSTOMERINVOICEAPPENDIX where CUSTOMER_ID = ? order by INVOICEAPPENDIXTYPE", rs -> {
			CustomerInvoiceAppendix appendix = new CustomerInvoiceAppendix(rs.getLong(1));
			readDataIntoObject(rs, appendix, 2);
			return appendix;
		}, customerID);
	}
}
