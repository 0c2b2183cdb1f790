package obvatia.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import obvatia.bl.Module;
import obvatia.exceptions.InvalidLicenseException;
import obvatia.license.LicInfo;

/**
 * The licence check of the application server. Licence files are signed by the maker of the
 * product with a key this program does not hold, so no licence can be decoded or verified here:
 * every licence is refused, no licence is made, and the server runs only what it runs without a
 * licence. Only the form of a licence file name is checked for real.
 */
public final class LicenseUtils {

	/**
	 * License_&lt;EnvironmentStage&gt;_&lt;EnvironmentName&gt;_&lt;YYYYMMDDhhmm&gt;.&lt;CustomerCode&gt;
	 */
	private static final Pattern FILE_NAME_FORMAT_2 = Pattern.compile("License_[^_]+_[^_]+_\\d{12}\\.\\w+");

	private static final String REFUSED = "The licence cannot be verified: this installation holds no licence key";

	private LicenseUtils() {
	}

	/**
	 * The format of a licence file name: 2 for
	 * License_&lt;EnvironmentStage&gt;_&lt;EnvironmentName&gt;_&lt;YYYYMMDDhhmm&gt;.&lt;CustomerCode&gt;,
	 * 0 for any other name.
	 */
	public static int getLicenseFileNameFormat(String licenseFilename) {
		// Stage and name may hold no underscore, and the stamp must be exactly 12 digits. The code
		// is letters, digits or underscores, so "License_TEST_Site_123456789012.X1" matches. Null
		// gives 0.
		return licenseFilename != null && FILE_NAME_FORMAT_2.matcher(licenseFilename).matches() ? 2 : 0;
	}

	/**
	 * Whether the licence file name has the form of format 2.
	 */
	public static boolean validate(String licenseFilename) {
		return getLicenseFileNameFormat(licenseFilename) == 2;
	}

	/**
	 * @throws InvalidLicenseException always: no licence can be decoded without the maker's key
	 */
	public static String decodeLicense(byte[] licenseContent, MessageQueueThread errorLog) throws InvalidLicenseException {
		// The refusal goes to the error log before the throw, so it is recorded even when the
		// caller drops the exception. A null errorLog throws NullPointerException instead.
		errorLog.add("Licence refused: " + REFUSED);
		throw new InvalidLicenseException(REFUSED);
	}

	/**
	 * @throws InvalidLicenseException always: no licence is made here
	 */
	public static byte[] encodeLicense(String license, MessageQueueThread errorLog) throws InvalidLicenseException {
		errorLog.add("Licence not made: " + REFUSED);
		throw new InvalidLicenseException(REFUSED);
	}

	/**
	 * @throws InvalidLicenseException always: no licence is accepted
	 */
	public static LicInfo parseLicenseData(String licenseFilename, String license, String dialogs, int type,
			String databaseCode, boolean onlineLicense) throws InvalidLicenseException {
		// This refuses without writing to any error log.
		throw new InvalidLicenseException(REFUSED);
	}

	/**
	 * @throws InvalidLicenseException always: no licence is accepted
	 */
	public static LicInfo parseLicenseData(String licenseFilename, String license, String dialogs, int type,
			String databaseCode, boolean onlineLicense, StringBuilder licenseToRemake) throws InvalidLicenseException {
		throw new InvalidLicenseException(REFUSED);
	}

	/**
	 * The licensed modules a dialog needs: none, as no licence is accepted.
	 */
	public static List<Module> getModulesForDialog(String dialogCode, String serverVersion, MessageQueueThread errorLog,
			ABSFolders folders) {
		// A new list is made on each call, so callers may add to it.
		return new ArrayList<>();
	}
}
