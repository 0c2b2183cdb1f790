package obvatia.dal.garment;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrder
    extends PersistenceDelegate<WorkOrder>
{
    public ArrayList getWorkOrdersForAvailability()
        throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        ArrayList al = new ArrayList();
        try {

            long statusIDCancel = appServerCache.getStatusID("WO", "40", getSession().getLocale());
            long statusIDCompleted = appServerCache.getStatusID("WO", "30", getSession().getLocale());
            long statusIDWaitingForApproval = appServerCache.getStatusID("WO", "05", getSession().getLocale());

            // unavailable work orders of the current business unit that are not cancelled, completed or waiting for approval
            String sqlStatement = "select A.WORKORDER_ID,\n" +
                                   "A.WORKORDERNUMBER,\n" +
                                   "A.STATUS_ID,\n" +
                                   "A.BUSINESSUNIT_ID,\n" +
                                   "A.NEEDEDDATE,\n" +
                                   "A.CUSTOMEROWNED,\n" +
                                   "A.BILLTOCUSTOMERRELATED,\n" +
                                   "A.DELIVERFROM,\n" +
                                   "A.ALLOWPHASEDELIVERY,\n" +
                                   "A.CUSTOMER_LINK_ID,\n" +
                                   "A.AVAILABILITY,\n" +
                                   "A.PROCESSINGSTOCKROOM_ID,\n" +
                                   "A.ORIGIN\n" +
                                   "from WORKORDER A join STOCKROOM SR on SR.STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID and SR.MANAGEDBYBU_ID = ? \n" +
                                   "where A.AVAILABILITY = 0\n" +
                                   "and A.DELIVERFROM = 2\n" +
                                   "and A.STATUS_ID not in (" + statusIDCancel + ", " + statusIDCompleted + ", " + statusIDWaitingForApproval + ")\n" +
                                   "and exists\n" +
                                   "\t(select 1 from WORKORDERLINE C, PRODUCT P where C.WORKORDER_ID = A.WORKORDER_ID and C.PRODUCT_LINK_ID = P.PRODUCT_ID and P.RECORDPASSIVESTOCK = 'Y')\n" +
                                   "and A.ORIGIN <> 11\n" +
                                   "order by A.ALLOWPHASEDELIVERY, A.NEEDEDDATE, A.WORKORDERNUMBER";

            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i, getSession().getCurrentBusinessUnit().getID());
            rs = stmt.executeQuery();
            while (rs.next()) {
                i = 1;
                WorkOrder wo = new WorkOrder(rs.getLong(i++));
                wo.setWorkOrderNumber(rs.getLong(i++));
                wo.setStatus(new Status(rs.getLong(i++)));
                wo.setBusinessUnit(new BusinessUnit(rs.getLong(i++)));
                wo.setNeededDate(rs.getDate(i++));
                wo.setCustomerOwned("Y".equals(rs.getString(i++)));
                wo.setBillToCustomerRelated("Y".equals(rs.getString(i++)));
                wo.setDeliverFrom(rs.getInt(i++));
                wo.setAllowPhasedDelivery("Y".equals(rs.getString(i++)));
                long custId = rs.getLong(i++);
                if (!rs.wasNull()) wo.setCustomer(new Customer(custId));
                wo.setAvailability(rs.getInt(i++));
                long procStockroomId = rs.getLong(i++);
                if (!rs.wasNull()) wo.setProcessingStockRoom(new StockRoom(procStockroomId));
                wo.setOrigin(rs.getInt(i));
                al.add(wo);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    public boolean updateWOExpectedCompleteDate(long woID, boolean updateOnlyIfChanged)
        throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = " select max(wol.expecteddate) from workorderline  wol"
                                    + " where wol.expecteddate <> ?"
                                    + " and wol.workorder_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, ABSDateUtils.getABSMaxDate());
            stmt.setLong(2, woID);
            rs = stmt.executeQuery();
            if (!rs.next()) return false;
            Date date = rs.getDate(1);
            if (date == null) return false;

            sqlStatement = " update workorder \n"
                + "    set expectedcompletedate = ? "
                + ",         systemuser_id        = ?, "
                + "         timestamp            = ? "
                + "   where workorder_id = ? "
                + (updateOnlyIfChanged?" and expectedcompletedate <> ? ":"");
            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, date);
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(4, woID);
            if (updateOnlyIfChanged) stmt.setDate(5, date);
            int rowsUpdated = stmt.executeUpdate();
            if (!updateOnlyIfChanged || rowsUpdated != 1) return false;

            return true;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public boolean updateWOInternalShippingDate(long woID, boolean updateOnlyIfChanged)
        throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = " select max(wol.internalshippingdate) from workorderline  wol"
                                    + " where wol.internalshippingdate <> ?"
                                    + " and wol.workorder_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, ABSDateUtils.getABSMaxDate());
            stmt.setLong(2, woID);
            rs = stmt.executeQuery();
            if (!rs.next()) return false;
            Date date = rs.getDate(1);
            if (date == null) return false;

            sqlStatement = " update workorder \n"
                + "    set internalshippingdate = ? "
                + ",         systemuser_id        = ?, "
                + "         timestamp            = ? "
                + "   where workorder_id = ? "
                + (updateOnlyIfChanged?" and internalshippingdate <> ? ":"");
            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);
            stmt.setDate(1, date);
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(4, woID);
            if (updateOnlyIfChanged) stmt.setDate(5, date);
            int rowsUpdated = stmt.executeUpdate();
            if (!updateOnlyIfChanged || rowsUpdated != 1) return false;

            return true;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the IDs of the mounting work orders (origin 10) of the given
     * route control and stop whose customer is the stop's customer.
     */
    public ArrayList getMountingOrdersToMove(long routeControlID, long stopID)
        throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        ArrayList al = new ArrayList();
        try {
            String sqlStatement = "SELECT WO.WORKORDER_ID FROM WORKORDER WO, STOP S\n" +
                                    "WHERE WO.ORIGIN = ? AND WO.ROUTECONTROL_ID = ? AND WO.STOP_ID = ? AND S.STOP_ID = WO.STOP_ID AND WO.CUSTOMER_LINK_ID = S.CUSTOMER_LINK_ID ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setInt(1, 10);
            stmt.setLong(2, routeControlID);
            stmt.setLong(3, stopID);
            rs = stmt.executeQuery();
            while (rs.next()) al.add(rs.getLong(1));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    public List<DTONumber> updateMountingAndSalesOrdersToMove(long oldRSCID, long oldStopID, RouteControl newRC, long newStopID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        List<DTONumber> woList = new ArrayList();
        try {
            String sqlStatement = "select WO.WORKORDER_ID, WO.ORIGIN\n" +
                                  "from WORKORDER WO, STOP S\n" +
                                  "where WO.ORIGIN in ( 10, 6)\n" +
                                  "and WO.ROUTECONTROL_ID = ?\n" +
                                  "and WO.STOP_ID = ?\n" +
                                  "and S.STOP_ID = WO.STOP_ID\n" +
                                  "and WO.CUSTOMER_LINK_ID = S.CUSTOMER_LINK_ID\n";

            int idx = 1;
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(idx++, oldRSCID);
            stmt.setLong(idx, oldStopID);
            rs = stmt.executeQuery();
            while (rs.next()){
                idx = 1;
                woList.add(new DTONumber(rs.getLong(idx++), rs.getInt(idx)));
            }

            sqlStatement = "update WORKORDER WO set\n" +
                           "WO.ROUTECONTROL_ID = ? ,\n" +
                           "WO.ROUTE_ID = ? ,\n" +
                           "WO.STOP_ID = ? ,\n" +
                           "WO.STOPNUMBER = ? ,\n" +
                           "WO.NEEDEDDATE = ?\n" +
                           "where WO.ORIGIN in ( 10, 6, 11)\n" +
                           "and WO.ROUTECONTROL_ID = ?\n" +
                           "and WO.STOP_ID = ?\n" +
                           "and WO.STOP_ID in (select S.STOP_ID from STOP S where WO.CUSTOMER_LINK_ID = S.CUSTOMER_LINK_ID)";
            DbUtils.close(stmt);
            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i++, newRC.getID());
            stmt.setLong(i++, newRC.getRoute().getID());
            stmt.setLong(i++, newStopID);
            stmt.setInt(i++, 0);
            stmt.setDate(i++, newRC.getDrivingDate());
            stmt.setLong(i++, oldRSCID);
            stmt.setLong(i++, oldStopID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return woList;
    }

    public Map<Long, List<DTONumber>> getMountingAndSalesOrdersPerStop(List<Stop> stopList) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        Map<Long, List<DTONumber>> workOrdersPerStop = new HashMap();
        try {
            String sqlStatement = "select WO.STOP_ID, WO.WORKORDER_ID, WO.ORIGIN\n" +
                                  "from WORKORDER WO\n" +
                                  "join STOP S on S.STOP_ID = WO.STOP_ID\n" +
                                  "where WO.ROUTECONTROL_ID = ?\n" +
                                  "and WO.ORIGIN in (10, 6)\n" +
                                  "and " + prepareConditionsForSqlInSplitted("WO.STOP_ID", stopList.size()) +
                                  "\nand WO.CUSTOMER_LINK_ID = S.CUSTOMER_LINK_ID";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, stopList.get(0).getRouteControl().getID());
            for (Stop stop : stopList) {
                stmt.setLong(idx++, stop.getID());
            }
            rs = stmt.executeQuery();
            while (rs.next()){
                idx = 1;
                Long stopID = rs.getLong(idx++);
                List<DTONumber> woList = workOrdersPerStop.get(stopID);
                if (woList == null) {
                    woList = new ArrayList();
                    workOrdersPerStop.put(stopID, woList);
                }
                woList.add(new DTONumber(rs.getLong(idx++), rs.getInt(idx)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return workOrdersPerStop;
    }

    public void updateMountingAndSalesOrdersForMovedStop(long oldRSCID, long oldStopID, RouteControl newRC, long newStopID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "update WORKORDER WO set WO.ROUTECONTROL_ID = ?, WO.ROUTE_ID = ?, WO.STOP_ID = ?, WO.STOPNUMBER = ?, WO.NEEDEDDATE = ?\n" +
                                  "where WO.ORIGIN in (10, 6, 11)\n" +
                                  "and WO.ROUTECONTROL_ID = ?\n" +
                                  "and WO.STOP_ID = ?\n" +
                                  "and WO.STOP_ID in (select S.STOP_ID from STOP S where S.CUSTOMER_LINK_ID = WO.CUSTOMER_LINK_ID)";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, newRC.getID());
            stmt.setLong(idx++, newRC.getRoute().getID());
            stmt.setLong(idx++, newStopID);
            stmt.setInt(idx++, 0);
            stmt.setDate(idx++, newRC.getDrivingDate());
            stmt.setLong(idx++, oldRSCID);
            stmt.setLong(idx, oldStopID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public void updateWorkOrdersForCancelStop(long stopID) throws ServerArchipelException {
        ArrayList stopList = new ArrayList();
        stopList.add(new Stop(stopID));
        updateWorkOrdersForCancelStop(stopList);
    }

    public void updateWorkOrdersForCancelStop(ArrayList stopList) throws ServerArchipelException
    {
        if (stopList == null || stopList.isEmpty()) return;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            sqlStatement = "UPDATE WORKORDER " +
                           "SET STOP_ID     = NULL," +
                           " ROUTECONTROL_ID = NULL," +
                           " STOPNUMBER      = 0," +
                           " ROUTE_ID        = NULL," +
                           " SYSTEMUSER_ID   = ?," +
                           " TIMESTAMP       = ?" +
                           " WHERE STOP_ID   in (" + getParams(stopList.size()) + ")";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
            for (int i = 0; i < stopList.size(); i++) {
                stmt.setLong(i + 3, ((Stop) stopList.get(i)).getID());
            }
            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public void updateWorkOrdersForMoveStop(long oldStopID, long newStopID, RouteControl rc, int stopnr, long routeStopID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {

            sqlStatement = "UPDATE WORKORDER " +
                           "SET STOP_ID     = ?," +
                           " ROUTECONTROL_ID = ?," +
                           " STOPNUMBER      = ?," +
                           " ROUTE_ID        = ?," +
                           " SYSTEMUSER_ID   = ?," +
                           " TIMESTAMP       = ?, " +
                           "NEEDEDDATE \t\t = ?, " +
                           "ROUTESTOP_ID    = ? ";
            sqlStatement += " WHERE STOP_ID   = ?";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            stmt.setLong(idx++, newStopID);
            stmt.setLong(idx++, rc.getID());
            stmt.setLong(idx++, stopnr);
            stmt.setLong(idx++, rc.getRoute().getID());
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setDate(idx++, rc.getDrivingDate());
            if (routeStopID > 0) stmt.setLong(idx++, routeStopID);
            else stmt.setNull(idx++, Types.NUMERIC);
            stmt.setLong(idx++, oldStopID);

            stmt.executeUpdate();

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    public boolean isSalesNoteFromTruckLoad(long workOrderID)
            throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        try
        {
            String sqlStatement = " SELECT P.PICKLISTNUMBER "+
                                    " FROM PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, PICKLISTLINE PL, PICKLIST P "+
                                    " WHERE WOL.WORKORDER_ID = ?   "+
                                    "\t\t\tAND WOL.QUANTITYORDERED != WOL.QUANTITYCANCELLED "+
                                    "        AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "+
                                    "        AND PLO.BASELINETABLE = ? "+
                                    "        AND PL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID "+
                                    "        AND PL.PICKLIST_ID = P.PICKLIST_ID "+
                                    "        AND PLO.BASELINETYPE = ? "+
                                    "        AND P.ORIGIN = ? "+
                                    "  UNION "+
                                    "   SELECT P.PICKLISTNUMBER "+
                                    "   FROM PICKLISTLINEORIGINAS PLO, WORKORDERLINE WOL, PICKLISTLINEAS PL, PICKLIST P "+
                                    "   WHERE WOL.WORKORDER_ID = ? "+
                                    "         AND WOL.QUANTITYORDERED != WOL.QUANTITYCANCELLED "+
                                    "         AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "+
                                    "         AND PLO.BASELINETABLE = ? "+
                                    "         AND PL.PICKLISTLINEAS_ID = PLO.PICKLISTLINEAS_ID "+
                                    "         AND PL.PICKLIST_ID = P.PICKLIST_ID "+
                                    "         AND PLO.BASELINETYPE = ? "+
                                    "         AND P.ORIGIN = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, workOrderID);
            stmt.setString(idx++, "WORKORDERLINE");
            stmt.setLong(idx++, 6L);
            stmt.setInt(idx++, 2);
            stmt.setLong(idx++, workOrderID);
            stmt.setString(idx++, "WORKORDERLINE");
            stmt.setLong(idx++, 6L);
            stmt.setInt(idx++, 2);
            rs = stmt.executeQuery();
            if(rs.next())
            {
                result = true;
            }
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }
        return result;
    }

}
