package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.plant.Plant;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.delivery.PDDeliverySchemesPerStop;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDStraightEvenReturn;
import obvatia.dal.delivery.PDUnrelatedLoan;
import obvatia.dal.delivery.PDWeighingHistory;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

  private PDPackingNote pdPackingNote;

  private PDDeliveryVariations pdDeliveryVariations;

  private PDStandardDeliveryLine pdStandardDeliveryLine;

  private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;

  private PDWeighingHistory pdWeighingHistory;

  private PDCustomer pdCustomer;

  private PDDeliverySchemesPerStop pdDeliverySchemesPerStop;

  private PDUnrelatedLoan pdUnrelatedLoan;

  private PDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;

  private PDRouteStop pdRouteStop;

  private PDStop pdStop;

  private PDStraightEvenReturn pdStraightEvenReturn;

  private PDProductListPerCustomer pdProductListPerCustomer;

  private PDInvoiceHeader pdInvoiceHeader;

  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  @Override
  public int canDeleteRouteStop(long customerID, long routeStopID, long dayID) throws ServerArchipelException {

    int result = 0;
    RouteStop rs = new RouteStop(routeStopID);
    pdRouteStop.loadInfo(rs);

    List<DeliverySchemesPerStop> deliverySchemesPerStop = pdDeliverySchemesPerStop.geAllDeliverySchemePerRouteStop(routeStopID);

    for (DeliverySchemesPerStop dsps : deliverySchemesPerStop) {

      // Delivery days are only checked when the customer has no other stop on the same day
      if (pdRouteStop.getNoOfRouteStopsForCustomerAndDay(customerID, dayID, routeStopID) == 0) {

        // Adds the deletion result of every scheme at this stop, so any non-zero code from any
        // scheme makes the sum positive. The stop-count check is re-run on every iteration with
        // the same arguments.
        result += canDeleteDeliveryDay(customerID, dsps.getDeliveryscheme().getID(), dayID);
      }
    }

    // The individual codes (1, 100, 101) are collapsed here: the caller only learns 1 when at
    // least one scheme blocks or warns, and 0 otherwise.
    if (result > 0) {
      return 1;
    }

    return 0;
  }

  @Override
  public int canDeleteDeliveryDay(long customerID, long deliverySchemeID, long dayID) throws ServerArchipelException {

    // The first check takes kind-2 delivery days but kind-1 schemes, while the second uses kind 5
    // for both. Because contains() treats an empty scheme list as a match, a day without schemes
    // of that kind never yields 100 or 101.
    if (!pdCustomer.getAllDeliveryDays(customerID, 2).isEmpty()
        && !(contains(pdCustomerDeliveryScheme.getDeliverySchemes(customerID, dayID, 1), deliverySchemeID))) {

      return 100;
    }

    if (!pdCustomer.getAllDeliveryDays(customerID, 5).isEmpty()
        && !(contains(pdCustomerDeliveryScheme.getDeliverySchemes(customerID, dayID, 5), deliverySchemeID))) {

      return 101;
    }
    Customer customer = new Customer(customerID);
    pdCustomer.loadInfo(customer);
    if (systemSettingsAndModulesMgr.getBooleanSettingValue("DELIVERYDAYS_US")) {

      List<Long> deliverySchemes = pdCustomerDeliveryScheme.getDeliverySchemes(customerID, dayID, 2);

      // Throws only for an active customer whose kind-2 schemes for the day, when not empty, lack
      // this scheme. For an inactive customer the else branch still runs.
      if (!contains(deliverySchemes, deliverySchemeID) && customer.isActive()) {
        throw new ServerArchipelException(getResourceBundle().getString("msgThis_is_the_only3"));
      } else {
        // Removes by value: Long.valueOf picks remove(Object). A bare long would pick remove(int
        // index) and drop the wrong element or throw.
        deliverySchemes.remove(Long.valueOf(deliverySchemeID));
        // Once no other kind-2 scheme is left for the day, deleting is refused if some product
        // list entry has no other billing day. The message names the product code and its
        // description in the session language.
        if (deliverySchemes.isEmpty()) {

          ProductListPerCustomer plpc = pdProductListPerCustomer.getPLPCWithoutOtherBillingDay(customerID, dayID);
          if (plpc != null) {

            throw new ServerArchipelException(getResourceBundle().getString("msgThere_is_no_other") + " "
                + plpc.getProduct().getCode() + " " + String.valueOf(plpc.getProduct().getDescription(getSession().getCurrentLanguage())));
          }
        }

      }

    }
    if (customer.getStandardQtyDefinition() == 1) {

      // The -1 is passed as is to the existence query.
      if (pdStandardDeliveryLine.existsStandardDeliveryForDeliverySchemeAndDay(customerID, deliverySchemeID, dayID, -1)) {

        return 1;
      }
    }
    return 0;

  }

  // An empty list is treated as containing every delivery scheme
  public boolean contains(List<Long> deliverySchemes, long deliverySchemeID) {

    if (!deliverySchemes.isEmpty()) {
      return deliverySchemes.contains(deliverySchemeID);
    }

    return true;
  }

  @Override
  public void deleteDeliveryScheme(long customerID, long deliverySchemeID, long deliveryPointID)
      throws ServerArchipelException {

    // Standard delivery lines that are active today (strictly after their start and strictly
    // before their end) are closed off as of yesterday rather than deleted, so their history
    // stays. A line starting today, or with no end after today, is left alone. For example, run on
    // the 10th, a line active 1st to 31st gets an inactive date of the 9th.
    Date currentDate = Date.valueOf(LocalDate.now());
    Date yesterday = ABSDateUtils.getDatePlusDays(currentDate, -1);

    try {

      ArrayList standardDeliveries =
          pdStandardDeliveryLine.getStandardDeliveriesForDeliveryScheme(customerID, deliverySchemeID, deliveryPointID);
      if (standardDeliveries != null && !standardDeliveries.isEmpty()) {

        Iterator it = standardDeliveries.iterator();
        while (it.hasNext()) {
          StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
          if (ABSDateUtils.compareSQLDates(currentDate, sdl.getDateActive()) > 0
              && ABSDateUtils.compareSQLDates(currentDate, sdl.getDateInactive()) < 0) {
            sdl.setDateInactive(yesterday);
            pdStandardDeliveryLine.store(sdl);
          }
        }

      }
      // Schemes, delivery days and route stops are removed in this order and committed before the
      // outstanding-items check. That way the warning below does not undo the deletion.
      pdCustomerDeliveryScheme.deleteCustomerDeliverySchemes(customerID, deliverySchemeID);
      pdCustomerDeliveryScheme.deleteCustomerDeliveryDays(customerID, deliverySchemeID);
      pdCustomerDeliveryScheme.deleteRouteStops(customerID, deliverySchemeID);
      Transaction.commit();

      // warn about outstanding delivery variations, pick up quantities and unrelated loans

      boolean bdv = pdDeliveryVariations.existsOutstandingDeliveryVariations(customerID);
      boolean bStraight = pdStraightEvenReturn.existsOutstandingStraightEvenReturns(customerID);
      boolean bUnrelated = pdUnrelatedLoan.existsOutstandingUnrelatedLoans(customerID);

      if (bdv || bStraight || bUnrelated) {

        // The message lists whichever of the three kinds are outstanding, separated by ", " with
        // two spaces. For example, when only variations and loans are outstanding: "<outstanding>
        // <variations>,  <loans> <for this customer>".
        String msg = getResourceBundle().getString("msgThere_are_outstanding") + " ";
        String strDelim = "";
        boolean first = true;

        if (bdv) {

          msg = msg + getResourceBundle().getString("msgdelivery_variations1");
          first = false;
        }

        if (bStraight) {
          if (!first) {

            strDelim = ",  ";
          }
          msg = msg + strDelim + getResourceBundle().getString("msgpick_up_quantities");
          first = false;
        }

        if (bUnrelated) {
          strDelim = "";
          if (!first) {

            strDelim = ",  ";
          }
          msg = msg + strDelim + getResourceBundle().getString("msgunrelated_loans");
          first = false;
        }

        msg = msg + " " + getResourceBundle().getString("msgfor_this_Customer");

        // WarningException is thrown on purpose after a successful commit to show the notice to
        // the user. It is caught below, which also appends the "for this customer" text a second
        // time.
        throw new WarningException(msg, msg);
      }

    } catch (ServerArchipelException ex) {
      ExceptionHandlerServer.addToLog(ex.getMessage());
      // The rollback here only covers work after the commit above. When the warning path is taken,
      // the deletes are already stored.
      Transaction.rollback();
      throw new WarningException(ex.getMessage(), ex.getMessage() + " " + getResourceBundle().getString("msgfor_this_Customer"), ex);
    }
  }

  @Override
  @AbsTransactional(doCommit = true)
  public void deleteDeliveryScheme(long customerID, long deliverySchemeID, long dayID, long deliveryPointID)
      throws ServerArchipelException {

    try {
      // Any failure is logged and rolled back but not rethrown, so the caller gets no signal that
      // the deletion failed.
      deliveryService.deleteDeliveryScheme(customerID, deliverySchemeID, dayID, deliveryPointID);
    } catch (Exception ex) {
      ExceptionHandlerServer.addToLog(ex.getMessage());
      Transaction.rollback();
    }
  }

  @Override
  public void moveRouteStopProcedure(CallbackObject pl, long startDateL, long oldStartDateL, long customerNumber, String deliveryPointCode,
      int drivingDay, long routeNumber, String depotCode, int stopNumber, String delScheme, int newDrivingDay, long newRouteNumber,
      int newStopNumber, String newDelScheme, int sortSequence) throws ServerArchipelException {

    ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
    Date oldStartDate = ABSDateUtils.fromLongToDate(oldStartDateL);
    Date startDate = ABSDateUtils.fromLongToDate(startDateL);
    ProxyCallbackProgressListener proxyPL = null;
    if (pl != null) {

      proxyPL = new ProxyCallbackProgressListener(pl);
    }

    try {
      // Every progress call is guarded because the callback object is optional. Without a listener
      // the stop is still moved, but no messages are produced.
      if (proxyPL != null) {

        proxyPL.startProcess();
      }
      if (proxyPL != null) {

        proxyPL.setNoOfUnitsBar(1);
      }

      // Log warning messages for moved out/in stops into the processing log
      int deliveryDetermination = systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYDETERMINATION");
      if (deliveryDetermination == 1) {

        ArrayList logMessagesForMIStopsFound = new ArrayList();

        ArrayList stopsForLogging1 = pdStop.getStopsForMoveStopLogging(startDate, customerNumber, deliveryPointCode, 3, false);
        int i;
        long mostopid;
        String logMessage;
        for (i = 0; i < stopsForLogging1.size(); i++) {
          // The list elements are cast to Long, so the query must return boxed Long ids.
          mostopid = pdStop.getOriginalMovedOutStop((Long) stopsForLogging1.get(i));
          logMessage = pdStop.getRouteDescAndRCDrivingDateForStop(mostopid) + "<--->" + pdStop.getRouteDescAndRCDrivingDateForStop((Long) stopsForLogging1.get(i));

          logMessagesForMIStopsFound.add(logMessage);
        }

        ArrayList stopsForLogging2 = pdStop.getStopsForMoveStopLogging(oldStartDate, customerNumber, deliveryPointCode, 2, true);
        for (i = 0; i < stopsForLogging2.size(); i++) {
          mostopid = pdStop.getFinalMovedInStop((Long) stopsForLogging2.get(i));
          logMessage = pdStop.getRouteDescAndRCDrivingDateForStop((Long) stopsForLogging2.get(i)) + "<--->" + pdStop.getRouteDescAndRCDrivingDateForStop(mostopid);
          logMessagesForMIStopsFound.add(logMessage);
        }

        if (proxyPL != null) {
          proxyPL.setMessage(
              res.getString("msgOldDelivDate") + " " + oldStartDate + " / " + res.getString("lblRoute_Text") + " " + routeNumber + " / " + res.getString("lblStop_Text")
                  + " " + stopNumber + " / " + res.getString("lblCustomer") + " & " + res.getString("lblDeliveryPoint_Text") + " " + customerNumber + " & " + deliveryPointCode);

          Iterator it = logMessagesForMIStopsFound.iterator();
          // The heading is written only when at least one moved pair was found.
          if (it.hasNext()) {
            proxyPL.setMessage(res.getString("msgMovedOutIn"));
          }

          for (i = 0; i < logMessagesForMIStopsFound.size(); i++) {
            proxyPL.setMessage((String) logMessagesForMIStopsFound.get(i));
          }
        }
      }

      Map map = pdRouteStop.callOnlineRouteChange(startDate, oldStartDate, customerNumber, deliveryPointCode, drivingDay, routeNumber, depotCode, stopNumber,
          delScheme, newDrivingDay, newRouteNumber, newStopNumber, newDelScheme, sortSequence);

      // key 17 holds the result code, key 16 the message
      int result = (Integer) map.get(17);
      if (result == 1) {
        if (proxyPL != null) {

          proxyPL.setMessage(getResourceBundle().getString("proxyPL_MessageMoveStop"));
          // An empty RouteStop is registered only to count one processed object for the progress
          // listener.
          RouteStop rs = new RouteStop();
          proxyPL.addProcessedObject(rs);
        }
      } else {
        if (proxyPL != null) {

          proxyPL.setMessage((String) map.get(16));
        }
      }

      if (proxyPL != null) {

        proxyPL.incrementBar();
      }
    } catch (SQLException e) {
      // Only SQLException is handled here; other server exceptions reach the caller. The finally
      // block always closes the progress process, even on failure.
      ExceptionHandlerServer.handle(e);
    } finally {
      try {
        if (proxyPL != null) {

          proxyPL.endProcess(getSession());
        }
      } catch (Exception e) {
        ExceptionHandlerServer.handle(e);
      }
    }
  }

  @Override
  public List<String> getUnsettledInvoices(long routeStopID, long firstVisitedDate) throws ServerArchipelException {

    return pdInvoiceHeader.getUnsettledInvoices(routeStopID, ABSDateUtils.fromLongToDate(firstVisitedDate));

  }

  @Override
  @AbsTransactional(doCommit = true)
  public void printBundleTags(CallbackObject pl, ArrayList routes, String minPlantCode, String maxPlantCode, String dialogCode) throws ServerArchipelException {

    // Both print methods read the caller's plant range. The garment variant does not pass it on.
    Main.getBean(PrintBundleTagsToTextFile.class).printBundleTags(pl, routes, minPlantCode, maxPlantCode, dialogCode);
  }

  @Override
  @AbsTransactional(doCommit = true)
  public void printGarmentBundleTags(CallbackObject pl, ArrayList routes, String minPlantCode, String maxPlantCode, String dialogCode)
      throws ServerArchipelException {
    Main.getBean(PrintBundleTagsToTextFile.class).printGarmentBundleTags(pl, routes, dialogCode);
  }

  @Override
  @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
  public void updateEmpWhenRequiredAtProcessDn(List<?> packingNotes, long employeeID) throws ServerArchipelException {

    deliveryService.updateEmpWhenRequiredAtProcessDn(packingNotes, employeeID);
  }

  @Override
  public ArrayList<ConsignmentNote> processDeliveryNotes(CallbackObject pl, List<?> packingNotes, Plant plant, boolean correctOnSiteInventory, String dialogCode,
      long employeeID) throws ServerArchipelException {

    // The trailing -1 is passed through unchanged to the generator.
    return Main.getBean(PackingNoteGenerator.class).processDeliveryNotes(pl, packingNotes, plant, correctOnSiteInventory, dialogCode, employeeID, -1);
  }

  @Override
  public boolean hasPackingnoteSoilCountProducts(long packingNoteID, long customerID, long ldeliveryDate) throws ServerArchipelException {

    Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
    return deliveryService.hasPackingnoteSoilCountProducts(packingNoteID, customerID, deliveryDate);
  }

  @Override
  public boolean havePackingnotesSoilCountProducts(List<PackingNote> packingnotes) throws ServerArchipelException {

    // The list may hold DTOPackingNote objects as well as PackingNote objects despite its declared
    // type, so each element is checked. The method stops at the first note with soil-count
    // products; an empty list gives false.
    for (Iterator it = packingnotes.iterator(); it.hasNext();) {

      Object pn = it.next();

      long id;
      long custID;
      Date pnDate;

      if (pn instanceof DTOPackingNote) {
        id = ((DTOPackingNote) pn).getID();
        custID = ((DTOPackingNote) pn).getCustomerID();
        pnDate = ((DTOPackingNote) pn).getDeliveryDate();
      } else {
        id = ((PackingNote) pn).getID();
        custID = ((PackingNote) pn).getCustomer().getID();
        pnDate = ((PackingNote) pn).getDeliveryDate();
      }
      boolean ret = deliveryService.hasPackingnoteSoilCountProducts(id, custID, pnDate);
      if (ret) {

        return true;
      }
    }
    return false;
  }

  @Override
  public int getOnSiteInvQuantityPerPLPDP(long plpdpID, long ldate) throws ServerArchipelException {

    Date date = ABSDateUtils.fromLongToDate(ldate);
    return pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPDP(plpdpID, date);
  }

  @Override
  public int getOnSiteInvQuantityPerPLPC(long plpcID, long ldate) throws ServerArchipelException {

    Date date = ABSDateUtils.fromLongToDate(ldate);
    return pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPC(plpcID, date);
  }

  @Override
  public boolean canDeletePLPDPcheckOnSiteInv(long plpdpID) throws ServerArchipelException {

    // More than one standard delivery line for this entry allows deleting regardless of on-site
    // inventory. Otherwise, any on-site inventory adjustment line blocks the delete.
    if (pdStandardDeliveryLine.getLineCountPerPLPDP(plpdpID) > 1) {
      return true;
    }
    if (pdOnSiteInventoryAdjustment.getLineCountPerPLPDP(plpdpID) > 0) {
      return false;
    }
    return true;
  }

  @Override
  @AbsTransactional(doCommit = true)
  public void cancelPackingNotes(CallbackObject pl, List<DTOPackingNote> selectedPackingNotes, boolean restoreDV, String dialogCode)
      throws ServerArchipelException {
    deliveryService.cancelPackingNotes(pl, selectedPackingNotes, restoreDV, dialogCode);
  }

  @Override
  public ArrayList getAllOnSiteInventoryAdjustmentsPerDP(long ldate, long distribPointID) throws ServerArchipelException {

    Date date = ABSDateUtils.fromLongToDate(ldate);
    return pdOnSiteInventoryAdjustment.getAllOnSiteInventoryAdjustmentsPerDP(date, distribPointID);
  }

  @Override
  @AbsTransactional(doCommit = true)
  public void updateOnSiteInventories(ArrayList lines) throws ServerArchipelException {
    try {
      pdOnSiteInventoryAdjustment.updateOnSiteInventories(lines);
    } catch (RecordChangedException ex) {
      // Rethrown with the same update info so the caller can show the conflicting record, with the
      // original exception kept as the cause.
      throw new RecordChangedException(ex.getPOUpdateInfo(), ex);
    }

  }

  @Override
  public boolean existsOutstandingStraightEvenReturns(long routeStopID, long customerID) throws ServerArchipelException {
    return pdStraightEvenReturn.existsOutstandingStraightEvenReturns(routeStopID, customerID);
  }

  @Override
  public boolean existsOutstandingStraightEvenReturns(long businessUnitID, long dipID, long productID, long sizeID, long finMethID, long deliverySchemeID)
      throws ServerArchipelException {
    return pdStraightEvenReturn.existsOutstandingStraightEvenReturns(businessUnitID, dipID, productID, sizeID, finMethID, deliverySchemeID);
  }

  @Override
  public boolean existsStraightEvenReturnsForRouteControl(long routeControlID) throws ServerArchipelException {
    return pdStraightEvenReturn.existsStraightEvenReturnsForRouteControl(routeControlID);
  }

  @Override
  public boolean existsMovedStopsForRouteControl(long routeControlID) throws ServerArchipelException {
    return pdStop.existsMovedStopsForRouteControl(routeControlID);
  }

  @Override
  public ArrayList<PackingNote> getNotAssignedDelNotes(RouteControl routeControl, int tabNumber) throws ServerArchipelException {
    return pdPackingNote.getNotAssignedDelNotes(routeControl, tabNumber);
  }

  @Override
  @AbsTransactional(doCommit = true)
  public void assignPackingNotesToRC(RouteControl routeControl, List packingNotes) throws ServerArchipelException {
    deliveryService.assignPackingNotesToRC(routeControl, packingNotes, null);
  }

  @Override
  public List<ReportParam> getWeightsForReport(long minCust, long maxCust, long minDep, long maxDep, String minWCat, String maxWCat, long lminDate, long lmaxDate,
      boolean showDepartments) throws ServerArchipelException {

    Date minDate = ABSDateUtils.fromLongToDate(lminDate);
    Date maxDate = ABSDateUtils.fromLongToDate(lmaxDate);
    return pdWeighingHistory.getWeightsForReport(minCust, maxCust, minDep, maxDep, minWCat, maxWCat, minDate, maxDate, showDepartments);
  }

  @Override
  public String getRouteListInstructions(long routeStopID) throws ServerArchipelException {

    return pdRouteStop.getRouteListInstructions(routeStopID);

  }

  @Override
  public boolean existsBulkPackingNotes(long customerID, long departmentID) throws ServerArchipelException {
    return pdPackingNote.existsBulkPackingNotes(customerID, departmentID);
  }

  @Override
  public void checkOnSiteInvLimit(long customerID, long productID, long sizeID, long finishingMethodID, int qty, long ldate) throws ServerArchipelException {
    Date date = ABSDateUtils.fromLongToDate(ldate);
    deliveryService.checkOnSiteInvLimit(customerID, productID, sizeID, finishingMethodID, qty, date);
  }

  @Override
  public ArrayList getAllPackingNotesForCombo(SelectionCriteria sc) throws ServerArchipelException {

    return pdPackingNote.getCollectionForCombo(sc);
  }

}
