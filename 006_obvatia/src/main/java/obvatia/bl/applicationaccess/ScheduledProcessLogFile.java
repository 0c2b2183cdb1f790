package obvatia.bl.applicationaccess;

import obvatia.bl.Main;
import obvatia.bl.plant.Plant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSFolders;
import obvatia.util.ABSStringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The log of a process. Depending on the log destination the lines go to a log file (1), to a
 * part of the process log job in the database (0) or to both (2); without a log job (ID of 0 or
 * less) they always go to the file. The file is named after the log, its suffix and the mask
 * (usually the time of the run) and lies in the log folder, unless another folder is given.
 */
public class ScheduledProcessLogFile implements IScheduledProcessLogFile {

	/**
	 * Lines end in CR LF whatever the server's operating system is.
	 */
	private static final String NEW_LINE = "\r\n";
	private static final DateTimeFormatter LINE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final String logName;
	private final int defaultPriority;
	private final long absLogProcessJobID;
	private final boolean toFile;
	private final boolean toDatabase;
	private final File file;
	private Writer writer;
	/**
	 * Stays -1 until the first database line creates the job part; one log object writes to one
	 * part.
	 */
	private long absLogProcessJobPartID = -1;
	/**
	 * -1 means the database lines are about no route control.
	 */
	private long routeControlID = -1;

	/**
	 * A log file only (no log job).
	 */
	public ScheduledProcessLogFile(String logName, String mask, String suffix, int defaultPriority) throws ServerArchipelException {
		// Job ID -1 with destination 1 writes the file only.
		this(logName, mask, suffix, defaultPriority, -1, 1, null, null);
	}

	public ScheduledProcessLogFile(String logName, String mask, String suffix, int defaultPriority, int destination)
			throws ServerArchipelException {
		this(logName, mask, suffix, defaultPriority, -1, destination, null, null);
	}

	public ScheduledProcessLogFile(String logName, String mask, long absLogProcessJobID, int destination) throws ServerArchipelException {
		this(logName, mask, null, 1, absLogProcessJobID, destination, null, null);
	}

	public ScheduledProcessLogFile(String logName, String mask, long absLogProcessJobID, int destination, String folder)
			throws ServerArchipelException {
		this(logName, mask, null, 1, absLogProcessJobID, destination, folder, null);
	}

	public ScheduledProcessLogFile(String logName, String mask, String suffix, int defaultPriority, long absLogProcessJobID,
			int destination) throws ServerArchipelException {
		this(logName, mask, suffix, defaultPriority, absLogProcessJobID, destination, null, null);
	}

	public ScheduledProcessLogFile(String logName, String mask, String suffix, int defaultPriority, long absLogProcessJobID,
			int destination, String folder) throws ServerArchipelException {
		this(logName, mask, suffix, defaultPriority, absLogProcessJobID, destination, folder, null);
	}

	/**
	 * @param logName         name of the log (file name and name of the log job part)
	 * @param mask            added to the file name, usually the time of the run
	 * @param suffix          added to the log name, e.g. "_Ok" or "_Failed"
	 * @param defaultPriority priority of the lines added without one (1 when not positive)
	 * @param destination     0 database, 1 file, 2 both; negative: file
	 * @param folder          folder of the file, the log folder when null or empty
	 * @param subFileName     added to the file name after the mask
	 */
	public ScheduledProcessLogFile(String logName, String mask, String suffix, int defaultPriority, long absLogProcessJobID,
			int destination, String folder, String subFileName) throws ServerArchipelException {
		// A null name or suffix counts as empty; "Invoice" with "_Ok" gives "Invoice_Ok".
		this.logName = (logName == null ? "" : logName) + (suffix == null ? "" : suffix);
		this.defaultPriority = defaultPriority > 0 ? defaultPriority : 1;
		this.absLogProcessJobID = absLogProcessJobID;
		// The database is used only with a log job (ID above 0) and destination 0 or 2.
		this.toDatabase = absLogProcessJobID > 0 && (destination == 0 || destination == 2);
		// The file is written whenever the database is not. Job 0 with destination 0 still writes
		// a file, job 5 with destination 0 writes to the database only, and destination 2 with a
		// job writes to both.
		this.toFile = !toDatabase || destination == 2;
		if (toFile) {
			String dir = folder == null || folder.isEmpty() ? ABSFolders.getInstance().getLogFolder() : folder;
			// An empty log name gives a file named "Process".
			StringBuilder name = new StringBuilder(this.logName.isEmpty() ? "Process" : this.logName);
			if (mask != null && !mask.isEmpty()) {
				name.append('_').append(mask);
			}
			if (subFileName != null && !subFileName.isEmpty()) {
				name.append('_').append(subFileName);
			}
			// Characters not allowed in Windows file names become "_". For example, name "Run/A"
			// with mask "x" gives "Run_A_x.log".
			file = new File(dir, name.append(".log").toString().replaceAll("[\\\\/:*?\"<>|]", "_"));
			try {
				// Missing folders are created. The file opens in append mode as UTF-8, so a second
				// log with the same name adds to the existing file.
				file.getParentFile().mkdirs();
				writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
			} catch (IOException e) {
				// When the file cannot be opened and handle returns, the writer stays null and
				// later file writes are skipped.
				ExceptionHandlerServer.handle(e, "Cannot open the log file " + file.getPath());
			}
		} else {
			file = null;
		}
	}

	/**
	 * The log of a scheduled run: lines go to the run's log job (and also to a file when the job
	 * asks for it), or to a file only when the run has no log job.
	 */
	public static ScheduledProcessLogFile forPlantProcess(PlantProcess plantProcess, String logName) throws ServerArchipelException {
		AbsLogProcessJob job = plantProcess.getAbsLogProcessJob();
		// The mask is exact to the second, so two runs started in the same second share one file.
		String mask = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
		// No job gives -1, which means file only. A job that also writes to a file gives 2 (both);
		// any other job gives 0 (database only).
		return new ScheduledProcessLogFile(logName, mask, job == null ? -1 : job.getID(), job != null && job.isWriteAlsoInFile() ? 2 : 0);
	}

	/**
	 * The plant's LOGDESTINATION setting; -1 when it cannot be read.
	 */
	public static int getSettingLogDestination(Plant plant) {
		try {
			// Any exception is logged and turned into -1, which as a destination means file only.
			return Main.getBean(SystemSettingsAndModulesMgr.class).getIntSettingValue(plant, "LOGDESTINATION");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error getting system setting LOGDESTINATION");
			return -1;
		}
	}

	/**
	 * Ends the given log when there is one.
	 */
	public static void close(ScheduledProcessLogFile log) {
		if (log == null) {
			return;
		}
		try {
			// Failures of end are logged, not thrown, so this can run in a finally block without
			// hiding the run's own exception.
			log.end();
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot close the log " + log.logName);
		}
	}

	/**
	 * The route control the following database lines are about.
	 */
	public void setRouteControlID(long routeControlID) {
		this.routeControlID = routeControlID;
	}

	public File getFile() {
		return file;
	}

	/**
	 * The name of the log file without ".log"; null when the log has no file.
	 */
	public String getLogFileName() {
		// Removes the ".log" the constructor always appends.
		return file == null ? null : file.getName().substring(0, file.getName().length() - ".log".length());
	}

	public void addMessageLine(String message) throws ServerArchipelException {
		addMessageLine(message, defaultPriority, false);
	}

	@Override
	public void addMessageLinePlusNewLine(String message) throws ServerArchipelException {
		addMessageLine(message, defaultPriority, true);
	}

	public void addMessageLinePlusNewLine(String message, int priority) throws ServerArchipelException {
		addMessageLine(message, priority, true);
	}

	public void addMessageLine(String message, int priority) throws ServerArchipelException {
		addMessageLine(message, priority, false);
	}

	/**
	 * Writes the time and the message to the file (ending the line when newLine is set) and the
	 * message as a line of the log job.
	 */
	public void addMessageLine(String message, int priority, boolean newLine) throws ServerArchipelException {
		// Only the file line gets the time prefix; the database line gets the bare message.
		writeLine(LocalDateTime.now().format(LINE_TIME) + " " + nvl(message), message, priority, newLine);
	}

	public void addMessageLineWithNoTimestamp(String message, int priority, boolean newLine) throws ServerArchipelException {
		writeLine(nvl(message), message, priority, newLine);
	}

	/**
	 * Text for the file only, such as line ends or separators that mean nothing as database lines.
	 */
	public void addMessageLineOnlyInASCIIfile(String text) throws ServerArchipelException {
		// Skips the database even when the log writes there.
		writeFile(nvl(text));
	}

	/**
	 * A status quo line: a label and two right-aligned figures.
	 */
	public void addLineSQ(String label, String current, String variation) throws ServerArchipelException {
		// The label is padded to 60 characters and each figure is right-aligned in 15, so 90
		// characters follow the time.
		addMessageLinePlusNewLine(ABSStringUtils.rightPad(nvl(label), 60, ' ') + ABSStringUtils.LeftPad(nvl(current), 15)
				+ ABSStringUtils.LeftPad(nvl(variation), 15));
	}

	public void addLine(String primaryID, String customerNumber, String customerName) throws ServerArchipelException {
		// Columns of 25 and 15 characters, then the customer name unpadded.
		addMessageLinePlusNewLine(ABSStringUtils.rightPad(nvl(primaryID), 25, ' ') + ABSStringUtils.rightPad(nvl(customerNumber), 15, ' ')
				+ nvl(customerName));
	}

	public void addLine4(String customerNumber, String customerName, String productCode, String sizeCode, String inCirculation,
			String beyondLifetime, String toReplace, String flagged, String flaggedNow) throws ServerArchipelException {
		// Four left-aligned columns of 12, 30, 15 and 10 characters, then five right-aligned
		// columns of 10.
		addMessageLinePlusNewLine(ABSStringUtils.rightPad(nvl(customerNumber), 12, ' ') + ABSStringUtils.rightPad(nvl(customerName), 30, ' ')
				+ ABSStringUtils.rightPad(nvl(productCode), 15, ' ') + ABSStringUtils.rightPad(nvl(sizeCode), 10, ' ')
				+ ABSStringUtils.LeftPad(nvl(inCirculation), 10) + ABSStringUtils.LeftPad(nvl(beyondLifetime), 10)
				+ ABSStringUtils.LeftPad(nvl(toReplace), 10) + ABSStringUtils.LeftPad(nvl(flagged), 10)
				+ ABSStringUtils.LeftPad(nvl(flaggedNow), 10));
	}

	/**
	 * A closed contact in the columns of the contact close header: call number, customer,
	 * department, status and resolution.
	 */
	public void addLineContactUpdate(ContactDetailsForUpdate contact, String status) throws ServerArchipelException {
		// The widths 16, 30, 30, 10 and 20 must match the contact close header.
		addMessageLinePlusNewLine(ABSStringUtils.rightPad(String.valueOf(contact.getCallNumber()), 16, ' ')
				+ ABSStringUtils.rightPad(nvl(contact.getCustomerName()), 30, ' ')
				+ ABSStringUtils.rightPad(nvl(contact.getDepartmentName()), 30, ' ') + ABSStringUtils.rightPad(nvl(status), 10, ' ')
				+ ABSStringUtils.rightPad(nvl(contact.getContactResolutionDescription()), 20, ' '));
	}

	/**
	 * Closes the file and stamps the end of the log job.
	 */
	@Override
	public void end() throws ServerArchipelException {
		if (writer != null) {
			try {
				// The writer is cleared even when closing fails, so later writes and a second end
				// skip the file. The job end, however, is stamped on every call.
				writer.close();
			} catch (IOException e) {
				ExceptionHandlerServer.handle(e, "Cannot close the log file " + file.getPath());
			} finally {
				writer = null;
			}
		}
		if (toDatabase) {
			Main.getBean(LogProcessJob.class).updateAbsLogProcessJobForEndTimestamp(absLogProcessJobID);
		}
	}

	private void writeLine(String fileText, String message, int priority, boolean newLine) throws ServerArchipelException {
		// The file is written first and the database after it. Without a writer only the database
		// part runs.
		writeFile(newLine ? fileText + NEW_LINE : fileText);
		if (toDatabase) {
			LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
			// The job part is created on the first database line, so a log that gets no lines
			// creates no part.
			if (absLogProcessJobPartID <= 0) {
				AbsLogProcessJobPart part = new AbsLogProcessJobPart();
				part.setAbsLogProcessJob(new AbsLogProcessJob(absLogProcessJobID));
				part.setProcessName(logName);
				absLogProcessJobPartID = logProcessJob.createAbsLogProcessJobPart(part).getID();
			}
			// A negative priority falls back to the default; 0 is passed on as is.
			logProcessJob.writeAbsProcessLogLineToDB(absLogProcessJobPartID, nvl(message), priority < 0 ? defaultPriority : priority,
					routeControlID);
		}
	}

	private void writeFile(String text) throws ServerArchipelException {
		if (writer == null) {
			return;
		}
		try {
			writer.write(text);
			// Each write is flushed, so the file can be read during the run and keeps its lines
			// even when end is never called.
			writer.flush();
		} catch (IOException e) {
			ExceptionHandlerServer.handle(e, "Cannot write to the log file " + file.getPath());
		}
	}

	private static String nvl(String text) {
		return text == null ? "" : text;
	}
}
