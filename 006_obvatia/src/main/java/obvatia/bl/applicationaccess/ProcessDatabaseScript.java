/*
 * Runs one of a plant process's database scripts and reports the outcome to a progress listener
 * and, when possible, to a log file. A scriptType of 1, 2 or 3 selects the pre, scheduled or post
 * script. run loads the script, builds a display name from its code and description, and may
 * create a log job record depending on the plant's log destination setting. It then starts
 * progress, creates the log file, executes the script, writes the script log and reports success.
 * A cancellation is reported and swallowed, other exceptions are reported and rethrown, and in
 * every case the log file is closed and the progress ended.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.database.PDDatabaseScript;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.springframework.stereotype.Service;

@Service
public class ProcessDatabaseScript implements MethodObject {

	private static final String PROCESSES_FOLDER = "processes";
	
	private PDDatabaseScript pdDatabaseScript;
	
	public void run(CallbackObject callbackObj, PlantProcess plantProcess,
			int scriptType) throws Exception {
		ABSResourceBundle res = ABSResourceBundle
				.getBundle("DatabaseScripts_Res");
		String processName = "";
		ProxyCallbackProgressListener proxyPL = null;

		proxyPL = new ProxyCallbackProgressListener(callbackObj);
		long absLogProcessJobID = -1;

		// For any other scriptType nothing is loaded or executed and processName stays empty, but
		// success is still reported.
		switch (scriptType) {
		case 1:
			pdDatabaseScript.load(plantProcess.getPreScript());
			processName = plantProcess.getPreScript().getCode()
					+ " "
					+ plantProcess.getPreScript().getDescription();
			break;
		case 2:
			pdDatabaseScript.load(plantProcess.getScheduledScript());
			processName = plantProcess.getScheduledScript().getCode()
					+ " "
					+ plantProcess.getScheduledScript().getDescription();
			break;
		case 3:
			pdDatabaseScript.load(plantProcess.getPostScript());
			processName = plantProcess.getPostScript().getCode()
					+ " "
					+ plantProcess.getPostScript().getDescription();
			break;
		}
		// Caps the name at 89 characters; for example, a 120-character name keeps its first 89.
		if (!processName.isEmpty()) {
			processName = processName.substring(0, processName.length() > 89 ? 89
					: processName.length());
		}
		int settingLogDestination = ScheduledProcessLogFile
				.getSettingLogDestination(plantProcess.getPlant());
		// A log job is created only for a setting above -1 other than 1. Otherwise, or when
		// creation returns null, absLogProcessJobID stays -1.
		if (settingLogDestination > -1
				&& settingLogDestination != 1) {
			LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
			ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(
					"DatabaseScripts");
			contextAbsLogprocess.setPlantID(plantProcess.getPlant().getID());
			contextAbsLogprocess.setPlantProcessID(plantProcess.getID());
			AbsLogProcessJob absLogProcessJob = logProcessJob
					.createAbsLogProcessJobObject(contextAbsLogprocess);
			if (absLogProcessJob != null) {
				absLogProcessJobID = absLogProcessJob.getID();
				absLogProcessJob.setWorkstation(null);
				absLogProcessJob.setPlantProcess(plantProcess);
			}
		}
		ScheduledProcessLogFile logProcessing = null;
		try {
			proxyPL.startProcess();
			// The log file is not created yet at this point, so this message reaches only the
			// listener.
			if (plantProcess.getScheduledScript() != null
					&& "ENCRYP".equals(plantProcess.getScheduledScript()
							.getCode())) {
				showMessage(proxyPL, logProcessing,
						res.getString("msgProcessDataMasking"), false);
			}
			logProcessing = createLogFile(PROCESSES_FOLDER, processName,
					absLogProcessJobID, settingLogDestination);
			switch (scriptType) {
			case 1:
				pdDatabaseScript.executeScript(plantProcess.getPreScript());
				break;
			case 2:
				pdDatabaseScript.executeScript(plantProcess.getScheduledScript());
				break;
			case 3:
				pdDatabaseScript.executeScript(plantProcess.getPostScript());
				break;
			default:
				break;
			}
			// createLogFile returns null when the log file cannot be built, and then the script
			// log is not written.
			if (logProcessing != null) {
				addToLog(logProcessing, "\r\n");
				pdDatabaseScript.logScriptToFile(absLogProcessJobID,
						logProcessing);
			}
			showMessage(proxyPL, logProcessing,
					res.getString("msgScriptSuccess"), false);
		} catch (ProcessCancelledException pce) {
			// A cancellation is reported as an error but not rethrown; the finally block still
			// runs.
			showMessage(proxyPL, logProcessing, pce.getMessage(), true);
			return;
		} catch (Exception ex) {
			showMessage(proxyPL, logProcessing, res.getString("msgScriptError")
					+ "\n" + ex.getMessage(), true);
			throw ex;
		} finally {
			// Failures while closing the log are only logged, so endProcess still runs and a
			// pending exception from the try block is not replaced.
			try {
				if (logProcessing != null) {
					logProcessing.end();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}
			proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
		}
	}

	/**
	 * Synchronized on this instance. The name is stripped of the characters the pattern matches,
	 * such as backslashes, slashes, colons, quotes and angle brackets. subFileName keeps the
	 * stripped name, while fileName also gets the current session's object ID appended. The time
	 * mask follows the yyyyMMdd_HHhmm form, to the minute. Construction failures are logged and
	 * yield null.
	 */
	public synchronized ScheduledProcessLogFile createLogFile(
			String directory, String fileName, long absLogProcessJobID,
			int settingLogDestination) {
		String logMask = DateTimeFormatter.ofPattern("yyyyMMdd'_'HH'h'mm").format(LocalDateTime.now());

		fileName = fileName.replaceAll("\\\\|/|:|/(?)/|\"|<|>|/|[(.*?/|)]|", "");
		String folder = null;
		if (ABSFolders.getInstance().getLogFolder().length() > 0)
			folder = ABSFolders.getInstance().getLogFolder() + directory;
		else
			folder = directory;
		String subFileName = null;
		subFileName = fileName;
		fileName += ServerSessionMgr.getCurrentSession().getObjectID();
		try {
			return new ScheduledProcessLogFile(fileName, logMask, null, 0,
					absLogProcessJobID, settingLogDestination, folder,
					subFileName);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return null;
		}
	}

	/**
	 * Either target may be null and is then skipped. The error flag chooses between the listener's
	 * error and normal message, and the log line is always written with priority 1.
	 */
	protected void showMessage(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile fw, String message, boolean error) {
		if (proxyPL != null) {
			if (error) {
				proxyPL.setErrorMessage(message);
			} else {
				proxyPL.setMessage(message);
			}
		}
		if (fw != null) {
			addToLog(fw, message, 1);
		}
	}

	/**
	 * Writes at priority -1.
	 */
	protected void addToLog(ScheduledProcessLogFile fw, String message) {
		addToLog(fw, message, -1);
	}

	/**
	 * Write failures are only logged, so logging never interrupts the script run.
	 */
	protected void addToLog(ScheduledProcessLogFile fw, String message,
			int priority) {
		try {
			fw.addMessageLinePlusNewLine(message, priority);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
	}
	
}
