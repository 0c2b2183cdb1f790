package obvatia.dal.contract;
import obvatia.bl.contract.ContractCustomer;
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

/**
 * Each query returns one compliance row per customer linked to the given contract. A flag is true
 * when the product settings for that customer agree with the contract product settings.
 */
@Repository
public class PDContractCustomer extends PDPOChild<ContractCustomer> {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

        /**
         * Checks the logistics attribute group. It returns null if the query fails, and an empty
         * list if no customer matches.
         */
        public List<DTOCustomerContractCompliancy> getCustomerContractProductLogisticsCompliancy(long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<DTOCustomerContractCompliancy>();

		try {
			try {

				// Oracle DECODE treats two nulls as equal, so a contract value that is null always
				// scores 1. A non-null contract value scores 1 only when it equals the customer
				// product value. Any attribute name not listed falls to the default 0.
				String sqlStatement =
		" select CC.CUSTOMER_LINK_ID, \n" + 
		"         (select C.CUSTOMERNUMBER \n" + 
		"            from CUSTOMER C \n" + 
		"           where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n" + 
		"         (select C.NAME \n" + 
		"            from CUSTOMER C \n" + 
		"           where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n" + 
		"         sum(DECODE(CA.INTERNALNAME, \n" + 
		"                    'rbDelayedEvenExchange', \n" + 
		"                    DECODE(CPOL.DELAYEDEVENEXCHANGE, null, 1, PLPC.DELAYEDEVENEXCHANGE, 1, 0), \n" + 
		"                    'cbDeeDeliveryFrequency', \n" + 
		"                    DECODE(CPOL.DEEDELIVERYSCHEME, null, 1, PLPC.DEEDELIVERYFREQUENCY, 1, 0),\n" + 
		"                    'cbStraightEvenExchange', \n" + 
		"                    DECODE(CPOL.STRAIGHTEVENEXCHANGE, null, 1, PLPC.STRAIGHTEVENEXCHANGE, 1, 0), \n" + 
		"                    'cbOrderViaWeb', \n" + 
		"                    DECODE(CPOL.ORDERVIAWEB, null, 1, PLPC.ORDERVIAWEB, 1, 0), \n" + 
		"                    'cmbSoilCountMethod', \n" + 
		"                    DECODE(CPOL.SOILCOUNTMETHOD, null, 1, PLPC.SOILCOUNTMETHOD, 1, 0), \n" + 
		"                    'cbCleanCounted', \n" + 
		"                    DECODE(CPOL.CLEANCOUNT, null, 1, PLPC.CLEANCOUNT, 1, 0), \n" + 
		"                    'cbCodeUniquely', \n" + 
		"                    DECODE(CPOL.CODEUNIQUELY, null, 1, PLPC.CODEUNIQUELY, 1, 0), \n" + 
		"                    'cbOnSiteInventoryCount', \n" + 
		"                    DECODE(CPOL.ONSITEINVENTORYCOUNT, null, 1, PLPC.ONSITEINVENTORYCOUNT, 1, 0), \n" + 
		"                    'cbAutomaticSales', \n" + 
		"                    DECODE(CPOL.AUTOMATICSALES, null, 1, PLPC.AUTOMATICSALES, 1, 0), \n" + 
		"                    'cbCustomerRelated', \n" + 
		"                    DECODE(CPOL.CUSTOMERRELATED, null, 1, PLPC.CUSTOMERRELATED, 1, 0), \n" + 
		"                    'cbAutoReplAfterLifeTime', \n" + 
		"                    DECODE(CPOL.AUTOREPLAFTERLIFETIME, null, 1, PLPC.AUTOREPLAFTERLIFETIME, 1, 0), \n" + 
		"                    'cmbAllowReturnToStock', \n" + 
		"                    DECODE(CPOL.ALLOWRETURNTOSTOCK, null, 1, PLPC.ALLOWRETURNTOSTOCK, 1, 0), \n" + 
		"                    'cmbRaggedItemAction', \n" + 
		"                    DECODE(CPOL.RAGGEDITEMACTION, null, 1, PLPC.RAGGEDITEMACTION, 1, 0), \n" +
                "\t\t\t\t\t\t\t\t\t\t'dfAutoSoilPercentage', \n" +
                "\t\t\t\t\t\t\t\t\t\t DECODE(CPOL.AUTOSOILPERCENTAGE, null, 1, PLPC.AUTOSOILPERCENTAGE, 1, 0), \n" +
		"               0)) as SUM_CGA," +
		"         count(CA.CONTRACTATTRIBUTE_ID) as COUNT_CA, CC.ENDDATE " +		
		"   from CONTRACTCUSTOMER CC" +
		"   left join COMPLIANCYGROUPATTRIBUTES CGA on CGA.CONTRACT_ID = CC.CONTRACT_ID" +
		"   left join CONTRACTATTRIBUTE CA on CA.CONTRACTATTRIBUTE_ID = CGA.CONTRACTATTRIBUTE_ID and CA.GROUPNUMBER = ?," + 
		"        CONTRACTPRODUCT CP \n" + 
		"  left outer join CONTRACTPRODUCTORDERDELIVERY CPOL on CP.CONTRACTPRODUCT_ID = CPOL.CONTRACTPRODUCT_ID, \n" + 
		"       PRODUCTLISTPERCUSTOMER PLPC," +
		"        CONTRACTPRODUCTPLPC CPLPC" +
		"    where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID \n" + 
		"     and CP.CONTRACT_ID = CC.CONTRACT_ID \n" + 
		"     and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID \n" + 
		"     and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID \n" + 
		"     and PLPC.DATEINACTIVE >= ? \n" +
		"     and CC.ENDDATE >= ?" +
		"      and CC.CONTRACT_ID = ? \n" + 
		"   group by CC.CUSTOMER_LINK_ID, CC.ENDDATE " +
		" \n";
				// The bind order must follow the placeholders: group number first, then the two
				// date limits, then the contract id.
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				// This value is compared with CA.GROUPNUMBER in the join, so only attributes of
				// that group are scored and counted.
				stmt.setInt(index++, 12);
				// Rows use >= today, so a product or contract that ends today still takes part.
				stmt.setDate(index++, Date.valueOf(LocalDate.now()));
				stmt.setDate(index++, Date.valueOf(LocalDate.now()));
				stmt.setLong(index, contractID);
				
				
				rs = stmt.executeQuery();

				while (rs.next()) {
					DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
					int idx = 1;
					// Read positions follow the select list, so the columns must keep their order:
					// id, number, name, sum, count, end date.
					dto.setID(rs.getLong(idx++));
					dto.setNumber(rs.getLong(idx++));
					dto.setName(rs.getString(idx++));
					int sumCGA = rs.getInt(idx++);
					int countCA = rs.getInt(idx++);
					// With 3 group attributes over 2 products, all matching, sum and count are
					// both 6 and the flag is true. If one differs, 5 ≠ 6 and the flag is false. If
					// the group has no attributes, the count is 0 and the flag is true.
					dto.setLogisticsgGroup(sumCGA == countCA || countCA == 0);
					dto.setEndDateCustomerContract(rs.getDate(idx));  
					list.add(dto);
				}
			}catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				// Callers get null, not an empty list, when the query fails.
				return null;
				}
		
		}finally {DbUtils.close(rs, stmt);}
		
		return list;
	}

	/**
	 * Checks the miscellaneous attribute group. It has the same shape and null-on-failure rule as
	 * the logistics check.
	 */
	public List<DTOCustomerContractCompliancy> getCustomerContractProductMiscellaneousCompliancy(long contractID) throws ServerArchipelException {
		// When this setting is non-zero, the purchase order branches are left out of the DECODE.
		// Those attribute names then score 0.
		int ssSIMPLEINVOICPO = systemSettingsAndModulesMgr.getIntSettingValue("SIMPLEINVOICEPO");
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<DTOCustomerContractCompliancy>();

		try {
			try {

				// The remark is compared with PLPC.REMARK first. A null contract remark therefore
				// scores 1 only when the customer remark is also null.
				String sqlStatement =
		"  select CC.CUSTOMER_LINK_ID, \n" +
		"        (select C.CUSTOMERNUMBER \n" + 
		"           from CUSTOMER C \n" + 
		"          where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n" + 
		"        (select C.NAME \n" + 
		"           from CUSTOMER C \n" + 
		"          where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n" + 
		"        sum(DECODE(CA.INTERNALNAME, \n" + 
		"                   'txtCode', \n" + 
		"                   DECODE(CPM.CUSTOMCODE, null, 1, PLPC.CUSTOMCODE, 1, 0), \n" + 
		"                   'txtDescription', \n" + 
		"                   DECODE(CPM.CUSTOMDESCRIPTION, null, 1, PLPC.CUSTOMDESCRIPTION, 1, 0), \n" + 
		"                   'dfEANNumber', \n" + 
		"                   DECODE(CPM.EANNUMBER, null, 1, PLPC.EANNUMBER, 1, 0), \n" + 
		"                   'txtNANNumber', \n" + 
		"                   DECODE(CPM.NANNUMBER, null, 1, PLPC.NANNUMBER, 1, 0), \n" + 
		"                   'srfSalesPerson', \n" + 
		"                   DECODE(CPM.SALESEMPLOYEE_ID, null, 1, PLPC.SALESEMPLOYEE_ID, 1, 0), \n" + 
		"                   'srfSalesEmployee2', \n" + 
		"                   DECODE(CPM.SALESEMPLOYEE2_ID, null, 1, PLPC.SALESEMPLOYEE2_ID, 1, 0), \n" + 
		"                   'cbCommissionPayable', \n" + 
		"                   DECODE(CPM.COMMISSIONPAYABLE, null, 1, PLPC.COMMISSIONPAYABLE, 1, 0), \n" + 
				(ssSIMPLEINVOICPO == 0 
		? "                 'cmbPurchaseOrderNumber', \n" +
		"                   DECODE(CPM.CONTRACTPURCHASEORDER_ID, null, 1, PLPC.CONTRACTPURCHASEORDER_ID, 1, 0), \n" + 
		"                   'cmbPurchaseOrderLine', \n" + 
		"                   DECODE(CPM.CONTRACTPURCHASEORDERLINE_ID, null, 1, PLPC.CONTRACTPURCHASEORDERLINE_ID, 1, 0), \n"
		: " ") +
		"                   'cmbGainReason', \n" + 
		"                   DECODE(CPM.GAINREASON_ID, null, 1, PLPC.GAINREASON_ID, 1, 0), \n" + 
		"                   'cmbGainCompetitor', \n" + 
		"                   DECODE(CPM.GAINCOMPETITOR_ID, null, 1, PLPC.GAINCOMPETITOR_ID, 1, 0), \n" + 
		"                   'cmbLostReason', \n" + 
		"                   DECODE(CPM.LOSTREASON_ID, null, 1, PLPC.LOSTREASON_ID, 1, 0), \n" + 
		"                   'cmbLostCompetitor', \n" + 
		"                   DECODE(CPM.LOSTCOMPETITOR_ID, null, 1, PLPC.LOSTCOMPETITOR_ID, 1, 0), \n" + 
		"                   'txtRemark', \n" + 
		"                   DECODE(PLPC.REMARK, CPM.REMARK, 1, 0), \n" + 
		"             0)) as SUM_CGA," +
		"        count(CA.CONTRACTATTRIBUTE_ID) as COUNT_CA, CC.ENDDATE " +		
		"   from CONTRACTCUSTOMER CC" +
		"   left join COMPLIANCYGROUPATTRIBUTES CGA on CGA.CONTRACT_ID = CC.CONTRACT_ID" +
		"   left join CONTRACTATTRIBUTE CA on CA.CONTRACTATTRIBUTE_ID = CGA.CONTRACTATTRIBUTE_ID and CA.GROUPNUMBER = ?," + 
		"        CONTRACTPRODUCT CP" + 
		"    left outer join CONTRACTPRODUCTMISCELLANEOUS CPM on CP.CONTRACTPRODUCT_ID = CPM.CONTRACTPRODUCT_ID, \n" + 
		"       PRODUCTLISTPERCUSTOMER PLPC," +
		"        CONTRACTPRODUCTPLPC CPLPC" +
		"   where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID \n" + 
		"    and CP.CONTRACT_ID = CC.CONTRACT_ID \n" + 
		"    and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID \n" + 
		"    and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID \n" + 
		"    and PLPC.DATEINACTIVE >= ? \n" +
		"    and CC.ENDDATE >= ?" +
		"     and CC.CONTRACT_ID = ? \n" + 
		"  group by CC.CUSTOMER_LINK_ID, CC.ENDDATE " +
		" \n";
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				// This value is bound to CA.GROUPNUMBER, selecting which attributes are scored.
				stmt.setInt(index++, 13);
				stmt.setDate(index++, Date.valueOf(LocalDate.now()));  
				stmt.setDate(index++, Date.valueOf(LocalDate.now()));  
				stmt.setLong(index, contractID);
				
				
				rs = stmt.executeQuery();

				while (rs.next()) {
					DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
					int idx = 1;
					dto.setID(rs.getLong(idx++));
					dto.setNumber(rs.getLong(idx++));
					dto.setName(rs.getString(idx++));
					int sumCGA = rs.getInt(idx++);
					int countCA = rs.getInt(idx++);
					dto.setMiscellaneousGroup(sumCGA == countCA || countCA == 0);
					dto.setEndDateCustomerContract(rs.getDate(idx));  
					list.add(dto);
				}
			}catch (Exception e) {
				ExceptionHandlerServer.handle(e);
				return null;
				}
		
		}finally {DbUtils.close(rs, stmt);}
		
		return list;
	}

	/**
	 * Checks budget protection per customer. If the query fails, the rows read so far are
	 * returned, not null.
	 */
	public List<DTOCustomerContractCompliancy> getCustomerContractProductBudgetProtection(long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<DTOCustomerContractCompliancy>();

		// When this setting is positive, the garment loss percentage takes part, making 8 compared
		// fields instead of 7.
		int ssBUDGETPROTECTIONGLPPERC = systemSettingsAndModulesMgr.getIntSettingValue("BUDGETPROTECTIONGLPPERC");
		// A product row scores 1 only when every compared field matches. With the setting at 0 and
		// 6 of 7 fields matching, the inner total is 6, not 7, so the row scores 0.
		int numberOfBudgetProtectionAttributes = ssBUDGETPROTECTIONGLPPERC>0 ? 8 : 7;  
		
		try {
				// The nested select picks, per customer, the general price list with the lowest
				// priority among entries of the bound price type.
				String sqlStatement =  
		" select CC.CUSTOMER_LINK_ID, " +
		" (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, " + 
		" (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, " + 
		"sum(DECODE( " +
		"     DECODE(CPBP.MMPSPECIFICPERCENTAGE, null, 1, PLPCBP.MMPSPECIFICPERCENTAGE, 1, 0) + " +
		"    DECODE(CPBP.MLPSPECIFICPERCENTAGE, null, 1, PLPCBP.MLPSPECIFICPERCENTAGE, 1, 0) + " +
		"    DECODE(CPBP.GARMENTSETUP, null, 1, PLPCBP.GARMENTSETUP, 1, 0) + " +
		"     DECODE(CPBP.GARMENTMAINTENANCE, null, 1, PLPCBP.GARMENTMAINTENANCE, 1, 0)+ " +
		"     DECODE(CPBP.GARMENTLOSS, null, 1, PLPCBP.GARMENTLOSS, 1, 0)+ " +
		(ssBUDGETPROTECTIONGLPPERC>0 ? "DECODE(CPBP.GARMENTLOSSPERCENTAGE, null, 1, PLPCBP.GARMENTLOSSPERCENTAGE, 1, 0) + " : "") +
		"     DECODE(CPBP.GARMENTREPAIR, null, 1, PLPCBP.GARMENTREPAIR, 1, 0)+ " +
		"     DECODE(CPBP.GARMENTEMBLEM, null, 1, PLPCBP.GARMENTEMBLEM, 1, 0), " +
		numberOfBudgetProtectionAttributes+", 1, 0)), " +
		"     count(1), " +
		"\t\t\t(select X.GENERALPRICELIST_ID " +
		"          from (select ROW_NUMBER() OVER(partition by PLC.PRICETYPE order by PLC.PRIORITY) as ROWNR, " +
		"                       PLC.GENERALPRICELIST_ID " +
		"                  from PRICELISTPERCUSTOMER PLC " +
		"                 where PLC.PRICETYPE = ? " +
		"                   and PLC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) X " +
		"         where X.ROWNR = 1), " +
		"     count(CBPP.PRICE) " +
		" from CONTRACTCUSTOMER            CC, " +
		"      CONTRACTPRODUCTPLPC         CPLPC, " +
		"      CONTRACTPRODUCTBGPROTECTION CPBP, " +
		"\t\t\t CONTRACTPRODUCT CP, " +
		"      PRODUCTLISTPERCUSTOMER      PLPC " +
		"      left outer join CUSTOMERBGPROTECTIONPRICE CBPP on CBPP.CUSTOMER_ID = PLPC.CUSTOMER_ID and CBPP.PRODUCT_ID = PLPC.PRODUCT_ID and CBPP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID " + 
		" \t\t left outer join PLPCBUDGETPROTECTION PLPCBP on PLPCBP.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID " +
		" where CPLPC.CONTRACTPRODUCT_ID = CPBP.CONTRACTPRODUCT_ID " +
		"     and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID " +  
		"  \t\tand CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID " +
		"\t\t\tand CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID " +
		"\t\t\tand CP.CONTRACT_ID = CC.CONTRACT_ID " +
		"  \t\tand PLPC.DATEINACTIVE >= ? " + 
		" \t\tand CC.ENDDATE >= ? " +
		"  \t\tand CC.CONTRACT_ID = ? " +
		" group by CC.CUSTOMER_LINK_ID";
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
				// This value is bound to PLC.PRICETYPE in the price list subquery.
				stmt.setInt(index++, 9);
				stmt.setDate(index++, Date.valueOf(LocalDate.now()));  
				stmt.setDate(index++, Date.valueOf(LocalDate.now()));  
				// The bind order must follow the placeholders: price type, the two dates, then the
				// contract id.
				stmt.setLong(index, contractID);
				
				rs = stmt.executeQuery();

				while(rs.next()){
					int i = 1;
					DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
					dto.setID(rs.getLong(i++));
					dto.setNumber(rs.getLong(i++));
					dto.setName(rs.getString(i++));
					int sumCompliancy = rs.getInt(i++);
					int countCompliancy = rs.getInt(i++);
					long generalPriceListID = rs.getLong(i++);
					// This counts customer budget protection prices that are present.
					long customerBGPrices = rs.getInt(i);
					// The group is compliant only when every product row matched. In addition, the
					// customer must have a general price list, or have no customer-specific budget
					// protection prices.
					dto.setBudgetProtectionGroup(sumCompliancy == countCompliancy && (generalPriceListID > 0 || customerBGPrices == 0));
					
					list.add(dto);
				}
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}
	
	
	/**
	 * Checks image care per customer. Only products with an image care row are joined. Returns
	 * null if the query fails.
	 */
	public List<DTOCustomerContractCompliancy> getCustomerContractProductImageCare(long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DTOCustomerContractCompliancy> list = new ArrayList<DTOCustomerContractCompliancy>();

		try {
				String sqlStatement =
		" select CC.CUSTOMER_LINK_ID, " +
		" (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, " + 
		" (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, " + 
		" sum(DECODE(CPIC.IMAGECARE, null, 1, PLPC.IMAGECARE, 1, 0)), " +
		" count(1) " +
		" from CONTRACTCUSTOMER          CC, " + 
		"      CONTRACTPRODUCTPLPC       CPLPC, " +
		"      CONTRACTPRODUCT\t\t       CP, "  +
		"      CONTRACTPRODUCTIMAGECARE CPIC, " + 
		"      PRODUCTLISTPERCUSTOMER    PLPC " +
		" where CPLPC.CONTRACTPRODUCT_ID = CPIC.CONTRACTPRODUCT_ID " + 
		" and CP.CONTRACTPRODUCT_ID = CPIC.CONTRACTPRODUCT_ID " +
		" and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID " + 
		" and CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID " + 
		" and PLPC.DATEINACTIVE >= ? " +
		" and CC.ENDDATE >= ? " +
		" and CC.CONTRACT_ID = ? " +
		" and CP.CONTRACT_ID = CC.CONTRACT_ID " +  
		" group by CC.CUSTOMER_LINK_ID";

				
				stmt = con.prepareStatement(sqlStatement);
				int index = 1;
	            // There is no group number placeholder here. Binding starts with the two date
	            // limits.
	            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
	            stmt.setDate(index++, Date.valueOf(LocalDate.now()));
				stmt.setLong(index, contractID);
				
				rs = stmt.executeQuery();

				while(rs.next()){
					int i = 1;
					DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
					dto.setID(rs.getLong(i++));
					dto.setNumber(rs.getLong(i++));
					dto.setName(rs.getString(i++));
					int sumCompliancy = rs.getInt(i++);
					int countCompliancy = rs.getInt(i);
					// A null contract image care value counts as matching. With 4 products and 4
					// matches, the group is compliant.
					dto.setImageCareProtectionGroup(sumCompliancy == countCompliancy);
					
					list.add(dto);
				}
		} catch (SQLException se) {
			ExceptionHandlerServer.handle(se);
			return null;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}
	

	
}
