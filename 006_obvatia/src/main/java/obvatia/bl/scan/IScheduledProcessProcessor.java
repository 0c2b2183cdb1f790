package obvatia.bl.scan;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.exceptions.ServerArchipelException;

/**
 * A scheduled plant process run by ScheduledProcessRunnerWithLog: the settings are checked
 * first, and the process is executed only when they are valid.
 */
public interface IScheduledProcessProcessor {

	/**
	 * Returning false stops the run; the reason belongs in the log file.
	 */
	boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException;

	/**
	 * Runs only after validateSettings returned true.
	 */
	void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException;
}
