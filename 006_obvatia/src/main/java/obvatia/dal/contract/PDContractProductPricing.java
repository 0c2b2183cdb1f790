package obvatia.dal.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractProductPricing;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * PDContractProductPricing class.
 * In this class the Data will persist.
 */
@Repository
public class PDContractProductPricing extends PDPOChild<ContractProductPricing> {

	/**
	 * Constructor.
	 */
	public PDContractProductPricing()
	{
		// The insert, update and delete SQL are handed to PDPOChild, which is expected to prepare
		// them and call create, store and the delete by parent ID.
		super(getSQLInsert(),getSQLUpdate(),getSQLDelete());
	}	
	

	/**
	 * This method will load a list of ContractProductPricings (ContractProductPricing).
	 * @param parentID the ID of the parent (ContractProduct) of the ContractProductPricings (ContractProductPricing).
	 * @throws ServerArchipelException in case of any error during the connection.
	 */	
	@Override
	public ArrayList<ContractProductPricing> loadAll(long parentID) throws ServerArchipelException
	{
		Connection con = Transaction.getConnection();
		
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		ArrayList<ContractProductPricing> al = null;
		String loadAll;
		int index;

		try
		{
			// The select-all query filters by CONTRACTPRODUCT_ID, so parentID is the contract
			// product and the list holds at most the pricing rows for that one product.
			loadAll = getSQLSelectAll();
			
			stmtLoadAll = con.prepareStatement(loadAll);
			stmtLoadAll.setLong(1, parentID);
			
			rs = stmtLoadAll.executeQuery();
			al = new ArrayList<>();
					
			while (rs.next()) 
			{
				index = 1;			
				
				// The first column is CONTRACTPRODUCT_ID and is used as the pricing object's ID;
				// this table is keyed by its parent.
				ContractProductPricing contractproductpricing = new ContractProductPricing(rs.getLong(index++));
													
				contractproductpricing.setLossChargePercentage(rs.getDouble(index++));
				contractproductpricing.setSrChargePercentage(rs.getDouble(index++));
				contractproductpricing.setSystemUserID(rs.getLong(index++));
				contractproductpricing.setTimestamp(rs.getTimestamp(index++));			
				
				al.add(contractproductpricing);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e, false);			
		}
		finally
		{
			DbUtils.close(rs, stmtLoadAll);
		}				
		
		return al;
	}

	/**
	 * This method will load and populate a ContractProductPricing (ContractProductPricing).
	 * @param contractproductpricing the ContractProductPricing to be loaded with the corresponding ID (ContractProductPricing).
	 * @throws ServerArchipelException in case of any error during connection.	 
	 */	
	@Override
	public void load(ContractProductPricing contractproductpricing) throws ServerArchipelException
	{
		final Connection con = Transaction.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    String sqlStatement;
	    int index = 1;
			
	    try
	    {				 
	        sqlStatement = getSQLSelectOneRecord();
			
	        stmt = con.prepareStatement(sqlStatement);
	       
	        stmt.setLong(1, contractproductpricing.getID());			
	        rs = stmt.executeQuery();

	        // A missing row raises code 1403, but the catch below hands it to the exception
	        // handler with false rather than rethrowing it directly.
	        if (!rs.next()) 
	        	throw new SQLException( "", "", 1403);		
								
	        index = 1;
	        
	        contractproductpricing.setContractProductID(rs.getLong(index++));
	        contractproductpricing.setLossChargePercentage(rs.getDouble(index++));
	        contractproductpricing.setSrChargePercentage(rs.getDouble(index++));
	        contractproductpricing.setSystemUserID(rs.getLong(index++));
	        contractproductpricing.setTimestamp(rs.getTimestamp(index++));		       			
	    }
	    catch (Exception e)
		{
			ExceptionHandlerServer.handle(e, false);			
		}
	    finally
	    {
	    	DbUtils.close(rs, stmt);
	    }	    	       		
	}
	
	/**
	 * This method will insert/update an ContractProductPricing (ContractProductPricing) record into tha database.
	 * @param contractproductpricing the ContractProductPricing (ContractProductPricing) to be persisted.
	 * @throws SQLException in case of any error during connection.
	 * @throws ServerArchipelException that will wrap the original exception.	 	 
	 */		
	public long createOrStore(PreparedStatement stmt, ContractProductPricing contractproductpricing, long sysUserID, boolean createOperation) throws SQLException, ServerArchipelException
	{
		long id = 0;
		
		int index = 1;
		int rows;
		
		try
		{
			// On create the ID, which equals the contract product ID, binds first; on update it
			// binds last in the WHERE clause, matching the two SQL strings.
			if (createOperation)
				stmt.setLong(index++, contractproductpricing.getID());
				
		    stmt.setDouble(index++, contractproductpricing.getLossChargePercentage());
		    stmt.setDouble(index++, contractproductpricing.getSrChargePercentage());
		    stmt.setLong(index++, sysUserID);
		    stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		    
		    if (!createOperation)
		    	stmt.setLong(index, contractproductpricing.getID());

		    rows = stmt.executeUpdate();
		
		    // An update that touched no row raises code 1403, which the catch then passes to the
		    // exception handler.
		    if (!createOperation && rows == 0)
		    	throw new SQLException( "", "", 1403);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e, false);
		}

		// Always returns 0; the ID is not generated here and must already be set on the object.
		return id;
	}

	/**
	 * This method will insert a ContractProductPricing (ContractProductPricing) record into the corresponding
	 * table in the database.
	 * @param stmt the preparedStatement same another for this ContractProductPricing (ContractProductPricing)
	 * @param contractproductpricing the ContractProductPricing (ContractProductPricing) to insert into the database.
	 * @return long id the ContractProductPricing (ContractProductPricing) ID
	 * @throws SQLException in case of any error during connection.
	 * @throws ServerArchipelException that will wrap the original exception.	 
	 */
	@Override
	public long create(PreparedStatement stmt, long parentID, ContractProductPricing contractproductpricing, long sysUserID) throws SQLException, ServerArchipelException
	{
		return createOrStore(stmt, contractproductpricing, sysUserID, true);	
	}
	
	/**
	 * This method will update an ContractProductPricing (ContractProductPricing) record in the corresponding
	 * table in the database.
	 * @param stmt the preparedStatement same another for this ContractProductPricing (ContractProductPricing)
	 * @param contractproductpricing the ContractProductPricing (ContractProductPricing) to update in the database.
	 * @throws SQLException in case of any error during connection.
	 * @throws ServerArchipelException that will wrap the original exception.	 	 
	 */
	@Override
	public void store(PreparedStatement stmt, long parentID, ContractProductPricing contractproductpricing, long sysUserID) throws SQLException, ServerArchipelException
	{
		createOrStore(stmt, contractproductpricing, sysUserID, false);
	}
	
	public Map<Long, Double[]> getContractProductChargeValuesForCompliancy(long contractID, long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, Double[]> result = new HashMap<Long, Double[]>();
		String sqlStatement;		
		int index;

		try {

			// -999 stands in for a missing charge percentage
			sqlStatement = "select CP.CONTRACTPRODUCT_ID,\n" + 
					"       NVL(PLCCP.SRCHARGEPERCENTAGE, -999), NVL(CPP.SRCHARGEPERCENTAGE, -999),\n" + 
					"       NVL(PLCCP.LOSSCHARGEPERCENTAGE, -999), NVL(CPP.LOSSCHARGEPERCENTAGE, -999)\n" + 
					"  from CONTRACTPRODUCT CP\n" + 
					"  left outer join CONTRACTPRODUCTPRICING CPP\n" + 
					"    on CP.CONTRACTPRODUCT_ID = CPP.CONTRACTPRODUCT_ID, CONTRACTPRODUCTPLPC\n" + 
					" CPLPC, PRODUCTLISTPERCUSTOMER PLPC\n" + 
					"  left outer join PLPCCHARGEPERCENTAGE PLCCP\n" + 
					"    on PLPC.PRODUCTLISTPERCUSTOMER_ID = PLCCP.PRODUCTLISTPERCUSTOMER_ID\n" + 
					" where CP.CONTRACTPRODUCT_ID = CPLPC.CONTRACTPRODUCT_ID\n" + 
					"   and PLPC.PRODUCTLISTPERCUSTOMER_ID = CPLPC.PRODUCTLISTPERCUSTOMER_ID\n" + 
					"   and CP.CONTRACT_ID = ?\n" + 
					"   and PLPC.CUSTOMER_ID = ?\n" + 
					" order by CP.CONTRACTPRODUCT_ID, 2 desc, 3 desc";

			stmt = con.prepareStatement(sqlStatement);
			
			index = 1;

			stmt.setLong(index++, contractID);
			stmt.setLong(index++, customerID);
			
			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				
				long contractProductID = rs.getLong(index);
				Long contractProductKey = Long.valueOf(contractProductID);
				
				// Array order is PLPC SR charge, contract SR charge, PLPC loss charge, contract
				// loss charge, following the select column order.
				Double[] chargeValues = new Double[4];
				
				chargeValues[0] = rs.getDouble(++index);
				chargeValues[1] = rs.getDouble(++index);
				chargeValues[2] = rs.getDouble(++index);
				chargeValues[3] = rs.getDouble(++index);
				
				// When a product has several rows, each put overwrites the previous one, so the
				// map keeps the last row in sort order, which is the lowest SR charge values.
				result.put(contractProductKey, chargeValues);
				
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;		
	}
	
	/**
	 * Return for the given ContractProductPricing its ParentID.
	 */
	@Override
	public long getParentID(PersistentObject po)
	{
		ContractProductPricing contractproductpricing = (ContractProductPricing) po;

		// Returns -1 when no object is given, as a value no real parent ID will have.
		if (contractproductpricing != null)
			return contractproductpricing.getContractProductID();
		else
			return -1L;
	}
	
	/**
	 * This method should return a message error formated with the data information included in the
	 * object that was throwing the corresponding exception.
	 * @param po the PersistentObject which data is need it to throw an understandable message error.
	 */
	@Override
	public String getErrorMessage(PersistentObject po)
	{
		ContractProductPricing contractproductpricing = (ContractProductPricing) po;
		// Throws NullPointerException when po is null, unlike getParentID.
		return contractproductpricing.toString();
	}
		
	/**
	 * This method will return the SELECT SQL sentence need it for select all the records
	 * of ContractProductPricing (ContractProductPricing).
	 */			
	private static String getSQLSelectAll()	
	{		
		return	" select " + 
				"CONTRACTPRODUCT_ID, LOSSCHARGEPERCENTAGE, SRCHARGEPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP " +
				" from CONTRACTPRODUCTPRICING " +
				" where CONTRACTPRODUCT_ID = ? ";		
	}
	
	/**
	 * This method will return the SELECT SQL sentence need it to get an Object
	 * of type ContractProductPricing (ContractProductPricing).
	 */			
	private static String getSQLSelectOneRecord()	
	{		
		return	" select " + 
				"CONTRACTPRODUCT_ID, LOSSCHARGEPERCENTAGE, SRCHARGEPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP " +
				" from CONTRACTPRODUCTPRICING " +
				" where CONTRACTPRODUCT_ID = ? ";		
	}
		
	/**
	 * This method will return the Insert SQL sentence need it to insert into the database
	 * a type ContractProductPricing (ContractProductPricing).
	 */		
	private static String getSQLInsert()
	{
		return	" insert into CONTRACTPRODUCTPRICING " + 
				" (CONTRACTPRODUCT_ID, LOSSCHARGEPERCENTAGE, SRCHARGEPERCENTAGE, SYSTEMUSER_ID, TIMESTAMP ) " +
				" values ( " + getParams(5) + " )";		
	}
	
	/**
	 * This method will return the Update SQL sentence need it to update into the database
	 * a type ContractProductPricing (ContractProductPricing).
	 */		
	private static String getSQLUpdate()
	{
		 return	" update CONTRACTPRODUCTPRICING " +
				" set LOSSCHARGEPERCENTAGE = ?, SRCHARGEPERCENTAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " + 				
				" where CONTRACTPRODUCT_ID = ? ";
	}	
	
	/** 
	 * This method will return the delete SQL sentence need it to delete the ContractProductPricing (ContractProductPricing)
	 * of a ContractProduct from the database. 
	 */ 	
	private static String getSQLDelete() 
	{
	    return " delete from CONTRACTPRODUCTPRICING where CONTRACTPRODUCT_ID = ? "; 
	}	
	
}
