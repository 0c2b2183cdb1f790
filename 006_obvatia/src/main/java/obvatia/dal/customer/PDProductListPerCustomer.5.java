package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.server.SystemSettingsAndModulesMgr;

import org.springframework.stereotype.Repository;

/**
 * Builds the SQL text used to load product list entries per customer, adding
 * optional column and sub-select sections depending on enabled modules and settings.
 */
@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> 
{
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Optional sections are appended in a fixed order, and sections containing "?" placeholders
	 * determine the bind parameter order. The text ends after the last column, so the caller must
	 * append the FROM clause, which has to define every alias used here (GR, LR, GC, LC,
	 * EMPLOYEE2, the budget definition tables, and so on).
	 */
	private String getSqlColumnsForPLPCCollection(boolean loadRentalQuantity, boolean loadFixedQuantity, boolean checkFixedQuantityForDate, boolean testInvoicePeriodClosed)
	{
		String sqlStatement = " select " +
				"PRODUCTLISTPERCUSTOMER_ID, PRODUCTLISTPERCUSTOMER.DATEACTIVE, PRODUCTLISTPERCUSTOMER.DATEINACTIVE, " +
				"PRODUCTLISTPERCUSTOMER.CODEUNIQUELY, PRODUCTLISTPERCUSTOMER.SOILWEIGHT, " +
				"PRODUCTLISTPERCUSTOMER.ONSITEINVENTORYCOUNT, " +
				"PRODUCTLISTPERCUSTOMER.RENTPRICEPERFREQUENCY, " +
				"PRODUCTLISTPERCUSTOMER.CHANGESPERWEEK, " +
				"PRODUCTLISTPERCUSTOMER.PERCENTAGEAFTERDEPRECIATION, " +
				"PRODUCTLISTPERCUSTOMER.BILLINGMETHOD, PRODUCTLISTPERCUSTOMER.SOILCOUNTMETHOD, " +
				"PRODUCTLISTPERCUSTOMER.SRCMETHOD, PRODUCTLISTPERCUSTOMER.CLEANCOUNT, " +
				"PRODUCTLISTPERCUSTOMER.SRCPERCENTAGESOILCOUNT, " +
				"PRODUCTLISTPERCUSTOMER.SRCPERCENTAGEINVENTORY, " +
				"PRODUCTLISTPERCUSTOMER.SRCQUANTITY, " +
				"PRODUCTLISTPERCUSTOMER.SRCFREQUENCY, " +
				"PRODUCTLISTPERCUSTOMER.CHARGEOVERUSE, " +
				"PRODUCTLISTPERCUSTOMER.CHARGESTOCKROOMINVENTORY, PRODUCTLISTPERCUSTOMER.MINIMUMTURNAROUND, " +
				"PRODUCTLISTPERCUSTOMER.MINIMUMQUANTITY, " +
				"PRODUCTLISTPERCUSTOMER.QTYFREEOFCHARGE, " +
				"PRODUCTLISTPERCUSTOMER.CUSTOMCODE, " +
				"PRODUCTLISTPERCUSTOMER.CUSTOMDESCRIPTION, " +
				"PRODUCTLISTPERCUSTOMER.CUSTOMBUNDLESIZE, " +
				"PRODUCTLISTPERCUSTOMER.DELAYEDEVENEXCHANGE, " +
				"PRODUCTLISTPERCUSTOMER.SYSTEMUSER_ID,  PRODUCTLISTPERCUSTOMER.TIMESTAMP, " +
				"PRODUCTLISTPERCUSTOMER.PRODUCT_ID, PRODUCT.CODE PRODCODE, " +
				getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.PRODUCT_ID", "PRODUCT") +
				" PRODDESC, " +
				"PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID, FINISHINGMETHOD.CODE FMCODE, " +
				getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID", "FINISHINGMETHOD") +
				" FMDESC, FINISHINGMETHOD.COLOR, PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID, SIZEDEFINITION.CODE SDCODE, " +
				getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID", "SIZEDEFINITION") +
				" SDDESC, " +
				"PRODUCTLISTPERCUSTOMER.GAINREASON_ID, GR.CODE GRCODE, "  +
				getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.GAINREASON_ID", "GAINLOSTREASON") +
				" GRDESC, " +
				"PRODUCTLISTPERCUSTOMER.LOSTREASON_ID, LR.CODE LRCODE, " +
				getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.LOSTREASON_ID", "GAINLOSTREASON") +
				" LRDESC, " + 
				"PRODUCTLISTPERCUSTOMER.GAINCOMPETITOR_ID, GC.CODE GCCODE, GC.NAME GCNAME, " +
				"PRODUCTLISTPERCUSTOMER.LOSTCOMPETITOR_ID, LC.CODE LCCODE, LC.NAME LCNAME, " +
				"PRODUCTLISTPERCUSTOMER.RESIDUALVALUESCHEME_ID, RESIDUALVALUESCHEME.CODE RVCODE, " +
				getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.RESIDUALVALUESCHEME_ID", "RESIDUALVALUESCHEME") +
				" RVDESC, " +
				"PRODUCT.TYPEOFMERCHANDISE, PRODUCT.PACK, PRODUCT.MODEL, " +
				"PRODUCTLISTPERCUSTOMER.INVENTORYBILLINGTYPE, " +
				"PRODUCTLISTPERCUSTOMER.EMBLEMTEMPLATE_ID, EMBLEMTEMPLATE.CODE ETCODE, EMBLEMTEMPLATE.DESCRIPTION ETDESC, " +
				"PRODUCTLISTPERCUSTOMER.AUTOMATICSALES, " +
				"PRODUCTLISTPERCUSTOMER.CUSTOMERRELATED, " +
				"PRODUCTLISTPERCUSTOMER.AUTOREPLAFTERLIFETIME, " +
				"PRODUCTLISTPERCUSTOMER.WASHINGPROCESS_ID, WASHINGPROCESS.CODE WPCODE, " +
				getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.WASHINGPROCESS_ID", "WASHINGPROCESS") +
				" WPDESC, " +
				"PRODUCTLISTPERCUSTOMER.SEASONTYPE_ID, SEASONTYPE.CODE SZTCODE, " +
				getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.SEASONTYPE_ID", "SEASONTYPE") +
				" SZTDESC, " +
				"PRODUCTLISTPERCUSTOMER.SPECIFICPUTUPTYPE, CUSTOMER.CUSTOMER_ID, CUSTOMER.CUSTOMERNUMBER, CUSTOMER.NAME CUSTNAME, " +
				"CURRENCY.CURRENCY_ID, CURRENCY.CODE CCODE, CURRENCY.DECIMALS, PRODUCTLISTPERCUSTOMER.STRAIGHTEVENEXCHANGE, " +
				"PRODUCTLISTPERCUSTOMER.EANNUMBER, PRODUCTLISTPERCUSTOMER.FINISHINGCODE_ID, FINISHINGCODE.FINISHINGCODE, " +
				"COLOR.COLOR_ID, COLOR.CODE  COLORCODE, " + 
				getCFsDescriptionSubSelect("COLOR.COLOR_ID", "COLOR") +
				" COLORDESC, " +
				"PRODUCTLISTPERCUSTOMER.SALESEMPLOYEE_ID, EMPLOYEE.EMPLOYEENUMBER, EMPLOYEE.NAME EMPLNAME, " +
				"CHARGEWASHESONLYFORCOG, RETURNSTOCKALLOWED, PRODUCTLISTPERCUSTOMER.MAXWASHES, " +
				"PRODUCTLISTPERCUSTOMER.NUMBERWASHESSPECIALTREATMENT, ";

		// The deposit stock columns appear only with the DEPOSITSTOCK module, so any reader of the
		// result must apply the same module check before it reads them.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.DEPOSITSTOCK)) {
			sqlStatement += 
				"PRODUCTLISTPERCUSTOMER.DEPOSITSTOCKALLOWED, PRODUCTLISTPERCUSTOMER.DEPOSITSTOCKLOCATION, " +
			    "PRODUCTLISTPERCUSTOMER.DEPOSITSTOCKCHARGEPERCENTAGE, " +
			    "CUSTOMER.DEPOSITSTOCKALLOWED  CDEPALLOWED, ";
		}

		// This fixed block must end with a trailing comma, because the RENTONSTOCK columns may or
		// may not follow and the next fixed block starts without one.
		sqlStatement +=

			"PRODUCTLISTPERCUSTOMER.ALLOWTOREPLACE, " +
			"PRODUCTLISTPERCUSTOMER.REMARK, " +
			"PRODUCTLISTPERCUSTOMER.WEARERGARMENTSBUDGETVALUE, PRODUCTLISTPERCUSTOMER.LOCATION PLPCLOCATION, " +
			"PRODUCTLISTPERCUSTOMER.CHARGERESVALUENEWONLY, PRODUCTLISTPERCUSTOMER.UNIQUELOCATION, " +
			"PRODUCTLISTPERCUSTOMER.AUTOREPLACEMENTDIFFERENCE, " +
			"PRODUCTLISTPERCUSTOMER.PRICEUSAGE, PRODUCTLISTPERCUSTOMER.SRCCHARGERENT, " +
			"PRODUCTLISTPERCUSTOMER.SPECIFICFILLPERCENTAGE, IMAGECARE, " +
			"PRODUCTLISTPERCUSTOMER.NANNUMBER, PRODUCTLISTPERCUSTOMER.SPECIFICWEIGHINGCATEGORY_ID, " +
			"PRODUCTLISTPERCUSTOMER.COSTPRICEINCLWASHSALESPRICE," +
			"PRODUCTLISTPERCUSTOMER.COSTPRICEINCLRENTPRICE, " +
			"PRODUCTLISTPERCUSTOMER.COSTPRICEINCLWEIGHTPRICE, " +
			"PRODUCTLISTPERCUSTOMER.COSTPRICEINCLCOSTREPORTPRICE," +
			"PRODUCTLISTPERCUSTOMER.INTERNALCALCPERCENTAGELOG, " +
			"PRODUCTLISTPERCUSTOMER.INTERNALCALCPERCENTAGECOG, " +
			"PRODUCTLISTPERCUSTOMER.DEEDELIVERYFREQUENCY, " +
			"PRODUCTLISTPERCUSTOMER.CHARGEEXCESS, " +
			"PRODUCTLISTPERCUSTOMER.CHARGERENTNORETURNPOOLAFTERWKS, " +
			"PRODUCTLISTPERCUSTOMER.ALLOWMODIFICATIONSFORSALES, " +
			"PRODUCTLISTPERCUSTOMER.ALLOWMODIFICATIONSFORRENT, ";

		if (systemSettingsAndModulesMgr.hasModule(ABSModules.RENTONSTOCK)) {
			sqlStatement += 
				"PRODUCTLISTPERCUSTOMER.CHARGERENTONSTOCK, PRODUCTLISTPERCUSTOMER.RENTONSTOCKSTOCKCHARGEPERCENTAGE, ";
		}
			
		// This is the only block that leaves no trailing comma, because every appended section
		// that follows supplies its own leading comma.
		sqlStatement += 
			"PRODUCTLISTPERCUSTOMER.BM1RENTCPWMAX, "   +
			"PRODUCTLISTPERCUSTOMER.SUPPRESSONPACKINGREPORTS ";
	
		// The fixed and rental quantity sections go before on-site inventory because the
		// placeholders inside them fix where each parameter value must be bound.
		sqlStatement += getSQLLoadFixedQtyForPLPCCollection(loadFixedQuantity, checkFixedQuantityForDate);

		sqlStatement += getSQLLoadRentalQtyForPLPCCollection(loadRentalQuantity);

		sqlStatement += getSQLRecordOnSiteInventoryForPLPCCollection();

		sqlStatement += getSQLTestInvoicePeriodClosedForPLPCCollection(testInvoicePeriodClosed);

		sqlStatement += 
			",PRODUCTLISTPERCUSTOMER.INVOICEFREQRELATEDRENTPRICE, " +
			"PRODUCT.ACTIVE PACTIVE, FINISHINGMETHOD.ACTIVE FMACTIVE , " +
			"PRODUCTLISTPERCUSTOMER.SALESEMPLOYEE2_ID, EMPLOYEE2.EMPLOYEENUMBER  E2NO, " +
			"EMPLOYEE2.NAME EMPL2NAME, " +
			"PRODUCTLISTPERCUSTOMER.ALLOWRETURNTOSTOCK ";

		sqlStatement += getSQLMinMaxQtyToDeliverForPLPCCollection();

		sqlStatement += getSQLContratcPOForPLPCCollection();

		sqlStatement += getSQLTextileControllingOrBudgetBIForPLPCCollection();

		// Columns that depend on a module are appended only when the module is present, so the
		// result set shape changes with the installation's module set.
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.SELFPAYINGCLIENTS)) {
			sqlStatement += ", PRODUCTLISTPERCUSTOMER.SELFPAYMENT ";
		}
		
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.COMMISSION)) {
			sqlStatement += ", PRODUCTLISTPERCUSTOMER.COMMISSIONPAYABLE, PRODUCTLISTPERCUSTOMER.COMMISSIONENDDATE ";
		}
		
		sqlStatement += ", PRODUCTLISTPERCUSTOMER.BM4ALLOWSALES, PRODUCTLISTPERCUSTOMER.NOTCHARGEOUTSTANDINGLOANS, " +
				"PRODUCTLISTPERCUSTOMER.BUDGETRELEVANT " +
				", PRODUCTLISTPERCUSTOMER.CLIENTFILTERSTANDARD, " +
				"PRODUCTLISTPERCUSTOMER.ALLOWPREWASH ";

		return sqlStatement;
	}
	
	private String getSQLTextileControllingOrBudgetBIForPLPCCollection()
	{
		// The budget definition columns are shared by both features, so they are added once if
		// either one is active.
		if (hasTextileControlling() || hasBudgetBI()) {
			return ", PRODUCTLISTPERCUSTOMER.BUDGETUSAGE, " +
					"PRODUCTLISTPERCUSTOMER.CUSTOMERBUDGETDEFINITION_ID,  " +
					"CUSTOMERBUDGETDEFINITION.CODE  CBDCODE , " +
					"CUSTOMERBUDGETDEFINITION.DESCRIPTION CBDDESC,  " +
					"CUSTOMERBUDGETDEFINITION.STARTDATE CBDSTARTDATE, " +
					"CUSTOMERBUDGETDEFINITION.ENDDATE CBDENDDATE , " +
					"PRODUCTLISTPERCUSTOMER.RENTCUSTBUDGETDEFINITION_ID,  " +
					"CUSTOMERBUDGETDEFINITIONRENT.CODE CBDRCODE, " +
					"CUSTOMERBUDGETDEFINITIONRENT.DESCRIPTION CBDRDESC , " +
					"CUSTOMERBUDGETDEFINITIONRENT.STARTDATE CBDRSTARTDATE, " +
					"CUSTOMERBUDGETDEFINITIONRENT.ENDDATE CBDRENDDATE , " +
					"PRODUCTLISTPERCUSTOMER.SALESCUSTBUDGETDEFINITION_ID,  " +
					"CUSTOMERBUDGETDEFINITIONSALES.CODE CBDSCODE, " +
					"CUSTOMERBUDGETDEFINITIONSALES.DESCRIPTION CBDSDESC , " +
					"CUSTOMERBUDGETDEFINITIONSALES.STARTDATE CBDSSTARTDATE, " +
					"CUSTOMERBUDGETDEFINITIONSALES.ENDDATE CBDSENDDATE";
		}
		return "";
	}

	private String getSQLContratcPOForPLPCCollection()
	{
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTPO)) {
			// This section and the other optional sections begin with a comma because the
			// preceding fixed block ends on a column without one.
			return " , " +
					"PRODUCTLISTPERCUSTOMER.CONTRACTPURCHASEORDER_ID, " + 
					"CONTRACTPURCHASEORDER.PURCHASEORDERNUMBER, " +
					"CONTRACTPURCHASEORDER.EXPIRATIONDATE  , " +
					"PRODUCTLISTPERCUSTOMER.CONTRACTPURCHASEORDERLINE_ID, " +
					"CONTRACTPURCHASEORDERLINE.LINENUMBER ";
		} else {
			return "";
		}
	}

	private String getSQLMinMaxQtyToDeliverForPLPCCollection()
	{
		if (showMinMaxQtyToDeliver()) {
			return ", PRODUCTLISTPERCUSTOMER.MINQTYTODELIVER, " +
					"PRODUCTLISTPERCUSTOMER.MAXQTYTODELIVER ";
		} else {
			return "";
		}
	}
	
	private boolean showMinMaxQtyToDeliver()
	{
		int minMaxQtyToDeliverSetting = 0;
		try {
			minMaxQtyToDeliverSetting = systemSettingsAndModulesMgr.getIntSettingValue("MINMAXQTYTODELIVER");
			// Only setting values 1 and 2 enable the min/max delivery quantity columns; any other
			// value, or a read error, leaves them out.
			return minMaxQtyToDeliverSetting == 1 || minMaxQtyToDeliverSetting == 2;
		} catch (Exception e) {
			// A read error is logged and treated as disabled, so the query is still built without
			// these columns.
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
		return false;
	}
	
	private String getSQLTestInvoicePeriodClosedForPLPCCollection(boolean testInvoicePeriodClosed)
	{
		if (testInvoicePeriodClosed) {
			// The flag is 'N' when the entry became inactive after a cutoff date recorded for the
			// customer's activity of the product's group, and 'Y' otherwise.
			return
			  ", case when exists " + 
			    "    (select CA.CUTOFFDATE " +
			  	"           from PRODUCT PROD, PRODUCTGROUP PG, CUSTOMERACTIVITIES CA " +
			  	"          where PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PROD.PRODUCT_ID " +
			  	"            and PROD.PRODUCTGROUP_ID = PG.PRODUCTGROUP_ID " +
			  	"            and PG.ACTIVITY_ID = CA.ACTIVITY_ID " +
			  	"            and CA.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID " +
			  	"            and CA.CUTOFFDATE is not null " +
			  	"            and PRODUCTLISTPERCUSTOMER.DATEINACTIVE > CA.CUTOFFDATE) then " +
			  	"    'N' " +
			  	"   else " +
			  	"    'Y'" +
			  	"  end CASE2 ";
		} else {
			// Even when the check is off, a constant 'Y' column is still selected, so the column
			// count stays the same either way, although the alias differs from CASE2.
			return ", 'Y' D00 ";
		}
	}

	private String getSQLRecordOnSiteInventoryForPLPCCollection()
	{
		boolean recordOnSiteInventory = false;
		// Any failure to read the setting leaves the flag false, so the CASE1 column and its bind
		// parameter are omitted instead of aborting the load.
		try {
			recordOnSiteInventory = systemSettingsAndModulesMgr.getBooleanSettingValue("RECORDONSITEINVENTORY");
		} catch(Exception ex) {
			// A failure to read the setting is logged only when a business unit is set on the
			// session; in both cases the on-site inventory column is left out.
			if (getSession().getCurrentBusinessUnit() != null) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error systemsetting RECORDONSITEINVENTORY !");
			}
		}

		if (recordOnSiteInventory) {
			// Only rows with a soil count method above 0 get the summed on-site inventory
			// adjustments; all other rows report 0, and coalesce turns an empty sum into 0 as
			// well.
			return ", case when PRODUCTLISTPERCUSTOMER.SOILCOUNTMETHOD > 0 then " +
					"(select coalesce(SUM(QUANTITY), 0) " + 
					" from ONSITEINVENTORYADJUSTMENT OSIA, " +
					"PRODUCTLISTPERDISTRIBPOINT PLPDP, DISTRIBUTIONPOINT DIP, " +
					"DEPARTMENT DEP, PRODUCTLISTPERCUSTOMER PLPC " +
					" where PLPC.PRODUCTLISTPERCUSTOMER_ID = " +
							"PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID " +
					"and OSIA.PRODUCTLISTPERDISTRIBPOINT_ID = " +
							"PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID " +
					"and OSIA.INVENTORYDATE <= ? " +
					"and PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID " +
					"and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
					"and DEP.CUSTOMER_ID = PLPC.CUSTOMER_ID " +
					"and PLPDP.PRODUCT_ID = PLPC.PRODUCT_ID " +
					"and PLPDP.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID " +
					"and PLPDP.FINISHINGMETHOD_ID = PLPC.FINISHINGMETHOD_ID) else " +
					"0 end CASE1 ";
		} else {
			return "";
		}		
	}

	private String getSQLLoadRentalQtyForPLPCCollection(boolean loadRentalQuantity)
	{
		if (loadRentalQuantity) {
			return
				", ( select coalesce(sum(RQA.QUANTITY), 0) " +
				"     from RENTALQTYADJUSTMENT RQA left outer join DELIVERYVARIATIONS DV on RQA.DELIVERYVARIATIONS_ID = DV.DELIVERYVARIATIONS_ID " +
				"   , PRODUCTLISTPERDISTRIBPOINT, DISTRIBUTIONPOINT, DEPARTMENT " +
				"     where RQA.PRODUCTLISTPERDISTRIBPOINT_ID = PRODUCTLISTPERDISTRIBPOINT.PRODUCTLISTPERDISTRIBPOINT_ID and " +
				"       PRODUCTLISTPERDISTRIBPOINT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and " +
				"       DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and " +
				"       DEPARTMENT.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID and " +
				"       PRODUCTLISTPERDISTRIBPOINT.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID and " +
				"       PRODUCTLISTPERDISTRIBPOINT.SIZEDEFINITION_ID = PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID and " +
				"       PRODUCTLISTPERDISTRIBPOINT.FINISHINGMETHOD_ID = PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID and " +
				(systemSettingsAndModulesMgr.hasModule(ABSModules.RELATEDLOANBILLING) ?
					"  ( decode( nvl(RQA.DELIVERYVARIATIONS_ID, 0), 0, RQA.ADJUSTMENTDATE, DV.DELIVERYDATE) <= ? )) A0 " :
					" RQA.ADJUSTMENTDATE <= ?) ");
		} else {
			return "";
		}
	}
	
	
}
