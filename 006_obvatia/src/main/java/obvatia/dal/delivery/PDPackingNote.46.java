package obvatia.dal.delivery;

import obvatia.bl.billing.SoilCount;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.springframework.stereotype.Repository;

/**
 * Database queries that find, move, update and load packing notes tied to
 * containers, route controls and soil counts.
 */
@Repository
public class PDPackingNote
    extends PersistenceDelegate<PackingNote> {
    private PDPackingNoteLine pdPackingNoteLine;


    /**
     * Returns ids of other notes on the given route control that share at least one container with
     * the given note. The result is empty when nothing matches, and may be partial if an error
     * reaches the handler.
     */
    public List<Long> getOtherPackingNotesLinkedToContainerAndRouteControl(long packingNoteID,
                                                                           long routeControlID) throws
        ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Long> packingNoteList = new ArrayList<Long>();
        // Distinct is needed because two notes sharing several containers would otherwise return
        // the same id once per shared container. The note itself is excluded by the second
        // parameter, so the same id is bound twice.
        String sqlStatement = "select distinct PNC.PACKINGNOTE_ID\n" +
            "  from PACKINGNOTECONTAINER PNC\n" + "  join PACKINGNOTE PN\n" +
            "    on PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID\n" +
            " where PNC.CONTAINER_ID in\n" +
            "       (select PNC2.CONTAINER_ID\n" +
            "          from PACKINGNOTECONTAINER PNC2\n" +
            "         where PNC2.PACKINGNOTE_ID = ?)\n" +
            "   and PNC.PACKINGNOTE_ID <> ?\n" +
            "   and PN.ROUTECONTROL_ID = ?";
        try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, packingNoteID);
            stmt.setLong(index++, packingNoteID);
            stmt.setLong(index, routeControlID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                packingNoteList.add(rs.getLong(1));
            }
        } catch (Exception ex) {
            // Errors go to the handler, and the list collected so far is returned instead of an
            // exception.
            ExceptionHandlerServer.handle(ex);
            return packingNoteList;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return packingNoteList;
    }

    /**
     * Moves every open note linked to the container onto the route control. It sets route, stop,
     * stop number and delivery date from that route control, and marks the notes as truck loaded
     * by the current user.
     */
    public void updatePackingNotesLinkedToContainerOfExistingCustomer(long containerID,
                                                                      long routeControlID) throws
        ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        int index = 1;
        try {
            // The stop is chosen among the route control's stops for the note's customer, either
            // at the note's own delivery point or with no delivery point. In ascending order nulls
            // sort last, so a stop at the exact delivery point wins over a customer-wide one; ties
            // go to the lowest stop number. ROWNUM = 1 is applied outside the ordered inline view
            // so it picks the first sorted row, not an arbitrary one. The STOP_ID and STOPNUMBER
            // subqueries must stay identical, or a note could get one stop's id with another
            // stop's number. When no stop matches, both become null.
            sqlStatement = "update PACKINGNOTE PN\r\n" +
                "   set PN.ROUTECONTROL_ID = ?,\r\n" +
                "       PN.STOP_ID        =\r\n" +
                "       (select STOP_ID\r\n" +
                "          from (select S.STOP_ID\r\n" +
                "                  from STOP S, ROUTECONTROL RC\r\n" +
                "                 where RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID\r\n" +
                "                   and RC.ROUTECONTROL_ID = ?\r\n" +
                "                   and S.CUSTOMER_LINK_ID =\r\n" +
                "                       (select DP.CUSTOMER_ID\r\n" +
                "                          from DELIVERYPOINT DP\r\n" +
                "                         where DP.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID)\r\n" +
                "                   and (S.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID or\r\n" +
                "                       S.DELIVERYPOINT_ID is null)\r\n" +
                "                 order by S.DELIVERYPOINT_ID, S.STOPNUMBER)\r\n" +
                "         where ROWNUM = 1),\r\n" +
                "       PN.ROUTE_ID       =\r\n" +
                "       (select R.ROUTE_ID\r\n" +
                "          from ROUTE R, ROUTECONTROL RC\r\n" +
                "         where RC.ROUTE_ID = R.ROUTE_ID\r\n" +
                "           and RC.ROUTECONTROL_ID = ?),\r\n" +
                "       PN.STOPNUMBER     =\r\n" +
                "       (select STOPNUMBER\r\n" +
                "          from (select S.STOP_ID, S.STOPNUMBER\r\n" +
                "                  from STOP S, ROUTECONTROL RC\r\n" +
                "                 where RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID\r\n" +
                "                   and RC.ROUTECONTROL_ID = ?\r\n" +
                "                   and S.CUSTOMER_LINK_ID =\r\n" +
                "                       (select DP.CUSTOMER_ID\r\n" +
                "                          from DELIVERYPOINT DP\r\n" +
                "                         where DP.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID)\r\n" +
                "                   and (S.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID or\r\n" +
                "                       S.DELIVERYPOINT_ID is null)\r\n" +
                "                 order by S.DELIVERYPOINT_ID, S.STOPNUMBER)\r\n" +
                "         where ROWNUM = 1),\r\n" +
                "       PN.DELIVERYDATE   =\r\n" +
                "       (select RC2.DRIVINGDATE\r\n" +
                "          from ROUTECONTROL RC2\r\n" +
                "         where RC2.ROUTECONTROL_ID = ?),\r\n" +
                "       PN.TRUCKLOADTIMESTAMP = ?,\r\n" +
                "       PN.TRUCKLOADEDBY = ?,\r\n" +
                "       PN.SYSTEMUSER_ID   = ?,\r\n" +
                "       PN.TIMESTAMP       = ?\r\n" +
                " where PN.PACKINGNOTE_ID in\r\n" +
                "       (select PN.PACKINGNOTE_ID\r\n" +
                "          from PACKINGNOTE PN, PACKINGNOTECONTAINER PNC, STATUS S\r\n" +
                "         where PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID\r\n" +
                "           and PNC.CONTAINER_ID = ?\r\n" +
                "           and PN.TRUCKLOADTIMESTAMP is null\r\n" +
                "           and PN.STATUS_ID = S.STATUS_ID\r\n" +
                "           and (S.CODE =? or S.CODE = ?)\r\n" +
                "           and PN.ORIGIN not in (?, ?, ?)\r\n" +
                "           and PN.DELIVERYDATE >= (? - 7)) ";

            // Bind order must follow the placeholders in the text: five route control ids, then
            // the load timestamp, user twice, the timestamp, the container, two status codes,
            // three origins and the date.
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, routeControlID); //for PN.ROUTECONTROL_ID
            stmt.setLong(index++, routeControlID); //for PN.STOP_ID get STOP
            stmt.setLong(index++, routeControlID); //for PN.ROUTE_ID
            stmt.setLong(index++, routeControlID); //for PN.STOPNUMBER
            stmt.setLong(index++, routeControlID); //for PN.DELIVERYDATE
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now())); //for PN.TRUCKLOADTIMESTAMP
            stmt.setLong(index++, getSysUserID()); //for TRUCKLOADEDBY
            stmt.setLong(index++, getSysUserID()); //for PN.SYSTEMUSER_ID
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now())); //for PN.TIMESTAMP
            stmt.setLong(index++, containerID); //for container
            // Statuses are matched here by STATUS.CODE text, not by id.
            stmt.setString(index++, "30"); //status code 30
            stmt.setString(index++, "25"); //status code 25
            stmt.setInt(index++, 3); //for PN Origin 3
            stmt.setInt(index++, 6); //for PN Origin 6
            stmt.setInt(index++, 12); //for PN Origin 12
            // In the database, date minus 7 subtracts seven days. For example, run on the 10th,
            // only notes delivered on or after the 3rd are touched; older notes are left where
            // they are.
            stmt.setDate(index, new Date(System.currentTimeMillis())); //for condition between PN.DELIVERYDATE and sysdate - 7;
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    
    /**
     * Moves one note to the route control. With an incidental stop given, that stop's id and
     * number are used directly. Otherwise the stop is looked up from the route control, the same
     * way as in the container update.
     */
    public void movePackingNoteToRouteControl(long packingNoteID, long routeControlID,
                                              Stop newIncidentalStop) throws
        ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        int index = 1;
        try {
            // The text changes with newIncidentalStop. Both branches add exactly one placeholder
            // for STOP_ID and one for STOPNUMBER, so the bind sequence below keeps the same length
            // either way.
            sqlStatement = "update PACKINGNOTE PN\r\n" +
                "   set PN.ROUTECONTROL_ID = ?,\r\n" +
                "       PN.ROUTE_ID       =\r\n" +
                "       (select R.ROUTE_ID\r\n" +
                "          from ROUTE R, ROUTECONTROL RC\r\n" +
                "         where RC.ROUTE_ID = R.ROUTE_ID\r\n" +
                "           and RC.ROUTECONTROL_ID = ?),\r\n" +
                "       PN.STOP_ID        = " +
                (newIncidentalStop != null ? "?," :
                 "       (select STOP_ID\r\n" +
                 "          from (select S.STOP_ID\r\n" +
                 "                  from STOP S, ROUTECONTROL RC\r\n" +
                 "                 where RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID\r\n" +
                 "                   and RC.ROUTECONTROL_ID = ?\r\n" +
                 "                   and S.CUSTOMER_LINK_ID =\r\n" +
                 "                       (select DP.CUSTOMER_ID\r\n" +
                 "                          from DELIVERYPOINT DP\r\n" +
                 "                         where DP.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID)\r\n" +
                 "                   and (S.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID or\r\n" +
                 "                       S.DELIVERYPOINT_ID is null)\r\n" +
                 "                 order by S.DELIVERYPOINT_ID, S.STOPNUMBER)\r\n" +
                 "         where ROWNUM = 1),\r\n") +
                "       PN.STOPNUMBER     = " +
                (newIncidentalStop != null ? "?," :
                 "       (select STOPNUMBER\r\n" +
                 "          from (select S.STOP_ID, S.STOPNUMBER\r\n" +
                 "                  from STOP S, ROUTECONTROL RC\r\n" +
                 "                 where RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID\r\n" +
                 "                   and RC.ROUTECONTROL_ID = ?\r\n" +
                 "                   and S.CUSTOMER_LINK_ID =\r\n" +
                 "                       (select DP.CUSTOMER_ID\r\n" +
                 "                          from DELIVERYPOINT DP\r\n" +
                 "                         where DP.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID)\r\n" +
                 "                   and (S.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID or\r\n" +
                 "                       S.DELIVERYPOINT_ID is null)\r\n" +
                 "                 order by S.DELIVERYPOINT_ID, S.STOPNUMBER)\r\n" +
                 "         where ROWNUM = 1),\r\n") +
                "       PN.DELIVERYDATE   =\r\n" +
                "       (select RC2.DRIVINGDATE\r\n" +
                "          from ROUTECONTROL RC2\r\n" +
                "         where RC2.ROUTECONTROL_ID = ?),\r\n" +
                "       PN.SYSTEMUSER_ID   = ?,\r\n" +
                "       PN.TIMESTAMP       = ?\r\n" +
                " where PN.PACKINGNOTE_ID = ?\r\n" +
                "   and PN.TRUCKLOADTIMESTAMP is null\r\n" +
                "   and (PN.STATUS_ID = ? or PN.STATUS_ID = ?)\r\n" +
                "   and PN.DELIVERYDATE >= (? - 7) ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(index++, routeControlID); //for PN.ROUTECONTROL_ID
            stmt.setLong(index++, routeControlID); //for PN.ROUTE_ID
            
            // This branch must mirror the conditional in the SQL text above. Binding a stop id
            // where the subquery expects a route control id would silently match no stop.
            if (newIncidentalStop != null) {
                stmt.setLong(index++, newIncidentalStop.getID()); //for PN.STOP_ID
                stmt.setInt(index++,
                            newIncidentalStop.getStopNumber()); //for PN.STOPNUMBER
            } else {
                stmt.setLong(index++, routeControlID); //for PN.StopID
                stmt.setLong(index++, routeControlID); //for PN.StopNumber
            }
            stmt.setLong(index++, routeControlID); //for PN.DELIVERYDATE
            stmt.setLong(index++, getSysUserID()); //for PN.SYSTEMUSER_ID
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now())); //for PN.TIMESTAMP
            stmt.setLong(index++, packingNoteID); //where PN
            // Unlike the container queries, this one compares status ids resolved through the
            // cache for the session locale, not status codes.
            stmt.setLong(index++, appServerCache.getStatusID("PN", "25", getSession().getLocale())); //status code 25
            stmt.setLong(index++, appServerCache.getStatusID("PN", "30", getSession().getLocale())); //status code 30
            // With the condition above, a note delivered more than seven days ago, already truck
            // loaded, or in another status is not updated. No error is raised in that case.
            stmt.setDate(index, new Date(System.currentTimeMillis())); //for condition between PN.DELIVERYDATE and sysdate - 7;
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }


    /**
     * Returns notes on the route control that have a container whose primary id or secondary id
     * equals the scanned code. Notes are excluded if any of their containers is already in the
     * loaded stay.
     */
    public List<Long> getAllScanedPackingNotesByContainerAndRouteControl(String code,
                                                                         long routeControlID) throws
        ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Long> packingNoteList = new ArrayList<Long>();
        // The count subquery runs per note over all of that note's containers, not only the
        // scanned one. One container in the stay is enough to drop the whole note.
        String sqlStatement = "select PN.PACKINGNOTE_ID\r\n" +
            "  from PACKINGNOTE PN\r\n" + "  join PACKINGNOTECONTAINER PNC\r\n" +
            "    on PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID\r\n" +
            "  join CONTAINER C\r\n" + "    on PNC.CONTAINER_ID = C.CONTAINER_ID\r\n" +
            "  left outer join SECONDARYCONTAINER SC\r\n" +
            "    on C.CONTAINER_ID = SC.CONTAINER_ID\r\n" +
            " where PN.ROUTECONTROL_ID = ?\r\n" +
            "   and (C.PRIMARYID = ? or SC.SECONDARYID = ?)\r\n" +
            "   and (select count(1)\r\n" + "          from PACKINGNOTE\r\n" +
            "          join PACKINGNOTECONTAINER\r\n" +
            "            on PACKINGNOTE.PACKINGNOTE_ID =\r\n" +
            "               PACKINGNOTECONTAINER.PACKINGNOTE_ID\r\n" +
            "          join CONTAINER\r\n" +
            "            on PACKINGNOTECONTAINER.CONTAINER_ID = CONTAINER.CONTAINER_ID\r\n" +
            "          left outer join SECONDARYCONTAINER\r\n" +
            "            on CONTAINER.CONTAINER_ID = SECONDARYCONTAINER.CONTAINER_ID\r\n" +
            "         where PACKINGNOTE.PACKINGNOTE_ID = PN.PACKINGNOTE_ID\r\n" +
            "           and CONTAINER.STAY_ID = ?) = 0";
        try {
            long stayContainerLoadedInTruck =
                appServerCache.getStayID(2, 61, Locale.getDefault()); //Loaded
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, routeControlID);
            stmt.setString(index++, code);
            stmt.setString(index++, code);
            stmt.setLong(index, stayContainerLoadedInTruck);
            rs = stmt.executeQuery();
            while (rs.next()) {
                packingNoteList.add(rs.getLong(1));
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return packingNoteList;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return packingNoteList;
    }

   
    /**
     * Clears the truck load fields on the listed notes and stamps user and time. The list must not
     * be empty, and it loses its first element, because that id is removed from the caller's list
     * while the statement is built.
     */
    public void updateAllPackingNotesForUnprocess(List<Long> packingNoteList) throws
        ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        StringBuilder sqlStatement = null;
        ResultSet rs = null;
        try {
            sqlStatement =
                    new StringBuilder("update PACKINGNOTE\r\n" + "   set PACKINGNOTE.TRUCKLOADTIMESTAMP = null,\r\n" +
                    "       PACKINGNOTE.TRUCKLOADEDBY      = null,\r\n" +
                    "       PACKINGNOTE.TIMESTAMP          = ?,\r\n" +
                    "       PACKINGNOTE.SYSTEMUSER_ID      = ?\r\n" +
                    " where PACKINGNOTE.PACKINGNOTE_ID in ( ");
            // An empty list throws here. The catch block hands the error to the handler and
            // nothing is updated. Ids are appended as numbers, so the IN list holds only numeric
            // text. For example, [4, 9, 12] gives "in ( 4 , 9 , 12 )".
            sqlStatement.append(packingNoteList.get(0));
            packingNoteList.remove(0);
            if (!packingNoteList.isEmpty()) {
                for (long packingNote : packingNoteList) {
                    sqlStatement.append(" , ");
                    sqlStatement.append(packingNote);
                }
            }
            sqlStatement.append(" )");
            stmt = con.prepareStatement(sqlStatement.toString());
            stmt.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(2, getSysUserID());
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Loads only id, delivery point and customer for open notes whose container primary id
     * matches. Other fields of the returned notes stay unset.
     */
    public List<PackingNote> getPackingNotesLinkedToContainer(String containerIDCode) throws
        ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<PackingNote> packingNoteList = new ArrayList<PackingNote>();
        String sqlStatement =
            "select PN.PACKINGNOTE_ID, PN.DELIVERYPOINT_ID, DP.CUSTOMER_ID\r\n" +
            "  from PACKINGNOTE          PN,\r\n" +
            "       PACKINGNOTECONTAINER PNC,\r\n" + "       CONTAINER            C,\r\n" +
            "       STATUS               S,\r\n" + "       DELIVERYPOINT        DP\r\n" +
            " where PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID\r\n" +
            "   and PNC.CONTAINER_ID = C.CONTAINER_ID\r\n" +
            "   and PN.STATUS_ID = S.STATUS_ID\r\n" +
            "   and PN.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\r\n" +
            "   and C.PRIMARYID = ?\r\n" +
            "   and PN.TRUCKLOADTIMESTAMP is null\r\n" +
            "   and (S.CODE = ? or S.CODE = ?)\r\n" +
            "   and PN.ORIGIN not in (?, ?, ?)\r\n" +
            "   and PN.DELIVERYDATE >= (? - 7)";

        try {
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setString(index++, containerIDCode);
            stmt.setString(index++, "30"); //status code 30
            stmt.setString(index++, "25"); //status code 25
            stmt.setInt(index++, 3); //for PN Origin 3
            stmt.setInt(index++, 6); //for PN Origin 6
            stmt.setInt(index++, 12); //for PN Origin 12
            stmt.setDate(index, new Date(System.currentTimeMillis())); //for condition between PN.DELIVERYDATE and sysdate - 7;
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The column index is reset for every row because the same counter was used for
                // binding.
                index = 1;
                PackingNote pn = new PackingNote(rs.getLong(index++));
                pn.setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
                pn.getDeliveryPoint().setCustomer(new Customer(rs.getLong(index)));
                packingNoteList.add(pn);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return packingNoteList;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return packingNoteList;
    }

    
    /**
     * True as soon as one row exists. That row is a truck-loaded note with this note number on a
     * different route control, with a container in the loaded stay. An error reaching the handler
     * yields false.
     */
    public boolean isPNLoadedOnAnotherRoute(long routeControlID,
                                            long noteNumber) throws
        ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        long stayID =
            appServerCache.getStayID(2, 61, getSession().getLocale());
        try {
      
            sqlStatement = "select 1\r\n" +
                "  from PACKINGNOTE PN, PACKINGNOTECONTAINER PNC, CONTAINER C\r\n" +
                " where PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID\r\n" +
                "   and PNC.CONTAINER_ID = C.CONTAINER_ID\r\n" +
                "   and C.STAY_ID = ?\r\n" +
                "   and PN.ROUTECONTROL_ID != ?\r\n" +
                "   and PN.TRUCKLOADTIMESTAMP is not null\r\n" +
                "   and PN.NOTENUMBER = ?";
      
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, stayID); //for C.STAY_ID
            stmt.setLong(index++, routeControlID); //Where RC
            stmt.setLong(index, noteNumber); //Where PN
            rs = stmt.executeQuery();
            if (rs.next()) {
              return(true);
            }else return false;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Without an ORDER BY, ROWNUM = 1 returns whichever matching note the database reads first.
     * The result is null when the route control has no notes.
     */
    public BusinessUnit getFirstBusinessUnitOfAPackingNoteFromRouteControl(long routeControlID) throws
        ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        BusinessUnit bu = null;
        try {
            sqlStatement = "select BU.BUSINESSUNIT_ID, BU.CODE\r\n" +
                "  from ROUTECONTROL  RC,\r\n" + "       PACKINGNOTE   PN,\r\n" +
                "       DELIVERYPOINT DP,\r\n" + "       CUSTOMER      C,\r\n" +
                "       BUSINESSUNIT  BU\r\n" +
                " where RC.ROUTECONTROL_ID = PN.ROUTECONTROL_ID\r\n" +
                "   and PN.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\r\n" +
                "   and DP.CUSTOMER_ID = C.CUSTOMER_ID\r\n" +
                "   and C.DEFAULTBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\r\n" +
                "   and RC.ROUTECONTROL_ID = ?\r\n" + "   and ROWNUM = 1";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Index stays 1 after this bind, so the loop below reads columns 1 and 2.
            stmt.setLong(index, routeControlID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                bu = new BusinessUnit(rs.getLong(index++));
                bu.setCode(rs.getString(index));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return bu;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return bu;
    }

    
    /**
     * Finds a new-status note for the soil count's distribution point, invoice and process
     * business units and reason code that no workstation is processing. Only the first match is
     * used; null means none.
     */
    public PackingNote getExistingPackingNoteForSoilCount(long reasonCodeID,SoilCount soilCount, long invoiceBU) throws ServerArchipelException
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long statusNewID = appServerCache.getStatusID("PN", "10", getSession().getLocale());
        String sqlStatement = null; //SQL statement 
        try
        {
            sqlStatement = "select PN.PACKINGNOTE_ID\n" +
                           " from PACKINGNOTE PN\n" +
                           "where PN.ORIGIN = %d\n" +
                           "  and PN.STATUS_ID = ?\n" +
                           "  and PN.DISTRIBUTIONPOINT_ID = ?\n" +
                           "  and PN.INVOICEBUSINESSUNIT_ID = ?\n" +
                           "  and PN.PROCESSBUSINESSUNIT_ID = ?\n" +
                           "  and PN.INPROCESSATWORKSTATION_ID is null\n" +
                           "  and nvl(PN.FREEOFCHARGEREASON_ID,0) = ?\n";
                           
                  // The origin is formatted into the text before preparing; it is not a bind
                  // parameter, so the placeholder count stays at five.
                  sqlStatement = String.format(sqlStatement, 21);
              stmt = Transaction.getConnection().prepareStatement(sqlStatement);
        
            int index = 1;
            stmt.setLong(index++, statusNewID);
            stmt.setLong(index++, soilCount.getDistributionPoint().getID());
            stmt.setLong(index++, invoiceBU);
            stmt.setLong(index++, soilCount.getProcessBusinessUnit().getID());
            stmt.setLong(index, reasonCodeID);
            rs = stmt.executeQuery();
            if (!rs.next()) return null;
            PackingNote pn = new PackingNote(rs.getLong(1));
            loadInfo(pn);
            long customerID = soilCount.getDistributionPoint().getDepartment().getCustomer().getID();
            
            // The department and the customer are filled in only when loading left them unset. An
            // existing customer is never replaced by the soil count's customer.
            if (pn.getDistributionPoint().getDepartment() == null)
                pn.getDistributionPoint().setDepartment(new Department());
            
            if (pn.getDistributionPoint().getDepartment().getCustomer() == null)
                pn.getDistributionPoint().getDepartment().setCustomer(new Customer(customerID));
                        
            //Set PackingNoteLines
            pn.setAllPackingNoteLines(pdPackingNoteLine.loadPackingNoteLinesAndNonConfs(pn.getID()));
            
      

        return pn;
    }catch (SQLException e)
    {
        ExceptionHandlerServer.handle(e);
        return null;
    } finally
    {
        DbUtils.close(rs, stmt);
    }
    }
}
