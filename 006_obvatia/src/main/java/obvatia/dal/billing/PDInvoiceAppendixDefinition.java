/*
 * Maps InvoiceAppendixDefinition rows, which tie an appendix type to an optional user defined
 * report, between the INVOICEAPPENDIXDEFINITION table and objects. The constructor sets the SQL
 * text. loadInfo and the report lookup both feed rows to readDataIntoObject, and create and store
 * share createOrStore. Two lookups go through BillingSql: one from a report ID to its definition,
 * and one from an appendix type to its MODULE column.
 */
package obvatia.dal.billing;

import obvatia.bl.applicationaccess.UserDefinedReport;
import obvatia.bl.billing.InvoiceAppendixDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

@Repository
public class PDInvoiceAppendixDefinition extends PersistenceDelegate<InvoiceAppendixDefinition> {

	public PDInvoiceAppendixDefinition() {
		TABLE_FIELDS = "INVOICEAPPENDIXDEFINITION_ID, INVOICEAPPENDIXTYPE, USERDEFINEDREPORT_ID, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "INVOICEAPPENDIXDEFINITION";
		TABLENAME_ID = "INVOICEAPPENDIXDEFINITION_ID";
		LOAD = "select " + TABLE_FIELDS + " from INVOICEAPPENDIXDEFINITION where INVOICEAPPENDIXDEFINITION_ID = ?";
		// Five placeholders, one for each column of TABLE_FIELDS.
		CREATE = "insert into INVOICEAPPENDIXDEFINITION (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		STORE = "update INVOICEAPPENDIXDEFINITION set INVOICEAPPENDIXTYPE = ?, USERDEFINEDREPORT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEAPPENDIXDEFINITION_ID = ?";
		REMOVE = "delete from INVOICEAPPENDIXDEFINITION where INVOICEAPPENDIXDEFINITION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICEAPPENDIXDEFINITION where INVOICEAPPENDIXDEFINITION_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceAppendixDefinition po) throws Exception {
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
	public int readDataIntoObject(ResultSet rs, InvoiceAppendixDefinition po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceAppendixDefinition po, int idx) throws SQLException {
		po.setInvoiceAppendixType(rs.getInt(idx++));
		long userDefinedReportID = rs.getLong(idx++);
		// USERDEFINEDREPORT_ID may be NULL, and getLong then returns 0, so wasNull decides between
		// no report and a report object that holds only its ID, not a loaded report.
		po.setUserDefinedReport(rs.wasNull() ? null : new UserDefinedReport(userDefinedReportID));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, InvoiceAppendixDefinition po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			id = getTableNextID(Transaction.getConnection(), "INVOICEAPPENDIXDEFINITION");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		stmt.setInt(idx++, po.getInvoiceAppendixType());
		// A missing report is written as SQL NULL of type NUMERIC, which readDataIntoObject turns
		// back into null. For a store the binds are type, report, user and timestamp at positions
		// 1 to 4, with the ID at position 5.
		if (po.getUserDefinedReport() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getUserDefinedReport().getID());
		}
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0) {
			// An update that matched no row fails with the same vendor code 1403 as a missing row
			// on load.
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
		case "invoiceAppendixType":
			return "INVOICEAPPENDIXTYPE";
		case "userDefinedReport":
			// The report property maps to its foreign key column, so criteria on it compare report
			// IDs.
			return "USERDEFINEDREPORT_ID";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceAppendixDefinition po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceAppendixDefinition po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/** @return the appendix definition printed with that report, or null */
	public InvoiceAppendixDefinition getInvoiceAppendixDefinitionByReport(long reportID) throws ServerArchipelException {
		// The mapper passes the ID from column 1 to the constructor and reads the remaining
		// columns from column 2 on, just as loadInfo does.
		return BillingSql.first("select " + TABLE_FIELDS + " from INVOICEAPPENDIXDEFINITION where USERDEFINEDREPORT_ID = ?", rs -> {
			InvoiceAppendixDefinition definition = new InvoiceAppendixDefinition(rs.getLong(1));
			readDataIntoObject(rs, definition, 2);
			return definition;
		}, reportID);
	}

	/** @return the module the appendix type needs, or null when it needs none */
	public String getAppendixModuleByInvoiceAppTypeId(long invoiceAppendixType) throws ServerArchipelException {
		// MODULE is not in TABLE_FIELDS, so it is read only here and is never written through
		// create or store.
		return BillingSql.stringValue("select MODULE from INVOICEAPPENDIXDEFINITION where INVOICEAPPENDIXTYPE = ?", invoiceAppendixType);
	}
}
