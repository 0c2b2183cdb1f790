/*
 * Builds outgoing e-mail messages for invoices from the export files found on disk under the
 * configured PDF export path, one folder per debtor number. A batch goes to one of two paths: if
 * any invoice is its own parent it is sent as one consolidated message, otherwise files are
 * grouped per recipient address and each address gets one message. Recipient addresses come from
 * settlement settings and contact-person lookups, and the subject is filled from its #B, #D and #N
 * placeholders. The EMAILMERGEPDF setting decides whether files are attached one by one or merged
 * into one PDF per invoice. Each file gets the business unit's PDF template overlaid before it is
 * attached.
 */
package obvatia.bl.message;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.billing.EmailInvoicesProcess;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.message.PDMessage;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSEmailUtil;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.PdfUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class MessageInvoiceService extends GenericService {

    private PDInvoiceHeader pdInvoiceHeader;
    private PDCustomer pdCustomer;
    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    /**
     * Creates the message record, its e-mail row and the numbered attachments for every message
     * built here.
     */
    private MessageService messageService;
    private PDApplicationServer pdApplicationServer;
    private PDMessage pdMessage;

    /**
     * Entry point for a batch of ordinary invoices; an empty or null list does nothing.
     */
    public void fillMessageDetailsForInvoice(List<InvoiceHeader> invoices, String dlgName) throws ServerArchipelException {
        if (ABSCollectionsUtils.isEmpty(invoices))
            return;
        // Any invoice whose parent ID equals its own ID marks the batch as consolidated, and the
        // whole batch is then handled by the consolidated path instead.
        InvoiceHeader parentInvoice = invoices.stream().filter(ih -> ih.getParentInvoiceHeaderID() == ih.getID()).findFirst().orElse(null);
        if (parentInvoice != null) {
            fillMessageDetailsForInvoiceConsolidate(invoices, dlgName);
            return;
        }
        ArrayList<String> listFilesToSend = null;
        // Maps each recipient address to a map keyed by invoice ID as a string, plus an optional
        // "paybylist" key holding one shared pay-by-list file.
        final HashMap<String, HashMap<String, EmailInvoicesProcess.EmailInvoiceInfo>> listFilesToSendPerEmail = new HashMap<>();
        // These subject lists are gathered over every invoice in the batch, so every address's
        // message gets the same subject.
        final List<Long> listInvoiceNumbersForTemplate = new ArrayList<>();
        final List<Long> listDelToCustomers = new ArrayList<>();
        final List<Long> listBillToCustomers = new ArrayList<>();
        final String subject = getEmailSetting().getSubject();
        final boolean hasBillToTemplate = hasReplacer(subject, "#B");
        final boolean hasDelToTemplate = hasReplacer(subject, "#D");
        final boolean hasInvoiceNumberTemplate = hasReplacer(subject, "#N");
        for (final InvoiceHeader ih : invoices) {
            // Must run before the address lookup so that the invoice's customer and export data
            // are loaded.
            loadInvoiceForCheckForDeliveryToEmailAddress(ih);
            final String toEmail = getEmailToSendInvoiceOrStatement(ih);
            // An invoice with a blank address is skipped; the other invoices still get their
            // messages.
            if (toEmail == null || toEmail.isBlank())
                continue;
            // Returns the address's existing map or a new one, which is only stored in the outer
            // map further down.
            final HashMap<String, EmailInvoicesProcess.EmailInvoiceInfo> invoicesPerEmailAddress = getinvoicesPerEmailAddress(listFilesToSendPerEmail, toEmail);
            final EmailInvoicesProcess.EmailInvoiceInfo emailInfo = buildEmailInvoiceInfo(ih);
            addToListDelToCustomers(listDelToCustomers, hasDelToTemplate, ih);
            addToListBillToCustomers(listBillToCustomers, hasBillToTemplate, hasDelToTemplate, ih);
            if (hasInvoiceNumberTemplate) {
                addInvoiceNumbersForTemplate(ih.getID(), ih.getInvoiceNumber(), ih.getParentInvoiceHeaderID(), listInvoiceNumbersForTemplate);
            }
            final File[] filesToSend = getFilesToSend(dlgName, ih);
            for (int j = 0; filesToSend != null && j < filesToSend.length; j++) {
                final String fileNameToSend = filesToSend[j].getAbsolutePath();
                final File file = new File(fileNameToSend);
                // A readable file ending in paybylist.pdf goes under the shared "paybylist" entry
                // instead of the invoice's own file list.
                if (file.exists() && file.canRead() && file.getName().toLowerCase().endsWith("paybylist.pdf")) {
                    addEmailInfoPBL(ih, invoicesPerEmailAddress, fileNameToSend);
                } else {
                    listFilesToSend = emailInfo.getListFilesToSend();
                    if (!listFilesToSend.contains(fileNameToSend)) {
                        listFilesToSend.add(fileNameToSend);
                    }
                    // The address map is registered only when a non-pay-by-list file is added, so
                    // an address whose only file is a pay-by-list file gets no entry.
                    invoicesPerEmailAddress.put(String.valueOf(ih.getID()), emailInfo);
                    listFilesToSendPerEmail.put(toEmail, invoicesPerEmailAddress);
                }
            }
        }
        final Set<String> emailKeySet = listFilesToSendPerEmail.keySet();
        for (final String emailAddress : emailKeySet) {
            // Yields either every file as a separate attachment or one merged PDF per invoice,
            // depending on EMAILMERGEPDF.
            listFilesToSend = getListFilesToSend(listFilesToSendPerEmail, emailAddress);
            if (listFilesToSend.isEmpty())
                continue;
            try {
                // Each message is linked to the first invoice of the batch and uses that invoice's
                // business unit template. A failure here is logged, so the remaining addresses are
                // still processed.
                final Message message = messageService.createMessage(dlgName, 1);
                messageService.createMessageEmailForInvoice(message, emailAddress, 1, replaceSubject(listInvoiceNumbersForTemplate, listDelToCustomers, listBillToCustomers, false));
                final String pdfTemplatePath =
                        (String) pdApplicationServer.getObjectByCode("BUSINESSUNIT", "INVOICEPDFTEMPLATE", 1, new String[]{"BUSINESSUNIT_ID"}, new Object[]{ invoices.get(0).getInvoiceBusinessUnit().getID()});
                pdMessage.createDocumentMessageLink(invoices.get(0).getID(), message.getID(), "INVOICEHEADERMESSAGE");
                createMessageAttachment(listFilesToSend, pdfTemplatePath, message);
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }

        }
    }

    /**
     * Looks up the per-invoice map for an address without inserting it; the caller decides when to
     * store a new map.
     */
    private static HashMap<String, EmailInvoicesProcess.EmailInvoiceInfo> getinvoicesPerEmailAddress(final HashMap<String, HashMap<String, EmailInvoicesProcess.EmailInvoiceInfo>> listFilesToSendPerEmail, final String toEmail) {
        HashMap<String, EmailInvoicesProcess.EmailInvoiceInfo> invoicesPerEmailAddress = new HashMap<>();
        if (listFilesToSendPerEmail.containsKey(toEmail)) {
            invoicesPerEmailAddress = listFilesToSendPerEmail.get(toEmail);
        }
        return invoicesPerEmailAddress;
    }

    /**
     * Refreshes the customer's send-invoice-to value from the database. When it is 0, the export
     * data is loaded with the delivery e-mail address check enabled; an invoice without a customer
     * is left as it is.
     */
    private void loadInvoiceForCheckForDeliveryToEmailAddress(final InvoiceHeader ih) throws ServerArchipelException {
        final boolean checkForDeliveryToEmailAddress;
        if (ih.getCustomer() != null) {
            ih.getCustomer().setSendInvoiceTo(pdCustomer.getSendInvoiceTo(ih.getCustomer()));
            checkForDeliveryToEmailAddress = ih.getCustomer().getSendInvoiceTo() == 0;
            pdInvoiceHeader.getInvoiceInfoForExport(ih, checkForDeliveryToEmailAddress);
        }
    }

    /**
     * Turns on the delivery address check only when the company short name equals the code of
     * CustomerCode.AMM, ignoring case. It then resolves the recipient from the invoice data
     * returned by the export loader.
     */
    private String getToEmail(final InvoiceHeader invoice) throws ServerArchipelException {
        final boolean checkForDeliveryToEmailAddress;
        String companyShortName = databaseSettingsCache.getCompanyShortName();
        checkForDeliveryToEmailAddress = CustomerCode.AMM.getCode().equalsIgnoreCase(companyShortName);
        return getEmailToSendInvoiceOrStatement((InvoiceHeader) pdInvoiceHeader.getInvoiceInfoForExport(invoice, checkForDeliveryToEmailAddress));
    }

    /**
     * Sends a client invoice. Only the first invoice in the list is used; the others are ignored.
     */
    public void fillMessageDetailsForClientInvoice(final List<InvoiceHeader> invoices, final String dlgName) throws ServerArchipelException {
        if (ABSCollectionsUtils.isEmpty(invoices))
            return;
        final InvoiceHeader invoiceHeader = invoices.get(0);
        pdInvoiceHeader.getClientInvoiceInfoForExport(invoiceHeader);
        final String toEmail = getEmailToSendInvoiceOrStatement(invoiceHeader);
        // A blank or null recipient ends the method before any message is created.
        if (toEmail == null || toEmail.isBlank())
            return;
        final EmailInvoicesProcess.EmailInvoiceInfo emailInfo = buildEmailInvoiceInfo(invoiceHeader);
        ArrayList<String> listFilesInPath = new ArrayList<>();
        final File[] filesToSend = getFilesToSend(dlgName, invoiceHeader);
        // Collects absolute paths into the invoice info's own list, skipping duplicates.
        for (int j = 0; filesToSend != null && j < filesToSend.length; j++) {
            final String fileNameToSend = filesToSend[j].getAbsolutePath();
            listFilesInPath = emailInfo.getListFilesToSend();
            if (!listFilesInPath.contains(fileNameToSend)) {
                listFilesInPath.add(fileNameToSend);
            }
        }
        ArrayList<String> listFilesToSend=new ArrayList<>();
        // With EMAILMERGEPDF 0 the files are attached as they are; otherwise they are merged in
        // creation order into one invoice-documents PDF.
        if (getEMAILMERGEPDF() == 0) {
            listFilesToSend =listFilesInPath;
        } else {
            emailInfo.setListFilesToSend(listFilesInPath);
            addToListFilesToSend(listFilesToSend, emailInfo);
        }
        if (listFilesToSend.isEmpty())
            return;
        try {
            final Message message = messageService.createMessage(dlgName, 1);
            // Uses the plain e-mail creation with type 24, so the subject placeholders are not
            // filled on this path.
            messageService.createMessageEmail(message, toEmail, 24);
            final String pdfTemplatePath = (String) pdApplicationServer.getObjectByCode("BUSINESSUNIT", "INVOICEPDFTEMPLATE", 1, new String[]{"BUSINESSUNIT_ID"}, new Object[]{ invoiceHeader.getInvoiceBusinessUnit().getID()});
            pdMessage.createDocumentMessageLink(invoiceHeader.getID(), message.getID(), "INVOICEHEADERMESSAGE");
            createMessageAttachment(listFilesToSend, pdfTemplatePath, message);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
    }

    /**
     * Builds one message for a consolidated batch. The recipient, the #N number and the bill-to
     * customer come from the parent invoice, and the files come from all invoices.
     */
    private void fillMessageDetailsForInvoiceConsolidate(final List<InvoiceHeader> invoices, final String dlgName) throws ServerArchipelException {
        // Found again here because the caller passes only the list; it is never null on this path
        // because the caller checked it.
        final InvoiceHeader parentInvoice = invoices.stream().filter(ih -> ih.getParentInvoiceHeaderID() == ih.getID()).findFirst().orElse(null);
        final String toEmail = getToEmail(parentInvoice);
        if (toEmail == null || toEmail.isBlank())
            return;
        ArrayList<String> listFilesInPath = new ArrayList<>();
        final List<Long> listInvoiceNumbersForTemplate = new ArrayList<>();
        final List<Long> listBillToCustomers = new ArrayList<>();
        final String subject = getEmailSetting().getSubject();
        final boolean hasBillToTemplate = hasReplacer(subject, "#B");
        final boolean hasDelToTemplate = hasReplacer(subject, "#D");
        final boolean hasInvoiceNumberTemplate = hasReplacer(subject, "#N");
        // Only the parent's invoice number goes into #N, whatever the number of child invoices.
        if (hasInvoiceNumberTemplate) {
            listInvoiceNumbersForTemplate.add(parentInvoice.getInvoiceNumber());
        }
        addToListBillToCustomers(listBillToCustomers, hasBillToTemplate, hasDelToTemplate, parentInvoice);
        final String pdfExportPath = getPDFPath(parentInvoice);
        // Every invoice's files are looked up in the parent debtor's folder, not in each invoice's
        // own debtor folder.
        final File folderWithExports = new File(pdfExportPath + parentInvoice.getDebtor().getNumber() + File.separator);
        final List<Long> listDelToCustomers = new ArrayList<>();
        for (final InvoiceHeader ih : invoices) {
            if (ih.getCustomer() != null) {
                // Only refreshes the send-invoice-to value; unlike the ordinary path, no export
                // data is reloaded per invoice.
                ih.getCustomer().setSendInvoiceTo(pdCustomer.getSendInvoiceTo(ih.getCustomer()));
            }
            addToListDelToCustomers(listDelToCustomers, hasDelToTemplate, ih);
            final File[] filesToSend = getFilesToSendConsolidate(ih, folderWithExports);
            for (int j = 0; filesToSend != null && j < filesToSend.length; j++) {
                final String fileNameToSend = filesToSend[j].getAbsolutePath();
                if (!listFilesInPath.contains(fileNameToSend)) {
                    listFilesInPath.add(fileNameToSend);
                }
            }
        }
        ArrayList<String> listFilesToSend=new ArrayList<>();
        if (getEMAILMERGEPDF() == 0) {
            listFilesToSend =listFilesInPath;
        } else {

            // When merging, one pay-by-list file (if any) is attached on its own ahead of the
            // merged PDF, and all other files are merged together.
            final String payByPdf = listFilesInPath.stream().filter(fileName -> fileName.endsWith("paybylist.pdf")).findAny().orElse(null);
            if (payByPdf != null)
                listFilesToSend.add(payByPdf);
            EmailInvoicesProcess.EmailInvoiceInfo emailInfo = new EmailInvoicesProcess.EmailInvoiceInfo();
            emailInfo.setListFilesToSend((ArrayList<String>) listFilesInPath.stream().filter(fileName -> !fileName.endsWith("paybylist.pdf")).collect(Collectors.toList()));
            addToListFilesToSend(listFilesToSend, emailInfo);
        }
        if (listFilesToSend.isEmpty())
            return;
        try {
            final Message message = messageService.createMessage(dlgName, 1);
            // The flag true makes the subject use the bill-to list and the first invoice number
            // regardless of how many entries they hold.
            messageService.createMessageEmailForInvoice(message, toEmail, 1, replaceSubject(listInvoiceNumbersForTemplate, listDelToCustomers, listBillToCustomers, true));
            final String pdfTemplatePath = (String) pdApplicationServer.getObjectByCode("BUSINESSUNIT", "INVOICEPDFTEMPLATE", 1, new String[]{"BUSINESSUNIT_ID"}, new Object[]{ invoices.get(0).getInvoiceBusinessUnit().getID()});
            pdMessage.createDocumentMessageLink(invoices.get(0).getID(), message.getID(), "INVOICEHEADERMESSAGE");
            createMessageAttachment(listFilesToSend, pdfTemplatePath, message);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
    }

    /**
     * Adds the debtor number once. It is added when the subject has #B, or when it has #D and the
     * invoice's parent ID is not -999.
     */
    private static void addToListBillToCustomers(final List<Long> listBillToCustomers, final boolean hasBillToTemplate, final boolean hasDelToTemplate, final InvoiceHeader ih) {
        if ((hasBillToTemplate || (hasDelToTemplate && ih.getParentInvoiceHeaderID() != -999L))
                && !listBillToCustomers.contains(ih.getDebtor().getNumber())) {
            listBillToCustomers.add(ih.getDebtor().getNumber());
        }
    }

    /**
     * Adds the customer number once, and only when the subject has #D.
     */
    private static void addToListDelToCustomers(final List<Long> listDelToCustomers, final boolean hasDelToTemplate, final InvoiceHeader ih) {
        // An invoice without a customer adds nothing.
        if (hasDelToTemplate && ih.getCustomer() != null && !listDelToCustomers.contains(ih.getCustomer().getNumber())) {
            listDelToCustomers.add(ih.getCustomer().getNumber());
        }
    }

    /**
     * Copies the number, ID and address of the invoice into a fresh info object whose file list
     * starts empty.
     */
    private static EmailInvoicesProcess.EmailInvoiceInfo buildEmailInvoiceInfo(final InvoiceHeader ih) {
        final EmailInvoicesProcess.EmailInvoiceInfo emailInfo = new EmailInvoicesProcess.EmailInvoiceInfo();
        emailInfo.setInvoiceNumber(ih.getInvoiceNumber());
        emailInfo.setInvoiceHeaderID(ih.getID());
        emailInfo.setEmailAddress(ih.getEmailAddress());
        return emailInfo;
    }

    /**
     * With EMAILMERGEPDF 0 all files of all invoices for the address are flattened into one list,
     * pay-by-list included. Otherwise the pay-by-list file comes first and each invoice's files
     * are merged into one PDF.
     */
    private ArrayList<String> getListFilesToSend(final HashMap<String, HashMap<String, EmailInvoicesProcess.EmailInvoiceInfo>> listFilesToSendPerEmail, final String emailAddress) {
        ArrayList<String> listFilesToSend;
        if (getEMAILMERGEPDF() == 0) {
            listFilesToSend = listFilesToSendPerEmail.get(emailAddress).values().stream().flatMap(x -> x.getListFilesToSend().stream()).collect(Collectors.toCollection(ArrayList::new));
        } else {
            listFilesToSend = new ArrayList<>();
            if (listFilesToSendPerEmail.get(emailAddress).containsKey("paybylist")) {
                listFilesToSend.add(listFilesToSendPerEmail.get(emailAddress).get("paybylist").getListFilesToSend().get(0));
                // The pay-by-list entry is removed so the loop below does not merge it as if it
                // were an invoice.
                listFilesToSendPerEmail.get(emailAddress).remove("paybylist");
            }
            for (final EmailInvoicesProcess.EmailInvoiceInfo eii : listFilesToSendPerEmail.get(emailAddress).values()) {
                addToListFilesToSend(listFilesToSend, eii);
            }
        }
        return listFilesToSend;
    }

    /**
     * Uses process type -1, so the statement (22) and purchase-order (25) rules in the filter are
     * not applied on this path.
     */
    private File[] getFilesToSend(final String dlgName, final InvoiceHeader ih) throws ServerArchipelException {
        final String pdfExportPath = getPDFPath(ih);
        return searchForInvNotConsolidateFilesToSend(dlgName, ih, pdfExportPath, -1);
    }

    /**
     * Filters the parent debtor folder's files for one invoice of a consolidated batch and drops
     * duplicates.
     */
    private File[] getFilesToSendConsolidate(final InvoiceHeader ih, final File folderWithExports) {
        final long invoiceNumberToSend = ih.getInvoiceNumber();
        final File[] selectedFiles = getInvoiceFilesInFolder(folderWithExports, invoiceNumberToSend);
        // With EMAILMERGEPDF 2, a child invoice (a parent ID other than -999 and other than its
        // own ID) leaves out its own invoice_<n>.pdf file.
        final boolean excludeChildInvoiceFile = getEMAILMERGEPDF() == 2 && ih.getParentInvoiceHeaderID() != -999L && ih.getParentInvoiceHeaderID() != ih.getID();
        final List<File> filesPerInvoiceNumber = new ArrayList<>();
        for (final File f : selectedFiles) {
            final String fileName = f.getAbsolutePath().toLowerCase();
            // Without the INVOICESCRIPT module only .pdf files pass. Document type 2 also drops
            // invoice_<n>.pdf; for n = 5001 that is any path ending in invoice_5001.pdf.
            if ((systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICESCRIPT) || fileName.endsWith(".pdf"))
                    && (ih.getDocumentType() != 2 || !fileName.endsWith("invoice_" + invoiceNumberToSend + ".pdf")) && (!excludeChildInvoiceFile || !fileName.endsWith("invoice_" + invoiceNumberToSend + ".pdf")) && !filesPerInvoiceNumber.contains(f)) {
                filesPerInvoiceNumber.add(f);
            }
        }
        return filesPerInvoiceNumber.toArray(new File[0]);
    }

    /**
     * Matches on the lower-cased absolute path. Any paybylist.pdf file passes whatever the invoice
     * number. For number 42, invoice_42.pdf and invoice_42_x.pdf match, but invoice_420.pdf does
     * not.
     */
    private static File[] getInvoiceFilesInFolder(final File folderWithExports, final long invoiceNumberToSend) {
        final File[] files = folderWithExports.listFiles(pathname -> {
            final String fileName = pathname.getAbsolutePath().toLowerCase();
            return fileName.endsWith("paybylist.pdf") || fileName.contains("_" + invoiceNumberToSend + ".") || fileName.contains("_" + invoiceNumberToSend + "_");
        });
        // listFiles returns null when the folder is missing or unreadable; an empty array is
        // returned instead so callers can loop safely.
        return files != null ? files : new File[0];
    }

    /**
     * Selects one invoice's files from its debtor's export folder according to the process type
     * and the debtor billing flags.
     */
    private File[] getFilesToSendNotConsolidate(final InvoiceHeader ih, final int processType, final String pdfExportPath) {
        final File folderWithExports = new File(pdfExportPath + ih.getDebtor().getNumber() + File.separator);
        final long invoiceNumberToSend = ih.getInvoiceNumber();
        final File[] selectedFiles = getInvoiceFilesInFolder(folderWithExports, invoiceNumberToSend);
        final boolean mergePDFandAttachInvoiceCopies = ih.getDebtor().getCustomerBillingInfo().isAttachInvoiceCopies() &&
                ih.getDebtor().getCustomerBillingInfo().isMergePDF();
        // checkInvoiceDate holds only for a statement run (22) on document type 1 where the debtor
        // both attaches invoice copies and merges PDFs.
        final boolean sendStatement = processType == 22;
        final boolean checkInvoiceDate = sendStatement && ih.getDocumentType() == 1 && mergePDFandAttachInvoiceCopies;
        final List<File> filesPerInvoiceNumber = new ArrayList<>();
        for (final File f : selectedFiles) {
            final String fileName = f.getAbsolutePath().toLowerCase();
            // When checkInvoiceDate holds, the dated invoice_<n>_<date>.pdf is kept and the
            // undated invoice_<n>.pdf dropped; otherwise the reverse. Process type 25 also drops
            // any file whose path contains "purchaseorder".
            if ((systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICESCRIPT) || fileName.endsWith(".pdf")) &&
                    (processType != 25 || fileName.indexOf("purchaseorder") < 0) && (ih.getDocumentType() != 2 ||
                    !fileName.endsWith("invoice_" + invoiceNumberToSend + ".pdf")) && (checkInvoiceDate ||
                    !fileName.endsWith("invoice_" + invoiceNumberToSend + "_" + ih.getInvoiceDate() + ".pdf")) && (!checkInvoiceDate || !fileName.endsWith("invoice_" + invoiceNumberToSend + ".pdf"))
                    && !filesPerInvoiceNumber.contains(f)) {
                filesPerInvoiceNumber.add(f);
            }
        }
        return filesPerInvoiceNumber.toArray(new File[0]);
    }

    /**
     * For the MaintainInvoices dialog the counter starts at 1, so the lookup is repeated while it
     * finds nothing, up to 30 attempts. For any other dialog or a null name it starts at 30 and
     * runs exactly once.
     */
    private File[] searchForInvNotConsolidateFilesToSend(final String dlgName, final InvoiceHeader ih, final String pdfExportPath, final int processType) {
        final int WAIT_SECONDS = 30;
        int waitCounter = 1;
        if (dlgName == null || !"MaintainInvoices".equals(dlgName)) {
            waitCounter = WAIT_SECONDS;
        }
        File[] filesToSend = null;
        while ((filesToSend == null || filesToSend.length == 0) && waitCounter <= WAIT_SECONDS) {
            filesToSend = getFilesToSendNotConsolidate(ih, processType, pdfExportPath);
            waitCounter++;
        }
        return filesToSend;
    }

    /**
     * Resolves the recipient. If settlement is off or the document type is 2, the invoice's
     * contact person e-mail is used.
     */
    public String getEmailToSendInvoiceOrStatement(final InvoiceHeader ih) throws ServerArchipelException {

        final boolean isSettlementActive =
                systemSettingsAndModulesMgr.getBooleanSettingValue(getSession().getCurrentBusinessUnit().getPlant(),
                        "SETTLEMENTACTIVE");

        if (!isSettlementActive || ih.getDocumentType() == 2) {

            return ih.getContactPerson().getEMail();
        }

        String email = "";
        String email2 = "";
        Customer c = ih.getCustomer();
        Customer d = ih.getDebtor();
        // The debtor's billing setting picks the source: 1 is the customer with a fallback to the
        // debtor, 2 is the debtor, and 3 is both. A missing value or any other value leaves the
        // result as the empty string.
        int emailDirectInvoiceTo =
                ABSNumberUtils.toInt(HelperService.getObjectByCode("CUSTOMERBILLINGINFO",
                        "EMAILDIRECTINVOICETO", 1, new String[]{"CUSTOMER_ID"},
                        new Object[]{d.getID()}), 0);
        switch (emailDirectInvoiceTo) {
            case 1:

                email = getInvoiceContactPersonEmail(c);

                // Falls back to the debtor only when the customer has no address and the two are
                // different records.
                if (email == null && c.getID() != d.getID()) {
                    email = getInvoiceContactPersonEmail(d);
                }
                break;
            case 2:

                email = getInvoiceContactPersonEmail(d);
                break;
            case 3:

                email = getInvoiceContactPersonEmail(c);
                if (c.getID() != d.getID()) {

                    email2 = getInvoiceContactPersonEmail(d);
                }
                break;
            default:
                break;
        }

        if (email2 != null && !email2.isBlank()) {
            if (email != null && !email.isBlank()) {
                return email.equals(email2) ? email : email + "; " + email2;
            } else {
                return email2;
            }
        } else {
            return email;
        }
    }

    /**
     * Tries three sources in order: the customer's contact person flagged as invoice contact
     * ('Y'), then the e-mail on the customer object, then the customer's stored e-mail.
     */
    private static String getInvoiceContactPersonEmail(final Customer c) throws ServerArchipelException {
        String email = null;
        try {
            email = (String) HelperService.getObjectByCode("CONTACTPERSON", "EMAIL", 2, new String[]{"CUSTOMER_ID",
                    "INVOICECONTACTPERSON"}, new Object[]{ c.getID(), String.valueOf('Y')});
        } catch (ExhaustedResultSetException ersEx) {
            // No matching contact-person row is logged and treated as no address, so the fallbacks
            // still apply.
            ExceptionHandlerServer.handleWithLogOnly(ersEx, "");
            email = null;
        }
        if (email == null) {
            email = c.getEMail();
        }
        if (email == null) {
            email = (String) HelperService.getObjectByCode("CUSTOMER", "EMAIL", 1, new String[]{"CUSTOMER_ID"}, new Object[]{ c.getID()});
        }
        return email;
    }

    /**
     * A parent ID of -999 appends the number. An invoice that is its own parent replaces the list
     * with its own number. Any other child invoice adds nothing.
     */
    private static void addInvoiceNumbersForTemplate(final long invoiceHeaderID, final long invoiceHeaderNumber,
                                                     final long parentInvoiceHeaderID, final List<Long> listInvoiceNumbersForTemplate) {
        if (parentInvoiceHeaderID == -999L) {
            listInvoiceNumbersForTemplate.add(invoiceHeaderNumber);
        } else if (parentInvoiceHeaderID == invoiceHeaderID) {
            listInvoiceNumbersForTemplate.clear();
            listInvoiceNumbersForTemplate.add(invoiceHeaderNumber);
        }
    }

    /**
     * Duplicate paths are removed before numbering, so the attachment sequence runs 1, 2, 3
     * without gaps.
     */
    private void createMessageAttachment(ArrayList<String> listFilesToSend, final String pdfTemplatePath, Message message) throws ServerArchipelException, IOException {
        listFilesToSend = listFilesToSend.stream().distinct().collect(Collectors.toCollection(ArrayList::new));
        int seq = 1;
        for (final String fileToSend : listFilesToSend) {
            if (pdfTemplatePath != null &&
                    !pdfTemplatePath.isEmpty() &&
                    !fileToSend.toLowerCase().contains("acceptgiro")) {

                //Call the PdfUtils.overlayPdfWholeDocument to apply the invoice template to the pdf file
                try {
                    // The template is written over the same file in place. Files whose name
                    // contains "acceptgiro" are skipped, and an overlay failure is logged and the
                    // file is attached without it.
                    PdfUtils.overlayPdfWholeDocument(fileToSend, pdfTemplatePath, fileToSend);
                } catch (IOException e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
            }
            messageService.createMessageAttachements(message, new File(fileToSend), seq);
            seq++;
        }
    }

    /**
     * Reads the subject again and fills customer placeholders before the invoice number
     * placeholder.
     */
    private String replaceSubject(final List<Long> listInvoiceNumbersForTemplate, final List<Long> listDelToCustomers, final List<Long> listBillToCustomers, final boolean isConsolidated) throws ServerArchipelException {
        String subject = getEmailSetting().getSubject();
        final boolean hasBillToTemplate = hasReplacer(subject, "#B");
        final boolean hasDelToTemplate = hasReplacer(subject, "#D");
        final boolean hasInvoiceNumberTemplate = hasReplacer(subject, "#N");
        if (hasBillToTemplate || hasDelToTemplate)
            subject = replaceCustomerInEmailSubject(hasBillToTemplate, hasDelToTemplate, listDelToCustomers, listBillToCustomers, isConsolidated, subject);
        if (hasInvoiceNumberTemplate) {
            subject = replaceInvoiceNoInEmailSubject(listInvoiceNumbersForTemplate, isConsolidated, subject);
        }
        return subject;
    }

    /**
     * Merges one invoice's files in creation-time order into
     * <folder>/<invoiceNumber>_invoicedocuments.pdf in the first file's folder. For invoice 5001
     * in /exp/123 that is /exp/123/5001_invoicedocuments.pdf.
     */
    private void addToListFilesToSend(final ArrayList<String> listFilesToSend, final EmailInvoicesProcess.EmailInvoiceInfo eii) {
        if (eii.getListFilesToSend() != null && !eii.getListFilesToSend().isEmpty()) {
            final String folderExport = new File(eii.getListFilesToSend().get(0)).getParent();
            List<String> listFilesToMerge = getFilesInCreationTimestampOrder(eii.getListFilesToSend());
            if (systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICESCRIPT)) {
                // only PDF files are merged; other files are sent as separate attachments
                final List<String> listFilesToMergeOnlyPDF = new ArrayList<>();
                final List<String> otherFiles = new ArrayList<>();
                for (String checkFile : listFilesToMerge) {
                    if (checkFile.toUpperCase().contains(".PDF")) {
                        listFilesToMergeOnlyPDF.add(checkFile);
                    } else {
                        otherFiles.add(checkFile);
                    }
                }
                listFilesToMerge = listFilesToMergeOnlyPDF;
                // The non-PDF files are added ahead of the merged PDF.
                listFilesToSend.addAll(otherFiles);
            }
            try {
                PdfUtils.mergePdfFiles(folderExport + File.separator + eii.getInvoiceNumber() + "_invoicedocuments.pdf", listFilesToMerge);
            } catch (IOException e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
            // The merged path is added even when the merge failed and was only logged.
            listFilesToSend.add(folderExport + File.separator + eii.getInvoiceNumber() + "_invoicedocuments.pdf");
        }
    }

    /**
     * Keeps only the first pay-by-list file per address; later ones for the same address are
     * ignored.
     */
    private static void addEmailInfoPBL(final InvoiceHeader ih, final HashMap<String, EmailInvoicesProcess.EmailInvoiceInfo> invoicesPerEmailAddress, final String fileNameToSend) {
        if (!invoicesPerEmailAddress.containsKey("paybylist")) {
            final EmailInvoicesProcess.EmailInvoiceInfo emailInfoPBL = new EmailInvoicesProcess.EmailInvoiceInfo();
            emailInfoPBL.setInvoiceNumber(ih.getInvoiceNumber());
            emailInfoPBL.setInvoiceHeaderID(ih.getID());
            emailInfoPBL.setEmailAddress(ih.getEmailAddress());
            emailInfoPBL.getListFilesToSend().add(fileNameToSend);
            invoicesPerEmailAddress.put("paybylist", emailInfoPBL);
        }
    }

    /**
     * In consolidated mode only the bill-to list counts: more than one entry gives <Multiple>, one
     * entry gives that number. Otherwise more than one entry in a used list gives <Multiple>, and
     * single entries replace #D and then #B.
     */
    private static String replaceCustomerInEmailSubject(final boolean hasBillToTemplate, final boolean hasDelToTemplate, final List<Long> listDelToCustomers, final List<Long> listBillToCustomers, final boolean isConsolidated, final String subject) {
        String newSubject = subject;
        if (isConsolidated) {
            if (listBillToCustomers.size() > 1) {
                newSubject = replaceCustomerInEmailSubjectTemplate(subject, null, true, true, true);
            } else if (listBillToCustomers.size() == 1) {
                newSubject = replaceCustomerInEmailSubjectTemplate(subject, listBillToCustomers.get(0), false, true, true);
            }

        } else if ((hasDelToTemplate && listDelToCustomers.size() > 1) || (hasBillToTemplate && listBillToCustomers.size() > 1)) {
            newSubject = replaceCustomerInEmailSubjectTemplate(subject, null, true, true, true);
        } else {
            if (hasDelToTemplate && listDelToCustomers.size() == 1) {
                newSubject = replaceCustomerInEmailSubjectTemplate(subject, listDelToCustomers.get(0), false, true, false);

            }
            if (hasBillToTemplate && listBillToCustomers.size() == 1) {
                // Runs on the original subject, so when both #D and #B have one entry, this
                // bill-to result overwrites the delivery-to result.
                newSubject = replaceCustomerInEmailSubjectTemplate(subject, listBillToCustomers.get(0), false, false, true);
            }
        }
        return newSubject;
    }

    /**
     * Replaces the first #N. One number, or any consolidated call, uses the first entry. Two give
     * "101 & 102" and three give "101, 102 & 103". Zero or more than three just remove the
     * placeholder.
     */
    private static String replaceInvoiceNoInEmailSubject(final List<Long> invoiceNumbers, final boolean isConsolidated, final String subject) {
        if (subject == null) {
            return "";
        }
        String newSubject = subject;
        final int posInvoiceNrs = newSubject.indexOf("#N");
        if (invoiceNumbers.size() == 1 || isConsolidated) {
            newSubject = subject.substring(0, posInvoiceNrs) + invoiceNumbers.get(0) +
                    subject.substring(posInvoiceNrs + 2, subject.length());
        } else if (invoiceNumbers.size() == 2) {
            newSubject = subject.substring(0, posInvoiceNrs) + invoiceNumbers.get(0) + " & " + invoiceNumbers.get(1) +
                    subject.substring(posInvoiceNrs + 2, subject.length());
        } else if (invoiceNumbers.size() == 3) {
            newSubject = subject.substring(0, posInvoiceNrs) + invoiceNumbers.get(0) + ", " + invoiceNumbers.get(1) + " & " + invoiceNumbers.get(2) +
                    subject.substring(posInvoiceNrs + 2, subject.length());
        } else {
            newSubject = subject.substring(0, posInvoiceNrs) +
                    subject.substring(posInvoiceNrs + 2, subject.length());
        }
        return newSubject;
    }

    /**
     * A placeholder at index 0 counts as absent, since both checks need a position above 0. With
     * multiple, the earlier of #D and #B becomes <Multiple> and any later placeholder stays in the
     * text.
     */
    public static String replaceCustomerInEmailSubjectTemplate(final String subject, final Long customerNumber, final boolean multiple, final boolean replaceDelTo, final boolean replaceBillTo) {
        final String newSubject = subject == null ? "" : subject;
        final String customerNo = customerNumber != null ? String.valueOf(customerNumber) : "";
        final int posDelTo = newSubject.indexOf("#D");
        final int posBillTo = newSubject.indexOf("#B");
        final int pos = getPos(posDelTo, posBillTo);
        if (posDelTo > 0 || posBillTo > 0) {
            final int newSubjectLength = newSubject.length();
            final String posString = pos > 0 ? newSubject.substring(0, pos) : "";
            if (multiple) {
                // E.g. "Invoice for #D" gives "Invoice for <Multiple>".
                return posString + "<Multiple>" + (pos + 2 < newSubjectLength ? newSubject.substring(pos + 2, newSubjectLength) : "");
            } else if (replaceDelTo && !replaceBillTo && posDelTo > 0) {
                return newSubject.substring(0, posDelTo) + customerNo +
                        (posDelTo + 2 < newSubjectLength ? newSubject.substring(posDelTo + 2, newSubjectLength) : "");
            } else if (!replaceDelTo && replaceBillTo && posBillTo > 0) {
                return newSubject.substring(0, posBillTo) + customerNo +
                        (posBillTo + 2 < newSubjectLength ? newSubject.substring(posBillTo + 2, newSubjectLength) : "");
            } else {
                // Reached when both flags are set and not multiple: the earlier placeholder gets
                // the number.
                return posString + customerNo + (pos + 2 < newSubjectLength ? newSubject.substring(pos + 2, newSubjectLength) : "");
            }
        } else {
            return newSubject;
        }
    }

    /**
     * Returns the earlier of two positive positions, or the only positive one, or 0. For #D at 12
     * and #B at 5 it returns 5; for #D at 12 and #B at -1 it returns 12.
     */
    private static int getPos(final int posDelTo, final int posBillTo) {
        return (posDelTo > 0 && (posDelTo < posBillTo || posBillTo <= 0)) ? posDelTo : Math.max(posBillTo, 0);
    }

    /**
     * Files whose attributes cannot be read compare as equal after a log entry. Because the sort
     * is stable, such files keep their input order relative to each other.
     */
    public static List<String> getFilesInCreationTimestampOrder(final List<String> files) {
        final Comparator<String> comparator = (f1, f2) -> {
            try {
                final BasicFileAttributes attr1 = Files.readAttributes(Paths.get(f1), BasicFileAttributes.class);
                final BasicFileAttributes attr2 = Files.readAttributes(Paths.get(f2), BasicFileAttributes.class);
                return attr1.creationTime().compareTo(attr2.creationTime());
            } catch (IOException e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }

            return 0;
        };

        List<String> filesInOrder = new ArrayList<>();
        filesInOrder.addAll(files.stream().sorted(comparator).collect(Collectors.toList()));

        return filesInOrder;
    }

    /**
     * 0 means separate attachments and any other value means merging; 2 also drops child invoice
     * files in consolidation. A failed read is logged and treated as 0.
     */
    private int getEMAILMERGEPDF() {
        try {
            return systemSettingsAndModulesMgr.getIntSettingValue(
                    getSession().getCurrentBusinessUnit().getPlant(), "EMAILMERGEPDF");
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return 0;
        }
    }

    /**
     * Returns the base export path with a trailing separator, not the debtor folder, so callers
     * append the debtor number themselves. If the debtor folder is missing it logs and returns
     * null.
     */
    private String getPDFPath(InvoiceHeader ih) throws ServerArchipelException {
        String pdfExportPath = systemSettingsAndModulesMgr.getStringSettingValue("PDFEXPORTPATH");
        if (!pdfExportPath.endsWith(File.separator)) {
            pdfExportPath += File.separator;
        }
        final String folderExport = pdfExportPath + ih.getDebtor().getNumber() + File.separator;
        try {
            ABSFileUtils.checkFolderExists(folderExport);
        } catch (FileNotFoundException fnfe) {
            ExceptionHandlerServer.handleWithLogOnly(fnfe, "");
            return null;
        }
        return pdfExportPath;
    }

    /**
     * Uses the e-mail setting of document type 1 for the session's current business unit.
     */
    private EmailSetting getEmailSetting() throws ServerArchipelException {
        ABSEmailUtil absEmailUtil = Main.getBean(ABSEmailUtil.class);
        return absEmailUtil.getEmailSettingForBUAndDocType(getSession().getCurrentBusinessUnit(), 1);
    }

    /**
     * A plain substring test, so a placeholder such as #N counts wherever it appears in the
     * subject.
     */
    private static boolean hasReplacer(final String emailSettingSubject, final String paramToBeReplaced) {
        return emailSettingSubject.contains(paramToBeReplaced);
    }


}
