/*
 * Persists WorkstationOutClBatch rows in WORKSTATIONOUTCLBATCH, each linked to at most one
 * workstation, through the statements the constructor hands to the PersistenceDelegate base class.
 * read and bind map workstation, system user and timestamp in both directions. readID and setID
 * turn a missing workstation into SQL NULL and back. existsWorkstationOutClBatchForWorkstation
 * checks whether a workstation has any batch.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.applicationaccess.WorkstationOutClBatch;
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
 * The batch a workstation puts out-scanned clean items in.
 */
@Repository
public class PDWorkstationOutClBatch extends PersistenceDelegate<WorkstationOutClBatch> {

	/**
	 * Column 1 is the ID; read takes workstation, system user and timestamp from index 2 on.
	 */
	private static final String SELECT = "select WORKSTATIONOUTCLBATCH_ID, WORKSTATION_ID, SYSTEMUSER_ID, TIMESTAMP from WORKSTATIONOUTCLBATCH";

	public PDWorkstationOutClBatch() {
		CREATE = "insert into WORKSTATIONOUTCLBATCH (WORKSTATIONOUTCLBATCH_ID, WORKSTATION_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
		STORE = "update WORKSTATIONOUTCLBATCH set WORKSTATION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKSTATIONOUTCLBATCH_ID = ?";
		LOAD = SELECT + " where WORKSTATIONOUTCLBATCH_ID = ?";
		REMOVE = "delete from WORKSTATIONOUTCLBATCH where WORKSTATIONOUTCLBATCH_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WorkstationOutClBatch obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row becomes an SQLException with error code 1403, as in store.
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
	static void read(ResultSet rs, WorkstationOutClBatch obj) throws SQLException {
		int index = 2;
		// readID moves index past the workstation column, so index - 1 reads it again; NULL, or an
		// ID of 0 or less, gives no workstation.
		obj.setWorkstation(readID(rs, index++) > 0 ? new Workstation(rs.getLong(index - 1)) : null);
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	private static long readID(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		// getLong returns 0 for SQL NULL, so wasNull is what turns an absent ID into -1.
		return rs.wasNull() ? -1 : id;
	}

	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		// IDs of 0 or less are written as NULL, so a null workstation, passed in as -1, is stored
		// as NULL.
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public void loadDetails(WorkstationOutClBatch obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, WorkstationOutClBatch obj, long sysUserID) throws Exception {
		// The new ID comes from the table's counter and is set on the object before the insert.
		long id = getTableNextID(Transaction.getConnection(), "WORKSTATIONOUTCLBATCH");
		obj.setID(id);
		stmt.setLong(1, id);
		// After the ID at 1, bind fills workstation 2, system user 3 and timestamp 4, matching the
		// four placeholders.
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WorkstationOutClBatch obj, long sysUserID) throws Exception {
		// bind fills indexes 1 to 3 and returns 4, the where placeholder for the ID.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, WorkstationOutClBatch obj, long sysUserID, int index) throws SQLException {
		setID(stmt, index++, obj.getWorkstation() == null ? -1 : obj.getWorkstation().getID());
		stmt.setLong(index++, sysUserID);
		// The timestamp is the server clock at binding time; the object keeps its old timestamp.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	public boolean existsWorkstationOutClBatchForWorkstation(long workstationID) throws ServerArchipelException {
		// True as soon as one row has the workstation, however many rows there are.
		return SqlRunner.exists("select 1 from WORKSTATIONOUTCLBATCH where WORKSTATION_ID = ?", workstationID);
	}

}
