/*
 * Maps EDI_O_Invoice objects to the 30 columns of EDI_O_INVOICE: the id, 27 invoice and shipment
 * fields, and the SYSTEMUSER_ID and TIMESTAMP pair. bind writes the 29 non-key columns and
 * readDataIntoObject reads them in one shared order. That order must match both TABLE_FIELDS after
 * the id and the set list of STORE. create puts the new id in front of these columns and store
 * puts it after them. The class issues no queries beyond the load, create, store, remove and lock
 * texts set in the constructor.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.EDI_O_Invoice;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

@Repository
public class PDEDI_O_Invoice extends PersistenceDelegate<EDI_O_Invoice> {

	public PDEDI_O_Invoice() {
		// A column added or moved here must move to the same place in STORE, bind and
		// readDataIntoObject, and the count passed to getParams must change with it. These lists
		// are tied together only by position.
		TABLE_FIELDS = "EDI_O_INVOICE_ID, SUPPLIERID, TRANSACTIONSETID, RECORDTYPEID, CONTRACTNUMBER, CONTRACTLINENUMBER, UNITOFMEASURE, SHIPMENTTAX, SHIPMENTFREIGHT, ITEMSERIALNUMBER, PROPERTYCONTROLNO, TRACKINGNUMBER, BILLOFLADINGNUMBER, CARRIERINVOICENUMBER, CARRIERID, TRANSACTIONSTATUS, SHIPMENTID, INVOICENUMBER, USPSORDERNUMBER, SUPPLIERORDERNUMBER, INVOICEQUANTITY, INVOICEAMOUNT, SHIPMENTQUANTITY, SHIPMENTCITY, SHIPMENTZIPCODE, SHIPDATE, USPSORDERLINE, FEDSTRIPNUMBER, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from EDI_O_INVOICE where EDI_O_INVOICE_ID = ?";
		CREATE = "insert into EDI_O_INVOICE (" + TABLE_FIELDS + ") values (" + getParams(30) + ")";
		STORE = "update EDI_O_INVOICE set SUPPLIERID = ?, TRANSACTIONSETID = ?, RECORDTYPEID = ?, CONTRACTNUMBER = ?, CONTRACTLINENUMBER = ?, UNITOFMEASURE = ?, SHIPMENTTAX = ?, SHIPMENTFREIGHT = ?, ITEMSERIALNUMBER = ?, PROPERTYCONTROLNO = ?, TRACKINGNUMBER = ?, BILLOFLADINGNUMBER = ?, CARRIERINVOICENUMBER = ?, CARRIERID = ?, TRANSACTIONSTATUS = ?, SHIPMENTID = ?, INVOICENUMBER = ?, USPSORDERNUMBER = ?, SUPPLIERORDERNUMBER = ?, INVOICEQUANTITY = ?, INVOICEAMOUNT = ?, SHIPMENTQUANTITY = ?, SHIPMENTCITY = ?, SHIPMENTZIPCODE = ?, SHIPDATE = ?, USPSORDERLINE = ?, FEDSTRIPNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EDI_O_INVOICE_ID = ?";
		REMOVE = "delete from EDI_O_INVOICE where EDI_O_INVOICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from EDI_O_INVOICE where EDI_O_INVOICE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, EDI_O_Invoice obj, long sysUserID) throws Exception {
		// The new id goes into parameter 1, and bind fills parameters 2 to 30. The index it
		// returns, 31, is not used here.
		long id = getTableNextID(Transaction.getConnection(), "EDI_O_INVOICE");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, EDI_O_Invoice obj, long sysUserID) throws Exception {
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// A zero row count means no row has this id, and it is reported as an SQLException with
		// vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Starting from 1, bind fills parameters 1 to 29 and returns 30, the place of the id in
	 * STORE's where clause.
	 */
	private int bind(PreparedStatement stmt, EDI_O_Invoice obj, long sysUserID, int idx) throws SQLException {
		// Numeric fields are bound through primitive setters, so they are always written as
		// numbers. A NULL that was read back as 0 is written out as 0.
		stmt.setLong(idx++, obj.getSupplierId());
		stmt.setInt(idx++, obj.getTransactionSetID());
		stmt.setInt(idx++, obj.getRecordTypeID());
		stmt.setString(idx++, obj.getContractNumber());
		stmt.setInt(idx++, obj.getContractLineNumber());
		stmt.setString(idx++, obj.getUnitOfMeasure());
		stmt.setDouble(idx++, obj.getShipmentTax());
		// Freight is bound as an int while tax is bound as a double. The getter types decide which
		// setter is used.
		stmt.setInt(idx++, obj.getShipmentFreight());
		stmt.setString(idx++, obj.getItemSerialNumber());
		stmt.setString(idx++, obj.getPropertyControlNo());
		stmt.setString(idx++, obj.getTrackingNumber());
		stmt.setString(idx++, obj.getBillofLadingNumber());
		stmt.setString(idx++, obj.getCarrierInvoiceNumber());
		stmt.setString(idx++, obj.getCarrierId());
		stmt.setString(idx++, obj.getTransactionStatus());
		stmt.setLong(idx++, obj.getShipmentID());
		stmt.setLong(idx++, obj.getInvoiceNumber());
		stmt.setString(idx++, obj.getUspsOrderNumber());
		stmt.setString(idx++, obj.getSupplierOrderNumber());
		stmt.setDouble(idx++, obj.getInvoiceQuantity());
		stmt.setDouble(idx++, obj.getInvoiceAmount());
		stmt.setDouble(idx++, obj.getShipmentQuantity());
		stmt.setString(idx++, obj.getShipmentCity());
		stmt.setString(idx++, obj.getShipmentZipCode());
		// SHIPDATE is passed as a long in both directions, so its value goes through as a plain
		// number, not as a Date.
		stmt.setLong(idx++, obj.getShipDate());
		stmt.setInt(idx++, obj.getUspsOrderLine());
		stmt.setString(idx++, obj.getFedstripNumber());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, EDI_O_Invoice obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Index 2 skips the id column, whose value the object already holds.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, EDI_O_Invoice obj, int idx) throws SQLException {
		// getLong, getInt and getDouble return 0 for SQL NULL and no wasNull check follows, so
		// NULL numeric columns load as 0, while NULL String columns load as null.
		obj.setSupplierId(rs.getLong(idx++));
		obj.setTransactionSetID(rs.getInt(idx++));
		obj.setRecordTypeID(rs.getInt(idx++));
		obj.setContractNumber(rs.getString(idx++));
		obj.setContractLineNumber(rs.getInt(idx++));
		obj.setUnitOfMeasure(rs.getString(idx++));
		obj.setShipmentTax(rs.getDouble(idx++));
		obj.setShipmentFreight(rs.getInt(idx++));
		obj.setItemSerialNumber(rs.getString(idx++));
		obj.setPropertyControlNo(rs.getString(idx++));
		obj.setTrackingNumber(rs.getString(idx++));
		obj.setBillofLadingNumber(rs.getString(idx++));
		obj.setCarrierInvoiceNumber(rs.getString(idx++));
		obj.setCarrierId(rs.getString(idx++));
		obj.setTransactionStatus(rs.getString(idx++));
		obj.setShipmentID(rs.getLong(idx++));
		obj.setInvoiceNumber(rs.getLong(idx++));
		obj.setUspsOrderNumber(rs.getString(idx++));
		obj.setSupplierOrderNumber(rs.getString(idx++));
		obj.setInvoiceQuantity(rs.getDouble(idx++));
		obj.setInvoiceAmount(rs.getDouble(idx++));
		obj.setShipmentQuantity(rs.getDouble(idx++));
		obj.setShipmentCity(rs.getString(idx++));
		obj.setShipmentZipCode(rs.getString(idx++));
		obj.setShipDate(rs.getLong(idx++));
		obj.setUspsOrderLine(rs.getInt(idx++));
		obj.setFedstripNumber(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		// The stored timestamp is read back here, whereas bind always writes the current time.
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}
