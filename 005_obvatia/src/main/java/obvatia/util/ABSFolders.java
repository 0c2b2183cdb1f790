package obvatia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The working folders of a program, below its install folder (by default the folder it runs
 * in). Each folder name ends with the file separator. An install folder may hold a
 * folders.properties file that moves single folders elsewhere (keys config, log, logNew,
 * printJobs, sqlScripts). The folders are the same for every instance, so a program that sets
 * them up on its own instance sets them for getInstance() too.
 */
public class ABSFolders {

	private static final ABSFolders INSTANCE = new ABSFolders();
	private static final String SETTINGS_FILE = "folders.properties";

	private static String installDir;
	private static String configFolder;
	private static String logFolder;
	private static String logFolderNew;
	private static String printJobsFolder;
	private static String sqlScriptsFolder;

	static {
		// This runs when the class loads, so until a program sets an install folder, all folders
		// lie below the working directory of the JVM.
		setInstallDir(System.getProperty("user.dir"));
	}

	public static ABSFolders getInstance() {
		return INSTANCE;
	}

	/**
	 * Sets every folder to its default place below the install folder.
	 */
	public void initFolderSettings() {
		// Drops any moves that an earlier folders.properties made and keeps the current install
		// folder.
		setInstallDir(installDir);
	}

	/**
	 * Takes the install folder and reads its folders.properties when there is one.
	 */
	public void initFolderSettings(String installFolder) throws IOException {
		// Every folder is first reset to its default below the new install folder. A key that is
		// missing from the file therefore gives the default, not a value from an earlier call.
		setInstallDir(installFolder);
		// installDir always ends with a separator, so plain concatenation gives the file path.
		File settings = new File(installDir + SETTINGS_FILE);
		if (settings.isFile()) {
			Properties properties = new Properties();
			try (InputStream in = new FileInputStream(settings)) {
				properties.load(in);
			}
			// A missing or blank key keeps the default. A given folder is trimmed and gets a
			// trailing separator.
			configFolder = folder(properties.getProperty("config"), configFolder);
			logFolder = folder(properties.getProperty("log"), logFolder);
			logFolderNew = folder(properties.getProperty("logNew"), logFolderNew);
			printJobsFolder = folder(properties.getProperty("printJobs"), printJobsFolder);
			sqlScriptsFolder = folder(properties.getProperty("sqlScripts"), sqlScriptsFolder);
		}
	}

	private static synchronized void setInstallDir(String folder) {
		installDir = withSeparator(folder);
		configFolder = installDir + "config" + File.separator;
		logFolder = installDir + "log" + File.separator;
		// logFolderNew is "logs", next to logFolder "log".
		logFolderNew = installDir + "logs" + File.separator;
		printJobsFolder = installDir + "printjobs" + File.separator;
		sqlScriptsFolder = installDir + "sqlscripts" + File.separator;
	}

	private static String folder(String value, String defaultFolder) {
		return value == null || value.trim().isEmpty() ? defaultFolder : withSeparator(value.trim());
	}

	private static String withSeparator(String folder) {
		// A trailing "/" also counts, so "C:/data/" stays as given on Windows and gets no
		// backslash added.
		return folder.endsWith(File.separator) || folder.endsWith("/") ? folder : folder + File.separator;
	}

	public String getInstallDir() {
		return installDir;
	}

	public String getConfigFolder() {
		return configFolder;
	}

	/**
	 * The folder of the error log and the process logs.
	 */
	public String getLogFolder() {
		return logFolder;
	}

	/**
	 * The folder of the rolling log files of log4j2.
	 */
	public String getLogFolderNEW() {
		return logFolderNew;
	}

	/**
	 * The print jobs of one plant go to their own folder below the print jobs folder.
	 */
	public String getPrintJobsFolder(String plantCode) {
		// The plant code is used as it stands as the folder name.
		return printJobsFolder + plantCode + File.separator;
	}

	public String getSQLScriptsFolder() {
		return sqlScriptsFolder;
	}

	/**
	 * Scripts that ran move here.
	 */
	public String getSQLScriptsCompletedFolder() {
		return sqlScriptsFolder + "completed" + File.separator;
	}

	public String getSQLScriptsLogFolder() {
		return sqlScriptsFolder + "log" + File.separator;
	}

	/**
	 * The scripts that create a new database.
	 */
	public String getSQLScriptsCreateDatabaseFolder() {
		return sqlScriptsFolder + "createdatabase" + File.separator;
	}
}
