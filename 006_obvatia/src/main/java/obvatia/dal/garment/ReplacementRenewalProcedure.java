/*
 * Creates replacement and renewal work orders for a customer's wearers and adjusts their wearer
 * inventories and garment flags. The public replace methods funnel into the longest
 * replaceSelectionsOnTransProcess overload. For each selection it walks the wearer employments and
 * their inventories, and builds or reuses a destination inventory when product or size change. It
 * then reuses or creates one work order per employment, adds order lines and flags items for
 * replacement or return. Settings read in postConstruct and per-run fields such as wearerInvList
 * and appendToExistingWorkOrder are instance state, and the bean is prototype scoped. The first
 * error message comes back as result element 0 and the work orders as element 1.
 */
package obvatia.dal.garment;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.MBYOProcessing;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.ExpectedDeliveryDateHelper;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.PhaseOutWearerInventory;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReplacementRenewal;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInvPrice;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.garment.WorkOrderLineModification;
import obvatia.bl.garment.WorkOrderLineReplacement;
import obvatia.bl.garment.WorkOrderReferenceNumber;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.PlantService;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.ScanService;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDReplacementRenewal;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDCustomerInternetOptions;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDProductConversion;
import obvatia.dal.customer.PDProductConversionLine;
import obvatia.dal.customer.PDProductConversionSize;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDWEBUserCustomer;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.plant.PDPlantDepartment;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDModification;
import obvatia.dal.product.PDPlantProductSettings;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDRaggedItem;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dto.garment.DTOWoReplacement;
import obvatia.dto.garment.DTOWorkOrderDelivery;
import obvatia.dto.product.DTOPhaseOutWearerInventory;
import obvatia.dto.product.DTOProductConversion;
import obvatia.dto.scan.DTOUniqueItemReturnToStock;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.OutOfServiceException;
import obvatia.exceptions.SequenceNotFound;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import jakarta.annotation.PostConstruct;

import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * A fresh instance per lookup: the session is captured when the bean is built, and several fields
 * are set or reset per run.
 */
@Service
@Scope("prototype")

public class ReplacementRenewalProcedure implements MethodObject {

    /**
     * Every message and log text is taken from this bundle by key; a key missing from it makes
     * getString throw.
     */
    private ResourceBundle                res         = ResourceBundle.getBundle("ServerMessages_Res");
    /**
     * Captured once when the instance is built; user ID, business unit, plant, workstation,
     * language and locale are all read from it later.
     */
    private Session                       session     = ServerSessionMgr.getCurrentSession();
    private DeliveryService               deliveryService;
    private StockRoomService              stockRoomService;

    private PDPlant                       pdPlant;
    private PDCustomer                    pdCustomer;
    private PDWearerInventory             pdWearerInventory;
    private PDWearerInvPrice              pdWearerInvPrice;
    private PDWorkOrder                   pdWorkOrder;
    private PDWorkOrderLine               pdWorkOrderLine;
    private PDProductListPerCustomer      pdPLPC;
    private PDNonUniqueItem               pdNonUniqueItem;
    private PDUniqueItemFlag              pdUniqueItemFlag;
    private PDUniqueItem                  pdUniqueItem;
    private PDWearerEmployment            pdWearerEmployment;
    private PDQualityGrade                pdQualityGrade;
    private PDWearer                      pdWearer;
    private PDProduct                     pdProduct;
    private PDSizeDefinition              pdSizeDefinition;
    private PDProductConversion           pdProductConversion;
    private PDProductConversionSize       pdProductConversionSize;
    private PDProductConversionLine       pdProductConversionLine;
    private PDPhaseOutWearerInventory     pdPhaseOutWearerInventory;
    private PDFinishingMethod             pdFinishingMethod;
    private PDBusinessUnit                pdBusinessUnit;
    private PDPlantProductSettings        pdPlantProductSettings;
    private PDCustomerInternetOptions     pdCustomerInternetOptions;
    private PDStockRoom                   pdStockRoom;
    private PDWorkOrderLineReplacement    pdWorkOrderLineReplacement;
    private PDPlantDepartment             pdPlantDepartment;
    private PDModification                pdModification;
    private PDWorkOrderLineEmblem         pdWorkOrderLineEmblem;
    private PDWorkOrderReferenceCustomer  pdWorkOrderReferenceCustomer;
    private PDProductSize                 pdProductSize;
    private PDWEBUserCustomer             pdWEBUserCustomer;
    private PDDepartment                  pdDepartment;
    private PDReasonCode                  pdReasonCode;
    private PDCustomerActivities          pdCustomerActivities;
    private PDRaggedItem                  pdRaggedItem;

    private PDReplacementRenewal          pdReplacementRenewal;
    private PDRouteControl                pdRouteControl;
    private AppServerCache                appServerCache;

    private PDEmblemTemplateLine          pdEmblemTemplateLine;
    /**
     * Charset for the process log file, set in postConstruct from EXPORTCHARSET (from 0 when the
     * session has no business unit and plant). It keeps its empty initial value when an earlier
     * setting read throws, unless setCharsetName replaces it.
     */
    protected String                      charsetName = "";
    /**
     * createWorkOrder sets this to false, then to true when it returns an existing work order.
     * createWorkOrderLine reads it to add quantity to a matching line instead of inserting one,
     * and the main loop reads it for the append message. An order reused from this run's own list
     * does not go through createWorkOrder, so the flag keeps the value left by the previous
     * createWorkOrder call.
     */
    boolean                               appendToExistingWorkOrder;
    
    private boolean                       hasProductConvertModule;
    /**
     * Destination wearer inventories made or reused by the current run, without duplicates.
     * replaceSelectionsOnTransProcess starts it afresh, and getGeneratedWearerInvByReplacement
     * hands it out.
     */
    private ArrayList<WearerInventory>    wearerInvList;
    private boolean                       hasBatchJob;
    private boolean                       hasModuleNODELIVERYREASONS;
    boolean                               hasCentralStock;
    boolean                               hasINTERNALCALC;

    /**
     * Selects how ordered quantities and destination max inventories are computed in
     * setPLPCQuantity, setWearerInventoryInfosRelatedToPLPCSetings and
     * createDestinationWearerInventory. The code tells apart 1, 2 and any other value; it stays 0
     * unless setDiffCircMethod changes it.
     */
    private int                           difCircMethod = 0;
    private ScanService                   scanService;

    private boolean                       hasAdvancedPurchasing;
    private boolean                       hasExtendedCustomerService;
    private boolean                       hasFIXEDWOREFERENCE;
    private boolean                       hasSmartBarcodeModule;
    private boolean                       hasUNFCUSTOM;
    
	boolean ssWearerInventPrice;
	/**
	 * Decides whether a wearer's existing work order is reused: 2 never looks one up in
	 * createWorkOrder, 1 reuses any found, 3 only an unprinted one, and 4 only an unprinted one
	 * that already holds the same product, size and finishing method. Any other value, such as the
	 * 0 postConstruct sets without session business unit and plant, reuses none found in the
	 * database. isWorkOrderCreatedBefore checks 4 for orders of this run.
	 */
	private int ssReplacementWorkOrder = 1;
    /**
     * Value 2 gives web orders that need approval the supervisor-waiting status in
     * checkSupervisorApproval; other values give the plain waiting status.
     */
    private int ssWebWorkOrderReservation;
	/**
	 * When true, setWearerInventoryInfosRelatedToPLPCSetings marks a source inventory as still to
	 * be charged for certain billing methods of its customer product list entry.
	 */
	private boolean ssChargeReplacedProduct;
    /**
     * A nonzero value here, or the setting being used as a default, makes createWorkOrderLine copy
     * the prewash option from the customer product list entry.
     */
    private int ssPrewashForGarments;
    private boolean isPrewashForGarmentsDefault; 
    
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;


    @SuppressWarnings("unused")
	@PostConstruct
    private void postConstruct() {
    	// Settings are read only when the session has a business unit with a plant; otherwise each
    	// gets false or 0. An exception from one read is logged and skips the reads after it,
    	// which then keep their field initial values. For example, ssReplacementWorkOrder stays 1
    	// if the first read fails.
    	try {
			ssWearerInventPrice = hasSessionBuAndPlant() ? getBooleanSettingValue("WEARERINVENTPRICE") : false;
			ssReplacementWorkOrder = hasSessionBuAndPlant() ? getIntSettingValue("REPLACEMENTWORKORDER") : 0;
	        ssWebWorkOrderReservation = hasSessionBuAndPlant() ? getIntSettingValue("WEBWORKORDERRESERVATION") : 0;
			ssChargeReplacedProduct = hasSessionBuAndPlant() ? getBooleanSettingValue("CHARGEREPLACEDPRODUCT") : false;
	        ssPrewashForGarments = hasSessionBuAndPlant() ? getIntSettingValue("PREWASHFORGARMENTS") : 0;
	        isPrewashForGarmentsDefault = hasSessionBuAndPlant() ? systemSettingsAndModulesMgr.isSettingUsedAsDefault(session.getCurrentBusinessUnit().getPlant(), "PREWASHFORGARMENTS") : false;  
			int chset = hasSessionBuAndPlant()? getIntSettingValue("EXPORTCHARSET"): 0;
			charsetName = ABSStringUtils.getCharsetForSystemSetting(chset);
    	} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}	
        // Being outside the try block, the module switches are read even when a setting read
        // failed.
        hasProductConvertModule = hasModule(ABSModules.PHASEINOUTPLPC);
        hasBatchJob = hasModule(ABSModules.BATCHJOB);
        hasModuleNODELIVERYREASONS = hasModule(ABSModules.NODELIVERYREASONS);
        hasCentralStock = hasModule(ABSModules.CENTRALSTOCK);
        hasINTERNALCALC = hasModule(ABSModules.INTERNALCALC);
        hasAdvancedPurchasing = hasModule(ABSModules.ADVANCEDPURCHASING);
        hasExtendedCustomerService = hasModule(ABSModules.EXTENDEDCUSTOMERSERVICE);
        hasFIXEDWOREFERENCE = hasModule(ABSModules.FIXEDWOREFERENCE);
        hasSmartBarcodeModule = hasModule(ABSModules.SMARTBARCODES);
        hasUNFCUSTOM = hasModule(ABSModules.UNFCUSTOM);
    }

    /**
     * Needs a session with a system user profile; the ID goes into the user fields of work orders,
     * flags and new orders.
     */
    private long getSysUserID() {
        return session.getSysUserProfile().getID();
    }


    /**
     * Null until a replace run has started. Afterwards it holds only the inventories added where a
     * destination inventory is created or reused for a changed product or size.
     */
    public ArrayList getGeneratedWearerInvByReplacement() {
        return wearerInvList;
    }

    private void addGenerateWearerInvByReplacement(WearerInventory wInv) {
        // contains relies on WearerInventory.equals, so an inventory added twice in one run is
        // kept once.
        if (!wearerInvList.contains(wInv)) {
            wearerInvList.add(wInv);
        }
    }

   /**
    * Replaces the selections of the dto; the transaction is committed unless it runs as a return to stock batch.
    */
   public ArrayList replaceSelectionsWithPhasedDelivery(CallbackObject pl, ProxyCallbackProgressListenerWithLogger proxyPL, DTOWoReplacement dto) throws ServerArchipelException {
		// The dialog code ReturnToStockOrRagInBatch turns the commit off, and the code must be
		// non-null because equals is called on it. Wearer ID -1 and web user ID -1 mean no
		// specific wearer and no web user, and the caller's proxy is used as is. Returns the raw
		// result list: [error] or [error, workOrders], or an empty list for a test run that passes
		// the start-up checks.
		return replaceSelectionsOnTransProcess(pl, dto.getDlgCode().equals("ReturnToStockOrRagInBatch") ? false : true, -1l, null, 1, -1l, -1l, false, proxyPL, dto, null);
   }

   public ArrayList replaceSelectionsForWebApp(CallbackObject pl,long wearerID,long webUserID,String webUserLoginName, DTOWoReplacement dto) throws ServerArchipelException {
		// A web user ID above 0 makes the run load the customer's internet options and set
		// statuses through checkSupervisorApproval. A wearer ID of 0 or more makes the business
		// unit come from that wearer's first inventory line. Origin 3 is stored on new work
		// orders.
		return replaceSelectionsOnTransProcess(pl, true, wearerID, webUserLoginName, 3,webUserID,-1l, false, null, dto, null);
   }

	/**
 	* @param pl is ProgressListener
	* @return list of work orders created
	*/
	public List<WorkOrder> replaceSelections(CallbackObject pl, DTOWoReplacement dto) throws ServerArchipelException {
		// Commits after the run and returns only the work orders, or null when no list came back:
		// an early abort, a failed order line, a test run or a handled exception.
		return replaceSelectionsOnTrans(pl,true,-1l,null, dto);
	}

	public List<WorkOrder> replaceSelectionsOnTrans(CallbackObject pl, boolean bCommitTrans, long wearerID, String webUserLoginName,DTOWoReplacement dto) throws ServerArchipelException {
		// Origin 1 marks an ordinary internal call.
		return replaceSelectionsOnTrans(pl,bCommitTrans,wearerID,webUserLoginName, 1, dto);
	}

	public List<WorkOrder> replaceSelectionsOnTrans(CallbackObject pl, boolean bCommitTrans, long wearerID, String webUserLoginName, int origin,DTOWoReplacement dto) throws ServerArchipelException {
		// The free-of-charge reason is cleared before delegating, and the next overload clears it
		// again; grade -1 and no damage scan flag are passed on.
		dto.setReasonCodeFreeOfCharge(null);
		return replaceSelectionsOnTrans(pl, bCommitTrans, wearerID, webUserLoginName, origin, -1, false, dto, null);
 	}

	public List<WorkOrder> replaceSelectionsOnTrans(CallbackObject pl, boolean bCommitTrans, long wearerID, String webUserLoginName, int origin, long gradeID, boolean searchForDamageScanFlag,DTOWoReplacement dto, RaggedItem raggedItem) throws ServerArchipelException {
		//Whenever there is a free of charge, then the dto.getReasonCode() contains the nominal reason, and dto.getReasonCodeFreeOfCharge() contains 
		//the free of charge reason
		dto.setReasonCodeFreeOfCharge(null);
		// A null proxy lets the process method build its own from pl when pl is given.
		return replaceSelectionsOnTrans(pl, bCommitTrans, wearerID, webUserLoginName, origin, gradeID, searchForDamageScanFlag, null, dto,raggedItem);
	}

	public List<WorkOrder> replaceSelectionsOnTrans(CallbackObject pl, boolean bCommitTrans, long wearerID, String webUserLoginName, int origin, long gradeID, boolean searchForDamageScanFlag, ProxyCallbackProgressListenerWithLogger proxyPL,DTOWoReplacement dto, RaggedItem raggedItem) throws ServerArchipelException {
		// Unwraps the process result. One element means only the error text came back, and two
		// elements carry the work order list. An empty list, from a test run or a handled
		// exception, also gives null.
		List result = replaceSelectionsOnTransProcess(pl, bCommitTrans, wearerID, webUserLoginName, origin, gradeID, searchForDamageScanFlag, proxyPL,dto, raggedItem);
		if (result != null) {
			if (result.size() == 1) {
				return null; // only an error message was returned
			}
			else if (result.size() == 2) {
				return (ArrayList) result.get(1);
			}
		}
		return null;
	}

	public List<WorkOrder> replaceSelectionsOnTransProcess(CallbackObject pl, boolean bCommitTrans, long wearerID, String webUserLoginName, int origin, DTOWoReplacement dto) throws ServerArchipelException {
		// This overload goes through replaceSelectionsOnTrans and returns only the work order
		// list, not the raw result.
		return replaceSelectionsOnTrans(pl, bCommitTrans, wearerID, webUserLoginName, origin,dto);
	}

	public ArrayList replaceSelectionsOnTransProcess(CallbackObject pl, boolean bCommitTrans, long wearerID, String webUserLoginName, int origin, long gradeID, boolean searchForDamageScanFlag, ProxyCallbackProgressListenerWithLogger proxyPL, DTOWoReplacement dto, RaggedItem raggedItem) throws ServerArchipelException {
		// Web user ID -1 marks a call without a web user.
		return replaceSelectionsOnTransProcess(pl, bCommitTrans, wearerID, webUserLoginName, origin, -1, gradeID, searchForDamageScanFlag, proxyPL,dto, raggedItem);
	}

	/**
	 * Runs the replacement: it checks the flags, the business unit and the sequence, then builds
	 * inventories, orders, lines and flags for each selection, employment and inventory. Without a
	 * progress listener each selection is committed on its own when nothing failed; otherwise one
	 * commit or rollback ends the run. Final runs return [errorOrNull] after a failed order line,
	 * else [errorOrNull, workOrders]. An early check failure returns [message]. Test runs and
	 * handled checked exceptions return an empty list, and runtime exceptions propagate.
	 */
	public ArrayList replaceSelectionsOnTransProcess(CallbackObject pl, boolean bCommitTrans, long wearerID, String webUserLoginName, int origin,long webUserID, long gradeID, boolean searchForDamageScanFlag, ProxyCallbackProgressListenerWithLogger proxyPL, DTOWoReplacement dto, RaggedItem raggedItem) throws ServerArchipelException {

		// The first message of the run; later messages are shown and logged but never replace it.
		String errorMessage = null;
		ArrayList<WorkOrder> workOrders = new ArrayList<WorkOrder>(1);
		ArrayList<Object> result = new ArrayList<Object>(2);
		// Set when creating an order line throws OutOfServiceException; with anyWoFailedToCreate
		// it blocks commits and drops the work order list from the result.
		boolean woFailedToCreate = false;
		boolean anyWoFailedToCreate = false;
		boolean endProxyPL = false;

		// Builds its own proxy only when a callback is given and none was passed; endProxyPL makes
		// the finally block end only that self-made proxy, so a proxy passed in keeps running.
		if ((pl != null) && (proxyPL == null)) {
			proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dto.getDlgCode(), (dto.isTest()) ? ("TestRun") : ("FinalRun"), this.session, true);
			endProxyPL = true;
		}

		// Reset here, so getGeneratedWearerInvByReplacement afterwards describes this run only.
		wearerInvList = new ArrayList<WearerInventory>();
		Flag damageScanFlag = null;
		ProcessLogFile logFile = null;
		try {
			Customer customer = new Customer(dto.getCustomerID());
			// The customer must be loaded before the log file opens, since its number goes into
			// the log name.
			pdCustomer.loadInfo(customer);

			logFile = new ProcessLogFile(res.getString("msg_repl_Replacement_") + customer.getNumber());
			logFile.start(charsetName);
			String message = "";

			if (proxyPL != null) {
				proxyPL.startProcess();
			}

			// get the auto flags needed for the replacement: the damage scan flag (if requested),
			// the flag before replace, the flag for the return on a decrease of inventory
			// and the flag for the replacement
			if (searchForDamageScanFlag) {
				// The auto flags come from the application server cache by fixed numbers. A
				// missing one ends the run at once, before any data is changed, with its message
				// as the only result element.
				damageScanFlag = appServerCache.getAutoFlag(32);
				if (damageScanFlag == null) {
					errorMessage = composeErrorMessage(proxyPL, errorMessage, logFile, res.getString("msg_repl_There_is_not_autoflag_damage"));
					result.add(errorMessage);
					return result;
				}
			}

			Flag flagShowOnRepl = appServerCache.getAutoFlag(20);
			if (flagShowOnRepl == null) {
				errorMessage = composeErrorMessage(proxyPL, errorMessage, logFile, res.getString("msg_repl_There_is_not_autoflag_before_replace"));
				result.add(errorMessage);
				return result;
			}
			Flag flagReturnStockDecreaseMaxInv = appServerCache.getAutoFlag(7);
			if (flagReturnStockDecreaseMaxInv == null) {
				errorMessage = composeErrorMessage(proxyPL, errorMessage, logFile, res.getString("msg_repl_There_is_not_autoflag_replace_decrease"));
				result.add(errorMessage);
				return result;
			}
			Flag flagForReplacement = appServerCache.getAutoFlag(4);
			if (flagForReplacement == null) {
				errorMessage = composeErrorMessage(proxyPL, errorMessage, logFile, res.getString("msg_repl_There_is_not_autoflag_replace"));
				result.add(errorMessage);
				return result;
			}

			if (dto.isFromOutscanSortBatch()) {
				// An outscan sort batch carries one item, the first unique ID of the first
				// selection, so both lists must be non-empty. Its sort batch is undone by primary
				// ID before anything else, with a mode argument that depends on the
				// NODELIVERYREASONS module.
				long id = dto.getSelections().get(0).getUniqueIDs().get(0);
				UniqueItemNonPool uinp = new UniqueItemNonPool();
				uinp.setID(id);
				pdUniqueItem.loadInfo(uinp);
				// undo first the outscan sort batch
				scanService.undoOutscanSortBatch(uinp.getPrimaryID(), hasModuleNODELIVERYREASONS ? 6 : 0);
			}
			// Internet options are loaded only for a web user of a customer with internet
			// ordering. A missing row is ignored, which leaves an options object holding just the
			// customer ID; the approval checks read it later.
			if (webUserID > 0 && customer.isInternetOrdering()) {
				// load the internet options of the customer
				CustomerInternetOptions cio = new CustomerInternetOptions();
				cio.setID(customer.getID());
				customer.setCustomerInternetOptions(cio);
				try {
					pdCustomerInternetOptions.loadInfo(customer.getCustomerInternetOptions(), false);
				}
				catch (NoDataFoundException e) {
				}
			}

			// Loads each customer grade that is set, before any default grade is determined.
			checkCustomerGrades(customer);

			// The business unit is the DTO's or else the session's. If the customer has processing
			// units and the chosen one is not among them, the first listed is taken. For example,
			// DTO unit B with processing units [A, C] gives A, while an empty list leaves B.
			List<BusinessUnit> businessUnits = pdCustomerActivities.getAllProcessingBUForCustomer(customer.getID());
			BusinessUnit bu = dto.getBusinessUnit() != null ? dto.getBusinessUnit() : session.getCurrentBusinessUnit(); 
			if (!businessUnits.isEmpty() && !businessUnits.contains(bu)) {
				bu = businessUnits.get(0);
			}
			
			if (wearerID >= 0) {
				// A given wearer overrides that choice with the unit of the wearer's first
				// inventory line. No unit found ends the run with an error result, and a unit with
				// ID -1 falls back to the customer's default unit before unit and plant are
				// loaded.
				bu = pdWearerInventory.getBUOfFirstInventoryLine(wearerID);
				if (bu == null) {
					message = res.getString("msg_BU_NotDetermine") + " : " + wearerID;
					if (proxyPL != null) {
						proxyPL.setErrorMessage(message);
					}
					logFile.addLine(message);
					errorMessage = errorMessage == null ? res.getString("msg_web_generatewo2") + res.getString("msg_web_generatewo3") : errorMessage;
					result.add(errorMessage);
					return result;
				}
				else {
					if (bu.getID() == -1) {
						bu = customer.getDefaultBU();
					}
					pdBusinessUnit.loadInfo(bu);
					pdPlant.load(bu.getPlant());
				}

				logFile.addLine(res.getString("msg_BU_Determine") + " : " + wearerID + " BU Code " + bu.getCode());
			}

			// The unit code names the work order sequence checked next, so it is loaded if
			// missing.
			if (bu.getCode() == null) {
				this.pdBusinessUnit.loadBuCodeAndPlant(bu);
			}

			// A final run needs the sequence SEQ_WORKORDER_<unit code>; without it
			// SequenceNotFound is thrown before any selection is handled.
			if (!dto.isTest()){
				if(!pdWorkOrder.existsSequence("SEQ_WORKORDER_" + bu.getCode())) {
					throw new SequenceNotFound(res.getString("msgWorkOrder"),"");
				}
			}

			if (proxyPL != null) {
				// One bar unit per selection. The bar is advanced before every selection except
				// the first and once after the loop, so it ends exactly at the selection count.
				proxyPL.setNoOfUnitsBar(dto.getSelections().size());
			}

			// One reservation helper serves the whole run; it is set up for the session's plant,
			// not the plant of the unit chosen above.
			ReserveProductSizeGradeOnStock reserve = getBean(ReserveProductSizeGradeOnStock.class);
			reserve.initialize(session.getCurrentBusinessUnit().getPlant());

			boolean firstSelection = true;
			for (ReplacementRenewal replace : dto.getSelections()) {
				// the progress bar is incremented for every selection after the first one
				if (!firstSelection && proxyPL != null) {
					// The bar is advanced here only from the second selection on.
					proxyPL.incrementBar();
				}
				firstSelection = false;

				boolean isConvertedProduct = false;
				if (hasProductConvertModule) {
					// With the product conversion module, an active conversion that has started by
					// the requested date rewrites the selection's destination product, size and
					// finishing method. isConvertedProduct then lets inactive inventories through
					// and switches on the top-up of an existing converted inventory below.
					isConvertedProduct = setDestinationProductAsConvertedProduct(replace, dto.getCustomerID(), dto.getRequestedDate());
				}

				if (proxyPL != null) {
					displayHeader(customer, replace, proxyPL, logFile, dto.isTest());
				}

				// Finding no employment for a selection is a warning, not a failure: that
				// selection is skipped and the next one handled.
				List<WearerEmployment> employments = pdReplacementRenewal.getAllEmployments(dto.getCustomerID(),replace);
				if (ABSCollectionsUtils.isEmpty(employments)) {
					message = res.getString("msg_repl_No_Wearer_found_that");
					if (proxyPL != null) {
						proxyPL.setWarningMessage(message);
					}
					logFile.addLine(message);
					errorMessage = (errorMessage == null ? message : errorMessage);
					continue;
				}

				if (proxyPL != null) {
					displayHeaderTable(proxyPL, logFile);
				}

				// for each employment of the customer
				for (WearerEmployment wearerEmployment : employments) {
					// Lets checkDisplayWearer print the wearer line at most once per employment.
					boolean displayWearer = false;
					// Reset per employment for the wearer display; earlier failures are kept in
					// anyWoFailedToCreate for the commit and rollback decisions.
					anyWoFailedToCreate = anyWoFailedToCreate || woFailedToCreate;
					woFailedToCreate = false;
					this.pdWearerEmployment.load(wearerEmployment);
					this.pdWearer.loadInfo(wearerEmployment.getWearer());

					//	the work order for this wearer
					WorkOrder wo = null;
					// wo is reset per employment, so all inventories of one employment share a
					// work order; later selections find it again through isWorkOrderCreatedBefore.
					List<WearerInventory> inventories = pdReplacementRenewal.getAllInventories(wearerEmployment.getID(), replace);

					if (ABSCollectionsUtils.isEmpty(inventories)) {
						displayWearerInformation(wearerEmployment, getProxyPL(pl, proxyPL), logFile, "-");
						message = res.getString("msg_repl_No_wearer_inventories") + " " + wearerEmployment.getWearer().getWearerNumber() + " " + res.getString("Employment") + " " + wearerEmployment.getSequenceNumber();
						if (proxyPL != null) {
							proxyPL.setWarningMessage(message);
						}
						logFile.addLine(message);
						errorMessage = errorMessage == null ? message : errorMessage;
						continue;
					}
					long sizeStarID = pdSizeDefinition.getSizeStarID();
					// Set when an inventory with free-of-charge quantity is affected; it only
					// leads to one warning after the employment's inventories.
					boolean bOldWearerInventoryContainsFOC = false;
					Date today = Date.valueOf(LocalDate.now());

					for (WearerInventory wearerInventory : inventories) {
						// Inactive wearerInventory
						if (!isConvertedProduct && ABSDateUtils.compareSQLDates(wearerInventory.getDateInActive(), today) < 0) {
							// An inventory whose inactive date lies before today is skipped with a
							// warning, unless the selection is a product conversion.
							String pattern = res.getString("msgWearerInventoryInactiveSince");
							java.text.MessageFormat messageFormat = new java.text.MessageFormat("");
							messageFormat.applyPattern(pattern);
							message = messageFormat.format(new String[] { String.valueOf(wearerEmployment.getWearer().getWearerNumber()), wearerInventory.getProduct().getCode(), ABSDateUtils.formatSimpleDate(wearerInventory.getDateInActive()) });
							if (proxyPL != null) {
								proxyPL.setWarningMessage(message);
							}
							logFile.addLine(message);
							continue;
						}
						// only pool wearers or personalized garments can be replaced
						if (wearerEmployment.getWearer().isDummyForPool() || wearerInventory.isPersonalizedGarment()) {
							// For a new destination product without a destination size, the source
							// size code is looked up among the destination product's sizes by
							// code. For example, source size 52 on a product offering 50 and 54 is
							// reported as having no matching size.
							if (!isConvertedProduct && replace.getDestProduct() != null && replace.getDestSize() == null) {
								String wearerInvSizeDefinitionCode = wearerInventory.getSizeDefinition().getCode();
								List<ProductSize> availableSizesOnDest = this.pdProductSize.getAllProductSizes(replace.getDestProduct().getID());
								boolean wiSizeFound = availableSizesOnDest.stream().map(ps -> ps.getCode()).anyMatch(code -> code.equals(wearerInvSizeDefinitionCode));
								if (!wiSizeFound && proxyPL != null) {
									proxyPL.setErrorMessage(res.getString("msgNoCorespondingSize1") + wearerInventory.getProduct().getCode() + "/" + wearerInventory.getSizeDefinition().getCode() + res.getString("msgNoCorespondingSize2") + replace.getDestProduct().getCode() + res.getString("msgNoCorespondingSize3") + wearerInventory.getProduct().getCode() + "/" + wearerInventory.getSizeDefinition().getCode() + res.getString("msgNoCorespondingSize4"));
									continue;
								}
							}
							// check work order of pending
							boolean existsWorkOrders = pdReplacementRenewal.existsWorkOrdersInProgress(wearerEmployment.getID(), wearerInventory.getProduct().getID(), wearerInventory.getSizeDefinition().getID(), wearerInventory.getFinishingMethod().getID());
							// get if the wearer inventory has uniques or
							// nonuniques available
							List<UniqueItemNonPool> uniques = null;
							// Both lists stay null when the smart barcode module is on and a
							// ragged item is given. replacedQty then starts at 0 and no item list
							// is flagged.
							List<NonUniqueItem> nonUniques = null;
							if(!hasSmartBarcodeModule || raggedItem == null) {
								// The work order status with code 40 is passed into the unique
								// garment query.
								Status statusCancel = deliveryService.getStatus("WO", "40");
								uniques = pdReplacementRenewal.getAllUniqueGarments(wearerInventory, replace, hasSmartBarcodeModule, statusCancel);
								nonUniques = pdReplacementRenewal.getAllNonUniqueGarments(wearerInventory.getID(), replace);
	
								// Finding no garments only prints the wearer and a warning. The
								// inventory is still processed, so an order can still come from
								// the quantities set below.
								if (ABSCollectionsUtils.isEmpty(uniques) && ABSCollectionsUtils.isEmpty(nonUniques)) {
									displayWearer = checkDisplayWearer(proxyPL, logFile, wearerEmployment, displayWearer);
									errorMessage = displayWearerInventoryInfo(pl, proxyPL, errorMessage, logFile, wearerEmployment, wearerInventory);
								}
							}
	
							// source WearerInventory
							int replacedQty = (uniques == null ? 0 : uniques.size()) + (nonUniques == null ? 0 : nonUniques.size());
							/*
							 * if the replacement will affect the inventory
							 */
							if (wearerInventory.getFreeOfChargeQty() > 0 && (replacedQty > 1 || wearerInventory.getMaxInventory() == 1)) {
								/*
								 * this means that if free of charge > 1 occupied then the WARNING is chosen only if replaced qty >1
								 * because free of charge will be replaced and replaced one also will transform in free of charge
								 */
								bOldWearerInventoryContainsFOC = true;
							}
							// For a replace-only-quantity run over a whole customer (wearer ID
							// -1), the replaced quantity becomes the lower of the source max
							// inventory and the destination max. That value is written back into
							// the selection, so later inventories of the same selection see it.
							// Example: max 4 and destination 6 give 4, and the selection's
							// destination max becomes 4.
							if (wearerID == -1L && replace.isReplaceOnlyQty()) { //when is replace only quantity should check the replacedqty against destmaxinv 
								 replacedQty = (wearerInventory.getMaxInventory() <= replace.getDestMaxInventory())? wearerInventory.getMaxInventory() : replace.getDestMaxInventory();
								 replace.setDestMaxInventory(replacedQty);
							}
							// A replace-only-quantity for one wearer with destination max 1 counts
							// as a ragged item. It orders the destination max, flags every
							// non-unique it is given, and leaves max inventory and changes per
							// week unchanged.
							boolean replacedItemWasRagged = replace.isReplaceOnlyQty() && wearerID > 0 &&  replace.getDestMaxInventory() == 1;
							// then if the ordered qty will be different than
							// the wearer inventory available
							if (replacedItemWasRagged || (isSameProductSizeAndFinishingMethodToReplace(replace, wearerInventory) && replace.getDestMaxInventory() > 0)) {

								// With product, size and finishing method unchanged and a
								// destination max set, or for a ragged item, the destination max
								// is the quantity. Example: 4 garments found and destination max 6
								// give 6, and destination max 3 gives 3.
								replacedQty = replace.getDestMaxInventory();
							}

							// destWi stays null when product and size are unchanged, and the code
							// below then treats the source as the destination. updatedDestWi marks
							// an existing inventory being reused, which setPLPCQuantity reads with
							// difCircMethod 1.
							WearerInventory destWi = null;
							boolean updatedDestWi = false;
							/*
							 * if the replacement is about a product conversion,
							 * the destination wearer inventory of the same wearer
							 * is updated first
							 */
							if (hasProductConvertModule && isConvertedProduct) {
								// The same wearer's converted inventory, when found, is topped up
								// by the replaced quantity; without one, the selection's
								// destination max takes that quantity instead.
								destWi = pdReplacementRenewal.getDestinationInventory(wearerEmployment.getID(), replace);
								updatedDestWi = updateMaxInventoryAndChangesPerWeek(replace, sizeStarID, replacedQty, destWi,updatedDestWi);
							}
							// create destination wearer inventory
							if (origin == 4) {
								// Origin 4 replaces the grade passed in with the inventory's
								// special grade, or -1 when it has none.
								gradeID = wearerInventory.getSpecialGrade() != null ? wearerInventory.getSpecialGrade().getID():-1;
							}
							// A positive grade becomes the selection's destination special grade,
							// which createDestinationWearerInventory and the same-product branch
							// then apply.
							if (gradeID > 0) {
								replace.setDestSpecialGrade(new QualityGrade(gradeID));
								pdQualityGrade.load(replace.getDestSpecialGrade());
							}
							

							// A new destination is needed only when no converted one was found and
							// product or size changes; a change of finishing method alone keeps
							// the source inventory as destination.
							if (destWi == null && ((replace.getDestProduct() != null && replace.getDestProduct().getID() != wearerInventory.getProduct().getID()) || (replace.getDestSize() != null && replace.getDestSize().getID() != wearerInventory.getSizeDefinition().getID()))) {
								destWi = createDestinationWearerInventory(wearerInventory, wearerEmployment, replace, replacedQty);
								try {
									WearerInventory wiOld = pdWearerInventory.hasAlreadyWearerInventory(destWi.getProduct().getID(), destWi.getSizeDefinition().getID(), wearerEmployment.getID());
									// an existing inactive or empty wearer inventory without circulating items is deleted
									if (!replace.isReplaceOnlyQty() && wiOld != null && wiOld.getCircInventory() == 0 && (wiOld.getDateInActive().compareTo(Date.valueOf(LocalDate.now())) <= 0 || wiOld.getMaxInventory() == 0)) {
										// If unique items are still linked to the old inventory it
										// cannot be deleted: an error is recorded and this source
										// inventory is skipped. Without links the old row is
										// deleted and wiOld cleared, so the new inventory is
										// created below.
										if (pdWearerInventory.hasUniqueItemsLinked(wiOld.getID())){
											message =  MessageFormat.format(res.getString("msg_repl_wi_cannot_be_deleted"), wiOld.getProduct().getCode(), wiOld.getSizeDefinition().getCode());
											if (proxyPL != null){
												proxyPL.setErrorMessage(message);
											}
											logFile.addLine(message);
											errorMessage = errorMessage == null? message: errorMessage;
											continue;
											
										}
										else{
											pdWearerInventory.deleteWearerInventory(wiOld.getID()); // no uniqueitems in request are linked to any existing wearerinventory				
											wiOld= null;
										}
										
									}
									// Without an old inventory, a product conversion for the
									// destination product yields a phase-out DTO, and
									// createDestWiWithProductConversion stores destination and
									// phase-in together; otherwise the destination is created
									// alone.
									DTOPhaseOutWearerInventory dtoPhaseoutWi = null;
									boolean createPhaseInWi = true;
									if (wiOld == null) {
										dtoPhaseoutWi = buildPhaseOutWearerInventoryDTO(destWi, replace.getAlternativePhaseInDestSizeID(), replace.getAlternativePhaseInDestEmblemTemplateID());
										if (dtoPhaseoutWi == null) {
											destWi.setID(pdWearerInventory.create(destWi));
										}
										else {
											createPhaseInWi = createDestWiWithProductConversion(replace, destWi, dtoPhaseoutWi, createPhaseInWi);
										}
									}
									else {// if wearer inv exists with this product and size - then should use that
										// With an old inventory, a web call with login and user ID
										// reuses it and stores it with its own max. Other callers
										// get UniqueConstrainedException while it is still active
										// after today, reported below. Otherwise it is reactivated
										// with the replaced quantity as max.
										if (webUserLoginName != null && !webUserLoginName.isEmpty() && webUserID > 0) {
											// this means that this replacement is called from internet and even the wearer inventory for this product and size exists the replacement should take place
											destWi = updateDestWearerInventory(wiOld.getMaxInventory(), wiOld);
										}
										else {
											if (ABSDateUtils.compareSQLDates(wiOld.getDateInActive(),ABSDateUtils.getTruncSysdate()) > 0) {
												throw new UniqueConstrainedException("", res.getString("msg_repl_uses_already_the"));
												
											}
											else {
												wiOld.setDateInActive(null);
												destWi = updateDestWearerInventory(replacedQty, wiOld);
											}
										}
										updatedDestWi = true;
									}
									// The destination, and the phase-in inventory when newly
									// created, are added to the employment held in memory.
									wearerEmployment.getWearerInventories().add(destWi);
									addPhaseOutWearerInventory(wearerEmployment, dtoPhaseoutWi, createPhaseInWi);
									// The selection's employment is loaded only if its inventory
									// list is empty, and loadPhaseOutWearerInventory then links
									// phase-out records by product and size codes.
									loadReplaceWearerInventory(replace);
									loadPhaseOutWearerInventory(customer, replace, destWi);
									// adding generated wearer inv by similar replacement on customer level screen
									addGenerateWearerInvByReplacement(destWi);
								}
								catch (UniqueConstrainedException e) {
									// A UniqueConstrainedException from this block lists the
									// source and destination, records the already-uses error and
									// moves on to the next inventory.
									displayWearer = checkDisplayWearer(proxyPL, logFile, wearerEmployment, displayWearer);
									displayWearerInventorySource(wearerInventory, 0, wearerInventory.getMaxInventory(), getProxyPL(pl, proxyPL), logFile);
									displayWearerInventoryDest(destWi, 0, getProxyPL(pl, proxyPL), logFile);
									message = res.getString("msg_repl_Wearer") + " " + wearerEmployment.getWearer().getWearerNumber() + " " + res.getString("msg_repl_uses_already_the");
									if (proxyPL != null) {
										proxyPL.setErrorMessage(message);
									}
									logFile.addLine(message);
									errorMessage = errorMessage == null ? message : errorMessage;
									continue; // / for each wearerInventory
								}
							} // end if destination wearer inventory is needed
							else { //the product is the same then do some updates
								// With product and size unchanged, an emblem template ID above 0
								// replaces the inventory's template, below 0 clears it, and 0 or
								// none leaves it. Modifications are rebuilt and a destination
								// special grade is applied; all of this is stored with the
								// inventory later in final runs.
								if(replace.getDestEmblemTemplate() != null && replace.getDestEmblemTemplate().getID() > 0) {
									wearerInventory.setEmblemTemplate(replace.getDestEmblemTemplate());
								}
								if(replace.getDestEmblemTemplate() != null && replace.getDestEmblemTemplate().getID() < 0) {
									wearerInventory.setEmblemTemplate(null);
								}
								setWearerInventoryModifications(replace, wearerInventory);
								if (replace.getDestSpecialGrade() != null){
									wearerInventory.setSpecialGrade(replace.getDestSpecialGrade());
								}
							}
	
							// The ordered quantity is capped at a positive source max inventory:
							// replaced 5 with max 3 orders 3, while max 0 leaves 5.
							// setPLPCQuantity may then replace the value according to
							// difCircMethod.
							int orderedQty = replacedQty;
							int maxInventory = wearerInventory.getMaxInventory();
							
							if (orderedQty > maxInventory && maxInventory>0) {
								orderedQty = maxInventory;
								
							}
	
							/**
							 * Update PLPC only if wearer inventory exists
							 * for the customer i.e. it was a specific
							 * replacement > otherwise if we replace for a
							 * customer we've logically never to alter the
							 * circulating stock by the replacement ordered
							 * quantity
							 */
							orderedQty= setPLPCQuantity(dto, wearerInventory,replacedQty, destWi,updatedDestWi,orderedQty, replace);
							/***************************************************************************************************************************************
							 * WORKORDER STARTS HERE
							 ***************************************************************************************************************************************/
							if (wo == null) { // first time only for a wearer
								// The order is made once per employment and reused for its other
								// inventories; isWorkOrderCreatedBefore also finds one made for an
								// earlier selection of this run.
								wo = isWorkOrderCreatedBefore(workOrders, wearerEmployment, wearerInventory);
								if (wo == null) {
									try {
										// A missing nominal reason falls back to the
										// free-of-charge reason, and the chosen unit reaches
										// createWorkOrder through the DTO.
										dto.setReasonCode(dto.getReasonCode()==null?dto.getReasonCodeFreeOfCharge():dto.getReasonCode());
										dto.setBusinessUnit(bu);
										wo = createWorkOrder(customer, wearerInventory, replace, webUserLoginName, destWi == null ? wearerInventory : destWi, origin, webUserID, dto);
										workOrders.add(wo);
									}
									catch (Exception e) {
										// When the work order cannot be made, the wearer and the
										// error are listed, a destination inventory made for it is
										// removed in a final run, and the next inventory is
										// handled. No failure flag is set, so commits are not
										// blocked.
										displayWearerInformation(wearerEmployment, proxyPL, logFile, "-");
										displayWearer = true;
										displayWearerInventorySource(wearerInventory, replacedQty, maxInventory, proxyPL, logFile);
										displayWearerInventoryDest(destWi == null ? wearerInventory : destWi, orderedQty, proxyPL, logFile);
										message = res.getString("msg_repl_Failed_to_create_wo") + " " + e.getMessage();
										if (proxyPL != null) {
											proxyPL.setErrorMessage(message);
										}
										logFile.addLine(message);
										errorMessage = errorMessage == null ? message : errorMessage;
										if (destWi != null && !dto.isTest()) {
											pdWearerInventory.remove(destWi.getID());
										}
										continue; // / for each wearerInventory of
										// each wearer of the emp
									}
								}
							}
	
							WorkOrderLine wol = null;
							WorkOrderLine wolFreeOfCharge = null;
							int freeOrderedQty = 0;
							boolean woChanged = false;
							try {
								// With a free-of-charge reason, each free extra garment moves one
								// unit from the ordered quantity to the free quantity. Example: 3
								// garments, 1 of them free, with ordered 3 give ordered 2 and free
								// 1.
								if(uniques != null && dto.getReasonCodeFreeOfCharge() != null){
										for(UniqueItemNonPool uinp : uniques){
											if (uinp.isFreeExtraGarment()){
												freeOrderedQty++;
												orderedQty--;
											}
										}
								}	
								// An explicit ordered quantity on the selection overrides the
								// computed one; the free quantity stays as counted.
								if (replace.getOrderedQty() > 0) {
									orderedQty = replace.getOrderedQty();
								}
								
								// Nominal and free quantities get separate lines, each with its
								// own reason. An OutOfServiceException leaves that line null and
								// marks the employment as failed, which blocks the commit.
								if (orderedQty > 0) {
									try {
										wol = createWorkOrderLine(reserve, customer, wearerEmployment, wo, destWi == null ? wearerInventory : destWi, orderedQty,dto.getReasonCode(), dto.isTest(), replace.isReplaceOnlyQty(), replace.getReplaceOption(), wearerInventory.getID());
									} catch (OutOfServiceException ex) {
										woFailedToCreate = handleWorkOrderFailed(proxyPL, ex);
									}
								} 
								
								if (freeOrderedQty > 0) {
									try {// do the work order line for free of charges
										wolFreeOfCharge = createWorkOrderLine(reserve, customer, wearerEmployment, wo, destWi == null ? wearerInventory : destWi, freeOrderedQty,dto.getReasonCodeFreeOfCharge(), dto.isTest(), replace.isReplaceOnlyQty(), replace.getReplaceOption(), wearerInventory.getID());
									} catch (OutOfServiceException ex) {
										woFailedToCreate = handleWorkOrderFailed(proxyPL, ex);
									}

								}
								// check if the processing stock room services the business unit
								errorMessage = checkForServicingBU(proxyPL, errorMessage, logFile, wo);

								// The line list must exist: checkWorkOrderDates appends to it, and
								// the empty-order cleanup after the loop reads it.
								if (wo.getAllWorkOrderLines() == null) {
									wo.setAllWorkOrderLines(new ArrayList());
								}

								// checkWorkOrderDates may switch the order to the
								// waiting-for-approval status (code 05) and pushes the order's
								// dates out to those of the lines.
								Status statusWaitForApprove = this.deliveryService.getStatus("WO", "05");
								woChanged = checkWorkOrderDates(webUserID, dto, customer, statusWaitForApprove, wo, wearerInventory, wol, wolFreeOfCharge, woChanged);

							} 
							catch (Exception e) {
								// A failure after the order exists is logged, and the wearer is
								// listed with the order number. A destination inventory made here
								// is removed in a final run and the next inventory is handled; the
								// work order itself is kept.
								if (proxyPL == null) {
									ExceptionHandlerServer.addToLog(e.getMessage());
								}
								else {
									ExceptionHandlerServer.handleWithLogOnly(e, "");
								}
								displayWearerInformation(wearerEmployment, proxyPL, logFile, dto.isTest() ? "" : ("" + wo.getWorkOrderNumber()));
								displayWearerInventorySource(wearerInventory, replacedQty, maxInventory, proxyPL, logFile);
								displayWearerInventoryDest(destWi == null ? wearerInventory : destWi, orderedQty, proxyPL, logFile);
								message = res.getString("msg_repl_Failed_to_create_wol") + " " + e.getMessage();
								if (proxyPL != null) {
									proxyPL.setErrorMessage(message);
								}
								logFile.addLine(message);
								errorMessage = errorMessage == null ? message : errorMessage;

								if (destWi != null && !dto.isTest()) {
									pdWearerInventory.remove(destWi.getID());
								}
								continue; // / for each wearerInventory of each
								// wearer of the emp
							}

							// link the outscanned unique item to the new work order line
							if (dto.isFromOutscanSortBatch() && hasModuleNODELIVERYREASONS) {
								// For an outscan sort batch with NODELIVERYREASONS, the single
								// outscanned item is linked to the new nominal line.
								long id = dto.getSelections().get(0).getUniqueIDs().get(0);
								UniqueItemNonPool uinp = new UniqueItemNonPool(id);
								WorkOrderLineReplacement wolr = new WorkOrderLineReplacement();
								wolr.setWorkOrderLine(wol);
								wolr.setUniqueItemLink(new UniqueItemLink(uinp.getID()));
								wolr.setReplacementUniqueitemLink(null);
								this.pdWorkOrderLineReplacement.create(wolr);
							}
							// The replacement count starts at the replaced quantity and never
							// below 0.
							int noOfItemsToBeReplaced = replacedQty > 0 ? replacedQty : 0;
							// decrease the max inventory by the replaced quantity
							// and Link the new work order line with the
							// unique/non unique wearer inventory set the flag
							// "before replace"
							if (isReplacementRenewalAndDecreaseOfInventory(replace, wearerInventory)) {
								// Keeping product, size and finishing method while not raising max
								// inventory flags the destination max for replacement and the rest
								// for return. Example: max 5 and destination 3 flag 3 items for
								// replacement and 2 for return. Replacement flagging cuts its
								// items off the lists first, so the return flags land on other
								// items.
								noOfItemsToBeReplaced = replace.getDestMaxInventory();
								// set flag for replacement and "Create MBYO"
								flagItemsForReplace(searchForDamageScanFlag, dto, damageScanFlag, flagShowOnRepl, flagForReplacement, replace, wo, wearerInventory, uniques, nonUniques, replacedItemWasRagged, wol, wolFreeOfCharge, noOfItemsToBeReplaced);
								int noItemsToBeReturned = maxInventory - replace.getDestMaxInventory();
								// set flag return for the difference of quantity
								flagItemsForReturn(dto, flagReturnStockDecreaseMaxInv, wearerInventory, uniques, nonUniques, replace, noItemsToBeReturned);
							} else {
								// Otherwise a replace-only-quantity with a smaller destination
								// inventory flags only as many items as its max inventory.
								if(destWi != null && destWi.getMaxInventory()<maxInventory && replace.isReplaceOnlyQty()) {
									noOfItemsToBeReplaced=destWi.getMaxInventory();
								}
								// set flag for replacement and "Create MBYO"
								flagItemsForReplace(searchForDamageScanFlag, dto, damageScanFlag, flagShowOnRepl, flagForReplacement, replace, wo, wearerInventory, uniques, nonUniques, replacedItemWasRagged, wol, wolFreeOfCharge, noOfItemsToBeReplaced);
							}
							//link the ragged item with the work order if module exists
							if(hasSmartBarcodeModule && raggedItem != null && wo != null) {
								// With smart barcodes, the ragged item records this work order as
								// its replacement order.
								raggedItem.setReplacementWorkOrderID(wo.getID());
								this.pdRaggedItem.store(raggedItem);
							}
							
							/************* CREATING AND STORING DEFAULT PRICE FOR DESTINATION WEARER INVENTORY ****************/
							setDefaultPricesForWearerInventory(replace, wearerInventory, destWi);

							// wearer inventory update
							if (!dto.isTest()) {
								// In a final run the source inventory is updated. With activate
								// flag 1 the replaced quantity is added to its quantity to be
								// returned for replacement.
								if (dto.getActivateFlag() == 1) {
									wearerInventory.setQtyToBeReturnedReplacement(wearerInventory.getQtyToBeReturnedReplacement() + replacedQty);
								}
	
								// only change the max inventory and changes per
								// week if the customer has the same product and
								// size
								if (isSameProductSizeAndFinishingMethodToReplace(replace, wearerInventory)) {
									// Max inventory and changes per week change only for an
									// unchanged product, size and finishing method, and not for a
									// ragged item. Example: max 4, destination 2 and replaced 2
									// give max 2, while destination 6 gives 6.
									if (replace.getDestMaxInventory() > 0 && !replacedItemWasRagged) {
										wearerInventory.setMaxInventory(replace.getDestMaxInventory() <= wearerInventory.getMaxInventory() ? replacedQty : replace.getDestMaxInventory());
									}
									if (replace.getDestChangesPerWeek() > 0 && !replacedItemWasRagged) {
										wearerInventory.setChangesPerWeek(replace.getDestChangesPerWeek());
									}
								}
								// Stores the source with any emblem, modification, grade and price
								// changes made above in this iteration.
								pdWearerInventory.store(wearerInventory);
							}
	
							// The wearer line with the order number is shown unless an order line
							// failed for this employment.
							if (!woFailedToCreate) {
								displayWearerInformation(wearerEmployment, proxyPL, logFile, dto.isTest() ? "" : ("" + wo.getWorkOrderNumber()));
							}
	
							displayWearerInventorySource(wearerInventory, replacedQty, wearerInventory.getMaxInventory(), proxyPL, logFile);
							displayWearerInventoryDest(destWi == null ? wearerInventory : destWi, orderedQty, proxyPL, logFile);
	
							// ** MODIFICATIONS CHECK FOR EXPIRATION
							checkInactiveModifications(proxyPL, logFile,  wol != null ? wol : wolFreeOfCharge, wo.getNeededDate());
	
							// EXISTING WORK ORDERS
							if (existsWorkOrders && !this.appendToExistingWorkOrder) {
								// Pending orders only trigger this warning when a new order was
								// made; after appending, the append message names the order
								// instead.
								message = res.getString("msg_repl_workorders_in_progress");
								if (proxyPL != null) {
									proxyPL.setWarningMessage(message);
								}
								logFile.addLine(message);
								errorMessage = errorMessage == null ? res.getString("msg_web_generatewo14") : errorMessage;
							}
							if (this.appendToExistingWorkOrder) {
								message = res.getString("msg_repl_appendToWo") + " " + wo.getWorkOrderNumber();
								if (proxyPL != null) {
									proxyPL.setWarningMessage(message);
								}
								logFile.addLine(message);
							}
						}
						else {
							// An inventory of a non-pool wearer that is not a personalized garment
							// is reported as an error and left unchanged.
							displayWearer = checkDisplayWearer(proxyPL, logFile, wearerEmployment, displayWearer);
							displayWearerInventorySource(wearerInventory, 0, wearerInventory.getMaxInventory(), getProxyPL(pl, proxyPL), logFile);
							message = res.getString("msg_repl_not_personalized");
							if (proxyPL != null) {
								proxyPL.setErrorMessage(message);
							}
							logFile.addLine(message);
							errorMessage = errorMessage == null ? res.getString("msg_web_generatewo7") + " " + wearerInventory.getProduct().getCode() + "/" + wearerInventory.getSizeDefinition().getCode() + "/" + wearerInventory.getFinishingMethod().getCode() + " " + res.getString("msg_web_generatewo8") + " " + res.getString("msg_web_generatewo3") : errorMessage;
						}
					}
						
					// The free-of-charge warning is given once per employment when any of its
					// inventories set the flag.
					if (bOldWearerInventoryContainsFOC && proxyPL != null) {
						proxyPL.setWarningMessage(res.getString("msgWearerInventoryContainsFOC"));
					}
				}
				// With a progress listener the table is closed per selection and the commit waits
				// for the end of the run. Without one, each selection is committed in a final run
				// unless an order line has failed so far.
				if (proxyPL != null) {
					displayFooterTable(proxyPL, logFile);
				}
				else {// commit per selection if there is no progress listener and no error
					if (!dto.isTest() && bCommitTrans && !woFailedToCreate && !anyWoFailedToCreate) {
						Transaction.commit();
					}
				}

			} // end for each replacement renewal selections
			if (proxyPL != null) {
				proxyPL.incrementBar();
			}

			// New orders left without lines are deleted and dropped from the list; the loop
			// condition skips this in test runs. Orders reused from the database are kept.
			for (Iterator<WorkOrder> it = workOrders.iterator(); it.hasNext() && !dto.isTest();) {
				WorkOrder wo = it.next();
				if (wo.isCreateForReplacementNow() && (wo.getAllWorkOrderLines() == null || wo.getAllWorkOrderLines().isEmpty())) {
					pdWorkOrder.remove(wo.getID());
					it.remove();
				}
			}

			if (!dto.isTest()) {
				woFailedToCreate = woFailedToCreate || anyWoFailedToCreate;
				// A failed order line rolls back the whole run, except in the return-to-stock
				// batch, where the successful work is committed. With bCommitTrans false nothing
				// is committed here.
				if (woFailedToCreate && !dto.getDlgCode().equals("ReturnToStockOrRagInBatch")) {// in a batch the work orders that finished successfully are committed
					Transaction.rollback();
				}
				else {
					if (bCommitTrans) {
						Transaction.commit();
					}
				}
				// The list is left out when a line failed, which callers read as an error-only
				// result.
				result.add(errorMessage);
				if (!woFailedToCreate) {
					result.add(workOrders);
				}
				return result;
			}
		}
		catch (RuntimeException e) {
			// Runtime exceptions propagate unchanged; checked ones are shown, logged, handled and
			// followed by the empty result below.
			throw e;
		}
		catch (Exception e) {
			if (proxyPL != null) {
				proxyPL.setMessage(res.getString("msg_repl_unexpected_exception") + " " + e.getMessage());
			}
			if (logFile != null) {
				logFile.addLine(res.getString("msg_repl_unexpected_exception") + " " + e.getMessage());
			}
			ExceptionHandlerServer.handle(e);
		}
		finally {
			// The log file, and a proxy made by this method, are closed on every path, including
			// the early returns.
			if (logFile != null) {
				endLogFile(logFile);
			}
			if (proxyPL != null && endProxyPL) {
				proxyPL.endProcess(session);
			}
		}

		// Reached by test runs and after a handled checked exception.
		return new ArrayList();
	}


	/**
	 * Closes the process log opened by a replace run.
	 */
	public void endLogFile(ProcessLogFile logFile) throws ServerArchipelException {
		logFile.end();
	}


	private void flagItemsForReplace(boolean searchForDamageScanFlag, DTOWoReplacement dto, Flag damageScanFlag, Flag flagShowOnRepl, Flag flagForReplace, ReplacementRenewal replace, WorkOrder wo, WearerInventory wi, List<UniqueItemNonPool> uniques, List<NonUniqueItem> nonUniques, boolean replacedItemWasRaged, WorkOrderLine wol, WorkOrderLine wolFreeOfCharge, int noOfItems)
			throws ServerArchipelException {
		// noOfItems is shared by both kinds of item: what the first call leaves caps the second.
		// With UNFCUSTOM and replace option 2 or 3, or with items marked by ID, non-uniques go
		// first; otherwise uniques do. Example: a count of 3 with two uniques flagged under
		// activate flag 1 leaves one non-unique to flag.
		if (hasUNFCUSTOM && (replace.getReplaceOption() == 2 || replace.getReplaceOption() == 3 || shouldFlagAllItemsMarkedForReplacement(replace))) {
			noOfItems = updateAllNonUniqueItems(dto, flagForReplace, replace, wi, nonUniques, replacedItemWasRaged, wol, noOfItems);
			updateAllUniqueItems(searchForDamageScanFlag, dto, damageScanFlag, flagShowOnRepl, flagForReplace, replace, wo, wi, uniques, wol, wolFreeOfCharge, noOfItems);
		}else {
			noOfItems = updateAllUniqueItems(searchForDamageScanFlag, dto, damageScanFlag, flagShowOnRepl, flagForReplace, replace, wo, wi, uniques, wol, wolFreeOfCharge, noOfItems);
			updateAllNonUniqueItems(dto, flagForReplace, replace, wi, nonUniques, replacedItemWasRaged, wol, noOfItems);
		}
	}

	private boolean shouldFlagAllItemsMarkedForReplacement(ReplacementRenewal replace) {
		// Marked items count only for a full replacement, not for a replace-only-quantity run.
		return !replace.isReplaceOnlyQty() && hasItemsMarkedForReplace(replace);
	}

	private void flagItemsForReturn(DTOWoReplacement dto, Flag flagForReturn, WearerInventory wearerInventory, List<UniqueItemNonPool> uniques, List<NonUniqueItem> nonUniques, ReplacementRenewal replace, int noOfItems) throws ServerArchipelException{
		// Same ordering as for replacement, minus the marked-items case; the number of items to
		// return is used up across both kinds.
		if (hasUNFCUSTOM && (replace.getReplaceOption() == 2 || replace.getReplaceOption() == 3)) {
			noOfItems = updateAllNonUniqueItemsForReturn(dto, flagForReturn, wearerInventory, nonUniques, noOfItems);
			updateAllUniqueItemsForReturn(dto, flagForReturn, wearerInventory, uniques, noOfItems);
		}else {
			noOfItems = updateAllUniqueItemsForReturn(dto, flagForReturn, wearerInventory, uniques, noOfItems);
			updateAllNonUniqueItemsForReturn(dto, flagForReturn, wearerInventory, nonUniques, noOfItems);
		}
	}

	private boolean hasSessionBuAndPlant() {
		// A null current unit gives false, without touching the plant.
		return session.getCurrentBusinessUnit() != null &&
				session.getCurrentBusinessUnit().getPlant() != null;
	}

	private boolean handleWorkOrderFailed(ProxyCallbackProgressListenerWithLogger proxyPL, OutOfServiceException ex) {
		// Shows the message when a listener exists and returns true in every case; callers store
		// that in the failure flag.
		if (proxyPL != null) {
			proxyPL.setErrorMessage(ex.getMessage());
		}
		return true;
	}

	public boolean checkWorkOrderDates(long webUserID, DTOWoReplacement dto, Customer customer, Status statusWaitForApprove, WorkOrder wo, WearerInventory wi, WorkOrderLine wol, WorkOrderLine wolFreeOfCharge, boolean woChanged) throws ServerArchipelException {
		// The nominal line gets the approval check and date roll-up first, then the free line's
		// dates are rolled up. Only in a final run with a changed date is the order stored and,
		// with fixed references and extended service, the reference's expected complete date
		// updated.
		if(wol != null) {
			checkPlantProductSettingsToUpdateWOStatus(webUserID, customer, statusWaitForApprove, wo, wi, wol);
			woChanged = setWorkOrderDates(dto, statusWaitForApprove, wo, wol, woChanged);
		}
		woChanged = setDatesForFreeOfCharge(wo, wolFreeOfCharge, woChanged);
		if (!dto.isTest() && woChanged) {
			this.pdWorkOrder.storeInfo(wo);
			if(hasFIXEDWOREFERENCE && hasExtendedCustomerService) {
				this.pdWorkOrderReferenceCustomer.updateExpectedCompleteDateForReference(wo.getExpectedCompleteDate(), dto.getWorkOrderReferenceNumberID(), customer.getID());
			}
		}
		
		return woChanged;
	}

	private boolean checkDisplayWearer(ProxyCallbackProgressListenerWithLogger proxyPL, ProcessLogFile logFile, WearerEmployment we, boolean displayWearer) throws ServerArchipelException {
		// Prints the wearer line with "-" as order number on the first call and returns true, so
		// later calls for the same employment print nothing.
		if (!displayWearer) {
			displayWearerInformation(we, proxyPL, logFile, "-");
			displayWearer = true;
		}
		return displayWearer;
	}

	private String displayWearerInventoryInfo(CallbackObject pl, ProxyCallbackProgressListenerWithLogger proxyPL, String errorMessage, ProcessLogFile logFile, WearerEmployment we, WearerInventory wi) throws ServerArchipelException {
		// Lists the source with nothing replaced and warns that no garments were found. The
		// first-error text, built from wearer number and employment, is used only if no error was
		// kept before.
		displayWearerInventorySource(wi, 0, wi.getMaxInventory(), getProxyPL(pl, proxyPL), logFile);
		String message;
		message = res.getString("msg_repl_Wearer") + " " + we.getWearer().getWearerNumber() + res.getString("msg_repl__employment_number") + " " + we.getSequenceNumber() + " " + res.getString("msg_repl__no_itmes_found_for_replace");
		if (proxyPL != null) {
			proxyPL.setWarningMessage(message);
		}
		logFile.addLine(message);
		errorMessage = errorMessage == null ? res.getString("msg_repl_Wearer") + " " + we.getWearer().getWearerNumber() + res.getString("msg_repl__employment_number") + " " + we.getSequenceNumber() + " " + res.getString("msg_web_generatewo13") : errorMessage;
		return errorMessage;
	}

	private void loadReplaceWearerInventory(ReplacementRenewal replace) throws ServerArchipelException {
		// Loads the selection's employment only when its inventory list is null or empty, so
		// inventories already held in memory are not reloaded.
		if(replace.getWearerEmployment() != null && ABSCollectionsUtils.isEmpty(replace.getWearerEmployment().getWearerInventories())) {
			this.pdWearerEmployment.load(replace.getWearerEmployment());
		}
	}

	private void addPhaseOutWearerInventory(WearerEmployment we, DTOPhaseOutWearerInventory dtoPhaseoutWi, boolean createPhaseInWi) {
		// The phase-in inventory joins the employment's list only when it was newly created, not
		// when an existing one was reused.
		if (dtoPhaseoutWi != null && createPhaseInWi) {
			we.getWearerInventories().add(dtoPhaseoutWi.getPhaseInWearerInventory());
		}

	}

	private boolean createDestWiWithProductConversion(ReplacementRenewal replace, WearerInventory destWi, DTOPhaseOutWearerInventory dtoPhaseoutWi, boolean createPhaseInWi) throws ServerArchipelException {
		// An inventory of the selection's employment with the phase-in product and size is reused:
		// its ID goes to the phase-in record and false is passed on as createPhaseInWi. The
		// destination's phase-in codes, later compared in loadPhaseOutWearerInventory, are set
		// from the phase-in inventory. Returns whether a new phase-in inventory is to be created.
		long powiPhaseInProdID = dtoPhaseoutWi.getPhaseInWearerInventory().getProduct().getID();
		long powiPhaseInSizeID = dtoPhaseoutWi.getPhaseInWearerInventory().getSizeDefinition().getID();
		for (WearerInventory wearerInventory : replace.getWearerEmployment().getWearerInventories()) {
			if (wearerInventory.getProduct().getID() == powiPhaseInProdID && wearerInventory.getSizeDefinition().getID() == powiPhaseInSizeID) {
				dtoPhaseoutWi.getPhaseInWearerInventory().setID(wearerInventory.getID());
				createPhaseInWi = false;
				break;
			}
		}
		destWi.setID(pdWearerInventory.addWearerInventoryWithProductConversion(destWi, dtoPhaseoutWi, createPhaseInWi));
		destWi.setPhaseInProductCode(dtoPhaseoutWi.getPhaseInWearerInventory().getProduct().getCode());
		destWi.setPhaseInSizeCode(dtoPhaseoutWi.getPhaseInWearerInventory().getSizeDefinition().getCode());
		return createPhaseInWi;
	}

	private boolean updateMaxInventoryAndChangesPerWeek(ReplacementRenewal replace, long sizeStarID, int replacedQty, WearerInventory destWi, boolean updatedDestWi) throws ServerArchipelException {
		// An existing destination gets the replaced quantity added to its max and to the temporary
		// copy, is reactivated if its inactive date is today or earlier, and is stored. Example:
		// max 2 and replaced 3 give 5. Without one, the selection's destination max takes the
		// replaced quantity. Returns true once an inventory was stored.
		if (destWi != null) {
			destWi.setMaxInventory(destWi.getMaxInventory() + replacedQty);
			destWi.setTemporaryMaxInventory(destWi.getMaxInventory());
			// reactivate the wearer inventory
			if (ABSDateUtils.compareSQLDates(destWi.getDateInActive(),Date.valueOf(LocalDate.now())) < 1) {
				destWi.setDateInActive(ABSDateUtils.getABSMaxDate());
			}
			pdWearerInventory.store(destWi);
			updatedDestWi = true;
		}
		// if the destiniation WearerInventory is null then we are talking
		// about the same product and size > the max inventory has to be
		// changed
		else {
			replace.setDestMaxInventory(replacedQty);
		}
		return updatedDestWi;
	}

	/**
	 * Sets the default prices of the wearer inventory when no destination wearer inventory is used.
	 */
	public void setDefaultPricesForWearerInventory(ReplacementRenewal replace, WearerInventory wi, WearerInventory destWi) throws ServerArchipelException{
		// With a cleared price, each existing price is marked for delete; a given price becomes
		// the only price, marked for insert; otherwise prices stay as they are. Prices are only
		// marked here, nothing is written.
		if( destWi == null){
			if (replace.getDestPrice() == null && replace.isNullPrice()) { // the price is cleared: delete the existing prices
				List<WearerInvPrice> prices = this.pdWearerInvPrice.loadAll(wi.getID());
				if (prices != null) {
					for (Iterator<WearerInvPrice> priceIterator = prices.iterator(); priceIterator.hasNext();) {
						WearerInvPrice wip = priceIterator.next();
						wip.setDbFlag('D');
					}
				}
				wi.setDefaultPrices(prices);
			}
			else if(replace.getDestPrice() != null){
				WearerInvPrice wip = replace.getDestPrice();
				wip.setDbFlag('I');
				List<WearerInvPrice> prices = new ArrayList<WearerInvPrice>();
				prices.add(wip);
				wi.setDefaultPrices(prices);
			}
		}
	}


	/** Loads the product and size that a caller handed on by their IDs only (the web services do so). */
	private void loadCodes(Product product, SizeDefinition size) throws ServerArchipelException {
		if (product != null && product.getCode() == null) {
			pdProduct.loadInfo(product);
		}
		if (size != null && size.getCode() == null) {
			pdSizeDefinition.loadInfo(size);
		}
	}

	private void loadPhaseOutWearerInventory(Customer customer, ReplacementRenewal replace, WearerInventory destWi) throws Exception {
		// Phase-out records are matched by code, so the codes are loaded first, and the
		// selection's product and size must be non-null. An inventory whose phase-in codes match
		// the destination gets a record created if none exists yet. One whose phase-in codes match
		// the selection's source, with a customer conversion from its product to the destination
		// product, has its record stored again pointing at the destination.
		if (replace.getWearerEmployment() != null && replace.getWearerEmployment().getWearerInventories() != null) {
			loadCodes(replace.getProduct(), replace.getSize());
			loadCodes(destWi.getProduct(), destWi.getSizeDefinition());
			for (Iterator it = replace.getWearerEmployment().getWearerInventories().iterator(); it.hasNext();) {
				WearerInventory nextWi = (WearerInventory) it.next();
				if (destWi.getProduct().getCode().equals(nextWi.getPhaseInProductCode()) && destWi.getSizeDefinition().getCode().equals(nextWi.getPhaseInSizeCode())) {
					try {
						// check if the phase out wearer inventory exists already
						pdPhaseOutWearerInventory.loadInfo(new PhaseOutWearerInventory(nextWi.getID()));
					}
					catch (NoDataFoundException notfoundEx) {
						linkByPhaseOutWearerInventory(customer.getID(), nextWi, destWi, true);
					}
				}
				if (replace.getProduct().getCode().equals(nextWi.getPhaseInProductCode()) && replace.getSize().getCode().equals(nextWi.getPhaseInSizeCode()) && this.pdProductConversion.existsProductConversion(customer.getID(), nextWi.getProduct().getID(), destWi.getProduct().getID())) {
					linkByPhaseOutWearerInventory(customer.getID(), nextWi, destWi, false);
				}
			}
		}
	}

	public void setWearerInventoryModifications(ReplacementRenewal replace, WearerInventory wi) throws ServerArchipelException{
		// There are three modification slots. Slot ID -2 leaves the slot out, -1 copies the
		// inventory's existing modification at position j+1 when there is one, and any other ID
		// becomes a new modification marked for insert. The result replaces the inventory's whole
		// modification list.
		ArrayList<WearerInventoryModification> modifications = new ArrayList<>();
		for (int j = 0; j < 3; j++) {
			if (replace.getDestModification(j).getID() != -2) {
				if (replace.getDestModification(j).getID() == -1) {
					WearerInventoryModification wim = this.pdReplacementRenewal.getModification(wi.getID(),wi.getProduct().getID(), (short) (j + 1));
					if (wim != null) {
						modifications.add(wim);
					}
				}
				else {
					WearerInventoryModification wim = new WearerInventoryModification(replace.getDestModification(j).getID());
					wim.setSequenceNumber((short) (j + 1));
					wim.setDbFlag('I');
					modifications.add(wim);
				}
			}
		}
		wi.setAllModifications(modifications);
		
	}

	public void checkCustomerGrades(Customer customer) throws ServerArchipelException {
		// Loads the details of each grade that is set among the customer's first-days, first-issue
		// and regular grades.
		if (customer.getFirstDaysGrade() != null) {
			pdQualityGrade.loadInfo(customer.getFirstDaysGrade());
		}
		if (customer.getFirstIssueGrade() != null) {
			pdQualityGrade.loadInfo(customer.getFirstIssueGrade());
		}
		if (customer.getQualityGrade() != null) {
			pdQualityGrade.loadInfo(customer.getQualityGrade());
		}
	}

	/**
	 * updates the PLPC with the right quantity if is necessary
	 * @param dto
	 * @param wearerInventory
	 * @param replacedQty
	 * @param destWi
	 * @param updatedDestWi
	 * @param orderedQty
	 * @param replace 
	 * @return
	 * @throws ServerArchipelException
	 */
	private int setPLPCQuantity(DTOWoReplacement dto, WearerInventory wearerInventory, int replacedQty, WearerInventory destWi, boolean updatedDestWi, int orderedQty, ReplacementRenewal replace) throws ServerArchipelException {
		// With a destination, the source is reduced first. difCircMethod 2 orders the replaced
		// quantity; 1 orders it when an existing destination was reused and otherwise the
		// destination's max; other values keep the quantity passed in.
		if (destWi != null) {
			setWearerInventoryInfosRelatedToPLPCSetings(dto, wearerInventory, replacedQty);

			if (this.difCircMethod == 2) {
				orderedQty = replacedQty;
			}
			else if (this.difCircMethod == 1) {
				orderedQty = updatedDestWi ? replacedQty : destWi.getMaxInventory();
			}
		}
		else {
			// Without a destination, filtered selections keep the quantity. Method 2 orders the
			// circulating inventory when it exceeds max, else the replaced quantity (circulating 6
			// with max 4 gives 6). Method 1 orders the max, or a positive destination max for an
			// unchanged product.
			if (replace.getNrWeeks() > 0 || replace.getNrWashes() > 0 || replace.getIssuedBefore() != null || replace.isEndContractInPast()) {
				// filtered replacement: the ordered quantity is kept
			}
			else if (this.difCircMethod == 2) {
				orderedQty = wearerInventory.getCircInventory() > wearerInventory.getMaxInventory() ? wearerInventory.getCircInventory() : replacedQty;
			}
			else if (this.difCircMethod == 1) {
				orderedQty = wearerInventory.getMaxInventory();
				if (isSameProductSizeAndFinishingMethodToReplace(replace, wearerInventory)) {
					//	then if the ordered qty will be different than the wearer inventory available
					if (replace.getDestMaxInventory() > 0) {
						orderedQty = replace.getDestMaxInventory();
					}
				}
			}
		}
		return orderedQty;
	}

	private void setWearerInventoryInfosRelatedToPLPCSetings(DTOWoReplacement dto, WearerInventory wearerInventory,int replacedQty) throws ServerArchipelException {
		// The customer's first active product list entry for the source decides charging; it is
		// read only when ssChargeReplacedProduct is on.
		ProductListPerCustomer wiPLPC = pdPLPC.getFirstActiveProductListPerCustomer(dto.getCustomerID(),wearerInventory.getProduct().getID(), -1, wearerInventory.getSizeDefinition().getID(), wearerInventory.getFinishingMethod().getID(), null);
		// store the changes per week only if the customer is charged by changes per week
		if (ssChargeReplacedProduct) {
			if (wiPLPC.getBillingMethod() == 1 && wiPLPC.isChangesPerWeek()) {
				wearerInventory.setOldChangesPerWeek(wearerInventory.getChangesPerWeek());
				wearerInventory.setReplStillToBeCharged("Y");
			}
			else if (wiPLPC.getBillingMethod() == 3 && wiPLPC.getInventoryBillingType() == 2) {
				wearerInventory.setReplStillToBeCharged("Y");
			}
		}
		// The old max is saved unless the inventory is already to be charged and has a saved old
		// max, so repeated replacements keep the first value.
		if(!"Y".equals(wearerInventory.getReplStillToBeCharged()) || wearerInventory.getOldMaxInventory() == -1) {
			wearerInventory.setOldMaxInventory(wearerInventory.getMaxInventory());
		}
		// Example: max 5 and replaced 2 leave 3; replaced 7 gives -2, raised to 0. difCircMethod 1
		// sets 0 in every case.
		wearerInventory.setMaxInventory(wearerInventory.getMaxInventory() - replacedQty);
		
		if (wearerInventory.getMaxInventory() < 0 || this.difCircMethod == 1) {
			wearerInventory.setMaxInventory(0);
			
		}
		wearerInventory.setTemporaryMaxInventory(wearerInventory.getMaxInventory());//keep copy of maxinventory value
	}

	/**
	 * checks if the destination product, size and finishing method are either not given or the same as in the wearer inventory
	 */
	private boolean isSameProductSizeAndFinishingMethodToReplace(ReplacementRenewal replace,WearerInventory wearerInventory) {
		return (replace.getDestProduct() == null || replace.getDestProduct().getID() == wearerInventory.getProduct().getID())
				&& (replace.getDestSize() == null || replace.getDestSize().getID() == wearerInventory.getSizeDefinition().getID()) 
				&& (replace.getDestFinishingMethod() == null || replace.getDestFinishingMethod().getID() == wearerInventory.getFinishingMethod().getID());
	}

	private boolean isReplacementRenewalAndDecreaseOfInventory(ReplacementRenewal replace, WearerInventory wearerInventory) {
		// Example: with max 5, destinations 1 to 5 count as a decrease or renewal, while
		// destination 0 or 6 does not.
		return isSameProductSizeAndFinishingMethodToReplace(replace, wearerInventory)
				&& (replace.getDestMaxInventory() > 0 && replace.getDestMaxInventory() <= wearerInventory.getMaxInventory());
	}

	/**
	 * Checking for the extra free of charge item if the dates have to be incremented.
	 * @param wo
	 * @param wolFreeOfCharge
	 * @param woChanged
	 * @return
	 */
	private boolean setDatesForFreeOfCharge(WorkOrder wo, WorkOrderLine wolFreeOfCharge, boolean woChanged) {
		// Adds the free line to the order and rolls its dates up; the maximum date stands for no
		// date. A line date replaces the order's date when it is later or the order has none, so
		// order max date and line date D give D. An earlier true for woChanged is kept.
		if (wolFreeOfCharge != null) {
			wo.getAllWorkOrderLines().add(wolFreeOfCharge);
			if (ABSDateUtils.compareSQLDates(wolFreeOfCharge.getExpectedDate(), ABSDateUtils.getABSMaxDate()) != 0 && (ABSDateUtils.compareSQLDates(wolFreeOfCharge.getExpectedDate(), wo.getExpectedCompleteDate()) > 0 || ABSDateUtils.compareSQLDates(wo.getExpectedCompleteDate(), ABSDateUtils.getABSMaxDate()) == 0)) {
				wo.setExpectedCompleteDate(wolFreeOfCharge.getExpectedDate());
				woChanged = true;
			}
			if (ABSDateUtils.compareSQLDates(wolFreeOfCharge.getInternalShippingDate(), ABSDateUtils.getABSMaxDate()) != 0 && (ABSDateUtils.compareSQLDates(wolFreeOfCharge.getInternalShippingDate(), wo.getInternalShippingDate()) > 0 || ABSDateUtils.compareSQLDates(wo.getInternalShippingDate(), ABSDateUtils.getABSMaxDate()) == 0)) {
				wo.setInternalShippingDate(wolFreeOfCharge.getInternalShippingDate());
				woChanged = true;
			}
		}
		return woChanged;
	}

	/**
	 * Sets the expected complete date and the internal shipping date of the work order from the work order line.
	 */
	private boolean setWorkOrderDates(DTOWoReplacement dto, Status statusWaitForApprove, WorkOrder wo,WorkOrderLine wol, boolean woChanged) throws ServerArchipelException {
		// For an order waiting for approval, the line dates become the maximum date and are stored
		// in a final run, so they leave the order's dates alone. Otherwise the roll-up works as
		// for the free line: lines on D1 and then a later D2 end the order on D2.
		if (statusWaitForApprove != null && statusWaitForApprove.equals(wo.getStatus())) {
			// a work order waiting for approval gets the maximum dates
			wol.setExpectedDate(ABSDateUtils.getABSMaxDate());
			wol.setInternalShippingDate(ABSDateUtils.getABSMaxDate());
			if (!dto.isTest()) {
				pdWorkOrderLine.storeInfo(wol);
			}
		}
		wo.getAllWorkOrderLines().add(wol);
		if (ABSDateUtils.compareSQLDates(wol.getExpectedDate(), ABSDateUtils.getABSMaxDate()) != 0 && (ABSDateUtils.compareSQLDates(wol.getExpectedDate(), wo.getExpectedCompleteDate()) > 0 || ABSDateUtils.compareSQLDates(wo.getExpectedCompleteDate(), ABSDateUtils.getABSMaxDate()) == 0)) {
			wo.setExpectedCompleteDate(wol.getExpectedDate());
			woChanged = true;
		}
		if (ABSDateUtils.compareSQLDates(wol.getInternalShippingDate(), ABSDateUtils.getABSMaxDate()) != 0 && (ABSDateUtils.compareSQLDates(wol.getInternalShippingDate(), wo.getInternalShippingDate()) > 0 || ABSDateUtils.compareSQLDates(wo.getInternalShippingDate(), ABSDateUtils.getABSMaxDate()) == 0)) {
			wo.setInternalShippingDate(wol.getInternalShippingDate());
			woChanged = true;
		}
		return woChanged;
	}


	/**
	 * Sets the work order to waiting for approval if the ordered quantity exceeds the minimum approval quantity.
	 */
	public void checkPlantProductSettingsToUpdateWOStatus(long webUserID, Customer customer, Status statusWaitForApprove, WorkOrder wo, WearerInventory wi, WorkOrderLine wol) throws ServerArchipelException{
		// Applies only to web orders without central stock whose customer auto-approves web orders
		// and that are not already customer-approved; a missing plant setting row is ignored. A
		// plant minimum above 0 wins, and at 0 the product's own minimum applies. Example: plant
		// 0, product 5, ordered 6 sets waiting; plant 10, ordered 6 leaves the status.
		if (webUserID > 0 && !hasCentralStock) { //if is web app and not central stock 
			if (customer.getCustomerInternetOptions() != null && customer.getCustomerInternetOptions().getAutoApproveWebWorkOrder() == 1) {
				if (wo.getiApprovedByCustomer() != 1) {
					PlantProductSettings pps = new PlantProductSettings();
					pps.setProduct(wi.getProduct());
					pps.setPlant(session.getCurrentBusinessUnit().getPlant());
					try {
						this.pdPlantProductSettings.load(pps);
					}
					catch (NoDataFoundException e) {
					}
					if ((pps.getMinApprovalQty() > 0 && wol.getQuantityOrdered() > pps.getMinApprovalQty()) || (pps.getMinApprovalQty() == 0 && wol.getProduct().getMinApprovalQty() > 0 && wol.getQuantityOrdered() > wol.getProduct().getMinApprovalQty())) {
						wo.setStatus(statusWaitForApprove);
						this.pdWorkOrder.updateWorkOrderStatus(wo);
					}
				}
			}
		}
	}

	private String checkForServicingBU(ProxyCallbackProgressListenerWithLogger proxyPL, String errorMessage, ProcessLogFile logFile, WorkOrder wo) throws ServerArchipelException {
		// check if the work order's BU is serviced by the processing stockroom
		if (hasCentralStock && wo.getProcessingStockRoom() != null) {
			// Under central stock, a processing stock room that does not serve the order's unit
			// only adds an error message; the order and its lines are kept.
			boolean isServicingBU = this.pdStockRoom.isBUServicingStockroom(wo.getProcessingStockRoom().getID(), wo.getBusinessUnit().getID());
			if (!isServicingBU) {
				String message = res.getString("msg_repl_Processing_stockroom") + " " + wo.getProcessingStockRoom().getCode() + " " + res.getString("msg_repl_does_not_service_BU");

				if (proxyPL != null) {
					proxyPL.setErrorMessage(message);
				}
				errorMessage = errorMessage == null ? message + res.getString("msg_web_generatewo3") : errorMessage;
				logFile.addLine(message);
			}
		}
		return errorMessage;
	}

	private ProxyCallbackProgressListenerWithLogger getProxyPL(CallbackObject pl, ProxyCallbackProgressListenerWithLogger proxyPL) {
		// Gives the proxy back only with a non-null callback; with a null callback the display
		// goes to the log file alone.
		if (pl != null)
			return proxyPL;
		else
			return null;
	}

	public int updateAllNonUniqueItems(DTOWoReplacement dto, Flag flag, ReplacementRenewal replace, WearerInventory wi, List<NonUniqueItem> nonUniques, boolean replacedItemWasRaged, WorkOrderLine wol, int noOfItems) throws ServerArchipelException {
		// Skipped without non-uniques or when the selection only orders. Marked items flag the
		// whole list; otherwise up to noOfItems are flagged. A ragged item resets the count to 1
		// for each item and has no limit, so every item is flagged and 0 returned. Flagged items
		// are cut off the front: 5 items with count 2 flag 2, leave 3 for return flagging and
		// return 0.
		if(nonUniques != null && !replace.isOrderOnlyNoReplace()) {
			int index = 0;
			int noOfItemsToFlagForNonUI = shouldFlagAllItemsMarkedForReplacement(replace) ? nonUniques.size() : noOfItems;
			for (NonUniqueItem nui : nonUniques) {
				if (replacedItemWasRaged) {
					noOfItems = 1;
				}
				else if (index>=noOfItemsToFlagForNonUI) break;
				noOfItems = setFlagForReplacementAndCreateMBYO(dto, flag, wi, wol, noOfItems, nui);
				index++;
			}
			nonUniques.subList(0, index).clear();
		}

		return noOfItems;
	}

	public int updateAllUniqueItems(boolean searchForDamageScanFlag, DTOWoReplacement dto, Flag damageScanFlag, Flag flagShowOnRepl, Flag flag, ReplacementRenewal replace, WorkOrder wo, WearerInventory wi, List<UniqueItemNonPool> uniques, WorkOrderLine wol, WorkOrderLine wolFreeOfCharge, int noOfItems) throws ServerArchipelException {
		// Marked items flag every unique; otherwise, or without a list, the count limits how many
		// are flagged.
		int noOfItemsToFlagForUI = uniques != null && shouldFlagAllItemsMarkedForReplacement(replace) ? uniques.size() : noOfItems;
		// Uniques are left unflagged when the DTO rags after replacement, for
		// replace-only-quantity with option 1, or when the selection only orders; the count then
		// comes back unchanged.
		if (!dto.isRagAfterReplacement() && !(replace.isReplaceOnlyQty() && replace.getReplaceOption() == 1) && !replace.isOrderOnlyNoReplace()) {
			if (uniques != null) {
				// An unset activate flag (0 or below) is filled from ACTIVATEREPLACEMENTFLAG and
				// written into the DTO, so later items and selections use it too.
				if(dto.getActivateFlag() <= 0){
					dto.setActivateFlag(getIntSettingValue("ACTIVATEREPLACEMENTFLAG"));
				}
				Iterator<UniqueItemNonPool> it = uniques.iterator();
				int index = 0;
				// Items are taken in list order up to the limit. Activate flag 1 starts the flag
				// today and uses up one unit of count unless the damage flag is also set; other
				// values start it at the maximum date and leave the count. Example: 3 uniques,
				// limit 2, activate 2 flag 2 items and return the count unchanged.
				while (it.hasNext() && index<noOfItemsToFlagForUI) {
					index++;
					UniqueItemNonPool uinp = it.next();
					UniqueItemFlag uif = prepareUniqueItemFlag(flag, uinp);
					if(dto.getActivateFlag() == 1){
						uif.setStartDate(Date.valueOf(LocalDate.now()));
						if(!searchForDamageScanFlag){
							noOfItems--;
						}
					}else{
						uif.setStartDate(ABSDateUtils.getABSMaxDate());
					}
					String descr = setUIFlagFreeTextAndGetReasonCodeDesc(dto.getReasonCode(), dto.getReasonCodeFreeOfCharge(), wo, uinp, uif);
					// A merchandise buyout charge is made when the module is on, the flag IDs
					// match and the customer does not own the garment.
					if (hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE) && flag.getID() == uif.getID() && !uinp.isCustomerOwned()) {
						MBYOProcessing mbyoProcessing = Main.getBean(MBYOProcessing.class);
						mbyoProcessing.createUniqueMBYOForReplacement(dto.getCustomerID(), wi, uinp, uif, dto.getReasonCode());
					}
					List<UniqueItemFlag> allflags = new ArrayList<UniqueItemFlag>();
					allflags.add(uif);
					// finally, also set the scan flag for damage 
					if (searchForDamageScanFlag) {
						UniqueItemFlag uniqueItemDamageScanFlag = prepareUniqueItemFlag(damageScanFlag, uinp);
						if(dto.getActivateFlag() == 1){
							uniqueItemDamageScanFlag.setStartDate(Date.valueOf(LocalDate.now()));
						}else{
							uniqueItemDamageScanFlag.setStartDate(ABSDateUtils.getABSMaxDate());
						}
						setUIFlagFreeTextAndGetReasonCodeDesc(dto.getReasonCode(), dto.getReasonCodeFreeOfCharge(), wo, uinp, uniqueItemDamageScanFlag);
						allflags.add(uniqueItemDamageScanFlag);
					}

					if (!dto.isTest()) {
						// In final runs, activate flag 2 or 3 also sets the before-replace flag
						// starting today with user and time, as an update when the item already
						// has it. Its text names the order and reason like the replacement flag
						// and is cut to 80 characters.
						if(dto.getActivateFlag() == 2 || dto.getActivateFlag() == 3) {

							UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(flagShowOnRepl.getID());
							uniqueItemFlag.setCode(flagShowOnRepl.getCode());
							uniqueItemFlag.setAllDescriptions(flagShowOnRepl.getAllDescriptions());

							uniqueItemFlag.setStartDate(Date.valueOf(LocalDate.now()));
							uniqueItemFlag.setSystemUserID(session.getSysUserProfile().getID());
							uniqueItemFlag.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));

							uniqueItemFlag.setUniqueItemID(uinp.getID());
							// an existing flag is updated, otherwise it is inserted
							if (pdUniqueItemFlag.existsFlagForUniqueItem(flagShowOnRepl.getID(), uinp.getID())) {
								uniqueItemFlag.setDbFlag('U');
							} else {
								uniqueItemFlag.setDbFlag('I');
							}
							if (uinp.isFreeExtraGarment() && dto.getReasonCodeFreeOfCharge() != null) {
								uniqueItemFlag.setFreeText(res.getString("msg_repl_uif_FreeText") + wo.getWorkOrderNumber() + ">,<" + dto.getReasonCodeFreeOfCharge().getCode() + " " + descr + "> " + ABSStringUtils.getABSDateFormatted(session.getLocale(), wo.getEntryDate()));
							}
							else {
								uniqueItemFlag.setFreeText(res.getString("msg_repl_uif_FreeText") + wo.getWorkOrderNumber() + ">,<" + dto.getReasonCode().getCode() + " " + descr + "> " + ABSStringUtils.getABSDateFormatted(session.getLocale(), wo.getEntryDate()));
							}
							if (uniqueItemFlag.getFreeText().length() > 80) {
								uniqueItemFlag.setFreeText(uniqueItemFlag.getFreeText().substring(0, 80));
							}
							allflags.add(uniqueItemFlag);
						}
						pdUniqueItemFlag.storeAll(uinp.getID(),allflags);
						// link the unique item to the replacement work order line
						if(dto.getReasonCodeFreeOfCharge() != null && uinp.isFreeExtraGarment() && wolFreeOfCharge != null) {
							this.pdUniqueItemFlag.updateColumn("UNIQUEITEMNONPOOL", "UNIQUEITEM_ID", Long.valueOf(uinp.getID()), "REPLACEMENTWORKORDERLINE_ID", Long.valueOf(wolFreeOfCharge.getID()), Types.NUMERIC);
							wolFreeOfCharge.getWorkOrder().setTimestamp(pdUniqueItem.updateReplacementWoForUI(wolFreeOfCharge.getWorkOrder().getID(), uinp.getID()));
							wolFreeOfCharge.getWorkOrder().setSystemUserID(getSysUserID());
						}
						else if(wol != null) {
							this.pdUniqueItemFlag.updateColumn("UNIQUEITEMNONPOOL", "UNIQUEITEM_ID", Long.valueOf(uinp.getID()), "REPLACEMENTWORKORDERLINE_ID", Long.valueOf(wol.getID()), Types.NUMERIC);
							wol.getWorkOrder().setTimestamp(pdUniqueItem.updateReplacementWoForUI(wol.getWorkOrder().getID(), uinp.getID()));
							wol.getWorkOrder().setSystemUserID(getSysUserID());
						}

						// With batch job and NODELIVERYREASONS, a line replacement record also
						// links the item; a failing create is ignored per the existing comment.
						if (hasBatchJob && hasModuleNODELIVERYREASONS) {
							WorkOrderLineReplacement wolr = new WorkOrderLineReplacement();
							// select how the entry has to done
							if (dto.getReasonCodeFreeOfCharge() != null && uinp.isFreeExtraGarment() && wolFreeOfCharge != null) {
								wolr.setWorkOrderLine(wolFreeOfCharge);
							}
							else if (wol != null) {
								wolr.setWorkOrderLine(wol);
							}
							wolr.setUniqueItemLink(new UniqueItemLink(uinp.getID()));
							wolr.setReplacementUniqueitemLink(null);
							try {
								this.pdWorkOrderLineReplacement.create(wolr);
							} catch (ServerArchipelException e) {
								// the link might exist already
							}
						}

					}
				}
				// Flagged items are removed from the front of the list so return flagging skips
				// them; 4 items with limit 2 leave the last 2.
				uniques.subList(0, index).clear();
			}
		}
		return noOfItems;
	}

	private boolean hasItemsMarkedForReplace(ReplacementRenewal replace) {
		return !ABSCollectionsUtils.isEmpty(replace.getNonUniqueIDs()) || !ABSCollectionsUtils.isEmpty(replace.getUniqueIDs());
	}

	private int updateAllUniqueItemsForReturn(DTOWoReplacement dto, Flag flag, WearerInventory wearerInventory, List<UniqueItemNonPool> uniques, int noItems) throws ServerArchipelException {
		// The return flag starts today whatever the activate flag is, and is stored only in final
		// runs; the buyout rule is the same as for replacement flags.
		if(!ABSCollectionsUtils.isEmpty(uniques)) {
			// Runs while the count is above 0, so it flags as many items as the count, for
			// example 2 returns 2 items when available.
			for (Iterator<UniqueItemNonPool> uniquesIterator = uniques.iterator(); uniquesIterator.hasNext() && noItems > 0;) {
				UniqueItemNonPool uniqueItemNonPool = uniquesIterator.next();
				UniqueItemFlag uif = prepareUniqueItemFlag(flag, uniqueItemNonPool);
				uif.setStartDate(Date.valueOf(LocalDate.now()));

				if (hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE) && flag.getID() == uif.getID() && !uniqueItemNonPool.isCustomerOwned()) {
					MBYOProcessing mbyoProcessing = Main.getBean(MBYOProcessing.class);
					mbyoProcessing.createUniqueMBYOForReplacement(dto.getCustomerID(), wearerInventory, uniqueItemNonPool, uif, dto.getReasonCode());
				}
				List<UniqueItemFlag> allflags = new ArrayList<UniqueItemFlag>();
				allflags.add(uif);
				if (!dto.isTest()) {
					pdUniqueItemFlag.storeAll(uniqueItemNonPool.getID(), allflags);
				}
				noItems--;
			}
		}
		return noItems;
	}

	private int updateAllNonUniqueItemsForReturn(DTOWoReplacement dto, Flag flagForReturn, WearerInventory wearerInventory, List<NonUniqueItem> nonUniques, int noItems) throws ServerArchipelException{
		// Each non-unique flagged for return starts today. A buyout charge is made unless the
		// item's reason code, which must be set, has inventory trigger 9. The item is stored only
		// in final runs, and the count drops by one per item.
		if(!ABSCollectionsUtils.isEmpty(nonUniques)) {
			for (Iterator<NonUniqueItem> nonUniquesIterator = nonUniques.iterator(); nonUniquesIterator.hasNext() && noItems > 0;) {
				NonUniqueItem nonUniqueItemNonPool = nonUniquesIterator.next();
				nonUniqueItemNonPool.setFlag(flagForReturn);
				nonUniqueItemNonPool.setFlagStartDate(Date.valueOf(LocalDate.now()));
	
				if (hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE)) {
					if (9 != pdReasonCode.getInventoryTrigger(nonUniqueItemNonPool.getReasonCode().getID())) {
						MBYOProcessing mbyoProcessing = Main.getBean(MBYOProcessing.class);
						mbyoProcessing.createNonUniqueMBYOForReplacement(dto.getCustomerID(), wearerInventory, nonUniqueItemNonPool, dto.getReasonCode());
					}
				}
				if (!dto.isTest()) {
					pdNonUniqueItem.store(nonUniqueItemNonPool);
				}
				noItems--;
			}
		}
		return noItems;
	}

	private WearerInventory updateDestWearerInventory(int replacedQty, WearerInventory wiOld) throws ServerArchipelException{
		// The old inventory object itself becomes the destination. Its max takes the given
		// quantity and the temporary copy follows. Raising an inventory from max 0 clears the
		// still-to-be-charged mark, for example 0 to 2, while 3 to 2 keeps it. The store happens
		// right away.
		int oldMaxInventory = wiOld.getMaxInventory();
		WearerInventory destWi = wiOld;
		destWi.setMaxInventory(replacedQty);
		destWi.setTemporaryMaxInventory(destWi.getMaxInventory());
		if(oldMaxInventory == 0 && replacedQty > 0){
			destWi.setReplStillToBeCharged(null);
		}
		pdWearerInventory.store(destWi);
		return destWi;
	}

	private int setFlagForReplacementAndCreateMBYO(DTOWoReplacement dto, Flag flag, WearerInventory wi, WorkOrderLine wol, int noItems, NonUniqueItem nui) throws ServerArchipelException{
		// Sets the flag starting today with activate flag 1, or at the maximum date otherwise,
		// links the nominal line and lowers a positive count by one. It stores in a final run, and
		// the buyout charge follows the inventory-trigger rule used for returns.
		nui.setFlag(flag);
		if (dto.getActivateFlag() == 1) {
			nui.setFlagStartDate(Date.valueOf(LocalDate.now()));
		}
		else {
			nui.setFlagStartDate(ABSDateUtils.getABSMaxDate());
		}
		if (noItems > 0) {
			noItems--;
		}
		nui.setReplacementWorkOrderLine(wol);
		if (!dto.isTest()) {
			pdNonUniqueItem.store(nui);
		}
		if (hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE)) {
			if (9 != pdReasonCode.getInventoryTrigger(nui.getReasonCode().getID())) {
				MBYOProcessing mbyoProcessing = Main.getBean(MBYOProcessing.class);
				mbyoProcessing.createNonUniqueMBYOForReplacement(dto.getCustomerID(), wi, nui, dto.getReasonCode());
			}
		}
		return noItems;
	}

	/**
	 * Shows and logs the message and keeps the first error message of the replacement
	 * @param proxyPL
	 * @param errorMessage
	 * @param logFile
	 * @param message
	 * @return
	 * @throws ServerArchipelException
	 */
	private String composeErrorMessage(ProxyCallbackProgressListenerWithLogger proxyPL,String errorMessage, ProcessLogFile logFile, String message)throws ServerArchipelException{
		// The message becomes the kept error only when none was kept before.
		if (proxyPL != null) {
			proxyPL.setErrorMessage(message);
		}
		logFile.addLine(message);
		errorMessage = (errorMessage == null ? message : errorMessage);
		return errorMessage;
	}


	private String setUIFlagFreeTextAndGetReasonCodeDesc(ReasonCode reasonCode, ReasonCode reasonCodeFreeOfCharge, WorkOrder wo, UniqueItemNonPool uinp, UniqueItemFlag uif) {
		// Takes the free-of-charge reason for a free extra garment when one is given, otherwise
		// the nominal reason, which must then be non-null. The text joins the resource prefix,
		// order number, ">,<", reason code, description, "> " and the entry date in the session
		// locale, cut at 80 characters. Returns the description in the session language, or ""
		// when there is none.
		String descr = "";
		if (uinp.isFreeExtraGarment() && reasonCodeFreeOfCharge != null) {
			if (reasonCodeFreeOfCharge.getDescription(session.getCurrentLanguage()) != null){
				descr = reasonCodeFreeOfCharge.getDescription(session.getCurrentLanguage()).getDescription();
			}
			uif.setFreeText(res.getString("msg_repl_uif_FreeText") + wo.getWorkOrderNumber() + ">,<" + reasonCodeFreeOfCharge.getCode() + " " + descr + "> " + ABSStringUtils.getABSDateFormatted(session.getLocale(), wo.getEntryDate()));

		}else {
			if (reasonCode.getDescription(session.getCurrentLanguage()) != null){
				descr = reasonCode.getDescription(session.getCurrentLanguage()).getDescription();
			}
			uif.setFreeText(res.getString("msg_repl_uif_FreeText") + wo.getWorkOrderNumber() + ">,<" + reasonCode.getCode() + " " + descr + "> " + ABSStringUtils.getABSDateFormatted(session.getLocale(), wo.getEntryDate()));
		}

		if (uif.getFreeText().length() > 80) {
			uif.setFreeText(uif.getFreeText().substring(0, 80));
		}
		return descr;
	}

	/**
	 * Prepares a unique item flag for the given flag, marked for update if the item has it already, otherwise for insert
	 */
	private UniqueItemFlag prepareUniqueItemFlag(Flag flag, UniqueItemNonPool uinp) throws ServerArchipelException {
		// Runs one existence query per call, for the given flag and item.
		UniqueItemFlag uif = new UniqueItemFlag(flag.getID());
		uif.setFlagType(flag.getFlagType());
		
		if (pdUniqueItemFlag.existsFlagForUniqueItem(flag.getID(),uinp.getID())) {
			uif.setDbFlag('U');
		}
		else {
			uif.setDbFlag('I');
		}
		return uif;
	}

	/**
	 * Builds up a phase out wearer inventory dto from the product conversion of the product, if there is one
	 * 
	 * @param phaseOutWi
	 * @param alternativeSizeID
	 * @param alternativeEmblemTemplateID
	 */
	private DTOPhaseOutWearerInventory buildPhaseOutWearerInventoryDTO(WearerInventory phaseOutWi, long alternativeSizeID, long alternativeEmblemTemplateID) throws ServerArchipelException {
		// The size is the alternative when not -1, else the conversion size's destination, else
		// -1. The finishing method comes from the conversion line's destination entry, else -1.
		// The phase-in copy has zero quantities, starts at the conversion start and takes the
		// alternative emblem template, else the conversion's when above 0. The conversion size is
		// kept only when it leads to the chosen size. The DTO also joins the employment's
		// conversion list. Exceptions are handled, and whatever was assigned by then is returned.
		long custID = phaseOutWi.getWearerEmployment().getWearer().getCustomer().getID();
		long prodID = phaseOutWi.getProduct().getID();
		long sizeID = phaseOutWi.getSizeDefinition().getID();
		long finMethID = phaseOutWi.getFinishingMethod().getID();
		// first get product and size of defined product conversion (if any) and alternative size (if any)
		DTOProductConversion dtoProdConv = null;
		ProductConversionSize pcSize = null;
		long destSizeID = -1;
		long destFmID = -1;
		EmblemTemplate destEmblemTemplate = null;
		DTOPhaseOutWearerInventory dtoPhaseOutWi = null;

		try {
			dtoProdConv = pdProductConversion.getProductConversionDTOByCheckingType(custID, prodID, true, -1l, false);
			if (dtoProdConv != null) {
				pcSize = pdProductConversionSize.getProductConversionSize(dtoProdConv.getID(),sizeID);
				if (alternativeSizeID != -1) {
					destSizeID = alternativeSizeID;
				}
				else if (pcSize != null) {
					destSizeID = pcSize.getDestinationSizeDefinition() != null ? pcSize.getDestinationSizeDefinition().getID() : -1;
				}
				//	determine the finishing method
				ProductListPerCustomer sourcePLPC = this.pdPLPC.getProductListPerCustomer(null, custID, prodID, sizeID, finMethID, -1, false, true);

				ProductConversionLine pcLine = this.pdProductConversionLine.getProductLineToConvertTo(sourcePLPC.getID(), -1);
				if (pcLine != null) {
					destFmID = pcLine.getDestinationPLPC().getFinishingMethod() != null ? pcLine.getDestinationPLPC().getFinishingMethod().getID() : -1;
				}
				// now build up the old and new wearerinventory
				WearerInventory phaseInWi = (WearerInventory)phaseOutWi.makeCopy();
				if(phaseInWi!=null) {
					phaseInWi.setProduct(new Product(dtoProdConv.getProductID()));
					this.pdProduct.load(phaseInWi.getProduct());
					phaseInWi.setSizeDefinition(new SizeDefinition(destSizeID));
					this.pdSizeDefinition.load(phaseInWi.getSizeDefinition());
					phaseInWi.setFinishingMethod(new FinishingMethod(destFmID));
					this.pdFinishingMethod.load(phaseInWi.getFinishingMethod());
					phaseInWi.setMaxInventory(0);
					phaseInWi.setMaxFreeOfCharge(0);
					phaseInWi.setCircInventory(0);
					phaseInWi.setFreeOfChargeQty(0);
					phaseInWi.setChangesPerWeek(0);
					phaseInWi.setDateActive(dtoProdConv.getStartDate());
					if (alternativeEmblemTemplateID != -1) {
						destEmblemTemplate = new EmblemTemplate(alternativeEmblemTemplateID);
					}
					else {
						destEmblemTemplate = (dtoProdConv.getEmblemTemplateID() > 0 ? new EmblemTemplate(dtoProdConv.getEmblemTemplateID()) : null);
					}
					phaseInWi.setEmblemTemplate(destEmblemTemplate);

					dtoPhaseOutWi = new DTOPhaseOutWearerInventory();
					dtoPhaseOutWi.setPhaseOutWearerInventory(phaseOutWi);
					dtoPhaseOutWi.setPhaseInWearerInventory(phaseInWi);
					dtoPhaseOutWi.setProductConversionSize(pcSize != null && pcSize.getDestinationSizeDefinition() != null && pcSize.getDestinationSizeDefinition().getID() == destSizeID ? pcSize : null);
					phaseOutWi.getWearerEmployment().getWearerInventoriesForProductConversion().add(dtoPhaseOutWi);
				}
			}

		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e, session.getSysUserProfile().getName());

		}
		return dtoPhaseOutWi;
	}

	private void linkByPhaseOutWearerInventory(long customerID, WearerInventory sourceWi, WearerInventory destinationWi, boolean createPowi) throws Exception {
		// Records the phase-out of sourceWi towards destinationWi: createPowi true inserts, false
		// stores. The conversion size is attached only when its destination size equals the
		// source's own size. Known destination codes become the source's phase-in codes.
		PhaseOutWearerInventory storePowi = new PhaseOutWearerInventory(sourceWi.getID());
		storePowi.setPhaseInWearerInventory(destinationWi);
		// get the product conversion size for the phase out wearer inventory

		ProductConversionSize newPcs = null;
		DTOProductConversion pc = this.pdProductConversion.getProductConversionDTOByCheckingType(customerID, sourceWi.getProduct().getID(), true, -1L,false);
		if (pc != null) {
			ProductConversionSize pcs = this.pdProductConversionSize.getProductConversionSize(pc.getID(), sourceWi.getSizeDefinition().getID());
			if (pcs != null && pcs.getDestinationSizeDefinition() != null && pcs.getDestinationSizeDefinition().getID() == sourceWi.getSizeDefinition().getID()) {
				newPcs = pcs;
			}
		}
		storePowi.setProductConversionSize(newPcs);
		if (destinationWi.getProduct() != null && destinationWi.getProduct().getCode() != null) {
			sourceWi.setPhaseInProductCode(destinationWi.getProduct().getCode());
		}
		if (destinationWi.getSizeDefinition() != null && destinationWi.getSizeDefinition().getCode() != null) {
			sourceWi.setPhaseInSizeCode(destinationWi.getSizeDefinition().getCode());
		}
		if (createPowi) {
			pdPhaseOutWearerInventory.create(storePowi);
		}
		else {
			pdPhaseOutWearerInventory.store(storePowi);
		}
	}

	/**
	 * Sets the destination product, size and finishing method of the replacement from an active product conversion
	 * that starts on or before the requested date.
	 * @param replace
	 * @param customerID
	 * @param requestedDate 
	 * @return true if the product is converted
	 */
	private boolean setDestinationProductAsConvertedProduct(ReplacementRenewal replace,long customerID, Date requestedDate) throws ServerArchipelException{
		// Returns false for a null selection or product, when neither source nor destination size
		// is set, when no product list entry or conversion line is found, when the conversion
		// status is not 1, or when it starts after the requested date. The source size is
		// preferred over the destination size, and the finishing method is -1 when missing. The
		// destination size comes from the conversion sizes for that size and the selection's
		// inventory ID.
		if (replace != null && replace.getProduct() != null) {
			if (replace.getSize() == null && replace.getDestSize() == null) {
				return false;
			}
			long product_id = replace.getProduct().getID();
			long size_id = replace.getSize() != null ? replace.getSize().getID(): replace.getDestSize().getID();
			long finishing_id = replace.getFinishingMethod() != null ? replace.getFinishingMethod().getID() : -1;
			// get the source plpc for customer, product, size and finishing method
			ProductListPerCustomer sourcePLPC = this.pdPLPC.getProductListPerCustomer(null, customerID, product_id, size_id,finishing_id, -1, false, true);
			if (sourcePLPC== null){
				return false;
			}
			ProductConversionLine conversionLine = this.pdProductConversionLine.getProductLineToConvertTo(sourcePLPC.getID(), -1);
			if (conversionLine != null) {
				ProductConversion productConversion = conversionLine.getProductConversion();
				// only active product conversions can be taken into consideration
				if (productConversion.getStatus() != 1) {
					return false;
				}
				this.pdPLPC.loadInfo(conversionLine.getDestinationPLPC());
				// the conversion must have started on or before the requested date
				if(ABSDateUtils.compareSQLDates(productConversion.getStartDate(),requestedDate ) <= 0){
					replace.setDestProduct(productConversion.getDestinationProduct());
					long sizeToConvertTo = this.pdProductConversionSize.getSizeToConvertTo(productConversion.getID(),size_id, replace.getWearerInventoryId());
					replace.setDestSize(new SizeDefinition(sizeToConvertTo));
					this.pdSizeDefinition.loadInfo(replace.getDestSize());
					replace.setDestFinishingMethod(conversionLine.getDestinationPLPC().getFinishingMethod());
					this.pdFinishingMethod.loadInfo(replace.getDestFinishingMethod());
					replace.setDestStartDate(productConversion.getStartDate());
					return true;
				}

			}
		}
		return false;
	}

	/**
	 * Assemble the wearer inventory for the wearer 
	 * @param wi
	 * @param we
	 * @param replace
	 * @param replacedQty
	 * @return the assembled wearer inventory
	 * @throws ServerArchipelException 
	 */
	private WearerInventory createDestinationWearerInventory(WearerInventory wi,WearerEmployment we,ReplacementRenewal replace,int replacedQty) throws ServerArchipelException{
		// destination wearer inventory
		WearerInventory destWi = new WearerInventory();
		// The destination belongs to the source's employment; product, size and finishing method
		// take the selection's destination values where they are set and the source's otherwise.
		destWi.setWearerEmployment(we);
		destWi.setProduct(replace.getDestProduct() == null ? wi.getProduct() : replace.getDestProduct());
		destWi.setSizeDefinition(replace.getDestSize() == null ? wi.getSizeDefinition() : replace.getDestSize());
		destWi.setFinishingMethod(replace.getDestFinishingMethod() == null ? wi.getFinishingMethod() : replace.getDestFinishingMethod());
		// Emblem template, special grade and season share a rule: a destination value with ID
		// above 0 is taken, one with ID 0 or below clears the field, and none keeps the source's
		// value.
		if(replace.getDestEmblemTemplate() != null && replace.getDestEmblemTemplate().getID() > 0) {
			destWi.setEmblemTemplate(replace.getDestEmblemTemplate());
		}
		else if(replace.getDestEmblemTemplate() != null && replace.getDestEmblemTemplate().getID() <= 0) {
			destWi.setEmblemTemplate(null);
		}
		else {
			destWi.setEmblemTemplate(wi.getEmblemTemplate());
		}
		if(replace.getDestSpecialGrade() != null && replace.getDestSpecialGrade().getID() > 0) {
			destWi.setSpecialGrade(replace.getDestSpecialGrade());
		}
		else if(replace.getDestSpecialGrade() != null && replace.getDestSpecialGrade().getID() <= 0) {
			destWi.setSpecialGrade(null);
		}
		else {
			destWi.setSpecialGrade(wi.getSpecialGrade());
		}
		// Counters start at 0 for a fresh inventory. Free-of-charge max comes from the source, and
		// so do changes per week unless the destination value is above 0.
		destWi.setMaxFreeOfCharge(wi.getMaxFreeOfCharge());
		destWi.setChangesPerWeek(replace.getDestChangesPerWeek() > 0 ? replace.getDestChangesPerWeek():wi.getChangesPerWeek());
		destWi.setCircInventory(0);
		destWi.setFreeOfChargeQty(0);
		// difCircMethod 2 takes the replaced quantity; otherwise a destination max above 0, else
		// the source max. Example: method 0, destination 0 and source max 4 give 4.
		destWi.setMaxInventory(( this.difCircMethod == 2 ? replacedQty
				: (replace.getDestMaxInventory() > 0 ? replace.getDestMaxInventory() : wi.getMaxInventory())));
		
		// Update Max Inventory, Changes Per week and start and end date based on the Replace component
		destWi.setTemporaryMaxInventory(destWi.getMaxInventory());
		// The start date is the destination start or the source's active date, moved up to the
		// wearer's active date if earlier. The end date is the destination end or the source's
		// inactive date, moved back to the wearer's inactive date if later.
		Date startDate  = replace.getDestStartDate() == null?wi.getDateActive():replace.getDestStartDate();
		if(ABSDateUtils.compareSQLDates(startDate, we.getWearer().getDateActive())<0) 
			startDate = we.getWearer().getDateActive();
		destWi.setDateActive(startDate);
		Date endDate  = replace.getDestEndDate() == null?wi.getDateInActive():replace.getDestEndDate();
		if(ABSDateUtils.compareSQLDates(endDate, we.getWearer().getDateInactive())>0) 
			endDate = we.getWearer().getDateInactive();
		destWi.setDateInActive(endDate);
		destWi.setSwingSuitStatus(wi.getSwingSuitStatus());
		if(replace.getDestSeason() != null && replace.getDestSeason().getID() > 0) {
			destWi.setSeason(replace.getDestSeason());
		}
		else if(replace.getDestSeason() != null && replace.getDestSeason().getID() <= 0) {
			destWi.setSeason(null);
		}
		else {
			destWi.setSeason(wi.getSeason());
		}
		destWi.setReturnedQty(0);
		destWi.setQtyToBeReturnedDecreaseMax(0);
		destWi.setQtyToBeReturnedReplacement(0);
		destWi.setTemporaryRentStopStartDate(wi.getTemporaryRentStopStartDate());
		destWi.setTemporaryRentStopEndDate(wi.getTemporaryRentStopEndDate());
		destWi.setRemark(wi.getRemark());
		// A destination dispense credit of -999 keeps the source's credit.
		if(replace.getDestDispenseCredit() != -999) {
			destWi.setDispenseCredit(replace.getDestDispenseCredit());
		}
		else {
			destWi.setDispenseCredit(wi.getDispenseCredit());
		}
		destWi.setPersonalizedGarment(wi.isPersonalizedGarment());

		// Same slot rule as setWearerInventoryModifications, except that copied modifications are
		// looked up with the destination product.
		ArrayList<WearerInventoryModification> modifications = new ArrayList<>();
		for (int j = 0; j < 3; j++) {
			if (replace.getDestModification(j).getID() != -2) {
				if (replace.getDestModification(j).getID() == -1) {
					WearerInventoryModification wim = this.pdReplacementRenewal.getModification(wi.getID(), destWi.getProduct().getID(), (short) (j + 1));
					if (wim != null) {
						modifications.add(wim);
					}
				}
				else {
					WearerInventoryModification wim = new WearerInventoryModification(replace.getDestModification(j).getID());
					wim.setSequenceNumber((short) (j + 1));
					wim.setDbFlag('I');
					modifications.add(wim);
				}
			}
		}
		destWi.setAllModifications(modifications);
		// no price given: copy the prices of the source wearer inventory
		if (replace.getDestPrice() == null && !replace.isNullPrice()) {
			List<WearerInvPrice> prices = this.pdWearerInvPrice.loadAll(wi.getID());
			if (prices != null) {
				for (Iterator<WearerInvPrice> priceIterator = prices.iterator(); priceIterator.hasNext();) {
					WearerInvPrice wip = priceIterator.next();
					wip.setDbFlag('I');
				}
			}
			destWi.setDefaultPrices(prices);
		}
		else {
			List<WearerInvPrice> prices = new ArrayList<WearerInvPrice>();
			if (replace.getAllPrices() != null) {
				for (Iterator<WearerInvPrice> allPricesIterator = replace.getAllPrices().iterator(); allPricesIterator.hasNext();) {
					WearerInvPrice wip = allPricesIterator.next();
					wip.setDbFlag('I');
					if (wip.getWearerInventory() == null) {
						wip.setWearerInventory(destWi);
					}
					prices.add(wip);
				}
				destWi.setDefaultPrices(prices);
			}
		}
		return destWi;
	}

	private void addMsg(ProxyCallbackProgressListener proxyPL, ProcessLogFile logFile, String message) throws ServerArchipelException {
		// Goes to the listener when there is one and to the log file in every case.
		if (proxyPL != null) {
			proxyPL.setMessage(message);
		}
		logFile.addLine(message);
	}

	public void displayHeader(Customer customer, ReplacementRenewal replace, ProxyCallbackProgressListener proxyPL, ProcessLogFile logFile, boolean test) throws ServerArchipelException {
		// Writes one selection block: customer, then source criteria with "All" for unset ones and
		// filters only when set. Destination values follow with "Same" when unset and "Empty" for
		// an emblem or season with ID below 0, then the run type. Labels are padded to 30
		// characters, filters to 60. The selection's source product must be set.
		String message = ABSStringUtils.rightPad(res.getString("msg_repl_Customer"), 30, ' ') + ": " + customer.getNumber() + " " + customer.getName();

		addMsg(proxyPL, logFile, message);
		message = "  ";
		addMsg(proxyPL, logFile, message);
		message = res.getString("msg_repl_Replace");
		addMsg(proxyPL, logFile, message);
		message = "  ";
		addMsg(proxyPL, logFile, message);
		message = ABSStringUtils.rightPad(res.getString("msg_repl_Product"), 30, ' ') + ": " + replace.getProduct().getCode() + " " + (replace.getProduct().getDescription(session.getCurrentLanguage()) == null ? "" : replace.getProduct().getDescription(session.getCurrentLanguage()).getDescription());
		addMsg(proxyPL, logFile, message);
		message = "  ";
		addMsg(proxyPL, logFile, message);
		if (replace.getWearer() != null) {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Wearer"), 30, ' ') + ": " + replace.getWearer().getWearerNumber() + " " + replace.getWearer().getFullName();
		}
		else {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Wearer"), 30, ' ') + ": " + res.getString("msg_repl_All");
		}
		addMsg(proxyPL, logFile, message);

		if (replace.getEmploymentNr() > 0) {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Employment_"), 30, ' ') + ": " + replace.getEmploymentNr();
		}
		else {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Employment_"), 30, ' ') + ": " + res.getString("msg_repl_All");
		}
		addMsg(proxyPL, logFile, message);

		if (replace.getDepartment() != null) {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Department"), 30, ' ') + ": " + replace.getDepartment().getNumber() + " " + replace.getDepartment().getDescription();
		}
		else {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Department"), 30, ' ') + ": " + res.getString("msg_repl_All");
		}
		addMsg(proxyPL, logFile, message);
		if (replace.getFunction() != null) {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Wearer_Function"), 30, ' ') + ": " + replace.getFunction().getCode() + " " + replace.getFunction().getDescription();
		}
		else {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Wearer_Function"), 30, ' ') + ": " + res.getString("msg_repl_All");
		}
		addMsg(proxyPL, logFile, message);

		if (replace.getFunctionSubtype() != null) {
			message = ABSStringUtils.rightPad(res.getString("msgReplWearerFunctionSubtype"), 30, ' ') + ": " + replace.getFunctionSubtype().getCode() + " " + replace.getFunctionSubtype().getDescription();
		}
		else {
			message = ABSStringUtils.rightPad(res.getString("msgReplWearerFunctionSubtype"), 30, ' ') + ": " + res.getString("msg_repl_All");
		}
		addMsg(proxyPL, logFile, message);

		if(replace.getStartDate() != null) {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Wearers_s_start_date"), 30, ' ')+": "+replace.getStartDate();
		}
		else {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Wearer_s_start_date"), 30, ' ')+": "+res.getString("msg_repl_All");
		}
		addMsg(proxyPL, logFile, message);

		message = "  ";
		addMsg(proxyPL, logFile, message);

		if (replace.getSize() != null) {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Size"), 30, ' ') + ": " + replace.getSize().getCode() + " " + (replace.getSize().getDescription(session.getCurrentLanguage()) == null ? "" : replace.getSize().getDescription(session.getCurrentLanguage()).getDescription());
		}
		else {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Size"), 30, ' ') + ": " + res.getString("msg_repl_All");
		}
		addMsg(proxyPL, logFile, message);

		if (replace.getFinishingMethod() != null) {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Finishing_Method"), 30, ' ') + ": " + replace.getFinishingMethod().getCode() + " " + (replace.getFinishingMethod().getDescription(session.getCurrentLanguage()) == null ? "" : replace.getFinishingMethod().getDescription(session.getCurrentLanguage()).getDescription());
		}
		else {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Finishing_Method"), 30, ' ') + ": " + res.getString("msg_repl_All");
		}
		addMsg(proxyPL, logFile, message);
		if (replace.getNrChanges() > 0) {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Changes_Week"), 30, ' ') + ": " + replace.getNrChanges();
		}
		else {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Changes_Week"), 30, ' ') + ": " + res.getString("msg_repl_All");
		}
		addMsg(proxyPL, logFile, message);
		if (replace.getMaxInventory() > 0) {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Max_Inventory"), 30, ' ') + ": " + replace.getMaxInventory();
		}
		else {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Max_Inventory"), 30, ' ') + ": " + res.getString("msg_repl_All");
		}
		addMsg(proxyPL, logFile, message);

		message = "  ";
		addMsg(proxyPL, logFile, message);

		if (replace.getNrWeeks() > 0) {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Only_garments_with"), 60, ' ') + ": " + replace.getNrWeeks();
			addMsg(proxyPL, logFile, message);
		}
		if (replace.getNrWashes() > 0) {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Only_garments_with1"), 60, ' ') + ": " + replace.getNrWashes();
			addMsg(proxyPL, logFile, message);
		}
		if (replace.isEndContractInPast()) {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Only_garments_with2"), 60, ' ');
			addMsg(proxyPL, logFile, message);


		}
		if (replace.getIssuedBefore() != null) {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Only_garments_issued"), 60, ' ') + ": " + replace.getIssuedBefore();
			addMsg(proxyPL, logFile, message);

		}
		message = "  ";
		addMsg(proxyPL, logFile, message);
		message = res.getString("msg_repl_To_be_replace_with");
		addMsg(proxyPL, logFile, message);
		message = "  ";
		addMsg(proxyPL, logFile, message);
		if (replace.getDestProduct() != null) {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Product"), 30, ' ') + ": " + replace.getDestProduct().getCode() + " " + (replace.getDestProduct().getDescription(session.getCurrentLanguage()) == null ? "" : replace.getDestProduct().getDescription(session.getCurrentLanguage()).getDescription());
		}
		else {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Product"), 30, ' ') + ": " + res.getString("msg_repl_Same");
		}
		addMsg(proxyPL, logFile, message);

		if (replace.getDestSize() != null) {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Size"), 30, ' ') + ": " + replace.getDestSize().getCode() + " " + (replace.getDestSize().getDescription(session.getCurrentLanguage()) == null ? "" : replace.getDestSize().getDescription(session.getCurrentLanguage()).getDescription());
		}
		else {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Size"), 30, ' ') + ": " + res.getString("msg_repl_Same");
		}
		addMsg(proxyPL, logFile, message);

		if (replace.getDestFinishingMethod() != null) {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Finishing_Method"), 30, ' ') + ": " + replace.getDestFinishingMethod().getCode() + " " + (replace.getDestFinishingMethod().getDescription(session.getCurrentLanguage()) == null ? "" : replace.getDestFinishingMethod().getDescription(session.getCurrentLanguage()).getDescription());
		}
		else {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Finishing_Method"), 30, ' ') + ": " + res.getString("msg_repl_Same");
		}
		addMsg(proxyPL, logFile, message);

		if (replace.getDestChangesPerWeek() > 0) {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Changes_Week"), 30, ' ') + ": " + replace.getDestChangesPerWeek();

		}
		else {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Changes_Week"), 30, ' ') + ": " + res.getString("msg_repl_Same");
		}
		addMsg(proxyPL, logFile, message);

		if (replace.getDestMaxInventory() > 0) {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Max_Inventory"), 30, ' ') + ": " + replace.getDestMaxInventory();
		}
		else {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Max_Inventory"), 30, ' ') + ": " + res.getString("msg_repl_Same");
		}
		addMsg(proxyPL, logFile, message);
		
		if(replace.getDestStartDate() != null) {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Start_Date"), 30, ' ') + ": " + replace.getDestStartDate();
		}
		else {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Start_Date"), 30, ' ') + ": " + res.getString("msg_repl_Same");	
		}
		addMsg(proxyPL, logFile, message);
		
		if(replace.getDestEndDate() != null) {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_End_Date"), 30, ' ') + ": " + replace.getDestEndDate();
		}
		else {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_End_Date"), 30, ' ') + ": " + res.getString("msg_repl_Same");	
		}
		addMsg(proxyPL, logFile, message);
		
		if (replace.getDestEmblemTemplate() != null && replace.getDestEmblemTemplate().getID() > 0) {		
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Emblem_Template"), 30, ' ') + ": " + replace.getDestEmblemTemplate().getCode()+ " " + replace.getDestEmblemTemplate().getDescription();
		}
		else if (replace.getDestEmblemTemplate() != null && replace.getDestEmblemTemplate().getID() < 0) {		
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Emblem_Template"), 30, ' ') + ": " + res.getString("msg_repl_Empty"); 
		}
		else {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Emblem_Template"), 30, ' ') + ": " + res.getString("msg_repl_Same");	
		}
		addMsg(proxyPL, logFile, message);
		
		if (replace.getDestSeason() != null && replace.getDestSeason().getID() > 0) {		
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Season"), 30, ' ') + ": " + replace.getDestSeason().getCode(); 
		}
		else if (replace.getDestSeason() != null && replace.getDestSeason().getID() < 0) {		
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Season"), 30, ' ') + ": " + res.getString("msg_repl_Empty"); 
		}
		else {
			message = ABSStringUtils.rightPad(res.getString("msg_repl_Season"), 30, ' ') + ": " + res.getString("msg_repl_Same");	
		}
		addMsg(proxyPL, logFile, message);

		// The flat-rate price line appears only with WEARERINVENTPRICE on and a customer that does
		// not allow a wearer total price.
		if (this.ssWearerInventPrice && !customer.isAllowWearerTotalPrice()) {
			if (replace.getDestPrice() != null) {
				message = ABSStringUtils.rightPad(res.getString("msg_repl_Price_flat_rate_"), 30, ' ') + ": " + replace.getDestPrice().getPrice();
			}
			else if (replace.isNullPrice()){
				message = ABSStringUtils.rightPad(res.getString("msg_repl_Price_flat_rate_"), 30, ' ') + ": " + res.getString("msg_repl_Empty");
			}else{
				message = ABSStringUtils.rightPad(res.getString("msg_repl_Price_flat_rate_"), 30, ' ') + ": " + res.getString("msg_repl_Same");
			}
			addMsg(proxyPL, logFile, message);
		}

		message = "  ";
		addMsg(proxyPL, logFile, message);
		message = res.getString("msg_repl_type_of_run") + " : " + (test ? res.getString("msg_repl_test") : res.getString("msg_repl_final"));
		addMsg(proxyPL, logFile, message);
	}

	private void displayHeaderTable(ProxyCallbackProgressListener proxyPL, ProcessLogFile logFile) throws ServerArchipelException {
		String message;
		// The column widths here match the padding in the source and destination lines, so values
		// sit under their titles; rows of 175 dashes frame the table.
		message = ABSStringUtils.rightPad("-", 175, '-');
		addMsg(proxyPL, logFile, message);

		message = ABSStringUtils.rightPad(res.getString("msg_repl_Wearer"), 50, ' ') + ABSStringUtils.rightPad(res.getString("msg_repl_Employment_"), 60, ' ') + res.getString("msg_repl_Work_Order_");
		addMsg(proxyPL, logFile, message);

		message = ABSStringUtils.rightPad(res.getString("msg_repl_Source_Product"), 40, ' ') + ABSStringUtils.rightPad(res.getString("msg_repl_Size"), 10, ' ') + ABSStringUtils.rightPad(res.getString("msg_repl_Fin_Meth_"), 10, ' ') + ABSStringUtils.rightPad(res.getString("msg_repl_Changes"), 9, ' ') + ABSStringUtils.rightPad(res.getString("msg_repl_Max_Inv_"), 9, ' ') + ABSStringUtils.rightPad(res.getString("msg_repl_Circ_Inv"), 10, ' ') + ABSStringUtils.rightPad(res.getString("msg_repl_Replaced"), 9, ' ') + ABSStringUtils.rightPad(res.getString("msg_repl_Ordered"), 9, ' ') + res.getString("msg_repl_remark");
		addMsg(proxyPL, logFile, message);

		message = res.getString("msg_repl_Destination_Product");
		addMsg(proxyPL, logFile, message);

		message = ABSStringUtils.rightPad("-", 175, '-');
		addMsg(proxyPL, logFile, message);
	}

	private void displayWearerInformation(WearerEmployment we, ProxyCallbackProgressListener proxyPL, ProcessLogFile logFile, String workorder) throws ServerArchipelException {
		String message;
		// Wearer number and name are padded to 50, the employment sequence to 60, then comes the
		// order number or "-".
		message = ABSStringUtils.rightPad(we.getWearer().getWearerNumber() + " " + we.getWearer().getFullName(), 50, ' ') + ABSStringUtils.rightPad("" + we.getSequenceNumber(), 60, ' ') + workorder;
		if (proxyPL != null) {
			proxyPL.setMessage(message);
		}
		logFile.addLine(message);
	}

	public void displayWearerInventorySource(WearerInventory sourceWi, int replacedQty, int maxInventory, ProxyCallbackProgressListener proxyPL, ProcessLogFile logFile) throws ServerArchipelException {
		String remark = "";
		// When both counts are present, the lease count is the one shown.
		if (sourceWi.getCircInvCOG() > 0) {
			remark = res.getString("msg_repl_cog_items") + " " + sourceWi.getCircInvCOG();
		}
		if (sourceWi.getCircInvLease() > 0) {
			remark = res.getString("msg_repl_lease_items") + " " + sourceWi.getCircInvLease();
		}

		String descr = sourceWi.getProduct().getDescription(session.getCurrentLanguage()) == null ? "" : sourceWi.getProduct().getDescription(session.getCurrentLanguage()).getDescription();

		// One leading blank plus 39 characters fills the 40-wide product column.
		String message = " " + ABSStringUtils.rightPad(sourceWi.getProduct().getCode() + " " + descr, 39, ' ') + ABSStringUtils.rightPad(sourceWi.getSizeDefinition().getCode(), 10, ' ') + ABSStringUtils.rightPad(sourceWi.getFinishingMethod().getCode(), 10, ' ') + ABSStringUtils.rightPad("" + sourceWi.getChangesPerWeek(), 9, ' ') + ABSStringUtils.rightPad("" + maxInventory, 9, ' ') + ABSStringUtils.rightPad("" + sourceWi.getCircInventory(), 10, ' ') + ABSStringUtils.rightPad("" + replacedQty, 9, ' ') + ABSStringUtils.rightPad("", 10, ' ') + remark;
		addMsg(proxyPL, logFile, message);

	}

	public void displayWearerInventoryDest(WearerInventory sourceWi, int orderedQty, ProxyCallbackProgressListener proxyPL, ProcessLogFile logFile) throws ServerArchipelException {
		String descr = sourceWi.getProduct().getDescription(session.getCurrentLanguage()) == null ? "" : sourceWi.getProduct().getDescription(session.getCurrentLanguage()).getDescription();

		// The circulating and replaced columns are left blank, so the ordered quantity falls under
		// its heading.
		String message = " " + ABSStringUtils.rightPad(sourceWi.getProduct().getCode() + " " + descr, 39, ' ') + ABSStringUtils.rightPad(sourceWi.getSizeDefinition().getCode(), 10, ' ') + ABSStringUtils.rightPad(sourceWi.getFinishingMethod().getCode(), 10, ' ') + ABSStringUtils.rightPad("" + sourceWi.getChangesPerWeek(), 9, ' ') + ABSStringUtils.rightPad("" + sourceWi.getMaxInventory(), 9, ' ') + ABSStringUtils.rightPad("", 10, ' ') + ABSStringUtils.rightPad("", 9, ' ') + orderedQty;
		addMsg(proxyPL, logFile, message);

	}

	private void displayFooterTable(ProxyCallbackProgressListener proxyPL, ProcessLogFile logFile) throws ServerArchipelException {
		String message = ABSStringUtils.rightPad("-", 175, '-');
		addMsg(proxyPL, logFile, message);
	}

	/**
	 * returns a work order already created in this run for the wearer employment, if it can be reused
	 */
	private WorkOrder isWorkOrderCreatedBefore(ArrayList<WorkOrder> workOrders, WearerEmployment we, WearerInventory wi) {
		// Returns the first order of this run for the same employment. With setting 4 an order
		// qualifies only if it already has a line with the inventory's product, size and finishing
		// method; otherwise the search goes on.
		for (Iterator<WorkOrder> it = workOrders.iterator(); it.hasNext();) {
			WorkOrder wo = it.next();
			if (wo.getWearerEmployment().getID() == we.getID()) {
				if (this.ssReplacementWorkOrder == 4) {
					if (workOrderContainsWearerInventoryProduct(wi, wo)) {
						return wo;
					}
					else {
						continue;
					}
				}
				return wo;
			}
		}
		return null;
	}

	private boolean workOrderContainsWearerInventoryProduct(WearerInventory wi, WorkOrder wo) {
		// The order's line list must be non-null here.
		for (WorkOrderLine wl : wo.getAllWorkOrderLines()) {
			if (wl.getProduct().getID() == wi.getProduct().getID() && wl.getFinishingMethod().getID() == wi.getFinishingMethod().getID() && wl.getSizeDefinition().getID() == wi.getSizeDefinition().getID()) {
				return true;
			}
		}
		return false;
	}

	public WorkOrder createWorkOrder(Customer customer, WearerInventory wi, ReplacementRenewal replace, String webUserLoginName, WearerInventory destWi, int origin, long webUserID,DTOWoReplacement dto) throws Exception {

		// The unit comes from the DTO, set by the caller just before. The unit's work order
		// sequence stays locked for the whole method and is unlocked in finally, also when an
		// existing order is returned.
		BusinessUnit bu = dto.getBusinessUnit();
		try {
			// get the system setting for "workorder reservation" for the possible values
			int ssWORKORDERRESERVATION = getWORKORDERRESERVATION();
			int settingDefaultWorkorderDelFrom = getDEFAULTWORKORDERDELFROM();
			
			if (bu.getPlant() == null) {
				this.pdBusinessUnit.loadInfo(bu);
				this.pdPlant.loadInfo(bu.getPlant());
			}
			PlantService.lockBUSequence(bu, "SEQ_WORKORDER");

			// the work order
			WearerEmployment we = wi.getWearerEmployment();
			WorkOrder workOrder = null;
			StockRoom stockRoom = null;
			// Under central stock, the default stock room is looked up for the destination's
			// product list entry, the reason and the unit.
			if (hasCentralStock) {
				stockRoom = pdStockRoom.getDefaultStockroomForPLPC(customer.getID(),
						destWi.getProduct().getID(), destWi.getSizeDefinition().getID(),
						destWi.getFinishingMethod().getID(), dto.getReasonCode() != null ? dto.getReasonCode().getID() : -1, true, bu.getID());
			}
			// Reset on every call; set true only when an existing order is returned below.
			this.appendToExistingWorkOrder = false;

			if (this.ssReplacementWorkOrder != 2) {
				// Unless the setting is 2, the DTO gets the default stock room when none was
				// chosen, and waiting for approval when the reservation setting is 4, before an
				// existing order is looked up. Example: setting 3 with a printed order found leads
				// to a new order.
				dto.setStockroomID((hasCentralStock &&  stockRoom != null && dto.getStockroomID()== -1 ? stockRoom.getID() : dto.getStockroomID()));
				dto.setWaitingForApproval(ssWORKORDERRESERVATION==4);
				
				workOrder = pdWorkOrder.getWorkOrderForReplacement(we.getID(), wi.getProduct().getID(), wi.getSizeDefinition().getID(), wi.getFinishingMethod().getID(),isFixedStockRoom(dto, stockRoom), dto);
				if (workOrder != null && (this.ssReplacementWorkOrder == 1
						|| (!workOrder.isWorkOrderPrinted()
								&& (this.ssReplacementWorkOrder == 3 || this.ssReplacementWorkOrder == 4 && workOrderContainsWearerInventoryProduct(wi, workOrder))))) {
					this.appendToExistingWorkOrder = true;
					return workOrder;
				}
			}

			// if we fall to this point, then we have to create a new work order
			int determineStartRent = 0;
			int startRentReplacement = 0;
			try {
				// STARTRENTREPLACEMENT is used only when DETERMINESTARTRENT is above 0; a failed
				// read is logged and leaves 0, so determine 0 gives start rent 0.
				determineStartRent = getIntSettingValue(bu.getPlant(), "DETERMINESTARTRENT");
			}
			catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "Error");
			}
			try {
				startRentReplacement = getIntSettingValue(bu.getPlant(), "STARTRENTREPLACEMENT");
			}
			catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "Error");
			}
			Status statusNewWO = this.deliveryService.getStatus("WO", "10"); //new
			Status statusWaitingWO = this.deliveryService.getStatus("WO", "05"); //waiting for approval
			Status statusWaitingSupervisorWO = this.deliveryService.getStatus("WO", "3"); //waiting for supervisor approval

			// IF NO WORK ORDER FOR A WEARER/WEARER INVENTORY CAN BE FOUND, CREATE IT
			workOrder = new WorkOrder();
			workOrder.setCreateForReplacementNow(true);
			workOrder.setWorkOrderNumber(-999);
			workOrder.setWearerEmployment(we);
			workOrder.setCustomer(customer);
			// Web users go through checkSupervisorApproval. Internal calls without a login name
			// take the status for origin 4 from the reservation setting (1 or 2 new, 3 or 4
			// waiting, other values none); other origins wait only with setting 4. A login name
			// without web user ID waits, with the default delivery source, when no source is set
			// yet.
			if (webUserID > 0) {
				checkSupervisorApproval(customer, replace, webUserID, workOrder, statusNewWO, statusWaitingWO, statusWaitingSupervisorWO);
			}
			else if (webUserLoginName == null) {
				if (origin == 4) {
					switch (ssWORKORDERRESERVATION) {
					case 1:
					case 2:
						workOrder.setStatus(statusNewWO);
						break;
					case 3:
					case 4:
						workOrder.setStatus(statusWaitingWO);
						break;
					}
				}
				else if (ssWORKORDERRESERVATION == 4) {
					workOrder.setStatus(statusWaitingWO);
				}
				else {
					workOrder.setStatus(statusNewWO);
				}
			}
			else if (webUserLoginName != null) {
				if (dto.getDeliverFrom() == 0) { // no delivery source set yet: waiting for approval with the default delivery source
					workOrder.setStatus(statusWaitingWO);
					dto.setDeliverFrom(settingDefaultWorkorderDelFrom);
				}
				else {
					workOrder.setStatus(statusNewWO);
				}
			}
			// DEFAULT
			workOrder.setEntryDate(Date.valueOf(LocalDate.now()));
			workOrder.setRequestDate(dto.getOrderedDate());
			workOrder.setExpectedCompleteDate(dto.getExpectedDate());
			workOrder.setCompletionDate(ABSDateUtils.getABSMaxDate());
			workOrder.setReferenceNumber(dto.getCustomerReference());
			workOrder.setBusinessUnit(bu);
			if (hasINTERNALCALC) {
				setBUforInternalCalc(replace, bu, workOrder);
			}
			workOrder.setDeliverFrom(dto.getDeliverFrom());
			workOrder.setCustomerOwned(dto.isCustomerOwned());
			workOrder.setBillToCustomerRelated(dto.isCustomerRelated());
			workOrder.setAllowPhasedDelivery(dto.isAllowPhasedDelivery());
			workOrder.setOrigin(origin);
			workOrder.setRemark(dto.getRemark());
			workOrder.setReasonCode(dto.getReasonCode());
			workOrder.setStartRentFrom(determineStartRent > 0 ? startRentReplacement : 0);
			workOrder.setStartRentDate(null);
			workOrder.setCreationUserID(getSysUserID());
			workOrder.setWebUserName(webUserLoginName);
			setWOPlantDepartment(workOrder);
			// Inventory trigger 6 on the reason marks a replacement order; the reason code must be
			// non-null here.
			if (workOrder.getReasonCode().getInventoryTrigger() == 6) {
				workOrder.setReplacement(true);
			}
			else {
				workOrder.setReplacement(false);
			}
			workOrder.setWorkOrderPrinted(false);// a new work order is not printed yet
			workOrder.setActivateReplacementFlag(dto.getActivateFlag());

			workOrder.setOrderPriority(new OrderPriority(dto.getPriorityID()));
			if (dto.getWorkOrderReferenceNumberID() > 0) {
				workOrder.setWorkOrderReferenceNumber(new WorkOrderReferenceNumber(dto.getWorkOrderReferenceNumberID()));
			}
			
			setWorkOrderDialogID(dto, workOrder);
			// The employment's department guides the route stop lookup below.
			long departmentID = pdDepartment.getDepartmentIDForWearerEmployment(we.getID());
			DeliverySchemeProcedures deliverySchemesProcedures = getBean(DeliverySchemeProcedures.class);
			setWorkOrderRouteStop(customer, dto, bu, deliverySchemesProcedures, we, workOrder, departmentID);
			setWorkOrderStockRoom(customer, dto, workOrder, stockRoom);
			//neededDate
			if (ABSDateUtils.compareSQLDates(dto.getRequestedDate(), ABSDateUtils.getABSMaxDate()) != 0) {// needed date given
				workOrder.setNeededDate(dto.getRequestedDate());
			}
			else {// else calculate it
				workOrder.setNeededDate(calculateWONeededDate(customer.getID(), we.getID(), we.getWearer().getID(), replace.getDestStartDate(), workOrder.getStatus().getCode()));
			}
			//special grade
			if (dto.getSpecialGrade() != null) {
				workOrder.setSpecialGrade(dto.getSpecialGrade());
			}
			else if (dto.getSpecialGradeID() > 0) {
				workOrder.setSpecialGrade(new QualityGrade(dto.getSpecialGradeID()));
			}

			// Origin 4 takes the driver from the route control of the DTO's route transaction.
			if (origin == 4) {
				Employee driverEmployee = pdRouteControl.getDriverEmployeeFromRouteControl(dto.getRouteTransactionID());
				workOrder.setDriverEmployee(driverEmployee);
			}
			// A final run stores the order; a test run only draws a number from the unit's work
			// order sequence to display.
			if (!dto.isTest()) {
				workOrder.setID(pdWorkOrder.create(workOrder));
			}
			else {
				workOrder.setWorkOrderNumber(Long.parseLong(pdWorkOrder.getSequenceNextNumber("SEQ_WORKORDER_" + workOrder.getBusinessUnit().getCode())));
			}

			return workOrder;
		}
		finally {
			PlantService.unlockBUSequence(bu, "SEQ_WORKORDER");
		}
	}

	private int getDEFAULTWORKORDERDELFROM() {
		// Falls back to 2 when the setting cannot be read.
		int settingDefaultWorkorderDelFrom = 2; //default
		try {
			settingDefaultWorkorderDelFrom = getIntSettingValue("DEFAULTWORKORDERDELFROM");
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		return settingDefaultWorkorderDelFrom;
	}

	private int getWORKORDERRESERVATION() {
		// get the system setting for "workorder reservation" for the possible values
		int ssWORKORDERRESERVATION = 1; // default
		try {
			// A failed read is logged and the value stays 1.
			ssWORKORDERRESERVATION = getIntSettingValue("WORKORDERRESERVATION");
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, ""); // use default value
			ssWORKORDERRESERVATION = 1;
		}
		return ssWORKORDERRESERVATION;
	}

	public void setWorkOrderStockRoom(Customer customer, DTOWoReplacement dto, WorkOrder wo, StockRoom stockRoom) throws ServerArchipelException {
		// Under central stock the DTO's stock room wins, else the default one, which may be null,
		// and the fixed flag is set. Without central stock the DTO's room, the customer's ordering
		// room, or the unit's highest-priority room is used, in that order.
		if (hasCentralStock) {
			wo.setExpressOrder(dto.isExpressOrder());
			wo.setProcessingStockRoom(dto.getStockroomID() != -1 ? new StockRoom(dto.getStockroomID()) : stockRoom);
			wo.setFixedStockRoom(isFixedStockRoom(dto, stockRoom));
		}
		else if (dto.getStockroomID() != -1) {
			wo.setProcessingStockRoom(new StockRoom(dto.getStockroomID()));
		}
		else if (customer.getOrderingStockRoom() != null) {
			wo.setProcessingStockRoom(customer.getOrderingStockRoom());
		}
		else {
			StockRoom stockRoomPrio = stockRoomService.getStockRoomHighestPriorityForBU(wo.getBusinessUnit().getID());
			wo.setProcessingStockRoom(stockRoomPrio);
		}
	}

	private void setWorkOrderRouteStop(Customer customer, DTOWoReplacement dto, BusinessUnit bu, DeliverySchemeProcedures deliverySchemesProcedures, WearerEmployment we, WorkOrder wo, long departmentID) throws ServerArchipelException {
		// The next stop is looked up for the employment's delivery point, -1 when it has none; a
		// miss with a delivery point retries with -2. No stop leaves the route unset.
		RouteStop routeStop = deliverySchemesProcedures.getNextRouteStopForCustomer(dto.getRequestedDate(), customer.getID(), departmentID, 2, true, we.getDeliveryPoint() == null ?-1:we.getDeliveryPoint().getID(), bu.getPlant().getID());
		if (routeStop == null && we.getDeliveryPoint() != null && we.getDeliveryPoint().getID() > -1) {
			// for unassigned delivery point
			routeStop = deliverySchemesProcedures.getNextRouteStopForCustomer(dto.getRequestedDate(), customer.getID(), departmentID, 2, true, -2, bu.getPlant().getID());
		}
		if (routeStop != null) {
			wo.setRoute(routeStop.getRoute());
		}
	}

	private void setWorkOrderDialogID(DTOWoReplacement dto, WorkOrder wo) {
		// A dialog code without a matching row is logged, and the order gets no dialog ID.
		if ( dto.getDlgCode() != null) {
			try {
				long dialogID = HelperService.getIDByCode("DIALOGS", "CODE", "DIALOG_ID", dto.getDlgCode());
				wo.setDialogID(dialogID);
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "Dialog Code " + dto.getDlgCode() + " was not found into database");
			}
		}
	}

	private void setWOPlantDepartment(WorkOrder wo) throws ServerArchipelException {
		// The workstation's plant department is used when there is a workstation; otherwise the
		// default department of the session's plant.
		if (session.getWorkstation() != null ) {
			wo.setPlantDepartment(session.getWorkstation().getPlantDepartment());
		}
		else {
			PlantDepartment pd = pdPlantDepartment.getDefaultPlantDepartment(session.getCurrentBusinessUnit().getPlant().getID());
			wo.setPlantDepartment(pd);
		}
	}

	private void setBUforInternalCalc(ReplacementRenewal replace, BusinessUnit bu, WorkOrder wo) throws ServerArchipelException {
		// With internal calculation, the order belongs to the unit of the selection's first unique
		// item, and the processing unit is kept as internal processing unit. Without unique IDs
		// nothing changes.
		if (replace.getUniqueIDs() != null && !replace.getUniqueIDs().isEmpty()) {
			long uiID = replace.getUniqueIDs().get(0); // use only first one
			long buID = HelperService.getIDByCode("UNIQUEITEM","UNIQUEITEM_ID", "BUSINESSUNIT_ID", Long.valueOf(uiID));
			wo.setBusinessUnit(pdBusinessUnit.getBusinessUnitCodeAndDesc(buID));
			wo.setInternalProcessingBU(bu);
		}
	}

	private void checkSupervisorApproval(Customer customer, ReplacementRenewal replace, long webUserID, WorkOrder wo, Status statusNewWO, Status statusWaitingWO, Status statusWaitingSupervisorWO) throws ServerArchipelException{
		// Required supervisor approval sets waiting and approved-by-customer 1, which keeps
		// checkPlantProductSettingsToUpdateWOStatus from touching the order. Otherwise
		// auto-approval without central stock sets new. Failing that the order waits
		// (supervisor-waiting with setting 2) and is marked not customer-approved when the options
		// or the web user require it.
		boolean woRequiresSupervisorApproval = this.deliveryService.isSupervisorApprovalRequired(replace.getDepartment(), customer, webUserID);
		if (woRequiresSupervisorApproval) {
			wo.setStatus(statusWaitingWO);
			wo.setiApprovedByCustomer(1);
		}
		else { // no approval was required
			if (!hasCentralStock && customer.getCustomerInternetOptions()!=null && customer.getCustomerInternetOptions().getAutoApproveWebWorkOrder() == 1) {
				wo.setStatus(statusNewWO);
			}
			else { // normal
				if (this.ssWebWorkOrderReservation == 2)
					wo.setStatus(statusWaitingSupervisorWO);
				else
					wo.setStatus(statusWaitingWO);

				if ((customer.getCustomerInternetOptions() != null && customer.getCustomerInternetOptions().isWorkOrderSupApprovalReq()) || pdWEBUserCustomer.isWorkorderApprovalRequired(customer.getID(), webUserID)) {
					wo.setApprovedByCustomer(false);
				}
			}
		}
	}

	private boolean isFixedStockRoom(DTOWoReplacement dto, StockRoom stockRoom) {
		// True only with central stock, a default room and no room chosen in the DTO, and then
		// only if that room is fixed.
		if (hasCentralStock && stockRoom != null && dto.getStockroomID() == -1) {
			return stockRoom.isFixedStockroom();
		}
		else {
			return false;
		}
	}

	public WorkOrderLine createWorkOrderLine(ReserveProductSizeGradeOnStock reserve,
			Customer customer, WearerEmployment we, WorkOrder wo, WearerInventory wi,
			int orderedQty, ReasonCode reasonCode, boolean test, boolean isReplaceOnlyQty, int replaceOption, long oldWearerInventoryID) throws Exception {

		// When appending, a line with the same product, size, finishing method and reason only
		// gets the quantity added, so the reason must be non-null; without a match a new line is
		// built.
		if (this.appendToExistingWorkOrder) {
			// get work order line of same product, size, fin meth and reason code
			WorkOrderLine line = pdWorkOrderLine.getWorkOrderLineForReplacement(wo.getID(), wi.getProduct().getID(), wi.getSizeDefinition().getID(),
					wi.getFinishingMethod().getID(), reasonCode.getID());
			if (line != null) {
				return updateExistingWOL(reserve, wo, wi, orderedQty, test, line);
			}
		}

		WorkOrderLine line = new WorkOrderLine();
		line.setInstructions(wi.getRemark());
		
		line.setProduct(wi.getProduct());
		line.setSizeDefinition(wi.getSizeDefinition());
		line.setFinishingMethod(wi.getFinishingMethod());
		// determineQualityGrade may throw, and then nothing is stored.
		QualityGrade grade = determineQualityGrade(customer, we, wo, wi, reasonCode);
		line.setRequestedGrade(grade);
		line.setReasonCode(reasonCode);
		line.setCompletionDate(ABSDateUtils.getABSMaxDate());
		// The product list entry must exist for today, otherwise an exception ends the line
		// creation.
		ProductListPerCustomer plpc = getPLPLCViaWearerInventory(customer, wi);

		line.setCodeUniquely(plpc.isCodeUniquely());

		line.setQuantityOrdered(orderedQty);

		if(this.ssPrewashForGarments != 0 || this.isPrewashForGarmentsDefault ) {
			line.setPrewash(plpc.getAllowPreWash());
		}

		
		// With extended service and an order not waiting for approval (code 05), the line dates
		// are computed. The order's needed date becomes the later of needed and expected date, or
		// the expected date when none is set. Example: needed D1 and expected D2 later give D2.
		if (hasExtendedCustomerService && wo.getStatus() != null && !"05".equals(wo.getStatus().getCode())) {
			calculateAndSetWOLExpectedDateAndShippingDate(customer, we, wo, line);
			if (ABSDateUtils.compareSQLDates(wo.getNeededDate(), ABSDateUtils.getABSMaxDate()) < 0) {// a needed date is set
				wo.setNeededDate(ABSDateUtils.getMaxDate(wo.getNeededDate(),line.getExpectedDate()));// take the later of needed date and expected date
			}
			else {
				wo.setNeededDate(line.getExpectedDate()); // no needed date set: use the expected date
			}
		}

		// save the emblem template with the work order line
		if (wi.getEmblemTemplate() != null) {
			line.setEmblemTemplate(wi.getEmblemTemplate());
		}

		line.setDbFlag('I');
		createWOLModifications(wi, line);

		// create workorderlineemblems
		createWOLEmblems(we, wi, line);

		// The replace option is kept only for replace-only-quantity runs and is 0 otherwise; the
		// old inventory is recorded in both cases.
		if (isReplaceOnlyQty) {
			line.setReplaceOption(replaceOption);
			line.setOldWearerInventory(new WearerInventory(oldWearerInventoryID));
		}
		else {
			line.setReplaceOption(0);
			line.setOldWearerInventory(new WearerInventory(oldWearerInventoryID));
		}
		line.setWorkOrder(wo);
		// In a final run the line is stored and stock is reserved when delivered from inventory
		// (2); emblem reservations use the emblems reloaded after the store.
		if (!test) {
			line.setID(pdWorkOrderLine.create(line));
			// reserve the stock when delivered from inventory
			if (wo.getDeliverFrom() == 2) {
				reserve.makeWorkOrderLineReservation(line, wo);
			}
			List<WorkOrderLineEmblem> emblems = this.pdWorkOrderLineEmblem.loadAll(line.getID());
			for (Iterator<WorkOrderLineEmblem> itEmblem = emblems.iterator(); itEmblem.hasNext();) {
				WorkOrderLineEmblem emblem = itEmblem.next();
				reserve.makeWorkOrderLineEmblemReservation(emblem);
			}
		}
		return line;
	}

	private QualityGrade determineQualityGrade(Customer customer, WearerEmployment we, WorkOrder wo, WearerInventory wi,ReasonCode reasonCode) throws Exception {
		// The order's special grade comes first, then the inventory's, then the default grade.
		// When none is found, an exception names customer, product, wearer, employment and reason.
		QualityGrade grade = null;
		if (wo.getSpecialGrade() != null) {
			grade = wo.getSpecialGrade();
		}
		else if (wi.getSpecialGrade() != null) {
			grade = wi.getSpecialGrade();
		}
		else { // determine the default grade
			grade = QualityGrade.determineDefaultGrade(wi.getProduct().getID(), wi.getSizeDefinition().getID(), customer, we, reasonCode);
			if (wo.getSpecialGrade() != null) {
				grade = wo.getSpecialGrade();
			}
			if (grade == null) {
				throw new Exception(this.res.getString(" proxyPL_Message55") + " " + customer.getNumber() + "/" + wi.getProduct().getCode() + "/" + we.getWearer().getWearerNumber() + "/" + we.getSequenceNumber() + "/" + reasonCode.getCode());
			}
		}
		return grade;
	}

	private ProductListPerCustomer getPLPLCViaWearerInventory(Customer customer, WearerInventory wi) throws Exception {
		// A failed lookup and a missing entry both raise an exception naming customer, product,
		// size and finishing method, by code or by ID when the code is unknown.
		ProductListPerCustomer plpc = null;
		try {
			plpc = this.pdPLPC.getProductListPerCustomer(Date.valueOf(LocalDate.now()), customer.getID(), wi.getProduct().getID(),
					wi.getSizeDefinition().getID(), wi.getFinishingMethod().getID(), -1, false, true);
		}
		catch (Exception e) {
			throw new Exception(this.res.getString(" proxyPL_Message56") + " " 
			+ customer.getNumber()+"/" 
					+(wi.getProduct().getCode() == null ? String.valueOf(wi.getProduct().getID()) : wi.getProduct().getCode()) + "/"
					+ (wi.getSizeDefinition().getCode() == null ? String.valueOf(wi.getSizeDefinition().getID()) : wi.getSizeDefinition().getCode()) + "/"
					+ (wi.getFinishingMethod().getCode() == null ? String.valueOf( wi.getFinishingMethod().getID()) : wi.getFinishingMethod().getCode()),e);
		}
		if (plpc == null) {
			throw new Exception(this.res.getString(" proxyPL_Message56")+ " " 
			+ customer.getNumber() +"/" 
					+ (wi.getProduct().getCode() == null ? String.valueOf(wi.getProduct().getID()) : wi.getProduct().getCode()) + "/"
					+ (wi.getSizeDefinition().getCode() == null ? String.valueOf(wi.getSizeDefinition().getID() ): wi.getSizeDefinition().getCode()) + "/"
					+ (wi.getFinishingMethod().getCode() == null ? String.valueOf(wi.getFinishingMethod().getID()) : wi.getFinishingMethod().getCode()));
		}
		return plpc;
	}

	protected WorkOrderLine updateExistingWOL(ReserveProductSizeGradeOnStock reserve, 
			WorkOrder wo, WearerInventory wi,
			int orderedQty, 
			boolean test, WorkOrderLine line) throws ServerArchipelException {
		// Adds the quantity to the existing line and, in a final run, to each emblem, and stores
		// the line.
		line.setInstructions(wi.getRemark());
		line.setQuantityOrdered(line.getQuantityOrdered() + orderedQty);
		if (!test) {
			// check if there is emblems and synchronize the reservations if there are any
			List<WorkOrderLineEmblem> emblems = line.getAllEmblems();
			if(emblems != null) {
				// increment qty ordered
				for(WorkOrderLineEmblem e : emblems) {
					e.setQtyRequested(e.getQtyRequested() + orderedQty);
					e.setDbFlag('U');
				}
			}

			this.pdWorkOrderLine.store(line);
			if (wo.getDeliverFrom() == 2) {// deliver from inventory
				// Only the added quantity is reserved: the line is stored with ordered 5 and
				// cancelled 1 after adding 2, reserved as 2 and 0, then set back to 5 and 1.
				int prevOrdered = line.getQuantityOrdered();
				int prevCancelled = line.getQuantityCancelled();
				// reserve only the added quantity
				line.setQuantityOrdered(orderedQty);
				line.setQuantityCancelled(0);
				reserve.makeWorkOrderLineReservation(line, wo);
				line.setQuantityOrdered(prevOrdered);
				line.setQuantityCancelled(prevCancelled);
			} else if(hasAdvancedPurchasing && wo.getDeliverFrom() == 1) {
				BackOrderProcessing backOrderProcessing = Main.getBean(BackOrderProcessing.class);
				backOrderProcessing.synchronizeBackOrderWOLForDirectPurchaseOrder(line);
			}
			if (emblems != null) {
				// synchronize the reservations for each particular emblem
				for (Iterator<WorkOrderLineEmblem> itEmblem = emblems.iterator(); itEmblem.hasNext();) {
					WorkOrderLineEmblem emblem = itEmblem.next();
					reserve.syncronizeEmblemReservations(emblem);
				}
			}
		}
		return line;
	}

	public void createWOLModifications(WearerInventory wi, WorkOrderLine line) {
		// Each inventory modification becomes a line modification with the same sequence number
		// and stock-with-standard-size flag; with none, the line keeps its list.
		ArrayList<WearerInventoryModification> modifications = wi.getAllModifications();
		if (modifications != null && !modifications.isEmpty()) {
			ArrayList<WorkOrderLineModification> wolModif = new ArrayList<WorkOrderLineModification>();
			for (Iterator<WearerInventoryModification> modificationIterator = modifications.iterator(); modificationIterator.hasNext();) {
				WearerInventoryModification wim = modificationIterator.next();
				WorkOrderLineModification wolm = new WorkOrderLineModification(wim, wim.getSequenceNumber());
				wolm.setStockWithStandardSize(wim.isStockWithStandardSize());
				wolModif.add(wolm);
			}
			line.setAllWorkOrderLineModification(wolModif);
		}
	}

	public void createWOLEmblems(WearerEmployment we, WearerInventory wi, WorkOrderLine line) throws ServerArchipelException {
		// Each template line becomes an emblem wanted at quantity per garment times ordered, for
		// example 2 × 3 = 6. Lettering uses the employment's lines for emblem type 2 and the
		// template's otherwise.
		if (wi.getEmblemTemplate() != null) {
			List emblems = this.pdEmblemTemplateLine.loadAllForWorkOrderLineEmblem(wi.getEmblemTemplate().getID(), wi.getWearerEmployment().getID(), true);
			if (emblems != null) {
				ArrayList workorderlinesemblems = new ArrayList();
				for (Iterator emblemIterator = emblems.iterator(); emblemIterator.hasNext();) {
					EmblemTemplateLine embl = (EmblemTemplateLine) emblemIterator.next();
					WorkOrderLineEmblem wole = new WorkOrderLineEmblem();
					wole.setEmblemTemplateLine(embl);
					wole.setProduct(null);
					wole.setSizeDefinition(null);
					wole.setAttachmentBy(embl.getAttachmentBy());
					wole.setQtyRequested(embl.getQtyPerGarment() * line.getQuantityOrdered());
					wole.setQtyIssued(0);

					wole.setPlacement(embl.getPlacement());
					wole.setDbFlag('I');

					wole.setEmbroideryLettering(embl.isEmbroideryLettering());
					if (embl.isEmbroideryLettering()) {
						if (embl.getEmblemType() == 2) {
							wole.setEmbroideryLetteringLine1(we.getEmbroideryLetteringLine1());
							wole.setEmbroideryLetteringLine2(we.getEmbroideryLetteringLine2());
							wole.setEmbroideryLetteringLine3(we.getEmbroideryLetteringLine3());
						}
						else {
							wole.setEmbroideryLetteringLine1(embl.getEmbroideryLetteringLine1());
							wole.setEmbroideryLetteringLine2(embl.getEmbroideryLetteringLine2());
							wole.setEmbroideryLetteringLine3(embl.getEmbroideryLetteringLine3());
						}
					}
					workorderlinesemblems.add(wole);
				}
				line.setAllEmblems(workorderlinesemblems);
			}
		}
	}

	/**
	 * Calculates the expected date and the internal shipping date of the work order line.
	 */
	protected	void calculateAndSetWOLExpectedDateAndShippingDate(Customer customer,
			WearerEmployment we,
			WorkOrder wo,
			WorkOrderLine line) throws ServerArchipelException {
		// The order needs a processing stock room, and the earliest date is today. A failure in
		// either calculation is handled and leaves that date as it was.
		long stockRoomID = wo.getProcessingStockRoom().getID();
		long customerID = customer.getID();
		long wearerID = we.getWearer().getID();
		long businessUnitID = -1;
		if(wo.getBusinessUnit() != null) {
			businessUnitID = wo.getBusinessUnit().getID();
		}
		long departmentID = we.getDistributionPoint()!= null && we.getDistributionPoint().getDepartment()!= null ? we.getDistributionPoint().getDepartment().getID() : -1;
		int preWash = line.getPrewash();
		long lminimumFutureDate = ABSDateUtils.fromDateToLong(Date.valueOf(LocalDate.now()));
		long productID = line.getProduct().getID();
		int typeOfMerchandise = line.getProduct().getTypeOfMerchandise();
		DTOWorkOrderDelivery dto = null;
		ExpectedDeliveryDateHelper expectedDeliveryDateHelper = Main.getBean(ExpectedDeliveryDateHelper.class);
		try {
			dto = expectedDeliveryDateHelper.calculateExpectedDeliveryDateForExtendedCustomerServiceForPSFM(stockRoomID, customerID, productID, wearerID, businessUnitID, lminimumFutureDate, preWash, departmentID, typeOfMerchandise);
			line.setExpectedDate(dto.getDefaultDeliveryDate());
		}
		catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		}
		try {
			dto = expectedDeliveryDateHelper.calculateInternalShippingDateForExtendedCustomerService(stockRoomID, customerID, businessUnitID, lminimumFutureDate, preWash);
			line.setInternalShippingDate(dto.getDefaultDeliveryDate());
		}
		catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	public void setDiffCircMethod(int difCircMethod) {
		// Must be set before a run to take effect; the value stays for later runs of this
		// instance.
		this.difCircMethod = difCircMethod;
	}

	public void checkInactiveModifications(ProxyCallbackProgressListener proxyPL, ProcessLogFile logFile, WorkOrderLine wol, Date workOrderNeededDate) throws ServerArchipelException {
		// The reference date is the order's needed date when that is before today, else today. A
		// modification is reported when the reference date is after its inactive date, and a load
		// failure is handled per modification.
		if(wol == null) {
			return;
		}
		ArrayList modificationWorkOrderLines = wol.getAllWorkOrderLineModification();
		if (modificationWorkOrderLines != null) {
			Iterator it = modificationWorkOrderLines.iterator();
			Date currentDate = Date.valueOf(LocalDate.now());
			Date referenceDate = workOrderNeededDate != null && ABSDateUtils.compareSQLDates(currentDate, workOrderNeededDate) == 1 ? workOrderNeededDate : currentDate;
			while (it.hasNext()) {
				WorkOrderLineModification wolm = (WorkOrderLineModification) it.next();
				try {
					this.pdModification.loadInfo(wolm);
					if (ABSDateUtils.compareSQLDates(referenceDate, wolm.getDateInactive()) == 1) {
						String message = this.res.getString("msgModification") + " " + wolm.getCode() + " " + this.res.getString("msgInactive");
						logFile.addLine(message);
						if (proxyPL != null) {
							proxyPL.setErrorMessage(message);
						}
					}
				}
				catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
			}
		}
	}


	/**
	 * @return the system setting for DEFAULTREQUESTEDDELDAYS
	 */
	protected int getSystemSettingDefaultRequestedDeliveryDays() {
		// Falls back to 0 when the setting cannot be read.
		int defaultRequestedDeliveryDays = 0;
		try {
			defaultRequestedDeliveryDays = getIntSettingValue("DEFAULTREQUESTEDDELDAYS");
		}
		catch (Exception e) {
			ExceptionHandler.handle(e);
			defaultRequestedDeliveryDays = 0;
		}
		return defaultRequestedDeliveryDays;
	}

	/**
	 * Tries to calculate the need date for this work order, based on the existing next route stops. The reference date is MIN(wearerInvStartDate,today)
	 */
	protected Date calculateWONeededDate(long customerID, long wearerEmploymentID, long wearerID, Date wearerInventoryStartDate, String workOrderStatusCode) throws ServerArchipelException {
		// Only with extended service and an order not waiting for approval; otherwise the maximum
		// date, which createWorkOrderLine reads as no needed date.
		if (hasExtendedCustomerService && !"05".equals(workOrderStatusCode)) {
			Date today = Date.valueOf(LocalDate.now());
			Date minFutureDate = ABSDateUtils.getMinDateAcceptNull(today,wearerInventoryStartDate);
			long departmentID = pdDepartment.getDepartmentIDForWearerEmployment(wearerEmploymentID);
			return deliveryService.getNeededDateForWOrkOrderGeneration(ABSDateUtils.fromDateToLong(minFutureDate), customerID, departmentID, 2, true, wearerID, getSystemSettingDefaultRequestedDeliveryDays());
		}
		else {
			return ABSDateUtils.getABSMaxDate();
		}
	}


	/*
	 * Generates the replacement work order for a unique item returned to stock in a batch
	 */
	public List<WorkOrder> generateWOReplForItemReturnToStockInBatch(ReasonCode rc, ReasonCode rcFree,
			CallbackObject pl, DTOUniqueItemReturnToStock uiDTO,ProxyCallbackProgressListenerWithLogger proxyPL,	DTOWoReplacement dto) throws ServerArchipelException {
		// Copies ordered date, needed date, stock room, reference and remark from the item's
		// previous replacement order, along with customer, ownership, related customer and unit.
		// The dialog code makes the process commit successful work even when a line fails. The
		// overload used does not clear the free-of-charge reason.
		UniqueItem ui = uiDTO.getUniqueItem();
		dto.setUi(ui);
		dto.setOrderedDate(ui.getReplacementWorkOrder().getRequestDate());
		dto.setRequestedDate(ui.getReplacementWorkOrder().getNeededDate());
		dto.setReasonCode(rc);
		dto.setReasonCodeFreeOfCharge(rcFree);

		ReplacementRenewal rr = buildReplacementRenewal(ui, dto.getOrderedDate());
		ArrayList<ReplacementRenewal> replacementRenewalList = new ArrayList<ReplacementRenewal>();
		replacementRenewalList.add(rr);
		dto.setSelections(replacementRenewalList);
		long stockroomID = ui.getReplacementWorkOrder().getProcessingStockRoom().getID();
		dto.setStockroomID(stockroomID);
		String customerReference = ui.getReplacementWorkOrder().getReferenceNumber();
		dto.setCustomerReference(customerReference);
		String remark = ui.getReplacementWorkOrder().getRemark();
		dto.setRemark(remark);
		long customerID = ui.getCustomer().getID();
		dto.setCustomerID(customerID);
		boolean customerOwned = ui.isCustomerOwned();
		dto.setCustomerOwned(customerOwned);
		boolean customerRelated = ui.getRelatedCustomer() != null && ui.getRelatedCustomer().getID() > 0;
		dto.setCustomerRelated(customerRelated);
		dto.setDlgCode("ReturnToStockOrRagInBatch") ;
		dto.setBusinessUnit(ui.getBusinessUnit()); 
		return replaceSelectionsOnTrans(pl, true, -1, null, 1, -1, false, proxyPL, dto, null);

	}

	private ReplacementRenewal buildReplacementRenewal(UniqueItem ui,
			Date orderedDate) {
		// The item must be a UniqueItemNonPool, since it is cast; without an inventory the ID -1
		// is used.
		ReplacementRenewal rr = new ReplacementRenewal();
		rr.setWearerEmployment(((UniqueItemNonPool) ui).getWearerEmployment());
		rr.setEmploymentNr(((UniqueItemNonPool) ui).getWearerEmployment().getSequenceNumber());
		rr.setProduct(ui.getProduct());
		rr.setSize(ui.getSizeDefinition());
		rr.setFinishingMethod(ui.getFinishingMethod());
		rr.setWearerInventoryId(((UniqueItemNonPool) ui).getWearerInventory() != null ? ((UniqueItemNonPool) ui).getWearerInventory().getID() : -1);
		rr.addUniqueID(ui.getID());
		rr.setStartDate(orderedDate);
		return rr;
	}

	public void setCharsetName(String charsetName) {
		// Overrides the charset set in postConstruct; it takes effect at the next run.
		this.charsetName = charsetName;
	}

	public void setHasUNFCUSTOM(boolean hasUNFCUSTOM) {
		// Overrides the module switch read in postConstruct.
		this.hasUNFCUSTOM = hasUNFCUSTOM;
	}

	public void setHasProductConvertModule(boolean hasProductConvertModule) {
		// Overrides the module switch read in postConstruct; it decides whether product
		// conversions are checked per selection.
		this.hasProductConvertModule = hasProductConvertModule;
	}

}
