package obvatia.util;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import obvatia.exceptions.ExceptionHandlerBase;

/**
 * The exception handler of the client programs (web apps, report server, the proxy). It writes
 * the error to the error log and never throws. In a program with a window (a parent frame was
 * set) the error is also shown in a dialog.
 */
public class ExceptionHandler extends ExceptionHandlerBase {

	/**
	 * Volatile because the windowed program sets the frame once, and any thread that reports an
	 * error reads it.
	 */
	private static volatile Component parentFrame;

	private ExceptionHandler() {
	}

	public static void setParentFrame(Component frame) {
		parentFrame = frame;
	}

	public static void handle(Throwable ex) {
		handle(ex, "");
	}

	/**
	 * Logs the error and shows it when the program has a window.
	 */
	public static void handle(Throwable ex, String message) {
		logException(ex, "", message);
		// Without a parent frame, as in the web apps and the servers, the error is only logged.
		if (parentFrame != null) {
			showDialog(ex, message, parentFrame);
		}
	}

	public static void handleWithLogOnly(Throwable ex, String message) {
		logException(ex, "", message);
	}

	public static void handleWithDialog(Throwable ex, String message) {
		// With no parent frame set, JOptionPane centers the dialog on the screen instead.
		handleWithDialog(ex, message, parentFrame);
	}

	/**
	 * Logs the error and shows it in a dialog over the given component, when a screen is present.
	 */
	public static void handleWithDialog(Throwable ex, String message, Component parent) {
		logException(ex, "", message);
		showDialog(ex, message, parent);
	}

	public static void addToLog(String message) {
		getErrorLog().add(message);
	}

	private static void showDialog(Throwable ex, String message, Component parent) {
		// A machine without a display cannot create a dialog, so only the log entry remains.
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		// The text is fixed before invokeLater so the lambda captures a final value. An exception
		// without a message shows "null".
		String text = message == null || message.isEmpty() ? (ex == null ? "" : String.valueOf(ex.getMessage())) : message;
		// invokeLater puts the modal dialog on the event thread, so the caller returns at once,
		// whatever thread it is on.
		SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(parent, text, "Error", JOptionPane.ERROR_MESSAGE));
	}
}
