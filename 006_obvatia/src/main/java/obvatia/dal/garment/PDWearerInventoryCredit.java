/*
 * Persists WearerInventoryCredit objects in WEARERINVENTORYCREDIT through the SQL set up in the
 * constructor, and queries credits of a customer's wearers or of one wearer inventory and loss
 * charge line. create, store and loadInfo bind or read the columns in the order of TABLE_FIELDS.
 * readDataIntoObject reads that same order from any start column, so the query methods can reuse
 * it after extra leading columns. The not-credited list and the single lookup keep only credits
 * whose invoice header is still empty, while the quantity check sums all credits of the line.
 */
package obvatia.dal.garment;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.garment.WearerInventoryCredit;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Credits for loss-charged garments returned later (WEARERINVENTORYCREDIT), credited on a following invoice.
 */
@Repository
public class PDWearerInventoryCredit extends PersistenceDelegate<WearerInventoryCredit> {

	public PDWearerInventoryCredit() {
		// The ten columns here set the order used by the placeholders of CREATE, by the binding in
		// create and by readDataIntoObject; adding a column means changing all three together.
		TABLE_FIELDS = "WEARERINVENTORYCREDIT_ID, AMOUNT, COSTCENTER_ID, INVOICEHEADER_ID, LOSSCHARGEINVOICELINE_ID, QUANTITY, RETURNDATE, WEARERINVENTORY_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into WEARERINVENTORYCREDIT (" + TABLE_FIELDS + ") values (" + getParams(10) + ")";
		LOAD = "select " + TABLE_FIELDS + " from WEARERINVENTORYCREDIT where WEARERINVENTORYCREDIT_ID = ?";
		// The ID is the last placeholder, after the nine updated columns, so store binds it last.
		STORE = "update WEARERINVENTORYCREDIT set AMOUNT = ?, COSTCENTER_ID = ?, INVOICEHEADER_ID = ?, LOSSCHARGEINVOICELINE_ID = ?, QUANTITY = ?, RETURNDATE = ?, WEARERINVENTORY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVENTORYCREDIT_ID = ?";
		REMOVE = "delete from WEARERINVENTORYCREDIT where WEARERINVENTORYCREDIT_ID = ?";
		TABLENAME = "WEARERINVENTORYCREDIT";
	}

	@Override
	public long create(PreparedStatement stmt, WearerInventoryCredit obj, long sysUserID) throws Exception {
		// The new ID is stored on the object before the insert runs, so the object already holds
		// it even if execute then throws.
		obj.setID(getTableNextID(Transaction.getConnection(), "WEARERINVENTORYCREDIT"));
		BillingSql.bind(stmt, obj.getID(), obj.getAmount(), PDRowSupport.id(obj.getCostCenter()), PDRowSupport.id(obj.getInvoiceHeader()), PDRowSupport.id(obj.getLossChargeInvoiceLine()), obj.getQuantity(), obj.getReturnDate(), obj.getWearerInventoryID(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, WearerInventoryCredit obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getAmount(), PDRowSupport.id(obj.getCostCenter()), PDRowSupport.id(obj.getInvoiceHeader()), PDRowSupport.id(obj.getLossChargeInvoiceLine()), obj.getQuantity(), obj.getReturnDate(), obj.getWearerInventoryID(), sysUserID, PDRowSupport.now(), obj.getID());
		// No updated row means no row with this ID exists; that is reported as an SQLException
		// with vendor code 1403 instead of passing silently.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WearerInventoryCredit obj) throws Exception {
		// The statement is expected to be prepared from LOAD, whose only placeholder is the ID.
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, WearerInventoryCredit obj, int idx) throws SQLException {
		// Reads ten consecutive columns starting at idx and returns the index after the last one,
		// e.g. idx 1 returns 11 and idx 2 returns 12, so callers can read further columns after
		// them.
		obj.setID(rs.getLong(idx++));
		obj.setAmount(rs.getDouble(idx++));
		obj.setCostCenter(PDRowSupport.ref(rs, idx++, CostCenter::new));
		obj.setInvoiceHeader(PDRowSupport.ref(rs, idx++, InvoiceHeader::new));
		obj.setLossChargeInvoiceLine(PDRowSupport.ref(rs, idx++, InvoiceLine::new));
		obj.setQuantity(rs.getInt(idx++));
		obj.setReturnDate(rs.getDate(idx++));
		obj.setWearerInventoryID(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Each element is a list of the wearer number (Long) and the credit (WearerInventoryCredit)
	 * of a credit of the customer's wearers not credited on an invoice yet.
	 */
	public ArrayList<List<Object>> getNotCreditedWearerInventoryCredits(long customerID) throws ServerArchipelException {
		return BillingSql.list("select W.WEARERNUMBER, " + getTableFields("WIC") + " from WEARERINVENTORYCREDIT WIC"
				+ " join WEARERINVENTORY WI on WI.WEARERINVENTORY_ID = WIC.WEARERINVENTORY_ID join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID"
				+ " join WEARER W on W.WEARER_ID = WE.WEARER_ID where W.CUSTOMER_ID = ? and WIC.INVOICEHEADER_ID is null order by W.WEARERNUMBER, WIC.RETURNDATE", rs -> {
					WearerInventoryCredit wic = new WearerInventoryCredit();
					// Column 1 holds the wearer number, so the credit's columns start at 2.
					readDataIntoObject(rs, wic, 2);
					return List.<Object>of(rs.getLong(1), wic);
				}, customerID);
	}

	/** Whether the garments returned with credits on the loss charge line reach the quantity billed on it. */
	public boolean isNoOfReturnedItemsHigherThanNoOfBilledItemsPerWI(long wearerInventoryID, long invoiceLineID, double billedQty) throws ServerArchipelException {
		// coalesce turns the sum over no matching rows into 0, so with no credits the result is
		// true only when billedQty is 0 or less; with credits of quantity 1 and 2 and billedQty 3
		// the sum 3 is not below 3 and the result is true.
		long returned = BillingSql.longValue("select coalesce(sum(QUANTITY), 0) from WEARERINVENTORYCREDIT where WEARERINVENTORY_ID = ? and LOSSCHARGEINVOICELINE_ID = ?",
				wearerInventoryID, invoiceLineID);
		return returned >= billedQty;
	}

	/** The credit of the wearer inventory for the loss charge line with the return date, or null. */
	public WearerInventoryCredit getWearerInventoryCredit(long wearerInventoryID, Date returnDate, long invoiceLineID) throws ServerArchipelException {
		// The query has no order by, so if several uncredited rows match, which one comes back
		// first is up to the database.
		return BillingSql.first("select " + getTableFields() + " from WEARERINVENTORYCREDIT where WEARERINVENTORY_ID = ? and RETURNDATE = ? and LOSSCHARGEINVOICELINE_ID = ?"
				+ " and INVOICEHEADER_ID is null", rs -> {
					WearerInventoryCredit wic = new WearerInventoryCredit();
					readDataIntoObject(rs, wic, 1);
					return wic;
				}, wearerInventoryID, returnDate, invoiceLineID);
	}
}
