package obvatia.bl.applicationaccess;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceAppendix;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceJob;
import obvatia.bl.billing.InvoiceJobBusinessUnit;
import obvatia.bl.billing.InvoiceJobGenerator;
import obvatia.bl.billing.InvoiceJobSchedule;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.dal.applicationaccess.PDWebUserGridSettings;
import obvatia.dal.applicationaccess.PDWebUserSearchSettings;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceJob;
import obvatia.dal.billing.PDInvoiceJobBusinessUnit;
import obvatia.dal.billing.PDInvoiceJobSchedule;
import obvatia.dal.billing.PDRemitBatch;
import obvatia.dal.delivery.PDDeliveryHistory;
import obvatia.dal.delivery.PDWeighingTicket;
import obvatia.dal.garment.PDPurchaseOrderHeader;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;
import obvatia.util.SendReportsFromServer;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import org.springframework.stereotype.Service;

@Service
public class ApplicationAccessService extends GenericService {

    private PDInvoiceJob pdInvoiceJob;
    private PDPlantProcess pdPlantProcess;
    private PDInvoiceJobBusinessUnit pdInvoiceJobBusinessUnit;
    private PDInvoiceHeader pdInvoiceHeader;
    private PDWeighingTicket pdWeighingTicket;
    private PDWebUserGridSettings pdWebUserGridSettings;
    private PDPurchaseOrderHeader pdPurchaseOrderHeader;
    private PDWebUserSearchSettings pdWebUserSearchSettings;
    private PDInvoiceJobSchedule pdInvoiceJobSchedule;
    private PDDeliveryHistory pdDeliveryHistory;
    private PDRemitBatch pdRemitBatch;
    private ServerSessionMgr serverSessionMgr;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Returns a two-element list: index 0 is the total page count (Integer), index 1 is the list
     * of exported PDF file names. If the appendixes cannot be retrieved, or none exist, this gives
     * 0 and an empty list.
     */
    public ArrayList<?> exportInvoiceAppendixes(SendReportsFromServer sendReportsFromServer, InvoiceHeader ih, Language language, boolean filterOnCustomerLanguage, int copyNumber, String sysSettingWeighingUnit) {
        ArrayList<Object> returnedData = new ArrayList<>(2);
        int totalPages = 0;
        ArrayList<String> allPdfFiles = new ArrayList<>();
        ArrayList<InvoiceAppendix> appendixes = null;
        InvoiceAppendix invoiceAppendix = null;

        try {
            appendixes = retrieveInvoiceAppendixes(ih.getID());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            appendixes = null;
        }

        if (appendixes != null && !appendixes.isEmpty()) {
            for (Iterator<InvoiceAppendix> itIa = appendixes.iterator(); itIa.hasNext(); ) {
                invoiceAppendix = itIa.next();
                // Appendixes of type 18 are exported only on the first copy (copyNumber 0); for
                // later copies they are left out.
                if (invoiceAppendix.getInvoiceAppendixType() == 18 &&
                        copyNumber > 0) continue;
                try {
                    String aFileName = sendReportsFromServer.exportInvoiceAppendix(ih, invoiceAppendix, language, filterOnCustomerLanguage, ih.getDebtor().getNumber(), sysSettingWeighingUnit, null);
                    // Pages are counted only when a non-blank file name comes back. The count read
                    // is whatever the exporter recorded for its last export.
                    if (aFileName != null && !"".equalsIgnoreCase(aFileName.trim())) {
                        int aPages = sendReportsFromServer.getPageCount();
                        totalPages += aPages;
                        allPdfFiles.add(aFileName);
                    }
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
            }
        }

        returnedData.add(0, totalPages);
        returnedData.add(1, allPdfFiles);

        return returnedData;
    }

    private ArrayList<InvoiceAppendix> retrieveInvoiceAppendixes(long invoiceId) throws ServerArchipelException {
        ArrayList<InvoiceAppendix> cachedInvoiceAppendixes = null;
        SelectionCriteria sc = new SelectionCriteria();
        // Limits the appendixes to report type 2.
        sc.addCondition("reporttype", 2, Integer.valueOf(2), 9);
        cachedInvoiceAppendixes = pdInvoiceHeader.getAppendixesToPrintForInvoiceWithSC(invoiceId, sc, true, false, false);
        return cachedInvoiceAppendixes;
    }

    private void invoiceJob(PlantProcess plantprocess, BusinessUnit firstBU) throws ServerArchipelException {
        logger.info("Process InvoiceJob ");
        Timestamp startTimestamp = Timestamp.valueOf(LocalDateTime.now());
        ABSResourceBundle res = ABSResourceBundle.getBundle("InvoiceJob_Res", getSession().getLocale());
        Date startDate = Date.valueOf(LocalDate.now());
        boolean isCreateInvoice = false;
        String invoiceJobLogDir = systemSettingsAndModulesMgr.getStringSettingValue(plantprocess.getPlant(), "INVOICEJOBLOGDIR");
        logger.info("invoiceJobLogDir = " + invoiceJobLogDir);

        boolean settingStoreTestInvoiceJob = systemSettingsAndModulesMgr.getBooleanSettingValue(plantprocess.getPlant(), "STORETESTINVINVOICEJOB");

        int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant());

        // Retrieve the id of the related AbsLogProcessJob
        long absLogProcessJobID = -1;
        // The process-job ID is only looked up for a log destination of 0 or above other than 1;
        // otherwise -1 is passed to the log file and generator.
        if (settingLogDestination > -1 && settingLogDestination != 1) {
            AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
            if (absLogProcessJob != null) {
                absLogProcessJobID = absLogProcessJob.getID();
            }
        }

        ScheduledProcessLogFile logProcessInvoiceJob = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSStringUtils.getTimestampToString(plantprocess.getLastRun()), null, 3, absLogProcessJobID, settingLogDestination);
        try {
            ArrayList<InvoiceJobSchedule> invoicejobSchedules = pdInvoiceJob.getInvoiceJobScheduleForProcess(startDate);
            ArrayList<InvoiceJobSchedule> invoicejobSchedules_copy = new ArrayList<>();
            Hashtable<String, ArrayList<ScheduledProcessLogFile>> filesPerBU = new Hashtable<>();
            String folder = "";
            boolean existSQProcess = false;
            boolean useOldSQ = false;
            int i = 0;
            logProcessInvoiceJob.addMessageLinePlusNewLine(res.getString("msgInvJob_processing"));
            logProcessInvoiceJob.addMessageLinePlusNewLine(res.getString("msgStartDateTime") + " " + DateFormat.getDateTimeInstance().format(startTimestamp));
            // The loop runs until every schedule has been handled; only the else branch removes
            // entries, so a schedule blocked by a running SQ process keeps the loop alive, and the
            // thread waits rather than giving up.
            while (!invoicejobSchedules.isEmpty()) {
                // check if we need to use the old SQ routine
                InvoiceJobSchedule invoiceJobSchedule = invoicejobSchedules.get(i);
                InvoiceJob ij = new InvoiceJob(invoiceJobSchedule.getInvoiceJob().getID());
                pdInvoiceJobSchedule.load(invoiceJobSchedule);
                pdInvoiceJob.loadInfo(ij);
                // The old SQ routine is used only for invoice type 3 run with type 0; this decides
                // which SQ process check applies below.
                useOldSQ = (ij.getInvoiceType() == 3 && invoiceJobSchedule.getTypeRun() == 0);
                existSQProcess = pdPlantProcess.checkExistSQProcessForInvoiceJob(invoiceJobSchedule.getInvoiceJob(), useOldSQ);
                // A schedule whose SQ process already exists (and is not on the old SQ route) is
                // marked with status 6 and skipped for now; the index moves to the next schedule
                // so the others can still be processed in this pass.
                if (existSQProcess && !useOldSQ) {
                    Main.getBean(ApplicationAccessServiceProcessor.class).updateStatusInvoiceJobSchedule(6L, invoiceJobSchedule.getID());
                    i++;
                    // When every remaining schedule has been skipped in this pass, the thread
                    // sleeps 300000 ms (5 minutes) and starts over from the first entry. If the SQ
                    // processes never finish, this loop does not end.
                    if (invoicejobSchedules.size() == i) {
                        Thread.sleep(300000);
                        i = 0;
                    }

                } else {
                    Main.getBean(ApplicationAccessServiceProcessor.class).updateStatusInvoiceJobSchedule(2L, invoiceJobSchedule.getID());

                    // we create one invoice per business unit.
                    SelectionCriteria sc = new SelectionCriteria();
                    sc.addCondition("invoiceJob", 1, Long.valueOf(invoiceJobSchedule.getInvoiceJob().getID()), 9);
                    ArrayList<InvoiceJobBusinessUnit> invoiceJobBusinessUnits = pdInvoiceJobBusinessUnit.getCollection(sc);

                    if (invoiceJobBusinessUnits != null && !invoiceJobBusinessUnits.isEmpty()) {
                        pdInvoiceJob.loadDetails(ij);

                        logProcessInvoiceJob.addMessageLinePlusNewLine(res.getString("titleInvoiceJob") + " " + ij.getCode() + " " + ((invoiceJobSchedule.getTypeRun() != 0) ? res.getString("msgStep1") : res.getString("msgGenerate")) + " " + res.getString("msgStartAt") + " " + DateFormat.getDateTimeInstance().format(new Time(System.currentTimeMillis())));

                        invoiceJobSchedule.setInvoiceJob(ij);
                        for (Iterator<InvoiceJobBusinessUnit> it = invoiceJobBusinessUnits.iterator(); it.hasNext(); ) {
                            InvoiceJobBusinessUnit ijbu = it.next();
                            // A frequency of -999 means the business unit has none of its own; the
                            // cluster's frequency is then checked, where 0 means none.
                            boolean processForBU = pdInvoiceJob.getInvoiceFrequencyID(ijbu.getBusinessUnit().getID()) != -999;

                            if (!processForBU && invoiceJobSchedule.getInvoiceJob().getCluster() != null) {
                                processForBU = pdInvoiceJob.getInvoiceFrequencyFromCluster(invoiceJobSchedule.getInvoiceJob().getCluster().getID()) != 0;
                            }

                            if (processForBU) {
                                // Each business unit is generated inside its own nested dummy
                                // session bound to that unit's plant and business unit. The
                                // finally block always ends the nested session, even when
                                // generation throws.
                                Session ds = serverSessionMgr.createDummySession(ijbu.getBusinessUnit().getPlant());
                                try {
                                    ServerSessionMgr.startNestedSession(ds);
                                    ds.setBusinessUnit(ijbu.getBusinessUnit());
                                    InvoiceJobGenerator invoiceJobGenerator = Main.getBean(InvoiceJobGenerator.class);
                                    invoiceJobGenerator.setStartTimestamp(startTimestamp);
                                    isCreateInvoice = invoiceJobGenerator.generateInvoice(invoiceJobSchedule, ijbu, invoiceJobLogDir, absLogProcessJobID, settingStoreTestInvoiceJob);

                                    Hashtable<String, ArrayList<ScheduledProcessLogFile>> fbu = invoiceJobGenerator.getFilesPerBU();
                                    ArrayList<ScheduledProcessLogFile> files = null;
                                    // Files are grouped under the key "email||id" of the job
                                    // business unit, so units sharing an e-mail address stay
                                    // separate. Files from several schedules for the same unit are
                                    // added to one list.
                                    if (filesPerBU.containsKey(ijbu.getEmailAddress() + "||" + ijbu.getID())) {
                                        files = filesPerBU.get(ijbu.getEmailAddress() + "||" + ijbu.getID());
                                    } else {
                                        files = new ArrayList<>();
                                    }
                                    if (fbu.get(ijbu.getEmailAddress() + "||" + ijbu.getID()) != null) {
                                        files.addAll(fbu.get(ijbu.getEmailAddress() + "||" + ijbu.getID()));
                                    }
                                    filesPerBU.put(ijbu.getEmailAddress() + "||" + ijbu.getID(), files);
                                    // Only the folder from the last generator run is kept and
                                    // passed to closeInvoiceJob.
                                    folder = invoiceJobGenerator.getFolder();
                                } finally {
                                    ServerSessionMgr.endNestedSession();
                                }
                            }
                        }
                    }

                    // isCreateInvoice holds the result of the last business unit that was
                    // generated, and it is not reset between schedules. A schedule with no
                    // matching business units can therefore still get status 3 from an earlier
                    // schedule's result.
                    if (isCreateInvoice) {
                        Main.getBean(ApplicationAccessServiceProcessor.class).updateStatusInvoiceJobSchedule(3L, invoiceJobSchedule.getID());
                    }
                    invoicejobSchedules_copy.add(invoiceJobSchedule);
                    // Removing the handled schedule shrinks the list, so the index is reset to 0;
                    // the next pass starts again from the first schedule still waiting.
                    invoicejobSchedules.remove(invoiceJobSchedule);
                    i = 0;
                }

                // Commits happen per schedule only for non-zero run types; type 0 work is left to
                // the surrounding transaction.
                if (invoiceJobSchedule.getTypeRun() != 0) {
                    Transaction.commit();
                }
            }

            Hashtable<InvoiceJob, List<InvoiceJobSchedule>> allInvoiceJobSchedForInvJob = new Hashtable<>();
            for (Iterator<InvoiceJobSchedule> iterInvoiceJobSched = invoicejobSchedules_copy.iterator(); iterInvoiceJobSched.hasNext(); ) {
                InvoiceJobSchedule invoiceJobSched = iterInvoiceJobSched.next();
                // Status 4 is set only for run types other than 0 and 2.
                if (invoiceJobSched.getTypeRun() != 0 && invoiceJobSched.getTypeRun() != 2) {
                    Main.getBean(ApplicationAccessServiceProcessor.class).updateStatusInvoiceJobSchedule(4L, invoiceJobSched.getID());
                }
                List<InvoiceJobSchedule> invJobSchedForInvJob = new ArrayList<>();
                logProcessInvoiceJob.addMessageLinePlusNewLine(res.getString("titleInvoiceJob") + " " + invoiceJobSched.getInvoiceJob().getCode() + " " + res.getString("msgStep3") + " " + res.getString("msgStartAt") + " " + DateFormat.getDateTimeInstance().format(new Time(System.currentTimeMillis())));
                long invjobID = invoiceJobSched.getInvoiceJob().getID();
                // Schedules are grouped by invoice job ID. The lookup then uses the schedule's own
                // InvoiceJob object as the key, so it finds the list only if that object is equal
                // to the stored key. Otherwise a fresh list replaces the entry.
                for (Enumeration<InvoiceJob> allInvJob = allInvoiceJobSchedForInvJob.keys(); allInvJob.hasMoreElements(); ) {
                    InvoiceJob invoiceJob = allInvJob.nextElement();
                    if (invjobID == invoiceJob.getID()) {
                        invJobSchedForInvJob = allInvoiceJobSchedForInvJob.get(invoiceJobSched.getInvoiceJob());
                    }
                }
                invJobSchedForInvJob.add(invoiceJobSched);
                allInvoiceJobSchedForInvJob.put(invoiceJobSched.getInvoiceJob(), invJobSchedForInvJob);
                pdInvoiceJobSchedule.updateAfterGeneratingProcess(invoiceJobSched);
            }

            // The summary and closing step run once for all processed schedules, in a dummy
            // session for the process plant with the first business unit set.
            Session ds = serverSessionMgr.createDummySession(plantprocess.getPlant());
            try {
                ServerSessionMgr.startNestedSession(ds);
                ds.setBusinessUnit(firstBU);
                InvoiceJobGenerator invoiceJobGenerator = Main.getBean(InvoiceJobGenerator.class);
                // ********************* WRITE SUMMARY ************************
                invoiceJobGenerator.writeSummary(startTimestamp, allInvoiceJobSchedForInvJob, invoiceJobLogDir, absLogProcessJobID);
                if (filesPerBU != null) {
                    invoiceJobGenerator.setFilesPerBU(filesPerBU);
                }
                invoiceJobGenerator.setFolder(folder);
                invoiceJobGenerator.closeInvoiceJob(invoicejobSchedules_copy, logProcessInvoiceJob, settingStoreTestInvoiceJob);

            } finally {
                ServerSessionMgr.endNestedSession();
            }
        } catch (Exception e) {
            // Any failure stops the remaining work and is passed to the handler. The finally block
            // still ends the log file, and errors from ending it are handled separately so they do
            // not hide the first one.
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (logProcessInvoiceJob != null) {
                    logProcessInvoiceJob.end();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, " ");
            }
        }
    }

    private void processImportContractPurchaseOrder() throws SQLException {
        pdPurchaseOrderHeader.processImportContractPurchaseOrder();
    }

    private void processCloseRemitBatchPortal() throws ServerArchipelException {
        pdRemitBatch.closeAllRemitBatchPortal();
    }

    private void processDeliveredQuantitiesPlannedData(long plantId, long plantProcessId, long systemUserId) throws SQLException {
        pdDeliveryHistory.processDeliveredQuantitiesPlannedData(plantId, plantProcessId, systemUserId);
    }

    private void processRecalculateNormStockLevels(PlantProcess plantprocess) throws SQLException, ServerArchipelException {
        pdDeliveryHistory.processRecalculateNormStockLevels(plantprocess);
    }

    private void processRecalculateStandardDeliveries(PlantProcess plantprocess) throws SQLException, ServerArchipelException {
        pdDeliveryHistory.processRecalculateStandardDeliveries(plantprocess);
    }

    private void processFillSizeRatio(long plantId, long plantProcessId) throws SQLException {
        pdPlantProcess.processFillSizeRatio(plantId, plantProcessId);
    }

    private void processUpdateDeliveryVariationsLLG(long plantProcessId) throws SQLException {
        pdPlantProcess.processUpdateDeliveryDate(plantProcessId);
    }

    private void processScrutiny(long plantId, long plantProcessId) throws SQLException {
        pdPlantProcess.processScrutiny(plantId, plantProcessId);
    }

    private void processAddORDVToExistingPN(long plantId) throws SQLException {
        pdPlantProcess.processAddORDVToExistingPN(plantId);
    }

    private void processAutoCompleteCleanroomCharges(PlantProcess plantProcess) throws SQLException, ServerArchipelException {
        pdPlantProcess.processAutoCompleteCleanroomCharges(plantProcess);
    }

    public PrintQueueResidentialItem createResidentialPrinterQueueRecordFromWeb(PersistentObject po, long labelPrinterID, long labelLayoutID, long clientDeliveryNoteID, int quantity, String stationNumber) throws ServerArchipelException {
        return createResidentialPrinterQueueRecord(po, labelPrinterID, labelLayoutID, clientDeliveryNoteID, quantity, false, false, false, stationNumber, true);
    }

    private void processDetermineSlowFastMovers(long plantProcessId) throws SQLException {
        pdPlantProcess.processDetermineSlowFastMovers(plantProcessId);
    }

    public void processCompleteWeighingTickets(Plant plant) throws ServerArchipelException {
        try {
            // Plant departments are loaded only when the plant has none cached, before the tickets
            // are processed.
            if (ABSCollectionsUtils.isEmpty(plant.getAllPlantDepartments())) {
                plant.setAllPlantDepartments(genericLoadAll(plant.getID(), PlantDepartment.class));
            }
            // Tickets are selected for today's date and locked for update, so they can be
            // processed one by one, each in its own transaction.
            List<WeighingTicket> weighingTicketsNotProcessed = pdWeighingTicket.getCollectionForCleanUpAndBlockForUpdate(Date.valueOf(LocalDate.now()));
            for (WeighingTicket weighingTicket : weighingTicketsNotProcessed) {
                deliveryService.processWeighingTicketWithinTrans(weighingTicket);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    /**
     * Creates or updates the single grid setting for a user and page; an existing record only has
     * its value overwritten.
     */
    public void saveWebUserGridSettings(long webUserID, String page, String value) throws ServerArchipelException {
        try {
            WebUserGridSettings wugs = pdWebUserGridSettings.getByWebUserIDAndPage(webUserID, page);
            if (wugs != null) {
                wugs.setValue(value);
                pdWebUserGridSettings.store(wugs);
            } else {
                wugs = new WebUserGridSettings();
                wugs.setWebUser(new WEBUser(webUserID));
                wugs.setPage(page);
                wugs.setValue(value);
                pdWebUserGridSettings.create(wugs);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    /**
     * Creates or updates one search setting per user, page and property.
     */
    public void saveWebUserSearchSettings(long webUserID, String page, String property, String value) throws ServerArchipelException {
        try {
            WebUserSearchSettings wugs = pdWebUserSearchSettings.getByWebUserIDPageAndProperty(webUserID, page, property);
            if (wugs != null) {
                wugs.setValue(value);
                pdWebUserSearchSettings.store(wugs);
            } else {
                wugs = new WebUserSearchSettings();
                wugs.setWebUser(new WEBUser(webUserID));
                wugs.setPage(page);
                wugs.setProperty(property);
                wugs.setValue(value);
                pdWebUserSearchSettings.create(wugs);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    private void processFillWeightBasedDeliveryHistory(long plantId, long systemUserID, long plantProcessId) throws SQLException {
        pdPlantProcess.processFillWeightBasedDeliveryHistory(plantId, systemUserID, plantProcessId);
    }

}
