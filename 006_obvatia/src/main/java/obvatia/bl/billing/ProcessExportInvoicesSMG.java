package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.dal.billing.PDOracleAccountReceivable;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Invoice export of the company SMG: the invoices finalized since the process last ran, one line each (invoice number;
 * document type;invoice date;customer number;business unit;currency;amount excluding VAT;VAT;amount), to a file in the
 * "smg" folder of the plant's financial export directory (FINEXPORTDIRECTORY).
 */
@Service
@Scope("prototype")
public class ProcessExportInvoicesSMG implements MethodObject {

    private PDOracleAccountReceivable pdOracleAccountReceivable;

    public void exportInvoices(PlantProcess plantProcess) throws ServerArchipelException {
        ScheduledProcessLogFile log = ScheduledProcessLogFile.forPlantProcess(plantProcess, "ExportInvoicesSMG");
        try {
            Timestamp since = plantProcess.getLastRun() != null ? plantProcess.getLastRun() : new Timestamp(0);
            List<Object[]> invoices = pdOracleAccountReceivable.getInvoicesFinalizedSince(plantProcess.getPlant().getID(), since);
            if (invoices.isEmpty()) {
                log.addMessageLinePlusNewLine("No invoices to export", 1);
                return;
            }
            String directory = getStringSettingValue(plantProcess.getPlant(), "FINEXPORTDIRECTORY");
            File folder = new File(directory == null ? "" : directory.trim(), "smg");
            if (!folder.isDirectory()) {
                folder.mkdirs();
            }
            File file = new File(folder, "INVOICES_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + ".csv");
            try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8.name())) {
                for (Object[] invoice : invoices) {
                    double exclVAT = (Double) invoice[6];
                    double total = (Double) invoice[7];
                    out.print(invoice[0] + ";" + invoice[1] + ";" + invoice[2] + ";" + invoice[3] + ";" + nvl(invoice[4]) + ";" + nvl(invoice[5]) + ";"
                            + amount(exclVAT) + ";" + amount(total - exclVAT) + ";" + amount(total) + "\r\n");
                }
            }
            log.addMessageLinePlusNewLine(invoices.size() + " invoices exported to " + file.getPath(), 1);
        } catch (IOException e) {
            plantProcess.setStatus(3);
            log.addMessageLinePlusNewLine("Error: " + e.getMessage(), 3);
            ExceptionHandlerServer.handleWithLogOnly(e, "ExportInvoicesSMG");
        } finally {
            ScheduledProcessLogFile.close(log);
        }
    }

    private static String nvl(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static String amount(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
