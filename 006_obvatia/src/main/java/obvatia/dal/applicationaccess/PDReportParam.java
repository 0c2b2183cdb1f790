/*
 * Writes the parameters of one report run as a batch of REPORTPARAM rows under a single run ID,
 * and deletes runs older than KEEP_DAYS. The generic create, loadInfo and store paths throw
 * UnsupportedOperationException, so rows are added only through createRun. Every row of a run
 * shares the run ID, the system user and the timestamp, which lets cleanUpReportParam remove a run
 * as a whole.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ReportParam;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The parameters of a report run (REPORTPARAM): the rows a report reads by the run's ID, one per
 * document with the values the report needs.
 */
@Repository
public class PDReportParam extends PersistenceDelegate<ReportParam> {

	/**
	 * Runs older than this are removed by the clean-up.
	 */
	private static final int KEEP_DAYS = 1;

	/**
	 * Creating single objects is refused; createRun is the way to add rows.
	 */
	@Override
	public long create(PreparedStatement stmt, ReportParam obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException("Report parameters are written per run");
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ReportParam obj) throws Exception {
		throw new UnsupportedOperationException("Report parameters are read by the reports");
	}

	@Override
	public void store(PreparedStatement stmt, ReportParam obj, long sysUserID) throws Exception {
		throw new UnsupportedOperationException("Report parameters are written per run");
	}

	/**
	 * Writes the parameters under a new run ID.
	 *
	 * @return the run ID
	 */
	public long createRun(List<ReportParam> parameters) throws ServerArchipelException {
		PreparedStatement stmt = null;
		// runID stays -1 if getTableNextID fails and the handler returns normally.
		long runID = -1;
		try {
			runID = getTableNextID(Transaction.getConnection(), "REPORTPARAM");
			// There are 23 columns and 23 placeholders, and the loop binds positions 1 to 23 in
			// this order.
			stmt = Transaction.getConnection().prepareStatement("insert into REPORTPARAM (REPORTPARAM_ID, ID, COPYNUMBER, STRINGVALUE, "
					+ "STRINGVALUE1, STRINGVALUE2, NUMBERVALUE, NUMBER1VALUE, NUMBER2VALUE, NUMBER3VALUE, NUMBER4VALUE, NUMBER5VALUE, "
					+ "NUMBER6VALUE, NUMBER7VALUE, NUMBER8VALUE, NUMBER9VALUE, DATEVALUE1, DATEVALUE2, DATEVALUE3, DATEVALUE4, DATEVALUE5, "
					+ "SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(23) + ")");
			// These are taken once before the loop, so all rows of the run carry the same user and
			// time.
			long sysUserID = getSysUserID();
			Timestamp now = Timestamp.valueOf(LocalDateTime.now());
			// An empty list sends an empty batch, yet a run ID is still drawn and returned.
			for (ReportParam param : parameters) {
				int index = 1;
				stmt.setLong(index++, runID);
				// The parameter's own ID goes to the ID column; REPORTPARAM_ID holds the run ID,
				// so several rows share it.
				stmt.setLong(index++, param.getID());
				stmt.setInt(index++, param.getCopyNumber());
				stmt.setString(index++, param.getStringValue());
				stmt.setString(index++, param.getStringValue1());
				stmt.setString(index++, param.getStringValue2());
				stmt.setLong(index++, param.getNumberValue());
				stmt.setLong(index++, param.getNumber1Value());
				stmt.setLong(index++, param.getNumber2Value());
				// Numbers 3, 5, 6 and 7 are bound as doubles, 8 and 9 as ints, and the others as
				// longs.
				stmt.setDouble(index++, param.getNumber3Value());
				stmt.setLong(index++, param.getNumber4Value());
				stmt.setDouble(index++, param.getNumber5Value());
				stmt.setDouble(index++, param.getNumber6Value());
				stmt.setDouble(index++, param.getNumber7Value());
				stmt.setInt(index++, param.getNumber8Value());
				stmt.setInt(index++, param.getNumber9Value());
				// Null dates become SQL NULL through toTimestamp.
				stmt.setTimestamp(index++, toTimestamp(param.getDateValue1()));
				stmt.setTimestamp(index++, toTimestamp(param.getDateValue2()));
				stmt.setTimestamp(index++, toTimestamp(param.getDateValue3()));
				stmt.setTimestamp(index++, toTimestamp(param.getDateValue4()));
				stmt.setTimestamp(index++, toTimestamp(param.getDateValue5()));
				stmt.setLong(index++, sysUserID);
				// The last position, 23, uses index without incrementing it.
				stmt.setTimestamp(index, now);
				stmt.addBatch();
			}
			// All rows are sent in one batch, and a failure there goes to the handler like any
			// other.
			stmt.executeBatch();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return runID;
	}

	private static Timestamp toTimestamp(java.util.Date date) {
		// Keeps the date's value in milliseconds.
		return date == null ? null : new Timestamp(date.getTime());
	}

	/**
	 * Removes the runs older than a day.
	 */
	public void cleanUpReportParam() throws ServerArchipelException {
		// A run written at 10:00 is deleted by the first clean-up after 10:00 on the next day.
		SqlRunner.update("delete from REPORTPARAM where TIMESTAMP < ?", Timestamp.valueOf(LocalDateTime.now().minusDays(KEEP_DAYS)));
	}
}
