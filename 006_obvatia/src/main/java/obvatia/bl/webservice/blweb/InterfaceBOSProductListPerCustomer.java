/*
 * Validates a batch of customer product-list records from a web service request and writes them,
 * or reads them back in retrieve mode. For each record it either loads the stored record with its
 * prices, discounts and mat data, or checks every field against cached plant settings, module
 * flags, the product and the customer, then creates or updates the record with its prices,
 * discounts, mat ordering info and colours. postConstruct fills the settings fields once per bean
 * instance, and processProductListPerCustomer reads them for every record. The first failing
 * record ends the loop and rolls back the transaction, so records are committed together only
 * after the whole list has passed. The finally block then writes the web service log and response.
 */
package obvatia.bl.webservice.blweb;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.billing.CustomerImageCarePrice;
import obvatia.bl.billing.PLPCBM6;
import obvatia.bl.billing.bm6.FactorsBM6;
import obvatia.bl.contract.Competitor;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRentDiscount;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.CustomerWashDiscount;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DefResidualValueScheme;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.MatColor;
import obvatia.bl.customer.MatOrderingInfo;
import obvatia.bl.customer.MyDummyGroup;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Color;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.ProcessProductListPerCustomer;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDCustomerImageCarePrice;
import obvatia.dal.billing.bm6.PDPLPCBM6;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dto.delivery.DTOStandardDeliveryLineLoadParameters;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest.MatColorType;
import obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest.ProductDeliveryDayType;
import obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest.ProductListPerCustomerType;
import obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest.RentDiscountType;
import obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest.RentPriceType;
import obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest.ReplacementPriceType;
import obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest.SalesPriceType;
import obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest.WashDiscountType;
import obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest.WashPriceType;

import jakarta.annotation.PostConstruct;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup of this bean its own instance. The cached settings, module
 * flags and default mat quality grade therefore belong to that one instance and are read once, for
 * the plant of the session's current business unit at construction.
 */
@Service
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class InterfaceBOSProductListPerCustomer extends InterfaceBOSGenericWebSrv {
		
	/**
	 * Null until getDefaultMatQualityGrade first succeeds. After that the same QualityGrade object
	 * is handed to every mat ordering info processed by this instance that has no MatGradeCode of
	 * its own.
	 */
	private QualityGrade cachedDefaultMatQualityGrade;
	
	//cached systemsettings that are used in this interface
	private AppServerCache appServerCache;
	/**
	 * Source queried by readSystemSettings and readModules during postConstruct. After that the
	 * fields below are used, and the manager is not called again by the record loop.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	/**
	 * True only when CHARGEWASHCOGCHG/WEEK is true and CHANGESWEEKRELATEDTOMAX equals 2. It
	 * becomes false if either read throws. Retrieve mode passes it to plpc.isCOGEnabled to decide
	 * whether wash discounts are fetched with price type 1 or 2.
	 */
	private boolean ssCogEnabled;
	/**
	 * Rent prices and rent discounts from the request are skipped when this is 3 or 5. It falls
	 * back to 0 when the setting cannot be read, and 0 allows them.
	 */
	private int sysGarmentRentSpecification;
	/**
	 * When false, a record whose resulting DateInactive lies before today is rejected with PLC016.
	 */
	private boolean sysAllowPastEndDate;
	/**
	 * Allow flags for billing methods 1 to 5, checked in the billing method switch. Each one falls
	 * back to false, so a plant missing one of these settings rejects that method with PLC018.
	 */
	private boolean sysBill1FlatRatedRent;
	private boolean sysBill2RentBasedOnMin;
	private boolean sysBill3CircInv;
	private boolean sysBill4PieceRentOnly;
	private boolean sysBill5Lease;
	/**
	 * When 0, a record that keeps RentPricePerFrequency true while its DelayedEvenExchange is not
	 * 0 is rejected with ABS005.
	 */
	private int sysAllowFreqRelatedPrice;
	/**
	 * Read separately from ssCogEnabled because the record loop combines these two values with
	 * plpc.isChangesPerWeek(). That combination sets the default of 3 for ChargeWashOnlyForCOG and
	 * gates wash prices for billing method 1.
	 */
	private boolean sysChargeWashCogChgWeek;
	private int sysChangesWeekRelatedToMax;
	/**
	 * Non-zero values let billing method 3 records carry a PriceUsage. When the request omits
	 * PriceUsage, 1, 2 or 3 here becomes the default and any other value gives 0.
	 */
	private int sysBill3PriceType;
	/**
	 * When false, InventoryBillingType 3 is rejected with ABS005.
	 */
	private boolean sysRecordOnsiteInventory;
	/**
	 * Default PercAfterDepreciation, taken from a float setting and truncated to int. For example,
	 * 12.7 becomes 12, and a null setting becomes 0.
	 */
	private int sysPercAfterDepreciation;
	/**
	 * Default for InvWashOnSoilCount when the request leaves it unset and the record qualifies for
	 * soil-count based invoiced washes.
	 */
	private boolean sysInvWashOnSoilCount;
	/**
	 * When true and the record's DelayedEvenExchange is not 0, delivery days from the request are
	 * validated against the customer's days. Otherwise the record takes the customer's delivery
	 * days.
	 */
	private boolean sysDeliveryDaysUs;
	/**
	 * When true, QtyFreeOfCharge and FreeQtyFrequency are not taken from the request, and new
	 * records get 0 for both.
	 */
	private boolean sysFreeOfChargeInCplPerDate;
	/**
	 * A sales employee is looked up only when this is true. When it is false a supplied
	 * SalesEmployeeNumber still clears the stored sales person, because the looked-up employee
	 * stays null.
	 */
	private boolean sysKeepSalesPerson;
	/**
	 * Default SRCMethod for linen products whose autoReplacement is not 0. It falls back to 0.
	 */
	private int sysReplacementMethod;
	/**
	 * Default SRCFrequency for SRC methods 2 and 3. It falls back to 0, which lies outside the
	 * accepted range 1 to 3, so in that case the request has to supply SRCFrequency.
	 */
	private int sysSrcFrequency;
	/**
	 * Default OnSiteInventoryCount when the request leaves it unset.
	 */
	private boolean sysDefaultOnSiteInvCount;
	/**
	 * 0 forces ChargeResValueNewOnly to false. 1 makes true the default when the request omits it,
	 * and other values make false the default.
	 */
	private int sysChargeResValueForGrade;
	/**
	 * Used only to find the current image care price of a record so that a supplied ImageCarePrice
	 * updates it rather than adding a second one.
	 */
	private PDCustomerImageCarePrice pdCustomerImageCarePrice;


	/**
	 * Loads the stored BM6 row in determineInventoryMaintPercUsingBM6Factors so that a null
	 * InventoryMaintPerc in the database can be copied onto the in-memory BM6 object.
	 */
	private PDPLPCBM6 pdPLPCbm6;

	/**
	 * Module flags for the session plant, filled by readModules. Each one switches a group of
	 * fields or checks on or off in the record loop.
	 */
	private boolean hasUnderuse;
	private boolean hasModuleAutoReplaceDifference;
	private boolean hasModuleWashChangesPerWeek;
	private boolean hasModuleInvoicePerActivity;
	private boolean hasMatStorage;
	private boolean hasPackers;
	private boolean hasBudgetControl;
	private boolean hasWearerGarmentsBudget;
	private boolean hasSrcRent;
	private boolean hasDepositStock;
	/**
	 * Gates billing method 6 and the BM6 handling in the loop: the BM6 sub-object for new records,
	 * WeeklyUsage, the delivery-day fallback, SRC derivation and the delivery variation
	 * recalculation after save.
	 */
	private boolean hasBillingMethod6;
	/**
	 * When false, a request that sets ImageCare is rejected with PLC053. When true, a record
	 * without ImageCare is set to 0.
	 */
	private boolean hasImageCare;


	/**
	 * super.postConstruct() runs first because the session used in the next two calls comes from
	 * the parent class. Settings and modules are read for the same plant, that of the session's
	 * current business unit, so every request handled by this instance uses that plant's
	 * configuration.
	 */
	@Override
	@PostConstruct
	public void postConstruct() throws ABSWebServiceException, ServerArchipelException {
		super.postConstruct();
		readSystemSettings(this.session.getCurrentBusinessUnit().getPlant());
		readModules(this.session.getCurrentBusinessUnit().getPlant().getCode());
	}
	
	/**
	 * Each flag is one hasModuleForPlant query for this plant code. Unlike readSystemSettings
	 * there is no per-flag fallback, so whatever the manager does on failure decides how
	 * construction ends.
	 */
	private void readModules(String plantCode) {
		ExceptionHandlerServer.addToLogOnly("PRODUCTLISTPERCUSTOMER web service. Reading modules and settings for plant: " + plantCode);
		hasUnderuse = systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.UNDERUSE);
		hasModuleAutoReplaceDifference = systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.AUTOREPLACEDIFFERENCE);
		hasModuleWashChangesPerWeek = systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.WASHCHANGESPERWEEK);
		hasModuleInvoicePerActivity = systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.INVOICEPERACTIVITY);
		hasMatStorage = systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.MATSTORAGE);
		hasPackers = systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.PACKERS);
		hasBudgetControl = systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.BUDGETCONTROL);
		hasWearerGarmentsBudget = systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.WEARERGARMENTSBUDGET);
		hasSrcRent = systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.SRCRENT);
		hasDepositStock = systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.DEPOSITSTOCK);
		hasBillingMethod6 = systemSettingsAndModulesMgr.hasModuleForPlant(plantCode,  ABSModules.BILLINGMETHOD6);
		hasImageCare = systemSettingsAndModulesMgr.hasModuleForPlant(plantCode,  ABSModules.IMAGECARE);

	}
	/**
	 * Cache all system settings used in this webservice
	 */
	private void readSystemSettings(Plant plant) {
		 
		// Every setting is read in its own try block, so a missing or unreadable setting only
		// falls back to false or 0 and does not stop the others from loading. Apart from this
		// first one, each fallback is logged. For example, with CHANGESWEEKRELATEDTOMAX at 1,
		// ssCogEnabled is false even when CHARGEWASHCOGCHG/WEEK is true.
		try {
			ssCogEnabled = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "CHARGEWASHCOGCHG/WEEK") && 
			        systemSettingsAndModulesMgr.getIntSettingValue(plant, "CHANGESWEEKRELATEDTOMAX") == 2;
		} catch (Exception ex) {
			ssCogEnabled = false;
		}
		
		try {
			// The plant code in the log message is guarded for a null plant, so logging cannot
			// itself throw while reporting the missing setting.
			sysGarmentRentSpecification = systemSettingsAndModulesMgr.getIntSettingValue(plant,"GARMENTRENTSPECIFICATION");
		}catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"Cannot find systemsetting GARMENTRENTSPECIFICATION for plant " + (plant == null ? "null" : plant.getCode()));
			sysGarmentRentSpecification = 0;
		}
		
		try {
			sysAllowPastEndDate = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "ALLOWPASTENDDATE");
		}catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"Cannot find systemsetting ALLOWPASTENDDATE for plant " + (plant == null ? "null" : plant.getCode()));
			sysAllowPastEndDate = false;
		}
		
		try {
			sysBill1FlatRatedRent = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "BILL1FLATRATEDRENT");
		}catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"Cannot find systemsetting BILL1FLATRATEDRENT for plant " + (plant == null ? "null" : plant.getCode()));
			sysBill1FlatRatedRent = false;
		}
		
		try {
			sysBill2RentBasedOnMin = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "BILL2RENTBASEDONMIN");
		}catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"Cannot find systemsetting BILL2RENTBASEDONMIN for plant " + (plant == null ? "null" : plant.getCode()));
			sysBill2RentBasedOnMin = false;
		}
		
		try {
			sysBill3CircInv = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "BILL3CIRCULATINGINV");
		}catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"Cannot find systemsetting BILL3CIRCULATINGINV for plant " + (plant == null ? "null" : plant.getCode()));
			sysBill3CircInv = false;
		}
		
		try {
			sysBill4PieceRentOnly = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "BILL4PIECERENTONLY");
		}catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"Cannot find systemsetting BILL4PIECERENTONLY for plant " + (plant == null ? "null" : plant.getCode()));
			sysBill4PieceRentOnly = false;
		}
		
		try {
			sysBill5Lease = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "BILL5LEASE");
		}catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"Cannot find systemsetting BILL5LEASE for plant " + (plant == null ? "null" : plant.getCode()));
			sysBill5Lease = false;
		}

		
		// An int setting. 0, which is also its fallback, enables the RentPricePerFrequency against
		// DelayedEvenExchange check in the record loop.
		try {
			sysAllowFreqRelatedPrice = systemSettingsAndModulesMgr.getIntSettingValue(plant,"ALLOWFREQRELATEDPRICE");
		}catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"Cannot find systemsetting ALLOWFREQRELATEDPRICE for plant " + (plant == null ? "null" : plant.getCode()));
			sysAllowFreqRelatedPrice = 0;
		}
		

		
		// Same key as in the ssCogEnabled read above, kept as its own field so that the record
		// loop can test it separately.
		try {
			sysChargeWashCogChgWeek = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,"CHARGEWASHCOGCHG/WEEK");
		}catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"Cannot find systemsetting CHARGEWASHCOGCHG/WEEK for plant " + (plant == null ? "null" : plant.getCode()));
			sysChargeWashCogChgWeek = false;
		}
		
	
		try {
			sysChangesWeekRelatedToMax = systemSettingsAndModulesMgr.getIntSettingValue(plant,"CHANGESWEEKRELATEDTOMAX");
		}catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"Cannot find systemsetting CHANGESWEEKRELATEDTOMAX for plant " + (plant == null ? "null" : plant.getCode()));
			sysChangesWeekRelatedToMax = 0;
		}
		
		// The fallback 0 switches PriceUsage handling off, so billing method 3 records then get
		// priceUsage 0 and the request's PriceUsage is ignored.
		try {
			sysBill3PriceType = systemSettingsAndModulesMgr.getIntSettingValue(plant,"BILL3PRICETYPE");
		}catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"Cannot find systemsetting BILL3PRICETYPE for plant " + (plant == null ? "null" : plant.getCode()));
			sysBill3PriceType = 0;
		}
		
		try {
			sysRecordOnsiteInventory = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,"RECORDONSITEINVENTORY");
		}catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"Cannot find systemsetting RECORDONSITEINVENTORY for plant " + (plant == null ? "null" : plant.getCode()));
			sysRecordOnsiteInventory = false;
		}
		
		try {
			// The float can be null, which maps to 0 as if the setting were absent. A non-null
			// value is truncated toward zero by intValue.
			Float f = systemSettingsAndModulesMgr.getFloatSettingValue(plant,"PERCAFTERDEPRECIATION");
			sysPercAfterDepreciation = f!= null ? f.intValue() : 0;
		}catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"Cannot find systemsetting PERCAFTERDEPRECIATION for plant " + (plant == null ? "null" : plant.getCode()));
			sysPercAfterDepreciation = 0;
		}
		
		try {
			sysInvWashOnSoilCount = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,"INVWASHBASEDONSOILCOUNT");
		}catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"Cannot find systemsetting INVWASHBASEDONSOILCOUNT for plant " + (plant == null ? "null" : plant.getCode()));
			sysInvWashOnSoilCount = false;
		}
		
		try {
			sysDeliveryDaysUs = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,"DELIVERYDAYS_US");
		}catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"Cannot find systemsetting DELIVERYDAYS_US for plant " + (plant == null ? "null" : plant.getCode()));
			sysDeliveryDaysUs = false;
		}
		
		try {
			sysFreeOfChargeInCplPerDate = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,"FREEOFCHARGEINCPLPERDATE");
		}catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"Cannot find systemsetting FREEOFCHARGEINCPLPERDATE for plant " + (plant == null ? "null" : plant.getCode()));
			sysFreeOfChargeInCplPerDate = false;
		}
		
		try {
			sysKeepSalesPerson = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,"KEEPSALESPERSON");
		}catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"Cannot find systemsetting KEEPSALESPERSON for plant " + (plant == null ? "null" : plant.getCode()));
			sysKeepSalesPerson = false;
		}
		
		// Only consulted for linen products whose autoReplacement is not 0. The fallback 0 makes
		// SRCMethod 0 the default.
		try {
			sysReplacementMethod = systemSettingsAndModulesMgr.getIntSettingValue(plant,"REPLACEMENTMETHOD");
		}catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"Cannot find systemsetting REPLACEMENTMETHOD for plant " + (plant == null ? "null" : plant.getCode()));
			sysReplacementMethod = 0;
		}
		
		try {
			sysSrcFrequency = systemSettingsAndModulesMgr.getIntSettingValue(plant,"SRCFREQUENCY");
		}catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"Cannot find systemsetting SRCFREQUENCY for plant " + (plant == null ? "null" : plant.getCode()));
			sysSrcFrequency = 0;
		}
		
		try {
			sysDefaultOnSiteInvCount = systemSettingsAndModulesMgr.getBooleanSettingValue(plant,"DEFAULTONSITEINVCOUNT");
		}catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"Cannot find systemsetting DEFAULTONSITEINVCOUNT for plant " + (plant == null ? "null" : plant.getCode()));
			sysDefaultOnSiteInvCount = false;
		}
		
		// An int rather than a flag because 0, 1 and other values lead to three different outcomes
		// for ChargeResValueNewOnly.
		try {
			sysChargeResValueForGrade = systemSettingsAndModulesMgr.getIntSettingValue(plant,"CHARGERESVALUEFORGRADE");
		}catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e,"Cannot find systemsetting CHARGERESVALUEFORGRADE for plant " + (plant == null ? "null" : plant.getCode()));
			sysChargeResValueForGrade = 0;
		}
	}
	
	@AbsTransactional(doCommit = true)
	public String processProductListPerCustomer(Session session, List productListPerCustomerList, ABSServiceHeader header) throws ServerArchipelException {
		// These defaults describe success. The catch blocks overwrite the error fields and
		// returnCode, and finally passes all of them to the log and response writer.
		String response = "";
		String returnCode = "OK";
		String errorCode = null;
		String errorMessage = null;
		String errorMessageDetailed = null;
		
		// The element type depends on mode. Retrieve mode adds a three-element list per record,
		// and add or update adds the record ID. convertToXML is told which case applies through
		// the retrieve flag.
		ArrayList plpcResultList = new ArrayList();
		try {
			// Runs before any mode check, so a failure here reaches the error path before anything
			// is read or written.
			initializeWebServiceForUsage(hasWS_PLPC, ABSModules.WS_PLPC);
			// Today's date without a time part. It is the DateActive when the request omits one,
			// the lower bound for DateInactive when past end dates are not allowed, and the first
			// start date for prices and discounts without their own StartDate.
			Date currentDate = Date.valueOf(LocalDate.now());
			// A CREATEORUPDATE header sets both flags. Whether the stored record exists then
			// decides between insert and update, and neither the ABS001 nor the ABS002 error can
			// occur.
			boolean addMode = isAddMode(header, -1) || isCreateOrUpdateMode(header);
			boolean updateMode = isUpdateMode(header, -1) || isCreateOrUpdateMode(header);
			boolean retrieveMode = isRetrieveMode(header, -1);
			
			// Delete is refused before the generic mode check so that the caller gets the specific
			// ABS006 message.
			if(isDeleteMode(header))
				throw new ABSWebServiceException("ABS006", "Delete/Remove transaction is not allowed: deleting a ProductListPerCustomer can be done from the application but requires a lot of checks!");
			
			if(!addMode && !updateMode && !retrieveMode)
				throw new ABSWebServiceException("ABS006", "Transaction " + header.getTransactionType() + " not allowed!");
			
			// A non-null reissue response is returned as it is, and no record is processed. The
			// finally block still runs and logs it.
			String reissueResponse = reIssue(header);
			if(reissueResponse != null)
				return reissueResponse;
			
			Customer customer = null;
			ProductListPerCustomer plpc = null;
			Product product = null;
			SizeDefinition size = null;
			FinishingMethod finishingMethod = null;
			// This flag is reset for each record and set when that record has no DateActive, so
			// only such records take the "no DateActive" lookup path and the add-to-update switch
			// below.
			boolean wasDateActiveNull = false;
			
			// Reassigned for every record and only tested for null. It is not read after that
			// check.
			BusinessUnitActivities bua = null;
			ProductListPerCustomerType plpcType = null;
			Iterator plpcIt = productListPerCustomerList.iterator();
			while(plpcIt.hasNext()) {
				// Recomputed for every record because a record without DateActive can switch an
				// add into an update below, and that switch must not carry over to the next
				// record.
				addMode = isAddMode(header, -1) || isCreateOrUpdateMode(header); 
				updateMode = isUpdateMode(header, -1) || isCreateOrUpdateMode(header);
				wasDateActiveNull = false;
				plpcType = (ProductListPerCustomerType)plpcIt.next();
				Date plpcDateActive = null;
				// Missing time parts default to 0. The parts are validated before the Date is
				// built, so an impossible date fails with the validator's error instead of being
				// rolled over into another date.
				if(plpcType.getDateActive() != null) {
					int year = plpcType.getDateActive().getYear();
					int month = plpcType.getDateActive().getMonth();
					int day = plpcType.getDateActive().getDay();
					int minutes = plpcType.getDateActive().getMinutes() != null ? plpcType.getDateActive().getMinutes() : 0;
					int hour = plpcType.getDateActive().getHours() != null ? plpcType.getDateActive().getHours() : 0;
					int seconds = plpcType.getDateActive().getSeconds() != null ? plpcType.getDateActive().getSeconds() : 0;
					int miliseconds = plpcType.getDateActive().getMilliseconds() != null ? plpcType.getDateActive().getMilliseconds() : 0;
					validateDateTimeStamp(year, month, day, hour, minutes, seconds, miliseconds );
					plpcDateActive = ABSDateUtils.getDate(year, month, day, hour, minutes, seconds, miliseconds);
				} else {
					plpcDateActive = currentDate;
					wasDateActiveNull = true;
				}
				
				long customerNumber = plpcType.getCustomerNumber();
				// The customer is validated as of the record's DateActive. Its garment and linen
				// delivery days are loaded now because the delivery-day, BM6 and delivery-scheme
				// checks later read them from this object.
				customer = validateCustomer(customerNumber, plpcDateActive, false);
				customer.setGarmentDeliveryDays(super.pdCustomer.loadDeliveryDays(customer.getID(), 2));
				customer.setLinenDeliveryDays(super.pdCustomer.loadDeliveryDays(customer.getID(), 1));
				
				// Product comes first because size and finishing method are both validated against
				// the product's ID.
				product = validateProduct(plpcType.getProductCode());
				
				size = validateSizeDefinition(plpcType.getSizeDefinitionCode(), product.getID(), true);
				
				finishingMethod = validateFinishingMethod(plpcType.getFinishingMethodCode(), product.getID(), true);
				
				// The two lookups differ only in their last flag. When DateActive was omitted,
				// finding a record turns an add into an update. For example, a NEW request without
				// DateActive for an existing combination updates that record instead of failing
				// with ABS001.
				if(!wasDateActiveNull) { 
					plpc = super.pdProductListPerCustomer.getProductListPerCustomer(plpcDateActive, customer.getID(), product.getID(), size.getID(), finishingMethod.getID(), -1, false, false, true);
				} else {
					plpc = super.pdProductListPerCustomer.getProductListPerCustomer(plpcDateActive, customer.getID(), product.getID(), size.getID(), finishingMethod.getID(), -1, false, false, false);
					
					if(addMode && plpc != null) {
						addMode = false;
						updateMode = true;
					}
				}
					
				// Retrieve mode loads the record with all price types (2, 1, 3, 4) from the
				// minimum date up to its DateInactive, plus rent and wash discounts, then skips
				// every validation and write step through continue. A missing record is ABS002.
				if(retrieveMode) {
					if(plpc == null)
						throw new ABSWebServiceException("ABS002", null, "PLPC does not exists for customerID/productID/sizeID/finishingMethodID/dateActive " + customer.getID() + " / " + product.getID() + " / " + size.getID() + " / " + finishingMethod.getID() + " / " + plpcDateActive);
					
					pdProductListPerCustomer.loadInfo(plpc);
					plpc.setAllPrices(2, Main.getBean(PricesPDHelper.class).findAllCustomerPrices(2, plpc, ABSDateUtils.getABSMinDate(), false, plpc.getDateInactive()));
					plpc.setAllPrices(1, Main.getBean(PricesPDHelper.class).findAllCustomerPrices(1, plpc, ABSDateUtils.getABSMinDate(), false, plpc.getDateInactive()));
					plpc.setAllPrices(3, Main.getBean(PricesPDHelper.class).findAllCustomerPrices(3, plpc, ABSDateUtils.getABSMinDate(), false, plpc.getDateInactive()));
					plpc.setAllPrices(4, Main.getBean(PricesPDHelper.class).findAllCustomerPrices(4, plpc, ABSDateUtils.getABSMinDate(), false, plpc.getDateInactive()));
					plpc.setAllDiscounts(2, Main.getBean(PricesPDHelper.class).findAllCustomerRentPriceDiscount(plpc, ABSDateUtils.getABSMinDate(), false, true, true, plpc.getDateInactive()));
					// Wash discounts are fetched with price type 2 only when the record is
					// COG-enabled under the plant-level ssCogEnabled and not LOG-enabled.
					// Otherwise type 1 is used.
					int priceType = 1;
					if(plpc.isCOGEnabled(ssCogEnabled) && !plpc.isLOGEnabled())
						priceType = 2;
					plpc.setAllDiscounts(1, Main.getBean(PricesPDHelper.class).findCustomerWashPriceDiscount(plpc, ABSDateUtils.getABSMinDate(), false, priceType, plpc.getDateInactive()));
					pdCustomer.loadInfo(plpc.getCustomer());
					if(plpc.getSalesPerson() != null)
						pdEmployee.loadInfo(plpc.getSalesPerson());
					if(plpc.getResidualValueScheme() != null)
						pdResidualValueScheme.loadInfo(plpc.getResidualValueScheme());
					
					MatOrderingInfo matOrderingInfo = null;
					List matColors = null;
					
					// Any failure while loading mat ordering info is treated as no mat data.
					// Colours are loaded only when mat info exists, and a failed colour load is
					// logged and also treated as none.
					try {
						matOrderingInfo = pdMatOrderingInfo.getMatOrderingInfo(plpc.getID(), false);
					}catch(Exception ex) {
						matOrderingInfo = null;
					}
					
					if(matOrderingInfo != null) {
						try {
							matColors = pdMatColor.loadAll(plpc.getID());
						}catch(Exception ex) {
							ExceptionHandlerServer.handleWithLogOnly(ex, "");
							matColors = null;
						}
					}
					
					// The fixed positions are 0 for the record, 1 for the mat ordering info and 2
					// for the colours. Either of the last two may be null.
					ArrayList data = new ArrayList(3);
					data.add(0, plpc);
					data.add(1, matOrderingInfo);
					data.add(2, matColors);
					plpcResultList.add(data);
					continue;
				} else if(addMode && !updateMode && plpc != null) {
					throw new ABSWebServiceException("ABS001", null, "New PLPC already exists for customerID/productID/sizeID/finishingMethodID/dateActive " + customer.getID() + " / " + product.getID() + " / " + size.getID() + " / " + finishingMethod.getID() + " / " + plpcDateActive);
				} else if(!addMode && updateMode && plpc == null) {
					throw new ABSWebServiceException("ABS002", null, "PLPC to update does not exists for customerID/productID/sizeID/finishingMethodID/dateActive " + customer.getID() + " / " + product.getID() + " / " + size.getID() + " / " + finishingMethod.getID() + " / " + plpcDateActive);
				}
					
				// The loaded record gets the customer validated above so that later checks see the
				// delivery days loaded onto that object.
				if(plpc != null) {
					pdProductListPerCustomer.loadInfo(plpc);
					plpc.setCustomer(customer);
				}
					
				boolean plpcNeedsToBeCreated = false;
				// A new record has ID -1 until it is stored at the end of the loop. A BM6
				// sub-object with an empty delivery-day list is attached only when the module is
				// present and the record is being added.
				if(plpc == null) {
					plpcNeedsToBeCreated = true;
					plpc = new ProductListPerCustomer(-1);
					plpc.setCustomer(customer);
					plpc.setProduct(product);
					plpc.setSizeDefinition(size);
					plpc.setFinishingMethod(finishingMethod);
					plpc.setDateActive(plpcDateActive);	
					if(hasBillingMethod6&&addMode) {
						plpc.setPlpcBM6(new PLPCBM6(plpc.getID()));
						plpc.getPlpcBM6().setPlpcBM6DelDays(new ArrayList<>());
					}
				}
				else if(plpcType.getDateActive() != null) {
					//update the PLPC date active
					plpc.setDateActive(plpcDateActive);
				}
	
				
				// The stored end date before any change. Together with the new end date it decides
				// quitMat and reactivation when an existing record is saved.
				Date prevPlpcEndDate = plpc.getDateInactive();
				Date plpcDateInactive = null;
				// A supplied DateInactive is always stored. Without one, the maximum date is used
				// for the checks that follow but is stored only on new records, so an existing
				// record keeps its stored end date.
				if(plpcType.getDateInactive() != null) {
					int year = plpcType.getDateInactive().getYear();
					int month = plpcType.getDateInactive().getMonth();
					int day = plpcType.getDateInactive().getDay();
					int minutes = plpcType.getDateInactive().getMinutes() != null ? plpcType.getDateInactive().getMinutes() : 0;
					int hour = plpcType.getDateInactive().getHours() != null ? plpcType.getDateInactive().getHours() : 0;
					int seconds = plpcType.getDateInactive().getSeconds() != null ? plpcType.getDateInactive().getSeconds() : 0;
					int miliseconds = plpcType.getDateInactive().getMilliseconds() != null ? plpcType.getDateInactive().getMilliseconds() : 0;
					validateDateTimeStamp(year, month, day, hour, minutes, seconds, miliseconds );
					plpcDateInactive = ABSDateUtils.getDate(year, month, day, hour, minutes, seconds, miliseconds);
					plpc.setDateInactive(plpcDateInactive);
				}
				else {	
					plpcDateInactive = ABSDateUtils.getABSMaxDate();
					if(plpcNeedsToBeCreated)
						plpc.setDateInactive(plpcDateInactive);
				}
				
				// For example, DateActive 10 days from now and DateInactive 5 days from now fail
				// with PLC015. Equal dates pass.
				if(ABSDateUtils.compareSQLDates(plpcDateInactive, plpcDateActive) < 0)
					throw new ABSWebServiceException("PLC015", null, "Date Active " + plpcDateActive + " Date Inactive " + plpcDateInactive);
				
				// Compared against today. With sysAllowPastEndDate false, yesterday as
				// DateInactive fails with PLC016, while today passes.
				if(!sysAllowPastEndDate && ABSDateUtils.compareSQLDates(plpcDateInactive, currentDate) < 0)
					throw new ABSWebServiceException("PLC016", null, "Current Date " + currentDate + " Date Inactive " + plpcDateInactive);
				
				// checkLifespan errors are reported to the caller as PLC043 with the original
				// exception attached.
				try {
					pdProductListPerCustomer.checkLifespan(plpc);
				}catch(ServerArchipelException sae) {
					throw new ABSWebServiceException("PLC043", sae);
				}
				
				// The product group is loaded first so that its activity is available. The
				// customer's default business unit must carry that activity, otherwise the request
				// fails with PLC004.
				pdProductGroup.loadInfo(product.getProductGroup());
				bua = pdBusinessUnitActivities.loadBUA(product.getProductGroup().getActivity().getID(), customer.getDefaultBU().getID());
				
				if(bua == null)
					throw new ABSWebServiceException("PLC004", null, "Activity ID " + product.getProductGroup().getActivity().getID() + " Business Unit ID " + customer.getDefaultBU().getID());
				
				// Only a customer whose master account is a different customer is checked. If that
				// master account restricts products, the same product, size and finishing method
				// must exist on the master account as of today, not as of the record's DateActive,
				// otherwise PLC014.
				if(customer.getMasterAccount() != null && customer.getMasterAccount().getID() != customer.getID()) {
					Customer masterAccount = new Customer(customer.getMasterAccount().getID());
					pdCustomer.loadInfo(masterAccount);
						
					if(masterAccount.isRestrictOnMAProducts()) {
						ProductListPerCustomer maPlpc = pdProductListPerCustomer.getProductListPerCustomer(currentDate, masterAccount.getID(), product.getID(), size.getID(), finishingMethod.getID(), -1, false);
						if(maPlpc == null)
							throw new ABSWebServiceException("PLC014");
					}
				}
				
				// -1 means the request gave no BillingMethod. Later checks on an existing record
				// use the stored plpc.getBillingMethod(), while a few read this local value
				// directly.
				int billingMethod = -1;
				if(plpcType.getBillingMethod() != null) {
					//only set billing method for new plpc
					billingMethod = plpcType.getBillingMethod();
					
					boolean billingMethodAllowed = false;
					String sysSettingBM = null;
					// Maps the method to its allow flag and, for methods 1 to 5, the setting name
					// used in the error text. Method 6 has no setting name, and unknown methods
					// are disallowed with no name, which leads to ABS005 rather than PLC018.
					switch(billingMethod) {
						case 1:
							billingMethodAllowed = sysBill1FlatRatedRent;
							sysSettingBM = "BILL1FLATRATEDRENT";
							break;
						case 2:
							billingMethodAllowed = sysBill2RentBasedOnMin;
							sysSettingBM = "BILL2RENTBASEDONMIN";
							break;
						case 3:
							billingMethodAllowed = sysBill3CircInv;
							sysSettingBM = "BILL3CIRCULATINGINV";
							break;
						case 4:
							billingMethodAllowed = sysBill4PieceRentOnly;
							sysSettingBM = "BILL4PIECERENTONLY";
							break;
						case 5:
							billingMethodAllowed = sysBill5Lease;
							sysSettingBM = "BILL5LEASE";
							break;
						case 6:
							billingMethodAllowed = hasBillingMethod6;
							break;
						default:
							billingMethodAllowed = false;
							sysSettingBM = null;
							break;
					}
						
					// A disallowed method 6 gets its own PLC018 message naming the missing module,
					// so it never reaches the generic error below.
					if(!billingMethodAllowed && billingMethod == 6) 
						throw new ABSWebServiceException("PLC018", null, "Billing Method " +  billingMethod + " is not allowed. Missing module BILLINGMETHOD6");	

					// The method 6 checks run in this order: product group BM6 setup (PLC048), no
					// SeasonTypeCode (PLC049), product type of merchandise not 2 (PLC050), at most
					// one distribution point (PLC051), and at most one linen delivery day of type
					// B (PLC052).
					if(billingMethod == 6) {
						if(productNotCorrectlySetupBM6(product))
							throw new ABSWebServiceException("PLC048", null, "Product not correctly set up for Billing Method " +  billingMethod+".Product needs to have at least ProductGroup level set up for Billing Method 6");	
						if(plpcType.isSetSeasonTypeCode()) 
							throw new ABSWebServiceException("PLC049", null,"");
						if(product.getTypeOfMerchandise()==2)
							throw new ABSWebServiceException("PLC050", null,"Product must be a non-garment for Billing Method " +  billingMethod);
						ArrayList<DistributionPoint> dpList=customerService.getAllDistributionPointsPerCustomer(customer.getID(),false,-999);
						if(dpList!=null&&dpList.size()>1)
							throw new ABSWebServiceException("PLC051", null,"");
						int countBdays=countCustomerBDeliveryDays(customer);
						if(countBdays>1)
							throw new ABSWebServiceException("PLC052", null,"");
					}
					// For methods 1 to 5 a missing setting gives PLC018 with the setting name.
					// Only an unknown method gets ABS005.
					if(!billingMethodAllowed)
						throw new ABSWebServiceException(sysSettingBM != null ? "PLC018" : "ABS005", null, "Billing Method " + billingMethod + " is not allowed." +
								(sysSettingBM != null ? " Please check " + sysSettingBM + " system setting." : ""));					
					// Billing method 2 is refused for products with type of merchandise 2 on size
					// *.
					if((billingMethod == 2) && size.getCode().equals("*") && (product.getTypeOfMerchandise() == 2))
						throw new ABSWebServiceException("ABS005", null, "Billing Method " + billingMethod + " is not allowed. Size is " + size.getCode() + " product type of merchandise is " + product.getTypeOfMerchandise());
					// Type of merchandise 3 accepts only billing method 4, so any other stated
					// method fails here even when its setting allows it.
					if(product.getTypeOfMerchandise() == 3 && billingMethod != 4)
						throw new ABSWebServiceException("ABS005", null, "Only Billing Method 4 is allowed for products with type of merchandise " + product.getTypeOfMerchandise());
					
					// The message adds the type-of-merchandise part only for types 3 or 4 and the
					// customer-related part only when that value is 0, so it names whichever
					// condition failed.
					if(billingMethod == 5 && (product.getTypeOfMerchandise() == 3 || product.getTypeOfMerchandise() == 4 || customer.getCustomerRelated() == 0))
						throw new ABSWebServiceException("ABS005", null, "Billing Method " + billingMethod + " is not allowed." + (product.getTypeOfMerchandise() != 3 && product.getTypeOfMerchandise() != 4 ? "" : " Product type of merchandise is " + product.getTypeOfMerchandise()) + (customer.getCustomerRelated() == 0 ? " customer related is " + customer.getCustomerRelated() : ""));
					
					// An existing record may repeat its stored billing method but cannot change
					// it. Only new records take the value.
					if(!plpcNeedsToBeCreated && plpc.getBillingMethod() != billingMethod)
						throw new ABSWebServiceException("PLC017", null, "Billing method cannot be changed from " + plpc.getBillingMethod() + " into " + billingMethod);
					
					if(plpcNeedsToBeCreated)
						plpc.setBillingMethod(billingMethod);
				} else if(plpcNeedsToBeCreated)
					throw new ABSWebServiceException("ABS007", null, "Billing Method is mandatory for NEW and CREATEORUPDATE transactions.");
				
				//set changesPerWeek: 
				//only if product type of merchandise = 2 and billingMethod = 1 or 5
				boolean changesPerWeek = plpcType.isSetChangesPerWeek() ? plpcType.isChangesPerWeek() : false;
				
				if(!changesPerWeek || product.getTypeOfMerchandise() != 2 || 
				   (billingMethod != 1 && billingMethod != 5)) 
					changesPerWeek = false;
				
				// A new record takes every field (the computed value or its default), while an
				// update writes only fields present in the request, so an omitted field keeps its
				// stored value. This test recurs for most fields below.
				if(plpcNeedsToBeCreated || plpcType.isSetChangesPerWeek())
					plpc.setChangesPerWeek(changesPerWeek);
				
				// The record's value before this request changes it. The delivery scheme step
				// compares against it to see whether DelayedEvenExchange has just become 7.
				int delayedEvenExchange = plpcType.getDelayedEvenExchange() != null ? plpcType.getDelayedEvenExchange().intValue() : 0;
				int plpcDEEDExistent = plpc.getDelayedEvenExchange();
				
				//determine delayedEvenExchange: only for linen and garments, other types get 0 in create mode
				if(product.getTypeOfMerchandise() == 1 || product.getTypeOfMerchandise() == 2) {
					if(delayedEvenExchange < 0 || delayedEvenExchange > 7)
						throw new ABSWebServiceException("ABS005", null, "DelayedEvenExchange " +  delayedEvenExchange + " is not allowed."); 
					
					if(plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek() && delayedEvenExchange == 0)
						throw new ABSWebServiceException("PLC027", null, "Combination of DelayedEvenExchange " + delayedEvenExchange + " , BillingMethod " + plpc.getBillingMethod() + " , ChangesPerWeek " + plpc.isChangesPerWeek() + " is not allowed."); 
					
					if(plpcType.getDelayedEvenExchange() == null) {
						if(plpcNeedsToBeCreated) {
							delayedEvenExchange = (product.getTypeOfMerchandise() == 2 ? customer.getReturnGarments() : customer.getReturnLinen());
							plpc.setDelayedEvenExchange(delayedEvenExchange);
						}
							
					}
					else
						plpc.setDelayedEvenExchange(delayedEvenExchange);
				}
				else if(plpcNeedsToBeCreated)
					plpc.setDelayedEvenExchange(0);
				
				//set rentPricePerFrequency
				//only allowed for flat rate; if system setting ALLOWFREQRELATEDPRICE = 0 then DEED must be 0
				boolean rentPricePerFrequency = plpcType.isSetRentPricePerFrequency() ? (plpcType.isRentPricePerFrequency()) : false;
				
				if(rentPricePerFrequency && billingMethod != 1)
					rentPricePerFrequency = false;
				
				if(sysAllowFreqRelatedPrice == 0 && rentPricePerFrequency && plpc.getDelayedEvenExchange() != 0)
					throw new ABSWebServiceException("ABS005", null, "Combination of RentPricePerFrequency " + rentPricePerFrequency + " and DelayedEvenExchange" + plpc.getDelayedEvenExchange() + " is not allowed.");
				
				if(plpcNeedsToBeCreated || plpcType.isSetRentPricePerFrequency())
					plpc.setRentPriceFrequency(rentPricePerFrequency);
				
				// Used only when sysBill3PriceType is non-zero and the record's method is 3. The
				// value must be 0 to 3, and an omitted value takes 1, 2 or 3 from the setting (0
				// otherwise) but is stored only on new records. In every other case priceUsage is
				// 0 and nothing is written.
				int priceUsage = plpcType.getPriceUsage() != null ? plpcType.getPriceUsage().intValue() : 0; 
				
				if(sysBill3PriceType != 0 && plpc.getBillingMethod() == 3) {
					if(priceUsage < 0 || priceUsage > 3)
						throw new ABSWebServiceException("ABS005", null, "PriceUsage " +  priceUsage + " is not allowed."); 
					
					if(plpcType.getPriceUsage() == null) {
						switch(sysBill3PriceType) {
							case 1:
								priceUsage = 1;
								break;
							case 2:
								priceUsage = 2;
								break;
							case 3:
								priceUsage = 3;
								break;
							default:
								priceUsage = 0;
								break;
						}
						if(plpcNeedsToBeCreated)
							plpc.setPriceUsage(priceUsage);
					}
					else
						plpc.setPriceUsage(priceUsage);
				}
				else
					priceUsage = 0;
				
				// The default becomes 3 only when the plant settings and the record's
				// ChangesPerWeek all enable charging washes for COG. Otherwise an omitted value
				// means 0.
				int intDefaultVal = 0;
				if(sysChargeWashCogChgWeek && sysChangesWeekRelatedToMax == 2 && plpc.isChangesPerWeek())
					intDefaultVal = 3;
				int chargeWashesOnlyForCOG = plpcType.getChargeWashOnlyForCOG() != null ? plpcType.getChargeWashOnlyForCOG().intValue() : intDefaultVal;
				
				// Methods 1 and 5 accept 0, and accept 3 only when the plant settings and the
				// record's ChangesPerWeek enable it. For example, a value of 3 without
				// ChangesPerWeek fails with ABS005. Method 2 forces 0. Method 3 accepts 0 or 1
				// from the request only when PriceUsage is 0 or 3, else 0. Method 4 accepts 0 to 4
				// for types 1 and 2, but 4 only if the customer allows automatic sales. Method 6
				// keeps the value as given.
				switch(plpc.getBillingMethod()) {
					case 5:
					case 1:
						if((sysChargeWashCogChgWeek && sysChangesWeekRelatedToMax == 2 && plpc.isChangesPerWeek()) || chargeWashesOnlyForCOG != 3) {  
							if(chargeWashesOnlyForCOG != 0 && chargeWashesOnlyForCOG != 3)
								throw new ABSWebServiceException("ABS005", null, "Combination of Billing Method " + plpc.getBillingMethod() + " and ChargeWashesOnlyForCOG " + chargeWashesOnlyForCOG + " is not allowed!");
						}
						else
							throw new ABSWebServiceException("ABS005", null, "ChargeWashesOnlyForCOG " + chargeWashesOnlyForCOG + " is not allowed when system setting CHARGEWASHCOGCHGWEEK <> 'Y' or CHANGESWEEKRELATEDTOMAX <> 2 or ChangesPerWeek <> 'Y'");
						break;
					case 2:
						chargeWashesOnlyForCOG = 0;
						break;
					case 3:
						chargeWashesOnlyForCOG = 0;
						if(plpc.getPriceUsage() == 0 || plpc.getPriceUsage() == 3) {
							if(plpcType.getChargeWashOnlyForCOG() != null && (plpcType.getChargeWashOnlyForCOG() != 0 && plpcType.getChargeWashOnlyForCOG() != 1))
								throw new ABSWebServiceException("ABS005", null, "Combination of Billing Method " + plpc.getBillingMethod() + " , PriceUsage " + plpc.getPriceUsage() + " and ChargeWashesOnlyForCOG " + chargeWashesOnlyForCOG + " is not allowed!");
							chargeWashesOnlyForCOG = plpcType.getChargeWashOnlyForCOG() != null ? plpcType.getChargeWashOnlyForCOG() : 0;
						}
						else
							chargeWashesOnlyForCOG = 0;
						break;
						
					case 4:
						if(product.getTypeOfMerchandise() == 1 || product.getTypeOfMerchandise() == 2) {
							if((chargeWashesOnlyForCOG >= 0) && (chargeWashesOnlyForCOG <= 4)) {
								if(!customer.isAllowAutomaticSales() && (chargeWashesOnlyForCOG == 4))
									throw new ABSWebServiceException("ABS005", null, "Combination of Billing Method " + plpc.getBillingMethod() + " , ChargeWashesOnlyForCOG " + chargeWashesOnlyForCOG + "  and Customer.AllowAutomaticSales = 'Y' is not allowed!");
							}
							else
								throw new ABSWebServiceException("ABS005", null, "ChargeWashesOnlyForCOG " + chargeWashesOnlyForCOG + " is not allowed.");
						}
						break;
				}
				
				// For method 2 or 3 a supplied value is replaced by the computed one, so sending
				// any value writes the result of the switch rather than the request's number.
				if(plpcNeedsToBeCreated || plpcType.getChargeWashOnlyForCOG() != null)
					plpc.setChargeWashesOnlyForCOG(chargeWashesOnlyForCOG);
				
				
				// Method 2 needs exactly one of MinimumQuantity and MinTurnAround to be non-zero.
				// A supplied MinTurnAround (0 to 100) stores both values. For example,
				// MinTurnAround 0 with MinimumQuantity 50 passes, while 10 with 50 fails with
				// PLC019. Without MinTurnAround, an update that explicitly sends MinimumQuantity 0
				// fails, and a new record takes the product's MinimumTurnAround.
				if(plpc.getBillingMethod() == 2) {
					// minimum quantity or turn around
					int minimumQuantity = 0;
					if(plpcType.getMinimumQuantity() != null)
						minimumQuantity = plpcType.getMinimumQuantity().intValue();
					int minTurnAround = (int)product.getMinimumTurnAround();
					if(plpcType.getMinTurnAround() != null) {
						if(plpcType.getMinTurnAround().intValue() < 0 || plpcType.getMinTurnAround().intValue() > 100)
							throw new ABSWebServiceException("ABS005", null, "MinTurnAround must be between 0 and 100. Now is " + plpcType.getMinTurnAround().intValue());
						
						minTurnAround = plpcType.getMinTurnAround().intValue();
						
						// if both mt and mq <> 0 --> error
						if(minimumQuantity != 0 && minTurnAround != 0)
							throw new ABSWebServiceException("PLC019", null, "Either MinTurnAround or MinimumQuantity must be specified. One must be 0 and the other <> 0.");
						
						plpc.setMinimumTurnAround(minTurnAround);
						plpc.setMinimumQuantity(minimumQuantity);
					}
					else {
						// mq explicitly set to 0 on update without mt --> error
						if(minimumQuantity == 0 && (plpcType.getMinimumQuantity() != null) && !plpcNeedsToBeCreated)
							throw new ABSWebServiceException("PLC019", null, "Either MinTurnAround or MinimumQuantity must be specified. One must be 0 and the other <> 0.");
						if(plpcNeedsToBeCreated) {
							plpc.setMinimumTurnAround(minTurnAround);
							plpc.setMinimumQuantity(minimumQuantity);
						}
					}
					
					//determine MinimumFrequency
					int minimumFrequency = plpcType.getMinimumFrequency() != null ? plpcType.getMinimumFrequency().intValue() : 1;
					if(minimumFrequency < 1 || minimumFrequency > 5)
						throw new ABSWebServiceException("ABS005", null, "MinimumFrequency " +  minimumFrequency + " is not allowed.");
					
					if(plpcType.getMinimumFrequency() != null && minimumFrequency == 5 && plpc.getDelayedEvenExchange() != 7)
						throw new ABSWebServiceException("ABS005", null, "Combination of MinimumFrequency " +  minimumFrequency + " , DelayedEvenExchange " + plpc.getDelayedEvenExchange() + " is not allowed.");
					
					if(plpcNeedsToBeCreated || plpcType.getMinimumFrequency() != null)
						plpc.setMinFrequency(minimumFrequency);
				}
				
				//autoReplacementDifference only for garments with billing method 2 and minFrequency 2
				boolean autoReplacementDifference = plpcType.isSetAutoReplacementDifference() && plpcType.isAutoReplacementDifference();
				
				if(plpcType.isSetAutoReplacementDifference() && hasModuleAutoReplaceDifference && 
				   plpc.getBillingMethod() == 2 && plpc.getMinFrequency() == 2 && product.getTypeOfMerchandise() == 2)
					plpc.setAutoReplacementDifference(autoReplacementDifference);
				else if(plpcNeedsToBeCreated)
					plpc.setAutoReplacementDifference(false);
				
				// Applies to method 3 unless PriceUsage is 3. The type defaults to 1 and must be 0
				// to 3, with 0 not allowed for size *, 2 only for type of merchandise 2, and 3
				// only when on-site inventory is recorded.
				if(plpc.getBillingMethod() == 3 && plpc.getPriceUsage() != 3) {
					int inventoryBillingType = plpcType.getInventoryBillingType() != null ? plpcType.getInventoryBillingType().intValue() : 1;
					if(inventoryBillingType < 0 || inventoryBillingType > 3)
						throw new ABSWebServiceException("ABS005", null, "InventoryBillingType " +  inventoryBillingType + " is not allowed.");
					
					if(size.getCode().equals("*") && inventoryBillingType == 0)
						throw new ABSWebServiceException("ABS005", null, "InventoryBillingType " +  inventoryBillingType + " is not allowed for size *");
					
					if(product.getTypeOfMerchandise() != 2 && inventoryBillingType == 2)
						throw new ABSWebServiceException("ABS005", null, "InventoryBillingType " +  inventoryBillingType + " is allowed only for garments.");
					
					if(!sysRecordOnsiteInventory && inventoryBillingType == 3)
						throw new ABSWebServiceException("ABS005", null, "InventoryBillingType " +  inventoryBillingType + " is not allowed when system setting RECORDONSITEINVENTORY is <> 'Y'.");
					
					if(plpcNeedsToBeCreated || plpcType.getInventoryBillingType() != null)
						plpc.setInventoryBillingType(inventoryBillingType);
				}
				
				// ChargeOverUse can come from the request only for method 3 with PriceUsage other
				// than 3, or for method 5 with ChangesPerWeek and the WASHCHANGESPERWEEK module.
				// An unset flag on a new record is false.
				if(plpc.getBillingMethod() == 3 && plpc.getPriceUsage() != 3 ||
				   plpc.getBillingMethod() == 5 && plpc.isChangesPerWeek() && hasModuleWashChangesPerWeek) {
					//ChargeOverUse: 	if bm = 3 and pu <> 3: allowed
					//					or
					//					if bm = 5 and module WashChangesPerWeek and changesperweek = Y 
					boolean chargeOverUse = plpcType.isSetChargeOveruse() && plpcType.isChargeOveruse(); 
					
					if(plpcNeedsToBeCreated || plpcType.isSetChargeOveruse())
						plpc.setChargeOverUse(chargeOverUse);
				}
				else if(plpcNeedsToBeCreated)
					plpc.setChargeOverUse(false);
				
				
				// Inside this branch an omitted value falls back to the plant setting. Outside it
				// a new record still gets the plant setting and the request value is ignored.
				if(plpc.getBillingMethod() == 3 && plpc.getPriceUsage() != 3) {
					int percAfterDepreciation = plpcType.getPercAfterDepreciation() != null ? plpcType.getPercAfterDepreciation().intValue() : sysPercAfterDepreciation ;
					if(percAfterDepreciation < 0 || percAfterDepreciation > 100)
						throw new ABSWebServiceException("ABS005", null, "PercAfterDepreciation " +  percAfterDepreciation + " is not allowed.");
					
					if(plpcNeedsToBeCreated || plpcType.getPercAfterDepreciation() != null)
						plpc.setPercentageAfterDepreciation(percAfterDepreciation);
				}
				else if(plpcNeedsToBeCreated)
					plpc.setPercentageAfterDepreciation(sysPercAfterDepreciation);
				
				// Methods 3 and 4 accept 1 to 3, default 1, and 2 or 3 only for products that are
				// packs. Other methods give new records 1.
				if(plpc.getBillingMethod() == 3 || plpc.getBillingMethod() == 4) {
					int chargeWashesPack = plpcType.getChargeWashesPack() != null ? plpcType.getChargeWashesPack().intValue() : 1;
					if(chargeWashesPack < 1 || chargeWashesPack > 3)
						throw new ABSWebServiceException("ABS005", null, "ChargeWashesPack " +  chargeWashesPack + " is not allowed.");
					
					if(!product.isPack() && (chargeWashesPack == 2 || chargeWashesPack == 3))
						throw new ABSWebServiceException("ABS005", null, "ChargeWashesPack " + chargeWashesPack + " is only available when product is a pack.");
					
					if(plpcNeedsToBeCreated || plpcType.getChargeWashesPack() != null)
						plpc.setChargeWashesPack(chargeWashesPack);
				} else if(plpcNeedsToBeCreated)
					plpc.setChargeWashesPack(1);
					
					
				// Only for customers that split invoices per activity, with the INVOICEPERACTIVITY
				// module, method 3, InventoryBillingType 0 and PriceUsage other than 3. New
				// records outside these conditions get false.
				if(hasModuleInvoicePerActivity && customer.isSplitInvoicesPerActivity() && 
				   plpc.getBillingMethod() == 3 && plpc.getInventoryBillingType() == 0 && 
				   plpc.getPriceUsage() != 3) {
					boolean invoiceFrequencyRelatedPrice = plpcType.isSetInvoiceFrequencyRelatedRentPrice() && plpcType.isInvoiceFrequencyRelatedRentPrice();
					
					if(plpcNeedsToBeCreated || plpcType.isSetInvoiceFrequencyRelatedRentPrice())
						plpc.setInvoiceFreqRelatedRentPrice(invoiceFrequencyRelatedPrice);
					
				} else if(plpcNeedsToBeCreated)
					plpc.setInvoiceFreqRelatedRentPrice(false);
				
				
				// Only method 5 takes the request value. New records with any other method get
				// false.
				boolean returnStockAllowed = plpcType.isSetReturnStockAllowed() && plpcType.isReturnStockAllowed();
				
				if(plpc.getBillingMethod() == 5) {					
					if(plpcNeedsToBeCreated || plpcType.isSetReturnStockAllowed())
						plpc.setReturnStockAllowed(returnStockAllowed);
					
				} else if(plpcNeedsToBeCreated)				
					plpc.setReturnStockAllowed(false);
					
				
				//	Clean Count:
				//	default: true
				//	Size=* -> false
				boolean cleanCount = plpcType.isSetCleanCount() && plpcType.isCleanCount();
				
				// For example, size * with CleanCount true stores false, and a new record of
				// another size without CleanCount stores true.
				if(size.getCode().equals("*"))
					cleanCount = false;
				else if(!plpcType.isSetCleanCount())
					cleanCount = true;					
				
				if(plpcNeedsToBeCreated || plpcType.isSetCleanCount())
					plpc.setCleanCount(cleanCount);
				
				
				// Code Uniquely
				// only for Linen or Garment, else false
				// default: Linen: false, Garment: codeGarmentsUniquely (customer)
				// If Billing method = Lease (5) then CodeUniquely is always true
				boolean codeUniquely = plpcType.isSetCodeUniquely() && plpcType.isCodeUniquely();
				
				// Method 5 overrides the request and the defaults, but only for types 1 and 2.
				// Other types get false whatever the billing method.
				if(product.getTypeOfMerchandise() != 1 && product.getTypeOfMerchandise() != 2)
					codeUniquely = false;
				else {
					if(product.getTypeOfMerchandise() == 1 && !plpcType.isSetCodeUniquely())
						codeUniquely = false;
					if(product.getTypeOfMerchandise() == 2 && !plpcType.isSetCodeUniquely())
						codeUniquely = customer.isCodeGarmentsUniquely();
					
					if(plpc.getBillingMethod() == 5)
						codeUniquely = true;
				}
				
				if(plpcNeedsToBeCreated || plpcType.isSetCodeUniquely())
					plpc.setCodeUniquely(codeUniquely);
				
				
				// Automatic Sales flag
				//	Customer.AllowAutomaticSales false -> false
				//	Customer.AllowAutomaticSales true:
				//		Billing Method = 4 and Charge washes only for COG = 4 -> true
				//		else                                                 -> value provided, default false
				boolean automaticSales = plpcType.isSetAutomaticSales() && plpcType.isAutomaticSales();
				
				// The override for method 4 reads the ChargeWashesOnlyForCOG already written to
				// the record above, so a stored value of 4 forces true even when this request did
				// not send it.
				if(customer.isAllowAutomaticSales()) {
					if(!plpcType.isSetAutomaticSales())
						automaticSales = false;				
					if(plpc.getBillingMethod() == 4 && plpc.getChargeWashesOnlyForCOG() == 4) 
						automaticSales = true;	
				} else
					automaticSales =  false;
				
				if(plpcNeedsToBeCreated || plpcType.isSetAutomaticSales())
					plpc.setAutomaticSales(automaticSales);
					
				// CustomerRelated flag
				//	Customer.CustomerRelated = 0 -> false
				//	Customer.CustomerRelated > 0:
				//		Billing Method = 5 -> true
				//		else               -> value provided, default false
				boolean customerRelated = plpcType.isSetCustomerRelated() && plpcType.isCustomerRelated();
				
				// Method 5 forces true whenever the customer's CustomerRelated is above 0.
				if(customer.getCustomerRelated() > 0) {
					if(!plpcType.isSetCustomerRelated())
						customerRelated = false;				
					if(plpc.getBillingMethod() == 5) 
						customerRelated = true;	
				} else
					customerRelated = false;
				
				if(plpcNeedsToBeCreated || plpcType.isSetCustomerRelated())
					plpc.setCustomerRelated(customerRelated);
				
				
				// autoReplAfterLifeTime flag
				if(plpcNeedsToBeCreated || plpcType.isSetAutoReplAfterLifeTime()) {
					// Unlike most flags there is no dependency on other fields. The request value
					// or false is written.
					plpc.setAutoReplAfterLifeTime(plpcType.isSetAutoReplAfterLifeTime() ? plpcType.isAutoReplAfterLifeTime() : false);
				}
				
				//customer code
				if(plpcNeedsToBeCreated || plpcType.isSetCustomCode())
					plpc.setCustomCode(plpcType.getCustomCode());
				
				//customer description
				if(plpcNeedsToBeCreated || plpcType.isSetCustomDescription())
					plpc.setCustomDescription(plpcType.getCustomDescription());
				
				//location
				if(plpcNeedsToBeCreated || plpcType.isSetLocation())
					plpc.setLocation(plpcType.getLocation());
				
				//custombundlequantity
				int customBundleQuantity = plpcType.getCustomBundleQuantity() != null ? plpcType.getCustomBundleQuantity() : 0;
				// CustomBundleQuantity, MaxWashes and NumberWashesSpecialTreatment each accept 0
				// to 9999 and default to 0. A new record gets the default, and an update writes
				// only what was sent.
				if(customBundleQuantity < 0 || customBundleQuantity > 9999)
					throw new ABSWebServiceException("ABS005", null, "CustomBundleQuantity " + customBundleQuantity + " not allowed.");
				
				if(plpcNeedsToBeCreated || plpcType.getCustomBundleQuantity() != null)
					plpc.setCustomBundleSize(customBundleQuantity);
				
				//MaxWashes
				int maxWashes = plpcType.getMaxWashes() != null ? plpcType.getMaxWashes() : 0;
				if(maxWashes < 0 || maxWashes > 9999)
					throw new ABSWebServiceException("ABS005", null, "MaxWashes " + maxWashes + " not allowed.");
				
				if(plpcNeedsToBeCreated || plpcType.getMaxWashes() != null)
					plpc.setMaxWashes(maxWashes);
				
				//NumberWashesSpecialTreatment
				int numberWashesSpecialTreatment = plpcType.getNumberWashesSpecialTreatment() != null ? plpcType.getNumberWashesSpecialTreatment() : 0;
				if(numberWashesSpecialTreatment < 0 || numberWashesSpecialTreatment > 9999)
					throw new ABSWebServiceException("ABS005", null, "NumberWashesSpecialTreatment " + numberWashesSpecialTreatment + " not allowed.");
				
				if(plpcNeedsToBeCreated || plpcType.getNumberWashesSpecialTreatment() != null)
					plpc.setNumberWashesSpecialTreatment(numberWashesSpecialTreatment);
				
				//soilWeight
				if(plpcNeedsToBeCreated || plpcType.isSetSoilWeight())
					plpc.setSoilWeight(plpcType.isSetSoilWeight() ? plpcType.getSoilWeight().floatValue(): 0F);
				
				//Season Type Code
				SeasonType seasonType = null;
				// Only types 1 and 2 may carry a season type, looked up by code with PLC028 when
				// not found. For other types a sent SeasonTypeCode clears the stored season type.
				String seasonTypeCode = plpcType.getSeasonTypeCode(); 
				if(product.getTypeOfMerchandise() != 2 && product.getTypeOfMerchandise() != 1) {
					seasonType = null;
				}
				else {
					if(plpcType.isSetSeasonTypeCode() && seasonTypeCode != null && !"".equalsIgnoreCase(seasonTypeCode)) {
						long seasonTypeID = -1;
						try {
							seasonTypeID = HelperService.getIDByCode("SEASONTYPE", "CODE", "SEASONTYPE_ID", seasonTypeCode);
						}catch(ExhaustedResultSetException erse) {
							seasonTypeID = -1;
						}
						
						if(seasonTypeID <= 0)
							throw new ABSWebServiceException("PLC028", null, "SeasonType not found! Code " + seasonTypeCode);
						
						seasonType = new SeasonType(seasonTypeID);
					}
				}
				
				if(plpcNeedsToBeCreated || plpcType.isSetSeasonTypeCode())
					plpc.setSeasonType(seasonType);
				
				//ChargeRentInActiveSeason
				boolean chargeRentInActiveSeason = plpcType.isSetChargeRentInActiveSeason() && plpcType.isChargeRentInActiveSeason();
				
				// True only when the request sets it true and the record gets a season type in
				// this same request. An update that sends only this flag therefore stores false.
				if(seasonType == null || !plpcType.isSetChargeRentInActiveSeason()) 
					chargeRentInActiveSeason = false;
				
				if(plpcNeedsToBeCreated || plpcType.isSetChargeRentInActiveSeason())
					plpc.setChargeRentInactiveSeason(chargeRentInActiveSeason);
				
				//StraightEvenExchange
				boolean straightEvenExchange = plpcType.isSetStraightEvenExchange() ? plpcType.isStraightEvenExchange() : plpc.isStraightEvenExchange();
				
				if(plpc.getDelayedEvenExchange() == 0 && plpc.getProduct().getExchangeMethod() == 2) {
					//if not set, and creation mode, flag is always set to true
					if(plpcNeedsToBeCreated && !plpcType.isSetStraightEvenExchange())
						straightEvenExchange = true;
				}
				else if(plpc.getDelayedEvenExchange() != 0)
					//if DEED <> 0, straightEvenExchange is always false
					straightEvenExchange = false;
				
				if(plpcNeedsToBeCreated || plpcType.isSetStraightEvenExchange())
					plpc.setStraightEvenExchange(straightEvenExchange);
				
				//SoilCountMethod
				int soilCountMethod = plpcType.getSoilCountMethod() != null ? plpcType.getSoilCountMethod().intValue() : product.getSoilCountMethod();
				
				if(customer.isSoilCount() && product.getSoilCountMethod() != 0 && 
				   (product.getTypeOfMerchandise() == 1 || product.getTypeOfMerchandise() == 2)) {
					if(soilCountMethod < 0 || soilCountMethod > 3)
						throw new ABSWebServiceException("ABS005", null, "SoilCountMethod " + soilCountMethod + " not allowed!");
					
					if(soilCountMethod == 3 && plpc.isStraightEvenExchange())
						throw new ABSWebServiceException("ABS005", null, "SoilCountMethod " + soilCountMethod + " is not allowed for StraightEvenExchange " + plpc.isStraightEvenExchange() + ".");
					
					if(soilCountMethod == 2 && !plpc.isStraightEvenExchange())
						throw new ABSWebServiceException("ABS005", null, "SoilCountMethod " + soilCountMethod + " is not allowed for StraightEvenExchange " + plpc.isStraightEvenExchange() + "."); 
					
					if(plpcNeedsToBeCreated || plpcType.getSoilCountMethod() != null)
						plpc.setSoilCountMethod(soilCountMethod);
				} 
				else if(plpcNeedsToBeCreated)
					plpc.setSoilCountMethod(0);
				
				//InvWashOnSoilCount
				//is True ONLY when soil count is determined for each linen on current PLPC -> invwash determined by this count
				//Implies there is only one PLPC record for this (customer, product, size, fin meth) combination 
				boolean invWashOnSoilCount = plpcType.isSetInvWashOnSoilCount() && plpcType.isInvWashOnSoilCount();
				
				// Only method 3 records of type 1 or 2 with a soil count method and a
				// soil-counting customer qualify, with the plant setting as default. When true, no
				// other finishing method of the same customer, product and size may use it over an
				// overlapping period, otherwise PLC020.
				if(plpc.getBillingMethod() == 3 && 
				  (product.getTypeOfMerchandise() == 1 || product.getTypeOfMerchandise() == 2) && 
				  plpc.getSoilCountMethod() != 0 && customer.isSoilCount()) {
					
					if(!plpcType.isSetInvWashOnSoilCount())
						invWashOnSoilCount = sysInvWashOnSoilCount;
					
					if(invWashOnSoilCount) {
						boolean b = pdProductListPerCustomer.existsAnotherFinMethodForInvWashBasedOnSoil(
								plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), plpc.getDateActive(), plpc.getDateInactive(), plpc.getID());
						
						if(b)
							throw new ABSWebServiceException("PLC020");
					}
					
				} else 
					invWashOnSoilCount = false;
				
				if(plpcNeedsToBeCreated || plpcType.isSetInvWashOnSoilCount())
					plpc.setInvWashBasedOnSoil(invWashOnSoilCount);
				
				//resValue Scheme                                                      
				ResidualValueScheme residualValueScheme = null;
				//if defaultResidualValueScheme for marketSegment - productGroup: use the one defined
				//else: use the one provided
				//if billing method = 6 then mandatory field
				String resiualValueSchemeCode = plpcType.getResidualValueSchemeCode();
				
				// Method 5 gets no scheme. For other methods, a default scheme for the customer's
				// market segment and product group that is not flagged isUseAsDefault wins over
				// the request. Otherwise a supplied code is looked up (PLC029), and for method 6 a
				// missing code is ABS007.
				if(plpc.getBillingMethod() != 5) {
					DefResidualValueScheme def = pdDefResidualValueScheme.getDefaultResidualValueScheme(customer.getMarketSegment().getID(), product.getProductGroup().getID());
					if(def != null && !def.isUseAsDefault() && def.getResidualValueScheme() != null)
						residualValueScheme = def.getResidualValueScheme();
					else if(plpcType.isSetResidualValueSchemeCode() && resiualValueSchemeCode != null && !"".equals(resiualValueSchemeCode)) {
						long resiualValueSchemeID = -1;
						try {
							resiualValueSchemeID = HelperService.getIDByCode("RESIDUALVALUESCHEME", "CODE", "RESIDUALVALUESCHEME_ID", resiualValueSchemeCode);
						}catch(ExhaustedResultSetException erse) {
							resiualValueSchemeID = -1;
						}
						
						if(resiualValueSchemeID <= 0)
							throw new ABSWebServiceException("PLC029", null, "ResiualValueSchemeCode " + resiualValueSchemeCode);
						
						residualValueScheme = new ResidualValueScheme(resiualValueSchemeID);
					}else if (hasBillingMethod6&&billingMethod== 6&&!plpcType.isSetResidualValueSchemeCode())
						throw new ABSWebServiceException("ABS007", null,"Resiual Value Scheme is mandatory for BillingMethod 6.");
				}
				if(plpcNeedsToBeCreated || plpcType.isSetResidualValueSchemeCode())
					plpc.setResidualValueScheme(residualValueScheme);
				
				//if DEED = 7 and deliverySchemeID <> null
				//then 
				//		search delivery scheme for deliverySchemeID and customerID
				//		if not found or not under customer -> error
				//		update deeDeliverySchemeID
				DeliveryScheme deeDeliveryScheme = null;
				//if method = create: fill object
				//if method = update: fill object if DEED is now 7 but was not before
				String deeDeliverySchemeCode = plpcType.getDEEDeliverySchemeCode();
				// A scheme is resolved only when DelayedEvenExchange is 7 and the record is new or
				// has just changed to 7. For example, an update from 3 to 7 without
				// DEEDeliverySchemeCode fails with PLC030, and the scheme must also be defined for
				// the customer, otherwise PLC031.
				if(plpc.getDelayedEvenExchange() != 7 ||
				   !(plpcNeedsToBeCreated || (plpcDEEDExistent != plpc.getDelayedEvenExchange()))) 
					deeDeliveryScheme = null;
				else {
					long deliverySchemeID = -1;
					try {
						if(deeDeliverySchemeCode != null && !"".equals(deeDeliverySchemeCode.trim()))
							deliverySchemeID = HelperService.getIDByCode("DELIVERYSCHEME", "CODE", "DELIVERYSCHEME_ID", deeDeliverySchemeCode);	
					}catch(ExhaustedResultSetException erse) {
						deliverySchemeID = -1;
					}
					
					if(deliverySchemeID <= 0)
						throw new ABSWebServiceException("PLC030", null, "DEEDeliverySchemeCode " + deeDeliverySchemeCode);
					
					boolean b = pdCustomerDeliveryScheme.isCustomerDeliverySchemeDefined(customer.getID(), deliverySchemeID);
					if(!b)
						throw new ABSWebServiceException("PLC031");
					
					deeDeliveryScheme = new DeliveryScheme(deliverySchemeID);
				}
				
				if(plpcNeedsToBeCreated || plpcType.isSetDEEDeliverySchemeCode())
					plpc.setDeeDeliveryScheme(deeDeliveryScheme);
				
				//DeliveryDays
				//Retrieve deliveryDays of the customer
				ArrayList custDeliveryDays = (product.getTypeOfMerchandise() == 2 ? customer.getGarmentDeliveryDays() : customer.getLinenDeliveryDays());
				if(custDeliveryDays == null)
					custDeliveryDays = new ArrayList();
				
				//extract list of deliveryDays contained in parameter call
				ArrayList deliveryDays = null;
				List days = plpcType.getProductDeliveryDayType();
				
				// With the US delivery days setting and a non-zero DelayedEvenExchange, each sent
				// day must be one of the customer's days and carry type B or D. In all other cases
				// the record receives the customer's list itself.
				if(sysDeliveryDaysUs && plpc.getDelayedEvenExchange() != 0) {
					//if DEED <> 0 only those deliveryDays contained by the customer can be defined for this product
					//when DEED = 0: delivery days are always the deliverydays of the customer
					deliveryDays = new ArrayList();
					
					if(days != null) {
						Iterator deliveryDaysIt = days.iterator();
						while(deliveryDaysIt.hasNext()) {
							ProductDeliveryDayType pddt = (ProductDeliveryDayType)deliveryDaysIt.next();
							if(pddt.getDayNumber() == null) 
								throw new ABSWebServiceException("ABS005", null, "ProductDeliveryDayType.DayNumber " + String.valueOf(pddt.getDayNumber()) + " not allowed.");
							if(pddt.getDeliveryType() == null)
								throw new ABSWebServiceException("ABS005", null, "ProductDeliveryDayType.DeliveryType " + pddt.getDeliveryType() + " not allowed.");
							if(!"B".equals(pddt.getDeliveryType()) && !"D".equals(pddt.getDeliveryType()))
								throw new ABSWebServiceException("ABS005", null, "ProductDeliveryDayType.DeliveryType " + pddt.getDeliveryType() + " should be B, D or P.");
							
							//check whether new pddt is contained within the list of delivery days of the customer
							boolean custDelDayFound = false;
							DeliveryDay dd = null;
							Iterator itCustDelDays = custDeliveryDays.iterator();
							// The customer's days are matched on day number only, and the delivery
							// type is not compared.
							while(itCustDelDays.hasNext() && !custDelDayFound) {
								dd = (DeliveryDay)itCustDelDays.next();
								custDelDayFound = (dd.getDayNumber() == pddt.getDayNumber());
							}
							
							if(!custDelDayFound)
								throw new ABSWebServiceException("PLC032", null, "ProductDeliveryDayType.DayNumber " + String.valueOf(pddt.getDayNumber()) + " ProductDeliveryDayType.DeliveryType " + pddt.getDeliveryType()); 
							
							boolean isTypeValid = true;
							
							//Check if the delivery day is already contained by the plpc
							boolean delDayFound = false;
							// For an existing record a day that is already present must keep its
							// type, unless the stored type is P. A day found this way is flagged
							// for update, and a new day for insert.
							if(!plpcNeedsToBeCreated) {
								if(plpc.getDeliveryDays() != null) {
									Iterator itPlpcDelDays = plpc.getDeliveryDays().iterator();
									while(itPlpcDelDays.hasNext() && !delDayFound) {
										dd = (DeliveryDay)itPlpcDelDays.next();
										if(dd.getDayNumber() == pddt.getDayNumber().intValue()) {
											//type must stay the same, unless the existing type is P
											isTypeValid = ("" + dd.getDeliveryType()).equals(pddt.getDeliveryType()) || dd.getDeliveryType() == 'P' && !"P".equals(pddt.getDeliveryType());
											delDayFound = true;
										}
									}
								}
							}
							
							//if plpc delivery day is found and deliveryType just sent doesn't correspond to current del day's del type -> error
							if(delDayFound && !isTypeValid)
								throw new ABSWebServiceException("PLC032", null, "ProductDeliveryDayType.DayNumber " + String.valueOf(pddt.getDayNumber()) + " ProductDeliveryDayType.DeliveryType " + pddt.getDeliveryType() + " cannot overrule " + dd.getDeliveryType());
							
							DeliveryDay delDay = new DeliveryDay(new Day(pddt.getDayNumber()));
							delDay.setDeliveryType(pddt.getDeliveryType().charAt(0));
							delDay.setDayNumber(pddt.getDayNumber().byteValue());
							delDay.setDbFlag(delDayFound ? 'U' : 'I');
							
							deliveryDays.add(delDay);
						}
						// With the BM6 module, an empty ProductDeliveryDayType list falls back to
						// the customer's days instead of clearing the record's days.
						if(deliveryDays.isEmpty() && hasBillingMethod6) deliveryDays=custDeliveryDays;
					}
				} else {
					deliveryDays = custDeliveryDays;
				}
				
				if(plpcNeedsToBeCreated || plpcType.isSetProductDeliveryDayType()) 
					plpc.setDeliveryDays(deliveryDays);
				
				//SpecificPutUpType
				int specificPutUpType = plpcType.getSpecificPutUpType() != null ? plpcType.getSpecificPutUpType() : 0;
				
				// Accepts 0 to 5 with default 0. 4 needs the MATSTORAGE module and a product
				// without StoreActiveStockLocation, and 5 needs the PACKERS module.
				if(specificPutUpType < 0 || specificPutUpType > 5)
					throw new ABSWebServiceException("ABS005", null, "SpecificPutUpType " + specificPutUpType + " not allowed.");
				
				if(specificPutUpType == 4 && (!hasMatStorage || product.isStoreActiveStockLocation()))
					throw new ABSWebServiceException("ABS005", null, "SpecificPutUpType " + specificPutUpType + " is allowed only for module MATSTORAGE and for products with StoreActiveStockLocation <> 'Y'.");
				
				if(specificPutUpType == 5 && !hasPackers)
					throw new ABSWebServiceException("ABS005", null, "SpecificPutUpType " + specificPutUpType + " is allowed only for module PACKERS.");
				
				if(plpcNeedsToBeCreated || plpcType.getSpecificPutUpType() != null)
					plpc.setSpecificPutUpType(specificPutUpType);
				
				//SpecificWashingProcess
				String washingProcessCode = plpcType.getWashingProcessCode();
				WashingProcess washingProcess = null;
				
				// A blank or missing code leaves the washing process null. When the field is
				// present, that null clears the stored process on update.
				if(washingProcessCode != null && !"".equals(washingProcessCode.trim())) {
					long washingProcessID = -1;
					try {
						washingProcessID = HelperService.getIDByCode("WASHINGPROCESS", "CODE", "WASHINGPROCESS_ID", washingProcessCode);
					}catch(ExhaustedResultSetException erse) {
						washingProcessID = -1;
					}
					
					if(washingProcessID <= 0)
						throw new ABSWebServiceException("PRD048", null, "WashingProcessCode " + washingProcessCode);
					
					washingProcess = new WashingProcess(washingProcessID);
				}
				
				if(plpcNeedsToBeCreated || plpcType.isSetWashingProcessCode())
					plpc.setWashProcess(washingProcess);
				
				//finishing code
				String finishingCodeStr = plpcType.getFinishingCode();  
				FinishingCode finishingCode = null;
				
				// Finishing codes apply only to type of merchandise 2. The code must exist
				// (PRD058) and be active (PRD059), which requires loading it first.
				if(product.getTypeOfMerchandise() == 2 && 
				   finishingCodeStr != null && !"".equalsIgnoreCase(finishingCodeStr.trim())) {
					long finishingCodeID = -1;
					try {
						finishingCodeID = HelperService.getIDByCode("FINISHINGCODE", "FINISHINGCODE", "FINISHINGCODE_ID", finishingCodeStr);
					}catch(ExhaustedResultSetException erse) {
						finishingCodeID = -1;
					}
					
					if(finishingCodeID <= 0)
						throw new ABSWebServiceException("PRD058", null, "FinishingCode " + finishingCodeStr);
					
					finishingCode = new FinishingCode(finishingCodeID);
					pdFinishingCode.loadInfo(finishingCode);
					
					//Check for active flag
					if(!finishingCode.isActive())
						throw new ABSWebServiceException("PRD059", null, "FinishingCode " + finishingCodeStr);
				}
				
				if(plpcNeedsToBeCreated || plpcType.isSetFinishingCode())
					plpc.setFinishingCode(finishingCode);
				
				
				//freeOfChargeQuantity
				//newSplitInvoices is not disabled = not equals 2
				//system setting freeOfChargeInCplPerDate <> Y
				if(customer.getSplitInvoices() != 2 && !sysFreeOfChargeInCplPerDate) {
					int qtyFreeOfCharge = plpcType.getQtyFreeOfCharge() != null ? plpcType.getQtyFreeOfCharge() : 0;
					if(qtyFreeOfCharge < 0 || qtyFreeOfCharge > 99999)
						throw new ABSWebServiceException("ABS005", null, "QtyFreeOfCharge " + qtyFreeOfCharge + " not allowed.");
					
					if(plpcNeedsToBeCreated || plpcType.getQtyFreeOfCharge() != null)
						plpc.setQtyFreeOfCharge(qtyFreeOfCharge);
				} else if(plpcNeedsToBeCreated)
					plpc.setQtyFreeOfCharge(0);
				
				//Free quantity frequency is disabled when new split invoice = 2 or there is no free quantity  
				if(customer.getSplitInvoices() != 2 && 
				   !sysFreeOfChargeInCplPerDate && plpc.getQtyFreeOfCharge() > 0) {
					int freeQtyFrequency = plpcType.getFreeQtyFrequency() != null ? plpcType.getFreeQtyFrequency() : 0;
					if(freeQtyFrequency < 0 || freeQtyFrequency > 1)
						throw new ABSWebServiceException("ABS005", null, "FreeQtyFrequency " + freeQtyFrequency + " not allowed.");
					
					if(plpcNeedsToBeCreated || plpcType.getFreeQtyFrequency() != null)
						plpc.setFreeQtyFrequency(freeQtyFrequency);	
				} else if(plpcNeedsToBeCreated)
					plpc.setFreeQtyFrequency(0);
				
				//EmblemTemplateCode
				String emblemTemplateCode = plpcType.getEmblemTemplateCode();
				EmblemTemplate emblemTemplate = null;
				
				// Only for type of merchandise 2. The template is found by customer and code, so
				// the same code defined for another customer is rejected with PLC034.
				if(product.getTypeOfMerchandise() == 2 && 
				   (emblemTemplateCode != null && !"".equals(emblemTemplateCode.trim()))) {
					emblemTemplate = new EmblemTemplate();
					emblemTemplate.setCustomer(customer);
					emblemTemplate.setCode(emblemTemplateCode);
					
					long emblemTemplateID = pdEmblemTemplate.getUnique(emblemTemplate);
					if(emblemTemplateID <= 0)
						throw new ABSWebServiceException("PLC034", null, "EmblemTemplateCode " + emblemTemplateCode + " is not defined for customer " + customer.getNumber() + ".");
					
					emblemTemplate.setID(emblemTemplateID);
				}
				
				if(plpcNeedsToBeCreated || plpcType.isSetEmblemTemplateCode())
					plpc.setEmblemTemplate(emblemTemplate);
	
				//Sales person
				long salesEmployeeNumber = -1;
				// The number is read whenever it is set, but the employee is looked up only with
				// sysKeepSalesPerson. It must be active for the plant of the customer's default
				// business unit, otherwise PLC035.
				if(plpcType.isSetSalesEmployeeNumber())
					salesEmployeeNumber = plpcType.getSalesEmployeeNumber();	
				
				Employee salesEmployee = null;
				//Employee is only looked up when ssKeepSalesPerson = Y
				if(sysKeepSalesPerson && plpcType.isSetSalesEmployeeNumber()) {
					//determine employee, must be active
					salesEmployee = pdEmployee.getEmployeeForNumberAndPlantOfBU(salesEmployeeNumber, customer.getDefaultBU().getID(), true); 
					
					if(salesEmployee == null)
						throw new ABSWebServiceException("PLC035", null, "SalesEmployeeNumber " + salesEmployeeNumber + " does not exists for plant of BU ID " + customer.getDefaultBU().getID() + " or is not active.");
				} 
				if(plpcNeedsToBeCreated || plpcType.isSetSalesEmployeeNumber())
					plpc.setSalesPerson(salesEmployee);
				
				//set BudgetRelevant
				//only allowed for module BudgetControl
				boolean budgetRelevant = plpcType.isSetBudgetRelevant() && plpcType.isBudgetRelevant();
				
				// Without the BUDGETCONTROL module the stored flag can only be written as false.
				if(hasBudgetControl) {
					if(!plpcType.isSetBudgetRelevant())
						//always set explicit true/false when inserting new record in Plpc
						budgetRelevant = false;
				} else
					budgetRelevant = false;
				
				if(plpcNeedsToBeCreated || plpcType.isSetBudgetRelevant())
					plpc.setBudgetRelevant(budgetRelevant);
				
				//WearerGarmentBudgetValue
				//only allowed for module WearerGarmentBudget and only when the customer uses wearer garments budget 
				if(hasWearerGarmentsBudget && customer.isWearerGarmentsBudget()) {
					int wearerGarmentBudgetValue = plpcType.getWearerGarmentsBudgetValue() != null ? plpcType.getWearerGarmentsBudgetValue() : 0;
					if(wearerGarmentBudgetValue < 0 || wearerGarmentBudgetValue > 9999)
						throw new ABSWebServiceException("ABS005", null, "WearerGarmentBudgetValue " + wearerGarmentBudgetValue + " not allowed");
					
					if(plpcNeedsToBeCreated || plpcType.getWearerGarmentsBudgetValue() != null)
						plpc.setWearerGarmentsBudgetValue(wearerGarmentBudgetValue);
				}
				//EAN Number
				if(plpcNeedsToBeCreated || plpcType.isSetEANNumber())
					plpc.setEANNumber(plpcType.getEANNumber() != null ? plpcType.getEANNumber() : -999);
				
				//determine SRCMethod (linen only):
				//for BillingMethod 6 it is 0 in create mode, otherwise derived from the BM6 factors on PLPC level
				//else the value provided, default from system setting REPLACEMENTMETHOD (0 when product has no auto replacement)
				int defaultSrcMethod = 0;
				// Only type 1 takes an SRC method, and every other type gets 0 on creation. For
				// linen the default is the plant setting unless the product's autoReplacement is
				// 0.
				if(product.getTypeOfMerchandise() == 1) {
					if(product.getAutoReplacement() == (double)0)
						defaultSrcMethod = 0;
					else 
						defaultSrcMethod = sysReplacementMethod;
					
					// srcMethod
					int srcMethod = plpcType.getSRCMethod() != null ? plpcType.getSRCMethod() : defaultSrcMethod;
					// For an existing method 6 record, the SRC method is derived from the BM6
					// factors, so a sent SRCMethod is not used. A new method 6 record starts at 0.
					if(hasBillingMethod6&&plpc.getBillingMethod()==6) {
						if(plpcNeedsToBeCreated)
							plpc.setSrcMethod(0);
						else
							determineInventoryMaintPercUsingBM6Factors(plpc,plpcType);
						
					} else {
						
						// Values 0 to 3 are accepted. AutoReplacementDifference forces 0, which is
						// why the soil-count combination check runs only after that override.
						if(srcMethod < 0 || srcMethod > 3)
							throw new ABSWebServiceException("ABS005", null, "SRCMethod " + srcMethod + " not allowed");
						
						if(plpc.isAutoReplacementDifference())
							srcMethod = 0;
						
						if(srcMethod == 1 && plpc.getSoilCountMethod() != 0)
							throw new ABSWebServiceException("ABS005", null, "Combination of SRCMethod " + srcMethod + " and SoilCountMethod " + plpc.getSoilCountMethod() + " not allowed");
						if(plpcNeedsToBeCreated || plpcType.getSRCMethod() != null)
							plpc.setSrcMethod(srcMethod);
					}
				} else {
					if(plpcNeedsToBeCreated)
						plpc.setSrcMethod(0);
				}

				//override set value to 0 when srcmethod = NONE
				if(plpc.getSrcMethod() == 0)
					plpc.setSrcPercentageBilledQty(0f);
				
				//srcPercentageSoilCount
				//Must be <> null when srcmethod = 1 (billed quantity percentage determined by soil)
				if(plpc.getSrcMethod() == 1) {
					// Each dependent SRC value is reset to 0 whenever the record's method does not
					// use it, on every update, so switching away from a method clears its old
					// percentage or quantity.
					float srcPercSoilCount = plpcType.getSRCPercSoilCount() != null ? plpcType.getSRCPercSoilCount().floatValue() : 0;
					if(srcPercSoilCount < 0.0 || srcPercSoilCount > 100.0)
						throw new ABSWebServiceException("ABS005", null, "SRCPercSoilCount " + srcPercSoilCount + " not allowed");
					
					if(plpcNeedsToBeCreated || plpcType.getSRCPercSoilCount() != null)
						plpc.setSrcPercentageSoilCount(srcPercSoilCount);
				} else
					plpc.setSrcPercentageSoilCount(0f);
				
				//srcPercentageInventory
				//Must be <> null when srcmethod = 2 (billed quantity percentage determined by inventory)
				if(plpc.getSrcMethod() == 2) {
					// Defaults to the product's autoReplacement converted to float, and the range
					// is 0 to 100.
					float srcPercInventory = plpcType.getSRCPercInventory() != null ? plpcType.getSRCPercInventory().floatValue() : Double.valueOf(product.getAutoReplacement()).floatValue();
					if(srcPercInventory < 0.0 || srcPercInventory > 100.0)
						throw new ABSWebServiceException("ABS005", null, "SRCPercInventory " + srcPercInventory + " not allowed");
						
					if(plpcNeedsToBeCreated || plpcType.getSRCPercInventory() != null)
						plpc.setSrcPercentageInventory(srcPercInventory);
				}
				else
					plpc.setSrcPercentageInventory(0f);
				
				//srcQuantity
				//Must be <> null when srcmethod = 3 (billed quantity determined by quantity)
				if(plpc.getSrcMethod() == 3) {
					// The upper bound is the record's current circulating inventory. For example,
					// with 40 in circulation, SRCQuantity 41 fails with ABS005.
					int srcQuantity = plpcType.getSRCQuantity() != null ? plpcType.getSRCQuantity().intValue() : 0;
					if(srcQuantity < 0 || srcQuantity > plpc.getInventoryInCirc())
						throw new ABSWebServiceException("ABS005", null, "SRCQuantity " + srcQuantity + " should be between 0 and " + plpc.getInventoryInCirc());

					if(plpcNeedsToBeCreated || plpcType.getSRCQuantity() != null)
						plpc.setSrcQuantity(srcQuantity);
				}
				else 
					plpc.setSrcQuantity(0);
					
				//deliverReplacementQty
				boolean deliverReplacementQty = plpcType.isSetDeliverReplacementQty() ? plpcType.isDeliverReplacementQty() : true;
				
				// A record with SRC method 0 stores false even when the request sends true.
				if(plpc.getSrcMethod() == 0)
					deliverReplacementQty = false;
				
				if(plpcNeedsToBeCreated || plpcType.isSetDeliverReplacementQty())
					plpc.setDeliverReplaceQty(deliverReplacementQty);
				
				//SRCFrequency
				if(plpc.getSrcMethod() == 2 || plpc.getSrcMethod() == 3) {
					// Only methods 2 and 3 use a frequency, 1 to 3, defaulting to the plant
					// setting. When that setting fell back to 0, the request must supply the value
					// or the record fails.
					int srcFrequency = plpcType.getSRCFrequency() != null ? plpcType.getSRCFrequency().intValue() : sysSrcFrequency;
					if(srcFrequency < 1 || srcFrequency > 3)
						throw new ABSWebServiceException("ABS005", null, "SRCFrequency " + srcFrequency + " not allowed.");		
					
					if(plpcNeedsToBeCreated || plpcType.getSRCFrequency() != null) 
						plpc.setSrcFrequency(srcFrequency);
				}
				
				//SRCChargeRent
				if(hasSrcRent && plpc.getSrcMethod() != 0) {
					// Needs the SRCRENT module and an SRC method other than 0. The value must be 0
					// or 1.
					int srcChargeRent = plpcType.getSRCChargeRent() != null ? plpcType.getSRCChargeRent().intValue() : 0;
					if(srcChargeRent < 0 || srcChargeRent > 1)
						throw new ABSWebServiceException("ABS005", null, "SRCChargeRent " + srcChargeRent + " not allowed.");		
					
					if(plpcNeedsToBeCreated || plpcType.getSRCChargeRent() != null) 
						plpc.setSrcChargeRent(srcChargeRent);
				} else if(plpcNeedsToBeCreated)
					plpc.setSrcChargeRent(0);
				
				//OnSiteInventoryCount
				boolean onSiteInventoryCount = plpcType.isSetOnSiteInventoryCount() ? plpcType.isOnSiteInventoryCount() : sysDefaultOnSiteInvCount;
				
				// Forced to false when the record has no soil count method or the type is not 1 or
				// 2.
				if(plpc.getSoilCountMethod() == 0 || (product.getTypeOfMerchandise() != 1 && product.getTypeOfMerchandise() != 2))
					onSiteInventoryCount = false;
				
				if(plpcNeedsToBeCreated || plpcType.isSetOnSiteInventoryCount())
					plpc.setOnSiteInventoryCount(onSiteInventoryCount);
				
				//ChargeResidualValueForGrade
				boolean defaultChargeResValueNewOnly = sysChargeResValueForGrade == 1;
				
				// The plant default applies only when the request omits the flag. A setting of 0
				// or a customer charging residual value always stores false.
				boolean chargeResValueNewOnly = plpcType.isSetChargeResValueNewOnly() ? plpcType.isChargeResValueNewOnly() : defaultChargeResValueNewOnly;
				
				if(sysChargeResValueForGrade == 0 || customer.isChargeResidualValue())
					chargeResValueNewOnly = false;
				
				if(plpcNeedsToBeCreated || plpcType.isSetChargeResValueNewOnly())
					plpc.setChargeResValueNewOnly(chargeResValueNewOnly);
				
				//determine gain reason and gainedFrom
				String gainReasonCode = plpcType.getGainReasonCode();
				GainLostReason gainLostReason = null;
				
				// The code must exist and be a gain reason, both reported as PLC038. A blank code
				// clears the stored reason when the field is present.
				if(gainReasonCode != null && !"".equals(gainReasonCode.trim())) {
					long gainReasonCodeID = -1;
					try {
						gainReasonCodeID = HelperService.getIDByCode("GAINLOSTREASON", "CODE", "GAINLOSTREASON_ID", gainReasonCode);
					}catch(ExhaustedResultSetException erse) {
						gainReasonCodeID = -1;
					}
					
					if(gainReasonCodeID <= 0)
						throw new ABSWebServiceException("PLC038", null, "GainReasonCode not found! Code " + gainReasonCode);
					
					gainLostReason = new GainLostReason(gainReasonCodeID);
					pdGainLossReason.loadInfo(gainLostReason);
					
					if(!gainLostReason.isGainReason())
						throw new ABSWebServiceException("PLC038", null, "GainReasonCode not found! Code " + gainReasonCode + " GainReason " + gainLostReason.isGainReason());
				}
				
				if(plpcNeedsToBeCreated || plpcType.isSetGainReasonCode())
					plpc.setGainReason(gainLostReason);
	
				// A competitor code is only checked for existence (PLC039), and no competitor type
				// is required.
				String gainCompetitorCode = plpcType.getGainCompetitorCode();
				Competitor gainCompetitor = null;
				
				if(gainCompetitorCode != null && !"".equals(gainCompetitorCode.trim())) {
					long competitorID = -1;
					try {
						competitorID = HelperService.getIDByCode("COMPETITOR", "CODE", "COMPETITOR_ID", gainCompetitorCode);
					}catch(ExhaustedResultSetException erse) {
						competitorID = -1;
					}
					
					if(competitorID <= 0)
						throw new ABSWebServiceException("PLC039", null, "GainCompetitorCode not found! Code " + gainCompetitorCode);
					
					gainCompetitor = new Competitor(competitorID);
				}
				
				if(plpcNeedsToBeCreated || plpcType.isSetGainCompetitorCode())
					plpc.setGainedFrom(gainCompetitor);
				
				//Handle lost to only when dateInactive <> max date
				if(ABSDateUtils.compareSQLDates(plpc.getDateInactive(), ABSDateUtils.getABSMaxDate()) != 0) {
					String lossReasonCode = plpcType.getLossReasonCode();
					GainLostReason lossReason = null;
					
					if(lossReasonCode != null && !"".equalsIgnoreCase(lossReasonCode.trim())) {
						long lossReasonCodeID = -1;
						try {
							lossReasonCodeID = HelperService.getIDByCode("GAINLOSTREASON", "CODE", "GAINLOSTREASON_ID", lossReasonCode);
						}catch(ExhaustedResultSetException erse) {
							lossReasonCodeID = -1;
						}
						
						if(lossReasonCodeID <= 0)
							throw new ABSWebServiceException("PLC040", null, "LossReasonCode not found! Code " + lossReasonCode);
						
						lossReason = new GainLostReason(lossReasonCodeID);
						pdGainLossReason.loadInfo(lossReason);
						
						if(!lossReason.isLostReason())
							throw new ABSWebServiceException("PLC040", null, "LossReasonCode not found! Code " + lossReasonCode + " LossReason " + lossReason.isLostReason());
					}
					
					if(plpcNeedsToBeCreated || plpcType.isSetLossReasonCode())
						plpc.setLostReason(lossReason);
				
					String lossCompetitorCode = plpcType.getLossCompetitorCode();
					Competitor lossCompetitor = null;
					
					if(lossCompetitorCode != null && !"".equals(lossCompetitorCode.trim())) {
						long competitorID = -1;
						try {
							competitorID = HelperService.getIDByCode("COMPETITOR", "CODE", "COMPETITOR_ID", lossCompetitorCode);
						}catch(ExhaustedResultSetException erse) {
							competitorID = -1;
						}
						
						if(competitorID <= 0)
							throw new ABSWebServiceException("PLC041", null, "LossCompetitorCode not found! Code " + lossCompetitorCode);
						
						lossCompetitor = new Competitor(competitorID);
					}
					
					if(plpcNeedsToBeCreated || plpcType.isSetLossCompetitorCode())
						plpc.setLostTo(lossCompetitor);
				}
				
				//DepositStockAllowed
				//DepositStockLocation
				//DepositStockChargePercentage
				boolean depositStockAllowed = plpcType.isSetDepositStockAllowed() && plpcType.isDepositStockAllowed();
				
				// Deposit stock needs the module, a customer that allows it, CodeUniquely on the
				// record and type of merchandise 2. Any missing condition turns a requested true
				// into false.
				if(!hasDepositStock || 
				   !customer.isDepositStockAllowed() || 
				   !plpc.isCodeUniquely() || 
				   product.getTypeOfMerchandise() != 2)
					depositStockAllowed = false;
				
				if(plpcNeedsToBeCreated || plpcType.isSetDepositStockAllowed()) {
					// Switching off deposit stock on an existing record is refused with PLC042
					// while unique items for this combination are still in deposit stock.
					if(!plpcNeedsToBeCreated && plpcType.isSetDepositStockAllowed() && plpc.isDepositStockAllowed() && !depositStockAllowed) {
						//checks for no unique items in deposit stock
						long noOfUniqueItems = pdUniqueItem.countUniqueItemsInDepositStock(customer.getID(), product.getID(), size.getID(), finishingMethod.getID());
						
						if(noOfUniqueItems != 0)
							throw new ABSWebServiceException("PLC042");
					}
					
					plpc.setDepositStockAllowed(depositStockAllowed);
				}
				
				// Reads the flag just stored, so a location is written only for records that allow
				// deposit stock.
				if(plpc.isDepositStockAllowed() && (plpcNeedsToBeCreated || plpcType.isSetDepositStockLocation()))
					plpc.setDepositStockLocation(plpcType.getDepositStockLocation());
				
				// Percentages of 0 to 100 are accepted for deposit-stock records with method 3.
				// Without a value a new record gets 0.
				if(plpc.isDepositStockAllowed() && plpc.getBillingMethod() == 3) {
					double depositStockChargePercentage = plpcType.getDepositStockChargePercentage() != null ? plpcType.getDepositStockChargePercentage().doubleValue() : 0.0D;
					if(depositStockChargePercentage < 0.0D || depositStockChargePercentage > 100.0D)
						throw new ABSWebServiceException("ABS005", null, "DepositStockChargePercentage " + depositStockChargePercentage + " not allowed.");		
					
					if(plpcNeedsToBeCreated || plpcType.isSetDepositStockChargePercentage()) 
						plpc.setDepositStockChargePercentage(depositStockChargePercentage);
				}
				
				//Remark
				if(plpcNeedsToBeCreated || plpcType.isSetRemark())
					plpc.setRemark(plpcType.getRemark());
				
				// In add mode the request value is ignored: 1 with a season type on type 1 or 2,
				// else 0. In update mode linen becomes 1, and garments keep 1 or 2 while 0 becomes
				// 1. For example, an update for a garment sending 2 keeps 2, sending nothing gets
				// 1, and sending 3 fails with ABS005.
				int seasonalRental = plpcType.getSeasonalRent() != null ? plpcType.getSeasonalRent().intValue() : 0; 
				//SeasonalRental
				if(addMode) {
					if(plpc.getSeasonType() != null && (product.getTypeOfMerchandise() == 2 || product.getTypeOfMerchandise() == 1)) {
						seasonalRental = 1;
					} else
						seasonalRental = 0;
				} else if(updateMode) {
					if(plpc.getSeasonType() == null || (product.getTypeOfMerchandise() != 2 && product.getTypeOfMerchandise() != 1))
						seasonalRental = 0;
					
					if(plpc.getSeasonType() != null && 
					  (product.getTypeOfMerchandise() == 2 || product.getTypeOfMerchandise() == 1)) {
						if(product.getTypeOfMerchandise() == 1)
							seasonalRental = 1;
						else if(product.getTypeOfMerchandise() == 2 && 
								seasonalRental == 0)
							seasonalRental = 1;
					}
				}
				
				if(seasonalRental > 2 || seasonalRental < 0)
					throw new ABSWebServiceException("ABS005", null, "SeasonalRental " + seasonalRental + " not allowed");				
				
				// PLC046 and PLC047 re-check the result per type, and a record without a season
				// type ends with 0. The value is written on every update, not only when sent.
				if(plpc.getSeasonType() != null && product.getTypeOfMerchandise() == 1 &&  
				   seasonalRental != 1)
					throw new ABSWebServiceException("PLC046");
				if(plpc.getSeasonType() != null && product.getTypeOfMerchandise() == 2 && 
				  (seasonalRental != 1 && seasonalRental != 2))
					throw new ABSWebServiceException("PLC047");
				if(plpc.getSeasonType() == null)
					seasonalRental = 0;
				plpc.setSeasonalRent(seasonalRental);
				
				//modules BM6
				if(hasBillingMethod6) {
					//validate mandatory field weeklyUsage if billing mehthod =6
					if(billingMethod==6&&!plpcType.isSetWeeklyUsage())
						throw new ABSWebServiceException("ABS007", null,"WeeklyUsage is mandatory for BillingMethod 6.");
					//if weeklyUsage has changed, set flag
					if(plpc.getPlpcBM6()!=null&& plpcType.isSetWeeklyUsage()&&plpc.getPlpcBM6().getWeeklyUsage()!=plpcType.getWeeklyUsage()) {
						plpc.getPlpcBM6().setWeeklyUsage(plpcType.getWeeklyUsage());
						plpc.getPlpcBM6().setChangedWeeklyUsage(true);
					}
				}
				
				// With the module, an update without ImageCare resets the stored value to 0, and a
				// sent value must be 0 to 7.
				if(hasImageCare) {
					if(!plpcType.isSetImageCare()) {
				        plpc.setImageCare(0);
					} else {
						if (plpcType.getImageCare()<0||plpcType.getImageCare()>7)
							throw new ABSWebServiceException("ABS005", null,"ImageCare " + plpcType.getImageCare()+" not allowed. Should be in range [0,7]");
						plpc.setImageCare(plpcType.getImageCare());
					}
				} else if(plpcType.isSetImageCare()) {
					throw new ABSWebServiceException("PLC053", null,"");
				}
				
				//set custom image care price
				if(plpcType.isSetImageCarePrice() && plpc.getImageCare()!=0) {
					// A supplied price updates the record's current image care price as of
					// DateActive or inserts a new one starting at DateActive. It is kept as price
					// list 9, which is saved with the other price lists on update.
					CustomerImageCarePrice custImageCarePrice = pdCustomerImageCarePrice.getCurrentCustomerImageCarePrice(plpc, plpc.getDateActive());
					ArrayList custImageCarePriceList = new ArrayList();
					if (custImageCarePrice!=null) {
						custImageCarePrice.setDbFlag('U');
						custImageCarePrice.setPrice(getFloatAsDouble(plpcType.getImageCarePrice()));
					} else { 
						custImageCarePrice = new CustomerImageCarePrice();
						custImageCarePrice.setPrice(getFloatAsDouble(plpcType.getImageCarePrice()));
						custImageCarePrice.setProduct(plpc.getProduct());
						custImageCarePrice.setSizeDefinition(plpc.getSizeDefinition());
						custImageCarePrice.setGeneralPriceList(null);
						custImageCarePrice.setStartDate(plpc.getDateActive());
						custImageCarePrice.setCustomer(plpc.getCustomer());
						custImageCarePrice.setDbFlag('I');
					}
					custImageCarePriceList.add(custImageCarePrice);
					plpc.setAllPrices(9, custImageCarePriceList);
				}
			
				//mat ordering info (linen, size <> *)
				MatOrderingInfo matOrderingInfo = null;
				ArrayList matColors = null;
				// Mat data applies only to type 1 products not sized *, and is processed only when
				// the request gives MatOrderingInfoType.
				boolean isMatApplicable = (product.getTypeOfMerchandise() == 1 && !size.getCode().equals("*"));
				boolean isMatProvided = (isMatApplicable && plpcType.getMatOrderingInfoType() != null);
				boolean matOrderingInfoNeedsToBeCreated = false;
				if(isMatProvided) {
					matOrderingInfoNeedsToBeCreated = true;
					matOrderingInfo = null;
					
					//Load
					if(!plpcNeedsToBeCreated) {
						try {
							matOrderingInfo = pdMatOrderingInfo.getMatOrderingInfo(plpc.getID(), false);
						}catch(Exception ex) {
							matOrderingInfo = null;
						}
						
						matOrderingInfoNeedsToBeCreated = (matOrderingInfo == null);
					}
					
					if(matOrderingInfoNeedsToBeCreated)
						matOrderingInfo = new MatOrderingInfo(plpc.getID());
					
					matOrderingInfo.setProductListPerCustomer(plpc);
					
					//Set matOrderingInfoType
					int matOrderingInfoType = plpcType.getMatOrderingInfoType() != null ? plpcType.getMatOrderingInfoType().intValue() : 0;
					
					if(matOrderingInfoType < 1 || matOrderingInfoType > 3)
						throw new ABSWebServiceException("ABS005", null, "MatOrderingInfoType " + matOrderingInfoType + " not allowed.");
					
					matOrderingInfo.setMatOrderingInfoType(matOrderingInfoType);
					
					//Set Customization Reason
					int matCustomizationReason = plpcType.getMatCustomizationReason() != null ? plpcType.getMatCustomizationReason().intValue() : 1;
					
					// The reason defaults to 1, and values below 1 are rejected.
					if(matCustomizationReason < 1 || matOrderingInfoType > 3)
						throw new ABSWebServiceException("ABS005", null, "MatCustomizationReason " + matCustomizationReason + " not allowed.");
					
					if(matOrderingInfoNeedsToBeCreated || plpcType.getMatCustomizationReason() != null)
						matOrderingInfo.setCustomizationReason(matCustomizationReason);
					
					//Set Quality Grade
					String matGradeCode = plpcType.getMatGradeCode();
					QualityGrade matQualityGrade = null;
					
					// Without a code, the default grade for new garments is used, and when none
					// exists the request fails with ABS005.
					if(plpcType.isSetMatGradeCode() && matGradeCode != null && !"".equalsIgnoreCase(matGradeCode)) {
						long matGradeID = -1;
						try {
							matGradeID = HelperService.getIDByCode("QUALITYGRADE", "CODE", "QUALITYGRADE_ID", matGradeCode);
						}catch(ExhaustedResultSetException erse) {
							matGradeID = -1;
						}
						
						if(matGradeID <= 0)
							throw new ABSWebServiceException("PLC036", null, "QualityGrade (MatGradeCode) not found! Code " + matGradeCode);
						
						matQualityGrade = new QualityGrade(matGradeID);						
					} else {
						matQualityGrade = getDefaultMatQualityGrade();						
						if(matQualityGrade == null)
							throw new ABSWebServiceException("ABS005", null, "Default New QualityGrade not found!");
					}
					
					if(matOrderingInfoNeedsToBeCreated || plpcType.isSetMatGradeCode())
						matOrderingInfo.setQualityGrade(matQualityGrade);
					
					//set Supplier
					long matSupplierNumber = plpcType.getMatSupplierNumber() != null ? plpcType.getMatSupplierNumber().longValue() : 0;					
					Supplier matSupplier = null;
					
					// A positive supplier number is looked up, and any lookup failure becomes
					// PRD050. Otherwise the product's supplier is the default.
					if(matSupplierNumber > 0) {											
						long supplierID = -1;
						try {
							supplierID = HelperService.getIDByCode("SUPPLIER", "SUPPLIERNUMBER", "SUPPLIER_ID", matSupplierNumber);
						}catch(Exception ex) {
							supplierID = -1;
						}
						
						if(supplierID <= 0)
							throw new ABSWebServiceException("PRD050", null, "MatSupplierNumber " + matSupplierNumber + " not found!");
						
						matSupplier = new Supplier(supplierID);
					} else
						// preset with product.getSupplier()
						matSupplier = product.getSupplier();
					
					if(matOrderingInfoNeedsToBeCreated || plpcType.isSetMatSupplierNumber())
						matOrderingInfo.setSupplier(matSupplier);
					
					//Set Backing
					int matBacking = plpcType.getMatBacking() != null ? plpcType.getMatBacking().intValue() : 1;
					
					// Backing accepts 1 to 3 and border width only 1, each defaulting to 1.
					if(matBacking < 1 || matBacking > 3)
						throw new ABSWebServiceException("ABS005", null, "MatBacking " + matBacking + " not allowed.");
					
					if(matOrderingInfoNeedsToBeCreated || plpcType.getMatBacking() != null)
						matOrderingInfo.setBacking(matBacking);
					
					//Set BorderWidth
					int matBorderWidth = plpcType.getMatBorderWidth() != null ? plpcType.getMatBorderWidth().intValue() : 1;
					
					if(matBorderWidth < 1 || matBorderWidth > 1)
						throw new ABSWebServiceException("ABS005", null, "MatBorderWidth " + matBorderWidth + " not allowed.");
					
					if(matOrderingInfoNeedsToBeCreated || plpcType.getMatBorderWidth() != null)
						matOrderingInfo.setBorderWidth(matBorderWidth);
					
					//Set Border Material
					String matBorderMaterial = plpcType.getMatBorderMaterial();
					
					if(matOrderingInfoNeedsToBeCreated || plpcType.isSetMatBorderMaterial())
						matOrderingInfo.setBorderMaterial(matBorderMaterial);
					
					//Set Thickness
					int matThickness = plpcType.getMatThickness() != null ? plpcType.getMatThickness().intValue() : 1;
					
					if(matThickness < 1 || matThickness > 4)
						throw new ABSWebServiceException("ABS005", null, "MatThickness " + matThickness + " not allowed.");
					
					if(matOrderingInfoNeedsToBeCreated || plpcType.getMatThickness() != null)
						matOrderingInfo.setThickness(matThickness);
					
					//Set ActualWidth
					double matActualWidth = plpcType.getMatActualWidth() != null ? plpcType.getMatActualWidth().doubleValue() : 0D;
					
					if(matOrderingInfoNeedsToBeCreated || plpcType.getMatActualWidth() != null)
						matOrderingInfo.setActualWidth(matActualWidth);
					
					//Set ActualLength
					double matActualLength = plpcType.getMatActualLength() != null ? plpcType.getMatActualLength().doubleValue() : 0D;
					
					if(matOrderingInfoNeedsToBeCreated || plpcType.getMatActualLength() != null)
						matOrderingInfo.setActualLength(matActualLength);
					
					//Set Shape
					int matShape = plpcType.getMatShape() != null ? plpcType.getMatShape().intValue() : 1;
					
					if(matShape < 1 || matShape > 4)
						throw new ABSWebServiceException("ABS005", null, "MatShape " + matShape + " not allowed.");
					
					if(matOrderingInfoNeedsToBeCreated || plpcType.getMatShape() != null)
						matOrderingInfo.setShape(matShape);
					
					//Set LogoFilePathOriginal
					if(matOrderingInfoNeedsToBeCreated || plpcType.isSetMatLogoFilePathOriginal())
						matOrderingInfo.setLogoFilePathOriginal(plpcType.getMatLogoFilePathOriginal());
					
					//Set LogoFilePathProduction
					if(matOrderingInfoNeedsToBeCreated || plpcType.isSetMatLogoFilePathProduction())
						matOrderingInfo.setLogoFilePathProduction(plpcType.getMatLogoFilePathProduction());
					
					//matDirection
					int matDirection = plpcType.getMatDirection() != null ? plpcType.getMatDirection().intValue() : 1;
					
					if(matDirection < 1 || matDirection > 2)
						throw new ABSWebServiceException("ABS005", null, "MatDirection " + matDirection + " not allowed.");
					
					if(matOrderingInfoNeedsToBeCreated || plpcType.getMatDirection() != null)
						matOrderingInfo.setDirection(matDirection);
					
					//ColorPaletteLogo
					if(matOrderingInfoNeedsToBeCreated || plpcType.isSetMatColorPaletteLogo())
						matOrderingInfo.setColorPaletteLogo(plpcType.getMatColorPaletteLogo());
					
					//Color Palette Background
					if(matOrderingInfoNeedsToBeCreated || plpcType.isSetMatColorPaletteBackground())
						matOrderingInfo.setColorPaletteBackground(plpcType.getMatColorPaletteBackground());
										
					//MatColor
					if(plpcType.getMatColorType() != null && !plpcType.getMatColorType().isEmpty()) {
						Iterator matColorTypeIt = plpcType.getMatColorType().iterator();
						MatColor matColor = null;						
						MatColorType matColorType = null;												
						matColors = new ArrayList();
						HashMap combinationsOfSeqNrAndColorType = new HashMap();
						
						while(matColorTypeIt.hasNext()) {
							matColorType = (MatColorType)matColorTypeIt.next();
							
							//Validate SequenceNumber
							int sequenceNumber = matColorType.getSequenceNumber() != null ? matColorType.getSequenceNumber().intValue() : 0;
							if(sequenceNumber < 0 || sequenceNumber > 9999)
								throw new ABSWebServiceException("ABS005", null, "MatColorType.SequenceNumber " + sequenceNumber + " not allowed.");
							
							//Validate MatColorType
							int colorType = matColorType.getMatColor() != null ? matColorType.getMatColor().intValue() : 0;							
							if(colorType < 1 || colorType > 2)
								throw new ABSWebServiceException("ABS005", null, "MatColorType.MatColorType " + colorType + " not allowed.");
							
							//Validate for combinations of SequenceNumber and MatColorType
							String key = colorType + ";" + sequenceNumber;
							if(combinationsOfSeqNrAndColorType.containsKey(key))
								throw new ABSWebServiceException("PLC037", null, "Combination of MatColorType.MatColorType " + colorType + " and MatColorType.SequenceNumber " + sequenceNumber + " must be unique for given ProductListPerCustomer.");										
							else
								combinationsOfSeqNrAndColorType.put(key, "-");
							
							boolean matColorNeedsToBeCreated = false;
							if(matOrderingInfoNeedsToBeCreated)
								matColorNeedsToBeCreated = true;
							else {
								// For existing mat info an existing colour with the same type and
								// sequence number is reused and flagged for update. Otherwise a
								// new one is flagged for insert.
								matColor = pdMatColor.getUnique(matOrderingInfo.getID(), colorType, sequenceNumber); 
								matColorNeedsToBeCreated = (matColor == null); 
							}
							
							if(matColorNeedsToBeCreated) { 
								matColor = new MatColor();
								matColor.setProductListPerCustomer(plpc);
								matColor.setSequenceNumber(sequenceNumber);
								matColor.setMatColorType(colorType);
								matColor.setDbFlag('I');
							}
							else
								matColor.setDbFlag('U');
							
							//Set ColorCode
							String colorCode = matColorType.getColorCode();
							Color color = null;
							
							// A sent colour code must exist, and any lookup failure becomes
							// PRD069. An empty code on an existing colour clears it when the field
							// is present.
							if(colorCode != null && !"".equals(colorCode.trim())) {
								long colorID = -1;
								try {
									colorID = HelperService.getIDByCode("COLOR", "CODE", "COLOR_ID", colorCode);
								}catch(Exception ex) {
									colorID = -1;
								}
								
								if(colorID <= 0)
									throw new ABSWebServiceException("PRD069", null, "MatColorType.ColorCode " + colorCode + " does not exists.");
								
								color = new Color(colorID);							
							}
							
							if(matColorNeedsToBeCreated || matColorType.isSetColorCode())
								matColor.setColor(color);
							
							matColors.add(matColor);
						}						
					}
				}
				
				//Garment Rents
				//not when ssGarmentRentSpecification is 3 or 5
				//not for bm3 (circ inv) when pu = 3 (replacement only)
				if(plpcType.getRentPriceType() != null && !plpcType.getRentPriceType().isEmpty() && 
						   sysGarmentRentSpecification != 3 && sysGarmentRentSpecification != 5 && 
						   (plpc.getBillingMethod() != 3 || plpc.getPriceUsage() != 3)) {
					Iterator rentPriceListIt = plpcType.getRentPriceType().iterator();
					CustomerRentPrice custRentPrice = null;
					ArrayList rentPricesList = new ArrayList();
					// The start date carries over between entries. For example, a first entry
					// without StartDate uses today, and a second entry without one uses the first
					// entry's date.
					Date startDate = currentDate;
										
					while(rentPriceListIt.hasNext()) {
						RentPriceType rentPriceType = (RentPriceType)rentPriceListIt.next();
						if(rentPriceType.getStartDate() != null)
							startDate = getDateFromDateTimeStamp(rentPriceType.getStartDate());
								
						// Finds the existing rent price for the type of rent and changes per week
						// as of the start date. Only an exact start date match is updated, and
						// other dates insert a new price.
						custRentPrice = (CustomerRentPrice) Main.getBean(PricesPDHelper.class).findChangesPerWeekPrice(rentPriceType.getTypeOfRent(), 
																												(rentPriceType.getChangesPerWeek() != null ? rentPriceType.getChangesPerWeek() : 0), 
																												plpc.getCustomer().getID(), 
																												plpc.getProduct().getID(), 
																											    plpc.getSizeDefinition().getID(), 
																												plpc.getFinishingMethod().getID(), 
																												startDate, 
																												false, 
																												false, 
																												false);
						// Both bounds are inclusive. A start date before DateActive or after
						// DateInactive fails with PLC045.
						boolean fitLifeSpan = ABSDateUtils.compareSQLDates(startDate, plpc.getDateActive()) >= 0 &&
										      ABSDateUtils.compareSQLDates(startDate, plpc.getDateInactive()) <= 0;
						
						
						if(!fitLifeSpan)
							throw new ABSWebServiceException("PLC045", null, "There are Rent/Wash prices defined outside the lifespan of the customer product, starting at " + plpc.getDateActive() + " and ending at " + plpc.getDateInactive());
						
						if(custRentPrice != null && ABSDateUtils.compareSQLDates(startDate, custRentPrice.getStartDate()) == 0) {
							custRentPrice.setPrice(getFloatAsDouble(rentPriceType.getRentPrice()));
							custRentPrice.setDbFlag('U');
							
							if((custRentPrice.getTypeOfRent() == 2 || custRentPrice.getTypeOfRent() == 4) && rentPriceType.getChangesPerWeek() != null) 
								custRentPrice.setChangesPerWeek(rentPriceType.getChangesPerWeek().intValue());
						} else {
							// A new price needs a specific rent price list priority for the
							// customer at that date, otherwise PLC021.
							custRentPrice =  new CustomerRentPrice();
							
							int priority = Main.getBean(PricesPDHelper.class).getSpecificPriceListPriority(plpc.getCustomer().getID(), 2, startDate);
							
							if(priority <= 0)
								throw new ABSWebServiceException("PLC021", null, "");
							
							custRentPrice.setPrice(getFloatAsDouble(rentPriceType.getRentPrice()));
							custRentPrice.setPriority(priority);
							custRentPrice.setProductListPerCustomer(plpc);
							custRentPrice.setStartDate(startDate);
							custRentPrice.setTypeOfRent(rentPriceType.getTypeOfRent());
							// Rent types 2 and 4 require ChangesPerWeek. Type 8 takes the invoice
							// frequency number from the request or, failing that, from the
							// customer's invoice frequency.
							if((custRentPrice.getTypeOfRent() == 2 || custRentPrice.getTypeOfRent() == 4) && rentPriceType.getChangesPerWeek() == null)
								throw new ABSWebServiceException("ABS007", null, " ChangesPerWeek");
							if(custRentPrice.getTypeOfRent() == 8) {
								if( rentPriceType.getInvoiceFrequencyNumber() != null)
									custRentPrice.setInvoiceFrequencyNumber(rentPriceType.getInvoiceFrequencyNumber().intValue());
								else
									custRentPrice.setInvoiceFrequencyNumber(plpc.getCustomer().getInvoiceFrequency().getInvoiceFrequencyNumber());
							}
							custRentPrice.setChangesPerWeek(rentPriceType.getChangesPerWeek() != null ? rentPriceType.getChangesPerWeek().intValue() : 0);
							custRentPrice.setGeneralPriceList(null);
							custRentPrice.setDbFlag('I');
						}
						
						rentPricesList.add(custRentPrice);
					}
						
					plpc.setAllPrices(2, rentPricesList);
				}
				
				//WashPrices 
				if(plpcType.getWashPriceType() != null && !plpcType.getWashPriceType().isEmpty() && 
						   ( plpc.getBillingMethod() != 1 || 
						    (plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek() && plpc.getChargeWashesOnlyForCOG() == 3 && sysChargeWashCogChgWeek && sysChangesWeekRelatedToMax == 2) ||
						     plpc.getBillingMethod() == 2 && hasUnderuse || 
						     plpc.getBillingMethod() != 2 || 
						     plpc.getBillingMethod() != 3 || plpc.getPriceUsage() != 2 ||
						     (plpc.getBillingMethod() != 4 || 
						    (plpc.getBillingMethod() == 4 && plpc.getChargeWashesOnlyForCOG() != 4)))) {	
					Iterator washPriceListIt = plpcType.getWashPriceType().iterator();
					CustomerWashPrice custPrice = null;
					ArrayList washPricesList = new ArrayList();
					Date startDate = currentDate;
															
					while(washPriceListIt.hasNext()) {
						WashPriceType priceType = (WashPriceType)washPriceListIt.next();
						
						if(plpc.getBillingMethod() == 3 && plpc.getPriceUsage() == 1 && priceType.getTypeOfWash() != 4)
							throw new ABSWebServiceException("ABS005", null, " Wash type should be 4 ");
						if((plpc.getChargeWashesOnlyForCOG() == 0 || plpc.getChargeWashesOnlyForCOG() == 2) &&  priceType.getTypeOfWash()!= 1 )
							throw new ABSWebServiceException("ABS005", null, " Wash type should be 1 ");
						if(plpc.getChargeWashesOnlyForCOG() == 3 && priceType.getTypeOfWash()!= 2) 
							throw new ABSWebServiceException("ABS005", null, " Wash type should be 2 ");								
				
						if(priceType.getStartDate() != null)
							startDate = getDateFromDateTimeStamp(priceType.getStartDate());
						
						boolean fitLifeSpan = ABSDateUtils.compareSQLDates(startDate, plpc.getDateActive()) >= 0 &&
							      			  ABSDateUtils.compareSQLDates(startDate, plpc.getDateInactive()) <= 0;
						if(!fitLifeSpan)
							throw new ABSWebServiceException("PLC045", null, "There are Rent/Wash prices defined outside the lifespan of the customer product, starting at " + plpc.getDateActive() + " and ending at " + plpc.getDateInactive());
						
						// The existing wash price found at the start date is updated only when its
						// start date equals this entry's. Otherwise a new price is inserted with
						// the customer's priority, or PLC022 when none exists.
						custPrice = (CustomerWashPrice)Main.getBean(PricesPDHelper.class).findCustomerPrice(1, plpc, startDate, false, true, false);
						
						if(custPrice != null && ABSDateUtils.compareSQLDates(startDate, custPrice.getStartDate()) == 0) {
							custPrice.setDbFlag('U');
							custPrice.setPrice(getFloatAsDouble(priceType.getWashPrice()));
						}  else {
							custPrice = new CustomerWashPrice();
							
							int priority = Main.getBean(PricesPDHelper.class).getSpecificPriceListPriority(plpc.getCustomer().getID(), 1, startDate);
							
							if(priority <= 0)
								throw new ABSWebServiceException("PLC022", null, "");
							
							custPrice.setPrice(getFloatAsDouble(priceType.getWashPrice()));
							custPrice.setPriority(priority);
							custPrice.setProductListPerCustomer(plpc);
							custPrice.setStartDate(startDate);
							custPrice.setPriceType(priceType.getTypeOfWash());
							custPrice.setGeneralPriceList(null);
							custPrice.setDbFlag('I');
						}
						
						washPricesList.add(custPrice);
					}
						
					plpc.setAllPrices(1, washPricesList);
				}
				
				//ReplacementPrices 
				if(plpcType.getReplacementPriceType() != null && !plpcType.getReplacementPriceType().isEmpty() ) {	
					Iterator priceListIt = plpcType.getReplacementPriceType().iterator();
					CustomerReplacementPrice custPrice = null;
					ArrayList replacementPriceListIt = new ArrayList();
					Date startDate = currentDate;
															
					while(priceListIt.hasNext()) {
						ReplacementPriceType priceType = (ReplacementPriceType)priceListIt.next();
				
						if(priceType.getStartDate() != null)
							startDate = getDateFromDateTimeStamp(priceType.getStartDate());
						
						custPrice = (CustomerReplacementPrice) Main.getBean(PricesPDHelper.class).findCustomerPrice(3, plpc, startDate, false, true, false);
						
						if(custPrice != null && ABSDateUtils.compareSQLDates(startDate, custPrice.getStartDate()) == 0) {
							custPrice.setDbFlag('U');
							custPrice.setPrice(getFloatAsDouble(priceType.getReplacementPrice()));
						}  else {
							custPrice = new CustomerReplacementPrice();
							
							int priority = Main.getBean(PricesPDHelper.class).getSpecificPriceListPriority(plpc.getCustomer().getID(), 3, startDate);
							
							if(priority <= 0)
								throw new ABSWebServiceException("PLC023", null, "");
							
							custPrice.setPrice(getFloatAsDouble(priceType.getReplacementPrice()));
							custPrice.setPriority(priority);
							custPrice.setProduct(plpc.getProduct());
							custPrice.setSizeDefinition(plpc.getSizeDefinition());
							custPrice.setStartDate(startDate);
							custPrice.setGeneralPriceList(null);
							custPrice.setCustomerID(plpc.getCustomer().getID());
							custPrice.setDbFlag('I');
						}
						
						replacementPriceListIt.add(custPrice);
					}
						
					plpc.setAllPrices(3, replacementPriceListIt);
				}
							
				//SalesPrices
				if(plpcType.getSalesPriceType() != null && !plpcType.getSalesPriceType().isEmpty()) {	
					Iterator priceListIt = plpcType.getSalesPriceType().iterator();
					CustomerSalesPrice custPrice = null;
					ArrayList salesPriceListIt = new ArrayList();
					Date startDate = currentDate;
															
					while(priceListIt.hasNext()) {
						SalesPriceType priceType = (SalesPriceType)priceListIt.next();
						
						if(priceType.getStartDate() != null)
							startDate = getDateFromDateTimeStamp(priceType.getStartDate());
						
						custPrice = (CustomerSalesPrice) Main.getBean(PricesPDHelper.class).findCustomerPrice(4, plpc, startDate, false, true, false);
						
						if(custPrice != null && ABSDateUtils.compareSQLDates(startDate, custPrice.getStartDate()) == 0) {
							custPrice.setDbFlag('U');
							custPrice.setPrice(getFloatAsDouble(priceType.getSalesPrice()));
						}  else {
							custPrice = new CustomerSalesPrice();
							
							int priority = Main.getBean(PricesPDHelper.class).getSpecificPriceListPriority(plpc.getCustomer().getID(), 4, startDate);
							
							if(priority <= 0)
								throw new ABSWebServiceException("PLC024", null, "");
							
							custPrice.setPrice(getFloatAsDouble(priceType.getSalesPrice()));
							custPrice.setPriority(priority);
							custPrice.setProduct(plpc.getProduct());
							custPrice.setSizeDefinition(plpc.getSizeDefinition());
							custPrice.setGeneralPriceList(null);
							custPrice.setStartDate(startDate);
							custPrice.setCustomerID(plpc.getCustomer().getID());
							custPrice.setDbFlag('I');
						}
						
						salesPriceListIt.add(custPrice);
					}
						
					plpc.setAllPrices(4, salesPriceListIt);
				}
			
				//GarmentRentsDiscounts
				//not when ssGarmentRentSpecification is 3 or 5
				//not for circ inv (bm3) when pu = 3 (replacement only)
				//not for lease (bm5)
				if(plpcType.getRentDiscountType() != null && !plpcType.getRentDiscountType().isEmpty()
						   && sysGarmentRentSpecification != 3 && sysGarmentRentSpecification != 5 
						   && ( plpc.getBillingMethod() != 3 || plpc.getPriceUsage() != 3) 
						   && ( plpc.getBillingMethod() != 5 )) {	
					Iterator priceListIt = plpcType.getRentDiscountType().iterator();
					CustomerRentDiscount custPrice = null;
					ArrayList rentDiscountListIt = new ArrayList();
					Date startDate = currentDate;
															
					while(priceListIt.hasNext()) {
						RentDiscountType priceType = (RentDiscountType)priceListIt.next();
						
						if(priceType.getRentDiscount() > 100 || priceType.getRentDiscount() < 0)
							throw new ABSWebServiceException("ABS005", "", "Discount Rent invalid");
						
						if(priceType.getStartDate() != null)
							startDate = getDateFromDateTimeStamp(priceType.getStartDate());
						
						custPrice = (CustomerRentDiscount)Main.getBean(PricesPDHelper.class).findCustomerDiscount(2, plpc, startDate);
						
						if(custPrice != null && ABSDateUtils.compareSQLDates(startDate, custPrice.getStartDate()) == 0) { 
							custPrice.setDbFlag('U');
							custPrice.setDiscount(getFloatAsDouble(priceType.getRentDiscount()));
						}  else {
							custPrice = new CustomerRentDiscount();
							
							int priority = Main.getBean(PricesPDHelper.class).getSpecificPriceListPriority(plpc.getCustomer().getID(), 2, startDate, "DISCOUNT");
							
							if(priority <= 0)
								throw new ABSWebServiceException("PLC025", null, "");
							
							custPrice.setDiscount(getFloatAsDouble(priceType.getRentDiscount()));
							custPrice.setPriority(priority);
							custPrice.setProductListPerCustomer(plpc);
							custPrice.setGeneralDiscountList(null);
							custPrice.setTypeOfRent((byte) plpc.getRentType(hasUnderuse));
							custPrice.setStartDate(startDate);
							custPrice.setDbFlag('I');
						}
						
						rentDiscountListIt.add(custPrice);
					}
						
					plpc.setAllDiscounts(2, rentDiscountListIt);
				}
				
				//Wash Discounts PLPC level
				if(plpcType.getWashDiscountType() != null && !plpcType.getWashDiscountType().isEmpty()
						   && (plpc.getBillingMethod() != 1 || 
						      (plpc.getBillingMethod() == 1 && plpc.isChangesPerWeek() && plpc.getChargeWashesOnlyForCOG() == 3 && sysChargeWashCogChgWeek && sysChangesWeekRelatedToMax == 2) ||
						       plpc.getBillingMethod() == 2 && hasUnderuse || 
						       plpc.getBillingMethod() != 2 || 
						       plpc.getBillingMethod() != 3 || plpc.getPriceUsage() != 2 ||
						      (plpc.getBillingMethod() != 4 || 
						      (plpc.getBillingMethod() == 4 && plpc.getChargeWashesOnlyForCOG() != 4)))) {	
					Iterator priceListIt = plpcType.getWashDiscountType().iterator();
					CustomerWashDiscount custPrice = null;
					ArrayList washDiscountListIt = new ArrayList();
					Date startDate = currentDate;
															
					while(priceListIt.hasNext()) {
						WashDiscountType priceType = (WashDiscountType)priceListIt.next();
						
						if(priceType.getWashDiscount() > 100 || priceType.getWashDiscount() < 0)
							throw new ABSWebServiceException("ABS005","", "Discount Rent invalid");
						
						if(priceType.getStartDate() != null)
							startDate = getDateFromDateTimeStamp(priceType.getStartDate());
						
						custPrice = (CustomerWashDiscount) Main.getBean(PricesPDHelper.class).findCustomerDiscount(1, plpc, startDate);
						
						if(custPrice != null && ABSDateUtils.compareSQLDates(startDate, custPrice.getStartDate()) == 0) {
							custPrice.setDbFlag('U');
							custPrice.setDiscount(getFloatAsDouble(priceType.getWashDiscount()));
						}  else {
							custPrice = new CustomerWashDiscount();
							
							int priority = Main.getBean(PricesPDHelper.class).getSpecificPriceListPriority(plpc.getCustomer().getID(), 1, startDate, "DISCOUNT");
							
							if(priority <= 0)
								throw new ABSWebServiceException("PLC025", null, "");
							
							custPrice.setDiscount(getFloatAsDouble(priceType.getWashDiscount()));
							custPrice.setPriority(priority);
							custPrice.setProductListPerCustomer(plpc);
							custPrice.setGeneralDiscountList(null);
							custPrice.setStartDate(startDate);
							custPrice.setDbFlag('I');
						}
						
						washDiscountListIt.add(custPrice);
					}
						
					plpc.setAllDiscounts(1, washDiscountListIt);
				}
				
				// Creating the record returns the stored object whose ID replaces -1. Colours are
				// stored only after that because they need the new ID, and BM6 delivery variations
				// are recalculated afterwards.
				if(plpcNeedsToBeCreated) {
					plpc.setID(contractService.addProductListPerCustomerAndSDL(plpc, null, matOrderingInfo, -1, false, false).getID());
					
					if(matColors != null)
						pdMatColor.storeAll(plpc.getID(), matColors);
					if(hasBillingMethod6)
						pdProductListPerCustomer.callRecalculationDeliveryVariations(plpc.getPlpcBM6(),"createWeeklyUsage");
				}
				else {
					// Standard delivery lines are scanned until one ending after the record's new
					// end date is found. That tells the update to shorten the underlying lines as
					// well.
					boolean updateUnderlyingSDLEndDate = false;
					DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters();
					sdlLoadDTO.setId(plpc.getID());
					sdlLoadDTO.setLine(true);
					sdlLoadDTO.setLoadAditional(true);
					ArrayList sdLines= pdStandardDeliveryLine.loadAll(sdlLoadDTO);
					Iterator sdlIt = sdLines.iterator();
					
					while(sdlIt.hasNext() && !updateUnderlyingSDLEndDate) {
						StandardDeliveryLine sdl = (StandardDeliveryLine)sdlIt.next();
						if(ABSDateUtils.compareSQLDates(sdl.getDateInactive(), plpc.getDateInactive()) > 0)
							updateUnderlyingSDLEndDate = true;
					}
					
					boolean quitMat = false;
					// quitMat is considered only with the MATSTORAGE module, auto flag 13 present,
					// a product with StoreActiveStockLocation, and an end date that changed and is
					// not the maximum date. It is set when items for the combination are flagged
					// for quitting.
					if(hasMatStorage && appServerCache.getAutoFlag(13) != null && 
						product.isStoreActiveStockLocation() && 
						ABSDateUtils.compareSQLDates(prevPlpcEndDate, plpc.getDateInactive()) != 0 &&
						ABSDateUtils.compareSQLDates(ABSDateUtils.getABSMaxDate(), plpc.getDateInactive()) != 0) {
						long noOfMatItems = pdUniqueItem.countUniqueItemFlagForQuitMat(customer.getID(), plpc.getDateInactive(), product.getID(), size.getID(), finishingMethod.getID());
						
						if(noOfMatItems > 0)
							quitMat = true;
					}
					
					
					//Reactivate flag for acceptMaterialTransaction
					if(ABSDateUtils.compareSQLDates(prevPlpcEndDate, plpc.getDateInactive()) < 0 && 
					   ABSDateUtils.compareSQLDates(prevPlpcEndDate, currentDate) < 0 &&
					   ABSDateUtils.compareSQLDates(currentDate, plpc.getDateInactive()) < 0) {
						plpc.setQuantityReturned(0);
						plpc.setReactivate(true);
					}
					
					// The record is updated before its price lists are saved, in the order rent,
					// rent discounts, wash, wash discounts, replacement, sales and image care.
					contractService.updateProductListPerCustomer(plpc, updateUnderlyingSDLEndDate, quitMat, false);
					Main.getBean(PricesPDHelper.class).saveAllCustomerPrices(2, plpc, plpc.getAllPrices(2));
					Main.getBean(PricesPDHelper.class).saveAllCustomerDiscounts(2, plpc, plpc.getAllDiscounts(2));
					Main.getBean(PricesPDHelper.class).saveAllCustomerPrices(1, plpc, plpc.getAllPrices(1));
					Main.getBean(PricesPDHelper.class).saveAllCustomerDiscounts(1, plpc, plpc.getAllDiscounts(1));
					Main.getBean(PricesPDHelper.class).saveAllCustomerPrices(3, plpc, plpc.getAllPrices(3));
					Main.getBean(PricesPDHelper.class).saveAllCustomerPrices(4, plpc, plpc.getAllPrices(4));
					Main.getBean(PricesPDHelper.class).saveAllCustomerPrices(9, plpc, plpc.getAllPrices(9));
					
					// Mat data is created or stored only when the request provided it. Colours are
					// written with the record ID.
					if(matOrderingInfo != null) {
						if(matOrderingInfoNeedsToBeCreated)
							matOrderingInfo.setID(pdMatOrderingInfo.createInfo(matOrderingInfo));
						else
							pdMatOrderingInfo.storeInfo(matOrderingInfo);
						
						pdMatColor.storeAll(plpc.getID(), matColors);
					}
					
					if(hasBillingMethod6&&plpc.getPlpcBM6()!=null) pdProductListPerCustomer.callRecalculationDeliveryVariations(plpc.getPlpcBM6(),"storeWeeklyUsage");
				}
				
				plpcResultList.add(plpc.getID());
			} //end while
			
			// The whole list is converted and committed only after every record passed, so a
			// failure in the last record also undoes the first ones.
			response = ProcessProductListPerCustomer.convertToXML(plpcResultList, isRetrieveMode(header, -1));
			Transaction.commit();
		}catch(ABSWebServiceException wex) {
			Transaction.rollback();
			errorCode = wex.getMessage();
			errorMessage = wex.getDetailedErrorMessage();
			errorMessageDetailed = wex.getAditionalErrorMessage();
			returnCode = "ERROR";
		}catch(Exception ex) {
			Transaction.rollback();
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error !error : " + ex.getMessage());
			errorCode = "Error";
			errorMessageDetailed = "Error in processing";
			returnCode = "ERROR";
		}finally {
			// With logging enabled and no response yet, an empty response XML is built so that the
			// log entry has content.
			if(createWebServiceLog && (response == null || "".equals(response))) {
				try {
					response = ProcessProductListPerCustomer.convertToXML(null, isRetrieveMode(header, -1));
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}
			
			
			try {
				// A failure while logging or building the response is only logged, so it does not
				// replace the outcome already decided.
				setWebServiceLogAndMessageResponse(header, errorCode, errorMessageDetailed, returnCode, response);
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		
		// On error the value is the empty string unless the finally block built the empty XML.
		return response;
	} //end processProductListPerCustomer
	
	/**
	 * When BM6 then if InventoryMaintPerc=null for this PLPC:
	 * 	if InventoryMaintPerc of the current BM6 factors is 0 or empty then srcmethod = 0
	 *  else srcmethod = 4
	 * @throws ServerArchipelException
	 */
	private void determineInventoryMaintPercUsingBM6Factors(ProductListPerCustomer plpc,ProductListPerCustomerType plpcType) throws ServerArchipelException{
		PLPCBM6  plpcbm6orig=null;
		FactorsBM6 factorsBM6PLPCLevel=null;
		// get current factors to check InventoryMaintPerc
		boolean weeklyUsageCahnged = plpc.getPlpcBM6()!=null&& plpc.getPlpcBM6().getWeeklyUsage()!=plpcType.getWeeklyUsage();
		// Reads the current BM6 factors at record level by the record's ID. A null result leads to
		// SRC method 0.
		factorsBM6PLPCLevel = pdProductListPerCustomer.getBM6CurrentFactors(plpc.getID());
		//PLPCBM6 has InventoryMaintPerc=null but PLPC exists already
		if(plpc.getPlpcBM6()!=null) {
			// Loads the stored BM6 row and copies a null InventoryMaintPerc onto the in-memory
			// object, so a null in the database is not replaced by an in-memory value.
			plpcbm6orig = new PLPCBM6(plpc.getPlpcBM6().getID()); 
			pdPLPCbm6.load(plpcbm6orig);
			if(plpcbm6orig.getInventoryMaintPerc()==null) {
				plpc.getPlpcBM6().setInventoryMaintPerc(null);
			}
		}
		
		// A positive InventoryMaintPerc sets SRC method 4 and, if none exists, a dummy group that
		// skips its SRC method update. For example, 5.0 gives 4, while 0 or null gives 0.
		if(factorsBM6PLPCLevel!=null&&factorsBM6PLPCLevel.getLevelBM6().getInventoryMaintPerc()!=null&&factorsBM6PLPCLevel.getLevelBM6().getInventoryMaintPerc()>0) {
			plpc.setSrcMethod(4);
			if (plpc.getDummyGroup()==null) {
				plpc.setDummyGroup(new MyDummyGroup(plpc));
				plpc.getDummyGroup().setSkipUpdateSRCMethod(true);
			}
		}else {
			plpc.setSrcMethod(0);
		}
	}
	/**
	 * Counts linen delivery days of type B. A null list counts as 0, and the billing method 6
	 * check rejects customers with more than one.
	 */
	public int countCustomerBDeliveryDays(Customer customer) {
		int countBdays=0;
		if(customer.getLinenDeliveryDays()!=null) {
			Iterator<?> itDays = customer.getLinenDeliveryDays().iterator();
			while(itDays.hasNext()) {
				DeliveryDay custDay = (DeliveryDay)itDays.next();
				if(custDay.getDeliveryType()=='B') countBdays++;
			}
		}
		return countBdays;
	}
	/**
	 * PLC048
	 * Validate product : if bm6 is allowed product needs to have correctly set up ProductGroupBM6DelDays
	 * Conditions checked: delDaysPerWeek not null
	 * 					   delDaysPerWeek have exactly 7 record,one for each day of the week 
	 *                     circulatingInventoryMultiplier and loadPercentPerDay not null and > 0 for each day of the week
	 */
	private boolean productNotCorrectlySetupBM6(Product product) {
		// Any missing link from product to delivery days per week means not set up. Otherwise
		// exactly 7 entries are required, each with a multiplier and a load percentage above 0.
		// For example, 6 entries return true.
		if(product!=null&&product.getProductGroup()!=null&&product.getProductGroup().getProductGroupBM6()!=null&&product.getProductGroup().getProductGroupBM6().getDelDaysPerWeek()!=null) {
			return 	product.getProductGroup().getProductGroupBM6().getDelDaysPerWeek().size()!=7||
					product.getProductGroup().getProductGroupBM6().getDelDaysPerWeek().stream().anyMatch(p-> p.getCircInventoryMultiplier()==null||p.getCircInventoryMultiplier()<=0.0||p.getLoadPercentPerDay()==null||p.getLoadPercentPerDay()<=0.0);
		}else {
			return true;
		}
	}

	/**
	 * Caches the first non-null grade. A null result is not cached, so the next call queries
	 * again.
	 */
	private QualityGrade getDefaultMatQualityGrade() throws ServerArchipelException {
		if(cachedDefaultMatQualityGrade != null)
			return cachedDefaultMatQualityGrade;
			
		cachedDefaultMatQualityGrade = super.garmentService.getQualityGradeForNewGarment();
		return cachedDefaultMatQualityGrade;		
	}
	
	/**
	 * Converting through the decimal string keeps the value as written. For example, 0.1f becomes
	 * 0.1 instead of the float's exact binary value, 0.10000000149011612. The argument must not be
	 * null.
	 */
	private static Double getFloatAsDouble(Float fValue){
		return Double.valueOf(fValue.toString());
	}

	
}
