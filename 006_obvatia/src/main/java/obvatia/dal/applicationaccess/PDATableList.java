/*
 * Reads and writes rows of the A_TABLELIST table and calls the pack_auditfunctionality stored
 * procedures that a row's PROCESSED value selects. The constructor fills the inherited CREATE,
 * STORE, REMOVE and LOAD fields from the SQL builders at the bottom. createOrStore binds
 * parameters, and loadInfo and getCollection read columns, in exactly the order those strings
 * list. Each create or store writes the row first and then runs executeAuditOperation, which picks
 * an install, check or remove procedure from PROCESSED. Helper queries list candidate tables from
 * user_tables and A_TABLELIST_TABLEINFO, all on the connection from Transaction.getConnection.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ATableList;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDATableList  extends PersistenceDelegate<ATableList>
{
        public PDATableList()
        {
        	super();
            // The placeholder order of these statements is the order in which createOrStore binds
            // values and loadInfo reads columns, so any change to one side must change the other.
            CREATE  = getSQLInsert();
            STORE  =  getSQLUpdate();
            REMOVE  = getSQLDelete();
            LOAD    = getSQLSelectOneRecord();
        }
        /**
         * Returns each A_TABLELIST row that matches the criteria as an ATableList. Any exception
         * is passed to ExceptionHandlerServer.handle, and the result list starts as null and is
         * only created once the query has run.
         */
        @Override
        public ArrayList<ATableList> getCollection(SelectionCriteria sc) throws ServerArchipelException   
        {   Connection                con  	           = Transaction.getConnection();
            PreparedStatement         stmt 	           = null;
            ResultSet                 rs   	           = null;
            ArrayList<ATableList>     al   			   = null;
            int                       index              = 0;
            try
            {     
            	// generate and perform SQL query
            	String  sqlStatement = getSQLSelectAll();
	            String  sqlWhere = getSQLWhere(sc);
	            
	            // getSQLSelectAll ends in "where 0=0", so a criteria clause can always be joined
	            // with AND; a clause "X = ?" gives "... where 0=0 AND X = ?".
	            if (sqlWhere!=null)
	            	sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
	            
            	stmt = con.prepareStatement(sqlStatement);
            	// Values are bound only when a clause was added, since without one the statement
            	// has no placeholders to fill.
            	if (sqlWhere!=null)
            		doBindVariables(stmt, sc);

                rs = stmt.executeQuery();
                // The fetch size is only the driver's row batch hint, used here as an initial
                // capacity; the list still grows to hold every row.
                al = new ArrayList<ATableList>(rs.getFetchSize());
              
                while(rs.next())
                {  index = 1;
                    ATableList tablelist = new ATableList(rs.getLong(index++));
                     tablelist.setTablename(rs.getString(index++));                     
                     tablelist.setProcessed(rs.getLong(index++));                     
                     tablelist.setA_tablename(rs.getString(index++));                     
                     tablelist.setTable_Desc(rs.getString(index++));                     
                     tablelist.setHistory_Days(rs.getLong(index++));                     
                     tablelist.setView_Txt(rs.getString(index++));                     
                     tablelist.setEclude_a_client_id(rs.getString(index++));                     
                     tablelist.setDays_to_keep(rs.getLong(index++));                     
                     tablelist.setAuditPurpose(rs.getInt(index++));                     
                     tablelist.setRemark(rs.getString(index++));                     
                     tablelist.setAuditStartdate(rs.getDate(index++));                     
                     tablelist.setAuditEnddate(rs.getDate(index++));                     
                     tablelist.setSystemUserId(rs.getLong(index++));                     
                     // The last read does not increment index because TIMESTAMP is the final
                     // column.
                     tablelist.setTimestamp(rs.getTimestamp(index));                     
                     al.add(tablelist);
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
            return al;
        }
        
        /**
         * Insert path: createOrStore assigns a fresh ID, stores it on the object and returns it.
         */
        @Override
        public long create(PreparedStatement stmt1,  ATableList obj, long sysUserID)throws Exception
        {   return createOrStore(stmt1, obj,sysUserID,true);
        }

        /**
         * Update path, keyed by the object's existing ID; the value createOrStore returns here is
         * always 0 and is dropped.
         */
        @Override
        public void store(PreparedStatement stmt1,  ATableList order, long sysUserID)throws Exception
        {   createOrStore(stmt1, order,sysUserID,false);
        }

        /**
         * Fills an existing object from the row whose ID is bound to the statement's single
         * placeholder, the shape getSQLSelectOneRecord produces.
         */
        @Override
        public void loadInfo(PreparedStatement stmt, ATableList obj) throws Exception
        {   int                          index       = 1;
            ResultSet                      rs          = null;
            try
            {   ATableList tablelist = obj;
                stmt.setLong(1,tablelist.getID());    
                
                rs = stmt.executeQuery();
                // A missing row is reported as an SQLException with empty message and state and
                // vendor code 1403, the same form createOrStore uses for its failures.
                if(!rs.next())
                	throw new SQLException("", "", 1403);
                   {   index = 1;
                      // Skips column 1, A_TABLELIST_ID, because the object already holds that ID;
                      // reading then starts with TABLENAME in column 2.
                      index++;
                      tablelist.setTablename(rs.getString(index++));                     
                      tablelist.setProcessed(rs.getLong(index++));                     
                      tablelist.setA_tablename(rs.getString(index++));                     
                      tablelist.setTable_Desc(rs.getString(index++));                     
                      tablelist.setHistory_Days(rs.getLong(index++));                     
                      tablelist.setView_Txt(rs.getString(index++));                     
                      tablelist.setEclude_a_client_id(rs.getString(index++));                     
                      tablelist.setDays_to_keep(rs.getLong(index++));                     
                      tablelist.setAuditPurpose(rs.getInt(index++));                     
                      tablelist.setRemark(rs.getString(index++));                     
                      tablelist.setAuditStartdate(rs.getDate(index++));                     
                      tablelist.setAuditEnddate(rs.getDate(index++));                     
                      tablelist.setSystemUserId(rs.getLong(index++));                     
                      tablelist.setTimestamp(rs.getTimestamp(index));                     
                   }
            }
            finally
            {
                // Only the result set is closed here; the statement was passed in and stays with
                // the caller.
                DbUtils.close(rs);
            }
        }
        
     /**
      * Binds an ATableList into either the insert or the update statement, runs it, then runs the
      * audit procedure. The two statements place the ID differently, and the running index handles
      * both. On insert the ID takes placeholder 1 and the fields take 2 to 15. On update the
      * fields take 1 to 14 and the ID goes to 15 for the WHERE clause.
      */
     public long createOrStore(PreparedStatement stmt, ATableList tablelist,  long sysUserID, boolean createOperation) throws Exception
     {    int index = 1;
	      long id = 0;
	 	  if (createOperation)
	 	  {  try
	 		   {
	 			  Connection conn = Transaction.getConnection();
                  // Any failure while getting the next key is rethrown as an SQLException with the
                  // localized msgFail_to_get_nextID text and the original cause.
                  id = getTableNextID(conn, "A_Tablelist");
                 
	 		   }
	 		catch (Exception ex)
	 		   {  throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
	 		   }
	 		   
	 		  // The ID is set on the object before the insert runs, so the object carries the new
	 		  // key even if the insert later fails.
	 		  tablelist.setID(id);
	   		  stmt.setLong(index++,tablelist.getID());
	    		  
	    	  }
     
            stmt.setString(index++,tablelist.getTablename());
            stmt.setLong(index++,tablelist.getProcessed());
            stmt.setString(index++,tablelist.getA_tablename());
            stmt.setString(index++,tablelist.getTable_Desc());
            stmt.setLong(index++,tablelist.getHistory_Days());
            stmt.setString(index++,tablelist.getView_Txt());               
            stmt.setString(index++,tablelist.getEclude_a_client_id());
            stmt.setLong(index++,tablelist.getDays_to_keep());
            // The int audit purpose is widened to long for binding.
            stmt.setLong(index++,tablelist.getAuditPurpose());
            stmt.setString(index++,tablelist.getRemark());
            stmt.setDate(index++,tablelist.getAuditStartdate());
            stmt.setDate(index++,tablelist.getAuditEnddate());
            // SYSTEMUSER_ID comes from the sysUserID argument and TIMESTAMP is the current local
            // time, so whatever the object holds for these two columns is not written.
            stmt.setLong(index++,sysUserID);
            stmt.setTimestamp(index++,Timestamp.valueOf(LocalDateTime.now()));
    
    	    if (!createOperation)
    	    	stmt.setLong(index,tablelist.getID());
    	    // The row is written before the audit procedure runs, so a procedure error reported
    	    // below comes after the insert or update has already executed.
    	    int rows = stmt.executeUpdate();
                        
            // A non-zero procedure code becomes an SQLException with vendor code 1403. An update
            // that matched no row fails the same way, but the audit call comes first, so it runs
            // even when the update changed nothing.
            int errorCode = executeAuditOperation(tablelist);
    	    if (errorCode!=0)
    	     	 throw new SQLException("", "", 1403);     	    	
    	    
    	    if (!createOperation && rows==0)
    	    	  throw new SQLException("", "", 1403);
    	    // Returns the new ID on insert and 0 on update.
    	    return id;
     } 

     /**
      * Lists TABLENAME values from A_TABLELIST_TABLEINFO whose first two characters are not "A_".
      * If the handler returns normally after a failure that happened before the list was created,
      * null is returned.
      */
     public ArrayList<String>  getAuditTableNames()throws ServerArchipelException 
     {  		 	 
  			Connection conn                = null;
  			PreparedStatement stmt         = null;
  			ResultSet rs                   = null;
  			ArrayList<String>   tablename  = null;
  			
  			try {
  				conn = Transaction.getConnection();

  				String sql = "select T.TABLENAME\r\n"
  						
		  				+ "from   A_TABLELIST_TABLEINFO T\r\n"
		  			
		  				+ "where  SUBSTR(T.TABLENAME,1,2) <> 'A_'";

  				stmt = conn.prepareStatement(sql);
  				rs = stmt.executeQuery();
  				tablename = new ArrayList<>(rs.getFetchSize());

  				while (rs.next()) {
  					tablename.add(rs.getString(1));
  				}
  			} catch (Exception e) {
  				ExceptionHandlerServer.handle(e);
  			} finally {
  				DbUtils.close(rs, stmt);
  			}
  			return tablename;
  	}
     
  	/**
  	 * Runs the procedure chosen by createCallableStatement and returns its error code. For
  	 * PROCESSED values other than 0, 1, 2 and 99 no statement is built, nothing runs, and 0 is
  	 * returned.
  	 */
  	public int executeAuditOperation(ATableList tableList) throws ServerArchipelException 
  	{  		 	 	
  			int errorCode = 0;
  			CallableStatement   stmt = null;
  			Connection          conn = null;
  			
  			try 
  			{  conn = Transaction.getConnection();
  			   stmt = createCallableStatement(conn, tableList);
  			    
  				if (stmt != null) 
  				{   stmt.execute();	
  					// The long PROCESSED value is narrowed to int to compare it with the case
  					// values.
  					int processedValue = (int) tableList.getProcessed();
  					// The OUT code is read only for the check calls, PROCESSED 1 or 2; for 0
  					// (install) and 99 (remove) the procedure runs but errorCode stays 0.
  					if (processedValue != 0 && processedValue != 99)
  					{   errorCode = stmt.getInt(1);
  					   // The exception thrown here is caught just below and passed to
  					   // ExceptionHandlerServer.handle. errorCode already holds the code, so if
  					   // the handler returns, the non-zero value still reaches createOrStore.
  					   if (errorCode != 0)
  					   {  throw new Exception("Error occurred while processing operation with error code : " + errorCode);             
  					   }
  					}
  				}
  				  
  			} catch (Exception e) {
  				ExceptionHandlerServer.handle(e);
  			} finally {
  				DbUtils.close(stmt);
  			}
  			return errorCode;
  	}
	
	 /**
	 * Generates a CallableStatement for executing database procedures based on the value of the "processed" field.
	 * 
	 *   Cases:
	 *   0: Install auditing functionality
     *   1,2: Check audit functionality
     *   99: Remove audit tables
     *   
	 */
	private CallableStatement createCallableStatement(Connection conn, ATableList tableList) throws ServerArchipelException
	{   int                   processedValue = (int) tableList.getProcessed();
		// Assigned only in the 99 case; for 0, 1 and 2 it stays null and parameter 2 is bound as
		// SQL NULL.
		String                tableName      = null;
		CallableStatement     stmt           = null;
		try
		{   switch (processedValue)
			{   
			    case 0:
			    	stmt = conn.prepareCall("{call pack_auditfunctionality.install_audit_table(?,?)}");
				    break;
			    case 1:
				case 2:
					stmt = conn.prepareCall("{call pack_auditfunctionality.check_audit_functionality(?,?)}");
					break;
				
			    case 99:
				    // When the object has no A_TABLENAME, it is filled through the inherited
				    // one-argument loadInfo before the name is read.
				    if (tableList.getA_tablename() == null) 
				    {   try 
					     {   loadInfo(tableList);
						     // processedValue still holds the 99 captured before the load. If the
						     // loaded object's PROCESSED differs, the row's PROCESSED column is
						     // set to 99.
						     if (tableList.getProcessed()!= 99) 
						     {   updateProcessedValue(tableList.getID(), processedValue);
						     }
					     } catch (ServerArchipelException e) 
					     { throw new SQLException(getResourceBundle().getString("msgFail_to_loadInfo"), e);
					     }
				    }
				    
				    tableName = tableList.getA_tablename();
				    
				    // Removal is refused for A_SYSTEMSETTING and A_DATABASESETTINGS in any letter
				    // case, while a null name matches neither and passes. The thrown exception
				    // goes to the outer catch, so stmt stays null for these names.
				    if ("A_SYSTEMSETTING".equalsIgnoreCase(tableName) || "A_DATABASESETTINGS".equalsIgnoreCase(tableName))
				    {   throw new IllegalArgumentException("Auditing cannot be removed for " + tableName + " table.");
				    }
				    
				    stmt = conn.prepareCall("{call pack_auditfunctionality.remove_audit_table(?,?)}");
				    break;
			    default:
			    	break;
			    }

			// Parameter 1 is the procedure's INTEGER OUT code, read in executeAuditOperation;
			// parameter 2 is the table name.
			if (stmt != null) 
			{   stmt.registerOutParameter(1, Types.INTEGER);
				stmt.setString(2, tableName);
			}
		} catch (Exception e) 
		{ ExceptionHandlerServer.handle(e);
		}
		// Null when PROCESSED matches no case, or when an exception was handled before the
		// statement was assigned.
		return stmt;
    }

	/**
     * Updates the processed value of the record with the given ID.
     * 
     */
    public void updateProcessedValue(long id, long processedValue) throws SQLException 
    {   Connection conn         = null;
        PreparedStatement stmt  = null;
        try 
        {   conn = Transaction.getConnection();
            // Exceptions propagate to the caller; only the statement is closed. Zero affected rows
            // means no row has that ID and is reported as an SQLException.
            String sql = "UPDATE a_tablelist SET processed = ? WHERE a_tablelist_id = ?";
            stmt = conn.prepareStatement(sql);
            stmt.setLong(1, processedValue);
            stmt.setLong(2, id);
            int rows = stmt.executeUpdate();
            
            if(rows == 0) 
            {   throw new SQLException("Failed to update processed value for ID: " + id);
            }
        } finally
        {   DbUtils.close(stmt);
        }
    }
     
    /**
     * Reports whether A_TABLELIST_TABLEINFO marks the named table as a dimension table.
     */
    public boolean isAuditTableDimensional(String tableName) throws ServerArchipelException 
  	{  		 	 	
  			Connection           conn            = null;
  			PreparedStatement    stmt            = null;
  			ResultSet            rs              = null;
  			boolean              isDimentional   = false;
  			try {
  				conn = Transaction.getConnection();

  				// The CASE yields 1 only for 'Y'; any other value, NULL included, yields 0.
  				String sql = "select CASE \r\n"
                		+ "        WHEN T.DIMENSION_TABLE = 'Y' THEN 1 \r\n"
                		+ "        ELSE 0 \r\n"
                		+ "    \t\t\tEND AS DIMENSION_TABLE\r\n"
		  				+ "\t\t\t\tfrom   A_TABLELIST_TABLEINFO T\r\n"
		  				+ "\t\t\t\twhere TABLENAME = ?";
  				
  				stmt = conn.prepareStatement(sql);
  				stmt.setString(1, tableName);
  				rs = stmt.executeQuery();

  				// The result is true as soon as any matching row has a DIMENSION_TABLE of
  				// 'Y'. It stays false when no row matches.
  				while (rs.next())
  				{  if(rs.getInt(1) == 1)
  					{   isDimentional = true;
  					}
  				}
  				  
  			} catch (Exception e) 
  			{ ExceptionHandlerServer.handle(e);
  			} finally 
  			{ DbUtils.close(rs, stmt);
  			}
  			// A handled exception leaves the result false.
  			return isDimentional;
  	}

 	/**
 	 * Lists the connected schema's tables from user_tables that do not start with "A_" and have no
 	 * A_TABLELIST row yet. Each is returned as an unsaved ATableList holding only the name.
 	 */
 	public ArrayList<ATableList> getTableCollection()throws ServerArchipelException 
 	{   Connection                con  	           = Transaction.getConnection();
        PreparedStatement         stmt 	           = null;
        ResultSet                 rs   	           = null;
        ArrayList<ATableList>     al   			   = null;
       
        try
        { String  sqlStatement = "select t.table_name\r\n"
        		+ "from   user_tables t\r\n"
        		+ "where  substr(t.table_name,1,2) <> 'A_'\r\n"
        		+ "and    not exists\r\n"
        		+ "(select 1 from a_tablelist a where a.tablename = t.table_name)";
        	
            stmt = con.prepareStatement(sqlStatement);
            rs = stmt.executeQuery();
            al = new ArrayList<ATableList>(rs.getFetchSize());
            int i=1;
            while(rs.next())
            {   ATableList tablelist = new ATableList();
                 tablelist.setTablename(rs.getString(1));                     
                 // IDs are list positions counting from 1, not database keys: three returned
                 // tables get IDs 1, 2 and 3.
                 tablelist.setID(i++);
                 al.add(tablelist);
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
        return al;
    }
        
     /**
         * Utilities
         */
        /**
          * returns the associated column name for the specified property.
          * @param property The name of the attribute.
          */  
        @Override
        public String getDBColumnByProperty(String property)
        {   if (property.equals("TABLENAME"))
                return "TABLENAME";
            else if (property.equals("PROCESSED"))
                return "PROCESSED";
            else if (property.equals("A_TABLENAME"))  
            	return "A_TABLENAME";
            else if (property.equals("DAYS_TO_KEEP"))
            	return "DAYS_TO_KEEP";
            else if (property.equals("EXCLUDE_A_CLIENT"))
            	return "EXCLUDE_A_CLIENT_IDT";
            else if (property.equals("HISTORY_DAYS"))
            	return "HISTORY_DAYS";
            else if (property.equals("TABLE_DESC"))
            	return "TABLE_DESC";
            else if (property.equals("VIEW_TEXT"))
            	return "VIEW_TXT";
            else if (property.equals("AUDIT_PURPOSE"))
            	return "AUDIT_PURPOSE";
            else if (property.equals("REMARK"))
            	return "REMARK";
            else if (property.equals("AUDIT_STARTDATE"))
            	return "AUDIT_STARTDATE";
            else if (property.equals("AUDIT_ENDDATE"))
            	return "AUDIT_ENDDATE";
            else if (property.equals("SYSTEMUSER_ID"))
                return "SYSTEMUSER_ID";
            else if (property.equals("TIMESTAMP"))
                return "TIMESTAMP";
            else 
                throw new IllegalArgumentException("Wrong property : " + property);
            
        }
          
        /**
         * Columns are in the order loadInfo reads them; the single placeholder takes the ID.
         */
        private String getSQLSelectOneRecord()
        {  return " select A_TABLELIST_ID, TABLENAME, PROCESSED, A_TABLENAME, TABLE_DESC, HISTORY_DAYS, VIEW_TXT, EXCLUDE_A_CLIENT_IDT, DAYS_TO_KEEP, AUDIT_PURPOSE, REMARK, AUDIT_STARTDATE, AUDIT_ENDDATE, SYSTEMUSER_ID, TIMESTAMP "
                 + " from A_TABLELIST "
                 + " where A_TABLELIST_ID = ? ";
        }
        /**
         * Same column order as the single-record query, which getCollection reads position by
         * position.
         */
        private static String getSQLSelectAll()
        {  return " select A_TABLELIST_ID, TABLENAME, PROCESSED, A_TABLENAME, TABLE_DESC, HISTORY_DAYS, VIEW_TXT, EXCLUDE_A_CLIENT_IDT, DAYS_TO_KEEP, AUDIT_PURPOSE, REMARK, AUDIT_STARTDATE, AUDIT_ENDDATE, SYSTEMUSER_ID, TIMESTAMP "
                 + " from A_TABLELIST "
                 + " where 0=0";
        }
         
        /**
         * getParams(15) supplies placeholders for the 15 listed columns, which createOrStore binds
         * ID first and TIMESTAMP last.
         */
        private static String getSQLInsert()
        {   return " insert into A_TABLELIST "
                 + " (A_TABLELIST_ID, TABLENAME, PROCESSED, A_TABLENAME, TABLE_DESC, HISTORY_DAYS, VIEW_TXT, EXCLUDE_A_CLIENT_IDT, DAYS_TO_KEEP, AUDIT_PURPOSE, REMARK, AUDIT_STARTDATE, AUDIT_ENDDATE, SYSTEMUSER_ID, TIMESTAMP)"
                 + " values ( " + getParams(15) + " )";
        }
         
        /**
         * Fourteen SET placeholders come before the ID in the WHERE clause, which is why
         * createOrStore binds the ID last on update.
         */
        private static String getSQLUpdate()
        {  return " update A_TABLELIST "
                 + " set TABLENAME = ?, PROCESSED = ?, A_TABLENAME = ?, TABLE_DESC = ?, HISTORY_DAYS = ?, VIEW_TXT = ?, EXCLUDE_A_CLIENT_IDT= ?,"
                 + " DAYS_TO_KEEP = ?, AUDIT_PURPOSE = ?, REMARK = ?, AUDIT_STARTDATE = ?, AUDIT_ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
                 + " where A_TABLELIST_ID = ? ";
        }
        
         /**
          * One placeholder: the A_TABLELIST_ID of the row to delete.
          */
         private String getSQLDelete()
        {   return " delete from A_TABLELIST"
                 + " where A_TABLELIST_ID = ? ";
        }
}
