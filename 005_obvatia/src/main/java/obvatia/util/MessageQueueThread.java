package obvatia.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The error log. Callers add messages from any thread; this thread writes them in order to the
 * log file, so callers never wait for the disk. Every message is also passed to log4j2. Without
 * a log file the messages go to log4j2 only.
 */
public class MessageQueueThread extends Thread {

	private static final Logger logger = LogManager.getLogger();

	/**
	 * Unbounded, so add never blocks a caller. Lines wait here until this thread writes them.
	 */
	private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
	private final File logFile;

	/**
	 * @param logFile the file the messages are appended to; null for log4j2 only
	 * @param append false to empty an existing file first
	 */
	public MessageQueueThread(File logFile, boolean append) {
		super("ErrorLog");
		// Daemon: lines still queued when the program exits are lost unless flushAndStop ran
		// first.
		setDaemon(true);
		this.logFile = logFile;
		// Emptying means deleting. If the delete fails, the new lines are appended to the old
		// content.
		if (logFile != null && !append && logFile.exists() && !logFile.delete()) {
			logger.warn("Cannot empty log file " + logFile);
		}
	}

	public File getLogFile() {
		return logFile;
	}

	/**
	 * Adds one line, preceded by the current time.
	 */
	public void add(String message) {
		logger.info(message);
		// The time is taken when the line is added, not when it is written, so it matches the
		// event.
		queue.add(now() + " " + message);
	}

	/**
	 * Adds an error: title, message and details (each may be empty) and the stack trace of the
	 * exception when one is given.
	 */
	public void add(String title, String message, String details, Throwable ex) {
		// Parts are trimmed and joined by one space, and null or blank ones are dropped: " Save ",
		// null, "id 4" gives "Save id 4".
		StringBuilder text = new StringBuilder();
		appendPart(text, title);
		appendPart(text, message);
		appendPart(text, details);
		if (ex != null) {
			// log4j2 gets the exception object itself; the file gets its stack trace as text after
			// the message.
			logger.error(text.toString().trim(), ex);
			StringWriter trace = new StringWriter();
			ex.printStackTrace(new PrintWriter(trace));
			text.append(System.lineSeparator()).append(trace);
		} else {
			logger.error(text.toString().trim());
		}
		queue.add(now() + " " + text.toString().trim());
	}

	private static void appendPart(StringBuilder text, String part) {
		if (part != null && !part.trim().isEmpty()) {
			text.append(part.trim()).append(' ');
		}
	}

	private static String now() {
		// A new formatter on each call, since SimpleDateFormat is not thread-safe and add is
		// called from many threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			String line;
			try {
				line = queue.take();
			} catch (InterruptedException e) {
				// Restores the flag that take cleared when it threw, so isInterrupted stays true
				// after the loop ends.
				interrupt();
				break;
			}
			write(line);
		}
	}

	/**
	 * Writes what is still queued; used when the log is switched to another file.
	 */
	public void flushAndStop() {
		// The interrupt ends the waiting take in run. Whatever is left is written here, on the
		// caller's thread.
		interrupt();
		String line;
		while ((line = queue.poll()) != null) {
			write(line);
		}
	}

	private void write(String line) {
		// Without a log file the line has already gone to log4j2 in add, so nothing more is done.
		if (logFile == null) {
			return;
		}
		// The file is opened and closed for each line, so no handle stays open between messages.
		try (Writer writer = new FileWriter(logFile, StandardCharsets.UTF_8, true)) {
			writer.write(line);
			writer.write(System.lineSeparator());
		} catch (IOException e) {
			logger.warn("Cannot write to log file " + logFile + ": " + e.getMessage());
		}
	}
}
