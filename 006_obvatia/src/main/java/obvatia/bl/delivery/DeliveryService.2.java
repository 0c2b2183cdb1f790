package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.OptimaHistory;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlsArray;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.product.Product;
import obvatia.bl.product.SortingColor;
import obvatia.dal.applicationaccess.PDOptimaHistory;
import obvatia.dal.customer.PDAutoSoilQuantity;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDNonBusinessDay;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.delivery.PDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDSortBatch;
import obvatia.dal.delivery.PDSortBatchDefinition;
import obvatia.dal.product.PDProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class DeliveryService extends GenericService {

  //region Members

  private PDPackingNoteLine pdPackingNoteLine;
  private PDStandardDeliveryLine pdStandardDeliveryLine;
  private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
  private PDProduct pdProduct;
  private PDCustomer pdCustomer;
  private PDDepartment pdDepartment;
  private PDDistributionPoint pdDistributionPoint;
  private PDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
  private PDRouteStop pdRouteStop;
  private PDNonBusinessDay pdNonBusinessDay;
  private PDProductListPerCustomer pdProductListPerCustomer;
  private PDSortBatchDefinition pdSortBatchDefinition;
  private PDSortBatch pdSortBatch;
  private PDOptimaHistory pdOptimaHistory;
  private PDAutoSoilQuantity pdAutoSoilQuantity;

  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  //endregion

  //region Methods

  public SortingColor createBatchJobContentAndCpl(CleanCountDelivery ccd, boolean manualDeliveryDate)
          throws ServerArchipelException {

    if (getSession().getCurrentBatchJob() == null) {
      return null;
    }
    pdDistributionPoint.loadInfo(ccd.getDistributionPoint());
    Department dep = ccd.getDistributionPoint().getDepartment();
    pdDepartment.loadInfo(ccd.getDistributionPoint().getDepartment());

    // If no BATCHJOBCONTENT row matches, the lookup failure is only logged and the id stays 0,
    // which is then set on the department.
    long id = 0;
    try {
      id = HelperService.getIDByCode("BATCHJOBCONTENT", "BATCHJOBCONTENT_ID",
              "BATCHJOB_ID", getSession().getCurrentBatchJob().getID(),
              "DEPARTMENT_LINK_ID", dep.getID());
    } catch (ExhaustedResultSetException e) {
      ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
    }
    dep.setBatchJobContentID(id);
    if (manualDeliveryDate) {
      return scanService
              .createBatchJobContentAndCpl(dep, ccd.getDeliveryDate());
    } else {
      // When the date is not set by hand, the next delivery date with a route stop is looked up
      // from today; if none is found, it falls back to the delivery date of the count.
      Date date = contractService
              .getNextDeliveryDateWithRouteStop(
                      java.sql.Date.valueOf(LocalDate.now()), dep.getCustomer().getID(),
                      dep.getID(), 0,
                      true, ccd.getDistributionPoint().getDeliveryPoint().getID());
      return scanService.createBatchJobContentAndCpl(dep,
              date == null ? ccd.getDeliveryDate() : date);
    }
  }

  public void createOptimaHistory(Product product, double quantity, boolean increase)
          throws ServerArchipelException {
    double optimaFigure = 0;
    // An optima factor of 0 gives a figure of 0 rather than a division by zero. Example: quantity
    // 10 with factor 3 gives 3.333.
    if (product.getOptimaFactor() != 0) {
      optimaFigure = ABSNumberUtils.round(quantity / product.getOptimaFactor(), 3);
    }
    OptimaHistory oh = new OptimaHistory();
    oh.setPlantDepartment(getSession().getCurrentBatchJob().getPlantDepartment());
    oh.setWorkstation(getSession().getWorkstation());
    oh.setDeliveryDate(Date.valueOf(LocalDate.now()));
    try {
      pdOptimaHistory.loadInfo(oh, false);
      if (increase) {
        oh.setQuantity(oh.getQuantity() + optimaFigure);
      } else {
        oh.setQuantity(oh.getQuantity() - optimaFigure);
      }
      pdOptimaHistory.store(oh);
    } catch (NoDataFoundException e) {
      if (increase) {
        oh.setQuantity(optimaFigure);
        pdOptimaHistory.create(oh);
      }
    }
  }

  public void checkOnSiteInvLimitCircInventory(long customerID, long productID, long sizeID,
      long finishingMethodID, int qty, Date date) throws ServerArchipelException {

    ProductListPerCustomer plpc = pdProductListPerCustomer
        .getProductListPerCustomer(java.sql.Date.valueOf(LocalDate.now()), customerID, productID,
            sizeID, finishingMethodID);
    if (plpc != null) {
      // Only billing method 3 with inventory billing type 0 is checked against the inventory in
      // circulation; all other lists pass.
      if (plpc.getBillingMethod() == 3
          && plpc.getInventoryBillingType() == 0) {
        long qtyOnSite = pdOnSiteInventoryAdjustment
            .getOnSiteInvQuantityPerPLPC(plpc.getID(), date);
        // Throws with the remaining room as the message. Example: limit 50 with 45 on site leaves
        // "5"; the value can be negative when the count is already over the limit.
        if (qtyOnSite + qty > plpc.getInventoryInCirc()) {
          throw new ServerArchipelException(
              String.valueOf(plpc.getInventoryInCirc() - qtyOnSite), "");
        }
      }
    }
  }

  public void checkOnSiteInvLimit(long customerID, long productID, long sizeID,
      long finishingMethodID, int qty, Date date) throws ServerArchipelException {

    // Only merchandise type 1 is checked against the fixed rent limit.
    if (pdProduct.getTypeOfMerchandise(productID) != 1) {
      return;
    }

    ProductListPerCustomer plpc = pdProductListPerCustomer
        .getProductListPerCustomer(java.sql.Date.valueOf(LocalDate.now()), customerID, productID,
            sizeID, finishingMethodID);
    // The limit applies only to billing method 1 without weekly changes. The message is the fixed
    // rent quantity minus what is on site, so the caller can read the room left.
    if (plpc != null && plpc.getBillingMethod() == 1
        && !plpc.isChangesPerWeek()) {
      long qtyOnSite = pdOnSiteInventoryAdjustment
          .getOnSiteInvQuantityPerPLPC(plpc.getID(), date);
      long fixedRentQty = pdProductListPerCustomer
          .getFixedRentQuantity(date, plpc.getCustomer().getID(),
              plpc.getProduct().getID(), plpc.getSizeDefinition().getID(),
              plpc.getFinishingMethod().getID(), true);
      if (qtyOnSite + qty > fixedRentQty) {
        throw new ServerArchipelException(String.valueOf(fixedRentQty - qtyOnSite), "");
      }
    }
  }

  public boolean hasPackingnoteSoilCountProducts(long packingNoteID, long customerID,
      Date deliveryDate) throws ServerArchipelException {

    SelectionCriteria sc = new SelectionCriteria();
    sc.addCondition("packingnote_id", 1, Long.valueOf(packingNoteID), 9);
    ArrayList lines = pdPackingNoteLine.getCollection(sc);
    if (lines != null) {
      Iterator it = lines.iterator();
      while (it.hasNext()) {
        PackingNoteLine pnl = (PackingNoteLine) it.next();
        // Lines with nothing delivered are skipped, so they never mark the packing note as having
        // soil-count products.
        if (pnl.getDeliveredAmount() == 0) {
          continue;
        }
        ProductListPerCustomer plpc = pdProductListPerCustomer
            .getProductListPerCustomerLoadInfo(deliveryDate, customerID, pnl.getProduct().getID(),
                pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID());
        if (plpc != null && plpc.getSoilCountMethod() > 0) {
          return true;
        }
      }
    }

    return false;
  }

  public void deleteDeliveryScheme(long customerID, long deliverySchemeID, long dayID,
      long deliveryPointID) throws ServerArchipelException {

    CustomerDeliverySchemePerWeek csdw = pdCustomerDeliveryScheme
        .getCustomerDeliverySchemePerWeek(customerID, deliverySchemeID);
    // hasMoreDays comes from the scheme as a whole, not from the single line. In
    // updateSDLsWhenDeliveryDayIsRemoved the same choice is made from the line's own amounts.
    boolean hasMoreDays = (csdw.getAllDays() != null && csdw.getAllDays().size() > 1);
    java.sql.Date currentDate = java.sql.Date.valueOf(LocalDate.now());
    Date yesterday = ABSDateUtils.getDatePlusDays(currentDate, -1);
    List<StandardDeliveryLine> standardDeliveries = pdStandardDeliveryLine
        .getStandardDeliveriesForDeliverySchemeAndDay(
            customerID, deliverySchemeID, dayID, deliveryPointID);
    for (StandardDeliveryLine sdl : standardDeliveries) {
      // A line that starts today or later has no history to keep, so it is edited or deleted in
      // place. A line already running is split when other days remain, or just ended yesterday
      // when this was its only day. Lines already inactive by today are left alone.
      if (ABSDateUtils.compareSQLDates(currentDate, sdl.getDateActive()) <= 0) {
        updateOrRemoveFutureSDL(new Day(dayID), sdl);
      } else if (hasMoreDays
          && ABSDateUtils.compareSQLDates(currentDate, sdl.getDateInactive()) < 0) {
        createNewSDLInFutureForRemainingDeliveryDays(currentDate, yesterday, new Day(dayID), sdl);
      } else if (!hasMoreDays
          && ABSDateUtils.compareSQLDates(currentDate, sdl.getDateInactive()) < 0) {
        sdl.setDateInactive(yesterday);
        pdStandardDeliveryLine.store(sdl);
      }
    }

    pdCustomerDeliveryScheme.removeCustomerDeliveryScheme(customerID, dayID, deliverySchemeID);
    // The -1L argument is passed unchanged to deleteCustomerDeliveryDays, after the scheme row for
    // this day has been removed.
    pdCustomerDeliveryScheme.deleteCustomerDeliveryDays(customerID, -1L);

    int autoSoilsystemSetting = 0;
    try {
      // If the AUTOSOIL setting cannot be read, it is logged and treated as 0, so auto-soil
      // quantities are kept and the deletion still goes on.
      autoSoilsystemSetting =
              systemSettingsAndModulesMgr.getIntSettingValue("AUTOSOIL");
    } catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, "");
      autoSoilsystemSetting = 0;
    }
    if (autoSoilsystemSetting == 1) {
      pdAutoSoilQuantity.removeASQOnDeleteCustomerDeliveryDay(customerID, dayID);
    }

    // Route stops are deleted last, after the standard lines and the scheme have been updated.
    pdCustomerDeliveryScheme.deleteRouteStops(customerID, dayID, deliverySchemeID);
  }

  public void updateSDLsForDepartment(long departmentID,
      List<Day> deletedDepartmentDeliveryDays) throws ServerArchipelException {

    for (Day removedDay : deletedDepartmentDeliveryDays) {
      List<StandardDeliveryLine> standardDeliveries = pdStandardDeliveryLine
          .getStandardDeliveriesLinesForDepartment(departmentID, removedDay.getID());
      // Days without standard lines are skipped.
      if (standardDeliveries.isEmpty()) {
        continue;
      }

      updateSDLsWhenDeliveryDayIsRemoved(removedDay, standardDeliveries);
    }
  }

  public List<Day> getRemovedDeliveryDays(Department dept) throws ServerArchipelException {

    List<Integer> customerDeliveryDaysID = pdCustomer
        .getVisitDaysOfCustomer(dept.getCustomer().getID(), dept.getID(), -1);
    List<Day> customerDeliveryDays = customerDeliveryDaysID.stream()
        .map(Day::new).collect(Collectors.toList());
    // The result is the customer's visit days minus the department's current delivery days. This
    // relies on Day equality matching by ID.
    customerDeliveryDays.removeAll(dept.getAllDeliveryDays());
    return customerDeliveryDays;
  }

  //region Helper methods

  private void updateSDLsWhenDeliveryDayIsRemoved(Day removedDay,
      List<StandardDeliveryLine> standardDeliveries)
      throws ServerArchipelException {

    java.sql.Date currentDate = java.sql.Date.valueOf(LocalDate.now());
    Date yesterday = ABSDateUtils.getDatePlusDays(currentDate, -1);
    for (StandardDeliveryLine sdl : standardDeliveries) {
      if (ABSDateUtils.compareSQLDates(currentDate, sdl.getDateActive()) <= 0) {
        updateOrRemoveFutureSDL(removedDay, sdl);
      } else if (ABSDateUtils.compareSQLDates(currentDate, sdl.getDateInactive()) < 0
          && sdl.getAllAmounts() != null && sdl.getAllAmounts().size() > 1) {
        createNewSDLInFutureForRemainingDeliveryDays(currentDate, yesterday, removedDay, sdl);
      } else if ((sdl.getAllAmounts() == null || sdl.getAllAmounts().size() <= 1)
          && ABSDateUtils
          .compareSQLDates(currentDate, sdl.getDateInactive()) < 0) {
        sdl.setDateInactive(yesterday);
        pdStandardDeliveryLine.store(sdl);
      }
    }
  }

  private void updateOrRemoveFutureSDL(Day day, StandardDeliveryLine sdl)
      throws ServerArchipelException {

    // Removes the amount for this day. If none are left, the line is deleted outright instead of
    // being stored empty.
    if (sdl.getAllAmounts() != null) {
      sdl.getAllAmounts().remove(day);
    }
    if (sdl.getAllAmounts() == null || sdl.getAllAmounts().isEmpty()) {
      pdStandardDeliveryLine.remove(sdl.getID());
    } else {
      pdStandardDeliveryLine.store(sdl);
    }
  }

  private void createNewSDLInFutureForRemainingDeliveryDays(Date currentDate, Date yesterday,
      Day day, StandardDeliveryLine sdl)
      throws ServerArchipelException {

    // The line is split in two. The stored original ends yesterday, and a second copy runs from
    // today to the original end date without the removed day. The original end date must be saved
    // before setDateInactive overwrites it.
    java.sql.Date endDate = sdl.getDateInactive();
    sdl.setDateInactive(yesterday);
    // Store must run before the dates and amounts on the same object are changed, or the old
    // record would be saved with the new period.
    pdStandardDeliveryLine.store(sdl);
    sdl.setDateActive(currentDate);
    sdl.setDateInactive(endDate);
    if (sdl.getAllAmounts() != null) {
      sdl.getAllAmounts().remove(day);
    }
    // The same object is passed to create after it was stored; the new record relies on create
    // issuing a fresh row for it.
    pdStandardDeliveryLine.create(sdl);
  }

  public void processDeliveriesAndPickUps(RouteControl routeControl, ArrayList allDeliveriesAndPickUps) throws ServerArchipelException {
    StraightEvenReturnProcessing straightEvenReturnProcessing = Main.getBean(StraightEvenReturnProcessing.class);
    straightEvenReturnProcessing.processDeliveriesAndPickUps(routeControl, allDeliveriesAndPickUps, false);
  }

  public void processDeliveriesAndPickUps(RouteControlsArray routeControls, List allDeliveriesAndPickUps) throws ServerArchipelException {
    if (routeControls == null || routeControls.getRouteControls() == null) {
      return;
    }
    boolean hasModuleROUTEASSISTANTPDS = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTPDS);

    try {
      Iterator it = routeControls.getRouteControls().iterator();

      RouteControl routeControl = null;
      ArrayList lines = null;
      // firstCycle is true only for the first route control, so getLinesForRouteControl can treat
      // the first pass differently.
      boolean firstCycle = true;
      while (it.hasNext()) {
        routeControl = (RouteControl) it.next();
        lines = StraightEvenReturnProcessing.getLinesForRouteControl(allDeliveriesAndPickUps, routeControl.getID(), firstCycle, hasModuleROUTEASSISTANTPDS);
        processDeliveriesAndPickUps(routeControl, lines);
        firstCycle = false;
      }

    } catch (RecordChangedException ex) {
      throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle().getString("Packingnote_is_locked"), ex);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
  }

  public ArrayList getAllDeliveriesAndPickUps(RouteControlsArray routeControls, boolean onlySoilCounted, long stop_id, long distributionPoint_id) throws ServerArchipelException {
    if (routeControls == null || routeControls.getRouteControls() == null) {
      return null;
    }
    try {
      ArrayList allDeliveriesAndPickUp = new ArrayList();
      Iterator it = routeControls.getRouteControls().iterator();
      while (it.hasNext()) {
        RouteControl routeControl = (RouteControl) it.next();
        ArrayList lines = getAllDeliveriesAndPickUps(routeControl, stop_id, distributionPoint_id);
        if (lines != null) {
          Iterator itLines = lines.iterator();
          while (itLines.hasNext()) {
            DeliveryOrPickUp deliveryOrPickUp = (DeliveryOrPickUp) itLines.next();
            // With onlySoilCounted set, lines without a soil count line are dropped. The kept
            // lines are tagged with the route control they came from.
            if (onlySoilCounted && deliveryOrPickUp.getSoilCountLine() == null) {
              itLines.remove();
            } else {
              deliveryOrPickUp.setRouteControl(routeControl);
            }
          }
          allDeliveriesAndPickUp.addAll(lines);
        }
      }
      return allDeliveriesAndPickUp;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    }
  }

  public ArrayList getAllDeliveriesAndPickUps(RouteControlsArray routeControls, boolean onlySoilCounted, long stop_id, long distributionPoint_id, boolean checkOnPLPCEndDate) throws ServerArchipelException {
    if (routeControls == null || routeControls.getRouteControls() == null) {
      return null;
    }
    try {
      ArrayList allDeliveriesAndPickUp = new ArrayList();
      Iterator it = routeControls.getRouteControls().iterator();
      while (it.hasNext()) {
        RouteControl routeControl = (RouteControl) it.next();
        ArrayList lines = getAllDeliveriesAndPickUps(routeControl, stop_id, distributionPoint_id, checkOnPLPCEndDate);
        if (lines != null) {
          Iterator itLines = lines.iterator();
          while (itLines.hasNext()) {
            DeliveryOrPickUp deliveryOrPickUp = (DeliveryOrPickUp) itLines.next();
            if (onlySoilCounted && deliveryOrPickUp.getSoilCountLine() == null) {
              itLines.remove();
            } else {
              deliveryOrPickUp.setRouteControl(routeControl);
            }
          }
          allDeliveriesAndPickUp.addAll(lines);
        }
      }
      return allDeliveriesAndPickUp;
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
      return null;
    }
  }

  public ArrayList getAllDeliveriesAndPickUps(RouteControl routeControl) throws ServerArchipelException {
    StraightEvenReturnProcessing straightEvenReturnProcessing = Main.getBean(StraightEvenReturnProcessing.class);
    // -1L is passed for both stop and distribution point.
    return straightEvenReturnProcessing.getAllDeliveriesAndPickUps(routeControl, -1L, -1L);
  }

  public ArrayList getAllDeliveriesAndPickUps(RouteControl routeControl, long stop_id, long distributionPoint_id, boolean checkOnPLPCEndDate) throws ServerArchipelException {
    StraightEvenReturnProcessing straightEvenReturnProcessing = Main.getBean(StraightEvenReturnProcessing.class);
    // checkOnPLPCEndDate is passed through; the two boolean flags before it are false in this
    // overload.
    return straightEvenReturnProcessing.getAllDeliveriesAndPickUps(routeControl, stop_id, distributionPoint_id, false, false, checkOnPLPCEndDate, null);
  }

  public ArrayList getAllDeliveriesAndPickUps(RouteControl routeControl, long stop_id, long distributionPoint_id) throws ServerArchipelException {
    StraightEvenReturnProcessing straightEvenReturnProcessing = Main.getBean(StraightEvenReturnProcessing.class);
    // This overload passes true as the first flag, unlike the checkOnPLPCEndDate overload.
    return straightEvenReturnProcessing.getAllDeliveriesAndPickUps(routeControl, stop_id, distributionPoint_id, true, false, false, null);
  }

  public ArrayList getFirstRouteForGarmentsFromToday(long customerID, long deliveryPointID)
      throws ServerArchipelException {

    ArrayList infoRoute = null;
    ArrayList routeStops = pdRouteStop.getRouteStopForCustomerForGarments(customerID, deliveryPointID);

    if (routeStops != null && !routeStops.isEmpty()) {

      java.sql.Date date = java.sql.Date.valueOf(LocalDate.now());
      int dayOfWeek;
      RouteStop rs;

      // Walk forward day by day until a route stop drives on a day the customer is open
      while (true) {
        dayOfWeek = ABSDateUtils.getABSDayOfWeek(date);
        rs = null;

        Iterator it = routeStops.iterator();
        while (it.hasNext()) {
          RouteStop rs1 = (RouteStop) it.next();
          // Takes the first stop whose route drives on this weekday; later stops for the same day
          // are ignored.
          if (rs1.getRoute().getDrivingDay().getID() == dayOfWeek) {
            rs = rs1;
            break;
          }
        }
        if (rs != null) {
          int closeStatus = pdNonBusinessDay.getCloseStatusForCustomer(customerID, date);
          // Close statuses 1, 2 and 4 rule the day out; any other status, including 0, counts as
          // open.
          if (closeStatus != 1
              && closeStatus != 2
              && closeStatus != 4) {
            // The result is a two-element list: index 0 holds the RouteStop, index 1 holds the
            // java.sql.Date it drives on.
            infoRoute = new ArrayList();
            infoRoute.add(rs);
            infoRoute.add(date);
            break;
          }
        }
        date = ABSDateUtils.getDatePlusDays(date, 1);
      }
    }

    return infoRoute;
  }

  public void checkCanChangeRouteStopSortBatch(RouteStop routeStop, String msg)
      throws ServerArchipelException {

    // The check applies only when the sorting system or sorting support module is active.
    if (!systemSettingsAndModulesMgr.hasModule(ABSModules.SORTINGSYSTEM)
        && !systemSettingsAndModulesMgr.hasModule(ABSModules.SORTINGSUPPORT)) {
      return;
    }

    // A stop-specific sort batch definition takes priority over the route's. With neither, there
    // is nothing to check.
    SortBatchDefinition sbd = routeStop.getSpecificSortBatchDefinition();
    if (sbd == null) {
      sbd = routeStop.getRoute().getSortBatchDefinition();
    }
    if (sbd == null) {
      return;
    }

    if (!pdSortBatch.isSortBatchSorted(routeStop.getID(), sbd.getID())) {
      // The definition is loaded only to fill in the batch number for the error message.
      pdSortBatchDefinition.loadInfo(sbd);
      throw new ServerArchipelException(
          getResourceBundle().getString("msgSortBatch") + " "
              + sbd.getBatchNumber() + " "
              + getResourceBundle().getString("msgMustBeSorted") + " " + msg);
    }
  }

  //endregion

  //endregion

}
