/*
 * Maps invoice line activity objects to rows of INVOICELINEACTIVITY, using SQL strings fixed in
 * the constructor. loadInfo binds a key and reads one row. create and store bind the parameters of
 * an insert or update in TABLE_FIELDS order: a freshly generated ID comes first on insert, and the
 * ID comes last on update. readDataIntoObject turns a row into an object, starting after the ID
 * column, and is shared by loadInfo and getCollection. getCollection builds its own select from a
 * criteria where clause, whose columns getDBColumnByProperty supplies.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineActivity;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The activities of an invoice line: its billed quantity and amount per processing business unit, cost center and
 * week, as the distribution invoices split them.
 */
@Repository
public class PDInvoiceLineActivity extends PersistenceDelegate<InvoiceLineActivity> {

	/**
	 * Every statement lists its columns in TABLE_FIELDS order, and readDataIntoObject and
	 * createOrStore follow that order by position. Adding a column means changing the string, the
	 * parameter count of ten, and both methods together.
	 */
	public PDInvoiceLineActivity() {
		TABLE_FIELDS = "INVOICELINEACTIVITY_ID, INVOICELINE_ID, PROCESSINGBUSINESSUNIT_ID, COSTCENTER_ID, YEAR, WEEK, BILLEDQTY, AMOUNT, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "INVOICELINEACTIVITY";
		TABLENAME_ID = "INVOICELINEACTIVITY_ID";
		LOAD = "select " + TABLE_FIELDS + " from INVOICELINEACTIVITY where INVOICELINEACTIVITY_ID = ?";
		CREATE = "insert into INVOICELINEACTIVITY (" + TABLE_FIELDS + ") values (" + getParams(10) + ")";
		// STORE sets the nine non-key columns and takes the ID as its tenth parameter, so on
		// update createOrStore binds the ID last.
		STORE = "update INVOICELINEACTIVITY set INVOICELINE_ID = ?, PROCESSINGBUSINESSUNIT_ID = ?, COSTCENTER_ID = ?, YEAR = ?, WEEK = ?, BILLEDQTY = ?, "
				+ "AMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINEACTIVITY_ID = ?";
		REMOVE = "delete from INVOICELINEACTIVITY where INVOICELINEACTIVITY_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceLineActivity po) throws Exception {
		ResultSet rs = null;
		try {
			// LOAD has a single parameter, the activity's ID.
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			// A missing row is reported as an SQLException with vendor code 1403, the same code an
			// update that matches no row raises in createOrStore.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the ID the object already holds, so reading starts at column 2.
			readDataIntoObject(rs, po, 2);
		} finally {
			// The statement was passed in and is left open; only the result set opened here is
			// closed.
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceLineActivity po, int idx, boolean loadAll) throws SQLException {
		// The loadAll flag is ignored, and all columns are read either way.
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceLineActivity po, int idx) throws SQLException {
		// The invoice line is read without a wasNull check, so a NULL column would give an
		// InvoiceLine with ID 0.
		po.setInvoiceLine(new InvoiceLine(rs.getLong(idx++)));
		long businessUnitID = rs.getLong(idx++);
		// wasNull must be called right after getLong of the same column. A NULL business unit
		// becomes null rather than a BusinessUnit with ID 0, and the cost center below is handled
		// the same way.
		po.setProcessingBusinessUnit(rs.wasNull() ? null : new BusinessUnit(businessUnitID));
		long costCenterID = rs.getLong(idx++);
		po.setCostCenter(rs.wasNull() ? null : new CostCenter(costCenterID));
		po.setYear(rs.getInt(idx++));
		po.setWeek(rs.getInt(idx++));
		po.setBilledQty(rs.getDouble(idx++));
		po.setAmount(rs.getDouble(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		// Returns the index after the last column read. Starting at 2 with nine columns, it
		// returns 11.
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, InvoiceLineActivity po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		// On update the existing ID is kept and returned. On insert it is replaced by a fresh
		// value from getTableNextID, and the object takes that value before the insert runs.
		long id = po.getID();
		if (createOperation) {
			id = getTableNextID(Transaction.getConnection(), "INVOICELINEACTIVITY");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		// The invoice line must be set; a null one throws NullPointerException before the
		// statement runs.
		stmt.setLong(idx++, po.getInvoiceLine().getID());
		// A missing business unit or cost center is written as SQL NULL, matching the null that
		// readDataIntoObject produces for those columns.
		if (po.getProcessingBusinessUnit() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getProcessingBusinessUnit().getID());
		}
		if (po.getCostCenter() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getCostCenter().getID());
		}
		stmt.setInt(idx++, po.getYear());
		stmt.setInt(idx++, po.getWeek());
		stmt.setDouble(idx++, po.getBilledQty());
		stmt.setDouble(idx++, po.getAmount());
		stmt.setLong(idx++, sysUserID);
		// The timestamp is the current time at binding, not the object's own value, and the object
		// is not updated with it.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(idx, id);
		}
		// An insert that affects no row is not reported. An update that matches no row, for
		// example because the row was deleted, throws with code 1403.
		if (stmt.executeUpdate() == 0 && !createOperation) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only invoiceLine can be used in selection criteria; any other property, null included,
		// gives null.
		return "invoiceLine".equals(property) ? "INVOICELINE_ID" : null;
	}

	/** The activities matching the criteria (e.g. invoiceLine_id), in the order they were made. */
	@Override
	public ArrayList<InvoiceLineActivity> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null where clause means no criteria: all rows are selected and no variables are bound.
		String where = getSQLWhere(sc);
		ArrayList<InvoiceLineActivity> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select " + TABLE_FIELDS + " from INVOICELINEACTIVITY"
					+ (where == null ? "" : " where " + where) + " order by INVOICELINEACTIVITY_ID");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The ID in column 1 builds the object, and the remaining columns are read from
				// column 2.
				InvoiceLineActivity po = new InvoiceLineActivity(rs.getLong(1));
				readDataIntoObject(rs, po, 2);
				result.add(po);
			}
		} catch (Exception e) {
			// Errors go to ExceptionHandlerServer instead of propagating from here; if it returns,
			// the rows collected so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Both the result set and the statement were opened here, so both are closed.
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceLineActivity po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceLineActivity po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}
}
