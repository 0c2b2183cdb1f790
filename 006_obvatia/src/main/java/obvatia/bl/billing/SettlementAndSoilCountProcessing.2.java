package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNoteProcessor;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLineType;
import obvatia.dal.billing.PDRemitBatch;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.exceptions.DeadlockException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Settles route controls in one new transaction: locks their invoices, route control and packing
 * notes, settles each invoice, processes delivery notes, then sets statuses and totals.
 */
@Service
public class SettlementAndSoilCountProcessing implements MethodObject, IABSInjectable {
  private DeliveryService deliveryService;

  private PDRouteControl pdRouteControl;
  private PDRoute pdRoute;
  private PDInvoiceHeader pdInvoiceHeader;
  private PDRemitBatch pdRemitBatch;
  private PDInvoiceLineType pdInvoiceLineType;
  private PDPackingNote pdPackingNote;
  private PDBusinessUnit pdBusinessUnit;
  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  /**
   * The transaction is committed only on normal return. Any exception inside the loop is caught
   * below, the whole run is reported as discarded, and null is returned instead of the PDF list.
   */
  @SuppressWarnings("unchecked")
  @AbsTransactional(doCommit=true, propagation = AbsPropagation.REQUIRES_NEW)
  public List<InvoiceHeader> completeSettlement(final ProxyCallbackProgressListenerWithLogger proxyPL, final List<Long> routeControlList) throws ServerArchipelException {
    final ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
    final ABSResourceBundle resSettlement = ABSResourceBundle.getBundle("CompleteSettlement_Res");
    List<InvoiceHeader> invoicesToBeExportedToPDF = new ArrayList<>();
    boolean hasModuleVertexTax = hasVertexTax();
    boolean hasUNFCUSTOM = hasModule(ABSModules.UNFCUSTOM);
    boolean settingSettlementActive = getBooleanSettingValue("SETTLEMENTACTIVE");
    boolean useRouteCheckInScreen = getBooleanSettingValue("USEROUTECHECKINSCREEN");
    boolean hasContractPO = hasModule(ABSModules.CONTRACTPO);
    boolean isUseTurnoverGroup = getBooleanSettingValue("USETURNOVERGROUP");
    boolean isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(ServerSessionMgr.getCurrentSession());
    boolean hasVariableServices = hasModule(ABSModules.VARIABLESERVICES);
    try {
      // the number of progress bars for a complete settlement is as follows:
      // One for each invoice loaded
      // For each routeControl
      //  One for completing the route control
      //  One more if setting SETTLEMENTACTIVE = true - process all dn
      //  One if setting USEROUTECHECKINSCREEN = true - route transactions
      int nrOfRouteControlsToSettle = routeControlList.size();
      // Progress units: one per invoice on the listed route controls, plus one per route control
      // for completion, one more per route control when SETTLEMENTACTIVE is on, and one more when
      // USEROUTECHECKINSCREEN is on. With 10 invoices, 3 route controls and both settings on, that
      // is 10 + 3*2 + 3*1 = 19.
      int nrOfProgressBars = pdInvoiceHeader.getNumberOfInvoicesForRoutes(routeControlList) + nrOfRouteControlsToSettle * (settingSettlementActive ? 2 : 1) + nrOfRouteControlsToSettle * (useRouteCheckInScreen ? 1 : 0);
      proxyPL.setNoOfUnitsBar(nrOfProgressBars);
      // Invoice line types are read once and shared by every route control and invoice in this
      // run.
      ArrayList<InvoiceLineType> invoiceLineTypes = pdInvoiceLineType.getCollection(null);
      for (Long routeControlID : routeControlList) {
        proxyPL.setRouteControlID(routeControlID);

        // The remit batch starts as null for each route control. A batch opened while settling one
        // invoice is passed on to the next invoice and stored once after the route control is
        // done.
        RemitBatch remitbatch = null;
        // Only the result of the last invoice is kept, because each iteration overwrites this
        // flag. It decides whether the settlement status becomes 3 or 4.
        boolean completeSettlement = true;
        // process here the routeControl status, route transactions, etc.
        RouteControl routeControl = new RouteControl(routeControlID);
        //lock all the invoices from the routecontrol
        pdInvoiceHeader.lockInvoiceHeadersAndLines(routeControlID);
        // lock all updatable info associated with route control
        pdRouteControl.lockAndGetUpdateInfo(routeControl, "NOWAIT");
        // Packing notes are locked only when they will be processed later in processDeliveryNotes.
        if (settingSettlementActive) {
          pdPackingNote.lockPackingNotes(routeControlID);
        }

        // reload routecontrol
        pdRouteControl.load(routeControl);

        proxyPL.setMessage("\t" + MessageFormat.format(resSettlement.getString("msgCompleteSettlement_50"), routeControl.getRoute().getRouteNumber(), ABSDateUtils.getDefaultDateFormat().format(routeControl.getDrivingDate())));
        // we need to check if we have a single Business Unit in the db for use further on
        BusinessUnit theOnlyBU = null;
        // The single business unit is passed to invoice settlement only when exactly one exists.
        // When there are none or several, null is passed.
        ArrayList<BusinessUnit> allBUs = pdBusinessUnit.getCollection(null);
        if (allBUs != null && allBUs.size() == 1) {
          theOnlyBU = allBUs.get(0);
        }

        // process the invoices
        List<InvoiceHeader> invoiceHeaders = getAllInvoiceHeadersForTheRouteControl(hasContractPO, routeControlID);
        // Route transactions are processed before the invoice loop, even when the route control
        // has no invoices.
        routeTransactionProcessingAndApproval(proxyPL, useRouteCheckInScreen, routeControl, resSettlement);
        if (ABSCollectionsUtils.isNotEmpty(invoiceHeaders)) {
          if (hasUNFCUSTOM) {
            pdInvoiceHeader.flagInvoicesForReBill(invoiceHeaders);
          }

          SettlementUtilityBean settlementUtilityBean = Main.getBean(SettlementUtilityBean.class);
          settlementUtilityBean.setInvoiceLineTypes(invoiceLineTypes);
          // Turnover groups are checked for all invoices of this route control before any
          // per-invoice settlement.
          settlementUtilityBean.checkTurnOverGroups(isUseTurnoverGroup, hasModuleVertexTax, isTaxDefinitionUS, invoiceHeaders, ServerSessionMgr.getCurrentSession());

          // Populate custom turnovergroup lists before invoice iteration
          TurnoverGroup[] turnoverGroupsPerSubtypesRepair = settlementUtilityBean.getTurnOverGroupsForRepair(hasVariableServices);
          HashMap turnoverGroupsPerSubtypesEmblem = settlementUtilityBean.getTurnOverGroupsForEmblem();
          TurnoverGroup[] turnoverGroups = settlementUtilityBean.getTurnOverGroups();
          // create the helper instance outside the loop
          TurnoverGroupForInvoiceLineProcessing turnoverGroupForInvoiceLineProcessing = Main.getBean(TurnoverGroupForInvoiceLineProcessing.class);

          // Every invoice gets the reloaded route control before it is settled.
          for (InvoiceHeader invoiceHeader : invoiceHeaders) {
            // set the routecontrol for the invoiceHeader
            invoiceHeader.setRouteControl(routeControl);
            List<Object> result = completeSetlementForOneInvoice(invoiceHeader, proxyPL, routeControl, theOnlyBU, remitbatch, turnoverGroupsPerSubtypesRepair, turnoverGroupsPerSubtypesEmblem, turnoverGroups, turnoverGroupForInvoiceLineProcessing, res, resSettlement, invoiceLineTypes);
            // The helper returns a list: element 0 is the Boolean completion flag and element 1 is
            // the current remit batch, which may be newly opened.
            completeSettlement = ((Boolean) result.get(0));
            remitbatch = (RemitBatch) result.get(1);
          }
        }
        // Without Vertex tax, PDF export candidates are collected per route control here. With
        // Vertex tax, tax posting data is generated after all route controls instead.
        if (!hasModuleVertexTax) {
          invoicesToBeExportedToPDF.addAll(pdInvoiceHeader.getInvoicesToExportToPDF(routeControlID, false));
        }

        processDeliveryNotes(proxyPL, settingSettlementActive, routeControl, resSettlement);

        // Statuses are set before the totals refresh, because refreshRouteControlValues stores the
        // route control.
        updateRouteControlStatuses(completeSettlement, routeControl);
        refreshRouteControlValues(routeControlID, routeControl);
        proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_15"));
        proxyPL.incrementBar();
        // Only a batch that was actually opened or carried is stored. A route control with no
        // invoices leaves it null.
        if (remitbatch != null) {
          // Store remit batch newly opened for this route control.
          pdRemitBatch.store(remitbatch);
        }
      }
      processingForVertexTax(proxyPL, routeControlList, hasModuleVertexTax, resSettlement);
    } catch (Exception e) {
      // A null return tells the caller that nothing was settled. Deadlocks get a separate message
      // saying the invoices were changed.
      invoicesToBeExportedToPDF = null;
      String allPreviousChangesDiscardedMsg = resSettlement.getString("msgCompleteSettlement_16");
      if (e instanceof DeadlockException) {
        proxyPL.setErrorMessage(res.getString("msgInvoiceChanged") + "\n" + allPreviousChangesDiscardedMsg);
      } else {
        proxyPL.setErrorMessage(res.getString("Error") + " " + e.getMessage() + "\n" + allPreviousChangesDiscardedMsg);
      }
      ExceptionHandlerServer.handle(e);
    }
    return invoicesToBeExportedToPDF;
  }

  /**
   * A failure for one route control is handled and logged, and the remaining route controls are
   * still processed. It is not rethrown into the outer rollback.
   */
  private void processingForVertexTax(final ProxyCallbackProgressListenerWithLogger proxyPL, final List<Long> routeControlList, boolean hasModuleVertexTax, final ABSResourceBundle resSettlement) throws ServerArchipelException {
    if (hasModuleVertexTax) {
      for (Long routeControlID : routeControlList) {
        try {
          generateTaxPostingData(routeControlID, proxyPL, resSettlement);
        } catch (ServerArchipelException e) {
          ExceptionHandlerServer.handle(e);
        }
      }
    }
  }

  /**
   * When SETTLEMENTACTIVE is off, nothing is processed and no progress unit is used, which matches
   * the count in completeSettlement.
   */
  private void processDeliveryNotes(final ProxyCallbackProgressListenerWithLogger proxyPL, boolean settingSettlementActive, RouteControl routeControl, final ABSResourceBundle resSettlement) throws ServerArchipelException {
    if (settingSettlementActive) {
      proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_14"));

      final List<Long> dnList = pdPackingNote.getDeliveryNotesOnCompleteSettlement(routeControl.getID(), routeControl.getOriginalDrivingDate());
      final PackingNoteProcessor pnProcessor = Main.getBean(PackingNoteProcessor.class);
      // Each delivery note is processed on its own. Failures are only logged, so one bad note
      // neither stops the others nor fails the settlement.
      dnList.forEach(id -> {
        try {
          pnProcessor.process(proxyPL, id, getCurrentPlant(), false, true);
        } catch (ServerArchipelException e) {
          ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
      });

      proxyPL.incrementBar();
    }
  }

  /**
   * A straight even return is processed only when the PocketPC status is 2 and the return status
   * is 1. It is then marked 2, so it is not processed twice.
   */
  private void updateRouteControlStatuses(boolean completeSettlement, RouteControl routeControl) throws ServerArchipelException {
    ArrayList aStraightEvenReturn;
    if (routeControl.getPocketPCStatus() == 2 && routeControl.getStraightEvenReturnStatus() == 1) {
      aStraightEvenReturn = deliveryService.getAllDeliveriesAndPickUps(routeControl);
      deliveryService.processDeliveriesAndPickUps(routeControl, aStraightEvenReturn);
      routeControl.setStraightEvenReturnStatus(2);
    }

    // Settlement status 3 means complete and 4 means not complete, as decided by the last
    // invoice's flag.
    routeControl.setSettlementstatus(completeSettlement ? 3 : 4);

    if (routeControl.getPackingstatus() != 4) {
      routeControl.setPackingstatus(4);
    }

    // Invoice generation status is forced to 3 only for spare routes. The route info is loaded
    // only when the status is not already 3.
    if (routeControl.getInvoicesGenStatus() != 3) {
      pdRoute.loadInfo(routeControl.getRoute());
      if (routeControl.getRoute().isSpareRoute()) {
        routeControl.setInvoicesGenStatus(3);
      }
    }
  }

  /**
   * The prebill and pay-this amounts must be updated before the totals are copied from the invoice
   * headers, and the totals before storing.
   */
  private RouteControl refreshRouteControlValues(long currentRouteControlID, RouteControl routeControl) throws ServerArchipelException {
    // store here the routeControl prebill and payThis amount
    pdInvoiceHeader.updateRCPrebillAndPayThisAmount(currentRouteControlID, true);
    routeControl = pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(routeControl);
    updateRouteControlTotals(routeControl);
    pdRouteControl.storeInfo(routeControl);
    return routeControl;
  }

  /**
   * Settles one invoice outside the route-control loop. It rebuilds the turnover groups and line
   * types for this single invoice and passes no single business unit. Any exception is reported to
   * the listener and logged, and false is returned instead of rethrowing.
   */
  private boolean completeSetlementForOneInvoice(InvoiceHeader invoice, ProxyCallbackProgressListenerWithLogger proxyPL, RemitBatch remitbatch, final ABSResourceBundle res, final ABSResourceBundle resSettlement, boolean isUseTurnoverGroup, boolean isTaxDefinitionUS, boolean hasVariableServices) throws Exception {
    try {
      //lock the invoice
      pdInvoiceHeader.lockAndGetUpdateInfo(invoice);

      SettlementUtilityBean settlementUtilityBean = Main.getBean(SettlementUtilityBean.class);
      List<InvoiceHeader> invoiceHeaders = new ArrayList<InvoiceHeader>();
      invoiceHeaders.add(invoice);
      settlementUtilityBean.checkTurnOverGroups(isUseTurnoverGroup, hasVertexTax(), isTaxDefinitionUS, invoiceHeaders, ServerSessionMgr.getCurrentSession());

      // Populate custom turnovergroup lists before invoice processing
      TurnoverGroup[] turnoverGroupsPerSubtypesRepair = settlementUtilityBean.getTurnOverGroupsForRepair(hasVariableServices);
      HashMap turnoverGroupsPerSubtypesEmblem = settlementUtilityBean.getTurnOverGroupsForEmblem();
      TurnoverGroup[] turnoverGroups = settlementUtilityBean.getTurnOverGroups();
      TurnoverGroupForInvoiceLineProcessing turnoverGroupForInvoiceLineProcessing = Main.getBean(TurnoverGroupForInvoiceLineProcessing.class);
      ArrayList<InvoiceLineType> invoiceLineTypes = pdInvoiceLineType.getCollection(null);
      // The route control is loaded only when the invoice has one. Otherwise null is passed on.
      if (invoice.getRouteControl() != null) {
        pdRouteControl.loadInfo(invoice.getRouteControl());
      }

      List<Object> result = completeSetlementForOneInvoice(invoice, proxyPL, invoice.getRouteControl(), null, remitbatch, turnoverGroupsPerSubtypesRepair, turnoverGroupsPerSubtypesEmblem, turnoverGroups, turnoverGroupForInvoiceLineProcessing, res, resSettlement, invoiceLineTypes);
      // Any remit batch returned in element 1 is dropped here.
      return (Boolean) result.get(0);
    } catch (Exception e) {
      proxyPL.setErrorMessage(e.getMessage());
      ExceptionHandlerServer.addToLog(e.getMessage());
      return false;
    }
  }
}
