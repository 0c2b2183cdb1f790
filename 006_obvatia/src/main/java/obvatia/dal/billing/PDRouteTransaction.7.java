package obvatia.dal.billing;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDDeliveryScheme;
import obvatia.dto.ra.TransactionDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDRouteTransaction extends PersistenceDelegate <RouteTransaction> {

    private PDDeliveryScheme pdDeliveryScheme;

    /**
     * Method updateRouteTransaction
     * Updates the approval and processed status, the reason code (when set)
     * and the first two number values of a route transaction
     * 
     * 
     * @param RouteTransaction rt
     * 
     * @throws ServerArchipelException
     * @return void
     */
    public void updateRouteTransaction(RouteTransaction rt)
            throws ServerArchipelException {
        Connection conn = Transaction.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        // A null transaction is ignored silently and nothing is updated.
        if (rt != null) {
            long sysUserID = getSession().getSysUserProfile().getID();
            // A single timestamp is taken so that approvaltimestamp and the row timestamp hold the
            // same instant.
            Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());

            try {
                String sqlStatement = "UPDATE routetransaction rt\n" +
                                      "   SET rt.approvalstatus = ?,\n" +
                                      " rt.approvedbysystemuser_id = ?,\n" +
                                      " rt.approvaltimestamp = ?,\n" +
                                      " rt.processedstatus = ?,\n" +
                                      (rt.getReasonCode() != null && rt.getReasonCode().getID() > 0 ? " rt.reasoncode_id  = ?,\n" : " ") +
                                      " rt.numbervalue1   = ?,\n" +
                                      " rt.numbervalue2   = ?,\n" +
                                      " rt.systemuser_id = ?, \n" +
                                      " rt.timestamp = ?"+
                                      "  where rt.routetransaction_id = ?\n";
                // The index counts positions rather than fixed numbers because the reason code
                // placeholder is optional. For example, with a reason code the ID is parameter 10,
                // and without one it is parameter 9.
                int index = 1;
                stmt = conn.prepareStatement(sqlStatement);
                stmt.setInt(index++, rt.getApprovalStatus());
                stmt.setLong(index++, getSysUserID());
                stmt.setTimestamp(index++, timestamp);
                stmt.setInt(index++, rt.getProcessStatus());
                // This check has to match the one used to build the SQL text. Otherwise
                // numbervalue1, numbervalue2, the user, the timestamp and the ID would be bound to
                // the wrong placeholders.
                if (rt.getReasonCode() != null && rt.getReasonCode().getID() > 0) stmt.setLong(index++, rt.getReasonCode().getID());  
                stmt.setLong(index++, rt.getNumberValue1());
                stmt.setLong(index++, rt.getNumberValue2());
                stmt.setLong(index++, sysUserID);
                stmt.setTimestamp(index++, timestamp);
                // The last parameter is set with index and not index++, since nothing is bound
                // after the WHERE key.
                stmt.setLong(index, rt.getID());  
                stmt.executeUpdate();
            } catch (SQLException sqle) {
                // SQL errors are passed to the shared handler and not rethrown here, so whether
                // the caller sees a failure depends on that handler.
                ExceptionHandlerServer.handle(sqle);
            } finally {
                DbUtils.close(rs, stmt);
            }
        }
    }
    /**
     * Method determineFrequency
     * 
     * This method has to return, given a route-transaction what is the 
     * frequency this route-transaction should have. 
     * It is used on the creation of a route tran. and then it is persisted 
     * on the database.
     * If there is some error in the method, it returns 1.
     * 
     * @param RouteTransaction rt
     *
     * @throws ServerArchipelException
     * 
     * @return int 
     */
    private int determineFrequency(RouteTransaction rt) 
                                                throws ServerArchipelException {
        try {
            ProductListPerCustomer newPLPC = rt.getPlpc();
            // Any missing link needed for the frequency lookup falls back to a frequency of 1 and
            // does not raise an error.
            if (newPLPC == null || rt.getWearerInventory() == null || rt.getWearerInventory().getProduct() == null || rt.getWearerInventory().getSizeDefinition() == null) return 1;
            
            Product prod = rt.getWearerInventory().getProduct();
            SizeDefinition sizeDef = rt.getWearerInventory().getSizeDefinition();
            FinishingMethod fm = rt.getWearerInventory().getFinishingMethod();
            if (prod.getTypeOfMerchandise() != 1) return 1; // only merchandise type 1 gets a computed frequency
            // Route transaction type 360 is checked only after the merchandise type test, so a
            // non-type-1 product with type 360 still gets 1 rather than 0.
            if (rt.getRouteTransactionType().getID() == 360L) return 0; 
            int delayedEvenExchange = newPLPC.getDelayedEvenExchange();
            // The delayed even exchange value picks the rule. 0 takes the highest-frequency
            // delivery scheme of the customer for this product, size and finishing method. 5 and 6
            // are fixed at 2 and 4. 7 uses the scheme stored on the product list entry. Any other
            // value uses the customer-wide max minus min frequency.
            if (delayedEvenExchange == 0) {
                // The finishing method is not part of the null check above, so a null finishing
                // method ends up in the catch below and returns 1.
                DeliveryScheme highestDS = pdDeliveryScheme.getHighestFreqDelSchemePerCustomerPLPC(rt.getStop().getCustomer().getID(), prod.getID(), sizeDef.getID(), fm.getID());
                // When no delivery scheme is found for the customer and product, the frequency
                // defaults to 1.
                return (highestDS != null ? highestDS.getFrequency() : 1);
            } else if (delayedEvenExchange == 5) {
                return 2;
            } else if (delayedEvenExchange == 6) {
                return 4;
            } else if (delayedEvenExchange == 7) {
                DeliveryScheme ds = newPLPC.getDeeDeliveryScheme();
                // The delivery scheme on the product list entry is loaded before its frequency is
                // read. A null scheme here is caught below and yields 1.
                genericLoadInfo(ds);
                return ds.getFrequency();
            } else {
                return getFrequencyForOtherDeliverySchemes(rt.getStop().getCustomer().getID());
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return 1;
        }
    }

    /**
     * This maps filter property names to qualified columns of the RT alias, so queries using it
     * must alias routetransaction as RT. Names are case-sensitive and must match exactly.
     */
    @Override
    public String getDBColumnByProperty(String property) {
        if (property.equals("ROUTECONTROL_ID")) {
          return "RT.ROUTECONTROL_ID";
        } else if (property.equals("stop")) {
          return "RT.STOP_ID";
        } else if (property.equals("approvalStatus")) {
          return "RT.APPROVALSTATUS";
        } else if (property.equals("processedStatus")) {
        	return "RT.PROCESSEDSTATUS";
        } else if (property.equals("routeTransactionType")) {
            return "RT.ROUTETRANSACTIONTYPE_ID";    
        } else if (property.equals("customer_link_id")) {
            return "RT.CUSTOMER_LINK_ID";      
        } else if (property.equals("route_transaction_ID")) {
            return "RT.ROUTETRANSACTION_ID";    
        } else if (property.equals("numberValue1")) {
            return "RT.NUMBERVALUE1";
        }
         else {  
          // An unknown property is a programming error and is rejected rather than ignored.
          throw new IllegalArgumentException("Wrong property : " + property);
        }
    }
    /**
     * Method getFrequencyForOtherDeliverySchemes
     * 
     * it is used when the delayedevenexchange is none of 0, 5, 6 or 7.
     * In this case, we look for the difference between
     * maximum frequency and minimum frequency, for a customer and for
     * every delivery scheme that is accosiated to him. If an error occures 
     * inside we return 1 as the last resort
     * 
     * @param long customerID
     *
     * @throws ServerArchipelException
     * 
     * @return int 
     */
    private int getFrequencyForOtherDeliverySchemes(long customerID) 
                                                throws ServerArchipelException {
		Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
        String sqlStatement = null;
        try {
            // The result is the spread between the highest and lowest delivery frequency of the
            // customer's schemes. For example, schemes with frequencies 4 and 1 give 3, and a
            // single scheme gives 0.
            sqlStatement =  
                    "select max(d.frequency) - min(d.frequency)\n" +
                    "      from customerdeliveryscheme cd, deliveryscheme d    \n" +
                    "      where cd.customer_id = ?\n" +
                    "            and cd.deliveryscheme_id = d.deliveryscheme_id    \n";
        	stmt = con.prepareStatement(sqlStatement);
        	stmt.setLong(1, customerID);
        	//Execute the query.
        	rs = stmt.executeQuery();
        	// An aggregate query always returns one row, so with no schemes the value is SQL NULL
        	// and getInt returns 0, not 1. The fallback of 1 applies only when no row comes back
        	// at all.
        	if (!rs.next()) return 1;
        	else return rs.getInt(1);
        } catch (Exception e){
        	ExceptionHandlerServer.handle(e);
            return 1;
        } finally {
    		DbUtils.close(rs, stmt);
    	}
    }
    /**
     * Method processRejectedTransForRouteControl
     * 
     * Its role is, given a routecontrol, to set the processedstatus of every
     * transaction included that has been rejected ad cancelled, the 
     * processedstatus to be also rejected.  
     * 
     * @param long RouteControlID
     *
     * @throws ServerArchipelException
     *
     */
    public void processRejectedTransForRouteControl(long routeControlID) 
                                                throws ServerArchipelException {
		Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
        String sqlStatement = null;

        try {
            sqlStatement =
                    "update routetransaction rt\n" + 
                    "   set rt.processedstatus    = ?,\n" +
                    "       rt.systemuser_id      = ?,\n" + 
                    "       rt.processedbyuser_id = ?,\n" +
                    "       rt.processedtimestamp = ?,\n" +    
                    "       rt.timestamp          = ?\n" +
                    " where rt.approvalstatus = ?\n" +
                    "   and rt.routecontrol_id = ?\n ";   
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;    
            // Transactions with approval status 2 get processed status 2. The same value is bound
            // both as the new status and as the filter.
            stmt.setInt(idx++, 2);
            // The session user is recorded both as the last modifying user and as the processing
            // user.
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            // The processed and row timestamps come from two separate calls to now, so they can
            // differ slightly.
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now() ));
            stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now() ));
            stmt.setInt(idx++, 2);
            stmt.setLong(idx++, routeControlID);
            stmt.executeUpdate();
        } catch (Exception e){
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
    		DbUtils.close(stmt);
    	}
    }
    /**
     * Method UpdateTransactionsForNewlyAddedPerson
     * 
     * Given a routecontrol, fills the empty NumberValue3 of the transactions
     * of type 216 and the empty NumberValue8 of the transactions of type 204
     * with the NumberValue1 of the matching transaction of type 214.
     * 
     * @param long RouteControlID
     *
     * @throws ServerArchipelException
     *
     */

    public void UpdateTransactionsForNewlyAddedPerson(long routeControlID) 
                                                throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmt1 = null;
        
        String sqlStatement= null;
        
        try {
            // The first update copies numbervalue1 of the type 214 transaction into numbervalue3
            // of each type 216 transaction sharing the same numbervalue2. Only rows whose
            // numbervalue3 is null or not positive are touched.
            sqlStatement =
                    "update Routetransaction RTa\n" +
                    "   set RTa.Numbervalue3 = (select Rtb.Numbervalue1\n" +
                    "                             from RouteTransaction RTb\n" +
                    "                            where RTb.Routetransactiontype_Id = ?\n" +
                    "                              and RTa.NumberValue2 = RTb.Numbervalue2)\n" +
                    " where RTa.Routetransactiontype_Id = ?\n" +
                    "   and ((RTa.Numbervalue3 is null) or (RTa.Numbervalue3 <= 0))\n" +
                    "   and RTa.routecontrol_id = ?";
            
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setInt(idx++, 214);

            stmt.setInt(idx++, 216);

            stmt.setLong(idx++, routeControlID);
            
            stmt.executeUpdate();
            
            // The second update fills numbervalue8 of type 204 transactions from numbervalue1 of
            // the type 214 transaction whose numbervalue2 equals the type 204 numbervalue1. These
            // strings have no line breaks, so each fragment relies on its leading spaces to stay
            // separated.
            sqlStatement =
                    "update Routetransaction RTa" +
                    "   set RTa.NumberValue8 = (select Rtb.Numbervalue1" +
                    "                        from RouteTransaction RTb" +
                    "                       where RTb.Routetransactiontype_Id = ?" +
                    "                           and RTa.NumberValue1 = RTb. NumberValue2)" +
                    "  where RTa.Routetransactiontype_Id = ? " +
                    "    and ((RTa.NumberValue8 is null) or (RTa.NumberValue8 <= 0))" +
                    "      and RTa.NumberValue1 is not null" +
                    "    and RTa.routecontrol_id = ?";
            
            stmt1 = con.prepareStatement(sqlStatement);
            idx = 1;
            stmt1.setInt(idx++, 214);
            stmt1.setInt(idx++, 204);
            stmt1.setLong(idx++, routeControlID);
            
            // The two updates run in order on the same connection. If the first fails, the second
            // is never attempted.
            stmt1.executeUpdate();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            // Both statements are closed separately, since either may still be null when an
            // exception occurs before it is prepared.
            DbUtils.close(stmt);
            DbUtils.close(stmt1);
        }
    }

     /**
     * Method hasRouteTransactionInPending
     * 
     * Returns the number of route transactions for specific routecontrol
     * and routetranscactiontransactioncategory that are pending
     * @param long RouteControlID, long routeTransCategory_id
     *
     * @throws ServerArchipelException
     * 
     * @return int
     *
     */    
    public int hasRouteTransactionInPending(long routeControl_id, long routeTransCategory_id) 
                                                            throws ServerArchipelException {
		Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
        String sqlStatement = null;
        try {
            // The count is of pending transactions, meaning approval status 0, in the given
            // category for the route control. Zero means none are pending, including when the
            // query fails.
            sqlStatement =  
                    "select count(distinct rt.routetransaction_id)\n" +
                    "  from routetransaction rt, routetransactiontype rtt\n" +
                    " where rt.routetransactiontype_id = rtt.routetransactiontype_id\n" +
                    "   and rtt.routetransactioncategory_id = ?\n" +
                    "   and rt.routecontrol_id = ?\n" +
                    "   and rt.approvalstatus = ?\n";
        	stmt = con.prepareStatement(sqlStatement);
        	stmt.setLong(1, routeTransCategory_id);
        	stmt.setLong(2, routeControl_id);
        	stmt.setInt(3, 0);
        	//Execute the query.
        	rs = stmt.executeQuery();
        	// Count always yields one row, so this branch is a guard that returns 0.
        	if (!rs.next()) return 0;
        	else return rs.getInt(1);
        } catch (Exception e){
        	ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
    		DbUtils.close(rs, stmt);
    	}
    	
    }
    /**
     * Method getRouteTransactionIdsWithSameMaster
     * 
     * Return a list of ids of Route Transactions that have same master as the 
     * Route Transaction that is passed at the input
     * 
     * @param RouteTransaction routeTransaction
     *
     * @throws ServerArchipelException
     * 
     * @return List<Long> transactionIdList
     *
     */
    public List<Long> getRouteTransactionIdsWithSameMaster(RouteTransaction routeTransaction) 
                                        throws ServerArchipelException {  
    	    	
        List<Long> transactionIdList = new ArrayList<Long>();
		Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
        String sqlStatement = null;
        try {
            sqlStatement =  
                    "select rt.routetransaction_id\n" +
                    "  from routetransaction rt\n" +
                    " where rt.routetransaction_id != ?\n"+
                    " and rt.masterroutetransaction_id = ?\n";
        	stmt = con.prepareStatement(sqlStatement);
        	stmt.setLong(1, routeTransaction.getID());
        	// A transaction without a master causes an exception here. It is handled and an empty
        	// list is returned.
        	stmt.setLong(2,routeTransaction.getMasterRouteTransaction().getID());
        	//Execute the query.
        	rs = stmt.executeQuery();
        	while (rs.next()) {
                transactionIdList.add(rs.getLong(1));
            }
        } catch (Exception e){
        	ExceptionHandlerServer.handle(e);
            // On failure the list built so far is returned, which may be partial if the error came
            // during iteration.
            return transactionIdList;
        } finally {
    		DbUtils.close(rs, stmt);
    	}
        return transactionIdList;
    }
    /**
     * Method getRouteTransactionForInvoiceLineAndTransType
     * 
     * Return a not processed route transaction of specific transaction type
     * for specified invoice header and invoice line
     * 
     * @param InvoiceHeader invoice, InvoiceLine invoiceLine, int transactionType
     *
     * @throws ServerArchipelException
     * 
     * @return RouteTransaction routetransaction
     *
     */
    public RouteTransaction getRouteTransactionForInvoiceLineAndTransType(
                    InvoiceHeader invoice, 
                    InvoiceLine invoiceLine,
                    int transactionType) throws ServerArchipelException {  
    	    	
        Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
        String sqlStatement = null;
        RouteTransaction routetransaction =  null;
        try {
            // Only transactions with processed status 0 are matched. If several qualify, only the
            // first row returned is loaded, with no defined order.
            sqlStatement =  
                    "select rt.routetransaction_id\n" +
                    "  from routetransaction rt\n" +
                    " where rt.invoiceheader_id = ?\n" +
                    "   and rt.invoiceline_id = ?\n"+
                    "   and rt.routetransactiontype_id = ?\n"+
                    "   and rt.processedstatus = ?";
        	stmt = con.prepareStatement(sqlStatement);
        	stmt.setLong(1, invoice.getID());
        	stmt.setLong(2,invoiceLine.getID());
        	stmt.setInt(3,transactionType);
        	stmt.setInt(4, 0);
        	//Execute the query.
        	rs = stmt.executeQuery();
        	if (rs.next()){
        		routetransaction = new RouteTransaction(rs.getLong(1));
        		// The object is created with just its ID, and load fills the remaining fields.
        		this.load(routetransaction);
        	}
        } catch (Exception e){
            ExceptionHandlerServer.handle(e);
        	// A failure, including one during load, returns whatever was assigned so far, which
        	// may be an object that is not fully loaded.
        	return routetransaction;
    	} finally {
    		DbUtils.close(rs, stmt);
    	}
        return routetransaction;
    }    

    /**
     * Method getRouteTansactionForRouteControl
     * 
     * Return a route transaction of specific transaction type for specified
     * route control
     * 
     * @param int transactionType, long routeControlID
     *
     * @throws ServerArchipelException
     * 
     * @return RouteTransaction routetransaction
     *
     */
    public RouteTransaction getRouteTansactionForRouteControl(int transactionType, long routeControlID) 
                                                throws ServerArchipelException {  
    	    	
        Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
    	ResultSet rs = null;
        String sqlStatement = null;
        RouteTransaction routetransaction =  null;
        try {
            
            // There is no order clause, so when several transactions of the type exist for the
            // route control, the one returned is whichever the database yields first.
            sqlStatement =  
                    "select rt.routetransaction_id\n" +
                    "  from routetransaction rt\n" +
                    " where rt.routetransactiontype_id = ?\n" +
                    "   and rt.routecontrol_id = ?";
        	stmt = con.prepareStatement(sqlStatement);
        	stmt.setInt(1,transactionType);
        	stmt.setLong(2, routeControlID);
        	//Execute the query.
        	rs = stmt.executeQuery();
        	if (rs.next()){
        		routetransaction = new RouteTransaction(rs.getLong(1));
        		this.load(routetransaction);
        	}
        } catch (Exception e){
            ExceptionHandlerServer.handle(e);
        	return routetransaction;
    	} finally {
    		DbUtils.close(rs, stmt);
    	}
        return routetransaction;
    }    
    /**
     * Method approveAllTransForRouteControl
     * approve all not approved transactions for a special route control
     * 
     * @param long routeControlID, String logMessage
     *
     * @throws ServerArchipelException
     *
     */


    public void approveAllTransForRouteControl(long routeControlID, String logMessage) 
                                                    throws ServerArchipelException {

		Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
        String sqlStatement = null;

        try {
            // Only transactions still at approval status 0 are set to 1, so already approved or
            // rejected ones keep their state. The log message is written into processerrormessage.
            sqlStatement = 
                    "update routetransaction rt\n" +
                    "   set rt.approvalstatus    = ?,\n" +
                    "       rt.systemuser_id      = ?,\n" + 
                    "       rt.timestamp          = ?,\n" +
                    "       rt.processerrormessage = ?,\n" +
                    "       rt.approvedbysystemuser_id = ?,\n" +
                    "       rt.approvaltimestamp = ?\n" +
                    " where rt.routecontrol_id = ?\n" +
                    "  and rt.approvalstatus = 0";
            stmt = con.prepareStatement(sqlStatement);
            // One user ID and one timestamp are shared by the modification columns and the
            // approval columns.
            long sysUserID = getSession().getSysUserProfile().getID();
            Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now() );
            int idx = 1;
            stmt.setInt(idx++, 1);
            stmt.setLong(idx++, sysUserID);
            stmt.setTimestamp(idx++, timestamp);
            stmt.setString(idx++, logMessage);
            stmt.setLong(idx++, sysUserID);  
            stmt.setTimestamp(idx++, timestamp);
            stmt.setLong(idx++, routeControlID);
            stmt.executeUpdate();
        } catch (Exception e){
        	ExceptionHandlerServer.handle(e);
            return;
        } finally {
    		DbUtils.close(stmt);
    	}
    	
    }
    /**
     * Method getApplyPaymentTransactionsForRoute
     * select all apply payment transactions (approved, not processed)
     * for the route control and stop of the invoice
     * 
     * @param InvoiceHeader invoice
     *
     * @throws ServerArchipelException
     * 
     * @return List<RouteTransaction> 
     *
     */


    public List<RouteTransaction> getApplyPaymentTransactionsForRoute(InvoiceHeader invoice) 
                                                    throws ServerArchipelException {

		Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStatement1 = null;
        List<RouteTransaction> routeTransactionList = new ArrayList<RouteTransaction>();
        
        try {
            // This selects transactions of type 752 on the invoice's route control and stop that
            // have approval status 1 and processed status 0.
            sqlStatement1 = 
             "select RT.ROUTETRANSACTION_ID,\n" +
             "       RT.NUMBERVALUE1,\n" +
             "       RT.DOUBLEVALUE1,\n" +
             "       RT.PROCESSERRORMESSAGE\n" +
             "  from ROUTETRANSACTION RT\n" +
             " where RT.ROUTECONTROL_ID = ?\n" +
             "   and RT.STOP_ID = ?\n" +
             "   and RT.ROUTETRANSACTIONTYPE_ID = ?\n" +
             "   and RT.APPROVALSTATUS = ?\n" +
             "   and RT.PROCESSEDSTATUS = ?";

            stmt = con.prepareStatement(sqlStatement1);
            stmt.setLong(1, invoice.getRouteControl().getID());
            stmt.setLong(2, invoice.getStop().getID());
            stmt.setInt(3, 752);
            stmt.setInt(4, 1);
            stmt.setInt(5, 0);
            rs = stmt.executeQuery();
            while (rs.next()) {
                int index = 1;
                // Only the ID, numbervalue1, doublevalue1 and the error message are filled in. The
                // returned objects are not fully loaded.
                RouteTransaction routeTransaction = new RouteTransaction();
                routeTransaction.setID(rs.getLong(index++));
                // A SQL NULL numbervalue1 or doublevalue1 comes back as 0.
                routeTransaction.setNumberValue1(rs.getLong(index++));
                routeTransaction.setDoubleValue1(rs.getDouble(index++));
                routeTransaction.setProcessErrorMessage(rs.getString(index++));
                
                routeTransactionList.add(routeTransaction);
            }
        } catch (Exception e){
            ExceptionHandlerServer.handle(e);
            return routeTransactionList;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return routeTransactionList;
    }
    /**
     * Method updateTransWithIHToProcessed
     * Sets the processed status and error message of the route transactions
     * of type 751 linked to the invoice header through their AR transaction
     * and of the route transactions of type 750 of the invoice header
     * 
     * 
     * @param long invoiceHeaderID, int status, String errorMessage
     *
     * @throws ServerArchipelException
     * 
     * @return void
     *
     */
    public void updateTransWithIHToProcessed(long invoiceHeaderID, int status, 
            String errorMessage) throws ServerArchipelException {

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String updateStatement = null;
        try {
            // Two sets are updated. The first is type 751 transactions whose numbervalue1 holds an
            // AR transaction ID belonging to the invoice. The second is type 750 transactions
            // pointing to the invoice directly. The union removes duplicate IDs.
            updateStatement =
                    "update ROUTETRANSACTION RT\n" +
                    "   set RT.PROCESSEDSTATUS     = ?,\n" +
                    "       RT.PROCESSEDBYUSER_ID  = RT.SYSTEMUSER_ID,\n" +
                    "       RT.PROCESSERRORMESSAGE = ?\n" +
                    " where RT.ROUTETRANSACTION_ID in\n" +
                    "       (select R.ROUTETRANSACTION_ID\n" +
                    "          from ROUTETRANSACTION R, ARTRANSACTION ART, INVOICEHEADER IH\n" +
                    "         where ART.ARTRANSACTION_ID = R.NUMBERVALUE1\n" +
                    "           and ART.INVOICEHEADER_ID = IH.INVOICEHEADER_ID\n" +
                    "           and IH.INVOICEHEADER_ID = ?\n" +
                    "           and R.ROUTETRANSACTIONTYPE_ID = ?\n" +
                    "        union\n" +
                    "        select R.ROUTETRANSACTION_ID\n" +
                    "          from ROUTETRANSACTION R\n" +
                    "         where R.INVOICEHEADER_ID = ?\n" +
                    "           and R.ROUTETRANSACTIONTYPE_ID = ?)";

            stmt = con.prepareStatement(updateStatement);
            stmt.setInt(1, status);
            stmt.setString(2, errorMessage);
            stmt.setLong(3, invoiceHeaderID);
            stmt.setLong(4, 751L);
            stmt.setLong(5, invoiceHeaderID);
            stmt.setLong(6, 750L);
            stmt.executeUpdate();

            
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * This looks for an earlier unprocessed type 300 transaction on the same route and stop, or on
     * the same customer link when there is no stop, with the same numbervalue7, and returns its
     * master ID. The lowest transaction ID wins. If nothing is found, the passed master ID is
     * returned unchanged.
     */
    public long getOldMasterRouteTransactionID(TransactionDTO garmentTrans, long masterRouteTransactionID) throws ServerArchipelException {
       
        ResultSet rs = null;
    	Connection con = Transaction.getConnection();
    	PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            sqlStatement = "select RT.MASTERROUTETRANSACTION_ID from ROUTETRANSACTION RT \n"+
            "where RT.ROUTECONTROL_ID = ? \n" + (garmentTrans.getStopID() != null ? "and RT.STOP_ID = ? \n" : "and RT.CUSTOMER_LINK_ID = ? ") +
            "and RT.NUMBERVALUE7 = ? \n" +
            "and RT.ROUTETRANSACTIONTYPE_ID = ? \n" + 
            "and RT.PROCESSEDSTATUS = ? \n" + 
            "and RT.ROUTETRANSACTION_ID != ? \n" +
            "order by RT.ROUTETRANSACTION_ID asc \n";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, garmentTrans.getRouteID());
            stmt.setLong(idx++, garmentTrans.getStopID() != null ? garmentTrans.getStopID() : garmentTrans.getCustomerID());
            stmt.setLong(idx++, garmentTrans.getLong7());
            stmt.setLong(idx++, 300L);  
            stmt.setInt(idx++, 0);
            // The passed master ID is also used to exclude that transaction ID from the search, so
            // a transaction is never matched against itself.
            stmt.setLong(idx, masterRouteTransactionID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                masterRouteTransactionID = rs.getLong(1);
            }
        } catch (Exception e){
    		ExceptionHandlerServer.handle(e);
            // On error, the input master ID is returned as if no older one had been found.
            return masterRouteTransactionID;
        } finally {
    		DbUtils.close(rs, stmt);
    	}
        return masterRouteTransactionID;
    }
}
