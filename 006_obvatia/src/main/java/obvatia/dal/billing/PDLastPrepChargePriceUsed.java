/*
 * Keeps rows of LASTPREPCHARGEPRICEUSED, each holding a customer link, two invoice header
 * references, a price list ID and type, a price and a reason code. The constructor's SQL strings
 * drive the base class, which passes the prepared statements to loadInfo, create and store. Create
 * draws the row ID from getTableNextID and stamps the user and the current time; store updates by
 * ID and fails when no row matched. getLinesToInvoice reads all rows of one customer link.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.LastPrepChargePriceUsed;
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
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDLastPrepChargePriceUsed extends PersistenceDelegate<LastPrepChargePriceUsed> {

	public PDLastPrepChargePriceUsed() {
		// The ten columns fix the order for readDataIntoObject, createOrStore, getParams(10) and
		// the STORE placeholders.
		TABLE_FIELDS = "LASTPREPCHARGEPRICEUSED_ID, CUSTOMER_LINK_ID, CREATIONINVOICEHEADER_ID, INVOICEHEADER_ID, GENERALPRICELIST_ID, PRICELISTTYPE, PRICE, REASONCODE_ID, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "LASTPREPCHARGEPRICEUSED";
		TABLENAME_ID = "LASTPREPCHARGEPRICEUSED_ID";
		LOAD = "select " + TABLE_FIELDS + " from LASTPREPCHARGEPRICEUSED where LASTPREPCHARGEPRICEUSED_ID = ?";
		CREATE = "insert into LASTPREPCHARGEPRICEUSED (" + TABLE_FIELDS + ") values (" + getParams(10) + ")";
		STORE = "update LASTPREPCHARGEPRICEUSED set CUSTOMER_LINK_ID = ?, CREATIONINVOICEHEADER_ID = ?, INVOICEHEADER_ID = ?, GENERALPRICELIST_ID = ?, PRICELISTTYPE = ?, PRICE = ?, REASONCODE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LASTPREPCHARGEPRICEUSED_ID = ?";
		REMOVE = "delete from LASTPREPCHARGEPRICEUSED where LASTPREPCHARGEPRICEUSED_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from LASTPREPCHARGEPRICEUSED where LASTPREPCHARGEPRICEUSED_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LastPrepChargePriceUsed po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			// No matching row raises an SQLException, with the same code that store uses.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, LastPrepChargePriceUsed po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, LastPrepChargePriceUsed po, int idx) throws SQLException {
		po.setCustomerLinkId(rs.getLong(idx++));
		// CREATIONINVOICEHEADER_ID is read as a plain long, so NULL becomes 0. INVOICEHEADER_ID
		// and REASONCODE_ID instead become null objects through wasNull.
		po.setCreationInvoiceHeaderId(rs.getLong(idx++));
		long invoiceHeaderID = rs.getLong(idx++);
		po.setInvoiceHeader(rs.wasNull() ? null : new InvoiceHeader(invoiceHeaderID));
		po.setGeneralPriceListId(rs.getLong(idx++));
		po.setPriceListType(rs.getInt(idx++));
		po.setPrice(rs.getDouble(idx++));
		long reasonCodeID = rs.getLong(idx++);
		// wasNull must follow its own getLong directly; a null reason code stays null, otherwise
		// it holds only its ID.
		po.setReasonCode(rs.wasNull() ? null : new ReasonCode(reasonCodeID));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		// From idx 2, the nine columns leave idx at 11.
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, LastPrepChargePriceUsed po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// The new ID is set on the object before the insert runs, so it stays there even if
			// the insert fails.
			id = getTableNextID(Transaction.getConnection(), "LASTPREPCHARGEPRICEUSED");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		stmt.setLong(idx++, po.getCustomerLinkId());
		stmt.setLong(idx++, po.getCreationInvoiceHeaderId());
		// The invoice header and the reason code are the two columns written as SQL NULL when
		// absent, matching the two wasNull checks in readDataIntoObject.
		if (po.getInvoiceHeader() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getInvoiceHeader().getID());
		}
		stmt.setLong(idx++, po.getGeneralPriceListId());
		stmt.setInt(idx++, po.getPriceListType());
		stmt.setDouble(idx++, po.getPrice());
		if (po.getReasonCode() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getReasonCode().getID());
		}
		stmt.setLong(idx++, sysUserID);
		// The current local time and sysUserID replace the object's values on each write.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			// On store the tenth parameter is the WHERE ID.
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matched no row raises the same SQLException as a failed load.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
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
		case "reasonCode":
			return "REASONCODE_ID";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, LastPrepChargePriceUsed po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, LastPrepChargePriceUsed po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/** @return the prices of the customer last used on an invoice, which the next invoice checks for changes */
	public ArrayList<LastPrepChargePriceUsed> getLinesToInvoice(long customerID) throws ServerArchipelException {
		// All rows of that customer link, in no fixed order; each reason code and invoice header
		// holds only its ID.
		return BillingSql.list("select " + TABLE_FIELDS + " from LASTPREPCHARGEPRICEUSED where CUSTOMER_LINK_ID = ?", rs -> {
			LastPrepChargePriceUsed price = new LastPrepChargePriceUsed(rs.getLong(1));
			readDataIntoObject(rs, price, 2);
			return price;
		}, customerID);
	}
}
