/*
 * Maps CONTRACTCOMPLIANCY rows to ContractCompliancy objects and back, and runs bulk
 * compliancy-rule queries and updates on this table and on related contract tables. The
 * constructor gives the inherited statement fields the SQL texts from the private static builders.
 * loadInfo, create and store receive an already prepared statement and bind its parameters in the
 * column order of those texts. getCollection and the later public methods prepare their own
 * statements on the connection from Transaction.getConnection(). The value 999 stands for no rule:
 * getCollection and loadInfo read a NULL rule column as 999, and three bulk updates write 999 back
 * as SQL NULL.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractAttribute;
import obvatia.bl.contract.ContractCompliancy;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractCompliancy extends PersistenceDelegate<ContractCompliancy> {

	/**
	 * TABLENAME is also what createOrStore passes to getTableNextID when it draws a new ID.
	 */
	public PDContractCompliancy() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
		TABLENAME = "CONTRACTCOMPLIANCY";
	}

	/**
	 * Appends the criteria clause with " AND ", which works because the base select ends in "where
	 * 0=0". Variables are bound only when a clause exists. If the exception handler returns
	 * instead of throwing, the result is null when the failure came before the list was built, and
	 * the rows read so far when it came later.
	 */
	@Override
	public ArrayList<ContractCompliancy> getCollection(SelectionCriteria criteria) throws ServerArchipelException{
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractCompliancy> compliancies = null;
		
		try {
			int index=1;
			
			String sqlStatement =  getSQLSelectAll();
			String sqlWhere = getSQLWhere(criteria);
			
			if (sqlWhere != null) sqlStatement += " AND "+sqlWhere;
			
			stmt = con.prepareStatement(sqlStatement);

			if (sqlWhere != null) this.doBindVariables(stmt, criteria);
			
			rs = stmt.executeQuery();
			
			compliancies = new ArrayList<ContractCompliancy>(rs.getFetchSize());
			
		    while (rs.next()) {
		    	
		    	// The index is reset for each row, so every row reads columns 1 to 6 in the order
		    	// getSQLSelectAll lists them.
		    	index=1;
		    	
		    	ContractCompliancy contractCompliancy = new ContractCompliancy(rs.getLong(index++));
		    	contractCompliancy.setContract(new Contract(rs.getLong(index++)));
		    	contractCompliancy.setContractAttribute(new ContractAttribute(rs.getLong(index++)));
		    	int rule = rs.getInt(index++);
		    	// wasNull has to be checked straight after getInt, because getInt returns 0 for
		    	// SQL NULL; a NULL rule therefore becomes 999, not 0.
		    	contractCompliancy.setCompliancyRule((rs.wasNull() ? 999 : rule));
		    	contractCompliancy.setSystemUserID(rs.getLong(index++));
		    	contractCompliancy.setTimestamp(rs.getTimestamp(index++));
		    	
		    	compliancies.add(contractCompliancy);
		    } 
		    
		} catch (Exception e) {
			// DAO-ExceptionHandler. DO NOT DELETE.
			ExceptionHandlerServer.handle(e);
			// End of ExceptionHandler.
		} finally{
			try {
				DbUtils.close(rs,stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return compliancies;		
	}	

	/**
	 * Binds the ID as parameter 1, which leaves index at 2, so reading starts at column 2 and
	 * skips the ID column the object already holds. Only the result set is closed here; the
	 * statement stays with the caller.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, ContractCompliancy contractCompliancy) throws Exception {
		int index=1;
		ResultSet rs = null;
		try {
			stmt.setLong(index++, contractCompliancy.getID());

			rs = stmt.executeQuery();

			if(rs.next()){
				contractCompliancy.setContract(new Contract(rs.getLong(index++)));
				contractCompliancy.setContractAttribute(new ContractAttribute(rs.getLong(index++)));
				int rule = rs.getInt(index++);
		    	contractCompliancy.setCompliancyRule((rs.wasNull() ? 999 : rule));
				contractCompliancy.setSystemUserID(rs.getLong(index++));
				contractCompliancy.setTimestamp(rs.getTimestamp(index++));								
			}
			else {
				// When no row matches the ID, an SQLException with vendor code 1403 is thrown.
				throw new SQLException("","", 1403);
			}			
		} finally {
			DbUtils.close(rs);
		}
	}	

	/**
	 * One binder serves both the insert and the update because they differ only in where the ID
	 * goes. On create the ID is parameter 1 and the other five columns follow (indexes 2 to 6). On
	 * store the five columns take indexes 1 to 5 and the ID takes 6, matching the update's WHERE
	 * clause.
	 */
	public long createOrStore( PreparedStatement stmt,
							   ContractCompliancy	contractCompliancy,
							   long systemUserID,
							   boolean createOperation) throws Exception{
		
		long id = 0L;
		int index=1;

		if (createOperation) {
			try {
				// A failure to draw the next ID is rethrown as an SQLException with the
				// resource-bundle message and the original cause.
				id = getTableNextID(Transaction.getConnection(),TABLENAME);
			} catch(Exception ex){
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"),ex);
			}
			contractCompliancy.setID(id);
			stmt.setLong(index++, contractCompliancy.getID());
	    }
		stmt.setLong(index++, contractCompliancy.getContract().getID());
		stmt.setLong(index++, contractCompliancy.getContractAttribute().getID());
		stmt.setInt (index++, contractCompliancy.getCompliancyRule());
		stmt.setLong(index++, systemUserID);
		// The stored timestamp is the current time. The object's own timestamp is neither written
		// nor updated here.
		stmt.setTimestamp(index++, Timestamp.valueOf( LocalDateTime.now() ));
		
		if (!createOperation) {
			stmt.setLong(index++, contractCompliancy.getID());
	    }
		
		int rows = stmt.executeUpdate();
		// Only an update that changes zero rows raises code 1403. The insert's row count is not
		// checked.
		if ((!createOperation) && (rows==0)) {
			throw new SQLException("","", 1403);
		}
		
		// A store returns 0, since id is only assigned on create.
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, ContractCompliancy contractCompliancy, long systemUserID) throws Exception {
		return createOrStore(stmt, contractCompliancy, systemUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, ContractCompliancy contractCompliancy, long systemUserID) throws Exception {
		createOrStore(stmt, contractCompliancy, systemUserID, false);		
	}
	
	/**
	 * The trailing "where 0=0" lets getCollection append any criteria with a plain " AND ".
	 */
	private static String getSQLSelectAll(){
		return " select "
			 + "CONTRACTCOMPLIANCY_ID, "
			 + "CONTRACT_ID, "
			 + "CONTRACTATTRIBUTE_ID, "
			 + "COMPLIANCYRULE, "
			 + "SYSTEMUSER_ID, "
			 + "TIMESTAMP "
			 + " from CONTRACTCOMPLIANCY "
			 + " where 0=0";
	}

	private static String getSQLSelectOneRecord() {
		return " select "
			 + "CONTRACTCOMPLIANCY_ID, "
			 + "CONTRACT_ID, "
			 + "CONTRACTATTRIBUTE_ID, "
			 + "COMPLIANCYRULE, "
			 + "SYSTEMUSER_ID, "
			 + "TIMESTAMP "
			 + " from CONTRACTCOMPLIANCY "
			 + " where CONTRACTCOMPLIANCY_ID = ? ";
	}

	/**
	 * getParams(6) supplies the value list for the six columns, which createOrStore binds in this
	 * column order.
	 */
	private static String getSQLInsert() {
		return " insert into CONTRACTCOMPLIANCY "
			 + " ("
			 + "CONTRACTCOMPLIANCY_ID, "
			 + "CONTRACT_ID, "
			 + "CONTRACTATTRIBUTE_ID, "
			 + "COMPLIANCYRULE, "
			 + "SYSTEMUSER_ID, "
			 + "TIMESTAMP"
			 + " ) "
			 + " values ( "+getParams(6)+" )";
	}

	/**
	 * The ID is the last parameter so that it lines up with the WHERE clause after the five SET
	 * values.
	 */
	private static String getSQLUpdate() {
		return " update CONTRACTCOMPLIANCY "
			 + " set "
			 + " CONTRACT_ID = ?, "
			 + "CONTRACTATTRIBUTE_ID = ?, "
			 + "COMPLIANCYRULE = ?, "
			 + "SYSTEMUSER_ID = ?, "
			 + "TIMESTAMP = ? "
			 + " where CONTRACTCOMPLIANCY_ID = ? ";
	}

	private static String getSQLDelete() {
		return " delete from CONTRACTCOMPLIANCY where CONTRACTCOMPLIANCY_ID = ? ";	
	}

	/**
	 * The FOR UPDATE clause locks the selected row for the rest of the transaction while its user
	 * ID and timestamp are returned.
	 */
	private static String getLockAndGetUpdateInfo() {
		return " select SYSTEMUSER_ID, TIMESTAMP from CONTRACTCOMPLIANCY where CONTRACTCOMPLIANCY_ID = ? for update ";
	}
	
//	 COMPLIANCYRULES >>>
	public int getCompliancy( long contractID, int compliancyRule, String contractFieldName) throws SQLException {
		// Looks up the contract's rule for the named attribute and falls back to the caller's rule
		// when the lookup yields 999. For example, with no matching row and compliancyRule 3 the
		// result is 3; with a stored rule of 1 the result is 1.
		int result = 999;
		try {
			result = getContractCompliancyForContractAttributeName(contractID, contractFieldName); 
			if (result == 999) result = compliancyRule;
		} catch (ServerArchipelException e) {
			// A ServerArchipelException from the lookup is rethrown as an SQLException with code
			// 1403 and the original as its cause.
			throw new SQLException("","", 1403,e);
		}

		return result;
	}
	
	/**
	 * Deletes a contract's compliancy rows, either all of them or only those for one attribute.
	 */
	public void deleteContractCompliancyForContractIDAndContractAttributeID(long contractID, long contractAttributeID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		try {

				sqlStatement =
						  "DELETE FROM CONTRACTCOMPLIANCY CC "
						+ " WHERE CC.CONTRACT_ID = ? ";

				// Any attributeID of -1 or below leaves out the attribute filter, so every row of
				// the contract is deleted. The same test at binding keeps the parameter count in
				// step with the SQL.
				if ( contractAttributeID >  -1 ) {
					sqlStatement = sqlStatement
							 + "   AND CC.CONTRACTATTRIBUTE_ID = ? ";
				}

				stmt = con.prepareStatement(sqlStatement);

				int index = 1;

				stmt.setLong(index++, contractID);
				if ( contractAttributeID >  -1 ) {
					stmt.setLong(index++, contractAttributeID);
				}

				stmt.executeUpdate();

		} catch (SQLException e) {
			// DAO-ExceptionHandler. DO NOT DELETE.
			ExceptionHandlerServer.handle(e);
			// End of ExceptionHandler.
		} finally{
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Sets the rule on every row of the contract whose combinedwith_id equals the given ID. The
	 * user ID written is the one from the session's user profile, and the timestamp is the current
	 * time.
	 */
	public void updateContractCompliancyForContractIDAndCombinedWithID(long contractID, long contractCompliancyID, int compliancyRule) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		try {

				sqlStatement =
							"update contractcompliancy cc4 " +
							"   set cc4.compliancyrule = ?, " +
							"cc4.systemuser_id = ?, " +
							"cc4.timestamp = ? " +
							" where cc4.contract_id = ? " +
							"   and cc4.combinedwith_id = ? ";

				stmt = con.prepareStatement(sqlStatement);
				int index = 1;

				stmt.setInt(index++, compliancyRule);
				stmt.setLong(index++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(index++, Timestamp.valueOf( LocalDateTime.now() ));
				stmt.setLong(index++, contractID);
				stmt.setLong(index++, contractCompliancyID);

				stmt.executeUpdate();

		} catch (SQLException e) {
			// DAO-ExceptionHandler. DO NOT DELETE.
			ExceptionHandlerServer.handle(e);
			// End of ExceptionHandler.
		} finally{
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Only the property "contract_id" is mapped, to CONTRACT_ID. Any other name throws
	 * IllegalArgumentException, and a null property throws NullPointerException at the equals
	 * call.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if(property.equals("contract_id"))
			return "CONTRACT_ID";
		throw new IllegalArgumentException("Wrong property : "+property);
	}

	/**
	 * Builds a map from attribute internal name to rule for one contract by joining on the
	 * attribute ID. If two rows share an internal name, the last one read wins. A NULL rule is
	 * stored as 0, because getInt returns 0 for SQL NULL.
	 */
	public HashMap<String, Integer> getComplianceRulesForContractAttribute(long contractID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		HashMap<String, Integer> complianceRules = new HashMap<String, Integer>();
		
		try {
			String sqlStatement = 
				"select ca.internalname, cc.compliancyrule " +
				"  from contractcompliancy cc, contractattribute ca " +
				" where cc.contract_id = ? " +
				"   and cc.contractattribute_id = ca.contractattribute_id "; 
					
				stmt = con.prepareStatement(sqlStatement);
				stmt.setLong(1, contractID);
				// If the exception handler returns instead of throwing, the method returns null
				// rather than a partial map.
				rs = stmt.executeQuery();
				  
				while(rs.next()) complianceRules.put(rs.getString(1), rs.getInt(2));
				
		} catch (Exception e) {
			// DAO-ExceptionHandler. DO NOT DELETE.
			ExceptionHandlerServer.handle(e);
			// End of ExceptionHandler.
			return null;
		} finally{
			DbUtils.close(rs, stmt);
		}
		return complianceRules;
	}

	/**
	 * The table name is placed straight into the SQL text, so that table must have the
	 * COMPLIANCYRULE and CONTRACTPRODUCT_ID columns.
	 */
	public void updateCompliancyRuleForAllContractProducts(long contractID, int compliancyRule, String groupAttributeTableName) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		try {

				sqlStatement =
					" update "+groupAttributeTableName+" T \n"+
					"    set T.COMPLIANCYRULE = ? \n"+
					"  where T.CONTRACTPRODUCT_ID in \n"+
					"       (select CP.CONTRACTPRODUCT_ID \n"+
					"          from CONTRACTPRODUCT CP \n"+
					"         where CP.ENDDATE > ? \n"+
					"           and CP.CONTRACT_ID = ?) ";

				stmt = con.prepareStatement(sqlStatement);

				int index = 1;
				// A rule of 999 is written as SQL NULL; any other value is written as given.
				if( compliancyRule == 999) {
					// Set null
					stmt.setNull(index++, Types.NUMERIC);	
				} else {
					stmt.setInt(index++, compliancyRule);					
				}
				// Only contract products whose ENDDATE is after today's date are affected.
				stmt.setDate(index++, Date.valueOf(LocalDate.now()));
				stmt.setLong(index++, contractID);

				stmt.executeUpdate();

		} catch (SQLException e) {
			// DAO-ExceptionHandler. DO NOT DELETE.
			ExceptionHandlerServer.handle(e);
			// End of ExceptionHandler.
		} finally{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Sets the rule on the contract's emblem template rows that have ACTIVE = 'Y'; 999 is written
	 * as NULL.
	 */
	public void updateCompliancyRuleForEmblemTemplates(long contractID, int compliancyRule) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		try {

				sqlStatement =
					"update CONTRACTEMBTEMP CET\n" +
					"   set CET.COMPLIANCYRULE = ?\n" +
					" where CET.CONTRACT_ID = ?\n" +
					"   and CET.ACTIVE = 'Y'";

				stmt = con.prepareStatement(sqlStatement);

				int index = 1;
				if( compliancyRule == 999) {
					// Set null
					stmt.setNull(index++, Types.NUMERIC);	
				} else {
					stmt.setInt(index++, compliancyRule);					
				}
				stmt.setLong(index++, contractID);

				stmt.executeUpdate();

		} catch (SQLException e) {
			// DAO-ExceptionHandler. DO NOT DELETE.
			ExceptionHandlerServer.handle(e);
			// End of ExceptionHandler.
		} finally{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Sets the rule on all wearer-function rows of the contract, with no active filter; 999 is
	 * written as NULL.
	 */
	public void updateCompliancyRuleForWearerFunctions(long contractID, int compliancyRule) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		try {

				sqlStatement =
					"update CONTRACTWEARERFUNCTION CWF\n" +
					"   set CWF.COMPLIANCYRULE = ?\n" +
					" where CWF.CONTRACT_ID = ?";

				stmt = con.prepareStatement(sqlStatement);

				int index = 1;
				if( compliancyRule == 999) {
					// Set null
					stmt.setNull(index++, Types.NUMERIC);	
				} else {
					stmt.setInt(index++, compliancyRule);					
				}
				stmt.setLong(index++, contractID);

				stmt.executeUpdate();

		} catch (SQLException e) {
			// DAO-ExceptionHandler. DO NOT DELETE.
			ExceptionHandlerServer.handle(e);
			// End of ExceptionHandler.
		} finally{
			DbUtils.close(stmt);
		}
	}

	
	/**
	 * Joins on the attribute ID to find the rule for the attribute with this internal name,
	 * reading only the first row. With no row, or when the handler swallows an error, 999 is
	 * returned.
	 */
	public int getContractCompliancyForContractAttributeName(long contractID, String attributeName) throws ServerArchipelException {
		
		// 999 means no rule is set
		int compliancyRule = 999;
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			
			String sqlStatement =
				"select CC.COMPLIANCYRULE\n" +
				"  from CONTRACTCOMPLIANCY CC, CONTRACTATTRIBUTE CA\n" +
				" where CC.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID\n" +
				"   and CA.INTERNALNAME = ?\n" +
				"   and CC.CONTRACT_ID = ?";
		
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, attributeName);
			stmt.setLong(2, contractID);
			
			rs = stmt.executeQuery();
			
			if (rs.next()) compliancyRule = rs.getInt(1);
			
		} catch (Exception e) {
			// DAO-ExceptionHandler. DO NOT DELETE.
			ExceptionHandlerServer.handle(e);
			// End of ExceptionHandler.
		} finally{
			DbUtils.close(rs,stmt);
		}
		
		return compliancyRule;
	}

	/**
	 * For each contract product on the given list, the CASE yields 1 when any of the six rule
	 * columns equals 2 or 1, and 0 otherwise. CBDG and CIM are outer-joined, so products without
	 * those rows still count. CBIL, CMIS and CLOG are inner-joined, so products missing any of
	 * them are left out.
	 */
	public boolean existContractProductCompliancyRuleForPLPC(long productListPerCustomerID) throws ServerArchipelException {
		boolean exists = false;
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			
			String sqlStatement = 
				"" +
				"  select case " +
				"          when CBIL.COMPLIANCYRULE = ? or CBIL.COMPLIANCYRULE = ? then " +
				"           1 " +
				"          when CBIL.COMPLIANCYRULEPRICING = ? or CBIL.COMPLIANCYRULEPRICING = ? then " +
				"           1 " +
				"          when CMIS.COMPLIANCYRULE = ? or CMIS.COMPLIANCYRULE = ? then " +
				"           1 " +
				"          when CLOG.COMPLIANCYRULE = ? or CLOG.COMPLIANCYRULE = ? then " +
				"           1 " +
				"          when CBDG.COMPLIANCYRULE = ? or CBDG.COMPLIANCYRULE = ? then " +
				"           1 " +
				"          when CIM.COMPLIANCYRULE = ? or CIM.COMPLIANCYRULE = ? then " +
				"           1 " +
				"          else " +
				"           0 " +
				"        end " +
				"   from CONTRACTPRODUCTPLPC CPLPC, CONTRACTPRODUCT CP " +
				"   left outer join CONTRACTPRODUCTBGPROTECTION CBDG " +
				"     on CP.CONTRACTPRODUCT_ID = CBDG.CONTRACTPRODUCT_ID " +
				"   left outer join CONTRACTPRODUCTIMAGECARE CIM " +
				"     on CP.CONTRACTPRODUCT_ID = CIM.CONTRACTPRODUCT_ID," +
				"   CONTRACTPRODUCTBILLING CBIL, CONTRACTPRODUCTMISCELLANEOUS CMIS," +
				"   CONTRACTPRODUCTORDERDELIVERY CLOG " +
				"  where CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " +
				"    and CP.CONTRACTPRODUCT_ID = CBIL.CONTRACTPRODUCT_ID " +
				"    and CP.CONTRACTPRODUCT_ID = CLOG.CONTRACTPRODUCT_ID " +
				"    and CP.CONTRACTPRODUCT_ID = CMIS.CONTRACTPRODUCT_ID " +
				"    and CPLPC.PRODUCTLISTPERCUSTOMER_ID = ?";
		
			stmt = con.prepareStatement(sqlStatement);
			
			int index=1;
			
			// The twelve values come in pairs of 2 then 1, one pair for each WHEN clause in turn;
			// the list ID is parameter 13.
			stmt.setInt (index++, 2);
			stmt.setInt (index++, 1);
			stmt.setInt (index++, 2);
			stmt.setInt (index++, 1);
			stmt.setInt (index++, 2);
			stmt.setInt (index++, 1);
			stmt.setInt (index++, 2);
			stmt.setInt (index++, 1);
			stmt.setInt (index++, 2);
			stmt.setInt (index++, 1);
			stmt.setInt (index++, 2);
			stmt.setInt (index++, 1);
			
			stmt.setLong(index++, productListPerCustomerID);
			
			rs = stmt.executeQuery();
			
			// An empty result, such as a list with no contract products, returns false.
			if (!rs.next()) return exists;
			
			// The rows are checked in turn until one product on the list has a rule.
			do { exists = (rs.getInt(1) > 0); } while (!exists && rs.next());
			
		} catch (Exception e) {
			// DAO-ExceptionHandler. DO NOT DELETE.
			ExceptionHandlerServer.handle(e);
			// End of ExceptionHandler.
		} finally{
			DbUtils.close(rs,stmt);
		}
		
		return exists;
	}
	
	/**
	 * Maps each attribute group number to the contract's rule, using only attributes whose
	 * sequence number is 0. If a group has several such attributes, the last row read wins.
	 */
	public HashMap<Integer, Integer> getCompliancyRulesForContractProductGroups(long contractID) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		HashMap<Integer, Integer> complianceRules = new HashMap<Integer, Integer>();
		
		try {
			String sqlStatement = 
				"select CA.GROUPNUMBER, CC.COMPLIANCYRULE\n" +
				"  from CONTRACTCOMPLIANCY CC, CONTRACTATTRIBUTE CA\n" +
				" where CC.CONTRACT_ID = ?\n" +
				"   and CC.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID\n" +
				"   and CA.SEQUENCENUMBER = ?"; 
					
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, contractID);
			// The literal 0 fills the SEQUENCENUMBER parameter.
			stmt.setInt(2, 0);
			
			rs = stmt.executeQuery();
			  
			while(rs.next()) complianceRules.put(rs.getInt(1), rs.getInt(2));					
			
		} catch (Exception e) {
			// DAO-ExceptionHandler. DO NOT DELETE.
			ExceptionHandlerServer.handle(e);
			// End of ExceptionHandler.
		} finally{
			DbUtils.close(rs, stmt);
		}
		return complianceRules;
	}

	/**
	 * The correlated subquery matches an attribute row to each compliancy row's own attribute ID,
	 * so only the contract's rows whose attribute has this internal name are deleted.
	 */
	public void deleteContractCompliancyForContractIDAndContractAttributeName(long contractID, String contractAttributeName) throws ServerArchipelException {
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		
		String sqlStatement = 
			"delete from CONTRACTCOMPLIANCY CC\n" +
			" where CC.CONTRACT_ID = ?\n" +
			"   and CC.CONTRACTATTRIBUTE_ID =\n" +
			"       (select CA.CONTRACTATTRIBUTE_ID\n" +
			"          from CONTRACTATTRIBUTE CA\n" +
			"         where CA.INTERNALNAME = ?\n" +
			"           and CA.CONTRACTATTRIBUTE_ID = CC.CONTRACTATTRIBUTE_ID)";
				
		try {
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, contractID);
			stmt.setString(index++,contractAttributeName);
			stmt.executeUpdate();
		} catch (SQLException e) {
			// DAO-ExceptionHandler. DO NOT DELETE.
			ExceptionHandlerServer.handle(e);
			// End of ExceptionHandler.
		} finally{
			DbUtils.close(stmt);
		}
	}
	
//	 COMPLIANCYRULES >>>
}
