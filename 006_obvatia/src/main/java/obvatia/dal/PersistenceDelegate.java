/*
 * Gives table-backed persistent objects a common data-access base. Create, load, store and remove
 * run SQL text held in fields on the current Transaction connection and pass failures to
 * ExceptionHandlerServer. Load checks two per-transaction caches before the database. Store first
 * evicts the object from the caches and, when a lock statement is set, compares its timestamp with
 * the row's. Create and store skip their hooks in conversion sessions; remove runs its hooks
 * unless told not to. Error-handling flags live in session variables keyed by the concrete
 * delegate class. The rest builds SQL text, runs small typed update and delete helpers, and
 * forwards calls to the delegate found for another object class.
 */
package obvatia.dal;

import obvatia.bl.IPOChild;
import obvatia.bl.Main;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractCompliancyHelper;
import obvatia.bl.garment.Flag;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.pwb.PDClient;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;
import obvatia.util.SessionCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Subclasses bind one persistent object type T to its table. They fill the SQL fields below and
 * implement the three statement-level abstract methods, create(stmt, obj, sysUserID),
 * loadInfo(stmt, obj) and store(stmt, obj, sysUserID), which bind and execute the statement this
 * class prepares. The protected actions* hooks are empty here and run around create, store and
 * remove. The interface methods that are empty or return a constant are defaults a subclass
 * overrides when its table needs them.
 */
public abstract class PersistenceDelegate<T extends PersistentObject> implements IPersistenceDelegate<T>, IDynamicSqlHelper, IPersistenceCollectionHelper {

    /**
     * Base name of the resource bundle that getResourceBundle() reads for the database error and
     * comparison messages.
     */
    public static final String BUNDLE_NAME = "PersistenceDelegateMessages_Res";
    protected static final int QUERY_TIMEOUT = 5;
    /**
     * Chunk size used by prepareConditionsForSqlInSplitted: each IN list it writes holds at most
     * this many entries, and further entries go into extra IN lists joined by OR.
     */
    public static final int SELECT_SPLIT_SIZE = 999;
    protected final Logger logger = LogManager.getLogger();

    /**
     * Delete statement used by remove(long, ...); it must take the object ID as its only
     * parameter.
     */
    protected String REMOVE = null;
    /**
     * insert
     */
    protected String CREATE = null;

    /**
     * update
     */
    protected String STORE = null;

    /**
     * The select to load the persistent object
     */
    protected String LOAD = null;
    /**
     * Comma-separated column list returned by getTableFields; getTableFieldsCount counts it by
     * splitting on commas.
     */
    protected String TABLE_FIELDS;
    /**
     * Text fragments cut out of TABLE_FIELDS when getTableFields is asked for less than all
     * fields. Removal is plain substring replacement, so each entry must match the text in
     * TABLE_FIELDS exactly, separator included if the comma should disappear too.
     */
    protected String[] TABLE_FIELDS_NOTLOADED;
    /**
     * Statement run by lockAndGetUpdateInfo with the object ID as parameter 1; it must return the
     * system user ID in column 1 and the row timestamp in column 2. When null, store skips the
     * timestamp check and lockAndGetUpdateInfo throws.
     */
    protected String LOCK_AND_GET_UPD_INFO = null;
    /**
     * Table and primary-key column names read by checkLifeSpan; getPOUpdateInfo(long) reads
     * TABLENAME alone and requires it to be non-blank.
     */
    protected String TABLENAME = null;
    protected String TABLENAME_ID = null;

    /**
     * Validity column names written into the checkLifeSpan query; subclasses replace them when
     * their table uses other names.
     */
    protected String DATEACTIVE = "DATEACTIVE";
    protected String DATEINACTIVE = "DATEINACTIVE";
    /**
     * Rows of column indexes: the first entry of a row is a column, and the other entries repeat
     * it and are dropped by removeDuplicateColumns while the first one is visible. A session
     * override set through setDuplicateColumnsByRowNumOverride takes precedence over this field.
     */
    protected int[][] duplicateColumnsByRowNum;
    /**
     * Rows whose entries, all but the last, are Integer column indexes;
     * getVisibleAdditionalColumns marks a row visible when any of those columns is visible. The
     * last entry of each row is not read here.
     */
    protected Object[][] additionalColumnsByRowNum;

    /**
     * Built with getClass(), so the helper receives the concrete subclass rather than this base
     * class. It supplies the where-clause and binding logic behind getSQLWhere, getOneWhereClause
     * and doBindVariables.
     */
    protected final PersistenceDelegateHelper persistenceDelegateHelper = new PersistenceDelegateHelper(getClass());

    /**
     * Not assigned in this class; getAutoFlag reads it.
     */
    protected AppServerCache appServerCache;


    /*
     * Removes the columns that duplicate an already visible column, so they are not returned twice.
     */
    protected void removeDuplicateColumns(List visibleColumns) {
        // Passing the same list twice makes the offset in the two-list overload zero, so
        // duplicates are removed from the visible list itself.
        removeDuplicateColumns(visibleColumns, visibleColumns);
    }

    /**
     * Drops the duplicate entries of each row whose first column is visible. Example: row {2, 7,
     * 9} with visible [2, 7, 9] leaves [2]. With a separate ordered list the offset is 1, so 8 and
     * 10 are removed from the ordered list instead.
     */
    protected void removeDuplicateColumns(List visibleColumns, List orderedColumns) {
        if (getDuplicateColumnsByRowNumOverride() == null || getDuplicateColumnsByRowNumOverride().length == 0) {
            // nothing to remove
            return;
        }

        // equals compares list contents, so an ordered list holding the same elements as the
        // visible list also gets offset 0.
        int idxOffset = visibleColumns.equals(orderedColumns) ? 0 : 1; // orderedcolumns have a position offset

        for (int i = 0; i < getDuplicateColumnsByRowNumOverride().length; i++) {
            // Boxed so that contains compares by value against the Integer elements of the list.
            Integer first = getDuplicateColumnsByRowNumOverride()[i][0];
            if (visibleColumns.contains(first)) {
                // removing duplicate column ID
                for (int j = 1; j < getDuplicateColumnsByRowNumOverride()[i].length; j++) {
                    // Integer.valueOf makes this List.remove(Object), which removes the element
                    // with that value; an int argument would remove by position instead.
                    orderedColumns.remove(Integer.valueOf(getDuplicateColumnsByRowNumOverride()[i][j] + idxOffset));
                }
            }
        }
    }

    /**
     * Returns the visible column indexes as a string, each preceded by a comma.
     */
    protected String getVisibleColumns(SelectionCriteria sc) {
        StringBuilder result = new StringBuilder("");
        ArrayList visible = sc.getVisibleColumns();
        // A null visible list yields an empty string. Example: visible [2, 5] gives ",2,5".
        if (visible != null) {
            Iterator it = visible.iterator();
            while (it.hasNext()) {
                int idx = (Integer) it.next();
                ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{",", String.valueOf(idx)});
            }
        }
        return result.toString();
    }

    /**
     * Returns one flag per column index, true for visible ones. Duplicate columns are first
     * removed from the list returned by sc.getVisibleColumns(), so that list is changed by this
     * call. The list must not be null, and every index must be below maxCol.
     */
    public boolean[] getVisibleColumns(SelectionCriteria sc, int maxCol) {
        ArrayList visible = sc.getVisibleColumns();
        removeDuplicateColumns(visible);
        boolean[] result = new boolean[maxCol];
        Iterator it = visible.iterator();
        while (it.hasNext()) {
            int idx = (Integer) it.next();
            result[idx] = true;
        }
        return result;
    }

    /**
     * Marks row i true when any column index in row i of the additional-columns array (all entries
     * but the last) is visible. Example: row {3, 4, x} with visible [4] gives true for that row.
     * The array must not be null.
     */
    public boolean[] getVisibleAdditionalColumns(SelectionCriteria sc) {
        ArrayList visible = sc.getVisibleColumns();
        removeDuplicateColumns(visible);
        boolean[] result = new boolean[getAdditionalColumnsByRowNumOverride().length];
        for (int i = 0; i < getAdditionalColumnsByRowNumOverride().length; i++) {
            for (int j = 0; j < getAdditionalColumnsByRowNumOverride()[i].length - 1; j++) {
                Integer columnIndex = (Integer) getAdditionalColumnsByRowNumOverride()[i][j];
                if (visible.contains(columnIndex)) {
                    result[i] = true;
                }
            }
        }
        return result;
    }

    @Override
    public String getDBColumnNameByIndex(int index) {
        // Default for delegates without an index-to-column mapping.
        return "";
    }

    /**
     * A begin row of 0 marks a count query; doBindRowLoadVariables then binds no row limits.
     */
    public static boolean isCountSelect(SelectionCriteria sc) {
        return sc.getBeginRow() == 0;
    }

    /**
     * The sequence name follows the SEQ_<table> pattern, so table FLAG reads SEQ_FLAG.
     */
    public long getTableNextID(String tableName) throws ServerArchipelException {
        return getSequenceNextVal("SEQ_" + tableName);
    }

    /**
     * Runs on the current Transaction connection. Any failure goes to
     * ExceptionHandlerServer.handle, and if that returns, the result is -1.
     */
    @Override
    public long getSequenceNextVal(String seqName) throws ServerArchipelException {
        logger.debug("getSequenceNextValOnTrans seqName=" + seqName);

        Connection conn = null;
        long id = -1;

        try {
            conn = Transaction.getConnection();
            id = this.getSequenceNextVal(conn, seqName);
            logger.debug("getSequenceNextValOnTrans returns " + id);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        return id;
    }

    /**
     * Same SEQ_ naming as the other overload, but on the given connection, with SQL errors thrown
     * to the caller.
     */
    public long getTableNextID(Connection conn, String tableName) throws SQLException {
        return getSequenceNextVal(conn, "SEQ_" + tableName);
    }

    public long getSequenceNextVal(Connection conn, String seqName) throws SQLException {
        return getSequenceNextValOracle(conn, seqName);
    }

    /**
     * Reads one value with "select <seq>.nextval from DUAL", the name concatenated into the text.
     * Returns -1 when the query yields no row. The statement and result set are closed in every
     * case.
     */
    public long getSequenceNextValOracle(Connection conn, String seqName) throws SQLException {
        logger.debug("getSequenceNextValOracle seqName=" + seqName);

        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "select " + seqName + ".nextval from DUAL";

        try {
            stmt = conn.prepareStatement(sqlStatement);

            rs = stmt.executeQuery();

            if (rs.next()) {
                long id = rs.getLong(1);
                logger.debug("getSequenceNextValOracle returns=" + id);
                return id;
            }

            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Delegates with unique-constraint logging on.
     */
    @Override
    public long create(T obj) throws ServerArchipelException {
        return create(obj, true);
    }

    /**
     * Runs the before hook, createInfo, then the after hook; conversion sessions skip both hooks.
     * The logging flag is a session variable read by handleUniqueConstrainedExceptionLogging
     * inside createInfo. The finally block resets it to true, so one caller's false setting does
     * not carry into later calls on this delegate class.
     */
    @Override
    public long create(T obj, boolean logUniqueConstrainedException) throws ServerArchipelException {
        long id = -1;
        if (!getSession().isConversion()) {
            actionsBeforeCreatePO(obj);
        }
        try {

            setLogUniqueConstrainedException(logUniqueConstrainedException);

            id = createInfo(obj);

        } finally {
            setLogUniqueConstrainedException(true);
        }
        if (!getSession().isConversion()) {
            actionsAfterCreatePO(obj);
        }
        return id;
    }

    /**
     * Unlike create(obj, flag), leaves the unique-constraint flag untouched and calls the after
     * hook that receives withExtraInfoSet.
     */
    @Override
    public long create(boolean withExtraInfoSet, T obj) throws ServerArchipelException {
        long id = -1;
        if (!getSession().isConversion()) {
            actionsBeforeCreatePO(obj);
        }
        id = createInfo(obj);
        if (!getSession().isConversion()) {
            actionsAfterCreatePO(obj, withExtraInfoSet);
        }
        return id;
    }

    /**
     * Prepares CREATE for creates and STORE for updates; obj is not read here. A prepare failure
     * goes to the handler, and null is returned if the handler returns.
     */
    protected PreparedStatement getPrepareStatement(Connection conn, PersistentObject obj, boolean createOperation) throws ServerArchipelException {
        try {
            if (createOperation) {
                return conn.prepareStatement(CREATE);
            } else {
                return conn.prepareStatement(STORE);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        return null;
    }

    /**
     * Takes the user ID from the current session, prepares CREATE, lets the subclass bind and
     * execute it, and writes the returned ID into obj. On failure
     * handleUniqueConstrainedExceptionLogging either throws UniqueConstrainedException or passes
     * the error to the handler. The returned ID stays -1 when the failure came before create(stmt,
     * ...) returned.
     */
    @Override
    public long createInfo(T obj) throws ServerArchipelException {

        Connection conn = null;
        PreparedStatement stmt = null;
        long sysUserID = 0;
        long id = -1;

        try {

            conn = Transaction.getConnection();

            sysUserID = getSysUserID();

            stmt = getPrepareStatement(conn, obj, true);

            id = create(stmt, obj, sysUserID);

            // The ID is set on obj here, so subclass create methods only need to return it.
            obj.setID(id);

            return id;

        } catch (Exception ex) {

            handleUniqueConstrainedExceptionLogging(ex);

            return id;
        } finally {
            // Only the statement is closed; the connection comes from the Transaction and is not
            // closed here.
            DbUtils.close(stmt);
        }
    }

    /**
     * Error codes 1 and -1 are the SQL errors this class turns into UniqueConstrainedException
     * when unique-constraint logging is off; any exception that is not a SQLException gives false.
     */
    protected boolean isNotLoggableException(Exception ex) {
        return ex instanceof SQLException && (((SQLException) ex).getErrorCode() == 1
                || ((SQLException) ex).getErrorCode() == -1);
    }

    /**
     * The subclass binds obj's columns and sysUserID into stmt, executes it, and returns the ID
     * that createInfo then sets on obj.
     */
    public abstract long create(PreparedStatement stmt, T obj, long sysUserID) throws Exception;

    /**
     * Empty hooks. create calls them outside conversion sessions; the after-hook taking
     * withExtraInfoSet is called only from create(withExtraInfoSet, obj).
     */
    protected void actionsBeforeCreatePO(T obj) throws ServerArchipelException {
    }

    protected void actionsAfterCreatePO(T obj) throws ServerArchipelException {
    }

    protected void actionsAfterCreatePO(T obj, boolean withExtraInfoSet) throws ServerArchipelException {
    }

    /**
     * Runs LOCK_AND_GET_UPD_INFO for obj's ID and throws RecordChangedException, carrying the
     * row's user and timestamp, when that timestamp differs from obj's. Conversion sessions skip
     * the check.
     */
    @Override
    public void checkTimestamp(T obj) throws ServerArchipelException {

        if (getSession().isConversion()) {
            return;
        }

        POUpdateInfo poUpdateInfo = lockAndGetUpdateInfo(obj);

        if (!poUpdateInfo.getTimestamp().equals(obj.getTimestamp())) {
            throw new RecordChangedException(poUpdateInfo);
        }

    }

    /**
     * Same check with the waitForLock text appended to the locking statement. Frame index 5 is set
     * on obj so that lockAndGetUpdateInfo names a deeper stack frame than its default of 4.
     */
    @Override
    public void checkTimestamp(T obj, String waitForLock) throws ServerArchipelException {

        if (getSession().isConversion()) {
            return;
        }

        obj.setStackTraceIndex(5);

        POUpdateInfo poUpdateInfo = lockAndGetUpdateInfo(obj, waitForLock);

        if (!poUpdateInfo.getTimestamp().equals(obj.getTimestamp())) {
            throw new RecordChangedException(poUpdateInfo);
        }

    }

    /**
     * Sets frame index 5 before delegating with an empty wait clause; the two-argument method
     * reads that index.
     */
    @Override
    public POUpdateInfo lockAndGetUpdateInfo(T obj) throws ServerArchipelException {
        obj.setStackTraceIndex(5);
        return lockAndGetUpdateInfo(obj, "");
    }

    private String getStackTraceInfo(int stackTraceIndex) {
        String ret = ABSStringUtils.getPrintStackTrace(stackTraceIndex, stackTraceIndex).strip();
        String[] call = ret.split("\\.");
        ret = "/* LOCKINFO: " + call[call.length - 2] + "." + call[call.length - 1] + " */ ";
        return ret;
    }

    /**
     * The frame index on obj defaults to 4 when it is 0, and waitForLock, when non-empty, is
     * appended after a space. The method binds obj's ID as parameter 1 and returns the system user
     * ID and timestamp from the first row. No row raises a SQLException with code 1403, which the
     * handler receives like any other failure; null is returned if the handler returns.
     */
    @Override
    public POUpdateInfo lockAndGetUpdateInfo(T obj, String waitForLock) throws ServerArchipelException {

        int stackTraceIndex = (obj.getStackTraceIndex() == 0) ? 4 : obj.getStackTraceIndex();

        // Checked before any database work, so a delegate without a locking statement fails with
        // its class name in the message.
        if (LOCK_AND_GET_UPD_INFO == null) {
            throw new ServerArchipelException("Stored procedure LOCK_AND_GET_UPD_INFO not specified in " + this.getClass().getName(), "");
        }

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            conn = Transaction.getConnection();


            if (waitForLock == null || "".equals(waitForLock)) {
                stmt = conn.prepareStatement(getStackTraceInfo(stackTraceIndex) + LOCK_AND_GET_UPD_INFO);
            } else {
                stmt = conn.prepareStatement(getStackTraceInfo(stackTraceIndex) + LOCK_AND_GET_UPD_INFO + " " + waitForLock);
            }

            // Reset right after use, so the next call on this object falls back to the default
            // index unless a caller sets it again.
            obj.setStackTraceIndex(0);

            stmt.setLong(1, obj.getID());

            rs = stmt.executeQuery();

            if (rs.next()) {
                return new POUpdateInfo(rs.getLong(1), rs.getTimestamp(2));
            } else {
                throw new SQLException("", "", 1403);
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return null;
        } finally {

            try {
                // close resources safely
                DbUtils.close(rs, stmt);

            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }

    }

    /**
     * Loads the row, then the details, which may come from the transaction cache.
     */
    @Override
    public void load(T obj) throws ServerArchipelException {
        loadInfo(obj);
        loadDetailsWrapper(obj);
    }

    /**
     * The flag controls only how loadInfo reports a missing row; details load the same way as in
     * load(obj).
     */
    @Override
    public void load(T obj, boolean logNoDataFound) throws ServerArchipelException {
        loadInfo(obj, logNoDataFound);
        loadDetailsWrapper(obj);
    }

    /**
     * Uses cache 1, which holds objects whose details are loaded. A hit copies values into obj and
     * skips loadDetails; a miss loads the details and adds obj to cache 1. Cache errors are only
     * logged, so loading continues without the cache.
     */
    private void loadDetailsWrapper(T obj) throws ServerArchipelException {
        try {
            if (Transaction.isCaching() && ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(1).isCached(obj)) {
                // loadDetails(obj) is not called because it is suposed that it was allready called when cache was loaded
                ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(1).copyValues(obj, obj.getID());
                return;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex, "");
        }

        loadDetails(obj);

        try {
            if (Transaction.isCaching()) {
                ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(1).addToCache(obj);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex, "");
        }
    }

    @Override
    public void loadInfo(T obj) throws ServerArchipelException {
        loadInfo(obj, true);
    }

    @Override
    public void loadInfo(T obj, boolean logNoDataFoundException) throws ServerArchipelException {
        loadInfo(obj, logNoDataFoundException, true);
    }

    /**
     * Looks in cache 1, then cache 0, and returns on a hit without touching the database.
     * Otherwise it runs LOAD through the subclass and, when loadFromCache is true and caching is
     * on, adds obj to cache 0. With loadFromCache false the caches are neither read nor filled.
     */
    @Override
    public void loadInfo(T obj, boolean logNoDataFoundException, boolean loadFromCache) throws ServerArchipelException {
        try {
            // if already found in cache then no DB access
            if (loadFromCache && Transaction.isCaching()) {
                if (ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(1).isCached(obj)) {
                    ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(1).copyValues(obj, obj.getID());
                    return;
                }
                if (ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(0).isCached(obj)) {
                    ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(0).copyValues(obj, obj.getID());
                    return;
                }
            }
        } catch (Exception ex) {
            // Cache lookup errors are logged at debug level only; the load then goes to the
            // database.
            logger.debug("---loadInfo copyToToCache error: " + ex.toString());
        }

        Connection conn = null;
        PreparedStatement stmt = null;

        try {

            conn = Transaction.getConnection();

            stmt = conn.prepareStatement(LOAD);

            loadInfo(stmt, obj);

            if (loadFromCache) {
                try {
                    if (Transaction.isCaching()) {
                        ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(0).addToCache(obj);
                    }
                } catch (Exception ex) {
                    logger.debug("---loadInfo addToCache error: " + ex.toString());
                }
            }

        } catch (SQLException ndfex) {
            // Code 1403 is the no-row case. With logging on it goes to the handler; with logging
            // off the caller gets NoDataFoundException carrying the localized msgDatabaseError
            // text and the code.
            if (ndfex.getErrorCode() == 1403) {
                if (logNoDataFoundException) {
                    ExceptionHandlerServer.handle(ndfex);
                } else {
                    throw new NoDataFoundException("\n" + getResourceBundle().getString("msgDatabaseError") + " " + ndfex.getErrorCode() + ".",
                            ndfex.getMessage());
                }
            } else {
                ExceptionHandlerServer.handle(ndfex);
            }

        } catch (Exception ex) {

            ExceptionHandlerServer.handle(ex);

        } finally {

            DbUtils.close(stmt);

        }
    }

    @Override
    public int getTableFieldsCount() {
        // Example: "ID,NAME,CODE" counts 3; a null field list counts 0.
        return TABLE_FIELDS != null ? TABLE_FIELDS.split(",").length : 0;
    }

    @Override
    public String getTableFields(boolean all) {
        return getTableFields(null, all);
    }

    @Override
    public String getTableFields() {
        return getTableFields((String) null);
    }

    @Override
    public String getTableFields(String alias) {
        return getTableFields(alias, true);
    }


    /**
     * With all false, each TABLE_FIELDS_NOTLOADED entry is removed as plain text, so entry ",NOTE"
     * turns "ID,NAME,NOTE" into "ID,NAME". With an alias, every comma becomes ", alias." and the
     * alias is put in front, so "ID,NAME" with alias t becomes "t.ID, t.NAME".
     */
    @Override
    public String getTableFields(String alias, boolean all) {
        String x_table_fields = TABLE_FIELDS;
        if (alias == null) {
            if (!all) {
                if (TABLE_FIELDS_NOTLOADED != null && TABLE_FIELDS_NOTLOADED.length > 0) {
                    for (int i = 0; i < TABLE_FIELDS_NOTLOADED.length; i++) {
                        if (TABLE_FIELDS_NOTLOADED[i] != null) {
                            if (x_table_fields.indexOf(TABLE_FIELDS_NOTLOADED[i]) >= 0) {
                                x_table_fields = x_table_fields.replace(TABLE_FIELDS_NOTLOADED[i], "");
                            }
                        }

                    }
                }
            }
            return x_table_fields;
        } else {
            if (!all) {
                if (TABLE_FIELDS_NOTLOADED != null && TABLE_FIELDS_NOTLOADED.length > 0) {
                    for (int i = 0; i < TABLE_FIELDS_NOTLOADED.length; i++) {
                        if (TABLE_FIELDS_NOTLOADED[i] != null) {
                            x_table_fields = x_table_fields.replace(TABLE_FIELDS_NOTLOADED[i], "");
                        }
                    }
                }
            }
            return alias + "." + x_table_fields.replace(",", ", " + alias + ".");
        }
    }

    /**
     * Defaults that read nothing and return 0; genericReadDataIntoObject forwards to these methods
     * on the delegate found for an object's class.
     */
    @Override
    public int readDataIntoObject(ResultSet rs, T po, int idx) throws SQLException {
        return 0;
    }

    @Override
    public int readDataIntoObject(ResultSet rs, T po, int idx, boolean loadAll) throws SQLException {
        return 0;
    }

    /**
     * The subclass binds obj's ID into stmt, which is prepared from LOAD, executes it and copies
     * the row into obj. A SQLException with code 1403 from here is what loadInfo(obj, ...) turns
     * into NoDataFoundException when no-data logging is off.
     */
    public abstract void loadInfo(PreparedStatement stmt, T obj) throws Exception;

    /**
     * Empty by default; load calls it after loadInfo unless cache 1 already holds the object.
     */
    @Override
    public void loadDetails(T obj) throws ServerArchipelException {
    }


    @Override
    public void remove(long id) throws ServerArchipelException {
        remove(id, true);
    }

    @Override
    public void remove(long id, boolean logNoDataFoundException) throws ServerArchipelException {
        remove(id, logNoDataFoundException, true);
    }

    /**
     * Runs the before hook, deletes through REMOVE with the ID as parameter 1, and runs the after
     * hook only after a row was deleted. Zero deleted rows raise code 1403, handled as in
     * loadInfo: to the handler when logging, NoDataFoundException otherwise. executeActions false
     * skips both hooks; conversion sessions do not change this path.
     */
    @Override
    public void remove(long id, boolean logNoDataFoundException, boolean executeActions) throws ServerArchipelException {
        // The connection is fetched before the try, outside the exception mapping below.
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        try {
            if (executeActions) {
                actionsBeforeRemovePO(id);
            }

            stmt = con.prepareStatement(REMOVE);
            stmt.setLong(1, id);

            int result = stmt.executeUpdate();

            // executeUpdate returns the affected row count, so 0 means no row had this ID.
            if (result < 1) {
                throw new SQLException("", "", 1403);
            }

            if (executeActions) {
                actionsAfterRemovePO(id);
            }

        } catch (SQLException sqle) {
            if (sqle.getErrorCode() == 1403) {
                if (logNoDataFoundException) {
                    ExceptionHandlerServer.handle(sqle);
                } else {
                    throw new NoDataFoundException("\n" + getResourceBundle().getString("msgDatabaseError") + " " + sqle.getErrorCode() + ".",
                            sqle.getMessage());
                }
            } else {
                ExceptionHandlerServer.handle(sqle);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Empty hooks run around the delete when executeActions is true.
     */
    protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
    }

    protected void actionsAfterRemovePO(long id) throws ServerArchipelException {
    }

    /**
     * Prepares STORE and lets the subclass bind and execute it. Errors are sorted by the session
     * flags. Codes 1 or -1 with unique-constraint logging off become UniqueConstrainedException.
     * Code 1403 with no-data logging off becomes NoDataFoundException. Anything else goes to the
     * handler.
     */
    @Override
    public void storeInfo(T obj) throws ServerArchipelException {

        Connection conn = null;
        PreparedStatement stmt = null;
        long sysUserID = 0;

        try {

            conn = Transaction.getConnection();

            sysUserID = getSysUserID();

            stmt = getPrepareStatement(conn, obj, false);

            store(stmt, obj, sysUserID);

        } catch (Exception ex) {

            if (!isLogUniqueConstrainedException() && isNotLoggableException(ex)) {
                throw new UniqueConstrainedException(((SQLException) ex).getErrorCode() + "", ex.getMessage());
            } else {
                if (!isLogNoDataFoundException() && ex instanceof SQLException && (((SQLException) ex).getErrorCode() == 1403)) {
                    throw new NoDataFoundException(((SQLException) ex).getErrorCode() + "", ex.getMessage());
                } else {
                    ExceptionHandlerServer.handle(ex);
                }
            }
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Logs both unique-constraint and no-data errors.
     */
    @Override
    public void store(T obj) throws ServerArchipelException {
        store(obj, true);
    }

    @Override
    public void store(T obj, boolean logUniqueConstrainedException) throws ServerArchipelException {
        store(obj, logUniqueConstrainedException, true);
    }

    /**
     * Steps run in this order: obj is evicted from the transaction caches, its timestamp is
     * checked when LOCK_AND_GET_UPD_INFO is set, then the before hook, storeInfo and the after
     * hook run. Conversion sessions skip the hooks, and checkTimestamp returns early for them as
     * well.
     */
    @Override
    public void store(T obj, boolean logUniqueConstrainedException, boolean logNoDataFoundException) throws ServerArchipelException {

        try {
            // Eviction comes before any check, so even a store that fails afterwards leaves obj
            // out of the caches.
            if (Transaction.isCaching() && obj.isCached()) {
                ServerSessionMgr.getCurrentTransaction().getCacheManager().removeFromCaches(obj);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex, "");
        }

        if (LOCK_AND_GET_UPD_INFO != null) {
            checkTimestamp(obj);
        }

        if (!getSession().isConversion()) {
            actionsBeforeStorePO(obj);
        }
        try {
            // Both flags are session variables read inside storeInfo; the finally block restores
            // them to true whatever happens.
            setLogUniqueConstrainedException(logUniqueConstrainedException);
            setLogNoDataFoundException(logNoDataFoundException);
            storeInfo(obj);
        } finally {
            setLogUniqueConstrainedException(true);
            setLogNoDataFoundException(true);
        }


        if (!getSession().isConversion()) {
            actionsAfterStorePO(obj);
        }
    }

    /**
     * The subclass binds obj's columns and sysUserID into stmt, which is prepared from STORE, and
     * executes it.
     */
    public abstract void store(PreparedStatement stmt, T obj, long sysUserID) throws Exception;

    protected void actionsBeforeStorePO(T obj) throws ServerArchipelException {
    }

    protected void actionsAfterStorePO(T obj) throws ServerArchipelException {
    }


    /**
     * Default: no property-to-column mapping.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        return null;
    }

    /**
     * Left-pads the value of a code field with zeros up to the code length
     */
    protected Object lpadForCode(String fieldName, Object value) {
        // Only a field named exactly code, or ending in .code, is padded; the value must then be
        // non-null, since toString is called on it.
        if (!fieldName.endsWith(".code") && !"code".equals(fieldName)) {
            return value;
        } else {
            return ABSStringUtils.LeftPad(value.toString(), this.getCodeLength(), '0');
        }
    }

    /**
     * Turns the criteria value at index into the bind value its operator needs; Booleans become
     * "Y" or "N" first. The comparison operators >, >=, <= and < pad code fields. LIKE codes add
     * wildcards: 7 gives %v%, 8 gives v%, 15 gives %v, 11 and 12 do what 8 and 7 do on the special
     * upper-cased value, and 16 only upper-cases. Example: code 7 with "abc" gives "%abc%".
     */
    public Object getBinding(int index, SelectionCriteria sc) {
        Object value = sc.getValue(index);

        if (value instanceof Boolean) {
            boolean bValue = ((Boolean) value).booleanValue();
            value = bValue ? "Y" : "N";
        }

        String fieldName = sc.getField(index);
        switch (sc.getRelOperator(index)) {
            case 3:
                return lpadForCode(fieldName, value);

            case 4:
                return lpadForCode(fieldName, value);

            case 6:
                return lpadForCode(fieldName, value);

            case 5:
                return lpadForCode(fieldName, value);

            case 7:
                return '%' + value.toString() + '%';

            case 8:
                return value.toString() + '%';

            case 11:
                return ABSStringUtils.getUpperValueSpecialCasing(value.toString()) + '%';
            case 12:
                return '%' + ABSStringUtils.getUpperValueSpecialCasing(value.toString()) + '%';
            // IS NULL and IS NOT NULL take no real value, so an empty string is returned for them.
            case 13:
                return "";

            case 14:
                return "";
            case 15:
                return '%' + value.toString();
            case 16:
                return ABSStringUtils.getUpperValueSpecialCasing(value.toString());
            // Equality, inequality and any other code pass the value through unchanged, so = on a
            // code field is not padded.
            default:
                return value;
        }
    }

    /**
     * Maps the criteria's numeric operator codes to SQL. Several codes share LIKE and differ only
     * in the pattern getBinding builds. Unknown codes throw IllegalArgumentException.
     */
    public String getRelationalOperator(int index) {
        switch (index) {
            case 1:
                return "=";

            case 2:
                return "<>";

            case 3:
                return ">";

            case 4:
                return ">=";

            case 6:
                return "<";

            case 5:
                return "<=";

            case 7:
                return "LIKE";

            case 8:
                return "LIKE";

            case 13:
                return "IS NULL";

            case 14:
                return "IS NOT NULL";

            case 15:
                return "LIKE";

            case 11:
                return "LIKE";

            case 12:
                return "LIKE";
            case 16:
                return "LIKE";
            default:
                throw new IllegalArgumentException("Wrong relational operator " + index);
        }
    }

    /**
     * The helper takes the field name before the property name, so the two arguments are passed in
     * the opposite order from this method's parameters. This overload writes a ? placeholder.
     */
    public String getOneWhereClause(String propertyName, String fieldName, int relOperator) {
        return persistenceDelegateHelper.getOneWhereClause(
                fieldName, propertyName, relOperator, "?", false);
    }

    /**
     * value is written as given instead of a placeholder.
     */
    protected String getOneWhereClause(String propertyName, String fieldName, int relOperator, String value) {
        return persistenceDelegateHelper.getOneWhereClause(
                fieldName, propertyName, relOperator, value, false);
    }

    /**
     * buildValue is passed to the helper unchanged.
     */
    protected String getOneWhereClause(String propertyName, String fieldName, int relOperator, String value, boolean buildValue) {
        return persistenceDelegateHelper.getOneWhereClause(
                fieldName, propertyName, relOperator, value, buildValue);
    }

    @Override
    public String getSQLWhere(SelectionCriteria sc) {
        return persistenceDelegateHelper.getSQLWhere(sc, this);
    }

    public void doBindVariables(PreparedStatement stmt, SelectionCriteria sc) throws SQLException {
        // Binding starts at parameter 1; the other overload is for statements whose earlier
        // placeholders come before the where clause.
        doBindVariables(1, stmt, sc);
    }

    public void doBindVariables(int startBindingFrom, PreparedStatement stmt, SelectionCriteria sc) throws SQLException {
        persistenceDelegateHelper.doBindVariables(startBindingFrom, stmt, sc);
    }

    /**
     * Binds the begin row and end row values to the last two parameters of the statement
     *
     * @param stmt - the default PreparedStatement
     * @param sc   - the given Selectioncriteria
     * @throws SQLException
     */
    public static void doBindRowLoadVariables(PreparedStatement stmt, SelectionCriteria sc) throws SQLException {
        // A null criteria binds nothing.
        if (sc == null) {
            return;
        }

        // Count queries (begin row 0) have no row-limit placeholders.
        if (!isCountSelect(sc)) {
            int parameterCount = stmt.getParameterMetaData().getParameterCount();

            // Post-decrement binds the begin row to the last parameter and the end row to the one
            // before it. Example: with 10 parameters, 10 gets beginRow and 9 gets endRow, so the
            // SQL must place the end-row placeholder first.
            stmt.setLong(parameterCount--, sc.getBeginRow());
            stmt.setLong(parameterCount--, sc.getEndRow());
        }
    }

    /**
     * @param id                    - The ID of the object to be tested
     * @param startDate             - The valid From Date
     * @param endDate               - The valid End Date
     * @param additionalWhereFields - additional columns to filter on
     * @param additionalWhereValues - values for the additional columns
     * @return - true if the object can be created, false if the object overlaps in the local database
     */
    @Override
    public boolean checkLifeSpan(long id, java.sql.Date startDate, java.sql.Date endDate, ArrayList additionalWhereFields, ArrayList additionalWhereValues) throws ServerArchipelException {
        // Counts other rows of TABLENAME whose validity overlaps the span: an inactive date inside
        // it, an active date inside it, or a row that covers it. Example: an existing row active
        // from day 5 to day 10, checked against day 8 to day 12, matches on its inactive date, so
        // the result is false.
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        boolean found = false;

        try {
            con = Transaction.getConnection();

            // Placeholders 1 to 7 are the excluded ID, then start and end three times, in the
            // order the three range tests appear.
            String sqlStatement =
                    "select count(*) from " + TABLENAME +
                            " where " + TABLENAME_ID + " != ? and ((" + DATEINACTIVE + " >= ? and " + DATEINACTIVE + " <= ?) or (" + DATEACTIVE + " >= ? and " + DATEACTIVE + " <= ?)" + "or (" + DATEACTIVE + " <= ? and " + DATEINACTIVE + " >= ?))";

            // Each extra field adds "and field = ?", with its value bound from parameter 8 on in
            // the same list order, so both lists must have equal length.
            if (additionalWhereFields != null) {

                int nrFields = additionalWhereFields.size();

                StringBuilder result = new StringBuilder(sqlStatement);

                for (int i = 0; i < nrFields; i++) {
                    ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{" and ", additionalWhereFields.get(i).toString(), " = ? "});
                }

                sqlStatement = result.toString();
            }

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, id);
            stmt.setDate(2, startDate);
            stmt.setDate(3, endDate);
            stmt.setDate(4, startDate);
            stmt.setDate(5, endDate);
            stmt.setDate(6, startDate);
            stmt.setDate(7, endDate);

            if (additionalWhereValues != null) {
                int nrValues = additionalWhereValues.size();

                for (int i = 0; i < nrValues; i++) {

                    stmt.setObject(7 + i + 1, additionalWhereValues.get(i));
                }
            }

            rs = stmt.executeQuery();

            // count(*) without grouping returns exactly one row, so the row is read without
            // checking next().
            rs.next();

            if (rs.getLong(1) > 0) {
                found = true;
            }

        } catch (Exception e) {
            // The handler also receives the session user's name. If the handler returns, found
            // stays false and the result is true.
            ExceptionHandlerServer.handle(e, getSession().getSysUserProfile().getName());
        } finally {
            try {
                DbUtils.close(rs, stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return !found;
    }

    /**
     * @param noParams - the number of parameters to be added
     * @return - special string containing all the parameters/variables needed for the IN statement to be built
     */
    public static String getParams(int noParams) {
        // Example: 3 gives "?,?,?" and 0 gives an empty string; a negative count gives a single
        // "?".
        if (noParams == 0) {
            return "";
        }

        StringBuilder result = new StringBuilder("?");

        for (int i = 1; i < noParams; i++) {
            ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{",?"});
        }

        return result.toString();
    }

    /**
     * sqlStatement must take the parent ID as its only parameter and return the child ID in column
     * 2, its system user ID in column 3 and its timestamp in column 4; column 1 is not read. Each
     * child is built with its no-argument constructor and filled by this delegate's loadInfo, so
     * LOAD must suit the children's class.
     */
    @Override
    public ArrayList loadRelatedChildren(String sqlStatement, long parentID, String childrenClassName) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;

        try {

            @SuppressWarnings("unchecked")
            Class<T> childrenClass = (Class<T>) Class.forName(childrenClassName);


            stmtLoadAll = con.prepareStatement(sqlStatement);

            stmtLoadAll.setLong(1, parentID);

            rs = stmtLoadAll.executeQuery();

            ArrayList allChildren = new ArrayList();
            T po;
            while (rs.next()) {
                po = childrenClass.getDeclaredConstructor().newInstance();
                po.setID(rs.getLong(2));

                loadInfo(po);

                // A blank flag falls into the default branch of updateRelatedChildren, so freshly
                // loaded children are neither inserted nor deleted there.
                if (po instanceof IPOChild) {
                    ((IPOChild) po).setDbFlag(' ');
                }

                // The user and timestamp of the link row overwrite the ones loadInfo set from the
                // child's own row.
                po.setSystemUserID(rs.getLong(3));
                po.setTimestamp(rs.getTimestamp(4));

                allChildren.add(po);
            }

            return allChildren;

        } catch (Exception ex) {

            // If the handler returns, the caller gets an empty list rather than the children read
            // so far.
            ExceptionHandlerServer.handle(ex);

            return new ArrayList();

        } finally {

            try {

                if (stmtLoadAll != null) {
                    stmtLoadAll.close();
                }

                DbUtils.close(rs);

            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }

        }
    }

    /**
     * The CREATE and REMOVE parameters shadow this delegate's fields, so the given link statements
     * are used. Children flagged 'I' are inserted with parent ID, child ID, user and current time;
     * children flagged 'D' are deleted by parent and child ID; any other flag is skipped. A null
     * or empty list does nothing.
     */
    @Override
    public void updateRelatedChildren(String CREATE, String REMOVE, long parentID, List objectList) throws ServerArchipelException {

        if (objectList == null || objectList.isEmpty()) {
            return;
        }

        // Sorts the caller's list in place with PDPOChild.ChildComparator before any statement
        // runs, so inserts and deletes happen in that comparator's order.
        Collections.sort(objectList, new PDPOChild.ChildComparator());

        Connection con = Transaction.getConnection();

        long sysUserID = getSysUserID();

        PreparedStatement stmtCreate = null;
        PreparedStatement stmtRemove = null;

        IPOChild poChild = null;

        try {

            stmtCreate = con.prepareStatement(CREATE);
            stmtRemove = con.prepareStatement(REMOVE);

            Iterator it = objectList.iterator();

            while (it.hasNext()) {

                poChild = (IPOChild) it.next();
                PersistentObject po = (PersistentObject) poChild;

                switch (poChild.getDbFlag()) {

                    case 'I': {

                        stmtCreate.setLong(1, parentID);
                        stmtCreate.setLong(2, po.getID());
                        stmtCreate.setLong(3, sysUserID);
                        stmtCreate.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
                        stmtCreate.executeUpdate();

                        break;
                    }

                    case 'D': {

                        stmtRemove.setLong(1, parentID);
                        stmtRemove.setLong(2, po.getID());
                        stmtRemove.executeUpdate();

                        break;
                    }

                    default:
                }
            }

        } catch (Exception sqle) {

            ExceptionHandlerServer.handle(sqle);

        } finally {

            try {
                if (stmtCreate != null) {
                    stmtCreate.close();
                }

                if (stmtRemove != null) {
                    stmtRemove.close();
                }

            } catch (Exception ex) {

                ExceptionHandlerServer.handleWithLogOnly(ex, "");

            }
        }
    }


    /**
     * Builds "SELECT SUM(col) FROM table WHERE 0 = 0" and appends " AND " plus the criteria's
     * where text, then binds its placeholders from 1. The constant condition lets that text be
     * appended with AND. SUM over no rows is SQL NULL, which getDouble reads as 0; a failure also
     * gives 0 if the handler returns.
     */
    @Override
    public double getSumAmount(String amountColumn, String tableName, SelectionCriteria sc) throws ServerArchipelException {

        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            String sqlStatement = " SELECT SUM ( " + amountColumn + " ) FROM " + tableName + " WHERE 0 = 0 ";

            String sqlWhere = getSQLWhere(sc);

            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

            }

            stmt = con.prepareStatement(sqlStatement);

            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();

            if (rs.next()) {
                return rs.getDouble(1);

            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return 0;
    }

    @Override
    public void updateStatus(String tableName, long id, long newStatusID) throws ServerArchipelException {
        // Example: updateStatus("ITEM", 42, 3) sets STATUS_ID to 3 on the ITEM row whose ITEM_ID
        // is 42.
        updateColumn(tableName, "STATUS_ID", id, newStatusID);
    }

    @Override
    public void updateColumn(String tableName, String columnName, long id, Object value) throws ServerArchipelException {
        // A null value has no SQL type to bind with here, so callers must use the overload taking
        // sqlType. Non-null values pass Types.CHAR, which the six-argument method reads only for
        // null values.
        if (value == null) {
            throw new IllegalArgumentException("Value is null, please use method with sqlType ");
        }

        updateColumn(tableName, columnName, id, value, Types.CHAR);
    }

    @Override
    public void updateColumn(String tableName, String columnName, long id, Object value, int sqlType) throws ServerArchipelException {
        // The key column is derived as <table>_ID, such as ITEM_ID for ITEM.
        updateColumn(tableName, tableName + "_ID", id, columnName, value, sqlType);
    }

    /**
     * Also sets SYSTEMUSER_ID to the session user and TIMESTAMP to the current time. A null
     * valueWhere turns the condition into "is null" and leaves parameter 4 out. A null value binds
     * SQL NULL with sqlType, and Booleans are stored as "Y" or "N". Unsupported value classes
     * throw IllegalArgumentException, which goes to the handler below.
     */
    @Override
    public void updateColumn(String tableName, String columnWhere, Object valueWhere, String columnToUpdate, Object value, int sqlType) throws ServerArchipelException {

        Connection con = null;

        PreparedStatement stmt = null;

        try {

            con = Transaction.getConnection();

            String sqlStatement = "UPDATE " + tableName + " SET " + columnToUpdate + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  WHERE "
                    + columnWhere;


            if (valueWhere == null) {
                sqlStatement = sqlStatement + " is null ";
            } else {
                sqlStatement = sqlStatement + " = ? ";
            }

            stmt = con.prepareStatement(sqlStatement);

            if (value == null) {

                stmt.setNull(1, sqlType);

            } else {

                if (value instanceof Long) {

                    stmt.setLong(1, ((Long) value).longValue());

                } else if (value instanceof Integer) {

                    stmt.setInt(1, ((Integer) value).intValue());

                } else if (value instanceof String) {

                    stmt.setString(1, (String) value);

                } else if (value instanceof Double) {

                    stmt.setDouble(1, (Double) value);

                } else if (value instanceof java.sql.Date) {

                    stmt.setDate(1, (java.sql.Date) value);

                } else if (value instanceof Timestamp) {

                    stmt.setTimestamp(1, (Timestamp) value);

                } else if (value instanceof Boolean) {

                    stmt.setString(1, ((Boolean) value).booleanValue() ? "Y" : "N");

                } else if (value instanceof Time) {

                    stmt.setTime(1, (Time) value);

                } else if (value instanceof Short) {

                    stmt.setShort(1, (Short) value);

                } else {
                    throw new IllegalArgumentException("Wrong value class: " + value + " for column " + columnToUpdate);
                }
            }

            stmt.setLong(2, getSysUserID());

            stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));

            if (valueWhere != null) {

                if (valueWhere instanceof Long) {

                    stmt.setLong(4, ((Long) valueWhere).longValue());

                } else if (valueWhere instanceof Integer) {

                    stmt.setInt(4, ((Integer) valueWhere).intValue());

                } else if (valueWhere instanceof String) {

                    stmt.setString(4, (String) valueWhere);

                } else if (valueWhere instanceof Double) {

                    stmt.setDouble(4, (Double) valueWhere);

                } else if (valueWhere instanceof java.sql.Date) {

                    stmt.setDate(4, (java.sql.Date) valueWhere);

                } else if (valueWhere instanceof Timestamp) {

                    stmt.setTimestamp(4, (Timestamp) valueWhere);

                } else {
                    throw new IllegalArgumentException("Wrong value Where class: " + valueWhere + " for  column " + columnWhere);
                }
            }

            stmt.execute();

        } catch (Exception ex) {

            ExceptionHandlerServer.handle(ex);

        } finally {

            DbUtils.close(stmt);

        }
    }


    /**
     * Builds "col IN (...) " or "col NOT IN (...) ". With bind variables each value becomes ?.
     * Otherwise values are written out, strings as given without quotes and persistent objects by
     * ID. Example: [3, 5] without binding gives "ID IN (3 , 5) ". A null or empty list returns
     * null, so callers must check before appending.
     */
    protected String getEquivalentINStatement(String idColumn, List possibleValues, boolean useBindVariable, boolean in) {
        String sqlOR = "(";

        if (possibleValues == null || possibleValues.isEmpty()) {
            return null;
        }

        boolean firstTime = true;

        StringBuilder result = new StringBuilder(sqlOR);

        for (int i = 0; i < possibleValues.size(); i++) {

            if (firstTime) {
                firstTime = false;
            } else {
                ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{" , "});
            }

            if (useBindVariable) {
                ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{"?"});
            } else {
                Object possibleValue = possibleValues.get(i);
                if (possibleValue instanceof String) {
                    ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{(String) possibleValue});
                } else if (possibleValue instanceof Long) {
                    ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{String.valueOf(possibleValue)});
                } else if (possibleValue instanceof Integer) {
                    ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{String.valueOf(possibleValue)});
                } else if (possibleValue instanceof Character) {
                    ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{String.valueOf(possibleValue)});
                } else if (possibleValue instanceof Double) {
                    ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{String.valueOf(possibleValue)});
                } else if (possibleValue instanceof PersistentObject) {
                    ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{String.valueOf(((PersistentObject) possibleValue).getID())});
                }
            }
        }

        ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{") "});
        sqlOR = result.toString();
        return idColumn + (in ? " IN " : " NOT IN ") + sqlOR;
    }

    /**
     * Always builds the IN form.
     */
    public String getEquivalentINStatement(String idColumn, List possibleValues, boolean useBindVariable) {
        return getEquivalentINStatement(idColumn, possibleValues, useBindVariable, true);
    }

    /**
     * Builds "(col - ?)", or without binding "(col - value)" with a persistent object written as
     * its ID. Example: column QTY and 4 give "(QTY - 4)".
     */
    protected String getSmallSql(String idColumn, Object possibleValue, boolean useBindVariable) {
        String sqlOR = "(" + idColumn + " - ";

        if (useBindVariable) {
            sqlOR = sqlOR + "? ";
        } else {
            if (possibleValue instanceof String) {
                sqlOR = sqlOR + (String) possibleValue;
            } else if (possibleValue instanceof Long) {
                sqlOR = sqlOR + possibleValue;
            } else if (possibleValue instanceof Integer) {
                sqlOR = sqlOR + possibleValue;
            } else if (possibleValue instanceof Character) {
                sqlOR = sqlOR + possibleValue;
            } else if (possibleValue instanceof Double) {
                sqlOR = sqlOR + possibleValue;
            } else if (possibleValue instanceof PersistentObject) {
                sqlOR = sqlOR + ((PersistentObject) possibleValue).getID();
            }
        }

        sqlOR = sqlOR + ")";

        return sqlOR;
    }


    /**
     * Boxes the long so that the Integer/Long branch of the general overload compares it.
     */
    protected boolean realValueMatchWantedValue(int relOperator, Object wantedValue, long dbObj) {
        return realValueMatchWantedValue(relOperator, wantedValue, Long.valueOf(dbObj));
    }


    /**
     * In-memory test of one criteria condition: returns false when dbObj fails the operator
     * against wantedValue, true otherwise. Dates, integers and doubles support =, <>, >, >=, < and
     * <=; strings and other types support only = and <>. Operators a type does not handle, such as
     * LIKE, pass for any non-null dbObj.
     */
    protected boolean realValueMatchWantedValue(int relOperator, Object wantedValue, Object dbObj) {
        if (relOperator == 13) {
            return dbObj == null;
        }

        if (relOperator == 14) {
            return dbObj != null;
        }

        // Every operator other than the two null tests fails on a null database value.
        if (dbObj == null) {
            return false;
        }

        if (dbObj instanceof java.sql.Date) {

            Date wantedDate = (Date) wantedValue;
            Date dbDate = (Date) dbObj;

            if (relOperator == 1 &&
                    !dbDate.equals(wantedDate) ||
                    relOperator == 2 &&
                            dbDate.equals(wantedDate) ||
                    relOperator == 3 &&
                            !dbDate.after(wantedDate) ||
                    relOperator == 4 &&
                            dbDate.before(wantedDate) ||
                    relOperator == 6 &&
                            !dbDate.before(wantedDate) ||
                    relOperator == 5 &&
                            dbDate.after(wantedDate)) {

                return false;
            }
        } else if (dbObj instanceof Integer || dbObj instanceof Long) {

            // wantedValue must be a Long or an Integer here. Example: operator 3 (>) with wanted
            // 10 and db 10 hits dbLong <= wantedLong and returns false.
            long wantedLong = wantedValue instanceof Long ? ((Long) wantedValue).longValue() : ((Integer) wantedValue).longValue();
            long dbLong = dbObj instanceof Long ? ((Long) dbObj).longValue() : ((Integer) dbObj).longValue();

            if (relOperator == 1 &&
                    dbLong != wantedLong ||
                    relOperator == 2 &&
                            dbLong == wantedLong ||
                    relOperator == 3 &&
                            dbLong <= wantedLong ||
                    relOperator == 4 &&
                            dbLong < wantedLong ||
                    relOperator == 6 &&
                            dbLong >= wantedLong ||
                    relOperator == 5 &&
                            dbLong > wantedLong) {

                return false;
            }
        } else if (dbObj instanceof Double) {

            double wantedDouble = ((Double) wantedValue).doubleValue();
            double dbDouble = ((Double) dbObj).doubleValue();

            if (relOperator == 1 &&
                    dbDouble != wantedDouble ||
                    relOperator == 2 &&
                            dbDouble == wantedDouble ||
                    relOperator == 3 &&
                            dbDouble <= wantedDouble ||
                    relOperator == 4 &&
                            dbDouble < wantedDouble ||
                    relOperator == 6 &&
                            dbDouble >= wantedDouble ||
                    relOperator == 5 &&
                            dbDouble > wantedDouble) {

                return false;
            }
        } else if (dbObj instanceof String) {

            String wantedString;
            String dbString = (String) dbObj;

            // Booleans are compared as the "Y"/"N" strings that the binding and update code in
            // this class write.
            if (wantedValue instanceof Boolean) {
                wantedString = ((Boolean) wantedValue).booleanValue() ? "Y" : "N";
            } else {
                wantedString = (String) wantedValue;
            }

            if (relOperator == 1 &&
                    !dbString.equals(wantedString) ||
                    relOperator == 2 &&
                            dbString.equals(wantedString)) {

                return false;
            }
        } else {
            if (relOperator == 1 &&
                    !dbObj.equals(wantedValue) ||
                    relOperator == 2 &&
                            dbObj.equals(wantedValue)) {

                return false;
            }
        }
        return true;
    }


    @Override
    public long getUnique(T po) throws ServerArchipelException {
        return -1;
    }

    /**
     * Reads LAST_NUMBER of the named sequence from USER_SEQUENCES as text, without advancing the
     * sequence. The name is bound and compared exactly, so case matters. Returns "" when no such
     * sequence exists.
     */
    @Override
    public String getSequenceNextNumber(String seqName) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        Connection conn = Transaction.getConnection();

        String sqlStatement = "";

        sqlStatement = "select to_char(last_number)" +
                "from user_sequences " +
                "where sequence_name = ? ";

        try {

            stmt = conn.prepareStatement(sqlStatement);
            stmt.setString(1, seqName);

            rs = stmt.executeQuery();

            if (rs.next()) {
                return rs.getString(1);
            } else {
                return "";
            }

        } finally {
            DbUtils.close(rs, stmt);
        }

    }

    /**
     * A languageID above -1 is written into the SQL; otherwise a "? " placeholder is left for the
     * caller to bind. Example: ("T.COLOR_ID", "COLOR_DESC.COLOR_ID", "COLOR_DESC", 2) gives " LEFT
     * OUTER JOIN COLOR_DESC ON (T.COLOR_ID = COLOR_DESC.COLOR_ID AND COLOR_DESC.LANGUAGE_ID = 2 )
     * ".
     */
    protected static String getCFsDescription(String columnIDName, String columnIDNameDesc, String tableNameDesc, long languageID) {

        String bind = "? ";

        if (languageID > -1) {
            bind = String.valueOf(languageID);
        }

        return " LEFT OUTER JOIN " + tableNameDesc + " ON (" + columnIDName + " = " + columnIDNameDesc + " AND " + tableNameDesc + ".LANGUAGE_ID = "
                + bind + " ) ";
    }

    /**
     * Derives the description table <table>_DESC and its key <table>_DESC.<table>_ID from the base
     * name.
     */
    public static String getCFsDescription(String columnIDName, String tableName, long languageID) {
        return getCFsDescription(columnIDName, tableName + "_DESC." + tableName + "_ID", tableName + "_DESC", languageID);

    }

    /**
     * Leaves the language as a placeholder for the caller to bind.
     */
    public static String getCFsDescription(String columnIDName, String tableName) {
        return getCFsDescription(columnIDName, tableName + "_DESC." + tableName + "_ID", tableName + "_DESC", -1);

    }

    /**
     * Scalar subquery for the description in the language bound to its ? placeholder.
     */
    public static String getCFsDescriptionSubSelect(String columnIDName, String tableName) {
        return "(select DESCRIPTION from " + tableName + "_DESC" + " where " + tableName + "_DESC." + tableName + "_ID=" + columnIDName +
                " and LANGUAGE_ID = ?)";
    }

    /**
     * DIALOGS differs: its description table keys on DIALOG_ID and on LICENSE_LANGUAGE_ID, found
     * by joining LICENSE_LANGUAGES to LANGUAGES on CODE for the given language. Other tables
     * follow the <table>_DESC pattern, with languageID written into the text.
     */
    public static String getCFsDescriptionSubSelect(String columnIDName, String tableName, String languageID) {
        if ("DIALOGS".equals(tableName)) {
            return "(select DESCRIPTION\n" +
                    "  from DIALOGS_DESC\n" +
                    " where DIALOGS_DESC.DIALOG_ID = " + columnIDName + "\n" +
                    "   and LICENSE_LANGUAGE_ID =\n" +
                    "       (select LL.LICENSE_LANGUAGE_ID\n" +
                    "          from LICENSE_LANGUAGES LL\n" +
                    "          join LANGUAGES L\n" +
                    "            on LL.CODE = L.CODE\n" +
                    "         where L.LANGUAGE_ID = " + languageID + "))";
        } else {
            return "(select DESCRIPTION from " + tableName + "_DESC" + " where " + tableName + "_DESC." + tableName + "_ID=" + columnIDName +
                    " and LANGUAGE_ID = " + languageID + ")";
        }
    }

    /**
     * Same pattern as the description subquery but reads LONGDESCRIPTION, with the language
     * written into the text.
     */
    public static String getCFsLongDescriptionSubSelect(String columnIDName, String tableName, String languageID) {
        return "(select " + tableName + "_DESC.LONGDESCRIPTION from " + tableName + "_DESC where " + tableName + "_DESC." + tableName + "_ID=" +
                columnIDName + " and LANGUAGE_ID = " + languageID + ")";
    }

    public static String getCFsLongDescriptionSubSelect(String columnIDName, String tableName) {
        return "(select " + tableName + "_DESC.LONGDESCRIPTION from " + tableName + "_DESC where " + tableName + "_DESC." + tableName + "_ID=" +
                columnIDName + " and LANGUAGE_ID = ?)";
    }

    /**
     * Each COALESCE argument carries its own ? placeholder, so callers bind two language IDs. The
     * text in the first language wins, and the second language is used when the first gives null.
     */
    public static String getCFsDescriptionSubSelectForWeb(String columnIDName, String tableName) {
        return " COALESCE(" + getCFsDescriptionSubSelect(columnIDName, tableName) + ", " + getCFsDescriptionSubSelect(columnIDName, tableName) +
                ")";
    }

    /**
     * Two placeholders to bind, as in the short-description variant.
     */
    public static String getCFsLongDescriptionSubSelectForWeb(String columnIDName, String tableName) {
        return " COALESCE(" + getCFsLongDescriptionSubSelect(columnIDName, tableName) + ", " + getCFsLongDescriptionSubSelect(columnIDName, tableName) +
                ")";
    }


    /**
     * Reads SYSTEMUSER_ID and TIMESTAMP of the row whose <table>_ID matches. A missing row
     * surfaces as the SQLException raised when the columns are read, which goes to the handler;
     * null is returned if the handler returns.
     */
    public static POUpdateInfo getPOUpdateInfo(String tableName, long id) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            conn = Transaction.getConnection();

            stmt = conn.prepareStatement("select SYSTEMUSER_ID, TIMESTAMP from " + tableName + " where " + tableName + "_ID = ? ");

            stmt.setLong(1, id);

            rs = stmt.executeQuery();

            rs.next();

            return new POUpdateInfo(rs.getLong(1), rs.getTimestamp(2));

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, " ");
            return null;
        } finally {
            try {
                DbUtils.close(rs, stmt);

            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, " ");
            }
        }
    }

    /**
     * Same as the two-argument version, with an explicit key column.
     */
    public static POUpdateInfo getPOUpdateInfo(String tableName, String primaryKey, long id) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {

            conn = Transaction.getConnection();

            stmt = conn.prepareStatement(
                    "select SYSTEMUSER_ID, TIMESTAMP from " + tableName + " where " + primaryKey + " = ? ");

            stmt.setLong(1, id);

            rs = stmt.executeQuery();

            rs.next();

            return new POUpdateInfo(rs.getLong(1), rs.getTimestamp(2));

        } catch (Exception ex) {

            ExceptionHandlerServer.handle(ex, " ");
            return null;

        } finally {

            try {

                // close resources safely
                DbUtils.close(rs, stmt);

            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, " ");
            }
        }

    }

    /**
     * Uses this delegate's TABLENAME, which must be non-blank, and the <table>_ID key pattern.
     * Returns null when the read fails and the handler returns.
     */
    @Override
    public POUpdateInfo getPOUpdateInfo(long id) throws ServerArchipelException {
        if (TABLENAME == null || "".equalsIgnoreCase(TABLENAME.trim())) {
            throw new IllegalArgumentException("TABLENAME was not set in " + getClass().getName());
        }

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        POUpdateInfo po = null;

        try {

            conn = Transaction.getConnection();

            stmt = conn.prepareStatement(
                    "select SYSTEMUSER_ID, TIMESTAMP from " + TABLENAME + " where " + TABLENAME + "_ID = ? ");

            stmt.setLong(1, id);

            rs = stmt.executeQuery();

            rs.next();

            po = new POUpdateInfo(rs.getLong(1), rs.getTimestamp(2));

        } catch (Exception ex) {
            po = null;
            ExceptionHandlerServer.handle(ex, " ");

        } finally {
            try {
                DbUtils.close(rs, stmt);

            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, " ");
            }
        }
        return po;
    }

    /**
     * Builds "DELETE table WHERE c1 = ? AND c2 is null ..." with one condition per column; null
     * values become "is null" and take no parameter. Example: columns [A, B, C] with values [5,
     * null, "x"] bind 5 as parameter 1 and "x" as 2. Values must be Long, Integer, String or
     * Double, and both lists must be the same length.
     */
    @Override
    public void removeRecords(String tableName, ArrayList columnsWhere, ArrayList valuesWhere) throws ServerArchipelException {

        Connection con = null;

        PreparedStatement stmt = null;

        try {

            con = Transaction.getConnection();

            String sqlStatement = "DELETE " + tableName + " WHERE ";

            StringBuilder result = new StringBuilder(sqlStatement);

            for (int i = 0; i < columnsWhere.size(); i++) {
                if (i > 0) {
                    ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{" AND "});
                }

                Object valueWhere = valuesWhere.get(i);

                // Null values become "is null" and are not bound, so later columns take the
                // next free parameter number.
                ABSStringUtils.concatenateStringsToStringBuilder(result, new String[]{(String) columnsWhere.get(i), valueWhere == null ? " is null " : " = ? "});
            }

            sqlStatement = result.toString();

            stmt = con.prepareStatement(sqlStatement);

            int paramIndex = 0;

            for (int i = 0; i < columnsWhere.size(); i++) {

                Object valueWhere = valuesWhere.get(i);

                if (valueWhere == null) {
                    continue;
                }

                paramIndex++;

                if (valueWhere instanceof Long) {

                    stmt.setLong(paramIndex, ((Long) valueWhere).longValue());

                } else if (valueWhere instanceof Integer) {

                    stmt.setInt(paramIndex, ((Integer) valueWhere).intValue());

                } else if (valueWhere instanceof String) {

                    stmt.setString(paramIndex, (String) valueWhere);

                } else if (valueWhere instanceof Double) {

                    stmt.setDouble(paramIndex, (Double) valueWhere);

                } else {
                    // The statement is closed before the IllegalArgumentException goes to the
                    // handler below.
                    DbUtils.close(stmt);
                    throw new IllegalArgumentException("Wrong value Where class: " + valueWhere + " for  column " + (String) columnsWhere.get(i));
                }

            }

            stmt.execute();

        } catch (Exception ex) {

            ExceptionHandlerServer.handle(ex);
        } finally {

            DbUtils.close(stmt);
        }
    }

    /**
     * Single-condition wrapper; a null value deletes the rows where that column is null.
     */
    @Override
    public void removeRecords(String tableName, String columnWhere, Object valueWhere) throws ServerArchipelException {

        ArrayList<String> columnsWhere = new ArrayList<>();
        ArrayList<Object> valuesWhere = new ArrayList<>();

        columnsWhere.add(columnWhere);
        valuesWhere.add(valueWhere);

        removeRecords(tableName, columnsWhere, valuesWhere);

    }

    @Override
    public void removeRecords(String tableName, String columnWhere, Object valueWhere, String columnWhere2, Object valueWhere2)
            throws ServerArchipelException {

        ArrayList<String> columnsWhere = new ArrayList<>();
        ArrayList<Object> valuesWhere = new ArrayList<>();

        columnsWhere.add(columnWhere);
        valuesWhere.add(valueWhere);

        columnsWhere.add(columnWhere2);
        valuesWhere.add(valueWhere2);

        removeRecords(tableName, columnsWhere, valuesWhere);

    }

    /**
     * These two return the SQL function names length and substr for callers building SQL text.
     */
    public static String getSQLLenghtFunction() {

        return "length";
    }

    public static String getSQLSubstringFunction() {
        return "substr";
    }


    /**
     * True when USER_SEQUENCES lists exactly this name. False also comes back when the query fails
     * and the handler returns.
     */
    @Override
    public boolean existsSequence(String seqName) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = "";

        sqlStatement = "select * from user_sequences where sequence_name = ? ";

        try {

            stmt = conn.prepareStatement(sqlStatement);
            stmt.setString(1, seqName);

            rs = stmt.executeQuery();

            if (rs.next()) {
                return true;
            } else {
                return false;
            }

        } catch (SQLException e) {

            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    /**
     * Localized phrase for the six comparison codes; any other code gives "?".
     */
    protected String getMsgShouldBe(int relOp) {
        switch (relOp) {
            case 1:
                return getResourceBundle().getString("msgEqual");
            case 2:
                return getResourceBundle().getString("msgNotEqual");
            case 3:
                return getResourceBundle().getString("msgGreaterThan");
            case 4:
                return getResourceBundle().getString("msgGreaterOrEqualThan");
            case 6:
                return getResourceBundle().getString("msgLessThan");
            case 5:
                return getResourceBundle().getString("msgLessOrEqualThan");
            default:
                return "?";
        }
    }

    /**
     * Uses the Transaction connection with no criteria, so sqlStatement runs as given.
     */
    @Override
    public Object selectOneColumnGeneric(String sqlStatement) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        return selectOneColumnGeneric(conn, sqlStatement, null);
    }

    @Override
    public Object selectOneColumnGeneric(String sqlStatement, SelectionCriteria sc) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        return selectOneColumnGeneric(conn, sqlStatement, sc);
    }


    public Object selectOneColumnGeneric(Connection conn, String sqlStatement) throws ServerArchipelException {
        return selectOneColumnGeneric(conn, sqlStatement, null);
    }


    /**
     * With criteria, the where text is appended directly after sqlStatement and starts with the
     * first condition's AND or OR. sqlStatement must therefore already end with a condition that
     * can be joined, such as "... WHERE 1 = 1". Returns the first column of the first row, or null
     * when there is no row. Errors go to handleWithLogOnly, and ret stays null then.
     */
    public Object selectOneColumnGeneric(Connection conn, String sqlStatement, SelectionCriteria sc) throws ServerArchipelException {
        Object ret = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlWhere = "";

        try {
            if (sc != null) {
                sqlWhere = getSQLWhereForOneColumnGeneric(sc);

                sqlStatement = sqlStatement + sqlWhere + " ";
            }

            stmt = conn.prepareStatement(sqlStatement);
            if (sc != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                ret = rs.getObject(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());

        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        return ret;
    }

    /**
     * Writes each condition as its boolean operator, a space and the helper's clause, the first
     * condition included. Example: conditions (AND, STATUS, =) and (OR, TYPE, =) give "  AND
     * <clause> OR <clause>". Null criteria or zero conditions return null.
     */
    public String getSQLWhereForOneColumnGeneric(SelectionCriteria sc) {

        if (sc == null) {
            return null;
        }

        int noOfConditions = sc.getNoConditions();

        if (noOfConditions == 0) {
            return null;
        }

        String sqlWhere = "  " + getBooleanOperator(sc.getBoolOperator(0)) + " " + getOneWhereClause("", sc.getField(0), sc.getRelOperator(0));

        for (int i = 1; i < noOfConditions; i++) {
            sqlWhere = sqlWhere.concat(" " + getBooleanOperator(sc.getBoolOperator(i)) + " " + getOneWhereClause("", sc.getField(i), sc.getRelOperator(i)));
        }

        return sqlWhere;
    }

    /**
     * This piece of code will reload several times the LOAD SELECT statement added a sleep between reload
     */
    public ResultSet reload(PreparedStatement stmt, T obj) throws Exception {

        ResultSet rs = null;

        // Only positive IDs are retried. stmt runs up to two more times, each run preceded by a
        // log line and a 500 ms pause, and retrying stops once a row is found. The returned result
        // set is already on that row, and stmt must still have its parameters bound. No row after
        // both runs, or an ID of 0 or less, throws code 1403.
        if (obj.getID() > 0) {
            boolean statusLoad = false;
            for (int i = 0; i < 2; i++) {
                if (!statusLoad) {
                    Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());
                    ExceptionHandlerServer.addToLog("Time : " + currentTimestamp + " SQL : " + LOAD +
                            " for id =  " + obj.getID() + " FAILED!!");

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag when the sleep is cut short; the query still
                        // runs.
                        Thread.currentThread().interrupt();
                    }
                    rs = stmt.executeQuery();
                    if (rs.next()) {
                        statusLoad = true;
                        ExceptionHandlerServer.addToLog("Time : " + currentTimestamp + " id : " + obj.getID()
                                + " loaded OK after reload nr : " + i);
                    }
                }
            }

            if (!statusLoad) {
                throw new SQLException("", "", 1403);
            }
        } else {
            ExceptionHandlerServer.addToLog(LOAD + " for id =  " + obj.getID() + " not found!!");
            throw new SQLException("", "", 1403);
        }

        return rs;
    }

    /**
     * Looks for ",col," inside visibleColumns; a value of exactly "," means every column is
     * visible. Example: ",2,5," matches column 5 but not column 1.
     */
    public boolean isVisibleCol(String visibleColumns, int col1) {
        String tmp = "," + col1 + ",";

        return ",".equals(visibleColumns) || visibleColumns.indexOf(tmp) >= 0;
    }

    /**
     * Reads all lines and adds "\n" after each, so line endings become "\n" and the text ends with
     * "\n" unless the reader was empty. The reader is closed in every case. An IOException is
     * logged and the text read so far is returned.
     */
    public static StringBuilder saveReader(Reader body) {
        if (body == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            BufferedReader b = new BufferedReader(body);
            while ((line = b.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        } finally {
            try {
                body.close();
            } catch (Exception ignore) {
            }
        }
        return sb;
    }

    /**
     * Null for a null reader; otherwise the text that saveReader collected.
     */
    public static String getStrFromReader(Reader body) {
        if (body == null) {
            return null;
        }
        StringBuilder result = saveReader(body);

        if (result == null) {
            return null;
        }
        return result.toString();
    }

    /**
     * Adds the value to the current value of the column, treating a null column as zero.
     */
    @Override
    public void updateByAddingToColumn(String tableName, String columnWhere, Object valueWhere, String columnToUpdate, Object value)
            throws ServerArchipelException {
        // Unlike updateColumn, there is no overload here for a null value.
        if (value == null) {
            throw new IllegalArgumentException("Value is null, please use method with sqlType ");
        }
        Connection con = null;

        PreparedStatement stmt = null;

        try {

            con = Transaction.getConnection();

            //if they sum up two null values, the result is null, which is not good
            String sqlStatement = "UPDATE " + tableName + " SET " + columnToUpdate + " = ? + " + "NVL(" + columnToUpdate + ",0), " +
                    "SYSTEMUSER_ID = ?, TIMESTAMP = ?  WHERE " + columnWhere + " = ? ";

            stmt = con.prepareStatement(sqlStatement);

            // Parameter 1 is the amount added, and NVL makes a null column count as 0: null plus 5
            // stores 5, and 3 plus 5 stores 8. The row is also stamped with the session user and
            // the current time.
            if (value instanceof Long) {

                stmt.setLong(1, ((Long) value).longValue());

            } else if (value instanceof Integer) {

                stmt.setInt(1, ((Integer) value).intValue());

            } else if (value instanceof String) {

                stmt.setString(1, (String) value);

            } else if (value instanceof Double) {

                stmt.setDouble(1, (Double) value);

            } else if (value instanceof java.sql.Date) {

                stmt.setDate(1, (java.sql.Date) value);

            } else if (value instanceof Timestamp) {

                stmt.setTimestamp(1, (Timestamp) value);

            } else {
                throw new IllegalArgumentException("Wrong value class: " + value + " for column " + columnToUpdate);
            }

            stmt.setLong(2, getSysUserID());

            stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));

            if (valueWhere != null) {
                if (valueWhere instanceof Long) {

                    stmt.setLong(4, ((Long) valueWhere).longValue());

                } else if (valueWhere instanceof Integer) {

                    stmt.setInt(4, ((Integer) valueWhere).intValue());

                } else if (valueWhere instanceof String) {

                    stmt.setString(4, (String) valueWhere);

                } else if (valueWhere instanceof Double) {

                    stmt.setDouble(4, (Double) valueWhere);

                } else if (valueWhere instanceof java.sql.Date) {

                    stmt.setDate(4, (java.sql.Date) valueWhere);

                } else if (valueWhere instanceof Timestamp) {

                    stmt.setTimestamp(4, (Timestamp) valueWhere);

                } else {
                    throw new IllegalArgumentException("Wrong value Where class: " + valueWhere + " for  column " + columnWhere);
                }
            }

            stmt.execute();

        } catch (Exception ex) {

            ExceptionHandlerServer.handle(ex);

        } finally {

            DbUtils.close(stmt);

        }
    }

    /**
     * @return true when order is used.
     */
    protected boolean[] getOrdereredColumns(SelectionCriteria sc, int maxCol) {
        // Duplicate columns are removed from the ordered list, with the +1 offset when it differs
        // from the visible list. The array has maxCol + 1 slots, and each entry marks the slot of
        // its absolute value, so negative and positive entries mark the same slot. Example:
        // ordered [2, -4] marks slots 2 and 4.
        ArrayList visibleColumns = sc.getVisibleColumns();
        ArrayList<Integer> orderedColumns = sc.getOrderedColumns();

        removeDuplicateColumns(visibleColumns, orderedColumns);

        boolean[] result = new boolean[maxCol + 1];   // first is zero
        Iterator<Integer> it = orderedColumns.iterator();

        while (it.hasNext()) {
            int idx = it.next();
            result[Math.abs(idx)] = true;
        }
        return result;
    }

    /**
     * Loads BUNDLE_NAME in the session locale.
     */
    protected ABSResourceBundle getResourceBundle() {
        return getResourceBundle(BUNDLE_NAME);
    }

    protected ABSResourceBundle getResourceBundle(String bundleName) {
        // Falls back to the JVM default locale when no session is current.
        return ABSResourceBundle.getBundle(bundleName, (getSession() == null ? Locale.getDefault() : getSession().getLocale()));
    }

    /**
     * Current session from ServerSessionMgr; create, store and checkTimestamp read isConversion
     * from it.
     */
    protected Session getSession() {
        return ServerSessionMgr.getCurrentSession();
    }

    /**
     * ID of the session user's profile. It is passed to the subclass create and store methods and
     * bound by the update helpers here.
     */
    protected long getSysUserID() {
        return getSession().getSysUserProfile().getID();
    }

    /**
     * Session variables are keyed by this delegate's concrete class plus the key, so different
     * delegate classes keep separate values.
     */
    protected void setSessionVariable(String key, Object value) {
        SessionCache.setSessionVariable(getClass(), key, value);
    }

    @SuppressWarnings("unchecked")
    protected <U> U getSessionVariable(String key) {
        return (U) SessionCache.getSessionVariable(getClass(), key);
    }

    @SuppressWarnings("unchecked")
    protected <U> U getSessionVariable(String key, U defaultValue) {
        return SessionCache.getSessionVariable(getClass(), key, defaultValue);
    }

    protected Byte getSessionVariableByteType(String key, Byte defaultValue) {
        return SessionCache.getSessionVariable(getClass(), key, defaultValue);
    }

    protected Short getSessionVariableShortType(String key, Short defaultValue) {
        return SessionCache.getSessionVariable(getClass(), key, defaultValue);
    }

    protected Integer getSessionVariableIntegerType(String key, Integer defaultValue) {
        return SessionCache.getSessionVariable(getClass(), key, defaultValue);
    }

    protected Long getSessionVariableLongType(String key, Long defaultValue) {
        return SessionCache.getSessionVariable(getClass(), key, defaultValue);
    }

    protected Float getSessionVariableFloatType(String key, Float defaultValue) {
        return SessionCache.getSessionVariable(getClass(), key, defaultValue);
    }

    protected Double getSessionVariableDoubleType(String key, Double defaultValue) {
        return SessionCache.getSessionVariable(getClass(), key, defaultValue);
    }

    protected Character getSessionVariableCharacterType(String key, Character defaultValue) {
        return SessionCache.getSessionVariable(getClass(), key, defaultValue);
    }

    protected Boolean getSessionVariableBooleanType(String key, Boolean defaultValue) {
        return SessionCache.getSessionVariable(getClass(), key, defaultValue);
    }

    public void removeSessionVariable(String key) {
        SessionCache.removeSessionVariable(getClass(), key);
    }

    /**
     * Defaults to true, so errors are logged unless a caller switched this off for the current
     * call.
     */
    protected boolean isLogUniqueConstrainedException() {
        return getSessionVariableBooleanType("logUniqueConstrainedException", true);
    }

    protected void setLogUniqueConstrainedException(boolean logUniqueConstrainedException) {
        setSessionVariable("logUniqueConstrainedException", logUniqueConstrainedException);
    }

    /**
     * Read by lpadForCode; the default is 10 when nothing was set.
     */
    protected void setCodeLength(int codeLength) {
        setSessionVariable("codeLength", codeLength);
    }

    protected int getCodeLength() {
        return getSessionVariableIntegerType("codeLength", 10);
    }

    protected boolean isLogNoDataFoundException() {
        return getSessionVariableBooleanType("logNoDataFoundException", true);
    }

    protected void setLogNoDataFoundException(boolean logNoDataFoundException) {
        setSessionVariable("logNoDataFoundException", logNoDataFoundException);
    }

    /**
     * A session override, when present, replaces the class's own duplicate-column rows.
     */
    @Override
    public int[][] getDuplicateColumnsByRowNumOverride() {
        int[][] overrideValue = getSessionVariable("duplicateColumnsByRowNum", null);
        if (overrideValue != null) {
            return overrideValue;
        } else {
            return duplicateColumnsByRowNum;
        }
    }

    protected void setDuplicateColumnsByRowNumOverride(int[][] overrideValue) {
        setSessionVariable("duplicateColumnsByRowNum", overrideValue);
    }

    /**
     * Same session-first lookup, for the additional-column rows.
     */
    @Override
    public Object[][] getAdditionalColumnsByRowNumOverride() {
        Object[][] overrideValue = getSessionVariable("additionalColumnsByRowNum", null);
        if (overrideValue != null) {
            return overrideValue;
        } else {
            return additionalColumnsByRowNum;
        }
    }

    /**
     * Codes 9 and 10 are the criteria's AND and OR; any other code throws.
     */
    protected String getBooleanOperator(int index) {
        switch (index) {
            case 9:
                return "AND";

            case 10:
                return "OR";
            default:
                throw new IllegalArgumentException("Wrong boolean operator " + index);
        }
    }

    /**
     * Returns the automatic flag of the given type, or null when it cannot be obtained
     */
    public Flag getAutoFlag(int type) {
        // appServerCache is not assigned in this class; if it is null, the resulting exception is
        // logged and null comes back.
        Flag flag = null;
        try {
            flag = appServerCache.getAutoFlag(type);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return flag;
    }

    /**
     * Columns present in both the entity's table and its contract entity's table, in the first
     * table's order. The method reference evaluates getTableColumns for the contract entity once,
     * before the stream runs.
     */
    protected List<String> getSymmetricContractColumns(ContractCompliancyHelper.Entity entity) throws ServerArchipelException {
        return getTableColumns(entity.name())
                .stream()
                .filter(getTableColumns(entity.getContractEntity())::contains)
                .collect(Collectors.toList());
    }

    /**
     * Selects the columns in columnList; fromSqlStatement must supply the FROM clause and contain
     * one ? that is bound to whereId. Returns one list per column holding that column's values row
     * by row, each cast by ContractCompliancyHelper. If a failure reaches the handler and it
     * returns, the lists hold what was read so far.
     */
    protected Map<String, List> mapColumnToValueList(List<String> columnList, String fromSqlStatement, long whereId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = null;

        Map<String, List> columnValuesMap = new HashMap<>();

        sqlStatement = "select ";
        for (String columnName : columnList) {
            columnValuesMap.put(columnName, new ArrayList());
            sqlStatement = sqlStatement + columnName + ", ";
        }

        sqlStatement = ContractCompliancyHelper.removeLastCharSqlStatement(sqlStatement);
        sqlStatement = sqlStatement + fromSqlStatement;

        try {

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, whereId);

            rs = stmt.executeQuery();

            while (rs.next()) {
                for (String columnName : columnList) {
                    columnValuesMap.get(columnName).add(ContractCompliancyHelper.castColumnValue(columnName, rs.getObject(columnName)));
                }

            }

        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);

        } finally {

            DbUtils.close(rs, stmt);
        }

        return columnValuesMap;
    }

    /**
     * The "where 0=1" query returns no rows, but its metadata lists every column. Columns for
     * which filterQueryColumns returns true are left out.
     */
    private List<String> getTableColumns(String entityName) throws ServerArchipelException {
        Connection con = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlStatement = null;

        List<String> resultColumnList = new ArrayList<>();

        try {

            sqlStatement = "select * from " + entityName + " where 0=1";

            stmt = con.prepareStatement(sqlStatement);

            rs = stmt.executeQuery();

            ResultSetMetaData rsmd = rs.getMetaData();

            int columnCount = rsmd.getColumnCount();

            for (int i = 1; i <= columnCount; i++) {
                String columnName = rsmd.getColumnName(i);

                if (!ContractCompliancyHelper.filterQueryColumns(columnName, rsmd.getColumnType(i))) {
                    resultColumnList.add(columnName);
                }
            }

        } catch (Exception e) {

            ExceptionHandlerServer.handle(e);

        } finally {

            DbUtils.close(rs, stmt);
        }

        return resultColumnList;
    }


    /**
     * The generic* methods find the delegate for another object class through
     * getPersistenceDelegateByPO and forward one call to it. Overloads taking poClass use that
     * class instead of the object's runtime class. Their T is a method type parameter, separate
     * from this class's T.
     */
    protected <T extends PersistentObject> void genericLoad(T po) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        pdTable.load(po);
    }


    protected <T extends PersistentObject> void genericLoad(T po, Class<T> poClass) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO(poClass);
        pdTable.load(po);
    }


    protected <T extends PersistentObject> void genericLoad(T po, boolean logNoDataFound) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        pdTable.load(po, logNoDataFound);
    }


    protected <T extends PersistentObject> void genericLoad(T po, boolean logNoDataFound, Class<T> poClass) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO(poClass);
        pdTable.load(po, logNoDataFound);
    }


    /**
     * Returns the new ID produced by the other delegate's create.
     */
    protected <T extends PersistentObject> long genericCreate(T po) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        return pdTable.create(po);
    }

    protected <T extends PersistentObject> long genericCreate(T po, boolean logUniqueConstrainedException) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        return pdTable.create(po, logUniqueConstrainedException);
    }

    protected <T extends PersistentObject> long genericCreate(T po, Class<T> poClass) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO(poClass);
        return pdTable.create(po);
    }

    protected <T extends PersistentObject> void genericStore(T po) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        pdTable.store(po);
    }

    protected <T extends PersistentObject> void genericStore(T po, Class<T> poClass) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO(poClass);
        pdTable.store(po);
    }

    protected <T extends PersistentObject> void genericStoreInfo(T po) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        pdTable.storeInfo(po);
    }

    protected <T extends PersistentObject> void genericLoadInfo(T po) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        pdTable.loadInfo(po);
    }


    protected <T extends PersistentObject> void genericLoadInfo(T po, Class<T> poClass) throws ServerArchipelException {

        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO(poClass);
        pdTable.loadInfo(po);
    }


    protected <T extends PersistentObject> void genericLoadInfo(T po, boolean logNoDataFoundException) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        pdTable.loadInfo(po, logNoDataFoundException);
    }


    protected <T extends PersistentObject> void genericLoadInfo(T po, boolean logNoDataFoundException, Class<T> poClass) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO(poClass);
        pdTable.loadInfo(po, logNoDataFoundException);
    }


    protected <T extends PersistentObject> void genericLoadDetails(T po) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        pdTable.loadDetails(po);
    }


    protected <T extends PersistentObject> void genericLoadDetails(T po, Class<T> poClass) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO(poClass);
        pdTable.loadDetails(po);
    }


    protected <T extends PersistentObject> void genericRemove(long id, Class<T> poClass) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO(poClass);
        pdTable.remove(id);
    }


    /**
     * Forwards the criteria to getCollection on the delegate for poClass.
     */
    protected <T extends PersistentObject> ArrayList<T> genericGetAll(SelectionCriteria sc, Class<T> poClass) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO(poClass);
        return pdTable.getCollection(sc);
    }


    protected <T extends PersistentObject> String getGenericTableFields(Class<T> poClass) {
        return getGenericTableFields((String) null, poClass);
    }


    protected <T extends PersistentObject> String getGenericTableFields(String alias, Class<T> poClass) {
        return getGenericTableFields(alias, true, poClass);
    }


    protected <T extends PersistentObject> String getGenericTableFields(boolean all, Class<T> poClass) {
        return getGenericTableFields(null, all, poClass);
    }


    protected <T extends PersistentObject> String getGenericTableFields(String alias, boolean all, Class<T> poClass) {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO(poClass);
        return pdTable.getTableFields(alias, all);
    }


    protected <T extends PersistentObject> int genericReadDataIntoObject(ResultSet rs, T po, int idx) throws SQLException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        return pdTable.readDataIntoObject(rs, po, idx);
    }


    protected <T extends PersistentObject> int genericReadDataIntoObject(ResultSet rs, T po, int idx, boolean loadAll) throws SQLException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        return pdTable.readDataIntoObject(rs, po, idx, loadAll);
    }


    protected <T extends PersistentObject> int genericReadDataIntoObject(ResultSet rs, T po, int idx, Class<T> poClass) throws SQLException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO(poClass);
        return pdTable.readDataIntoObject(rs, po, idx);
    }


    protected <T extends PersistentObject> int genericReadDataIntoObject(ResultSet rs, T po, int idx, boolean loadAll, Class<T> poClass) throws SQLException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO(poClass);
        return pdTable.readDataIntoObject(rs, po, idx, loadAll);
    }


    /**
     * The child variants cast the delegate they find to IPDPOChild, so the delegate for that class
     * must implement it.
     */
    protected <T extends PersistentObject & IPOChild> void genericRemoveChild(T po) throws ServerArchipelException {
        IPDPOChild<T> pdTable = (IPDPOChild<T>) getPersistenceDelegateByPO((Class<T>) po.getClass());
        pdTable.remove(po);
    }


    protected <T extends PersistentObject & IPOChild> List<T> genericLoadAll(long parentId, Class<T> poClass) throws ServerArchipelException {
        IPDPOChild<T> pdTable = (IPDPOChild<T>) getPersistenceDelegateByPO(poClass);
        return pdTable.loadAll(parentId);
    }


    /**
     * The delegate is chosen by the first element's class; a null or empty list does nothing.
     */
    protected <T extends PersistentObject & IPOChild> void genericStoreAll(long parentID, List<T> objectList) throws ServerArchipelException {
        if (objectList == null || objectList.isEmpty()) {
            return;
        }
        Class<T> poClass = (Class<T>) objectList.get(0).getClass();
        IPDPOChild<T> pdTable = (IPDPOChild<T>) getPersistenceDelegateByPO(poClass);
        pdTable.storeAll(parentID, objectList);
    }


    /**
     * poClass replaces the element class for the delegate lookup.
     */
    protected <T extends PersistentObject & IPOChild> void genericStoreAll(long parentID, List<T> arrayList, Class poClass) throws ServerArchipelException {
        if (arrayList == null || arrayList.isEmpty()) {
            return;
        }
        IPDPOChild<T> pdTable = (IPDPOChild<T>) getPersistenceDelegateByPO(poClass);
        pdTable.storeAll(parentID, arrayList);
    }


    protected <T extends PersistentObject & IPOChild> void genericStoreAll(long parentId, ArrayList<T> objectList, boolean onlyInfo) throws ServerArchipelException {
        if (objectList == null || objectList.isEmpty()) {
            return;
        }
        Class<T> poClass = (Class<T>) objectList.get(0).getClass();
        IPDPOChild<T> pdTable = (IPDPOChild<T>) getPersistenceDelegateByPO(poClass);
        pdTable.storeAll(parentId, objectList, onlyInfo);

    }


    protected <T extends PersistentObject & IPOChild> void genericRemoveAll(long parentId, Class<T> poClass) throws ServerArchipelException {
        IPDPOChild<T> pdTable = (IPDPOChild<T>) getPersistenceDelegateByPO(poClass);
        pdTable.removeAll(parentId);
    }


    protected <T extends PersistentObject & IPOChild> void genericRemoveAll(long parentId, boolean throwNoDataFound, Class<T> poClass) throws ServerArchipelException {
        IPDPOChild<T> pdTable = (IPDPOChild<T>) getPersistenceDelegateByPO(poClass);
        pdTable.removeAll(parentId, throwNoDataFound);
    }


    /**
     * Fetches the bean for the given delegate interface from Main.
     */
    protected <T extends IPersistenceDelegate<?>> T getPD(Class<T> iPersistenceDelegateClass) {
        return Main.getBean(iPersistenceDelegateClass);
    }

    /**
     * Resolves the delegate class by naming pattern and fetches its bean from Main.
     */
    public static <T extends PersistentObject> IPersistenceDelegate<T> getPersistenceDelegateByPO(Class<T> poClass) {
        return (IPersistenceDelegate) Main.getBean(getPDClassForPO(poClass));
    }

    /**
     * Both client classes share PDClient. Otherwise ".bl." and ".entities." in the package become
     * ".dal." and the class name gets a PD prefix, so obvatia.bl.garment.Flag maps to
     * obvatia.dal.garment.PDFlag. Only segments with dots on both sides are replaced, so a class
     * directly in package obvatia.bl keeps that package. A missing class becomes a
     * RuntimeException.
     */
    private static <T extends PersistentObject> Class<?> getPDClassForPO(Class<T> poClass) {
        if (poClass.equals(ClientResident.class) || poClass.equals(ClientPrivatePerson.class)) {
            return PDClient.class;
        }
        String packageName = poClass.getPackage().getName().replace(".bl.", ".dal.").replace(".entities.", ".dal.");
        String className = "PD" + poClass.getSimpleName();
        try {
            return Class.forName(packageName + '.' + className);
        } catch (ClassNotFoundException e) {
            // PD not found
            throw new RuntimeException(e);
        }
    }

    /**
     * Placeholder form: writes size question marks and no literal values.
     */
    public static String prepareConditionsForSqlInSplitted(String columnName, int size) {
        return prepareConditionsForSqlInSplitted(columnName, null, size);
    }

    /**
     * Writes " ( col in (...) OR col in (...) ) " with at most SELECT_SPLIT_SIZE entries per IN
     * list. With possibleValues, size is taken from the list and the values are written as
     * literals. Strings are quoted, chosen by the first element's type. Without values, size
     * placeholders are written. Returns "" when there is nothing to write.
     */
    public static String prepareConditionsForSqlInSplitted(String columnName, List<?> possibleValues, int size) {
        int splitSize = SELECT_SPLIT_SIZE;
        String sqlStatement = "";
        boolean isLast = false;
        boolean isLastNoMoreItems = false;

        if (splitSize == 0) {
            return sqlStatement;
        }

        StringBuilder builder = new StringBuilder(sqlStatement);
        builder.append(" ( ");

        if ((possibleValues == null || possibleValues.isEmpty()) && size <= 0) {
            return sqlStatement;
        }

        int currentPosition = 0;

        boolean isString = false;

        if (possibleValues != null && !possibleValues.isEmpty()) {
            size = possibleValues.size();
            isString = (possibleValues.get(0) instanceof String);
        }

        // k runs from 0 to size / splitSize inclusive. Example: size 1000 makes round 0 write 999
        // entries and round 1, the last, write the remaining 1 after " OR ". With size 999 the
        // last round has no entries left, so it writes neither OR nor a list.
        for (int k = 0; k <= (size / splitSize); k++) {
            if (k == (size / splitSize)) {
                isLast = true;

                if (size == (k * splitSize)) {
                    isLastNoMoreItems = true;
                }
            }

            // A length of 3 means only " ( " has been written, so the first list gets no OR in
            // front.
            builder.append((builder.length() != 3) && !isLastNoMoreItems ? " OR " : "");

            if (!isLastNoMoreItems) {
                if (possibleValues != null && !possibleValues.isEmpty()) {
                    builder.append(columnName + " in ( ");

                    if (isString) {
                        // Doubling single quotes keeps a quote inside a value within the string
                        // literal.
                        builder.append("'" + String.valueOf(possibleValues.get(currentPosition)).replace("'", "''") + "'");
                    } else {
                        builder.append(possibleValues.get(currentPosition));
                    }

                    currentPosition++;
                } else {
                    builder.append(columnName + " in (? ");
                }
            }
            int max = 0;
            if (!isLast) {
                max = splitSize;
            } else {
                max = size - (k * splitSize);
            }

            for (int j = 1; j < max; j++) {
                if (possibleValues != null && !possibleValues.isEmpty()) {
                    builder.append(" , ");

                    if (isString) {
                        builder.append("'" + String.valueOf(possibleValues.get(currentPosition++)).replace("'", "''") + "'");
                    } else {
                        builder.append(possibleValues.get(currentPosition++));
                    }
                } else {
                    builder.append(", ? ");
                }
            }
            builder.append(max > 0 ? " )" : "");
        }

        builder.append(" ) ");
        sqlStatement = builder.toString();
        return sqlStatement;
    }

    /**
     * Placeholder-only NOT IN lists joined by AND, with no surrounding parentheses. Example: size
     * 5 with splitSize 2 gives "col not in (? , ?  ) AND col not in (? , ?  ) AND col not in (?
     * )". A splitSize of 0, or size 0, returns "".
     */
    public static String prepareConditionsForSqlNotInSplitted(String columnName, int size, int splitSize) {
        String sqlStatement = "";
        boolean isLast = false;
        boolean isLastNoMoreItems = false;

        if (splitSize == 0) {
            return sqlStatement;
        }

        StringBuilder builder = new StringBuilder(sqlStatement);

        for (int k = 0; k <= (size / splitSize); k++) {

            if (k == (size / splitSize)) {
                isLast = true;

                if (size == (k * splitSize)) {
                    isLastNoMoreItems = true;
                }
            }

            builder.append(builder.length() != 0 && !isLastNoMoreItems ? " AND " : "");

            if (!isLastNoMoreItems) {
                builder.append(columnName + " not in (? ");
            }

            int max = 0;
            if (!isLast) {
                max = splitSize;
            } else {
                max = size - (k * splitSize);
            }

            for (int j = 1; j < max; j++) {
                builder.append(", ? ");
            }
            builder.append(max > 0 ? " )" : "");
        }

        sqlStatement = builder.toString();
        return sqlStatement;

    }

    /**
     * Needs a scrollable result set. It jumps to the last row to read the count, then returns to
     * the row it started on, or to before the first row if it started there. An empty set gives 0.
     */
    public static int getRowCount(ResultSet set) throws SQLException {
        int currentRow = set.getRow();
        int rowCount = set.last() ? set.getRow() : 0;

        if (currentRow == 0) {
            set.beforeFirst();
        } else {
            set.absolute(currentRow);
        }

        return rowCount;
    }

    /**
     * Example: 3 gives "( ?, ?,  ?) "; 0 or less still gives one marker, "(  ?) ".
     */
    public static String addMarksInSQLStatement(int n) {
        String results = "( ";

        StringBuilder builder = new StringBuilder();
        ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[]{results});

        for (int i = 0; i < n - 1; i++) {
            ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[]{"?, "});
        }

        ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[]{" ?) "});
        results = builder.toString();

        return results;
    }

    /**
     * Writes "(1,col) in ((1,v1),(1,v2))", with DTONumber entries written as their ID. Example:
     * [7, 9] gives "(1,ID) in ((1,7),(1,9))". The last comma is replaced by the closing
     * parenthesis.
     */
    public static String prepareConditionsForOptimizedSqlIn(String columnName, ArrayList listID) {

        StringBuilder clause = new StringBuilder("(1," + columnName + ") in (");

        if (listID == null || listID.isEmpty()) {
            return clause.toString();
        }

        for (int i = 0; i < listID.size(); i++) {

            String value = String.valueOf(listID.get(i) instanceof DTONumber ? ((DTONumber) listID.get(i)).getID() : (listID.get(i)));

            clause.append("(1," + value + "),");
        }

        clause.replace(clause.length() - 1, clause.length(), ")");

        return clause.toString();

    }

    /**
     * returns dayOfWeek accordin to locale from where server is
     */
    public static int getLocalizedDayOfWeek(java.util.Date utilDate) {
        // Pattern "e" gives the localized day-of-week number under the JVM default locale, so the
        // same date can give different numbers: Monday is 1 where weeks start on Monday and 2
        // where they start on Sunday. The date is taken in the system time zone.
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("e", Locale.getDefault());

        return Integer.valueOf(Instant.ofEpochMilli(utilDate.getTime())
                .atZone(ZoneId.systemDefault())
                .toLocalDate()
                .format(dtf));

    }

    /**
     * Removes milliseconds from the timestamp
     */
    public static Timestamp removeMilliseconds(Timestamp timestamp) {
        // Example: 10:15:30.789 becomes 10:15:30.000. Sub-millisecond nanos are dropped too, since
        // the result is rebuilt from milliseconds.
        Calendar cal = ABSCalendar.getInstance();
        cal.setTime(timestamp);
        cal.set(Calendar.MILLISECOND, 0);

        return new Timestamp(cal.getTimeInMillis());
    }

    /**
     * Lists every date from startDate to endDate inclusive as java.sql.Date text (yyyy-mm-dd), so
     * a three-day span gives three strings. A null date, or a start after the end, gives an empty
     * list.
     */
    protected static ArrayList<String> calculateAllDatesInPeriodToString(Date startDate, Date endDate) {
        ArrayList<String> helperDates = new ArrayList<>();

        if (startDate == null || endDate == null) {
            return helperDates;
        }

        Date date = startDate;

        while (ABSDateUtils.compareSQLDates(date, endDate) <= 0) {
            helperDates.add(date.toString());

            date = ABSDateUtils.getDatePlusDays(date, 1);
        }
        return helperDates;
    }

    /**
     * Example: 2 gives "((?,?), (?,?))"; anything below 1 gives "".
     */
    public static String addPairMarksInSQLStatement(int n) {
        if (n < 1) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[]{"((?,?)"});

        for (int i = 0; i < n - 1; i++) {
            ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[]{", (?,?)"});
        }

        ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[]{")"});
        return builder.toString();
    }

    /**
     * Same where-clause handling as the untyped variant, on the Transaction connection. A
     * Timestamp type reads the column with getTimestamp; other types use getObject and are not
     * converted to type.
     */
    @Override
    public Object selectOneColumnGeneric(String sqlStatement, SelectionCriteria sc, Class type) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlWhere = "";

        try {
            if (sc != null) {
                sqlWhere = getSQLWhereForOneColumnGeneric(sc);
                sqlStatement = sqlStatement + sqlWhere + " ";
            }

            stmt = conn.prepareStatement(sqlStatement);
            if (sc != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                if (type.equals(Timestamp.class)) {
                    return rs.getTimestamp(1);
                } else {
                    return rs.getObject(1);
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    protected <T extends PersistentObject> void genericLoadInfoByNumber(T po, long poNumber) throws ServerArchipelException {
        genericLoadInfoByNumber(po, poNumber, true);
    }

    protected <T extends PersistentObject> void genericLoadInfoByNumber(T po, long poNumber, boolean useNumberPrefix) throws ServerArchipelException {
        genericLoadInfoByNumber(po, poNumber, useNumberPrefix, false);
    }

    /**
     * Finds the ID by number in the table named after the upper-cased simple class name; Flag with
     * the prefix gives " select FLAG_ID from FLAG where  FLAGNUMBER = 12". The value read is
     * converted by ABSNumberUtils.toInt, with -1 as its fallback, and set on po. With loadInfo
     * true the full load runs, details included, whatever ID was found.
     */
    protected <T extends PersistentObject> void genericLoadInfoByNumber(T po, long poNumber, boolean useNumberPrefix, boolean loadInfo) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        String poName = po.getClass().getSimpleName().toUpperCase();
        String sqlString = " select " + poName + "_ID from " + poName + " where  " + (useNumberPrefix ? poName : "") + "NUMBER = " + poNumber;
        long id = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString), -1);
        po.setID(id);
        if (loadInfo) {
            pdTable.load(po);
        }
    }

    protected <T extends PersistentObject> void genericLoadInfoByCode(T po, String poCode) throws ServerArchipelException {
        genericLoadInfoByCode(po, poCode, true);
    }

    protected <T extends PersistentObject> void genericLoadInfoByCode(T po, String poCode, boolean useEntityCodePrefix) throws ServerArchipelException {
        genericLoadInfoByCode(po, poCode, useEntityCodePrefix, false);
    }

    /**
     * Same lookup by CODE, with the code written as a quoted literal. Unlike the number variant,
     * it loads only when an ID above 0 was found, and it uses loadInfo, so details are not loaded.
     */
    protected <T extends PersistentObject> void genericLoadInfoByCode(T po, String poCode, boolean useEntityCodePrefix, boolean loadInfo) throws ServerArchipelException {
        IPersistenceDelegate<T> pdTable = getPersistenceDelegateByPO((Class<T>) po.getClass());
        String poName = po.getClass().getSimpleName().toUpperCase();
        // quotes in the code are doubled so the literal cannot be broken out of
        String escapedCode = poCode == null ? null : poCode.replace("'", "''");
        String sqlString = " select " + poName + "_ID from " + poName + " where  " + (useEntityCodePrefix ? poName : "") + "CODE = '" + escapedCode + "'";
        long id = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString), -1);
        po.setID(id);
        if (loadInfo && id > 0) {
            pdTable.loadInfo(po);
        }
    }

    /**
     * Throws UniqueConstrainedException, with ex as its cause, when unique-constraint logging is
     * off for this delegate class and ex carries code 1 or -1. Otherwise ex goes to the handler.
     */
    public void handleUniqueConstrainedExceptionLogging(Exception ex) throws ServerArchipelException {
        if (!isLogUniqueConstrainedException() && isNotLoggableException(ex)) {
            throw new UniqueConstrainedException(((SQLException) ex).getErrorCode()
                    + "", ex.getMessage(), ex);
        } else {
            ExceptionHandlerServer.handle(ex);
        }
    }

}
