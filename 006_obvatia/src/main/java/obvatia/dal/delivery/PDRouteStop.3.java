package obvatia.dal.delivery;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.DeliverySchemesPerStop;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDDialogFlexFieldHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSCollectionsUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteStop extends PDPOSequence<RouteStop> {

    private PDDialogFlexFieldHelper<RouteStop> dialogFlexFieldPDHelper;

    @Override
    protected void actionsAfterCreate(RouteStop po) throws ServerArchipelException {
        RouteStop rs = po;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rst = null;
        RouteControl rc = null;
        String sqlStatement = null;
        try {
            // Only route controls not yet at packing status 3 and driving on or after the stop's
            // active date get a stop. Controls already at status 3 or beyond are left unchanged.
            sqlStatement =
                    "select rc.routecontrol_id, rc.drivingdate \n" + "  from routecontrol rc\n" + " where rc.route_id = ?\n" + "   and rc.packingstatus < 3"
                            + "   and rc.drivingdate >= ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, rs.getRoute().getID());
            stmt.setDate(2, rs.getActiveDate());
            List<RouteControl> routeControls = new ArrayList<RouteControl>();
            rst = stmt.executeQuery();
            while (rst.next()) {
                rc = new RouteControl(rst.getLong(1));
                rc.setDrivingDate(rst.getDate(2));
                routeControls.add(rc);
            }
            // need to create stop into route control
            if (!ABSCollectionsUtils.isEmpty(routeControls)) {
                addStops(rs, routeControls);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer
                    .handleWithLogOnly(
                            ex,
                            "");
        } finally {
            try {
                DbUtils.close(stmt);
                if (rst != null) {
                    rst.close();
                }
            } catch (SQLException sqlEx) {
                ExceptionHandlerServer.handleWithLogOnly(
                        sqlEx,
                        "");
            }
        }
        // Runs regardless of whether any route control matched.
        createDeliverySchemesPerStop(rs);

        // The open hours are stored under the delivery point's ID and are skipped when there is no
        // delivery point.
        if (rs.getDPOpenHours() != null) {
            ArrayList hours = new ArrayList();
            hours.add(rs.getDPOpenHours());
            try {
                if (rs.getDeliveryPoint() != null) {
                    genericStoreAll(rs.getDeliveryPoint().getID(), hours);
                }
            } catch (RecordChangedException rec) {
                ExceptionHandlerServer.handleWithLogOnly(
                        rec,
                        "");
            }
        }
        dialogFlexFieldPDHelper.storeFlexFields(rs, "RouteStop");
    }

    // retrieve the RouteStop of a specific customer that became active on the given date
    public RouteStop getMovedRouteStopForInscan(long customerID, Date date) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        RouteStop routeStop = null;
        String sqlStatemnt = null;
        try {

            // The route is joined to itself as RETR on the same ID, so the return route always
            // equals the route. Only the first row is read when several stops of the customer
            // became active that day.
            sqlStatemnt =
                    "select RS.ROUTESTOP_ID,\n" + "       R.ROUTE_ID,\n" + "       R.ROUTENUMBER,\n" + "       R.DESCRIPTION,\n" + "       R.DRIVINGDAY_ID,\n"
                            + "       RETR.ROUTE_ID,\n" + "       RETR.ROUTENUMBER,\n" + "       RETR.DESCRIPTION,\n" + "       RETR.DRIVINGDAY_ID,    \n"
                            + "       RS.STOPTYPE\n" + "  from  ROUTESTOP RS, ROUTE R, ROUTE RETR\n" + " where RS.CUSTOMER_ID = ?" + " \n"
                            + "   and RS.ROUTE_ID = R.ROUTE_ID\n" + "   and R.ROUTE_ID = RETR.ROUTE_ID\n" + "   and trunc(RS.Dateactive) = ? ";
            stmt = con.prepareStatement(sqlStatemnt);
            stmt.setLong(1, customerID);
            stmt.setDate(2, date);
            // Columns are read strictly in the select order, so adding a column requires matching
            // this sequence.
            int index = 1;
            rs = stmt.executeQuery();
            if (rs.next()) {
                routeStop = new RouteStop(rs.getLong(index++));
                routeStop.setRoute(new Route(rs.getLong(index++)));// 2
                routeStop.getRoute().setRouteNumber(rs.getInt(index++));
                routeStop.getRoute().setDescription(rs.getString(index++));
                routeStop.getRoute().setDrivingDay(new Day(rs.getLong(index++)));
                routeStop.setReturnRoute(new Route(rs.getLong(index++)));// 6
                routeStop.getReturnRoute().setRouteNumber(rs.getInt(index++));
                routeStop.getReturnRoute().setDescription(rs.getString(index++));
                routeStop.getReturnRoute().setDrivingDay(new Day(rs.getLong(index++)));
                routeStop.setStopType(rs.getInt(index++));
            }
            // Null when the customer has no stop that became active on the given date, or when the
            // query failed.
            return routeStop;
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex,
                    "");
            return null;
        } finally {
            DbUtils.close(stmt);
            DbUtils.close(rs);
        }
    }

    public void addRouteStops(RouteStop rs, Date previousDate, Date actualDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rst = null;
        RouteControl rc = null;
        String sqlStatement = null;
        try {
            // The date window is half-open: previousDate is included and actualDate excluded, with
            // both sides compared on trunc(drivingdate), so time parts are ignored.
            sqlStatement =
                    "select rc.routecontrol_id, rc.drivingdate\n" + "  from routecontrol rc\n" + " where rc.route_id = ?\n" + "   and rc.packingstatus < 3"
                            + "   and trunc(rc.drivingdate) >= ? and trunc(rc.drivingdate) < ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, rs.getRoute().getID());
            stmt.setDate(2, previousDate);
            stmt.setDate(3, actualDate);
            List<RouteControl> routeControls = new ArrayList<RouteControl>();
            rst = stmt.executeQuery();
            while (rst.next()) {
                rc = new RouteControl(rst.getLong(1));
                rc.setDrivingDate(rst.getDate(2));
                routeControls.add(rc);
            }
            // need to create stop into route control
            if (!ABSCollectionsUtils.isEmpty(routeControls)) {
                addStops(rs, routeControls);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer
                    .handleWithLogOnly(
                            ex,
                            "");
        } finally {
            try {
                DbUtils.close(stmt);
                if (rst != null) {
                    rst.close();
                }
            } catch (SQLException sqlEx) {
                ExceptionHandlerServer.handleWithLogOnly(
                        sqlEx,
                        "");
            }
        }
    }

    public List<Stop> getStopsToBeCancelled(RouteStop rs) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rst = null;
        List<Stop> stops = new ArrayList<Stop>();
        String sqlStatement = null;
        try {

            // With an active date, stops on controls driving before it are returned. Without one,
            // stops from the inactive date onward are returned. Either way, only controls with
            // packing status below 3 are included.
            sqlStatement =
                    "select s.stop_id\n" + "  from stop s, routecontrol rc\n" + " where s.routecontrol_id = rc.routecontrol_id\n"
                            + "   and s.customer_link_id = ?\n" + "   and rc.route_id = ?\n" + "   and rc.packingstatus < 3";
            if (rs.getActiveDate() != null) {
                sqlStatement += "   and rc.drivingdate < ?";
            } else {
                sqlStatement += "   and rc.drivingdate >= ?";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, rs.getCustomer().getID());
            stmt.setLong(2, rs.getRoute().getID());
            if (rs.getActiveDate() != null) {
                stmt.setDate(3, rs.getActiveDate());
            } else {
                stmt.setDate(3, rs.getInactiveDate());
            }
            stops = new ArrayList<Stop>();
            rst = stmt.executeQuery();
            while (rst.next()) {
                stops.add(new Stop(rst.getLong(1)));
            }
            return stops;
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex,
                    "");
        } finally {
            try {
                DbUtils.close(stmt);
                if (rst != null) {
                    rst.close();
                }
            } catch (SQLException sqlEx) {
                ExceptionHandlerServer.handleWithLogOnly(sqlEx,
                        "");
            }
        }
        return new ArrayList<Stop>();
    }

    private void addStops(RouteStop rs, List<RouteControl> routeControls) {
        Stop stop = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet stList = null;
        List<Long> rcIdsWithStops = new ArrayList<Long>();
        try {
            DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
            // One placeholder per route control ID is generated, so the bind loop below must set
            // exactly routeControls.size() values before the customer ID. For example, 3 controls
            // give parameters 1 to 3 for IDs and 4 for the customer.
            stmt =
                    con.prepareStatement("select S.ROUTECONTROL_ID\n" + "  from STOP S\n" + " where " + prepareConditionsForSqlInSplitted(
                            "S.ROUTECONTROL_ID", routeControls.size()) + "   and S.CUSTOMER_LINK_ID = ?\n");
            int idx = 1;
            for (RouteControl rc : routeControls) {
                stmt.setLong(idx++, rc.getID());
            }
            stmt.setLong(idx++, rs.getCustomer().getID());
            stList = stmt.executeQuery();
            while (stList.next()) {
                rcIdsWithStops.add(stList.getLong(1));
            }
            // Route controls that already hold a stop for this customer are updated, not
            // duplicated; only the rest get new stops below.
            if (!ABSCollectionsUtils.isEmpty(rcIdsWithStops)) {
                updateStops(rs, rcIdsWithStops);
            }
            // need to create stop into route control
            for (RouteControl rc : routeControls) {
                if (!rcIdsWithStops.contains(rc.getID())) {
                    // A new stop is created only when the customer's delivery scheme marks them as
                    // visited on that driving date, so controls on non-delivery days stay without
                    // a stop.
                    if (deliverySchemeProcedures.isCustomerVisited(rc.getDrivingDate(), rs.getCustomer().getID(), true)) {
                        stop = new Stop();
                        stop.setRouteControl(rc);
                        stop.setRouteStop(rs);
                        stop.setCustomer(rs.getCustomer());
                        stop.setStopNumber(rs.getStopNumber());
                        stop.setArrivalTime(null);// by default is null
                        stop.setDepartureTime(null);// by default is null
                        stop.setTravelMinutes(rs.getTravelMinutes());
                        stop.setVisitMinutes(rs.getServiceMinutes());
                        stop.setRouteListInstructions(rs.getRoutListInstructions());
                        stop.setSystemUserID(getSysUserID());
                        stop.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
                        stop.setMoveToStop(null);
                        stop.setStatus(0);
                        stop.setDeliveryFee(rs.getDeliveryFee());
                        stop.setReasonCode(null);
                        stop.setContainerNumber(rs.getContainerNumber());
                        stop.setSoilCountStartDate(null);// by default not started
                        stop.setInscanStartDate(null);// by default not scanned
                        stop.setDeliveryPoint(rs.getDeliveryPoint());
                        stop.setContactPerson(rs.getContactPerson());
                        stop.setStopType(rs.getStopType());
                        stop.setDeliveryFee(rs.getDeliveryFee());
                        genericCreate(stop);
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex,
                    "");
        } finally {
            DbUtils.close(stmt);
        }
    }

    public boolean isAllowedStopNumber(RouteStop routeStop, Date dataActive, Date dateInactive, boolean checkCustomer) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        Date today = Date.valueOf(LocalDate.now());
        try {
            // The stop number is taken only if no other stop of this route (and customer, when
            // checkCustomer is set) overlaps the period dataActive..dateInactive and is still
            // inactive after today. The not(...) excludes records that lie wholly before
            // dataActive or wholly after dateInactive, so any remaining row is an overlap.
            sqlStatement = " select 1\n"
                    + " from routestop rs\n"
                    + " where rs.stopnumber = ? and rs.route_id = ? "
                    + (checkCustomer ? " and rs.customer_id =  ? " : "")
                    + " and rs.routestop_id  <> ? and rs.dateinactive > ?  and not ((rs.dateactive < ? and  rs.dateinactive <= ?)  or (rs.dateactive >= ? and  rs.dateinactive > ?))";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, routeStop.getStopNumber());
            stmt.setLong(idx++, routeStop.getRoute().getID());
            if (checkCustomer) {
                stmt.setLong(idx++, routeStop.getCustomer().getID());
            }
            // Excluding the stop's own ID lets an existing stop be re-validated against itself
            // without clashing.
            stmt.setLong(idx++, routeStop.getID());
            stmt.setDate(idx++, today);
            stmt.setDate(idx++, dataActive);
            stmt.setDate(idx++, dataActive);
            stmt.setDate(idx++, dateInactive);
            stmt.setDate(idx++, dateInactive);
            rs = stmt.executeQuery();
            // Any matching row means a clash; if the query fails, the error is only logged and the
            // method falls through to return true.
            if (rs.next()) {
                return false;
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex,
                    "");
        } finally {
            DbUtils.close(stmt);
            DbUtils.close(rs);
        }
        return true;
    }

    @Override
    protected void actionsAfterStore(final RouteStop po) throws ServerArchipelException {
        RouteStop rs = po;
        if (rs.getDPOpenHours() != null) {
            // The DB flag of the open hours chooses the action: 'U' updates, falling back to
            // insert when no row exists; 'I' inserts and only logs a duplicate; 'D' removes and
            // only logs when nothing is found. Any other flag stores nothing.
            if (rs.getDPOpenHours().getDbFlag() == 'U') {
                try {
                    genericStoreInfo(rs.getDPOpenHours());
                } catch (NoDataFoundException ex) {
                    try {
                        genericCreate(rs.getDPOpenHours());
                    } catch (ServerArchipelException e) {
                        ExceptionHandlerServer.handle(e);
                    }
                } catch (ServerArchipelException se) {
                    ExceptionHandlerServer.handle(se);
                }
            } else if (rs.getDPOpenHours().getDbFlag() == 'I') {
                try {
                    genericCreate(rs.getDPOpenHours());
                } catch (UniqueConstrainedException ex) {
                    ExceptionHandlerServer.handleWithLogOnly(
                            ex,
                            "Error");
                } catch (ServerArchipelException se) {
                    ExceptionHandlerServer.handle(se);
                }
            } else if (rs.getDPOpenHours().getDbFlag() == 'D') {
                try {
                    genericRemoveChild(rs.getDPOpenHours());
                } catch (NoDataFoundException ex) {
                    ExceptionHandlerServer.handleWithLogOnly(
                            ex,
                            "Error");
                } catch (ServerArchipelException se) {
                    ExceptionHandlerServer.handle(se);
                }
            }
        }
        dialogFlexFieldPDHelper.storeFlexFields(rs, "RouteStop");
    }

    // create the record(s) for CustomerDeliverySchemes for this stop
    private void createDeliverySchemesPerStop(RouteStop rs) throws ServerArchipelException {
        // create the record(s) for CustomerDeliverySchemes for this stop
        DeliverySchemesPerStop dsp = new DeliverySchemesPerStop();
        // The route is reloaded so its driving day is filled in before it is copied into the
        // scheme record.
        genericLoad(rs.getRoute());
        dsp.setRouteStop(rs);
        dsp.setCustomer(rs.getCustomer().getID());
        dsp.setDay(rs.getRoute().getDrivingDay());
        List custDelivSchemes = genericLoadAll(dsp.getCustomer(), CustomerDeliveryScheme.class);
        Iterator it = custDelivSchemes.iterator();
        while (it.hasNext()) {
            CustomerDeliveryScheme cds = (CustomerDeliveryScheme) it.next();
            // One record is created for each customer delivery scheme on the route's driving day.
            // The same dsp object is reused for each, with only the scheme changing.
            if (cds.getDay().getID() == dsp.getDay().getID()) {
                dsp.setDeliveryscheme(cds);
                genericCreate(dsp);
            }
        }
    }

    @Override
    protected long getParentID(PersistentObject po) {
        RouteStop routeStop = (RouteStop) po;
        return routeStop.getRoute().getID();
    }

}
