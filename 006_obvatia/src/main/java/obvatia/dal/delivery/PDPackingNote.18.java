package obvatia.dal.delivery;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Status;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import org.springframework.stereotype.Repository;

/**
 * Data access for packing notes.
 */
@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {

    public ArrayList<PackingNote> getNotAssignedDelNotes(RouteControl routeControl, int tabNumber, boolean forRouteFinalization) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        long statusPN = appServerCache.getStatusID("PN", "10", getSession().getLocale());
        long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
        long statusPacked = appServerCache.getStatusID("PN", "25", getSession().getLocale());
        long statusPrinted = appServerCache.getStatusID("PN", "30", getSession().getLocale());
        try {
            // A driving date of today or later counts as a future route control, and then the
            // non-finalization query has no delivery-date cutoff, so notes dated after the driving
            // date are also offered.
            boolean isFutureRouteControl = ABSDateUtils.compareSQLDates(routeControl.getDrivingDate(), Date.valueOf(LocalDate.now())) >= 0;
            
            String sqlColumns = "select DISTINCT PN.PACKINGNOTE_ID, PN.NOTENUMBER noteNr, PN.DELIVERYPOINT_ID, CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, \t\t\t\t\t\t\t\t "
                    + "PN.DELIVERYDATE, STOP.STOP_ID, PN.STATUS_ID, STOP.SERVICES, STOP.STOPNUMBER, PN.ORIGIN, PN.SYSTEMUSER_ID, PN.TIMESTAMP, PN.ROUTECONTROL_ID ";
            String sqlTables = "from PACKINGNOTE PN, STOP, DISTRIBUTIONPOINT, DEPARTMENT, CUSTOMER, BUSINESSUNIT BU ";

            String sqlWhere = "where PN.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID " +
                    " and DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID " +
                    " and DEPARTMENT.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID " +
                    " and STOP.ROUTECONTROL_ID = ? " +
                    " and STOP.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID " +
                    " and PN.STATUS_ID IN (" + statusPN + ", " + statusInProgress + ", " + statusPacked + ", " + statusPrinted + ") " +
                    " and STOP.STATUS IN (0, 3) " +
                    " and (PN.DELIVERYPOINT_ID = STOP.DELIVERYPOINT_ID OR nvl(PN.DELIVERYPOINT_ID, 0) = 0 " +
                    " OR nvl(STOP.DELIVERYPOINT_ID, 0) = 0) " +
                    " and PN.PROCESSBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID " +
                    " and BU.PLANT_ID = ? ";

            // For route finalization the query also returns notes already on this route control,
            // but only while at least one of their lines has no invoice header; unassigned notes
            // must still be uninvoiced and due by the original driving date.
            if (forRouteFinalization) {
                sqlWhere = sqlWhere + " and ( (nvl(PN.ROUTECONTROL_ID, 0) = 0 " +
                        "  and PN.INVOICESTATUS = 0" +
                        "  and PN.DELIVERYDATE <= ?" +
                        ")  or  (PN.ROUTECONTROL_ID = ? " +
                        "  and exists (select 1 " +
                                    "        from PACKINGNOTELINE PNL " +
                                    "       where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID " +
                                    "         and PNL.INVOICEHEADER_ID is null" +
                        "))) ";
            } else {
                sqlWhere = sqlWhere + " and nvl(PN.ROUTECONTROL_ID, 0) = 0 " +
                        " and PN.INVOICESTATUS = 0" +
                        (isFutureRouteControl ?
                                "" : " and PN.DELIVERYDATE <= ? ") ;
            }

            // Only tab numbers 1 and 3 add an origin filter; other positive values add nothing and
            // leave the origin unbound.
            if (tabNumber > 0) {
                sqlWhere = sqlWhere + getOriginClauseForNotAssinedDelNote(tabNumber);
            }

            sqlStatement = sqlColumns + sqlTables + sqlWhere;
            stmt = con.prepareStatement(sqlStatement);

            // Bind order must follow the placeholders as the SQL was built: route control, plant,
            // then the date or route-control pair from the branch taken, then the origin value
            // last.
            int idx = 1;
            stmt.setLong(idx++, routeControl.getID());
            stmt.setLong(idx++, routeControl.getPlant().getID());
            // The finalization branch added two placeholders (cutoff date and route control id),
            // so both are bound here; the other branch added a date only for a past route control.
            if (forRouteFinalization) {
                // The finalization cutoff uses the original driving date, not the current one, so
                // a rescheduled route control still picks up notes due by its first date.
                stmt.setDate(idx++, routeControl.getOriginalDrivingDate());
                stmt.setLong(idx++, routeControl.getID());
            } else if (!isFutureRouteControl) {
                stmt.setDate(idx++, routeControl.getDrivingDate());
            }

            // the origin parameter exists only when an origin clause was appended
            if (tabNumber > 0 && !getOriginClauseForNotAssinedDelNote(tabNumber).isEmpty()){
                stmt.setInt(idx, 11);
            }

            ArrayList<PackingNote> al = new ArrayList<>();
            rs = stmt.executeQuery();

            while (rs.next()) {
                int index = 1;
                PackingNote pn = new PackingNote(rs.getLong(index++));
                pn.setNoteNumber(rs.getLong(index++));
                pn.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
                genericLoadInfo(pn.getDeliveryPoint());
                pn.getDeliveryPoint().setCustomer(new Customer(rs.getLong(index++)));
                pn.getDeliveryPoint().getCustomer().setNumber(rs.getLong(index++));
                pn.setDeliveryDate(rs.getDate(index++));
                pn.setStop(new Stop(rs.getLong(index++)));
                pn.setStatus(new Status(rs.getLong(index++)));
                genericLoadInfo(pn.getStatus());
                pn.getStop().setServices(rs.getInt(index++));
                pn.getStop().setStopNumber(rs.getInt(index++));
                pn.setOrigin(rs.getInt(index++));
                pn.setSystemUserID(rs.getLong(index++));
                pn.setTimestamp(rs.getTimestamp(index++));
                // ROUTECONTROL_ID is nullable; wasNull keeps a missing id from becoming a route
                // control with id 0.
                long id = rs.getLong(index++);
                if (!rs.wasNull()) {
                    pn.setRouteControl(new RouteControl(id));
                }
                al.add(pn);
            }
            // Rows come back unordered from the DISTINCT query, so the list is sorted by note
            // number here.
            Collections.sort(al, new MyPNComparator());
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when the handler returns without throwing; callers must accept null as well
        // as an empty list.
        return null;
    }

    /**
     * Returns the extra predicate for a tab, or an empty string when the tab has no origin filter;
     * each non-empty clause carries exactly one placeholder.
     */
    private static String getOriginClauseForNotAssinedDelNote(int tabNumber) {
        String s = "";
        switch (tabNumber) {
            case 1:{
                s = "and PN.ORIGIN <> ?\r\n";
                break;
            }
            case 3: {
                s = "and PN.ORIGIN = ?\r\n";
                break;
            } 
        }
        return s;
    }

    public void updatePackingNoteWithStop(long packingNoteID, Stop stop) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            // The delivery date is replaced by the driving date only when the route control has
            // one, and then only for notes whose status is not PN code 30; those keep their stored
            // date.
            sqlStatement = "UPDATE PACKINGNOTE SET STOPNUMBER = ?, STOP_ID = ?, ROUTECONTROL_ID = ?, ROUTE_ID = ?, "
                    + (stop.getRouteControl().getDrivingDate() != null ? " DELIVERYDATE = ( CASE WHEN PACKINGNOTE.STATUS_ID != " +
                    "                    ( SELECT S.STATUS_ID FROM STATUS S WHERE S.STATUSTYPE='PN' AND S.CODE='30') then ?" +
                    "                    ELSE PACKINGNOTE.DELIVERYDATE END ), " : " ")
                    + "SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setInt(idx++, stop.getStopNumber());
            stmt.setLong(idx++, stop.getID());
            stmt.setLong(idx++, stop.getRouteControl().getID());
            stmt.setLong(idx++, stop.getRouteControl().getRoute().getID());
            // This bind exists only together with the DELIVERYDATE clause above; both depend on
            // the same null check, so the parameter count stays in step.
            if (stop.getRouteControl().getDrivingDate() != null) {
                stmt.setDate(idx++, stop.getRouteControl().getDrivingDate());
            }
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            // Every update stamps the acting system user and the current time for audit.
            stmt.setTimestamp(idx++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(idx++, packingNoteID);
            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public void updatePackingNoteWithStopForDelivery(long packingNoteID, Stop stop) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            // Unlike updatePackingNoteWithStop, this variant overwrites DELIVERYDATE regardless of
            // the note's status.
            sqlStatement = "update PACKINGNOTE SET STOPNUMBER = ?, STOP_ID = ?, ROUTECONTROL_ID = ?, ROUTE_ID = ?, "
                    + " DELIVERYDATE = ? , "
                    + "SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
                    " where PACKINGNOTE_ID = ? ";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setInt(idx++, stop.getStopNumber());
            stmt.setLong(idx++, stop.getID());
            stmt.setLong(idx++, stop.getRouteControl().getID());
            stmt.setLong(idx++, stop.getRouteControl().getRoute().getID());
            if (stop.getRouteControl().getDrivingDate() != null) {
                stmt.setDate(idx++, stop.getRouteControl().getDrivingDate());
            }
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, java.sql.Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(idx++, packingNoteID);
            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Kept in the session, so the table lives as long as the user session rather than this
     * repository.
     */
    public void setBtCreatedPerCust(Hashtable btCreatedPerCust) {
        setSessionVariable("btCreatedPerCust", btCreatedPerCust);
    }

    public Hashtable getBtCreatedPerCust() {
        // A fresh empty table is supplied when none is stored yet.
        return getSessionVariable("btCreatedPerCust", new Hashtable());
    }

    /**
     * Orders packing notes by note number ascending; a non-PackingNote argument fails with
     * ClassCastException.
     */
    private static class MyPNComparator implements Comparator {
        MyPNComparator() {}

        @Override
        public int compare(Object o1, Object o2) {
            long pnNumber1 = ((PackingNote)o1).getNoteNumber();
            long pnNumber2 = ((PackingNote)o2).getNoteNumber();
            return Long.compare(pnNumber1, pnNumber2);
        }
    }

    /**
     * True when the customer's department has at least one bulk packing note of the given origin
     * in status PN 10 or 20; a bulk note is one whose BULKPACKINGNOTE_ID points to itself, and the
     * department must be flagged for bulk deliveries.
     */
    public boolean existsBulkPackingNotes (long customerID, long departmentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "SELECT COUNT(*) FROM CUSTOMER C, DEPARTMENT D, DISTRIBUTIONPOINT DP, PACKINGNOTE P, STATUS S " +
                    "WHERE P.STATUS_ID = S.STATUS_ID " +
                    "      AND S.STATUSTYPE = ? AND (S.CODE = ? OR S.CODE = ?) " +
                    "      AND C.CUSTOMER_ID = ? " +
                    "      AND P.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID " +
                    "      AND DP.DEPARTMENT_ID = D.DEPARTMENT_ID " +
                    "      AND D.CUSTOMER_ID = C.CUSTOMER_ID " +
                    "      AND P.PACKINGNOTE_ID = P.BULKPACKINGNOTE_ID " +
                    "      AND D.BULKDELIVERIESDEPT = 'Y' " +
                    "      AND D.DEPARTMENT_ID = ? "+
                    "AND P.ORIGIN = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, "PN");
            stmt.setString(2, "20");
            stmt.setString(3, "10");
            stmt.setLong(4, customerID);
            stmt.setLong(5, departmentID);
            stmt.setInt(6, 6);

            rs = stmt.executeQuery();
            // COUNT(*) always yields one row, so this branch is a guard only.
            if (!rs.next()) {
                return false;
            }
            long k = rs.getLong(1);
            return (k > 0);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Finds the open bulk note for a distribution point, delivery date and origin, whose invoice
     * status is not 2; returns null when none exists. If several match, only the first row
     * returned is used.
     */
    public PackingNote getNotInvoicedPackingNote(long distributionPointID, java.sql.Date deliveryDate, int origin) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select P.PACKINGNOTE_ID, P.NOTENUMBER "+
                    "from PACKINGNOTE P, STATUS S "+
                    " where P.DISTRIBUTIONPOINT_ID = ? " +
                    "and P.DELIVERYDATE = ? "+
                    "and P.STATUS_ID = S.STATUS_ID "+
                    "and S.STATUSTYPE = ? " +
                    "and (S.CODE = ? OR S.CODE = ?) " +
                    "and P.PACKINGNOTE_ID = P.BULKPACKINGNOTE_ID "+
                    "and P.ORIGIN = ? "+
                    "and P.INVOICESTATUS <> ? ";
            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, distributionPointID);
            stmt.setDate(2, deliveryDate);
            stmt.setString(3, "PN");
            stmt.setString(4, "20");
            stmt.setString(5, "10");
            stmt.setInt(6, origin);
            stmt.setInt(7, 2);

            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }

            PackingNote pn = new PackingNote(rs.getLong(1));
            pn.setNoteNumber(rs.getLong(2));
            // Origin is copied from the argument, since the query filtered on it and did not
            // select it.
            pn.setOrigin(origin);
            return pn;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Marks a note as a bulk note by pointing BULKPACKINGNOTE_ID at its own id, the form the bulk
     * lookups above filter on.
     */
    public void setBulkPackingNote(long pnID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement =
                    "update PACKINGNOTE set BULKPACKINGNOTE_ID = PACKINGNOTE_ID " +
                    "where PACKINGNOTE_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, pnID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Counts the containers of a note with sequence number 2 or higher, so the first container is
     * not counted.
     */
    public int getNumberOfAdditionalDeliveryNotes(long pnID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select count(*) from packingnotecontainer pnc where pnc.packingnote_id = ? and pnc.sequencenumber >= 2 ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, pnID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return 0;
            }
            return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return 0;
    }

    /**
     * Returns null both when the note does not exist and when its delivery date is null.
     */
    public Date getDeliveryDate(long packingnoteID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select PN.DELIVERYDATE" +
                    " from PACKINGNOTE PN" +
                    " where PN.PACKINGNOTE_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, packingnoteID);
            rs = stmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            return rs.getDate(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Row-locks every packing note of the route control for the current transaction; with NOWAIT
     * the statement fails at once if another session holds any of those rows, instead of waiting.
     */
    public void lockPackingNotes(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(
                    "select p.packingnote_id from packingnote p " +
                     " where p.routecontrol_id = ? " +
                     " for update nowait"
            );
            stmt.setLong(1, routeControlID);
            // The result set is not read; executing the select is enough to take the locks, which
            // last until the transaction ends.
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public POUpdateInfo updatePackingNoteStatus(long packingNoteID, long statusID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        // Truncated to whole seconds so the timestamp returned to the caller equals the one
        // written to the row.
        java.sql.Timestamp timeStamp = java.sql.Timestamp.valueOf(LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS));
        // Built before the update, so it is returned even if the handler swallows an SQL error.
        POUpdateInfo poUpdateInfo = new POUpdateInfo(getSession().getSysUserProfile().getID(), timeStamp);
        try {
            sqlStatement =
                    "update PACKINGNOTE set STATUS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?\n" +
                    "where PACKINGNOTE_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, statusID);
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, timeStamp);
            stmt.setLong(index, packingNoteID);
            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
        return poUpdateInfo;
    }

    /**
     * Locking select for a single note's user and timestamp; the row stays locked until the
     * transaction ends.
     */
    private static String getLockAndGetUpdateInfo() {
        return "select systemuser_id, timestamp " +
               "from PACKINGNOTE "+
               "where packingnote_id = ? for update";
    }

    /**
     * Notes of the customer in status PN 10 or 20 processed by the given business unit, ordered by
     * note number; null if the handler returns after an error.
     */
    public ArrayList getOutstandingNotes(long customerID, long buID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            long statusNew = appServerCache.getStatusID("PN", "10", getSession().getLocale());
            long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
            String sqlStatement = "select PN.PACKINGNOTE_ID, PN.DELIVERYDATE, PN.NOTENUMBER " +
                    "from PACKINGNOTE PN, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP " +
                    "where PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and " +
                    "DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and " +
                    "DEP.CUSTOMER_ID = ? and " +
                    "PN.STATUS_ID in (?, ?) and " +
                    "PN.PROCESSBUSINESSUNIT_ID = ? " +
                    "order by PN.NOTENUMBER ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, statusNew);
            stmt.setLong(3, statusInProgress);
            stmt.setLong(4, buID);
            ArrayList al = new ArrayList();
            rs = stmt.executeQuery();
            while (rs.next()) {
                PackingNote pn = new PackingNote(rs.getLong(1));
                pn.setDeliveryDate(rs.getDate(2));
                pn.setNoteNumber(rs.getLong(3));
                al.add(pn);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    /**
     * Like getOutstandingNotes but also status PN 30, filtered by the invoicing business unit, and
     * only notes with at least one line not yet on an invoice header.
     */
    public ArrayList getOutstandingNotInvoicedNotes(long customerID, long buID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            long statusNew = appServerCache.getStatusID("PN", "10", getSession().getLocale());
            long statusInProgress = appServerCache.getStatusID("PN", "20", getSession().getLocale());
            long statusProcessed = appServerCache.getStatusID("PN", "30", getSession().getLocale());
            String sqlStatement = "select PN.PACKINGNOTE_ID, PN.DELIVERYDATE, PN.NOTENUMBER \n" +
                    "\t\t\t\t\t\t\t\t\t\t\t\t\t\tfrom PACKINGNOTE PN, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP \n" +
                    "\t\t\t\t\t\t\t\t\t\t\t\t\t\twhere PN.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and \n" +
                    "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tDIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and \n" +
                    "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tDEP.CUSTOMER_ID = ? and \n" +
                    "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tPN.STATUS_ID in (?, ?, ?) and \n" +
                    "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tPN.INVOICEBUSINESSUNIT_ID = ? and \n" +
                    "                                 exists ( SELECT 1 \n" +
                    "                                              FROM  PACKINGNOTELINE PNLINE\n" +
                    "                                              WHERE PNLINE.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and \n" +
                    "                                                    nvl(PNLINE.INVOICEHEADER_ID, 0) = 0)\n" +
                    "                            order by PN.NOTENUMBER ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setLong(2, statusNew);
            stmt.setLong(3, statusInProgress);
            stmt.setLong(4, statusProcessed);
            stmt.setLong(5, buID);
            ArrayList al = new ArrayList();
            rs = stmt.executeQuery();
            while (rs.next()) {
                PackingNote pn = new PackingNote(rs.getLong(1));
                pn.setDeliveryDate(rs.getDate(2));
                pn.setNoteNumber(rs.getLong(3));
                al.add(pn);
            }
            return al;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }
}
