/*
 * Reads and writes CONTRACTATTRIBUTE rows through the PersistenceDelegate base class and answers
 * lookups that relate attributes to contracts and compliancy templates. The constructor stores the
 * create, store, remove, load and lock SQL in inherited fields; create, store and loadInfo bind
 * the parameters of statements passed in to them. create and store share createOrStore, which
 * differs only in whether a new ID is drawn and bound first or the existing ID is bound last for
 * the WHERE clause. Every select lists the same eight columns in the same order, and each reader
 * depends on that order.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractAttribute;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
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

@Repository
public class PDContractAttribute extends PersistenceDelegate<ContractAttribute> {

	public PDContractAttribute() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * The purpose of this method is to read all ContractAttribute records matching the selection criteria
	 * from the database and create a list of ContractAttribute objects. 
	 */
	@Override
	public ArrayList<ContractAttribute> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractAttribute> al = null;
		try {
			// getSQLSelectAll ends in "where 0=0", so criteria from getSQLWhere can be appended
			// with AND without checking whether a WHERE already exists.
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			// Parameters are bound only when a where clause was produced; with no criteria the
			// query has no placeholders and returns every row.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			// The fetch size serves only as the initial capacity; the list grows as rows are
			// added.
			al = new ArrayList<ContractAttribute>(rs.getFetchSize());
			while (rs.next()) {
				int index = 1;
				// Columns are read in the order of getSQLSelectAll: ID, group, sequence, factory
				// name, internal name, user, timestamp, no-value rule.
				ContractAttribute contractattribute = new ContractAttribute(rs.getLong(index++));
				contractattribute.setGroupNumber(rs.getInt(index++));
				contractattribute.setSequenceNumber(rs.getInt(index++));
				contractattribute.setFactoryName(rs.getString(index++));
				contractattribute.setInternalName(rs.getString(index++));
				contractattribute.setSystemUserID(rs.getLong(index++));
				contractattribute.setTimestamp(rs.getTimestamp(index++));
				contractattribute.setNoValueRule(rs.getInt(index++));
				al.add(contractattribute);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// A failure while closing goes to the same handler as a query failure.
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}			
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractAttribute contractAttribute) throws Exception {
		int index = 1;
		ResultSet rs = null;
		try {
			// After binding the ID as parameter 1, index is 2, so reading starts at GROUPNUMBER
			// and skips column 1, the ID the object already holds.
			stmt.setLong(index++, contractAttribute.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				contractAttribute.setGroupNumber(rs.getInt(index++));
				contractAttribute.setSequenceNumber(rs.getInt(index++));
				contractAttribute.setFactoryName(rs.getString(index++));
				contractAttribute.setInternalName(rs.getString(index++));
				contractAttribute.setSystemUserID(rs.getLong(index++));
				contractAttribute.setTimestamp(rs.getTimestamp(index++));
				contractAttribute.setNoValueRule(rs.getInt(index++));
			} else {
				// A missing row raises an SQLException with vendor code 1403, so the object is
				// never left silently unchanged.
				throw new SQLException("", "", 1403);
			}
		} finally {
			DbUtils.close(rs);
		}
	}

	public long createOrStore(PreparedStatement stmt, ContractAttribute contractAttribute, long sysUserID, boolean createOperation) throws Exception {
		// On store id stays 0, so only create returns a real ID.
		long id = 0;
		int index = 1;
		if (createOperation) {
			try {
				// The new ID comes from getTableNextID for CONTRACTATTRIBUTE and is set on the
				// object before binding, so the caller also sees it on the object; any failure is
				// rethrown as an SQLException carrying the localized msgFail_to_get_nextID
				// message.
				id = getTableNextID(Transaction.getConnection(), "CONTRACTATTRIBUTE");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			contractAttribute.setID(id);
			stmt.setLong(index++, contractAttribute.getID());
		}
		// These seven values fill parameters 2 to 8 of the insert or 1 to 7 of the update, because
		// the ID is bound first only when creating.
		stmt.setInt(index++, contractAttribute.getGroupNumber());
		stmt.setInt(index++, contractAttribute.getSequenceNumber());
		stmt.setString(index++, contractAttribute.getFactoryName());
		stmt.setString(index++, contractAttribute.getInternalName());
		stmt.setLong(index++, sysUserID);
		// The timestamp is always the current time, not the value held by the object.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setInt(index++, contractAttribute.getNoValueRule());
		if (!createOperation) {
			// For an update the ID is parameter 8, matching the WHERE clause of getSQLUpdate.
			stmt.setLong(index++, contractAttribute.getID());
		}
		int rows = stmt.executeUpdate();
		// Only an update that matched no row fails; the insert's row count is not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, ContractAttribute contractAttribute, long sysUserID) throws Exception {
		return createOrStore(stmt, contractAttribute, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, ContractAttribute contractAttribute, long sysUserID) throws Exception {
		createOrStore(stmt, contractAttribute, sysUserID, false);
	}

	/**
	 * This method returns a string containing all of the SQL select 
	 * statements common to all the select statements executed in this class.    
	 */
	private static String getSQLSelectAll() {	  
		return " select CONTRACTATTRIBUTE_ID, GROUPNUMBER, SEQUENCENUMBER, FACTORYNAME, INTERNALNAME, SYSTEMUSER_ID, TIMESTAMP, NOVALUERULE "
				+ " from CONTRACTATTRIBUTE CA "
				+ " where 0=0";

	}

	private static String getSQLSelectOneRecord() {	  
		return " select CONTRACTATTRIBUTE_ID, GROUPNUMBER, SEQUENCENUMBER, FACTORYNAME, INTERNALNAME, SYSTEMUSER_ID, TIMESTAMP, NOVALUERULE "
				+ " from CONTRACTATTRIBUTE "
				+ " where CONTRACTATTRIBUTE_ID = ? ";
	}

	private static String getSQLInsert() {
		return " insert into CONTRACTATTRIBUTE " 
				+ " (CONTRACTATTRIBUTE_ID, GROUPNUMBER, SEQUENCENUMBER, FACTORYNAME, INTERNALNAME, SYSTEMUSER_ID, TIMESTAMP, NOVALUERULE ) "
				+ " values " + "( " + getParams(8) + " )";
	}

	private static String getSQLUpdate() {
		return " update CONTRACTATTRIBUTE "
				+ " set "
				+ " GROUPNUMBER = ?, SEQUENCENUMBER = ?, FACTORYNAME = ?, INTERNALNAME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, NOVALUERULE = ? "
				+ " where CONTRACTATTRIBUTE_ID = ? ";
	}

	private static String getSQLDelete() {
		return " delete from CONTRACTATTRIBUTE where CONTRACTATTRIBUTE_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo() {
		return " select SYSTEMUSER_ID, TIMESTAMP from CONTRACTATTRIBUTE where CONTRACTATTRIBUTE_ID = ? for update ";
	}

	public ArrayList<ContractAttribute> getContractAttrCollection(long compliancyTemplateID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractAttribute> al = null;
		try {
			String sqlStatement = getSQLSelectAll();
			// Selects attributes that are not yet lines of the given compliancy template and lie
			// outside the excluded groups, ordered by group and then sequence number; for example
			// groups 9 and 16 stay, while 12 and 21 are dropped.
			String sqlWhere =
					" not exists (select * from COMPLIANCYTEMPLATELINE CTL"
							+ "       where CTL.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID"
							+ "      and CTL.COMPLIANCYTEMPLATE_ID = ?)"
							+ " and CA.GROUPNUMBER not between ? and ? and CA.GROUPNUMBER != ?"
							+ " order by CA.GROUPNUMBER, CA.SEQUENCENUMBER";
			sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, compliancyTemplateID);
			// attribute groups 10 to 15 and group 21 are excluded
			stmt.setInt(2, 10);
			stmt.setInt(3, 15);
			stmt.setInt(4, 21);
			rs = stmt.executeQuery();
			al = new ArrayList<ContractAttribute>(rs.getFetchSize());
			while (rs.next()) {
				int index = 1;
				long id = rs.getLong(index++);
				ContractAttribute contractattribute = new ContractAttribute(id);
				contractattribute.setGroupNumber(rs.getInt(index++));
				contractattribute.setSequenceNumber(rs.getInt(index++));
				contractattribute.setFactoryName(rs.getString(index++));
				contractattribute.setInternalName(rs.getString(index++));
				contractattribute.setSystemUserID(rs.getLong(index++));
				contractattribute.setTimestamp(rs.getTimestamp(index++));
				contractattribute.setNoValueRule(rs.getInt(index++));
				al.add(contractattribute);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}			
		return al;
	}

	@Override
	public String getDBColumnByProperty(String propertyName) {
		// Maps a property name to its column, qualified with the CA alias used by getSQLSelectAll;
		// a null name throws a NullPointerException and any other name an
		// IllegalArgumentException.
		if (propertyName.equals("internalName")) {
			return "CA.INTERNALNAME";
		} else if (propertyName.equals("groupNumber")) {
			return "CA.GROUPNUMBER";
		} else if (propertyName.equals("sequenceNumber")) {
			return "CA.SEQUENCENUMBER";
		}
		throw new IllegalArgumentException("Wrong column property name : " + propertyName);
	}
	
	/**
	 *  Gathers the internal names of the contract's attributes that belong to attribute group 11.
	 *  Returns null if the query fails.
	 *  
	 * @param contractID
	 */
	public List<String> getContractAttributesForPricing(long contractID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<String> contractPricingAttribute = new ArrayList<String>();
		try {		
			 // The join with COMPLIANCYGROUPATTRIBUTES limits the result to attributes linked to
			 // the contract; each row gives one internal name, and the list is empty when none
			 // match.
			 String sqlStatement=
		  			"  \tselect CA.INTERNALNAME     " + 
		  			"\tfrom CONTRACTATTRIBUTE CA, COMPLIANCYGROUPATTRIBUTES CGA    " + 
		  			"\twhere CA.CONTRACTATTRIBUTE_ID = CGA.CONTRACTATTRIBUTE_ID   " + 
		  			"\t\tand CA.GROUPNUMBER = ?  " + 
		  			"\t\tand CGA.CONTRACT_ID = ? ";
			 stmt = con.prepareStatement(sqlStatement);
			 stmt.setInt(1, 11);
			 stmt.setLong(2, contractID);
			 rs = stmt.executeQuery();		 
			 while(rs.next()) {
				 contractPricingAttribute.add(rs.getString(1));
			 }
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// If the handler returns, null is returned; the finally block still runs first and
			// closes the statement.
			return null;
		}finally {
			DbUtils.close(rs, stmt);
	 	}
		return contractPricingAttribute;
	}
	/**
	 *  Gathers the internal names of the contract's attributes that belong to attribute group 11.
	 *  Returns null if the query fails.
	 *  
	 * @param contractID
	 */
	public List<String> getContractAttributesForProductPricing(long contractID) throws ServerArchipelException{
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<String> contractPricingAttribute = new ArrayList<String>();
		try {		
			 // Same query and bindings as getContractAttributesForPricing, so both methods return
			 // the same names for a given contract.
			 String sqlStatement=
		  			"  \tselect CA.INTERNALNAME     " + 
		  			"\tfrom CONTRACTATTRIBUTE CA, COMPLIANCYGROUPATTRIBUTES CGA    " + 
		  			"\twhere CA.CONTRACTATTRIBUTE_ID = CGA.CONTRACTATTRIBUTE_ID   " + 
		  			"\t\tand CA.GROUPNUMBER = ?  " + 
		  			"\t\tand CGA.CONTRACT_ID = ? ";
			 stmt = con.prepareStatement(sqlStatement);
			 stmt.setInt(1, 11);
			 stmt.setLong(2, contractID);
			 rs = stmt.executeQuery();		 
			 while(rs.next()) {
				 contractPricingAttribute.add(rs.getString(1));
			 }
		}catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// As above, null marks a handled failure, while an empty list means no matching
			// attributes.
			return null;
		}finally {
			DbUtils.close(rs, stmt);
	 	}
		return contractPricingAttribute;
	}
}
