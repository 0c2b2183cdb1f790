package obvatia.dal.contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractCustomerGainLoss;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractCustomer extends PDPOChild<ContractCustomer>  {

	private PDContractCustomerGainLoss pdContractCustomerGainLoss;

	@Override
	public void remove(ContractCustomer po) throws ServerArchipelException {
		super.remove(po);
	}

	@Override
	protected void remove(PreparedStatement stmt, long parentID, ContractCustomer po) throws SQLException {
		super.remove(stmt, parentID, po);
	}

	public boolean hasCustomerDefinedAnyContract(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean customerHasContracts = false;
		Date currentDate = Date.valueOf(LocalDate.now());
		try {
			String sqlStatement = " select 1 from contractcustomer cc \n" + 
					                "  where cc.customer_link_id = ? and cc.enddate > ? \n" + 
					                "UNION ALL \n" +
					                " select 2 from contractspercustomer cpc\n"+
					                "  where cpc.customer_id =  ? ";
					                
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setDate(2, currentDate);
			stmt.setLong(3, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				customerHasContracts = true;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return customerHasContracts;
	}

	public boolean hasNonContractProductsOnContract(long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean hasNonContractProducts = false;
		try {
			String sqlStatement = "select 1 " +
					"				  from CONTRACTCUSTOMER CC " +
					"				  join PRODUCTLISTPERCUSTOMER PLPC  " +
					"				    on CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID " +
					"				  join CUSTOMER C " +
					"				    on C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID " +
					"				 where CC.CONTRACT_ID = ? " +
					"				   and PLPC.DATEACTIVE <= ? " +
					"				   and PLPC.DATEINACTIVE > ? " + 
					"				   and C.DATEACTIVE <= ? " + 
					"				   and C.DATEINACTIVE > ? " + 
					"				   and CC.STARTDATE <= ? " +
					"				   and CC.ENDDATE > ? " +
					"				   and not exists " +
					"					 (select 1 " +
					"					    from CONTRACTPRODUCTPLPC PLPC1 " +
					"					    join CONTRACTPRODUCT CP " +
					"					      on CP.CONTRACTPRODUCT_ID = PLPC1.CONTRACTPRODUCT_ID " +
					"					   where PLPC1.PRODUCTLISTPERCUSTOMER_ID = " +
					"					         PLPC.PRODUCTLISTPERCUSTOMER_ID " +
					"					     and CP.CONTRACT_ID = ? ) ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			Date currentDate = Date.valueOf(LocalDate.now());
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index, contractID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				hasNonContractProducts = true;
			}
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return hasNonContractProducts;
	}
	@Override
	public long create(PreparedStatement stmt, long parentID, ContractCustomer po, long sysUserID)
			throws SQLException {
		long id = -1L;
		ContractCustomer contractCustomer = po;
		id = 0;
		try {
			id = getTableNextID(Transaction.getConnection(), "CONTRACTCUSTOMER");
		} catch (Exception ex) {
			throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
		}
		stmt.setLong(1, id);
		contractCustomer.setID(id);
		int index = 2;
		stmt.setLong(index++, contractCustomer.getContractID());
		stmt.setLong(index++, parentID);
		stmt.setDate(index++, contractCustomer.getStartDateCustomerContract());
		stmt.setDate(index++, contractCustomer.getEndDateCustomerContract());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setString(index++, contractCustomer.getPurchaseOrderNumber());
		stmt.setInt(index++, contractCustomer.getPOValue());
		stmt.setDate(index++, contractCustomer.getExpirationDate());
		stmt.setDate(index++, contractCustomer.getPOStartDate());
		stmt.setDate(index++, contractCustomer.getInstallDate());
		stmt.setString(index++, contractCustomer.isWearerQtyControl() ? "Y" : "N");
		stmt.setString(index++, contractCustomer.isCplQtyControl() ? "Y" : "N");
		stmt.execute();
		return id;
	}

	public boolean hasDifferentMasterAccount(long contractID, long newOwnerMasterAccountID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean hasDiffMasterAccount = false;
		ArrayList<Long> customerContractIDs = new ArrayList<>();
		try {
			String sqlStatement = " select distinct c.masteraccount_id\n" + 
					  " from contractcustomer cc, customer c\n" + 
					  " where cc.customer_link_id = c.customer_id\n" + 
					  "   and cc.contract_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				customerContractIDs.add(rs.getLong(1));
			}
			if (!customerContractIDs.isEmpty()) {
				for (long customerContractID : customerContractIDs) {
					if (customerContractID != newOwnerMasterAccountID) {
						hasDiffMasterAccount = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return hasDiffMasterAccount;
	}

	public void updatePO(ContractCustomer cc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		try {
			String sqlStatement = " update contractcustomer \n" + 
				                  "                set purchaseordernumber = ?,\n" + 
				                  "                    purchaseordervalue  = ?,\n" + 
				                  "                    expirationdate      = ?,\n" + 
				                  "                    postartdate         = ?,\n" + 
				                  "                    enddate             = ?,\n" + 
				                  "                    systemuser_id       = ?,\n" + 
				                  "                    timestamp           = ?\n" + 
				                  " where contractcustomer_id = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, cc.getPurchaseOrderNumber());
			stmt.setInt(2, cc.getPOValue());
			stmt.setDate(3, cc.getExpirationDate());
			stmt.setDate(4, cc.getPOStartDate());
			stmt.setDate(5, cc.getEndDateCustomerContract());
			stmt.setLong(6, getSysUserID());
			stmt.setTimestamp(7, timestamp);
			stmt.setLong(8, cc.getID());
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}  
	}

	public void updateEndDateOnCustContract(ContractCustomer contractCustomer) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {		
			sqlStatement =
					"update contractcustomer c " +
					" set c.enddate = ?, systemuser_id = ?, timestamp = ? " +
					" where c.contractcustomer_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, contractCustomer.getEndDateCustomerContract());
			stmt.setLong(2, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(4, contractCustomer.getID());
			stmt.executeUpdate();	
			stmt.close();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public ArrayList<ContractCustomer> getActiveContractCustomersForContractID(long contractID, boolean withLoad) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date currentDate = Date.valueOf(LocalDate.now());
		try {
			String sqlStatement = 
					"  	select cc.contractcustomer_id, cc.enddate, cc.startdate " +
					"   from contractcustomer cc " + 
					" where cc.contract_id = ? " + 
					"   and cc.startdate <= ? " + 
					"		 and cc.enddate > ? ";
					stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractID);
			stmt.setDate(2, currentDate);
			stmt.setDate(3, currentDate);
			rs = stmt.executeQuery();
			ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
			while (rs.next()) {
				int index = 1;
				ContractCustomer cc = 
						new ContractCustomer(rs.getLong(index++));;
				if (withLoad) {
					loadInfo(cc);
				}
				cc.setEndDate(rs.getDate(index++));
				cc.setStartDate(rs.getDate(index++));
				contractCustomers.add(cc);
			}
			return contractCustomers;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return new ArrayList<ContractCustomer>();
	}

	public ArrayList<ContractCustomer> getAlInfoForActiveContractCustomersByContractID(long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date currentDate = Date.valueOf(LocalDate.now());
		try {
			String sqlStatement = "select CC.CONTRACTCUSTOMER_ID, " +
				    "       CC.ENDDATE, CC.STARTDATE, CC.CONTRACT_ID, CC.CUSTOMER_LINK_ID, CC.STARTDATE, CC.ENDDATE, CC.SYSTEMUSER_ID, " + 
				    "       CC.TIMESTAMP, CC.PURCHASEORDERNUMBER, CC.PURCHASEORDERVALUE, CC.EXPIRATIONDATE, CC.POSTARTDATE, " + 
				    "       CB.CODE, CB.DESCRIPTION, " + 
				    "       CQ.CODE, CQ.DESCRIPTION, " +
				    "       CC.INSTALLDATE, CC.WEARERQTYCONTROL, CC.CPLQTYCONTROL, " + 
				    "       CCGL.CONTRACTCUSTOMER_ID, " + 
				    "      E.EMPLOYEE_ID, E.EMPLOYEENUMBER, E.NAME, " + 
				    "      E2.EMPLOYEE_ID, E2.EMPLOYEENUMBER, E2.NAME, " + 
				    "      GC.COMPETITOR_ID, GC.CODE, GC.NAME, " + 
				    "      GR.GAINLOSTREASON_ID, GR.CODE, " + getCFsDescriptionSubSelect("GR.GAINLOSTREASON_ID",
				                                   "GAINLOSTREASON") + ", " + 
				    "       LC.COMPETITOR_ID, LC.CODE, LC.NAME, " + 
				    "      LR.GAINLOSTREASON_ID, LR.CODE, " +
				     getCFsDescriptionSubSelect("LR.GAINLOSTREASON_ID",
             "GAINLOSTREASON") + ", " +
				    "      CCGL.SYSTEMUSER_ID, CCGL.timestamp " + 
				    "  from CONTRACTCUSTOMER CC  " + 
				    "  left outer join CONTRACTCUSTOMERBRAND CCB on CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID  " + 
				    "  left outer join CONTRACTBRAND CB on CB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID  " + 
				    "  left outer join CONTRACTCUSTOMERQMGROUP CCQ on CCQ.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID  " + 
				    "  left outer join CONTRACTQMGROUP CQ on CQ.CONTRACTQMGROUP_ID = CCQ.CONTRACTQMGROUP_ID  " + 
				    "  left outer join CONTRACTCUSTOMERGAINLOSS CCGL on CCGL.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID  " + 
				    "  left outer join EMPLOYEE E on E.EMPLOYEE_ID = CCGL.SALESEMPLOYEE_ID " + 
				    "      left outer join EMPLOYEE E2 on E2.EMPLOYEE_ID = CCGL.SALESEMPLOYEE2_ID " + 
				    "    left outer join GAINLOSTREASON GR on GR.GAINLOSTREASON_ID = CCGL.GAINREASON_ID  " + 
				    "  left outer join GAINLOSTREASON LR on LR.GAINLOSTREASON_ID = CCGL.LOSTREASON_ID  " + 
				    "  left outer join COMPETITOR GC on GC.COMPETITOR_ID = CCGL.GAINCOMPETITOR_ID  " + 
				    "  left outer join COMPETITOR LC on LC.COMPETITOR_ID = CCGL.LOSTCOMPETITOR_ID  " + 
				    "  where CC.CONTRACT_ID = ? " + 
				    "    and CC.STARTDATE <= ? " + 
				    "    and CC.ENDDATE > ?"; 
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, getSession().getCurrentLanguage().getID());
			stmt.setLong(idx++, contractID);
			stmt.setDate(idx++, currentDate);
			stmt.setDate(idx, currentDate);
			rs = stmt.executeQuery();
			ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
			while (rs.next()) {
				int index = 1;
				ContractCustomer cc = 
						new ContractCustomer(rs.getLong(index++));;
				cc.setEndDate(rs.getDate(index++));
				cc.setStartDate(rs.getDate(index++));
				index = setDataIntoContractCustomer(cc, rs, index);
				ContractCustomerGainLoss contractcustomergainloss = new ContractCustomerGainLoss(rs.getLong(index++));
				cc.setContractCustomerGainLoss(contractcustomergainloss); 
				pdContractCustomerGainLoss.readDataIntoObject(rs, index,contractcustomergainloss);
			
				contractCustomers.add(cc);
			}
			return contractCustomers;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return new ArrayList<ContractCustomer>();
	}

	/**
	 * Get all active contractCustomers for a specific contract
	 */
	public ArrayList<ContractCustomer> getActiveContractCustomersWithInfoForContractID(long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
		Date currentDate = Date.valueOf(LocalDate.now());
		try {
			String sqlStatement = " select CC.CONTRACTCUSTOMER_ID, CC.ENDDATE, CC.STARTDATE \r\n" + 
					
			  "   from CONTRACTCUSTOMER CC \r\n" + 
			  "  where CC.CONTRACT_ID = ?  \r\n" + 
			  "    and CC.STARTDATE <= ?   \r\n" + 
			  "    and CC.ENDDATE > ?      \r\n";
			stmt = con.prepareStatement(sqlStatement);
			 stmt.setLong(1, contractID);
			 stmt.setDate(2, currentDate);
			 stmt.setDate(3, currentDate);
			 rs = stmt.executeQuery();
			 while (rs.next()) {
				 int index = 1;
				 ContractCustomer cc = 
							new ContractCustomer(rs.getLong(index++));;
				cc.setEndDate(rs.getDate(index++));
				cc.setStartDate(rs.getDate(index++));
				// get info for gainloss
				cc.setContractCustomerGainLoss
						(new ContractCustomerGainLoss(cc.getID()));
				genericLoad(cc.getContractCustomerGainLoss(), 
						     ContractCustomerGainLoss.class);
				contractCustomers.add(cc);
			 }
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return contractCustomers;
	}

	/**
	 * Get contract customers for a contract id that end after the given date
	 */
	public ArrayList<ContractCustomer> getContractCustomersForContractIDAndEndDate(long contractID, long contractEndDateLong) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
		Date contractEndDate = ABSDateUtils.fromLongToDate(contractEndDateLong);

		try {
			String sqlStatement = 
				  "  	select cc.contractcustomer_id, cc.customer_link_id, cc.enddate, cc.startdate " +
					"   from contractcustomer cc " + 
					" where cc.contract_id = ? " + 	
					"		 and cc.enddate > ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractID);
			stmt.setDate(2, contractEndDate);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				 ContractCustomer cc = 
							new ContractCustomer(rs.getLong(index++));
				cc.setCustomerID(rs.getLong(index++));
				cc.setEndDate(rs.getDate(index++));
				cc.setStartDate(rs.getDate(index++));
				contractCustomers.add(cc);
			}
			return contractCustomers;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	/**
	 * Get contract customers with endDate >= to the given endDate
	 * Cannot get contract customers whose endDate is the ABS maximum date
	 */
	public ArrayList<ContractCustomer> getContractCustomerForContractIDAndSameEndDate(long contractID, long contractEndDateLong) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
		Date contractEndDate = ABSDateUtils.fromLongToDate(contractEndDateLong);

		try {
			String sqlStatement = 
				  "  	select cc.contractcustomer_id, cc.customer_link_id, cc.enddate, cc.startdate " +
					"   from contractcustomer cc " + 
					" where cc.contract_id = ? " + 	
					"		 and cc.enddate >= ? " +
					"    and cc.enddate != ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractID);
			stmt.setDate(2, contractEndDate);
			stmt.setDate(3, ABSDateUtils.getABSMaxDate());
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				 ContractCustomer cc = 
							new ContractCustomer(rs.getLong(index++));
				cc.setCustomerID(rs.getLong(index++));
				cc.setEndDate(rs.getDate(index++));
				cc.setStartDate(rs.getDate(index++));
				contractCustomers.add(cc);
			}
			return contractCustomers;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * Get all contract customers for a contract id that end on or after the given date
	 */
	public ArrayList<ContractCustomer> getContractCustomersForContractIDAndTerminationDate(long contractID, long contractTerminationDateLong) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
		Date contractEndDate = ABSDateUtils.fromLongToDate(contractTerminationDateLong);

		try {
			String sqlStatement = 
				  "  	select cc.contractcustomer_id, cc.customer_link_id, cc.enddate, cc.startdate " +
					"   from contractcustomer cc " + 
					" where cc.contract_id = ? " + 	
					"		 and cc.enddate >= ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractID);
			stmt.setDate(2, contractEndDate);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				ContractCustomer cc = 
						new ContractCustomer(rs.getLong(index++));
				cc.setCustomerID(rs.getLong(index++));
				cc.setEndDate(rs.getDate(index++));
				cc.setStartDate(rs.getDate(index++));
				contractCustomers.add(cc);
			}
			return contractCustomers;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
}
