/*
 * Runs as a scheduled job: for each of the three invoice kinds in turn it fetches the plant's
 * invoices from PDInvoiceHeader, writes each as a small XML file through write and element, and
 * marks it reported right after its file is written. A plant without a country stops the run
 * before any folder is made. An IOException ends the whole run with status 3, leaving earlier
 * invoices written and marked and later ones unmarked; other exceptions propagate. The log file is
 * closed in every case, and the count returned covers only invoices that were written and marked.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dto.ws.taxhu.DTOManageInvoiceRequest;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Hungarian invoice reporting (NAV) by XML file: the invoices not reported yet (standard invoices, partial payment heads
 * and corrections) of the customers in the plant's country are each written as an invoice data XML into the "taxhu"
 * folder of the plant's financial export directory (FINEXPORTDIRECTORY) and recorded as reported; a plant without a
 * country has none to report and ends with status 3.
 */
@Service
@Scope("prototype")
public class HungarianTaxExportXML implements MethodObject {

    /** invoice kinds of PDInvoiceHeader: 1 standard, 2 partial payment, 3 correction */
    private static final int[] INVOICE_TYPES = { PDInvoiceHeader.EXPORT_REGULAR_INVOICES_TO_HUTAX,
            PDInvoiceHeader.EXPORT_CONSOLIDATE_INVOICES_TO_HUTAX, PDInvoiceHeader.EXPORT_CREDIT_INVOICES_TO_HUTAX };

    private PDInvoiceHeader pdInvoiceHeader;

    /** @return the number of invoices written */
    public int exportInvoicesByScheduler(PlantProcess plantProcess) throws ServerArchipelException {
        ScheduledProcessLogFile log = ScheduledProcessLogFile.forPlantProcess(plantProcess, "HungarianTaxExportXML");
        int written = 0;
        try {
            // Checked before folder() is called, so a plant without a country creates no folder;
            // the finally block still closes the log.
            if (plantProcess.getPlant().getCountry() == null) {
                plantProcess.setStatus(3);
                log.addMessageLinePlusNewLine("Error: the plant has no country", 3);
                return 0;
            }
            File folder = folder(plantProcess);
            for (int invoiceType : INVOICE_TYPES) {
                for (DTOManageInvoiceRequest invoice : pdInvoiceHeader.getInvoicesForSchedulerHUTaxExport(plantProcess, invoiceType)) {
                    // The file name holds only the invoice number, so a second file for the same
                    // number replaces the first.
                    File file = new File(folder, "INVOICE_" + invoice.getInvoiceNumber() + ".xml");
                    write(file, invoice, invoiceType);
                    // Marking happens only after write returned without an exception, so an
                    // invoice whose file failed stays unmarked.
                    pdInvoiceHeader.markHUTaxExported(invoice.getInvoiceHeaderID());
                    written++;
                }
            }
            log.addMessageLinePlusNewLine(written + " invoices written to " + folder.getPath(), 1);
        } catch (IOException e) {
            plantProcess.setStatus(3);
            log.addMessageLinePlusNewLine("Error: " + e.getMessage(), 3);
            ExceptionHandlerServer.handleWithLogOnly(e, "HungarianTaxExportXML");
        } finally {
            ScheduledProcessLogFile.close(log);
        }
        return written;
    }

    private static void write(File file, DTOManageInvoiceRequest invoice, int invoiceType) throws IOException {
        // SimpleDateFormat keeps state while formatting, so one instance is made per call and not
        // shared between threads.
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
        // A currency configured with zero or fewer decimals falls back to two, e.g. 1500 is
        // written as 1500.00.
        int decimals = invoice.getInvoiceCurrencyDecimals() > 0 ? invoice.getInvoiceCurrencyDecimals() : 2;
        try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8.name())) {
            out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            out.println("<InvoiceData>");
            element(out, 1, "invoiceNumber", String.valueOf(invoice.getInvoiceNumber()));
            element(out, 1, "invoiceIssueDate", format(date, invoice.getInvoiceDate()));
            // Only corrections are MODIFICATION; standard invoices and partial payment heads are
            // both NORMAL.
            element(out, 1, "invoiceCategory", invoiceType == PDInvoiceHeader.EXPORT_CREDIT_INVOICES_TO_HUTAX ? "MODIFICATION" : "NORMAL");
            out.println("  <invoiceMain>");
            out.println("    <invoiceHead>");
            // Without customer info the whole customerInfo block, address included, is left out;
            // postal code, city, street and house number come from the invoice itself, not from
            // the customer info.
            if (invoice.getCustomerInfo() != null) {
                out.println("      <customerInfo>");
                element(out, 4, "customerVatNumber", invoice.getCustomerInfo().getVatNumber());
                element(out, 4, "customerName", invoice.getCustomerInfo().getName());
                out.println("        <customerAddress>");
                element(out, 5, "countryCode", invoice.getCustomerInfo().getCountryCode());
                element(out, 5, "postalCode", invoice.getZipCode());
                element(out, 5, "city", invoice.getCity());
                element(out, 5, "streetName", invoice.getStreet());
                element(out, 5, "number", invoice.getHouseNumber());
                out.println("        </customerAddress>");
                out.println("      </customerInfo>");
            }
            out.println("      <invoiceDetail>");
            element(out, 4, "currencyCode", invoice.getCurrencyCode());
            // The delivery date is the tax fulfilment date when it is set, else the period end
            // date; when both are null the element is omitted.
            element(out, 4, "invoiceDeliveryDate", format(date, invoice.getTaxFulfilmentDate() != null ? invoice.getTaxFulfilmentDate() : invoice.getEndDate()));
            element(out, 4, "invoiceDeliveryPeriodStart", format(date, invoice.getStartDate()));
            element(out, 4, "invoiceDeliveryPeriodEnd", format(date, invoice.getEndDate()));
            out.println("      </invoiceDetail>");
            out.println("    </invoiceHead>");
            out.println("    <invoiceSummary>");
            element(out, 3, "invoiceNetAmount", amount(invoice.getTotalAmountExclVAT(), decimals));
            // VAT is gross minus net minus the rounding amount, e.g. pay 1270, net 1000 and
            // rounding 0.4 give 269.60, while the gross amount keeps the rounding.
            element(out, 3, "invoiceVatAmount", amount(invoice.getPayThisAmount() - invoice.getTotalAmountExclVAT() - invoice.getRoundingAmount(), decimals));
            element(out, 3, "invoiceGrossAmount", amount(invoice.getPayThisAmount(), decimals));
            out.println("    </invoiceSummary>");
            out.println("  </invoiceMain>");
            out.println("</InvoiceData>");
            // PrintWriter swallows IOExceptions; checkError flushes and reports any earlier
            // failure, which is turned into an IOException so the caller does not mark the
            // invoice.
            if (out.checkError()) {
                throw new IOException("Error writing " + file.getPath());
            }
        }
    }

    private static void element(PrintWriter out, int level, String name, String value) {
        // A null or empty value leaves the element out entirely instead of writing an empty tag.
        if (value == null || value.isEmpty()) {
            return;
        }
        // Indented two blanks per level; &, < and > are escaped, the ampersand first so the
        // entities added for < and > are not escaped again.
        out.println("  ".repeat(level) + "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">");
    }

    private static String format(SimpleDateFormat format, Date date) {
        // A null date stays null, which element turns into an omitted element.
        return date == null ? null : format.format(date);
    }

    private static String amount(double value, int decimals) {
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
    }

    private File folder(PlantProcess plantProcess) throws ServerArchipelException {
        String directory = getStringSettingValue(plantProcess.getPlant(), "FINEXPORTDIRECTORY");
        File folder = new File(directory == null ? "" : directory.trim(), "taxhu");
        if (!folder.isDirectory()) {
            folder.mkdirs();
        }
        return folder;
    }
}
