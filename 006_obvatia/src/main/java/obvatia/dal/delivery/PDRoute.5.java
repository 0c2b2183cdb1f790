package obvatia.dal.delivery;

import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for routes and route stops. Every query goes through the connection
 * returned by Transaction.getConnection(). Statements and result sets are closed here, but the
 * connection is left open for the surrounding transaction.
 */
@Repository
public class PDRoute extends PersistenceDelegate<Route> {
    private PDCustomer pdCustomer;
    private PDDeliveryPoint pdDeliveryPoint;

    /**
     * Returns the active customer route stops to deliver on the given date, optionally limited
     * to a depot code range or, for routes without a depot, a route number range.
     */
    public List<RouteStop> getCustomerRouteStopsToDeliver(Date deliveryDate, 
                                                          long plantID, long businessUnitID, 
                                                          String minDepotCode, String maxDepotCode, int minRouteNumber, int maxRouteNumber)
    throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {   
            Connection con = Transaction.getConnection();
            
            String sqlStatement = "select ROUTESTOP.ROUTESTOP_ID, ROUTESTOP.STOPNUMBER, ROUTESTOP.DELIVERYPOINT_ID, " + 
                                  "ROUTESTOP.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.DEPOT_ID, " + 
                                  " ROUTE.DRIVER_ID, EMPLOYEE.EMPLOYEENUMBER, " + 
                                  "ROUTE.TRUCK_ID, (select T.CODE from TRUCK T where T.TRUCK_ID = ROUTE.TRUCK_ID), " + 
                                  " ROUTE.PACKINGDAY_ID, ROUTE.LOADINGDOCK, " + 
                                  "ROUTE.PACKINGDEADLINE, ROUTESTOP.CUSTOMER_ID, ROUTESTOP.STOPTYPE," + getGenericTableFields(false, Customer.class) +
                                  " from ROUTESTOP, CUSTOMER C, " + 
                                  " ROUTE left outer join EMPLOYEE ON ROUTE.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID and ROUTE.PLANT_ID = EMPLOYEE.PLANT_ID left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID" + 
                                  " where ROUTESTOP.ROUTE_ID = ROUTE.ROUTE_ID and ROUTESTOP.CUSTOMER_ID = C.CUSTOMER_ID and C.ACTIVE = 'Y'" + 
                                  " and ROUTE.DRIVINGDAY_ID = ?" + 
                                  " and ROUTE.PLANT_ID = ? and ROUTE.ACTIVE='Y'" +
                                  " and exists (select CUSTOMERACTIVITIES.CUSTOMER_ID from CUSTOMERACTIVITIES" +
                                  " where CUSTOMERACTIVITIES.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID" +  
                                  " and CUSTOMERACTIVITIES.PROCESSBUSINESSUNIT_ID = ?)" +
                                  " and exists (select CUSTOMERDELIVERYDAY.CUSTOMER_ID from CUSTOMERDELIVERYDAY where CUSTOMERDELIVERYDAY.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID and CUSTOMERDELIVERYDAY.DAY_ID = ? and CUSTOMERDELIVERYDAY.DELIVERYTYPE != 'P')" +
                                  " ";
            if (minDepotCode != null) {
                // Equal depot codes mean a single depot. In that case the route number range is
                // applied as well. A real depot range ignores route numbers.
                if (minDepotCode.equals(maxDepotCode)) {
                    sqlStatement = sqlStatement + " and DEPOT.CODE = ? and ROUTE.ROUTENUMBER >= ? and ROUTE.ROUTENUMBER <= ?";
                } else {
                    sqlStatement = sqlStatement + " and DEPOT.CODE >= ? and DEPOT.CODE <= ?";
                }
            } else if (minRouteNumber != -1) {
                // Routes without a depot are selected here, whether DEPOT_ID is NULL or 0. The
                // value -1 for minRouteNumber means no route filter at all.
                sqlStatement = sqlStatement + " and nvl(ROUTE.DEPOT_ID, 0) = 0 and ROUTE.ROUTENUMBER >= ? and ROUTE.ROUTENUMBER <= ?";
            }
            sqlStatement = sqlStatement + " and C.DATEACTIVE <= ? and C.DATEINACTIVE >= ? ";
            sqlStatement = sqlStatement + " and ROUTESTOP.DATEACTIVE <= ? and ROUTESTOP.DATEINACTIVE >= ? ";
            
            // The binding order must follow the order in which the clauses were appended above.
            // First the driving day, plant and business unit, then the delivery day. After that
            // come the optional depot or route range parameters, and last the four dates. Adding a
            // clause without a matching bind at the same position shifts every later parameter.
            int idx = 1;
            stmt = con.prepareStatement(sqlStatement);
            // The same day value is bound twice. It goes once to ROUTE.DRIVINGDAY_ID and once to
            // the CUSTOMERDELIVERYDAY.DAY_ID check. Delivery type 'P' rows do not count as
            // delivery days.
            stmt.setLong(idx++, ABSDateUtils.getABSDayOfWeek(deliveryDate));  
            stmt.setLong(idx++, plantID);
            stmt.setLong(idx++, businessUnitID);
            stmt.setInt(idx++, ABSDateUtils.getABSDayOfWeek(deliveryDate));  
            if (minDepotCode != null) {
                if (minDepotCode.equals(maxDepotCode)) {
                    stmt.setString(idx++, minDepotCode);
                    stmt.setInt(idx++, minRouteNumber);
                    stmt.setInt(idx++, maxRouteNumber);
                } else {
                    stmt.setString(idx++, minDepotCode);
                    stmt.setString(idx++, maxDepotCode);
                }
            } else if (minRouteNumber != -1) {
                stmt.setInt(idx++, minRouteNumber);
                stmt.setInt(idx++, maxRouteNumber);
            }
            // Customer and stop validity are both inclusive on both ends. A row whose DATEACTIVE
            // or DATEINACTIVE equals the delivery date still qualifies.
            stmt.setDate(idx++, deliveryDate);
            stmt.setDate(idx++, deliveryDate);
            stmt.setDate(idx++, deliveryDate);
            stmt.setDate(idx++, deliveryDate);
            rs = stmt.executeQuery();
            // Passing -1 for all four range bounds turns off the per-row delivery point check in
            // getCustomerRouteStopsRS.
            return getCustomerRouteStopsRS(deliveryDate, rs, -1, -1, -1, -1);
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // This is reached only when the handler returns instead of throwing. The caller then gets
        // an empty list, not null.
        return new ArrayList<RouteStop>();
    }

    /**
     * Same selection as the depot-based variant, but limited to a customer number range. It
     * applies no ROUTE.ACTIVE check and no depot or route number filter. The delivery point and
     * department ranges are applied afterwards, row by row. Here the stop must become inactive
     * strictly after the delivery date, so a stop whose DATEINACTIVE equals the date is left out.
     */
    public List<RouteStop> getCustomerRouteStopsToDeliver(Date deliveryDate, long plantID, long businessUnitID, 
                                                          long minCustomerNumber, long maxCustomerNumber,
                                                          long minDistributionPointNo, long maxDistributionPointNo, 
                                                          long minDepartmentCode, long maxDepartmentCode)
    throws ServerArchipelException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {   
            Connection con = Transaction.getConnection();
            
            String sqlStatement = "select ROUTESTOP.ROUTESTOP_ID, ROUTESTOP.STOPNUMBER, ROUTESTOP.DELIVERYPOINT_ID, " + 
                                  "ROUTESTOP.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.DEPOT_ID, " + 
                                  " ROUTE.DRIVER_ID, EMPLOYEE.EMPLOYEENUMBER, " + 
                                  "ROUTE.TRUCK_ID, (select T.CODE from TRUCK T where T.TRUCK_ID = ROUTE.TRUCK_ID), " + 
                                  " ROUTE.PACKINGDAY_ID, ROUTE.LOADINGDOCK, " + 
                                  "ROUTE.PACKINGDEADLINE, ROUTESTOP.CUSTOMER_ID, ROUTESTOP.STOPTYPE," + getGenericTableFields(false, Customer.class) +
                                  " from ROUTESTOP, " + 
                                  " ROUTE left outer join EMPLOYEE ON ROUTE.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID and ROUTE.PLANT_ID = EMPLOYEE.PLANT_ID " + 
                                  ", CUSTOMER C" +
                                  " where ROUTESTOP.ROUTE_ID = ROUTE.ROUTE_ID and ROUTESTOP.CUSTOMER_ID = C.CUSTOMER_ID and C.CUSTOMERNUMBER >= ? and C.CUSTOMERNUMBER <= ? and C.ACTIVE = 'Y'" + 
                                  " and ROUTE.DRIVINGDAY_ID = ?" +
                                  " and ROUTE.PLANT_ID = ?" + 
                                  " and exists (select CA.CUSTOMER_ID from CUSTOMERACTIVITIES CA where CA.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID" + 
                                  " and  CA.PROCESSBUSINESSUNIT_ID = ?) and exists (select CDD.DAY_ID from CUSTOMERDELIVERYDAY CDD where CDD.CUSTOMER_ID = ROUTESTOP.CUSTOMER_ID and CDD.DAY_ID = ? and CDD.DELIVERYTYPE != 'P')" +
                                  " and  C.DATEACTIVE <= ? and  C.DATEINACTIVE >= ? " + 
                                  " and ROUTESTOP.DATEACTIVE <=? " +
                                  " and ROUTESTOP.DATEINACTIVE >? ";  
                                  
            stmt = con.prepareStatement(sqlStatement);
            // Parameters are bound by fixed position. Positions 1 and 2 are the customer range, 3
            // to 6 the day, plant, business unit and day, and 7 to 10 the dates.
            stmt.setLong(1, minCustomerNumber);
            stmt.setLong(2, maxCustomerNumber);
            stmt.setLong(3, ABSDateUtils.getABSDayOfWeek(deliveryDate));  
            stmt.setLong(4, plantID);
            stmt.setLong(5, businessUnitID);
            stmt.setInt(6, ABSDateUtils.getABSDayOfWeek(deliveryDate));  
            stmt.setDate(7, deliveryDate);
            stmt.setDate(8, deliveryDate);
            stmt.setDate(9, deliveryDate);
            stmt.setDate(10, deliveryDate);
            rs = stmt.executeQuery();

            return getCustomerRouteStopsRS(deliveryDate, rs, minDistributionPointNo, maxDistributionPointNo, minDepartmentCode, maxDepartmentCode);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return new ArrayList<RouteStop>();
    }
    
    /**
     * Maps the joined stop, route and customer rows into RouteStop objects. The column order must
     * match both select lists exactly, including the generic customer fields at the end. It then
     * keeps only stops with an active delivery scheme on deliveryDate.
     */
    private List<RouteStop> getCustomerRouteStopsRS(Date deliveryDate, ResultSet rs, long minDistributionPointNo, long maxDistributionPointNo, 
                                                    long minDepartmentCode, long maxDepartmentCode) throws SQLException, ServerArchipelException {
        Connection con = Transaction.getConnection();
        List<RouteStop> customerRouteStopList = new ArrayList<RouteStop>();
        while (rs.next()) {  
            int index = 1;
            RouteStop routeStop = new RouteStop(rs.getLong(index++));
            routeStop.setStopNumber(rs.getInt(index++));
            long id = rs.getLong(index++);
            // getLong returns 0 for SQL NULL, so wasNull is the only way to tell a missing
            // delivery point from ID 0.
            if (!rs.wasNull()) {
                routeStop.setDeliveryPoint(new DeliveryPoint(id));
            }                                                                      
            routeStop.setRoute(new Route(rs.getLong(index++)));
            routeStop.getRoute().setRouteNumber(rs.getInt(index++));
            routeStop.getRoute().setDescription(rs.getString(index++));                                                                          
            // The depot is always set, even when DEPOT_ID is NULL. In that case it holds an ID of
            // 0.
            routeStop.getRoute().setDepot(new Depot(rs.getLong(index++)));                                        
            long driverID = rs.getLong(index++);
            if (!rs.wasNull()) {
                routeStop.getRoute().setDriver(new Employee(driverID));
                // The employee number column is always present. When there is no driver, the else
                // branch skips it so the index stays aligned with the next column.
                routeStop.getRoute().getDriver().setEmployeeNumber(rs.getLong(index++));
            } else  {
                index++;
            }
            long truckId = rs.getLong(index++);
            if (!rs.wasNull()) {
                routeStop.getRoute().setTruck(new Truck(truckId));
                // The truck code from the subselect follows TRUCK_ID. It is skipped in the same
                // way when there is no truck.
                routeStop.getRoute().getTruck().setCode(rs.getString(index++));
            } else {
                index++;
            }
            long packingDayId = rs.getLong(index++);
            if (!rs.wasNull()) {
                routeStop.getRoute().setPackingDay(new Day(packingDayId));
            }
            routeStop.getRoute().setLoadingDock(rs.getString(index++));
            routeStop.getRoute().setPackingDeadLine(rs.getTime(index++));
            routeStop.setCustomer(new Customer(rs.getLong(index++)));
            routeStop.setStopType(rs.getInt(index++));
            // The generic customer fields start right after STOPTYPE. The value of index at this
            // point is their first column.
            pdCustomer.readDataIntoObject(rs, routeStop.getCustomer(), index, false);

            // When all four bounds are -1, no extra query runs. Otherwise getDeliveryPointsInRange
            // is called once for every fetched row.
            if (minDistributionPointNo == -1 && maxDistributionPointNo == -1 && minDepartmentCode == -1 && maxDepartmentCode == -1) {
                customerRouteStopList.add(routeStop);
            } else {
                List<Long> deliveryPointsIdList = pdDeliveryPoint.getDeliveryPointsInRange(routeStop.getCustomer().getID(), minDistributionPointNo, maxDistributionPointNo, minDepartmentCode, maxDepartmentCode);
                // Stops without a delivery point are always kept. Only stops whose delivery point
                // lies outside the ranges are dropped.
                if (routeStop.getDeliveryPoint() == null || deliveryPointsIdList.contains(routeStop.getDeliveryPoint().getID())) {
                    customerRouteStopList.add(routeStop);
                }
            }
        }
        // This returns early so the scheme query is never built with zero IN placeholders.
        if (customerRouteStopList.isEmpty())
            return new ArrayList<RouteStop>();
        return getFilteredCustomerRouteStopList(deliveryDate, con, customerRouteStopList);
    }

    /**
     * Keeps the stops that have at least one delivery scheme active on deliveryDate. A stop with
     * no DELIVERYSCHEMESPERSTOP row is dropped. The result follows the order of the scheme rows,
     * not the input order.
     */
    private List<RouteStop> getFilteredCustomerRouteStopList(Date deliveryDate, Connection con, List<RouteStop> customerRouteStopList) throws SQLException {
        PreparedStatement stmtDS = null;
        ResultSet rsDS = null;
        List<RouteStop> filteredCustomerRouteStopList = new ArrayList<RouteStop>();
        try {
            String sqlStatement = "select DSPS.ROUTESTOP_ID, DS.DELIVERYSCHEME_ID, DS.CODE, DS.FREQUENCY, DS.OFFSETWEEK\n" +
            "  from DELIVERYSCHEMESPERSTOP DSPS, DELIVERYSCHEME DS\n" +
            " where DSPS.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\n" +
            " and " + prepareConditionsForSqlInSplitted("DSPS.ROUTESTOP_ID", customerRouteStopList.size());
            stmtDS = con.prepareStatement(sqlStatement);
            int index = 1;
            for (RouteStop customerRouteStop : customerRouteStopList) {
                // One placeholder is bound per stop, in list order. This matches the count passed
                // to prepareConditionsForSqlInSplitted.
                stmtDS.setLong(index++, customerRouteStop.getID());
            }
            rsDS = stmtDS.executeQuery();
            while (rsDS.next()) {
                index = 1;
                // The lookup builds a RouteStop from the fetched ID alone. It finds the listed
                // stop only through RouteStop equality. An index of -1 means the row is ignored.
                int routeStopIDIdx = customerRouteStopList.indexOf(new RouteStop(rsDS.getLong(index++)));
                if (routeStopIDIdx >= 0) {
                    RouteStop foundRouteStop = customerRouteStopList.get(routeStopIDIdx);
                    DeliveryScheme delScheme = new DeliveryScheme(rsDS.getLong(index++), rsDS.getString(index++), rsDS.getInt(index++), rsDS.getInt(index++));
                    if (Main.getBean(DeliverySchemeProcedures.class).isDeliverySchemeActive(delScheme, deliveryDate)) {
                        // A stop with several active schemes is added only once.
                        if (! filteredCustomerRouteStopList.contains(foundRouteStop)) {
                            filteredCustomerRouteStopList.add(foundRouteStop);
                        }
                    }
                }
            }
        } finally {
            DbUtils.close(rsDS, stmtDS);
        }
        return filteredCustomerRouteStopList;
    }

    public ArrayList getAllRoutesFromRouteControls(SelectionCriteria sc) throws ServerArchipelException {
        return getAllRoutesFromRouteControls(sc , true);
    }
    /**
     * Routes that have route controls, together with their delivery scheme frequency and offset
     * week. When load is true, each route's depot is fully loaded through genericLoadInfo.
     */
    public ArrayList getAllRoutesFromRouteControls(SelectionCriteria sc, boolean load) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        long buID = -1L;

        try {
            con = Transaction.getConnection();

            stmt = null;
            rs = null;

            // The business unit filter is applied through joins, not through the generic conditions.
            if (sc != null) {
                // The "bufilter" condition is removed from the caller's SelectionCriteria, so the
                // object is changed by this call. Its value is put straight into the SQL as a
                // number and joins through stops and customers. Only a value above 0 applies it.
                SelectionCriteria.ConditionObject co = sc.getConditionForField("bufilter");
                if (co != null) {
                    buID = (Long) co.getValue();
                    sc.removeCondition(co);
                }
            }
            String sqlStatement = "select distinct A.ROUTE_ID, " +
                    "                A.ROUTENUMBER, " +
                    "                A.DESCRIPTION, " +
                    "                A.DEPOT_ID, " +
                    "                A.DELIVERYSCHEME_ID, " +
                    "                DS.FREQUENCY, " +
                    "                DS.OFFSETWEEK " +
                    "  from ROUTE A " +
                    "  join ROUTECONTROL " +
                    "    on ROUTECONTROL.ROUTE_ID = A.ROUTE_ID " +
                    (buID > 0 ? "  join routestop rs on rs.route_id=ROUTECONTROL.Route_Id " +
                                "  join customer c on rs.customer_id = c.customer_id " : ' ') +
                    "  join DELIVERYSCHEME DS " +
                    "    on A.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID " +
                    " where 0 = 0 " + (buID > 0 ? "  and c.defaultbusinessunit_id = " + buID: ' ');

            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            
            stmt = con.prepareStatement(sqlStatement);             

             // Parameters are bound only when getSQLWhere produced a clause. In that case the
             // number of placeholders comes from the criteria.
             if (sqlWhere != null) {
                 doBindVariables(stmt, sc);
             }        

             rs = stmt.executeQuery();

             // The fetch size is only used as the initial list capacity. It does not limit the
             // rows read.
             al = new ArrayList(rs.getFetchSize());

             while (rs.next()) {
                 int idx = 1;
                 Route route = new Route(rs.getLong(idx++));
                 route.setRouteNumber(rs.getInt(idx++));
                 route.setDescription(rs.getString(idx++));
                 Depot depot = null;
                 long depotId = rs.getLong(idx++);
                 // Depot ID 0, which is also what a NULL column reads as, is stored as a null
                 // depot.
                 if (depotId != 0) {
                    depot = new Depot(depotId);
                    if (load) {
                        genericLoadInfo(depot);
                    }
                 }
                 route.setDepot(depot);
                  //-- retrieve deliveryScheme-information into Route object.
                 DeliveryScheme ds = new DeliveryScheme(rs.getLong(idx++));
                 ds.setFrequency(rs.getInt(idx++));
                 ds.setOffsetWeek(rs.getInt(idx++));
                 route.setDeliveryScheme(ds);
                 al.add (route);
             }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // This is null if an exception is handled before the list is created.
        return al;
    }

    /**
     * Returns the routes of the route controls that have a stop for the given customer.
     *      (1) checkOnlyWeek == true checks on the week and year of the driving date
     *      (2) checkOnlyWeek == false means that the driving date has to match exactly
     * @param customerID Id from the customer. 
     * @param drivingDate The date on which the customer is driving
     * @param checkOnlyWeek flag to indicate to check on the whole week
     * @return The result list
     * @throws ServerArchipelException
     */    
    public ArrayList getAllRoutesForCustomerAndDrivingDate(long customerID, Date drivingDate, boolean checkOnlyWeek) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        
        try {
            con = Transaction.getConnection();
            
            stmt = null;
            rs = null;

            String sqlStatement = "select distinct r.route_id, r.routenumber, r.description, rc.routecontrol_id " +
                            "  from routecontrol rc, stop s, route r " + 
                            " where rc.routecontrol_id = s.routecontrol_id " + 
                            "   and rc.route_id = r.route_id " +
                            "   and s.customer_link_id = ? ";
            //check if on the whole drivingweek, or exact day
            if (!checkOnlyWeek)
                //exact
                sqlStatement += "   and rc.drivingdate = ? ";
            else
                //week
                sqlStatement += "   and getweeknumber(rc.drivingdate) = ? " +
                                "   and getyearofweek(rc.drivingdate) = ? ";
                                                                             
            stmt = con.prepareStatement(sqlStatement); 
            
            int index = 1;
            stmt.setLong(index++, customerID);
            if (!checkOnlyWeek) {
                stmt.setDate(index++, drivingDate);
            } else {
                // Both the week and the year of week are bound. Week numbers repeat every year,
                // and the week year can differ from the calendar year around New Year.
                stmt.setInt(index++, ABSDateUtils.getWeekNumber(drivingDate));
                stmt.setInt(index++, ABSDateUtils.getYearNumberOfWeek(drivingDate));
            }
             
            rs = stmt.executeQuery();
            
            al =  new ArrayList(rs.getFetchSize());
            
            while (rs.next()) {
                Route route = new Route(rs.getLong(1));
                route.setRouteNumber(rs.getInt(2));
                route.setDescription(rs.getString(3));
                //Store the route control id.
                route.setSystemUserID(rs.getLong(4));
                al.add (route);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        
        return al;
    }


    /**
     * Routes with soil tickets printed for the plant on the given driving date. Every depot is
     * fully loaded.
     */
    public ArrayList getAllSoilCountRoutesFromRouteControls(Date date, long plantID, String activeRoute) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {
            con = Transaction.getConnection();
            stmt = null;
            rs = null;
            String sqlStatement = "SELECT DISTINCT ROUTE.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.DEPOT_ID " +
                                  "FROM ROUTE, ROUTECONTROL " +
                                  "WHERE ROUTECONTROL.ROUTE_ID = ROUTE.ROUTE_ID " +
                                  "AND ROUTECONTROL.DRIVINGDATE = ? " +
                                  "AND ROUTECONTROL.PLANT_ID = ? " +
                                  " AND SOILTICKETSPRINTED = 'Y' ";
            // A null or empty activeRoute adds no filter. Otherwise its value is bound as the
            // third parameter.
            if (activeRoute != null && !"".equals(activeRoute)) {
                sqlStatement += " AND ACTIVE = ?";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, date);
            stmt.setLong(2, plantID);
            if (activeRoute != null && !"".equals(activeRoute)) {
                stmt.setString(3, activeRoute);
            }                               
            rs = stmt.executeQuery();
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                Route route = new Route(rs.getLong(1));
                route.setRouteNumber(rs.getInt(2));
                route.setDescription(rs.getString(3));
                Depot depot = null;
                // A depot of 0 or NULL gives a route with no depot.
                if (rs.getLong(4) != 0) {
                    depot = new Depot(rs.getLong(4));
                    genericLoadInfo(depot);
                }
                route.setDepot(depot);

                al.add(route);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * This delegates with null for the last argument of the longer overload.
     */
    public RouteStop getRouteStopForCustomerAndDeliveryScheme(long plantID, long customerID, long deliverySchemeID, long dayID, long deliveryPointID, long routeID) throws ServerArchipelException {
        return getRouteStopForCustomerAndDeliveryScheme(plantID, customerID, deliverySchemeID, dayID, deliveryPointID, routeID, null);
    }
}
