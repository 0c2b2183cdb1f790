package obvatia.dal.contract;
import obvatia.bl.contract.ContractProduct;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.dto.contract.DTOProductCompliancyStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractProduct extends PersistenceDelegate<ContractProduct> {

	/**
	 * Returns one entry per customer linked to the contract who has at least one active
	 * product-list-per-customer row tied to a contract product. Failures are passed to
	 * ExceptionHandlerServer, and whatever rows were already read are returned; the list is empty
	 * if the query never ran.
	 */
	public List<DTOCustomerContractCompliancy> getAllCustomersWithContractProducts(final long contractID, final List<Integer> priceTypeContractAttributes, final List<Integer> discountTypeContractAttributes) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> contractCustomersWithProducts = new ArrayList<DTOCustomerContractCompliancy>();
		try {
			int i = 1;
			String sqlStatement = 
				  " select CC.CUSTOMER_LINK_ID, "
				+ " (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER,"
				+ " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME"
				+ sqlCustomerAllPriceListsFromContract(priceTypeContractAttributes)
				+ sqlCustomerAllDiscountListsFromContract(discountTypeContractAttributes)
				+ " from CONTRACTCUSTOMER CC,"
				+ "      CONTRACTPRODUCT        CP,"
				+ "      CONTRACTPRODUCTPLPC    CPLPC,"
				+ "      PRODUCTLISTPERCUSTOMER PLPC "
				+ " where CP.CONTRACT_ID = CC.CONTRACT_ID "
				+ "   and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID "
				+ "   and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID "
				+ "   and PLPC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID "
				+ "   and PLPC.DATEINACTIVE >= ? "
				+ "   and CC.ENDDATE >= ? "
				+ "   and CC.CONTRACT_ID = ? "
				+ " group by CC.CUSTOMER_LINK_ID";
	
			stmt = con.prepareStatement(sqlStatement);
			// Bind order must follow the order of the '?' markers in the SQL text: first the
			// price-list case subquery (contract ID, today's date, then one value per price type),
			// then the discount-list subquery, then the three placeholders of the outer where
			// clause. Each block is bound only when its list is non-empty, matching the helpers,
			// which add no SQL for an empty list.
			if (!priceTypeContractAttributes.isEmpty()) {
				stmt.setLong(i++, contractID);
				stmt.setDate(i++, java.sql.Date.valueOf(LocalDate.now()));
				for (Integer priceType : priceTypeContractAttributes) {
					stmt.setInt(i++, priceType);
				}
			}
			if (!discountTypeContractAttributes.isEmpty()) {
				stmt.setLong(i++, contractID);
				for (Integer discountType : discountTypeContractAttributes) {
					stmt.setInt(i++, discountType);
				}
			}
			// Two separate dates: the first is the PLPC.DATEINACTIVE bound and the second is the
			// CC.ENDDATE bound. Both use today's server date, and a row dated today still matches
			// because the comparison is >=.
			stmt.setDate(i++, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setDate(i++, java.sql.Date.valueOf(LocalDate.now()));
			stmt.setLong(i, contractID);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				i = 1;
				DTOCustomerContractCompliancy contractCustomer = new DTOCustomerContractCompliancy(rs.getLong(i++));
				contractCustomer.setNumber(rs.getLong(i++));
				contractCustomer.setName(rs.getString(i++));
				// Result columns are read by position, so a missing case column shifts the rest.
				// With an empty price list there is no HASCUSTOMERALLPRICELISTSFROMCONTRACT
				// column, and the short-circuit skips reading it, so the index still lands on the
				// discount column if that one exists. The check counts as met when its list is
				// empty.
				boolean hasCustomerAllPriceListsFromContract = priceTypeContractAttributes.isEmpty() || "Y".equals(rs.getString(i++));
				boolean hasCustomerAllDiscountListsFromContract = discountTypeContractAttributes.isEmpty() || "Y".equals(rs.getString(i++));
				// A customer counts as a pricing group only when every requested check is 'Y'.
				// With both lists empty, every returned customer is marked true.
				contractCustomer.setPricingGroup(hasCustomerAllPriceListsFromContract && hasCustomerAllDiscountListsFromContract);
				contractCustomersWithProducts.add(contractCustomer);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return contractCustomersWithProducts;
	}
	
	/**
	 * Builds an extra select column that is 'Y' when no contract price list of the given price
	 * types, with a code equal to the contract's code and an end date after the bound date, lacks
	 * a per-customer price list for this customer. Returns an empty string for an empty list. Adds
	 * 2 + size placeholders: contract ID, date, then the price types.
	 */
	private static String sqlCustomerAllPriceListsFromContract(final List<Integer> priceTypeContractAttributes) {
		String sqlCustomerAllPriceListsFromContract = "";
		if (!priceTypeContractAttributes.isEmpty()) { 
			sqlCustomerAllPriceListsFromContract = 
				  ",        case ( "
				+ "         select count(*) "
				+ "           from CONTRACTPRICELIST cpl "
				+ "          join GENERALPRICELIST gpl on gpl.generalpricelist_id = cpl.GENERALPRICELIST_ID "
				+ "          join CONTRACT co on co.CONTRACT_ID = cpl.CONTRACT_ID "
				+ "         where not exists (select 1 "
				+ "                              from PRICELISTPERCUSTOMER "
				+ "                            where GENERALPRICELIST_ID = cpl.GENERALPRICELIST_ID "
				+ "                              and CUSTOMER_ID = cc.CUSTOMER_LINK_ID) "
				+ "           and cpl.CONTRACT_ID = ? "
				+ "           and gpl.CODE = co.CODE "
				+ "           and CPL.ENDDATE > ? "
				+ "           and " + prepareConditionsForSqlInSplitted("cpl.PRICETYPE", priceTypeContractAttributes.size())
				+ ")"
				+ "         when 0 then 'Y' "
				+ "         else 'N' "
				+ "       end as HASCUSTOMERALLPRICELISTSFROMCONTRACT ";
		}
		return sqlCustomerAllPriceListsFromContract;
	}
	
	/**
	 * Like the price-list column, but for contract discount lists filtered on CDL.PRICETYPE, with
	 * no code or end-date condition. Adds 1 + size placeholders: contract ID, then the discount
	 * types. Returns an empty string for an empty list.
	 */
	private static String sqlCustomerAllDiscountListsFromContract(final List<Integer> discountTypeContractAttributes) {
		String sqlCustomerAllDiscountListsFromContract = "";
		if (!discountTypeContractAttributes.isEmpty()) { 
			sqlCustomerAllDiscountListsFromContract = 
				  ", case (select count(*) "
				+ "           from CONTRACTDISCOUNTLIST CDL "
				+ "          where not exists (select 1 "
				+ "                   from DISCOUNTLISTPERCUSTOMER DL "
				+ "                  where DL.GENERALDISCOUNTLIST_ID = CDL.GENERALDISCOUNTLIST_ID "
				+ "                    and DL.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) "
				+ "            and CDL.CONTRACT_ID = ? "
				+ "            and " + prepareConditionsForSqlInSplitted("CDL.PRICETYPE", discountTypeContractAttributes.size())
				+ ")" 
				+ "          when 0 then 'Y' " 
				+ "        else 'N' " 
				+ "       end as HASCUSTOMERALLDISCOUNTLISTSFROMCONTRACT ";
		}
		return sqlCustomerAllDiscountListsFromContract;
	}
	
	/**
	 * Lists, for one customer on one contract, each active product with its contract-product data
	 * and the logistics attributes whose customer value differs from the contract value. Errors
	 * are passed to ExceptionHandlerServer, and the rows collected so far are returned.
	 */
	public List<DTOProductCompliancyStatus> getProductLogisticsCompliancyStatus(final long contractID, final long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOProductCompliancyStatus> list = new ArrayList<DTOProductCompliancyStatus>();
		try {
			int index = 1;
			// Each DECODE yields "customer value/contract value" only on the row whose attribute
			// name matches and '' otherwise, so max() over the group returns that single pair per
			// attribute. The left outer join keeps products that have no
			// CONTRACTPRODUCTORDERDELIVERY row; their contract half is then null.
			String sqlStatement = getProductCompliancyStatusSelectFields() +    
			  "         max(DECODE(CA.INTERNALNAME," + "\n" +
			  "                    'rbDelayedEvenExchange'," + "\n" +
			  "                    PLPC.DELAYEDEVENEXCHANGE || '/' || CPOL.DELAYEDEVENEXCHANGE, '')) rbDelayedEvenExchange," + 	"\n" +
			  "         max(DECODE(CA.INTERNALNAME," + "\n" +
			  "                    'cbDeeDeliveryFrequency'," + "\n" +
			  "                    PLPC.DEEDELIVERYFREQUENCY || '/' || CPOL.DEEDELIVERYSCHEME, '')) cbDeeDeliveryFrequency," + "\n" +
			  "         max(DECODE(CA.INTERNALNAME," + "\n" +
			  "                    'cbStraightEvenExchange'," + "\n" +
			  "                    PLPC.STRAIGHTEVENEXCHANGE || '/' || CPOL.STRAIGHTEVENEXCHANGE, '')) cbStraightEvenExchange," + "\n" +
			  "         max(DECODE(CA.INTERNALNAME," + "\n" +
			  "                    'cbOrderViaWeb'," + "\n" +
			  "                    PLPC.ORDERVIAWEB || '/' || CPOL.ORDERVIAWEB, '')) cbOrderViaWeb, " + "          \n" +
			  "         max(DECODE(CA.INTERNALNAME," + "\n" +
			  "                    'cmbSoilCountMethod'," + "\n" +
			  "                    PLPC.SOILCOUNTMETHOD || '/' || CPOL.SOILCOUNTMETHOD, '')) cmbSoilCountMethod," + "\n" +
			  "         max(DECODE(CA.INTERNALNAME," + "\n" +
			  "                    'cbCleanCounted'," + "\n" +
			  "                    PLPC.CLEANCOUNT || '/' || CPOL.CLEANCOUNT, '')) cbCleanCounted," + "\n" +
			  "         max(DECODE(CA.INTERNALNAME," + "\n" +
			  "                    'cbCodeUniquely'," + "\n" +
			  "                    PLPC.CODEUNIQUELY || '/' || CPOL.CODEUNIQUELY, '')) cbCodeUniquely," + "\n" +
			  "         max(DECODE(CA.INTERNALNAME," + "\n" +
			  "                    'cbOnSiteInventoryCount'," + "\n" +
			  "                    PLPC.ONSITEINVENTORYCOUNT || '/' || CPOL.ONSITEINVENTORYCOUNT, '')) cbOnSiteInventoryCount," + "\n" +
			  "         max(DECODE(CA.INTERNALNAME," + "\n" +
			  "                    'cbAutomaticSales'," + "\n" +
			  "                    PLPC.AUTOMATICSALES || '/' || CPOL.AUTOMATICSALES, '')) cbAutomaticSales," + "\n" +
			  "         max(DECODE(CA.INTERNALNAME," + "\n" +
			  "                    'cbCustomerRelated'," + "\n" +
			  "                    PLPC.CUSTOMERRELATED || '/' || CPOL.CUSTOMERRELATED, '')) cbCustomerRelated," + "\n" +
			  "         max(DECODE(CA.INTERNALNAME," + "\n" +
			  "                    'cbAutoReplAfterLifeTime'," + "\n" +
			  "                    PLPC.AUTOREPLAFTERLIFETIME || '/' || CPOL.AUTOREPLAFTERLIFETIME, '')) cbAutoReplAfterLifeTime," + "\n" +
			  "         max(DECODE(CA.INTERNALNAME," + "\n" +
			  "                    'cmbAllowReturnToStock'," + "\n" +
			  "                    PLPC.ALLOWRETURNTOSTOCK || '/' || CPOL.ALLOWRETURNTOSTOCK, '')) cmbAllowReturnToStock," + "\n" +
			  "         max(DECODE(CA.INTERNALNAME," + "\n" +
			  "                    'cmbRaggedItemAction'," + "\n" +
			  "                    PLPC.RAGGEDITEMACTION || '/' || CPOL.RAGGEDITEMACTION, '')) cmbRaggedItemAction," + "\n" +
			  "         max(DECODE(CA.INTERNALNAME," + "\n" +
			  "                    'dfAutoSoilPercentage'," + "\n" +
			  "                    PLPC.AUTOSOILPERCENTAGE || '/' || CPOL.AUTOSOILPERCENTAGE, '')) dfAutoSoilPercentage" + "\n" +
			  "    from CONTRACTCUSTOMER          CC," + "\n" +
			  "         COMPLIANCYGROUPATTRIBUTES CGA," + "\n" +
			  "         CONTRACTATTRIBUTE         CA," + "\n" +
			  "         CONTRACTPRODUCT           CP" + "\n" +
			  "   left outer join CONTRACTPRODUCTORDERDELIVERY CPOL" + "\n" +
			  "      on CP.CONTRACTPRODUCT_ID = CPOL.CONTRACTPRODUCT_ID, " + 
			  "   PRODUCTLISTPERCUSTOMER PLPC, CONTRACTPRODUCTPLPC CPLPC" + "\n" +
			  "   where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID" + "\n" +
			  "     and CGA.CONTRACT_ID = CC.CONTRACT_ID" + "\n" +
			  "     and CGA.CONTRACTATTRIBUTE_ID = CA.CONTRACTATTRIBUTE_ID" + "\n" +
			  "     and CP.CONTRACT_ID = CC.CONTRACT_ID" + "\n" +
			  "     and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID" + "\n" +
			  "     and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID" + "\n" +
			  "     and PLPC.DATEINACTIVE >= ?" + "\n" +
			  "     and CA.GROUPNUMBER = ?" + "\n" +
			  "     and CC.CONTRACT_ID = ?" + "\n" +
			  "     and CC.CUSTOMER_LINK_ID = ?" + "\n" +
			  "   group by CP.CONTRACTPRODUCT_ID, " + "\n" +
			  "            CP.PRODUCT_ID," + "\n" +
			  "            CP.SIZEDEFINITION_ID," + "\n" +
			  "            CP.FINISHINGMETHOD_ID," + "\n" +
			  "            PLPC.PRODUCTLISTPERCUSTOMER_ID," + "\n" +
			  "            PLPC.DATEACTIVE," + "\n" +
			  "            PLPC.DATEINACTIVE," + "\n" +
			  "            PLPC.SYSTEMUSER_ID," + "\n" +
			  "            PLPC.TIMESTAMP," + "\n" +
			  "            CP.STARTDATE," + "\n" +
			  "            CP.ENDDATE," + "\n" +
			  "            CP.SYSTEMUSER_ID," + "\n" +
			  "            CP.TIMESTAMP ";	
			stmt = con.prepareStatement(sqlStatement);
			// The first three placeholders belong to the select fields from
			// getProductCompliancyStatusSelectFields, which all take the session language ID. They
			// must be bound before the four placeholders in the where clause.
			long languageID = getSession().getCurrentLanguage().getID();
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setLong(index++, languageID);
			stmt.setDate(index++, java.sql.Date.valueOf(LocalDate.now()));
			// 12: group number of the logistics contract attributes
			stmt.setInt(index++, 12);
			stmt.setLong(index++, contractID);
			stmt.setLong(index++, customerID);
			rs = stmt.executeQuery();
			while(rs.next()) {
				// The fixed columns are read in the order of the select list, which must stay in
				// step with getProductCompliancyStatusSelectFields and the group-by. The attribute
				// pairs start at the index left after these columns.
				index = 1;
				DTOProductCompliancyStatus dto = new DTOProductCompliancyStatus();
				dto.setContractProductID(rs.getLong(index++));
				dto.setProductID(rs.getLong(index++));
				dto.setSizeID(rs.getLong(index++));
				dto.setFmID(rs.getLong(index++));
				dto.setProductCode(rs.getString(index++));
				dto.setProductDescription(rs.getString(index++));
				dto.setSizeCode(rs.getString(index++));
				dto.setSizeDescription(rs.getString(index++));
				dto.setFmCode(rs.getString(index++));
				dto.setFmDescription(rs.getString(index++));	
				//plpc
				dto.setID(rs.getLong(index++)); 
				dto.setPlpcStartDate(rs.getDate(index++));
				dto.setPlpcEndDate(rs.getDate(index++));
				dto.setPlpcSystemUser(rs.getLong(index++));
				dto.setPlpcTimestamp(rs.getTimestamp(index++));
				//contract product
				dto.setContractProductStartDate(rs.getDate(index++));
				dto.setContractProductEndDate(rs.getDate(index++));
				dto.setSystemUserID(rs.getLong(index++));
				dto.setTimestamp(rs.getTimestamp(index++));
				//get all non-compliant product attributes and set them into the dto property
				StringBuilder nonCompliantAttributes = new StringBuilder("");
				// Uses the same group number 12 as the query filter. The collected text starts
				// with one leading separator character, which is cut off below. A length of 1 or
				// less is stored as is.
				processProductAttributesCompliancyStatus(rs, index, dto, nonCompliantAttributes, 12);
				dto.setNonCompliantAttributes(nonCompliantAttributes.length() > 1 ? nonCompliantAttributes.substring(1) : nonCompliantAttributes.toString());
				list.add(dto);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}
	
}
