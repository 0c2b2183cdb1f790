package obvatia.dal.contract;
import obvatia.bl.billing.CustomerBillingComment;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.customer.CustomerBudgetProtection;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.mobile.MAATemplateHeader;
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
	 * Reads one row positionally, so the column order of the select that feeds it must match these
	 * reads exactly; adding or moving a column means shifting every read after it. The DTO is
	 * always added to customerCompliancyList, and also to each charge list whose flag column is
	 * "Y".
	 */
	private static void readFromRSforCompliancy(ResultSet rs, ArrayList<DTOCustomerContractCompliancy> customerCompliancyList, List<DTOCustomerContractCompliancy> custWithPrepCharge, List<DTOCustomerContractCompliancy> custWithCashDelayCharge, List<DTOCustomerContractCompliancy> custWithExchangeCharge) throws SQLException {
		int index = 1;
		DTOCustomerContractCompliancy dtoCustomerCompliancy;
		long id;
		PaymentTerms pt;
		InvoiceFrequency sfr;
		CustomerBillingComment cbci;
		CustomerBillingComment cbcs;
		dtoCustomerCompliancy = new DTOCustomerContractCompliancy();
		
		dtoCustomerCompliancy.setID(rs.getLong(index++));
		dtoCustomerCompliancy.setEndDateCustomerContract(rs.getDate(index++));
		dtoCustomerCompliancy.setStartDateCustomerContract(rs.getDate(index++));
		dtoCustomerCompliancy.setNumber(rs.getLong(index++));
		dtoCustomerCompliancy.setName(rs.getString(index++));
		dtoCustomerCompliancy.setSendStatementByEmail("Y".equals(rs.getString(index++)));
		// Each optional reference follows the same pattern: read the id, test wasNull, and on null
		// still advance past the dependent column so later positions stay fixed.
		id= rs.getLong(index++); if(!rs.wasNull()) {pt = new PaymentTerms(id); pt.setCode(rs.getString(index++)); dtoCustomerCompliancy.setPaymentTerms(pt);} else {dtoCustomerCompliancy.setPaymentTerms(null); index++;}
		dtoCustomerCompliancy.setPutFinanceChargeOn(rs.getInt(index++));
		// getInt returns 0 for SQL null, so wasNull is checked to keep "not set" distinct from 0.
		int val=rs.getInt(index++); if(rs.wasNull()) dtoCustomerCompliancy.setSendStatement(null); else dtoCustomerCompliancy.setSendStatement(val);
		id= rs.getLong(index++); if(!rs.wasNull()) {sfr = new InvoiceFrequency(id); sfr.setInvoiceFrequencyNumber(rs.getInt(index++)); dtoCustomerCompliancy.setStatementFrequency(sfr);} else {dtoCustomerCompliancy.setStatementFrequency(null); index++;}
		dtoCustomerCompliancy.setAttachInvoiceCopies("Y".equals(rs.getString(index++)));
		dtoCustomerCompliancy.setStatementPerCustomer("Y".equals(rs.getString(index++)));
		dtoCustomerCompliancy.setFinancialChargeDays(rs.getInt(index++));
		// When the invoice frequency is null, both its number and description columns must be
		// skipped, hence two increments; missing one shifts every later read by a column.
		id= rs.getLong(index++); if(!rs.wasNull()) {InvoiceFrequency ifr = new InvoiceFrequency(id); ifr.setInvoiceFrequencyNumber(rs.getInt(index++)); ifr.setDescription(rs.getString(index++)); dtoCustomerCompliancy.setInvoiceFrequency(ifr);} else  {dtoCustomerCompliancy.setInvoiceFrequency(null);index++;index++;}
		dtoCustomerCompliancy.setMinimumInvoiceAmount(rs.getDouble(index++));
		// comment types: 1 = on invoice, 2 = on statement
		cbci = new CustomerBillingComment(dtoCustomerCompliancy.getID()); cbci.setStartDate(rs.getDate(index++)); cbci.setEndDate(rs.getDate(index++)); cbci.setDescription(rs.getString(index++)); cbci.setType(1); dtoCustomerCompliancy.setCommentOnInvoice(cbci);
		cbcs = new CustomerBillingComment(dtoCustomerCompliancy.getID()); cbcs.setStartDate(rs.getDate(index++)); cbcs.setEndDate(rs.getDate(index++)); cbcs.setDescription(rs.getString(index++)); cbcs.setType(2); dtoCustomerCompliancy.setCommentOnStatement(cbcs);
		dtoCustomerCompliancy.setSystemUserID(rs.getLong(index++));
		dtoCustomerCompliancy.setTimestamp(rs.getTimestamp(index++));
		// These ids are read only to test for null; the presence of the linked row is what is
		// kept, not the id value.
		id = rs.getLong(index++);
		dtoCustomerCompliancy.setCustomerBillingInfo(!rs.wasNull());
		id = rs.getLong(index++);
		dtoCustomerCompliancy.setInvoiceCustomerBillingComment(!rs.wasNull());
		id = rs.getLong(index++);
		dtoCustomerCompliancy.setStatementCustomerBillingComment(!rs.wasNull());
		dtoCustomerCompliancy.setAllowAutomaticSales("Y".equals(rs.getString(index++)));
		id = rs.getLong(index++);
		if(!rs.wasNull()) {LabelLayout nameLbl = new LabelLayout(id);dtoCustomerCompliancy.setNameLabelLayout(nameLbl);}
		else dtoCustomerCompliancy.setNameLabelLayout(null);
		dtoCustomerCompliancy.setSplitInvoicesPerActivity("Y".equals(rs.getString(index++)));
		dtoCustomerCompliancy.setChargeLossForPoolItems(rs.getInt(index++)==1);
		dtoCustomerCompliancy.setChargeLossForUniquePoolDays(rs.getInt(index++));
		dtoCustomerCompliancy.setCustomerRelated(rs.getInt(index++));
		dtoCustomerCompliancy.setSoilCount("Y".equals(rs.getString(index++)));
		dtoCustomerCompliancy.setInternetOrdering("Y".equals(rs.getString(index++)));
		// Template id is read as an int, unlike the other ids, which are longs.
		int maathID=rs.getInt(index++); if(!rs.wasNull()) {MAATemplateHeader maath = new MAATemplateHeader(maathID); maath.setCode(rs.getString(index++)); dtoCustomerCompliancy.setRAAccessTemplate(maath); } else {dtoCustomerCompliancy.setRAAccessTemplate(null);  index++;}
		dtoCustomerCompliancy.setCustomGarmentCharge("Y".equals(rs.getString(index++)));
		dtoCustomerCompliancy.setChargeRepairs(rs.getInt(index++));
		dtoCustomerCompliancy.setChargeRepairsCOG(rs.getInt(index++));
		dtoCustomerCompliancy.setVariableServices(rs.getInt(index++));
		dtoCustomerCompliancy.setChargeResidualValue("Y".equals(rs.getString(index++)));
		dtoCustomerCompliancy.setChargeLossCharge("Y".equals(rs.getString(index++)));
		dtoCustomerCompliancy.setUseProdSizeSurchargePricing("Y".equals(rs.getString(index++)));
		double materialMaintenacePercentage = rs.getDouble(index++);
		double materialLossPercentage = rs.getDouble(index++);
		double mbyoPPercentage = rs.getDouble(index++);
		double garmentLossPercentage = rs.getDouble(index++);
		// Only the last of the four percentage reads is tested for null; when the budget
		// protection block is present, the other three are taken even if they are SQL null, which
		// reads as 0.0. When absent, the five garment flag columns are skipped so the cursor stays
		// aligned.
		if(!rs.wasNull()) {CustomerBudgetProtection customerBudgetProtection = new CustomerBudgetProtection(); customerBudgetProtection.setMaterialMaintenancePercentage(materialMaintenacePercentage);customerBudgetProtection.setMaterialLossPercentage(materialLossPercentage); customerBudgetProtection.setGarmentSetup("Y".equals(rs.getString(index++))); customerBudgetProtection.setGarmentMaintenance("Y".equals(rs.getString(index++))); customerBudgetProtection.setGarmentLoss("Y".equals(rs.getString(index++))); customerBudgetProtection.setGarmentRepair("Y".equals(rs.getString(index++))); customerBudgetProtection.setGarmentEmblem("Y".equals(rs.getString(index++))); customerBudgetProtection.setMBYOPercentage(mbyoPPercentage);customerBudgetProtection.setGarmentLossPercentage(garmentLossPercentage); dtoCustomerCompliancy.setCustomerBudgetProtection(customerBudgetProtection); }
		else index+=5;
		dtoCustomerCompliancy.setAutoSoilPercentage(rs.getDouble(index++));
		dtoCustomerCompliancy.setPoRequired(rs.getInt(index++));
		dtoCustomerCompliancy.setGarmentRentSpecification(rs.getInt(index++));
		dtoCustomerCompliancy.setSpecialSizeCharge("Y".equals(rs.getString(index++)));
		dtoCustomerCompliancy.setMerchandiseBuyoutCharge("Y".equals(rs.getString(index++)));
		dtoCustomerCompliancy.setPaymentType(rs.getInt(index++));
		dtoCustomerCompliancy.setCreditCardPayment(rs.getInt(index++));
		long creditCardChargeScheduleID = rs.getLong(index++);
		// A null schedule id becomes a null reference rather than 0.
		dtoCustomerCompliancy.setCreditCardChargeSchedule(!rs.wasNull() ? creditCardChargeScheduleID : null);
		// These three flags are not stored on the DTO; they only decide membership in the separate
		// charge lists, so the same DTO can appear in several lists.
		if("Y".equals(rs.getString(index++)))
			custWithPrepCharge.add(dtoCustomerCompliancy);
		
		if("Y".equals(rs.getString(index++)))
			custWithCashDelayCharge.add(dtoCustomerCompliancy);
		
		if("Y".equals(rs.getString(index++)))
			custWithExchangeCharge.add(dtoCustomerCompliancy);		
		dtoCustomerCompliancy.setNoEmblemCharge1stInvoice("Y".equals(rs.getString(index++)));
		dtoCustomerCompliancy.setNoPrepCharge1stInvoice("Y".equals(rs.getString(index++)));
		dtoCustomerCompliancy.setNonGarmentChargeResidualValue("Y".equals(rs.getString(index++)));
		dtoCustomerCompliancy.setNonGarmentChargeLossCharge("Y".equals(rs.getString(index++)));
		// Last column, so the index is not incremented; any column added after this one needs the
		// post-increment restored here.
		dtoCustomerCompliancy.setChargeRentForLoss("Y".equals(rs.getString(index)));
		customerCompliancyList.add(dtoCustomerCompliancy);
	}
	
	/**
	 * Returns one entry per customer linked to the contract whose end date has not passed, with no
	 * product billing filled in; the billing group flag says whether every compliancy attribute of
	 * the group matches the customer's product list. Returns null, not an empty list, when the
	 * query fails, since the handler is called and control falls through.
	 */
	public List<DTOCustomerContractCompliancy> getCustomerContractProductBillingCompliancy(final long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		List<DTOCustomerContractCompliancy> list = new ArrayList<>();
		try {
			// Each DECODE yields 1 when the contract product value matches the customer value or,
			// except for billing method, when the contract value is null, and 0 otherwise.
			// Attributes outside the group fall to the final 0, so SUM_CGA counts matching rows
			// and COUNT_CA counts group rows.
			sqlStatement = "  select CC.CUSTOMER_LINK_ID,\n" + 
					" (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNUMBER, \n" + 
					" (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = CC.CUSTOMER_LINK_ID) CUSTOMERNAME, \n" + 
					"       sum(DECODE(CA.INTERNALNAME,\n" + 
					"                  'cmbBillingMethod',\n" + 
					"                  DECODE(PLPC.BILLINGMETHOD, CPB.BILLINGMETHOD, 1, 0),\n" + 
					"                  'rbChangesPerWeek',\n" + 
					"                  DECODE(CPB.CHANGESPERWEEK, null, 1, PLPC.CHANGESPERWEEK, 1, 0),\n" + 
					"                  'cbChargeOveruse1',\n" + 
					"                  DECODE(CPB.CHARGEOVERUSE, null, 1, PLPC.CHARGEOVERUSE, 1, 0),\n" + 
					"                  'cbDelFreqRelatedPricing',\n" + 
					"                  DECODE(CPB.RENTPRICEPERFREQUENCY, null, 1, PLPC.RENTPRICEPERFREQUENCY, 1, 0),\n" + 
					"                  'cbChargeWashesOnlyCOG',\n" + 
					"                  DECODE(CPB.CHARGEWASHESONLYFORCOG, null, 1, PLPC.CHARGEWASHESONLYFORCOG, 1, 0),\n" + 
					"                  'btnGroupInvBillingType',\n" + 
					"                  DECODE(CPB.INVENTORYBILLINGTYPE, null, 1, PLPC.INVENTORYBILLINGTYPE, 1, 0),\n" + 
					"                  'rbMinTurnArround',\n" + 
					"                  DECODE(CPB.MINIMUMTURNAROUND, null, 1, PLPC.MINIMUMTURNAROUND, 1, 0),\n" + 
					"                  'cmbCalcRentEvery',\n" + 
					"                  DECODE(CPB.MINIMUMFREQUENCY, null, 1, PLPC.MINIMUMFREQUENCY, 1, 0),\n" + 
					"                  'cbChargeLossForPool',\n" + 
					"                  DECODE(CPB.CHARGELOSSFORPOOL_YN, null, 1, PLPC.CHARGELOSSFORPOOL, 1, 0),\n" + 
					"                  'spAfterDays',\n" + 
					"                  DECODE(CPB.CHARGELOSSUNIQUEPOOLDAYS, null, 1, PLPC.CHARGELOSSUNIQUEPOOLDAYS,1, 0),\n" + 
					"                  'rbPriceUsage',\n" + 
					"                  DECODE(CPB.PRICEUSAGE, null, 1, PLPC.PRICEUSAGE, 1, 0),\n" + 
					"                  'spAfterWeeks',\n" + 
					"                  DECODE(CPB.CHARGERENTNORETURNPOOLAFTERWKS, null, 1, PLPC.CHARGERENTNORETURNPOOLAFTERWKS, 1, 0),\n" + 
					"                  'cmbChargeRentNotReturned',\n" + 
					"                  DECODE(CPB.CHARGERENTNOTRETURNED, null, 1, PLPC.CHARGERENTNOTRETURNED, 1, 0),\n" + 
					"                  'spAfterDeprecCharge',\n" + 
					"                  DECODE(CPB.PERCENTAGEAFTERDEPRECIATION, null, 1, PLPC.PERCENTAGEAFTERDEPRECIATION, 1, 0),\n" + 
					"                  'cbInvoiceFrequencyRelatedRentPrice',\n" + 
					"                  DECODE(CPB.INVOICEFREQRELATEDRENTPRICE, null, 1, PLPC.INVOICEFREQRELATEDRENTPRICE, 1, 0),\n" + 
					"                  'cbInvWashBasedOnSoil',\n" + 
					"                  DECODE(CPB.INVWASHBASEDONSOILCOUNT, null, 1, PLPC.INVWASHBASEDONSOIL, 1, 0),\n" + 
					"                  'cmbChargeWashesFor4',\n" + 
					"                  DECODE(CPB.CHARGEWASHESPACK, null, 1, PLPC.CHARGEWASHESPACK, 1, 0),\n" + 
					"                  'cbReturnStockAllowed5',\n" + 
					"                  DECODE(CPB.RETURNSTOCKALLOWED, null, 1, PLPC.RETURNSTOCKALLOWED, 1, 0),\n" + 
					"                  'cmbSeasonType',\n" + 
					"                  DECODE(CPBA.SEASONTYPE_ID, null, 1, PLPC.SEASONTYPE_ID, 1, 0),\n" + 
					"                  'cmbSeasonalRent',\n" + 
					"                  DECODE(CPBA.SEASONALRENT, null, 1, PLPC.SEASONALRENT, 1, 0),\n" + 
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
					"                  DECODE(CPBA.SRCCHARGERENT, null, 1, PLPC.SRCCHARGERENT,1, 0),\n" + 
					"                  'cbShowFOCInv',\n" + 
					"                  DECODE(CPBA.SHOWFOCRENTONINVOICE, null, 1, PLPC.SHOWFOCRENTONINVOICE, 1, 0),\n" + 
					"                  'cbResetRvUponReissue',\n" + 
					"                  DECODE(CPBA.RESETRVUPONREISSUE, null, 1, PLPC.RESETRVUPONREISSUE, 1, 0),\n" + 
					"                  'cbDeliverReplaceQty',\n" + 
					"                  DECODE(CPBA.DELIVERREPLACEMENTQTY, null, 1, PLPC.DELIVERREPLACEMENTQTY, 1, 0),\n" + 
					"                 'cmbResidualValueScheme',\n" + 
					"                  DECODE(CPBA.RESIDUALVALUESCHEME_ID, null, 1, PLPC.RESIDUALVALUESCHEME_ID, 1, 0),             0)) as SUM_CGA,        count(CA.CONTRACTATTRIBUTE_ID) as COUNT_CA, CC.ENDDATE    from CONTRACTCUSTOMER CC   left join COMPLIANCYGROUPATTRIBUTES CGA on CGA.CONTRACT_ID = CC.CONTRACT_ID   left join CONTRACTATTRIBUTE CA on CA.CONTRACTATTRIBUTE_ID = CGA.CONTRACTATTRIBUTE_ID and CA.GROUPNUMBER = ?,        CONTRACTPRODUCT           CP left outer join CONTRACTPRODUCTBILLING CPB on CP.CONTRACTPRODUCT_ID = CPB.CONTRACTPRODUCT_ID \n" + 
					"  left outer join CONTRACTPRODUCTADDBILLING CPBA on CP.CONTRACTPRODUCT_ID = CPBA.CONTRACTPRODUCT_ID, \n" + 
					"       PRODUCTLISTPERCUSTOMER    PLPC,\n" + 
					"       CONTRACTPRODUCTPLPC       CPLPC\n" + 
					" where CC.CUSTOMER_LINK_ID = PLPC.CUSTOMER_ID\n" + 
					"   and CP.CONTRACT_ID = CC.CONTRACT_ID\n" + 
					"   and CPLPC.PRODUCTLISTPERCUSTOMER_ID = PLPC.PRODUCTLISTPERCUSTOMER_ID\n" + 
					"   and CPLPC.CONTRACTPRODUCT_ID = CP.CONTRACTPRODUCT_ID\n" + 
					"   and PLPC.DATEINACTIVE >= ?\n" + 
					"   and CC.ENDDATE >= ?    and CC.CONTRACT_ID = ?\n" + 
					" group by CC.CUSTOMER_LINK_ID, CC.ENDDATE \n";
			// Parameter order follows the placeholders: group number, product list inactive date,
			// contract customer end date, contract id.
			stmt= con.prepareStatement(sqlStatement);
			int index = 1;
			// contract attribute group number
			stmt.setInt(index++, 10);
			// Both date bounds use today, so items inactive from today and contracts ending today
			// still count.
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setLong(index, contractID);
			rs = stmt.executeQuery();
			while(rs.next()) {
				DTOCustomerContractCompliancy dto = new DTOCustomerContractCompliancy();
				int idx = 1;
				dto.setID(rs.getLong(idx++));
				dto.setNumber(rs.getLong(idx++));
				dto.setName(rs.getString(idx++));
				int sumCGA =rs.getInt(idx++);
				int countCA = rs.getInt(idx++);
				// Compliant when every group attribute row matched, or when the contract has no
				// attributes in the group. For example 3 matches out of 4 rows gives false, and 0
				// of 0 gives true.
				dto.setBillingGroup(sumCGA == countCA || countCA == 0);
				dto.setEndDateCustomerContract(rs.getDate(idx));
				list.add(dto);
			}
			return list;
		}
		catch(Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			// Closes result set and statement but not the connection, which belongs to the current
			// transaction.
			DbUtils.close(rs, stmt);
		}
		return null;
	}
}
