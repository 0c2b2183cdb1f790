package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.GeneralUserInstruction;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServerCache;
import obvatia.cache.CacheManager;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDGeneralUserInstruction;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.scan.FlagsProcessor;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.dal.scan.PDRepairHistory;
import obvatia.dal.scan.PDRepairType;
import obvatia.dal.scan.PDTransactionType;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dal.scan.PDUniqueItemNonPool;
import obvatia.dal.scan.PDUniqueItemProcessor;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.dto.scan.DTOUniqueItemInfoForScansAndCounts;
import obvatia.dto.scan.DTOUniqueItemReturnToStock;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
	This class contains the implementation for the IScanMgr interface, providing session facade.
*/
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr {

  private PDUniqueItem pdUniqueItem;
  private PDUniqueItemNonPool pdUniqueItemNonPool;
  private PDDistributionPoint pdDistributionPoint;
  private PDCustomer pdCustomer;
  private PDUniqueItemFlag pdUniqueItemFlag;
  private PDAutomaticFlag pdAutomaticFlag;
  private PDTransactionType pdTransactionType;
  private PDRepairHistory pdRepairHistory;
  private PDRepairType pdRepairType;
  private PDUniqueItemRoute pdUniqueItemRoute;
  private PDStop pdStop;
  private PDRoute pdRoute;
  private PDCustomerActivities pdCustomerActivities;
  private PDBusinessUnit pdBusinessUnit;
  private PDGeneralUserInstruction pdGeneralUserInstruction;
  private PDLanguage pdLanguage;
  private AppServerCache appServerCache;
  private DatabaseSettingsCache databaseSettingsCache;
  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
  private PDUniqueItemProcessor pdUniqueItemProcessor;

  /**
   * Generates an ID code for the given package type and business unit.
   *
   * @param packageType The package type
   * @param businessUnitCode The code of the business unit
   * @return The generated code
   * @throws ServerArchipelException If any error occurs
   */
  public String generateIdCode(int packageType ,String businessUnitCode) throws ServerArchipelException{
    return scanService.generateIdCode(packageType,businessUnitCode);
  }
  
  /**
	 Used to get the (first) configured LabelPrinter object for the given workstation and label layout type.
	  
	@param labelLayoutID the label layout type ID.
	@param workStationID the work station ID.
	@return the configured LabelPrinter.
	@throws ServerArchipelException if anything went wrong.
  */
  public LabelPrinter getConfiguredLabelPrinter(long labelLayoutID, long workStationID) throws ServerArchipelException {
	return scanService.getConfiguredLabelPrinter(labelLayoutID, workStationID);
  }
  
  /**
   * Adds a secondary ID to the unique item, generating it first if requested.
   * @param uniqueItem Unique item.
   * @param newIDCode New id code, used when no code is generated.
   * @param isGenerate Specifies if the secondary id code should be generated.
   * @return The added secondary id code
   * @throws ServerArchipelException If any error occurs  */
   @AbsTransactional(doCommit = true)
  public String addSecondaryID(UniqueItem uniqueItem,
       String newIDCode,boolean isGenerate) throws ServerArchipelException{
   newIDCode=generateSecondaryID(uniqueItem, newIDCode, isGenerate);
   // The final code is stored against the item's ID and primary ID. Without generation, this is
   // the code given by the caller, unchanged.
   pdUniqueItem.addSecondaryID(uniqueItem.getID(), newIDCode, uniqueItem.getPrimaryID());
   return newIDCode;    
  }
  
  /**
  * Generates an secondary id code for a unique item.
   * @param uniqueItem Unique item.
   * @param newIDCode New id code.
   * @param isGenerate Specifies if the generated id code should be generated based on the BU of the unique item or the given id code.
   * @return The secondary unique item id.
   */
  public String generateSecondaryID(UniqueItem uniqueItem, String newIDCode, boolean isGenerate) throws ServerArchipelException {
  String secondaryCode = newIDCode;
  if (isGenerate){
   //first, determine the BU of the unique item
   String bucode=getSession().getCurrentBusinessUnit().getCode();
   long buID=getSession().getCurrentBusinessUnit().getID();
   if (uniqueItem.getBusinessUnit() != null){
    // The item's business unit is loaded before its ID and code are read, so both come from the
    // loaded data.
    pdBusinessUnit.loadInfo(uniqueItem.getBusinessUnit());
    buID=uniqueItem.getBusinessUnit().getID();
    bucode=uniqueItem.getBusinessUnit().getCode();
   }
    // The value 1 is the package type used for secondary IDs. The business unit is the item's own
    // when it has one, otherwise the session's current one.
    secondaryCode=scanService.generateIdCodeBU(1,buID,bucode);
  }
  return secondaryCode;
 }

  /**
    Persists the changes brought to an AutomaticFlag object in the persistence support.

    @param automaticFlag the AutomaticFlag to be updated.
    @throws ServerArchipelException if anything went wrong.
    @see AutomaticFlag
  */
  @AbsTransactional(doCommit=true)
  public void updateAutomaticFlag(AutomaticFlag automaticFlag) throws ServerArchipelException {
    // The cache is updated before the database store. If the store fails, the cache already holds
    // the new values.
    appServerCache.updateAutoFlag(automaticFlag);
    pdAutomaticFlag.store(automaticFlag);
  }

  /**
    Proxy method for validating an AutomaticFlag object.

    @param obj the AutomaticFlag to be validated.
    @throws ServerArchipelException if anything went wrong.
    @return the validation result, or -1 if the validation failed.
    @see AutomaticFlag
  */
  @AbsTransactional(doCommit = true)
  public int validateAutomaticFlag(AutomaticFlag obj) throws ServerArchipelException {
    try {
      return scanService.validateAutomaticFlag(obj);
    } catch (Exception e) {
      // Any exception is only logged, and the method then returns -1 instead of throwing.
      ExceptionHandlerServer.handleWithLogOnly(e, "");
    }
    return -1;
  }

  /**
    Used to retrieve an AutomaticFlag object given its ID.

    @param id the ID of the AutomaticFlag to return.
    @return a AutomaticFlag object.
    @throws ServerArchipelException if anything went wrong.
    @see PersistentObject
  */
  public PersistentObject getAutomaticFlag(long id) throws ServerArchipelException {
    AutomaticFlag obj = new AutomaticFlag();
    obj.setID(id);
    pdAutomaticFlag.load(obj);
    return obj;
  }

  /**
      Used to retrieve the Collection of TransactionType objects matching the given SelectionCriteria object.

      @param sc the SelectionCriteria to be used for selection.
      @return the ArrayList of TransactionType objects matching the given filter.
      @throws ServerArchipelException if anything went wrong.
      @see TransactionType
    */
    public ArrayList getAllTransactionTypes(SelectionCriteria sc) throws ServerArchipelException {
        return pdTransactionType.getCollection(sc);
    }

    /**
      Persists the changes brought to a TransactionType object in the persistence support.

      @param obj the TransactionType object to be updated.
      @throws ServerArchipelException if anything went wrong.
    */
    @AbsTransactional(doCommit = true)
    public void updateTransactionType(TransactionType obj) throws ServerArchipelException {
        pdTransactionType.store(obj);
    }

    /**
      Used to retrieve a TransactionType object given its ID.

      @param id the ID of the TransactionType to return.
      @return a persistent object.
      @throws ServerArchipelException if anything went wrong.
      @see PersistentObject
      @see TransactionType
    */
    public PersistentObject getTransactionType(long id) throws ServerArchipelException {
        TransactionType obj = new TransactionType();
        obj.setID(id);
        pdTransactionType.load(obj);
        return obj;
    }

  /**
    Used to retrieve the primary or secondary ID of a UniqueItem object given the id and flag.<br/>
    Returns the primary ID if the flag is set to true.<br/>
    The secondary ID is returned if the flag is set to false.
    @param id the ID of the UniqueItem.
    @param primary The flag if return primary id or secondary id.
    @return the requested ID.
    @throws ServerArchipelException if anything went wrong.
  */
  public String getPrimaryOrSecondaryID(long id,boolean primary) throws ServerArchipelException {
    return pdUniqueItem.getPrimaryOrSecondaryID(id,primary);
  }

  /**
    * Used to retrieve the Collection of RepairHistory objects matching the given SelectionCriteria object.
  *
  * @param sc the SelectionCriteria to be used for selection.
  * @return the ArrayList of RepairHistory objects matching the given filter.
  * @throws ServerArchipelException if anything went wrong.
  * @see RepairHistory
  */
  public ArrayList  getAllRepairHistorys(SelectionCriteria sc) throws  ServerArchipelException{
     // Object caching is turned on for the transaction before the repair history is read.
     Transaction.startCaching(CacheManager.OBJECTS);
     return pdRepairHistory.getCollection(sc);
  }

  /**
    Used to retrieve the related repairs for the uniqueItemID or businessUnitID passed
    @param businessUnitID BusinessUnit id
    @param uniqueItemID Unique item id    
    @param lrepairDate Repair date
    @return repairs ArrayList
    @throws ServerArchipelException if anything went wrong.
  */
  public ArrayList  getRepairsForUniqueItem(long businessUnitID, long uniqueItemID, long lrepairDate) throws ServerArchipelException{
    Date repairDate = ABSDateUtils.fromLongToDate(lrepairDate);
    return pdRepairHistory.getRepairsForUniqueItem(businessUnitID, uniqueItemID, repairDate);
  }

  /**
    * Get the default RepairType objects from the database.
  *
  * @return  the list of RepairType objects.
  * @throws ServerArchipelException if anything went wrong.
  * @see RepairType
  */
  public List<RepairType> getAllRepairTypesDefaultFor() throws ServerArchipelException
  {
    return pdRepairType.getAllRepairTypesDefaultFor();
  }

  /**
    * Get all RepairType that have the AutoAdd value set for the given unique item.
  *
  * @return  the list of RepairType objects.
  * @throws ServerArchipelException if anything went wrong.
  * @see RepairType
  * @param uniqueItemID  the unique item id
  */
  public ArrayList getAllAutoAddRepairTypes(long uniqueItemID) throws  ServerArchipelException{
    // Without a current business unit, -1 is passed as the business unit ID.
    return pdRepairType.getAllAutoAddRepairTypes(uniqueItemID, getSession().getCurrentBusinessUnit()!=null?getSession().getCurrentBusinessUnit().getID():-1);
  }

  /**
    * Get the RepairType objects for the repair pointer of the current business unit.
    * @return Array of RepairType
    * @throws ServerArchipelException if anything went wrong
    * @see RepairType
   */
  public ArrayList<RepairType> getAllRepairTypesForRepairPointer() throws  ServerArchipelException{
    // Needs a current business unit in the session, because its ID is read with no null check.
    return pdRepairType.getCollectionForRepairPointer(getSession().getCurrentBusinessUnit().getID());
  }

  /**
   Used to retrieve the customer, route and user instruction information of a scanned UniqueItem for scans and counts.
   @param IDCode the ID code of the UniqueItem.
   @param processingBusinessUnitId the id of the processing businessUnit - the business unit that processes the unique items.
   @param internalBusinessUnitId the id of the internal businessUnit.
   @return the information for the scanned UniqueItem, or null if no item was found.
   @throws ScanException if an expected error occurred while scanning.
   @throws ServerArchipelException if anything unexpected went wrong.
   @see UniqueItem
  */
  @AbsTransactional(throwToCaller=ScanException.class)
  public PersistentObject getUniqueItemInforForScansAndCounts(String IDCode, long processingBusinessUnitId, long internalBusinessUnitId) throws  ScanException,ServerArchipelException{

    DTOUniqueItemInfoForScansAndCounts dto=null;
    String msg="";
    Plant plant=getSession().getCurrentBusinessUnit().getPlant();
    boolean isOverAllUniqueGarmentID = databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID();
    boolean hasInternalCalc =  systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(), ABSModules.INTERNALCALC);
    // -1 means no internal business unit is used in the lookup. The internal unit passed in by the
    // caller only counts when the plant has the internal calculation module.
    long internalBUID = hasInternalCalc ? internalBusinessUnitId : -1;
    UniqueItem ui = null;
    // Uniqueness of the ID code is only checked within the current business unit when the database
    // does not treat garment IDs as unique overall and there is no central stock. If either
    // setting is on, the item can be found in any business unit.
    boolean hasCentralStock= systemSettingsAndModulesMgr.hasModule(ABSModules.CENTRALSTOCK );
    try {
      boolean checkForCurrentBU = true;
      if(isOverAllUniqueGarmentID || hasCentralStock) checkForCurrentBU = false;
      // A missing item is not an error here: NoDataFoundException is turned into null, and the
      // method returns null to the caller.
      ui = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(processingBusinessUnitId, IDCode,false, isOverAllUniqueGarmentID, false, false, -1, false, null, internalBUID, hasCentralStock, checkForCurrentBU);
    } catch (NoDataFoundException ex) {
      ui = null;
    }
    if (ui == null) {
      return null;
    }
    UniqueItemRoute uir = new UniqueItemRoute(ui.getID());
    // Route information is optional. If loading the route fails for any reason, the item has no
    // route, and the route fields of the result fall back to -1, -1, "" and null.
    try{
        pdUniqueItemRoute.loadInfo(uir, false);
        // A planned out route takes priority over the last out route. Only the chosen route has
        // its details loaded, and the same order decides which route goes into the result below.
        if (uir.getPlannedOutRoute() != null) {
          pdRoute.loadInfo(uir.getPlannedOutRoute());
        } else if (uir.getLastOutRoute() != null)  {
          pdRoute.loadInfo(uir.getLastOutRoute());
        }
        ui.setUniqueItemRoute(uir);
    }catch(Exception ex){
          ui.setUniqueItemRoute(null);
    }
    dto=new DTOUniqueItemInfoForScansAndCounts();
    DeliveryPoint delPoint=null;
    DistributionPoint dip=null;
    Customer cust=null;

    // A pool item value of 0 stops the scan with the "item still in stock" message. This check
    // runs after the route has already been attached to the item.
    if (ui.getPoolItem() == 0) {
      ABSResourceBundle bundle = getResourceBundle("PersistenceDelegateMessages_Res");
      String message = bundle.getString("msgItemStillStock");
      throw new ServerArchipelException(message);
    }
    
    // For a non pool item, the delivery point comes from the wearer employment. The order is: its
    // own delivery point, then the garment dispenser's, then the locker's. Only the first one that
    // is set is used.
    if (ui instanceof UniqueItemNonPool){
      pdUniqueItemNonPool.loadDetails((UniqueItemNonPool)ui);
      WearerEmployment wEmp=((UniqueItemNonPool)ui).getWearerEmployment();
      if (wEmp.getDeliveryPoint()!=null){
        delPoint=wEmp.getDeliveryPoint();
      } else if (wEmp.getGarmentDispenser()!=null)    {
        delPoint=wEmp.getGarmentDispenser().getDeliveryPoint();
      } else if (wEmp.getLocker()!=null)    {
        delPoint=wEmp.getLocker().getDeliveryPoint();
      }
      dip=wEmp.getDistributionPoint();
      cust=wEmp.getWearer().getCustomer();
    } else{
      pdUniqueItem.loadInfo(ui);
      if (((UniqueItemPool)ui).getDistributionPoint()!=null){
        pdDistributionPoint.loadRelatedInfo(((UniqueItemPool)ui).getDistributionPoint());
      }
      dip= ((UniqueItemPool)ui).getDistributionPoint();
      // For a pool item with a distribution point, the customer ID and number are set from its
      // department's customer. cust stays null, so the cust == null branch below overwrites them
      // with -1. This also skips the customer activities check.
      if (dip!=null){
        delPoint=dip.getDeliveryPoint();
        dto.setCustomerId(dip.getDepartment().getCustomer().getID());
        dto.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
      } else if (ui.getCustomer()!=null){
    	cust = pdCustomer.getCustomerMinimalInfo(ui.getCustomer().getID());
      }
    }
    //if there is an internalCalc setting for the current BU and if there is no customerActivities THEN no preprocessing can be generated
    if(hasInternalCalc && cust != null && !pdCustomerActivities.hasCustomerActivitiesProcessedAndInternal(cust.getID(), processingBusinessUnitId, internalBusinessUnitId)){
      throw new ScanException(getResourceBundle().getString("msgNoCustomerActivities"));
    }
    dto.setDeliveryPointId(delPoint!=null ? delPoint.getID() : -1);
    // Without a loaded distribution point, the result keeps the distribution point ID stored on
    // the item. Delivery point and department use -1 instead.
    dto.setDistributionPointId((dip==null) ? ui.getDistributionPointID() : dip.getID());
    dto.setDepartmentId((dip!=null && dip.getDepartment()!=null) ? dip.getDepartment().getID() : -1);
    if (cust==null) {
      dto.setCustomerId(-1);
      dto.setCustomerNumber(-1);
      dto.setCustomerName(null);
    } else {
      dto.setCustomerId(cust.getID());
      dto.setCustomerNumber(cust.getNumber());
      dto.setCustomerName(cust.getName());
    }

    // A planned out date wins even when no planned route is set. In that case the route fields
    // keep their defaults, and only the route date is filled in.
    if (ui.getUniqueItemRoute()!=null && ui.getUniqueItemRoute().getPlannedOutDate()!=null){
       if (ui.getUniqueItemRoute().getPlannedOutRoute()!=null){
         dto.setRouteId(ui.getUniqueItemRoute().getPlannedOutRoute().getID());
         dto.setRouteNumber(ui.getUniqueItemRoute().getPlannedOutRoute().getRouteNumber());
         dto.setRouteDescription(ui.getUniqueItemRoute().getPlannedOutRoute().getDescription());
       }
       dto.setRouteDate(ui.getUniqueItemRoute().getPlannedOutDate());
    } else if (ui.getUniqueItemRoute()!=null && ui.getUniqueItemRoute().getLastOutRoute()!=null){
       dto.setRouteId(ui.getUniqueItemRoute().getLastOutRoute().getID());
       dto.setRouteNumber(ui.getUniqueItemRoute().getLastOutRoute().getRouteNumber());
       dto.setRouteDescription(ui.getUniqueItemRoute().getLastOutRoute().getDescription());
       dto.setRouteDate(ui.getUniqueItemRoute().getLastOutDate());
    } else {
       dto.setRouteId(-1);
       dto.setRouteNumber(-1);
       dto.setRouteDescription("");
       dto.setRouteDate(null);
    }
    //get the next delivery date if the routeDate is not set
    Date sysDate = new Date(System.currentTimeMillis());
    // The next delivery date is only worked out when no route date came from the item's route and
    // a real customer ID (> 0) is known.
    if(dto.getRouteDate()==null && dto.getCustomerId() > 0){
      java.sql.Date nextDeliveryDate = contractService.getNextDeliveryDateWithRouteStop(sysDate,dto.getCustomerId(),-1,2,true,dto.getDeliveryPointId());
      dto.setRouteDate(nextDeliveryDate);
    }
    //check if there is an active stop for the route date
    boolean existsActiveStopInRsc = false;
    // A stop check needs a positive route ID, a route date and a positive customer ID. Otherwise
    // existsActiveStopInRsc stays false.
    if (dto.getRouteId() > 0 && dto.getRouteDate() != null && dto.getCustomerId() > 0) {
      existsActiveStopInRsc = pdStop.getActiveStop(dto.getRouteId(), dto.getRouteDate(),dto.getCustomerId(),dto.getDeliveryPointId()) > 0;
    }
  
    dto.setExistsActiveStopInRsc(existsActiveStopInRsc);

    //set the message for user instruction
    if (dto.getRouteDate()!=null) {
      int noDaysUserInstrScAndCount = systemSettingsAndModulesMgr.getIntSettingValue(plant, "NODAYSUSERINSTRSCANDCOUNT");
      // The user instruction only applies when the setting is positive and the route date lies
      // more than that many days after today. Example: with the setting at 3, today plus 5 days
      // triggers it, but today plus 3 does not.
      if (noDaysUserInstrScAndCount>0 && ABSDateUtils.compareSQLDates(sysDate, dto.getRouteDate())<0 && ABSDateUtils.getNoDaysInBetween(sysDate,dto.getRouteDate())> noDaysUserInstrScAndCount) {
        String code = systemSettingsAndModulesMgr.getStringSettingValue(plant  , "SCANANDCOUNTUSERINSTR");
         // An empty SCANANDCOUNTUSERINSTR setting only records a message. The instruction lookup
         // below still runs with that code.
         if(code==null || "".equals(code.trim())){
          msg = "SCANANDCOUNTUSERINSTR " + getResourceBundle().getString("msgEmptySysSetting");
          dto.setMessage(msg);
         }
        GeneralUserInstruction instr = pdGeneralUserInstruction.getGeneralUserInstructionsForCode(code, sysDate);
        if (instr == null) {
          msg = getResourceBundle().getString("msgNoActiveUserInstruction") + " " + code;
          // The first message set is kept. Later messages only fill in when none is set yet.
          dto.setMessage(dto.getMessage() == null ?  msg : dto.getMessage());
        } else {
          DescriptionObject dObj = instr.getInstruction(getSession().getCurrentLanguage());
          msg = (dObj == null) ? null : dObj.getDescription();
          //Try for EN language if no instruction for current language is set!
          if(msg == null || "".equals(msg.trim())){
            // If the current language has no text, each language found for code "EN" and "US" is
            // tried in turn until one has a non blank description.
            ArrayList<Language> additionalLanguages = pdLanguage.getAllLanguagesForCode("EN", "US");
            if(additionalLanguages != null && !additionalLanguages.isEmpty()){
              Iterator<Language> it = additionalLanguages.iterator();
              Language lang = null;
              msg = null;
              while(it.hasNext() && (msg == null || "".equals(msg.trim()))) {
                lang = it.next();
                dObj = instr.getInstruction(lang);
                msg = (dObj == null) ? null : dObj.getDescription();
              }
            }
          }

          if (msg == null || "".equals(msg.trim())) {
            msg = getResourceBundle().getString("msgEmptyUserInstruction") + " " + code;
            dto.setMessage(dto.getMessage() == null ?  msg : dto.getMessage());
          }
          dto.setMessage(dto.getMessage() == null ?  msg : dto.getMessage());
        }
      }
    }
    // When no message was set, msg ends up as the empty string it started with. It is null only if
    // the instruction lookup left it null.
    dto.setMessage(dto.getMessage()==null ? msg : dto.getMessage());
    return dto;
  }

  /**
    Method used to check if there is an active stop for the delivery date on the rsc and customer selected.
    @param routeId - route id
    @param dateL dateofnextdelivery long
    @param customerId customer object id
    @param deliveryPointId delivery point id
    @throws ServerArchipelException If any error occurs
    @return true if stop exists
  */
  public boolean existsActiveStopInRsc(long routeId, long dateL, long customerId, long deliveryPointId) throws ServerArchipelException{
    Date date = ABSDateUtils.fromLongToDate(dateL);
    // Without a positive route ID, a date or a positive customer ID, the result is false and no
    // stop lookup happens.
    if (routeId > 0 && date != null && customerId > 0) {
      return pdStop.getActiveStop(routeId, date,customerId,deliveryPointId) > 0;
    }
    return false;
  }

  /**
   Method to get the unique items expected for the given delivery date, customer, department and route.
   @param ldateOfNextDelivery Date of next delivery
   @param customerID Customer ID
   @param departmentID Department ID
   @param routeID Route ID
   @param showAllInOutscanSort Flag to show all
   @param batchNumber The batch number
   @param processingBusinessUnitID Processing BU
   @param processingPlantDepartmentID Processing PD
   @param internalBusinessUnitID Internal BU
   @param internalPlantDepartmentID Internal PD
   @param plantDepartmentSelection the selection made on the plant departments
   @param isGarmentBatchSort the flag if the sorting order is by garment batch or not
   @return The list with expected items
   @throws ServerArchipelException If any error occurs
  */
  public List getExpectedUniqueItems(long ldateOfNextDelivery, long customerID, long departmentID, long routeID, boolean showAllInOutscanSort, String batchNumber,
    long processingBusinessUnitID, long processingPlantDepartmentID, long internalBusinessUnitID, long internalPlantDepartmentID, int plantDepartmentSelection, boolean isGarmentBatchSort) throws ServerArchipelException {
    Date dateOfNextDelivery = ABSDateUtils.fromLongToDate(ldateOfNextDelivery);
    return pdUniqueItemProcessor.getExpectedUniqueItems(dateOfNextDelivery, customerID, departmentID, routeID, showAllInOutscanSort, batchNumber,
            processingBusinessUnitID, processingPlantDepartmentID, internalBusinessUnitID, internalPlantDepartmentID,plantDepartmentSelection,isGarmentBatchSort);
  }

  /**
    Count the unique items to flag/put flag to.
    <br/>Behaves like {@link #putUniqueItemsFlag(CallbackObject, boolean, Flag, String, long, UniqueItemsSelectFilter)}
    @param bPutFlag Flag to determine puting or removing the given flag. <br> True if Put flag false if revome flag.
    @param flag The flag that has to be put or removed.
    @param flagRemark The remarks for the flag.
    @param lflagDate The date the flag has to be set / removed.
    @param filter The UniqueItemsSelectFilter with the requirements of the items to flag.
    @throws ServerArchipelException If any errors occur.
    @see #putUniqueItemsFlag(CallbackObject, boolean, Flag, String, long, UniqueItemsSelectFilter)
    @return Count of records that get the flag
  */
  public long getCountForUniqueItemsFlag(boolean bPutFlag, Flag flag, String flagRemark, long lflagDate, UniqueItemsSelectFilter filter) throws ServerArchipelException {
    Date flagDate = ABSDateUtils.fromLongToDate(lflagDate);
    return pdUniqueItemFlag.getCountForUniqueItemsFlag(bPutFlag, flag, flagRemark, flagDate, filter);
  }

  /**
    Putting a flag to the selected unique items.<br/>
    @param pl the CallbackObject, used for showing the status
    @param bPutFlag Flag to determine puting or removing the given flag.<br> True if Put flag false if revome flag.
    @param flag The flag that has to be put or removed.
    @param flagRemark The remarks for the flag.
    @param lflagDate The date the flag has to be set / removed.
    @param filter The UniqueItemsSelectFilter with the requirements of the items to flag.
    @throws ServerArchipelException If any errors occur.
  */
  @AbsTransactional(doCommit = true)
  public void putUniqueItemsFlag(CallbackObject pl, boolean bPutFlag, Flag flag, String flagRemark, long lflagDate, UniqueItemsSelectFilter filter) throws ServerArchipelException {
      Date flagDate = ABSDateUtils.fromLongToDate(lflagDate);
      Main.getBean(FlagsProcessor.class).putUniqueItemsFlag(pl, bPutFlag, flag, flagRemark, flagDate, filter);
  }

  /**
   * Retrieve unique item to be returned to stock.
   *
   * @param idCodeStr IdCode input from user.
   * @return the UniqueItem.
   * @throws ServerArchipelException If any errors occur.
   * @throws ScanException If validation for user input failed.
   */
  @AbsTransactional(throwToCaller=ScanException.class)
   public PersistentObject getUniqueItemForReturnToStock(String idCodeStr) throws ServerArchipelException,ScanException {
      return Main.getBean(ReturnToStockOrRagProcess.class).getUniqueItemForReturnToStock(idCodeStr);
    }

   /**
   * Retrieve unique item details for return to stock.
   *
   * @param id the unique item id.
   * @param primaryId the primary id of the unique item.
   * @return the unique item details.
   * @throws ServerArchipelException If any errors occur.
   * @throws ScanException If validation for user input failed.
   */
    @AbsTransactional(throwToCaller=ScanException.class)
    public PersistentObject getUniqueItemDetailsForReturnToStock(long id, String primaryId) throws ServerArchipelException,ScanException {
      return Main.getBean(ReturnToStockOrRagProcess.class).getUniqueItemDetails(id, primaryId);
    }

    /**
   * Return unique item to stock.
   *
   * @param dto Unique item data transfer object.
   * @throws ServerArchipelException If any errors occur.
   */
  @AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
    public void returnToStockUniqueItem(ReturnToStockUIPO dto) throws ServerArchipelException{
       getScanProcedures().returnToStockUniqueItem(dto);
    }

   /**
   * Return list of unique items in batch.
   *
   * @param uniqueitemDTOList Data transfer object list containing unique item data and return params.
   * @throws ServerArchipelException If any errors occur.
   */
   public void returnToStockUniqueItemInBatch(List<DTOUniqueItemReturnToStock> uniqueitemDTOList) throws ServerArchipelException {
    // Because each item goes through the proxy, returnToStockUniqueItem runs in a new transaction
    // and commits on its own. A failure stops the loop, but items already returned stay committed.
    for(DTOUniqueItemReturnToStock uniqueitemDTO : uniqueitemDTOList){
        UniqueItem ui = uniqueitemDTO.getUniqueItem();
        ui.getUniqueItemFixedInfo().setStockRoomLocation(uniqueitemDTO.getStandardLocation());
        // Emblems are cleared before building the return object, both here and when ragging.
        ui.setAllEmblems(null);
        // each item is returned in its own transaction through the proxy
        runThroughProxy(this).returnToStockUniqueItem(scanService.fillReturnToStockUiPoFromDTO(uniqueitemDTO, -1, 2, false));
    }
   }

   /**
   * Rag the given unique items for the given reason.
   *
    * @param uniqueitemDTOList Data transfer object list containing unique item data and return params.
    * @param ragReason The rag reason.
    * @throws ServerArchipelException If any errors occur.
    */
  public void ragUniqueItemInBatch(List<DTOUniqueItemReturnToStock> uniqueitemDTOList, RagReason ragReason) throws ServerArchipelException{
      // The flag ID for event type 43 is read once and then used for every item in the batch.
      long flagIDForDuplicate = pdAutomaticFlag.getFlagIDForEventType(43);
    for(DTOUniqueItemReturnToStock uniqueitemDTO : uniqueitemDTOList){
        UniqueItem ui = uniqueitemDTO.getUniqueItem();
        ui.setAllEmblems(null);
        // Items with status code "20" are passed the value 3, and all others 4. The last argument
        // is true only for items that are not customer owned.
        runThroughProxy(this).ragUniqueItemInBatchRemoveDuplicateFlag(scanService.fillReturnToStockUiPoFromDTO(uniqueitemDTO, -1, ui.getStatus().getCode().equals("20") ? 3 : 4, !ui.isCustomerOwned()), ragReason, flagIDForDuplicate);
    }
  }

}
