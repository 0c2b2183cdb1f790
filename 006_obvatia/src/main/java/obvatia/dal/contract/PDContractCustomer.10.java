package obvatia.dal.contract;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractCustomer extends PDPOChild<ContractCustomer> {
	private PDContract pdContract;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Returns one row per customer linked to the contract product, flagged when every product line
	 * complies with the contract's budget protection settings and the customer has no own budget
	 * protection prices.
	 */
	public List<DTOCustomerContractCompliancy> getCustomerBudgetProtectionForContractProduct(long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<>();

		// When this setting is above zero, the garment loss percentage is also compared; otherwise
		// it is left out of the product below.
		int ssBUDGETPROTECTIONGLPPERC = systemSettingsAndModulesMgr.getIntSettingValue("BUDGETPROTECTIONGLPPERC");

		try {
			// Each DECODE gives 1 when the contract product leaves the field null or the PLPC
			// value equals it, else 0. Their product is 1 only for a fully compliant line, so the
			// sum counts compliant lines. For example, 5 lines with 4 compliant give sum 4 against
			// count 5, which is not compliant.
			String sqlStatement = " select CC.CUSTOMER_LINK_ID, " +
					" (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, " +
					" (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME," +
					" sum( " +
					"     DECODE(CPBP.MMPSPECIFICPERCENTAGE, null, 1, PLPCBP.MMPSPECIFICPERCENTAGE, 1, 0)* " +
					"     DECODE(CPBP.GARMENTSETUP, null, 1, PLPCBP.GARMENTSETUP, 1, 0)* " +
					"     DECODE(CPBP.GARMENTMAINTENANCE, null, 1, PLPCBP.GARMENTMAINTENANCE, 1, 0)* " +
					"     DECODE(CPBP.GARMENTLOSS, null, 1, PLPCBP.GARMENTLOSS, 1, 0)* " +
							(ssBUDGETPROTECTIONGLPPERC > 0 ? " DECODE(CPBP.GARMENTLOSSPERCENTAGE, null, 1, PLPCBP.GARMENTLOSSPERCENTAGE, 1, 0)* " : "") +
					"     DECODE(CPBP.GARMENTREPAIR, null, 1, PLPCBP.GARMENTREPAIR, 1, 0)* " +
					"     DECODE(CPBP.GARMENTEMBLEM, null, 1, PLPCBP.GARMENTEMBLEM, 1, 0)* " +
					"			DECODE(CPBP.MLPSPECIFICPERCENTAGE, null, 1, PLPCBP.MLPSPECIFICPERCENTAGE, 1, 0) " +
					"    ), " +
					"     count(1), " +
					"     count(CBPP.PRICE), CC.ENDDATE " +
					" from CONTRACTCUSTOMER            CC, " +
					"      CONTRACTPRODUCTPLPC         CPLPC, " +
					"      CONTRACTPRODUCTBGPROTECTION CPBP, " +
					"      PRODUCTLISTPERCUSTOMER      PLPC " +
					"      left outer join CUSTOMERBGPROTECTIONPRICE CBPP  " +
					"					on CBPP.CUSTOMER_ID = PLPC.CUSTOMER_ID  " +
					"					and CBPP.PRODUCT_ID = PLPC.PRODUCT_ID " +
					"					and CBPP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID  " +
					"			left outer join PLPCBUDGETPROTECTION PLPCBP  " +
					"			on PLPCBP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID " +
					" where CPLPC.CONTRACTPRODUCT_ID = CPBP.CONTRACTPRODUCT_ID " +
					"      and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID   " +
					"		and CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID   " +
					"		and CPLPC.CONTRACTPRODUCT_ID = ? " +
					" group by CC.CUSTOMER_LINK_ID, CC.ENDDATE"
					;

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, contractProductID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int i = 1;
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
				dto.setID(rs.getLong(i++));
				dto.setNumber(rs.getLong(i++));
				dto.setName(rs.getString(i++));
				int sumCompliancy = rs.getInt(i++);
				int countCompliancy = rs.getInt(i++);
				// count(CBPP.PRICE) counts only non-null prices from the outer join, so 0 means
				// the customer has no budget protection prices of its own.
				int customerBGPrices = rs.getInt(i++);
				//budget protection priority is for prices defined for the customer, if any..
				dto.setPlpcBudgetProtectionField((sumCompliancy == countCompliancy) && (customerBGPrices == 0));
				// ENDDATE is the last column, so the index is not advanced.
				dto.setEndDateCustomerContract(rs.getDate(i));				
				list.add(dto);
			}
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
			// On an SQL error, the rows collected so far are returned rather than null.
			return list;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Returns one row per customer whose contract has not ended, flagged when every attribute in
	 * the compliancy group matches the product list.
	 */
	public List<DTOCustomerContractCompliancy> getCustomerAddBillingCompliancyForContractProduct(long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<>();

		try {

			// The outer DECODE picks the comparison by attribute internal name. Names not listed
			// add 0, so they make the group non-compliant unless no such rows exist. count(1)
			// counts one row per attribute per product line.
			String sqlStatement =
					"  select CC.CUSTOMER_LINK_ID,\n" +
							" (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n" +
							" (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n" +
							"       sum(DECODE(CA.INTERNALNAME,\n" +
							"                  'cmbSeasonType',\n" +
							"                  DECODE(CPBA.SEASONTYPE_ID, null, 1, PLPC.SEASONTYPE_ID, 1, 0),\n" +
							"                  'cmbSeasonalRent',\n" +
							"                  DECODE(CPBA.SEASONALRENT, null, 1, PLPC.SEASONALRENT,1, 0),\n" +
							"                  'cbChargeRentInactive',\n" +
							"                  DECODE(CPBA.CHARGEWASHINACTIVESEASON, null, 1, PLPC.CHARGERENTINACTIVESEASON, 1, 0),\n" +
							"                  'cbrbSystematicReplacement',\n" +
							"                  DECODE(CPBA.SRCMETHOD, null, 1, PLPC.SRCMETHOD, 1, 0),\n" +
							"                  'dfPercOfSoilCount',\n" +
							"                  DECODE(CPBA.SRCPERCENTAGESOILCOUNT, null, 1, PLPC.SRCPERCENTAGESOILCOUNT, 1, 0),\n" +
							"                  'dfPercOfCircInv',\n" +
							"                  DECODE(CPBA.SRCPERCENTAGEINVENTORY, null, 1, PLPC.SRCPERCENTAGEINVENTORY, 1, 0),\n" +
							"                  'dfPercOfBilledQty',\n" +
							"                  DECODE(CPBA.SRCPERCENTAGEBILLEDQTY, null, 1, PLPC.SRCPERCENTAGEBILLEDQTY, 1, 0),\n" +
							"                  'cmbCalculateEvery',\n" +
							"                  DECODE(CPBA.SRCFREQUENCY, null, 1, PLPC.SRCFREQUENCY, 1, 0),\n" +
							"                  'cbSRCChargeRent',\n" +
							"                  DECODE(CPBA.SRCCHARGERENT, null, 1, PLPC.SRCCHARGERENT, 1, 0),\n" +
							"                  'cbShowFOCInv',\n" +
							"                  DECODE(CPBA.SHOWFOCRENTONINVOICE, null, 1, PLPC.SHOWFOCRENTONINVOICE, 1, 0),\n" +
							"                  'cbResetRvUponReissue',\n" +
							"                  DECODE(CPBA.RESETRVUPONREISSUE, null, 1, PLPC.RESETRVUPONREISSUE, 1, 0),\n" +
							"                  'cbDeliverReplaceQty',\n" +
							"                  DECODE(CPBA.DELIVERREPLACEMENTQTY, null, 1, PLPC.DELIVERREPLACEMENTQTY, 1, 0),\n" +
							" \t\t\t\t\t\t\t\t 'cmbResidualValueScheme', \n" +
							"                  DECODE(CPBA.RESIDUALVALUESCHEME_ID, null, 1, PLPC.RESIDUALVALUESCHEME_ID, 1, 0), \n" +
							"                  0)),\n" +
							"       count(1), CC.ENDDATE\n" +
							"  from CONTRACTCUSTOMER          CC,\n" +
							"       COMPLIANCYGROUPATTRIBUTES CGA,\n" +
							"       CONTRACTATTRIBUTE         CA,\n" +
							"       CONTRACTPRODUCT           CP left outer join CONTRACTPRODUCTBILLING CPB on CP.CONTRACTPRODUCT_ID = CPB.CONTRACTPRODUCT_ID \n" +
							"       left outer join CONTRACTPRODUCTADDBILLING CPBA on CP.CONTRACTPRODUCT_ID = CPBA.CONTRACTPRODUCT_ID, \n" +
							"       PRODUCTLISTPERCUSTOMER    PLPC,\n" +
							"       CONTRACTPRODUCTPLPC       CPLPC\n" +
							" where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n" +
							"   and CGA.CONTRACT_ID = CC.CONTRACT_ID\n" +
							"   and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID\n" +
							"   and CP.CONTRACT_ID = CC.CONTRACT_ID\n" +
							"   and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" +
							"   and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" +
							"   and CA.GROUPNUMBER = ?\n" +
							"   and CP.CONTRACTPRODUCT_ID = ?\n" +
							"   and CA.SEQUENCENUMBER > ? " +
							"   and PLPC.DATEINACTIVE >= ? " +
							"   and CC.ENDDATE >= ? " +
							" group by CC.CUSTOMER_LINK_ID, CC.ENDDATE\n";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Bind order follows the placeholders: group number, product, sequence threshold, then
			// today for both date filters.
			stmt.setInt(index++, 10);
			stmt.setLong(index++, contractProductID);
			stmt.setInt(index++, 18);
			// Product lines and contract customers whose date is before today are excluded.
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index, Date.valueOf(LocalDate.now()));

			rs = stmt.executeQuery();
			while (rs.next()) {
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
				int i = 1;
				dto.setID(rs.getLong(i++));
				dto.setNumber(rs.getLong(i++));
				dto.setName(rs.getString(i++));
				int sumCompliancy = rs.getInt(i++);
				int countCompliancy = rs.getInt(i++);

				// Equal sum and count means every counted attribute row scored 1.
				dto.setBillingGroup(sumCompliancy == countCompliancy);     //only 'true' (1) is counted...
				dto.setEndDateCustomerContract(rs.getDate(i));
				list.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Unlike the budget protection query, this returns null on any failure, so callers
			// must handle null.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return list;
	}


	/**
	 * Lists the contract's customers to which the contract product may be added, sorted by
	 * customer number.
	 */
	public ArrayList<ContractCustomer> getAvailableContractCustomersForAddingProduct(
			long contractID, long contractProductID, boolean restrictToCustomersWithBrands) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		Contract contract = new Contract(contractID);
		pdContract.loadInfo(contract);
		// Brand filtering in the generated SQL applies only when requested and the contract itself
		// is branded.
		boolean areProductAndContractBranded = restrictToCustomersWithBrands && contract.isBranded();

		ArrayList<ContractCustomer> contractCustomers = new ArrayList<>();


		Date currentDate = Date.valueOf(LocalDate.now());

		try {
			String sqlStatement =
					"select CC.CONTRACTCUSTOMER_ID,  "+
					"CC.CUSTOMER_LINK_ID,  " +
					"C.CUSTOMERNUMBER,  " +
					"C.NAME,  " +
					"CC.ENDDATE,  " +
					"CC.STARTDATE "
							+ getPartialSQLForAddContractProdToCust(areProductAndContractBranded);

			sqlStatement += " order by CUSTOMERNUMBER";

			// The fixed parameters are bound first in this order: contract, today twice, product.
			// The optional second product parameter follows.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, currentDate);
			stmt.setDate(index++, currentDate);
			stmt.setLong(index++, contractProductID);
			if (restrictToCustomersWithBrands)
				stmt.setLong(index++, contractProductID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
				cc.setCustomer(new Customer(rs.getLong(index++)));
				cc.getCustomer().setNumber(rs.getLong(index++));
				cc.getCustomer().setName(rs.getString(index++));
				cc.setEndDateCustomerContract(rs.getDate(index++));
				cc.setStartDateCustomerContract(rs.getDate(index++));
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
	 * Only the first matching row is read. A customer with no contract link gets true, and so does
	 * one whose read fails.
	 */
	public boolean allowNonContractProductsForSpecificCustomer(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = true;
		try {
			String sqlStatement =
					"select C.ALLOWNONCONTRACTPRODUCTS \n" +
							"              from CONTRACTCUSTOMER CC, CONTRACT C\n" +
							"  where CC. CUSTOMER_LINK_ID = ?\n" +
							"         and C.CONTRACT_ID = CC.CONTRACT_ID\n ";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);
			rs = stmt.executeQuery();
			result = true;
			if (rs.next()) {
				// Only an exact "Y" allows non-contract products; null or any other value gives
				// false.
				result = "Y".equals(rs.getString(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/**
	 * True as soon as one CONTRACTCUSTOMER row exists for the customer; false on error.
	 */
	public boolean existContractsLinkedToCustomer(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			String sqlStatement =
					"select 1\n" +
							"              from CONTRACTCUSTOMER CC\n" +
							"  where CC.CUSTOMER_LINK_ID = ?";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			stmt.setLong(index++, customerID);

			rs = stmt.executeQuery();
			result = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/**
	 * True as soon as one customer row exists for the contract; false on error.
	 */
	public boolean existCustomersLinkedToContract(long contractId) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;

		try {
			String sqlStatement =
					"select 1\n" +
							"  from CONTRACTCUSTOMER CC\n" +
							"  where CC.CONTRACT_ID = ?";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, contractId);

			rs = stmt.executeQuery();
			result = rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return result;
	}

	/**
	 * Lists customers that can be added to the given primary contract, restricted to the business
	 * units of the session user's group and to the optional filters.
	 */
	public ArrayList<ContractCustomer> getAvailableCustomersForAddingToPrimaryContract(
			long contractID, long currencyID, long nationalAccountID, long chainID, String customerName, long customerNumber, Date fromStartDate) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList<ContractCustomer> contractCustomers = new ArrayList<>();

		try {
			// The CTE keeps the highest CONTRACTCUSTOMER_ID per customer within this contract.
			// With the left outer join, customers not yet on the contract get a null CCID, which
			// reads as 0, and null brand and end date.
			String sqlStatement =
					"with CONTRACTCUSTMAX as (select max(CCUST.CONTRACTCUSTOMER_ID) as CCID, CCUST.CUSTOMER_LINK_ID " +
							"   from CONTRACTCUSTOMER CCUST   where CCUST.CONTRACT_ID = ?   " +
							"group by CCUST.CONTRACT_ID, CCUST.CUSTOMER_LINK_ID)" +
							"select CM.CCID,       C.CUSTOMER_ID,       C.CUSTOMERNUMBER,       C.NAME,       " +
							"C.DATEACTIVE,       C.DATEINACTIVE,       C.DEFAULTBUSINESSUNIT_ID,       " +
							"(select B.CODE          from BUSINESSUNIT B         where B.BUSINESSUNIT_ID = C.DEFAULTBUSINESSUNIT_ID)," +
							"       (select CB.CODE          from CONTRACTCUSTOMERBRAND CCB          left outer join CONTRACTBRAND CB            " +
							"on CCB.CONTRACTBRAND_ID = CB.CONTRACTBRAND_ID         where CCB.CONTRACTCUSTOMER_ID = CM.CCID)," +
							"       (select CB.DESCRIPTION          from CONTRACTCUSTOMERBRAND CCB          left outer join CONTRACTBRAND CB            " +
							"on CCB.CONTRACTBRAND_ID = CB.CONTRACTBRAND_ID         where CCB.CONTRACTCUSTOMER_ID = CM.CCID)," +
							"(select CC.ENDDATE from CONTRACTCUSTOMER CC where CC.CONTRACTCUSTOMER_ID = CM.CCID) CCENDATE  " +
							"from CUSTOMER C  " +
							"left outer join CONTRACTCUSTMAX CM    on C.CUSTOMER_ID = CM.CUSTOMER_LINK_ID " +
							"where not exists (select 1          from CONTRACTCUSTOMER CC, CONTRACT CT         " +
							"where CC.CUSTOMER_LINK_ID = C.CUSTOMER_ID           and CC.CONTRACT_ID = CT.CONTRACT_ID           " +
							"and CC.ENDDATE >= ?           and CT.CATEGORY = ?           and CT.CONTRACT_ID <> ?)   " +
							"and not exists (select 1          " +
							"from CONTRACTCUSTOMER CC, CONTRACT CT         " +
							"where CC.CUSTOMER_LINK_ID = C.CUSTOMER_ID           " +
							"and CC.CONTRACT_ID = CT.CONTRACT_ID           " +
							"and CC.ENDDATE >= ?           " +
							"and CT.CATEGORY = ?           " +
							"and (select CPTSL.PRIMARYCONTRACT_ID                  " +
							"from CONTRACTPRIMARYTOSECLINK CPTSL                 " +
							"where CPTSL.SECONDARYCONTRACT_ID = CT.CONTRACT_ID) <> ?)   " +
							"and C.CONTRACTUSAGE = ?   " +
							"and C.DEFAULTBUSINESSUNIT_ID in       (select BU.BUSINESSUNIT_ID          " +
							"from BUSINESSUNITSPERUSERGROUP BU         where BU.USERGROUP_ID = ?)";

			// Each optional filter is appended only for a positive id or a non-empty name. The
			// binds below must follow the same order and conditions, or the placeholders shift.
			if (currencyID > 0) {
				sqlStatement += " and C.CURRENCY_ID = ?";
			}

			if (nationalAccountID > 0) {
				sqlStatement += " and C.NATIONALACCOUNT_ID = ?";
			}

			if (chainID > 0) {
				sqlStatement += " and C.CHAIN_ID = ?";
			}

			if ((customerName != null) && !customerName.isEmpty()) {
				sqlStatement += " and upper(C.NAME) like ?";
			}
			if (customerNumber > 0) {
				sqlStatement += " and C.CUSTOMERNUMBER = ?";
			}

			sqlStatement += "	order by CUSTOMERNUMBER";

			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Bind order: contract for the CTE, then date, category and contract for each NOT
			// EXISTS, then contract usage and the user group.
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, fromStartDate);
			stmt.setInt(index++, 3);
			stmt.setLong(index++, contractID);
			stmt.setDate(index++, fromStartDate);
			stmt.setInt(index++, 3);
			stmt.setLong(index++, contractID);
			stmt.setInt(index++, 1);
			stmt.setLong(index++, getSession().getSysUserProfile().getUserGroup().getID());

			if (currencyID > 0) {
				stmt.setLong(index++, currencyID);
			}

			if (nationalAccountID > 0) {
				stmt.setLong(index++, nationalAccountID);
			}

			if (chainID > 0) {
				stmt.setLong(index++, chainID);
			}

			if ((customerName != null) && !customerName.isEmpty()) {
				// The name is upper-cased and wrapped in % to match anywhere in upper(C.NAME).
				stmt.setString(index++, "%" + customerName.toUpperCase() + "%");
			}
			if (customerNumber > 0) {
				stmt.setLong(index++, customerNumber);
			}

			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				ContractCustomer cc = new ContractCustomer(rs.getLong(index++));
				cc.setCustomer(new Customer(rs.getLong(index++)));
				cc.getCustomer().setNumber(rs.getLong(index++));
				cc.getCustomer().setName(rs.getString(index++));
				// The customer's DATEACTIVE and DATEINACTIVE fill the start and end dates here.
				cc.setStartDateCustomerContract(rs.getDate(index++));
				cc.setEndDateCustomerContract(rs.getDate(index++));
				cc.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(index++)));
				cc.getCustomer().getDefaultBU().setCode(rs.getString(index++));				
				cc.setBrandCode(rs.getString(index++));
				cc.setBrandDescription(rs.getString(index++));
				cc.setEndDateCustomerContract(rs.getDate(index));
				contractCustomers.add(cc);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// On failure, null is returned instead of a partial list.
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return contractCustomers;
	}
}
