package obvatia.dal.delivery;
import obvatia.bl.AmountPerDay;
import obvatia.bl.billing.RouteAssistantTransaction;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Data access for route stops: lookups by customer, route and delivery point, existence checks,
 * and the moves that end one stop and open a successor. All methods run on the connection from
 * Transaction.getConnection(). Exceptions go to ExceptionHandlerServer, and the method then
 * returns its fallback value (null, false or the partial list).
 */
@Repository
public class PDRouteStop extends PDPOSequence<RouteStop> {

    /**
     * The caller owns the returned statement and must close it. Parameter 1 is the customer ID and
     * parameter 2 is the driving day.
     */
    public PreparedStatement prepareStatementRouteStopsForRouteInfoExport() throws Exception
    {
        String sqlStatement = "select rs.routestop_id, rs.routelistinstructions, rs.route_id, r.routenumber, \n" +
                "rs.stopnumber, r.drivingday_id, rs.stoptype \n" +
                "from deliveryschemesperstop dsr, deliveryscheme ds, routestop rs, route r \n" +
                "where dsr.customer_id = ? \n" +
                "      and dsr.deliveryscheme_id = ds.deliveryscheme_id \n" +
                "      and dsr.routestop_id = rs.routestop_id \n" +
                "      and rs.route_id = r.route_id \n" +
                "      and r.drivingday_id = ? \n" +
                "order by ds.frequency asc, r.routenumber, rs.stopnumber ";
        return Transaction.getConnection().prepareStatement(sqlStatement);
    }

    public RouteStop getRouteStopForRouteInfoExport(long customerID, int dayNr) throws ServerArchipelException {
        ResultSet rs = null;
        RouteStop rst = null;
        PreparedStatement stmtRouteStopsForRouteInfoExport = null;
        try {
            stmtRouteStopsForRouteInfoExport = prepareStatementRouteStopsForRouteInfoExport();
            stmtRouteStopsForRouteInfoExport.setLong(1, customerID);
            stmtRouteStopsForRouteInfoExport.setInt(2, dayNr);

            rs = stmtRouteStopsForRouteInfoExport.executeQuery();

            // Only the first row is read. With the ordering above, that is the stop whose delivery
            // scheme has the lowest frequency. The method returns null when nothing matches.
            if(rs.next())
            {
                int idx = 1;
                rst = new RouteStop(rs.getLong(idx++));
                // The column is read as a character stream. getStrFromReader turns it into a
                // string.
                rst.setRoutListInstructions(getStrFromReader(rs.getCharacterStream(idx++)));
                rst.setRoute(new Route(rs.getLong(idx++)));
                rst.getRoute().setRouteNumber(rs.getInt(idx++));
                rst.setStopNumber(rs.getInt(idx++));
                rst.getRoute().setDrivingDay(new Day(rs.getLong(idx++)));
                rst.setStopType(rs.getInt(idx++));
            }
        }
        catch(Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            try { if(stmtRouteStopsForRouteInfoExport != null) { stmtRouteStopsForRouteInfoExport.close(); } } catch(Exception ex) { ExceptionHandlerServer.handle(ex); }
            try { DbUtils.close(rs); } catch(Exception ex) {ExceptionHandlerServer.handle(ex);  }
        }
        return rst;
    }

    public ArrayList getCustomersForRoute(long routeID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList all = null;
        try
        {
            // DISTINCT gives one customer per route even when the customer has several stops on
            // it.
            String sqlStatement = "select distinct c.customer_id, c.customernumber, c.defaultbusinessunit_id \n" +
                                  " from routestop r, customer c \n" +
                                  " where r.route_id = ? \n" +
                                  "       and r.customer_id = c.customer_id ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            Customer cust = null;
            int idx = 1;
            rs = stmt.executeQuery();

            while(rs.next())
            {
                idx = 1;
                cust = new Customer(rs.getLong(idx++));
                cust.setNumber(rs.getLong(idx++));
                cust.setDefaultBU(new BusinessUnit(rs.getLong(idx++)));
                // The list is created only when the first row arrives, so a route without
                // customers returns null.
                if(all == null)
                {
                    all = new ArrayList();
                }
                all.add(cust);
            }
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    public ArrayList<DeliveryScheme> getDeliverySchemePerStop(long routeStopID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Always returns a list, which is empty when the stop has no delivery schemes.
        ArrayList<DeliveryScheme> all = new ArrayList();
        try
        {
            String sqlStatement = "select ds.deliveryscheme_id,\n" +
            "       ds.code,\n" +
            "       ds.defaultdeliveryscheme,\n" +
            "       ds.systemuser_id,\n" +
            "       ds.timestamp,\n" +
            "       ds.frequency,\n" +
            "       ds.offsetweek\n" +
            "  from routestop rs, deliveryschemesperstop dsps, deliveryscheme ds\n" +
            " where rs.routestop_id = dsps.routestop_id\n" +
            "   and ds.deliveryscheme_id = dsps.deliveryscheme_id\n" +
            "   and rs.routestop_id = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeStopID);
            rs = stmt.executeQuery();
            DeliveryScheme ds = null;
            while(rs.next())
            {
                int idx = 1;
                ds = new DeliveryScheme(rs.getLong(idx++));
                ds.setCode(rs.getString(idx++));
                // Only "Y" maps to true. Any other value, including null, means not default.
                ds.setDefault("Y".equals(rs.getString(idx++)));
                ds.setSystemUserID(rs.getLong(idx++));
                ds.setTimestamp(rs.getTimestamp(idx++));
                ds.setFrequency(rs.getInt(idx++));
                ds.setOffsetWeek(rs.getInt(idx++));
                all.add(ds);
            }
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    public void endStandardDeliveries(RouteStop routeStop) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            // Selects standard delivery lines still active after the stop's inactive date. They
            // must belong to the stop's customer and match its delivery point; a null delivery
            // point on the stop matches any. They must also have an amount on the route's driving
            // day.
            String sqlStatement = "select sdl.standarddeliveryline_id,\n" +
            "       (select count(1)\n" +
            "          from standarddeliveryamount sdam\n" +
            "         where sdam.standarddeliveryline_id = sdl.standarddeliveryline_id\n" +
            "           and sdam.day_id <> r.drivingday_id)\n" +
            "  from (standarddeliveryline sdl\n" +
            "        join(standarddelivery sd join(distributionpoint dp join department d on\n" +
            "                  dp.department_id = d.department_id) on\n" +
            "             sd.distributionpoint_id = dp.distributionpoint_id) on\n" +
            "        sdl.standarddelivery_id = sd.standarddelivery_id),\n" +
            "       routestop rs\n" +
            "  join route r on rs.route_id = r.route_id\n" +
            " where d.customer_id = rs.customer_id\n" +
            "   and (rs.deliverypoint_id is null or\n" +
            "       rs.deliverypoint_id = dp.deliverypoint_id)\n" +
            "   and sdl.dateinactive > ?\n" +
            "   and rs.routestop_id = ?\n" +
            "   and exists\n" +
            " (select sda.day_id\n" +
            "          from standarddeliveryamount sda\n" +
            "         where sda.standarddeliveryline_id = sdl.standarddeliveryline_id\n" +
            "           and sda.day_id = r.drivingday_id)";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, routeStop.getInactiveDate());
            stmt.setLong(2, routeStop.getID());
            long amount = 0;
            rs = stmt.executeQuery();
            StandardDeliveryLine sdl = null;
            StandardDeliveryLine sdl2 = null;
            AmountPerDay amountPerDay = null;
            while(rs.next())
            {
                // Column 2 counts the line's amounts on days other than the stop's driving day. A
                // line that has amounts only on the driving day is skipped. Only lines that also
                // deliver on other days get the copy-and-end treatment.
                amount = rs.getLong(2);
                if(amount > 0)
                {
                    sdl = new StandardDeliveryLine(rs.getLong(1));
                    genericLoad(sdl);
                    sdl2 = (StandardDeliveryLine)sdl.makeCopy();
                    // The copy gets ID -1 so it no longer carries the ID of the line it was copied
                    // from.
                    sdl2.setID(-1l);
                    // The copy starts at the later of the line's own start and the stop's active
                    // date. For example, a line active since 1 Jan and a stop active from 1 Mar
                    // give 1 Mar.
                    sdl2.setDateActive(ABSDateUtils.getMaxDate(sdl.getDateActive(), routeStop.getActiveDate()));
                    for(Iterator it = sdl2.getAllAmounts().iterator(); it.hasNext();)
                    {
                        amountPerDay = (AmountPerDay)it.next();
                        if(amountPerDay.getDayNumber() == routeStop.getRoute().getDrivingDay().getDayNumber())
                        {
                            // The break is required because the list is changed outside the
                            // iterator. Calling it.next() after the remove could throw
                            // ConcurrentModificationException. Only the first amount for the
                            // driving day is removed.
                            sdl2.getAllAmounts().remove(amountPerDay);
                            break;
                        }
                    }
                    // The original line ends on the same date the copy starts, so the two periods
                    // meet without overlap.
                    sdl.setDateInactive(ABSDateUtils.getMaxDate(sdl.getDateActive(), routeStop.getActiveDate()));
                }
            }
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }

    public RouteStop getRouteStopForCustRouteDelPoint(long customerID, long routeID, long delpID) throws ServerArchipelException
    {
        // Without the active flag, route stops of any period are matched.
        return getRouteStopForCustRouteDelPoint(customerID, routeID, delpID, false);
    }

    public RouteStop getRouteStopForCustRouteDelPoint(long customerID, long routeID, long delpID, boolean active) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        java.sql.Date currentDate = java.sql.Date.valueOf(LocalDate.now());
        try
        {
            // The OR with nvl(...,0) = 0 also matches route stops that have no delivery point.
            // Only the first returned row is used, and the query has no ordering.
            String sqlStatement = "SELECT RS.ROUTESTOP_ID, RS.STOPNUMBER  FROM ROUTESTOP RS  WHERE RS.ROUTE_ID = ? AND  RS.CUSTOMER_ID = ? AND  (RS.DELIVERYPOINT_ID = ? OR nvl(RS.DELIVERYPOINT_ID, 0) = 0) ";
            if(active)
            {
                // Active means dateactive <= today < dateinactive. Today's date is bound to
                // placeholders 4 and 5.
                sqlStatement += " AND RS.DATEACTIVE <= ? and RS.DATEINACTIVE > ? ";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeID);
            stmt.setLong(2, customerID);
            stmt.setLong(3, delpID);
            if(active)
            {
                stmt.setDate(4, currentDate);
                stmt.setDate(5, currentDate);
            }
            rs = stmt.executeQuery();
            if(!rs.next())
            {
                return null;
            }
            RouteStop routeStop = new RouteStop(rs.getLong(1));
            routeStop.setStopNumber(rs.getInt(2));
            return routeStop;
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
            return null;
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }

    public void createNewPermanentRouteStop(RouteAssistantTransaction rat) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        RouteStop routeStop = new RouteStop(rat.getStop().getRouteStop().getID());
        try
        {
            load(routeStop);
            // The old route stop is closed at the date the new one opens, so the old and new
            // periods meet without overlap.
            String sqlStatement = " update routestop set dateinactive = ?, systemuser_id = ?, timestamp = ? where routestop_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, rat.getDateActive());
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(4, routeStop.getID());
            stmt.executeUpdate();
            DbUtils.close(stmt);
            stmt = null;

            // Keep the old ID before create(), because routeStop.setID below overwrites it. The
            // stop update still needs the old ID to find its rows.
            long oldRouteStopID = routeStop.getID();
            routeStop.setStopNumber(rat.getNewStopNumber());
            routeStop.setActiveDate(rat.getDateActive());
            // The new route stop runs until the customer's inactive date rather than the old
            // stop's end date.
            routeStop.setInactiveDate(routeStop.getCustomer().getDateInactive());
            long newRouteStopID = create(routeStop);
            routeStop.setID(newRouteStopID);
            // Only stops with status 0 are moved to the new route stop, and only when their route
            // control's driving date is on or after the new active date. Stops driven earlier stay
            // on the old route stop.
            sqlStatement = "update stop \n" +
            "   set routestop_id = ?, stopnumber = ?,\n" +
            " systemuser_id = ?, timestamp = ? \n" +
            " where routestop_id = ? \n" +
            " and status = ? \n" +
            " and (select trunc(rc.drivingdate)\n" +
            "           from routecontrol rc where rc.routecontrol_id = stop.routecontrol_id) >= trunc(?)";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, newRouteStopID);
            stmt.setInt (2, rat.getNewStopNumber());
            stmt.setLong(3, getSysUserID());
            stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(5, oldRouteStopID);
            stmt.setInt (6, 0);
            stmt.setDate(7, rat.getDateActive());
            stmt.executeUpdate();
            DbUtils.close(stmt);
            // Packing notes of the assistant's stop get the new stop number only while that stop
            // still has status 0.
            stmt = con.prepareStatement("update packingnote pn set pn.stopnumber = ?, systemuser_id = ?, timestamp = ? "
                +  "  where pn.stop_id = ? \n" +
            "  and (select st.status from stop st where st.stop_id = pn.stop_id) = ? ");
            stmt.setInt  (1, routeStop.getStopNumber());
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(4, rat.getStop().getID());
            stmt.setInt (5, 0);
            stmt.executeUpdate();
            DbUtils.close(stmt);

            stmt = null;
            // Invoice headers follow the same rule as packing notes: renumbered only while the
            // stop has status 0.
            stmt = con.prepareStatement("update invoiceheader ih set ih.stopnumber = ?,  systemuser_id = ?, timestamp = ? " +
                                       " where ih.stop_id = ? \n" +
            "  and (select st.status from stop st where st.stop_id = ih.stop_id) = ? ");
            stmt.setInt  (1, routeStop.getStopNumber());
            stmt.setLong(2, getSysUserID());
            stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(4, rat.getStop().getID());
            stmt.setInt (5, 0);
            stmt.executeUpdate();
            DbUtils.close(stmt);
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
    }

    public List<Stop> getStopsSatusBring(List<RouteControl> routeList, boolean allreadyCancel) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // An empty or null route list returns null, not an empty list. Callers must handle both
        // results.
        if(routeList == null || routeList.isEmpty()) return null;
        ArrayList all = new ArrayList();
        try
        {
            String sqlStatement = "select s.stop_id, rc.routecontrol_id, rc.drivingdate , c.customer_id, c.customernumber\n" +
            "from STOP s, routestop rs, routecontrol rc , customer_link c \n" +
            "where s.routecontrol_id in (" + getParams(routeList.size())+ ")" +
            " and s.routestop_id is not null\n" +
            "and rs.routestop_id = s.routestop_id\n" +
            "and rs.stoptype = ?\n" +
            "and rc.routecontrol_id = s.routecontrol_id and c.customer_link_id = rs.customer_id " +
            (allreadyCancel ? "and s.status <> ? ": "");
            stmt = con.prepareStatement(sqlStatement);
            Iterator it = routeList.iterator();
            RouteControl rc = null;
            int i = 1;
            while(it.hasNext())
            {
                rc = (RouteControl)it.next();
                stmt.setLong(i++, rc.getID());
            }
            // The stop type is bound as 1. When allreadyCancel is true, stops with status 1 are
            // also excluded.
            stmt.setInt(i++, 1);
            if(allreadyCancel)
            {
                stmt.setInt(i++, 1);
            }
            rs = stmt.executeQuery();
            int idx = 1;
            while(rs.next())
            {
                idx = 1;
                Stop stop = new Stop(rs.getLong(idx++));
                stop.setRouteControl(new RouteControl(rs.getLong(idx++)));
                stop.getRouteControl().setDrivingDate(rs.getDate(idx++));
                stop.setCustomer(new Customer(rs.getLong(idx++)));
                stop.getCustomer().setNumber(rs.getLong(idx++));
                all.add(stop);
            }
        }
        catch(Exception ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return all;
    }

    public RouteStop getRouteStopForReturnRoute(RouteStop routeStop) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement = null;
        try
        {
            // The first bound value is the route being matched as returnroute_id. The NOT EXISTS
            // drops the result if the customer has any other stop number on that same route. Rows
            // whose route is its own return route are never returned.
            sqlStatement = "select rs.routestop_id, rs.stopnumber, r.route_id, r.routenumber \n" +
            "from routestop rs , route r \n" +
            "where rs.returnroute_id = ?\n" +
            "and rs.customer_id = ? \n" +
            "and r.route_id = rs.route_id and not exists\n" +
            "(select 1\n" +
            "from routestop rst\n" +
            "where rst.customer_id = ?\n" +
            "and rst.route_id = ? \n" +
            "and rst.stopnumber <> ?) \n" +
            "and rs.route_id <> rs.returnroute_id";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, routeStop.getRoute().getID());
            stmt.setLong(idx++, routeStop.getCustomer().getID());
            stmt.setLong(idx++, routeStop.getCustomer().getID());
            stmt.setLong(idx++, routeStop.getRoute().getID());
            stmt.setLong(idx++, routeStop.getStopNumber());
            rs = stmt.executeQuery();
            RouteStop rStop = null;
            idx = 1;
            if(!rs.next())
            {
                return null;
            }
            rStop = new RouteStop(rs.getLong(idx++));
            rStop.setStopNumber(rs.getInt(idx++));
            rStop.setRoute(new Route(rs.getLong(idx++)));
            rStop.getRoute().setRouteNumber(rs.getInt(idx++));
            // Only the first matching row is used, and loadInfo fills in the rest of it.
            loadInfo(rStop);
            return rStop;
        }
        catch(Exception ex)
        {
            // Failures here are only logged, and the method returns null as if nothing were found.
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            return null;
        }
        finally
        {
            DbUtils.close(stmt);
            DbUtils.close(rs);
        }
    }

    public boolean checkIfExistsRouteStop(int stopNumber, java.sql.Date dateActive, long routeID) throws ServerArchipelException
    {
        // -1 for customer and day number leaves those filters out of the query.
        return checkIfExistsRouteStop(stopNumber, dateActive, routeID, -1, -1);
    }

    /**
     * Each filter whose argument is -1 or less is left out of the query. Placeholders appear in
     * the order stop number, route, customer, day number. Callers must bind values in that same
     * order and then add any date placeholders after the returned text.
     */
    public String getExistingRouteStopQuery(int stopNumber, long routeID, long customerID, int dayno)
    {
        return "select rs.stopnumber\n" +
             "  from routestop rs \n" +
             (dayno > -1 ? ",  route r, customerdeliveryscheme cds , deliveryschemesperstop dss" :
             " ")   +
             " where 1 = 1 " +
             (stopNumber > -1 ? " and rs.stopnumber = ?  \n" : "") +
             (routeID > -1 ? " and  rs.route_id = ?   \n" : "") +
             (customerID > -1 ? " and rs.customer_id = ?   \n " : " ") +
             (dayno > -1 ? " and rs.route_id = r.route_id \n " +
             "  and r.drivingday_id = ? and cds.customer_id = rs.customer_id \n"  +
             "   and cds.active = 'Y' \n" +
             "   and cds.day_id = r.drivingday_id "   +
             "   and dss.routestop_id = rs.routestop_id "   +
             "   and dss.customer_id=rs.customer_id "   +
             "   and dss.deliveryscheme_id = cds.deliveryscheme_id " +
             "   and dss.day_id = r.drivingday_id "
             : " ");
    }

    public boolean checkIfExistsRouteStop(int stopNumber, java.sql.Date dateActive, long routeID, long customerID, int dayno) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean existsRS = false;
        try
        {
            String sqlStatement = getExistingRouteStopQuery(stopNumber, routeID, customerID, dayno) +
                                  (dateActive != null? " and  ((rs.dateactive <= ? and rs.dateinactive > ?) OR (rs.dateactive > ?)) " : "");
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            if(stopNumber > -1)
            {
                stmt.setInt(idx++, stopNumber);
            }
            if(routeID > -1)
            {
                stmt.setLong(idx++, routeID);
            }
            if(customerID > -1)
            {
                stmt.setLong(idx++, customerID);
            }
            if(dayno > -1)
            {
                stmt.setInt(idx++, dayno);
            }
            if(dateActive != null)
            {
                stmt.setDate(idx++, dateActive);
                stmt.setDate(idx++, dateActive);
                stmt.setDate(idx++, dateActive);
            }
            rs = stmt.executeQuery();
            if(rs.next())
            {
                existsRS = true;
            }
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return existsRS;
    }

    public boolean checkIfExistsActiveRouteStop(int stopNumber, java.sql.Date dateActive, long routeID, long customerID, int dayno) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
           {
              String sqlStatement = getExistingRouteStopQuery(stopNumber, routeID, customerID, dayno) +
                                    (dateActive != null? " and  ((rs.dateactive <= ? and rs.dateinactive > ?)) " : "");

              stmt = con.prepareStatement(sqlStatement);
              int idx = 1;
              if(stopNumber > -1)
              {
                  stmt.setInt(idx++, stopNumber);
              }
              if(routeID > -1)
              {
                  stmt.setLong(idx++, routeID);
              }
              if(customerID > -1)
              {
                  stmt.setLong(idx++, customerID);
              }
              if(dayno > -1)
              {
                  stmt.setInt(idx++, dayno);
              }
              if(dateActive != null)
              {
                  stmt.setDate(idx++, dateActive);
                  stmt.setDate(idx++, dateActive);
              }
              rs = stmt.executeQuery();
              if(rs.next())
              {
                  return true;
              }
              return false;
           }
           catch(Exception e)
           {
               ExceptionHandlerServer.handle(e);
               return false;
           }
           finally
           {
               DbUtils.close(rs, stmt);
           }
    }

    public void inactivateRouteStop(long routeStopID) throws ServerArchipelException
    {
        inactivateRouteStop(routeStopID, null);
    }
}
