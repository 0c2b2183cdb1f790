/*
 * Reads and writes the opening hours of a delivery point, stored as one DELIVERYPOINTOPENINGHOUR
 * row per delivery point and day, over JDBC within the current Transaction connection. Rows are
 * keyed by the pair (DELIVERYPOINT_ID, DAY_ID) rather than by a generated ID, so every single-row
 * statement binds the parent delivery point ID and then the day ID. loadAll serves the whole week
 * of a delivery point and keeps the result in the transaction cache. create and store share
 * createOrStore, and remove works on the same key pair. createOrUpdateInfoForWS combines load,
 * store and create into an upsert for partial opening and closing times.
 */
package obvatia.dal.customer;

import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * PersistenceDelegate for DeliveryPointOpeningHour.
 * The persistence type is "Relational Database", and implemented using JDBC technology.
 *
 */

@Repository
public class PDDeliveryPointOpeningHour extends PDPOChild<DeliveryPointOpeningHour> {

    /**
     * Built once per class load; selects the time fields of the single row matching a delivery
     * point ID and day ID.
     */
    private static final String LOAD = getSQLSelectOneRecord();

    /**
     * Hands the insert, update and delete SQL to PDPOChild, which prepares them and calls create,
     * store and remove below with the matching statement.
     */
    public PDDeliveryPointOpeningHour() {
        super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
    }

    /**
     * Returns every opening-hour row of one delivery point, first from cache 4 of the current
     * transaction when caching is on, otherwise from the database, and then caches the result.
     * Cache failures are only logged, so the query still runs when the cache cannot be read. The
     * key joins the class and the parent ID, e.g. parentID 42 gives "#class
     * obvatia.dal.customer.PDDeliveryPointOpeningHour#42#".
     */
    @Override
    public ArrayList loadAll(long parentID) throws ServerArchipelException {
        Object cacheKey = "#" + PDDeliveryPointOpeningHour.class + "#" + parentID + "#";
        try {
            if ((Transaction.isCaching())
                    && (ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(4)
                            .isCached(cacheKey))) {
                return (ArrayList) ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(4)
                        .get(cacheKey);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex, "");
        }

        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {
            stmtLoadAll = con.prepareStatement(getSQLSelectAll());
            stmtLoadAll.setLong(1, parentID);

            rs = stmtLoadAll.executeQuery();
            al = new ArrayList();
            while (rs.next()) {

                // Column 1 is DELIVERYPOINT_ID, so each object's ID is the delivery point ID;
                // index restarts at 1 below and reads the same column again for the parent.
                long id = rs.getLong(1);

                int index = 1;
                DeliveryPointOpeningHour deliverypointopeninghour = new DeliveryPointOpeningHour(id);

                deliverypointopeninghour.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
                // DAY_ID may be null
                long id1 = rs.getLong(index++);
                // wasNull must be checked right after getLong, because getLong returns 0 for SQL
                // NULL and 0 cannot be told apart from a real ID.
                if (rs.wasNull()) {
                    deliverypointopeninghour.setDay(null);
                } else {
                    deliverypointopeninghour.setDay(new Day(id1));
                }
                deliverypointopeninghour.setStartTime(rs.getTime(index++));
                deliverypointopeninghour.setEndTime(rs.getTime(index++));
                deliverypointopeninghour.setSystemUserID(rs.getLong(index++));
                deliverypointopeninghour.setTimestamp(rs.getTimestamp(index++));
                al.add(deliverypointopeninghour);
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(rs);
                if (stmtLoadAll != null) {
                    stmtLoadAll.close();
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        // Runs after the finally block, so the list is cached even if the handler let an error
        // through and the list is partial or still null.
        try {
            if (Transaction.isCaching()) {
                ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(4).addToCache(cacheKey, al);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex, "");
        }

        return al;
    }

    /**
     * Loads {@linkplain DeliveryPointOpeningHour}
     *
     * @param po ({@linkplain DeliveryPointOpeningHour})
     * @throws ServerArchipelException
     */
    @Override
    public void load(DeliveryPointOpeningHour po) throws ServerArchipelException {
        // Fills the given object in place from the row identified by its delivery point and day,
        // which must both be set beforehand.
        int index = 1;
        DeliveryPointOpeningHour deliverypointopeninghour = po;

        Connection con = Transaction.getConnection();

        @SuppressWarnings("unused")
        long sysUserID = getSysUserID();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = con.prepareStatement(LOAD);
            stmt.setLong(1, deliverypointopeninghour.getDeliveryPoint().getID());
            stmt.setLong(2, deliverypointopeninghour.getDay().getID());

            rs = stmt.executeQuery();
            if (rs.next()) {
                deliverypointopeninghour.setStartTime(rs.getTime(index++));
                deliverypointopeninghour.setEndTime(rs.getTime(index++));
                deliverypointopeninghour.setSystemUserID(rs.getLong(index++));
                deliverypointopeninghour.setTimestamp(rs.getTimestamp(index++));
            } else {
                // Error code 1403 marks "no row found"; the catch below turns it into
                // NoDataFoundException, which createOrUpdateInfoForWS relies on to decide to
                // insert.
                throw new SQLException("", "", 1403);
            }
        } catch (SQLException e) {
            if (e.getErrorCode() == 1403) {
                throw new NoDataFoundException("\n" + getResourceBundle().getString("msgDatabaseError") + " "
                        + e.getErrorCode() + ".", e.getMessage(), e);
            } else {
                ExceptionHandlerServer.handle(e);
            }
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Binds the insert or the update statement, whose parameter orders differ. Insert takes
     * delivery point, day, start, end, user, timestamp; update takes start, end, user, timestamp,
     * and then the delivery point and day for its where clause. The timestamp is always the
     * current server time, not the object's own.
     */
    public long createOrStore(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID,
            boolean createOperation) throws SQLException {
        long id = 0;
        DeliveryPointOpeningHour deliverypointopeninghour = (DeliveryPointOpeningHour) po;

        int index = 1, rows;
        if (createOperation) {
            stmt.setLong(index++, parentID);
            stmt.setLong(index++, deliverypointopeninghour.getDay().getID());
        }
        stmt.setTime(index++, deliverypointopeninghour.getStartTime());
        stmt.setTime(index++, deliverypointopeninghour.getEndTime());
        stmt.setLong(index++, sysUserID);
        stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

        if (!createOperation) {
            stmt.setLong(index++, parentID);
            stmt.setLong(index++, deliverypointopeninghour.getDay().getID());
        }

        rows = stmt.executeUpdate();

        // An update touching zero rows means the key pair does not exist, reported with the same
        // 1403 code as a missing row in load.
        if (!createOperation && rows == 0) // nothing stored
        {
            throw new SQLException("", "", 1403);
        }

        // Always 0, because the row is identified by its delivery point and day, not by a
        // generated ID.
        return id; // no sysDBids for this object
    }

    @Override
    public long create(PreparedStatement stmt, long parentID, DeliveryPointOpeningHour po, long sysUserID)
            throws SQLException {
        return createOrStore(stmt, parentID, po, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, long parentID, DeliveryPointOpeningHour po, long sysUserID)
            throws SQLException {
        createOrStore(stmt, parentID, po, sysUserID, false);
    }

    @Override
    public long getParentID(PersistentObject po) {
        DeliveryPointOpeningHour deliverypointopeninghour = (DeliveryPointOpeningHour) po;
        return deliverypointopeninghour.getDeliveryPoint().getID();
    }

    /**
     * Gets the message to be sent to the client when a duplicate error on db occurs
     *
     * @param po
     */
    @Override
    public String getErrorMessage(@SuppressWarnings("unused") PersistentObject po) {
        return "formatted message here";

    }

    private static String getSQLSelectAll() {
        return "select DELIVERYPOINT_ID, DAY_ID, STARTTIME, ENDTIME, SYSTEMUSER_ID, TIMESTAMP from DELIVERYPOINTOPENINGHOUR where DELIVERYPOINT_ID=? ";
    }

    private static String getSQLSelectOneRecord() {
        return "select STARTTIME, ENDTIME, SYSTEMUSER_ID, TIMESTAMP from DELIVERYPOINTOPENINGHOUR where DELIVERYPOINT_ID = ? AND DAY_ID = ? ";
    }

    private static String getSQLInsert() {
        return "insert into DELIVERYPOINTOPENINGHOUR (DELIVERYPOINT_ID, DAY_ID, STARTTIME, ENDTIME, SYSTEMUSER_ID, TIMESTAMP )" + " values ( "
                + getParams(6) + " )";
    }

    private static String getSQLUpdate() {
        return "update DELIVERYPOINTOPENINGHOUR" + " set " + "STARTTIME = ?, ENDTIME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                + " where DELIVERYPOINT_ID = ? AND DAY_ID = ? ";
    }

    private static String getSQLDelete() {
        return "delete from DELIVERYPOINTOPENINGHOUR where DELIVERYPOINT_ID = ? AND DAY_ID = ? ";
    }

    @SuppressWarnings("unused")
    private static String getLockAndGetUpdateInfo() {
        return "select SYSTEMUSER_ID, TIMESTAMP" + " from DELIVERYPOINTOPENINGHOUR where DELIVERYPOINT_ID = ? AND DAY_ID = ? for update ";
    }

    /**
     * Deletes the row for the parent delivery point and the object's day, and throws with code
     * 1403 when nothing was deleted.
     */
    @Override
    protected void remove(PreparedStatement stmt, long parentID, DeliveryPointOpeningHour po)
            throws SQLException {
        stmt.setLong(1, parentID);
        stmt.setLong(2, po.getDay().getID());
        int result = stmt.executeUpdate();
        if (result < 1) {
            throw new SQLException("", "", 1403);
        }
    }

    /**
     * Reads SYSTEMUSER_ID and TIMESTAMP of the row through the LOCK_AND_GET_UPD_INFO statement
     * inherited from the parent class, binding delivery point and day. Returns null only when
     * ExceptionHandlerServer.handle returns instead of throwing.
     */
    @Override
    public POUpdateInfo lockAndGetUpdateInfo(DeliveryPointOpeningHour obj) throws ServerArchipelException {

        if (LOCK_AND_GET_UPD_INFO == null) {
            throw new ServerArchipelException("Stored procedure LOCK_AND_GET_UPD_INFO not specified in "
                    + this.getClass().getName(), "");
        }

        DeliveryPointOpeningHour deliverypointopeninghour = obj;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        @SuppressWarnings("unused")
        long sysUserID = 0;

        try {
            conn = Transaction.getConnection();
            stmt = conn.prepareStatement(LOCK_AND_GET_UPD_INFO);
            stmt.setLong(1, deliverypointopeninghour.getDeliveryPoint().getID());
            stmt.setLong(2, deliverypointopeninghour.getDay().getID());
            rs = stmt.executeQuery();
            if (rs.next()) {
                return new POUpdateInfo(rs.getLong(1), rs.getTimestamp(2));
            } else {
                throw new SQLException("", "", 1403);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Upsert for web-service callers: if the row exists, only the non-null times are overwritten
     * and the row is stored. If load raises NoDataFoundException, a new row is created, and a
     * missing opening time takes the closing time, e.g. (null, 18:00) creates 18:00–18:00.
     */
    public void createOrUpdateInfoForWS(DeliveryPointOpeningHour deliveryPointOpeningHour, Time openingHours,
            Time closingHours) throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            load(deliveryPointOpeningHour);
            if (openingHours != null) {
                deliveryPointOpeningHour.setStartTime(openingHours);
            }
            if (closingHours != null) {
                deliveryPointOpeningHour.setEndTime(closingHours);
            }
            store(deliveryPointOpeningHour);
        } catch (NoDataFoundException e) {
            if (openingHours == null) {
                openingHours = closingHours;
            }
            deliveryPointOpeningHour.setStartTime(openingHours);
            deliveryPointOpeningHour.setEndTime(closingHours);
            create(deliveryPointOpeningHour);
        } catch (Exception exe) {
            ExceptionHandlerServer.handle(exe);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
}
