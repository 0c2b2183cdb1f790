/*
 * Tracks batches in VERTEXBATCHCONTROL by batch ID, status, plant, distribution flag and failing
 * invoice ID, and updates the tax status of the invoices a batch covers. Load, create, store and
 * getCollection follow the PersistenceDelegate pattern, with readDataIntoObject and createOrStore
 * sharing the TABLE_FIELDS column order. createBatch inserts a row and then writes the row's own
 * ID into BATCHID. getBatchStatus, updateVertexBatchControlStatus and the invoice update look rows
 * up by BATCHID, not by the row ID. The invoice update reaches the invoices through
 * VERTEXTRANSACTIONLOG rows carrying the same batch ID.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.VertexBatchControl;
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
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDVertexBatchControl extends PersistenceDelegate<VertexBatchControl> {

	public PDVertexBatchControl() {
		TABLE_FIELDS = "VERTEXBATCHCONTROL_ID, BATCHID, BATCHSTATUS, DISTRIBUTIONBATCH, FAILLINGINVOICE_ID, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "VERTEXBATCHCONTROL";
		TABLENAME_ID = "VERTEXBATCHCONTROL_ID";
		LOAD = "select " + TABLE_FIELDS + " from VERTEXBATCHCONTROL where VERTEXBATCHCONTROL_ID = ?";
		// The 8 placeholders match the 8 columns of TABLE_FIELDS, ID included.
		CREATE = "insert into VERTEXBATCHCONTROL (" + TABLE_FIELDS + ") values (" + getParams(8) + ")";
		STORE = "update VERTEXBATCHCONTROL set BATCHID = ?, BATCHSTATUS = ?, DISTRIBUTIONBATCH = ?, FAILLINGINVOICE_ID = ?, PLANT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where VERTEXBATCHCONTROL_ID = ?";
		REMOVE = "delete from VERTEXBATCHCONTROL where VERTEXBATCHCONTROL_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from VERTEXBATCHCONTROL where VERTEXBATCHCONTROL_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, VertexBatchControl po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row raises an SQLException with vendor code 1403.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, VertexBatchControl po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, VertexBatchControl po, int idx) throws SQLException {
		po.setBatchID(rs.getLong(idx++));
		po.setBatchStatus(rs.getInt(idx++));
		// DISTRIBUTIONBATCH holds 'Y' or 'N'; any other value or NULL reads as false.
		po.setDistributionBatch("Y".equals(rs.getString(idx++)));
		// getLong returns 0 for NULL, so a NULL failing invoice or plant ID reads as 0.
		po.setFaillingInvoiceID(rs.getLong(idx++));
		po.setPlantID(rs.getLong(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		// From idx 2 this returns 9, the index after the timestamp.
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, VertexBatchControl po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			id = getTableNextID(Transaction.getConnection(), "VERTEXBATCHCONTROL");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		// Binds whatever batch ID po holds; createBatch overwrites it right after the insert.
		stmt.setLong(idx++, po.getBatchID());
		stmt.setInt(idx++, po.getBatchStatus());
		stmt.setString(idx++, po.isDistributionBatch() ? "Y" : "N");
		stmt.setLong(idx++, po.getFaillingInvoiceID());
		stmt.setLong(idx++, po.getPlantID());
		stmt.setLong(idx++, sysUserID);
		// The audit timestamp comes from the application server's clock, not the database.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			// For STORE the ID fills the WHERE clause as parameter 8.
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// Only an update that matches no row fails, with code 1403.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// A null property throws NullPointerException from the switch; unlisted properties map to
		// null.
		switch (property) {
		case "batchID":
			return "BATCHID";
		case "batchStatus":
			return "BATCHSTATUS";
		case "distributionBatch":
			return "DISTRIBUTIONBATCH";
		case "faillingInvoiceID":
			return "FAILLINGINVOICE_ID";
		case "plantID":
			return "PLANT_ID";
		default:
			return null;
		}
	}

	@Override
	public ArrayList<VertexBatchControl> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// Without a WHERE every row is read, ordered by row ID.
		String sql = "select " + TABLE_FIELDS + " from VERTEXBATCHCONTROL" + (where == null ? "" : " where " + where) + " order by VERTEXBATCHCONTROL_ID";
		ArrayList<VertexBatchControl> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (where != null) {
				// Binds only when a WHERE exists, since otherwise the SQL has no placeholders.
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				VertexBatchControl po = new VertexBatchControl(rs.getLong(1));
				readDataIntoObject(rs, po, 2);
				result.add(po);
			}
		} catch (Exception e) {
			// Errors go to ExceptionHandlerServer; the finally block closes the result set and
			// statement in every case.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public long create(PreparedStatement stmt, VertexBatchControl po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, VertexBatchControl po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/** @return the status of the batch, -1 when it is unknown */
	public int getBatchStatus(long batchID) throws ServerArchipelException {
		// A batch ID with no control row gives -1. If several rows share the batch ID, the first
		// one the query returns is used.
		Integer status = BillingSql.first("select BATCHSTATUS from VERTEXBATCHCONTROL where BATCHID = ?", rs -> rs.getInt(1), batchID);
		return status == null ? -1 : status;
	}

	public void updateVertexBatchControlStatus(long batchID, int status) throws ServerArchipelException {
		// Updates every row with that batch ID, and finding none is not an error. SYSTEMUSER_ID
		// and TIMESTAMP are left unchanged.
		BillingSql.update("update VERTEXBATCHCONTROL set BATCHSTATUS = ? where BATCHID = ?", status, batchID);
	}

	/** Sets the tax status of the batch's invoices (those its transaction log names) to the given failed status. */
	public void updateInvoiceHeaderTaxStatusToFailed(VertexBatchControl batch, String taxStatus) throws ServerArchipelException {
		// INVOICENUMBER is cast to text so it can be compared with the string DOCUMENTNUMBER of
		// the log. taxStatus must hold a decimal integer, or Integer.valueOf throws
		// NumberFormatException.
		BillingSql.update("update INVOICEHEADER set TAXSTATUS = ? where cast(INVOICENUMBER as varchar(30)) in "
				+ "(select DOCUMENTNUMBER from VERTEXTRANSACTIONLOG where BATCHID = ?)", Integer.valueOf(taxStatus), batch.getBatchID());
	}

	/** Creates a batch control whose batch ID is its own ID. @return the batch ID */
	public long createBatch(int batchStatus, long plantID, boolean distributionBatch) throws ServerArchipelException {
		VertexBatchControl batch = new VertexBatchControl();
		batch.setBatchStatus(batchStatus);
		batch.setPlantID(plantID);
		batch.setDistributionBatch(distributionBatch);
		// The row ID returned by create becomes the batch ID. For a returned 57, the follow-up
		// update sets BATCHID to 57 on row 57, and 57 is returned.
		long id = create(batch);
		BillingSql.update("update VERTEXBATCHCONTROL set BATCHID = ? where VERTEXBATCHCONTROL_ID = ?", id, id);
		return id;
	}
}
