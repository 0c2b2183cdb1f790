package obvatia.bl.scan;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.AppServerConfig;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.applicationaccess.PDWorkstationExtraInfo;
import obvatia.dal.delivery.PDContainerContentBundle;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.bl.HelperService;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentBatchScan;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchContent;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.IntegrityConstraintException;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import obvatia.bl.ABSModules;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.FinishingMethod;
import obvatia.util.SelectionCriteria;
import java.math.BigDecimal;
import java.util.Optional;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.garment.CustomerGarmentDispenser;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.garment.GDTransaction;
import java.util.Iterator;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.garment.PickList;
import obvatia.bl.garment.PickListGenerator;
import obvatia.bl.product.QualityTestType;
import obvatia.dal.Transaction;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.bl.customer.containerbilling.ContainerBillPerCustomerProcessing;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerScan;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import obvatia.bl.delivery.SortBatch;
import obvatia.bl.delivery.SortBatchContents;
import obvatia.bl.delivery.SortBatchDefinition;
import obvatia.bl.garment.WearerTempAssignment;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.util.ABSCalendar;
import org.springframework.beans.factory.config.BeanDefinition;
import obvatia.bl.plant.Plant;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import java.util.Calendar;
import obvatia.bl.product.WebOrderLine;
import java.text.SimpleDateFormat;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.product.Product;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.NoDataFoundException;
import obvatia.util.ABSServerUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.StringTokenizer;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.PickListLineLocation;
import obvatia.bl.garment.PickListStockTransaction;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockTransaction;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.Supplier;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.garment.MoveStockProcess;
import obvatia.proxy.MobileAppCode;
import obvatia.util.ABSMobileUtils;
import obvatia.util.SendReportsFromServer;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import obvatia.dal.PersistenceDelegate;
import obvatia.util.ABSStringUtils;

@Service
@Scope(scopeName = "prototype")
public class ScanProcesses extends ScanProceduresHelper {

  private ServerSessionMgr serverSessionMgr;
  private AppServerCache appServerCache;
  private AppServerConfig appServerConfig;

  private DatabaseSettingsCache databaseSettingsCache;
  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
  private PDWorkstationExtraInfo pdWorkstationExtraInfo;
  private PDContainerContentBundle pdContainerContentBundle;

  public void processGDOutScan(UniqueItem uniqueItem, boolean incTimestamp, BusinessUnit delBU, Timestamp importedTimestamp, long newWearerEmploymentID) throws ServerArchipelException {
    // The flags are updated here, the transaction type is 0 and the scan type is -1. The returned
    // scan is discarded.
    processOutScan(uniqueItem, null, true, incTimestamp, delBU, importedTimestamp, newWearerEmploymentID, true, 0L, -1);
  }

  /**
   * Update uniqueItem and add new scan for outscan process.
   *
   * @param uniqueItem        the uniqueItem to be outscanned
   * @param scanFlags         list of scan flags
   * @param transactionTypeID the transaction type of the outscan
   */
  public DeliveryScan processOutScan(UniqueItem uniqueItem, ArrayList scanFlags, boolean accept, boolean incTimestamp, long transactionTypeID, int scanType) throws ServerArchipelException {
    // A null delivery business unit and import timestamp make the outscan use no imported time and
    // no wearer change, which is marked by -1.
    return processOutScan(uniqueItem, scanFlags, accept, incTimestamp, null, null, -1L, true, transactionTypeID, scanType);
  }

  public DeliveryScan processOutScan(UniqueItem uniqueItem, ArrayList scanFlags, boolean accept, boolean incTimestamp, long transactionTypeID, String cleanroomBatchNumber,
                                     int scanType, long outgoingRouteID, Date outgoingDate, long outgoingStopId, String container, double weight, long deliveryLoadID) throws ServerArchipelException {
    return processOutScan(uniqueItem, scanFlags, accept, incTimestamp, null, null, -1L, true, transactionTypeID, cleanroomBatchNumber, false,
        null, -1L, scanType, outgoingRouteID, outgoingDate, outgoingStopId, false,
        container, weight, deliveryLoadID);
  }

  public DeliveryScan processOutScan(UniqueItem uniqueItem, ArrayList scanFlags, boolean accept, boolean incTimestamp, long transactionTypeID, String cleanroomBatchNumber, int scanType) throws ServerArchipelException {
    return processOutScan(uniqueItem, scanFlags, accept, incTimestamp, null, null, -1L, true, transactionTypeID, cleanroomBatchNumber, scanType);
  }

  public DeliveryScan processOutScan(UniqueItem uniqueItem, ArrayList scanFlags, boolean accept, boolean incTimestamp, long transactionTypeID, String cleanroomBatchNumber, Date outscanDate, int scanType) throws ServerArchipelException {
    return processOutScan(uniqueItem, scanFlags, accept, incTimestamp, null, null, -1L, true, transactionTypeID, cleanroomBatchNumber, false, outscanDate, -1L, scanType);
  }

  /**
   * Process the outscan of the uniqueItem and add a new scan entry.
   *
   * @param uniqueItem            the uniqueItem to be outscanned.
   * @param scanFlags             list of scan flags.
   * @param delBU                 delivery business unit.
   * @param importedTimestamp     scan time that is imported
   * @param newWearerEmploymentID employment id of the new wearer
   */
  public DeliveryScan processOutScan(UniqueItem uniqueItem, ArrayList scanFlags, boolean accept, boolean incTimestamp,
                                     BusinessUnit delBU, Timestamp importedTimestamp, long newWearerEmploymentID, int scanType) throws ServerArchipelException {
    return processOutScan(uniqueItem, scanFlags, accept, incTimestamp, delBU, importedTimestamp,
        newWearerEmploymentID, true, 0L, scanType);
  }

  public DeliveryScan processOutScan(UniqueItem uniqueItem, ArrayList scanFlags, boolean accept, boolean incTimestamp,
                                     BusinessUnit delBU, Timestamp importedTimestamp, long newWearerEmploymentID, int scanType, boolean fromMakeUniqueCOG) throws ServerArchipelException {
    // Out-route, date, stop, container and load are passed as -1, null or 0.0, meaning they are
    // not given.
    return processOutScan(uniqueItem, scanFlags, accept, incTimestamp, delBU, importedTimestamp, newWearerEmploymentID,
        true, 0L, null, false, null, -1L, scanType, -1L, null, -1L, fromMakeUniqueCOG, null, 0.0, -1L);
  }

  /**
   * Same as the previous outscan, but with an explicit updateFlags value.
   */
  public DeliveryScan processOutScan(UniqueItem uniqueItem, ArrayList scanFlags, boolean accept, boolean incTimestamp, BusinessUnit delBU,
                                     Timestamp importedTimestamp, long newWearerEmploymentID, boolean updateFlags, long transactionTypeID, int scanType) throws ServerArchipelException {
    return processOutScan(uniqueItem, scanFlags, accept, incTimestamp, delBU, importedTimestamp, newWearerEmploymentID, updateFlags, transactionTypeID, null, scanType);
  }

  // When outscanning from a sort batch, an inscan is created for the sorted garment first
  protected void createInscanForOutscanSortBatch(UniqueItem uniqueItem) throws ServerArchipelException {
    // The outscan inscan is created only when a batch job is running and the item currently sits
    // in the sort-batch stay. The route is filled in before processInScan so that the inscan has
    // in and out routes to record.
    long outscanSortBatchStayID = appServerCache.getStayID(1, 20, getSession().getLocale());
    if (useBatchJob && getSession().getCurrentBatchJob() != null &&
        uniqueItem.getStay().getID() == outscanSortBatchStayID) {
      // fillInRoute expects a route record on the item, so an empty one keyed by the item's ID is
      // attached first.
      if (uniqueItem.getUniqueItemRoute() == null) {
        uniqueItem.setUniqueItemRoute(new UniqueItemRoute(uniqueItem.getID()));
      }
      RouteStop rs = fillInRoute(uniqueItem);
      fillPlannedOutRoute(uniqueItem, rs);
      processInScan(uniqueItem, null, true, null, null, false, true, null, null, 0.0, -1L, -1L);
    }
  }

  public DeliveryScan processOutScan(UniqueItem uniqueItem, ArrayList scanFlags, boolean accept, boolean incTimestamp, BusinessUnit delBU,
                                     Timestamp importedTimestamp, long newWearerEmploymentID, boolean updateFlags, long transactionTypeID, String cleanroomBatchNumber, int scanType) throws ServerArchipelException {
    return processOutScan(uniqueItem, scanFlags, accept, incTimestamp, delBU, importedTimestamp, newWearerEmploymentID, updateFlags, transactionTypeID, cleanroomBatchNumber, false, scanType);
  }

  public DeliveryScan processOutScan(UniqueItem uniqueItem, ArrayList scanFlags, boolean accept, boolean incTimestamp, BusinessUnit delBU,
                                     Timestamp importedTimestamp, long newWearerEmploymentID, boolean updateFlags, long transactionTypeID, String cleanroomBatchNumber, boolean fromIndaut, int scanType) throws ServerArchipelException {
    return processOutScan(uniqueItem, scanFlags, accept, incTimestamp, delBU, importedTimestamp, newWearerEmploymentID, updateFlags, transactionTypeID,
        cleanroomBatchNumber, fromIndaut, null, -1L, scanType);
  }

  public DeliveryScan processOutScan(UniqueItem uniqueItem, ArrayList scanFlags, boolean accept, boolean incTimestamp, BusinessUnit delBU,
                                     Timestamp importedTimestamp, long newWearerEmploymentID, boolean updateFlags, long transactionTypeID, String cleanroomBatchNumber,
                                     boolean fromIndaut, Date outscanDate, long reasonCodeID, int scanType) throws ServerArchipelException {
    return processOutScan(uniqueItem, scanFlags, accept, incTimestamp, delBU, importedTimestamp, newWearerEmploymentID, updateFlags, transactionTypeID, cleanroomBatchNumber,
        fromIndaut, outscanDate, reasonCodeID, scanType, -1L, null, -1L, false, null, 0.0, -1L);
  }

  /**
   * Returns the item fields the caller still has to persist. The map is empty whenever no
   * simulated inscan is created.
   */
  public HashMap simulateInscanGarments(UniqueItem uniqueItem, UniqueItemRoute uniqueItemRoute) throws ServerArchipelException {
    HashMap uniqueItemUpdatableFields = new HashMap();
    String workstationCodeForSimulateInscanOnCurrentPlant = pdWorkstationExtraInfo.getWorkstationCodeForSimulateInscanForPlant(getSession().getCurrentBusinessUnit().getPlant().getID(), true);
    // A simulated inscan needs the SIMULATEINSCAN setting above zero, a workstation code
    // configured for the plant, no inscan since the last outscan, and an item not delivered from
    // stock. The workstation code is dereferenced here, so a null return would throw.
    boolean shouldCreateSimulatedInscan = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "SIMULATEINSCAN") > 0 &&
        !workstationCodeForSimulateInscanOnCurrentPlant.isEmpty() && !pdScan.existsInscanAfterLastOutscanForUniqueItem(uniqueItem.getPrimaryID(), uniqueItem.getID()) && !uniqueItem.isDeliveryFromStock();
    if (shouldCreateSimulatedInscan) {
      int previousDeliveryDay = getPreviousDeliveryDayForCustomer(uniqueItem.getCustomer().getID());
      Date inscanDate = getInscanDateForSimulateInscan(previousDeliveryDay, uniqueItem.getLastOutScanDate());
      Timestamp calculatedInscanDate = null;
      // For today the random time is capped at the current time, so the simulated inscan never
      // lies in the future. Past dates use the fixed window from 07:30 to 16:30.
      if (inscanDate.compareTo(Date.valueOf(LocalDate.now())) == 0) {
        calculatedInscanDate = Timestamp.valueOf(LocalDateTime.of(LocalDate.now(), getLocalTimeBetween(LocalTime.of(7, 30), LocalTime.now())));
      } else {
        calculatedInscanDate = Timestamp.valueOf(LocalDateTime.of(inscanDate.toLocalDate(), getLocalTimeBetween(LocalTime.of(7, 30), LocalTime.of(16, 30))));
      }
      // An inscan already stored at exactly this timestamp leaves the item unchanged, and the
      // returned map stays empty.
      if (pdScan.existsInscanForGivenScanTimestamp(uniqueItem.getPrimaryID(), uniqueItem.getID(), calculatedInscanDate)) {
        return uniqueItemUpdatableFields;
      }
      long inscanStayID = appServerCache.getStayID(1, 30, getSession().getLocale());
      // The previous stay is saved before the item is moved to the inscan stay, so the transition
      // stays traceable.
      uniqueItem.setPrevStay(uniqueItem.getStay());
      uniqueItem.setStay(new Stay(inscanStayID));
      uniqueItem.setLastInScanDate(calculatedInscanDate);
      // Only lastInScanDate is reported back to the caller in the map, even though stay, planned
      // delivery date and route are also changed on the item.
      uniqueItemUpdatableFields.put("lastInScanDate", uniqueItem.getLastInScanDate());
      DeliverySchemeProcedures deliverySchemeProcedures = getBean(DeliverySchemeProcedures.class);
      uniqueItem.setPlannedDeliveryDate(deliverySchemeProcedures.getNextDeliveryDate(inscanDate, uniqueItem.getCustomer().getID(), uniqueItem.getDepartment().getID(), 2, true, true));
      long routeIDForSimulateInscan = pdRoute.getRouteIDForSimulateInscan(previousDeliveryDay, uniqueItem.getCustomer().getID(), getSession().getCurrentBusinessUnit().getPlant().getID());
      // Route history is updated only in scan-by-route mode and when the caller passed a route
      // record. Otherwise the scan row below still carries the route.
      if (isScanByRoute() && uniqueItemRoute != null) {
        uniqueItemRoute.setLastInRoute(new Route(routeIDForSimulateInscan));
        uniqueItemRoute.setLastInDate(inscanDate);
        uniqueItem.setUniqueItemRoute(uniqueItemRoute);
      }
      Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 1L);
      scan.setScanTimestamp(calculatedInscanDate);
      scan.setScanStation(workstationCodeForSimulateInscanOnCurrentPlant);
      scan.setRoute(new Route(routeIDForSimulateInscan));
      scan.setWeek(ABSDateUtils.getWeekNumber(inscanDate));
      scan.setYear(ABSDateUtils.getYearNumber(inscanDate));
      scan.setDayNo(previousDeliveryDay);
      pdScan.create(scan);
    }
    return uniqueItemUpdatableFields;
  }

  /**
   * Returns the delivery day that comes before today among the customer's simulate-inscan days,
   * counted in the ABS day-of-week numbering.
   */
  private int getPreviousDeliveryDayForCustomer(long customerID) throws ServerArchipelException {
    int curentDayOfWeek = ABSDateUtils.getABSDayOfWeek(Date.valueOf(LocalDate.now()));
    List<Day> customerDeliveryDays = pdCustomerDeliveryScheme.getCustomerGarmentDeliveryDaysForSimulateInscan(customerID);
    // Today is dropped from the customer's delivery days only when another day remains, so a
    // customer with a single delivery day keeps it. The size check reads the live list while
    // removeIf runs.
    customerDeliveryDays.removeIf(p -> customerDeliveryDays.size() > 1 && p.getID() == curentDayOfWeek);
    return Day.getPreviousDeliveryDay(curentDayOfWeek, (ArrayList) customerDeliveryDays);
  }

  private Date getInscanDateForSimulateInscan(int previousDeliveryDay, Timestamp firstOutscanScanTimestamp) {
    Date inscanDate = null;
    Date currentDate = Date.valueOf(LocalDate.now());
    // When today is itself the previous delivery day, the inscan falls on the same weekday one
    // week earlier rather than today.
    if (ABSDateUtils.getABSDayOfWeek(currentDate) == previousDeliveryDay) {
      inscanDate = ABSDateUtils.getDatePlusDays(currentDate, -7);
    } else {
      inscanDate = ABSDateUtils.getPrevDayBeforeDate(currentDate, ABSDateUtils.fromABSToJavaDayOfWeek(previousDeliveryDay));
    }
    inscanDate = calculateSimulatedDateWithoutWeekendDays(previousDeliveryDay, inscanDate);
    if (firstOutscanScanTimestamp != null) {
      Date firstOutscanDate = Date.valueOf(firstOutscanScanTimestamp.toLocalDateTime().toLocalDate());
      // The simulated inscan must not predate the item's last outscan. If it would, it is
      // recomputed from today's date, which yields today on a weekday, or the Friday before on day
      // 6 or 7.
      if (inscanDate.before(firstOutscanDate)) {
        inscanDate = calculateSimulatedDateWithoutWeekendDays(ABSDateUtils.getABSDayOfWeek(currentDate), currentDate);
      }
    }
    return inscanDate;
  }

  // Day 6 and 7 are the weekend days: move the date back to the preceding weekday
  private Date calculateSimulatedDateWithoutWeekendDays(int previousDeliveryDay, Date inscanDate) {
    // Day 6 goes back one day and day 7 goes back two days, so both land on the same date, the
    // weekday before the weekend.
    if (previousDeliveryDay == 6) {
      return ABSDateUtils.getDatePlusDays(inscanDate, -1);
    } else if (previousDeliveryDay == 7) {
      return ABSDateUtils.getDatePlusDays(inscanDate, -2);
    }
    return inscanDate;
  }

  public static LocalTime getLocalTimeBetween(LocalTime startTime, LocalTime endTime) {
    int startSeconds = startTime.toSecondOfDay();
    int endSeconds = endTime.toSecondOfDay();
    // Throws IllegalArgumentException when endTime is not after startTime, for example a simulated
    // inscan for today run at or before 07:30. The end is exclusive: the range 07:30 to 16:30
    // gives a second from 27000 to 59399.
    int randomTime = ThreadLocalRandom.current().nextInt(startSeconds, endSeconds);
    return LocalTime.ofSecondOfDay(randomTime);
  }

	/**
	 * Records an outscan for one unique item. With accept true it updates the item row, creates a
	 * DeliveryScan and a Scan, and may touch route, flag, cleanroom batch, garment batch and
	 * delivery load records; it returns the DeliveryScan. With accept false it only writes a Scan
	 * with transaction type 0 and returns null.
	 */
	public DeliveryScan processOutScan(UniqueItem uniqueItem, ArrayList scanFlags, boolean accept, boolean incTimestamp,
			BusinessUnit delBU, Timestamp importedTimestamp, long newWearerEmploymentID, boolean updateFlags, long transactionTypeID, String cleanroomBatchNumber, boolean fromIndaut, Date outscanDate, long reasonCodeID, int scanType, long outgoingRouteID, Date outgoingRouteDate, long outgoingStopId, boolean fromMakeUniqueCOG, String container, double productWeight, long deliveryLoadID)
					throws ServerArchipelException {
		
		// Checked once up front. Later steps use this flag to pick store or create for the route
		// row, so a route row created inside this call is still treated as missing.
		boolean existsUniqueItemRouteForUI = pdUniqueItemRoute.existsUniqueItemRouteForUI(uniqueItem.getID());
		
		UniqueItemRoute uniqueItemRoute = null;
		
		if(existsUniqueItemRouteForUI){
			uniqueItemRoute = new UniqueItemRoute(uniqueItem.getID());
			pdUniqueItemRoute.loadInfo(uniqueItemRoute);
		}
		
		// The pattern uses "YYYY", which is the week-based year. Around New Year the logged year
		// can differ from the calendar year. It is used only for the extra-logging timestamps.
		DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("dd-MMM-YYYY HH:mm:ss.SSS");
		HashMap uniqueItemUpdatableFields = new HashMap();
		
		
		// For scanType 2 the inscan is simulated first. The returned map seeds the column updates,
		// so the outscan fields below are added to it rather than replacing it.
		if (scanType == 2) {
			uniqueItemUpdatableFields = simulateInscanGarments(uniqueItem, uniqueItemRoute);
		}

		Date currentDate = Date.valueOf(LocalDate.now());
		DeliveryScan deliveryScan;
		long webServiceTransactionID = -1;
		Stop plannedOutStop = null;
		Date lastDeliveryDate;
		// Prefers the planned out date of the route row over the item's own planned delivery date.
		// This value is the fallback delivery date for the garment batch scan in scanMode 2.
		if(existsUniqueItemRouteForUI){
			lastDeliveryDate = uniqueItemRoute.getPlannedOutDate();
			plannedOutStop = uniqueItemRoute.getPlannedOutStop();
		}else
			lastDeliveryDate = uniqueItem.getPlannedDeliveryDate();
		boolean status_change = false;
		boolean updateuniqueitemnonpool = false;
		
		// Runs before any accept check, so a rejected outscan can also create the inscan record.
		createInscanForOutscanSortBatch(uniqueItem); 
		
		if (useBatchJob) {
			lastOutscanDate = uniqueItem.getLastOutScanDate();
			plannedDeliveryDate = uniqueItem.getPlannedDeliveryDate();

			if (getSession().getCurrentBatchJob() != null) {
				batchNumber = String.valueOf(getSession().getCurrentBatchJob().getBatchNumber());
			}
		}
		// Reset on every call because the bean field would otherwise carry over from a previous
		// item.
		increaseWashes = false;
		WearerEmployment delScanWE = new WearerEmployment(newWearerEmploymentID);
		Flag flagMaxWashes = getAutomaticFlag(1);
		char countWashesAt = getCountWashesAt();
		int outscanAllowHourInterval = getOutscanAllowHourInterval();
		
		// Route-based scanning applies only outside a plant process.
		boolean scanByRoute = plantProcess == null ? isScanByRoute() : false;
		
		if (accept) {
			Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
			Date importedDate = currentDate;
			if (importedTimestamp != null) {
				importedDate = new Date(importedTimestamp.getTime());
			}
			boolean fromStock = uniqueItem.isDeliveryFromStock();
			// An imported timestamp overrides the current time for every date written, so scans
			// imported later keep their original time.
			if (importedTimestamp != null) {
				uniqueItem.setLastOutScanDate(importedTimestamp);
				uniqueItem.setLastScanDate(importedTimestamp);
				uniqueItem.setTimestamp(importedTimestamp);
			} else {
				uniqueItem.setLastOutScanDate(timestamp);
				uniqueItem.setLastScanDate(timestamp);
				uniqueItem.setTimestamp(timestamp);
			}
			
			uniqueItemUpdatableFields.put("LastOutScanDate", uniqueItem.getLastOutScanDate());
			uniqueItemUpdatableFields.put("LastScanDate", uniqueItem.getLastScanDate());
			uniqueItemUpdatableFields.put("TIMESTAMP", uniqueItem.getTimestamp());
			uniqueItemUpdatableFields.put("SYSTEMUSER_ID", getSession().getSysUserProfile().getID());
			
			uniqueItem.setActiveStockLocation(null);
			// Null is put explicitly so updateColumns sets the column to NULL rather than skipping
			// it.
			uniqueItemUpdatableFields.put("ActiveStockLocation_ID", null);

			// The current stay must be copied to PrevStay before the stay is replaced. The
			// wash-count check below compares PrevStay with the new stayID.
			uniqueItem.setPrevStay(uniqueItem.getStay());
			uniqueItemUpdatableFields.put("PrevStay_ID", uniqueItem.getPrevStay().getID());
			uniqueItem.setStayChangeDate((importedTimestamp != null) ? importedTimestamp : timestamp);
			uniqueItemUpdatableFields.put("StayChangeDate", uniqueItem.getStayChangeDate());
			
			long stayID = appServerCache.getStayID(1, 20, getSession().getLocale());
			uniqueItem.setStay(new Stay(stayID));
			uniqueItemUpdatableFields.put("Stay_ID", stayID);
			
			// These conditions set the batch number on the item, but only the usePrintCrSticker
			// branch adds BatchNumber to the update map. The other two branches change only the
			// object in memory.
			if (scanMode == 2 && scanType != -1) {
				uniqueItem.setBatchNumber(String.valueOf(currentGarmentBatch.getGarmentBatchNumber()));
			} else if (scanMode == 3) {
				uniqueItem.setBatchNumber(batchNumber);
			} else if (usePrintCrSticker) {
				uniqueItem.setBatchNumber(cleanroomBatchNumber);
				if (uniqueItem.getExpirationDays() == 0) {
					uniqueItem.setExpirationDate(null);
				} else {
					uniqueItem.setExpirationDate(ABSDateUtils.getDatePlusDays(currentDate, uniqueItem.getExpirationDays()));
				}
				uniqueItemUpdatableFields.put("BatchNumber", uniqueItem.getBatchNumber());
				uniqueItemUpdatableFields.put("ExpirationDate", uniqueItem.getExpirationDate());
			}

			// A wash is counted at outscan when counting is at 'O' and the item is not from stock,
			// or has been issued more than once. It is also counted when counting is at 'I' with
			// an hour interval and the item was already in the target stay, meaning a repeated
			// outscan within the interval.
			if ((countWashesAt == 'O' && (!fromStock || (uniqueItem.getUniqueItemFixedInfo() != null 
					&& uniqueItem.getUniqueItemFixedInfo().getNumberOfIssues() > 1)))
							|| (countWashesAt == 'I' && outscanAllowHourInterval > 0 && uniqueItem.getPrevStay().getID() == stayID)) {
				uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);
				uniqueItemUpdatableFields.put("WashesTotal", (long)uniqueItem.getWashesTotal());
				increaseWashes = true;
				int maxWashes = getMaxWashes(uniqueItem, null);
				// A maxWashes of 0 means no limit. The flag is added only when the total equals
				// the limit exactly, so a total that is already past the limit adds nothing.
				if (maxWashes != 0 && maxWashes == uniqueItem.getWashesTotal()) {
					if (flagMaxWashes != null) {
						UniqueItemFlag uif = new UniqueItemFlag(
								flagMaxWashes.getID());
						uif.setFlagType((short) 1);
						uif.setStartDate(currentDate);
						uif.setDbFlag('I');
						if (uniqueItem.getAllUniqueItemFlags() == null) {
							uniqueItem
									.setAllUniqueItemFlags(new ArrayList<UniqueItemFlag>());
						}
						// Relies on UniqueItemFlag.equals to avoid adding the max-washes flag
						// twice.
						if (!uniqueItem.getAllUniqueItemFlags().contains(uif))
							uniqueItem.getAllUniqueItemFlags().add(uif);
					}
				}
			}

			// The unconditional cast requires every item reaching this point to be a
			// UniqueItemNonPool, or a ClassCastException follows. The wearer employment is copied
			// too, so the changes below do not touch the original item's object.
			UniqueItemNonPool uinp = (UniqueItemNonPool) uniqueItem.makeCopy();
			uinp.setWearerEmployment((WearerEmployment) uinp
					.getWearerEmployment().makeCopy());
			if (uniqueItem instanceof UniqueItemNonPool) {

				// The inner condition is implied by the outer one, so it adds no further
				// restriction.
				if ((countWashesAt == 'O' && (!fromStock || (uniqueItem.getUniqueItemFixedInfo() != null 
						&& uniqueItem.getUniqueItemFixedInfo().getNumberOfIssues() > 1)))
								|| (countWashesAt == 'I' && outscanAllowHourInterval > 0 && uniqueItem.getPrevStay().getID() == stayID))
					if (
(countWashesAt == 'O' || (countWashesAt == 'I'
								&& outscanAllowHourInterval > 0 && uniqueItem
								.getPrevStay().getID() == stayID))) {
						uinp.setWashesThisIssue(uinp.getWashesThisIssue() + 1);
						updateuniqueitemnonpool = true;
					}

				// Any non-pool item leaves here with its deposit location cleared, which forces
				// storeInfo later.
				uinp.setDepositStockLocation("");
				updateuniqueitemnonpool = true;
			}
			if (plantProcess != null && !fromIndaut) {
				uniqueItem.setPlannedDeliveryDate(null);
				uniqueItemUpdatableFields.put("PlannedDeliveryDate", null);
			}
			deliveryScan = new DeliveryScan();
			deliveryScan.setBusinessUnit((delBU != null) ? delBU : uniqueItem.getBusinessUnit());
			deliveryScan
					.setScanTimeStamp((importedTimestamp != null) ? importedTimestamp : timestamp);
			deliveryScan.setUniqueItemLink(new UniqueItemLink(uniqueItem
					.getID()));
			if (plantProcess == null) {
				deliveryScan.setCustomerLink(new CustomerLink(uniqueItem.getCustomer()
						.getID()));
				deliveryScan
						.setWearerEmploymentLink(new WearerEmploymentLink(
								uinp.getWearerEmployment().getID()));
				// When the employment has no distribution point, one is looked up by id, but the
				// DeliveryScan link is left unset on this path. The loadRelatedInfoLink call below
				// then receives whatever link the DeliveryScan already holds.
				if (uinp.getWearerEmployment().getDistributionPoint() == null) {
					uinp.getWearerEmployment()
							.setDistributionPoint(
									new DistributionPoint(
											HelperService
													.getIDByCode(
															"WEAREREMPLOYMENT",
															"WEAREREMPLOYMENT_ID",
															"DISTRIBUTIONPOINT_ID",
															uinp.getWearerEmployment()
																	.getID())));
				} else {
					deliveryScan
							.setDistributionPointLink(new DistributionPointLink(
									uinp.getWearerEmployment()
											.getDistributionPoint().getID()));
				}
				pdDistributionPoint.loadRelatedInfoLink(deliveryScan
						.getDistributionPointLink());
			} else {
				if (uniqueItem instanceof UniqueItemNonPool) {
					deliveryScan.setCustomerLink(new CustomerLink(uinp.getWearerEmployment()
									.getWearer().getCustomer().getID()));
				} else {
					deliveryScan.setCustomerLink(new CustomerLink(uniqueItem.getCustomer().getID()));
				}
				// An id of -1 means no new wearer employment was passed, so the delivery target
				// comes from the item's current employment.
				if (newWearerEmploymentID != -1) {
					try {
						pdWearerEmployment.loadJustInfo(delScanWE);
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e);
					}
					pdDistributionPoint.loadInfo(delScanWE
							.getDistributionPoint());
					if (delScanWE.getWearer() != null) {
						pdWearer.loadInfo(delScanWE.getWearer());
					}
					if (delScanWE.getGarmentDispenser() != null) {
						pdGarmentDispenser.loadInfo(delScanWE
								.getGarmentDispenser());
					}
					if (delScanWE.getLocker() != null) {
						pdLocker.loadInfo(delScanWE.getLocker());
					}
					deliveryScan
							.setWearerEmploymentLink(new WearerEmploymentLink(
									newWearerEmploymentID));
					deliveryScan
							.setDistributionPointLink(new DistributionPointLink(
									delScanWE.getDistributionPoint().getID()));
					long distribPointNumber = delScanWE
							.getDistributionPoint()
							.getDistributionPointNumber();
					deliveryScan.getDistributionPointLink()
							.setDistributionPointNumber(distribPointNumber);
					if (delScanWE.getDeliveryPoint() != null) {
						deliveryScan
								.setDeliveryPointLink(new DeliveryPointLink(
										delScanWE.getDeliveryPoint().getID()));
					} else if (delScanWE.getGarmentDispenser() != null
							&& delScanWE.getGarmentDispenser()
									.getDeliveryPoint() != null) {
						deliveryScan
								.setDeliveryPointLink(new DeliveryPointLink(
										delScanWE.getGarmentDispenser()
												.getDeliveryPoint().getID()));
					} else if (delScanWE.getLocker() != null) {
						deliveryScan
								.setDeliveryPointLink(new DeliveryPointLink(
										delScanWE.getLocker()
												.getDeliveryPoint().getID()));
					}
				} else {
					try {
						pdWearerEmployment.loadJustInfo(uinp
								.getWearerEmployment());
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e);
					}
					pdDistributionPoint.loadInfo(uinp.getWearerEmployment()
							.getDistributionPoint());
					if (uinp.getWearerEmployment().getWearer() != null) {
						pdWearer.loadInfo(uinp.getWearerEmployment()
								.getWearer());
					}
					if (uinp.getWearerEmployment().getGarmentDispenser() != null) {
						pdGarmentDispenser.loadInfo(uinp
								.getWearerEmployment().getGarmentDispenser());
					}
					if (uinp.getWearerEmployment().getLocker() != null) {
						pdLocker.loadInfo(uinp.getWearerEmployment()
								.getLocker());
					}
					deliveryScan
							.setWearerEmploymentLink(new WearerEmploymentLink(
									uinp.getWearerEmployment().getID()));
					deliveryScan
							.setDistributionPointLink(new DistributionPointLink(
									uinp.getWearerEmployment()
											.getDistributionPoint().getID()));
					deliveryScan.getDistributionPointLink()
							.setDistributionPointNumber(
									uinp.getWearerEmployment()
											.getDistributionPoint()
											.getDistributionPointNumber());
				}
			}
			// Delivery point resolution order: the employment's own point, then its garment
			// dispenser's point, then its locker's point, and finally the distribution point's
			// point. A link already set from the new employment is kept.
			if (newWearerEmploymentID == -1
					|| deliveryScan.getDeliveryPointLink() == null) {
				if (uinp.getWearerEmployment().getDeliveryPoint() != null) {
					deliveryScan
							.setDeliveryPointLink(new DeliveryPointLink(
									uinp.getWearerEmployment()
											.getDeliveryPoint().getID()));
				} else if (uinp.getWearerEmployment()
						.getGarmentDispenser() != null
						&& uinp.getWearerEmployment()
								.getGarmentDispenser().getDeliveryPoint() != null) {
					deliveryScan
							.setDeliveryPointLink(new DeliveryPointLink(
									uinp.getWearerEmployment()
											.getGarmentDispenser()
											.getDeliveryPoint().getID()));
				} else if (uinp.getWearerEmployment().getLocker() != null
						&& uinp.getWearerEmployment().getLocker()
								.getDeliveryPoint() != null) {
					deliveryScan
							.setDeliveryPointLink(new DeliveryPointLink(
									uinp.getWearerEmployment()
											.getLocker().getDeliveryPoint()
											.getID()));
				}
			}
			if (deliveryScan.getDeliveryPointLink() == null) {
				deliveryScan.setDeliveryPointLink(new DeliveryPointLink(uinp
						.getWearerEmployment().getDistributionPoint()
						.getDeliveryPoint().getID()));
			}

			String deliveryPointCode = retrieveDeliveryPointCode(deliveryScan
					.getDeliveryPointLink().getID());
			deliveryScan.getDeliveryPointLink().setCode(deliveryPointCode);

			deliveryScan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
			deliveryScan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
			deliveryScan.setFinishingMethod(uniqueItem.getFinishingMethod());

			CleanroomBatch cleanroomBatch = null;
			Date deliveryDateForBatch = null;
			long deliveryRouteID = -1;
			Map<Date, Long> routeAndDate = null;

			// Cleanroom batch outscan. batchNumber must parse as a long. The business unit comes
			// from the session when it holds a valid one, otherwise from the item.
			if (scanMode == 5 && scanType == 2) {
				cleanroomBatch = pdCleanroomBatch.getCleanroomBatchIDAndStatusByNumber(Long.parseLong(batchNumber), getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getID() != -1 ? getSession().getCurrentBusinessUnit().getID() : uniqueItem.getBusinessUnit().getID());		
				routeAndDate = scanService.getRouteAndDateForUniqueItemOutscan(cleanroomBatch.getID(), uniqueItem);
				if (routeAndDate != null) {
					deliveryDateForBatch = getDeliveryDateForCleanroomBatch(uniqueItem, routeAndDate);
					deliveryRouteID = getDeliveryRouteForCleanroomBatch(uniqueItem, routeAndDate);
					setStopForUniqueItemRoute(uniqueItem);
				}
			}

			// The explicit outgoing route is applied only when no cleanroom route and date were
			// found. A stop id of 0 or less clears the stop. A route row without an id takes the
			// item id, so one row is kept per item.
			if (routeAndDate == null) {
				if(outgoingRouteID != -1 && outgoingRouteDate != null && uniqueItem.getUniqueItemRoute() != null){
					uniqueItem.getUniqueItemRoute().setLastOutDate(outgoingRouteDate);
					uniqueItem.getUniqueItemRoute().setLastOutRoute(new Route(outgoingRouteID));
					if(outgoingStopId > 0)
						uniqueItem.getUniqueItemRoute().setLastOutStop(new Stop(outgoingStopId));
					else
						uniqueItem.getUniqueItemRoute().setLastOutStop(null);
					if(uniqueItem.getUniqueItemRoute().getID() <= 0)
						uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
					if(existsUniqueItemRouteForUI)
						pdUniqueItemRoute.store(uniqueItem.getUniqueItemRoute());
					else
						pdUniqueItemRoute.create(uniqueItem.getUniqueItemRoute());
				}
			}

			if (hasInternalCalc) {
				deliveryScan.setInternalProcessingBU(getSession()
						.getCurrentBusinessUnit());
			}

			if (plantProcess != null && !fromIndaut) {
				deliveryScan.setRouteControl(null);
				deliveryScan.setPackingNote(null);
			} else if ((scanByRoute || fromIndaut) && uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getLastOutRoute() != null) {
				try {
					if (databaseSettingsCache.isScansExtraloggingEnabled()) {
						ExceptionHandlerServer.addToLog("BEFORE setting/creating routecontrol: " + " TIME: " + LocalDateTime.now().format(dateFormat));
					}
					deliveryScan.setRouteControl(createRouteControl(
							uniqueItem.getUniqueItemRoute().getLastOutRoute(),
							uniqueItem.getUniqueItemRoute().getLastOutDate()));
					if (databaseSettingsCache.isScansExtraloggingEnabled()) {
						ExceptionHandlerServer.addToLog("AFTER setting/creating routecontrol: " + " TIME: " + LocalDateTime.now().format(dateFormat));
					}
				} catch (Exception ex) {
					ExceptionHandlerServer.handle(ex);
					deliveryScan.setRouteControl(null);
					System.out.println("Problems creating routecontrol using route id = " + uniqueItem.getUniqueItemRoute().getID());
				}

				// When a route control exists but no stop is set, the stop is taken from the first
				// route stop of the route. A stop with the same stop number is preferred,
				// otherwise the first stop returned.
				if (deliveryScan.getRouteControl() != null && uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getLastOutStop() == null && uniqueItem.getUniqueItemRoute().getLastOutRoute() != null) {
					RouteStop rs = null;
					if (uniqueItem.getUniqueItemRoute().getLastOutRoute().getAllRouteStops() != null && uniqueItem.getUniqueItemRoute().getLastOutRoute().getAllRouteStops().size() > 0) {
						rs = uniqueItem.getUniqueItemRoute().getLastOutRoute().getAllRouteStops().get(0);
					}
					Stop fStop = null;
					if (rs != null) {
						ArrayList<Stop> allStops = pdStop.getStopsPerRouteStop(rs.getID(), deliveryScan.getRouteControl().getID(), deliveryScan.getCustomerLink().getID(), deliveryScan.getDeliveryPointLink().getID());
						if (allStops != null && !allStops.isEmpty()) {
							for (Stop s : allStops) {
								if (s.getStopNumber() == rs.getStopNumber()) {
									fStop = s;
									break;
								}
							}
							if (fStop == null) {
								fStop = allStops.get(0);
							}
						}
					}
					if (fStop != null) {
						uniqueItem.getUniqueItemRoute().setLastOutStop(fStop);
					}
				}
			}

			if (fromStock) {
				deliveryScan.setFromStock(true);
				deliveryScan.setPreviousStay(null);
			} else {
				deliveryScan.setPreviousStay(uniqueItem.getPrevStay());
			}
			// A reason code is kept only for deliveries from stock. A non -1 reasonCodeID passed
			// in overrides it below.
			deliveryScan.setReasonCode((fromStock && uniqueItem.getUniqueItemFixedInfo() != null) ? uniqueItem.getUniqueItemFixedInfo().getReasonCode() : null);

			if (useBatchJob && scanType == 22 && getSession().getCurrentBatchJob() != null) {
				deliveryScan.setPlantDepartment(getSession().getCurrentBatchJob().getPlantDepartment());
			} else {
				deliveryScan.setPlantDepartment(new PlantDepartment(getPlantDepartmentID()));
			}
			if (fromMakeUniqueCOG) {
				deliveryScan.setChargeWashing(uniqueItem.getCustomer().isChargeWashFirstIssue());
			} else {
				boolean noRegularOutscan = false;
				if (uniqueItem instanceof UniqueItemNonPool) {
					if (pdCustomerGarmentDispenser.isNoRegularOutscan(uinp.getWearerEmployment().getID())) {
						noRegularOutscan = true;
					}
				}
				
				// Washing is charged for pool items, for non-stock deliveries, or when the
				// customer charges washes at first issue. A dispenser employment marked
				// no-regular-outscan always disables the charge.
				deliveryScan.setChargeWashing((uniqueItem.getPoolItem() == 1) || !deliveryScan.isFromStock()
						|| uniqueItem.getCustomer().isChargeWashFirstIssue());
				if (noRegularOutscan) {
					deliveryScan.setChargeWashing(false);
				}
			}
			deliveryScan.setLocker(uinp.getWearerEmployment().getLocker());
			if (reasonCodeID != -1)
				deliveryScan.setReasonCode(new ReasonCode(reasonCodeID));
			// Any transaction type of 0 or less falls back to 2.
			if (transactionTypeID <= 0)
				transactionTypeID = 2L;
			Scan scan = null;
			if (plantProcess == null) {
				scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);
				if (incTimestamp) {
					long value = (importedTimestamp != null) ? importedTimestamp.getTime() : System.currentTimeMillis();
					// Adds 2000 ms, so this scan sorts after a scan created at the same moment,
					// such as the simulated inscan.
					scan.setScanTimestamp(new Timestamp(value + 2000));
				} else if (importedTimestamp != null) {
					scan.setScanTimestamp(importedTimestamp);
				}
				// During a batch job an imported timestamp wins, even over the 2 s increment.
				if (getSession().getCurrentBatchJob() != null && importedTimestamp != null) {
					scan.setScanTimestamp(importedTimestamp);
				}

				// Days late, for example: a planned date of the 3rd and an out date of the 5th
				// give getDaysBetween over those two dates. Nothing is set when the item is on
				// time or early.
				if (scanByRoute && uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getPlannedOutDate() != null && ABSDateUtils.compareSQLDates(uniqueItem.getUniqueItemRoute().getPlannedOutDate(), uniqueItem.getUniqueItemRoute().getLastOutDate()) < 0) {
					scan.setDaysLate(ABSDateUtils.getDaysBetween(uniqueItem.getUniqueItemRoute().getPlannedOutDate(), uniqueItem.getUniqueItemRoute().getLastOutDate()));
				} else if (!scanByRoute && uniqueItem.getPlannedDeliveryDate() != null && ABSDateUtils.compareSQLDates(uniqueItem.getPlannedDeliveryDate(), currentDate) < 0) {
					scan.setDaysLate(ABSDateUtils.getDaysBetween(uniqueItem.getPlannedDeliveryDate(), currentDate));
				}
				scan.setQualityGrade(null);

				uniqueItem.setPlannedDeliveryDate(null);
				uniqueItemUpdatableFields.put("PlannedDeliveryDate", null);
				if (scanByRoute && uniqueItem.getUniqueItemRoute() != null) {
					scan.setRoute(uniqueItem.getUniqueItemRoute().getLastOutRoute());
				}
			} else {
				scan = uniqueItem.makeScan(null, transactionTypeID);
				scan.setBusinessUnit(delBU);
				if (fromIndaut) {
					scan.setScanStation(getSession().getWorkstationCode());
				}
				// The plant-process path reads importedTimestamp without a null check, so callers
				// on this path must supply it.
				scan.setScanTimestamp(new Timestamp(importedTimestamp
						.getTime()));
				scan.setCustomerLink(new CustomerLink(uinp.getWearerEmployment().getWearer().getCustomer().getID()));
				if (newWearerEmploymentID != -1) {
					scan.setWearerEmploymentLink(new WearerEmploymentLink(newWearerEmploymentID));
					if (delScanWE.getDistributionPoint() != null) {
						scan.setDistributionPointLink(new DistributionPointLink(delScanWE.getDistributionPoint().getID()));
					}
				} else {
					scan.setWearerEmploymentLink(new WearerEmploymentLink(uinp.getWearerEmployment().getID()));
				}
				scan.setDaysLate(0);
				scan.setYear(ABSDateUtils.getYearNumberOfWeek(importedDate));
				scan.setWeek(ABSDateUtils.getWeekNumber(importedDate));
				scan.setDayNo(ABSDateUtils.getABSDayOfWeek(importedDate));
			}
			scan.setStay(new Stay(appServerCache.getStayID(
					1, 20, getSession().getLocale())));
			scan.setIssueDate(uniqueItem.getUniqueItemFixedInfo().getLastIssueDate());
			// The reason code survives only for a stock delivery where the stay is 7 or the
			// previous stay is 1. The delivery-from-stock flag is cleared on the next line in
			// every case.
			if (!fromStock
					|| (uniqueItem.getStay().getID() != 7 && uniqueItem.getPrevStay().getID() != 1)) {
				scan.setReasonCode(null);
				uniqueItem.setDeliveryFromStock(false);
			}

			uniqueItem.setDeliveryFromStock(false);
			uniqueItemUpdatableFields.put("DeliveryFromStock", uniqueItem.isDeliveryFromStock());
			
			// Sort batch outscan: getReturnDeliveryScan of 0 clears the item batch number, any
			// other value keeps it.
			if (scanType == 22) {
				scan.setBatchnumber(batchNumber);
				if (getReturnDeliveryScan() == 0) {
					uniqueItem.setBatchNumber(null);
					uniqueItemUpdatableFields.put("BATCHNUMBER", null);
				} else {
					uniqueItem.setBatchNumber(batchNumber);
					uniqueItemUpdatableFields.put("BATCHNUMBER", batchNumber);
				}
			}

			if (scanMode == 2 && scanType != -1) {
				scan.setBatchnumber(String.valueOf(currentGarmentBatch.getGarmentBatchNumber()));
				deliveryScan.setBatchNumber(String.valueOf(currentGarmentBatch.getGarmentBatchNumber()));
				deliveryScan.setGarmentBatch(currentGarmentBatch);
			} else if (scanMode == 3) {
				scan.setBatchnumber(batchNumber);
				deliveryScan.setBatchNumber(batchNumber);
			} else if (usePrintCrSticker) {
				scan.setBatchnumber(cleanroomBatchNumber);
			}
			
			if (scanMode == 5 && scanType == 2) {
				scan.setBatchnumber(batchNumber);
				deliveryScan.setBatchNumber(batchNumber);	
			}

			// Update failures are only logged, so the scan records below are still created.
			try {
				helperService.updateColumns("UNIQUEITEM", "UNIQUEITEM_ID", uniqueItem.getID(), uniqueItemUpdatableFields);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}			
			// Created before the Scan exists. Its scan id is filled in after pdScan.create.
			webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(uniqueItem, "U", -1);
			
			if (updateuniqueitemnonpool)
				pdUniqueItemNonPool.storeInfo(uinp);

			if (status_change)
				pdUniqueItemFixedInfo.updateLastIssueDate(uniqueItem.getID(),
						uniqueItem.getUniqueItemFixedInfo().getLastIssueDate());

			// Reloads the route row when one exists but is not attached to the item, so the
			// planned route can be cleared below. A failed load leaves no route, which skips that
			// step.
			if(existsUniqueItemRouteForUI && uniqueItem.getUniqueItemRoute() == null){
				UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
				try {
					pdUniqueItemRoute.loadInfo(uir,false);
					uniqueItem.setUniqueItemRoute(uir);
				} catch (Exception e2) {
					uniqueItem.setUniqueItemRoute(null);
				}
			}
			// A successful route outscan clears the planned route, date and stop. A missing row is
			// created with the item id.
			if ((scanByRoute && uniqueItem.getUniqueItemRoute() != null) || (fromIndaut && uniqueItem.getUniqueItemRoute() != null)) {
				if (uniqueItem.getUniqueItemRoute().getID() > 0
						&& pdUniqueItemRoute
								.existsUniqueItemRouteForUI(uniqueItem
										.getUniqueItemRoute().getID())) {
					uniqueItem.getUniqueItemRoute().setPlannedOutRoute(null);
					uniqueItem.getUniqueItemRoute().setPlannedOutDate(null);
					uniqueItem.getUniqueItemRoute().setPlannedOutStop(null);
					pdUniqueItemRoute.store(uniqueItem.getUniqueItemRoute());
				} else {
					uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
					pdUniqueItemRoute.create(uniqueItem.getUniqueItemRoute());
				}
			}

			if (fromIndaut && uniqueItem.getUniqueItemRoute() != null) {
				scan.setRoute(uniqueItem.getUniqueItemRoute().getLastOutRoute());
			}
			if (updateFlags) {
				if (plantProcess == null) {
					getFlagsForMultipleDialogs();
					if (useBatchJob && getSession().getCurrentBatchJob() != null) {
						updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScanSortBatch"));
					} else {
						updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"), true);
					}
				}
				pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());

			}
			
			if (fromIndaut && getSession().getWorkstation() != null && getSession().getWorkstation().getPlantDepartment() != null) {
				deliveryScan.setPlantDepartment(getSession().getWorkstation().getPlantDepartment());
			}
			
			deliveryScan.setScanStation(getSession().getWorkstationCode());
			
			// When the sort-batch rejected-delivery update changes no rows, a new delivery scan is
			// created instead.
			try {
				if (hasModuleNODELIVERYREASONS && getSession().getCurrentBatchJob() != null && getSession().getCurrentBatchJob().getPlantDepartment() != null) {
					int rows = pdDeliveryScan.updateDeliveryScansForRejectedOutscanSortBatch(uniqueItem, deliveryScan);
					if(rows == 0)
						pdDeliveryScan.create(deliveryScan);
				} else {
					pdDeliveryScan.create(deliveryScan);
				}
			} catch (IntegrityConstraintException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "Internal Processing Bu is set to getSession().bu:, due to the SQLIntegrityConstra+intViolationException InternalProcessingBU_id = " + (deliveryScan.getInternalProcessingBU() != null ? deliveryScan.getInternalProcessingBU().getID()
						: "") + " getSession().bu_id = " + (getSession().getCurrentBusinessUnit() != null ? getSession().getCurrentBusinessUnit().getID() : " ") + " getSession().getWorkstation().getBusinessUnit() = " + (getSession().getWorkstation() != null ? (getSession().getWorkstation().getBusinessUnit() != null ? getSession().getWorkstation().getBusinessUnit().getID()
						: "") : null));
				BusinessUnit bu = null;
				if (getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getID() != -1) {
					bu = getSession().getCurrentBusinessUnit();
				} else if (getSession().getWorkstation() != null && getSession().getWorkstation().getBusinessUnit() != null && getSession().getWorkstation().getBusinessUnit().getID() != -1) {
					bu = getSession().getWorkstation().getBusinessUnit();
				}
				deliveryScan.setInternalProcessingBU(bu);
				pdDeliveryScan.create(deliveryScan);
			}
			if (plantProcess == null && updateFlags) {
				scan.setAllFlags(scanFlags);
			}

			pdScan.create(scan);
			pdWebServiceTransaction.updateScanID(webServiceTransactionID, scan.getID());

			if (scanMode == 5 && scanType == 2) {
				List<CleanroomBatchContent> crbc = getCleanroomBatchContentRecords(uniqueItem, cleanroomBatch.getID());
				CleanroomBatchContent cleanroomBatchContent = null;
				if (crbc.isEmpty()) {
					cleanroomBatchContent = new CleanroomBatchContent();
					cleanroomBatchContent.setCleanroomBatch(cleanroomBatch);
					cleanroomBatchContent.setUniqueItem(uniqueItem);
					cleanroomBatchContent.setScanningWorkstation(getSession().getWorkstation());
					cleanroomBatchContent.setInscanRecord(null);
					cleanroomBatchContent.setOutscanRecord(scan);
					CleanroomBatchCustomer crbcust = new CleanroomBatchCustomer();

					if (deliveryDateForBatch != null || outgoingRouteDate != null) {
						Date deliveryDate = deliveryDateForBatch != null ? deliveryDateForBatch : outgoingRouteDate;
						long delRouteId = deliveryRouteID == -1 ? outgoingRouteID : deliveryRouteID;
						crbcust = pdCleanroomBatchCust.getCleanroomBatchCustomer(uniqueItem.getDistributionPointID(), cleanroomBatch.getID(), delRouteId, deliveryDate);

						if (crbcust == null) {
							crbcust = createCleanroomBatchCustomerRecord(uniqueItem, cleanroomBatch.getID(), deliveryDate, delRouteId, null);
						}
					}

					cleanroomBatchContent.setProductWeight(productWeight);
					cleanroomBatchContent.setCleanroomBatchCustomer(crbcust);
					cleanroomBatchContent.setCustomerContainer(container);
					pdCleanroomBatchContent.create(cleanroomBatchContent);
				} else {
					cleanroomBatchContent = crbc.get(0);
					updateCleanroomBatchContentOutscanColumn(scan,cleanroomBatchContent);
				}				
				// Status 8 is set once, and the store is skipped when the batch already has it.
				if (cleanroomBatch.getBatchStatus() != 8) {
					cleanroomBatch.setBatchStatus(8);
					pdCleanroomBatch.changeCleanroomBatchStatus(cleanroomBatch);
				}
			}

			if (useBatchJob) {
				if (getSession().getCurrentBatchJob() != null) {
					// Requires a non-pool item whose distribution point has a department and a
					// delivery point.
					Department dep = ((UniqueItemNonPool) uniqueItem)
							.getWearerEmployment().getDistributionPoint()
							.getDepartment();
					Date deliveryDate = null;
					try {
						deliveryDate = contractService
								.getNextDeliveryDateWithRouteStop(
										ABSDateUtils.getDatePlusDays(
												currentDate, 1), dep
												.getCustomer().getID(),
										dep.getID(), 0, true,
										((UniqueItemNonPool) uniqueItem)
												.getWearerEmployment()
												.getDistributionPoint()
												.getDeliveryPoint().getID());
					} catch (Exception e) {
						ExceptionHandlerServer.handleWithLogOnly(e, "Error");
					}

					try {
						if (outscanDate != null) {
							createBatchJobContentAndCpl(dep, outscanDate,
									uniqueItem, true, scanType, deliveryScan);
						} else {
							createBatchJobContentAndCpl(dep, deliveryDate,
									uniqueItem, false, scanType, deliveryScan);
						}
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e);
					}
				}
				createOptimaHistory(uniqueItem.getProduct(), 1.0, true);
			}

			if (useDVTSortingSystem
					&& !CustomerCode.NAF.getCode().equalsIgnoreCase(companyName)) {
				pdSortBatch.updateSortBatchForOutscan(uniqueItem.getID(), true);
			}
			if (hasSortingSupport) {
				pdSortBatch.updateSortBatchForOutscan(uniqueItem.getID(), false);
			}

			if (scanMode == 2 && scanType != -1) {
				if (currentGarmentBatch.getCurrentGarmentBatchSort().getID() == -1) {
					pdGarmentBatchSort.create(currentGarmentBatch.getCurrentGarmentBatchSort());

				}

				// The delivery date is recalculated when there is no planned stop, or when that
				// stop is not valid for the customer today. getDeliveryDetermination 0 uses the
				// contract schedule, and any other value uses route determination, which needs a
				// product list entry.
				if (plannedOutStop == null
						|| !pdStop
								.existsStopForCustomer(
										uniqueItem.getCustomer() != null ? uniqueItem
												.getCustomer().getID() : -1,
										plannedOutStop.getID(), currentDate,
										currentDate)) {
					Department dep = ((UniqueItemNonPool) uniqueItem)
							.getWearerEmployment().getDistributionPoint()
							.getDepartment();
					try {
						int deliveryDetermination = getDeliveryDetermination();
						if (deliveryDetermination == 0) {
							lastDeliveryDate = contractService
									.getNextDeliveryDateWithRouteStop(
											ABSDateUtils
													.getDatePlusDays(
															currentDate, 1),
											dep.getCustomer().getID(),
											dep.getID(), 0, true,
											((UniqueItemNonPool) uniqueItem)
													.getWearerEmployment()
													.getDistributionPoint()
													.getDeliveryPoint().getID());
						} else {
							ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(currentDate,
									uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(),
									uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
							if (plpc == null) {
								// Thrown inside the try, so it is only logged, and
								// lastDeliveryDate keeps its earlier value.
								throw new ScanException(res.getString("msgScanNoPLPC"));
							}
							long param_plpc_id = plpc.getID();
							String param_log = "N";

							UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteClean(((UniqueItemNonPool) uniqueItem).getBusinessUnit().getPlant().getID(), ((UniqueItemNonPool) uniqueItem).getCustomer().getID(), ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint().getID(), ((UniqueItemNonPool) uniqueItem).getDepartment().getID(), ((UniqueItemNonPool) uniqueItem).getProduct().getTypeOfMerchandise(),
									currentDate, param_plpc_id,
									((UniqueItemNonPool) uniqueItem)
											.getDistributionPointID(),
									param_log, false);
							lastDeliveryDate = uniqueitemroute
									.getPlannedOutDate();
						}
					} catch (Exception e) {
						ExceptionHandlerServer.handleWithLogOnly(e, "Error");
					}
				}
				GarmentBatchScan gbsc = new GarmentBatchScan(-1);
				gbsc.setGarmentBatch(currentGarmentBatch);
				gbsc.setGarmentBatchSort(currentGarmentBatch.getCurrentGarmentBatchSort());
				gbsc.setUniqueItem(uniqueItem);
				gbsc.setDeliveryDate(lastDeliveryDate);
				gbsc.setScanType(1);
				gbsc.setRouteControl(deliveryScan.getRouteControl());
				try {
					pdGarmentBatchScan.create(gbsc);
				} catch (Exception ex) {
					ExceptionHandlerServer.addToLogOnly(ex.getMessage());
				}
				pdGarmentBatch.load(currentGarmentBatch);

				// Batches below status 3 move to 3. The delivery date takes the earliest scan
				// delivery date. A null scan date only replaces a null batch date.
				if (currentGarmentBatch.getBatchStatus() < 3) {
					if (currentGarmentBatch.getDeliveryDate() == null
							|| ABSDateUtils
									.compareSQLDates(
											currentGarmentBatch.getDeliveryDate(),
											gbsc.getDeliveryDate()) > 0) {
						currentGarmentBatch.setDeliveryDate(gbsc
								.getDeliveryDate());
					}
					currentGarmentBatch.setBatchStatus(3);
					pdGarmentBatch.store(currentGarmentBatch);
				}
			}
			
			contractService.setTemporaryRentStopEndDate(uniqueItem, currentDate);		
			
			if (hasGuaranteedMinimumDelivery && deliveryLoadID > 0) {
				DeliveryLoadDetailScan dlds = new DeliveryLoadDetailScan();
				dlds.setDeliveryLoadDetail(pdDeliveryLoadDetail.getDeliveryLoadDetailByDeliveryLoadAndUniqueItem(deliveryLoadID, uniqueItem.getID()));
				dlds.setUniqueItem(uniqueItem);
				dlds.setScanType(0);
				dlds.setScanTimestamp(importedTimestamp != null ? ABSDateUtils.fromTimestampToLong(importedTimestamp) : ABSDateUtils.fromTimestampToLong(timestamp));
				pdDeliveryLoadDetailScan.create(dlds);
                pdDeliveryLoad.updateDeliveryLoadStatus(deliveryLoadID);
                DeliveryLoad dl = new DeliveryLoad(deliveryLoadID);
                pdDeliveryLoad.loadInfo(dl);
                // The code has its spaces removed and is cut to 15 characters. substring throws
                // when fewer than 15 remain.
                deliveryScan.setBatchNumber(dl.getCode().replace(" ", "").substring(0, 15));
            }
			return deliveryScan;
		} else {

			// Rejected outscan: a Scan of transaction type 0 is still stored, but without the 2 s
			// increment used on the accept path.
			Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 0);
			scan.setQualityGrade(null);
			scan.setReasonCode(null);
			if (updateFlags) {
				if (useBatchJob && getSession().getCurrentBatchJob() != null) {
					updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScanSortBatch"));
				} else {
					updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"));
				}
				scan.setAllFlags(scanFlags);
			}
			if (incTimestamp) {
				long value = (importedTimestamp != null) ? importedTimestamp.getTime() : System.currentTimeMillis();
				scan.setScanTimestamp(new Timestamp(value));
			}
			pdScan.create(scan);
			
			// Removes this item's garment batch scan from the current batch.
			if (scanMode == 2 && scanType != -1) {
				pdGarmentBatchScan.removeGBSForCancelledOutscan(uniqueItem.getID(), currentGarmentBatch.getID());
			}
			
			return null;
		}

	}

	/**
	 * Both conditions must match, so the list holds content rows for this item in this batch only.
	 * It is empty when none exist.
	 */
	public List<CleanroomBatchContent> getCleanroomBatchContentRecords(UniqueItem uniqueItem, long cleanroomBatchId) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("CLEANROOMBATCH", 1, Long.valueOf(cleanroomBatchId), 9);
		sc.addCondition("UNIQUEITEM", 1, Long.valueOf(uniqueItem.getID()), 9);
		return pdCleanroomBatchContent.getCollection(sc);
	}

	/**
	 * Two separate column updates record the outscan record and the scanning workstation of the
	 * current session.
	 */
	public void updateCleanroomBatchContentOutscanColumn(Scan scan, CleanroomBatchContent cleanroomBatchContent) throws ServerArchipelException{
		pdCleanroomBatchContent.updateColumn("CleanroomBatchContent","OUTSCANRECORD_ID",cleanroomBatchContent.getID(),Long.valueOf(scan.getID()));
		pdCleanroomBatchContent.updateColumn("CleanroomBatchContent","SCANNINGWORKSTATION_ID",cleanroomBatchContent.getID(),Long.valueOf(getSession().getWorkstation().getID()));
	}

	public CleanroomBatchCustomer createCleanroomBatchCustomerRecord(UniqueItem uniqueItem, long cleanroomBatchId, java.sql.Date deliveryDate, long delRouteId, java.sql.Date sterilizationDate) throws ServerArchipelException {
		CleanroomBatchCustomer crbcust = new CleanroomBatchCustomer();
		crbcust.setDistributionPoint(new DistributionPoint(uniqueItem.getDistributionPointID()));
		crbcust.setDeliveryDate(deliveryDate);
		crbcust.setCleanroomBatch(new CleanroomBatch(cleanroomBatchId));
		// The -1 sentinel leaves the delivery route unset.
		if(delRouteId != -1) {
			crbcust.setDeliveryRoute(new Route(delRouteId));
		}
		crbcust.setRequiredSterilizationDate(sterilizationDate);
		pdCleanroomBatchCust.create(crbcust);
		return crbcust;
	}
	
	/**
	 * A stop is looked up only when the item has a last out route. In every other case an existing
	 * route's last out stop is cleared, so a stale stop never stays.
	 */
	private void setStopForUniqueItemRoute(UniqueItem uniqueItem) throws ServerArchipelException {
		Stop stop = null;
		long deliveryPointID = pdDistributionPoint.getDeliveryPointForDistributionPoint(uniqueItem.getDistributionPointID());
		if (uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getLastOutRoute() != null) {
			stop = pdStop.getStopForCustomerForRoute(uniqueItem.getCustomer().getID(), uniqueItem.getUniqueItemRoute().getLastOutRoute().getID(), uniqueItem.getUniqueItemRoute().getLastOutDate(), deliveryPointID);	
		}
		if (stop != null) {
			uniqueItem.getUniqueItemRoute().setLastOutStop(stop);	
		} else if (uniqueItem.getUniqueItemRoute() != null) {
			uniqueItem.getUniqueItemRoute().setLastOutStop(null);
		}
	}
	
	/**
	 * The last non-null route wins and is also stored as the item's last out route. With no
	 * non-null route the result is -1, which createCleanroomBatchCustomerRecord treats as "no
	 * delivery route".
	 */
	private long getDeliveryRouteForCleanroomBatch(UniqueItem uniqueItem, Map<Date,Long> routeAndDate) {
		long routeDeliveryID = -1;
		for(Long routeID : routeAndDate.values()) {
			if(routeID != null ) {
				routeDeliveryID = routeID;
				if (uniqueItem.getUniqueItemRoute() != null) {
					uniqueItem.getUniqueItemRoute().setLastOutRoute(new Route(routeID));
				}
			}
		}
		return routeDeliveryID;
	}
	
	/**
	 * This takes the first key in the map's iteration order, or null for an empty map. The item's
	 * last out date is set even when the date is null.
	 */
	private Date getDeliveryDateForCleanroomBatch(UniqueItem uniqueItem, Map<Date,Long> routeAndDate) {
		Date date = null;
		Optional<Date> dateOptional = routeAndDate.keySet().stream().findFirst();
		if(dateOptional.isPresent()) date = dateOptional.get();
		if (uniqueItem.getUniqueItemRoute() != null) {
			uniqueItem.getUniqueItemRoute().setLastOutDate(date);
		}
		return date;
	}
	

	// Cache of delivery point codes by delivery point link id
	private HashMap<Long,String> htDelPointCodes = new HashMap<Long,String>();
	/**
	 * An empty code is cached for a missing row, so a missing link is queried only once per
	 * instance. Because the bean has prototype scope, each instance has its own cache.
	 */
	private String retrieveDeliveryPointCode(long deliveryPointLinkId) throws ServerArchipelException {
		Long key = Long.valueOf(deliveryPointLinkId);
		String code = htDelPointCodes.get(key);
		if(code == null) {
			String sqlString = "select D.CODE from DELIVERYPOINT_LINK D WHERE 0 = 0";
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("D.DELIVERYPOINT_LINK_ID", 1, Long.valueOf(deliveryPointLinkId), 9);
			code = (String) pdDeliveryPoint.selectOneColumnGeneric(sqlString, sc);
			if ( code == null ) { code = ""; }
			htDelPointCodes.put(key, code);
		}
		return code;
	}

	// Cache of distribution point numbers by distribution point link id (-1 when none)
	private HashMap<Long,Long> htDistribPointNumbers = new HashMap<Long,Long>();
	private long retrieveDistribPointNumber(long distributionPointId) throws ServerArchipelException {
		Long key = Long.valueOf(distributionPointId);
		Long number = htDistribPointNumbers.get(key);
		if(number == null) {
			// The ID is concatenated straight into the SQL text. This is a long, so only digits
			// and a sign can appear.
			BigDecimal bigNr = (BigDecimal) pdDistributionPoint.selectOneColumnGeneric( " "
					+ " SELECT d.distributionpointnumber "
					+ " FROM distributionpoint_link d "
					+ " WHERE d.distributionpoint_link_id = " + distributionPointId + " ");
			// The number column is read as a BigDecimal. A missing row becomes -1 and is cached
			// like any other value.
			number = (bigNr == null) ? null : Long.valueOf( bigNr.longValue() );

			if (number == null) {
				number = Long.valueOf(-1);
			}
			htDistribPointNumbers.put(key, number);
		}
		return number;
	}

	/**
	 * The shorter overloads default to transaction type 2, updating the packing note line, no
	 * timestamp, date or import overrides, pnID -1, no put-up type and creating the delivery scan.
	 */
	public HashMap<Long, ArrayList<PrintQueue>> processOutScanOnDeliveryNote(long uiID, ArrayList scanFlags, boolean accept,
									long customerID, PackingNoteLine pnl, boolean statusChanged, long pnID)
									throws ServerArchipelException, ScanException {
		return processOutScanOnDeliveryNote(uiID, scanFlags, accept,
				customerID, pnl, statusChanged, 2L, true, null, null, null, null, pnID);
	}

	public HashMap<Long, ArrayList<PrintQueue>> processOutScanOnDeliveryNote(long uiID, ArrayList scanFlags, boolean accept,
			long customerID, PackingNoteLine pnl, boolean statusChanged)
			throws ServerArchipelException, ScanException {
		return processOutScanOnDeliveryNote(uiID, scanFlags, accept,
				customerID, pnl, statusChanged, 2L, true, null, null, null, null, -1);
	}

	public HashMap<Long, ArrayList<PrintQueue>> processOutScanOnDeliveryNote(long uiID, ArrayList scanFlags, boolean accept,
			long customerID, PackingNoteLine pnl, boolean statusChanged,
			long transactionTypeID, boolean updatePackingNoteLine)
					throws ServerArchipelException, ScanException {
		return processOutScanOnDeliveryNote(uiID, scanFlags, accept,
				customerID, pnl, statusChanged, transactionTypeID, updatePackingNoteLine, null, null, null, null, -1);
	}

	public HashMap<Long, ArrayList<PrintQueue>> processOutScanOnDeliveryNote(long uiID, ArrayList scanFlags, boolean accept,
										 long customerID, PackingNoteLine pnl, boolean statusChanged,
										 long transactionTypeID, boolean updatePackingNoteLine, Timestamp timestamp, Date currentDate,
										 DistributionPoint importDP, FinishingMethod importFM, long pnID)
										 throws ServerArchipelException, ScanException {
		return processOutScanOnDeliveryNote(uiID, scanFlags, accept,
				customerID, pnl, statusChanged, transactionTypeID, updatePackingNoteLine, timestamp, currentDate, importDP, importFM, pnID, false);
	}

	public HashMap<Long, ArrayList<PrintQueue>> processOutScanOnDeliveryNote(long uiID, ArrayList scanFlags, boolean accept,
										 long customerID, PackingNoteLine pnl, boolean statusChanged,
										 long transactionTypeID, boolean updatePackingNoteLine, Timestamp timestamp, Date currentDate,
										 DistributionPoint importDP, FinishingMethod importFM, long pnID, boolean setPutUpType)
										 throws ServerArchipelException, ScanException {
		return processOutScanOnDeliveryNote(uiID, scanFlags, accept,
				customerID, pnl, statusChanged, transactionTypeID, updatePackingNoteLine, timestamp, currentDate, importDP, importFM, pnID, setPutUpType, true);
	}


	public HashMap<Long, ArrayList<PrintQueue>> processOutScanOnDeliveryNote(long uiID, ArrayList scanFlags, boolean accept,
			long customerID, PackingNoteLine pnl, boolean statusChanged,
			long transactionTypeID, boolean updatePackingNoteLine, Timestamp timestamp, Date currentDate,
			DistributionPoint importDP, FinishingMethod importFM, long pnID, boolean setPutUpType, boolean shouldCreateDeliveryScan)
					throws ServerArchipelException, ScanException {
		HashMap<Long, ArrayList<PrintQueue>> result;
		PackingNote pn;
		boolean parentStatusChanged=false;
		long parentPackingNoteID=-1;
		long parentPackingNoteLineID=-1;
		// A pnID of -1 means none was given, and the ID comes from the note already attached to
		// pnl.
		long id = pnID != -1 ? pnID : pnl.getPackingNote().getID();
		pn = loadPackingNoteOrAddToCache( id ); 
		pnl.setPackingNote(pn);
		// A status change always sets the note to the "PN" status with code "20". It is applied
		// both to the resolved note and to the note held by pnl, which may be a different object.
		updatePackingNoteStatus(pnl, statusChanged, pn); 
		// Origin 16: the outscan is booked on the linked child customer packing note
		if (pn.getOrigin() == 16) {
			parentStatusChanged = statusChanged;
			parentPackingNoteID = pn.getID();
			parentPackingNoteLineID = pnl.getID();
			// This repoints pnl at the child customer line and reloads it, so from here
			// pnl.getPackingNote() is the child note, not the parent.
			calculateChildCustomerPackingNoteToAddOutscan(pnl);
			Status parentPNStatus = pn.getStatus();
			pn = loadPackingNoteOrAddToCache( pnl.getPackingNote().getID() );
			// The child's status is compared with the parent's status from before the switch, so
			// statusChanged says whether the child needs the parent's status copied onto it.
			statusChanged = (parentPNStatus.getID() != pn.getStatus().getID());
			pn.setStatus(parentPNStatus); 
			pnl.setPackingNote(pn);
		}
		result = processOutScanOnDeliveryNote(uiID, scanFlags, accept,
				customerID, pnl, statusChanged, transactionTypeID, updatePackingNoteLine, timestamp, currentDate, importDP, importFM, pn, setPutUpType, shouldCreateDeliveryScan);
		// This runs after the scan itself is processed, with one delivered item and bundle number
		// 0. When a parent was recorded, the parent is updated rather than pn.
		updateDeliveredQtyAndAvailableForOutscanOnPN(pn, pnl, parentStatusChanged, parentPackingNoteID, parentPackingNoteLineID, 1, 0); 
		return result;
	}

	private void updatePackingNoteStatus(PackingNoteLine pnl, boolean statusChanged, PackingNote pn) throws ServerArchipelException {
		if (statusChanged) { 
			Status st = new Status(
					appServerCache.getStatusID("PN", "20", getSession().getLocale()));
			pn.setStatus(st);
			pnl.getPackingNote().setStatus(st);
		}
	}

	private void calculateChildCustomerPackingNoteToAddOutscan(PackingNoteLine pnl) throws ServerArchipelException {
		long packingNoteLineID = pdPackingNoteLine.getLinkedCustomerPackingNoteLineForPoolItem(
				pnl.getPackingNote().getID(),
				pnl.getProduct().getID(),
				pnl.getSizeDefinition().getID(),
				pnl.getFinishingMethod().getID()
		);
		pnl.setID( packingNoteLineID );
		pdPackingNoteLine.loadInfo(pnl); 
		// The delivered amount is raised by one in memory before the scan is booked, so the child
		// line already shows this item.
		pnl.setDeliveredAmount( pnl.getDeliveredAmount() + 1 );
	}

	/**
	 * The current packing note from the scan procedures is reused when there is one. Otherwise the
	 * note is loaded from the database and registered with addPN, so later scans in the same run
	 * find it.
	 */
	private PackingNote loadPackingNoteOrAddToCache(long id) throws ServerArchipelException {
		PackingNote pn;
		pn = scanService.getScanProcedures()
				.getCurrentPackingNote(id); 
		if (pn == null) {
			pn = new PackingNote(id);
			pdPackingNote.load(pn);
			addPN(pn);
		}
		return pn;
	}

	private void updateDeliveredQtyAndAvailableForOutscanOnPN(PackingNote pn, PackingNoteLine pnl, boolean parentStatusChanged,
			long parentPackingNoteID, long parentPackingNoteLineID, int deliveredQty, int bundleNo) throws ServerArchipelException {

		if (systemSettingsAndModulesMgr.hasModule(ABSModules.CUSTOMERPACKINGNOTE)) { 
			// A positive parent ID means the origin 16 switch took place. The -1 default sends
			// plain notes to the else branch.
			if (parentPackingNoteID > 0) {
				if (parentStatusChanged) {
					pdPackingNote.updatePackingNoteStatus(parentPackingNoteID, pn.getStatus().getID());
				}
				pdPackingNote.blockOutscanForAllLinkedToCustomerPackingNote( parentPackingNoteID );
				pdPackingNoteLine.updatePackingNoteLineForScannedUniqueBundle(parentPackingNoteLineID, deliveredQty, bundleNo);
			} else {
				pdPackingNote.blockOutscanForCustomerPackingNote( pn.getID() );
				pdPackingNoteLine.updateQtyOnCustomerPackingNoteLine(
						pn.getID(),
						pnl.getProduct().getID(),
						pnl.getSizeDefinition().getID(),
						pnl.getFinishingMethod().getID(),
						deliveredQty, bundleNo);
				// The parent status is refreshed last, after the block and the quantity update on
				// the customer packing note line, so it sees the new quantities.
				pdPackingNote.updateParentPNStatus( pn.getID() );
			}
		}
	}


	/**
	 * This overload takes an already resolved note and skips the origin 16 switch and the customer
	 * packing note updates.
	 */
	@SuppressWarnings("unchecked")
	public HashMap<Long, ArrayList<PrintQueue>> processOutScanOnDeliveryNote(
			long uiID, List scanFlags,
			boolean accept, long customerID,
			PackingNoteLine pnl, boolean statusChanged,
			long transactionTypeID, boolean updatePackingNoteLine, Timestamp timestamp, Date currentDate,
			DistributionPoint importDP, FinishingMethod importFM, PackingNote pn, boolean setPutUpType)
					throws ServerArchipelException, ScanException {
		return processOutScanOnDeliveryNote(uiID, scanFlags, accept, customerID, pnl, statusChanged, transactionTypeID, updatePackingNoteLine, timestamp, currentDate, importDP, importFM, pn, setPutUpType, true);
	}


    /**
     * Records an out-scan of one pool item against a delivery note. Returns a single-entry map
     * whose key is the id of the packing note line that was stored or created, or -1 when no line
     * was written or the scan was rejected, and whose value is the label print queue records made
     * for it. Throws ScanException when the item is not a UniqueItemPool.
     */
    public HashMap<Long, ArrayList<PrintQueue>> processOutScanOnDeliveryNote(long uiID, List scanFlags, boolean accept, long customerID, PackingNoteLine pnl, boolean statusChanged, long transactionTypeID, boolean updatePackingNoteLine, Timestamp timestamp,
                                                                              java.sql.Date currentDate, DistributionPoint importDP, FinishingMethod importFM, PackingNote pn, boolean setPutUpType, boolean shouldCreateDeliveryScan)
            throws ServerArchipelException, ScanException {
        HashMap<Long, ArrayList<PrintQueue>> hm = new HashMap<>();
        long webServiceTransactionID = -1;
        UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
        ArrayList<PrintQueue> labelsList = new ArrayList<>();
        // A null current item after the session reconnected means the cached scan state went to
        // another host, so the user is told to scan again instead of being shown the generic
        // not-a-pool-item error.
        if(currentUniqueItem==null && getSession().isReconnected()){
            throw new ScanException(res.getString("msgReconnectedTo") + " " + appServerConfig.getHostNameUpperCase() +
                    ":" + appServerConfig.getPortNumber() + ". " + res.getString("msgScanAgain"));
        }
        DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
        if (currentUniqueItem instanceof UniqueItemPool) {
            // Scanning by route only applies when no plant process is set; with a plant process
            // the route search further down is skipped entirely.
            boolean scanByRoute = (plantProcess==null)? isScanByRoute() : false;
            char countWashesAt = getCountWashesAt();
            int outscanAllowHourInterval = getOutscanAllowHourInterval();
            // Automatic flag 1 is the one added below when the item reaches its maximum washes; it
            // may be null, and then no flag is added.
            Flag flagMaxWashes = getAutomaticFlag(1);

            UniqueItemPool uniqueItem = (UniqueItemPool) currentUniqueItem;
            pdUniqueItem.loadInfo(uniqueItem);
            if (accept) // User Validated....
            {
                DistributionPoint dp = uniqueItem.getDistributionPoint();
                // Stays 0 unless a general pool dispenser is found; the value 1 later restricts
                // delayed even exchange to items with no existing issue scan.
                int m_GeneralPoolOrdering = 0;
                //Obtain the General Pool Ordering from the Garment Dispenser in case of customer site deliveries.
                if (uniqueItem.getRelatedCustomer() == null && dp != null) {
                    pdDistributionPoint.loadRelatedInfo(dp);
                    GarmentDispenser gd = pdGarmentDispenser.getGarmentDispenserForDeliveryPoint(dp.getDepartment().getCustomer().getID(), dp.getDeliveryPoint().getID());
                    if (gd != null && pdCustomerGarmentDispenser.isGeneralPoolCustomerGarmentDispenser(dp.getDepartment().getCustomer().getID(), gd.getInterfaceI(), gd.getSequenceNumber())) {
                        CustomerGarmentDispenser cgd = pdCustomerGarmentDispenser.load(dp.getDepartment().getCustomer().getID(), gd.getInterfaceI(), gd.getSequenceNumber());
                        m_GeneralPoolOrdering = cgd.getGeneralPoolOrdering();
                        //Create a GD transaction unless the dispenser interface is 6.
                        if (cgd.getInterfaceI() != 6) {
                            createGDTransaction(uniqueItem, dp , gd);
                        }
                    }
                }

                // Callers may pass null timestamp or date; they default to now so every date field
                // set below shares one value.
                if (timestamp == null)
                    timestamp = Timestamp.valueOf(LocalDateTime.now());
                if (currentDate == null)
                    currentDate = Date.valueOf(LocalDate.now());
                boolean fromStock = uniqueItem.isDeliveryFromStock();
                boolean status_change = false;
                boolean updateuniqueitemnonpool = false;
                uniqueItem.setLastOutScanDate(timestamp);
                uniqueItem.setLastScanDate(timestamp);
                uniqueItem.setActiveStockLocation(null);
                uniqueItem.setLastDeliveryNoteNumber(pn.getNoteNumber());
                uniqueItem.setPrevStay(uniqueItem.getStay());
                uniqueItem.setStayChangeDate(timestamp);
                // Pool type 3 items take the stay from group 3, the rest from group 1; with two
                // step packing the stay is overridden to group 1 code 34 for all items.
                long stayID = 0;
                if (uniqueItem.getPoolItem() == 3) {
                    stayID = appServerCache.getStayID(3, 20, getSession().getLocale());
                }else{
                    stayID = appServerCache.getStayID(1, 20, getSession().getLocale());
                }
                if (systemSettingsAndModulesMgr.getBooleanSettingValue("BPASHOW2STEPPACK")) {
                    stayID = appServerCache.getStayID(1, 34, getSession().getLocale());
                }
                uniqueItem.setStay(new Stay(stayID));
                if (uniqueItem.getPoolItem() == 3) {
                    uniqueItem.setPrevStatus(uniqueItem.getStatus());
                    long statusID = appServerCache.getStatusID("OR","40", getSession().getLocale());
                    Status status = new Status(statusID);
                    status.setStatusType("OR");
                    status.setCode("40");
                    uniqueItem.setStatus(status);
                    uniqueItem.setStatusChangeDate(timestamp);
                }
                // Washes count at out-scan ('O') unless the item is delivered from stock on its
                // first issue, or at in-scan ('I') only when an hour interval is set and the item
                // is already in the out stay, so a repeated out-scan of the same item is still
                // counted.
                if ((countWashesAt == 'O' && (fromStock == false || (uniqueItem.getUniqueItemFixedInfo() != null && uniqueItem.getUniqueItemFixedInfo().getNumberOfIssues() > 1)))
                        || (countWashesAt == 'I' && outscanAllowHourInterval > 0 && uniqueItem.getPrevStay().getID() == stayID)) {
                    //Try to update Washes
                    uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);
                    int maxWashes = getMaxWashes(uniqueItem,null);
                    // When the treatment check and the bundle sort module are both on, the check
                    // replaces the max washes flag; the flag is then never added here.
                    if (getUseTreatmentCheck() == 1 && systemSettingsAndModulesMgr.hasModule(ABSModules.BUNDLESORT)) {
                        UniqueItemScanInfo uisi = new UniqueItemScanInfo();
                        fromUniqueItemToUniqueBundleScanInfo(uniqueItem, uisi);
                        treatmentCheckNeeded(uisi);
                    }
                    else if (maxWashes != 0 && maxWashes == uniqueItem.getWashesTotal()) {
                        if (flagMaxWashes != null) {
                            //Try to update flags.
                            // Φτιαχνώ ένα αντικείμενο UniqueItemFlag που, δείχνει ότι θα πρέπει να προστεθεί στο
                            // πάνω σε αυτό που έχει το UniqueItem.
                            // Βάζω και type = 1 γιατι έτσι διαβάζεται το flags στη διαδικασία εκτύπωσης.
                            UniqueItemFlag uif = new UniqueItemFlag(flagMaxWashes.getID());
                            uif.setFlagType((short) 1);
                            uif.setStartDate(currentDate);
                            // 'I' marks the flag for insertion when the flag list is stored; the
                            // contains check keeps a second scan from adding a duplicate.
                            uif.setDbFlag('I');
                            if (uniqueItem.getAllUniqueItemFlags() == null)
                                uniqueItem.setAllUniqueItemFlags(new ArrayList());
                            if (uniqueItem.getAllUniqueItemFlags().contains(uif) == false)
                                uniqueItem.getAllUniqueItemFlags().add(uif);
                        }
                    }
                }
                // Stock delivery and planned date are cleared only after the wash rule above has
                // read fromStock.
                uniqueItem.setDeliveryFromStock(false);
                uniqueItem.setPlannedDeliveryDate(null);

                if (uniqueItem.getDistributionPoint() != null) {
                    // The last distribution point link is taken before the distribution point is
                    // replaced below, so it keeps the previous location; the on-site inventory and
                    // delayed exchange step relies on that.
                    uniqueItem.setLastDistributionPointLink(new DistributionPointLink(uniqueItem.getDistributionPoint().getID()));
                }
                //Lets fill the rest info for Unique Item...
                long finishingMethodPLPC = pdProductListPerCustomer.getFinishingMethodForProductSizeFM(customerID, uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod() != null ? uniqueItem.getFinishingMethod().getID() : -1L);
                int ssAllowChangeFMForPool = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "ALLOWCHANGEFMFORPOOL");
                // With the setting 0 the finishing method comes from the customer product list,
                // falling back to the packing note line only when the list gives none (negative
                // id). Otherwise the line's method wins and is written back to the line when it
                // has none.
                if (ssAllowChangeFMForPool == 0) {
                    if (finishingMethodPLPC < 0 && pnl != null && pnl.getFinishingMethod() != null)
                        finishingMethodPLPC = pnl.getFinishingMethod().getID();
                    if (pnl != null) {
                        uniqueItem.setDistributionPoint(new DistributionPoint(pnl.getPackingNote().getDistributionPoint().getID()));
                        pdDistributionPoint.loadInfo(uniqueItem.getDistributionPoint());
                        pdDepartment.loadInfo(uniqueItem.getDistributionPoint().getDepartment());
                        uniqueItem.setFinishingMethod(new FinishingMethod(finishingMethodPLPC));
                    } else {
                        // Without a packing note line the import distribution point and finishing
                        // method are used as given, and may be null.
                        uniqueItem.setDistributionPoint(importDP);
                        uniqueItem.setFinishingMethod(importFM);
                    }
                } else {
                    if (pnl != null) {
                        if (pnl.getFinishingMethod() == null)
                            pnl.setFinishingMethod(new FinishingMethod(finishingMethodPLPC));
                        uniqueItem.setFinishingMethod(pnl.getFinishingMethod());
                        uniqueItem.setDistributionPoint(new DistributionPoint(pnl.getPackingNote().getDistributionPoint().getID()));
                        pdDistributionPoint.loadInfo(uniqueItem.getDistributionPoint());
                        pdDepartment.loadInfo(uniqueItem.getDistributionPoint().getDepartment());
                    } else {
                        finishingMethodPLPC = pdProductListPerCustomer.getFinishingMethodForProductSizeFM(customerID, uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod() != null ? uniqueItem.getFinishingMethod().getID() : -1L);
                        uniqueItem.setFinishingMethod(new FinishingMethod(finishingMethodPLPC));
                        uniqueItem.setDistributionPoint(importDP);
                    }
                }
                //If previous UnrelatedLoan was in unique item then update it too.
                if (uniqueItem.getUnrelatedLoan() != null) {
                    UnrelatedLoan unrelatedLoan = uniqueItem.getUnrelatedLoan();
                    pdUnrelatedLoan.loadInfo(unrelatedLoan);
                    unrelatedLoan.setReturnedQty(1 + unrelatedLoan.getReturnedQty());
                    unrelatedLoan.setReturnDate(currentDate);
                    pdUnrelatedLoan.storeInfo(unrelatedLoan);
                    uniqueItem.setUnrelatedLoan(null);
                }

                //Refill UniqueItem unrelated loan from the packing note line.
                if (pnl != null && pnl.getPackingNote().getOrigin()==5) {
                    UnrelatedLoan unrelatedLoan = ((UnrelatedLoan)pdUnrelatedLoan.getUnrelatedLoanForPackingNoteLine(pnl.getID()));
                    if (unrelatedLoan != null) {
                        uniqueItem.setUnrelatedLoan(unrelatedLoan);
                    }
                }
                DeliveryScan deliveryScan = fillDeliveryScan(uniqueItem, pnl, timestamp, customerID, importDP, fromStock);
                // The delivery scan must point at the note's distribution point; a mismatch is
                // logged and overwritten rather than rejected.
                if (deliveryScan.getDistributionPointLink().getID() != pn.getDistributionPoint().getID()) {
                    ExceptionHandlerServer
                            .addToLogOnly("--processOutScanOnDeliveryNote, find ds.distrpoint!=pn.distrpoint. Fixed by updating ds with pn.distributionpoint: " +
                                    pn.getDistributionPoint().getID());
                    deliveryScan.setDistributionPointLink(new DistributionPointLink(pn.getDistributionPoint().getID()));
                }
                if (importDP != null && scanByRoute){
                    Route outgoingRoute = null;
                    Date routeDate = currentDate;
                    try {
                        DeliveryPoint delPoint = new DeliveryPoint(deliveryScan.getDeliveryPointLink().getID());
                        boolean hasStops =  pdRouteStop.getNoOfRouteStopsForCustomer(customerID, delPoint.getID(), plantProcess==null? getSession().getCurrentBusinessUnit().getPlant().getID() : plantProcess.getPlant().getID()) == 0 ? false :true;
                        // Walks forward over delivery dates for at most 365 tries, adding one day
                        // when a date has no route stop, and stops at the first stop found.
                        // Nothing is tried when the customer has no stops at this delivery point.
                        for (int count=0; hasStops && count < 365 && outgoingRoute==null; count++) {
                            // calculate outgoingDate
                            routeDate = deliverySchemeProcedures.getNextDeliveryDate(routeDate, customerID, -1L, 2, false, false);
                            RouteStop routeStop = deliverySchemeProcedures.getRouteStopForCustomer(routeDate, customerID, delPoint.getID(), plantProcess==null? null : plantProcess.getPlant(), 0L);
                            if (routeStop != null) {
                                outgoingRoute = routeStop.getRoute();
                                ArrayList rs = new ArrayList();
                                rs.add(routeStop);
                                outgoingRoute.setAllRouteStops(rs);
                            } else {
                                routeDate = ABSDateUtils.getDatePlusDays(routeDate,1);
                            }
                        }
                    } catch (Exception e) {
                        ExceptionHandlerServer.handle(e);
                    }
                    if (outgoingRoute != null) {
                        deliveryScan.setRouteControl(pdRouteControl.getRouteControlForRouteAndDate(outgoingRoute.getID(), routeDate));
                    }
                }
                Scan scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);
                fillScan(scan, uniqueItem, pnl, timestamp, customerID, importDP);
                if (systemSettingsAndModulesMgr.getBooleanSettingValue("BPASHOW2STEPPACK")) {
                    scan.setStay(new Stay(uniqueItem.getStay().getID()));
                }
                // The item is stored before the web service transaction is made, and the scan id
                // is attached to that transaction only after the scan is created.
                pdUniqueItem.storeInfo(uniqueItem);
                webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(uniqueItem, "U", -1L);
                pdUniqueItemLoss.updateReturnedDateForInscan(uniqueItem.getID(), Date.valueOf(LocalDate.now()));
                getFlagsForMultipleDialogs();
                updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"));
                pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());
                // With shouldCreateDeliveryScan false the delivery scan is built and adjusted but
                // never saved.
                if (shouldCreateDeliveryScan){
                    pdDeliveryScan.create(deliveryScan);
                }
                scan.setAllFlags(scanFlags);
                pdScan.create(scan);
                pdWebServiceTransaction.updateScanID(webServiceTransactionID, scan.getID());
                if (uniqueItem.getPoolItem() == 3) {
                    updatePackContentsForOutscanDeliveyNotes(uniqueItem.getID(), customerID,
                            pnl, pn, currentDate, timestamp, importDP, transactionTypeID, webServiceTransactionID);
                }
                int settingPackLabelPrinting = 0;
                // A missing or unreadable pack label setting is treated as 0, which turns off pack
                // reassignment and label line linking.
                try {
                    settingPackLabelPrinting = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "PACKLABELPRINTING");
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                    settingPackLabelPrinting = 0;
                }
                UniqueORPack up = null;
                if (settingPackLabelPrinting > 0 && uniqueItem.getPoolItem() == 3) {
                    up = new UniqueORPack(uniqueItem.getID());
                    pdUniqueORPack.load(up);
                    if (up.getAssemblePackingNoteLine() != null) {
                        PackingNoteLine pnlAssembled = up.getAssemblePackingNoteLine();
                        pdPackingNoteLine.load(pnlAssembled);
                        // The pack was assembled for another line; its count moves to this line.
                        // When this line is already full, an undelivered pack of this line is
                        // given the other line instead, so both counts stay the same. The other
                        // line's count never goes below 0.
                        if (pnl.getID() != pnlAssembled.getID()) {
                            if (pnl.getAssembledQuantity() >= pnl.getToBeDeliveredAmount()) {
                                long m_SwapPACK_ID = pdUniqueORPack.findNotDeliveredUniqueORPackIdForPackingNoteLine(pnl.getID());
                                if (m_SwapPACK_ID > 0) {
                                    // if another OR_PACK has been scanned for delivery
                                    // with the same contents
                                    // with this OR_PACK swap their OR_PACKCONTENTS
                                    pdUniqueORPack.updateColumn("UNIQUEORPACK", "UNIQUEITEM_ID", Long.valueOf(m_SwapPACK_ID),
                                                                "ASSEMBLYPACKINGNOTELINE_ID", Long.valueOf(pnlAssembled.getID()), Types.NUMERIC);
                                } else {
                                    if (pnlAssembled.getAssembledQuantity() > 0) {
                                        pnlAssembled.setAssembledQuantity(pnlAssembled.getAssembledQuantity() - 1);
                                        pdPackingNoteLine.store(pnlAssembled);
                                    }
                                    pnl.setAssembledQuantity(pnl.getAssembledQuantity() + 1);
                                }
                            } else {
                                if (pnlAssembled.getAssembledQuantity() > 0) {
                                    pnlAssembled.setAssembledQuantity(pnlAssembled.getAssembledQuantity() - 1);
                                    pdPackingNoteLine.store(pnlAssembled);
                                }
                                pnl.setAssembledQuantity(pnl.getAssembledQuantity() + 1);
                            }
                            up.setAssemblePackingNoteLine(pnl);
                        }
                    }
                }
                ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(currentDate, pn.getCustomer().getID(), uniqueItem.getProduct().getID(),
                        uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), -1, false, true);
                // Stays -1 when updatePackingNoteLine is false, so the returned map key is -1 and
                // the pack is not relinked below.
                long id = -1;
                if (updatePackingNoteLine) {
                    if (setPutUpType) {
                        pnl.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(pn.getDeliveryDate(),
                                pn.getCustomer().getID(), pnl.getProduct().getID(),
                                pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID()));
                    }
                    if (plpc != null) {
                        fillPNLNoChargeGDPool(pnl, uniqueItem, deliveryScan.isChargeWashing(), plpc.getBillingMethod(),
                                plpc.getChargeWashesOnlyForCOG());
                    }
                    // A line id above 0 already exists and is stored; otherwise it is created
                    // after the delivery scheme fields are filled.
                    if (pnl.getID() > 0) {
                        pdPackingNoteLine.store(pnl);
                        id = pnl.getID();
                    } else {
                        deliveryService.createPackingNoteLinePerDeliveryScheme(pnl, pnl.getPackingNote());
                        id = pdPackingNoteLine.create(pnl);
                    }
                    pdPackContents.createPNLContentForORPack(pnl, uniqueItem);
                    if (statusChanged) {
                        pdPackingNote.updatePackingNoteStatus(pnl.getPackingNote().getID(), pnl.getPackingNote().getStatus().getID());
                    }
                }
                if (up != null) {
                    pdUniqueORPack.storeInfo(up);
                }
                if (uniqueItem.getPoolItem() == 3) {
                    UniqueORPack up2 = new UniqueORPack(uniqueItem.getID());
                    pdUniqueORPack.loadInfo(up2);
                    up2.setDeliveryTimestamp(Timestamp.valueOf(LocalDateTime.now()));
                    up2.setDeliveryEmployee(pn.getEmployee());
                    if (settingPackLabelPrinting > 0 && id > 0) {
                        up2.setAssemblePackingNoteLine(new PackingNoteLine(id));
                    }
                    pdUniqueORPack.storeInfo(up2);
                }
                boolean recOnSiteInv = systemSettingsAndModulesMgr.getBooleanSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "RECORDONSITEINVENTORY");
                // Delivery labels are printed only for type 3 items whose product list entry has a
                // layout and whose workstation has label printers; any error is handled so it
                // never stops the out-scan.
                if (uniqueItem.getPoolItem() == 3 && plpc != null && plpc.getDeliveryLabelLayout() != null && getSession().getWorkstation().getWorkstationLabelPrinters() != null && getSession().getWorkstation().getWorkstationLabelPrinters().size() > 0) {
                    try {
                        long labelLayoutID = -1L;
                        if (plpc.getDeliveryLabelLayout() != null)
                            labelLayoutID = plpc.getDeliveryLabelLayout().getID();
                        long labelPrinterID = scanService.getConfiguredLabelPrinterID(labelLayoutID);
                        if (labelPrinterID != -1 && labelLayoutID !=-1) {
                            uniqueItem.setRelatedCustomer(new Customer(customerID));
                            pdCustomer.loadInfo(uniqueItem.getRelatedCustomer());
                            pdFinishingMethod.loadInfo(uniqueItem.getFinishingMethod());
                            pdDeliveryPoint.loadInfo(uniqueItem.getDistributionPoint().getDeliveryPoint());
                            pdProduct.load(uniqueItem.getProduct());
                            // The plant is loaded through the business unit when it is not already
                            // present on the item.
                            if (uniqueItem.getBusinessUnit().getPlant() != null) {
                                pdPlant.loadInfo(uniqueItem.getBusinessUnit().getPlant());
                            } else {
                                pdBusinessUnit.load(uniqueItem.getBusinessUnit());
                                pdPlant.loadInfo(uniqueItem.getBusinessUnit().getPlant());
                            }
                            labelsList.add(applicationAccessService.createPrinterQueueRecord(uniqueItem, 7, labelPrinterID, labelLayoutID, 1, null, 0, null,false, false));
                        }
                    } catch (Exception e) {
                        ExceptionHandlerServer.handle(e);
                    }
                }
                // An unchanged stay means the item was already out; it is moved from its last
                // distribution point, so on-site inventory is adjusted and, for delayed even
                // exchange, one replacement is recorded for the old point when it differs from the
                // note's point.
                if (uniqueItem.getPrevStay().getID() == uniqueItem.getStay().getID() && uniqueItem.getLastDistributionPointLink() != null) {
                    DistributionPoint dip = new DistributionPoint(uniqueItem.getLastDistributionPointLink().getID());
                    Customer cust = new Customer(pdDistributionPoint.getCustomerOfDistributionPoint(dip.getID()));
                    if (recOnSiteInv) {
                        pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(currentDate, cust.getID(), dip.getID(), uniqueItem.getProduct().getID(),
                                uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), 5, null, -1);
                    }
                    plpc = pdProductListPerCustomer.getProductListPerCustomer(currentDate, cust.getID(), uniqueItem.getProduct().getID(),
                            uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), -1, false, true);
                    DistributionPoint packingNoteDistributionPoint = pnl.getPackingNote().getDistributionPoint();
                    if (plpc != null && plpc.getDelayedEvenExchange() > 0 && packingNoteDistributionPoint != null &&
                            (packingNoteDistributionPoint.getID()) != uniqueItem.getLastDistributionPointLink().getID() &&
                            (m_GeneralPoolOrdering != 1 || !pdScan.ExistsIssueScanPool(uniqueItem.getID()))) {
                        DeliveryVariations delVars = new DeliveryVariations(-1L);
                        delVars.setDistributionPoint(dip);
                        delVars.setProduct(uniqueItem.getProduct());
                        delVars.setSizeDefinition(uniqueItem.getSizeDefinition());
                        delVars.setFinishingMethod(uniqueItem.getFinishingMethod());
                        delVars.setDeliveryDate(pnl.getPackingNote().getDeliveryDate());
                        delVars.setAmount(1);
                        delVars.setFixedAmount(false);
                        delVars.setProcessed(false);
                        delVars.setCauseNote(pnl.getPackingNote());
                        delVars.setOrigin(1);
                        delVars.setUpdateRentQty(false);
                        pdDeliveryVariations.createOrStoreDV(delVars, true);

                    }
                }
                if (useBatchJob){
                    pdProduct.loadInfo(uniqueItem.getProduct());
                    PlantDepartment plantDepartment = new PlantDepartment(getSession().getWorkstation().getPlantDepartment().getID());
                    pdPlantDepartment.load(plantDepartment);
                    this.createOptimaHistory(uniqueItem.getProduct(), 1.0, true, plantDepartment);
                }
                hm.put(id, labelsList);
                return hm;
            } else {
                //Uniqueitem was not accepted....
                Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 0L);
                scan.setQualityGrade(null);
                scan.setReasonCode(null);
                updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"));
                scan.setAllFlags(scanFlags);
                pdScan.create(scan);
                long id = -1;
                hm.put(id, labelsList);
                return hm;
            }
        } else {
            throw new ScanException(res.getString("msgUnique_item_is_not"));
        }
    }
    
    private DeliveryScan fillDeliveryScan(UniqueItemPool uniqueItem, PackingNoteLine pnl, Timestamp timestamp, long customerID, DistributionPoint importDP, boolean fromStock)
        throws ServerArchipelException
    {
    	DeliveryScan deliveryScan = new DeliveryScan();
    	deliveryScan.setBusinessUnit(getSession().getCurrentBusinessUnit());
    	deliveryScan.setScanTimeStamp(timestamp);
    	deliveryScan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
    	deliveryScan.setCustomerLink(new CustomerLink(customerID));
        deliveryScan.setWearerEmploymentLink(null);
        deliveryScan.setDistributionPointLink(new DistributionPointLink(uniqueItem.getDistributionPoint().getID()));
        if (pnl != null)
            deliveryScan.setDeliveryPointLink(new DeliveryPointLink(pnl.getPackingNote().getDeliveryPoint().getID()));
        if (importDP!=null)
            deliveryScan.setDeliveryPointLink(new DeliveryPointLink(importDP.getDeliveryPoint().getID()));

        deliveryScan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
        deliveryScan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
        deliveryScan.setFinishingMethod(uniqueItem.getFinishingMethod());
        if (fromStock)
        {
          deliveryScan.setFromStock(true);
          deliveryScan.setPreviousStay(null);
        }
        else
        {
          deliveryScan.setPreviousStay(uniqueItem.getPrevStay());
        }
        deliveryScan.setReasonCode(null);

        deliveryScan.setPlantDepartment(new PlantDepartment(getPlantDepartmentID()));

        deliveryScan.setChargeWashing(determineDeliveryScanChargeWashing(deliveryScan, uniqueItem));
        if (pnl != null)
          deliveryScan.setPackingNote(pnl.getPackingNote());

        if (hasInternalCalc)
          deliveryScan.setInternalProcessingBU(getSession().getCurrentBusinessUnit());

        deliveryScan.setScanStation(getSession().getWorkstationCode());
        return deliveryScan;
    }

    private void updatePackContentsForOutscanDeliveyNotes(long uniqueItemID, long customerID, PackingNoteLine pnl, PackingNote pn, Date currentDate, Timestamp timestamp, DistributionPoint importDP, long transactionTypeID, long webServiceTransactionID)
        throws ServerArchipelException
    {
    	ArrayList uniqueItems = pdUniqueORPack.getUniqueItemsFromUPUC(uniqueItemID);
        UniqueItemPool ui = null;
        UniqueORPack up = null;
        long finishingMethodPLPC;
        Iterator it = uniqueItems.iterator();
        ArrayList<DeliveryScan> deliveryScans = null;
        ArrayList<Scan> scans = null;
        while (it.hasNext())
        {
            // Each entry is treated as a UniqueItemPool whether it is a loose item or a nested
            // pack; pool item 3 marks a pack and takes the branch below.
            ui = (UniqueItemPool)it.next();
            pdUniqueItem.loadInfo(ui);
            finishingMethodPLPC = pdProductListPerCustomer.getFinishingMethodForProductSizeFM(customerID, ui.getProduct().getID(), ui.getSizeDefinition().getID(), ui.getFinishingMethod().getID());
            // A negative result means the customer's product list has no finishing method for this
            // product, size and method, so the packing note line's method is used instead; if
            // neither gives one, the negative value stays and is still applied below when a line
            // is present.
            if (finishingMethodPLPC < 0)
                if (pnl != null && pnl.getFinishingMethod() != null)
                    finishingMethodPLPC = pnl.getFinishingMethod().getID();
            
            // A pack moves to stay (3, 20) and status OR/40 and gets the delivery time and
            // employee of the packing note, while an item moves to stay (1, 20) with the outscan
            // fields below.
            if (ui.getPoolItem() == 3)
            {
                up = new UniqueORPack(ui.getID());
                pdUniqueORPack.loadInfo(up);
                up.setDeliveryTimestamp(new Timestamp(currentDate.getTime()));
                up.setDeliveryEmployee(pn.getEmployee());
                pdUniqueORPack.storeInfo(up);
                ui.setPrevStay(ui.getStay());
                ui.setStayChangeDate(timestamp);
                long stayId = appServerCache.getStayID(3, 20, getSession().getLocale());
                ui.setStay(new Stay(stayId));
                ui.setPrevStatus(ui.getStatus());
                long statusId = appServerCache.getStatusID("OR", "40", getSession().getLocale());
                Status s = new Status(statusId);
                s.setStatusType("OR");
                s.setCode("40");
                ui.setStatus(s);
                ui.setStatusChangeDate(timestamp);
                // Nested pack: process its contents as well
                updatePackContentsForOutscanDeliveyNotes(ui.getID(), customerID, pnl, pn, currentDate, timestamp, importDP, transactionTypeID, webServiceTransactionID);

            }
            else
            {
                ui.setPrevStay(ui.getStay());
                long stayId = appServerCache.getStayID(1, 20, getSession().getLocale());
                ui.setStayChangeDate(timestamp);
                ui.setStay(new Stay(stayId));
                ui.setPrevStatus(ui.getStatus());
                ui.setLastScanDate(timestamp);
                ui.setLastOutScanDate(timestamp);
                ui.setLastDeliveryNoteNumber(pn.getNoteNumber());
                // Washes are counted here only when counting is configured at outscan ('O'); with
                // 'I' this path never increments.
                if (getCountWashesAt()=='O')
                  ui.setWashesTotal(ui.getWashesTotal() + 1);
                ui.setDeliveryFromStock(false);
                ui.setPlannedDeliveryDate(null);
                if (pnl != null)
                    ui.setFinishingMethod(new FinishingMethod(finishingMethodPLPC));
                else
                {
                    long plpcFinMet = pdProductListPerCustomer.getPLPCFinishingMethod(customerID, ui.getProduct().getID(), ui.getSizeDefinition().getID());
                    if (plpcFinMet > 0)
                        ui.setFinishingMethod(new FinishingMethod(plpcFinMet));
                }
                ui.setActiveStockLocation(null);
                // Removable flags are deleted straight away, apart from the batch update below.
                pdUniqueItemFlag.deleteUPUCRemovableFlags(ui.getID());
            }

            if (ui.getDistributionPoint() != null)
                ui.setLastDistributionPointLink(new DistributionPointLink(ui.getDistributionPoint().getID()));

            // The previous distribution point is saved first, because this line overwrites it with
            // the packing note's point.
            ui.setDistributionPoint(new DistributionPoint(pn.getDistributionPoint().getID()));
            pdDistributionPoint.loadInfo(ui.getDistributionPoint());
            pdDepartment.loadInfo(ui.getDistributionPoint().getDepartment());
            UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo(ui.getID());
            ui.setUniqueItemFixedInfo(uniqueItemFixedInfo);
            pdUniqueItemFixedInfo.loadInfo(uniqueItemFixedInfo);
            if (ui.getRelatedCustomer() != null)
                ui.setRelatedCustomer(pdCustomer.getCustomerMinimalInfo(ui.getRelatedCustomer().getID()));

            // The from-stock value is read after the item branch has already set it to false for
            // non-pack items, so only packs can pass true here.
            DeliveryScan ds = fillDeliveryScan(ui, pnl, timestamp, customerID, importDP, ui.isDeliveryFromStock());
            if (deliveryScans == null)
                deliveryScans = new ArrayList<DeliveryScan>();
            deliveryScans.add(ds);

            Scan s = ui.makeScan(getSession().toUserSession(), transactionTypeID);
            fillScan(s, ui, pnl, timestamp, customerID, importDP);
            if (scans == null)
                scans = new ArrayList<Scan>();
            scans.add(s);
        }
        // Both lists are filled together, so a non-null scans list means at least one item was
        // found; an empty pack writes nothing.
        if (scans != null && deliveryScans != null)
        {
            pdDeliveryScan.batchInsertDeliveryScans(deliveryScans); 
            pdScan.batchInsertScans(scans, webServiceTransactionID);
            pdUniqueItem.batchUpdate(uniqueItems); 
            // Only the last inserted scan's ID is linked to the web service transaction, and only
            // when the batch insert gave it a positive ID.
            if (webServiceTransactionID > 0)
                if (scans.get(scans.size() - 1).getID() > 0)
                    pdWebServiceTransaction.updateScanID(webServiceTransactionID, scans.get(scans.size()-1).getID());
        }
    }
    
    protected void createGDTransaction(UniqueItemPool uniqueItem, DistributionPoint dp, GarmentDispenser gd)
        throws ServerArchipelException
    {
      long gdTransactionStatusID = appServerCache.getStatusID("GD", "10", getSession().getLocale());
      Timestamp now = Timestamp.valueOf(LocalDateTime.now());
  		GDTransaction gdTransaction = new GDTransaction();
  		gdTransaction.setCustomer(dp.getDepartment().getCustomer());
  		gdTransaction.setGdTransactionType(21);
  		gdTransaction.setCreationDate(now);
  		gdTransaction.setStatus(new Status(gdTransactionStatusID));
  		gdTransaction.setGarmentDispenserCode(gd.getCode());
  		gdTransaction.setPrimaryID(uniqueItem.getPrimaryID());
  		// With no earlier outscan, the issue date falls back to today.
  		gdTransaction.setLastIssueDate(uniqueItem.getLastOutScanDate() == null ? ABSDateUtils.fromTimestampToDate(now) : ABSDateUtils.fromTimestampToDate(uniqueItem.getLastOutScanDate()));
  		gdTransaction.setProductCode(uniqueItem.getProduct().getCode());
  		gdTransaction.setSizeCode(uniqueItem.getSizeDefinition().getCode());
  		gdTransaction.setNumberOfWashings(0L);
  		gdTransaction.setBusinessUnit(uniqueItem.getBusinessUnit());
  		gdTransaction.setChangesPerWeek(0);
  		gdTransaction.setPersonalizedItem(false);
  		gdTransaction.setCredit(0);
  		gdTransaction.setCustomerOwned(false);
  		pdGDTransaction.create(gdTransaction);
    }

    public void fillScan(Scan scan, UniqueItemPool uniqueItem, PackingNoteLine pnl, Timestamp timestamp, long customerID, DistributionPoint importDP)
        throws ServerArchipelException
    {
    	// The stay is taken from the item's pool item type with code 20, the same stay the outscan
    	// gives it, so the scan records where the item ends up.
    	scan.setStay(new Stay(appServerCache.getStayID(uniqueItem.getPoolItem(), 20, getSession().getLocale())));
    	scan.setIssueDate(uniqueItem.getUniqueItemFixedInfo().getLastIssueDate());
    	scan.setQualityGrade(null);
    	scan.setReasonCode(null);
        if (pnl != null)
            scan.setLastDeliveryNoteNumber(pnl.getPackingNote().getNoteNumber());

        if (pnl != null && pnl.getPackingNote().getRoute() != null)
            scan.setRoute(pnl.getPackingNote().getRoute());
        else
            scan.setRoute(null);
        
        scan.setCustomerLink(new CustomerLink(customerID));

        // The scan timestamp is only replaced for imported deliveries; otherwise the value set by
        // makeScan stays.
        if(importDP != null)
          scan.setScanTimestamp(timestamp);
    }
    
    /**
     * This is the usual call: accept, push the scan timestamp forward, and use the standard
     * procedure.
     */
    public ArrayList processActiveStockOutScan(UniqueItemPool uniqueItem, ArrayList scanFlags)
            throws ServerArchipelException
    {
        return processActiveStockOutScan(uniqueItem, scanFlags, true, true, false);
    }
    
	/**
	 * Returns the print queue records created for the active stock label. The list is empty when
	 * no label is due or printing fails.
	 */
	public ArrayList processActiveStockOutScan(UniqueItemPool uniqueItem, ArrayList scanFlags, boolean accept, boolean incTimestamp, boolean alternativeProcedure)
		throws ServerArchipelException
	{
		long webServiceTransactionID = -1;
		Flag flagMaxWashes = getAutomaticFlag(1);
		char countWashesAt = getCountWashesAt();
		int outscanAllowHourInterval = getOutscanAllowHourInterval();
		if (accept)
		{
			Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
			Date currentDate = Date.valueOf(LocalDate.now());
		                
			// The delivered count is raised and stored before the item changes, so a failure
			// further down leaves this count already raised.
			activeStockDelivery.setQuantityDelivered(activeStockDelivery.getQuantityDelivered() + 1);
			pdActiveStockDelivery.storeInfo(activeStockDelivery);
			
			if (!alternativeProcedure)
			{
				// If no detail is preloaded, a new one is made with info 1; a preloaded detail is
				// marked 5 instead.
				if (activeStockDeliveryDetail == null)
				{
					ActiveStockDeliveryDetail asdd = new ActiveStockDeliveryDetail();
					asdd.setActiveStockDelivery(activeStockDelivery);
					asdd.setUniqueID(uniqueItem.getPrimaryID());
					asdd.setActiveStockLocation(uniqueItem.getActiveStockLocation());
					asdd.setDetailInfo(1);
					pdActiveStockDeliveryDetail.create(asdd);
				}
				else
				{
					activeStockDeliveryDetail.setDetailInfo(5);
					pdActiveStockDeliveryDetail.store(activeStockDeliveryDetail);
				}
			}
			uniqueItem.setActiveStockLocation(null);
			uniqueItem.setLastOutScanDate(timestamp);
			uniqueItem.setLastScanDate(timestamp);
			uniqueItem.setPrevStay(uniqueItem.getStay());
			uniqueItem.setStayChangeDate(timestamp);
			long stayID = appServerCache.getStayID(1, 20, getSession().getLocale());				
			uniqueItem.setStay(new Stay(stayID));
			
			// With outscan counting, the wash is counted unless the item came from stock on its
			// first issue. With inscan counting and an hour interval set, the wash is counted only
			// when the item was already in the outscan stay, meaning it is being outscanned again.
			if ((countWashesAt == 'O' && (!uniqueItem.isDeliveryFromStock() || (uniqueItem.getUniqueItemFixedInfo() != null && uniqueItem.getUniqueItemFixedInfo().getNumberOfIssues() > 1))) ||
					(countWashesAt == 'I' && outscanAllowHourInterval > 0 && uniqueItem.getPrevStay().getID() == stayID))
			{
				uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1); 
				
				int maxWashes = getMaxWashes(uniqueItem, null);
				// The flag is added only when the count exactly equals the limit, so a count that
				// has already passed it adds nothing; a limit of 0 means no limit.
				if (maxWashes != 0 && maxWashes == uniqueItem.getWashesTotal())
				{
					if (flagMaxWashes != null)
					{
						UniqueItemFlag uif = new UniqueItemFlag(flagMaxWashes.getID());
						uif.setFlagType((short) 1);
						uif.setStartDate(currentDate);
						uif.setDbFlag('I');
						if (uniqueItem.getAllUniqueItemFlags() == null)
							uniqueItem.setAllUniqueItemFlags(new ArrayList());
						// contains relies on UniqueItemFlag equality, so an existing flag with the
						// same ID is not added twice.
						if (!uniqueItem.getAllUniqueItemFlags().contains(uif))
							uniqueItem.getAllUniqueItemFlags().add(uif);
					}
				}
			}

			uniqueItem.setDeliveryFromStock(false);
			uniqueItem.setPlannedDeliveryDate(null);
			
            uniqueItem.setFinishingMethod(activeStockDelivery.getPackingNoteLine().getFinishingMethod());
            
			if (uniqueItem.getDistributionPoint() != null)
				uniqueItem.setLastDistributionPointLink(new DistributionPointLink(uniqueItem.getDistributionPoint().getID()));
			else
				uniqueItem.setLastDistributionPointLink(null);
			
			uniqueItem.setDistributionPoint(activeStockDelivery.getPackingNoteLine().getPackingNote().getDistributionPoint());
			pdUniqueItem.storeInfo(uniqueItem);
			
			// Make scan
			webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(uniqueItem, "U", -1);
			DeliveryScan deliveryScan = new DeliveryScan();
			deliveryScan.setBusinessUnit(getSession().getCurrentBusinessUnit());
			deliveryScan.setScanTimeStamp(timestamp);
			deliveryScan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
			deliveryScan.setCustomerLink(new CustomerLink(activeStockDelivery.getCustomer().getID()));
			deliveryScan.setWearerEmploymentLink(null);
			deliveryScan.setDistributionPointLink(new DistributionPointLink(activeStockDelivery.getPackingNoteLine().getPackingNote().getDistributionPoint().getID()));
			deliveryScan.setDeliveryPointLink(new DeliveryPointLink(activeStockDelivery.getPackingNoteLine().getPackingNote().getDeliveryPoint().getID()));
			deliveryScan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
			deliveryScan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
			deliveryScan.setFinishingMethod(uniqueItem.getFinishingMethod());
			deliveryScan.setRouteControl(activeStockDelivery.getRouteControl());
			deliveryScan.setPackingNote(activeStockDelivery.getPackingNoteLine().getPackingNote());
			deliveryScan.setFromStock(false);
			deliveryScan.setPreviousStay(uniqueItem.getPrevStay());
			deliveryScan.setReasonCode(null);
			deliveryScan.setPlantDepartment(activeStockDelivery.getPackingNoteLine().getPackingNote().getPlantDepartment());
			deliveryScan.setChargeWashing(true);
			if (hasInternalCalc)
				deliveryScan.setInternalProcessingBU(getSession().getCurrentBusinessUnit());
            deliveryScan.setScanStation(getSession().getWorkstationCode());
			pdDeliveryScan.create(deliveryScan);
			
			// 8 is the transaction type for this delivery scan, and the rejected path below uses
			// 0.
			Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 8L);
			if (incTimestamp)
        		scan.setScanTimestamp(new Timestamp(System.currentTimeMillis()+2000));
			scan.setCustomerLink(new CustomerLink(activeStockDelivery.getCustomer().getID()));
            scan.setWearerEmploymentLink(null);
            scan.setDaysLate(0);
            scan.setQualityGrade(null);
            scan.setReasonCode(null);
            scan.setRoute(activeStockDelivery.getRouteControl().getRoute());
            scan.setAllFlags(scanFlags);
			pdScan.create(scan);
			pdWebServiceTransaction.updateScanID(webServiceTransactionID, scan.getID());

			uniqueItem.getUniqueItemRoute().setPlannedOutRoute(activeStockDelivery.getRouteControl().getRoute());
			uniqueItem.getUniqueItemRoute().setPlannedOutDate(activeStockDelivery.getRouteControl().getDrivingDate());
			// An ID of 0 means the route row does not exist yet; it is created under the item's
			// own ID.
			if (uniqueItem.getUniqueItemRoute().getID() == 0)
			{
				uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
				pdUniqueItemRoute.create(uniqueItem.getUniqueItemRoute());
			}
			else
				pdUniqueItemRoute.store(uniqueItem.getUniqueItemRoute());
			
			// This loads flagOptionsPerDialog, which the next line reads. The rejected path below
			// reads the map without loading it first.
			getFlagsForMultipleDialogs();
			updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"));
			pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags()); 

			// Update packingnote
			PackingNoteLine pnl = activeStockDelivery.getPackingNoteLine();
			pdStatus.loadInfo(pnl.getPackingNote().getStatus());
			// The first delivery moves a packing note from status 10 to 20; notes in other
			// statuses are left as they are.
			if (pnl.getPackingNote().getStatus().getCode().equals("10"))
			{
				long statusID = appServerCache.getStatusID("PN", "20", getSession().getLocale());				
				pdPackingNote.updatePackingNoteStatus(pnl.getPackingNote().getID(), statusID);
			}

			// The packing status only moves forward to 3 and is never lowered.
			if (activeStockDelivery.getRouteControl().getPackingstatus() < 3)
			{
				activeStockDelivery.getRouteControl().setPackingstatus(3);
				pdRouteControl.store(activeStockDelivery.getRouteControl());
			}
			
	        pnl.setDeliveredAmount(pnl.getDeliveredAmount() + 1);
	        if (uniqueItem.isCustomerOwned())
	          pnl.setDeliveredCogQty(pnl.getDeliveredCogQty() + 1);

	        // The line is locked, and its stored user and timestamp are copied in, before storing,
	        // so the store matches the current row version.
	        POUpdateInfo po = pdPackingNoteLine.lockAndGetUpdateInfo(pnl);
	        pnl.setSystemUserID(po.getSystemUserID());
	        pnl.setTimestamp(po.getTimestamp());
	        pdPackingNoteLine.store(pnl);
		}
		else
		{
			Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 0L);
		    scan.setQualityGrade(null);
		    scan.setReasonCode(null);
		    updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"));
			scan.setAllFlags(scanFlags);
			pdScan.create(scan);
		}
        ArrayList printQueuesToReturn=new ArrayList();
		// No label is printed for the alternative procedure or for the HUE storage module, and
		// none when the business unit has no active stock layout.
		if (!alternativeProcedure && !"HUE".equals(matStorageModuleValue) && getSession().getCurrentBusinessUnit().getLabelLayoutActiveStock() != null)
        {
            try
            {
                long labelLayoutID = getSession().getCurrentBusinessUnit().getLabelLayoutActiveStock().getID();
                long labelPrinterID = scanService.getConfiguredLabelPrinterID(labelLayoutID);
                // -1 means no printer is configured for the layout.
                if (labelPrinterID != -1 && labelLayoutID != -1)
                	printQueuesToReturn.add(applicationAccessService.createPrinterQueueRecord(uniqueItem, 1, labelPrinterID, labelLayoutID, 1, false));
                
            }
            catch (Exception e)
            {
                // A printing error is handled here and not rethrown, so the scan that was already
                // written stays and the list returned is empty.
                ExceptionHandlerServer.handle(e);
            }
        }
		return printQueuesToReturn;
	}


	/**
	 * Flag garment
	 *
	 * @throws ServerArchipelException
	 */
	private void procedureQuitMat(UniqueItem uniqueItem) throws ServerArchipelException
	{
		//get Quit Mat autoFlag
		Flag flag = null;
		try
		{
			// A failed lookup is passed to the exception handler and leaves flag null, which later
			// skips the whole quit mat check.
			flag = appServerCache.getAutoFlag(13);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}

		DistributionPoint dip = null;
		if (uniqueItem instanceof UniqueItemPool)
		{
			if (((UniqueItemPool) uniqueItem).getLastDistributionPointLink() != null)
				dip = new DistributionPoint(((UniqueItemPool) uniqueItem).getLastDistributionPointLink().getID());
		}
		else if (uniqueItem instanceof UniqueItemNonPool)
		{
			dip = (((UniqueItemNonPool) uniqueItem).getWearerEmployment()).getDistributionPoint();
		}

		// Check for presence of "QuitMatsFlaggedToBeFlagged" in RentalQuantityAbjustment Object and automatically set it
		if (useMatStorage && flag != null && uniqueItem.getProduct().isStoreActiveStockLocation() && uniqueItem.getRelatedCustomer() != null && dip != null)
		{
			// -1 stands for an item without finishing method in the product list and laundry count
			// lookups.
			long fmID = -1;
			if (uniqueItem.getFinishingMethod() != null)
				fmID = uniqueItem.getFinishingMethod().getID();
			long plpdpID = pdProductListPerDistributionPoint.getPLPDPID(dip.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), fmID);

			// With no list line for the item's own distribution point, the first line found for
			// the customer is used, and its distribution point replaces the one taken from the
			// item.
			if (plpdpID <= 0)
			{
				ArrayList all = pdProductListPerDistributionPoint.getAllPLPDP(uniqueItem.getRelatedCustomer().getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), fmID);
				if (all != null && !all.isEmpty())
				{
					plpdpID = ((ProductListPerDistributionPoint) all.get(0)).getID();
					dip = ((ProductListPerDistributionPoint) all.get(0)).getDistributionPoint();
				}
			}

			if (plpdpID > 0)
			{
				RentalQuantityAdjustment adj = pdRentalQuantityAdjustment.getRentalQuantityAdjustment(plpdpID);
				// A quit mat is flagged only while fewer have been flagged than are still to be
				// flagged, e.g. 2 flagged of 5 means up to 3 more items can get the flag.
				if (adj != null && adj.getQuitMatsFlagged() < adj.getQuitMatsToBeFlagged())
				{
					int qtyToBeDelivered = pdStandardDeliveryLine.getQtyToBeDeliveredForInscan(plpdpID);
					int qtyInLaundry = (int) pdUniqueItem.countUniqueItemsInLaundry(uniqueItem.getRelatedCustomer().getID(),
					                                                                uniqueItem.getProduct().getID(),
					                                                                uniqueItem.getSizeDefinition().getID(),
					                                                                fmID,
					                                                                uniqueItem.getID());
					// The flag is set only if the laundry already holds enough items to cover the
					// pending delivery quantity, so flagging this one does not leave the delivery
					// short; the count excludes the scanned item itself.
					if (qtyInLaundry >= qtyToBeDelivered)
					{
						UniqueItemFlag uif = new UniqueItemFlag(flag.getID());
						uif.setStartDate(Date.valueOf(LocalDate.now()));
						uif.setDbFlag('I');
						ArrayList flags = new ArrayList();
						flags.add(uif);
						try
						{
							// The counter is raised only after the flag is stored; on a unique
							// constraint violation both steps are skipped without an error, so the
							// counter is not raised for a flag that was not stored.
							pdUniqueItemFlag.storeAll(uniqueItem.getID(), flags);
							adj.setQuitMatsFlagged(adj.getQuitMatsFlagged() + 1);
							pdRentalQuantityAdjustment.store(adj);
						}
						catch (UniqueConstrainedException e)
						{
						}
					}
				}
			}
		}
	}

	public void processCheckPointScan(UniqueItem uniqueItem, ArrayList scanFlags, boolean accept, long qualityTestType_ID) throws ServerArchipelException
	{

		processCheckPointScan(uniqueItem, scanFlags, accept, qualityTestType_ID, null);
	}

	/**
	 * Accepted scans of pool type 3 or OR-pack contents only set the route date, register the
	 * OR-pack inscan with transaction type 6, commit and return, so no check point scan row is
	 * written and the OR-pack status update and temporary-assignment disconnect further down are
	 * skipped.
	 */
	public void processCheckPointScan(UniqueItem uniqueItem, ArrayList scanFlags, boolean accept, long qualityTestType_ID, Timestamp scanTime) throws ServerArchipelException
	{
		boolean scanByRoute = isScanByRoute();
		int deliveryDetermination = getDeliveryDetermination();
		Date currentDate = Date.valueOf(LocalDate.now());

		if (accept)
		{
			UniqueORPack uniqueORPack = pdProductORPack.isORPackContents(uniqueItem.getID(), true);

			if ((uniqueItem.getPoolItem() == 3) || (uniqueORPack != null))
			{
				// Delivery determination 0 means outscan: the planned out date is moved to the
				// last out date only when that date is today or later.
				if (deliveryDetermination == 0)
				{//Outscan
					if (uniqueItem.getUniqueItemRoute() != null)
					{
						Date lastOutDate = uniqueItem.getUniqueItemRoute().getLastOutDate();
						if (lastOutDate != null && ABSDateUtils.compareSQLDates(lastOutDate, currentDate) >= 0)
							uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueItem.getUniqueItemRoute().getLastOutDate());
					}
				}
				else
				{//Inscan
					// On inscan the delivery date is recomputed only when the planned out date has
					// already passed; a future planned date is kept.
					if (uniqueItem.getUniqueItemRoute() != null &&
							uniqueItem.getUniqueItemRoute().getPlannedOutDate() != null &&
							uniqueItem.getUniqueItemRoute().getPlannedOutDate().before(currentDate))
					{
						long param_plant_id = uniqueItem.getBusinessUnit().getPlant().getID();
						long param_customer_id = uniqueItem.getCustomer().getID();
						// This cast assumes a pool item, so an OR-pack content that is not a
						// UniqueItemPool fails here; the last distribution point wins over the
						// current one, and -1 is used when neither is set.
						long param_delpoint_id = (((UniqueItemPool) uniqueItem).getLastDistributionPoint() != null) ? ((UniqueItemPool) uniqueItem).getLastDistributionPoint().getID() : (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) ? ((UniqueItemPool) uniqueItem).getDistributionPoint().getID() : -1;
						long param_department_id = uniqueItem.getDepartment().getID();
						int param_typeofmerch = uniqueItem.getProduct().getTypeOfMerchandise();
						Date param_date = currentDate;
						ProductListPerCustomer plpc = null;
						// For OR-pack contents the processing business unit comes from the product
						// group and the product list line is taken from the pack's own product,
						// size and finishing method.
						if (uniqueORPack != null)
						{
							pdUniqueORPack.load(uniqueORPack);
							BusinessUnit bu = pdProduct.getProcessingBUByProductGroup(uniqueItem.getProduct().getID(),
							                                                          uniqueItem.getCustomer().getID());
							pdBusinessUnit.loadInfoAndPlant(bu);
							param_plant_id = bu.getPlant().getID();
							plpc =
							pdProductListPerCustomer.getProductListPerCustomer(null,
							                                                   uniqueItem.getCustomer().getID(),
							                                                   uniqueORPack.getProduct().getID(),
							                                                   uniqueORPack.getSizeDefinition().getID(),
							                                                   uniqueORPack.getFinishingMethod().getID());
						}
						else
						{
							plpc = pdProductListPerCustomer.getProductListPerCustomer(null,
							                                                          uniqueItem.getCustomer().getID(),
							                                                          uniqueItem.getProduct().getID(),
							                                                          uniqueItem.getSizeDefinition().getID(),
							                                                          uniqueItem.getFinishingMethod().getID());

						}
						if (plpc == null) throw new ServerArchipelException(res.getString("msgScanNoPLPC"));
						long param_plpc_id = plpc.getID();
						long param_distributionpoint_id = uniqueItem.getDistributionPointID();
						String param_log = "N";

						UniqueItemRoute uniqueitemroute =
						pdUniqueItemRoute.determineDeliveryDateRouteClean(param_plant_id,
						                                                  param_customer_id,
						                                                  param_delpoint_id,
						                                                  param_department_id,
						                                                  param_typeofmerch,
						                                                  param_date,
						                                                  param_plpc_id,
						                                                  param_distributionpoint_id,
						                                                  param_log,
						                                                  false);
						uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueitemroute.getPlannedOutDate());
					}
				}
				registerInscanORPack(uniqueItem, 6);
				Transaction.commit();
				return;
			}
			//INSCAN AT CHECK POINT
			ProductListPerCustomer plpc = null;
			DistributionPoint lastDP = null;

			// Location 2 on the current stay triggers the delivery variation check and the on-site
			// inventory decrease before the stay is replaced below.
			if (uniqueItem instanceof UniqueItemPool && (uniqueItem.getStay() != null) &&
					(uniqueItem.getStay().getLocation() == 2))
			{

				//dali se implementira nekoj delivery variation ili odma inscan
				lastDP = computeLastDistributionPoint(uniqueItem);

				plpc = getPLPCForUniqueItem(uniqueItem, currentDate);
				if (shouldCreateDV(uniqueItem, plpc))
				{
					createDeliveryVariation(uniqueItem,plpc,lastDP,false,null);
				}

				decreaseOnSiteInventory(uniqueItem, currentDate, lastDP, plpc);
			}

			Timestamp timestamp = null;
			if (scanTime == null)
				timestamp = Timestamp.valueOf(LocalDateTime.now());
			else
				timestamp = scanTime;


			//Update uniqueItem properties
			if (uniqueItem instanceof UniqueItemPool)
				((UniqueItemPool) uniqueItem).setDistributionPoint(null);

			// The previous stay must be saved before it is overwritten, and the distribution point
			// was already read by computeLastDistributionPoint before it is cleared above.
			uniqueItem.setPrevStay(uniqueItem.getStay());
			uniqueItem.setStay(new Stay(appServerCache.getStayID(1, 33, getSession().getLocale())));
			uniqueItem.setStayChangeDate(timestamp);
			uniqueItem.setLastScanDate(timestamp);

			// The item moves to the current business unit only when that unit is an OR or
			// servicing unit, and, with the internal calculation module active, only for products
			// allowing OR-pack contents.
			if (uniqueItem.getBusinessUnit() != null &&
					uniqueItem.getBusinessUnit().getID() != getSession().getCurrentBusinessUnit().getID()
					&& getSession().getCurrentBusinessUnit().isOrServicingBU()
					&& (!systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC) || uniqueItem.getProduct().getOrPackContentsAllowed() != 0))

				uniqueItem.setBusinessUnit(getSession().getCurrentBusinessUnit());

			pdUniqueItem.storeInfo(uniqueItem);
			// construct Scan object
			long transactionTypeID;
			// A quality test type of -1 means no failure code was received at the check point.
			if (qualityTestType_ID == -1)
				transactionTypeID = 6L;  //"inscan at check point"
			else
				transactionTypeID = 63L;  //"inscan after received failurecode at check point"

			Scan scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);

			if (CustomerCode.SGS.getCode().equalsIgnoreCase(companyName))
				pdUniqueItem.updateWashesTotal(uniqueItem.getID(), scan.getScanTimestamp());

			if (qualityTestType_ID != -1)
				scan.setQualityTestType(new QualityTestType(qualityTestType_ID));
			scan.setReasonCode(null);

			if (uniqueItem instanceof UniqueItemPool)
			{
				scan.setCustomerLink(null);
				DistributionPointLink distributionPointLink = ((UniqueItemPool) uniqueItem).getLastDistributionPointLink();
				Customer customer = ((UniqueItemPool) uniqueItem).getLastCustomer();
				if (customer != null)
				{
					scan.setCustomerLink(new CustomerLink(customer.getID()));
				}
				scan.setDistributionPointLink(distributionPointLink);
			}
			else
			{
				((UniqueItemNonPool) uniqueItem).setDepositStockLocation("");
				pdUniqueItemNonPool.storeInfo((UniqueItemNonPool) uniqueItem);
			}

			if (uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getPlannedOutRoute() != null)
				scan.setRoute(uniqueItem.getUniqueItemRoute().getPlannedOutRoute());

			if (scanByRoute)
			{
				// Provera za non pool artikl ili dds pool artikl
				logger.debug("processCheckPointScan: is scan by route");
				// The route is null in this branch, so calling it here fails with a
				// NullPointerException.
				if (uniqueItem.getUniqueItemRoute() == null)
				{
					//create new
					uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
					pdUniqueItemRoute.create(uniqueItem.getUniqueItemRoute());
				}
				else
				{
					logger.debug("processCheckPointScan: route not null");
					uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());

					// A failed lookup is ignored and leaves 0, which is treated like an item
					// without a planned route.
					long idPlannedRoute = 0;
					try
					{
						idPlannedRoute = HelperService.getIDByCode("UNIQUEITEMROUTE", "UNIQUEITEM_ID",
						                                           "PLANNEDOUTROUTE_ID", uniqueItem.getID());
					}
					catch (Exception e)
					{
					}

					// Non-pool items without a planned route take the last out date, stop and
					// route when that date is today or later.
					if (idPlannedRoute == 0 && !(uniqueItem instanceof UniqueItemPool))
					{
						Date lastOutDate = uniqueItem.getUniqueItemRoute().getLastOutDate();
						if (lastOutDate != null && ABSDateUtils.compareSQLDates(lastOutDate, currentDate) >= 0)
						{
							uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueItem.getUniqueItemRoute().getLastOutDate());
							uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueItem.getUniqueItemRoute().getLastOutStop());
							uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueItem.getUniqueItemRoute().getLastOutRoute());
						}
						pdUniqueItemRoute.createOrStoreInscan(uniqueItem.getUniqueItemRoute());
					}
					else if (deliveryDetermination == 1 &&
							!(uniqueItem instanceof UniqueItemPool) &&
							uniqueItem.getUniqueItemRoute().getPlannedOutDate().before(currentDate))
					{
						//if we have deliveryDeterm = Inscan, every next scan on check point i need to update the delivery date
						//only if that date have past...of coz
						if (uniqueItem.getBusinessUnit().getPlant() == null)
							pdBusinessUnit.load(uniqueItem.getBusinessUnit());
						long param_plant_id = uniqueItem.getBusinessUnit().getPlant().getID();
						long param_customer_id = uniqueItem.getCustomer().getID();
						long param_delpoint_id = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint().getID();
						long param_department_id = uniqueItem.getDepartment().getID();
						int param_typeofmerch = uniqueItem.getProduct().getTypeOfMerchandise();
						Date param_date = currentDate;

						if (plpc == null)
							plpc = getPLPCForUniqueItem(uniqueItem, currentDate);

						long param_plpc_id = plpc.getID();

						long param_distributionpoint_id = uniqueItem.getDistributionPointID();
						String param_log = "N";

						UniqueItemRoute uniqueitemroute =
						pdUniqueItemRoute.determineDeliveryDateRouteClean(param_plant_id,
						                                                  param_customer_id,
						                                                  param_delpoint_id,
						                                                  param_department_id,
						                                                  param_typeofmerch,
						                                                  param_date,
						                                                  param_plpc_id,
						                                                  param_distributionpoint_id,
						                                                  param_log,
						                                                  false);
						uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueitemroute.getPlannedOutDate());
						uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueitemroute.getPlannedOutStop());
						uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueitemroute.getPlannedOutRoute());
						uniqueItem.getUniqueItemRoute().setPlannedOutRS(uniqueitemroute.getPlannedOutRS());
						pdUniqueItemRoute.createOrStoreInscan(uniqueItem.getUniqueItemRoute());
					}
				}
			}

			getFlagsForMultipleDialogs();

			updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("CheckPointScan"));
			// The full flag list is stored so that flags removed in this scan are deleted as well,
			// while the scan keeps only the passed flags.
			pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());//where we store the flags and store is done for all flags also that are deleted in the last scan
			scan.setAllFlags(scanFlags); //we need only insert and update flags

			scan.setScanTimestamp(timestamp);
			pdScan.create(scan);

			// The outscan is undone only for a plain check point inscan, not after a failure code.
			if (transactionTypeID == 6L)
			{
				undoOutscan(uniqueItem);
			}

			pdSortBatch.updateSortBatchForCheckPointScan(uniqueItem.getID());

			contractService.setTemporaryRentStopEndDate(uniqueItem, currentDate);

		}
		else
		{
			//OPERATOR REJECTS THE SCAN DIALOG

			//Insert scan without quality grading etc. (special attention is needed for the last scan in dialog !!!)
			Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 0L);
			scan.setQualityGrade(null);
			scan.setReasonCode(null);
			updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("CheckPointScan"));
			scan.setAllFlags(scanFlags); //we need only insert and update flags
			pdScan.create(scan);
		}

		pdUniqueItem.updateORPackStatus(uniqueItem);

		pdWearerTempAssignment.disconnectPoolGarmentFromTemporaryAssignment(uniqueItem.getID());
	}

	/**
	 * Looks up the product list line valid on the given date; throws when none exists, so callers
	 * never get null.
	 */
	private ProductListPerCustomer getPLPCForUniqueItem(UniqueItem uniqueItem, Date currentDate) throws ServerArchipelException
	{
		ProductListPerCustomer plpc;
		plpc = pdProductListPerCustomer.getProductListPerCustomer(currentDate,
		                                                          uniqueItem.getCustomer().getID(),
		                                                          uniqueItem.getProduct().getID(),
		                                                          uniqueItem.getSizeDefinition().getID(),
		                                                          uniqueItem.getFinishingMethod().getID(),
		                                                          -1,
		                                                          false,
		                                                          true);

		if (plpc == null)
			throw new ServerArchipelException(res.getString("msgScanNoPLPC"));
		return plpc;
	}

	private boolean shouldCreateDV(UniqueItem uniqueItem, ProductListPerCustomer plpc) throws ServerArchipelException
	{
		// A delivery variation is created only when the list line has a delayed even exchange and
		// skipDVCreation does not exclude the item.
		return plpc.getDelayedEvenExchange() > 0 && !skipDVCreation(uniqueItem);
	}

	/**
	 * For a pool item the current distribution point is copied into the last distribution point
	 * link, which the delivery variation collections need; without a current point the last one is
	 * used.
	 */
	private DistributionPoint computeLastDistributionPoint(UniqueItem uniqueItem)
	{
		DistributionPoint lastDP = null;
		if (uniqueItem instanceof UniqueItemPool)
		{
			lastDP = ((UniqueItemPool) uniqueItem).getDistributionPoint();
			if (lastDP != null)
			{
				//lastDP sa DistributionPoint u DistributionPointLink
				((UniqueItemPool) uniqueItem).setLastDistributionPointLink(new DistributionPointLink(lastDP.getID()));
				//important fo the above line: the distribution point is needed in connection with the collections for delivery variation
				//(when there is only delayed delivery and not skipped delivery
			}
			else
				lastDP = ((UniqueItemPool) uniqueItem).getLastDistributionPoint();
		}
		else if (uniqueItem instanceof UniqueItemNonPool)
		{
			lastDP = new DistributionPoint(uniqueItem.getDistributionPointID());
		}
		return lastDP;
	}

	private void decreaseOnSiteInventory(UniqueItem uniqueItem, Date currentDate, DistributionPoint lastDP, ProductListPerCustomer plpc) throws ServerArchipelException
	{
		// The setting is read for the plant of plantProcess if set, otherwise for the session's
		// business unit plant.
		boolean recOnSiteInv = systemSettingsAndModulesMgr.getBooleanSettingValue((plantProcess == null) ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(),
		                                                                          "RECORDONSITEINVENTORY");
		if (recOnSiteInv && lastDP != null && plpc.getSoilCountMethod() != 0)
		{
			// For non-pool items the customer stays -1 and only the distribution point identifies
			// the location.
			long custID = -1;

			if (uniqueItem instanceof UniqueItemPool)
			{
				custID = lastDP.getDepartment().getCustomer().getID();
			}
			pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(currentDate,
			                                                            custID,
			                                                            lastDP.getID(),
			                                                            uniqueItem.getProduct().getID(),
			                                                            uniqueItem.getSizeDefinition().getID(),
			                                                            uniqueItem.getFinishingMethod().getID(),
			                                                            5,
			                                                            null,
			                                                            -1,
			                                                            true,
			                                                            uniqueItem);
		}
	}

	public void processConfirmPicking(boolean isPickedWithDifferences, String IDCode, int quantity, long pickListID, long pickListLineID, long pickListLineLocationID, boolean calledFromCompletePicking) throws ServerArchipelException
	{
		try
		{
			PickListGenerator pickListGenerator = Main.getBean(PickListGenerator.class);
			// A non-empty code means a unique item is picked; an empty code confirms the
			// non-unique quantity for the line instead.
			if (!"".equals(IDCode))
			{
				UniqueItem ui = getUniqueItemForPickingScan(getSession().getCurrentBusinessUnit().getID(), IDCode, pickListID);
				processPickingScan(ui, null, pickListID);
			}
			else
			{
				pickListGenerator.updateWorkOrderLineReservationsForMountingOrder(pickListID, quantity, isPickedWithDifferences, pickListLineID);
				pickListGenerator.processConfirmPickingNonUniqueAll(isPickedWithDifferences, quantity, pickListID, pickListLineID, pickListLineLocationID, calledFromCompletePicking);
			}

			// A result of 0 means every line of the pick list is confirmed.
			boolean pickListIsConfirmed = pdPickList.isPickListCompletelyConfirmed(pickListID) == 0;
			PickList pl = new PickList(pickListID);
			pdPickList.loadInfo(pl);
			// Pick list type 2 also passes the picked quantity back to the originating work order
			// lines.
			if (pl.getPickListType() == 2)
			{
				pickListGenerator.updatePickedQtysForOriginatingWOLines(pickListID, pickListLineID, pickListLineLocationID, quantity);
			}
			if (!pickListIsConfirmed)
			{
				long statusIDPickListInProgress = appServerCache.getStatusID("PL", "20", getSession().getLocale());
				pl.setStatus(new Status(statusIDPickListInProgress));
				pdPickList.store(pl);
			}
			else
			{
				// Only a completely confirmed list gets status 30, pick user and completion date,
				// and confirms its work orders; otherwise it is set to status 20.
				Date currentDate = new Date(Timestamp.valueOf(LocalDateTime.now()).getTime());
				long statusIDPickListConfirmed = appServerCache.getStatusID("PL", "30", getSession().getLocale());
				pl.setStatus(new Status(statusIDPickListConfirmed));
				pl.setPickUser(getSession().getSysUserProfile());
				pl.setCompletionDate(currentDate);

				pdWorkOrder.confirmWorkOrderForPickListLine(pickListID, -1);
				pdPickList.store(pl);
			}
		}
		catch (ScanException e)
		{
			ExceptionHandlerServer.handle(e);
		}

	}

	/**
	 * Uses the container currently held by this prototype-scoped instance.
	 */
	public void processContainerInScan(long transactionTypeID, double tareWeight) throws ServerArchipelException
	{
		{
			processContainerInScan(transactionTypeID, tareWeight, currentContainer);
		}

	}

    /**
     * Process container in-scan
     * @param inScanActionTypeID
     * @param tareWeight
     * @param container
     * @throws ServerArchipelException
     */
    public void processContainerInScan(long inScanActionTypeID, double tareWeight, Container container) throws ServerArchipelException{
        // One timestamp is shared by the stay change date and the last in-scan date, so both carry
        // exactly the same value.
        Timestamp now = Timestamp.valueOf(LocalDateTime.now());

        Stay atPlant = new Stay(appServerCache.getStayID(2, 10, getSession().getLocale()));

        // The current business unit is kept as the last one before being replaced by the session's
        // unit, so the order of these two calls matters.
        container.setLastBusinessUnit(container.getBusinessUnit());
        container.setBusinessUnit(getSession().getCurrentBusinessUnit());

        if (container.getDistributionPoint() != null) {
            DistributionPointLink lastDistPoint = new DistributionPointLink(container.getDistributionPoint().getID());
            container.setLastDistributionPoint(lastDistPoint);

            if (container.getLastOutScanDate() != null) {
                // Adds the days between the last out-scan and today to the running total at the
                // customer. An out-scan three days ago on a container already holding 10 days
                // gives 13. This runs only while a distribution point is still set, that is before
                // it is cleared below.
                container.setNumberOfDaysAtCustPrev(container.getNumberOfDaysAtCustPrev() + ABSDateUtils.getDaysBetween(Date.valueOf(LocalDate.now()), new Date(container.getLastOutScanDate().getTime())));
            }
        }

        // Cleared after the days are counted and the last distribution point is saved. Clearing it
        // earlier would skip both steps.
        container.setDistributionPoint(null);

        container.setPrevStay(container.getStay());
        container.setStay(atPlant);
        container.setStayChangeDate(now);
        container.setLastInScanDate(now);

        container.setTareWeight(tareWeight);

        super.pdContainer.store(container);

        // Built after the store and after the stay, business unit and distribution point have been
        // updated, so the scan reflects the container's new state.
        ContainerScan contScan = container.makeScan(getSession().toUserSession(), inScanActionTypeID);

        // Compares the stay saved at line 61 with the at-plant stay. A container that was already
        // at the plant when scanned in gets no distribution point on its scan record, so only a
        // real return from a customer carries one.
        if(container.getPrevStay().getID() == atPlant.getID()) {
            contScan.setDistributionPoint(null);
        }
        super.pdContainerScan.create(contScan);

        // Rent and return fees for the previous delivery are updated only when the container
        // billing module is enabled. This runs after the container and its scan are stored.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTAINERBILLING)) {
            Main.getBean(ContainerBillPerCustomerProcessing.class).updatePreviousContainerRent(container.getID(), false);
            Main.getBean(ContainerBillPerCustomerProcessing.class).createReturnFeeForPreviousDelivery(container.getID(), false);
        }
    }

    /**
     * Process deposit stock scan. An accepted pool item that is still at stay (1, 20) is
     * registered as in-scan instead; other accepted items are moved to stay (1, 37).
     * A rejected item only gets a scan record.
     * @param uniqueItem
     * @param acceptItem
     * @param flags
     * @throws ServerArchipelException
     */
    private void processDepositStockScan(UniqueItem uniqueItem, ArrayList flags, boolean acceptItem) throws ServerArchipelException{
        if (acceptItem){
            // Only pool items (pool flag 1) that are still at stay (1, 20) take the in-scan path.
            // That path commits and returns, so no deposit scan is made for them.
            if (uniqueItem.getPoolItem() == 1 && (uniqueItem.getStay().getID() == appServerCache.getStayID(1, 20, getSession().getLocale()))) {
                registerInscanORPack(uniqueItem, 18);
                Transaction.commit();
                return;
            }else{
                // One timestamp is shared by the last scan date and the stay change date.
                Timestamp scanDate = Timestamp.valueOf(LocalDateTime.now());
                uniqueItem.setLastScanDate(scanDate);
                // The previous stay must be saved before the stay is overwritten below.
                uniqueItem.setPrevStay(uniqueItem.getStay());
                uniqueItem.setStayChangeDate(scanDate);
                Stay stay = new Stay(appServerCache.getStayID(1, 37, getSession().getLocale()));
                uniqueItem.setStay(stay);
                // The scan is made before the item and its flags are stored. Its flags are set
                // from the updated list just before it is created.
                Scan depScan = uniqueItem.makeScan(getSession().toUserSession(), 62L);
                depScan.setReasonCode(null);
                depScan.setDaysLate(0);
                if (uniqueItem.getUniqueItemRoute()!=null)
                    depScan.setRoute(uniqueItem.getUniqueItemRoute().getLastOutRoute());
                pdUniqueItem.storeInfo(uniqueItem);

                if(uniqueItem instanceof UniqueItemNonPool)
                    pdUniqueItemNonPool.storeInfo((UniqueItemNonPool) uniqueItem);
                // Loads the per-dialog flag options used by the lookup on the next line. The
                // rejected branch reads the same map without this call.
                this.getFlagsForMultipleDialogs();

                updateFlagsList(uniqueItem, flags, this.flagOptionsPerDialog.get("DepositStockScan"));
                pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());
                depScan.setAllFlags(flags);
                pdScan.create(depScan);
            }
        }else{
            // A rejected item keeps its stay and stored info. Only a scan with no quality grade
            // and no reason code is recorded.
            Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 0L);
            scan.setQualityGrade(null);
            scan.setReasonCode(null);
            updateFlagsList(uniqueItem, flags, this.flagOptionsPerDialog.get("DepositStockScan"));
            scan.setAllFlags(flags);
            pdScan.create(scan);
        }
    }


    /**
     * Process a goodsreceipt with the given incoming BU and scan timestamp.
     * @param uniqueItem
     * @param incomingBU
     * @param importScanTimeStamp
     * @throws ServerArchipelException
     */
    public void processGDInScan(UniqueItem uniqueItem,
                                BusinessUnit incomingBU,
                                Timestamp importScanTimeStamp) throws ServerArchipelException{
        // A goods receipt is always accepted, with no flags, batch, product identifier or recovery
        // weight.
        processInScan(uniqueItem, null,true,incomingBU,importScanTimeStamp, null,null, 0.0d);
    }

    /**
     * Process uniqueItem inscan without incoming BU and scan timestamp.
     * @param uniqueItem
     * @param flags
     * @param acceptItem
     * @param batch
     * @throws ServerArchipelException
     */
    public void processInScan(UniqueItem uniqueItem, ArrayList flags, boolean acceptItem, CleanroomBatch batch, String productIdentifier, double weightOfRecovery) throws ServerArchipelException{

        // No incoming business unit or import timestamp is passed.
        processInScan(uniqueItem, flags, acceptItem, null,null, batch, productIdentifier , weightOfRecovery);
    }

    /**
     *  call processInScan with importPoolInscan flag set on false
     * @param uniqueItem
     * @param flags
     * @param acceptItem
     * @param incomingBU
     * @param importScanTimeStamp
     * @param batch
     * @param productIdentifier
     * @param weightOfRecovery
     * @throws ServerArchipelException
     */
    private void processInScan(UniqueItem uniqueItem,
                               ArrayList flags, boolean acceptItem,
                               BusinessUnit incomingBU,
                               Timestamp importScanTimeStamp,
                               CleanroomBatch batch,
                               String productIdentifier,
                               double weightOfRecovery) throws ServerArchipelException {
        processInScan(uniqueItem, flags, acceptItem, incomingBU, importScanTimeStamp, false, batch, productIdentifier, weightOfRecovery);
    }

    /**
     * Process a goodsreceipt with the given incoming BU and scan timestamp.
     * Calls processInScan with the following flag set on false and both trailing ids set on -1.
     *
     * @param uniqueItem
     * @param flags
     * @param acceptItem
     * @param incomingBU
     * @param importScanTimeStamp
     * @param importPoolInscan
     * @param batch
     * @param productIdentifier
     * @param weightOfRecovery
     * @throws ServerArchipelException
     */
    public void processInScan(UniqueItem uniqueItem,
                              ArrayList flags,
                              boolean acceptItem,
                              BusinessUnit incomingBU,
                              Timestamp importScanTimeStamp,
                              boolean importPoolInscan,
                              CleanroomBatch batch,
                              String productIdentifier ,
                              double weightOfRecovery) throws ServerArchipelException {

        // Delegates with the extra boolean false and both trailing ids -1.
        processInScan(uniqueItem, flags, acceptItem, incomingBU, importScanTimeStamp, importPoolInscan, false, batch, productIdentifier, weightOfRecovery, -1L, -1L);
    }

    public void processInScan(UniqueItem uniqueItem, ArrayList scanFlags, boolean accept, BusinessUnit delBU, Timestamp importedTimestamp,
                                      boolean importPoolInscan, boolean fromOutscanSortBatch, CleanroomBatch cleanroomBatch, String container,
                                      double productWeight, long sterilizationDate, long dpForPool) throws ServerArchipelException {
        HashMap uniqueItemUpdatableFields = new HashMap();

        // Pool items with pool code 3 and items found as OR pack contents take a short path: the
        // OR pack inscan is registered and only WashesTotal is raised and stored. No scan record,
        // status change, flag or stay update is made for them.
        if (uniqueItem.getPoolItem() == 3 || pdProductORPack.isORPackContents(uniqueItem.getID()) != null) {
            registerInscanORPack(uniqueItem, 1);
            uniqueItemUpdatableFields.put("WashesTotal", Long.valueOf(uniqueItem.getWashesTotal() + 1));
            helperService.updateColumns("UNIQUEITEM", "UNIQUEITEM_ID", uniqueItem.getID(), uniqueItemUpdatableFields);
            return;
        }

        long webServiceTransactionID = -1;
        boolean scanByRoute = isScanByRoute();
        char countWashesAt = getCountWashesAt();
        int inscanAllowHourInterval = getInscanAllowHourInterval();
        long ragStatusID = appServerCache.getStatusID("UI", "40", getSession().getLocale());
        // A rag reissue needs all three: a previous status, that status being the one cached for
        // code "40", and the reissue field set. The reissue field is cleared at the end of this
        // method, so it affects one inscan only.
        boolean reissueRag = uniqueItem.getPrevStatus() != null && uniqueItem.getPrevStatus().getID() == ragStatusID && reissue;

        // the actual timestamp of current system, except when importing scans then it is the imported timestamp
        Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
        Date today = new java.sql.Date(timestamp.getTime());

        if (importPoolInscan) {
            timestamp = importedTimestamp;
            today = new java.sql.Date(importedTimestamp.getTime());
        }

        Flag flagMaxWashes = getAutomaticFlag(1);

        UniqueItemFixedInfo uifi = new UniqueItemFixedInfo(uniqueItem.getID());
        pdUniqueItemFixedInfo.loadInfo(uifi);
        uniqueItem.setUniqueItemFixedInfo(uifi);

        Customer customer = uniqueItem.getCustomer();

        DistributionPoint initialdip = null;
        if(uniqueItem instanceof UniqueItemPool) {
            initialdip = ((UniqueItemPool) uniqueItem).getDistributionPoint();
        }

        // a pool item scanned with a given distribution point gets that distribution point
        if (uniqueItem instanceof UniqueItemPool && dpForPool > 0) {
            setDistributionPointForPoolInCleanroomBatch(uniqueItem, dpForPool);
            if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
                customer = ((UniqueItemPool) uniqueItem).getDistributionPoint().getDepartment().getCustomer();
            }
            uniqueItemUpdatableFields.put("LASTDISTRIBUTIONPOINT_LINK_ID", ((UniqueItemPool) uniqueItem).getLastDistributionPoint() == null ? null : ((UniqueItemPool) uniqueItem).getLastDistributionPoint().getID());
            uniqueItemUpdatableFields.put("DISTRIBUTIONPOINT_ID", dpForPool);
        }

        ProductListPerCustomer plpc = null;
        if (customer != null) {
            if (((uniqueItem instanceof UniqueItemPool) && (scanMode == 5))) {
                plpc = getPLPCForPoolInscanInCleanroombatch(uniqueItem, today, customer);
            } else {
                plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(today, uniqueItem, -1, false, true);
            }
            customer = pdCustomer.getCustomerMinimalInfo(customer.getID());
        }

        boolean completeCheckConfirm = false;
        if (plantProcess == null && !importPoolInscan && scanFlags != null) {
            for (Object o : scanFlags) {
                ScanFlagVO sf = ScanFlagVO.extractVO(o);

                if (!sf.isIncludeInCompletnessCheck() && "Y".equals(sf.getFlagResponse())) {
                    completeCheckConfirm = true;
                }
            }
        }

        uniqueItem.setLastInScanDate(timestamp);
        uniqueItemUpdatableFields.put("LastInScanDate", timestamp);
        uniqueItem.setLastScanDate(timestamp);
        uniqueItemUpdatableFields.put("LastScanDate", timestamp);


        // The inscan date defaults to today only when unset. Once set on this instance it stays
        // for later scans handled by the same instance.
        if (m_inscanDate == null) {
            m_inscanDate = new Date(ABSCalendar.getInstance().getTime().getTime());
        }

        // Washes
        long stayID = appServerCache.getStayID(1, 30, getSession().getLocale());

        // On a rag reissue the stay is left as it is, so PrevStay still holds whatever it held
        // before this scan. The washes test below reads PrevStay, so it sees a different value in
        // that case.
        if (!reissueRag) {
            // Stay/Location
            uniqueItem.setPrevStay(uniqueItem.getStay());
            uniqueItemUpdatableFields.put("PrevStay_ID", uniqueItem.getPrevStay().getID());
            uniqueItem.setStayChangeDate(new java.sql.Timestamp(m_inscanDate.getTime()));
            uniqueItemUpdatableFields.put("StayChangeDate", new java.sql.Timestamp(m_inscanDate.getTime()));
            uniqueItem.setStay(new Stay(stayID));
            uniqueItemUpdatableFields.put("Stay_ID", stayID);
        }

        // Washes count on every inscan when the setting is 'I'. With 'O' they count only when all
        // of these hold: an hour interval above 0, a previous stay equal to the inscan stay, and a
        // first issue date not on the inscan date. The same test is repeated for WashesThisIssue
        // further down, so change both together.
        if ((countWashesAt == 'I') || ((countWashesAt == 'O') && (inscanAllowHourInterval > 0) && (uniqueItem.getPrevStay().getID() == stayID) && (ABSDateUtils.compareSQLDates(uniqueItem.getUniqueItemFixedInfo().getFirstIssueDate(), m_inscanDate) != 0))) {
            uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);
            uniqueItemUpdatableFields.put("WashesTotal", Long.valueOf(uniqueItem.getWashesTotal()));
            int maxWashes = getMaxWashes(uniqueItem, plpc);

            // A maximum of 0 means no limit. The contains check keeps the automatic max-washes
            // flag from being added twice when the item is scanned in again.
            if ((maxWashes <= uniqueItem.getWashesTotal()) && (maxWashes != 0) && (flagMaxWashes != null)) {
                UniqueItemFlag uif = new UniqueItemFlag(flagMaxWashes, java.sql.Date.valueOf(LocalDate.now()), "");

                uif.setDbFlag('I');

                if (uniqueItem.getAllUniqueItemFlags() == null) {
                    uniqueItem.setAllUniqueItemFlags(new ArrayList());
                }

                if (!uniqueItem.getAllUniqueItemFlags().contains(uif)) {
                    uniqueItem.getAllUniqueItemFlags().add(uif);
                }
            }
        }

        // The setting is read for the plant of the plant process when one is running, otherwise
        // for the plant of the session's current business unit.
        int bringInCircAtInscan = systemSettingsAndModulesMgr.getIntSettingValue(plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "BRINGINCIRCATINSCAN");
        boolean putInCircForAssignedDelivered = false;
        if ((bringInCircAtInscan == 1) && (uniqueItem.getStatus().equals(getStatus("30"))) && (uniqueItem.getUniqueItemFixedInfo().getFirstIssueDate() == null)) {
            if (uniqueItem.getStartRentFrom() == 3 && uniqueItem instanceof UniqueItemNonPool) {
                putInCircForAssignedDelivered = (((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null) && pdDeliveryScan.isUniqueItemDelivered(uniqueItem.getID(), ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getID());
            }
        }
        // The item moves from assigned to ready in two cases. One is when BRINGINCIRCATINSCAN is
        // 0. The other is when it is 1 and a never-issued item with StartRentFrom 3 has already
        // been delivered to its current wearer employment.
        if (uniqueItem.getStatus().equals(getStatus("30")) && ((bringInCircAtInscan == 0) || putInCircForAssignedDelivered)) {   // if unique-item is on status assigned...
            uniqueItem.setPrevStatus(uniqueItem.getStatus());
            uniqueItemUpdatableFields.put("PrevStatus_id", uniqueItem.getPrevStatus().getID());
            uniqueItem.setStatus(getStatus("20"));      // change status from assigned to ready.
            uniqueItemUpdatableFields.put("Status_ID", uniqueItem.getStatus().getID());
            uniqueItem.setStatusChangeDate(new java.sql.Timestamp(m_inscanDate.getTime()));
            uniqueItemUpdatableFields.put("StatusChangeDate", uniqueItem.getStatusChangeDate());
            if (accept) {
                // For a plant process the imported timestamp is passed instead of the current one,
                // so circulation starts at the imported scan time.
                putAssignedInCirculation(uniqueItem, today, plantProcess == null ? timestamp : importedTimestamp, 26L, m_inscanDate);
            }
            uniqueItem.setStartRentFrom(1);
            uniqueItemUpdatableFields.put("StartRentFrom", uniqueItem.getStartRentFrom());
            if (uniqueItem.getUniqueItemFixedInfo() != null && uniqueItem.getUniqueItemFixedInfo().getIssuedByWorkOrder() != null) {
                if (isReplacementWorkOrder(uniqueItem.getUniqueItemFixedInfo().getIssuedByWorkOrder().getID())) {
                    pdUniqueItemFlag.updateUniqueItemFlagWhenReplaced(-1, uniqueItem.getUniqueItemFixedInfo().getIssuedByWorkOrder().getID(), -1, true);
                }
            }
            if (uniqueItem.getUniqueItemFixedInfo().getIssuedByWorkOrder() != null) {
                pdUniqueItemFlag.removeUniqueItemFlagWhenReplaced(uniqueItem.getUniqueItemFixedInfo().getIssuedByWorkOrder().getID(), -1, -1, false);
            }
        }

        // A failure while adding the replacement flag is logged and does not stop the inscan.
        try {
            Flag flagShowOnRepl = appServerCache.getAutoFlag(20);
            String freeText = pdUniqueItemFlag.getFreeTextReplacementFlagFutureDate(uniqueItem.getID());

            if (flagShowOnRepl != null && freeText != null) {
                ArrayList allflags = new ArrayList();
                UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(flagShowOnRepl.getID());
                uniqueItemFlag.setCode(flagShowOnRepl.getCode());
                uniqueItemFlag.setAllDescriptions(flagShowOnRepl.getAllDescriptions());
                uniqueItemFlag.setStartDate(java.sql.Date.valueOf(LocalDate.now()));
                uniqueItemFlag.setSystemUserID(getSession().getSysUserProfile().getID());
                uniqueItemFlag.setTimestamp(java.sql.Timestamp.valueOf(LocalDateTime.now()));
                uniqueItemFlag.setUniqueItemID(uniqueItem.getID());
                uniqueItemFlag.setDbFlag('I');
                uniqueItemFlag.setFreeText(freeText);

                allflags.add(uniqueItemFlag);
                pdUniqueItemFlag.storeAll(uniqueItem.getID(), allflags);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }

        if (uniqueItem instanceof UniqueItemNonPool uinp) {
            // This must stay identical to the washes test above. Otherwise WashesTotal and
            // WashesThisIssue drift apart.
            if ((countWashesAt == 'I') || ((countWashesAt == 'O') && (inscanAllowHourInterval > 0) && (uniqueItem.getPrevStay().getID() == stayID) && (ABSDateUtils.compareSQLDates(uniqueItem.getUniqueItemFixedInfo().getFirstIssueDate(), m_inscanDate) != 0))) {
                uinp.setWashesThisIssue(uinp.getWashesThisIssue() + 1);
            }
            uinp.setDepositStockLocation("");
        }

        if (uniqueItem.getUnrelatedLoan() != null) {
            UnrelatedLoan unrelatedLoan = uniqueItem.getUnrelatedLoan();
            pdUnrelatedLoan.loadInfo(unrelatedLoan);
            unrelatedLoan.setReturnedQty(1 + unrelatedLoan.getReturnedQty());
            unrelatedLoan.setReturnDate(today);
            pdUnrelatedLoan.storeInfo(unrelatedLoan);

            uniqueItem.setUnrelatedLoan(null);
            uniqueItemUpdatableFields.put("UnrelatedLoan_ID", null);
        }

        // Transaction type is 0 when the scan is not accepted, 27 for an accepted rag reissue and
        // 1 for any other accepted inscan. It is also reused for the temporary assignment update
        // at the end.
        long transactionTypeID = accept ? (reissueRag ? 27L : 1L) : 0L;
        Scan scan = null;

        if (plantProcess == null) {
            scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);
            scan.setIssueDate(uifi.getLastIssueDate());
            scan.setReasonCode( null);
        } else {
            scan = uniqueItem.makeScan(null, transactionTypeID);
            scan.setBusinessUnit(delBU);
            // Plant process scans are stamped 2000 ms after the imported time, e.g. 10:00:00
            // becomes 10:00:02. This keeps them ordered after the imported event.
            scan.setScanTimestamp( new java.sql.Timestamp( importedTimestamp.getTime() + 2000));    // 2 seconds after the imported timestamp
            scan.setIssueDate(uifi.getLastIssueDate());
            scan.setReasonCode( null);
            if (scanMode == 3) {
                scan.setQualityGrade(null);
            }
        }

        if (isSetInscanDate) {
            // The offset is the negative number of days between the chosen inscan date and the
            // scan date, and 0 when no inscan date was set explicitly.
            scan.setScanDateOffset( getNegDaysBetween(m_inscanDate, new java.sql.Date(timestamp.getTime())));
        } else {
            scan.setScanDateOffset( 0);
        }

        if (reissueRag) {
            scan.setReasonCode( null);
        }

        scan.setDaysLate( 0);

        if (uniqueItem.getUniqueItemRoute() != null) {
            scan.setRoute( uniqueItem.getUniqueItemRoute().getLastInRoute());
        }

        // For imported pool inscans this replaces the +2 seconds stamp with the imported timestamp
        // itself.
        if (importPoolInscan) {
            scan.setScanTimestamp( timestamp);
        }

        // Scans coming from an outscan sort batch get their scan time set back
        if (fromOutscanSortBatch) {
            // This runs after the other timestamp settings, so it wins. 7080000 ms is 118 minutes:
            // a now of 12:00:00 is stored as 10:02:00.
            scan.setScanTimestamp( new Timestamp( timestamp.getTime() - 7080000L));
        }

        if (scanMode == 1 || scanMode == 3 || scanMode == 5) {
            scan.setBatchnumber( batchNumber);
        }

        if (scanMode == 2) {
            scan.setBatchnumber( "" + currentGarmentBatch.getGarmentBatchNumber());
        }
        if (scanMode == 4 && cleanroomBatch != null) {
            scan.setBatchnumber( "" + cleanroomBatch.getCleanRoomBatchNumber());
        }

        if (uniqueItem instanceof UniqueItemPool) {
            UniqueItemPool uip = (UniqueItemPool) uniqueItem;

            // The current distribution point is copied into the last-distribution-point link
            // before it is cleared. Reversing the order would lose it. It is kept only in scan
            // mode 5.
            if (uip.getDistributionPoint() != null) {
                uip.setLastDistributionPointLink(new DistributionPointLink(uip.getDistributionPoint().getID()));
            }

            if (scanMode != 5) {
                uip.setDistributionPoint(null);
            }
            pdUniqueItemLoss.updateReturnedDateForInscan(uip.getID(), java.sql.Date.valueOf(LocalDate.now()));
        }

        if (accept) {
            // No delivery variation is made in scan mode 5 or for plant processes. Initialdip is
            // the pool distribution point captured before dpForPool could replace it.
            if ((plantProcess == null) && ((scanMode != 5) && !skipDVCreation(uniqueItem))) {
                createDeliveryVariation( uniqueItem, plpc, initialdip, false, null);
            }

            if (scanMode == 5 && (uniqueItem instanceof UniqueItemPool)) {
                try {
                    int deliveryDetermination = getDeliveryDetermination();

                    if (deliveryDetermination == 0) {
                        determineAndFillRoute(uniqueItem, importPoolInscan, m_inscanDate, plpc, false);
                    } else if (deliveryDetermination == 1) {
                        determineDeliveryDateInscan( uniqueItem, m_inscanDate, plpc, false);
                    }

                    // getUniqueItemRoute may be null if neither determination ran. The exception
                    // is caught and logged, so the inscan continues without a planned delivery
                    // date.
                    uniqueItem.setPlannedDeliveryDate( uniqueItem.getUniqueItemRoute().getPlannedOutDate());
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }
            } else {
                updateUniqueItemRouteInfoForInscan( uniqueItem, scanByRoute);
                uniqueItemUpdatableFields.put("PlannedDeliveryDate", uniqueItem.getPlannedDeliveryDate());
            }

            uniqueItem.setUniqueBundle(null);
            uniqueItemUpdatableFields.put("CURRENTUNIQUEBUNDLE_ID", null);

            if ((scanMode == 1) || (scanMode == 3)) {
                uniqueItem.setBatchNumber( batchNumber);
            } else if (scanMode == 2) {
                uniqueItem.setBatchNumber( "" + currentGarmentBatch.getGarmentBatchNumber());
            } else {
                uniqueItem.setBatchNumber( "");
            }

            uniqueItemUpdatableFields.put("BATCHNUMBER", uniqueItem.getBatchNumber());

            if ((uniqueItem.getBusinessUnit() != null) && (uniqueItem.getBusinessUnit().getID() != getSession().getCurrentBusinessUnit().getID()) && (getSession().getCurrentBusinessUnit().isOrServicingBU()) && (!systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC) || (uniqueItem.getProduct().getOrPackContentsAllowed() != 0))) {
                uniqueItem.setBusinessUnit(getSession().getCurrentBusinessUnit());

                uniqueItemUpdatableFields.put("BUSINESSUNIT_ID", uniqueItem.getBusinessUnit().getID());
            }

            try {
                // When the status changed, the old values are read before the column update so
                // that triggerAfterStore can compare against them. Reading them after the update
                // would find the new values. Update failures are logged, not thrown, so the scan
                // is still created.
                if (uniqueItemUpdatableFields.containsKey("Status_ID")) {
                    // A different version of code is written for 'Inscan with change of status' scenario
                    pdUniqueItem.setUIOldValuesForTriggerAfterStore(uniqueItem.getID());
                    helperService.updateColumns("UNIQUEITEM", "UNIQUEITEM_ID", uniqueItem.getID(), uniqueItemUpdatableFields);
                    pdUniqueItem.triggerAfterStore(uniqueItem);
                } else {
                    helperService.updateColumns("UNIQUEITEM", "UNIQUEITEM_ID", uniqueItem.getID(), uniqueItemUpdatableFields);
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }

            // The web service transaction is created before the scan exists. Its scan ID is filled
            // in after pdScan.create below. When the scan is not accepted the ID stays -1.
            webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(uniqueItem, "U", -1);

            if (uniqueItem instanceof UniqueItemNonPool) {
                pdUniqueItemNonPool.storeInfo( (UniqueItemNonPool)uniqueItem);
            }

            if (useBatchInscan && (getSession().getWorkstation() != null) && (getSession().getWorkstation().isCreateDelScanAtInscan()) && (uniqueItem instanceof UniqueItemNonPool uinp)) {
                createDeliveryScanAtInscan( uniqueItem, fromOutscanSortBatch, scanByRoute, timestamp, scan, uinp);
            }
        }

        if ((plantProcess == null) && !importPoolInscan) {
            getFlagsForMultipleDialogs();
            updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("InScan"));
        }

        pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());

        if (plantProcess == null) {
            scan.setAllFlags( scanFlags);
        }

        pdScan.create(scan);
        // This must follow pdScan.create, because only then does the scan have an ID.
        pdWebServiceTransaction.updateScanID(webServiceTransactionID, scan.getID());

        // If setting is set, record any items that are scanned in at a distribution point
        boolean recOnSiteInv = systemSettingsAndModulesMgr.getBooleanSettingValue(plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "RECORDONSITEINVENTORY");
        if (recOnSiteInv) {
            DistributionPoint dip = null;
            Customer cust = null;
            if (uniqueItem instanceof UniqueItemPool) {
                if (((UniqueItemPool) uniqueItem).getLastDistributionPointLink() != null) {
                    dip = new DistributionPoint(((UniqueItemPool) uniqueItem).getLastDistributionPointLink().getID());
                    pdDistributionPoint.loadRelatedInfo(dip);
                    cust = dip.getDepartment().getCustomer();
                }
            } else if (uniqueItem instanceof UniqueItemNonPool) {
                // Non-pool items are expected to have a wearer employment here. Pool items only
                // count when a last distribution point link exists.
                dip = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDistributionPoint();
                cust = uniqueItem.getCustomer();
            }
            if (dip != null) {
                pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(m_inscanDate, cust.getID(), dip.getID(),
                                                                             uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(),
                                                                             uniqueItem.getFinishingMethod().getID(), 5, null, -1, true, uniqueItem);
            }
        }

        contractService.setTemporaryRentStopEndDate(uniqueItem, m_inscanDate);

        procedureQuitMat(uniqueItem);

        // create or update sort batch and sort batch contents plan based on inforoute and garment and customer
        if (((useSortingSystem || hasSortingSupport) && isScanByRoute() && ((customer != null && customer.isInscanBasedForecast()) || hasSortingSupport) &&  (outgoingRouteStop != null))) {
            // A sort batch definition on the route stop takes precedence over the one on its
            // route. No sort batch work is done when neither gives a positive ID.
            long sortBatchDefinitionID = 0;
            if (outgoingRouteStop.getSpecificSortBatchDefinition() != null) {
                sortBatchDefinitionID = outgoingRouteStop.getSpecificSortBatchDefinition().getID();
            }
            if (outgoingRouteStop.getRoute() != null) {
                if (sortBatchDefinitionID <= 0) {
                    if (outgoingRouteStop.getRoute().getSortBatchDefinition() != null) {
                        sortBatchDefinitionID = outgoingRouteStop.getRoute().getSortBatchDefinition().getID();
                    }
                }
            }
            if (sortBatchDefinitionID > 0) {
                SortBatchDefinition sortBatchDefinition = new SortBatchDefinition(sortBatchDefinitionID);
                pdSortBatchDefinition.loadInfo(sortBatchDefinition);
                Date sortBatchDate = uniqueItem.getUniqueItemRoute() != null ? uniqueItem.getUniqueItemRoute().getPlannedOutDate() : null;

                // One sort batch is kept per definition and planned out date. An existing batch is
                // reopened by clearing its closing and outscan times.
                SortBatch sortBatch = pdSortBatch.getSortBatchForInscan(sortBatchDefinitionID, sortBatchDate);
                if (sortBatch != null) {
                    sortBatch.setNumberOfGarmentsInscan(sortBatch.getNumberOfGarmentsInscan() + 1);
                    sortBatch.setClosingTime(null);
                    sortBatch.setOutscanTime(null);
                    pdSortBatch.store(sortBatch);
                } else {
                    sortBatch = new SortBatch();
                    sortBatch.setPlant(getSession().getCurrentBusinessUnit().getPlant());
                    sortBatch.setStatus(0);
                    sortBatch.setDay(sortBatchDefinition.getDay());
                    sortBatch.setBatchNumber(sortBatchDefinition.getBatchNumber());
                    sortBatch.setDescription(sortBatchDefinition.getDescription());
                    sortBatch.setSharedBufferRail(sortBatchDefinition.isSharedBufferRail());
                    sortBatch.setByPasssorting(sortBatchDefinition.isByPasssorting());
                    sortBatch.setBatchDate(sortBatchDate);
                    sortBatch.setNumberOfGarmentsInscan(1);
                    sortBatch.setClosingTime(null);
                    sortBatch.setOutscanTime(null);
                    sortBatch.setColor(sortBatchDefinition.getColor());
                    sortBatch.setSortBatchDefinition(sortBatchDefinition);
                    sortBatch.setID(pdSortBatch.create(sortBatch));
                }

                SortBatchContents sortBatchContents = pdSortBatchContents.getSortBatchContentsForInscan(sortBatch.getID(), uniqueItem.getID());

                // On a duplicate inscan the existing content line is refreshed, yet the batch
                // garment count above is still raised by one.
                if (sortBatchContents != null) {    // this is for the duplicate inscans
                    sortBatchContents.setRouteStop(outgoingRouteStop);
                    sortBatchContents.setExpectationLevel(2);

                    sortBatchContents.setLastScanTime(timestamp);
                    sortBatchContents.setAltSortPackingSequence(uniqueItem.getProduct().getPackingSequence());

                    pdSortBatchContents.store(sortBatchContents);
                } else {
                    sortBatchContents = new SortBatchContents();
                    sortBatchContents.setSortBatch(sortBatch);
                    sortBatchContents.setIdCode(uniqueItem.getPrimaryID());
                    sortBatchContents.setRouteStop(outgoingRouteStop);
                    sortBatchContents.setCustomer(customer);
                    sortBatchContents.setSortString(determineSortString(customer, uniqueItem, outgoingRouteStop));
                    sortBatchContents.setSequenceNumber(pdSortBatchContents.getNextSequenceNumber(sortBatch.getID()));

                    sortBatchContents.setAltSortPackingSequence(uniqueItem.getProduct().getPackingSequence());
                    sortBatchContents.setExpectationLevel(2);

                    sortBatchContents.setLastScanTime(timestamp);
                    sortBatchContents.setUniqueItemID(uniqueItem.getID());
                    // A non-pool item needs a wearer employment here, or this throws.
                    sortBatchContents.setWearer(uniqueItem instanceof UniqueItemNonPool ? ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer() : null);

                    sortBatchContents.setPosition(0);
                    pdSortBatchContents.create(sortBatchContents);
                }
            }
        }

        if (useBatchJob && uniqueItem instanceof UniqueItemNonPool && getSession().getCurrentBatchJob() != null &&
            !serverSessionMgr.isBatchJobLockedByAnotherSession(getSession().getCurrentBatchJob(), getSession())) {
            pdBatchJob.load(getSession().getCurrentBatchJob());
            if (getSession().getCurrentBatchJob().getStatus() != 3) {
                Department dep = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDistributionPoint().getDepartment();

                long id = 0L;
                try {
                    // check if batchjob content already exists for this batch number and department
                    id = HelperService.getIDByCode("BATCHJOBCONTENT", "BATCHJOBCONTENT_ID", "BATCHJOB_ID", Long.valueOf(getSession().getCurrentBatchJob().getID()), "DEPARTMENT_LINK_ID", Long.valueOf(dep.getID()));
                } catch (ExhaustedResultSetException ignored) {}

                // and if it doesn't, create a new one
                // and if it exists, get id.
                BatchJobContent bjc = new BatchJobContent();
                if (id <= 0) {
                    bjc.setBatchJob(getSession().getCurrentBatchJob());
                    bjc.setDepartment(dep);
                    bjc.setBulk(false);

                    Date currentDate = Date.valueOf(LocalDate.now());
                    Date delDate = uniqueItem.getPlannedDeliveryDate();
                    Date startDate = m_inscanDate;
                    // Items from an outscan sort batch ignore their planned delivery date. The
                    // next delivery date is searched from tomorrow instead.
                    if (fromOutscanSortBatch) {
                        startDate = ABSDateUtils.getDatePlusDays(currentDate, 1);
                        delDate = null;
                    }

                    if (delDate == null) {
                        delDate = contractService.getNextDeliveryDateWithRouteStop(startDate, dep.getCustomer().getID(), dep.getID(), 0, true,((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDistributionPoint().getDeliveryPoint().getID());
                    }

                    bjc.setPlannedDeliveryDate(delDate);
                    bjc.setStatus(1);

                    id = pdBatchJobContent.create(bjc);
                }

                // Remember id
                dep.setBatchJobContentID(id);

                // set workstation for the batch job when workstation control is on and the batch job has none
                if (useWsp && getSession().getCurrentBatchJob() != null && getSession().getCurrentBatchJob().getWorkstation() == null) {
                    if (getSession().getWorkstation() != null) {
                        getSession().getCurrentBatchJob().setWorkstation(getSession().getWorkstation());
                    }
                    pdBatchJob.store(getSession().getCurrentBatchJob());
                }
            } else {
                // Closed batch jobs, status 3, get no content. The inscan itself is not blocked.
                ExceptionHandlerServer.addToLog("current batch job " + getSession().getCurrentBatchJob().getBatchNumber() + " has status closed, please check it ! ", 2);
            }
        }

        if (scanMode == 2) {
            // An ID of -1 marks a sort that is not stored yet. It must be created before the
            // garment batch scan refers to it.
            if (currentGarmentBatch.getCurrentGarmentBatchSort().getID() == -1) {
                pdGarmentBatchSort.create(currentGarmentBatch.getCurrentGarmentBatchSort());
            }
            GarmentBatchScan gbsc = new GarmentBatchScan(-1);
            gbsc.setGarmentBatch(currentGarmentBatch);
            gbsc.setGarmentBatchSort(currentGarmentBatch.getCurrentGarmentBatchSort());
            gbsc.setUniqueItem(uniqueItem);
            gbsc.setDeliveryDate(uniqueItem.getPlannedDeliveryDate());
            gbsc.setScanType(0);

            pdGarmentBatchScan.create(gbsc);
            // The garment batch delivery date only moves earlier, keeping the earliest planned
            // date of its items.
            if (ABSDateUtils.compareSQLDates(currentGarmentBatch.getDeliveryDate(), uniqueItem.getPlannedDeliveryDate()) > 0) {
                pdGarmentBatch.load(currentGarmentBatch);
                currentGarmentBatch.setDeliveryDate(uniqueItem.getPlannedDeliveryDate());
                pdGarmentBatch.store(currentGarmentBatch);
            }
        }

        pdUniqueItem.updateORPackStatus(uniqueItem);

        // Remove temporary assignment (in case of pool)
        if (uniqueItem.getPoolItem() == 1 || pdUniqueItem.existsDummyForPoolWearer(uniqueItem.getID())) {
            pdWearerTempAssignment.disconnectPoolGarmentFromTemporaryAssignment(uniqueItem.getID());
        }

        if (uniqueItem instanceof UniqueItemPool && (scanMode != 5)) {
            if (uniqueItem.getLastDistributionPoint() != null) {
                pdUniqueItem.updateDistributionPointForPoolItems(uniqueItem.getID(), uniqueItem.getLastDistributionPoint().getID());
                if (uniqueItem.getRelatedCustomer() == null) {
                    DistributionPoint dp = uniqueItem.getLastDistributionPoint();
                    pdDistributionPoint.loadRelatedInfo(dp);

                    GarmentDispenser gd = pdGarmentDispenser.getGarmentDispenserForDeliveryPoint(dp.getDepartment().getCustomer().getID(), dp.getDeliveryPoint().getID());
                    if (gd != null && pdCustomerGarmentDispenser.isGeneralPoolCustomerGarmentDispenser(dp.getDepartment().getCustomer().getID(), gd.getInterfaceI(), gd.getSequenceNumber())) {
                        CustomerGarmentDispenser cgd = pdCustomerGarmentDispenser.load(dp.getDepartment().getCustomer().getID(), gd.getInterfaceI(), gd.getSequenceNumber());
                        // Dispenser transactions are made only for general-pool dispensers whose
                        // interface is not 6, and only when the item has no related customer.
                        if (cgd.getInterfaceI() != 6) {
                            long gdTransactionStatusID = appServerCache.getStatusID("GD", "10", getSession().getLocale());
                            Timestamp now = Timestamp.valueOf(LocalDateTime.now());

                            GDTransaction gdTransaction = new GDTransaction();
                            gdTransaction.setCustomer(dp.getDepartment().getCustomer());
                            gdTransaction.setGdTransactionType(21);
                            gdTransaction.setCreationDate(now);
                            gdTransaction.setStatus(new Status(gdTransactionStatusID));
                            gdTransaction.setGarmentDispenserCode(gd.getCode());
                            gdTransaction.setPrimaryID(uniqueItem.getPrimaryID());
                            // Without a last outscan date, the current date is sent as the last
                            // issue date.
                            gdTransaction.setLastIssueDate(uniqueItem.getLastOutScanDate()  == null ? ABSDateUtils.fromTimestampToDate(now) : ABSDateUtils.fromTimestampToDate(uniqueItem.getLastOutScanDate()));
                            gdTransaction.setProductCode(uniqueItem.getProduct().getCode());
                            gdTransaction.setSizeCode(uniqueItem.getSizeDefinition().getCode());
                            gdTransaction.setNumberOfWashings(0);
                            gdTransaction.setBusinessUnit(uniqueItem.getBusinessUnit());
                            gdTransaction.setChangesPerWeek(0);
                            gdTransaction.setPersonalizedItem(false);
                            gdTransaction.setCredit(0);
                            gdTransaction.setCustomerOwned(false);
                            pdGDTransaction.create(gdTransaction);
                        }
                    }
                }

            }
        }

        if (cleanroomBatch != null) {
            CleanroomBatchContent cleanroomBatchContent = new CleanroomBatchContent();
            cleanroomBatchContent.setCleanroomBatch(cleanroomBatch);
            cleanroomBatchContent.setUniqueItem(uniqueItem);
            cleanroomBatchContent.setScanningWorkstation(getSession().getWorkstation());
            pdCleanroomBatchContent.create(cleanroomBatchContent);
        }

        if (scanMode == 5) {
            // In scan mode 5 the batch number must be numeric, or Long.parseLong throws.
            pdUniqueItem.updateBatchNumber(uniqueItem.getID(), Long.parseLong(batchNumber));
            // A missing current business unit is passed as -1.
            long cleanroomBatchId = pdCleanroomBatch.getCleanroomBatchID(Long.parseLong(batchNumber), getSession().getCurrentBusinessUnit() != null ? getSession().getCurrentBusinessUnit().getID() : -1);
            CleanroomBatchCustomer crbcust = createOrUpdateCleanroomBatchCustomer(uniqueItem, sterilizationDate, cleanroomBatchId);
            createCleanroomBatchContent(uniqueItem, container, productWeight, sterilizationDate, scan, cleanroomBatchId, crbcust);
        }

        if (hasItemDispense) {
            // update the latest temporary assignment of the item
            Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());

            WearerTempAssignment wearerTempAssignment = pdWearerTempAssignment.getHighestCleanedLowerThanSoiled(uniqueItem.getID(), currentTimestamp);
            if (wearerTempAssignment != null) {
                pdWearerTempAssignment.updateWearerTempAssignment(wearerTempAssignment.getID(), transactionTypeID, currentTimestamp);
            }
        }

        // Cleared so that a rag reissue request does not carry over to the next item.
        reissue = false;
    }

	/**
	 * Returns the difference in day-of-year only, so it is correct only when both dates fall in
	 * the same year; across a year boundary the result jumps, e.g. Jan 2 minus Dec 31 gives 2 -
	 * 365 = -363. Either date being null yields 0.
	 */
	private static int getNegDaysBetween(Date date1, Date date2) {
		if (date1 == null || date2 == null) {
			return 0;
		} else {
			Calendar endDate = ABSCalendar.getInstance();
			endDate.setTime(date1);
			Calendar startDate = ABSCalendar.getInstance();
			startDate.setTime(date2);

			return endDate.get(Calendar.DAY_OF_YEAR) - startDate.get(Calendar.DAY_OF_YEAR);
		}
	}

	/**
	 * Creates a DeliveryScan record for a non-pool unique item at inscan.
	 * 
	 * @param uniqueItem
	 * @param fromOutscanSortBatch
	 * @param scanByRoute
	 * @param timestamp
	 * @param scan
	 * @param uinp
	 * @throws ServerArchipelException
	 */
	public void createDeliveryScanAtInscan(UniqueItem uniqueItem, boolean fromOutscanSortBatch, boolean scanByRoute,
			Timestamp timestamp, Scan scan, UniqueItemNonPool uinp) throws ServerArchipelException {

		DeliveryScan ds = new DeliveryScan();

		ds.setBusinessUnit(uniqueItem.getBusinessUnit());

		ds.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));

		ds.setScanTimeStamp(timestamp);

		ds.setCustomerLink(new CustomerLink(uniqueItem.getCustomer().getID()));

		ds.setWearerEmploymentLink(new WearerEmploymentLink(uinp.getWearerEmployment().getID()));
		ds.setDistributionPointLink(new DistributionPointLink(uinp.getWearerEmployment().getDistributionPoint().getID()));

		// The delivery point is taken from the first source present, in this order: the employment
		// itself, its garment dispenser, then its locker.
		if (uinp.getWearerEmployment().getDeliveryPoint() != null) {
			ds.setDeliveryPointLink(new DeliveryPointLink(uinp.getWearerEmployment().getDeliveryPoint().getID()));
		} else if (uinp.getWearerEmployment().getGarmentDispenser() != null) {
			ds.setDeliveryPointLink(
					new DeliveryPointLink(uinp.getWearerEmployment().getGarmentDispenser().getDeliveryPoint().getID()));
		} else if (uinp.getWearerEmployment().getLocker() != null) {
			ds.setDeliveryPointLink(
					new DeliveryPointLink(uinp.getWearerEmployment().getLocker().getDeliveryPoint().getID()));
		}

		// Fallback when the wearer employment has no delivery point, dispenser or locker; the
		// distribution point's own delivery point is then used, so that one must be set or this
		// throws.
		if (ds.getDeliveryPointLink() == null)
			ds.setDeliveryPointLink(
					new DeliveryPointLink(uinp.getWearerEmployment().getDistributionPoint().getDeliveryPoint().getID()));

		ds.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));

		ds.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));

		ds.setFinishingMethod(uniqueItem.getFinishingMethod());

		// A route control is attached only when scanning by route and the item has a planned
		// outgoing route; otherwise the record carries none.
		if (scanByRoute && uniqueItem.getUniqueItemRoute() != null
				&& uniqueItem.getUniqueItemRoute().getPlannedOutRoute() != null) {
			ds.setRouteControl(pdRouteControl.getRouteControlForRouteAndDate(
					uniqueItem.getUniqueItemRoute().getPlannedOutRoute().getID(),
					uniqueItem.getUniqueItemRoute().getPlannedOutDate()));
		}

		ds.setFromStock(false);

		ds.setPreviousStay(uniqueItem.getPrevStay());

		ds.setPlantDepartment(new PlantDepartment(getPlantDepartmentID()));

		ds.setChargeWashing(true);

		// The cast assumes the item is a non-pool item; a pool item passed here raises a
		// ClassCastException.
		ds.setLocker(((UniqueItemNonPool) uniqueItem).getWearerEmployment().getLocker());

		// Outscan sort batches keep the original scan's timestamp, overriding the one set earlier
		// from the parameter.
		if (fromOutscanSortBatch)
			ds.setScanTimeStamp(scan.getScanTimestamp());

		// The batch number is recorded only in scan modes 1 and 3.
		if (scanMode == 1 || scanMode == 3)
			ds.setBatchNumber(batchNumber);

		if (hasInternalCalc)
			ds.setInternalProcessingBU(getSession().getCurrentBusinessUnit());

		ds.setScanStation(getSession().getWorkstationCode());

		pdDeliveryScan.create(ds);

	}
	/**
	 * Tells whether the DeliveryScan creation is to be skipped for a pool item
	 * whose last distribution point belongs to a general pool garment dispenser
	 * with general pool ordering, once an issue scan exists for the item.
	 * 
	 * @param uniqueItem
	 * @return
	 * @throws ServerArchipelException 
	 */
	public boolean skipDVCreation(UniqueItem uniqueItem) throws ServerArchipelException {
		boolean skipDVCreation = false;
		if (uniqueItem instanceof UniqueItemPool) {
			UniqueItemPool uip = (UniqueItemPool) uniqueItem;
			DistributionPoint dp = uip.getLastDistributionPoint();
			if (dp != null) {
				pdDistributionPoint.loadRelatedInfo(dp);

				// Customer ID stays 0 when the department or its customer is missing, and the
				// dispenser lookup then runs with 0.
				long custID = 0;
				if(dp.getDepartment()!= null && dp.getDepartment().getCustomer()!=null) {
					custID = dp.getDepartment().getCustomer().getID();
				}
				GarmentDispenser gd = pdGarmentDispenser.getGarmentDispenserForDeliveryPoint(custID, dp.getDeliveryPoint().getID());
				// Unlike the lookup above, this dereferences the department's customer directly,
				// so it throws if the dispenser was found for customer 0.
				if (gd != null && pdCustomerGarmentDispenser.isGeneralPoolCustomerGarmentDispenser(dp.getDepartment().getCustomer().getID(),gd.getInterfaceI(),gd.getSequenceNumber())) {
					CustomerGarmentDispenser customerGarmentDispenser = pdCustomerGarmentDispenser.load(dp.getDepartment().getCustomer().getID(),
							gd.getInterfaceI(),gd.getSequenceNumber());
					// Skipping requires both general pool ordering equal to 1 and an existing
					// issue scan for the item; non-pool items are never skipped.
					if(customerGarmentDispenser.getGeneralPoolOrdering() == 1 && pdScan.ExistsIssueScanPool(uniqueItem.getID())) {
						skipDVCreation = true;
					}
				}
			}
		}
		return skipDVCreation;
	}
	
	/**
	 * Loads the given distribution point with its department and assigns it
	 * to the pool item.
	 * 
	 * @param uniqueItem
	 * @param selectedDistributionPoint
	 * @throws ServerArchipelException 
	 */
	public void setDistributionPointForPoolInCleanroomBatch(UniqueItem uniqueItem, long selectedDistributionPoint) throws ServerArchipelException {
		DistributionPoint dipForPool = new DistributionPoint(selectedDistributionPoint);

		pdDistributionPoint.loadInfo(dipForPool);
		// The department must be loaded separately; the distribution point load alone is relied on
		// only for the department reference.
		pdDepartment.loadInfo(dipForPool.getDepartment());

		((UniqueItemPool)uniqueItem).setDistributionPoint(dipForPool);
	}
	
	/**
	 * This Method will create the cleanroombatchcustomer and update the
	 * RequiredSterilizationDate entered by a user.
	 * 
	 * @param uniqueItem
	 * @param sterilizationDate
	 * @param cleanroomBatchId
	 * @return
	 * @throws ServerArchipelException 
	 */
	public CleanroomBatchCustomer createOrUpdateCleanroomBatchCustomer(
			UniqueItem uniqueItem, long sterilizationDate, long cleanroomBatchId) throws ServerArchipelException {
		// -1 stands for no planned outgoing route and is passed on to the lookup as such.
		long delRouteId  = (uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getPlannedOutRoute()!=null) 
				? uniqueItem.getUniqueItemRoute().getPlannedOutRoute().getID() : -1;
        // An item without a planned delivery date is grouped under today's date.
        Date plannedDeliveryDate = (uniqueItem.getPlannedDeliveryDate() ==null) ? Date.valueOf(java.time.LocalDate.now()) : uniqueItem.getPlannedDeliveryDate();

        // An existing record is matched on distribution point, batch, route and delivery date
        // together; a difference in any of them creates a new record.
        CleanroomBatchCustomer crbcust = pdCleanroomBatchCust.getCleanroomBatchCustomer(uniqueItem.getDistributionPointID(),
                cleanroomBatchId, delRouteId, plannedDeliveryDate);

        if (crbcust == null) {
            // create CleanroomBatchCustomer
            return createCleanroomBatchCustomerRecord(uniqueItem, cleanroomBatchId, plannedDeliveryDate, delRouteId,
                    ABSDateUtils.fromLongToDate(sterilizationDate));
        } else {
            // -999 leaves the stored sterilization date unchanged
            if (sterilizationDate != -999L) {
                pdCleanroomBatchCust.updateColumn("CleanroomBatchCustomer", "REQUIREDSTERILIZATIONDATE",
                        crbcust.getID(), ABSDateUtils.fromLongToDate(sterilizationDate));
            }
            return crbcust;
        }
	}

	/**
	 * This Method is used to get the Delivery route and date information for the
	 * customer and related distribution points provided.
	 * 
	 * @param dipID
	 * @param depId
	 * @param customerId
	 * @throws ServerArchipelException
	 */
	public DTORouteDeliveryDateInfo getDeliveryRouteAndDate(long dipID, long depId, long customerId) throws ServerArchipelException {
		DTORouteDeliveryDateInfo dtoRouteDeliveryDate = getOutgoingRoute(dipID, customerId, depId);

		// An ID of zero or less means no route was found, so only a delivery date is computed from
		// the delivery scheme, without a route.
		if (dtoRouteDeliveryDate.getID() <= 0)
			calculateDeliveryDateForCustomer(depId, customerId, dtoRouteDeliveryDate);

		return dtoRouteDeliveryDate;
	}
	 /**
     * 
     * @param dipID
     * @param customerID
     * @param department
     * @return
     * @throws ServerArchipelException
     */
    public DTORouteDeliveryDateInfo getOutgoingRoute(long dipID, long customerID,long department) throws ServerArchipelException {
        Route outgoingRoute = null;
        // The search starts from today; each next delivery date is asked for relative to the
        // current candidate date.
        Date routeDate = Date.valueOf(java.time.LocalDate.now());

        DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);

        DistributionPoint distrPoint = new DistributionPoint(dipID);
        pdDistributionPoint.load(distrPoint);

        DeliveryPoint delPoint = new DeliveryPoint(distrPoint.getDeliveryPoint().getID());

        // Without a plant process the plant of the session's current business unit is used.
        Plant plant = (plantProcess == null) ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant();

        int count = 0;
        // When the customer has no route stops at this delivery point and plant, the loop is
        // skipped and today's date is returned with a null route.
        boolean hasStops = pdRouteStop.getNoOfRouteStopsForCustomer(customerID, delPoint.getID(), plant.getID()) != 0;
        // look ahead at most 365 delivery dates for one with a route stop
        while (hasStops && count < 365 && outgoingRoute == null) {
            routeDate = deliverySchemeProcedures.getNextDeliveryDate(routeDate, customerID, department, 2, false, false);

            RouteStop routeStop = deliverySchemeProcedures.getRouteStopForCustomer(routeDate, customerID, delPoint.getID(), plant, 0);

            if (routeStop != null) {
                outgoingRoute = routeStop.getRoute();
            } else {
                // Moving one day past a date without a stop keeps the next lookup from returning
                // the same delivery date again.
                routeDate = ABSDateUtils.getDatePlusDays(routeDate, 1);
            }
            count++;
        }

        // If no stop is found within 365 tries, the route is null and the date is the last
        // candidate tried, one day past the last delivery date.
        return new DTORouteDeliveryDateInfo(outgoingRoute, routeDate);
    }
    

    public void calculateDeliveryDateForCustomer(long depId, long customerId, DTORouteDeliveryDateInfo dtoRouteDeliveryDate) throws ServerArchipelException {
        Date currentDate = Date.valueOf(java.time.LocalDate.now());

        DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);
        dtoRouteDeliveryDate.setDeliveryDate(deliverySchemeProcedures.getNextDeliveryDate(currentDate, customerId, depId, 2,
                false, false));
    }
    
    /**
	 * This method will create CleanroomBatch Content.
	 * 
	 * @param uniqueItem
	 * @param container
	 * @param productWeight
	 * @param sterilizationDate
	 * @param scan
	 * @param cleanroomBatchId
	 * @param crbcust
	 * @throws ServerArchipelException
	 */
	public void createCleanroomBatchContent(UniqueItem uniqueItem, String container, double productWeight, long sterilizationDate, Scan scan, 
			long cleanroomBatchId, CleanroomBatchCustomer crbcust) throws ServerArchipelException {
		CleanroomBatchContent cleanroomBatchContent = new CleanroomBatchContent();

		CleanroomBatch cb = new CleanroomBatch(cleanroomBatchId);
		cleanroomBatchContent.setCleanroomBatch(cb);
		cleanroomBatchContent.setUniqueItem(uniqueItem);

		cleanroomBatchContent.setScanningWorkstation(getSession().getWorkstation());
		cleanroomBatchContent.setInscanRecord(scan);
		cleanroomBatchContent.setProductWeight(productWeight);

		cleanroomBatchContent.setCleanroomBatchCustomer(crbcust);
		cleanroomBatchContent.setCustomerContainer(container);
		// The sterilization date is converted as given, so passing -999 here stores its converted
		// value rather than leaving it unchanged as the customer record update does.
		cleanroomBatchContent.setRequiredSterilizationDate(ABSDateUtils.fromLongToDate(sterilizationDate));

		pdCleanroomBatchContent.create(cleanroomBatchContent);
	}
	
	protected void registerInscanORPack(UniqueItem uniqueItem, int scanType) throws ServerArchipelException {
	// Convenience overload that passes null for both optional arguments.
	registerInscanORPack(uniqueItem, scanType, null, null);
	}
		
	/**
	 * 
	 * Procedure used both for Pack and Inscan transactions
	 * 
	 * @param uniqueItem item being scanned
	 * @param scanType type of scan, decides the transaction type and the stay
	 * @param wol (WebOrderLine) 
	 * @param scanStation station recorded on the scan for scan type 27
	 * @throws ServerArchipelException
	 */
	protected void registerInscanORPack(UniqueItem uniqueItem, int scanType, WebOrderLine wol, String scanStation) throws ServerArchipelException {

		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		
		Date today = Date.valueOf(LocalDate.now());
		
		long transactionTypeID = 1L;
		// Stay for pool items, resolved up front because the branch below needs it.
		Stay stayOR = new Stay(appServerCache.getStayID(3, 50,getSession().getLocale()));
		Stay scanStay = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
		if(databaseSettingsCache.isScansExtraloggingEnabled()) 
			ExceptionHandlerServer.addToLog(" ITEM SCANNED registerInscanORPack  TIME: " + dateFormat.format(Date.valueOf(LocalDate.now())));
		
		// Maps the scan type to a transaction type and stay. Any scan type not listed keeps
		// transaction type 1 and a null scan stay.
		switch(scanType) {
		
			case 18:
				transactionTypeID = 62L;
				scanStay = new Stay(appServerCache.getStayID(1, 37,getSession().getLocale()));
				break;
				
			case 1: 
				transactionTypeID = 1L;
				scanStay = new Stay(appServerCache.getStayID(1, 30,getSession().getLocale()));
				break;
				
			case 3:
				transactionTypeID = 3L;
				scanStay = new Stay(appServerCache.getStayID(1, 32,getSession().getLocale()));
				break;
				
			case 4:
				transactionTypeID = 4L;
				scanStay = new Stay(appServerCache.getStayID(1, 31,getSession().getLocale()));
				break;
				
			case 6:
				transactionTypeID = 6L;
				scanStay = new Stay(appServerCache.getStayID(1, 33,getSession().getLocale()));
				break;
				
			case 27:
				transactionTypeID = 650L;
				scanStay = new Stay(appServerCache.getStayID(1, 30,getSession().getLocale()));
				break;
		}
		
		// Computed before the item is stored, because clearing the distribution point of a pool
		// item further down may change what this returns.
		DistributionPoint lastDP = computeLastDistributionPoint(uniqueItem);
		// Must be captured before the status is overwritten below; the delivery-variation check
		// compares this previous status against codes 50 and 60.
		uniqueItem.setPrevStatus(uniqueItem.getStatus());
		
		// Pool items (pool type 3) take status OR 50 and the OR stay; all other items take status
		// 20 and the stay chosen by scan type.
		if(uniqueItem.getPoolItem() == 3) {
			Status used = new Status();
			used.setStatusType("OR");
			used.setCode("50");
			pdStatus.loadByUniqueIndex(used);
			uniqueItem.setStatus(used);
			uniqueItem.setStay(stayOR);
			
		} else {
			uniqueItem.setStatus(getStatus("20"));
			uniqueItem.setStay(scanStay);
		}
		// Status and stay change dates use the inscan date, which may differ from now, while the
		// last scan dates use the current time.
		uniqueItem.setStatusChangeDate(new java.sql.Timestamp(m_inscanDate.getTime()));
		// Runs after setStay above, so the previous stay ends up equal to the new stay, not the
		// one the item had before this scan.
		uniqueItem.setPrevStay(uniqueItem.getStay());
		uniqueItem.setStayChangeDate(new java.sql.Timestamp(m_inscanDate.getTime()));
		uniqueItem.setLastInScanDate(timestamp);
		uniqueItem.setLastScanDate(timestamp);
		if(uniqueItem instanceof UniqueItemPool) {
			((UniqueItemPool)uniqueItem).setDistributionPoint(null);
		}
		UniqueItemFixedInfo uifi = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(uifi);
		uniqueItem.setUniqueItemFixedInfo(uifi);
		pdUniqueItem.store(uniqueItem); 
		
		// Fetch the product list per customer.
		Customer customer = null;
		if(lastDP != null) {
			pdDistributionPoint.loadRelatedInfo(lastDP);
			customer = lastDP.getDepartment().getCustomer();
		}
		
		// Default when no customer can be derived; it is replaced below once a customer is known.
		ProductListPerCustomer plpc = uniqueItem.getPlpc();
		
		UniqueORPack uniqueORPack = null;
		if(customer != null) {
			
			uniqueORPack = pdProductORPack.isORPackContents(uniqueItem.getID(), true);
			if(databaseSettingsCache.isScansExtraloggingEnabled()) 
				ExceptionHandlerServer.addToLog(" BEFORE LOAD PLPC(scanprocess): " +  " TIME: " + dateFormat.format(Date.valueOf(LocalDate.now())));
			if (uniqueORPack != null) {
				pdUniqueORPack.load(uniqueORPack);
				
				long finishingMethodID = ((uniqueORPack.getFinishingMethod() != null) ? uniqueORPack.getFinishingMethod().getID() : -1L);
				// For OR-pack contents the product list is taken from the pack's product, size and
				// finishing method, not the item's own. A missing finishing method is passed as
				// -1.
				plpc = pdProductListPerCustomer.getProductListPerCustomer(null, customer.getID(), uniqueORPack.getProduct().getID(), uniqueORPack.getSizeDefinition().getID(), finishingMethodID);
			}else{
				long finishingMethodID = ((uniqueItem.getFinishingMethod() != null) ? uniqueItem.getFinishingMethod().getID() : -1L);
				if(uniqueItem.getPoolItem() == 3) {
					plpc = pdProductListPerCustomer.getProductListPerCustomer(null, customer.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), finishingMethodID);
				}
				else {
					// Non-pool items resolve the product list by today's date; pool items and
					// OR-pack contents use a null date.
					plpc = pdProductListPerCustomer.getProductListPerCustomer(today, customer.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), finishingMethodID, -1, false, true);
			
				}
			}
			if(databaseSettingsCache.isScansExtraloggingEnabled()) 
				ExceptionHandlerServer.addToLog(" AFTER LOAD PLPC(scanprocess): " +  " TIME: " + dateFormat.format(Date.valueOf(LocalDate.now())));
		}
		
		// Create delivery variations.
		if (plantProcess == null){
			// The OR-pack is loaded above only when a customer was found, so it is looked up again
			// here when still missing.
			if(uniqueORPack == null ) {
				if(databaseSettingsCache.isScansExtraloggingEnabled()) 
					ExceptionHandlerServer.addToLog(" BEFORE LOAD UNIQUE OR PACK(scanprocess): " +  " TIME: " + dateFormat.format(Date.valueOf(LocalDate.now())));
				uniqueORPack = pdProductORPack.isORPackContents(uniqueItem.getID(), true);
				if(uniqueORPack!=null)
					pdUniqueORPack.load(uniqueORPack);	
				if(databaseSettingsCache.isScansExtraloggingEnabled()) 
					ExceptionHandlerServer.addToLog(" AFTER LOAD UNIQUE OR PACK(scanprocess): "+uniqueItem.getPrimaryID()+" TIME: " + dateFormat.format(Date.valueOf(LocalDate.now())));
			}
			if(databaseSettingsCache.isScansExtraloggingEnabled()) 
				ExceptionHandlerServer.addToLog(" BEFORE CREATE DELIVERY VAR: " +  " TIME: " + dateFormat.format(Date.valueOf(LocalDate.now())));
			// Only an OR-pack in status 40 produces a packing variation for its contents.
			if(uniqueORPack != null && uniqueORPack.getStatus().getCode().equals("40")) {
				// Packing
				createDeliveryVariation(uniqueItem, plpc, lastDP, true, wol);
			}
			// Pool items (pool type 3) get a packing variation unless they were already in status
			// 50 or 60 before this scan, so a repeated scan does not create a second one.
			if(uniqueItem.getPoolItem() == 3 && !uniqueItem.getPrevStatus().getCode().equals("50") && !uniqueItem.getPrevStatus().getCode().equals("60") ) {
				// Packing
				createDeliveryVariation(uniqueItem, plpc, lastDP, true, wol);
			}
			if(databaseSettingsCache.isScansExtraloggingEnabled()) 
				ExceptionHandlerServer.addToLog(" AFTER CREATE DELIVERY VAR: " +  " TIME: " + dateFormat.format(Date.valueOf(LocalDate.now())));
		}
		
		// Create scan record.
		if(databaseSettingsCache.isScansExtraloggingEnabled()) 
			ExceptionHandlerServer.addToLog(" BEFORE CREATION OF SCAN RECORD " +  " TIME: " + dateFormat.format(Date.valueOf(LocalDate.now())));
		Scan scan = null;
		// A scan run from a plant process has no user session, so the scan carries no user.
		if (plantProcess == null)
			scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);
		else
			scan = uniqueItem.makeScan(null, transactionTypeID);
		
		scan.setIssueDate(today);
		scan.setReasonCode(null);
		// A set inscan date records a negative day offset from now; otherwise the scan counts as
		// same-day.
		if(isSetInscanDate)
			scan.setScanDateOffset(getNegDaysBetween(m_inscanDate, new Date(timestamp.getTime())));
		else
			scan.setScanDateOffset(0);
		scan.setDaysLate(0);
		if(uniqueItem.getUniqueItemRoute()!=null)
			scan.setRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
		scan.setScanTimestamp(timestamp);
		// scan type 27 records the item's customer and the scan station
		if(scanType == 27) {
			// Assumes the item has a customer; a null customer would fail here. Issue date and
			// quality grade are cleared for this type.
			scan.setCustomerLink(new CustomerLink(uniqueItem.getCustomer().getID()) ) ;
			scan.setScanStation(scanStation);
			scan.setIssueDate(null);
			scan.setQualityGrade(null);
		}
		
		pdScan.create(scan);
		
		if(databaseSettingsCache.isScansExtraloggingEnabled()) 
			ExceptionHandlerServer.addToLog(" AFTER CREATION OF SCAN RECORD " +  " TIME: " + dateFormat.format(Date.valueOf(LocalDate.now())));
		
		// decrease the Site Inventory
		if(databaseSettingsCache.isScansExtraloggingEnabled()) 
			ExceptionHandlerServer.addToLog(" BEFORE DECREASE ON SITE INVENTORY " +  " TIME: " + dateFormat.format(Date.valueOf(LocalDate.now())));
		// The plant comes from the plant process when one is present, otherwise from the session's
		// current business unit.
		boolean recOnSiteInv = systemSettingsAndModulesMgr.getBooleanSettingValue(
		            (plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant()), "RECORDONSITEINVENTORY");
		if(recOnSiteInv) {
			if(lastDP != null) {
				long finishingMethodID = ((uniqueItem.getFinishingMethod() != null) ? uniqueItem.getFinishingMethod().getID() : -1L);
				// customer is non-null here because it is set whenever lastDP is non-null. The
				// inventory source code is 5 for a plain scan and 13 when a web order line is
				// given.
				pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(m_inscanDate, customer.getID(), lastDP.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), finishingMethodID, ((wol == null) ? 5 : 13), null, -1);
			}
		}
		if(databaseSettingsCache.isScansExtraloggingEnabled()) 
			ExceptionHandlerServer.addToLog(" AFTER DECREASE ON SITE INVENTORY " +  " TIME: " + dateFormat.format(Date.valueOf(LocalDate.now())));
		// Skipped only for a type-1 inscan whose stay is the (1, 20) stay; in every other case the
		// OR-pack status is updated from the item's stored state.
		if (scanType!=1 || uniqueItem.getStay().getID() != appServerCache.getStayID(1, 20, getSession().getLocale()))
			pdUniqueItem.updateORPackStatus(uniqueItem);
		
		if(databaseSettingsCache.isScansExtraloggingEnabled()) 
			ExceptionHandlerServer.addToLog(" END registerInscanORPack: " +  " TIME: " + dateFormat.format(Date.valueOf(LocalDate.now())));
	}
	
	/**
	 * Registers a late out-scan of the item when it is accepted.
	 * 
	 * @param uniqueItem item being scanned
	 * @param scanFlags flags set on the scan
	 * @param accept nothing is done when false
	 * @throws ServerArchipelException  
	 */
	public void processLateScan(UniqueItem uniqueItem, ArrayList scanFlags, boolean accept) throws ServerArchipelException { 
		
		// A rejected late scan leaves the item and its scan history untouched.
		if (! accept) return;
		
		boolean scanByRoute = isScanByRoute();
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		
		// Fix the last issue date and last scan date.
		UniqueItemFixedInfo uifi = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(uifi);
		uniqueItem.setUniqueItemFixedInfo(uifi);

		// Reset the LastOutScanDate.
		uniqueItem.setLastOutScanDate(timestamp);
		uniqueItem.setLastScanDate(timestamp);
		uniqueItem.setPrevStay(uniqueItem.getStay());
		uniqueItem.setStayChangeDate(timestamp);
		// The late out-scan moves the item to the (1, 36) stay and records transaction type 5.
		uniqueItem.setStay(new Stay(appServerCache.getStayID(1, 36,getSession().getLocale())));
		
		// Create the late out-scan record.
		Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 5L);
		scan.setStay(uniqueItem.getStay());
		scan.setIssueDate(uniqueItem.getUniqueItemFixedInfo().getLastIssueDate());
		scan.setDaysLate(0);
		scan.setQualityGrade(null);
		scan.setReasonCode(null);
		if(scanByRoute) {
			if(uniqueItem.getUniqueItemRoute()!=null)
				scan.setRoute(uniqueItem.getUniqueItemRoute().getLastOutRoute());
		}
		
		pdUniqueItem.storeInfo(uniqueItem);
		
		if(scanByRoute) {
			// An ID of 0 means the route row does not exist yet, so it is created under the item's
			// ID; otherwise it is updated. This assumes the route is non-null whenever scanning by
			// route.
			if(uniqueItem.getUniqueItemRoute().getID() == 0L) {
				uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
				pdUniqueItemRoute.create(uniqueItem.getUniqueItemRoute());
			} else {
				pdUniqueItemRoute.store(uniqueItem.getUniqueItemRoute());
			}
		}
		
		// Store the flag contents.
		getFlagsForMultipleDialogs();
		
		updateFlagsList(uniqueItem, scanFlags, (ArrayList)flagOptionsPerDialog.get("OutScan"));
		pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());
		scan.setAllFlags(scanFlags);
		
		pdScan.create(scan);
	}
	
	/**
	 * Processes a repair scan that creates a scan record and does not come from an outscan sort batch.
	 * 
	 * @param uiID
	 * @param scanFlags
	 * @param repairs
	 * @param accept 
	 * @throws ServerArchipelException 
	 * @throws ScanException 
	 */
	public void processRepairScan(long uiID, ArrayList scanFlags, ArrayList repairs, boolean accept) throws ServerArchipelException, ScanException {

		// Delegates as a repair scan that is not from an outscan sort batch and does create a scan
		// record.
		processRepairScan(uiID, scanFlags,  repairs,  accept, false /*fromOutscanSortBatch*/, true);
	}

    /**
     * Method: processRepairScan
     * This method is used as scan process to process a repair event on a UniqueItem and create as a result repair histories & scan
     * @param uiID long reference to UniqueItem
     * @param scanFlags List reference to a List with entities of type ScanFlagVO
     * @param repairs List reference to a List of RepairHistory instances
     * @param accept boolean, is scan accepted or not
     * @param fromOutscanSortBatch boolean, from outscan sortbatch or whether regular scan
     * @param createScan boolean, indicator whether the scan is stored
     * @throws ServerArchipelException, ScanException
     */
    public void processRepairScan(final long uiID, final List scanFlags, final List repairs, final boolean accept,
                                  final boolean fromOutscanSortBatch, final boolean createScan) throws ServerArchipelException, ScanException {
        // May return null; only the reconnected-session case is reported here, otherwise the
        // method continues and later dereferences currentUniqueItem in the accept branch and the
        // stay assignment.
        UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);

        // Is it possible the session has been reconnected to a different APP server?
        if (currentUniqueItem == null) {
            // A null item on a reconnected session means the item was looked up on a different
            // application server, so the user is asked to scan again on the host and port shown.
            if (getSession().isReconnected()) {
                throw new ScanException(res.getString("msgReconnectedTo") + " " + appServerConfig.getHostNameUpperCase() + ":" + appServerConfig.getPortNumber() + ". " + res.getString("msgScanAgain"));
            }
        }
        Timestamp now = Timestamp.valueOf(LocalDateTime.now());

        boolean scanByRoute = isScanByRoute();
        int deliveryDetermination = getDeliveryDetermination();
        Date currentDate = Date.valueOf(LocalDate.now());

        long newStayID;
        Scan scan;
        boolean hasVariableServices = false;

        // Duplicate repair histories are merged only when the variable services module is present;
        // without it every repair in the list is handled as its own record.
        hasVariableServices = systemSettingsAndModulesMgr.hasModule(ABSModules.VARIABLESERVICES);

        // RepairHistory(ies)
        if (repairs != null) {
            Iterator it = repairs.iterator();
            RepairHistory repairHistory;
            long repHistID;
            boolean insertOne = false;
            int repHistoryStatus = 0;
            while (it.hasNext()) {
                repairHistory = (RepairHistory) it.next();
                repHistID = 0;
                try {
                    // Lookup key for an existing, not yet invoiced repair history of the same type
                    // on the same item and business unit for today; a null INVOICEHEADER_ID
                    // restricts the match to uninvoiced rows.
                    String[] fieldNames = {"REPAIRTYPE_ID", "UNIQUEITEM_LINK_ID", "BUSINESSUNIT_ID", "TRUNC(REPAIRDATE)", "INVOICEHEADER_ID"};
                    if (currentUniqueItem != null) {
                        Object[] values = {repairHistory.getRepairType().getID(), currentUniqueItem.getID(), currentUniqueItem.getBusinessUnit().getID(), ABSDateUtils.getTruncSysdate(), null};
                        // Stays 0 when no matching row exists or the item is null; a
                        // ServerArchipelException from the lookup is swallowed below, so a failed
                        // lookup also leaves the repair to be inserted as new.
                        repHistID = HelperService.getIDByCode("REPAIRHISTORY", "REPAIRHISTORY_ID", 5, fieldNames, values);
                    }
                    if (repHistID != 0 && hasVariableServices == true) {
                        if (fromOutscanSortBatch) {
                            // repairs done at servicepoint -> update possible duplicate repair history instead of adding a new one
                            repairHistory.setID(repHistID);
                            // Keep the scanned minutes before loadInfo overwrites the object with
                            // the stored row, so both can be summed; e.g. 40 stored + 70 scanned =
                            // 110, capped to 99.
                            int nMinutes = repairHistory.getMinutes();
                            pdRepairHistory.loadInfo(repairHistory);
                            repairHistory.setMinutes(repairHistory.getMinutes() + nMinutes);
                            // Minutes are capped at 99 only on the sort-batch path; the regular
                            // merge below adds without a cap.
                            if (repairHistory.getMinutes() > 99) {
                                repairHistory.setMinutes(99);
                            }
                            // On the sort-batch path each merge counts as one extra repair,
                            // regardless of the quantity on the scanned record.
                            repairHistory.setQuantity(repairHistory.getQuantity() + 1);
                            repairHistory.setDbFlag('U');
                        } else {
                            // an update for a duplicate repair history will only be done when the exist id = -1 and dbflag isn't set to I (insert)
                            if (repHistID != 0 && repairHistory.getID() == -1 && repairHistory.getDbFlag() != 'I') {
                                repairHistory.setID(repHistID);
                                int nMinutes = repairHistory.getMinutes();
                                // Unlike the sort-batch path, the scanned quantity is added, e.g.
                                // stored 2 + scanned 3 = 5.
                                int nQuantity = repairHistory.getQuantity();
                                pdRepairHistory.loadInfo(repairHistory);
                                repairHistory.setMinutes(repairHistory.getMinutes() + nMinutes);
                                repairHistory.setQuantity(repairHistory.getQuantity() + nQuantity);
                                repairHistory.setDbFlag('U');
                            }
                        }
                    }
                } catch (ServerArchipelException e) {
                    // do nothing, just continue
                }

                // Any repair still carrying ID -1 after the merge step is a new record; merged
                // ones now hold the existing ID and are skipped.
                if (repairHistory.getID() == -1) {
                    // New repair history
                    repairHistory.setDbFlag('I');
                    repairHistory.setBusinessUnit(currentUniqueItem.getBusinessUnit());
                    if (currentUniqueItem instanceof UniqueItemPool) {
                        repairHistory.setUniqueItem(new UniqueItemPool(currentUniqueItem.getID()));
                    } else {
                        repairHistory.setUniqueItem(new UniqueItemNonPool(currentUniqueItem.getID()));
                    }
                    if (currentUniqueItem.getCustomer() != null) {
                        repairHistory.setCustomer(new Customer(currentUniqueItem.getCustomer().getID()));
                        // The customer's charge setting is loaded once per call, from the first
                        // new repair that has a customer, and reused for the rest of the list.
                        if (!insertOne) {
                            Customer cust = repairHistory.getCustomer();
                            pdCustomer.loadInfo(cust);
                            // set charge repair based on status
                            if(currentUniqueItem.isCustomerOwned()) {
                                // Customer-owned goods use a separate charge setting from rented
                                // items.
                                repHistoryStatus = cust.getChargeRepairCog();
                            } else {
                                repHistoryStatus = cust.getChargeRepairs();
                            }
                            insertOne = true;
                        }
                    } else {
                        repairHistory.setCustomer(null);
                    }
                    // A wearer flagged as dummy for pool is treated like no wearer: the repair is
                    // attributed to the last wearer employment link instead, and marked as pool.
                    boolean isDummyForPool = false;
                    boolean hasWearerEmployment = false;
                    if (currentUniqueItem instanceof UniqueItemNonPool) {
                        UniqueItemNonPool currentUniqueItemNonPool = (UniqueItemNonPool) currentUniqueItem;
                        if (currentUniqueItemNonPool.getWearerEmployment() != null) {
                            hasWearerEmployment = true;
                            if (currentUniqueItemNonPool.getWearerEmployment().getWearer() != null) {
                                isDummyForPool = currentUniqueItemNonPool.getWearerEmployment().getWearer().isDummyForPool();
                            }
                            if (!isDummyForPool) {
                                repairHistory.setWearerEmployment(new WearerEmployment(currentUniqueItemNonPool.getWearerEmployment().getID()));
                                repairHistory.setDistributionPoint(new DistributionPoint(currentUniqueItemNonPool.getWearerEmployment().getDistributionPoint().getID()));
                            }
                        }
                        // dummy pool wearer or no wearer employment: fall back to the last wearer employment link
                        if (isDummyForPool || !hasWearerEmployment) {
                            if (currentUniqueItemNonPool.getLastWearerEmpLink() != null) {
                                repairHistory.setWearerEmployment(new WearerEmployment(currentUniqueItemNonPool.getLastWearerEmpLink().getID()));
                                if (currentUniqueItemNonPool.getLastWearerEmpLink().getDistributionPoint() != null) {
                                    repairHistory.setDistributionPoint(new DistributionPoint(currentUniqueItemNonPool.getLastWearerEmpLink().getDistributionPoint().getID()));
                                } else {
                                    repairHistory.setDistributionPoint(null);
                                }
                            } else {
                                // Only reached with no last link; if a dummy-pool employment
                                // exists it is still used here, and its distribution point is
                                // dereferenced without a null check.
                                repairHistory.setWearerEmployment(currentUniqueItemNonPool.getWearerEmployment() != null ? new WearerEmployment(currentUniqueItemNonPool.getWearerEmployment().getID()) : null);
                                repairHistory.setDistributionPoint(currentUniqueItemNonPool.getWearerEmployment() != null ? new DistributionPoint(currentUniqueItemNonPool.getWearerEmployment().getDistributionPoint().getID()) : null);
                            }

                        }
                    } else {
                        repairHistory.setWearerEmployment(null);
                    }
                    // if no wearer employment, mark repair history pool
                    if (isDummyForPool == false) {
                        // With no wearer employment attached, the repair counts as a pool repair;
                        // pool items always end up true here.
                        isDummyForPool = (repairHistory.getWearerEmployment() == null);
                    }
                    repairHistory.setPool(isDummyForPool);
                    if (currentUniqueItem instanceof UniqueItemPool) {
                        // Pool items take the current distribution point, else the last linked
                        // one, else none, overriding anything set above.
                        if (((UniqueItemPool) currentUniqueItem).getDistributionPoint() != null) {
                            repairHistory.setDistributionPoint(new DistributionPoint(((UniqueItemPool) currentUniqueItem).getDistributionPoint().getID()));
                        } else if (((UniqueItemPool) currentUniqueItem).getLastDistributionPointLink() != null) {
                            repairHistory.setDistributionPoint(new DistributionPoint(((UniqueItemPool) currentUniqueItem).getLastDistributionPointLink().getID()));
                        } else {
                            repairHistory.setDistributionPoint(null);
                        }
                    }
                    repairHistory.setProduct(new Product(currentUniqueItem.getProduct().getID()));
                    repairHistory.setSupplier(currentUniqueItem.getProduct().getSupplier());
                    // Status 1 when the loaded charge setting is 0 or 1, or when no customer was
                    // loaded (setting stays 0); any higher setting gives 0.
                    repairHistory.setStatus((repHistoryStatus <= 1) ? 1 : 0);
                    repairHistory.setQuantity(repairHistory.getQuantity());
                    if (repairHistory.getQuantity() == 0) {
                        repairHistory.setQuantity(1);
                    }
                }
                // Set on every repair in the list, including merged and deleted ones; this
                // dereferences currentUniqueItem even if it was null.
                repairHistory.setCustomerOwned(currentUniqueItem.isCustomerOwned());
            }
        }

        boolean completeCheckConfirm = false;
        if (scanFlags != null && scanFlags.isEmpty() == false) {
            Iterator it = scanFlags.iterator();
            ScanFlagVO sf;
            while (it.hasNext()) {
                sf = ScanFlagVO.extractVO(it.next());
                // A confirmed ("Y") flag that is excluded from the completeness check later clears
                // the planned delivery date, unless the item is an OR pack.
                if (!sf.isIncludeInCompletnessCheck() && "Y".equals(sf.getFlagResponse())) {
                    completeCheckConfirm = true;
                }
            }
        }

        // Net change of the item's repair counters: +1 per insert, -1 per delete of a stored row;
        // the first delete without prior inserts yields -1 rather than going below zero twice from
        // 0.
        int noRepairs = 0;
        if (accept) {
            // update the last scan date
            currentUniqueItem.setLastScanDate(now);

            if (repairs != null && !repairs.isEmpty()) {
                Iterator it = repairs.iterator();
                RepairHistory rh = null;

            // Save the changes made to the repair histories
                while (it.hasNext()) {
                    rh = (RepairHistory) it.next();

                    // Only persisted on accept; rejected scans leave the in-memory flags set but
                    // write no repair history.
                    if (rh.getDbFlag() == 'U') {
                        pdRepairHistory.store(rh);
                    } else if (rh.getDbFlag() == 'I') {
                        noRepairs++;
                        // Guards against a zero quantity on records flagged 'I' by the caller that
                        // never went through the defaulting above.
                        if (rh.getQuantity() == 0) {
                            rh.setQuantity(1);
                        }
                        pdRepairHistory.create(rh);
                    } else if (rh.getDbFlag() == 'D' && rh.getID() > 0) {
                        if (noRepairs == 0) {
                            noRepairs = -1;
                        } else {
                            noRepairs--;
                        }
                        pdRepairHistory.remove(rh.getID());
                    }
                }
            }
            currentUniqueItem.setRepairsTotal(currentUniqueItem.getRepairsTotal() + noRepairs);
        }
        // Determine the Repair stay and assign it to the Unique Item
        long repairStayID = appServerCache.getStayID(1, 32, getSession().getLocale());

        // The item is moved to the repair stay only if not already there, so prevStay and the
        // change date keep the stay before the first repair scan.
        if (currentUniqueItem.getStay().getID() != repairStayID) {
            currentUniqueItem.setPrevStay(currentUniqueItem.getStay());
            currentUniqueItem.setStayChangeDate(now);
            newStayID = repairStayID;
            currentUniqueItem.setStay(new Stay(newStayID));
        }
        // create a ScanTransaction to log transaction type -> Scan
        long transactionTypeID = accept ? 3 : 0;
        scan = currentUniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);
        // set Scan Issue Date
        scan.setIssueDate(new Date(now.getTime()));
        scan.setDaysLate(0);
        scan.setReasonCode(null);

        // Update the repairs this issue
        if (accept) {
            if (currentUniqueItem instanceof UniqueItemNonPool) {
                UniqueItemNonPool uinp = (UniqueItemNonPool) currentUniqueItem;
                uinp.setRepairsThisIssue(uinp.getRepairsThisIssue() + noRepairs);
            }
        }

        if (accept) {
            if (scanByRoute) {
                // update route
                if (!(currentUniqueItem.getUniqueItemRoute() == null || currentUniqueItem.getUniqueItemRoute().getID() <= 0)) {
                    pdUniqueItemRoute.createOrStoreInscan(currentUniqueItem.getUniqueItemRoute());
                    // get data
                    Customer customer = null;
                    long param_delpoint_id = -1;
                    long param_department_id = -1;

                    if (currentUniqueItem instanceof UniqueItemPool) {
                        if (((UniqueItemPool) currentUniqueItem).getDistributionPoint() != null) {
                            pdDistributionPoint.loadRelatedInfo(((UniqueItemPool) currentUniqueItem).getDistributionPoint());
                            customer = ((UniqueItemPool) currentUniqueItem).getDistributionPoint().getDepartment().getCustomer();
                            param_delpoint_id = ((UniqueItemPool) currentUniqueItem).getDistributionPoint().getDeliveryPoint().getID();
                            param_department_id = ((UniqueItemPool) currentUniqueItem).getDistributionPoint().getDepartment().getID();
                        } else if (((UniqueItemPool) currentUniqueItem).getLastDistributionPointLink() != null) {
                            // put last distribution point info from UniqueItemLink to DistributionPoint object
                            DistributionPoint dip = new DistributionPoint(((UniqueItemPool) currentUniqueItem).getLastDistributionPointLink().getID());
                            pdDistributionPoint.loadRelatedInfo(dip);
                            ((UniqueItemPool) currentUniqueItem).getLastDistributionPointLink().setDistributionPointNumber(dip.getDistributionPointNumber());
                            ((UniqueItemPool) currentUniqueItem).getLastDistributionPointLink().setDescription(dip.getDescription());
                            DepartmentLink dept = new DepartmentLink(dip.getDepartment().getID());
                            dept.setDepartmentNumber(dip.getDepartment().getNumber());
                            dept.setDescription(dip.getDepartment().getDescription());
                            customer = dip.getDepartment().getCustomer();
                            CustomerLink cust = new CustomerLink(dip.getDepartment().getCustomer().getID());
                            cust.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
                            cust.setName(dip.getDepartment().getCustomer().getName());
                            dept.setCustomerLink(cust);
                            ((UniqueItemPool) currentUniqueItem).getLastDistributionPointLink().setDepartmentLink(dept);
                            param_delpoint_id = dip.getDeliveryPoint().getID();
                            param_department_id = dept.getID();
                        } else if (((UniqueItemPool) currentUniqueItem).getRelatedCustomer() != null) {
                            customer = ((UniqueItemPool) currentUniqueItem).getRelatedCustomer();
                            customer = pdCustomer.getCustomerMinimalInfo(customer.getID());
                            ((UniqueItemPool) currentUniqueItem).setRelatedCustomer(customer);
                        } else {
                            customer = null;
                        }
                    } else if (currentUniqueItem instanceof UniqueItemNonPool) {
                        if (((UniqueItemNonPool) currentUniqueItem).getWearerEmployment() != null) {
                            pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) currentUniqueItem).getWearerEmployment());
                        }
                        customer = currentUniqueItem.getCustomer();
                        // Assumes a non-pool item always has a wearer employment with a
                        // distribution point; a null there throws here.
                        param_delpoint_id = ((UniqueItemNonPool) currentUniqueItem).getWearerEmployment().getDistributionPoint().getDeliveryPoint().getID();
                        param_department_id = currentUniqueItem.getDepartment().getID();
                    }
                    // Delivery dates are only recalculated when delivery determination mode is 1;
                    // otherwise the stored route dates are used as they are.
                    if (deliveryDetermination == 1) {
                        if (currentUniqueItem.getBusinessUnit().getPlant() == null) {
                            // Need to load plant
                            pdBusinessUnit.load(currentUniqueItem.getBusinessUnit());
                        }
                        // determine data to update route
                        long param_plant_id = currentUniqueItem.getBusinessUnit().getPlant().getID();
                        long param_customer_id = (customer != null) ? customer.getID() : -1;
                        int param_typeofmerch = currentUniqueItem.getProduct().getTypeOfMerchandise();
                        Date param_date = currentDate;
                        ProductListPerCustomer plpc = null;
                        UniqueORPack uniqueORPack = pdProductORPack.isORPackContents(currentUniqueItem.getID(), true);
                        if (uniqueORPack != null) {
                            // load product of OR pack
                            pdUniqueORPack.load(uniqueORPack);
                            // Items inside an OR pack are routed through the plant of the business
                            // unit that processes their product group, not the item's own plant.
                            BusinessUnit bu = pdProduct.getProcessingBUByProductGroup(currentUniqueItem.getProduct().getID(), customer != null ? customer.getID() : -1);
                            pdBusinessUnit.loadInfoAndPlant(bu);
                            param_plant_id = bu.getPlant().getID();
                            plpc = pdProductListPerCustomer.getProductListPerCustomer(null, currentUniqueItem.getCustomer().getID(), uniqueORPack.getProduct().getID(), uniqueORPack.getSizeDefinition().getID(), uniqueORPack.getFinishingMethod().getID());
                        } else if (currentUniqueItem.getPoolItem() == 3) {
                            plpc = pdProductListPerCustomer.getProductListPerCustomer(null, currentUniqueItem.getCustomer().getID(), currentUniqueItem.getProduct().getID(), currentUniqueItem.getSizeDefinition().getID(), currentUniqueItem.getFinishingMethod().getID());
                        } else {
                            plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(Date.valueOf(LocalDate.now()), currentUniqueItem, -1, false, true);
                        }
                        // Without a product list entry no delivery date can be determined, so the
                        // scan is rejected.
                        if (plpc == null) {
                            throw new ScanException(res.getString("msgScanNoPLPC"));
                        }
                        long param_plpc_id = plpc.getID();
                        long param_distributionpoint_id = currentUniqueItem.getDistributionPointID();
                        String param_log = "N";
                        // determine delivery date
                        if (currentUniqueItem.getUniqueItemRoute() == null) {
                            UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteSoil(param_plant_id, param_customer_id, param_delpoint_id, param_department_id, param_typeofmerch, param_date, param_plpc_id, param_distributionpoint_id, param_log);
                            if (uniqueitemroute.getPlannedOutDate() == null) {
                                applicationAccessService.logNoPackdeterminedelivery (getSession(), "NOPACKDETERMDELIVERY", Thread.currentThread().getStackTrace()[1], currentUniqueItem);
                            }
                            // Pool items only record the inbound route; planned outbound data is
                            // kept for non-pool items.
                            if (currentUniqueItem instanceof UniqueItemPool) {
                                currentUniqueItem.getUniqueItemRoute().setLastInRoute(uniqueitemroute.getLastInRoute());
                                currentUniqueItem.getUniqueItemRoute().setLastInStop(uniqueitemroute.getLastInStop());
                                currentUniqueItem.getUniqueItemRoute().setLastInDate(uniqueitemroute.getLastInDate());
                            } else {
                                currentUniqueItem.getUniqueItemRoute().setLastInRoute(uniqueitemroute.getLastInRoute());
                                currentUniqueItem.getUniqueItemRoute().setLastInStop(uniqueitemroute.getLastInStop());
                                currentUniqueItem.getUniqueItemRoute().setLastInDate(uniqueitemroute.getLastInDate());
                                currentUniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueitemroute.getPlannedOutDate());
                                currentUniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueitemroute.getPlannedOutStop());
                                currentUniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueitemroute.getPlannedOutRoute());
                            }
                            pdUniqueItemRoute.create(currentUniqueItem.getUniqueItemRoute());
                        } else if (currentUniqueItem.getUniqueItemRoute().getPlannedOutDate() == null && !(currentUniqueItem instanceof UniqueItemPool)) {
                            //planneddeliverydate is empty
                            Date lastOutDate = currentUniqueItem.getUniqueItemRoute().getLastOutDate();
                            // A last delivery date of today or later is reused as the planned one
                            // instead of computing a new route.
                            if (lastOutDate != null && (ABSDateUtils.compareSQLDates(lastOutDate, currentDate) >= 0)) {
                                //lastoutdate is not empty and greater than or equal to today -> take this date
                                currentUniqueItem.getUniqueItemRoute().setPlannedOutDate(currentUniqueItem.getUniqueItemRoute().getLastOutDate());
                                currentUniqueItem.getUniqueItemRoute().setPlannedOutStop(currentUniqueItem.getUniqueItemRoute().getLastOutStop());
                                currentUniqueItem.getUniqueItemRoute().setPlannedOutRoute(currentUniqueItem.getUniqueItemRoute().getLastOutRoute());
                            } else {
                                //lastoutdate is empty or smaller than today -> search a new date
                                UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteSoil(param_plant_id, param_customer_id, param_delpoint_id, param_department_id, param_typeofmerch, param_date, param_plpc_id, param_distributionpoint_id, param_log);
                                currentUniqueItem.getUniqueItemRoute().setLastInRoute(uniqueitemroute.getLastInRoute());
                                currentUniqueItem.getUniqueItemRoute().setLastInStop(uniqueitemroute.getLastInStop());
                                currentUniqueItem.getUniqueItemRoute().setLastInDate(uniqueitemroute.getLastInDate());
                                currentUniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueitemroute.getPlannedOutDate());
                                currentUniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueitemroute.getPlannedOutStop());
                                currentUniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueitemroute.getPlannedOutRoute());
                            }
                            pdUniqueItemRoute.store(currentUniqueItem.getUniqueItemRoute());
                        } else if (currentUniqueItem.getUniqueItemRoute() != null && (currentUniqueItem.getUniqueItemRoute().getPlannedOutDate() != null) && currentUniqueItem.getUniqueItemRoute().getPlannedOutDate().before(currentDate) && !(currentUniqueItem instanceof UniqueItemPool)) {
                            //planneddeliverydate lies in the past -> recalculate from current date
                            UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteClean(param_plant_id, param_customer_id, param_delpoint_id, param_department_id, param_typeofmerch, param_date, param_plpc_id, param_distributionpoint_id, param_log, false);
                            currentUniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueitemroute.getPlannedOutDate());
                            currentUniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueitemroute.getPlannedOutStop());
                            currentUniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueitemroute.getPlannedOutRoute());
                            pdUniqueItemRoute.createOrStoreInscan(currentUniqueItem.getUniqueItemRoute());
                        }
                    }
                    currentUniqueItem.setPlannedDeliveryDate(currentUniqueItem.getUniqueItemRoute().getPlannedOutDate());
                    scan.setRoute(currentUniqueItem.getUniqueItemRoute().getPlannedOutRoute());
                    Plant routePlant = null;
                    // routePlant is determined but not passed on; only the route control below is
                    // created.
                    if (checkForInternalProcessingBU) {
                        if (currentUniqueItem.getPoolItem() != 3) {
                            if (currentUniqueItem.getBusinessUnit().getPlant() != null && currentUniqueItem.getBusinessUnit().getPlant().getID() > 0) {
                                routePlant = currentUniqueItem.getBusinessUnit().getPlant();
                            } else {
                                long idPlant = pdPlant.getPlantForBusinessUnit(currentUniqueItem.getBusinessUnit().getID());
                                Plant plant = new Plant(idPlant);
                                routePlant = plant;
                            }
                        }
                    }
                    createRouteControl(currentUniqueItem.getUniqueItemRoute().getPlannedOutRoute(), currentUniqueItem.getUniqueItemRoute().getPlannedOutDate());
                }
            } else if (currentUniqueItem.getPlannedDeliveryDate() == null && currentUniqueItem.getUniqueItemRoute() != null) {
                currentUniqueItem.setPlannedDeliveryDate(currentUniqueItem.getUniqueItemRoute().getPlannedOutDate());
            }
            // InReg for ORPack
            if (currentUniqueItem.getPoolItem() == 3 || pdProductORPack.isORPackContents(currentUniqueItem.getID()) != null) {
                registerInscanORPack(currentUniqueItem, 3);
                Transaction.commit();
                return;
            } else {
                // A confirmed completeness-exempt flag leaves the item without a planned delivery
                // date.
                if (completeCheckConfirm) {
                    currentUniqueItem.setPlannedDeliveryDate(null);
                }
            }
        }
        pdUniqueItem.storeInfo(currentUniqueItem);
        if (accept && currentUniqueItem instanceof UniqueItemNonPool) {
            pdUniqueItemNonPool.storeInfo((UniqueItemNonPool) currentUniqueItem);
        }
        if (accept) {
            getFlagsForMultipleDialogs();
            buildFlagsList(currentUniqueItem, flagOptionsPerDialog.get("RepairScan"));
            Flag flagRepairPointer = getAutomaticFlag(3);
            updateFlagsList(currentUniqueItem, scanFlags, flagOptionsPerDialog.get("RepairScan"), flagRepairPointer);
            
            // Shallow copy, so removing the repair-pointer flag from it does not alter the item's
            // own flag list.
            List<UniqueItemFlag> scanFlagsToBeUpdated = (ArrayList) ((ArrayList) currentUniqueItem.getAllUniqueItemFlags()).clone();
                    
            ArrayList<RepairHistory> repairPointersToBeDeleted = new ArrayList();
            
            // Counts the repair pointers currently stored; -1 as flag ID when no automatic
            // repair-pointer flag is configured.
            int noOfRepairPointers = pdUniqueItem.getNoOfRepairPointers(currentUniqueItem.getID(), flagRepairPointer != null ? flagRepairPointer.getID() : -1);
            
            if (repairs != null && !repairs.isEmpty()) {
                Iterator<RepairHistory> itRepairHistories = repairs.iterator();
                RepairHistory rh;

                // Collect the repair histories that are repair pointers
                while (itRepairHistories.hasNext()) {
                    rh = itRepairHistories.next();

                    if (rh.getIsRepairPointer()) {
                        repairPointersToBeDeleted.add(rh);
                    }
                }
            }
            
            // When the scan does not cover every stored repair pointer, the repair-pointer flag is
            // dropped from the flags to store.
            if (noOfRepairPointers != repairPointersToBeDeleted.size()) {
                if (flagRepairPointer != null) {
                    if (scanFlagsToBeUpdated != null) {
                        if (scanFlagsToBeUpdated.contains(flagRepairPointer)) {
                            scanFlagsToBeUpdated.remove(flagRepairPointer);
                        }
                    }
                }
            }
            
            // If the scan covers exactly the stored pointers, the item's flags are kept unchanged
            // and no pointers are deleted.
            if (repairPointersToBeDeleted != null && noOfRepairPointers == repairPointersToBeDeleted.size()) {
                scanFlagsToBeUpdated = currentUniqueItem.getAllUniqueItemFlags();
                repairPointersToBeDeleted = null;
                //no updates for repair pointers for this scan 
            }
            
            // add or remove the max repairs flag
            long flagMaxRepairsID = pdAutomaticFlag.getFlagIDForEventType(27);
            // The max-repairs flag is added or removed only when an automatic flag for event type
            // 27 is configured.
            if (flagMaxRepairsID>0) {
                Flag flagMaxRepairs = new Flag (flagMaxRepairsID);
                pdFlag.load(flagMaxRepairs);
                scanFlagsToBeUpdated = setAutomaticFlagWhenMaxRepairsReached(currentUniqueItem, scanFlagsToBeUpdated, flagMaxRepairs);
            }
            
            pdUniqueItemFlag.storeAll(currentUniqueItem.getID(), scanFlagsToBeUpdated);
            ArrayList repPoint = currentUniqueItem.getAllRepairPointers();
            
            if (repairPointersToBeDeleted != null && !repairPointersToBeDeleted.isEmpty()) { // Can only be non-empty if repairs != null
                // Both arguments get the same list; flagRepairPointer must be non-null here, as
                // pointers only exist when that flag is configured.
                pdUniqueItem.updateRepairPointers(currentUniqueItem.getID(), flagRepairPointer.getID(), repairPointersToBeDeleted, repairPointersToBeDeleted);
            } else if (repPoint != null && !repPoint.isEmpty()) {
                // With nothing to delete but pointers still on the item, an empty list is passed
                // to update them.
                pdUniqueItem.updateRepairPointers(currentUniqueItem.getID(), flagRepairPointer.getID(), new ArrayList());
            }
            
            contractService.setTemporaryRentStopEndDate(currentUniqueItem, currentDate);
        }
        // The scan records every flag sent by the client, including those filtered from the stored
        // item flags.
        scan.setAllFlags(scanFlags);
        if (createScan) {
            pdScan.create(scan);
            if (transactionTypeID == 3) {
                // accepted repair scan: undo the outscan
                undoOutscan(currentUniqueItem);
            }
        }
    }

	private List setAutomaticFlagWhenMaxRepairsReached(UniqueItem currentUniqueItem, List scanFlagsToBeUpdated, Flag flagMaxRepairs) throws ServerArchipelException
	{
		int maxRepairs = getMaxRepairs(currentUniqueItem);
		// The flag is set only when a limit is configured (non-zero), the item has reached or
		// passed it, and a max-repairs flag exists; equality with the current total is enough.
		boolean setAutomaticFlag = (maxRepairs <= currentUniqueItem.getRepairsTotal()) && (maxRepairs != 0) && (flagMaxRepairs != null);			
		if (setAutomaticFlag) 
		{
			UniqueItemFlag uif = new UniqueItemFlag(flagMaxRepairs, Date.valueOf(LocalDate.now()) , "");
			uif.setDbFlag('I');
			if (currentUniqueItem.getAllUniqueItemFlags() == null) currentUniqueItem.setAllUniqueItemFlags(new ArrayList<>());
			// The contains check keeps a second identical flag from being added when the limit was
			// already reached on an earlier scan.
			if (!currentUniqueItem.getAllUniqueItemFlags().contains(uif))
			{
				currentUniqueItem.getAllUniqueItemFlags().add(uif);
				// The caller's list is returned unchanged unless a new flag was added; in that
				// case it becomes the item's complete flag list.
				scanFlagsToBeUpdated = currentUniqueItem.getAllUniqueItemFlags();
			}
		}
		return scanFlagsToBeUpdated;
	}

    public void processOfflineScan(CallbackObject pl, List<String> allLines) throws ServerArchipelException 
    {
		String line;
		StringTokenizer st; 		
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		String display = null;
		try
		{
			proxyPL.startProcess();		
			for(Iterator it = allLines.iterator(); it.hasNext();) 
			{
				line = (String) it.next();
				// Each line holds four comma separated values: an ignored first value, the ID code, the date and the time
				st = new StringTokenizer(line, ",");
				// Returning here ends the import at the first bad line, and the lines after it are
				// never processed; endProcess still runs from the finally block.
				if (st.countTokens() != 4) {proxyPL.setErrorMessage("Wrong line " + line); return;}
				st.nextToken();
				String IDCode = st.nextToken();
				SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMddHHmmss");
				java.util.Date dDate = null;
				Timestamp timestamp = null;
				try 
				{
					// The date and time tokens are joined before parsing, so "20240101" and
					// "123000" become "20240101123000" for the yyyyMMddHHmmss pattern; a line with
					// the wrong number of values stops the whole import.
					dDate = sdfDate.parse(st.nextToken()+st.nextToken());
					timestamp = new Timestamp(dDate.getTime());
				} 
				catch (ParseException pe) 
				{ 
					proxyPL.setErrorMessage("Cannot parse date/time " + line); return; 
				}				
				int outscanAllowHourInterval = getOutscanAllowHourInterval();
				try
				{
					// The display text is built before the lookup so the per-line messages in the
					// catch blocks can name the scan time and ID code.
					display = DateFormat.getDateTimeInstance().format(timestamp) + " " + IDCode; 
					UniqueItem ui = getUniqueItemForOutScan(getSession().getCurrentBusinessUnit().getID(), IDCode);
					// The outscan is attempted before the null check, so a missing item still
					// reaches processOutscanForOfflineScan; errors for a single line are reported
					// and the loop goes on to the next line.
					processOutscanForOfflineScan(timestamp, outscanAllowHourInterval, ui);
					if (ui != null) 
					{
						proxyPL.setMessage(display + " > Import Ok.  Customer " + ui.getCustomer().getNumber() + " " + ui.getCustomer().getName() +  "\n");
					} else throw new NoDataFoundException("Unique item null.", "Unique item null.");
				} 	
				catch (NoDataFoundException ndfe) { proxyPL.setErrorMessage(display + " ID Code not found.");  } 
				catch (UniqueConstrainedException uce) { proxyPL.setWarningMessage(display + " Outscan already exists.");  } 
				catch(ScanHourIntervalException e) {proxyPL.setWarningMessage(display + " " + e.getMessage()); }
				catch (ScanException se) { proxyPL.setErrorMessage(display + " " + se.getMessage());  } 
				catch (ServerArchipelException sae) { proxyPL.setErrorMessage(display + " " + sae.getMessage());  } 
				catch (Exception ex) { proxyPL.setErrorMessage(ex.getMessage()); } 
			}
		} 
		catch (ProcessCancelledException | ServerArchipelException ex) { proxyPL.setErrorMessage(ex.getMessage());  } 
		finally { proxyPL.endProcess(getSession()); }
    }

	private void processOutscanForOfflineScan(Timestamp timestamp, int outscanAllowHourInterval, UniqueItem ui) throws ServerArchipelException, ScanHourIntervalException 
	{
		// Load the stay when only its ID is known
		if ((ui != null) && (ui.getStay().getStayNr() <= 0)) pdStay.loadInfo(ui.getStay());
		// Reject an outscan that follows the previous outscan within the allowed hour interval
		if ((ui != null) && (ui.getLastOutScanDate() != null) && (ui.getStay().getStayNr() == 20) && ((ABSServerUtils.getNoHoursInBetween(ui.getLastOutScanDate(), timestamp)) < outscanAllowHourInterval) ) throw new ScanHourIntervalException("Not imported, already exist scans within defined time interval.");
		// The scan's own timestamp is passed so that the outscan is dated from the offline file
		// rather than from the import time.
		processOutScan(ui, null, true, false, getSession().getCurrentBusinessUnit(), timestamp, -1L, false, 0L, -1);		
		// The item is removed from the working list after each offline line so the next line for
		// the same ID code is loaded fresh.
		removeUI(ui);
	}

    /** 
     * Sets the given bundle as the current bundle and scans it on the packing note line.
     */
    public ArrayList processOutScanBundleOnDeliveryNote(UniqueBundle uniqueBundle, long customerID, PackingNoteLine pnl, boolean statusChanged) throws ServerArchipelException, ScanException
    {
        this.uniqueBundle = uniqueBundle;
        return processOutScanBundleOnDeliveryNote(customerID, pnl, statusChanged);        
    }
    
    /** 
     * Scans the current bundle on the packing note line, after deleting the bundle with the given ID
     * from its container when an ID is given.
     */
    public ArrayList processOutScanBundleOnDeliveryNote(long customerID, PackingNoteLine pnl, boolean statusChanged, long uniqueBundleId) throws ServerArchipelException, ScanException
    {                
        // The bundle is removed from its container before the scan, and only when a positive ID is
        // given.
        if(uniqueBundleId > 0) pdContainerContentBundle.deleteBundle(uniqueBundleId);
        return processOutScanBundleOnDeliveryNote(customerID, pnl, statusChanged);
    }
    
    public ArrayList processOutScanBundleOnDeliveryNote(long customerID, PackingNoteLine pnl, boolean statusChanged) throws ServerArchipelException, ScanException
    {        
        long id = 0;
        // Slots 0..2 are written with add(index, ...), so each item of a unique bundle inserts
        // three more values at the front instead of replacing them; callers reading positions 0..2
        // get the values of the last item processed.
        ArrayList arrayReturned = new ArrayList();
        PackingNote pn = null;
        
        // Only bundles whose contents type is "U" are scanned item by item; every other type only
        // increments the scanned-bundle count on the line.
        if("U".equals(uniqueBundle.getContentsType())) // Case of a unique bundle.
        {
            // A non-positive ID means the packing note is not yet stored, so the cached note is
            // used first and the database is consulted only when the cache has nothing.
            if(pnl.getPackingNote().getID() <= 0) 
            {
                // The packing note has not been created yet
                pn = scanService.getScanProcedures().getCurrentPackingNote(pnl.getPackingNote().getID());
                if (pn == null) 
                {
                    pn = new PackingNote(pnl.getPackingNote().getID());
                    pdPackingNote.load(pn);
                    addPN(pn);
                }
                pnl.setPackingNote(pn); // set the new packing note in the packing note line
            }
            else pn = pnl.getPackingNote(); // packing note has already been created
            updatePackingNoteStatus(pnl, statusChanged, pn);
            // These three values are taken before the packing note line is redirected to the
            // linked customer line, so they keep the ID of the origin-16 packing note and its own
            // line; for any other origin they are false, -1 and -1.
            boolean parentStatusChanged = 		(pn.getOrigin() == 16) && 	statusChanged;
            long parentPackingNoteID = 		(pn.getOrigin() == 16) ? 		pn.getID(): -1;
            long parentPackingNoteLineID = 	(pn.getOrigin() == 16) ? 		pnl.getID():-1;	
            if(pn.getOrigin() == 16) // Load the customer packing note line linked to the pool item
            {
                long packingNoteLineID = pdPackingNoteLine.getLinkedCustomerPackingNoteLineForPoolItem(
                        pnl.getPackingNote().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID());
                pnl.setID(packingNoteLineID);
                pdPackingNoteLine.loadInfo(pnl);
                pnl.setDeliveredAmount(pnl.getDeliveredAmount() + uniqueBundle.getQuantity()); //Adding the delivered amount
                Status pnStatus = pn.getStatus();
                pn = scanService.getScanProcedures().getCurrentPackingNote(pnl.getPackingNote().getID());
                if (pn == null)
                {
                    pn = new PackingNote(pnl.getPackingNote().getID());
                    pdPackingNote.load(pn);
                    addPN(pn);
                }			
                // The status held before the switch is compared with the status of the linked
                // customer packing note, so statusChanged now tells whether the customer note will
                // really change, and that note is then given the earlier status.
                statusChanged = (pnStatus.getID() != pn.getStatus().getID());
                pn.setStatus(pnStatus); // Keep the status of the previous packing note
                pnl.setPackingNote(pn); // set the new packing note in the packing note line
            }

            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("uniqueBundle", 1, uniqueBundle.getID(), 9);

            ArrayList content = pdUniqueBundleItemLink.getCollection(sc);
            Iterator it = content.iterator();
            // The bundle is counted once on the line before its items are processed, no matter how
            // many items it holds.
            pnl.setScannedBundles(pnl.getScannedBundles() + 1);
            int i = 0;
            while (it.hasNext()) 
            {
                i = i + 1;
                UniqueBundleItemLink  ubil = (UniqueBundleItemLink)it.next();

                UniqueItem uniqueItem = getUniqueItemByIDCode(getSession().getCurrentBusinessUnit().getID(), ubil.getUniqueItem().getPrimaryID(), false);
                // Load the fixed info of the item
                UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uniqueItem.getID());
                pdUniqueItemFixedInfo.loadInfo(uif);
                uniqueItem.setUniqueItemFixedInfo(uif);
                if (((UniqueItemPool)uniqueItem).getDistributionPoint() != null) pdDistributionPoint.loadRelatedInfo(((UniqueItemPool)uniqueItem).getDistributionPoint()); // Complete the distributionPoint object with the dp number and description.
                else if (((UniqueItemPool)uniqueItem).getLastDistributionPointLink() != null) 
                {
                    DistributionPoint dip = new DistributionPoint(((UniqueItemPool)uniqueItem).getLastDistributionPointLink().getID());
                    pdDistributionPoint.loadRelatedInfo(dip);
                    ((UniqueItemPool)uniqueItem).getLastDistributionPointLink().setDistributionPointNumber(dip.getDistributionPointNumber());
                    ((UniqueItemPool)uniqueItem).getLastDistributionPointLink().setDescription(dip.getDescription());
                }
                // For an item with a related customer, the distribution point is reduced to its ID
                // alone, discarding the number and description loaded just above.
                if ((((UniqueItemPool)uniqueItem).getRelatedCustomer() != null) && (((UniqueItemPool)uniqueItem).getDistributionPoint() != null)) ((UniqueItemPool)uniqueItem).setDistributionPoint(new DistributionPoint(((UniqueItemPool)uniqueItem).getDistributionPoint().getID()));
                pdProduct.loadInfo(uniqueItem.getProduct());

                addUI(uniqueItem);
                id = -1; 

                // Only the last item of the bundle is flagged by i == content.size(), so work tied
                // to the end of the bundle happens once, after every item has been scanned.
                HashMap<Long, ArrayList<PrintQueue>> hm =  processOutScanOnDeliveryNote(uniqueItem.getID(), null, true, customerID, pnl,statusChanged, 96L, i == content.size(), null,
                    null,null,null, pn, true);

                Iterator iter = hm.entrySet().iterator();

                // Only the key of the last entry iterated survives; with several entries in the
                // map the returned ID depends on the map's iteration order, and an empty map
                // leaves id at -1.
                while(iter.hasNext())
                {
                    Map.Entry<Long, ArrayList> entry = (Map.Entry) iter.next(); 
                    id = entry.getKey();												
                }
                arrayReturned.add(0,id);	
                arrayReturned.add(1,pnl.getScannedBundles());
                arrayReturned.add(2,pnl.getFinishingMethod().getID());
            }

            // The quantity of the whole bundle is applied in one step after all items, together
            // with the parent values captured before the line was redirected.
            updateDeliveredQtyAndAvailableForOutscanOnPN(pn,  pnl, parentStatusChanged, parentPackingNoteID, parentPackingNoteLineID, uniqueBundle.getQuantity(), 1);
        }
        else
        {
            if (pnl.getID() > 0) 
            {
                pnl.setScannedBundles(pnl.getScannedBundles() + 1);
                pdPackingNoteLine.store(pnl);
                id = pnl.getID();
            } 
            else 
            {
                // A new line is set up from the delivery scheme before it is created, and it
                // starts at one scanned bundle.
                deliveryService.createPackingNoteLinePerDeliveryScheme(pnl, pnl.getPackingNote());
                pnl.setScannedBundles(1);	
                id = pdPackingNoteLine.create(pnl);
            }		
            // The packing note is stored only when its status changed; a line that already exists
            // is stored on each scan.
            if (statusChanged) pdPackingNote.store(pnl.getPackingNote());
            arrayReturned.add(0,id);	
            arrayReturned.add(1,pnl.getScannedBundles());
            arrayReturned.add(2,pnl.getFinishingMethod().getID());
        }	
        
        // Updating uniqueBundle with DeliveryNote number and Distribution Point
        uniqueBundle.setDeliveryNoteNumber(pnl.getPackingNote().getNoteNumber());
        uniqueBundle.setDistributionPoint(pnl.getPackingNote().getDistributionPoint());
        pdUniqueBundle.store(uniqueBundle);
        
        return arrayReturned;
    }

    /**
     * Scans an item out on the current active stock delivery.
     * When accepted, the delivered or substituted count of the delivery is increased, a delivery detail
     * is created, the item is moved to the outscan stay and a delivery scan is created.
     * Otherwise only a scan is created.
     * 
     * @param uniqueItem - the scanned item
     * @param scanFlags - the flags stored with the scan
     * @param accept - whether the item is accepted on the delivery
     * @param incTimestamp - if true the scan timestamp is set 2 seconds ahead
     * @throws ServerArchipelException 
     */
    public void processOutScanPerRoute(UniqueItemPool uniqueItem, ArrayList scanFlags, boolean accept, boolean incTimestamp) throws ServerArchipelException
    {
        long webServiceTransactionID = -1;		
        Flag flagMaxWashes = getAutomaticFlag(1);

        char countWashesAt = getCountWashesAt();
        int outscanAllowHourInterval = getOutscanAllowHourInterval();
        boolean scanByRoute = isScanByRoute();

        if (accept) 
        {
            Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
            Date currentDate = Date.valueOf(LocalDate.now());
            if (normalOutscanPerRoute)
            {				
                // A normal route outscan counts as delivered, any other as substituted; detail
                // info 1 or 3 records which, and only substitutions store the product and size.
                activeStockDelivery.setQuantityDelivered(activeStockDelivery.getQuantityDelivered()+1);
            } 
            else 
            {				
                activeStockDelivery.setQuantitySubstituted(activeStockDelivery.getQuantitySubstituted()+1);
            }
            pdActiveStockDelivery.store(activeStockDelivery);
            // The delivery is locked and its user and timestamp are re-read right after the store,
            // so later stores of this object carry the current update info.
            POUpdateInfo po = pdActiveStockDelivery.lockAndGetUpdateInfo(activeStockDelivery);
            activeStockDelivery.setSystemUserID(po.getSystemUserID());
            activeStockDelivery.setTimestamp(po.getTimestamp());

            ActiveStockDeliveryDetail asdd = new ActiveStockDeliveryDetail();
            asdd.setActiveStockDelivery(activeStockDelivery);
            asdd.setUniqueID(uniqueItem.getPrimaryID());
            asdd.setActiveStockLocation(uniqueItem.getActiveStockLocation());
            if (normalOutscanPerRoute) asdd.setDetailInfo(1); else asdd.setDetailInfo(3);
            if (!normalOutscanPerRoute)
            {
                asdd.setSubstrProduct(uniqueItem.getProduct());
                asdd.setSubstrSizedefinition(uniqueItem.getSizeDefinition());
            }
            pdActiveStockDeliveryDetail.create(asdd);

            // update the uniqueitem information based on parameters
            // and loaded information
            uniqueItem.setActiveStockLocation(null);
            uniqueItem.setLastOutScanDate(timestamp);
            uniqueItem.setLastScanDate(timestamp);
            // The previous stay is saved before the stay is replaced so the wash rule below can
            // tell whether the item was already at the outscan stay.
            uniqueItem.setPrevStay(uniqueItem.getStay());	
            uniqueItem.setStayChangeDate(timestamp);

            // The stay is always changed to the outscan stay
            long stayID = appServerCache.getStayID(1, 20, getSession().getLocale());
            uniqueItem.setStay(new Stay(stayID));

            // The wash count goes up by one at most per outscan; the max-washes flag is added only
            // on an exact match, so a total already past the limit adds no flag.
            if (
                //washes count at outscan and the item was not delivered from stock or has been issued more than once
                ((countWashesAt == 'O') && ((!uniqueItem.isDeliveryFromStock())
                || ((uniqueItem.getUniqueItemFixedInfo() != null) && (uniqueItem.getUniqueItemFixedInfo().getNumberOfIssues() > 1))))
                //or washes count at inscan and the item already was at the outscan stay
                || ((countWashesAt == 'I') && (outscanAllowHourInterval > 0) 
                && (uniqueItem.getPrevStay().getID() == stayID))
                ) 
            {
                uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);
                int maxWashes = getMaxWashes(uniqueItem, null);
                if ((maxWashes != 0) && (maxWashes == uniqueItem.getWashesTotal())) 
                {
                    if (flagMaxWashes != null) 
                    {
                        UniqueItemFlag uif = new UniqueItemFlag(flagMaxWashes.getID());
                        uif.setFlagType((short) 1);
                        uif.setStartDate(currentDate);
                        uif.setDbFlag('I');
                        if (uniqueItem.getAllUniqueItemFlags() == null) uniqueItem.setAllUniqueItemFlags(new ArrayList<>());
                        if (!uniqueItem.getAllUniqueItemFlags().contains(uif)) 
                            uniqueItem.getAllUniqueItemFlags().add(uif);
                    }
                }
            }

            uniqueItem.setDeliveryFromStock(false);
            uniqueItem.setPlannedDeliveryDate(null);
            uniqueItem.setFinishingMethod(activeStockDelivery.getFinishingMethod());
            // The current distribution point becomes the last link before it is cleared, so the
            // item keeps a record of where it was.
            if (uniqueItem.getDistributionPoint() != null) uniqueItem.setLastDistributionPointLink(new DistributionPointLink(uniqueItem.getDistributionPoint().getID()));
            uniqueItem.setDistributionPoint(null);	

            pdUniqueItem.storeInfo(uniqueItem);

            // The web service transaction is created before the scan and linked to the scan ID
            // once the scan exists.
            webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(uniqueItem, "U", -1L);

            Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 9L);
            // Two seconds are added so this scan sorts after another scan made at the same moment.
            if (incTimestamp) scan.setScanTimestamp(new Timestamp(System.currentTimeMillis() + 2000));			

            scan.setWearerEmploymentLink(null);
            scan.setDaysLate(0); 
            scan.setQualityGrade(null);
            scan.setReasonCode(null);

            scan.setRoute(activeStockDelivery.getRouteControl().getRoute());
            scan.setAllFlags(scanFlags);
            pdScan.create(scan);
            pdWebServiceTransaction.updateScanID(webServiceTransactionID, scan.getID());

            uniqueItem.getUniqueItemRoute().setPlannedOutRoute(activeStockDelivery.getRouteControl().getRoute());				
            uniqueItem.getUniqueItemRoute().setPlannedOutDate(activeStockDelivery.getRouteControl().getDrivingDate());	
            if (scanByRoute) 
            {
                // The route row is updated only when it exists; otherwise it is created with the
                // item's ID as its own.
                if ((uniqueItem.getUniqueItemRoute().getID() > 0) && (pdUniqueItemRoute.existsUniqueItemRouteForUI(uniqueItem.getUniqueItemRoute().getID())))
                {
                    pdUniqueItemRoute.store(uniqueItem.getUniqueItemRoute());
                } 
                else 
                {
                    uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
                    pdUniqueItemRoute.create(uniqueItem.getUniqueItemRoute());
                }
            }

            //Creating UI flags
            getFlagsForMultipleDialogs();
            updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"));					
            pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());

            // The packing status of the route only rises to 3 and is never lowered.
            if (activeStockDelivery.getRouteControl().getPackingstatus() < 3) 
            {
                activeStockDelivery.getRouteControl().setPackingstatus(3);
                pdRouteControl.store(activeStockDelivery.getRouteControl());
            }
        } 
        else 
        {
            // A rejected item gets a scan with no stay change, no delivery counts and no stored
            // item update.
            Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 0L);
            scan.setDistributionPointLink(null);
            scan.setQualityGrade(null);
            scan.setReasonCode(null);
            updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"));
            scan.setAllFlags(scanFlags);
            pdScan.create(scan);
        }
    }

    /**
     * Records one picked unique item against a pick list: raises picked quantities, moves stock
     * out of the shelf location, books stock transactions depending on the pick list origin,
     * changes the item to Picked and closes the pick list when every line is confirmed.
     */
    private void processPickingScan(UniqueItem uniqueItem, ArrayList scanFlags, long pickListID) throws ServerArchipelException {

        PickList pickList = new PickList(pickListID);
        pdPickList.loadInfo(pickList);

        boolean hasModuleHTSSTOCKTRANSACTIONS = false;
        // The plant comes from plantProcess when it is set, otherwise from the session's current
        // business unit; the same fallback chooses the plant for the picking reason code below.
        hasModuleHTSSTOCKTRANSACTIONS = systemSettingsAndModulesMgr.hasModuleForPlant(plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(), ABSModules.HTSSTOCKTRANSACTIONS);

        boolean hasModifications = uniqueItem.getAllUniqueItemModifications() != null && !uniqueItem.getAllUniqueItemModifications().isEmpty();

        // Items carrying modifications are picked from pick list lines of stock type 3, all others
        // from type 2, so the line lookup below depends on this split.
        int stockType = hasModifications ? 3 : 2;

        Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());
        Date currentDate = new Date(currentTimestamp.getTime());

        //get the SDI based on stockroom, product, size definition and customer ownership of the current uniqueItem
        StockDefinitionPerItem sdi = (StockDefinitionPerItem) pdStockDefinitionPerItem.getStockDefinitionPerItem(pickList.getProcessingStockroom().getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.isCustomerOwned(), uniqueItem.getRelatedCustomer() == null ? -1L : uniqueItem.getRelatedCustomer().getID());

        if (sdi == null) {
            pdStockRoom.loadInfo(pickList.getProcessingStockroom());
            // The stockroom is loaded only here, so the error message can show its code.
            throw new ServerArchipelException(res.getString("msg_Product_not_found") + " " + pickList.getProcessingStockroom().getCode() + ". " + res.getString("msg_please_add"));
        }

        StockReservationPerGrade srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(sdi.getID(), uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID());

        PickListLine pickListLine = pdPickListLine.getUnique(pickList.getID(), srg.getID(), stockType, true);

        // Only the location the item is currently stored in is used, so the item's stockroom
        // location must match one of the locations planned for this line.
        PickListLineLocation pickListLineLocation = pdPickListLineLocation.getUnique(pickListLine.getID(), uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getID(), true);

        if (pickListLineLocation == null) {
            throw new ServerArchipelException("Cannot find related PickListLocation record!");
        }

        pickListLineLocation.setQtyPicked(pickListLineLocation.getQtyPicked() + 1);
        pdPickListLineLocation.store(pickListLineLocation);

        pickListLine.setQtyPicked(pickListLine.getQtyPicked() + 1);
        // A line counts as confirmed once picked reaches the quantity to pick; picking more than
        // planned keeps it confirmed and does not fail.
        if (pickListLine.getQtyPicked() >= pickListLine.getQtyToPick()) {
            pickListLine.setConfirmedCompletely(true);
        }
        pdPickListLine.store(pickListLine);

        // A failure updating the shelf quantity is handled and not rethrown, so the pick is still
        // recorded even when stock counts drift.
        try {
            StockQuantity sq = new StockQuantity();
            sq.setStockReservationPerGrade(srg);
            sq.setStockRoomLocation(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());
            pdStockQuantity.loadInfo(sq);

            if (hasModifications) {
                sq.setQtyUniqueWithModifications(sq.getQtyUniqueWithModifications() - 1L);
            } else {
                sq.setQtyUnique(sq.getQtyUnique() - 1L);
            }

            pdStockQuantity.store(sq);

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, "Cannot update StockQuantity!");
        }

        String reasonCode = null;
        // A missing REASONCODEFORPICKING setting is reported without stopping the scan;
        // reasonCodeID then stays -1 and the scan is stored with that value.
        try {
            reasonCode = systemSettingsAndModulesMgr.getStringSettingValue(plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "REASONCODEFORPICKING");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " REASONCODEFORPICKING " + res.getString("systemsetting_"), false, true);
            reasonCode = null;
        }

        long reasonCodeID = -1L;
        try {
            reasonCodeID = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", reasonCode);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }

        // Origin 1 books one outgoing transaction of type 410 from the picking location; origin 2
        // with a route instead loads the item onto the truck.
        if (pickList.getOrigin() == 1) {
            //create the outgoing StockTransaction for the picked item

            long stockTransactionID = stockRoomService.createOrStoreStockTransaction(
                    pickListLine.getStockReservationPerGrade().getID(),
                    reasonCodeID, 1L, true, 410L, false,
                    currentDate, Timestamp.valueOf(LocalDateTime.now()), pickListLineLocation.getStockRoomLocation().getID(),
                    -1L, 4, pickList.getPicklistNumber(), hasModuleHTSSTOCKTRANSACTIONS ? "C" : null, 0, 0.00, uniqueItem.getID(), -1L, "");

            // The transaction is updated right after it is created so that type, grade
            // reservation, pick list number and the value 4 are written on it whether a new row
            // was made or an existing one was reused.
            pdStockTransaction.updateStockTransaction(stockTransactionID, 410L, pickListLine.getStockReservationPerGrade().getID(), pickList.getPicklistNumber(), 4);

            PickListStockTransaction pickListStockTransaction = new PickListStockTransaction();

            pickListStockTransaction.setPickListLine(pickListLine);
            pickListStockTransaction.setStockTransaction(new StockTransaction(stockTransactionID));
            pickListStockTransaction.setQuantity(1);

            pdPickListStockTransaction.create(pickListStockTransaction);

        }

        if (pickList.getOrigin() == 2 && pickList.getRouteControl() != null) {

            long stockRoomLocationID = pdTruck.getStockRoomLocationFromTruck(pickList.getRouteControl().getID());

            // A truck without a stockroom location (-1) gets no stock added, but the load
            // transaction below is still attempted.
            if (stockRoomLocationID > -1L) {
                try {
                    stockRoomService.createOrStoreStockQuantity(srg.getID(), stockRoomLocationID, 1, !hasModifications);

                } catch (Exception ex) {
                    ExceptionHandlerServer.handle(ex, "Cannot update StockQuantity!");
                }
            }

            long transactionTypeID = -1L;

            // New garments are booked as type 405, all others as 406.
            if (srg.getQualityGrade().isNewGarment()) {
                transactionTypeID = 405L;
            } else {
                transactionTypeID = 406L;
            }

            String code;
            long reasonCodeIDTruck;
            // Unlike the picking reason code, failing to read REASONCODEFORTRUCKLOAD aborts the
            // whole scan, and it is always read for the session plant, never for plantProcess.
            try {
                code = systemSettingsAndModulesMgr.getStringSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "REASONCODEFORTRUCKLOAD");
                reasonCodeIDTruck = -1L;

            } catch (Exception ex) {
                String errMsg = "Error when determine reasoncode based on REASONCODEFORTRUCKLOAD system setting for plant " + getSession().getCurrentBusinessUnit().getPlant().getCode() + ", please check!";
                throw new ServerArchipelException(errMsg, ex);
            }
            try {
                if (code != null) {
                    reasonCodeIDTruck = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", code);
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
                reasonCodeIDTruck = -1L;
            }

            // transactionTypeID is always 405 or 406 here, so only a missing truck reason code
            // skips the transaction; in that case it is only logged.
            if (transactionTypeID > -1L && reasonCodeIDTruck > -1L) {

                long stockTransactionID = stockRoomService.createOrStoreStockTransaction(srg.getID(), reasonCodeIDTruck, 1L, true, transactionTypeID, false,
                        currentDate, Timestamp.valueOf(LocalDateTime.now()), pickListLineLocation.getStockRoomLocation().getID(), -1L, 5, pickList.getPicklistNumber(), hasModuleHTSSTOCKTRANSACTIONS ? "U" : null, 0, 0.00, uniqueItem.getID(), -1L, "");

                pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID, srg.getID(), pickList.getPicklistNumber(), 5);

                PickListStockTransaction pickListStockTransaction = new PickListStockTransaction();

                pickListStockTransaction.setPickListLine(pickListLine);
                pickListStockTransaction.setStockTransaction(new StockTransaction(stockTransactionID));
                pickListStockTransaction.setQuantity(1);

                pdPickListStockTransaction.create(pickListStockTransaction);
            } else {
                logger.error("Error on creating StockTransaction: " + (transactionTypeID == -1L ? " Transaction type not found " : "") + (reasonCodeIDTruck == -1L ? " reasonCode based on REASONCODEFORPICKING system setting not found" : ""));
            }
        }

        // The reservation is released from the same bucket (with or without modifications) that
        // the stock was taken from above.
        if (hasModifications) {
            srg.setQtyUniqueWithModifReserved(srg.getQtyUniqueWithModifReserved() - 1L);
        } else {
            srg.setQtyUniqueReserved(srg.getQtyUniqueReserved() - 1L);
        }

        pdStockReservationPerGrade.store(srg);

        long statusIDPicked = appServerCache.getStatusID("UI", "25", getSession().getLocale());  //Picked
        long stayIDPicked = appServerCache.getStayID(1, 11, getSession().getLocale());
        uniqueItem.setPrevStatus(uniqueItem.getStatus());
        uniqueItem.setStatus(new Status(statusIDPicked));
        uniqueItem.setStatusChangeDate(currentTimestamp);

        uniqueItem.setPrevStay(uniqueItem.getStay());
        uniqueItem.setStay(new Stay(stayIDPicked));
        uniqueItem.setStayChangeDate(currentTimestamp);

        // A picked item leaves the pool and its rent start is reset.
        uniqueItem.setPoolItem(0); //not a pooled item anymore
        uniqueItem.setStartRentFrom(0);
        uniqueItem.setLastScanDate(currentTimestamp);
        uniqueItem.setItemInfoUpdateDate(currentDate);
        pdUniqueItem.store(uniqueItem);

        Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 410L);
        scan.setSecondaryID(null);
        scan.setCustomerLink(uniqueItem.getRelatedCustomer() == null ? null : new CustomerLink(uniqueItem.getRelatedCustomer().getID()));
        scan.setWearerEmploymentLink(null);
        scan.setDistributionPointLink(null);
        scan.setWearerEmploymentLink(null);

        //clear DaysLate and dateIssued for the picking scan
        scan.setIssueDate(null);
        scan.setDaysLate(0);

        scan.setReasonCode(new ReasonCode(reasonCodeID));
        scan.setRoute(null);

        pdScan.create(scan);

        //Maintenance of flags
        getFlagsForMultipleDialogs();
        // getFlagsForMultipleDialogs must run first, because it fills flagOptionsPerDialog, which
        // is read here under the "PickingScan" key.
        updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("PickingScan"));
        pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());
        //end of Maintenance of flags

        int noOfWorkOrdersUpdated = 0;
        boolean pickListIsConfirmed;
        int no_ofPLLnotConfirmed = pdPickList.isPickListCompletelyConfirmed(pickList.getID());

        // The count may have been read before this scan's line update counted as confirmed, so a
        // single open line that is this line, now fully picked, also closes the pick list.
        // Example: 2 open lines gives in progress; 1 open line with 5 of 5 picked on this line
        // gives confirmed.
        pickListIsConfirmed = (no_ofPLLnotConfirmed == 0 || (no_ofPLLnotConfirmed == 1 && pickListLine.getQtyPicked() >= pickListLine.getQtyToPick()));

        if (!pickListIsConfirmed) {
            long statusIDPickListInProgress = appServerCache.getStatusID("PL", "20", getSession().getLocale());
            pickList.setStatus(new Status(statusIDPickListInProgress));
            pdPickList.store(pickList);
        } else {
            //PickList confirmed completely
            noOfWorkOrdersUpdated = pdWorkOrder.confirmWorkOrderForPickListLine(pickListID, pickList.getOrigin());

            long statusIDPickListConfirmed = appServerCache.getStatusID("PL", "30", getSession().getLocale());  //Closed
            pickList.setStatus(new Status(statusIDPickListConfirmed));
            pickList.setPickUser(getSession().getSysUserProfile());
            pickList.setCompletionDate(currentDate);
            pdPickList.store(pickList);
        }
        PickListGenerator pickListGenerator = Main.getBean(PickListGenerator.class);
        // Work order line reservations are updated after every scan, whether or not the pick list
        // was closed.
        pickListGenerator.updateWorkOrderLineReservationsForMountingOrder(pickList.getID(), 1, true, pickListLine.getID());
    }

	/**
	 * Records a rewash scan: moves the item to stay (1, 31), raises its wash and rewash totals,
	 * and builds a scan. The scan has transaction type 4 when accepted and 0 otherwise. Only an
	 * accepted rewash stores the item and works out its delivery route. Accepted OR pack contents
	 * commit and return early.
	 */
	private void processRewashScan(UniqueItem uniqueItem, ArrayList scanFlags, boolean accept, long rewashEmployeeID, long washingProcessID) throws ServerArchipelException {
		boolean scanByRoute = isScanByRoute();
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		java.sql.Date currentDate = new java.sql.Date(timestamp.getTime());
		int deliveryDetermination = getDeliveryDetermination();
		Flag flagMaxWashes = getAutomaticFlag(1);
		UniqueItemFixedInfo uifi = new UniqueItemFixedInfo(uniqueItem.getID());
		pdUniqueItemFixedInfo.loadInfo(uifi);
		uniqueItem.setUniqueItemFixedInfo(uifi);

		boolean completeCheckConfirm = false;
		if (scanFlags != null) {
			Iterator it = scanFlags.iterator();
			while (it.hasNext()) {
				ScanFlagVO sf = ScanFlagVO.extractVO(it.next());
				// Only a "Y" answer on a flag kept out of the completeness check clears the
				// planned delivery date (see below). Any one such flag is enough.
				if (!sf.isIncludeInCompletnessCheck() && "Y".equals(sf.getFlagResponse())) {
					completeCheckConfirm = true;
				}
			}
		}
		uniqueItem.setLastScanDate(timestamp);
		uniqueItem.setPrevStay(uniqueItem.getStay());
		uniqueItem.setStayChangeDate(timestamp);
		uniqueItem.setStay(new Stay(appServerCache.getStayID(1, 31, getSession().getLocale())));
		uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);

		int maxWashes = getMaxWashes(uniqueItem, null);
		// A max of 0 means no limit. The test is >=, so an item already past its max still gets
		// the flag on every rewash. For example, with max 50, a total going from 49 to 50 adds it.
		// The contains check keeps one copy per item.
		if ((maxWashes <= uniqueItem.getWashesTotal()) && (maxWashes != 0) && (flagMaxWashes != null)) {
			UniqueItemFlag uif = new UniqueItemFlag(flagMaxWashes, java.sql.Date.valueOf(LocalDate.now()), "");
			// 'I' marks the flag for insert when the flags are stored further down.
			uif.setDbFlag('I');
			if (uniqueItem.getAllUniqueItemFlags() == null)
				uniqueItem.setAllUniqueItemFlags(new ArrayList());
			if (!uniqueItem.getAllUniqueItemFlags().contains(uif))
				uniqueItem.getAllUniqueItemFlags().add(uif);
		}

		uniqueItem.setRewashTotal(uniqueItem.getRewashTotal() + 1);

		if (completeCheckConfirm)
			uniqueItem.setPlannedDeliveryDate(null);

		// Type 4 is tested again after the scan is created, to undo the outscan. A rejected rewash
		// keeps type 0 and keeps its outscan.
		long transactionTypeID = 0L;
		if (accept)
			transactionTypeID = 4L;
		Scan scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID); // rewash
		scan.setDaysLate(0);
		if (uniqueItem.getUniqueItemRoute() != null) {
			scan.setRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
		}
		scan.setReasonCode(null);
		scan.setQualityGrade(null);
		// The customer is taken from the current distribution point first, then the last
		// distribution point link, then the related customer. It is null when none of these is
		// set.
		if (uniqueItem instanceof UniqueItemPool) {
			UniqueItemPool uip = (UniqueItemPool) uniqueItem;
			if (uip.getDistributionPoint() != null && uip.getDistributionPoint().getDepartment() != null && uip.getDistributionPoint().getDepartment().getCustomer() != null) {
				scan.setCustomerLink(new CustomerLink(uip.getDistributionPoint().getDepartment().getCustomer().getID()));
			} else if (uip.getLastDistributionPointLink() != null && uip.getLastDistributionPointLink().getDepartmentLink() != null && uip.getLastDistributionPointLink().getDepartmentLink().getCustomerLink() != null) {
				scan.setCustomerLink(uip.getLastDistributionPointLink().getDepartmentLink().getCustomerLink());
			} else if (uip.getRelatedCustomer() != null) {
				scan.setCustomerLink(new CustomerLink(uip.getRelatedCustomer().getID()));
			} else {
				scan.setCustomerLink(null);
			}
		}

		// The rewash employee is only written for an OR or servicing business unit, for a product
		// that allows pack contents, and for a positive employee ID.
		if (getSession().getCurrentBusinessUnit().isOrServicingBU() && (uniqueItem.getProduct().getOrPackContentsAllowed() != 0) && (rewashEmployeeID > 0)) {
			pdUniqueItemFixedInfo.updateRewashEmployeeID(uniqueItem.getID(), rewashEmployeeID);
		}

		if (accept) {
			if (uniqueItem instanceof UniqueItemNonPool) {
				UniqueItemNonPool uinp = (UniqueItemNonPool) uniqueItem;
				pdUniqueItemNonPool.loadInfo(uinp);
				uinp.setWashesThisIssue(uinp.getWashesThisIssue() + 1);
				uinp.setRewashThisIssue(uinp.getRewashThisIssue() + 1);
				pdUniqueItemNonPool.store(uinp);
			}
			
			if (scanByRoute && uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getID() > 0) {
				pdUniqueItemRoute.createOrStoreInscan(uniqueItem.getUniqueItemRoute());
			}

			// The item is stored and then reloaded, so route determination below works on the
			// persisted state.
			pdUniqueItem.storeInfo(uniqueItem);
			pdUniqueItem.load(uniqueItem);

			// A value of -1 means no delivery point or department was found. It is passed on as is
			// to route determination.
			long param_delpoint_id = -1;
			long param_department_id = -1;
			Customer customer = null;
			if (uniqueItem instanceof UniqueItemPool) {
				if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
					pdDistributionPoint.loadRelatedInfo(((UniqueItemPool) uniqueItem).getDistributionPoint());
					customer = ((UniqueItemPool) uniqueItem).getDistributionPoint().getDepartment().getCustomer();
					
					param_delpoint_id = ((UniqueItemPool) uniqueItem).getDistributionPoint().getDeliveryPoint().getID();
					param_department_id = ((UniqueItemPool) uniqueItem).getDistributionPoint().getDepartment().getID();
				} else {
					if (((UniqueItemPool) uniqueItem).getLastDistributionPointLink() != null) {
						// The last distribution point link only carries an ID. Its number,
						// description, department and customer are filled in from the loaded
						// distribution point.
						DistributionPoint dip = new DistributionPoint(((UniqueItemPool) uniqueItem).getLastDistributionPointLink().getID());
						pdDistributionPoint.loadRelatedInfo(dip);
						((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDistributionPointNumber(dip.getDistributionPointNumber());
						((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDescription(dip.getDescription());
						DepartmentLink dept = new DepartmentLink(dip.getDepartment().getID());
						dept.setDepartmentNumber(dip.getDepartment().getNumber());
						dept.setDescription(dip.getDepartment().getDescription());
						customer = dip.getDepartment().getCustomer();
						CustomerLink cust = new CustomerLink(dip.getDepartment().getCustomer().getID());
						cust.setCustomerNumber(dip.getDepartment().getCustomer().getNumber());
						cust.setName(dip.getDepartment().getCustomer().getName());
						dept.setCustomerLink(cust);
						((UniqueItemPool) uniqueItem).getLastDistributionPointLink().setDepartmentLink(dept);

						param_delpoint_id = dip.getDeliveryPoint().getID();
						param_department_id = dept.getID();
					} else if (((UniqueItemPool) uniqueItem).getRelatedCustomer() != null) {
						customer = ((UniqueItemPool) uniqueItem).getRelatedCustomer();
						// The related customer is replaced by a freshly loaded minimal copy.
						customer = pdCustomer.getCustomerMinimalInfo(customer.getID());
						((UniqueItemPool) uniqueItem).setRelatedCustomer(customer);
					} else {
						customer = null;
					}
				}
			} else {
				if (uniqueItem instanceof UniqueItemNonPool) {
					if (((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null) {
						pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment());
						param_delpoint_id = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDistributionPoint().getDeliveryPoint().getID();
						param_department_id = uniqueItem.getDepartment().getID();
					}

					customer = uniqueItem.getCustomer();
				}
			}
			
			// Delivery route determination runs only when delivery determination mode is 1.
			if(deliveryDetermination==1){
				if(uniqueItem.getBusinessUnit().getPlant()==null)
					pdBusinessUnit.loadInfoAndPlant(uniqueItem.getBusinessUnit());
				
				long param_plant_id = uniqueItem.getBusinessUnit().getPlant().getID();
				// When no customer was resolved, -1 is passed as the customer ID.
				long param_customer_id = (customer != null ? customer.getID() : -1);
				int param_typeofmerch = uniqueItem.getProduct().getTypeOfMerchandise();
				java.sql.Date param_date = currentDate;
				ProductListPerCustomer plpc = null;
							
				// For OR pack contents, the plant and the product list come from the pack and its
				// processing business unit by product group, not from the item.
				UniqueORPack uniqueORPack = pdProductORPack.isORPackContents(uniqueItem.getID(), true);
				if(uniqueORPack != null) {
					pdUniqueORPack.load(uniqueORPack);
					BusinessUnit bu = pdProduct.getProcessingBUByProductGroup(uniqueItem.getProduct().getID(), param_customer_id);
					pdBusinessUnit.loadInfoAndPlant(bu);
					param_plant_id = bu.getPlant().getID();
					plpc = pdProductListPerCustomer.getProductListPerCustomer(null, param_customer_id, uniqueORPack.getProduct().getID(), uniqueORPack.getSizeDefinition().getID(),
							uniqueORPack.getFinishingMethod().getID(), -1, false, true);
				}else {
					if(uniqueItem.getPoolItem() == 3) {
						//determine plpc based on customer_id, product_id, sizedefinition_id and finishingmethod_id of this pack
						plpc = pdProductListPerCustomer.getProductListPerCustomer(null, uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), 
								uniqueItem.getFinishingMethod().getID(), -1, false, true);
					}else {
						//plpc related to this unique item
						plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(java.sql.Date.valueOf(LocalDate.now()), uniqueItem, -1, false, true);
					}
				}
					// Route determination needs a product-list-per-customer row, so the scan fails
					// when none is found.
					if(plpc == null) {
						throw new ServerArchipelException(res.getString("msgScanNoPLPC"));
					}
	
					long param_plpc_id = plpc.getID();
					
					long param_distributionpoint_id = uniqueItem.getDistributionPointID();
					
					String param_log = "N";
					
					if(uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getID() > 0) {
						System.out.println("uniqueItem.getUniqueItemRoute().getPlannedOutDate() = " + uniqueItem.getUniqueItemRoute().getPlannedOutDate() + ", " + (uniqueItem instanceof UniqueItemPool));
						// This applies to a non-pool item on a route with no planned out date. A
						// last out date of today or later is reused as the plan. Otherwise the
						// soil route is determined again.
						if(uniqueItem.getUniqueItemRoute().getPlannedOutDate() == null && !(uniqueItem instanceof UniqueItemPool)) {
							java.sql.Date lastOutDate = uniqueItem.getUniqueItemRoute().getLastOutDate();
							if(lastOutDate != null && ABSDateUtils.compareSQLDates(lastOutDate, currentDate) >= 0) {
								uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueItem.getUniqueItemRoute().getLastOutDate());
								uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueItem.getUniqueItemRoute().getLastOutStop());
								uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueItem.getUniqueItemRoute().getLastOutRoute());
							}else {
								//lastOutDate is null or before currentDate
								UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteSoil(param_plant_id, param_customer_id, param_delpoint_id, param_department_id, param_typeofmerch, param_date, param_plpc_id, param_distributionpoint_id, param_log);
								uniqueItem.getUniqueItemRoute().setLastInRoute(uniqueitemroute.getLastInRoute());
								uniqueItem.getUniqueItemRoute().setLastInStop(uniqueitemroute.getLastInStop());
								uniqueItem.getUniqueItemRoute().setLastInDate(uniqueitemroute.getLastInDate());
								uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueitemroute.getPlannedOutDate());
								uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueitemroute.getPlannedOutStop());
								uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueitemroute.getPlannedOutRoute());
							}
							pdUniqueItemRoute.createOrStoreInscan(uniqueItem.getUniqueItemRoute());
						}else if(uniqueItem.getUniqueItemRoute().getPlannedOutDate() != null && ABSDateUtils.compareSQLDates(uniqueItem.getUniqueItemRoute().getPlannedOutDate(), currentDate) < 0 && !(uniqueItem instanceof UniqueItemPool)) {
							UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteClean(param_plant_id, param_customer_id, param_delpoint_id, param_department_id, param_typeofmerch, param_date, param_plpc_id, param_distributionpoint_id, param_log, false);
							uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueitemroute.getPlannedOutDate());
							uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueitemroute.getPlannedOutStop());
							uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueitemroute.getPlannedOutRoute());
							pdUniqueItemRoute.createOrStoreInscan(uniqueItem.getUniqueItemRoute());
						}
					}else {
						// This applies when there is no route yet. A missing planned out date is
						// only logged, not rejected. The new route is keyed by the item ID and
						// created, not stored.
						UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteSoil(param_plant_id, param_customer_id, param_delpoint_id, param_department_id, param_typeofmerch, param_date, param_plpc_id, param_distributionpoint_id, param_log);
						if(uniqueitemroute.getPlannedOutDate() == null)
							applicationAccessService.logNoPackdeterminedelivery(this.getSession(), "NOPACKDETERMDELIVERY", Thread.currentThread().getStackTrace()[1], uniqueItem);
						
						uniqueItem.setUniqueItemRoute(uniqueitemroute);
						
						if(uniqueItem instanceof UniqueItemPool) {
							uniqueItem.getUniqueItemRoute().setLastInRoute(uniqueitemroute.getLastInRoute());
							uniqueItem.getUniqueItemRoute().setLastInStop(uniqueitemroute.getLastInStop());
							uniqueItem.getUniqueItemRoute().setLastInDate(uniqueitemroute.getLastInDate());						
						}else {	
							uniqueItem.getUniqueItemRoute().setLastInRoute(uniqueitemroute.getLastInRoute());
							uniqueItem.getUniqueItemRoute().setLastInStop(uniqueitemroute.getLastInStop());
							uniqueItem.getUniqueItemRoute().setLastInDate(uniqueitemroute.getLastInDate());
							uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueitemroute.getPlannedOutDate());
							uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueitemroute.getPlannedOutStop());	
							uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueitemroute.getPlannedOutRoute());	
						}
						uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
						pdUniqueItemRoute.create(uniqueItem.getUniqueItemRoute());
					}
			}

			// The early return commits and skips the flag update, the scan record, the outscan
			// undo and the rent stop end date for OR packs and their contents.
			if (uniqueItem.getPoolItem() == 3 || pdProductORPack.isORPackContents(uniqueItem.getID()) != null) {
				registerInscanORPack(uniqueItem, 4);
				Transaction.commit();
				return;
			}
		}

		// The flag options for the dialogs are loaded here, before "RewashScan" is looked up.
		getFlagsForMultipleDialogs();
		updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("RewashScan"));
		
		pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());
		
		scan.setAllFlags(scanFlags);
		
		if(washingProcessID > 0)
			scan.setWashingProcess(new WashingProcess(washingProcessID));
		
		pdScan.create(scan);
		//If it was accepted, remove outscan
		if (transactionTypeID == 4L) {
			undoOutscan(uniqueItem);			
		}

		// This runs for both accepted and rejected rewashes, using today's date.
		contractService.setTemporaryRentStopEndDate(uniqueItem, currentDate);
	}

	/**
	 * Syncs the automatic repair flag with the given pointers. A non-empty list inserts the flag,
	 * taking its free text from the first element. An empty list deletes the flag if pointers
	 * exist. A null list leaves the flag as it is. The pointers themselves are always updated
	 * afterwards.
	 */
	public void processRepairPointers(long uniqueItemID, ArrayList repairPointers) throws ServerArchipelException, ScanException {
		Flag flagRepair = getAutomaticFlag(3);
		if (flagRepair == null) {
			// Without an automatic repair flag configured, no pointer can be stored.
			throw new ScanException(res.getString("msgAuto_flag_for_repair"));
		}

		ArrayList al = new ArrayList();
		UniqueItemFlag uif = new UniqueItemFlag(flagRepair, java.sql.Date.valueOf(LocalDate.now()), res.getString("msgSee_Picture"));
		try {
			if (repairPointers != null && !repairPointers.isEmpty()) {
				if (repairPointers.get(0) instanceof RepairPointerInfo)
					uif.setFreeText(((RepairPointerInfo) repairPointers.get(0)).getFreeText());
				uif.setDbFlag('I');
				al.add(uif);
				pdUniqueItemFlag.storeAll(uniqueItemID, al);
			}
			if (repairPointers != null && repairPointers.isEmpty() && (pdUniqueItem.getNoOfRepairPointers(uniqueItemID, flagRepair.getID()) != 0)) {
				uif.setDbFlag('D');
				al.add(uif);
				pdUniqueItemFlag.storeAll(uniqueItemID, al);
			}
		} catch (UniqueConstrainedException uce) {
			uif.setDbFlag('U');
			pdUniqueItemFlag.storeAll(uniqueItemID, al);
		}

		pdUniqueItem.updateRepairPointers(uniqueItemID, flagRepair.getID(), repairPointers);
	}

	/**
	 * For mode 'O', every wash counts except one taken from stock for an item issued at most once.
	 * For mode 'I', a wash counts only when the previous stay is the given stay.
	 */
	private boolean isCountWashes(UniqueItem uniqueItem, boolean fromStock, long stayID) throws ServerArchipelException {
		char countWashesAt = getCountWashesAt();
		return countWashesAt == 'O' && (!fromStock || uniqueItem.getUniqueItemFixedInfo() != null && uniqueItem.getUniqueItemFixedInfo().getNumberOfIssues() > 1) || countWashesAt == 'I' && uniqueItem.getPrevStay() != null && uniqueItem.getPrevStay().getID() == stayID;
	}

	/**
		 * Returns whether the max washes flag should be added to the specified UniqueItem object.
		 * 
		 * @param uniqueItem
		 * @param flagMaxWashes
		 * @return boolean - true when the configured max washes has been reached
		 */
	private boolean shouldAddFlagMaxWashes(UniqueItem uniqueItem, Flag flagMaxWashes) {
			// This uses equality, unlike the >= in the rewash scan. The flag is therefore added
			// only on the scan where the total reaches the max exactly. For example, with max 50
			// it is added at wash 50 and not at 51.
			int maxWashes = computeMaxWashes(uniqueItem);
			return (maxWashes != 0) && (maxWashes == uniqueItem.getWashesTotal()) && (flagMaxWashes != null);
		}

	private boolean shouldSetReasonCodeNull(UniqueItem uniqueItem, boolean fromStock, long staySoiledInGarmDispenserID, long stayInStockroomID) {
				// The reason code is cleared for any scan not taken from stock. A stock scan
				// clears it only when the item is outside the soiled garment dispenser stay and
				// has a known previous stay other than the stockroom.
				return !fromStock || (uniqueItem.getStay().getID() != staySoiledInGarmDispenserID && (uniqueItem.getPrevStay() != null && uniqueItem.getPrevStay().getID() != stayInStockroomID));
			}

	/**
	 * Handles an accepted cleanroom packout: moves the item to the outscan stay, may count a wash
	 * and add the max-washes flag, stores the item, non-pool data and flags, and writes a scan of
	 * transaction type 2.
	 */
	private void processCleanroomPackoutAcceptedScan(UniqueItem uniqueItem, ArrayList scanFlags,
			String cleanroomBatchNumber) throws ServerArchipelException {

		HashMap uniqueItemUpdatableFields = new HashMap();

		Date currentDate = java.sql.Date.valueOf(LocalDate.now());
		Flag flagMaxWashes = getAutomaticFlag(1);

		long stayOutscanID, stayInStockroomID, staySoiledInGarmDispenserID;

		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		boolean fromStock = uniqueItem.isDeliveryFromStock();
		boolean updateuniqueitemnonpool = false;

		// Update some UniqueItem fields
		uniqueItem.setLastOutScanDate(timestamp);
		uniqueItem.setLastScanDate(timestamp);
		uniqueItem.setTimestamp(timestamp);
		uniqueItem.setActiveStockLocation(null);

		uniqueItemUpdatableFields.put("LASTOUTSCANDATE", uniqueItem.getLastOutScanDate());
		uniqueItemUpdatableFields.put("LASTSCANDATE", uniqueItem.getLastScanDate());
		uniqueItemUpdatableFields.put("TIMESTAMP", uniqueItem.getTimestamp());
		uniqueItemUpdatableFields.put("SYSTEMUSER_ID", getSession().getSysUserProfile().getID());
		uniqueItemUpdatableFields.put("ACTIVESTOCKLOCATION_ID", null);

		// Stay processing
		uniqueItem.setPrevStay(uniqueItem.getStay());
		uniqueItemUpdatableFields.put("PREVSTAY_ID",
				(uniqueItem.getPrevStay() != null) ? uniqueItem.getPrevStay().getID() : null);

		uniqueItem.setStayChangeDate(timestamp);
		uniqueItemUpdatableFields.put("STAYCHANGEDATE", uniqueItem.getStayChangeDate());

		// The stay IDs are looked up per session locale; outscan becomes the new stay, while the
		// stockroom and soiled-in-dispenser stays only decide whether the reason code is cleared.
		stayOutscanID = appServerCache.getStayID(1, 20, getSession().getLocale());

		stayInStockroomID = appServerCache.getStayID(1, 10, getSession().getLocale());
		staySoiledInGarmDispenserID = appServerCache.getStayID(1, 25, getSession().getLocale());

		uniqueItem.setStay(new Stay(stayOutscanID));
		uniqueItemUpdatableFields.put("STAY_ID", stayOutscanID);

		// Work on a copy so the non-pool fields can be saved on their own, and only when a wash
		// was counted; the wearer employment is copied too so the copy does not share that object
		// with the item.
		UniqueItemNonPool uinp = (UniqueItemNonPool) uniqueItem.makeCopy();

		uinp.setWearerEmployment((WearerEmployment) uinp.getWearerEmployment().makeCopy());

		if (isCountWashes(uniqueItem, fromStock, stayOutscanID)) {

			uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);
			uniqueItemUpdatableFields.put("WASHESTOTAL", (long) uniqueItem.getWashesTotal());

			increaseWashes = true;

			// add flags but only when not present
			if (shouldAddFlagMaxWashes(uniqueItem, flagMaxWashes)) {
				UniqueItemFlag uif = new UniqueItemFlag(flagMaxWashes.getID());
				uif.setFlagType((short) 1); // flag type

				uif.setStartDate(currentDate);
				uif.setDbFlag('I');

				// Add the max-washes flag with DB flag 'I' only if an equal flag is not already in
				// the list, so a repeated scan does not add it twice.
				if (!uniqueItem.getAllUniqueItemFlags().contains(uif)) {
					uniqueItem.getAllUniqueItemFlags().add(uif);
				}
			}

			// Adjust the UniqueItemNonPool

			uinp.setWashesThisIssue(uinp.getWashesThisIssue() + 1);

			// clear the deposit stock location
			uinp.setDepositStockLocation("");
			updateuniqueitemnonpool = true;
		}

		// create scan
		Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 2L);

		scan.setQualityGrade(null);

		// remove the planned delivery date
		uniqueItem.setPlannedDeliveryDate(null);
		uniqueItemUpdatableFields.put("PLANNEDDELIVERYDATE", null);

		scan.setStay(new Stay(stayOutscanID));
		scan.setIssueDate(uniqueItem.getUniqueItemFixedInfo().getLastIssueDate());

		if (shouldSetReasonCodeNull(uniqueItem, fromStock, staySoiledInGarmDispenserID, stayInStockroomID)) {
			scan.setReasonCode(null);
		}

		// Reset the from-stock marker only after isCountWashes and shouldSetReasonCodeNull have
		// read it, since both depend on the value the item arrived with.
		uniqueItem.setDeliveryFromStock(false);
		uniqueItemUpdatableFields.put("DELIVERYFROMSTOCK", uniqueItem.isDeliveryFromStock());
		scan.setBatchnumber(cleanroomBatchNumber);

		// store Uniqueitem
		helperService.updateColumns("UNIQUEITEM", "UNIQUEITEM_ID", uniqueItem.getID(), uniqueItemUpdatableFields);

		if (updateuniqueitemnonpool) {
			pdUniqueItemNonPool.storeInfo(uinp);
		}

		boolean existsUniqueItemRouteForUI = pdUniqueItemRoute.existsUniqueItemRouteForUI(uniqueItem.getID());

		// Load the route only when one exists in the database and the item has none yet, so an
		// already loaded route is never overwritten.
		if (existsUniqueItemRouteForUI) {

			if (uniqueItem.getUniqueItemRoute() == null) {
				UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
				pdUniqueItemRoute.loadInfo(uir, false);
				uniqueItem.setUniqueItemRoute(uir);
			}
		}

		// update the flags with the options of the cleanroom batch packing dialog
		getFlagsForMultipleDialogs();
		updateFlagsList(uniqueItem, scanFlags, this.flagOptionsPerDialog.get("CleanroomBatchEnhancedPacking"), true);
		pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());

		scan.setAllFlags(scanFlags);

		// The scan is created last so it carries the outscan stay, the batch number and the merged
		// flags.
		pdScan.create(scan);
	}

	/**
	 * Entry point for cleanroom packout scans. Flags are loaded first because both branches change
	 * the item's flag list. A rejected scan only writes a type 0 scan with no quality grade or
	 * reason code and leaves the item fields as they are.
	 */
	public void processCleanroomPackoutScan(UniqueItem uniqueItem, ArrayList scanFlags, boolean accept,
			String cleanroomBatchNumber) throws ServerArchipelException {

		long uiID = uniqueItem.getID();

		try {

			DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm:ss.SSS");

			if (databaseSettingsCache.isScansExtraloggingEnabled()) {
				ExceptionHandlerServer.addToLog("START PROCESS SCAN: " + uiID + " SCAN TYPE: "
						+ "CLEANROOM PACKOUT SCAN" + " TIME: " + LocalDateTime.now().format(dateFormat));
			}

			ArrayList allFlags = pdUniqueItemFlag.loadAll(uiID, true);

			uniqueItem.setAllUniqueItemFlags(allFlags);

			if (accept) {

				processCleanroomPackoutAcceptedScan(uniqueItem, scanFlags, cleanroomBatchNumber);

			} else {

				Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 0L);

				// clear quality grade and reason code
				scan.setQualityGrade(null);
				scan.setReasonCode(null);

				// The reject branch does not call getFlagsForMultipleDialogs, so it relies on the
				// options map already being filled.
				updateFlagsList(uniqueItem, scanFlags, this.flagOptionsPerDialog.get("CleanroomBatchEnhancedPacking"));

				scan.setAllFlags(scanFlags);
				pdScan.create(scan);

			}

			if (databaseSettingsCache.isScansExtraloggingEnabled()) {
				ExceptionHandlerServer.addToLog("END PROCESS SCAN: " + uniqueItem.getPrimaryID() + " SCAN TYPE: "
						+ "CLEANROOM PACKOUT SCAN" + " TIME: " + LocalDateTime.now().format(dateFormat));
				ExceptionHandlerServer.addToLog(
						"=====================================================================");
			}
		} catch (ServerArchipelException ex) {
			// Server exceptions are handled here and not rethrown, so the caller gets no signal
			// that the scan failed.
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Process generic scan.<br>
	 * Some parameters are only used by some scan types.
	 * 
	 * @throws ServerArchipelException
	 */
	public ArrayList processScan(long uiID, ArrayList scanFlags, int scantype, boolean accept, String cleanroomBatchNumber,
			Date inscanDate, long qualityTestTypeID, long pickListID, long employeeID, long washingProcessID,
			java.sql.Date outscanDate, long outgoingRouteID, Date outgoingRouteDate, long outgoingStopId,
			CleanroomBatch cleanroomBatch, String customerContainer, double productWeight, long sterilizationDate,
			long dpForPool, long deliveryLoadID) throws ServerArchipelException, ScanException {

		ArrayList printQueuesToReturn = new ArrayList();

		try {
			DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm:ss.SSS");

			if (databaseSettingsCache.isScansExtraloggingEnabled()) {
				ExceptionHandlerServer.addToLog(
						"START PROCESS SCAN: " + uiID + " SCAN TYPE: " + scantype + " TIME: " + LocalDateTime.now().format(dateFormat));
			}

			UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);

			// A missing item after the session reconnected means the in-memory item list was lost,
			// so the user is asked to scan again instead of the scan being skipped silently.
			if (currentUniqueItem == null && getSession().isReconnected()) {
				throw new ScanException(res.getString("msgReconnectedTo") + " "
						+ appServerConfig.getHostNameUpperCase() + ":" + appServerConfig.getPortNumber() + ". "
						+ res.getString("msgScanAgain"));
			}

			// Without a current item nothing is processed and an empty print queue list is
			// returned.
			if (currentUniqueItem == null) { // no current item for this id
				return printQueuesToReturn;
			}

			// load all flags of the item
			ArrayList allFlags = pdUniqueItemFlag.loadAll(uiID, true);
			currentUniqueItem.setAllUniqueItemFlags(allFlags);

			//
			// processing scan
			//

			switch (scantype) {

			case 1:
				// The given inscan date applies only to this scan and is then put back to today so
				// later scans do not reuse it.
				setInscanDate(inscanDate);
				processInScan(currentUniqueItem, scanFlags, accept, null, null, false, false, cleanroomBatch, customerContainer, productWeight, sterilizationDate, dpForPool);
				setInscanDate(new java.sql.Date(ABSCalendar.getInstance().getTime().getTime()));
				break;

			case 2:
				processOutScan(currentUniqueItem, scanFlags, accept, false, 0L, cleanroomBatchNumber, 2, 
						outgoingRouteID, outgoingRouteDate, outgoingStopId, customerContainer, productWeight, deliveryLoadID);
				break;

			case 17:
				processBundleSortScan(currentUniqueItem);
				break;

			case 18:
				processDepositStockScan(currentUniqueItem, scanFlags, accept);
				break;

			case 15:
				// Only active stock outscans return print queues; every other type returns the
				// empty list.
				printQueuesToReturn = processActiveStockOutScan((UniqueItemPool) currentUniqueItem, scanFlags);
				break;

			case 6:
				processCheckPointScan(currentUniqueItem, scanFlags, accept, qualityTestTypeID);
				break;

			case 4:
				processRewashScan(currentUniqueItem, scanFlags, accept, employeeID, washingProcessID);
				break;

			case 5:
				processLateScan(currentUniqueItem, scanFlags, accept);
				break;

			case 24:
				processPickingScan(currentUniqueItem, scanFlags, pickListID);
				break;

			case 16:
				processOutScanPerRoute((UniqueItemPool) currentUniqueItem, scanFlags, accept, false);
				break;
				
			case 39:
				processOutscanBulkPutUpByRoute((UniqueItemPool) currentUniqueItem, false);
				break;

			case 10:
				processRepairPointers(uiID, scanFlags);
				break;

			case 3:
			case 14:
			case 23:
			case 25:
			case 26:
				// nothing to process for these scan types
				break;
				
			case 40:
				processOutscanFullLoad((UniqueItemPool) currentUniqueItem);
				break;

			case 22:
				processOutScan(currentUniqueItem, scanFlags, accept, false, 0L, null, outscanDate, scantype);
				break;

			default:
				// An unknown scan type is an IllegalArgumentException, which is not caught below
				// and reaches the caller.
				throw new IllegalArgumentException("Scan Type " + scantype + " not known !!!");
			}

			// remove the unique item from the current items, except for these scan types
			if (scantype != 15
					&& scantype != 14
					&& scantype != 18
					&& scantype != 25
					&& scantype != 26) {
				removeUI(currentUniqueItem);
			}

			if (databaseSettingsCache.isScansExtraloggingEnabled()) {
				ExceptionHandlerServer.addToLog("END PROCESS SCAN: " + currentUniqueItem.getPrimaryID()
						+ " SCAN TYPE: " + scantype + " TIME: " + LocalDateTime.now().format(dateFormat));
				ExceptionHandlerServer.addToLog(
						"=====================================================================");
			}
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handle(ex);
		}

		return printQueuesToReturn;
	}

	/**
	 * Writes a stock correction scan of transaction type 84. When the location changes, a copy
	 * holding the old location is passed with the updated item so the stock info can compare the
	 * two.
	 */
	public void processStockCorrectionUnique(long uiID, boolean changeLocation, ReasonCode reason) throws Exception {

		UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);

		if (currentUniqueItem == null && getSession().isReconnected()) {
			throw new ScanException(res.getString("msgReconnectedTo") + " "
					+ appServerConfig.getHostNameUpperCase() + ":" + appServerConfig.getPortNumber() + ". "
					+ res.getString("msgScanAgain"));
		}

		if (currentUniqueItem != null) {

			currentUniqueItem.setLastScanDate(Timestamp.valueOf(LocalDateTime.now()));

			long transactionTypeID = 84L;

			Scan scan = currentUniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);
			scan.setReasonCode(reason);

			currentUniqueItem
					.setAllUniqueItemModifications(pdUniqueItem.loadAllModifications(currentUniqueItem.getID()));

			if (changeLocation) {

				// Set the new location before the copy is made; the copy gets its own fixed info
				// and is put back to the current location, so only the old copy holds the previous
				// value.
				currentUniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(this.stockRoomLocation); // save the new
																								// stockroomlocation.

				UniqueItem oldUniqueItem = (UniqueItem) currentUniqueItem.makeCopy();

				oldUniqueItem.setAllUniqueItemModifications(currentUniqueItem.getAllUniqueItemModifications());
				oldUniqueItem.setUniqueItemFixedInfo((UniqueItemFixedInfo) currentUniqueItem.getUniqueItemFixedInfo()
						.makeCopy());
				oldUniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(this.currentStockRoomLocation);

				stockRoomService.updateStockInfoForUniqueItem(oldUniqueItem, currentUniqueItem,
						transactionTypeID, reason, true);

			}

			// The scan gets a timestamp one second ahead of now, so for example a correction at
			// 10:00:00.000 is stamped 10:00:01.000.
			scan.setScanTimestamp(new Timestamp(System.currentTimeMillis() + 1000)); // one second ahead of now

			pdScan.create(scan);

			pdUniqueItem.storeInfo(currentUniqueItem);

			// The fixed info is stored separately when the location changed.
			if (changeLocation) {
				// Uniqueitemfixedinfo is dirty!
				// Hence we need to store it again.
				pdUniqueItemFixedInfo.storeInfo(currentUniqueItem.getUniqueItemFixedInfo());
			}
		}
	}

	/**
	 * Processes a storage scan: moves the item to the storage stay at the given active stock location.
	 * @param uiID
	 * @param scanFlags
	 * @param activeStockLocation
	 * @throws ServerArchipelException
	 * @throws ScanException
	 */
	public void processStorageScan(long uiID, ArrayList scanFlags, ActiveStockLocation activeStockLocation) throws ServerArchipelException, ScanException {

		UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);

		if (currentUniqueItem == null && getSession().isReconnected()) {
			throw new ScanException(res.getString("msgReconnectedTo") + " "
					+ appServerConfig.getHostNameUpperCase() + ":" + appServerConfig.getPortNumber() + ". "
					+ res.getString("msgScanAgain"));
		}

		if (currentUniqueItem == null) {
			return;
		}

		Timestamp currentDate = Timestamp.valueOf(LocalDateTime.now());
		Stay stay = new Stay(appServerCache.getStayID(1, 34, getSession().getLocale()));
		
		currentUniqueItem.setActiveStockLocation(activeStockLocation);
		currentUniqueItem.setLastScanDate(currentDate);
		currentUniqueItem.setPrevStay(currentUniqueItem.getStay());
		currentUniqueItem.setStay(stay);
		currentUniqueItem.setStayChangeDate(currentDate);
		
		pdUniqueItem.store(currentUniqueItem);

		// The planned outgoing route and date are cleared only when the item has a route loaded.
		if (currentUniqueItem.getUniqueItemRoute() != null) {
			currentUniqueItem.getUniqueItemRoute().setPlannedOutRoute(null);
			currentUniqueItem.getUniqueItemRoute().setPlannedOutDate(null);
			pdUniqueItemRoute.store(currentUniqueItem.getUniqueItemRoute());
		}
		
		getFlagsForMultipleDialogs();
		updateFlagsList(currentUniqueItem, scanFlags,
				this.flagOptionsPerDialog.get("CheckPointScan"));
		// add the new flags
		pdUniqueItemFlag.storeAll(currentUniqueItem.getID(), currentUniqueItem.getAllUniqueItemFlags());

		// build a new scan
		Scan scan = new Scan();
		scan.setScanTimestamp(currentDate);

		scan.setBusinessUnit(currentUniqueItem.getBusinessUnit());

		scan.setPrimaryID(currentUniqueItem.getPrimaryID());
		scan.setUniqueItemLink(new UniqueItemLink(currentUniqueItem.getID()));
		scan.setSecondaryID(currentUniqueItem.getSecondaryID());
		if (currentUniqueItem.getRelatedCustomer() != null) {
			scan.setCustomerLink(
					new CustomerLink(currentUniqueItem.getRelatedCustomer().getID())); // Set the customer.
		}
		scan.setProductLink(new ProductLink(currentUniqueItem.getProduct().getID())); // Set the product.
		scan.setSizeDefinitionLink(
				new SizeDefinitionLink(currentUniqueItem.getSizeDefinition().getID())); // Set the sizedefinition.
		scan.setStay(currentUniqueItem.getStay());
		scan.setPrevStay(currentUniqueItem.getPrevStay());
		scan.setScanStation(getSession().getWorkstationCode());

		scan.setStatus(currentUniqueItem.getStatus());

		scan.setIssueDate(currentUniqueItem.getUniqueItemFixedInfo().getLastIssueDate());
		scan.setTransactionType(new TransactionType(7L));

		// route of the last in-scan
		if (currentUniqueItem.getUniqueItemRoute() != null) {
			scan.setRoute(currentUniqueItem.getUniqueItemRoute().getLastInRoute());
		}

		scan.setCustomerOwned(currentUniqueItem.isCustomerOwned());

		// Set the quality grade of the unique item
		scan.setQualityGrade(
				currentUniqueItem.getUniqueItemFixedInfo().getQualityGrade());

		// Year, week and day number come from today's date, so for a scan near midnight they can
		// fall on a different day than the timestamp above.
		java.util.Date today = java.sql.Date.valueOf(LocalDate.now());

		scan.setYear(ABSDateUtils.getYearNumberOfWeek(today));
		scan.setWeek(ABSDateUtils.getWeekNumber(today));
		scan.setDayNo(ABSDateUtils.getABSDayOfWeek(today));
		
		scan.setAllFlags(scanFlags);
		pdScan.create(scan);

		procedureQuitMat(currentUniqueItem);
	}
	

	/**
	 * Records a treatment scan for one unique item. When accepted, it moves the item to a new
	 * stay, stores the flags and writes one scan row per registered treatment. When rejected, it
	 * writes a single scan with scan type 0 and leaves the item unchanged.
	 */
	public void processTreatmentScan(long uiID, boolean accept, ArrayList scanFlags, ArrayList registeredTreatments, String batchNumber) throws ServerArchipelException, ScanException {
		UniqueItem uniqueItem = getCurrentUniqueItem(uiID);
		// A null item after a session reconnect means the in-memory scan state was lost, so the
		// operator is told to scan again instead of the scan being silently dropped.
		if (uniqueItem == null && getSession().isReconnected()) {
			throw new ScanException(res.getString("msgReconnectedTo") + " " + appServerConfig.getHostNameUpperCase()+":"+appServerConfig.getPortNumber() + ". " + res.getString("msgScanAgain"));
		}

		boolean scanByRoute = isScanByRoute();
		TreatmentScan ts;
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		if (uniqueItem != null) {
			if (accept) {
				// For the POS customer code, an item whose stay is already the (1,20) stay keeps
				// that stay. Every other case moves the item to the (1,38) stay and remembers the
				// old one as the previous stay.
				if (!CustomerCode.POS.getCode().equals(companyName) || uniqueItem.getStay().getID() != appServerCache.getStayID(1,20, getSession().getLocale())) {
					uniqueItem.setPrevStay(uniqueItem.getStay());
					uniqueItem.setStay(new Stay(appServerCache.getStayID(1, 38, getSession().getLocale())));
					uniqueItem.setStayChangeDate(timestamp);
				}
				uniqueItem.setLastScanDate(timestamp);
				// The item is stored before the scan is built, so the scan is made from the
				// updated stay and scan date.
				pdUniqueItem.storeInfo(uniqueItem);

				Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 63L);
				scan.setQualityTestType(null);
				scan.setReasonCode(null);
				// For pool items the scan's customer link is cleared first. It is then filled only
				// from the last customer, if there is one, so a null last customer leaves the scan
				// without a customer link.
				if (uniqueItem instanceof UniqueItemPool) {
					scan.setCustomerLink(null);
					DistributionPointLink distributionPointLink=((UniqueItemPool)uniqueItem).getLastDistributionPointLink();
					Customer customer=((UniqueItemPool)uniqueItem).getLastCustomer();
					if (customer!=null) {
						scan.setCustomerLink(new CustomerLink(customer.getID()));
					}
					
					scan.setDistributionPointLink(distributionPointLink);
				} else {
					((UniqueItemNonPool)uniqueItem).setDepositStockLocation("");
					pdUniqueItemNonPool.storeInfo((UniqueItemNonPool)uniqueItem);
				}

				if (uniqueItem.getUniqueItemRoute() != null) {
					scan.setRoute(uniqueItem.getUniqueItemRoute().getPlannedOutRoute());
				}
				// The route row is keyed by the item ID set just before it is written, because
				// createOrStoreInscan relies on that ID.
				if (scanByRoute && uniqueItem.getUniqueItemRoute() != null) {
					uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
					pdUniqueItemRoute.createOrStoreInscan(uniqueItem.getUniqueItemRoute());
				}
				// The flag options per dialog are loaded here because the flagOptionsPerDialog
				// lookup on the next line reads them. The reject branch does not load them and
				// relies on an earlier load.
				getFlagsForMultipleDialogs();			
				updateFlagsList(uniqueItem, scanFlags,  flagOptionsPerDialog.get("TreatmentScan"));
				pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());
				
				scan.setAllFlags(scanFlags);

				scan.setBatchnumber(batchNumber);
				if (registeredTreatments != null && !registeredTreatments.isEmpty()) {
					Iterator it;
					ArrayList tobeRemoved = new ArrayList(); 
					// The same Scan object is reused in each pass. Each create returns a fresh ID,
					// which is set on the object before the treatment scan links to it, so every
					// treatment gets its own scan row.
					for(it = registeredTreatments.iterator(); it.hasNext();) {	// one scan and one treatment scan per registered treatment
						ts = (TreatmentScan) it.next();
						scan.setTreatmentType(ts.getTreatmentType());
						scan.setID(pdScan.create(scan));
						ts.setScan(scan);
						pdTreatmentScan.create(ts);
						tobeRemoved.add(ts.getTreatmentType().getID());
					}
					/* remove the registered treatments for this unique item */
					pdUniqueItemFlag.removeForTreatmentTypeIDs(uiID, tobeRemoved);
				}else { // if no treatment types must be registered create scan anyway
					// The treatment type is cleared so that a scan with no treatments does not
					// carry one over.
					scan.setTreatmentType(null);
					scan.setID(pdScan.create(scan));
				}
			} else {
				Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 0L);
				scan.setQualityGrade(null);
				scan.setReasonCode(null);
				updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("TreatmentScan"));
				scan.setAllFlags(scanFlags);
				pdScan.create(scan);
			}
		}
	}
	
	/**
	 * Adds a scanned item to the workstation's open "Dummy" bundle, creating that bundle on first
	 * use, and writes a scan with scan type 61. An item that came straight from the (1,20) stay
	 * may also trigger on-site inventory and delivery-variation updates.
	 */
	public void processUniqueBundle(long uiID, ArrayList scanFlags, boolean accept, int maxQuantity, long customerID) throws ServerArchipelException, ScanException {
		UniqueItem uniqueItem = getCurrentUniqueItem(uiID);
		Timestamp timestamp;
		long stayID, stayIDPrev, stayIDOutscan;
		UniqueBundleItemLink ubil;
		Scan scan;
		boolean recordonsiteinventory;
		Customer customer, cust;
		DistributionPoint initialdip, dip;
		ProductListPerCustomer plpc;
		char countWashesAt;

		if (uniqueItem == null && getSession().isReconnected()) {
			throw new ScanException(res.getString("msgReconnectedTo") + " " + appServerConfig.getHostNameUpperCase()+":"+appServerConfig.getPortNumber() + ". " + res.getString("msgScanAgain"));
		}
		
		countWashesAt= getCountWashesAt();
		// This dereferences uniqueItem, so a null item without a reconnect fails here rather than
		// being reported as a ScanException.
		stayIDPrev = uniqueItem.getStay().getID();
		stayIDOutscan = appServerCache.getStayID(1,20, getSession().getLocale());
		int inscanBundle=getInscanBundle();
		
		if (accept) {
			timestamp = Timestamp.valueOf(LocalDateTime.now());
			Date currentDate=Date.valueOf(LocalDate.now());

			// The bundle is looked up by business unit and the code "Dummy" plus the workstation
			// code. For a workstation coded "W3" that gives "Dummy W3" without the space, so each
			// workstation has at most one such bundle.
			if (currentUniqueBundle == null) {
				currentUniqueBundle = pdUniqueBundle.getUniqueBundleIDCode(getSession().getCurrentBusinessUnit().getID(), "Dummy"+getSession().getWorkstationCode());
			}
			if (currentUniqueBundle == null) {
				currentUniqueBundle = new UniqueBundle();
				currentUniqueBundle.setBusinessUnit(getSession().getCurrentBusinessUnit());
				currentUniqueBundle.setPrimaryID("Dummy"+getSession().getWorkstationCode());
				currentUniqueBundle.setCreationDate(currentDate);
				// The customer is set only for a positive customerID, so 0 or a negative value
				// leaves the bundle without a customer.
				if (customerID > 0) {
					currentUniqueBundle.setCustomer(new Customer(customerID));
				}
				currentUniqueBundle.setStatus(new Status(appServerCache.getStatusID("BN", "10", getSession().getLocale())));
				stayID = appServerCache.getStayID(4, 10, getSession().getLocale());
				currentUniqueBundle.setStay(new Stay(stayID));
				currentUniqueBundle.setProduct(uniqueItem.getProduct());
				currentUniqueBundle.setSizeDefinition(uniqueItem.getSizeDefinition());
				currentUniqueBundle.setFinishingMethod(uniqueItem.getFinishingMethod());
				currentUniqueBundle.setContentsType("U");
				// A new bundle starts at quantity 1 for this item. An existing bundle is
				// incremented by 1 per accepted scan, and maxQuantity is overwritten with the
				// latest caller value on every scan.
				currentUniqueBundle.setQuantity(1);
				currentUniqueBundle.setMaxQuantity(maxQuantity);
				currentUniqueBundle.setID(pdUniqueBundle.create(currentUniqueBundle));
			} else {
				currentUniqueBundle.setQuantity(currentUniqueBundle.getQuantity()+1);
				currentUniqueBundle.setMaxQuantity(maxQuantity);
				pdUniqueBundle.storeInfo(currentUniqueBundle);
			}
			currentUniqueBundle.addUniqueItem(uniqueItem);
			ubil = new UniqueBundleItemLink();
			ubil.setUniqueBundle(currentUniqueBundle);
			ubil.setUniqueItem(uniqueItem);
			ubil.setBundleScanDate(timestamp);
			pdUniqueBundleItemLink.create(ubil);
			stayID = appServerCache.getStayID(1, 39, getSession().getLocale());
			
			uniqueItem.setLastScanDate(timestamp);
			uniqueItem.setUniqueBundle(currentUniqueBundle);
			uniqueItem.setPrevStay(uniqueItem.getStay());
			uniqueItem.setStay(new Stay(stayID));
			uniqueItem.setStayChangeDate(timestamp);
			if (uniqueItem instanceof UniqueItemPool) {
				// The current distribution point is kept as the last link before it is cleared, so
				// later inventory steps can still find where the item was.
				if(((UniqueItemPool) uniqueItem).getDistributionPoint()!=null) { 
					((UniqueItemPool) uniqueItem).setLastDistributionPointLink(new DistributionPointLink(((UniqueItemPool) uniqueItem).getDistributionPoint().getID()));
				}
				((UniqueItemPool) uniqueItem).setDistributionPoint(null);
			}
			// A wash is counted only when washes are counted at 'I' and the item arrives directly
			// from the (1,20) stay.
			if (uniqueItem.getPrevStay() != null && uniqueItem.getPrevStay().getID() == stayIDOutscan && countWashesAt == 'I') {
				uniqueItem.setWashesTotal(uniqueItem.getWashesTotal()+1);
			}
			scan = null;
			scan = uniqueItem.makeScan(getSession().toUserSession(), 61L);
			scan.setReasonCode(null);
			pdUniqueItem.storeInfo(uniqueItem);
			getFlagsForMultipleDialogs();			
			updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"));
			pdUniqueItemFlag.storeAll(uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());
			
			scan.setAllFlags(scanFlags);

			pdScan.create(scan);
		} else {
			scan = uniqueItem.makeScan(getSession().toUserSession(), 0L);
			scan.setQualityGrade(null);
			scan.setReasonCode(null);
			updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"));
			scan.setAllFlags(scanFlags);

			pdScan.create(scan);
		}

		// This runs for both accept and reject. It depends on stayIDPrev, which is captured before
		// any stay change.
		if (inscanBundle == 1 && stayIDPrev == stayIDOutscan) {
			recordonsiteinventory=systemSettingsAndModulesMgr.getBooleanSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "RECORDONSITEINVENTORY");
			Date today=Date.valueOf(LocalDate.now());
			if (recordonsiteinventory) {
				dip=null;
				cust=null;
				if (uniqueItem instanceof UniqueItemPool) {
					if (((UniqueItemPool)uniqueItem).getLastDistributionPointLink()!=null) {
						dip=new DistributionPoint(((UniqueItemPool)uniqueItem).getLastDistributionPointLink().getID());
						pdDistributionPoint.loadRelatedInfo(dip);
						cust = dip.getDepartment().getCustomer();
					}
				}	
				// cust comes from the department of the distribution point, and this assumes that
				// department has a customer. The fixed -1 adjusts on-site inventory by one item.
				if (dip != null) {
					pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(today, cust.getID(), dip.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), 5, null, -1);
				}
			}
			customer=uniqueItem.getCustomer();
			plpc=null;
			initialdip=null;
			
			if (uniqueItem instanceof UniqueItemPool) {
				initialdip=((UniqueItemPool)uniqueItem).getLastDistributionPoint();
			}

			// If the item has no customer, the customer is taken from the last distribution
			// point's department, when both exist. If no customer is found, plpc stays null.
			if (customer==null) {
				if (initialdip!=null) {
					pdDistributionPoint.loadRelatedInfo(initialdip);
					if(initialdip.getDepartment()!=null && initialdip.getDepartment().getCustomer()!=null) {
						customer=initialdip.getDepartment().getCustomer();
					}
				} 
			}
			
			if (customer!=null) {
				plpc=pdProductListPerCustomer.getProductListPerCustomer(today, customer.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), -1, false, true);
			}
			createDeliveryVariation (uniqueItem, plpc, initialdip, false, null);
		}
	}
	
	
	/**
	 * Reassigns a chip code to the wearer inventory wi. Any existing item with that code is
	 * removed, and the source inventory's circulating count is lowered by 1, or the source
	 * inventory is deleted when the count is 1. A new temporary item is then created and wi's
	 * count is raised by 1.
	 */
	public void processChipCodeForIssuebagContentsScan(String idCode, WearerInventory wi) throws ServerArchipelException {
			long uiID = pdUniqueItem.getUniqueItemID(idCode);
			if (uiID != -1) {
				// The source inventory must be read before the item is removed, because the lookup
				// goes through the ID code.
				long wiSourceID = pdWearerInventory.getWearerInventoryForUniqueItem(idCode);
				try {
					pdUniqueItemNonPool.remove(uiID);
				}catch(ServerArchipelException sae) {
					// ignored
				}
				try {
					// When the source is wi itself, it is not decremented, so the final +1 leaves
					// wi's count one higher than before.
					if (wiSourceID !=-1 && wiSourceID != wi.getID()) {
						WearerInventory wiSource=new WearerInventory(wiSourceID);
						pdWearerInventory.loadInfo(wiSource);
						if (wiSource.getCircInventory() > 1) {
							wiSource.setCircInventory(wiSource.getCircInventory() - 1);
							pdWearerInventory.storeInfo(wiSource);
						} else if (wiSource.getCircInventory() == 1) {
							pdWearerInventory.removeWearerInventoryForIssuebagContentsScan(wiSource);
						}
						
					}
				}catch(ServerArchipelException sae) {
					// ignored
				}
				// Failures from the two steps above are swallowed, but this removal is not, so a
				// failure here stops the reassignment.
				pdUniqueItem.remove(uiID);
			}
			
			// update wi with idcode
			pdWearerInventory.updateWearerInventoryForIssuebagContentsScan(getSession().getCurrentBusinessUnit().getID(), idCode, wi);
			// make unique item with the new temporary id
			makeUniqueItemForIssueBagContentsScan(idCode, wi);	
			// increase circ inventory for the wearer inventory
			pdWearerInventory.loadInfo(wi);
			wi.setCircInventory(wi.getCircInventory()+1);
			pdWearerInventory.storeInfo(wi);
	}

	/**
	 * Create unique item with temporary id
	 */	
	public void makeUniqueItemForIssueBagContentsScan(String idCode, WearerInventory wi)  throws ServerArchipelException{
		Timestamp todayTimestamp = Timestamp.valueOf(LocalDateTime.now());
		Status statusInCirc = new Status(appServerCache.getStatusID("UI", "20", getSession().getLocale()));
		Stay stayInStock = new Stay(appServerCache.getStayID(1, 30, getSession().getLocale()));
		Date todayDate = Date.valueOf(LocalDate.now());
		UniqueItemFixedInfo uniqueItemFixedInfo;

		// -1 marks an item that does not exist yet, and pdUniqueItem.create assigns its real ID.
		UniqueItem uniqueItem = new UniqueItemNonPool(-1);
		// set businessunit to the process business unit of the product
		BusinessUnit bu=new BusinessUnit(pdCustomerActivities.getProcessBUForProduct(wi.getWearerEmployment().getWearer().getCustomer().getID(), wi.getProduct().getID()));
		pdBusinessUnit.loadBuCodeAndPlant(bu);
		uniqueItem.setBusinessUnit(bu);
		
		uniqueItem.setPrimaryID(idCode);
		uniqueItem.setStatus(statusInCirc);
		uniqueItem.setPrevStatus(null);
		uniqueItem.setStatusChangeDate(todayTimestamp);
		uniqueItem.setStay(stayInStock);
		uniqueItem.setPrevStay(null);
		uniqueItem.setStayChangeDate(todayTimestamp);
		uniqueItem.setPlannedDeliveryDate(null);
		uniqueItem.setLastInScanDate(null);
		uniqueItem.setLastOutScanDate(null);
		uniqueItem.setLastScanDate(todayTimestamp);

		uniqueItem.setProduct(wi.getProduct());
		uniqueItem.setSizeDefinition(wi.getSizeDefinition());
		uniqueItem.setFinishingMethod(wi.getFinishingMethod());
		// Pool item 2 matches the UniqueItemNonPool type created above.
		uniqueItem.setPoolItem(2);
		uniqueItem.setWashesTotal(0);
		uniqueItem.setRepairsTotal(0);
		uniqueItem.setRewashTotal(0);
		uniqueItem.setCustomerOwned(false);
		uniqueItem.setRelatedCustomer(null);
		uniqueItem.setDeliveryFromStock(false);
		uniqueItem.setStartRentFrom(0);
		uniqueItem.setResidualValue(0);
		uniqueItem.setSubstituteProduct(null);
		uniqueItem.setSubstituteSizeDefinition(null);
		uniqueItem.setBatchNumber(wi.getRemark());
		uniqueItem.setIdCodeSequenceNumber(1);

	    uniqueItemFixedInfo = new UniqueItemFixedInfo();
		uniqueItemFixedInfo.setPurchaseDate(todayDate);
		uniqueItemFixedInfo.setLastOnStockDate(null);	
		uniqueItemFixedInfo.setFirstIssueDate(todayDate);
		uniqueItemFixedInfo.setLastIssueDate(todayDate);
		uniqueItemFixedInfo.setNumberOfIssues(1);
		uniqueItemFixedInfo.setEndDateFullRent(ABSDateUtils.getABSMaxDate());
		uniqueItemFixedInfo.setQualityGrade(pdQualityGrade.getQualityGradeForHighPriority(true, false));
		uniqueItemFixedInfo.setDaysInCircPrevIssue(0);
		uniqueItemFixedInfo.setDaysInStockPrevious(0);
	    
		Supplier defaultSupplier=null;
	    // With advanced purchasing, the default supplier comes from the business unit. Otherwise
	    // it comes from the product.
	    if (hasAdvancedPurchasing(bu)) {
	    	defaultSupplier=stockRoomService.getProductDefaultSupplierForAdvancePurchasing(bu.getID());
	    }else {
	    	defaultSupplier=wi.getProduct().getSupplier();
	    }		
	    
		uniqueItemFixedInfo.setSupplier(defaultSupplier);
		uniqueItemFixedInfo.setPurchasePrice(0);
		// The currency always comes from the product's supplier, even when a different default
		// supplier was chosen above, so that supplier must be non-null.
		uniqueItemFixedInfo.setCurrency(wi.getProduct().getSupplier().getCurrency());
		uniqueItemFixedInfo.setIssuedByWorkOrder(null);
		uniqueItemFixedInfo.setReasonCode(new ReasonCode(pdReasonCode.getDefaultReasonForGarment()));
		uniqueItemFixedInfo.setRemark(null);
		uniqueItemFixedInfo.setTemporaryID(true);
		uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);
		
	    ((UniqueItemNonPool)uniqueItem).setWearerEmployment(wi.getWearerEmployment());
	    ((UniqueItemNonPool)uniqueItem).setWearerInventory(wi);
	    ((UniqueItemNonPool)uniqueItem).setGarmentSequenceNumber(scanService.getNextSequenceWI(wi.getID()));
		
	    pdUniqueItem.create(uniqueItem);
	    
		// Scan type 71 records the issue-bag contents scan. It links the wearer employment and its
		// distribution point, which must exist.
		Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 71L);
		scan.setWearerEmploymentLink(new WearerEmploymentLink(wi.getWearerEmployment().getID()));
		scan.setDistributionPointLink(new DistributionPointLink(wi.getWearerEmployment().getDistributionPoint().getID()));
		scan.setBatchnumber(wi.getRemark());
		pdScan.create(scan);		
	}	
	
	/**
	 * Whether the plant of the business unit has the advanced purchasing module.
	 */
	private boolean hasAdvancedPurchasing(BusinessUnit bu) {
		return systemSettingsAndModulesMgr.hasModuleForPlant(bu.getPlant().getCode(), ABSModules.ADVANCEDPURCHASING);
	}

	/**
	 * When the item is not at the given location and the last inventory check of its location lies within
	 * the last 90 days, moves the item to the INSPECT location of its stock room.
	 * When the item is at the given location, makes a scan for it.
	 * @throws Exception 
	 */
	public void processUniqueItemForStockInventory(UniqueItem ui, long srlID) throws Exception {
		ArrayList uniqueItemList = new ArrayList();
		uniqueItemList.add(Long.valueOf(ui.getID()));
		long srlInspectID = pdStockRoomLocation.getStockRoomLocationID(ui.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID(), "INSPECT", "INSPECT");
		long reasonCodeID = ui.getUniqueItemFixedInfo().getReasonCode().getID();
		// An item already in an INSPECT-type location is left as it is: no move and no scan.
		if(pdStockRoomLocation.checkLocationTypeForStockRoomLocation(ui.getUniqueItemFixedInfo().getStockRoomLocation().getID(), "INSPECT")){
			return;
		}
		boolean sameLocation = srlID == ui.getUniqueItemFixedInfo().getStockRoomLocation().getID();
		if(!sameLocation){
			Date today = Date.valueOf(LocalDate.now());
			// The move happens only when the location's last inventory check is later than 90 days
			// before today. A null check date, or an older one, means the item is neither moved
			// nor scanned.
			if(ui.getUniqueItemFixedInfo().getStockRoomLocation().getDateLastInvCheck() != null && ABSDateUtils.compareSQLDates(ui.getUniqueItemFixedInfo().getStockRoomLocation().getDateLastInvCheck(), ABSDateUtils.getDatePlusDays(today, -90)) > 0){
//				Make a move stock
				String outputFilePath = MoveStockProcess.getOutputFilePath();
				OutputStreamWriter log=null;
                try {
					//every write ends the line and is flushed at once
                    log =
                            new OutputStreamWriter(new FileOutputStream(
                                    outputFilePath), StandardCharsets.UTF_8) {
                                // Every write(String) appends CRLF and flushes at once, so log
                                // lines already written stay in the file even if the move stock
                                // process later throws.
                                public void write(String str) throws IOException {
                                    super.write(str);
                                    super.write("\r\n");
									flush();
                                }
                            };
                    // Source and target stock room are the item's own stock room. The item moves
                    // from its current location to that room's INSPECT location, restricted to
                    // this one item in uniqueItemList, with transaction type 65.
                    Main.getBean(MoveStockProcess.class).processUniqueStock(null, ui.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID(), ui.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID(), ui.getUniqueItemFixedInfo().getStockRoomLocation().getID(), srlInspectID, " ","ZZZZZZZZZZZZ", " ", "ZZZZZZ", 1, 3, false, false, -1L, false, false, false, false, -1L, reasonCodeID, false, log, true, false, uniqueItemList, ui.getUniqueItemFixedInfo().getStockRoomLocation(), false, null, false, false, 65L);
                    
                } catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				} finally {
                    // The writer is closed in finally, whether or not the move succeeded. A close
                    // failure is reported but not rethrown.
                    try {
                        if (log != null) {
                            log.close();
                        }
                    } catch (IOException ex) {
                        ExceptionHandlerServer.handle(ex);
                    }
                }
			} 
		}else{
//			makes a scan
			Scan scan = ui.makeScan(getSession().toUserSession(), 65L);
			// This scan records the item where it is. Customer, wearer, distribution point, issue
			// date and route links are cleared, and status, stay and ownership are copied from the
			// item.
			scan.setReasonCode(new ReasonCode(reasonCodeID));
			scan.setCustomerLink(null);
			scan.setWearerEmploymentLink(null);
			scan.setDistributionPointLink(null);
			scan.setStatus(ui.getStatus());
			scan.setStay(ui.getStay());
			scan.setIssueDate(null);
			scan.setRoute(null);
			scan.setCustomerOwned(ui.isCustomerOwned());
			try {
				pdScan.create(scan,false);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			}
		}
	}
	
	/**
	 * Process onsite soil scans for the given ID codes
	 * @return true/false
	 * @throws ServerArchipelException
	 */

	public boolean processOnSiteSoilScan(RALogFile log, ArrayList idCodes, long stopID, String mobileDeviceCode, double raVersion) throws ServerArchipelException {
		// ret stays false whenever scanning throws. Errors are only written to the RA log and
		// never propagate to the caller.
		boolean ret = false;
		String msg = "";
		try {
			msg = "Error while processing on site soil scans.Please check ServerErrorLog file.";
			ret = scanUniqueItemsByIDCodeRouteAssistant(log, idCodes, stopID, mobileDeviceCode, raVersion);
		} catch (ServerArchipelException ex) {
			writeInLog(log, msg, 3);
		} catch (Exception e) {	
			//Runtime error ignore it ( only log )
			writeInLog(log, e.getMessage(), 3);
		}
		return ret;
	}
	
	/**
	 * Scans the items found by ID code for the given stop and, when the ONSITESOILSCAN setting is set, in-scans them.
	 * @return true when at least one item was processed and no later item failed with a scan error
	 * @throws ServerArchipelException
	 */
	public boolean scanUniqueItemsByIDCodeRouteAssistant(RALogFile log, ArrayList idCodes, long stopID, String mobileDeviceCode, double raVersion) throws ServerArchipelException {
		boolean result = false;
		UniqueItem uniqueItem = null;
		UniqueItemPool uniqueItemPool = null;
		UniqueItemNonPool uniqueItemNonPool = null;
		Iterator it = idCodes.iterator();
		Timestamp scanDate = null;
		String wsCode = "";
		try {
			// A failed workstation lookup leaves wsCode empty. Scans are then stored without a
			// scan station, and the session workstation is not set.
			wsCode = pdMobileDevice.getWorkstationCodeForMobileDevice(stopID, mobileDeviceCode);
		} catch (ServerArchipelException ex) {
		}
		int inscanAllowHourInterval = getInscanAllowHourInterval();
		int onSiteSoilScan = 0;
		try{
			// A missing ONSITESOILSCAN setting is treated as 0, so items are only scanned, never
			// in-scanned.
			onSiteSoilScan = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "ONSITESOILSCAN");
		}catch(Exception ex){
			ExceptionHandlerServer.addToLogOnly("System setting ONSITESOILSCAN not found !");
			onSiteSoilScan = 0;
		}
//Prepare file for logging messages	
		writeInLog(log, "ID Code    Message      ", 1);
//Process all ID Codes
		while (it.hasNext()) {
			// Each entry is a list holding the ID code at index 0 and the mobile timestamp as a
			// Long at index 1.
			ArrayList ll = (ArrayList) it.next();
			String IDCode = (String)ll.get(0);
			scanDate = null;
			try{
				scanDate = ABSMobileUtils.fromLongToTimestampForMobile((Long) ll.get(1), MobileAppCode.RA, raVersion);
			}catch(Exception ex) {
				ExceptionHandlerServer.addToLogOnly("Could not get scan date !");
			}
			
			// The in-scan date used by later processing is taken from the device scan time, not
			// from the server clock.
			m_inscanDate = new Date(scanDate.getTime());
			try {
				//Get unique item by ID Code
				uniqueItem = pdUniqueItem.getUniqueItemByIDCodeRouteAssistant(IDCode, stopID);				
			} catch (ServerArchipelException ex) {
//				If we reach this point means that IDCode was not found
				writeInLog(log, IDCode+"     ID Code not found", 2);
				continue;
			}

			try {
//				skip items whose status is neither 20 nor 30, unless they are pool then non pool items
				pdStatus.loadInfo(uniqueItem.getStatus());
				// Pool items with pool value 3 skip the status check. All other items must have
				// status 20 or 30.
				if(!uniqueItem.getStatus().equals(getStatus("20")) && !uniqueItem.getStatus().equals(getStatus("30")) && uniqueItem.getPoolItem() != 3){
					writeInLog(log, IDCode+"    "+ res.getString("msgItem_is_not_in"), 2);
					continue;
				}
				pdStay.loadInfo(uniqueItem.getStay());
				// With on-site soil scanning set to 1, an item at stay 30 with a previous in-scan
				// is always skipped. The message is written only when that in-scan lies within the
				// allowed hour interval.
				if(uniqueItem.getStay().getStayNr()==30 && uniqueItem.getLastInScanDate()!=null && inscanAllowHourInterval!=0 && onSiteSoilScan == 1){
					if(ABSServerUtils.getNoHoursInBetween(uniqueItem.getLastInScanDate(), scanDate) < inscanAllowHourInterval){
						writeInLog(log, IDCode+"    "+res.getString("msgID_Code_was_scanned")+inscanAllowHourInterval+res.getString("msghours_before_"), 2);
					}
					continue;
				}
				if (uniqueItem instanceof UniqueItemPool && uniqueItem.getPoolItem() != 3) {
					uniqueItemPool = (UniqueItemPool) uniqueItem;
					// A pool item at stay 30 without a distribution point counts as already
					// scanned in.
					if(uniqueItemPool.getDistributionPoint() == null && uniqueItem.getStay().getStayNr() == 30){
						writeInLog(log, IDCode+"    "+res.getString("msgAlreadyScanIn"), 2);
						continue;
					}
					if (uniqueItemPool.getDistributionPoint() != null) {
						pdDistributionPoint.loadRelatedInfo(uniqueItemPool.getDistributionPoint());
					}
				} else if (uniqueItem instanceof UniqueItemNonPool) {
					uniqueItemNonPool = (UniqueItemNonPool) uniqueItem;
					pdWearerEmployment.loadRelatedInfo(uniqueItemNonPool.getWearerEmployment());
				}
				
				if(uniqueItem.getCustomer()!=null){
				//Initialize customer Default BU ID	
					uniqueItem.getCustomer().setDefaultBU(new BusinessUnit(HelperService.getIDByCode("CUSTOMER", "CUSTOMER_ID", "DEFAULTBUSINESSUNIT_ID", Long.valueOf(uniqueItem.getCustomer().getID()))));
					//Initialize customer's delivery days
					uniqueItem.getCustomer().setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(uniqueItem.getCustomer().getID(), 2));
					uniqueItem.getCustomer().setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(uniqueItem.getCustomer().getID(), 1));
				}
								
				pdProduct.loadInfo(uniqueItem.getProduct());
				ProductListPerCustomer plpc = null;
				if (uniqueItem.getCustomer() != null) {
					plpc = pdProductListPerCustomer.getProductListPerCustomer(Date.valueOf(LocalDate.now()),uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
				}
				//if product is a model without image then get the image of the parent product
				if (this.plantProcess == null && uniqueItem.getProduct().getImage()==null && uniqueItem.getProduct().isModel()) {
					pdProduct.loadInfo(uniqueItem.getProduct().getParentProduct());
					uniqueItem.getProduct().setImage(uniqueItem.getProduct().getParentProduct().getImage());
				}
				determineAndFillRoute(uniqueItem, false, uniqueItem.getLastInScanDate(), plpc,false);
				long pickedUpAtCustomerStayID = appServerCache.getStayID(1, 48, getSession().getLocale());
				// The stay is changed in the database before the scan is made, so the scan carries
				// the new stay and the previous one is kept in prevStay.
				pdUniqueItem.updateStayStatus(uniqueItem.getID(), pickedUpAtCustomerStayID, true);
				uniqueItem.setPrevStay(uniqueItem.getStay());
				uniqueItem.setStay(new Stay(pickedUpAtCustomerStayID));					
				
				//Make Scan for user
				Scan scan = null;
				long transactionTypeID = 75L;
				if(this.plantProcess == null){
					scan = uniqueItem.makeScan(getSession().toUserSession(),transactionTypeID);
				}else{
					scan = uniqueItem.makeScan(null,transactionTypeID);
				}
				scan.setScanTimestamp(scanDate);
				scan.setScanStation(wsCode);
				if (wsCode != null && !"".equals(wsCode) && getSession().getWorkstation() == null) {
					getSession().setWorkstation((Workstation) pdWorkstation.getWorkstation(wsCode));
				}
				// The batch number ties all scans of one stop together. For example, stop 512
				// gives "ONSITE512".
				scan.setBatchnumber("ONSITE"+stopID);
				if (uniqueItem.getUniqueItemRoute() != null) {
					scan.setRoute(uniqueItem.getUniqueItemRoute().getLastInRoute());
				}
				pdScan.create(scan);
				
//				if onsitesoilscan system setting is not 0, then do an inscan if not just scan
				if(onSiteSoilScan != 0){
					try {
						processInScan(uniqueItem, null, true, null,new Timestamp(scanDate.getTime()), true, null, null,0.0);	
						pdScan.updateScanForOnSiteScan(uniqueItem.getPrimaryID(), getSession().getCurrentBusinessUnit().getID(), scanDate, 1L, stopID, wsCode);
						result = true;
					} catch (Exception ex) {
						ExceptionHandlerServer.handleWithLogOnly(ex, "Process Import Inscan");
						writeInLog(log, IDCode+"    "+ex.getMessage(), 2);
						continue;
					}
				}else{
					result = true;
				}
				
				writeInLog(log, IDCode+"    OK", 1);
				
			} catch (ScanException ex1) {
				// A ScanException sets result back to false. A later successful item sets it to
				// true again, so the return value reflects the items after the last scan error.
				writeInLog(log, "Error while processing ID Code "+IDCode+". Please check ServerErrorLog file", 3);
				result = false;
			}
		}
		return result;
	}
	
	public void writeInLog(RALogFile log, String msg, int priority){
		if(log != null){
			log.write(msg, priority);
		}
	}
	public boolean onsiteScanListPDF(Plant plant, long stopID, int scanType) throws ServerArchipelException {
		try
		{
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("documentType", 1, Integer.valueOf(13), 9);
			sc.addCondition("PLANT_ID", 1, Long.valueOf(plant.getID()), 9);          
			ArrayList emailSettings = helperService.genericGetAll(sc, EmailSetting.class);
			// Without an email setting of document type 13 for the plant, no PDF is exported and
			// false is returned.
			if (emailSettings == null || emailSettings.isEmpty()) { return false; }
			
			String pdfExportPath = systemSettingsAndModulesMgr.getStringSettingValue(plant, "PDFEXPORTPATH");
			SendReportsFromServer ser = Main.getBean(SendReportsFromServer.class);
			ser.initialize(pdfExportPath,2);
			Stop stop = new Stop(stopID);
			pdStop.load(stop);
			return ser.exportOnsiteScanList(plant, stopID, stop.getCustomer().getNumber(), scanType);
		}catch(Exception ex){
			ExceptionHandlerServer.handle(ex);
			return false;
		}
	}
	
	/**
	 * Process Outscan bulk put up by route
	 * @param uniqueItem, incTimestamp 
	 */
	public void processOutscanBulkPutUpByRoute(UniqueItemPool uniqueItem, boolean incTimestamp) throws ServerArchipelException {
		char countWashesAt = getCountWashesAt();
		long stayOutscanID = appServerCache.getStayID(1, 20, getSession().getLocale());;
		long stayOnShelfID = appServerCache.getStayID(1, 40, getSession().getLocale());
		
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		//get ID from active deliv by cust to get linked route and driving date
		ActiveStockDelivery stockDelivery = null;
		// Delivery counters are touched only when the item is linked to an active stock delivery.
		// A product on the delivery counts as delivered; otherwise the item counts as a
		// substitute.
		if(uniqueItem.getActiveStockDeliveryID() > 0){
			stockDelivery = new ActiveStockDelivery(uniqueItem.getActiveStockDeliveryID());
			pdActiveStockDelivery.load(stockDelivery);
			if(stockDelivery.getProduct()!=null){
				stockDelivery.setQuantityDelivered(stockDelivery.getQuantityDelivered() + 1);
			}else{
				stockDelivery.setQuantitySubstituted(stockDelivery.getQuantitySubstituted() + 1);
			}
			pdActiveStockDelivery.store(stockDelivery);
			//lock stockDelivery for optimistic locking and read again
			POUpdateInfo po = pdActiveStockDelivery.lockAndGetUpdateInfo(stockDelivery);
			stockDelivery.setSystemUserID(po.getSystemUserID());
			stockDelivery.setTimestamp(po.getTimestamp());
			ActiveStockDeliveryDetail asdd = new ActiveStockDeliveryDetail();
			asdd.setActiveStockDelivery(stockDelivery);
			asdd.setUniqueID(uniqueItem.getPrimaryID());
			asdd.setDetailInfo(1);

			pdActiveStockDeliveryDetail.create(asdd);
		}
		uniqueItem.setActiveStockLocation(null);
		uniqueItem.setLastOutScanDate(timestamp);
		uniqueItem.setLastScanDate(timestamp);
		uniqueItem.setPrevStay(uniqueItem.getStay());
		uniqueItem.setStayChangeDate(timestamp);
		// An item with a planned out route control goes to the outscan stay (20); otherwise it
		// goes on the shelf (40).
		if(uniqueItem.getUniqueItemRoute().getPlannedOutRouteControl() != null){
			uniqueItem.setStay(new Stay(stayOutscanID));
		}else{
			uniqueItem.setStay(new Stay(stayOnShelfID));
		}
		// Washes are counted at outscan only when the count-washes-at setting is 'O'.
		if (countWashesAt == 'O'){ 
			uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);
		} 
		uniqueItem.setDeliveryFromStock(false);
		uniqueItem.setPlannedDeliveryDate(null);
		// The current distribution point is kept as the last link before it is cleared.
		if(uniqueItem.getDistributionPoint() != null){
			uniqueItem.setLastDistributionPointLink(new DistributionPointLink(uniqueItem.getDistributionPoint().getID()));
		}
		uniqueItem.setDistributionPoint(null);
		pdUniqueItem.storeInfo(uniqueItem);

		//Make Scan for user
		Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 9L);
		if(incTimestamp == true){
			// The scan timestamp is pushed 2 seconds ahead so it sorts after scans made in the
			// same moment.
			scan.setScanTimestamp(new Timestamp (System.currentTimeMillis()+2000));
		}
		scan.setWearerEmploymentLink(null);
		scan.setDaysLate(0);
		scan.setQualityGrade(null);
		scan.setReasonCode(null);
		if(stockDelivery!=null){
			scan.setRoute(stockDelivery.getRouteControl().getRoute());
		}
		pdScan.create(scan);
		if(stockDelivery!=null){
			uniqueItem.getUniqueItemRoute().setPlannedOutRoute(stockDelivery.getRouteControl().getRoute());
			uniqueItem.getUniqueItemRoute().setPlannedOutDate(stockDelivery.getRouteControl().getDrivingDate());
		}
		// When no planned out date or route remains, the route record is dropped. ID 0 means it
		// was never stored, so it is only detached. Otherwise it is created under the item's ID or
		// updated.
		if(uniqueItem.getUniqueItemRoute().getPlannedOutDate() == null && uniqueItem.getUniqueItemRoute().getPlannedOutRoute() == null) {
			if(uniqueItem.getUniqueItemRoute().getID() == 0){
				uniqueItem.setUniqueItemRoute(null);
			}else{
				pdUniqueItemRoute.remove(uniqueItem.getID());
			}
		}else{
			if(uniqueItem.getUniqueItemRoute().getID() == 0){
				uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
				pdUniqueItemRoute.create(uniqueItem.getUniqueItemRoute());
			}else{
				pdUniqueItemRoute.store(uniqueItem.getUniqueItemRoute());
			}
		}
		if(stockDelivery!=null){
			// The packing status is raised to 3 but never lowered.
			if(stockDelivery.getRouteControl().getPackingstatus()<3){
				stockDelivery.getRouteControl().setPackingstatus(3);
			}
//			check if all items for route have been completed 
			boolean routeCompleted = pdActiveStockDelivery.isRouteCompleted(stockDelivery.getRouteControl().getID());
			// When the last item of the route is done, one connected user is released and the
			// route is marked bulk put-up completed.
			if(routeCompleted) {
				stockDelivery.getRouteControl().setNoOfConnectedUsers(stockDelivery.getRouteControl().getNoOfConnectedUsers() - 1);
				stockDelivery.getRouteControl().setBulkPutUpRouteCompleted(true);
			}
			pdRouteControl.store(stockDelivery.getRouteControl());
		}
	}
	/**
	 * Reverses a bulk put-up outscan: the delivery counters go down by one and the detail row is
	 * removed.
	 */
	public void cancelOutscanBulkPutUpByRoute(long activeStockDeliveryID, String primaryID, long uniqueItemID) throws ServerArchipelException, ScanException {
		long stayOnShelfID = appServerCache.getStayID(1, 40, getSession().getLocale());
		
		ActiveStockDelivery stockDelivery = null;
		if(activeStockDeliveryID > 0){
			stockDelivery = new ActiveStockDelivery(activeStockDeliveryID);
			pdActiveStockDelivery.load(stockDelivery);
			if(stockDelivery.getProduct()!=null){
				stockDelivery.setQuantityDelivered(stockDelivery.getQuantityDelivered() - 1);
			}else{
				stockDelivery.setQuantitySubstituted(stockDelivery.getQuantitySubstituted() - 1);
			}
			pdActiveStockDelivery.store(stockDelivery);
			
			pdActiveStockDeliveryDetail.removeActiveStockDetail(primaryID, activeStockDeliveryID);
			pdRouteControl.loadInfo(stockDelivery.getRouteControl());
			if(stockDelivery.getRouteControl().isBulkPutUpRouteCompleted()){
				boolean routeCompleted = true;
				// With invoice generation status 2, a ScanException is thrown. The counter and
				// detail changes above have already been issued by then.
				if(stockDelivery.getRouteControl().getInvoicesGenStatus() == 2){
					pdRoute.load(stockDelivery.getRouteControl().getRoute());
					throw new ScanException(res.getString("errorInvoiceGeneration")+stockDelivery.getRouteControl().getRoute().getRouteNumber()+" "+stockDelivery.getRouteControl().getRoute().getDescription()+" - "+stockDelivery.getRouteControl().getDrivingDate().toString()+". "+res.getString("errorTryAgainLater"));
				}else{
					routeCompleted = pdActiveStockDelivery.isRouteCompleted(stockDelivery.getRouteControl().getID());
				}
				// The completed flag is cleared only if the route is no longer complete after the
				// removal.
				if(!routeCompleted) {
					stockDelivery.getRouteControl().setBulkPutUpRouteCompleted(false);
					pdRouteControl.store(stockDelivery.getRouteControl());
				}
			}
		}
		pdUniqueItemRoute.remove(uniqueItemID);
		UniqueItem ui = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(getSession().getCurrentBusinessUnit().getID(), primaryID, false, false, false, false);
		//Make Scan for user
		Scan scan = ui.makeScan(getSession().toUserSession(), 0L);
		scan.setQualityGrade(null);
		scan.setReasonCode(null);
		scan.setScanTimestamp(new Timestamp (System.currentTimeMillis()+2000));
		pdScan.create(scan);
		ui.setStay(new Stay(stayOnShelfID));
		pdUniqueItem.storeInfo(ui);
	}

    public void processOutscanFullLoad(UniqueItemPool uniqueItem) throws ServerArchipelException {

        // Deliveries are looked up by product, size and the planned out route control, so repeated
        // full-load outscans for the same combination add to one record instead of creating new
        // ones.
        ActiveStockDelivery activeStock = pdActiveStockDelivery.getDeliveryByProductForPackers(uniqueItem.getProduct().getID(),
                uniqueItem.getSizeDefinition().getID(), uniqueItem.getUniqueItemRoute().getPlannedOutRouteControl().getID());
        if (activeStock == null) {
            // -1 marks a record not yet persisted; it is created with the item's total washes as
            // the delivered quantity.
            activeStock = new ActiveStockDelivery(-1);
            activeStock.setRouteControl(uniqueItem.getUniqueItemRoute().getPlannedOutRouteControl());
            activeStock.setProduct(uniqueItem.getProduct());
            activeStock.setSizeDefinition(uniqueItem.getSizeDefinition());
            activeStock.setFinishingMethod(null);
            activeStock.setBusinessUnit(getSession().getCurrentBusinessUnit());
            activeStock.setDeliverFrom(4);
            activeStock.setQuantityDelivered(uniqueItem.getWashesTotal());
            activeStock.setStopNumber(-1);
            pdActiveStockDelivery.create(activeStock);
        } else {
            // Adds this item's total wash count to the existing delivered quantity; for example 12
            // already delivered plus 5 washes stores 17.
            activeStock.setQuantityDelivered(activeStock.getQuantityDelivered() + uniqueItem.getWashesTotal());
            activeStock.setStopNumber(-1);
            pdActiveStockDelivery.store(activeStock);
        }
    }

    /**
     * Processes the bundle sort scan.
     * 
     * @param uiID the unique item id
     * @return the scanned unique item, or null if it is not found
     * @throws ServerArchipelException if the bundle sort scan is not made
     * @throws ScanException if the unique item is not found after the session was reconnected
     */
    public UniqueItem processBundleSortScan(long uiID) throws ServerArchipelException, ScanException {
        final UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
        // A missing item right after a session reconnect is reported as an error asking for a
        // rescan, naming the host and port now in use; without a reconnect the method just returns
        // null.
        if (currentUniqueItem == null && getSession().isReconnected()) {
            throw new ScanException(
                    res.getString("msgReconnectedTo") + " " + appServerConfig.getHostNameUpperCase() + ':' + appServerConfig.getPortNumber() + '.' + ' '
                            + res.getString("msgScanAgain"));
        }
        if (currentUniqueItem == null) {
            return null;
        }

        // The flags are loaded before the overload runs so the item carries its full flag set
        // during processing.
        final ArrayList allFlags = pdUniqueItemFlag.loadAll(uiID, true);
        currentUniqueItem.setAllUniqueItemFlags(allFlags);

        return processBundleSortScan(currentUniqueItem);

    }

    /**
     * Processes the bundle sort scan.
     * 
     * @param uniqueItem the bundle
     * @return the scanned bundle
     * @throws ServerArchipelException if the bundle sort scan is not made
     */
    public UniqueItem processBundleSortScan(final UniqueItem uniqueItem) throws ServerArchipelException {

        final Date currentDate = Date.valueOf(LocalDate.now());
        final Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
        // The previous stay must be captured before the stay is overwritten, because the
        // wash-count check below compares it against stay 20.
        uniqueItem.setPrevStay(uniqueItem.getStay());
        uniqueItem.setStay(new Stay(appServerCache.getStayID(1, 39, getSession().getLocale())));
        uniqueItem.setStayChangeDate(timestamp);
        uniqueItem.setLastScanDate(timestamp);

        long stayID = appServerCache.getStayID(1, 20, getSession().getLocale());
        char countWashesAt = getCountWashesAt();
        // Washes are only counted here when the setting is 'I' and the item comes straight from
        // stay 20; any other previous stay, including none, leaves the count unchanged.
        if ((countWashesAt == 'I') && (uniqueItem.getPrevStay() != null) && (uniqueItem.getPrevStay().getID() == stayID)) {
            uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);
        }
        pdUniqueItem.storeInfo(uniqueItem);
        final Scan scan = uniqueItem.makeScan(getSession().toUserSession(), 61);
        // This cast assumes every bundle sort item is a pool item; a non-pool item would cause a
        // ClassCastException here.
        DistributionPointLink distributionPointLink = ((UniqueItemPool) uniqueItem).getLastDistributionPointLink();
        scan.setDistributionPointLink(distributionPointLink);
        scan.setScanTimestamp(timestamp);
        pdScan.create(scan);

        boolean recOnSiteInv = systemSettingsAndModulesMgr.getBooleanSettingValue(
                (plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant()), "RECORDONSITEINVENTORY");
        Customer cust = null;

        // The customer is only resolved when a distribution point link exists; both blocks below
        // check the same condition, so cust is never dereferenced while null.
        if (distributionPointLink != null)
            cust = new Customer(pdDistributionPoint.getCustomerOfDistributionPoint(distributionPointLink.getID()));

        if (recOnSiteInv && distributionPointLink != null) {
            pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(currentDate, cust.getID(), distributionPointLink.getID(),
                    uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), 5, null, -1);
        }

        if (distributionPointLink != null) {
            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(currentDate, cust.getID(), uniqueItem.getProduct().getID(),
                    uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), -1, false, true);
            if (plpc != null) {
                // A delivery variation of one piece is only recorded when the customer's product
                // list has a positive delayed even exchange.
                if (plpc.getDelayedEvenExchange() > 0) {
                    final DeliveryVariations delVars = new DeliveryVariations(-1);
                    delVars.setDistributionPoint(new DistributionPoint(distributionPointLink.getID()));
                    delVars.setProduct(uniqueItem.getProduct());
                    delVars.setSizeDefinition(uniqueItem.getSizeDefinition());
                    delVars.setFinishingMethod(uniqueItem.getFinishingMethod());
                    delVars.setDeliveryDate(currentDate);
                    delVars.setAmount(1);
                    delVars.setFixedAmount(false);
                    delVars.setProcessed(false);
                    delVars.setOrigin(1);
                    delVars.setUpdateRentQty(false);
                    pdDeliveryVariations.createOrStoreDV(delVars, true);
                }
            }
        }

        pdBundleSortBox.getBundleSortBoxForScan(uniqueItem, -1);

        return uniqueItem;

    }

    private void undoOutscan(final UniqueItem uniqueItem) throws ServerArchipelException {
        boolean isFromStock = pdDeliveryScan.isFromStock(uniqueItem.getID());
        // The delivery scan and cleanroom batch content are only removed when the return delivery
        // scan setting is 1; the from-stock flag is read beforehand because removal could
        // otherwise lose it.
        if (getReturnDeliveryScan() == 1) {
            pdDeliveryScan.removeDeliveryScanNoPackingNote(uniqueItem.getID());
            pdCleanroomBatchContent.deleteCleanroomBatchContentForUniqueItem(uniqueItem.getID());
        }

        if (isFromStock) {
            HashMap updatableFields = new HashMap<>();
            updatableFields.put("DELIVERYFROMSTOCK", Boolean.TRUE);
            helperService.updateColumns("UNIQUEITEM", "UNIQUEITEM_ID", uniqueItem.getID(), updatableFields);

        }

    }

    private boolean determineDeliveryScanChargeWashing(final DeliveryScan deliveryScan, final UniqueItemPool uniqueItem) throws ServerArchipelException {
        // A non-pool item delivered from stock is not charged for washing unless its customer
        // charges washing on first issue.
        if ((uniqueItem.getPoolItem() != 1) && (deliveryScan.isFromStock()) && (!uniqueItem.getCustomer().isChargeWashFirstIssue())) {
            return false;
        }
        boolean shouldChargeWashing = true;
        // Pool items are charged unless the dispenser for the customer and delivery point is
        // marked as having no regular outscan.
        if (uniqueItem.getPoolItem() == 1) {
            shouldChargeWashing = !pdCustomerGarmentDispenser.isNoRegularOutscanPool(uniqueItem.getCustomer().getID(),
                    uniqueItem.getDistributionPoint().getDeliveryPoint().getID());
        }
        return shouldChargeWashing;
    }

    private void fillPNLNoChargeGDPool(final PackingNoteLine pnl, final UniqueItemPool uniqueItem, final boolean chargeWashing, final int billingMethod,
            final int chargeWashesOnlyForCOG) throws ServerArchipelException {
        // Nothing is counted unless the item is a pool item that is not being charged;
        // customer-owned items are counted separately from the general pool.
        if ((uniqueItem.getPoolItem() == 1) && !chargeWashing) {
            if (uniqueItem.isCustomerOwned()) {
                final int productTypeOfMerchandise = pdProduct.getTypeOfMerchandise(uniqueItem.getProduct().getID());
                fillPNLNoChargeGDPoolCOG(pnl, productTypeOfMerchandise, billingMethod, chargeWashesOnlyForCOG);
            } else {
                fillPNLNoChargeGDPoolGeneral(pnl);
            }
        }
    }

    private void fillPNLNoChargeGDPoolCOG(final PackingNoteLine pnl, final int productTypeOfMerchandise, final int billingMethod,
            final int chargeWashesOnlyForCOG) throws ServerArchipelException {
        final boolean ssCOGEnabled = systemSettingsAndModulesMgr.getBooleanSettingValue("CHARGEWASHCOGCHG/WEEK");

        final boolean isLinenOrGarment = (productTypeOfMerchandise == 1) || (productTypeOfMerchandise == 2);
        final boolean chargeWashesForCOG = (chargeWashesOnlyForCOG == 1) || (chargeWashesOnlyForCOG == 3);

        // Billing methods 3 and 5 are never charged; method 1 depends on the setting, and method 4
        // applies only to linen or garment products when chargeWashesOnlyForCOG is 1 or 3.
        final boolean shouldNotChargePoolCOG = ((billingMethod == 1) && ssCOGEnabled) || (billingMethod == 3)
                || ((billingMethod == 4) && isLinenOrGarment && chargeWashesForCOG) || (billingMethod == 5);

        if (shouldNotChargePoolCOG) {
            pnl.setNoChargeGDDeliveryForPoolCOG(pnl.getNoChargeGDDeliveryForPoolCOG() + 1);
        }
    }

    private void fillPNLNoChargeGDPoolGeneral(final PackingNoteLine pnl) {
        pnl.setNoChargeGDDeliveryForPool(pnl.getNoChargeGDDeliveryForPool() + 1);
    }

    public boolean validateAllDeliveryScanFromRouteAssistant(RALogFile raLog, ArrayList idCodes, long stopID) throws ServerArchipelException {

        // The result starts false and is only ever set to false, so callers always receive false;
        // outcomes per ID code are reported through the log file only.
        boolean result = false;
        UniqueItem uniqueItem = null;
        Iterator it = idCodes.iterator();
        int inscanAllowHourInterval = getInscanAllowHourInterval();
        int onSiteSoilScan = 0;
        // A missing or unreadable ONSITESOILSCAN setting is logged and treated as 0, which
        // disables the inscan hour check below.
        try {
            onSiteSoilScan = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "ONSITESOILSCAN");
        } catch (Exception ex) {
            ExceptionHandlerServer.addToLogOnly("System setting ONSITESOILSCAN not found !");
            onSiteSoilScan = 0;
        }
        Timestamp currentDate = Timestamp.valueOf(LocalDateTime.now());

        writeInLog(raLog, "ID Code    Message      ", 1);
        while (it.hasNext()) {
            ArrayList ll = (ArrayList) (it.next());
            String idCode = (String) ll.get(0);
            // A blank time field is treated as midnight, so the scan date still parses; any other
            // value is appended as given.
            String time = "".equals(ll.get(1)) ? "000000" : (String) ll.get(1);

            String scanDateStr1 = ABSStringUtils.getTimestampToString(currentDate).substring(0, 8);
            // Rebuilds the date portion from the first eight characters of the current timestamp
            // string, reordering characters 6-8, 4-6 and 0-4 before appending the six-digit time.
            // For a prefix "ABCDEFGH" and time "093000" the result is "GHEFABCD093000".
            String scanDateStr = scanDateStr1.substring(6) + scanDateStr1.substring(4, 6) + scanDateStr1.substring(0, 4) + time;
            Timestamp scanDate = null;
            try {
                scanDate = ABSStringUtils.getTimestampFromString(scanDateStr);
            } catch (Exception ex1) {
                ExceptionHandlerServer.addToLogOnly("date !");
            }
            // If parsing failed above, scanDate is still null here and this line throws a
            // NullPointerException that the loop does not catch.
            m_inscanDate = new Date(scanDate.getTime());

            // A lookup failure for one ID code is logged and that code is skipped; the remaining
            // codes are still processed.
            try {
                uniqueItem = pdUniqueItem.getUniqueItemByIDCodeRouteAssistant(idCode, stopID);
            } catch (ServerArchipelException ex) {
                writeInLog(raLog, idCode + "     ID Code not found", 2);
                continue;
            }

            // check unique item
            try {
                pdStatus.loadInfo(uniqueItem.getStatus());
                // Items whose status matches code 20 or 30, and items with pool flag 3, pass this
                // check; every other item is logged and skipped.
                if (uniqueItem.getStatus().equals((getStatus("20"))) || uniqueItem.getStatus().equals((getStatus("30"))) || uniqueItem.getPoolItem() == 3) {
                } else {
                    writeInLog(raLog, idCode + "    " + res.getString("msgItem_is_not_in"), 2);
                    continue;
                }

                // check the stay
                pdStay.loadInfo(uniqueItem.getStay());
                if ((uniqueItem.getStay().getStayNr() == 30) && (uniqueItem.getLastInScanDate() != null) && (inscanAllowHourInterval != 0)
                        && (onSiteSoilScan == 1)) {
                    // Only the log entry depends on the hour check; the continue below runs for
                    // every item in this stay whenever the setting, the interval and a last inscan
                    // date are all present, so such items are never reported as OK.
                    if ((ABSServerUtils.getNoHoursInBetween(uniqueItem.getLastInScanDate(), scanDate)) < (inscanAllowHourInterval))
                        writeInLog(raLog, idCode + "    " + res.getString("msgID_Code_was_scanned") + (inscanAllowHourInterval) + res.getString("msghours_before_"),
                                2);
                    continue;
                } else if (uniqueItem instanceof UniqueItemPool && uniqueItem.getPoolItem() != 3) {
                    // A pool item already in stay 30 without a distribution point is reported as
                    // already scanned in; pool flag 3 items never reach this check.
                    if ((((UniqueItemPool) uniqueItem).getDistributionPoint() == null) && (uniqueItem.getStay().getStayNr() == 30)) {
                        writeInLog(raLog, idCode + "    " + res.getString("msgAlreadyScanIn"), 2);
                        continue;
                    } else {
                        // check distribution point
                        if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null)
                            pdDistributionPoint.loadRelatedInfo(((UniqueItemPool) uniqueItem).getDistributionPoint());
                    }

                } else if (uniqueItem instanceof UniqueItemNonPool) {
                    pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment());
                }

                if (uniqueItem.getCustomer() != null) {
                    uniqueItem.getCustomer()
                            .setDefaultBU(new BusinessUnit(
                                    HelperService.getIDByCode("CUSTOMER", "CUSTOMER_ID", "DEFAULTBUSINESSUNIT_ID", uniqueItem.getCustomer().getID())));

                    uniqueItem.getCustomer().setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(uniqueItem.getCustomer().getID(), 2));

                    uniqueItem.getCustomer().setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(uniqueItem.getCustomer().getID(), 1));
                }

                // check product and model
                pdProduct.loadInfo(uniqueItem.getProduct());
                if (plantProcess == null) {
                    if ((uniqueItem.getProduct().getImage() == null) && uniqueItem.getProduct().isModel()) {
                        pdProduct.loadInfo(uniqueItem.getProduct().getParentProduct());
                        uniqueItem.getProduct().setImage(uniqueItem.getProduct().getParentProduct().getImage());
                    }
                }
                writeInLog(raLog, idCode + "    OK", 1);

            } catch (ServerArchipelException ex) {
                writeInLog(raLog, "Error while processing ID Code " + idCode + ". Please check ServerErrorLog file", 3);
                result = false;

            }

        }
        return result;
    }

    public void createEnhancedCleanroomPackingDeliveryScan(final PackingNote packingNote, final String batchNo, final UniqueItem uniqueItem,
            final long customerID) throws ServerArchipelException {
        final DeliveryScan deliveryScan = new DeliveryScan();

        // The business unit is chosen by precedence: internal processing, then process, then
        // invoice.
        final BusinessUnit buInvoiceOrProcessed = packingNote.getProcessBU() == null ? packingNote.getInvoiceBU() : packingNote.getProcessBU();
        final BusinessUnit bu = packingNote.getInternalProcessingBU() == null ? buInvoiceOrProcessed : packingNote.getInternalProcessingBU();
        deliveryScan.setBusinessUnit(bu);

        deliveryScan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
        deliveryScan.setScanTimeStamp(Timestamp.valueOf(LocalDateTime.now()));
        deliveryScan.setCustomerLink(new CustomerLink(customerID));
        deliveryScan
                .setDistributionPointLink(new DistributionPointLink(packingNote.getDistributionPoint() != null ? packingNote.getDistributionPoint().getID() : -1));
        deliveryScan.setDeliveryPointLink(new DeliveryPointLink(packingNote.getDeliveryPoint() != null ? packingNote.getDeliveryPoint().getID() : -1));
        deliveryScan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
        deliveryScan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
        deliveryScan.setFinishingMethod(uniqueItem.getFinishingMethod());
        deliveryScan.setFromStock(false);
        deliveryScan.setPlantDepartment(packingNote.getPlantDepartment());
        deliveryScan.setChargeWashing(true);
        deliveryScan.setPackingNote(packingNote);
        deliveryScan.setPlannedDeliveryDate(packingNote.getDeliveryDate());
        deliveryScan.setBatchNumber(batchNo);
        if (uniqueItem instanceof UniqueItemNonPool) {
            deliveryScan.setWearerEmploymentLink(new WearerEmploymentLink(((UniqueItemNonPool) uniqueItem).getWearerEmployment().getID()));
        }

        pdDeliveryScan.create(deliveryScan);

    }

    public PackingNoteLine processScanUniqueBundleOnDeliveryNote(final UniqueBundle ub, final PackingNoteLine pnl, final PackingNote pn)
            throws ServerArchipelException, ScanException {
        // The status change is only requested while the packing note has status code 10.
        final boolean shouldChangeStatus = "10".equals(pn.getStatus().getCode());

        // A negative ID marks a new line, which gets defaults; an existing line instead refreshes
        // its update info and takes its origin from the matching line on the note.
        if (pnl.getID() < 0) {
            fillPackingNoteLine(pn, pnl);
        } else {
            pnl.updateSystemUserAndTimestampFromPOUpdateInfo(PersistenceDelegate.getPOUpdateInfo("PACKINGNOTELINE", pnl.getID()));
            updatePackingNoteLineOrigin(pnl, pn);
        }

        // The bundle is held in a field before the outscan call, which reads it there.
        uniqueBundle = ub;
        final List<Long> pnlInfo = processOutScanBundleOnDeliveryNote(pn.getCustomer().getID(), pnl, shouldChangeStatus, ub.getID());

        // The returned list holds, in order, the line ID, the scanned bundle count and a finishing
        // method ID; the third entry is only used when the line has no finishing method yet.
        int index = 0;
        pnl.setID(pnlInfo.get(index++));

        long scannedbundles = pnlInfo.get(index++);
        pnl.setScannedBundles(scannedbundles);

        if (pnl.getFinishingMethod() == null)
            pnl.setFinishingMethod(new FinishingMethod(pnlInfo.get(index)));

        return pnl;

    }


    private static void updatePackingNoteLineOrigin(PackingNoteLine pnl, PackingNote pn) {
        Optional<PackingNoteLine> packingNoteLine = pn.getAllPackingNoteLines().stream().filter(currentPackingNoteLine -> currentPackingNoteLine.getID() == pnl.getID()).findFirst();

        // If the note holds no line with this ID, the origin is left unchanged.
        if (packingNoteLine.isPresent()) {
            pnl.setOrigin(packingNoteLine.get().getOrigin());
        }

    }

    private void fillPackingNoteLine(final PackingNote pn, final PackingNoteLine pnl) {
        pnl.setDbFlag('I');
        pnl.setPackingNote(pn);
        pnl.setOrigin(1);
        pnl.setSystemUserID(getSession().getSysUserProfile().getID());
        pnl.setPackingSequence(1);
        pnl.setFreeOfChargeReason(pn.getFreeOfChargeReason());

    }

    /**
     * Processes the disinfection scan of the given container: moves the container to its new stay and records a container scan.
     * 
     * @param container the container to be scanned
     * @throws ServerArchipelException if the container cannot be updated or the scan cannot be created
     */
    public void processContainerDisinfection(Container container) throws ServerArchipelException {
        final Timestamp currentDate = Timestamp.valueOf(LocalDateTime.now());
        // The stay must be resolved before the previous stay is overwritten, so the container
        // keeps its old stay as its previous stay.
        final Stay stay = new Stay(appServerCache.getStayID(2, 30, getSession().getLocale()));
        container.setPrevStay(container.getStay());
        container.setStay(stay);
        container.setStayChangeDate(currentDate);
        container.setLastInScanDate(currentDate);

        pdContainer.store(container);

        // create a dedicated container scan
        final ContainerScan scan = container.makeScan(getSession().toUserSession(), 520);
        scan.setDistributionPoint(container.getDistributionPoint());

        pdContainerScan.create(scan);

    }

}
