package obvatia.dal.contract;
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomerGainLoss;
import obvatia.bl.contract.ContractDTO;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.CallableStatement;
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
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.springframework.stereotype.Repository;

@Repository
public class PDContract extends PersistenceDelegate<Contract> {

	public boolean isContractBranded(final long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean isBranded = false;
		try{
			String sqlStmt = "select C.BRANDED"
									 	  + " from CONTRACT C"
										   + " where C.CONTRACT_ID = ?\n";
			stmt = con.prepareStatement(sqlStmt);
			stmt.setLong(1, contractID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// A missing row or any value other than Y counts as not branded.
				isBranded = "Y".equals(rs.getString(1)) ? true : false;
			}
		}catch(SQLException sqe){
			ExceptionHandlerServer.handle(sqe);
		}finally{
			DbUtils.close(rs,stmt);
		}
		return isBranded;
	}
	
	
	public void reactivateTerminatedContract(Contract contract, long newEndDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try{
			int index = 1;
			Date newContractEndDate = ABSDateUtils.fromLongToDate(newEndDate);
			// The renegotiation date is the new end date minus the notice term in months; for
			// example, an end date of 31 Dec with 3 months' notice gives 30 Sep.
			Date newRenegociationDate = ABSDateUtils.getDatePlusMonths(newContractEndDate, -contract.getTermOfNotice());
			// Reactivation sets the same status that getAllContractsForContractPriceUpdateComboBox
			// filters on, so reactivated contracts show up in that list.
			long reactivatedStatusID = appServerCache.getStatusID("CO", "20", Locale.getDefault());
			// The transaction type ID 703 is fixed here and not read from the cache like the
			// status.
			long transactionTypeTerminationID = 703;
			sqlStatement = "update CONTRACT C \n"
									 + "   set C.ENDDATE            = ?,\n"
									 + "       C.STATUS_ID          = ?,\n"
									 + "       C.TRANSACTIONTYPE_ID = ?,\n"
									 + "       C.LOSTREASON_ID    = ?,\n"
									 + "       C.LOSTCOMPETITOR_ID  = ?,\n"
									 + "       C.TERMINATIONDATE    = ?,\n"
									 + "       C.RENEGOTIATIONDATE  = ?,\n"
									 + "       C.SYSTEMUSER_ID      = ?,\n"
									 + "       C.TIMESTAMP        = ?\n"
									 + " where C.CONTRACT_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(index++, newContractEndDate);
			stmt.setLong(index++, reactivatedStatusID);
			stmt.setLong(index++, transactionTypeTerminationID);
			// Clearing the lost reason and competitor removes the trace of the termination, and
			// the termination date is pushed to the maximum date.
			stmt.setNull(index++, Types.NUMERIC);
			stmt.setNull(index++, Types.NUMERIC);
			stmt.setDate(index++, ABSDateUtils.getABSMaxDate());
			stmt.setDate(index++, newRenegociationDate);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, contract.getID());
			stmt.executeUpdate();
		}catch(SQLException e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(stmt);
		}
	}
	
	public DTOCode getContractByCustomerAndDate(final long customerID, final Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		DTOCode contractDTO = null;
		try{
			sqlStatement = "select C.CONTRACT_ID, C.CODE\n"
									 + "  from CONTRACT C, CONTRACTCUSTOMER CC\n"
									 + " where C.CONTRACT_ID = CC.CONTRACT_ID\n"
									 + "   and CC.CUSTOMER_LINK_ID = ?\n"
									 + "   and ? between C.STARTDATE and C.ENDDATE\n"
									 + "   and CC.STARTDATE =\n"
									 + "       (select max(CC2.STARTDATE)\n"
									 + "          from CONTRACTCUSTOMER CC2\n"
									 + "         where CC2.CUSTOMER_LINK_ID = CC.CUSTOMER_LINK_ID\n"
									 + "           and ? between CC2.STARTDATE and CC2.ENDDATE)";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, date);
			// The third parameter is the same date again, used in the subquery.
			stmt.setDate(index, date);
			rs = stmt.executeQuery();
			if(rs.next()) {
				contractDTO = new DTOCode(rs.getLong(1), rs.getString(2));
			}
		}catch(SQLException e){
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return contractDTO;
	}
	
	public boolean isContractNotAllowingNonContractSpecialCharges(final long customerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		String sqlStatment = null;
		try{
			sqlStatment = "select 1\n"
							    + "  from CONTRACT C\n"
							    + " inner join CONTRACTCUSTOMER CC\n"
							    + "    on CC.CONTRACT_ID = C.CONTRACT_ID\n"
							    + " where C.ALLOWNONCONTRACTSPECCHRG = 'N'\n"
							    + "   and CC.CUSTOMER_LINK_ID = ?\n"
							    + "\t\tand CC.STARTDATE <= ?\n"
							    + "\t\tand CC.ENDDATE > ?\n";
			stmt = con.prepareStatement(sqlStatment);
			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index, Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			return rs.next();
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return false;
		}finally{
			DbUtils.close(rs,stmt);
		}
	}
	
	public long getContractForCustomerAndSpecialCharge(final long customerID, final long specialChargeID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		String sqlStatment = null;
		try{
			sqlStatment = "select CSC.CONTRACT_ID"
						  + "  from CONTRACTSPECIALCHARGECUST CSC"
						  + "  join CONTRACTCUSTOMER CC"
						  + "    on CSC.CONTRACT_ID = CC.CONTRACT_ID"
						  + "   and CSC.SPECIALCHARGE_ID = ?"
						  + "   and CSC.CUSTOMER_ID = ?"
						  + "   and CC.ENDDATE >= sysdate"
					      + "   and CC.STARTDATE <= sysdate";
			stmt = con.prepareStatement(sqlStatment);
			stmt.setLong(1, specialChargeID);
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			if(!rs.next()){
			  return 0;
			}else{
			 return rs.getLong(1);
			}
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
			return 0;
		}finally{
			DbUtils.close(rs,stmt);
		}
	}
	
	public boolean canEditSpecialCharges(final long customerID, final long contractID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		String sqlStatment = null;
		boolean isInMaintenanceUserGroup = false;
		// A missing or non-positive contract ID imposes no restriction, so editing is allowed
		// without touching the database.
		if(contractID <= 0){
			return true;
		}else{
			// Group membership is looked up before the query runs, even when the compliancy row
			// later makes it irrelevant.
			isInMaintenanceUserGroup = isSystemUserInMaintenanceGroup(contractID, getSysUserID());
		}
		try{
			sqlStatment = "select CC.COMPLIANCYRULE"
						  + "  from CONTRACTCOMPLIANCY CC"
						  + " inner join CONTRACTCUSTOMER CCUST"
						  + "    on CCUST.CONTRACT_ID = CC.CONTRACT_ID"
						  + " where CC.CONTRACTATTRIBUTE_ID = ?"
						  + "   and (CC.COMPLIANCYRULE = ? or CC.COMPLIANCYRULE = ?)"
						  + "   and CC.CONTRACT_ID = ?"
						  + "   and CCUST.CUSTOMER_LINK_ID = ?";
			stmt = con.prepareStatement(sqlStatment);
			int index = 1;
			// Attribute 261 is fixed here; only compliancy rules 1 and 2 are read. Rule 2 always
			// blocks editing, rule 1 allows it only for maintenance-group users, and no matching
			// row allows it.
			stmt.setInt(index++, 261);
			stmt.setInt(index++, 2);
			stmt.setInt(index++, 1);
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, customerID);
			rs = stmt.executeQuery();
			if(!rs.next()){
			  return true;
			}else{
			 int compliancyRule = rs.getInt(1);
			 if (compliancyRule == 2) {
			  return false;
			 } else if (compliancyRule != 1) {
			  return true;
			 }
			 else {
			  return isInMaintenanceUserGroup;
			 }
			}
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
			// Any failure that the handler lets through falls back to allowing the edit.
			return true;
		}finally{
			DbUtils.close(rs,stmt);
		}
	}
	
	
	public boolean isContractAttributeEnforced(final long customerID, final long contractID, final long contractAttributeID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		String sqlStatment = null;
		boolean isInMaintenanceUserGroup = false;
		// Without a contract the attribute is reported as enforced, unlike canEditSpecialCharges,
		// where the same case allows editing.
		if(contractID <= 0){
			return true;
		}else{
			isInMaintenanceUserGroup = isSystemUserInMaintenanceGroup(contractID, getSysUserID());
		}
		try{
			// The contract is reached through the customer link only; contractID is used just for
			// the group check and is not bound in this query.
			sqlStatment = "select CC.COMPLIANCYRULE"
						  + "  from CUSTOMER CUST"
						  + " inner join CONTRACTCUSTOMER CCUST"
						  + "    on CCUST.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID"
						  + " inner join CONTRACT C"
						  + "    on C.CONTRACT_ID = CCUST.CONTRACT_ID"
						  + " inner join CONTRACTCOMPLIANCY CC"
						  + "    on CC.CONTRACT_ID = C.CONTRACT_ID"
						  + " where CC.CONTRACTATTRIBUTE_ID = ?"
						  + "   and (CC.COMPLIANCYRULE = ? or CC.COMPLIANCYRULE = ? )"
					  	  + "    and CUST.CUSTOMER_ID = ?";
			stmt = con.prepareStatement(sqlStatment);
			int index = 1;
			stmt.setLong(index++, contractAttributeID);
			stmt.setInt(index++, 2);
			stmt.setInt(index++, 1);
			stmt.setLong(index++, customerID);
			rs = stmt.executeQuery();
			// No rule 1 or 2 row means the attribute is not enforced. Rule 2 is enforced for
			// everyone, while rule 1 is waived for maintenance-group users.
			if(!rs.next()){
			  return false;
			}else{
				int compliancyRule = rs.getInt(1);
				if (compliancyRule == 2) {
					return true;
				} else return compliancyRule == 1 &&
					 !isInMaintenanceUserGroup;
			}
		} catch(Exception e){
			ExceptionHandlerServer.handle(e);
			// A failure the handler lets through falls back to not enforced.
			return false;
		}finally{
			DbUtils.close(rs,stmt);
		}
	}
	
	
	
	public Map<String, String> getDescriptionAndCodeForContract(final long contractID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		Connection con = Transaction.getConnection();
		ResultSet rs = null;
		String sqlStatment = null;
		try{
			sqlStatment = "select C.DESCRIPTION, C.CODE from CONTRACT C where C.CONTRACT_ID = ?";
			stmt = con.prepareStatement(sqlStatment);
			stmt.setLong(1, contractID);
			rs = stmt.executeQuery();
			if(rs.next()) {
				// The map holds one entry with the description as the key and the code as the
				// value; an empty map means no row was found or the error was absorbed.
				return Collections.singletonMap(rs.getString(1), rs.getString(2));
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs,stmt);
		}
		return Collections.emptyMap();
	}
	
	public void updateContractForSpecialCharges(long contractID, boolean allowNonContractSpecialCharges) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try{
			sqlStatement = "update CONTRACT C" 
						  + "    set C.ALLOWNONCONTRACTSPECCHRG = ?, C.SYSTEMUSER_ID = ?, C.TIMESTAMP = ? "
						  + " where C.CONTRACT_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Despite the variable's name, Y means non-contract special charges are allowed.
			String noNonContractSpecialCharges = allowNonContractSpecialCharges ? "Y" : "N";
			stmt.setString(index++, noNonContractSpecialCharges);
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, contractID);
			stmt.executeUpdate();
		}catch(SQLException e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(stmt);
		}
	}

	public long getPrimaryContractForCustomerID(final long customerID, final Date originalInvoiceDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		long contractID = 0;
		try {
			sqlStatement = 
				"select C.CONTRACT_ID"
				+"   from CONTRACT C"
				+"  inner join CONTRACTCUSTOMER CC"
				+"     on CC.CONTRACT_ID = C.CONTRACT_ID"
				+"  where CC.CUSTOMER_LINK_ID = ? "
				+"   and C.ENDDATE > ? "
				+"   and C.CATEGORY = ?" 
				+" order by C.ENDDATE";
			stmt = con.prepareStatement(sqlStatement);
			int index=1;
			stmt.setLong(index++, customerID);
			// Parameters 2 and 3 are set by fixed position, not through index, so adding a
			// parameter before ENDDATE means renumbering these by hand.
			stmt.setDate(2, originalInvoiceDate);
			// Only contracts with CATEGORY 3 count; ordering by ENDDATE makes the first row the
			// one ending soonest after the invoice date, and 0 is returned when none matches.
			stmt.setInt(3, 3);
			rs = stmt.executeQuery();
			if (rs.next()) {
				contractID = rs.getLong(1);
			} 
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return contractID;
	}

	
	public ContractCustomerGainLoss createContractCustomerGainLossFromContractInfo(long id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sql = null;
		try{
			sql = "select C.GAINREASON_ID,       \r\n" +
				  		"       C.GAINCOMPETITOR_ID,  \r\n" +
				  		"       C.LOSTREASON_ID,      \r\n" + 
				  		"       C.LOSTCOMPETITOR_ID,  \r\n" +
				  		"       C.SALESEMPLOYEE_ID,   \r\n" +
				  		"       C.SALESEMPLOYEE2_ID   \r\n" +
				  		"  from CONTRACT C            \r\n" +
				  		" where C.CONTRACT_ID = ? ";
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			if(!rs.next())
				return null;
			int index = 1;
			ContractCustomerGainLoss contractcustomergainloss = new ContractCustomerGainLoss();
			// wasNull must be checked right after each getLong, because getLong returns 0 for SQL
			// NULL; a null column leaves the reference null rather than pointing to ID 0.
			long id1 = rs.getLong(index++);
			if(rs.wasNull())
				contractcustomergainloss.setGainReason(null);
			else
				contractcustomergainloss.setGainReason(new GainLostReason(id1));
			long id2 = rs.getLong(index++);
			if(rs.wasNull())
                contractcustomergainloss.setGainCompetitor(null);
            else
                contractcustomergainloss.setGainCompetitor(new Competitor(id2));
			long id3 = rs.getLong(index++);
			if(rs.wasNull())
                contractcustomergainloss.setLostReason(null);
            else
                contractcustomergainloss.setLostReason(new GainLostReason(id3));
			long id4 = rs.getLong(index++);
			if(rs.wasNull())
				contractcustomergainloss.setLostCompetitor(null);
			else
				contractcustomergainloss.setLostCompetitor(new Competitor(id4));
			long id5 = rs.getLong(index++);
			if(rs.wasNull())
            	contractcustomergainloss.setSalesEmployee(null);
            else
            	contractcustomergainloss.setSalesEmployee(new Employee(id5));
			long id6 = rs.getLong(index++);
			if(rs.wasNull())
				contractcustomergainloss.setSalesEmployee2(null);
			else
				contractcustomergainloss.setSalesEmployee2(new Employee(id6));   
			return contractcustomergainloss;
		}catch(SQLException sqe){
			ExceptionHandlerServer.handle(sqe);
			return null;
		}finally{
			DbUtils.close(rs,stmt);
		}
	}
	
	public int callResetCompliancyLinksProcedure(String contractCode) throws ServerArchipelException {
		CallableStatement stmt = null;
		Connection conn = Transaction.getConnection();
		int errorsNumber = 0;
		try {
			stmt = conn.prepareCall("{call recreate_contract_cust_links(?, ?, ?, ?)}");
			int idx = 1;
			stmt.setString(idx++, contractCode);
			stmt.setLong(idx++, getSysUserID());
			stmt.registerOutParameter(idx++, Types.NUMERIC);
			stmt.registerOutParameter(idx, Types.VARCHAR);
			stmt.execute();
			// Out parameter 3 holds the number of errors the procedure reports, and parameter 4
			// its message. A nonzero count is only logged, and the count is returned to the
			// caller.
			errorsNumber = stmt.getInt(3);
			if (errorsNumber != 0) {
				ExceptionHandlerServer.handleWithLogOnly(new Exception(),
						"Error calling PDContract.callResetCompliancyLinksProcedure(" + contractCode
								+ "), error message: " + stmt.getString(4));
			}
		} catch (Exception ex) {
			// If the call itself fails, 0 is returned, the same as a clean run.
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
		return errorsNumber;
	}
	
	public List<ContractDTO> getAllContractsForContractPriceUpdateComboBox() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		List<ContractDTO> result = new ArrayList<>();
		try{
			sqlStatement = "select C.CONTRACT_ID, C.CODE, C.DESCRIPTION\r\n" + 
						   "  from CONTRACT C\r\n" + 
						   " where C.STATUS_ID = ?\r\n" + 
						   " order by C.CODE";
			stmt = con.prepareStatement(sqlStatement);
			// Unlike the reactivation update, the status here is looked up with the session locale
			// instead of the default locale.
			stmt.setLong(1, appServerCache.getStatusID("CO", "20", getSession().getLocale()));
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				ContractDTO contract = new ContractDTO();
				contract.setID(rs.getLong(index++));
				contract.setCode(rs.getString(index++));
				contract.setDescription(rs.getString(index));
				result.add(contract);
			}
		}catch(SQLException e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs,stmt);
		}
		return result;
	}

}
