/*
 * Stores budget definitions of customers in CUSTOMERBUDGETDEFINITION. Each holds a code, a
 * description, a start and end date, and a flag for use in invoicing. create and store write
 * through the shared bind, and loadInfo and readRow read through readDataIntoObject, both in
 * TABLE_FIELDS order. Two queries serve the callers: one checks for an overlapping period, the
 * other lists the definitions an invoice period takes into account. The flag is kept as a "Y" or
 * "N" string.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerBudgetDefinition;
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
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerBudgetDefinition extends PersistenceDelegate<CustomerBudgetDefinition> {

	public PDCustomerBudgetDefinition() {
		// There are nine columns, the id first and then the eight that bind and readDataIntoObject
		// walk; getParams(9) must follow that count.
		TABLE_FIELDS = "CUSTOMERBUDGETDEFINITION_ID, CUSTOMER_ID, CODE, DESCRIPTION, STARTDATE, ENDDATE, USEDFORINVOICING, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CUSTOMERBUDGETDEFINITION where CUSTOMERBUDGETDEFINITION_ID = ?";
		CREATE = "insert into CUSTOMERBUDGETDEFINITION (" + TABLE_FIELDS + ") values (" + getParams(9) + ")";
		STORE = "update CUSTOMERBUDGETDEFINITION set CUSTOMER_ID = ?, CODE = ?, DESCRIPTION = ?, STARTDATE = ?, ENDDATE = ?, USEDFORINVOICING = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERBUDGETDEFINITION_ID = ?";
		REMOVE = "delete from CUSTOMERBUDGETDEFINITION where CUSTOMERBUDGETDEFINITION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERBUDGETDEFINITION where CUSTOMERBUDGETDEFINITION_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerBudgetDefinition obj, long sysUserID) throws Exception {
		// The new id is taken and set on obj before the insert runs.
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERBUDGETDEFINITION");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerBudgetDefinition obj, long sysUserID) throws Exception {
		// Parameters 1 to 8 are the SET columns, and bind returns 9, the where placeholder for the
		// id. If no row is updated, an SQLException with code 1403 is thrown.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, CustomerBudgetDefinition obj, long sysUserID, int idx) throws SQLException {
		stmt.setLong(idx++, obj.getCustomerID());
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getDescription());
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setDate(idx++, obj.getEndDate());
		// The flag is stored as "Y" or "N". readDataIntoObject maps only an exact "Y" back to
		// true, so NULL or any other text reads as false.
		stmt.setString(idx++, obj.isUsedForInvoicing() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerBudgetDefinition obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the id already in obj, so reading starts at column 2.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CustomerBudgetDefinition obj, int idx) throws SQLException {
		obj.setCustomerID(rs.getLong(idx++));
		obj.setCode(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		obj.setStartDate(rs.getDate(idx++));
		obj.setEndDate(rs.getDate(idx++));
		obj.setUsedForInvoicing("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is CUSTOMERBUDGETDEFINITION_ID.
	 */
	private CustomerBudgetDefinition readRow(ResultSet rs) throws SQLException {
		CustomerBudgetDefinition obj = new CustomerBudgetDefinition(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	/**
	 * True when a budget definition of the customer overlaps the period.
	 */
	public boolean existsCustomerBudgetDefForCust(long customerID, Date startDate, Date endDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// A period overlaps when it starts no later than the asked end and ends no earlier
			// than the asked start, so endDate binds to parameter 2 and startDate to 3. Example: a
			// stored definition from day 10 to day 20 matches a request for day 20 to day 30,
			// because the edges count; a request for day 21 to day 30 does not match. A row with a
			// NULL ENDDATE never matches, since a comparison with NULL is not true in SQL.
			stmt = con.prepareStatement("select 1 from CUSTOMERBUDGETDEFINITION where CUSTOMER_ID = ? and STARTDATE <= ? and ENDDATE >= ?");
			stmt.setLong(1, customerID);
			stmt.setDate(2, endDate);
			stmt.setDate(3, startDate);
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
	 * The budget definitions of the customer used for invoicing that started by the end date of the invoice period.
	 */
	public ArrayList<CustomerBudgetDefinition> getCustomerBudgetForInvoice(long customerID, Date endDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Only definitions flagged 'Y' that started by endDate are listed, oldest first.
			// ENDDATE is not checked, so definitions that ended before the period are included as
			// well.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from CUSTOMERBUDGETDEFINITION where CUSTOMER_ID = ? and USEDFORINVOICING = 'Y' and STARTDATE <= ? order by STARTDATE");
			stmt.setLong(1, customerID);
			stmt.setDate(2, endDate);
			rs = stmt.executeQuery();
			ArrayList<CustomerBudgetDefinition> result = new ArrayList<>();
			while (rs.next()) {
				// readRow takes the id from column 1 and the other fields from column 2 on.
				result.add(readRow(rs));
			}
			return result;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// This is reached only when handle returns after a failure, and the caller then gets an
		// empty list, just as for a customer without definitions.
		return new ArrayList<>();
	}
}
