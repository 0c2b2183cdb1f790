/*
 * Maps PICKLISTSTOCKTRANSACTION rows, each tying a pick list line to a stock transaction with a
 * quantity, for the PersistenceDelegate base class. Writes stamp the calling user and the current
 * time, and loadInfo reads a row back by column position.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.PickListStockTransaction;
import obvatia.bl.garment.StockTransaction;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * The stock transactions booked for the picking of a pick list line (PICKLISTSTOCKTRANSACTION).
 */
@Repository
public class PDPickListStockTransaction extends PersistenceDelegate<PickListStockTransaction> {

	public PDPickListStockTransaction() {
		// The six placeholders follow this column list with the ID first, and create binds its
		// values in the same order.
		CREATE = "insert into PICKLISTSTOCKTRANSACTION (PICKLISTSTOCKTRANSACTION_ID, PICKLISTLINE_ID, STOCKTRANSACTION_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		LOAD = "select PICKLISTLINE_ID, STOCKTRANSACTION_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP from PICKLISTSTOCKTRANSACTION where PICKLISTSTOCKTRANSACTION_ID = ?";
		STORE = "update PICKLISTSTOCKTRANSACTION set PICKLISTLINE_ID = ?, STOCKTRANSACTION_ID = ?, QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKLISTSTOCKTRANSACTION_ID = ?";
		REMOVE = "delete from PICKLISTSTOCKTRANSACTION where PICKLISTSTOCKTRANSACTION_ID = ?";
		TABLENAME = "PICKLISTSTOCKTRANSACTION";
	}

	@Override
	public long create(PreparedStatement stmt, PickListStockTransaction obj, long sysUserID) throws Exception {
		// The ID is fetched and set on the object before binding, so it fills the first
		// placeholder and is returned to the caller.
		obj.setID(getTableNextID(Transaction.getConnection(), "PICKLISTSTOCKTRANSACTION"));
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getPickListLine()), PDRowSupport.id(obj.getStockTransaction()), obj.getQuantity(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, PickListStockTransaction obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, PDRowSupport.id(obj.getPickListLine()), PDRowSupport.id(obj.getStockTransaction()), obj.getQuantity(), sysUserID, PDRowSupport.now(), obj.getID());
		// Zero updated rows raises an SQLException with vendor code 1403, so a row that has
		// vanished is reported, not ignored.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PickListStockTransaction obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			// LOAD does not select the ID, so column 1 is the line reference; the ID stays as
			// already set on obj.
			obj.setPickListLine(PDRowSupport.ref(rs, 1, PickListLine::new));
			obj.setStockTransaction(PDRowSupport.ref(rs, 2, StockTransaction::new));
			obj.setQuantity(rs.getInt(3));
			obj.setSystemUserID(rs.getLong(4));
			obj.setTimestamp(rs.getTimestamp(5));
		}
	}
}
