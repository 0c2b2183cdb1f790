/*
 * Holds the request context shared by the Route Assistant web services and their helpers: plant,
 * mobile device, user, employee, log file, and a snapshot of the plant's settings and modules. A
 * web service fills it with validateRequest, which checks plant, device and user in that order and
 * reads the settings last; a helper takes the caller's plant and log through
 * initLogFilePlantAndSettings instead. The public getters read their setting or module again on
 * each call, with 0, false or null when a setting cannot be read. toRouteTransaction and
 * storeRouteTransactions turn device transactions into saved route transactions, and the write
 * methods send leveled lines to the shared log.
 */
package obvatia.bl.webservices.ra;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.delivery.DeliveryOrPickUp;
import obvatia.bl.delivery.StraightEvenReturnProcessing;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.Wearer;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.PDContact;
import obvatia.dal.applicationaccess.PDContactCategory;
import obvatia.dal.applicationaccess.PDContactCause;
import obvatia.dal.applicationaccess.PDContactFollowUpNote;
import obvatia.dal.applicationaccess.PDContactFollowUpNoteRASync;
import obvatia.dal.applicationaccess.PDContactRASync;
import obvatia.dal.applicationaccess.PDContactResolution;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.applicationaccess.PDUniqueIdConfiguration;
import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDCustomerSpecialCharge;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDInvoiceLineType;
import obvatia.dal.billing.PDRAStopActionOrder;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.billing.PDRouteTransactionType;
import obvatia.dal.billing.PDRouteTransactionTypeReasonCode;
import obvatia.dal.billing.PDSafetyCheckHistory;
import obvatia.dal.billing.PDSafetyCheckPerTruck;
import obvatia.dal.billing.PDSoilTicketLine;
import obvatia.dal.billing.PDStatement;
import obvatia.dal.billing.PDStop;
import obvatia.dal.billing.PDStopGPSData;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.contract.PDContract;
import obvatia.dal.contract.PDContractsPerCustomer;
import obvatia.dal.customer.PDContactPerson;
import obvatia.dal.customer.PDContactPersonFunction;
import obvatia.dal.customer.PDCostCenter;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerSmartBarcodeHistory;
import obvatia.dal.customer.PDCustomerSurveyType;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDDeliveryPointImage;
import obvatia.dal.customer.PDDeliveryPointOpeningHour;
import obvatia.dal.customer.PDDeliveryScheme;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDFirstDeliveryScheme;
import obvatia.dal.customer.PDGainLostReason;
import obvatia.dal.customer.PDPredefinedContactNotes;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDContainerScan;
import obvatia.dal.delivery.PDContainerType;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.delivery.PDStraightEvenReturn;
import obvatia.dal.delivery.PDTruck;
import obvatia.dal.garment.PDEmblemTemplate;
import obvatia.dal.garment.PDFlag;
import obvatia.dal.garment.PDLocker;
import obvatia.dal.garment.PDMobileDevice;
import obvatia.dal.garment.PDOrderPriority;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDStandardInventory;
import obvatia.dal.garment.PDStockRoomProduct;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.PDWearerAccountabilityHist;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.garment.PDWearerFunction;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDEmployee;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDModification;
import obvatia.dal.product.PDModificationGroup;
import obvatia.dal.product.PDPackContents;
import obvatia.dal.product.PDProductUniqueItemService;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dal.scan.PDUniqueItemNonPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSMobileUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.proxy.MobileAppCode;
import obvatia.dto.ra.TransactionDTO;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.RouteControl;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the Route Assistant web services: the request's plant, mobile device and user, the
 * log of the session on the device, and the plant's settings and modules the device works with.
 * A helper service gets them from the web service that calls it through
 * initLogFilePlantAndSettings, so it writes to the same log.
 */
public abstract class RouteAssistantMobileBasicWS implements MethodObject {

	/** The invoice line types of loss and damage charges. */
	protected static final int LOSS_CHARGE_LINE_TYPE = 9;
	/**
	 * Passed as the TYPE of INVOICELINETYPE by getDamageChargeLineTypeDescription and
	 * getTaxTypeForDamageCharge; like the loss type above, it has to match the stored invoice line
	 * type.
	 */
	protected static final int DAMAGE_CHARGE_LINE_TYPE = 10;

	/**
	 * Taken from the server session manager in both setup paths, so it is whatever session is
	 * current when setup runs.
	 */
	protected Session session;
	protected Plant plant;
	/**
	 * Set from the request in validateRequest; in initLogFilePlantAndSettings it comes from the
	 * plant and is null when no plant is given.
	 */
	protected String plantCode;
	protected String mobileDeviceCode;
	protected MobileDevice mobileDevice;
	protected String username;
	/**
	 * Never null once validateRequest has passed, since a user without an employee gets an empty
	 * Employee; initLogFilePlantAndSettings does not set it.
	 */
	protected Employee emp;
	/** The app version on the device, e.g. 8.1.2. */
	protected String versionPDA;
	/**
	 * Created on first need by validateRequest or getRaLog, or handed in by
	 * initLogFilePlantAndSettings; validateRequest keeps one already present, so all lines of one
	 * object go to one file.
	 */
	protected RALogFile raLog;
	protected ABSResourceBundle res = ABSResourceBundle.getBundle("RouteAssistant_Res");
	/**
	 * SimpleDateFormat keeps state while formatting, so this per-object instance is not to be
	 * shared between threads.
	 */
	protected final SimpleDateFormat sdftLogUS = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	/**
	 * The route control the log prefix names; -1 means none, and any value of 0 or below leaves
	 * the prefix off.
	 */
	private long logRouteControlID = -1;

	// settings
	protected int debugLevel;
	/** Billing methods 1 to 4 in use. */
	protected boolean[] billingMethod = new boolean[4];
	/**
	 * The settings fields are a snapshot taken in readSettings; several public getters below read
	 * the same settings again, for example isSettlementActive for this field, so field and getter
	 * can differ if a setting changes during the request.
	 */
	protected boolean settlementActive;
	protected boolean containerRecordingActive;
	protected int raDataIntegrityChecks;
	/**
	 * True for any non-zero value of RADATAINTEGRITYCHECKS, negative ones included.
	 */
	protected boolean isDataIntegrityChecks;
	protected boolean garmentOrdering;
	protected boolean useRouteCheckInScreen;
	protected boolean deliveryDaysUS;
	protected boolean download0AmountNonExtRentInvLinesOnDDay;
	protected int defaultWearerNr;
	protected int contactFollowUpTime;
	protected int contactStatuses;
	protected int contactCheckRouteStart;
	protected int contactBlockStopDepart;
	protected int settingActivateReplacementFlag;
	protected int raZeroPriceOrdering;
	protected int raAllowNoSignSettlement;
	protected int raShowAccForLastXDays;
	protected int invoiceLineAdjApproveRule;
	protected int raChangesRcDrivingDate;

	// modules
	protected boolean hasUNFCustomModule;
	/**
	 * The module fields are filled in readSettings; the public has... methods of similar names ask
	 * hasModule again on each call, and hasReliefDriver() returns its answer as text rather than
	 * as a boolean.
	 */
	protected boolean hasKNTModuleActive;
	protected boolean hasAUSCustomModule;
	protected boolean hasVertexTaxModule;
	protected boolean hasRouteSorting;
	protected boolean hasTradeSalesWearer;
	protected boolean hasRouteAssistantContactSyncModule;
	protected boolean hasMobileAppAccessTemplate;
	protected boolean hasRASModule;
	protected boolean hasCombinedRouteLogistics;
	protected boolean hasReliefDriver;
	protected boolean hasUniqueItemServiceModule;
	protected boolean hasSmartBarcodes;
	protected boolean hasRAAndroidModule;
	protected boolean hasCreditCardChargeScheduleModule;
	protected boolean hasBudgetProtectionModule;
	protected boolean hasBudgetProtectionMLPModule;
	protected boolean hasNegativeManualInvoiceFlowModule;
	protected boolean hasModuleFirebase;

	/**
	 * Used only by floatSetting, and only when a plant is set; the other setting readers go
	 * through the inherited lookups.
	 */
	protected SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	protected AppServerCache appServerCache;
	protected BillingService billingService;
	protected HelperService helperService;
	protected StraightEvenReturnProcessing straightEvenReturnProcessing;
	protected RAMobileContractManagement raMobileContractManagement;
	protected RAMobileContactSyncService raMobileContactSyncService;
	protected PDARTransaction pdARTransaction;
	protected PDBusinessUnit pdBusinessUnit;
	protected PDContact pdContact;
	protected PDContactCategory pdContactCategory;
	protected PDContactCause pdContactCause;
	protected PDContactFollowUpNote pdContactFollowUpNote;
	protected PDContactFollowUpNoteRASync pdContactFollowUpNoteRASync;
	protected PDContactPerson pdContactPerson;
	protected PDContactPersonFunction pdContactPersonFunction;
	protected PDContactRASync pdContactRASync;
	protected PDContactResolution pdContactResolution;
	protected PDContainer pdContainer;
	protected PDContainerScan pdContainerScan;
	protected PDContainerType pdContainerType;
	protected PDContract pdContract;
	protected PDContractsPerCustomer pdContractsPerCustomer;
	protected PDCostCenter pdCostCenter;
	protected PDCustomer pdCustomer;
	protected PDCustomerSmartBarcodeHistory pdCustomerSmartBarcodeHistory;
	protected PDCustomerSpecialCharge pdCustomerSpecialCharge;
	protected PDCustomerSurveyType pdCustomerSurveyType;
	protected PDDeliveryPoint pdDeliveryPoint;
	protected PDDeliveryPointImage pdDeliveryPointImage;
	protected PDDeliveryPointOpeningHour pdDeliveryPointOpeningHour;
	protected PDDeliveryScheme pdDeliveryScheme;
	protected PDDepartment pdDepartment;
	protected PDDistributionPoint pdDistributionPoint;
	protected PDEmblemTemplate pdEmblemTemplate;
	protected PDEmployee pdEmployee;
	protected PDFinishingMethod pdFinishingMethod;
	protected PDFirstDeliveryScheme pdFirstDeliveryScheme;
	protected PDFlag pdFlag;
	protected PDGainLostReason pdGainLostReason;
	protected PDInvoiceHeader pdInvoiceHeader;
	protected PDInvoiceLine pdInvoiceLine;
	protected PDInvoiceLineType pdInvoiceLineType;
	protected PDLocker pdLocker;
	protected PDMobileDevice pdMobileDevice;
	protected PDModification pdModification;
	protected PDModificationGroup pdModificationGroup;
	protected PDOrderPriority pdOrderPriority;
	protected PDPackContents pdPackContents;
	protected PDPackingNote pdPackingNote;
	protected PDPackingNoteContainer pdPackingNoteContainer;
	protected PDPlant pdPlant;
	protected PDPredefinedContactNotes pdPredefinedContactNotes;
	protected PDProductListPerCustomer pdProductListPerCustomer;
	protected PDProductUniqueItemService pdProductUniqueItemService;
	protected PDQualityGrade pdQualityGrade;
	protected PDRAStopActionOrder pdRAStopActionOrder;
	protected PDReasonCode pdReasonCode;
	protected PDRoute pdRoute;
	protected PDRouteControl pdRouteControl;
	protected PDRouteStop pdRouteStop;
	/**
	 * Saves each converted transaction in storeRouteTransactions; the subclasses in this package
	 * also call create on it directly for transactions they adjust first.
	 */
	protected PDRouteTransaction pdRouteTransaction;
	/**
	 * Loads the full transaction type in toRouteTransaction; the loaded manual-approval flag
	 * decides whether the transaction is approved at once.
	 */
	protected PDRouteTransactionType pdRouteTransactionType;
	protected PDRouteTransactionTypeReasonCode pdRouteTransactionTypeReasonCode;
	protected PDSafetyCheckHistory pdSafetyCheckHistory;
	protected PDSafetyCheckPerTruck pdSafetyCheckPerTruck;
	protected PDScan pdScan;
	protected PDSizeDefinition pdSizeDefinition;
	protected PDSoilTicketLine pdSoilTicketLine;
	protected PDStandardInventory pdStandardInventory;
	protected PDStatement pdStatement;
	protected PDStatus pdStatus;
	protected PDStockRoomProduct pdStockRoomProduct;
	protected PDStop pdStop;
	protected PDStopGPSData pdStopGPSData;
	protected PDStraightEvenReturn pdStraightEvenReturn;
	protected PDSysUserProfile pdSysUserProfile;
	protected PDTaxGroup pdTaxGroup;
	protected PDTruck pdTruck;
	protected PDUniqueIdConfiguration pdUniqueIdConfiguration;
	protected PDUniqueItem pdUniqueItem;
	protected PDUniqueItemFlag pdUniqueItemFlag;
	protected PDUniqueItemNonPool pdUniqueItemNonPool;
	protected PDWearer pdWearer;
	protected PDWearerAccountabilityHist pdWearerAccountabilityHist;
	protected PDWearerEmployment pdWearerEmployment;
	protected PDWearerFunction pdWearerFunction;
	/**
	 * Same type as pdSysUserProfile; validateRequest looks users up through pdSysUserProfile, not
	 * through this field.
	 */
	protected PDSysUserProfile pdSYSUser;

	/**
	 * Checks the request: the plant, the mobile device of the plant and the user must exist.
	 * Opens the log of the device and reads the plant's settings.
	 *
	 * @throws WebServicesException ERR_LOGIN_002 unknown plant, ERR_LOGIN_003 unknown mobile
	 *                              device, ERR_LOGIN_001 unknown user
	 */
	protected void validateRequest(String plantCode, String mobileDeviceCode, String mobileUser, String operationName)
			throws WebServicesException, ServerArchipelException {
		// The codes and user name are stored before any check, so even a rejected request leaves
		// them on the object, and the log opened below is named from the device code.
		this.plantCode = plantCode;
		this.mobileDeviceCode = mobileDeviceCode;
		this.username = mobileUser;
		session = ServerSessionMgr.getCurrentSession();
		// A log already present is kept, so repeated calls on one object write to one file; device
		// T12 and operation Upload give the name RA_T12_Upload.
		if (raLog == null) {
			raLog = new RALogFile("RA_" + mobileDeviceCode + "_" + operationName);
		}
		// Checks run plant first, then device, then user; each failure writes an error line and
		// throws its login code, and readSettings is reached only when all three pass.
		plant = pdPlant.getPlantByCode(plantCode);
		if (plant == null) {
			writeError("Plant " + plantCode + " not found");
			throw new WebServicesException("ERR_LOGIN_002");
		}
		// The device is looked up by code within the plant's ID, so a device code that exists only
		// under another plant counts as unknown.
		mobileDevice = pdMobileDevice.getMobileDevice(mobileDeviceCode, plant.getID());
		if (mobileDevice == null) {
			writeError("Mobile device " + mobileDeviceCode + " not found for plant " + plantCode);
			throw new WebServicesException("ERR_LOGIN_003");
		}
		// The user is looked up by name alone, with no plant in the lookup.
		SysUserProfile sysUser = pdSysUserProfile.getSysUserProfileByUsername(mobileUser);
		if (sysUser == null) {
			writeError("User " + mobileUser + " not found");
			throw new WebServicesException("ERR_LOGIN_001");
		}
		// the user's employee (the driver of the routes), which the user read by name does not carry
		emp = pdEmployee.getEmployeeForSystemUser(sysUser.getID());
		// An empty Employee stands in when none is found, so later code can use emp without a null
		// check.
		emp = emp != null ? emp : new Employee();
		// Read last, since setting and flag pick the plant-level value only once plant is set.
		readSettings();
	}

	/**
	 * Takes the plant and the log of the calling web service and reads the plant's settings.
	 */
	public void initLogFilePlantAndSettings(Plant plant, RALogFile raLog) {
		this.plant = plant;
		// With a null plant, plantCode is null too and every setting falls back to the lookup
		// without a plant.
		this.plantCode = plant == null ? null : plant.getCode();
		// Sharing the caller's log object makes this helper's lines land in the caller's file.
		// Device, user and employee are left as they were, so on this path the device of stored
		// transactions comes only from setMobileDevice.
		this.raLog = raLog;
		this.session = ServerSessionMgr.getCurrentSession();
		readSettings();
	}

	public void setMobileDevice(MobileDevice mobileDevice) {
		this.mobileDevice = mobileDevice;
		// A null device clears mobileDevice but leaves the previous mobileDeviceCode, which still
		// names the file getRaLog opens.
		if (mobileDevice != null) {
			this.mobileDeviceCode = mobileDevice.getCode();
		}
	}

	/**
	 * Each read goes through setting or flag, which log a failure and return 0 or false, so one
	 * unreadable setting does not stop the request; the fields keep these values until
	 * readSettings runs again.
	 */
	private void readSettings() {
		debugLevel = setting("DEBUG_LEVEL");
		billingMethod[0] = flag("BILL1FLATRATEDRENT");
		billingMethod[1] = flag("BILL2RENTBASEDONMIN");
		billingMethod[2] = flag("BILL3CIRCULATINGINV");
		billingMethod[3] = flag("BILL4PIECERENTONLY");
		settlementActive = flag("SETTLEMENTACTIVE");
		containerRecordingActive = flag("CONTAINERRECORDINGACTIVE");
		raDataIntegrityChecks = setting("RADATAINTEGRITYCHECKS");
		isDataIntegrityChecks = raDataIntegrityChecks != 0;
		garmentOrdering = flag("PDAGARMENTORDER");
		useRouteCheckInScreen = flag("USEROUTECHECKINSCREEN");
		deliveryDaysUS = flag("DELIVERYDAYS_US");
		download0AmountNonExtRentInvLinesOnDDay = flag("DOWNLOAD0AMOUNTRENTLINESONDDAY");
		defaultWearerNr = setting("DEFAULTWEARERNR");
		contactFollowUpTime = setting("CONTACTFOLLOWUPTIME");
		contactStatuses = setting("CONTACTSTATUSES");
		contactCheckRouteStart = setting("CONTACTCHECKROUTESTART");
		contactBlockStopDepart = setting("CONTACTBLOCKSTOPDEPART");
		settingActivateReplacementFlag = setting("ACTIVATEREPLACEMENTFLAG");
		raZeroPriceOrdering = setting("RAZEROPRICEORDERING");
		raAllowNoSignSettlement = setting("RAALLOWNOSIGNSETTLEMENT");
		raShowAccForLastXDays = setting("RASHOWACCFORLASTXDAYS");
		invoiceLineAdjApproveRule = setting("INVOICELINEADJAPPROVERULE");
		raChangesRcDrivingDate = setting("RACHANGESRCDRIVINGDATE");

		// The module flags use the inherited hasModule, which is not wrapped in a try here, so an
		// exception from it ends readSettings and the setup that called it.
		hasUNFCustomModule = hasModule(ABSModules.UNFCUSTOM);
		hasKNTModuleActive = hasModule(ABSModules.KNT);
		hasAUSCustomModule = hasModule(ABSModules.AUSCUSTOM);
		hasVertexTaxModule = hasModule(ABSModules.VERTEXTAX);
		hasRouteSorting = hasModule(ABSModules.ROUTESORTING);
		hasTradeSalesWearer = hasModule(ABSModules.TRADESALESWEARER);
		hasRouteAssistantContactSyncModule = hasModule(ABSModules.ROUTEASSISTANTCONTACTSYNC);
		hasMobileAppAccessTemplate = hasModule(ABSModules.MOBILEAPPACCESSTEMPLATE);
		hasRASModule = hasModule(ABSModules.RAS);
		hasCombinedRouteLogistics = hasModule(ABSModules.COMBINEDROUTELOGISTICS);
		hasReliefDriver = hasModule(ABSModules.RELIEFDRIVER);
		hasUniqueItemServiceModule = hasModule(ABSModules.UNIQUEITEMSERVICE);
		hasSmartBarcodes = hasModule(ABSModules.SMARTBARCODES);
		hasRAAndroidModule = hasModule(ABSModules.ROUTEASSISTANTANDROID);
		hasCreditCardChargeScheduleModule = hasModule(ABSModules.CREDITCARDINTERFACE);
		hasBudgetProtectionModule = hasModule(ABSModules.BUDGETPROTECTION);
		hasBudgetProtectionMLPModule = hasModule(ABSModules.BUDGETPROTECTIONMLP);
		hasNegativeManualInvoiceFlowModule = hasModule(ABSModules.NEGATIVEMANUALINVOICEFLOW);
		hasModuleFirebase = hasModule(ABSModules.ROUTEASSISTANTFIREBASE);
	}

	/**
	 * The plant's value of a numeric setting; 0 when it cannot be read.
	 */
	protected int setting(String name) {
		// With no plant the global value is read, otherwise the plant's; any exception is logged
		// and gives 0, so 0 means either the stored value or an unreadable setting.
		try {
			return plant == null ? getIntSettingValue(name) : getIntSettingValue(plant, name);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot read system setting " + name);
			return 0;
		}
	}

	/**
	 * Same rules as setting: plant-level value when a plant is set, false on any exception.
	 */
	protected boolean flag(String name) {
		try {
			return plant == null ? getBooleanSettingValue(name) : getBooleanSettingValue(plant, name);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot read system setting " + name);
			return false;
		}
	}

	protected float floatSetting(String name) {
		try {
			// With a plant the value comes from systemSettingsAndModulesMgr, without one from the
			// inherited lookup; a null result and any exception, one from a null manager included,
			// give 0.
			Float value = plant == null ? getFloatSettingValue(name) : systemSettingsAndModulesMgr.getFloatSettingValue(plant, name);
			return value == null ? 0f : value;
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot read system setting " + name);
			return 0f;
		}
	}

	protected String stringSetting(String name) {
		try {
			// Unlike the numeric readers, a failure gives null, so callers of the string getters
			// below may receive null.
			return plant == null ? getStringSettingValue(name) : getStringSettingValue(plant, name);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Cannot read system setting " + name);
			return null;
		}
	}

	// ---------------------------------------------------------------- settings sent to the device

	public boolean hasSettlementAdjDelQty() {
		// The getters from here on read their setting again on each call instead of using the
		// readSettings fields; a numeric setting counts as on when non-zero, so 1, 2 or -1 all
		// give true.
		return setting("SETTLEMENTADJDELIVERQTY") != 0;
	}

	public boolean isGarmentOrdering() {
		// Same PDAGARMENTORDER setting as the garmentOrdering field, read here with setting rather
		// than flag.
		return setting("PDAGARMENTORDER") != 0;
	}

	public boolean hasWearerInvPrice() {
		return setting("WEARERINVENTPRICE") != 0;
	}

	public String getLaundryCode() {
		return stringSetting("LAUNDRYCODE");
	}

	public boolean isAllowInvoiceAdjust() {
		return setting("PDAINVOICEADJUST") != 0;
	}

	public int getDefaultWearerNr() {
		// Same value as the defaultWearerNr field, read again from the settings.
		return setting("DEFAULTWEARERNR");
	}

	public boolean hasVoiceRecording() {
		return setting("PDAVOICERECORDING") != 0;
	}

	public boolean hasModuleContract() {
		// Asks the same module as hasRouteAssitantContractModule further down.
		return hasModule(ABSModules.ROUTEASSISTANTCONTRACT);
	}

	public boolean isSettlementActive() {
		// Same setting as the settlementActive field, read here as a number rather than with flag.
		return setting("SETTLEMENTACTIVE") != 0;
	}

	public int getStopOrderChange() {
		return setting("STOPORDERCHANGE");
	}

	public boolean isAutoSyncStop() {
		return setting("PDAAUTOSYNCSTOP") != 0;
	}

	public boolean isAutoSyncRoute() {
		return setting("PDAAUTOSYNCROUTE") != 0;
	}

	public boolean isEditDelQty() {
		return setting("PDAEDITDELIVERQTY") != 0;
	}

	public boolean hasContactManagerModule() {
		return hasModule(ABSModules.CONTACTMANAGER);
	}

	public boolean hasWISBasisModule() {
		return hasModule(ABSModules.WISBASIS);
	}

	public boolean hasRASModule() {
		return hasModule(ABSModules.RAS);
	}

	public boolean hasModuleNav() {
		return hasModule(ABSModules.ROUTEASSISTANTNAVIGATION);
	}

	public boolean hasPDADelPickUp() {
		return setting("PDADELIVERPICKUP") != 0;
	}

	public boolean isQuitContract() {
		return setting("PDAALLOWQUITCONTRACT") != 0;
	}

	public boolean isTempStop() {
		return setting("PDAALLOWTEMPSTOP") != 0;
	}

	public int getProductSelect() {
		return setting("PDAPRODUCTSELECT");
	}

	public boolean isSoilCountLoss() {
		return setting("SOILCOUNTLOSS") != 0;
	}

	public float getSoilDeviationPercentage() {
		// 0 when the setting is not set, null or unreadable.
		return floatSetting("SOILDEVIATIONPERCENTAGE");
	}

	public int getShowRememberMeCredentials() {
		return setting("SHOWREMEMBERMECREDENTIALS");
	}

	public String getPdaSettingsPassword() {
		// Null when the setting cannot be read.
		return stringSetting("PDASETTINGSPASSWORD");
	}

	public int getUnloadActive() {
		return setting("UNLOAD_ACTIVE");
	}

	public boolean isScanContanerActive() {
		return setting("SCAN_CONTAINER_ACTIVE") != 0;
	}

	public boolean hasSoilScanModule() {
		return hasModule(ABSModules.ROUTEASSISTANTSOILSCAN);
	}

	public int getLockerNumberNumeric() {
		return setting("LOCKERNUMBERNUMERIC");
	}

	public int getCaptureGPS() {
		return setting("CAPTUREGPSLOCATION");
	}

	public int getGoogleMapsNagivation() {
		return setting("GOOGLEMAPSNAVIGATION");
	}

	public String hasReliefDriver() {
		// Returns "true" or "false" as text, unlike the boolean hasReliefDriver field filled from
		// the same module.
		return Boolean.toString(hasModule(ABSModules.RELIEFDRIVER));
	}

	public boolean isSelectDrivingDate() {
		return setting("PDASELECTDRIVINGDATE") != 0;
	}

	public boolean hasUhfReaderModule() {
		return hasModule(ABSModules.UHFREADER);
	}

	public int getChangesWeekRelatedToMax() {
		return setting("CHANGESWEEKRELATEDTOMAX");
	}

	public boolean isChangesWeekRelatedToMaxDefault() {
		return setting("ISCHANGESWEEKRELATEDTOMAXDEFAULT") != 0;
	}

	public boolean isPdaAllowCashPayment() {
		return setting("PDAALLOWCASHPAYMENT") != 0;
	}

	public boolean isRaShowDepartment() {
		return setting("RASHOWDEPARTMENT") != 0;
	}

	public boolean hasRouteAssitantContractModule() {
		return hasModule(ABSModules.ROUTEASSISTANTCONTRACT);
	}

	public boolean hasBudgetProtectionMLPModule() {
		return hasModule(ABSModules.BUDGETPROTECTIONMLP);
	}

	public boolean isInsuranceMLPReadOnly() {
		return setting("INSURANCEMLPREADONLY") != 0;
	}

	public boolean isInsuranceMMPReadOnly() {
		return setting("INSURANCEMMPREADONLY") != 0;
	}

	public int getContactFollowUpTime() {
		// Same value as the contactFollowUpTime field, read again.
		return setting("CONTACTFOLLOWUPTIME");
	}

	public int getRaShowConsumptionPoint() {
		return setting("RASELECTWEARERCPL");
	}

	public int getRaReplaceLossGarment() {
		return setting("RAREPLACELOSSGARMENT");
	}

	public boolean hasAUSCustomModule() {
		return hasModule(ABSModules.AUSCUSTOM);
	}

	public boolean isPdaInvoiceAdjust() {
		return setting("PDAINVOICEADJUST") != 0;
	}

	public boolean hasUniqueItemServiceModule() {
		return hasModule(ABSModules.UNIQUEITEMSERVICE);
	}

	public int getRaAutoUseCODOpenPayment() {
		// 0 means off: RAMobileInvoicing.processApplyOpenPaymentToInvoice returns at once on 0 and
		// applies open payments for any other value.
		return setting("RAAUTOUSECODOPENPAYMENT");
	}

	public boolean hasMobileAppAccessTemplate() {
		return hasModule(ABSModules.MOBILEAPPACCESSTEMPLATE);
	}

	public boolean hasBillingMethod6() {
		return hasModule(ABSModules.BILLINGMETHOD6);
	}

	public boolean hasMatTransport() {
		return hasModule(ABSModules.MATTRANSPORT);
	}

	public boolean hasRouteAssistantOneOffOrder() {
		return hasModule(ABSModules.ROUTEASSISTANTONEOFFORDER);
	}

	public int getRaShowDelPointDesc() {
		return setting("RASHOWDELPOINTDESC");
	}

	public int getRaShowSelectStopInfo() {
		return setting("RASHOWSELECTSTOPINFO");
	}

	public int getRaShowGarmentInfo() {
		return setting("RASHOWGARMENTINFO");
	}

	public boolean isDeliveryPickUpScanCheckFM() {
		return setting("DELIVERYPICKUPSCANCHECKFM") != 0;
	}

	public boolean hasModuleFirebase() {
		return hasModule(ABSModules.ROUTEASSISTANTFIREBASE);
	}

	public boolean hasTeleservices() {
		return hasModule(ABSModules.TELESERVICES);
	}

	public int getSoilDeviationOptions() {
		return setting("SOILDEVIATIONOPTIONS");
	}

	public int getAutoSoilCountOptions() {
		return setting("AUTOSOILCOUNTOPTIONS");
	}

	public boolean isActiveTrucksOnRA() {
		return setting("ACTIVETRUCKSONRA") != 0;
	}

	public boolean isDisplayStreet2() {
		return setting("DISPLAYSTREET2") != 0;
	}

	public boolean isDisplayStreet3() {
		return setting("DISPLAYSTREET3") != 0;
	}

	public boolean hasPDANoSignatureButton() {
		return setting("PDANOSIGNATUREBUTTON") != 0;
	}

	public int getWeeksWarnLossCharge() {
		return setting("WEEKSWARNLOSSCHARGE");
	}

	public boolean isShowWorkOrders() {
		return setting("SHOWWO") != 0;
	}

	public int getShowWoForLastXDays() {
		// Passed as the work order day window when RAMobileGarmentOrdering exports wearers.
		return setting("RASHOWWOFORLASTXDAYS");
	}

	public boolean isShowAccountability() {
		return setting("SHOWACCOUNTABILITY") != 0;
	}

	public int getMaxWearersPDA() {
		// The plant's wearer maximum; RAMobileGarmentOrdering uses it only while its own
		// maxWearersPDA is negative, which it is until set.
		return setting("MAXWEARERSPDA");
	}

	public boolean isEmailInvoices() {
		// RAMobileInvoicing collects the invoices named by statement transactions when this or
		// isEmailStatement is on.
		return setting("EMAILINVOICES") != 0;
	}

	public boolean isEmailStatement() {
		return setting("EMAILSTATEMENT") != 0;
	}

	public boolean hasRouteSortingModule() {
		return hasModule(ABSModules.ROUTESORTING);
	}

	public int getRouteCodeCheck() {
		return setting("ROUTECODECHECK");
	}

	public boolean hasMerchandiseBuyoutChargeModule() {
		return hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE);
	}

	public boolean hasSmartBarcodesModule() {
		return hasModule(ABSModules.SMARTBARCODES);
	}

	public String getDamageChargeLineTypeDescription() throws ServerArchipelException {
		// Needs plant and its language to be set; the description is looked up for line type 10 in
		// that language.
		return pdInvoiceLineType.getDescriptionByType(DAMAGE_CHARGE_LINE_TYPE, plant.getLanguage().getID());
	}

	public boolean hasRouteAssistantBillDamageModule() {
		return hasModule(ABSModules.ROUTEASSISTANTBILLDAMAGE);
	}

	public int getLossChargeInventoryType() {
		return setting("LOSSCHARGEINVENTORYTYPE");
	}

	public int getRaReplacementAutoreturn() {
		return setting("RAREPLACEMENTAUTORETURN");
	}

	public int getRaWearerSortOrder() {
		return setting("RAWEARERSORTORDER");
	}

	public int getRaWearerInvoiceSummary() {
		return setting("RAWEARERINVOICESUMMARY");
	}

	public boolean isRaAllowWearerFullCredit() {
		return setting("RAALLOWWEARERFULLCREDIT") != 0;
	}

	public int getRaShowTotalToPay() {
		return setting("RASHOWTOTALTOPAY");
	}

	public boolean hasUNFCustomModule() {
		return hasModule(ABSModules.UNFCUSTOM);
	}

	public boolean hasRouteAssistantFullCreditModule() {
		return hasModule(ABSModules.ROUTEASSISTANTFULLCREDIT);
	}

	public int getRaMandatorySoilCount() {
		return setting("RAMANDATORYSOILCOUNT");
	}

	public boolean hasRouteAssistantDeliveryScanModule() {
		return hasModule(ABSModules.ROUTEASSISTANTDELIVERYSCAN);
	}

	public int getRaBlockWearerActions() {
		return setting("RABLOCKWEARERACTIONS");
	}

	public boolean hasVertexTaxModule() {
		return hasModule(ABSModules.VERTEXTAX);
	}

	public int getMakeCircEqualToMaxOnChangeMax() {
		return setting("MAKECIRC=MAXONCHANGEMAX");
	}

	public double getRaGPSAllowedDistance() {
		// The float setting widened to double; 0 when unreadable.
		return floatSetting("RAGPSALLOWEDDISTANCE");
	}

	public String getLengthUnit() {
		return stringSetting("LENGTHUNIT");
	}

	public String getRaPovScanBypassAllowed() {
		// Returned as text, null when the setting cannot be read.
		return stringSetting("RAPOVSCANBYPASSALLOWED");
	}

	public boolean hasFacilityServiceModule() {
		return hasModule(ABSModules.FACILITYSERVICE);
	}

	public int getRaInvoiceLinesSortOrder() {
		return setting("RAINVOICELINESORTORDER");
	}

	public String getSrcProtectsAgainstOnRa() {
		return stringSetting("SRCPROTECTSAGAINSTONRA");
	}

	public int getQuitWearerInvWithWOInProgress() {
		return setting("QUITWEARERINVWITHWOINPROG");
	}

	public boolean hasRouteAssistantContactSyncModule() {
		return hasModule(ABSModules.ROUTEASSISTANTCONTACTSYNC);
	}

	// ---------------------------------------------------------------- version, plant and log

	/**
	 * The app version as a number of its digits, e.g. 8.0.0 gives 800; -1 when unknown.
	 */
	public double getRAVersion() {
		// Keeps only the digits and reads them as one number: 8.1.2 gives 812, 8.0.0 gives 800 and
		// 7.9.9 gives 799, so the 800 threshold in RAMobileGarmentOrdering separates 8.x from 7.x;
		// 8.10 and 8.1.0 both give 810. A null or digit-free version gives -1.
		String digits = versionPDA == null ? "" : versionPDA.replaceAll("[^\\d]", "");
		return digits.isEmpty() ? -1 : Double.parseDouble(digits);
	}

	public Plant getPlant() {
		return plant;
	}

	public RALogFile getRaLog() {
		if (raLog == null) {
			// Created here when no setup opened one; the name has no operation part and is just
			// RA_ when the device code is null.
			raLog = new RALogFile("RA_" + (mobileDeviceCode == null ? "" : mobileDeviceCode));
		}
		return raLog;
	}

	/**
	 * Stores the device's transactions as route transactions of their type, for the office to
	 * see and, where the type asks for it, approve.
	 *
	 * @return the stored route transactions, in the order of the list
	 */
	protected List<RouteTransaction> storeRouteTransactions(List<TransactionDTO> transactions) throws ServerArchipelException {
		// Null input gives an empty list; transactions are converted and created one at a time in
		// list order, and an exception from either step ends the loop without returning the list.
		List<RouteTransaction> stored = new ArrayList<>();
		if (transactions == null) {
			return stored;
		}
		for (TransactionDTO transaction : transactions) {
			RouteTransaction rt = toRouteTransaction(transaction);
			pdRouteTransaction.create(rt);
			stored.add(rt);
		}
		return stored;
	}

	/**
	 * A new, unsaved route transaction with the type, links, values and times of the device's
	 * transaction. Types that need no manual approval are approved at once.
	 */
	protected RouteTransaction toRouteTransaction(TransactionDTO dto) throws ServerArchipelException {
		RouteTransaction rt = new RouteTransaction();
		// The type is loaded before the approval check below, since the manual-approval flag comes
		// from the loaded type, not from the device.
		rt.setRouteTransactionType(new RouteTransactionType(dto.getType()));
		pdRouteTransactionType.load(rt.getRouteTransactionType());
		// One timestamp serves both approval and import, so an auto-approved transaction shows the
		// same time in both.
		LocalDateTime now = LocalDateTime.now();
		// Types that need no manual approval get status 1, the import time and the current system
		// user as approver; others keep the defaults of a new RouteTransaction.
		if (!rt.getRouteTransactionType().isApproveManually_YN()) {
			rt.setApprovalStatus(1);
			rt.setApprovalTimestamp(now);
			rt.setApprovedBySystemUserID(ServerSessionMgr.getCurrentSysUserID());
		}
		// May be null, as on the helper path when setMobileDevice was not called.
		rt.setMobileDevice(mobileDevice);
		// Links are set only for IDs above 0, so a stop ID of 0 or -1 from the device leaves the
		// transaction without a stop; the route ID becomes a route control.
		if (positive(dto.getRouteID())) {
			rt.setRouteControl(new RouteControl(dto.getRouteID()));
		}
		if (positive(dto.getStopID())) {
			rt.setStop(new Stop(dto.getStopID()));
		}
		if (positive(dto.getCustomerID())) {
			rt.setCustomerLink(new CustomerLink(dto.getCustomerID()));
		}
		if (positive(dto.getWearerID())) {
			rt.setWearer(new Wearer(dto.getWearerID()));
		}
		if (positive(dto.getWearerInvID())) {
			rt.setWearerInventory(new WearerInventory(dto.getWearerInvID()));
		}
		if (positive(dto.getReasonCodeID())) {
			rt.setReasonCode(new ReasonCode(dto.getReasonCodeID()));
		}
		// Copied as sent, 0 included, unlike the links above.
		if (dto.getCreationSystemUserID() != null) {
			rt.setCreationSystemUserID(dto.getCreationSystemUserID());
		}
		if (dto.getCreationTimestamp() != null) {
			// Device times are converted with the app version, so versionPDA has to be set before
			// conversion for getRAVersion to give the device's version rather than -1.
			rt.setPdaCreationTimestamp(ABSMobileUtils.fromLongToLocalDateTimeForMobile(dto.getCreationTimestamp(), MobileAppCode.RA, getRAVersion()));
		}
		if (dto.getTransactionDtoID() != null) {
			rt.setDeviceTransaction_ID(dto.getTransactionDtoID());
		}
		// Set for every transaction, approved or not.
		rt.setImportedTimestamp(now);
		if (dto.getLongDate1() != null) {
			rt.setDateValue1(ABSMobileUtils.fromLongToLocalDateTimeForMobile(dto.getLongDate1(), MobileAppCode.RA, getRAVersion()));
		}
		if (dto.getLongDate2() != null) {
			rt.setDateValue2(ABSMobileUtils.fromLongToLocalDateTimeForMobile(dto.getLongDate2(), MobileAppCode.RA, getRAVersion()));
		}
		// long1 to long11 map in order to numberValue1 to numberValue11; a null leaves the field
		// at its default, as do null strings and doubles below.
		Long[] numbers = { dto.getLong1(), dto.getLong2(), dto.getLong3(), dto.getLong4(), dto.getLong5(), dto.getLong6(),
				dto.getLong7(), dto.getLong8(), dto.getLong9(), dto.getLong10(), dto.getLong11() };
		if (numbers[0] != null) rt.setNumberValue1(numbers[0]);
		if (numbers[1] != null) rt.setNumberValue2(numbers[1]);
		if (numbers[2] != null) rt.setNumberValue3(numbers[2]);
		if (numbers[3] != null) rt.setNumberValue4(numbers[3]);
		if (numbers[4] != null) rt.setNumberValue5(numbers[4]);
		if (numbers[5] != null) rt.setNumberValue6(numbers[5]);
		if (numbers[6] != null) rt.setNumberValue7(numbers[6]);
		if (numbers[7] != null) rt.setNumberValue8(numbers[7]);
		if (numbers[8] != null) rt.setNumberValue9(numbers[8]);
		if (numbers[9] != null) rt.setNumberValue10(numbers[9]);
		if (numbers[10] != null) rt.setNumberValue11(numbers[10]);
		if (dto.getString1() != null) rt.setStringValue1(dto.getString1());
		if (dto.getString2() != null) rt.setStringValue2(dto.getString2());
		if (dto.getString3() != null) rt.setStringValue3(dto.getString3());
		if (dto.getString4() != null) rt.setStringValue4(dto.getString4());
		if (dto.getString5() != null) rt.setStringValue5(dto.getString5());
		if (dto.getDouble1() != null) rt.setDoubleValue1(dto.getDouble1());
		if (dto.getDouble2() != null) rt.setDoubleValue2(dto.getDouble2());
		if (dto.getDouble3() != null) rt.setDoubleValue3(dto.getDouble3());
		if (dto.getDouble4() != null) rt.setDoubleValue4(dto.getDouble4());
		if (dto.getDouble5() != null) rt.setDoubleValue5(dto.getDouble5());
		return rt;
	}

	/**
	 * The time of day of a date and time the device sent, or null.
	 */
	protected Time getTimeValue(Long value) {
		// Null in, null out; otherwise the device value is converted with the app version and its
		// milliseconds kept as a Time.
		return value == null ? null : new Time(ABSMobileUtils.fromLongToTimestampForMobile(value, MobileAppCode.RA, getRAVersion()).getTime());
	}

	private static boolean positive(Long value) {
		return value != null && value > 0;
	}

	/**
	 * The route control the following log lines are about.
	 */
	protected void setLogRouteControlID(long routeControlID) {
		// Stays in force for every later log line of this object until changed; 0 or below turns
		// the prefix off.
		this.logRouteControlID = routeControlID;
	}

	private String prefix(String message) {
		// Route control 4512 with the log's route control option on gives "[RC 4512] " before the
		// message; otherwise the message is unchanged.
		return (logRouteControlID > 0 && getRaLog().isLoggingRouteControlId() ? "[RC " + logRouteControlID + "] " : "") + message;
	}

	protected void writeMessage(String message) {
		// Written with level 1; warnings use 2 and errors 3.
		getRaLog().write(prefix(message), 1);
	}

	/**
	 * Lines of a detail level above the plant's debug level are left out.
	 */
	protected void writeMessage(String message, int detailLevel) {
		// The threshold is the debug level but never below 2: with debugLevel 0, detail levels 1
		// and 2 are written and a level 6 line is dropped; with debugLevel 6 it is written.
		// Written lines go out at level 1 whatever their detail level.
		if (detailLevel <= Math.max(debugLevel, 2)) {
			writeMessage(message);
		}
	}

	protected void writeDebug(String message) {
		// Written only when the plant's DEBUG_LEVEL is above 0, and then at level 1.
		if (debugLevel > 0) {
			writeMessage(message);
		}
	}

	protected void writeWarning(String message) {
		// Level 2, with no detail-level filter, so warnings are always written.
		getRaLog().write(prefix(message), 2);
	}

	protected void writeError(String message) {
		getRaLog().write(prefix(message), 3);
	}

	protected void writeError(String message, Exception e) {
		writeError(message);
		if (e != null) {
			// The log line comes first; the exception itself goes to the server handler, not to
			// the device log.
			ExceptionHandlerServer.handleWithLogOnly(e, message);
		}
	}

	// ---------------------------------------------------------------- shared route work

	/**
	 * The tax type of loss charges; 0 (no tax) for a customer that is not taxable.
	 */
	protected int getTaxTypeForLoss(Stop stop) throws ServerArchipelException {
		return getTaxTypeOfLineType(stop, LOSS_CHARGE_LINE_TYPE);
	}

	/**
	 * The tax type of damage charges; 0 (no tax) for a customer that is not taxable.
	 */
	protected int getTaxTypeForDamageCharge(Stop stop) throws ServerArchipelException {
		return getTaxTypeOfLineType(stop, DAMAGE_CHARGE_LINE_TYPE);
	}

	private int getTaxTypeOfLineType(Stop stop, int lineType) throws ServerArchipelException {
		// A stop without a customer is treated as taxable and falls through to the lookup; a
		// customer that is not taxable gets 0 without a query. The stop itself must not be null.
		if (stop.getCustomer() != null && !stop.getCustomer().isTaxable()) {
			return 0;
		}
		// No INVOICELINETYPE row for the type gives the default 0, the same as no tax.
		return (int) SqlRunner.firstLong("select TAXTYPE from INVOICELINETYPE where TYPE = ?", 0, lineType);
	}

	/**
	 * The opening hours of the delivery point (the stop's when none is given).
	 */
	@SuppressWarnings("unchecked")
	protected List<DeliveryPointOpeningHour> exportAllBusinessHoursData(Stop stop, DeliveryPoint deliveryPoint) throws ServerArchipelException {
		// A given delivery point wins; the stop is used only when it is null, and then the stop
		// must not be null.
		DeliveryPoint point = deliveryPoint != null ? deliveryPoint : stop.getDeliveryPoint();
		// A point with ID 0 or below has no stored opening hours, so an empty list is returned.
		if (point == null || point.getID() <= 0) {
			return new ArrayList<>();
		}
		// Copied into a new list the caller may change.
		return new ArrayList<DeliveryPointOpeningHour>(pdDeliveryPointOpeningHour.loadAll(point.getID()));
	}

	/**
	 * Soil count lines of the deliveries and pick-ups are not to be written back at the end of the
	 * route: their update flag is taken off.
	 */
	protected void removeUpdateFlagForSoilCountLines(ArrayList<DeliveryOrPickUp> deliveriesAndPickUps) {
		if (deliveriesAndPickUps == null) {
			return;
		}
		for (DeliveryOrPickUp deliveryOrPickUp : deliveriesAndPickUps) {
			// Only lines flagged 'U' are cleared to ' '; lines with other flags, and entries
			// without a soil count line, are left as they are.
			if (deliveryOrPickUp.getSoilCountLine() != null && deliveryOrPickUp.getSoilCountLine().getDbFlag() == 'U') {
				deliveryOrPickUp.getSoilCountLine().setDbFlag(' ');
			}
		}
	}

	/**
	 * Checks a wearer inventory change sent by the device.
	 *
	 * @return an empty text when the change may be made, otherwise why not
	 */
	protected String checkValidEditWearerInvTrans(RouteTransaction routeTrans, Customer customer) throws ServerArchipelException {
		if (customer == null) {
			// Without a customer the change is refused, naming the route transaction's ID.
			return "No customer for the wearer inventory change of route transaction " + routeTrans.getID();
		}
		Wearer wearer = routeTrans.getWearer();
		if (wearer == null) {
			// A transaction without a wearer has nothing to compare, so the change passes.
			return "";
		}
		// The wearer's customer is read from the database; an unknown wearer gives -1 and is
		// reported as not belonging to the customer.
		long wearerCustomerID = SqlRunner.firstLong("select CUSTOMER_ID from WEARER where WEARER_ID = ?", -1, wearer.getID());
		if (wearerCustomerID != customer.getID()) {
			return "Wearer " + wearer.getID() + " does not belong to customer " + customer.getNumber();
		}
		return "";
	}
}
