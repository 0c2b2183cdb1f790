package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Writes the CSV appendixes of an invoice (appendix types 30 invoice lines, 36 client invoice, 37 costs per wearer,
 * 48 wash costs per client) into the folder of the CSV export session, one file per invoice and appendix. It runs
 * within the caller's transaction: the rows are read from the database of that transaction.
 */
@Service
@Scope("prototype")
public class ExportInvoiceAppendixToCSV implements MethodObject {

    private static final String SEPARATOR = ";";

    private PDInvoiceLine pdInvoiceLine;

    public void prepareInvoiceExportWithinTrans(InvoiceHeader invoiceHeader, long csvExportSessionNo, int decimals) throws ServerArchipelException {
        // The column after the last header column is QUANTITY (index 3). The row columns from the
        // query must follow the header order.
        write(invoiceHeader, csvExportSessionNo, "INVOICE", new String[] { "LINENUMBER", "CODE", "DESCRIPTION", "QUANTITY", "PRICE", "AMOUNT" },
                pdInvoiceLine.getLinesForCSVExport(invoiceHeader.getID()), decimals, 3);
    }

    public void prepareClientCSVExportWithinTrans(InvoiceHeader invoiceHeader, long csvExportSessionNo, int decimals) throws ServerArchipelException {
        // Index 5 is QUANTITY; client number, name, room, code and description are written
        // unformatted.
        write(invoiceHeader, csvExportSessionNo, "CLIENT", new String[] { "CLIENTNUMBER", "CLIENTNAME", "ROOMNUMBER", "CODE", "DESCRIPTION",
                "QUANTITY", "PRICE", "AMOUNT" }, pdInvoiceLine.getClientLinesForCSVExport(invoiceHeader.getID()), decimals, 5);
    }

    public void prepareCostsPerWearerCSVExportWithinTrans(InvoiceHeader invoiceHeader, long csvExportSessionNo, int decimals)
            throws ServerArchipelException {
        write(invoiceHeader, csvExportSessionNo, "WEARER", new String[] { "WEARERNUMBER", "WEARERNAME", "LOCKER", "CODE", "DESCRIPTION",
                "QUANTITY", "AMOUNT" }, pdInvoiceLine.getWearerLinesForCSVExport(invoiceHeader.getID()), decimals, 5);
    }

    public void prepareWashCostsPerClientCSVExportWithinTrans(InvoiceHeader invoiceHeader, long csvExportSessionNo, int decimals)
            throws ServerArchipelException {
        // Index 3 is AMOUNT, the only formatted column here.
        write(invoiceHeader, csvExportSessionNo, "WASHCOSTS", new String[] { "CLIENTNUMBER", "CLIENTNAME", "ROOMNUMBER", "AMOUNT" },
                pdInvoiceLine.getClientWashCostsForCSVExport(invoiceHeader.getID()), decimals, 3);
    }

    /** @return the folder of the CSV export session (created when missing) */
    public static File getSessionFolder(long csvExportSessionNo) {
        // All appendixes of one session share a folder named after the session number.
        File folder = new File(ABSFolders.getInstance().getLogFolder() + File.separator + "csvexport" + File.separator + csvExportSessionNo);
        if (!folder.isDirectory()) {
            // When creation fails, opening the file fails and the IOException is handled in write.
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Writes the rows with a header line; double values from column firstQuantityColumn on are written with the given
     * decimals (quantities included). Nothing is written when there are no rows.
     */
    private void write(InvoiceHeader invoiceHeader, long csvExportSessionNo, String appendix, String[] header, List<Object[]> rows, int decimals,
            int firstQuantityColumn) throws ServerArchipelException {
        // Without rows no file is written, not even the header line.
        if (rows.isEmpty()) {
            return;
        }
        // One file per invoice and appendix, e.g. "<invoiceNumber>_WEARER.csv". An existing file
        // of that name is overwritten.
        File file = new File(getSessionFolder(csvExportSessionNo), invoiceHeader.getInvoiceNumber() + "_" + appendix + ".csv");
        try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8.name())) {
            // CRLF is written explicitly so line ends do not depend on the platform.
            out.print(String.join(SEPARATOR, header) + "\r\n");
            for (Object[] row : rows) {
                StringBuilder line = new StringBuilder();
                for (int i = 0; i < row.length; i++) {
                    if (i > 0) {
                        line.append(SEPARATOR);
                    }
                    // -1 leaves the columns before firstQuantityColumn unrounded, even if they
                    // hold a Double.
                    line.append(format(row[i], i >= firstQuantityColumn ? decimals : -1));
                }
                out.print(line.append("\r\n"));
            }
        } catch (IOException e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    private static String format(Object value, int decimals) {
        if (value == null) {
            return "";
        }
        // Only Double values are rounded. For example, 1.005 with 2 decimals gives "1.01".
        // toPlainString avoids exponent notation such as "1.0E7".
        if (value instanceof Double && decimals >= 0) {
            return BigDecimal.valueOf((Double) value).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
        }
        String text = String.valueOf(value);
        // a value holding the separator or a quote is quoted, quotes doubled
        if (text.contains(SEPARATOR) || text.contains("\"")) {
            return "\"" + text.replace("\"", "\"\"") + "\"";
        }
        return text;
    }
}
