/*
 * Reads product-list-per-customer records by building one SQL query whose columns, joins, filters
 * and bind parameters depend on three things: a comma-separated list of visible column numbers,
 * the plant's settings and licensed modules, and the selection criteria passed in. Each column
 * group is added in a fixed order. The bind parameters are then set in the same left-to-right
 * order as their placeholders, and each result row is read by a running column index that has to
 * step through that same layout. The visibility flags and the language-parameter counter are
 * instance fields, set at the start of each call. They must agree between query building, binding
 * and reading. Some rows get follow-up loads for prices, product conversions, suppliers,
 * stockrooms, loans, unique-item counts and billing-method-6 data.
 */
package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.PLPCBM6;
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.CustomerCostSpecification;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.contract.PDContract;
import obvatia.dal.product.PDSupplier;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTOFinishingMethodCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.dto.customer.DTOCustomer;
import obvatia.dto.product.DTOProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring hand out a new instance per bean lookup. The per-call fields below
 * therefore belong to one instance and are not shared with other instances.
 */
@Service
@Scope("prototype")
public class ProductListPerCustomerPDHelper implements MethodObject{
	
	/**
	 * Persistence delegates used inside the row loop: for conversion details, outstanding loans,
	 * price lists, stockrooms, supplier loading and unique-item service counts.
	 */
	private PDProductConversion pdProductConversion;
	private PDProductConversionSize pdProductConversionSize;
	private PDRentalQuantityAdjustment pdRentQtyAdj;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDSupplier pdSupplier;
	private PDContract pdContract;
	private PDUniqueItem pdUniqueItem;

	/**
	 * Source of every plant setting and module check that decides which optional columns, joins
	 * and bind values the query gets.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * Captured when the instance is created, so the business unit and language used later are
	 * those of the session current at construction time.
	 */
	private Session session= ServerSessionMgr.getCurrentSession();

	

	/**
	 * Column-group visibility, set by setVisibleColumns or setVisibleColumnsProdInService at the
	 * start of each call. The SQL builders, the bind step and the row reader all test the same
	 * flags, so a flag must not change between building the query and reading its rows.
	 */
	private boolean showProduct, showFinMethod, showSizeDef, showGainReason, showLostReason, showLostTo, showGainFrom, showRezValueScheme,
			showEmblemTemp, showWashProcesses, showSales, showColor, showLoadFixQty, showRentQty, showSiteInv, showCustomer,
			showStockroom, showContractPO, showMinTurnAroundValue, showWeeklyCharge, showWearerBudget, showTextileControlling, showSelfPayment, 
			showSeasonalRent, showSrcPerDeliveredQty;
	/**
	 * Counts how many optional description subselects were replaced by constant placeholders. The
	 * bind step subtracts it from nine so that exactly one language-ID value is bound per
	 * subselect actually present.
	 */
	private int nrOfConditionDecrease;
	/**
	 * Each of these three flags adds one column from the CIRCINV derived table. Any one of them
	 * also causes that table to be joined.
	 */
	private boolean showNominalCircInv, showChargeableCircInv, showFreeOfChargeCircInv;
	/**
	 * When set, it forces the product, finishing-method and size DTOs to be built, because the
	 * unique-item count at the end of the row loop reads their IDs.
	 */
	private boolean showServiceQty;
	
	
	
	/**
	 * Maps the visible column numbers of the normal list onto the group flags. A group is shown
	 * when any of its listed column numbers is visible, or when no list was given at all.
	 */
	private void setVisibleColumns(String visibleColumns){
		// The list is wrapped in commas so each number is matched as a whole token. For example,
		// "5,60" becomes ",5,60,", which contains ",60," but not ",6,". A null or empty list
		// becomes a single comma, which isVisibleCol treats as "everything visible".
		if (visibleColumns == null || "".equals(visibleColumns)){
			visibleColumns = ",";
		}else {
			visibleColumns = "," + visibleColumns + ",";			
		}
		// Reset here and forced back to true later in dynamicGetCollection when prices are loaded
		// or a customer-table filter is present. Those are the only cases that need the CUSTOMER
		// and CURRENCY tables.
		showCustomer = false;
		showProduct = isVisibleCol(visibleColumns, new int[]{1, 2, 44, 45, 46, 186}, 6); 
		showFinMethod = isVisibleCol(visibleColumns, new int[] {5, 6}, 2); 
		showSizeDef = isVisibleCol(visibleColumns, new int[] {3, 4}, 2);
		showGainReason = isVisibleCol(visibleColumns, new int[] {34, 35, 36}, 3); 
		showLostReason = isVisibleCol(visibleColumns, new int[] {36, 37}, 2);
		showLostTo = isVisibleCol(visibleColumns, new int[] {38, 39}, 2);
		showGainFrom = isVisibleCol(visibleColumns, new int[] {40, 41}, 2);
		showRezValueScheme = isVisibleCol(visibleColumns, new int[] {42, 43}, 2); 
		showEmblemTemp = isVisibleCol(visibleColumns, new int[] {50, 51}, 2);
		showWashProcesses = isVisibleCol(visibleColumns, new int[] {52, 53}, 2);
		showSales = isVisibleCol(visibleColumns, new int[] {65, 66}, 2); 
		showColor = isVisibleCol(visibleColumns, new int[] {63 , 64}, 2); 
		showLoadFixQty = isVisibleCol(visibleColumns, new int[] {69}, 1); 
		showRentQty = isVisibleCol(visibleColumns, new int[] {60}, 1);
		showSiteInv = isVisibleCol(visibleColumns, new int[] {60, 126}, 2);
		showStockroom = isVisibleCol(visibleColumns, new int[] {78, 79, 80, 81}, 4);
		showContractPO = isVisibleCol(visibleColumns, new int[] {159, 160, 161}, 3);
		showMinTurnAroundValue = isVisibleCol(visibleColumns, new int[] {133}, 1);
		showWeeklyCharge = isVisibleCol(visibleColumns, new int[] {134}, 1);
		showWearerBudget = isVisibleCol(visibleColumns, new int[] {137, 136}, 1);
		// The textile-controlling group checks all seven column numbers. Its columns are still
		// only added when one of the budget-related modules is present too.
		showTextileControlling = isVisibleCol(visibleColumns, new int[] {138, 139, 140, 167, 168, 169, 170}, 7);
		showSelfPayment = isVisibleCol(visibleColumns, new int[] {148}, 1);
		showSeasonalRent = isVisibleCol(visibleColumns, new int[] {158}, 1);
		showSrcPerDeliveredQty = isVisibleCol(visibleColumns, new int[] {187}, 1);
		
		showNominalCircInv      = isVisibleCol(visibleColumns, new int[] {189}, 1);
		showChargeableCircInv   = isVisibleCol(visibleColumns, new int[] {190}, 1);
		showFreeOfChargeCircInv = isVisibleCol(visibleColumns, new int[] {191}, 1);
		
		showServiceQty = isVisibleCol(visibleColumns, new int[] {196}, 1);
	}

	/**
	 * Same mapping for the product-in-service view, which numbers its columns differently. Flags
	 * not assigned here, such as the contract-PO or stockroom-dependent ones further down, keep
	 * whatever value the instance already holds: false on a fresh instance.
	 */
	private void setVisibleColumnsProdInService(String visibleColumns) {
		if (visibleColumns == null || "".equals(visibleColumns)) {
			visibleColumns = ",";
		} else {
			visibleColumns = "," + visibleColumns + ",";
		}
		showProduct     = isVisibleCol(visibleColumns, new int[] { 0, 1, 35, 36, 37 }, 5);
		showCustomer    = isVisibleCol(visibleColumns, new int[] { 49, 50, 51, 52 }, 4);
		showFinMethod   = isVisibleCol(visibleColumns, new int[] { 4, 5 }, 2);
		showSizeDef     = isVisibleCol(visibleColumns, new int[] { 2, 3 }, 2);
		// These groups are always hidden in this view. Their SQL builders then emit constant
		// placeholders, and the matching joins are left out of the FROM clause.
		showGainReason  = false;
		showLostReason  = false;
		showLostTo      = false;
		showGainFrom    = false;
		showRezValueScheme = isVisibleCol(visibleColumns, new int[] { 33, 34 }, 2);
		showEmblemTemp     = false;
		showWashProcesses  = isVisibleCol(visibleColumns, new int[] { 41, 42 }, 2);
		showSales          = false;
		showColor          = false;
		showLoadFixQty     = isVisibleCol(visibleColumns, new int[] { 54 }, 1);
		showRentQty        = isVisibleCol(visibleColumns, new int[] { 53 }, 1);
		showSiteInv        = isVisibleCol(visibleColumns, new int[] { 53 }, 1);
		showStockroom      = false;
		showContractPO     = false;
	}
	/**
	 * Returns true if the wrapped list is the bare comma (no selection), or if any of the first
	 * colNr entries of col1 appears as a ",n," token. Entries beyond colNr are never checked.
	 */
	private boolean isVisibleCol(String visibleColumns, int[] col1, int colNr){
		
		for (int i = 0; i < colNr; i++){
			String tmp = "," + col1[i] + ",";
			// A bare comma means the caller gave no column list, so every group counts as visible.
			if (",".equals(visibleColumns) || visibleColumns.indexOf(tmp) >= 0){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds the three residual-value-scheme columns. When the group is hidden, two empty
	 * constants stand in for code and description. The column count stays at three, so later
	 * positional reads such as column 51 still land on the right value.
	 */
	private String getRezValueStr(){
		if (! showRezValueScheme){
			// The hidden variant drops a description subselect, so one fewer language-ID parameter
			// will be bound.
			nrOfConditionDecrease++;
			return "PRODUCTLISTPERCUSTOMER.RESIDUALVALUESCHEME_ID,'' C0, '' C1, ";
		}
		return "PRODUCTLISTPERCUSTOMER.RESIDUALVALUESCHEME_ID, RESIDUALVALUESCHEME.CODE RVSCODE, " + 
					PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.RESIDUALVALUESCHEME_ID", "RESIDUALVALUESCHEME") +
						" RVSDESC, ";
	}
	/**
	 * Builds the lost-reason ID, code and description columns from the LR alias of GAINLOSTREASON.
	 * The alias is only joined when showLostReason is true, which is why the hidden branch must
	 * not reference it.
	 */
	private String getGainLostStr(){
		if (! showLostReason){
			nrOfConditionDecrease++;
			return "PRODUCTLISTPERCUSTOMER.LOSTREASON_ID, '' B0, '' B1, ";
		}
		return "PRODUCTLISTPERCUSTOMER.LOSTREASON_ID, LR.CODE LRCODE, " + 
				PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.LOSTREASON_ID", "GAINLOSTREASON")+
				"LRDESC, ";  
	}
	/**
	 * Gain-reason counterpart using the GR alias. Like the other optional groups, it always yields
	 * exactly three columns, at positions 39 to 41.
	 */
	private String getGainReasonStr(){
		if (! showGainReason){
			nrOfConditionDecrease++;
			return "PRODUCTLISTPERCUSTOMER.GAINREASON_ID, '' A0, '' A1, ";
		}
		return "PRODUCTLISTPERCUSTOMER.GAINREASON_ID, GR.CODE GRCODE, " + 
				PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.GAINREASON_ID", "GAINLOSTREASON")+
				" GRDESC, ";
	   
	}
	/**
	 * The emblem template description is a plain column here, not a language subselect. Both
	 * branches therefore carry no bind parameter, and the counter is left alone.
	 */
	private String getEmblemStr(){
		if (! showEmblemTemp){
			return "PRODUCTLISTPERCUSTOMER.EMBLEMTEMPLATE_ID , '' E0, '' E1, ";
		}
		return "PRODUCTLISTPERCUSTOMER.EMBLEMTEMPLATE_ID, EMBLEMTEMPLATE.CODE ETCODE, EMBLEMTEMPLATE.DESCRIPTION ETDESC, ";
	}
	/**
	 * When colour is hidden, all three positions become constants, including the ID. The COLOR
	 * table is then neither in the FROM list nor in the WHERE join.
	 */
	private String getColorStr(){
		if (! showColor){
			nrOfConditionDecrease++;
			return "'' K0, '' K1, '' K2, ";
		}
		return "COLOR.COLOR_ID CLID, COLOR.CODE CLCODE, " + 
				PersistenceDelegate.getCFsDescriptionSubSelect("COLOR.COLOR_ID", "COLOR")+
				" CLDESC, ";
	}
	/**
	 * The visible variant reads from EMPLOYEE, which is only joined when showSales is true. The
	 * hidden variant keeps the salesperson ID and pads the number and name.
	 */
	private String getSalesStr(){
		if (! showSales){
			return " PRODUCTLISTPERCUSTOMER.SALESEMPLOYEE_ID, 0 L0, '' L1,";
		}
		return "PRODUCTLISTPERCUSTOMER.SALESEMPLOYEE_ID PLPCSID, EMPLOYEE.EMPLOYEENUMBER, EMPLOYEE.NAME EMPNAME, ";
	}
	/**
	 * Washing-process ID, code and language description, at positions 65 to 67. The hidden form
	 * still returns the raw ID column.
	 */
	private String getWashStr(){
		if (! showWashProcesses){
			nrOfConditionDecrease++;
			return " PRODUCTLISTPERCUSTOMER.WASHINGPROCESS_ID, '' E0, '' E1,";
		}  
		return "PRODUCTLISTPERCUSTOMER.WASHINGPROCESS_ID, WASHINGPROCESS.CODE WPCODE, " + 
				PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.WASHINGPROCESS_ID", "WASHINGPROCESS")+
				" WPDESC, "; 
	}
	
	
	/**
	 * Turns a condition's operator code into SQL text. Code 1 gives "=", codes 11 and 12 both give
	 * LIKE, and any other code gives null.
	 */
	protected String getRelationalOperator(int index) {
    	
    	switch (index) {
			case 1:
				return "=";
			case 11:
				return "LIKE";
			case 12:
				return "LIKE";
			default: return null;
        }
    }
    /**
     * Produces the value bound for a customer filter. Operator 11 appends a wildcard, so "AB"
     * becomes "AB%". Operator 12 wraps it, giving "%AB%". Other operators bind the plain string
     * form of the value.
     */
    protected String getBinding(Object value, int relOperator) {

    	switch (relOperator){
			case 11:
				return value.toString() + "%";
			case 12:
				return "%" + value.toString() + "%";
	    	default: 
        		return value.toString();
    	}
    }
    
	/**
	 * Builds, binds and runs the product-list query and returns one ProductListPerCustomer per
	 * row. For a count select it returns a one-element list holding the count instead. It returns
	 * null when an SQLException occurs. The selection criteria object is changed along the way:
	 * control conditions are removed from it, and an ALLOWSALES value is converted.
	 */
	public ArrayList dynamicGetCollection(SelectionCriteria sc, String visibleColumn) throws ServerArchipelException {
		// Treats a missing criteria object as "no filters", so every condition lookup below can
		// run without null checks.
		if (sc == null) {
			sc = new SelectionCriteria();
		}
		

		// Plant-level setting that decides whether the on-site inventory column and its date
		// parameter are added.
		boolean recordOnSiteInventory = systemSettingsAndModulesMgr.getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),"RECORDONSITEINVENTORY");
		boolean hasRelatedLoanBilling = systemSettingsAndModulesMgr.hasModule(ABSModules.RELATEDLOANBILLING);
		// Price helper fetched from the container. It is used for weekly-charge price lookups and
		// special-size price filling.
		PricesPDHelper pdPrices =  Main.getBean(PricesPDHelper.class);
		// Reused as a one-entry batch for each row's product conversion. It is cleared before each
		// use.
		HashMap allProdConversions = new HashMap();
		int minMaxQtyToDeliverSetting = 0;
		// A failed setting read is logged, and the value stays 0. In that case the
		// min/max-quantity columns are left out, unless the web PDA setting asks for them.
		try{
			minMaxQtyToDeliverSetting = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),"MINMAXQTYTODELIVER");
		}catch (Exception e){
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
		boolean hasEdiFakt = systemSettingsAndModulesMgr.hasModule(ABSModules.EDIFAKT);
		boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
		boolean hasBM2Excess = systemSettingsAndModulesMgr.hasModule(ABSModules.BM2EXCESS);
		
		boolean hasWearerGarmentsBudget = systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERGARMENTSBUDGET);
		boolean hasTextileControlling = systemSettingsAndModulesMgr.hasModule(ABSModules.TEXTILECONTROLLING);
		boolean hasBudgetMGMInvoiceing = systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETMGMTINVOICING);
		boolean hasWebPortalBI = systemSettingsAndModulesMgr.hasModule(ABSModules.WEBPORTALBI);
		boolean hasBudgetControl = systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETCONTROL);
		// Budget BI needs both modules. It is one of three ways to enable the textile-controlling
		// columns.
		boolean hasBudgetBI = hasBudgetControl && hasWebPortalBI;
		boolean hasSelfPayingClients = systemSettingsAndModulesMgr.hasModule(ABSModules.SELFPAYINGCLIENTS);
		boolean hasCommission = systemSettingsAndModulesMgr.hasModule(ABSModules.COMMISSION);
		boolean hasBM6 = systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6);
		boolean hasUIS = systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);

		
		// Each of these three settings adds exactly one column when it equals 1. A read failure is
		// logged and leaves it at 0, so the column is omitted from both the select list and the
		// row reader.
		int settingDEFINEDEFAULTSUPPLIERPLPC = 0;
		try {
			settingDEFINEDEFAULTSUPPLIERPLPC = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "DEFINEDEFAULTSUPPLIERPLPC");
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}	
		int settingPLPCRESETRVONREISSUE = 0;
		try {
			settingPLPCRESETRVONREISSUE  = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "PLPCRESETRVONREISSUE");
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}
		
		int settingPLPCDETERMINEENDRENTDATE = 0;
		try {
			settingPLPCDETERMINEENDRENTDATE  = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "PLPCDETERMINEENDRENTDATE");
		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, e.getMessage());
		}

		boolean hasChargeSpecialSize = systemSettingsAndModulesMgr.hasModule(ABSModules.CHARGESPECIALSIZE);
		boolean hasContractManagement = systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTMANAGEMENT);
		boolean hasMasterAccManagement = systemSettingsAndModulesMgr.hasModule(ABSModules.MASTERACCOUNTMANAGEMENT);
		boolean hasContractManagementBrand = systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTMANAGEMENTBRAND);
		int settingMaxOrderQtyWebPda = systemSettingsAndModulesMgr.getIntSettingValue("MAXORDERQTYWEBPDA");
		boolean hasRentOnStock = systemSettingsAndModulesMgr.hasModule(ABSModules.RENTONSTOCK);

		// Either contract module makes the query carry the contract CTE and three contract
		// columns. That also adds one date parameter, bound first.
		boolean includeContractColumns = hasContractManagement || hasMasterAccManagement;
		
		// Only the result set and statement are closed in the finally block; this connection is
		// not closed here.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList resultArrayList = null;;
		String sqlStatement, sqlWhere, sqlFromWhere, sqlToExecute, sqlColumns = null;
		// Must be reset before the column builders run. Otherwise increments from an earlier call
		// on this instance would shrink the language-parameter count.
		nrOfConditionDecrease = 0;
		
		//get current language
		long languageID = session.getCurrentLanguage().getID();
		
		// Control flags are read and then removed from the criteria. This keeps them out of the
		// WHERE text built by getSQLWhere and out of the generic binding later.
		boolean testInvoicePeriodClosed = false;
		if (sc.getConditionForField("testInvoicePeriodClosed") != null) {
			testInvoicePeriodClosed = true;
			sc.removeCondition(sc.getConditionForField("testInvoicePeriodClosed"));
		}
		
		boolean prodInService=false;
		// Loops so that every duplicate prodInService condition is removed, not just the first.
		while (sc.getConditionForField("prodInService")!= null) {
			prodInService = true;
			sc.removeCondition(sc.getConditionForField("prodInService"));
		}
		boolean onlyActive = false;
		// The condition value must be a Boolean. Any other type fails the cast.
		if (sc.getConditionForField("onlyActive") != null) {
			onlyActive = ((Boolean)(sc.getConditionForField("onlyActive").getValue())).booleanValue();
			sc.removeCondition(sc.getConditionForField("onlyActive"));
		}
		boolean loadPrices = false;
		if (sc.getConditionForField("loadPrices") != null) {
			loadPrices = ((Boolean)(sc.getConditionForField("loadPrices").getValue())).booleanValue();
			sc.removeCondition(sc.getConditionForField("loadPrices"));
		}
		// -1 means "all customers". Then there is no customer parameter, no up-front price-list
		// load, and rows are ordered by customer.
		long customerID = -1;
		if (sc.getConditionForField("customerId") != null) {
			customerID = ((Long)(sc.getConditionForField("customerId").getValue())).longValue();
			sc.removeCondition(sc.getConditionForField("customerId"));
		}
		try {
			// Picks the column numbering that matches the caller's view before any SQL is built,
			// because every builder reads the flags it sets.
			if (prodInService) {
				setVisibleColumnsProdInService(visibleColumn);
			} else {
				setVisibleColumns(visibleColumn);
			}
			
			/*
			 * HANDLE condition for employee 1
			 */
			SelectionCriteria.ConditionObject co = null;
			boolean hasEmployee1InSc = false;
			// Null entries are skipped. A sales-employee-1 filter needs the EMPLOYEE join, so it
			// forces showSales on below.
			if (sc.getConditions() != null) {
				Iterator it = sc.getConditions().iterator();
				while (it.hasNext()) {
					co = (SelectionCriteria.ConditionObject)it.next();
					if (co == null) {
						continue;
					}
					
					if (co.getField().equals("PLPC_SALESEMPLOYEE1_NAME")) {
						hasEmployee1InSc = true;
					}
				}
			}
			if (hasEmployee1InSc) {
				showSales = true;
			}
			// Each of these filters references the CUSTOMER table in the WHERE clause. Listing any
			// of them forces CUSTOMER and CURRENCY into the FROM list through showCustomer.
			boolean connectedCustomerTable = sc.getConditionForField("PostalZipCode") != null || sc.getConditionForField("DeliveryZipCode") != null || sc.getConditionForField("InvoicingZipCode") != null || sc.getConditionForField("City") != null
				 || sc.getConditionForField("BillToCustomerNumber") != null || sc.getConditionForField("MasterAccountNumber") != null || sc.getConditionForField("Chain") != null || sc.getConditionForField("NationalAccount") != null 
				 || sc.getConditionForField("Ranking") != null || sc.getConditionForField("SalesArea") != null
				 || sc.getConditionForField("searchName") != null || sc.getConditionForField("customerNumber") != null ;
			
			// Price loading also needs the customer columns. The row reader builds a Customer and
			// fills prices from them.
			if (loadPrices || connectedCustomerTable) {
				showCustomer = true;
			}
			
			// Today's date, used for every price-list and discount-list lookup during this call.
			Date currDate = Date.valueOf(LocalDate.now());
			
			Customer cust = null;
			HashMap allPricelists = null;
			HashMap allDiscountlists = null;
			long prevCustomerID = 0;
			// With a single known customer, its price and discount lists are loaded once here.
			// prevCustomerID then stops the row loop from loading them again.
			if (customerID > 0 && loadPrices) {
				cust = new Customer(customerID);
				allPricelists = pdProductListPerCustomer.getAllPricelists(cust, currDate);
				allDiscountlists = pdProductListPerCustomer.getAllDiscountlists(cust, currDate);
				prevCustomerID = customerID;
			}
			
			// Fixed head of the select list. Positions 1 to 28 are plain PRODUCTLISTPERCUSTOMER
			// fields; 29 to 38 are product, finishing method and size; 39 to 53 are the gain,
			// lost, competitor and residual groups; and it runs on to PCLPCID at position 117. The
			// row reader uses these positions as literal numbers. Any column inserted here shifts
			// every later read.
			sqlColumns = " distinct PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID, "+
							"PRODUCTLISTPERCUSTOMER.DATEACTIVE, PRODUCTLISTPERCUSTOMER.DATEINACTIVE, "+
							"PRODUCTLISTPERCUSTOMER.CODEUNIQUELY, PRODUCTLISTPERCUSTOMER.SOILWEIGHT, "+
							"PRODUCTLISTPERCUSTOMER.ONSITEINVENTORYCOUNT, PRODUCTLISTPERCUSTOMER.RENTPRICEPERFREQUENCY, "+
							"PRODUCTLISTPERCUSTOMER.CHANGESPERWEEK, PRODUCTLISTPERCUSTOMER.PERCENTAGEAFTERDEPRECIATION, "+
							"PRODUCTLISTPERCUSTOMER.BILLINGMETHOD, PRODUCTLISTPERCUSTOMER.SOILCOUNTMETHOD, "+
							"PRODUCTLISTPERCUSTOMER.SRCMETHOD, PRODUCTLISTPERCUSTOMER.CLEANCOUNT, "+
							"PRODUCTLISTPERCUSTOMER.SRCPERCENTAGESOILCOUNT, PRODUCTLISTPERCUSTOMER.SRCPERCENTAGEINVENTORY, "+
							"PRODUCTLISTPERCUSTOMER.SRCQUANTITY, PRODUCTLISTPERCUSTOMER.SRCFREQUENCY, "+
							"PRODUCTLISTPERCUSTOMER.CHARGEOVERUSE, PRODUCTLISTPERCUSTOMER.CHARGESTOCKROOMINVENTORY, "+
							"PRODUCTLISTPERCUSTOMER.MINIMUMTURNAROUND, PRODUCTLISTPERCUSTOMER.MINIMUMQUANTITY, "+
							"PRODUCTLISTPERCUSTOMER.QTYFREEOFCHARGE, PRODUCTLISTPERCUSTOMER.CUSTOMCODE, "+
							"PRODUCTLISTPERCUSTOMER.CUSTOMDESCRIPTION, PRODUCTLISTPERCUSTOMER.CUSTOMBUNDLESIZE, "+
							"PRODUCTLISTPERCUSTOMER.DELAYEDEVENEXCHANGE, PRODUCTLISTPERCUSTOMER.SYSTEMUSER_ID, "+
							" PRODUCTLISTPERCUSTOMER.TIMESTAMP, "+
							
							"PRODUCTLISTPERCUSTOMER.PRODUCT_ID, PRODUCT.CODE, "+
							PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.PRODUCT_ID", "PRODUCT") +" PRODUCTDESC, "+
							"PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID, FINISHINGMETHOD.CODE FMCODE, "+
							PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID", "FINISHINGMETHOD") +" FMDESC, FINISHINGMETHOD.COLOR, "+
							"PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID, SIZEDEFINITION.CODE SDCODE, "+
							PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID", "SIZEDEFINITION")+
							"SDDESC, "+getGainReasonStr()+getGainLostStr()+
							"PRODUCTLISTPERCUSTOMER.GAINCOMPETITOR_ID, GC.CODE GCCODE, GC.NAME GCNAME, "+
							"PRODUCTLISTPERCUSTOMER.LOSTCOMPETITOR_ID, LC.CODE LCCODE, LC.NAME LCNAME, "+
							getRezValueStr()+
							"PRODUCT.TYPEOFMERCHANDISE, PRODUCT.PACK, PRODUCT.MODEL, 0 D0, PRODUCTLISTPERCUSTOMER.INVENTORYBILLINGTYPE,  "+
							getEmblemStr()+
							"PRODUCTLISTPERCUSTOMER.AUTOMATICSALES, PRODUCTLISTPERCUSTOMER.CUSTOMERRELATED, PRODUCTLISTPERCUSTOMER.AUTOREPLAFTERLIFETIME, "+
							getWashStr()+
							"PRODUCTLISTPERCUSTOMER.SEASONTYPE_ID, SEASONTYPE.CODE STCODE, "+
							PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.SEASONTYPE_ID", "SEASONTYPE")+
							" STDESC, PRODUCTLISTPERCUSTOMER.SPECIFICPUTUPTYPE, PRODUCTLISTPERCUSTOMER.CUSTOMER_ID PLPCCID, "+
							(!showCustomer ? " 0 F0,'' F1, " :" CUSTOMER.CUSTOMERNUMBER CUSTNO, CUSTOMER.NAME CUSTNAME,")+
							(!showCustomer ? " 0 G0,'' G1,0 G2, ":"CURRENCY.CURRENCY_ID CID, CURRENCY.CODE CCODE, CURRENCY.DECIMALS,")+
 							" PRODUCTLISTPERCUSTOMER.STRAIGHTEVENEXCHANGE, PRODUCTLISTPERCUSTOMER.EANNUMBER, "+
 							" PRODUCTLISTPERCUSTOMER.FINISHINGCODE_ID PLPCFCID, FINISHINGCODE.FINISHINGCODE FCCODE, "+
 							getColorStr()+
 							getSalesStr()+
							"PRODUCTLISTPERCUSTOMER.CHARGEWASHESONLYFORCOG, "+
							"PRODUCTLISTPERCUSTOMER.RETURNSTOCKALLOWED, "+
							"PRODUCTLISTPERCUSTOMER.MAXWASHES, "+
							"PRODUCTLISTPERCUSTOMER.NUMBERWASHESSPECIALTREATMENT, "+
							"PRODUCTLISTPERCUSTOMER.DEPOSITSTOCKALLOWED CDEPALLOWED, PRODUCTLISTPERCUSTOMER.DEPOSITSTOCKLOCATION, PRODUCTLISTPERCUSTOMER.DEPOSITSTOCKCHARGEPERCENTAGE,"+
							(!showCustomer ? " '' M0,  " :"CUSTOMER.DEPOSITSTOCKALLOWED, ")+
							"PRODUCTLISTPERCUSTOMER.ALLOWTOREPLACE, PRODUCTLISTPERCUSTOMER.REMARK, "+
							"PRODUCTLISTPERCUSTOMER.WEARERGARMENTSBUDGETVALUE, "+
							"PRODUCTLISTPERCUSTOMER.LOCATION, "+
							"PRODUCTLISTPERCUSTOMER.CHARGERESVALUENEWONLY, "+
							"PRODUCTLISTPERCUSTOMER.UNIQUELOCATION, "+
							"PRODUCTLISTPERCUSTOMER.AUTOREPLACEMENTDIFFERENCE, "+
							"PRODUCTLISTPERCUSTOMER.PRICEUSAGE, "+
							"PRODUCTLISTPERCUSTOMER.SRCCHARGERENT, "+
							"PRODUCTLISTPERCUSTOMER.SPECIFICFILLPERCENTAGE, "+
							" PRODUCTLISTPERCUSTOMER.IMAGECARE, "+
							"PRODUCTLISTPERCUSTOMER.CHARGERENTNORETURNPOOLAFTERWKS, "+
							"PRODUCTLISTPERCUSTOMER.BM1RENTCPWMAX,  "+
							
							" TCS.TREATMENTCHECKSCHEME_ID, TCS.CODE TCSCODE, TCS.DESCRIPTION TCSDESC, " +
							
							"PRODUCTLISTPERCUSTOMER.BUDGETRELEVANT, "+
							"PRODUCTLISTPERCUSTOMER.CLIENTFILTERSTANDARD, " +
							
							"LL.LABELLAYOUT_ID, LL.CODE LLCODE, LL.DESCRIPTION LLDESC, " +
							
							" ( "
							+ "   select min(pcl.productconversion_id) " + 
							"    from productconversionline pcl, productconversion pc " + 
							"   where pcl.sourceplpc_id = productlistpercustomer.productlistpercustomer_id " + 
							"     and pc.productconversion_id = pcl.productconversion_id " + 
							"     and pc.status = ? " +  
							" ) PCLPCID " +
							
							"";
			
			// Adds one column, P00: the fixed rent quantity for billing method 1 lines whose
			// CHANGESPERWEEK is 'N'. It sums the current standard delivery lines that are
			// season-free or in this week's season, and that have no year-week, week or date stop
			// today. It carries thirteen placeholders, bound in the same order further down.
			if (showLoadFixQty) {
				sqlColumns += ", case when PRODUCTLISTPERCUSTOMER.Billingmethod = 1 and PRODUCTLISTPERCUSTOMER.Changesperweek = 'N' then " +
					" ( select coalesce(sum(SDL1.FIXEDRENTQUANTITY), 0) "+
					"     from STANDARDDELIVERYLINE SDL1 " +
					"     where SDL1.PRODUCTLISTPERCUSTOMER_ID = PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID " +
					"       and ? between SDL1.DATEACTIVE and SDL1.DATEINACTIVE " +
					"       and ( nvl(SDL1.SEASON_ID, 0) = 0 or " +  //or season is in current week
					"               exists (select 1 from SEASONWEEK SW " +
					"                        where SW.SEASON_ID = SDL1.SEASON_ID " +
					"                        and SW.WEEKNUMBER = ?)) " +
					"       and not exists (select 1 from temporarydeliverystop yws " +
					"          where yws.standarddeliveryline_id = sdl1.standarddeliveryline_id " +
					"            and yws.tempstoprentforyearweek = 'Y' " +
					"            and yws.temporarystopstartyear != 0 " +
					"            and ((? = yws.temporarystopstartyear and " +
					"                  ? >= yws.tempstopstartweekforyear) or " +
					"                  ? > yws.temporarystopstartyear) " +
					"            and ((? = yws.temporarystopendyear and " +
					"                  ? <= yws.tempstopendweekforyear) or " +
					"                  ? < yws.temporarystopendyear)) " +
					"       and not exists (select 1 from temporarydeliverystop ws " + 
					"          where ws.standarddeliveryline_id = sdl1.standarddeliveryline_id " +
					"            and ws.tempstoprentforweek = 'Y' " +
					"            and ws.temporarystopstartweek != 0 " +
					"            and ((ws.temporarystopstartweek <= ws.temporarystopendweek and " +
					"                 ? between ws.temporarystopstartweek and ws.temporarystopendweek) or " +
					"                 (ws.temporarystopstartweek > ws.temporarystopendweek and " +
					"                 (? > ws.temporarystopstartweek or " +
					"                  ? < ws.temporarystopendweek)))) " +
					"       and not exists (select 1 from temporarydeliverystop ws " + 
					"          where ws.standarddeliveryline_id = sdl1.standarddeliveryline_id " + 
					"            and ws.tempstoprentfordate = 'Y' " + 
					"            and ws.startdate <= ? " +
					"            and ws.enddate >= ? ) " +
					" ) else null end P00"; 
			}
			
										
			// Sums rental quantity adjustments up to the bound date. The sum covers all
			// distribution points in the customer's departments with the same product, size and
			// finishing method as this list row.
			String sqlCirculatingInventory =  ",\n" +
					"(select sum(RQA.QUANTITY)\n" +
					"  from RENTALQTYADJUSTMENT        RQA,\n" +
					"       PRODUCTLISTPERDISTRIBPOINT PLPDP,\n" +
					"       DISTRIBUTIONPOINT          DIP,\n" +
					"       DEPARTMENT                 DEP\n" +
					"   where RQA.PRODUCTLISTPERDISTRIBPOINT_ID =\n" +
					"       PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID\n" +
					"   and PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n" +
					"   and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n" +
					"   and DEP.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID\n" +
					"   and PLPDP.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID\n" +
					"   and PLPDP.SIZEDEFINITION_ID = PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID\n" +
					"\t and PLPDP.FINISHINGMETHOD_ID = PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID\n" +
					"\t and RQA.ADJUSTMENTDATE <= ?\n" +
					"   ) as FGETRQA\n";
			
			
			// Exactly one rent-quantity column is added either way, each with one date
			// placeholder: the related-loan function or the circulating-inventory subquery.
			if (showRentQty) {
				sqlColumns += hasRelatedLoanBilling
						? ", f_get_rqa_forRelLoanBilling(PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID, ?) FGETRQALOAN"
						:  sqlCirculatingInventory;
			}
			
			// The on-site inventory sum only applies when the soil count method is positive and
			// the size code is not '*'; otherwise the column is 0. It adds one date placeholder.
			if (recordOnSiteInventory && showSiteInv) {
				sqlColumns += "\n,  case \n" +                                                                                                                              
			             "           when (PRODUCTLISTPERCUSTOMER.SOILCOUNTMETHOD > 0 and SIZEDEFINITION.CODE <> '*') then " +                                                                      
			             "            (select COALESCE(sum(OSIA.QUANTITY), 0) \n" +                                                                  
			             "                                      from ONSITEINVENTORYADJUSTMENT OSIA, " +                                                                 
			             "                                           (select distinct B.PRODUCTLISTPERDISTRIBPOINT_ID, " +                                               
			             "                                                            B.PRODUCTLISTPERCUSTOMER_ID " +                                                
			             "                                              from STANDARDDELIVERYLINE B) TT " +                                                          
			             "                                     where OSIA.PRODUCTLISTPERDISTRIBPOINT_ID = " +                                                        
			             "                                           TT.PRODUCTLISTPERDISTRIBPOINT_ID " +                                                          
			             "                                       and TT.PRODUCTLISTPERCUSTOMER_ID = " +                                                               
			             "                                           PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID " +                                             
			             "                and OSIA.INVENTORYDATE <= ? )\n " +
			             "           else \n" +           
			             "            0 \n" +                                                                                                                                                    
			             "         end   FGETOSIA \n";
			}
			
			// When asked, the flag is 'N' if the customer has an activity cutoff date earlier than
			// the list row's inactive date; otherwise it is 'Y'. Either branch adds one column
			// with no placeholder.
			if (testInvoicePeriodClosed) {
				//has activities
				sqlColumns += ",CASE WHEN EXISTS " +
									 "    (SELECT CA.CUTOFFDATE " +
									 "       FROM CUSTOMERACTIVITIES CA " +
									 "      WHERE ACTIVITY.ACTIVITY_ID = CA.ACTIVITY_ID " +
									 "        AND CA.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID " +
									 "        AND CA.CUTOFFDATE IS NOT NULL " +
									 "        AND PRODUCTLISTPERCUSTOMER.DATEINACTIVE > CA.CUTOFFDATE) " +
									 "    THEN " +
									 "    'N' " +
									 "   ELSE " +
									 "     'Y' " +
									 " END  P01";
			}else {
				// Constant 'Y' keeps this position filled, so the reader's invoicePeriodClosed
				// read stays aligned.
				sqlColumns += ", 'Y' P0 ";
			}
			
			// These always-present columns are read straight after the optional quantity columns,
			// in this exact order.
			sqlColumns += ",PRODUCTLISTPERCUSTOMER.INVOICEFREQRELATEDRENTPRICE, " + 
							"PRODUCTLISTPERCUSTOMER.TOTALINCIRCULATION, " +
							"PRODUCTLISTPERCUSTOMER.TOTALINCIRCULATIONCHARGED, " +
							"PRODUCT.ACTIVE PACTIVE, " + 
							"FINISHINGMETHOD.ACTIVE FMACTIVE";

			//employee 2
			sqlColumns += ", PRODUCTLISTPERCUSTOMER.SALESEMPLOYEE2_ID, EMPLOYEE2.NAME EMPLNAME, PRODUCTLISTPERCUSTOMER.ALLOWRETURNTOSTOCK ";
			
			// Min and max quantities are selected when either setting is 1 or 2. The reader
			// repeats the same test, so both sides add or skip two columns together.
			if (minMaxQtyToDeliverSetting == 1 || minMaxQtyToDeliverSetting == 2 || settingMaxOrderQtyWebPda == 1 || settingMaxOrderQtyWebPda == 2) {
				sqlColumns += " , PRODUCTLISTPERCUSTOMER.MINQTYTODELIVER, PRODUCTLISTPERCUSTOMER.MAXQTYTODELIVER ";
			}
			
			// Five columns: order ID, number, expiry date, line ID and line number. The reader
			// skips the dependent ones when an ID is null.
			if(showContractPO){
				sqlColumns+=" , PRODUCTLISTPERCUSTOMER.CONTRACTPURCHASEORDER_ID, CONTRACTPURCHASEORDER.PURCHASEORDERNUMBER, "+
						"CONTRACTPURCHASEORDER.EXPIRATIONDATE CPOEXPDATE , "+
						"PRODUCTLISTPERCUSTOMER.CONTRACTPURCHASEORDERLINE_ID, CONTRACTPURCHASEORDERLINE.LINENUMBER ";
				
			}
			if(showStockroom){
				sqlColumns+=" , PRODUCTLISTPERCUSTOMER.DEFAULTSTOCKROOM_ID, PRODUCTLISTPERCUSTOMER.FIXEDSTOCKROOM ";						
			}
			
			// The cost specification's code and description are selected, but not its ID. The
			// reader therefore builds the specification with a placeholder ID of -1.
			sqlColumns +=" , CCS.CODE CCSCODE, CCS.DESCRIPTION CCSDESC, PRODUCTLISTPERCUSTOMER.CHARGESERVICECOSTS, PRODUCTLISTPERCUSTOMER.CHARGESERVICECOSTSFOR, PRODUCTLISTPERCUSTOMER.CHARGEWASHESPACK ";
			
			// The weighing-category description subselect gets the language ID as a literal. It
			// adds no placeholder and is not counted in nrOfConditionDecrease.
			sqlColumns += " , PRODUCTLISTPERCUSTOMER.SPECIFICWEIGHINGCATEGORY_ID, PRODUCTLISTPERCUSTOMER.COSTPRICEINCLWASHSALESPRICE, " +
					" PRODUCTLISTPERCUSTOMER.COSTPRICEINCLRENTPRICE, PRODUCTLISTPERCUSTOMER.COSTPRICEINCLWEIGHTPRICE, PRODUCTLISTPERCUSTOMER.COSTPRICEINCLCOSTREPORTPRICE, " + 
					PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.SPECIFICWEIGHINGCATEGORY_ID", "weighingcategory",  String.valueOf(languageID)) + 
					" PLPCSPECIFICDESC," +	
					"(select wcl.code from weighingcategory_link wcl where wcl.weighingcategory_link_id=PRODUCTLISTPERCUSTOMER.SPECIFICWEIGHINGCATEGORY_ID) WCLCODE," +
					"(select p.theoreticalweight from product p where p.product_id = PRODUCTLISTPERCUSTOMER.PRODUCT_ID) PTHEORETICALW," +
					"(select p.weighingcategory_id from product p where p.product_id=PRODUCTLISTPERCUSTOMER.PRODUCT_ID) PWEIGHINGCAT";
			
			if (hasEdiFakt) {
				sqlColumns += ", PRODUCTLISTPERCUSTOMER.NANNUMBER ";
			}

			sqlColumns += ", PRODUCTLISTPERCUSTOMER.BM4ALLOWSALES ";
			
			if (hasInternalCalc) {
				sqlColumns += ", PRODUCTLISTPERCUSTOMER.INTERNALCALCPERCENTAGELOG, PRODUCTLISTPERCUSTOMER.INTERNALCALCPERCENTAGECOG ";
			}
			
			// Product-group and activity descriptions also embed the language as a literal, so
			// they carry no bind parameter.
			sqlColumns +=  ", PRODUCTGROUP.PRODUCTGROUP_ID, PRODUCTGROUP.CODE PGCODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCTGROUP.PRODUCTGROUP_ID", "PRODUCTGROUP", String.valueOf(languageID));
			
			sqlColumns +=  " PGDESC , ACTIVITY.ACTIVITY_ID, ACTIVITY.CODE ACTCODE, " + PersistenceDelegate.getCFsDescriptionSubSelect("ACTIVITY.ACTIVITY_ID", "ACTIVITY", String.valueOf(languageID));
			
			sqlColumns +=  " ACTDESC, PRODUCTLISTPERCUSTOMER.RENTBUSINESSUNIT_ID,\n" + 
			               "\t\t\t            BU.CODE BUCODE,\n" + 
			               "\t\t\t            BU.DESCRIPTION BUDESC ";
			
			// Actual chargeable circulation, from adjustments up to today excluding sample items.
			// It relies on the PLPD alias, which is only joined under the same condition further
			// down.
			if((showMinTurnAroundValue || showWeeklyCharge) && hasBM2Excess){
					sqlColumns+=" , nvl((select sum(rqa.quantity)\n" +
					 "  from rentalqtyadjustment rqa\n" +
					 " where rqa.adjustmentDate <= trunc(sysdate)\n" +
					 "   and rqa.origin <> 2 /*not Loan*/\n" +
					 "   and rqa.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id\n" +
					 "   and rqa.sampleitem = 'N'\n" +
					 "),0) actual_chargeable_circ_inv ";
			}
			
			if(showWearerBudget && hasWearerGarmentsBudget){
				  sqlColumns+=", PRODUCTLISTPERCUSTOMER.ALLOWMODIFICATIONSFORSALES, PRODUCTLISTPERCUSTOMER.ALLOWMODIFICATIONSFORRENT";
			}
			// Thirteen columns: budget usage, then three budget definitions (general, rent, sales)
			// of ID, code, description, start and end date each.
			if(showTextileControlling && (hasTextileControlling || hasBudgetMGMInvoiceing || hasBudgetBI)){
				 sqlColumns+=", PRODUCTLISTPERCUSTOMER.BUDGETUSAGE, "
				 		+" PRODUCTLISTPERCUSTOMER.CUSTOMERBUDGETDEFINITION_ID CBDID, "
				 		+ "CUSTOMERBUDGETDEFINITION.CODE CBDCODE, CUSTOMERBUDGETDEFINITION.DESCRIPTION CBDDESC, "
				 		+ "CUSTOMERBUDGETDEFINITION.STARTDATE CBDSTARTD, CUSTOMERBUDGETDEFINITION.ENDDATE CBDENDDATE "
				 		+ ", PRODUCTLISTPERCUSTOMER.RENTCUSTBUDGETDEFINITION_ID, "
				 		+ " CUSTOMERBUDGETDEFINITIONRENT.CODE CBDR, CUSTOMERBUDGETDEFINITIONRENT.DESCRIPTION CBDRDESC, "
				 		+ " CUSTOMERBUDGETDEFINITIONRENT.STARTDATE CBDRSTARTDATE, CUSTOMERBUDGETDEFINITIONRENT.ENDDATE CBDRENDDATE "
				 		+ ", PRODUCTLISTPERCUSTOMER.SALESCUSTBUDGETDEFINITION_ID, "
				 		+ " CUSTOMERBUDGETDEFINITIONSALES.CODE CBDSCODE, CUSTOMERBUDGETDEFINITIONSALES.DESCRIPTION CBDSDESC, "
				 		+ " CUSTOMERBUDGETDEFINITIONSALES.STARTDATE CBDSSTARTDATE, CUSTOMERBUDGETDEFINITIONSALES.ENDDATE CBDSENDDATE ";
			}
			
			if (showSelfPayment && hasSelfPayingClients) {
				sqlColumns += ", PRODUCTLISTPERCUSTOMER.SELFPAYMENT ";
			}
			
			if (hasCommission) {
				sqlColumns += ", PRODUCTLISTPERCUSTOMER.COMMISSIONPAYABLE, PRODUCTLISTPERCUSTOMER.COMMISSIONENDDATE ";
			}
			
			if (hasRelatedLoanBilling) {
				sqlColumns += ", PRODUCTLISTPERCUSTOMER.NOTCHARGEOUTSTANDINGLOANS ";
			}
			
			sqlColumns += ", PRODUCTLISTPERCUSTOMER.SRCPERCENTAGEBILLEDQTY ";
					
			if (settingDEFINEDEFAULTSUPPLIERPLPC == 1) {
				sqlColumns += ", PRODUCTLISTPERCUSTOMER.DEFAULTSUPPLIER_ID ";
			}
			
			if(settingPLPCRESETRVONREISSUE == 1){
				sqlColumns += ", PRODUCTLISTPERCUSTOMER.RESETRVUPONREISSUE ";
			}
					
			if(settingPLPCDETERMINEENDRENTDATE == 1){
				sqlColumns += ", PRODUCTLISTPERCUSTOMER.ENDRENTDATEMETHOD ";
			}
			
			if (showSeasonalRent) {
				sqlColumns += ", PRODUCTLISTPERCUSTOMER.SEASONALRENT ";
			}
		
			sqlColumns += ", PRODUCTLISTPERCUSTOMER.SHOWFOCRENTONINVOICE," +
					 "  PRODUCTLISTPERCUSTOMER.ALLOWPREWASH," +
					 " PRODUCTLISTPERCUSTOMER.GDIMPORTRELEVANT ";
			
			// Evaluated again by the row reader, so the column and its read stay paired.
			if (shouldConsiderMinResValAmt()) {
				sqlColumns += ", PRODUCTLISTPERCUSTOMER.MINRESIDUALVALUEAMOUNT ";
			}
			
			// COEFF is always selected. The reader consumes it only when prices are loaded and
			// skips it otherwise.
			sqlColumns += ", (select CC.CONTRACTCOEFFICIENT from CUSTOMER CC where CC.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID) COEFF ";
			
			// These columns read from the QRY_CONTRACTCUSTPLPC CTE, which is prepended to the
			// final SQL only under the same condition.
			if (includeContractColumns) {
				sqlColumns += ", (QRY_CONTRACTCUSTPLPC.CODE) CONTRACTNO, " +
						" (QRY_CONTRACTCUSTPLPC.STARTDATE) CCSTARTDATE, " + 
						" (QRY_CONTRACTCUSTPLPC.ENDDATE) CCENDDATE";
			}
			
			sqlColumns += ", PRODUCT.RECORDPASSIVESTOCK ";
			
			if (hasRentOnStock) {
				sqlColumns += ", PRODUCTLISTPERCUSTOMER.CHARGERENTONSTOCK , PRODUCTLISTPERCUSTOMER.RENTONSTOCKSTOCKCHARGEPERCENTAGE ";
			}
			
			if (hasContractManagementBrand) {
				sqlColumns += " ,CONTRACTPRODUCTMISCELLANEOUS.BRANDLESS ";
			}
			
			// Both ranking columns are always selected. The reader skips them when the product is
			// hidden.
			sqlColumns += ", PRODUCT.PRODUCTRANKING_ID " + 
			    " , (select PR.RANKING from PRODUCTRANKING PR where PR.PRODUCTRANKING_ID = PRODUCT.PRODUCTRANKING_ID) RANKING ";
			
			if (showSrcPerDeliveredQty) {
				sqlColumns += ", PRODUCTLISTPERCUSTOMER.SRCPERCENTAGEDELIVEREDQTY ";
			}

			// Free of charge is nominal minus chargeable. For example, 50 nominal and 42
			// chargeable give 8.
			if(showNominalCircInv){
				sqlColumns += ", CIRCINV.NOMINALCIRCINV";
			}
			if(showChargeableCircInv){
				sqlColumns += ", CIRCINV.CHARGEABLECIRCINV";
			}
			if(showFreeOfChargeCircInv){
				sqlColumns += ", CIRCINV.NOMINALCIRCINV - CIRCINV.CHARGEABLECIRCINV";
			}
			
			// Requires the PLPCBM6 left join added in the FROM clause under the same module check.
			if(hasBM6){
				sqlColumns += ", PLPCBM6.WEEKLYUSAGE";
			}
			
			// Optional joins mirror the optional columns, so every alias used in the select list
			// is defined. Some aliases, such as CONTRACTPRODUCTPLPC, are joined when either the
			// contract columns or the brand module need them.
			sqlFromWhere = " from PRODUCTLISTPERCUSTOMER " +
							" left outer join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = PRODUCTLISTPERCUSTOMER.RENTBUSINESSUNIT_ID " + 
							" left outer join TREATMENTCHECKSCHEME TCS on TCS.TREATMENTCHECKSCHEME_ID = PRODUCTLISTPERCUSTOMER.TREATMENTCHECKSCHEME_ID " +
							" left outer join LABELLAYOUT LL on LL.LABELLAYOUT_ID = PRODUCTLISTPERCUSTOMER.DELIVERYLABELLAYOUT_ID "+
							(! showGainReason ? "":"  left outer join GAINLOSTREASON GR on PRODUCTLISTPERCUSTOMER.GAINREASON_ID = GR.GAINLOSTREASON_ID ") +
							(! showLostReason ? "" : "  left outer join GAINLOSTREASON LR on PRODUCTLISTPERCUSTOMER.LOSTREASON_ID = LR.GAINLOSTREASON_ID ")+
							"                     left outer join COMPETITOR GC on PRODUCTLISTPERCUSTOMER.GAINCOMPETITOR_ID = GC.COMPETITOR_ID "+ 
							"                     left outer join COMPETITOR LC on PRODUCTLISTPERCUSTOMER.LOSTCOMPETITOR_ID = LC.COMPETITOR_ID " + 
							(! showEmblemTemp ? "":"  left outer join EMBLEMTEMPLATE on PRODUCTLISTPERCUSTOMER.EMBLEMTEMPLATE_ID = EMBLEMTEMPLATE.EMBLEMTEMPLATE_ID ")+
							(! showWashProcesses ? "" :"  left outer join WASHINGPROCESS on PRODUCTLISTPERCUSTOMER.WASHINGPROCESS_ID = WASHINGPROCESS.WASHINGPROCESS_ID ")+

							(!showTextileControlling ? "":
								" left outer join CUSTOMERBUDGETDEFINITION " +
								" on PRODUCTLISTPERCUSTOMER.CUSTOMERBUDGETDEFINITION_ID = CUSTOMERBUDGETDEFINITION.CUSTOMERBUDGETDEFINITION_ID " +
								" left outer join CUSTOMERBUDGETDEFINITION CUSTOMERBUDGETDEFINITIONRENT " +
								" on PRODUCTLISTPERCUSTOMER.RENTCUSTBUDGETDEFINITION_ID = CUSTOMERBUDGETDEFINITIONRENT.CUSTOMERBUDGETDEFINITION_ID " +
								" left outer join CUSTOMERBUDGETDEFINITION CUSTOMERBUDGETDEFINITIONSALES " +
								" on PRODUCTLISTPERCUSTOMER.SALESCUSTBUDGETDEFINITION_ID = CUSTOMERBUDGETDEFINITIONSALES.CUSTOMERBUDGETDEFINITION_ID ")+
							
							"                     left outer join SEASONTYPE on PRODUCTLISTPERCUSTOMER.SEASONTYPE_ID = SEASONTYPE.SEASONTYPE_ID " + 
							"                     left outer join FINISHINGCODE on PRODUCTLISTPERCUSTOMER.FINISHINGCODE_ID = FINISHINGCODE.FINISHINGCODE_ID " +
							"                     left outer join EMPLOYEE EMPLOYEE2 on PRODUCTLISTPERCUSTOMER.SALESEMPLOYEE2_ID = EMPLOYEE2.EMPLOYEE_ID " + 
							(! showSales ? "":"    left outer join EMPLOYEE on PRODUCTLISTPERCUSTOMER.SALESEMPLOYEE_ID = EMPLOYEE.EMPLOYEE_ID ")+
							(! showRezValueScheme ? "":" left outer join RESIDUALVALUESCHEME on PRODUCTLISTPERCUSTOMER.RESIDUALVALUESCHEME_ID = RESIDUALVALUESCHEME.RESIDUALVALUESCHEME_ID  ")+
							" LEFT OUTER JOIN CUSTOMERCOSTSPECIFICATION CCS ON CCS.CUSTOMERCOSTSPECIFICATION_ID = PRODUCTLISTPERCUSTOMER.CUSTOMERCOSTSPECIFICATION_ID  " +
							
							(!showContractPO ? "" : " left outer join CONTRACTPURCHASEORDER on CONTRACTPURCHASEORDER.CONTRACTPURCHASEORDER_ID = PRODUCTLISTPERCUSTOMER.CONTRACTPURCHASEORDER_ID " +
							" left outer join CONTRACTPURCHASEORDERLINE on CONTRACTPURCHASEORDERLINE.CONTRACTPURCHASEORDERLINE_ID = PRODUCTLISTPERCUSTOMER.CONTRACTPURCHASEORDERLINE_ID ")+
							
							(!includeContractColumns ? "" : " left outer join QRY_CONTRACTCUSTPLPC on QRY_CONTRACTCUSTPLPC.PRODUCTLISTPERCUSTOMER_ID =  PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID")+

							(!includeContractColumns && !hasContractManagementBrand ? "" : " left outer join CONTRACTPRODUCTPLPC on CONTRACTPRODUCTPLPC.PRODUCTLISTPERCUSTOMER_ID =  PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID")+
							
							(!hasContractManagementBrand ? "" : " left outer join CONTRACTPRODUCTMISCELLANEOUS \n" + 
									"                     \t  on CONTRACTPRODUCTMISCELLANEOUS.CONTRACTPRODUCT_ID = CONTRACTPRODUCTPLPC.CONTRACTPRODUCT_ID ")+
					
							(! (showMinTurnAroundValue || showWeeklyCharge) || ! hasBM2Excess ? "" : 
								" left outer join STANDARDDELIVERYLINE SDL on SDL.PRODUCTLISTPERCUSTOMER_ID = PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID\n"+
								" left outer join PRODUCTLISTPERDISTRIBPOINT PLPD\n"+
								"    on SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID ")+
					
						    (! (showNominalCircInv || showChargeableCircInv || showFreeOfChargeCircInv) ? "" : 
								" left outer join (select PLPD.PRODUCT_ID,\r\n" + 
								"                                         PLPD.FINISHINGMETHOD_ID,\r\n" + 
								"                                         PLPD.SIZEDEFINITION_ID,\r\n" + 
								"                                         DP.CUSTOMER_ID,\r\n" + 
								"                                         sum(RQA.QUANTITY) as NOMINALCIRCINV,\r\n" + 
								"                                         sum(case\r\n" + 
								"                                               when RQA.SAMPLEITEM = 'N' then\r\n" + 
								"                                                RQA.QUANTITY\r\n" + 
								"                                               else\r\n" + 
								"                                                0\r\n" + 
								"                                             end) as CHARGEABLECIRCINV\r\n" + 
								"                                    from RENTALQTYADJUSTMENT RQA\r\n" + 
								"                                    join PRODUCTLISTPERDISTRIBPOINT PLPD\r\n" + 
								"                                      on RQA.PRODUCTLISTPERDISTRIBPOINT_ID =\r\n" + 
								"                                         PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\r\n" + 
								"                                    join DISTRIBUTIONPOINT CP\r\n" + 
								"                                      on CP.DISTRIBUTIONPOINT_ID =\r\n" + 
								"                                         PLPD.DISTRIBUTIONPOINT_ID\r\n" + 
								"                                    join DEPARTMENT DP\r\n" + 
								"                                      on DP.DEPARTMENT_ID = CP.DEPARTMENT_ID\r\n" + 
								"                                   where RQA.ADJUSTMENTDATE <= sysdate \r\n" +
								"                                     and RQA.ORIGIN <> 2\r\n" + 
								"                                   group by PLPD.PRODUCT_ID,\r\n" + 
								"                                            PLPD.FINISHINGMETHOD_ID,\r\n" + 
								"                                            PLPD.SIZEDEFINITION_ID,\r\n" + 
								"                                            DP.CUSTOMER_ID) CIRCINV\r\n" + 
								"                    on CIRCINV.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID\r\n" + 
								"                   and CIRCINV.FINISHINGMETHOD_ID =\r\n" + 
								"                       PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID\r\n" + 
								"                   and CIRCINV.SIZEDEFINITION_ID =\r\n" + 
								"                       PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID\r\n" + 
								"                   and CIRCINV.CUSTOMER_ID =\r\n" + 
								"                       PRODUCTLISTPERCUSTOMER.CUSTOMER_ID ")+
					
						   (!hasBM6 ? "":
							" left outer join PLPCBM6\r\n" + 
							"       on PLPCBM6.PRODUCTLISTPERCUSTOMER_ID = PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID "
						   )+	
							", PRODUCT, " +
							"FINISHINGMETHOD, " +
							"SIZEDEFINITION  " +
							 (showCustomer ? " ," +
							  " CUSTOMER, CURRENCY "
							  :"")+
							(! showColor ? "" : ", COLOR ")+
							", PRODUCTGROUP, ACTIVITY";
			
			// The customer filter comes first in this fragment, matching where its value is bound
			// after the generic criteria.
			sqlWhere = customerID > 0 ? " PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and " : " ";
			
			// Old-style joins for the tables in the comma-separated FROM list. CUSTOMER and
			// CURRENCY are only present when showCustomer is true.
			sqlWhere += (showCustomer ? "PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and CUSTOMER.CURRENCY_ID = CURRENCY.CURRENCY_ID and "
									   : "") + "PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and " +
												"PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID and " +
												"PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID   "+
												 (! showColor ? "" : " AND PRODUCT.COLOR_ID = COLOR.COLOR_ID ");
			String minProductGroupCode = null;
			String maxProductGroupCode = null;
			boolean filterProductGroupRange = false;
			// The range filter is applied only when both bounds are given; its two placeholders
			// are bound min then max. A single bound is left in the criteria for getSQLWhere.
			if(sc.getConditionForField("productGroupMIN") != null && sc.getConditionForField("productGroupMAX") != null) {
				minProductGroupCode =(String)sc.getConditionForField("productGroupMIN").getValue();
				maxProductGroupCode = (String)sc.getConditionForField("productGroupMAX").getValue();
				filterProductGroupRange = true;
				
				sqlWhere = sqlWhere.concat(" and exists(select pg.code from productgroup pg " +
						" where pg.productgroup_id = PRODUCT.productgroup_id " + 
						" and pg.code >= ? and pg.code <= ?)");
				
				sc.removeCondition(sc.getConditionForField("productGroupMIN"));
				sc.removeCondition(sc.getConditionForField("productGroupMAX"));	
			}

			String productGroupCode = null;
			boolean filterProductGroupCode = false;
			if(sc.getConditionForField("productGroupCode") != null) {
				productGroupCode =(String)sc.getConditionForField("productGroupCode").getValue();
				filterProductGroupCode = true;
				
				sqlWhere = sqlWhere.concat(" and exists(select pg.code from productgroup pg " +
						" where pg.productgroup_id = PRODUCT.productgroup_id " + 
						" and pg.code = ? )");
				
				sc.removeCondition(sc.getConditionForField("productGroupCode"));	
			}

			// The business unit ID is written into the SQL as a literal rather than a placeholder,
			// so it does not affect the bind count.
			if (sc.getConditionForField("customerDefaultBusinessUnitID") != null) {
				Long buID = (Long)sc.getConditionForField("customerDefaultBusinessUnitID").getValue();
				if (buID != null) {
					sqlWhere = sqlWhere.concat(" AND CUSTOMER.DEFAULTBUSINESSUNIT_ID = " + buID + " ");
				}		
				sc.removeCondition(sc.getConditionForField("customerDefaultBusinessUnitID"));
			}			
			
			long invBUID  = -1;
			long procBUID = -1;
			
			co = sc.getConditionForField("INV_BU");
			
			if (co != null) {
				invBUID = ((Long)co.getValue()).longValue();
				sc.removeCondition(co);
			}
			
			co = sc.getConditionForField("PROC_BU");
			
			if (co != null) {
				procBUID = ((Long)co.getValue()).longValue();
				sc.removeCondition(co);
			}
			
			// One subselect covers both business-unit filters. With both set, the text reads
			// "CA.INVOICEBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ?", bound invoice
			// first, then process.
			if (invBUID != -1 || procBUID != -1) {
				sqlWhere = sqlWhere.concat(" AND CUSTOMER.CUSTOMER_ID IN" + 
						  "(SELECT CA.CUSTOMER_ID " + 
						   "FROM CUSTOMERACTIVITIES CA " + 
						  "WHERE ");
				
				if (invBUID != -1) {
					sqlWhere = sqlWhere.concat("CA.INVOICEBUSINESSUNIT_ID = ?" + ((procBUID != -1) ? " OR " : ""));
				}
				
				if (procBUID != -1) {
					sqlWhere = sqlWhere.concat("CA.PROCESSBUSINESSUNIT_ID = ?");
				}
				
				sqlWhere = sqlWhere.concat(" )");
			}
			
			// Collects one bound string per customer filter, in the order the filters are appended
			// below. The binding loop later walks this list in the same order.
			ArrayList customerStr = new ArrayList();
			co = sc.getConditionForField("searchName");
			if (co != null) {
				// The column side is upper-cased in SQL; the bound value is passed as getBinding
				// returns it.
				customerStr.add(getBinding(co.getValue(), co.getRelOperator()));
				sqlWhere = sqlWhere.concat(" AND UPPER(CUSTOMER.SEARCHNAME) " + 
									   getRelationalOperator(co.getRelOperator()) + " ? ");
				sc.removeCondition(co);
			}
			
			co = sc.getConditionForField("customerNumber");
			if (co != null) {
				customerStr.add(getBinding(co.getValue(), co.getRelOperator()));
				sqlWhere = sqlWhere.concat(" AND UPPER(CUSTOMER.CUSTOMERNUMBER) " + 
									   getRelationalOperator(co.getRelOperator()) + " ? ");
				sc.removeCondition(co);
			}
				
			co = sc.getConditionForField("PostalZipCode");
			if (co != null) {
				customerStr.add(getBinding(co.getValue(), co.getRelOperator()));
				sqlWhere = sqlWhere.concat(" AND CUSTOMER.MAILADDRESS_ID IN " +
						               "(SELECT A.ADDRESS_ID " +
						                 "FROM ADDRESS A " +
						                "WHERE UPPER(A.ZIPCODE) " + getRelationalOperator(co.getRelOperator()) + " ? )");
				sc.removeCondition(co);
			}
				
			co = sc.getConditionForField("DeliveryZipCode");
			if (co != null) {
				customerStr.add(getBinding(co.getValue(), co.getRelOperator()));
				sqlWhere = sqlWhere.concat(" AND CUSTOMER.VISITADDRESS_ID IN " +
						               "(SELECT A.ADDRESS_ID " +
						                 "FROM ADDRESS A " +
						                "WHERE UPPER(A.ZIPCODE) " + getRelationalOperator(co.getRelOperator()) + " ? )");
				sc.removeCondition(co);
			}
				
			co = sc.getConditionForField("InvoicingZipCode");
			if (co != null) {
				customerStr.add(getBinding(co.getValue(), co.getRelOperator()));
				sqlWhere = sqlWhere.concat(" AND CUSTOMER.INVOICEADDRESS_ID IN " +
						               "(SELECT A.ADDRESS_ID " +
						                 "FROM ADDRESS A " +
						                "WHERE UPPER(A.ZIPCODE) " + getRelationalOperator(co.getRelOperator()) + " ? )");
				sc.removeCondition(co);
			}
				
			co = sc.getConditionForField("City");
			if (co != null) {
				customerStr.add(getBinding(co.getValue(), co.getRelOperator()));
				sqlWhere = sqlWhere.concat(" AND CUSTOMER.VISITADDRESS_ID IN " +
						               "(SELECT A.ADDRESS_ID " +
						                 "FROM ADDRESS A " +
						                "WHERE UPPER(A.CITY) " + getRelationalOperator(co.getRelOperator()) + " ? )");
				sc.removeCondition(co);
			}
				
			co = sc.getConditionForField("BillToCustomerNumber");
			if (co != null) {
				customerStr.add(getBinding(co.getValue(), co.getRelOperator()));
				sqlWhere = sqlWhere.concat(" AND CUSTOMER.DEBTOR_ID IN (SELECT CCCC.CUSTOMER_ID from CUSTOMER CCCC where UPPER(CCCC.CUSTOMERNUMBER) " + getRelationalOperator(co.getRelOperator()) + " ? )");
				sc.removeCondition(co);
			}
				
			co = sc.getConditionForField("MasterAccountNumber");
			if (co != null) {
				customerStr.add(getBinding(co.getValue(), co.getRelOperator()));
				sqlWhere = sqlWhere.concat(" AND CUSTOMER.MASTERACCOUNT_ID IN (SELECT CCCC.CUSTOMER_ID from CUSTOMER CCCC where UPPER(CCCC.CUSTOMERNUMBER) " + getRelationalOperator(co.getRelOperator()) + " ? )");
				sc.removeCondition(co);
			}
			
			co = sc.getConditionForField("Chain");
			if (co != null) {
				customerStr.add(getBinding(co.getValue(), co.getRelOperator()));
				sqlWhere = sqlWhere.concat(" AND CUSTOMER.CHAIN_ID IN (SELECT CCCC.CHAIN_ID from CHAIN CCCC where UPPER(CCCC.CODE) "  + getRelationalOperator(co.getRelOperator()) + " ? )");
				sc.removeCondition(co);
			}	
			
			co = sc.getConditionForField("NationalAccount");
			if (co != null) {
				customerStr.add(getBinding(co.getValue(), co.getRelOperator()));
				sqlWhere = sqlWhere.concat(" AND CUSTOMER.NATIONALACCOUNT_ID IN (SELECT NA.NATIONALACCOUNT_ID from NATIONALACCOUNT NA where UPPER(NA.NAME) "  + getRelationalOperator(co.getRelOperator()) + " ? )");
				sc.removeCondition(co);
			}	
			
			co = sc.getConditionForField("Ranking");
			if (co != null) {
				customerStr.add(getBinding(co.getValue(), co.getRelOperator()));
				sqlWhere = sqlWhere.concat(" AND CUSTOMER.CUSTOMERRANKING_ID IN (SELECT CR.CUSTOMERRANKING_ID from CUSTOMERRANKING CR where UPPER(CR.RANKING) " + getRelationalOperator(co.getRelOperator()) + " ? )");
				sc.removeCondition(co);
			}
			
			co = sc.getConditionForField("SalesArea");
			if (co != null) {
				customerStr.add(getBinding(co.getValue(), co.getRelOperator()));
				sqlWhere = sqlWhere.concat(" AND CUSTOMER.SALESAREA_ID IN (SELECT SAD.SALESAREA_ID FROM SALESAREA_DESC SAD " + 
						"\t WHERE SAD.LANGUAGE_ID = "+session.getCurrentLanguage().getID()+"" +
						"\t\t AND UPPER(SAD.DESCRIPTION) " + getRelationalOperator(co.getRelOperator()) + " ? )");
				sc.removeCondition(co);
			}
			// Adds one date placeholder, bound last among the explicit values, so only rows active
			// today are returned.
			if (onlyActive) {
				sqlWhere = sqlWhere.concat(" and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE ");
			}
			// Written as a literal condition on CUSTOMER, with no placeholder.
			if (sc.getConditionForField("onlyactivecustomers") != null) {
				sqlWhere += " and CUSTOMER.ACTIVE = 'Y' ";
				sc.removeCondition(sc.getConditionForField("onlyactivecustomers"));
			}
			// Always appended. It joins the PRODUCTGROUP and ACTIVITY tables named at the end of
			// the FROM list.
			sqlWhere += "AND PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID AND PRODUCTGROUP.ACTIVITY_ID = ACTIVITY.ACTIVITY_ID ";
			// Turns the remaining criteria into SQL. It runs after every control and special
			// condition has been removed, so only generic field filters are left for it.
			String whereClause = pdProductListPerCustomer.getSQLWhere(sc);
			
			// The generic conditions come first in the WHERE clause. Their values are therefore
			// bound before customerID and the other values collected above.
			if (whereClause != null) {
				sqlFromWhere = sqlFromWhere + " where " + whereClause + " and " + sqlWhere;
			} else {
				sqlFromWhere = sqlFromWhere + " where " + sqlWhere;
			}
			
			// Without a single customer, rows are ordered by customer. This lets the price-list
			// reload in the row loop run once per customer rather than on every change back and
			// forth.
			if (customerID <= 0) { 
				sqlFromWhere = sqlFromWhere + " order by PRODUCTLISTPERCUSTOMER.CUSTOMER_ID ";
			} else {
				sqlFromWhere = sqlFromWhere + " order by PRODUCT.CODE, SIZEDEFINITION.CODE, FINISHINGMETHOD.CODE ";
			}
			
			sqlStatement = "select " + sqlColumns + sqlFromWhere;
			
			// Produces the SQL actually run from the built parts. It may be a count or a
			// row-window form, which is why the bind step later branches on isCountSelect and
			// calls doBindRowLoadVariables.
			sqlToExecute = pdProductListPerCustomer.getPersistenceDelegate().prepareDynamicSql(sc, sqlFromWhere, sqlColumns, "PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID",
																	pdProductListPerCustomer, sqlStatement);
			
			//add contract select 
			if(includeContractColumns){
				// The CTE gives each list row the contract for its customer. It prefers one whose
				// date range contains the bound date, and otherwise takes the one with the latest
				// start date. Because it is prepended, its placeholder is the first in the
				// statement.
				sqlToExecute="with QRY_CONTRACTCUSTPLPC as " +
						"(select ct.CODE, cc.STARTDATE, cc.ENDDATE, plpc.PRODUCTLISTPERCUSTOMER_ID " + 
						"   from PRODUCTLISTPERCUSTOMER plpc " + 
						"   join CONTRACTPRODUCTPLPC cplpc on cplpc.PRODUCTLISTPERCUSTOMER_ID = plpc.PRODUCTLISTPERCUSTOMER_ID " + 
						"   join CONTRACTPRODUCT cp on cp.PRODUCT_ID = plpc.PRODUCT_ID and cp.CONTRACTPRODUCT_ID = cplpc.CONTRACTPRODUCT_ID " + 
						"   join CONTRACT ct on ct.CONTRACT_ID = cp.CONTRACT_ID " + 
						"   join CONTRACTCUSTOMER cc on cc.CUSTOMER_LINK_ID = plpc.CUSTOMER_ID and cc.CONTRACT_ID = cp.CONTRACT_ID " + 
						"  where cc.CONTRACT_ID = "+
						"(select CONTRACT_ID from ( "+//get the first row
						"                            select * from ( "+
						"                              select CONTRACT_ID, 1 as NUM, STARTDATE "+
						"                                from CONTRACTCUSTOMER "+
						"                               where CUSTOMER_LINK_ID = cc.CUSTOMER_LINK_ID "+
						"                                 and ? between STARTDATE and ENDDATE "+
						"                              union "+
						"                              select CONTRACT_ID, 2 as NUM, STARTDATE "+
						"                                from CONTRACTCUSTOMER " +
						"                               where CUSTOMER_LINK_ID = cc.CUSTOMER_LINK_ID "+
						"                            ) order by NUM, STARTDATE desc "+
						"                         ) where ROWNUM = 1)) "	+ sqlToExecute;
			}
			
			stmt = con.prepareStatement(sqlToExecute);

            // Running 1-based parameter position, advanced before each set call. Every optional
            // placeholder above must be matched by exactly one bind here, in text order.
            int numberOfConditions = 0;
            Date currentDate = Date.valueOf(LocalDate.now());
			int currentYear = ABSDateUtils.getYearNumberOfWeek(currentDate);
			int currentWeek = ABSDateUtils.getWeekNumber(currentDate);

            // The CTE date is bound at position 1.
            if(includeContractColumns) {
            	numberOfConditions++;
            	stmt.setDate(numberOfConditions, currentDate);
            }
            
            
            // Parameters inside the select list are only bound for a normal query; a count select
            // does not bind them.
            if (! PersistenceDelegate.isCountSelect(sc)){
            	
            	int startIdx = 1 + numberOfConditions;
            	
            	// For example, with the contract CTE present and the gain, lost and colour groups
            	// hidden, the decrease is 3. The language ID then goes to positions 2 to 7, and
            	// the conversion status at 8.
            	numberOfConditions = numberOfConditions + 9 - nrOfConditionDecrease;
            	
                for (int idx = startIdx; idx <= numberOfConditions; idx++) {
                    stmt.setLong(idx, languageID);
                }
                numberOfConditions++;
                // Value for the conversion-status placeholder in the PCLPCID subselect, which
                // follows all language subselects in the column list.
                stmt.setInt(numberOfConditions, 1);
                
				// Thirteen values in the order the fixed-quantity subquery uses them: date; week;
				// year, week, year for the stop start; year, week, year for the stop end; three
				// weeks for the weekly stop; two dates for the date stop.
				if(showLoadFixQty){
					numberOfConditions++;
					stmt.setDate(numberOfConditions, currentDate); 
					numberOfConditions++;
					stmt.setInt(numberOfConditions, currentWeek);
					numberOfConditions++;
					stmt.setInt(numberOfConditions, currentYear);
					numberOfConditions++;
					stmt.setInt(numberOfConditions, currentWeek);
					numberOfConditions++;
					stmt.setInt(numberOfConditions, currentYear);
					numberOfConditions++;
					stmt.setInt(numberOfConditions, currentYear);
					numberOfConditions++;
					stmt.setInt(numberOfConditions, currentWeek);
					numberOfConditions++;
					stmt.setInt(numberOfConditions, currentYear);
					numberOfConditions++;
					stmt.setInt(numberOfConditions, currentWeek);
					numberOfConditions++;
					stmt.setInt(numberOfConditions, currentWeek);
					numberOfConditions++;
					stmt.setInt(numberOfConditions, currentWeek);
					numberOfConditions++;
					stmt.setDate(numberOfConditions, currentDate);
					numberOfConditions++;
					stmt.setDate(numberOfConditions, currentDate);
				}

	            // One date for whichever rent-quantity column was added, then one for the on-site
	            // inventory column. These follow the column order.
	            if (showRentQty) {
					numberOfConditions++;
					stmt.setDate(numberOfConditions, currentDate);
	            }

	            if (showSiteInv && recordOnSiteInventory) {
	            	numberOfConditions++;
					stmt.setDate(numberOfConditions, currentDate);
				}
            }
            
            // Counts the generic conditions that doBindVariables will fill. Operators 13 and 14
            // are left out of the count by which the position advances.
            int noOfConditions = 0;
			if (sc.getConditions() != null) {
				Iterator it = sc.getConditions().iterator();
				while (it.hasNext()) {
					co = (SelectionCriteria.ConditionObject)it.next();
					if (co.getRelOperator() != 13 && co.getRelOperator() != 14) {
						noOfConditions++;
					}
				}
			}
            if (whereClause != null) {
				//convert the ALLOWSALES filter value to its numeric form
				co = sc.getConditionForField("ALLOWSALES");
				if (co != null) {
					// Any value other than "Y", including null, is bound as 0.
					if ("Y".equals(co.getValue())) {
						co.setValue(1);
					} else {
						co.setValue(0);
					}
				}
				// The generic values start right after the last select-list parameter.
				pdProductListPerCustomer.getPersistenceDelegate().doBindVariables(numberOfConditions + 1, stmt, sc);
				numberOfConditions+=noOfConditions;				
			}
            
            // Explicit WHERE values follow in the order their fragments were appended to sqlWhere:
            // customer, product-group range, group code, business units, customer filters, active
            // date.
            if (customerID > 0) {
				numberOfConditions++;
				stmt.setLong(numberOfConditions, customerID);
			}
			
			if (filterProductGroupRange) {
				numberOfConditions++;
				stmt.setString(numberOfConditions, minProductGroupCode);
				numberOfConditions++;
				stmt.setString(numberOfConditions, maxProductGroupCode);
			}
			
			if (filterProductGroupCode) {
				numberOfConditions++;
				stmt.setString(numberOfConditions, productGroupCode);
			}
			
			if (invBUID != -1) {
				numberOfConditions++;
				stmt.setLong(numberOfConditions, invBUID);
			}
			
			if (procBUID != -1) {
				numberOfConditions++;
				stmt.setLong(numberOfConditions, procBUID);
			}
			
			// Each customer filter that was found adds one value to customerStr, bound in the
			// order in which the filters were appended to sqlWhere.
			for (int i = 0; i < customerStr.size(); i++) {
				numberOfConditions++;
				stmt.setString(numberOfConditions, (String) customerStr.get(i));
			}
			
			if (onlyActive) {
				numberOfConditions++;							
				stmt.setDate(numberOfConditions, currentDate);
			}
			
			// Called last, after every positional parameter above has been set.
			PersistenceDelegate.doBindRowLoadVariables(stmt, sc);
			
			rs = stmt.executeQuery();
			
			resultArrayList = new ArrayList();
			
			Product prod = null;
			Supplier supplier = null;
			SizeDefinition sizeDef = null;
			FinishingMethod finMethod = null;
			
			// Gives the loop a Customer reference when prices are requested without a fixed
			// customer. The loop replaces it per row.
			if (loadPrices && cust == null) {
				cust = new Customer();
			}
			// A count select returns just the first column of the first row. If there is no row,
			// the empty loop below leaves the list empty.
			if (PersistenceDelegate.isCountSelect(sc)){
				if (rs.next()){
					resultArrayList.add(rs.getLong(1));
					return resultArrayList;
				}
			}
			long cust_id;
			
			// Each row is read by a fixed position up to 108. After that a running index is
			// advanced once for each column the query carries, including skipped ones.
			while (rs.next()) {
				// The customer ID passed in is the filter value, -1 when none was given, not the
				// row's customer column. Positions 62 to 64 and 71 to 104 are read here out of
				// order, ahead of the optional groups.
				ProductListPerCustomer plpc = new ProductListPerCustomer(rs.getLong(1), customerID, rs.getDate(2), rs.getDate(3), "Y".equals(rs.getString(4)),
						rs.getDouble(5), "Y".equals(rs.getString(6)), "Y".equals(rs.getString(7)), "Y".equals(rs.getString(8)),
						rs.getInt(9), rs.getInt(10), rs.getInt(11), rs.getInt(12), "Y".equals(rs.getString(13)), rs.getFloat(14),
						rs.getFloat(15), rs.getInt(16), rs.getInt(17), "Y".equals(rs.getString(18)), "Y".equals(rs.getString(19)),
						rs.getDouble(20),rs.getInt(21),rs.getInt(22),rs.getString(23),rs.getString(24), rs.getInt(25), rs.getInt(26),
						"Y".equals(rs.getString(62)), "Y".equals(rs.getString(63)), "Y".equals(rs.getString(64)),
						rs.getInt(71), rs.getInt(88), "Y".equals(rs.getString(89)), rs.getInt(90), rs.getInt(91), "Y".equals(rs.getString(92)), rs.getString(93), rs.getDouble(94), 
						"Y".equals(rs.getString(96)), rs.getString(97), rs.getInt(98), rs.getString(99), 
						"Y".equals(rs.getString(100)), "Y".equals(rs.getString(101)), "Y".equals(rs.getString(102)), rs.getInt(103), rs.getInt(104), rs.getLong(27), rs.getTimestamp(28));
				// Price loading and the service-quantity count both need the product,
				// finishing-method and size DTOs, so either one forces them to be built.
				if (showProduct || loadPrices || showServiceQty){
					plpc.setDTOProduct(new DTOProduct(rs.getLong(29), rs.getString(30), new DescriptionObject('X', session.getCurrentLanguage(), rs.getString(31)), rs.getInt(54),
														"Y".equals(rs.getString(55)), "Y".equals(rs.getString(56)))); //rs.getInt(54) = TypeOfMerchandise 
					 
				}
				if (showFinMethod || loadPrices || showServiceQty){
					plpc.setDTOFinMethod(new DTOFinishingMethodCodeDesc(rs.getLong(32), rs.getString(33), new DescriptionObject('X', session.getCurrentLanguage(), rs.getString(34)), rs.getString(35)));
				}
				if (showSizeDef || loadPrices || showServiceQty){
					plpc. setDTOSizeDefinition(new DTOCodeDesc(rs.getLong(36), rs.getString(37), new DescriptionObject('X', session.getCurrentLanguage(), rs.getString(38))));
				}
				// For each optional code/description group, a null ID clears the reference;
				// otherwise the object is built from the ID and the two following columns.
				if (showGainReason){
					long id = rs.getLong(39);
					if (rs.wasNull()){
						plpc.setGainReason(null);
					}else {
						plpc.setGainReason(new GainLostReason(id, rs.getString(40), new DescriptionObject('X', session.getCurrentLanguage(), rs.getString(41))));
					}										
				}
				if (showLostReason){
					long id = rs.getLong(42);
					if (rs.wasNull()){
						plpc.setLostReason(null);
					}else {
						plpc.setLostReason(new GainLostReason(id, rs.getString(43), new DescriptionObject('X', session.getCurrentLanguage(), rs.getString(44))));
					}										
				}
				if (showGainFrom){
					long id = rs.getLong(45);
					if (rs.wasNull()){
						plpc.setGainedFrom(null);
					}else {
						plpc.setGainedFrom(new Competitor(id, rs.getString(46), rs.getString(47)));
					}	
				}
				if (showLostTo){
					long id = rs.getLong(48);
					if (rs.wasNull()){
						plpc.setLostTo(null);
					}else {
						plpc.setLostTo(new Competitor(id, rs.getString(49), rs.getString(50)));
					}										
				}
				if(showRezValueScheme){
					long id = rs.getLong(51);
					if (rs.wasNull()){
						plpc.setDTOResidualValueScheme(null);
					}else {
						plpc.setDTOResidualValueScheme(new DTOCodeDesc(id, rs.getString(52), new DescriptionObject('X', session.getCurrentLanguage(), rs.getString(53))));	
					}					
				}
				// Position 57 is the constant D0 placeholder and is not read.
				plpc.setInventoryBillingType(rs.getInt(58));
				if (showEmblemTemp) {
					long id =rs.getLong(59);
					if (rs.wasNull()){
						plpc.setDTOEmblemTemplate(null);
					}else {
						plpc.setDTOEmblemTemplate(new DTOCodeDesc(id, rs.getString(60), rs.getString(61)));
					}
				}
				if (showWashProcesses){
					long id = rs.getLong(65);
					if (rs.wasNull()){
						plpc.setWashProcess(null);
					}else {
						plpc.setWashProcess(new WashingProcess(id, rs.getString(66), new DescriptionObject('X', session.getCurrentLanguage(), rs.getString(67))));
					}
				}
				// The season type is always selected, so it is read without a flag check.
				long id = rs.getLong(68);
				if (rs.wasNull()){
					plpc.setSeasonType(null);
				}else {
					plpc.setSeasonType(new SeasonType(id, rs.getString(69), new DescriptionObject('X', session.getCurrentLanguage(), rs.getString(70))));
				}
				
				
				// Reloads the price and discount lists only when the row's customer differs from
				// the previous one. With rows ordered by customer, a list with three customers
				// loads them three times.
				if (prevCustomerID != (cust_id = rs.getLong(72)) && loadPrices){
					cust = new Customer(cust_id);
					allPricelists = pdProductListPerCustomer.getAllPricelists(cust, currDate);
					allDiscountlists = pdProductListPerCustomer.getAllDiscountlists(cust, currDate);
					prevCustomerID = cust_id;
				}
				// The currency decimals come from column 77; its rounding argument is fixed at 0.
				if (showCustomer){
					plpc.setDTOCustomer(new DTOCustomer(cust_id, rs.getLong(73), rs.getString(74), 
														new Currency(rs.getLong(75), rs.getString(76), 0, rs.getInt(77))));
					
				}
				plpc.setStraightEvenExchange("Y".equals(rs.getString(78)));
				// A null EAN is stored as the marker -999 rather than 0.
				plpc.setEANNumber(rs.getLong(79));
				if (rs.wasNull()) {
					plpc.setEANNumber(-999);
				}
				long id79 = rs.getLong(80);
				if (rs.wasNull()) {
					plpc.setFinishingCode(null);
				}else {
					plpc.setFinishingCode(new FinishingCode(id79, rs.getString(81)));
				}
				// Colour is attached to the product DTO, so it needs both flags. With showProduct
				// false there may be no DTO to attach it to.
				if(showProduct && showColor) {
					plpc.getDTOProduct().setDTOColor(new DTOCodeDesc(rs.getLong(82), rs.getString(83), new DescriptionObject('X', session.getCurrentLanguage(), rs.getString(84))));
				}
				if (showSales) {
					id = rs.getLong(85);
					if (rs.wasNull()){
						plpc.setDTOSalesPerson(null);
					}else {
						plpc.setDTOSalesPerson(new DTONumber(id, rs.getLong(86), rs.getString(87)));
					}
				}
				// A null fill percentage stays null instead of becoming 0.
				int specificFillPercentage = rs.getInt(105);
				if(rs.wasNull()) {
					plpc.setSpecificFillPercentage(null);
				}else {
					plpc.setSpecificFillPercentage(specificFillPercentage);
				}
				plpc.setImageCare(rs.getInt(106));
				plpc.setChargeRentNoReturnPoolAfterWeeks(rs.getInt(107));
				plpc.setBM1RentCPWMax(rs.getInt(108));

				// From here on the index starts at 108 and each group advances it. A null-ID
				// branch skips the same number of columns the non-null branch would read, so every
				// later read stays aligned.
				int index = 108;
				index++;
				long theID = rs.getLong(index); 
				if (rs.wasNull()){
					plpc.setTreatmentCheckScheme(null);
					index+=2;
				} else {
					TreatmentCheckScheme tcs = new TreatmentCheckScheme(theID);
					tcs.setCode(rs.getString(++index));
					tcs.setDescription(rs.getString(++index));
					plpc.setTreatmentCheckScheme(tcs);
				}
				plpc.setBudgetRelevant("Y".equals(rs.getString(++index)));
				plpc.setClientFilterStandardProductFm(rs.getInt(++index));
				theID = rs.getLong(++index);
				if (rs.wasNull()) {
					plpc.setDeliveryLabelLayout(null);
					index++;
					index++;
				} else {
					LabelLayout ll = new LabelLayout(theID);
					ll.setCode(rs.getString(++index));
					ll.setDescription(rs.getString(++index));
					plpc.setDeliveryLabelLayout(ll);
				}

				// A non-null PCLPCID means the row is the source of a conversion line. That one
				// conversion, with its size data, is loaded right away through the one-entry map.
				theID = rs.getLong(++index);
				if (!rs.wasNull()){
					ProductConversion pc = new ProductConversion(theID);
					plpc.setProductConversion(pc);
					allProdConversions.clear();;
					allProdConversions.put(pc.getID(), pc);
					if (! allProdConversions.isEmpty()){
						pdProductConversion.loadInfoForAllProdConversions(allProdConversions);
						pdProductConversionSize.loadInfoForAllProdConversionSizes(allProdConversions);
					}
				}
			
				
				
				// A null fixed quantity is stored as -999. The column is null whenever the billing
				// method and changes-per-week test in the CASE fails.
				if(showLoadFixQty){
					int val = rs.getInt(++index);
					if(rs.wasNull()){
						plpc.setFixedQuantity(-999);
					}else{
						plpc.setFixedQuantity(val);
					}
				}
				
				if (showRentQty) {
					plpc.setInventoryInCirc(rs.getInt(++index));
				}
				
				if (recordOnSiteInventory && showSiteInv) {
					plpc.setOnSiteInventory(rs.getInt(++index));
				}
				
				// This column is either P01 or the constant P0. Both give 'Y' or 'N'.
				plpc.setInvoicePeriodClosed("Y".equalsIgnoreCase(rs.getString(++index)));
				plpc.setInvoiceFreqRelatedRentPrice("Y".equalsIgnoreCase(rs.getString(++index)));
				plpc.setTotalInCirculation(rs.getInt(++index));
				plpc.setTotalInCirculationCharged(rs.getInt(++index));
				plpc.setProductActive("Y".equalsIgnoreCase(rs.getString(++index)));
				plpc.setFinishingMethodActive("Y".equalsIgnoreCase(rs.getString(++index)));
				// When there is no second sales employee, the name column is skipped, keeping the
				// index aligned.
				long emplId = rs.getLong(++index);
				if(!rs.wasNull()){
					plpc.setDTOSalesEmployee2(new DTONumber(emplId, 0, rs.getString(++index)));
				}else{
					++index;
				}
				plpc.setAllowReturnToStock(rs.getInt(++index));
				// Same test as when the columns were added. Null min or max quantities become -1.
				if (minMaxQtyToDeliverSetting == 1 || minMaxQtyToDeliverSetting == 2 || settingMaxOrderQtyWebPda == 1 || settingMaxOrderQtyWebPda == 2) {
					int res = rs.getInt(++index);
					if(rs.wasNull()){
						plpc.setMinQtyToDeliver(-1);
					}else{
						plpc.setMinQtyToDeliver(res);
					}
					res = rs.getInt(++index);
					if(rs.wasNull()){
						plpc.setMaxQtyToDeliver(-1);
					}else{
						plpc.setMaxQtyToDeliver(res);
					}
				}
	    		
				// A null order ID skips the number and expiry date. A null line ID skips the line
				// number.
				if(showContractPO) {
					id=rs.getLong(++index);
					if(rs.wasNull()) {
						plpc.setContractPurchaseOrder(null);
						index++;
						index++;
					}else {
						plpc.setContractPurchaseOrder(new ContractPurchaseOrder(id));
						plpc.getContractPurchaseOrder().setPurchaseOrderNumber(rs.getString(++index));
						plpc.getContractPurchaseOrder().setExpirationDate(rs.getDate(++index));
					}

					id=rs.getLong(++index);
					if(rs.wasNull()) {
						plpc.setContractPurchaseOrderLine(null);
						index++;
					}else {
						plpc.setContractPurchaseOrderLine(new ContractPurchaseOrderLine(id));
						plpc.getContractPurchaseOrderLine().setLineNumber(rs.getInt(++index));
					}
					
				}
				
				// The stockroom object holds only the ID here; code and name are filled near the
				// end of the row, once showStockroom is checked again.
				if(showStockroom){
					id=rs.getLong(++index);
					if(rs.wasNull()){
						plpc.setDefaultStockroom(null);
					}else{
						plpc.setDefaultStockroom(new StockRoom(id));
					}

					plpc.setFixedStockRoom("Y".equalsIgnoreCase(rs.getString(++index)));
				}
				// Code and description are read together; the cost specification object is built
				// from them.
				String ccsCode = rs.getString(++index);
				String ccsDescription = rs.getString(++index);
				if (rs.wasNull()) {
					plpc.setCustomerCostSpecification(null);
				} else {
					// The query has no specification ID, so -1 marks an object known only by code
					// and description.
					CustomerCostSpecification ccs = new CustomerCostSpecification(-1);
					plpc.setCustomerCostSpecification(ccs);
					
					plpc.getCustomerCostSpecification().setCode(ccsCode);
					plpc.getCustomerCostSpecification().setDescription(ccsDescription);
				}
				plpc.setChargeServiceCosts(rs.getInt(++index));
				plpc.setChargeServiceCostsFor(rs.getInt(++index));
				plpc.setChargeWashesPack(rs.getInt(++index));
				// A null category leaves the reference unset. The description and link code read
				// below then belong to no object and are skipped.
				long specificWCateg = rs.getLong(++index);
				if(rs.wasNull()){
					plpc.setSpecificWeighingCategory(null);
				}else{
					plpc.setSpecificWeighingCategory(new WeighingCategory(specificWCateg));
				}
				plpc.setCostPriceInclWashSalesPrice(rs.getInt(++index));
				plpc.setCostPriceInclRentPrice(rs.getInt(++index));
				plpc.setCostPriceInclWeightPrice(rs.getInt(++index));
				plpc.setCostPriceInclCostReportPrice(rs.getInt(++index));
				// The description column is read before the link code, matching the select order
				// PLPCSPECIFICDESC then WCLCODE.
				if(plpc.getSpecificWeighingCategory() != null){
					plpc.getSpecificWeighingCategory().addDescription(new DescriptionObject('X', session.getCurrentLanguage(), rs.getString(++index)));
					plpc.getSpecificWeighingCategory().setCode(rs.getString(++index));
				}else{
					index++;
					index++;
				}
				// With loadPrices the product of this row is created here, so its theoretical
				// weight and weighing category are read into it; otherwise both columns are skipped.
				if(loadPrices){
					prod = new Product();
					prod.setTheoreticalWeight(rs.getDouble(++index));
					prod.setWeighingCategory(new WeighingCategory(rs.getLong(++index)));
				}else{
					index++;
					index++;
				}
				// A null NAN number is stored as -999.
				if(hasEdiFakt){
					plpc.setNANNumber(rs.getLong(++index));
					if (rs.wasNull()) {
						plpc.setNANNumber(-999);
					}
				}
				plpc.setAllowSales(rs.getInt(++index));
				if (hasInternalCalc) {
					double intCalc = rs.getDouble(++index);
					if (rs.wasNull()) {
						plpc.setInternalCalcPercentageLog(-999);
					} else {
						plpc.setInternalCalcPercentageLog(intCalc);
					}
					intCalc = rs.getDouble(++index);
					if (rs.wasNull()) {
						plpc.setInternalCalcPercentageCog(-999);
					} else {
						plpc.setInternalCalcPercentageCog(intCalc);
					}
				}
				// Product group and activity are always selected. If the product DTO was not built
				// earlier, a DTO with ID -1 is created to hold them.
				id = rs.getLong(++index);
				if (rs.wasNull()) {
					if (plpc.getDTOProduct() == null) {
						plpc.setDTOProduct(new DTOProduct(-1));
	    			}
					plpc.getDTOProduct().setDTOProductGroup(null);
					index += 2;
				} else {
					if (plpc.getDTOProduct() == null) {
						plpc.setDTOProduct(new DTOProduct(-1));
	    			}
					plpc.getDTOProduct().setDTOProductGroup(new DTOCodeDesc(id, rs.getString(++index), new DescriptionObject('X', session.getCurrentLanguage(), rs.getString(++index))));
				}
				id = rs.getLong(++index);
				if(rs.wasNull()){
					if (plpc.getDTOProduct() == null) {
						plpc.setDTOProduct(new DTOProduct(-1));
	    			}
					plpc.getDTOProduct().setDTOActivity(null);
					index += 2;
				}else{
					if (plpc.getDTOProduct() == null) {
						plpc.setDTOProduct(new DTOProduct(-1));
	    			}
					plpc.getDTOProduct().setDTOActivity(new DTOCodeDesc(id, rs.getString(++index), new DescriptionObject('X', session.getCurrentLanguage(), rs.getString(++index))));
				}
				// The rent business unit object is created even when the ID column is null;
				// getLong then returns 0 for it.
				long buID = rs.getLong(++index);
				//set rentBusinessUnit data, buID, BU.CODE BUCODE, BU.DESCRIPTION BUDESC
				plpc.setRentBusinessUnit(new BusinessUnit(buID));
				plpc.getRentBusinessUnit().setCode(rs.getString(++index));
				plpc.getRentBusinessUnit().setDescription(rs.getString(++index));

				// The minimum turnaround is a percentage of the actual chargeable circulation. For
				// example, 80 and 25 items give round(80 × 25 / 100) = 20. Otherwise the minimum
				// quantity is used unchanged, and the column is skipped.
				if((showMinTurnAroundValue || showWeeklyCharge) && hasBM2Excess){
					if(plpc.getMinimumTurnAround() != 0) {
						plpc.setMinimumTurnAroundValue(Math.round(plpc.getMinimumTurnAround() * rs.getLong(++index) / 100.0));
					} else if (plpc.getMinimumQuantity() != 0) {
						plpc.setMinimumTurnAroundValue(plpc.getMinimumQuantity());
						index++;
					} else {
						index++;
					}
				}
				if(showWearerBudget && hasWearerGarmentsBudget){
					//ALLOWMODIFICATIONSFORSALES, ALLOWMODIFICATIONSFORRENT
					plpc.setAllowModificationsForSales("Y".equalsIgnoreCase(rs.getString(++index)));
					plpc.setAllowModificationsForRent("Y".equalsIgnoreCase(rs.getString(++index)));
				}
				// Reads 13 columns. The general definition is cleared on null. The rent and sales
				// definitions are just not set on null; each null case skips its four detail
				// columns.
				if(showTextileControlling && (hasTextileControlling || hasBudgetMGMInvoiceing || hasBudgetBI)){
					plpc.setBudgetUsage(rs.getInt(++index));
					//customer budget defnition
					id = rs.getLong(++index);
					if(rs.wasNull()) {
						plpc.setCustomerBudegetDef(null);
						index++;index++;index++;index++;
					} else {
						plpc.setCustomerBudegetDef(new CustomerBudgetDefinition(id));
						plpc.getCustomerBudegetDef().setCode(rs.getString(++index));
						plpc.getCustomerBudegetDef().setDescription(rs.getString(++index));
						plpc.getCustomerBudegetDef().setStartDate(rs.getDate(++index));
						plpc.getCustomerBudegetDef().setEndDate(rs.getDate(++index));
					}
					//customer budget defnition Rent
					id = rs.getLong(++index);
					if(rs.wasNull()) {
						index++;index++;index++;index++;
					} else {
						plpc.setRentCustBudgetDefinition(new CustomerBudgetDefinition(id));
						plpc.getRentCustBudgetDefinition().setCode(rs.getString(++index));
						plpc.getRentCustBudgetDefinition().setDescription(rs.getString(++index));
						plpc.getRentCustBudgetDefinition().setStartDate(rs.getDate(++index));
						plpc.getRentCustBudgetDefinition().setEndDate(rs.getDate(++index));
					}					
					//customer budget defnition Sales
					id = rs.getLong(++index);
					if(rs.wasNull()) {
						index++;index++;index++;index++;
					} else {
						plpc.setSalesCustBudgetDefinition(new CustomerBudgetDefinition(id));
						plpc.getSalesCustBudgetDefinition().setCode(rs.getString(++index));
						plpc.getSalesCustBudgetDefinition().setDescription(rs.getString(++index));
						plpc.getSalesCustBudgetDefinition().setStartDate(rs.getDate(++index));
						plpc.getSalesCustBudgetDefinition().setEndDate(rs.getDate(++index));
					}
				}

				if (showSelfPayment && hasSelfPayingClients) {
					plpc.setSelfPayment(rs.getInt(++index));
				}
				
				if (hasCommission) {
					plpc.setCommissionPayable("Y".equals(rs.getString(++index)));
					plpc.setCommissionEndDate(rs.getDate(++index));
				}
				
				if (hasRelatedLoanBilling) {
					plpc.setNotChargeOutstandingLoans("Y".equals(rs.getString(++index)));
				}
				// Always selected, so always read. It sits between the optional related-loan and
				// default-supplier columns.
				plpc.setSrcPercentageBilledQty(rs.getFloat(++index));
				
				// A non-null supplier ID triggers a full supplier load for every row that has one.
				if (settingDEFINEDEFAULTSUPPLIERPLPC == 1) {
					long supplierId = rs.getLong(++index);
					if (rs.wasNull()) {
						plpc.setDefaultSupplier(null);
					} else {
						supplier = new Supplier(supplierId);
						pdSupplier.load(supplier);
						plpc.setDefaultSupplier(supplier);
					}
				}
				if(settingPLPCRESETRVONREISSUE == 1) {
					plpc.setResetRvUponReissue(rs.getInt(++index));
				}
				
				if(settingPLPCDETERMINEENDRENTDATE == 1) {
					plpc.setEndRentDateMethod(rs.getInt(++index));
				}
				
				
				if (showSeasonalRent) {
					plpc.setSeasonalRent(rs.getInt(++index));
				}
			
				// These three columns are always present and are read in the order they were
				// appended.
				plpc.setShowFOCRentOnInvoice("Y".equals(rs.getString(++index)));
				
				plpc.setAllowPreWash(rs.getInt(++index));
				
				plpc.setGdImportRelevant("Y".equals(rs.getString(++index)));
				
				// The same module check as in column building decides whether the minimum residual
				// value column exists to read.
				if (shouldConsiderMinResValAmt()) {
					plpc.setMinResidualValueAmount("Y".equals(rs.getString(++index)));
				}
				
				// Price loading builds a fresh Customer for the row's own customer ID. It then
				// reads COEFF and sets up bare Product, FinishingMethod and SizeDefinition objects
				// that carry only IDs, for fillPrices.
				if (loadPrices) {
					cust = new Customer(cust_id);
					
					plpc.setCustomer(cust);
					//laad basic contract coefficient
					if (plpc.getCustomer() != null && plpc.getCustomer().getNumber() > 0){
						// Either branch reads the same single COEFF column and sets it on this
						// row's cust instance.
						plpc.getCustomer().setContractCoefficient(rs.getDouble(++index));
					} else {
						cust.setContractCoefficient(rs.getDouble(++index));
						plpc.setCustomer(cust);
					}
					//create finishing method, size definition, ...
					sizeDef = new SizeDefinition();
					finMethod = new FinishingMethod();
					// prod was created from this row's theoretical-weight columns earlier, and the
					// DTOs are non-null because loadPrices forced them. The later steps depend on
					// both reads having happened first.
					prod.setID(plpc.getDTOProduct().getID());
					prod.setTypeOfMerchandise(plpc.getDTOProduct().getTypeOfMerchandise());
					plpc.setProduct(prod);
					finMethod.setID(plpc.getDTOFinMethod().getID());
					plpc.setFinishingMethod(finMethod);
					sizeDef.setID(plpc.getDTOSizeDefinition().getID());
					plpc.setSizeDefinition(sizeDef);
					// CHARGELOSSFORPOOL is not part of the main query. It is fetched separately
					// for each row by its list ID, and only "Y" counts as true.
					String[] colNames = {"PRODUCTLISTPERCUSTOMER_ID"};
					Object[] colValues = {plpc.getID()};
					Object result = HelperService.getObjectByCode("PRODUCTLISTPERCUSTOMER", "CHARGELOSSFORPOOL", 1, colNames, colValues);
					plpc.setChargeLossForPool("Y".equals(result.toString()));
					// Fills prices from the lists loaded for the current customer. Those are the
					// lists reloaded at the customer-change check at the top of this row.
					pdProductListPerCustomer.fillPrices(plpc, allPricelists, allDiscountlists, currDate, false, 0, true);
					
					//SET PRICES FOR SPECIALSIZE
					fillPLPCSpecialSizePrices(pdPrices, hasChargeSpecialSize, currDate, allPricelists, plpc);
                    	
				}else{
					// Skips COEFF when prices are not loaded.
					index++;
				}
				
		
				// Contract code and the customer contract's start and end dates from the CTE. They
				// are null when the row has no contract.
				if(includeContractColumns){
					plpc.setContractCode(rs.getString(++index));
					plpc.setContractCustomerStartDate(rs.getDate(++index));
					plpc.setContractCustomerEndDate(rs.getDate(++index));
				}

				// Always read, because it feeds the rent-on-stock decision below.
				boolean recordPassiveStock = "Y".equals(rs.getString(++index));
				
				if (hasRentOnStock) {
					// Rent on stock is charged only when all three hold: the list row's flag is
					// "Y", the product records passive stock, and the row is coded uniquely.
					plpc.setChargeRentOnStock("Y".equals(rs.getString(++index)) && recordPassiveStock && plpc.isCodeUniquely());
					plpc.setRentOnStockChargePercentage(rs.getDouble(++index));
				}
				
				if (hasContractManagementBrand) {
					plpc.setBrandless("Y".equals(rs.getString(++index)));
				}
				
				// Without a stored default stockroom, one is derived from customer, product (29),
				// size (36) and finishing method (32). Otherwise the stored one is reloaded with
				// code and name and marked as defined on this list row.
				if (showStockroom) {
					if (plpc.getDefaultStockroom() == null) {
						// The customer ID passed is the call's filter value, -1 when the call did
						// not name one.
						plpc.setDefaultStockroom(pdProductListPerCustomer.getDefaultStockroomForPLPC(customerID, rs.getLong(29), rs.getLong(36), rs.getLong(32), -1, false));
					}else{
						plpc.setDefaultStockroom(pdProductListPerCustomer.getDefaultStockroomCodeAndName(plpc.getDefaultStockroom().getID()));
						plpc.getDefaultStockroom().setFixedStockroom(plpc.isFixedStockRoom());
						plpc.getDefaultStockroom().setStockroomDefinedAtLevel(10);
						plpc.getDefaultStockroom().setStockroomIsNotOfPLPC(false);
					}
				}
				
				// Outstanding loans are looked up per row from the row's own customer column (72)
				// for today.
				if (hasRelatedLoanBilling) {
					plpc.setOutstandingLoan(pdRentQtyAdj.getOustandingLoanPerPLPCustomerForPLPC(rs.getLong(72), rs.getLong(29), rs.getLong(36),
							                                                                    rs.getLong(32), Date.valueOf(LocalDate.now()), -1));
				}
				
				//Calculate weekly charge for excess billing
				if(showWeeklyCharge && hasBM2Excess){
					GenericPrice gp = null;
					// With loaded prices, the price of type 2 is taken from the row; otherwise it
					// is looked up. No price leaves the weekly charge unset. For example, a value
					// of 20 at 1.50 gives 30.
					if (loadPrices) {
						gp = plpc.getCurrentPrice(2);
					} else {
						gp = pdPrices.findPrice(2, plpc, currDate, true);
					}
					if (gp != null) {
						plpc.setWeeklyCharge(plpc.getMinimumTurnAroundValue() * gp.getPrice());
					}
				}
				
				// The two ranking columns are always selected; they are skipped when showProduct
				// is false.
				if(showProduct){
					plpc.getDTOProduct().setDtoProductRanking(new DTOCodeDesc(rs.getLong(++index), rs.getString(++index)));
				}else{
					index += 2;
				}
				
				if (showSrcPerDeliveredQty) {
					plpc.setSrcPercentageDeliveredQty(rs.getFloat(++index));
				}

				// Each circulating-inventory column is read only if it was selected. Their order
				// matches the append order: nominal, chargeable, free of charge.
				if(showNominalCircInv) {
					plpc.setNominalCircInv(rs.getInt(++index));
				}
				if(showChargeableCircInv) {
					plpc.setChargeableCircInv(rs.getInt(++index));
				}
				if(showFreeOfChargeCircInv) {
					plpc.setFreeOfChargeCircInv(rs.getInt(++index));
				}
				
				// The weekly usage comes from the PLPCBM6 join. The inventory maintenance
				// percentage is loaded only for billing method 6 rows.
				if(hasBM6){
					PLPCBM6 plpcBM6 = new PLPCBM6(plpc.getID());
					plpcBM6.setWeeklyUsage(rs.getInt(++index));
					loadBM6Info(plpc.getBillingMethod(), plpc.getID(), plpcBM6);
					plpc.setPlpcBM6(plpcBM6);
				}

				// Counts unique items for this row's customer, product, size and finishing method.
				// It uses whether the row is active today.
				if(hasUIS && showServiceQty && plpc != null) {
					plpc.setServiceQty(pdUniqueItem.countUniqueItemsServiceQty(plpc.getCustomerID(), plpc.getDTOProduct().getID(), plpc.getDTOSizeDefinition().getID(), plpc.getDTOFinMethod().getID(), plpc.isActive(currDate)));
				}
				
				if(! resultArrayList.add(plpc)){
					break;
				}
				
			};
			// The Customer reference is cleared only on normal completion; each plpc keeps its
			// own instance with its customer ID.
			cust = null;
		}catch (SQLException e){
			// The exception is handled here and null is returned. Callers have to tell this apart
			// from an empty list.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			// Runs on every path, including the early return of a count select.
			DbUtils.close(rs, stmt);
		}
		return resultArrayList;	
		
	}

	/**
	 * Called when building columns and again when reading rows. Both calls must agree for the
	 * index to stay aligned; they do as long as the module answers stay the same within one call.
	 */
	private boolean shouldConsiderMinResValAmt() {
		return !systemSettingsAndModulesMgr.hasModule(ABSModules.JSGCUSTOM) && systemSettingsAndModulesMgr.hasModule(ABSModules.MINRESIDUALVALUEAMOUNT);
	}

	/**
	 * Fills special-size prices only for size code "*" with the module present; a null size code
	 * simply does not match. The price-list map entries at keys 2, 4 and 3 feed the rent, sales
	 * and replacement fills.
	 */
	public static void fillPLPCSpecialSizePrices(PricesPDHelper pdPrices,boolean hasChargeSpecialSize,Date currDate,HashMap allPricelists,ProductListPerCustomer plpc) throws ServerArchipelException {
		if (hasChargeSpecialSize && "*".equals(plpc.getSizeDefinition().getCode())) {
			pdPrices.fillRentSpecialSizePrices((ArrayList)allPricelists.get(2), plpc, currDate, true);
			pdPrices.fillSalesSpecialSizePrices((ArrayList)allPricelists.get(4), plpc, currDate);
			pdPrices.fillReplacementSpecialSizePrices((ArrayList)allPricelists.get(3), plpc, currDate);
		}
	}
	
	/**
	 * Sets the inventory maintenance percentage only for billing method 6. Any failure is handled
	 * and leaves the value as it was, so the row is still returned.
	 */
	public void loadBM6Info(int billingMethod, long plpcId, PLPCBM6 plpcBM6){

		if(billingMethod == 6){
			try {
				double invMaintPerc = pdProductListPerCustomer.getBM6InventoryMaintPercFactor(plpcId);
				plpcBM6.setInventoryMaintPerc(invMaintPerc);
			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
			}
		}
	}
	
}
