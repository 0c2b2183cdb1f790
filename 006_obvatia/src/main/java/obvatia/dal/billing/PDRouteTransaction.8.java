package obvatia.dal.billing;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteTransaction extends PersistenceDelegate<RouteTransaction> {

    /**
     * Busqueda de todas las transacciones aprobadas que se deberan facturar de tipo produtco de contrato.
     *  
     */
    public List<RouteTransaction> getContractApprovedTransForAddOrModifyProductBilling(long routeControlID, int routeTransactionType) throws ServerArchipelException {
        ResultSet rs = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        List<RouteTransaction> routeContractAddProductTrans = new ArrayList<>();
        try {
            // Column order here is the read order in the loop below. Adding, removing or
            // reordering a column means changing both places, or every later value lands in the
            // wrong field.
            String sqlStatement = "" +
                    " select RT.ROUTETRANSACTION_ID, " +
                    " RT.CUSTOMER_LINK_ID, " +
                    "(select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNUMBER, " +
                    "(select C.NAME from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNAME, " +
                    "(select S.STOPNUMBER from STOP S where S.STOP_ID = RT.STOP_ID)," +
                    getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID", "ROUTETRANSACTIONTYPE", String.valueOf("?")) + ", " +
                    "(select RTT.FACTORYDESCRIPTION from ROUTETRANSACTIONTYPE RTT where RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID), " +
                    " RT.DATEVALUE1, " +
                    " RT.NUMBERVALUE1, " +
                    " RT.NUMBERVALUE2, " +
                    " RT.NUMBERVALUE4, " +
                    " RT.NUMBERVALUE7, " +
                    " RT.NUMBERVALUE8, " +
                    " RT.NUMBERVALUE9, " +
                    " RT.DOUBLEVALUE1, " +
                    " RT.DOUBLEVALUE2, " +
                    " RT.DOUBLEVALUE3, " +
                    " RT.DOUBLEVALUE4, " +
                    " RT.DOUBLEVALUE5, " +
                    " RT.DOUBLEVALUE6, " +
                    " RT.DOUBLEVALUE7, " +
                    " RT.DOUBLEVALUE8, " +
                    " RT.DOUBLEVALUE9, " +
                    " RT.DOUBLEVALUE10, " +
                    " RT.DOUBLEVALUE11, " +
                    " RT.DOUBLEVALUE12, " +
                    " RT.DOUBLEVALUE13, " +
                    " RT.DOUBLEVALUE14, " +
                    " RT.DOUBLEVALUE15, " +
                    " RT.DOUBLEVALUE16, " +
                    " RT.DOUBLEVALUE17, " +
                    " RT.DOUBLEVALUE18, " +
                    " RT.STRINGVALUE2, " +
                    "  RT.STRINGVALUE3 " +
                    "  from ROUTETRANSACTION RT " +
                    "where RT.ROUTECONTROL_ID = ? " +
                    " and RT.APPROVALSTATUS = ?" +
                    " and RT.PROCESSEDSTATUS = ?" +
                    " and RT.ROUTETRANSACTIONTYPE_ID = ?";
            
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            // Parameters bind in the order their "?" appear in the SQL text. The language
            // placeholder sits in the description subselect in the select list, ahead of the where
            // clause, so it must be bound first. If columns with placeholders are added before it,
            // this order shifts.
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, routeControlID);
            // Only rows with APPROVALSTATUS 1 and PROCESSEDSTATUS 0 are read. PROCESSEDSTATUS 0 is
            // the value the two update methods below replace with 2 or 3.
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 0);
            stmt.setLong(index++, routeTransactionType);
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                index = 1;
                RouteTransaction routeTransaction = new RouteTransaction(rs.getLong(index++));
                routeTransaction.setCustomerLink(new CustomerLink(rs.getLong(index++)));
                // JDBC getLong, getInt and getDouble return 0 for SQL NULL. A missing customer or
                // stop, where the correlated subselect finds no row, therefore shows up as 0
                // rather than null.
                routeTransaction.getCustomerLink().setCustomerNumber(rs.getLong(index++));
                routeTransaction.getCustomerLink().setName(rs.getString(index++));
                routeTransaction.setStop(new Stop());
                routeTransaction.getStop().setStopNumber(rs.getInt(index++));
                // The type is built from the method argument, not from a column. The where clause
                // filters on that same id, so every returned row has this type.
                routeTransaction.setRouteTransactionType(new RouteTransactionType(routeTransactionType));
                routeTransaction.getRouteTransactionType().setDescription(rs.getString(index++));
                routeTransaction.getRouteTransactionType().setFactoryDescription(rs.getString(index++));
                
                // getObject returns null for a NULL DATEVALUE1, so callers must allow a null date.
                routeTransaction.setDateValue1(rs.getObject(index++, LocalDateTime.class));
                
                routeTransaction.setNumberValue1(rs.getLong(index++));
                routeTransaction.setNumberValue2(rs.getLong(index++));
                routeTransaction.setNumberValue4(rs.getLong(index++));
                routeTransaction.setNumberValue7(rs.getLong(index++));
                routeTransaction.setNumberValue8(rs.getLong(index++));
                routeTransaction.setNumberValue9(rs.getLong(index++));
                routeTransaction.setDoubleValue1(rs.getDouble(index++));
                routeTransaction.setDoubleValue2(rs.getDouble(index++));
                routeTransaction.setDoubleValue3(rs.getDouble(index++));
                routeTransaction.setDoubleValue4(rs.getDouble(index++));
                routeTransaction.setDoubleValue5(rs.getDouble(index++));
                routeTransaction.setDoubleValue6(rs.getDouble(index++));
                routeTransaction.setDoubleValue7(rs.getDouble(index++));
                routeTransaction.setDoubleValue8(rs.getDouble(index++));
                routeTransaction.setDoubleValue9(rs.getDouble(index++));
                routeTransaction.setDoubleValue10(rs.getDouble(index++));
                routeTransaction.setDoubleValue11(rs.getDouble(index++));
                routeTransaction.setDoubleValue12(rs.getDouble(index++));
                routeTransaction.setDoubleValue13(rs.getDouble(index++));
                routeTransaction.setDoubleValue14(rs.getDouble(index++));
                routeTransaction.setDoubleValue15(rs.getDouble(index++));
                routeTransaction.setDoubleValue16(rs.getDouble(index++));
                routeTransaction.setDoubleValue17(rs.getDouble(index++));
                routeTransaction.setDoubleValue18(rs.getDouble(index++));
                routeTransaction.setStringValue2(rs.getString(index++));
                // This is the last column, so the index is not advanced.
                routeTransaction.setStringValue3(rs.getString(index));
                
                routeContractAddProductTrans.add(routeTransaction);
            }
        } catch (SQLException se) {
            // If the handler returns instead of throwing, the rows read before the failure are
            // still returned.
            ExceptionHandlerServer.handle(se);
        } finally {
            // The statement and result set are closed here. The connection comes from Transaction
            // and is left open for the surrounding transaction.
            DbUtils.close(rs, stmt);
        }
        return routeContractAddProductTrans;
    }
    
    
    /**
     * Counts the rows for one route control with APPROVALSTATUS 1 and PROCESSEDSTATUS 0, limited
     * to the six fixed type ids bound below.
     */
    public int getAllApprovedContractTrans(long routeControlID) throws ServerArchipelException {
        ResultSet rs = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        int numberOfTrans = 0;
        try {
            String sqlStatement = "" +
            " select count(1)" +
            " from ROUTETRANSACTION RT" +
            " where RT.ROUTECONTROL_ID = ? " +
            " and RT.APPROVALSTATUS = ?" +
            " and RT.PROCESSEDSTATUS = ?" +
            " and RT.ROUTETRANSACTIONTYPE_ID in (?, ?, ?, ?, ?, ?)";
            
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, routeControlID);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 0);
            
            stmt.setLong(index++, 500L);
            stmt.setLong(index++, 501L);
            stmt.setLong(index++, 504L);
            stmt.setLong(index++, 505L);
            stmt.setLong(index++, 506L);
            stmt.setLong(index++, 507L);

            rs = stmt.executeQuery();
            if (rs.next()) {
                // A count query always yields one row. The zero default only remains if the
                // handler swallows an error.
                numberOfTrans = rs.getInt(1);
            }
        } catch (SQLException se) {
            ExceptionHandlerServer.handle(se);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return numberOfTrans;
    }

   
   
    /**
     * Marks a route transaction as processed.
     *
     */
    public void updateRouteContractTransactionStatusAsProcessed(long routeTransID, long plpcID) throws ServerArchipelException {
        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long sysUserID = getSession().getSysUserProfile().getID();
        // One timestamp is used for both PROCESSEDTIMESTAMP and TIMESTAMP, so the two columns hold
        // the same instant.
        Timestamp timestamp =  Timestamp.valueOf(LocalDateTime.now());
        try {
            String sqlStatement = "" +
            " update ROUTETRANSACTION RT " +
            " set RT.PROCESSEDSTATUS     = ?, " +
            "\t\t RT.PROCESSEDBYUSER_ID = ?, " +
            "\t\t RT.PROCESSEDTIMESTAMP = ?," +
            (plpcID > 0 ? " \t\t RT.PLPC_ID  = ?," : "")+
            " \t\t RT.SYSTEMUSER_ID      = ?, " +
            "\t\t RT.TIMESTAMP          = ?" +
            " where RT.ROUTETRANSACTION_ID = ? ";
            
            stmt = conn.prepareStatement(sqlStatement);
            int index = 1;
            // The status written here (2) differs from the one written by
            // updateRouteTransactionStatusAsError (3). Both replace the 0 that the selects filter
            // on, so the row is not picked up again.
            stmt.setInt(index++, 2);
            stmt.setLong(index++, sysUserID);
            stmt.setTimestamp(index++, timestamp);
            // This must use the same condition as the SQL text above, or the placeholder count and
            // the bound parameters no longer line up.
            if (plpcID > 0)
                stmt.setLong(index++, plpcID);
            stmt.setLong(index++, sysUserID);
            stmt.setTimestamp(index++, timestamp);
            stmt.setLong(index++, routeTransID);
            stmt.executeUpdate();
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }


    
    /**
     * Records a processing failure for a single route transaction.
     */
    public void updateRouteTransactionStatusAsError(long routeTransID, String msgError) throws ServerArchipelException {
        // Ids of zero or below return without touching the database or the session.
        if (routeTransID <= 0) {
            return;
        }

        Connection conn = Transaction.getConnection();
        PreparedStatement stmt = null;
        long sysUserID = getSession().getSysUserProfile().getID();
        Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
        try {
            String sqlStatement = "" +
            " update ROUTETRANSACTION RT " +
            " set RT.PROCESSEDSTATUS     = ?, " +
            " \t\tRT.PROCESSERRORMESSAGE = ?, " +
            " \t\tRT.PROCESSEDBYUSER_ID  = ?, " +
            " \t\tRT.PROCESSEDTIMESTAMP  = ?, " +
            " \t\tRT.SYSTEMUSER_ID       = ?, " +
            " \t\tRT.TIMESTAMP           = ? " +
            " where RT.ROUTETRANSACTION_ID = ? ";
            stmt = conn.prepareStatement(sqlStatement);
            int index = 1;
            // The error message is stored together with status 3. The same user id and timestamp
            // are written to both the processed fields and the audit fields.
            stmt.setInt(index++, 3);
            stmt.setString(index++, msgError);
            stmt.setLong(index++, sysUserID);
            stmt.setTimestamp(index++, timestamp);
            stmt.setLong(index++, sysUserID);
            stmt.setTimestamp(index++, timestamp);
            stmt.setLong(index++, routeTransID);
            stmt.executeUpdate();
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            // This statement has no result set, so only the statement is closed.
            DbUtils.close(null, stmt);
        }
    }
    
         
    
    /**
     * Busqueda de todas las transacciones aprobadas que se deberan facturar de tipo delivery de contrato.
     *  
     */
    public List<RouteTransaction> getContractApprovedTransForAddOrModifyDeliveryBilling(long routeControlID, 
                                                                                                int routeTransactionType) throws ServerArchipelException {
        ResultSet rs = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        List<RouteTransaction> routeContractAddOrModifyProductTrans = new ArrayList<>();
        try {
            String sqlStatement = "" +
                    " select RT.ROUTETRANSACTION_ID, " +
                    " RT.CUSTOMER_LINK_ID, " + 
                    "(select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNUMBER, " +
                    "(select C.NAME from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNAME, " +
                    "(select S.STOPNUMBER from STOP S where S.STOP_ID = RT.STOP_ID), " + 
                    "(select S.DELIVERYPOINT_ID from STOP S where S.STOP_ID = RT.STOP_ID)," + 
                    getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID", "ROUTETRANSACTIONTYPE", String.valueOf("?")) +  ", " +
                    "(select RTT.FACTORYDESCRIPTION from ROUTETRANSACTIONTYPE RTT where RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID), " +
                    " RT.DATEVALUE1, " +
                    " RT.NUMBERVALUE1, " +
                    " RT.NUMBERVALUE2, " +
                    " RT.NUMBERVALUE3, " +
                    " RT.NUMBERVALUE4, " +
                    " RT.NUMBERVALUE5, " +
                    " RT.NUMBERVALUE6, " +
                    " RT.NUMBERVALUE8, " +
                    " RT.NUMBERVALUE9, " +
                    " RT.NUMBERVALUE11, " +
                    " RT.NUMBERVALUE13, " +
                    " RT.NUMBERVALUE14, " +
                    " RT.NUMBERVALUE15, " +
                    " RT.NUMBERVALUE16, " +
                    " RT.STRINGVALUE1, "  +
                    "  RT.DOUBLEVALUE1 " +
            	" from ROUTETRANSACTION RT" +
            	" where RT.ROUTECONTROL_ID = ? " +
            	" and RT.APPROVALSTATUS = ?" + 
            	" and RT.PROCESSEDSTATUS = ?" +
		        " and RT.ROUTETRANSACTIONTYPE_ID = ?";
            
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, routeControlID);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 0);
            stmt.setLong(index++, routeTransactionType);
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                index = 1;
                RouteTransaction routeTransaction = new RouteTransaction(rs.getLong(index++));
                routeTransaction.setCustomerLink(new CustomerLink(rs.getLong(index++)));
                routeTransaction.getCustomerLink().setCustomerNumber(rs.getLong(index++));
                routeTransaction.getCustomerLink().setName(rs.getString(index++));
                routeTransaction.setStop(new Stop());
                routeTransaction.getStop().setStopNumber(rs.getInt(index++));
                // The DeliveryPoint is attached to the Stop object built just above, so setStop
                // must come first.
                routeTransaction.getStop().setDeliveryPoint(new DeliveryPoint(rs.getLong(index++)));
                routeTransaction.setRouteTransactionType(new RouteTransactionType(routeTransactionType));
                routeTransaction.getRouteTransactionType().setDescription(rs.getString(index++));
                routeTransaction.getRouteTransactionType().setFactoryDescription(rs.getString(index++));
                
                routeTransaction.setDateValue1(rs.getObject(index++, LocalDateTime.class));
                
                routeTransaction.setNumberValue1(rs.getLong(index++));
                routeTransaction.setNumberValue2(rs.getLong(index++));
                routeTransaction.setNumberValue3(rs.getLong(index++));
                routeTransaction.setNumberValue4(rs.getLong(index++));
                routeTransaction.setNumberValue5(rs.getLong(index++));
                routeTransaction.setNumberValue6(rs.getLong(index++));
                routeTransaction.setNumberValue8(rs.getLong(index++));
                routeTransaction.setNumberValue9(rs.getLong(index++));
                routeTransaction.setNumberValue11(rs.getLong(index++));
                routeTransaction.setNumberValue13(rs.getLong(index++));
                routeTransaction.setNumberValue14(rs.getLong(index++));
                routeTransaction.setNumberValue15(rs.getLong(index++));
                routeTransaction.setNumberValue16(rs.getLong(index++));
                
                // This query ends with STRINGVALUE1 and then DOUBLEVALUE1. That differs from the
                // product query, so the two column lists are not interchangeable.
                routeTransaction.setStringValue1(rs.getString(index++));
                routeTransaction.setDoubleValue1(rs.getDouble(index++));
                
                routeContractAddOrModifyProductTrans.add(routeTransaction);
            }
        } catch (SQLException se) {
            ExceptionHandlerServer.handle(se);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routeContractAddOrModifyProductTrans;
    }
    
    /**
     * Busqueda de todas las transacciones aprobadas que se deberan facturar de tipo producto de contrato o delivery de contrato.
     *   
     */
    public List<RouteTransaction> getContractApprovedTransForQuitProductOrDeliveryBilling(long routeControlID, 
                                                                                          int routeTransactionType) throws ServerArchipelException {
        ResultSet rs = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        List<RouteTransaction> routeContractQuitTrans = new ArrayList<>();
        try {
            // This query selects a shorter column list: stop, type descriptions, DATEVALUE1 and
            // NUMBERVALUE1 to NUMBERVALUE4 only. All other value fields stay at their defaults on
            // the returned objects.
            String sqlStatement = "" +
                    " select RT.ROUTETRANSACTION_ID, " +
                    " RT.CUSTOMER_LINK_ID, " + 
                    "(select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNUMBER, " +
                    "(select C.NAME from CUSTOMER C where C.CUSTOMER_ID = RT.CUSTOMER_LINK_ID) CUSTOMERNAME, " +
                    "(select S.STOPNUMBER from STOP S where S.STOP_ID = RT.STOP_ID)," +
                    getCFsDescriptionSubSelect("RT.ROUTETRANSACTIONTYPE_ID", "ROUTETRANSACTIONTYPE", String.valueOf("?")) +  ", " +
                    "(select RTT.FACTORYDESCRIPTION from ROUTETRANSACTIONTYPE RTT where RTT.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID), " +
                    " RT.DATEVALUE1, " +
                    " RT.NUMBERVALUE1, " +
                    " RT.NUMBERVALUE2, " +
                    " RT.NUMBERVALUE3, " +
                    " RT.NUMBERVALUE4 " +
                    " from ROUTETRANSACTION RT" +
                    " where RT.ROUTECONTROL_ID = ? " +
                    " and RT.APPROVALSTATUS = ?" +
                    " and RT.PROCESSEDSTATUS = ?" +
                    " and RT.ROUTETRANSACTIONTYPE_ID = ?";
            
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, getSession().getCurrentLanguage().getID());
            stmt.setLong(index++, routeControlID);
            stmt.setInt(index++, 1);
            stmt.setInt(index++, 0);
            stmt.setLong(index++, routeTransactionType);
            rs = stmt.executeQuery();
            
            while (rs.next()) {
                index = 1;
                RouteTransaction routeTransaction = new RouteTransaction(rs.getLong(index++));
                routeTransaction.setCustomerLink(new CustomerLink(rs.getLong(index++)));
                routeTransaction.getCustomerLink().setCustomerNumber(rs.getLong(index++));
                routeTransaction.getCustomerLink().setName(rs.getString(index++));
                routeTransaction.setStop(new Stop());
                routeTransaction.getStop().setStopNumber(rs.getInt(index++));
                routeTransaction.setRouteTransactionType(new RouteTransactionType(routeTransactionType));
                routeTransaction.getRouteTransactionType().setDescription(rs.getString(index++));
                routeTransaction.getRouteTransactionType().setFactoryDescription(rs.getString(index++));
                
                routeTransaction.setDateValue1(rs.getObject(index++, LocalDateTime.class));
                
                routeTransaction.setNumberValue1(rs.getLong(index++));
                routeTransaction.setNumberValue2(rs.getLong(index++));
                routeTransaction.setNumberValue3(rs.getLong(index++));
                routeTransaction.setNumberValue4(rs.getLong(index++));
                
                routeContractQuitTrans.add(routeTransaction);
            }
        } catch (SQLException se) {
            ExceptionHandlerServer.handle(se);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routeContractQuitTrans;
    }

    /**
     * Returns true if  exist at least one transaction for contracts that are not Approved.
     * 
     */
    public boolean hasOpenTransactionsForContract(List <Long> routeControlIDList) throws ServerArchipelException {
        ResultSet rs = null;
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        boolean existOpenTransForContract = false;
        try {
            // The route control ids are put into the SQL text by
            // prepareConditionsForSqlInSplitted, not bound as parameters. That is why this
            // statement has no set calls before execution.
            String sqlStatement = "" +
                    " select count(1) \n " +
                    " from ROUTETRANSACTION RT\n" +
                    " where RT.ROUTETRANSACTIONTYPE_ID in\n" +
                    "       (select RTT.ROUTETRANSACTIONTYPE_ID\n" +
                    "          from ROUTETRANSACTIONTYPE RTT\n" +
                    "         where RTT.ROUTETRANSACTIONCATEGORY_ID = 4 )\n" + 
                    "   and RT.APPROVALSTATUS = 0 " +
                    "   and  " + prepareConditionsForSqlInSplitted("RT.ROUTECONTROL_ID", routeControlIDList, routeControlIDList.size());
            
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Any count of one or more means true. Zero rows counted, or an error the handler
                // swallows, leaves the result false.
                existOpenTransForContract = rs.getInt(1) >= 1;
            }
        } catch (SQLException se) {
            ExceptionHandlerServer.handle(se);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return existOpenTransForContract;
    }

     /**
     * Updates the approval status of the given route transactions.
     * @param routeTransactions
     * @param approvalStatus
     * @throws ServerArchipelException
     */
    public void updateRouteTransactionsApprovalStatus(List<RouteTransaction> routeTransactions, int approvalStatus) throws ServerArchipelException {
        // An empty list returns early. Otherwise the id condition would be built with no
        // placeholders.
        if (routeTransactions.isEmpty()) {
            return;
        }
        PreparedStatement stmt = null;
        Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
        try {
            Connection con = Transaction.getConnection();
            String sqlStatement = "update ROUTETRANSACTION RT set " +
                                  "\tRT.APPROVALSTATUS = ?, " +
                                  "\tRT.APPROVEDBYSYSTEMUSER_ID = ?, " +
                                  " RT.APPROVALTIMESTAMP = ?, " +
                                  " RT.SYSTEMUSER_ID = ?, " +
                                  " RT.TIMESTAMP = ? " +
                                  "  where " + prepareConditionsForSqlInSplitted("RT.ROUTETRANSACTION_ID", routeTransactions.size());
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setInt(index++, approvalStatus);
            // Approver and approval time are written only for status 1. Any other status sets them
            // to NULL, so moving a transaction out of status 1 clears who approved it and when.
            if (approvalStatus == 1) {
                stmt.setLong(index++, getSysUserID());
                stmt.setTimestamp(index++, timestamp);
            } else {
                stmt.setNull(index++, Types.NUMERIC);
                stmt.setNull(index++, Types.TIMESTAMP);
            }
            // The audit user and timestamp are written for every status. They share the timestamp
            // with the approval time when status is 1.
            stmt.setLong(index++, getSysUserID());
            stmt.setTimestamp(index++, timestamp);
            // Binding continues from the index left by the set clause. For example, with three
            // transactions, the ids go to parameters 6, 7 and 8.
            for (Iterator<RouteTransaction> it = routeTransactions.iterator(); it.hasNext();) {
                stmt.setLong(index++, it.next().getID());
            }
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // No result set is opened by an update, so only the statement is closed. The
            // connection stays with Transaction.
            DbUtils.close(stmt);
        }
    }

}
