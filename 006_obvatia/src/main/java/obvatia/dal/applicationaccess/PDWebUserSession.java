/*
 * Persists web user sessions in the WEBUSERSESSION table, each linking a web session ID to an
 * optional customer and an optional web user. The constructor fills the inherited CREATE, STORE,
 * REMOVE and LOAD statements from the private SQL builders, and createOrStore and loadInfo follow
 * their placeholder and column order when binding and reading. create refuses a second row for a
 * web session ID that is already stored. getFirstWebuserSessionForCustomer finds a session ID for
 * a customer and loads it through loadInfo. Customer and web user are held as ID-only objects, and
 * SQL NULL maps to a null reference in both directions.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.WebUserSession;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.WEBUser;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDWebUserSession extends PersistenceDelegate<WebUserSession>
{
    /**
     * The four statements are built once per instance, so changing a column list in one builder
     * needs the matching change in createOrStore, loadInfo or getCollection.
     */
    public PDWebUserSession()
    {
        CREATE = getSQLInsert();
        STORE  = getSQLUpdate();
        REMOVE = getSQLDelete();
        LOAD   = getSQLSelectOneRecord();
    }
    /**
     * Returns every session matching the criteria, mapping a null CUSTOMER_ID or WEBUSER_ID to a
     * null reference rather than to an object with ID 0.
     */
    @Override
    public ArrayList getCollection(SelectionCriteria sc) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {
            String sqlStatement = getSQLSelectAll();
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                // The base select already ends in where 0=0, so criteria are joined with AND
                // instead of WHERE.
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);

            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }

            rs = stmt.executeQuery();

            al = new ArrayList(rs.getFetchSize());

            // build objects
            while (rs.next()) {
                int idx = 1;
                WebUserSession webusersession = new WebUserSession(rs.getLong(idx++));
                webusersession.setWebSessionID(rs.getString(idx++));
                
                // getLong returns 0 for SQL NULL, so wasNull is what tells a missing customer
                // apart from ID 0.
                long id = rs.getLong(idx++);
                if(rs.wasNull())
                {
                    webusersession.setCustomer(null);
                }
                else
                {
                    webusersession.setCustomer(new Customer(id));
                }
                id = rs.getLong(idx++);
                if(rs.wasNull()) {
                    webusersession.setWebUser(null);
                }
                else {
                    webusersession.setWebUser(new WEBUser(id));
                }
                
                
                al.add(webusersession);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public void loadInfo(PreparedStatement stmt, WebUserSession po) throws Exception
    {
        // One counter serves both the bind and the reads: it binds parameter 1, then reads columns
        // 2 to 4 with the same counter, matching the LOAD select order.
        int index = 1;
        WebUserSession webusersession = po;
        ResultSet rs = null;

        try {
            stmt.setLong(index++, webusersession.getID());

            rs = stmt.executeQuery();

            // When no row matches, an SQLException with vendor code 1403 is thrown instead of
            // leaving the object partly filled.
            if (rs.next() == false) {
                throw new SQLException("", "", 1403);
            }
            webusersession.setWebSessionID(rs.getString(index++));
            long id = rs.getLong(index++);
            // The customer and the web user are both loaded here; SQL NULL clears them.
            if(rs.wasNull())
            {
                webusersession.setCustomer(null);
            }
            else
            {
                webusersession.setCustomer(new Customer(id));
            }
            id = rs.getLong(index++);
            if(rs.wasNull()) {
                webusersession.setWebUser(null);
            }
            else {
                webusersession.setWebUser(new WEBUser(id));
            }
        }
        finally
        {
            DbUtils.close(rs);
        }
    }

    /**
     * Shares one bind sequence between INSERT and UPDATE. On create it takes the next
     * WEBUSERSESSION ID, stores it on the object and binds it as parameter 1, so the session ID,
     * customer and web user take parameters 2 to 4. On update those three take parameters 1 to 3,
     * and the object's ID goes to parameter 4 for the WHERE. It returns the new ID on create and 0
     * on update.
     */
    public long createOrStore(PreparedStatement stmt, PersistentObject po, boolean createOperation) throws Exception
    {
        long id = 0;
        int index = 1;
        WebUserSession webusersession = (WebUserSession) po;
        
        if (createOperation) {
            try {
                id = getTableNextID(Transaction.getConnection(), "WEBUSERSESSION");
            } catch (SQLException ex) {
                // A failure to get the next ID is rethrown with a message from the resource
                // bundle, keeping the original exception as its cause.
                throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
            }
            webusersession.setID(id);
            stmt.setLong(1, webusersession.getID());
            index++;
        }

        stmt.setString(index++, webusersession.getWebSessionID());
        if(webusersession.getCustomer() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        }
        else {
            stmt.setLong(index++, webusersession.getCustomer().getID());           
        }
        if (webusersession.getWebUser() == null) {
            stmt.setNull(index++, Types.NUMERIC);
        }
        else {
            stmt.setLong(index++, webusersession.getWebUser().getID());
        }
        
        
        if (createOperation == false) //update
        {
            stmt.setLong(index++, po.getID());
        }

        // An update that changes no row throws an SQLException with vendor code 1403.
        if ((stmt.executeUpdate() == 0) && (createOperation == false)) {
            throw new SQLException("", "", 1403);
        }
        return id;
    }

    @Override
    public long create(PreparedStatement stmt, WebUserSession po, long sysUserID) throws Exception 
    {
        return createOrStore(stmt, po, true);
    }

    @Override
    public void store(PreparedStatement stmt, WebUserSession po, long sysUserID) throws Exception 
    {
        createOrStore(stmt, po, false);
    }

    /**
     * The always-true where 0=0 gives getCollection a clause it can extend with AND.
     */
    private static String getSQLSelectAll() 
    {
        StringBuilder sql = new StringBuilder();
        sql.append(" select WEBUSERSESSION_ID, WEBSESSION_ID, CUSTOMER_ID, WEBUSER_ID ");
        sql.append(" from WEBUSERSESSION ");
        sql.append(" where 0=0");
        return sql.toString();
    }

    private static String getSQLSelectOneRecord() {
        StringBuilder sql = new StringBuilder();
        sql.append(" select WEBUSERSESSION_ID, WEBSESSION_ID, CUSTOMER_ID, WEBUSER_ID ");
        sql.append(" from WEBUSERSESSION ");
        sql.append(" where WEBUSERSESSION_ID = ? ");
        return sql.toString();
    }

    private static String getSQLInsert() {
        StringBuilder sql = new StringBuilder();
        sql.append(" insert into WEBUSERSESSION ");
        sql.append(" (WEBUSERSESSION_ID, WEBSESSION_ID, CUSTOMER_ID, WEBUSER_ID ) ");
        sql.append(" values ( ").append(getParams(4) ).append(" )");
        return sql.toString();
    }

    private static String getSQLUpdate() {
        StringBuilder sql = new StringBuilder();
        sql.append(" update WEBUSERSESSION ");
        sql.append(" set  WEBSESSION_ID = ?, CUSTOMER_ID = ?, WEBUSER_ID = ? ");
        sql.append(" where WEBUSERSESSION_ID = ? ");
        return sql.toString();
    }

    private static String getSQLDelete() {
        StringBuilder sql = new StringBuilder();
        sql.append(" delete from WEBUSERSESSION where WEBUSERSESSION_ID = ? ");
        return sql.toString();
    }
    
        
    /**
     * Returns a loaded session for the customer, or null when the lookup yields no ID. The value
     * comes back through ABSNumberUtils.toInt with -1 as the fallback, so any result of -1 or
     * lower counts as not found. The WHERE 1 = 1 in the query gives the criteria condition a
     * clause to follow.
     */
    public WebUserSession getFirstWebuserSessionForCustomer(long custID) throws ServerArchipelException {       
        WebUserSession webUserSession = null;
        long id = -1;
        
        //Look for an existing webusersession for the same customer.
        String sqlString = " SELECT WUS.WEBUSERSESSION_ID FROM WEBUSERSESSION WUS WHERE 1 = 1  ";        
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("WUS.CUSTOMER_ID", 1, custID, 9);
        
        id = ABSNumberUtils.toInt(selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc),-1);
        
        if(id > -1) {
            webUserSession = new WebUserSession(id);
            loadInfo(webUserSession);
        }
        
        return webUserSession;
    }
    
    /**
     * Skips the insert and returns -1 when a row with the same web session ID already exists, so a
     * repeated session gets -1 instead of a new ID. Outside conversion mode, the before and after
     * hooks run around createInfo.
     */
    @Override
    public long create(WebUserSession obj, boolean logUniqueConstrainedException) throws ServerArchipelException
    {
        
        // Look for existing webusersession for the same session ID.
        if (getFirstWebuserSessionForSession(obj.getWebSessionID()))
        {
            return -1;
        }
        
        long id = -1;
        
        // execute only if not in conversion
        if (getSession().isConversion() == false) {
            actionsBeforeCreatePO(obj);
        }
        
        try
        {
            setLogUniqueConstrainedException(logUniqueConstrainedException);
            id = createInfo(obj);
        }
        finally
        {
            // Resetting the flag to true in finally keeps a false setting from carrying into later
            // creates, even when createInfo throws.
            setLogUniqueConstrainedException(true);
        }
        
        if (getSession().isConversion() == false) {
            actionsAfterCreatePO(obj);
        }
        
        return id;
    }
    
    /**
     * Answers whether any WEBUSERSESSION row has this web session ID. existSession starts false,
     * and only a fetched row sets it to true.
     */
    public boolean getFirstWebuserSessionForSession(String webSessionID) throws ServerArchipelException
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean existSession = false;

        String sqlString = " SELECT WUS.WEBUSERSESSION_ID FROM WEBUSERSESSION WUS WHERE WUS.WEBSESSION_ID =?";
                
        try
        {
            stmt = con.prepareStatement(sqlString);
            stmt.setString(1, webSessionID);

            rs = stmt.executeQuery();
            if(rs.next())
            {
                existSession = true;
            }
        }
        catch(SQLException e)
        {
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            DbUtils.close(rs, stmt);
        }		
        return existSession;
    }
}
