/*
 * Maps StockValueFifo layers to STOCKVALUEFIFO rows, lists them by selection criteria, finds an
 * existing layer by its identifying values, and deletes all layers of a reservation per grade.
 * Create, store and loadInfo use the SQL set in the constructor. Those paths and getCollection all
 * fill objects through readDataIntoObject, whose column order must match TABLE_FIELDS. getUnique
 * lets a caller look for a layer with the same origin, purchase order and piece value before
 * making a new one.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockValueFifo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Stock value layers (first in, first out) of a reservation per grade: quantity received at a piece value and what is left of it.
 */
@Repository
public class PDStockValueFifo extends PersistenceDelegate<StockValueFifo> {

	public PDStockValueFifo() {
		// These 13 columns are matched by getParams(13), by both bind calls and by
		// readDataIntoObject.
		TABLE_FIELDS = "STOCKVALUEFIFO_ID, ORIGIN, PIECEVALUE, PURCHASEORDERNUMBER, QTYACTUALSTOCK, QUANTITY, STOCKRESERVATIONPERGRADE_ID, TRANSACTIONDATE, TRANSACTIONTYPE, WORKORDERNUMBER, PNNUMBER, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into STOCKVALUEFIFO (" + TABLE_FIELDS + ") values (" + getParams(13) + ")";
		LOAD = "select " + TABLE_FIELDS + " from STOCKVALUEFIFO where STOCKVALUEFIFO_ID = ?";
		STORE = "update STOCKVALUEFIFO set ORIGIN = ?, PIECEVALUE = ?, PURCHASEORDERNUMBER = ?, QTYACTUALSTOCK = ?, QUANTITY = ?, STOCKRESERVATIONPERGRADE_ID = ?, TRANSACTIONDATE = ?, TRANSACTIONTYPE = ?, WORKORDERNUMBER = ?, PNNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKVALUEFIFO_ID = ?";
		REMOVE = "delete from STOCKVALUEFIFO where STOCKVALUEFIFO_ID = ?";
		TABLENAME = "STOCKVALUEFIFO";
		// "for update" locks the layer's row for the rest of the transaction while its user and
		// timestamp are read.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from STOCKVALUEFIFO where STOCKVALUEFIFO_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, StockValueFifo obj, long sysUserID) throws Exception {
		// The new ID is set on the object before binding, so the row and the object carry the same
		// ID.
		obj.setID(getTableNextID(Transaction.getConnection(), "STOCKVALUEFIFO"));
		BillingSql.bind(stmt, obj.getID(), obj.getOrigin(), obj.getPieceValue(), obj.getPurchaseOrderNumber(), obj.getQtyActualStock(), obj.getQuantity(), PDRowSupport.id(obj.getStockReservationPerGrade()), obj.getTransactionDate(), obj.getTransactionType(), obj.getWorkOrderNumber(), obj.getPnNumber(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, StockValueFifo obj, long sysUserID) throws Exception {
		// Twelve set values in STORE order, then the ID for the where clause as parameter 13.
		BillingSql.bind(stmt, obj.getOrigin(), obj.getPieceValue(), obj.getPurchaseOrderNumber(), obj.getQtyActualStock(), obj.getQuantity(), PDRowSupport.id(obj.getStockReservationPerGrade()), obj.getTransactionDate(), obj.getTransactionType(), obj.getWorkOrderNumber(), obj.getPnNumber(), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StockValueFifo obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, StockValueFifo obj, int idx) throws SQLException {
		// Reads 13 columns starting at idx; starting at 1, it returns 14.
		obj.setID(rs.getLong(idx++));
		obj.setOrigin(rs.getInt(idx++));
		obj.setPieceValue(rs.getDouble(idx++));
		obj.setPurchaseOrderNumber(rs.getInt(idx++));
		obj.setQtyActualStock(rs.getLong(idx++));
		obj.setQuantity(rs.getLong(idx++));
		obj.setStockReservationPerGrade(PDRowSupport.ref(rs, idx++, StockReservationPerGrade::new));
		obj.setTransactionDate(rs.getDate(idx++));
		obj.setTransactionType(rs.getInt(idx++));
		obj.setWorkOrderNumber(rs.getLong(idx++));
		obj.setPnNumber(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public ArrayList<StockValueFifo> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null criteria, or criteria that produce no where text, selects every layer.
		String where = sc == null ? null : getSQLWhere(sc);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<StockValueFifo> list = new ArrayList<>();
		try {
			// Ordering by STOCKVALUEFIFO_ID gives a stable list that follows the IDs handed out at
			// create.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from STOCKVALUEFIFO" + (where == null ? "" : " where " + where) + " order by STOCKVALUEFIFO_ID");
			// Placeholders exist only when a where clause was added, so variables are bound only
			// then.
			if (where != null)
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					StockValueFifo obj = new StockValueFifo();
					readDataIntoObject(rs, obj, 1);
					list.add(obj);
				}
			}
		} catch (Exception e) {
			// Any failure goes to ExceptionHandlerServer.handle. The finally block still closes
			// the statement, and the result set closes with its own try.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return list;
	}

	/** The layer of the reservation with the same origin, purchase order and piece value, or -1. */
	@Override
	public long getUnique(StockValueFifo po) throws ServerArchipelException {
		// min picks the lowest matching ID when several layers share these values. PIECEVALUE is
		// compared as an exact double, so 12.5 matches only a stored 12.5.
		long id = BillingSql.longValue("select min(STOCKVALUEFIFO_ID) from STOCKVALUEFIFO where STOCKRESERVATIONPERGRADE_ID = ? and ORIGIN = ? and PURCHASEORDERNUMBER = ?"
				+ " and PIECEVALUE = ?", PDRowSupport.id(po.getStockReservationPerGrade()), po.getOrigin(), po.getPurchaseOrderNumber(), po.getPieceValue());
		// Any result of 0 or less is reported as -1.
		return id > 0 ? id : -1;
	}

	/** Called for each ID of a list: a failed delete is only logged and does not stop the others. */
	public void deleteStockValueFifoForStockReservationPerGradeId(Long stockReservationPerGradeID) {
		try {
			// Removes every layer of the reservation in one statement.
			BillingSql.update("delete from STOCKVALUEFIFO where STOCKRESERVATIONPERGRADE_ID = ?", stockReservationPerGradeID);
		} catch (ServerArchipelException e) {
			// Only ServerArchipelException is caught; it goes to the log-only handler, so the
			// caller never sees it.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
	}
}
