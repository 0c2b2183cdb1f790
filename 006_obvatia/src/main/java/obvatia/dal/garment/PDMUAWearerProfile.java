package obvatia.dal.garment;

import obvatia.bl.garment.MUAWearerProfile;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Repository;

@Repository
public class PDMUAWearerProfile extends PersistenceDelegate<MUAWearerProfile> {

    /**
     * Constructor
     */
    public PDMUAWearerProfile() {
        // The base class runs these statements, and createOrStore and loadInfo bind or read by
        // position, so each statement's column order must match the setter and getter order used
        // below.
        CREATE = getSQLInsert();
        STORE = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD = getSQLSelectOneRecord();
        LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
    }

    /**
     * This method fetches list of records from MuaWearerProfile and adds that data into a Array List
     * @param sc is SelectionCriteria
     * @return ArrayList
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList<MUAWearerProfile> getCollection(SelectionCriteria sc) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        String sqlWhere;
        int index;
        ArrayList<MUAWearerProfile> al = null;
        try {
            // The "where 0 = 0" at the end of the base query lets any criteria clause be appended
            // with a plain " AND ".
            sqlStatement = getSQLSelectAll();
            sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            // Criteria values are bound only when a where clause was produced, so the placeholder
            // count always matches the appended clause.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // The fetch size is only an initial capacity hint; a value of 0 still yields a usable
            // growing list.
            al = new ArrayList<MUAWearerProfile>(rs.getFetchSize());
            while (rs.next()) {
                index = 1;
                // Reads follow the select column order, starting with WEARER_ID, so adding or
                // reordering a column in getSQLSelectAll means updating this sequence to match.
                MUAWearerProfile muawearerprofile = new MUAWearerProfile(rs.getLong(index++));
                muawearerprofile.setInactiveDate(rs.getDate(index++));
                muawearerprofile.setPin(rs.getString(index++));
                muawearerprofile.setStartLockTime(rs.getTimestamp(index++));
                muawearerprofile.setFailedLoginCount(rs.getInt(index++));
                muawearerprofile.setWelcomeStatus(rs.getInt(index++));
                muawearerprofile.setPhoneNumber(rs.getString(index++));
                muawearerprofile.setSystemUserID(rs.getLong(index++));
                muawearerprofile.setTimestamp(rs.getTimestamp(index++));

                // Only the exact string "Y" maps to true; "N", null or any other value reads as
                // false.
                muawearerprofile.setRepairCompleted("Y".equals(rs.getString(index++)) ? true : false);
                muawearerprofile.setNewGarmentsDelivered("Y".equals(rs.getString(index++)) ? true : false);
                muawearerprofile.setNewGarmentsDelayed("Y".equals(rs.getString(index++)) ? true : false);
                muawearerprofile.setGarmentsReplacement("Y".equals(rs.getString(index++)) ? true : false);
                muawearerprofile.setSendNotificationToEmail("Y".equals(rs.getString(index++)) ? true : false);

                al.add(muawearerprofile);
            }
        } catch (Exception e) {
            // If the handler returns instead of throwing, the method returns whatever list was
            // built so far, or null if the failure came before the list was created.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * This method loads one record of MUAWearerProfile
     * @param wearerId
     * @return MUAWearerProfile object, or null if no record exists
     * @throws ServerArchipelException
     */
    public MUAWearerProfile loadWearerProfile(long wearerId) throws ServerArchipelException {
        MUAWearerProfile wearerProfile = new MUAWearerProfile(wearerId);
        try {
            loadInfo(wearerProfile, false);
        } catch (Exception ex) {
            // Only a missing row becomes a null result; any other failure still reaches the
            // caller.
            if (!(ex instanceof NoDataFoundException)) {
                throw ex;
            }
            wearerProfile = null;
        }
        return wearerProfile;
    }

    /**
     * This method loads info of a MUAWearerProfile
     * @param stmt
     * @param muawearerprofile
     * @throws SQLException
     */
    @Override
    public void loadInfo(PreparedStatement stmt, MUAWearerProfile muawearerprofile) throws SQLException {

        int index = 1;
        ResultSet rs = null;
        try {
            // The single placeholder in getSQLSelectOneRecord is WEARER_ID.
            stmt.setLong(1, muawearerprofile.getID());

            rs = stmt.executeQuery();
            if (!rs.next()) {
                // This error code marks the missing-row case; createOrStore throws the same code
                // when an update matches no row.
                throw new SQLException("", "", 1403);
            }

            // Reading starts at column 2 because column 1 is WEARER_ID, which the object already
            // holds.
            index = 2;
            muawearerprofile.setInactiveDate(rs.getDate(index++));
            muawearerprofile.setPin(rs.getString(index++));
            muawearerprofile.setStartLockTime(rs.getTimestamp(index++));
            muawearerprofile.setFailedLoginCount(rs.getInt(index++));
            muawearerprofile.setWelcomeStatus(rs.getInt(index++));
            muawearerprofile.setPhoneNumber(rs.getString(index++));
            muawearerprofile.setSystemUserID(rs.getLong(index++));
            muawearerprofile.setTimestamp(rs.getTimestamp(index++));

            muawearerprofile.setRepairCompleted("Y".equals(rs.getString(index++)) ? true : false);
            muawearerprofile.setNewGarmentsDelivered("Y".equals(rs.getString(index++)) ? true : false);
            muawearerprofile.setNewGarmentsDelayed("Y".equals(rs.getString(index++)) ? true : false);
            muawearerprofile.setGarmentsReplacement("Y".equals(rs.getString(index++)) ? true : false);
            muawearerprofile.setSendNotificationToEmail("Y".equals(rs.getString(index++)) ? true : false);           
        } finally {
            DbUtils.close(rs);
        }
    }

    /**
     * This overriden method just returns void as there are no details for this class
     * @param muawearerprofile
     * @throws ServerArchipelException
     */
    @Override
    public void loadDetails(MUAWearerProfile muawearerprofile) throws ServerArchipelException {
        // No details.
    }

    /**
     * This method creates or updates a row in database
     * @param stmt
     * @param muawearerprofile
     * @param createOperation
     * @return long id
     * @throws ServerArchipelException
     * @throws SQLException
     */
    public long createOrStore(PreparedStatement stmt, MUAWearerProfile muawearerprofile, boolean createOperation) throws ServerArchipelException, SQLException {
        // The id is never generated here, so a create stores the id the caller already set on the
        // object.
        long id = muawearerprofile.getID();
        int index = 1;
        // The insert lists WEARER_ID first, while the update uses it last in its where clause, so
        // the id is bound at the position each statement expects.
        if (createOperation) {
            stmt.setLong(index++, muawearerprofile.getID());
        }
        if (muawearerprofile.getInactiveDate() != null) {
            stmt.setDate(index++, muawearerprofile.getInactiveDate());
        } else {
            stmt.setNull(index++, Types.DATE);
        }
        if (muawearerprofile.getPin() != null) {
            stmt.setString(index++, muawearerprofile.getPin());
        } else {
            stmt.setNull(index++, Types.VARCHAR);
        }
        if (muawearerprofile.getStartLockTime() != null) {
            stmt.setTimestamp(index++, muawearerprofile.getStartLockTime());
        } else {
            stmt.setNull(index++, Types.DATE);
        }
        stmt.setInt(index++, muawearerprofile.getFailedLoginCount());
        stmt.setInt(index++, muawearerprofile.getWelcomeStatus());
        if (muawearerprofile.getPhoneNumber() != null) {
            stmt.setString(index++, muawearerprofile.getPhoneNumber());
        } else {
            stmt.setNull(index++, Types.VARCHAR);
        }
        // The audit columns are taken from getSysUserID() and the current time, not from the
        // profile, so any systemUserID or timestamp set on the object is not written.
        stmt.setLong(index++, getSysUserID());
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

        // Booleans are stored as "Y" or "N", which the readers turn back into true only for "Y".
        stmt.setString(index++, muawearerprofile.isRepairCompleted() ? "Y" : "N");
        stmt.setString(index++, muawearerprofile.isNewGarmentsDelivered() ? "Y" : "N");
        stmt.setString(index++, muawearerprofile.isNewGarmentsDelayed() ? "Y" : "N");
        stmt.setString(index++, muawearerprofile.isGarmentsReplacement() ? "Y" : "N");
        stmt.setString(index++, muawearerprofile.isSendNotificationToEmail() ? "Y" : "N");

        if (!createOperation) {
            stmt.setLong(index++, muawearerprofile.getID());
        }

        // If the unique-constraint handler returns instead of throwing, rows stays 0; an update
        // then fails with the missing-row error, and a create returns the id as if it had
        // succeeded.
        int rows = 0;
        try {
            rows = stmt.executeUpdate();
        } catch (SQLException ex) {
            handleUniqueConstrainedExceptionLogging(ex);
        }

        // A zero row count on update means no row has this WEARER_ID, and it is reported with the
        // same error code used by loadInfo.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }
        return id;
    }

    /**
     * This method create a new row in a database
     * @param stmt
     * @param muawearerprofile
     * @param sysUserID
     * @return long
     * @throws ServerArchipelException
     * @throws SQLException
     */
    @Override
    public long create(PreparedStatement stmt, MUAWearerProfile muawearerprofile, long sysUserID) throws ServerArchipelException, SQLException {
        return createOrStore(stmt, muawearerprofile, true);
    }

    /**
     * This method updates the existing row in a database
     * @param stmt
     * @param muawearerprofile
     * @param sysUserID
     * @throws ServerArchipelException
     * @throws SQLException
     */
    @Override
    public void store(PreparedStatement stmt, MUAWearerProfile muawearerprofile, long sysUserID) throws ServerArchipelException, SQLException {
        createOrStore(stmt, muawearerprofile, false);
    }

    /**
     * SQL to select all the records of a table
     * @return String
     */
    private static String getSQLSelectAll() {
        return " select WEARER_ID, INACTIVEDATE, PIN, STARTLOCKTIME, FAILEDLOGINCOUNT, WELCOMESTATUS, PHONENUMBER, SYSTEMUSER_ID, TIMESTAMP, REPAIRCOMPLETED, NEWGARMENTSDELIVERED, NEWGARMENTSDELAYED, GARMENTSREPLACEMENT, SENDNOTIFICATIONTOEMAIL  from MUAWEARERPROFILE  where 0 = 0 ";
    }

    /**
     * SQL to select one record from a table
     * @return String
     */
    private static String getSQLSelectOneRecord() {
        return " select WEARER_ID, INACTIVEDATE, PIN, STARTLOCKTIME, FAILEDLOGINCOUNT, WELCOMESTATUS,  PHONENUMBER, SYSTEMUSER_ID, TIMESTAMP, REPAIRCOMPLETED, NEWGARMENTSDELIVERED,  NEWGARMENTSDELAYED, GARMENTSREPLACEMENT, SENDNOTIFICATIONTOEMAIL  from MUAWEARERPROFILE  where WEARER_ID = ? ";
    }

    /**
     * SQL to insert a new row in a table
     * @return String
     */
    private static String getSQLInsert() {
        // The 14 placeholders match the 14 listed columns and the 14 values bound by createOrStore
        // when creating.
        return " insert into MUAWEARERPROFILE  (WEARER_ID, INACTIVEDATE, PIN, STARTLOCKTIME, FAILEDLOGINCOUNT, WELCOMESTATUS, PHONENUMBER, SYSTEMUSER_ID, TIMESTAMP, REPAIRCOMPLETED, NEWGARMENTSDELIVERED, NEWGARMENTSDELAYED, GARMENTSREPLACEMENT, SENDNOTIFICATIONTOEMAIL )  values ( " + getParams(14) + " )";
    }

    /**
     * SQL to update an existing row in a table
     * @return String
     */
    private static String getSQLUpdate() {
        return " update MUAWEARERPROFILE  set  INACTIVEDATE = ?, PIN = ?, STARTLOCKTIME = ?, FAILEDLOGINCOUNT = ?, WELCOMESTATUS = ?, PHONENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, REPAIRCOMPLETED = ?, NEWGARMENTSDELIVERED = ?, NEWGARMENTSDELAYED = ?, GARMENTSREPLACEMENT = ?, SENDNOTIFICATIONTOEMAIL = ?  where WEARER_ID = ? ";
    }

    /**
     * SQL to delete an existing row in a table
     * @return String
     */
    private static String getSQLDelete() {
        return " delete from MUAWEARERPROFILE where WEARER_ID = ? ";
    }

    /**
     * SQL to lock a record and get its update info
     * @return String
     */
    private static String getLockAndGetUpdateInfo() {
        // "for update" locks the row until the surrounding transaction ends.
        return " select SYSTEMUSER_ID, TIMESTAMP from MUAWEARERPROFILE where WEARER_ID = ? for update ";
    }

    /**
     * Checks whether the given PIN matches the stored PIN of the wearer
     * @param wearerID
     * @param pin
     * @return boolean
     * @throws ServerArchipelException
     */
    public boolean isPinValid(long wearerID, String pin) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;

        try {
            // The PIN is compared in SQL, so a null pin never matches, because an SQL equality
            // with NULL is never true.
            sqlStatement = " select 1 \r\n"
                    + "  from MUAWEARERPROFILE \r\n"
                    + " where PIN = ? \r\n"
                    + "   and WEARER_ID = ? \r\n";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setString(1, pin);
            stmt.setLong(2, wearerID);

            rs = stmt.executeQuery();
            if (!rs.next()) {
                return false;
            }

        } catch (Exception e) {
            // If the handler returns instead of throwing, a failed query is reported as an invalid
            // PIN.
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return true;
    }

    /**
     * Returns the reset tokens of the wearers; currently always an empty set
     * @return Set
     * @throws ServerArchipelException
     */
    public Set<String> getAllResetTokens() throws ServerArchipelException {
        return new HashSet<String>();
    }

    /**
     * This method fetches the welcome status of a wearer, or 0 if there is no record
     * @param wearerID
     * @return int welcome status
     * @throws ServerArchipelException
     */
    public int getMUAProfileWelcomeStatus(long wearerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement;
        // The result is 0 both when no row exists and when the handler returns after a failure, so
        // callers cannot tell these cases apart from a stored 0.
        int welcomeStatus = 0;
        try {
            sqlStatement = "select WELCOMESTATUS from MUAWEARERPROFILE where WEARER_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                welcomeStatus = rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return welcomeStatus;
    }

}
