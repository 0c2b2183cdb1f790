package obvatia.bl.invgen;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Timestamp;
import java.time.LocalDateTime;

/**
 * The log of one invoice run: messages go to the client's progress listener and to the process
 * log (file or log job lines, as the plant's log destination says). Priority 1 is a message, 2 a
 * warning and 3 an error; debug messages are written only up to the run's debug level.
 */
public class InvoiceLogger {

	private ProxyCallbackProgressListener proxyPL;
	private ScheduledProcessLogFile logProcessing;
	private int debugLevel;
	/**
	 * -1 until initialize or initializeLoggerForWebService runs.
	 */
	private long absLogProcessJobID = -1;
	private int noOfUnitsBar;
	private boolean loggingRouteControlId;

	public void initialize(CallbackObject pl, String logFileName, String dialogCode, int debugLevel, long absLogProcessJobID) {
		// The current time, as text, becomes part of the log's name, so runs at different times do
		// not share a log.
		start(pl, logFileName, ABSStringUtils.getTimestampToString(Timestamp.valueOf(LocalDateTime.now())), debugLevel, absLogProcessJobID);
	}

	/** A web service run names its log after the web service log entry. */
	public void initializeLoggerForWebService(CallbackObject pl, String logFileName, long webServiceLogID, int debugLevel,
			long absLogProcessJobID) {
		start(pl, logFileName, String.valueOf(webServiceLogID), debugLevel, absLogProcessJobID);
	}

	private void start(CallbackObject pl, String logFileName, String logNameSuffix, int debugLevel, long absLogProcessJobID) {
		this.proxyPL = new ProxyCallbackProgressListener(pl);
		this.debugLevel = debugLevel;
		this.absLogProcessJobID = absLogProcessJobID;
		// If the log cannot be opened, the error is only recorded and the run goes on: lines meant
		// for the log are dropped, while the progress listener still gets messages.
		try {
			// The destination comes from the plant of the session's current business unit, so a
			// session with a business unit must be current.
			int destination = ScheduledProcessLogFile.getSettingLogDestination(
					ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant());
			logProcessing = new ScheduledProcessLogFile(logFileName, logNameSuffix, absLogProcessJobID, destination);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot open the invoice log " + logFileName);
		}
	}

	public void writeProcessLOG(int priority, String message) {
		writeProcessLOG(priority, message, true, true);
	}

	public void writeProcessLOG(int priority, String message, boolean writeToProxyPL, boolean writeToLog) {
		if (writeToProxyPL && proxyPL != null) {
			// 3 and higher are errors and 2 is a warning; 1, 0 and negative values are plain
			// messages.
			if (priority >= 3) {
				proxyPL.setErrorMessage(message);
			} else if (priority == 2) {
				proxyPL.setWarningMessage(message);
			} else {
				proxyPL.setMessage(message);
			}
		}
		if (writeToLog) {
			// Example: priority 2 with "X" writes "WARNING: X".
			writeToLog((priority >= 3 ? "ERROR: " : priority == 2 ? "WARNING: " : "") + message);
		}
	}

	/** Writes the message to the log when the run's debug level reaches the message's level. */
	public void showDebugMessage(int level, String message) {
		// Levels 0 and below are never written. Example: at debug level 2, levels 1 and 2 are
		// written and 3 is not. Debug lines never reach the client.
		if (level > 0 && level <= debugLevel) {
			writeToLog(message);
		}
	}

	public void setErrorMessage(boolean addToLog, String message) {
		if (proxyPL != null) {
			proxyPL.setErrorMessage(message);
		}
		if (addToLog) {
			writeToLog("ERROR: " + message);
		}
	}

	public void setErrorMessage(String message) {
		setErrorMessage(true, message);
	}

	public void writeMessage(String message, boolean writeToProxyPL) {
		writeProcessLOG(1, message, writeToProxyPL, true);
	}

	private void writeToLog(String line) {
		if (logProcessing == null) {
			return;
		}
		try {
			logProcessing.addMessageLinePlusNewLine(line);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot write to the invoice log");
		}
	}

	/** Tells the client which object (invoice or customer number) was processed. */
	public void addObjectToProxyPL(long no) {
		if (proxyPL != null) {
			proxyPL.addProcessedObject(no);
		}
	}

	public ProxyCallbackProgressListener getProxyPL() {
		return proxyPL;
	}

	public void setLogProcessing(ScheduledProcessLogFile logProcessing) {
		this.logProcessing = logProcessing;
	}

	public ScheduledProcessLogFile getLogProcessing() {
		return logProcessing;
	}

	public long getAbsLogProcessJobID() {
		return absLogProcessJobID;
	}

	/** Route control IDs are written with the log lines only when the run asks for it. */
	public void setLoggingRouteControlId(boolean loggingRouteControlId) {
		this.loggingRouteControlId = loggingRouteControlId;
	}

	public void setRouteControlID(long routeControlID) {
		// Needs both an open log and a run that asked for route control IDs; otherwise the ID is
		// dropped.
		if (logProcessing != null && loggingRouteControlId) {
			logProcessing.setRouteControlID(routeControlID);
		}
	}

	public void setNoOfUnitsBar(int noOfUnits) {
		// Kept even without a listener, so getNoOfUnitsBar still answers.
		noOfUnitsBar = noOfUnits;
		if (proxyPL != null) {
			proxyPL.setNoOfUnitsBar(noOfUnits);
		}
	}

	public int getNoOfUnitsBar() {
		return noOfUnitsBar;
	}

	public void setCurrentNoOfUnitsBar(int currentNoOfUnits) {
		if (proxyPL != null) {
			proxyPL.setCurrentNoOfUnitsBar(currentNoOfUnits);
		}
	}

	public void incrementProgressBar() {
		if (proxyPL != null) {
			proxyPL.incrementBar();
		}
	}

	public void setNoOfSubunitsBar(int noOfSubunits) {
		if (proxyPL != null) {
			proxyPL.setNoOfSubunitsBar(noOfSubunits);
		}
	}

	public void incrementProgressSubBar() {
		if (proxyPL != null) {
			proxyPL.incrementSubUnitsBar();
		}
	}

	/** Ends the process log; the listener stays open for the caller to end. */
	public void closeLoger() {
		if (logProcessing == null) {
			return;
		}
		try {
			logProcessing.end();
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot end the invoice log");
		}
		// Cleared, so a second close does nothing and later lines are dropped.
		logProcessing = null;
	}

	public void initLogMissingPrices() {
		// Section headers go only to the log, never to the client.
		writeToLog("Products and charges without a price:");
	}

	public void initLogNotProcessedNotes() {
		writeToLog("Delivery notes not processed:");
	}

	public void initLogNotClosedBatches() {
		writeToLog("Batches not closed:");
	}
}
