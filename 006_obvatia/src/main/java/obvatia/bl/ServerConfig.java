package obvatia.bl;

import obvatia.util.ABSFolders;
import obvatia.util.PropertiesChecked;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of the application server, read from AppServer.properties in the configuration
 * folder (or the file named on the command line). The switches are read as true/false; a
 * missing switch is off.
 */
public final class ServerConfig {

	public static final String SETTINGS_FILE = "AppServer.properties";

	private static String settingsFile;
	/**
	 * Starts as an empty set, so getters return their defaults before load is called.
	 */
	private static PropertiesChecked settings = new PropertiesChecked(new Properties());

	private ServerConfig() {
	}

	/**
	 * Reads the settings from the file (null: AppServer.properties in the configuration folder).
	 */
	public static synchronized PropertiesChecked load(String file) throws IOException {
		// The folder path and the file name are joined without a separator, so the folder is
		// expected to end with one.
		settingsFile = file != null ? file : ABSFolders.getInstance().getConfigFolder() + SETTINGS_FILE;
		return reload();
	}

	/**
	 * Reads the settings file again, so changes made while the server runs take effect.
	 */
	public static synchronized PropertiesChecked reload() throws IOException {
		PropertiesChecked read = new PropertiesChecked(new Properties());
		// A missing file is no error: the settings are then empty and every default applies.
		if (settingsFile != null && new File(settingsFile).isFile()) {
			try (InputStream in = new FileInputStream(settingsFile)) {
				read.load(in);
			}
		}
		// The whole set is replaced, never changed in place, so a reader sees either the old or
		// the new settings and never a mix of both.
		settings = read;
		return settings;
	}

	public static synchronized PropertiesChecked getSettings() {
		return settings;
	}

	public static String getSettingsFile() {
		return settingsFile;
	}

	public static String getString(String key, String defaultValue) {
		String value = getSettings().getProperty(key);
		// A blank value counts as missing. Values are trimmed, so "  x " gives "x".
		return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
	}

	public static int getInt(String key, int defaultValue) {
		try {
			// A value that is not an integer falls back to the default, e.g. "80a".
			return Integer.parseInt(getString(key, String.valueOf(defaultValue)));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private static boolean isOn(String key) {
		// A missing switch reads as false.
		return getSettings().getBooleanProperty(key, false);
	}

	public static ABSFolders getFolders() {
		return ABSFolders.getInstance();
	}

	/** Update the database with the scripts of the SQL scripts folder at start. */
	public static boolean isUpdateDB() {
		return isOn("UpdateDB");
	}

	/** Run the database update without asking. */
	public static boolean isAutomaticUpdate() {
		return isOn("AutomaticUpdate");
	}

	/** Run the update scripts even when the database version is already the server's. */
	public static boolean isForcedUpdate() {
		return isOn("ForcedUpdate");
	}

	/** Never commit (for tests only). */
	public static boolean isNoCommit() {
		return isOn("NoCommit");
	}

	/** Count licensed users over all servers together. */
	public static boolean isLicenseCummulative() {
		return isOn("LicenseCummulative");
	}

	/** Check the hardware key of this server against the licence. */
	public static boolean isKeycheck() {
		return isOn("Keycheck");
	}

	/** Licences come as files rather than from the licence service. */
	public static boolean isFileLicenseMechanism() {
		return isOn("FileLicenseMechanism");
	}

	public static boolean isEnterpriseModuleEnabled() {
		return isOn("EnterpriseModule");
	}

	/** Log the sessions of the server in the database. */
	public static boolean isDatabaseLogging() {
		return isOn("DatabaseLogging");
	}
}
