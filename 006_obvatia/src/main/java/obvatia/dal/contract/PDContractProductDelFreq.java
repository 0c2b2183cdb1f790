package obvatia.dal.contract;

import obvatia.bl.contract.ContractProduct;
import obvatia.bl.contract.ContractProductDelFreq;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.RSContractProdComplDelFreqDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * PDContractProductDelFreq class.
 * In this class will the Data persist.
 */
@Repository
public class PDContractProductDelFreq extends PersistenceDelegate<ContractProductDelFreq> {
	
	/** DELETE statement. Will delete an ContractProductDelFreq(ContractProductDelFreq).
	 *  Parameters:
	 *  <p>1-ID</p>
	 */
	private static final String SQL_DELETE = " delete from CONTRACTPRODUCTDELFREQ where CONTRACTPRODUCTDELFREQ_ID = ? ";
	
	/** LOCK_AND_GET_UPDATE_INFO statement. Will lock (FOR UPDATE) and get all update
	 *  related fields (SYSTEMUSER_ID,TIMESTAMP) of an ContractProductDelFreq (ContractProductDelFreq).
	 *  Parameters:
	 *  <p>1-ID</p>
	 */
	private static final String LOCK_AND_GET_UPDATE_INFO = " select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTDELFREQ where CONTRACTPRODUCTDELFREQ_ID = ? for update ";	
	
	/**
	 * Constructor.
	 */
	public PDContractProductDelFreq()
	{
		// The SQL strings are fixed once here; the bind order in createOrStore must match the
		// column order of getSQLInsert and getSQLUpdate.
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = SQL_DELETE;
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = LOCK_AND_GET_UPDATE_INFO;
	}	
	
	
	/**
	 * This method will get and populate a collection of ContractProductDelFreqs
	 * given a selection criteria.
	 * @param sc the criteria to be used to filter the collection.
	 * @return ArrayList the list of ContractProductDelFreqs populated.
	 * @throws ServerArchipelException in case of any error during the connection.
	 */	
	@Override
	public ArrayList<ContractProductDelFreq> getCollection(SelectionCriteria sc) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractProductDelFreq> al = null;
		String sqlStatement;
		String sqlWhere;
		int index;
		
		try
		{
			// The base query ends in "where 0 = 0", so any criteria can always be appended with "
			// AND " without checking for an existing WHERE clause.
			sqlStatement = getSQLSelectAll();
			sqlWhere = getSQLWhere(sc);				
			
			if(sqlWhere != null)
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			
			stmt = con.prepareStatement(sqlStatement);
			
			// Variables are bound only when getSQLWhere returned a clause; with no clause the
			// statement has no placeholders to fill.
			if(sqlWhere != null)
				doBindVariables(stmt, sc);
			
			rs = stmt.executeQuery();
			// The fetch size is only an initial capacity hint; the list still grows to hold every
			// row.
			al = new ArrayList<>(rs.getFetchSize());
					
			while (rs.next()) 
			{
				index = 1;
				
				// Column reads follow the order of getSQLSelectAll: ID, CONTRACTPRODUCT_ID,
				// DELIVERYFREQUENCY, SYSTEMUSER_ID, TIMESTAMP.
				ContractProductDelFreq contractproductdelfreq = new  ContractProductDelFreq(rs.getLong(index++));		
									
				contractproductdelfreq.setContractProduct(new  ContractProduct(rs.getLong(index++)));
				contractproductdelfreq.setDeliveryFrequency(rs.getInt(index++));
				contractproductdelfreq.setSystemUserID(rs.getLong(index++));
				contractproductdelfreq.setTimestamp(rs.getTimestamp(index++));				
			
				al.add(contractproductdelfreq);
			}
		}
		catch (Exception e)
		{
			// On failure al may still be null, or partly filled if the error came mid-loop, so
			// callers can receive null.
			ExceptionHandlerServer.handle(e);			
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}				
		
		return al;
	}

	/**
	 * This method will load and populate ContractProductDelFreq given an ID.
	 * @param contractproductdelfreq the ContractProductDelFreq (ContractProductDelFreq) to be loaded with the corresponding ID.
	 * @throws SQLException in case of any error during connection.	 
	 */		
	@Override
	public void loadInfo(PreparedStatement stmt, ContractProductDelFreq contractproductdelfreq) throws SQLException
	{
		int index = 1;
		ResultSet rs = null;
		
		try
		{
			stmt.setLong(1, contractproductdelfreq.getID());
			rs = stmt.executeQuery();
			
			// A missing row is reported as SQLException with vendor code 1403, the same code
			// createOrStore uses for an update that touched no rows.
			if (!rs.next()) 
				throw new SQLException( "", "", 1403);		

			// Column 1 is the ID already set on the object, so reading starts at column 2.
			index = 2;			
									
			contractproductdelfreq.setContractProduct(new  ContractProduct(rs.getLong(index++)));
			contractproductdelfreq.setDeliveryFrequency(rs.getInt(index++));
			contractproductdelfreq.setSystemUserID(rs.getLong(index++));
			contractproductdelfreq.setTimestamp(rs.getTimestamp(index++));
	
		}

		finally
		{
			DbUtils.close(rs);
		}
	}
	
	/**
	 * This method will insert/update a ContractProductDelFreq (ContractProductDelFreq) record into tha database.
	 * @param contractproductdelfreq the ContractProductDelFreq (ContractProductDelFreq) to be persisted.
	 * @throws SQLException in case of any error during connection.	 	 
	 */	
	public long createOrStore(PreparedStatement stmt, ContractProductDelFreq contractproductdelfreq, long sysUserID, boolean createOperation) throws SQLException
	{
		long id = 0;
		int index = 1;
		int rows;
		
		if (createOperation)
		{
	        try
	    	{
	    		// A new ID is taken from the table sequence only on create; the object's ID is
	    		// overwritten with it before binding.
	    		id = getTableNextID("CONTRACTPRODUCTDELFREQ");	    			    		
	    	}
	    	catch(Exception ex)
	    	{	    		
	    		throw new SQLException (getResourceBundle().getString("msgFail_to_get_nextID"), ex);
	    	}
	    	
	    	contractproductdelfreq.setID(id);

	    	stmt.setLong(index++, contractproductdelfreq.getID());
		}			    		
		
		// Binding order is shared by insert and update: on create the ID goes first, on update it
		// goes last for the WHERE clause.
		stmt.setLong(index++, contractproductdelfreq.getContractProduct().getID());
		stmt.setInt(index++, contractproductdelfreq.getDeliveryFrequency());
		stmt.setLong(index++, sysUserID);
		// The stored timestamp is always the current server time, not the object's own timestamp.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		
	    if (!createOperation)
	    	stmt.setLong(index, contractproductdelfreq.getID());
	    
	    rows = stmt.executeUpdate();
	    
	    // An update that matched no row raises code 1403 instead of passing silently; inserts are
	    // not checked.
	    if (!createOperation && rows == 0)
			throw new SQLException( "", "", 1403);	    

	    // Returns 0 on update, since id is only assigned on create.
	    return id;
	}

	/**
	 * This method will insert a ContractProductDelFreq (ContractProductDelFreq) record into the corresponding
	 * table in the database.
	 * @param stmt the preparedStatement same another for this ContractProductDelFreq (ContractProductDelFreq)
	 * @param contractproductdelfreq the ContractProductDelFreq (ContractProductDelFreq) to insert into the database.
	 * @return long id the ContractProductDelFreq (ContractProductDelFreq) ID
	 * @throws SQLException in case of any error during connection.
	 */
	@Override
	public long create(PreparedStatement stmt, ContractProductDelFreq contractproductdelfreq, long sysUserID) throws SQLException
	{
		return createOrStore(stmt, contractproductdelfreq, sysUserID, true);	
	}
	
	/**
	 * This method will update a ContractProductDelFreq (ContractProductDelFreq) record in the corresponding
	 * table in the database.
	 * @param stmt the preparedStatement same another for this ContractProductDelFreq (ContractProductDelFreq)
	 * @param contractproductdelfreq the ContractProductDelFreq (ContractProductDelFreq) to update in the database.
	 * @throws SQLException in case of any error during connection.
	 */
	@Override
	public void store(PreparedStatement stmt, ContractProductDelFreq contractproductdelfreq, long sysUserID) throws SQLException
	{
		createOrStore(stmt, contractproductdelfreq, sysUserID, false);
	}
	
	/**
	 * This method will return the SELECT SQL sentence need it for select all the records
	 * of ContractProductDelFreq (ContractProductDelFreq).
	 */			
	private static String getSQLSelectAll()	
	{		
		return	 " select CONTRACTPRODUCTDELFREQ_ID, CONTRACTPRODUCT_ID, DELIVERYFREQUENCY, SYSTEMUSER_ID, TIMESTAMP " + 
				 " from CONTRACTPRODUCTDELFREQ " + 
				 " where 0 = 0 ";		
	}
	
	/**
	 * This method will return the SELECT SQL sentence need it to get an Object
	 * of type ContractProductDelFreq (ContractProductDelFreq).
	 */			
	private static String getSQLSelectOneRecord()	
	{		
		return	 " select CONTRACTPRODUCTDELFREQ_ID, CONTRACTPRODUCT_ID, DELIVERYFREQUENCY, SYSTEMUSER_ID, TIMESTAMP " + 
				 " from CONTRACTPRODUCTDELFREQ " + 
				 " where CONTRACTPRODUCTDELFREQ_ID = ? ";		
	}
		
	/**
	 * This method will return the Insert SQL sentence need it to insert into the database
	 * a type ContractProductDelFreq (ContractProductDelFreq).
	 */		
	private static String getSQLInsert()
	{
		return	 " insert into CONTRACTPRODUCTDELFREQ " +
				 " (CONTRACTPRODUCTDELFREQ_ID, CONTRACTPRODUCT_ID, DELIVERYFREQUENCY, SYSTEMUSER_ID, TIMESTAMP ) " +
				 " values ( " + getParams(5) + " )";		
	}
	
	/**
	 * This method will return the Update SQL sentence need it to update into the database
	 * a type ContractProductDelFreq (ContractProductDelFreq).
	 */		
	private static String getSQLUpdate()
	{
		 return	 " update CONTRACTPRODUCTDELFREQ " +
				 " set " +
				 " CONTRACTPRODUCT_ID = ?, DELIVERYFREQUENCY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " + 
				 " where CONTRACTPRODUCTDELFREQ_ID = ? ";
	}
	 
	public List<ContractProductDelFreq> getContractProductFrequencyList(long contractProductID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ContractProductDelFreq> contractProdFreqList = new ArrayList<>();
		String sqlStatement;		
		int index;

		try {

			// Lists every frequency in DELIVERYSCHEME once, marked 'Y' when the contract product
			// already has a row for it and 'N' otherwise; unmatched rows carry null
			// contract-product columns.
			sqlStatement = "select distinct (DS.FREQUENCY),\n"
					+ "                (case\n"
					+ "                  when CPDF.CONTRACTPRODUCTDELFREQ_ID is not null then\n"
					+ "                   'Y'\n"
					+ "                  else\n"
					+ "                   'N'\n"
					+ "                end) as SELECTED,\n"
					+ "                CPDF.CONTRACTPRODUCT_ID,\r\n" + 
					"\t\t\t\t\t\t\t\t CPDF.SYSTEMUSER_ID,\r\n" + 
					"                CPDF.TIMESTAMP\n"
					+ "  from DELIVERYSCHEME DS\n"
					+ "  left outer join CONTRACTPRODUCTDELFREQ CPDF\n"
					+ "    on (DS.FREQUENCY = CPDF.DELIVERYFREQUENCY and\n"
					+ "       CPDF.CONTRACTPRODUCT_ID = ?)\n"
					+ " order by DS.FREQUENCY asc";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractProductID);			

			rs = stmt.executeQuery();

			ContractProductDelFreq contractProductDelFreq;

			while (rs.next()) {
				index = 1;

				contractProductDelFreq = new ContractProductDelFreq();
								
				contractProductDelFreq.setDeliveryFrequency(rs.getInt(index++));
				contractProductDelFreq.setSelected("Y".equals(rs.getString(index++)));
				// The third column is CONTRACTPRODUCT_ID, not CONTRACTPRODUCTDELFREQ_ID, yet it is
				// stored as the object's ID; a null reads as 0.
				contractProductDelFreq.setID(rs.getLong(index++));
				contractProductDelFreq.setSystemUserID(rs.getLong(index++));
				contractProductDelFreq.setTimestamp(rs.getTimestamp(index));

				contractProdFreqList.add(contractProductDelFreq);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return contractProdFreqList;

	}

	public void deleteContractProductFrequency(long contractProductID, int deliveryFrequency)
			throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		String sqlStatement;

		try {

			sqlStatement = "delete from CONTRACTPRODUCTDELFREQ CPDF\n"
					+ " where CPDF.CONTRACTPRODUCT_ID = ?\n"
					+ "   and CPDF.DELIVERYFREQUENCY = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractProductID);			
			stmt.setInt(2, deliveryFrequency);			

			stmt.executeUpdate();

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}

	}

	/**
	 * Selected entries with an ID below 1 are inserted, selected entries that already have an ID
	 * are left unchanged, and every unselected entry is deleted by contract product and frequency.
	 */
	public void processContractProductDeliveryFrequencies(
			List<ContractProductDelFreq> contractProdDelFreqDtoList)
			throws ServerArchipelException {

		for (ContractProductDelFreq cpdf : contractProdDelFreqDtoList) {
			if (cpdf.isSelected()) {
				if (cpdf.getID() < 1) {
					create(cpdf);
				}
			} else {
				// Deleting a frequency that has no row affects nothing and raises no error.
				deleteContractProductFrequency(cpdf.getContractProduct().getID(),
						cpdf.getDeliveryFrequency());
			}
		}
		
		
	}	
	
	
	public List<RSContractProdComplDelFreqDTO> getAllRSContractProdComplDelFreqForRA(
			List<Long> rsContractProdIDs) throws ServerArchipelException {
		
		// An empty or null ID list returns an empty list without opening a statement, so the IN
		// condition is never built empty.
		if (rsContractProdIDs == null || rsContractProdIDs.isEmpty()) {
			return new ArrayList<RSContractProdComplDelFreqDTO>();
		}
		
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<RSContractProdComplDelFreqDTO> rsContractProdComplDelFreqDTOs = new ArrayList<RSContractProdComplDelFreqDTO>();
		
		String sqlStatement;		
		int index;

		try {

			// A row qualifies when its compliancy rule matches the first bound code outright, or
			// matches the second code and the current system user belongs to a user group of the
			// product's contract.
			sqlStatement = "select CPF.CONTRACTPRODUCT_ID, CPF.DELIVERYFREQUENCY\r\n" + 
					"  from CONTRACTPRODUCTDELFREQ CPF, CONTRACTPRODUCTDELFREQCOMPL CPFC\r\n" + 
					" where CPF.CONTRACTPRODUCT_ID = CPFC.CONTRACTPRODUCT_ID\r\n" + 
					" \tand " + prepareConditionsForSqlInSplitted("CPF.CONTRACTPRODUCT_ID", rsContractProdIDs, rsContractProdIDs.size()) +  
					"   and (CPFC.COMPLIANCYRULE = ? or\r\n" + 
					"       (CPFC.COMPLIANCYRULE = ? and exists\r\n" + 
					"        (select 1\r\n" + 
					"            from CONTRACTUSERGROUP CUG, CONTRACTPRODUCT CP, SYSTEMUSER SU\r\n" + 
					"           where CUG.CONTRACT_ID = CP.CONTRACT_ID\r\n" + 
					"             and SU.USERGROUP_ID = CUG.USERGROUP_ID\r\n" + 
					"             and CP.CONTRACTPRODUCT_ID = CPF.CONTRACTPRODUCT_ID\r\n" + 
					"             and SU.SYSTEMUSER_ID = ?)))";

			stmt = con.prepareStatement(sqlStatement);
			
			index = 1;						

			// compliancy rule codes
			stmt.setInt(index++, 2);
			// The codes are bound in the order of the two COMPLIANCYRULE placeholders, and the
			// user ID follows for the EXISTS subquery.
			stmt.setInt(index++, 1);
			stmt.setLong(index, getSysUserID());
			
			rs = stmt.executeQuery();

			RSContractProdComplDelFreqDTO rsContractProdComplDelFreq;

			while (rs.next()) {
				index = 1;
				
				rsContractProdComplDelFreq = new RSContractProdComplDelFreqDTO();				
				
				rsContractProdComplDelFreq.setRsContractProdDtoID(rs.getLong(index++));
				rsContractProdComplDelFreq.setDeliveryFrequency(rs.getInt(index));

				rsContractProdComplDelFreqDTOs.add(rsContractProdComplDelFreq);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return rsContractProdComplDelFreqDTOs;
		
	}	
	
	
}
