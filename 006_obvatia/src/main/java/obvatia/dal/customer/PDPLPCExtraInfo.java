/*
 * Maps one optional extra-info row per product-list-per-customer record to and from the
 * PLPCEXTRAINFO table, keyed by the parent's ID in PRODUCTLISTPERCUSTOMER_ID. The constructor
 * hands the insert, update and delete SQL to the child base class, which supplies the prepared
 * statement that create and store fill through createOrStore. Reads take their connection from
 * Transaction, map columns in select-list order, route every failure through
 * ExceptionHandlerServer and close the result set and statement in finally. The yes/no flag is
 * written as "Y" or "N" and read back as true only for "Y".
 */
package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.PLPCExtraInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDPLPCExtraInfo extends PDPOChild<PLPCExtraInfo> {

    /**
     * Registers the three write statements with the base class and sets the inherited LOAD query
     * to the single-record select, which has the same text as the select-all query.
     */
    public PDPLPCExtraInfo() {
        super(getSQLInsert(), getSQLUpdate(), getSQLDelete());
        LOAD = getSQLSelectOneRecord();
    }

    /**
     * Reports false to the base class for its unique-constraint logging check.
     */
    @Override
    protected boolean isLogUniqueConstrainedException() {

        return false;
    }

    @Override
    public ArrayList<PLPCExtraInfo> loadAll(long parentID) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmtLoadAll = null;
        ResultSet rs = null;
        ArrayList<PLPCExtraInfo> al = null;
        try {
            String loadAll = getSQLSelectAll();
            stmtLoadAll = con.prepareStatement(loadAll);
            stmtLoadAll.setLong(1, parentID);
            rs = stmtLoadAll.executeQuery();
            al = new ArrayList<>();
            while (rs.next()) {
                int index = 1;
                PLPCExtraInfo plpcExtraInfo = new PLPCExtraInfo(rs.getLong(index++));
                // Any value other than "Y", including SQL NULL, maps to false.
                plpcExtraInfo.setGalaxieIncInLossPoolWs("Y".equals(rs.getString(index++)));
                plpcExtraInfo.setSystemUserID(rs.getLong(index++));
                plpcExtraInfo.setTimestamp(rs.getTimestamp(index++));
                plpcExtraInfo.setSpecificBulkPackingType(rs.getInt(index++));
                al.add(plpcExtraInfo);
            }
        } catch (Exception e) {
            // If the handler returns instead of throwing, the caller gets whatever list exists at
            // that point, or null when the failure came before the list was created.
            ExceptionHandlerServer.handle(e);
            return al;
        } finally {
            DbUtils.close(rs, stmtLoadAll);
        }
        return al;
    }

    @Override
    public void load(PLPCExtraInfo plpcExtraInfo) throws ServerArchipelException {

        loadWithWriteToLog(plpcExtraInfo, true);
    }

    /**
     * Fills an object that already carries its ID; writeToLog is passed through to the exception
     * handler so the two public load methods differ only in logging.
     */
    private void loadWithWriteToLog(PLPCExtraInfo plpcExtraInfo, boolean writeToLog) throws ServerArchipelException {

        int index = 1;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = getSQLSelectOneRecord();
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpcExtraInfo.getID());
            rs = stmt.executeQuery();
            if (!(rs.next())) {
                // A missing row is turned into an SQLException with vendor code 1403, which goes
                // to the handler like any other failure.
                throw new SQLException("", "", 1403);
            }
            // column 1 is the key the object already holds
            index = 2;
            plpcExtraInfo.setGalaxieIncInLossPoolWs("Y".equals(rs.getString(index++)));
            plpcExtraInfo.setSystemUserID(rs.getLong(index++));
            plpcExtraInfo.setTimestamp(rs.getTimestamp(index++));
            plpcExtraInfo.setSpecificBulkPackingType(rs.getInt(index++));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e, writeToLog);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * The same five values serve both statements but in different slots: on insert the parent ID
     * is parameter 1 and the flag, user, time and packing type are 2 to 5; on update the flag is 1
     * through packing type 4, and the parent ID is 5, the where clause.
     */
    public long createOrStore(PreparedStatement stmt, long parentID, PLPCExtraInfo plpcExtraInfo, long sysUserID, boolean createOperation) throws SQLException {
        long id = 0l;
        int index = 1;
        if (createOperation) {
            stmt.setLong(index++, parentID);
        }
        stmt.setString(index++, plpcExtraInfo.isGalaxieIncInLossPoolWs() ? "Y" : "N");
        stmt.setLong(index++, sysUserID);
        // The stored time is always the current clock time, not the timestamp held by the object.
        stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
        stmt.setInt(index++, plpcExtraInfo.getSpecificBulkPackingType());
        if (!createOperation) {
            stmt.setLong(index, parentID);
        }
        int rows = stmt.executeUpdate();
        // Only an update checks the row count; an insert that affects zero rows is not reported
        // here.
        if (!createOperation && rows == 0) {
            throw new SQLException("", "", 1403);
        }
        // Always returns 0, because the row has no generated key of its own.
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, long parentID, PLPCExtraInfo plpcExtraInfo, long sysUserID) throws SQLException {

        return createOrStore(stmt, parentID, plpcExtraInfo, sysUserID, true);
    }

    @Override
    public void store(PreparedStatement stmt, long parentID, PLPCExtraInfo plpcExtraInfo, long sysUserID) throws SQLException {

        createOrStore(stmt, parentID, plpcExtraInfo, sysUserID, false);
    }

    public void loadWithNotWriteToLog(PLPCExtraInfo plpcExtraInfo) throws ServerArchipelException {

        loadWithWriteToLog(plpcExtraInfo, false);
    }

    @Override
    public long getParentID(PersistentObject po) {

        // The child row is keyed by the parent's ID, so the object's own ID serves as the parent
        // ID.
        PLPCExtraInfo plpcExtraInfo = (PLPCExtraInfo) po;
        return plpcExtraInfo.getID();
    }

    @Override
    public String getErrorMessage(PersistentObject po) {

        PLPCExtraInfo plpcExtraInfo = (PLPCExtraInfo) po;
        return plpcExtraInfo.toString();
    }

    private static String getSQLSelectAll() {

        return " select PRODUCTLISTPERCUSTOMER_ID, GALAXIEINCINLOSSPOOLWS, SYSTEMUSER_ID, TIMESTAMP, SPECIFICBULKPACKINGTYPE "
                + " from PLPCEXTRAINFO "
                + " where PRODUCTLISTPERCUSTOMER_ID = ? ";

    }

    private static String getSQLSelectOneRecord() {

        return " select PRODUCTLISTPERCUSTOMER_ID, GALAXIEINCINLOSSPOOLWS, SYSTEMUSER_ID, TIMESTAMP, SPECIFICBULKPACKINGTYPE "
                + " from PLPCEXTRAINFO "
                + " where PRODUCTLISTPERCUSTOMER_ID = ? ";

    }

    private static String getSQLInsert() {

        return " insert into PLPCEXTRAINFO "
                + " (PRODUCTLISTPERCUSTOMER_ID, GALAXIEINCINLOSSPOOLWS, SYSTEMUSER_ID, TIMESTAMP, SPECIFICBULKPACKINGTYPE ) "
                + " values ( " + getParams(5) + " )";
    }

    private static String getSQLUpdate() {

        return " update PLPCEXTRAINFO "
                + " set  GALAXIEINCINLOSSPOOLWS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, SPECIFICBULKPACKINGTYPE = ? "
                + " where PRODUCTLISTPERCUSTOMER_ID = ? ";
    }

    private static String getSQLDelete() {

        return " delete from PLPCEXTRAINFO where PRODUCTLISTPERCUSTOMER_ID = ? ";
    }

    /**
     * Returns true when at least one row exists for the given ID; when the handler returns instead
     * of throwing, a failure also yields false.
     */
    public boolean existsPLPCExtraInfo(long plpcID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement
                    = "select 1"
                    + " from PLPCEXTRAINFO PLPCE"
                    + " where PLPCE.PRODUCTLISTPERCUSTOMER_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpcID);
            rs = stmt.executeQuery();
            if (!(rs.next())) {
                return false;
            }
            return true;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns -1 when no row exists or when the handler returns after a failure; a NULL column
     * value comes back as 0 from getInt, so callers cannot tell it from a stored 0.
     */
    public int getSpecificBulkPackingType(long plpcID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement
                    = "select PLPCE.SPECIFICBULKPACKINGTYPE\r\n"
                    + "  from PLPCEXTRAINFO PLPCE\r\n"
                    + " where PLPCE.PRODUCTLISTPERCUSTOMER_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plpcID);
            rs = stmt.executeQuery();
            if (!(rs.next())) {
                return -1;
            }
            return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }
}
