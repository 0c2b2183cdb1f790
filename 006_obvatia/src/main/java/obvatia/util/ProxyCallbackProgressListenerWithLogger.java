package obvatia.util;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * A progress listener that also writes every message to a process log (a ScheduledProcessLogFile:
 * a log file, the lines of a log job in the database, or both, as the log destination of the
 * plant says). Warnings and errors are marked in the log. The log is ended with the process.
 */
public class ProxyCallbackProgressListenerWithLogger extends ProxyCallbackProgressListener {

	/**
	 * Receives every line written through this listener; it is ended in endProcess and never
	 * reopened.
	 */
	private final ScheduledProcessLogFile log;
	/**
	 * -1 when no log job was made or asked for; getAbsLogProcessJobID hands it out as is.
	 */
	private final long absLogProcessJobID;

	/**
	 * Logs under a log job made for the dialog.
	 */
	public ProxyCallbackProgressListenerWithLogger(CallbackObject callbackObject, String dialogCode, String logName,
			Session session) throws ServerArchipelException {
		this(callbackObject, dialogCode, logName, session, true);
	}

	/**
	 * @param useLogJob false to leave the log job out (the lines go only where the plant's log
	 *                  destination puts file lines)
	 */
	public ProxyCallbackProgressListenerWithLogger(CallbackObject callbackObject, String dialogCode, String logName,
			Session session, boolean useLogJob) throws ServerArchipelException {
		super(callbackObject);
		// The plant's destination code: 0 database, 1 file only, 2 both. It also decides whether
		// createLogJob makes a job.
		int destination = ScheduledProcessLogFile.getSettingLogDestination(session.getCurrentBusinessUnit().getPlant());
		// With useLogJob false, or a file-only destination, the log is built with job ID -1.
		this.absLogProcessJobID = useLogJob ? createLogJob(dialogCode, session, destination) : -1;
		this.log = new ScheduledProcessLogFile(logName, timestampMask(), absLogProcessJobID, destination);
	}

	/**
	 * Logs the process of a web service call: the log file is named after the web service log
	 * entry.
	 */
	public ProxyCallbackProgressListenerWithLogger(CallbackObject callbackObject, long webServiceLogID, String logName,
			Session session, boolean useLogJob) throws ServerArchipelException {
		super(callbackObject);
		int destination = ScheduledProcessLogFile.getSettingLogDestination(session.getCurrentBusinessUnit().getPlant());
		// The log job is named after logName here, not after a dialog code.
		this.absLogProcessJobID = useLogJob ? createLogJob(logName, session, destination) : -1;
		// The web service log ID takes the place of the timestamp, so the file of a call can be
		// found from its log entry.
		this.log = new ScheduledProcessLogFile(logName, String.valueOf(webServiceLogID), absLogProcessJobID, destination);
	}

	/**
	 * Logs under the log job of a scheduled process; the lines also go to a file when the job
	 * says so.
	 *
	 * @param useLogJob false to write the log file only
	 */
	public ProxyCallbackProgressListenerWithLogger(CallbackObject callbackObject, AbsLogProcessJob absLogProcessJob,
			String logName, boolean useLogJob) throws ServerArchipelException {
		super(callbackObject);
		// A null job is treated like useLogJob false, so the log falls back to file only.
		boolean withJob = useLogJob && absLogProcessJob != null;
		this.absLogProcessJobID = withJob ? absLogProcessJob.getID() : -1;
		// Without a job: 1 (file only). With one: 2 when the job also writes a file, else 0
		// (database only).
		int destination = !withJob ? 1 : (absLogProcessJob.isWriteAlsoInFile() ? 2 : 0);
		this.log = new ScheduledProcessLogFile(logName, timestampMask(), absLogProcessJobID, destination);
	}

	/**
	 * A log job is made when the destination writes to the database (0: database, 2: database
	 * and file; 1 is file only).
	 */
	private static long createLogJob(String contextName, Session session, int destination) throws ServerArchipelException {
		// Negative destinations and 1 get no job. The caller then passes -1 to the log.
		if (destination < 0 || destination == 1) {
			return -1;
		}
		ContextAbsLogProcessJobCreation context = new ContextAbsLogProcessJobCreation(contextName);
		context.setPlantID(session.getCurrentBusinessUnit().getPlant().getID());
		AbsLogProcessJob job = Main.getBean(LogProcessJob.class).createAbsLogProcessJobObject(context);
		// A job that could not be made gives -1, so the log carries on without one.
		return job == null ? -1 : job.getID();
	}

	private static String timestampMask() {
		// The start time as text keeps the names of logs of the same name apart.
		return ABSStringUtils.getTimestampToString(Timestamp.valueOf(LocalDateTime.now()));
	}

	public long getAbsLogProcessJobID() {
		return absLogProcessJobID;
	}

	/**
	 * The route control the next log lines are about.
	 */
	public void setRouteControlID(long routeControlID) {
		log.setRouteControlID(routeControlID);
	}

	@Override
	public void setMessage(String message) {
		// The callback is told first; the log line follows and cannot stop it.
		super.setMessage(message);
		writeLine(message);
	}

	@Override
	public void setWarningMessage(String message) {
		super.setWarningMessage(message);
		writeLine("WARNING: " + message);
	}

	@Override
	public void setErrorMessage(String message) {
		super.setErrorMessage(message);
		writeLine("ERROR: " + message);
	}

	@Override
	public void setCancelledMessage(String message) {
		super.setCancelledMessage(message);
		writeLine("CANCELLED: " + message);
	}

	@Override
	public void endProcess() {
		super.endProcess();
		try {
			log.end();
		} catch (Exception e) {
			// A failure to close the log is only logged, so ending the process never throws from
			// here.
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot end the process log");
		}
	}

	private void writeLine(String line) {
		try {
			log.addMessageLinePlusNewLine(line);
		} catch (Exception e) {
			// Log write failures are swallowed after logging, so a broken log never breaks the
			// process it records.
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot write to the process log");
		}
	}
}
