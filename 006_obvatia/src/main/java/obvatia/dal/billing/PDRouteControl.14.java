package obvatia.dal.billing;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.BulkPutUpRouteView;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.billing.DTORouteControlPackingStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Route control database access.
 */
@Repository
public class PDRouteControl extends PersistenceDelegate<RouteControl> {

    //derives the route's packing status from its packing note counters
    private DTORouteControlPackingStatus calculateRoutePackingStatusAfterUpdate(RouteControl rc, boolean checkIfScrutinyModuleInProd, int ssUpdatePackingStatus, long internalBusinessUnitID) throws ServerArchipelException {
        DTORouteControlPackingStatus dtoRouteControlPackingStatus = loadRouteControlPackingNoteStatus(rc.getID(), internalBusinessUnitID);
        int packingStatus = -1;

        // Without any of the first four counters the route is treated as status 1; the checks
        // below run in priority order and the first match decides the status.
        if (!dtoRouteControlPackingStatus.hasCounters(true, true, true, true, false)) {
            packingStatus = 1;            
        } else {
            if (dtoRouteControlPackingStatus.hasCounters(false, true, false, false, false)) {
                packingStatus = 3;
            } else {
                if (dtoRouteControlPackingStatus.hasCounters(true, false, false, false, false)) {
                    packingStatus = 2;                        
                    // Status 2 is raised to 3 when the third or fourth counter is also present.
                    if (dtoRouteControlPackingStatus.hasCounters(false, false, true, true, false)) {
                        packingStatus = 3;
                    }
                } else {
                    // With the scrutiny module the status rests only on skipped stops: 1 if any
                    // exist, else 2.
                    if (checkIfScrutinyModuleInProd) {
                        boolean skipedStops = this.hasSkipedStops(rc.getID());
                        packingStatus = skipedStops ? 1 : 2;

                    } else {
                        if (dtoRouteControlPackingStatus.hasCounters(false, false, true, true, true)) {
                            // When ssUpdatePackingStatus is 1, status 4 also needs invoice
                            // generation status 3; otherwise the status stays unset.
                            if (ssUpdatePackingStatus == 1) {
                                if (rc.getInvoicesGenStatus() == 3) {
                                    packingStatus = 4;
                                }
                            } else {
                                packingStatus = 4;
                            }
                        }
                    }
                }
            }            
        }
        
        // -1 means no rule matched, and the DTO's status after update is then left untouched.
        if(packingStatus > -1){
            dtoRouteControlPackingStatus.setPackingStatusAfterUpdate(packingStatus);
        }
          
        return dtoRouteControlPackingStatus;                
    }
    
    /**
     * Sets the packing status only on the row for this route control and internal processing
     * business unit.
     */
    public void updateRouteControlPackingStatusCodeForInternalBU(long routecontrolID, int packingstatus, long businessUnitID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
       
        String sqlStatement = "update ROUTECONTROLINTERNALBU RCBU set RCBU.PACKINGSTATUS = ? "
                + "where RCBU.ROUTECONTROL_ID = ?  and RCBU.INTERNALPROCESSINGBU_ID = ?";



        try {
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            stmt.setInt(idx++, packingstatus);
            stmt.setLong(idx++, routecontrolID);
            stmt.setLong(idx, businessUnitID);
            stmt.executeUpdate();

        } catch (Exception ex) {
            // Errors are passed to the shared handler, so the statement is closed in finally on
            // both paths.
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }
    }
    
    /**
     * True when the route control has at least one packing note and at least one stop whose
     * scrutiny status is outside the two excluded values.
     */
    public boolean hasSkipedStops(long routecontrolID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        boolean result = false;
        try {            
            String sqlStatement = "SELECT COUNT(PN.PACKINGNOTE_ID) "
                    + "FROM PACKINGNOTE PN, STOP S "
                    + "WHERE PN.ROUTECONTROL_ID = S.ROUTECONTROL_ID "
                    + "AND S.SCRUTINYSTATUS NOT IN (?, ?) AND S.ROUTECONTROL_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            // scrutiny statuses left out of the count
            stmt.setInt(1, 10);
            stmt.setInt(2, 30);
            stmt.setLong(3, routecontrolID);
            rs = stmt.executeQuery();
            // A COUNT query always returns exactly one row, so next is not checked.
            rs.next();
            result = rs.getInt(1) > 0;                
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }
    
    /**
     * Route numbers are matched inclusively on both ends, and only route controls whose current
     * driving date equals the given date are returned.
     */
    public ArrayList<RouteControl> getRouteControlsForRouteRangeAndDate(long minRouteNo, long maxRouteNo, Date ddeliveryDate) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long routecontrolID = 0;
        RouteControl routecontrol = null;
        ArrayList<RouteControl> rcList = new ArrayList<>();

        try {

            String sqlStatement = "SELECT RC.ROUTECONTROL_ID, RC.ROUTE_ID,  RC.ORIGINALDRIVINGDATE  FROM ROUTECONTROL RC, ROUTE R"
                    + " where  r.routenumber >= ? "
                    + " and r.routenumber <= ? "
                    + " and R.ROUTE_ID = RC.ROUTE_ID and  RC.DRIVINGDATE = ?  ";

            stmt = con.prepareStatement(sqlStatement);

            stmt.setLong(1, minRouteNo);
            stmt.setLong(2, maxRouteNo);
            stmt.setDate(3, ddeliveryDate);

            rs = stmt.executeQuery();
            while (rs.next()) {
                routecontrolID = rs.getLong(1);
                routecontrol = new RouteControl(routecontrolID);
                routecontrol.setRoute(new Route(rs.getLong(2)));
                routecontrol.setOriginalDrivingDate(rs.getDate(3));
                rcList.add(routecontrol);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return rcList;
    }    
    
    /**
     * Lowers the connected user count by one and marks the bulk put-up route as completed,
     * stamping the current session user and time.
     */
    public void completeRouteForOutscanBulk(long routeControlId) throws ServerArchipelException{
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;       
       
        String sqlStatement = "update routecontrol rc\n" +
                                "   set rc.noofconnectedusers = rc.noofconnectedusers - 1, "
                                + "  rc.bulkputuproutecompleted = 'Y', rc.timestamp=?, rc.systemuser_id = ? \n" +
                                " where rc.routecontrol_id = ?";
        
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setLong(3, routeControlId);

            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }                
    }
    
     /**
      * Adds or removes one connected user on every listed route control in a single statement.
      */
     public void updateAllRouteControlsForOutscanBulk(ArrayList routeList, boolean increase) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        StringBuilder routeIDs = new StringBuilder("");
        
        try {
            con = Transaction.getConnection();
            
            // Builds a comma-separated id list from each BulkPutUpRouteView; an empty list yields
            // "in ()", which the database rejects.
            for(int i = 0; i< routeList.size(); i++){
                routeIDs.append(String.valueOf(((BulkPutUpRouteView) routeList.get(i)).getRouteControlID()));
                if(i < routeList.size()-1) routeIDs.append(",");
            }
        
            String sqlStatement = "update routecontrol rc\n" +
                        (increase ? "   set rc.noofconnectedusers = rc.noofconnectedusers + 1," : "   set rc.noofconnectedusers = rc.noofconnectedusers - 1,") + "\n" +
                                "   rc.timestamp=?, rc.systemuser_id = ? \n" +
                                " where rc.routecontrol_id in ("  + routeIDs.toString() + ")";

        
            stmt = con.prepareStatement(sqlStatement);
            stmt.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(2, getSession().getSysUserProfile().getID());

            stmt.executeUpdate();

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }   
        
    }

    /**
     * Links packing notes that have no stop yet to the matching stops of this route control, first
     * for stops with a fixed delivery point, then for stops without one.
     */
    public void updateNotConnectedNotes(long routeControlId) throws ServerArchipelException {
        updateNotConnectedNotes(routeControlId, true);
        updateNotConnectedNotes(routeControlId, false);        
    }

    /**
     * Runs once per stop group: true selects stops with a delivery point, false those without, and
     * only the true case binds the extra deliverypoint parameter.
     */
    private void updateNotConnectedNotes(long routeControlId, boolean fixedDeliveryPoint) throws ServerArchipelException {
        Connection con = null;
        PreparedStatement stmt = null;
        PreparedStatement stmtUpdate = null;
        ResultSet rs = null;
        
        try {
            con = Transaction.getConnection();

            String sqlStatement = "SELECT rc.drivingdate, rc.originaldrivingdate, rc.route_id, rc.plant_id \n"
                    + "       , s.stop_id, s.stopnumber, s.customer_link_id, s.deliverypoint_id \n"
                    + "FROM stop s, routecontrol rc \n"
                    + "WHERE s.routecontrol_id = rc.routecontrol_id \n"
                    + "      AND s.Status <> ? \n"
                    + "      AND s.Status <> ? \n"
                    + "      AND rc.routecontrol_id = ? \n"
                    + (fixedDeliveryPoint   ? "      AND s.deliverypoint_id is NOT NULL " : "      AND s.deliverypoint_id is NULL ");
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            stmt.setInt(idx++, 1);
            stmt.setInt(idx++, 2);
            stmt.setLong(idx++, routeControlId);

            String sqlStatementUpdate = "UPDATE packingnote a \n"
                    + "SET a.stop_id = ?, a.stopnumber = ?, a.routecontrol_id = ?, a.systemuser_id = ?, a.timestamp = ? \n"
                    + "WHERE a.packingnote_id IN \n"
                    + "      (SELECT pn.packingnote_id FROM packingnote pn, distributionpoint dp, department d, businessunit b \n"
                    + "       WHERE pn.stop_id IS NULL \n"
                    + "             AND pn.distributionpoint_id = dp.distributionpoint_id \n"
                    + "             AND dp.department_id = d.department_id \n"
                    + "             AND pn.processbusinessunit_id = b.businessunit_id \n"
                    + "             AND pn.route_id = ? \n"
                    + "             AND (pn.deliverydate = ? OR pn.deliverydate = ?) \n"
                    + "             AND d.customer_id = ? \n"
                    + "             AND b.plant_id = ? \n"
                    + (fixedDeliveryPoint   ? "             AND pn.deliverypoint_id = ? \n" : "")
                    + "       ) ";
            stmtUpdate = con.prepareStatement(sqlStatementUpdate);
            Stop s = null;
            RouteControl rc = null;
            // One timestamp is taken before the loop so every note updated in this call gets the
            // same value.
            Timestamp sysDateTime = Timestamp.valueOf(LocalDateTime.now());
            rs = stmt.executeQuery();
            while (rs.next()) {

                idx = 1;
                // The route control columns repeat on every row, so they are read from the first
                // row only and skipped afterwards to keep the column index aligned.
                if (rc == null) {
                    rc = new RouteControl(routeControlId);
                    rc.setDrivingDate(rs.getDate(idx++));
                    rc.setOriginalDrivingDate(rs.getDate(idx++));
                    rc.setRoute(new Route(rs.getLong(idx++)));
                    rc.setPlant(new Plant(rs.getLong(idx++)));
                } else {
                    // Skips the four route control columns so the stop columns start at index 5.
                    idx++;
                    idx++;
                    idx++;
                    idx++;
                }

                s = new Stop(rs.getLong(idx++));
                s.setStopNumber(rs.getInt(idx++));
                s.setCustomer(new Customer(rs.getLong(idx++)));
                // getLong returns 0 for SQL NULL, so wasNull is checked to keep a missing delivery
                // point as null rather than an id of 0.
                long dipId = rs.getLong(idx++);
                if (rs.wasNull()) {
                    s.setDeliveryPoint(null);
                } else {
                    s.setDeliveryPoint(new DeliveryPoint(dipId));
                }

                s.setRouteControl(rc);

                // The update statement is prepared once and reused for every stop row, so
                // parameters are reset before each bind.
                stmtUpdate.clearParameters();
                
                idx = 1;
                stmtUpdate.setLong(idx++, s.getID()); //Stop_id
                stmtUpdate.setInt(idx++, s.getStopNumber());  //Stopnumber
                stmtUpdate.setLong(idx++, s.getRouteControl().getID()); //Routecontrol_id
                stmtUpdate.setLong(idx++, getSysUserID());
                stmtUpdate.setTimestamp(idx++, sysDateTime);
                stmtUpdate.setLong(idx++, s.getRouteControl().getRoute().getID()); //Route_id
                // A note matches on either the driving date or the original driving date, so both
                // are bound.
                stmtUpdate.setDate(idx++, s.getRouteControl().getDrivingDate());   //Deliverydate
                stmtUpdate.setDate(idx++, s.getRouteControl().getOriginalDrivingDate());  //Deliverydate
                stmtUpdate.setLong(idx++, s.getCustomer().getID());  //Customer_id
                stmtUpdate.setLong(idx++, s.getRouteControl().getPlant().getID()); //Plant_id
                // Only bound when the query carries the extra deliverypoint_id condition; binding
                // it otherwise would exceed the parameter count.
                if (fixedDeliveryPoint) {
                    stmtUpdate.setLong(idx++, s.getDeliveryPoint().getID());  //Delivery_point_id
                }
                stmtUpdate.executeUpdate();

            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(rs, stmt);
            DbUtils.close(stmtUpdate);
        }
    }
}
