/*
 * Maps PURCHASEORDERSTOCKTRANSACTION rows, each tying a purchase order line to a stock transaction
 * with a quantity and the supplier's delivery note number, for the PersistenceDelegate base class.
 * TABLE_FIELDS sets the column order that CREATE, the binds in create and readDataIntoObject
 * follow. STORE uses the same order without the ID, which is bound last for the where clause.
 * Writes stamp the calling user and the current time.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.PurchaseOrderStockTransaction;
import obvatia.bl.garment.StockTransaction;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public class PDPurchaseOrderStockTransaction extends PersistenceDelegate<PurchaseOrderStockTransaction> {

	public PDPurchaseOrderStockTransaction() {
		TABLE_FIELDS = "PURCHASEORDERSTOCKTRANSACTION_ID, QUANTITY, SUPPLIERDELNOTENUMBER, STOCKTRANSACTION_ID, PURCHASEORDERLINE_ID, SYSTEMUSER_ID, TIMESTAMP";
		// Seven placeholders, one for each of the seven columns in TABLE_FIELDS.
		CREATE = "insert into PURCHASEORDERSTOCKTRANSACTION (" + TABLE_FIELDS + ") values (" + getParams(7) + ")";
		LOAD = "select " + TABLE_FIELDS + " from PURCHASEORDERSTOCKTRANSACTION where PURCHASEORDERSTOCKTRANSACTION_ID = ?";
		STORE = "update PURCHASEORDERSTOCKTRANSACTION set QUANTITY = ?, SUPPLIERDELNOTENUMBER = ?, STOCKTRANSACTION_ID = ?, PURCHASEORDERLINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PURCHASEORDERSTOCKTRANSACTION_ID = ?";
		REMOVE = "delete from PURCHASEORDERSTOCKTRANSACTION where PURCHASEORDERSTOCKTRANSACTION_ID = ?";
		TABLENAME = "PURCHASEORDERSTOCKTRANSACTION";
	}

	@Override
	public long create(PreparedStatement stmt, PurchaseOrderStockTransaction obj, long sysUserID) throws Exception {
		// The ID is fetched on the transaction's connection and set before binding, so it fills
		// the first placeholder and is returned to the caller.
		obj.setID(getTableNextID(Transaction.getConnection(), "PURCHASEORDERSTOCKTRANSACTION"));
		BillingSql.bind(stmt, obj.getID(), obj.getQuantity(), obj.getSupplierDelNoteNumber(), PDRowSupport.id(obj.getStockTransaction()), PDRowSupport.id(obj.getPurchaseOrderLine()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, PurchaseOrderStockTransaction obj, long sysUserID) throws Exception {
		// The bind order matches the SET list of STORE, with the ID as the seventh, where-clause
		// parameter.
		BillingSql.bind(stmt, obj.getQuantity(), obj.getSupplierDelNoteNumber(), PDRowSupport.id(obj.getStockTransaction()), PDRowSupport.id(obj.getPurchaseOrderLine()), sysUserID, PDRowSupport.now(), obj.getID());
		// Zero updated rows raises an SQLException with vendor code 1403, so a missing row is
		// reported.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PurchaseOrderStockTransaction obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, PurchaseOrderStockTransaction obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		// Quantity is read as a long here, while the pick list tables in this package read their
		// quantities as ints.
		obj.setQuantity(rs.getLong(idx++));
		obj.setSupplierDelNoteNumber(rs.getString(idx++));
		obj.setStockTransaction(PDRowSupport.ref(rs, idx++, StockTransaction::new));
		obj.setPurchaseOrderLine(PDRowSupport.ref(rs, idx++, PurchaseOrderLine::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}
