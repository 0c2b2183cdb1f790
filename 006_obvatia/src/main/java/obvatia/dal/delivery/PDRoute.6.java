package obvatia.dal.delivery;
import obvatia.bl.Main;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.SortBatchDefinition;
import obvatia.bl.delivery.Truck;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dtos.delivery.DateRouteAndRouteStopDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public class PDRoute extends PersistenceDelegate<Route> {
   
    private PDCustomer pdCustomer;
    private PDRouteStop pdRouteStop;
    private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    private PDDeliverySchemesPerStop pdDeliverySchemePerStop;

    //deliveryPointID >= 0: stops of that delivery point or without one
    //deliveryPointID -2: only stops without a delivery point; other negative values ignore delivery points
    public RouteStop getRouteStopForCustomerAndDeliveryScheme(long plantID, long customerID, long deliverySchemeID, long dayID,
        long deliveryPointID, long routeID, Date routeStopActiveDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select r.route_id, r.plant_id, r.drivingday_id, r.routenumber, r.description, "
                                + "r.depot_id, r.systemuser_id, r.codeonlabel, r.timestamp, r.driver_id, e.employeenumber, "//11
                                + "r.truck_id, t.code, r.starttime, r.endtime, r.packingday_id, " //16
                                + "r.packingdeadline, r.loadingdock, rs.routestop_id, "//19
                                + "(select min(S.STOP_ID) "//20
                                + "     from STOP S, ROUTECONTROL RC "
                                + "    where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
                                + "      and S.ROUTESTOP_ID = RS.ROUTESTOP_ID "
                                + "      and RC.ROUTE_ID = R.ROUTE_ID "
                                + "      and RC.DRIVINGDATE = TRUNC(?) "
                                + "      and S.STATUS = "
                                + "             (select min(S.STATUS) "
                                + "               from STOP S, ROUTECONTROL RC "
                                + "              where S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID "
                                + "                and S.ROUTESTOP_ID = RS.ROUTESTOP_ID "
                                + "                and RC.ROUTE_ID = R.ROUTE_ID "
                                + "                and RC.DRIVINGDATE = TRUNC(?))) stop_id, "
                                + "rs.stopnumber, rs.dateactive, rs.dateinactive, "//23
                                + "r.sortbatchdefinition_id, "//24
                                + "rs.specificsortbatchdefinition_id, "//25
                                + "rs.chargedeliveryfee, r.active, "//27
                                + "rs.routelistinstructions, "//28
                                + "rs.deliverypoint_id, "//29
                                + "rs.contactperson_id, "//30
                                + "rs.soiltickets "//31
                                + "from route r, routestop rs, employee e, truck t "
                                + "where r.route_id = rs.route_id "
                                + "and e.employee_id(+) = r.driver_id "
                                + "and t.truck_id(+) = r.truck_id "
                                + "and r.plant_id = ? "
                                + "and r.drivingday_id = ? and "
                                //optional - must be check before the preparation of the statement 
                                //before setting of the parameters
                                + ((routeID > 0) ? "r.route_id = ? and " : "") 
                                + " exists (select d.routestop_id from deliveryschemesperstop d where d.customer_id = ? "
                                + "and d.deliveryscheme_id = ? "
                                + "and d.day_id = ? "
                                + "and d.routestop_id = rs.routestop_id) ";
            if (deliveryPointID >= 0) {
                sqlStatement += " and (rs.deliverypoint_id = ? or nvl(rs.deliverypoint_id, 0) = 0) ";
            } else if (deliveryPointID == -2) {
                sqlStatement += " and nvl(rs.deliverypoint_id, 0) = 0 ";
            }
            //restrict to route stops active on the given date
            if(routeStopActiveDate != null) {
                sqlStatement += " and rs.Dateactive <=? and rs.Dateinactive >?";
            }
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            // The first two placeholders belong to the stop_id subquery in the select list, so
            // they are bound before the WHERE parameters. They are set even when
            // routeStopActiveDate is null, in which case TRUNC(null) matches no driving date and
            // stop_id reads as null.
            stmt.setDate(idx++, routeStopActiveDate);
            stmt.setDate(idx++, routeStopActiveDate);
            // The bind order must follow the order in which the fragments were appended: plant,
            // driving day, optional route, the three EXISTS values, optional delivery point, then
            // the two active dates. Any new optional filter needs a matching conditional setter at
            // the same position.
            stmt.setLong(idx++, plantID);
            stmt.setLong(idx++, dayID);
            if(routeID > 0){
                stmt.setLong(idx++, routeID);
            }
            stmt.setLong(idx++, customerID);
            stmt.setLong(idx++, deliverySchemeID);
            // dayID is bound twice, once for r.drivingday_id and once for d.day_id in the EXISTS,
            // so the scheme day and the route's driving day are always the same day.
            stmt.setLong(idx++, dayID);
            // Only the deliveryPointID >= 0 branch has a placeholder. The -2 branch appends a
            // literal condition and binds nothing.
            if (deliveryPointID >= 0) {
                stmt.setLong(idx++, deliveryPointID);
            }            
            if(routeStopActiveDate != null) {
                stmt.setDate(idx++, routeStopActiveDate);
                stmt.setDate(idx++, routeStopActiveDate);
            }
            rs = stmt.executeQuery();
            //only the first matching row is used
            if (!rs.next()) {
                 return null;
            }
            idx = 1;
            Route route = new Route(rs.getLong(idx++));
            route.setPlant(new Plant(rs.getLong(idx++)));
            route.setDrivingDay(new Day(rs.getLong(idx++)));
            route.setRouteNumber(rs.getInt(idx++));
            route.setDescription(rs.getString(idx++));
            route.setDepot(new Depot(rs.getLong(idx++)));
            route.setSystemUserID(rs.getLong(idx++));
            route.setCodeOnLabel(rs.getString(idx++));
            route.setTimestamp(rs.getTimestamp(idx++));
            // Driver and employee number come from an outer join. When driver_id is null, the
            // employee number column is skipped with idx++ so the later indexes stay aligned with
            // the select list.
            long id = rs.getLong(idx++);
            if (!rs.wasNull()){
                route.setDriver(new Employee(id));
                route.getDriver().setEmployeeNumber(rs.getLong(idx++));
            }else{
                idx++;
            }
            // The truck is handled the same way as the driver: its code column is skipped when
            // truck_id is null.
            id = rs.getLong(idx++);
            if (!rs.wasNull()){
                route.setTruck(new Truck(id));
                route.getTruck().setCode(rs.getString(idx++));
            }else{
                idx++;
            }
            route.setStartTime(rs.getTime(idx++));
            route.setEndTime(rs.getTime(idx++));
            long packingDayID = rs.getLong(idx++);
            // getLong returns 0 for a null packingday_id, so zero or a negative value leaves the
            // packing day unset.
            if (packingDayID > 0) {
                route.setPackingDay(new Day(packingDayID));
            }
            route.setPackingDeadLine(rs.getTime(idx++));
            route.setLoadingDock(rs.getString(idx++));
            RouteStop routeStop = new RouteStop(rs.getLong(idx++));
            // stop_id is the lowest STOP_ID among stops that have the lowest status for this route
            // stop on that driving date. It is 0 when none exist, because getLong maps null to 0.
            routeStop.setStopID(rs.getLong(idx++));
            routeStop.setStopNumber(rs.getInt(idx++));
            routeStop.setActiveDate(rs.getDate(idx++));
            routeStop.setInactiveDate(rs.getDate(idx++));
            long idSortBatchDefinition = rs.getInt(idx++);
            if (!rs.wasNull()) {
                route.setSortBatchDefinition(new SortBatchDefinition(idSortBatchDefinition));
            }
            long idSpecificSortBatchDefinition = rs.getInt(idx++);
            if (!rs.wasNull()) {
                routeStop.setSpecificSortBatchDefinition(new SortBatchDefinition(idSpecificSortBatchDefinition));
            }
            routeStop.setDeliveryFee(rs.getInt(idx++));
            // The route counts as active only for 'Y', compared case-insensitively. Null or any
            // other value means inactive.
            route.setActive("Y".equalsIgnoreCase(rs.getString(idx++)));
            routeStop.setRoutListInstructions(getStrFromReader(rs.getCharacterStream(idx++)));
            id = rs.getLong(idx++);
            if (!rs.wasNull()) {
                routeStop.setDeliveryPoint(new DeliveryPoint(id));
            }
            id = rs.getLong(idx++);
            if (!rs.wasNull()) {
                routeStop.setContactPerson(new ContactPerson(id));
            }
            routeStop.setSoilTickets(rs.getInt(idx++));
            routeStop.setRoute(route);
            return routeStop;
        } catch (Exception e) {
            // Failures go to the exception handler and the caller receives null, the same result
            // as no match, so callers cannot tell the two apart.
            ExceptionHandlerServer.handle(e);
            return null;
        }finally{
            DbUtils.close(rs, stmt);
        }
    }

    public Route getLastInRouteOfCustomer(long customerID, Date date, int typeOfMerchandise) throws ServerArchipelException {
        // deliveryPointID -1 ignores delivery points in the first lookup. getRoute() is null
        // whenever no stop was found.
        DateRouteAndRouteStopDTO dateRouteAndRouteStopDTO = getLastInRouteAndRouteStopAndDateOfCustomer(customerID, date, typeOfMerchandise, -1);
        return dateRouteAndRouteStopDTO.getRoute();
    }

    public DateRouteAndRouteStopDTO getLastInRouteAndRouteStopAndDateOfCustomer(long customerID, Date date, int typeOfMerchandise
                                                                           ,long deliveryPointID) throws ServerArchipelException {
        return getLastInRouteAndRouteStopAndDateOfCustomer(customerID, date, typeOfMerchandise, deliveryPointID, false, -1);
    }
    public DateRouteAndRouteStopDTO getLastInRouteAndRouteStopAndDateOfCustomer(long customerID, Date date, int typeOfMerchandise
                                                                           ,long deliveryPointID, boolean activeRouteStops, long specificPlantID) throws ServerArchipelException {
        // activeRouteStops is not passed on. The lookup always runs with onlySpecifiPlant false
        // and no specific delivery scheme.
        return getLastInRouteAndRouteStopAndDateOfCustomer(customerID, date, typeOfMerchandise, deliveryPointID, specificPlantID, false, -1 );
    }

    public DateRouteAndRouteStopDTO getLastInRouteAndRouteStopAndDateOfCustomer(long customerID, Date date, int typeOfMerchandise
                                                                           ,long deliveryPointID, long specificPlantID, boolean onlySpecifiPlant, long specificDeliverySchemeId) throws ServerArchipelException {
        DateRouteAndRouteStopDTO dateRouteAndRouteStopDTO = new DateRouteAndRouteStopDTO();
        long plantID = -1;
        // Without a current business unit plant, plantID stays -1, and specificPlantID is then
        // ignored as well.
        if(getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null) {
            plantID = specificPlantID <= 0 ? getSession().getCurrentBusinessUnit().getPlant().getID() : specificPlantID;
        }else {
            plantID = -1;
        }

        // This is a cheap pre-check. Without any route stops, the backwards day-by-day search is
        // skipped and the DTO carries only the input date.
        boolean hasStops = pdRouteStop.getNoOfRouteStopsForCustomer(customerID, deliveryPointID, plantID) != 0;
        if(!hasStops) {
            dateRouteAndRouteStopDTO.setDate(date);
            return  dateRouteAndRouteStopDTO;
        }
        List<DeliveryScheme> deliverySchemes = pdCustomerDeliveryScheme.loadAll(customerID, false);
        if(deliverySchemes == null || deliverySchemes.isEmpty()){
          dateRouteAndRouteStopDTO.setDate(date);
          return dateRouteAndRouteStopDTO;
        }
        if(specificDeliverySchemeId > 0) {
            deliverySchemes = deliverySchemes.stream().filter(itds -> itds.getID() == specificDeliverySchemeId).collect(Collectors.toList());
            if(deliverySchemes.isEmpty()){
                dateRouteAndRouteStopDTO.setDate(date);
                return dateRouteAndRouteStopDTO;
            }
        }
        ArrayList<DeliveryDay> deliveryDays = pdCustomer.getAllDeliveryDays(customerID, typeOfMerchandise);
        if(deliveryDays == null || deliveryDays.isEmpty()) {
          dateRouteAndRouteStopDTO.setDate(date);
          return dateRouteAndRouteStopDTO;  
        }
        Customer cust = pdCustomer.getCustomerInfoForActive(customerID);  
        int startYear = ABSDateUtils.getYearNumber(date);
        int currentYear = -1;
        int currentWeek = -1;
        List<DeliveryScheme> currentDelSchemes = new ArrayList<>();
        Date startDate = date;
        DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
        while(true) {
            // The search walks back at most until the calendar year drops below startYear - 2. For
            // example, starting in 2024 it stops when it reaches a date in 2021, so it covers two
            // to three years depending on the start date.
            if(ABSDateUtils.getYearNumber(date) < startYear - 2) {
                //nothing found going back more than two years
                //route and routestop stay null
                dateRouteAndRouteStopDTO.setDate(cust.getDateActive().after(startDate) ? cust.getDateActive() : startDate);
                return dateRouteAndRouteStopDTO;
            }
            //get day of week
            int dayOfWeek = ABSDateUtils.getABSDayOfWeek(date);
            //does dayOfWeek belongs to deliverydays
            if(Day.containsDay(deliveryDays, dayOfWeek)){
                int year = ABSDateUtils.getYearNumberOfWeek(date);
                int week = ABSDateUtils.getWeekNumber(date);
                // Delivery schemes are filtered once per ISO week, using the week-based year, and
                // reused for the other delivery days of that week.
                if(year != currentYear || week != currentWeek) {
                    currentYear = year;
                    currentWeek = week;
                    //keep the delivery schemes that deliver in this week
                    DeliveryScheme ds2 = null;
                    currentDelSchemes.clear();
                    for(DeliveryScheme ds: deliverySchemes){
                        // The list holds fresh DeliveryScheme objects built from the ID only, and
                        // contains() depends on DeliveryScheme equality. Later lookups use only
                        // getID().
                        ds2 = new DeliveryScheme(ds.getID());
                        if(currentDelSchemes.contains(ds2)) {
                            continue;
                        }
                        if(deliverySchemeProcedures.isWeekDeliveryWeek(year, week, ds.getFrequency(), ds.getOffsetWeek())){
                            currentDelSchemes.add(ds2);

                        }
                    }
                }
                // No scheme delivers in this week, so the search jumps to the day before the first
                // day of the week instead of stepping back one day at a time through it.
                if(currentDelSchemes.isEmpty()){
                    date = ABSDateUtils.getDateFirstDayOfWeek(date);
                    date = ABSDateUtils.getDatePlusDays(date, -1);
                    continue;
                }
                for(DeliveryScheme ds: currentDelSchemes){
                    // The first lookup uses the requested delivery point, or ignores points when
                    // it is negative. The fallback with -2 accepts only stops without a delivery
                    // point.
                    List<RouteStop> rStops = pdDeliverySchemePerStop.getRouteStopsForCustomer(customerID, ds.getID(), dayOfWeek, deliveryPointID, date);
                    //nothing found for the delivery point
                    if(rStops == null || rStops.isEmpty()){
                        //for deliveries without a deliveryPoint
                        rStops = pdDeliverySchemePerStop.getRouteStopsForCustomer(customerID, ds.getID(), dayOfWeek, -2, date);
                    }
                    if(rStops == null || rStops.isEmpty()) {
                        continue;
                    }
                    RouteStop rs = null;
                    if(onlySpecifiPlant) {
                        // With onlySpecifiPlant set, the first stop whose route belongs to plantID
                        // is used. If none matches, rs ends up as the last stop, and the check
                        // below skips this scheme.
                        for(int j = 0; j<rStops.size(); j++) {
                            rs = rStops.get(j);
                            if (rs.getRoute().getPlant() != null && rs.getRoute().getPlant().getID() == plantID){
                                break;
                            }
                        }
                        if (rs.getRoute().getPlant() == null || rs.getRoute().getPlant().getID() != plantID){
                            continue;
                        }
                    }else {
                        rs = rStops.get(0);
                    }
                    // If the customer only becomes active after the matched date, the route and
                    // stop are dropped and the customer's active date is returned instead.
                    dateRouteAndRouteStopDTO.setRoute(cust.getDateActive().after(date) ? null : rs.getRoute());
                    dateRouteAndRouteStopDTO.setDate (cust.getDateActive().after(date) ? cust.getDateActive() : date);
                    dateRouteAndRouteStopDTO.setRouteStop(cust.getDateActive().after(date) ? null : rs);
                    return dateRouteAndRouteStopDTO;
                }
            }
            //reduce the date by 1
            date = ABSDateUtils.getDatePlusDays(date, -1);
        }
    }
    
     public ArrayList getAllDistinctRouteNumbersForCombo(long plantID) throws ServerArchipelException {
        // The defaults are plant-restricted, active routes only, and no ID set.
        return getAllDistinctRouteNumbersForCombo(plantID, "Y", false);
     }
     
    //activeRoute null or empty returns routes regardless of their active flag
     public ArrayList getAllDistinctRouteNumbersForCombo(long plantID, String activeRoute, boolean addFakeID) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        String sqlStatement = "SELECT DISTINCT ROUTE.ROUTENUMBER FROM ROUTE";
        try {
            con = Transaction.getConnection();
            stmt = null;
            rs = null;
           // The WHERE keyword goes with whichever filter is added first. The active filter uses
           // "and" only when the plant filter already started the clause.
           if(plantID > 0){
               sqlStatement += " WHERE ROUTE.PLANT_ID = ? ";
           }
           if(activeRoute != null && !"".equals(activeRoute)){
               if(plantID > 0 ){
                   sqlStatement += " and ROUTE.ACTIVE = ? ";
               }else{
                   sqlStatement += " WHERE ROUTE.ACTIVE = ? ";
               }
           }
           sqlStatement += " order by ROUTE.ROUTENUMBER";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
           if(plantID > 0){
               stmt.setLong(index++, plantID);
           }
           if(activeRoute != null && !"".equals(activeRoute)){
               // The active flag is always the last parameter, so the index is not advanced after
               // it.
               stmt.setString(index, activeRoute);
           }
            rs = stmt.executeQuery();
            // The fetch size is only an initial capacity hint for the list, not a row count.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                Route route = new Route();
                if(addFakeID){
                  // With addFakeID, the route number is also stored as the ID, so each entry in
                  // the combo gets a distinct ID. DISTINCT guarantees the numbers do not repeat.
                  route.setID(rs.getLong(1));
                }
                route.setRouteNumber(rs.getInt(1));
                al.add(route);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        // Returns null if the query fails before the list is created.
        return al;
    }
}
