/*
 * Persists invoice lines kept as not charged, each holding its invoice header, line type, linked
 * wearer, product, size, finishing method and customer product line IDs, a reason type, and price,
 * quantity and amount. The constructor sets the SQL strings used by the PersistenceDelegate base,
 * and loadInfo, create and store run them through readDataIntoObject and createOrStore.
 * insertAllNotChargedInvoiceLineInBatch writes many lines with the same CREATE statement in one
 * batch. TABLE_FIELDS order, the fifteen CREATE placeholders, createOrStore and the batch binding
 * must all stay aligned.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.NotChargedInvoiceLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDNotChargedInvoiceLine extends PersistenceDelegate<NotChargedInvoiceLine> {

	public PDNotChargedInvoiceLine() {
		TABLE_FIELDS = "NOTCHARGEDINVOICELINE_ID, INVOICEHEADER_ID, INVOICELINETYPE_ID, INVOICELINESUBTYPE, WEAREREMPLOYMENT_LINK_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, PRODUCTLISTPERCUSTOMER_ID, NOCHARGEREASONTYPE, PRICE, BILLEDQTY, AMOUNT, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "NOTCHARGEDINVOICELINE";
		TABLENAME_ID = "NOTCHARGEDINVOICELINE_ID";
		LOAD = "select " + TABLE_FIELDS + " from NOTCHARGEDINVOICELINE where NOTCHARGEDINVOICELINE_ID = ?";
		CREATE = "insert into NOTCHARGEDINVOICELINE (" + TABLE_FIELDS + ") values (" + getParams(15) + ")";
		STORE = "update NOTCHARGEDINVOICELINE set INVOICEHEADER_ID = ?, INVOICELINETYPE_ID = ?, INVOICELINESUBTYPE = ?, WEAREREMPLOYMENT_LINK_ID = ?, PRODUCT_LINK_ID = ?, SIZEDEFINITION_LINK_ID = ?, FINISHINGMETHOD_ID = ?, PRODUCTLISTPERCUSTOMER_ID = ?, NOCHARGEREASONTYPE = ?, PRICE = ?, BILLEDQTY = ?, AMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where NOTCHARGEDINVOICELINE_ID = ?";
		REMOVE = "delete from NOTCHARGEDINVOICELINE where NOTCHARGEDINVOICELINE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from NOTCHARGEDINVOICELINE where NOTCHARGEDINVOICELINE_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, NotChargedInvoiceLine po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			// A missing row is raised as an SQLException with vendor code 1403.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the ID already in po, so reading starts at column 2.
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, NotChargedInvoiceLine po, int idx, boolean loadAll) throws SQLException {
		// loadAll is ignored; both overloads read the same fourteen columns.
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, NotChargedInvoiceLine po, int idx) throws SQLException {
		// Every ID is read with getLong and no wasNull check, so a NULL column arrives as 0 and
		// createOrStore writes it back as 0.
		po.setInvoiceHeaderID(rs.getLong(idx++));
		po.setInvoiceLineTypeID(rs.getLong(idx++));
		po.setInvoiceLineSubType(rs.getLong(idx++));
		po.setWearerEmploymentLinkID(rs.getLong(idx++));
		po.setProductLinkID(rs.getLong(idx++));
		po.setSizeDefinitionLinkID(rs.getLong(idx++));
		po.setFinishingMethodID(rs.getLong(idx++));
		po.setProductListPerCustomerID(rs.getLong(idx++));
		po.setNoChargeReasonType(rs.getInt(idx++));
		po.setPrice(rs.getDouble(idx++));
		po.setBilledQty(rs.getDouble(idx++));
		po.setAmount(rs.getDouble(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		// Starting at 2 this reads fourteen columns and returns 16, the index after the timestamp.
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, NotChargedInvoiceLine po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		// Create puts the new ID at parameter 1 and shifts the rest by one; store binds the same
		// fields at 1 to 14 and the ID at 15 for the WHERE clause.
		if (createOperation) {
			id = getTableNextID(Transaction.getConnection(), "NOTCHARGEDINVOICELINE");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		stmt.setLong(idx++, po.getInvoiceHeaderID());
		stmt.setLong(idx++, po.getInvoiceLineTypeID());
		stmt.setLong(idx++, po.getInvoiceLineSubType());
		stmt.setLong(idx++, po.getWearerEmploymentLinkID());
		stmt.setLong(idx++, po.getProductLinkID());
		stmt.setLong(idx++, po.getSizeDefinitionLinkID());
		stmt.setLong(idx++, po.getFinishingMethodID());
		stmt.setLong(idx++, po.getProductListPerCustomerID());
		stmt.setInt(idx++, po.getNoChargeReasonType());
		stmt.setDouble(idx++, po.getPrice());
		stmt.setDouble(idx++, po.getBilledQty());
		stmt.setDouble(idx++, po.getAmount());
		// User and timestamp come from the caller and the clock, not from the line.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that changes no row fails with vendor code 1403; for create the generated ID
		// is returned.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Returns null for any other name, including the ID, user and timestamp; a null name
		// throws from the String switch.
		switch (property) {
		case "invoiceHeaderID":
			return "INVOICEHEADER_ID";
		case "invoiceLineTypeID":
			return "INVOICELINETYPE_ID";
		case "invoiceLineSubType":
			return "INVOICELINESUBTYPE";
		case "wearerEmploymentLinkID":
			return "WEAREREMPLOYMENT_LINK_ID";
		case "productLinkID":
			return "PRODUCT_LINK_ID";
		case "sizeDefinitionLinkID":
			return "SIZEDEFINITION_LINK_ID";
		case "finishingMethodID":
			return "FINISHINGMETHOD_ID";
		case "productListPerCustomerID":
			return "PRODUCTLISTPERCUSTOMER_ID";
		case "noChargeReasonType":
			return "NOCHARGEREASONTYPE";
		case "price":
			return "PRICE";
		case "billedQty":
			return "BILLEDQTY";
		case "amount":
			return "AMOUNT";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, NotChargedInvoiceLine po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, NotChargedInvoiceLine po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/** Saves the not charged lines of a saved invoice in one batch. */
	public void insertAllNotChargedInvoiceLineInBatch(List<NotChargedInvoiceLine> notChargedInvoiceLines) throws ServerArchipelException {
		// A null or empty list returns before any statement is prepared.
		if (notChargedInvoiceLines == null || notChargedInvoiceLines.isEmpty()) {
			return;
		}
		PreparedStatement stmt = null;
		try {
			// CREATE is prepared once and reused for every row, and getSysUserID is read once, so
			// all rows share the same user.
			stmt = Transaction.getConnection().prepareStatement(CREATE);
			long sysUserID = getSysUserID();
			for (NotChargedInvoiceLine line : notChargedInvoiceLines) {
				// Each line gets its next ID and stores it before binding, so the objects carry
				// their IDs even though nothing is written until executeBatch.
				long id = getTableNextID(Transaction.getConnection(), "NOTCHARGEDINVOICELINE");
				line.setID(id);
				int idx = 1;
				stmt.setLong(idx++, id);
				stmt.setLong(idx++, line.getInvoiceHeaderID());
				stmt.setLong(idx++, line.getInvoiceLineTypeID());
				stmt.setLong(idx++, line.getInvoiceLineSubType());
				stmt.setLong(idx++, line.getWearerEmploymentLinkID());
				stmt.setLong(idx++, line.getProductLinkID());
				stmt.setLong(idx++, line.getSizeDefinitionLinkID());
				stmt.setLong(idx++, line.getFinishingMethodID());
				stmt.setLong(idx++, line.getProductListPerCustomerID());
				stmt.setInt(idx++, line.getNoChargeReasonType());
				stmt.setDouble(idx++, line.getPrice());
				stmt.setDouble(idx++, line.getBilledQty());
				stmt.setDouble(idx++, line.getAmount());
				stmt.setLong(idx++, sysUserID);
				// The clock is read per row at bind time, so timestamps can differ slightly across
				// the batch; the binding order here must keep matching createOrStore's create
				// branch.
				stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
				stmt.addBatch();
			}
			stmt.executeBatch();
		} catch (Exception e) {
			// Any failure, from the ID lookup to executeBatch, is passed to
			// ExceptionHandlerServer.handle, and the statement is closed in finally either way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
