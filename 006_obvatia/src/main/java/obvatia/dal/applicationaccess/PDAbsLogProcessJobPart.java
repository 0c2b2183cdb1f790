/*
 * Maps log job parts to ABSLOGPROCESSJOBPART. The constructor sets the statement texts, and the
 * shared read and bind helpers keep the column order of job ID, process name, user and timestamp
 * in one place for loadInfo, create, store and the list query. loadAbsLogProcessJobParts reads
 * every part of a job first and then fills each part with its lines through the line delegate.
 * getSubProcessNameForLog lists part names by joining the parts to their jobs.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.AbsLogProcessJobPart;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * A part of a log job: the lines one process (or sub-process) wrote during the job.
 */
@Repository
public class PDAbsLogProcessJobPart extends PersistenceDelegate<AbsLogProcessJobPart> {

	public PDAbsLogProcessJobPart() {
		CREATE = "insert into ABSLOGPROCESSJOBPART (ABSLOGPROCESSJOBPART_ID, ABSLOGPROCESSJOB_ID, PROCESSNAME, SYSTEMUSER_ID, TIMESTAMP) "
				+ "values (" + getParams(5) + ")";
		STORE = "update ABSLOGPROCESSJOBPART set ABSLOGPROCESSJOB_ID = ?, PROCESSNAME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where ABSLOGPROCESSJOBPART_ID = ?";
		LOAD = "select ABSLOGPROCESSJOB_ID, PROCESSNAME, SYSTEMUSER_ID, TIMESTAMP from ABSLOGPROCESSJOBPART where ABSLOGPROCESSJOBPART_ID = ?";
		REMOVE = "delete from ABSLOGPROCESSJOBPART where ABSLOGPROCESSJOBPART_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, AbsLogProcessJobPart part) throws Exception {
		stmt.setLong(1, part.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// A missing row is reported as an SQLException with error code 1403.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// LOAD starts with the job ID, so reading begins at column 1. The list query below
			// puts the part ID first and starts at 2.
			read(rs, part, 1);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	private static void read(ResultSet rs, AbsLogProcessJobPart part, int index) throws SQLException {
		long jobID = rs.getLong(index++);
		// A NULL job ID leaves the part without a job, instead of giving it a job with ID 0.
		part.setAbsLogProcessJob(rs.wasNull() ? null : new AbsLogProcessJob(jobID));
		part.setProcessName(rs.getString(index++));
		part.setSystemUserID(rs.getLong(index++));
		part.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public void loadDetails(AbsLogProcessJobPart part) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, AbsLogProcessJobPart part, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "ABSLOGPROCESSJOBPART");
		part.setID(id);
		stmt.setLong(1, id);
		// The new ID takes place 1 and bind fills places 2 to 5, which matches the five
		// placeholders of CREATE.
		bind(stmt, part, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, AbsLogProcessJobPart part, long sysUserID) throws Exception {
		// bind fills places 1 to 4 and returns 5, the place of the part ID in the where clause. If
		// no row is updated, the part does not exist.
		int index = bind(stmt, part, sysUserID, 1);
		stmt.setLong(index, part.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, AbsLogProcessJobPart part, long sysUserID, int index) throws SQLException {
		// The part must carry its job here, because the job's ID is read from it directly.
		stmt.setLong(index++, part.getAbsLogProcessJob().getID());
		stmt.setString(index++, part.getProcessName());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	/**
	 * Delegate that loads the lines of a part by the part's ID.
	 */
	private PDAbsLogProcessJobLine pdAbsLogProcessJobLine;

	/**
	 * The parts of a log job in the order they were made, each with its lines.
	 */
	public ArrayList<AbsLogProcessJobPart> loadAbsLogProcessJobParts(long absLogProcessJobID) throws ServerArchipelException {
		ArrayList<AbsLogProcessJobPart> parts = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select ABSLOGPROCESSJOBPART_ID, ABSLOGPROCESSJOB_ID, PROCESSNAME, "
					+ "SYSTEMUSER_ID, TIMESTAMP from ABSLOGPROCESSJOBPART where ABSLOGPROCESSJOB_ID = ? order by ABSLOGPROCESSJOBPART_ID");
			stmt.setLong(1, absLogProcessJobID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the part ID, so the shared read starts at column 2.
				AbsLogProcessJobPart part = new AbsLogProcessJobPart(rs.getLong(1));
				read(rs, part, 2);
				parts.add(part);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Lines are fetched only after the result set and statement are closed, with one call per
		// part. If the query failed and the handler returned, only the parts read so far get their
		// lines.
		for (AbsLogProcessJobPart part : parts) {
			part.setAllAbsLogProcessJobLines(new ArrayList<>(pdAbsLogProcessJobLine.getInfoCollection(part.getID())));
		}
		return parts;
	}

	/**
	 * The distinct names of the log parts written by the runs of the given plant process that
	 * started in the period (either end may be null). The kind of sub-process does not narrow the
	 * search: every part name of those runs is returned.
	 */
	public List<String> getSubProcessNameForLog(long subProcessId, AbsLogProcessJobPart.SubProcessLogName subProcessLogName,
			Timestamp fromDate, Timestamp toDate) throws ServerArchipelException {
		List<String> names = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder("select distinct P.PROCESSNAME from ABSLOGPROCESSJOBPART P "
					+ "join ABSLOGPROCESSJOB J on J.ABSLOGPROCESSJOB_ID = P.ABSLOGPROCESSJOB_ID where J.PLANTPROCESS_ID = ?");
			// Each date adds its condition only when it is given, so the placeholders shift. For
			// example, with only toDate it binds at place 2.
			if (fromDate != null) {
				sql.append(" and J.STARTTIMESTAMP >= ?");
			}
			if (toDate != null) {
				sql.append(" and J.STARTTIMESTAMP <= ?");
			}
			stmt = Transaction.getConnection().prepareStatement(sql.append(" order by P.PROCESSNAME").toString());
			int index = 1;
			// subProcessId is compared with the job's PLANTPROCESS_ID.
			stmt.setLong(index++, subProcessId);
			if (fromDate != null) {
				stmt.setTimestamp(index++, fromDate);
			}
			if (toDate != null) {
				stmt.setTimestamp(index, toDate);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				names.add(rs.getString(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return names;
	}
}
