package obvatia.dal.session;

import obvatia.bl.VersionDto;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * Helpers of the database tool for the script files of the SQL scripts folder.
 */
public final class DBToolUtils {

	private DBToolUtils() {
	}

	/**
	 * Throws when the name is not an update or special script name.
	 */
	public static int getScriptNumberFromScriptFileName(String scriptFileName) throws ServerArchipelException {
		return new DTOSqlScript(scriptFileName).getScriptNumber();
	}

	/**
	 * The short hash of the server version, as the customer object scripts are named with it.
	 */
	public static String getServerVersionHash(VersionDto serverVersion) {
		String hash = serverVersion.getHash();
		// A missing hash gives "", so names built with it carry no hash.
		return hash == null ? "" : hash;
	}

	/**
	 * The script of the database package: &lt;name&gt;_&lt;version&gt;.sql, else &lt;name&gt;.sql; null when
	 * the folder has neither.
	 */
	public static File getPackageFileName(String packageName, File dirSqlScripts, VersionDto serverVersion) {
		// The versioned script wins over the plain one when both exist.
		File versioned = new File(dirSqlScripts, packageName + "_" + serverVersion.getVersionForDBScripts() + ".sql");
		if (versioned.isFile()) {
			return versioned;
		}
		File plain = new File(dirSqlScripts, packageName + ".sql");
		return plain.isFile() ? plain : null;
	}

	/**
	 * Moves scripts already run into the folder of completed scripts.
	 */
	public static void moveOldScripts(List<File> oldScripts) throws ServerArchipelException {
		File completed = new File(ABSFolders.getInstance().getSQLScriptsCompletedFolder());
		// The folder is used when it already exists. Otherwise it is created, or the call fails.
		if (!completed.isDirectory() && !completed.mkdirs()) {
			throw new ServerArchipelException("Folder " + completed + " cannot be made", "");
		}
		for (File script : oldScripts) {
			try {
				// A file of the same name in the completed folder is overwritten. The first
				// failure stops the loop, and earlier moves stay done.
				Files.move(script.toPath(), new File(completed, script.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				throw new ServerArchipelException("Script " + script + " cannot be moved to " + completed, e.getMessage());
			}
		}
	}

	/**
	 * Logs a failed script run: the error (when one was thrown), the error code, the script and
	 * its log.
	 */
	public static void handleScriptError(Exception e, int errorCode, String scriptName, String logName) {
		// Nothing is logged when there is no exception and the code is 0.
		if (e == null && errorCode == 0) {
			return;
		}
		String message = "Script " + scriptName + " ended with error code " + errorCode + " (see " + logName + ")";
		if (e != null) {
			ExceptionHandlerServer.handleWithLogOnly(e, message);
		} else {
			ExceptionHandlerServer.addToLog(message);
		}
	}

	public static void handle(Exception e) {
		ExceptionHandlerServer.handleWithLogOnly(e, "Database tool");
	}
}
