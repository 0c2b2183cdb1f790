/*
 * Runs a scheduled per-plant job that generates and exports route documents: documentType 1 means
 * put-up documents and any other value takes the delivery settings, with 2 driving delivery
 * generation. executeProcess reads the due queue rows for the plant and document type. For each
 * row it takes a NOWAIT lock and works out the department code range. It then calls
 * processRouteControlForAutomatedDocGeneration, which skips the row, removes it or generates its
 * documents. Processed and skipped rows are stamped with a generated timestamp. Only successfully
 * generated rows go on to exportDocuments, whose report-specific methods all end in
 * exportToPDFDocPath. validateProcessSettings checks the export directory separately.
 */
package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.applicationaccess.RouteDocumentGenerationQ;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RCInvoicesProcessing;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.StopVO;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.SettleWebCatalogRoutesProcessing;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.PlantService;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackManager;
import obvatia.callback.CallbackObject;
import obvatia.callback.server.CallbackThreadServer;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDRouteDocumentGenerationQ;
import obvatia.dal.applicationaccess.PDUserGroup;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dto.invgen.InvoiceParametersForDirectDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.newprintingengine.ReportInvoiceInfo;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * No field below is written anywhere in this class, so per-record data travels only through method
 * parameters and the queue record's RouteControl, not through instance state.
 */
@Service
public class RouteDocumentGenerationProcessing implements MethodObject
{
  /**
   * Separator in export file names, giving for example "Bulkputup" + " 12 " + formatted driving
   * date for route 12.
   */
  private static final String             SPACE                             = " ";

  /**
   * Status codes returned by processRouteControlForAutomatedDocGeneration. executeProcess stamps
   * the queue row for 0 and 1, leaves it unstamped for 2, and skips stamping for 3 because the row
   * is already removed. Documents are exported only for 0.
   */
  private static final int                RECORD_PROCESSED_SUCCESSFULLY     = 0;
  private static final int                RECORD_SKIPPED                    = 1;
  private static final int                RECORD_PROCESSED_WITH_ERRORS      = 2;
  private static final int                RECORD_REMOVED                    = 3;

  private SystemSettingsAndModulesMgr     systemSettingsAndModulesMgr;
  private PDRouteDocumentGenerationQ      pdRouteDocumentGenerationQ;
  private PDRouteControl                  pdRouteControl;
  private PDRouteControlExtraInfo         pdRouteControlExtraInfo;
  private PDUserGroup                     pdUserGroup;
  private BillingService billingService;
  private DeliveryService                 deliveryService;
  private PlantService plantService;

  /**
   * Returns false and logs a "not started" line when the setting cannot be read, is empty, or is
   * not a writable directory. documentType 1 checks PUTUPDOCEXPORTPATH and every other value
   * checks DELIVERYDOCEXPORTPATH.
   */
  public boolean validateProcessSettings(ScheduledProcessLogFile processingLog, int documentType) throws ServerArchipelException
  {
    ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
    // Starts as "" so that a failed setting read still reaches the validity check below with a
    // non-null path.
    String exportPath = "";

    String exportPathName = (documentType == 1) ? "PUTUPDOCEXPORTPATH" : "DELIVERYDOCEXPORTPATH";
    String processName = (documentType == 1) ? "PutUp" : "Delivery";
    try
    {
      exportPath = systemSettingsAndModulesMgr.getStringSettingValue(exportPathName);
      processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgAutomatedDocsGenerationExportPath"), exportPathName, exportPath));
    }
    catch (Exception ex)
    {
      // The failure is only logged. exportPath stays "", so the check below makes the method
      // return false.
      ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " " + exportPathName);
    }

    File file = new File(exportPath);
    boolean isExportPathValid = file.isDirectory() && file.canWrite();
    // The isEmpty test covers the failed-read case explicitly, independent of how File treats an
    // empty pathname.
    if (exportPath.isEmpty() || !isExportPathValid)
    {
      processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgAutomatedDocsGenerationNotStarted"), processName));
      return false;
    }
    return true;
  }

  /**
   * Builds a SelectionCriteria on the queue table with four conditions: plant ID, document type,
   * GENERATEDTIMESTAMP compared with null, and the planned generation date. The operator codes are
   * used as given.
   */
  public ArrayList<RouteDocumentGenerationQ> getRouteControlsForAutomaticDocsGeneration(Plant plant, int documentType) throws ServerArchipelException
  {
    // Date and time are both taken from this one system-default-zone reading, so they refer to the
    // same instant.
    LocalDateTime zonedDateTime = LocalDateTime.now(ZoneId.systemDefault());
    LocalDate currentDate = zonedDateTime.toLocalDate();
    LocalTime currentTime = zonedDateTime.toLocalTime();

    SelectionCriteria sc = new SelectionCriteria();
    sc.addCondition("PLANT_ID", 1, plant.getID(), 9);
    sc.addCondition("DOCUMENTTYPE", 1, documentType, 9);
    sc.addCondition("GENERATEDTIMESTAMP", 13, null, 9);

    // Before 06:00 a different comparison on the planned generation date is used
    int relOperator = ABSDateUtils.compareTimes(Time.valueOf(currentTime), Time.valueOf(LocalTime.of(6, 00))) < 0 ? 6 : 5;
    sc.addCondition("PLANNEDGENERATIONDATE", relOperator, currentDate, 9);

    // Can be null or empty; executeProcess checks both cases before looping.
    return pdRouteDocumentGenerationQ.getCollection(sc);
  }

  /**
   * Any ServerArchipelException thrown out of the per-row processing call ends the whole loop, so
   * later rows wait for another run. Failures inside the generation step and the timestamp store
   * are instead caught and logged per row.
   */
  public void executeProcess (PlantProcess plantProcess, ScheduledProcessLogFile processingLog, CallbackManager callbackManager, int documentType) throws ServerArchipelException
  {
    Plant plant = plantProcess.getPlant();
    ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
    // The callback key combines the process log file name with this bean's hash code. The same
    // callbackObj is later handed to packing-note, stop-deletion and invoice generation.
    CallbackObject callbackObj = new CallbackObject(plantProcess.getProcess().getLogFileName() + this.hashCode());
    CallbackThreadServer callbackThreadServer = new CallbackThreadServer(new SettleWebCatalogRoutesProcessing.MyDummyProgressListener(), callbackObj, false, callbackManager);
    callbackThreadServer.start();

    ArrayList <RouteDocumentGenerationQ> routeDocGenerationRecords = getRouteControlsForAutomaticDocsGeneration(plant, documentType);

    // An empty selection ends the run after one log line, before any locking or processing.
    if (routeDocGenerationRecords == null || routeDocGenerationRecords.isEmpty())
    {
      processingLog.addMessageLinePlusNewLine(res.getString("msgAutomatedDocsGenerationNoRecordsForCriteria"));
      return;
    }
    processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgAutomatedDocsGenerationRecordSetSize"), routeDocGenerationRecords.size()));

    for (RouteDocumentGenerationQ routeDocGenQ : routeDocGenerationRecords)
    {
      // Ties the following log lines to this row's route control.
      processingLog.setRouteControlID(routeDocGenQ.getRouteControl().getID());
      processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgAutomatedDocsGenerationStartProcessingItem"), String.valueOf(routeDocGenQ.getID())));

      // The lock is taken with NOWAIT, so a row held elsewhere fails at once. Such a row is logged
      // and left untouched: it is neither processed nor stamped in this run.
      if(!hasLockOnCurrentRow(routeDocGenQ))
      {
        processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgAutomatedDocsGenerationLockFail"), String.valueOf(routeDocGenQ.getID())));
        continue;
      }

      // The limits depend only on the plant, a system setting and the session workstation, so
      // every row in a run gets the same min/max pair.
      List<PlantDepartment> plantDepartments = plantService.getAllPlantDepartments(plant.getID());
      ArrayList<String> departmentLimits = getMinMaxDepartmentCode(plantDepartments);
      String minDepartmentCode = departmentLimits.get(0);
      String maxDepartmentCode = departmentLimits.get(1);

      int processingStatus = processRouteControlForAutomatedDocGeneration(callbackObj, processingLog, res, routeDocGenQ, documentType,
                                                                          minDepartmentCode, maxDepartmentCode);

      // This is the RouteControl reloaded and set on the row by the processing call above, not the
      // instance the query originally returned.
      RouteControl routeControl = routeDocGenQ.getRouteControl();
      int crtRouteNumber = routeControl.getRoute().getRouteNumber();

      try
      {
        // Removed rows no longer exist in the queue and errored rows stay unstamped. Only
        // processed or skipped rows get the current timestamp stored.
        if (processingStatus != RECORD_REMOVED && processingStatus != RECORD_PROCESSED_WITH_ERRORS)
        {
          routeDocGenQ.setGeneratedTimestamp(Timestamp.valueOf(LocalDateTime.now()));
          pdRouteDocumentGenerationQ.store(routeDocGenQ);
        }
      }
      catch (Exception e)
      {
        // A failed store is only logged. Export still follows for a successfully processed row.
        processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgAutomatedDocsGenerationErrorRDQUpdate"), routeDocGenQ.getID(), e.getMessage()));
      }

      processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgAutomatedDocsGenerationFinishProcessingItem"), String.valueOf(routeDocGenQ.getID()), String.valueOf(crtRouteNumber)));

      // Skipped rows are stamped above but never exported here.
      if (processingStatus == RECORD_PROCESSED_SUCCESSFULLY)
      {
        boolean docsExported = exportDocuments(processingLog, res, routeControl, plant, documentType, minDepartmentCode, maxDepartmentCode);
        if (docsExported)
        {
          // The summary line appears only when every export step succeeded. exportDocuments logs
          // its own failures.
          processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgAutomatedDocsGenerationAllProcessed"), crtRouteNumber, ABSDateUtils.formatSimpleDate(routeControl.getOriginalDrivingDate()), (documentType == 1) ? "Put Up Docs" : "Delivery Docs"));
        }
      }
    }
  }

  /**
   * Always returns exactly two codes: index 0 is the minimum and index 1 the maximum, by String
   * order of the department codes. For example, codes C, A, B give ["A", "C"]. No departments give
   * ["", ""]. When SETDFWSPLANTDEPALLDIALOGS is 1 and the session workstation has a department
   * (code B, say), both become "B".
   */
  public ArrayList<String> getMinMaxDepartmentCode(List<PlantDepartment> plantDepartments)
  {
    ArrayList<String> minMaxDepCode = new ArrayList<>(2);
    // Read from the current session, so the override below depends on which workstation the
    // session carries and is skipped when it has none.
    Workstation workstationSettings = (ServerSessionMgr.getCurrentSession().getWorkstation());
    plantDepartments = (plantDepartments.stream().sorted(Comparator.comparing(PlantDepartment::getCode)).collect(Collectors.toList()));

    String minDepartmentCode = "";
    String maxDepartmentCode = "";
    if (!(plantDepartments == null) && !(plantDepartments.isEmpty()))
    {
      List<PlantDepartment> sortedPlantDepartmentList = plantDepartments.stream().sorted(Comparator.comparing(PlantDepartment::getCode)).collect(Collectors.toList());
      minDepartmentCode = sortedPlantDepartmentList.get(0).getCode();
      maxDepartmentCode = sortedPlantDepartmentList.get(sortedPlantDepartmentList.size()-1).getCode();
    }

    // Starts at -1 so that a failed setting read never enables the workstation override.
    int ssSetDFWSPlant = -1;
    try {
      ssSetDFWSPlant = systemSettingsAndModulesMgr.getIntSettingValue("SETDFWSPLANTDEPALLDIALOGS");
    } catch (ServerArchipelException ex) {
      // Failures here go to the dialog-style handler rather than the log-only handler used
      // elsewhere in this class.
      ExceptionHandler.handleWithDialog(ex, ex.getMessage());
    }

    if (ssSetDFWSPlant == 1 && (workstationSettings != null && workstationSettings.getPlantDepartment() != null))
    {
      minDepartmentCode = maxDepartmentCode = workstationSettings.getPlantDepartment().getCode();
    }

    // Callers read by position, so the order min then max must be kept.
    minMaxDepCode.add(0, minDepartmentCode);
    minMaxDepCode.add(1, maxDepartmentCode);

    return minMaxDepCode ;
  }

  /**
   * First reloads the route control and replaces it on the queue record. A RecordChangedException
   * from checkTimestamp returns RECORD_SKIPPED. Rows that fail the document-type rules are deleted
   * from the queue and return RECORD_REMOVED. Otherwise the documents are generated and
   * RECORD_PROCESSED_SUCCESSFULLY is returned. A ServerArchipelException from generation returns
   * RECORD_PROCESSED_WITH_ERRORS. Exceptions thrown before the generation try block reach the
   * caller.
   */
  public int processRouteControlForAutomatedDocGeneration(CallbackObject callbackObj, ScheduledProcessLogFile processingLog,
                                                           ABSResourceBundle res, RouteDocumentGenerationQ routeDocGenQ,
                                                           int documentType, String minDepartmentCode,
                                                           String maxDepartmentCode) throws ServerArchipelException
  {
    RouteControl routeControl = pdRouteControl.loadRouteControlMinInfo(routeDocGenQ.getRouteControl().getID());
    String recordId = String.valueOf(routeDocGenQ.getID());
    String crtRouteNumber = String.valueOf(routeControl.getRoute().getRouteNumber());
    // Set before any return, so executeProcess always sees the reloaded route control on the row.
    routeDocGenQ.setRouteControl(routeControl);

    try
    {
      // Any RecordChangedException from this check is treated as the row having been processed
      // already.
      pdRouteDocumentGenerationQ.checkTimestamp(routeDocGenQ);
    }
    catch (RecordChangedException ex)
    {
      processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgAutomatedDocsGenerationsAlreadyProcessed"), recordId, crtRouteNumber));
      return RECORD_SKIPPED;
    }

    // Reads the INVOICESGENERATED value of this route control through a generic lookup. Put-up
    // rows need exactly 1, and delivery rows are discarded when it is above 1.
    long rcInvoicesGenStatus = HelperService.getIDByCode("ROUTECONTROL", "ROUTECONTROL_ID", "INVOICESGENERATED",
                                                         routeControl.getID());

    boolean discardCurrentRow = false;
    if (documentType == 1)
    {
      // Put-up rows proceed only when the value is 1. A value of 0 or 2, for example, removes the
      // row.
      discardCurrentRow = rcInvoicesGenStatus != 1;
    }
    else
    {
      // All inputs to the delivery rule are fetched up front, including two data-access queries,
      // even when the invoice status alone already decides the result.
      boolean hasAUSCustom = systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM);
      boolean settlementActive = systemSettingsAndModulesMgr.getBooleanSettingValue("SETTLEMENTACTIVE");
      boolean ssPackingNoteObligated = systemSettingsAndModulesMgr.getBooleanSettingValue("PACKINGNOTEOBLIGATED");
      boolean ssFullUseDeliveryNote = systemSettingsAndModulesMgr.getBooleanSettingValue("FULLUSEDELIVERYNOTE");
      boolean hasBulkPackingAssistant = systemSettingsAndModulesMgr.hasModule(ABSModules.BULKPACKINGASSISTANT);
      boolean hasFacilityService = systemSettingsAndModulesMgr.hasModule(ABSModules.FACILITYSERVICE);
      boolean isRouteControlBulkPackedForPreviousWeek = pdRouteControl.existsRouteControlBulkPackedForPreviousWeek(routeControl.getRoute().getID(), ABSDateUtils.getDateMinusDays(routeControl.getOriginalDrivingDate(), 7));
      int bulkPackingStatusForCurrentRoute = pdRouteControlExtraInfo.getRouteBulkPackingStatus(routeControl.getID());

      // && binds tighter than ||, so the first three terms apply only with documentType 2, while
      // the bulk-packing term is OR-ed outside that guard. For example, with status 2 the row is
      // discarded. With status 1, settlement, packing-note obligation and full delivery note all
      // on, and packing status 4, the first two terms pass; the row is then kept unless the
      // AUSCUSTOM term or the bulk-packing term holds.
      discardCurrentRow = (documentType == 2 && (rcInvoicesGenStatus > 1
          || (settlementActive && ssPackingNoteObligated && ssFullUseDeliveryNote && routeControl.getPackingstatus() != 4)
          || (hasAUSCustom && pdRouteControl.getBulkPutUpTimestampOneWeekEarlier(routeControl) != null && routeControl.getBulkPutUpFirstTimestamp() == null))
          || (hasBulkPackingAssistant && hasFacilityService && isRouteControlBulkPackedForPreviousWeek && (bulkPackingStatusForCurrentRoute != 3 && bulkPackingStatusForCurrentRoute != 4) && !(pdUserGroup.isInvoiceIncompleteBulkRoutesForSystemUser(ServerSessionMgr.getCurrentSysUserID()))));
    }

    if (discardCurrentRow)
    {
      // Deleting the row means it is never selected again. executeProcess then neither stamps nor
      // exports it.
      processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgAutomatedDocsGenerationItemDiscarded"), recordId));
      pdRouteDocumentGenerationQ.remove(routeDocGenQ.getID());
      return RECORD_REMOVED;
    }

    try
    {
      if (documentType == 1) //PutUp Docs
      {
        deliveryService.generatePackingNotes(callbackObj, fillGeneratePackingNoteDTO(routeDocGenQ, minDepartmentCode, maxDepartmentCode));
      }
      else if (documentType == 2) //Deliveries Docs
      {
        // Called through runThroughProxy instead of directly, so the call can pass the bean proxy
        // that applies deleteNotVisitedStop's own new-transaction, committing annotation. Stop
        // deletion is therefore committed before invoices are generated.
        runThroughProxy(this).deleteNotVisitedStop(callbackObj, res, routeControl);
        // One route control, sort type 1, and invoices, soil tickets and the route list all
        // requested.
        InvoiceParametersForDirectDTO invoiceParametersForDirectDTO = buildInvoiceParametersForDirectDTO(callbackObj, Arrays.asList(routeControl), 1,true, true, true);
        // Fetched from the application context for each row rather than held as a field.
        RCInvoicesProcessing rcInvoicesProcessing = Main.getBean(RCInvoicesProcessing.class);
        rcInvoicesProcessing.generateRCInvoices(invoiceParametersForDirectDTO);
        routeDocGenQ.setRouteControl(routeControl);
      }
      return RECORD_PROCESSED_SUCCESSFULLY;
    }
    catch (ServerArchipelException ex)
    {
      // Only ServerArchipelException is turned into a status. The row stays queued and unstamped.
      processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgAutomatedDocsGenerationErrorProcessingItem"), recordId, ex.getMessage()));
      return RECORD_PROCESSED_WITH_ERRORS;
    }
  }

  /**
   * Packs the arguments into the direct-invoice DTO. The action argument becomes the sort type,
   * and the soil-ticket export flag follows the SOILCOUNTINTERFACE module.
   */
  private InvoiceParametersForDirectDTO buildInvoiceParametersForDirectDTO(CallbackObject callbackObj, List<RouteControl> routeControls, int action, boolean invoices, boolean soilTickets, boolean routeList)
  {
    InvoiceParametersForDirectDTO invoiceParametersForDirectDTO = new InvoiceParametersForDirectDTO();
    invoiceParametersForDirectDTO.setCallbackobject(callbackObj);
    invoiceParametersForDirectDTO.setSorttype(action);
    invoiceParametersForDirectDTO.setInvoices(invoices);
    invoiceParametersForDirectDTO.setSoiltickets(soilTickets);
    invoiceParametersForDirectDTO.setRoutelist(routeList);
    invoiceParametersForDirectDTO.setRouteControls(routeControls);
    invoiceParametersForDirectDTO.setExportsoilticket(systemSettingsAndModulesMgr.hasModule(ABSModules.SOILCOUNTINTERFACE));
    invoiceParametersForDirectDTO.setProcessingFileName("GenerateTestInvoices");
    return invoiceParametersForDirectDTO;
  }

  /**
   * Runs in its own transaction, committed on completion, per the annotation. It acts only when
   * DELETENOTVISITEDSTOPS equals 3. Every exception is logged and swallowed, so delivery invoice
   * generation continues even when stop deletion fails.
   */
  @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
  public void deleteNotVisitedStop(CallbackObject callbackObj, ABSResourceBundle res, RouteControl routeControl)
  {
    // Starts at -1 so that a failed setting read falls below the check and deletes nothing.
    int ssDeleteNotVisitedStops = -1;
    try
    {
      ssDeleteNotVisitedStops = systemSettingsAndModulesMgr.getIntSettingValue("DELETENOTVISITEDSTOPS");
      if (ssDeleteNotVisitedStops == 3)
      {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("routeStopType", 2, 1, 9);
        // The stops are selected for this single route control with a routeStopType condition. The
        // cast below requires the result to be an ArrayList, and any ClassCastException lands in
        // the generic catch.
        List<StopVO> allStops = billingService.getStopsForRCList(sc, Arrays.asList(routeControl.getID()));
        if (!allStops.isEmpty())
        {
          deliveryService.deleteNotVisitedStops(callbackObj, (ArrayList<StopVO>) allStops);
        }
      }
    }
    catch (ServerArchipelException e)
    {
      ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
    }
    catch (Exception ex)
    {
      // Generic failures are logged with a message naming the route control ID.
      ExceptionHandlerServer.handleWithLogOnly(ex, MessageFormat.format(res.getString("msgDeleteNotVisitedStops"), routeControl.getID()));
    }
  }

  /**
   * Returns false only when an export step throws ServerArchipelException, which is logged with
   * the route number. A failure to read the path setting is outside the try and reaches the
   * caller. A documentType other than 1 or 2 exports nothing and returns true.
   */
  private boolean exportDocuments(ScheduledProcessLogFile processingLog, ABSResourceBundle res, RouteControl routeControl,
                                  Plant plant, int documentType, String minDepartmentCode, String maxDepartmentCode) throws ServerArchipelException
  {
    String exportPathName = (documentType == 1) ? "PUTUPDOCEXPORTPATH" : "DELIVERYDOCEXPORTPATH";
    // The path is read again here rather than passed in from validateProcessSettings.
    String documentExportPath = systemSettingsAndModulesMgr.getStringSettingValue(exportPathName);
    boolean areDocsExported = true;

    try
    {
      if (documentType == 1)
      {
        exportPutUpDocsReports(routeControl, plant, minDepartmentCode, maxDepartmentCode, documentExportPath);
      }
      else if (documentType == 2)
      {
        exportDeliveryDocsReports(res, routeControl, processingLog, plant, documentExportPath);
      }
    }
    catch (ServerArchipelException ex)
    {
      int crtRouteNumber = routeControl.getRoute().getRouteNumber();
      processingLog.addMessageLinePlusNewLine(MessageFormat.format(res.getString("msgAutomatedDocsGenerationErrorOnExport"), crtRouteNumber, ex.getMessage()));
      areDocsExported = false;
    }
    return areDocsExported;
  }

  /**
   * Builds packing-note generation input for the row's single route control. Today's date serves
   * as both delivery and production date. The pack deadline is the time portion of today's
   * midnight value. A failed read of either setting leaves both at -1. Split-by-reference then
   * stays false, because it also requires PNSPLITBYDVREFERENCE to equal 1.
   */
  private DTOGeneratePackingNote fillGeneratePackingNoteDTO(RouteDocumentGenerationQ routeDocGenQ, String minDepartmentCode, String maxDepartmentCode)
  {
    DTOGeneratePackingNote generatePackingNoteDTO = new DTOGeneratePackingNote();
    ArrayList<RouteControl> routeControls = new ArrayList<>(1);
    routeControls.add(routeDocGenQ.getRouteControl());
    Date currentDate = Date.valueOf(LocalDate.now());

    boolean hasPackingNoteByReference = systemSettingsAndModulesMgr.hasModule(ABSModules.PACKINGNOTEBYREFERENCE);
    boolean hasLinenSmoothener =  systemSettingsAndModulesMgr.hasModule(ABSModules.LINENSMOOTHENER);
    boolean hasLoadOptimizer = systemSettingsAndModulesMgr.hasModule(ABSModules.LOADOPTIMIZER);
    boolean hasInwatecCleanPacking = systemSettingsAndModulesMgr.hasModule(ABSModules.INWATECCLEANPACKING);
    boolean hasRelatedLoanBilling = systemSettingsAndModulesMgr.hasModule(ABSModules.RELATEDLOANBILLING);

    int ssRestrictGeneratePN = -1;
    int ssSplitByReference = -1;

    // Both reads share one try block. If the first fails, the second is never attempted and both
    // keep -1.
    try
    {
      ssRestrictGeneratePN = systemSettingsAndModulesMgr.getIntSettingValue("RESTRICTGENERATEPN");
      ssSplitByReference = systemSettingsAndModulesMgr.getIntSettingValue("PNSPLITBYDVREFERENCE");
    }
    catch (ServerArchipelException ex)
    {
      ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
    }

    generatePackingNoteDTO.setLdeliveryDate(ABSDateUtils.fromDateToLong(currentDate));
    generatePackingNoteDTO.setRouteControls(routeControls);
    generatePackingNoteDTO.setMinPackingDepartmentCode(minDepartmentCode);
    generatePackingNoteDTO.setMaxPackingDepartmentCode(maxDepartmentCode);
    generatePackingNoteDTO.setLproductionDate(ABSDateUtils.fromDateToLong(currentDate));
    generatePackingNoteDTO.setLpackDeadlineDate(ABSDateUtils.fromTimeToLong(new Time(currentDate.getTime())));
    generatePackingNoteDTO.setSkipDepartments(true);
    generatePackingNoteDTO.setSsRestrictGeneratePN(ssRestrictGeneratePN);
    generatePackingNoteDTO.setFromExchangeCart(false);
    generatePackingNoteDTO.setSplitByReference(hasPackingNoteByReference && ssSplitByReference == 1);
    // Pre-packing notes need three modules (linen smoothener, load optimizer and Inwatec clean
    // packing) present and related-loan billing absent.
    generatePackingNoteDTO.setGeneratePrePackingNotes(hasLinenSmoothener && !hasRelatedLoanBilling && hasLoadOptimizer && hasInwatecCleanPacking);
    generatePackingNoteDTO.setServicedPlantID(-1L);

    return generatePackingNoteDTO;
  }

  /**
   * Any exception from the NOWAIT lock, not only lock contention, is reported as "no lock".
   */
  private boolean hasLockOnCurrentRow(RouteDocumentGenerationQ routeDocGenQ)
  {
    try
    {
      pdRouteDocumentGenerationQ.lockAndGetUpdateInfo(routeDocGenQ, "NOWAIT");
      return true;
    }
    catch (Exception ex)
    {
      return false;
    }
  }

  /**
   * Exports up to four PDFs, in this order: bulk put-up, then per-customer packing or delivery
   * notes when the route's per-customer flag is non-zero, then loose-linen packer, then route-stop
   * put-up list. A ServerArchipelException from any step stops the remaining ones.
   */
  public void exportPutUpDocsReports(RouteControl routeControl, Plant plant, String minDepartmentCode, String maxDepartmentCode, String documentExportPath) throws ServerArchipelException
  {
    String exportFileNameSuffix = SPACE + routeControl.getRoute().getRouteNumber() + SPACE + ABSDateUtils.formatSimpleDate(routeControl.getOriginalDrivingDate());
    // Only packing notes inside the min/max department code range are exported.
    ArrayList<PackingNote> pnToExport = deliveryService.getPackingNotesForRouteControl(routeControl, minDepartmentCode, maxDepartmentCode, false);
    String languageCode = getLanguageCode(plant);

    exportBulkPutUpReport(pnToExport, plant.getName(), "Bulkputup"+exportFileNameSuffix, languageCode, documentExportPath);

    if (routeControl.getRoute().getPutUpReportPerCustomer() != 0)
    {
      exportPackingNotesReport(pnToExport, routeControl, "PackingNote"+exportFileNameSuffix, languageCode, documentExportPath);
    }

    exportLooseLinenPackerReport(pnToExport, "PackerLooseLinen"+exportFileNameSuffix, languageCode, documentExportPath);

    exportRouteStopPutUpListReport(routeControl, "RouteStopPutUpList"+exportFileNameSuffix, languageCode, minDepartmentCode, maxDepartmentCode, documentExportPath);
  }

  /**
   * Exports direct invoices, bag tags and the route settlement sheet, in that order. The first two
   * return early with a log line when there is nothing to print. An exception from any step stops
   * the rest.
   */
  public void exportDeliveryDocsReports(ABSResourceBundle res, RouteControl routeControl, ScheduledProcessLogFile processingLog,
                                        Plant plant, String documentExportPath) throws ServerArchipelException
  {
    String exportFileNameSuffix = SPACE + routeControl.getRoute().getRouteNumber() + SPACE + ABSDateUtils.formatSimpleDate(routeControl.getOriginalDrivingDate());
    String languageCode = getLanguageCode(plant);

    exportDirectInvoices(res, routeControl, processingLog, "DirectInvoices"+exportFileNameSuffix, languageCode, documentExportPath);
    exportBagTagsReport(res, routeControl, processingLog, "BagTags"+exportFileNameSuffix, languageCode, documentExportPath);
    exportRouteSheetReport(routeControl, "RouteSettlement"+exportFileNameSuffix, languageCode, documentExportPath);

  }

  /**
   * Falls back to the current session language when the plant's language code is empty.
   */
  private String getLanguageCode(Plant plant)
  {
    String languageCode = plant.getLanguage().getCode();
    if (languageCode.isEmpty())
    {
      languageCode = ServerSessionMgr.getCurrentSession().getCurrentLanguage().getCode();
    }
    return languageCode;
  }

  /**
   * Prints every invoice number found for the route control. The invoice info for the export is
   * built from the last number in the list: that header's number, its debtor and customer numbers,
   * and the EMAILPDFPREFIX setting.
   */
  private void exportDirectInvoices(ABSResourceBundle res, RouteControl routeControl, ScheduledProcessLogFile processingLog, String fileNameForExport, String languageCode, String documentExportPath) throws ServerArchipelException
  {
    ArrayList invoices = billingService.getInvoiceNumbersForRouteControls(Collections.singletonList(routeControl));

    if (invoices == null || invoices.isEmpty())
    {
      processingLog.addMessageLinePlusNewLine(res.getString("msgAutomatedDocsGenerationNoInvoices"));
      return;
    }

    ReportEngineNew ren = new ReportEngineNew("DirectInvoice.rpt");
    List<ReportParam> parameters = billingService.paramReportsPrintDirectInvoice(invoices, true, true, 0, false);
    ren.setParameter("{?PARAM_ASCENDING}", "true");
    ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);

    InvoiceHeader invoiceHeader = new InvoiceHeader();
    // The last element is used. For [1001, 1002, 1003], header 1003 is loaded. The cast requires
    // the list to hold Long values.
    Long invNr = (Long)invoices.get(invoices.size() - 1);
    invoiceHeader.setInvoiceNumber(invNr);
    invoiceHeader = billingService.getInvoiceHeaderByNumber(invoiceHeader.getInvoiceNumber());

    int emailPdfPrefix = systemSettingsAndModulesMgr.getIntSettingValue("EMAILPDFPREFIX");

    exportToPDFDocPath(documentExportPath, parameters, fileNameForExport, ren, new ReportInvoiceInfo(invoiceHeader.getInvoiceNumber(), 1, invoiceHeader.getDebtor().getNumber(), emailPdfPrefix, invoiceHeader.getCustomer().getNumber()));
  }

  /**
   * The soil-ticket list only decides whether to export. The single report parameter is the route
   * control ID.
   */
  private void exportBagTagsReport(ABSResourceBundle res, RouteControl routeControl, ScheduledProcessLogFile processingLog, String fileNameForExport, String languageCode, String documentExportPath) throws ServerArchipelException
  {
    List<ReportParam> parameters = new ArrayList<>();
    parameters.add(new ReportParam(routeControl.getID()));
    ArrayList soilTickets = billingService.getSoilTicketIDsForRouteControls(Collections.singletonList(routeControl));
    if (soilTickets == null || soilTickets.isEmpty())
    {
      processingLog.addMessageLinePlusNewLine(res.getString("msgAutomatedDocsGenerationNoSoilTickets"));
      return;
    }

    ReportEngineNew ren = new ReportEngineNew("Bagtags.rpt");
    ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);

    exportToPDFDocPath(documentExportPath, parameters, fileNameForExport, ren, null);
  }

  /**
   * Unlike the other reports, this one has no empty-data check and is always exported.
   */
  private void exportRouteSheetReport(RouteControl routeControl, String fileNameForExport, String languageCode, String documentExportPath) throws ServerArchipelException
  {
    ReportEngineNew ren = new ReportEngineNew("RouteSettlement.rpt");
    List<ReportParam> parameters = new ArrayList<>();
    ReportParam rp = new ReportParam(routeControl.getID());
    parameters.add(rp);
    ren.setParameter("{?PARAM_SORT_ON_ROUTE_STOP}", "true");
    ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);

    exportToPDFDocPath(documentExportPath, parameters, fileNameForExport, ren, null);
  }

  /**
   * Adds one parameter per packing note whose route is set to put up per route, keyed by note
   * number. When no note qualifies, no file is written. An empty or unreadable WEIGHTUNIT gives
   * "Kg".
   */
  private void exportBulkPutUpReport(ArrayList<PackingNote> packingNotes, String plantName,  String fileNameForExport, String languageCode, String documentExportPath) throws ServerArchipelException
  {
    ReportEngineNew ren = new ReportEngineNew("Bulkputup.rpt");
    List<ReportParam> parameters = new ArrayList<>();
    ReportParam rp = null;
    boolean atLeastOne = false;
    String ssWeightUnit = "";

    try
    {
      ssWeightUnit = systemSettingsAndModulesMgr.getStringSettingValue("WEIGHTUNIT");
    }
    catch (ServerArchipelException ex)
    {
      ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
    }

    for (PackingNote pn : packingNotes)
    {
      if (pn.getRoute().isPutUpReportPerRoute())
      {
        rp = new ReportParam(pn.getNoteNumber());
        parameters.add(rp);
        atLeastOne = true;
      }
    }
    if (atLeastOne)
    {
      ren.setParameter("{?PARAM_PERDEPOT}", "false");
      ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
      ren.setParameter("{?PARAM_PLANT}", plantName);
      ren.setParameter("{?PARAM_WEIGHT_UNIT}", String.valueOf(ssWeightUnit.isEmpty() ? "Kg" : ssWeightUnit));
      ren.setParameter("{?PARAM_FOR_INTERNALBU_ONLY}", "false");
      ren.setParameter("{?PARAM_PROCESSINGPLANT_ID}", String.valueOf(-1));

      exportToPDFDocPath(documentExportPath,parameters, fileNameForExport, ren, null);
    }
  }

  /**
   * Takes the packer notes returned by the delivery service and keeps those whose route has a
   * non-zero flat-work bundle-tag flag. Their IDs, not note numbers, become parameters. A failed
   * COMPANYCODE read leaves an empty company code. No matching note means no file.
   */
  private void exportLooseLinenPackerReport(ArrayList<PackingNote> packingNotesToExport, String fileNameForExport, String languageCode, String documentExportPath) throws ServerArchipelException
  {
    ReportEngineNew ren = new ReportEngineNew("PackerLooseLinen.rpt");
    List<ReportParam> parameters = new ArrayList<>();
    ReportParam rp = null;
    ArrayList<PackingNote> packingNotes = deliveryService.getPackingNotesForPrintingPackers(packingNotesToExport);
    if (packingNotes != null && !packingNotes.isEmpty())
    {
      List<PackingNote> bundleTagsFlatwNotes = packingNotes.stream().filter(pn -> pn.getRoute().getBundleTagsFlatw() != 0 ).collect(Collectors.toList());
      List<Long> packingNoteIds = bundleTagsFlatwNotes.stream().map(PersistentObject::getID).collect(Collectors.toList());

      String ssCompanyCode = "";
      try
      {
        ssCompanyCode = systemSettingsAndModulesMgr.getStringSettingValue("COMPANYCODE");
      }
      catch (ServerArchipelException ex)
      {
        ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
      }
      if (!packingNoteIds.isEmpty())
      {
        ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
        ren.setParameter("{?PARAM_COMPANYCODE}", ssCompanyCode);
        ren.setParameter("{?PARAM_LINENPACKER}", "false");
        ren.setParameter("{?PARAM_GARMENTPACKER}", "false");
        ren.setParameter("{?PARAM_LOOSELINENPACKER}", "true");

        for (int i = 0; i < packingNoteIds.size(); i++)
        {
          rp = new ReportParam(packingNoteIds.get(i).longValue());
          parameters.add(rp);
        }

        exportToPDFDocPath(documentExportPath, parameters, fileNameForExport, ren, null);

      }
    }
  }

  /**
   * Exported only when the route's per-route-stop flag is non-zero. The parameter is the route
   * control ID, and the department range matches the one used for packing-note generation.
   */
  private void exportRouteStopPutUpListReport(RouteControl routeControl, String fileNameForExport,
                                              String languageCode, String minDepartmentCode, String maxDepartmentCode, String documentExportPath) throws ServerArchipelException
  {
    ReportEngineNew ren = new ReportEngineNew("RouteStopPutUpList.rpt");
    List<ReportParam> parameters = new ArrayList<>();
    ReportParam rp = null;
    if (routeControl.getRoute().getPutUpReportPerRouteStop() != 0)
    {
      rp = new ReportParam(routeControl.getID());
      parameters.add(rp);

      ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
      ren.setParameter("{?PARAM_SPLIT_PACK_DEPT}", String.valueOf(routeControl.getRoute().isSplitPerPackingDept()));
      ren.setParameter("{?PARAM_MIN_PACK_DEPT}", minDepartmentCode);
      ren.setParameter("{?PARAM_MAX_PACK_DEPT}", maxDepartmentCode);
      ren.setParameter("{?PARAM_INTERNALBU_ID}", "-1");
      ren.setParameter("{?PARAM_PROCESSINGPLANT_ID}", "-1");

      exportToPDFDocPath(documentExportPath, parameters, fileNameForExport, ren, null);
    }
  }

  /**
   * Packing status 4 selects DeliveryNote.rpt and any other status selects Packingnote.rpt. Each
   * per-customer note is printed only if it passes both the bulk put-up rule and the print rule.
   * For Packingnote.rpt each parameter also carries the note's sequence and total within its
   * department.
   */
  private void exportPackingNotesReport(ArrayList<PackingNote> notes, RouteControl routeControl, String fileNameForExport, String languageCode, String documentExportPath) throws ServerArchipelException
  {
    List<ReportParam> parameters = new ArrayList<>();
    ReportParam rp = null;
    String reportName = routeControl.getPackingstatus() == 4 ? "DeliveryNote.rpt" : "Packingnote.rpt";
    ReportEngineNew ren = new ReportEngineNew(reportName);
    boolean atLeastOne = false;

    Workstation crtWorkstation = ServerSessionMgr.getCurrentSession().getWorkstation();
    int crtWorkstationDelNotePrintProcessing = crtWorkstation != null ? crtWorkstation.getDelNotePrintAndProcessing() : -1;
    // Computed over all notes, not just the filtered ones. It also overwrites each note's
    // invoice-header count with its department sequence, which is what number1 reads below.
    HashMap<Long, Integer> noteTotalPerDepartment = calculateSequencePerDepartment(notes);

    List<PackingNote> putUpReportPerCustomerNotes = notes.stream().filter(pn1 -> pn1.getRoute().getPutUpReportPerCustomer() > 0).collect(Collectors.toList());

    for (PackingNote pn : putUpReportPerCustomerNotes)
    {
      Customer pnCustomer = pn.getCustomer();

      boolean notOnlyBulkLines = deliveryService.hasAnyLinesNotBulk(pn.getID());
      int delNoteForBulkputupItems = pnCustomer.getDelnoteForBulkputupItems();

      // A customer setting of 0 always passes. A positive setting passes only when the note has
      // some non-bulk line, and a negative setting never passes.
      boolean delNoteForBulkputupItemsOK = (delNoteForBulkputupItems > 0 && notOnlyBulkLines) || delNoteForBulkputupItems == 0;
      // Printing also needs the current workstation's delivery-note print mode to be 1. Without a
      // workstation no note is printed.
      boolean delNotePrintAndProcessOK  = !pnCustomer.isSuppressPrintDelNote() && crtWorkstationDelNotePrintProcessing == 1;

      if (delNoteForBulkputupItemsOK && delNotePrintAndProcessOK)
      {
        rp = new ReportParam(pn.getNoteNumber());
        rp.setStringValue(languageCode);
        if ("Packingnote.rpt".equals(reportName))
        {
          rp.setNumber1Value(pn.getNoOfInvoiceHeaderIds());
          // Example: notes in departments D1, D1, D2 get sequences 1, 2, 1 and totals D1 = 2, D2 =
          // 1, so the second D1 note carries 2 and 2.
          rp.setNumber2Value(noteTotalPerDepartment.get(pn.getDepartment().getID()));
        }
        parameters.add(rp);
        atLeastOne = true;
      }

      // These three parameters are set on every pass with the same values, so they end up present
      // whenever at least one per-customer note exists.
      ren.setParameter("{?REPRINT}", "false");
      ren.setParameter("{?PARAM_EXCLUDEBULKPUTUP}", "true");
      ren.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}", "false");
    }

    // The language is always set, but a file is written only when at least one note passed.
    ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
    if (atLeastOne)
    {
      exportToPDFDocPath(documentExportPath,parameters, fileNameForExport, ren, null);
    }
  }

  /**
   * Walks the notes in list order and gives each a 1-based running index within its department,
   * stored in its invoice-header count. The returned map holds the final count per department ID.
   * An empty list gives an empty map.
   */
  private static HashMap<Long,Integer> calculateSequencePerDepartment(ArrayList<PackingNote> notes)
  {
    HashMap<Long,Integer> map = new HashMap<>();
    int prio = 0;
    long departmentID = 0;

    for (PackingNote pn : notes)
    {
      departmentID = pn.getDepartment().getID();
      if (map.get(departmentID) != null)
      {
        prio = map.get(departmentID);
        prio++;
        pn.setNoOfInvoiceHeaderIds(prio);
        map.put(departmentID, prio);
      } else
      {
        map.put(departmentID, 1);
        pn.setNoOfInvoiceHeaderIds(1);
      }
    }
    return map;
  }

  /**
   * Stores the parameters through ReportParamCreator and passes the returned run ID to the report.
   * It then sets the export path and file name. Without invoice info it uses fixed default values
   * plus EMAILPDFPREFIX. It connects to the report server using ServerMgr's host and RMI port on
   * every call, then exports as PDF under the session's workstation code.
   */
  private void exportToPDFDocPath(String documentExportPath, List<ReportParam> parameters, String fileNameForExport, ReportEngineNew ren, ReportInvoiceInfo reportInvoiceInfo) throws ServerArchipelException
  {
    long reportRunID = Main.getBean(ReportParamCreator.class).createReportParams(parameters);
    ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
    ren.setPdfExportPath(documentExportPath);
    ren.setFileNameForExport(fileNameForExport);
    if (reportInvoiceInfo == null)
    {
      ren.setInvoiceInfo(new ReportInvoiceInfo(1L, 4, 1L, systemSettingsAndModulesMgr.getIntSettingValue("EMAILPDFPREFIX"), 0L));
    }
    else
    {
      ren.setInvoiceInfo(reportInvoiceInfo);
    }

    PrintingEngineManager printingEngineMgr;
    try
    {
      printingEngineMgr = PrintingEngineManager.getInstance();
      ServerMgr serverMgr = Main.getBean(ServerMgr.class);
      printingEngineMgr.setReportServerName(serverMgr.getReportServerHost());
      printingEngineMgr.setReportServerRMIport(serverMgr.getReportServerRMIPort());
      printingEngineMgr.connectReportServer();
    }
    catch (ServerArchipelException e)
    {
      // Connection failures are rethrown with a prefixed message. exportDocuments logs this and
      // reports the export as failed.
      throw new ServerArchipelException("Failed to connect to report server: " + e.getMessage(), e);
    }

    // The page count returned by the export is not used.
    printingEngineMgr.exportReportOnServerAndReturnPageCount(ren, ServerSessionMgr.getCurrentSession().getWorkstationCode(), "PDF", null, PrintingEngineManager.OPERATION_EXPORT_PDF);
  }


}
