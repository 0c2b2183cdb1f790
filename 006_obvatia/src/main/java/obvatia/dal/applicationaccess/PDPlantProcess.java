/*
 * Maps plant process rows in the PLANTPROCESS table to PlantProcess objects and runs the database
 * work that scheduled plant processes need. The SQL templates set in the constructor are bound by
 * createOrStore for inserts and updates and read back by loadInfo, while getCollection builds a
 * filtered query with joins to script, server and cluster tables. Before create and store, three
 * checks reject a second active row for the same plant and one of a fixed set of process IDs,
 * sharing checkForAnotherSQProcess for the lookup. Other methods read and update status columns
 * for the scheduler and call stored procedures for individual processes. Several calls take the
 * plant, user and log job ID from the current session or from the plant process passed in.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.AbsLogProcessJobPart;
import obvatia.bl.applicationaccess.AppServerCluster;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.InvoiceJob;
import obvatia.bl.database.DatabaseScript;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServerConfig;
import obvatia.dal.AbsConnectionInvocationHandler;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.transactiondebug.ABSConnection;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.io.BufferedWriter;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import oracle.jdbc.OracleConnection;

import org.springframework.stereotype.Repository;

/**
 * PersistenceDelegate for: PlantProcess
 */
@Repository
public class PDPlantProcess extends PersistenceDelegate<PlantProcess> {

    /**
     * Source of this server's host name, port and ApplicationServer record; isAnyProcessInProgress
     * and setToFailedProcessesInProgress use it to pick only the rows that concern this server.
     */
    private AppServerConfig appServerConfig;

    /**
     * Sets the four SQL templates the base class uses. Their column order is a contract:
     * createOrStore binds parameters and loadInfo reads columns by position, so any column added,
     * removed or moved here must be changed in both methods in the same place.
     */
    public PDPlantProcess() {
        // Eighteen columns with PLANTPROCESS_ID first, so createOrStore binds the new ID at
        // parameter 1 and the other 17 values at 2 to 18.
        CREATE = "insert into PLANTPROCESS (PLANTPROCESS_ID, PROCESS_ID, PLANT_ID, FREQUENCY, STARTTIME, STATUS, " +
            "SCHEDULEDDATETIME, LASTRUN, PROCESSEDBYAPPSRV_ID, APPSERVERCLUSTER_ID, ACTIVE, SCHEDULEDSCRIPT_ID, " +
            "PRESCRIPT_ID, POSTSCRIPT_ID, REMARK, MODIFICATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP) values (" +
            getParams(18) + ")";

        // The 17 data columns come first and the key is the last placeholder, number 18;
        // createOrStore binds the ID only after the data on the store path for this reason.
        STORE = "update PLANTPROCESS set PROCESS_ID = ?, PLANT_ID = ?, FREQUENCY = ?, STARTTIME = ?, STATUS = ?, " +
            "SCHEDULEDDATETIME = ?, LASTRUN = ?, PROCESSEDBYAPPSRV_ID = ?, APPSERVERCLUSTER_ID = ?, ACTIVE = ?, " +
            "SCHEDULEDSCRIPT_ID = ?, PRESCRIPT_ID = ?, POSTSCRIPT_ID = ?, REMARK = ?, " +
            "MODIFICATIONTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where " +
            "PLANTPROCESS_ID = ? ";

        // PLANTPROCESS_ID is column 1 and loadInfo starts reading at column 2, because the ID is
        // already known from the object being loaded.
        LOAD = "select PLANTPROCESS_ID, PROCESS_ID, PLANT_ID, FREQUENCY, STARTTIME, STATUS, SCHEDULEDDATETIME, " +
            "LASTRUN, PROCESSEDBYAPPSRV_ID, APPSERVERCLUSTER_ID, ACTIVE, SCHEDULEDSCRIPT_ID, PRESCRIPT_ID, " +
            "POSTSCRIPT_ID, REMARK, MODIFICATIONTIMESTAMP, SYSTEMUSER_ID, " +
            "TIMESTAMP from PLANTPROCESS where PLANTPROCESS_ID = ? ";

        REMOVE = "delete from PLANTPROCESS where PLANTPROCESS_ID = ? ";
    }

    /**
    * @param criteria SelectionCriteria
    * @return ArrayList
    * @throws ServerArchipelException
    */
    @Override
    public ArrayList<PlantProcess> getCollection(final SelectionCriteria criteria) throws ServerArchipelException {

        // Every row becomes a new PlantProcess; process, plant, application server and cluster
        // references get their own details loaded through genericLoadInfo, while the three script
        // references get only code and description from the joins in this same query.
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<PlantProcess> plantProcesses = null;

        try {
            // Result columns 1 to 18 are the PLANTPROCESS fields in the same order as LOAD,
            // followed by code and description of the scheduled script (19, 20), the pre script
            // (21, 22) and the post script (23, 24). The reading loop relies on that order. The
            // where clause starts as 0 = 0 so a criteria clause can be appended with a plain " and
            // ".
            String sqlStatement =
"select PP.PLANTPROCESS_ID, PP.PROCESS_ID, PP.PLANT_ID, PP.FREQUENCY, PP.STARTTIME, PP.STATUS, \n" +
"       PP.SCHEDULEDDATETIME, PP.LASTRUN, PP.PROCESSEDBYAPPSRV_ID, PP.APPSERVERCLUSTER_ID, \n" +
"       PP.ACTIVE, PP.SCHEDULEDSCRIPT_ID, PP.PRESCRIPT_ID, PP.POSTSCRIPT_ID, PP.REMARK, PP.MODIFICATIONTIMESTAMP, \n" +
"       PP.SYSTEMUSER_ID, PP.TIMESTAMP, S.CODE, S.DESCRIPTION, " +
"PRE.CODE, PRE.DESCRIPTION, POST.CODE, POST.DESCRIPTION \n" +
" from PLANTPROCESS PP " +
" left outer join DATABASESCRIPT S on PP.SCHEDULEDSCRIPT_ID=S.DATABASESCRIPT_ID " +
" left outer join DATABASESCRIPT PRE on PP.PRESCRIPT_ID=PRE.DATABASESCRIPT_ID " +
" left outer join DATABASESCRIPT POST on PP.POSTSCRIPT_ID=POST.DATABASESCRIPT_ID " +
" left outer join APPLICATIONSERVER A on PP.PROCESSEDBYAPPSRV_ID = A.APPLICATIONSERVER_ID " +
" left outer join APPSERVERCLUSTER on APPSERVERCLUSTER.APPSERVERCLUSTER_ID = PP.APPSERVERCLUSTER_ID " +
" WHERE 0 = 0 ";

            // getSQLWhere turns the criteria into SQL built from getDBColumnByProperty; a null
            // result means no filter, and then no variables are bound either, so the two checks on
            // sqlWhere must stay in step.
            final String sqlWhere = getSQLWhere(criteria);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" and " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);

            if (sqlWhere != null) {
                doBindVariables(stmt, criteria);
            }

            rs = stmt.executeQuery();

            // The fetch size only sets the starting capacity; the list still grows as rows are
            // added.
            plantProcesses = new ArrayList<PlantProcess>(rs.getFetchSize());
            while (rs.next()) {
                int idx = 1;
                // idx moves through the columns in select order; each read increments it, so a
                // read added or removed here shifts every later column.
                final PlantProcess plantprocess = new PlantProcess(rs.getLong(idx++));
                // getLong returns 0 for SQL NULL, so wasNull right after the read is what tells a
                // missing reference from an ID of 0; the same pattern is used for every nullable
                // foreign key below.
                final long processId = rs.getLong(idx++);
                if (rs.wasNull()) {
                    plantprocess.setProcess(null);
                } else {
                    plantprocess.setProcess(new obvatia.bl.applicationaccess.Process(processId));
                    genericLoadInfo(plantprocess.getProcess());
                }
                // The plant is not checked for NULL, so a NULL PLANT_ID gives a Plant with ID 0
                // that is then passed to genericLoadInfo.
                plantprocess.setPlant(new Plant(rs.getLong(idx++)));
                genericLoadInfo(plantprocess.getPlant());
                plantprocess.setFrequency(rs.getInt(idx++));
                plantprocess.setStartTime(rs.getTime(idx++));
                plantprocess.setStatus(rs.getInt(idx++));
                plantprocess.setScheduledDateTime(rs.getTimestamp(idx++));
                plantprocess.setLastRun(rs.getTimestamp(idx++));
                long id = rs.getLong(idx++);
                if (rs.wasNull()) {
                    plantprocess.setProcessedByAppSrv(null);
                } else {
                    plantprocess.setProcessedByAppSrv(new ApplicationServer(id));
                    genericLoadInfo(plantprocess.getProcessedByAppSrv());
                }
                final long appServerClusterId = rs.getLong(idx++);
                if (rs.wasNull()) {
                    plantprocess.setAppServerCluster(null);
                } else {
                    plantprocess.setAppServerCluster(new AppServerCluster(appServerClusterId));
                    genericLoadInfo(plantprocess.getAppServerCluster());
                }
                // Only the exact string Y means active; N, NULL or any other value yields false.
                plantprocess.setActive("Y".equals(rs.getString(idx++)));
                id = rs.getLong(idx++);
                if (rs.wasNull()) {
                    plantprocess.setScheduledScript(null);
                } else {
                    plantprocess.setScheduledScript(new DatabaseScript(id));
                }
                id = rs.getLong(idx++);
                if (rs.wasNull()) {
                    plantprocess.setPreScript(null);
                } else {
                    plantprocess.setPreScript(new DatabaseScript(id));
                }
                id = rs.getLong(idx++);
                if (rs.wasNull()) {
                    plantprocess.setPostScript(null);
                } else {
                    plantprocess.setPostScript(new DatabaseScript(id));
                }
                plantprocess.setRemark(rs.getString(idx++));
                plantprocess.setModificationTimestamp(rs.getTimestamp(idx++));
                plantprocess.setSystemUserID(rs.getLong(idx++));
                plantprocess.setTimestamp(rs.getTimestamp(idx++));

                // When a script reference is NULL its two joined columns are NULL too and are
                // skipped by adding 2 to idx, so the next script still reads its own pair.
                // Example: no scheduled script moves idx from 19 to 21, where the pre script code
                // sits.
                if (plantprocess.getScheduledScript() != null) {
                    plantprocess.getScheduledScript().setCode(rs.getString(idx++));
                    plantprocess.getScheduledScript().setDescription(rs.getString(idx++));
                } else {
                    idx += 2;
                }

                if (plantprocess.getPreScript() != null) {
                    plantprocess.getPreScript().setCode(rs.getString(idx++));
                    plantprocess.getPreScript().setDescription(rs.getString(idx++));
                } else {
                    idx += 2;
                }

                if (plantprocess.getPostScript() != null) {
                    plantprocess.getPostScript().setCode(rs.getString(idx++));
                    plantprocess.getPostScript().setDescription(rs.getString(idx++));
                } else {
                    idx += 2;
                }

                plantProcesses.add(plantprocess);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }

        return plantProcesses;
    }

    /**
     * Get details of object
     * @param stmt PreparedStatement
     * @param po PersistentObject
     * @throws Exception
     */
    @Override
    public void loadInfo(final PreparedStatement stmt, final PlantProcess po) throws Exception {

        // Fills an existing PlantProcess from the LOAD statement. Unlike getCollection, it loads
        // no referenced details; loadDetails does that as a separate step.
        final PlantProcess plantprocess = po;
        int idx = 1;
        // The key takes parameter 1, which leaves idx at 2, and the same counter is then reused
        // for reading, so the first column read is column 2, PROCESS_ID. Resetting idx to 1 here
        // would shift every field by one column.
        stmt.setLong(idx++, plantprocess.getID());
        ResultSet rs = null;
        try {
            rs = stmt.executeQuery();
            // No row for the ID is reported as an SQLException with vendor code 1403, the same
            // signal createOrStore raises when an update touches no row.
            if (!rs.next()) {
                throw new SQLException("", "", 1403);
            }
            // Process, plant and cluster are not checked for NULL here, so a NULL column gives an
            // object with ID 0; only the server and the three scripts become null references.
            plantprocess.setProcess(new obvatia.bl.applicationaccess.Process(rs.getLong(idx++)));
            plantprocess.setPlant(new Plant(rs.getLong(idx++)));
            plantprocess.setFrequency(rs.getInt(idx++));
            plantprocess.setStartTime(rs.getTime(idx++));
            plantprocess.setStatus(rs.getInt(idx++));
            plantprocess.setScheduledDateTime(rs.getTimestamp(idx++));
            plantprocess.setLastRun(rs.getTimestamp(idx++));
            final long id = rs.getLong(idx++);
            if (rs.wasNull()) {
                plantprocess.setProcessedByAppSrv(null);
            } else {
                plantprocess.setProcessedByAppSrv(new ApplicationServer(id));
            }
            plantprocess.setAppServerCluster(new AppServerCluster(rs.getLong(idx++)));
            plantprocess.setActive("Y".equals(rs.getString(idx++)));
            long id2 = rs.getLong(idx++);
            if (rs.wasNull()) {
                plantprocess.setScheduledScript(null);
            } else {
                plantprocess.setScheduledScript(new DatabaseScript(id2));
            }
            id2 = rs.getLong(idx++);
            if (rs.wasNull()) {
                plantprocess.setPreScript(null);
            } else {
                plantprocess.setPreScript(new DatabaseScript(id2));
            }
            id2 = rs.getLong(idx++);
            if (rs.wasNull()) {
                plantprocess.setPostScript(null);
            } else {
                plantprocess.setPostScript(new DatabaseScript(id2));
            }

            plantprocess.setRemark(rs.getString(idx++));
            plantprocess.setModificationTimestamp(rs.getTimestamp(idx++));
            plantprocess.setSystemUserID(rs.getLong(idx++));
            plantprocess.setTimestamp(rs.getTimestamp(idx++));

        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * Loads info of all referenced objects
     * @param po PersistentObject
     * @throws ServerArchipelException
     */
    @Override
    public void loadDetails(final PlantProcess po) throws ServerArchipelException {

        // Process, plant and cluster are loaded without a null check because loadInfo sets them on
        // every load; the server and script references may be null and are loaded only when
        // present.
        final PlantProcess plantprocess = po;
        genericLoadInfo(plantprocess.getProcess());
        genericLoadInfo(plantprocess.getPlant());
        genericLoadInfo(plantprocess.getAppServerCluster());
        if (plantprocess.getProcessedByAppSrv() != null) {
            genericLoadInfo(plantprocess.getProcessedByAppSrv());
        }
        if (plantprocess.getScheduledScript() != null) {
            genericLoadInfo(plantprocess.getScheduledScript());
        }
        if (plantprocess.getPreScript() != null) {
            genericLoadInfo(plantprocess.getPreScript());
        }
        if (plantprocess.getPostScript() != null) {
            genericLoadInfo(plantprocess.getPostScript());
        }

    }

    /**
     * @param obj PersistentObject
     * @throws ServerArchipelException
     */
    @Override
    protected void actionsBeforeCreatePO(final PlantProcess obj) throws ServerArchipelException {

        // The three uniqueness checks run in this order and the first one that finds a conflict
        // throws, so later checks are not reached. Passing true means the object has no row yet
        // and is not excluded from the lookup.
        checkExistAnotherScheduledSQProcess(obj, true);
        checkExistAnotherScheduledProcess(obj, true);
        checkExistAnotherCreditCardTransactionProcess(obj, true);
    }

    /**
     * @param obj PersistentObject
     * @throws ServerArchipelException
     */
    @Override
    protected void actionsBeforeStorePO(final PlantProcess obj) throws ServerArchipelException {

        // Same checks as on create, but false makes the lookup ignore the object's own row, so
        // storing an unchanged active process does not collide with itself.
        checkExistAnotherScheduledSQProcess(obj, false);
        checkExistAnotherScheduledProcess(obj, false);
        checkExistAnotherCreditCardTransactionProcess(obj, false);
    }

    /**
     * @param obj PersistentObject
     * @param createOperation boolean
     * @throws ServerArchipelException
     */
    private void checkExistAnotherCreditCardTransactionProcess(final PersistentObject obj, final boolean createOperation)
    throws ServerArchipelException {

        // Handles process IDs 98, 99 and 145 only. It first rejects a second active row for the
        // same plant and process, then looks for an active row of the counterpart process: 145 for
        // 98 or 99, and 99 for 145. Unlike the other two checks, it does not test the active flag
        // of the object being saved.
        final PlantProcess plantprocess = (PlantProcess) obj;
        String messageType = "";

        // Any other process ID skips the whole method, so the switch defaults below are not
        // reached for a process outside this set.
        if ( (plantprocess.getProcess().getID() == 145)
             || (plantprocess.getProcess().getID() == 99)
             || (plantprocess.getProcess().getID() == 98)) {

            switch ((int) plantprocess.getProcess().getID()) {
                case 98 :
                    {
                        messageType = getResourceBundle().getString("msgPDPlantProcess_CreditCardOrbital_Export");
                        break;
                    }
                case 99 :
                    {
                        messageType = getResourceBundle().getString("msgPDPlantProcess_CreditCardOrbital_Import");
                        break;
                    }
                case 145 :
                    {
                        messageType = getResourceBundle().getString("msgPDPlantProcess_CreditCardEbiz");
                        break;
                    }
                default :
                    break;
            }

            // Conflict with the same process: the message is built from msgPDPlantProcess_7, the
            // label chosen above and msgPDPlantProcess_8.
            if (checkForAnotherSQProcess(plantprocess, createOperation)) {
                throw new ServerArchipelException("\n"
                    + getResourceBundle().getString("msgPDPlantProcess_7")
                    + " "
                    + messageType
                    + " "
                    + getResourceBundle().getString("msgPDPlantProcess_8"), "");
            }

            // A throwaway object holding only the plant and the counterpart process; its ID is
            // unset, so on store the exclusion in checkForAnotherSQProcess uses that unset ID and
            // not the ID of the object being saved.
            final PlantProcess plantProcessAlternative = new PlantProcess();

            long alternativeProcessID;
            if  ( (plantprocess.getProcess().getID() == 99) || (plantprocess.getProcess().getID() == 98) ) {
                alternativeProcessID = 145;
            } else {
                alternativeProcessID = 99;
            }

            plantProcessAlternative.setPlant(plantprocess.getPlant());
            plantProcessAlternative.setProcess(new obvatia.bl.applicationaccess.Process(alternativeProcessID));

            // The label now names the counterpart process, so both 98 and 99 report the Ebiz label
            // and 145 reports the Orbital import label.
            switch ((int) plantprocess.getProcess().getID()) {
                case 98 : {
                    messageType = getResourceBundle().getString("msgPDPlantProcess_CreditCardEbiz");
                    break;
                }
                case 99 : {
                    messageType = getResourceBundle().getString("msgPDPlantProcess_CreditCardEbiz");
                    break;
                }
                case 145 :
                    {
                        messageType = getResourceBundle().getString("msgPDPlantProcess_CreditCardOrbital_Import");
                        break;
                    }
                default :
                    break;
            }

            if (checkForAnotherSQProcess(plantProcessAlternative, createOperation)) {
                throw new ServerArchipelException("\n"
                    + getResourceBundle().getString("msgPDPlantProcess_7")
                    + " "
                    + messageType
                    + " "
                    + getResourceBundle().getString("msgPDPlantProcess_8"), "");
            }
        }
    }

    /**
     *
     * @param obj PersistentObject
     * @param createOperation boolean
     * @throws ServerArchipelException
     */
    private void checkExistAnotherScheduledProcess(final PersistentObject obj,
        final boolean createOperation) throws ServerArchipelException {

        // Applies only when the object is active and its process is 141 or 142. These two IDs
        // exclude each other for a plant: saving an active 141 fails if the same plant has another
        // active 141 or any active 142, and the same holds the other way around.
        final PlantProcess plantprocess = (PlantProcess) obj;

        if ( (plantprocess.isActive())
             && ((plantprocess.getProcess().getID() == 141)
             || (plantprocess.getProcess().getID() == 142))) {

            String messageType = "";

            if (plantprocess.getProcess().getID() == 141) {
                messageType = getResourceBundle().getString("msgPDPlantProcess_ChippingRatesStandard");
            } else if (plantprocess.getProcess().getID() == 142) {
                messageType = getResourceBundle().getString("msgPDPlantProcess_ChippingRatesStock");
            }

            if (checkForAnotherSQProcess(plantprocess, createOperation)) {
                throw new ServerArchipelException("\n"
                    + getResourceBundle().getString("msgPDPlantProcess_7")
                    + " "
                    + messageType
                    + " "
                    + getResourceBundle().getString("msgPDPlantProcess_8"), "");
            }

            final PlantProcess plantProcessAlternative = new PlantProcess();

            long alternativeProcessID;
            // Picks the counterpart: 141 checks against 142 and 142 against 141.
            if (plantprocess.getProcess().getID() == 141) {
                alternativeProcessID = 142;
            } else {
                alternativeProcessID = 141;
            }
            plantProcessAlternative.setPlant(plantprocess.getPlant());
            plantProcessAlternative.setProcess(new obvatia.bl.applicationaccess.Process(alternativeProcessID));

            if (plantprocess.getProcess().getID() == 141) {
                messageType = getResourceBundle()
                                  .getString("msgPDPlantProcess_ChippingRatesStock");
            } else if (plantprocess.getProcess().getID() == 142) {
                messageType = getResourceBundle()
                                  .getString("msgPDPlantProcess_ChippingRatesStandard");
            }

            // The second lookup uses the counterpart object, whose ID is unset, as in the credit
            // card check.
            if (checkForAnotherSQProcess(plantProcessAlternative, createOperation)) {
                throw new ServerArchipelException("\n"
                    + getResourceBundle().getString("msgPDPlantProcess_7")
                    + " "
                    + messageType
                    + " "
                    + getResourceBundle().getString("msgPDPlantProcess_8"), "");
            }
        }
    }

    /**
     * create or modify information into database
     * @param stmt PreparedStatement
     * @param po PersistentObject
     * @param sysUserID long
     * @param createOperation bool
     * @return long
     * @throws Exception
     */
    public long createOrStore(final PreparedStatement stmt, final PersistentObject po, final long sysUserID,
        final boolean createOperation) throws Exception {

        // Binds every column for CREATE or STORE, runs the statement and returns the object's ID.
        // On create a new ID is taken from getTableNextID and written back to the object before
        // any other binding, so the object carries its ID even if the insert fails later.
        long id = 0;
        int idx = 1;
        final PlantProcess plantprocess = (PlantProcess) po;
        // On create the key is parameter 1 and the data follows at 2 to 18; on store the data is
        // at 1 to 17 and the key is bound last, matching the layout of the two templates.
        if (createOperation) {
            id = getTableNextID(Transaction.getConnection(), "PLANTPROCESS");
            stmt.setLong(idx++, id);
            po.setID(id);
        }

        // Process, plant and cluster are read without a null check, so an object missing any of
        // them fails here with a NullPointerException before the statement runs.
        stmt.setLong(idx++, plantprocess.getProcess().getID());
        stmt.setLong(idx++, plantprocess.getPlant().getID());
        stmt.setInt(idx++, plantprocess.getFrequency());

        // Start time, server and the three scripts are bound as typed NULLs when absent; the
        // scheduled and last-run timestamps are passed straight to setTimestamp, null or not.
        if (plantprocess.getStartTime() != null) {
            stmt.setTime(idx++, plantprocess.getStartTime());
        } else {
            stmt.setNull(idx++, Types.TIME);
        }

        stmt.setInt(idx++, plantprocess.getStatus());
        stmt.setTimestamp(idx++, plantprocess.getScheduledDateTime());
        stmt.setTimestamp(idx++, plantprocess.getLastRun());

        if (plantprocess.getProcessedByAppSrv() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, plantprocess.getProcessedByAppSrv().getID());
        }

        stmt.setLong(idx++, plantprocess.getAppServerCluster().getID());
        stmt.setString(idx++, plantprocess.isActive() ? "Y" : "N");

        if (plantprocess.getScheduledScript() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, plantprocess.getScheduledScript().getID());
        }

        if (plantprocess.getPreScript() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, plantprocess.getPreScript().getID());
        }

        if (plantprocess.getPostScript() == null) {
            stmt.setNull(idx++, Types.NUMERIC);
        } else {
            stmt.setLong(idx++, plantprocess.getPostScript().getID());
        }

        // The remark is streamed as characters with its length, and a missing remark is bound as a
        // CLOB NULL, so the column is handled as a large text column.
        if (plantprocess.getRemark() == null) {
            stmt.setNull(idx++, Types.CLOB);
        } else {
            final String remark = plantprocess.getRemark();
            stmt.setCharacterStream(idx++, new StringReader(remark), remark.length());
        }
        stmt.setTimestamp(idx++, plantprocess.getModificationTimestamp());
        stmt.setLong(idx++, sysUserID);
        // TIMESTAMP always gets the current local time of this server, whatever the object holds;
        // MODIFICATIONTIMESTAMP is taken from the object.
        stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));


        // After the 17 data parameters idx is 18 on the store path, the key placeholder in STORE.
        if (!createOperation) {
            stmt.setLong(idx, po.getID());
        }

        final int rows = stmt.executeUpdate();

        // An update that changes no row means the ID no longer exists and is reported with vendor
        // code 1403; an insert is not checked this way.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }

        // Returns the new ID on create and the unchanged ID on store.
        return po.getID();
    }

    @Override
    public long create(final PreparedStatement stmt, final PlantProcess po, final long sysUserID) throws Exception {
        // Binds the CREATE statement through the shared routine, which assigns the new ID.
        return this.createOrStore(stmt, po, sysUserID, true);
    }

    @Override
    public void store(final PreparedStatement stmt, final PlantProcess po, final long sysUserID) throws Exception {
        // Binds the STORE statement through the shared routine; a missing row raises the 1403
        // SQLException.
        this.createOrStore(stmt, po, sysUserID, false);
    }

    /**
     * retrieve mapped data base column for certain property
     * @param pName String
     * @return String
     */
    @Override
    public String getDBColumnByProperty(final String pName) {
        // Maps criteria property names to columns under the PP alias used by getCollection.
        // APPSERVERCLUSTER_ID is matched by its column name, not by a property name like the
        // others.
        if ("plant".equals(pName)) {
            return "PP.PLANT_ID";
        } else if (pName.equals("APPSERVERCLUSTER_ID")) {
            return "PP.APPSERVERCLUSTER_ID";
        } else if ("active".equals(pName)) {
            return "PP.ACTIVE";
        } else if (pName.equals("process")) {
            return "PP.PROCESS_ID";
        } else if (pName.equals("status")) {
            return "PP.STATUS";
        }

        // Any other name, upper or lower case variants included, is rejected. A null name passes
        // the first check and then fails with a NullPointerException on pName.equals.
        throw new IllegalArgumentException("Wrong property : " + pName);
    }

    /**
     * retrieve plant process status
     * @param plantProcessID long
     * @return int
     * @throws ServerArchipelException
     */
    public int getPlantProcessStatus(final long plantProcessID)
        throws ServerArchipelException {
        // Reads only the status column for one row. A missing row raises
        // ExhaustedResultSetException, which goes to the handler; 0 is returned only if the
        // handler does not rethrow it.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int status = 0;

        try {
            stmt = con.prepareStatement("SELECT status FROM plantprocess WHERE plantprocess_id = ?");
            stmt.setLong(1, plantProcessID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                status = rs.getInt(1);
            } else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return status;
    }

    /**
     * @param obj PersistentObject
     * @param createOperation boolean
     * @throws ServerArchipelException
     */
    private void checkExistAnotherScheduledSQProcess(final PersistentObject obj, final boolean createOperation)
    throws ServerArchipelException {

        // Only for an active object whose process is 1, 2, 3, 4 or 165. Each of these may have one
        // active row per plant; a second one is rejected with a message naming the matching label
        // from the resource bundle.
        final PlantProcess plantprocess = (PlantProcess) obj;
        String sqType = "";

        if (plantprocess.isActive()
            && ((plantprocess.getProcess().getID() == 1) || (plantprocess.getProcess().getID() == 2)
            || (plantprocess.getProcess().getID() == 3) || (plantprocess.getProcess().getID() == 4)
            || (plantprocess.getProcess().getID() == 165))) {

            switch ((int) plantprocess.getProcess().getID()) {
                case 1 :
                    {
                        sqType = getResourceBundle().getString("msgPDPlantProcess_3");
                        break;
                    }
                case 2 :
                    {
                        sqType = getResourceBundle().getString("msgPDPlantProcess_4");
                        break;
                    }
                case 3 :
                    {
                        sqType = getResourceBundle().getString("msgPDPlantProcess_5");
                        break;
                    }
                case 4 :
                    {
                        sqType = getResourceBundle().getString("msgPDPlantProcess_6");
                        break;
                    }
                case 165 :
                {
                    sqType = getResourceBundle()
                            .getString("msgPDPlantProcess_SQ_WEARER_INVENTORY");
                    break;
                }
                default :
                    break;
            }

            // Uses msgPDPlantProcess_1 and _2 around the label, unlike the other checks, which use
            // _7 and _8.
            if (checkForAnotherSQProcess(plantprocess, createOperation)) {
                throw new ServerArchipelException("\n"
                    + getResourceBundle().getString("msgPDPlantProcess_1")
                    + " "
                    + sqType
                    + " "
                    + getResourceBundle().getString("msgPDPlantProcess_2"), "");
            }
        }
    }

    /**
     * @param plantprocess PlantProcess
     * @param createOperation boolean
     * @return boolean
     * @throws ServerArchipelException
     */
    private boolean checkForAnotherSQProcess(final PlantProcess plantprocess,
        final boolean createOperation) throws ServerArchipelException {

        // Returns true when another active row exists for the plant and process of the given
        // object. On store the object's own ID is excluded through a third parameter that exists
        // only in that case, so the SQL and the binding must change together.
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean exists = false;

        try {
            String sqlStatement =
                "select plantprocess_id from plantprocess where plant_id = ? " +
                    "and process_id = ? and active = 'Y'";

            if (!createOperation) {
                sqlStatement += " and plantprocess_id != ?";
            }

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plantprocess.getPlant().getID());
            stmt.setLong(2, plantprocess.getProcess().getID());

            if (!createOperation) {
                stmt.setLong(3, plantprocess.getID());
            }

            rs = stmt.executeQuery();

            // The selected ID is read but not kept; only the existence of a row matters. An empty
            // result is turned into ExhaustedResultSetException and caught just below, so no match
            // means false after a log-only report.
            if (rs.next()) {
                rs.getLong(1);
                exists = true;
            }
            else
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
        } catch (ExhaustedResultSetException erse) {
            // no other active process of this kind for the plant
            ExceptionHandlerServer.handleWithLogOnly(erse, "");
            // Other failures also end with false once the handler returns, so a query error counts
            // as no conflict unless ExceptionHandlerServer.handle throws.
            return exists;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return exists;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return exists;
    }

    /**
     * @return boolean
     * @throws ServerArchipelException
     */
    public boolean isAnyProcessInProgress() throws ServerArchipelException {

        // Counts status 1 rows of plant processes whose cluster contains this application server,
        // found by name and port through appserverclustercontent. count(1) yields one row even
        // with no match, so the no-data branch applies only if the query returns nothing at all.
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean exists = false;

        try {
            String sqlStatement =
                "select count(1) " +
                    "from plantprocess, applicationserver a, appserverclustercontent ascc " +
                    "where plantprocess.APPSERVERCLUSTER_ID = ascc.APPSERVERCLUSTER_ID " +
                    "      and ascc.applicationserver_id = a.applicationserver_id " +
                    "      and a.servername = ? " +
                    "      and a.serverport = ? " +
                    "      and plantprocess.status = ?";

            stmt = con.prepareStatement(sqlStatement);
            // The host name is upper-cased a second time here, so SERVERNAME must be stored in
            // upper case to match.
            stmt.setString(1, appServerConfig.getHostNameUpperCase().toUpperCase());
            stmt.setInt(2, appServerConfig.getPortNumber());
            // Status 1 is bound with setLong, though the column is read elsewhere with getInt.
            stmt.setLong(3, 1);

            rs = stmt.executeQuery();

            if (rs.next()) {

                if (rs.getLong(1) > 0) {
                    exists = true;
                }

            }
            else
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return exists;
        } finally {
            DbUtils.close(rs, stmt);
        }

        return exists;
    }

    /**
     * @throws ServerArchipelException
     */
    public void setToFailedProcessesInProgress() throws ServerArchipelException {

        // Moves active status 1 rows that have no server or belong to this server to status 3 and
        // clears their server reference. Rows held by other servers are left unchanged.
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        try {
            String sqlStatement =
            "update plantprocess set status = ?, PROCESSEDBYAPPSRV_ID = ? \n" +
            "where status = ? \n" +
            "      and active = 'Y' \n" +
            "      and (PROCESSEDBYAPPSRV_ID IS NULL OR PROCESSEDBYAPPSRV_ID = ?) ";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            // Binding order: new status 3, NULL server, old status 1, this server's ID, matching
            // the four placeholders in the update.
            stmt.setLong(idx++, 3);
            stmt.setNull(idx++, Types.NUMERIC);
            stmt.setLong(idx++, 1);
            stmt.setLong(idx++, this.appServerConfig.getApplicationServer().getID());

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closing has its own try, so a failure on close goes to the handler without hiding an
            // earlier error handled above.
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

    }

    /**
     * @param userGroupID long
     * @return int
     * @throws ServerArchipelException
     */
    public int getCountFailedProcesses(final long userGroupID) throws ServerArchipelException {
        // Counts active rows with status greater than 2. The userGroupID argument is not used in
        // the query. The result stays -1 when no count is read and the handler does not rethrow.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int count = -1;

        try {
            String sqlStatement =
                "SELECT count(1) FROM plantprocess pp " +
                    "WHERE pp.status > ?  " +
                    " AND pp.active = 'Y' ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, 2);

            rs = stmt.executeQuery();

            if (rs.next()) {
                count = rs.getInt(1);
            } else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return count;

    }

    /**
     * @param userGroupID long
     * @return int
     * @throws ServerArchipelException
     */
    public int getCountScheduledInThePastProcesses(final long userGroupID) throws ServerArchipelException {
        // Counts active rows whose scheduled time is earlier than now; rows with a NULL scheduled
        // time do not match. The userGroupID argument is not part of the query.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int count = -1;

        try {
            String sqlStatement =
                    "SELECT count(1) FROM plantprocess pp " +
                    "WHERE pp.scheduleddatetime < ? " +
                    "   AND pp.active = 'Y' ";

            stmt = con.prepareStatement(sqlStatement);
            // Now is the local time of this server, not of the database.
            stmt.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now()));

            rs = stmt.executeQuery();

            if (rs.next()) {
                count = rs.getInt(1);
            } else {
                throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return count;
    }

    /**
     * Check whether an active plant process with frequency 43 exists for the plant and process
     * @param plantprocess PlantProcess - plant process object
     * @param processID - process id
     * @throws ServerArchipelException
     */
    public boolean checkForRegRefSQProcess(final PlantProcess plantprocess, final long processID)
    throws ServerArchipelException {
        // True when the plant of the given object has an active row for the given process with
        // frequency 43; only the plant is taken from the object. An error gives false once the
        // handler returns.
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;

        ResultSet rs = null;

        try {
            String sqlStatement =
                "select plantprocess_id from plantprocess \n" +
                    "where plant_id = ? and process_id = ? and active = 'Y' and frequency = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plantprocess.getPlant().getID());
            stmt.setLong(2, processID);
            // Frequency 43 is fixed here and is the only frequency this check accepts.
            stmt.setLong(3, 43L);

            rs = stmt.executeQuery();

            return (rs.next());
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    /**
     * Check if given process is defined for given plant
     * param processID long
     * param plantID long
     * @throws ServerArchipelException
     */
    public boolean isProcessDefinedPerPlant(final long processID, final long plantID)
    throws ServerArchipelException {
//      initialize
        final Connection con = Transaction.getConnection();
        // True when any row links the process and plant, active or not; unlike the other checks,
        // ACTIVE is not tested.
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
//          prepare statement
            stmt = con.prepareStatement("SELECT plantprocess_id FROM plantprocess " +
                "WHERE process_id = ? and plant_id = ? ");
            stmt.setLong(1, processID);
            stmt.setLong(2, plantID);

            rs = stmt.executeQuery();

//          return/check result
            return rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    /**
     * @param log ScheduledProcessLogFile
     * @param exportFile BufferedWriter
     * @param plantID long
     * @return ArrayList
     * @throws ServerArchipelException
     */
    public ArrayList exportHTSFinancial(final ScheduledProcessLogFile log, final BufferedWriter exportFile, final long plantID)
    throws ServerArchipelException {
        // Reads rows of isapexport for the plant's business units that are not yet exported and
        // have no export timestamp, writes the clean ones to the file and logs the others. The
        // returned list holds the IDs of the rows written, in file order, and ends with the count
        // of rows that had an error.
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        final ArrayList allNoError = new ArrayList();
        long errorCount = 0;

        // nvl maps a NULL timestamp to the same 0001-01-01 date used on the right side, so NULL
        // and that date are both treated as not yet exported. Rows come out ordered by business
        // unit, then ID.
        final String sqlStatement =
"  select *     from isapexport isap    where nvl(isap.exporttimestamp, to_date('01/01/0001','dd/mm/yyyy')) = to_date('01/01/0001','dd/mm/yyyy') " +
"     and isap.exported = 'N' " +
"     and isap.businessunit_id in (select bu.businessunit_id " +
"                                   from businessunit bu " +
"                                   where bu.plant_id = ?) " +
"   order by isap.businessunit_id, isap.isapexport_id ";

        try {
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, plantID);

            rs = stmt.executeQuery();

            while (rs.next()) {
                // Column 7 holds error text; a non-empty value keeps the row out of the file and
                // adds an ID line to the log, while a null or empty value lets the row be
                // exported.
                final String error = getStrFromReader(rs.getCharacterStream(7));
                if ((error != null) && (error.length() > 0)) {
                    log.addMessageLine("ID = " + rs.getLong(1) + ":  " + error);
                    errorCount++;
                } else {
                    allNoError.add(rs.getLong(1));
                    exportLine(exportFile, rs);
                }
            }
            // The error count is added after all IDs, so the last element is a count and not an
            // isapexport ID.
            allNoError.add(errorCount);
            if (errorCount > 0) {
                log.addMessageLine("");
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }
        return allNoError;
    }

    /**
     * @param allNoError ArrayList
     * @throws ServerArchipelException
     */
    public void updateTimestampForHTSFinancial(final ArrayList allNoError) throws ServerArchipelException {

        // Marks the given isapexport IDs as exported with the current time. Nothing runs for an
        // empty list. Each element is cast to Long, so the list may hold only Long values.
        if (allNoError.isEmpty()) {
            return;
        }

        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            final long linesCount = allNoError.size();
            int idx = 1;

            // The in-list is capped at 1000 placeholders per statement, and each later statement
            // is sized to the IDs that remain.
            String sqlStatement =
"  update isapexport isap " +
"     set isap.exporttimestamp = ?, exported = 'Y' " +
"   where isap.isapexport_id in (" + getParams((int) (linesCount > 1000 ? 1000 : linesCount)) + ")";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            // Parameter 1 is the timestamp, so IDs start at parameter 2. Example with 2500 IDs:
            // IDs 1 to 1000 run at i = 1000 and a new statement with 1000 placeholders is
            // prepared; IDs 1001 to 2000 run at i = 2000 and a 500-placeholder statement follows;
            // the last 500 run at i = 2500.
            for (int i = 1; i <= linesCount; i++) {
                stmt.setLong(idx++, (Long)allNoError.get(i - 1));
                // the in-list is executed in chunks of at most 1000 ids
                if (((i % 1000) == 0) && (i != linesCount)) {

                    // The update runs through executeQuery; the previous result and statement are
                    // closed before the next chunk's statement replaces them.
                    rs = stmt.executeQuery();
                    try {
                        DbUtils.close(rs, stmt);

                        sqlStatement =
"  update isapexport isap " +
"     set isap.exporttimestamp = ?, exported = 'Y' " +
"   where isap.isapexport_id in (" + getParams((int) (((linesCount - i) > 1000) ? 1000 : (linesCount - i))) + ")";

                        stmt = con.prepareStatement(sqlStatement);

                        // idx restarts at 1 for each new statement, and the timestamp is bound
                        // again, so each chunk gets its own current time.
                        idx = 1;
                        stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
                    } catch (Exception e) {
                        ExceptionHandlerServer.handle(e);
                    }
                } else {
                    // The last statement runs when i reaches the total. With exactly 1000 IDs the
                    // chunk branch is skipped because i equals the count, and this branch runs it.
                    if (i == linesCount) {
                        rs = stmt.executeQuery();
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * @param invoiceJob InvoiceJob
     * @return boolean
     * @throws ServerArchipelException
     */
    public boolean checkExistSQProcessForInvoiceJob(final InvoiceJob invoiceJob, boolean useOldSQ)
    throws ServerArchipelException {
        // True when at least one plant process with process 1, 2 or 6 is in status 1 for a plant
        // reached by the invoice job through its business units and the plant's invoice frequency.
        // With useOldSQ, status 0 rows match too.
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // The status filter is built into the SQL text and not bound, so useOldSQ changes the
            // statement but not the parameter count.
            String sqlStatement =
                    "select pp.plant_id from invoicejob ij, invoicejobbusinessunit ijbu, " +
                    "    businessunit bu, plantprocess pp, plantinvoicefrequency pif " +
                    "    where ij.invoicejob_id=ijbu.invoicejob_id " +
                    "    and ijbu.businessunit_id=bu.businessunit_id " +
                    "    and bu.plant_id=pp.plant_id " +
                    "    and (pp.status=1" + (useOldSQ? " or pp.status=0" : "") + " ) " +
                    "    and pif.plant_id=pp.plant_id " +
                    "    and ij.invoicejob_id=? " +
                    "    and pif.invoicefrequency_id=? " +
                    "    and pp.process_id in (2,6,1) ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, invoiceJob.getID());
            // The job's own invoice frequency is used when set, otherwise the frequency of its
            // cluster.
            if (invoiceJob.getInvoiceFrequency() != null) {
                stmt.setLong(2, invoiceJob.getInvoiceFrequency().getID());
            } else {
                stmt.setLong(2, invoiceJob.getCluster().getInvoiceFrequency().getID());
            }

            rs = stmt.executeQuery();

            return rs.next();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

    /**
     * @param plantprocessID long
     * @return long
     * @throws ServerArchipelException
     */
    public long getAbsProcessLogForPlantProcess(final long plantprocessID)
    throws ServerArchipelException {
        // Returns the highest abslogprocessjob ID linked to the plant process, or -1 when none
        // exists or the value is NULL. The descending order puts that highest ID in the first row,
        // the only one read.
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long absLogProcessJobId = -1;
        try {

            // The start time condition sits inside an SQL line comment, so the match is on
            // plantprocess_id alone.
            String sqlStatement =
                    "select alog.abslogprocessjob_id from  plantprocess pp, abslogprocessjob alog\n" +
                    " where pp.plantprocess_id = alog.plantprocess_id and \n" +
                    "      -- pp.starttime = alog.starttimestamp and \n" +
                    "       pp.plantprocess_id = ? " +
                    " order by alog.abslogprocessjob_id desc ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, plantprocessID);

            rs = stmt.executeQuery();

            if (rs.next()) {
                absLogProcessJobId = rs.getLong(1);
                if (rs.wasNull()) {
                    absLogProcessJobId = -1;
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);

        } finally {
            DbUtils.close(rs, stmt);
        }
        return absLogProcessJobId;
    }

    /**
     * @param pp PlantProcess
     * @param reschedule boolean
     * @throws ServerArchipelException
     */
    public void updateStatusForPlantProcessRun(final PlantProcess pp, final boolean reschedule) throws ServerArchipelException {
        // Writes run state for one plant process. For status 1 the update succeeds only if
        // MODIFICATIONTIMESTAMP still equals the value the object holds, so a row edited since it
        // was loaded is not overwritten. In every case zero updated rows raises the skipped-run
        // exception.
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;

        try {
            // The status 1 statement also sets server and last run. The other statement sets only
            // status, user, timestamp and, with reschedule, the scheduled time.
            if (pp.getStatus() == 1) {
//              only update when MODIFICATIONTIMESTAMP is unchanged
                sqlStatement =
                        "update PLANTPROCESS PP \n" +
                                "   set PP.STATUS               = ?, \n" +
                                "       PP.SCHEDULEDDATETIME    = ?, \n" +
                                "       PP.SYSTEMUSER_ID        = ?, \n" +
                                "       PP.TIMESTAMP\t\t        = ?, \n" +
                                "       PP.PROCESSEDBYAPPSRV_ID = ?, \n" +
                                "       PP.LASTRUN              = ? \n" +
                                " where PP.MODIFICATIONTIMESTAMP = ? \n" +
                                "   and PP.PLANTPROCESS_ID = ? ";
            } else {
//              reset some column
                sqlStatement =
                        "update PLANTPROCESS PP \n" +
                                "   set PP.STATUS               = ?, \n" +
                                (reschedule ? "       PP.SCHEDULEDDATETIME    = ?, \n" : "") +
                                "       PP.SYSTEMUSER_ID        = ?, \n" +
                                "       PP.TIMESTAMP\t\t        = ? \n" +
                                " where PP.PLANTPROCESS_ID = ? ";
            }

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setInt(idx++, pp.getStatus());
            // The scheduled time is bound only with reschedule, right after the status, which is
            // where the other statement puts its optional column.
            if (reschedule) {
                stmt.setTimestamp(idx++, pp.getScheduledDateTime());
            }
            stmt.setLong(idx++, pp.getSystemUserID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));

            // After status, optional scheduled time, user and timestamp, the status 1 path binds
            // server, last run and the expected modification timestamp; the key is bound last on
            // both paths.
            if (pp.getStatus() == 1) {
                stmt.setLong(idx++, pp.getApplicationServer().getID());
                stmt.setTimestamp(idx++, pp.getLastRun());
                stmt.setTimestamp(idx++, pp.getModificationTimestamp());
            }
            stmt.setLong(idx++, pp.getID());

            final int rows = stmt.executeUpdate();
            // Zero rows means the row changed or is gone, and the run is reported as skipped.
            if (rows == 0) {
                throw new ServerArchipelException("Process changed before refresh! This run is skipped!");
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }

    }

    /**
     * @param po PersistentObject
     * @param sysUserID long
     * @throws ServerArchipelException
     */
    public void storePlantProcessInfo(final PersistentObject po, final long sysUserID)
    throws ServerArchipelException {

        // Stores the object with STORE by calling createOrStore directly; this method does not
        // call actionsBeforeStorePO, so the uniqueness checks are not run here.
        final Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(STORE);
            createOrStore(stmt, po, sysUserID, false);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    /**
     * Calls stored procedure FillSizeRatio
     * @param plantId long
     * @param plantProcessId long
     * @throws SQLException
     */
    public void processFillSizeRatio(final long plantId, final long plantProcessId) throws SQLException {

        // Calls FillSizeRatio with the plant and an optional plant process. SQL errors reach the
        // caller, while errors while closing are only logged.
        final Connection conn = Transaction.getConnection();
        CallableStatement stmt = null;

        try {
            stmt = conn.prepareCall("{call FillSizeRatio(?, ?)}");

            int idx = 1;
            stmt.setLong(idx++, plantId);
            // A plant process ID of 0 or less is passed as NULL.
            if (plantProcessId > 0) {
                stmt.setLong(idx++, plantProcessId);
            } else {
                stmt.setNull(idx++, Types.NUMERIC);
            }
            stmt.execute();

        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
    }

    /**
     * Calls stored function pack_lossforpool.lossforpoolprocess
     * @param plantProcessId long
     * @return int
     * @throws SQLException
     */
    public int processUpdateDeliveryDate(final long plantProcessId) throws SQLException {

        // Calls a stored function that returns a number; its result is read as an int after
        // execution.
        final Connection conn = Transaction.getConnection();
        CallableStatement stmt = null;

        int processingResult = 0;

        try {
            stmt = conn.prepareCall("{? = call pack_lossforpool.lossforpoolprocess(?)}");

            // The return value is placeholder 1, so the plant process ID is parameter 2.
            stmt.registerOutParameter(1, Types.NUMERIC);
            stmt.setLong (2, plantProcessId);

            stmt.execute();

            processingResult = stmt.getInt(1);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
        return processingResult;
    }

    /**
     * Calls stored procedure UpdateDeliveryVariationsLLG
     * @param plantProcessId long
     * @throws SQLException
     */
    public void processUpdateDeliveryVariationsLLG(final long plantProcessId) throws SQLException {

        // Runs UpdateDeliveryVariationsLLG for one plant process; SQL errors go to the caller.
        final Connection conn = Transaction.getConnection();
        CallableStatement stmt = null;

        try {
            stmt = conn.prepareCall("{call UpdateDeliveryVariationsLLG(?)}");

            stmt.setLong(1, plantProcessId);

            stmt.execute();
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
    }

    /**
     * @param plantId long
     * @param plantProcessId long
     * @throws SQLException
     */
    public void processScrutiny(final long plantId, final long plantProcessId) throws SQLException {

        // Runs the scrutiny procedure for a whole plant from a scheduled process: no stop list, no
        // dialog, and the session user as parameter 7. It uses the same eight-parameter layout as
        // the overload further down.
        final Connection conn = Transaction.getConnection();
        CallableStatement stmt = null;

        try {
            stmt = conn.prepareCall("{call pack_scrutiny.scrutinyProcess(?, ?, ?, ?, ?, ?, ?, ?)}");

            int idx = 1;
            stmt.setLong(idx++, plantId);
            // A NULL of the database array type NUMBERS_ARRAY is passed as the stop list; the
            // overload below treats NULL here as all stops.
            stmt.setNull(idx++, Types.ARRAY, "NUMBERS_ARRAY");
            stmt.setLong(idx++, plantProcessId);
            stmt.setNull(idx++, Types.NUMERIC);
            stmt.setNull(idx++, Types.NUMERIC);
            stmt.setNull(idx++, Types.NUMERIC);
            // The user ID is taken from the current session, so a session must exist when this
            // runs.
            stmt.setLong(idx++, getSession().getSysUserProfile().getID()); //userID
            stmt.setNull(idx++, Types.NUMERIC);

            stmt.execute();
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
    }

    /**
     * Calls stored procedure SP_ADDDVTOEXISTINGPN
     * @param plantId long
     * @throws SQLException
     */
    public void processAddORDVToExistingPN(final long plantId) throws SQLException {
        // Runs SP_ADDDVTOEXISTINGPN for one plant; SQL errors go to the caller.
        final Connection conn = Transaction.getConnection();
        CallableStatement stmt = null;

        try {
            stmt = conn.prepareCall("{call SP_ADDDVTOEXISTINGPN(?)}");

            int idx = 1;
            stmt.setLong(idx++, plantId);

            stmt.execute();
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
    }

    /**
     * @param plantProcess PlantProcess
     * @throws SQLException
     * @throws ServerArchipelException
     */
    public void processAutoCompleteCleanroomCharges(final PlantProcess plantProcess)
    throws SQLException, ServerArchipelException {

        // Runs autocompletecleanroomcharges with the plant process ID, a new log part and the
        // session user. The log job must already be set on the plant process.
        final Connection conn = Transaction.getConnection();
        CallableStatement stmt = null;

        try {
//      Store procedure
            stmt = conn.prepareCall("{call autocompletecleanroomcharges(?, ?, ?)}");

//      Parameter: plantProcessID
            int idx = 1;
            stmt.setLong(idx++, plantProcess.getID());

//        Parameter: log process ID
            final long absLogProcessJobID = plantProcess.getAbsLogProcessJob().getID();
            // A log part named AutoCompleteCleanroomCharges is created under the plant process's
            // log job before the procedure runs, and the ID returned by createAbsLogProcessJobPart
            // is passed as the second parameter.
            AbsLogProcessJobPart absLogProcessJobPart = new AbsLogProcessJobPart();
            absLogProcessJobPart.setAbsLogProcessJob(new AbsLogProcessJob(absLogProcessJobID));
            absLogProcessJobPart.setProcessName("AutoCompleteCleanroomCharges");
            absLogProcessJobPart = Main.getBean(LogProcessJob.class).createAbsLogProcessJobPart(absLogProcessJobPart);
            stmt.setLong(idx++, absLogProcessJobPart.getID());

//        Parameter: user ID
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());

//        Execute
            stmt.execute();
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
    }

    /**
     * @param plantProcessId long
     * @throws SQLException
     */
    public void processDetermineSlowFastMovers(final long plantProcessId) throws SQLException {
        // Runs determineSlowFastMovers with the plant process and session user. The third
        // parameter is both set to NULL and registered as a numeric out value, but its result is
        // not read here.
        final Connection conn = Transaction.getConnection();
        CallableStatement stmt = null;

        try {
            stmt = conn.prepareCall("{call pack_stockroom.determineSlowFastMovers(?, ?, ?)}");

            int idx = 1;
            stmt.setLong(idx++, plantProcessId);
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setNull(idx, Types.NUMERIC);
            stmt.registerOutParameter(idx, Types.NUMERIC);

            stmt.execute();
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
    }

    /**
     * @param plantId long
     * @param systemUserID long
     * @param plantProcessId long
     * @throws SQLException
     */
    public void processFillWeightBasedDeliveryHistory(final long plantId, final long systemUserID,
        final long plantProcessId) throws SQLException {

        // Parameters follow the procedure order plant, plant process, NULL, user, which differs
        // from the argument order of this method.
        final Connection conn = Transaction.getConnection();
        CallableStatement stmt = null;

        try {
            stmt = conn.prepareCall("{call pack_fillWeightDeliveryHist.fillWeightBasedDeliveryHistory(?, ?, ?, ?)}");

            int idx = 1;
            stmt.setLong(idx++, plantId);
            stmt.setLong(idx++, plantProcessId);
            stmt.setNull(idx++, Types.NUMERIC);
            stmt.setLong(idx++, systemUserID);
            stmt.execute();

        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
    }

    /**
     * @param plantId long
     * @throws Exception
     */
    public void processImportPERLStockCounts(final long plantId) throws Exception {

        // Runs the stock count import for one plant; any exception goes to the caller.
        final Connection conn = Transaction.getConnection();
        CallableStatement stmt = null;

        try {
            stmt = conn.prepareCall("{call PACK_BGGSTOCKCOUNT.IMPORT_BGG_STOCKCOUNT(?)}");

            int idx = 1;
            stmt.setLong(idx++, plantId);

            stmt.execute();

        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
    }

    /**
     * @param plantProcess PlantProcess
     * @throws Exception
     */
    public void runRevenueGrowthProcess(final PlantProcess plantProcess) throws Exception {
        // Runs the growth export with today's date, the plant, the current user and the log job of
        // the plant process. The close is not wrapped, unlike most calls here.
        final Connection conn = Transaction.getConnection();
        CallableStatement stmt = null;
        try {

            stmt = conn.prepareCall("{call pack_exportgrowth.exportgrowth(?, ?, ?, ?)}");

            final Calendar cal = ABSCalendar.getInstance();
            // The date is built from year, month and day read from ABSCalendar and passed to
            // ABSDateUtils, so any time of day is dropped.
            stmt.setDate(1, ABSDateUtils.getDateFromYearMonthDay(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)));
            stmt.setLong(2, plantProcess.getPlant().getID()); //plant id
            final long sysUserID = this.getSysUserID();
            stmt.setLong(3, sysUserID); //system user id
            stmt.setLong(4, plantProcess.getAbsLogProcessJob().getID()); //log process job id
            stmt.execute();
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * @param plantProcess PlantProcess
     * @throws SQLException
     */
    public void processImportCustomersOnHoldFromGP(final PlantProcess plantProcess)
    throws SQLException {

        // Calls the customers on hold import with the plant process ID as the only argument.
        final Connection conn = Transaction.getConnection();
        CallableStatement stmt = null;

        try {
//      Store procedure
            stmt = conn.prepareCall("{call pack_ciw_integration.importcustomersonhold(?)}");
            stmt.setLong(1, plantProcess.getID());
            stmt.execute();
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
    }

    /**
     * @param plantProcess PlantProcess
     * @throws SQLException
     */
    public void processImportSalesItemCostFromGP(final PlantProcess plantProcess)
    throws SQLException {

        // Calls the sales item cost import with the plant process ID as the only argument.
        final Connection conn = Transaction.getConnection();
        CallableStatement stmt = null;

        try {
//      Store procedure
            stmt = conn.prepareCall("{call pack_ciw_integration.importsalesitemcost(?)}");
            stmt.setLong(1, plantProcess.getID());
            stmt.execute();
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
    }

    /**
     * @param plantProcess PlantProcess
     * @throws SQLException
     */
    public void processExportInvoicesToGP(final PlantProcess plantProcess) throws SQLException {

        // Calls the invoice export with the plant process ID as the only argument.
        final Connection conn = Transaction.getConnection();
        CallableStatement stmt = null;

        try {
//          Store procedure
            stmt = conn.prepareCall("{call pack_ciw_integration.exportinvoices(?)}");
            stmt.setLong(1, plantProcess.getID());

            stmt.execute();
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
    }

    /**
     * @param plantProcess PlantProcess
     * @throws SQLException
     */
    public void processImportDirectSalesItemFromGP(final PlantProcess plantProcess)
    throws SQLException {

        // Calls the direct sales item import; the line break inside the call text sits between the
        // name and its argument list.
        final Connection conn = Transaction.getConnection();
        CallableStatement stmt = null;

        try {
//          Store procedure
            stmt = conn.prepareCall("{call pack_ciw_integration.importdirectsalesitems\n" +
                "(?)}");
            stmt.setLong(1, plantProcess.getID());

            stmt.execute();
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
    }

    /**
     * @param plantProcess PlantProcess
     * @throws SQLException
     */
    public void processExportDispatchedSalesItemToGP(final PlantProcess plantProcess)
    throws SQLException {

        // Calls the export of dispatched sales items with the plant process ID as the only
        // argument.
        final Connection conn = Transaction.getConnection();
        CallableStatement stmt = null;

        try {
//          Store procedure
            stmt = conn.prepareCall("{call pack_ciw_integration.exportdispatchedsalesitems(?)}");
            stmt.setLong(1, plantProcess.getID());

            stmt.execute();
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
    }

    /**
     * @param stopIds long[]
     * @param plantProcessId long
     * @param dialogId long
     * @param fromProcess boolean
     */
    public long processScrutiny(final long[] stopIds, final long plantProcessId, final long dialogId,
        final boolean fromProcess) throws ServerArchipelException {

        // Runs the scrutiny procedure in one of two modes and returns the log job ID the procedure
        // writes to its fifth parameter. With fromProcess, only the plant process ID is set and
        // plant, stops, dialog, user and workstation are NULL. Otherwise the session plant, the
        // given stop IDs, the dialog, user and workstation are passed and the plant process is
        // NULL.
        Connection conn = null;
        CallableStatement stmt = null;

        long abslogprocessjobId = 0;
        try {
            conn = Transaction.getConnection();

            stmt = conn.prepareCall(
                    "{call pack_scrutiny.scrutinyProcess(?, ?, ?, ?, ?, ?, ?, ?)}");

            int idx = 1;
            // Each parameter is chosen separately by fromProcess, so the positions stay fixed at 1
            // to 8 in both modes.
            if (fromProcess) {
                stmt.setNull(idx++, Types.NUMERIC);
            } else {
                stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());
            }
//          For select all stops need to pass Null
            if (fromProcess) {
                stmt.setNull(idx++, Types.ARRAY, "NUMBERS_ARRAY");
            } else {
                // Building an Oracle array needs the driver's own connection, so a wrapping
                // ABSConnection is unwrapped first and the proxy handler then gives up the
                // connection it wraps. The cast fails if the handler is not an
                // AbsConnectionInvocationHandler.
                Connection actualConnection = conn;
                if (actualConnection instanceof ABSConnection) {
                    actualConnection = ((ABSConnection) actualConnection).getInternalConnection();
                }

                final AbsConnectionInvocationHandler invocationHandler = (AbsConnectionInvocationHandler)
                    Proxy.getInvocationHandler(actualConnection);
                actualConnection = invocationHandler.getConnection();

                // The long[] is boxed to Long[] so it can fill a NUMBERS_ARRAY. An empty stopIds
                // array gives an empty array, not the NULL that stands for all stops.
                final Array stops = ((OracleConnection) actualConnection).createOracleArray(
                    "NUMBERS_ARRAY",
                    Arrays.stream(stopIds).boxed().toArray(Long[]::new));

                stmt.setArray(idx++, stops);
            }

            if (fromProcess) {
                stmt.setLong(idx++, plantProcessId);
            } else {
                stmt.setNull(idx++, Types.NUMERIC);
            }

//          dialog id
            if (fromProcess) {
                stmt.setNull(idx++, Types.NUMERIC);
            } else {
                stmt.setLong(idx++, dialogId);
            }

//          log process job id, returned as out parameter
            stmt.setNull(idx, Types.NUMERIC);
            stmt.registerOutParameter(idx++, Types.NUMERIC);

            // Parameter 6 is always NULL in this mode, as in the other overload.
            stmt.setNull(idx++, Types.NUMERIC);

            if (fromProcess) {
                stmt.setNull(idx++, Types.NUMERIC); //userID
            } else {
                stmt.setLong(idx++, getSession().getSysUserProfile().getID()); //userID
            }

            if (fromProcess) {
                stmt.setNull(idx++, Types.NUMERIC); //workstationID
            } else {
                stmt.setLong(idx++, getSession().getWorkstation().getID());
            }

            // Only SQLException is caught; with no error the result is the out value at position
            // 5, and it stays 0 when the handler returns after an error.
            stmt.execute();
//          read the log process job id from the out parameter
            abslogprocessjobId = stmt.getLong(5);

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
           DbUtils.close(stmt);
       }
        return abslogprocessjobId;
    }

    /**
     * Check if process is activated for current plant ( "Process" and "PlantProcess" are both
     * active for current plant)
     * @return boolean
     * @throws ServerArchipelException
     */
    public boolean isProcessActivatedForCurrPlant()
            throws ServerArchipelException {
//      initialize
        final Connection con = Transaction.getConnection();
        // True when process 12 is active and has an active row for the current session plant. A
        // NULL or any value other than 1 gives false.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int result = 0;

        try {
//          prepare statement
            String sqlStatement =
                    " select 1 from plantprocess pp, process p " +
                    "  where p.process_id = pp.process_id and p.process_id = ? " +
                    "     and p.active = 'Y' and pp.active = 'Y' " +
                    "      and pp.plant_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            // Process ID 12 is fixed in this check; isProcessActiveForCurrentPlant takes the ID as
            // an argument.
            stmt.setLong(1, 12L);
            stmt.setLong(2,
                getSession().getCurrentBusinessUnit().getPlant().getID());
            rs = stmt.executeQuery();

//          return/check result
            if (rs.next()) {
                result = rs.getInt(1);
                if (rs.wasNull()) {
                    result = 0;
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return (result == 1);
    }

    /**
     * Calls stored function pack_isapexport.export
     * @param plantProcess PlantProcess
     * @throws SQLException
     */
    public int runCollectProcess(final PlantProcess plantProcess)
    throws SQLException {
        // Calls the export function with the plant process ID and the current time, and returns
        // its integer result. SQL errors reach the caller.
        final Connection conn = Transaction.getConnection();
        CallableStatement stmt = null;
        try {
    //      Store procedure
            stmt = conn.prepareCall("{? = call pack_isapexport.export(? , ?)}");

            stmt.registerOutParameter(1, Types.INTEGER);
            stmt.setLong(2, plantProcess.getID());
            stmt.setTimestamp(3,
            		Timestamp.valueOf(LocalDateTime.now()));
            stmt.execute();

            return stmt.getInt(1);
        }
        finally {
            DbUtils.close(stmt);
        }
    }

    /**
     *
     * @param exportFile BufferedWriter
     * @param rs ResultSet
     * @throws Exception
     */
    private void exportLine(final BufferedWriter exportFile, final ResultSet rs) throws Exception {
        // Writes one export line: columns 8 to 89 of the current row, separated by semicolons,
        // with NULL written as an empty field. Example: values A, NULL and 1.5 in the BTBU column
        // give A;;1,5 followed by a newline.
        final StringBuffer sbuff = new StringBuffer(1024);
        final String BTBU_COLUMN_NAME = "BTBU";

        sbuff.delete(0, sbuff.length());

        final ResultSetMetaData metaData = rs.getMetaData();

        // The upper bound is fixed, so the result must have at least 89 columns or getString fails
        // on the first missing index.
        for (int i = 8; i < 90; i++) {
             if (rs.getString(i) != null) {

                String value = rs.getString(i);

                // Only the column named BTBU has its decimal points turned into commas; other
                // numeric text is written unchanged.
                if (metaData.getColumnName(i).equals(BTBU_COLUMN_NAME)) {
                    value = value.replace(".", ",");
                }

                sbuff.append(value);
            }
             // The separator follows every field, empty ones too, so each line has the same number
             // of fields.
             sbuff.append(";");
        }

        // Drops the last separator; the loop runs 82 times, so there is always one to drop.
        sbuff.delete(sbuff.length() - 1, sbuff.length());

        sbuff.append("\n");

        exportFile.write(sbuff.toString());
    }

    /**
     * @param plantId long
     * @throws Exception
     */
    public void processDeliveryEfficiencyCheck(long plantId) throws Exception {
        // Runs the delivery efficiency check for a plant and the session user. A negative plantId
        // means the plant of the current business unit; 0 is passed as it is.
        final Connection conn = Transaction.getConnection();
        CallableStatement stmt = null;

        try {
            stmt = conn.prepareCall("{call pack_deliveryefficiency.customers_check(?,?)}");
            if (plantId < 0) {
                plantId = getSession().getCurrentBusinessUnit().getPlant().getID();
            }
            stmt.setLong(1, plantId);
            stmt.setLong(2, getSession().getSysUserProfile().getID());

            stmt.execute();

        } finally {
            DbUtils.close(stmt);
        }

    }

    /**
     * Calls stored procedure pack_changetoproduct.chargetoproductweekly
     * @param plantProcess PlantProcess
     * @throws SQLException
     */
    public void processChargeToProductWeekly(final PlantProcess plantProcess) throws SQLException {
        // Calls the weekly charge procedure with plant, log job of the plant process and session
        // user, in that order.
        final Connection conn = Transaction.getConnection();

        CallableStatement stmt = null;

        try {
            stmt = conn.prepareCall("{call pack_changetoproduct.chargetoproductweekly(?, ?, ?)}");

            int idx = 1;
            stmt.setLong(idx++, plantProcess.getPlant().getID()); //plant id
            stmt.setLong(idx++, plantProcess.getAbsLogProcessJob().getID()); //log process job id
            stmt.setLong(idx++, getSession().getSysUserProfile().getID()); //userID

            stmt.execute();
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
    }

    /**
     * Calls stored procedure pack_changetoproduct.chargetoproductdaily
     * @param plantProcess PlantProcess
     * @throws SQLException
     */
    public void processChargeToProductDaily(final PlantProcess plantProcess) throws SQLException {
        // Same parameters and order as the weekly call, for the daily procedure.
        final Connection conn = Transaction.getConnection();
        CallableStatement stmt = null;

        try {
            stmt = conn.prepareCall("{call pack_changetoproduct.chargetoproductdaily(?, ?, ?)}");

            int idx = 1;
            stmt.setLong(idx++, plantProcess.getPlant().getID()); //plant id
            stmt.setLong(idx++, plantProcess.getAbsLogProcessJob().getID()); //log process job id
            stmt.setLong(idx++, getSession().getSysUserProfile().getID()); //userID

            stmt.execute();
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
    }

    /**
     * process to fill production processing buffer snapshot table
     * @param plantProcess PlantProcess
     * @throws SQLException
     */
    public void processFillProdProcBufferSnapshot(final PlantProcess plantProcess) throws SQLException {
        // Passes plant, log job and session user to FillProdProcBufferSnapshot; the log job must
        // already be set on the plant process.
        final Connection conn = Transaction.getConnection();
        CallableStatement stmt = null;

        try {
            stmt = conn.prepareCall("{call FillProdProcBufferSnapshot(?, ?, ?)}");

            int idx = 1;
            stmt.setLong(idx++, plantProcess.getPlant().getID()); //plant id
            stmt.setLong(idx++, plantProcess.getAbsLogProcessJob().getID()); //log process job id
            stmt.setLong(idx++, getSession().getSysUserProfile().getID()); //userID

            stmt.execute();
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
    }

    /**
     * @param plantProcess PlantProcess
     * @throws SQLException
     */
    public void processGenerateDeliveryLot(final PlantProcess plantProcess) throws SQLException {
        // Runs createdeliveryload with plant, log job and session user. Unlike its siblings, any
        // exception is caught here and passed to handleWithLogOnly rather than declared to the
        // caller.
        final Connection conn = Transaction.getConnection();
        CallableStatement stmt = null;

        try {
            stmt = conn.prepareCall("{call guaranteedminimumdelivery.createdeliveryload(?, ?, ?)}");

            int idx = 1;
            stmt.setLong(idx++, plantProcess.getPlant().getID()); //plant id
            stmt.setLong(idx++, plantProcess.getAbsLogProcessJob().getID()); //log process job id
            stmt.setLong(idx++, getSession().getSysUserProfile().getID()); //userID

            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Check if process is active for current plant ( both "Process" and "PlantProcess" are active)
     * @param processID long
     * @return boolean
     * @throws ServerArchipelException
     */
    public boolean isProcessActiveForCurrentPlant(final long processID) throws ServerArchipelException {
//        initialize
        final Connection con = Transaction.getConnection();
        // True when the given process is active and has an active row for the current session
        // plant. The query returns 1 for each match; one match is enough.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int result = 0;

        try {
            String sqlStatement =
            "SELECT 1  from PLANTPROCESS PP, PROCESS P where P.PROCESS_ID = PP.PROCESS_ID " +
            "  and P.ACTIVE = 'Y' " +
            "  and PP.ACTIVE = 'Y' " +
            "  and P.PROCESS_ID = ?  " +
            "  and PP.PLANT_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, processID);
            stmt.setLong(2,
                getSession().getCurrentBusinessUnit().getPlant().getID());
            rs = stmt.executeQuery();

//          return/check result
            if (rs.next()) {
                // Only the first matching row is read, so several active rows for the plant still
                // give true.
                result = rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return (result == 1);
    }

    /**
     * Check if the process has started plant processes for current plant
     * @param processID long
     * @return boolean
     * @throws ServerArchipelException
     */
    public boolean isProcessActiveAndStartedForCurrentPlant(final int processID) throws ServerArchipelException {
//        initialize
        final Connection con = Transaction.getConnection();
        // Counts rows for the given process and the current session plant that are in status 1,
        // whether active or not.
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement =
            "select count(1)\n" +
            "  from PROCESS P\n" +
            "  join PLANTPROCESS PP\n" +
            "    on P.PROCESS_ID = PP.PROCESS_ID\n" +
            "   and P.PROCESS_ID = ?\n" +
            "   and PP.PLANT_ID = ?\n" +
            "   and PP.STATUS = ?";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, processID);
            stmt.setLong(2,
                getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.setInt(3, 1);
            rs = stmt.executeQuery();

//          return/check result
            if (rs.next()) {
                // The result is true only when the count is greater than 1, so a single status 1
                // row gives false.
                return rs.getInt(1)>1;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        return false;
    }

}
