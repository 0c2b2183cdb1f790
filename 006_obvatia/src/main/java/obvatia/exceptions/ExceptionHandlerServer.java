package obvatia.exceptions;

import java.awt.GraphicsEnvironment;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import obvatia.util.ABSFileUtils;
import obvatia.util.ABSStringUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The exception handler of the application server. The handle methods write the error to the
 * error log and pass it on to the caller as a ServerArchipelException: a ServerArchipelException
 * is thrown again as it is (so its kind, e.g. NoDataFoundException, is kept), any other error is
 * wrapped, a unique key violation (error code 1 or -1) as UniqueConstrainedException, a missing row
 * (error code 1403) as NoDataFoundException. The other
 * methods only log and never throw.
 */
public class ExceptionHandlerServer extends ExceptionHandlerBase {

	private static final Logger logger = LogManager.getLogger();

	private ExceptionHandlerServer() {
	}

	/**
	 * Like every handle method, this logs and then always throws, so code after the call is never
	 * reached.
	 */
	public static void handle(Throwable ex) throws ServerArchipelException {
		handle(ex, null, null, false, true);
	}

	public static void handle(Throwable ex, String message) throws ServerArchipelException {
		handle(ex, null, message, false, true);
	}

	public static void handle(Throwable ex, boolean writeToLog) throws ServerArchipelException {
		handle(ex, null, null, false, writeToLog);
	}

	/**
	 * @param title      heading of the log entry and the dialog
	 * @param message    message for the log entry and the dialog; also the message of the
	 *                   exception thrown when ex has to be wrapped
	 * @param withDialog show the error in a dialog too, when the server has a screen
	 * @param writeToLog write the error to the error log
	 */
	public static void handle(Throwable ex, String title, String message, boolean withDialog, boolean writeToLog)
			throws ServerArchipelException {
		if (writeToLog) {
			logException(ex, title, message);
		}
		if (withDialog) {
			showDialog(ex, message);
		}
		// The throw happens even when ex is null. The exception then carries the message given, or
		// an empty text.
		throw toServerArchipelException(ex, message);
	}

	private static ServerArchipelException toServerArchipelException(Throwable ex, String message) {
		// The exception is passed on unchanged: its kind and text are kept and the message
		// argument is ignored.
		if (ex instanceof ServerArchipelException) {
			return (ServerArchipelException) ex;
		}
		// This falls back to toString when getMessage is null, for example
		// "java.lang.NullPointerException" for an exception without a message.
		String original = ex == null ? "" : (ex.getMessage() == null ? ex.toString() : ex.getMessage());
		// A message that is empty or only blanks counts as none, and the error's own text is used.
		String text = message == null || message.trim().isEmpty() ? original : message;
		// Codes 1 and -1 mean a unique key violation. These are tested apart from 1403, so the
		// order of the two checks does not matter.
		if (ex instanceof SQLException && (((SQLException) ex).getErrorCode() == 1 || ((SQLException) ex).getErrorCode() == -1)) {
			return new UniqueConstrainedException(text, original, ex);
		}
		if (ex instanceof SQLException && ((SQLException) ex).getErrorCode() == 1403) {
			return new NoDataFoundException(text, original, ex);
		}
		return new ServerArchipelException(text, original, ex);
	}

	/**
	 * Logs only and never throws, so the caller carries on.
	 */
	public static void handleWithLogOnly(Throwable ex, String message) {
		logException(ex, "", message);
	}

	public static void handleWithDialog(Throwable ex, String message) {
		logException(ex, "", message);
		showDialog(ex, message);
	}

	public static void writeExceptionToLog(Throwable ex, String message) {
		logException(ex, "", message);
	}

	public static void addToLog(String message) {
		// Unlike the other addToLog methods, this writes to the error log only, not to the server
		// log.
		getErrorLog().add(message);
	}

	/**
	 * @param withTime false to leave out the time in front of the line
	 */
	public static void addToLog(String message, boolean withTime) {
		addToLog(message, withTime, 1, false);
	}

	/**
	 * @param level 1 info, 2 warning, 3 error, 4 trace, 5 debug
	 */
	public static void addToLog(String message, int level) {
		addToLog(message, true, level, false);
	}

	/**
	 * @param withTime       false to leave out the time in front of the line
	 * @param level          1 info, 2 warning, 3 error, 4 trace, 5 debug
	 * @param withStackTrace add the calling stack to the line
	 */
	public static void addToLog(String message, boolean withTime, int level, boolean withStackTrace) {
		// The calling stack is appended after " | ".
		String text = withStackTrace ? message + " | " + ABSStringUtils.getPrintStackTrace(2, -1) : message;
		if (withTime) {
			getErrorLog().add(text);
		} else {
			getErrorLog().add("", text, "", null);
		}
		// Every entry is also written to the server log at the given level.
		ABSFileUtils.logMessage(logger, level, text);
	}

	/**
	 * Records a processing message of the user in the error log, with the details and the error
	 * when given.
	 *
	 * @param level 1 info, 2 warning, 3 error, 4 trace, 5 debug
	 */
	public static void writeMessageToDatabase(int level, String userName, String message, String details, Throwable ex) {
		// The "name: " prefix is added only when a user name is given. For example "admin",
		// "Import done" and "3 rows" give "admin: Import done | 3 rows".
		StringBuilder text = new StringBuilder(userName == null ? "" : userName + ": ").append(message);
		if (details != null) {
			text.append(" | ").append(details);
		}
		if (ex != null) {
			text.append(" | ").append(ex);
		}
		addToLog(text.toString(), true, level, false);
	}

	/**
	 * Writes the line to the server log only, not to the error log.
	 */
	public static void addToLogOnly(String message) {
		addToLogOnly(message, 1);
	}

	/**
	 * Writes the line to the server log only, not to the error log.
	 *
	 * @param level 1 info, 2 warning, 3 error, 4 trace, 5 debug
	 */
	public static void addToLogOnly(String message, int level) {
		ABSFileUtils.logMessage(logger, level, message);
	}

	/**
	 * Logs the time, the text and the memory in use.
	 *
	 * @param collectGarbage run the garbage collector first, so the figure is the memory really in use
	 */
	public static void displayTimeAndMemory(boolean collectGarbage, String text) {
		Runtime runtime = Runtime.getRuntime();
		if (collectGarbage) {
			runtime.gc();
		}
		// Memory in use is shown in whole MB, rounded down. For example 1,610,612,736 bytes gives
		// 1536 MB.
		long usedMB = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
		logger.info(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + text + " used memory " + usedMB
				+ " MB of " + runtime.maxMemory() / (1024 * 1024) + " MB");
	}

	private static void showDialog(Throwable ex, String message) {
		// A server without a screen shows no dialog and raises no error.
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		// An empty or null message falls back to the error's message. String.valueOf turns a null
		// error message into "null".
		String text = message == null || message.isEmpty() ? (ex == null ? "" : String.valueOf(ex.getMessage())) : message;
		// invokeLater opens the dialog on the event dispatch thread, and the caller does not wait
		// for it to close.
		SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, text, "Error", JOptionPane.ERROR_MESSAGE));
	}
}
