package obvatia.dal.contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOContractCustomerForQuantityControl;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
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
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractCustomer extends PDPOChild<ContractCustomer> {
	private PDContract						pdContract;

	public ArrayList<ContractCustomer> getAvailableCustomersForAddingToSecondaryContract(long contractID, long currencyID, long nationalAccountID, long chainID, String customerName,
			long customerNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();

		try {
			// @formatter:off
			String sqlStatement = 
					"select\t(select CCUST.CONTRACTCUSTOMER_ID from CONTRACTCUSTOMER CCUST where CCUST.CUSTOMER_LINK_ID = C.CUSTOMER_ID and CCUST.CONTRACT_ID = ?),\n" +
					" C.CUSTOMER_ID,\n" +
		 			"       C.CUSTOMERNUMBER,\n" +
		 			"       C.NAME,\n" +
		 			"       C.DATEACTIVE,\n" +
		 			"       C.DATEINACTIVE,\n" +
					"\t\t\t\tC.DEFAULTBUSINESSUNIT_ID,\n" +
					"\t\t\t\t(select B.CODE\n" +
					"          from BUSINESSUNIT B\n" +
					"         where B.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID)\n" +
					" ,( select cb.code "+
					"  from contractcustomer cc left outer join contractcustomerbrand ccb on"+
					"  cc.contractcustomer_id = ccb.contractcustomer_id\n"+
					"                                                        left outer join contractbrand cb on ccb.contractbrand_id = cb.contractbrand_id\n"+
					"                                                   where cc.customer_link_id = C.CUSTOMER_ID\n"+
					"                                                   and cc.contract_id = ? ) \n"+
					"  ,( select cb.description "+
					"  from contractcustomer cc left outer join contractcustomerbrand ccb on"+
					"  cc.contractcustomer_id = ccb.contractcustomer_id\n"+
					"                                                        left outer join contractbrand cb on ccb.contractbrand_id = cb.contractbrand_id\n"+
					"                                                   where cc.customer_link_id = C.CUSTOMER_ID\n"+
					"                                                   and cc.contract_id = ? ) \n"+
					"   from CUSTOMER C\n" +
					" where  C. CUSTOMER_ID in\n" +
					"       (select CC.CUSTOMER_LINK_ID\n" +
					"          from CONTRACTCUSTOMER CC\n" +
					"         where CC.CONTRACT_ID = \n" +
					"               (select CPTSL.PRIMARYCONTRACT_ID\n" +
					"                  from CONTRACTPRIMARYTOSECLINK CPTSL\n" +
					"                 where CPTSL.SECONDARYCONTRACT_ID = ?))" +
					"\t\t\t\tand C.CONTRACTUSAGE = ?\n" +
					"\t\t\t\tand C.DEFAULTBUSINESSUNIT_ID in (select BU.BUSINESSUNIT_ID from BUSINESSUNITSPERUSERGROUP BU where BU.USERGROUP_ID = ?)\n";
			// @formatter:on

			// Currency
			if (currencyID > 0) {
				// Each optional filter appends its placeholder here and binds it in the same order
				// below. Adding, removing or reordering a filter in one place without the other
				// shifts every later parameter index.
				sqlStatement += "   and C.CURRENCY_ID = ?\n";
			}

			// National Account
			if (nationalAccountID > 0) {
				sqlStatement += "   and C.NATIONALACCOUNT_ID = ?\n";
			}

			// Chain
			if (chainID > 0) {
				sqlStatement += "   and C.CHAIN_ID = ?\n";
			}

			// Customer Name
			if (customerName != null && !customerName.isEmpty()) {
				sqlStatement += "   and upper(C.NAME) like ?\n";
			}

			// Customer Number
			if (customerNumber > 0) {
				sqlStatement += "   and C.CUSTOMERNUMBER = ?\n";
			}

			// The result is sorted by customer number, with the optional filters placed before the
			// order by clause.
			sqlStatement += "\torder by CUSTOMERNUMBER";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// The four leading placeholders all take the contract ID: the three scalar subqueries
			// (existing contract customer ID, brand code, brand description) and the
			// primary-to-secondary link lookup. They must stay in the order they appear in the SQL
			// text.
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, contractID);

			// CONTRACTUSAGE is always filtered on the fixed value 1 here. It is not a caller
			// parameter.
			stmt.setInt(index++, 1);
			// Only customers whose default business unit belongs to the current user's group are
			// returned.
			stmt.setLong(index++, this.getSession().getSysUserProfile().getUserGroup().getID());

			// The guards below must match the ones that built the SQL text exactly, so the
			// placeholder count matches the values bound.
			if (currencyID > 0) {
				stmt.setLong(index++, currencyID);
			}

			if (nationalAccountID > 0) {
				stmt.setLong(index++, nationalAccountID);
			}

			if (chainID > 0) {
				stmt.setLong(index++, chainID);
			}

			if (customerName != null && !customerName.isEmpty()) {
				// Wildcards go on both sides, and the input is upper-cased to match upper(C.NAME).
				// For example, "smi" becomes "%SMI%".
				stmt.setString(index++, "%" + customerName.toUpperCase() + "%");
			}

			if (customerNumber > 0) {
				stmt.setLong(index++, customerNumber);
			}

			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				// The first column is null for customers not yet on this contract, so getLong
				// yields 0 as the ContractCustomer ID.
				ContractCustomer cc = new ContractCustomer(rs.getLong(index++));

				cc.setCustomer(new Customer(rs.getLong(index++)));
				cc.getCustomer().setNumber(rs.getLong(index++));
				cc.getCustomer().setName(rs.getString(index++));
				cc.setStartDateCustomerContract(rs.getDate(index++));
				cc.setEndDateCustomerContract(rs.getDate(index++));
				cc.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(index++)));
				cc.getCustomer().getDefaultBU().setCode(rs.getString(index++));
				cc.setBrandCode(rs.getString(index++));
				cc.setBrandDescription(rs.getString(index++));

				contractCustomers.add(cc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On any failure the caller receives null, not an empty list.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return contractCustomers;
	}

	public ContractCustomer getContractCustomer(long customerID, long contractID) throws ServerArchipelException {
		long ccID = this.getContractCustomerID(customerID, contractID);
		ContractCustomer cc = new ContractCustomer(ccID);

		// The ID may be -1 when the customer is not linked to the contract.
		this.loadInfo(cc);

		return cc;
	}

	public long getContractCustomerID(long customerID, long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// This stays -1 when no row matches or the query fails.
		long contratcCustomerID = -1;

		try {
			// @formatter:off
			String sqlStatement = 
					"select CC.CONTRACTCUSTOMER_ID\n" +
					"  from CONTRACTCUSTOMER CC\n" +
					"  where CC.CUSTOMER_LINK_ID = ?\n" + 
					"\t\tand CC.CONTRACT_ID = ?";
			// @formatter:on

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, customerID);
			stmt.setLong(index++, contractID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				contratcCustomerID = rs.getLong(1);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return contratcCustomerID;
	}

	public boolean existsActiveContractCustomerWithoutInstallDate(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;

		try {
			// @formatter:off
			String sqlStatement = 
		 			"select count(CC.CONTRACTCUSTOMER_ID)\n" +
		 			"  from CONTRACTCUSTOMER CC\n" +
		 			" where CC.CUSTOMER_LINK_ID = ?\n" +
		 			"   and CC.INSTALLDATE is null\n" +
		 			"   and CC.ENDDATE > sysdate";
			// @formatter:on

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, customerID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				// The result is true only when at least one open-ended (ENDDATE after now)
				// contract customer has no install date.
				result = (rs.getLong(1) > 0);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	public void updateInstallDate(long contractCustomerID, long firstInvoiceDateLong) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;

		try {
			// @formatter:off
			sqlStatement =
					"\tupdate CONTRACTCUSTOMER CC\n" +
		    		"      set CC.INSTALLDATE = ?, CC.SYSTEMUSER_ID = ?, CC.TIMESTAMP = ?\n" +
		    		"    where CC.CONTRACTCUSTOMER_ID = ?\n";
			// @formatter:on

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// The long value is converted to a SQL date for INSTALLDATE. The row is also stamped
			// with the current user and time.
			stmt.setDate(index++, ABSDateUtils.fromLongToDate(firstInvoiceDateLong));
			stmt.setLong(index++, this.getSession().getSysUserProfile().getID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, contractCustomerID);

			stmt.executeUpdate();

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	public List<DTOContractCustomerForQuantityControl> getContractCustomersForQuantityControl(long contractID)  throws ServerArchipelException {
			Connection con = Transaction.getConnection();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			List<DTOContractCustomerForQuantityControl> result = new ArrayList<>();

			try {
				// @formatter:off
				String sqlStatement = 
						"select CC.CONTRACTCUSTOMER_ID, "
						+ "       C.CUSTOMER_LINK_ID, "
						+ "       C.CUSTOMERNUMBER, "
						+ "       C.NAME, "
						+ "       CC.WEARERQTYCONTROL, "
						+ "       CC.CPLQTYCONTROL, "
						+ "       CC.SYSTEMUSER_ID, "
						+ "       CC.TIMESTAMP, "
						+ "       CB.CODE, "
						+ "       CB.DESCRIPTION "
						+ "  from CONTRACTCUSTOMER CC "
						+ "  join CUSTOMER_LINK C "
						+ "    on C.CUSTOMER_LINK_ID = CC.CUSTOMER_LINK_ID "
						+ "  left outer join CONTRACTCUSTOMERBRAND CCB "
						+ "    on CC.CONTRACTCUSTOMER_ID = CCB.CONTRACTCUSTOMER_ID "
						+ "  left outer join CONTRACTBRAND CB "
						+ "    on CB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID "
						+ " where CC.CONTRACT_ID = ? ";
				
				// @formatter:on

				stmt = con.prepareStatement(sqlStatement);

				stmt.setLong(1, contractID);
				
				rs = stmt.executeQuery();

				while (rs.next()) {
					int index = 1;
					DTOContractCustomerForQuantityControl dto = new DTOContractCustomerForQuantityControl(rs.getLong(index++));
					
					dto.setCustomerID(rs.getLong(index++));
					dto.setCustomerNumber(rs.getLong(index++));
					dto.setCustomerName(rs.getString(index++));
					// Only the exact string "Y" maps to true. Null or any other value gives false.
					dto.setWearerQtyControl("Y".equals(rs.getString(index++)));
					dto.setCplQtyControl("Y".equals(rs.getString(index++)));
					dto.setSystemUserID(rs.getLong(index++));
					dto.setTimestamp(rs.getTimestamp(index++));					
					dto.setBrandCode(rs.getString(index++));
					dto.setBrandDescription(rs.getString(index++));
					
					result.add(dto);
				}

			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}

			return result;
	}
	
	public void updateContractCustomersForQuantityControl(List<DTOContractCustomerForQuantityControl> contractCustomersForQuantityControl)  throws ServerArchipelException {
		// An empty input returns before any connection is taken.
		if(ABSCollectionsUtils.isEmpty(contractCustomersForQuantityControl)) {
			return;
		}
		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			// @formatter:off
			String sqlStatement = 
					"update CONTRACTCUSTOMER CC"
					+ "    set CC.WEARERQTYCONTROL = ?,"
					+ "        CC.CPLQTYCONTROL = ?, "
					+ "\t\t\t\tCC.SYSTEMUSER_ID = ?,"
					+ "        CC.TIMESTAMP = ?"
					+ "  where CC.CONTRACTCUSTOMER_ID = ? ";
			// @formatter:on

			for(DTOContractCustomerForQuantityControl dto : contractCustomersForQuantityControl) {
				// A statement is prepared and closed for each DTO. The finally block closes
				// whichever statement was assigned last.
				stmt = con.prepareStatement(sqlStatement);
				
				int index = 1;
				stmt.setString(index++, dto.isWearerQtyControl() ? "Y" : "N");
				stmt.setString(index++, dto.isCplQtyControl() ? "Y" : "N");
				// Every row gets the same user but its own current timestamp.
				stmt.setLong(index++, this.getSession().getSysUserProfile().getID());
				stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(index++, dto.getID());
				
				stmt.executeUpdate();
				stmt.close();
			}

		} catch (Exception e) {
			// An error stops the loop, so rows updated earlier in the list keep their changes.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * The placeholder order is contract ID, date for ENDDATE, date for DATEINACTIVE, contract
	 * product ID, and then, only when brands are restricted, the contract product ID again.
	 */
	private String getPartialSQLForAddContractProdToCust(boolean restrictToCustomersWithBrands) {
		// @formatter:off
		return "  from CONTRACTCUSTOMER CC, " +
				"CUSTOMER C " +
				" where CC.CONTRACT_ID = ? " +
				"   and CC.ENDDATE > ? " +
				"   and C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID " +
				"   and C.DATEINACTIVE > ? " +
				"   and C.ACTIVE = 'Y' " +
				"   and exists (select 1" +
				"           \t\t\t\tfrom CUSTOMERDELIVERYDAY CD" +
				"          \t\t\t where CD.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) " +
				"   and not exists " +
				" \t\t\t(select 1" +
				"           from CONTRACTPRODUCTPLPC CPPLPC" +
				"          where CPPLPC.CONTRACTPRODUCT_ID = ? " +
				"           and exists (select 1 " +
				"                  \t\t\t\tfrom PRODUCTLISTPERCUSTOMER PLPC " +
				"                 \t\t\t where PLPC.PRODUCTLISTPERCUSTOMER_ID = CPPLPC.PRODUCTLISTPERCUSTOMER_ID " +
				" \t\t\t\t\t\t\t\t\t\t\t\t and PLPC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID)) " +
				(restrictToCustomersWithBrands ? 
				"   and exists\n" +
				" (select 1\n" +
				"          from CONTRACTCUSTOMERBRAND CCB, CONTRACTPRODUCTBRAND CPB\n" +
				"         where CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID\n" +
				"           and CPB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID\n" +
				"           and CPB.CONTRACTPRODUCT_ID = ?)\n"
				: "");
		// @formatter:on
	}

	/**
	 * When branded, the wearer function placeholder sits in the join and so comes before the
	 * contract ID. Callers must bind it first.
	 */
	private String getPartialSQLForAddWearerFunctionToCust(boolean isBrandedContract ) {
		
		String sqlStatement = "  from CONTRACTCUSTOMER CC \n";
		
		if ( isBrandedContract)
			sqlStatement += " join CONTRACTCUSTOMERBRAND CCB\n"
					+ "    on CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID\n"
					+ "  join CONTRACTWEARERFUNCBRAND CWFB\n"
					+ "    on CWFB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID\n"
					+ "   and CWFB.CONTRACTWEARERFUNCTION_ID = ?";
		
		// The comma joins CUSTOMER old-style after any ANSI joins. The clause order is contract
		// ID, two dates, then the wearer function ID in the not-exists subquery.
		sqlStatement +=  ", CUSTOMER C "
				+ " where CC.CONTRACT_ID = ?\n"
				+ "   and CC.ENDDATE > ?\n"
				+ "   and C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID "
				+ "   and C.DATEINACTIVE > ? "
				+ "   and C.ACTIVE = 'Y' "
				+ "   and not exists\n"
				+ " (select 1\n"
				+ "          from CONTRACTWEARERFUNCCUST CWFC,\n"
				+ "               CONTRACTWEARERFUNCTION CWF,\n"
				+ "               WEARERFUNCTION         WF\n"
				+ "         where CWFC.CONTRACTWEARERFUNCTION_ID = CWF.CONTRACTWEARERFUNCTION_ID\n"
				+ "           and CWFC.WEARERFUNCTION_ID = WF.WEARERFUNCTION_ID\n"
				+ "           and CWF.CONTRACTWEARERFUNCTION_ID = ?\n"
				+ "           and WF.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) ";
		
		
		return sqlStatement;
	}

	public boolean existsAvailableContractCustomersForAddingProduct(long contractID, long contractProductID, boolean restrictToCustomersWithBrands) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The same current date is used both as the lower bound for contract end and for customer
		// inactivity.
		Date currentDate = Date.valueOf(LocalDate.now());

		try {
			String sqlStatement = "select 1 " + getPartialSQLForAddContractProdToCust(restrictToCustomersWithBrands);
			// Only existence matters, so the query stops after the first row.
			sqlStatement += " and rownum < 2";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index++, contractProductID);
			// This extra bind exists only because the brand clause adds a fifth placeholder.
			if (restrictToCustomersWithBrands) {
				stmt.setLong(index++, contractProductID);
			}

			rs = stmt.executeQuery();

			return rs.next();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		// Reached only after an error; a query failure is reported as "none available".
		return false;
	}

	public boolean existAvailableContractCustomersForAddingWearerFunction(long contractID, long contractWearerFunctionID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// The branded check is done before building the SQL, because it decides both the join and
		// the first bound parameter.
		boolean isContractBranded = pdContract.isContractBranded(contractID);
		
		Date currentDate = Date.valueOf(LocalDate.now());

		try {
			String sqlStatement = getPartialSQLForAddWearerFunctionToCust(isContractBranded);
			
			sqlStatement = "select 1 " + sqlStatement;
			
			sqlStatement += " and rownum < 2";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			
			// This is bound first only in the branded case, matching the join placeholder.
			if (isContractBranded)
				stmt.setLong(index++, contractWearerFunctionID);
			
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			// This is the last placeholder, so the index is not advanced.
			stmt.setLong(index, contractWearerFunctionID);

			rs = stmt.executeQuery();

			return rs.next();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return false;
	}

	public List<ContractCustomer> getAvailableContractCustomersForAddingWearerFunction(long contractID, long contractWearerFunctionID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// The branded flag must match the one used to build the SQL fragment, so binding and text
		// agree.
		boolean isContractBranded = pdContract.isContractBranded(contractID);
		
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
		Date currentDate = Date.valueOf(LocalDate.now());

		try {
			String sqlStatement =
					"select CC.CONTRACTCUSTOMER_ID,\n" +
							" CC.CUSTOMER_LINK_ID,\n" +
							" C.CUSTOMERNUMBER,\n" +
							" C.NAME,\n" +
							" CC.ENDDATE,\n" +
							" CC.STARTDATE \n" + 
							getPartialSQLForAddWearerFunctionToCust(isContractBranded);
			
			sqlStatement += " order by CUSTOMERNUMBER";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			
			if (isContractBranded)
				stmt.setLong(index++, contractWearerFunctionID);		

			stmt.setLong(index++, contractID);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			// This is the final placeholder, for the not-exists subquery on existing wearer
			// function links.
			stmt.setLong(index, contractWearerFunctionID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				ContractCustomer cc = new ContractCustomer(rs.getLong(index++));

				cc.setCustomer(new Customer(rs.getLong(index++)));
				cc.getCustomer().setNumber(rs.getLong(index++));
				cc.getCustomer().setName(rs.getString(index++));
				cc.setEndDateCustomerContract(rs.getDate(index++));
				// STARTDATE is the last selected column, read without advancing the index.
				cc.setStartDateCustomerContract(rs.getDate(index));

				contractCustomers.add(cc);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return contractCustomers;
	}
	
	public List<ContractCustomer> getAvailableContractCustomersForAddingEmblemTemplates(long contractID, long contractEmblemTemplateID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// The branded flag drives both the fragment choice and whether the emblem template ID is
		// bound first.
		boolean isContractBranded = pdContract.isContractBranded(contractID);
		
		ArrayList<ContractCustomer> contractCustomers = new ArrayList<ContractCustomer>();
		Date currentDate = Date.valueOf(LocalDate.now());

		try {
			String sqlStatement =
					"select CC.CONTRACTCUSTOMER_ID,\n" +
							"       CC.CUSTOMER_LINK_ID,\n" +
							"       C.CUSTOMERNUMBER,\n" +
							"       C.NAME,\n" +
							"       CC.ENDDATE,\n" +
							"       CC.STARTDATE\n"+ 
							getPartialSQLForAddEmblemTemplateToCust(isContractBranded);
			
			sqlStatement += " order by CUSTOMERNUMBER";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			if (isContractBranded)
				stmt.setLong(index++, contractEmblemTemplateID);		

			stmt.setLong(index++, contractID);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			// The emblem template ID is bound again as the last placeholder, after the contract ID
			// and the two dates.
			stmt.setLong(index, contractEmblemTemplateID);

			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				ContractCustomer cc = new ContractCustomer(rs.getLong(index++));

				cc.setCustomer(new Customer(rs.getLong(index++)));
				cc.getCustomer().setNumber(rs.getLong(index++));
				cc.getCustomer().setName(rs.getString(index++));
				cc.setEndDateCustomerContract(rs.getDate(index++));
				cc.setStartDateCustomerContract(rs.getDate(index));

				contractCustomers.add(cc);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return contractCustomers;
	}
}
