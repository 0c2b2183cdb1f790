/*
 * Runs a scheduled invoice job one business unit at a time and then closes the job. The public
 * generateInvoice opens the unit's log files, registers them for mailing in filesPerBU and hands
 * the work to a private overload. That overload drives InvoiceGeneratorPeriodical,
 * InvoiceFinalization, the consolidation in finalizeInvoice, cleanup, PDF export and the OK log,
 * and adds counts and totals onto the schedule and unit objects. After all units are done,
 * writeSummary writes and mails one summary log per job. closeInvoiceJob then mails the collected
 * unit logs, creates the next schedule with advanced dates and updates the status.
 */
package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.IScheduledProcessLogFile;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.invgen.InvoiceGeneratorPeriodical;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.applicationaccess.PDEmailSetting;
import obvatia.dal.billing.PDGenericInvoiceHeaderForExport;
import obvatia.dal.billing.PDInvoiceJobSchedule;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSEmailUtil;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;
import obvatia.util.SendReportsFromServer;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * A new instance is made for each bean lookup. The per-run fields filesPerBU, folder, emailSetting
 * and noOfChildInvoices therefore live only on the instance that runs the batch. closeInvoiceJob
 * reads filesPerBU and folder as generateInvoice left them, so both calls must go to the same
 * instance, or the state must be handed over through setFilesPerBU and setFolder.
 */
@Service
@Scope(value = "prototype")

public class InvoiceJobGenerator extends AbstractInvoiceGenerator_OldMechanism {

    /**
     * Separator placed between the resource texts and values in the summary and close-job log
     * lines.
     */
    public static final String SPACE = " ";

    /**
     * Name part of the per-unit OK log. writeLogOkInvoiceJob writes the unit's result lines into
     * it. The field is protected and not final, so a subclass can change the name before
     * generateInvoice runs.
     */
    protected String OK_PROCESSING_FILE_NAME = "OK";

    /**
     * Name part used by writeSummary for each job's summary log, including the "None_" log written
     * when no job is present.
     */
    public static final String SUMMARY_FILE_NAME = "Summary";

    /**
     * Produces the invoice appendixes in exportInvoices, for child invoices of consolidated
     * customers and for ordinary periodical invoices.
     */
    private ApplicationAccessService applicationAccessService;

    /**
     * Persists the follow-up schedule built in closeInvoiceJob and writes the status change in
     * updateStatus.
     */
    private PDInvoiceJobSchedule pdInvoiceJobSchedule;

    /**
     * Queried in getEmailSetting with plant and document-type criteria. Exactly one result row is
     * required.
     */
    private PDEmailSetting pdEmailSetting;

    /**
     * Marks in one batch the invoices that exportInvoices produced as a PDF for customers who
     * receive invoices by email.
     */
    private PDGenericInvoiceHeaderForExport pdGenericInvoiceHeaderForExport;


    /**
     * This counter is reset at the start of each business unit's run. It adds up across the
     * finalizeInvoice calls made for that unit, and generateInvoice copies the total into the
     * business unit.
     */
    private int noOfChildInvoices = 0;

    /**
     * Maps the key "emailAddress||unitID" to the log files to mail for that address and unit.
     * generateInvoice appends to the list and closeInvoiceJob sends it. String concatenation turns
     * a null address into the text "null", and both sides build the key the same way.
     */
    protected Hashtable<String, ArrayList<ScheduledProcessLogFile>> filesPerBU = new Hashtable<>();

    /**
     * Used in every log file name and in the OK log's start line. It must be set through
     * setStartTimestamp before generateInvoice or writeSummary runs, or those names and lines get
     * null.
     */
    private Timestamp startTimestamp;

    /**
     * One sender shared by sendLogs and sendSummary. getEmailSetting configures its server, port,
     * credentials and STARTTLS before either one sends.
     */
    MailSender mailSender = new MailSender();

    /**
     * Cached email template. sendLogs loads it only while it is null, so the first plant's setting
     * serves every later call. sendSummary reloads it on each call.
     */
    EmailSetting emailSetting = null;

    /**
     * Stays -1 until generateInvoice stores the caller's value. The private overload passes this
     * field, not a parameter, to finalizeInvoices.
     */
    private long absLogProcessJobID = -1;

    /**
     * Directory of the current unit's log files, derived in generateInvoice. sendLogs joins it
     * with each log name to find the files to attach.
     */
    private String folder = "";

    /**
     * Formats amounts in the OK and summary logs with no grouping and at most six fractional
     * digits. postConstruct switches rounding to HALF_UP, so 7.0 prints as "7" and 2.25 prints as
     * "2.25".
     */
    DecimalFormat df = new DecimalFormat("###########.######");

    /**
     * Source of the plant-level settings PDFEXPORTPATH, WEIGHTUNIT and the mail settings, and of
     * the AXAPTADK module check in finalizeInvoice.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @Override
    @PostConstruct
    public void postConstruct() throws ServerArchipelException {
        super.postConstruct();
        df.setRoundingMode(RoundingMode.HALF_UP);
        this.res = ABSResourceBundle.getBundle("InvoiceGenerator_Res", ABSStringUtils.getLocale(session.getCurrentLanguage().getCode()));
    }

    /**
     * Prepares the logs for one business unit of a schedule and runs the private overload. It
     * returns true when no exception reaches this method and false after one has been logged. The
     * finally block ends the processing, missing-price, not-processed, OK and not-closed-batches
     * logs on both paths.
     */
    public boolean generateInvoice(InvoiceJobSchedule invoiceJobSched,
                                          InvoiceJobBusinessUnit ijbu, String invoiceJobLogDir, long absLogProcessJobID,
                                          boolean settingStoreTestInvoiceJob)
            throws ServerArchipelException {

        // The unit is read only for its code, which goes into every log file name.
        BusinessUnit bu = ijbu.getBusinessUnit();

        // Stored on the field because the private overload and finalizeInvoices take the job ID
        // from this field.
        this.absLogProcessJobID = absLogProcessJobID;
        File fileLogProcessing = null;
        ScheduledProcessLogFile logProcessing = null;
        ScheduledProcessLogFile logMissingPrices = null;
        ScheduledProcessLogFile logNotProcessedNotes = null;
        ScheduledProcessLogFile logNotInvoicedActivities = null;
        ScheduledProcessLogFile logOkProcessing = null;
        ScheduledProcessLogFile logNotClosedBatches = null;
        ScheduledProcessLogFile logNotInvoicedCustomers = null;

        try {
            // A plain File built with the same directory, job code, name part, unit code and start
            // time as logProcessing. Its only use is to derive folder below.
            fileLogProcessing = createLogFileForInvoiceJob(invoiceJobLogDir, invoiceJobSched.getInvoiceJob().getCode(),
                    PROCESSING_FILE_NAME, bu.getCode(), startTimestamp);

            logProcessing = createNewLogFileForInvoiceJob(invoiceJobLogDir, invoiceJobSched.getInvoiceJob().getCode(),
                    PROCESSING_FILE_NAME, bu.getCode(), startTimestamp, absLogProcessJobID);

            logMissingPrices = createNewLogFileForInvoiceJob(invoiceJobLogDir, invoiceJobSched.getInvoiceJob().getCode(),
                    MISSING_PRICE_FILE_NAME, bu.getCode(), startTimestamp, absLogProcessJobID);
            initLogMissingPricesInvoiceJob(logMissingPrices);

            logNotProcessedNotes = createNewLogFileForInvoiceJob(invoiceJobLogDir,
                    invoiceJobSched.getInvoiceJob().getCode(), NOT_PROCESSED_FILE_NAME, bu.getCode(), startTimestamp,
                    absLogProcessJobID);
            initLogNotProcessedNotes(logNotProcessedNotes);

            // The not-closed-batches log exists only when the inherited hasPWBBasis flag is set.
            // Otherwise it stays null, is passed on as null and is skipped in the finally block.
            if (hasPWBBasis) {
                logNotClosedBatches = createNewLogFileForInvoiceJob(invoiceJobLogDir,
                        invoiceJobSched.getInvoiceJob().getCode(), NOT_CLOSED_BATCHES_FILE_NAME, bu.getCode(), startTimestamp,
                        absLogProcessJobID);
                initLogNotClosedBatches(logNotClosedBatches);
            }

            // This same object is attached to ijbu below. writeLogOkInvoiceJob, reached through
            // the private overload, reaches it again through ijbu.getFileLogOk().
            logOkProcessing = createNewLogFileForInvoiceJob(invoiceJobLogDir, invoiceJobSched.getInvoiceJob().getCode(),
                    OK_PROCESSING_FILE_NAME, bu.getCode(), startTimestamp, absLogProcessJobID);

            logNotInvoicedActivities = createNewLogFileForInvoiceJob(invoiceJobLogDir,
                    invoiceJobSched.getInvoiceJob().getCode(), NOT_INVOICED_ACTIVITTIES_FILE_NAME, bu.getCode(), startTimestamp,
                    absLogProcessJobID);
            initLogNotProcessedNotes(logNotInvoicedActivities);

            logNotInvoicedCustomers = createNewLogFileForInvoiceJob(invoiceJobLogDir,
                    invoiceJobSched.getInvoiceJob().getCode(), NOT_INVOICED_ACTIVITTIES_FILE_NAME, bu.getCode(), startTimestamp,
                    absLogProcessJobID);
            initLogNotInvoicedCustomers(logNotInvoicedCustomers);

            // These inherited counters are reset for each unit, so counts from a unit processed
            // earlier by this instance do not carry into this unit's logs.
            noOfMissingPrices = 0;
            noOfNotProcessedNotes = 0;
            noOfNotClosedBatches = 0;

            // Removes the first occurrence of the processing log's name plus ".log" from the
            // absolute path and keeps the directory part. sendLogs later rebuilds file paths from
            // this directory.
            this.folder = fileLogProcessing.getAbsolutePath().replaceFirst(logProcessing
                    .getLogFileName() + ".log", "");
            // Rebuilds the job's unit list. The entry whose ID equals ijbu's ID gets the OK log,
            // and every entry is kept in its order. ijbu is set as well because it may be a
            // different object with the same ID, and writeSummary walks the job's list.
            ArrayList invoiceJobBusinessUnits = new ArrayList();
            Iterator<InvoiceJobBusinessUnit> itInvoiceJobBusinessUnits = invoiceJobSched.getInvoiceJob()
                    .getAllInvoiceJobBusinessUnits().iterator();

            while (itInvoiceJobBusinessUnits.hasNext()) {
                InvoiceJobBusinessUnit invoiceJobBusinessUnit = itInvoiceJobBusinessUnits.next();
                if (ijbu.getID() == invoiceJobBusinessUnit.getID()) {
                    invoiceJobBusinessUnit.setFileLogOk(logOkProcessing);
                    ijbu.setFileLogOk(logOkProcessing);
                }
                invoiceJobBusinessUnits.add(invoiceJobBusinessUnit);
            }

            invoiceJobSched.getInvoiceJob().setAllInvoiceJobBusinessUnits(invoiceJobBusinessUnits);

            // Only the missing-price, not-processed and OK logs are queued for mailing. The other
            // logs are written but never attached.
            ArrayList<ScheduledProcessLogFile> logFiles = new ArrayList();
            logFiles.add(logMissingPrices);
            logFiles.add(logNotProcessedNotes);
            logFiles.add(logOkProcessing);

            String emailAddress = ijbu.getEmailAddress();

            ArrayList<ScheduledProcessLogFile> files = new ArrayList();

            // Files are queued when an address is set and either the run type is 0 with the unit's
            // simulation flag, or the run type is 1 with its generation flag. Run type 2 is queued
            // regardless of the address. For example, type 1 with only the simulation flag set
            // queues nothing.
            if ((emailAddress != null && ((invoiceJobSched.getTypeRun() == 0 && ijbu.isSimulationRun())
                    || (invoiceJobSched.getTypeRun() == 1 && ijbu.isGenerationRun())))
                    || invoiceJobSched.getTypeRun() == 2) {
                // Appends to an existing list under the same key. Several schedules for the same
                // address and unit handled by this instance therefore build one combined
                // attachment list.
                if (filesPerBU.containsKey(emailAddress + "||" + ijbu.getID())) {
                    files = filesPerBU.get(emailAddress + "||" + ijbu.getID());
                } else {
                    files = new ArrayList();
                }
                files.addAll(logFiles);
                filesPerBU.put(emailAddress + "||" + ijbu.getID(), files);
            }

            // A RuntimeException from the overload reaches the catch below and makes this method
            // return false. Other exceptions are handled inside the overload, so the result is
            // true after them.
            this.generateInvoice(invoiceJobSched, ijbu, logProcessing, logMissingPrices, logNotProcessedNotes,
                    settingStoreTestInvoiceJob, logNotInvoicedActivities, logNotClosedBatches, logNotInvoicedCustomers);

            return true;
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_"));
        } finally {
            // All the end() calls share one try, so an exception while ending one log skips the
            // logs after it and is only logged.
            try {
                if (logProcessing != null) {
                    logProcessing.end();
                }

                if (logMissingPrices != null) {
                    logMissingPrices.end();
                }

                if (logNotProcessedNotes != null) {
                    logNotProcessedNotes.end();
                }

                if (logOkProcessing != null) {
                    logOkProcessing.end();
                }

                if (logNotClosedBatches != null) {
                    logNotClosedBatches.end();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log"));
            }
        }
        return false;
    }

    /**
     * Generates, finalizes, consolidates, cleans up and exports the invoices of one business unit.
     * It then adds the unit's counts and totals to ijbu, to the schedule and to the job's unit
     * list, and writes the OK log. Run type 0 stops after generation and counting. Other run types
     * finalize, and type 2 runs in revenue mode.
     */
    private void generateInvoice(
                                        InvoiceJobSchedule invoiceJobSched,
                                        InvoiceJobBusinessUnit ijbu, ScheduledProcessLogFile logProcessing,
                                        ScheduledProcessLogFile logMissingPrices, ScheduledProcessLogFile logNotProcessedNotes,
                                        boolean settingStoreTestInvoiceJob, ScheduledProcessLogFile logNotInvoicedActivities,
                                        ScheduledProcessLogFile logNotClosedBatches, ScheduledProcessLogFile logNotInvoicedCustomers)
            throws Exception {

        // Reset for each unit. finalizeInvoice adds to noOfChildInvoices, and invoiceCreated is
        // replaced by the generator's list further down.
        this.invoiceCreated = new ArrayList<InvoiceHeader>();
        this.noOfChildInvoices = 0;

        // Only run type 0 is a simulation. This flag goes to the generator and to
        // finalizeInvoices.
        boolean simulationJob = true;
        if (invoiceJobSched.getTypeRun() != 0) {
            simulationJob = false;
        }
        // When the inherited initialisation returns false, the unit is left without output. The
        // public caller still returns true in that case.
        if (!initializeGeneralData(null, logProcessing, false)) {
            return;
        }

        Cluster cluster = invoiceJobSched.getInvoiceJob().getCluster();

        // A cluster's frequency takes precedence over the job's own frequency. The same choice is
        // repeated in finalizeInvoice and closeInvoiceJob.
        InvoiceFrequency invFrequency = invoiceJobSched.getInvoiceJob().getCluster() != null
                ? invoiceJobSched.getInvoiceJob().getCluster().getInvoiceFrequency()
                : invoiceJobSched.getInvoiceJob().getInvoiceFrequency();

        Date cutOffDate = invoiceJobSched.getCutOffDate();
        Date fromDate = invoiceJobSched.getFromDate();
        Date toDate = invoiceJobSched.getToDate();
        Date invoiceDate = invoiceJobSched.getInvoiceDate();
        Date fromDateInAdvance = invoiceJobSched.getFromDateNextPeriod();
        Date toDateInAdvance = invoiceJobSched.getToDateNextPeriod();
        // Run type 2 switches generation, finalization, week statistics and cleanup to revenue
        // mode and skips the PDF export.
        boolean generateRevenueInvoices = (invoiceJobSched.getTypeRun() == 2);

        // A missing cut-off date is derived only when an in-advance start exists.
        // getDefaultCutOffDate then returns the day before that start, or null when no frequency
        // is known.
        if (cutOffDate == null) {
            if (fromDateInAdvance != null)
                cutOffDate = getDefaultCutOffDate(invFrequency, fromDateInAdvance);
        }

        try {
            // The customer and client ranges 0 to 999999999999 with the "all" flags set cover
            // every customer. The BU, cluster and frequency limit the selection.
            InvoiceParametersForPeriodicalInvoiceDTO dto = new InvoiceParametersForPeriodicalInvoiceDTO();
            dto.setCallbackobject(null);
            dto.setInvoiceBU(ijbu.getBusinessUnit());
            dto.setCluster(cluster);
            dto.setInvoiceFrequency(invFrequency);
            dto.setMinCustomerNo(0L);
            dto.setMaxCustomerNo(999999999999L);
            dto.setAllCustomers(true);
            dto.setCutOffDate(cutOffDate);
            dto.setInvoiceDate(invoiceDate);
            dto.setFromDate(fromDate);
            dto.setToDate(toDate);
            dto.setFromDateInAdvance(fromDateInAdvance);
            dto.setToDateInAdvance(toDateInAdvance);
            dto.setExcludeCustomersInCluster(invoiceJobSched.getInvoiceJob().isExcludeCustomersIncluster());
            dto.setPwbCustomers(true);
            dto.setPwbSelection(invoiceJobSched.getResidentialServices());
            dto.setPwbClients(invoiceJobSched.isClientInvoices());
            dto.setMinClientNo(0L);
            dto.setMaxClientNo(999999999999L);
            dto.setAllClients(true);
            dto.setSimulationJob(simulationJob);
            dto.setRunFromInvoiceJob(true);
            dto.setGenerateRevenueInvoices(generateRevenueInvoices);

            // A fresh generator bean for each unit. It receives this unit's log files before
            // doGenerate, so its messages go into these files.
            InvoiceGeneratorPeriodical invoiceGenerator = Main.getBean(InvoiceGeneratorPeriodical.class);

            invoiceGenerator.setLogFilesForInvoiceJob(logProcessing, logNotInvoicedActivities, logMissingPrices,
                    logNotProcessedNotes, logNotClosedBatches, logNotInvoicedCustomers);

            invoiceGenerator.doGenerate(null, dto);

            // The generator's list of created headers becomes invoiceCreated. The rest of this
            // method and removeRevenueInvoices read it from here.
            this.invoiceCreated = (ArrayList) invoiceGenerator.getInvoiceEntities().getInvoiceCreated();

            showMessage(null, logProcessing, "All customers were processed for invoice creation !!! ");

            ArrayList invoiceHeadersID = new ArrayList();
            double totalAmountExclVATforBU = 0;
            double totalAmountInclVATforBU = 0;
            InvoiceHeader invoiceHeader;

            // Totals are added in double and rounded only once at the end, with
            // ABSNumberUtils.round and precision argument 3. The including-VAT total adds up
            // getPreBilledAmount, not a separate VAT total.
            if (this.invoiceCreated != null) {
                for (int k = 0; k < this.invoiceCreated.size(); k++) {
                    invoiceHeader = (InvoiceHeader) this.invoiceCreated.get(k);
                    invoiceHeadersID.add(Long.valueOf(invoiceHeader.getID()));
                    totalAmountInclVATforBU = totalAmountInclVATforBU + invoiceHeader.getPreBilledAmount();
                    totalAmountExclVATforBU = totalAmountExclVATforBU + invoiceHeader.getTotalAmountExclVAT();
                }

                showMessage(null, logProcessing, "Invoices Created : " + this.invoiceCreated.size());

                totalAmountInclVATforBU = ABSNumberUtils.round(totalAmountInclVATforBU, 3);
                totalAmountExclVATforBU = ABSNumberUtils.round(totalAmountExclVATforBU, 3);
            }

            try {
                // Created invoices are linked to the schedule ID for every non-simulation run, and
                // for simulation runs when the test-job store setting is on. A failure is only
                // logged and the run goes on.
                if ((invoiceJobSched.getTypeRun() != 0 || settingStoreTestInvoiceJob) && !invoiceHeadersID.isEmpty()) {
                    this.pdInvoiceHeader.updateInvoiceJob(invoiceHeadersID, invoiceJobSched.getID());
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "INVOICEJOBSCHEDULE_ID can not be set to one invocieheader_id");
            }

            int noOfInvoiceCreated = 0;

            // Copies the count and totals onto the job list's entry for this unit, in the same
            // rebuild pattern as the public method. With no invoices the list keeps its earlier
            // values.
            if (this.invoiceCreated != null && !this.invoiceCreated.isEmpty()) {
                noOfInvoiceCreated = this.invoiceCreated.size();

                ArrayList invoiceJobBusinessUnits = new ArrayList();
                Iterator<InvoiceJobBusinessUnit> itInvoiceJobBusinessUnits = invoiceJobSched.getInvoiceJob()
                        .getAllInvoiceJobBusinessUnits().iterator();

                while (itInvoiceJobBusinessUnits.hasNext()) {
                    InvoiceJobBusinessUnit invoiceJobBusinessUnit = itInvoiceJobBusinessUnits.next();
                    if (ijbu.getID() == invoiceJobBusinessUnit.getID()) {
                        invoiceJobBusinessUnit.setNoOfInvoiceCreated(noOfInvoiceCreated);
                        invoiceJobBusinessUnit.setTotalAmountInclVATforBU(totalAmountInclVATforBU);
                        invoiceJobBusinessUnit.setTotalAmountExclVATforBU(totalAmountExclVATforBU);
                    }
                    invoiceJobBusinessUnits.add(invoiceJobBusinessUnit);
                }

                invoiceJobSched.getInvoiceJob().setAllInvoiceJobBusinessUnits(invoiceJobBusinessUnits);
            }

            if (invoiceJobSched.getTypeRun() != 0) {
                InvoiceFinalization invoiceFinalization = Main.getBean(InvoiceFinalization.class);

                if ((this.invoiceCreated != null) && (!this.invoiceCreated.isEmpty())) {
                    ArrayList<InvoiceHeader> allFinalizedInvoices = new ArrayList();
                    ArrayList finalizedNormalInvoices = null;
                    try {
                        // Normal finalization. It takes the cluster ID or 0, and the job frequency
                        // ID or 0. The start is cutOffDate when the schedule has a from date,
                        // otherwise the next-period start. The end is the schedule's to date, else
                        // the next-period end. A failure is logged and finalizedNormalInvoices
                        // stays null.
                        finalizedNormalInvoices = invoiceFinalization.finalizeInvoices(null, this.invoiceCreated,
                                invoiceJobSched.getInvoiceJob().getCluster() != null
                                        ? invoiceJobSched.getInvoiceJob().getCluster().getID()
                                        : 0L,
                                invoiceJobSched.getInvoiceJob().getInvoiceFrequency() != null
                                        ? invoiceJobSched.getInvoiceJob().getInvoiceFrequency().getID()
                                        : 0L,
                                -1L, -1L, invoiceJobSched.getFromDate() != null ? cutOffDate
                                        : invoiceJobSched.getFromDateNextPeriod(),
                                true, false, false, true, invoiceJobSched.getToDate() != null ? invoiceJobSched
                                        .getToDate() : invoiceJobSched.getToDateNextPeriod(),
                                true, false, -1L, -1L, false, false, simulationJob,
                                absLogProcessJobID, null, generateRevenueInvoices, false, false);

                        if (finalizedNormalInvoices != null) {
                            allFinalizedInvoices.addAll(finalizedNormalInvoices);
                        }
                    } catch (Exception e) {
                        ExceptionHandlerServer.handleWithLogOnly(e, "Finalizing invoice error ! ");
                    }

                    // Week statistics for the normal invoices run when the module flag is set or
                    // in revenue mode. A null or empty result only adds a note to the processing
                    // log.
                    if (hasWeekStatistics || generateRevenueInvoices) {
                        try {
                            if ((finalizedNormalInvoices != null) && (!finalizedNormalInvoices.isEmpty())) {
                                pdWeekStatistics.fillWeekStatistics(finalizedNormalInvoices, generateRevenueInvoices);
                            } else {
                                showMessage(null, logProcessing, "NO finalized normal invoices found to write to WEEKSTATISTICS! ");
                            }

                            showMessage(null, logProcessing,
                                    "ENDED 'STEP4&5: Empty the current period and Fill the WeekStatistics'. END Time: ");
                        } catch (Exception ex) {
                            showErrorMessage(null, logProcessing,
                                    "Error while filling WeekStatistics table" + ex.getMessage() + "  Check error log!");
                            ExceptionHandlerServer.handleWithLogOnly(ex, "Error while filling WeekStatistics table");
                        }
                    }

                    // Consolidation looks the invoices up by the schedule ID that updateInvoiceJob
                    // wrote above. For a simulation run with the store setting off, that link is
                    // not written.
                    ArrayList consolidatedInvoices = finalizeInvoice(invoiceJobSched, ijbu);
                    allFinalizedInvoices.addAll(consolidatedInvoices);

                    // The normal and consolidated lists are exported separately. The normal list
                    // can be null here when finalization threw.
                    if (invoiceJobSched.isExportRevenue()) {
                        ExportRevenueInvoices exportRevenueInvoices = Main.getBean(ExportRevenueInvoices.class);
                        exportRevenueInvoices.exportInvoices(null, finalizedNormalInvoices, consolidatedInvoices);
                    }

                    // The schedule's own week-statistics flag covers the consolidated invoices.
                    // Revenue mode is passed again from the run type.
                    if ((invoiceJobSched.isWeekStatistics())) {
                        try {
                            pdWeekStatistics.fillWeekStatistics(consolidatedInvoices, invoiceJobSched.getTypeRun() == 2);
                        } catch (Exception ex) {
                            ExceptionHandlerServer.handleWithLogOnly(ex, "Error while ExportWeekStatistics");
                        }
                    }

                    // The combined finalized list decides whether cleanup makes one pass or two.
                    removeRevenueInvoices(invoiceJobSched, logProcessing, cluster, invoiceDate, allFinalizedInvoices);

                    // PDF export is skipped in revenue mode. A ServerArchipelException from the
                    // export is written to the processing log and does not stop the run.
                    if (!generateRevenueInvoices) {
                        try {
                            exportInvoices(allFinalizedInvoices, ijbu);
                        } catch (ServerArchipelException ex) {
                            showMessage(null, logProcessing, "Error while exporting invoices: " + ex.getMessage());
                        }
                    }

                    if (!(allFinalizedInvoices.isEmpty())) {

                        // Sorts by invoice number, lowest first, so the first and last entries
                        // give the range. For numbers 105, 101 and 103 the range becomes 101 to
                        // 105.
                        Collections.sort(allFinalizedInvoices, (o1, o2) -> {
                            if(o1.getInvoiceNumber() == o2.getInvoiceNumber()){
                                return 0;
                            }
                            if (o1.getInvoiceNumber() > o2.getInvoiceNumber()){
                                    return 1;
                            }else {
                                return -1;
                            }
                        });

                        ijbu.setFirstInvNo(allFinalizedInvoices.get(0).getInvoiceNumber());
                        ijbu.setLastInvNo((allFinalizedInvoices.get(allFinalizedInvoices.size() - 1))
                                .getInvoiceNumber());
                    }

                    // Adds to the schedule's running count, so the total grows across all units of
                    // the schedule.
                    invoiceJobSched.setInvoiceCreated(
                            invoiceJobSched.getInvoiceCreated() + this.invoiceCreated.size());

                }

                // Set on every non-simulation run. Both values are 0 when nothing was created.
                ijbu.setNoOfChildInvoices(this.noOfChildInvoices);
                ijbu.setNoOfInvoiceCreated(noOfInvoiceCreated);

            } else {
                // A simulation run only counts what was created. No finalization, cleanup or
                // export happens.
                if (this.invoiceCreated != null && !this.invoiceCreated.isEmpty()) {
                    invoiceJobSched.setInvoiceCreated(
                            invoiceJobSched.getInvoiceCreated() + this.invoiceCreated.size());

                    invoiceJobSched.setInvoiceFailed(invoiceJobSched.getInvoiceFailed());
                    ijbu.setNoOfInvoiceCreated(this.invoiceCreated.size());
                }
            }

            // Unit totals stay 0 when nothing was created. The schedule totals add each unit in
            // turn: units with 100.5 and 200 add 300.5 to the schedule's previous value.
            ijbu.setTotalAmountInclVATforBU(totalAmountInclVATforBU);
            ijbu.setTotalAmountExclVATforBU(totalAmountExclVATforBU);

            invoiceJobSched.setTotalValueInclVAT(
                    invoiceJobSched.getTotalValueInclVAT() + ijbu.getTotalAmountInclVATforBU());

            invoiceJobSched.setTotalValueExclVAT(
                    invoiceJobSched.getTotalValueExclVAT() + ijbu.getTotalAmountExclVATforBU());

            // Written after every total and invoice range above is set, because the OK log reads
            // them back from ijbu.
            writeLogOkInvoiceJob(startTimestamp, ijbu);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }

    }

    /**
     * Runs CleanupInvoices for the job's cluster (or -1), the job frequency ID (or -1) and every
     * customer and client number, up to the schedule's to date or its next-period end. Nothing
     * runs when invoiceCreated is empty.
     */
    public void removeRevenueInvoices(InvoiceJobSchedule invoiceJobSched, ScheduledProcessLogFile logProcessing,
                                             Cluster cluster, Date invoiceDate, ArrayList finalizedNormalInvoices)
            throws ServerArchipelException {

        if (this.invoiceCreated != null && !this.invoiceCreated.isEmpty()) {
            // Action type 2 when the passed finalized list has entries, otherwise 1. For example,
            // three finalized invoices give 2, and a null or empty list gives 1.
            int cleanActionType = finalizedNormalInvoices != null && !finalizedNormalInvoices.isEmpty()
                    ? 2
                    : 1;
            Main.getBean(CleanupInvoices.class).cleanupInvoices(null,
                    cleanActionType, cluster != null ? cluster.getID() : -1L,
                    invoiceJobSched.getInvoiceJob().getInvoiceFrequency() != null
                            ? invoiceJobSched.getInvoiceJob().getInvoiceFrequency().getID()
                            : -1L,
                    0L, 999999999999L, -1L, -1L, invoiceDate,
                    invoiceJobSched.getToDate() != null ? invoiceJobSched.getToDate()
                            : invoiceJobSched.getToDateNextPeriod(),
                    true, true, true, invoiceJobSched.getResidentialServices(), true, true, true, 0L,
                    999999999999L, true);

            // a second cleanup pass with action type 1 follows the first one
            if (cleanActionType == 2) {
                cleanActionType = 1;
                Main.getBean(CleanupInvoices.class).cleanupInvoices(null,
                        cleanActionType, cluster != null ? cluster.getID() : -1L,
                        invoiceJobSched.getInvoiceJob().getInvoiceFrequency() != null
                                ? invoiceJobSched.getInvoiceJob().getInvoiceFrequency().getID()
                                : -1L,
                        0L, 999999999999L, -1L, -1L, invoiceDate,
                        invoiceJobSched.getToDate() != null ? invoiceJobSched.getToDate()
                                : invoiceJobSched.getToDateNextPeriod(),
                        true, true, true, invoiceJobSched.getResidentialServices(), true, true, true, 0L,
                        999999999999L, true);
            }
        } else {
            // Only a processing-log note is written, because invoiceCreated is null or empty.
            showMessage(null, logProcessing,
                    " 'Step6: Remove the revenue invoices' : No invoices were generated so nothing to clean up! ");
        }
    }

    /**
     * Renders a PDF for each finalized invoice and marks the emailable ones in one batch at the
     * end. Language, layout and appendixes depend on the customer's billing info and language.
     */
    protected void exportInvoices(ArrayList<InvoiceHeader> allFinalizedInvoices, InvoiceJobBusinessUnit ijbu)
            throws ServerArchipelException {
        ArrayList<Long> invoicesForEmail = new ArrayList();
        // Returns before any plant setting is read or the report sender is set up.
        if (allFinalizedInvoices.isEmpty()) {
            return;
        }

        // The plant's language is the default for every invoice of this unit.
        Language plantLanguage = this.pdLanguage.getLanguageCode(ijbu.getBusinessUnit().getPlant().getLanguage().getID());
        String pdfExportPath = this.systemSettingsAndModulesMgr.getStringSettingValue(ijbu.getBusinessUnit().getPlant(),"PDFEXPORTPATH");

        SendReportsFromServer sendReportsFromServer = Main.getBean(SendReportsFromServer.class);
        // One report sender, set up once with the plant's PDF export path, serves the whole batch.
        sendReportsFromServer.initialize(pdfExportPath, 0);

        Iterator<InvoiceHeader> it = allFinalizedInvoices.iterator();

        while (it.hasNext()) {
            InvoiceHeader ih = it.next();
            // Customer data is read for each invoice. getCustomerBillingInfo can be null, and in
            // that case the customer is neither emailed nor consolidated.
            Customer cust = (Customer) this.pdInvoiceHeader.getCustomerInfoForPrint(ih.getID());

            boolean sendInvoiceByEmail = false;
            if (cust.getCustomerBillingInfo() != null) {
                sendInvoiceByEmail = cust.getCustomerBillingInfo().isSendInvoiceByEmail();
            }

            boolean filterOnCustomerLanguage = false;
            // Each invoice starts from the plant language, replaced by the customer's language
            // when that language translates descriptions.
            Language language = plantLanguage;
            if (cust.getLanguage().isTranslateDescription()) {
                language = cust.getLanguage();
                filterOnCustomerLanguage = true;
            }

            // The consolidated layout depends on the customer's billing flag, not on the invoice.
            boolean isConsolidated = cust.getCustomerBillingInfo() != null
                    && cust.getCustomerBillingInfo().isConsolidatedInvoice();
            try {
                // Each invoice gets its own report run ID, which the following export calls use.
                long reportRunID = sendReportsFromServer.createReportParamForPeriodicalInvoice(ih.getID(), 0);
                // The weighing-unit setting is read again for each invoice and goes only to the
                // appendix export.
                String sysSettingWeighingUnit = this.systemSettingsAndModulesMgr.getStringSettingValue(ijbu.getBusinessUnit().getPlant(),"WEIGHTUNIT");

                String pdfInvoiceFileName = null;
                if (isConsolidated) {
                    // An invoice whose parent ID is its own ID is the consolidated parent and is
                    // exported without appendixes. A child gets the child layout plus appendixes.
                    if (ih.getParentInvoiceHeaderID() == ih.getID()) {
                        pdfInvoiceFileName = sendReportsFromServer.exportConsolidatedInvoice(ih, reportRunID,
                                language.getCode());
                    } else {
                        pdfInvoiceFileName = sendReportsFromServer.exportConsolidatedInvoiceChild(ih, reportRunID,
                                language.getCode());

                        applicationAccessService.exportInvoiceAppendixes(sendReportsFromServer, ih,
                                language, filterOnCustomerLanguage, 0, sysSettingWeighingUnit);
                    }
                } else {
                    pdfInvoiceFileName = sendReportsFromServer.exportPeriodicalInvoice(ih, reportRunID,
                            language.getCode(), false, null);

                    applicationAccessService.exportInvoiceAppendixes(sendReportsFromServer, ih,
                            language, filterOnCustomerLanguage, 0, sysSettingWeighingUnit);
                }

                // Queued only when an exported file name came back and the customer receives
                // invoices by email.
                if (pdfInvoiceFileName != null && sendInvoiceByEmail) {
                    invoicesForEmail.add(Long.valueOf(ih.getID()));

                }
            } catch (Exception e) {
                // The first failure ends the loop. PDFs already written stay on disk, and the
                // email-status update below does not run for any invoice of the batch.
                throw new ServerArchipelException(e.getMessage(), e);
            }
        }

        if (invoicesForEmail != null && !invoicesForEmail.isEmpty()) {
            // One call marks every queued invoice.
            this.pdGenericInvoiceHeaderForExport.updateInvoiceHeaderEmailStatus(invoicesForEmail);
        }
    }

    /**
     * Loads the schedule's invoices for this unit and groups those of debtors with a consolidated
     * billing flag by debtor. It runs InvoiceConsolidatedGenerator once per debtor and returns all
     * consolidated invoices it produced. Errors are logged and the invoices collected so far are
     * returned.
     */
    public ArrayList finalizeInvoice(InvoiceJobSchedule invoiceJobSched, InvoiceJobBusinessUnit ijbu)
            throws ServerArchipelException {

        ArrayList allFinalizedInvoices = new ArrayList();
        // Checked once so the per-debtor Axapta export below does not query the module again.
        boolean hasAxaptaDK = systemSettingsAndModulesMgr.hasModule(ABSModules.AXAPTADK);

        try {
            try {
                ArrayList invoiceHeaders;

                ArrayList finalInvoices = null;

                // The flag false is passed through to the lookup by schedule and unit.
                invoiceHeaders = this.pdInvoiceHeader.getInvoiceHeadersForSchedule(invoiceJobSched.getID(),
                        ijbu.getBusinessUnit().getID(), false);

                ArrayList invoiceHeadersID = new ArrayList();

                Hashtable consolidateInvoices = new Hashtable();
                ArrayList invoiceFinalizeConsolidate = new ArrayList();
                InvoiceHeader ih;
                // Grouping uses the debtor Customer object as the Hashtable key. Two invoices
                // share a group only when their debtor objects are equal under Customer's equals
                // and hashCode.
                for (int k = 0; k < invoiceHeaders.size(); k++) {

                    ih = (InvoiceHeader) invoiceHeaders.get(k);
                    Customer customer = ih.getCustomer();
                    // Billing info has to be loaded before the consolidated check reads it through
                    // getDebtor.
                    this.pdCustomer.loadCustomerInfoForInvoice(customer);
                    if (customer.getDebtor().getCustomerBillingInfo() != null
                            && customer.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice()) {
                        ArrayList invoiceChild = null;
                        if (consolidateInvoices.containsKey(customer.getDebtor())) {
                            invoiceChild = (ArrayList) consolidateInvoices.get(customer.getDebtor());
                        } else {
                            invoiceChild = new ArrayList();
                        }
                        // A child header is fully loaded and given its loaded customer before the
                        // consolidation step receives it.
                        pdInvoiceHeader.load(ih);
                        ih.setCustomer(customer);
                        invoiceChild.add(ih);
                        consolidateInvoices.put(customer.getDebtor(), invoiceChild);
                    } else {
                        if (ih.getInvoiceBusinessUnit().getID() == (ijbu.getBusinessUnit()).getID()) {
                            invoiceHeadersID.add(Long.valueOf(((InvoiceHeader) invoiceHeaders.get(k)).getID()));
                        }
                    }
                }

                Enumeration debtors = consolidateInvoices.keys();
                // Adds the number of debtor groups, not child invoices: five child invoices for
                // two debtors add 2.
                this.noOfChildInvoices = this.noOfChildInvoices + consolidateInvoices.size();
                int index = 1;
                while (debtors.hasMoreElements()) {

                    Customer debtor = (Customer) debtors.nextElement();
                    // The debtor gets both loads because the consolidation step needs its full
                    // data.
                    pdCustomer.loadInfo(debtor);
                    pdCustomer.loadCustomerInfoForInvoice(debtor);
                    ArrayList childInvoices = (ArrayList) consolidateInvoices.get(debtor);
                    // A new bean for each debtor. Its line types are set up before
                    // processCustomer.
                    InvoiceConsolidatedGenerator invoiceFinalizeConsolid = Main
                            .getBean(InvoiceConsolidatedGenerator.class);
                    invoiceFinalizeConsolid.initializeInvoiceLineTypes();
                    invoiceFinalizeConsolidate = invoiceFinalizeConsolid.processCustomer(null, debtor,
                            invoiceJobSched.getInvoiceDate(), invoiceJobSched.getInvoiceJob().getCluster(),
                            invoiceJobSched.getInvoiceJob().getCluster() != null
                                    ? invoiceJobSched.getInvoiceJob().getCluster().getInvoiceFrequency()
                                    : invoiceJobSched.getInvoiceJob().getInvoiceFrequency(),
                            false, childInvoices, invoiceJobSched.getTypeRun() == 2, invoiceJobSched.getID(),
                            invoiceJobSched.isWeekStatistics());

                    // A null or empty result adds nothing, and the Axapta export and numbering
                    // below are skipped for that debtor.
                    if (invoiceFinalizeConsolidate != null) {
                        allFinalizedInvoices.addAll(invoiceFinalizeConsolidate);
                    }

                    if (invoiceFinalizeConsolidate == null || invoiceFinalizeConsolidate.isEmpty()) {
                        continue;
                    }

                    try {
                        // With the module active, each consolidated invoice is re-posted when the
                        // lookup finds it. A failure is logged and the next debtor is still
                        // processed.
                        if (hasAxaptaDK) {
                            Iterator ith = invoiceFinalizeConsolidate.iterator();
                            while (ith.hasNext()) {
                                ih = (InvoiceHeader) ith.next();
                                List<InvoiceHeader> ihList = pdInvoiceHeader
                                        .getExportResendPostingToAxapta(ih.getID());
                                if (ihList != null && !ihList.isEmpty()) {
                                    pdInvoiceHeader.export_AxaptaDK(ihList.get(0));
                                }
                            }
                        }

                    } catch (Exception e) {
                        ExceptionHandlerServer.handleWithLogOnly(e,
                                this.res.getString("ExportResendPostingToAxapta failed"));
                    }

                    // index stays 1, so firstInvNo is filled only while it is still 0. lastInvNo
                    // is overwritten with each debtor's first consolidated invoice number, so it
                    // ends with the debtor the enumeration yields last.
                    if (this.invoiceFinalization != null) {
                        if (index == 1) {
                            if (this.invoiceFinalization.getFirstInvNo() == 0) {
                                this.invoiceFinalization.setFirstInvNo(
                                        ((InvoiceHeader) invoiceFinalizeConsolidate.get(0)).getInvoiceNumber());
                            }
                        }
                        this.invoiceFinalization
                                .setLastInvNo(((InvoiceHeader) invoiceFinalizeConsolidate.get(0)).getInvoiceNumber());
                    }
                }
                return allFinalizedInvoices;

            } catch (ServerArchipelException ex) {
                // A ServerArchipelException is logged here and the invoices finalized so far are
                // returned below.
                ExceptionHandlerServer.handleWithLogOnly(ex, "Finalize Invoices from InvoiceJOB ");
            }
        } catch (Throwable ex) {
            // any other failure returns the invoices finalized so far
            ExceptionHandlerServer.handleWithLogOnly(new Exception(ex), "Finalize Invoices from InvoiceJOB ");
        }

        return allFinalizedInvoices;
    }

    /**
     * Writes the start time, end time, invoice and child counts, the including-VAT total and the
     * invoice range into the unit's OK log, then ends that log. Nothing is written when no OK log
     * is attached to ijbu.
     */
    public void writeLogOkInvoiceJob(Timestamp startTimestamp, InvoiceJobBusinessUnit ijbu) {
        IScheduledProcessLogFile logOkForBusinessUnit = null;
        try {
            logOkForBusinessUnit = ijbu.getFileLogOk();

            if (logOkForBusinessUnit != null) {
                addToLogForInvoiceJob(logOkForBusinessUnit, res.getString("Start_date") + " " + startTimestamp);

                // The end time is taken when the lines are written, not when finalization
                // finished.
                Timestamp endTimestamp = Timestamp.valueOf(LocalDateTime.now());

                addToLogForInvoiceJob(logOkForBusinessUnit, res.getString("End_date") + endTimestamp);

                // The child count is added only when above 0. For example, 12 invoices and 3 child
                // invoices give one line with both counts, and 12 with 0 children give only the
                // first count.
                addToLogForInvoiceJob(logOkForBusinessUnit,
                        res.getString("Number_of_invoices") + ": "
                                + ijbu.getNoOfInvoiceCreated()
                                + (ijbu.getNoOfChildInvoices() > 0
                                ? (" " + res.getString("Number_of_child_invoices") + ": "
                                + ijbu.getNoOfChildInvoices())
                                : ""));

                // Uses df, so 1500.0 appears as "1500".
                addToLogForInvoiceJob(logOkForBusinessUnit,
                        res.getString("total_amount_generated") + df.format(ijbu.getTotalAmountInclVATforBU()));

                addToLogForInvoiceJob(logOkForBusinessUnit,
                        res.getString("first_inv_no") + ijbu.getFirstInvNo());

                addToLogForInvoiceJob(logOkForBusinessUnit,
                        res.getString("last_inv_no") + ijbu.getLastInvNo());
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Finalize Invoices from InvoiceJOB ");
        } finally {
            try {
                if (logOkForBusinessUnit != null) {
                    logOkForBusinessUnit.end();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log"));
            }
        }
    }

    /**
     * Writes one summary log per job from the counts collected on each schedule's unit list and
     * mails the summary files grouped by the job's summary address. With no jobs, a single "None_"
     * summary is written and nothing is mailed.
     */
    public void writeSummary(Timestamp startTimestamp, Hashtable allInvoiceJobSchedForInvJob,
                                    String invoiceJobLogDir, long absLogProcessJobID) {

        // The pattern prints hour 14 and minute 5 as "14h05" after the day, month and year.
        SimpleDateFormat sdfLog = new SimpleDateFormat("dd-MM-yyyy HH'h'mm");
        Hashtable summaryForInvJob = new Hashtable();
        Enumeration allInvJob = allInvoiceJobSchedForInvJob.keys();
        File fileLogSummary = null;
        ScheduledProcessLogFile logSummary = null;
        String logMask = sdfLog.format(startTimestamp);

        // The empty case writes its lines and returns before any email code runs.
        if (allInvoiceJobSchedForInvJob.isEmpty()) {
            logSummary = createNewLogFileForInvoiceJob(invoiceJobLogDir, "None_",
                    SUMMARY_FILE_NAME, "", startTimestamp, absLogProcessJobID);

            addToLogForInvoiceJob(logSummary, res.getString("Start_date") + SPACE + logMask  + "\n");
            addToLogForInvoiceJob(logSummary, res.getString("No_invoice_job_defined"));
            return;
        }

        while (allInvJob.hasMoreElements()) {
            InvoiceJob invoiceJob = (InvoiceJob) allInvJob.nextElement();
            // The File with the same name parts as logSummary is what gets attached to the mail.
            fileLogSummary = createLogFileForInvoiceJob(invoiceJobLogDir, invoiceJob.getCode(), SUMMARY_FILE_NAME, "",
                    startTimestamp);

            logSummary = createNewLogFileForInvoiceJob(invoiceJobLogDir,
                    invoiceJob.getCode(),
                    SUMMARY_FILE_NAME, "", startTimestamp, absLogProcessJobID);

            addToLogForInvoiceJob(logSummary,
                    res.getString("Invoice_job") + ": " + invoiceJob.getCode() + SPACE + invoiceJob.getDescription());

            addToLogForInvoiceJob(logSummary, res.getString("Start_date") + SPACE +logMask + "\n");

            // Every schedule of the job lists all units of its job, so a job with two schedules
            // lists each unit twice.
            ArrayList allInvoiceJobSched = (ArrayList) allInvoiceJobSchedForInvJob.get(invoiceJob);
            Iterator it = allInvoiceJobSched.iterator();
            while (it.hasNext()) {
                InvoiceJobSchedule invoiceJobSched = (InvoiceJobSchedule) it.next();
                List invoiceJobBusinessUnit = invoiceJobSched.getInvoiceJob().getAllInvoiceJobBusinessUnits();

                if (invoiceJobBusinessUnit != null) {
                    Iterator itIjBu = invoiceJobBusinessUnit.iterator();
                    while (itIjBu.hasNext()) {

                        addToLogForInvoiceJob(logSummary, "\n");
                        InvoiceJobBusinessUnit ijbu = (InvoiceJobBusinessUnit) itIjBu.next();

                        addToLogForInvoiceJob(logSummary,
                                res.getString("Business_Unit") + ": "  + ijbu.getBusinessUnit().getCode()
                                        + SPACE + ijbu.getBusinessUnit().getDescription());

                        addToLogForInvoiceJob(logSummary, res.getString("Number_of_invoices") + ": "
                                + ijbu.getNoOfInvoiceCreated());
                        addToLogForInvoiceJob(logSummary,
                                res.getString("Number_of_invoices_failed") + SPACE + ijbu.getNoOfInvoiceFailed());
                        addToLogForInvoiceJob(logSummary,
                                res.getString("total_amount_generated") + SPACE + res.getString("excluding_VAT")
                                        + df.format(ijbu.getTotalAmountExclVATforBU()) + SPACE
                                        + res.getString("including_VAT") + df.format(ijbu.getTotalAmountInclVATforBU()));
                    }
                }
            }

            // The summary log is ended before its file is attached.
            try {
                if (logSummary != null) {
                    logSummary.end();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log"));
            }

            // summaryForInvJob keeps its entries across jobs. A later job with the same address
            // adds its file to the earlier list.
            String emailAddressSummary = invoiceJob.getEmailAddressSummary();

            ArrayList summaryfiles = null;

            if ((!summaryForInvJob.isEmpty()) && (emailAddressSummary != null)
                    && (summaryForInvJob.containsKey(emailAddressSummary))) {
                summaryfiles = (ArrayList) summaryForInvJob.get(emailAddressSummary);
            } else {
                summaryfiles = new ArrayList();

            }

            if (summaryfiles != null) {
                summaryfiles.add(fileLogSummary);
            }

            // The loop walks every address gathered so far, not just this job's, and sends each
            // address its whole list on every pass.
            if (emailAddressSummary != null && summaryfiles != null) {
                summaryForInvJob.put(emailAddressSummary, summaryfiles);
                Enumeration emailAddresses = summaryForInvJob.keys();
                try {
                    while (emailAddresses.hasMoreElements()) {

                        String emailAddress = (String) emailAddresses.nextElement();
                        // Mail settings come from the session's current business unit plant, not
                        // from the job's units.
                        sendSummary(session.getCurrentBusinessUnit().getPlant(), emailAddress,
                                (ArrayList) summaryForInvJob.get(emailAddress));
                    }
                } catch (Exception ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Send Summary from InvoiceJOB " + ex.getMessage());
                }
            } else {
                // A job without a summary address only leaves a log entry. Its file stays in
                // summaryForInvJob under no key.
                ExceptionHandlerServer.handleWithLogOnly(null,
                        "No  emailAddressSummary from InvoiceJOB defined invoicejobID = " + invoiceJob.getID());
            }
        }
    }

    /**
     * First mails each unit's collected logs. For each schedule it then logs the close step,
     * creates the next schedule when auto-scheduling is on and the job is active, and updates the
     * status. Any exception is logged and stops the schedules not yet reached.
     */
    public void closeInvoiceJob(ArrayList invoiceJobSchedules, ScheduledProcessLogFile logProcessInvoiceJob,
                                       boolean settingStoreTestInvoiceJob)
            throws ServerArchipelException {

        try {
            ABSResourceBundle resInvoiceJob = ABSResourceBundle.getBundle("InvoiceJob_Res", session.getLocale());

            // The mailing pass looks units up with the same "emailAddress||ID" key that
            // generateInvoice used.
            Iterator it1 = invoiceJobSchedules.iterator();
            while (it1.hasNext()) {
                InvoiceJobSchedule invoiceJobSchedule = (InvoiceJobSchedule) it1.next();

                Iterator it2 = invoiceJobSchedule.getInvoiceJob().getAllInvoiceJobBusinessUnits().iterator();
                while (it2.hasNext()) {
                    InvoiceJobBusinessUnit ijbu = (InvoiceJobBusinessUnit) it2.next();
                    if (filesPerBU.containsKey(ijbu.getEmailAddress() + "||" + ijbu.getID())) {
                        ArrayList<ScheduledProcessLogFile> files = filesPerBU
                                .get(ijbu.getEmailAddress() + "||" + ijbu.getID());
                        sendLogs(ijbu.getBusinessUnit().getPlant(), ijbu.getEmailAddress(), files);
                    }
                }
            }

            Iterator it = invoiceJobSchedules.iterator();
            while (it.hasNext()) {
                InvoiceJobSchedule invoiceJobSchedule = (InvoiceJobSchedule) it.next();

                // The time is printed with the default date-time format of the current millis.
                logProcessInvoiceJob.addMessageLinePlusNewLine(
                        resInvoiceJob.getString("titleInvoiceJob") + SPACE
                        + invoiceJobSchedule.getInvoiceJob().getCode()
                        + SPACE + resInvoiceJob.getString("msgStep4") + SPACE
                        + resInvoiceJob.getString("msgStartAt")
                        + SPACE + DateFormat.getDateTimeInstance().format(new Time(System.currentTimeMillis())));

                InvoiceFrequency invFreq = null;
                int jobDay = 0;

                // The job frequency (the cluster's or the job's own) drives the cut-off and
                // next-period dates. The run frequency chosen below drives processing and invoice
                // dates.
                InvoiceFrequency invoiceJobFreq = invoiceJobSchedule.getInvoiceJob().getCluster() != null
                        ? invoiceJobSchedule.getInvoiceJob().getCluster().getInvoiceFrequency()
                        : invoiceJobSchedule.getInvoiceJob().getInvoiceFrequency();
                pdInvoiceFrequency.load(invoiceJobFreq);

                // Run type 0 uses the simulation run frequency and job day, and every other type
                // uses the generation run values.
                if (invoiceJobSchedule.getTypeRun() == 0) {
                    invFreq = invoiceJobSchedule.getInvoiceJob().getSimulationRunFrequency();
                } else {
                    invFreq = invoiceJobSchedule.getInvoiceJob().getGenerationRunFrequency();
                }

                // Without a run frequency no next schedule is created, but updateStatus still
                // runs.
                if (invFreq != null) {
                    pdInvoiceFrequency.load(invFreq);

                    if (invoiceJobSchedule.getTypeRun() == 0) {
                        jobDay = invoiceJobSchedule.getInvoiceJob().getSimulationRunJobDay();
                    } else {
                        jobDay = invoiceJobSchedule.getInvoiceJob().getGenerationRunJobDay();
                    }

                    if ((invoiceJobSchedule.isAutoScheduleNextRun()) && (invoiceJobSchedule.getInvoiceJob().isActive())) {
                        InvoiceJobSchedule invoiceJobSchedule_New = new InvoiceJobSchedule();
                        invoiceJobSchedule_New.setInvoiceJob(invoiceJobSchedule.getInvoiceJob());
                        // The next processing date is computed from the run frequency's ID and the
                        // job day.
                        invoiceJobSchedule_New
                                .setProcessingDate(getNextProcessingDate(invoiceJobSchedule.getProcessingDate(),
                                        jobDay, (int) invFreq.getID()));
                        invoiceJobSchedule_New.setTypeRun(invoiceJobSchedule.getTypeRun());
                        invoiceJobSchedule_New.setPriority(invoiceJobSchedule.getPriority());
                        invoiceJobSchedule_New.setStatus((byte) 1);
                        invoiceJobSchedule_New.setAutoScheduleNextRun(invoiceJobSchedule.isAutoScheduleNextRun());
                        invoiceJobSchedule_New.setExportRevenue(invoiceJobSchedule.isExportRevenue());
                        invoiceJobSchedule_New.setWeekStatistics(invoiceJobSchedule.isWeekStatistics());
                        invoiceJobSchedule_New.setClientInvoices(invoiceJobSchedule.isClientInvoices());
                        invoiceJobSchedule_New.setResidentialServices(invoiceJobSchedule.getResidentialServices());

                        // Which dates are carried forward depends on the invoice type. An invoice
                        // type other than 1, 2 or 3 leaves every period date of the new schedule
                        // unset.
                        switch (invoiceJobSchedule.getInvoiceJob().getInvoiceType()) {
                            case 1:
                                // The cut-off moves one job-frequency step. A monthly frequency
                                // snaps it to the last day of that month.
                                invoiceJobSchedule_New
                                        .setCutOffDate(invoiceJobFreq.isMonthly()
                                                ? ABSDateUtils.getDateLastDayOfMonth(
                                                invoiceJobFreq.getNextDateForFrequency(
                                                        invoiceJobSchedule.getCutOffDate(), 1))
                                                : invoiceJobFreq.getNextDateForFrequency(
                                                invoiceJobSchedule.getCutOffDate(), 1));
                                invoiceJobSchedule_New.setFromDate(null);
                                invoiceJobSchedule_New.setToDate(null);
                                invoiceJobSchedule_New.setFromDateNextPeriod(null);
                                invoiceJobSchedule_New.setToDateNextPeriod(null);
                                invoiceJobSchedule_New.setWeeksInAdvance((short) 0);
                                invoiceJobSchedule_New.setCorrections(false);
                                invoiceJobSchedule_New.setGenerateCreditInvoice(false);
                                break;
                            case 2:
                                invoiceJobSchedule_New.setCutOffDate(null);

                                // With the test-job store setting on and the simulation frequency
                                // equal to the job's frequency (or the cluster's when the job has
                                // none), the period always moves forward.
                                if ((settingStoreTestInvoiceJob) && (((invoiceJobSchedule.getInvoiceJob()
                                        .getInvoiceFrequency() != null)
                                        && (invoiceJobSchedule.getInvoiceJob().getInvoiceFrequency()
                                        .equals(invoiceJobSchedule.getInvoiceJob()
                                                .getSimulationRunFrequency())))
                                        || ((invoiceJobSchedule.getInvoiceJob().getInvoiceFrequency() == null)
                                        && (invoiceJobSchedule.getInvoiceJob().getCluster() != null)
                                        && (invoiceJobSchedule.getInvoiceJob().getCluster()
                                        .getInvoiceFrequency() != null)
                                        && (invoiceJobSchedule.getInvoiceJob().getCluster()
                                        .getInvoiceFrequency()
                                        .equals(invoiceJobSchedule.getInvoiceJob()
                                                .getSimulationRunFrequency()))))) {

                                    // The new period starts the day after the old end and ends one
                                    // run-frequency step after the old end.
                                    invoiceJobSchedule_New.setFromDate(
                                            ABSDateUtils.getDatePlusDays(invoiceJobSchedule.getToDate(), 1));

                                    invoiceJobSchedule_New.setToDate(invFreq.getNextDateForFrequency(
                                            invoiceJobSchedule.getToDate(), 1));
                                } else {
                                    // Otherwise the period moves only when compareSQLDates gives
                                    // below 0 for the old next-period end against the new
                                    // processing date. In every other case the old from and to
                                    // dates are copied.
                                    if (ABSDateUtils.compareSQLDates(
                                            invoiceJobSchedule.getToDateNextPeriod(),
                                            invoiceJobSchedule_New.getProcessingDate()) < 0) {
                                        invoiceJobSchedule_New.setFromDate(
                                                ABSDateUtils.getDatePlusDays(invoiceJobSchedule.getToDate(), 1));

                                        invoiceJobSchedule_New.setToDate(invFreq.getNextDateForFrequency(
                                                invoiceJobSchedule.getToDate(), 1));
                                    } else {
                                        invoiceJobSchedule_New.setFromDate(invoiceJobSchedule.getFromDate());
                                        invoiceJobSchedule_New.setToDate(invoiceJobSchedule.getToDate());
                                    }
                                }

                                invoiceJobSchedule_New.setFromDateNextPeriod(null);
                                invoiceJobSchedule_New.setToDateNextPeriod(null);
                                invoiceJobSchedule_New.setWeeksInAdvance((short) 0);
                                invoiceJobSchedule_New.setCorrections(false);
                                invoiceJobSchedule_New.setGenerateCreditInvoice(false);
                                break;
                            case 3:
                                // In-advance schedules clear the normal period and carry only the
                                // next-period dates.
                                invoiceJobSchedule_New.setCutOffDate(null);
                                invoiceJobSchedule_New.setFromDate(null);
                                invoiceJobSchedule_New.setToDate(null);

                                if ((settingStoreTestInvoiceJob) && (((invoiceJobSchedule.getInvoiceJob()
                                        .getInvoiceFrequency() != null)
                                        && (invoiceJobSchedule.getInvoiceJob().getInvoiceFrequency()
                                        .equals(invoiceJobSchedule.getInvoiceJob()
                                                .getSimulationRunFrequency())))
                                        || ((invoiceJobSchedule.getInvoiceJob().getInvoiceFrequency() == null)
                                        && (invoiceJobSchedule.getInvoiceJob().getCluster() != null)
                                        && (invoiceJobSchedule.getInvoiceJob().getCluster()
                                        .getInvoiceFrequency() != null)
                                        && (invoiceJobSchedule.getInvoiceJob().getCluster()
                                        .getInvoiceFrequency()
                                        .equals(invoiceJobSchedule.getInvoiceJob()
                                                .getSimulationRunFrequency()))))) {

                                    // The next period is moved with the job frequency, not the run
                                    // frequency.
                                    setNextDates(invoiceJobSchedule_New, invoiceJobFreq, invoiceJobSchedule.getToDateNextPeriod());

                                } else {
                                    if (ABSDateUtils.compareSQLDates(
                                            invoiceJobSchedule.getToDateNextPeriod(),
                                            invoiceJobSchedule_New.getProcessingDate()) < 0) {

                                        setNextDates(invoiceJobSchedule_New, invoiceJobFreq, invoiceJobSchedule.getToDateNextPeriod());

                                    } else {
                                        invoiceJobSchedule_New.setFromDateNextPeriod(
                                                invoiceJobSchedule.getFromDateNextPeriod());

                                        invoiceJobSchedule_New.setToDateNextPeriod(
                                                invoiceJobSchedule.getToDateNextPeriod());
                                    }
                                }

                                // Recomputed from the new next-period dates, so the
                                // weeks-in-advance value matches the period just set.
                                invoiceJobSchedule_New
                                        .setWeeksInAdvance((short) getNoOfWeeksInBetween(invoiceJobSchedule_New));
                                invoiceJobSchedule_New.setCorrections(invoiceJobSchedule.isCorrections());
                                invoiceJobSchedule_New
                                        .setGenerateCreditInvoice(invoiceJobSchedule.isGenerateCreditInvoice());
                        }

                        // The invoice date moves one run-frequency step. The counters and totals
                        // below start at 0 for the new schedule.
                        invoiceJobSchedule_New
                                .setInvoiceDate(invFreq.getNextDateForFrequency(invoiceJobSchedule.getInvoiceDate(), 1));
                        invoiceJobSchedule_New.setStartTimestamp(null);
                        invoiceJobSchedule_New.setEndTimestamp(null);
                        invoiceJobSchedule_New.setInvoiceCreated(0);
                        invoiceJobSchedule_New.setInvoiceFailed(0);
                        invoiceJobSchedule_New.setTotalValueExclVAT(0);
                        invoiceJobSchedule_New.setTotalValueInclVAT(0);
                        this.pdInvoiceJobSchedule.create(invoiceJobSchedule_New);
                    }
                }

                // Runs for every schedule, whether or not a follow-up was created.
                updateStatus(invoiceJobSchedule);
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Close InvoiceJob for InvoiceJOB ");
        }
    }

    /**
     * Only run type 0 gets status 5 here. Other run types are left unchanged by this method.
     */
    public void updateStatus(InvoiceJobSchedule invoiceJobSchedule) throws ServerArchipelException {
        if (invoiceJobSchedule.getTypeRun() == 0) {
            this.pdInvoiceJobSchedule.updateStatus(5L, invoiceJobSchedule.getID());
        }
    }

    /**
     * Attaches the named log files from folder and mails them to toEmail, with the cached
     * template's CC, BCC, sender, subject and body. Every failure is only logged.
     */
    public void sendLogs(Plant plant, String toEmail, ArrayList filesToSend)
            throws ServerArchipelException {
        try {
            // Loaded only once for each instance, so later plants reuse the first plant's setting.
            if (this.emailSetting == null) {
                this.emailSetting = this.getEmailSetting(plant);
            }

            if (this.emailSetting == null) {
                ExceptionHandlerServer.handleWithLogOnly(new Exception(),
                        "Failed to get email settings of type DOC_INVOICE_JOB_CHECKLIST for plant_id =  "
                                + plant.getID() + " ! Logs will not be sent!");
                return;
            }

            boolean error = false;
            ArrayList<String> listFilesToSend = new ArrayList();
            String fileNameToSend = "";

            // A null list sends no attachments. An empty list does the same.
            for (int j = 0; (filesToSend != null) && (j < filesToSend.size()); j++) {

                fileNameToSend = ((ScheduledProcessLogFile) filesToSend.get(j)).getLogFileName();
                File file = new File(this.folder + File.separatorChar + fileNameToSend + ".log");

                // The first missing or unreadable file stops the whole mail, and the exception
                // text names that file.
                if ((!file.exists()) || (!file.canRead())) {
                    error = true;
                    break;
                }

                listFilesToSend.add(this.folder + File.separatorChar + fileNameToSend + ".log");
            }

            if (error) {
                throw new Exception(fileNameToSend + " doesn't exist or cannot be read!");
            }

            ABSEmailUtil absEmailUtil = Main.getBean(ABSEmailUtil.class);

            String[] to = absEmailUtil.getEmailAddresses(toEmail);
            String[] cc = absEmailUtil.getEmailAddresses(this.emailSetting.getToCC());
            String[] bcc = absEmailUtil.getEmailAddresses(this.emailSetting.getToBCC());

            String[] fileVector = null;
            if (!listFilesToSend.isEmpty()) {
                fileVector = new String[listFilesToSend.size()];
                for (int i = 0; i < listFilesToSend.size(); i++) {
                    fileVector[i] = (listFilesToSend.get(i));
                }
            }

            // The template's delay is a sleep in milliseconds before sending. A delay of 0 skips
            // it.
            if (this.emailSetting.getDelay() != 0) {
                Thread.sleep(this.emailSetting.getDelay());
            }

            this.mailSender.sendEmail(to, cc, bcc, this.emailSetting.getFromAccount(), this.emailSetting.getSubject(),
                    this.emailSetting.getBody(), fileVector);
        } catch (Exception ex) {

            ExceptionHandlerServer.handleWithLogOnly(ex, "Send Logs from InvoiceJOB " + ex.getMessage());
        }
    }

    /**
     * Advances a processing date by the step tied to the frequency ID, then shifts it to the job
     * day. A null date comes back null, and an ID not listed leaves the date as it was before the
     * job-day shift.
     */
    private Date getNextProcessingDate(Date currentDate, int jobDay, int invoiceFrequencyID) {
        if (currentDate == null) {
            return currentDate;
        }
        Date newProcessingDate = currentDate;

        // IDs 10 to 80 add weeks (1, 2, 3, 4, 8, 12, 16, 26, 52). ID 105 adds 15 days. IDs 110 to
        // 171 add months (1, 2, 3, 4, 6, 12), with pairs sharing a step.
        switch (invoiceFrequencyID) {
            case 10:
                newProcessingDate = ABSDateUtils.getDatePlusWeeks(currentDate, 1);
                break;
            case 20:
                newProcessingDate = ABSDateUtils.getDatePlusWeeks(currentDate, 2);
                break;
            case 30:
                newProcessingDate = ABSDateUtils.getDatePlusWeeks(currentDate, 3);
                break;
            case 40:
                newProcessingDate = ABSDateUtils.getDatePlusWeeks(currentDate, 4);
                break;
            case 45:
                // Counts the weeks for the current weekday in the following month and adds that
                // many weeks. The result is not a fixed count like the other cases.
                Calendar cal = ABSCalendar.getInstance();
                cal.setTime(currentDate);
                int day = cal.get(Calendar.DAY_OF_WEEK);
                int noOfDays = getNoOfWeekdayOfMonth(ABSDateUtils.getDatePlusMonths(currentDate, 1), day);
                newProcessingDate = ABSDateUtils.getDatePlusWeeks(currentDate, noOfDays);
                break;
            case 50:
                newProcessingDate = ABSDateUtils.getDatePlusWeeks(currentDate, 8);
                break;
            case 60:
                newProcessingDate = ABSDateUtils.getDatePlusWeeks(currentDate, 12);
                break;
            case 65:
                newProcessingDate = ABSDateUtils.getDatePlusWeeks(currentDate, 16);
                break;
            case 70:
                newProcessingDate = ABSDateUtils.getDatePlusWeeks(currentDate, 26);
                break;
            case 80:
                newProcessingDate = ABSDateUtils.getDatePlusWeeks(currentDate, 52);
                break;
            case 105:
                newProcessingDate = ABSDateUtils.getDatePlusDays(currentDate, 15);
                break;
            case 110:
                newProcessingDate = ABSDateUtils.getDatePlusMonths(currentDate, 1);
                break;
            case 111:
                newProcessingDate = ABSDateUtils.getDatePlusMonths(currentDate, 1);
                break;
            case 115:
                newProcessingDate = ABSDateUtils.getDatePlusMonths(currentDate, 1);
                break;
            case 120:
            case 121:
                newProcessingDate = ABSDateUtils.getDatePlusMonths(currentDate, 2);
                break;
            case 130:
            case 131:
                newProcessingDate = ABSDateUtils.getDatePlusMonths(currentDate, 3);
                break;
            case 140:
            case 141:
                newProcessingDate = ABSDateUtils.getDatePlusMonths(currentDate, 4);
                break;
            case 160:
            case 161:
                newProcessingDate = ABSDateUtils.getDatePlusMonths(currentDate, 6);
                break;
            case 170:
            case 171:
                newProcessingDate = ABSDateUtils.getDatePlusMonths(currentDate, 12);
        }

        // Job days 1 to 7 pick a weekday, 8 to 12 pick an offset from the end of the week, and 100
        // and above pick an offset from a month end. Any other value keeps the stepped date.
        if ((0 < jobDay) && (jobDay < 8)) {

            Calendar cal = ABSCalendar.getInstance();
            cal.setTime(currentDate);
            // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. The comparisons below
            // use these numbers.
            int day = cal.get(Calendar.DAY_OF_WEEK);
            // Job day 7 adds a week when the old date is not a Sunday, then becomes day index 1
            // (Sunday) through jobDay 0.
            if (jobDay == 7) {
                if (day > 1) {
                    newProcessingDate = ABSDateUtils.getDatePlusWeeks(newProcessingDate, 1);
                }
                jobDay = 0;
            }
            // Moves to day jobDay+1 of the stepped date's year and week. Job day 2, for example,
            // asks for index 3.
            newProcessingDate = ABSDateUtils.getDateFromYearWeekDay(ABSDateUtils.getYearNumber(newProcessingDate),
                    ABSDateUtils.getWeekNumber(newProcessingDate), jobDay + 1);

            // When the target index is later in the week than the old date's weekday, one week is
            // taken off. For example, job day 4 (index 5) with the old date on a Tuesday (3) steps
            // back a week.
            if (jobDay + 1 > day) {
                newProcessingDate = ABSDateUtils.getDatePlusWeeks(newProcessingDate, -1);
            }
        } else if ((7 < jobDay) && (jobDay < 13)) {
            // Moves to the end of the week, then by jobDay minus 10 days. Job day 9 gives one day
            // earlier and job day 12 gives two days later, and above 10 a week is also taken off.
            newProcessingDate = ABSDateUtils.getDateABSLastDayOfWeek(newProcessingDate);

            newProcessingDate = ABSDateUtils.getDatePlusDays(newProcessingDate, jobDay - 10);
            if (jobDay > 10) {
                newProcessingDate = ABSDateUtils.getDatePlusWeeks(newProcessingDate, -1);
            }
        } else if (jobDay >= 100) {

            // Gets a month-end reference from getLastMonthDate for the year and the month number
            // minus one. Job days 100 to 104 add jobDay minus 102 days, so 100 gives -2 and 104
            // gives +2. Above 102 one month is taken off, 105 gives -7 days and 106 gives -14.
            newProcessingDate = ABSDateUtils.getLastMonthDate(ABSDateUtils.getYearNumber(newProcessingDate),
                    ABSDateUtils.getMonthNumber(newProcessingDate) - 1);
            if (jobDay < 105) {
                newProcessingDate = ABSDateUtils.getDatePlusDays(newProcessingDate, jobDay - 102);
                if (jobDay > 102) {
                    newProcessingDate = ABSDateUtils.getDatePlusMonths(newProcessingDate, -1);
                }
            } else if (jobDay == 105) {
                newProcessingDate = ABSDateUtils.getDatePlusDays(newProcessingDate, -7);
            } else if (jobDay == 106) {
                newProcessingDate = ABSDateUtils.getDatePlusDays(newProcessingDate, -14);
            }
        }
        return newProcessingDate;
    }

    /**
     * Finds the date with the given weekday in the week of the month's first day, then counts the
     * weeks from there to the month-end date that getLastMonthDate returns. The next-processing
     * step for ID 45 uses this count as a number of weeks.
     */
    private static int getNoOfWeekdayOfMonth(Date date, int dayOfWeek) {
        int noOfWeekday = 0;
        Date firstdate = ABSDateUtils.getDateFirstDayOfMonth(date);

        firstdate = ABSDateUtils.getDateFromYearWeekDay(ABSDateUtils.getYearNumber(firstdate),
                ABSDateUtils.getWeekNumber(firstdate), dayOfWeek);

        noOfWeekday = ABSDateUtils.getNoWeeksInBetween(firstdate, ABSDateUtils
                .getLastMonthDate(ABSDateUtils.getYearNumber(date), ABSDateUtils.getMonthNumber(date) - 1));
        return noOfWeekday;
    }

    /**
     * Counts the weeks from the week of the next-period start to the week of the last end of week
     * before the next-period end. Year and week numbers are taken separately so periods across a
     * year end are counted by week-year.
     */
    private int getNoOfWeeksInBetween(InvoiceJobSchedule invoiceJobSchedule) {
        int nextPeriodStartYear = ABSDateUtils.getYearNumberOfWeek(invoiceJobSchedule.getFromDateNextPeriod());
        int nextPeriodStartWeek = ABSDateUtils.getWeekNumber(invoiceJobSchedule.getFromDateNextPeriod());

        Date prevWeekend = ABSDateUtils.getPrevEndOfWeekBeforeDate(invoiceJobSchedule.getToDateNextPeriod());

        int nextPeriodEndYear = ABSDateUtils.getYearNumberOfWeek(prevWeekend);
        int nextPeriodEndWeek = ABSDateUtils.getWeekNumber(prevWeekend);
        int noOfWeeksInBetween = ABSDateUtils.getNoWeeksInBetween(nextPeriodStartYear, nextPeriodStartWeek,
                nextPeriodEndYear, nextPeriodEndWeek);
        return noOfWeeksInBetween;
    }

    /**
     * Must be called before generateInvoice and writeSummary, which put this value in file names
     * and log lines.
     */
    public void setStartTimestamp(Timestamp startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public Timestamp getStartTimestamp() {
        return this.startTimestamp;
    }

    /**
     * Mails the summary File objects to toEmail. Unlike sendLogs, it reloads the email setting on
     * every call, takes attachments as File objects and switches the sender's debug output on. A
     * missing setting or a missing file throws an empty exception that is only logged.
     */
    public void sendSummary(Plant plant, String toEmail, ArrayList filesToSend) throws ServerArchipelException {
        try {
            this.emailSetting = getEmailSetting(plant);
            if (this.emailSetting == null) {
                throw new Exception();
            }
            boolean error = false;
            ArrayList listFilesToSend = new ArrayList();

            for (int j = 0; (filesToSend != null) && (j < filesToSend.size()); j++) {

                String fileNameToSend = ((File) filesToSend.get(j)).getAbsolutePath();
                File file = new File(fileNameToSend);

                if ((!file.exists()) || (!file.canRead())) {
                    error = true;
                    break;
                }

                listFilesToSend.add(fileNameToSend);
            }

            if (error) {
                throw new Exception();
            }

            ABSEmailUtil absEmailUtil = Main.getBean(ABSEmailUtil.class);

            String[] to = absEmailUtil.getEmailAddresses(toEmail);
            String[] cc = absEmailUtil.getEmailAddresses(this.emailSetting.getToCC());
            String[] bcc = absEmailUtil.getEmailAddresses(this.emailSetting.getToBCC());

            String[] fileVector = null;
            if (!listFilesToSend.isEmpty()) {
                fileVector = new String[listFilesToSend.size()];
                for (int i = 0; i < listFilesToSend.size(); i++) {
                    fileVector[i] = ((String) listFilesToSend.get(i));
                }
            }
            this.mailSender.setDebug(true);
            this.mailSender.sendEmail(to, cc, bcc, this.emailSetting.getFromAccount(), this.emailSetting.getSubject(),
                    this.emailSetting.getBody(), fileVector);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Send Summary from InvoiceJOB " + ex.getMessage());
        }
    }

    /**
     * Reads the plant's SMTP server, user, password, port and secure-SMTP flag, and loads the
     * single matching email template. It configures mailSender with them and returns the template.
     * A missing required setting throws a message naming it, and that message is only logged.
     */
    public EmailSetting getEmailSetting(Plant plant) throws ServerArchipelException {
        try {
            // A local SendInvoice_Res bundle is used here, so the shared res field keeps its
            // texts.
            ABSResourceBundle res = ABSResourceBundle.getBundle("SendInvoice_Res", session.getLocale());

            String smtpServerName = null;
            int mailPort = 0;
            String mailUserName = null;
            String mailUserPass = null;
            boolean emailViaSecureSMTPs = false;

            // Each required setting is checked in turn. The message is rebuilt before each read so
            // that it names the setting that was missing.
            String systemSetting = "SMTPSERVERNAME";

            String msg = res.getString("System_Setting") + " " + systemSetting + " " + res.getString("for_plant") + " "
                    + plant.getCode() + " " + res.getString("not_defined_process");

            smtpServerName = this.systemSettingsAndModulesMgr.getStringSettingValue(plant,
                    systemSetting);
            if (smtpServerName == null) {
                throw new Exception(msg);
            }

            systemSetting = "MAILUSERNAME";

            msg = res.getString("System_Setting") + " " + systemSetting + " " + res.getString("for_plant") + " "
                    + plant.getCode() + " " + res.getString("not_defined_process");

            mailUserName = this.systemSettingsAndModulesMgr.getStringSettingValue(plant,
                    systemSetting);
            if (mailUserName == null) {
                throw new Exception(msg);
            }

            systemSetting = "MAILUSERPASSWORD";

            msg = res.getString("System_Setting") + " " + systemSetting + " " + res.getString("for_plant") + " "
                    + plant.getCode() + " " + res.getString("not_defined_process");

            mailUserPass = this.systemSettingsAndModulesMgr.getStringSettingValue(plant,
                    systemSetting);
            if (mailUserPass == null) {
                throw new Exception(msg);
            }

            systemSetting = "MAILPORT";

            msg = res.getString("System_Setting") + " " + systemSetting + " " + res.getString("for_plant") + " "
                    + plant.getCode() + " " + res.getString("not_defined_process");

            mailPort = this.systemSettingsAndModulesMgr.getIntSettingValue(plant,
                    systemSetting);

            // Port 0 is treated as undefined, like a null string setting.
            if (mailPort == 0) {
                throw new Exception(msg);
            }

            // This flag switches STARTTLS on the sender. It is not checked for presence.
            emailViaSecureSMTPs = this.systemSettingsAndModulesMgr
                    .getBooleanSettingValue(plant, "EMAILVIASECURESMTPS");

            SelectionCriteria sc = new SelectionCriteria();
            // Template rows are filtered by plant ID and by document type 6.
            sc.addCondition("PLANT_ID", 1, Long.valueOf(plant.getID()), 9);
            sc.addCondition("documentType", 1, Long.valueOf(6L), 9);

            ArrayList alEmailSettings = (ArrayList) this.pdEmailSetting.getCollection(sc);

            // Zero or several matching templates return null before mailSender is changed, so the
            // sender keeps any earlier configuration.
            if ((alEmailSettings == null) || (alEmailSettings.size() != 1)) {
                return null;
            }

            this.emailSetting = ((EmailSetting) alEmailSettings.get(0));

            // The sender is configured only after a single template has been found.
            this.mailSender.setSmtpServer(smtpServerName);
            this.mailSender.setMailPort(mailPort);
            this.mailSender.setUserName(mailUserName);
            this.mailSender.setPassword(mailUserPass);
            this.mailSender.setUseSTARTTLS(emailViaSecureSMTPs);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "getEmailSetting from InvoiceJOB " + ex.getMessage());
        }
        // Returns the field. After a caught exception, the caller gets whatever the field held
        // before this call.
        return this.emailSetting;
    }


    /**
     * Returns the day before the given date, or the day before today when the date is null. A null
     * frequency gives null regardless of the date.
     */
    private Date getDefaultCutOffDate(InvoiceFrequency invoiceFrequency, Date date) {

        if (date == null) {
            date = Date.valueOf(LocalDate.now());
        }

        if (invoiceFrequency == null)
            return null;

        return  ABSDateUtils.getDatePlusDays(date, -1);

    }

    /**
     * Exposes the mail queue so a caller can move it between generator instances.
     */
    public Hashtable<String, ArrayList<ScheduledProcessLogFile>> getFilesPerBU() {
        return this.filesPerBU;
    }

    /**
     * Replaces the whole queue. closeInvoiceJob mails whatever map is set here.
     */
    public void setFilesPerBU(Hashtable<String, ArrayList<ScheduledProcessLogFile>> filesPerBU) {
        this.filesPerBU = filesPerBU;
    }

    /**
     * Lets the caller set the log directory without running generateInvoice, before sendLogs needs
     * it.
     */
    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getFolder() {
        return this.folder;
    }

    /**
     * Starts the new next period the day after the old next-period end. The end moves one
     * job-frequency step from the old end, snapped to the month's last day when the frequency is
     * monthly.
     */
    private void setNextDates(InvoiceJobSchedule invoiceJobSchedule_New, InvoiceFrequency invoiceJobFreq, Date toDateNextPeriod) {

        invoiceJobSchedule_New.setFromDateNextPeriod(ABSDateUtils.getDatePlusDays(toDateNextPeriod, 1));
        invoiceJobSchedule_New
                .setToDateNextPeriod(invoiceJobFreq.isMonthly()
                        ? ABSDateUtils.getDateLastDayOfMonth(invoiceJobFreq.getNextDateForFrequency(
                                toDateNextPeriod, 1))
                        : invoiceJobFreq.getNextDateForFrequency(toDateNextPeriod, 1));
    }

}
