package obvatia.dal.billing;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteControlStatusDTO;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOTwoIntegers;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Route control data access delegate: queries that look up, check and update
 * route controls by route, driving date, customer and settlement or packing status.
 */
@Repository
public class PDRouteControl extends PersistenceDelegate<RouteControl> {

    /**
     * True when another route control for the same route and driving date exists. The row with
     * routeControlID is excluded, so an existing route control can be checked against its own
     * route and date without matching itself.
     */
    public boolean existsDifferentRouteControlForRouteAndDrivingDate(long routeControlID, long routeID, Date drivingDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select 1\r\n"
                + "  from ROUTECONTROL RC\r\n"
                + " where RC.ROUTE_ID = ?\r\n"
                + "   and RC.DRIVINGDATE = ?\r\n"
                + "   and RC.ROUTECONTROL_ID <> ?";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, routeID);
            stmt.setDate(index++, drivingDate);
            stmt.setLong(index, routeControlID);
            rs = stmt.executeQuery();
            // Only the presence of a row matters. The select list is a constant.
            return rs.next();
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Reached only when ExceptionHandlerServer.handle returns instead of throwing.
        return false;
    }

    /**
     * Route controls of the current plant driven in the previous Monday to Sunday week that have
     * SETTLEMENTSTATUS other than 3 and INVOICESGENERATED equal to 3. Newest IDs come first.
     */
    public List<RouteControl> getAllPreviousWeekRCsForAutomaticSettlementForCurrentPlant() throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<RouteControl> result = new ArrayList<RouteControl>();
        int index = 1;
        try {
            //Filter should select route controls of previous week that can be settled
            String sqlStatement = "select RC.ROUTECONTROL_ID, RC.DRIVINGDATE, R.ROUTENUMBER\r\n"
                + "  from ROUTECONTROL RC\r\n"
                + "  join ROUTE R \r\n"
                + "    on R.ROUTE_ID = RC.ROUTE_ID \r\n"
                + " where RC.SETTLEMENTSTATUS <> 3 \r\n"
                + "\t\tand RC.INVOICESGENERATED = 3 \r\n"
                + "   and RC.DRIVINGDATE >= ?\r\n"
                + "   and RC.DRIVINGDATE <= ?\r\n"
                + "   and RC.PLANT_ID = ?\r\n"
                + " order by RC.ROUTECONTROL_ID desc\r\n";
            stmt = con.prepareStatement(sqlStatement);
            // Example: if today is a Wednesday, one week ago is last Wednesday. The first day of
            // that week is the Monday two days earlier, and the window runs from that Monday to
            // the Sunday six days later, both ends inclusive.
            Date oneWeekAgo = ABSDateUtils.getDatePlusDays(Date.valueOf(LocalDate.now()), -7);
            Date prevWeekMonday = ABSDateUtils.getDateABSFirstDayOfWeek(oneWeekAgo);
            Date prevWeekSunday = ABSDateUtils.getDatePlusDays(prevWeekMonday, 6);
            stmt.setDate(index++, prevWeekMonday);
            stmt.setDate(index++, prevWeekSunday);
            // The plant comes from the session's current business unit, so results depend on who
            // is calling.
            stmt.setLong(index, getSession().getCurrentBusinessUnit().getPlant().getID());
            rs = stmt.executeQuery();
            while (rs.next()) {
                // The bind index is reused as the column index. It restarts at 1 for each row.
                index = 1;
                RouteControl routeControl = new RouteControl(rs.getLong(index++));
                routeControl.setDrivingDate(rs.getDate(index++));
                // Only the route number is loaded. The Route is otherwise empty.
                routeControl.setRoute(new Route());
                routeControl.getRoute().setRouteNumber(rs.getInt(index));
                result.add(routeControl);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Unlike most methods here, this one rethrows every failure as ServerArchipelException.
     * Callers therefore see a timeout or lock wait as an exception rather than a silent zero. The
     * returned count is 0 when no row has the given ID.
     */
    public int updateSettlementStatusWithTimeout(long routeControlID, int settlementStatus) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "update ROUTECONTROL RC\r\n"
                + " set RC.SETTLEMENTSTATUS = ?,\r\n"
                + "  \t\tRC.SYSTEMUSER_ID = ?, "
                + " \t\tRC.TIMESTAMP = ? where RC.ROUTECONTROL_ID = ?\r\n";
            int index = 1;
            stmt = con.prepareStatement(sqlStatement);

            stmt.setInt(index++, settlementStatus);
            // Records the acting system user and the current time along with the new status.
            stmt.setLong(index++, this.getSysUserID());
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index, routeControlID);
            // The statement is given one second before the driver cancels it, so a row held by
            // another transaction makes this fail quickly instead of blocking.
            stmt.setQueryTimeout(1);
            return stmt.executeUpdate();
        } catch (Exception e) {
            throw new ServerArchipelException(e.getMessage(), e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Reads the current settlement status, with the same one-second limit as the update.
     */
    public int getUpdatedSettlementStatus(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select RC.SETTLEMENTSTATUS\r\n"
                + "  from ROUTECONTROL RC\r\n"
                + " where RC.ROUTECONTROL_ID = ?\r\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);
            stmt.setQueryTimeout(1);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // status 1 when no route control was found or the query failed
        return 1;
    }

    /**
     * Route controls on the given routes with SETTLEMENTSTATUS 2 or 1 that carry either a
     * non-cancelled invoice of document type 1 for the customer or a non-cancelled packing note at
     * one of the customer's delivery points.
     */
    public List<RouteControl> getRouteControlsWithAttachedInvoiceForCustomer(long customerID, List<Long> routeIDs) throws ServerArchipelException {
        List<RouteControl> routeControls = new ArrayList<RouteControl>();
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        String sqlString;
        try {

            sqlString = "select RC.ROUTECONTROL_ID, RC.DRIVINGDATE\r\n"
                + "\t  from ROUTECONTROL RC\r\n"
                + "\t where " + prepareConditionsForSqlInSplitted("RC.ROUTE_ID", routeIDs, routeIDs.size())
                + "\t   and (exists (select 1\r\n"
                + "\t                  from INVOICEHEADER IH\r\n"
                + "\t                 where IH.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n"
                + "\t                 and ih.status_id != ? \r\n"
                + "\t\t\t\t\t\t\t\t\t and ih.documenttype = ? \r\n"
                + "\t                   and  IH.DELTOCUSTOMER_LINK_ID = ?) or exists\r\n"
                + "\t        (select 1\r\n"
                + "\t           from PACKINGNOTE PN, DELIVERYPOINT DP\r\n"
                + "\t          where PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\r\n"
                + "\t          and pn.status_id != ? \r\n"
                + "\t            and PN.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID\r\n"
                + "\t            and DP.CUSTOMER_ID = ?))\r\n"
                + "\t   and RC.SETTLEMENTSTATUS in (?, ?) ";

            stmt = conn.prepareStatement(sqlString);

            // Cancelled status IDs are resolved through the cache by type and code for the session
            // locale. They are bound as values rather than written into the SQL.
            long statusCancelledInvoice = appServerCache.getStatusID("IN", "3", getSession().getLocale());
            long statusCancelledPackingNote = appServerCache.getStatusID("PN", "40", getSession().getLocale());

            // Binding order must follow the placeholders: cancelled invoice status, document type
            // 1, customer, cancelled packing note status, customer again, then settlement statuses
            // 2 and 1.
            int idx = 1;
            stmt.setLong(idx++, statusCancelledInvoice);
            stmt.setInt(idx++, 1);
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, statusCancelledPackingNote);
            stmt.setLong(idx++, customerID);
            stmt.setInt(idx++, 2);
            stmt.setInt(idx, 1);
            rs = stmt.executeQuery();

            while (rs.next()) {
                RouteControl routeControl = new RouteControl(rs.getLong(1));
                routeControl.setDrivingDate(rs.getDate(2));
                routeControls.add(routeControl);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routeControls;
    }

    /**
     * True when the route control has at least one stop for this customer and delivery point whose
     * status is neither 1 nor 2.
     */
    public boolean existsCustomerAndDeliveryPointForRouteControl(long routeControlID, long customerID, long deliveryPointID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select count(1) "
                + "  from STOP S "
                + " where S.ROUTECONTROL_ID = ? "
                + "   and S.DELIVERYPOINT_ID = ? "
                + "   and S.CUSTOMER_LINK_ID = ? "
                + "   and S.STATUS <> 1"
                + "   and S.STATUS <> 2";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, routeControlID);
            stmt.setLong(index++, deliveryPointID);
            stmt.setLong(index, customerID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getLong(1) > 0;
            }
        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return false;
    }

    /**
     * Takes row locks on the given route controls for the current transaction. The locks are held
     * until that transaction ends.
     */
    public void lockRouteControls(List<Long> routeControlIDs) throws ServerArchipelException {
        // A null or empty list does nothing, and no statement is issued.
        if (routeControlIDs == null || routeControlIDs.isEmpty()) {
            return;
        }
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "select RC.ROUTECONTROL_ID"
                + "  from ROUTECONTROL RC where " + prepareConditionsForSqlInSplitted("RC.ROUTECONTROL_ID", routeControlIDs.size()) + "  for update nowait";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // One placeholder per ID, bound in list order.
            for (int i = 0; i < routeControlIDs.size(); i++) {
                stmt.setLong(index++, routeControlIDs.get(i));
            }
            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

   
    /**
     * Builds an extra condition on RS.CUSTOMER_ID. For [5, 7] it returns " and RS.CUSTOMER_ID in
     * (5, 7) ". A null or empty list gives an empty string, so no customer restriction is applied.
     */
    private String getCustomerFilter(List<Long> customers) {
        StringBuilder result = new StringBuilder("");
        if (customers != null && !customers.isEmpty()) {
            ABSStringUtils.concatenateStringsToStringBuilder(result,
                    " and RS.CUSTOMER_ID in (");
            for (int i = 0; i < customers.size(); i++) {
                ABSStringUtils.concatenateStringsToStringBuilder(result,
                        String.valueOf(customers.get(i))
                        + ((i == customers.size() - 1) ? "" : ", "));
            }

            ABSStringUtils.concatenateStringsToStringBuilder(result,
                    ") ");
        }
        return result.toString();
    }
     /**
      * Route controls whose original driving date is the given date, optionally limited to routes
      * that stop at the given customers, each with its route details filled in.
      */
     public ArrayList<RouteControl> getRouteControlForDeliveryDateAndCustomers(Date deliveryDate, List<Long> customers) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        RouteControl rc = null;
        ArrayList<RouteControl> routeControls = new ArrayList<>();
        int index = 1;
        String sqlIn = getCustomerFilter(customers);
        try {
            // DISTINCT is needed because the join with ROUTESTOP yields one row per stop of the
            // route.
            String sqlStatement = " select DISTINCT (RC.ROUTECONTROL_ID),\n"
                + "                RC.POCKETPCSTATUS,\n                RC.PACKINGSTATUS,\n                RC.SOILCOUNTSTATUS,\n                RC.ROUTE_ID,\n"
                + "                RC.INVOICESGENERATED,\n                RC.PLANT_ID, \n"
                + "\t\t\t\t\t\t\t\t R.ROUTENUMBER, R.DESCRIPTION, R.DRIVER_ID, R.TRUCK_ID, R.PACKINGDAY_ID, R.PACKINGDEADLINE, R.LOADINGDOCK \n"
                + "  from ROUTECONTROL RC,\n\t\t\t\tROUTE R,\n"
                + "       ROUTESTOP RS\n"
                + " where RC.ROUTE_ID = RS.ROUTE_ID\n\t\tand RC.ROUTE_ID = R.ROUTE_ID \n"
                + "   and RC.ORIGINALDRIVINGDATE = ? \n" + sqlIn;
            stmt = con.prepareStatement(sqlStatement);
            // The date is the only bind parameter. Customer IDs are already part of the SQL text.
            stmt.setDate(index, deliveryDate);
            rs = stmt.executeQuery();
            while (rs.next()) {
                index = 1;
                rc = new RouteControl(rs.getLong(index++));
                rc.setPocketPCStatus(rs.getInt(index++));
                rc.setPackingstatus(rs.getInt(index++));
                rc.setSoilcountstatus(rs.getInt(index++));
                rc.setRoute(new Route(rs.getLong(index++)));
                rc.setInvoicesGenStatus(rs.getInt(index++));
                rc.setPlant(new Plant(rs.getLong(index++)));
                rc.getRoute().setRouteNumber(rs.getInt(index++));
                rc.getRoute().setDescription(rs.getString(index++));
                rc.getRoute().setDriver(new Employee(rs.getLong(index++)));
                // getLong returns 0 for a null column. wasNull turns a missing driver, truck or
                // packing day into null instead of an object with ID 0.
                if (rs.wasNull()) {
                    rc.getRoute().setDriver(null);
                }
                rc.getRoute().setTruck(new Truck(rs.getLong(index++)));
                if (rs.wasNull()) {
                    rc.getRoute().setTruck(null);
                }
                rc.getRoute().setPackingDay(new Day(rs.getLong(index++)));
                if (rs.wasNull()) {
                    rc.getRoute().setPackingDay(null);
                }
                rc.getRoute().setPackingDeadLine(rs.getTime(index++));
                rc.getRoute().setLoadingDock(rs.getString(index));
                // The route shares the route control's Plant object.
                rc.getRoute().setPlant(rc.getPlant());
                routeControls.add(rc);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routeControls;
    }


    /**
     * Packing status and bulk packing status for the customer's route on the given original
     * driving date. Returns null when there is no such route control.
     */
    public DTOTwoIntegers getBulkPackingStatusDTOForRouteControl(Date deliveryDate, long customerID) throws ServerArchipelException {
        String sqlStatement = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DTOTwoIntegers result = null;
        try {
            sqlStatement = "select RC.PACKINGSTATUS, RCEI.BULKPACKINGSTATUS\r\n"
                + "  from ROUTECONTROL RC\r\n"
                + "  join ROUTE R\r\n"
                + "    on RC.ROUTE_ID = R.ROUTE_ID\r\n"
                + "  join ROUTESTOP RS\r\n"
                + "    on RC.ROUTE_ID = RS.ROUTE_ID\r\n"
                + "  left outer join ROUTECONTROLEXTRAINFO RCEI\r\n"
                + "    on RC.ROUTECONTROL_ID = RCEI.ROUTECONTROL_ID\r\n"
                + " where RC.ORIGINALDRIVINGDATE = ?"
                + "   and RS.CUSTOMER_ID = ?";

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setDate(index++, deliveryDate);
            stmt.setLong(index, customerID);
            rs = stmt.executeQuery();
            // Only the first row is read, even if several route controls match.
            if (!rs.next()) {
                return result;
            }

            index = 1;
            result = new DTOTwoIntegers(rs.getInt(index++), rs.getInt(index));


        } catch (SQLException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

    /**
     * Default invoice business units of the customers stopped at by the latest route control of
     * the route that is on or before drivingDate and has at least one stop. The result is empty
     * when no such route control exists.
     */
    public List<Long> getCustomersBusinessUnitIDsFromRoute(long routeID, java.util.Date drivingDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Long> businessUnitIDs = new ArrayList<Long>();
        try {
            String sqlStatement = "select distinct C.DEFAULTINVOICEBUSINESSUNIT_ID "
                + "  from STOP S, CUSTOMER C "
                + " where S.ROUTECONTROL_ID = "
                + "       (select RC.ROUTECONTROL_ID "
                + "          from ROUTECONTROL RC "
                + "         where RC.ROUTE_ID = ? "
                + "          and exists (select 1 "
                + "                  from STOP S "
                + "                 where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID) "
                + "           and RC.DRIVINGDATE <= ? "
                + "         order by RC.DRIVINGDATE desc "
                + "         fetch first 1 ROWS only) "
                + "   and S.CUSTOMER_LINK_ID = C.CUSTOMER_ID";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            // Converts the java.util.Date by its milliseconds into the java.sql.Date the driver
            // expects.
            stmt.setDate(2, new Date(drivingDate.getTime()));
            rs = stmt.executeQuery();
            while (rs.next()) {
                businessUnitIDs.add(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return businessUnitIDs;
    }

    /**
     * Sets FLAGFORRAERROR on all listed route controls. Only the flag value is bound.
     */
    public void updateRouteControlsFlagForRAError(List<Long> routeControlIds, int flagStatus) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "update ROUTECONTROL RC\n"
                + "   set RC.FLAGFORRAERROR = ?\n"
                + " where "
                + prepareConditionsForSqlInSplitted("RC.ROUTECONTROL_ID", routeControlIds, routeControlIds.size());
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, flagStatus);
            stmt.executeUpdate();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Earliest route control, from today on, with settlement status 1, pocket PC status 0 or 3,
     * and a stop for the customer whose status is not 1, 3 or 4. Returns -1 when none is found.
     */
    public long getNextRouteControlForCustomer(long customerID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long routeControlID = -1;
        int index = 1;
        try {
            String sqlStatement = "select RC.ROUTECONTROL_ID\r\n"
                + "  from ROUTECONTROL RC\r\n"
                + "  join STOP S\r\n"
                + "    on RC.ROUTECONTROL_ID = S.ROUTECONTROL_ID\r\n"
                + " where RC.SETTLEMENTSTATUS = 1\r\n"
                + "   and RC.POCKETPCSTATUS in (0, 3)\r\n"
                + "   and RC.DRIVINGDATE >= ?\r\n"
                + "   and S.STATUS not in (1, 3, 4)\r\n"
                + "   and S.CUSTOMER_LINK_ID = ?\r\n"
                + " order by RC.DRIVINGDATE asc\r\n";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
            stmt.setLong(index, customerID);
            // The bind index is reset so it can be reused as the column index.
            index = 1;
            rs = stmt.executeQuery();
            if (rs.next()) {
                routeControlID = rs.getLong(index);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routeControlID;
    }

    /**
     * Status flags of one route control. When no row matches, the DTO is returned with its
     * defaults.
     */
    public RouteControlStatusDTO getPackingAndInvoiceGeneratedStatus(long routeControlID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        RouteControlStatusDTO routeControlStatusDTO = new RouteControlStatusDTO();
        try {
            // PASTSOILTICKETS checks for printed soil tickets on the same route within the seven
            // days up to this driving date. EXISTSOILTICKETS checks for soil tickets on this route
            // control itself.
            String sqlStatement = "select RC.PACKINGSTATUS, RC.INVOICESGENERATED, RCEI.TAXSTATUS, RC.POCKETPCSTATUS, RC.SOILCOUNTSTATUS, RC.SOILTICKETSPRINTED, "
                + "       (select 1 from SOILTICKET ST "
                + "          join ROUTECONTROL RCSOILTICKETS on RCSOILTICKETS.ROUTECONTROL_ID = ST.ROUTECONTROL_ID "
                + "         where RCSOILTICKETS.SOILTICKETSPRINTED = 'Y' and RCSOILTICKETS.ROUTE_ID = RC.ROUTE_ID "
                + "           and RCSOILTICKETS.DRIVINGDATE between (RC.DRIVINGDATE - 7) and RC.DRIVINGDATE "
                + "           and ROWNUM = 1) PASTSOILTICKETS, "
                + "       (select 1 from SOILTICKET ST "
                + "          where ST.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and ROWNUM = 1) EXISTSOILTICKETS "
                + "  from ROUTECONTROL RC "
                + "  left outer join ROUTECONTROLEXTRAINFO RCEI on RCEI.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
                + " where RC.ROUTECONTROL_ID = " + routeControlID;
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            int index = 1;
            if (rs.next()) {
                routeControlStatusDTO.setPackingStatus(rs.getInt(index++));
                routeControlStatusDTO.setInvoicesGenerated(rs.getInt(index++));
                // TAXSTATUS comes from the left outer join, so a route control without extra info
                // reads as 0.
                routeControlStatusDTO.setTaxStatus(rs.getInt(index++));
                routeControlStatusDTO.setPocketPcStatus(rs.getInt(index++));
                routeControlStatusDTO.setSoilTicketStatus(rs.getInt(index++));
                routeControlStatusDTO.setSoilTicketsPrinted(rs.getString(index++));

                // the soil ticket sub-selects yield 1 when a ticket exists, null otherwise
                rs.getInt(index++);
                routeControlStatusDTO.setPastSoilTicket(!rs.wasNull());

                rs.getInt(index);
                routeControlStatusDTO.setExistSoilTicket(!rs.wasNull());

            }

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routeControlStatusDTO;
    }
}
