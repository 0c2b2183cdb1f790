/*
 * Runs one pass as a daemon thread and appends a health report to a UTF-8 log file. The report
 * starts with the time, the workstation code and the RMI registry flag. It then gives one line per
 * server configuration, saying whether a socket connect to its host and port succeeded. On request
 * it adds the report server ID, which is written but not connected to.
 */
package obvatia.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.applicationaccess.ReportServer;
import obvatia.bl.applicationaccess.Workstation;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Checks in the background whether the application servers a client may use can be reached (a
 * connection to the port of each one) and appends the result to a log file, with the time, the
 * workstation and the report server the client was configured with.
 */
public class HealthCheckLogger extends Thread {

	private static final Logger logger = LogManager.getLogger();
	private static final int CONNECT_TIMEOUT_MS = 5000;

	private final String fileName;
	private final List<ServerConfiguration> servers;
	private final boolean useRmiRegistry;
	private final ReportServer reportServer;
	private final boolean testReportServers;
	private final String station;

	public HealthCheckLogger(String fileName, List<ServerConfiguration> servers, boolean useRmiRegistry, ReportServer reportServer,
			boolean testReportServers, Workstation workstation) {
		super("HealthCheckLogger");
		setDaemon(true);
		this.fileName = fileName;
		// The list is copied, so later changes by the caller do not reach the running thread; null
		// gives an empty list, and the report then holds only its first line.
		this.servers = servers == null ? new ArrayList<>() : new ArrayList<>(servers);
		this.useRmiRegistry = useRmiRegistry;
		this.reportServer = reportServer;
		this.testReportServers = testReportServers;
		this.station = workstation == null ? null : workstation.getCode();
	}

	@Override
	public void run() {
		File file = new File(fileName);
		// CREATE with APPEND makes the file on the first run and adds each later report after the
		// earlier ones.
		try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
				StandardOpenOption.APPEND); PrintWriter out = new PrintWriter(writer)) {
			out.println(LocalDateTime.now() + " health check of station " + station + (useRmiRegistry ? " (RMI registry)" : ""));
			for (ServerConfiguration server : servers) {
				out.println("  application server " + server + ": " + check(server.getNSServer(), server.getNSPort()));
			}
			if (testReportServers) {
				out.println("  report server: " + (reportServer == null ? "none configured" : "ID " + reportServer.getID()));
			}
		} catch (IOException e) {
			// A file that cannot be opened costs only this warning, and the thread ends without a
			// report.
			logger.warn("Cannot write health check log " + fileName + ": " + e.getMessage());
		}
	}

	private static String check(String host, int port) {
		try (Socket socket = new Socket()) {
			// An unanswered connect waits up to the 5000 ms timeout, so three silent servers make
			// the report take about 15 seconds.
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
			return "reachable";
		} catch (IOException e) {
			return "NOT reachable (" + e.getMessage() + ")";
		}
	}
}
