package obvatia.dal.garment;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WorkOrderLockedAtOtherWorkstationException;
import obvatia.util.ABSDateUtils;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder> {

    public void updateWorkOrderStatusForFacilityServices(long workOrderID, boolean shorted) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            long statusWoCompleted = appServerCache.getStatusID("WO", "30", getSession().getLocale());
            long statusWoInProgress = appServerCache.getStatusID("WO", "20", getSession().getLocale());
            String sqlStatement = 
            		 "update WORKORDER W\r\n"
            		+ "   set W.STATUS_ID      = ?,\r\n"
            		+ "       W.COMPLETIONDATE = ?,\r\n"
            		+ "       W.TIMESTAMP      = ?,\r\n"
            		+ "       W.SYSTEMUSER_ID  = ?\r\n"
            		+ " where W.WORKORDER_ID = ?\r\n"
            		+ (!shorted ? 
                      "   and not exists\r\n"
            		+ " (select 1\r\n"
            		+ "          from WORKORDERLINE WOL\r\n"
            		+ "         where WOL.WORKORDER_ID = W.WORKORDER_ID\r\n"
            		+ "           and WOL.COMPLETIONDATE = ?)\r\n" 
            		: "");
            stmt = con.prepareStatement(sqlStatement);

            int index = 1;
            stmt.setLong(index++, shorted ? statusWoInProgress:statusWoCompleted);
            stmt.setDate(index++,  shorted ? ABSDateUtils.getABSMaxDate() : Date.valueOf(LocalDate.now()));
            stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setLong(index++, workOrderID);
            if (!shorted)
                stmt.setDate(index, ABSDateUtils.getABSMaxDate());                
            stmt.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public int getStartRentForWorkOrderID(long woID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select WO.STARTRENTFROM from WORKORDER WO where WO.WORKORDER_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, woID);
            rs = stmt.executeQuery();
            if (!rs.next())
                return 0;
            else
                return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public Workstation getWorkstationWhereWOIsInProcess(long woID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = 
                "select WS.WORKSTATION_ID, WS.CODE, WS.DESCRIPTION\n" +
                "  from WORKORDER WO\n" +
                "  join WORKSTATION WS on WO.INPROCESSATWORKSTATION_ID = WS.WORKSTATION_ID\n" +
                " where WO.WORKORDER_ID = ?";

            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i, woID);
            rs = stmt.executeQuery();
            if (!rs.next()) return null;
            Workstation ws = new Workstation(rs.getLong(i++));
            ws.setCode(rs.getString(i++));
            ws.setDescription(rs.getString(i));
            return ws;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public boolean existWOProcessedByOtherWorkstation(List<Long> woIDList) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = 
                "select 1\n" +
                "  from WORKORDER WO\n" +
                "  join WORKSTATION WS on WO.INPROCESSATWORKSTATION_ID = WS.WORKSTATION_ID\n" +
                " where " + prepareConditionsForSqlInSplitted("WO.WORKORDER_ID", woIDList.size()) + 
                " and WS.WORKSTATION_ID <> ?\n" +
                " and rownum = 1";

            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            for (Long woId : woIDList)
                stmt.setLong(i++, woId);
            
            stmt.setLong(i++, getSession().getWorkstation().getID());
            rs = stmt.executeQuery();
            return (rs.next());
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public int getWorkOrderActivateReplacementFlagValue(long wearerInventoryID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        Long workOrderCompletedStatusId = appServerCache.getStatusID("WO",
        		"30", getSession().getLocale());
        Long workOrderCancelledStatusId = appServerCache.getStatusID("WO",
        		"40", getSession().getLocale());
        
        try {
            String sqlStatement = 
                "select WO.ACTIVATEREPLACEMENTFLAG\n" +
                "  from WORKORDER WO\n" +
                " where exists\n" +
                "       (select 1\n" +
                "        from WORKORDERLINE WOL\n" +
                "        where WOL.WORKORDER_ID = WO.WORKORDER_ID\n" +
                "        and WOL.OLDWEARERINVENTORY_ID = ?) and WO.STATUS_ID <> ALL ("
                + workOrderCompletedStatusId +", "
                + workOrderCancelledStatusId +")";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerInventoryID);
            rs = stmt.executeQuery();
            if (!rs.next())
                return 0;
            else
                return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Update the status from code 10 to 'In progress' for the given work orders
     * that still have unfilled lines.
     *
     * @param workOrderIDList
     * @throws ServerArchipelException
     */
    public void updateStatusToInProgressForWOList(List<Long> workOrderIDList) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = 
                "update WORKORDER WO\n" +
                "set WO.STATUS_ID = " + appServerCache.getStatusID("WO", "20", getSession().getLocale()) +
                ", SYSTEMUSER_ID = ?, TIMESTAMP = ?\n" +
                "where " + prepareConditionsForSqlInSplitted("WO.WORKORDER_ID", workOrderIDList.size()) + "\n" +
                " and WO.STATUS_ID = " + appServerCache.getStatusID("WO", "10", getSession().getLocale()) + "\n" +
                " and exists (select 1 from WORKORDERLINE WOL where WOL.WORKORDER_ID = WO.WORKORDER_ID and WOL.QUANTITYFILLED < WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED)";


            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));

            for (int i = 0; i < workOrderIDList.size(); i++) {
                stmt.setLong(idx++, workOrderIDList.get(i));
            }

            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Update the status to 'Completed' for the given work orders.
     *
     * @param workOrderIDList
     * @throws ServerArchipelException
     */
    public void updateStatusToCompletedForWOList(List<Long> workOrderIDList) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = 
                "update WORKORDER WO\n" +
                "set WO.STATUS_ID = " + appServerCache.getStatusID("WO", "30", getSession().getLocale()) +
                ", COMPLETIONDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?\n" +
                "where " + prepareConditionsForSqlInSplitted("WO.WORKORDER_ID", workOrderIDList.size()) + "\n" +
                " and not exists (select 1 from WORKORDERLINE WOL where WOL.WORKORDER_ID = WO.WORKORDER_ID and WOL.QUANTITYFILLED < WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED )";
            
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setDate(idx++, Date.valueOf(LocalDate.now()));
            stmt.setLong(idx++, getSysUserID());
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));

            for (int i = 0; i < workOrderIDList.size(); i++) {
                stmt.setLong(idx++, workOrderIDList.get(i));
            }
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }
    
    public String getSQLSelectForOpenWorkOrders() {
        return 
            "select sum(WOL.QUANTITYORDERED - WOL.QUANTITYFILLED - WOL.QUANTITYCANCELLED)\r\n" + 
            "  from WORKORDER WO, WORKORDERLINE WOL, REASONCODE RC\r\n" + 
            " where WO.WORKORDER_ID = WOL.WORKORDER_ID\r\n" + 
            "   and WO.STATUS_ID <> ? \r\n" + 
            "   and WO.STATUS_ID <> ? \r\n" + 
            "   and WO.WEAREREMPLOYMENT_LINK_ID = ?\r\n" + 
            "   and WOL.PRODUCT_LINK_ID = ?\r\n" + 
            "   and WOL.SIZEDEFINITION_LINK_ID = ?\r\n" + 
            "   and WOL.FINISHINGMETHOD_ID = ?\r\n" + 
            "   and WOL.REASONCODE_ID = RC.REASONCODE_ID\r\n";
    }

    public int getSumOfQtyFromOpenWorkOrders(long wearerEmploymentID, long productID, long sizeID, long finMethID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long woCancelledStatusID = appServerCache.getStatusID("WO", "40", Locale.getDefault());
        long woCompletedStatusID = appServerCache.getStatusID("WO", "30", Locale.getDefault());

        try {
            String sqlStatement = getSQLSelectForOpenWorkOrders();

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, woCancelledStatusID);
            stmt.setLong(idx++, woCompletedStatusID);
            stmt.setLong(idx++, wearerEmploymentID);
            stmt.setLong(idx++, productID);
            stmt.setLong(idx++, sizeID);
            stmt.setLong(idx++, finMethID);
            rs = stmt.executeQuery();
            if (!rs.next())
                return 0;
            else
                return rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    public void updateWorkOrderListAtWorkstation(List<Long> workorderIDs, boolean release) throws ServerArchipelException {
        if (workorderIDs == null || workorderIDs.isEmpty()) return;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            String sqlStatement =
                    "update WORKORDER set INPROCESSATWORKSTATION_ID = ?, INPROCESSSTARTED = ?\n" +
                    " where WORKORDER_ID in " + addMarksInSQLStatement(workorderIDs.size()) + "\n";
            if (release) 
            	sqlStatement += "and INPROCESSATWORKSTATION_ID = ?";
            else
            	sqlStatement += "and (INPROCESSATWORKSTATION_ID is null or INPROCESSATWORKSTATION_ID = ?)";

            stmt = con.prepareStatement(sqlStatement);

            int idx = 1;
            if (release) {
                stmt.setNull(idx++, Types.NUMERIC);
                stmt.setNull(idx++, Types.TIMESTAMP);                
            } else {
               stmt.setLong(idx++, getSession().getWorkstation().getID());
               stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
            }

            for (long workOrderID : workorderIDs) {
                stmt.setLong(idx++, workOrderID);
            }
            stmt.setLong(idx, getSession().getWorkstation().getID());
            int noWoUpdated = stmt.executeUpdate();
            if (!release && noWoUpdated < workorderIDs.size()) {
                DbUtils.close(stmt);
                stmt = con.prepareStatement(
                    "select WO.WORKORDERNUMBER from WORKORDER WO\n" +
                    "where WO.WORKORDER_ID in" + addMarksInSQLStatement(workorderIDs.size()) + "\n" +
                    "and WO.INPROCESSATWORKSTATION_ID <> ?");
                idx = 1;
                for (long workOrderID : workorderIDs) {
                    stmt.setLong(idx++, workOrderID);
                }
                stmt.setLong(idx, getSession().getWorkstation().getID());
                rs = stmt.executeQuery();
                List<String> woNumberList = new ArrayList<>();
                while (rs.next()) {
                    woNumberList.add(rs.getString(1));
                }
                String message = getServerResourceBundle().getString("msgWorkOrdersLockedAtOtherWorkstation") + "\n" + 
                        MessageFormat.format(getServerResourceBundle().getString("msgBlockedWorkOrders"), woNumberList.stream().collect(Collectors.joining(",")));
                throw new WorkOrderLockedAtOtherWorkstationException(message);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Check if one of the given work orders is already invoiced.
     * If true, return a list of the relative DTO's workOrderID/workOrderNumbers.
     * @param workorderIDs
     * @return (List of workorderIDs, workorderNUmbers)
     * @throws ServerArchipelException
     */
    public List<DTONumber> getInvoicedWorkOrderList(List<Long> workorderIDs) throws ServerArchipelException {
        List<DTONumber> invoicedWOList = new ArrayList<>();
        if (workorderIDs == null || workorderIDs.isEmpty()) return invoicedWOList;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select WO.WORKORDER_ID, WO.WORKORDERNUMBER from WORKORDER WO\n" +
                    "where WO.INVOICEHEADER_ID is not null\n" +
                    "and WO.WORKORDER_ID in " + addMarksInSQLStatement(workorderIDs.size());

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            for (long workOrderID : workorderIDs) {
                stmt.setLong(idx++, workOrderID);
            }
            rs = stmt.executeQuery();
            while (rs.next()) {
                invoicedWOList.add(new DTONumber(rs.getLong(1), rs.getLong(2)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return invoicedWOList;
    }

    /**
     * Read the validated work orders.
     * Selection criteria:
     *     employment
     *     not cancelled
     *     not completed
     * Returning: WORKORDER_ID, CUSTOMER_ID, PROCESSINGSTOCKROOM_ID
     *
     */
    public ArrayList<WorkOrder> getValidatedWorkOrders(long wearerEmploymentID) throws ServerArchipelException {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;
        ArrayList<WorkOrder> workOrders = new ArrayList<>();

        try {

            sqlStatement =
                "select WO.WORKORDER_ID, WO.CUSTOMER_LINK_ID, WO.PROCESSINGSTOCKROOM_ID\r\n" + 
                "  from WORKORDER WO\r\n" + 
                " where WO.WEAREREMPLOYMENT_LINK_ID = ?\r\n" + 
                "   and WO.STATUS_ID <> ?\r\n" + 
                "   and WO.STATUS_ID <> ?";

            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, wearerEmploymentID);
            stmt.setString(idx++, "40");
            stmt.setString(idx++, "30");
            rs = stmt.executeQuery();
            while (rs.next()) {
                int index = 1;
                WorkOrder workOrder = new WorkOrder(rs.getLong(index++));
                workOrder.setCustomer(new Customer(rs.getLong(index++)));
                long stockRoomID = rs.getLong(index);
                workOrder.setProcessingStockRoom(!rs.wasNull() ? new StockRoom(stockRoomID) : null);
                workOrders.add(workOrder);
            }

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return workOrders;
    }


    /**
     * Returns a list of open workorders of this wearer. 
     * If the flag 'includeWorkorderInProgress' is true, work orders
     * with an in-progress status are loaded and returned as well.
     * @throws ServerArchipelException 
     */
    public List<WorkOrder> getOpenWorkOrders(long wearerID, boolean includeWorkorderInProgress) throws ServerArchipelException {
    	List<WorkOrder> result = new ArrayList<>();
    	
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        ResultSet rs = null;

        List<String> statusWoListParameter = buildStatusWorkOrderListParameter(includeWorkorderInProgress);
        
        try {

            sqlStatement =
            		"select wo.WORKORDER_ID, wo.WORKORDERNUMBER, wo.DELIVERFROM, wo.PICKLISTPRINTED, wo.WORKORDERPICKED, wo.STATUS_ID, st.CODE " +
            				" from WORKORDER wo " +
            				" join WEAREREMPLOYMENT we on we.WEAREREMPLOYMENT_ID = wo.WEAREREMPLOYMENT_LINK_ID " +
            				" join STATUS st on st.STATUS_ID = wo.STATUS_ID" +
            				" where st.STATUSTYPE = 'WO' " +
            				"  and " + prepareConditionsForSqlInSplitted("st.CODE", statusWoListParameter, statusWoListParameter.size()) +
            				"  and we.WEARER_ID = ?";
                    
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerID); 
            
            rs = stmt.executeQuery();
            while (rs.next()) {
                int idx = 1;
                WorkOrder workOrder = new WorkOrder(rs.getLong(idx++));
                workOrder.setWorkOrderNumber(rs.getLong(idx++));
                workOrder.setDeliverFrom(rs.getLong(idx++));
                workOrder.setPickListPrinted("Y".equalsIgnoreCase(rs.getString(idx++)));
                workOrder.setWorkOrderPicked("Y".equalsIgnoreCase(rs.getString(idx++)));
                workOrder.setStatus(new Status(rs.getLong(idx++)));
                workOrder.getStatus().setCode(rs.getString(idx++));
            	result.add(workOrder);
            }

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return result;
    }


	private List<String> buildStatusWorkOrderListParameter(boolean includeWorkorderInProgress) {
        List<String> statusWoListParameter = new ArrayList<>(Status.usedForNewWorkOrder());
        if (includeWorkorderInProgress)
        	statusWoListParameter.addAll(new ArrayList<String>(Status.usedForInProgressWorkOrder()));
		return statusWoListParameter;
	}
}
