package obvatia.diagnostics;

import obvatia.util.ABSFileUtils;
import obvatia.util.ABSFolders;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * A diagnostics session of the application server: runs until stopped or until its maximum
 * duration is over, then archives the log files the server wrote during the session into one zip
 * file in the log folder (diagnostics-appserver-ID.zip).
 */
@Service
public class ServerDiagnostics implements Stoppable {

	private static final Logger logger = LogManager.getLogger();

	private boolean started;
	private String id = "";
	private String user;
	private long startTime;
	private DiagnosticsThread diagnosticsThread;

	/**
	 * Starts a session; ignored while one runs.
	 *
	 * @param id identifies the session in the name of the zip file
	 * @param user the system user whose transactions are recorded
	 * @param maximumDuration seconds after which the session stops by itself
	 */
	public synchronized void start(String id, String user, long maximumDuration, ApplicationServerDiagnosticsConfiguration configuration) {
		// A second start while a session runs keeps the first session's ID, user and thread. The
		// new arguments, configuration included, are dropped.
		if (started) {
			return;
		}
		started = true;
		this.id = id;
		this.user = user;
		// Only files modified at or after this moment go into the archive.
		this.startTime = System.currentTimeMillis();
		logger.info("Diagnostics " + id + " started for system user " + user);
		diagnosticsThread = new DiagnosticsThread(maximumDuration, this, "ServerDiagnostics");
		diagnosticsThread.start();
	}

	@Override
	public synchronized void stop() {
		if (!started) {
			return;
		}
		// The flag is cleared first, so a repeated stop returns at once and a new start is
		// possible even if archiving fails.
		started = false;
		diagnosticsThread.requestStop();
		logger.info("Diagnostics " + id + " for system user " + user + " stopped");
		try {
			String logFolder = ABSFolders.getInstance().getLogFolder();
			List<String> files = new ArrayList<>();
			addLogFiles(files, logFolder);
			// Both log folders are searched, and the zip is written into the first one.
			addLogFiles(files, ABSFolders.getInstance().getLogFolderNEW());
			ABSFileUtils.zipFiles(files, logFolder + getDiagnosticsFileZipName(id));
		} catch (IOException ioe) {
			logger.error("Archiving the log files for diagnostics " + id + " failed", ioe);
		}
	}

	/**
	 * Adds the files of the folder written since the session started, except zip files.
	 */
	private void addLogFiles(List<String> files, String folder) {
		// Leaving out zip files keeps earlier diagnostics archives out of the new one. listFiles
		// gives null for a folder that is missing or cannot be read.
		File[] logFiles = new File(folder).listFiles(
				file -> file.isFile() && !file.getName().endsWith(".zip") && file.lastModified() >= startTime);
		if (logFiles != null) {
			for (File file : logFiles) {
				// Comparing absolute paths keeps a file from being added twice when both settings
				// name the same folder.
				if (!files.contains(file.getAbsolutePath())) {
					files.add(file.getAbsolutePath());
				}
			}
		}
	}

	static String getDiagnosticsFileZipName(String id) {
		return "diagnostics-appserver-" + id + ".zip";
	}
}
