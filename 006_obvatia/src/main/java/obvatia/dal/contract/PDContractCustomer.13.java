package obvatia.dal.contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractCustomerDTO;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.DTOCode;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractCustomer extends PDPOChild<ContractCustomer> {

	/**
	 * COMPLIANT is 'Y' when the delivery scheme's frequency is one of the contract product's
	 * allowed frequencies, or when the product lists no frequencies at all; otherwise it is 'N'.
	 * The placeholders are bound in this order: language, contract product, then the inactive
	 * date.
	 */
	private String getCustomerDeliveryFrequencyForContractProductQuery() {
		return "select PLPC.CUSTOMER_ID,\r\n" +
				"       (select C.CUSTOMERNUMBER\r\n" +
				"          from CUSTOMER C\r\n" +
				"         where C.CUSTOMER_ID = PLPC.CUSTOMER_ID) CUSTOMERNUMBER,\r\n" +
				"       (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = PLPC.CUSTOMER_ID) CUSTOMERNAME, CC.ENDDATE,\r\n" +
				"       DP.DISTRIBUTIONPOINTNUMBER,\r\n" +
				"       DP.DESCRIPTION,\r\n" +
				"       DS.CODE,\r\n" +
				"       DSD.DESCRIPTION,\r\n" +
				"       S.CODE,\r\n" +
				"       SDL.STANDARDDELIVERYLINE_ID," +
				"       case\r\n" +
				"         when exists\r\n" +
				"          (select 1\r\n" +
				"                 from DELIVERYSCHEME DS, CONTRACTPRODUCTDELFREQ CPDF\r\n" +
				"                where DS.FREQUENCY = CPDF.DELIVERYFREQUENCY\r\n" +
				"                  and CPDF.CONTRACTPRODUCT_ID = CPLPC.CONTRACTPRODUCT_ID\r\n" +
				"                  and DS.DELIVERYSCHEME_ID = SDL.DELIVERYSCHEME_ID) then\r\n" +
				"          'Y'\r\n" +
				"         when not exists\r\n" +
				"          (select 1\r\n" +
				"                 from CONTRACTPRODUCTDELFREQ CPDF\r\n" +
				"                where CPDF.CONTRACTPRODUCT_ID = CPLPC.CONTRACTPRODUCT_ID) then\r\n" +
				"          'Y'\r\n" +
				"         else\r\n" +
				"          'N'\r\n" +
				"       end COMPLIANT\r\n" +
				"  from CONTRACTPRODUCTPLPC    CPLPC,\r\n" +
				"       CONTRACTCUSTOMER       CC,\r\n" +
				"       PRODUCTLISTPERCUSTOMER PLPC,\r\n" +
				"       STANDARDDELIVERYLINE   SDL\r\n" +
				"  left outer join SEASON S\r\n" +
				"    on S.SEASON_ID = SDL.SEASON_ID, DEPARTMENT D, DISTRIBUTIONPOINT DP,\r\n" +
				" DELIVERYSCHEME DS\r\n" +
				"  left outer join DELIVERYSCHEME_DESC DSD\r\n" +
				"    on DSD.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\r\n" +
				"   and DSD.LANGUAGE_ID = ?\r\n" +
				" where CPLPC.CONTRACTPRODUCT_ID = ?\r\n" +
				"   and PLPC.PRODUCTLISTPERCUSTOMER_ID = CPLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" +
				"   and SDL.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" +
				"   and D.CUSTOMER_ID = PLPC.CUSTOMER_ID\r\n" +
				"   and D.DEPARTMENT_ID = DP.DEPARTMENT_ID\r\n" +
				"   and SDL.DATEINACTIVE >= ?\r\n" +
				"   and SDL.DELIVERYSCHEME_ID = DS.DELIVERYSCHEME_ID\r\n" +
				"   and CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\r\n";
	}

	/**
	 * Lists the customers on the contract whose contract end date is today or later and who have a
	 * product list for the contract product that is still active after today. The two
	 * quantity-management columns are read only when the matching query variant selected them.
	 */
	public List<ContractCustomer> getContractCustomersForActivePLPC(long contractID, long contractProductID, boolean hasCONTRACTQUANTITYMANAGEMENT) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ContractCustomer> ccList = new ArrayList<ContractCustomer>();
		try {
			String sqlStatement = getContractCustomerForActivePLPCQuery(hasCONTRACTQUANTITYMANAGEMENT);
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The binding order follows the placeholders in the query: contract, today for the end
			// date, contract product, then today for the product list's inactive date.
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setLong(index++, contractProductID);
			stmt.setDate(index, java.sql.Date.valueOf(LocalDate.now()));
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				ContractCustomer cc = new ContractCustomer();
				cc.setCustomer(new Customer(rs.getLong(index++), rs.getLong(index++), rs.getString(index++)));
				cc.setStartDateCustomerContract(rs.getDate(index++));
				cc.setEndDateCustomerContract(rs.getDate(index++));
				cc.setInstallDate(rs.getDate(index++));
				cc.setSystemUserID(rs.getLong(index++));
				cc.setTimestamp(rs.getTimestamp(index++));
				// Only the code of the default business unit is selected, so -1 stands in for its
				// ID.
				BusinessUnit bu = new BusinessUnit(-1L, rs.getString(index++));
				cc.getCustomer().setDefaultBU(bu);
				cc.setBrandCode(rs.getString(index++));
				cc.setBrandDescription(rs.getString(index++));
				// The query adds these two columns only when the flag is set, so the reads here
				// must use the same flag that built the query.
				if (hasCONTRACTQUANTITYMANAGEMENT) {
					cc.setQmCode(rs.getString(index++));
					cc.setQmDescription(rs.getString(index));
				}
				ccList.add(cc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return ccList;

	}

	private String getContractCustomerForActivePLPCQuery(boolean hasCONTRACTQUANTITYMANAGEMENT) {
		return "select CC.CUSTOMER_LINK_ID,\r\n" +
				"       CUSTOMER.CUSTOMERNUMBER,\r\n" +
				"       CUSTOMER.NAME,\r\n" +
				"       CC.STARTDATE,\r\n" +
				"       CC.ENDDATE,\r\n" +
				"       CC.INSTALLDATE,\r\n" +
				"       CC.SYSTEMUSER_ID,\r\n" +
				"       CC.TIMESTAMP,\r\n" +
				"       BU.CODE,\r\n" +
				"       CB.CODE,\r\n" +
				"       CB.DESCRIPTION\r\n" +
				(hasCONTRACTQUANTITYMANAGEMENT ? "      ,CQ.CODE,\r\n"
						+ "       CQ.DESCRIPTION\r\n" : "") +
				"  from CONTRACT C\r\n" +
				"  join CONTRACTCUSTOMER CC\r\n" +
				"    on C.CONTRACT_ID = CC.CONTRACT_ID\r\n" +
				"  left outer join CUSTOMER\r\n" +
				"    on CC.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID\r\n" +
				"  left outer join CONTRACTCUSTOMERBRAND CCB\r\n" +
				"    on CCB.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID\r\n" +
				"  left outer join CONTRACTBRAND CB\r\n" +
				"    on CB.CONTRACTBRAND_ID = CCB.CONTRACTBRAND_ID\r\n" +
				(hasCONTRACTQUANTITYMANAGEMENT ? "  left outer join CONTRACTCUSTOMERQMGROUP CCQ\r\n" +
						"    on CCQ.CONTRACTCUSTOMER_ID = CC.CONTRACTCUSTOMER_ID\r\n" +
						"  left outer join CONTRACTQMGROUP CQ\r\n" +
						"    on CQ.CONTRACTQMGROUP_ID = CCQ.CONTRACTQMGROUP_ID\r\n" : "") +
				"  join BUSINESSUNIT BU\r\n" +
				"    on CUSTOMER.DEFAULTBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID\r\n" +
				" where CC.CONTRACT_ID = ?\r\n" +
				"   and CC.ENDDATE >= ?\r\n" +
				"   and exists\r\n" +
				" (select 1\r\n" +
				"          from CONTRACTPRODUCTPLPC CPPLPC\r\n" +
				"         where CPPLPC.CONTRACTPRODUCT_ID = ?\r\n" +
				"           and exists (select 1\r\n" +
				"                  from PRODUCTLISTPERCUSTOMER PLPC\r\n" +
				"                 where PLPC.PRODUCTLISTPERCUSTOMER_ID =\r\n" +
				"                       CPPLPC.PRODUCTLISTPERCUSTOMER_ID\r\n" +
				"                   and PLPC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID\r\n" +
				"                   and PLPC.DATEINACTIVE > ?))\r\n";
	}

	/**
	 * Returns a single-entry map for the category 3 contract of the invoice's delivery customer
	 * that ends earliest after invoiceDate. Returns null rather than an empty map when nothing
	 * matches, or when the query fails and the handler does not throw. The map returned is
	 * immutable.
	 */
	public Map<Long, Date> getContractCustomerInstallDate(long invoiceHeaderID, Date invoiceDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, Date> contractAndInstallDate = null;
		String sqlStatement = "select CC.CONTRACTCUSTOMER_ID, CC.INSTALLDATE " +
				"  from CONTRACTCUSTOMER CC " +
				" inner join CONTRACT C " +
				"    on C.CONTRACT_ID = CC.CONTRACT_ID " +
				" inner join CUSTOMER CUST " +
				"    on CUST.CUSTOMER_ID = CC.CUSTOMER_LINK_ID " +
				" inner join INVOICEHEADER IH " +
				"    on IH.DELTOCUSTOMER_LINK_ID = CUST.CUSTOMER_ID " +
				" where IH.INVOICEHEADER_ID = ? " +
				"   and C.ENDDATE > ? " +
				"   and C.CATEGORY = ? " +
				" order by C.ENDDATE";

		try {
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, invoiceHeaderID);
			stmt.setDate(2, invoiceDate);
			stmt.setInt(3, 3);
			rs = stmt.executeQuery();

			if (rs.next()) {
				contractAndInstallDate = Collections.singletonMap(rs.getLong(1), rs.getDate(2));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return contractAndInstallDate;
	}

	/**
	 * Returns the codes of category 3 contracts where the same customer has another
	 * contract-customer row overlapping the new period, joined with ", " (for example "K1, K2").
	 * Returns null when there is no overlap, and excludes the row itself by its ID.
	 */
	public String getContractCodeForCustomersThatOverlapOnDifferentContracts(ContractCustomer contractCustomer, Date newStartDate, Date newEndDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String contractCode = null;
		try {
			String sqlStatement = "select C.CODE\n" +
					"  from CONTRACTCUSTOMER CC\n" +
					"  join CONTRACT C\n" +
					"    on C.CONTRACT_ID = CC.CONTRACT_ID\n" +
					" where CC.CUSTOMER_LINK_ID = ?\n" +
					"   and CC.CONTRACTCUSTOMER_ID != ?\n" +
					"   and C.CATEGORY = ?\n" +
					"   and CC.STARTDATE <= ?\n" +
					"   and ? <= CC.ENDDATE ";

			int index = 1;
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(index++, contractCustomer.getCustomerID());
			stmt.setLong(index++, contractCustomer.getID());
			stmt.setInt(index++, 3);
			stmt.setDate(index++, newEndDate);
			stmt.setDate(index++, newStartDate);

			rs = stmt.executeQuery();
			List<String> listOfContractCodesThatOverlap = new ArrayList<>();
			while (rs.next()) {
				listOfContractCodesThatOverlap.add(String.valueOf(rs.getString(1)));
			}
			if (!listOfContractCodesThatOverlap.isEmpty()) {
				contractCode = listOfContractCodesThatOverlap.stream().collect(Collectors.joining(", "));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return contractCode;
	}

	public List<ContractCustomerDTO> getOverlappingContractCustomersByContract(long contractID, Date endDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<ContractCustomerDTO> result = new ArrayList<>();

		try {
			// Finds other contract-customer rows for the same customer link that overlap the rows
			// of this contract whose end date equals the contract's own end date. The returned ID
			// is the current row's, while code and customer data come from the overlapping row.
			// When the other row's end date is before endDate, the case expression caps the range
			// at endDate.
			String sqlStatement = "select CURRENT_CC.CONTRACTCUSTOMER_ID, C.CODE, CL.CUSTOMERNUMBER, CL.NAME, CL.CUSTOMER_ID\r\n" +
					"  from CONTRACTCUSTOMER CC\r\n" +
					"  join CONTRACT C\r\n" +
					"    on C.CONTRACT_ID = CC.CONTRACT_ID\r\n" +
					"  join CUSTOMER_LINK CL\r\n" +
					"    on CC.CUSTOMER_LINK_ID = CL.CUSTOMER_LINK_ID\r\n" +
					"  join (select *\r\n" +
					"          from CONTRACTCUSTOMER\r\n" +
					"         where CONTRACT_ID = ?\r\n" +
					"           and ENDDATE = (select CONTRACT.ENDDATE\r\n" +
					"                            from CONTRACT\r\n" +
					"                           where CONTRACT_ID = ?)) CURRENT_CC\r\n" +
					"    on (CURRENT_CC.CUSTOMER_LINK_ID = CC.CUSTOMER_LINK_ID and\r\n" +
					"       CURRENT_CC.CONTRACTCUSTOMER_ID != CC.CONTRACTCUSTOMER_ID)\r\n" +
					" where C.CATEGORY = ?\r\n" +
					"   and (CC.STARTDATE between CURRENT_CC.STARTDATE and ? or\r\n" +
					"       CC.ENDDATE between CURRENT_CC.STARTDATE and        (case\r\n" +
					"         when CC.ENDDATE >= ? then\r\n" +
					"          CC.ENDDATE\r\n" +
					"         else\r\n" +
					"          ?\r\n" +
					"       end))";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The contract ID is bound twice: once for the subquery's contract and once for the
			// end-date lookup. The end date is bound three times, once for each of the three
			// placeholders in the date conditions.
			stmt.setLong(idx++, contractID);
			stmt.setLong(idx++, contractID);
			stmt.setInt(idx++, 3);
			stmt.setDate(idx++, endDate);
			stmt.setDate(idx++, endDate);
			stmt.setDate(idx, endDate);

			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				ContractCustomerDTO otherContract = new ContractCustomerDTO(rs.getLong(index++));
				otherContract.setContractCode(rs.getString(index++));
				otherContract.setCustomerNumber(rs.getLong(index++));
				otherContract.setCustomerName(rs.getString(index++));
				otherContract.setCustomerID(rs.getLong(index++));
				result.add(otherContract);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/**
	 * A row matches when it is active on theDate, or when it has already ended but its contract
	 * has a positive automatic extension period. Among the matches, the latest start date wins.
	 */
	public DTOCode getPrimaryContractInfoForCustomerID(long customerID, Date theDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;

			try {
				sqlStatement = "select C.CONTRACT_ID, C.PURCHASEORDERTYPE, CC.PURCHASEORDERNUMBER, C.PURCHASEORDER \r\n" +
						"  from CONTRACTCUSTOMER CC\r\n" +
						"  inner join CONTRACT C\r\n" +
						"    on CC.CONTRACT_ID = C.CONTRACT_ID\r\n" +
						"    and ((CC.STARTDATE <= ? and CC.ENDDATE > ?) or\r\n" +
						"        (CC.ENDDATE <= ? and C.AUTEXTENSIONPERIOD > 0))\r\n" +
						"  where CC.CUSTOMER_LINK_ID = ? " +
						"    and C.CATEGORY = 3 " +
						" order by CC.STARTDATE desc";

				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				stmt.setDate(index++, theDate);
				stmt.setDate(index++, theDate);
				stmt.setDate(index++, theDate);
				stmt.setLong(index++, customerID);
				rs = stmt.executeQuery();

				if (!rs.next()) {
					return null;
				} else {
					String po = rs.getString(3);
					// The contract-customer purchase order number takes priority; the contract's
					// own value is used only when it is null.
					String poNumber = (po) != null ? po : rs.getString(4);

					// The purchase order type is read as an int, so a null column becomes "0"
					// rather than null.
					return new DTOCode(rs.getLong(1), String.valueOf(rs.getInt(2)), poNumber);
				}
			} catch (SQLException e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}

		return null;
	}

	public List<Long> getContractCustomerIDsFromContractIDsList(List<Long> contractIDs) throws ServerArchipelException {
		// Returns early on a null or empty list because an IN condition with no values cannot be
		// built.
		if (contractIDs == null || contractIDs.isEmpty()) {
			return new ArrayList<Long>();
		}
		List<Long> customerIDsList = new ArrayList<Long>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date currentDate = java.sql.Date.valueOf(LocalDate.now());
		String sqlStatement = "select distinct CC.CUSTOMER_LINK_ID\n" +
				"   from CONTRACTCUSTOMER CC, CUSTOMER C\n" +
				"  where CC.ENDDATE > ?\n";

		// The contract IDs go into the SQL text rather than being bound, so only the end date is a
		// bound parameter. CONTRACTCUSTOMER and CUSTOMER are listed with no join condition, so
		// distinct is what keeps each customer link ID to one row.
		sqlStatement += "AND "
				+ prepareConditionsForSqlInSplitted("CC.CONTRACT_ID", contractIDs, contractIDs.size());

		try {

			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, currentDate);
			rs = stmt.executeQuery();
			while (rs.next()) {
				customerIDsList.add(rs.getLong(1));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return customerIDsList;
	}

	public List<ContractCustomerDTO> getContractCustomersWithDifferentContractUsage(long contractId, int contractUsage) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Lists the contract's customers whose contract usage differs from the value passed in.
		String sqlStatement = "select CC.CONTRACTCUSTOMER_ID,\r\n" +
				"       CUST.CUSTOMERNUMBER,\r\n" +
				"       CUST.NAME,\r\n" +
				"       CUST.CUSTOMER_ID\r\n" +
				"  from CONTRACTCUSTOMER CC, CUSTOMER CUST\r\n" +
				" where CC.CUSTOMER_LINK_ID = CUST.CUSTOMER_ID\r\n" +
				"   and CC.CONTRACT_ID = ?\r\n" +
				"   and CUST.CONTRACTUSAGE != ?";
		List<ContractCustomerDTO> contractCustomerList = new ArrayList<ContractCustomerDTO>();

		try {

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, contractId);
			stmt.setInt(idx, contractUsage);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int index = 1;
				ContractCustomerDTO contractCustomerObj = new ContractCustomerDTO(rs.getLong(index++));
				contractCustomerObj.setCustomerNumber(rs.getLong(index++));
				contractCustomerObj.setCustomerName(rs.getString(index++));
				contractCustomerObj.setCustomerID(rs.getLong(index));
				contractCustomerList.add(contractCustomerObj);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return contractCustomerList;
	}

	/**
	 * Returns the contract-customer IDs that share the customer's latest end date. Ties produce
	 * several IDs.
	 */
	public List<Long> getLastInactiveContractCustomer(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> lastInactiveContractCustomerList = new ArrayList<Long>();
		Date currentDate = java.sql.Date.valueOf(LocalDate.now());
		try {
			String sqlStatement = "select cc.CONTRACTCUSTOMER_ID " +
					"             from CONTRACTCUSTOMER cc " +
					"            where cc.CUSTOMER_LINK_ID = ? " +
					"              and cc.ENDDATE = (select max(ENDDATE) " +
					"                                 from CONTRACTCUSTOMER " +
					"                                where CUSTOMER_LINK_ID = cc.CUSTOMER_LINK_ID " +
					"                                  and CC.ENDDATE <= ?)";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, customerID);
			stmt.setDate(2, currentDate);
			rs = stmt.executeQuery();
			while (rs.next()) {
				lastInactiveContractCustomerList.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return lastInactiveContractCustomerList;
	}

	public List<Long> filterContractCustmersHavingContractSpecialCharge(long contractID, List<Long> contractCustomerList, List<Long> contractSpecialChargeList)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> result = new ArrayList<Long>();
		try {
			String sqlStatement = "select distinct CSCC.CUSTOMER_ID " +
					"             from CONTRACTSPECIALCHARGECUST CSCC " +
					"             join CONTRACTSPECIALCHARGE CSC on CSC.CONTRACT_ID = CSCC.CONTRACT_ID and CSC.SPECIALCHARGE_ID = CSCC.SPECIALCHARGE_ID " +
					"             join CUSTOMERSPECIALCHARGE CUSC on CUSC.CUSTOMER_ID = CSCC.CUSTOMER_ID and CUSC.SPECIALCHARGE_ID = CSCC.SPECIALCHARGE_ID " +
					"            where CSCC.CONTRACT_ID = ?";

			// Each list adds one bound placeholder per element, so the binding loops below must
			// run in the same order as these appends: contract ID first, then customers, then
			// special charges. The loops do not check emptiness, so a null list fails with an
			// exception; an empty list adds no condition and binds nothing.
			if (ABSCollectionsUtils.isNotEmpty(contractCustomerList)) {
				sqlStatement += " and " + prepareConditionsForSqlInSplitted("CSCC.CUSTOMER_ID", contractCustomerList.size());
			}
			if (ABSCollectionsUtils.isNotEmpty(contractSpecialChargeList)) {
				sqlStatement += " and " + prepareConditionsForSqlInSplitted("CSCC.SPECIALCHARGE_ID", contractSpecialChargeList.size());
			}

			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong(idx++, contractID);
			for (Long ccId : contractCustomerList) {
				stmt.setLong(idx++, ccId);
			}
			for (Long cscId : contractSpecialChargeList) {
				stmt.setLong(idx++, cscId);
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

}
