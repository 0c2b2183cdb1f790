package obvatia.bl.webservice.blweb;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.contract.ContractService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerService;
import obvatia.bl.customer.WebServiceLog;
import obvatia.bl.garment.GarmentService;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.customer.PDContactPerson;
import obvatia.dal.customer.PDCostCenter;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDCustomerLockerManagement;
import obvatia.dal.customer.PDDefResidualValueScheme;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDDeliveryPointOpeningHour;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDGainLostReason;
import obvatia.dal.customer.PDMatColor;
import obvatia.dal.customer.PDMatOrderingInfo;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDResidualValueScheme;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.customer.PDTransportArticle;
import obvatia.dal.customer.PDWebServiceLog;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.garment.PDCustomerGarmentDispenser;
import obvatia.dal.garment.PDEmblemTemplate;
import obvatia.dal.garment.PDFinishingCode;
import obvatia.dal.garment.PDLocker;
import obvatia.dal.garment.PDOrderPriority;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.garment.PDWearerFunction;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDBusinessUnitActivities;
import obvatia.dal.plant.PDEmployee;
import obvatia.dal.plant.PDPlantDepartment;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDModification;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductFinishingMethod;
import obvatia.dal.product.PDProductGroup;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;

import java.sql.Date;
import java.sql.Time;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;

import jakarta.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the web services that maintain customer data (departments, distribution and delivery
 * points, customer product lists, wearers): the request header's transaction type, the answer
 * (msgResponse), the web service log that makes a request idempotent, and the checks of the
 * request values shared by the services. Each instance serves the plant of the session it was
 * made in.
 */
public abstract class InterfaceBOSGenericWebSrv implements MethodObject {

	/** A handled exception is logged unless the log level is 2. */
	protected int levelLog = 1;
	/** Whether the request is written to the web service log. */
	protected boolean createWebServiceLog = true;
	/**
	 * The answer of the current request. It is replaced at the start of each request by
	 * initializeWebServiceForUsage.
	 */
	protected ABSServiceResponse msgResponse = new ABSServiceResponse();
	/**
	 * Set in postConstruct; the instance serves this session's plant.
	 */
	protected Session session;
	protected final Logger logger = LogManager.getLogger(getClass());

	/**
	 * Licences are read once, at construction. An instance does not see a later licence change.
	 */
	protected boolean hasWS_WEARERS;
	protected boolean hasWS_WEARERINVENTORY;
	protected boolean hasWS_PLPC;
	protected boolean hasWS_DEPARTMENT;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	protected GarmentService garmentService;
	protected ContractService contractService;
	protected CustomerService customerService;
	protected PDWebServiceLog pdWebServiceLog;
	protected PDCustomer pdCustomer;
	protected PDProductListPerCustomer pdProductListPerCustomer;
	protected PDDepartment pdDepartment;
	protected PDDistributionPoint pdDistributionPoint;
	protected PDDeliveryPoint pdDeliveryPoint;
	protected PDDeliveryPointOpeningHour pdDeliveryPointOpeningHour;
	protected PDCostCenter pdCostCenter;
	protected PDContactPerson pdContactPerson;
	protected PDMatOrderingInfo pdMatOrderingInfo;
	protected PDMatColor pdMatColor;
	protected PDCustomerLockerManagement pdCustomerLockerManagement;
	protected PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	protected PDResidualValueScheme pdResidualValueScheme;
	protected PDDefResidualValueScheme pdDefResidualValueScheme;
	protected PDGainLostReason pdGainLossReason;
	protected PDStandardDelivery pdStandardDelivery;
	protected PDStandardDeliveryLine pdStandardDeliveryLine;
	protected PDTransportArticle pdTransportArticle;
	protected PDPackingNote pdPackingNote;
	protected PDWearer pdWearer;
	protected PDWearerEmployment pdWearerEmployment;
	protected PDWearerInventory pdWearerInventory;
	protected PDWearerFunction pdWearerFunction;
	protected PDLocker pdLocker;
	protected PDWorkOrder pdWorkOrder;
	protected PDOrderPriority pdOrderPriority;
	protected PDReasonCode pdReasonCode;
	protected PDCustomerGarmentDispenser pdCustomerGarmentDispenser;
	protected PDEmblemTemplate pdEmblemTemplate;
	protected PDFinishingCode pdFinishingCode;
	protected PDProduct pdProduct;
	protected PDProductGroup pdProductGroup;
	protected PDProductSize pdProductSize;
	protected PDProductFinishingMethod pdProductFinishingMethod;
	protected PDSizeDefinition pdSizeDefinition;
	protected PDFinishingMethod pdFinishingMethod;
	protected PDModification pdModification;
	protected PDUniqueItem pdUniqueItem;
	protected PDEmployee pdEmployee;
	protected PDBusinessUnit pdBusinessUnit;
	protected PDBusinessUnitActivities pdBusinessUnitActivities;
	protected PDPlantDepartment pdPlantDepartment;

	/**
	 * Takes the session the instance was made in and reads which web services are licensed.
	 */
	@PostConstruct
	public void postConstruct() throws ABSWebServiceException, ServerArchipelException {
		// The bean must be made inside a session; without one it cannot be built (ABS001).
		session = ServerSessionMgr.getCurrentSession();
		if (session == null) {
			throw new ABSWebServiceException("ABS001", "No session for the web service");
		}
		hasWS_WEARERS = systemSettingsAndModulesMgr.hasModule(ABSModules.WS_WEARERS);
		hasWS_WEARERINVENTORY = systemSettingsAndModulesMgr.hasModule(ABSModules.WS_WEARERINVENTORY);
		hasWS_PLPC = systemSettingsAndModulesMgr.hasModule(ABSModules.WS_PLPC);
		hasWS_DEPARTMENT = systemSettingsAndModulesMgr.hasModule(ABSModules.WS_DEPARTMENT);
	}

	/**
	 * Starts a request: a fresh answer, refused (ABS001) when the web service is not licensed.
	 */
	protected void initializeWebServiceForUsage(boolean hasModule, ABSModules module) throws ABSWebServiceException {
		// The answer is renewed before the licence check, so a refused request does not carry the
		// previous request's answer. The code starts empty, not null.
		msgResponse = new ABSServiceResponse();
		msgResponse.setCode("");
		if (!hasModule) {
			throw new ABSWebServiceException("ABS001", "The web service " + module.name() + " is not licensed");
		}
	}

	// ---------------------------------------------------------------- transaction type

	/**
	 * A new record; with create-or-update when the record does not exist yet (no ID).
	 */
	protected boolean isAddMode(ABSServiceHeader header, long recordID) {
		// With CreateOrUpdate, exactly one of add and update holds. Example: record ID 0 is an
		// add, record ID 15 is an update.
		return isTransactionType(header, "New", "Add") || (isCreateOrUpdateMode(header) && recordID <= 0);
	}

	/**
	 * A change of a record; with create-or-update when the record exists.
	 */
	protected boolean isUpdateMode(ABSServiceHeader header, long recordID) {
		return isTransactionType(header, "Update") || (isCreateOrUpdateMode(header) && recordID > 0);
	}

	/**
	 * The record ID plays no part.
	 */
	protected boolean isRetrieveMode(ABSServiceHeader header, long recordID) {
		return isTransactionType(header, "Retrieve", "Get");
	}

	protected boolean isDeleteMode(ABSServiceHeader header) {
		return isTransactionType(header, "Remove", "Delete");
	}

	protected boolean isCreateOrUpdateMode(ABSServiceHeader header) {
		return isTransactionType(header, "CreateOrUpdate");
	}

	/**
	 * Compares with the factory description, or with the description when there is none, trimmed
	 * and ignoring case. Example: " update " matches "Update". A missing header or type matches
	 * nothing.
	 */
	private static boolean isTransactionType(ABSServiceHeader header, String... names) {
		TransactionType type = header == null ? null : header.getTransactionType();
		if (type == null) {
			return false;
		}
		String name = type.getFactoryDescription() != null ? type.getFactoryDescription() : type.getDescription();
		for (String candidate : names) {
			if (candidate.equalsIgnoreCase(name == null ? null : name.trim())) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- log and answer

	/**
	 * The answer stored for a request already processed without error (same message ID,
	 * application and function); null for a new request.
	 */
	protected String reIssue(ABSServiceHeader header) throws ServerArchipelException {
		// The log is found by message ID and application; the function is compared afterwards.
		WebServiceLog wsLog = pdWebServiceLog.getWebSrvLog(header.getMessageID(), header.getApplication());
		// Only a request whose return code starts with OK is re-issued, so a failed request is
		// processed again. A null function becomes "null" and never matches.
		if (wsLog == null || wsLog.getReturnCode() == null || !wsLog.getReturnCode().startsWith("OK")
				|| !String.valueOf(wsLog.getFunction()).equalsIgnoreCase(header.getFunction())) {
			return null;
		}
		msgResponse.setMessageID(header.getMessageID());
		msgResponse.setResponseCode("OK - Record already processed");
		msgResponse.setCode(wsLog.getCode());
		msgResponse.setMessage("Record already processed by " + wsLog.getFunction() + " request at " + wsLog.getRequestTimestamp());
		// An empty string rather than null, because null tells the caller the request is new.
		return wsLog.getData() != null ? wsLog.getData() : "";
	}

	/**
	 * Fills the answer of the request and writes the request to the web service log.
	 */
	protected void setWebServiceLogAndMessageResponse(ABSServiceHeader header, String codeError, String codeAdditional, String returnCode,
			String response) throws ServerArchipelException {
		msgResponse.setMessageID(header.getMessageID());
		msgResponse.setResponseCode(returnCode);
		msgResponse.setCode(codeError);
		msgResponse.setMessage(codeAdditional);
		if (createWebServiceLog) {
			// Always logged with action New and without customer, user or request data, so the
			// answer is stored as data. That stored answer is what reIssue returns.
			isProcessedWebServiceLog(header.getMessageID(), "New", header.getFunction(), header.getApplication(), null, null, returnCode,
					codeError, codeAdditional, response, null, null);
		}
	}

	/**
	 * Writes a request to the web service log: the message ID, the function, the application, the return
	 * code, the error code as code, the messages, and the answer as data.
	 *
	 * @param action      New or Update: the kind of change the request made
	 * @param requestData the request itself when it is to be kept; the answer is kept otherwise
	 * @return whether the log entry was written
	 */
	protected boolean isProcessedWebServiceLog(String messageID, String action, String function, String application, String customer,
			String webUser, String returnCode, String codeError, String errorMsg, String response, String requestData, String codeAdditional) {
		try {
			WebServiceLog wsLog = new WebServiceLog();
			wsLog.setMessageID(messageID);
			wsLog.setCode(codeError);
			wsLog.setFunction(function);
			wsLog.setApplication(application);
			// Only the day is kept; the time of day is dropped.
			wsLog.setRequestTimestamp(Date.valueOf(LocalDate.now()));
			wsLog.setReturnCode(returnCode);
			// Parts are joined with "; ", and null or empty parts are skipped. Example: action
			// New, customer 12, error "failed" gives "New; customer 12; failed".
			StringBuilder message = new StringBuilder(action == null ? "" : action);
			append(message, "customer", customer);
			append(message, "user", webUser);
			append(message, null, errorMsg);
			append(message, null, codeAdditional);
			wsLog.setMessage(message.toString());
			wsLog.setData(requestData != null ? requestData : response);
			pdWebServiceLog.create(wsLog);
			return true;
		} catch (Exception e) {
			// Level 2 silences the failure entirely.
			if (levelLog != 2) {
				ExceptionHandlerServer.handleWithLogOnly(e, "The web service request " + messageID + " could not be logged");
			}
			return false;
		}
	}

	private static void append(StringBuilder text, String label, String value) {
		if (value != null && !value.isEmpty()) {
			text.append(text.length() > 0 ? "; " : "").append(label == null ? "" : label + " ").append(value);
		}
	}

	// ---------------------------------------------------------------- request values

	protected Date getDateFromDateTimeStamp(java.util.Date dateTime) {
		// The day of the instant in the server's default time zone.
		return dateTime == null ? null : Date.valueOf(dateTime.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
	}

	protected Time convertFromTimeTypeToTime(java.util.Date time) {
		// The time of day in the server's default time zone. Fractions of a second are not kept by
		// Time.valueOf.
		return time == null ? null : Time.valueOf(LocalTime.from(time.toInstant().atZone(ZoneId.systemDefault())));
	}

	/**
	 * @throws ABSWebServiceException ABS007 when the parts make no valid date and time
	 */
	protected void validateDateTimeStamp(int year, int month, int day, int hour, int minutes, int seconds, int milliseconds)
			throws ABSWebServiceException {
		try {
			// Milliseconds become nanoseconds, so 0 to 999 are valid. Example: 999 gives
			// 999,000,000 ns, while 1000 gives 1,000,000,000 ns and fails with ABS007.
			LocalDateTime.of(year, month, day, hour, minutes, seconds, milliseconds * 1_000_000);
		} catch (RuntimeException e) {
			throw new ABSWebServiceException("ABS007", "Invalid date/time: " + year + "-" + month + "-" + day + " " + hour + ":" + minutes + ":"
					+ seconds + "." + milliseconds);
		}
	}

	/**
	 * The customer with the number: CUS001 when there is none, CUS002 when it is not active on
	 * the date (unless inactive customers are allowed).
	 */
	protected Customer validateCustomer(long customerNumber, Date date, boolean allowInactive) throws ABSWebServiceException {
		Customer customer;
		try {
			// Any failure of the lookup or the load, including an unknown number, is reported as
			// CUS001.
			customer = new Customer(HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", customerNumber));
			pdCustomer.loadInfo(customer);
		} catch (Exception e) {
			throw new ABSWebServiceException("CUS001", "Customer " + customerNumber + " not found");
		}
		// Active from dateActive (inclusive) until dateInactive (exclusive). A customer inactive
		// from the request date itself is refused. A null date skips the check.
		if (!allowInactive && date != null && ((customer.getDateActive() != null && customer.getDateActive().after(date))
				|| (customer.getDateInactive() != null && !customer.getDateInactive().after(date)))) {
			throw new ABSWebServiceException("CUS002", "Customer " + customerNumber + " is not active on " + date);
		}
		return customer;
	}

	/**
	 * @throws ABSWebServiceException PRD001 when there is no product with the code
	 */
	protected Product validateProduct(String productCode) throws ABSWebServiceException {
		try {
			// Any failure of the lookup or the load is reported as PRD001.
			Product product = new Product(HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", productCode));
			pdProduct.loadInfo(product);
			return product;
		} catch (Exception e) {
			throw new ABSWebServiceException("PRD001", "Product " + productCode + " not available");
		}
	}

	/**
	 * @param checkProduct whether the size must be one of the product's sizes
	 * @throws ABSWebServiceException PRD002 when the size does not exist (for the product)
	 */
	protected SizeDefinition validateSizeDefinition(String sizeCode, long productID, boolean checkProduct) throws ABSWebServiceException {
		try {
			SizeDefinition size = new SizeDefinition(HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", sizeCode));
			// The product check runs before loading, so a size not of the product gets the
			// product-specific PRD002 text.
			if (checkProduct && !pdProductSize.existsProductSize(productID, size.getID())) {
				throw new ABSWebServiceException("PRD002", "Size " + sizeCode + " not available for the product");
			}
			pdSizeDefinition.loadInfo(size);
			return size;
		} catch (ABSWebServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ABSWebServiceException("PRD002", "Size " + sizeCode + " not available");
		}
	}

	/**
	 * @param checkProduct whether the finishing method must be one of the product's
	 * @throws ABSWebServiceException PRD003 when the finishing method does not exist (for the product)
	 */
	protected FinishingMethod validateFinishingMethod(String finishingMethodCode, long productID, boolean checkProduct) throws ABSWebServiceException {
		try {
			FinishingMethod finishingMethod = new FinishingMethod(
					HelperService.getIDByCode("FINISHINGMETHOD", "CODE", "FINISHINGMETHOD_ID", finishingMethodCode));
			// The product check runs before loading, so a method not of the product gets the
			// product-specific PRD003 text.
			if (checkProduct && !pdProductFinishingMethod.existsFinMethodSize(productID, finishingMethod.getID())) {
				throw new ABSWebServiceException("PRD003", "Finishing method " + finishingMethodCode + " not in the finishing methods of the product");
			}
			pdFinishingMethod.loadInfo(finishingMethod);
			return finishingMethod;
		} catch (ABSWebServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ABSWebServiceException("PRD003", "Finishing method " + finishingMethodCode + " not available");
		}
	}
}
