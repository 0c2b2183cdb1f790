/*
 * Persists rows that hold a stop, a new stop number and an active date through the
 * PersistenceDelegate statements set up in the constructor, and changes their processing status
 * with direct updates. loadInfo, create and store read and bind columns in TABLE_FIELDS order
 * through readDataIntoObject and createOrStore, so the SQL strings and the index steps must change
 * together. STATUS and the IDs of the created lines are outside TABLE_FIELDS and are written only
 * by the update methods, so a store never resets them.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.RouteAssistantTransaction;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.StandardDeliveryLine;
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
public class PDRouteAssistantTransaction extends PersistenceDelegate<RouteAssistantTransaction> {

	/**
	 * TABLE_FIELDS order is the column order for LOAD and CREATE; STORE lists the same columns
	 * without the ID, which moves to the WHERE clause, and LOCK_AND_GET_UPD_INFO reads the user
	 * and stamp that store writes.
	 */
	public PDRouteAssistantTransaction() {
		TABLE_FIELDS = "ROUTEASSISTANTTRANSACTION_ID, STOP_ID, NEWSTOPNUMBER, DATEACTIVE, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "ROUTEASSISTANTTRANSACTION";
		TABLENAME_ID = "ROUTEASSISTANTTRANSACTION_ID";
		LOAD = "select " + TABLE_FIELDS + " from ROUTEASSISTANTTRANSACTION where ROUTEASSISTANTTRANSACTION_ID = ?";
		CREATE = "insert into ROUTEASSISTANTTRANSACTION (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		STORE = "update ROUTEASSISTANTTRANSACTION set STOP_ID = ?, NEWSTOPNUMBER = ?, DATEACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTEASSISTANTTRANSACTION_ID = ?";
		REMOVE = "delete from ROUTEASSISTANTTRANSACTION where ROUTEASSISTANTTRANSACTION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from ROUTEASSISTANTTRANSACTION where ROUTEASSISTANTTRANSACTION_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RouteAssistantTransaction po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			// No row for the ID raises an SQLException with vendor code 1403, the same code store
			// uses when it updates nothing.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the ID already bound, so the fields are read from column 2.
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The loadAll flag is ignored; both overloads read the same columns.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, RouteAssistantTransaction po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, RouteAssistantTransaction po, int idx) throws SQLException {
		// getLong yields 0 for SQL NULL, so wasNull tells a missing stop from ID 0; it becomes a
		// null Stop, which createOrStore writes back as NULL.
		long stopID = rs.getLong(idx++);
		po.setStop(rs.wasNull() ? null : new Stop(stopID));
		po.setNewStopNumber(rs.getInt(idx++));
		po.setDateActive(rs.getDate(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		// Returns the next unread index: starting at 2 it reads columns 2 to 6 and returns 7.
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, RouteAssistantTransaction po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// The new ID comes from getTableNextID on the transaction's connection and is set on
			// the object before binding, so CREATE gets 6 parameters with the ID first, while
			// STORE gets 6 with the ID last.
			id = getTableNextID(Transaction.getConnection(), "ROUTEASSISTANTTRANSACTION");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		if (po.getStop() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getStop().getID());
		}
		stmt.setInt(idx++, po.getNewStopNumber());
		stmt.setDate(idx++, po.getDateActive());
		stmt.setLong(idx++, sysUserID);
		// The stamp is the server's current local time, not the object's timestamp; the user ID
		// comes from the caller.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// A create ignores the row count and returns its new ID; a store that matched no row for
		// the ID fails with the 1403 SQLException.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps bean properties to columns; any other property, including the ID, user and
		// timestamp, gives null, and a null property throws NullPointerException from the switch.
		switch (property) {
		case "stop":
			return "STOP_ID";
		case "newStopNumber":
			return "NEWSTOPNUMBER";
		case "dateActive":
			return "DATEACTIVE";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, RouteAssistantTransaction po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, RouteAssistantTransaction po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Written to STATUS, which is not in TABLE_FIELDS, so load and store neither read nor
	 * overwrite it.
	 */
	private static final int STATUS_PROCESSED = 2;
	private static final int STATUS_CANCELLED = 4;

	/** Marks the transaction processed by the customer product line it created. */
	public void updateRouteAssistantTransaction(long routeAssistantTransactionID, ProductListPerCustomer plpc) throws ServerArchipelException {
		// A null plpc throws NullPointerException before the update; an ID with no row updates
		// nothing and raises no error.
		BillingSql.update("update ROUTEASSISTANTTRANSACTION set STATUS = ?, PRODUCTLISTPERCUSTOMER_ID = ? where ROUTEASSISTANTTRANSACTION_ID = ?",
				STATUS_PROCESSED, plpc.getID(), routeAssistantTransactionID);
	}

	/** Marks the transaction processed by the rental quantity adjustment it created. */
	public void updateRouteAssistantTransaction(long routeAssistantTransactionID, RentalQuantityAdjustment rqa) throws ServerArchipelException {
		BillingSql.update("update ROUTEASSISTANTTRANSACTION set STATUS = ?, RENTALQUANTITYADJUSTMENT_ID = ? where ROUTEASSISTANTTRANSACTION_ID = ?",
				STATUS_PROCESSED, rqa.getID(), routeAssistantTransactionID);
	}

	/** Marks the transaction processed by the standard delivery line it created. */
	public void updateRouteAssistantTransaction(long routeAssistantTransactionID, StandardDeliveryLine sdl) throws ServerArchipelException {
		BillingSql.update("update ROUTEASSISTANTTRANSACTION set STATUS = ?, STANDARDDELIVERYLINE_ID = ? where ROUTEASSISTANTTRANSACTION_ID = ?",
				STATUS_PROCESSED, sdl.getID(), routeAssistantTransactionID);
	}

	/**
	 * Each element must be a Number such as Long or Integer; anything else throws
	 * ClassCastException and a null element NullPointerException, after the earlier IDs were
	 * already updated, since each ID is its own update.
	 */
	public void cancelRouteAssistantTransactions(ArrayList routeAssistantTransactionIDs) throws ServerArchipelException {
		for (Object id : routeAssistantTransactionIDs) {
			changeStatusOfRouteAssistantTransaction(((Number) id).longValue(), STATUS_CANCELLED);
		}
	}

	/**
	 * Writes the status without checking the value or the current status, so a processed
	 * transaction can be cancelled and a cancelled one set processed again.
	 */
	public void changeStatusOfRouteAssistantTransaction(long routeAssistantTransactionID, int status) throws ServerArchipelException {
		BillingSql.update("update ROUTEASSISTANTTRANSACTION set STATUS = ? where ROUTEASSISTANTTRANSACTION_ID = ?", status, routeAssistantTransactionID);
	}
}
