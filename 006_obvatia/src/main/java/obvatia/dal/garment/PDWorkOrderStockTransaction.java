/*
 * Persists WorkOrderStockTransaction objects, each linking a quantity of a stock transaction to a
 * work order line, in WORKORDERSTOCKTRANSACTION using the SQL set in the constructor. create,
 * store, loadInfo and readDataIntoObject all keep the column order of TABLE_FIELDS.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.StockTransaction;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderStockTransaction;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrderStockTransaction extends PersistenceDelegate<WorkOrderStockTransaction> {

	public PDWorkOrderStockTransaction() {
		// Six columns; getParams(6) in CREATE has to match this count.
		TABLE_FIELDS = "WORKORDERSTOCKTRANSACTION_ID, QUANTITY, STOCKTRANSACTION_ID, WORKORDERLINE_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into WORKORDERSTOCKTRANSACTION (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		LOAD = "select " + TABLE_FIELDS + " from WORKORDERSTOCKTRANSACTION where WORKORDERSTOCKTRANSACTION_ID = ?";
		STORE = "update WORKORDERSTOCKTRANSACTION set QUANTITY = ?, STOCKTRANSACTION_ID = ?, WORKORDERLINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKORDERSTOCKTRANSACTION_ID = ?";
		REMOVE = "delete from WORKORDERSTOCKTRANSACTION where WORKORDERSTOCKTRANSACTION_ID = ?";
		TABLENAME = "WORKORDERSTOCKTRANSACTION";
	}

	@Override
	public long create(PreparedStatement stmt, WorkOrderStockTransaction obj, long sysUserID) throws Exception {
		// The ID is set on the object before the insert runs, so the caller sees it even if
		// execute throws.
		obj.setID(getTableNextID(Transaction.getConnection(), "WORKORDERSTOCKTRANSACTION"));
		BillingSql.bind(stmt, obj.getID(), obj.getQuantity(), PDRowSupport.id(obj.getStockTransaction()), PDRowSupport.id(obj.getWorkOrderLine()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, WorkOrderStockTransaction obj, long sysUserID) throws Exception {
		// The ID comes last, matching the where placeholder of STORE.
		BillingSql.bind(stmt, obj.getQuantity(), PDRowSupport.id(obj.getStockTransaction()), PDRowSupport.id(obj.getWorkOrderLine()), sysUserID, PDRowSupport.now(), obj.getID());
		// An update that matches no row is reported as an SQLException with vendor code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WorkOrderStockTransaction obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, WorkOrderStockTransaction obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		// QUANTITY is read as a long; the method returns the next index, 7 when starting at 1.
		obj.setQuantity(rs.getLong(idx++));
		obj.setStockTransaction(PDRowSupport.ref(rs, idx++, StockTransaction::new));
		obj.setWorkOrderLine(PDRowSupport.ref(rs, idx++, WorkOrderLine::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}
