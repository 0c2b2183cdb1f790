package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.session.AppServerCache;
import obvatia.cache.CacheManager;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteControlContainer;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.delivery.PDConsignmentNote;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDContainerScan;
import obvatia.dal.delivery.PDMatCarryUnit;
import obvatia.dal.delivery.PDMatSortPositionContents;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDTruck;
import obvatia.dal.delivery.PDUniqueCurtain;
import obvatia.dal.product.PDWeighingCategory;
import obvatia.dto.delivery.DTODeliveryScan;
import obvatia.dto.delivery.DTODeliveryScansForGarmentDeliveryNotes;
import obvatia.dto.delivery.DTOPackingNoteAssembler;
import obvatia.dto.delivery.DTORoute;
import obvatia.dto.delivery.DTORouteInfoForAssignToRoute;
import obvatia.dto.product.DTOProductForConsNote;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

  private PDConsignmentNote pdConsignmentNote;
  private PDPackingNote pdPackingNote;
  private PDStandardDelivery pdStandardDelivery;
  private PDStandardDeliveryLine pdStandardDeliveryLine;
  private PDWeighingCategory pdWeighingCategory;
  private PDRoute pdRoute;
  private PDStop pdStop;
  private PDRouteControl pdRouteControl;
  private PDContainer pdContainer;
  private PDPackingNoteContainer pdPackingNoteContainer;
  private PDContainerScan pdContainerScan;
  private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
  private PDDeliveryPoint pdDeliveryPoint;
  private PDTruck pdTruck;
  private PDUniqueCurtain pdUniqueCurtain;
  private ManualDeliveryVariationsService manualDeliveryVariationsService;

  private PDMatSortPositionContents pdMatSortPositionContents;

  private PDMatCarryUnit pdMatCarryUnit;
  private PDRouteControlContainer pdRouteControlContainer;
  private AppServerCache appServerCache;

  @Override
  public List<DTOProductForConsNote> getProductsForConsignmentNote(long distrPoint) throws ServerArchipelException {
    return pdProductListPerDistributionPoint.getProductsForConsignmentNote(distrPoint);
  }

  @Override
  public List<DeliveryPoint> getActiveDeliveryPointForDepartment(long departmentID) throws ServerArchipelException {
    return pdDeliveryPoint.getActiveDeliveryPointForDepartment(departmentID);
  }

  @Override
  @AbsTransactional(doCommit = true)
  public ConsignmentNote createAndGetConsignmentNote(ConsignmentNote consNote) throws ServerArchipelException {
    ConsignmentNoteProcessing cnp = Main.getBean(ConsignmentNoteProcessing.class);
    return cnp.createAndGetConsignmentNote(consNote);
  }

  @Override
  @AbsTransactional(doCommit = true)
  public ConsignmentNote storeAndGetConsignmentNote(ConsignmentNote consNote) throws ServerArchipelException {
    ConsignmentNoteProcessing cnp = Main.getBean(ConsignmentNoteProcessing.class);
    return cnp.storeAndGetConsignmentNote(consNote);
  }

  @Override
  public TransportArticle getTransportArticleForConsNote(long distribPoint) throws ServerArchipelException {
    return pdStandardDelivery.getTransportArticleForConsNote(distribPoint);
  }

  @Override
  public List<DTOProductForConsNote> getAllProductsOnConsignmentNote(long consNoteId) throws ServerArchipelException {
    return pdConsignmentNote.getAllProductsOnConsignmentNote(consNoteId);
  }

  @Override
  @AbsTransactional(doCommit = true)
  public void addPackingNoteForConsignmentNote(ConsignmentNote consignmentNote, Container container, DistributionPoint distributionPoint, long deliveryPointID, List<DTOProductForConsNote> products) throws ServerArchipelException {
    ConsignmentNoteProcessing cnp = Main.getBean(ConsignmentNoteProcessing.class);
    cnp.addPackingNoteForConsignmentNote(consignmentNote, container, distributionPoint, deliveryPointID, products);
  }

  @Override
  public List<DTORouteInfoForAssignToRoute> getRoutesForAssignToRoute(long customerId, long deliveryPointId, long deliveryDate) throws ServerArchipelException {
    return pdRouteControl.getRoutesForAssignToRoute(customerId, deliveryPointId, ABSDateUtils.fromLongToDate(deliveryDate));
  }

  /**
   * Prints and processes every packing note linked to the consignment note for the current
   * business unit's plant, then marks the note as CN status 30.
   */
  @Override
  public void printAndProcessConsignmentNote(CallbackObject callbackObject, long consignmentNoteId, long employeeId) throws ServerArchipelException {
    ConsignmentNoteProcessing consignmentNoteProcessing = Main.getBean(ConsignmentNoteProcessing.class);
    List<PackingNote> linkedPackingNotes = consignmentNoteProcessing.getPackingNotesLinkedToConsignmentNote(consignmentNoteId);
    processDeliveryNotes(callbackObject, linkedPackingNotes, getSession().getCurrentBusinessUnit().getPlant(), false, "ConsignmentNotes", employeeId);
    // Status update runs through the proxy so its REQUIRES_NEW transaction applies and commits on
    // its own, independent of the printing work done just before.
    runThroughProxy(this).updateConsignmentNoteStatus(consignmentNoteId);
  }

  /**
   * Runs in a fresh transaction that commits on return, so the consignment note status is
   * persisted even when the caller's transaction does not commit.
   */
  @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
  @Override
  public void updateConsignmentNoteStatus(long consignmentNoteId) throws ServerArchipelException {
    pdConsignmentNote.updateStatus("CONSIGNMENTNOTE", consignmentNoteId, appServerCache.getStatusID("CN", "30", getSession().getLocale()));
  }

  @Override
  public Stop getStopForCustomerDeliveryPointDate(long deliveryDate, long customerID, long deliveryPointID, long processBuID) throws ServerArchipelException {
    return pdStop.getStopForCustomerForDate(customerID, ABSDateUtils.fromLongToDate(deliveryDate), false, deliveryPointID, processBuID);
  }

  @Override
  @AbsTransactional(doCommit = true)
  public void storeNumberOfColli(PackingNote pn) throws ServerArchipelException {
    pdPackingNote.updateNumberOfColli(pn);
  }

  @Override
  @AbsTransactional(doCommit = true)
  public void storeNumberOfColli(List<Long> pnIdList, long numberOfColli) throws ServerArchipelException {
    pdPackingNote.updateNumberOfColli(pnIdList, numberOfColli);
  }

  @Override
  public RouteControl getRouteControlByDeliveryDateAndWorkOrder(long ldeliveryDate, WorkOrder workOrder) throws ServerArchipelException {
    java.sql.Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
    return deliveryService.findRouteControl(deliveryDate, workOrder.getCustomer().getID(), workOrder.getDistributionPoint().getDeliveryPoint().getID());
  }

  @Override
  public Truck getTruckByBarcode(String idCode) throws ServerArchipelException {
    return pdTruck.getTruckByIdCode(idCode, true);
  }

  @Override
  public long getCurtainIdByPrimaryID(String idCode) throws ServerArchipelException {
    return pdUniqueCurtain.getCurtainIDByPrimaryID(idCode);
  }

  /**
   * Registers the curtain scan and unlinks the curtain from the packing note. When no curtains
   * remain on the note, its status moves to PN 40. It then returns the curtain, freshly loaded.
   */
  @Override
  @AbsTransactional(doCommit = true)
  public UniqueCurtain curtainScanned(long packingNoteID, long uniqueCurtainId) throws ServerArchipelException {
    pdUniqueCurtain.registerUniqueCurtainScan(uniqueCurtainId);

    // The unlink has to come before the existence check; if the order were swapped, the last
    // curtain would still be counted and the status would not change.
    pdPackingNoteContainer.deletePackingNoteContainerForPackingNoteAndCurtain(packingNoteID, uniqueCurtainId);
    if (!pdPackingNoteContainer.existsCurtainsOnPackingnote(packingNoteID)) {
      // The status ID is resolved through the cache for the session locale and boxed, because
      // updateColumn takes an object value.
      pdPackingNote.updateColumn("PACKINGNOTE", "STATUS_ID", packingNoteID, Long.valueOf(appServerCache.getStatusID("PN", "40", getSession().getLocale())));
    }
    UniqueCurtain uniqueCurtain = new UniqueCurtain(uniqueCurtainId);
    pdUniqueCurtain.load(uniqueCurtain);
    return uniqueCurtain;
  }

  @Override
  public List<WeighingCategory> getWeighingCategoriesForCurtains(long customerID, long businessUnitID) throws ServerArchipelException {
    return pdWeighingCategory.getWeighingCategoriesForCurtains(customerID, businessUnitID);
  }

  @Override
  public List<CurtainOutscanInfo> getCurtainOutscans(long uniqueCurtainID) throws ServerArchipelException {
    return pdPackingNoteContainer.getCurtainOutscans(uniqueCurtainID);
  }

  /**
   * Uses the same unlink-then-check order as curtainScanned. After that, the curtain is outscanned
   * to the stay chosen by the rewash flag: 40 for rewash, 30 for repair.
   */
  @Override
  @AbsTransactional(doCommit = true)
  public void processRewashRepair(UniqueCurtain uniqueCurtain, long packingNoteID, boolean rewash) throws ServerArchipelException {
    pdPackingNoteContainer.deletePackingNoteContainerForPackingNoteAndCurtain(packingNoteID, uniqueCurtain.getID());
    pdUniqueCurtain.processRewashRepair(uniqueCurtain.getID(), rewash);
    if (!pdPackingNoteContainer.existsCurtainsOnPackingnote(packingNoteID)) {
      pdPackingNote.updateColumn("PACKINGNOTE", "STATUS_ID", packingNoteID, Long.valueOf(appServerCache.getStatusID("PN", "40", getSession().getLocale())));
    }
    pdUniqueCurtain.processOutscan(uniqueCurtain.getID(), appServerCache.getStayID(7, rewash ? 40 : 30, getSession().getLocale()));
  }

  @Override
  public UniqueCurtain getCurtain(String idCode) throws ServerArchipelException {
    return pdUniqueCurtain.getCurtain(idCode);
  }

  @Override
  public int getNumberOfScannedCurtainsPerCustomer(long customerID) throws ServerArchipelException {
    return pdUniqueCurtain.getNumberOfScannedCurtainsPerCustomer(customerID);
  }

  /**
   * Returns null when no curtain matches the code. Otherwise it returns the curtain together with
   * its packing note info.
   */
  @Override
  public UniqueCurtainDTO getUniqueCurtainAndPNInfo(String idCode) throws ServerArchipelException {
    UniqueCurtain curtain = pdUniqueCurtain.getCurtain(idCode);
    if (curtain == null) {
      return null;
    }
    UniqueCurtainDTO uniqueCurtainDTO = new UniqueCurtainDTO();
    uniqueCurtainDTO.setUniqueCurtain(curtain);
    uniqueCurtainDTO.setPackingNoteInfo(pdPackingNote.getPackingNoteForRegisterUniqueCurtainScan(curtain));
    return uniqueCurtainDTO;
  }

  @Override
  @AbsTransactional(doCommit = true)
  public void undoOutscanPerCust(DTOUniqueItemForUndoOutScan dto) throws ServerArchipelException {
    deliveryService.undoOutscanPerCust(dto);
  }

  @Override
  public List<DTORoute> getNewRoutesForMovingInvoiceInRouteCheckIn(long stopID, long routeDate) throws ServerArchipelException {
    return pdStop.getNewRoutesForMovingInvoiceInRouteCheckIn(stopID, ABSDateUtils.fromLongToDate(routeDate));
  }

  @Override
  public int getNumberOfContainersForRouteControl(long routeControlID) throws ServerArchipelException {
    return pdContainer.getNumberOfContainersForRouteControl(routeControlID);
  }

  @Override
  public boolean isDeliverySchemeActive(DeliveryScheme ds, long date) {
    return getBean(DeliverySchemeProcedures.class).isDeliverySchemeActive(ds, ABSDateUtils.fromLongToDate(date));
  }

  public ArrayList<PackingNote> checkConsignmentNotesForPrinting(ArrayList<PackingNote> pnList) throws ServerArchipelException {
    return (ArrayList) deliveryService.checkConsignmentNotesForPrinting(pnList);
  }

  @Override
  public Map<String, BusinessUnit> getBusinessUnitsForDV(long customerID, long productID) throws ServerArchipelException {
    return manualDeliveryVariationsService.getBusinessUnitsForDV(customerID, productID);
  }

  @Override
  public boolean existsContentForMatSortPosition(long matSortPositionID) throws ServerArchipelException {
    return pdMatSortPositionContents.existsContentForMatSortPosition(matSortPositionID);
  }

  @Override
  public boolean isPalletLoaded(long containerID) throws ServerArchipelException {
    return pdMatCarryUnit.isPalletLoaded(containerID);
  }

  /**
   * Removes the scans first, then the carry unit, then the container, so the dependent rows are
   * gone before the container row is removed.
   */
  @Override
  @AbsTransactional(doCommit = true)
  public void deleteContainerRelatedRecordsForPallet(long containerID) throws ServerArchipelException {
    pdContainerScan.removeContainerScansForContainerID(containerID);
    pdMatCarryUnit.removeMatCarryUnitForContainerID(containerID);
    pdContainer.remove(containerID);
  }

  /**
   * Makes delivery notes from delivery scans, one date at a time, in a single committing
   * transaction. It returns the combined error list; the created notes are reported through the
   * progress object.
   */
  @Override
  @AbsTransactional(doCommit = true)
  public ArrayList generateDeliveryNotesFromDeliveryScansForGarmentDeliveryNotes(DTODeliveryScansForGarmentDeliveryNotes dtoDeliveryScansForGarmentDeliveryNotes) throws ServerArchipelException {
    // Enables batch caching for the whole generation run before any delivery dates are processed.
    Transaction.startCaching(new ArrayList(), CacheManager.WHEN_CALL.GENERATE_BATCH_DELIVERYNOTES);

    ProxyCallbackProgressListenerWithLogger proxyPL = null;
    proxyPL = new ProxyCallbackProgressListenerWithLogger(dtoDeliveryScansForGarmentDeliveryNotes.getProgress(), "GarmentDeliveryNote", "GenerateDeliveryNotes", getSession());
    // The progress listener spans every delivery date. It is started before the loop and ended
    // after it.
    proxyPL.startProcess();
    ArrayList allErrors = new ArrayList();
    // Copying the keys into a TreeSet processes delivery dates in ascending order, whatever order
    // the incoming map returns them in.
    SortedSet<Long> dsKeys = new java.util.TreeSet<>(dtoDeliveryScansForGarmentDeliveryNotes.getDeliveryScansByDeliveryDate().keySet());
    for (Long dsDate : dsKeys) {
      // The long key is turned into a LocalDate first and then into java.sql.Date, so the date
      // passed on carries no time-of-day part.
      java.sql.Date deliveryDate = java.sql.Date.valueOf(ABSDateUtils.fromLongToLocalDate(dsDate));
      List<DTODeliveryScan> deliverScansPerDate = (List) dtoDeliveryScansForGarmentDeliveryNotes.getDeliveryScansByDeliveryDate().get(dsDate);
      HashMap<Long, HashMap<Long, java.util.ArrayList<Long>>> deliveryPointsPerCustomerAndRouteControlId = new HashMap();
      ArrayList<DeliveryScan> deliveryScans = new ArrayList<DeliveryScan>();
      ArrayList<RouteControl> routeControls = new ArrayList<>();
      // Each list holds distinct values for this date only; when a date has no scans, a single
      // placeholder with ID -1 stands in so the list passed on is never empty.
      ArrayList customers = deliverScansPerDate.stream().map(DTODeliveryScan::getCustomer).distinct().collect(Collectors.toCollection(ArrayList::new));
      if (customers.isEmpty()) {
        customers.add(new Customer(-1));
      }
      ArrayList departments = deliverScansPerDate.stream().map(DTODeliveryScan::getDepartment).distinct().collect(Collectors.toCollection(ArrayList::new));
      if (departments.isEmpty()) {
        departments.add(new Department(-1));
      }
      ArrayList distributionPoints = deliverScansPerDate.stream().map(DTODeliveryScan::getDistributionPoint).distinct().collect(Collectors.toCollection(ArrayList::new));
      if (distributionPoints.isEmpty()) {
        distributionPoints.add(new DistributionPoint(-1));
      }
      // Scans without a route control are skipped entirely: they add no delivery points and no
      // dispatch-card entries.
      for (DTODeliveryScan ds : deliverScansPerDate) {
        RouteControl rcKey = ds.getRouteControl();
        if (rcKey == null) {
          continue;
        }
        // Route controls without an ID of their own are keyed by the negated route ID
        if (rcKey.getID() < 0 && rcKey.getRoute() != null && rcKey.getRoute().getID() > 0) {
          rcKey.setID(-1 * rcKey.getRoute().getID());
        }
        // The list keeps each route control once, using the contains check, while the map below
        // collects delivery points for every scan.
        if (!routeControls.contains(rcKey)) {
          routeControls.add(rcKey);
        }
        // Nested lookup: route control ID, then customer ID, then delivery point IDs. Inner
        // containers are created on first use and stored back with put.
        HashMap<Long, ArrayList<Long>> deliveryPointsPerCustomerId = deliveryPointsPerCustomerAndRouteControlId.get(rcKey.getID());
        if (deliveryPointsPerCustomerId == null) {
          deliveryPointsPerCustomerId = new HashMap<>();
        }
        ArrayList<Long> delPointsOfCustomer = deliveryPointsPerCustomerId.get(ds.getCustomer().getID());
        if (delPointsOfCustomer == null) {
          delPointsOfCustomer = new ArrayList<Long>();
        }
        // Delivery point IDs are appended once per scan with no duplicate check, so a point
        // scanned twice under the same route control and customer appears twice.
        delPointsOfCustomer.add(ds.getDeliveryPoint().getID());
        deliveryPointsPerCustomerId.put(ds.getCustomer().getID(), delPointsOfCustomer);
        deliveryPointsPerCustomerAndRouteControlId.put(rcKey.getID(), deliveryPointsPerCustomerId);
        // Only scans that have dispatch cards produce a DeliveryScan entry; it gets a placeholder
        // ID of -1 and carries the customer and the card count.
        if (ds.getNumberDispatchCards() > 0) {
          DeliveryScan delS = new DeliveryScan(-1);
          delS.setCustomerLink(ds.getCustomer());
          delS.setNumberOfDispatchCards(ds.getNumberDispatchCards());
          deliveryScans.add(delS);
        }
      }
      // Called once per delivery date. Errors from every date are gathered into one list instead
      // of stopping at the first date that fails.
      allErrors.addAll(deliveryService.generateDeliveryNotesFromDeliveryScans(proxyPL, dtoDeliveryScansForGarmentDeliveryNotes.getEmployeeID(), routeControls, customers, departments, distributionPoints, deliveryDate, dtoDeliveryScansForGarmentDeliveryNotes.getProcessingPlantDepartmentId(), deliveryScans, null, true, false, dtoDeliveryScansForGarmentDeliveryNotes.getProcessingBusinessUnitId(), "GarmentDeliveryNote", dtoDeliveryScansForGarmentDeliveryNotes.getInternalBusinessUnitId(), dtoDeliveryScansForGarmentDeliveryNotes.getInternalPlantDepartmentId(), null, dtoDeliveryScansForGarmentDeliveryNotes.getDeliveryDateSelectionMode(), dtoDeliveryScansForGarmentDeliveryNotes.isFinalizePackingNotes(), dtoDeliveryScansForGarmentDeliveryNotes.getPlantDepartmentSelection(), null, deliveryPointsPerCustomerAndRouteControlId, dtoDeliveryScansForGarmentDeliveryNotes.getNoOfColli()));
    }
    proxyPL.endProcess(getSession());
    // Processed packing notes gathered by the progress object are swapped for printing DTOs. The
    // list is reset before the DTOs are added back, so raw entities and DTOs are never mixed in
    // it.
    List<PackingNote> retList = (List<PackingNote>) dtoDeliveryScansForGarmentDeliveryNotes.getProgress().getProcessedObjects();
    if (retList != null && !retList.isEmpty()) {
      dtoDeliveryScansForGarmentDeliveryNotes.getProgress().resetProcessedObjects();
      retList.stream().map(pn -> DTOPackingNoteAssembler.createDTOPackingNoteInfoForPrinting(pn)).forEach(pn -> dtoDeliveryScansForGarmentDeliveryNotes.getProgress().addProcessedObject(pn));
    }
    return allErrors;
  }

  @Override
  public int getNumberOfContainersPerDeliveryNoteWithDefault1(long packingnoteID) throws ServerArchipelException {
    return pdPackingNoteContainer.getNumberOfContainersPerDeliveryNoteWithDefault_1(packingnoteID);
  }

  @Override
  public List<RouteControlContainerInfoDTO> getMatCarryUnitsForRouteControl(long routeControlID) throws ServerArchipelException {
    return pdRouteControlContainer.getMatCarryUnitsForRouteControl(routeControlID);
  }

  @Override
  public int getRentAmountPerPLPDip(long plpdId) throws ServerArchipelException {
    // The rent amount is looked up for today's date on the server clock.
    return deliveryService.getRentAmountPerPLPDip(plpdId, Date.valueOf(LocalDate.now()));
  }

  @Override
  public int getNoOfDeliverySchemes(long plpcID) throws ServerArchipelException {
    return pdStandardDeliveryLine.getNoOfDeliverySchemes(plpcID);
  }

  @Override
  public boolean isPLPCDeliverySchemeSameAsCPL(long plpcID, long deliverySchemeID) throws ServerArchipelException {
    return pdStandardDeliveryLine.isPLPCDeliverySchemeSameAsCPL(plpcID, deliverySchemeID);
  }

  @Override
  public boolean isCPLDeliverySchemeSameAsPLPC(long cplID, long deliverSchemeID) throws ServerArchipelException {
    return pdStandardDeliveryLine.isCPLDeliverySchemeSameAsPLPC(cplID, deliverSchemeID);
  }

  @Override
  public List<Route> getRoutesForLinkToPlant(long plantID, long drivingDayID, long currentRouteID) throws ServerArchipelException {
    return pdRoute.getRoutesForLinkToPlant(plantID, drivingDayID, currentRouteID);
  }
}
