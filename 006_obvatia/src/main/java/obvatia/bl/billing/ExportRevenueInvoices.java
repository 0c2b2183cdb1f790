/*
 * Collects the IDs of the invoices passed in from both lists, asks PDInvoiceHeader for one revenue
 * row per ID and writes the rows as a semicolon-separated file with a header line and CRLF line
 * ends, under a time-stamped name in the revenue subfolder of the log folder. addIDs merges the
 * two lists without duplicates, text quotes a field where needed and amount rounds to two
 * decimals. The progress listener, when one is given, gets a summary line only after the file has
 * been closed.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.dal.billing.PDInvoiceHeader;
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
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Exports the revenue of the invoices an invoice job finalized (normal and consolidated ones) to a CSV file in the
 * "revenue" folder of the log folder: one row per invoice with its period, customer, business unit and amounts.
 */
@Service
@Scope("prototype")
public class ExportRevenueInvoices implements MethodObject {

    private static final String SEPARATOR = ";";

    private PDInvoiceHeader pdInvoiceHeader;

    /** @return the file written, null when there were no invoices or the file could not be written */
    public File exportInvoices(ProxyCallbackProgressListener proxyPL, List<?> finalizedNormalInvoices, List<?> consolidatedInvoices)
            throws ServerArchipelException {
        // Normal invoices are added first, then consolidated ones; an ID found in both lists is
        // kept once, so its row is not fetched twice.
        List<Long> invoiceIDs = new ArrayList<>();
        addIDs(invoiceIDs, finalizedNormalInvoices);
        addIDs(invoiceIDs, consolidatedInvoices);
        List<Object[]> rows = pdInvoiceHeader.getRevenueExportRows(invoiceIDs);
        // An empty result writes no file, not even the header line, and the caller gets null.
        if (rows.isEmpty()) {
            return null;
        }
        File folder = new File(ABSFolders.getInstance().getLogFolder() + File.separator + "revenue");
        if (!folder.isDirectory()) {
            folder.mkdirs();
        }
        // The name holds the start time down to the second (pattern yyyyMMddHHmmss).
        File file = new File(folder, "Revenue_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + ".csv");
        try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8.name())) {
            out.print(String.join(SEPARATOR, "INVOICENUMBER", "INVOICEDATE", "STARTDATE", "ENDDATE", "CUSTOMERNUMBER", "CUSTOMERNAME", "BUSINESSUNIT",
                    "CURRENCY", "AMOUNTEXCLVAT", "VAT", "AMOUNT") + "\r\n");
            for (Object[] row : rows) {
                // Columns 8 and 9 are the amount excluding VAT and the total; VAT is not read but
                // derived as their difference, e.g. 100.00 excluding VAT and 121.00 total give VAT
                // 21.00.
                double exclVAT = (Double) row[8];
                double total = (Double) row[9];
                out.print(String.join(SEPARATOR, text(row[0]), text(row[1]), text(row[2]), text(row[3]), text(row[4]), text(row[5]), text(row[6]),
                        text(row[7]), amount(exclVAT), amount(total - exclVAT), amount(total)) + "\r\n");
            }
        } catch (IOException e) {
            // Write errors go to the server handler instead of the caller, which gets null just as
            // when there were no rows.
            ExceptionHandlerServer.handle(e);
            return null;
        }
        if (proxyPL != null) {
            proxyPL.setMessage("Revenue of " + rows.size() + " invoices exported to " + file.getPath());
        }
        return file;
    }

    private static void addIDs(List<Long> ids, List<?> invoices) {
        if (invoices == null) {
            return;
        }
        for (Object invoice : invoices) {
            // An element is either an InvoiceHeader, whose ID is taken, or a Number holding the
            // ID; anything else fails the cast with a ClassCastException.
            long id = invoice instanceof InvoiceHeader ? ((InvoiceHeader) invoice).getID() : ((Number) invoice).longValue();
            // contains scans the list, so duplicates are dropped while the order in which IDs were
            // first seen is kept.
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
    }

    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        String text = String.valueOf(value);
        // A field holding the separator or a quote is wrapped in quotes with its inner quotes
        // doubled, e.g. a;b"c becomes "a;b""c".
        return text.contains(SEPARATOR) || text.contains("\"") ? "\"" + text.replace("\"", "\"\"") + "\"" : text;
    }

    private static String amount(double value) {
        // BigDecimal.valueOf goes through Double.toString, so 2.675 stays 2.675 and rounds half-up
        // to 2.68, where new BigDecimal(2.675) would give 2.67.
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
