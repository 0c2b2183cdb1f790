/*
 * Reads and writes rows of the WEBPORTALPAYMENTSESSION table as WebPortalPaymentSession objects,
 * using the connection held by Transaction. The constructor fills the inherited CREATE, STORE,
 * REMOVE, LOAD and lock statements from the private static builders. Create and store both go
 * through createOrStore, whose bind order must match the insert and update column lists. Full
 * loads read thirteen columns in the fixed order of the select builders and hold web user and
 * customer as ID-only objects until loadDetails fills them. Extra queries return partial sessions
 * for a customer or a transaction lookup key, and one delete clears sessions by web user and
 * customer.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.WebPortalPaymentSession;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.WEBUser;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public class PDWebPortalPaymentSession extends PersistenceDelegate<WebPortalPaymentSession> {
    	   
    /**
     * Builds the SQL once per instance; each builder is static and takes no input, so every
     * instance holds identical statements.
     */
    public PDWebPortalPaymentSession() {
		CREATE    = getSQLInsert(); 
	    STORE     = getSQLUpdate(); 
	    REMOVE    = getSQLDelete(); 
	    LOAD      = getSQLSelectOneRecord(); 
	    LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo(); 
	}
    
    @Override
	public ArrayList<WebPortalPaymentSession> getCollection(SelectionCriteria sc) throws ServerArchipelException
    {
    	Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<WebPortalPaymentSession> al = null;
        try {
         
           // The select ends in where 0 = 0, so a criteria clause can always be appended with AND;
           // with no criteria every row is returned.
           String sqlStatement = getSQLSelectAll();
           String sqlWhere = getSQLWhere(sc);
           if (sqlWhere != null)
          	 sqlStatement += (" AND " + sqlWhere);
           stmt = con.prepareStatement(sqlStatement);
           // Variables are bound only when a clause was added, since the bare select has no
           // placeholders.
           if (sqlWhere != null)
               doBindVariables(stmt, sc);
           rs = stmt.executeQuery();
           // The fetch size only sets the list's initial capacity; the list still grows with every
           // row read.
           al = new ArrayList<WebPortalPaymentSession>(rs.getFetchSize());
           while (rs.next()) { 
                // Columns are read by position, so this order must match getSQLSelectAll; web user
                // and customer become objects holding only their IDs.
                int index = 1;
                WebPortalPaymentSession webportalpaymentsession = new WebPortalPaymentSession(rs.getLong(index++));
                webportalpaymentsession.setTransactionLookupKey(rs.getLong(index++));
                webportalpaymentsession.setWebUser(new WEBUser(rs.getLong(index++)));
                webportalpaymentsession.setCustomer(new Customer(rs.getLong(index++)));
                webportalpaymentsession.setReference(rs.getString(index++));
                webportalpaymentsession.setStartTimestamp(rs.getTimestamp(index++));
                webportalpaymentsession.setAmount(rs.getDouble(index++));
                webportalpaymentsession.setOpenCreditAmount(rs.getDouble(index++));
                webportalpaymentsession.setEnvironment(rs.getByte(index++));
                webportalpaymentsession.setProcessOpenCredits(rs.getByte(index++));
                webportalpaymentsession.setPaymentSurcharge(rs.getDouble(index++));
                webportalpaymentsession.setSystemUserID(rs.getLong(index++));
                webportalpaymentsession.setTimestamp(rs.getTimestamp(index++));
                al.add(webportalpaymentsession); 
           }
        } catch (Exception e) {
           // Failures go to the shared handler, and the result set and statement are closed in
           // every case.
           ExceptionHandlerServer.handle(e);
        } finally {
           DbUtils.close(rs, stmt);
        }
        return al;
    }    
    
    @Override
	public void loadInfo(PreparedStatement stmt, WebPortalPaymentSession webportalpaymentsession) throws SQLException
    {   
        int index = 1;
        ResultSet rs = null; 
        try {
            // The ID fills the single placeholder of the LOAD statement.
            stmt.setLong(1, webportalpaymentsession.getID()); 
            rs = stmt.executeQuery();
            // A missing row is reported as an SQLException with vendor code 1403 and an empty
            // message and state.
            if (!rs.next())
                throw new SQLException("", "", 1403);
            // Column 1 is the ID the caller already set, so reading starts at column 2.
            index = 2;
            webportalpaymentsession.setTransactionLookupKey(rs.getLong(index++));
            webportalpaymentsession.setWebUser(new WEBUser(rs.getLong(index++)));
            webportalpaymentsession.setCustomer(new Customer(rs.getLong(index++)));
            webportalpaymentsession.setReference(rs.getString(index++));
            webportalpaymentsession.setStartTimestamp(rs.getTimestamp(index++));
            webportalpaymentsession.setAmount(rs.getDouble(index++));
            webportalpaymentsession.setOpenCreditAmount(rs.getDouble(index++));
            webportalpaymentsession.setEnvironment(rs.getByte(index++));
            webportalpaymentsession.setProcessOpenCredits(rs.getByte(index++));
            webportalpaymentsession.setPaymentSurcharge(rs.getDouble(index++));
            webportalpaymentsession.setSystemUserID(rs.getLong(index++));
            webportalpaymentsession.setTimestamp(rs.getTimestamp(index++));
        } finally {
        	DbUtils.close(rs);
        }
    }
    
    /**
     * Replaces the ID-only web user and customer set by the loaders with fully loaded records;
     * both objects must already be present on the session.
     */
    @Override
	public void loadDetails(WebPortalPaymentSession webportalpaymentsession) throws ServerArchipelException
    {
          genericLoadInfo(webportalpaymentsession.getWebUser());
          genericLoadInfo(webportalpaymentsession.getCustomer());
    }    
  
    /**
     * Binds one session into either the insert or the update and executes it, returning the new ID
     * on create and 0 on store. The insert takes the ID and then twelve columns; the update takes
     * the same twelve columns and then the ID for its where clause, so each statement takes
     * thirteen values. Example: on create the ID is parameter 1 and the timestamp 13; on store the
     * fields start at 1, the timestamp lands at 12 and the ID at 13.
     */
    public long createOrStore(PreparedStatement stmt, WebPortalPaymentSession webportalpaymentsession, long sysUserID, boolean createOperation) throws SQLException
    { 
		long id = 0;
		int index = 1;
		
		if (createOperation){ 
        	try {
                // The next ID for this table is set on the object before binding, so the object
                // keeps it even if the insert later fails.
                id = getTableNextID("WEBPORTALPAYMENTSESSION");
           } catch (Exception ex) {
                // Any failure to get the ID is rewrapped as an SQLException with a localized
                // message, keeping the cause.
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex); 
           }
           webportalpaymentsession.setID(id);
           stmt.setLong(index++, webportalpaymentsession.getID());
		}
		stmt.setLong(index++, webportalpaymentsession.getTransactionLookupKey());
        // Web user and customer must be non-null here; only their IDs are stored.
        stmt.setLong(index++, webportalpaymentsession.getWebUser().getID());
		stmt.setLong(index++, webportalpaymentsession.getCustomer().getID());
		stmt.setString(index++, webportalpaymentsession.getReference());
		stmt.setTimestamp(index++, webportalpaymentsession.getStartTimestamp());
		stmt.setDouble(index++, webportalpaymentsession.getAmount());
		stmt.setDouble(index++, webportalpaymentsession.getOpenCreditAmount());
		stmt.setByte(index++, webportalpaymentsession.getEnvironment());
		stmt.setByte(index++, webportalpaymentsession.getProcessOpenCredits());
		stmt.setDouble(index++, webportalpaymentsession.getPaymentSurcharge());
		
       // The audit columns take the acting system user and the current local time, not values from
       // the object.
       stmt.setLong(index++, sysUserID); 
       stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now())); 
		if (!createOperation) 
			stmt.setLong(index, webportalpaymentsession.getID());
		int rows = stmt.executeUpdate(); 
        // An update that matched no row is reported with vendor code 1403, the same signal
        // loadInfo uses for a missing row.
        if (!createOperation && rows == 0)
        	throw new SQLException("", "", 1403);
        return id; 
    }
    
    /**
     * Returns every session of the customer, each filled only with its ID, web user ID and start
     * timestamp; the list is empty when none match.
     */
    public List<WebPortalPaymentSession> getInfoForCustomer(long customerID) throws ServerArchipelException{
    	int index = 1;
    	Connection con = Transaction.getConnection();
    	ResultSet rs = null;
    	PreparedStatement stmt = null;
    	List<WebPortalPaymentSession> webPortalPaymentSessionList = new ArrayList<WebPortalPaymentSession>();
    	
    	String sqlStatement = "select WPL.WEBPORTALPAYMENTSESSION_ID, WPL.WEBUSER_ID, WPL.STARTTIMESTAMP\n" +
                			  "  from WEBPORTALPAYMENTSESSION WPL\n" +
    						  " where WPL.CUSTOMER_ID = ?"; 
    	try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index, customerID);
			rs = stmt.executeQuery();
			while (rs.next()){
				// Reset for each row, because the same counter was already used for the bind.
				index = 1;
				WebPortalPaymentSession webportalpaymentsession = new WebPortalPaymentSession(rs.getLong(index++));
                webportalpaymentsession.setWebUser(new WEBUser(rs.getLong(index++)));
                webportalpaymentsession.setStartTimestamp(rs.getTimestamp(index++));
                webPortalPaymentSessionList.add(webportalpaymentsession);
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);			
		} finally {
			DbUtils.close(rs, stmt);
		}
    	return webPortalPaymentSessionList;
    }
    
    /**
     * Deletes every session row for the given web user and customer pair; matching no rows raises
     * nothing.
     */
    public void deleteWebPortalSession(long webUserID, long customerID) throws ServerArchipelException{
    	Connection conn = null;
    	PreparedStatement stmt = null;
    	
    	try {
    		conn = Transaction.getConnection();
			String sqlStatement = "delete from WEBPORTALPAYMENTSESSION WPS where WPS.WEBUSER_ID = ? and WPS.CUSTOMER_ID = ?";
			stmt = conn.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, webUserID);
			stmt.setLong(index, customerID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
    }
    
    /**
     * Builds a session holding only amount, open credit amount, process open credits flag and
     * start timestamp, with no ID set. When several rows share the lookup key, the last one read
     * wins; when none match, null is returned.
     */
    public WebPortalPaymentSession getInfoForCardConnectPayment(long transactionLookupKey) throws ServerArchipelException{
    	Connection con = Transaction.getConnection();
    	ResultSet rs = null;
    	PreparedStatement stmt = null;
    	String sqlStatement = "select WPPS.AMOUNT,\n" +
    						  "WPPS.OPENCREDITAMOUNT,\n" +
    						  "WPPS.PROCESSOPENCREDITS,\n"+
    						  "WPPS.STARTTIMESTAMP\n" +
    						  "from WEBPORTALPAYMENTSESSION WPPS\n" +
    						  "where WPPS.TRANSACTIONLOOKUPKEY = ?";
    	WebPortalPaymentSession webPortalPaymentSession = null;
    	
    	try {
    		int index = 1;
        	stmt = con.prepareStatement(sqlStatement);
        	stmt.setLong(index, transactionLookupKey);
			rs = stmt.executeQuery();
			
			while (rs.next()){
				index = 1;
				webPortalPaymentSession =  new WebPortalPaymentSession();
				webPortalPaymentSession.setAmount(rs.getDouble(index++));
				webPortalPaymentSession.setOpenCreditAmount(rs.getDouble(index++));
				webPortalPaymentSession.setProcessOpenCredits(rs.getByte(index++));
				webPortalPaymentSession.setStartTimestamp(rs.getTimestamp(index));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
    	return webPortalPaymentSession;
    }
    
    
    @Override
	public long create(PreparedStatement stmt, WebPortalPaymentSession webportalpaymentsession, long sysUserID) throws SQLException
    { 
    	return createOrStore(stmt, webportalpaymentsession, sysUserID, true);
    }

    /**
     * The 0 result of createOrStore is discarded; an update that matches no row surfaces as the
     * 1403 SQLException.
     */
    @Override
	public void store(PreparedStatement stmt, WebPortalPaymentSession webportalpaymentsession, long sysUserID) throws SQLException
    {
    	createOrStore(stmt, webportalpaymentsession, sysUserID, false);
    }

	/**
	 * Once the session row exists, its lines are stored under the new session ID; the stream
	 * copies them into an ArrayList, and nothing is stored when there are no lines.
	 */
	@Override
	protected void actionsAfterCreatePO(WebPortalPaymentSession webPortalPaymentSession) throws ServerArchipelException{
		
    	if (!ABSCollectionsUtils.isEmpty(webPortalPaymentSession.getLines()))
       		genericStoreAll(webPortalPaymentSession.getID(), 
       						(List) webPortalPaymentSession.getLines().stream().collect(Collectors.toCollection(ArrayList::new)));
	}
    
    private static String getSQLSelectAll() {
         return
    " select WEBPORTALPAYMENTSESSION_ID, TRANSACTIONLOOKUPKEY, WEBUSER_ID, CUSTOMER_ID, " +
    "REFERENCE, STARTTIMESTAMP, AMOUNT, OPENCREDITAMOUNT, ENVIRONMENT, PROCESSOPENCREDITS, " +
    "PAYMENTSURCHARGE, SYSTEMUSER_ID, TIMESTAMP " +
    " from WEBPORTALPAYMENTSESSION " +
    " where 0 = 0 ";
    }

    private static String getSQLSelectOneRecord() {
            return
    " select WEBPORTALPAYMENTSESSION_ID, TRANSACTIONLOOKUPKEY, WEBUSER_ID, CUSTOMER_ID, " +
    "REFERENCE, STARTTIMESTAMP, AMOUNT, OPENCREDITAMOUNT, ENVIRONMENT, PROCESSOPENCREDITS, " +
    "PAYMENTSURCHARGE, SYSTEMUSER_ID, TIMESTAMP " +
    " from WEBPORTALPAYMENTSESSION " +
    " where WEBPORTALPAYMENTSESSION_ID = ? ";
    }

    /**
     * Thirteen placeholders, one per listed column, in the order createOrStore binds on create.
     */
    private static String getSQLInsert() {
            return
    " insert into WEBPORTALPAYMENTSESSION " +
    " (WEBPORTALPAYMENTSESSION_ID, TRANSACTIONLOOKUPKEY, WEBUSER_ID, CUSTOMER_ID, " +
    "REFERENCE, STARTTIMESTAMP, AMOUNT, OPENCREDITAMOUNT, ENVIRONMENT, PROCESSOPENCREDITS, " +
    "PAYMENTSURCHARGE, SYSTEMUSER_ID, TIMESTAMP " +
    ") " +
    " values ( " + getParams(13) + " )";
    }
    
    /**
     * Twelve set placeholders followed by the ID, matching the order createOrStore binds on store.
     */
    private static String getSQLUpdate() {
        return
    " update WEBPORTALPAYMENTSESSION " +
    " set "    +
    " TRANSACTIONLOOKUPKEY = ?, WEBUSER_ID = ?, CUSTOMER_ID = ?, " +
    "REFERENCE = ?, STARTTIMESTAMP = ?, AMOUNT = ?, OPENCREDITAMOUNT = ?, ENVIRONMENT = ?, " +
    "PROCESSOPENCREDITS = ?, PAYMENTSURCHARGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
    " where WEBPORTALPAYMENTSESSION_ID = ? ";
    }
    
    /**
     * Removes rows by transaction lookup key, so every session sharing that key is deleted
     * together.
     */
    private static String getSQLDelete() {
        return
    " delete from WEBPORTALPAYMENTSESSION " +
    "where TRANSACTIONLOOKUPKEY = ? ";
    }
    
    /**
     * Locks the session row until the transaction ends and returns the audit columns that
     * createOrStore writes.
     */
    private static String getLockAndGetUpdateInfo() {
        return
    " select SYSTEMUSER_ID, TIMESTAMP" +
    " from WEBPORTALPAYMENTSESSION" +
    " where WEBPORTALPAYMENTSESSION_ID = ? for update ";
    }
    
}
