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
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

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

}
