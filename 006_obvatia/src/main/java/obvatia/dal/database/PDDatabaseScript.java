package obvatia.dal.database;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.database.DatabaseScript;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.io.Reader;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDDatabaseScript extends obvatia.dal.PersistenceDelegate<DatabaseScript> {

	public PDDatabaseScript() {
		super();
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Method used to return a collection of <code>DatabaseScript</code> objects filled up with the DB datas according to the <code>SelectionCriteria</code>
	 * 
	 * @param sc
	 *           contains the filter obligatory
	 * @return collection of <code>DatabaseScript objects</code> filled up with the DB datas
	 */	
	public ArrayList<DatabaseScript> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DatabaseScript> al = null;
		Reader reader = null; 
		try {
			String sqlStatement = getSQLSelectAll();
			// specific filter for this table
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			al = new ArrayList<DatabaseScript>(rs.getFetchSize());
			while(rs.next()){
				int index=1;
				// Columns are read by position, so this order must match getSQLSelectAll exactly;
				// adding or moving a column there shifts every later index here.
				long id = rs.getLong(index++);
				DatabaseScript databasescript = new DatabaseScript(id);
				databasescript.setCode(rs.getString(index++));
				databasescript.setUsage(rs.getInt(index++));
				databasescript.setDescription(rs.getString(index++));
			    reader = rs.getCharacterStream(index++);
			    databasescript.setScript(saveReader(reader));
			   	if (reader != null) reader.close();			    
				databasescript.setActive("Y".equals(rs.getString(index++)));
				databasescript.setExecutionHistory("Y".equals(rs.getString(index++)));	
				// This column is the COUNT subquery over DATABASESCRIPTEXECUTION, so any execution
				// row for this script makes it count as already executed.
				databasescript.setAlreadyExecuted(rs.getLong(index++)>0);
				databasescript.setSystemUserID(rs.getLong(index++));
				databasescript.setTimestamp(rs.getTimestamp(index++));
				databasescript.setFileNamePrefix(rs.getString(index++));
				databasescript.setFileNameExtension(rs.getString(index++));
				databasescript.setStoreLocation(rs.getInt(index++));
				databasescript.setSpecificLocation(rs.getString(index++));
				databasescript.setRemark(rs.getString(index));
				al.add(databasescript);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}
  
	/**
	 * Load into PersistentObject object the info found into DATABASESCRIPT table
	 * 
	 * @param stmt
	 * @param po
	 * @throws Exception
	 */
	public void loadInfo(PreparedStatement stmt, DatabaseScript po) throws Exception {
		int index = 1;
		DatabaseScript databasescript = po;
		ResultSet rs = null;
		try {
			stmt.setLong(index, databasescript.getID());
			rs = stmt.executeQuery();
			    if (!rs.next()) {
				// Error code 1403 is raised when no row matches the ID, the same code
				// createOrStore raises when an update touches no row.
				throw new SQLException("", "", 1403);
				}
			// Index 1 holds DATABASESCRIPT_ID, which is already known from the bound parameter, so
			// reading starts at the second column; the order must match getSQLSelectOneRecord.
			index = 2;
			databasescript.setCode(rs.getString(index++));
			databasescript.setUsage(rs.getInt(index++));
			databasescript.setDescription(rs.getString(index++));
		    Reader reader=rs.getCharacterStream(index++);
		    databasescript.setScript(saveReader(reader));
		   	if (reader != null) reader.close();			    
			databasescript.setActive("Y".equals(rs.getString(index++)));
			databasescript.setExecutionHistory("Y".equals(rs.getString(index++)));
			databasescript.setAlreadyExecuted(rs.getLong(index++)>0);
			databasescript.setSystemUserID(rs.getLong(index++));
			databasescript.setTimestamp(rs.getTimestamp(index++));
			databasescript.setFileNamePrefix(rs.getString(index++));
			databasescript.setFileNameExtension(rs.getString(index++));
			databasescript.setStoreLocation(rs.getInt(index++));
			databasescript.setSpecificLocation(rs.getString(index++));
			databasescript.setRemark(rs.getString(index));
		} finally {
			DbUtils.close(rs);
		}				
	}

	/**
	 * Store or create an object of DATABASESCRIPT table
	 * 
	 * @param stmt
	 * @param po
	 * @param sysUserID
	 * @throws Exception
	 */
	public long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1;
		DatabaseScript databasescript =(DatabaseScript)po;
		if (createOperation) {
			// The ID is taken before the insert and written back into the object, so a caller sees
			// the new ID even if executeUpdate later fails.
			try {
				id = getTableNextID(Transaction.getConnection(), "DATABASESCRIPT");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			databasescript.setID(id);
			// Only the insert binds the ID first; the update statement has no leading ID parameter
			// and binds it last in its WHERE clause instead.
			stmt.setLong(index, databasescript.getID());
			index ++;
		}
		stmt.setString(index++,databasescript.getCode());
		stmt.setInt(index++,databasescript.getUsage());
		stmt.setString(index++,databasescript.getDescription());
		// getScript() must not be null here, otherwise this throws before anything is bound; the
		// script is sent as a character stream with its exact length.
		String str = databasescript.getScript().substring(0);
        StringReader stringReader = new  StringReader(str);
        int length = str.length();
        stmt.setCharacterStream(index++, stringReader, length);

		stmt.setString(index++,databasescript.isActive() ? "Y" : "N");
		stmt.setString(index++,databasescript.isExecutionHistory() ? "Y" : "N");
		stmt.setLong(index++,sysUserID);
		// The stored timestamp is always the server's current time, not the value held in the
		// object.
		stmt.setTimestamp(index++, java.sql.Timestamp.valueOf(java.time.LocalDateTime.now()));
    stmt.setString(index++,databasescript.getFileNamePrefix());
    stmt.setString(index++,databasescript.getFileNameExtension());
    stmt.setInt(index++,databasescript.getStoreLocation());
    stmt.setString(index++,databasescript.getSpecificLocation());
		// A null remark is bound as a CLOB null because a stream cannot carry null.
		if (databasescript.getRemark() == null)
			stmt.setNull(index++, java.sql.Types.CLOB);
		else {
		  str = databasescript.getRemark(); 
	      stmt.setCharacterStream(index++, new StringReader(str), str.length());
		}
		// The WHERE parameter of the update is the last placeholder, after the fourteen SET
		// values.
		if (!createOperation)
			stmt.setLong(index++, po.getID());			
	    int rows=stmt.executeUpdate();
		// An update that touches no row raises 1403; an insert returns the new ID, while an update
		// always returns 0.
		if(!createOperation && rows==0)
			throw new SQLException("", "", 1403); 
		return id;
	}
	
	/**
	 * Create new row on DATABASESCRIPT table
	 * 
	 * @param stmt
	 * @param po
	 * @param sysUserID
	 * @throws Exception
	 */
	public long create(PreparedStatement stmt, DatabaseScript po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}
	
	/**
	 * Update row on DATABASESCRIPT table
	 * 
	 * @param stmt
	 * @param po
	 * @param sysUserID
	 * @throws Exception
	 */
	public void store(PreparedStatement stmt, DatabaseScript po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}
	
	/**
	 * Mapping between DatabaseScript object properties and the corresponding columns on DATABASESCRIPT DB table
	 * 
	 * @param property name of the property that we want to know the corresponding DB column
	 */
	public String getDBColumnByProperty(String property) {
		// Only "active" and "usage" can be used for filtering or sorting; any other name throws.
		if (property.equals("active"))
			return "DATABASESCRIPT.ACTIVE";
		else if (property.equals("usage"))
			return "DATABASESCRIPT.USAGE";
		else 
			throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * Execute script instruction contained in <code>String</code> Script field. Executing commands separated by";" or contained in BEGIN ... END
	 * 
	 * @param script 
	 * @return int 1 when the script was executed
	 * @throws SQLException
	 */
	public int executeScript(DatabaseScript script) throws SQLException{
		Connection conn = null;
		PreparedStatement stmt= null;
		int ret=-1;
		try {
			conn = obvatia.dal.Transaction.getConnection();
			// Any occurrence of "BEGIN", even inside a word or literal, sends the whole text as
			// one callable block; otherwise it is split on ";", which would also cut semicolons
			// inside string literals.
			if (script.getScript().toString().toUpperCase().indexOf("BEGIN")>=0){	
				stmt = conn.prepareCall(script.getScript().toString());
				stmt.execute();
				stmt.close();
				} else {
					String[] splittedScript =script.getScript().toString().split(";");
					for (int i=0; i<(splittedScript.length); i++){
						stmt = conn.prepareStatement(splittedScript[i]);
						// Fragments of zero or one character, such as the empty tail after a final
						// ";", are prepared but not executed.
						if (splittedScript[i].length()>1)
						   stmt.execute();
						stmt.close();
					}
				}
			// Any failure propagates as SQLException, so -1 is never actually returned; success
			// always gives 1.
			ret=1;
		} finally {
			DbUtils.close(stmt);
		}
		return ret;
	}

	/**
	 * Method that validates the database scripts in case of automatic script
	 * 
	 * @param script
	 * @return true, if correct
	 * @throws ServerArchipelException
	 */
	public boolean validateDatabaseScript(String script) throws ServerArchipelException {
		// Null or empty text counts as invalid without touching the database.
		if (script == null || script.isEmpty() )
			return false;
		Connection conn=null;
		PreparedStatement ps=null;
		boolean ret=false;
		try{
			conn=Transaction.getConnection();
			// Validation works by actually executing the statement on the current transaction's
			// connection, so its effects take place unless that transaction is rolled back.
			ps=conn.prepareStatement(script);
			ps.execute();  
			ret=true;
		}catch (Exception ex){
			ExceptionHandlerServer.handle(ex); 
		}finally{
			try{
				if (ps!=null)
					  ps.close();
				}catch (Exception ex){
					ExceptionHandlerServer.handle(ex);
				}
		}
		return ret;
	}
	
	/**
	 * Return the active flag on  <code>Databasescript</code>
	 * 
	 * @param scriptID
	 * @return boolean true if active, false if not active
	 * @throws ServerArchipelException
	 */
	public boolean getActiveScript(long scriptID) throws ServerArchipelException {
		String sqlString = " SELECT Databasescript.Active  "
			             + " FROM Databasescript  "
			   		     + " WHERE 0 = 0 ";
		SelectionCriteria sc = new SelectionCriteria();		   		    		
		// The condition is appended after "WHERE 0 = 0", which lets the generic helper always
		// prefix it with AND.
		sc.addCondition("Databasescript.Databasescript_id", 1, scriptID, 9);			
		String activeResult = (String)selectOneColumnGeneric(Transaction.getConnection(), sqlString, sc);   
		// A missing row gives null and therefore false, the same as an inactive script.
		return "Y".equals(activeResult);
	}

	/**
	 * @return SQL string to retrieve all records from DATABASESCRIPT table
	 */
	private static String getSQLSelectAll(){	
		return " select " +
			 " DATABASESCRIPT_ID, " +
			 " CODE, " +
			 " USAGE, " +
			 " DESCRIPTION, " +
			 " SCRIPT, " +
			 " ACTIVE, " +
			 " EXECUTIONHISTORY, " +
			 " (SELECT COUNT (0) FROM DATABASESCRIPTEXECUTION DSE WHERE DSE.DATABASESCRIPT_ID = DATABASESCRIPT.DATABASESCRIPT_ID ), " +
			 " SYSTEMUSER_ID, " +
			 " TIMESTAMP, " +
			 " FILENAMEPREFIX, " +
			 " FILENAMEEXTENSION, " +
			 " STORELOCATION, " +
			 " SPECIFICLOCATION, " +
             " REMARK " +
             " from DATABASESCRIPT " +
             " where 0=0";
		}

	/**
	 * @return SQL string to retrieve ONE record from from DATABASESCRIPT table
	 */
	private static String getSQLSelectOneRecord() {
		return " select " +
			 " DATABASESCRIPT_ID, " +
			 " CODE, " +
			 " USAGE, " +
			 " DESCRIPTION, " +
			 " SCRIPT, " +
			 " ACTIVE, " +
			 " EXECUTIONHISTORY, " +
			 " (SELECT COUNT (0) FROM DATABASESCRIPTEXECUTION DSE WHERE DSE.DATABASESCRIPT_ID = DATABASESCRIPT.DATABASESCRIPT_ID ), " +
			 " SYSTEMUSER_ID, " +
			 " TIMESTAMP, " +
			 " FILENAMEPREFIX, " +
			 " FILENAMEEXTENSION, " +
			 " STORELOCATION, " +
			 " SPECIFICLOCATION, " +
             " REMARK " +
             " from DATABASESCRIPT " +
             " where DATABASESCRIPT_ID = ? ";
	 }

	/**
	 * @return SQL string to create ONE record from from DATABASESCRIPT table
	 */
	private static String getSQLInsert() {
			return  " insert into DATABASESCRIPT " + 
			 " (DATABASESCRIPT_ID, " +
			 " CODE, " +
			 " USAGE, " +
			 " DESCRIPTION, " +
			 " SCRIPT, " +
			 " ACTIVE, " +
			 " EXECUTIONHISTORY, " +
			 " SYSTEMUSER_ID, " +
			 " TIMESTAMP, " +
			 " FILENAMEPREFIX, " +
			 " FILENAMEEXTENSION, " +
			 " STORELOCATION, " +
			 " SPECIFICLOCATION, " +
             " REMARK ) "  +		
             " values ( " + getParams(14) +	
              " )";
	}

	/**
	 * @return SQL string to update ONE record from DATABASESCRIPTTABLE
	 */
	private static String getSQLUpdate() {
		return  " update DATABASESCRIPT " +	        
			 " set  " +
			 " CODE = ?, " +
			 " USAGE = ?, " +
			 " DESCRIPTION = ?, " +
			 " SCRIPT = ?, " +
			 " ACTIVE = ?, " +
			 " EXECUTIONHISTORY = ?, " +
			 " SYSTEMUSER_ID = ?, " +
			 " TIMESTAMP = ?, " +
			 " FILENAMEPREFIX = ?, " +
			 " FILENAMEEXTENSION = ?, " +
			 " STORELOCATION = ?, " +
			 " SPECIFICLOCATION = ?, " +
			 " REMARK = ? " +
             " where DATABASESCRIPT_ID = ? ";
	}

	/**
	 * @return SQL string to delete ONE record on DATABASESCRIPT table
	 */
	private static String getSQLDelete() {
		return  " delete from DATABASESCRIPT " +
			 " where DATABASESCRIPT_ID = ? ";
	}
	
	private static String getLockAndGetUpdateInfo() {
		 return	" select " +
		 " SYSTEMUSER_ID, " +
		 " TIMESTAMP " +
		 " from DATABASESCRIPT " +
		 " where DATABASESCRIPT_ID = ? " +
		 " for update "; 
	}

	/**
	 * Execute script instruction contained in <code>String</code> Script field
	 * 
	 * @param script
	 *           containing the SQL statement to execute
	 * @param invoiceHeaderID
	 *           linked to the generation of electronic invoices and represents the invoiceheaderID to generate invoice
	 * @param languageCode
	 *           linked to the generation of electronic invoices and represents the languageCode that specifies language of the standard output
	 * @return ArrayList of Objects containing execution results
	 */
	public ArrayList executeInvoiceScript(DatabaseScript script, long invoiceHeaderID, String languageCode) throws ServerArchipelException{
		Connection conn = null;
		CallableStatement stmt= null;
		ArrayList<Object> result = null;
		try {		
			conn = obvatia.dal.Transaction.getConnection();
			// The script must be a call with exactly five placeholders: invoice header ID and
			// language code in, then a CLOB, an integer and a string out.
			stmt = conn.prepareCall(script.getScript().toString());
			stmt.setLong(1, invoiceHeaderID);
			stmt.setString(2, languageCode);
			stmt.registerOutParameter(3, java.sql.Types.CLOB);
			stmt.registerOutParameter(4, java.sql.Types.INTEGER);
			stmt.registerOutParameter(5, java.sql.Types.VARCHAR);
			stmt.execute();  
			// Results are returned in out-parameter order: CLOB, integer, string. The result stays
			// null if execution fails and the handler does not throw.
			result = new ArrayList<Object>();
			result.add(stmt.getClob(3));
			result.add(stmt.getInt(4));
			result.add(stmt.getString(5));
		} catch (Exception ex) {		
			// The CLOB is returned as a locator, so it can be read only while the connection is
			// still open.
			ExceptionHandlerServer.handle(ex, ex.getMessage());
		} finally {
			DbUtils.close(stmt);
		}
		return result;
	}

   /**
    * Checks if data masking was already executed
    * @return True if data masking was already executed, false otherwise
    */
	public boolean isDataMaskingAlreadyRun() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = " select 1 from ABSDBENCRYPT where ABSDBENCRYPTED = 'Y' ";
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			// A single row flagged 'Y' is enough; an empty table means masking has not run.
			if (rs.next())
				return true;
			return false;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
        return false;
	}
	
   /**
    * Writes the message lines of the given process job log into the ASCII log file
    */
	public void logScriptToFile(long absLogProcessJobID, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		Connection conn = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder strQuery = new StringBuilder();
			strQuery.append("select PJL.MESSAGE \n").
			append("  from ABSLOGPROCESSJOBLINE PJL \n").

			append("  join ABSLOGPROCESSJOBPART PJP \n").
			append("    on PJP.ABSLOGPROCESSJOBPART_ID = PJL.ABSLOGPROCESSJOBPART_ID \n").

			append(" where PJP.ABSLOGPROCESSJOB_ID = ? \n").
			append(" order by PJL.ABSLOGPROCESSJOBLINE_ID");
			String sqlStatement = strQuery.toString();

			stmt = conn.prepareStatement(sqlStatement);
			stmt.setLong(1, absLogProcessJobID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// Each line ends with CRLF whatever the server platform is; a null message is
				// written as the text "null".
				logFile.addMessageLineOnlyInASCIIfile(rs.getString(1) + "\r\n");
			}
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex, ex.getMessage());
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
}
