/*
 * Maps invoice line adjustments, each a quantity with a reason code and a date range, to rows of
 * INVOICELINEADJUST. loadInfo, create and store bind the constructor's statements by position in
 * TABLE_FIELDS order, and readDataIntoObject reads a row back from column 2. storeAll works
 * outside that path: through BillingSql it deletes and re-inserts every adjustment of one invoice
 * line. It also writes INVOICELINE_ID, a column that TABLE_FIELDS does not list.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceLineAdjust;
import obvatia.bl.garment.ReasonCode;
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
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDInvoiceLineAdjust extends PersistenceDelegate<InvoiceLineAdjust> {

	public PDInvoiceLineAdjust() {
		TABLE_FIELDS = "INVOICELINEADJUST_ID, REASONCODE_ID, QUANTITY, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "INVOICELINEADJUST";
		TABLENAME_ID = "INVOICELINEADJUST_ID";
		LOAD = "select " + TABLE_FIELDS + " from INVOICELINEADJUST where INVOICELINEADJUST_ID = ?";
		CREATE = "insert into INVOICELINEADJUST (" + TABLE_FIELDS + ") values (" + getParams(7) + ")";
		STORE = "update INVOICELINEADJUST set REASONCODE_ID = ?, QUANTITY = ?, STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINEADJUST_ID = ?";
		REMOVE = "delete from INVOICELINEADJUST where INVOICELINEADJUST_ID = ?";
		// Locks the adjustment row and reads who last changed it and when.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICELINEADJUST where INVOICELINEADJUST_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceLineAdjust po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the known ID, so reading starts at column 2.
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceLineAdjust po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceLineAdjust po, int idx) throws SQLException {
		long reasonCodeID = rs.getLong(idx++);
		// A NULL reason code becomes null, not a ReasonCode with ID 0; wasNull has to follow
		// getLong directly.
		po.setReasonCode(rs.wasNull() ? null : new ReasonCode(reasonCodeID));
		po.setQuantity(rs.getDouble(idx++));
		po.setStartDate(rs.getDate(idx++));
		po.setEndDate(rs.getDate(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		// Starting at column 2 and reading six columns, this returns 8.
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, InvoiceLineAdjust po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		// Stays 0 on update, so only create returns a real ID.
		long id = 0;
		if (createOperation) {
			// The object takes the new ID before the insert runs.
			id = getTableNextID(Transaction.getConnection(), "INVOICELINEADJUST");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		if (po.getReasonCode() == null) {
			// A missing reason code is written as SQL NULL, which readDataIntoObject reads back as
			// null.
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getReasonCode().getID());
		}
		stmt.setDouble(idx++, po.getQuantity());
		stmt.setDate(idx++, po.getStartDate());
		stmt.setDate(idx++, po.getEndDate());
		stmt.setLong(idx++, sysUserID);
		// The timestamp is the time of binding; the object's own timestamp is neither used nor
		// updated.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			// The seventh parameter of STORE is the WHERE key.
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matches no row throws with vendor code 1403; inserts are not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// A null property throws NullPointerException from the switch, and unknown names give
		// null.
		switch (property) {
		case "reasonCode":
			return "REASONCODE_ID";
		case "quantity":
			return "QUANTITY";
		case "startDate":
			return "STARTDATE";
		case "endDate":
			return "ENDDATE";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceLineAdjust po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceLineAdjust po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/** Replaces the adjustments of the invoice line with the given ones. */
	public void storeAll(long invoiceLineID, List<InvoiceLineAdjust> adjustments) throws ServerArchipelException {
		// All old rows go first, so a null or empty list leaves the invoice line with no
		// adjustments.
		BillingSql.update("delete from INVOICELINEADJUST where INVOICELINE_ID = ?", invoiceLineID);
		if (adjustments == null) {
			return;
		}
		for (InvoiceLineAdjust adjust : adjustments) {
			// Each adjustment gets a new ID, replacing any it had. For example, three adjustments
			// mean one delete and three inserts with three new IDs.
			long id = getTableNextID("INVOICELINEADJUST");
			adjust.setID(id);
			// The user ID comes from getSysUserID rather than a parameter, and a missing reason
			// code is passed as null.
			BillingSql.update("insert into INVOICELINEADJUST (INVOICELINEADJUST_ID, INVOICELINE_ID, REASONCODE_ID, QUANTITY, STARTDATE, ENDDATE, "
					+ "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)", id, invoiceLineID,
					adjust.getReasonCode() == null ? null : adjust.getReasonCode().getID(), adjust.getQuantity(), adjust.getStartDate(), adjust.getEndDate(),
					getSysUserID(), new Timestamp(System.currentTimeMillis()));
		}
	}
}
