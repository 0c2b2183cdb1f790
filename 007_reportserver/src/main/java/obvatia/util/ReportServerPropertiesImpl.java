package obvatia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of the report server, read from ReportServer.properties in the config folder
 * (ABSFolders). The settings are read again when the config folder has changed since.
 */
public class ReportServerPropertiesImpl {

	public static final String FILE_NAME = "ReportServer.properties";

	private static ReportServerPropertiesImpl instance;

	private final String fileName;
	private final String host;
	private final int rmiPort;
	private final String dbSID;
	private final String dbUser;
	private final String reportsPath;
	private final boolean noRevision;
	private final boolean testVersion;

	/**
	 * @throws IOException when the file cannot be read
	 * @throws IllegalArgumentException when a setting has an invalid value
	 */
	public static synchronized ReportServerPropertiesImpl getInstance() throws IOException {
		// Joined without a separator, so the config folder has to end with one. A changed config
		// folder, e.g. after an install folder was given, makes the settings be read again.
		String file = ABSFolders.getInstance().getConfigFolder() + FILE_NAME;
		if (instance == null || !instance.fileName.equals(file)) {
			instance = new ReportServerPropertiesImpl(file);
		}
		return instance;
	}

	private ReportServerPropertiesImpl(String fileName) throws IOException {
		this.fileName = fileName;
		Properties props = new Properties();
		// A missing file is an error, not a set of defaults.
		if (!new File(fileName).isFile()) {
			throw new FileNotFoundException("Report server settings " + fileName + " not found");
		}
		try (InputStream in = new FileInputStream(fileName)) {
			props.load(in);
		}
		// Defaults: localhost and port 2004; blank values are trimmed to empty.
		host = props.getProperty("NSReportServerHost", "localhost").trim();
		rmiPort = port(props, "NSReportServerRMIPort", "2004");
		dbSID = props.getProperty("DBSID", "").trim();
		dbUser = props.getProperty("DBUser", "").trim();
		String path = props.getProperty("ReportsPath", "").trim();
		// A blank ReportsPath falls back to "reports" below the install dir, joined without a
		// separator.
		reportsPath = path.isEmpty() ? ABSFolders.getInstance().getInstallDir() + "reports" : path;
		// Only "true", in any case, counts as true; "yes" or "1" read as false.
		noRevision = Boolean.parseBoolean(props.getProperty("NoRevision", "false").trim());
		testVersion = Boolean.parseBoolean(props.getProperty("TestVersion", "false").trim());
	}

	private int port(Properties props, String key, String defaultValue) {
		String value = props.getProperty(key, defaultValue).trim();
		try {
			int port = Integer.parseInt(value);
			// Ports 1 to 65535 only; "0", "65536", "abc" or an empty value end in the exception
			// below, which names key, value and file.
			if (port > 0 && port <= 65535) {
				return port;
			}
		} catch (NumberFormatException e) {
			// reported below
		}
		throw new IllegalArgumentException("Invalid setting " + key + "=" + value + " in " + fileName
				+ " (a port number from 1 to 65535 is expected)");
	}

	/**
	 * The host name of this machine under which the report server serves its consoles.
	 */
	public String getNSReportServerHost() {
		return host;
	}

	public int getNSReportServerRMIPort() {
		return rmiPort;
	}

	public String getDBSID() {
		return dbSID;
	}

	public String getDBUser() {
		return dbUser;
	}

	/**
	 * The folder whose subfolders hold the reports (see ABSPropertiesChecker.ReportLocationType).
	 */
	public String getReportsPath() {
		return reportsPath;
	}

	/**
	 * True when the version checks ignore the revisions (hashes) of the jars.
	 */
	public boolean isNoRevision() {
		return noRevision;
	}

	/**
	 * True for a test installation, whose window messages also go to the error log.
	 */
	public boolean isTestVersion() {
		return testVersion;
	}
}
