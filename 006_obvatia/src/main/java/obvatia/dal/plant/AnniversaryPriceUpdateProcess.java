package obvatia.dal.plant;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;

import java.sql.CallableStatement;

import org.springframework.stereotype.Service;

/**
 * The scheduled process that raises the prices of the contracts whose anniversary date has come
 * (by the ANNIVERSARYPRICEADJ setting of the plant) and moves their anniversary a year on. The
 * price package does the work in the database; the process writes its log.
 */
@Service
public class AnniversaryPriceUpdateProcess {

	public void run(PlantProcess plantProcess) throws ServerArchipelException {
		// absLogProcessJobID below is -1 when the process has no log job.
		int destination = ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant());
		long absLogProcessJobID = plantProcess.getAbsLogProcessJob() == null ? -1 : plantProcess.getAbsLogProcessJob().getID();
		ScheduledProcessLogFile log = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(),
				ABSStringUtils.getTimestampToString(plantProcess.getLastRun()), null, 1, absLogProcessJobID, destination);
		CallableStatement stmt = null;
		try {
			log.addMessageLinePlusNewLine("Anniversary price update started for plant " + plantProcess.getPlant().getID());
			// The price package does all the work in the database. Its arguments are the plant and
			// the system user.
			stmt = Transaction.getConnection().prepareCall("{call PACK_PRICE.ANNIVERSARYPRICEUPDATE(?, ?)}");
			stmt.setLong(1, plantProcess.getPlant().getID());
			stmt.setLong(2, plantProcess.getSystemUserID());
			stmt.execute();
			log.addMessageLinePlusNewLine("Anniversary price update ended");
		} catch (Exception e) {
			// The status and the message at level 3 are recorded before the exception is handed
			// on, so both are in place whatever handle does.
			plantProcess.setStatus(3);
			log.addMessageLinePlusNewLine("Anniversary price update failed: " + e.getMessage(), 3);
			ExceptionHandlerServer.handle(e);
		} finally {
			// Runs on success and failure alike: the statement is closed and the log always ends.
			DbUtils.close(stmt);
			log.end();
		}
	}
}
