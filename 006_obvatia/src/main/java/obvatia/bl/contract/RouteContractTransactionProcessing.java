/*
 * Turns the approved route contract transactions of one route control into customer contract data:
 * product lists per customer (PLPC), customer prices and price lists, standard deliveries and
 * their lines, delivery variations and rental quantity adjustments.
 * processRouteContractTransactions reads module flags and plant settings once, then runs six batch
 * phases in a fixed order: add billing (type 500), quit billing (501), modify billing (504), add
 * delivery (505), modify delivery (507) and quit delivery (506). Each phase loops over its
 * transactions and hands each one to a NESTED-transactional worker. It then marks the transaction
 * processed or in error. Success is carried in the shared msgError field: every step sets it to
 * its own failure text before working, and the worker clears it only when it finishes. The per-run
 * fields mean one instance serves one run at a time.
 */
package obvatia.bl.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.AmountPerDay;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.CustomerImageCarePrice;
import obvatia.bl.billing.PLPCBM6;
import obvatia.bl.billing.PLPCInsurancePrice;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBgProtectionPrice;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.FirstDeliveryScheme;
import obvatia.bl.customer.FirstDeliverySchemeSplit;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.GeneralSalesPrice;
import obvatia.bl.customer.PLPCBudgetProtection;
import obvatia.bl.customer.PriceListPerCustomer;
import obvatia.bl.customer.ProductConversionProcedures;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.Season;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.delivery.DeliverySchemesPerStop;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductService;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDCustomerImageCarePrice;
import obvatia.dal.billing.PDCustomerSpecialCharge;
import obvatia.dal.billing.PDPLPCInsurancePrice;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.billing.PDSpecialCharge;
import obvatia.dal.billing.bm6.PDPLPCBM6;
import obvatia.dal.contract.PDContractProduct;
import obvatia.dal.contract.PDContractProductAddBilling;
import obvatia.dal.contract.PDContractProductBgProtection;
import obvatia.dal.contract.PDContractProductBilling;
import obvatia.dal.contract.PDContractProductImageCare;
import obvatia.dal.contract.PDContractProductMiscellaneous;
import obvatia.dal.contract.PDContractProductOrderDelivery;
import obvatia.dal.contract.PDContractProductPLPC;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerBgProtectionPrice;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDCustomerRentPrice;
import obvatia.dal.customer.PDCustomerReplacementPrice;
import obvatia.dal.customer.PDCustomerSalesPrice;
import obvatia.dal.customer.PDCustomerWashPrice;
import obvatia.dal.customer.PDDeliveryScheme;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDFirstDeliveryScheme;
import obvatia.dal.customer.PDPLPCBudgetProtection;
import obvatia.dal.customer.PDPriceListPerCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.customer.PDSeason;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.customer.PDTransportArticle;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.PDDeliverySchemesPerStop;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDStockCountSchedule;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.plant.PDEmployee;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NestedTransactionProcessException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.sql.Date;
import java.text.MessageFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup of this bean a fresh instance. That matters because proxyPL,
 * res, msgError and the setting flags are per-run state written by
 * processRouteContractTransactions and read by every helper.
 */
@Service
@Scope("prototype")
public class RouteContractTransactionProcessing implements MethodObject
{
	// ----------------------------------------------------------------------------
	// CONSTANTS
	// ----------------------------------------------------------------------------
	private Session session = ServerSessionMgr.getCurrentSession();
	/**
	 * Two of these prefix every progress, warning and error line, so the messages of this process
	 * appear indented under the caller's own messages.
	 */
	private static final String TAB = "\t";
	/**
	 * updateRouteContractTransaction compares msgError with this value to decide between processed
	 * and error. Each worker resets msgError to this same value as its last step on success.
	 */
	public static final String PROCESS_OK = "";
	
	// ----------------------------------------------------------------------------
	// OBJECTS
	// ----------------------------------------------------------------------------
	ProxyCallbackProgressListenerWithLogger proxyPL;
	/**
	 * Loaded at the start of processRouteContractTransactions. Every message lookup in the helpers
	 * goes through it, so the public process methods depend on that entry point having run first.
	 */
	private ABSResourceBundle res;
	
	// ----------------------------------------------------------------------------
	// VARIABLES
	// ----------------------------------------------------------------------------
	private	ProductService productService;
	
	/**
	 * Module flags and plant settings cached by initializeModulesAndSystemSettings. When a setting
	 * cannot be read, the field keeps its Java default (false or 0) on a fresh instance.
	 */
	private boolean hasBudgetProtection;
	private boolean hasImageCare;
	private boolean deliveryDaysUS;
	private boolean defaultCleanReturn;
	/**
	 * Chooses how modify-delivery transactions change standard delivery lines. 1 lets past or
	 * current effective dates overwrite the line in place. 2 always closes the line and creates a
	 * new one unless the line starts on the effective date.
	 */
	private int deliveryStdHistory;
	private boolean hasFixedDeliveryAndBilling;
	private boolean hasCommission;
	private boolean keepSalesPerson;
	private boolean hasBillingMethod6;
	/**
	 * Start priority for customer-specific price lists that getDefaultCustomerPriceList creates
	 * when none exists. 0 disables creation, and a positive value is the first priority tried.
	 */
	private int prioForCreateCustPrice;
	
	// ----------------------------------------------------------------------------
	// OBJECTS FOR PERSISTENT DATA
	// ----------------------------------------------------------------------------
	private PDRouteTransaction pdRouteTransaction;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDProduct pdProduct;
	private PDSizeDefinition pdSizeDefinition;
	private PDCustomer pdCustomer;
	private PDContractProduct pdContractProduct;
	private PDContractProductBilling pdContractProductBilling;
	private PDContractProductAddBilling pdContractProductAddBilling;
	private PDContractProductOrderDelivery pdContractProductOrderDelivery;
	private PDContractProductMiscellaneous pdContractProductMiscellaneous;
	private PDContractProductImageCare pdContractProductImageCare;
	private PDContractProductBgProtection pdContractProductBgProtection;
	private PDContractProductPLPC pdContractProductPLPC;
	private PDCustomerBgProtectionPrice pdCustomerBgProtectionPrice;
	private PDCustomerRentPrice pdCustomerRentPrice;
	private PDCustomerReplacementPrice pdCustomerReplacementPrice;
	private PDCustomerWashPrice pdCustomerWashPrice;
	private PDCustomerSalesPrice pdCustomerSalesPrice;
	private PDPLPCInsurancePrice pdPlpcInsurancePrice;
	private PDCustomerImageCarePrice pdCustomerImageCarePrice;
	private PDStandardDelivery pdStandardDelivery;
	private PDStandardDeliveryLine pdStandardDeliveryLine;
	private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private PDTransportArticle pdTransportArticle;
	private PDStockCountSchedule pdStockCountSchedule;
	private PDPLPCBudgetProtection pdPLPCBudgetProtection;
	private PDSeason pdSeason;
	private PDReasonCode pdReasonCode;
	private PDQualityGrade pdQualityGrade;
	private PDFirstDeliveryScheme pdFirstDeliveryScheme;
	private PDDeliveryVariations pdDeliveryVariations;
	private PDUniqueItemRoute pdUniqueItemRoute;
	private PDDepartment pdDepartment;
	private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	private PDDeliveryScheme pdDeliveryScheme;
	private PDPriceListPerCustomer pdPriceListPerCustomer;
	private PDEmployee pdEmployee;
	private PDDeliverySchemesPerStop pdDeliverySchemesPerStop;
	private PDPLPCBM6 pdPlpcBM6;
	private PDSpecialCharge pdSpecialCharge;
	private PDCustomerSpecialCharge pdCustomerSpecialCharge;
	
	// ----------------------------------------------------------------------------
	// MANAGERS FOR PERSISTENT DATA MANAGERS
	// ----------------------------------------------------------------------------
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	/**
	 * Used once per created PLPC, after it is stored, to add customer special charges per delivery
	 * day for billing method 6.
	 */
	private ContractService contractService;
	
	// ----------------------------------------------------------------------------
	// MESSAGES
	// ----------------------------------------------------------------------------
	private String msgError = "";
	
	// ----------------------------------------------------------------------------
	// METHODS
	// ----------------------------------------------------------------------------
	private void initializeModulesAndSystemSettings() throws ServerArchipelException
	{
		// Module checks are not wrapped in try blocks, so a failure here propagates to
		// processRouteContractTransactions and stops the run before any transaction is processed.
		hasBudgetProtection = systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION);
		hasImageCare = systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGECARE);
		
		// load these settings once, as this will not be changed during the process
		// if the system setting cannot be read the error is logged and the default value is kept
		try {
			// Each plant setting is read for the plant of the session's current business unit and
			// in its own try block. A missing or unreadable setting therefore only logs and does
			// not block the others.
			deliveryDaysUS = systemSettingsAndModulesMgr.getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "DELIVERYDAYS_US");
		} catch(Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting DELIVERYDAYS_US System setting");
		}
		try {
			defaultCleanReturn = systemSettingsAndModulesMgr.getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "DEFAULTCLEANRETURN");
		} catch(Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting DEFAULTCLEANRETURN System setting");
		}
		try {
			deliveryStdHistory = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "DELIVERYSTDHISTORY");
		} catch(Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting DELIVERYSTDHISTORY System setting");
		}
		try {
			keepSalesPerson = systemSettingsAndModulesMgr.getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "KEEPSALESPERSON");
		} catch(Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting KEEPSALESPERSON System setting");
		}
		try {
			prioForCreateCustPrice = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "RAPRIOFORCREATECUSTPRICEL");
		} catch(Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting RAPRIOFORCREATECUSTPRICEL System setting");
		}
		
		// These flags decide whether new rental quantity adjustments are marked for recalculation,
		// whether sales-person rules apply, and whether billing method 6 records are created and
		// recalculated.
		hasFixedDeliveryAndBilling = systemSettingsAndModulesMgr.hasModule(ABSModules.FIXEDDELIVERYANDBILLING);
		hasCommission = systemSettingsAndModulesMgr.hasModule(ABSModules.COMMISSION);
		hasBillingMethod6 = systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6);
	}
	
	// ----------------------------------------------------------------------------
	// METHODS
	// ----------------------------------------------------------------------------
	/**
	 * The method processRouteContractTransactions triggers the processes to process the route contract transactions
	 * <p><b>@param</b> proxyPL is the log for the process
	 * <p><b>@param</b> rc is the route control where the route contract transactions are linked to
	 */
	public void processRouteContractTransactions(ProxyCallbackProgressListenerWithLogger proxyPL, RouteControl rc)
	{
		// Stored in the field because every helper reports progress, warnings and errors through
		// it rather than through a parameter.
		this.proxyPL = proxyPL;
		// Must be set before any helper runs. All error texts put into msgError, and the progress
		// message per transaction, come from this bundle.
		res = ABSResourceBundle.getBundle("CompleteSettlement_Res");
		
		// Exceptions from the settings, the count query or a phase's own transaction query land in
		// this catch. Any such exception ends the run, and the phases that follow it are not
		// executed.
		try
		{
			// loads and initializes relevant modules, system settings and controls for processing contract transactions
			initializeModulesAndSystemSettings();
			
			// get total number of contract trans. to be processed for controlling progress bar
			int approvedRouteContractTransSize = pdRouteTransaction.getAllApprovedContractTrans(rc.getID());
			// One progress subunit per approved transaction plus one extra.
			// initializeRouteTransactionProcessing advances the bar once per transaction. Example:
			// 12 approved transactions give 13 subunits.
			proxyPL.setNoOfSubunitsBar(approvedRouteContractTransSize + 1);
			
			//process all billing transactions & delivery transactions for the route control
			runThroughProxy(this).processAllAddBillingTransactions(rc);
			// Add billing runs before the delivery phases. An add-delivery transaction without a
			// PLPC ID looks its PLPC up by contract product, so a PLPC created earlier in the same
			// run can be found there.
			runThroughProxy(this).processAllQuitBillingTransactions(rc);
			runThroughProxy(this).processAllModifyBillingTransactions(rc);
			runThroughProxy(this).processAllAddDeliveryTransactions(rc);
			runThroughProxy(this).processAllModifyDeliveryTransactions(rc);
			runThroughProxy(this).processAllQuitDeliveryTransactions(rc);
			
		}
		catch (Exception e)
		{
			// The message is shown in the progress log and then logged; the caller gets no
			// exception back.
			proxyPL.setErrorMessage(TAB + TAB + e.getMessage());
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
	}
	
	/**
	 * The method processAllAddBillingTransactions processes all the approved route contract transactions with type add billing that are linked to the route control
	 * <p><b>@param</b> rc is the route control for which the route contract transactions with type add billing must be processed
	 */
	public void processAllAddBillingTransactions(RouteControl rc) throws ServerArchipelException
	{
		// Type code 500 selects the add-billing transactions. numberValue1 carries the contract
		// product ID in this phase.
		List<RouteTransaction> addProductTransactions = pdRouteTransaction.getContractApprovedTransForAddOrModifyProductBilling(rc.getID(), 500);
		for (RouteTransaction routeTransaction : addProductTransactions)
		{
			// Runs outside the try block, so an exception while building the progress message (for
			// example a missing stop or customer link) leaves the phase and ends the whole run
			// through the outer catch.
			initializeRouteTransactionProcessing(routeTransaction);
			try
			{
				// A positive result means a PLPC already exists for this contract product,
				// customer and start date, and msgError now holds the overlap message.
				Long plpcID = isPlpcAlreadyCreatedForContractProduct(routeTransaction);
				
				// True when changes per week are given (numberValue4 > 0) and numberValue2 is 3 or
				// 1. Example: numberValue4 = 3 and numberValue2 = 1 give true; numberValue4 = 0
				// gives false whatever numberValue2 is.
				boolean createChangesPerWeekOrFrequency = routeTransaction.getNumberValue4() > 0 && (routeTransaction.getNumberValue2() == 3 || routeTransaction.getNumberValue2() == 1);
			
				// With an existing PLPC and changes per week, only a new rent price is added. With
				// an existing PLPC and no such change, the overlap message stays in msgError and
				// the transaction is marked as an error.
				if(plpcID > 0 && createChangesPerWeekOrFrequency)
				{
					ProductListPerCustomer plpc = getPLPCIfActive(plpcID, Date.valueOf(routeTransaction.getDateValue1().toLocalDate()));
					
					if (plpc != null)
					{
						// Fills in the size code on the loaded PLPC, the same step
						// createCustomerPricesForPLPC takes before any price is written.
						plpc.getSizeDefinition().setCode(pdSizeDefinition.getSizeDefinitionCode(plpc.getSizeDefinition().getID()));
						
						// A contract category of 4 turns the price comparison off, so any positive
						// new rent price is stored even if it equals the contract price.
						int routeServiceCategory = pdContractProduct.getContractCategory(routeTransaction.getNumberValue1());
						createCustomerRentPrice(routeTransaction, plpc, routeServiceCategory != 4);
						// Clears the overlap message set by
						// isPlpcAlreadyCreatedForContractProduct, so the transaction is marked
						// processed and linked to the existing PLPC ID.
						msgError = "";
					}
				}
				else if(plpcID < 0)
				{
					// setPLPCFromContractProductMiscellaneous reads the route control from the
					// transaction to find the sales employee, so it has to be attached before the
					// PLPC is built.
					routeTransaction.setRouteControl(rc);
					// Returns the ID of the new PLPC. On failure the worker throws, and the catch
					// below skips the status update for this transaction.
					plpcID = runThroughProxy(this).processAddProductBillingTransaction(routeTransaction);
				}
				
				// An ID of 0 takes neither branch above. msgError then stays cleared, and the
				// transaction is marked processed with ID 0.
				updateRouteContractTransaction(msgError, routeTransaction, plpcID);
			}
			catch (Exception e)
			{
				proxyPL.setErrorMessage(TAB + TAB + e.getMessage());
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
		}
	}
	
	/**
	 * The method processAllModifyBillingTransactions processes all the approved route contract transactions with type modify billing that are linked to the route control
	 * <p><b>@param</b> rc is the route control for which the route contract transactions with type modify billing must be processed
	 */
	public void processAllModifyBillingTransactions(RouteControl rc) throws ServerArchipelException
	{
		// Type code 504 selects the modify-billing transactions. In this phase numberValue1 is the
		// ID of the PLPC to change.
		List<RouteTransaction> modifyBillingTransactions = pdRouteTransaction.getContractApprovedTransForAddOrModifyProductBilling(rc.getID(), 504);
		for (RouteTransaction routeTransaction : modifyBillingTransactions)
		{
			initializeRouteTransactionProcessing(routeTransaction);
			try
			{
				// Returns null and sets the not-active message when the PLPC is not active on the
				// effective date. The transaction is then stored as an error without calling the
				// worker.
				ProductListPerCustomer plpc = getPLPCIfActive(routeTransaction.getNumberValue1(), Date.valueOf(routeTransaction.getDateValue1().toLocalDate()));
				
				if (plpc != null)
				{
					runThroughProxy(this).processModifyProductBillingTransaction(routeTransaction, plpc);
				}
				
				// The transaction is linked to the PLPC from numberValue1 whether it was processed
				// or failed.
				updateRouteContractTransaction(msgError, routeTransaction, routeTransaction.getNumberValue1());
			}
			catch (Exception e)
			{
				proxyPL.setErrorMessage(TAB + TAB + e.getMessage());
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
		}
	}
	
	/**
	 * The method processAllQuitBillingTransactions processes all the approved route contract transactions with type quit billing that are linked to the route control
	 * <p><b>@param</b> rc is the route control for which the route contract transactions with type quit billing must be processed
	 */
	public void processAllQuitBillingTransactions(RouteControl rc) throws ServerArchipelException
	{
		// Type code 501 selects the quit-billing transactions. numberValue1 is the PLPC to
		// inactivate and numberValue3 is passed on to the inactivation call.
		List<RouteTransaction> quitBillingTransactions = pdRouteTransaction.getContractApprovedTransForQuitProductOrDeliveryBilling(rc.getID(), 501);
		for (RouteTransaction routeTransaction : quitBillingTransactions)
		{
			initializeRouteTransactionProcessing(routeTransaction);
			try
			{
				ProductListPerCustomer plpc = getPLPCIfActive(routeTransaction.getNumberValue1(), Date.valueOf(routeTransaction.getDateValue1().toLocalDate()));
				
				if (plpc != null)
				{
					// The worker inactivates the PLPC and, for merchandise types 1 and 3, closes
					// its delivery lines and delivery variations on the same date.
					runThroughProxy(this).processQuitProductBillingTransaction(routeTransaction, plpc);
				}
				
				updateRouteContractTransaction(msgError, routeTransaction, routeTransaction.getNumberValue1());
			}
			catch (Exception e)
			{
				proxyPL.setErrorMessage(TAB + TAB + e.getMessage());
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
		}
	}
	
	/**
	 * The method processAllAddDeliveryTransactions processes all the approved route contract transactions with type add delivery that are linked to the route control
	 * <p><b>@param</b> rc is the route control for which the route contract transactions with type add delivery must be processed
	 */
	public void processAllAddDeliveryTransactions(RouteControl rc) throws ServerArchipelException
	{
		// Type code 505 selects the add-delivery transactions. The map collects billing method 6
		// records whose delivery variations still need recalculating after the loop.
		List<RouteTransaction> addDeliveryTransactions = pdRouteTransaction.getContractApprovedTransForAddOrModifyDeliveryBilling(rc.getID(), 505);
		Map<PLPCBM6, String> plpcBM6CreateOrStore = new HashMap<>();
		// Assigned again in every iteration before use, so this initial value never reaches the
		// worker.
		String createOrStorePlpc = "storeWeeklyUsage";
		
		for (RouteTransaction routeTransaction : addDeliveryTransactions)
		{
			initializeRouteTransactionProcessing(routeTransaction);
			try
			{
		
				ProductListPerCustomer plpc = null;
				// A positive numberValue3 is an explicit PLPC ID, and its usage is stored. Without
				// it, the PLPC is looked up through the contract product in numberValue1, and the
				// weekly usage is created.
				if(routeTransaction.getNumberValue3() > 0)
				{
					plpc = getPLPCIfActive(routeTransaction.getNumberValue3(), Date.valueOf(routeTransaction.getDateValue1().toLocalDate()));
					createOrStorePlpc = "storeWeeklyUsage";
				}
				else 
				{
					plpc = getPLPCForDeliveryTransaction(routeTransaction);
					createOrStorePlpc = "createWeeklyUsage";
				}
				
				if (plpc != null)
				{
					// The worker may add an entry to plpcBM6CreateOrStore. A later transaction for
					// the same record replaces the earlier mode value.
					runThroughProxy(this).processAddProductDeliveryTransaction(routeTransaction, plpc, plpcBM6CreateOrStore, createOrStorePlpc);
				}
				
				// -1 marks that no PLPC could be linked. msgError then holds the not-active or
				// not-found message, so the transaction is stored as an error.
				updateRouteContractTransaction(msgError, routeTransaction, plpc != null ? plpc.getID() : -1L);
			}
			catch (Exception e)
			{
				proxyPL.setErrorMessage(TAB + TAB + e.getMessage());
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
		}
		
		// Delivery variations are recalculated once per distinct billing method 6 record after all
		// add-delivery transactions are in, rather than once per transaction.
		if(plpcBM6CreateOrStore != null && plpcBM6CreateOrStore.size() > 0)
		{
			for (Map.Entry<PLPCBM6, String> entry : plpcBM6CreateOrStore.entrySet()) 
			{
				pdProductListPerCustomer.callRecalculationDeliveryVariations(entry.getKey(), entry.getValue());
			}
		}
	}
	
	/**
	 * The method processAllModifyDeliveryTransactions processes all the approved route contract transactions with type modify delivery that are linked to the route control
	 * <p><b>@param</b> rc is the route control for which the route contract transactions with type modify delivery must be processed
	 */
	public void processAllModifyDeliveryTransactions(RouteControl rc) throws ServerArchipelException
	{
		// Type code 507 selects the modify-delivery transactions. Here numberValue3 identifies the
		// PLPD, since it is also passed to loadOrderingMethodForPLPD.
		List<RouteTransaction> modifyDeliveryTransactions = pdRouteTransaction.getContractApprovedTransForAddOrModifyDeliveryBilling(rc.getID(), 507);
		for (RouteTransaction routeTransaction : modifyDeliveryTransactions)
		{
			initializeRouteTransactionProcessing(routeTransaction);
			try
			{
				// doubleValue1 is cast to a long and passed as the season ID to narrow the
				// standard delivery lines active on the effective date.
				List<StandardDeliveryLine> sdlList = pdStandardDeliveryLine.getStandardDeliveryLineList(routeTransaction.getNumberValue3(), Date.valueOf(routeTransaction.getDateValue1().toLocalDate()), (long) routeTransaction.getDoubleValue1());
				// Gathers the day amounts of all screen-7 transactions for the same PLPD in this
				// batch, the current one included, keyed by day (numberValue6) with the amount
				// (numberValue8). Two such transactions for the same day make Collectors.toMap
				// throw IllegalStateException. The catch below logs it, and this transaction's
				// status is not updated.
				HashMap<Long, Long> delvDayAmt = (HashMap<Long, Long>) modifyDeliveryTransactions.stream()
						.filter(rt -> rt.getNumberValue5() == 7 && rt.getNumberValue3() == routeTransaction.getNumberValue3())
                        .collect(Collectors.toMap(rt -> rt.getNumberValue6(), rt -> rt.getNumberValue8()));
				
				// Without an active standard delivery line on the effective date there is nothing
				// to change, so the transaction is stored with the not-active error.
				if(sdlList != null && !sdlList.isEmpty())
				{	
					runThroughProxy(this).processModifyProductDeliveryTransaction(routeTransaction, sdlList, delvDayAmt);
				}
				else
				{
					msgError = res.getString("msgErrorSDLNotActive");
				}
				
				// Modify-delivery transactions are not linked to a PLPC, so -1 is recorded.
				updateRouteContractTransaction(msgError, routeTransaction, -1L);
			}
			catch (Exception e)
			{
				proxyPL.setErrorMessage(TAB + TAB + e.getMessage());
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
		}
	}
	
	/**
	 * The method processAllQuitDeliveryTransactions processes all the approved route contract transactions with type quit delivery that are linked to the route control
	 * <p><b>@param</b> rc is the route control for which the route contract transactions with type quit delivery must be processed
	 */
	public void processAllQuitDeliveryTransactions(RouteControl rc) throws ServerArchipelException
	{
		// Type code 506 selects the quit-delivery transactions. Lines are looked up by
		// numberValue3 on the effective date, with -1 in place of a season.
		List<RouteTransaction> quitDeliveryTransactions = pdRouteTransaction.getContractApprovedTransForQuitProductOrDeliveryBilling(rc.getID(), 506);
		for (RouteTransaction routeTransaction : quitDeliveryTransactions)
		{
			initializeRouteTransactionProcessing(routeTransaction);
			try
			{	
				List<StandardDeliveryLine> sdlList = pdStandardDeliveryLine.getStandardDeliveryLineList(routeTransaction.getNumberValue3(), Date.valueOf(routeTransaction.getDateValue1().toLocalDate()), -1L);

				if(sdlList != null && !sdlList.isEmpty())
				{	
					// All matching lines get the effective date as their inactive date.
					runThroughProxy(this).processQuitProductDeliveryTransaction(Date.valueOf(routeTransaction.getDateValue1().toLocalDate()), sdlList);	
				}
				else
				{
					msgError = res.getString("msgErrorSDLNotActive");
				}
				
				// numberValue2 is recorded as the linked ID for quit-delivery transactions.
				updateRouteContractTransaction(msgError, routeTransaction, routeTransaction.getNumberValue2());
			}
			catch (Exception e)
			{
				proxyPL.setErrorMessage(TAB + TAB + e.getMessage());
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
			
		}
	}
	
	// ----------------------------------------------------------------------------
	// HELPER METHODS
	// ----------------------------------------------------------------------------
	
	private void initializeRouteTransactionProcessing(RouteTransaction routeTransaction)
	{
		// Advances the progress bar and clears msgError before every transaction, so a failure
		// message from the previous transaction cannot mark this one as an error.
		proxyPL.incrementSubUnitsBar();
		msgError = "";
		
		// Uses the transaction type's description and falls back to its factory description when
		// the description is null. Stop number, customer number and customer name fill the rest of
		// the message.
		proxyPL.setMessage(TAB + TAB + 
				MessageFormat.format(res.getString("msgProcessContractTransaction"), 
						routeTransaction.getRouteTransactionType().getDescription() != null ? 
						routeTransaction.getRouteTransactionType().getDescription() : routeTransaction.getRouteTransactionType().getFactoryDescription(), 
						routeTransaction.getStop().getStopNumber(), routeTransaction.getCustomerLink().getCustomerNumber(), routeTransaction.getCustomerLink().getName()));
	}
	
	/**
	 * Chooses the final status from the message. A cleared message stores processed with the
	 * linked ID. Any other text is shown in the log and stored on the transaction as its error.
	 */
	private void updateRouteContractTransaction(String errorMessage, RouteTransaction routeTransaction, Long plpcID) throws ServerArchipelException
	{
		if(errorMessage.equals(PROCESS_OK))
		{
			pdRouteTransaction.updateRouteContractTransactionStatusAsProcessed(routeTransaction.getID(), plpcID);
		}
		else
		{
			proxyPL.setErrorMessage(TAB + TAB + msgError);
			pdRouteTransaction.updateRouteTransactionStatusAsError(routeTransaction.getID(), errorMessage);
		}
	}
	
	// ----------------------------------------------------------------------------
	// HELPER METHODS - ROUTE TRANSACTION TYPE ADD BILLING
	// ----------------------------------------------------------------------------
	/**
	 * The method processAddProductBillingTransaction processes the route contract transaction of type add billing
	 * <p>Depending on the product type and service category a plpc will be created. ServiceCategory and productTypeOfMerchandise are programmed hard coded <br>
	 * all necessary attributes are retrieved from contract product, billing and add billing.<br> 
	 * Further on,  the plpc is entered in the contract product - plpc link, new prices are entered if new price differs from contract price,<br> 
	 * product group and customer activity are automatically filled<br> 
	 * <p><b>@param</b> routeTransaction is the route contract transaction of type add billing to be processes
	 * <p><b>@return</b> ID of created plpc
	 */
	@AbsTransactional(propagation = AbsPropagation.NESTED)
	public Long processAddProductBillingTransaction(RouteTransaction routeTransaction)
	{
		try 
		{
			// A generic failure text. Each step below replaces it with its own text before
			// working, so after an exception msgError names the step that failed.
			msgError = res.getString("msgErrorAddProductBillingTrans");
			// get product type of merchandise and contract's service category
			long contractProductID = routeTransaction.getNumberValue1();
			// Merchandise type and contract category come from the contract product. They decide
			// delivery-day copying, sales price handling and whether new prices are compared with
			// contract prices.
			int productTypeOfMerchandise = pdProduct.getTypeOfMerchandiseForContractProduct(contractProductID);
			int contractCategory = pdContractProduct.getContractCategory(contractProductID);
			// For merchandise type 2 the customer's linen delivery days are copied as type 2
			// delivery days before the PLPC is built.
			if (productTypeOfMerchandise == 2)
			{
				createCustomerDeliveryDays(routeTransaction);
			}
			
			//create PLPC
			ContractProduct contractProduct = new ContractProduct(contractProductID);
			// The contract product is loaded, and its contract category is then set to the value
			// fetched above, because the price steps read it from the contract.
			pdContractProduct.loadInfo(contractProduct, false);
			contractProduct.getContract().setCategory(contractCategory);
			// Order matters after this point: the PLPC must be stored with an ID before product
			// groups, the contract product link and the prices can refer to it.
			ProductListPerCustomer plpc = createPLPCFromRouteTransaction(contractProduct,  routeTransaction, productTypeOfMerchandise);
			
			//create product group and customer activities
			createProductGroupAndCustomerActivities(plpc);
			
			//create ContractProduct -PLPC Link
			createContractProductPLPCLink(contractProductID, plpc);
			
			//create price record for CPL, GPL and IPL
			createCustomerPricesForAddProductBilling(routeTransaction, contractProduct, productTypeOfMerchandise, plpc);
			
			// Reached only when every step succeeded. Clearing msgError lets the caller mark the
			// transaction processed with the returned PLPC ID.
			msgError = "";
			return plpc.getID();
		}
		catch (Exception e)
		{
			// The failing step's message is logged. The exception is rethrown wrapped, so the
			// batch loop catches it and moves on to the next transaction.
			ExceptionHandlerServer.handleWithLogOnly(e, msgError);
			throw new NestedTransactionProcessException(e);
		}
	}
	/**
	 * The method processModifyProductBillingTransaction processes the route contract transaction of type modify billing
	 * <p>Depending on the product type and service category the plpc will be modified. <br> 
	 * RouteTransaction entrees will be compared with plpc content and updated if necessary<br> 
	 * Based on the productTypeOfMerchandise new prices for CPL, GLP and IPL from transaction will be compared with plpc price. 
	 * If they differ, new prices will be entered <br>
	 * <p><b>@param</b> routeTransaction is the route contract transaction of type modify billing to be processes
	 * <p><b>@param</b> plpc is the ProductListPerCustomer to be modified
	 */
	@AbsTransactional(propagation = AbsPropagation.NESTED)
	public void processModifyProductBillingTransaction(RouteTransaction routeTransaction, ProductListPerCustomer plpc)
	{
		try 
		{
			// Merchandise type comes from the existing PLPC here, not from a contract product.
			msgError = res.getString("msgErrorModifyProductBillingTrans");
			int productTypeOfMerchandise = pdProduct.getTypeOfMerchandiseForPLPC(plpc.getID());
			
			// update PLPC with newly provided values
			updatePLPCForProductBilling(routeTransaction, plpc, productTypeOfMerchandise);
			
			//create price record for CPL, GPL and IPL
			createCustomerPricesForPLPC(routeTransaction, productTypeOfMerchandise, plpc, true, null);
			// The budget protection percentages are changed only when the module is on and the
			// PLPC was loaded with budget protection data.
			if (hasBudgetProtection && plpc.getPlpcBudgetProtection() != null)
				updatePLPCBudgetProtectionPercentagesForLinen(routeTransaction, productTypeOfMerchandise, plpc);
			
			//update billing method 6
			if(hasBillingMethod6 && plpc.getPlpcBM6() != null)
				updatePLPCBillingMethod6(routeTransaction, plpc);
			
			// Only reached when all updates succeeded; the caller then marks the transaction
			// processed.
			msgError = "";
		} 
		catch (Exception e) 
		{
			ExceptionHandlerServer.handleWithLogOnly(e, msgError);
			throw new NestedTransactionProcessException(e);
		}
	}
	
	
	/**
	 * The method updatePLPCBillingMethod6 updates plpc billing method 6 data with newWeeklyUsage and recalculates the deliveryVariations records<br>
	 * <p><b>@param</b> routeTransaction is the route contract transaction of type modify billing to be processes
	 * <p><b>@param</b> plpc is the ProductListPerCustomer to be modified
	 */
	private void updatePLPCBillingMethod6(RouteTransaction routeTransaction, ProductListPerCustomer plpc) throws Exception
	{
		//update BILLINGMETHOD6 data
		msgError = MessageFormat.format(res.getString("msgErrorBillingMethod6"),  plpc.getID());
		// numberValue9 is cast to int and becomes the new weekly usage, and the record is flagged
		// as changed before it is stored.
		plpc.getPlpcBM6().setWeeklyUsage((int)routeTransaction.getNumberValue9());
		plpc.getPlpcBM6().setChangedWeeklyUsage(true);
		pdProductListPerCustomer.createOrStorePLPCBM6(plpc);
			
		//recalculate delivery qty with the new weekly usage
		String messageBM6Recalculation = pdProductListPerCustomer.callRecalculation(plpc.getPlpcBM6());
		// Delivery variations are recalculated only when the standard delivery quantity
		// recalculation did not return its error message.
		if(!messageBM6Recalculation.equalsIgnoreCase(PDProductListPerCustomer.BM6RecalculationMessage.ERRBM6_RECALCSTDDELIVERYQTY.returnedMessage()))
			pdProductListPerCustomer.callRecalculationDeliveryVariations(plpc.getPlpcBM6(), "storeWeeklyUsage");
	}
	
	
	/**
	 * The method processQuitProductBillingTransaction processes the route contract transaction of type quit billing: <br> 
	 * plpc is inactivated, std delivery line and delivery variations are set as processed <br>
	 * <p><b>@param</b> routeTransaction is the route contract transaction of type quit billing to be processes
	 * <p><b>@param</b> plpc is the ProductListPerCustomer to be inactived
	 * 
	 */
	@AbsTransactional(propagation = AbsPropagation.NESTED)
	public void processQuitProductBillingTransaction(RouteTransaction routeTransaction, ProductListPerCustomer plpc)
	{
		// Set before the try block, so it is already in place if the date conversion below throws.
		msgError = res.getString("msgErrorQuitProductBillingTrans");
		try 
		{	
			Date routeTransactionValue1 = Date.valueOf(routeTransaction.getDateValue1().toLocalDate());
			// The PLPC is inactivated on the effective date; numberValue3 is passed along with it.
			pdProductListPerCustomer.inactivatePLPCForRouteTransaction(routeTransactionValue1, routeTransaction.getNumberValue3(), plpc.getID());
			
			// update also std delivery lines and delivery variations for product types 1 and 3
			int productTypeOfMerchandise = pdProduct.getTypeOfMerchandiseForPLPC(plpc.getID());
			// Only merchandise types 1 and 3 have their standard delivery lines and delivery
			// variations closed together with the PLPC.
			if (productTypeOfMerchandise == 1 || productTypeOfMerchandise == 3)
			{
				pdStandardDeliveryLine.updateSDLsForQuitPLPC(routeTransactionValue1, plpc.getID());
				pdDeliveryVariations.updateDeliveryVariationsAsProcessed(routeTransactionValue1, plpc.getID());
			}
			msgError = "";
			
		} 
		catch (Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, msgError);
			throw new NestedTransactionProcessException(e);
		}
	}
	
	// ----------------------------------------------------------------------------
	// HELPER METHODS - ROUTE TRANSACTION TYPE ADD DELIVERY
	// ----------------------------------------------------------------------------
	/**
	 * The method processAddProductDeliveryTransaction processes the route contract transaction of type add delivery
	 * <p>When screen is 5 only the return schedule is processed. <br>
	 *	PLPD for routeTransaction&#39;s distribution point and related product/size/finishing method combination will be created or retrieved if already exists. <br>
	 *	Further on, standard delivery.  for routeTransaction&#39;s distribution point will be created/retrieved and a standard delivery line  will be created/retrieved for the related PLPD<br>
	 *	DeliveryVariations records will be created . Based on the screen number, a RentalQuantityAdjustment will be created<br>  
	 *	Based on the screen number, the ReturnSchedule will be updated<br>
	 *	<p><b>@param</b> routeTransaction is the route contract transaction of type add delivery to be processes
	 *	<p><b>@param</b> plpc is the ProductListPerCustomer to be processed
	 */
	@AbsTransactional(propagation = AbsPropagation.NESTED)
	public void processAddProductDeliveryTransaction(RouteTransaction routeTransaction, ProductListPerCustomer plpc, Map<PLPCBM6, String> plpcBM6CreateOrStore, String createOrStorePlpc)
	{
		// The screen number from numberValue5 selects the steps. 5 only updates the return
		// schedule; 7 skips delivery variations and rental adjustments; 4 skips rental
		// adjustments; 2 and 5 update the return schedule.
		int deliveryScreen = (int) routeTransaction.getNumberValue5();
		msgError = res.getString("msgErrorAddDeliveryBillingTrans");
		
		try 
		{
			// Screens other than 5 need a PLPD, a standard delivery and a standard delivery line
			// for the distribution point in numberValue2. Each is reused if it exists and created
			// otherwise.
			if(deliveryScreen != 5)
			{		
				//check if exists PLPD for distribution point and related product/size/finishing method, if not create
				ProductListPerDistributionPoint plpd = createOrRetrievePLPD(routeTransaction, plpc);
				
				// create or retrieve StandardDelivery for the distribution point
				long standardDeliveryID = createOrRetrieveStandardDeliveryForDistributionPoint(routeTransaction);
				
				//create StandardDeliveryLine
				createOrRetrieveStandardDeliveryLine(routeTransaction, plpc, plpd, standardDeliveryID);
				
				// The driver-sales reason code is required for both delivery variations and rental
				// adjustments. A negative ID aborts the transaction with its own message.
				long reasonCodeID = pdReasonCode.getReasonCodeIDForDriverSales();
				if(reasonCodeID < 0)
				{
					msgError = res.getString("msgErrorDriverSales");
					throw new NestedTransactionProcessException();
				}
				
				// Screen 7 adds a variable quantity and creates neither delivery variations nor
				// rental quantity adjustments.
				if (deliveryScreen != 7)
				{
					//create DeliveryVariations (only when screen is not 7)
					int quantityFirstDelivery = 0;
					Date routeTransactionValue1 = Date.valueOf(routeTransaction.getDateValue1().toLocalDate());
					
					// Counts outstanding delivery variations for the same distribution point,
					// product, size and finishing method on the effective date. The last argument
					// is true only for screen 4 with numberValue9 of -1.
					int existingDeliveryVariations = pdDeliveryVariations.getQuantityOutstandingDeliveryVariationsPerDP(routeTransaction.getNumberValue2(), plpc.getProduct().getID(),
							plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), routeTransactionValue1, routeTransactionValue1,
							6, routeTransaction.getNumberValue5() == 4 && routeTransaction.getNumberValue9() == -1);
					
					// Delivery variations are created only when none are outstanding, so a
					// repeated transaction does not double them. quantityFirstDelivery then stays
					// 0.
					if(existingDeliveryVariations == 0)
						quantityFirstDelivery = createDeliveryVariations(routeTransaction, plpc, reasonCodeID, plpd);
					
					if(deliveryScreen != 4)
					{
						// Skips the adjustment when one already exists for this PLPD and date with
						// the quantity in numberValue11.
						boolean isRentalQuantityAdjustment = pdRentalQuantityAdjustment.isRentalQtyAdjustmentAlreadyUpdated(plpd.getID(), routeTransactionValue1, routeTransaction.getNumberValue11());
					
						if(isRentalQuantityAdjustment == false)
					
							//create RentalQtyAdjustment (only when screen is not 4)
							createRentalQuantityAdjustment(routeTransaction, plpd, reasonCodeID, quantityFirstDelivery, 0);
					}
				}
				
				//update BILLINGMETHOD6 data when screen is 7 - add delivery variable qty
				if(deliveryScreen == 7 && plpc.getPlpcBM6() != null)
				{
					// The weekly usage is flagged as changed, and the billing method 6 record is
					// stored and recalculated right away. Its delivery variations are recalculated
					// later by processAllAddDeliveryTransactions through the shared map.
					plpc.getPlpcBM6().setChangedWeeklyUsage(true);
					pdProductListPerCustomer.createOrStorePLPCBM6(plpc);
					String messageBM6Recalculation = pdProductListPerCustomer.callRecalculation(plpc.getPlpcBM6());
					if(!messageBM6Recalculation.equalsIgnoreCase(PDProductListPerCustomer.BM6RecalculationMessage.ERRBM6_RECALCSTDDELIVERYQTY.returnedMessage()))
						plpcBM6CreateOrStore.put(plpc.getPlpcBM6(), createOrStorePlpc);
				}
			}
			
			// Screens 2 and 5 also update the return schedule. For screen 5 this is the only step.
			if(deliveryScreen == 2 || deliveryScreen == 5)
			
				//update returnSchedule for both delayed and even exchange
				updateReturnSchedule(routeTransaction);
			
			msgError = "";
		} 
		catch (Exception e) 
		{
			ExceptionHandlerServer.handleWithLogOnly(e, msgError);
			// Unlike the other workers, the wrapped exception also carries the original message,
			// which the batch loop writes to the progress log.
			throw new NestedTransactionProcessException(e.getMessage(),e);
		}
	}
	
	
	// ----------------------------------------------------------------------------
	// HELPER METHODS - ROUTE TRANSACTION TYPE MODIFY DELIVERY
	// ----------------------------------------------------------------------------
	/**
	 * The method processModifyProductDeliveryTransaction processes the route contract transaction of type modify delivery
	 * <p>This process will update standard delivery line and related amounts and also rental qty adjustment </br>
	 * <p><b>@param</b> routeTransaction is the route contract transaction of type modify delivery to be processes
	 * <p><b>@param</b> sdlList is the list of standard delivery lines to be processed
	 */
	@AbsTransactional(propagation = AbsPropagation.NESTED)
	public void processModifyProductDeliveryTransaction(RouteTransaction routeTransaction, List<StandardDeliveryLine> sdlList, HashMap<Long, Long> delvDayAmt)
	{
		try 
		{
			// Screen 5 skips the delivery line update, and screen 4 skips the rental quantity
			// adjustment. Screens 2 and 5 update the return schedule.
			msgError = res.getString("msgErrorModifyDeliveryBillingTrans");
			int deliveryScreen = (int) routeTransaction.getNumberValue5();
			if (deliveryScreen != 5)
			{
				//update standard delivery line and related amounts
				ProductListPerDistributionPoint plpd = pdProductListPerDistributionPoint.loadOrderingMethodForPLPD(routeTransaction.getNumberValue3());
				// The PLPD is loaded with its ordering method, because amounts per day are only
				// rewritten for ordering method 2.
				updateStandardDeliveryLineAndAmounts(routeTransaction, sdlList, plpd, delvDayAmt);
				 if(deliveryScreen != 4)
					 modifyRentalQuantityAdjustment(routeTransaction, plpd);
			}
			if(deliveryScreen == 2 || deliveryScreen == 5)
				//update returnSchedule for both delayed and even exchange
				updateReturnSchedule(routeTransaction);
			
			msgError = "";
		} 
		catch (Exception e) 
		{
			ExceptionHandlerServer.handleWithLogOnly(e, msgError);
			throw new NestedTransactionProcessException(e);
		}
	}
	
	
	// ----------------------------------------------------------------------------
	// HELPER METHODS - ROUTE TRANSACTION TYPE QUIT DELIVERY
	// ----------------------------------------------------------------------------
	/**
	 * The method processQuitProductDeliveryTransaction processes the route contract transaction of type quit delivery
	 * <p>The standard delivery lines will be set as inactive on dateInactive as provided by transaction<br>
	 * <p><b>@param</b> dateInactive is date that standard delivery line has to be set as inactive
	 * <p><b>@param</b> sdlList is the list of standard delivery lines to be processed
	 */
	@AbsTransactional(propagation = AbsPropagation.NESTED)
	public void processQuitProductDeliveryTransaction(Date dateInactive, List<StandardDeliveryLine> sdlList)
	{
		try 
		{
			msgError = res.getString("msgErrorQuitDeliveryBillingTrans");
			
			//set all sdl for the provided date as inactive
			for (StandardDeliveryLine sdl: sdlList)
			{
				// Each line is closed by a single column update on its row, and the line objects
				// themselves stay unchanged.
				pdStandardDeliveryLine.updateColumn("STANDARDDELIVERYLINE", "DATEINACTIVE", sdl.getID(), dateInactive);
			}
			msgError = "";
		} 
		catch (Exception e) 
		{
			ExceptionHandlerServer.handleWithLogOnly(e, msgError);
			throw new NestedTransactionProcessException(e);
		}
	}
	
	// ----------------------------------------------------------------------------
	// HELPER METHODS
	// ----------------------------------------------------------------------------
	private void updateStandardDeliveryLineAndAmounts(RouteTransaction routeTransaction, List<StandardDeliveryLine> sdlList, ProductListPerDistributionPoint plpd, HashMap<Long, Long> delvDayAmt) throws Exception
	{
		// Today's date is read once, so all lines of one transaction are judged against the same
		// day.
		LocalDate currentDate = LocalDate.now();
		LocalDate routeTransDateValue1 = routeTransaction.getDateValue1().toLocalDate();
		
		for (StandardDeliveryLine sdl : sdlList)
		{
			// Java precedence reads this as (setting 1 and effective date on or before today) or
			// (line starts on the effective date).
			boolean directDeliveryAdjustment = deliveryStdHistory == 1 && routeTransaction.getDateValue1().toLocalDate().compareTo(currentDate) <= 0
											|| sdl.getDateActive().toLocalDate().compareTo(routeTransDateValue1) == 0;
			// True when (setting 2 or effective date after today) and the line does not start on
			// the effective date. Example: setting 1, effective date tomorrow, line active since
			// last month gives direct false and future true.
			boolean futureDeliveryAdjustment = (deliveryStdHistory == 2 || routeTransaction.getDateValue1().toLocalDate().compareTo(currentDate) > 0)
					&& sdl.getDateActive().toLocalDate().compareTo(routeTransDateValue1) != 0;
			
			// Screen 7 always changes the line in place. A line matching neither rule (for example
			// setting 0, a past effective date and a different start date) is left unchanged.
			if(directDeliveryAdjustment || routeTransaction.getNumberValue5() == 7)
			{
				// update sdl directly without keeping history when setting is 1
				// if effective date = today or in past
				// or
				// if sdl date active = effective date
				processDirectDeliveryAdjustment(routeTransaction, plpd, sdl, delvDayAmt);
			}
			else if (futureDeliveryAdjustment && routeTransaction.getNumberValue5() != 7)
			{
				// update sdl by closing existing one and creating new one on effective date
				// if keep history setting is active or 
				// if effective date is in future
				processFutureDeliveryAdjustment(routeTransaction, plpd, sdl);
			}
		}	
	}
	
	private void processFutureDeliveryAdjustment(RouteTransaction routeTransaction, ProductListPerDistributionPoint plpd, StandardDeliveryLine sdl) throws Exception 
	{
		// close old record and create new one
		pdStandardDeliveryLine.updateColumn("STANDARDDELIVERYLINE", "DATEINACTIVE", sdl.getID(), ABSDateUtils.getDatePlusDays(Date.valueOf(routeTransaction.getDateValue1().toLocalDate()), -1));
 
		// newSDL refers to the same object as sdl. It is turned into the new line by resetting its
		// ID to -1 and moving its start date, so it keeps the remaining values, including the
		// inactive date loaded before the update above.
		StandardDeliveryLine newSDL = sdl;
		newSDL.setID(-1L);
		newSDL.setDateActive(Date.valueOf(routeTransaction.getDateValue1().toLocalDate()));
		// numberValue13, when positive, replaces the fixed rent quantity; otherwise the loaded
		// quantity is kept.
		newSDL.setFixedRentQuantity(routeTransaction.getNumberValue13() > 0 ? (int)routeTransaction.getNumberValue13() : sdl.getFixedRentQuantity());
		
		if(isSDLDeliveryFrequencyChanged(routeTransaction, sdl))
		{	
			// Because sdl and newSDL are the same object, the recalculated delivery scheme set
			// here is the one stored with the new line.
			sdl.setDeliveryScheme(calculateAndGetDeliverySchemeForSDL(routeTransaction));
		}
		else 
			newSDL.setDeliveryScheme(sdl.getDeliveryScheme());
		
		// Amounts per day are recalculated only when the PLPD uses ordering method 2, before the
		// new line is created.
		updateAmountsForDelivery(routeTransaction, plpd, newSDL);
		
		pdStandardDeliveryLine.create(newSDL);
	}
	
	/**
	 * Changes the existing line in place, without closing it and creating a new one.
	 */
	private void processDirectDeliveryAdjustment(RouteTransaction routeTransaction, ProductListPerDistributionPoint plpd, StandardDeliveryLine sdl, HashMap<Long, Long> delvDayAmt) throws Exception 
	{
		// modify sdl without closing it and creating new one
		sdl.setFixedRentQuantity(routeTransaction.getNumberValue5() != 12 && routeTransaction.getNumberValue13() > 0 ? (int)routeTransaction.getNumberValue13(): sdl.getFixedRentQuantity());
		if(isSDLDeliveryFrequencyChanged(routeTransaction, sdl))
			sdl.setDeliveryScheme(calculateAndGetDeliverySchemeForSDL(routeTransaction));
		
		// Amounts per day are rewritten only when a new amount is given (numberValue8 > 0) or on
		// screen 7.
		if(routeTransaction.getNumberValue8() > 0 || routeTransaction.getNumberValue5() == 7)
			updateAmountsForDelivery(routeTransaction, plpd, sdl);
		
		//update standard delivery line
		pdStandardDeliveryLine.store(sdl);
	
		//update the billingMethod6's variable qty control and recalculate std usage 
		if(routeTransaction.getNumberValue5() == 7 && sdl.getProductListPerCustomerID() != -1)
		{
			// On screen 7 with a linked PLPC, the day amounts decide whether billing method 6
			// switches to variable delivery quantities.
			boolean isVariableDeliveryOn = checkForVariableQuantityControl(routeTransaction, sdl, delvDayAmt);
			recalculateBM6Values(sdl, isVariableDeliveryOn);
		}
	}
	
	private boolean checkForVariableQuantityControl(RouteTransaction routeTransaction, StandardDeliveryLine sdl, HashMap<Long, Long> delvDayAmt)
	{
		// Returns true as soon as one day's amount differs from a reference amount. That reference
		// is the line's first amount, replaced by the first value of delvDayAmt when the map has
		// entries.
		boolean isVariableDeliveryOn = false;
		long firstAmountValue = -1;
		
		if(routeTransaction.getNumberValue5() == 7)
		{
			//getting first day's amount value from actual delivery order
			if (sdl.getAllAmounts() != null && !sdl.getAllAmounts().isEmpty())
			{
				firstAmountValue = sdl.getAllAmounts().get(0).getAmount();
			}
			
			if(delvDayAmt != null && !delvDayAmt.isEmpty())
			{									
				// HashMap has no defined order, so this is the first entry in iteration order, not
				// the first transaction. Example: amounts Monday 10 and Wednesday 10 with
				// delvDayAmt {Wednesday=12} give a reference of 12; Monday's 10 differs, so the
				// result is true.
				Optional<Map.Entry<Long, Long>> firstRAValue = delvDayAmt.entrySet().stream().findFirst();
				if (firstRAValue.isPresent())
					firstAmountValue = firstRAValue.get().getValue();
			}
			
			//compare the other days if they are equal to first Amount value
			for(AmountPerDay amountPerDay : sdl.getAllAmounts())
			{
				if (delvDayAmt == null && amountPerDay.getAmount() != firstAmountValue)
				{
					isVariableDeliveryOn = true;
					break;
				}
				// A day without an entry in delvDayAmt is compared by its stored amount; a day
				// with an entry is compared by the incoming amount.
				if (delvDayAmt != null && delvDayAmt.get(amountPerDay.getID()) == null && amountPerDay.getAmount() != firstAmountValue)
				{
					isVariableDeliveryOn = true;
					break;
				}
				if (delvDayAmt != null && delvDayAmt.get(amountPerDay.getID()) != null && delvDayAmt.get(amountPerDay.getID()) != firstAmountValue)
				{
					isVariableDeliveryOn = true;
					break;
				}
			}
		}
		
		return isVariableDeliveryOn;
	}
	
	/**
	 * Updates the billing method 6 record of the line's PLPC. A PLPC without such a record makes
	 * the load throw and is skipped.
	 */
	private void recalculateBM6Values(StandardDeliveryLine sdl, boolean isVariableDeliveryOn) throws ServerArchipelException 
	{
		//updating Billing Method 6 variable qty control and recalculating std usage
		PLPCBM6 plpcBM6 = new PLPCBM6(sdl.getProductListPerCustomerID());
		try 
		{
			pdPlpcBM6.load(plpcBM6);
		}
		catch (Exception e)
		{
			//no billing method 6 data for this plpc
			plpcBM6 = null;
		}
		if(plpcBM6 != null)
		{	
			// The variable flag only ever turns on: once true it stays true, otherwise it takes
			// the value computed from the day amounts.
			plpcBM6.setVariableDeliveryQuantity(plpcBM6.isVariableDeliveryQuantity() ? 
													plpcBM6.isVariableDeliveryQuantity() : isVariableDeliveryOn);
			// The weekly usage is marked as changed only while the quantity is not variable, and
			// only then are the standard quantity and delivery variations recalculated.
			plpcBM6.setChangedWeeklyUsage(!plpcBM6.isVariableDeliveryQuantity());
			// A PLPC holder is attached to the line only to carry the record into
			// createOrStorePLPCBM6, which takes a PLPC.
			sdl.setProductListPerCustomer(new ProductListPerCustomer(sdl.getProductListPerCustomerID()));
			sdl.getProductListPerCustomer().setPlpcBM6(plpcBM6);
			
			pdProductListPerCustomer.createOrStorePLPCBM6(sdl.getProductListPerCustomer());
			
			//recalculate std delivery qty in sdl && recalculate delivery variation records
			if(!plpcBM6.isVariableDeliveryQuantity())
			{
				String messageBM6Recalculation = pdProductListPerCustomer.callRecalculation(sdl.getProductListPerCustomer().getPlpcBM6());
				if(!messageBM6Recalculation.equalsIgnoreCase(PDProductListPerCustomer.BM6RecalculationMessage.ERRBM6_RECALCSTDDELIVERYQTY.returnedMessage()))
					pdProductListPerCustomer.callRecalculationDeliveryVariations(sdl.getProductListPerCustomer().getPlpcBM6(), "storeWeeklyUsage");
			}
		}
	}
	
	private boolean isSDLDeliveryFrequencyChanged(RouteTransaction routeTransaction, StandardDeliveryLine sdl)
	{
		// True when a positive frequency (numberValue9) is given and the line has no scheme, has a
		// different frequency, or has the same frequency without the transaction's day
		// (numberValue6) among its days.
		return routeTransaction.getNumberValue9() > 0 && (sdl.getDeliveryScheme() == null 
				|| routeTransaction.getNumberValue9() != sdl.getDeliveryScheme().getFrequency() 
				|| (routeTransaction.getNumberValue9() == sdl.getDeliveryScheme().getFrequency() 
				&& !sdl.getDeliveryScheme().getAllDays().contains(new Day(routeTransaction.getNumberValue6()))));
	}
	
	/**
	 * Finds the customer's delivery scheme for the frequency in numberValue9. It falls back to a
	 * general scheme chosen by frequency and week offset, makes sure the customer scheme and a
	 * per-stop entry exist, and returns the scheme for the line.
	 */
	private CustomerDeliverySchemePerWeek calculateAndGetDeliverySchemeForSDL(RouteTransaction routeTransaction) throws Exception
	{
		// get frequency related CustomerDeliveryScheme
		long deliverySchemeID = pdCustomerDeliveryScheme.getCustomerDeliverySchemeIDForFrequency(routeTransaction.getNumberValue9(), routeTransaction.getCustomerLink().getID());
		if(deliverySchemeID < 0)
		{
			// no customer delivery scheme found, we will have to use the delivery scheme
			int weekOfMonth = ABSDateUtils.getWeekofMonth(routeTransaction.getDateValue1().toLocalDate());
			// The offset is the week of the month minus 1, capped at frequency minus 1. Example:
			// week 3 with frequency 2 gives 1; week 1 with frequency 2 gives 0. Frequency 1 passes
			// -1 instead.
			long offSet = weekOfMonth > routeTransaction.getNumberValue9() ? routeTransaction.getNumberValue9() - 1 : weekOfMonth - 1;
			deliverySchemeID = pdDeliveryScheme.getDeliverySchemeIDForFrequencyAndOffset((int)routeTransaction.getNumberValue9(), routeTransaction.getNumberValue9() == 1 ? -1 : (int)offSet);
		}
		// Only -1 counts as not found here; any other ID goes on to the customer scheme step.
		if (deliverySchemeID == -1)
		{
			msgError = res.getString("msgErrorNoDeliveryScheme");
			throw new NestedTransactionProcessException();
		}
		
		// The customer scheme for this day is activated or created before the ID is returned, so
		// the line never points to a scheme that is inactive for the customer.
		createOrUpdateCustomerDeliveryScheme(routeTransaction, deliverySchemeID);
	
		// create CustomerDeliverySchemePerWeek object for standard delivery line
		return new CustomerDeliverySchemePerWeek(deliverySchemeID);
	}
	
	private void createOrUpdateCustomerDeliveryScheme(RouteTransaction routeTransaction, long deliverySchemeID) throws ServerArchipelException
	{
		// The day comes from numberValue6 when positive, otherwise from the effective date's ISO
		// day of week (Monday 1 to Sunday 7).
		int dayNr = routeTransaction.getNumberValue6() > 0 ? (int)routeTransaction.getNumberValue6() : routeTransaction.getDateValue1().getDayOfWeek().getValue();
		CustomerDeliveryScheme customerDeliveryScheme = pdCustomerDeliveryScheme.getCustomerDeliverySchemeForDayAndScheme(routeTransaction.getCustomerLink().getID(), deliverySchemeID, dayNr);
		if (customerDeliveryScheme != null)
		{
			// An existing but inactive customer scheme for the day is reactivated rather than
			// duplicated.
			if (!customerDeliveryScheme.isActive())
			{
				customerDeliveryScheme.setActive(true);
				pdCustomerDeliveryScheme.store(customerDeliveryScheme);
			}
		}
		else
		{
			// A new customer scheme gets the scheme ID, the customer and the day, and is active
			// from the start.
			customerDeliveryScheme = new CustomerDeliveryScheme(deliverySchemeID);
			customerDeliveryScheme.setCustomerID(routeTransaction.getCustomerLink().getID());
			customerDeliveryScheme.setDay(new Day(dayNr));
			customerDeliveryScheme.setActive(true);
			pdCustomerDeliveryScheme.create(customerDeliveryScheme);	
		}
		// create a DeliverySchemePerStop if none exists yet for the delivery scheme on that day
		createDeliverySchemePerStop(routeTransaction.getCustomerLink().getID(), deliverySchemeID, routeTransaction.getNumberValue6());
	}
	
	/**
	 * Adds a per-stop entry for the scheme on the given day. The call above passes numberValue6 as
	 * given, not the fallback day number.
	 */
	private void createDeliverySchemePerStop(long customerID, long deliverySchemeID, long dayID) throws ServerArchipelException
	{
		boolean deliverySchemePerStopFound = false;
		List<DeliverySchemesPerStop> deliverySchemesPerStopList = pdDeliverySchemesPerStop.getAllDeliverySchemesPerStopForDay(customerID, dayID);
		for (DeliverySchemesPerStop item : deliverySchemesPerStopList)
		{
			if (item.getDeliveryscheme().getID() == deliverySchemeID)
			{
				deliverySchemePerStopFound = true;
				break;
			}
		}
		// An entry is created only when the customer already has per-stop entries for that day and
		// none uses this scheme. It copies the route stop of the first existing entry, so an empty
		// list creates nothing.
		if (!deliverySchemePerStopFound && !deliverySchemesPerStopList.isEmpty())
		{
			DeliverySchemesPerStop deliverySchemesPerStop = new DeliverySchemesPerStop();
			deliverySchemesPerStop.setCustomer(customerID);
			deliverySchemesPerStop.setDay(new Day(dayID));
			deliverySchemesPerStop.setDeliveryscheme(new DeliveryScheme(deliverySchemeID));
			deliverySchemesPerStop.setRouteStop(new RouteStop(deliverySchemesPerStopList.get(0).getRouteStop().getID()));
			pdDeliverySchemesPerStop.create(deliverySchemesPerStop);
		}
	}
	
	private void updateAmountsForDelivery(RouteTransaction routeTransaction, ProductListPerDistributionPoint plpd, StandardDeliveryLine sdl)
	{
		// Only ordering method 2 keeps amounts per day on the line; with method 1 the amounts are
		// left untouched.
		if(plpd.getOrderingMethod() == 2)
		{
			sdl.setAllAmounts(calculateAmountsToUpdate(routeTransaction, sdl.getAllAmounts()));
		}
	}
	
	private void modifyRentalQuantityAdjustment(RouteTransaction routeTransaction, ProductListPerDistributionPoint plpd) throws Exception
	{
		// Skips the adjustment when one already exists for this PLPD and date with the quantity in
		// numberValue11.
		boolean isRentalQuantityAdjustment = pdRentalQuantityAdjustment.isRentalQtyAdjustmentAlreadyUpdated(plpd.getID(), Date.valueOf(routeTransaction.getDateValue1().toLocalDate()), routeTransaction.getNumberValue11());
		
		if(isRentalQuantityAdjustment == false)
		{
			// The adjustment records only the difference between the new quantity and the current
			// circulating inventory. Example: numberValue11 of 40 with 30 circulating creates an
			// adjustment of 10; equal values create none.
			int circulatingInventory = pdRentalQuantityAdjustment.getRentalQuantitiesForDismounting(plpd.getID(), Date.valueOf(routeTransaction.getDateValue1().toLocalDate()));
			if(circulatingInventory != routeTransaction.getNumberValue11())
			{
				long reasonCodeID = pdReasonCode.getReasonCodeIDForDriverSales();
				if(reasonCodeID < 0)
				{
					msgError = res.getString("msgErrorDriverSales");
					throw new NestedTransactionProcessException();
				}				
				createRentalQuantityAdjustment(routeTransaction, plpd, reasonCodeID, 0, circulatingInventory);
			}
		}
	}
	
	private void updateReturnSchedule(RouteTransaction routeTransaction) throws Exception
	{
		msgError = res.getString("msgErrorUpdatingDelayedEvenExchange");
		
		// The return schedule is changed only when the new value (numberValue15) is positive and
		// differs from the old one (numberValue14).
		if (routeTransaction.getNumberValue15() > 0 && routeTransaction.getNumberValue15() != routeTransaction.getNumberValue14())
		{
			pdProductListPerCustomer.updateReturnScheduleForRouteTransaction((int)routeTransaction.getNumberValue15(), routeTransaction.getNumberValue3());
		}
	}
	/**
	 * The method calculateAmountsToUpdate retrieves the amounts per day for linen delivery.
	 * <p>If there was already an existing linen day for the activation date of the route transaction, and a new amount, it updates the nr to be delivered per day
	 * <p>If there was no existing linen day for the activation date of the route transaction, and a new amount, it will create a new linen day for the day of the week related to the activation
	 */
	private List<AmountPerDay> calculateAmountsToUpdate(RouteTransaction routeTransaction, List<AmountPerDay> allAmountsList)
	{
		// createAmount stays true until a day matching numberValue6 is found; in that case a new
		// amount per day is appended at the end.
		boolean createAmount = true;
		// amount per day to be removed when its amount is set to 0 on screen 7
		AmountPerDay sdaToDelete = null;
		int amount = 0;
		
		// Screens 2 and 5 keep the amount at 0; other screens take numberValue8.
		if (routeTransaction.getNumberValue5() != 2 && routeTransaction.getNumberValue5() != 5) //do not update amount for screens 2 and 5
			amount = (int) routeTransaction.getNumberValue8();
			// This check is not governed by the screen test above. It sets the amount to 0 for
			// screen 7 add-delivery transactions (type 505) and for screen 4 with numberValue9 of
			// -1.
			if ((routeTransaction.getRouteTransactionType().getID() == 505L && routeTransaction.getNumberValue5() == 7) 
					|| ((routeTransaction.getNumberValue5() == 4 && routeTransaction.getNumberValue9() == -1)))
			amount = 0;
		
		for (AmountPerDay amountPerDay : allAmountsList)
		{
			// The matching day keeps its old amount as the previous amount before taking the new
			// one. On screen 7 outside add delivery, a new amount of 0 marks the day for removal.
			if (amountPerDay.getID() == routeTransaction.getNumberValue6()) 
			{
				amountPerDay.setPreviousAmount(amountPerDay.getAmount());
				amountPerDay.setAmount(amount);
				if(amount == 0 && routeTransaction.getNumberValue5() == 7 && routeTransaction.getRouteTransactionType().getID() != 505L) 
					sdaToDelete = amountPerDay;
				
				createAmount = false; 
			}
		}
		
		// For a screen 7 add-delivery transaction whose day already exists, every other day is
		// removed, leaving only that day in the list.
		if(routeTransaction.getNumberValue5() == 7 && routeTransaction.getRouteTransactionType().getID() == 505L)
		{
			Optional<AmountPerDay> amountPerDay = allAmountsList.stream().filter(amtPerDay -> (amtPerDay.getID() == routeTransaction.getNumberValue6())).findFirst();
			if (amountPerDay.isPresent())
				allAmountsList.removeIf(amtPerDay -> (amtPerDay.getID() != routeTransaction.getNumberValue6()));
		}
		
		if (routeTransaction.getNumberValue5() == 7 && sdaToDelete != null)
			allAmountsList.remove(sdaToDelete);
		
		// A day number of 0 means the transaction carries no weekday, so no new amount is
		// appended. A new day gets -999 as its previous amount, the same value calculateAmounts
		// uses.
		if (createAmount && routeTransaction.getNumberValue6() != 0) // route transaction has no day of the week stored for other screen then contract screen
		{ 
				AmountPerDay amountPerDay = new AmountPerDay(new Day(routeTransaction.getNumberValue6()), amount);
				amountPerDay.setPreviousAmount(-999);
				amountPerDay.setDayNumber((byte) routeTransaction.getNumberValue6());
				allAmountsList.add(amountPerDay);
		}
		
		return allAmountsList;
	}
	
	private int createDeliveryVariations(RouteTransaction routeTransaction, ProductListPerCustomer plpc, long reasonCodeID, ProductListPerDistributionPoint pldp) throws Exception
	{
		msgError = MessageFormat.format(res.getString("msgErrorCreatingDV"), routeTransaction.getNumberValue2());
		// Stays -1 when numberValue9 is not -1 and no first delivery scheme (numberValue16) is
		// given. That -1 then reaches the rental quantity adjustment as the first-delivery
		// quantity.
		int quantityFirstDelivery = -1;
		
		if (routeTransaction.getNumberValue9() == -1)
		{
			quantityFirstDelivery = createDeliveryVariationsForOnceSale(routeTransaction, plpc, reasonCodeID);
		}
		else
		{
			long firstDeliverySchemeID = routeTransaction.getNumberValue16();
			if (firstDeliverySchemeID > 0)
			{
				FirstDeliveryScheme fds = new FirstDeliveryScheme(firstDeliverySchemeID);
				pdFirstDeliveryScheme.load(fds);
				// Splits are sorted by ascending sequence number, so the first split is the one
				// dated on the effective date.
				fds.getAllDeliverySplits().sort((fdss1, fdss2) -> fdss1.getSequenceNumber() - fdss2.getSequenceNumber());
				quantityFirstDelivery = createDeliveryVariationsForAllDeliverySplits(routeTransaction, plpc, reasonCodeID, pldp, fds);
			}
		}
		return quantityFirstDelivery;
	}
	
	private int createDeliveryVariationsForAllDeliverySplits(RouteTransaction routeTransaction, ProductListPerCustomer plpc, long reasonCodeID, ProductListPerDistributionPoint pldp, FirstDeliveryScheme fds) throws ServerArchipelException
	{
		// Returns the amount of the first split. Later splits are dated from the previous split's
		// date.
		int quantityFirstDelivery = 0;
		int countDeliveryVariation = 0;
		DeliveryVariations previousDV = null;
		for (FirstDeliverySchemeSplit fdss : fds.getAllDeliverySplits())
		{
			DeliveryVariations dv = new DeliveryVariations();
			setFieldsForDeliveryVariations(routeTransaction, plpc, reasonCodeID, dv);
			// Each split gets its percentage of numberValue11, rounded to a whole number. Example:
			// 25 items and a 40 percent split give round(10.0) = 10.
			dv.setAmount((int)ABSNumberUtils.round(routeTransaction.getNumberValue11() * fdss.getPercentage() / 100.0, 0));
			
			if (countDeliveryVariation == 0)
			{
				dv.setDeliveryDate(Date.valueOf(routeTransaction.getDateValue1().toLocalDate()));
				quantityFirstDelivery = dv.getAmount();
			}
			else
			{
				caculateDeliveryDateForFutureDV(routeTransaction, plpc, pldp, fds, previousDV, dv);
			}
			dv.setReference(fds.getCode() + "/" + fdss.getSequenceNumber());
			
			// Splits rounding to 0 are not stored, but they still serve as the previous split when
			// dating the next one.
			if (dv.getAmount() > 0)
			{
				dv.setID(pdDeliveryVariations.create(dv));
			}
			previousDV = dv;
			countDeliveryVariation ++;
		}
		return quantityFirstDelivery;
	}
	
	private int createDeliveryVariationsForOnceSale(RouteTransaction routeTransaction, ProductListPerCustomer plpc, long reasonCodeID) throws ServerArchipelException
	{
		DeliveryVariations dv = new DeliveryVariations();
		setFieldsForDeliveryVariations(routeTransaction, plpc, reasonCodeID, dv);
		// Only a numberValue2 of 12 or screen 4 (here numberValue9 is already -1) takes the amount
		// from numberValue8; otherwise the amount is 0 and nothing is stored.
		dv.setAmount((routeTransaction.getNumberValue2() == 12 || (routeTransaction.getNumberValue5() == 4 && routeTransaction.getNumberValue9() == -1)) ? (int)routeTransaction.getNumberValue8() : 0);
		// TemporalAdjusters.next picks the next given weekday strictly after the effective date.
		// Example: a Wednesday effective date with day 3 gives the following Wednesday, 7 days
		// later. DayOfWeek.of throws for a day outside 1 to 7.
		dv.setDeliveryDate(Date.valueOf(routeTransaction.getDateValue1().toLocalDate().with(TemporalAdjusters.next(DayOfWeek.of((int)routeTransaction.getNumberValue6())))));
		int quantityFirstDelivery = dv.getAmount();
		dv.setReference("One Off Sales");
		
		if (quantityFirstDelivery > 0)
		{
			dv.setID(pdDeliveryVariations.create(dv));
		}
		return quantityFirstDelivery;
	}
	
	private void setFieldsForDeliveryVariations(RouteTransaction routeTransaction, ProductListPerCustomer plpc, long reasonCodeID, DeliveryVariations dv)
	{
		dv.setProduct(plpc.getProduct());
		dv.setSizeDefinition(new SizeDefinition(routeTransaction.getNumberValue4()));
		dv.setFinishingMethod(plpc.getFinishingMethod());
		dv.setDistributionPoint(new DistributionPoint(routeTransaction.getNumberValue2()));
		// Shared fields for every delivery variation created here: origin 6, the size from
		// numberValue4, the distribution point from numberValue2 and the driver-sales reason code.
		dv.setOrigin(6);
		dv.setPackingNote(null);
		dv.setCauseNote(null);
		dv.setAdjustmentReason(null);
		dv.setSoilCountSubType(0);
		dv.setDeliveryScheme(null);
		dv.setReasonCode(new ReasonCode(reasonCodeID));
		dv.setChargeStartDate(null);
		dv.setSoilCountDate(null);
	}
	
	private void caculateDeliveryDateForFutureDV(RouteTransaction routeTransaction, ProductListPerCustomer plpc, ProductListPerDistributionPoint pldp, FirstDeliveryScheme fds, DeliveryVariations previousDV, DeliveryVariations dv) throws ServerArchipelException
	{
		// Basis 1 spaces deliveries a week apart. Basis 0 asks for the next planned route date
		// after the previous delivery. Any other basis leaves the date unset.
		if (fds.getBasis() == 1)
		{
			dv.setDeliveryDate(ABSDateUtils.getDatePlusDays(previousDV.getDeliveryDate(), 7));
		}		
		else if (fds.getBasis() == 0) 
		{
			int productTypeOfMerchandise = pdProduct.getTypeOfMerchandiseForPLPC(plpc.getID());
			Department department = pdDepartment.getDepartmentForCustomerDistributionPoint(routeTransaction.getCustomerLink().getID(), pldp.getDistributionPoint().getID(), false);
			// The search starts the day after the previous delivery, for the current plant,
			// customer, delivery point, the distribution point's department, the merchandise type
			// and this PLPC.
			UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteClean(ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID(), 
					routeTransaction.getCustomerLink().getID(), 
					routeTransaction.getStop().getDeliveryPoint().getID(), 
					department.getID(), 
					productTypeOfMerchandise, 
					ABSDateUtils.getDatePlusDays(previousDV.getDeliveryDate(), 1),
					plpc.getID(), 
					pldp.getDistributionPoint().getID(),
					"N",
					false);
			dv.setDeliveryDate(uniqueitemroute.getPlannedOutDate());
		}
	}
	
	private void createRentalQuantityAdjustment(RouteTransaction routeTransaction, ProductListPerDistributionPoint plpd, long reasonCodeID, int firstQty, int circulatingInventory) throws ServerArchipelException
	{
		msgError = MessageFormat.format(res.getString("msgErrorCreatingRQA"), routeTransaction.getNumberValue2());
		
		// An adjustment already stored for this PLPD, date and reason code is increased instead of
		// duplicated.
		RentalQuantityAdjustment rqa = pdRentalQuantityAdjustment.getRentalQuantityAdjustmentByDate(plpd.getID(), Date.valueOf(routeTransaction.getDateValue1().toLocalDate()), reasonCodeID);
		if(rqa == null)
		{
			rqa = new RentalQuantityAdjustment();
			rqa.setProductListPerDistributionPoint(plpd);
			// The new quantity is numberValue11 minus the circulating inventory. Example: 40 with
			// 0 circulating gives 40.
			rqa.setQuantity((int)routeTransaction.getNumberValue11() - circulatingInventory);
			rqa.setAdjustmentDate(Date.valueOf(routeTransaction.getDateValue1().toLocalDate()));
			rqa.setReasonCode(new ReasonCode(reasonCodeID));
			rqa.setDeliveryVariation(null);
			rqa.setQuitMatsToBeFlagged(0);
			rqa.setQuitMatsFlagged(0);
			rqa.setMountingOrder(null);
			rqa.setSalesPrice(-999.0);
			rqa.setQualityGrade(new QualityGrade(pdQualityGrade.getQualityGradeForConversion(true)));
			rqa.setQuantityFirstDelivery(firstQty);
			rqa.setOrigin(0);
			rqa.setSalesEmployee2(null);
			rqa.setRecalcStatus(hasFixedDeliveryAndBilling ? 1 : 0);
			pdRentalQuantityAdjustment.create(rqa);
		}
		else
		{
			// Example: an existing quantity of 5, a new quantity of 40 and 30 circulating give 5 +
			// 40 - 30 = 15.
			pdRentalQuantityAdjustment.updateColumn("RENTALQTYADJUSTMENT", "quantity", rqa.getID(), rqa.getQuantity() + (int)routeTransaction.getNumberValue11() - circulatingInventory);
		}
		// Runs for both new and increased adjustments, so the autosoil data follows every quantity
		// change.
		productService.updateAutosoilForPLPC(rqa.getProductListPerDistributionPoint().getID());
	}
	
	private long createOrRetrieveStandardDeliveryLine(RouteTransaction routeTransaction, ProductListPerCustomer plpc, ProductListPerDistributionPoint plpd, long standardDeliveryID) throws Exception
	{
		msgError = MessageFormat.format(res.getString("msgErrorCreatingSDL"), routeTransaction.getNumberValue2());
		StandardDeliveryLine sdl = null;
		
		// With a positive frequency, the line is matched by the customer's scheme for that
		// frequency and the season in doubleValue1. Otherwise any line for the PLPD, date and
		// season is taken.
		if(routeTransaction.getDateValue1() != null && routeTransaction.getNumberValue9() > 0)
		{
			long deliverySchemeID = pdCustomerDeliveryScheme.getCustomerDeliverySchemeIDForFrequency(routeTransaction.getNumberValue9(), routeTransaction.getCustomerLink().getID());
			sdl = pdStandardDeliveryLine.getStandardDeliveryLineForDateAndDeliverySchemeAndSeason(plpd.getID(), Date.valueOf(routeTransaction.getDateValue1().toLocalDate()), deliverySchemeID, (long) routeTransaction.getDoubleValue1());
		}
		else
		{
			sdl = pdStandardDeliveryLine.getStandardDeliveryLine(plpd.getID(), Date.valueOf(routeTransaction.getDateValue1().toLocalDate()), true, (long) routeTransaction.getDoubleValue1());
		}
		if(sdl == null)
		{
			sdl = new StandardDeliveryLine();
			sdl.setStandardDelivery(new StandardDelivery(standardDeliveryID));
			sdl.setProductListPerDistrPoint(plpd);
			sdl.setLocation(plpc.getLocation());
			sdl.setRemarkForPackingInstructions(null);
			// The season is first derived from the PLPC's season type and the effective date's
			// week number. A positive doubleValue1 later replaces it.
			if(plpc.getSeasonType() != null && routeTransaction.getDateValue1() != null)
				sdl.setSeason(pdSeason.getSeasonForSeasonTypeAndWeek(plpc.getSeasonType().getID(), ABSDateUtils.getWeekNumber(routeTransaction.getDateValue1().toLocalDate())));
			// Screen 7 starts the line without a fixed rent quantity; other screens take
			// numberValue13.
			sdl.setFixedRentQuantity(routeTransaction.getNumberValue5() != 7 ? (int)routeTransaction.getNumberValue13() : 0);
			sdl.setDateActive(Date.valueOf(routeTransaction.getDateValue1().toLocalDate()));
			sdl.setDateInactive(plpc.getDateInactive());
			
			// With a positive frequency the scheme is calculated and registered for the customer.
			// Otherwise the customer's highest-frequency scheme for the day is used, or none.
			if(routeTransaction.getNumberValue9() > 0)
			{
				sdl.setDeliveryScheme(calculateAndGetDeliverySchemeForSDL(routeTransaction));
			}
			else 
			{
				DeliveryScheme deliveryScheme = pdCustomerDeliveryScheme.getMaxFreqCustomerDeliverySchemeForDay(routeTransaction.getCustomerLink().getID(), routeTransaction.getNumberValue6() > 0 ? (int)routeTransaction.getNumberValue6() : routeTransaction.getDateValue1().getDayOfWeek().getValue());
				if (deliveryScheme != null)
					sdl.setDeliveryScheme(new CustomerDeliverySchemePerWeek(deliveryScheme.getID()));
				else
					sdl.setDeliveryScheme(null);
			}
			sdl.setRenewalStandardDeliveryLineID(0L);
			sdl.setProductListPerCustomerID(plpc.getID());
			
			// Only ordering method 2 stores amounts per day on the line.
			if(plpd.getOrderingMethod() == 2)
			{
				sdl.setAllAmounts(calculateAmounts(routeTransaction));
			}
			
			if(routeTransaction.getDoubleValue1() > 0)
			{
				sdl.setSeason(new Season((long)routeTransaction.getDoubleValue1()));
			}
			sdl.setID(pdStandardDeliveryLine.create(sdl));
		}
		else 
		{
			// An existing line gets its customer delivery scheme reactivated or created. For
			// ordering method 2 it is stored again with the recalculated amounts.
			createOrUpdateCustomerDeliveryScheme(routeTransaction, sdl.getDeliveryScheme().getID());
			if(plpd.getOrderingMethod() == 2)
			{
				sdl.setAllAmounts(calculateAmountsToUpdate(routeTransaction, sdl.getAllAmounts()));
				pdStandardDeliveryLine.store(sdl);
			}
		}
		return sdl.getID();
	}
	
	/**
	 * Builds the single amount for the transaction's day. Screen 2 uses the fixed rent quantity
	 * (numberValue13); screens 5, 7 and 4 with numberValue9 of -1 use 0; other screens use
	 * numberValue8.
	 */
	private ArrayList<AmountPerDay> calculateAmounts(RouteTransaction routeTransaction)
	{
		ArrayList<AmountPerDay> sdaList = new ArrayList<AmountPerDay>();
		AmountPerDay sda = null;
		int amount = 0;
		int dlvScreen = (int) routeTransaction.getNumberValue5();
		
		if (dlvScreen == 2)                         // fixed rent quantity
			amount = (int) routeTransaction.getNumberValue13();
		else if(dlvScreen == 5 
				|| dlvScreen == 7 
				|| (dlvScreen == 4 && routeTransaction.getNumberValue9() == -1)) // once off sales
			amount = 0;
		else if(dlvScreen != 5)
			amount = (int) routeTransaction.getNumberValue8();
		
		sda = new AmountPerDay(new Day(routeTransaction.getNumberValue6()), amount);
		sdaList.add(sda);
		sda.setPreviousAmount(-999);
		return sdaList;
	}
	
	private ProductListPerDistributionPoint createOrRetrievePLPD(RouteTransaction routeTransaction, ProductListPerCustomer plpc) throws Exception
	{
		msgError = MessageFormat.format(res.getString("msgErrorCreatingPLPD"), routeTransaction.getNumberValue2());
		// A PLPD is unique per distribution point, product, size (numberValue4) and finishing
		// method. A new one is only built when none exists.
		ProductListPerDistributionPoint plpd = pdProductListPerDistributionPoint.getPLPD(routeTransaction.getNumberValue2(), plpc.getProduct().getID(), routeTransaction.getNumberValue4(), plpc.getFinishingMethod().getID());
		if (plpd == null) 
		{
			plpd = new ProductListPerDistributionPoint();
			plpd.setDistributionPoint(new DistributionPoint(routeTransaction.getNumberValue2()));
			plpd.setProduct(plpc.getProduct());
			plpd.setSizeDefinition(new SizeDefinition(routeTransaction.getNumberValue4()));
			plpd.setFinishingMethod(plpc.getFinishingMethod());
			// A new PLPD is counted after all existing ones. Example: a highest sequence of 7
			// gives 8.
			plpd.setCountSequence((short)(pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(routeTransaction.getNumberValue2()) + 1));
			calculatePLPDOrderingMethod(routeTransaction, plpc, plpd);
			// Reads the product's DELIVERYTOBILLRELATIONSHIP value. Only the text Y counts as
			// true.
			boolean isProductDeliverBillQuantity = "Y".equals(getObjectByCode("PRODUCT",
	                 "DELIVERYTOBILLRELATIONSHIP", 1, new String[]{"PRODUCT_ID"},
	                 new Object[]{plpc.getProduct().getID()}).toString());
			
			// With the fixed delivery and billing module, a product marked Y bills and delivers at
			// 100 percent.
			if (hasFixedDeliveryAndBilling && isProductDeliverBillQuantity)
			{
				plpd.setBillingPercentage(100);
				plpd.setDeliveryPercentage(100);
			}
			plpd.setID(pdProductListPerDistributionPoint.create(plpd));
			return plpd;
		}
		else
		{
			return plpd;
		}
	}
	
	private void calculatePLPDOrderingMethod(RouteTransaction routeTransaction, ProductListPerCustomer plpc, ProductListPerDistributionPoint plpd) throws ServerArchipelException
	{
		// get department ID related to the distributionpoint
		long departmentID = HelperService.getIDByCode("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID", routeTransaction.getNumberValue2());	
		
		// get the list of departments of the stockcountschedule for the customer
		ArrayList<Department> stockCountScheduleDep = pdStockCountSchedule.getAllDeptForCustomer(plpc.getCustomerID());
		
		// check if the department is one of the stock count schedule's departments for the customer
		boolean isDepartmentStockSchedule = false;
		// Ordering method 1 when the distribution point's department is among the customer's stock
		// count schedule departments, otherwise method 2.
		if(stockCountScheduleDep.contains(new Department(departmentID)))
			isDepartmentStockSchedule = true;
		
		//if it is part of stock count schedule department use department stock count schedule for calculating ordering method, else use distibution point's soil count
		//1 - Department Stock Count Schedule
		//2 - Distribution Point
		plpd.setOrderingMethod((byte) (isDepartmentStockSchedule ? 1 : 2));
	}
	
	private long createOrRetrieveStandardDeliveryForDistributionPoint(RouteTransaction routeTransaction) throws Exception
	{
		msgError = MessageFormat.format(res.getString("msgErrorCreatingSD"), routeTransaction.getNumberValue2());
		// A negative ID means the distribution point has no standard delivery yet. One is created
		// with fixed defaults and the plant's clean-return setting.
		long existingStandardDeliveryID = pdStandardDelivery.getDeliveryStandardForDistributionPoint(routeTransaction.getNumberValue2());
		if(existingStandardDeliveryID < 0)
		{
			StandardDelivery standardDelivery = new StandardDelivery();
			standardDelivery.setDistributionPoint(new DistributionPoint(routeTransaction.getNumberValue2()));
			standardDelivery.setSequenceNumber((byte) 1);
			standardDelivery.setDeliverSterile(false);
			standardDelivery.setPlantDepartment(null);	
			standardDelivery.setCleanReturn(defaultCleanReturn);
			standardDelivery.setTransportArticle(pdTransportArticle.getDefaultTransportArticle());
			standardDelivery.setGeneratingZeroLines(true);	
			standardDelivery.setNumberOfTransportArticles((byte) 1);
			standardDelivery.setLastPackingDate(null);
			standardDelivery.setTruckLoadPosition(null);
			standardDelivery.setCorrectOverDeliveries(true);
			standardDelivery.setCorrectShortages(true);	
			standardDelivery.setWeighingCategory(null);
			standardDelivery.setAllowRecalcPlannedData(0);
			standardDelivery.setRecalculateMinStockQty(false);
			standardDelivery.setRecalculateStdDeliveryQty(false);
			standardDelivery.setConsumptionDays(5);
			standardDelivery.setCombinedTransportationNr(0);
			standardDelivery.setLinenReduction(0);
			standardDelivery.setMaxDaysBeforeToGenPackN(0);
			standardDelivery.setID(pdStandardDelivery.create(standardDelivery));
		
			return standardDelivery.getID();
		}
		else
		{
			return existingStandardDeliveryID;
		}
	}

	private void updatePLPCForProductBilling(RouteTransaction routeTransaction, ProductListPerCustomer plpc, int productTypeOfMerchandise) throws Exception
	{
		// Set before the update so a failure names the PLPC being changed.
		msgError = MessageFormat.format(res.getString("msgErrorUpdatingPlpc"), plpc.getID());
		
		// date active, minimum turn around, src percentage and gain reason
		setPLPCFieldsForUpdate(routeTransaction, plpc);
		pdProductListPerCustomer.updatePLPCForModifyBillingTransaction(plpc);
		// The merchandise type is put on the PLPC's product after storing, for the price and
		// budget protection steps that follow.
		plpc.getProduct().setTypeOfMerchandise(productTypeOfMerchandise);
	}
	
	private void setPLPCFieldsForUpdate(RouteTransaction routeTransaction, ProductListPerCustomer plpc)
	{
		// if dateActive in plpc is later than the one coming from the routeTransaction, dateActive in plpc will be updated
		if (ABSDateUtils.compareSQLDates(plpc.getDateActive(), Date.valueOf(routeTransaction.getDateValue1().toLocalDate())) > 0)
		{
			plpc.setDateActive(Date.valueOf(routeTransaction.getDateValue1().toLocalDate()));
		}
		// Zero or negative values in the transaction leave the current values untouched.
		if (routeTransaction.getDoubleValue6() > 0.0)
		{
			plpc.setMinimumTurnAround(routeTransaction.getDoubleValue6());
		}
		if (routeTransaction.getDoubleValue8() > 0.0)
		{
			// The percentage goes to the field for the PLPC's SRC method (1, 2 or 4). Other
			// methods ignore it.
			if (plpc.getSrcMethod() == 1)
			{
				plpc.setSrcPercentageSoilCount((float)routeTransaction.getDoubleValue8());
			}
			else if (plpc.getSrcMethod() == 2)
			{
				plpc.setSrcPercentageInventory((float)routeTransaction.getDoubleValue8());
			}
			else if (plpc.getSrcMethod() == 4)
			{
				plpc.setSrcPercentageBilledQty((float)routeTransaction.getDoubleValue8());
			}
		}
		if(routeTransaction.getNumberValue7() > 0)
		{
			plpc.setGainReason(new GainLostReason(routeTransaction.getNumberValue7()));
		}
	}
	
	private void createProductGroupAndCustomerActivities(ProductListPerCustomer plpc) throws Exception
	{
		msgError = MessageFormat.format(res.getString("msgErrorCreatingProductGroupCustActivities"), plpc.getID());
		Main.getBean(ProductConversionProcedures.class).createProductGroupAndCustomerActivitiesForPlpc(plpc);
	}
	
	private void createCustomerPricesForAddProductBilling(RouteTransaction routeTransaction, ContractProduct contractProduct, int productTypeOfMerchandise, ProductListPerCustomer plpc) throws Exception
	{
		msgError = res.getString("msgErrorCreatingCustomerPrices");
		
		// Category 4 turns the comparison with contract prices off, and the sales price step
		// receives true as rscCategory.
		boolean routeServiceCategory = contractProduct.getContract().getCategory() == 4;
		createCustomerPricesForPLPC(routeTransaction, productTypeOfMerchandise, plpc, !routeServiceCategory, contractProduct);
	}
	
	private void createCustomerPricesForPLPC(RouteTransaction routeTransaction, int productTypeOfMerchandise, ProductListPerCustomer plpc, boolean checkPrices, ContractProduct contractProduct) throws Exception
	{
		// The size code is filled in before any price is created.
		plpc.getSizeDefinition().setCode(pdSizeDefinition.getSizeDefinitionCode(plpc.getSizeDefinition().getID()));
		createCustomerRentPrice(routeTransaction, plpc, checkPrices);
		createCustomerReplacementPrice(routeTransaction, plpc, checkPrices);
		createCustomerWashPrice(routeTransaction, productTypeOfMerchandise, plpc, checkPrices);
		// With a contract product (add billing), sales prices follow the contract rules. Without
		// one (modify billing), a sales price is written only when positive and different from the
		// contract sales price.
		if (contractProduct != null)
		{
			createCustomerSalesPriceForAddTransaction(routeTransaction, productTypeOfMerchandise, plpc, !checkPrices, contractProduct);
		}
		else if (routeTransaction.getDoubleValue10() > 0.0 && Double.compare(routeTransaction.getDoubleValue10(), routeTransaction.getDoubleValue9()) != 0)
		{
			createCustomerSalesPrice(routeTransaction, plpc, routeTransaction.getDoubleValue10());
		}		
		// Exactly one extra price kind is created: image care when that module is on, else budget
		// protection, else insurance.
		if (hasImageCare)
			createCustomerImageCarePrice(routeTransaction, productTypeOfMerchandise, plpc, checkPrices);
		else if (hasBudgetProtection)
			createCustomerBGProtectionPrice(routeTransaction, productTypeOfMerchandise, plpc, checkPrices);
		else
			createCustomerInsurancePrice(routeTransaction, productTypeOfMerchandise, plpc, checkPrices);
	}

	private void createCustomerInsurancePrice(RouteTransaction routeTransaction, int productTypeOfMerchandise, ProductListPerCustomer plpc, boolean checkPrices) throws Exception
	{
		msgError = res.getString("msgErrorPIPCreation");
		double newCustomerInsurancePrice = routeTransaction.getDoubleValue12();
		double contractInsurancePrice = routeTransaction.getDoubleValue11();
		int customerGarmentInsurance = pdCustomer.getCustomerGarmentInsurance(plpc.getCustomerID());
		
		// With checkPrices true, a positive new price must differ from the contract price; with
		// false, any positive price qualifies. Insurance also needs merchandise type 2 and a
		// customer whose garment insurance value is not 0.
		boolean createPlpcInsurancePrice = newCustomerInsurancePrice > 0.0 && (!checkPrices || Double.compare(newCustomerInsurancePrice, contractInsurancePrice) != 0)
												&& productTypeOfMerchandise == 2
												&& customerGarmentInsurance != 0;
		
		if (createPlpcInsurancePrice)
		{
			// Price type 9 is used for insurance, image care and all budget protection prices.
			PriceListPerCustomer priceListPerCustomer = getDefaultCustomerPriceList(plpc, 9);
			// CREATE(=insert) new plpcInsurancePrice price only if the customer specific price list is active at the moment
			if (priceListPerCustomer != null && isPriceListPerCustomerActive(priceListPerCustomer, newCustomerInsurancePrice, 9, plpc.getCustomer().getNumber(), plpc.getProduct().getCode()))
			{
				PLPCInsurancePrice plpcInsurancePrice = new PLPCInsurancePrice();
				plpcInsurancePrice.setProductListPerCustomer(plpc);
				plpcInsurancePrice.setStartDate(Date.valueOf(routeTransaction.getDateValue1().toLocalDate()));
				plpcInsurancePrice.setPrice(newCustomerInsurancePrice);
				pdPlpcInsurancePrice.create(plpcInsurancePrice);
			}
		}
	}

	private void createCustomerBGProtectionPrice(RouteTransaction routeTransaction, int productTypeOfMerchandise, ProductListPerCustomer plpc, boolean checkPrices) throws Exception
	{
		try
		{
			// Budget protection data is loaded when the PLPC does not carry it yet. When the PLPC
			// has none, all four budget protection prices are skipped.
			if (plpc.getPlpcBudgetProtection() == null)
			{
				PLPCBudgetProtection plpcBudgetProtection = new PLPCBudgetProtection(plpc.getID());
				pdPLPCBudgetProtection.loadInfo(plpcBudgetProtection, false);
				plpc.setPlpcBudgetProtection(plpcBudgetProtection);
			}
		}
		catch (NoDataFoundException ndfe) 
		{
			return;
		}
		createCustomerBgProtectionPriceForGarmentSetup(routeTransaction, productTypeOfMerchandise, plpc, checkPrices);
		createCustomerBgProtectionPriceForGarmentMaintenance(routeTransaction, productTypeOfMerchandise, plpc, checkPrices);
		createCustomerBgProtectionPriceForGarmentLoss(routeTransaction, productTypeOfMerchandise, plpc, checkPrices);
		createCustomerBgProtectionPriceForGarmentRepair(routeTransaction, productTypeOfMerchandise, plpc, checkPrices);
	}
	
	private void updatePLPCBudgetProtectionPercentagesForLinen(RouteTransaction routeTransaction, int productTypeOfMerchandise, ProductListPerCustomer plpc) throws Exception
	{
		// A percentage is changed only when the PLPC already has a positive value and the
		// transaction marks that kind as specific with a different value.
		boolean isNewMMPPercentageDefined = plpc.getPlpcBudgetProtection().getMaterialMaintenancePercentage() > 0.0 && 
				isSpecificMMPPercentage(routeTransaction, routeTransaction.getDoubleValue12(), routeTransaction.getDoubleValue11(), productTypeOfMerchandise);
		boolean isNewMLPPercentageDefined = plpc.getPlpcBudgetProtection().getMaterialLossPercentage() > 0.0 && 
				isSpecificMLPPercentage(routeTransaction, routeTransaction.getDoubleValue14(), routeTransaction.getDoubleValue13(), productTypeOfMerchandise);

		if (isNewMLPPercentageDefined || isNewMMPPercentageDefined)
		{
			plpc.getPlpcBudgetProtection().setMaterialMaintenancePercentage(isNewMMPPercentageDefined ? routeTransaction.getDoubleValue12() : plpc.getPlpcBudgetProtection().getMaterialMaintenancePercentage());
			plpc.getPlpcBudgetProtection().setMaterialLossPercentage(isNewMLPPercentageDefined ? routeTransaction.getDoubleValue14() : plpc.getPlpcBudgetProtection().getMaterialLossPercentage());
		
			// Both percentages are written together, the unchanged one with its current value.
			pdPLPCBudgetProtection.updatePLPCLinenBudgetProtectionForRouteAssistant(plpc.getID(), plpc.getPlpcBudgetProtection());
		}
	}

	private void createCustomerBgProtectionPriceForGarmentLoss(RouteTransaction routeTransaction, int productTypeOfMerchandise, ProductListPerCustomer plpc, boolean checkPrices) throws Exception
	{
		msgError = MessageFormat.format(res.getString("msgErrorBgPriceCreation"), "GLP");
		double newGLPPrice = routeTransaction.getDoubleValue16();
		double contractGLPPrice = routeTransaction.getDoubleValue15();

		// Garment loss uses doubleValue16 against doubleValue15, needs merchandise type 2, and
		// needs the garment loss flag on the PLPC's budget protection.
		boolean createGLPBGProtectionPrice = 
				newGLPPrice > 0.0 && (!checkPrices || Double.compare(newGLPPrice, contractGLPPrice) != 0) 
						&& productTypeOfMerchandise == 2 
						&& plpc.getPlpcBudgetProtection() != null && plpc.getPlpcBudgetProtection().isGarmentLoss();
		if (createGLPBGProtectionPrice)
		{
			PriceListPerCustomer priceListPerCustomer = getDefaultCustomerPriceList(plpc, 9);
			// CREATE(=insert) new customerBgProtectionPrice price only if the customer specific price list is active at the moment
			if (priceListPerCustomer != null && isPriceListPerCustomerActive(priceListPerCustomer, newGLPPrice, 9, plpc.getCustomer().getNumber(), plpc.getProduct().getCode()))
			{
				CustomerBgProtectionPrice customerGLPBGProtectionPrice = new CustomerBgProtectionPrice();
				customerGLPBGProtectionPrice.setCustomer(plpc.getCustomer());
				customerGLPBGProtectionPrice.setProduct(plpc.getProduct());
				customerGLPBGProtectionPrice.setSizeDefinition(plpc.getSizeDefinition());
				customerGLPBGProtectionPrice.setStartDate(Date.valueOf(routeTransaction.getDateValue1().toLocalDate()));
				customerGLPBGProtectionPrice.setPrice(newGLPPrice);
				// Price components: maintenance 1, setup 2, loss 3, repair 4.
				customerGLPBGProtectionPrice.setPriceComponent(3);
				pdCustomerBgProtectionPrice.create(customerGLPBGProtectionPrice);
			}
		}
	}

	private void createCustomerBgProtectionPriceForGarmentRepair(RouteTransaction routeTransaction, int productTypeOfMerchandise, ProductListPerCustomer plpc, boolean checkPrices) throws Exception
	{
		msgError = MessageFormat.format(res.getString("msgErrorBgPriceCreation"), "GRP");
		double newGRPPrice = routeTransaction.getDoubleValue18();
		double contractGRPPrice = routeTransaction.getDoubleValue17();
		
		// Garment repair uses doubleValue18 against doubleValue17, needs merchandise type 2, and
		// needs the garment repair flag.
		boolean createGRPBGProtectionPrice = 
				newGRPPrice > 0.0 && (!checkPrices || Double.compare(newGRPPrice, contractGRPPrice) != 0) 
						&& productTypeOfMerchandise == 2 
						&& plpc.getPlpcBudgetProtection() != null && plpc.getPlpcBudgetProtection().isGarmentRepair();
		if (createGRPBGProtectionPrice)
		{
			PriceListPerCustomer priceListPerCustomer = getDefaultCustomerPriceList(plpc, 9);
			//CREATE(=insert) new customerBgProtectionPrice price only if the customer specific price list is active at the moment
			if (priceListPerCustomer != null && isPriceListPerCustomerActive(priceListPerCustomer, newGRPPrice, 9, plpc.getCustomer().getNumber(), plpc.getProduct().getCode()))
			{
				CustomerBgProtectionPrice customerGRPBGProtectionPrice = new CustomerBgProtectionPrice();
				customerGRPBGProtectionPrice.setCustomer(plpc.getCustomer());
				customerGRPBGProtectionPrice.setProduct(plpc.getProduct());
				customerGRPBGProtectionPrice.setSizeDefinition(plpc.getSizeDefinition());
				customerGRPBGProtectionPrice.setStartDate(Date.valueOf(routeTransaction.getDateValue1().toLocalDate()));
				customerGRPBGProtectionPrice.setPrice(newGRPPrice);
				customerGRPBGProtectionPrice.setPriceComponent(4);
				pdCustomerBgProtectionPrice.create(customerGRPBGProtectionPrice);
			}
		}
	}

	private void createCustomerBgProtectionPriceForGarmentMaintenance(RouteTransaction routeTransaction, int productTypeOfMerchandise, ProductListPerCustomer plpc, boolean checkPrices) throws Exception
	{
		msgError = MessageFormat.format(res.getString("msgErrorBgPriceCreation"), "GMP");
		double newGMPPrice = routeTransaction.getDoubleValue14();
		double contractGMPPrice = routeTransaction.getDoubleValue13();

		// Garment maintenance uses doubleValue14 against doubleValue13, the same fields that hold
		// the loss percentages in the budget protection steps.
		boolean createGMPBGProtectionPrice = 
				newGMPPrice > 0.0 && (!checkPrices || Double.compare(newGMPPrice, contractGMPPrice) != 0) 
						&& productTypeOfMerchandise == 2 
						&& plpc.getPlpcBudgetProtection() != null && plpc.getPlpcBudgetProtection().isGarmentMaintenance();
		if (createGMPBGProtectionPrice)
		{
			PriceListPerCustomer priceListPerCustomer = getDefaultCustomerPriceList(plpc, 9);
			//CREATE(=insert) new customerBgProtectionPrice price only if the customer specific price list is active at the moment
			if (priceListPerCustomer != null && isPriceListPerCustomerActive(priceListPerCustomer, newGMPPrice, 9, plpc.getCustomer().getNumber(), plpc.getProduct().getCode()))
			{
				CustomerBgProtectionPrice customerGMPBGProtectionPrice = new CustomerBgProtectionPrice();
				customerGMPBGProtectionPrice.setCustomer(plpc.getCustomer());
				customerGMPBGProtectionPrice.setProduct(plpc.getProduct());
				customerGMPBGProtectionPrice.setSizeDefinition(plpc.getSizeDefinition());
				customerGMPBGProtectionPrice.setStartDate(Date.valueOf(routeTransaction.getDateValue1().toLocalDate()));
				customerGMPBGProtectionPrice.setPrice(newGMPPrice);
				customerGMPBGProtectionPrice.setPriceComponent(1);
				pdCustomerBgProtectionPrice.create(customerGMPBGProtectionPrice);
			}
		}
	}

	private void createCustomerBgProtectionPriceForGarmentSetup(RouteTransaction routeTransaction, int productTypeOfMerchandise, ProductListPerCustomer plpc, boolean checkPrices) throws Exception
	{
		msgError = MessageFormat.format(res.getString("msgErrorBgPriceCreation"), "GSP");
		double newGSPPrice = routeTransaction.getDoubleValue12();
		double contractGSPPrice = routeTransaction.getDoubleValue11();
		
		// Garment setup uses doubleValue12 against doubleValue11, the same fields read for
		// insurance, image care and the maintenance percentage.
		boolean createGSPBGProtectionPrice = 
				newGSPPrice > 0.0 && (!checkPrices || Double.compare(newGSPPrice, contractGSPPrice) != 0) 
						&& productTypeOfMerchandise == 2 
						&& plpc.getPlpcBudgetProtection() != null && plpc.getPlpcBudgetProtection().isGarmentSetup();
		if (createGSPBGProtectionPrice)
		{
			PriceListPerCustomer priceListPerCustomer = getDefaultCustomerPriceList(plpc, 9);
			//CREATE(=insert) new customerBgProtectionPrice price only if the customer specific price list is active at the moment
			if (priceListPerCustomer != null && isPriceListPerCustomerActive(priceListPerCustomer, newGSPPrice, 9, plpc.getCustomer().getNumber(), plpc.getProduct().getCode()))
			{
				CustomerBgProtectionPrice customerGSPBGProtectionPrice = new CustomerBgProtectionPrice();
				customerGSPBGProtectionPrice.setCustomer(plpc.getCustomer());
				customerGSPBGProtectionPrice.setProduct(plpc.getProduct());
				customerGSPBGProtectionPrice.setSizeDefinition(plpc.getSizeDefinition());
				customerGSPBGProtectionPrice.setStartDate(Date.valueOf(routeTransaction.getDateValue1().toLocalDate()));
				customerGSPBGProtectionPrice.setPrice(newGSPPrice);
				customerGSPBGProtectionPrice.setPriceComponent(2);
				pdCustomerBgProtectionPrice.create(customerGSPBGProtectionPrice);
			}
		}
	}

	private boolean isPriceListPerCustomerActive(PriceListPerCustomer priceListPerCustomer, double newGSPPrice, int priceType, long customerNumber, String productCode)
	{
		// An inactive price list only produces a warning naming price, type, customer and product,
		// and the price is not written.
		if (!ABSDateUtils.isActive(priceListPerCustomer.getDateActive(), priceListPerCustomer.getDateInactive()))
		{
			proxyPL.setWarningMessage(TAB + TAB + "Price " + newGSPPrice + " type " + priceType + " for customer " + customerNumber + " product " + productCode + " could not be created as the customer specific price list is inactive.");
			return false;
		}
		return true;
	}

	private void createCustomerImageCarePrice(RouteTransaction routeTransaction, int productTypeOfMerchandise, ProductListPerCustomer plpc, boolean checkPrices) throws Exception
	{
		msgError = res.getString("msgErrorCustomerImageCarePrice");
		double newCustomerImageCarePrice = routeTransaction.getDoubleValue12();
		double contractImageCarePrice = routeTransaction.getDoubleValue11();
		// Image care prices apply to merchandise types up to 2 and to PLPCs whose image care value
		// is not 0.
		boolean createCustomerImageCarePrice = newCustomerImageCarePrice > 0.0 && (checkPrices ? Double.compare(newCustomerImageCarePrice, contractImageCarePrice) != 0 : Boolean.TRUE) 
				&& productTypeOfMerchandise <= 2 && plpc.getImageCare() != 0;
		if (createCustomerImageCarePrice)
		{
			PriceListPerCustomer priceListPerCustomer = getDefaultCustomerPriceList(plpc, 9);
			//CREATE(=insert) new customerImageCarePrice price only if the customer specific price list is active at the moment
			if (priceListPerCustomer != null && isPriceListPerCustomerActive(priceListPerCustomer, newCustomerImageCarePrice, 9, plpc.getCustomer().getNumber(), plpc.getProduct().getCode()))
			{
				CustomerImageCarePrice customerImageCarePrice = new CustomerImageCarePrice();
				customerImageCarePrice.setCustomer(plpc.getCustomer());
				customerImageCarePrice.setProduct(plpc.getProduct());
				customerImageCarePrice.setSizeDefinition(plpc.getSizeDefinition());
				customerImageCarePrice.setStartDate(Date.valueOf(routeTransaction.getDateValue1().toLocalDate()));
				customerImageCarePrice.setPrice(newCustomerImageCarePrice);
				pdCustomerImageCarePrice.create(customerImageCarePrice);
			}
		}
	}

	private void createCustomerWashPrice(RouteTransaction routeTransaction, int productTypeOfMerchandise, ProductListPerCustomer plpc, boolean checkPrices) throws Exception
	{
		msgError = res.getString("msgErrorCustomerWashPrice");
		double newCustomerWashPrice = routeTransaction.getDoubleValue10();
		double contractWashPrice = routeTransaction.getDoubleValue9();
		// Wash prices apply only to PLPCs without automatic sales, with billing method 3 or 4, and
		// with a merchandise type other than 3. They use price list type 1.
		boolean isPlpcForWash = !plpc.isAutomaticSales() && (plpc.getBillingMethod() == 3 
				|| plpc.getBillingMethod() == 4);
		
		boolean createCustomerWashPrice = newCustomerWashPrice > 0.0 && (checkPrices ? Double.compare(newCustomerWashPrice, contractWashPrice) != 0 : Boolean.TRUE) 
				&& productTypeOfMerchandise != 3 && isPlpcForWash;
		if (createCustomerWashPrice)
		{
			PriceListPerCustomer priceListPerCustomer = getDefaultCustomerPriceList(plpc, 1);
			//CREATE(=insert) new customerWashPrice price only if the customer specific price list is active at the moment
			if (priceListPerCustomer != null && isPriceListPerCustomerActive(priceListPerCustomer, newCustomerWashPrice, 1, plpc.getCustomer().getNumber(), plpc.getProduct().getCode()))
			{
				CustomerWashPrice customerWashPrice = new CustomerWashPrice();
				customerWashPrice.setProductListPerCustomer(plpc);
				customerWashPrice.setStartDate(Date.valueOf(routeTransaction.getDateValue1().toLocalDate()));
				customerWashPrice.setPriceType(getWashPriceType(plpc));
				customerWashPrice.setPrice(newCustomerWashPrice);
				pdCustomerWashPrice.create(customerWashPrice);
			}
		}
	}

	private void createCustomerRentPrice(RouteTransaction routeTransaction, ProductListPerCustomer plpc, boolean checkPrices) throws Exception
	{
		msgError = res.getString("msgErrorCustomerRentPrice");
		double newCustomerRentPrice = routeTransaction.getDoubleValue2();
		double contractRentPrice = routeTransaction.getDoubleValue1();
		// Rent prices are skipped for billing method 4 and use price list type 2.
		boolean createCustomerRentPrice = newCustomerRentPrice > 0.0 && (!checkPrices || Double.compare(newCustomerRentPrice, contractRentPrice) != 0)
										&& plpc.getBillingMethod() != 4;
		
		if (createCustomerRentPrice)
		{
			PriceListPerCustomer priceListPerCustomer = getDefaultCustomerPriceList(plpc, 2);
			//CREATE(=insert) new rent price only if the customer specific price list is active at the moment
			if (priceListPerCustomer != null && isPriceListPerCustomerActive(priceListPerCustomer, newCustomerRentPrice, 2, plpc.getCustomer().getNumber(), plpc.getProduct().getCode()))
			{
				CustomerRentPrice customerRentPrice = new CustomerRentPrice();
				customerRentPrice.setProductListPerCustomer(plpc);
				customerRentPrice.setStartDate(Date.valueOf(routeTransaction.getDateValue1().toLocalDate()));
				customerRentPrice.setPrice(newCustomerRentPrice);
				customerRentPrice.setTypeOfRent(getRentType(plpc));
				
				// The changes per week from numberValue4 are kept only when the PLPC bills per
				// change or per frequency; otherwise 0 is stored.
				customerRentPrice.setChangesPerWeek(!plpc.isChangesPerWeek() && !plpc.isRentPriceFrequency() ? 0
						: (int) routeTransaction.getNumberValue4());
				customerRentPrice.setInvoiceFrequencyNumber(10);
								
				Main.getBean(PricesPDHelper.class).setSizeBillingGroup(plpc, customerRentPrice);	
				pdCustomerRentPrice.create(customerRentPrice);
				// Runs after the rent price is stored, because the special prices are derived from
				// it.
				Main.getBean(PricesPDHelper.class).createSpecialCustomerRentPrices(plpc, customerRentPrice);
			}
		}
	}
	
	private PriceListPerCustomer getDefaultCustomerPriceList(ProductListPerCustomer plpc, int priceType) throws ServerArchipelException
	{
		// The customer's specific list for the price type is created only when none exists and
		// prioForCreateCustPrice is positive.
		PriceListPerCustomer priceListPerCustomer = pdPriceListPerCustomer.getCustomerSpecificPriceList(plpc.getCustomerID(), priceType);
		if (prioForCreateCustPrice > 0 && priceListPerCustomer == null)
		{
			//list does not exist yet: create if
			//ability to create customer specific price list is switched on
			//newPriority is available = not yet used
			List<Integer> usedPriorities = pdPriceListPerCustomer.getListOfPrioritesAscending(plpc.getCustomerID(), priceType);
			// Searches priorities from the setting up to 99, then down to 1. Example: setting 5
			// with 5, 6 and 7 in use gives 8.
			int newPriority = getFirstPriorityNotUsedAscDesc(usedPriorities, prioForCreateCustPrice, 99);
			if (newPriority > 0)
			{
				priceListPerCustomer = createNewPriceListPerCustomer(plpc.getCustomer(), (short)priceType, (short)newPriority);
				pdPriceListPerCustomer.create(priceListPerCustomer);
			}
			else 
			{
				proxyPL.setWarningMessage(TAB + TAB + 
						"Customer specific price list cannot be created since there are no unused priorities.");
			}
		}
		else if (prioForCreateCustPrice == 0) 
		{
			proxyPL.setWarningMessage(TAB + TAB + 
					"Customer specific price list cannot be created since system setting RAPRIOFORCREATECUSTPRICEL = 0.");
		}
		//else -> continue with priceListPerCustomer is null
		return priceListPerCustomer;
	}
	
	
	/**
	 *  Creates a customer specific price list with the following criteria:
	 *  - General price list = empty
	 *  - Priority and price type as given
	 *  - Date active is today, or the customer's insurance start date when that is later
	 *  - Date inactive is the ABS max date
	 */
	public PriceListPerCustomer createNewPriceListPerCustomer(Customer customer, short priceType, short priority)
	{
		java.sql.Date currentDate = Date.valueOf(LocalDate.now());
		PriceListPerCustomer priceListPerCustomer = new PriceListPerCustomer();
		priceListPerCustomer.setCustomer(customer);
		priceListPerCustomer.setPriceType(priceType); 
		priceListPerCustomer.setPriority(priority); 
		priceListPerCustomer.setGeneralPriceList(null);
		//if insur. start < today then today else insur. start
		if (ABSDateUtils.compareSQLDates(currentDate, customer.getInsuranceStartDate()) == 1)
		{
			priceListPerCustomer.setDateActive(currentDate);
		}
		else
		{
			priceListPerCustomer.setDateActive(customer.getInsuranceStartDate());
		}
		// The list stays open until the system's maximum date.
		priceListPerCustomer.setDateInactive(ABSDateUtils.getABSMaxDate());
		return priceListPerCustomer;
	}
	
	/**
	 * Get first price prio not in use, searching ascending from ssPriority up to maxPriority and then descending from ssPriority down to 1
	 */
	public int getFirstPriorityNotUsedAscDesc(List<Integer> usedPriorities, int ssPriority, int maxPriority) throws ServerArchipelException
	{
		int priority = 0;
		for (int i = ssPriority; i <= maxPriority; i++) 
		{
			if (!usedPriorities.contains(i))
			{
				priority = i;
				break;
			}
		}
		// Returns 0 when every priority from 1 to maxPriority is in use. Example: ssPriority 5
		// with 5 to 99 used and 4 free gives 4 from the downward search.
		if (priority == 0)
		{
			for (int i = ssPriority; i >= 1; i--) 
			{
				if (!usedPriorities.contains(i))
				{
					priority = i;
					break;
				}
			}
		}
		return priority;
	}
	
	private int getRentType(ProductListPerCustomer plpc)
	{
		// The checks run in this order, so a PLPC billing per change gives 2 even when its rent
		// price frequency flag is also set.
		if(plpc.isChangesPerWeek())
			return 2;
		else if(plpc.isRentPriceFrequency())
			return 4;
		else if(plpc.getPriceUsage() == 1)
			return 7;
		else 
			return 1;
	}
	
	private void createCustomerReplacementPrice(RouteTransaction routeTransaction, ProductListPerCustomer plpc, boolean checkPrices) throws Exception
	{
		msgError = res.getString("msgErrorCustomerReplacementPrice");
		double newCustomerReplacementPrice = routeTransaction.getDoubleValue4();
		double contractReplacementPrice = routeTransaction.getDoubleValue3();
		// Replacement prices use doubleValue4 against doubleValue3 and price list type 3, for
		// every merchandise type.
		boolean createCustomerReplacementPrice = newCustomerReplacementPrice > 0.0 && (checkPrices ? Double.compare(newCustomerReplacementPrice, contractReplacementPrice) != 0 : Boolean.TRUE);
		if (createCustomerReplacementPrice)
		{
			PriceListPerCustomer priceListPerCustomer = getDefaultCustomerPriceList(plpc, 3);
			//CREATE(=insert) new Replacement price only if the customer specific price list is active at the moment
			if (priceListPerCustomer != null && isPriceListPerCustomerActive(priceListPerCustomer, newCustomerReplacementPrice, 3, plpc.getCustomer().getNumber(), plpc.getProduct().getCode()))
			{
				CustomerReplacementPrice customerReplacementPrice = new CustomerReplacementPrice();
				customerReplacementPrice.setCustomerID(plpc.getCustomerID());
				customerReplacementPrice.setProduct(plpc.getProduct());
				customerReplacementPrice.setSizeDefinition(plpc.getSizeDefinition());
				customerReplacementPrice.setStartDate(Date.valueOf(routeTransaction.getDateValue1().toLocalDate()));
				customerReplacementPrice.setPrice(newCustomerReplacementPrice);
				
				Main.getBean(PricesPDHelper.class).setSizeBillingGroup(plpc, customerReplacementPrice);	
				pdCustomerReplacementPrice.create(customerReplacementPrice);
				Main.getBean(PricesPDHelper.class).createSpecialCustomerReplacementPrices(plpc, customerReplacementPrice);
			}
		}
	}

	private void createCustomerSalesPriceForAddTransaction(RouteTransaction routeTransaction, int productTypeOfMerchandise, ProductListPerCustomer plpc, boolean rscCategory, ContractProduct contractProduct) throws Exception
	{
		msgError = res.getString("msgErrorCustomerSalesPrice");
		double newCustomerSalesPrice = routeTransaction.getDoubleValue10();
		double contractSalesPrice = routeTransaction.getDoubleValue9();
		
		// Merchandise type 3 with category 4 creates a customer sales price from the new price as
		// given. Otherwise a positive price differing from the contract price creates one, and an
		// equal price links the contract price list instead.
		if (productTypeOfMerchandise == 3)
		{
			if (rscCategory) // if service category is RSC generate a customer specific sales price
			{
				createCustomerSalesPrice(routeTransaction, plpc, newCustomerSalesPrice);
			}
			else if (newCustomerSalesPrice > 0.0)
			{
				if (Double.compare(newCustomerSalesPrice, contractSalesPrice) != 0)
				{
					createCustomerSalesPrice(routeTransaction, plpc, newCustomerSalesPrice);
				}
				else
				{
					linkPriceListToCustomer(routeTransaction, plpc, contractProduct);
				}
			}
		}
		else if (productTypeOfMerchandise == 2 || productTypeOfMerchandise == 1)
		{
			// Types 1 and 2 with category 4 take the general sales price valid on the effective
			// date. Other categories link the contract price list instead of creating a price.
			if (rscCategory)
			{
				GeneralSalesPrice gspPrice = pdContractProduct.getGeneralSalesPriceForContractProduct(contractProduct, Date.valueOf(routeTransaction.getDateValue1().toLocalDate()));
				if (gspPrice != null)
					createCustomerSalesPrice(routeTransaction, plpc, gspPrice.getPrice());
			}
			else
			{
				linkPriceListToCustomer(routeTransaction, plpc, contractProduct);
			}
		}
	}

	private void linkPriceListToCustomer(RouteTransaction routeTransaction, ProductListPerCustomer plpc, ContractProduct contractProduct) throws ServerArchipelException
	{
		// get related contract price list per contract using contract product & route transaction DV1
		ContractPriceList contractPriceList = pdContractProduct.getContractPriceListForContractAndPriceType(contractProduct, Date.valueOf(routeTransaction.getDateValue1().toLocalDate()), 4L);
		if (contractPriceList != null)
		{
			int minValue = 1;
			minValue = getMinValue(contractPriceList, minValue);
			
			// getMinValue adds a band offset to 1. This call then finds a free priority for the
			// customer and price type, starting from that band.
			short minPriority = pdPriceListPerCustomer.getAvailablePriorityForCustomerAndPriceType(plpc.getCustomerID(), contractPriceList.getPriceType(), contractPriceList.getPriority(), minValue);
			
			// The new customer list copies the general price list and the validity period of the
			// contract price list.
			PriceListPerCustomer priceListPerCustomer = new PriceListPerCustomer();
			priceListPerCustomer.setCustomer(plpc.getCustomer());
			priceListPerCustomer.setPriceType(contractPriceList.getPriceType());
			priceListPerCustomer.setPriority(minPriority);
			priceListPerCustomer.setGeneralPriceList(contractPriceList.getGeneralPriceList());
			priceListPerCustomer.setDateActive(contractPriceList.getStartDate());
			priceListPerCustomer.setDateInactive(contractPriceList.getEndDate());
			pdPriceListPerCustomer.create(priceListPerCustomer);
		}
	}

	private void createCustomerSalesPrice(RouteTransaction routeTransaction, ProductListPerCustomer plpc, double newCustomerSalesPrice) throws ServerArchipelException
	{
		msgError = res.getString("msgErrorCustomerSalesPrice");
		PriceListPerCustomer priceListPerCustomer = getDefaultCustomerPriceList(plpc, 4);
		//CREATE(=insert) new sales price only if the customer specific price list is active at the moment
		if (priceListPerCustomer != null && isPriceListPerCustomerActive(priceListPerCustomer, newCustomerSalesPrice, 4, plpc.getCustomer().getNumber(), plpc.getProduct().getCode()))
		{
			CustomerSalesPrice customerSalesPrice = new CustomerSalesPrice();
			customerSalesPrice.setCustomerID(plpc.getCustomerID());
			customerSalesPrice.setProduct(plpc.getProduct());
			customerSalesPrice.setSizeDefinition(plpc.getSizeDefinition());
			customerSalesPrice.setStartDate(Date.valueOf(routeTransaction.getDateValue1().toLocalDate()));
			customerSalesPrice.setPrice(newCustomerSalesPrice);
			customerSalesPrice.setVolume(1);
			Main.getBean(PricesPDHelper.class).setSizeBillingGroup(plpc, customerSalesPrice);
			// A price for the same customer, product, size, start date, volume 1 and size billing
			// group is not written twice; a warning is logged instead.
			if(pdCustomerSalesPrice.existsCustomerSalesPrice(customerSalesPrice.getCustomerID(), customerSalesPrice.getProduct().getID(), customerSalesPrice.getSizeDefinition().getID(), customerSalesPrice.getStartDate(), customerSalesPrice.getVolume(), customerSalesPrice.getSizeBillingGroup()))
			{
				proxyPL.setWarningMessage("\t\t" + "Customer Sales Price for combination customer/product/sizeDefinition/startDate/volumePrice/sizeBillingGroup already exists.");
			}
			else
			{
				pdCustomerSalesPrice.create(customerSalesPrice);
				Main.getBean(PricesPDHelper.class).createSpecialCustomerSalesPrices(plpc, customerSalesPrice);
			}
		}
	}

	private int getWashPriceType(ProductListPerCustomer plpc)
	{
		// A charge-washes-only value of 3 is checked first, so it gives 2 even when price usage is
		// 1.
		if(plpc.getChargeWashesOnlyForCOG() == 3)
			return 2;
		else if(plpc.getPriceUsage() == 1)
			return 4;
		
		return 1;
	}

	private ProductListPerCustomer createPLPCFromRouteTransaction(ContractProduct contractProduct, RouteTransaction routeTransaction, int productTypeOfMerchandise) throws Exception
	{
		// Fields are filled from the contract product and its billing, add-billing, image care,
		// order-delivery and miscellaneous sections. A section that is not found
		// (NoDataFoundException) leaves its fields at their defaults.
		ProductListPerCustomer plpc = new ProductListPerCustomer();
		setPLPCFromContractProduct(contractProduct, routeTransaction, plpc, productTypeOfMerchandise);
		msgError = res.getString("msgErrorCreatingPLPC");
		setPLPCFromContractProductBilling(contractProduct.getID(), routeTransaction, plpc);
		setPLPCFromContractProductAddBilling(contractProduct.getID(), routeTransaction, plpc);
		
		setPlpcImageCare(contractProduct.getID(), plpc);
		setPLPCFromContractProductOrderDelivery(contractProduct.getID(), plpc);
		setPLPCFromContractProductMiscellaneous(contractProduct.getID(), routeTransaction, plpc);
		
		// Budget protection is copied only when the module is on and the customer has budget
		// protection prices defined.
		if(hasBudgetProtection && pdCustomerBgProtectionPrice.isCustomerBgProtectionDefined((routeTransaction.getCustomerLink().getID())))
			createPlpcBudgetProtection(contractProduct, plpc, routeTransaction);
		
		//create BILLINGMETHOD6
		if(hasBillingMethod6 && routeTransaction.getNumberValue2() == 12L)
		{
			plpc.setPlpcBM6(new PLPCBM6());
			plpc.getPlpcBM6().setWeeklyUsage((int)routeTransaction.getNumberValue9());
		}

		createPLPCDeliveryDays(routeTransaction, productTypeOfMerchandise, plpc);
		// The PLPC is stored once, with all its parts set, and gets its ID here; the special
		// charges below need that ID.
		plpc.setID(pdProductListPerCustomer.create(plpc));
		
		contractService.addCustomerSpecialChargePerDelDaysForBM6(plpc, plpc.getDeliveryDays());
		
		return plpc;
	}

	private void setPLPCFromContractProduct(ContractProduct contractProduct, RouteTransaction routeTransaction, ProductListPerCustomer plpc, int productTypeOfMerchandise)
	{
		msgError = MessageFormat.format(res.getString("msgErrorNoContractProductFound"), contractProduct.getID());
		
		plpc.setCustomer(new Customer(routeTransaction.getCustomerLink().getID()));
		plpc.setCustomerID(routeTransaction.getCustomerLink().getID());
		plpc.setProduct(new Product(contractProduct.getProduct().getID()));
		plpc.getProduct().setTypeOfMerchandise(productTypeOfMerchandise);
		plpc.setSizeDefinition(contractProduct.getSizeDefinition());
		plpc.setFinishingMethod(contractProduct.getFinishingMethod());
		plpc.setDateActive(Date.valueOf(routeTransaction.getDateValue1().toLocalDate()));
		plpc.setDateInactive(ABSDateUtils.getABSMaxDate());
	}
	
	private void setPLPCFromContractProductBilling(long contractProductID, RouteTransaction routeTransaction, ProductListPerCustomer plpc) throws Exception
	{
		ContractProductBilling contractProductBilling = new ContractProductBilling(contractProductID);
		
		try
		{
			pdContractProductBilling.loadInfo(contractProductBilling, false);
	
			plpc.setBillingMethod(contractProductBilling.getBillingMethod());
			plpc.setChangesPerWeek(contractProductBilling.isChangesPerWeek());
			plpc.setChargeOverUse(contractProductBilling.isChargeOverUse());
			plpc.setRentPriceFrequency(contractProductBilling.isRentPricePerFrequency());
			plpc.setChargeWashesOnlyForCOG(contractProductBilling.getChargeWashesOnlyForCOG());
			// An inventory billing type of -1 is stored as 0.
			plpc.setInventoryBillingType(contractProductBilling.getInventoryBillingType() != -1 ? contractProductBilling.getInventoryBillingType() : 0);
			// A positive doubleValue6 overrides the contract's minimum turnaround.
			plpc.setMinimumTurnAround(routeTransaction.getDoubleValue6() > 0.0 ? routeTransaction.getDoubleValue6() : contractProductBilling.getMinimumTurnAround());
			plpc.setMinimumQuantity(contractProductBilling.getMinimumQuantity());
			plpc.setMinFrequency(contractProductBilling.getMinimumFrequency());
			plpc.setChargeLossForPool(contractProductBilling.isChargeLossForPool());
			plpc.setChargeLossUniquePoolDays(contractProductBilling.getChargeLossUniquePoolDays());
			plpc.setPriceUsage(contractProductBilling.getPriceUsage());
			plpc.setChargeRentNoReturnPoolAfterWeeks(contractProductBilling.getChargeRentNoReturnPoolAfterWks());
			plpc.setChargeRentNotReturned(contractProductBilling.getChargeRentNotReturned());
			plpc.setPercentageAfterDepreciation(contractProductBilling.getPercentageAfterDepreciation());
			plpc.setInvoiceFreqRelatedRentPrice(contractProductBilling.isInvoiceFreqRelatedRentPrice());
			plpc.setInvWashBasedOnSoil(contractProductBilling.isInvWashBasedOnSoilCount());
			plpc.setChargeWashesPack(contractProductBilling.getChargeWashesPack());
			plpc.setReturnStockAllowed(contractProductBilling.isReturnStockAllowed());
		}
		catch (NoDataFoundException ndfe)
		{
			contractProductBilling = null;
		}
	}
	
	private void setPLPCFromContractProductAddBilling(long contractProductID, RouteTransaction routeTransaction, ProductListPerCustomer plpc) throws Exception
	{
		ContractProductAddBilling contractProductAddBilling = new ContractProductAddBilling(contractProductID);
		
		try
		{
			pdContractProductAddBilling.loadInfo(contractProductAddBilling, false);
	
			plpc.setSeasonType(contractProductAddBilling.getSeasonType());
			plpc.setSeasonalRent(contractProductAddBilling.getSeasonalRent());
			plpc.setChargeRentInactiveSeason(contractProductAddBilling.isChargeWashInactiveSeason());
			plpc.setResidualValueScheme(contractProductAddBilling.getResidualValueScheme());
			plpc.setSrcMethod(contractProductAddBilling.getSrcMethod());
			// The transaction's percentage in doubleValue8 replaces only the field of the current
			// SRC method. Example: method 2 with 15.0 sets the inventory percentage to 15, while
			// the soil count and billed quantity percentages come from the contract.
			plpc.setSrcPercentageSoilCount(contractProductAddBilling.getSrcMethod() == 1 && routeTransaction.getDoubleValue8() > 0.0 ? (float)routeTransaction.getDoubleValue8() : contractProductAddBilling.getSrcPercentageSoilCount());
			plpc.setSrcPercentageInventory(contractProductAddBilling.getSrcMethod() == 2 && routeTransaction.getDoubleValue8() > 0.0 ? (float)routeTransaction.getDoubleValue8() : contractProductAddBilling.getSrcPercentageInventory());
			plpc.setSrcPercentageBilledQty(contractProductAddBilling.getSrcMethod() == 4 && routeTransaction.getDoubleValue8() > 0.0 ? (float)routeTransaction.getDoubleValue8() : contractProductAddBilling.getSrcPercentageBilledQty());
			plpc.setSrcFrequency(contractProductAddBilling.getSrcFrequency());
			plpc.setSrcChargeRent(contractProductAddBilling.getSrcChargeRent());
			plpc.setShowFOCRentOnInvoice(contractProductAddBilling.isShowFOCRentOnInvoice());
			plpc.setResetRvUponReissue(contractProductAddBilling.getResetRVUponReissue());
		}
		catch (NoDataFoundException ndfe)
		{
			contractProductAddBilling = null;
		}
	}
	
	private void setPLPCFromContractProductOrderDelivery(long contractProductID, ProductListPerCustomer plpc) throws Exception
	{
		ContractProductOrderDelivery contractProductOrderDelivery = new ContractProductOrderDelivery(contractProductID);
		
		try
		{
			pdContractProductOrderDelivery.loadInfo(contractProductOrderDelivery, false);
	
			plpc.setDelayedEvenExchange(contractProductOrderDelivery.getDelayedEvenExchange());
			plpc.setDeeDeliveryFrequency(contractProductOrderDelivery.getDeeDeliveryFrequency());
			plpc.setStraightEvenExchange(contractProductOrderDelivery.isStraightEvenExchange());
			plpc.setOrderViaWeb(contractProductOrderDelivery.isOrderViaWeb());
			plpc.setSoilCountMethod(contractProductOrderDelivery.getSoilCountMethod());
			plpc.setCleanCount(contractProductOrderDelivery.isCleanCount());
			plpc.setCodeUniquely(contractProductOrderDelivery.isCodeUniquely());
			plpc.setOnSiteInventoryCount(contractProductOrderDelivery.isOnsiteInventoryCount());
			plpc.setAutomaticSales(contractProductOrderDelivery.isAutomaticSales());
			plpc.setCustomerRelated(contractProductOrderDelivery.isCustomerRelated());
			plpc.setAutoReplAfterLifeTime(contractProductOrderDelivery.isAutoReplAfterLifeTime());
			plpc.setAllowReturnToStock(contractProductOrderDelivery.getAllowReturnToStock());
			plpc.setRaggedItemAction(contractProductOrderDelivery.getRaggedItemAction());
		}
		catch (NoDataFoundException ndfe)
		{
			contractProductOrderDelivery = null;
		}
	}
	
	private void setPLPCFromContractProductMiscellaneous(long contractProductID, RouteTransaction routeTransaction, ProductListPerCustomer plpc) throws Exception
	{
		ContractProductMiscellaneous contractProductMiscellaneous = new ContractProductMiscellaneous(contractProductID);
		
		try
		{
			pdContractProductMiscellaneous.loadInfo(contractProductMiscellaneous, false);
			
			plpc.setCustomCode(contractProductMiscellaneous.getCustomCode());
			plpc.setCustomDescription(contractProductMiscellaneous.getCustomDescription());
			plpc.setEANNumber(contractProductMiscellaneous.getEanNumber());
			plpc.setNANNumber(contractProductMiscellaneous.getNanNumber());
			
			// The sales person is taken from the route control's employee.
			long employeeID = pdEmployee.getEmployeeIDFromRouteControl(routeTransaction.getRouteControl().getID());
			
			// Without the commission module and with the keep-sales-person setting on, a missing
			// employee fails the PLPC creation. An employee ID of 0 neither fails nor sets a sales
			// person.
			if (!hasCommission && keepSalesPerson && employeeID < 0)
			{
				msgError = res.getString("msgErrorSalesPersonNotFound");
				throw new ServerArchipelException(msgError);
			}
			
			if (employeeID > 0)
			{
				plpc.setSalesPerson(new Employee(employeeID));
			}
			
			plpc.setCommissionPayable(contractProductMiscellaneous.isCommissionPayable());
			plpc.setSalesEmployee2(contractProductMiscellaneous.getSalesEmployee2());
			plpc.setContractPurchaseOrder(contractProductMiscellaneous.getContractPurchaseOrder());
			plpc.setContractPurchaseOrderLine(contractProductMiscellaneous.getContractPurchaseOrderLine());
			
			// A positive numberValue7 replaces the contract's gain reason.
			plpc.setGainReason(routeTransaction.getNumberValue7() > 0 ? new GainLostReason(routeTransaction.getNumberValue7()) : contractProductMiscellaneous.getGainReason());
			plpc.setGainedFrom(contractProductMiscellaneous.getGainCompetitor());
			plpc.setLostReason(contractProductMiscellaneous.getLostReason());
			plpc.setLostTo(contractProductMiscellaneous.getLostCompetitor());
			plpc.setRemark(contractProductMiscellaneous.getRemark());
		}
		catch (NoDataFoundException ndfe)
		{
			contractProductMiscellaneous = null;
		}
	}

	private void setPlpcImageCare(long contractProductID, ProductListPerCustomer plpc) throws Exception
	{
		ContractProductImageCare contractProductImageCare = new ContractProductImageCare(contractProductID);
		try
		{
			pdContractProductImageCare.loadInfo(contractProductImageCare, false);
			plpc.setImageCare(contractProductImageCare.getImageCare());
		}
		catch (NoDataFoundException ndfe)
		{
			contractProductImageCare = null;
		}
	}

	private void createPLPCDeliveryDays(RouteTransaction routeTransaction, int productTypeOfMerchandise, ProductListPerCustomer plpc) throws Exception
	{
		// Delivery days are copied from the customer only when the DELIVERYDAYS_US setting is on.
		// Merchandise type 2 loads type 2 days, every other type loads type 1 days.
		if (deliveryDaysUS)
		{
			//load customer delivery days
			ArrayList<DeliveryDay> customerDeliveryDays = pdCustomer.loadDeliveryDays(routeTransaction.getCustomerLink().getID(), productTypeOfMerchandise == 2 ? productTypeOfMerchandise : 1);
			plpc.setDeliveryDays(customerDeliveryDays);
		}
	}
	
	private void createPlpcBudgetProtection(ContractProduct contractProduct, ProductListPerCustomer plpc, RouteTransaction routeTransaction) throws Exception
	{
		ContractProductBgProtection contractProductBgProtection = new ContractProductBgProtection(contractProduct.getID());
		try
		{
			pdContractProductBgProtection.loadInfo(contractProductBgProtection, false);

			PLPCBudgetProtection plpcBudgetProtection = new PLPCBudgetProtection();
						
			// The percentages from the transaction (doubleValue12 for maintenance, doubleValue14
			// for loss) replace the contract's specific percentages only when
			// isSpecificMMPPercentage or isSpecificMLPPercentage accepts them.
			boolean isSpecificMMPPercentage = isSpecificMMPPercentage(routeTransaction, routeTransaction.getDoubleValue12(), routeTransaction.getDoubleValue11(), contractProduct.getProduct().getTypeOfMerchandise());
			boolean isSpecificMLPPercentage = isSpecificMLPPercentage(routeTransaction, routeTransaction.getDoubleValue14(), routeTransaction.getDoubleValue13(), contractProduct.getProduct().getTypeOfMerchandise());
			
			plpcBudgetProtection.setMmpSpecificPercentage(isSpecificMMPPercentage ? routeTransaction.getDoubleValue12() : contractProductBgProtection.getMmpSpecificPercentage());
			
			plpcBudgetProtection.setMlpSpecificPercentage(isSpecificMLPPercentage ? routeTransaction.getDoubleValue14() : contractProductBgProtection.getMLPSpecificPercentage());
			plpcBudgetProtection.setGarmentLoss(contractProductBgProtection.isGarmentLoss());
			
			plpcBudgetProtection.setGarmentMaintenance(contractProductBgProtection.isGarmentMaintenance());
			plpcBudgetProtection.setGarmentRepair(contractProductBgProtection.isGarmentRepair());
			plpcBudgetProtection.setGarmentSetup(contractProductBgProtection.isGarmentSetup());
			
			plpcBudgetProtection.setDbFlag('I');
			
			plpc.setPlpcBudgetProtection(plpcBudgetProtection);
		}
		catch (NoDataFoundException ndfe)
		{
			contractProductBgProtection = null;
		}
	}
	/**
	 * This method checks if material maintenance percentage is one of the items that are transfered from route transaction
	 */
	private boolean isSpecificMMPPercentage(RouteTransaction routeTransaction, double newMMPPercentage, double oldMMPPercentage, int productTypeOfMerchandise) 
	{
		// Requires MMP in stringValue2, merchandise type 1, and a new percentage that differs from
		// the old one.
		return "MMP".equals(routeTransaction.getStringValue2()) && productTypeOfMerchandise == 1 
				&& ABSNumberUtils.compareDoubles(newMMPPercentage, oldMMPPercentage) != 0;
	}
	/**
	 * This method checks if material loss percentage is one of the items that are transfered from route transaction
	 */
	private boolean isSpecificMLPPercentage(RouteTransaction routeTransaction, double newMLPPercentage, double oldMLPPercentage, int productTypeOfMerchandise) 
	{
		// Also requires the BUDGETPROTECTIONMLP module and MLP in stringValue3.
		return systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTIONMLP) 
				&& "MLP".equals(routeTransaction.getStringValue3()) && productTypeOfMerchandise == 1 
				&& ABSNumberUtils.compareDoubles(newMLPPercentage, oldMLPPercentage) != 0;
	}
	
	private void createContractProductPLPCLink(long contractProductID, ProductListPerCustomer plpc) throws Exception
	{
		msgError = res.getString("msgErrorContractProductPLPC");
		ContractProductPLPC contractProductPLPC = new ContractProductPLPC(contractProductID);
		contractProductPLPC.setPlpc(plpc);
		pdContractProductPLPC.create(contractProductPLPC);
	}
	
	private void createCustomerDeliveryDays(RouteTransaction routeTransaction) throws Exception
	{
		msgError = res.getString("msgErrorCopyingCDD");
		List<DeliveryDay> linenDeliveryDays = pdProduct.getLinenDeliveryDays(routeTransaction.getCustomerLink().getID());
		// Nothing is stored when the customer has no linen delivery days.
		if (!linenDeliveryDays.isEmpty())
		{
			pdCustomer.storeDeliveryDays(routeTransaction.getCustomerLink().getID(), 2, (ArrayList<DeliveryDay>) linenDeliveryDays);
		}
	}
	
	private long isPlpcAlreadyCreatedForContractProduct(RouteTransaction routeTransaction) throws Exception 
	{
		long plpcID = pdProductListPerCustomer.existsPlpcForContractProduct(routeTransaction.getNumberValue1(), routeTransaction.getCustomerLink().getID(), Date.valueOf(routeTransaction.getDateValue1().toLocalDate()));
		// Only a positive ID sets the overlap message. 0 or negative results leave msgError as it
		// was.
		if (plpcID > 0L)
		{
			msgError = MessageFormat.format(res.getString("msgOverlapsExistingPLPC"), routeTransaction.getNumberValue1());
		}
		return plpcID;
	}

	private ProductListPerCustomer getPLPCIfActive(long plpcID, Date startDate) throws Exception
	{
		ProductListPerCustomer plpc = pdProductListPerCustomer.getPLPCIfActive(plpcID, startDate);
		// A null result sets the not-active message, which the batch loop later stores as the
		// transaction's error.
		if(plpc == null)
			msgError = res.getString("msgErrorPLPCNotActive");
		return plpc;
	}
	
	private ProductListPerCustomer getPLPCForDeliveryTransaction(RouteTransaction routeTransaction) throws Exception
	{
		ProductListPerCustomer plpc = pdProductListPerCustomer.getPlpcForContractProduct(routeTransaction.getNumberValue1(), routeTransaction.getCustomerLink().getID(), Date.valueOf(routeTransaction.getDateValue1().toLocalDate()));
		if(plpc == null)
			msgError = res.getString("msgNoActivePLPCForStartDate");
		return plpc;
	}

	private int getMinValue(ContractPriceList cpl, int minValue)  
	{
		Contract contract = cpl.getContract();
		// Returns 1 plus a band offset from agreement status, contract owner and general list
		// usage. Example: an agreed master-agreement contract without customer or owner and usage
		// 1 gives 10; a non-agreed customer contract with usage 0 gives 80.
		if (cpl.isAgreed())
		{
			if (contract.getMasterAgreement() != null && contract.getCustomer() == null && contract.getOwner() == null) 
			{
				if (cpl.getGeneralPriceList() != null && cpl.getGeneralPriceList().getUsage() == 1) 
				{
					minValue += 9;
					int maxValue = minValue + 9;
				} 
				else if (cpl.getGeneralPriceList() != null && cpl.getGeneralPriceList().getUsage() == 0) 
				{
					minValue += 19;
					int maxValue = minValue + 9;
				}
			} 
			else if (contract.getCustomer() != null && contract.getOwner() == null) 
			{
				if (cpl.getGeneralPriceList() != null && cpl.getGeneralPriceList().getUsage() == 1) 
				{
					minValue += 29;
					int maxValue = minValue + 9;
				} 
				else if (cpl.getGeneralPriceList() != null && cpl.getGeneralPriceList().getUsage() == 0) 
				{
					minValue += 39;
					int maxValue = minValue + 9;
				}
			}
		} 
		else 
		{
			if (contract.getMasterAgreement() != null && contract.getCustomer() == null && contract.getOwner() == null) 
			{
				if (cpl.getGeneralPriceList() != null && cpl.getGeneralPriceList().getUsage() == 1) 
				{
					minValue += 49;
					int maxValue = minValue + 9;
				} 
				else if (cpl.getGeneralPriceList() != null && cpl.getGeneralPriceList().getUsage() == 0) 
				{
					minValue += 59;
					int maxValue = minValue + 9;
				}
			} 
			else if (contract.getCustomer() != null && contract.getOwner() == null) 
			{
				if (cpl.getGeneralPriceList() != null && cpl.getGeneralPriceList().getUsage() == 1) 
				{
					minValue += 69;
					int maxValue = minValue + 9;
				} 
				else if (cpl.getGeneralPriceList() != null && cpl.getGeneralPriceList().getUsage() == 0) 
				{
					minValue += 79;
					int maxValue = minValue + 9;
				}
			}
		}
		// Combinations matching no branch, such as a contract with an owner, return the value
		// passed in unchanged.
		return minValue;
	}
}
