/*
 * Stores and reads LastRepairPriceUsed rows, one repair type price per row linked to a customer,
 * through the SQL strings set in the constructor. loadInfo and getLinesToInvoice turn rows into
 * objects through readDataIntoObject, and create and store both bind through createOrStore. Both
 * methods rely on the column order of TABLE_FIELDS, so any column change has to be made in every
 * SQL string and in both methods.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.LastRepairPriceUsed;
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
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDLastRepairPriceUsed extends PersistenceDelegate<LastRepairPriceUsed> {

	public PDLastRepairPriceUsed() {
		// Ten columns: the ID, then nine data columns ending with the user and the timestamp.
		TABLE_FIELDS = "LASTREPAIRPRICEUSED_ID, CUSTOMER_LINK_ID, CREATIONINVOICEHEADER_ID, INVOICEHEADER_ID, GENERALPRICELIST_ID, PRICELISTTYPE, PRICE, REPAIRTYPE_ID, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "LASTREPAIRPRICEUSED";
		TABLENAME_ID = "LASTREPAIRPRICEUSED_ID";
		LOAD = "select " + TABLE_FIELDS + " from LASTREPAIRPRICEUSED where LASTREPAIRPRICEUSED_ID = ?";
		// getParams receives 10, one placeholder for each column of TABLE_FIELDS, the ID included.
		CREATE = "insert into LASTREPAIRPRICEUSED (" + TABLE_FIELDS + ") values (" + getParams(10) + ")";
		// The nine SET columns come first and the ID is the tenth parameter, the order in which
		// createOrStore binds them.
		STORE = "update LASTREPAIRPRICEUSED set CUSTOMER_LINK_ID = ?, CREATIONINVOICEHEADER_ID = ?, INVOICEHEADER_ID = ?, GENERALPRICELIST_ID = ?, PRICELISTTYPE = ?, PRICE = ?, REPAIRTYPE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LASTREPAIRPRICEUSED_ID = ?";
		REMOVE = "delete from LASTREPAIRPRICEUSED where LASTREPAIRPRICEUSED_ID = ?";
		// Returns the last user and timestamp of one row and locks the row until the transaction
		// ends.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from LASTREPAIRPRICEUSED where LASTREPAIRPRICEUSED_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LastRepairPriceUsed po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			// No row for the ID raises an SQLException with error code 1403.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// po already holds the ID from column 1, so reading begins at column 2.
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * loadAll has no effect here.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, LastRepairPriceUsed po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, LastRepairPriceUsed po, int idx) throws SQLException {
		// Starting at 2, this reads columns 2 to 10 and returns 11.
		po.setCustomerLinkId(rs.getLong(idx++));
		po.setCreationInvoiceHeaderId(rs.getLong(idx++));
		long invoiceHeaderID = rs.getLong(idx++);
		// wasNull must follow the getLong of that same column. A NULL header ID becomes a null
		// header, while other NULL IDs arrive as 0.
		po.setInvoiceHeader(rs.wasNull() ? null : new InvoiceHeader(invoiceHeaderID));
		po.setGeneralPriceListId(rs.getLong(idx++));
		po.setPriceListType(rs.getInt(idx++));
		po.setPrice(rs.getDouble(idx++));
		po.setRepairTypeId(rs.getLong(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, LastRepairPriceUsed po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// po receives the ID from getTableNextID before the insert is executed.
			id = getTableNextID(Transaction.getConnection(), "LASTREPAIRPRICEUSED");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		stmt.setLong(idx++, po.getCustomerLinkId());
		stmt.setLong(idx++, po.getCreationInvoiceHeaderId());
		// A missing header is stored as SQL NULL.
		if (po.getInvoiceHeader() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getInvoiceHeader().getID());
		}
		stmt.setLong(idx++, po.getGeneralPriceListId());
		stmt.setInt(idx++, po.getPriceListType());
		stmt.setDouble(idx++, po.getPrice());
		stmt.setLong(idx++, po.getRepairTypeId());
		// The passed user and the current local time are stored, not po's own values.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		// On update the ID fills the where clause of STORE, so it has to be bound last.
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// Zero rows on update means no row has po's ID and raises error code 1403. Inserts are not
		// checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// Returns 0 when called for an update.
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Unmapped names, including ID, user and timestamp, return null. A null argument throws
		// NullPointerException from the switch.
		switch (property) {
		case "customerLinkId":
			return "CUSTOMER_LINK_ID";
		case "creationInvoiceHeaderId":
			return "CREATIONINVOICEHEADER_ID";
		case "invoiceHeader":
			return "INVOICEHEADER_ID";
		case "generalPriceListId":
			return "GENERALPRICELIST_ID";
		case "priceListType":
			return "PRICELISTTYPE";
		case "price":
			return "PRICE";
		case "repairTypeId":
			return "REPAIRTYPE_ID";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, LastRepairPriceUsed po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, LastRepairPriceUsed po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/** @return the prices of the customer last used on an invoice, which the next invoice checks for changes */
	public ArrayList<LastRepairPriceUsed> getLinesToInvoice(long customerID) throws ServerArchipelException {
		// Column 1 is used to construct each object and the other columns are read from 2 on. The
		// rows have no defined order.
		return BillingSql.list("select " + TABLE_FIELDS + " from LASTREPAIRPRICEUSED where CUSTOMER_LINK_ID = ?", rs -> {
			LastRepairPriceUsed price = new LastRepairPriceUsed(rs.getLong(1));
			readDataIntoObject(rs, price, 2);
			return price;
		}, customerID);
	}
}
