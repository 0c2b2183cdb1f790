/*
 * Keeps one credit reason record per invoice header in INVOICEHEADERREASON, keyed by the header's
 * own ID rather than a newly drawn one. The constructor fixes the SQL texts that the
 * PersistenceDelegate base runs, and loadInfo, create and store bind and read the columns in
 * TABLE_FIELDS order. Every write stamps the current time and the acting system user.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceHeaderReason;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

@Repository
public class PDInvoiceHeaderReason extends PersistenceDelegate<InvoiceHeaderReason> {

	public PDInvoiceHeaderReason() {
		TABLE_FIELDS = "INVOICEHEADER_ID, CREDITREASONCODE_ID, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "INVOICEHEADERREASON";
		TABLENAME_ID = "INVOICEHEADER_ID";
		LOAD = "select " + TABLE_FIELDS + " from INVOICEHEADERREASON where INVOICEHEADER_ID = ?";
		// getParams(4) has to stay in step with the four columns of TABLE_FIELDS, so adding a
		// column means changing both.
		CREATE = "insert into INVOICEHEADERREASON (" + TABLE_FIELDS + ") values (" + getParams(4) + ")";
		// The key comes last in STORE, which is why createOrStore binds the ID after all other
		// values on an update.
		STORE = "update INVOICEHEADERREASON set CREDITREASONCODE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEHEADER_ID = ?";
		REMOVE = "delete from INVOICEHEADERREASON where INVOICEHEADER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICEHEADERREASON where INVOICEHEADER_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceHeaderReason po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A header without a reason row is reported as an SQLException carrying vendor
				// code 1403, the same signal createOrStore gives when an update changes nothing.
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the ID po already holds, so reading starts at column 2 and follows
			// TABLE_FIELDS from there.
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceHeaderReason po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceHeaderReason po, int idx) throws SQLException {
		long creditReasonCodeID = rs.getLong(idx++);
		po.setCreditReasonCode(rs.wasNull() ? null : new ReasonCode(creditReasonCodeID));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, InvoiceHeaderReason po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// No ID is drawn here: the row takes the invoice header's ID, so the caller must put
			// that ID on po before create, and it is also what create returns.
			id = po.getID();
			stmt.setLong(idx++, id);
		}
		// A missing reason code is written as SQL NULL, and readDataIntoObject turns NULL back
		// into a null ReasonCode through wasNull.
		if (po.getCreditReasonCode() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getCreditReasonCode().getID());
		}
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
		case "creditReasonCode":
			return "CREDITREASONCODE_ID";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceHeaderReason po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceHeaderReason po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}
}
