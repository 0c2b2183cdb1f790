/*
 * Emails PDF reports to customers for one plant, with the document kind fixed by each subclass
 * through getReportType and the data, status and hook methods. sendReportsByEmail checks the mail
 * settings, the export folder and the email setting for the document type, then loads the entities
 * to send, either from a plant query or from IDs given by a client. For each entity it builds the
 * PDF path, creates missing delivery-note or container-usage PDFs on the report server and checks
 * the recipient. It then sends one email per entity, or one email per run of sorted entities with
 * the same customer and contact person, zipped when there is more than one file. Sent entities are
 * marked through transactional update methods, and counts go to a log footer and the plant process
 * status.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.newprintingengine.ReportInvoiceInfo;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSEmailUtil;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ABSSystemUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.SendReportsFromServer;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Subclasses supply the report type, the entity loaders and the status update; the send flow
 * itself lives here. The calls to getIntSettingValue, getStringSettingValue,
 * getCurrentBusinessUnit and runThroughProxy resolve outside this class.
 */
public abstract class SendReportsByEmail implements MethodObject {

    /**
     * Separator used when joining the translated message parts for the log.
     */
    private static final String SPACE = " ";

    /**
     * Base names of the PDF files; getFileName adds the folder, an optional "_number" suffix and
     * ".pdf", and the export methods add ".rpt" to name the report template.
     */
    private static final String REPORTFILENAME_DELIVERYNOTE = "DeliveryNote";
    private static final String REPORTFILENAME_CORRECTIONTICKET = "CorrectionTicket";
    private static final String REPORTFILENAME_CONSIGNMENTNOTE = "ConsignmentNote";
    /**
     * The two on-site scan names are public; the SOILREPORTFORMAT setting chooses between them in
     * getFileName.
     */
    public static final String REPORTFILENAME_ONSITESCANLIST = "ReportOnSiteScan";
    public static final String REPORTFILENAME_ONSITESCANLISTDETAIL = "ReportOnSiteScanDetail";
    private static final String REPORTFILENAME_ORDERFORM = "OrderForm";
    private static final String REPORTFILENAME_CONTAINERUSAGE = "ReportContainerUsage";


    /**
     * Data-access helpers used by the export and status-update methods: packing notes are loaded
     * before a delivery note export, languages pick the report language, and stops and route
     * controls are updated after a container usage export.
     */
    private PDPackingNote pdPackingNote;
    private PDLanguage pdLanguage;
    private PDStop pdStop;
    private PDRouteControl pdRouteControl;
    protected HelperService helperService ;

    /**
     * Supplies the report server host and RMI port before each export on the report server.
     */
    private ServerMgr serverMgr;



    /**
     * The report type drives the file naming, the log file name, the docType used to find the
     * email setting and which PDFs may be generated on the fly.
     */
    protected static enum ReportType {DELIVERYNOTE, CONSIGNMENTNOTE, ONSITESCANLIST, CONTAINERUSAGE};

    protected abstract ReportType getReportType();
    /**
     * Batch mode calls this with the plant ID; a null or empty result ends the run with a "nothing
     * found" message and no footer.
     */
    protected abstract ArrayList<POEmailEntity> getDataToProcess(long plantID) throws Exception;
    /**
     * Called in place of getDataToProcess when the caller passes persistent object IDs, which also
     * skips the report server connection test.
     */
    protected abstract ArrayList<POEmailEntity> getDataToProcessFromClient(ArrayList persistentObjectId) throws Exception ;
    /**
     * Called once per sent entity, through innerUpdateEmailStatusToSent or
     * updateEmailStatusToSend, only after the mail went out.
     */
    protected abstract void updateEmailStatusToSent(long id) throws ServerArchipelException;


    /**
     * The log file is named from getLogFileName and stamped with the current local time; the job
     * ID and destination values come straight from sendReportsByEmail.
     */
    protected ScheduledProcessLogFile createLogFile(long absLogProcessJobID, int systemSettingLogDestination) throws ServerArchipelException {
        return new ScheduledProcessLogFile(getLogFileName(),
                                           ABSStringUtils.getTimestampToString(Timestamp.valueOf(LocalDateTime.now())),
                                           absLogProcessJobID, systemSettingLogDestination);
    }


    /**
     * Builds the absolute PDF path in two steps: the first switch picks the base name, the second
     * adds the folder and suffix. Example: a delivery note with origin 3, customer 1001 and note
     * 55 gives pdfExportPath/1001/CorrectionTicket_55.pdf. A container usage entity with route
     * control 7 and ID 12 gives pdfExportPath/7/ReportContainerUsage_12.pdf.
     */
    private String getFileName(String pdfExportPath, POEmailEntity entity) throws ServerArchipelException {

        String fileName = null ;

        switch(getReportType()) {
        case DELIVERYNOTE : {
            // An origin of 3 on the entity selects the correction ticket name; every other origin
            // uses the delivery note name.
            if(entity.getPnOrigin()==3) {
                fileName = REPORTFILENAME_CORRECTIONTICKET;
            } else {
                fileName = REPORTFILENAME_DELIVERYNOTE;
            }
            break;
        }
        case CONSIGNMENTNOTE : {
            fileName = REPORTFILENAME_CONSIGNMENTNOTE;
            break;
        }
        case ONSITESCANLIST : {
            // A SOILREPORTFORMAT of 0 selects the summary name; any other value selects the detail
            // name.
            fileName = getIntSettingValue("SOILREPORTFORMAT") == 0 ? REPORTFILENAME_ONSITESCANLIST : REPORTFILENAME_ONSITESCANLISTDETAIL ;
            break;
        }
        case CONTAINERUSAGE : {
            fileName = REPORTFILENAME_CONTAINERUSAGE;
            break;
        }
       }

       // Delivery and consignment notes go into a folder per customer number and carry the note
       // number, so each note has its own file.
       switch(getReportType()) {
            case DELIVERYNOTE :
            case CONSIGNMENTNOTE : {
                fileName = pdfExportPath + File.separator + entity.getCustomerNumber() + File.separator + fileName + "_" + entity.getNoteNumber()+".pdf" ;
                break ;
            }
            case ONSITESCANLIST : {
                // This case has no note number in the name.
                fileName = pdfExportPath + File.separator + entity.getCustomerNumber() + File.separator + fileName +".pdf";
                break;
            }
            case CONTAINERUSAGE : {
                // Container usage files are filed by route control ID instead of customer number,
                // and carry the entity ID.
                fileName = pdfExportPath + File.separator + entity.getRouteControlID() + File.separator + fileName + "_" + entity.getID() +".pdf";
                break;
            }
        }
        return fileName ;

     }



    /**
     * Batch entry point: uses the plant of plantProcess, loads data by plant, writes no extra
     * error log and never asks writeError to throw.
     */
    public void sendReportsByEmail(PlantProcess plantProcess, AbsLogProcessJob absLogProcessJob, boolean groupingUsed) throws Exception {

        sendReportsByEmail(plantProcess, plantProcess.getPlant(), absLogProcessJob, null, null, false, groupingUsed);
    }


    /**
     * Returns early, setting plantProcess status 3 when one is given, on the first missing mail
     * setting, a missing export folder or a missing email setting. With throwExceptionOnErrors,
     * the first writeError throws; the outer catch then calls writeError again, so the method
     * exits with an exception carrying the generic error text plus the first message. A null
     * persistentObjectId means batch mode.
     */
    public void sendReportsByEmail(PlantProcess plantProcess, Plant plant, AbsLogProcessJob absLogProcessJob, ArrayList persistentObjectId, RALogFile rAErrorLogFile, boolean throwExceptionOnErrors, boolean groupingUsed) throws Exception {

        // Without a job the ID stays -1 and the destination stays 1; with a job the destination
        // becomes 2 when isWriteAlsoInFile is true, else 0.
        long absLogProcessJobID = -1 ;
        int systemSettingLogDestination = 1;
        String msg = null ;

        // noOfLinesRead counts every entity taken from the list; noOfLinesProcessed grows by the
        // number of entities in each successful send, so their difference is the error count in
        // the footer.
        int noOfLinesRead = 0;
        int noOfLinesProcessed = 0;
        int noOfErrors = 0;
        // Holds how many entities the current iteration's send covered: 1 for a single email, the
        // group size for a grouped email, 0 while an entity is only being collected.
        int noOfLinesToSend = 0 ;

        EmailSetting emailSetting = null;
        ScheduledProcessLogFile log = null ;
        ABSResourceBundle res = null;
        try {
            // The bundle is loaded first so that every later message is translated; if this fails,
            // res stays null and the catch uses an empty message.
            res = ABSResourceBundle.getBundle("SendInvoice_Res",getCurrentLocale());
            if(absLogProcessJob!=null) {
                absLogProcessJobID = absLogProcessJob.getID();
                systemSettingLogDestination = (absLogProcessJob.isWriteAlsoInFile() ? 2 : 0);
            }

            // The log is created before any check so that setting errors are written to it.
            log = createLogFile(absLogProcessJobID , systemSettingLogDestination);

            // Built once and appended to each setting error, telling the reader that the run stops
            // there.
            String msgProcessWillBeStopped = res.getString("msgProcessWillBeStopped1") + SPACE + getTranslatedDocumentName(true, res) + SPACE + res.getString("msgProcessWillBeStopped2");

             // 1. Testen ob die Email-Parameter aus den Systemsettings ok sind.

            int mailPort = 0;
            try {
                // A failing setting lookup is logged and treated like the value 0, so either way
                // the run stops below.
                mailPort = getIntSettingValue(plant,"MAILPORT");
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
                mailPort = 0;
            }
            if(mailPort==0 ) {
                writeError(res.getString("msgNoMailPort") + " " + "MAILPORT" + ". " + msgProcessWillBeStopped, log, rAErrorLogFile, throwExceptionOnErrors);
                if(plantProcess!=null) {
                    plantProcess.setStatus(3);
                }
                return;
            }

            String mailUserName = null;
            try {
                mailUserName = getStringSettingValue(plant,"MAILUSERNAME");
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
                mailUserName = null;
            }
            // The value "user" is treated like a missing user name.
            if(mailUserName==null || "user".equalsIgnoreCase(mailUserName)) {
                writeError(res.getString("msgNoMailUserName") + " " + "MAILUSERNAME" +". " + msgProcessWillBeStopped, log, rAErrorLogFile, throwExceptionOnErrors);
                if(plantProcess!=null) {
                    plantProcess.setStatus(3);
                }
                return;
            }

            String mailUserPass = null ;
            try {
                mailUserPass = getStringSettingValue(plant,"MAILUSERPASSWORD");
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
                mailUserPass = null;
            }
            // The value "-" is treated like a missing password.
            if(mailUserPass==null || "-".equalsIgnoreCase(mailUserPass)) {
                writeError(res.getString("msgNoMailPassword") + SPACE + "MAILUSERPASSWORD" + ". " +msgProcessWillBeStopped, log, rAErrorLogFile, throwExceptionOnErrors);
                if(plantProcess!=null) {
                    plantProcess.setStatus(3);
                }
                return;
            }

            String smtpServerName = null ;
            try {
                smtpServerName = getStringSettingValue(plant,"SMTPSERVERNAME");
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
                smtpServerName = null;
            }
            // The value "mail.com" is treated like a missing server name.
            if(smtpServerName==null || "mail.com".equalsIgnoreCase(smtpServerName)) {
                writeError(res.getString("msgNoSmtpServerName") + SPACE + "SMTPSERVERNAME" + ". " + msgProcessWillBeStopped, log, rAErrorLogFile, throwExceptionOnErrors);
                if(plantProcess!=null) {
                    plantProcess.setStatus(3);
                }
                return;
            }

            //Setting for ssl used or not
            boolean emailViaSecureSMTPs = getBooleanSettingValue(plant,"EMAILVIASECURESMTPS");
            // 2. Testen ob der PDF Export Pfad aus den Systemsettings ok ist

            String pdfExportPath = null ;
            // Container usage reports read their folder from EXPORTDIRCNTUSAGERPT; every other
            // type uses PDFEXPORTPATH.
            String ssNameForPdfExportPath = (getReportType() == ReportType.CONTAINERUSAGE ? "EXPORTDIRCNTUSAGERPT" : "PDFEXPORTPATH") ;
            try {

                pdfExportPath = getStringSettingValue(plant,ssNameForPdfExportPath);
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
                pdfExportPath = null;
            }
            boolean folderExists = false;
            File f = null;
            if(pdfExportPath!=null) {
                f = new File(pdfExportPath);
                // The path must exist and be a directory; a null setting or a plain file both fail
                // this check.
                folderExists = f.exists() && f.isDirectory();
            }

            if(!folderExists) {

                writeError(res.getString("msgInvalidPdfExportPath1") + SPACE + ssNameForPdfExportPath + SPACE + res.getString("msgInvalidPdfExportPath2") + SPACE + msgProcessWillBeStopped, log, rAErrorLogFile, throwExceptionOnErrors);
                if(plantProcess!=null) {
                    plantProcess.setStatus(3);
                }
                return ;

            }

            // 3. Testen ob die Email-Settings fuer den Stamm-Report erklaert-eingegeben wurden

            int docType = 0 ;
            // Maps the report type to the docType used to find the email setting; docType 9 also
            // triggers the allowEmail check per entity later.
            switch(getReportType()) {
                case DELIVERYNOTE :
                case CONSIGNMENTNOTE : {
                    docType = 9 ;
                    break;
                }
                case ONSITESCANLIST : {
                    docType = 13 ;
                    break;
                }
                case CONTAINERUSAGE : {
                    docType = 20;
                    break;
                }
            }

            BusinessUnit currentBU = getCurrentBusinessUnit();
            // The plant passed in is set on the business unit before the email setting is looked
            // up by business unit and docType.
            currentBU.setPlant(plant);
            emailSetting = Main.getBean(ABSEmailUtil.class).getEmailSettingForBUAndDocType(currentBU, docType);

            // Without an email setting there is no sender, subject, body, CC or BCC, so the run
            // stops here.
            if(emailSetting==null) {
                writeError(res.getString("msgNoEmailSettings1") + SPACE + docType + SPACE + res.getString("msgNoEmailSettings2") + SPACE + plant.getCode() + ". " + msgProcessWillBeStopped, log, rAErrorLogFile, throwExceptionOnErrors);
                if(plantProcess!=null) {
                    plantProcess.setStatus(3);
                }
                return;
            }


            // 4. Laden der Daten aus der Transactions die per Email verschickt werden

            ArrayList<POEmailEntity> data = null;
            if(persistentObjectId==null) {
               data  = getDataToProcess(plant.getID());
            } else {
               data = getDataToProcessFromClient(persistentObjectId);
            }

            // An empty data set is written as a plain message, not an error, and the method
            // returns without a footer or any status change.
            if(data==null || data.isEmpty()) {
                msg = res.getString("No") + SPACE + getTranslatedDocumentName(true, res) + SPACE + res.getString("nothingFound");
                writeMsg(msg, log);
                return;
            }

            boolean debug = false ;
            try {
                // Any nonzero DEBUG_LEVEL turns mail debugging on; a failed lookup leaves it off.
                debug = getIntSettingValue(plant,"DEBUG_LEVEL")!=0;
            } catch(Exception e) {
                 ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
            // One sender is shared by all mails of this run; sendOneEmail sets the server, port,
            // credentials and STARTTLS flag on it before each send.
            MailSender mailSender = new MailSender();
            mailSender.setDebug(debug);

            // 5. Testen ob die Verbindung zum ReportServer besteht (nur im Batch-Prozess, nicht bei Aufruf vom Client)

            if(persistentObjectId==null) {

                SendReportsFromServer sendReportsFromServer = Main.getBean(SendReportsFromServer.class) ;
                // The connection is only tested here; a failed test is written as an error, but
                // the loop still runs unless writeError throws.
                sendReportsFromServer.initialize(pdfExportPath,0);

                boolean connectionOk = sendReportsFromServer.testConnection();
                if(!connectionOk) {

                    msg = res.getString("msgNoReportServerFound");
                    writeError(msg, log, rAErrorLogFile, throwExceptionOnErrors);
                }
            }

            // 6. Generieren ggf der Stamm-Report und Senden der Emails

            File pdfOrderForm = null ;
            POEmailEntity entity = null ;
            String fileName = null ;
            String orderFormName = null ;
            boolean ok = false ;
            File pdfFile = null;
            String hasNotBeenSentMessage = "";

            //common settings
            EmailFixedInfo emailFixedInfo = new EmailFixedInfo(smtpServerName, mailPort, mailUserName, mailUserPass, pdfExportPath, emailViaSecureSMTPs);
            //loop objects
            long prevCustomerNumber = -999;
            long prevContactPersonNumber = -999;
            // Collects the entities of the current customer and contact person while grouping; it
            // is sent when the next entity differs and once more after the loop.
            ArrayList<POEmailEntity> entitiesToZip = new ArrayList();

            //sort or no
            if (groupingUsed) {
                //sort POEmailEntity objects by customer number, then contact person number
                Collections.sort(data, new MyEntityComparator());
            }
            // Grouping only merges neighbours with equal keys, so the sort above is what lets all
            // of one customer's and contact person's documents share one mail. Without grouping,
            // entities go out in the order the loader returned.
            Iterator<POEmailEntity> it = data.iterator();
            while(it.hasNext()){
                entity = it.next();
                ++noOfLinesRead;
                String fName = null;
                // Recomputed for every entity, because the folder and suffix depend on its
                // customer, note or route control.
                fileName = getFileName(pdfExportPath, entity);

                // Only delivery and consignment notes get this suffix; for other types the error
                // messages end without it.
                hasNotBeenSentMessage = "";
                switch(getReportType()) {
                case DELIVERYNOTE :
                case CONSIGNMENTNOTE : {
                    hasNotBeenSentMessage = getTranslatedDocumentName(false, entity.getPnOrigin(), res) +SPACE + res.getString("withNumber") + SPACE + entity.getNoteNumber()
                            + SPACE + res.getString("hasNotBeenSent");
                    break;
                }
                }

                // 6.1 Generieren des Stamm-Reports, falls das PDF-File fehlt

                ok = true ;
                // fName is the bare file name used in the success and failure messages of
                // sendOneEmail.
                pdfFile = new File(fileName);
                fName = pdfFile.getName();
                if(ok) {

                    // A delivery note PDF that is missing, not a plain file or unreadable is
                    // rendered again from the packing note before the check below.
                    if(getReportType() == ReportType.DELIVERYNOTE && (!pdfFile.exists() || !pdfFile.isFile() || !pdfFile.canRead())) {
                        PackingNote pn = new PackingNote(entity.getID());
                        pdPackingNote.load(pn);
                        exportDeliveryNote(pn, pdfExportPath, pdfFile);
                    }

                    // Container usage reports are rendered whenever the entity's allowEmail flag
                    // is false, whether or not the file exists.
                    if(getReportType() == ReportType.CONTAINERUSAGE && !entity.isAllowEmail()) {
                        exportContainerUsage(entity, pdfExportPath, fileName, pdfFile);
                    }

                    // Checked after any export, so a failed export shows up here as a missing PDF
                    // and the entity is skipped.
                    if(!pdfFile.exists() || !pdfFile.isFile() || !pdfFile.canRead()) {
                        msg = res.getString("noPdfFile") + SPACE + entity.getCustomerNumber() + " " + entity.getCustomerName() + getAdditionalInfo(entity, res) + ". " + hasNotBeenSentMessage;
                        writeError(msg, log, rAErrorLogFile, throwExceptionOnErrors);
                        ok = false ;
                    }
                }
                // 6.2 Pfad der Order-Form zum Consignment-Note

                if(ok && getReportType() == ReportType.CONSIGNMENTNOTE) {

                    // The order form path mirrors the consignment note path with the OrderForm
                    // base name; it is only attached when the file exists.
                    orderFormName = pdfExportPath + File.separator + entity.getCustomerNumber() + File.separator + REPORTFILENAME_ORDERFORM + "_" + entity.getNoteNumber()+".pdf" ;
                    pdfOrderForm = new File(orderFormName);
                }

                // 6.2b Problem, wenn die Option "Emailversand erlaubt" nicht aktiv ist
                if(ok && docType == 9 && !entity.isAllowEmail()) {
                    // This gate applies only to docType 9, that is, delivery and consignment
                    // notes.
                    msg = res.getString("noLevelFor") + SPACE + getTranslatedDocumentName(false, entity.getPnOrigin(), res) + SPACE + res.getString("msgSetupEmail") + SPACE + entity.getCustomerNumber() + " " + entity.getCustomerName() + ". " + hasNotBeenSentMessage;
                    writeError(msg, log, rAErrorLogFile, throwExceptionOnErrors);
                    ok = false ;
                }

                // 6.3. Problem, wenn keine Email-Adresse des Empfaengers angegeben ist

                if(ok && (entity.getToEmailAddress()==null || "".equals(entity.getToEmailAddress().trim()))) {

                    // A contact person number above -999 means a contact person is present but has
                    // no address; otherwise the message says there is no contact person at all.
                    if(entity.getContactPersonNumber()>-999) {
                        msg = res.getString("msgNoEmailForContactPerson") + SPACE + entity.getContactPersonNumber() + SPACE + entity.getContactPersonName() + SPACE + res.getString("ofCustomer");
                    } else {
                        msg = res.getString("msgNoContactPerson");
                    }
                    msg += SPACE + entity.getCustomerNumber() + SPACE + entity.getCustomerName() + getAdditionalInfo(entity, res) + ". " + hasNotBeenSentMessage;
                    writeError(msg, log, rAErrorLogFile, throwExceptionOnErrors);
                    ok = false;
                }

                // 6.4 Senden der Email
                String[] fileVector2 = null;
                // A consignment note with an existing order form is sent with two attachments,
                // note first; every other case sends the single PDF.
                if(getReportType() == ReportType.CONSIGNMENTNOTE && pdfOrderForm != null && pdfOrderForm.exists()) {
                    fileVector2 = new String[2] ;
                    fileVector2[0] = pdfFile.getAbsolutePath() ;
                    fileVector2[1] = pdfOrderForm.getAbsolutePath() ;
                } else {
                    fileVector2 = new String[1] ;
                    fileVector2[0] = pdfFile.getAbsolutePath() ;
                }

                if (!groupingUsed) {
                    if (ok) {
                        // A single email covers one entity, so one entity is counted as processed
                        // if the send and the status update both succeed.
                        noOfLinesToSend = 1;
                        ok = sendOneEmail(emailFixedInfo, emailSetting, entity, fileVector2, fName, log, res, rAErrorLogFile, throwExceptionOnErrors, mailSender);
                    }

                    if (ok) {  // Update email status to sent
                        try {
                            // The status update goes through runThroughProxy rather than a direct
                            // call, and its target carries the @AbsTransactional annotation. A
                            // failure here logs an error and the entity is not counted, even
                            // though the mail was sent.
                            runThroughProxy(this).innerUpdateEmailStatusToSent(entity.getID());
                        } catch (Exception e) {
                            ExceptionHandlerServer.handleWithLogOnly(e, "");

                            if (docType == 9) {
                                msg = res.getString("msgErrorUpdatingStatus") + SPACE + getTranslatedDocumentName(false, entity.getPnOrigin(), res) + SPACE + res.getString("withNumber") + SPACE + entity.getNoteNumber() + "!";
                            }

                            writeError(msg + SPACE + e.getMessage(), log, rAErrorLogFile, throwExceptionOnErrors);
                            ok = false;
                        }
                    }
                } else {
                    if (ok) {
                        // The first entity accepted in grouping mode opens the first group.
                        if (prevCustomerNumber == -999) {
                            prevCustomerNumber = entity.getCustomerNumber();
                            prevContactPersonNumber = entity.getContactPersonNumber();
                        }
                        // Entities that failed an earlier check never reach this point, so they
                        // are neither grouped nor sent.
                        if (entity.getCustomerNumber() == prevCustomerNumber
                                && entity.getContactPersonNumber() == prevContactPersonNumber) {
                            //if same customer and contact person zip files together
                            entitiesToZip.add(entity);
                        } else {
                            //if not, first send old files, empty ArrayList and list current entity
                            noOfLinesToSend = entitiesToZip.size();
                            // The finished group is sent while the current entity starts a new
                            // one; ok now reflects that send and noOfLinesToSend its size. Example
                            // with sorted entities A/1, A/1, B/2: the first two are collected, the
                            // third sends the pair (+2 if ok), and B/2 is sent after the loop
                            // (+1).
                            ok = sendOneGrouppedEmail(emailFixedInfo, emailSetting, entitiesToZip,
                                                      log, res, rAErrorLogFile, throwExceptionOnErrors, mailSender);
                            // A new list is made for the next group because
                            // updateEmailStatusToSend removes entries from the list it was given.
                            entitiesToZip = new ArrayList();
                            entitiesToZip.add(entity);
                            prevCustomerNumber = entity.getCustomerNumber();
                            prevContactPersonNumber = entity.getContactPersonNumber();
                        }
                    }
                }
                if (ok) {
                    //adds if 1 or number of files processed
                    noOfLinesProcessed += noOfLinesToSend;
                }
                // Reset so an entity that was only collected adds nothing to the processed count.
                noOfLinesToSend = 0;
                // Removes the handled entity from the loaded list as the loop goes.
                it.remove();
            }
            // The last group has no following entity to trigger its send, so it is sent here.
            if (!entitiesToZip.isEmpty()) {
                noOfLinesToSend = entitiesToZip.size();
                ok = sendOneGrouppedEmail(emailFixedInfo, emailSetting, entitiesToZip,
                                           log, res, rAErrorLogFile, throwExceptionOnErrors, mailSender);
                if (ok) {
                    noOfLinesProcessed += noOfLinesToSend;
                }
            }
            // Every entity that was read but not counted as processed is an error, whatever the
            // reason.
            noOfErrors = noOfLinesRead - noOfLinesProcessed ;

            // 7. Schreiben des Endes der Log-Datei

            writeFooter(noOfLinesRead, noOfLinesProcessed, noOfErrors, log, res);

        }  catch(Exception ex) {
            // Any exception in the run rolls back the current transaction before the error is
            // logged.
            Transaction.rollback();
            msg = (res != null ? res.getString("msgErrorSendingEmails"):"") ;
            ExceptionHandlerServer.handleWithLogOnly(ex, msg) ;
            // The exception text is appended only when it is not null.
            writeError(msg +  (ex.getMessage()!=null ? " " + ex.getMessage() + " ":""), log, rAErrorLogFile, throwExceptionOnErrors);
        }



        // The status changes only when something was read and at least one entity failed: 3 when
        // nothing went through, 6 when some did. An early return from the try skips this block.
        if(plantProcess!=null && noOfLinesRead!=0 && noOfErrors>0) {

            if(noOfLinesProcessed==0) {
                plantProcess.setStatus(3);
            } else {

                // Wir haben einige Emails erfolgreich geschickt + andere nicht

                plantProcess.setStatus(6);
            }
        }
    }


    /**
     * Wraps the subclass hook so it can be called through runThroughProxy with this annotation,
     * committing each entity's status on its own.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void innerUpdateEmailStatusToSent(long id) throws ServerArchipelException {

        updateEmailStatusToSent(id);
    }


    /**
     * Adds stop and route details to error messages for container usage reports only; every other
     * type gets an empty string. The route and date part appears only when the route control is
     * found, for example " <andStop> 12, <route> 4, <date> 05-03-2021".
     */
    public String getAdditionalInfo(POEmailEntity entity, ABSResourceBundle res) throws ServerArchipelException {

        switch(getReportType()) {
            case CONTAINERUSAGE : {
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                RouteControl rc = pdRouteControl.loadRouteControlMinInfo(entity.getRouteControlID());

                String stopMsg =  SPACE + res.getString("andStop") + SPACE + entity.getNoteNumber() +
                    (rc!=null ? ", " + res.getString("route") + SPACE + rc.getRoute().getRouteNumber() + ", " +  res.getString("date") + SPACE + sdf.format(rc.getDrivingDate()) : "");
                return stopMsg;
            }
            default: return "";
        }

    }

    /**
     * Month is taken from Calendar.MONTH, which counts from 0, hence the increment. No field is
     * zero-padded, so a time of 14:07 gives "14-7" at the end.
     */
    private final static String getTimeStr()
    {
        Calendar cal = ABSCalendar.getInstance();
        int month = cal.get(Calendar.MONTH);
        month++;
        String return_val = cal.get(Calendar.YEAR) + "-" +
            month + "-" +
            cal.get(Calendar.DATE) + "_" +
            cal.get(Calendar.HOUR_OF_DAY)+ "-" +
            cal.get(Calendar.MINUTE);

        return return_val;
    } // getTimeStr()

    /**
     * Sends one mail for a group of entities of one customer and contact person and marks all of
     * them sent on success. Returns false for a null or empty list and when any step fails; only
     * sendOneEmail or writeError exceptions can escape its catch through writeError.
     */
    private boolean sendOneGrouppedEmail(EmailFixedInfo emailFixedInfo,
                                         EmailSetting emailSetting,
                                         ArrayList<POEmailEntity> entities,
                                         ScheduledProcessLogFile log,
                                         ABSResourceBundle res,
                                         RALogFile rAErrorLogFile,
                                         boolean throwExceptionOnErrors,
                                         MailSender mailSender) throws Exception {
        if (entities != null && !entities.isEmpty()) {
            POEmailEntity first = entities.get(0);
            String msg = "";
            boolean ok = true;
            String orderFormName = "";
            File pdfFile = null;
            File pdfOrderForm = null;
            String fileName = "";
            //create zip file
            POEmailEntity e = null;
            // The zip is named after the customer number and the current time to the minute, and
            // is placed in that customer's folder under the export path.
            String zipFileName = first.getCustomerNumber() + "_" + getTimeStr() + ".zip";
            String zipFile = emailFixedInfo.getPdfExportPath() +
                    File.separator + first.getCustomerNumber() +
                    File.separator + zipFileName;
            Iterator<POEmailEntity> it1 = null;
            List<String> files = new ArrayList();
            try {
                it1 = entities.iterator();
                while (it1.hasNext()) {
                    e = it1.next();
                    // Like the single-mail path, a consignment note adds its order form right
                    // after the note when the form file exists.
                    if (ok && getReportType() == ReportType.CONSIGNMENTNOTE) {
                        orderFormName = emailFixedInfo.getPdfExportPath() +
                                File.separator + e.getCustomerNumber() +
                                File.separator + REPORTFILENAME_ORDERFORM +
                                "_" + e.getNoteNumber() + ".pdf";
                        pdfOrderForm = new File(orderFormName);
                    }
                    fileName = getFileName(emailFixedInfo.getPdfExportPath(), e);
                    pdfFile = new File(fileName);
                    if (getReportType() == ReportType.CONSIGNMENTNOTE && pdfOrderForm != null && pdfOrderForm.exists()) {
                        //first file pdfFile, second pdfOrderForm
                        files.add(pdfFile.getAbsolutePath());
                        files.add(pdfOrderForm.getAbsolutePath());
                    } else {
                        files.add(pdfFile.getAbsolutePath());
                    }
                }
                //if one file, no need for zipping
                if (files.size() == 1) {
                    // A group with one file sends that PDF as is; its name is taken from the text
                    // after the last separator.
                    zipFile = files.get(0);
                    zipFileName = zipFile.substring(zipFile.lastIndexOf(File.separator) + 1);
                } else {
                    // Two or more files are packed into zipFile before the mail is sent.
                    ABSSystemUtils.packToZip(files, zipFile, false);
                }

                //Send email after zipping is created
                String[] fileVector = new String[1];
                fileVector[0] = zipFile;
                // The recipient and the log text come from e, the last entity read by the loop
                // above; all entities in the group share its customer and contact person numbers.
                ok = sendOneEmail(emailFixedInfo, emailSetting, e, fileVector, zipFileName,
                           log, res, rAErrorLogFile, throwExceptionOnErrors, mailSender);

            } catch (Exception ex) {
                //Something went wrong
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
                // Uses the first entity for the customer details, since the group shares them.
                msg = zipFileName + SPACE + res.getString("msgCouldNotBeSentTo") + SPACE + first.getCustomerNumber() + SPACE + first.getCustomerName() + " (" + first.getToEmailAddress() + ")";
                writeError(msg + SPACE + ex.getMessage(), log, rAErrorLogFile, throwExceptionOnErrors);
                ok = false;
            } finally {
                //delete zip and, once sent, the report files
                File f = new File(zipFile);
                // With one file, zipFile is the PDF itself and it is deleted only after a
                // successful send; with several files, the zip is deleted whether or not the send
                // succeeded.
                if (ok || files.size() > 1) {
                    f.delete();
                }
                // The separate report PDFs are deleted only when they were zipped and the mail
                // went out.
                if (ok && files.size() > 1) {
                    files.forEach(x -> new File(x).delete());
                }
            }
            if (ok)  // Update email status to sent
            {  
                try{
                    // Marks every entity in the group as sent; a failure logs an error and returns
                    // false, so none of the group is counted.
                    runThroughProxy(this).updateEmailStatusToSend(entities);
                } catch (Exception ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                    writeError(msg + " " + ex.getMessage(), log, rAErrorLogFile, throwExceptionOnErrors);
                    ok = false;
                }
            }
            return ok;
        }
        return false;
    }

    /**
     * Calls the subclass hook for each entity and removes it from the list right after. If one
     * update throws, the entries before it are already gone and the exception reaches the caller.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void updateEmailStatusToSend(List<POEmailEntity> list) throws Exception {
        Iterator<POEmailEntity> it = list.iterator();
        while (it.hasNext()) {
            POEmailEntity e = it.next();
            updateEmailStatusToSent(e.getID());
            it.remove();
        }
    }

    /**
     * Renders a delivery note or correction ticket PDF on the report server into the export path,
     * then marks the packing note if the expected file now exists. Exceptions go to
     * ExceptionHandler.handle instead of being rethrown here; the caller then finds the PDF
     * missing and reports it.
     */
    public void exportDeliveryNote(PackingNote pn, String pdfExportPath, File pdfFile) throws ServerArchipelException {

        try {

            // The customer's language takes precedence; the current plant's language is the
            // fallback, and if neither is found languageCode stays null.
            Language l = pdLanguage.getLanguageForCustomer(pn.getCustomer().getID());
            String languageCode = null ;

            if(l!=null) {
                languageCode = l.getCode();
            } else {

                l = pdLanguage.getLanguageCode(getCurrentPlant().getLanguage().getID());
                if(l!=null) {
                    languageCode = l.getCode();
                }
            }

            ReportEngineNew ren = null;
            ReportParam rp = null;
            List<ReportParam> parameters = new ArrayList<ReportParam>();
            // Origin 3 renders the correction ticket with the note number only; other origins also
            // pass the language code and the extra flag values.
            if (pn.getOrigin() == 3) {
                ren = new ReportEngineNew(REPORTFILENAME_CORRECTIONTICKET + ".rpt");
                rp = new ReportParam(pn.getNoteNumber());
            } else {
                ren = new ReportEngineNew(REPORTFILENAME_DELIVERYNOTE + ".rpt");
                // With no language found, String.valueOf turns the null code into the text "null"
                // here and in the language parameters below.
                rp = new ReportParam(pn.getNoteNumber(), 1, String.valueOf(languageCode));
                rp.setStringValue1("N");
                rp.setNumber1Value(0L);
            }            
            parameters.add(rp);
            long pnNumber = pn.getNoteNumber();
            long custNumber = pn.getCustomer().getNumber();
            // The parameter rows are stored first and the returned run ID is handed to the report
            // as PARAM_REPORT_RUN_ID.
            long reportRunID = Main.getBean(ReportParamCreator.class).createReportParams(parameters); //create reportparam

            ren.setInvoiceInfo(new ReportInvoiceInfo(pnNumber, 4, custNumber, getIntSettingValue("EMAILPDFPREFIX"), 0L));
            ren.setParameter("{?REPRINT}", String.valueOf(false));            
            ren.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}", String.valueOf(true));
            ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
            ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));

            //Report server connection settings
            PrintingEngineManager.getInstance().setReportServerRMIport(
                     serverMgr.getReportServerRMIPort());
            // The report server host and port are set before connecting, and the export path
            // before exporting; the export runs only after connectReportServer.
            PrintingEngineManager.getInstance().setReportServerName(serverMgr.getReportServerHost());
            //Set the export path
            ren.setPdfExportPath(pdfExportPath);
            PrintingEngineManager.getInstance().connectReportServer();
            //Export to PDF
            PrintingEngineManager.getInstance().exportReportOnServer(ren, null, false);
            //markiere das Doc als gesendet
            if (pdfFile.exists() && (pdfFile.isFile() && pdfFile.canRead())) {
                // The packing note's email status is set only when the export produced a readable
                // file at the expected path.
                runThroughProxy(this).updateEmailStatusForPackingNote(pn);
            }
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }


    }


    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void updateEmailStatusForPackingNote(PackingNote pn) throws ServerArchipelException {

        // Sets the EMAILSTATUS column of the PACKINGNOTE row to 1.
        pdPackingNote.updateColumn("PACKINGNOTE", "EMAILSTATUS", pn.getID(), Integer.valueOf(1));
    }


    /**
     * Renders the container usage report for one stop into the export path and, if the file then
     * exists, records it on the stop and route control. Exceptions are handled here in the same
     * way as in exportDeliveryNote.
     */
    public void exportContainerUsage(POEmailEntity entity, String pdfExportPath, String fileName, File pdfFile) throws ServerArchipelException {

        try {

            ReportEngineNew ren = null;

            String languageCode = null ;

            // Only the customer's language is used; with none found, the language filter
            // parameters are left out.
            Language l = pdLanguage.getLanguageForCustomer(entity.getCustomerID());

            if(l!=null) {
                languageCode = l.getCode();
            }


            ren = new ReportEngineNew(REPORTFILENAME_CONTAINERUSAGE + ".rpt");
            // The entity ID is also passed as the stop ID below; the route control ID goes into
            // the invoice info.
            ren.setInvoiceInfo(new ReportInvoiceInfo(entity.getID(), 4, entity.getRouteControlID(), getIntSettingValue("EMAILPDFPREFIX"), 0L));
            ren.setParameter("{?REPRINT}", String.valueOf(false));
            ren.setParameter("{?PARAM_STOP_ID}", String.valueOf(entity.getID()));
            if(languageCode!=null) {
                ren.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}", String.valueOf(true));
                ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));
            }

            //Report server connection settings
            PrintingEngineManager.getInstance().setReportServerRMIport(
                                         serverMgr.getReportServerRMIPort());
            PrintingEngineManager.getInstance().setReportServerName(serverMgr.getReportServerHost());
            //Set the export path
            ren.setPdfExportPath(pdfExportPath);
            PrintingEngineManager.getInstance().connectReportServer();
            //Export to PDF
            PrintingEngineManager.getInstance().exportReportOnServer(ren, null, false);
            //markiere das Doc als gesendet
            if (pdfFile.exists() && (pdfFile.isFile() && pdfFile.canRead())) {
                // The update goes through runThroughProxy, and its target commits the stop and
                // route control changes together.
                runThroughProxy(this).updateEmailCNTUsageReportForRouteAndRouteControl(entity, fileName);
            }
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }


    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void updateEmailCNTUsageReportForRouteAndRouteControl(POEmailEntity entity, String fileName) throws ServerArchipelException {

       // Stores the file name on the stop, then sets the route control's container usage flag to
       // false.
       pdStop.updateStopForPDFCntUsageReportGeneration(entity.getID(), fileName);
       pdRouteControl.updateEmailCNTUsageRpt(entity.getRouteControlID(), false);
    }

    /**
     * Sends one mail with the given attachments and logs the outcome, returning true on success.
     * Any failure in building or sending the mail is caught, logged as an error and returns false,
     * unless writeError throws.
     */
    private boolean sendOneEmail(EmailFixedInfo emailFixedInfo,
                                 EmailSetting emailSetting,
                                 POEmailEntity entity, 
                                 String[] fileVector,
                                 String fName,
                                 ScheduledProcessLogFile log,
                                 ABSResourceBundle res,
                                 RALogFile rAErrorLogFile,
                                 boolean throwExceptionOnErrors,
                                 MailSender mailSender) throws Exception {

        String msg = "" ;
        boolean ok = true ;
        try {
            // The settings are set again on each call because one MailSender instance serves the
            // whole run.
            mailSender.setSmtpServer(emailFixedInfo.getSmtpServerName());
            mailSender.setMailPort(emailFixedInfo.getMailPort());
            mailSender.setUserName(emailFixedInfo.getMailUserName());
            mailSender.setPassword(emailFixedInfo.getMailUserPass());
            mailSender.setUseSTARTTLS(emailFixedInfo.isEmailViaSecureSMTPs());
            ABSEmailUtil absEmailUtil = Main.getBean(ABSEmailUtil.class);
            // getEmailAddresses turns the entity's recipient text and the setting's CC and BCC
            // texts into address arrays.
            String[] to = absEmailUtil.getEmailAddresses(entity.getToEmailAddress());
            String[] cc = absEmailUtil.getEmailAddresses(emailSetting.getToCC());
            String[] bcc = absEmailUtil.getEmailAddresses(emailSetting.getToBCC());

            // Warte vor emailversand

            if(emailSetting.getDelay()!=0) {
                // A nonzero delay from the email setting pauses the calling thread before every
                // single send.
                Thread.sleep(emailSetting.getDelay()); // all measures are in milliseconds
            }

            mailSender.sendEmail(to, cc, bcc, emailSetting.getFromAccount(),
                                 emailSetting.getSubject(), emailSetting.getBody(), fileVector);
            msg= fName + SPACE + res.getString("sentSuccessfully") + SPACE + entity.getCustomerNumber() + " " + entity.getCustomerName() + " (" + entity.getToEmailAddress() + ")";
            writeMsg(msg,log);

        } catch(Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");

            // The exception text is appended so the log shows why the mail failed.
            msg = fName + SPACE + res.getString("msgCouldNotBeSentTo") + SPACE + entity.getCustomerNumber() + " " + entity.getCustomerName() + " (" + entity.getToEmailAddress() + ")";
            writeError(msg + SPACE + e.getMessage(), log, rAErrorLogFile, throwExceptionOnErrors);
            ok = false ;
        }
        return ok;
    }




    /**
     * Only delivery and consignment notes have a named log file; the other types get an empty
     * name.
     */
    private String getLogFileName() {
        switch (getReportType()) {
            case DELIVERYNOTE: return "BatchEmailDeliveryNotes";
            case CONSIGNMENTNOTE: return "BatchEmailConsignmentNotes";

            default: return "" ;
        }
    }


    /**
     * Passes origin -1, which never selects the correction ticket name, so delivery notes get the
     * generic plural or singular.
     */
    private String getTranslatedDocumentName(boolean plural, ABSResourceBundle res) {
        return getTranslatedDocumentName(plural, -1, res);
    }

    /**
     * For delivery notes, origin 3 selects the correction ticket name; on-site scan lists fall to
     * the default and get an empty name.
     */
    private String getTranslatedDocumentName(boolean plural, int pnOrigin, ABSResourceBundle res) {
        switch (getReportType()) {
            case DELIVERYNOTE: if(pnOrigin==3) {
                return (plural ? res.getString("corrTickets") : res.getString("corrTicket"));
                    } else {
                    return (plural ? res.getString("delNotes") : res.getString("delNote"));
                    }
            case CONSIGNMENTNOTE: return (plural ? res.getString("consNotes") : res.getString("consNote"));
            case CONTAINERUSAGE: return (plural ? res.getString("containerUsageRpts") : res.getString("containerUsageRpt"));
            default: return "" ;
        }
    }

    /**
     * Writes a blank line, then either a "nothing" message or three lines with the read, processed
     * and failed counts.
     */
    private void writeFooter(int noOfLinesRead, int noOfLinesProcessed, int noOfErrors, ScheduledProcessLogFile log, ABSResourceBundle res) throws Exception {

        writeMsg(" ",log);
        // Reached only when every entity was dropped before being read; an empty data set returns
        // earlier.
        if(noOfLinesRead==0) {
            writeMsg(res.getString("msgNothing1") + SPACE + getTranslatedDocumentName(true, res) + SPACE + res.getString("msgNothing2"),log);
            return ;
        }

        String msg1 = res.getString("noOf") + SPACE + getTranslatedDocumentName(true, res) + SPACE + res.getString("msgRead")+":";
        String msg2 = res.getString("noOf") + SPACE + getTranslatedDocumentName(true, res) + SPACE + res.getString("msgProcessedOk")+":";
        String msg3 = res.getString("noOf") + SPACE + getTranslatedDocumentName(true, res) + SPACE + res.getString("msgNotProcessed")+":";
        // Each count's field is widened by its label's shortfall from the longest label, plus 10.
        // Example: labels of 20, 25 and 22 characters get widths of 15, 10 and 13, so each label
        // and its field add up to 35.
        int maxLength = msg1.length() ;
        if(msg2.length()>maxLength) {
            maxLength = msg2.length();
        }
        if(msg3.length()>maxLength) {
            maxLength = msg3.length();
        }

        writeMsg(msg1 + SPACE + ABSStringUtils.LeftPad(""+noOfLinesRead,(maxLength - msg1.length()) + 10),log);
        writeMsg(msg2 + SPACE + ABSStringUtils.LeftPad(""+noOfLinesProcessed,(maxLength - msg2.length()) + 10),log);
        writeMsg(msg3 + SPACE + ABSStringUtils.LeftPad(""+noOfErrors,(maxLength - msg3.length()) + 10),log);
    }

    /**
     * With throwExceptionOnErrors the message is thrown before it is written anywhere; otherwise
     * it goes to the optional error log and to the process log, both with priority 3.
     */
    protected void writeError(String msg,ScheduledProcessLogFile log,RALogFile errorLogFile, boolean throwExceptionOnErrors) throws Exception {

        if(throwExceptionOnErrors) {
            throw new ServerArchipelException(msg);
        }
        if(errorLogFile!=null) {
            errorLogFile.write(msg, 3);
        }
        write(msg, 3, log);


    }

     /**
      * Plain progress messages use priority 1, errors use 3.
      */
     protected void writeMsg(String msg,ScheduledProcessLogFile log) throws Exception {

         write(msg, 1, log);
     }

     /**
      * Any failure of the log, including a null log when its creation failed, is handled here and
      * does not stop the caller.
      */
     protected void write(String msg,int priority,ScheduledProcessLogFile log) throws Exception {

         try {
            log.addMessageLine(msg, priority, true);
        } catch(Exception ex) {
             ExceptionHandlerServer.handle(ex);
        }
     }


     /**
      * One document to email, with its customer, recipient and note data. The constructor sets
      * nine fields; the route control ID, customer ID and business unit ID stay 0 unless their
      * setters are called.
      */
     public static final class POEmailEntity {
        private long ID;
        private long customerNumber;
        private long noteNumber ;
        private String toEmailAddress ;
        private String customerName;
        private long  contactPersonNumber;
        private String contactPersonName ;
        private boolean allowEmail ;
        private int pnOrigin;
        private long routeControlID;
        private long customerID ;
        private long businessUnitId;

        public POEmailEntity(long ID, long noteNumber, long customerNumber, String customerName,
                              long contactPersonNumber, String contactPersonName, String toEmailAddress, boolean allowEmail, int pnOrigin) {
            this.ID = ID;
            this.noteNumber = noteNumber ;
            this.customerNumber = customerNumber;
            this.customerName = customerName ;
            this.contactPersonNumber = contactPersonNumber;
            this.contactPersonName = contactPersonName ;
            this.toEmailAddress = toEmailAddress ;
            this.allowEmail = allowEmail ;
            this.pnOrigin = pnOrigin ;
       }

      public void setCustomerNumber(long customerNumber) {
            this.customerNumber = customerNumber;
       }

       public long getCustomerNumber() {
            return customerNumber;
       }

       public void setNoteNumber(long noteNumber) {
            this.noteNumber = noteNumber;
       }

       public long getNoteNumber() {
            return noteNumber;
       }

       public void setID(long ID) {
            this.ID = ID;
       }

       public long getID() {
            return ID;
       }

        public void setToEmailAddresses(String toEmailAddress) {
            this.toEmailAddress = toEmailAddress;
        }

        public String getToEmailAddress() {
            return toEmailAddress;
        }

        public void setCustomerName(String customerName) {
            this.customerName = customerName;
        }

        public String getCustomerName() {
            return customerName;
        }

        public void setContactPersonNumber(long contactPersonNumber) {
            this.contactPersonNumber = contactPersonNumber;
        }

        public long getContactPersonNumber() {
            return contactPersonNumber;
        }

        public void setContactPersonName(String contactPersonName) {
            this.contactPersonName = contactPersonName;
        }

        public String getContactPersonName() {
            return contactPersonName;
        }

        public void setAllowEmail(boolean allowEmail) {
            this.allowEmail = allowEmail;
        }

        public boolean isAllowEmail() {
            return allowEmail;
        }

        public void setPnOrigin(int pnOrigin) {
            this.pnOrigin = pnOrigin;
        }

        public int getPnOrigin() {
            return pnOrigin;
        }

        public long getRouteControlID() {
            return routeControlID;
        }

        public void setRouteControlID(long routeControlID) {
            this.routeControlID = routeControlID;
        }

        public long getCustomerID() {
            return customerID;
        }

        public void setCustomerID(long customerID) {
            this.customerID = customerID;
        }

        public long getBusinessUnitId() {
            return businessUnitId;
        }

        public void setBusinessUnitId(long businessUnitId) {
            this.businessUnitId = businessUnitId;
        }
     }

    /**
     * Compare function for sorting POEmail entities by customer number, then contact person number.
     */
    public final static class MyEntityComparator implements Comparator<POEmailEntity> {
        /**
         * Orders null entries after non-null ones, then by customer number and contact person
         * number, both ascending. Comparing with < and > avoids the overflow a subtraction of two
         * long numbers could cause.
         */
        @Override
        public int compare(POEmailEntity o1, POEmailEntity o2) {
            if (o1 != null && o2 == null) {
                return -1;
            }
            if (o1 == null && o2 != null) {
                return 1;
            }
            if (o1 == null && o2 == null) {
                return 0;
            }
            if (o1.getCustomerNumber() < o2.getCustomerNumber()) {
                return -1;
            }
            if (o1.getCustomerNumber() > o2.getCustomerNumber()) {
                return 1;
            }
            if (o1.getContactPersonNumber() < o2.getContactPersonNumber()) {
                return -1;
            }
            if (o1.getContactPersonNumber() > o2.getContactPersonNumber()) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Holds the mail server settings and export path read once by sendReportsByEmail and shared by
     * all sends of that run.
     */
    private final static class EmailFixedInfo {
        private String smtpServerName;
        private int mailPort;
        private String mailUserName ;
        private String mailUserPass;
        private String pdfExportPath;
        private boolean emailViaSecureSMTPs;


        public EmailFixedInfo(String smtpServerName, int mailPort, String mailUserName,
                              String mailUserPass, String pdfExportPath, boolean emailViaSecureSMTPs) {
            this.smtpServerName = smtpServerName;
            this.mailPort = mailPort;
            this.mailUserName = mailUserName;
            this.mailUserPass = mailUserPass;
            this.pdfExportPath = pdfExportPath;
            this.emailViaSecureSMTPs = emailViaSecureSMTPs;

        }

        public String getSmtpServerName() {
            return smtpServerName;
        }

        public int getMailPort() {
            return mailPort;
        }

        public String getMailUserName() {
            return mailUserName;
        }

        public String getMailUserPass() {
            return mailUserPass;
        }

        public String getPdfExportPath() {
            return pdfExportPath;
        }

        public boolean isEmailViaSecureSMTPs() {
            return emailViaSecureSMTPs;
        }
    }
}
