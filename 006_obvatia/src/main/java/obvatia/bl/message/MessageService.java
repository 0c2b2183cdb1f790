/*
 * Queues outgoing e-mails by writing database records instead of sending mail directly. Each fill
 * method picks documents or report files, then creates a message row, an e-mail row built from
 * configured settings for a numeric document type, attachment rows holding the file bytes, and
 * links between documents and the message. createMessage runs before the e-mail, attachment and
 * link calls, which all reuse message.getID() as their key. The container usage process wraps this
 * in a batch job that logs each step to a ScheduledProcessLogFile and reports its outcome through
 * the plant process status. The current business unit and plant come from the session.
 */
package obvatia.bl.message;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.applicationaccess.SendReportsByEmail;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Supplier;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.applicationaccess.PDEmailSetting;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.message.PDMessage;
import obvatia.dal.message.PDMessageAttachements;
import obvatia.dal.message.PDMessageEmail;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSEmailUtil;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.SendReportsFromServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class MessageService extends GenericService {

    /**
     * Prefix of the container usage PDF names, combined as ReportContainerUsage_<entity ID>.pdf
     * inside one folder per route control.
     */
    private static final String REPORTFILENAME_CONTAINERUSAGE = "ReportContainerUsage";

    private PDMessage pdMessage;
    private PDMessageAttachements pdMessageAttachements;
    private PDPackingNote pdPackingNote;
    private PDApplicationServer pdApplicationServer;
    private PDMessageEmail pdMessageEmail;
    private PDStop pdStop;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private PDEmailSetting pdEmailSetting;
    private PDRouteControl pdRouteControl;
    private GenerateReportService generateReportService;

    /**
     * Builds one message per distinct supplier, addressed to the supplier's stored e-mail with
     * document type 3, and attaches each purchase order PDF found in that supplier's export
     * folder. One try covers all suppliers, so the first exception is only logged and the
     * remaining suppliers get no message. An example is a purchase order with no matching file.
     */
    public void fillMessageDetailsForPO(List<PurchaseOrderHeader> purchaseOrders, String exportPath, String dialogCode) throws ServerArchipelException {
        // Appends a separator when the path ends in neither kind of slash, so the supplier number
        // is always added as a subfolder.
        if (!exportPath.endsWith("\\") && !exportPath.endsWith("/")) {
            exportPath += File.separator;
        }
        try {
            // distinct() relies on Supplier.equals, while the inner loop matches orders to a
            // supplier by comparing IDs.
            List<Supplier> suppliers = purchaseOrders.stream().map(PurchaseOrderHeader::getSupplier).distinct().collect(Collectors.toList());
            for (Supplier supplier : suppliers) {
                File folderWithExports = new File(getFolderExport(exportPath, supplier));
                List<File> filestToBeSent = new ArrayList<>();
                Message message = createMessage(dialogCode, 1);
                String eMail = (String) pdApplicationServer.getObjectByCode("SUPPLIER", "EMAIL", 1, new String[]{"SUPPLIER_ID"}, new Object[]{supplier.getID()});
                createMessageEmail(message, eMail, 3);
                for (PurchaseOrderHeader po : purchaseOrders) {
                    if (po.getSupplier().getID() == supplier.getID()) {
                        // Matching uses the lower-cased absolute path ending in
                        // purchaseorder_<number>.pdf, so a file named PurchaseOrder_123.PDF still
                        // matches order 123.
                        File[] filesToSend = folderWithExports.listFiles((File pathname) -> {
                            String fileName = pathname.getAbsolutePath().toLowerCase();
                            return fileName.endsWith("purchaseorder_" + po.getPurchaseOrderNumber() + ".pdf");
                        });
                        // Only the first match is taken. An empty result throws here and ends in
                        // the outer catch.
                        filestToBeSent.add(filesToSend[0]);
                        pdMessage.createDocumentMessageLink(po.getID(), message.getID(), "PURCHASEORDERMESSAGE");
                    }
                }
                // Attachment sequences restart at 1 for each supplier's message.
                int attachmentSeq = 1;
                for (File f : filestToBeSent) {
                    createMessageAttachements(message, f, attachmentSeq);
                    attachmentSeq++;
                }
            }

        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }

    }

    /**
     * Returns exportPath plus the supplier number and a trailing separator. A
     * FileNotFoundException from the folder check is only logged, so the path is returned even
     * then.
     */
    private static String getFolderExport(String exportPath, Supplier supplier) {
        String folderExport = exportPath + supplier.getSupplierNumber() + File.separator;
        try {
            ABSFileUtils.checkFolderExists(folderExport);
        } catch (FileNotFoundException fnfe) {
            ExceptionHandlerServer.handleWithLogOnly(fnfe, "");
        }
        return folderExport;
    }

    /**
     * Sends delivery notes grouped by customer number: one message per customer with e-mail
     * document type 9, and one attachment per note read from the PDFEXPORTPATH folder plus the
     * customer number. Errors are caught per customer, so one failing customer does not stop the
     * others.
     */
    public void fillMessageDetailsForDN(List<Long> deliveryNoteIDs, String dialogCode) throws ServerArchipelException {
        // The cast requires the caller to pass an ArrayList; any other List implementation throws
        // ClassCastException.
        List<SendReportsByEmail.POEmailEntity> emailAddress = pdPackingNote.getDeliveryNotesToBeSendByEmail(-1, (ArrayList<Long>) deliveryNoteIDs);
        Map<Long, List<SendReportsByEmail.POEmailEntity>> emailEntityPerCustomerNo = emailAddress.stream().collect(Collectors.groupingBy(po -> po.getCustomerNumber()));
        for (Map.Entry<Long, List<SendReportsByEmail.POEmailEntity>> emailEntityPerCustomerNoEntry : emailEntityPerCustomerNo.entrySet()) {
            long custNr = emailEntityPerCustomerNoEntry.getKey();
            String pdfExportPath = Main.getBean(SystemSettingsAndModulesMgr.class).
                    getStringSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "PDFEXPORTPATH") + File.separatorChar + custNr;
            File exportFile = new File(pdfExportPath);
            int msgAttachmentSequence = 1;
            try {
                Message message = createMessage(dialogCode, 1);
                List<SendReportsByEmail.POEmailEntity> emailEntityList = emailEntityPerCustomerNoEntry.getValue();
                // Every note of a customer goes to the address of the first entity in its group.
                String emailAdressToSend = emailEntityList.get(0).getToEmailAddress();
                createMessageEmail(message, emailAdressToSend, 9);
                for (SendReportsByEmail.POEmailEntity emailEntity : emailEntityList) {
                    File[] filesToSend = exportFile.listFiles((File pathname) -> {
                        String fileName = pathname.getAbsolutePath().toLowerCase();
                        return fileName.endsWith("deliverynote_" + emailEntity.getNoteNumber() + ".pdf");
                    });
                    // The first file ending in deliverynote_<note number>.pdf is attached, with
                    // sequences 1, 2, 3 following the note order.
                    createMessageAttachements(message, filesToSend[0], msgAttachmentSequence++);
                    pdMessage.createDocumentMessageLink(emailEntity.getID(), message.getID(), "PACKINGNOTEMESSAGE");
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
    }

    /**
     * Creates one message per file, each sent to the plant's configured account for document type
     * 35, with that file as its only attachment.
     */
    public void fillMessageDetailsForDiagnostic(List<String> listFilesToSend, String dialogCode) throws ServerArchipelException {
        // The sequence is shared across all messages, so the second file's attachment gets
        // sequence 2 even though it is alone in its message.
        int msgAttachmentSequence = 1;
        for (String filePathToBeSent : listFilesToSend) {
            File fileToSend = new File(filePathToBeSent);
            // A file over 10,485,760 bytes (10 MiB) returns from the whole method. Later files are
            // then not sent, while earlier ones already have messages. A file of exactly that size
            // still passes.
            if (fileToSend.length() > 1024 * 1024 * 10) {
                return;
            }

            Plant plant = getSession().getCurrentBusinessUnit().getPlant();
            Message message = createMessage(dialogCode, 1);
            ABSEmailUtil absEmailUtil = Main.getBean(ABSEmailUtil.class);
            EmailSetting emailSetting = absEmailUtil.getEmailSettingsForPlantAndDocType(plant.getID(), 35);
            createMessageEmail(message, emailSetting.getToAccount(), 35);
            createMessageAttachements(message, fileToSend, msgAttachmentSequence++);
        }
    }

    /**
     * This methods creates a new record with the description about a message but without the content of the message
     */
    public Message createMessage(String dialogCode, int messageType) throws ServerArchipelException {
        // The message is persisted right after building, so callers can immediately use its ID for
        // the e-mail, attachments and links.
        Message message = buildMessage(dialogCode, messageType);
        pdMessage.create(message);
        return message;
    }

    /**
     * Builds an unsaved message for the session's current business unit, due to be sent now.
     * Callers may change fields such as the business unit before persisting it.
     */
    public Message buildMessage(String dialogCode, int messageType) {
        Message message = new Message();
        message.setBusinessUnitID(getSession().getCurrentBusinessUnit().getID());
        message.setMessageSource(dialogCode);
        message.setMessageType(messageType);
        message.setToBeSentDateTime(Timestamp.valueOf(LocalDateTime.now()));
        return message;
    }

    /**
     * Creates the e-mail of a message, replacing the configured subject when one is given
     */
    public void createMessageEmailForInvoice(Message message, String eMail, int docType, String subjectForInvoice) {
        // A null subject keeps the configured subject; any other value, even an empty string,
        // replaces it. Failures go to ExceptionHandler and are not rethrown.
        try {
            EmailSetting emailSetting = getEmailSetting(docType);
            MessageEmail messageEmail = buildMessageEmail(message, eMail, emailSetting);
            if (subjectForInvoice != null) {
                messageEmail.setSubject(subjectForInvoice);
            }
            pdMessageEmail.create(messageEmail);
        } catch (ServerArchipelException e) {
            ExceptionHandler.handle(e, e.getMessage());
        }

    }

    /**
     * The e-mail row carries the message ID, which ties it to its message. Sender, CC, BCC,
     * subject and body all come from the settings, and the send date is today's date without a
     * time.
     */
    protected MessageEmail buildMessageEmail(Message message, String eMail, EmailSetting emailSetting) {
        MessageEmail messageEmail = new MessageEmail();
        messageEmail.setID(message.getID());
        messageEmail.setSendDate(Date.valueOf(LocalDate.now()));
        messageEmail.setSender(emailSetting.getFromAccount());
        messageEmail.setTo(eMail);
        messageEmail.setCc(emailSetting.getToCC());
        messageEmail.setBcc(emailSetting.getToBCC());
        messageEmail.setSubject(emailSetting.getSubject());
        messageEmail.setMessage(emailSetting.getBody());
        return messageEmail;
    }

    /**
     * Looks up the settings for docType and stores the e-mail. A ServerArchipelException is
     * handled here, so callers carry on even when no e-mail row was written.
     */
    public void createMessageEmail(Message message, String toEMail, int docType) {
        try {
            EmailSetting emailSetting = getEmailSetting(docType);
            createMessageEmailWithSettings(message, toEMail, emailSetting);
        } catch (ServerArchipelException e) {
            ExceptionHandler.handle(e, e.getMessage());
        }
    }

    /**
     * Lets callers that already hold settings, such as the container usage process, skip the
     * lookup for each message.
     */
    public void createMessageEmailWithSettings(Message message, String toEMail, EmailSetting emailSetting) {
        try {
            MessageEmail messageEmail = buildMessageEmail(message, toEMail, emailSetting);
            pdMessageEmail.create(messageEmail);
        } catch (ServerArchipelException e) {
            ExceptionHandler.handle(e, e.getMessage());
        }
    }

    /**
     * Settings for document types 1, 2, 24 and 9 are read per business unit. Every other type is
     * read per plant of the current business unit; for example, 20 and 35 use the plant lookup.
     */
    protected EmailSetting getEmailSetting(int docType) throws ServerArchipelException {
        ABSEmailUtil absEmailUtil = Main.getBean(ABSEmailUtil.class);
        EmailSetting emailSetting;
        // Settings per BusinessUnit
        if (docType == 1 || docType == 2 || docType == 24
                || docType == 9) {
            emailSetting = absEmailUtil.getEmailSettingForBUAndDocType(getSession().getCurrentBusinessUnit(), docType);
        } else { // Settings per Plant
            emailSetting = absEmailUtil.getEmailSettingsForPlantAndDocType(getSession().getCurrentBusinessUnit().getPlant().getID(), docType);
        }
        return emailSetting;
    }

    /**
     * Attachment rows share the message ID and message type and are told apart by attachmentSeq.
     * If reading the file fails, the error is logged and the row is still created with the file
     * name but without content.
     */
    public void createMessageAttachements(Message message, File file, int attachmentSeq) throws ServerArchipelException {
        MessageAttachements msg = new MessageAttachements();
        msg.setID(message.getID());
        msg.setMessageSeq(attachmentSeq);
        msg.setMessageType(message.getMessageType());
        try {
            msg.setAttachementBlob(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            ExceptionHandler.handleWithLogOnly(e, "Couldn't read from the file " + file.getName());
        }
        msg.setAttachementName(file.getName());
        pdMessageAttachements.create(msg);
    }

    /**
     * Returns the message agent flag for this business unit and document type. A false result for
     * a positive ID is retried with -1; for example, ID 5 without its own record falls back to the
     * general record. IDs of 0 or below return the first result directly.
     */
    public boolean useMessageAgent(int docType, long businessUnitId) throws ServerArchipelException {
        boolean useMessageAgent = pdEmailSetting.useMessageAgent(docType, businessUnitId);
        if (businessUnitId > 0 && !useMessageAgent) {
            // in case the record for this particular businessUnitID cannot be found (returns false) we try to find a general record for ALL BusinessUnits (businessUnitID = -1)
            return pdEmailSetting.useMessageAgent(docType, -1);
        } else {
            return useMessageAgent;
        }
    }

    /**
     * Scheduled batch that e-mails container usage reports for a plant's stops. An invalid export
     * directory or missing settings for type 20 log an error and set status 3. After the loop the
     * status depends on the count sent: with 5 entities and 3 sent it becomes 6, and with 0 sent
     * it becomes 3. With all sent, or no entities found, it is left unchanged.
     */
    public void fillMessageDetailsForContainerUsageReports(PlantProcess plantProcess) throws ServerArchipelException {
        ABSResourceBundle res = getResourceBundle("SendInvoice_Res");
        long absLogProcessJobID = plantProcess.getAbsLogProcessJob().getID();
        // Log destination 2 when the job also writes its log to a file, 0 otherwise.
        int systemSettingLogDestination = plantProcess.getAbsLogProcessJob().isWriteAlsoInFile()
                ? 2
                : 0;
        List<SendReportsByEmail.POEmailEntity> emailEntities = null;
        int noOfLinesProcessed = 0;
        // log init
        ScheduledProcessLogFile log = new ScheduledProcessLogFile("", ABSStringUtils.getTimestampToString(Timestamp.valueOf(LocalDateTime.now())),
                absLogProcessJobID, systemSettingLogDestination);
        // Shared ending appended to each log message that stops the process.
        String msgProcessWillBeStopped = res.getString("msgProcessWillBeStopped1") + " " + res.getString("containerUsageRpts") + " " + res.getString("msgProcessWillBeStopped2");
        try {
            // 1. check if the export directory exists
            String pdfExportPath = systemSettingsAndModulesMgr.getStringSettingValue(plantProcess.getPlant(), "EXPORTDIRCNTUSAGERPT");
            File f = new File(pdfExportPath);
            if (!f.exists() || !f.isDirectory()) {
                String msg = res.getString("msgInvalidPdfExportPath1") + " " + pdfExportPath + " " + res.getString("msgInvalidPdfExportPath2") + " " + msgProcessWillBeStopped;
                log.addMessageLine(msg, 3, true);
                plantProcess.setStatus(3);
                return;
            }

            // 2. get email settings
            EmailSetting emailSetting = getEmailSetting(20);
            if (emailSetting == null) {
                String msg = res.getString("msgNoEmailSettings1") + " 20 " + res.getString("msgNoEmailSettings2") + " " + plantProcess.getPlant().getCode() + ". " + msgProcessWillBeStopped;
                log.addMessageLine(msg, 3, true);
                plantProcess.setStatus(3);
                return;
            }

            // 3. look for the data
            emailEntities = pdStop.getStopsForContainerUsageReport(plantProcess.getPlant().getID());
            if (emailEntities == null || emailEntities.isEmpty()) {
                String msg = res.getString("No") + " " + res.getString("containerUsageRpt") + " " + res.getString("nothingFound");
                log.addMessageLine(msg, 1, true);
            } else {
                // check if reportserver is running

                SendReportsFromServer sendReportsFromServer = Main.getBean(SendReportsFromServer.class);
                // A failed connection test is only logged. The loop still runs, and entities whose
                // PDF cannot be found are logged one by one.
                sendReportsFromServer.initialize(pdfExportPath, 0);
                // there's no need to test the reportserver connection if there are no PDF files to be regenerated
                if (!sendReportsFromServer.testConnection()) {
                    log.addMessageLine(res.getString("msgNoReportServerFound"), 3, true);
                }

                // 4. read all data, one by one
                for (SendReportsByEmail.POEmailEntity emailEntity : emailEntities) {
                    if (generateAndSendReportByEmail(res, log, emailSetting, pdfExportPath, emailEntity)) {
                        noOfLinesProcessed++;
                    }
                }

                // 5. write log footer
                writeLogFooter(emailEntities.size(), noOfLinesProcessed, emailEntities.size() - noOfLinesProcessed, log, res);
            }
        } catch (Exception e) {
            // msg stays empty when the bundle is null.
            String msg = (res != null) ? res.getString("msgErrorSendingEmails") : "";
            ExceptionHandlerServer.handleWithLogOnly(e, msg);
            log.addMessageLine(msg + " " + e.getMessage(), 3, true);
        }
        // Also runs after an exception, using whatever was sent before it. If the exception came
        // before the entities were read, the list is still null and the status stays unchanged.
        if (emailEntities != null && noOfLinesProcessed < emailEntities.size()) {
            if (noOfLinesProcessed == 0) {
                plantProcess.setStatus(3);
            } else {
                plantProcess.setStatus(6);
            }
        }
    }

    /**
     * Returns true only when a message with its PDF attachment was queued. A missing address or
     * missing PDF is logged as an error and returns false, which the caller counts as not
     * processed.
     */
    private boolean generateAndSendReportByEmail(ABSResourceBundle res, ScheduledProcessLogFile log, EmailSetting emailSetting, String pdfExportPath, SendReportsByEmail.POEmailEntity emailEntity) throws ServerArchipelException {
        // 1. check if there's an email addres
        if (emailEntity.getToEmailAddress() == null || "".equals(emailEntity.getToEmailAddress().trim())) {
            StringBuilder msg = new StringBuilder();
            // A contact person number above -999 means a contact person is present, so the log
            // names that person; otherwise it reports that no contact person exists.
            if (emailEntity.getContactPersonNumber() > -999) {
                msg.append(res.getString("msgNoEmailForContactPerson") + " " + emailEntity.getContactPersonNumber() + " " + emailEntity.getContactPersonName() + " " + res.getString("ofCustomer"));
            } else {
                msg.append(res.getString("msgNoContactPerson"));
            }
            msg.append(" " + emailEntity.getCustomerNumber() + " " + emailEntity.getCustomerName() + ".");
            log.addMessageLine(msg.toString(), 3, true);
            return false;
        }
        // 2. we look for a pdf file
        File pdfFile = new File(pdfExportPath + File.separator + emailEntity.getRouteControlID() + File.separator + REPORTFILENAME_CONTAINERUSAGE + "_" + emailEntity.getID() + ".pdf");
        // When isAllowEmail() is false, the report is generated into the export path first;
        // otherwise a file that already exists is expected.
        if (!emailEntity.isAllowEmail()) {
            generateReportService.generateContainerUsageReport(emailEntity, pdfExportPath);
        }
        // 3. if there's such a file then prepare it for sending by email
        if (!pdfFile.exists() || !pdfFile.isFile() || !pdfFile.canRead()) {
            String msg = res.getString("noPdfFile") + " " + emailEntity.getCustomerNumber() + " " + emailEntity.getCustomerName()
                    + getAdditionalInfoForContainerUsageReport(emailEntity, res) + "."; // Brief info about the stop
            log.addMessageLine(msg, 3, true);
            return false;
        }
        // 4. send the email via message agent but update the businessUnitID
        Message message = buildMessage("ProcessSendContainerUsageReport", 1);
        // buildMessage set the session's business unit, which is replaced by the entity's before
        // the row is stored, so the message belongs to the stop's business unit.
        message.setBusinessUnitID(emailEntity.getBusinessUnitId());
        pdMessage.create(message);
        createMessageEmailWithSettings(message, emailEntity.getToEmailAddress(), emailSetting);
        // The report is the message's only attachment, so its sequence is 1.
        createMessageAttachements(message, pdfFile, 1);

        return true;
    }

    /**
     * Returns the stop's note number and, when the route control is found, its route number and
     * driving date formatted as dd-MM-yyyy. Otherwise it returns only the note part.
     */
    public String getAdditionalInfoForContainerUsageReport(SendReportsByEmail.POEmailEntity entity, ABSResourceBundle res) throws ServerArchipelException {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        RouteControl routeControl = pdRouteControl.loadRouteControlMinInfo(entity.getRouteControlID());
        return " " + res.getString("andStop") + " " + entity.getNoteNumber()
                + ((routeControl != null)
                        ? ", " + res.getString("route") + " " + routeControl.getRoute().getRouteNumber() + ", " + res.getString("date") + " " + sdf.format(routeControl.getDrivingDate())
                        : "");
    }

    /**
     * Aligns the three counts. Each field width is 10 plus the label's shortfall from the longest
     * label; for example, labels of 20, 25 and 22 characters give widths 15, 10 and 13, so every
     * count ends at the same column.
     */
    private void writeLogFooter(int noOfLinesRead, int noOfLinesProcessed, int noOfErrors, ScheduledProcessLogFile log, ABSResourceBundle res) throws Exception {
        log.addMessageLine(" ", 1, true);
        String msgRead = res.getString("noOf") + " " + res.getString("consNotes") + " " + res.getString("msgRead") + ":";
        String ms2ProcessedOk = res.getString("noOf") + " " + res.getString("consNotes") + " " + res.getString("msgProcessedOk") + ":";
        String msgNotProcessed = res.getString("noOf") + " " + res.getString("consNotes") + " " + res.getString("msgNotProcessed") + ":";
        int maxLength = msgRead.length();
        if (ms2ProcessedOk.length() > maxLength) {
            maxLength = ms2ProcessedOk.length();
        }
        if (msgNotProcessed.length() > maxLength) {
            maxLength = msgNotProcessed.length();
        }
        log.addMessageLine(msgRead + " " + ABSStringUtils.LeftPad("" + noOfLinesRead, (maxLength - msgRead.length()) + 10), 1, true);
        log.addMessageLine(ms2ProcessedOk + " " + ABSStringUtils.LeftPad("" + noOfLinesProcessed, (maxLength - ms2ProcessedOk.length()) + 10), 1, true);
        log.addMessageLine(msgNotProcessed + " " + ABSStringUtils.LeftPad("" + noOfErrors, (maxLength - msgNotProcessed.length()) + 10), 1, true);
    }
}
