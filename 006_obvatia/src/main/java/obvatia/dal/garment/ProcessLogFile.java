/*
 * Writes the lines of one process run to a new log file in the log folder, in the charset asked
 * for. Call start first to open the shared writer, then addLine for each line, then end to close
 * it. addLine and end return at once while no writer is open, that is before start succeeds or
 * after end.
 */
package obvatia.dal.garment;

import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/** A process log in the log folder, named after the process and the start time, written in the charset asked. */
public class ProcessLogFile {

	private final String name;
	private Writer writer;

	public ProcessLogFile(String name) {
		this.name = name;
	}

	/** Opens the log file in the charset (the platform's when not known). */
	public void start(String charsetName) throws ServerArchipelException {
		// The file name is the process name, an underscore and the start time to the second. The
		// replaceAll turns backslash, slash, colon, asterisk, question mark, quote, angle brackets
		// and bar into "_", so a name "A/B" gives "A_B_<time>.log".
		File file = new File(ABSFolders.getInstance().getLogFolder(), (name + "_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + ".log")
				.replaceAll("[\\\\/:*?\"<>|]", "_"));
		try {
			file.getParentFile().mkdirs();
			// Append mode means a second start in the same second with the same name extends that
			// file instead of overwriting it.
			FileOutputStream out = new FileOutputStream(file, true);
			// A null or empty charset uses the platform default. An unknown charset name throws
			// UnsupportedEncodingException, which is an IOException and is handled below.
			writer = charsetName == null || charsetName.isEmpty() ? new OutputStreamWriter(out) : new OutputStreamWriter(out, charsetName);
		} catch (IOException e) {
			ExceptionHandlerServer.handle(e, "Cannot open the log file " + file.getPath());
		}
	}

	public void addLine(String line) throws ServerArchipelException {
		if (writer == null) {
			return;
		}
		try {
			writer.write(line + "\r\n");
		} catch (IOException e) {
			ExceptionHandlerServer.handle(e, "Cannot write the log " + name);
		}
	}

	public void end() throws ServerArchipelException {
		if (writer == null) {
			return;
		}
		try {
			writer.close();
		} catch (IOException e) {
			ExceptionHandlerServer.handle(e, "Cannot close the log " + name);
		} finally {
			// The writer is cleared even when close fails, so a later end or addLine does nothing.
			writer = null;
		}
	}
}
