/*
 * Reads audit-trail rows for one table and maps request properties to audit column names.
 * getAuditTableDetails passes the table name of an ATableList to the database function
 * f_audit_piped. It wraps that call in an outer select so SelectionCriteria can filter the output
 * through getSQLWhere and doBindVariables, then turns each row into a ViewTableListDetails by
 * column position. getDBColumnByProperty supplies the column names those criteria refer to. The
 * inherited load, loadInfo, create and store hooks are overridden but hold no persistence logic of
 * their own.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ATableList;
import obvatia.bl.applicationaccess.ViewTableListDetails;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDViewTableListDetails 
	extends PersistenceDelegate<ViewTableListDetails>
{
    @Override
    public ArrayList<ViewTableListDetails> getCollection(SelectionCriteria sc) throws ServerArchipelException 
    {        
        return null;
    }

    /**
     * Each known property key returns its column name, and any other key ends in
     * IllegalArgumentException. Matching is exact and case-sensitive, and a null property throws
     * NullPointerException at the first equals call.
     */
    @Override
    public String getDBColumnByProperty(String property) 
    {           
        if(property.equals("TABLENAME"))
        {
            return "TABLENAME";
        }
        if(property.equals("ACTION"))
        {
            return "ACTION";
        }
        if(property.equals("BUSINESSUNIT_CODE"))
        {
            return "BUSINESSUNIT_CODE";
        }
        if(property.equals("BUSINESSUNIT_DESC"))
        {
            return "BUSINESSUNIT_DESC";
        }
        if(property.equals("COLUMN_NAME"))
        {
            return "COLUMN_NAME";
        }
        if(property.equals("EXTRAFIELD1"))
        {
            return "EXTRAFIELD1";
        }
        if(property.equals("EXTRAFIELD2"))
        {
            return "EXTRAFIELD2";
        }
        if(property.equals("EXTRAFIELD3"))
        {
            return "EXTRAFIELD3";
        }
        if(property.equals("EXTRAFIELD4"))
        {
            return "EXTRAFIELD4";
        }
        if(property.equals("EXTRAFIELD5"))
        {
            return "EXTRAFIELD5";
        }
        if(property.equals("EXTRAFIELD6"))
        {
            return "EXTRAFIELD6";
        }
        if(property.equals("NEW_VALUE"))
        {
            return "NEW_VALUE";
        }
        if(property.equals("OLD_VALUE"))
        {
            return "OLD_VALUE";
        }
        if(property.equals("ROW_NUMBER"))
        {
            return "ROW_NUMBER";
        }
        // The key SYUSER returns the column SYSUSER; every other key returns the same spelling it
        // was given.
        if(property.equals("SYUSER"))
        {
            return "SYSUSER";
        }
        if(property.equals("TIMESTAMP"))
        {
            return "TIMESTAMP";
        }
        if(property.equals("UNIQUEKEY"))
        {
            return "UNIQUEKEY";
        }
        if(property.equals("WORKSTATION"))
        {
            return "WORKSTATION";
        }
     
        throw new IllegalArgumentException("Wrong property : " + property);
    }

    @Override
    public void load(ViewTableListDetails obj) throws ServerArchipelException 
    {
        super.load(obj);
    }

    @Override
    public void loadInfo(PreparedStatement stmt, ViewTableListDetails obj) throws Exception 
    {        
    }

    @Override
    public long create(PreparedStatement stmt, ViewTableListDetails obj, long sysUserID) throws Exception 
    {
        return 0;
    }

    @Override
    public void store(PreparedStatement stmt, ViewTableListDetails obj, long sysUserID) throws Exception 
    {        
    }

    /**
     * Binds the table name as parameter 1, adds any criteria as a WHERE on the wrapped query, and
     * returns one ViewTableListDetails per fetched row, so a query with no rows gives an empty
     * list.
     */
    public ArrayList<ViewTableListDetails> getAuditTableDetails(ATableList tableList, SelectionCriteria sc) throws ServerArchipelException 
    {
        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<ViewTableListDetails> al = null;

        try 
        {
            // The function call sits in a subquery so that the criteria's WHERE clause filters its
            // output columns as if they came from a plain table.
            String sqlStatement = "SELECT * FROM (SELECT * FROM f_audit_piped(?))"; 
            String sqlWhere = getSQLWhere(sc);
            
            // A null from getSQLWhere means there are no criteria: the statement stays unfiltered
            // and only the table name is bound.
            if (sqlWhere != null) 
            {
                sqlStatement = sqlStatement.concat(" WHERE " + sqlWhere);
            }

            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, tableList.getTablename());

            if (sqlWhere != null) 
            {
                // parameter 1 is the table name, the criteria follow it
                doBindVariables(2, stmt, sc);
            }

            rs = stmt.executeQuery();

            // The fetch size only sets the list's starting capacity; the list still grows with
            // each added row, and a fetch size of zero just starts it empty.
            al = new ArrayList<ViewTableListDetails>(rs.getFetchSize());

            while (rs.next()) 
            {
                // Columns are read by position, so this order must follow the column order of the
                // function's output, from the table name in column 1 to the row number in column
                // 18.
                int index = 1;
                ViewTableListDetails auditRecord = new ViewTableListDetails();
                auditRecord.setTablename(rs.getString(index++));
                auditRecord.setUniqueKey(rs.getString(index++));
                auditRecord.setTimestamp(rs.getTimestamp(index++));
                auditRecord.setAction(rs.getString(index++));
                auditRecord.setColumnName(rs.getString(index++));
                auditRecord.setOldValue(rs.getString(index++));
                auditRecord.setNew_value(rs.getString(index++));
                auditRecord.setBusinessUnitCode(rs.getString(index++));
                auditRecord.setBusinessUnitDesc(rs.getString(index++));
                auditRecord.setSysuser(rs.getString(index++));
                auditRecord.setWorkStation(rs.getString(index++));
                auditRecord.setExtraField1(rs.getString(index++));
                auditRecord.setExtraField2(rs.getString(index++));
                auditRecord.setExtraField3(rs.getString(index++));
                auditRecord.setExtraField4(rs.getString(index++));
                auditRecord.setExtraField5(rs.getString(index++));
                auditRecord.setExtraField6(rs.getString(index++));
                auditRecord.setRowNumber(rs.getString(index++));    
                al.add(auditRecord);
            }
        } 
        catch (Exception e) 
        {
            ExceptionHandlerServer.handle(e);
        } 
        finally 
        {
            try 
            {
                // The result set and the statement are closed here; the connection is left open.
                if (rs != null) 
                {
                    rs.close();
                }
                if (stmt != null) 
                {
                    stmt.close();
                }
            } 
            catch (Exception e) 
            {
                ExceptionHandlerServer.handle(e);
            }
        }
        return al;
    }
}
