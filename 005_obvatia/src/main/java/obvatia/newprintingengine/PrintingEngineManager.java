package obvatia.newprintingengine;

import obvatia.bl.applicationaccess.ReportServerCluster;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.MessageQueueThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs reports on the report server: exports them to files, prints them, or builds the URL a
 * report is opened with. One instance serves the whole program; what it is set to (report server,
 * workstation) applies to the reports run after. Also prints text files through the print batch
 * of the plant.
 */
public final class PrintingEngineManager {

	private static final Logger logger = LogManager.getLogger();

	/**
	 * Operations of setReportURL.
	 */
	public static final int OPERATION_PRINT = 1;
	/**
	 * Any other value adds neither export nor print settings to the URL.
	 * exportReportOnServerAndReturnPageCount then only exports.
	 */
	public static final int OPERATION_EXPORT_PDF = 2;

	/**
	 * Who runs the reports, for the report server's log.
	 */
	public static class DbLoggingInfo {

		private final String userName;
		private final String workstationCode;
		private final String businessUnitCode;

		public DbLoggingInfo(String userName, String workstationCode, String businessUnitCode) {
			this.userName = userName;
			this.workstationCode = workstationCode;
			this.businessUnitCode = businessUnitCode;
		}

		public String getUserName() {
			return userName;
		}

		public String getWorkstationCode() {
			return workstationCode;
		}

		public String getBusinessUnitCode() {
			return businessUnitCode;
		}
	}

	/**
	 * Created eagerly with the class, so every caller shares one cached stub and one set of
	 * settings.
	 */
	private static final PrintingEngineManager INSTANCE = new PrintingEngineManager();

	/**
	 * Defaults until set: the report server on localhost, URL port 9000, and RMI registry port
	 * 2004.
	 */
	private String reportServerName = "localhost";
	private int reportServerPort = 9000;
	private int reportServerRMIport = 2004;
	private String workstationCode;
	private ReportServerCluster workstationCluster;
	private String workstationServerDescription;
	/**
	 * Any name is accepted by the setter. An unknown charset fails only later, in setReportURL.
	 */
	private String engineCharset = StandardCharsets.UTF_8.name();
	private DbLoggingInfo dbLoggingInfo;
	private IAppServerInfoProvider reportServerClusterProvider;
	private IReportExportServer reportServer;

	private PrintingEngineManager() {
	}

	public static PrintingEngineManager getInstance() {
		return INSTANCE;
	}

	public synchronized void setReportServerName(String reportServerName) {
		// A different server name drops the cached stub, so the next call looks up the new server.
		// A null name throws NullPointerException.
		if (!reportServerName.equals(this.reportServerName)) {
			reportServer = null;
		}
		this.reportServerName = reportServerName;
	}

	/**
	 * @param reportServerPort the port the report server serves reports by URL on
	 */
	public synchronized void setReportServerPort(int reportServerPort) {
		// The stub is not reset here, because this port is used only in report URLs.
		this.reportServerPort = reportServerPort;
	}

	/**
	 * @param reportServerRMIport the port of the report server's RMI registry
	 */
	public synchronized void setReportServerRMIport(int reportServerRMIport) {
		// A different registry port drops the cached stub, just as a new server name does.
		if (reportServerRMIport != this.reportServerRMIport) {
			reportServer = null;
		}
		this.reportServerRMIport = reportServerRMIport;
	}

	/**
	 * Sets the workstation the reports are run for; null for none.
	 */
	public synchronized void setWorkstationCode(Workstation workstation) {
		this.workstationCode = workstation == null ? null : workstation.getCode();
	}

	public synchronized void setWorkstationCluster(ReportServerCluster workstationCluster) {
		this.workstationCluster = workstationCluster;
	}

	/**
	 * Names the application server the reports are run from, for the report server's log.
	 */
	public synchronized void setWorkstationServerDescription(String workstationServerDescription) {
		this.workstationServerDescription = workstationServerDescription;
	}

	/**
	 * @param engineCharset charset of the report URLs
	 */
	public synchronized void setEngineCharset(String engineCharset) {
		this.engineCharset = engineCharset;
	}

	public synchronized void setDbLoggingInfo(DbLoggingInfo dbLoggingInfo) {
		this.dbLoggingInfo = dbLoggingInfo;
	}

	public synchronized void setReportServerClusterProvider(IAppServerInfoProvider reportServerClusterProvider) {
		this.reportServerClusterProvider = reportServerClusterProvider;
	}

	/**
	 * Connects to the report server set with setReportServerName and setReportServerRMIport,
	 * unless connected to it already.
	 */
	public synchronized void connectReportServer() throws ServerArchipelException {
		// The stub is reused until failed, or a changed name or port, clears it.
		if (reportServer != null) {
			return;
		}
		try {
			reportServer = (IReportExportServer) LocateRegistry.getRegistry(reportServerName, reportServerRMIport)
					.lookup(IReportExportServer.BINDING_NAME);
		} catch (RemoteException | NotBoundException e) {
			// Wraps the RemoteException or NotBoundException as cause, and the cause's message
			// becomes the original message.
			throw new ServerArchipelException("Cannot connect to report server " + reportServerName + ":" + reportServerRMIport, e);
		}
	}

	/**
	 * Exports the report as PDF to its export folder, and prints it as well if asked.
	 *
	 * @param workstationCode the workstation to run it for; null for the one set
	 * @return the path of the exported file
	 */
	public String exportReportOnServer(ReportEngineNew report, String workstationCode, boolean alsoPrint) throws ServerArchipelException {
		// The lock is held only to get the stub, and the remote calls below run without it. A
		// reset by another thread leaves this local stub alone.
		IReportExportServer server = connectedServer();
		String ws = workstationCode == null ? getWorkstationCode() : workstationCode;
		try {
			// Exporting comes first. If printing then fails, the file stays written but the caller
			// gets an exception instead of its path.
			String fileName = server.exportReport(report, ws, "PDF");
			if (alsoPrint) {
				server.printReport(report, ws);
			}
			return fileName;
		} catch (RemoteException e) {
			throw failed("Exporting report " + report.getReportName(), e);
		}
	}

	/**
	 * Exports the report in the given format, printing it as well for OPERATION_PRINT.
	 *
	 * @param printerName printer for OPERATION_PRINT, null for the report's
	 * @return the number of pages of the output
	 */
	public int exportReportOnServerAndReturnPageCount(ReportEngineNew report, String workstationCode, String format, String printerName,
			int operation) throws ServerArchipelException {
		IReportExportServer server = connectedServer();
		try {
			// The workstation code is passed as given. Unlike exportReportOnServer, a null code is
			// not replaced by the one set.
			int pages = server.exportReportAndReturnPageCount(report, workstationCode, format);
			if (operation == OPERATION_PRINT) {
				if (printerName != null) {
					// This changes the caller's report, so later prints of the same report go to
					// this printer too.
					report.setPrinterName(printerName);
				}
				server.printReport(report, workstationCode);
			}
			return pages;
		} catch (RemoteException e) {
			throw failed("Exporting report " + report.getReportName(), e);
		}
	}

	/**
	 * Prints the report for the workstation set.
	 */
	public void print(ReportEngineNew report) throws ServerArchipelException {
		IReportExportServer server = connectedServer();
		try {
			server.printReport(report, getWorkstationCode());
		} catch (RemoteException e) {
			throw failed("Printing report " + report.getReportName(), e);
		}
	}

	/**
	 * Builds the URL the report is opened with on the report server (for the workstation and
	 * cluster set), sets it on the report and returns it.
	 *
	 * @param operation OPERATION_PRINT or OPERATION_EXPORT_PDF
	 */
	public synchronized String setReportURL(int operation, ReportEngineNew report) throws ServerArchipelException {
		Charset charset;
		try {
			// The charset is looked up on each call. IllegalCharsetNameException and
			// UnsupportedCharsetException are both IllegalArgumentExceptions.
			charset = Charset.forName(engineCharset);
		} catch (IllegalArgumentException e) {
			throw new ServerArchipelException("Unknown report engine charset " + engineCharset, e);
		}
		// The server name and port go in unencoded. The report name is encoded, with blanks
		// becoming "+".
		StringBuilder url = new StringBuilder("http://").append(reportServerName).append(':').append(reportServerPort)
				.append("/?report=").append(URLEncoder.encode(report.getReportName(), charset));
		for (Map.Entry<String, String> parameter : report.getParameters().entrySet()) {
			// Key "{?PARAM_X}" with value "a b" gives "&promptPARAM_X=a+b". A null value gives an
			// empty one.
			url.append("&prompt").append(URLEncoder.encode(promptName(parameter.getKey()), charset)).append('=')
					.append(URLEncoder.encode(parameter.getValue() == null ? "" : parameter.getValue(), charset));
		}
		if (operation == OPERATION_EXPORT_PDF) {
			url.append("&export_fmt=pdf");
		} else if (operation == OPERATION_PRINT) {
			if (report.getPrinterName() != null) {
				url.append("&printer=").append(URLEncoder.encode(report.getPrinterName(), charset));
			}
			// Copies are sent only for printing, as "&printer=P1&copies=2", or just "&copies=2"
			// when no printer is named.
			url.append("&copies=").append(report.getNoOfCopies());
		}
		if (workstationCode != null) {
			url.append("&workstation=").append(URLEncoder.encode(workstationCode, charset));
		}
		if (workstationCluster != null) {
			url.append("&cluster=").append(workstationCluster.getID());
		}
		if (dbLoggingInfo != null && dbLoggingInfo.getUserName() != null) {
			url.append("&user=").append(URLEncoder.encode(dbLoggingInfo.getUserName(), charset));
		}
		// The URL is stored on the report, and the value returned is read back from it.
		report.setReportURL(url.toString());
		return report.getReportURL();
	}

	/**
	 * Prints a text file of the plant's print jobs folder through the print batch, which picks the
	 * printer of the workstation for the job type.
	 */
	public static void printAsciiFile(MessageQueueThread errorLog, String printBatchPath, String workstationCode, String jobType,
			String fileName, String plantCode) {
		// The workstation code fills the printer slot, so the batch receives it as its second
		// argument, after the file.
		runPrintBatch(errorLog, printBatchPath, jobType, fileName, plantCode, workstationCode, "File not found:");
	}

	/**
	 * Prints a text file of the plant's print jobs folder through the print batch on the given
	 * printer.
	 *
	 * @param notFoundMessage logged, followed by the file, when the file does not exist
	 * @return true when the print batch ran without error
	 */
	public static boolean printAsciiFile2(MessageQueueThread errorLog, String printBatchPath, String jobType, String fileName,
			String plantCode, String printer, String notFoundMessage) {
		return runPrintBatch(errorLog, printBatchPath, jobType, fileName, plantCode, printer, notFoundMessage);
	}

	/**
	 * Runs an operating system command and waits for it; its output goes to the error log.
	 *
	 * @throws IOException when the command ends with an exit code other than 0
	 */
	public static void executeCommand(MessageQueueThread errorLog, String command) throws IOException, InterruptedException {
		// The command is split without a shell, so redirection, pipes and variables reach the
		// program as plain text.
		executeCommand(errorLog, splitCommand(command));
	}

	private static boolean runPrintBatch(MessageQueueThread errorLog, String printBatchPath, String jobType, String fileName,
			String plantCode, String printer, String notFoundMessage) {
		// fileName is taken relative to the plant's print jobs folder.
		File file = new File(ABSFolders.getInstance().getPrintJobsFolder(plantCode), fileName);
		// A missing file is logged and gives false, and the batch does not run.
		if (!file.isFile()) {
			log(errorLog, notFoundMessage + " " + file.getAbsolutePath());
			return false;
		}
		// A blank batch path is logged in the same way, and no process is started.
		if (printBatchPath == null || printBatchPath.trim().isEmpty()) {
			log(errorLog, "No print batch (PRINTBATCHPATH) to print " + file.getAbsolutePath());
			return false;
		}
		List<String> command = new ArrayList<>();
		// The arguments are passed separately without a shell, so blanks in the file path do not
		// split it.
		command.add(printBatchPath.trim());
		command.add(file.getAbsolutePath());
		// A null printer or job type becomes an empty argument, which keeps the job type in third
		// place.
		command.add(printer == null ? "" : printer);
		command.add(jobType == null ? "" : jobType);
		try {
			executeCommand(errorLog, command);
			return true;
		} catch (IOException e) {
			log(errorLog, "Printing " + file.getAbsolutePath() + " failed: " + e.getMessage());
			return false;
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller and returns without logging.
			Thread.currentThread().interrupt();
			return false;
		}
	}

	private static void executeCommand(MessageQueueThread errorLog, List<String> command) throws IOException, InterruptedException {
		// Error output is merged into standard output so one reader drains both. Reading all of it
		// before waitFor keeps the process from blocking on a full pipe.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
			String line;
			while ((line = output.readLine()) != null) {
				log(errorLog, line);
			}
		}
		int exitCode = process.waitFor();
		// A non-zero exit code becomes an IOException that names the whole command.
		if (exitCode != 0) {
			throw new IOException("Command " + String.join(" ", command) + " ended with exit code " + exitCode);
		}
	}

	/**
	 * Splits a command line at blanks outside double quotes.
	 */
	static List<String> splitCommand(String command) {
		List<String> parts = new ArrayList<>();
		StringBuilder part = new StringBuilder();
		boolean quoted = false;
		for (char c : command.toCharArray()) {
			// Quotes only group and are dropped: 'print "a b.txt" x' gives [print, a b.txt, x]. An
			// empty "" adds nothing, and an unclosed quote runs to the end.
			if (c == '"') {
				quoted = !quoted;
			} else if (Character.isWhitespace(c) && !quoted) {
				if (part.length() > 0) {
					parts.add(part.toString());
					part.setLength(0);
				}
			} else {
				part.append(c);
			}
		}
		if (part.length() > 0) {
			parts.add(part.toString());
		}
		return parts;
	}

	private static void log(MessageQueueThread errorLog, String message) {
		// Without a message queue, the line goes to the log4j logger at info level.
		if (errorLog != null) {
			errorLog.add(message);
		} else {
			logger.info(message);
		}
	}

	/**
	 * "{?PARAM_X}" gives "PARAM_X".
	 */
	private static String promptName(String parameter) {
		String name = parameter;
		// Each side is stripped on its own: "{?X" gives "X", and a name without braces stays as it
		// is.
		if (name.startsWith("{?")) {
			name = name.substring(2);
		}
		if (name.endsWith("}")) {
			name = name.substring(0, name.length() - 1);
		}
		return name;
	}

	private synchronized IReportExportServer connectedServer() throws ServerArchipelException {
		connectReportServer();
		return reportServer;
	}

	private synchronized String getWorkstationCode() {
		return workstationCode;
	}

	private synchronized ServerArchipelException failed(String what, RemoteException e) {
		// the connection may be lost; the next call connects again
		reportServer = null;
		// The report server's name always appears. The application server appears only when a
		// description was set.
		String server = workstationServerDescription == null ? "" : " (from " + workstationServerDescription + ")";
		return new ServerArchipelException(what + " on report server " + reportServerName + server + " failed: " + e.getMessage(), e);
	}
}
