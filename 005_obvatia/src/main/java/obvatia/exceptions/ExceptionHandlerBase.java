package obvatia.exceptions;

import java.io.File;

import obvatia.util.MessageQueueThread;

/**
 * What the client and server exception handlers share: the error log and the working mode.
 * The error log goes to log4j2 until a log file is set.
 */
public class ExceptionHandlerBase {

	/**
	 * Working modes: debug (run from the development classes, not from released jars) and normal.
	 */
	public static final int WORKING_MODE_DEBUG = 0;
	public static final int WORKING_MODE_NORMAL = 1;

	/**
	 * The field is volatile, so a mode set on one thread is seen by others without locking.
	 */
	private static volatile int workingMode = WORKING_MODE_NORMAL;
	/**
	 * This is only read and replaced inside synchronized static methods, which all lock on this
	 * class.
	 */
	private static MessageQueueThread errorLog;

	protected ExceptionHandlerBase() {
	}

	public static synchronized MessageQueueThread getErrorLog() {
		if (errorLog == null) {
			// The log is created on first use with no file, so it goes to log4j2 until
			// setLogFileName is called.
			errorLog = new MessageQueueThread(null, true);
			errorLog.start();
		}
		return errorLog;
	}

	/**
	 * Sends the error log to folder + getFileName("", name), appending to an existing file.
	 */
	public static void setLogFileName(String folder, String name) {
		setLogFileName(folder, name, true);
	}

	/**
	 * Sends the error log to folder + getFileName("", name); with append false an existing file
	 * is emptied first.
	 */
	public static synchronized void setLogFileName(String folder, String name, boolean append) {
		// No separator is added. Folder "logs/" with name "server" gives "logs/server.log", and a
		// null folder gives "server.log".
		File file = new File((folder == null ? "" : folder) + getFileName("", name));
		MessageQueueThread previous = errorLog;
		// The new log is started and published before the old one is stopped, so callers always
		// get a running log.
		errorLog = new MessageQueueThread(file, append);
		errorLog.start();
		if (previous != null) {
			previous.flushAndStop();
		}
	}

	/**
	 * Returns the name of a log file: the prefix, the name and ".log".
	 */
	public static String getFileName(String prefix, String name) {
		// A null name is concatenated as text, giving "null.log".
		return (prefix == null ? "" : prefix) + name + ".log";
	}

	public static void setWorkingMode(int mode) {
		workingMode = mode;
	}

	public static boolean isDebugWorkingMode() {
		return workingMode == WORKING_MODE_DEBUG;
	}

	/**
	 * Writes the exception with its stack trace and the message to the error log.
	 */
	protected static void logException(Throwable ex, String title, String message) {
		// A null exception passes "" as its message.
		getErrorLog().add(title, message, ex == null ? "" : ex.getMessage(), ex);
	}
}
