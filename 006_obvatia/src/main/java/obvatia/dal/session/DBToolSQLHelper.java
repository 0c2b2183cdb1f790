package obvatia.dal.session;

import obvatia.bl.VersionDto;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dal.Transaction;
import obvatia.exceptions.DBToolException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.springframework.stereotype.Repository;

/**
 * The SQL of the database tool, on the connection of the current transaction (one per call, as
 * this bean is @AbsTransactional): the update scripts run (UPDATESCRIPTSLOG), the database version
 * (ABSSOLUTEDBVERSION), the locale and time zone of the database (DATABASESETTINGS), and the
 * Oracle maintenance of the schema (compiling, grants, synonyms, triggers, packages).
 */
@Repository
@AbsTransactional(doCommit = true)
public class DBToolSQLHelper implements IPersistenceDelegateBasic {

	/** Role the select grants of the schema go to. */
	private static final String SELECT_ROLE = "ABSSOLUTE_SELECT";
	/**
	 * Returned by compileInvalidObjects when objects stay invalid.
	 */
	private static final int COMPILE_ERROR = 10;

	/*
	 * Scripts run.
	 */

	/**
	 * Brings the recorded script names to the form of the folder (two-digit version parts), e.g.
	 * Script_9.5.1.01.sql to Script_09.05.01.01.sql.
	 */
	public void correctUpdateScriptsName() {
		PreparedStatement select = null;
		PreparedStatement update = null;
		ResultSet rs = null;
		try {
			Connection con = Transaction.getConnection();
			select = con.prepareStatement("select SCRIPTNAME from UPDATESCRIPTSLOG");
			update = con.prepareStatement("update UPDATESCRIPTSLOG set SCRIPTNAME = ? where SCRIPTNAME = ?");
			rs = select.executeQuery();
			while (rs.next()) {
				String name = rs.getString(1);
				// Names that are already in the two-digit form, or that do not match the pattern,
				// come back unchanged. Only rows whose name changes are updated.
				String corrected = correctedName(name);
				if (!corrected.equals(name)) {
					update.setString(1, corrected);
					update.setString(2, name);
					update.executeUpdate();
				}
			}
		} catch (Exception e) {
			// The error is only logged and ends the pass. Names changed before it stay changed in
			// this transaction.
			ExceptionHandlerServer.handleWithLogOnly(e, "Correcting the names of the scripts run");
		} finally {
			DbUtils.close(rs, select, update);
		}
	}

	static String correctedName(String name) {
		// Group 1 keeps the prefix, including an optional part such as a database code. For
		// example, SpecialScript_AB_9.5.1.1.sql becomes SpecialScript_AB_09.05.01.01.sql. Parts of
		// three or more digits stay as they are.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("((?:Special)?Script_(?:.+_)?)(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)\\.sql").matcher(name);
		if (!m.matches()) {
			return name;
		}
		return m.group(1) + two(m.group(2)) + "." + two(m.group(3)) + "." + two(m.group(4)) + "." + two(m.group(5)) + ".sql";
	}

	private static String two(String digits) {
		// Only a one-digit part is padded. The regex guarantees at least one digit.
		return digits.length() < 2 ? "0" + digits : digits;
	}

	/**
	 * Per version, the last script run successfully: update scripts, or the special scripts of the
	 * database code.
	 */
	public TreeMap<String, String> getLastSuccessfullScriptsRunIntoDB(boolean specialScripts, VersionDto dbVersion, String databaseCode) {
		TreeMap<String, String> last = new TreeMap<>();
		// In LIKE, "_" matches any single character, so the prefix can also match other names. The
		// DTOSqlScript parse below drops those. "Script_%" cannot match "SpecialScript_…" because
		// LIKE is anchored at the start.
		String prefix = specialScripts ? "SpecialScript_" + databaseCode + "_" : "Script_";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select SCRIPTNAME from UPDATESCRIPTSLOG where STATUS = 'RUN' and SCRIPTNAME like ?");
			stmt.setString(1, prefix + "%");
			rs = stmt.executeQuery();
			while (rs.next()) {
				try {
					DTOSqlScript script = new DTOSqlScript(rs.getString(1));
					// Scripts of versions newer than the database are skipped. The versions are
					// compared as strings, which follows version order only while parts have equal
					// width, e.g. "09.05.01" < "10.00.00".
					if (dbVersion != null && script.getScriptVersion().compareTo(dbVersion.getVersionForDBScripts()) > 0) {
						continue;
					}
					String known = last.get(script.getScriptVersion());
					// Keeps the highest script number per version.
					if (known == null || DBToolUtils.getScriptNumberFromScriptFileName(known) < script.getScriptNumber()) {
						last.put(script.getScriptVersion(), script.getScriptFileName());
					}
				} catch (ServerArchipelException notAScriptName) {
					// other entries of the log
				}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Reading the scripts run");
			// Unlike the other readers here, this one rethrows after logging, so callers never get
			// a partial map.
			throw new IllegalStateException("Reading the scripts run", e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return last;
	}

	public boolean isScriptRunIntoDatabase(String scriptName) throws ServerArchipelException {
		// Only entries with status RUN count. A logged failure does not.
		return count("select count(*) from UPDATESCRIPTSLOG where SCRIPTNAME = ? and STATUS = 'RUN'", scriptName) > 0;
	}

	public void saveScriptContent(File script) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("update UPDATESCRIPTSLOG set CONTENT = ? where SCRIPTNAME = ?");
			// The whole file is read into memory as UTF-8.
			stmt.setString(1, new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8));
			// The row is matched by file name only. When no row exists, nothing is stored and no
			// error is raised.
			stmt.setString(2, script.getName());
			stmt.executeUpdate();
		} catch (SQLException | IOException e) {
			ExceptionHandlerServer.handle(e, "Saving the content of " + script.getName());
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * The scripts of each version up to the server's must follow the last one run without gap
	 * (number 999 aside).
	 * @param scriptType 4 update scripts, 5 special scripts
	 * @throws DBToolException naming the first missing script
	 */
	public void hasMissingScripts(TreeMap<String, String[]> firstScriptList, TreeMap<String, String[]> lastScriptList, List<File> scripts,
			String serverVersion, int scriptType) throws DBToolException {
		// The TreeSet sorts the numbers and drops duplicates. Number 999 is never checked.
		Map<String, TreeSet<Integer>> numbers = new TreeMap<>();
		for (File file : scripts) {
			try {
				DTOSqlScript script = new DTOSqlScript(file.toPath());
				if (script.getScriptNumber() != 999) {
					numbers.computeIfAbsent(script.getScriptVersion(), v -> new TreeSet<>()).add(script.getScriptNumber());
				}
			} catch (ServerArchipelException notAScriptName) {
				// packages and other files
			}
		}
		// Each value array in firstScriptList holds the update script at index 0 and the special
		// script at index 1.
		int column = scriptType == 5 ? 1 : 0;
		for (Map.Entry<String, TreeSet<Integer>> version : numbers.entrySet()) {
			// Versions newer than the server, or with no recorded script, are not checked.
			if (version.getKey().compareTo(serverVersion) > 0 || !firstScriptList.containsKey(version.getKey())) {
				continue;
			}
			int expected;
			try {
				// Counting starts right after the recorded script. A recorded name that does not
				// parse skips the whole version.
				expected = DBToolUtils.getScriptNumberFromScriptFileName(firstScriptList.get(version.getKey())[column]) + 1;
			} catch (ServerArchipelException e) {
				continue;
			}
			// The folder numbers must run on from the recorded one without a gap. Recorded 03 with
			// files 04, 05 and 07 throws for 06. A file numbered at or below the recorded one also
			// throws.
			for (int number : version.getValue()) {
				if (number != expected) {
					throw new DBToolException("Script " + expected + " of version " + version.getKey() + " is missing", "");
				}
				expected++;
			}
		}
	}

	/*
	 * Versions, settings.
	 */

	public void updateDatabaseVersion(VersionDto dbVersion) throws SQLException, ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// There is no where clause, so every row is updated; the table is expected to hold a
			// single row.
			stmt = Transaction.getConnection().prepareStatement("update ABSSOLUTEDBVERSION set MAJOR = ?, MINOR = ?, MICRO = ?, PATCHNO = ?");
			stmt.setString(1, dbVersion.getMajor());
			stmt.setString(2, dbVersion.getMinor());
			stmt.setString(3, dbVersion.getMicro());
			stmt.setString(4, dbVersion.getPatchNo());
			stmt.executeUpdate();
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * The locale (e.g. en_US) and the time zone the database was set up with.
	 */
	public ArrayList<String> getDatabaseSettingsLocaleAndTimezone() throws ServerArchipelException {
		ArrayList<String> values = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select LOCALE, TIMEZONE from DATABASESETTINGS");
			rs = stmt.executeQuery();
			// The list stays empty when the table has no row.
			if (rs.next()) {
				values.add(rs.getString(1));
				values.add(rs.getString(2));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return values;
	}

	public void storeDatabaseSettingsLocaleAndTimezone(String locale, String timezone) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// Every row is updated. With no row, nothing is stored.
			stmt = Transaction.getConnection().prepareStatement("update DATABASESETTINGS set LOCALE = ?, TIMEZONE = ?");
			stmt.setString(1, locale);
			stmt.setString(2, timezone);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/*
	 * Packages of the database.
	 */

	/**
	 * @return 0 when the package body is valid, 1 when missing (and mandatory), 2 when invalid
	 */
	public int isPackageRunIntoDB(String packageName, boolean isMandatory) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select STATUS from USER_OBJECTS where OBJECT_NAME = ? and OBJECT_TYPE = 'PACKAGE BODY'");
			// Unquoted Oracle object names are stored in upper case in USER_OBJECTS.
			stmt.setString(1, packageName.toUpperCase());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing package that is optional counts as valid.
				return isMandatory ? 1 : 0;
			}
			return "VALID".equals(rs.getString(1)) ? 0 : 2;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			// A failed query is reported as missing.
			return 1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Runs PACK_STARTUP.STARTUP.
	 * @return its message, null for none
	 */
	public String callPackStartUp() throws SQLException {
		CallableStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareCall("{call PACK_STARTUP.STARTUP(?)}");
			stmt.registerOutParameter(1, Types.VARCHAR);
			stmt.execute();
			return stmt.getString(1);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Runs the steps of PACK_AFTER_UPDATE in order.
	 * @return 0, or the code of the failing step: 30 IMPORTFIXEDINFO, 40 FILL_DATE_YEARWEEK,
	 *         50 C_ERROR_ERP_TRANSACTION_LOG, 60 C_ERROR_AUDIT_CHECK
	 */
	public int callPackAfterUpdate() throws SQLException {
		// The order of the steps matters. The returned code is derived from the index, 30 + 10 *
		// i, so i = 2 gives 50. Steps after a failing one are not run.
		String[] steps = { "IMPORTFIXEDINFO", "FILL_DATE_YEARWEEK", "C_ERROR_ERP_TRANSACTION_LOG", "C_ERROR_AUDIT_CHECK" };
		Connection con = Transaction.getConnection();
		for (int i = 0; i < steps.length; i++) {
			try (CallableStatement stmt = con.prepareCall("{call PACK_AFTER_UPDATE." + steps[i] + "}")) {
				stmt.execute();
			} catch (SQLException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "PACK_AFTER_UPDATE." + steps[i]);
				return 30 + 10 * i;
			}
		}
		return 0;
	}

	/**
	 * Removes the audit trail older than the database keeps it (PACK_AUDIT.CLEANUP_AUDIT_TRAIL).
	 */
	public void cleanupAuditTrailTables() throws ServerArchipelException {
		try (CallableStatement stmt = Transaction.getConnection().prepareCall("{call PACK_AUDIT.CLEANUP_AUDIT_TRAIL}")) {
			stmt.execute();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Runs the consistency checks (PACK_CONSISTENCY.RUN_CHECK), correcting what they find on a
	 * correction run.
	 * @return whether every check ran
	 */
	public boolean doCheck(CallbackObject progress, long[] checkIds, boolean isCorrectionRun) throws Exception {
		if (progress != null) {
			progress.setNoOfUnitsBar(checkIds.length);
			progress.startProcess();
		}
		boolean allRun = true;
		Connection con = Transaction.getConnection();
		for (long checkId : checkIds) {
			if (progress != null && progress.isProcessCancelled()) {
				// On cancel, endProcess is not called. Checks already run keep their effect.
				return false;
			}
			try (CallableStatement stmt = con.prepareCall("{call PACK_CONSISTENCY.RUN_CHECK(?, ?)}")) {
				stmt.setLong(1, checkId);
				// The procedure takes the correction flag as "Y" or "N".
				stmt.setString(2, isCorrectionRun ? "Y" : "N");
				stmt.execute();
			} catch (SQLException e) {
				// A failing check does not stop the others. Its message goes to the progress
				// object, when there is one.
				allRun = false;
				if (progress != null) {
					progress.setErrorMessage("Check " + checkId + ": " + e.getMessage());
				}
			}
		}
		if (progress != null) {
			progress.endProcess();
		}
		return allRun;
	}

	public List<String> getDbConsistencyCheckLog(long checkId) throws ServerArchipelException {
		List<String> lines = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select MESSAGE from DBCONSISTENCYCHECKLOG where CHECK_ID = ? order by LINENUMBER");
			stmt.setLong(1, checkId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				lines.add(rs.getString(1));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return lines;
	}

	/*
	 * Schema maintenance.
	 */

	/**
	 * The user may create the packages of the scripts.
	 */
	public boolean hasUserRightsForPackScript(JFrame parentFrame) throws ServerArchipelException {
		// count binds exactly one string, so one privilege name is bound and the other is a
		// literal.
		boolean rights = count("select count(*) from SESSION_PRIVS where PRIVILEGE in (?, 'CREATE ANY PROCEDURE')", "CREATE PROCEDURE") > 0;
		if (!rights && parentFrame != null) {
			// The dialog is shown only when a frame is given. The result is returned either way.
			JOptionPane.showMessageDialog(parentFrame, "The database user may not create packages (CREATE PROCEDURE)");
		}
		return rights;
	}

	/**
	 * The tablespaces the database settings name must exist.
	 */
	public void tablespaceCheck(ABSResourceBundle res, JFrame parentFrame) throws ServerArchipelException {
		int missing = count("select count(*) from DATABASESETTINGS D where not exists "
				+ "(select 1 from USER_TABLESPACES T where T.TABLESPACE_NAME = D.TABLESPACENAME) and 'X' = ?", "X");
		if (missing > 0) {
			throw new ServerArchipelException(res.getString("msgTSNotDefined"), "");
		}
	}

	/**
	 * Compiles the invalid objects of the schema.
	 * @return 0 when none stays invalid, else 10
	 */
	public int compileInvalidObjects() throws ServerArchipelException {
		// With FALSE, COMPILE_SCHEMA compiles only the invalid objects. An error is handled, and
		// the count below still runs.
		try (CallableStatement stmt = Transaction.getConnection().prepareCall("{call DBMS_UTILITY.COMPILE_SCHEMA(USER, FALSE)}")) {
			stmt.execute();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		// Any invalid object of the schema counts, not only those touched by a script.
		return count("select count(*) from USER_OBJECTS where STATUS = ?", "INVALID") == 0 ? 0 : COMPILE_ERROR;
	}

	/**
	 * After a script: the invalid objects of the schema are compiled.
	 * @return 0, or 10 when objects stay invalid
	 */
	public int afterScriptExecutionAction(File script, String dbUser) throws ServerArchipelException {
		return compileInvalidObjects();
	}

	public void createPublicSynonyms() throws ServerArchipelException {
		// "create or replace" lets this run again over existing synonyms. Each synonym has the
		// name of its object.
		forEachObject("select OBJECT_NAME from USER_OBJECTS where OBJECT_TYPE in ('TABLE', 'VIEW', 'SEQUENCE', 'PACKAGE')",
				name -> "create or replace public synonym " + name + " for " + name);
	}

	public void grantToAbssoluteSelectTables() throws ServerArchipelException {
		forEachObject("select TABLE_NAME from USER_TABLES", name -> "grant select on " + name + " to " + SELECT_ROLE);
	}

	public void grantToAbssoluteSelectViews() throws ServerArchipelException {
		forEachObject("select VIEW_NAME from USER_VIEWS", name -> "grant select on " + name + " to " + SELECT_ROLE);
	}

	/**
	 * Lets the sorting user read the tables of the owner.
	 */
	public void grantToSortingUser(Connection conn, String ownerUser, String sortingUser) throws SQLException {
		List<String> tables = new ArrayList<>();
		// All table names are read before granting. A failing grant throws and stops the remaining
		// grants.
		try (PreparedStatement stmt = conn.prepareStatement("select TABLE_NAME from ALL_TABLES where OWNER = ?")) {
			stmt.setString(1, ownerUser);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					tables.add(rs.getString(1));
				}
			}
		}
		try (Statement stmt = conn.createStatement()) {
			for (String table : tables) {
				stmt.execute("grant select on " + ownerUser + "." + table + " to " + sortingUser);
			}
		}
	}

	/**
	 * Renews the grants of the users that read the owner's tables (the sorting users), so they
	 * also read the tables new with the update.
	 */
	public void grantToSortingUsers(String ownerUser) throws Exception {
		Connection conn = Transaction.getConnection();
		List<String> grantees = new ArrayList<>();
		// Every grantee with select on a table of the owner is renewed, except PUBLIC and the
		// select role, which is granted separately.
		try (PreparedStatement stmt = conn.prepareStatement("select distinct GRANTEE from ALL_TAB_PRIVS where TABLE_SCHEMA = ? "
				+ "and PRIVILEGE = 'SELECT' and GRANTEE not in ('PUBLIC', ?)")) {
			stmt.setString(1, ownerUser.toUpperCase());
			stmt.setString(2, SELECT_ROLE);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					grantees.add(rs.getString(1));
				}
			}
		}
		for (String grantee : grantees) {
			// The owner is upper-cased because ALL_TABLES and ALL_TAB_PRIVS hold the names that
			// way.
			grantToSortingUser(conn, ownerUser.toUpperCase(), grantee);
		}
	}

	/**
	 * Switches the audit triggers of the schema (AUDIT...) on or off.
	 */
	public void toggleAuditTriggers(boolean enable) throws ServerArchipelException {
		forEachObject("select TRIGGER_NAME from USER_TRIGGERS where TRIGGER_NAME like 'AUDIT%'",
				name -> "alter trigger " + name + (enable ? " enable" : " disable"));
	}

	/**
	 * Makes the error log table of SQL*Plus (SPERRORLOG) when the schema has none.
	 */
	public void checkSperrorlogTable() throws ServerArchipelException {
		if (count("select count(*) from USER_TABLES where TABLE_NAME = ?", "SPERRORLOG") == 0) {
			try (Statement stmt = Transaction.getConnection().createStatement()) {
				// The table is created only when USER_TABLES has no SPERRORLOG.
				stmt.execute("create table SPERRORLOG (USERNAME varchar2(256), TIMESTAMP timestamp, SCRIPT clob, IDENTIFIER clob, "
						+ "MESSAGE clob, STATEMENT clob)");
			} catch (SQLException e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Asks the user to choose one of the names.
	 * @return the name chosen, null when cancelled
	 */
	public String openChooser(List<String> names, String message, String title, JFrame parentFrame) {
		// The first name is preselected. An empty list gives no preset.
		return (String) JOptionPane.showInputDialog(parentFrame, message, title, JOptionPane.QUESTION_MESSAGE, null, names.toArray(),
				names.isEmpty() ? null : names.get(0));
	}

	/**
	 * Exactly one string parameter is bound. The result is 0 when there is no row, and also after
	 * a handled error.
	 */
	private static int count(String sql, String value) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			stmt.setString(1, value);
			rs = stmt.executeQuery();
			return rs.next() ? rs.getInt(1) : 0;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Runs the DDL statement for each name the select returns.
	 */
	private static void forEachObject(String select, java.util.function.UnaryOperator<String> ddl) throws ServerArchipelException {
		List<String> names = new ArrayList<>();
		Connection con = Transaction.getConnection();
		// Running another statement on the same Statement closes its ResultSet under JDBC, so all
		// names are read before any DDL runs.
		try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(select)) {
			while (rs.next()) {
				names.add(rs.getString(1));
			}
			for (String name : names) {
				// In Oracle, each DDL statement commits the open transaction. The first failure
				// stops the remaining names.
				stmt.execute(ddl.apply(name));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}
}
