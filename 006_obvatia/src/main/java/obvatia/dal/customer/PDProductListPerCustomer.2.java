package obvatia.dal.customer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dal.PersistenceDelegate;
import obvatia.util.ABSStringUtils;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for the product list per customer table. Builds the SQL
 * statement strings for the table, sets the plant process session variable, and
 * builds a selection statement for a matching product list entry.
 */
@Repository
public class PDProductListPerCustomer extends PersistenceDelegate<ProductListPerCustomer> {

	/**
	 * Sets up every SQL string for the PRODUCTLISTPERCUSTOMER table. Column order must match
	 * across TABLE_FIELDS, CREATE and STORE, because values are bound by position. Adding or
	 * removing a column means changing the placeholder count below and all three lists together.
	 */
	public PDProductListPerCustomer() {
		// 150 bind placeholders for the insert statement
		StringBuilder builder = new StringBuilder("?");
		// Builds 150 placeholders: the leading "?" plus 149 copies of ",?". This count must equal
		// the number of columns named in CREATE, including PRODUCTLISTPERCUSTOMER_ID. Otherwise
		// the insert fails on a column and value count mismatch.
		for (int i = 0; i < 149; i++) {
			ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[]{",?"});
		}
		String bindings = builder.toString();
		// The three fragments kept here are also part of TABLE_FIELDS. Entry 0 goes in the middle
		// of the select list, and entries 1 and 2 go at its end. Editing a fragment changes LOAD
		// too.
		TABLE_FIELDS_NOTLOADED = new String[3];
		// Correlated scalar subquery that sums rental quantity adjustments for the same customer,
		// product, size definition and finishing method. It only counts adjustments dated on or
		// before the bound date. It links to the customer through the department of each
		// distribution point. coalesce turns an empty sum into 0 rather than null. The "?" here is
		// a bind parameter that sits inside the select list.
		TABLE_FIELDS_NOTLOADED[0] = "(  select /*+ ordered use_nl (distributionpoint, productlistperdistribpoint, rentalqtyadjustment) index (department XIF51DEPARTMENT) index (distributionpoint XAK2DISTRIBUTIONPOINT) index (productlistperdistribpoint XAK2PRODUCTLISTPERDISTRIBPOINT) index (rentalqtyadjustment XAK1RENTALQTYADJUSTMENT) */ coalesce(sum(RENTALQTYADJUSTMENT.QUANTITY), 0)      from department, distributionpoint, productlistperdistribpoint, rentalqtyadjustment       where RENTALQTYADJUSTMENT.PRODUCTLISTPERDISTRIBPOINT_ID = PRODUCTLISTPERDISTRIBPOINT.PRODUCTLISTPERDISTRIBPOINT_ID and        PRODUCTLISTPERDISTRIBPOINT.DISTRIBUTIONPOINT_ID = DISTRIBUTIONPOINT.DISTRIBUTIONPOINT_ID and        DISTRIBUTIONPOINT.DEPARTMENT_ID = DEPARTMENT.DEPARTMENT_ID and        DEPARTMENT.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID and        PRODUCTLISTPERDISTRIBPOINT.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID and        PRODUCTLISTPERDISTRIBPOINT.SIZEDEFINITION_ID = PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID and        PRODUCTLISTPERDISTRIBPOINT.FINISHINGMETHOD_ID = PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID and        ADJUSTMENTDATE <= ? ) ";
		TABLE_FIELDS_NOTLOADED[1] = " , MINQTYTODELIVER, MAXQTYTODELIVER , ORDERVIAWEB, DEFAULTSTOCKROOM_ID, FIXEDSTOCKROOM, CUSTOMERCOSTSPECIFICATION_ID, CHARGESERVICECOSTS, CHARGESERVICECOSTSFOR, SHORTCOUNTCODE, NANNUMBER  ";
		TABLE_FIELDS_NOTLOADED[2] = " , SPECIFICWEIGHINGCATEGORY_ID, COSTPRICEINCLWASHSALESPRICE, COSTPRICEINCLRENTPRICE , COSTPRICEINCLWEIGHTPRICE, COSTPRICEINCLCOSTREPORTPRICE, INTERNALCALCPERCENTAGELOG, INTERNALCALCPERCENTAGECOG, DEEDELIVERYFREQUENCY, CHARGERENTNORETURNPOOLAFTERWKS  , ALLOWMODIFICATIONSFORSALES, ALLOWMODIFICATIONSFORRENT, BUDGETUSAGE, CUSTOMERBUDGETDEFINITION_ID, RENTCUSTBUDGETDEFINITION_ID, SALESCUSTBUDGETDEFINITION_ID , BM4ALLOWSALES, NOOFWASHESNOCHECKPOINT, CHARGELOSSUNIQUEPOOLDAYS, SELFPAYMENT, DEPRECIATIONLOSSSCHEME_ID ";
		// Because entry 0 is spliced in here, its date "?" comes before the id "?" in LOAD's where
		// clause. Callers of LOAD must bind the adjustment date first and the id second. A column
		// added before the splice point shifts the position of every column read after it.
		TABLE_FIELDS = "product_id, dateactive, dateinactive, finishingmethod_id, codeuniquely \t, soilweight, customer_id, onsiteinventorycount, sizedefinition_id, systemuser_id, rentpriceperfrequency \t, changesperweek, percentageafterdepreciation, timestamp, billingmethod, soilcountmethod, srcmethod \t, cleancount, srcpercentagesoilcount, srcpercentageinventory, srcpercentagebilledqty, CONTRACTPURCHASEORDER_ID,  CONTRACTPURCHASEORDERLINE_ID, srcquantity, srcfrequency, chargeoveruse \t, chargestockroominventory, minimumturnaround, minimumquantity, qtyfreeofcharge, customcode, customdescription \t, custombundlesize, gaincompetitor_id, gainreason_id, lostreason_id, lostcompetitor_id, residualvaluescheme_id \t, delayedevenexchange, inventorybillingtype, minimumfrequency, deliverreplacementqty, emblemtemplate_id, washingprocess_id \t, automaticsales, customerrelated, autoreplafterlifetime, chargerentinactiveseason, seasontype_id, chargewashespack  , raggeditemaction, rentbusinessunit_id, confirmproductonpda, commissionpayable, commissionenddate, autosoil, autosoilpercentage, chargelossforpool, defaultsupplier_id , DEFAULTRETURNGRADE_ID, CODELABELLAYOUT_ID, NAMELABELLAYOUT_ID, freeCleanChange, RESETRVUPONREISSUE, ENDRENTDATEMETHOD, SEASONALRENT, SHOWFOCRENTONINVOICE, ALLOWPREWASH , GDIMPORTRELEVANT, TOTALINCIRCULATION, TOTALINCIRCULATIONCHARGED  , CLIENTFILTERSTANDARD, SRCPERCENTAGEDELIVEREDQTY, BM1RENTCPWMAX, SUPPRESSONPACKINGREPORTS, "
				+ TABLE_FIELDS_NOTLOADED[0]
				+ " , specificputuptype, quantityreturned, straightevenexchange, eannumber, finishingcode_id \t, freeqtyfrequency, SALESEMPLOYEE_ID, CHARGEWASHESONLYFORCOG, RETURNSTOCKALLOWED, maxwashes, NUMBERWASHESSPECIALTREATMENT  , DEPOSITSTOCKALLOWED, DEPOSITSTOCKLOCATION, DEPOSITSTOCKCHARGEPERCENTAGE, BUDGETRELEVANT, deedeliveryscheme_id, ALLOWTOREPLACE, REMARK  , WEARERGARMENTSBUDGETVALUE, LOCATION, CHARGERESVALUENEWONLY, UNIQUELOCATION, AUTOREPLACEMENTDIFFERENCE, PRICEUSAGE, INVOICEFREQRELATEDRENTPRICE , INVWASHBASEDONSOIL, SRCCHARGERENT, SPECIFICFILLPERCENTAGE, IMAGECARE, TREATMENTCHECKSCHEME_ID, DELIVERYLABELLAYOUT_ID, SALESEMPLOYEE2_ID  , ALLOWRETURNTOSTOCK, CHARGEEXCESS, NOTCHARGEOUTSTANDINGLOANS, MINRESIDUALVALUEAMOUNT, CHARGERENTNOTRETURNED,  BM1FIXEDWEARERS  , STERILISATIONREQUIRED, TREATMENTSPERSUBCONTRACTOR_ID, MAXIMUMNUMBEROFREPAIRS, PRINTREMARKONINVOICE, USECHIPPINGRATEDEE  , USECHIPPINGRATEEXCHCART, CHARGERENTONSTOCK, RENTONSTOCKSTOCKCHARGEPERCENTAGE "
				+ TABLE_FIELDS_NOTLOADED[1] + TABLE_FIELDS_NOTLOADED[2];
		// Has two parameters: the adjustment date from the embedded subquery, then
		// productlistpercustomer_id.
		LOAD = "select " + TABLE_FIELDS + " from PRODUCTLISTPERCUSTOMER where productlistpercustomer_id = ? ";
		// The column order here differs from TABLE_FIELDS. Insert values are bound in this order,
		// not in the select order.
		CREATE = "insert into PRODUCTLISTPERCUSTOMER (PRODUCTLISTPERCUSTOMER_ID, PRODUCT_ID, DATEACTIVE,DATEINACTIVE, FINISHINGMETHOD_ID, CODEUNIQUELY,SOILWEIGHT,CUSTOMER_ID, ONSITEINVENTORYCOUNT,SIZEDEFINITION_ID, SYSTEMUSER_ID,RENTPRICEPERFREQUENCY,CHANGESPERWEEK,PERCENTAGEAFTERDEPRECIATION,TIMESTAMP,BILLINGMETHOD,SOILCOUNTMETHOD,SRCMETHOD,CLEANCOUNT,SRCPERCENTAGESOILCOUNT,SRCPERCENTAGEINVENTORY,SRCQUANTITY,SRCFREQUENCY,CHARGEOVERUSE,CHARGESTOCKROOMINVENTORY,MINIMUMTURNAROUND,MINIMUMQUANTITY,QTYFREEOFCHARGE,CUSTOMCODE,CUSTOMDESCRIPTION,CUSTOMBUNDLESIZE,GAINCOMPETITOR_ID,GAINREASON_ID,LOSTREASON_ID,LOSTCOMPETITOR_ID,RESIDUALVALUESCHEME_ID,DELAYEDEVENEXCHANGE,INVENTORYBILLINGTYPE,MINIMUMFREQUENCY,DELIVERREPLACEMENTQTY,EMBLEMTEMPLATE_ID,WASHINGPROCESS_ID,AUTOMATICSALES,CUSTOMERRELATED,AUTOREPLAFTERLIFETIME,CHARGERENTINACTIVESEASON,SEASONTYPE_ID,CHARGEWASHESPACK,SPECIFICPUTUPTYPE,QUANTITYRETURNED,STRAIGHTEVENEXCHANGE,EANNUMBER,FINISHINGCODE_ID,FREEQTYFREQUENCY,SALESEMPLOYEE_ID, CHARGEWASHESONLYFORCOG, RETURNSTOCKALLOWED, maxwashes, NUMBERWASHESSPECIALTREATMENT, DEPOSITSTOCKALLOWED, DEPOSITSTOCKLOCATION, DEPOSITSTOCKCHARGEPERCENTAGE, BUDGETRELEVANT, DEEDELIVERYSCHEME_ID, ALLOWTOREPLACE, REMARK, WEARERGARMENTSBUDGETVALUE, LOCATION, CHARGERESVALUENEWONLY, UNIQUELOCATION, AUTOREPLACEMENTDIFFERENCE, PRICEUSAGE, INVOICEFREQRELATEDRENTPRICE, INVWASHBASEDONSOIL, SRCCHARGERENT, SPECIFICFILLPERCENTAGE, IMAGECARE, TREATMENTCHECKSCHEME_ID, DELIVERYLABELLAYOUT_ID, SALESEMPLOYEE2_ID, ALLOWRETURNTOSTOCK, MINQTYTODELIVER, MAXQTYTODELIVER, ORDERVIAWEB, DEFAULTSTOCKROOM_ID, FIXEDSTOCKROOM, CUSTOMERCOSTSPECIFICATION_ID, CHARGESERVICECOSTS, CHARGESERVICECOSTSFOR, RAGGEDITEMACTION, SHORTCOUNTCODE, NANNUMBER, SPECIFICWEIGHINGCATEGORY_ID, COSTPRICEINCLWASHSALESPRICE, COSTPRICEINCLRENTPRICE, COSTPRICEINCLWEIGHTPRICE, COSTPRICEINCLCOSTREPORTPRICE, INTERNALCALCPERCENTAGELOG, INTERNALCALCPERCENTAGECOG, DEEDELIVERYFREQUENCY, CHARGEEXCESS, CHARGERENTNORETURNPOOLAFTERWKS, ALLOWMODIFICATIONSFORSALES, ALLOWMODIFICATIONSFORRENT, BUDGETUSAGE, CUSTOMERBUDGETDEFINITION_ID, RENTCUSTBUDGETDEFINITION_ID, SALESCUSTBUDGETDEFINITION_ID, BM4ALLOWSALES, NOOFWASHESNOCHECKPOINT, NOTCHARGEOUTSTANDINGLOANS, CHARGELOSSUNIQUEPOOLDAYS, RENTBUSINESSUNIT_ID, SRCPERCENTAGEBILLEDQTY, CONTRACTPURCHASEORDER_ID,  CONTRACTPURCHASEORDERLINE_ID, SELFPAYMENT, CONFIRMPRODUCTONPDA, COMMISSIONPAYABLE, COMMISSIONENDDATE, AUTOSOIL, AUTOSOILPERCENTAGE, CHARGELOSSFORPOOL, DEFAULTSUPPLIER_ID, DEFAULTRETURNGRADE_ID, CODELABELLAYOUT_ID, NAMELABELLAYOUT_ID, FREECLEANCHANGE, RESETRVUPONREISSUE, ENDRENTDATEMETHOD, SEASONALRENT, DEPRECIATIONLOSSSCHEME_ID, SHOWFOCRENTONINVOICE, ALLOWPREWASH, GDIMPORTRELEVANT, MINRESIDUALVALUEAMOUNT, CHARGERENTNOTRETURNED, BM1FIXEDWEARERS, STERILISATIONREQUIRED, TREATMENTSPERSUBCONTRACTOR_ID, MAXIMUMNUMBEROFREPAIRS, PRINTREMARKONINVOICE, USECHIPPINGRATEDEE, USECHIPPINGRATEEXCHCART, CLIENTFILTERSTANDARD, CHARGERENTONSTOCK, RENTONSTOCKSTOCKCHARGEPERCENTAGE, SRCPERCENTAGEDELIVEREDQTY, BM1RENTCPWMAX, SUPPRESSONPACKINGREPORTS )values ("
				+ bindings + ") ";
		// Binds all set values in the order listed, then PRODUCTLISTPERCUSTOMER_ID as the last
		// parameter for the where clause. The set list follows CREATE's order without the leading
		// id, so it has 149 set values plus the id.
		STORE = "update PRODUCTLISTPERCUSTOMER set PRODUCT_ID                  = ?,DATEACTIVE                  = ?,DATEINACTIVE                = ?,FINISHINGMETHOD_ID          = ?,CODEUNIQUELY                = ?,SOILWEIGHT                  = ?,CUSTOMER_ID                 = ?,ONSITEINVENTORYCOUNT        = ?,SIZEDEFINITION_ID           = ?,SYSTEMUSER_ID               = ?,RENTPRICEPERFREQUENCY       = ?,CHANGESPERWEEK              = ?,PERCENTAGEAFTERDEPRECIATION = ?,TIMESTAMP                   = ?,BILLINGMETHOD               = ?,SOILCOUNTMETHOD             = ?,SRCMETHOD                   = ?,CLEANCOUNT                  = ?,SRCPERCENTAGESOILCOUNT      = ?,SRCPERCENTAGEINVENTORY      = ?,SRCQUANTITY                 = ?,SRCFREQUENCY                = ?,CHARGEOVERUSE               = ?,CHARGESTOCKROOMINVENTORY    = ?,MINIMUMTURNAROUND           = ?,MINIMUMQUANTITY             = ?,QTYFREEOFCHARGE             = ?,CUSTOMCODE                  = ?,CUSTOMDESCRIPTION           = ?,CUSTOMBUNDLESIZE            = ?,GAINCOMPETITOR_ID           = ?,GAINREASON_ID               = ?,LOSTREASON_ID               = ?,LOSTCOMPETITOR_ID           = ?,RESIDUALVALUESCHEME_ID      = ?,DELAYEDEVENEXCHANGE         = ?,INVENTORYBILLINGTYPE        = ?,MINIMUMFREQUENCY            = ?,DELIVERREPLACEMENTQTY       = ?,EMBLEMTEMPLATE_ID           = ?,WASHINGPROCESS_ID           = ?,AUTOMATICSALES              = ?,CUSTOMERRELATED             = ?,AUTOREPLAFTERLIFETIME       = ?,CHARGERENTINACTIVESEASON    = ?,SEASONTYPE_ID               = ?,CHARGEWASHESPACK            = ?,SPECIFICPUTUPTYPE           = ?,QUANTITYRETURNED            = ?,STRAIGHTEVENEXCHANGE        = ?,EANNUMBER                   = ?,FINISHINGCODE_ID            = ?,FREEQTYFREQUENCY            = ?,SALESEMPLOYEE_ID            = ?,CHARGEWASHESONLYFORCOG      = ?,RETURNSTOCKALLOWED          = ?,MAXWASHES                   = ?,NUMBERWASHESSPECIALTREATMENT= ?,DEPOSITSTOCKALLOWED         = ?,DEPOSITSTOCKLOCATION        = ?,DEPOSITSTOCKCHARGEPERCENTAGE= ?,BUDGETRELEVANT              = ?,DEEDELIVERYSCHEME_ID        = ?, ALLOWTOREPLACE              = ?, REMARK                      = ?, WEARERGARMENTSBUDGETVALUE   = ?, LOCATION                    = ?, CHARGERESVALUENEWONLY       = ?, UNIQUELOCATION              = ?, AUTOREPLACEMENTDIFFERENCE   = ?, PRICEUSAGE                  = ?, INVOICEFREQRELATEDRENTPRICE = ?,INVWASHBASEDONSOIL          = ?, SRCCHARGERENT\t\t\t\t\t\t\t\t= ?, SPECIFICFILLPERCENTAGE      = ?,IMAGECARE\t\t\t\t\t\t\t\t\t\t= ?, TREATMENTCHECKSCHEME_ID\t\t\t= ?, DELIVERYLABELLAYOUT_ID\t\t\t= ?,SALESEMPLOYEE2_ID           = ?, ALLOWRETURNTOSTOCK          = ?, MINQTYTODELIVER             = ?, MAXQTYTODELIVER             = ?, ORDERVIAWEB                 = ?, DEFAULTSTOCKROOM_ID         = ?, FIXEDSTOCKROOM              = ?, CUSTOMERCOSTSPECIFICATION_ID= ?, CHARGESERVICECOSTS \t\t\t\t\t= ?, CHARGESERVICECOSTSFOR \t\t\t= ?, RAGGEDITEMACTION       \t\t\t= ?, SHORTCOUNTCODE              = ?, NANNUMBER                   = ?, SPECIFICWEIGHINGCATEGORY_ID  = ?, COSTPRICEINCLWASHSALESPRICE  = ?, COSTPRICEINCLRENTPRICE       = ?, COSTPRICEINCLWEIGHTPRICE     = ?, COSTPRICEINCLCOSTREPORTPRICE = ?, INTERNALCALCPERCENTAGELOG    = ?, INTERNALCALCPERCENTAGECOG    = ?, DEEDELIVERYFREQUENCY         = ?, CHARGEEXCESS                 = ?, CHARGERENTNORETURNPOOLAFTERWKS = ? , ALLOWMODIFICATIONSFORSALES = ? , ALLOWMODIFICATIONSFORRENT  = ? , BUDGETUSAGE  = ? , CUSTOMERBUDGETDEFINITION_ID  = ? , RENTCUSTBUDGETDEFINITION_ID = ? , SALESCUSTBUDGETDEFINITION_ID = ? , BM4ALLOWSALES = ? , NOOFWASHESNOCHECKPOINT = ? , NOTCHARGEOUTSTANDINGLOANS = ? , CHARGELOSSUNIQUEPOOLDAYS = ? , RENTBUSINESSUNIT_ID = ? , SRCPERCENTAGEBILLEDQTY       = ? , CONTRACTPURCHASEORDER_ID = ? , CONTRACTPURCHASEORDERLINE_ID = ? , SELFPAYMENT  = ? , CONFIRMPRODUCTONPDA = ? , COMMISSIONPAYABLE = ? , COMMISSIONENDDATE = ? , AUTOSOIL = ? , AUTOSOILPERCENTAGE = ? , CHARGELOSSFORPOOL = ? , DEFAULTSUPPLIER_ID = ? , DEFAULTRETURNGRADE_ID = ? , CODELABELLAYOUT_ID = ? , NAMELABELLAYOUT_ID = ? , FREECLEANCHANGE = ? , RESETRVUPONREISSUE = ? , ENDRENTDATEMETHOD = ? , SEASONALRENT = ? , DEPRECIATIONLOSSSCHEME_ID = ? , SHOWFOCRENTONINVOICE = ? , ALLOWPREWASH = ? , GDIMPORTRELEVANT = ? , MINRESIDUALVALUEAMOUNT = ? , CHARGERENTNOTRETURNED = ? , BM1FIXEDWEARERS = ? , STERILISATIONREQUIRED = ? , TREATMENTSPERSUBCONTRACTOR_ID = ? , MAXIMUMNUMBEROFREPAIRS = ? , PRINTREMARKONINVOICE = ? , USECHIPPINGRATEDEE = ? , USECHIPPINGRATEEXCHCART = ? , CLIENTFILTERSTANDARD = ? , CHARGERENTONSTOCK = ? , RENTONSTOCKSTOCKCHARGEPERCENTAGE = ? , SRCPERCENTAGEDELIVEREDQTY = ? , BM1RENTCPWMAX = ? , SUPPRESSONPACKINGREPORTS = ?  where PRODUCTLISTPERCUSTOMER_ID = ? ";
		REMOVE = "delete from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ? ";
		// "for update" locks the row until the transaction ends. It reads SYSTEMUSER_ID and
		// TIMESTAMP so a caller can compare them with the values it loaded before storing or
		// removing.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PRODUCTLISTPERCUSTOMER  where PRODUCTLISTPERCUSTOMER_ID = ?  for update ";
		TABLENAME = "PRODUCTLISTPERCUSTOMER";
		TABLENAME_ID = "PRODUCTLISTPERCUSTOMER_ID";
	}

	/**
	 * Stores the plant process under the session variable key "plantProcess". Other code that
	 * reads it must use the same key string.
	 */
	public void setPlantProcess(PlantProcess plantProcess) {
		setSessionVariable("plantProcess", plantProcess);
	}

	/**
	 * Returns a SQL expression, not a full statement. The expression yields the
	 * PRODUCTLISTPERCUSTOMER_ID valid on _date for the given customer, product and finishing
	 * method. It first tries the exact size definition and falls back to the star size definition.
	 * Every argument is pasted into the SQL text as given, so each must already be a valid SQL
	 * expression, such as a column reference or a literal. Because these are raw strings, values
	 * are not bound as parameters here.
	 */
	public static String getSelectPLPCStatement(String CUST_ID, String PROD_ID, String SIZEDEF_ID, String SIZEDEF_ID_star, String FINISHINGMETHOD_ID, String _date) 
	{
        // Builds the exact-size lookup. coalesce takes the exact-size match and evaluates to the
        // star-size match only when the first is null. If neither matches, the whole expression is
        // null. Each inner select is a scalar subquery, so it must find at most one row. Two rows
        // active on the same date for the same key make the database raise an error. The date test
        // is inclusive at both ends: an entry with DATEINACTIVE equal to _date still matches.
        String PRODLISTPERCUST_ID = "coalesce( "//If specific
        		+"(select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ PRODUCTLISTPERCUSTOMER_ID"
        		+" from PRODUCTLISTPERCUSTOMER"
        		+" where CUSTOMER_ID = "+CUST_ID+""
        		+" and PRODUCT_ID = "+PROD_ID+""
        		+" and SIZEDEFINITION_ID = "+SIZEDEF_ID+""
        		+" and FINISHINGMETHOD_ID = "+FINISHINGMETHOD_ID+""
        		+" and PRODUCTLISTPERCUSTOMER.DATEACTIVE <= "+_date+""
        		+" and PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= "+_date+""
        		+"), "
	        	//or from star size_definition
	        	+"(select /*+index(PRODUCTLISTPERCUSTOMER XAK2PRODUCTLISTPERCUSTOMER)*/ PRODUCTLISTPERCUSTOMER_ID"
	        	+" from PRODUCTLISTPERCUSTOMER"
	        	+" where CUSTOMER_ID = "+CUST_ID+""
	        	+" and PRODUCT_ID = "+PROD_ID+""
	        	+" and SIZEDEFINITION_ID = "+SIZEDEF_ID_star+""
	        	+" and FINISHINGMETHOD_ID = "+FINISHINGMETHOD_ID+""
	        	+" and PRODUCTLISTPERCUSTOMER.DATEACTIVE <= "+_date+""
	        	+" and PRODUCTLISTPERCUSTOMER.DATEINACTIVE >= "+_date+""
	        	+"))";
        //then return resulting SQL statements
        return PRODLISTPERCUST_ID;
	}

}
