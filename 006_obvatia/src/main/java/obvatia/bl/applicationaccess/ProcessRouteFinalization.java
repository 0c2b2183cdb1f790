/*
 * Runs a scheduled job that finalizes a plant's route controls one at a time. execute keeps asking
 * the data layer for the next route control, passing along the IDs that already failed, until it
 * gets null. For each route, a business unit is resolved and put on the server session, and
 * packing notes not yet assigned are looked up. Invoices already generated for those notes'
 * customers are cancelled, the notes are finalized and assigned, route flags are reset, invoices
 * are regenerated and the route's finalization status is updated. The state-changing steps are
 * public methods declared REQUIRES_NEW with doCommit and are called through runThroughProxy(this).
 * One invoice parameter object, generator and invoice logger are built per run and shared by every
 * route.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.bl.invgen.InvoiceGeneratorDirectUS;
import obvatia.bl.invgen.InvoiceLogger;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dto.invgen.InvoiceParametersForDirectDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ProcessRouteFinalization implements IScheduledProcessProcessor, MethodObject {

  public static final int MAX_NUMBER_OF_PROCESSING_BUS_FOR_CUSTOMER = 1;

  private PDRouteControl pdRouteControl;
  private PDInvoiceHeader pdInvoiceHeader;
  private PDPackingNote pdPackingNote;
  private PDBusinessUnit pdBusinessUnit;
  private PDRouteControlExtraInfo pdRouteControlExtraInfo;

  private BillingService billingService;
  private DeliveryService deliveryService;

  private HelperService helperService;

  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

  /**
   * Accepts any plant process and log file: no setting is checked and the result is always true.
   */
  @Override
  public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile)
      throws ServerArchipelException {
    return true;
  }

  @Override
  public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile)
      throws ServerArchipelException {
    ABSResourceBundle res = ABSResourceBundle.getBundle("ProcessRouteFinalization_Res");
    addMessageLine(res.getString("startProcessRouteFinalization"), logFile);
    // The route-control list starts as null and is replaced per route in generateInvoices; the
    // callback ID is this object's hash code as a string.
    InvoiceParametersForDirectDTO invoiceParametersForDirectDTO =
        buildInvoiceParametersForDirectDTO(
            new CallbackObject("" + hashCode()), null, 1, true, true, false);
    // Set before setLogFileForInvoice, which receives this same parameter object.
    invoiceParametersForDirectDTO.setRunFromInvoiceJob(true);
    InvoiceGeneratorDirectUS invoiceGeneratorDirectUS =
        Main.getBean(InvoiceGeneratorDirectUS.class);
    invoiceGeneratorDirectUS.setLogFileForInvoice(invoiceParametersForDirectDTO);
    InvoiceLogger invoiceLog = invoiceGeneratorDirectUS.getLogFileForInvoice();
    // One logger serves every route of the run, so it is told to record route control IDs.
    invoiceLog.setLoggingRouteControlId(true);
    // Holds the IDs of failed routes, whether returned by processRouteControl or added by
    // handleException; the list is passed to every fetch of the next route control.
    List<Long> routeControlsWithErrors = new ArrayList<>();
    RouteControl routeControl =
        getRouteControl(logFile, plantProcess.getPlant().getID(), routeControlsWithErrors);
    // The loop ends only when getRouteControl returns null, which also happens when the fetch
    // itself throws.
    while (routeControl != null) {
      // Tags the process log with the current route before any of its lines are written.
      logFile.setRouteControlID(routeControl.getID());
      try {
        long rcIdWithError =
            processRouteControl(
                routeControl,
                plantProcess,
                logFile,
                res,
                invoiceParametersForDirectDTO,
                invoiceGeneratorDirectUS,
                invoiceLog);
        // processRouteControl returns the route ID when the business unit check fails and -1
        // otherwise, so only the failed case is recorded here.
        if (rcIdWithError > 0) {
          routeControlsWithErrors.add(rcIdWithError);
        }
      } catch (Exception ex) {
        handleException(logFile, res, invoiceLog, routeControl, ex, routeControlsWithErrors);
      }
      routeControl =
          getRouteControl(logFile, plantProcess.getPlant().getID(), routeControlsWithErrors);
    }

    addMessageLine(res.getString("endProcessRouteFinalization"), logFile);
  }

  /**
   * Returns the route control ID when no business unit is found, otherwise -1 after all steps;
   * other failures propagate to execute. The steps run in a fixed order: cancellation,
   * finalization, assignment, flag reset, invoice generation, status update.
   */
  private long processRouteControl(
      RouteControl routeControl,
      PlantProcess plantProcess,
      ScheduledProcessLogFile logFile,
      ABSResourceBundle res,
      InvoiceParametersForDirectDTO invoiceParametersForDirectDTO,
      InvoiceGeneratorDirectUS invoiceGeneratorDirectUS,
      InvoiceLogger invoiceLog)
      throws ServerArchipelException {
    if (!validateBusinessUnit(routeControl, plantProcess, logFile, res)) {
      return routeControl.getID();
    }

    // When no unassigned notes are found, the route goes straight to being marked ready for
    // transfer.
    List<PackingNote> packingNotes =
        pdPackingNote.getNotAssignedDelNotes(routeControl, -1, true);
    if (!ABSCollectionsUtils.isEmpty(packingNotes)) {
      addMessageStartRoute(logFile, res, routeControl, packingNotes);
      runThroughProxy(this)
          .cancelInvoicesForCustomersWithHotDeliveries(
              logFile, res, invoiceLog, routeControl, packingNotes);
      // Each note gets the route control's route before finalization and assignment use the list.
      packingNotes.stream().forEach(pn -> pn.setRoute(routeControl.getRoute()));
      finalizeNotAssignedPackingNotes(packingNotes, invoiceLog, logFile);
      runThroughProxy(this)
          .doAssignPackingNotesToRouteControl(routeControl, packingNotes, invoiceLog, logFile);
      runThroughProxy(this).resetRouteControlStatuses(routeControl);
      generateInvoices(
          logFile, res, invoiceParametersForDirectDTO, invoiceGeneratorDirectUS, routeControl);
      // If generation left untaxed invoices for this route, only the tax and finalization status
      // is updated; otherwise the route is marked ready for transfer.
      if (pdInvoiceHeader.hasNewUntaxedInvoices(routeControl.getID())) {
        runThroughProxy(this).updateTaxAndFinalizationStatus(res, routeControl, logFile);
      } else {
        runThroughProxy(this).markReadyForTransferAndUpdateFinalizationStatus(routeControl, logFile);
      }
    } else {
      runThroughProxy(this).markReadyForTransferAndUpdateFinalizationStatus(routeControl, logFile);
    }

    return -1;
  }

  /**
   * Looks up the route control's business unit within the plant. A result of 0 or less is logged
   * as an error with the route number and formatted driving date, and false is returned. Otherwise
   * the unit is placed on the current server session before any later step runs.
   */
  private boolean validateBusinessUnit(
      RouteControl routeControl,
      PlantProcess plantProcess,
      ScheduledProcessLogFile logFile,
      ABSResourceBundle res)
      throws ServerArchipelException {
    long businessUnitId =
        pdBusinessUnit.getBusinessUnitIdForRouteControlAndPlant(
            routeControl.getID(), plantProcess.getPlant().getID(), true);
    if (businessUnitId <= 0) {
      addErrorLine(
          MessageFormat.format(
              res.getString("msqNoActiveStops"),
              routeControl.getRoute().getRouteNumber(),
              getFormattedDrivingDate(routeControl)),
          logFile);
      return false;
    }
    setBusinessUnitOnSession(businessUnitId, plantProcess.getPlant());
    return true;
  }

  /**
   * Sets INVOICESGENERATED to 1 and SOILTICKETSPRINTED to N on the ROUTECONTROL row with this ID,
   * in a new transaction, after notes are assigned and before invoices are regenerated.
   */
  @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
  public void resetRouteControlStatuses(RouteControl routeControl) throws ServerArchipelException {
    HashMap<String, Object> updateFields = new HashMap<>();
    updateFields.put("INVOICESGENERATED", 1);
    updateFields.put("SOILTICKETSPRINTED", "N");
    helperService.updateColumns(
        "ROUTECONTROL", "ROUTECONTROL_ID", routeControl.getID(), updateFields);
  }

  /**
   * Adds the route to the error list first. The same message (route number, driving date,
   * exception message) then goes to the invoice log as its error, to the process log at error
   * priority and to the server exception log.
   */
  private void handleException(
      ScheduledProcessLogFile logFile,
      ABSResourceBundle res,
      InvoiceLogger invoiceLog,
      RouteControl routeControl,
      Exception ex,
      List<Long> routeControlsWithErrors)
      throws ServerArchipelException {
    routeControlsWithErrors.add(routeControl.getID());
    String errorMessage =
        MessageFormat.format(
            res.getString("msgErrorProcessingRoute"),
            routeControl.getRoute().getRouteNumber(),
            getFormattedDrivingDate(routeControl),
            ex.getMessage());
    writeErrorMessageInInvoiceLog(errorMessage, invoiceLog);
    addErrorLine(errorMessage, logFile);
    ExceptionHandlerServer.writeExceptionToLog(ex, errorMessage);
  }

  /**
   * Wraps the one route in a one-element list and sets it on the shared parameters, replacing the
   * previous route's list, before doGenerate receives both.
   */
  private static void generateInvoices(
      ScheduledProcessLogFile logFile,
      ABSResourceBundle res,
      InvoiceParametersForDirectDTO invoiceParametersForDirectDTO,
      InvoiceGeneratorDirectUS invoiceGeneratorDirectUS,
      RouteControl routeControl)
      throws ServerArchipelException {
    addMessageLine(res.getString("msgStartInvoiceGeneration"), logFile);
    List<RouteControl> routeControls = Arrays.asList(routeControl);
    invoiceParametersForDirectDTO.setRouteControls(routeControls);
    invoiceGeneratorDirectUS.doGenerate(routeControls, invoiceParametersForDirectDTO);
    addMessageLine(res.getString("msgEndInvoiceGeneration"), logFile);
  }

  /**
   * Marks the route ready for transfer to PDA through the billing service, then writes
   * finalization status 2 into the route's extra info, both under one REQUIRES_NEW declaration. It
   * loads its own resource bundle because callers pass none.
   */
  @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
  public void markReadyForTransferAndUpdateFinalizationStatus(RouteControl routeControl, ScheduledProcessLogFile logFile)
      throws ServerArchipelException {
    ABSResourceBundle res = ABSResourceBundle.getBundle("ProcessRouteFinalization_Res");
    addMessageLine(res.getString("msgStartMarkReadyForTransfer"), logFile);
    addMessageLine(
        MessageFormat.format(
            res.getString("msgMarkRouteReadyForTransferToPDA"),
            routeControl.getRoute().getRouteNumber(),
            getFormattedDrivingDate(routeControl)),
        logFile);
    billingService.markReadyForTransferToPDA(routeControl);

    addMessageLine(
            MessageFormat.format(
                    res.getString("msgUpdateFinalizationStatusForRoute"),
                    routeControl.getRoute().getRouteNumber(),
                    getFormattedDrivingDate(routeControl)),
            logFile);
    pdRouteControlExtraInfo.updateFinalizationStatus(routeControl.getID(), 2);

    addMessageLine(res.getString("msgEndMarkReadyForTransfer"), logFile);
  }

  /**
   * Logs one line, then delegates the status change for the route ID to the extra-info data layer.
   */
  @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
  public void updateTaxAndFinalizationStatus(
          ABSResourceBundle res,
          RouteControl routeControl,
          ScheduledProcessLogFile logFile)
          throws ServerArchipelException {
    addMessageLine(res.getString("msgUpdateTaxAndFinalizationStatus"), logFile);
    pdRouteControlExtraInfo.updateTaxAndFinalizationStatus(routeControl.getID());
  }

  /**
   * Lists route controls with pending taxation for the session's current plant and marks each one
   * ready for transfer. A failure on one route is written only to the server exception log, and
   * the loop moves on. The process log gets start and end lines plus one line per route.
   */
  public void processPendingTaxationForRouteFinalization(
      ScheduledProcessLogFile logFile) throws ServerArchipelException {
    ABSResourceBundle res = ABSResourceBundle.getBundle("ProcessRouteFinalization_Res");
    addMessageLine(res.getString("startProcessRouteFinalization"), logFile);
    List<RouteControl> routeControlsWithPendingTaxation =
        pdRouteControl.getRouteControlsWithPendingTaxationStatus(getCurrentPlant().getID());
    if (!ABSCollectionsUtils.isEmpty(routeControlsWithPendingTaxation)) {
      for (RouteControl routeControl : routeControlsWithPendingTaxation) {
        try {
          addMessageLine(
                  MessageFormat.format(
                          res.getString("msgProcessRoute"),
                          routeControl.getRoute().getRouteNumber(),
                          getFormattedDrivingDate(routeControl)),
                  logFile);
          runThroughProxy(this).markReadyForTransferAndUpdateFinalizationStatus(
                  routeControl, logFile);
        } catch (Exception ex) {
          String errorMessage =
                  MessageFormat.format(
                          res.getString("msgErrorProcessingRoute"),
                          routeControl.getRoute().getRouteNumber(),
                          getFormattedDrivingDate(routeControl),
                          ex.getMessage());
          ExceptionHandlerServer.writeExceptionToLog(ex, errorMessage);
        }
      }
    }
    addMessageLine(res.getString("endProcessRouteFinalization"), logFile);
  }

  /**
   * For each packing note, finds invoices already generated for the note's customer on this route
   * control and stop, dated on the route's original driving date, and cancels each one through the
   * billing service. Notes whose lookup finds nothing write nothing to the invoice log.
   */
  @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
  public void cancelInvoicesForCustomersWithHotDeliveries(
      ScheduledProcessLogFile logFile,
      ABSResourceBundle res,
      InvoiceLogger invoiceLog,
      RouteControl routeControl,
      List<PackingNote> packingNotes)
      throws ServerArchipelException {
    addMessageLine(res.getString("msgStartInvoiceCancellation"), logFile);
    for (PackingNote packingNote : packingNotes) {
      List<InvoiceHeader> invoicesToCancel =
          pdInvoiceHeader.getGeneratedInvoicesForCustomer(
              packingNote.getDeliveryPoint().getCustomer().getID(),
              routeControl.getID(),
              packingNote.getStop().getID(),
              routeControl.getOriginalDrivingDate());
      if (!invoicesToCancel.isEmpty()) {
          addMessageLine(MessageFormat.format(
                  res.getString("msgNumberOfInvoicesToCancel"), invoicesToCancel.size()),
                  logFile);
          ProcessRouteFinalization.writeMessageInInvoiceLog(
                  res.getString("msgStartInvoiceCancellation"), invoiceLog);
          for (InvoiceHeader invoice : invoicesToCancel) {
            ProcessRouteFinalization.writeMessageInInvoiceLog(
                    MessageFormat.format(
                            res.getString("msgLineCancellingInvoicesForCustomer"),
                            invoice.getInvoiceNumber(),
                            invoice.getCustomer().getNumber()),
                    invoiceLog);
            billingService.cancelInvoiceHeader(invoice);
          }
          ProcessRouteFinalization.writeMessageInInvoiceLog(
                  res.getString("msgEndInvoiceCancellation"), invoiceLog);
      }
    }
      addMessageLine(res.getString("msgEndInvoiceCancellation"), logFile);
  }

  /**
   * Logs the start of a route with its number, driving date and the count of unassigned notes.
   */
  private void addMessageStartRoute(
      ScheduledProcessLogFile logFile,
      ABSResourceBundle res,
      RouteControl routeControl,
      List<PackingNote> packingNotes)
      throws ServerArchipelException {
    addMessageLine(
        MessageFormat.format(
            res.getString("msgProcessRouteWithAssignedNotLinked"),
            routeControl.getRoute().getRouteNumber(),
            getFormattedDrivingDate(routeControl),
            packingNotes.size()),
        logFile);
  }

  /**
   * Uses the route's current driving date with the session language locale; cancellation lookups
   * use the original driving date instead.
   */
  private String getFormattedDrivingDate(RouteControl routeControl) {
    return ABSStringUtils.getABSDateFormatted(
        getCurrentLanguage().getLocale(), routeControl.getDrivingDate());
  }

  /**
   * Runs only when setting AUTOMATICPUTUPDOCFINALISE is 1 and is not itself transactional. Any
   * exception is caught, written to both logs and passed to ExceptionHandlerServer.handle. Unless
   * that rethrows, processRouteControl continues with assignment.
   */
  public void finalizeNotAssignedPackingNotes(
      List<PackingNote> packingNotes, InvoiceLogger invoiceLog, ScheduledProcessLogFile logFile)
      throws ServerArchipelException {
    if (systemSettingsAndModulesMgr.getIntSettingValue("AUTOMATICPUTUPDOCFINALISE") == 1) {
      ABSResourceBundle res = ABSResourceBundle.getBundle("ProcessRouteFinalization_Res");
      addMessageLine(res.getString("msgStartFinalizeNotAssignedPackingNotes"), logFile);
      try {
        PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
        packingNoteGenerator.processDeliveryNotes(
            null, packingNotes, getCurrentPlant(), false, null, -1L, -1L);
      } catch (Exception e) {
        String message =
            MessageFormat.format(res.getString("msgErrorFinalizingPackingNotes"), e.getMessage());
        writeErrorMessageInInvoiceLog(message, invoiceLog);
        addErrorLine(message, logFile);
        ExceptionHandlerServer.handle(e);
      }
      addMessageLine(res.getString("msgEndFinalizeNotAssignedPackingNotes"), logFile);
    }
  }

  /**
   * Runs only when setting AUTOASSIGNLATEPACKINGNOTE is 1.
   */
  @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
  public void doAssignPackingNotesToRouteControl(
      RouteControl routeControl,
      List<PackingNote> packingNotes,
      InvoiceLogger invoiceLog,
      ScheduledProcessLogFile logFile)
      throws ServerArchipelException {
    if (systemSettingsAndModulesMgr.getIntSettingValue("AUTOASSIGNLATEPACKINGNOTE") == 1) {
      ABSResourceBundle res = ABSResourceBundle.getBundle("ProcessRouteFinalization_Res");
      // Only notes whose route control is still null are assigned, and the logged count is of
      // those: 5 notes with 2 already linked log 3.
      List<PackingNote> packingNotesNotAssigned =
          packingNotes.stream().filter(pn -> pn.getRouteControl() == null).collect(Collectors.toList());
      addMessageLine(
          MessageFormat.format(
              res.getString("msgStartAssignedNotLinkedPackingNotes"),
              packingNotesNotAssigned.size()),
          logFile);
      deliveryService.assignPackingNotesToRC(routeControl, packingNotesNotAssigned, invoiceLog);
      addMessageLine(res.getString("msgEndAssignedNotLinkedPackingNotes"), logFile);
    }
  }

  /**
   * Loads the unit's details before storing it on the session, then sets the plant on the unit the
   * session returns as current.
   */
  private void setBusinessUnitOnSession(long businessUnitId, Plant plant)
      throws ServerArchipelException {
    BusinessUnit businessUnit = new BusinessUnit(businessUnitId);
    pdBusinessUnit.loadInfo(businessUnit);
    ServerSessionMgr.getCurrentSession().setBusinessUnit(businessUnit);
    ServerSessionMgr.getCurrentSession()
        .getCurrentBusinessUnit()
        .setPlant(plant);
  }

  /**
   * Soil-ticket export follows whether the SOILCOUNTINTERFACE module is present; the dialog code
   * and processing file name are both GenerateInvoicesFromFinaliseRoutesProcess.
   */
  private InvoiceParametersForDirectDTO buildInvoiceParametersForDirectDTO(
      CallbackObject callbackObj,
      List<RouteControl> routeControls,
      int action,
      boolean invoices,
      boolean soilTickets,
      boolean routeList) {
    InvoiceParametersForDirectDTO invoiceParametersForDirectDTO =
        new InvoiceParametersForDirectDTO();
    invoiceParametersForDirectDTO.setCallbackobject(callbackObj);
    invoiceParametersForDirectDTO.setSorttype(action);
    invoiceParametersForDirectDTO.setInvoices(invoices);
    invoiceParametersForDirectDTO.setSoiltickets(soilTickets);
    invoiceParametersForDirectDTO.setRoutelist(routeList);
    invoiceParametersForDirectDTO.setRouteControls(routeControls);
    invoiceParametersForDirectDTO.setExportsoilticket(
        systemSettingsAndModulesMgr.hasModule(ABSModules.SOILCOUNTINTERFACE));
    invoiceParametersForDirectDTO.setDialogcode("GenerateInvoicesFromFinaliseRoutesProcess");
    invoiceParametersForDirectDTO.setProcessingFileName("GenerateInvoicesFromFinaliseRoutesProcess");
    return invoiceParametersForDirectDTO;
  }

  /**
   * Writes a line plus newline at the given priority, 1 for messages and 3 for errors. A null log
   * file is skipped, and a ServerArchipelException from the write is passed to
   * ExceptionHandlerServer.handle rather than rethrown here.
   */
  private static void addLineInLog(String message, int priority, ScheduledProcessLogFile logProcessing)
      throws ServerArchipelException {
    try {
      if (logProcessing != null) {
        logProcessing.addMessageLinePlusNewLine(message, priority);
      }
    } catch (ServerArchipelException e) {
      ExceptionHandlerServer.handle(e);
    }
  }

  private static void addMessageLine(String message, ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
    addLineInLog(message, 1, logProcessing);
  }

  private static void addErrorLine(String message, ScheduledProcessLogFile logProcessing)
      throws ServerArchipelException {
    addLineInLog(message, 3, logProcessing);
  }

  /**
   * Both invoice log helpers do nothing when the logger is null; messages use writeMessage with
   * false, and errors use setErrorMessage.
   */
  private static void writeMessageInInvoiceLog(String message, InvoiceLogger invoiceLogger) {
    if (invoiceLogger != null) {
      invoiceLogger.writeMessage(message, false);
    }
  }

  private static void writeErrorMessageInInvoiceLog(String message, InvoiceLogger invoiceLogger) {
    if (invoiceLogger != null) {
      invoiceLogger.setErrorMessage(message);
    }
  }

  /**
   * Fetches the next route control for the plant, passing the failed IDs. A
   * ServerArchipelException is logged as an error and yields null, which ends the execute loop.
   */
  public RouteControl getRouteControl(
          ScheduledProcessLogFile logProcessing,
          Long plantID,
          List<Long> routeControlsWithErrors)
      throws ServerArchipelException {
    try {
      return pdRouteControl.getRouteControlForRouteFinalizationProcess(plantID, routeControlsWithErrors);
    } catch (ServerArchipelException e) {
      addErrorLine(e.getMessage(), logProcessing);
      ExceptionHandlerServer.handle(e);
      return null;
    }
  }
}
