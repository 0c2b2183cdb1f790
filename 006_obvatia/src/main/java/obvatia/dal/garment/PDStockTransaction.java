/*
 * Maps StockTransaction objects to STOCKTRANSACTION rows and back, and adds targeted updates and a
 * delete by reservation per grade. The constructor fills the SQL fields of the PersistenceDelegate
 * base, and create, store and loadInfo bind and read the statements built from them. Every read
 * path goes through readDataIntoObject, whose column order must stay the same as TABLE_FIELDS. The
 * two updateStockTransaction overloads change only chosen columns with conditional SQL, and like
 * store they stamp the current system user and time.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.CustomerLink;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockTransaction;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/**
 * Stock movements of a reservation per grade, with the document (type and number) they were made for.
 */
@Repository
public class PDStockTransaction extends PersistenceDelegate<StockTransaction> {

	/**
	 * The 21 names in TABLE_FIELDS fix the column order for the insert placeholders, the load
	 * select and readDataIntoObject. Adding a column means changing getParams(21), both bind calls
	 * and the reader together.
	 */
	public PDStockTransaction() {
		TABLE_FIELDS = "STOCKTRANSACTION_ID, DELAYED, FROMSTOCKROOMLOCATION_ID, REMARK, RETURNCUSTOMER_LINK_ID, STOCKRESERVATIONPERGRADE_ID, TRANSACTIONDATE, TRANSACTIONTYPE_ID, QUANTITY, TRANSACTIONTIMESTAMP, REASONCODE_ID, UNIQUE, TOSTOCKROOMLOCATION_ID, DOCUMENTTYPE, DOCUMENTNUMBER, DOCUMENTNUMBERPREFIX, STOCKVALUATIONMETHOD, CALCULATIONPRICE, UNIQUEITEM_LINK_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into STOCKTRANSACTION (" + TABLE_FIELDS + ") values (" + getParams(21) + ")";
		LOAD = "select " + TABLE_FIELDS + " from STOCKTRANSACTION where STOCKTRANSACTION_ID = ?";
		STORE = "update STOCKTRANSACTION set DELAYED = ?, FROMSTOCKROOMLOCATION_ID = ?, REMARK = ?, RETURNCUSTOMER_LINK_ID = ?, STOCKRESERVATIONPERGRADE_ID = ?, TRANSACTIONDATE = ?, TRANSACTIONTYPE_ID = ?, QUANTITY = ?, TRANSACTIONTIMESTAMP = ?, REASONCODE_ID = ?, UNIQUE = ?, TOSTOCKROOMLOCATION_ID = ?, DOCUMENTTYPE = ?, DOCUMENTNUMBER = ?, DOCUMENTNUMBERPREFIX = ?, STOCKVALUATIONMETHOD = ?, CALCULATIONPRICE = ?, UNIQUEITEM_LINK_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKTRANSACTION_ID = ?";
		REMOVE = "delete from STOCKTRANSACTION where STOCKTRANSACTION_ID = ?";
		TABLENAME = "STOCKTRANSACTION";
	}

	@Override
	public long create(PreparedStatement stmt, StockTransaction obj, long sysUserID) throws Exception {
		// The ID comes from getTableNextID on the current transaction's connection and is set on
		// the object before binding, so the inserted row and the caller's object carry the same
		// ID.
		obj.setID(getTableNextID(Transaction.getConnection(), "STOCKTRANSACTION"));
		// Values are bound in TABLE_FIELDS order, with the system user and the current time last
		// so they fill SYSTEMUSER_ID and TIMESTAMP.
		BillingSql.bind(stmt, obj.getID(), obj.getDelayed(), PDRowSupport.id(obj.getFromStockRoomLocation()), obj.getRemark(), PDRowSupport.id(obj.getReturnCustomerLink()), PDRowSupport.id(obj.getStockReservationPerGrade()), obj.getTransactionDate(), PDRowSupport.id(obj.getTransactionType()), obj.getQuantity(), obj.getTransactionTimestamp(), PDRowSupport.id(obj.getReasonCode()), obj.getUnique(), PDRowSupport.id(obj.getToStockRoomLocation()), obj.getDocumentType(), obj.getDocumentNumber(), obj.getDocumentNumberPrefix(), obj.getStockValuationMethod(), obj.getCalculationPrice(), PDRowSupport.id(obj.getUniqueItemLink()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, StockTransaction obj, long sysUserID) throws Exception {
		// STORE has 20 set columns followed by the ID in its where clause, so the ID is bound last
		// as parameter 21.
		BillingSql.bind(stmt, obj.getDelayed(), PDRowSupport.id(obj.getFromStockRoomLocation()), obj.getRemark(), PDRowSupport.id(obj.getReturnCustomerLink()), PDRowSupport.id(obj.getStockReservationPerGrade()), obj.getTransactionDate(), PDRowSupport.id(obj.getTransactionType()), obj.getQuantity(), obj.getTransactionTimestamp(), PDRowSupport.id(obj.getReasonCode()), obj.getUnique(), PDRowSupport.id(obj.getToStockRoomLocation()), obj.getDocumentType(), obj.getDocumentNumber(), obj.getDocumentNumberPrefix(), obj.getStockValuationMethod(), obj.getCalculationPrice(), PDRowSupport.id(obj.getUniqueItemLink()), sysUserID, PDRowSupport.now(), obj.getID());
		// When no row was updated, the ID is not in the table, and the call fails with an
		// SQLException carrying vendor code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StockTransaction obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			// A missing row raises the same 1403 SQLException as store does.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, StockTransaction obj, int idx) throws SQLException {
		// Reads 21 columns starting at idx and returns the next free position. A caller starting
		// at 1 gets 22 back and can go on to read joined columns after these.
		obj.setID(rs.getLong(idx++));
		// Only the exact string Y reads as true. N, null or any other value gives false, and
		// UNIQUE below is read the same way.
		obj.setDelayed("Y".equals(rs.getString(idx++)));
		obj.setFromStockRoomLocation(PDRowSupport.ref(rs, idx++, StockRoomLocation::new));
		obj.setRemark(rs.getString(idx++));
		obj.setReturnCustomerLink(PDRowSupport.ref(rs, idx++, CustomerLink::new));
		obj.setStockReservationPerGrade(PDRowSupport.ref(rs, idx++, StockReservationPerGrade::new));
		obj.setTransactionDate(rs.getDate(idx++));
		obj.setTransactionType(PDRowSupport.ref(rs, idx++, TransactionType::new));
		obj.setQuantity(rs.getLong(idx++));
		obj.setTransactionTimestamp(rs.getTimestamp(idx++));
		obj.setReasonCode(PDRowSupport.ref(rs, idx++, ReasonCode::new));
		obj.setUnique("Y".equals(rs.getString(idx++)));
		obj.setToStockRoomLocation(PDRowSupport.ref(rs, idx++, StockRoomLocation::new));
		obj.setDocumentType(rs.getInt(idx++));
		obj.setDocumentNumber(rs.getLong(idx++));
		obj.setDocumentNumberPrefix(rs.getString(idx++));
		obj.setStockValuationMethod(rs.getInt(idx++));
		obj.setCalculationPrice(rs.getDouble(idx++));
		obj.setUniqueItemLink(PDRowSupport.ref(rs, idx++, UniqueItemLink::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Gives the transaction its type and reservation (when > 0), keeping its document. */
	public void updateStockTransaction(long stockTransactionID, long transactionTypeID, long stockReservationPerGradeID) throws ServerArchipelException {
		// Each "? > 0" test and the value it guards are separate placeholders, which is why each
		// ID is bound twice. With transactionTypeID 0 the stored type stays; with 7 it becomes 7.
		// The reservation follows the same rule, and the user and time are always restamped.
		BillingSql.update("update STOCKTRANSACTION set TRANSACTIONTYPE_ID = case when ? > 0 then ? else TRANSACTIONTYPE_ID end,"
				+ " STOCKRESERVATIONPERGRADE_ID = case when ? > 0 then ? else STOCKRESERVATIONPERGRADE_ID end, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKTRANSACTION_ID = ?",
				transactionTypeID, transactionTypeID, stockReservationPerGradeID, stockReservationPerGradeID, getSysUserID(), PDRowSupport.now(), stockTransactionID);
	}

	/**
	 * Gives the transaction its type, reservation (when transactionTypeID and reservation are >
	 * 0; -999 keeps the type) and document.
	 */
	public void updateStockTransaction(long stockTransactionID, long transactionTypeID, long stockReservationPerGradeID, long documentNumber, int documentType)
			throws ServerArchipelException {
		// Unlike the shorter overload, DOCUMENTNUMBER and DOCUMENTTYPE are always overwritten with
		// the given values, even when both IDs are 0 or less and the type and reservation stay as
		// stored.
		BillingSql.update("update STOCKTRANSACTION set TRANSACTIONTYPE_ID = case when ? > 0 then ? else TRANSACTIONTYPE_ID end,"
				+ " STOCKRESERVATIONPERGRADE_ID = case when ? > 0 then ? else STOCKRESERVATIONPERGRADE_ID end, DOCUMENTNUMBER = ?, DOCUMENTTYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?"
				+ " where STOCKTRANSACTION_ID = ?", transactionTypeID, transactionTypeID, stockReservationPerGradeID, stockReservationPerGradeID, documentNumber, documentType,
				getSysUserID(), PDRowSupport.now(), stockTransactionID);
	}

	/** Called for each ID of a list: a failed delete is only logged and does not stop the others. */
	public void deleteStockTransactionForStockReservationPerGradeId(Long stockReservationPerGradeID) {
		try {
			// Removes every transaction of the reservation in one statement.
			BillingSql.update("delete from STOCKTRANSACTION where STOCKRESERVATIONPERGRADE_ID = ?", stockReservationPerGradeID);
		} catch (ServerArchipelException e) {
			// Only ServerArchipelException is caught; it goes to the log-only handler, so the
			// caller never sees it.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
	}
}
