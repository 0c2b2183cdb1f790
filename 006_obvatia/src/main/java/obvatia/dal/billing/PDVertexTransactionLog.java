/*
 * Records per batch and invoice line the product code, extended price, tax amount, combined rate,
 * status, tax area and any error text in VERTEXTRANSACTIONLOG. Loading, creating, storing and
 * listing follow the PersistenceDelegate pattern, with readDataIntoObject and createOrStore bound
 * to the TABLE_FIELDS column order. Unlike the other delegates here, getDBColumnByProperty also
 * accepts a column name given verbatim. Two extra queries report whether a batch has any log rows
 * and whether a product carries the tax-only adjustment flag. PDVertexBatchControl matches the
 * DOCUMENTNUMBER column stored here against invoice numbers.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.VertexTransactionLog;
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
public class PDVertexTransactionLog extends PersistenceDelegate<VertexTransactionLog> {

	public PDVertexTransactionLog() {
		TABLE_FIELDS = "VERTEXTRANSACTIONLOG_ID, BATCHID, INVOICELINE_ID, PRODUCTCODE, EXTENDEDPRICE, TAXAMOUNT, COMBINEDRATE, BATCHTYPE, DOCUMENTNUMBER, ERRORTEXT, ROOTEXCEPTION, STATUS, TAXAREAID, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "VERTEXTRANSACTIONLOG";
		TABLENAME_ID = "VERTEXTRANSACTIONLOG_ID";
		LOAD = "select " + TABLE_FIELDS + " from VERTEXTRANSACTIONLOG where VERTEXTRANSACTIONLOG_ID = ?";
		// The 15 placeholders match the 15 columns of TABLE_FIELDS, ID included.
		CREATE = "insert into VERTEXTRANSACTIONLOG (" + TABLE_FIELDS + ") values (" + getParams(15) + ")";
		STORE = "update VERTEXTRANSACTIONLOG set BATCHID = ?, INVOICELINE_ID = ?, PRODUCTCODE = ?, EXTENDEDPRICE = ?, TAXAMOUNT = ?, COMBINEDRATE = ?, BATCHTYPE = ?, DOCUMENTNUMBER = ?, ERRORTEXT = ?, ROOTEXCEPTION = ?, STATUS = ?, TAXAREAID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where VERTEXTRANSACTIONLOG_ID = ?";
		REMOVE = "delete from VERTEXTRANSACTIONLOG where VERTEXTRANSACTIONLOG_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from VERTEXTRANSACTIONLOG where VERTEXTRANSACTIONLOG_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, VertexTransactionLog po) throws Exception {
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
	public int readDataIntoObject(ResultSet rs, VertexTransactionLog po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, VertexTransactionLog po, int idx) throws SQLException {
		po.setBatchID(rs.getLong(idx++));
		po.setInvoiceLineID(rs.getLong(idx++));
		po.setProductCode(rs.getString(idx++));
		// getDouble and getInt return 0 for NULL, so a NULL price, amount, rate, type or status
		// reads as 0.
		po.setExtendedPrice(rs.getDouble(idx++));
		po.setTaxAmount(rs.getDouble(idx++));
		po.setCombinedRate(rs.getDouble(idx++));
		po.setBatchType(rs.getInt(idx++));
		po.setDocumentNumber(rs.getString(idx++));
		po.setErrorText(rs.getString(idx++));
		po.setRootException(rs.getString(idx++));
		po.setStatus(rs.getInt(idx++));
		po.setTaxAreaID(rs.getString(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		// From idx 2 this returns 16, the index after the timestamp.
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, VertexTransactionLog po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			id = getTableNextID(Transaction.getConnection(), "VERTEXTRANSACTIONLOG");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		stmt.setLong(idx++, po.getBatchID());
		stmt.setLong(idx++, po.getInvoiceLineID());
		stmt.setString(idx++, po.getProductCode());
		stmt.setDouble(idx++, po.getExtendedPrice());
		stmt.setDouble(idx++, po.getTaxAmount());
		stmt.setDouble(idx++, po.getCombinedRate());
		stmt.setInt(idx++, po.getBatchType());
		stmt.setString(idx++, po.getDocumentNumber());
		stmt.setString(idx++, po.getErrorText());
		stmt.setString(idx++, po.getRootException());
		stmt.setInt(idx++, po.getStatus());
		stmt.setString(idx++, po.getTaxAreaID());
		stmt.setLong(idx++, sysUserID);
		// The audit timestamp is taken from the application server's clock at write time.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			// For STORE the ID fills the WHERE clause as parameter 15.
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// Only an update that finds no row fails, with code 1403.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// A null property throws NullPointerException from the switch before any case or the
		// default is reached.
		switch (property) {
		case "batchID":
			return "BATCHID";
		case "invoiceLineID":
			return "INVOICELINE_ID";
		case "productCode":
			return "PRODUCTCODE";
		case "extendedPrice":
			return "EXTENDEDPRICE";
		case "taxAmount":
			return "TAXAMOUNT";
		case "combinedRate":
			return "COMBINEDRATE";
		case "batchType":
			return "BATCHTYPE";
		case "documentNumber":
			return "DOCUMENTNUMBER";
		case "errorText":
			return "ERRORTEXT";
		case "rootException":
			return "ROOTEXCEPTION";
		case "status":
			return "STATUS";
		case "taxAreaID":
			return "TAXAREAID";
		// The match is case-sensitive and needs word boundaries around the name. "BATCHID" or
		// "SYSTEMUSER_ID" is returned as given, while "batchid" and "BATCH" give null. "ID" also
		// gives null, because the letters and underscores before it are word characters.
		// Pattern.quote makes regex characters in the property match literally.
		default:
			// a column name of the table may be given as it is
			return TABLE_FIELDS.matches("(?s).*\\b" + java.util.regex.Pattern.quote(property) + "\\b.*") ? property : null;
		}
	}

	@Override
	public ArrayList<VertexTransactionLog> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// Without a WHERE every row is read, ordered by row ID.
		String sql = "select " + TABLE_FIELDS + " from VERTEXTRANSACTIONLOG" + (where == null ? "" : " where " + where) + " order by VERTEXTRANSACTIONLOG_ID";
		ArrayList<VertexTransactionLog> result = new ArrayList<>();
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
				VertexTransactionLog po = new VertexTransactionLog(rs.getLong(1));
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
	public long create(PreparedStatement stmt, VertexTransactionLog po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, VertexTransactionLog po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/** @return whether no response has been logged for the batch yet, so its import has to wait */
	public boolean shouldSkipBatch(long batchID) throws ServerArchipelException {
		// True when no log row carries the batch ID, which includes a batch ID never used.
		return !BillingSql.exists("select 1 from VERTEXTRANSACTIONLOG where BATCHID = ?", batchID);
	}

	/** @return whether the product is billed as a tax-only adjustment */
	public boolean isProductForTaxOnlyAdjustmentInd(long productID) throws ServerArchipelException {
		// Only an exact 'Y' in TAXONLYADJUSTMENTIND counts; an unknown product ID gives false.
		return BillingSql.exists("select 1 from PRODUCT where PRODUCT_ID = ? and TAXONLYADJUSTMENTIND = 'Y'", productID);
	}
}
