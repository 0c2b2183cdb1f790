/*
 * Maps log jobs to ABSLOGPROCESSJOB. The constructor sets the statement texts, and loadInfo,
 * create and store bind the statements they receive in the column order of those texts. create and
 * store share bind for the plant, workstation, plant process, context name and file flag, then
 * append their own trailing columns. The start time is written only by create and the end time
 * only by updateEndTimestamp, so store leaves both as they are. A missing reference is written as
 * NULL and read back as null.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

/**
 * A log job groups the log parts (and their lines) of one run of a process or dialog.
 */
@Repository
public class PDAbsLogProcessJob extends PersistenceDelegate<AbsLogProcessJob> {

	public PDAbsLogProcessJob() {
		CREATE = "insert into ABSLOGPROCESSJOB (ABSLOGPROCESSJOB_ID, PLANT_ID, WORKSTATION_ID, PLANTPROCESS_ID, CONTEXTNAME, "
				+ "WRITEALSOINFILE, STARTTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		STORE = "update ABSLOGPROCESSJOB set PLANT_ID = ?, WORKSTATION_ID = ?, PLANTPROCESS_ID = ?, CONTEXTNAME = ?, "
				+ "WRITEALSOINFILE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ABSLOGPROCESSJOB_ID = ?";
		LOAD = "select PLANT_ID, WORKSTATION_ID, PLANTPROCESS_ID, CONTEXTNAME, WRITEALSOINFILE, SYSTEMUSER_ID, TIMESTAMP "
				+ "from ABSLOGPROCESSJOB where ABSLOGPROCESSJOB_ID = ?";
		REMOVE = "delete from ABSLOGPROCESSJOB where ABSLOGPROCESSJOB_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, AbsLogProcessJob job) throws Exception {
		stmt.setLong(1, job.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// When no row has the ID, the load ends with an SQLException carrying error code 1403,
			// as store does when it updates no row.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			int index = 1;
			// LOAD returns no ID column, so reading starts with the plant at column 1. Calling
			// wasNull after each getLong tells a NULL reference, which becomes null, from a stored
			// number.
			long id = rs.getLong(index++);
			job.setPlant(rs.wasNull() ? null : new Plant(id));
			id = rs.getLong(index++);
			job.setWorkstation(rs.wasNull() ? null : new Workstation(id));
			id = rs.getLong(index++);
			job.setPlantProcess(rs.wasNull() ? null : new PlantProcess(id));
			job.setContextName(rs.getString(index++));
			job.setWriteAlsoInFile("Y".equals(rs.getString(index++)));
			job.setSystemUserID(rs.getLong(index++));
			job.setTimestamp(rs.getTimestamp(index));
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void loadDetails(AbsLogProcessJob job) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, AbsLogProcessJob job, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "ABSLOGPROCESSJOB");
		job.setID(id);
		int index = 1;
		stmt.setLong(index++, id);
		index = bind(stmt, job, index);
		// bind has filled places 2 to 6, so index is now 7 for STARTTIMESTAMP. SYSTEMUSER_ID
		// follows at 8 and TIMESTAMP at 9, and the two timestamps come from separate now() calls.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, AbsLogProcessJob job, long sysUserID) throws Exception {
		// Here bind fills places 1 to 5, so the user goes to 6, the timestamp to 7 and the job ID
		// to the where clause at 8.
		int index = bind(stmt, job, 1);
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(index, job.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Returns the next free place so callers can append their own columns. A missing plant,
	 * workstation or process is passed as -1 so that setID writes NULL.
	 */
	private int bind(PreparedStatement stmt, AbsLogProcessJob job, int index) throws SQLException {
		setID(stmt, index++, job.getPlant() == null ? -1 : job.getPlant().getID());
		setID(stmt, index++, job.getWorkstation() == null ? -1 : job.getWorkstation().getID());
		setID(stmt, index++, job.getPlantProcess() == null ? -1 : job.getPlantProcess().getID());
		stmt.setString(index++, job.getContextName());
		stmt.setString(index++, job.isWriteAlsoInFile() ? "Y" : "N");
		return index;
	}

	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		// Only positive IDs are written, and 0 and -1 both become NULL. For example, a job without
		// a workstation stores NULL in WORKSTATION_ID.
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	/**
	 * Stamps the end of the job with the current time.
	 */
	public void updateEndTimestamp(long absLogProcessJobID) throws ServerArchipelException {
		updateColumn("ABSLOGPROCESSJOB", "ENDTIMESTAMP", absLogProcessJobID, Timestamp.valueOf(LocalDateTime.now()), Types.TIMESTAMP);
	}

	/**
	 * The plant of the job that the given log part belongs to; -1 when there is none.
	 */
	public long getPlantIdFromProcessJob(long processJobPartID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The plant is found through the part's job: the part row gives the job ID, and the
			// job row gives PLANT_ID.
			stmt = Transaction.getConnection().prepareStatement("select J.PLANT_ID from ABSLOGPROCESSJOB J "
					+ "join ABSLOGPROCESSJOBPART P on P.ABSLOGPROCESSJOB_ID = J.ABSLOGPROCESSJOB_ID where P.ABSLOGPROCESSJOBPART_ID = ?");
			stmt.setLong(1, processJobPartID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				long plantID = rs.getLong(1);
				return rs.wasNull() ? -1 : plantID;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached when no part has that ID, and also when the handler returns after an error. A
		// job without a plant already returns -1 above.
		return -1;
	}
}
