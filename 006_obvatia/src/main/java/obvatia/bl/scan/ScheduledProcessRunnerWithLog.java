package obvatia.bl.scan;

import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.garment.GDExporter;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;

import org.springframework.stereotype.Service;

/**
 * Runs a scheduled plant process with its log: the log is opened for the run (log job and/or file
 * as the plant's LOGDESTINATION setting says), the process checks its settings and runs only
 * when they are valid, and the log is always ended.
 */
@Service
public class ScheduledProcessRunnerWithLog {

	public ScheduledProcessLogFile getLog(PlantProcess plantProcess) throws ServerArchipelException {
		int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant());
		// -1 means no log job. It stays -1 for a negative destination, for destination 1, or when
		// the run has no log job.
		long absLogProcessJobID = -1;
		// destination 1 writes to the file only; other valid destinations also use the run's log job
		if (settingLogDestination > -1 && settingLogDestination != 1) {
			AbsLogProcessJob job = plantProcess.getAbsLogProcessJob();
			if (job != null) {
				absLogProcessJobID = job.getID();
			}
		}
		// The log is named by the process's log file name and the timestamp of the plant process's
		// last run.
		return new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(), ABSStringUtils.getTimestampToString(plantProcess.getLastRun()),
				null, 0, absLogProcessJobID, settingLogDestination);
	}

	public void endLog(ScheduledProcessLogFile log) {
		ScheduledProcessLogFile.close(log);
	}

	/** Runs the process with a log of its own. */
	public void runProcess(PlantProcess plantProcess, IScheduledProcessProcessor processor) throws ServerArchipelException {
		ScheduledProcessLogFile log = getLog(plantProcess);
		try {
			runProcess(plantProcess, processor, log);
		} finally {
			// Ended in finally, so the log is closed even when the process throws.
			endLog(log);
		}
	}

	/** Runs the process into the given log (which the caller ends). */
	public void runProcess(PlantProcess plantProcess, IScheduledProcessProcessor processor, ScheduledProcessLogFile log) throws ServerArchipelException {
		// The processor's check gets the log too. An invalid setup leaves one line in it instead
		// of a run.
		if (processor.validateSettings(plantProcess, log)) {
			processor.execute(plantProcess, log);
		} else {
			log.addMessageLinePlusNewLine("The settings of the process are not valid; the process did not run.");
		}
	}

	/** Runs a garment dispenser export into the given log (which the caller ends); none when the factory has no exporter (null). */
	public void runProcess(PlantProcess plantProcess, GDExporter exporter, ScheduledProcessLogFile log) throws ServerArchipelException {
		// Without an exporter nothing runs and nothing is logged.
		if (exporter == null) {
			return;
		}
		try {
			exporter.export(plantProcess, log);
		} catch (ServerArchipelException e) {
			// ServerArchipelException is passed on as it is. Any other exception goes to
			// ExceptionHandlerServer.handle and is not rethrown here.
			throw e;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}
}
