/*
 * Picks the invoices either by plant process or by the filter arguments and writes all of them
 * into one file as a single interchange: UNA, UNB, one UNH to UNT message per invoice from
 * writeMessage, then UNZ. The database is stamped only after the writer has closed without error,
 * first for the exported IDs and then for the invoices consolidated into any head invoice.
 * writeMessage collects a message's segments in a list so that UNT can count them. segment,
 * escape, ean and number format the pieces. message sends status text to the progress listener
 * and, in a plant process run, to the scheduled process log, which is closed in finally.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.dal.billing.PDGenericInvoiceHeaderForExport;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Exports the final invoices with EDI information not sent yet as EDIFACT INVOIC (D96A) messages, one interchange per
 * run, into the EDI folder (system setting EDIFAKTDIRECTORY, else the log folder's "edifakt" folder). The invoices
 * exported, and the invoices consolidated into them, are stamped with today's EDI date.
 */
@Service
@Scope("prototype")
public class EDIFaktSystem implements MethodObject {

    private static final String SEGMENT_END = "'";

    private PDGenericInvoiceHeaderForExport pdGenericInvoiceHeaderForExport;

    /**
     * Without plant process the filters select the invoices (EDI method, invoice dates, debtor, pay-by and invoice
     * frequency ranges, clusters); with it all invoices not sent yet are exported.
     *
     * @return the number of invoices exported
     */
    public int exportInvoicesToEDIFaktOIO(ProxyCallbackProgressListener proxyPL, PlantProcess plantProcess, int ediMethod, java.sql.Date fromDate,
            java.sql.Date toDate, long minDebtorNr, long maxDebtorNr, long minPayByNr, long maxPayByNr, long minInvoiceFrequency,
            long maxInvoiceFrequency, String minCluster, String maxCluster, long invoiceJobSchedulerID) throws ServerArchipelException {
        // With a plant process, only that process and the scheduler ID select the invoices, and
        // the filter arguments are ignored. The untyped list is cast to InvoiceHeader below.
        List<?> invoices = plantProcess != null ? pdGenericInvoiceHeaderForExport.getInvoicesForEDIFaktOIO(plantProcess, invoiceJobSchedulerID)
                : pdGenericInvoiceHeaderForExport.getInvoicesForEDIFaktOIO(ediMethod, fromDate, toDate, minDebtorNr, maxDebtorNr, minPayByNr, maxPayByNr,
                        minInvoiceFrequency, maxInvoiceFrequency, minCluster, maxCluster, invoiceJobSchedulerID);
        // The log exists only for plant process runs; with null, message writes to the listener
        // alone.
        ScheduledProcessLogFile log = plantProcess != null ? ScheduledProcessLogFile.forPlantProcess(plantProcess, "EDIFaktExport") : null;
        try {
            // Nothing to export means no file is created and 0 is returned.
            if (invoices == null || invoices.isEmpty()) {
                message(proxyPL, log, "No invoices to export by EDI");
                return 0;
            }
            // The name carries the current time to the second, and folder() resolves the directory
            // and creates it when missing.
            File file = new File(folder(), "INVOIC_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + ".edi");
            List<Long> exported = new ArrayList<>();
            // One reference is taken once so that UNB and UNZ carry the same interchange
            // reference.
            String reference = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyMMddHHmmss"));
            // ISO-8859-1 is used. try-with-resources closes the file before any database stamping.
            try (PrintWriter out = new PrintWriter(file, StandardCharsets.ISO_8859_1.name())) {
                // The UNA string declares ':' as the component separator, '+' as the element
                // separator, '.' as the decimal mark, '?' as the release character and a reserved
                // space, then "'" ends segments; escape() relies on these same characters.
                out.print("UNA:+.? " + SEGMENT_END + "\n");
                out.print(segment("UNB+UNOC:3+" + getCompanyShortName() + "+EDI+" + new SimpleDateFormat("yyMMdd:HHmm").format(new Date()) + "+" + reference));
                // Pre-incremented, so the first message is number 1 and the final value is the
                // message count written into UNZ.
                int messageNumber = 0;
                for (Object o : invoices) {
                    InvoiceHeader invoice = (InvoiceHeader) o;
                    writeMessage(out, invoice, ++messageNumber);
                    exported.add(invoice.getID());
                }
                out.print(segment("UNZ+" + messageNumber + "+" + reference));
                // PrintWriter never throws on a failed write, so checkError (which also flushes)
                // is the only way to detect it. It is turned into an IOException so that no
                // invoice gets stamped.
                if (out.checkError()) {
                    throw new IOException("Error writing " + file.getPath());
                }
            }
            // This runs only after a complete, error-free file.
            pdGenericInvoiceHeaderForExport.updateEDIDate(exported);
            for (Object o : invoices) {
                InvoiceHeader invoice = (InvoiceHeader) o;
                // An invoice whose parent ID equals its own ID is a consolidation head, so the
                // invoices consolidated into it are stamped as well.
                if (invoice.getParentInvoiceHeaderID() == invoice.getID()) {
                    pdGenericInvoiceHeaderForExport.updateEDIForConsolidatedInvoices(invoice.getID());
                }
            }
            message(proxyPL, log, exported.size() + " invoices exported by EDI to " + file.getPath());
            return exported.size();
        } catch (IOException e) {
            // On a write failure the error is reported, 0 is returned and no invoice is stamped.
            if (plantProcess != null) {
                plantProcess.setStatus(3);
            }
            message(proxyPL, log, "Error: " + e.getMessage());
            ExceptionHandlerServer.handle(e);
            return 0;
        } finally {
            // This also runs for the early return when there is nothing to export.
            ScheduledProcessLogFile.close(log);
        }
    }

    /** One INVOIC message: header, parties, lines and totals. */
    private static void writeMessage(PrintWriter out, InvoiceHeader invoice, int messageNumber) {
        // The segments are gathered first because UNT needs the count of segments in the message.
        List<String> segments = new ArrayList<>();
        // yyyyMMdd matches format qualifier 102 used in the DTM segments.
        SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd");
        segments.add("UNH+" + messageNumber + "+INVOIC:D:96A:UN");
        // A negative amount to pay gives 381, anything else 380; for example, -50.00 gives 381.
        segments.add("BGM+" + (invoice.getPayThisAmount() < 0 ? "381" : "380") + "+" + invoice.getInvoiceNumber() + "+9");
        if (invoice.getInvoiceDate() != null) {
            // Optional segments are left out entirely when their value is null.
            segments.add("DTM+137:" + date.format(invoice.getInvoiceDate()) + ":102");
        }
        if (invoice.getRequisitionNumber() != null) {
            segments.add("RFF+ON:" + escape(invoice.getRequisitionNumber()));
        }
        if (invoice.getAccountingString() != null) {
            segments.add("RFF+AOU:" + escape(invoice.getAccountingString()));
        }
        if (invoice.getInvoiceBusinessUnit() != null) {
            segments.add("NAD+SE+++" + escape(invoice.getInvoiceBusinessUnit().getDescription()));
            if (invoice.getInvoiceBusinessUnit().getVatNumber() != null) {
                segments.add("RFF+VA:" + escape(invoice.getInvoiceBusinessUnit().getVatNumber()));
            }
        }
        if (invoice.getDebtor() != null) {
            // ean() returns an empty string without an EAN, which leaves the party ID element
            // empty; the debtor number follows five separators.
            segments.add("NAD+BY+" + ean(invoice.getBillToEANNumber()) + "++" + escape(invoice.getDebtor().getName()) + "+++++"
                    + invoice.getDebtor().getNumber());
        }
        if (invoice.getCustomer() != null) {
            // Street and city are appended only when a delivery address exists.
            StringBuilder nad = new StringBuilder("NAD+DP+" + ean(invoice.getDelToEANNumber()) + "++" + escape(invoice.getCustomer().getName()));
            if (invoice.getDeliveryAddress() != null) {
                nad.append('+').append(escape(invoice.getDeliveryAddress().getStreet())).append('+').append(escape(invoice.getDeliveryAddress().getCity()));
            }
            segments.add(nad.toString());
        }
        if (invoice.getCurrency() != null && invoice.getCurrency().getCode() != null) {
            segments.add("CUX+2:" + invoice.getCurrency().getCode() + ":4");
        }
        int lineNumber = 0;
        // Line numbers restart at 1 for each message.
        for (InvoiceLine line : invoice.getInvoiceLines()) {
            segments.add("LIN+" + (++lineNumber) + "++" + escape(line.getCode()) + ":SA");
            segments.add("IMD+F++:::" + escape(line.getDescription()));
            segments.add("QTY+47:" + number(line.getBilledQty()));
            if (line.getDeliveryDate() != null) {
                segments.add("DTM+35:" + date.format(line.getDeliveryDate()) + ":102");
            }
            segments.add("MOA+203:" + number(line.getAmount()));
            segments.add("PRI+AAA:" + number(line.getPrice()));
        }
        segments.add("UNS+S");
        segments.add("MOA+79:" + number(invoice.getTotalAmountExclVAT()));
        // The tax amount is derived rather than read: a pay amount of 121.00 with 100.00 excluding
        // VAT gives MOA+124:21.00.
        segments.add("MOA+124:" + number(invoice.getPayThisAmount() - invoice.getTotalAmountExclVAT()));
        segments.add("MOA+86:" + number(invoice.getPayThisAmount()));
        // The +1 counts UNT itself; for example, 12 segments from UNH to MOA+86 give UNT+13.
        segments.add("UNT+" + (segments.size() + 1) + "+" + messageNumber);
        for (String s : segments) {
            out.print(segment(s));
        }
    }

    private File folder() {
        String directory = null;
        try {
            // A failure to read the setting is only logged, and the log folder fallback is used
            // instead.
            directory = getStringSettingValue("EDIFAKTDIRECTORY");
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.writeExceptionToLog(e, "EDIFAKTDIRECTORY");
        }
        // A blank setting counts as missing.
        File folder = new File(directory != null && !directory.trim().isEmpty() ? directory.trim()
                : ABSFolders.getInstance().getLogFolder() + File.separator + "edifakt");
        if (!folder.isDirectory()) {
            folder.mkdirs();
        }
        return folder;
    }

    private static String segment(String text) {
        // Each segment gets the terminator plus a newline.
        return text + SEGMENT_END + "\n";
    }

    private static String ean(String ean) {
        // "123" becomes "123::9"; null or empty gives an empty element.
        return ean == null || ean.isEmpty() ? "" : escape(ean) + "::9";
    }

    /** Escapes the EDIFACT service characters with the release character "?". */
    private static String escape(String text) {
        // "A+B'C" becomes "A?+B?'C"; null becomes an empty string.
        return text == null ? "" : text.replaceAll("([?':+])", "?$1");
    }

    private static String number(double value) {
        // Rounds half up to two decimals, so 12.345 gives "12.35". toPlainString avoids exponent
        // notation.
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static void message(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile log, String text) throws ServerArchipelException {
        if (proxyPL != null) {
            proxyPL.setMessage(text);
        }
        if (log != null) {
            log.addMessageLinePlusNewLine(text, 1);
        }
    }
}
