package obvatia.callback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The progress of a long running process on the application server. The client passes it with the
 * call that starts the process; the server reports messages, the progress bars and the end of the
 * process on it. Messages wait in the object until a progress listener takes them (see
 * takeMessages); the callback manager of the server keeps the object under its identifier so the
 * listener can find it. All methods are synchronized: the process and the listener run in
 * different threads.
 */
public class CallbackObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Values of Message.type, one per set...Message method; takeMessages returns messages in the
	 * order reported.
	 */
	public static final int MESSAGE_INFO = 0;
	public static final int MESSAGE_WARNING = 1;
	public static final int MESSAGE_ERROR = 2;
	public static final int MESSAGE_CANCELLED = 3;

	/**
	 * One message reported by the process.
	 */
	public static class Message implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Final fields: a message handed out by takeMessages cannot change afterwards.
		 */
		private final int type;
		private final String text;

		public Message(int type, String text) {
			this.type = type;
			this.text = text;
		}

		public int getType() {
			return type;
		}

		public String getText() {
			return text;
		}
	}

	private String identifier;
	private boolean resumableProcessingMethod;
	private boolean reStartedOnAnotherApplicationServer;

	private boolean processStarted;
	private boolean processEnded;
	private boolean processCancelled;

	private int noOfUnitsBar;
	private int currentNoOfUnitsBar;
	private int noOfSubunitsBar;
	private int currentNoOfSubunitsBar;

	/**
	 * Never replaced, only cleared; every access holds this object's lock.
	 */
	private final List<Message> messages = new ArrayList<>();
	private final List<Object> processedObjects = new ArrayList<>();

	/**
	 * A callback object with a new unique identifier.
	 */
	public CallbackObject() {
		// A random UUID, so objects created by different clients get distinct identifiers.
		this(UUID.randomUUID().toString());
	}

	public CallbackObject(String identifier) {
		this.identifier = identifier;
	}

	public synchronized String getIdentifier() {
		return identifier;
	}

	public synchronized void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public synchronized boolean isResumableProcessingMethod() {
		return resumableProcessingMethod;
	}

	/**
	 * Marks the object as passed to a method whose processing goes on when the call is retried.
	 */
	public synchronized void setResumableProcessingMethod(boolean resumableProcessingMethod) {
		this.resumableProcessingMethod = resumableProcessingMethod;
	}

	public synchronized boolean isReStartedOnAnotherApplicationServer() {
		return reStartedOnAnotherApplicationServer;
	}

	/**
	 * Marks the call as retried on another application server after the first one was lost.
	 */
	public synchronized void setReStartedOnAnotherApplicationServer(boolean reStarted) {
		this.reStartedOnAnotherApplicationServer = reStarted;
	}

	/**
	 * Starts (or restarts) the process: the end and the cancel request of a former run are
	 * forgotten.
	 */
	public synchronized void startProcess() {
		// Clearing ended and cancelled lets a retried call run again; messages, bars, processed
		// objects and the restart flag are kept.
		processStarted = true;
		processEnded = false;
		processCancelled = false;
	}

	public synchronized void endProcess() {
		processEnded = true;
	}

	public synchronized boolean isProcessStarted() {
		return processStarted;
	}

	public synchronized boolean isProcessEnded() {
		return processEnded;
	}

	/**
	 * Asks the process to stop; the process checks isProcessCancelled.
	 */
	public synchronized void cancelProcess() {
		// Only sets the flag; a process that never checks it runs to its end.
		processCancelled = true;
	}

	public synchronized boolean isProcessCancelled() {
		return processCancelled;
	}

	public synchronized void setMessage(String message) {
		messages.add(new Message(MESSAGE_INFO, message));
	}

	public synchronized void setWarningMessage(String message) {
		messages.add(new Message(MESSAGE_WARNING, message));
	}

	public synchronized void setErrorMessage(String message) {
		messages.add(new Message(MESSAGE_ERROR, message));
	}

	public synchronized void setCancelledMessage(String message) {
		messages.add(new Message(MESSAGE_CANCELLED, message));
	}

	/**
	 * Returns the messages reported since the last call and forgets them.
	 */
	public synchronized List<Message> takeMessages() {
		// Copy and clear under one lock: a message set concurrently lands in this batch or the
		// next, never both or neither. Three messages set give a list of three, and the next call
		// an empty list.
		List<Message> taken = new ArrayList<>(messages);
		messages.clear();
		return taken;
	}

	public synchronized int getNoOfUnitsBar() {
		return noOfUnitsBar;
	}

	/**
	 * Sets the number of units of the main bar and starts it at 0.
	 */
	public synchronized void setNoOfUnitsBar(int noOfUnits) {
		this.noOfUnitsBar = noOfUnits;
		// Also restarts the current count at 0, as setNoOfSubunitsBar does for the sub bar, so set
		// the total before incrementing.
		this.currentNoOfUnitsBar = 0;
	}

	public synchronized int getCurrentNoOfUnitsBar() {
		return currentNoOfUnitsBar;
	}

	public synchronized void setCurrentNoOfUnitsBar(int currentNoOfUnits) {
		this.currentNoOfUnitsBar = currentNoOfUnits;
	}

	public synchronized void incrementBar() {
		// Not capped: eleven increments after setNoOfUnitsBar(10) give 11/10 in toString.
		currentNoOfUnitsBar++;
	}

	public synchronized int getNoOfSubunitsBar() {
		return noOfSubunitsBar;
	}

	/**
	 * Sets the number of units of the sub bar and starts it at 0.
	 */
	public synchronized void setNoOfSubunitsBar(int noOfSubunits) {
		this.noOfSubunitsBar = noOfSubunits;
		this.currentNoOfSubunitsBar = 0;
	}

	public synchronized int getCurrentNoOfSubunitsBar() {
		return currentNoOfSubunitsBar;
	}

	public synchronized void incrementSubUnitsBar() {
		currentNoOfSubunitsBar++;
	}

	/**
	 * Adds an object the process has produced, for the caller to read when the process ends.
	 */
	public synchronized void addProcessedObject(Object processedObject) {
		// When this object is serialized the added objects go with it, so each must be
		// Serializable or serialization fails.
		processedObjects.add(processedObject);
	}

	/**
	 * @return a copy of the objects added, of whatever type the process added
	 */
	@SuppressWarnings("rawtypes")
	public synchronized List getProcessedObjects() {
		// A new list each call; the objects in it are the same instances, not copies.
		return new ArrayList<>(processedObjects);
	}

	public synchronized void resetProcessedObjects() {
		processedObjects.clear();
	}

	@Override
	public synchronized String toString() {
		// Synchronized so the printed fields come from one consistent state.
		return "CallbackObject: identifier=" + identifier + ",started=" + processStarted + ",ended=" + processEnded
				+ ",cancelled=" + processCancelled + ",bar=" + currentNoOfUnitsBar + "/" + noOfUnitsBar;
	}
}
