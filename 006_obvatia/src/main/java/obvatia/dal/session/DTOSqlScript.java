/*
 * Parses an update script's file name into the version and number used for comparing and sorting
 * scripts. A name that does not fit the pattern makes the constructor throw, so a built object
 * always holds both values.
 */
package obvatia.dal.session;

import obvatia.exceptions.ServerArchipelException;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An update script of the SQL scripts folder, named Script_&lt;vv.vv.vv&gt;.&lt;number&gt;.sql or
 * SpecialScript_&lt;database code&gt;_&lt;vv.vv.vv&gt;.&lt;number&gt;.sql: the version it belongs to and its
 * number within that version.
 */
public class DTOSqlScript {

	/**
	 * The version is two digits, then two or more, then two or more. For example,
	 * Script_09.05.01.03.sql gives version 09.05.01 and number 3, while Script_9.5.1.01.sql does
	 * not match.
	 */
	private static final Pattern NAME = Pattern.compile("(?:Script_|SpecialScript_.+_)(\\d\\d\\.\\d{2,}\\.\\d{2,})\\.(\\d{2,})\\.sql");

	private final Path scriptFilePath;
	private final String scriptVersion;
	private final int scriptNumber;

	public DTOSqlScript(Path scriptFilePath) throws ServerArchipelException {
		this.scriptFilePath = scriptFilePath;
		Matcher matcher = NAME.matcher(scriptFilePath.getFileName().toString());
		if (!matcher.matches()) {
			throw new ServerArchipelException("No update script name: " + scriptFilePath.getFileName(), "");
		}
		scriptVersion = matcher.group(1);
		// Leading zeros drop here, so 03 becomes 3.
		scriptNumber = Integer.parseInt(matcher.group(2));
	}

	public DTOSqlScript(String scriptFileName) throws ServerArchipelException {
		this(Paths.get(scriptFileName));
	}

	public Path getScriptFilePath() {
		return scriptFilePath;
	}

	public String getScriptFileName() {
		return scriptFilePath.getFileName().toString();
	}

	/** The version, e.g. 09.05.01. */
	public String getScriptVersion() {
		return scriptVersion;
	}

	public int getScriptNumber() {
		return scriptNumber;
	}
}
