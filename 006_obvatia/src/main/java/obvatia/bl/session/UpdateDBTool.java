package obvatia.bl.session;

import obvatia.bl.ServerConfig;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.JABSProgressBar;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the update scripts of the database as the schema owner, over JDBC at the DBUrl setting: each
 * script statement by statement (statements end with ";" at the end of a line, PL/SQL blocks with
 * a line holding "/"), its output in a log of the SQL scripts log folder, its state in
 * UPDATESCRIPTSLOG (TO RUN, RUN, ERROR). The error code of the last script is 0 on success, else
 * the vendor code of the failing statement (or -1).
 */
public class UpdateDBTool {

	private final String dbUser;
	private final String dbPassword;
	private final File dirSqlScripts;
	private final String dbUpdateType;

	private String currentScriptName;
	private int currentErrorCode;
	private String currentLogName;

	public UpdateDBTool(String dbUser, String dbPassword, File dirSqlScripts, String dbUpdateType) {
		this.dbUser = dbUser;
		this.dbPassword = dbPassword;
		this.dirSqlScripts = dirSqlScripts;
		this.dbUpdateType = dbUpdateType;
	}

	public String getCurrentScriptName() {
		return currentScriptName;
	}

	public int getCurrentErrorCode() {
		return currentErrorCode;
	}

	public String getCurrentLogName() {
		return currentLogName;
	}

	private Connection connect() throws SQLException {
		return DriverManager.getConnection(ServerConfig.getString("DBUrl", ""), dbUser, dbPassword);
	}

	/**
	 * The conversion scripts of the folder (Conversion*.sql) not yet run, in name order.
	 */
	public List<File> getConversionScriptsToRun() throws ServerArchipelException {
		List<File> scripts = new ArrayList<>();
		// A missing or unreadable folder makes listFiles return null, which gives an empty list.
		File[] files = dirSqlScripts.listFiles((dir, name) -> name.startsWith("Conversion") && name.endsWith(".sql"));
		if (files == null) {
			return scripts;
		}
		// Files sort by path, character by character, so Conversion10.sql runs before
		// Conversion2.sql.
		java.util.Arrays.sort(files);
		try (Connection con = connect();
				PreparedStatement stmt = con.prepareStatement("select count(*) from UPDATESCRIPTSLOG where SCRIPTNAME = ? and STATUS = 'RUN'")) {
			for (File file : files) {
				stmt.setString(1, file.getName());
				try (ResultSet rs = stmt.executeQuery()) {
					// Only a RUN row counts as done; scripts with TO RUN or ERROR rows are offered
					// again.
					if (rs.next() && rs.getInt(1) == 0) {
						scripts.add(file);
					}
				}
			}
		} catch (SQLException e) {
			throw new ServerArchipelException("The run conversion scripts cannot be read", e.getMessage());
		}
		return scripts;
	}

	/**
	 * Registers the scripts as to be run.
	 */
	public void insertUpdateScriptsToBeRun(List<File> scripts) throws ServerArchipelException {
		try (Connection con = connect();
				PreparedStatement stmt = con.prepareStatement("insert into UPDATESCRIPTSLOG (SCRIPTNAME, STATUS, RUNTIMESTAMP) values (?, 'TO RUN', ?)")) {
			for (File script : scripts) {
				stmt.setString(1, script.getName());
				stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
				stmt.executeUpdate();
			}
		} catch (SQLException e) {
			throw new ServerArchipelException("The scripts to run cannot be registered", e.getMessage());
		}
	}

	/**
	 * Runs the scripts in order; the first failing script ends the run unless continueOnError.
	 */
	public void executeScripts(List<File> scripts, JABSProgressBar progressBar, boolean continueOnError) throws ServerArchipelException {
		// Reset so that a previous call's error does not carry over.
		currentErrorCode = 0;
		if (progressBar != null) {
			progressBar.setNoOfUnitsBar(scripts.size());
		}
		try (Connection con = connect()) {
			for (File script : scripts) {
				currentScriptName = script.getName();
				currentErrorCode = run(con, script);
				setStatus(con, script.getName(), currentErrorCode == 0 ? "RUN" : "ERROR");
				if (progressBar != null) {
					progressBar.increment();
				}
				// With continueOnError, the error code ends as the last script's result; an
				// earlier failure shows only in UPDATESCRIPTSLOG and its log.
				if (currentErrorCode != 0 && !continueOnError) {
					return;
				}
			}
		} catch (SQLException | IOException e) {
			// -1 covers connection, script reading, log writing and status update failures.
			currentErrorCode = -1;
			throw new ServerArchipelException("Script " + currentScriptName + " cannot be run (" + dbUpdateType + ")", e.getMessage());
		}
	}

	private int run(Connection con, File script) throws IOException {
		File logFolder = new File(ABSFolders.getInstance().getSQLScriptsLogFolder());
		// A folder that cannot be created shows up as an IOException when the log is opened.
		logFolder.mkdirs();
		// One log per script name, overwritten on each run.
		File log = new File(logFolder, script.getName() + ".log");
		currentLogName = log.getPath();
		try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(log.toPath(), StandardCharsets.UTF_8))) {
			for (String statement : statements(Files.readAllLines(script.toPath(), StandardCharsets.UTF_8))) {
				out.println(statement);
				try (Statement stmt = con.createStatement()) {
					stmt.execute(statement);
					out.println("-- OK");
				} catch (SQLException e) {
					out.println("-- ERROR " + e.getErrorCode() + ": " + e.getMessage());
					// The first failing statement stops the script, and the statements before it
					// stay executed. Vendor code 0 becomes -1, so a failure never reads as
					// success.
					return e.getErrorCode() != 0 ? e.getErrorCode() : -1;
				}
			}
		}
		return 0;
	}

	/**
	 * The statements of a script: text up to a line ending with ";" (outside PL/SQL), or up to a
	 * line holding "/" (PL/SQL blocks, begun by BEGIN, DECLARE or CREATE ... PROCEDURE/FUNCTION/
	 * PACKAGE/TRIGGER/TYPE).
	 */
	static List<String> statements(List<String> lines) {
		List<String> statements = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		boolean plsql = false;
		for (String line : lines) {
			String trimmed = line.trim();
			// Blank, comment and PROMPT lines are skipped only between statements; inside one they
			// are kept.
			if (current.length() == 0 && (trimmed.isEmpty() || trimmed.startsWith("--") || trimmed.toUpperCase().startsWith("PROMPT"))) {
				continue;
			}
			if (current.length() == 0) {
				String upper = trimmed.toUpperCase();
				// The kind is decided on the first line of a statement only. For example, "create
				// or replace trigger T" is PL/SQL and runs until a "/" line.
				plsql = upper.startsWith("BEGIN") || upper.startsWith("DECLARE")
						|| upper.matches("CREATE\\s+(OR\\s+REPLACE\\s+)?(PROCEDURE|FUNCTION|PACKAGE|TRIGGER|TYPE)\\b.*");
			}
			// A "/" line ends the statement in either mode; with nothing collected, add drops it.
			if (trimmed.equals("/")) {
				add(statements, current);
				continue;
			}
			if (!plsql && trimmed.endsWith(";")) {
				// The ";" and anything after it on that line are dropped: "drop table T;" becomes
				// "drop table T". A ";" at a line end inside a string also ends the statement.
				current.append(line, 0, line.lastIndexOf(';'));
				add(statements, current);
				continue;
			}
			current.append(line).append('\n');
		}
		// A last statement without a terminator still runs.
		add(statements, current);
		return statements;
	}

	private static void add(List<String> statements, StringBuilder current) {
		if (current.toString().trim().length() > 0) {
			statements.add(current.toString().trim());
		}
		current.setLength(0);
	}

	private static void setStatus(Connection con, String scriptName, String status) throws SQLException {
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement("update UPDATESCRIPTSLOG set STATUS = ?, RUNTIMESTAMP = ? where SCRIPTNAME = ?");
			stmt.setString(1, status);
			stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setString(3, scriptName);
			// A script never registered gets its row inserted here.
			if (stmt.executeUpdate() == 0) {
				DbUtils.close(stmt);
				stmt = con.prepareStatement("insert into UPDATESCRIPTSLOG (SCRIPTNAME, STATUS, RUNTIMESTAMP) values (?, ?, ?)");
				stmt.setString(1, scriptName);
				stmt.setString(2, status);
				stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
				stmt.executeUpdate();
			}
		} finally {
			DbUtils.close(stmt);
		}
	}
}
