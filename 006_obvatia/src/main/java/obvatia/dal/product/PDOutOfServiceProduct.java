/*
 * Persists out-of-service quantities in OUTOFSERVICEPRODUCT, each tied to a stock reservation per
 * grade and a reason code that are held as references by ID. create draws a new ID before the
 * insert, store updates the row by that ID, and loadInfo reads one row through readDataIntoObject.
 * Rows can also be removed in bulk for one stock reservation per grade.
 */
package obvatia.dal.product;

import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.product.OutOfServiceProduct;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public class PDOutOfServiceProduct extends PersistenceDelegate<OutOfServiceProduct> {

	public PDOutOfServiceProduct() {
		TABLE_FIELDS = "OUTOFSERVICEPRODUCT_ID, STOCKRESERVATIONPERGRADE_ID, QUANTITY, REASONCODE_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into OUTOFSERVICEPRODUCT (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		LOAD = "select " + TABLE_FIELDS + " from OUTOFSERVICEPRODUCT where OUTOFSERVICEPRODUCT_ID = ?";
		STORE = "update OUTOFSERVICEPRODUCT set STOCKRESERVATIONPERGRADE_ID = ?, QUANTITY = ?, REASONCODE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where OUTOFSERVICEPRODUCT_ID = ?";
		REMOVE = "delete from OUTOFSERVICEPRODUCT where OUTOFSERVICEPRODUCT_ID = ?";
		TABLENAME = "OUTOFSERVICEPRODUCT";
	}

	@Override
	public long create(PreparedStatement stmt, OutOfServiceProduct obj, long sysUserID) throws Exception {
		// The ID is set on the object before binding, so the caller gets the new key on the object
		// as well as from the return value.
		obj.setID(getTableNextID(Transaction.getConnection(), "OUTOFSERVICEPRODUCT"));
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getStockReservationPerGrade()), obj.getQuantity(), PDRowSupport.id(obj.getReasonCode()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, OutOfServiceProduct obj, long sysUserID) throws Exception {
		// The six values follow the placeholders of STORE, with the row ID last for the where
		// clause.
		BillingSql.bind(stmt, PDRowSupport.id(obj.getStockReservationPerGrade()), obj.getQuantity(), PDRowSupport.id(obj.getReasonCode()), sysUserID, PDRowSupport.now(), obj.getID());
		// No matched row raises vendor code 1403, so storing a deleted or never created row fails.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, OutOfServiceProduct obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, OutOfServiceProduct obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		// The reference columns become StockReservationPerGrade and ReasonCode objects through
		// PDRowSupport.ref, one column each.
		obj.setStockReservationPerGrade(PDRowSupport.ref(rs, idx++, StockReservationPerGrade::new));
		obj.setQuantity(rs.getInt(idx++));
		obj.setReasonCode(PDRowSupport.ref(rs, idx++, ReasonCode::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Called for each ID of a list: a failed delete is only logged and does not stop the others. */
	public void deleteOutOfServiceProductForStockReservationPerGradeId(Long stockReservationPerGradeID) {
		try {
			// Removes every out-of-service row of the reservation, not a single row by ID.
			BillingSql.update("delete from OUTOFSERVICEPRODUCT where STOCKRESERVATIONPERGRADE_ID = ?", stockReservationPerGradeID);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
	}
}
