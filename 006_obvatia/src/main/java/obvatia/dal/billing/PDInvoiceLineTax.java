/*
 * Keeps the taxes computed for invoice lines, one row per tax with its own generated ID, tagged by
 * tax group and by tax type and jurisdiction layer. loadInfo, create and store bind statements by
 * position in TABLE_FIELDS order, and getCollection selects by criteria whose columns
 * getDBColumnByProperty supplies. The remaining methods act on whole lines or invoices through
 * BillingSql: they load, test and delete a line's taxes, sum tax amounts over an invoice header,
 * and copy taxes to a credit line. loadAll feeds both credit copy methods, which insert each
 * loaded row again through create, so every copy gets a new ID.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineTax;
import obvatia.bl.billing.TaxGroup;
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
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDInvoiceLineTax extends PersistenceDelegate<InvoiceLineTax> {

	public PDInvoiceLineTax() {
		TABLE_FIELDS = "INVOICELINETAX_ID, INVOICELINE_ID, TAXGROUP_ID, TAXTYPE, JURISDICTIONLAYER, AMOUNT, PERCENTAGE, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "INVOICELINETAX";
		TABLENAME_ID = "INVOICELINETAX_ID";
		LOAD = "select " + TABLE_FIELDS + " from INVOICELINETAX where INVOICELINETAX_ID = ?";
		CREATE = "insert into INVOICELINETAX (" + TABLE_FIELDS + ") values (" + getParams(9) + ")";
		STORE = "update INVOICELINETAX set INVOICELINE_ID = ?, TAXGROUP_ID = ?, TAXTYPE = ?, JURISDICTIONLAYER = ?, AMOUNT = ?, PERCENTAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINETAX_ID = ?";
		REMOVE = "delete from INVOICELINETAX where INVOICELINETAX_ID = ?";
		// Locks the tax row and reads who last changed it and when.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICELINETAX where INVOICELINETAX_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceLineTax po) throws Exception {
		ResultSet rs = null;
		try {
			// LOAD has a single parameter, the tax row's ID.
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
	public int readDataIntoObject(ResultSet rs, InvoiceLineTax po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceLineTax po, int idx) throws SQLException {
		long invoiceLineID = rs.getLong(idx++);
		// The invoice line and tax group may both be NULL and come back as null objects rather
		// than IDs of 0; wasNull must follow each getLong.
		po.setInvoiceLine(rs.wasNull() ? null : new InvoiceLine(invoiceLineID));
		long taxGroupID = rs.getLong(idx++);
		po.setTaxGroup(rs.wasNull() ? null : new TaxGroup(taxGroupID));
		po.setTaxType(rs.getInt(idx++));
		po.setJurisdictionLayer(rs.getInt(idx++));
		po.setAmount(rs.getDouble(idx++));
		po.setPercentage(rs.getDouble(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		// Starting at column 2 and reading eight columns, this returns 10.
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, InvoiceLineTax po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// create replaces any ID the object has. The credit copy methods rely on this, because
			// they pass taxes that still carry the original rows' IDs.
			id = getTableNextID(Transaction.getConnection(), "INVOICELINETAX");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		// A missing invoice line or tax group is written as SQL NULL, which readDataIntoObject
		// reads back as null.
		if (po.getInvoiceLine() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getInvoiceLine().getID());
		}
		if (po.getTaxGroup() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getTaxGroup().getID());
		}
		stmt.setInt(idx++, po.getTaxType());
		stmt.setInt(idx++, po.getJurisdictionLayer());
		stmt.setDouble(idx++, po.getAmount());
		stmt.setDouble(idx++, po.getPercentage());
		stmt.setLong(idx++, sysUserID);
		// The timestamp is the time of binding; the object's own timestamp is neither used nor
		// updated.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			// The ninth parameter of STORE is the WHERE key.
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
		// Every non-key column except the user and timestamp can be a criterion. A null property
		// throws NullPointerException from the switch.
		switch (property) {
		case "invoiceLine":
			return "INVOICELINE_ID";
		case "taxGroup":
			return "TAXGROUP_ID";
		case "taxType":
			return "TAXTYPE";
		case "jurisdictionLayer":
			return "JURISDICTIONLAYER";
		case "amount":
			return "AMOUNT";
		case "percentage":
			return "PERCENTAGE";
		default:
			return null;
		}
	}

	@Override
	public ArrayList<InvoiceLineTax> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// Rows come in ID order, unlike loadAll, which orders by jurisdiction layer.
		String sql = "select " + TABLE_FIELDS + " from INVOICELINETAX" + (where == null ? "" : " where " + where) + " order by INVOICELINETAX_ID";
		ArrayList<InvoiceLineTax> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The ID in column 1 builds the object, and readDataIntoObject fills the rest.
				InvoiceLineTax po = new InvoiceLineTax(rs.getLong(1));
				readDataIntoObject(rs, po, 2);
				result.add(po);
			}
		} catch (Exception e) {
			// Errors go to ExceptionHandlerServer instead of propagating from here; if it returns,
			// the rows collected so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceLineTax po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceLineTax po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	public List<InvoiceLineTax> loadAll(long invoiceLineID) throws ServerArchipelException {
		// Taxes come lowest jurisdiction layer first, and rows with equal layers have no set
		// order.
		return BillingSql.list("select " + TABLE_FIELDS + " from INVOICELINETAX where INVOICELINE_ID = ? order by JURISDICTIONLAYER", rs -> {
			InvoiceLineTax tax = new InvoiceLineTax(rs.getLong(1));
			readDataIntoObject(rs, tax, 2);
			return tax;
		}, invoiceLineID);
	}

	public boolean existTaxesForInvoiceLine(long invoiceLineID) throws ServerArchipelException {
		// Only tells whether at least one tax row exists for the line, not how many.
		return BillingSql.exists("select 1 from INVOICELINETAX where INVOICELINE_ID = ?", invoiceLineID);
	}

	public void deleteTaxesForInvoiceLine(long invoiceLineID) throws ServerArchipelException {
		BillingSql.update("delete from INVOICELINETAX where INVOICELINE_ID = ?", invoiceLineID);
	}

	public void deleteTaxesForInvoiceHeader(long invoiceHeaderID) throws ServerArchipelException {
		// Removes the taxes of every line of the header in one statement through the subquery.
		BillingSql.update("delete from INVOICELINETAX where INVOICELINE_ID in (select INVOICELINE_ID from INVOICELINE where INVOICEHEADER_ID = ?)",
				invoiceHeaderID);
	}

	/** @return the tax of the invoice's lines of that tax type and jurisdiction layer (state 0, county 1, city 2 ...) */
	public double getTotalInvoiceLinesTaxAmountForUS(long invoiceHeaderID, int taxType, int jurisdictionLayer) throws ServerArchipelException {
		// Only taxes whose line belongs to the header and whose type and layer both match are
		// summed. For example, rows of 3.00 and 4.50 give 7.50.
		return BillingSql.doubleValue("select sum(T.AMOUNT) from INVOICELINETAX T join INVOICELINE IL on IL.INVOICELINE_ID = T.INVOICELINE_ID "
				+ "where IL.INVOICEHEADER_ID = ? and T.TAXTYPE = ? and T.JURISDICTIONLAYER = ?", invoiceHeaderID, taxType, jurisdictionLayer);
	}

	/** @return the tax of the invoice's lines in the tax group with that code */
	public double getTotalInvoiceLinesTaxAmountForEU(long invoiceHeaderID, String taxGroupCode) throws ServerArchipelException {
		// The inner join with TAXGROUP leaves out taxes that have no tax group.
		return BillingSql.doubleValue("select sum(T.AMOUNT) from INVOICELINETAX T join INVOICELINE IL on IL.INVOICELINE_ID = T.INVOICELINE_ID "
				+ "join TAXGROUP TG on TG.TAXGROUP_ID = T.TAXGROUP_ID where IL.INVOICEHEADER_ID = ? and TG.CODE = ?", invoiceHeaderID, taxGroupCode);
	}

	/** Copies the taxes of the original line to the credit line with the amounts negated. */
	public void copyLinesForCreditInvoice(long originalInvoiceLineID, long creditInvoiceLineID) throws ServerArchipelException {
		for (InvoiceLineTax tax : loadAll(originalInvoiceLineID)) {
			// Each tax is pointed at the credit line and negated: an amount of 4.50 is inserted as
			// -4.50 with the same group, type, layer and percentage, under a new ID from create.
			tax.setInvoiceLine(new InvoiceLine(creditInvoiceLineID));
			tax.setAmount(-tax.getAmount());
			create(tax);
		}
	}

	/** A partly credited percentage special charge line gets the tax percentages but no amounts. */
	public void copyLinesForCreditInvoiceSpecialChargeLine(long originalInvoiceLineID, long creditInvoiceLineID) throws ServerArchipelException {
		for (InvoiceLineTax tax : loadAll(originalInvoiceLineID)) {
			// An amount of 4.50 is inserted as 0, while group, type, layer and percentage are
			// kept.
			tax.setInvoiceLine(new InvoiceLine(creditInvoiceLineID));
			tax.setAmount(0);
			create(tax);
		}
	}

	/** @return per tax group of the invoice's line taxes: tax group ID, code, description, summed amount and highest percentage */
	public List<Object[]> getTaxPerTaxGroup(long invoiceHeaderID) throws ServerArchipelException {
		// Lines with INVOICELINETYPE_ID 18 are left out, and taxes without a tax group drop out
		// through the join. For example, two rows of one group with amounts 1.00 and 2.00 at 5 and
		// 6 percent give a single entry with 3.00 and 6. Each array holds Long, String, String,
		// Double and Double in that order.
		return BillingSql.list("select TG.TAXGROUP_ID, TG.CODE, TG.DESCRIPTION, sum(T.AMOUNT), max(T.PERCENTAGE) from INVOICELINETAX T "
				+ "join INVOICELINE IL on IL.INVOICELINE_ID = T.INVOICELINE_ID join TAXGROUP TG on TG.TAXGROUP_ID = T.TAXGROUP_ID "
				+ "where IL.INVOICEHEADER_ID = ? and IL.INVOICELINETYPE_ID <> 18 group by TG.TAXGROUP_ID, TG.CODE, TG.DESCRIPTION order by TG.CODE",
				rs -> new Object[] { rs.getLong(1), rs.getString(2), rs.getString(3), rs.getDouble(4), rs.getDouble(5) }, invoiceHeaderID);
	}
}
