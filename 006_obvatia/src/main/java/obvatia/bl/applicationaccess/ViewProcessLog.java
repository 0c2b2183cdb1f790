/*
 * Writes a log job stored in the database into a temporary UTF-8 text file and returns it. The
 * parts are either the single part loaded by its id or every part of the job. For each part it
 * prints a "===" header with the part's name, then one line per log entry with a timestamp and a
 * level tag. The caller's progress shows the name of the part being written.
 */
package obvatia.bl.applicationaccess;

import obvatia.callback.CallbackObject;
import obvatia.dal.applicationaccess.PDAbsLogProcessJobLine;
import obvatia.dal.applicationaccess.PDAbsLogProcessJobPart;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Writes the lines of a log job from the database to a text file, so the log can be shown like a
 * log file: one part only when a part is given, else every part of the job.
 */
@Service
public class ViewProcessLog {

	private PDAbsLogProcessJobPart pdAbsLogProcessJobPart;
	private PDAbsLogProcessJobLine pdAbsLogProcessJobLine;

	public File viewProcessLog(CallbackObject pl, long absLogProcessJobId, long absLogProcessJobPartId) throws ServerArchipelException {
		ProxyCallbackProgressListener progress = new ProxyCallbackProgressListener(pl);
		List<AbsLogProcessJobPart> parts;
		// A positive part id wins. The job id is then used only in the file name.
		if (absLogProcessJobPartId > 0) {
			parts = new ArrayList<>();
			AbsLogProcessJobPart part = new AbsLogProcessJobPart(absLogProcessJobPartId);
			pdAbsLogProcessJobPart.loadInfo(part);
			parts.add(part);
		} else {
			parts = pdAbsLogProcessJobPart.loadAbsLogProcessJobParts(absLogProcessJobId);
		}
		File file = null;
		try {
			file = File.createTempFile("ProcessLog_" + absLogProcessJobId + "_", ".log");
			// The file stays readable for the caller and is removed when the JVM exits.
			file.deleteOnExit();
			// try-with-resources flushes and closes the writer before the file is returned.
			try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8)) {
				for (AbsLogProcessJobPart part : parts) {
					progress.setMessage(part.getProcessName());
					out.println("=== " + (part.getProcessName() == null ? "" : part.getProcessName()));
					for (AbsLogProcessJobLine line : pdAbsLogProcessJobLine.getInfoCollection(part.getID())) {
						// Priority 3 or more gets "ERROR: ", exactly 2 gets "WARNING: ", and
						// others get no tag; a priority 2 line reads "<timestamp> WARNING:
						// <message>". A null message prints as empty.
						out.println(line.getTimestamp() + " " + (line.getPriority() >= 3 ? "ERROR: " : line.getPriority() == 2 ? "WARNING: " : "")
								+ (line.getMessage() == null ? "" : line.getMessage()));
					}
				}
			}
		} catch (IOException e) {
			// If handle returns, file is returned as it stands: null when createTempFile failed,
			// or else partly written.
			ExceptionHandlerServer.handle(e, "Cannot write the process log of job " + absLogProcessJobId);
		}
		return file;
	}
}
