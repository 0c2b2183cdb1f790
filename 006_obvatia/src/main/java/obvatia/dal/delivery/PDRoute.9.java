package obvatia.dal.delivery;

import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDDeliveryScheme;
import obvatia.dal.customer.PDNonBusinessDay;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSServerUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDRoute extends PersistenceDelegate<Route> {

    private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    private PDDeliveryScheme pdDeliveryScheme;
    private PDNonBusinessDay pdNonBusinessDay;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    
    /**
     * Column reads below follow the SELECT list order exactly, so a change to either must be
     * mirrored in the other. Returns null if the stop is not found or on error.
     */
    private Stop getStopInfo(long stopID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Stop stop = null;
        try {
            String sqlStatement = "SELECT A.ROUTECONTROL_ID, B.ROUTE_ID, B.ROUTENUMBER, B.DESCRIPTION," +
                    " B.PACKINGDEADLINE, A.DRIVINGDATE, C.STOPNUMBER, C.STATUS," +
                    " B.COLOR, B.TEXTCOLOR, B.DESCRIPTION" +
                    " FROM ROUTECONTROL A, ROUTE B, STOP C" +
                    " WHERE A.ROUTECONTROL_ID = C.ROUTECONTROL_ID" +
                    " AND A.ROUTE_ID = B.ROUTE_ID" +
                    " AND C.STOP_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			//Set the parameters...
			stmt.setLong(1, stopID);
			rs=stmt.executeQuery();
            if(rs.next()){
                int i=1;
                RouteControl rc = new RouteControl(rs.getLong(i++));
                rc.setRoute(new Route(rs.getLong(i++)));
                rc.getRoute().setRouteNumber(rs.getInt(i++));
                rc.getRoute().setDescription(rs.getString(i++));
                rc.getRoute().setPackingDeadLine(rs.getTime(i++));
                rc.setDrivingDate(rs.getDate(i++));

                stop = new Stop(stopID);
                stop.setStopNumber(rs.getInt(i++));
                stop.setStatus(rs.getInt(i++));
                stop.setRouteControl(rc);
                rc.getRoute().setColor(rs.getString(i++));
                rc.getRoute().setTextColor(rs.getInt(i++));
                // DESCRIPTION is selected twice, so this second read overwrites the value set
                // above with the same column.
                rc.getRoute().setDescription(rs.getString(i++));
            }

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return stop;
		}finally{
            DbUtils.close(rs, stmt);
        }
        return stop;
     }

    /**
     * Starts one week after startDate and then tries the following days.
     */
    private java.sql.Date getNextDateforRoute(long customerID, int dayNo, long routeStopID, Date startDate) throws ServerArchipelException {
        boolean dateFound = false;
        DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
        // ii is not reset per scheme, so all schemes together share at most seven day offsets
        // after startDate.
        int ii = 0;
        java.sql.Date returnDate = ABSDateUtils.getDatePlusWeeks(startDate, 1);

        try {
            //First get all possible delivery schemes
            ArrayList deliverySchemes = pdCustomerDeliveryScheme.getDeliverySchemeForCustomerAndRoute(customerID, routeStopID);

            Iterator dsIt = deliverySchemes.iterator();

            //Now Get All NonBusinessDates, we will need them to check later on
            ArrayList nonBusinessDaysForCustomer = pdNonBusinessDay.getNonBusinessDatesForCustomer(customerID, ABSDateUtils.getYearNumberOfWeek(startDate), startDate);

            //Next get The latest Date from the DaySchemes minus NonBusiness
            while(dsIt.hasNext() && !dateFound){
                DeliveryScheme ds = (DeliveryScheme) dsIt.next();
                while(!dateFound && ii<7){
                    ii++;
                    // If no scheme yields a date, the last value tried here is what gets returned
                    // instead of the one-week default.
                    returnDate = ABSDateUtils.getDatePlusDays(startDate, ii);
                    int year = ABSDateUtils.getYearNumberOfWeek(returnDate);
                    int week = ABSDateUtils.getWeekNumber(returnDate);
                    //is this a delivery date, first a deliveryweek

                    if(deliverySchemeProcedures.isWeekDeliveryWeek(year, week, ds.getFrequency(), ds.getOffsetWeek())){
                        //Now check dayScheme
                        Calendar cal = ABSCalendar.getInstance();

                        // Builds the date for weekday dayNo inside the same week-of-year, using
                        // the week-based year so year-end weeks resolve to the right week.
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.WEEK_OF_YEAR, week);
                        //WE need to find a daynumber bigger than today
                        cal.set(Calendar.DAY_OF_WEEK, dayNo);

                        //check if date is in the asked range => After Startdate
                        if(ABSDateUtils.compareSQLDates( cal.getTime(), startDate) >0){
                            returnDate = new java.sql.Date(cal.getTime().getTime());
                            //Now the current day is a deliveryweek and the day is bigger than today
                            // The last thing we need to check now is if the date is Non Business Day
                            int j = 1;
                            while(!dateFound && j<5){
                                //Check if the newDeliveryDate is a non Business Day
                                if( (nonBusinessDaysForCustomer!=null && ABSServerUtils.containsDate(nonBusinessDaysForCustomer, returnDate))){
                                    //Try again
                                    return deliverySchemeProcedures.getNextDeliveryDate(returnDate, customerID, 0L, 0, true, 0L, false);
                                }
                                //Not a non business day, so we found a date
                                dateFound = true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return returnDate;
    }

    /**
     * Stop status 2 is looked up here. The lookup falls back from the given delivery point to
     * stops without a point (-1) and then to stops at any point (-2). -1 or -2 passed in runs only
     * that one lookup.
     */
    public Stop getNextDateFromMovedOutStops(Date date, Date nextDeliveryDate, long customerID, long deliveryPointID) throws ServerArchipelException{
        Stop stop = null;
        boolean dpID = (deliveryPointID != -1 && deliveryPointID != -2);
        if(dpID){
            stop = getNextDateFromMovedStops(date, nextDeliveryDate, customerID, 2, deliveryPointID);
        }
        if(deliveryPointID == -1 || (dpID && stop==null)){
            stop = getNextDateFromMovedStops(date, nextDeliveryDate, customerID, 2, -1);
        }
        if(deliveryPointID == -2 || (dpID && stop==null)){
            stop = getNextDateFromMovedStops(date, nextDeliveryDate, customerID, 2, -2);
        }
        return stop;
    }

    public Stop getNextDateFromMovedInStops(Date date, Date nextDeliveryDate, long customerID, long deliveryPointID) throws ServerArchipelException{
        return getNextDateFromMovedInOrManualStops(date, nextDeliveryDate, customerID, deliveryPointID, 3);
    }

    /**
     * Same fallback chain as the moved-out lookup, with the stop status passed in. Moved-in uses
     * status 3.
     */
    public Stop getNextDateFromMovedInOrManualStops(Date date, Date nextDeliveryDate, long customerID, long deliveryPointID, int stopStatus) throws ServerArchipelException {
        Stop stop = null;
        boolean dpID = (deliveryPointID != -1 && deliveryPointID != -2);
        if (dpID) {
            stop = getNextDateFromMovedStops(date, nextDeliveryDate, customerID, stopStatus, deliveryPointID);
        }
        if (deliveryPointID == -1 || (dpID && stop == null)) {
            stop = getNextDateFromMovedStops(date, nextDeliveryDate, customerID, stopStatus, -1);
        }
        if (deliveryPointID == -2 || (dpID && stop == null)) {
            stop = getNextDateFromMovedStops(date, nextDeliveryDate, customerID, stopStatus, -2);
        }
        return stop;
    }

    /**
     * Finds the earliest stop for the customer by driving date. With nextDeliveryDate set, the
     * window is date..nextDeliveryDate inclusive; otherwise the driving date must equal date.
     * Returns null when DELIVERYDETERMINATION is 0, when it can't be read, when nothing matches,
     * or on any error.
     */
    public Stop getNextDateFromMovedStops(java.sql.Date date, java.sql.Date nextDeliveryDate, long customerID, int statusID, long deliveryPointID) throws ServerArchipelException {
            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            Stop s = null;
            int ssDetermination = 0;

            //Read System settings if delivery checks are allowed
		try {
            ssDetermination = systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYDETERMINATION");
		} catch(Exception ex) {
			ssDetermination = 0;
			ExceptionHandlerServer.handleWithLogOnly(ex, "DELIVERYDETERMINATIONerror Reading systemsetting");
		}

		if(ssDetermination == 0)
			return null;

        try {
            // The last column is a scalar subquery, so it is null when the route control has no
            // extra info row. It must stay a single-row subquery or the whole query fails.
            String sqlStatement = "select S.STOP_ID, S.STOPNUMBER, RC.ROUTECONTROL_ID, RC.DRIVINGDATE, RC.POCKETPCSTATUS, RC.INVOICESGENERATED, S.ROUTESTOP_ID, RC.ROUTE_ID, S.DELIVERYPOINT_ID,\n" +
                "(select RI.TRUCKLOADSTATUS from ROUTECONTROLEXTRAINFO RI where RI.ROUTECONTROL_ID = RC.ROUTECONTROL_ID)\n" +
                "from STOP S, CUSTOMER CU, ROUTECONTROL RC\n" +
                "where S.CUSTOMER_LINK_ID = CU.CUSTOMER_ID\n" +
                "and S.ROUTECONTROL_ID = RC.ROUTECONTROL_ID\n" +
                "and CU.CUSTOMER_ID = ?\n" +
                ((nextDeliveryDate != null)?"and RC.DRIVINGDATE <= ?\n"
                                            + "and RC.DRIVINGDATE >= ?\n"
                                            :"and RC.DRIVINGDATE = ?\n") +
                ((statusID != 0)?"and s.STATUS = ? and S.ROUTESTOP_ID is not null\n":"");
            // deliveryPointID > 0 filters on that point, and -1 asks for stops without a point.
            // Any other value, such as -2 or 0, adds no delivery point filter.
            if(deliveryPointID > 0){
                sqlStatement += "and S.DELIVERYPOINT_ID = ?\n";
            } else if(deliveryPointID == -1){
                sqlStatement += "and S.DELIVERYPOINT_ID is null\n";
            }
            sqlStatement += "order by RC.DRIVINGDATE";

            stmt = con.prepareStatement(sqlStatement);
            // Bind order must follow the order the optional clauses were appended above. Otherwise
            // values land on the wrong placeholders.
            int idx = 1;
            stmt.setLong(idx++, customerID);
            if(nextDeliveryDate != null)
                stmt.setDate(idx++, nextDeliveryDate);
            stmt.setDate(idx++, date);
            if(statusID != 0)
                stmt.setLong(idx++, statusID);
            if(deliveryPointID > 0){
                stmt.setLong(idx++, deliveryPointID);
            }
            rs = stmt.executeQuery();
            if (rs.next()) {
                idx = 1;
                s = new Stop(rs.getLong(idx++));
                s.setStopNumber(rs.getInt(idx++));

                s.setRouteControl(new RouteControl(rs.getLong(idx++)));
                s.getRouteControl().setDrivingDate(rs.getDate(idx++));
                s.getRouteControl().setPocketPCStatus(rs.getInt(idx++));
                s.getRouteControl().setInvoicesGenStatus(rs.getInt(idx++));

                s.setRouteStop(new RouteStop(rs.getLong(idx++)));
                s.getRouteControl().setRoute(new Route(rs.getLong(idx++)));

                // getLong returns 0 for SQL NULL, so wasNull is what tells a missing delivery
                // point from id 0.
                long dpID = rs.getLong(idx++);
                s.setDeliveryPoint(rs.wasNull() ? null : new DeliveryPoint(dpID));
                // idx is not advanced because this is the last column.
                int truckLoadStatus = rs.getInt(idx);
                // Extra info is only created when the subquery returned a value. Callers must
                // expect getRouteControlExtraInfo to be null otherwise.
                if(!rs.wasNull()){
                    s.getRouteControl().setRouteControlExtraInfo(new RouteControlExtraInfo());
                    s.getRouteControl().getRouteControlExtraInfo().setTruckLoadStatus(truckLoadStatus);
                }

                this.loadInfo(s.getRouteControl().getRoute());
            }
        } catch (Exception ex) {
            s = null;
            ExceptionHandlerServer.handle(ex);
            return s;
        }finally{
            DbUtils.close(rs, stmt);
        }
        return s;
    }


      //Returns the route number and description, followed by the stop number
    public String getRouteNumberAndDescriptioForScanDisplay(long routeID, long stopID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt1 = null, stmt2 = null;
        ResultSet rs1 = null, rs2 = null;
        String rstr = "";
        String sql1 = "select  r.routenumber, r.description \n" +
                      "   from  route r \n" +
                      "  where  r.route_id = ? \n ";
        // The column alias is n, which has no effect on reading by index.
        String sql2 = "select  st.stopnumber n" +
                      "   from  stop st \n" +
                      "  where  st.stop_id = ? \n ";
        try {
            stmt1 = con.prepareStatement(sql1);
            stmt1.setLong(1, routeID);
            rs1 = stmt1.executeQuery();
            if(rs1.next())
              rstr = rs1.getInt(1) + " " + rs1.getString(2) ;
            stmt2 = con.prepareStatement(sql2);
            stmt2.setLong(1, stopID);
            rs2 = stmt2.executeQuery();
            if(rs2.next())
              rstr = rstr +  "/// " + rs2.getInt(1) ;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if(rs1 != null) rs1.close() ;
                if(rs2 != null) rs2.close() ;
                if(stmt1 != null) stmt1.close() ;
                if(stmt2 != null) stmt2.close() ;
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return rstr;
    }

     /**
      * Returns true when DELIVERYDETERMINATION is 0 or unreadable, and also when the customer has
      * a stop on that route and date whose status is not 1, 2 or 4. Returns false when no such
      * stop exists or the query fails.
      */
     public boolean isRouteStopVisited(Date date, long customerID, long routeID) throws ServerArchipelException{
            Connection con = Transaction.getConnection();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            Stop s = null;
            int ssDetermination = 0;

            //Read System settings if delivery checks are allowed
		try {
            ssDetermination = systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYDETERMINATION");
		} catch(Exception ex) {
			ssDetermination = 0;
			ExceptionHandlerServer.handleWithLogOnly(ex, "DELIVERYDETERMINATIONerror Reading systemsetting");
		}

		if(ssDetermination == 0)
			return true; //Means we do not need to check

        try {
            String sqlStatement = "select s.stop_id, s.stopnumber, rc.routecontrol_id, rc.drivingdate, s.routestop_id, rc.route_id \n" +
                             "from stop s, customer cu, routecontrol rc \n" +
                             "where s.customer_link_id = cu.customer_id\n" +
                             "and s.routecontrol_id = rc.routecontrol_id\n" +
                             "and cu.customer_id = ?\n" +
                             "and s.status not in ( 1, 4, 2 ) \n" +
                             "and rc.drivingdate = ?\n" +
                             "and rc.route_id = ?\n" +
                             "order by rc.drivingdate ";


			stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            stmt.setDate(idx++, date);
            stmt.setLong(idx++, routeID);

			rs = stmt.executeQuery();
            if(rs.next()){
               return true; //Means the Routestop is Active or inActive and if inactive we need to insert a CompensationCredit
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
		} finally{
            DbUtils.close(rs, stmt);
        }
        return false;
     }

    /**
     * Returns the route of the given route stop with its info loaded, or null if the route stop
     * doesn't exist.
     */
    public Route getRouteByRouteStop(long routeStopID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Route r = null;
        try {
            String sqlStatement =
                "select rs.route_id\n" +
                "  from routestop rs\n" +
                " where rs.routestop_id = ?\n";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeStopID);
            rs = stmt.executeQuery();
            if(rs.next()){
                r = new Route(rs.getLong(1));
                this.loadInfo(r);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close(rs, stmt);
        }
        return r;
    }

    /**
     * plantID -1 means any plant. The driving day comes from the date's weekday. Returns the first
     * matching route id, or -1 when none matches or on error.
     */
    public long getRouteIDByDateAndPlant(int routeNumber, Date drivingDate, long plantID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Route r = null;
        try {
            int dayNr = ABSDateUtils.getABSDayOfWeek(drivingDate);
            String sqlStatement =
                "select r.route_id\n" +
                "from route r \n" +
                "where r.routenumber = ?\n" +
                ((plantID!=-1)?"and r.plant_id = ?\n":"") +
                "and r.drivingday_id = (select d.day_id from day d where d.daynumber = ? )";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setInt(idx++, routeNumber);
            if(plantID != -1)
                stmt.setLong(idx++, plantID);
            stmt.setLong(idx++, dayNr);
            rs = stmt.executeQuery();
            if(!rs.next())
                return -1;  
            return rs.getLong(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close(rs, stmt);
        }
        return -1;
    }

    /**
     * A negative toDepotID stores NULL as the depot. The plant is always written.
     */
    public void updatePlantIDAndDepotID(long routeID, long toPlantID, long toDepotID) throws ServerArchipelException{
        Connection conn = null;
        PreparedStatement stmt = null;

        try {
            conn = Transaction.getConnection();
            String sqlStatement = "UPDATE ROUTE SET PLANT_ID = ?, DEPOT_ID = ? WHERE ROUTE_ID = ?";
            stmt = conn.prepareStatement(sqlStatement);
            stmt.setLong(1, toPlantID);
            if(toDepotID>-1){
                stmt.setLong(2, toDepotID);
            }else{
                stmt.setNull(2, Types.NUMERIC);
            }
            stmt.setLong(3, routeID);
            stmt.executeUpdate();
            }  catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }finally {
                DbUtils.close(stmt);
            }
    }

    /**
     * Finds the latest driving date before this route control's own date for the same route and
     * plant. ROWNUM < 2 keeps only the first row of the descending inner ordering, which is the
     * latest date. Returns null if there is none.
     */
    public Date getPreviousDrivingDateOfCurrentRouteID(long routeControlID) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Date previousDrivingDate = null;
        try {
            String sqlStatement =
                "select DRIVINGDATE\r\n" +
                "  from (select RC2.DRIVINGDATE\r\n" +
                "          from ROUTECONTROL RC, ROUTECONTROL RC2\r\n" +
                "         where RC2.ROUTE_ID = RC.ROUTE_ID\r\n" +
                "           and RC2.PLANT_ID = RC.PLANT_ID\r\n" +
                "           and RC.ROUTECONTROL_ID = ?\r\n" +
                "           and RC2.ROUTECONTROL_ID <> RC.ROUTECONTROL_ID\r\n" +
                "           and RC2.DRIVINGDATE < RC.DRIVINGDATE\r\n" +
                "         order by RC2.DRIVINGDATE desc)\r\n" +
                " where ROWNUM < 2";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, routeControlID);
            rs = stmt.executeQuery();
            if(rs.next()){
                previousDrivingDate = rs.getDate(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close(rs, stmt);
        }
        return previousDrivingDate;
    }

    /**
     * A route is kept only if its scheme matches every scheme in dSchemes, and it is dropped at
     * the first mismatch. An empty dSchemes keeps all routes. Returns null when the route lookup
     * returns null.
     */
    public ArrayList getAllRoutesForSchemes(SelectionCriteria sc, ArrayList<DeliveryScheme> dSchemes) throws ServerArchipelException {
        ArrayList<Route> routes = getAllRoutesFromRouteControls(sc, false);
        if(routes == null)
            return null;
        Iterator it = routes.iterator();

        while (it.hasNext()) {
            Route r = (Route) it.next();
            DeliveryScheme ds = r.getDeliveryScheme();
            Iterator it2 = dSchemes.iterator();
                    while(it2.hasNext()){
                        DeliveryScheme ds2 = (DeliveryScheme)it2.next();
                        if(!pdDeliveryScheme.matchDeliveryScheme(ds, ds2)){
                            // Removing through the iterator avoids ConcurrentModificationException
                            // while walking routes.
                            it.remove();
                            break;
                        }
                    }
                }
            return routes;
        }


   /**
    * Returns every route code row. The list is empty, not null, when there are none or on error.
    */
   public List<DTOCode> getRouteCodeMasterList() throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<DTOCode> al = new ArrayList<DTOCode>();
       
        try {
            String sqlStatement =
                "select R.ROUTENUMBER,        R.ROUTECODE   " +
                "from ROUTECODEMASTER R ";            
            
            stmt = con.prepareStatement(sqlStatement);
            rs  = stmt.executeQuery();
            while(rs.next()){
            	DTOCode dto = new DTOCode(rs.getLong(1), rs.getString(2)); 
            	al.add(dto);
            	}
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally{
            DbUtils.close(rs, stmt);
        }
        return al;        
   }
   
   
   /**
    * The second value is the DRIVINGDAY_ID key, not a day number. Returns null when the route
    * control is not found or on error.
    */
   public DTONumber getRouteNumberAndDay(long routeControlID) throws ServerArchipelException{
       Connection con = Transaction.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;
       DTONumber result = null;
       
       try {
           String sqlStatement =
               "select R.ROUTENUMBER,        R.DRIVINGDAY_ID   " +
               "from ROUTE R \t " +
               "join ROUTECONTROL RC on RC.ROUTE_ID = R.ROUTE_ID " + 
               " where RC.ROUTECONTROL_ID = ? ";            
           
           stmt = con.prepareStatement(sqlStatement);
           stmt.setLong(1, routeControlID);
           rs  = stmt.executeQuery();
           if(rs.next()){
           	return new DTONumber(rs.getInt(1), rs.getInt(2)) ;
            	}
       } catch (Exception e) {
           ExceptionHandlerServer.handle(e);
       }finally{
           DbUtils.close(rs, stmt);
       }
       return result;        
  }   
}
