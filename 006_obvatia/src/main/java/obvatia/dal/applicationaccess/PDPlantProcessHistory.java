/*
 * Saves PLANTPROCESSHISTORY rows, each recording a run of a plant process with its host, port,
 * start, end and status. COLUMNS is shared by the insert and by both selects, so read finds each
 * value at a fixed position. loadInfo runs the LOAD statement by ID. getLastRunPlantProcess
 * returns the latest run and marks one that has not ended by giving it ID -1.
 * updatePlantProcessHistoryEndTimestamp sets the end of a run to the current time.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.PlantProcessHistory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

/**
 * The runs of the plant processes: when and on which server each started and ended.
 */
@Repository
public class PDPlantProcessHistory extends PersistenceDelegate<PlantProcessHistory> {

	/**
	 * The ID comes first, and read and bind depend on the order of the other eight columns.
	 */
	private static final String COLUMNS = "PLANTPROCESSHISTORY_ID, PLANTPROCESS_ID, HOST, PORT, STARTTIMESTAMP, ENDTIMESTAMP, STATUS, "
			+ "SYSTEMUSER_ID, TIMESTAMP";

	public PDPlantProcessHistory() {
		// getParams(9) supplies one marker for each column in COLUMNS.
		CREATE = "insert into PLANTPROCESSHISTORY (" + COLUMNS + ") values (" + getParams(9) + ")";
		STORE = "update PLANTPROCESSHISTORY set PLANTPROCESS_ID = ?, HOST = ?, PORT = ?, STARTTIMESTAMP = ?, ENDTIMESTAMP = ?, STATUS = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANTPROCESSHISTORY_ID = ?";
		LOAD = "select " + COLUMNS + " from PLANTPROCESSHISTORY where PLANTPROCESSHISTORY_ID = ?";
		REMOVE = "delete from PLANTPROCESSHISTORY where PLANTPROCESSHISTORY_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PlantProcessHistory history) throws Exception {
		// Only the ID is bound on the LOAD statement. Both the statement and its result set are
		// closed in the finally block.
		stmt.setLong(1, history.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// No row throws an SQLException with vendor code 1403.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, history);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	private static PlantProcessHistory read(ResultSet rs, PlantProcessHistory history) throws SQLException {
		// Starts at 2 because the caller handles the ID in column 1.
		int index = 2;
		history.setPlantProcess(new PlantProcess(rs.getLong(index++)));
		history.setHost(rs.getString(index++));
		history.setPort(rs.getInt(index++));
		history.setStartTimestamp(rs.getTimestamp(index++));
		history.setEndTimestamp(rs.getTimestamp(index++));
		history.setStatus(rs.getInt(index++));
		history.setSystemUserID(rs.getLong(index++));
		history.setTimestamp(rs.getTimestamp(index));
		return history;
	}

	@Override
	public void loadDetails(PlantProcessHistory history) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, PlantProcessHistory history, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "PLANTPROCESSHISTORY");
		history.setID(id);
		stmt.setLong(1, id);
		bind(stmt, history, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PlantProcessHistory history, long sysUserID) throws Exception {
		// bind starts at 1 and returns 9, the placeholder for the WHERE ID.
		stmt.setLong(bind(stmt, history, sysUserID, 1), history.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, PlantProcessHistory history, long sysUserID, int index) throws SQLException {
		stmt.setLong(index++, history.getPlantProcess().getID());
		stmt.setString(index++, history.getHost());
		stmt.setInt(index++, history.getPort());
		// The start is copied into a new Timestamp from its milliseconds, and null stays null; the
		// end is passed as it is.
		stmt.setTimestamp(index++, history.getStartTimestamp() == null ? null : new Timestamp(history.getStartTimestamp().getTime()));
		stmt.setTimestamp(index++, history.getEndTimestamp());
		stmt.setInt(index++, history.getStatus());
		// The run keeps its own system user when that is positive; otherwise the caller's is used.
		// Example: a run with 0 saved by user 12 stores 12.
		stmt.setLong(index++, history.getSystemUserID() > 0 ? history.getSystemUserID() : sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	/**
	 * The last run of the plant process: null when it never ran, a run with ID -1 (and the start
	 * of the run) while the last run has not ended.
	 */
	public PlantProcessHistory getLastRunPlantProcess(long plantProcessID) throws ServerArchipelException {
		// The newest start comes first, and the higher ID wins a tie; the result is null when the
		// process has no runs.
		PlantProcessHistory last = SqlRunner.first("select " + COLUMNS + " from PLANTPROCESSHISTORY where PLANTPROCESS_ID = ? "
				+ "order by STARTTIMESTAMP desc, PLANTPROCESSHISTORY_ID desc", rs -> read(rs, new PlantProcessHistory(rs.getLong(1))),
				plantProcessID);
		// An open run loses its real ID. Example: the latest run started at 08:00 with no end is
		// returned with ID -1 and that start time.
		if (last != null && last.getEndTimestamp() == null) {
			last.setID(-1);
		}
		return last;
	}

	public void updatePlantProcessHistoryEndTimestamp(long plantProcessHistoryID) throws ServerArchipelException {
		// The number of updated rows is not checked, so an unknown ID changes nothing and raises
		// no error.
		SqlRunner.update("update PLANTPROCESSHISTORY set ENDTIMESTAMP = ? where PLANTPROCESSHISTORY_ID = ?",
				Timestamp.valueOf(LocalDateTime.now()), plantProcessHistoryID);
	}
}
