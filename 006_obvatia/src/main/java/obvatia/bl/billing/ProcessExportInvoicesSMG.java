/*
 * Exports each business unit's final invoices that have not been exported yet into a CSV file in
 * the plant's "smg" export folder, then stamps each exported invoice with the run's ID. The
 * invoices of all business units are gathered first. If there are none, the method stops without
 * writing a file. Stamping starts only after the whole file is written and closed without error,
 * so a failed write leaves every invoice ready for the next export. The log is closed in finally
 * on every path.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.billing.PDGenericInvoiceHeaderForExport;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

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
 * Invoice export of the company SMG: the final invoices of each business unit of the plant printed externally and not
 * exported yet, one line each (invoice number;invoice date;customer number;customer name;bill-to customer number;
 * pre-billed amount;amount), to a file in the "smg" folder of the plant's financial export directory
 * (FINEXPORTDIRECTORY); each invoice exported is stamped with the print date and the run (the run's log job).
 */
@Service
@Scope("prototype")
public class ProcessExportInvoicesSMG implements MethodObject {

    /**
     * Reads the invoices to export and stamps those exported.
     */
    private PDGenericInvoiceHeaderForExport pdGenericInvoiceHeaderForExport;
    /**
     * Lists the plant's business units.
     */
    private PDBusinessUnit pdBusinessUnit;
    private AppServerCache appServerCache;

    public void exportInvoices(PlantProcess plantProcess) throws ServerArchipelException {
        ScheduledProcessLogFile log = ScheduledProcessLogFile.forPlantProcess(plantProcess, "ExportInvoicesSMG");
        try {
            // Looks up the ID of the final invoice status, type "IN" code "2", in the current
            // locale.
            long finalStatusID = appServerCache.getStatusID("IN", "2", getCurrentLocale());
            List<InvoiceHeader> invoices = new ArrayList<>();
            for (BusinessUnit unit : pdBusinessUnit.getAllBusinessUnitsOfPlant(plantProcess.getPlant().getID())) {
                invoices.addAll(pdGenericInvoiceHeaderForExport.getCollectionForProcessExportInvoicesSmg(unit.getID(), finalStatusID));
            }
            if (invoices.isEmpty()) {
                log.addMessageLinePlusNewLine("No invoices to export", 1);
                return;
            }
            String directory = getStringSettingValue(plantProcess.getPlant(), "FINEXPORTDIRECTORY");
            // A null setting is treated as an empty parent path.
            File folder = new File(directory == null ? "" : directory.trim(), "smg");
            if (!folder.isDirectory()) {
                folder.mkdirs();
            }
            // The timestamp in the name, to the second, keeps runs from overwriting each other's
            // files.
            File file = new File(folder, "INVOICES_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + ".csv");
            try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8.name())) {
                for (InvoiceHeader invoice : invoices) {
                    // Each line ends in CRLF whatever the server platform; a null date or name
                    // becomes an empty field.
                    out.print(invoice.getInvoiceNumber() + ";" + nvl(invoice.getInvoiceDate()) + ";" + invoice.getCustomer().getNumber() + ";"
                            + nvl(invoice.getCustomer().getName()) + ";" + invoice.getBillToCustomer().getNumber() + ";" + amount(invoice.getPreBilledAmount()) + ";"
                            + amount(invoice.getPayThisAmount()) + "\r\n");
                }
                // PrintWriter does not throw on write errors, so checkError is needed to turn a
                // failed write into an IOException that stops the stamping.
                if (out.checkError()) {
                    throw new IOException("Error writing " + file.getPath());
                }
            }
            // The run ID is -1 when the process has no log job.
            long run = plantProcess.getAbsLogProcessJob() == null ? -1 : plantProcess.getAbsLogProcessJob().getID();
            for (InvoiceHeader invoice : invoices) {
                pdGenericInvoiceHeaderForExport.updateInvoiceForSmgExport(invoice.getID(), run);
            }
            log.addMessageLinePlusNewLine(invoices.size() + " invoices exported to " + file.getPath(), 1);
        } catch (IOException e) {
            // Only IO errors are handled here; a ServerArchipelException from the lookups or
            // stamping reaches the caller after the log closes.
            plantProcess.setStatus(3);
            log.addMessageLinePlusNewLine("Error: " + e.getMessage(), 3);
            ExceptionHandlerServer.handleWithLogOnly(e, "ExportInvoicesSMG");
        } finally {
            ScheduledProcessLogFile.close(log);
        }
    }

    /**
     * Turns null into an empty field instead of the text "null".
     */
    private static String nvl(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static String amount(double value) {
        // Rounds half up to two decimals without exponent notation: 12.345 gives "12.35" and 7
        // gives "7.00".
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
