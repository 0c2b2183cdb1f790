/*
 * Maps InvoiceAppendix objects to rows of the INVOICEAPPENDIX table and answers which invoice
 * appendices have data to show. The constructor fills the inherited SQL strings. loadInfo binds
 * the ID into LOAD and hands the row to readDataIntoObject, while create and store both go through
 * createOrStore, which binds values in the column order shared by TABLE_FIELDS, CREATE and STORE.
 * The check methods pass SQL text, a row mapper and bound values to BillingSql and never touch the
 * appendix row itself.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceAppendix;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDInvoiceAppendix extends PersistenceDelegate<InvoiceAppendix> {

	public PDInvoiceAppendix() {
		TABLE_FIELDS = "INVOICEAPPENDIX_ID, INVOICEAPPENDIXTYPE, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "INVOICEAPPENDIX";
		TABLENAME_ID = "INVOICEAPPENDIX_ID";
		LOAD = "select " + TABLE_FIELDS + " from INVOICEAPPENDIX where INVOICEAPPENDIX_ID = ?";
		// The count given to getParams must stay equal to the four columns in TABLE_FIELDS
		// whenever a column is added or removed.
		CREATE = "insert into INVOICEAPPENDIX (" + TABLE_FIELDS + ") values (" + getParams(4) + ")";
		// The ID comes last so that createOrStore can bind the same leading values for insert and
		// update and append the ID only for the WHERE clause.
		STORE = "update INVOICEAPPENDIX set INVOICEAPPENDIXTYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEAPPENDIX_ID = ?";
		REMOVE = "delete from INVOICEAPPENDIX where INVOICEAPPENDIX_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICEAPPENDIX where INVOICEAPPENDIX_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceAppendix po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row raises an SQLException with vendor code 1403 instead of returning
				// an unfilled po.
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the ID already on po, so reading starts at 2. Only the result set is
			// closed here; the statement stays with the caller.
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceAppendix po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceAppendix po, int idx) throws SQLException {
		po.setInvoiceAppendixType(rs.getInt(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		// Returns the next column index, idx + 3, so a caller reading a wider row can continue
		// from there.
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, InvoiceAppendix po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// On insert the new ID is drawn on the transaction's connection and set on po before
			// the insert executes.
			id = getTableNextID(Transaction.getConnection(), "INVOICEAPPENDIX");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		stmt.setInt(idx++, po.getInvoiceAppendixType());
		stmt.setLong(idx++, sysUserID);
		// The timestamp is the clock at bind time, not po's own value, and po is not given it.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// Only an update checks the count: zero rows means the ID matched nothing, and it fails
		// like a missing row on load. store discards the returned id, which stays 0.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
		case "invoiceAppendixType":
			return "INVOICEAPPENDIXTYPE";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceAppendix po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceAppendix po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Shared FROM and WHERE text with one placeholder, the invoice header ID. It keeps lines tied
	 * to a wearer employment link above 0 and having one of the three listed line types, so both
	 * overloads test the same lines.
	 */
	private static final String GARMENT_CHARGE_LINES = "from INVOICELINE IL join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID "
			+ "join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID "
			+ "where IL.INVOICEHEADER_ID = ? and ILP.WEAREREMPLOYMENT_LINK_ID > 0 and ILT.TYPE in (3, 6, 9)";

	/** @return whether the invoice charges wearers for replaced, repaired or lost garments */
	public boolean checkAppendixGarmentCharges(long invoiceHeaderID) throws ServerArchipelException {
		return BillingSql.exists("select 1 " + GARMENT_CHARGE_LINES, invoiceHeaderID);
	}

	/** @return the lines of the garment charges appendix: code, description, quantity and amount per charged wearer */
	public ArrayList<Object[]> checkAppendixGarmentCharges(long invoiceHeaderID, String languageCode) throws ServerArchipelException {
		// Ordering by wearer link and then line number keeps each wearer's lines together. The
		// array slots are link, code, description, quantity and amount, with NULL numbers read as
		// 0.
		return BillingSql.list("select ILP.WEAREREMPLOYMENT_LINK_ID, IL.CODE, IL.DESCRIPTION, IL.BILLEDQTY, IL.AMOUNT " + GARMENT_CHARGE_LINES
				+ " order by ILP.WEAREREMPLOYMENT_LINK_ID, IL.LINENUMBER",
				rs -> new Object[] { rs.getLong(1), rs.getString(2), rs.getString(3), rs.getDouble(4), rs.getDouble(5) }, invoiceHeaderID);
	}

	/** @return whether wearers of the customer still have garments to return */
	public boolean checkAppendixToBeReturnedGarments(long customerNumber, String languageCode, long invoiceHeaderID) throws ServerArchipelException {
		// The join goes from inventory through employment and distribution point to the customer,
		// which is matched by customer number rather than by customer ID.
		return BillingSql.exists("select 1 from WEARERINVENTORY WI join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID "
				+ "join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = WE.DISTRIBUTIONPOINT_ID join CUSTOMER C on C.CUSTOMER_ID = DP.CUSTOMER_ID "
				+ "where C.CUSTOMERNUMBER = ? and WI.QTYTOBERETURNEDREPLACEMENT > 0", customerNumber);
	}

	/** @return whether the invoice's lines have additions (quantities per wearer and week) */
	public boolean checkAppendixInvoiceAdditions(long invoiceHeaderID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from INVOICELINEADDITION A join INVOICELINE IL on IL.INVOICELINE_ID = A.INVOICELINE_ID where IL.INVOICEHEADER_ID = ?",
				invoiceHeaderID);
	}

	/** The Benelux layout of the additions appendix prints the same additions. */
	public boolean checkAppendixInvoiceAdditionsBNL(long invoiceHeaderID, String languageCode) throws ServerArchipelException {
		return checkAppendixInvoiceAdditions(invoiceHeaderID);
	}
}
