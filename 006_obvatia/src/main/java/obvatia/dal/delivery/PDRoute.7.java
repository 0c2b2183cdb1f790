package obvatia.dal.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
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
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for Route. It reads routes with their depot, driver, truck and day data,
 * and resolves business units linked to a route through its route stops.
 */
@Repository
public class PDRoute extends PersistenceDelegate<Route> {

    /**
     * Maps a property name to the qualified column used in generated SQL. Matching is exact and
     * case-sensitive, so "PLANT" maps to A.PLANT_ID while "plant" maps to ROUTECONTROL.PLANT_ID.
     * The alias must exist in whatever query uses the result. Unknown names throw
     * IllegalArgumentException rather than returning null.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("PLANT")) {
            return "A.PLANT_ID";
        }
        if (property.equals("DEPOT.code")) {
            return "DEPOT.CODE";
        }
        if (property.equals("DEPOT.description")) {
            return "DEPOT.DESCRIPTION";
        }
        if ("drivingday_id".equals(property)) {
            return "A.DRIVINGDAY_ID";
        }
        if (property.equals("DRIVINGDAY")) {
            return "DAY_DESC.CODE";
        }
        if ("language_id".equals(property)) {
            return "DAY_DESC.LANGUAGE_ID";
        }
        if (property.equals("PACKINGDAY")) {
            return "DAY_DESC2.CODE";
        }
        if ("language_id2".equals(property)) {
            return "DAY_DESC2.LANGUAGE_ID";
        }
        if (property.equals("ROUTENUMBER")) {
            return "A.ROUTENUMBER";
        }
        if (property.equals("DRIVER")) {
            return "EMPLOYEE.NAME";
        }
        if (property.equals("TRUCK")) {
            return "TRUCK.DESCRIPTION";
        }
        if (property.equals("TRUCKCODE")) {
            return "TRUCK.CODE";
        }
        if (property.equals("CODEONLABEL")) {
            return "A.CODEONLABEL";
        }
        if (property.equals("DESCRIPTION")) {
            return "A.DESCRIPTION";
        }
        if (property.equals("SCHEDULEDSTARTTIME")) {
            return "A.STARTTIME";
        }
        if (property.equals("SCHEDULEDENDTIME")) {
            return "A.ENDTIME";
        }
        if (property.equals("PACKINGDEADLINE")) {
            return "A.PACKINGDEADLINE";
        }
        if (property.equals("LOADINGDOCK")) {
            return "A.LOADINGDOCK";
        }
        if (property.equals("PUTUPREPORTPERCUSTOMER")) {
            return "A.PUTUPREPORTPERCUSTOMER";
        }
        if (property.equals("PUTUPREPORTPERROUTE")) {
            return "A.PUTUPREPORTPERROUTE";
        }
        if (property.equals("PUTUPREPORTPERDEPOT")) {
            return "A.PUTUPREPORTPERDEPOT";
        }
        if (property.equals("PUTUPREPORTROUTESTOP")) {
            return "A.PUTUPREPORTROUTESTOP";
        }
        if (property.equals("PRINTSOILTICKET")) {
            return "A.PRINTSOILTICKET";
        }
        if (property.equals("PRINTORDERFORM")) {
            return "A.PRINTORDERFORM";
        }
        if (property.equals("BUNDLETAGSFLATW")) {
            return "A.BUNDLETAGSFLATW";
        }
        if (property.equals("BUNDLETAGSGARM")) {
            return "A.BUNDLETAGSGARM";
        }
        if (property.equals("ACTIVE")) {
            return "A.ACTIVE";
        }
        if (property.equals("DELIVERYSCHEMECODE")) {
            return "D.CODE";
        }
        if (property.equals("DELIVERYSCHEMEDESCRIPTION")) {
            return "DES.DESCRIPTION";
        }
        // The lower-case names below refer to ROUTECONTROL columns, the per-date run of a route,
        // not the route definition itself.
        if (property.equals("routeListPrinted")) {
            return "ROUTECONTROL.ROUTELISTPRINTED";
        }
        if (property.equals("drivingDate")) {
            return "ROUTECONTROL.DRIVINGDATE";
        }
        if (property.equals("plant")) {
            return "ROUTECONTROL.PLANT_ID";
        }
        if (property.equals("plant")) {
            return "ROUTECONTROL.PLANT_ID";
        }
        if (property.equals("settlementstatus")) {
            return "ROUTECONTROL.SETTLEMENTSTATUS";
        }
        if (property.equals("route")) {
            return "ROUTECONTROL.ROUTE_ID";
        }
        if (property.equals("packingstatus")) {
            return "ROUTECONTROL.PACKINGSTATUS";
        }
        if (property.equals("invoicesGenerated")) {
            return "ROUTECONTROL.INVOICESGENERATED";
        }
        if (property.equals("routesettlementprinted")) {
            return "ROUTECONTROL.ROUTESETTLEMENTPRINTED";
        }
        if (property.equals("SORTBATCHDEFINITION")) {
            return "A.SORTBATCHDEFINITION_ID";
        }
        if (property.equals("COMMISSIONPAYABLEDRIVER")) {
            return "A.COMMISSIONPAYABLEDRIVER";
        }
        if (property.equals("SPAREROUTE")) {
            return "A.SPAREROUTE";
        }
        if (property.equals("TWOWEEKLYSOILTURNAROUND")) {
            return "A.TWOWEEKLYSOILTURNAROUND";
        }
        if (property.equals("AUTOSETTLE")) {
            return "A.AUTOMATICSETTLEMENT";
        }
        if (property.equals("SPLITPERPACKINGDEPT")) {
            return "A.SPLITPERPACKINGDEPT";
        }
        if (property.equals("DISTRICTCODE")) {
            return "DI.CODE";
        }
        if (property.equals("DISTRICTDESCRIPTION")) {
            return "DI.DESCRIPTION";
        }
        if (property.equals("DISTRICTPLANT_EMPLOYEENUMBER")) {
            return "E.EMPLOYEENUMBER";
        }
        if (property.equals("DISTRICTPLANT_EMPLOYEENAME")) {
            return "E.NAME";
        }
        if (property.equals("ACCOUNTMANAGERNUMBER")) {
            return "RM.EMPLOYEENUMBER";
        }
        if (property.equals("ACCOUNTMANAGERNAME")) {
            return "RM.NAME";
        }
        if (property.equals("sortBatchDefinitionNr")) {
            return "SORTBATCHDEFINITION.BATCHNUMBER";
        }
        if (property.equals("daynr")) {
            return "D.DAYNUMBER";
        }
        if (property.equals("sortbatchnr")) {
            return "SORTBATCHDEFINITION.BATCHNUMBER";
        }
        if (property.equals("PRINTTRANSPORTLABELS")) {
            return "A.PRINTTRANSPORTLABELS";
        }
        if (property.equals("COLOR")) {
            return "A.COLOR";
        }
        if (property.equals("TEXTCOLOR")) {
            return "A.TEXTCOLOR";
        }
        if (property.equals("EMPLOYEENUMBER")) {
            return "EMPLOYEE.EMPLOYEENUMBER";
        }
        if (property.equals("ROUTEMANAGER_NUMBER")) {
            return "RM.EMPLOYEENUMBER";
        }
        if (property.equals("ROUTEMANAGER_NAME")) {
            return "RM.NAME";
        }
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    /**
     * FOR UPDATE locks the ROUTE row until the surrounding transaction ends, so systemuser_id and
     * timestamp cannot change before the update runs.
     */
    private static String getLockAndGetUpdateInfo() {
        return "select systemuser_id, timestamp from ROUTE  where route_id = ?" + " for update";
    }

    /**
     * Gets all active routes of a plant, optionally filtered by driving day
     * (-1 = all days) and by customer (-1 = all customers).
     *
     * @param plantID
     * @param dayID
     * @param customerID
     * @param date reference date for the customer filter; today if null
     * @return ArrayList containing Route objects, or null on error
     */
    public ArrayList getAllActiveRoutesForTS(long plantID, long dayID, long customerID, Date date) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        // A null date means today. It is used only by the customer filter.
        if (date == null) {
            date = Date.valueOf(LocalDate.now());
        }
        try {
            con = Transaction.getConnection();
            String sqlStatement = "SELECT ROUTE.ROUTE_ID, ROUTE.ROUTENUMBER, ROUTE.DESCRIPTION, ROUTE.DEPOT_ID, DEPOT.CODE, DEPOT.DESCRIPTION, ROUTE.Driver_Id, EMPLOYEE.EMPLOYEENUMBER, EMPLOYEE.Name, ROUTE.Truck_Id, TRUCK.CODE, TRUCK.Description, ROUTE.Drivingday_Id "
                    + "FROM ROUTE "
                    + "left outer join DEPOT on ROUTE.DEPOT_ID = DEPOT.DEPOT_ID "
                    + "left outer join TRUCK on ROUTE.Truck_Id = TRUCK.Truck_Id "
                    + "left outer join EMPLOYEE on ROUTE.Driver_Id = EMPLOYEE.Employee_Id "
                    + "WHERE ROUTE.PLANT_ID = ?"
                    + " and ROUTE.ACTIVE = ? ";
            // Placeholders are appended in a fixed order: plant, active, then day, then customer
            // and dates. The binding code below must follow the same order.
            if (dayID != -1) {
                sqlStatement += " and ROUTE.Drivingday_Id = ? ";
            }
            if (customerID != -1) {
                sqlStatement += " and EXISTS (select * from ROUTESTOP RS where RS.CUSTOMER_ID = ? and RS.ROUTE_ID = ROUTE.ROUTE_ID and TRUNC(RS.Dateactive) <=? and RS.Dateinactive >? )";
            }
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, plantID);
            stmt.setString(2, "Y");
            // Parameters 1 and 2 are always plant and active flag, so optional parameters start at
            // 3. For example, with both filters set, day is 3, customer is 4, and the dates are 5
            // and 6.
            int index = 3;
            if (dayID != -1) {
                stmt.setLong(index++, dayID);
            }
            if (customerID != -1) {
                stmt.setLong(index++, customerID);
                // The same date is bound twice. The route stop must have become active on or
                // before it and become inactive after it.
                stmt.setDate(index++, date);
                stmt.setDate(index++, date);
            }
            rs = stmt.executeQuery();
            Route route;
            long id;
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                route = new Route(rs.getLong(1));
                route.setRouteNumber(rs.getInt(2));
                route.setDescription(rs.getString(3));
                id = rs.getLong(4);
                // getLong returns 0 for SQL NULL, so wasNull is what tells a missing depot from
                // depot ID 0. The same check is used for driver and truck.
                if (rs.wasNull()) {
                    route.setDepot(null);
                } else {
                    route.setDepot(new Depot(id));
                    route.getDepot().setCode(rs.getString(5));
                    route.getDepot().setDescription(rs.getString(6));
                }
                id = rs.getLong(7);
                if (rs.wasNull()) {
                    route.setDriver(null);
                } else {
                    route.setDriver(new Employee());
                    route.getDriver().setEmployeeNumber(rs.getLong(8));
                    route.getDriver().setName(rs.getString(9));
                }
                id = rs.getLong(10);
                if (rs.wasNull()) {
                    route.setTruck(null);
                } else {
                    route.setTruck(new Truck());
                    route.getTruck().setCode(rs.getString(11));
                    route.getTruck().setDescription(rs.getString(12));
                }
                // The day number is taken from the day ID itself, narrowed to a byte. For example,
                // drivingday_id 3 gives day number 3.
                route.setDrivingDay(new Day(rs.getLong(13)));
                route.getDrivingDay().setDayNumber((byte) route.getDrivingDay().getID());
                al.add(route);
            }
        } catch (Exception e) {
            // On any failure the error is handed to the server handler and null is returned.
            // Callers see null, not an empty list.
            obvatia.exceptions.ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            // Only the result set and statement are closed here. The connection comes from
            // Transaction and is left open.
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    /**
     * Stores the plant ID as a session variable.
     *
     * @param plantId
     * @throws obvatia.exceptions.ServerArchipelException
     */
    public void setPlantID(long plantId) throws ServerArchipelException {
        // The plant ID is kept in the session under the key "plantID".
        setSessionVariable("plantID", plantId);
    }

    /**
     * Returns the default business unit, with its plant, of a customer served by the route.
     * Returns null if the route has no stops or on error.
     */
    public BusinessUnit getBusinessUnitForRoute(long routeId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        BusinessUnit bu = null;
        try {
            String sqlStatement = "select distinct bu.businessunit_id, p.plant_id, p.code, p.name \n"
                    + " from route r, routestop rs, customer c, businessunit bu, plant p \n"
                    + " where r.route_id = ? \n"
                    + "       and r.route_id = rs.route_id \n"
                    + "       and rs.customer_id = c.customer_id \n"
                    + "       and c.defaultbusinessunit_id = bu.businessunit_id \n"
                    + "       and bu.plant_id = p.plant_id ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeId);
            rs = stmt.executeQuery();
            // Only the first row is used. If the route's customers have different default business
            // units, which one is returned depends on row order, since the query has no ORDER BY.
            if (rs.next()) {
                bu = new BusinessUnit(rs.getLong(1));
                bu.setPlant(new Plant(rs.getLong(2)));
                bu.getPlant().setCode(rs.getString(3));
                bu.getPlant().setName(rs.getString(4));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return bu;
    }

    /**
     * Like getBusinessUnitForRoute, but uses the invoice business unit from customeractivities and
     * also fills the unit's code and description.
     */
    public BusinessUnit getInvoiceBusinessUnitForRoute(long routeId) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        BusinessUnit bu = null;
        try {
            String sqlStatement = "select distinct ca.invoicebusinessunit_id, bu.code, bu.description, p.plant_id, p.code, p.name \n"
                    + "from route r, routestop rs, customeractivities ca, businessunit bu, plant p \n"
                    + "where r.route_id = ? \n"
                    + "      and r.route_id = rs.route_id \n"
                    + "      and rs.customer_id = ca.customer_id \n"
                    + "      and ca.invoicebusinessunit_id = bu.businessunit_id \n"
                    + "      and bu.plant_id = p.plant_id ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeId);
            rs = stmt.executeQuery();
            // As above, only the first distinct row is taken.
            if (rs.next()) {
                bu = new BusinessUnit(rs.getLong(1));
                bu.setCode(rs.getString(2));
                bu.setDescription(rs.getString(3));
                bu.setPlant(new Plant(rs.getLong(4)));
                bu.getPlant().setCode(rs.getString(5));
                bu.getPlant().setName(rs.getString(6));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return bu;
    }

    /**
     *
     * @param routeNumber
     * @param drivingdayID optional (if 0 or negative, not used)
     * @param plantID
     * @return the route found, or null
     * @throws obvatia.exceptions.ServerArchipelException
     */
    public Route getRouteByNumberDayAndPlant(int routeNumber, long drivingdayID, long plantID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Route r = null;
        try {
            // A positive drivingdayID adds two things: a day description subquery in the select
            // list and a day condition. The language parameter sits in the select list, so it
            // comes before the route number in the binding order.
            String sqlStatement = "select r.route_id, p.code, p.name "
                    + ((drivingdayID > 0) ? " , (select dd.description from day_desc dd where dd.day_id = r.drivingday_id and dd.language_id = ?) " : " ")
                    + "from route r, plant p where r.routenumber = ? "
                    + ((drivingdayID > 0) ? "      and r.drivingday_id = ? " : " ")
                    + "      and r.plant_id = ? and r.plant_id = p.plant_id ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // Bound first because the subquery's placeholder appears before "r.routenumber = ?" in
            // the SQL text.
            if (drivingdayID > 0) {
                stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
            }
            stmt.setInt(idx++, routeNumber);
            if (drivingdayID > 0) {
                stmt.setLong(idx++, drivingdayID);
            }
            // The plant ID is always the last parameter. idx ends at 2 without a day and at 4 with
            // one.
            stmt.setLong(idx++, plantID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                r = new Route(rs.getLong(1));
                // loadInfo runs first. The plant code and name from this query are then set on the
                // route's plant.
                loadInfo(r);
                r.getPlant().setCode(rs.getString(2));
                r.getPlant().setName(rs.getString(3));
                // Column 4 exists only when the description subquery was added, so it must be read
                // under the same condition.
                if (drivingdayID > 0) {
                    r.getDrivingDay().addDescription(new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(4)));
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return r;
    }

    /**
     * Finds a route driving on the given date that has a stop for the customer link. Returns null
     * if none matches or on error.
     */
    public Route getRouteByCustomerAndDeliveryDate(long customerID, Date deliveryDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Route r = null;
        try {
            String sqlStatement = "select rc.route_id\n"
                    + "  from routecontrol rc, routestop rs, stop s\n"
                    + " where rc.route_id = rs.route_id\n"
                    + "   and rs.routestop_id = s.routestop_id\n"
                    + "   and s.customer_link_id = ?\n"
                    + "   and rc.drivingdate = ?\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, customerID);
            stmt.setDate(2, deliveryDate);
            rs = stmt.executeQuery();
            // Only the first matching route is returned, even if several route controls match the
            // date.
            if (rs.next()) {
                r = new Route(rs.getLong(1));
                loadInfo(r);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return r;
    }

    /**
     * Returns the routes of a customer for a date. First the routes driving on
     * that date are retrieved; if none are found, the routes scheduled on the
     * weekday of that date are taken.
     *
     * @param date
     * @param customerID
     * @param deliveryPointID
     * @return ArrayList containing Route objects (with minimum information (ID,
     * number, description and active flag))
     */
    public ArrayList getRoutesForPendingDeliveries(Date date, long customerID, long deliveryPointID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList allRoutes = null;
        Route route = null;
        try {
            // routes that actually drive on given date
            String sqlStatement = "select r.route_id, r.routenumber, r.description, r.active \n"
                    + "    from routecontrol rc, route r, routestop rs\n"
                    + "      where rc.drivingdate = ?  \n"
                    + "       and rc.route_id = r.route_id \n"
                    + "       and rs.route_id = r.route_id and rs.customer_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, date);
            stmt.setLong(2, customerID);
            rs = stmt.executeQuery();
            allRoutes = new ArrayList();
            while (rs.next()) {
                route = new Route(rs.getLong(1));
                route.setRouteNumber(rs.getInt(2));
                route.setDescription(rs.getString(3));
                // The active flag is compared case-insensitively with "Y". Any other value,
                // including NULL, counts as inactive.
                route.setActive("Y".equalsIgnoreCase(rs.getString(4)));
                allRoutes.add(route);
            }
            // The fallback by weekday runs only when no route control exists for the date. A route
            // found on the date suppresses the weekday routes completely.
            if (allRoutes.isEmpty()) {
                // routes scheduled on the weekday of the given date
                DbUtils.close(stmt);
                // The first statement is closed before its variable is replaced, so it is not left
                // open.
                sqlStatement = "select r.route_id, r.routenumber, r.description, r.active \n"
                        + "  from routestop rs, route r\n"
                        + "    where rs.route_id = r.route_id\n"
                        + "      and r.drivingday_id = ?\n"
                        + "      and rs.customer_id = ? \n"
                        + "      and ((nvl(rs.deliverypoint_id, 0) = 0) or (rs.deliverypoint_id = ?))  ";
                stmt = con.prepareStatement(sqlStatement);
                // The weekday is converted to the application's day numbering and compared with
                // drivingday_id.
                stmt.setInt(1, ABSDateUtils.getABSDayOfWeek(date));
                stmt.setLong(2, customerID);
                stmt.setLong(3, deliveryPointID);
                rs = stmt.executeQuery();
                // The list is recreated for the fallback results. It was empty at this point
                // anyway.
                allRoutes = new ArrayList();
                while (rs.next()) {
                    route = new Route(rs.getLong(1));
                    route.setRouteNumber(rs.getInt(2));
                    route.setDescription(rs.getString(3));
                    route.setActive("Y".equalsIgnoreCase(rs.getString(4)));
                    allRoutes.add(route);
                }
            }
        } catch (Exception e) {
            // Unlike getAllActiveRoutesForTS, an error here does not return null explicitly. The
            // method returns whatever list existed when the exception occurred: null, empty, or
            // partly filled.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return allRoutes;
    }
}
