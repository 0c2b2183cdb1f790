/*
 * Loads and updates existing stock transfer lines but refuses to insert them. The constructor sets
 * only the load, store and remove SQL, and loadInfo reads the six mapped columns straight into the
 * object it is given. The received quantity is outside that mapping and changes only through
 * updateQuantityReceivedForSDOPush.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockTransferLine;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * The lines of stock transfers (STOCKTRANSFERLINE): product, size and grade shipped with the
 * quantities shipped, accepted and rejected. Lines are made with their transfer header.
 */
@Repository
public class PDStockTransferLine extends PersistenceDelegate<StockTransferLine> {

	public PDStockTransferLine() {
		// The ID is not selected. loadInfo keeps the ID already on the object and fills only these
		// six fields.
		LOAD = "select QTYSHIPPED, QTYACCEPTED, QTYREJECTED, QUALITYGRADE_ID, SYSTEMUSER_ID, TIMESTAMP from STOCKTRANSFERLINE where STOCKTRANSFERLINE_ID = ?";
		STORE = "update STOCKTRANSFERLINE set QTYSHIPPED = ?, QTYACCEPTED = ?, QTYREJECTED = ?, QUALITYGRADE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKTRANSFERLINE_ID = ?";
		REMOVE = "delete from STOCKTRANSFERLINE where STOCKTRANSFERLINE_ID = ?";
		TABLENAME = "STOCKTRANSFERLINE";
	}

	@Override
	public long create(PreparedStatement stmt, StockTransferLine obj, long sysUserID) throws Exception {
		// Any insert through this delegate fails with UnsupportedOperationException.
		throw new UnsupportedOperationException("Stock transfer lines are created with their transfer header");
	}

	@Override
	public void store(PreparedStatement stmt, StockTransferLine obj, long sysUserID) throws Exception {
		// Seven parameters: the six STORE values, then the ID for the where clause.
		BillingSql.bind(stmt, obj.getQtyShipped(), obj.getQtyAccepted(), obj.getQtyRejected(), PDRowSupport.id(obj.getQualityGrade()), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StockTransferLine obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			// Column positions are fixed numbers here, so any change to LOAD needs matching
			// changes to these indices.
			obj.setQtyShipped(rs.getLong(1));
			obj.setQtyAccepted(rs.getLong(2));
			obj.setQtyRejected(rs.getLong(3));
			obj.setQualityGrade(PDRowSupport.ref(rs, 4, QualityGrade::new));
			obj.setSystemUserID(rs.getLong(5));
			obj.setTimestamp(rs.getTimestamp(6));
		}
	}

	/** Adds the quantity (negative to take back) to the quantity received on the line of a stock delivery order push. */
	public void updateQuantityReceivedForSDOPush(long stockTransferLineID, long quantity) throws ServerArchipelException {
		// coalesce turns a null received quantity into 0 before adding. Starting from null, adding
		// 3 gives 3, and a later -1 gives 2.
		BillingSql.update("update STOCKTRANSFERLINE set QUANTITYRECEIVED = coalesce(QUANTITYRECEIVED, 0) + ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKTRANSFERLINE_ID = ?",
				quantity, getSysUserID(), PDRowSupport.now(), stockTransferLineID);
	}
}
