package obvatia.util;

import java.io.File;
import java.sql.Date;

/**
 * Small helpers of the server processes.
 */
public final class HelperTools {

	private HelperTools() {
	}

	/**
	 * The date of a yyyyMMdd number held in a double (20991231 gives 2099-12-31).
	 */
	public static Date doubleToSQLDate(double date) {
		// Rounded, so a double slightly below the whole number, as arithmetic can give, still
		// reads the intended day.
		return ABSDateUtils.fromLongToDate(Math.round(date));
	}

	/**
	 * Makes the folder and the folders above it when they do not exist.
	 *
	 * @return whether the folder exists afterwards
	 */
	public static boolean makeFolder(String folder) {
		File dir = new File(folder);
		// mkdirs gives false for a folder that exists already, so isDirectory is checked first.
		return dir.isDirectory() || dir.mkdirs();
	}
}
