/*
 * Manages the databases listed in the tnsnames.ora file under the configured OracleHome. It parses
 * that file into DatabaseObject entries and opens JDBC connections to them. It then does
 * administrative work on them: creating and dropping schema users, granting backup rights,
 * rebuilding indexes, gathering statistics and starting Data Pump export and import jobs.
 * setDatabaseParameters builds the entry list and picks the configured host. connectToDatabase
 * stores a connection on an entry, and the other per-database methods find that entry again by
 * name and reuse the stored connection. Many methods report SQL errors through
 * ExceptionHandlerServer and return null, false or a default instead of throwing.
 */
package obvatia.dal.session;

import obvatia.bl.Main;
import obvatia.bl.database.IDBTool;
import obvatia.bl.session.UpdateDBTool;
import obvatia.dal.DbUtils;
import obvatia.exceptions.DbLoginException;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.FileEncodingWriter;
import obvatia.util.PropertiesChecked;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.naming.NamingException;
import javax.swing.JFrame;

import oracle.jdbc.OracleDatabaseMetaData;
import oracle.jdbc.pool.OracleDataSource;

/**
 * Builds on DBTool and uses members that are not declared here, such as dbUser, dbPassword,
 * dirSqlScripts, serverMgr, updateTool, dbToolSQLHelper, res, parentFrame, thisObj, lastScriptList
 * and handleError. The parsed entries in dbObjs are the shared state that almost every method
 * reads through findDatabaseObject.
 */
public class DBToolOracle extends DBTool implements IDBTool {

    /**
     * Network protocol used in connecting to the database.
     */
    private String dbNetworkProtocol;
    /**
     * Oracle directory.
     */
    private String oracleHomeDir;
    /**
     * Name of the database host.
     */
    private String dbHostName;
    /**
     * SID of Database.
     */
    private String dbSID;
    /**
     * Path of SQLPlus
     */
    private String sqlPlusPath;

    /**
     * Objects defined in tnsnames.ora file.
     */
    private ArrayList<DatabaseObject> dbObjs = new ArrayList<DatabaseObject>();
    /**
     * Supplies the data tablespace and index tablespace names used in CREATE USER, in index
     * rebuilds and in the sysdba user query; it is fetched once in the constructor.
     */
    private DatabaseSettingsCache databaseSettingsCache;

    /**
     * The settings cache is fetched before setDatabaseParameters runs, so it is in place for any
     * later call; the parent frame goes to the base class and is later used as the owner of the
     * tablespace chooser in getDataTS.
     */
    public DBToolOracle(String dbSID, String dbUser, String dbPassword, PropertiesChecked prop, JFrame parentFrame) throws ServerArchipelException, NamingException {
        super(parentFrame);
        this.databaseSettingsCache = Main.getBean(DatabaseSettingsCache.class);
        setDatabaseParameters(dbSID, dbUser, dbPassword, prop);
    }

    @Override
    public void setDatabaseParameters(String dbSID, String dbUser, String dbPassword, PropertiesChecked prop) throws ServerArchipelException, NamingException {
        // The three values are trimmed and stored; a null argument throws NullPointerException
        // here, before any property is read.
        this.dbSID = dbSID.trim();
        this.dbUser = dbUser.trim();
        this.dbPassword = dbPassword.trim();

        // The protocol read here is handed to OracleDataSource.setNetworkProtocol on every
        // connection made by retrieveConnection.
        dbNetworkProtocol = prop.getProperty("DBNetworkProtocol", true);
        // OracleHome is read with the second argument true only when a read with false gives a
        // non-null value; otherwise the field stays null, tnsnames.ora is not parsed and any entry
        // list from an earlier call is left as it was.
        oracleHomeDir = prop.getProperty("OracleHome", false) == null ? null : prop.getProperty("OracleHome", true);
        if (oracleHomeDir != null) {
            // Parsing replaces the entry list, so connections and user lists stored on entries
            // from an earlier parse are dropped with it.
            initDatabaseObjects();
        }
        // Must come after the parse, because it searches dbObjs for an alias equal to the
        // configured SID.
        setHostName();
        // UpdateDBTool receives the dbUser and dbPassword arguments as they were passed to this
        // method, not the trimmed copies stored in the fields above.
        updateTool = new UpdateDBTool(dbUser, dbPassword, dirSqlScripts, serverMgr.getDBUpdateType());
    }

    @Override
    public String getDatabaseHomeDir() {
        return oracleHomeDir;
    }

    @Override
    public int compileInvalidObjectsWrapper() throws ServerArchipelException {
        // Returns the helper's result code unchanged; this class adds no check or translation of
        // it.
        int errCode = compileInvalidObjects();
        return errCode;
    }

    private int compileInvalidObjects() throws ServerArchipelException {
        return dbToolSQLHelper.compileInvalidObjects();
    }

    /**
     * This override and the next two forward straight to dbToolSQLHelper and add no steps of their
     * own.
     */
    @Override
    protected void grantToAbssoluteSelectViews() throws ServerArchipelException {
        dbToolSQLHelper.grantToAbssoluteSelectViews();

    }

    @Override
    protected void grantToAbssoluteSelectTables() throws ServerArchipelException {
        dbToolSQLHelper.grantToAbssoluteSelectTables();

    }

    @Override
    protected void createPublicSynonyms() throws ServerArchipelException {
        dbToolSQLHelper.createPublicSynonyms();
    }

    /**
     * Initializes the database object array from the tnsnames.ora file.
     *
     * @throws ServerArchipelException the ArchMan server exception
     */
    private void initDatabaseObjects() throws ServerArchipelException {
        // The old list is emptied before a new one is assigned, so any caller still holding the
        // previous list sees it become empty.
        dbObjs.clear();
        File f = null;
        FileReader fre = null;
        BufferedReader bufIne = null;
        dbObjs = new ArrayList<DatabaseObject>();
        // obj is the entry currently being filled. It joins dbObjs when an alias line is read, and
        // the HOST, PORT, SID and SERVICE_NAME lines that follow write into that same instance.
        DatabaseObject obj = new DatabaseObject("");
        try {
            // The path is OracleHome/network/admin/tnsnames.ora, built with the platform
            // separator; a missing or unreadable file raises an IOException, which is wrapped
            // further down.
            f = new File(oracleHomeDir + File.separatorChar + "network" + File.separatorChar + "admin" + File.separatorChar + "tnsnames.ora");
            fre = new FileReader(f);
            bufIne = new BufferedReader(fre);
            String line = null;
            String url = "";
            while ((line = bufIne.readLine()) != null) {
                line = line.trim();
                String text = "";
                // A blank line closes the current entry once it has an alias: the parenthesised
                // text gathered so far becomes its URL and a fresh object takes over. An entry's
                // URL is therefore stored only when a blank line follows it.
                if (line.isEmpty() && !obj.getAlias().isEmpty()) {
                    obj.setUrl(url);
                    url = "";
                    obj = new DatabaseObject("");
                }

                // initialize the name of the database
                if (!line.startsWith("#") && !line.isEmpty()) {
                    if (line.startsWith("(") || line.startsWith(")")) {
                        url = url.concat(line.replace(" ", ""));
                    } else {
                        int index = line.indexOf('=');
                        if (index > 0) {
                            text = line.substring(0, index).trim();
                        }
                        if (!"".equals(text)) {
                            obj.setAlias(text);
                            dbObjs.add(obj);
                        }
                    }
                }
                // initialize host
                text = "";
                // The value starts one character after HOST and runs to the next ')', and the '='
                // is then stripped: '(HOST = dbhost)' slices to '= dbhost', which becomes
                // 'dbhost'. A HOST at position 0 is ignored because index must be above zero.
                // These checks run on address lines too.
                if (!line.startsWith("#") && line.toUpperCase().indexOf("HOST") >= 0) {
                    int index = line.toUpperCase().indexOf("HOST");
                    if (index > 0) {
                        int index2 = line.indexOf(')', index);
                        if (index2 > 0) {
                            text = line.substring(index + ("HOST").length() + 1, index2);
                        } else {
                            text = line.substring(index + ("HOST").length() + 1);
                        }
                        text = text.replace("=", "").trim();
                    }

                    if (!"".equals(text) && (obj != null)) {
                        obj.setHost(text);
                    }
                }
                // initialize port
                text = "";
                // Uses the same slicing as HOST but has no index > 0 guard: '(PORT = 1600)' yields
                // '1600'. The port stays as text and is parsed to an int only when a connection is
                // opened.
                if (!line.startsWith("#") && line.toUpperCase().indexOf("PORT") >= 0) {
                    int index = line.toUpperCase().indexOf("PORT");
                    int index2 = line.indexOf(')', index);
                    if (index2 > 0) {
                        text = line.substring(index + ("PORT").length() + 1, index2);
                    } else {
                        text = line.substring(index + ("PORT").length() + 1);
                    }
                    text = text.replace("=", "").trim();
                    if (!"".equals(text) && (obj != null)) {
                        obj.setPort(text);
                    }
                }
                // initialize SID
                text = "";
                // Matches SID in any case anywhere on a non-comment line and stores the slice that
                // follows it as the entry's SID.
                if (!line.startsWith("#") && line.toUpperCase().indexOf("SID") >= 0) {
                    int index = line.toUpperCase().indexOf("SID");
                    if (index > 0) {
                        int index2 = line.indexOf(')', index);
                        if (index2 > 0) {
                            text = line.substring(index + ("SID").length() + 1, index2);
                        } else {
                            text = line.substring(index + ("SID").length() + 1);
                        }
                        text = text.replace("=", "").trim();
                    }
                    if (!"".equals(text) && (obj != null)) {
                        obj.setSID(text);
                    }
                }
                // initialize SERVICE_NAME
                text = "";
                // A SERVICE_NAME value is also stored through setSID, so whichever of SID and
                // SERVICE_NAME comes later in an entry wins; that value is the database name used
                // for host/port connections.
                if (!line.startsWith("#") && line.toUpperCase().indexOf("SERVICE_NAME") >= 0) {
                    int index = line.toUpperCase().indexOf("SERVICE_NAME");
                    if (index > 0) {
                        int index2 = line.indexOf(')', index);
                        if (index2 > 0) {
                            text = line.substring(index + ("SERVICE_NAME").length() + 1, index2);
                        } else {
                            text = line.substring(index + ("SERVICE_NAME").length() + 1);
                        }
                        text = text.replace("=", "").trim();
                    }
                    if (!"".equals(text) && (obj != null)) {
                        obj.setSID(text);
                    }
                }

            }

            // If host is not found then remove object
            Iterator<DatabaseObject> it = dbObjs.iterator();
            // Entries whose host is still the empty string are removed, so an alias without a HOST
            // line never reaches initDatabases, setHostName or findDatabaseObject.
            while (it.hasNext()) {
                DatabaseObject o = it.next();
                if ("".equals(o.getHost())) {
                    it.remove();
                }
            }
        } catch (IOException ex) {
            // Only IOExceptions are wrapped; the cause is kept and its message becomes the
            // exception text.
            throw new ServerArchipelException(ex.getMessage(), "", ex);
        } finally {
            // Close failures are passed to the handler and not rethrown, so they cannot replace an
            // exception already thrown from the try block.
            try {
                if (bufIne != null) {
                    bufIne.close();
                }
                if (fre != null) {
                    fre.close();
                }
            } catch (IOException io) {
                ExceptionHandlerServer.handle(io, " ");
            }

        }
    }

    @Override
    public ArrayList<String> initDatabases() throws ServerArchipelException {
        ArrayList<String> dbNames = null;
        try {
            // Both guard failures are thrown inside the try and caught by the generic catch below,
            // so they reach the caller wrapped a second time with the same message.
            if (oracleHomeDir == null) {
                throw new ServerArchipelException("OracleHome must be defined in server.properties file!", "");
            }
            if (dbObjs.isEmpty()) {
                throw new ServerArchipelException("No database found!", "");
            }
            dbNames = new ArrayList<String>();
            Iterator<DatabaseObject> it = dbObjs.iterator();
            while (it.hasNext()) {
                DatabaseObject o = it.next();
                // Entries without a SID or SERVICE_NAME take their alias as SID. This changes the
                // shared entries, so later host/port connections use the alias as the database
                // name.
                if ("".equals(o.getSID())) {
                    o.setSID(o.getAlias());
                }
                dbNames.add(o.getAlias());
            }
            // Sorts case-insensitively by comparing lowercased names, so [beta, Alpha] becomes
            // [Alpha, beta].
            dbNames.sort((dbName1, dbName2) -> dbName1.toLowerCase().compareTo(dbName2.toLowerCase()));
            return dbNames;
        } catch (Exception ex) {
            throw new ServerArchipelException(ex.getMessage(), "", ex);
        }
    }

    /**
     * Takes the host of the first entry whose alias equals the configured SID, ignoring case; with
     * no match or no entries, dbHostName keeps its previous value, which is null until a match is
     * found.
     */
    private void setHostName() {
        if (dbObjs.size() < 1) {
            return;
        }
        Iterator<DatabaseObject> it = dbObjs.iterator();
        while (it.hasNext()) {
            DatabaseObject o = it.next();
            if (o.getAlias().equalsIgnoreCase(dbSID)) // Compare alias with the configured SID
            {
                dbHostName = o.getHost();
                break;
            }
        }
    }

    @Override
    public String getHostName() {
        return dbHostName;
    }

    /**
     * Returns false only when the name matches no entry. On success the connection is stored on
     * the entry, and the methods that take a database name work on that stored connection, so this
     * call must succeed for a name before they are used with it.
     */
    @Override
    public boolean connectToDatabase(String databaseName, String userName, String password, boolean connectAsSysDba)
            throws ServerArchipelException {
        DatabaseObject dbObj = null;
        Connection conn = null;
        boolean succeeded = false;
        // Find the database object.
        dbObj = findDatabaseObject(databaseName);
        if (dbObj == null) {
            return succeeded;
        }
        // Connect to database;
        try {
            conn = retrieveConnection(dbObj, userName, password, connectAsSysDba);
            // If we reach this line without throwing an exception then the
            // connection succeeded.
            dbObj.setConnection(conn);
            succeeded = true;
            return succeeded;
        } catch (DbLoginException ex) {
            // Login failures arrive from retrieveConnection as DbLoginException and pass through
            // unchanged, so callers keep the driver's error code.
            throw ex;
        } catch (Exception ex) {
            String url = (dbObj.getUrl().isEmpty()) ? userName + "/" + "****" + "@" + dbObj.getHost() + ":" + dbObj.getPort() + ":" + dbObj.getSID() : dbObj.getUrl();
            throw new ServerArchipelException("Fail to connect to " + databaseName + "!\nConnection string used:" + url, ex);
        }
    }

    /**
     * Returns null for an unknown name or when the query fails, with the failure reported through
     * the handler; whatever list is fetched is also cached on the entry.
     */
    @Override
    public ArrayList<String> getDatabaseUsers(String databaseName, boolean connectAsSysDba, String dbaUserName) throws ServerArchipelException {
        DatabaseObject dbObj = null;
        ArrayList<String> dbUsers = null;
        Connection conn = null;

        // Find the database object.
        dbObj = findDatabaseObject(databaseName);
        if (dbObj == null) {
            return dbUsers;
        }

        // Retrieve username from database and return the username list.
        conn = dbObj.getConnection();
        try {
            dbUsers = retrieveUsers(conn, connectAsSysDba, dbaUserName);
            dbObj.setUsers(dbUsers);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, "Fail to retrieve users from " + databaseName + ".");
        }
        return dbUsers;
    }

    @Override
    public ArrayList<String> createUserInDatabase(String databaseName,
            String userName, String password, boolean applicationUser) throws Exception {
        DatabaseObject dbObj = null;
        ArrayList<String> dbUsers = null;
        Connection conn = null;

        // Find the database object.
        dbObj = findDatabaseObject(databaseName);
        if (dbObj == null) {
            return dbUsers;
        }

        // Retrieve username from database and return the username list.
        conn = dbObj.getConnection();
        try {
            // Create roles and users
            createFixedRoles(conn);
            // applicationUser selects the three-argument createUser, with broad system grants and
            // quotas on both tablespaces; otherwise the reporting variant runs, which does not
            // drop an existing user first.
            if (applicationUser == true) {
                createUser(conn, userName, password);
            } else {
                createUser(conn, userName, password, true);
            }
            // Retrieve user list
            dbUsers = retrieveUsers(conn, true, "");
            grantOrRevokeBackupPermission(true, databaseName, userName, "ABSDUMPDIR");
            dbObj.setUsers(dbUsers);
        } catch (Exception ex) {
            throw ex;
        }
        return dbUsers;
    }

    /**
     * Convenience overload that never kills the user's sessions before dropping the user.
     */
    public ArrayList<String> dropUserFromDatabase(String databaseName, String userName, boolean cascade) throws Exception {
        return dropUserFromDatabase(databaseName, userName, cascade, false);
    }

    @Override
    public ArrayList<String> dropUserFromDatabase(String databaseName, String userName, boolean cascade, boolean killSession) throws Exception {
        DatabaseObject dbObj = null;
        ArrayList<String> dbUsers = null;
        Connection conn = null;

        // Find the database object.
        dbObj = findDatabaseObject(databaseName);
        if (dbObj == null) {
            return dbUsers;
        }

        // Retrieve username from database and return the username list.
        conn = dbObj.getConnection();
        // Sessions are killed before the drop; if killing fails, the exception propagates and the
        // drop is not attempted. After a successful drop the entry's user list is refreshed with
        // the sysdba query.
        if (killSession) {
            killSession(conn, userName);
        }
        try {
            dropUser(conn, userName, cascade);
            // Retrieve user list
            dbUsers = retrieveUsers(conn, true, "");
            dbObj.setUsers(dbUsers);
        } catch (Exception ex) {
            throw ex;
        }
        return dbUsers;
    }

    @Override
    public void rebuildIndexes(String databaseName, String userName) throws ServerArchipelException {
        DatabaseObject dbObj = null;
        Connection conn = null;

        // Find the database object.
        dbObj = findDatabaseObject(databaseName);
        if (dbObj == null) {
            return;
        }

        conn = dbObj.getConnection();
        PreparedStatement stmt = null, stmtRebuild = null;
        ResultSet rs = null;

        try {
            // Rebuild all indexes from user schema
            String indexName = "dummy";
            // Only NORMAL indexes owned by the user are selected; the owner is bound exactly as
            // given, so it must match the case stored in the dictionary.
            stmt = conn.prepareStatement("select index_name from all_indexes where index_type = 'NORMAL' and owner = ?");
            stmt.setString(1, userName);
            stmtRebuild = conn.prepareStatement("alter index " + sqlIdentifier(userName) + "." + sqlIdentifier(indexName) + " rebuild tablespace " + databaseSettingsCache.getTablespaceName());
            rs = stmt.executeQuery();

            // rebuild the indexes
            while (rs.next()) {
                indexName = rs.getString(1);
                // Each index is rebuilt into the tablespace from
                // databaseSettingsCache.getTablespaceName(), with owner and index name passed
                // through sqlIdentifier; for example APP and PK_ORDERS give alter index
                // APP.PK_ORDERS rebuild tablespace followed by that name.
                stmtRebuild.executeUpdate("alter index " + sqlIdentifier(userName) + "." + sqlIdentifier(indexName) + " rebuild tablespace " + databaseSettingsCache.getTablespaceName());
            }
            stmt.execute();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, " ");
        } finally {
            DbUtils.close(stmtRebuild);
            DbUtils.close(rs,stmt);
        }
    }

    @Override
    public void analyseSchema(String databaseName, String userName) throws ServerArchipelException {
        DatabaseObject dbObj = null;
        Connection conn = null;

        // Find the database object.
        dbObj = findDatabaseObject(databaseName);
        if (dbObj == null) {
            return;
        }

        conn = dbObj.getConnection();
        CallableStatement stmt = null;

        try {
            // Analyse schema for optimisation purposes
            stmt = conn.prepareCall("begin dbms_stats.gather_schema_stats(?, ?); end;");
            stmt.setString(1, userName);
            stmt.setBoolean(2, true);
            stmt.execute();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, " ");
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public String getUserDatabaseVersion(String databaseName,
            String userName) throws Exception {
        DatabaseObject dbObj = null;
        String version = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ResultSetMetaData rsmd = null;

        // Find the database object.
        dbObj = findDatabaseObject(databaseName);
        if (dbObj == null) {
            return null;
        }

        conn = dbObj.getConnection();
        try {
            // The table is read only for its metadata, so the version is available even when the
            // table has no rows.
            stmt = conn.prepareStatement("select * from " + sqlIdentifier(userName) + ".ABSSOLUTEDBVERSION");
            rs = stmt.executeQuery();

            // The version is encoded in the column names
            rsmd = rs.getMetaData();
            String column1 = rsmd.getColumnName(1);
            String column2 = rsmd.getColumnName(2);
            String column3 = rsmd.getColumnName(3);

            // The first two names are cut after their own first underscore, and the third at the
            // offset of the second column's underscore. Columns V_2, R_10 and P_3 give 2, 10 and
            // 3, so the result is 2103.
            version = column1.substring(column1.indexOf('_') + 1) + column2.substring(column2.indexOf('_') + 1) + column3.substring(column2.indexOf('_') + 1);

        } catch (Exception ex) {
            throw ex;
        } finally {
            DbUtils.close(rs,stmt);
        }

        return version;
    }

    @Override
    public String getUserCustomerCode(String databaseName,
            String userName) throws Exception {
        DatabaseObject dbObj = null;
        String result = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Find the database object.
        dbObj = findDatabaseObject(databaseName);
        if (dbObj == null) {
            return null;
        }

        conn = dbObj.getConnection();
        try {
            stmt = conn.prepareStatement("select code from " + sqlIdentifier(userName) + ".databasesettings");
            rs = stmt.executeQuery();
            rs.next();
            result = rs.getString(1);
        } catch (Exception ex) {
            throw ex;
        } finally {
            DbUtils.close(rs,stmt);
        }
        return result;
    }

    @Override
    public void actionsAfterImport(String databaseName,
            String userName) throws Exception {
        DatabaseObject dbObj = null;
        Connection conn = null;
        PreparedStatement stmt = null;

        // Find the database object.
        dbObj = findDatabaseObject(databaseName);
        if (dbObj == null) {
            return;
        }

        conn = dbObj.getConnection();
        try {
            stmt = conn.prepareStatement("delete from " + sqlIdentifier(userName) + ".peakusers" + " where trunc(logindate) = trunc(sysdate)");
            stmt.executeUpdate();
            conn.commit();
        } catch (Exception ex) {
            conn.rollback();
            throw ex;
        } finally {
            DbUtils.close(stmt);
        }
    }

    @Override
    public ArrayList<String> getAllTableNames(String databaseName,
            String userName) throws Exception {
        DatabaseObject dbObj = null;
        ArrayList<String> result = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Find the database object.
        dbObj = findDatabaseObject(databaseName);
        if (dbObj == null) {
            return result;
        }

        conn = dbObj.getConnection();
        try {
            stmt = conn.prepareStatement("select table_name from all_tables where owner = ?");
            stmt.setString(1, userName);
            rs = stmt.executeQuery();
            result = new ArrayList<String>(rs.getFetchSize());
            String s;
            while (rs.next()) {

                s = rs.getString(1);
                result.add(s);
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            DbUtils.close(rs,stmt);
        }

        return result;
    }

    @Override
    public ArrayList<String> getAllI_TableNames(String databaseName,
            String userName) throws Exception {
        DatabaseObject dbObj = null;
        ArrayList<String> result = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        // Find the database object.
        dbObj = findDatabaseObject(databaseName);
        if (dbObj == null) {
            return result;
        }

        conn = dbObj.getConnection();
        try {
            // In LIKE the underscore is a one-character wildcard, so the SQL only narrows the rows
            // to names beginning with I. The startsWith check below enforces a literal I_ prefix:
            // ITEMS passes the query but is dropped, while I_ITEMS is kept.
            stmt = conn.prepareStatement("select table_name from all_tables where table_name like 'I%' and owner = ?");
            stmt.setString(1, userName);
            rs = stmt.executeQuery();
            result = new ArrayList<String>(rs.getFetchSize());

            String s;

            while (rs.next()) {
                s = rs.getString(1);
                if (s.startsWith("I_")) {
                    result.add(s);
                }
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            DbUtils.close(rs,stmt);
        }
        return result;
    }

    @Override
    public ArrayList<String> createSortingUserInDatabase(String databaseName,
            String ownerUser, String sortingUser, String sortingPasword) throws Exception {
        DatabaseObject dbObj = null;
        ArrayList<String> dbUsers = null;
        Connection conn = null;

        // Find the database object.
        dbObj = findDatabaseObject(databaseName);
        if (dbObj == null) {
            return dbUsers;
        }

        conn = dbObj.getConnection();
        try {
            // Create user for sorting processes
            createUser(conn, sortingUser, sortingPasword, false);
            // The owner name is upper-cased before it is passed on, since dictionary names for
            // unquoted identifiers are stored in upper case.
            grantToSortingUser(conn, ownerUser.toUpperCase(), sortingUser);
            // Retrieve user list
            dbUsers = retrieveUsers(conn, true, "");
            dbObj.setUsers(dbUsers);
        } catch (Exception ex) {
            throw ex;
        }
        return dbUsers;
    }

    /**
     * Forwards the caller's connection and names to dbToolSQLHelper; all of the SQL is in the
     * helper.
     */
    public void grantToSortingUser(Connection conn, String ownerUser,
            String sortingUser) throws Exception {
        dbToolSQLHelper.grantToSortingUser(conn, ownerUser, sortingUser);

    }

    @Override
    public void grantToSortingUsers(String userName) throws Exception {
        dbToolSQLHelper.grantToSortingUsers(userName);

    }

    /**
     * Matching uses DatabaseObject's equals against a probe built from the name. indexOf gives -1
     * when nothing matches, get(-1) throws IndexOutOfBoundsException, and that is reported and
     * turned into null, which every caller checks.
     */
    private DatabaseObject findDatabaseObject(String databaseName)
            throws ServerArchipelException {
        try {
            int idx = dbObjs.indexOf(new DatabaseObject(databaseName));
            return dbObjs.get(idx);
        } catch (IndexOutOfBoundsException ex) {
            ExceptionHandlerServer.handle(ex, "Database name " + databaseName + " not found.");
            return null;
        }
    }

    private Connection retrieveConnection(DatabaseObject dbObject,
            String userName, String password, boolean connectAsSysDba)
            throws Exception {
        Connection conn = null;
        PreparedStatement stmt = null;

        try {

            // The driver's major version decides whether ' as sysdba' is appended to the user
            // name: only above 8 and only when requested, so SYS with the flag becomes 'SYS as
            // sysdba'.
            int oracleJDBCVersionInfo = OracleDatabaseMetaData.getDriverMajorVersionInfo();

            // Make connection to Oracle DB.
            OracleDataSource dataSource = new OracleDataSource();
            dataSource.setDriverType("thin");
            dataSource.setNetworkProtocol(dbNetworkProtocol);
            // A parsed tnsnames URL takes priority and is used as the thin connect descriptor;
            // only entries without a URL are reached by host, port and SID.
            if (!dbObject.getUrl().isEmpty()) {
                dataSource.setURL("jdbc:oracle:thin:@" + dbObject.getUrl());
            } else {
                dataSource.setServerName(dbObject.getHost());
                // A non-numeric port throws NumberFormatException, which goes to handleError below
                // instead of becoming a DbLoginException.
                dataSource.setPortNumber(Integer.parseInt(dbObject.getPort()));
                dataSource.setDatabaseName(dbObject.getSID());
            }
            dataSource.setUser(userName + ((oracleJDBCVersionInfo > 8) && connectAsSysDba ? " as sysdba" : ""));
            dataSource.setPassword(password);
            conn = dataSource.getConnection();
        } catch (SQLException ex) {
            // Every SQLException raised while connecting, including a wrong password, becomes a
            // DbLoginException that carries the vendor error code.
            throw new DbLoginException(ex.getErrorCode(), ex.getMessage(), ex);
        } catch (Exception ex) {
            // If handleError returns instead of throwing, conn is still null and null is returned
            // to the caller.
            handleError(ex);
        } finally {
            DbUtils.close(stmt);
        }
        return conn;
    }

    /**
     * connectAsSysDba chooses between two queries: the sysdba one lists every user whose default
     * tablespace is the data tablespace, and the other checks for the single user named by
     * dbaUserName.
     */
    private ArrayList<String> retrieveUsers(Connection conn, boolean connectAsSysDba, String dbaUserName) throws Exception {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<String> userVector = null;
        try {
            int oracleJDBCVersionInfo = OracleDatabaseMetaData.getDriverMajorVersionInfo();

            String sqlText = "";
            if (connectAsSysDba) {
                sqlText = " SELECT username FROM dba_users WHERE default_tablespace = upper(?) order by username ";
            } else {
                // With a driver of major version 11 or later the name must match exactly; older
                // drivers compare upper-cased names, so 'app' finds APP only in that case.
                sqlText = " select username from all_users " + ((oracleJDBCVersionInfo >= 11) ? " where username = ? " : " where UPPER(username) = UPPER(?) ") + " order by username ";
            }
            stmt = conn.prepareStatement(sqlText);
            if (!connectAsSysDba) {
                stmt.setString(1, dbaUserName);
            } else {
                // The sysdba query's single placeholder takes the data tablespace name, so
                // dbaUserName is ignored on that path.
                stmt.setString(1, databaseSettingsCache.getDataTblspaceName());
            }
            rs = stmt.executeQuery();
            userVector = new ArrayList<String>(rs.getFetchSize());
            while (rs.next()) {
                String userName = rs.getString(1);
                userVector.add(userName);
            }
        } catch (Exception ex) {
            // Failures are reported and null is returned; callers then store that null on the
            // entry as its user list.
            ExceptionHandlerServer.handle(ex, " ");
        } finally {
            DbUtils.close(stmt);
            DbUtils.close(rs);
        }
        return userVector;
    }

    /**
     * Creates an application user with the data tablespace as default, unlimited quota there and
     * on the index tablespace, and TEMP as temporary tablespace. It then grants CONNECT, RESOURCE,
     * broad ANY privileges, SELECT on four dynamic views and DBA_DATA_FILES, and EXECUTE on
     * DBMS_CRYPTO. A failure part way leaves the user with the grants made so far.
     */
    private void createUser(Connection conn, String userName, String password)
            throws Exception {
        PreparedStatement stmt = null;

        try {
            String user = sqlIdentifier(userName);
            // The password goes through sqlIdentifier like a name, so a value that is not a plain
            // identifier is wrapped in double quotes, and one containing a double quote is
            // rejected.
            String createStatement = "create user " + user + " identified by " + sqlIdentifier(password) + " default tablespace " + databaseSettingsCache.getDataTblspaceName() + " temporary tablespace TEMP quota unlimited on " + databaseSettingsCache.getDataTblspaceName() + " quota unlimited on " + databaseSettingsCache.getTablespaceName() + " account unlock";
            stmt = conn.prepareStatement(createStatement);
            stmt.executeUpdate();
            stmt.executeUpdate("grant CONNECT, RESOURCE to " + user);
            stmt.executeUpdate("grant ALTER ANY SEQUENCE, CREATE ANY SEQUENCE, CREATE ANY VIEW, CREATE ANY TABLE, CREATE ANY TYPE, CREATE ANY PROCEDURE, CREATE ANY TRIGGER, CREATE PUBLIC SYNONYM, EXECUTE ANY PROCEDURE, EXECUTE ANY TYPE, UNLIMITED TABLESPACE to " + user);
            stmt.executeUpdate("grant SELECT on V_$MYSTAT to " + user);
            stmt.executeUpdate("grant SELECT on V_$SESSION to " + user);
            stmt.executeUpdate("grant SELECT on V_$SESSTAT to " + user);
            stmt.executeUpdate("grant SELECT on V_$STATNAME to " + user);
            stmt.executeUpdate("grant SELECT on DBA_DATA_FILES to " + user);
            stmt.executeUpdate("grant EXECUTE on DBMS_CRYPTO to " + user);
        } catch (Exception ex) {
            throw ex;
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Adds cascade when asked, which also drops the user's objects; errors propagate, which lets
     * the reporting-user path check the code for a missing user.
     */
    private void dropUser(Connection conn, String userName, boolean cascade)
            throws Exception {
        PreparedStatement stmt = null;

        try {
            String dropStatement = "drop user " + sqlIdentifier(userName);
            if (cascade) {
                dropStatement = dropStatement + " cascade";
            }
            stmt = conn.prepareStatement(dropStatement);
            stmt.executeUpdate();
        } catch (Exception ex) {
            throw ex;
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Plain names that start with a letter followed by letters, digits, _, $ or # are returned as
     * they are, so app_user stays app_user. Others are double-quoted, so 'my user' becomes "my
     * user" and keeps its exact case. Empty names and names containing a double quote or NUL throw
     * IllegalArgumentException.
     */
    private static String sqlIdentifier(String name) {
        if (name.matches("[A-Za-z][A-Za-z0-9_$#]*")) {
            return name;
        }
        if (name.isEmpty() || name.indexOf('"') >= 0 || name.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("Invalid SQL identifier: " + name);
        }
        return "\"" + name + "\"";
    }

    /**
     * Kills every session of the user that is not already marked KILLED; the user name is bound as
     * given, so it must match the case stored in v$session.
     */
    private void killSession(Connection conn, String userName)
            throws Exception {
        PreparedStatement stmt = null;
        PreparedStatement stmtKill = null;
        ResultSet rs = null;
        try {
            String getSID = "select sid, serial# from v$session where username = ? and status != 'KILLED' ";
            stmt = conn.prepareStatement(getSID);
            stmt.setString(1, userName);
            rs = stmt.executeQuery();
            while (rs.next()) {
                long sid = rs.getLong(1);
                long serial = rs.getLong(2);
                // sid and serial come from the result set as longs, so only digits enter the
                // statement; sid 12 with serial 345 gives alter system kill session '12,345'
                // immediate.
                String killStr = "alter system kill session '" + sid + "," + serial + "' immediate ";
                stmtKill = conn.prepareStatement(killStr);
                stmtKill.execute();

                stmtKill.close();
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            DbUtils.close(stmt);
            if (stmtKill != null) {
                stmtKill.close();
            }
            DbUtils.close(rs);
        }
    }

    /**
     * Creates the two roles, and error code 1921 is tolerated on each so that repeated calls go
     * on. Any other error is reported through the handler instead of thrown, and a failure on the
     * first role skips the second. The second statement reuses the first prepared statement
     * object.
     */
    private void createFixedRoles(Connection conn) throws Exception {
        PreparedStatement stmt = null;

        try {
            try {
                stmt = conn.prepareStatement("create role ABSSOLUTE_SELECT_VIEWS not identified");
                stmt.executeUpdate();
            } catch (SQLException sqle) {
                if (sqle.getErrorCode() != 1921) {
                    throw sqle;
                }
            }

            try {
                stmt.executeUpdate("create role ABSSOLUTE_SELECT_TABLES not identified");
            } catch (SQLException sqle) {
                if (sqle.getErrorCode() != 1921) {
                    throw sqle;
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, " ");
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Builds either a reporting user (reportingUser true: no drop, CONNECT plus both ABSSOLUTE
     * roles) or a sorting user (dropped with cascade first, CONNECT only). Both get CREATE ANY
     * TABLE, TYPE, PROCEDURE and TRIGGER and SELECT on four dynamic views, with unlimited quota
     * only on the data tablespace.
     */
    private void createUser(Connection conn, String userName, String password, boolean reportingUser) throws Exception {
        Statement stmt = null;

        try {
            stmt = conn.createStatement();
            if (!reportingUser) {
                try {
                    // Recreating from scratch with cascade removes any objects the earlier user
                    // owned; only error 1918 is swallowed, and every other drop failure ends the
                    // method before the create runs.
                    dropUser(conn, userName, true);
                } catch (SQLException sqle) {
                    if (sqle.getErrorCode() != 1918) // 1918: user does not exist
                    {
                        throw sqle;
                    }
                }
            }
            String user = sqlIdentifier(userName);
            stmt.executeUpdate("create user " + user + " identified by " + sqlIdentifier(password) + " default tablespace " + databaseSettingsCache.getDataTblspaceName() + " temporary tablespace TEMP quota unlimited on " + databaseSettingsCache.getDataTblspaceName() + " account unlock");
            if (reportingUser) {
                // The two roles must already exist, which createFixedRoles ensures on the
                // createUserInDatabase path; otherwise this grant fails and the exception
                // propagates.
                stmt.executeUpdate("grant CONNECT, ABSSOLUTE_SELECT_VIEWS, ABSSOLUTE_SELECT_TABLES to " + user);
            } else {
                stmt.executeUpdate("grant CONNECT to " + user);
            }
            stmt.executeUpdate("grant CREATE ANY TABLE, CREATE ANY TYPE, CREATE ANY PROCEDURE, CREATE ANY TRIGGER to " + user);
            stmt.executeUpdate("grant SELECT on V_$MYSTAT to " + user);
            stmt.executeUpdate("grant SELECT on V_$SESSION to " + user);
            stmt.executeUpdate("grant SELECT on V_$SESSTAT to " + user);
            stmt.executeUpdate("grant SELECT on V_$STATNAME to " + user);
        } catch (Exception ex) {
            throw ex;
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * If exists Backup location with name directoryName return location else
     * return null
     */
    @Override
    public String retrieveBackupLocation(String databaseName, String directoryName) throws ServerArchipelException {
        // The directory name is matched exactly as bound, so its case must match the dictionary;
        // errors are reported and give null. The return inside the try still passes through
        // finally, which closes the statement and the result set.
        DatabaseObject dbObj = null;
        Connection conn = null;

        // Find the database object.
        dbObj = findDatabaseObject(databaseName);
        if (dbObj == null) {
            return null;
        }

        conn = dbObj.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // SELECT
            stmt = conn.prepareStatement("SELECT DIRECTORY_PATH FROM ALL_DIRECTORIES WHERE DIRECTORY_NAME = ? ");
            stmt.setString(1, directoryName);
            rs = stmt.executeQuery();

            if (rs.next()){
                return rs.getString(1);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, "DBATool");
        } finally {
            try {
                DbUtils.close(stmt);
                DbUtils.close(rs);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, "DBATool");
            }
        }

        return null;
    }

    @Override
    public void updateBackupLocation(String databaseName, String directoryName, String directoryPath) throws ServerArchipelException {
        DatabaseObject dbObj = null;
        Connection conn = null;

        // Find the database object.
        dbObj = findDatabaseObject(databaseName);
        if (dbObj == null) {
            return;
        }

        conn = dbObj.getConnection();
        CallableStatement stmt = null;

        try {
            // The name is bound after sqlIdentifier and spliced into the DDL; in the path, each
            // single quote is doubled inside PL/SQL, so /data/o'dump becomes '/data/o''dump' in
            // the statement.
            stmt = conn.prepareCall("begin execute immediate 'CREATE OR REPLACE DIRECTORY ' || ? || ' AS ''' || REPLACE(?, '''', '''''') || ''''; end;");
            stmt.setString(1, sqlIdentifier(directoryName));
            stmt.setString(2, directoryPath);
            stmt.execute();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, "DBATool");
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, "DBATool");
            }
        }
    }

    /**
     * Verify if user has acces to one of backup directories
     *
     * @param forImport if dmp file is for import or for export true => for
     * import (write file to directory), false => for export
     */
    @Override
    public boolean retreiveBeckupDirectoryAccessForNormalConnection(String databaseName, String directoryName, boolean forImport) throws ServerArchipelException {
        // Unknown database names and any error give false; the result is true only when the
        // current user holds the required grant on that directory.
        boolean retVal = false;
        DatabaseObject dbObj = null;
        Connection conn = null;

        // Find the database object.
        dbObj = findDatabaseObject(databaseName);
        if (dbObj == null) {
            return false;
        }

        conn = dbObj.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String priv = "";
            // Import needs WRITE because the dump file is written into the directory; export needs
            // READ.
            priv = forImport ? "WRITE" : "READ";

            // The (+) outer join would keep a directory that has no grant, but the PRIVILEGE = ?
            // filter then removes such rows, so no row means no access.
            String sqlText = "SELECT PRIVILEGE FROM USER_TAB_PRIVS T, ALL_DIRECTORIES D \n"
                    + "WHERE T.TABLE_NAME(+) = D.DIRECTORY_NAME AND DIRECTORY_NAME = ? AND PRIVILEGE = ? ";
            stmt = conn.prepareStatement(sqlText);
            int i = 1;
            stmt.setString(i++, directoryName);
            stmt.setString(i++, priv);
            rs = stmt.executeQuery();

            if (rs.next()) {
                retVal = priv.equals(rs.getString(1));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, "DBATool");
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, "DBATool");
            }
        }
        return retVal;
    }

    /**
     * Checks whether the user has the backup privileges selected by
     * checkPrivOption: 1 - export, 2 - import, 3 - read/write on the dump
     * directory, any other value - all of them.
     */
    @Override
    public boolean retrieveBackupPermission(String databaseName, String userName, String directoryName, int checkPrivOption) throws ServerArchipelException {
        // Unknown database names give false. The SQL reads dba_role_privs, dba_sys_privs and
        // all_tab_privs_made, so the stored connection must be able to see those views.
        DatabaseObject dbObj = null;
        Connection conn = null;

        // Find the database object.
        dbObj = findDatabaseObject(databaseName);
        if (dbObj == null) {
            return false;
        }

        conn = dbObj.getConnection();

        // The parameters must be added in the order of the query placeholders.
        String[] roles = {"EXP_FULL_DATABASE", "IMP_FULL_DATABASE", "CREATE ANY TABLE", "READ", "WRITE"};
        List<String> params = new ArrayList<String>();
        String sqlText = "";
        // Each case sets roles to exactly the names that must all appear in the first result
        // column, and adds params in the order of the placeholders in its query.
        switch (checkPrivOption) {
            case CHECK_PRIV_EXP_ONLY:
                roles = new String[1];
                roles[0] = "EXP_FULL_DATABASE";
                sqlText = " SELECT D.granted_role FROM dba_role_privs D WHERE D.grantee = ? AND D.granted_role  = ? ";
                params.add(userName);
                params.add(roles[0]);
                break;
            case CHECK_PRIV_IMP_ONLY:
                roles = new String[2];
                roles[0] = "IMP_FULL_DATABASE";
                roles[1] = "CREATE ANY TABLE";
                sqlText = " SELECT D.granted_role, 1 ord FROM dba_role_privs D WHERE D.grantee = ? AND D.granted_role = ? "
                        + " union "
                        + " select x.privilege, 2 ord from dba_sys_privs x where x.grantee = ? and x.privilege = ? "
                        + " order by ord";
                params.add(userName);
                params.add(roles[0]);
                params.add(userName);
                params.add(roles[1]);
                break;
            case CHECK_PRIV_DIRECTORY_ONLY:
                roles = new String[2];
                roles[0] = "READ";
                roles[1] = "WRITE";

                sqlText = " select privilege, 1 ord from all_tab_privs_made where grantee = ? and table_name = ? and privilege = ? "
                        + " union "
                        + " select privilege, 2 ord from all_tab_privs_made where grantee = ? and table_name = ? and privilege = ? "
                        + " order by ord";
                params.add(userName);
                params.add(directoryName);
                params.add(roles[0]);
                params.add(userName);
                params.add(directoryName);
                params.add(roles[1]);
                break;
            default:
                // The default case checks everything: both Data Pump roles in the first subquery,
                // CREATE ANY TABLE as a system privilege, then READ and WRITE made on the
                // directory. That is eleven parameters, bound in the order listed.
                sqlText = " SELECT D.granted_role, 1 ord FROM dba_role_privs D WHERE D.grantee = ? AND D.granted_role  IN (?, ?) "
                        + " union "
                        + " select x.privilege, 2 ord from dba_sys_privs x where x.grantee = ? and x.privilege = ? "
                        + " union "
                        + " select privilege, 3 ord from all_tab_privs_made where grantee = ? and table_name = ? and privilege = ? "
                        + " union "
                        + " select privilege, 4 ord from all_tab_privs_made where grantee = ? and table_name = ? and privilege = ? "
                        + " order by ord";
                params.add(userName);
                params.add(roles[0]);
                params.add(roles[1]);
                params.add(userName);
                params.add(roles[2]);
                params.add(userName);
                params.add(directoryName);
                params.add(roles[3]);
                params.add(userName);
                params.add(directoryName);
                params.add(roles[4]);
                break;
        }

        boolean retValue = false;
        boolean found[] = new boolean[roles.length];
        for (int i = 0; i < roles.length; i++) {
            found[i] = false;
        }
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = conn.prepareStatement(sqlText);
            for (int i = 0; i < params.size(); i++) {
                stmt.setString(i + 1, params.get(i));
            }
            rs = stmt.executeQuery();

            String hlp = null;
            // Each row's first column marks every role name it equals; a null value marks nothing.
            while (rs.next()) {
                hlp = rs.getString(1);
                for (int i = 0; i < roles.length; i++) {
                    if (hlp != null && hlp.equals(roles[i])) {
                        found[i] = true;
                    }
                }
            }

            // The result is the AND of all flags, so one missing right gives false. In the default
            // case, rows for both roles, CREATE ANY TABLE and READ but none for WRITE leave
            // found[4] false and return false.
            retValue = true;
            for (int i = 0; i < roles.length; i++) {
                retValue = retValue && found[i];
            }
        } catch (Exception ex) {
            if (ex instanceof SQLException) {
                // Error code 942 returns false directly without calling the handler; other errors
                // are reported, and the result stays false.
                if (((SQLException) ex).getErrorCode() == 942) {
                    return false;
                }
            }
            ExceptionHandlerServer.handle(ex, "DBATool");
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, "DBATool");
            }
        }
        return retValue;
    }

    @Override
    public void grantOrRevokeBackupPermission(boolean grant, String databaseName, String userName, String directoryName) throws ServerArchipelException {

        DatabaseObject dbObj = null;

        // Find the database object.
        dbObj = findDatabaseObject(databaseName);
        if (dbObj == null) {
            return;
        }

        Connection conn = dbObj.getConnection();

        Statement stmt = null;
        PreparedStatement prStmt = null;
        ResultSet rs = null;
        String errorCreateDir = null;
        String pathDirectoryName = "";

        try {
            // SELECT
            prStmt = conn.prepareStatement("select dd.directory_path from dba_directories dd\n"
                    + "where dd.directory_name = ? ");
            prStmt.setString(1, directoryName);
            rs = prStmt.executeQuery();

            if (rs.next()) {
                pathDirectoryName = rs.getString(1);
            } else {
                //try get DMPDIR from dba_directories
                DbUtils.close(rs, prStmt);
                prStmt = conn.prepareStatement("select dd.directory_path from dba_directories dd\n"
                        + "where dd.directory_name = ? ");
                pathDirectoryName = "";
                prStmt.setString(1, "DMPDIR");
                rs = prStmt.executeQuery();

                if ( rs.next()) {
                    pathDirectoryName = rs.getString(1);
                } else {
                    // Set only when neither directory exists; it later blocks both granting and
                    // revoking.
                    errorCreateDir = " ABSDUMPDIR not created in dba_directories table.  "
                            + "Please define ABSDUMPDIR in dba_directories table";
                }
            }
        } catch (SQLException ex) {
            // A lookup failure is only logged, so errorCreateDir stays null, the path stays empty,
            // and the grant or revoke step still runs.
            ExceptionHandlerServer.handleWithLogOnly(ex, "Directory " + directoryName + " is not created "
                    + "and can not be created by Abssolute. Please grant permission to write on disk "
                    + "or create the directory on Oracle machine. ");
        } finally {
            DbUtils.close(rs, prStmt);
        }

        try {
            stmt = conn.createStatement();
            // grant true with a known path grants; grant false revokes unless no directory was
            // found.
            if (grant && errorCreateDir == null) {
                executeGrantQuerry(userName, directoryName, stmt, pathDirectoryName);
            } else {
                if (errorCreateDir != null) {
                    // A missing directory stops revocation as well as granting; this exception is
                    // not caught here and reaches the caller.
                    throw new ServerArchipelException(errorCreateDir);
                }
                executeRevokeQuerry(userName, directoryName, stmt, pathDirectoryName);
            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex, "DBATool");
            return;
        } finally {
            // rs was already closed in the first finally; the statement created for grant or
            // revoke is closed here.
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Revokes the four rights in order. On the first SQLException it logs the error, runs a
     * create-or-replace directory statement built from pathDirectoryName, and repeats all four
     * revokes; a failure in that second pass propagates to the caller.
     */
    private void executeRevokeQuerry(String userName, String directoryName,
            Statement stmt, String pathDirectoryName) throws SQLException {
        try {
            stmt.executeUpdate("REVOKE CREATE ANY TABLE FROM " + sqlIdentifier(userName));
            stmt.executeUpdate("REVOKE EXP_FULL_DATABASE FROM " + sqlIdentifier(userName));
            stmt.executeUpdate("REVOKE IMP_FULL_DATABASE FROM " + sqlIdentifier(userName));
            stmt.executeUpdate("REVOKE READ, WRITE ON DIRECTORY " + sqlIdentifier(directoryName) + " FROM " + sqlIdentifier(userName));

        } catch (SQLException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            stmt.executeUpdate("create OR REPLACE DIRECTORY \"" + pathDirectoryName + "\" as 'ABSDUMPDIR'");
            stmt.executeUpdate("REVOKE CREATE ANY TABLE FROM " + sqlIdentifier(userName));
            stmt.executeUpdate("REVOKE EXP_FULL_DATABASE FROM " + sqlIdentifier(userName));
            stmt.executeUpdate("REVOKE IMP_FULL_DATABASE FROM " + sqlIdentifier(userName));
            stmt.executeUpdate("REVOKE READ, WRITE ON DIRECTORY " + sqlIdentifier(directoryName) + " FROM " + sqlIdentifier(userName));
        }
    }

    /**
     * Grants the four rights in order. On the first SQLException it logs the error, runs a
     * create-or-replace directory statement built from pathDirectoryName, and repeats all four
     * grants from the start; a failure in that second pass propagates to the caller.
     */
    private void executeGrantQuerry(String userName, String directoryName,
            Statement stmt, String pathDirectoryName) throws SQLException {
        try {
            stmt.executeUpdate("GRANT CREATE ANY TABLE TO " + sqlIdentifier(userName));
            stmt.executeUpdate("GRANT EXP_FULL_DATABASE TO " + sqlIdentifier(userName));
            stmt.executeUpdate("GRANT IMP_FULL_DATABASE TO " + sqlIdentifier(userName));
            stmt.executeUpdate("GRANT READ, WRITE ON DIRECTORY " + sqlIdentifier(directoryName) + " TO " + sqlIdentifier(userName));
        } catch (SQLException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            stmt.executeUpdate("create OR REPLACE DIRECTORY \"" + pathDirectoryName + "\" as 'ABSDUMPDIR'");
            stmt.executeUpdate("GRANT CREATE ANY TABLE TO " + sqlIdentifier(userName));
            stmt.executeUpdate("GRANT EXP_FULL_DATABASE TO " + sqlIdentifier(userName));
            stmt.executeUpdate("GRANT IMP_FULL_DATABASE TO " + sqlIdentifier(userName));
            stmt.executeUpdate("GRANT READ, WRITE ON DIRECTORY " + sqlIdentifier(directoryName) + " TO " + sqlIdentifier(userName));
        }
    }

    @Override
    public String retrieveDBHost(String dbSID) throws ServerArchipelException {
        DatabaseObject dbObj = findDatabaseObject(dbSID);
        if (dbObj == null) {
            return null;
        }
        return dbObj.getHost();
    }

    /**
     * Returns current SCN for the database
     */
    @Override
    public String retrieveDatabaseSCN(String databaseName) throws ServerArchipelException {
        // Returns V$DATABASE.CURRENT_SCN as text, or null when the name is unknown, no row comes
        // back or the query fails.
        String retValue = null;
        DatabaseObject dbObj = null;
        Connection conn = null;

        // Find the database object.
        dbObj = findDatabaseObject(databaseName);
        if (dbObj == null) {
            return null;
        }

        conn = dbObj.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = conn.prepareStatement("SELECT CURRENT_SCN FROM V$DATABASE");
            rs = stmt.executeQuery();
            if (rs.next()) {
                retValue = rs.getString(1);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, "DBATool");
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, "DBATool");
            }
        }
        return retValue;
    }

    /**
     * Retrieve backup files from backup location
     */
    @Override
    public ArrayList<String> retreiveBackupFileNamesFromBackupLocation(String databaseName,
            String directoryName, String fileExtension) throws ServerArchipelException {
        ArrayList<String> retVal = null;
        // The location is looked up before the entry check; an unknown name still returns null
        // here after that lookup has reported the missing entry.
        String backupLocation = retrieveBackupLocation(databaseName, directoryName);
        DatabaseObject dbObj = null;
        Connection conn = null;

        // Find the database object.
        dbObj = findDatabaseObject(databaseName);
        if (dbObj == null) {
            return retVal;
        }

        conn = dbObj.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Fill X$KRBMSFT with the files found in the backup location
            stmt = conn.prepareCall("DECLARE \n"
                    + "  pattern VARCHAR2(1024) := ?; \n"
                    + " ns      VARCHAR2(1024); \n"
                    + "BEGIN \n"
                    + "  DBMS_BACKUP_RESTORE.searchFiles(pattern, ns); \n"
                    + "END;");
            stmt.setString(1, backupLocation + File.separator);
            stmt.execute();
            stmt.close();

            // With an extension, the condition is LIKE '%.' || UPPER(?) on the upper-cased name,
            // so 'dmp' matches APP.DMP and app.dmp; with null, every listed file is returned.
            stmt = conn.prepareStatement("SELECT FNAME_KRBMSFT FROM X$KRBMSFT "
                    + (fileExtension != null ? "WHERE UPPER(FNAME_KRBMSFT) LIKE '%." + "' || UPPER(?)" : ""));
            if (fileExtension != null) {
                stmt.setString(1, fileExtension);
            }
            rs = stmt.executeQuery();
            // Fetch size only sets the starting capacity; the list is null if an error happens
            // before this line and may be partly filled if an error happens after it.
            retVal = new ArrayList<String>(rs.getFetchSize());
            while (rs.next()) {
                retVal.add(rs.getString(1));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, "DBATool");
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, "DBATool");
            }
        }
        return retVal;
    }

    /**
     * A trailing .dmp in any case is replaced by the suffix, otherwise the suffix is appended:
     * 'exp1.DMP' with '_export.log' gives 'exp1_export.log', and 'exp1.bak' gives
     * 'exp1.bak_export.log'. A null input gives 'null' followed by the suffix through string
     * concatenation.
     */
    public static String extractLogFileNameFromDmp(String in, String sufix) {
        String logFileName = in;
        // Get the Log file name. If the dmp file ends with ".dmp" remove it. Else add Log extension
        if (logFileName != null && logFileName.toLowerCase().endsWith(".dmp")) {
            int idx = logFileName.toLowerCase().lastIndexOf(".dmp");
            logFileName = logFileName.substring(0, idx) + sufix;
        } else {
            logFileName = logFileName + sufix;
        }
        return logFileName;
    }

    /**
     * @return the database version reported by DBMS_UTILITY.DB_VERSION
     */
    @Override
    public String retrieveDBVersion(String dbSID) throws ServerArchipelException {
        // An empty string, not null, is returned for an unknown name or when the call fails.
        String ver = "";
        DatabaseObject dbObj = null;
        Connection conn = null;

        // Find the database object.
        dbObj = findDatabaseObject(dbSID);
        if (dbObj == null) {
            return ver;
        }

        conn = dbObj.getConnection();
        CallableStatement stmt = null;

        try {
            String strSql = "  DECLARE\n"
                    + "   L_VERSION       VARCHAR2(255);\n"
                    + "   L_COMPATIBILITY VARCHAR2(255);\n"
                    + " BEGIN\n"
                    + "   DBMS_UTILITY.DB_VERSION( L_VERSION, L_COMPATIBILITY );\n"
                    + "   ? := L_VERSION;\n"
                    + " END;\n ";

            // The single placeholder is an OUT bind for L_VERSION; the compatibility value is read
            // into its variable and discarded.
            stmt = conn.prepareCall(strSql);
            stmt.registerOutParameter(1, Types.VARCHAR);
            stmt.execute();
            ver = stmt.getString(1);

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, "DBATool");
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, "DBATool");
            }
        }
        return ver;
    }

    /**
     * Opens a separate connection as the given schema user, not as sysdba, and returns null when
     * no alias matches.
     */
    private Connection retrieveUserConnection(String dbSID, String userName, String password) throws Exception {

        DatabaseObject dbObj = null;
        Connection conn = null;

        // retrieve DatabaseObject for dbSID
        if (!dbObjs.isEmpty()) {
            Iterator<DatabaseObject> it = dbObjs.iterator();
            while (it.hasNext()) {
                dbObj = it.next();
                if (dbObj.getAlias().equalsIgnoreCase(dbSID)) {
                    // The shared entry is changed in place: its SID becomes the given name and its
                    // URL is cleared. Later connections through this entry, connectToDatabase
                    // included, therefore use host, port and that SID instead of the tnsnames URL.
                    dbObj.setSID(dbSID);
                    dbObj.setUrl(""); // Empty URL to force the connection
                    // with the DB_SID parameter

                    conn = retrieveConnection(dbObj, userName, password, false);
                    break;
                }
            }
        }
        return conn;
    }

    @Override
    public void startDataPumpExport(String dbSID, String userName, String password, String selectedFileName, boolean dataPump_makeConsistentExport)
            throws ServerArchipelException {
        DatabaseObject dbObj = null;
        Connection conn = null;

        // Find the database object.
        dbObj = findDatabaseObject(dbSID);
        if (dbObj == null) {
            return;
        }

        try {
            conn = retrieveUserConnection(dbSID, userName, password);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, "DBATool");
            return;
        }

        CallableStatement stmt = null;
        try {
            String file2 = selectedFileName;
            int idx = -1;
            // Only the file name is kept, cutting at the last '/' or '\', whichever comes later:
            // C:\dumps\app.dmp and /u01/dumps/app.dmp both give app.dmp. The file is then
            // addressed inside the ABSDUMPDIR directory object.
            int idx2 = file2.lastIndexOf('/');
            int idx3 = file2.lastIndexOf('\\');

            idx = Math.max(idx2, idx3);

            if (idx >= 0) {
                file2 = file2.substring(idx + 1, file2.length());
            }

            String logFileName = extractLogFileNameFromDmp(file2, "_export.log");

            String jobName = userName;
            // The job name is the user name followed by the local time and date, for example APP_
            // then the hours, minutes and seconds, an underscore, and the day, month and year
            // digits; two starts for the same user in the same second get the same name.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HHmmss_ddMMyyyy");
            jobName += "_" + LocalDateTime.now().format(formatter);
            // Opens a schema-mode export with the job name, adds the dump and log files in
            // ABSDUMPDIR, and optionally pins the export to the current SCN through FLASHBACK_SCN.
            // It then limits the export to the user's schema, with single quotes in the name
            // doubled, and starts the job; any PL/SQL error stops the job.
            String strSql = " DECLARE \n"
                    + "   h1 NUMBER; \n"
                    + "  scnNr NUMBER; \n"
                    + " BEGIN \n"
                    + "  h1 := DBMS_DATAPUMP.OPEN('EXPORT', 'SCHEMA', NULL, ?, 'COMPATIBLE'); \n"
                    + "  DBMS_DATAPUMP.ADD_FILE(h1, ?, 'ABSDUMPDIR'); \n"
                    + "  DBMS_DATAPUMP.ADD_FILE(h1, ?, 'ABSDUMPDIR', filetype => DBMS_DATAPUMP.KU$_FILE_TYPE_LOG_FILE); \n"
                    + ((dataPump_makeConsistentExport == true) ? "  SELECT CURRENT_SCN INTO scnNr FROM V$DATABASE; \n"
                            + "  DBMS_DATAPUMP.SET_PARAMETER(h1, 'FLASHBACK_SCN', scnNr); \n" : "")
                    + "  DBMS_DATAPUMP.METADATA_FILTER(h1, 'SCHEMA_EXPR', 'IN (''' || REPLACE(?, '''', '''''') || ''')'); \n"
                    + "  DBMS_DATAPUMP.START_JOB(h1); \n"
                    + " EXCEPTION \n"
                    + "  WHEN OTHERS THEN \n"
                    + "       DBMS_DATAPUMP.STOP_JOB(h1); \n"
                    + " END; \n";

            // The four binds follow placeholder order: job name, dump file, log file, then the
            // schema name for the filter.
            stmt = conn.prepareCall(strSql);
            stmt.setString(1, jobName);
            stmt.setString(2, file2);
            stmt.setString(3, logFileName);
            stmt.setString(4, userName);
            stmt.execute();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, "DBATool");
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, "DBATool");
            }
        }
    }

    @Override
    public void startDataPumpImport(String dbSID, String userName, String password, String selectedFileName, String selectedFromUser)
            throws ServerArchipelException {
        DatabaseObject dbObj = null;
        Connection conn = null;

        // Find the database object.
        dbObj = findDatabaseObject(dbSID);
        if (dbObj == null) {
            return;
        }

        try {
            conn = retrieveUserConnection(dbSID, userName, password);
        } catch (Exception e) {
            if (e instanceof DbLoginException) {
                throw (DbLoginException) e;
            }
            ExceptionHandlerServer.handle(e, "DBATool");
            return;
        }

        if (conn == null) {
            throw new ServerArchipelException("Connection is null!");
        }

        CallableStatement stmt = null;

        try {
            String file2 = selectedFileName;
            int idx = -1;
            int idx2 = file2.lastIndexOf('/');
            int idx3 = file2.lastIndexOf('\\');

            idx = Math.max(idx2, idx3);
            if (idx >= 0) {
                file2 = file2.substring(idx + 1, file2.length());
            }

            // The source user and target user are joined into the name before the suffix is added,
            // so app.dmp imported into TEST gives the log name app.dmp_TO_TEST_import.log, and the
            // .dmp inside it is kept.
            String logFileName = extractLogFileNameFromDmp(file2 + "_TO_" + userName, "_import.log");

            if (logFileName != null && logFileName.toLowerCase().endsWith("expdp.log")) {
                idx = logFileName.toLowerCase().lastIndexOf("expdp.log");
                logFileName = logFileName.substring(0, idx) + "IMPDP.log";
            }
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HHmmss_ddMMyyyy");
            String jobName = userName + "_" + LocalDateTime.now().format(formatter);
            // Opens a schema-mode import, adds the dump and log files, and filters to the source
            // schema. It remaps that schema to the target user and applies the OID transform with
            // value 0 before starting the job and detaching; any PL/SQL error also detaches.
            String strSql = " DECLARE \n"
                    + "   h1 NUMBER; \n"
                    + " BEGIN \n"
                    + "  h1 := DBMS_DATAPUMP.OPEN('IMPORT', 'SCHEMA', NULL, ?, 'COMPATIBLE'); \n"
                    + "  DBMS_DATAPUMP.ADD_FILE(h1, ?, 'ABSDUMPDIR'); \n"
                    + "  DBMS_DATAPUMP.ADD_FILE(h1, ?, 'ABSDUMPDIR', filetype => DBMS_DATAPUMP.KU$_FILE_TYPE_LOG_FILE); \n"
                    + "  DBMS_DATAPUMP.METADATA_FILTER(h1,'SCHEMA_EXPR','IN (''' || REPLACE(?, '''', '''''') || ''')'); \n"
                    + "  DBMS_DATAPUMP.METADATA_REMAP(h1, 'REMAP_SCHEMA', ?, ?); \n"
                    + "  DBMS_DATAPUMP.METADATA_TRANSFORM(h1, 'OID', 0); \n"
                    + "  DBMS_DATAPUMP.START_JOB(h1); \n"
                    + "  DBMS_DATAPUMP.DETACH(h1); \n"
                    + " EXCEPTION \n"
                    + "  WHEN OTHERS THEN \n"
                    + "    DBMS_DATAPUMP.DETACH(h1); \n"
                    + " END; \n";

            stmt = conn.prepareCall(strSql);
            stmt.setString(1, jobName);
            stmt.setString(2, file2);
            stmt.setString(3, logFileName);
            // selectedFromUser is bound twice, once for the schema filter and once as the remap
            // source, and userName is the remap target.
            stmt.setString(4, selectedFromUser);
            stmt.setString(5, selectedFromUser);
            stmt.setString(6, userName);
            stmt.execute();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, "DBATool");
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, "DBATool");
            }
        }
    }

    @Override
    public String getDataTS(String databaseName, String defaultTS) throws ServerArchipelException {
        DatabaseObject dbObj = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<String> tsList = new ArrayList<String>(); // List of online permanent tablespaces.
        String tsDataName = "dd"; // Tablespace for tables.
        Connection conn = null;
        
        // Find the database object.
        dbObj = findDatabaseObject(databaseName);
        if (dbObj == null) {
            return null;
        }
        conn = dbObj.getConnection();
        try {
            // Get online PERMANENT type TABLESPACE.
            String sqlStatement = "select tablespace_name from user_tablespaces "
                    + "     where status = 'ONLINE' "
                    + "       and contents = 'PERMANENT' "
                    + "       and tablespace_name not in ('SYSTEM', 'SYSAUX', 'TEMP', 'UNDOTBS1', 'USERS')";
            // Lists online permanent tablespaces visible to the connected user, leaving out
            // SYSTEM, SYSAUX, TEMP, UNDOTBS1 and USERS.
            stmt = conn.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            while (rs.next()) {
                tsList.add(rs.getString(1));
            }
            // The membership test is case-sensitive, while the two name checks below ignore case;
            // for example, with the list [APPDATA], the default ABS_DATA is not found and the
            // data-tablespace chooser opens.
            if (!tsList.isEmpty() && tsList.contains(defaultTS)) {
                tsDataName = defaultTS;
            } else {
                if (!tsList.isEmpty()) {
                    // The chooser opens only for ABS_DATA (data tablespace) or INDX (index
                    // tablespace), each with its own message pair; any other missing default falls
                    // through and returns the placeholder.
                    if ("ABS_DATA".equalsIgnoreCase(defaultTS)) {
                        tsDataName = dbToolSQLHelper.openChooser(tsList, res.getString("msgTSDataNotDefined"), res.getString("msgTSDataChooser"), parentFrame);
                    }
                    if ("INDX".equalsIgnoreCase(defaultTS)) {
                        tsDataName = dbToolSQLHelper.openChooser(tsList, res.getString("msgTSNotDefined"), res.getString("msgTSChooser"), parentFrame);
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, " ");
        } finally {
            try {
                DbUtils.close(rs,stmt);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, " ");
            }
        }
        return tsDataName;
    }

    @Override
    public String getSqlPlusPath() throws ServerArchipelException {
        if (getDatabaseHomeDir() == null) {
            throw new ServerArchipelException("OracleHome must be defined in server.properties file!");
        }
        if (sqlPlusPath != null) {
            return sqlPlusPath;
        }
        List<Path> pathSql = null;
        try {
            // Searches at most two levels below OracleHome, so OracleHome/bin/sqlplus is found but
            // a file one level deeper is not; any non-directory whose name starts with sqlplus
            // counts.
            pathSql = Files.find(Paths.get(getDatabaseHomeDir()), 2, (path, basicFileAttributes) -> {
                File file = path.toFile();
                return !file.isDirectory() && file.getName().startsWith("sqlplus");
            }).collect(Collectors.toList());
        } catch (IOException e) {
            // If handleError returns, pathSql stays null and the method goes on to throw the
            // not-found exception.
            handleError(e);
        }
        if (pathSql != null && !pathSql.isEmpty()) {
            // The first match's directory is kept and 'sqlplus -L ' appended, so
            // /opt/ora/bin/sqlplus.exe gives '/opt/ora/bin/sqlplus -L '. The trailing space lets
            // callers append arguments directly.
            sqlPlusPath = pathSql.get(0).toString().substring(0, pathSql.get(0).toString().lastIndexOf(File.separatorChar) + 1) + "sqlplus -L ";
        } else {
            throw new ServerArchipelException("SqlPlus not found in " + getDatabaseHomeDir());
        }
        return sqlPlusPath;
    }

    @Override
    public void executeCommand(String command, boolean skipException) throws Exception {
        try {               
            PrintingEngineManager.executeCommand(ExceptionHandlerBase.getErrorLog(),command); 
        } catch (Exception ex) {
            if (!skipException) {
                throw ex;
            }
        }
    }

    /**
     * @return the thisObj
     */
    public static DBTool getInstance() {
        // Returns the static thisObj; nothing in this class assigns it.
        return thisObj;
    }

    @Override
    public void createFreshAndWriteInFile(File file, ArrayList<String> lines)
            throws ServerArchipelException, IOException {
        OutputStreamWriter fileOutput = null;
        boolean isDeleted = false;
        try {
            // A failed delete is an error only if the file still exists, so a file that did not
            // exist yet goes straight to creation.
            isDeleted = file.delete();

            if (!isDeleted && file.exists()) {
                //Delete has failed, but file still exists
                throw new ServerArchipelException("File " + file + " cannot be deleted!", "");
            }

            // Create a new file
            try {
                // Any failure to create the file, including a missing parent directory, is turned
                // into ServerArchipelException with the cause kept.
                file.createNewFile();
            } catch (Exception ex) {
                throw new ServerArchipelException("File " + file + " cannot be created: " + ex.getMessage(), ex.getMessage(), ex);
            }
            fileOutput = new FileEncodingWriter(file);
            writeInFile(fileOutput, lines);

        } catch (IOException ex) {
            ExceptionHandlerServer.handle(ex, " ");
        } finally {
            if (fileOutput != null) {
                try {
                    fileOutput.close();
                } catch (Exception ex) {
                    ExceptionHandlerServer.handle(ex, " ");
                }
            }
        }

    }

    /**
     * Writes the lines exactly as given, with no separator added, so each line must carry its own
     * line ending. The writer is flushed and closed here, so the caller cannot write to it
     * afterwards.
     */
    public void writeInFile(OutputStreamWriter fileOutput, ArrayList<String> lines) throws IOException {
        for(String line : lines){
            fileOutput.write(line);
        }
        fileOutput.flush();
        fileOutput.close();
    }

    /**
     * Builds a sorted copy mapping each key of lastScriptList to the first element of its array
     * value; a value with no elements throws ArrayIndexOutOfBoundsException.
     */
    public TreeMap<String, String> getLastScriptList() {
        TreeMap<String, String> lastUpdateScriptList = new TreeMap<>();
        lastScriptList.forEach((k, v) -> lastUpdateScriptList.put(k, v[0]));
        return lastUpdateScriptList;
    }
}
