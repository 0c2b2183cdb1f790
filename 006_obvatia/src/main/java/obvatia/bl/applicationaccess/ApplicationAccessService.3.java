package obvatia.bl.applicationaccess;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.billing.AccountReceivableOracle;
import obvatia.bl.billing.AxaptaInterface;
import obvatia.bl.billing.EDIFaktSystem;
import obvatia.bl.billing.EmailInvoicesProcess;
import obvatia.bl.billing.ExportInvoicesToStralfors;
import obvatia.bl.billing.ExportToDocuware;
import obvatia.bl.billing.HungarianTaxExport;
import obvatia.bl.billing.HungarianTaxExportXML;
import obvatia.bl.billing.ImportSoilCount;
import obvatia.bl.billing.PosFinancialInterface;
import obvatia.bl.billing.ProcessAutoSettlementPreviousWeek;
import obvatia.bl.billing.ProcessCreateDeliveryDocs;
import obvatia.bl.billing.ProcessCreditCardTransactionOrbital;
import obvatia.bl.billing.ProcessCreditCardTransactionUSAEPay;
import obvatia.bl.billing.ProcessCreditCardTransactionsFactory;
import obvatia.bl.billing.ProcessERPImportUntaxedInvoices;
import obvatia.bl.billing.ProcessExportInvoicesSMG;
import obvatia.bl.billing.ProcessFillRouteStatusControl;
import obvatia.bl.billing.ProcessGenerateRouteControls;
import obvatia.bl.billing.ProcessSmallValueWriteOff;
import obvatia.bl.billing.StatementGeneratorProcess;
import obvatia.bl.contract.ProcessUSPSImportExport;
import obvatia.bl.customer.ExportToCobra;
import obvatia.bl.customer.HTSFinancialStockTransactionProcessing;
import obvatia.bl.customer.InterfaceAutomaticBilling;
import obvatia.bl.customer.ProcessInactivateCustomerDeliverySchemes;
import obvatia.bl.customer.SettleSubcontractorRoutesProcessing;
import obvatia.bl.customer.SettleWebCatalogRoutesProcessing;
import obvatia.bl.database.DatabaseScriptExecution;
import obvatia.bl.delivery.ExportDeliveryNotes;
import obvatia.bl.delivery.ExportToGalaxie;
import obvatia.bl.delivery.ImportOrdersTVNO;
import obvatia.bl.delivery.InterfaceBOSWebSrv;
import obvatia.bl.delivery.PDSImportScheduledProcess;
import obvatia.bl.delivery.ProcessCleanUpNegativeDeliveryVariations;
import obvatia.bl.delivery.ProcessCreatePutUpDocs;
import obvatia.bl.delivery.ProcessGenerateGarmentDeliveryNotes;
import obvatia.bl.delivery.ProcessGenerateWeighingTickets;
import obvatia.bl.garment.ExportStockTransactionsInterface;
import obvatia.bl.garment.GarmentDispenserFactory;
import obvatia.bl.garment.InterfaceIndaut;
import obvatia.bl.garment.ProcessImportLctTransactions;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.pwb.HL7Interface;
import obvatia.bl.scan.FindItemsLostPerBU;
import obvatia.bl.scan.InterfaceSoilScan;
import obvatia.bl.scan.InternalValueCalculationProcess;
import obvatia.bl.scan.MarkItemsLostPerBU;
import obvatia.bl.scan.RemoveDuplicateFlag;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.ScansCleaning;
import obvatia.bl.scan.ScheduledProcessRunnerWithLog;
import obvatia.bl.session.AppServerConfig;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.ProcessStoreRouteChangesForSmartBarcodes;
import obvatia.cache.CacheManager;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.dal.contract.PDContract;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.database.PDDatabaseScript;
import obvatia.dal.database.PDDatabaseScriptExecution;
import obvatia.dal.delivery.PDSortBatch;
import obvatia.dal.garment.ImportDWProcess;
import obvatia.dal.garment.PDPurchaseOrderHeader;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.PDWearerBudgetTransaction;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.ProcessCleanUpWearers;
import obvatia.dal.garment.StatusQuoScheduledProcess;
import obvatia.dal.garment.WorkOrderReplenismentProcessing;
import obvatia.dal.plant.AnniversaryPriceUpdateProcess;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemNonPool;
import obvatia.dal.scan.UniqueItemProcessor;
import obvatia.dal.session.DBToolSQLHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import org.springframework.stereotype.Service;

@Service
public class ApplicationAccessService extends GenericService {
    private PDPlantProcess pdPlantProcess;
    private PDDatabaseScriptExecution pdDatabaseScriptExecution;
    private PDBusinessUnit pdBusinessUnit;
    private PDUniqueItem pdUniqueItem;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDUniqueItemNonPool pdUniqueItemNonPool;
    private PDWearerBudgetTransaction pdWearerBudgetTransaction;
    private PDContract pdContract;

    private PDDeliveryScan pdDeliveryScan;
    private PDPurchaseOrderHeader pdPurchaseOrderHeader;
    private PDDatabaseScript pdDatabaseScript;
    private PDWearer pdWearer;
    private PDLanguage pdLanguage;

    private PDWorkOrder pdWorkOrder;
    private PDSortBatch pdSortBatch;

    private ServerSessionMgr serverSessionMgr;
    private AppServerConfig appServerConfig;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private UniqueItemProcessor uniqueItemProcessor;

    /**
     * Returns the AbsLogProcessJob id for process 87 and -1 otherwise. Throws when the scheduled
     * script, the web sales, loss, purge or other process work fails, except where a failure is
     * turned into a status.
     */
    public long runProcessWithinTrans(PlantProcess plantProcess, boolean rescheduleProcess, String reference, String comment) throws Exception {
        // The return value stays -1 on every path except process 87, which returns the id of its
        // AbsLogProcessJob.
        long absLogProcessJob_id = -1;
        // The process definition id is narrowed to int, and every branch below is chosen by it.
        // Ids that have no case in the switch do no process-specific work but still go through the
        // post-switch status handling and the post-script.
        int col = ((int) plantProcess.getProcess().getID());

        // This is one timestamp taken when the run starts. It is reused for the pre-, scheduled-
        // and post-script execution records, so all three share the same time even if the run
        // takes long.
        Timestamp lastRun = new Timestamp(ABSCalendar.getInstance().getTime().getTime());
        Timestamp plantprocessLastRun = null;

        // Process id 69 needs the plant process reloaded before work starts. The previous lastRun
        // value is captured here so the DW import in case 69 can use the timestamp from before
        // this run. It is null for every other process id.
        if (col == 69) {
            pdPlantProcess.load(plantProcess);
            plantprocessLastRun = plantProcess.getLastRun();
        }

        int cleanUpdeliveryScans = -1;
        // Process id 74 only runs when the plant setting CLEANUPDELIVERYSCANS is greater than
        // zero. A missing plant, a failed lookup (only logged) or a value of 0 or below leaves it
        // at -1 or 0 and returns -1. This happens before the status is set to IN PROGRESS, so
        // nothing is logged or changed for that run.
        if (col == 74) {
            try {
                if (plantProcess != null && plantProcess.getPlant() != null) {
                    cleanUpdeliveryScans = systemSettingsAndModulesMgr.getIntSettingValue(plantProcess.getPlant(), "CLEANUPDELIVERYSCANS");
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
            }

            if (cleanUpdeliveryScans <= 0) {
                return absLogProcessJob_id;
            }
        }
        // Marking the process IN PROGRESS is the gate for the whole run. If it throws
        // ServerArchipelException, the run is logged with the current time and abandoned with -1,
        // with no log job, scripts or process work.
        try {
            plantProcessService.putStatusINPROGRESS(plantProcess, rescheduleProcess, appServerConfig.getApplicationServer());
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLog(LocalDateTime.now() + " " + ex.getMessage());
            return absLogProcessJob_id;
        }

        // The log job is created only after the IN PROGRESS status succeeded, so skipped runs
        // leave no log job.
        createAbsLogProcessJob(plantProcess, reference, comment, col);
        //Read status of Scripts

        if (plantProcess.getPreScript() != null) {
            plantProcess.getPreScript().setActive(pdDatabaseScript.getActiveScript(plantProcess.getPreScript().getID()));
        }
        if (plantProcess.getScheduledScript() != null) {
            plantProcess.getScheduledScript().setActive(pdDatabaseScript.getActiveScript(plantProcess.getScheduledScript().getID()));
        }
        if (plantProcess.getPostScript() != null) {
            plantProcess.getPostScript().setActive(pdDatabaseScript.getActiveScript(plantProcess.getPostScript().getID()));
        }

        // An inactive script is only logged at level 2 and then skipped. The process itself still
        // continues.
        if (plantProcess.getPreScript() != null && !plantProcess.getPreScript().isActive()) {
            ExceptionHandlerServer.addToLogOnly("Plant process pre-script " + plantProcess.getPreScript().getCode() + " not active!", 2);
        }
        if (plantProcess.getScheduledScript() != null && !plantProcess.getScheduledScript().isActive()) {
            ExceptionHandlerServer.addToLogOnly("Plant process scheduled-script " + plantProcess.getScheduledScript().getCode() + " not active!", 2);
        }
        if (plantProcess.getPostScript() != null && !plantProcess.getPostScript().isActive()) {
            ExceptionHandlerServer.addToLogOnly("Plant process post-script " + plantProcess.getPostScript().getCode() + " not active!", 2);
        }

        // The pre-script runs only when a pre-script is set and the database reports it as active.
        // Its failure is caught and written as a DatabaseScriptExecution with result 1. The
        // process then stops with status 4, before any process-specific work in the switch runs.
        if (plantProcess.getPreScript() != null && plantProcess.getPreScript().isActive()) {
            DatabaseScriptExecution databaseScriptExecution = new DatabaseScriptExecution();
            databaseScriptExecution.setResult(0);
            try {
                // The pre-script is phase 1. No DatabaseScriptExecution exists yet for it, so the
                // record is only filled after the run.
                Main.getBean(ProcessDatabaseScript.class).run(null, plantProcess, 1);
            } catch (Exception e) {
                databaseScriptExecution.setResult(1);
            }
            databaseScriptExecution.setDatabaseScript(plantProcess.getPreScript());
            databaseScriptExecution.setTimestamp(lastRun);
            pdDatabaseScriptExecution.create(databaseScriptExecution, plantProcess.getSystemUserID());
            // This return happens after the status was already set to IN PROGRESS and the log job
            // was created. The status is therefore saved here in its own transaction, so status 4
            // stays visible even if the caller's transaction rolls back.
            if (databaseScriptExecution.getResult() == 1) {
                // Status 4 marks a failed pre-script, separate from status 5 used for scheduled-
                // and post-script failures.
                plantProcess.setStatus(4);
                plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                return absLogProcessJob_id;
            }
        }

        // Both beans are looked up for every run, whatever the process id, because several cases
        // below share them.
        PosFinancialInterface posFinancialInterface = Main.getBean(PosFinancialInterface.class);
        StatusQuoScheduledProcess sqProcess = Main.getBean(StatusQuoScheduledProcess.class);

        switch (col) {

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 23:
            case 24:
            case 36:
            case 38:
            case 39:
            case 71:
            case 72:
            case 88:
            case 124:
            case 165:
                // These process ids share the status quo runner, which tells them apart through
                // the plant process itself. Cases 30 and 51 use the same call.
                sqProcess.runSQ(plantProcess);
                break;
            case 12:
                uniqueItemProcessor.putItemsInCirculation(plantProcess);
                break;

            case 13:
                uniqueItemProcessor.putAutoReplacementFlag(plantProcess);
                break;
            case 14:
                stockCountingService.importCountsFromHHt(plantProcess);
                break;
            case 15:
                Main.getBean(AnniversaryPriceUpdateProcess.class).run(plantProcess);
                break;
            case 16:
                stockCountingService.importStockCountsFromEasyMobiDik(plantProcess);
                break;
            case 17:
                pdWearer.exportForLineCards(plantProcess);
                break;
            case 18:
                Main.getBean(ImportSoilCount.class).importSoilCountFiles(plantProcess);
                break;

            case 19:
            case 20: {
                // The first business unit of the plant stands in for a session business unit in
                // all cases that need one.
                BusinessUnit businessUnit = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());

                Session dummySessionImportGarmentDispenser = serverSessionMgr.createDummySession(plantProcess.getPlant());
                // The business unit is only filled in when the current session has none or it has
                // no plant. An already configured session keeps its own business unit for the
                // dispenser import.
                if (getSession().getCurrentBusinessUnit() == null
                        || getSession().getCurrentBusinessUnit().getPlant() == null) {
                    getSession().setBusinessUnit(businessUnit);
                }

                GarmentDispenserFactory gd = GarmentDispenserFactory.getInstance();
                List<Integer> interfaces = gd.getAllInterfaces();
                // Process 20 runs every dispenser interface from the factory plus interface 4.
                // Process 19 runs only the interfaces returned by the factory. The add() call
                // changes the list returned by getAllInterfaces, so that list must be modifiable.
                if (col == 20) {
                    interfaces.add(4);
                }
                ScheduledProcessRunnerWithLog sheduledProcessRunner = Main.getBean(ScheduledProcessRunnerWithLog.class);
                ScheduledProcessLogFile log = null;
                // The log is ended and the nested session closed in finally. Even when one
                // interface fails and the loop stops, the log file is closed and the session stack
                // is restored.
                try {
                    ServerSessionMgr.startNestedSession(dummySessionImportGarmentDispenser);
                    dummySessionImportGarmentDispenser.setBusinessUnit(businessUnit);
                    log = sheduledProcessRunner.getLog(plantProcess);

                    for (Integer selectedInterface : interfaces) {
                        // Each interface gets its own dispenser instance from the factory for this
                        // process id. All of them write into the same log.
                        sheduledProcessRunner.runProcess(plantProcess, gd.getGDInterface(col, selectedInterface), log);
                    }
                } finally {
                    sheduledProcessRunner.endLog(log);
                    ServerSessionMgr.endNestedSession();
                }
            }
            break;
            case 21:
            case 22:
            case 25:
            case 138:
                Main.getBean(EmailInvoicesProcess.class).sendInvoicesByEmail(plantProcess, col);
                // Status 6 after the email run returns early, skipping the post-script and the
                // normal status normalisation. The status is saved exactly as the email process
                // set it.
                if (plantProcess.getStatus() == 6) {
                    plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                    return absLogProcessJob_id;
                }
                break;
            case 29:
                uniqueItemProcessor.putSeasonalFlag(plantProcess);
                break;
            case 30:
                sqProcess.runSQ(plantProcess);
                break;
            case 31:

                // Process 31 overwrites the session business unit unconditionally with the plant's
                // first business unit. It also replaces that business unit's plant with a new
                // Plant that carries only the id.
                pdPlantProcess.load(plantProcess);
                getSession().setBusinessUnit(pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID()));
                getSession().getCurrentBusinessUnit().setPlant(new Plant(plantProcess.getPlant().getID()));

                ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
                scanProcedures.initialize(plantProcess);
                // Initialisation must come before the grace-period run, which works on the state
                // set up from the plant process.
                scanProcedures.ragAfterGracePeriod();
                break;

            case 32:
                pdPlantProcess.load(plantProcess);
                // Sort batch preparation runs only for plants that have the SORTINGSYSTEM module
                // with the value "DVT". For any other plant the process completes without doing
                // anything.
                if (systemSettingsAndModulesMgr.hasModuleForPlant(plantProcess.getPlant().getCode(), ABSModules.SORTINGSYSTEM)) {
                    if ("DVT".equals(systemSettingsAndModulesMgr.getModuleValueForPlant(plantProcess.getPlant().getCode(), ABSModules.SORTINGSYSTEM))) {
                        pdSortBatch.runSortBatchPreparation(plantProcess.getPlant().getID());
                    }
                }
                break;

            case 33:
                Main.getBean(ScansCleaning.class).cleanUpScans(plantProcess, true);
                break;

            case 34:
                Main.getBean(ScansCleaning.class).cleanUpScans(plantProcess, false);
                break;


            case 35:
                pdPlantProcess.load(plantProcess);

                Session ds = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(ds);
                    // The year comes from the ISO week-based year, not the calendar year. A date
                    // such as 1 January can belong to week 52 or 53 of the previous year. The
                    // forecast is generated for the single current week, passed as both start and
                    // end week.
                    int year = ABSDateUtils.getYearNumberOfWeek(LocalDate.now());
                    int week = ABSDateUtils.getWeekNumber(LocalDate.now());
                    generateTurnoverForecast(plantProcess.getPlant(), year, week, week, false);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;

            case 37:
                pdPlantProcess.load(plantProcess);

                // The dummy session is created without being started as a nested session, unlike
                // most cases in this method.
                serverSessionMgr.createDummySession(plantProcess.getPlant());

                InternalValueCalculationProcess internalValueCalculationProcess = Main.getBean(InternalValueCalculationProcess.class);
                // The calculation is initialised from the plant process before runProcess, which
                // takes no arguments.
                internalValueCalculationProcess.initialize(plantProcess);
                internalValueCalculationProcess.runProcess();
                break;

            case 40:
                Main.getBean(AccountReceivableOracle.class).importOracleAccountReceivableLateCharge(plantProcess);
                break;
            case 41:
                Main.getBean(AccountReceivableOracle.class).exportOracleAccountReceivableCustomerInfo(plantProcess);
                break;
            case 42:
                Main.getBean(AccountReceivableOracle.class).exportOracleAccountReceivableInvoiceInfo(plantProcess);
                break;
            case 43:
                pdUniqueItem.temporaryWearerInventoryRentStop(plantProcess);
                break;
            case 44: {

                serverSessionMgr.createDummySession(plantProcess.getPlant());

                Main.getBean(AxaptaInterface.class).importPaymentConditionsFromFromAxapta(plantProcess);

                break;
            }
            case 45: {

                serverSessionMgr.createDummySession(plantProcess.getPlant());
                Main.getBean(AxaptaInterface.class).importWorkOrdersFromAxapta(plantProcess);

                break;
            }
            case 46: {

                serverSessionMgr.createDummySession(plantProcess.getPlant());

                Main.getBean(AxaptaInterface.class).exportInvoicesToAxapta(plantProcess);

                break;
            }

            case 47: {
                // The stock transaction export is limited to today, passed as both start and end
                // date.
                Main.getBean(ExportStockTransactionsInterface.class).exportStockTransactions(plantProcess, false, Date.valueOf(LocalDate.now()), Date.valueOf(LocalDate.now()), null);
                break;
            }

            case 48:
                pdPlantProcess.load(plantProcess);
                pdProductListPerCustomer.disableSoilCountPerProduct(plantProcess);
                break;

            case 49: {
                Main.getBean(AxaptaInterface.class).importProductsFromAxapta(plantProcess);
                break;
            }

            case 50:
                // The resource bundle is the one of the current session.
                pdUniqueItemNonPool.moveGarmentToOriginalCustomer(plantProcess, getResourceBundle());
                break;
            case 51:
                sqProcess.runSQ(plantProcess);
                break;
            case 52: {
                ExportToDocuware exportToDocuware = Main.getBean(ExportToDocuware.class);
                exportToDocuware.createIndexAndPDFFilesForProcess(plantProcess.getPlant());
                break;
            }

            case 53:
                contractService.averageCalculationStandardDeliveries(plantProcess);
                break;

            case 54:
                Main.getBean(ExportToCobra.class).createExportFile(plantProcess.getPlant());
                break;

            case 55: {
                Session dummySession = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(dummySession);
                    // The -1L is passed through to the Stralfors export as given.
                    Main.getBean(ExportInvoicesToStralfors.class).exportInvoices(-1L);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;
            }

            case 56: {
                pdWearerBudgetTransaction.processWearerBudget(plantProcess);
                break;
            }
            case 57:
                // The EDIFakt export is called with nulls and -1 values for every filter, with
                // only the plant process set.
                Main.getBean(EDIFaktSystem.class).exportInvoicesToEDIFaktOIO(null, plantProcess, 0, null, null,
                        -1L, -1L, -1L, -1L, -1L, -1L,
                        null, null, -1L);
                break;

            case 58:
                // Cases 58 to 62 share one POS financial export and differ only in the export type
                // passed, 1 to 5.
                posFinancialInterface.export(1, plantProcess.getPlant());
                break;

            case 59:
                posFinancialInterface.export(2, plantProcess.getPlant());
                break;

            case 60:
                posFinancialInterface.export(3, plantProcess.getPlant());
                break;

            case 61:
                posFinancialInterface.export(4, plantProcess.getPlant());
                break;

            case 62:
                posFinancialInterface.export(5, plantProcess.getPlant());
                break;

            case 64:
                pdContract.updateContractPrices(plantProcess);
                break;
            case 65:
                pdContract.automaticExtendContracts(plantProcess);
                break;
            case 66: {
                Session dummySessionTvno = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(dummySessionTvno);
                    ImportOrdersTVNO importOrdersTVNO = Main.getBean(ImportOrdersTVNO.class);
                    // Both interfaces need initialising with the plant before doImport runs.
                    importOrdersTVNO.initialize(plantProcess.getPlant());
                    importOrdersTVNO.doImport();
                } finally {
                    ServerSessionMgr.endNestedSession();
                }

                break;
            }

            case 67: {
                HL7Interface hL7Interface = Main.getBean(HL7Interface.class);
                hL7Interface.initialize(plantProcess.getPlant());
                hL7Interface.doImport();
                break;
            }

            case 68: {
                ExportDeliveryNotes exportDeliveryNotes = Main.getBean(ExportDeliveryNotes.class);
                exportDeliveryNotes.initialize(plantProcess.getPlant());
                exportDeliveryNotes.exportDeliveryNote();
                break;
            }
            case 69: {
                BusinessUnit bu = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());

                // With no current session, the DW import runs inside a dummy nested session. That
                // session gets a dummy workstation with id -1 that allows all and added products
                // on delivery notes. The break inside the try skips the code below, and the
                // finally still ends the nested session.
                if (getSession() == null) {
                    Session dummySessionDW = serverSessionMgr.createDummySession(plantProcess.getPlant());
                    try {
                        ServerSessionMgr.startNestedSession(dummySessionDW);
                        dummySessionDW.setBusinessUnit(bu);

                        Workstation dummyWorkstationDW = new Workstation(-1L);
                        dummyWorkstationDW.setDelNoteAllowAllProducts(true);
                        dummyWorkstationDW.setDelNoteAllowAddProducts(1);
                        dummySessionDW.setWorkstation(dummyWorkstationDW);

                        Main.getBean(ImportDWProcess.class).importDW(plantProcess, plantprocessLastRun);
                    } finally {
                        ServerSessionMgr.endNestedSession();
                    }
                    break;
                }

                if (getSession().getCurrentBusinessUnit() == null) {
                    getSession().setBusinessUnit(bu);
                    getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
                    if (plantProcess.getPlant().getLanguage() != null) {
                        getSession().setCurrentLanguage(plantProcess.getPlant().getLanguage());
                    }
                }

                // A missing workstation, or one with an id of 0 or below, is given the delivery
                // note permissions the DW import needs. An existing workstation with a
                // non-positive id is changed in place rather than replaced.
                if (getSession().getWorkstation() == null || getSession().getWorkstation().getID() <= 0) {
                    Workstation workstationDW;
                    if (getSession().getWorkstation() == null) {
                        workstationDW = new Workstation(-1L);
                    } else {
                        workstationDW = getSession().getWorkstation();
                    }

                    workstationDW.setDelNoteAllowAllProducts(true);
                    workstationDW.setDelNoteAllowAddProducts(1);
                    getSession().setWorkstation(workstationDW);
                }

                // plantprocessLastRun was read before the status and lastRun changes of this run.
                // The import therefore sees the previous run's time.
                Main.getBean(ImportDWProcess.class).importDW(plantProcess, plantprocessLastRun);
                break;
            }

            case 70: {
                InterfaceBOSWebSrv interfaceBOS = Main.getBean(InterfaceBOSWebSrv.class);
                interfaceBOS.removeWebSrvLog(plantProcess);
                break;
            }
            case 73:
                pdPurchaseOrderHeader.processStockDelivery(plantProcess);
                // Status 6 from the stock delivery run is saved as is and returns early, skipping
                // the post-script.
                if (plantProcess.getStatus() == 6) {
                    plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                    return absLogProcessJob_id;
                }
                break;
            case 74:
                // This value was checked above to be greater than zero, and it is passed to the
                // cleanup as given.
                pdDeliveryScan.cleanUpDeliveryScans(plantProcess, cleanUpdeliveryScans);
                break;
            case 75: {
                // Caching is started for the invoice job before any data is loaded, so the plant,
                // business unit and language loads below go through the PROC_INVOICE_JOB cache.
                Transaction.startCaching(CacheManager.PROC_INVOICE_JOB);
                pdPlantProcess.load(plantProcess);
                BusinessUnit firstBU = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
                pdBusinessUnit.loadInfo(firstBU);
                // The session is only filled in when it has no business unit. The plant's language
                // is loaded before it is set, so the session gets a fully loaded language object.
                if (getSession().getCurrentBusinessUnit() == null) {
                    getSession().setBusinessUnit(firstBU);
                    getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
                    if (plantProcess.getPlant().getLanguage() != null) {
                        pdLanguage.loadInfo(plantProcess.getPlant().getLanguage());
                        getSession().setCurrentLanguage(plantProcess.getPlant().getLanguage());
                    }
                }

                // The first business unit is passed explicitly even when the session already had a
                // different one.
                invoiceJob(plantProcess, firstBU);
                break;
            }
            case 76: {

                pdPlantProcess.load(plantProcess);
                if (getSession().getCurrentBusinessUnit() == null) {
                    getSession().setBusinessUnit(pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID()));
                    getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
                }
                pdWorkOrder.checkMountOrderAvailability(plantProcess);
                break;
            }

            case 77: {
                BusinessUnit firstBUForExport = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());

                // Cases 77, 78 and 81 follow one pattern. With no session, the work runs once in a
                // dummy nested session and then breaks out. Otherwise the existing session's
                // business unit is filled in only when missing, and the same work runs in that
                // session.
                if (getSession() == null) {
                    Session dummySessionExport = serverSessionMgr.createDummySession(plantProcess.getPlant());
                    try {
                        ServerSessionMgr.startNestedSession(dummySessionExport);
                        dummySessionExport.setBusinessUnit(firstBUForExport);
                        InterfaceIndaut interfaceIndaut = Main.getBean(InterfaceIndaut.class);
                        interfaceIndaut.initialize(plantProcess);
                        interfaceIndaut.exportIndaut(plantProcess.getPlant().getLanguage());
                    } finally {
                        ServerSessionMgr.endNestedSession();
                    }
                    break;
                }

                if (getSession().getCurrentBusinessUnit() == null) {
                    // The plant's language is only set when the plant has one. Otherwise the
                    // session keeps its current language.
                    getSession().setBusinessUnit(firstBUForExport);
                    getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
                    if (plantProcess.getPlant().getLanguage() != null) {
                        getSession().setCurrentLanguage(plantProcess.getPlant().getLanguage());
                    }
                }
                InterfaceIndaut interfaceIndaut = Main.getBean(InterfaceIndaut.class);
                interfaceIndaut.initialize(plantProcess);
                interfaceIndaut.exportIndaut(plantProcess.getPlant().getLanguage());
                break;
            }

            case 78: {
                BusinessUnit firstBUForImport = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());

                if (getSession() == null) {
                    Session dummySessionImport = serverSessionMgr.createDummySession(plantProcess.getPlant());
                    try {
                        ServerSessionMgr.startNestedSession(dummySessionImport);
                        dummySessionImport.setBusinessUnit(firstBUForImport);
                        InterfaceIndaut interfaceIndaut = Main.getBean(InterfaceIndaut.class);
                        interfaceIndaut.initialize(plantProcess);
                        interfaceIndaut.importIndaut();
                    } finally {
                        ServerSessionMgr.endNestedSession();
                    }
                    break;
                }

                if (getSession().getCurrentBusinessUnit() == null) {
                    getSession().setBusinessUnit(firstBUForImport);
                    getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
                    if (plantProcess.getPlant().getLanguage() != null) {
                        getSession().setCurrentLanguage(plantProcess.getPlant().getLanguage());
                    }
                }
                InterfaceIndaut interfaceIndaut = Main.getBean(InterfaceIndaut.class);
                interfaceIndaut.initialize(plantProcess);
                interfaceIndaut.importIndaut();
                break;
            }
            case 79: {
                Main.getBean(InterfaceSoilScan.class).importSoilScan(plantProcess);
                break;
            }
            case 80: {
                Main.getBean(InterfaceAutomaticBilling.class).runProcess(plantProcess.getPlant());
                break;
            }
            case 81: {
                pdPlantProcess.load(plantProcess);
                BusinessUnit firstBusinessUnitOfPlant = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
                pdBusinessUnit.loadInfo(firstBusinessUnitOfPlant);

                if (getSession() == null) {
                    Session dummySessionImportPDS = serverSessionMgr.createDummySession(plantProcess.getPlant());
                    try {
                        ServerSessionMgr.startNestedSession(dummySessionImportPDS);
                        dummySessionImportPDS.setBusinessUnit(firstBusinessUnitOfPlant);
                        PDSImportScheduledProcess PDSImportScheduledProcess = Main.getBean(PDSImportScheduledProcess.class);
                        PDSImportScheduledProcess.initialize(plantProcess);
                        PDSImportScheduledProcess.importPDS();
                    } finally {
                        ServerSessionMgr.endNestedSession();
                    }
                    break;
                }

                if (getSession().getCurrentBusinessUnit() == null) {
                    getSession().setBusinessUnit(firstBusinessUnitOfPlant);
                    getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
                }

                // Same import as the no-session branch above, in the caller's session.
                PDSImportScheduledProcess PDSImportScheduledProcess = Main.getBean(PDSImportScheduledProcess.class);
                PDSImportScheduledProcess.initialize(plantProcess);
                PDSImportScheduledProcess.importPDS();
                break;
            }
            case 82: {
                ProcessCleanUpLogs processCleanUpLogs = Main.getBean(ProcessCleanUpLogs.class);
                processCleanUpLogs.run(plantProcess);
                break;
            }
            case 83: {
                Main.getBean(HTSFinancialStockTransactionProcessing.class).runCollectProcess(plantProcess);
                break;
            }
            case 84: {
                Main.getBean(HTSFinancialStockTransactionProcessing.class).runExportProcess(plantProcess);
                break;
            }

            case 85: {
                BusinessUnit firstBUSettle = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
                pdBusinessUnit.loadInfo(firstBUSettle);

                // The settlement always runs in its own dummy nested session, even when a session
                // already exists. The plant is set on the first business unit before processing
                // starts.
                Session dummySessionSettle = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(dummySessionSettle);
                    dummySessionSettle.setBusinessUnit(firstBUSettle);
                    dummySessionSettle.getCurrentBusinessUnit().setPlant(plantProcess.getPlant());

                    SettleWebCatalogRoutesProcessing settleWebCatalogRoutesProcessing = Main.getBean(SettleWebCatalogRoutesProcessing.class);
                    settleWebCatalogRoutesProcessing.runProcess(plantProcess);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;
            }
            case 86: {

                ProcessCleanUpWearers processCleanUpWearers = Main.getBean(ProcessCleanUpWearers.class);
                processCleanUpWearers.initialize(plantProcess);
                processCleanUpWearers.run();
                break;
            }
            case 87: {
                // Process 87 creates its log job itself when none is attached yet. It uses
                // workstation id -1 and the plant and process ids, and the id of that job becomes
                // the method's return value.
                if (plantProcess.getAbsLogProcessJob() == null) {
                    LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);

                    ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(null);
                    contextAbsLogprocess.setPlantID(plantProcess.getPlant().getID());
                    contextAbsLogprocess.setPlantProcessID(plantProcess.getID());
                    contextAbsLogprocess.setWorkstationID(-1L);

                    AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
                    plantProcess.setAbsLogProcessJob(absLogProcessJob);
                }

                Main.getBean(BusinessIntelligenceProcessing.class).runRevenueGrowthProcess(plantProcess);

                if (plantProcess != null) {
                    absLogProcessJob_id = plantProcess.getAbsLogProcessJob().getID();
                }

                break;
            }
            case 90: {
                // The scheduled script for process 90 is phase 2. Its execution record also stores
                // the script text, the reference and the comment. A failure sets status 5 and
                // throws, so the caller, not this method, handles the status.
                if (plantProcess.getScheduledScript() != null && plantProcess.getScheduledScript().isActive()) {
                    DatabaseScriptExecution databaseScriptExecution = new DatabaseScriptExecution();
                    databaseScriptExecution.setResult(0);
                    String errMsg = "";
                    try {
                        // Phase 2 runs the plant process's scheduled script.
                        Main.getBean(ProcessDatabaseScript.class).run(null, plantProcess, 2);
                    } catch (Exception e) {
                        databaseScriptExecution.setResult(1);
                        // The exception message becomes the message of the exception thrown below.
                        errMsg = e.getMessage(); //Add Error Message if script not executed gracefully
                    }
                    databaseScriptExecution.setDatabaseScript(plantProcess.getScheduledScript());
                    databaseScriptExecution.setTimestamp(lastRun);
                    databaseScriptExecution.setScript(plantProcess.getScheduledScript().getScript());
                    databaseScriptExecution.setReference(reference);
                    databaseScriptExecution.setComment(comment);
                    pdDatabaseScriptExecution.create(databaseScriptExecution, plantProcess.getSystemUserID());
                    if (databaseScriptExecution.getResult() == 1) {
                        plantProcess.setStatus(5);
                        // Status 5 is set on the object before the throw. Whether it is saved
                        // depends on the caller.
                        throw new ServerArchipelException(errMsg);
                    }
                }
                break;
            }

            case 91: {
                sqProcess.runExportInvoicesToEtra(plantProcess);
                break;
            }
            case 92: {
                // Cases 92 and 93 run the same web sales routine as import (true) and export
                // (false). Any result other than 0 is raised as an error with that value in the
                // message.
                int imResult = processWmuWebSales(true, plantProcess.getID());
                if (imResult != 0) {
                    throw new ServerArchipelException("Returned value " + imResult);
                }
                break;
            }
            case 93: {
                int exResult = processWmuWebSales(false, plantProcess.getID());
                if (exResult != 0) {
                    throw new ServerArchipelException("Returned value " + exResult);
                }
                break;
            }
            case 94: {
                ProcessExportToItella processExportToItella = Main.getBean(ProcessExportToItella.class);
                processExportToItella.run(plantProcess);
                break;
            }
            case 95: {
                ProcessCleanUpHistInvData processCleanUpHistInvData = Main.getBean(ProcessCleanUpHistInvData.class);
                processCleanUpHistInvData.run(plantProcess);
                break;
            }
            case 96: {

                Main.getBean(ProcessImportLctTransactions.class).run(plantProcess);
                break;
            }
            case 97: {
                int purgeResult = genericPurge(plantProcess.getPlant().getID(), plantProcess.getID());
                if (purgeResult != 0) {
                    // A non-zero purge result only refers to the log file. The return code itself
                    // is not included in the message.
                    throw new ServerArchipelException("Error running generic purge! Check logfile...");
                }
                break;
            }
            case 98: {

                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                // Credit card processes stop here when the plant's settings check fails. That
                // return skips the status update below, so the status set at the start of the run
                // is left as is.
                if (!checkCreditCardSettings(plantProcess)) {
                    return absLogProcessJob_id;
                }

                Main.getBean(ProcessCreditCardTransactionOrbital.class).exportTransactions(plantProcess);
                break;
            }
            case 99: {

                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                if (!checkCreditCardSettings(plantProcess)) {
                    return absLogProcessJob_id;
                }

                Main.getBean(ProcessCreditCardTransactionOrbital.class).importTransactions(plantProcess);
                break;
            }

            case 100:
            case 101: {
                SendReportsByEmail sendReportsByEmail = null;

                // This inner switch only sees 100 or 101. The default branch cannot be reached
                // from the outer case. The final boolean passed tells the sender whether it is
                // sending delivery notes (col 100).
                switch (col) {
                    case 100:
                        sendReportsByEmail = Main.getBean(SendDeliveryNotesByEmail.class);
                        break;
                    case 101:
                        if (getSession().getCurrentBusinessUnit() == null) {
                            loadPlantAndBuInfoIntoCurrentSession(plantProcess);
                        }
                        sendReportsByEmail = Main.getBean(SendConsignmentNotesByEmail.class);
                        break;
                    default:
                        sendReportsByEmail = null;
                        break;
                }

                if (sendReportsByEmail != null) {
                    sendReportsByEmail.sendReportsByEmail(plantProcess, plantProcess.getAbsLogProcessJob(), col == 100);

                    // A status that calls for logging and returning is saved as is, and the
                    // post-script is skipped.
                    if (hasStatusForToLogAndReturn(plantProcess)) {
                        plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                        return absLogProcessJob_id;
                    }
                }
                break;
            }


            case 102:
                Main.getBean(ProcessInactivateCustomerDeliverySchemes.class).run(plantProcess);
                break;

            case 103: {
                Session dummySession103 = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(dummySession103);
                    ProcessPrintPickOrders processPrintPickOrders = Main.getBean(ProcessPrintPickOrders.class);
                    processPrintPickOrders.run(plantProcess);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;
            }

            case 104: {
                // A non-zero return from the loss routine is raised as an error carrying that
                // value.
                int lossResult = processLossForPoolItems(plantProcess.getID());
                if (lossResult != 0) {
                    throw new ServerArchipelException("Returned value " + lossResult);
                }
                break;
            }

            case 105: {
                Session dummySession105 = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(dummySession105);
                    StatementGeneratorProcess statementGeneratorProcess = Main.getBean(StatementGeneratorProcess.class);
                    statementGeneratorProcess.generateFinanceCharges(plantProcess);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;
            }

            case 106: {
                Session dummySession106 = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(dummySession106);
                    StatementGeneratorProcess statementGeneratorProcess = Main.getBean(StatementGeneratorProcess.class);
                    statementGeneratorProcess.generatePrintAndExportStatements(106, plantProcess);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;
            }

            case 107: {
                Session dummySession107 = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(dummySession107);
                    pdPlantProcess.processExportInvoicesToGP(plantProcess);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;
            }

            case 108: {
                Session dummySession114 = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(dummySession114);
                    ProcessExportInvoicesToPDF processExportInvoicesToPDF = Main.getBean(ProcessExportInvoicesToPDF.class);
                    processExportInvoicesToPDF.run(plantProcess);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;
            }

            case 109: {
                Session dummySession109 = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(dummySession109);
                    pdPlantProcess.processImportCustomersOnHoldFromGP(plantProcess);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;
            }
            case 110: {
                Session dummySession110 = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(dummySession110);
                    pdPlantProcess.processImportSalesItemCostFromGP(plantProcess);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;
            }

            case 111: {
                Session dummySession111 = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(dummySession111);
                    pdPlantProcess.processImportDirectSalesItemFromGP(plantProcess);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;
            }

            case 112: {
                Session dummySession112 = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(dummySession112);
                    pdPlantProcess.processExportDispatchedSalesItemToGP(plantProcess);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;
            }

            case 113: {
                Session dummySession113 = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(dummySession113);
                    ProcessExportInvoicesSMG processExportInvoicesSMG = Main.getBean(ProcessExportInvoicesSMG.class);
                    processExportInvoicesSMG.exportInvoices(plantProcess);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;
            }

            case 114: {
                Session dummySession114b = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(dummySession114b);
                    StatementGeneratorProcess proc = Main.getBean(StatementGeneratorProcess.class);
                    proc.generateFinanceCharges(plantProcess);
                    // Process 114 combines 105 and 106. Finance charges are generated first so the
                    // statements printed afterwards include them. The 114 passed in tells the
                    // generator which process triggered it.
                    proc.generatePrintAndExportStatements(114, plantProcess);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;
            }

            case 115: {
                Session dummySession115 = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(dummySession115);
                    ProcessEmailPOD processEmailPOD = Main.getBean(ProcessEmailPOD.class);
                    processEmailPOD.runScheduledProcess(plantProcess);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;
            }

            case 116: {
                // Routines called with only ids do their own work outside any session setup done
                // here.
                processFillSizeRatio(plantProcess.getPlant().getID(), plantProcess.getID());
                break;
            }

            case 117: {
                Session dummySession116 = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(dummySession116);
                    Main.getBean(ProcessSaperionPDFArchiving.class).doExport(plantProcess);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;
            }

            case 118: {
                processUpdateDeliveryVariationsLLG(plantProcess.getID());
                break;
            }
            case 119: {
                processScrutiny(plantProcess.getPlant().getID(), plantProcess.getID());
                break;
            }
            case 120: {
                processDetermineSlowFastMovers(plantProcess.getID());
                break;
            }
            case 121: {
                Session dummySession119 = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(dummySession119);
                    processCompleteWeighingTickets(plantProcess.getPlant());
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;
            }
            case 122: {
                processAddORDVToExistingPN(plantProcess.getPlant().getID());
                break;
            }
            case 123: {
                processAutoCompleteCleanroomCharges(plantProcess);
                break;
            }

            case 125: {
                processImportContractPurchaseOrder();
                break;
            }
            case 126: {
                processDeliveredQuantitiesPlannedData(plantProcess.getPlant().getID(), plantProcess.getID(), plantProcess.getSystemUserID());
                break;
            }
            case 127: {
                processRecalculateNormStockLevels(plantProcess);
                break;
            }
            case 128: {
                processRecalculateStandardDeliveries(plantProcess);
                break;
            }
            case 129: {
                processFillWeightBasedDeliveryHistory(plantProcess.getPlant().getID(), plantProcess.getSystemUserID(), plantProcess.getID());
                break;
            }
            case 130: {
                processSendContainerUsageReportByEmail(plantProcess);
                break;
            }
            case 131: {
                processImportPERLStockCounts(plantProcess.getPlant().getID());
                break;
            }
            case 132: {
                processDeliveryEfficiencyCheck(plantProcess.getPlant().getID());
                break;
            }

            case 133: {
                processChargeToProductWeekly(plantProcess);
                break;
            }
            case 134: {
                processChargeToProductDaily(plantProcess);
                break;
            }
            case 135: {
                processCloseRemitBatchPortal();
                break;
            }
            case 136: {
                pdPlantProcess.processFillProdProcBufferSnapshot(plantProcess);
                break;
            }
            case 137: {
                Session dummySessionSettleSubcontractorRoutes = serverSessionMgr.createDummySession(plantProcess.getPlant());
                // Here the business unit is set on the dummy session before the nested session
                // starts. In most other cases it is set after startNestedSession.
                BusinessUnit firstBUSettleSubcontractorRoutes = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
                dummySessionSettleSubcontractorRoutes.setBusinessUnit(firstBUSettleSubcontractorRoutes);
                try {
                    ServerSessionMgr.startNestedSession(dummySessionSettleSubcontractorRoutes);

                    SettleSubcontractorRoutesProcessing settleSubcontractorRoutesProcessing = Main.getBean(SettleSubcontractorRoutesProcessing.class);
                    settleSubcontractorRoutesProcessing.runProcess(plantProcess);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;
            }

            case 139: {
                processFillDeliveryAverage(plantProcess);
                break;
            }
            case 140: {
                processCreateResidentialInscan(plantProcess);
                break;
            }

            case 141: {
                procesCalculateChippingRateStandardFormula(plantProcess);
                break;
            }

            case 142: {
                procesCalculateChippingRateDeviatingFormula(plantProcess);
                break;
            }
            case 143: {
                processAutomaticRenewalFOCA(plantProcess);
                break;
            }
            case 144: {
                Main.getBean(SendDocumentsByEmail.class).sendEmail(plantProcess);
                break;
            }
            case 145: {
                loadPlantAndBuInfoIntoCurrentSession(plantProcess);
                if (!checkCreditCardSettings(plantProcess)) {
                    return absLogProcessJob_id;
                }
                Main.getBean(ProcessCreditCardTransactionUSAEPay.class).processCreditCardTransactions(plantProcess);
                break;
            }
            case 146: {
                pdPlantProcess.load(plantProcess);
                Main.getBean(HungarianTaxExport.class).doProcessForScheduler(plantProcess);
                break;
            }
            case 147: {
                Session dummySession138 = serverSessionMgr.createDummySession(plantProcess.getPlant());
                try {
                    ServerSessionMgr.startNestedSession(dummySession138);
                    StatementGeneratorProcess statementGeneratorProcess = Main.getBean(StatementGeneratorProcess.class);
                    statementGeneratorProcess.generateFinanceCharges(plantProcess);
                    // Process 147 also generates finance charges before statements, but uses
                    // generateStatements instead of the print-and-export variant.
                    statementGeneratorProcess.generateStatements(plantProcess);
                } finally {
                    ServerSessionMgr.endNestedSession();
                }
                break;
            }
            case 148: {
                pdPlantProcess.processGenerateDeliveryLot(plantProcess);
                break;
            }
            case 149: {
                Main.getBean(ProcessFillRouteStatusControl.class).callFillRouteStatusControl(plantProcess);
                break;
            }
            case 150: {
                pdPlantProcess.load(plantProcess);
                Main.getBean(HungarianTaxExportXML.class).exportInvoicesByScheduler(plantProcess);
                break;
            }
            case 151: {
                // Work run through ScheduledProcessRunnerWithLog gets its log handled by the
                // runner.
                Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(MarkItemsLostPerBU.class));
                break;
            }

            case 152: {
                Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(FindItemsLostPerBU.class));
                break;
            }
            case 153: {
                markContactsAsClosed(plantProcess);
                break;
            }
            case 154: {
                Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ExportToGalaxie.class));
                break;
            }
            case 155: {
                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                // The guard keeps a second run from starting while the same process is already
                // active and started for the current plant. When it is skipped, the run still
                // continues to the status check below.
                if (!pdPlantProcess.isProcessActiveAndStartedForCurrentPlant(155)) {
                    Main.getBean(ProcessCreateCreditCardTransactions.class).doProcess(plantProcess);
                }
                // Status 3 from the run is saved as is and returns early, skipping the post-script
                // and the rollback check after the switch.
                if (plantProcess.getStatus() == 3) {
                    plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                    return absLogProcessJob_id;
                }
                break;
            }
            case 156: {
                Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessCleanUpLostItemsFlags.class));
                break;
            }

            case 157: {
                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                if (!pdPlantProcess.isProcessActiveAndStartedForCurrentPlant(157)) {
                    // The implementation is chosen by the factory, not by the process id.
                    ProcessCreditCardTransactionsFactory.getProcessCreditCardTransaction().processCreditCardTransactions(plantProcess);
                }
                if (plantProcess.getStatus() == 3) {
                    plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                    return absLogProcessJob_id;
                }
                break;
            }

            case 158: {
                loadPlantAndBuInfoIntoCurrentSession(plantProcess);
                Main.getBean(ProcessRefreshCreditCardTokens.class).execute(plantProcess);
                break;
            }

            case 159: {
                Main.getBean(WorkOrderReplenismentProcessing.class).generateWorkOrderReplenishment(plantProcess);
                break;
            }

            case 160: {
                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                if (!pdPlantProcess.isProcessActiveAndStartedForCurrentPlant(160)) {
                    Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessImportVertexBCITaxResponse.class));
                }
                if (plantProcess.getStatus() == 3) {
                    plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                    return absLogProcessJob_id;
                }
                break;
            }

            case 161: {
                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                // Processes that use the first workstation code load it after the session's plant
                // and business unit, because it is looked up by plant id.
                loadFirstWorkstationCode(plantProcess.getPlant().getID());

                Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessAutomaticSettlement.class));

                // Only status 6 returns early here. Status 3 continues to the shared check after
                // the switch.
                if (plantProcess.getStatus() == 6) {
                    plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                    return absLogProcessJob_id;
                }
                break;
            }

            case 162: {
                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                if (!pdPlantProcess.isProcessActiveAndStartedForCurrentPlant(162)) {
                    Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessVertexAddressCleaning.class));
                }
                break;
            }

            case 163: {
                loadPlantAndBuInfoIntoCurrentSession(plantProcess);
                Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessBillingMethod6Recalculation.class));
                break;
            }

            case 164: {
                Main.getBean(ProcessAutoSoilRecalculation.class).doProcess(plantProcess);
                break;
            }

            case 168: {
                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                loadFirstWorkstationCode(plantProcess.getPlant().getID());

                Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessGenerateGarmentDeliveryNotes.class));

                // Both status 6 and status 3 end the run here with the status saved as set.
                // Neither case reaches the post-script.
                if (plantProcess.getStatus() == 6 || plantProcess.getStatus() == 3) {
                    plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                    return absLogProcessJob_id;
                }
                break;
            }

            case 169: {
                Main.getBean(ProcessWearerInventoryMovement.class).doProcess(plantProcess);
                break;
            }
            case 170: {
                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                loadFirstWorkstationCode(plantProcess.getPlant().getID());

                Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessCleanUpNegativeDeliveryVariations.class));

                // Only status 3 returns early for this process.
                if (plantProcess.getStatus() == 3) {
                    plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                    return absLogProcessJob_id;
                }
                break;
            }
            case 171: {
                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                loadFirstWorkstationCode(plantProcess.getPlant().getID());

                Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessGenerateRouteControls.class));

                if (plantProcess.getStatus() == 3) {
                    plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                    return absLogProcessJob_id;
                }
                break;
            }
            case 172: {
                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                loadFirstWorkstationCode(plantProcess.getPlant().getID());

                Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessTeleserviceImportContact.class));

                if (plantProcess.getStatus() == 6) {
                    plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                    return absLogProcessJob_id;
                }
                break;
            }
            case 173: {
                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                loadFirstWorkstationCode(plantProcess.getPlant().getID());

                Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessTeleserviceExport.class));

                if (plantProcess.getStatus() == 6) {
                    plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                    return absLogProcessJob_id;
                }
                break;
            }
            case 174: {
                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                if (!pdPlantProcess.isProcessActiveAndStartedForCurrentPlant(174)) {
                    Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessStoreRouteChangesForSmartBarcodes.class));
                }
                break;
            }
            case 175: {

                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                loadFirstWorkstationCode(plantProcess.getPlant().getID());

                Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessCreatePutUpDocs.class));

                if (plantProcess.getStatus() == 6 || plantProcess.getStatus() == 3) {
                    plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                    return absLogProcessJob_id;
                }

                break;
            }
            case 176: {

                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                loadFirstWorkstationCode(plantProcess.getPlant().getID());

                Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessCreateDeliveryDocs.class));

                if (plantProcess.getStatus() == 6 || plantProcess.getStatus() == 3) {
                    plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                    return absLogProcessJob_id;
                }
                break;
            }

            case 177: {
                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                loadFirstWorkstationCode(plantProcess.getPlant().getID());

                Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessAutoSettlementPreviousWeek.class));

                if (plantProcess.getStatus() == 6 || plantProcess.getStatus() == 3) {
                    plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                    return absLogProcessJob_id;
                }

                break;
            }

            case 178: {
                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                // The write-off is skipped while the same process is already running for this
                // plant. The run then ends normally.
                if (!pdPlantProcess.isProcessActiveAndStartedForCurrentPlant(178)) {

                    Main.getBean(ProcessSmallValueWriteOff.class).execute(plantProcess);

                }
                break;
            }
            case 179: {

                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                loadFirstWorkstationCode(plantProcess.getPlant().getID());

                Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessERPImportUntaxedInvoices.class));

                if (plantProcess.getStatus() == 6 || plantProcess.getStatus() == 3) {
                    plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                    return absLogProcessJob_id;
                }
                break;

            }
            case 180: {

                // No session setup is done before these runner calls.
                Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(RemoveDuplicateFlag.class));
                break;

            }
            case 181: {
                Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessRouteFinalization.class));
                break;

            }
            case 182: {
                // This cleanup takes no plant process and is not limited to the process's plant.
                Main.getBean(DBToolSQLHelper.class).cleanupAuditTrailTables();
                break;
            }
            case 183: {
                loadPlantAndBuInfoIntoCurrentSession(plantProcess);

                loadFirstWorkstationCode(plantProcess.getPlant().getID());

                Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessGenerateWeighingTickets.class));

                if (plantProcess.getStatus() == 6 || plantProcess.getStatus() == 3) {
                    plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                    return absLogProcessJob_id;
                }
                break;
            }
            case 998: {

                Session dummySession148 = serverSessionMgr.createDummySession(plantProcess.getPlant());
                BusinessUnit firstBU148 = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
                dummySession148.setBusinessUnit(firstBU148);
                // The user id comes from the current session's user profile. The dummy session
                // created above is not started as a nested session, so it does not become the
                // current session.
                Main.getBean(ProcessUSPSImportExport.class).callImportContractPOProcedure(plantProcess, getSession().getSysUserProfile().getID());
                break;
            }

            case 999: {

                Session dummySession149 = serverSessionMgr.createDummySession(plantProcess.getPlant());
                BusinessUnit firstBU149 = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
                dummySession149.setBusinessUnit(firstBU149);
                Main.getBean(ProcessUSPSImportExport.class).callImportFedStripPOProcedure(plantProcess, getSession().getSysUserProfile().getID());
                break;
            }

        }


        // This shared check runs after the switch for every process id except those that already
        // returned early. When it matches, the status is saved and the method returns before the
        // post-script. A post-script therefore runs only for runs this check lets through.
        if (hasToLogAndReturn(plantProcess, col)) {
            plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);

            return absLogProcessJob_id;
        }

        // The post-script is phase 3 of ProcessDatabaseScript, after pre-script phase 1 and
        // scheduled-script phase 2. An exception from it is recorded as result 1 in the execution
        // log rather than thrown. The process then ends with status 5 instead of the normal
        // completion path.
        if (plantProcess.getPostScript() != null && plantProcess.getPostScript().isActive()) {
            DatabaseScriptExecution databaseScriptExecution = new DatabaseScriptExecution();
            databaseScriptExecution.setResult(0);
            try {
                Main.getBean(ProcessDatabaseScript.class).run(null, plantProcess, 3);
            } catch (Exception e) {
                databaseScriptExecution.setResult(1);
            }
            databaseScriptExecution.setDatabaseScript(plantProcess.getPostScript());
            // Shares the run-start timestamp with the pre-script record.
            databaseScriptExecution.setTimestamp(lastRun);

            pdDatabaseScriptExecution.create(databaseScriptExecution, plantProcess.getSystemUserID());

            // A failed post-script returns here, before the rollback check and the status
            // normalisation below. Status 5 is stored as is and is never replaced by 2.
            if (databaseScriptExecution.getResult() == 1) {
                plantProcess.setStatus(5);
                plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
                return absLogProcessJob_id;
            }
        }
        // Only for process ids 98, 99 and 137 does a status of 3 roll back the surrounding
        // transaction before the final status write. The credit card export/import and the
        // subcontractor route settlement therefore leave no partial changes behind. Every other
        // process keeps whatever its work wrote, even when it ends with status 3.
        if (plantProcess.getStatus() == 3 && (col == 99 || col ==
                98 || col == 137)) {

            // The rollback happens before the status update, which runs in a new transaction and
            // so is kept.
            Transaction.rollback();
        }
        // Any status below 3 counts as normal completion and is set to 2 before it is saved.
        // Statuses of 3 and above are saved unchanged, so a failure or special state set by the
        // process survives. In both branches the status is written through the new-transaction
        // update, so the final status is stored independently of the caller's transaction.
        if (plantProcess.getStatus() < 3) {
            plantProcess.setStatus(2);
            plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
        } else {
            plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
        }

        // Normal completion returns -1 unless process 87 set the log job id.
        return absLogProcessJob_id;
    }

}
