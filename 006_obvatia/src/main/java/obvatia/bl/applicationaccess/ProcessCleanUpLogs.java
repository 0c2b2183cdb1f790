/*
 * Purges two groups of plant log tables, each with its own cutoff obtained from getLimit. Process
 * jobs are removed child-first: the lines of their parts, then the parts, then the jobs. Log
 * messages lose their stack traces before the messages themselves are deleted. The OLD_JOBS and
 * OLD_MESSAGES subqueries each carry two placeholders, so every delete passes the plant ID and
 * then the cutoff in that order.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.dal.applicationaccess.PDPurgePlantConfig;
import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Service;

/**
 * Scheduled process: removes the plant's process logs (jobs with their parts and lines) and its
 * application log messages once they are older than the weeks the plant's purge configuration
 * keeps for ABSLOGPROCESSJOB and ABSLOG. A table without configuration is left alone.
 */
@Service
public class ProcessCleanUpLogs implements MethodObject {

	private static final String OLD_JOBS = "select ABSLOGPROCESSJOB_ID from ABSLOGPROCESSJOB where PLANT_ID = ? and STARTTIMESTAMP < ?";
	private static final String OLD_MESSAGES = "select ABSLOG_ID from ABSLOG where PLANT_ID = ? and TIMESTAMP < ?";

	private PDPurgePlantConfig pdPurgePlantConfig;

	public void run(PlantProcess plantProcess) throws ServerArchipelException {
		long plantID = plantProcess.getPlant().getID();
		ScheduledProcessLogFile log = ScheduledProcessLogFile.forPlantProcess(plantProcess, "ProcessCleanUpLogs");
		try {
			Timestamp limit = getLimit(plantID, "ABSLOGPROCESSJOB", log);
			if (limit != null) {
				// Deleting children first means no line or part is left pointing at a deleted job.
				// The subquery selects old jobs with the same plant and cutoff as the final job
				// delete.
				SqlRunner.update("delete from ABSLOGPROCESSJOBLINE where ABSLOGPROCESSJOBPART_ID in (select ABSLOGPROCESSJOBPART_ID "
						+ "from ABSLOGPROCESSJOBPART where ABSLOGPROCESSJOB_ID in (" + OLD_JOBS + "))", plantID, limit);
				SqlRunner.update("delete from ABSLOGPROCESSJOBPART where ABSLOGPROCESSJOB_ID in (" + OLD_JOBS + ")", plantID, limit);
				int jobs = SqlRunner.update("delete from ABSLOGPROCESSJOB where PLANT_ID = ? and STARTTIMESTAMP < ?", plantID, limit);
				log.addMessageLinePlusNewLine(jobs + " process logs older than " + limit + " deleted");
			}
			// The message table gets its own cutoff, so a missing configuration for one table does
			// not stop the purge of the other.
			limit = getLimit(plantID, "ABSLOG", log);
			if (limit != null) {
				SqlRunner.update("delete from ABSLOGSTACKTRACE where ABSLOG_ID in (" + OLD_MESSAGES + ")", plantID, limit);
				int messages = SqlRunner.update("delete from ABSLOG where PLANT_ID = ? and TIMESTAMP < ?", plantID, limit);
				log.addMessageLinePlusNewLine(messages + " log messages older than " + limit + " deleted");
			}
		} finally {
			ScheduledProcessLogFile.close(log);
		}
	}

	/**
	 * Returns null, after logging it, when the table has no purge configuration (negative weeks).
	 * Otherwise it returns now minus the weeks, keeping the time of day. For example, 1 week kept
	 * at noon removes entries older than noon seven days ago.
	 */
	private Timestamp getLimit(long plantID, String tableName, ScheduledProcessLogFile log) throws ServerArchipelException {
		long weeks = pdPurgePlantConfig.getWeeksToKeep(plantID, tableName);
		if (weeks < 0) {
			log.addMessageLinePlusNewLine("No purge configuration for " + tableName + ": nothing deleted");
			return null;
		}
		return Timestamp.valueOf(LocalDateTime.now().minusWeeks(weeks));
	}
}
