/*
 * Resolves a scanned ID code to a fully loaded unique item, decides which follow-up action a
 * return to stock or ragging scan must take, and validates whether that scan may go ahead.
 * getUniqueItemForReturnToStock and getUniqueItemDetails find the item ID, reject items that fail
 * status, pack or packing-note checks, and add customer, route, flag, wearer inventory and quality
 * grade data to the item. The batch entry points then derive a fixed action, run the business-unit
 * and item/action checks, and wrap the item with stock room data into a DTO.
 * validateUIForReturnToStockOrRag repeats the checks for the chosen action. Module flags and
 * settings are read once after construction and shared by every check on the instance.
 */
package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDDay;
import obvatia.dal.customer.PDProductConversionLine;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDStockRoom;
import obvatia.dal.garment.PDStockRoomLocation;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.ors.PDProductORPack;
import obvatia.dal.ors.PDUniqueORPack;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.dal.scan.PDCustomerRagReason;
import obvatia.dal.scan.PDCustomerReasonCode;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.dto.scan.DTODetailsForReturnToStock;
import obvatia.dto.scan.DTOUniqueItemDuplicateIDs;
import obvatia.dto.scan.DTOUniqueItemReturnToStock;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ExceptionHandler;

import jakarta.annotation.PostConstruct;

import java.sql.Date;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection point its own instance, so the session captured in the
 * field initializer and the settings read in postConstruct belong to the session and plant current
 * when that instance was created.
 */
@Service
@Scope("prototype")
public class ReturnToStockOrRagProcess implements MethodObject {
  protected static final String SPACE = " ";

  /**
   * Return-action codes. ACTION_NOT_DETERMINED means no fixed action could be derived and the user
   * still has to choose one; the other three are the selectable actions stored on the returned
   * DTO.
   */
  public static final int ACTION_NOT_DETERMINED = -1;
  public static final int ACTION_NO_ACTION = 1;
  public static final int ACTION_DECREASE_MAX_INVENTORY = 2;
  public static final int ACTION_CREATE_WO_REPLACEMENT = 3;

  private PDUniqueItem pdUniqueItem;
  private PDWearerInventory pdWearerInventory;
  private PDCustomer pdCustomer;
  private PDCustomerRagReason pdCustomerRagReason;
  private PDCustomerReasonCode pdCustomerReasonCode;
  private PDUniqueORPack pdUniqueORPack;
  private PDUniqueItemRoute pdUniqueItemRoute;
  private PDDay pdDay;
  private PDRoute pdRoute;
  private PDStockRoomLocation pdStockRoomLocation;
  private PDAutomaticFlag pdAutomaticFlag;
  private PDProductORPack pdProductORPack;
  private PDProductListPerCustomer pdProductListPerCustomer;
  private PDProductSize pdProductSize;
  private PDProductConversionLine pdProductConversionLine;
  private PDStockRoom pdStockRoom;
  private PDQualityGrade pdQualityGrade;
  private ScanService scanService;
  protected StockRoomService stockRoomService;
  private PDCustomerActivities pdCustomerActivities;
  private PDWearer pdWearer;
  private UniqueItemLoadService uniqueItemLoadService;
  private PDCurrency pdCurrency;

  private AppServerCache appServerCache;
  private DatabaseSettingsCache databaseSettingsCache;
  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  private ReturnToStockService returnToStockService;

  /**
   * Captured once when the instance is built; the resource bundles, the business-unit checks and
   * the plant-specific settings all read from this session, not from the session active at call
   * time.
   */
  private Session session = ServerSessionMgr.getCurrentSession();

  protected ABSResourceBundle res;
  protected ABSResourceBundle resReturnToStock;

  /**
   * Set afresh by each call of getPLPCAndDetails and used only there as the reference date for the
   * age calculation.
   */
  private Date today;

  /**
   * Values of the OUTOFCIRCACTION, RETURNTOSTOCKINACTIVEONLY and CONFIRMPICKNOSCAN settings. An
   * isFixed flag is true when the plant does not use the setting's default, and the fixed-action
   * rules act on a setting value only when its flag is true.
   */
  private int ssOUTOFCIRCACTION;
  private int ssReturnToStockInactiveOnly;
  private boolean isFixedOUTOFCIRCACTION;
  private int ssCONFIRMPICKNOSCAN;
  private boolean isFixedCONFIRMPICKNOSCAN;

  /**
   * Module availability, read once in readModulesSystemSettings; hasINTERNALCALCAndOverallUniqueID
   * also requires the overall unique garment ID database setting.
   */
  private boolean hasPHASEINOUTPLPC;
  private boolean hasCENTRALSTOCK;
  private boolean hasINTERNALCALCAndOverallUniqueID;
  private boolean hasBATCHJOB;
  private boolean hasUNFCUSTOM;

  protected final Logger logger = LogManager.getLogger();

  /**
   * Runs after construction; the bundles follow the language of the captured session, and
   * readModulesSystemSettings needs systemSettingsAndModulesMgr, databaseSettingsCache and the
   * session to be set by this point.
   */
  @PostConstruct
  public void postConstruct() {
    res =
        ABSResourceBundle.getBundle(
            "ServerMessages_Res",
            ABSStringUtils.getLocale(session.getCurrentLanguage().getCode()));

    resReturnToStock =
        ABSResourceBundle.getBundle(
            "ReturnToStock_Res",
            ABSStringUtils.getLocale(session.getCurrentLanguage().getCode()));

    readModulesSystemSettings();
  }

  /**
   * Fetches corresponding Unique Item Details and its associated customer and with few business
   * rules
   *
   * @param idCodeStr - scanned value
   * @return PersistentObject - Uniqueitem
   * @throws ServerArchipelException thrown in case of error
   * @throws ScanException thrown in case of error
   */
  public PersistentObject getUniqueItemForReturnToStock(String idCodeStr)
      throws ServerArchipelException, ScanException {
    long uniqueItemID = -1;

    // The ID lookup is limited to the business unit when the company short name matches the POS
    // customer code, or when ID codes are not unique across all business units.
    String companyShortName = databaseSettingsCache.getCompanyShortName();
    boolean checkOnBU =
        CustomerCode.POS.getCode().equalsIgnoreCase(companyShortName)
            || !databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID();

    // Each database step in this flow is timed and logged at info level as elapsed milliseconds
    // plus start and end timestamps, so slow scans can be traced to a single query.
    LocalDateTime checkpointStart1 = LocalDateTime.now();
    uniqueItemID = pdUniqueItem.getUniqueItemID(idCodeStr, checkOnBU);
    LocalDateTime checkpointEnd1 = LocalDateTime.now();
    logger.info(
        "pdUniqueItem.getUniqueItemID()() for {} took: {} milliseconds ({}->{}).",
        idCodeStr,
        checkpointStart1.until(checkpointEnd1, ChronoUnit.MILLIS),
        checkpointStart1,
        checkpointEnd1);
    // The resolved ID may still be -1 here; getUniqueItemDetails then searches again by ID code
    // and raises the not-found error if that also fails.
    return getUniqueItemDetails(uniqueItemID, idCodeStr);
  }

  public PersistentObject getUniqueItemDetails(long uniqueItemID, String primaryId)
      throws ScanException, ServerArchipelException {
    PersistentObject uniqueItem = null;
    LocalDateTime begin = LocalDateTime.now();
    UniqueItem ui;
    // With internal calculation on overall unique IDs and no batch-job module, the item is always
    // resolved again for the current business unit, even when an ID was already found.
    boolean checkForInternalProcessingBU = hasINTERNALCALCAndOverallUniqueID && !hasBATCHJOB;

    if (uniqueItemID == -1 || checkForInternalProcessingBU) {
      // The lookup failure is rethrown as ScanException, keeping the original message and cause,
      // so callers can treat it as a scan rejection.
      try {
        LocalDateTime checkpointStart2 = LocalDateTime.now();
        ui =
            pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(
                session.getCurrentBusinessUnit().getID(), primaryId, true, false, false, false);
        LocalDateTime checkpointEnd2 = LocalDateTime.now();
        logger.info(
            "pdUniqueItem.getUniqueItemByIDCodeCheckForORBU() for {} took: {} milliseconds ({}->{}).",
            primaryId,
            checkpointStart2.until(checkpointEnd2, ChronoUnit.MILLIS),
            checkpointStart2,
            checkpointEnd2);
        uniqueItemID = ui.getID();

      } catch (ServerArchipelException e) {
        throw new ScanException(e.getMessage(), e);
      }
    }
    // Reached when neither lookup produced an ID; the message joins the localized label, the
    // scanned code and the not-found text with spaces.
    if (uniqueItemID == -1) {
      throw new ServerArchipelException(
          res.getString("ID_Code") + " " + primaryId + " " + res.getString("msghas_not_been_found_"),
          "");
    }

    // The status check runs before the full item load, so an item that fails it is rejected
    // without loading secondary IDs, modifications or routes.
    checkUniqueItemHasStatusAssignedAndWONotComplete(uniqueItemID); // Check the status

    LocalDateTime checkpointStart3 = LocalDateTime.now();
    // The item is loaded through the load service even when the ORBU lookup above already returned
    // one, so later steps always work on the same fully loaded instance.
    ui = uniqueItemLoadService.getUniqueItem(uniqueItemID, false, false);
    pdUniqueItem.loadSecondaryIDInfo(ui);
    ui.setAllUniqueItemModifications(pdUniqueItem.loadAllModifications(uniqueItemID));
    LocalDateTime checkpointEnd3 = LocalDateTime.now();
    logger.info(
        "uniqueItemLoadService.getUniqueItem() for {} took: {} milliseconds ({}->{}).",
        primaryId,
        checkpointStart3.until(checkpointEnd3, ChronoUnit.MILLIS),
        checkpointStart3,
        checkpointEnd3);
    // Only number, name and currency are copied from the minimal customer info into the item's own
    // customer object; the currency is loaded before being attached.
    if ((ui).getCustomer() != null) {
      long customerID = (ui).getCustomer().getID();
      Customer cust = pdCustomer.getCustomerMinimalInfo(customerID);
      (ui).getCustomer().setNumber(cust.getNumber());
      (ui).getCustomer().setName(cust.getName());
      this.pdCurrency.loadInfo(cust.getCurrency());
      (ui).getCustomer().setCurrency(cust.getCurrency());
      // mark whether rag reasons and reason codes exist for the customer
      (ui).getCustomer()
          .setHasRagReasons(
              (pdCustomerRagReason.isCustomerRagReasonForCustomer(customerID, -1) ? true : false));
      (ui).getCustomer()
          .setHasReasonCodes(
              (pdCustomerReasonCode.isCustomerReasonForCustomer(customerID, -1) ? true : false));
    }

    LocalDateTime checkpointStart4 = LocalDateTime.now();
    // Rejects an item that is the content of a pack whose status does not allow the scan.
    if (pdUniqueORPack.validateUIStatusIfUIIsPackContent(uniqueItemID) == false) {
      throw new ScanException(res.getString("msgStatusOfPackOfUniqueItemIs"));
    }
    LocalDateTime checkpointEnd4 = LocalDateTime.now();
    logger.info(
        "pdUniqueORPack..validateUIStatusIfUIIsPackContent() for {} took: {} milliseconds ({}->{}).",
        primaryId,
        checkpointStart4.until(checkpointEnd4, ChronoUnit.MILLIS),
        checkpointStart4,
        checkpointEnd4);

    LocalDateTime checkpointStart5 = LocalDateTime.now();
    long inProgressPNLinked = pdUniqueItem.getPackingNoteInProgressForUniqueItem(uniqueItemID);
    LocalDateTime checkpointEnd5 = LocalDateTime.now();
    logger.info(
        "pdUniqueItem.getPackingNoteInProgressForUniqueItem() for {} took: {} milliseconds ({}->{}).",
        primaryId,
        checkpointStart5.until(checkpointEnd5, ChronoUnit.MILLIS),
        checkpointStart5,
        checkpointEnd5);
    // A non-zero result is the ID of an in-progress packing note still linked to the item. The ID
    // is passed as a string so MessageFormat puts it in as is; a long such as 12345 would
    // otherwise be formatted with locale grouping, for example as 12,345.
    if (inProgressPNLinked != 0) {
      String msg = res.getString("msgItemStillConnected");
      MessageFormat messageFormat = new MessageFormat(msg);
      msg = messageFormat.format(new String[] {String.valueOf(inProgressPNLinked)});
      throw new ScanException(msg);
    }
    // Route data is optional: if none is found the item simply has no route and the lookup
    // continues.
    setUniqueItemRoute(uniqueItemID, primaryId, ui);

    // Set the flag list for the Unique Item.
    LocalDateTime checkpointStart9 = LocalDateTime.now();
    // The flag list built here is what filterUniqueItemFlags later reads when deciding the fixed
    // action.
    scanService.getScanProcedures().buildFlagListForReturnToStock(ui);
    LocalDateTime checkpointEnd9 = LocalDateTime.now();
    logger.info(
        "buildFlagListForReturnToStock() for {} took: {} milliseconds ({}->{}).",
        primaryId,
        checkpointStart9.until(checkpointEnd9, ChronoUnit.MILLIS),
        checkpointStart9,
        checkpointEnd9);
    // Only non-pool items carry a wearer inventory. When its record cannot be loaded, an in-memory
    // inventory is built from the item itself so later checks and the client still have one to
    // read.
    if (ui instanceof UniqueItemNonPool) {
      try {
        LocalDateTime checkpointStart10 = LocalDateTime.now();
        this.pdWearerInventory.loadInfo(((UniqueItemNonPool) ui).getWearerInventory());
        LocalDateTime checkpointEnd10 = LocalDateTime.now();
        logger.info(
            "pdWearerInventory.loadInfo() for {} took: {} milliseconds ({}->{}).",
            primaryId,
            checkpointStart10.until(checkpointEnd10, ChronoUnit.MILLIS),
            checkpointStart10,
            checkpointEnd10);
      } catch (NoDataFoundException ex) {
        logger.debug(ex);
        WearerInventory wi = buildWeareInventtory(ui);
        ((UniqueItemNonPool) ui).setWearerInventory(wi);
      }
    }

    // The quality grade is loaded only when the fixed info references one; otherwise it stays
    // null.
    if (ui.getUniqueItemFixedInfo().getQualityGrade() != null) {
      this.pdQualityGrade.load(ui.getUniqueItemFixedInfo().getQualityGrade());
    }

    uniqueItem = ui;

    LocalDateTime end = LocalDateTime.now();
    logger.info(
        "getUniqueItemForReturnToStock() for ID: {} took: {} milliseconds ({}->{}).",
        primaryId,
        begin.until(end, ChronoUnit.MILLIS),
        begin,
        end);
    return uniqueItem;
  }

  /**
   * Loads the item's route record together with the route and driving day of both the last out
   * route and the planned out route. Each is loaded only when set, and the route is attached to
   * the item only if every load succeeds.
   */
  private void setUniqueItemRoute(long uniqueItemID, String primaryId, UniqueItem ui)
      throws ServerArchipelException {
    UniqueItemRoute uir = new UniqueItemRoute(uniqueItemID);

    try {
      LocalDateTime checkpointStart6 = LocalDateTime.now();
      pdUniqueItemRoute.loadInfo(uir, false);
      LocalDateTime checkpointEnd6 = LocalDateTime.now();
      logger.info(
          "pdUniqueItemRoute.loadInfo() for {} took: {} milliseconds ({}->{}).",
          primaryId,
          checkpointStart6.until(checkpointEnd6, ChronoUnit.MILLIS),
          checkpointStart6,
          checkpointEnd6);
      if (uir.getLastOutRoute() != null) {
        LocalDateTime checkpointStart7 = LocalDateTime.now();
        pdRoute.loadInfo(uir.getLastOutRoute());
        LocalDateTime checkpointEnd7 = LocalDateTime.now();
        logger.info(
            "pdRoute.loadInfo() for {} took: {} milliseconds ({}->{}).",
            primaryId,
            checkpointStart7.until(checkpointEnd7, ChronoUnit.MILLIS),
            checkpointStart7,
            checkpointEnd7);
        pdDay.loadInfo(uir.getLastOutRoute().getDrivingDay());
        LocalDateTime checkpointEnd8 = LocalDateTime.now();
        logger.info(
            "pdDay.loadInfo() for {} took: {} milliseconds ({}->{}).",
            primaryId,
            checkpointStart7.until(checkpointEnd8, ChronoUnit.MILLIS),
            checkpointStart7,
            checkpointEnd8);
      }
      if (uir.getPlannedOutRoute() != null) {
        pdRoute.loadInfo(uir.getPlannedOutRoute());
        pdDay.loadInfo(uir.getPlannedOutRoute().getDrivingDay());
      }
      ui.setUniqueItemRoute(uir);
    } catch (NoDataFoundException ndf) {
      ExceptionHandlerServer.handleWithLogOnly(ndf, ndf.getMessage());
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    }
  }

  /**
   * Wraps the status check so its ServerArchipelException reaches callers as ScanException with
   * the same message.
   */
  private void checkUniqueItemHasStatusAssignedAndWONotComplete(long itemID)
      throws ScanException {
    try {
      this.pdUniqueItem.checkUniqueItemHasStatusAssignedAndWONotComplete(itemID);
    } catch (ServerArchipelException e) {
      throw new ScanException(e.getMessage());
    }
  }

  /**
   * Builds an unsaved wearer inventory with ID -1 from the item's wearer employment, product, size
   * and finishing method. The cast assumes the item is a UniqueItemNonPool, which holds for the
   * only caller.
   */
  protected WearerInventory buildWeareInventtory(UniqueItem ui) {
    WearerInventory wi = new WearerInventory(-1);
    wi.setWearerEmployment(((UniqueItemNonPool) ui).getWearerEmployment());
    wi.setProduct(ui.getProduct());
    wi.setSizeDefinition(ui.getSizeDefinition());
    wi.setFinishingMethod(ui.getFinishingMethod());
    return wi;
  }

  /**
   * Batch variant that resolves the item from the scanned code alone; the overload below skips ID
   * resolution when the caller already knows the unique item ID.
   */
  public DTOUniqueItemReturnToStock getUniqueItemForReturnToStockInBatch(
      long stockroomID, String idCodeStr, boolean returnToStock)
      throws ServerArchipelException, ScanException {
    UniqueItem ui = (UniqueItem) getUniqueItemForReturnToStock(idCodeStr);
    return getDTOUniqueItemReturnToStock(stockroomID, returnToStock, ui);
  }

  public DTOUniqueItemReturnToStock getUniqueItemForReturnToStockInBatch(
      long stockroomID, String idCodeStr, long uniqueItemId, boolean returnToStock)
      throws ServerArchipelException, ScanException {
    UniqueItem ui = (UniqueItem) getUniqueItemDetails(uniqueItemId, idCodeStr);
    return getDTOUniqueItemReturnToStock(stockroomID, returnToStock, ui);
  }

  /**
   * Builds the batch DTO. The fixed action is computed first, the business-unit check may throw,
   * and a failed item/action check only resets the action to ACTION_NO_ACTION. For example, an
   * item whose inactive PLPC blocks a replacement work order is still returned, with no action.
   */
  private DTOUniqueItemReturnToStock getDTOUniqueItemReturnToStock(
      long stockroomID, boolean returnToStock, UniqueItem ui)
      throws ServerArchipelException, ScanException {
    int fixedAction = getUniqueItemFixedActionForReturn(ui);

    checkIfScanAcceptedInBU(ui);

    try {
      checkItemAndActionForReturnToStockOrRag(ui, fixedAction, returnToStock);
    } catch (ScanException ex) {
      // a mismatch between action and item is only logged here; fall back to no action
      ExceptionHandler.handleWithLogOnly(ex, "");
      fixedAction = ACTION_NO_ACTION;
    }

    DTOUniqueItemReturnToStock dtoUniqueItem = new DTOUniqueItemReturnToStock();
    // Short customer info is loaded only for a saved customer, where an ID of 0 or less counts as
    // no customer.
    if (ui.getCustomer() != null && ui.getCustomer().getID() > 0) {
      this.pdCustomer.loadCustomerShortInfo(ui.getCustomer());
    }
    dtoUniqueItem.setUniqueItem(ui);
    // -1 tells the location lookup that the item has no related customer.
    long relatedCustomer = ui.getRelatedCustomer() != null ? ui.getRelatedCustomer().getID() : -1;
    dtoUniqueItem.setStandardLocation(
        this.pdStockRoomLocation.getStandardStockRoomLocationForProduct(
            stockroomID,
            ui.getProduct().getID(),
            ui.getSizeDefinition().getID(),
            relatedCustomer,
            ui.isCustomerOwned()));

    dtoUniqueItem.setReturnAction(fixedAction);
    // May be null when the central stock module is off or no customer can be found.
    dtoUniqueItem.setDefaultStockRoom(getDefaultStockroom(ui));
    return dtoUniqueItem;
  }
  // check whether the fixed action is present
  private int getUniqueItemFixedActionForReturn(UniqueItem uniqueItem) throws ServerArchipelException {
    int fixedAction = ACTION_NOT_DETERMINED;

    if (isFixedActionNOForReturn(uniqueItem)) {
      fixedAction = ACTION_NO_ACTION;
    } else if (isFixedActionDecreaseForReturn(uniqueItem)) {
      fixedAction = ACTION_DECREASE_MAX_INVENTORY;
    } else if (isFixedActionCreateWOForReturn(uniqueItem)) {
      fixedAction = ACTION_CREATE_WO_REPLACEMENT;
    }

    return fixedAction;
  }

  private boolean isFixedActionNOForReturn(UniqueItem uniqueItem) throws ServerArchipelException {
    boolean result = false;
    // Because && binds tighter than ||, status codes 25 and 70 qualify on their own, while status
    // 10 also needs CONFIRMPICKNOSCAN to be fixed with value 1.
    result =
        uniqueItem.getStatus().getCode().equals("25")
            || uniqueItem.getStatus().getCode().equals("70")
            || uniqueItem.getStatus().getCode().equals("10")
                && isFixedCONFIRMPICKNOSCAN
                && ssCONFIRMPICKNOSCAN == 1;

    // Pool items and OR packs always get no action, whatever their status.
    result = result || uniqueItem instanceof UniqueItemPool || uniqueItem instanceof UniqueORPack;

    // Passing the current result makes the filter return an empty list once the result is already
    // true, which skips the automatic-flag lookups below.
    List<UniqueItemFlag> uniqueItemFlagList = filterUniqueItemFlags(uniqueItem, result);

    if (!result && (!uniqueItemFlagList.isEmpty())) {
      for (Flag flag : (List<Flag>) (List) uniqueItemFlagList) {
        AutomaticFlag autoFlag =
            (AutomaticFlag) this.pdAutomaticFlag.getAutomaticFlagForFlagID(flag.getID());
        if (autoFlag != null) {
          // The result is reassigned on each flag that has an automatic flag and breaks on the
          // first match, so any flag whose automatic flag ID is 7 or 12 decides the outcome.
          result = autoFlag.getID() == 7L || autoFlag.getID() == 12L;
        }
        if (result) {
          break;
        }
      }
    }

    // For non-pool items, no action also applies when a quantity remains to be returned for
    // decreasing the max inventory, or when a replacement work order line already exists. It
    // applies too when OUTOFCIRCACTION is fixed at 0 and there is no such line.
    if (!result && uniqueItem instanceof UniqueItemNonPool) {
      UniqueItemNonPool uiNonPool = (UniqueItemNonPool) uniqueItem;
      result = result || uiNonPool.getWearerInventory().getQtyToBeReturnedDecreaseMax() > 0;
      result =
          result
              || (isFixedOUTOFCIRCACTION
                  && ssOUTOFCIRCACTION == 0
                  && uiNonPool.getReplacementWorkOrderLine() == null)
              || uiNonPool.getReplacementWorkOrderLine() != null;
    }

    return result;
  }

  /**
   * Only non-pool items can get the decrease action. An automatic flag with ID 16 qualifies unless
   * the item is a free extra garment; otherwise OUTOFCIRCACTION must be fixed at 1 with no
   * replacement work order line.
   */
  private boolean isFixedActionDecreaseForReturn(UniqueItem uniqueItem) throws ServerArchipelException {
    if (!(uniqueItem instanceof UniqueItemNonPool)) {
      return false;
    }
    UniqueItemNonPool uiNonPool = (UniqueItemNonPool) uniqueItem;

    if (!uiNonPool.isFreeExtraGarment()) {
      List<UniqueItemFlag> uniqueItemFlagList = filterUniqueItemFlags(uniqueItem, false);

      for (Flag flag : (List<Flag>) (List) uniqueItemFlagList) {
        AutomaticFlag autoFlag =
            (AutomaticFlag) this.pdAutomaticFlag.getAutomaticFlagForFlagID(flag.getID());
        if (autoFlag != null && autoFlag.getID() == 16L) {
          return true;
        }
      }
    }
    return isFixedOUTOFCIRCACTION
        && ssOUTOFCIRCACTION == 1
        && uiNonPool.getReplacementWorkOrderLine() == null;
  }

  /**
   * True only for a non-pool item without a replacement work order line while OUTOFCIRCACTION is
   * fixed at 2.
   */
  private boolean isFixedActionCreateWOForReturn(UniqueItem uniqueItem) {
    boolean result = false;
    if (uniqueItem instanceof UniqueItemNonPool) {
      UniqueItemNonPool uiNonPool = (UniqueItemNonPool) uniqueItem;
      result =
          isFixedOUTOFCIRCACTION
              && ssOUTOFCIRCACTION == 2
              && uiNonPool.getReplacementWorkOrderLine() == null;
    }
    return result;
  }

  /**
   * Collects the item's customer product list entry (PLPC) and its age for the return screen. The
   * product comes from the OR pack when the item is pack content, and that case is marked on the
   * DTO.
   */
  public DTODetailsForReturnToStock getPLPCAndDetails(UniqueItem ui) throws ServerArchipelException {
    today = new Date(System.currentTimeMillis());
    UniqueItemFixedInfo uniqueItemFixedInfo = ui.getUniqueItemFixedInfo();

    DTODetailsForReturnToStock dtoDetails = new DTODetailsForReturnToStock();
    ProductListPerCustomer plpc = null;
    long productID = ui.getProduct().getID();
    UniqueORPack uniqueORPack = pdProductORPack.isORPackContents(ui.getID(), true);
    if (uniqueORPack != null && uniqueORPack.getProduct() != null) {
      dtoDetails.setUniqueOR(true);
      productID = uniqueORPack.getProduct().getID();
    }
    // Look up the PLPC with the finishing method
    if (ui.getFinishingMethod() != null) {
      // Customer -1 is passed when the item has no customer.
      plpc =
          this.pdProductListPerCustomer.getProductListPerCustomer(
              null,
              ui.getCustomer() != null ? ui.getCustomer().getID() : -1,
              productID,
              ui.getSizeDefinition().getID(),
              ui.getFinishingMethod().getID());
    }
    // If PLPC with finishing method cannot be found then look for a plpc without the finishing
    // method
    if (plpc == null) {
      plpc =
          this.pdProductListPerCustomer.getProductListPerCustomer(
              null,
              ui.getCustomer() != null ? ui.getCustomer().getID() : -1,
              productID,
              ui.getSizeDefinition().getID(),
              -1);
    }

    // The size definition on the found PLPC is replaced by the product-specific size record, so
    // the DTO carries size data for this product.
    if (plpc != null) {
      plpc.setSizeDefinition(
          this.pdProductSize.getProductSize(productID, ui.getSizeDefinition().getID()));
      dtoDetails.setPlpc(plpc);
    }
    // Calculate age
    try {
      // When the last issue date is not after today, the age comes from returnToStockService.
      // Otherwise it is rounded up from the days in circulation before that issue, for example 10
      // days gives ceil(10 / 7.0) = 2 weeks. Any failure is passed to ExceptionHandler.handle and
      // leaves the age unset.
      if (ABSDateUtils.compareSQLDates(
              ((IUniqueItemFixedInfo) uniqueItemFixedInfo).getLastIssueDate(), today)
          <= 0) {
        // Calculate the "age" in weeks
        dtoDetails.setAgeInWeeks(returnToStockService.determineAgeInWeeks(ui, null, true));
      } else {
        dtoDetails.setAgeInWeeks(
            (int) Math.ceil(((IUniqueItemFixedInfo) uniqueItemFixedInfo).getDaysInCircPrevIssue() / 7.0));
      }
    } catch (Exception e) {
      ExceptionHandler.handle(e);
    }
    return dtoDetails;
  }

  /**
   * Chooses the stock room a returned item should go to when central stock is active. Customer and
   * business unit come from the wearer for non-pool items with a wearer employment, and from the
   * item's customer otherwise. Without a customer the result is null.
   */
  private StockRoom getDefaultStockroom(UniqueItem ui) throws ServerArchipelException {
    if (!hasCENTRALSTOCK) {
      return null;
    }

    BusinessUnit businessUnit = null;
    Customer customer = null;
    Wearer wearer = null;
    if (ui instanceof UniqueItemNonPool && ((UniqueItemNonPool) ui).getWearerEmployment() != null) {
      wearer = ((UniqueItemNonPool) ui).getWearerEmployment().getWearer();
      customer = wearer.getCustomer();
      businessUnit = wearer.getCustomer().getDefaultBU();
    } else {
      customer = ui.getCustomer();
      if (customer != null) {
        businessUnit = ui.getCustomer().getDefaultBU();
      }
    }

    if (customer == null) {
      return null;
    }

    long customerID = customer.getID();

    StockRoom stockRoom = null;
    // First choice is the default stock room configured for the item's customer, product, size and
    // finishing method, with -1 when the item has no finishing method.
    stockRoom =
        pdStockRoom.getDefaultStockroomForPLPC(
            customerID,
            ui.getProduct().getID(),
            ui.getSizeDefinition().getID(),
            ui.getFinishingMethod() != null ? ui.getFinishingMethod().getID() : -1,
            -1,
            true);

    ArrayList<StockRoom> stockRoomList =
        pdStockRoom.getAllStockRoomsServicedByBUForCombo(businessUnit, false, false);

    // When the PLPC stock room is not among those serviced by the chosen business unit, including
    // when none was found, the highest-priority stock room of the customer's default business unit
    // replaces it. It does so only if one exists.
    if (!stockRoomList.contains(stockRoom)) {

      long buID =
          HelperService.getIDByCode(
              "CUSTOMER",
              "CUSTOMER_ID",
              "DEFAULTBUSINESSUNIT_ID",
              customerID);

      StockRoom stockRoomBU = stockRoomService.getStockRoomHighestPriorityForBU(buID);
      if (stockRoomBU != null) {
        stockRoom = stockRoomBU;
      }
    }
    try {
      // Last fallback, only on the wearer path: the highest-priority stock room of the wearer's
      // customer's default business unit. Errors here are passed to ExceptionHandler.handle.
      if (stockRoom == null
          && (businessUnit != null
              && wearer != null
              && wearer.getCustomer() != null
              && wearer.getCustomer().getDefaultBU() != null)) {

        stockRoom =
            stockRoomService.getStockRoomHighestPriorityForBU(
                wearer.getCustomer().getDefaultBU().getID());
      }
    } catch (Exception e) {
      ExceptionHandler.handle(e);
    }

    return stockRoom;
  }

  /**
   * Module flags are read outside the try block. Each setting is read in order inside it, so if
   * one read throws, that setting and all later ones keep their Java defaults of 0 or false,
   * including hasINTERNALCALCAndOverallUniqueID.
   */
  private void readModulesSystemSettings() {
    this.hasPHASEINOUTPLPC =
        this.systemSettingsAndModulesMgr.hasModule(ABSModules.PHASEINOUTPLPC);

    this.hasCENTRALSTOCK = this.systemSettingsAndModulesMgr.hasModule(ABSModules.CENTRALSTOCK);
    boolean hasINTERNALCALC = this.systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);

    this.hasBATCHJOB = this.systemSettingsAndModulesMgr.hasModule(ABSModules.BATCHJOB);
    this.hasUNFCUSTOM = this.systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
    try {
      this.ssOUTOFCIRCACTION =
          this.systemSettingsAndModulesMgr.getIntSettingValue("OUTOFCIRCACTION");
      this.isFixedOUTOFCIRCACTION =
          !(this.systemSettingsAndModulesMgr.isSettingUsedAsDefault(
              session.getCurrentBusinessUnit().getPlant(), "OUTOFCIRCACTION"));
      this.ssCONFIRMPICKNOSCAN =
          this.systemSettingsAndModulesMgr.getIntSettingValue("CONFIRMPICKNOSCAN");
      // As for OUTOFCIRCACTION, this is the negation of isSettingUsedAsDefault.
      this.isFixedCONFIRMPICKNOSCAN =
          !(this.systemSettingsAndModulesMgr.isSettingUsedAsDefault(
              session.getCurrentBusinessUnit().getPlant(), "CONFIRMPICKNOSCAN"));
      this.hasINTERNALCALCAndOverallUniqueID =
          hasINTERNALCALC && databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID();

      this.ssReturnToStockInactiveOnly =
          this.systemSettingsAndModulesMgr.getIntSettingValue("RETURNTOSTOCKINACTIVEONLY");

    } catch (ServerArchipelException ex) {
      ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
    }
  }

  /**
   * Full validation before executing the action, in this order: business-unit check, duplicate ID
   * code check (return to stock only), the item/action checks, and, when RETURNTOSTOCKINACTIVEONLY
   * is 2, the inactive-or-route-return rule. The first failing rule throws ScanException.
   */
  public void validateUIForReturnToStockOrRag(UniqueItem uniqueitem, int action, boolean returnToStock)
      throws ServerArchipelException, ScanException {

    checkIfScanAcceptedInBU(uniqueitem);

    if (returnToStock && existsDuplicateUniqueItemInStock(uniqueitem.getPrimaryID())) {
      throw new ScanException(resReturnToStock.getString("msgDuplicateIdCode"));
    }

    checkItemAndActionForReturnToStockOrRag(uniqueitem, action, returnToStock);
    // Setting value 2 limits returns to inactive or route-return items. Only non-pool items are
    // checked.
    if (ssReturnToStockInactiveOnly == 2 && uniqueitem instanceof UniqueItemNonPool) {
      checkUniqueItemForInactiveAndRouteReturns(
          (UniqueItemNonPool) uniqueitem, action, returnToStock);
    }
  }

  /**
   * Checks whether another unique item with the same ID code exists in stock.
   *
   * @param primaryId idCodeScanned
   * @return false if no flag is configured for duplicate ID codes, otherwise whether a duplicate
   *     exists in stock
   */
  public boolean existsDuplicateUniqueItemInStock(String primaryId)
      throws ServerArchipelException {

    // When no flag is set up for event type 43, duplicates are not checked at all and false is
    // returned without querying stock.
    long flagIDForDuplicateIdCode = this.pdAutomaticFlag.getFlagIDForEventType(43);
    if (flagIDForDuplicateIdCode == -1) {
      return false;
    }
    return this.pdUniqueItem.existsDuplicateUniqueItemInStock(primaryId);
  }

  /**
   * Runs only when the item's pool-item value is 2 and the action is undetermined, a replacement
   * work order, or, with the phase-in/out module, a max inventory decrease. The customer, wearer
   * and wearer inventory checks then apply only to the work order action; the PLPC check applies
   * to all three.
   */
  protected void checkItemAndActionForReturnToStockOrRag(
      UniqueItem uniqueitem, int action, boolean returnToStock) throws ServerArchipelException, ScanException {

    boolean doChecks =
        (uniqueitem.getPoolItem() == 2)
            && ((action == ACTION_NOT_DETERMINED)
                || (action == ACTION_CREATE_WO_REPLACEMENT)
                || (hasPHASEINOUTPLPC && (action == ACTION_DECREASE_MAX_INVENTORY)));

    if (!doChecks) {
      return;
    }

    if ((action != ACTION_DECREASE_MAX_INVENTORY)
        && (action != ACTION_NOT_DETERMINED)
        && (action != ACTION_NO_ACTION)) {
      checkUniqueItemforInactiveCustomer(uniqueitem, returnToStock);
      // The casts assume an item with pool-item value 2 is a UniqueItemNonPool instance.
      checkUniqueItemForExpiredWearerEmployment(returnToStock, (UniqueItemNonPool) uniqueitem);
      checkUniqueItemForExpiredWearerInventory(returnToStock, (UniqueItemNonPool) uniqueitem);
    }
    checkUniqueItemForPLPC(uniqueitem, action, returnToStock);
  }

  // Only items of an inactive wearer or wearer inventory, or with status 80, may be returned
  private void checkUniqueItemForInactiveAndRouteReturns(
      UniqueItemNonPool uinp, int action, boolean returnToStock)
      throws ServerArchipelException, ScanException {

    // With the UNFCUSTOM module, ragging needs an existing replacement work order, the work order
    // action, or status 80. In every other case the item's wearer or wearer inventory must have
    // reached its inactive date, or the item must have status 80. That second branch checks
    // nothing when inventory, employment or wearer is missing.
    if (hasUNFCUSTOM && !returnToStock) {
      boolean existsWO = pdUniqueItem.existsWorkOrderReplacementForUniqueItem(uinp.getID());

      if (!existsWO
          && action != ACTION_CREATE_WO_REPLACEMENT
          && uinp.getStatus().getID()
              != appServerCache.getStatusID("UI", "80", session.getLocale())) {

        throw new ScanException(resReturnToStock.getString("msgInactiveOrRouteReturnsItemsToBeReturned"));
      }
    } else {
      if (uinp.getWearerInventory() != null
          && uinp.getWearerEmployment() != null
          && uinp.getWearerEmployment().getWearer() != null) {
        Wearer wearer = uinp.getWearerEmployment().getWearer();
        this.pdWearer.loadInfo(wearer);
        Date currentDate = Date.valueOf(LocalDate.now());

        // A comparison of zero or more counts as inactive, so a wearer whose inactive date is
        // today is already inactive.
        boolean wearerInactive =
            (ABSDateUtils.compareSQLDates(currentDate, wearer.getDateInactive())
                >= 0);
        boolean wearerInventoryInactive =
            (ABSDateUtils.compareSQLDates(currentDate, uinp.getWearerInventory().getDateInActive())
                >= 0);
        if (!wearerInactive
            && !wearerInventoryInactive
            && uinp.getStatus().getID()
                != appServerCache.getStatusID("UI", "80", session.getLocale())) {
          throw new ScanException(resReturnToStock.getString("msgInactiveOrRouteReturnsItemsToBeReturned"));
        }
      }
    }
  }

  /**
   * Rejects the action when the item's PLPC was converted to a product that exists, or when the
   * PLPC is inactive. The item must have a customer, since its ID is read without a null check.
   * When no PLPC is found at all, both checks pass.
   */
  private void checkUniqueItemForPLPC(UniqueItem uniqueitem, int action, boolean returnToStock)
      throws ServerArchipelException, ScanException {
    ProductListPerCustomer plpc = null;
    // The first lookup uses the exact finishing method, and the fallback below uses -1 for none.
    // An item without a finishing method uses -1 in the first lookup as well.
    plpc =
        pdProductListPerCustomer.getProductListPerCustomer(
            null,
            uniqueitem.getCustomer().getID(),
            uniqueitem.getProduct().getID(),
            uniqueitem.getSizeDefinition().getID(),
            uniqueitem.getFinishingMethod() != null ? uniqueitem.getFinishingMethod().getID() : -1L,
            -1,
            false,
            true);

    if (plpc == null) {
      plpc =
          pdProductListPerCustomer.getProductListPerCustomer(
              null,
              uniqueitem.getCustomer().getID(),
              uniqueitem.getProduct().getID(),
              uniqueitem.getSizeDefinition().getID(),
              -1L,
              -1,
              false,
              true);
    }

    // With phase-in/out, a PLPC that converts to another line blocks the scan when the destination
    // existence check returns 1 or 3.
    if (hasPHASEINOUTPLPC && plpc != null) {
      ProductConversionLine conversionLine =
          this.pdProductConversionLine.getProductLineToConvertTo(plpc.getID(), -1);
      if (conversionLine != null) {
        int exists =
            pdProductListPerCustomer.existsProductListPerCustomer(
                conversionLine.getDestinationPLPC(), true);
        if (exists == 1 || exists == 3) {
          throw new ScanException(resReturnToStock.getString("convertedProductMsg"));
        }
      }
    }

    Date currentDate = Date.valueOf(LocalDate.now());
    // Activity is judged against today's date; a missing PLPC counts as active.
    boolean isPlpcInactive = plpc != null ? !(plpc.isActive(currentDate)) : false;

    // The decrease action ignores an inactive PLPC. A replacement work order is still allowed when
    // the size-star check returns 2, and that check gets a copy from makeCopy rather than plpc
    // itself.
    if (isPlpcInactive && action != ACTION_DECREASE_MAX_INVENTORY) {

      final int PLPCACTIVERECORDWITHSIZESTAR = 2;
      ProductListPerCustomer plpcCopy = (ProductListPerCustomer) plpc.makeCopy();
      boolean isSizeStarForPlpcToGenerateWO =
          (action == ACTION_CREATE_WO_REPLACEMENT
              && (pdProductListPerCustomer.existsSizeStarForProductListPerCustomer(
                      plpcCopy, Date.valueOf(LocalDate.now()))
                  == PLPCACTIVERECORDWITHSIZESTAR));

      if (!isSizeStarForPlpcToGenerateWO) {

        // The message joins PLPC, not active and the consequence for the requested action with
        // single spaces.
        String msgPLPCNotActive =
            resReturnToStock.getString("msgPLPC")
                + SPACE
                + resReturnToStock.getString("msgis_not_active")
                + SPACE
                + (returnToStock
                    ? resReturnToStock.getString("msgreturn_to_stock_not_possible")
                    : resReturnToStock.getString("msgragging_not_possible"));
        throw new ScanException(msgPLPCNotActive);
      }
    }
  }

  /**
   * Rejects the item when today is before the wearer inventory's active date or after its inactive
   * date, so an inactive date of yesterday blocks the scan while one of today does not. The
   * inventory is checked as already loaded on the item, and no inventory means no check.
   */
  private void checkUniqueItemForExpiredWearerInventory(
      boolean returnToStock, UniqueItemNonPool uinp) throws ScanException {
    Date currentDate = Date.valueOf(LocalDate.now());
    if (uinp.getWearerInventory() != null
        && (ABSDateUtils.compareSQLDates(uinp.getWearerInventory().getDateActive(), currentDate) > 0
            || ABSDateUtils.compareSQLDates(currentDate, uinp.getWearerInventory().getDateInActive()) > 0)) {
      throw new ScanException(
          resReturnToStock.getString("lblWearerInventory_Text")
              + SPACE
              + resReturnToStock.getString("msgis_not_active")
              + SPACE
              + (returnToStock
                  ? resReturnToStock.getString("msgreturn_to_stock_not_possible")
                  : resReturnToStock.getString("msgragging_not_possible")));
    }
  }

  /**
   * Same date window as for the wearer inventory, applied to the wearer after reloading its data,
   * so the dates reflect the stored record rather than the copy on the item.
   */
  private void checkUniqueItemForExpiredWearerEmployment(
      boolean returnToStock, UniqueItemNonPool uinp)
      throws ServerArchipelException, ScanException {
    Date currentDate = Date.valueOf(LocalDate.now());
    if (uinp.getWearerEmployment() != null && uinp.getWearerEmployment().getWearer() != null) {
      Wearer wearer = uinp.getWearerEmployment().getWearer();
      this.pdWearer.loadInfo(wearer);
      if (ABSDateUtils.compareSQLDates(wearer.getDateActive(), currentDate) > 0
          || ABSDateUtils.compareSQLDates(currentDate, wearer.getDateInactive()) > 0) {
        throw new ScanException(
            resReturnToStock.getString("lblWearer_Text")
                + SPACE
                + resReturnToStock.getString("msgis_not_active")
                + SPACE
                + (returnToStock
                    ? resReturnToStock.getString("msgreturn_to_stock_not_possible")
                    : resReturnToStock.getString("msgragging_not_possible")));
      }
    }
  }

  /**
   * Rejects an item whose reloaded customer is flagged inactive or whose active window excludes
   * today; an item without a customer passes.
   */
  private void checkUniqueItemforInactiveCustomer(
      UniqueItem uniqueitem, boolean returnToStock)
      throws ServerArchipelException, ScanException {
    Date currentDate = Date.valueOf(LocalDate.now());
    if (uniqueitem.getCustomer() != null) {
      Customer cust = uniqueitem.getCustomer();
      this.pdCustomer.loadInfo(cust);
      if (!cust.isActive()
          || ABSDateUtils.compareSQLDates(cust.getDateActive(), currentDate) > 0
          || ABSDateUtils.compareSQLDates(currentDate, cust.getDateInactive()) > 0) {
        throw new ScanException(
            resReturnToStock.getString("lblCustomer_Text")
                + SPACE
                + resReturnToStock.getString("msgis_not_active")
                + SPACE
                + (returnToStock
                    ? resReturnToStock.getString("msgreturn_to_stock_not_possible")
                    : res.getString("msgragging_not_possible")));
      }
    }
  }

  /**
   * Only with internal calculation on overall unique IDs does this check anything. An item from
   * another business unit is accepted when the customer's internal business unit for the product
   * is the current one. A failed lookup is only logged and leaves the item rejected, and the error
   * names the item's own business unit code and description.
   */
  protected void checkIfScanAcceptedInBU(UniqueItem uniqueitem) throws ScanException {
    boolean isCurrentBU =
        uniqueitem.getBusinessUnit().getID() == session.getCurrentBusinessUnit().getID();

    if (hasINTERNALCALCAndOverallUniqueID && !isCurrentBU && uniqueitem.getCustomer() != null) {
      try {
        BusinessUnit bu =
            this.pdCustomerActivities.getInternalBUForProduct(
                uniqueitem.getCustomer().getID(),
                uniqueitem.getProduct().getID(),
                uniqueitem.getBusinessUnit().getID());
        if (bu != null) {
          isCurrentBU = bu.getID() == session.getCurrentBusinessUnit().getID();
        }
      } catch (Exception e) {
        ExceptionHandler.handleWithLogOnly(e, "");
      }
    }

    if (hasINTERNALCALCAndOverallUniqueID && !isCurrentBU) {
      throw new ScanException(
          resReturnToStock.getString("msgErrorBU")
              + SPACE
              + uniqueitem.getBusinessUnit().getCode()
              + " - "
              + uniqueitem.getBusinessUnit().getDescription());
    }
  }

  /**
   * Fetches corresponding Unique Item Details and its associated duplicateCandidateList
   *
   * @param idCodeStr - scanned value
   * @return DTO holding the unique item and its duplicates list
   * @throws ServerArchipelException
   * @throws ScanException
   */
  public DTOUniqueItemDuplicateIDs getUniqueItemAndDuplicatesList(String idCodeStr)
      throws ServerArchipelException, ScanException {

    // Returns the loaded item together with every item sharing the scanned ID code, so the client
    // can choose between duplicates.
    DTOUniqueItemDuplicateIDs dtoUniqueItemDuplicateIDs = new DTOUniqueItemDuplicateIDs();

    PersistentObject obj = getUniqueItemForReturnToStock(idCodeStr);
    dtoUniqueItemDuplicateIDs.setUiList(scanService.getUniqueItemDuplicatesList(idCodeStr, obj));
    dtoUniqueItemDuplicateIDs.setObj(obj);
    return dtoUniqueItemDuplicateIDs;
  }

  public DTOUniqueItemDuplicateIDs getUniqueItemAndDuplicatesListInBatch(
      long stockroomID, String idCodeStr, boolean returnToStock)
      throws ServerArchipelException, ScanException {
    DTOUniqueItemDuplicateIDs dtoUniqueItemDuplicateIDs = new DTOUniqueItemDuplicateIDs();

    PersistentObject obj = getUniqueItemForReturnToStock(idCodeStr);
    dtoUniqueItemDuplicateIDs.setUiList(scanService.getUniqueItemDuplicatesList(idCodeStr, obj));

    // With at most one match, the object is already the full return-to-stock DTO. With several, it
    // is the raw item, so callers must check the object's type before using it.
    if (dtoUniqueItemDuplicateIDs.getUiList().size() <= 1) {
      dtoUniqueItemDuplicateIDs.setObj(
          getDTOUniqueItemReturnToStock(stockroomID, returnToStock, (UniqueItem) obj));
    } else {
      dtoUniqueItemDuplicateIDs.setObj(obj);
    }

    return dtoUniqueItemDuplicateIDs;
  }

  /**
   * Keeps only the entries that are UniqueItemFlag instances. It returns an empty list when the
   * caller's result is already true or the item has no flags, and the casts through raw List only
   * satisfy the generics.
   */
  private static List<UniqueItemFlag> filterUniqueItemFlags(UniqueItem uniqueItem, boolean result) {
    List<UniqueItemFlag> uniqueItemFlagList = new ArrayList<UniqueItemFlag>();
    List<UniqueItemFlag> flagList = uniqueItem.getAllUniqueItemFlags();
    if (!result && flagList != null && !flagList.isEmpty()) {
      for (Flag flag : (List<Flag>) (List) flagList) {
        if (!((Object) flag instanceof UniqueItemFlag)) {
          continue;
        }
        uniqueItemFlagList.add((UniqueItemFlag) (Object) flag);
      }
    }
    return uniqueItemFlagList;
  }
}
