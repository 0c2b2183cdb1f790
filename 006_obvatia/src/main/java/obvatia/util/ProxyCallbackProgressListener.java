package obvatia.util;

import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * What a server process reports on the callback object of the client that started it: messages,
 * the progress bars, the start and the end. Without a callback object (a process started by the
 * server itself) the reports go nowhere. When the client cancelled the process, the next step
 * of a progress bar throws ProcessCancelledException.
 */
public class ProxyCallbackProgressListener {

	private static final Logger logger = LogManager.getLogger();

	private final CallbackObject callbackObject;
	/**
	 * Set once and never cleared. It only blocks startProcess, not endProcess.
	 */
	private boolean processAlreadyStarted;

	public ProxyCallbackProgressListener() {
		this(null);
	}

	public ProxyCallbackProgressListener(CallbackObject callbackObject) {
		this.callbackObject = callbackObject;
	}

	/**
	 * Starts the process on the callback object, unless it was marked as started already.
	 */
	public void startProcess() {
		// Without a callback object, nothing is started or reported.
		if (callbackObject != null && !processAlreadyStarted) {
			callbackObject.startProcess();
		}
	}

	/**
	 * Marks the process as started by an earlier listener, so startProcess does not restart it.
	 */
	public void setProcessAlreadyStarted() {
		processAlreadyStarted = true;
	}

	public void endProcess() {
		// Not guarded by processAlreadyStarted: every listener that calls endProcess ends the
		// process on the callback object.
		if (callbackObject != null) {
			callbackObject.endProcess();
		}
	}

	/**
	 * Ends the process that the user of the session ran; the end is logged with the user.
	 */
	public void endProcess(Session session) {
		endProcess();
		// The user name is logged only at debug level. A session without a profile logs nothing.
		if (session != null && session.getSysUserProfile() != null) {
			logger.debug("Process ended for user " + session.getSysUserProfile().getName());
		}
	}

	public void setMessage(String message) {
		if (callbackObject != null) {
			callbackObject.setMessage(message);
		}
	}

	public void setWarningMessage(String message) {
		if (callbackObject != null) {
			callbackObject.setWarningMessage(message);
		}
	}

	public void setErrorMessage(String message) {
		if (callbackObject != null) {
			callbackObject.setErrorMessage(message);
		}
	}

	public void setCancelledMessage(String message) {
		if (callbackObject != null) {
			callbackObject.setCancelledMessage(message);
		}
	}

	public void setNoOfUnitsBar(int noOfUnits) {
		if (callbackObject != null) {
			callbackObject.setNoOfUnitsBar(noOfUnits);
		}
	}

	public void setCurrentNoOfUnitsBar(int currentNoOfUnits) {
		if (callbackObject != null) {
			callbackObject.setCurrentNoOfUnitsBar(currentNoOfUnits);
		}
	}

	public int getCurrentNoOfUnitsBar() {
		// Gives 0 without a callback object, which callers cannot tell apart from a bar at 0.
		return callbackObject == null ? 0 : callbackObject.getCurrentNoOfUnitsBar();
	}

	/**
	 * One more unit of the main bar.
	 *
	 * @throws ProcessCancelledException when the process was cancelled
	 */
	public void incrementBar() {
		// Checked before the step, so the unit of a cancelled process is not counted. Cancellation
		// is noticed only at these increments.
		checkCancelled();
		if (callbackObject != null) {
			callbackObject.incrementBar();
		}
	}

	public void setNoOfSubunitsBar(int noOfSubunits) {
		if (callbackObject != null) {
			callbackObject.setNoOfSubunitsBar(noOfSubunits);
		}
	}

	public int getNoOfSubunitsBar() {
		return callbackObject == null ? 0 : callbackObject.getNoOfSubunitsBar();
	}

	/**
	 * One more unit of the sub bar.
	 *
	 * @throws ProcessCancelledException when the process was cancelled
	 */
	public void incrementSubUnitsBar() {
		checkCancelled();
		if (callbackObject != null) {
			callbackObject.incrementSubUnitsBar();
		}
	}

	public void addProcessedObject(Object processedObject) {
		if (callbackObject != null) {
			callbackObject.addProcessedObject(processedObject);
		}
	}

	/**
	 * ProcessCancelledException must be unchecked, as no method here declares it. It runs through
	 * the callers up to whoever catches it.
	 */
	private void checkCancelled() {
		if (callbackObject != null && callbackObject.isProcessCancelled()) {
			throw new ProcessCancelledException();
		}
	}
}
