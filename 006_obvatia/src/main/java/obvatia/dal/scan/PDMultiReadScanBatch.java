/*
 * Maps rows of table MULTIREADSCANBATCH to MultiReadScanBatch objects and back, and hands work on
 * a whole batch to functions of the PACK_MULTIREAD database package. The constructor sets the
 * inherited CREATE, STORE, LOAD and REMOVE statements. create, store and loadInfo fill them
 * through the shared readRow and bindRow, so COLUMNS, the two helpers and the SQL texts must keep
 * one column order. Package calls that return an integer go through callFunction, which binds its
 * arguments after the return slot and gives -1 after a failure once ExceptionHandlerServer.handle
 * returns. doStackCheckProcessing makes its own call because it reads a long result.
 */
package obvatia.dal.scan;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;
import obvatia.dal.billing.BillingSql;
import java.sql.CallableStatement;
import java.util.Map;
import java.util.TreeMap;

@Repository
public class PDMultiReadScanBatch extends PersistenceDelegate<MultiReadScanBatch> {

	/**
	 * Holds the columns in table order after the key. readRow reads them in exactly this order and
	 * bindRow binds them in the same order, and LOAD, CREATE and getCollection select them. A new
	 * column must therefore go into all of these, and into STORE, at the same position.
	 */
	private static final String COLUMNS = "BUSINESSUNIT_ID, PACKINGNOTE_ID, WORKSTATION_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDMultiReadScanBatch() {
		// The 6 counts one placeholder for MULTIREADSCANBATCH_ID plus the five of COLUMNS. STORE
		// lists the same columns by hand with the key last, which is the layout store binds.
		CREATE = "insert into MULTIREADSCANBATCH (MULTIREADSCANBATCH_ID, " + COLUMNS + ") values (" + getParams(6) + ")";
		STORE = "update MULTIREADSCANBATCH set BUSINESSUNIT_ID = ?, PACKINGNOTE_ID = ?, WORKSTATION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MULTIREADSCANBATCH_ID = ?";
		LOAD = "select " + COLUMNS + " from MULTIREADSCANBATCH where MULTIREADSCANBATCH_ID = ?";
		REMOVE = "delete from MULTIREADSCANBATCH where MULTIREADSCANBATCH_ID = ?";
	}

	@Override
	public ArrayList<MultiReadScanBatch> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<MultiReadScanBatch> list = new ArrayList<>();
		try {
			// The always-true 0 = 0 lets an optional filter be appended with a plain " and "
			// whether or not getSQLWhere returns one.
			String sqlStatement = "select MULTIREADSCANBATCH_ID, " + COLUMNS + " from MULTIREADSCANBATCH where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by MULTIREADSCANBATCH_ID");
			// Placeholders exist only when a filter was added, so variables are bound only in that
			// case.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the key, so the COLUMNS values start at index 2 for readRow.
				MultiReadScanBatch obj = new MultiReadScanBatch(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			// Any failure is handed to ExceptionHandlerServer.handle; if that returns, the rows
			// collected so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only the bare key property maps to the table's own ID column. For example,
		// "workstation.id" falls through, loses its last three characters and becomes
		// WORKSTATION_ID, while "timestamp" simply becomes TIMESTAMP.
		if ("id".equals(property)) {
			return "MULTIREADSCANBATCH_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MultiReadScanBatch obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A key with no row is reported as an SQLException with vendor code 1403 instead of
			// leaving obj unread.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// LOAD selects COLUMNS without the key, so reading starts at index 1.
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, MultiReadScanBatch obj, int idx) throws SQLException {
		// Each reference is created holding only its ID. Five columns are read, so the returned
		// index is idx + 5, for example 7 when getCollection starts at 2.
		obj.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
		obj.setPackingNote(new PackingNote(rs.getLong(idx++)));
		obj.setWorkstation(new Workstation(rs.getLong(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Binds the five COLUMNS values from idx and returns the next free index. A missing business
	 * unit, packing note or workstation becomes a NUMERIC NULL. The user column takes sysUserID
	 * rather than a value from obj, and the timestamp is always the current time.
	 */
	private int bindRow(PreparedStatement stmt, MultiReadScanBatch obj, long sysUserID, int idx) throws SQLException {
		stmt.setObject(idx++, obj.getBusinessUnit() != null ? (Object) obj.getBusinessUnit().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getPackingNote() != null ? (Object) obj.getPackingNote().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getWorkstation() != null ? (Object) obj.getWorkstation().getID() : null, Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, MultiReadScanBatch obj, long sysUserID) throws Exception {
		// The new key is fetched before binding because it fills placeholder 1 of CREATE. It is
		// returned to the caller and not set on obj here.
		long id = getTableNextID(Transaction.getConnection(), "MULTIREADSCANBATCH");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, MultiReadScanBatch obj, long sysUserID) throws Exception {
		// Binding from 1 returns 6, the position of the key in STORE's where clause. An update
		// that touches no row raises the same 1403 SQLException as a failed load.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Runs the multi-read procedure of the screen on the sub batch through the database package;
	 * the parameters travel as one "name=value;" text. Returns the procedure's result code.
	 */
	public int doMultiReadProcedure(int screenType, long multiReadScanBatchID, int subBatchNumber, int operationOnIDCodes, Map<String, String> params) throws ServerArchipelException {
		// The parameters are copied into a TreeMap so the keys come out sorted and the same map
		// always gives the same text. For example, {b=2, a=null} gives "a=;b=2;", with the null
		// value written as empty. A null map gives an empty string.
		StringBuilder text = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
				text.append(e.getKey()).append('=').append(e.getValue() != null ? e.getValue() : "").append(';');
			}
		}
		// The arguments follow the function's parameter list: screen type, batch, sub batch, ID
		// code operation, parameter text and current system user.
		return callFunction("{? = call PACK_MULTIREAD.DOMULTIREADPROCEDURE(?, ?, ?, ?, ?, ?)}", screenType, multiReadScanBatchID, subBatchNumber, operationOnIDCodes, text.toString(), getSysUserID());
	}

	/** The procedure for batches read without an operator (UHF concentrators). */
	public int doMultiReadProcedureUnattended(long multiReadScanBatchID, int subBatchNumber) throws ServerArchipelException {
		return callFunction("{? = call PACK_MULTIREAD.DOMULTIREADPROCEDUREUNATTENDED(?, ?, ?)}", multiReadScanBatchID, subBatchNumber, getSysUserID());
	}

	public int doCompleteBundleOutscan(long multiReadScanBatchID) throws ServerArchipelException {
		// Like the other integer PACK_MULTIREAD wrappers, this passes the batch and the current
		// user and returns the result code, or -1 after a handled failure.
		return callFunction("{? = call PACK_MULTIREAD.COMPLETEBUNDLEOUTSCAN(?, ?)}", multiReadScanBatchID, getSysUserID());
	}

	public int doUpPhaseProcessing(long multiReadScanBatchID) throws ServerArchipelException {
		return callFunction("{? = call PACK_MULTIREAD.UPPHASEPROCESSING(?, ?)}", multiReadScanBatchID, getSysUserID());
	}

	/** Completes the receive scan of the bundles read in the batch; returns the procedure's result code. */
	public int doCompleteBundleReceiveScan(long multiReadScanBatchID) throws ServerArchipelException {
		return callFunction("{? = call PACK_MULTIREAD.COMPLETEBUNDLERECEIVESCAN(?, ?)}", multiReadScanBatchID, getSysUserID());
	}

	/**
	 * Processes the stack check of the batch with the result the operator gave for the stack of
	 * the size; returns the ID of the packing note made for the stack (negative: an error code).
	 */
	public long doStackCheckProcessing(long multiReadScanBatchID, int stackSize, int result) throws ServerArchipelException {
		CallableStatement stmt = null;
		try {
			// This call is made directly instead of through callFunction because its result is
			// registered as NUMERIC and read with getLong. The arguments are batch, stack size,
			// operator result and user.
			stmt = Transaction.getConnection().prepareCall("{? = call PACK_MULTIREAD.STACKCHECKPROCESSING(?, ?, ?, ?)}");
			stmt.registerOutParameter(1, Types.NUMERIC);
			stmt.setLong(2, multiReadScanBatchID);
			stmt.setInt(3, stackSize);
			stmt.setInt(4, result);
			stmt.setLong(5, getSysUserID());
			stmt.execute();
			return stmt.getLong(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Shared path for the integer-returning package functions. Slot 1 is the return value, and
	 * params are bound in order from slot 2 with setObject, so call must hold exactly
	 * params.length further placeholders. For example, doCompleteBundleOutscan fills slots 2 and
	 * 3. On failure, -1 is returned if handle returns, and the statement is closed either way.
	 */
	private int callFunction(String call, Object... params) throws ServerArchipelException {
		CallableStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareCall(call);
			stmt.registerOutParameter(1, Types.INTEGER);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 2, params[i]);
			}
			stmt.execute();
			return stmt.getInt(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** Removes the batches of the workstation with their contents; returns the number of batches removed. */
	public int deleteMultiReadBatchesConnectedTo(long workstationID) throws ServerArchipelException {
		// Both content tables are cleared first because their subqueries find the batch IDs
		// through MULTIREADSCANBATCH. If the batches were deleted first, those content rows would
		// stay in place. Only the last count, the number of batches, is returned.
		BillingSql.update("delete from MULTIREADSCANBATCHCONTKNT where MULTIREADSCANBATCH_ID in (select B.MULTIREADSCANBATCH_ID from MULTIREADSCANBATCH B where B.WORKSTATION_ID = ?)", workstationID);
		BillingSql.update("delete from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCH_ID in (select B.MULTIREADSCANBATCH_ID from MULTIREADSCANBATCH B where B.WORKSTATION_ID = ?)", workstationID);
		return BillingSql.update("delete from MULTIREADSCANBATCH where WORKSTATION_ID = ?", workstationID);
	}

	/** The number of contents of the batch that came from virtual bundles (VIRTUALYN 'Y'). */
	public int getVirtualNumber(long multiReadScanBatchID) throws ServerArchipelException {
		// The count is read as a long and narrowed to int.
		return (int) BillingSql.longValue("select count(*) from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCH_ID = ? and VIRTUALYN = 'Y'", multiReadScanBatchID);
	}

	/**
	 * Runs the stack check of the sub batch again after the packing note of the stack reported an
	 * error; returns the procedure's result code.
	 */
	public int doStackCheckAfterPackingNoteError(long multiReadScanBatchID, int stackSize, long packingNoteID) throws ServerArchipelException {
		// Passes the batch, stack size, packing note and current user on to the package function.
		return callFunction("{? = call PACK_MULTIREAD.STACKCHECKAFTERPACKINGNOTEERROR(?, ?, ?, ?)}", multiReadScanBatchID, stackSize, packingNoteID, getSysUserID());
	}
}
