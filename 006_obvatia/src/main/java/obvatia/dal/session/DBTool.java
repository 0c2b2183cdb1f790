/*
 * Works out which database upgrade scripts still have to run, runs them in a fixed order and then
 * writes the server's version into the database; subclasses supply the engine-specific work
 * through the abstract methods. fillDBToolDetails must be called before updateDB, because it sets
 * the versions and the customer script pattern and fills the static lastScriptList, which updateDB
 * requires to be non-empty. For each version, lastScriptList holds the highest update and customer
 * script names found in the pending and completed folders. firstScriptList holds the last names
 * the database records as run, and files numbered above those are queued. Progress of a run is
 * kept in static fields copied from the UpdateDBTool and checked before and after execution, so
 * every instance shares them. Database queries go through DBToolSQLHelper.
 */
package obvatia.dal.session;

import obvatia.bl.IServerMgr;
import obvatia.bl.Main;
import obvatia.bl.ServerConfig;
import obvatia.bl.ServerMgr;
import obvatia.bl.Version;
import obvatia.bl.VersionDto;
import obvatia.bl.session.UpdateDBTool;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.DBToolException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.FrameServer;
import obvatia.forms.MainUI;
import obvatia.server.ServerVersionCheckMgr;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.JABSProgressBar;
import obvatia.util.PropertiesChecked;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.naming.NamingException;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * updateTool is read by the update path but is not assigned anywhere in this class, so a subclass
 * must set it before updateDB is called.
 */
public abstract class DBTool {

    private static final Logger log = LogManager.getLogger();
    /**
     * Set by the constructor to the instance being built, so each new construction replaces the
     * previous one.
     */
    protected static DBTool thisObj;
    /**
     * These three are copied from the UpdateDBTool by setValues after a run; being static, every
     * instance sees the last run's script name, error code and log name.
     */
    private static String thisScriptName;
    private static int thisErrorCode;
    static String thisLogName;
    /**
     * Keyed by script version: slot 0 is the highest update script file name and slot 1 the
     * highest customer special script name found on disk for that version. Being a TreeMap,
     * lastKey gives the highest version. Static and only added to in this class.
     */
    protected static TreeMap<String, String[]> lastScriptList = new TreeMap<>();
    /**
     * Gets the same keys as lastScriptList in fillFirstScriptsList; slots 0 and 1 hold the last
     * update and customer script names the database records as run successfully, or a .00 name
     * when it records none.
     */
    private static TreeMap<String, String[]> firstScriptList = new TreeMap<>();
    /**
     * Placed by runScripts before execution, so a run that stops before setValues leaves a
     * non-zero code instead of NO_ERRORS.
     */
    private static final int SCRIPT_IN_PROGRESS = -999999;
    private static final int NO_ERRORS = 0;
    public static final String ABSDUMPDIR = "ABSDUMPDIR";
    public static final int CHECK_PRIV_ALL = 0;
    public static final int CHECK_PRIV_EXP_ONLY = 1;
    public static final int CHECK_PRIV_IMP_ONLY = 2;
    public static final int CHECK_PRIV_DIRECTORY_ONLY = 3;
    /**
     * Values for updateType, chosen by setDBUpdateType.
     */
    public static final int NO_DB_UPDATE = 0;
    public static final int AUTO_DB_UPDATE = 1;
    public static final int MANUAL_DB_UPDATE = 2;
    /**
     * Used with String.matches, so the whole file name must fit: Script_, two digits, then three
     * dot-separated groups of at least two digits and .sql, for example Script_12.03.01.05.sql.
     */
    public static final String SCRIPT_PATTERN = "Script_\\d\\d\\.\\d{2,}[.]+\\d{2,}[.]+\\d{2,}\\.sql";
    /**
     * Passed as the specialScripts flag; !SPECIAL_SCRIPTS selects the plain update scripts and
     * SPECIAL_SCRIPTS the customer ones.
     */
    private static final boolean SPECIAL_SCRIPTS = true;
    protected ABSResourceBundle res = ABSResourceBundle.getBundle("FrameServer_Res");
    protected String dbUser;
    protected String dbPassword;
    /**
     * Set when a needed script is missing while an update is planned; the private updateDB throws
     * with msgMissingUpdateScripts when it is true.
     */
    private boolean areMissingScripts;
    protected File dirSqlScripts;
    private File dirCompletedScripts;
    private File dirScriptsLog;
    private File dirCreateDB;
    private VersionDto dbVersion;
    private VersionDto serverVersion;
    private String databaseCode;
    /**
     * Hash of the server version set by fillDBToolDetails; it is part of the PL/SQL,
     * System_Settings and CustomerObjectsFor file names searched for.
     */
    String revisionNumber;
    protected JFrame parentFrame;
    protected DBToolSQLHelper dbToolSQLHelper;
    protected IServerMgr serverMgr;
    protected UpdateDBTool updateTool;
    private ServerVersionCheckMgr serverVersionCheckMgr = Main.getBean(ServerVersionCheckMgr.class);
    /**
     * Decides whether scripts run at all, whether they run headless or after a confirmation
     * dialog, and whether errors go to the log or to a dialog.
     */
    private int updateType;
    /**
     * Built by fillDBToolDetails from databaseCode, e.g. a code XY gives SpecialScript_XY_
     * followed by the same version and number form as SCRIPT_PATTERN; null until then.
     */
    String SPECIALSCRIPT_PATTERN;

    /**
     * A remote server takes its IServerMgr from MainUI, a local one from the bean container.
     */
    protected DBTool(JFrame parentFrame) throws NamingException, ServerArchipelException {
        super();
        thisObj = this;
        this.parentFrame = parentFrame;
        if (FrameServer.isRemoteServer()) {
            serverMgr = MainUI.getServerManager();
        } else {
            serverMgr = Main.getBean(ServerMgr.class);
        }
        dbToolSQLHelper = Main.getBean(DBToolSQLHelper.class);
        // The four folders are checked in turn, and the first one that is not a directory ends the
        // block, leaving the later folder fields null; the exception goes to
        // ExceptionHandlerServer.handle and construction still completes.
        try {
            dirSqlScripts = new File(ABSFolders.getInstance().getSQLScriptsFolder());
            checkFileExists(dirSqlScripts);
            dirCompletedScripts = new File(ABSFolders.getInstance().getSQLScriptsCompletedFolder());
            checkFileExists(dirCompletedScripts);
            dirScriptsLog = new File(ABSFolders.getInstance().getSQLScriptsLogFolder());
            checkFileExists(dirScriptsLog);
            dirCreateDB = new File(ABSFolders.getInstance().getSQLScriptsCreateDatabaseFolder());
            checkFileExists(dirCreateDB);

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, " ");
        }
    }

    /**
     * Must run before updateDB: the folder scans below depend on the versions, the database code
     * and the pattern set here.
     */
    public void fillDBToolDetails(VersionDto serverVersion, VersionDto dbVersion, String dbCode) throws IOException {
        this.serverVersion = serverVersion;
        this.dbVersion = dbVersion;
        this.revisionNumber = DBToolUtils.getServerVersionHash(serverVersion);
        databaseCode = dbCode;
        SPECIALSCRIPT_PATTERN = "SpecialScript_" + databaseCode + "_" + "\\d\\d\\.\\d{2,}[.]+\\d{2,}[.]+\\d{2,}\\.sql";
        // Update scripts are collected first because a customer script is accepted only for a
        // version that already has an update-script entry in lastScriptList.
        fillLastUpdateScriptBasedOnSQLFilesFound();
        fillLastCustomerScriptBasedOnSQLFilesFound();
    }

    private void fillLastUpdateScriptBasedOnSQLFilesFound() throws IOException {
        // Depth 1 limits the search to files directly inside the folder; the pending folder is
        // scanned before the completed one, so a version's entry covers scripts in both.
        try (Stream<Path> sqlFilePaths = Files.find(dirSqlScripts.toPath(), 1,
                (path, attr) -> path.getFileName().toString().matches(SCRIPT_PATTERN))) {
            sqlFilePaths.forEach(p -> addInSQLScriptVersionMap(p, 4));
        }
        try (Stream<Path> sqlFilePaths = Files.find(dirCompletedScripts.toPath(), 1,
                (path, attr) -> path.getFileName().toString().matches(SCRIPT_PATTERN))) {
            sqlFilePaths.forEach(p -> addInSQLScriptVersionMap(p, 4));
        }
    }

    private void fillLastCustomerScriptBasedOnSQLFilesFound() throws IOException {
        try (Stream<Path> sqlFilePaths = Files.find(dirSqlScripts.toPath(), 1,
                (path, attr) -> path.getFileName().toString().matches(SPECIALSCRIPT_PATTERN))) {
            sqlFilePaths.forEach(p -> addInSQLScriptVersionMap(p, 5));
        }
        try (Stream<Path> sqlFilePaths = Files.find(dirCompletedScripts.toPath(), 1,
                (path, attr) -> path.getFileName().toString().matches(SPECIALSCRIPT_PATTERN))) {
            sqlFilePaths.forEach(p -> addInSQLScriptVersionMap(p, 5));
        }
    }

    /**
     * Relies on updateType already being set, since the helper corrects stored script names only
     * when an update is planned.
     */
    private void fillFirstScriptsList() {
        if (lastScriptList.isEmpty()) {
            return;
        }
        if (updateType != NO_DB_UPDATE) {
            dbToolSQLHelper.correctUpdateScriptsName();
        }
        // One query per kind: plain update scripts without a customer code, and customer scripts
        // for databaseCode.
        TreeMap<String, String> firstUpdateScriptsInDB = dbToolSQLHelper.getLastSuccessfullScriptsRunIntoDB(!SPECIAL_SCRIPTS, dbVersion, null);
        TreeMap<String, String> firstCustomerScriptsInDB = dbToolSQLHelper.getLastSuccessfullScriptsRunIntoDB(SPECIAL_SCRIPTS, dbVersion, databaseCode);
        // Every version in lastScriptList gets an entry; a version the database has no record for
        // gets .00 names, so getUpdateScriptsToRun compares that version's scripts against number
        // 00.
        lastScriptList.forEach((k, v) -> firstScriptList.put(k,
                new String[]{
                    firstUpdateScriptsInDB.getOrDefault(k, "Script_" + k + ".00.sql"),
                    firstCustomerScriptsInDB.getOrDefault(k, "SpecialScript_" + databaseCode + "_" + k + ".00.sql")
                }
        ));
    }

    // scriptType 4 = update script, 5 = customer special script
    private void addInSQLScriptVersionMap(Path sqlPath, int scriptType) {
        // Parsing the name can throw ServerArchipelException; the catch below logs it and the file
        // is left out of the map.
        try {
            DTOSqlScript sqlScript = new DTOSqlScript(sqlPath);
            // Update scripts above the server's DB-script version and scripts numbered 999 take no
            // part in finding the highest number.
            if ((scriptType == 4) && ((sqlScript.getScriptVersion().compareTo(serverVersion.getVersionForDBScripts()) <= 0) && (sqlScript.getScriptNumber() != 999))) {
                if (lastScriptList.get(sqlScript.getScriptVersion()) == null) {
                    // The first update script seen for a version also seeds the customer slot with
                    // a .00 name, so later customer scripts for that version have something to
                    // compare with.
                    String lastCustomerScriptForVersion = "SpecialScript_" + databaseCode + "_" + sqlScript.getScriptVersion() + ".00.sql";
                    lastScriptList.put(sqlScript.getScriptVersion(),
                            new String[]{sqlScript.getScriptFileName(), lastCustomerScriptForVersion});
                } else {
                    // A higher-numbered update script replaces slot 0 and keeps the customer slot
                    // as it was.
                    if (isANewScript(sqlScript)) {
                        String lastCustomerScriptForVersion = lastScriptList.get(sqlScript.getScriptVersion())[1];
                        lastScriptList.put(sqlScript.getScriptVersion(), new String[]{
                            sqlScript.getScriptFileName(), lastCustomerScriptForVersion
                        });
                    }
                }
            }
            // Customer scripts are filtered on version only; number 999 is not excluded here.
            if ((scriptType == 5) && (sqlScript.getScriptVersion().compareTo(serverVersion.getVersionForDBScripts()) <= 0)) {
                if (lastScriptList.get(sqlScript.getScriptVersion()) == null) {
                    // Caught and logged below, so the customer script is only skipped and nothing
                    // reaches the caller.
                    throw new ServerArchipelException("Customer special script " + sqlScript.getScriptFileName()
                            + " can not be handled. No last script found for version " + sqlScript.getScriptVersion());
                }
                // A higher-numbered customer script replaces slot 1 and keeps the update slot.
                if (isANewScript(sqlScript)) {
                    String lastUpdateScriptForVersion = lastScriptList.get(sqlScript.getScriptVersion())[0];
                    lastScriptList.put(sqlScript.getScriptVersion(), new String[]{
                        lastUpdateScriptForVersion, sqlScript.getScriptFileName()
                    });
                }
            }
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, " ");
        }
    }

    /**
     * Compares with the slot for the script's kind, picked by the Special prefix: if the stored
     * name gives 5 and the candidate's number is 7 the result is true, while equal numbers give
     * false, so a duplicate does not replace an entry.
     */
    private static boolean isANewScript(DTOSqlScript sqlScript) {
        int lastScriptNumber = 0;
        try {
            if (sqlScript.getScriptFileName().startsWith("Special")) {
                lastScriptNumber = DBToolUtils.getScriptNumberFromScriptFileName(
                        lastScriptList.get(sqlScript.getScriptVersion())[1]);
            } else {
                lastScriptNumber = DBToolUtils.getScriptNumberFromScriptFileName(
                        lastScriptList.get(sqlScript.getScriptVersion())[0]);
            }
            return (sqlScript.getScriptNumber() > lastScriptNumber);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, " ");
            return false;
        }
    }

    /**
     * Only an existing directory passes; a plain file with that name fails as well.
     */
    protected void checkFileExists(File f) throws ServerArchipelException {
        if (!f.isDirectory()) {
            throw new ServerArchipelException(res.getString("msgFolder1") + " "
                    + f.getName() + " " + res.getString("msgFolder2") + "!", "");
        }
    }

    /**
     * Copies the tool's current progress into the static fields that runScripts and the private
     * updateDB read.
     */
    private static void setValues(UpdateDBTool tool) {
        thisScriptName = tool.getCurrentScriptName();
        thisErrorCode = tool.getCurrentErrorCode();
        thisLogName = tool.getCurrentLogName();
    }

    /**
     * Public and static, so code outside this instance can set the shared code that the private
     * updateDB checks before and after running scripts.
     */
    public static void setErrorCode(int errorCode) {
        thisErrorCode = errorCode;
    }

    /**
     * An incompatible version pair only matters when an update is requested: it is logged and
     * updating is turned off. Otherwise a requested manual update wins over an automatic one, e.g.
     * both flags true gives MANUAL_DB_UPDATE.
     */
    private void setDBUpdateType(boolean updateDB, boolean automaticUpdate) {
        if (!Version.isDbVersionUpgradable(dbVersion, serverVersion,
                ServerConfig.isForcedUpdate()) && (updateDB || automaticUpdate)) {
            String updateErrMsg = res.getString("msgIncompatibleVersions1") + " "
                    + dbVersion + " " + res.getString("msgIncompatibleVersions2") + " " + serverVersion;
            ExceptionHandlerServer.addToLogOnly(updateErrMsg);
            updateType = NO_DB_UPDATE;
        } else if (updateDB) {
            updateType = MANUAL_DB_UPDATE;
        } else if (automaticUpdate) {
            updateType = AUTO_DB_UPDATE;
        } else {
            updateType = NO_DB_UPDATE;
        }
    }

    /**
     * checkMissingScripts runs even for NO_DB_UPDATE; in that case it neither moves old scripts
     * nor sets areMissingScripts, and the method returns right after it.
     */
    public void updateDB() throws Exception {
        boolean updateDB = ServerConfig.isUpdateDB();
        boolean automaticUpdate = ServerConfig.isAutomaticUpdate();
        getSqlPlusPath();
        // Only fillDBToolDetails fills this list here; it is empty when that call found no script
        // at or below the server's DB-script version or was never made.
        if (lastScriptList.isEmpty()) {
            throw new ServerArchipelException("No update scripts found!");
        }
        // Reset on each call because the script collectors only ever set it to true.
        areMissingScripts = false;
        // Filled by checkMissingScripts and then handed to the private updateDB.
        List<File> updateScriptsFound = new ArrayList<>();
        List<File> customerScriptsFound = new ArrayList<>();
        // PACK_SCRIPT is installed and checked before anything else; a missing or invalid package
        // throws from runPackage and stops the whole update.
        runPackage("PACK_SCRIPT", true);
        setDBUpdateType(updateDB, automaticUpdate);
        fillFirstScriptsList();
        checkMissingScripts(updateScriptsFound, customerScriptsFound);
        // With NO_DB_UPDATE nothing beyond PACK_SCRIPT is installed and the database version is
        // left alone.
        if (updateType == NO_DB_UPDATE) {
            return;
        }
        runPackage("PACK_STARTUP", true);
        // PACK_STARTUP is installed on every planned update, but its startup call is made only
        // when equalVersionMajorMinorMicro reports the two versions as different.
        if (!dbVersion.equalVersionMajorMinorMicro(serverVersion)) {
            String returnedMessage = callPackStartUp();
            // A non-empty message from the package is logged as a warning only; the update goes
            // on.
            if (returnedMessage != null && !returnedMessage.isEmpty()) {
                ExceptionHandlerServer.addToLogOnly("WARNING! " + returnedMessage);
            }
        }
        // Audit triggers are switched off only around real script runs. They are re-enabled even
        // when the inner updateDB throws.
        boolean scriptsAreRun = !updateScriptsFound.isEmpty() || !customerScriptsFound.isEmpty();
        if (scriptsAreRun) {
            dbToolSQLHelper.toggleAuditTriggers(false);
        }
        try {
            // callPackAfterUpdate runs whenever the inner updateDB returns normally, including its
            // early returns after missing rights or a declined confirmation.
            updateDB(updateScriptsFound, customerScriptsFound);
            callPackAfterUpdate();
        } finally {
            if (scriptsAreRun) {
                dbToolSQLHelper.toggleAuditTriggers(true);
            }
        }
    }

    private void runPackage(String scriptName, boolean isMandatory) throws ServerArchipelException {
        // The package file is run only if DBToolUtils finds one for the server version; the
        // database state is checked either way, so an already installed package passes without a
        // file.
        File scriptToRun = DBToolUtils.getPackageFileName(scriptName, dirSqlScripts, serverVersion);
        if (scriptToRun != null) {
            runScripts(Arrays.asList(scriptToRun), null);

        }
        // 1 = package missing, 2 = package invalid
        switch (isPackageRunIntoDB(scriptName, isMandatory)) {
            case 1:
                String errMsg = MessageFormat.format(res.getString("msgPackageMissing"), scriptName);
                throw new ServerArchipelException(errMsg, errMsg);
            case 2:
                errMsg = MessageFormat.format(res.getString("msgPackageInvalid"), scriptName);
                throw new ServerArchipelException(errMsg, errMsg);
            default:
                // Clears the code left by running the package file, so a package that the database
                // reports as present and valid counts as success.
                setErrorCode(NO_ERRORS);
        }
    }

    /**
     * Both lists are filled before the helper looks for gaps; customer scripts are checked first,
     * and if that check throws, the update-script check is skipped.
     */
    private void checkMissingScripts(List<File> scriptsToRun, List<File> specialScriptsToRun) throws ServerArchipelException, IOException {
        boolean updateDB = updateType != NO_DB_UPDATE;
        // Old scripts are moved out of the folder only when an update is planned.
        scriptsToRun.addAll(getUpdateScriptsToRun(updateDB, !SPECIAL_SCRIPTS));
        specialScriptsToRun.addAll(getCustomerSpecialScriptsToRun(updateDB));
        try {
            dbToolSQLHelper.hasMissingScripts(firstScriptList, lastScriptList, specialScriptsToRun,
                    serverVersion.getVersionForDBScripts(), 5);
            dbToolSQLHelper.hasMissingScripts(firstScriptList, lastScriptList, scriptsToRun,
                    serverVersion.getVersionForDBScripts(), 4);
        } catch (DBToolException ex) {
            // Missing scripts only block a planned update; with NO_DB_UPDATE the DBToolException
            // is swallowed.
            if (updateDB) {
                areMissingScripts = true;
            }
        }
    }

    /**
     * Builds the run order: update scripts, PL/SQL object scripts, System_Settings, conversion
     * scripts when the set is complete, and customer special scripts last.
     */
    private void updateDB(List<File> updateScriptsToRun, List<File> specialScriptsToRun) throws Exception {
        // The tablespace check applies only in procedure mode; the mode name is compared ignoring
        // case.
        if (serverMgr.getDBUpdateType().compareToIgnoreCase("procedure") == 0) {
            tablespaceCheck();
        }
        List<File> scriptsToRun = new ArrayList<>();
        scriptsToRun.addAll(updateScriptsToRun);
        scriptsToRun.addAll(getPlSqlScriptsToRun());
        scriptsToRun.addAll(getOtherScriptsToRun());
        // Checked only after the PL/SQL and System_Settings collectors, because they can also set
        // the flag.
        if (areMissingScripts) {
            throw new ServerArchipelException("", res.getString("msgMissingUpdateScripts"));
        }
        List<File> conversionScripts = new ArrayList<>();
        conversionScripts.addAll(updateTool.getConversionScriptsToRun());
        if (!conversionScripts.isEmpty()) {
            // Fewer than three conversion scripts counts as an incomplete set and none of them
            // run; e.g. two found means both are dropped with a warning, logged for automatic
            // updates and shown in a dialog otherwise.
            if (conversionScripts.size() < 3) {
                if (updateType == AUTO_DB_UPDATE) {
                    ExceptionHandlerServer.addToLogOnly("WARNING! Conversion scripts not run. Not all scripts provided.");
                } else {
                    JOptionPane.showMessageDialog(parentFrame, "Conversion scripts not run. Not all scripts "
                            + "provided. See server log for details.", "Conversion warning", JOptionPane.ERROR_MESSAGE);
                    log.warn("Conversion scripts not run. Not all scripts provided. See server log for details.");
                }
                conversionScripts.clear();
            } else {
                scriptsToRun.addAll(conversionScripts);
            }
        }
        scriptsToRun.addAll(specialScriptsToRun);
        // A code left over from an earlier step stops the update before any script is registered
        // or run.
        if (thisErrorCode != NO_ERRORS) {
            throw new DBToolException("", "");
        }
        // Copies the tool's state into the shared fields; when no script runs, the final check
        // below reads these values.
        setValues(updateTool);
        if (!updateScriptsToRun.isEmpty()) {
            // Scripts are registered with the tool and their content saved before execution; a
            // failure to save one file is logged and the others still go ahead.
            updateTool.insertUpdateScriptsToBeRun(updateScriptsToRun);
            updateScriptsToRun.forEach(s -> {
                try {
                    dbToolSQLHelper.saveScriptContent(s);
                } catch (ServerArchipelException ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                }
            });
        }
        if (!specialScriptsToRun.isEmpty()) {
            updateTool.insertUpdateScriptsToBeRun(specialScriptsToRun);
            specialScriptsToRun.forEach(s -> {
                try {
                    dbToolSQLHelper.saveScriptContent(s);
                } catch (ServerArchipelException ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                }
            });
        }
        // With nothing to run, the update goes straight to the version stamp below.
        if (!scriptsToRun.isEmpty()) {
            if (serverMgr.getDBUpdateType().compareToIgnoreCase("procedure") == 0) {
                // Missing rights end the update quietly: no exception and no version change,
                // though the caller still runs callPackAfterUpdate.
                if (!hasUserRightsForPackScript()) {
                    return;
                }
            }
            // Declining the confirmation also returns without changing the database version.
            if (startRunningScripts(scriptsToRun) != JOptionPane.YES_OPTION) {
                return;
            }
        }
        // Only an error-free run re-reads the versions and writes the server's version into the
        // database; otherwise DBToolException is thrown.
        if (thisErrorCode == NO_ERRORS) {
            serverMgr.retrieveVersions();
            dbVersion = serverVersionCheckMgr.getDbVersion();
            updateDBVersion();
        } else {
            throw new DBToolException("", "");
        }
    }

    /**
     * Only manual updates ask; the dialog offers OK and Cancel, and JOptionPane.OK_OPTION equals
     * YES_OPTION, so OK runs the scripts with a progress bar. Automatic updates run headless and
     * return YES_OPTION.
     */
    private int startRunningScripts(List<File> scriptsToRun) throws DBToolException {
        int ret = JOptionPane.YES_OPTION;
        if (updateType == MANUAL_DB_UPDATE) {
            ExceptionHandlerServer.addToLog("Files needed to run on DB are:");
            scriptsToRun.stream().forEach(f -> ExceptionHandlerServer.addToLog(f.getName()));
            ret = JOptionPane.showConfirmDialog(parentFrame, res.getString("msgRunAllScriptsAutomatically"),
                    res.getString("msgWarning"), JOptionPane.OK_CANCEL_OPTION);
            if (ret == JOptionPane.YES_OPTION) {
                runUpdateScriptsWithPopup(parentFrame, scriptsToRun);
            }
        }
        if (updateType == AUTO_DB_UPDATE) {
            runUpdateScriptsHeadless(scriptsToRun);
        }
        return ret;
    }

    /**
     * Overwrites the major, minor, micro and patch numbers of dbVersion with the server's and
     * stores them through the helper.
     */
    private void updateDBVersion() throws SQLException, ServerArchipelException {
        dbVersion.setMajor(serverVersion.getMajor());
        dbVersion.setMinor(serverVersion.getMinor());
        dbVersion.setMicro(serverVersion.getMicro());
        dbVersion.setPatchNo(serverVersion.getPatchNo());
        dbToolSQLHelper.updateDatabaseVersion(dbVersion);
    }

    /**
     * The post-run steps happen only after an error-free script run: compiling invalid objects,
     * public synonyms, select grants on tables and views, and grants to sorting users for dbUser.
     */
    private void runUpdateScriptsHeadless(List<File> scriptsToRun) throws DBToolException {
        runScripts(scriptsToRun, null);
        if (thisErrorCode == NO_ERRORS) {
            int retCompileInvalidObjects = 0;
            try {
                retCompileInvalidObjects = compileInvalidObjectsWrapper();
                createPublicSynonyms();
                grantToAbssoluteSelectTables();
                grantToAbssoluteSelectViews();
                grantToSortingUsers(dbUser);
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "ERROR in granting rights or compile invalid objects!");
            }
            // A non-zero compile result becomes the error code of a DBToolException, which
            // handleDBToolException maps to a message.
            if (retCompileInvalidObjects != NO_ERRORS) {
                DBToolException ex = new DBToolException(res.getString("msgPlObjCompileError"), "", retCompileInvalidObjects);
                handleDBToolException(ex);
            }
        }
    }

    private void runUpdateScriptsWithPopup(JFrame parentFrame, List<File> scriptsToRun) throws DBToolException {
        JABSProgressBar progressBar = new JABSProgressBar(parentFrame);
        progressBar.setModal(true);
        progressBar.setSize(new Dimension(300, 50));
        progressBar.validate();
        progressBar.setTitle("Run script...");
        // The unit count is the script count plus four; each post-run step below increments the
        // bar once.
        progressBar.setNoOfUnitsBar(scriptsToRun.size() + 4);
        runScripts(scriptsToRun, progressBar);
        if (thisErrorCode == NO_ERRORS) {
            int retCompileInvalidObjects = 0;
            try {
                progressBar.setTitle("Compile invalid objects");
                retCompileInvalidObjects = compileInvalidObjectsWrapper();
                progressBar.increment();
                progressBar.repaint();
                progressBar.setTitle("Create public synonyms");
                createPublicSynonyms();
                progressBar.increment();
                progressBar.repaint();
                progressBar.setTitle("Grant select tables");
                grantToAbssoluteSelectTables();
                progressBar.increment();
                progressBar.repaint();
                progressBar.setTitle("Grant select to views");
                grantToAbssoluteSelectViews();
                progressBar.increment();
                progressBar.repaint();
                progressBar.setTitle("Grant to sorting users");
                grantToSortingUsers(dbUser);
                progressBar.increment();
                progressBar.repaint();
            } catch (Exception ex) {
                // Unlike the headless path, an exception here is shown in a dialog.
                ExceptionHandlerServer.handleWithDialog(ex, "");
            }
            if (retCompileInvalidObjects != NO_ERRORS) {
                // The bar is closed before the handler, which may show a dialog or throw; the
                // dispose at the end is reached only if it does not throw.
                progressBar.setVisible(false);
                progressBar.dispose();
                DBToolException ex = new DBToolException(res.getString("msgPlObjCompileError"), "", retCompileInvalidObjects);
                handleDBToolException(ex);
            }
        }
        progressBar.setVisible(false);
        progressBar.dispose();
    }

    /**
     * Code 10 swaps in a message pointing to the server log, 20 is replaced by a thrown exception,
     * 30 logs the original message, and other codes are reported unchanged. Apart from 20 nothing
     * is thrown and thisErrorCode stays as it was, so the version stamp in updateDB still happens.
     */
    private void handleDBToolException(DBToolException ex) throws DBToolException {
        int retCode = ex.getErrorCode();
        switch (retCode) {
            case 10:
                ex.setOriginalMessage(res.getString("msgPlObjCompileError") + " " + res.getString("msgSee_ServerLog"));
                break;
            case 20:
                throw new DBToolException(res.getString("msgErrorPackUtilitiesInvalid"), "");
            case 30:
                ExceptionHandlerServer.addToLog(ex.getOriginalMessage());
                break;
            default:
                break;
        }
        // Automatic updates report to the log only; manual ones show a dialog.
        if (updateType == AUTO_DB_UPDATE) {
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
        } else {
            ExceptionHandlerServer.handleWithDialog(ex, ex.getMessage());
        }
    }

    private void runScripts(final List<File> scriptsToRun, JABSProgressBar progressBar) {
        // Marks the shared code as in progress, runs the scripts through updateTool, then copies
        // the tool's state and lets DBToolUtils.handleScriptError act on it.
        setErrorCode(SCRIPT_IN_PROGRESS);
        try {
            updateTool.executeScripts(scriptsToRun, progressBar, false);
            setValues(updateTool);
            DBToolUtils.handleScriptError(null, thisErrorCode, thisScriptName, thisLogName);
        } catch (Exception e) {
            // The log line is built before setValues, so it shows the values from before the copy,
            // for example errorCode -999999 from SCRIPT_IN_PROGRESS when executeScripts itself
            // threw.
            ExceptionHandlerServer.writeExceptionToLog(e, "An exception has occurred while trying to execute scripts - "
                    + "errorCode: " + thisErrorCode + " scriptName: " + thisScriptName + " " + "logName: " + thisLogName
                    + " message: " + e.getMessage());
            setValues(updateTool);
            // This time the exception is passed along, so handleScriptError sees both the failure
            // and the tool's codes.
            DBToolUtils.handleScriptError(e, thisErrorCode, thisScriptName, thisLogName);
        }
    }

    private List<File> getCustomerSpecialScriptsToRun(boolean updateDB) throws IOException, ServerArchipelException {
        // Same selection as for plain update scripts, using the customer pattern.
        ArrayList<File> customerScriptsToRun = getUpdateScriptsToRun(updateDB, SPECIAL_SCRIPTS);
        String customerObjectsFileName = "CustomerObjectsFor" + databaseCode + "." + revisionNumber + ".sql";
        // The CustomerObjectsFor file for this database code and revision is matched by exact name
        // and appended after the sorted special scripts, so it runs last among them.
        try (Stream<Path> matches = Files.find(dirSqlScripts.toPath(), 1,
                (path, attr) -> path.getFileName().toString().equals(customerObjectsFileName))) {
            Path custObjectsFile = matches.findFirst().orElse(null);
            if (custObjectsFile != null) {
                customerScriptsToRun.add(custObjectsFile.toFile());
            }
        }
        return customerScriptsToRun;
    }

    /**
     * Each of the five object kinds expects a file named <kind>_<version>.<revision>.sql; a kind
     * the database already records as run is skipped, and one not run and not on disk sets
     * areMissingScripts.
     */
    private List<File> getPlSqlScriptsToRun() throws ServerArchipelException, IOException {
        List<File> scripts = new ArrayList<>();
        String[] templatePlSqlScripts = new String[]{"Plsql_functions", "Plsql_packages", "Plsql_procedures", "Plsql_views", "Plsql_triggers"};
        String version = serverVersion.toString(false, false);
        for (int i = 0; i < templatePlSqlScripts.length; i++) {
            String plSqlObjectName = templatePlSqlScripts[i] + "_" + version + "." + revisionNumber + ".sql";
            try (Stream<Path> sqlFilePaths = Files.find(dirSqlScripts.toPath(), 1,
                    (path, attr) -> path.getFileName().toString().matches(plSqlObjectName))) {
                List<File> filesFound = sqlFilePaths.map(Path::toFile).collect(Collectors.toList());
                if (!isScriptRunIntoDatabase(plSqlObjectName)) {
                    if (filesFound.isEmpty()) {
                        // Logged with level 2; the private updateDB then aborts on the flag.
                        ExceptionHandlerServer.addToLog(plSqlObjectName + " is missing.", 2);
                        areMissingScripts = true;
                    } else {
                        scripts.addAll(filesFound);
                    }
                }
            }
        }
        // The second pass moves files aside: any file starting with a kind's name that is at or
        // below <kind>_<version> ignoring case, or that the database records as run. A current
        // file such as <kind>_<version>.<revision>.sql extends that prefix, compares greater and
        // is moved only once it has been run.
        List<File> oldScripts = new ArrayList<>();
        for (int i = 0; i < templatePlSqlScripts.length; i++) {
            String currentTemplate = templatePlSqlScripts[i];
            try (Stream<Path> sqlFilePaths = Files.find(dirSqlScripts.toPath(), 1,
                    (path, attr) -> path.getFileName().toString().startsWith(currentTemplate))) {
                oldScripts.addAll(sqlFilePaths.filter(path -> {
                    try {
                        return ((path.getFileName().toString().compareToIgnoreCase(currentTemplate + "_" + version) <= 0)
                                || this.isScriptRunIntoDatabase(path.getFileName().toString()));
                    } catch (ServerArchipelException e) {
                        // A lookup failure keeps the file in place.
                        return false;
                    }
                }).map(Path::toFile).collect(Collectors.toList()));
            }
        }
        try {
            // A failed move is only logged and the update continues.
            DBToolUtils.moveOldScripts(oldScripts);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLog(ex.getMessage());
        }
        return scripts;
    }

    /**
     * Only System_Settings.<revision>.sql is expected; unlike the PL/SQL scripts, a file that is
     * present is queued even when the database records it as run, and only a missing file that was
     * never run sets areMissingScripts.
     */
    private ArrayList<File> getOtherScriptsToRun() throws ServerArchipelException, IOException {
        String[] template = new String[]{"System_Settings"};
        ArrayList<File> scripts = new ArrayList<>();
        for (int i = 0; i < template.length; i++) {
            String scriptName = template[i] + "." + revisionNumber + ".sql";
            try (Stream<Path> sqlFilePaths = Files.find(dirSqlScripts.toPath(), 1,
                    (path, attr) -> path.getFileName().toString().matches(scriptName))) {
                List<File> filesFound = sqlFilePaths.map(Path::toFile).collect(Collectors.toList());
                if (filesFound.isEmpty() && !isScriptRunIntoDatabase(scriptName)) {
                    ExceptionHandlerServer.addToLog(scriptName + " is missing.", 2);
                    areMissingScripts = true;
                } else {
                    scripts.addAll(filesFound);
                }
            }
        }
        return scripts;
    }
    
    public abstract void setDatabaseParameters(String dbSID, String dbUser, String dbPassword, PropertiesChecked properties) throws ServerArchipelException, NamingException;
    
    /**
     * A non-zero return is treated as an error code by handleDBToolException, where 10, 20 and 30
     * each have their own handling.
     */
    public abstract int compileInvalidObjectsWrapper() throws ServerArchipelException;

    public abstract ArrayList<String> initDatabases() throws ServerArchipelException;

    public abstract String getHostName();

    public abstract boolean connectToDatabase(String databaseName, String userName, String password, boolean connectAsSysDba) throws ServerArchipelException;

    public abstract ArrayList<String> getDatabaseUsers(String databaseName, boolean connectAsSysDba, String dbaUserName) throws ServerArchipelException;

    public abstract ArrayList<String> createUserInDatabase(String databaseName, String userName, String password, boolean applicationUser) throws Exception;

    public abstract String getDataTS(String databaseName, String defaultTS) throws ServerArchipelException;

    public abstract ArrayList<String> createSortingUserInDatabase(String databaseName, String ownerUser, String sortingUser, String sortingPasword) throws Exception;

    public abstract ArrayList<String> dropUserFromDatabase(String databaseName, String userName, boolean cascade, boolean killSession) throws Exception;

    public abstract void rebuildIndexes(String databaseName, String userName) throws ServerArchipelException;

    public abstract void analyseSchema(String databaseName, String userName) throws ServerArchipelException;

    public abstract String getUserDatabaseVersion(String databaseName, String userName) throws Exception;

    public abstract String getUserCustomerCode(String databaseName, String userName) throws Exception;

    public abstract String getDatabaseHomeDir();

    public abstract void actionsAfterImport(String databaseName, String userName) throws Exception;

    public abstract ArrayList<String> getAllTableNames(String databaseName, String userName) throws Exception;

    public abstract ArrayList<String> getAllI_TableNames(String databaseName, String userName) throws Exception;

    protected abstract void createPublicSynonyms() throws ServerArchipelException;

    protected abstract void grantToAbssoluteSelectViews() throws ServerArchipelException;

    protected abstract void grantToAbssoluteSelectTables() throws ServerArchipelException;

    public abstract void grantToSortingUsers(String userName) throws Exception;

    public abstract String retrieveBackupLocation(String databaseName, String directoryName) throws ServerArchipelException;

    public abstract void updateBackupLocation(String databaseName, String directoryName, String directoryPath) throws ServerArchipelException;

    public abstract boolean retreiveBeckupDirectoryAccessForNormalConnection(String databaseName, String directoryName, boolean forImport) throws ServerArchipelException;

    public abstract ArrayList<String> retreiveBackupFileNamesFromBackupLocation(String databaseName, String directoryName, String fileExtension) throws ServerArchipelException;

    public abstract boolean retrieveBackupPermission(String databaseName, String userName, String directoryName, int checkPrivOption) throws ServerArchipelException;

    public abstract void grantOrRevokeBackupPermission(boolean grant, String databaseName, String userName, String directoryName) throws ServerArchipelException;

    public abstract String retrieveDatabaseSCN(String databaseName) throws ServerArchipelException;

    public abstract String retrieveDBVersion(String dbSID) throws ServerArchipelException;

    public abstract String retrieveDBHost(String dbSID) throws ServerArchipelException;

    public abstract void startDataPumpExport(String dbSID, String userName, String password, String selectedFileName, boolean dataPump_makeConsistentExport) throws ServerArchipelException;

    public abstract void startDataPumpImport(String dbSID, String userName, String password, String selectedFileName, String selectedFromUser) throws ServerArchipelException;

    /**
     * updateDB calls this first, before any package or script work.
     */
    public abstract String getSqlPlusPath() throws ServerArchipelException;

    /**
     * Scripts whose names fail to parse become null and are skipped; the rest are chosen per
     * version against firstScriptList, and the others are moved aside only when moveOldScripts is
     * true.
     */
    private ArrayList<File> getUpdateScriptsToRun(boolean moveOldScripts, boolean specialScripts) throws ServerArchipelException, IOException {
        ArrayList<File> scripts = new ArrayList<>();
        ArrayList<File> oldScripts = new ArrayList<>();
        List<DTOSqlScript> allScripts = new ArrayList<>();
        try (Stream<Path> sqlFilePaths = Files.find(dirSqlScripts.toPath(), 1,
                (path, attr) -> path.getFileName().toString().matches(specialScripts ? SPECIALSCRIPT_PATTERN : SCRIPT_PATTERN))) {
            allScripts = sqlFilePaths
                    .map(p -> {
                        try {
                            return new DTOSqlScript(p);
                        } catch (ServerArchipelException e) {
                            return null;
                        }
                    })
                    .collect(Collectors.toList());
        }
        if (allScripts.isEmpty()) {
            return scripts;
        } else {
            for (Iterator<DTOSqlScript> it = allScripts.iterator(); it.hasNext();) {
                DTOSqlScript currentScript = it.next();
                if (currentScript == null) {
                    continue;
                }
                // A script whose version is above the server's DB-script version is queued without
                // comparing numbers.
                if (0 > serverVersion.getVersionForDBScripts().compareTo(currentScript.getScriptVersion())) {
                    scripts.add(currentScript.getScriptFilePath().toFile());
                } else {
                    // This index assumes fillFirstScriptsList already holds an entry for every
                    // script version at or below the server's DB-script version. A script version
                    // found on disk but absent from lastScriptList leaves firstScriptList without
                    // that key, and such a script is skipped, as it is when the lists are built.
                    String[] firstScripts = firstScriptList.get(currentScript.getScriptVersion());
                    if (firstScripts == null) {
                        continue;
                    }
                    // Slot 1 is used for customer scripts and slot 0 for update scripts.
                    DTOSqlScript startScriptByVersion = new DTOSqlScript(firstScripts[specialScripts ? 1 : 0]);
                    // Queued when its number is above the recorded one, but an update script
                    // numbered 999 also needs the database version to be below the script's
                    // version. E.g. if the recorded name gives 4, script 5 is queued while 3 and 4
                    // go to the old list.
                    if ((0 <= currentScript.getScriptVersion().compareTo(firstScriptList.firstKey()))
                            && ((currentScript.getScriptNumber() > startScriptByVersion.getScriptNumber())
                            && (specialScripts || currentScript.getScriptNumber() != 999 || 0 > dbVersion.getVersionForDBScripts().compareTo(currentScript.getScriptVersion())))) {
                        scripts.add(currentScript.getScriptFilePath().toFile());
                    } else {
                        oldScripts.add(currentScript.getScriptFilePath().toFile());
                    }
                }
            }
        }
        if (moveOldScripts) {
            try {
                DBToolUtils.moveOldScripts(oldScripts);
            } catch (ServerArchipelException ex) {
                ExceptionHandlerServer.addToLog(ex.getMessage());
            }
        }
        // Sorted with FileComparator into a new ArrayList, so the order of the folder scan does
        // not decide the run order.
        return scripts.stream().sorted(new FileComparator()).collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
    }

    private int isPackageRunIntoDB(String scriptName, boolean isMandatory) throws ServerArchipelException {
        return dbToolSQLHelper.isPackageRunIntoDB(scriptName, isMandatory);
    }

    private String callPackStartUp() throws SQLException {
        return dbToolSQLHelper.callPackStartUp();
    }

    /**
     * Returns slot 0 of the highest version key; TreeMap.lastKey throws NoSuchElementException
     * when the list is empty.
     */
    public String getlastScriptOfCurrentVersion() {
        return lastScriptList.get(lastScriptList.lastKey())[0];
    }

    public boolean doCheck(CallbackObject progress, long[] checkIds, boolean isCorrectionRun) throws Exception {
        return dbToolSQLHelper.doCheck(progress, checkIds, isCorrectionRun);
    }

    private boolean hasUserRightsForPackScript() throws ServerArchipelException {
        return dbToolSQLHelper.hasUserRightsForPackScript(parentFrame);
    }

    private void tablespaceCheck() throws ServerArchipelException {
        dbToolSQLHelper.tablespaceCheck(res, parentFrame);
    }

    public ArrayList<String> getDatabaseSettingsLocaleAndTimezone() throws ServerArchipelException {
        return dbToolSQLHelper.getDatabaseSettingsLocaleAndTimezone();
    }

    public void storeDatabaseSettingsLocaleAndTimezone(String dbLocale, String dbTimeZone) throws ServerArchipelException {
        dbToolSQLHelper.storeDatabaseSettingsLocaleAndTimezone(dbLocale, dbTimeZone);
    }

    /**
     * The PL/SQL and System_Settings collectors use this to skip or require their scripts.
     */
    public boolean isScriptRunIntoDatabase(String scriptName) throws ServerArchipelException {
        return dbToolSQLHelper.isScriptRunIntoDatabase(scriptName);
    }

    public int afterScriptExecutionAction(File script, String dbUser) throws ServerArchipelException {
        return dbToolSQLHelper.afterScriptExecutionAction(script, dbUser);
    }

    public void checkSperrorlogTable() throws ServerArchipelException {
        dbToolSQLHelper.checkSperrorlogTable();
    }

    /**
     * Codes 30, 40, 50 and 60 name the failing PACK_AFTER_UPDATE step and are thrown to updateDB,
     * whose finally block still turns audit triggers back on; any other code counts as success. An
     * SQLException goes to ExceptionHandlerServer.handle and is not rethrown.
     */
    private void callPackAfterUpdate() throws ServerArchipelException {
        try {
            int afterUpdateErrcode = dbToolSQLHelper.callPackAfterUpdate();
            switch (afterUpdateErrcode) {
                case 30:
                    throw new ServerArchipelException("Error executing PACK_AFTER_UPDATE.IMPORTFIXEDINFO. Check abslog for details.");
                case 40:
                    throw new ServerArchipelException("Error executing PACK_AFTER_UPDATE.fill_date_yearweek. Check abslog for details.");
                case 50:
                    throw new ServerArchipelException("Error executing PACK_AFTER_UPDATE.c_error_erp_transaction_log. Check abslog for details.");
                case 60:
                    throw new ServerArchipelException("Error executing PACK_AFTER_UPDATE.c_error_audit_check. Check abslog for details.");
                default:
                    ExceptionHandlerServer.addToLogOnly("PACK_AFTER_UPDATE run successfully!");
            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        }
    }

    public static void handleError(Exception exc) {
        DBToolUtils.handle(exc);
    }

    public String getDatabaseCode() {
        return databaseCode;
    }

    public List<String> getDbConsistencyCheckLog(long checkId) throws ServerArchipelException {
        return dbToolSQLHelper.getDbConsistencyCheckLog(checkId);
    }
}
