package obvatia.dal.contract;
import obvatia.bl.contract.ContractCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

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


	/**
	 * Get the billing compliancy to a customer.
	 * @param contractProductID the contract product id to get the compliancy for
	 * @return the list of DTOCustomerContractCompliancy
	 * @throws ServerArchipelException the environment exception
	 */
	public List<DTOCustomerContractCompliancy> getCustomerBillingCompliancyForContractProduct(
			final long contractProductID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<DTOCustomerContractCompliancy>();
		try {
			try {

				// For each customer the query adds up one score per joined row and later compares
				// that sum with count(1). A row scores 1 when the contract product leaves the
				// attribute null, or when the customer product list holds the same value.
				// Otherwise it scores 0. Because Oracle DECODE treats null as equal to null, a
				// null on the contract side always scores 1. A set contract value scores 0 against
				// a null in PLPC. Any attribute name not listed here falls through to the final 0,
				// so one such attribute in the group makes the customer non-compliant.
				String sqlStatement = " select CC.CUSTOMER_LINK_ID,\n"
						+ "       (select C.CUSTOMERNUMBER\n"
						+ "          from CUSTOMER C\n"
						+ "         where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER,\n"
						+ "       (select C.NAME\n"
						+ "          from CUSTOMER C\n"
						+ "         where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME,\n"
						+ "       sum(DECODE(CA.INTERNALNAME,\n"
						+ "                  'cmbBillingMethod',\n"
						+ "                  DECODE(CPB.BILLINGMETHOD, null, 1, PLPC.BILLINGMETHOD, 1, 0),\n"
						+ "                  'rbChangesPerWeek',\n"
						+ "                  DECODE(CPB.CHANGESPERWEEK, null, 1, PLPC.CHANGESPERWEEK, 1, 0),\n"
						+ "                  'cbChargeOveruse1',\n"
						+ "                  DECODE(CPB.CHARGEOVERUSE, null, 1, PLPC.CHARGEOVERUSE, 1, 0),\n"
						+ "                  'cbDelFreqRelatedPricing',\n"
						+ "                  DECODE(CPB.RENTPRICEPERFREQUENCY, null, 1, PLPC.RENTPRICEPERFREQUENCY, 1, 0),\n"
						+ "                  'cbChargeWashesOnlyCOG',\n"
						+ "                  DECODE(CPB.CHARGEWASHESONLYFORCOG, null, 1, PLPC.CHARGEWASHESONLYFORCOG, 1, 0),\n"
						+ "                  'btnGroupInvBillingType',\n"
						+ "                  DECODE(CPB.INVENTORYBILLINGTYPE, null, 1, PLPC.INVENTORYBILLINGTYPE, 1, 0),\n"
						+ "                  'rbMinTurnArround',\n"
						+ "                  DECODE(CPB.MINIMUMTURNAROUND, null, 1, PLPC.MINIMUMTURNAROUND, 1, 0),\n"
						+ "                  'cmbCalcRentEvery',\n"
						+ "                  DECODE(CPB.MINIMUMFREQUENCY, null, 1, PLPC.MINIMUMFREQUENCY, 1, 0),\n"
						+ "                  'cbChargeLossForPool',\n"
						+ "                  DECODE(CPB.CHARGELOSSFORPOOL_YN, null, 1, PLPC.CHARGELOSSFORPOOL, 1, 0),\n"
						+ "                  'spAfterDays',\n"
						+ "                  DECODE(CPB.CHARGELOSSUNIQUEPOOLDAYS, null, 1, PLPC.CHARGELOSSUNIQUEPOOLDAYS, 1, 0),\n"
						+ "                  'rbPriceUsage',\n"
						+ "                  DECODE(CPB.PRICEUSAGE, null, 1, PLPC.PRICEUSAGE, 1, 0),\n"
						+ "                  'spAfterWeeks',\n"
						+ "                  DECODE(CPB.CHARGERENTNORETURNPOOLAFTERWKS, null, 1, PLPC.CHARGERENTNORETURNPOOLAFTERWKS, 1, 0),\n"
						+ "                  'cmbChargeRentNotReturned',\n"
						+ "                  DECODE( CPB.CHARGERENTNOTRETURNED, null, 1, PLPC.CHARGERENTNOTRETURNED, 1, 0),\n"
						+ "                  'spAfterDeprecCharge',\n"
						+ "                  DECODE( CPB.PERCENTAGEAFTERDEPRECIATION, null, 1, PLPC.PERCENTAGEAFTERDEPRECIATION, 1, 0),\n"
						+ "                  'cbInvoiceFrequencyRelatedRentPrice',\n"
						+ "                  DECODE(CPB.INVOICEFREQRELATEDRENTPRICE, null, 1, PLPC.INVOICEFREQRELATEDRENTPRICE, 1, 0),\n"
						+ "                  'cbInvWashBasedOnSoil',\n"
						+ "                  DECODE(CPB.INVOICEFREQRELATEDRENTPRICE, null, 1, PLPC.INVWASHBASEDONSOIL, 1, 0),\n"
						+ "                  'cmbChargeWashesFor4',\n"
						+ "                  DECODE(CPB.CHARGEWASHESPACK, null, 1, PLPC.CHARGEWASHESPACK, 1, 0),\n"
						+ "                  'cbReturnStockAllowed5',\n"
						+ "                  DECODE(CPB.RETURNSTOCKALLOWED, null, 1, PLPC.RETURNSTOCKALLOWED, 1, 0),\n"
						+ "                  0)),\n"
						+ "       count(1), CC.ENDDATE\n"
						+ "  from CONTRACTCUSTOMER          CC,\n"
						+ "       COMPLIANCYGROUPATTRIBUTES CGA,\n"
						+ "       CONTRACTATTRIBUTE         CA,\n"
						+ "       CONTRACTPRODUCT           CP\n"
						+ "  left outer join CONTRACTPRODUCTBILLING CPB\n"
						+ "    on CP.CONTRACTPRODUCT_ID = CPB.CONTRACTPRODUCT_ID\n"
						+ " ,PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC\n"
						+ " where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n"
						+ "   and CGA.CONTRACT_ID = CC.CONTRACT_ID\n"
						+ "   and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID\n"
						+ "   and CP.CONTRACT_ID = CC.CONTRACT_ID\n"
						+ "   and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n"
						+ "   and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n"
						+ "   and CA.GROUPNUMBER = ? "
						+ " \n"
						+ "   and CP.CONTRACTPRODUCT_ID = ?\n"
						+ "   and CA.SEQUENCENUMBER > ?\n"
						+ "   and CA.SEQUENCENUMBER <= ?"
						+ "    and PLPC.DATEINACTIVE >= ? "
						+ "   and CC.ENDDATE >= ? "
						+ " group by CC.CUSTOMER_LINK_ID, CC.ENDDATE";
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				// The bind order must follow the placeholders: group number, contract product, the
				// lower and upper sequence bounds, then the two date limits.
				stmt.setInt(index++, 10);
				stmt.setLong(index++, contractProductID );
				// The two bounds keep only attributes with 0 < SEQUENCENUMBER <= 18, that is
				// sequence numbers 1 to 18 of the group.
				stmt.setInt(index++, 0);
				stmt.setInt(index++, 18);
				// Both date parameters use today, and the comparisons are >=. A product list row
				// or contract ending today is still included.
				stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
				stmt.setDate(index, java.sql.Date.valueOf(LocalDate.now()));
				rs = stmt.executeQuery();
				while ( rs.next()) {
					DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
					// The read order follows the select list: id, customer number, name, summed
					// score, row count, end date. Reordering the SQL columns requires changing
					// these reads as well.
					int i = 1;
					dto.setID( rs.getLong(i++));
					dto.setNumber( rs.getLong(i++));
					dto.setName( rs.getString(i++));
					int sumCompliancy = rs.getInt(i++);
					// The group is compliant only when every joined row scored 1. For example, 3
					// product list rows times 4 attributes gives a count of 12; a sum of 12 yields
					// true and a sum of 11 yields false.
					dto.setBillingGroup( sumCompliancy == rs.getInt(i++));
					dto.setEndDateCustomerContract(rs.getDate(i));
					list.add(dto);
				}
				return list;
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				// On any failure the method returns null rather than an empty list, so callers
				// must tell null (failed) apart from empty (no matching customers).
				return null;
			}
		} finally {
			// Only the result set and statement are closed here. The connection comes from
			// Transaction and is left open.
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Get the  customer logistics .
	 * @param contractProductID the contract product id to get the compliancy for
	 * @return the list of DTOCustomerContractCompliancy
	 * @throws ServerArchipelException the environment exception
	 */
	public List<DTOCustomerContractCompliancy> getCustomerLogisticsCompliancyForContractProduct(final long contractProductID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<DTOCustomerContractCompliancy>();
		try {
			try {
				// This uses the same scoring as the billing query, applied to the order and
				// delivery fields of CONTRACTPRODUCTORDERDELIVERY. A missing delivery row makes
				// every listed attribute score 1. This query has no sequence number range, so
				// every attribute of the group is counted.
				String sqlStatement = " select CC.CUSTOMER_LINK_ID, \n"
						+ "         (select C.CUSTOMERNUMBER \n"
						+ "            from CUSTOMER C \n"
						+ "           where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n"
						+ "         (select C.NAME \n"
						+ "            from CUSTOMER C \n"
						+ "           where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n"
						+ "         sum(DECODE(CA.INTERNALNAME, \n"
						+ "                    'rbDelayedEvenExchange', \n"
						+ "                    DECODE(CPOL.DELAYEDEVENEXCHANGE, null, 1, PLPC.DELAYEDEVENEXCHANGE, 1, 0), \n"
						+ "                    'cbDeeDeliveryFrequency', \n"
						+ "                    DECODE(CPOL.DEEDELIVERYSCHEME, null, 1, PLPC.DEEDELIVERYFREQUENCY, 1, 0),\n"
						+ "                    'cbStraightEvenExchange', \n"
						+ "                    DECODE(CPOL.STRAIGHTEVENEXCHANGE, null, 1, PLPC.STRAIGHTEVENEXCHANGE, 1, 0), \n"
						+ "                    'cbOrderViaWeb', \n"
						+ "                    DECODE( CPOL.ORDERVIAWEB, null, 1, PLPC.ORDERVIAWEB, 1, 0), \n"
						+ "                    'cmbSoilCountMethod', \n"
						+ "                    DECODE(CPOL.SOILCOUNTMETHOD, null, 1, PLPC.SOILCOUNTMETHOD, 1, 0), \n"
						+ "                    'cbCleanCounted', \n"
						+ "                    DECODE(CPOL.CLEANCOUNT, null, 1, PLPC.CLEANCOUNT, 1, 0), \n"
						+ "                    'cbCodeUniquely', \n"
						+ "                    DECODE( CPOL.CODEUNIQUELY, null, 1, PLPC.CODEUNIQUELY, 1, 0), \n"
						+ "                    'cbOnSiteInventoryCount', \n"
						+ "                    DECODE(CPOL.ONSITEINVENTORYCOUNT, null, 1, PLPC.ONSITEINVENTORYCOUNT, 1, 0), \n"
						+ "                    'cbAutomaticSales', \n"
						+ "                    DECODE(CPOL.AUTOMATICSALES, null, 1, PLPC.AUTOMATICSALES, 1, 0), \n"
						+ "                    'cbCustomerRelated', \n"
						+ "                    DECODE(CPOL.CUSTOMERRELATED, null, 1, PLPC.CUSTOMERRELATED, 1, 0), \n"
						+ "                    'cbAutoReplAfterLifeTime', \n"
						+ "                    DECODE(CPOL.AUTOREPLAFTERLIFETIME, null, 1, PLPC.AUTOREPLAFTERLIFETIME, 1, 0), \n"
						+ "                    'cmbAllowReturnToStock', \n"
						+ "                    DECODE(CPOL.ALLOWRETURNTOSTOCK, null, 1, PLPC.ALLOWRETURNTOSTOCK, 1, 0), \n"
						+ "                    'cmbRaggedItemAction', \n"
						+ "                    DECODE(CPOL.RAGGEDITEMACTION, null, 1, PLPC.RAGGEDITEMACTION, 1, 0), \n"
						+ "\t\t\t\t\t\t\t\t\t\t'dfAutoSoilPercentage', \n"
						+ "\t\t\t\t\t\t\t\t\t\t DECODE(CPOL.AUTOSOILPERCENTAGE, null, 1, PLPC.AUTOSOILPERCENTAGE, 1, 0), \n"
						+ "                    0)), \n"
						+ "         count(1), CC.ENDDATE \n"
						+ "    from CONTRACTCUSTOMER          CC, \n"
						+ "         COMPLIANCYGROUPATTRIBUTES CGA, \n"
						+ "         CONTRACTATTRIBUTE         CA, \n"
						+ "         CONTRACTPRODUCT           CP \n"
						+ "    left outer join CONTRACTPRODUCTORDERDELIVERY CPOL \n"
						+ "      on CP.CONTRACTPRODUCT_ID = CPOL.CONTRACTPRODUCT_ID, \n"
						+ "   PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC \n"
						+ "   where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID \n"
						+ "     and CGA.CONTRACT_ID = CC.CONTRACT_ID \n"
						+ "     and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID \n"
						+ "     and CP.CONTRACT_ID = CC.CONTRACT_ID \n"
						+ "     and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID \n"
						+ "     and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID \n"
						+ "     and CA.GROUPNUMBER = ? \n"
						+ "     and CP.CONTRACTPRODUCT_ID = ? \n"
						+ "     and PLPC.DATEINACTIVE >= ? \n"
						+ "     and CC.ENDDATE >= ? " 
						+ "   group by CC.CUSTOMER_LINK_ID, CC.ENDDATE \n";
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				// The bind order is group number, contract product, then today twice for the
				// inclusive date limits.
				stmt.setInt(index++, 12);
				stmt.setLong(index++, contractProductID);
				stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
				stmt.setDate(index, java.sql.Date.valueOf(LocalDate.now()));
				rs = stmt.executeQuery();
				while ( rs.next()) {
					DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
					int i = 1;
					dto.setID( rs.getLong(i++));
					dto.setNumber( rs.getLong(i++));
					dto.setName( rs.getString(i++));
					int sumCompliancy = rs.getInt(i++);
					// The logistics group is compliant only when every joined row scored 1,
					// meaning the sum equals count(1).
					dto.setLogisticsgGroup( sumCompliancy == rs.getInt(i++));
					dto.setEndDateCustomerContract( rs.getDate(i));
					list.add(dto);
				}
				return list;
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				// Returns null on failure. Callers must handle it separately from an empty result.
				return null;
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Get the miscellaneous compliancy to a customer.
	 * @param contractProductID the contract product id to get the compliancy for
	 * @return the list of DTOCustomerContractCompliancy
	 * @throws ServerArchipelException the environment exception
	 */
	public List<DTOCustomerContractCompliancy> getCustomerMiscellaneousCompliancyForContractProduct(final long contractProductID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<DTOCustomerContractCompliancy>();
		try {
			try {
				// This uses the same scoring as the billing query, applied to
				// CONTRACTPRODUCTMISCELLANEOUS. There is no sequence number range, so all
				// attributes of the group are counted. A missing miscellaneous row gives a score
				// of 1 for every listed attribute.
				String sqlStatement = "  select CC.CUSTOMER_LINK_ID, \n"
						+ "        (select C.CUSTOMERNUMBER \n"
						+ "           from CUSTOMER C \n"
						+ "          where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n"
						+ "        (select C.NAME \n"
						+ "           from CUSTOMER C \n"
						+ "          where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n"
						+ "        sum(DECODE(CA.INTERNALNAME, \n"
						+ "                   'txtCode', \n"
						+ "                   DECODE(CPM.CUSTOMCODE, null, 1, PLPC.CUSTOMCODE, 1, 0), \n"
						+ "                   'txtDescription', \n"
						+ "                   DECODE(CPM.CUSTOMDESCRIPTION, null, 1, PLPC.CUSTOMDESCRIPTION, 1, 0), \n"
						+ "                   'dfEANNumber', \n"
						+ "                   DECODE(CPM.EANNUMBER, null, 1, PLPC.EANNUMBER, 1, 0), \n"
						+ "                   'txtNANNumber', \n"
						+ "                   DECODE(CPM.NANNUMBER, null, 1, PLPC.NANNUMBER, 1, 0), \n"
						+ "                   'srfSalesPerson', \n"
						+ "                   DECODE(CPM.SALESEMPLOYEE_ID, null, 1, PLPC.SALESEMPLOYEE_ID, 1, 0), \n"
						+ "                   'srfSalesEmployee2', \n"
						+ "                   DECODE(CPM.SALESEMPLOYEE2_ID, null, 1, PLPC.SALESEMPLOYEE2_ID, 1, 0), \n"
						+ "                   'cbCommissionPayable', \n"
						+ "                   DECODE(CPM.COMMISSIONPAYABLE, null, 1, PLPC.COMMISSIONPAYABLE, 1, 0), \n"
						+ "                   'cmbPurchaseOrderNumber', \n"
						+ "                   DECODE(CPM.CONTRACTPURCHASEORDER_ID, null, 1, PLPC.CONTRACTPURCHASEORDER_ID, 1, 0), \n"
						+ "                   'cmbPurchaseOrderLine', \n"
						+ "                   DECODE(CPM.CONTRACTPURCHASEORDERLINE_ID, null, 1, PLPC.CONTRACTPURCHASEORDERLINE_ID, 1, 0), \n"
						+ "                   'cmbGainReason', \n"
						+ "                   DECODE(CPM.GAINREASON_ID, null, 1, PLPC.GAINREASON_ID, 1, 0), \n"
						+ "                   'cmbGainCompetitor', \n"
						+ "                   DECODE(CPM.GAINCOMPETITOR_ID, null, 1, PLPC.GAINCOMPETITOR_ID, 1, 0), \n"
						+ "                   'cmbLostReason', \n"
						+ "                   DECODE(CPM.LOSTREASON_ID, null, 1, PLPC.LOSTREASON_ID, 1, 0), \n"
						+ "                   'cmbLostCompetitor', \n"
						+ "                   DECODE(CPM.LOSTCOMPETITOR_ID, null, 1, PLPC.LOSTCOMPETITOR_ID, 1, 0), \n"
						+ "                   'txtRemark', \n"
						+ "                   DECODE(CPM.REMARK, null, 1, PLPC.REMARK, 1, 0), \n"
						+ "                   0)), \n" 
						+ "        count(1), CC.ENDDATE \n"
						+ "   from CONTRACTCUSTOMER          CC, \n"
						+ "        COMPLIANCYGROUPATTRIBUTES CGA, \n"
						+ "        CONTRACTATTRIBUTE         CA, \n"
						+ "        CONTRACTPRODUCT           CP \n"
						+ "   left outer join CONTRACTPRODUCTMISCELLANEOUS CPM \n"
						+ "     on CP.CONTRACTPRODUCT_ID = CPM.CONTRACTPRODUCT_ID, \n"
						+ "  PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC \n"
						+ "  where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID \n"
						+ "    and CGA.CONTRACT_ID = CC.CONTRACT_ID \n"
						+ "    and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID \n"
						+ "    and CP.CONTRACT_ID = CC.CONTRACT_ID \n"
						+ "    and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID \n"
						+ "    and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID \n"
						+ "    and CA.GROUPNUMBER = ? \n"
						+ "    and CP.CONTRACTPRODUCT_ID = ? \n"
						+ "    and PLPC.DATEINACTIVE >= ? \n"
						+ "    and CC.ENDDATE >= ? \n"
						+ "  group by CC.CUSTOMER_LINK_ID, CC.ENDDATE \n";

				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				// The bind order is group number, contract product, then today twice.
				stmt.setInt(index++, 13);
				stmt.setLong(index++, contractProductID);
				stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
				stmt.setDate(index, java.sql.Date.valueOf(LocalDate.now()));
				rs = stmt.executeQuery();
				while ( rs.next()) {
					DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
					int i = 1;
					dto.setID(rs.getLong(i++));
					dto.setNumber(rs.getLong(i++));
					dto.setName(rs.getString(i++));
					int sumCompliancy = rs.getInt(i++);
					// The miscellaneous group is compliant only when the summed score equals the
					// joined row count.
					dto.setMiscellaneousGroup( sumCompliancy == rs.getInt(i++));
					dto.setEndDateCustomerContract( rs.getDate(i));
					list.add(dto);
				}
				return list;
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				// Returns null on failure, not an empty list.
				return null;
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Get all customer compliancy to image care group 
	 * @param contractProductID the contract product id to get the compliancy for
	 * @return the list of DTOCustomerContractCompliancy
	 * @throws ServerArchipelException the environment exception
	 */
	public List<DTOCustomerContractCompliancy> getCustomerImageCareCompliancyForContractProduct(final long contractProductID)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<>();
		try {
			try {
				// Unlike the other queries, this one checks a single field with no attribute
				// group. NVL maps null to 0 on both sides, so a null and a 0 image care value
				// count as equal. The inner join on CONTRACTPRODUCTIMAGECARE drops contract
				// products without an image care row entirely, which differs from the outer joins
				// used above. count(CICP.PRICE) counts only customer image care prices that exist
				// and are non-null.
				String sqlStatement = " select CC.CUSTOMER_LINK_ID, " 
						+ " (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, " 
						+ " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, "
						+ " sum(DECODE(NVL(PLPC.IMAGECARE, 0), NVL(CPIC.IMAGECARE, 0), 1, 0)), " 
						+ " count(1), " 
						+ " count(CICP.PRICE), CC.ENDDATE " 
						+ " from CONTRACTCUSTOMER          CC, " 
						+ "      CONTRACTPRODUCTPLPC       CPLPC, " 
						+ "      CONTRACTPRODUCTIMAGECARE  CPIC, " 
						+ "      PRODUCTLISTPERCUSTOMER    PLPC "						
						+ "      left outer join CUSTOMERIMAGECAREPRICE CICP "
						+ "                 on CICP.CUSTOMER_ID = PLPC.CUSTOMER_ID " 
						+ "                 and CICP.PRODUCT_ID = PLPC.PRODUCT_ID " 
						+ "                 and CICP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID " 
						+ " where CPLPC.CONTRACTPRODUCT_ID = CPIC.CONTRACTPRODUCT_ID " 
						+ " and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID " 
						+ " and CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID "
						+ " and CPLPC.CONTRACTPRODUCT_ID = ? "  
						+ " and PLPC.DATEINACTIVE >= ? "
						+ " and CC.ENDDATE >= ? " 
						+ " group by CC.CUSTOMER_LINK_ID, CC.ENDDATE";
						
				stmt = con.prepareStatement(sqlStatement);
				// The bind order is contract product, then today twice for the inclusive date
				// limits.
				stmt.setLong(1, contractProductID);
				stmt.setDate(2, java.sql.Date.valueOf(LocalDate.now()));
				stmt.setDate(3, java.sql.Date.valueOf(LocalDate.now()));
				rs = stmt.executeQuery();
				while ( rs.next()) {
					int i = 1;
					DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
					dto.setID(rs.getLong(i++));
					dto.setNumber(rs.getLong(i++));
					dto.setName(rs.getString(i++));
					int sumCompliancy = rs.getInt(i++);
					int countCompliancy = rs.getInt(i++);
					int customerImageCarePrices = rs.getInt(i++);
					// The group is compliant only when every product list row matches the
					// contract's image care value and the customer has no own image care price.
					// For example, a sum of 5 and count of 5 with one price gives false, while a
					// sum of 5, count of 5 and zero prices gives true.
					dto.setImageCareProtectionGroup( sumCompliancy == countCompliancy && customerImageCarePrices == 0);
					// The PLPC image care flag is given the same value as the group flag.
					dto.setPlpcImageCareField( sumCompliancy == countCompliancy && customerImageCarePrices == 0);
					dto.setEndDateCustomerContract ( rs.getDate(i));
					list.add(dto);
				}
				return list;
			} catch (SQLException se) {
				ExceptionHandlerServer.handle(se);
				// Returns null on a database error.
				return null;
			}
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

}
