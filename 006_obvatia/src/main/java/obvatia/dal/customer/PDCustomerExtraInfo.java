/*
 * Maps one CUSTOMEREXTRAINFO row, keyed by customer ID, to a CustomerExtraInfo object and back.
 * The constructor hands the insert, update, delete, select and lock SQL to the inherited
 * PersistenceDelegate fields. The statement-taking loadInfo, create and store methods bind and
 * read in the same column order as those strings. A second loadInfo and several single-column
 * readers open their own statements on the connection from Transaction. Stored flags are "Y"/"N"
 * text, and only an exact "Y" reads back as true.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerExtraInfo;
import obvatia.bl.enhancedcleanroom.CleanroomCustomerType;
import obvatia.bl.mobile.MAATemplateHeader;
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
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerExtraInfo extends PersistenceDelegate<CustomerExtraInfo>
{
	/**
	 * Each SQL string is built once per instance and kept in the inherited fields, so the column
	 * order in the builders below must match the bind and read order in loadInfo and
	 * createOrStore.
	 */
	public PDCustomerExtraInfo() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}
	
	/**
	 * Returns a fresh empty list whatever the criteria are, so a collection lookup through this
	 * delegate never finds rows.
	 */
	@Override
	public ArrayList<CustomerExtraInfo> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return new ArrayList<CustomerExtraInfo>();
	}
	
	/**
	 * Expects stmt prepared from LOAD. A single index serves both the bind and the reads. After
	 * binding the ID at 1 it is 2, so reading starts at column 2 (STORENUMBER), skips CUSTOMER_ID
	 * and ends at column 14 (STERILIZATIONEXPIRATIONPERIOD).
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, CustomerExtraInfo customerExtraInfo) throws Exception {
		int index = 1;
		ResultSet rs = null;
		try {
			stmt.setLong(index++, customerExtraInfo.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				customerExtraInfo.setStoreNumber(rs.getString(index++));
				// Any stored value other than exactly "Y", null included, loads as false; the same
				// holds for every flag below.
				customerExtraInfo.setMyUniformAssistAllow( "Y".equals(rs.getString(index++)));
				customerExtraInfo.setSystemUserID(rs.getLong(index++));
				customerExtraInfo.setTimestamp(rs.getTimestamp(index++));
				customerExtraInfo.setSpecialSizeCharge( "Y".equals(rs.getString(index++)));
				customerExtraInfo.setMerchandiseBuyoutCharge( "Y".equals(rs.getString(index++)));
				customerExtraInfo.setGuaranteedMinimumDelivery( "Y".equals(rs.getString(index++)));
				customerExtraInfo.setChargeExchangeCharge( "Y".equals(rs.getString(index++)));
				customerExtraInfo.setRaOnSiteDeliveryScan( "Y".equals(rs.getString(index++)));
				// getLong yields 0 for SQL NULL, so wasNull is what tells "no template" apart from
				// an ID of 0. A present header is then filled in by genericLoadInfo.
				long templateHeaderID = rs.getLong(index++);
				if(rs.wasNull()) {
					customerExtraInfo.setMobileTemplateHeader(null);
				} else {
					customerExtraInfo.setMobileTemplateHeader( new MAATemplateHeader(templateHeaderID));
					genericLoadInfo(customerExtraInfo.getMobileTemplateHeader());
				}
				customerExtraInfo.setSalesNotePOMandatory( "Y".equals(rs.getString(index++)));
				// Unlike the template header, a NULL type does not clear the field, so any
				// cleanroom type already on the object stays.
				long cleanroomCustomertypeID = rs.getLong(index++);
				if (!rs.wasNull()) {
					customerExtraInfo.setCleanroomCustomerType( new CleanroomCustomerType(cleanroomCustomertypeID));
				}
				// A NULL period reads as 0.
				customerExtraInfo.setSterilizationExpirationPeriod(rs.getInt(index++));
			} else {
				// No row for the ID raises SQLException with vendor code 1403 and empty message
				// and state. Only the result set is closed here, because the statement came from
				// the caller.
				throw new SQLException("","",1403);
			}
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Shared binder for create and store. For create the ID goes first (slot 1) and the fields
	 * fill slots 2 to 14, matching getSQLInsert. For store the fields fill slots 1 to 13 and the
	 * ID goes last in slot 14, matching the WHERE clause of getSQLUpdate.
	 */
	public long createOrStore(PreparedStatement stmt, CustomerExtraInfo customerExtraInfo, long sysUserID, boolean createOperation) throws SQLException {
		int index = 1;
		if (createOperation) {
			stmt.setLong(index++, customerExtraInfo.getID());
		}
		stmt.setString(index++, customerExtraInfo.getStoreNumber());
		stmt.setString(index++,customerExtraInfo.isMyUniformAssistAllow() ? "Y" : "N");
		// The writer stored is the sysUserID argument and the time is the current clock, not the
		// object's own systemUserID or timestamp.
		stmt.setLong(index++, sysUserID );
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setString(index++, customerExtraInfo.isSpecialSizeCharge() ? "Y" : "N");
		stmt.setString(index++, customerExtraInfo.isMerchandiseBuyoutCharge() ? "Y" : "N");
		stmt.setString(index++, customerExtraInfo.hasGuaranteedMinimumDelivery() ? "Y" : "N");
		stmt.setString(index++, customerExtraInfo.isChargeExchangeCharge() ? "Y" : "N");
		stmt.setString(index++, customerExtraInfo.isRaOnSiteDeliveryScan() ? "Y" : "N");
		
		// A missing template header or cleanroom type is written as a NUMERIC NULL rather than 0,
		// which keeps the wasNull checks in loadInfo meaningful.
		if(customerExtraInfo.getMobileTemplateHeader() != null) {
			stmt.setLong(index++, customerExtraInfo.getMobileTemplateHeader().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		
		stmt.setString(index++, customerExtraInfo.isSalesNotePOMandatory() ? "Y" : "N");
		
		if(customerExtraInfo.getCleanroomCustomerType() != null) {
			stmt.setLong(index++, customerExtraInfo.getCleanroomCustomerType().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setInt(index++, customerExtraInfo.getSterilizationExpirationPeriod());
		if (!createOperation) {
			// Here index is already 14 after the thirteen SET values, so it is not advanced
			// further.
			stmt.setLong(index, customerExtraInfo.getID());
		}
		int rows = stmt.executeUpdate();
		// The row count is checked only for updates: an update that matches no customer raises
		// SQLException with vendor code 1403.
		if (!createOperation && rows == 0) {
			throw new SQLException("","",1403);
		}
		// Returns the caller-supplied ID; nothing is generated by the insert.
		return customerExtraInfo.getID();
	}
	
	@Override
	public long create(PreparedStatement stmt, CustomerExtraInfo customerExtraInfo, long sysUserID) throws SQLException {
		return createOrStore(stmt, customerExtraInfo, sysUserID, true);
	}
	
	@Override
	public void store(PreparedStatement stmt, CustomerExtraInfo customerExtraInfo, long sysUserID) throws SQLException {
		createOrStore(stmt, customerExtraInfo, sysUserID, false);
	}
	
	private static String getSQLSelectOneRecord() {
		return 	" select CUSTOMER_ID, STORENUMBER, MYUNIFORMASSISTALLOW, SYSTEMUSER_ID, TIMESTAMP, SPECIALSIZECHARGE, MERCHANDISEBUYOUTCHARGE, GUARANTEEDMINIMUMDELIVERY, "+
				"CHARGEEXCHANGECHARGE, RAONSITEDELIVERYSCAN, RAATEMPLATEHEADER_ID, SALESNOTEPOMANDATORY "+
				", CLEANROOMCUSTOMERTYPE_ID, STERILIZATIONEXPIRATIONPERIOD "+
				" from CUSTOMEREXTRAINFO "+
				" where CUSTOMER_ID = ? ";	
	}
	
	private static String getSQLInsert() {
		return " insert into CUSTOMEREXTRAINFO "+
				" (CUSTOMER_ID, STORENUMBER, MYUNIFORMASSISTALLOW, SYSTEMUSER_ID, TIMESTAMP, SPECIALSIZECHARGE, MERCHANDISEBUYOUTCHARGE, GUARANTEEDMINIMUMDELIVERY, CHARGEEXCHANGECHARGE, RAONSITEDELIVERYSCAN, RAATEMPLATEHEADER_ID, SALESNOTEPOMANDATORY, "+
				"CLEANROOMCUSTOMERTYPE_ID, STERILIZATIONEXPIRATIONPERIOD) "+
				"values ( " +getParams(14)+ " )";
	}
	
	private static String getSQLUpdate() {
		return " update CUSTOMEREXTRAINFO " +
				" \tset STORENUMBER = ?, MYUNIFORMASSISTALLOW = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?, SPECIALSIZECHARGE = ?, MERCHANDISEBUYOUTCHARGE = ?, GUARANTEEDMINIMUMDELIVERY = ?, "+
				"\t\tCHARGEEXCHANGECHARGE = ?, RAONSITEDELIVERYSCAN = ?, RAATEMPLATEHEADER_ID = ?, SALESNOTEPOMANDATORY = ? " +
				" , CLEANROOMCUSTOMERTYPE_ID = ?, STERILIZATIONEXPIRATIONPERIOD = ? "+
				" where CUSTOMER_ID = ? ";
	}
	
	private static String getSQLDelete() {
		return " delete from CUSTOMEREXTRAINFO where CUSTOMER_ID = ? ";
	}

	/**
	 * SELECT ... FOR UPDATE locks the customer's row and returns the SYSTEMUSER_ID and TIMESTAMP
	 * that createOrStore rewrites on every write.
	 */
	private static String getLockAndGetUpdateInfo() {
		return " select SYSTEMUSER_ID, TIMESTAMP from CUSTOMEREXTRAINFO where CUSTOMER_ID = ? for update ";
	}
	
	/**
	 * Returns false both when the customer has no row and when the flag is not "Y". Any exception
	 * goes to ExceptionHandlerServer, and false is returned if that call comes back without
	 * throwing.
	 */
	public boolean isCustomerUsingMerchandiseBuyoutCharge(long customerID) throws ServerArchipelException {
		Connection con =  Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			String sqlStatement = " select MERCHANDISEBUYOUTCHARGE "+
			 " \t from CUSTOMEREXTRAINFO "+
			 " \twhere CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,customerID);
			rs = stmt.executeQuery();
			if (rs.next()){
				result = "Y".equals(rs.getString(1));
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	
	/**
	 * Same pattern as isCustomerUsingMerchandiseBuyoutCharge, but reads CHARGEEXCHANGECHARGE.
	 */
	public boolean isCustomerUsingExchangeCharge(long customerID) throws ServerArchipelException {
		Connection con =  Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			String sqlStatement = " select CHARGEEXCHANGECHARGE "+
			 " \t from CUSTOMEREXTRAINFO "+
			 " \twhere CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,customerID);
			rs = stmt.executeQuery();
			if (rs.next()){
				result = "Y".equals(rs.getString(1));
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	/**
	 * Same pattern again, for SALESNOTEPOMANDATORY.
	 */
	public boolean isSalesPoMandatory(long customerID) throws ServerArchipelException {
		Connection con =  Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			String sqlStatement = " select SALESNOTEPOMANDATORY "+
			 " \t from CUSTOMEREXTRAINFO "+
			 " \twhere CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1,customerID);
			rs = stmt.executeQuery();
			if (rs.next()){
				result = "Y".equals(rs.getString(1));
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
	/**
	 * Unlike the statement-taking overload, this one prepares its own query. The query omits
	 * CUSTOMER_ID, so reads run from column 1 to column 12.
	 */
	@Override
	public void loadInfo(CustomerExtraInfo customerExtraInfo, boolean logNoDataFoundException) throws ServerArchipelException {
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int index = 1;
		
		try{
			String sqlString = " select CEI.STORENUMBER, CEI.MYUNIFORMASSISTALLOW, CEI.SYSTEMUSER_ID, CEI.TIMESTAMP, CEI.SPECIALSIZECHARGE, CEI.MERCHANDISEBUYOUTCHARGE, " +
							"CEI.GUARANTEEDMINIMUMDELIVERY, CEI.CHARGEEXCHANGECHARGE, CEI.RAONSITEDELIVERYSCAN, "+
							" CEI.RAATEMPLATEHEADER_ID, "+
							" CEI.SALESNOTEPOMANDATORY"+
							", CEI.CLEANROOMCUSTOMERTYPE_ID"+
							", CEI.STERILIZATIONEXPIRATIONPERIOD "+
							" from CUSTOMEREXTRAINFO CEI"+
							" where CEI.CUSTOMER_ID = ?";
	 
			conn = Transaction.getConnection();
			
			stmt = conn.prepareStatement(sqlString);
			stmt.setLong(index,customerExtraInfo.getID());
			rs = stmt.executeQuery();
			// The bind used index without advancing it, so it is still 1. This reset keeps the
			// reads starting at STORENUMBER.
			index = 1;
			if(rs.next()){
				customerExtraInfo.setStoreNumber(rs.getString(index++));
				customerExtraInfo.setMyUniformAssistAllow( "Y".equals(rs.getString(index++)));
				customerExtraInfo.setSystemUserID(rs.getLong(index++));
				customerExtraInfo.setTimestamp(rs.getTimestamp(index++));
				customerExtraInfo.setSpecialSizeCharge("Y".equals(rs.getString(index++)));
				customerExtraInfo.setMerchandiseBuyoutCharge("Y".equals(rs.getString(index++)));
				customerExtraInfo.setGuaranteedMinimumDelivery("Y".equals(rs.getString(index++)));
				customerExtraInfo.setChargeExchangeCharge("Y".equals(rs.getString(index++)));
				customerExtraInfo.setRaOnSiteDeliveryScan("Y".equals(rs.getString(index++)));
				long templateHeaderID = rs.getLong(index++);
				if(rs.wasNull()) {
					customerExtraInfo.setMobileTemplateHeader(null);
				} else {
					customerExtraInfo.setMobileTemplateHeader( new MAATemplateHeader(templateHeaderID));
					genericLoadInfo(customerExtraInfo.getMobileTemplateHeader());
				}
				customerExtraInfo.setSalesNotePOMandatory("Y".equals(rs.getString(index++)));
				
				long cleanroomCustomertypeID = rs.getLong(index++);
				if(!rs.wasNull()) {
					customerExtraInfo.setCleanroomCustomerType(new CleanroomCustomerType(cleanroomCustomertypeID));
				}
				// The last read does not advance index; STERILIZATIONEXPIRATIONPERIOD is column
				// 12.
				customerExtraInfo.setSterilizationExpirationPeriod(rs.getInt(index));
			}
			else{
				// With no row, the object is left as it was unless logNoDataFoundException is set.
				// In that case the 1403 SQLException is thrown and caught just below, then passed
				// to ExceptionHandlerServer.
				if(!rs.next()){
					if (logNoDataFoundException) { 
						throw new SQLException("","",1403);
					}
				}
			}
		}catch(SQLException e){
			ExceptionHandlerServer.handle(e);		
		}finally{
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Returns true when any row exists for the customer. SQL errors go to ExceptionHandlerServer,
	 * and the method falls through to false if the handler returns.
	 */
	public boolean existsCustomerInCustomerExtraInfo(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = "select 1 from CUSTOMEREXTRAINFO CEI where CEI.CUSTOMER_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return true;
			} else {
				return false;
			}
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	/**
	 * Inserts a new row that fills only CUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP and
	 * MERCHANDISEBUYOUTCHARGE. The other columns are not set by this statement. The writer is
	 * taken from the current session's user profile rather than from a parameter.
	 */
	public void setMBYOCustomerExtraInfoDetails(long customerID, boolean mbyoValue) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement =" insert into CUSTOMEREXTRAINFO\r\n"
							+ "  (CUSTOMER_ID,\n"
							+ "   SYSTEMUSER_ID,\n"
							+ "   TIMESTAMP,\n"
							+ "   MERCHANDISEBUYOUTCHARGE)\n"
							+ " values (?,?,?,?)";

			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			stmt.setLong(idx++, customerID);
			stmt.setLong(idx++,getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setString(idx, mbyoValue ? "Y" : "N");

			stmt.executeUpdate();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * True only when the customer has a row whose CLEANROOMCUSTOMERTYPE_ID is not NULL. A missing
	 * row and a NULL type both give false.
	 */
	public boolean hasCleanroomCustomerType(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = "select CEI.CLEANROOMCUSTOMERTYPE_ID\r\n"
					+ "  from CUSTOMEREXTRAINFO CEI\r\n"
					+ " where CLEANROOMCUSTOMERTYPE_ID is not null\r\n"
					+ "   and CEI.CUSTOMER_ID = ?";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			
			stmt.setLong(idx++, customerID);
			rs = stmt.executeQuery();
			
			if(rs.next()) {
				return true;
			} 
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
	/**
	 * Joins the customer's row to its cleanroom type. It returns false when there is no row, no
	 * type, or STERILE is not exactly "Y".
	 */
	public boolean isCleanroomCustomerTypeSterile(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = "select CCT.STERILE\r\n"
					+ "  from CLEANROOMCUSTOMERTYPE CCT, CUSTOMEREXTRAINFO CEI\r\n"
					+ " where CEI.CLEANROOMCUSTOMERTYPE_ID = CCT.CLEANROOMCUSTOMERTYPE_ID\r\n"
					+ "   and CEI.CUSTOMER_ID = ?\r\n";

			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			
			stmt.setLong(idx, customerID);
			rs = stmt.executeQuery();
			if(rs.next()) {
				// idx is still 1, so it names both the bound parameter and the single selected
				// column.
				return "Y".equals(rs.getString(idx));
			} 
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Unlike the sibling readers, this one returns false straight away when no row exists. Like
	 * isCustomerUsingMerchandiseBuyoutCharge, it catches every Exception, not only SQLException.
	 */
	public boolean isMyUniformAssistAllowForCustomer(long customerID) throws ServerArchipelException {
		Connection con =  Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try {
			sqlStatement = "select MYUNIFORMASSISTALLOW from CUSTOMEREXTRAINFO where CUSTOMER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (!rs.next()) return false;
			return "Y".equals(rs.getString(1));
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}
		return false;
	}
	
}
