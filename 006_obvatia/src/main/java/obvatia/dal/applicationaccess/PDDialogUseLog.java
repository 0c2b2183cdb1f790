/*
 * Maps DialogUseLog objects to rows of DIALOGUSELOG through the statements that the base
 * PersistenceDelegate runs. The constructor sets the CREATE, STORE, LOAD and REMOVE SQL, and the
 * overrides fill in their parameters or read their results. Both create and store go through bind,
 * which writes the eight non-key columns in column order and returns the next free parameter
 * index. loadInfo goes through read, which walks the same columns from position 2. Plant,
 * workstation and dialog references are stored as nullable IDs: readID reads SQL NULL as -1, and
 * setID writes any ID of zero or below as NULL.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.DialogUseLog;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * When users open and close the dialogs, per plant and workstation.
 */
@Repository
public class PDDialogUseLog extends PersistenceDelegate<DialogUseLog> {

	/**
	 * Position 1 is the key and read starts at position 2, so this column order is what read
	 * depends on; a new column has to go in the same place in read, bind, CREATE and STORE.
	 */
	private static final String SELECT = "select DIALOGUSELOG_ID, PLANT_ID, WORKSTATION_ID, DIALOG_ID, OPENTIMESTAMP, LOGGEDDATE, CLOSETIMESTAMP, SYSTEMUSER_ID, TIMESTAMP from DIALOGUSELOG";

	public PDDialogUseLog() {
		CREATE = "insert into DIALOGUSELOG (DIALOGUSELOG_ID, PLANT_ID, WORKSTATION_ID, DIALOG_ID, OPENTIMESTAMP, LOGGEDDATE, CLOSETIMESTAMP, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		STORE = "update DIALOGUSELOG set PLANT_ID = ?, WORKSTATION_ID = ?, DIALOG_ID = ?, OPENTIMESTAMP = ?, LOGGEDDATE = ?, CLOSETIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DIALOGUSELOG_ID = ?";
		LOAD = SELECT + " where DIALOGUSELOG_ID = ?";
		REMOVE = "delete from DIALOGUSELOG where DIALOGUSELOG_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DialogUseLog obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// When no row has the ID, an SQLException with vendor code 1403 is thrown, so the
			// object is never left half filled; the finally block closes the result set and
			// statement in both cases.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, obj);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Reads a row of SELECT into the object.
	 */
	static void read(ResultSet rs, DialogUseLog obj) throws SQLException {
		int index = 2;
		// Starting with index 2, readID reads column 2 and index++ moves index to 3, so
		// getLong(index - 1) reads column 2 again; a NULL plant ID (read as -1) or an ID of 0
		// gives a null plant.
		obj.setPlant(readID(rs, index++) > 0 ? new Plant(rs.getLong(index - 1)) : null);
		obj.setWorkstation(readID(rs, index++) > 0 ? new Workstation(rs.getLong(index - 1)) : null);
		obj.setDialog(readID(rs, index++) > 0 ? new Dialogs(rs.getLong(index - 1)) : null);
		obj.setOpenTimestamp(rs.getTimestamp(index++));
		obj.setLoggedDate(rs.getTimestamp(index++));
		obj.setCloseTimestamp(rs.getTimestamp(index++));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	private static long readID(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		// wasNull must be checked right after getLong, because getLong returns 0 for SQL NULL.
		return rs.wasNull() ? -1 : id;
	}

	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			// Any ID of zero or below, including the -1 that bind passes for a missing reference,
			// is bound as a NUMERIC NULL.
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public void loadDetails(DialogUseLog obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, DialogUseLog obj, long sysUserID) throws Exception {
		// The new ID is set on the object before the insert, so the caller can see it; bind fills
		// positions 2 to 9 after the key in position 1.
		long id = getTableNextID(Transaction.getConnection(), "DIALOGUSELOG");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, DialogUseLog obj, long sysUserID) throws Exception {
		// bind fills positions 1 to 8 and returns 9, which is the placeholder of the where clause;
		// if the update changes no row, code 1403 is thrown.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, DialogUseLog obj, long sysUserID, int index) throws SQLException {
		setID(stmt, index++, obj.getPlant() == null ? -1 : obj.getPlant().getID());
		setID(stmt, index++, obj.getWorkstation() == null ? -1 : obj.getWorkstation().getID());
		setID(stmt, index++, obj.getDialog() == null ? -1 : obj.getDialog().getID());
		stmt.setTimestamp(index++, obj.getOpenTimestamp() == null ? null : new Timestamp(obj.getOpenTimestamp().getTime()));
		stmt.setTimestamp(index++, obj.getLoggedDate() == null ? null : new Timestamp(obj.getLoggedDate().getTime()));
		stmt.setTimestamp(index++, obj.getCloseTimestamp() == null ? null : new Timestamp(obj.getCloseTimestamp().getTime()));
		stmt.setLong(index++, sysUserID);
		// TIMESTAMP always gets the current local time, and SYSTEMUSER_ID gets the caller's user,
		// not the values held in the object.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

}
