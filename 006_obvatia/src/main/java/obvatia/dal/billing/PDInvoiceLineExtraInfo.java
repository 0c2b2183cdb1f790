/*
 * Holds one row of price list and tax data per invoice line, keyed by the invoice line ID itself,
 * so create writes the ID the object carries instead of generating one. Besides the positional
 * loadInfo, create and store paths, it offers lookups through BillingSql: one line's info or tax,
 * and the tax summed over an invoice header's lines. getForInvoiceLine also feeds the copy of an
 * original line's info to a credit line. readDataIntoObject is the one place that turns a row into
 * an object.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceLineExtraInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

@Repository
public class PDInvoiceLineExtraInfo extends PersistenceDelegate<InvoiceLineExtraInfo> {

	public PDInvoiceLineExtraInfo() {
		TABLE_FIELDS = "INVOICELINE_ID, GENERALPRICELIST_ID, PRICELISTTYPE, TOTALTAX, TOTALTAXPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "INVOICELINEEXTRAINFO";
		TABLENAME_ID = "INVOICELINE_ID";
		LOAD = "select " + TABLE_FIELDS + " from INVOICELINEEXTRAINFO where INVOICELINE_ID = ?";
		CREATE = "insert into INVOICELINEEXTRAINFO (" + TABLE_FIELDS + ") values (" + getParams(7) + ")";
		STORE = "update INVOICELINEEXTRAINFO set GENERALPRICELIST_ID = ?, PRICELISTTYPE = ?, TOTALTAX = ?, TOTALTAXPERCENTAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINE_ID = ?";
		REMOVE = "delete from INVOICELINEEXTRAINFO where INVOICELINE_ID = ?";
		// Locks the line's row and reads who last changed it and when.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICELINEEXTRAINFO where INVOICELINE_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceLineExtraInfo po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the line ID the object already holds, so reading starts at column 2.
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceLineExtraInfo po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceLineExtraInfo po, int idx) throws SQLException {
		// GENERALPRICELIST_ID is read with no wasNull check, so NULL comes back as 0, and create
		// and store then write it as 0 rather than NULL.
		po.setGeneralPriceListId(rs.getLong(idx++));
		po.setPriceListType(rs.getInt(idx++));
		po.setTotalTax(rs.getDouble(idx++));
		po.setTotalTaxPercentage(rs.getDouble(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		// Starting at column 2 and reading six columns, this returns 8.
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, InvoiceLineExtraInfo po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// The key is the invoice line ID set on the object; no new ID is drawn.
			id = po.getID();
			stmt.setLong(idx++, id);
		}
		stmt.setLong(idx++, po.getGeneralPriceListId());
		stmt.setInt(idx++, po.getPriceListType());
		stmt.setDouble(idx++, po.getTotalTax());
		stmt.setDouble(idx++, po.getTotalTaxPercentage());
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
		// The key column has no property here. A null property throws NullPointerException from
		// the switch, and unknown names give null.
		switch (property) {
		case "generalPriceListId":
			return "GENERALPRICELIST_ID";
		case "priceListType":
			return "PRICELISTTYPE";
		case "totalTax":
			return "TOTALTAX";
		case "totalTaxPercentage":
			return "TOTALTAXPERCENTAGE";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceLineExtraInfo po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceLineExtraInfo po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/** @return the extra info saved for the invoice line, or null */
	public InvoiceLineExtraInfo getForInvoiceLine(long invoiceLineID) throws ServerArchipelException {
		return BillingSql.first("select " + TABLE_FIELDS + " from INVOICELINEEXTRAINFO where INVOICELINE_ID = ?", rs -> {
			// The row's INVOICELINE_ID in column 1 becomes the object's ID.
			InvoiceLineExtraInfo info = new InvoiceLineExtraInfo(rs.getLong(1));
			readDataIntoObject(rs, info, 2);
			return info;
		}, invoiceLineID);
	}

	public double getTotalTax(long invoiceLineID) throws ServerArchipelException {
		return BillingSql.doubleValue("select TOTALTAX from INVOICELINEEXTRAINFO where INVOICELINE_ID = ?", invoiceLineID);
	}

	/** @return the tax of all lines of the invoice */
	public double getSumTotalTax(long invoiceHeaderID) throws ServerArchipelException {
		// The inner join means lines without an extra info row add nothing to the sum.
		return BillingSql.doubleValue("select sum(E.TOTALTAX) from INVOICELINEEXTRAINFO E join INVOICELINE IL on IL.INVOICELINE_ID = E.INVOICELINE_ID "
				+ "where IL.INVOICEHEADER_ID = ?", invoiceHeaderID);
	}

	/**
	 * Copies the original line's extra info to the credit line, the tax negated; a partly credited
	 * percentage special charge line keeps its price info but gets no tax.
	 */
	public void copyLinesForCreditInvoice(long originalInvoiceLineID, long creditInvoiceLineID, boolean partlyCredited) throws ServerArchipelException {
		// If the original line has no extra info, nothing is copied.
		InvoiceLineExtraInfo info = getForInvoiceLine(originalInvoiceLineID);
		if (info == null) {
			return;
		}
		// Re-keying the info to the credit line ID makes create insert a new row for that line;
		// the original row is not touched.
		info.setID(creditInvoiceLineID);
		// On a full credit a total tax of 12.50 becomes -12.50 and the percentage is kept. On a
		// partial credit both become 0.
		info.setTotalTax(partlyCredited ? 0 : -info.getTotalTax());
		if (partlyCredited) {
			info.setTotalTaxPercentage(0);
		}
		create(info);
	}
}
